package com.ralnoro.storage.editableproperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the vendor platform: the substitution properties an object declares, each with a default.
 */
public class PropertyList {
    private final Map<String, String> _properties = new LinkedHashMap<String, String>();

    public void addProperty(String name, String defaultValue) {
        _properties.put(name, defaultValue);
    }
}
