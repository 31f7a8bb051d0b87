package com.ralnoro.svcs.remoting;

import org.springframework.remoting.support.RemoteInvocation;

/**
 * Stand-in for the vendor platform: a step run on each Spring remote invocation, on the client
 * when the invocation is made (RemoteInvocationProcessors as its RemoteInvocationFactory) and on
 * the server around its execution (RemoteInvocationProcessors as its RemoteInvocationExecutor).
 */
public interface RemoteInvocationProcessor {

    public void process(RemoteInvocation invocation);

    public void finish(RemoteInvocation invocation);
}
