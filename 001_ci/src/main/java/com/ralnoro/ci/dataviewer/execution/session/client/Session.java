package com.ralnoro.ci.dataviewer.execution.session.client;

import java.io.Serializable;

/**
 * A session of a workspace server, as a client holds it: its identifier and state.
 */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;

	/** IDLE: ready for work; ACTIVE: running work; ENDED: ended; BROKEN: lost. */
	public enum SessionState { IDLE, ACTIVE, ENDED, BROKEN }

	public enum SessionType { INTERACTIVE }

	/**
	 * The identifier never changes; the workspace service keys its sessions and workspaces by it.
	 * A new session starts IDLE.
	 */
	private final String identifier;
	private SessionState state = SessionState.IDLE;

	public Session(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public SessionState getState() {
		return state;
	}

	public void setState(SessionState state) {
		this.state = state;
	}
}
