package com.ralnoro.util;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a choice of a list: a label and a value.
 */
public class ValueItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object _label;
    private Object _value;

    public ValueItem() {
    }

    public ValueItem(Object label, Object value) {
        _label = label;
        _value = value;
    }

    public Object getLabel() {
        return _label;
    }

    public void setLabel(Object label) {
        _label = label;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }
}
