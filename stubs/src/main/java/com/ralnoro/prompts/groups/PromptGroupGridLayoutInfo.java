package com.ralnoro.prompts.groups;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: where a prompt or group sits in a grid.
 */
public class PromptGroupGridLayoutInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object _object;
    private String _width;
    private int _columnSpan = 1;

    public Object getObject() {
        return _object;
    }

    public void setObject(Object object) {
        _object = object;
    }

    public void setWidth(String width) {
        _width = width;
    }

    public int getColumnSpan() {
        return _columnSpan;
    }

    public void setColumnSpan(int span) {
        _columnSpan = span;
    }
}
