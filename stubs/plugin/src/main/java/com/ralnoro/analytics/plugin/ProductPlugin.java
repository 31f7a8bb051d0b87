package com.ralnoro.analytics.plugin;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.admin.UserSessionVO;
import com.ralnoro.ci.services.common.plugins.BasePlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a product's plug-in of the common services, registered by the web application as a
 * product registers its own. It keeps the sessions the common services tell it of, by their shared
 * keys, until they end or an administrator removes them, and reports them to administration. It
 * has no components and grants no capability.
 */
public class ProductPlugin extends BasePlugin {
    private final Map<String, UserSessionVO> _sessions = new ConcurrentHashMap<String, UserSessionVO>();

    /** @param name the plug-in's name */
    public ProductPlugin(String name) {
        super(name);
    }

    @Override
    public void sessionCreated() {
        ServiceContext context = current();
        UserSessionVO session = new UserSessionVO();
        session.sessionId = context.getSharedKey();
        session.userName = context.getUserDisplayName();
        _sessions.put(session.sessionId, session);
    }

    @Override
    public void sessionDestroyed() {
        _sessions.remove(current().getSharedKey());
    }

    /** @return copies of the sessions, which administration may change */
    @Override
    public Map<String, UserSessionVO> getAllUserSessions(List<String> sessKeys) {
        Map<String, UserSessionVO> copies = new HashMap<String, UserSessionVO>();
        for (UserSessionVO session : _sessions.values()) {
            UserSessionVO copy = new UserSessionVO();
            copy.sessionId = session.sessionId;
            copy.userName = session.userName;
            copies.put(copy.sessionId, copy);
        }
        return copies;
    }

    private static ServiceContext current() {
        try {
            return ServiceContext.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
