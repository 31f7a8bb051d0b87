/*
 * Maps entity class names to the public one-String constructor of their persister class and builds
 * persisters from that map. register loads both classes, hands the entity class to Mapper and
 * stores the constructor; getPersister later invokes it with the entity class name. The
 * constructor and id-generator maps are static, so setPersisterMap or setIdGeneratorMap on any
 * instance changes what every caller sees.
 */
package com.ralnoro.ci.services.common.persistence;

import com.ralnoro.ci.services.common.persistence.mapping.Mapper;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PersisterFactory {

    private static Logger logger = Logger.getLogger(PersisterFactory.class);

    /**
     * Keyed by fully qualified entity class name; isPersistent and getPersistentClasses read only
     * its keys.
     */
    private static Map<String, Constructor<?>> constructorMap = new HashMap<String, Constructor<?>>();

    private static Map<String, UidGenerator> idGeneratorMap = new HashMap<String, UidGenerator>();
    private IdGenerator defaultIdGenerator = new UidGenerator();
    private Map<String, String> persisterMap = null;

    public PersisterFactory() {
        logger.info("Created PersisterFactory " + this);
    }

    /**
     * entityType is ignored: getIdGenerator(null) always returns defaultIdGenerator. Any exception
     * is logged and null is returned.
     */
    public String createId(Class<?> entityType) {
        try {
            return getIdGenerator(null).createId();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    public IdGenerator getIdGenerator(String entityClassName) {
        IdGenerator idGen = null;
        if (entityClassName != null) {
            idGen = idGeneratorMap.get(entityClassName);
        }
        return idGen == null ? defaultIdGenerator : idGen;
    }

    public void setIdGeneratorMap(Map<String, UidGenerator> igMap) {
        idGeneratorMap = igMap;
    }

    public Map<String, String> getPersisterMap() {
        return persisterMap;
    }

    public void setPersisterMap(Map<String, String> pm) {
        this.persisterMap = pm;
        // A failure in register propagates out of this loop, so later entries stay unregistered
        // while persisterMap already holds the whole map.
        for (Map.Entry<String, String> me : pm.entrySet()) {
            register(me.getKey(), me.getValue());
        }
    }

    public static Persister getPersister(Class<?> entityClass) {
        return getPersister(entityClass.getName());
    }

    public static Set<String> getPersistentClasses() {
        return Collections.unmodifiableSet(constructorMap.keySet());
    }

    public static boolean isPersistent(Class<?> cls) {
        return constructorMap.containsKey(cls.getName());
    }

    public static Persister getPersister(String entityClassName) {
        Persister p = null;
        try {
            // An unknown name makes forName throw; the catch below logs it and raises
            // generalError.
            Class.forName(entityClassName);
            Constructor<?> constructor = constructorMap.get(entityClassName);
            if (constructor != null) {
                p = (Persister) constructor.newInstance(entityClassName);
            }
            else {
                PersistenceException.throwNew(Errors.noConstructor(entityClassName));
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            PersistenceException.throwNew(Errors.generalError());
        }
        return p;
    }

    public static void register(Class<?> entityClass, Class<?> persisterClass) {
        register(entityClass.getName(), persisterClass.getName());
    }

    public static void register(String persistentClass, String persisterClass) {
        try {
            if (!constructorMap.containsKey(persistentClass)) {
                // Mapper.register runs before the persister class is loaded or checked, so it has
                // already happened when a later step fails.
                Mapper.register(Class.forName(persistentClass));
                Class<?> pclass = Class.forName(persisterClass);

                Constructor<?> requiredConstructor = null;
                // getConstructors lists only public constructors; the first with exactly one
                // String parameter is taken.
                for (Constructor<?> c : pclass.getConstructors()) {
                    if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].equals(String.class)) {
                        requiredConstructor = c;
                        break;
                    }
                }
                if (requiredConstructor != null) {
                    requiredConstructor.setAccessible(true);
                    constructorMap.put(persistentClass, requiredConstructor);
                }
                else {
                    PersistenceException.throwNew(Errors.noConstructor(persistentClass));
                }
            }
            else {
                // Registering the same entity class name a second time ends here.
                PersistenceException.rethrow(Errors.duplicatePersister(persistentClass));
            }
        } catch (PersistenceException pe) {
            // Persistence errors pass through after logging; any other exception, such as
            // ClassNotFoundException from forName, becomes nonPersistentType.
            logger.error(pe.getMessage(), pe);
            throw pe;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            PersistenceException.throwNew(Errors.nonPersistentType(persistentClass));
        }
    }

}
