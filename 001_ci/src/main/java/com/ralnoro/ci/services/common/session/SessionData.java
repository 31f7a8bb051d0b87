package com.ralnoro.ci.services.common.session;

import java.io.Serializable;

import org.springframework.security.core.context.SecurityContext;

/**
 * What is known of one user session: its shared key and its security context.
 */
public class SessionData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sharedKey;
    /**
     * Transient: a deserialized copy keeps the shared key but holds a null context.
     */
    private final transient SecurityContext securityContext;

    public SessionData(String sharedKey, SecurityContext securityContext) {
        this.sharedKey = sharedKey;
        this.securityContext = securityContext;
    }

    public String getSharedKey() {
        return sharedKey;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }
}
