/*
 * Carries one lock's details as public serializable fields; AdminProxyImpl fills it field by
 * field, while the Lock constructor copies most fields from a Lock.
 */
package com.ralnoro.ci.services.common.admin;

import com.ralnoro.ci.services.common.services.Lock;

import java.io.Serializable;
import java.util.Date;

/**
 * Value object that contains information about a datatype lock.
 */
public class LockedObjectVO implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String pluginId;
    public String name;
    public String typeLabel;
    public String folder;
    public String businessContextName;
    public String userName;
    public Date dateLocked;

    public LockedObjectVO(){}

    /**
     * Leaves pluginId null and takes userName from getLockingUser, whereas the BC path in
     * AdminProxyImpl uses the display name and sets pluginId itself.
     */
    public LockedObjectVO(Lock lock) {
        this.id = lock.getLockedId();
        this.name = lock.getDisplayName();
        this.userName = lock.getLockingUser();
        this.folder = lock.getFolder();
        this.dateLocked = lock.getDateCreated();
        this.businessContextName = lock.getBusinessContext();
        this.typeLabel = lock.getLockType();
    }
}
