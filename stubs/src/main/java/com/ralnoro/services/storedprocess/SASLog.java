package com.ralnoro.services.storedprocess;

/**
 * Stand-in for the vendor platform: the log of a stored process run.
 */
public class SASLog {
    private final String _text;

    public SASLog(String text) {
        _text = text;
    }

    public String toString() {
        return _text;
    }
}
