package com.ralnoro.models;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a value with an annotation.
 */
public class SimpleAnnotatedValue implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object _value;

    public SimpleAnnotatedValue(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }
}
