package com.ralnoro.ci.services.common.log;

import org.apache.log4j.Level;

/**
 * The diagnostic trace levels of the services as log4j levels: off (0), medium (7), high (9).
 */
public class Trace extends Level {
	private static final long serialVersionUID = 1L;

	public static final Trace OFF = new Trace(0, "TRACE_OFF");
	public static final Trace MEDIUM = new Trace(7, "TRACE_MEDIUM");
	public static final Trace HIGH = new Trace(9, "TRACE_HIGH");

	protected Trace(int level, String name) {
		// The third argument is log4j's syslog equivalent; every trace level uses 7.
		super(level, name, 7);
	}

	/** @return the trace level a stored value rounds down to: 9 and up high, 7 to 8 medium, else off */
	public static Trace getLevel(int traceLevel) {
		return traceLevel >= 9 ? HIGH : traceLevel >= 7 ? MEDIUM : OFF;
	}
}
