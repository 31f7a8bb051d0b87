package com.ralnoro.ci.services.common.services;

import com.ralnoro.ci.services.common.persistence.Persister;
import com.ralnoro.ci.services.common.persistence.PersisterFactory;
import com.ralnoro.ci.services.common.persistence.Search;
import com.ralnoro.ci.services.common.persistence.UidGenerator;
import com.ralnoro.ci.services.common.persistence.ValueContainer;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

/**
 * An entity service over the persister the PersisterFactory registers for the type.
 */
public class EntityServiceImpl<T> implements EntityService<T> {
    private final Class<T> entityType;

    public EntityServiceImpl(Class<T> entityType, Class<? extends Search> searchType) {
        this.entityType = entityType;
    }

    /**
     * An entity service for the type the subclass names as its type argument.
     */
    @SuppressWarnings("unchecked")
    public EntityServiceImpl() {
        // This works only in a direct subclass that fixes T, such as class X extends
        // EntityServiceImpl<Foo>. A raw subclass, a generic subclass or new
        // EntityServiceImpl<Foo>() throws a ClassCastException.
        this.entityType = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @SuppressWarnings("unchecked")
    protected Persister<T> persister() {
        return PersisterFactory.getPersister(entityType);
    }

    public T load(String id) {
        // A plain load is read-only, so it does not lock.
        return load(id, Boolean.TRUE);
    }

    public T load(String id, Boolean readOnly) {
        return persister().load(id, readOnly);
    }

    /**
     * Makes an object of the properties (with a new uid when they name none) and keeps it.
     */
    public T create(Map<String, Object> properties) {
        try {
            // The type needs a no-arg constructor and must implement ValueContainer, or the cast
            // that follows fails.
            T entity = entityType.getDeclaredConstructor().newInstance();
            ValueContainer values = (ValueContainer) entity;
            values.setProperties(properties);
            // A uid given in properties is kept; a new one is generated only when none is given.
            if (values.getProperty("uid") == null) {
                values.setProperty("uid", new UidGenerator().createId());
            }
            persister().persist(entity);
            return entity;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public T merge(T entity) {
        return persister().merge(entity);
    }

    public void delete(String id) {
        persister().delete(id);
    }

    public Boolean unlock(String id) {
        return persister().unlock(id);
    }

    public Lock getLockInfo(String id) {
        return persister().getLockInfo(id);
    }

    /** @return true for an object with a name */
    public boolean validate(T entity) {
        // An entity that is not a ValueContainer never validates.
        return entity instanceof ValueContainer && ((ValueContainer) entity).getProperty("name") != null;
    }
}
