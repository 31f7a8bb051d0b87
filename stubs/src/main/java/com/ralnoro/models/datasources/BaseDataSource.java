package com.ralnoro.models.datasources;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a data source by location (a metadata path URL) and type.
 */
public class BaseDataSource implements DataSourceInterface, Serializable {
    private static final long serialVersionUID = 1L;
    private String _location;
    private long _type;

    public String getDataSourceLocation() {
        return _location;
    }

    public void setDataSourceLocation(String location) {
        _location = location;
    }

    public long getDataSourceType() {
        return _type;
    }

    public void setDataSourceType(long type) {
        _type = type;
    }

    public boolean equals(Object other) {
        return other instanceof DataSourceInterface && String.valueOf(_location).equals(String.valueOf(((DataSourceInterface) other).getDataSourceLocation()))
                && _type == ((DataSourceInterface) other).getDataSourceType();
    }

    public int hashCode() {
        return String.valueOf(_location).hashCode();
    }
}
