/*
 * A listing bean built on ValueContainerImpl. The getters read the public fields directly, but
 * each setter passes its value to the inherited setProperty under the field's own name instead of
 * assigning the field. The two alias hooks share one mapping, so names are translated the same way
 * when values go in and when they come out. rootDataFolderUrl, displayCode, dateModified and
 * whoModified have setters but no getters here.
 */
package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.persistence.ValueContainerImpl;

import java.util.Date;

/**
 * The short form of a business context, as clients list them. The record's uid and desc are this
 * form's id and description.
 */
public class BusinessContextConciseVO extends ValueContainerImpl {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String description;
    public String rootDataFolderPath;
    public String rootDataFolderUrl;
    public Object displayCode;
    public Date dateModified;
    public String whoModified;

    public String getId() {
        return id;
    }

    /**
     * Each property key passed to setProperty equals its field's name. Keep the key and the field
     * in step when renaming either.
     */
    public void setId(String id) {
        setProperty("id", id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        setProperty("name", name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        setProperty("description", description);
    }

    public String getRootDataFolderPath() {
        return rootDataFolderPath;
    }

    public void setRootDataFolderPath(String path) {
        setProperty("rootDataFolderPath", path);
    }

    public void setRootDataFolderUrl(String url) {
        setProperty("rootDataFolderUrl", url);
    }

    public void setDisplayCode(Object displayCode) {
        setProperty("displayCode", displayCode);
    }

    public void setDateModified(Date date) {
        setProperty("dateModified", date);
    }

    public void setWhoModified(String who) {
        setProperty("whoModified", who);
    }

    @Override
    protected String aliasOnSet(String propName) {
        // This maps uid to id and desc to description, and returns any other name unchanged. For
        // example, "name" stays "name", and a null name also comes back as null.
        return "uid".equals(propName) ? "id" : "desc".equals(propName) ? "description" : propName;
    }

    @Override
    protected String aliasOnGet(String propName) {
        // This delegates to aliasOnSet, so reads and writes can never map a name differently.
        // Change the mapping only in aliasOnSet.
        return aliasOnSet(propName);
    }
}
