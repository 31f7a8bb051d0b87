package com.ralnoro.services.user;

/**
 * Stand-in for the vendor platform: the user service, which signs users in.
 */
public interface UserServiceInterface {
    public UserContextInterface newUser(String name, String password, String domain) throws Exception;
}
