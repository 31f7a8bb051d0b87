package com.ralnoro.ci.services.common.plugins;

/**
 * An operation that reports what it found in a result rather than by throwing.
 */
public interface ResultOperation extends Operation {
    /**
     * Problems go into result, though the signature still lets it throw.
     */
    public void execute(Component component, Result result) throws Exception;
}
