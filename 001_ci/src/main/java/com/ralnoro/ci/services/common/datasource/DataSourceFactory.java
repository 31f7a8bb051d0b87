package com.ralnoro.ci.services.common.datasource;

import com.ralnoro.ci.services.common.util.ContextHolder;

import javax.sql.DataSource;

/**
 * The services' database: the DataSource bean of the Spring context.
 */
public class DataSourceFactory {

    /**
     * The bean is looked up again on every call; nothing is cached here.
     */
    public static DataSource getDataSource() {
        return (DataSource) ContextHolder.getBeanForInterface(DataSource.class);
    }
}
