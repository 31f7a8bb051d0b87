package com.ralnoro.ci.services.common.services;

import java.util.Map;

/**
 * Loads and keeps the persistent objects of one type.
 */
public interface EntityService<T> {
    /** @return the object, read-only */
    public T load(String id);

    /** @return the object; when it is not read-only, it is loaded for editing and locked */
    public T load(String id, Boolean readOnly);

    public T create(Map<String, Object> properties);

    public T merge(T entity);

    public void delete(String id);

    /**
     * Boolean, so an answer may be null as well as true or false.
     */
    public Boolean unlock(String id);

    public Lock getLockInfo(String id);

    /**
     * Tells whether the entity is acceptable.
     */
    public boolean validate(T entity);
}
