/*
 * A log4j appender that forwards each event to the appenders attached to it by name, after tagging
 * the thread's MDC with the current session id and user name. The tags are reset to the none
 * marker afterwards, but only when this call set them. Debug events can be dropped while the CI
 * trace level is below medium. When ServiceLogger enables heap statistics, they are logged at most
 * once per 30 seconds through a logger named after this class.
 */
package com.ralnoro.ci.services.common.log;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.util.SystemStatsUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.AppenderAttachable;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * <pre>
 *                     This is CI implementation of log4j appender. 
 *                     It relays events to the attached appenders and
 *                     logs periodically system heap statistics.
 * </pre>
 * 
 */
public class CIDataAppender extends AppenderSkeleton implements
		AppenderAttachable {

	private static final String NONE = "none";

	/**
	 * MDC keys that are reset after each event whose context this appender added.
	 */
	private static final String[] EXTRA = new String[] {
			ServiceLogger.MDC_SESSION, ServiceLogger.MDC_USER };

	/**
	 * Static, so the 30-second heap-stats interval is counted across all instances of this class,
	 * not per appender.
	 */
	private static long lastStats = System.currentTimeMillis();

	private static final String LOG_NAME = CIDataAppender.class.getName();

	/**
	 * Keyed by appender name, so attaching a second appender under an existing name replaces the
	 * first; the concurrent map lets events be relayed while appenders are attached or removed.
	 */
	private final Map<String, Appender> appendersByName = new ConcurrentHashMap<String, Appender>();

	private final Logger log = Logger.getLogger(LOG_NAME);

	private boolean hideDebugWhenOff = false;

	// constructors ------------------------------------------------------------
	public CIDataAppender() {
	}

	public CIDataAppender(boolean isActive) {
		super(isActive);
	}
	
	public void append(LoggingEvent le) {

		// suppress debug messages if debug appender off
		if (getHideDebugWhenOff() && Level.DEBUG.equals(le.getLevel())) {
			Trace level = Trace.getLevel(ServiceLogger.instance()
					.getTraceLevel());
			if (!level.isGreaterOrEqual(Trace.MEDIUM)) {
				return;
			}
		}

		boolean contextInfoAdded = false;
		try {
			contextInfoAdded = preAppend(le);
			relay(le);
			if (ServiceLogger.instance().isLogHeapStats()) {
				writeHeapStats();
			}
		} catch (Throwable t) {
			// Failures are printed to stderr and not rethrown, so they do not reach the code that
			// issued the log call.
			t.printStackTrace();
		} finally {
			if (contextInfoAdded) {
				postAppend();
			}
		}

	}

	private void relay(LoggingEvent le) {
		for (Appender a : appendersByName.values()) {
			if (null != a) {
				a.doAppend(le);
			}
		}
	}

	private boolean preAppend(LoggingEvent le) {
		// Events from this class's own logger, such as the heap-stats lines, skip context tagging.
		if (null != le && LOG_NAME.equals(le.getLoggerName())) {
			return false;
		}
		try {
			String sasSession = (String) MDC.get(ServiceLogger.MDC_SESSION);
			// The session lookup runs only when the session tag is missing or none. Tags are
			// written and true is returned only when ServiceContext has a session id; otherwise
			// false is returned and postAppend is skipped.
			if (sasSession == null || NONE.equals(sasSession)) {
				String sess = ServiceContext.get().getSessionId();
				String user = null;
				if (sess != null) {
					user = ServiceContext.get().getUserContext().getName();
				} else {
					SecurityContext sc = SecurityContextHolder.getContext();
					if (sc != null) {
						user = sc.getAuthentication().getName();
						if (user == null || user.length() == 0) {
							user = (String) sc.getAuthentication()
									.getPrincipal();
						}
					}
				}
				if (sess != null) {
					MDC.put(ServiceLogger.MDC_SESSION, sess);
					MDC.put(ServiceLogger.MDC_USER, user);
					return true;
				}
			}

			String localSession = (String) MDC
					.get(ServiceLogger.MDC_LOCAL_SESSION);
			// The local session key is set to none once per thread when absent and is not reset by
			// postAppend.
			if (localSession == null) {
				MDC.put(ServiceLogger.MDC_LOCAL_SESSION, NONE);
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Example: with lastStats at 0 and the clock at 31000 ms, stats are logged and lastStats
	 * becomes 31000, and a call at 50000 ms then logs nothing.
	 */
	private synchronized void writeHeapStats() throws Exception {
		if (System.currentTimeMillis() - lastStats > 30 * 1000) {
			lastStats = System.currentTimeMillis();
			log.debug(SystemStatsUtil.getHeapStats());
		}
	}

	private void postAppend() {
		try {
			for (String key : EXTRA) {
				MDC.put(key, NONE);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Detaches all relayed appenders without closing them.
	 */
	public void close() {
		appendersByName.clear();
	}

	public boolean requiresLayout() {
		return false;
	}

	// attach/detach -----------------------------------------------------------
	public void addAppender(Appender appender) {
		// Appenders without a name are ignored, because the name is the map key.
		if (null != appender && null != appender.getName()) {
			appendersByName.put(appender.getName(), appender);
		}
	}

	public Enumeration getAllAppenders() {
		return Collections.enumeration(appendersByName.values());
	}

	public Appender getAppender(String name) {
		return appendersByName.get(name);
	}

	public boolean isAttached(Appender appender) {
		return appendersByName.containsValue(appender);
	}

	public void removeAllAppenders() {
		appendersByName.clear();
	}

	/**
	 * Removal goes by name, so it drops whichever appender is currently stored under that name.
	 */
	public void removeAppender(Appender appender) {
		if (null != appender && null != appender.getName()) {
			appendersByName.remove(appender.getName());
		}
	}

	public void removeAppender(String name) {
		appendersByName.remove(name);
	}

	// setters/getters ---------------------------------------------------------

	/**
	 * When set, debug events are dropped while the CI trace level is below
	 * medium.
	 * 
	 */
	public void setHideDebugWhenOff(boolean value) {
		hideDebugWhenOff = value;
	}

	public boolean getHideDebugWhenOff() {
		return hideDebugWhenOff;
	}

}
