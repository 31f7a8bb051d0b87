package com.ralnoro.services.user;

/**
 * Stand-in for the vendor platform: one identity of a user, in an authentication domain.
 */
public interface UserIdentityInterface {
    public boolean isPrimary();

    public String getDomain();
}
