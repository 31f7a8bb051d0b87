package com.ralnoro.svcs.authentication.client;

/**
 * Stand-in for the vendor platform: the authentication service a client is handed. Sign-in goes
 * to the metadata server stand-in (UserService); nothing is called on this one.
 */
public interface AuthenticationServiceInterface {
}
