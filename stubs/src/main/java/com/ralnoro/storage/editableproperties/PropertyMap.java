package com.ralnoro.storage.editableproperties;

import java.util.HashMap;

/**
 * Stand-in for the vendor platform: the values given to substitution properties on import.
 */
public class PropertyMap extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public String getProperty(String name) {
        return get(name);
    }
}
