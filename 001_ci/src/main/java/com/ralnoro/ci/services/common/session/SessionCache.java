package com.ralnoro.ci.services.common.session;

import com.ralnoro.ci.services.common.ServiceContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept for the user session of the current thread (its shared key), until the session
 * ends.
 */
public class SessionCache {
    /**
     * Keyed by the session's shared key; each inner map holds that session's named values.
     */
    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<String, Map<String, Object>>();

    private static Map<String, Object> current() {
        String key;
        try {
            key = ServiceContext.get().getSharedKey();
        } catch (Exception e) {
            // A thread with no service context cannot name its session, so this fails unchecked.
            throw new IllegalStateException(e);
        }
        Map<String, Object> values = SESSIONS.get(key);
        if (values == null) {
            values = new ConcurrentHashMap<String, Object>();
            SESSIONS.put(key, values);
        }
        return values;
    }

    /** @return the session's value of that name, or null */
    public static Object get(String name) {
        return current().get(name);
    }

    /** Keeps a value for the session; null removes it. */
    public static void put(String name, Object value) {
        // ConcurrentHashMap takes no null values, so null means removal.
        if (value == null) {
            current().remove(name);
        } else {
            current().put(name, value);
        }
    }

    /** Forgets everything kept for the session of that shared key. */
    public static void terminate(String sharedKey) {
        // ConcurrentHashMap takes no null key, so a null key is passed over.
        if (sharedKey != null) {
            SESSIONS.remove(sharedKey);
        }
    }
}
