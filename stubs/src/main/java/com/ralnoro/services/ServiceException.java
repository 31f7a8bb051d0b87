package com.ralnoro.services;

/**
 * Stand-in for the vendor platform: a failure reported by a platform service.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(Throwable cause, String message) {
        super(message, cause);
    }
}
