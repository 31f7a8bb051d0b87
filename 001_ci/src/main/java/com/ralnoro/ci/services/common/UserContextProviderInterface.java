package com.ralnoro.ci.services.common;

import com.ralnoro.services.user.UserContextInterface;

/**
 * Gives the user of the current thread when no user session factory is set.
 */
public interface UserContextProviderInterface {
    /**
     * The user bound to the calling thread, not one passed in.
     */
    public UserContextInterface getUser();
}
