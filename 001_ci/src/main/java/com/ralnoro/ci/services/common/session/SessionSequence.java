package com.ralnoro.ci.services.common.session;

/**
 * Numbers that count up, per type, within the user session of the current thread: 1, 2, 3, ...
 */
public class SessionSequence {

    /**
     * Synchronized, so the read and the increment act as one step across threads.
     */
    public static synchronized int next(String type) {
        // The class-name prefix keeps these counters apart from other session values.
        String name = SessionSequence.class.getName() + "." + type;
        Integer last = (Integer) SessionCache.get(name);
        int next = last == null ? 1 : last + 1;
        SessionCache.put(name, next);
        return next;
    }
}
