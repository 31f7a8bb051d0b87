package com.ralnoro.ci.services.common.services;

import java.util.Date;

/**
 * A lock a session holds on an object.
 */
public interface Lock {
    public String getLockedId();

    public String getDisplayName();

    public void setDisplayName(String displayName);

    /**
     * This is the user who locked the object, which is separate from the owning session that
     * getLockOwner returns.
     */
    public String getLockingUser();

    public String getLockingUserDisplayName();

    public String getFolder();

    public void setFolder(String folder);

    public Date getDateCreated();

    public String getBusinessContext();

    public String getLockType();

    public String getServiceName();

    /** @return the session that holds the lock */
    public String getLockOwner();

    public String getLockedEntityType();
}
