/*
 * Records each business context create and save it is handed, as the plug-in's name plus the step,
 * in one static list. It also keeps its own map of the sessions it was told of, keyed by shared
 * key. sessionCreated and sessionDestroyed read the current ServiceContext, so they must run while
 * that session's context is in place. getAllUserSessions hands out new copies of the stored
 * entries, each reporting one pending process.
 */
package com.ralnoro.ci.services.common.bctx;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.admin.UserSessionVO;
import com.ralnoro.ci.services.common.plugins.BasePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plug-in as the program that loads the common services registers it: it notes the business
 * context commands it is handed, keeps the sessions it was told of and grants one capability.
 */
public class RecordingPlugin extends BasePlugin {
    /**
     * Shared by every instance and never cleared here; tests clear it before reading.
     */
    static final List<String> CALLS = new ArrayList<>();
    /**
     * A TreeMap, so sessions are kept in shared-key order.
     */
    private final Map<String, UserSessionVO> sessions = new TreeMap<>();

    public RecordingPlugin(String name) {
        super(name, new BusinessContextComponent() {
            @Override
            public BusinessContextVO creating(BusinessContextVO created) {
                // Each entry is the plug-in's name followed by the step, as in DFLT create.
                CALLS.add(name + " create");
                return created;
            }

            @Override
            public BusinessContextVO saving(BusinessContextVO bcvo) {
                CALLS.add(name + " save");
                return bcvo;
            }
        });
    }

    @Override
    public List<String> getCapabilities() {
        // A single capability, the name followed by Use, as in WA Use.
        return List.of(getName() + " Use");
    }

    @Override
    public void sessionCreated() {
        try {
            UserSessionVO session = new UserSessionVO();
            session.sessionId = ServiceContext.get().getSharedKey();
            session.userName = ServiceContext.get().getUserContext().getName();
            session.pendingProcessCount = 1;
            // Keyed by shared key, so a second sessionCreated under the same key replaces the
            // earlier entry.
            sessions.put(session.sessionId, session);
        } catch (Exception e) {
            // A failure while reading the context is rethrown unchecked, with the original as its
            // cause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void sessionDestroyed() {
        try {
            // Removing a key that is not present leaves the map unchanged.
            sessions.remove(ServiceContext.get().getSharedKey());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, UserSessionVO> getAllUserSessions(List<String> sessKeys) {
        // Each stored session is copied field by field into a new map, so the stored entries are
        // not handed out.
        Map<String, UserSessionVO> copies = new TreeMap<>();
        for (UserSessionVO session : sessions.values()) {
            UserSessionVO copy = new UserSessionVO();
            copy.sessionId = session.sessionId;
            copy.userName = session.userName;
            copy.pendingProcessCount = session.pendingProcessCount;
            copies.put(copy.sessionId, copy);
        }
        return copies;
    }
}
