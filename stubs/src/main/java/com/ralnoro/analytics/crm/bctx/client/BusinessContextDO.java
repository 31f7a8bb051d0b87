package com.ralnoro.analytics.crm.bctx.client;

import java.io.Serializable;

/**
 * Stand-in for the plug-in that owns it: a business context as that plug-in's data object, with
 * its fields named the way it names them.
 */
public class BusinessContextDO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String _id;
    private String _name;
    private String _description;
    private String _rootDataFolderPath;
    private Integer _code;

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getRootDataFolderPath() {
        return _rootDataFolderPath;
    }

    public void setRootDataFolderPath(String path) {
        _rootDataFolderPath = path;
    }

    public Integer getCode() {
        return _code;
    }

    public void setCode(Integer code) {
        _code = code;
    }
}
