package com.ralnoro.ci.services.common.persistence.entity;

import com.ralnoro.ci.services.common.environment.EnvironmentConst;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The environment settings of the common services and their plug-ins (the report row limit, the
 * trace level, ...), kept in WebDAV as one record named EnvironmentConst.DAVNAME.
 */
public class EnvironmentRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every record carries the same name, so there is only one environment record.
     */
    private String name = EnvironmentConst.DAVNAME;
    /**
     * The getter returns this map itself, so changes made through it change the record.
     */
    private HashMap<String, Object> environmentProperties = new HashMap<String, Object>();

    public String getName() {
        return name;
    }

    public Map<String, Object> getEnvironmentProperties() {
        return environmentProperties;
    }
}
