package com.ralnoro.ci.services.common.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The lock services by name ("BC" for business contexts, "CS" for the common services), as the
 * Spring context registers them.
 */
public class GlobalLockService {
    /**
     * The map is static, so every instance writes to the same map, and the last service registered
     * under a name wins.
     */
    private static final Map<String, LockService> SERVICES = new LinkedHashMap<String, LockService>();

    public GlobalLockService(List<LockService> services) {
        for (LockService service : services) {
            // A later service with the same name replaces the earlier one but keeps its original
            // position.
            SERVICES.put(service.getServiceName(), service);
        }
    }

    /** @return the lock service of that name, or null */
    public static LockService getLockService(String name) {
        return SERVICES.get(name);
    }

    /** @return the active lock on the object with that uid, in any lock service, or null */
    public static Lock getLock(String uid) {
        // Services are asked in registration order, and the first active lock found is returned.
        for (LockService service : SERVICES.values()) {
            Lock lock = service.getActiveLock(uid);
            if (lock != null) {
                return lock;
            }
        }
        return null;
    }

    /** @return the active locks of the lock service of that name */
    public static List<Lock> getLocksForService(String name) {
        LockService service = SERVICES.get(name);
        // An unknown name gives an empty list, not null.
        return service == null ? new ArrayList<Lock>() : service.showLocks();
    }

    /**
     * Locks last until the session that holds them releases them.
     *
     * @return false: no lock of a session expires
     */
    public static boolean releaseIfExpired(String lockOwner) {
        return false;
    }
}
