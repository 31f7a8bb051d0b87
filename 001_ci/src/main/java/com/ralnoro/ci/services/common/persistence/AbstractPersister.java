package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.ServiceContext;

/**
 * A persister of the persistent type it is made for; it works only for a signed-in user.
 */
public abstract class AbstractPersister<T> implements Persister<T> {
    private final String persistentType;

    public AbstractPersister(String persistentClass) {
        this.persistentType = persistentClass;
    }

    /** @return the persistent class's name */
    public String getPersistentType() {
        return persistentType;
    }

    /**
     * @throws PersistenceException when no user is signed in on this thread
     */
    protected void errorIfNoContext() {
        // Call this first in each operation that needs a user; throwNew always throws, so nothing
        // after it runs without one.
        if (!ServiceContext.isAvailable()) {
            PersistenceException.throwNew(Errors.noPersistenceContext());
        }
    }
}
