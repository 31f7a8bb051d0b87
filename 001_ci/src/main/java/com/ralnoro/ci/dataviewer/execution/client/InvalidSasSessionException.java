package com.ralnoro.ci.dataviewer.execution.client;

/**
 * A session that is unknown, busy or ended.
 */
public class InvalidSasSessionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is chained to it.
	 */
	public InvalidSasSessionException(String message) {
		super(message);
	}
}
