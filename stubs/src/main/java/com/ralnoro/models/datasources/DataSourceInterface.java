package com.ralnoro.models.datasources;

/**
 * Stand-in for the vendor prompt framework: a data source a prompt may pick.
 */
public interface DataSourceInterface {
    public String getDataSourceLocation();

    public long getDataSourceType();
}
