package com.ralnoro.ci.services.common.persistence;

/**
 * Makes the ids of persistent objects.
 */
public interface IdGenerator {
    public String createId();

    public String createId(Class<?> entityType);

    /** @return true when the text has the form of an id this generator makes */
    public Boolean isValid(String id);
}
