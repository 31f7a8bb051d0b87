package com.ralnoro.services;

/**
 * Stand-in for the vendor platform: a failure to move data between services.
 */
public class TransportException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransportException(String message) {
        super(message);
    }
}
