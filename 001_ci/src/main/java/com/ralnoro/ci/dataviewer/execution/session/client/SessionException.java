package com.ralnoro.ci.dataviewer.execution.session.client;

/**
 * A workspace session that cannot be ended, released or given a library.
 */
public class SessionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is chained to it.
	 */
	public SessionException(String message) {
		super(message);
	}
}
