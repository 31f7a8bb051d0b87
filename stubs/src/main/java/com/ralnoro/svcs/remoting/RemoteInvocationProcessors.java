package com.ralnoro.svcs.remoting;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.remoting.support.DefaultRemoteInvocationExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationExecutor;
import org.springframework.remoting.support.RemoteInvocationFactory;

/**
 * Stand-in for the vendor platform: runs RemoteInvocationProcessors on Spring's remote
 * invocations. Given to a client proxy as its RemoteInvocationFactory, it processes each
 * invocation made; given to a service exporter as its RemoteInvocationExecutor, it processes each
 * invocation received, invokes it, then finishes it.
 */
public class RemoteInvocationProcessors implements RemoteInvocationFactory, RemoteInvocationExecutor {
    private final List<RemoteInvocationProcessor> _processors;
    private final RemoteInvocationExecutor _executor = new DefaultRemoteInvocationExecutor();

    public RemoteInvocationProcessors(List<RemoteInvocationProcessor> processors) {
        _processors = processors;
    }

    public RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {
        RemoteInvocation invocation = new RemoteInvocation(methodInvocation);
        for (RemoteInvocationProcessor processor : _processors) {
            processor.process(invocation);
        }
        return invocation;
    }

    public Object invoke(RemoteInvocation invocation, Object targetObject)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        for (RemoteInvocationProcessor processor : _processors) {
            processor.process(invocation);
        }
        try {
            return _executor.invoke(invocation, targetObject);
        } finally {
            for (RemoteInvocationProcessor processor : _processors) {
                processor.finish(invocation);
            }
        }
    }
}
