package com.ralnoro.ci.services.common.util;

/**
 * Text views of values for JMX operations.
 */
public class JmxView {

	/**
	 * @param nameValues names and values in turn
	 * @return the title, then one "name = value" line per pair
	 */
	public static String createView(String title, String[] nameValues) {
		StringBuilder view = new StringBuilder(title);
		// An odd trailing name has no value and is dropped: {"a", "1", "b"} gives the title and "a
		// = 1".
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			view.append('\n').append(nameValues[i]).append(" = ").append(nameValues[i + 1]);
		}
		return view.toString();
	}
}
