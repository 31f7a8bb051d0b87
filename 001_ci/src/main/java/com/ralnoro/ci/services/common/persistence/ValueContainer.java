package com.ralnoro.ci.services.common.persistence;

import java.io.Serializable;
import java.util.Map;

/**
 * Named values.
 */
public interface ValueContainer extends Serializable {
    public String[] getPropertyNames();

    public Object getProperty(String propertyName);

    public void setProperty(String name, Object value);

    public void clear();

    public void removeProperty(String name);

    /**
     * Transfer reads values through this map and hands such a map to setProperties.
     */
    public Map<String, Object> asMap();

    /** Takes the values of a map, or the fields of an object. */
    public void setProperties(Object source);

    public boolean hasProperty(String propertyName);
}
