package com.ralnoro.ci.webanalytics.data;

/**
 * A page was fetched whose content type cannot be read as HTML.
 */
public class UnsupportedContentTypeException extends Exception {
    /**
     * Exceptions are Serializable, and a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public UnsupportedContentTypeException(String message) {
        super(message);
    }
}
