package com.ralnoro.services.information;

/**
 * Stand-in for the vendor platform: a metadata search: a repository type, with a name, a tree of
 * property components, or an explicit XMLSELECT search string.
 */
public class Filter {
    private String _name;
    private String _type;
    private String _searchString;
    private FilterComponent _component;
    private int _omrFlags;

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

    /**
     * @param language "omi"
     * @param search for example <xmlselect search="TextStore[@Name='BC Lock']"/>
     */
    public void setExplicitSearchString(String language, String search) {
        _searchString = search;
    }

    public String getSearchString() {
        return _searchString;
    }

    public void setFilterComponent(FilterComponent component) {
        _component = component;
    }

    public FilterComponent getFilterComponent() {
        return _component;
    }

    public int getOMRFlags() {
        return _omrFlags;
    }

    public void setOMRFlags(int flags) {
        _omrFlags = flags;
    }
}
