package com.ralnoro.ci.services.common.persistence;

import java.io.Serializable;

/**
 * One condition of a search: a field compared with a value.
 */
public class Operation implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Equals, starts with, contains. */
    public enum Type { EQ, SW, CT }

    /**
     * The fields are public and mutable. AbstractSearch.equals puts the field name in lValue and
     * the value in rValue.
     */
    public Type opType;
    public Object lValue;
    public Object rValue;

    public Operation(Type opType, Object lValue, Object rValue) {
        this.opType = opType;
        this.lValue = lValue;
        this.rValue = rValue;
    }
}
