package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserServiceInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Stand-in for the vendor platform: the users and sessions of signed-in security contexts. A security
 * context's credentials are its session's shared key: the first call for a key signs its
 * authentication's user in, later calls give the same user and session.
 */
public class UserSessionFactory {
    private final UserServiceInterface _userService;
    private final SessionServiceInterface _sessionService;
    private final Map<String, UserContextInterface> _users = new ConcurrentHashMap<String, UserContextInterface>();
    private final Map<String, SessionContextInterface> _sessions = new ConcurrentHashMap<String, SessionContextInterface>();

    public UserSessionFactory(UserServiceInterface userService, SessionServiceInterface sessionService) {
        _userService = userService;
        _sessionService = sessionService;
    }

    public UserContextInterface getLocalUser() {
        return getLocalUser(SecurityContextHolder.getContext());
    }

    /**
     * @throws IllegalStateException when the security context holds no signed-in user
     */
    public synchronized UserContextInterface getLocalUser(SecurityContext securityContext) {
        Authentication authentication = securityContext == null ? null : securityContext.getAuthentication();
        if (authentication == null || authentication.getCredentials() == null) {
            throw new IllegalStateException("No user is signed in on this thread");
        }
        String key = authentication.getCredentials().toString();
        UserContextInterface user = _users.get(key);
        if (user == null) {
            try {
                user = _userService.newUser(authentication.getName(), null, "DefaultAuth");
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            _users.put(key, user);
        }
        return user;
    }

    public SessionContextInterface getLocalSession() {
        return getLocalSession(SecurityContextHolder.getContext());
    }

    public synchronized SessionContextInterface getLocalSession(SecurityContext securityContext) {
        UserContextInterface user = getLocalUser(securityContext);
        String key = securityContext.getAuthentication().getCredentials().toString();
        SessionContextInterface session = _sessions.get(key);
        if (session == null) {
            try {
                session = _sessionService.newSessionContext(user);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            _sessions.put(key, session);
        }
        return session;
    }
}
