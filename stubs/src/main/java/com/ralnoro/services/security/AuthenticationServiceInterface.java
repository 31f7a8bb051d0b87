package com.ralnoro.services.security;

/**
 * Stand-in for the vendor platform: the authentication service.
 */
public interface AuthenticationServiceInterface {
}
