package com.ralnoro.ci.services.common.plugins;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the components that take part in processing one command on this thread.
 */
public class ComponentContext {
    private static final ThreadLocal<Map<String, Object>> ACTIVE = new ThreadLocal<Map<String, Object>>();

    public static Map<String, Object> getActive() {
        Map<String, Object> active = ACTIVE.get();
        // The map is created on first use, so callers never get null.
        if (active == null) {
            active = new HashMap<String, Object>();
            ACTIVE.set(active);
        }
        return active;
    }

    /**
     * Call this when the command is done; otherwise a pooled thread keeps the map for its next
     * command.
     */
    public static void destroy() {
        ACTIVE.remove();
    }
}
