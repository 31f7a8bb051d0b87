package com.ralnoro.services.information.metadata;

/**
 * Stand-in for the vendor platform: the workspace's type ("C" or "N") and format of a column.
 */
public interface ColumnAttributes {
    public String getSasColumnType();

    public String getSasFormat();
}
