package com.ralnoro.ci.services.common;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.UserSessionFactory;

import org.springframework.security.core.context.SecurityContext;

/**
 * Permits local retrieval of user and session information.
 *
 * getUser() falls back to alternateUserContextProvider if the UserSessionFactory hasn't been set.
 */
public class UserFactory {

    private static UserSessionFactory userSessionFactory;

    public static UserContextProviderInterface alternateUserContextProvider = null;

    /**
     * Configured via Spring. Sets static singleton property.
     *
     * @param userSessionFactory the user session factory
     */
    public UserFactory(UserSessionFactory userSessionFactory) {
        // The first factory passed in wins for the whole class. Later instances, even with a
        // different factory, leave the static field unchanged.
        if (UserFactory.userSessionFactory == null) {
            UserFactory.userSessionFactory = userSessionFactory;
        }
    }

    /**
     * Utility method to retrieve information about the currently logged on user.
     *
     * @return The user context information for the currently logged on user.
     */
    public static UserContextInterface getUser() {
        try {
            // With no factory set, this falls back to alternateUserContextProvider. If that
            // provider is also null, the call throws NullPointerException, which the catch below
            // does not handle. The last branch of the nested conditional can never be reached.
            return userSessionFactory == null ? alternateUserContextProvider.getUser() :
                   userSessionFactory != null ? userSessionFactory.getLocalUser() :
                                                null;
        } catch (IllegalStateException ise){
            return null;
        }
    }

    /**
     * Utility method to retrieve information about the security users.
     *
     * @param sc SecurityContext
     *
     * @return The user context information for the security context.
     */
    public static UserContextInterface getUser(SecurityContext sc) {
        try {
            // Unlike getUser(), this overload has no fallback to the alternate provider. It
            // returns null while no factory is set.
            return null == userSessionFactory ? null : userSessionFactory.getLocalUser(sc);
        } catch (IllegalStateException ise){
            return null;
        }
    }

    /**
     * Utility method to retrieve information about the session.
     *
     * @return The session context information for the currently logged on user's session.
     */
    public static SessionContextInterface getSession() {
        try {
            return null == userSessionFactory ? null : userSessionFactory.getLocalSession();
        } catch (IllegalStateException ise){
            return null;
        }
    }

    /**
     * Utility method to retrieve information about the session.
     *
     * @param sc SecurityContext
     *
     * @return The session context information for the currently logged on user's session.
     */
    public static SessionContextInterface getSession(SecurityContext sc) {
        try {
            return null == userSessionFactory ? null : userSessionFactory.getLocalSession(sc);
        } catch (IllegalStateException ise){
            return null;
        }
    }
}
