package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

/**
 * Stand-in for the vendor platform: the session service.
 */
public interface SessionServiceInterface {
    public SessionContextInterface newSessionContext(UserContextInterface user) throws Exception;
}
