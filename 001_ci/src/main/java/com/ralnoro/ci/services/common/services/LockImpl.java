/*
 * Holds one lock's values. The constructor fixes the service, the locked uid, the owning session
 * and the locking user, and stamps the creation time. Setters add the display name, folder,
 * business context, lock type and entity type later. It is Serializable, so a lock can travel in
 * serialized form.
 */
package com.ralnoro.ci.services.common.services;

import java.io.Serializable;
import java.util.Date;

/**
 * A lock, as its note on the locked object stores it: one field per value.
 */
public class LockImpl implements Lock, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The name of the lock service that made the lock, in the form GlobalLockService keys its
     * services by, such as BC or CS.
     */
    private String serviceName;
    private String lockedId;
    /**
     * The session that holds the lock, kept apart from lockingUser, which names the user.
     */
    private String lockOwner;
    private String lockingUser;
    private String lockingUserDisplayName;
    private String displayName;
    private String folder;
    private Date dateCreated;
    private String businessContext;
    private String lockType;
    private String lockedEntityType;
    private Boolean persistent;

    /**
     * Leaves every field null, dateCreated included; only the five-argument constructor sets the
     * creation time.
     */
    public LockImpl() {
    }

    public LockImpl(String serviceName, String lockedId, String lockOwner, String lockingUser, String lockingUserDisplayName) {
        this.serviceName = serviceName;
        this.lockedId = lockedId;
        this.lockOwner = lockOwner;
        this.lockingUser = lockingUser;
        this.lockingUserDisplayName = lockingUserDisplayName;
        this.dateCreated = new Date();
    }

    public String getLockedId() {
        return lockedId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getLockingUser() {
        return lockingUser;
    }

    public String getLockingUserDisplayName() {
        return lockingUserDisplayName;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getBusinessContext() {
        return businessContext;
    }

    public void setBusinessContext(String businessContext) {
        this.businessContext = businessContext;
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    public String getLockedEntityType() {
        return lockedEntityType;
    }

    public void setLockedEntityType(String lockedEntityType) {
        this.lockedEntityType = lockedEntityType;
    }

    public void setPersistent(Boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Reads as, for example, "BC lock on Q1 (u1) by user1 in session s9"; fields that were never
     * set print as null.
     */
    public String toString() {
        return serviceName + " lock on " + displayName + " (" + lockedId + ") by " + lockingUser + " in session " + lockOwner;
    }
}
