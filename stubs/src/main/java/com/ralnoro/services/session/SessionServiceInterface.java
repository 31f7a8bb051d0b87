package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;

/**
 * Stand-in for the vendor platform: the session service.
 */
public interface SessionServiceInterface {
    public SessionContextInterface newSessionContext(UserContextInterface user) throws Exception;

    /** @return the user's session of that entity key, or null */
    public SessionContextInterface getSessionContext(UserContextInterface user, String entityKey) throws Exception;
}
