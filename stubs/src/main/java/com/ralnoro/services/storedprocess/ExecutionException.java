package com.ralnoro.services.storedprocess;

/**
 * Stand-in for the vendor platform: a stored process that could not run.
 */
public class ExecutionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExecutionException(String message) {
        super(message);
    }
}
