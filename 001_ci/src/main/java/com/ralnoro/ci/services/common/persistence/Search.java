package com.ralnoro.ci.services.common.persistence;

import java.util.List;

/**
 * A search for persistent objects, built up from conditions.
 */
public interface Search {
    /**
     * The element type is chosen by the caller and is not checked here.
     */
    public <T> List<T> execute();

    /** Adds the condition that the field equals the value. */
    public Search equals(String field, Object value);
}
