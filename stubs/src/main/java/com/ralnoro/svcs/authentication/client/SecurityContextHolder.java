package com.ralnoro.svcs.authentication.client;

import org.springframework.security.core.Authentication;

/**
 * Stand-in for the vendor platform: the security context of the current thread, handed on to Spring
 * Security's. The user is the authentication's name, the session its details.
 */
public class SecurityContextHolder {

    /** @return the context, or null when no one is signed in */
    public static SecurityContext getSecurityContext() {
        final Authentication authentication = org.springframework.security.core.context.SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            return null;
        }
        return new SecurityContext() {
            public String getId() {
                return authentication.getName();
            }

            public String getKey() {
                return String.valueOf(authentication.getDetails());
            }
        };
    }
}
