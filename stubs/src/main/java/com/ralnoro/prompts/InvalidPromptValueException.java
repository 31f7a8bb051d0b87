package com.ralnoro.prompts;

/**
 * Stand-in for the vendor platform: a value a prompt does not accept.
 */
public class InvalidPromptValueException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPromptValueException(String message) {
        super(message);
    }
}
