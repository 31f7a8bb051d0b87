package com.ralnoro.ci.services.common.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The sessions of this process: each thread that checks in records its session's shared key and
 * security context, so that administration can find every session.
 */
public class SessionCacheAdmin {
    private static final Map<String, SessionData> SESSIONS = new ConcurrentHashMap<String, SessionData>();

    /**
     * Records the session of the current thread's security context.
     */
    public static void checkLocalSessionData() {
        SecurityContext context = SecurityContextHolder.getContext();
        // Threads with no authentication, or authentication without credentials, are not recorded.
        if (context != null && context.getAuthentication() != null && context.getAuthentication().getCredentials() != null) {
            // The credentials' text is used as the session's shared key.
            String key = context.getAuthentication().getCredentials().toString();
            // The first context recorded for a key is kept; later check-ins of the session do not
            // replace it.
            if (!SESSIONS.containsKey(key)) {
                SESSIONS.put(key, new SessionData(key, context));
            }
        }
    }

    public static List<SessionData> getAllSharedSessionData() {
        // A copy, so callers can iterate while other threads check in.
        return new ArrayList<SessionData>(SESSIONS.values());
    }

    /** @return the security context of the session with that shared key, or null */
    public static SecurityContext getSecurityContext(String sharedKey) {
        SessionData data = SESSIONS.get(sharedKey);
        return data == null ? null : data.getSecurityContext();
    }
}
