package com.ralnoro.models.datasources;

import java.io.Serializable;

/**
 * Stand-in for the vendor prompt framework: a column of a data source.
 */
public class BaseDataSourceColumn implements Serializable {
    private static final long serialVersionUID = 1L;
    private DataSourceInterface _dataSource;
    private String _name;
    private String _label;
    private long _type;

    public void setDataSource(DataSourceInterface dataSource) {
        _dataSource = dataSource;
    }

    public void setColumnName(String name) {
        _name = name;
    }

    public void setColumnLabel(String label) {
        _label = label;
    }

    public long getColumnType() {
        return _type;
    }

    public void setColumnType(long type) {
        _type = type;
    }
}
