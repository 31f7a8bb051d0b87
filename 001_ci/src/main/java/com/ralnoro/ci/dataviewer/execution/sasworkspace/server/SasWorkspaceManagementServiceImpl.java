/*
 * Keeps two concurrent maps keyed by session identifier. One holds the client-facing Session
 * objects, and the other holds the SASSession that pairs each session with a new Workspace and its
 * own folder. startSession fills both maps. endSession only marks the stored Session as ENDED,
 * after which getSASSession refuses it. releaseEndedSession then drops the workspace entry. The
 * call order is therefore start, work, end, release.
 */
package com.ralnoro.ci.dataviewer.execution.sasworkspace.server;

import com.ralnoro.ci.dataviewer.execution.client.InvalidSasSessionException;
import com.ralnoro.ci.dataviewer.execution.server.SASSession;
import com.ralnoro.ci.dataviewer.execution.session.client.Session;
import com.ralnoro.ci.dataviewer.execution.session.client.Session.SessionState;
import com.ralnoro.ci.dataviewer.execution.session.client.SessionException;
import com.ralnoro.iom.SAS.Workspace;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The workspace sessions of this program, by identifier: each has a workspace of its own and a
 * work folder under target/workspace-work.
 */
public class SasWorkspaceManagementServiceImpl implements SasWorkspaceManagementService {
	/**
	 * Sessions stay in this map after release, so getSession still finds an ended session.
	 */
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/**
	 * Entries are removed only by releaseEndedSession. Once an entry is gone, getSASSession throws
	 * and getUserWorkspacePath returns null.
	 */
	private final Map<String, SASSession> workspaces = new ConcurrentHashMap<String, SASSession>();
	private final File workFolder = new File("target/workspace-work");

	@Override
	public Session startSession(String appName, Session.SessionType sessionType) throws SessionException {
		// The random UUID suffix keeps identifiers distinct across starts with the same appName.
		// For example, "viewer" gives "viewer-" followed by a UUID.
		Session session = new Session(appName + "-" + UUID.randomUUID());
		File work = new File(workFolder, session.getIdentifier());
		// mkdirs returns false when the folder already exists or cannot be made. In either case
		// nothing is put into the maps.
		if (!work.mkdirs()) {
			throw new SessionException("The work folder " + work + " cannot be made.");
		}
		// The workspace is stored before the Session, so a session that getSession can already
		// find has its workspace in place.
		workspaces.put(session.getIdentifier(), new SASSession(new Workspace(), work.getAbsolutePath()));
		sessions.put(session.getIdentifier(), session);
		return session;
	}

	@Override
	public Session getSession(String identifier) {
		return sessions.get(identifier);
	}

	@Override
	public SASSession getSASSession(Session session) throws InvalidSasSessionException {
		// A null session, an unknown identifier or the ENDED state all lead to the exception. The
		// IDLE, ACTIVE and BROKEN states pass.
		SASSession sasSession = session == null ? null : workspaces.get(session.getIdentifier());
		if (sasSession == null || session.getState() == SessionState.ENDED) {
			throw new InvalidSasSessionException("The session " + (session == null ? null : session.getIdentifier()) + " has no workspace.");
		}
		return sasSession;
	}

	@Override
	public String getUserWorkspacePath(Session session) {
		// Unlike getSASSession, this ignores state. An ended but unreleased session still yields
		// its folder, while a released one yields null.
		SASSession sasSession = workspaces.get(session.getIdentifier());
		return sasSession == null ? null : sasSession.getWorkDir();
	}

	@Override
	public Session endSession(Session session) throws SessionException {
		// The state is set on the stored Session, and that object is returned. An argument that is
		// a different object keeps its old state.
		Session ended = sessions.get(session.getIdentifier());
		if (ended == null) {
			throw new SessionException("The session " + session.getIdentifier() + " is not known.");
		}
		ended.setState(SessionState.ENDED);
		return ended;
	}

	@Override
	public void releaseEndedSession(Session session) throws SessionException {
		// This reads the argument's own state, so pass the Session returned by endSession. A
		// session that has not ended is refused and keeps its workspace.
		if (session.getState() != SessionState.ENDED) {
			throw new SessionException("The session " + session.getIdentifier() + " has not ended.");
		}
		workspaces.remove(session.getIdentifier());
	}

	@Override
	public void setupLibrary(SASSession sasSession, String libraryName) throws SessionException {
		try {
			// Only a RuntimeException is caught, and it is rewrapped as a SessionException that
			// keeps just its message, not the original cause.
			sasSession.getWorkspace().DataService().AssignLibref(libraryName, "", "", "");
		} catch (RuntimeException e) {
			throw new SessionException(e.getMessage());
		}
	}
}
