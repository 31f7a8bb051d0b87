package com.ralnoro.services.security;

/**
 * Stand-in for the vendor platform: whether the user may take an action of an application.
 */
public interface ApplicationAuthorization {
    public boolean isGranted();

    public String getActionIdentifier();
}
