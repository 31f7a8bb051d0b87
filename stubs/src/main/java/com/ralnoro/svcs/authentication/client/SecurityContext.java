package com.ralnoro.svcs.authentication.client;

/**
 * Stand-in for the vendor platform: who is signed in, and in which session.
 */
public interface SecurityContext {
    /** @return the user */
    public String getId();

    /** @return the session */
    public String getKey();
}
