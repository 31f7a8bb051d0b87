package com.ralnoro.ci.services.common.report.render;

/**
 * The logging a renderer needs; the application that renders a report hands in its own.
 */
public interface LoggerForRenderer {
	public void debug(Object message);

	public void info(Object message);

	public void warn(Object message);

	/**
	 * cause is the exception behind the message.
	 */
	public void error(Object message, Throwable cause);
}
