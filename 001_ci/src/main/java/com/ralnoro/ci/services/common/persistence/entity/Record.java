package com.ralnoro.ci.services.common.persistence.entity;

import com.ralnoro.ci.services.common.persistence.ValueContainerImpl;
import com.ralnoro.ci.services.common.persistence.mapping.Attr;

import java.util.Date;

/**
 * The fields every persistent record has: its id (uid), name and description, who has it locked,
 * and when and by whom it was last changed. Values go through setProperty so that the property
 * map and the fields agree.
 */
public class Record extends ValueContainerImpl {
    private static final long serialVersionUID = 1L;

    /**
     * uid and name are searchable; every field except readOnly is concise.
     */
    @Attr(searchable = true, concise = true)
    private String uid;
    @Attr(searchable = true, concise = true)
    private String name;
    @Attr(concise = true)
    private String desc;
    @Attr
    private Boolean readOnly;
    @Attr(concise = true)
    private String lockedBy;
    @Attr(concise = true)
    private Date dateModified;
    @Attr(concise = true)
    private String whoModified;

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    /**
     * Setters go through setProperty instead of assigning the field, and the string passed must be
     * the field's name.
     */
    public void setName(String name) {
        setProperty("name", name);
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        setProperty("desc", desc);
    }

    /**
     * A readOnly that was never set is null and counts as false.
     */
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(readOnly);
    }

    public void setReadOnly(boolean readOnly) {
        // The boolean is boxed to a Boolean before it is stored.
        setProperty("readOnly", readOnly);
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public void setLockedBy(String lockedBy) {
        setProperty("lockedBy", lockedBy);
    }

    public void setDateModified(Date dateModified) {
        setProperty("dateModified", dateModified);
    }

    public void setWhoModified(String whoModified) {
        setProperty("whoModified", whoModified);
    }
}
