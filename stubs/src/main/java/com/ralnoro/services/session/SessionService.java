package com.ralnoro.services.session;

import com.ralnoro.services.deployment.PlatformServices;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor platform: the session service, deployed in this process; sessions live in
 * memory.
 */
public class SessionService implements SessionServiceInterface {

    public SessionService() {
        PlatformServices.deploy(this);
    }

    public String toString() {
        return "SessionService{in memory}";
    }

    private final Map<String, SessionContextInterface> _sessions = new ConcurrentHashMap<String, SessionContextInterface>();

    public SessionContextInterface newSessionContext(final UserContextInterface user) {
        final String key = UUID.randomUUID().toString();
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        SessionContextInterface session = new SessionContextInterface() {
            public String getEntityKey() {
                return key;
            }

            public Object getAttribute(String name) {
                return attributes.get(name);
            }

            public void setAttribute(String name, Object value) {
                attributes.put(name, value);
            }

            public void removeAttribute(String name) {
                attributes.remove(name);
            }

            public UserContextInterface getUserContext() {
                return user;
            }

            // Fixed at false in this stub, unlike the platform, where it turns true once the
            // session is being ended; sessions here are never ended or removed.
            public boolean isDestroyPending() {
                return false;
            }
        };
        _sessions.put(key, session);
        if (user instanceof UserService.UserContext) {
            ((UserService.UserContext) user).setSessionContext(session);
        }
        return session;
    }

    public SessionContextInterface getSessionContext(UserContextInterface user, String entityKey) {
        return entityKey == null ? null : _sessions.get(entityKey);
    }
}
