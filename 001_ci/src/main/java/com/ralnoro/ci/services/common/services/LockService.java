package com.ralnoro.ci.services.common.services;

import java.util.List;

/**
 * Locks on objects of type T (metadata objects), each kept as a note on the locked object.
 */
public interface LockService<T> {
    /**
     * The name this lock service was created with.
     */
    public String getServiceName();

    /** @return a lock of the current session on the object, not yet taken */
    public Lock createLockInfo(String metadataType, String uid, String lockType);

    public Boolean lock(T entity, String uid, Boolean persistent);

    /** @return true when the session holds the lock, now or already */
    public Boolean lock(T entity, Lock lock);

    /**
     * Releases by type and uid, so no entity object is needed to unlock.
     */
    public Boolean unlock(String metadataType, String uid);

    public Lock getActiveLock(String uid);

    public List<Lock> showLocks();

    /**
     * Releases every lock that showLocks would list.
     */
    public void releaseAllLocks();
}
