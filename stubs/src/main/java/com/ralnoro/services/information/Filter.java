package com.ralnoro.services.information;

/**
 * Stand-in for the vendor platform: a metadata search by type and name.
 */
public class Filter {
    private String _name;
    private String _type;

    public void setName(String name) {
        _name = name;
    }

    public void setType(String type) {
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }
}
