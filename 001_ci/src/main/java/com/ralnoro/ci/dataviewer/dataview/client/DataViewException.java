package com.ralnoro.ci.dataviewer.dataview.client;

/**
 * A data file that cannot be read as asked.
 */
public class DataViewException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause is chained to it.
	 */
	public DataViewException(String message) {
		super(message);
	}
}
