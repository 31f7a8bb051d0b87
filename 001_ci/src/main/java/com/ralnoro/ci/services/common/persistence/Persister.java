package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.services.Lock;

/**
 * Keeps persistent objects of one type in a store.
 */
public interface Persister<T> {
    public Search createSearch();

    /** @return the object with that id, or null; read-only unless it is loaded for editing and locked */
    public T load(String id, Boolean readOnly);

    public void delete(String id);

    public void persist(T entity);

    public T merge(T entity);

    /**
     * lock and unlock answer with a Boolean; unboxing a null result throws.
     */
    public Boolean lock(String id);

    public Boolean unlock(String id);

    public Lock getLockInfo(String id);
}
