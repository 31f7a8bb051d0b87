package com.ralnoro.ci.services.common.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * What an operation that reports a result found: exceptions and errors, as messages.
 */
public class Result {
    private final List<String> exceptions = new ArrayList<String>();
    private final List<String> errors = new ArrayList<String>();

    /**
     * Only exceptions count here; errors alone leave this false.
     */
    public boolean hasExceptions() {
        return !exceptions.isEmpty();
    }

    /**
     * The list is live: callers add to it directly.
     */
    public List<String> getExceptions() {
        return exceptions;
    }

    public List<String> getErrors() {
        return errors;
    }
}
