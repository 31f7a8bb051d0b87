package com.ralnoro.ci.dataviewer.execution.session.client;

/**
 * A workspace session that cannot be started.
 */
public class ConnectionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is chained to it.
	 */
	public ConnectionException(String message) {
		super(message);
	}
}
