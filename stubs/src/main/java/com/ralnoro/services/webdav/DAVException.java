package com.ralnoro.services.webdav;

/**
 * Stand-in for the vendor platform: a failure of the WebDAV content server.
 */
public class DAVException extends Exception {
    private static final long serialVersionUID = 1L;

    public DAVException(String message) {
        super(message);
    }
}
