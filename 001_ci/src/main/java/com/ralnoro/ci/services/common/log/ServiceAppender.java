/*
 * A daily rolling file appender that tags the thread's MDC with the current session id and user
 * name before each event is written. It resets those tags to the none marker afterwards, but only
 * when it set them. When ServiceLogger enables heap statistics, it writes a DEBUG heap-stats line
 * straight to the file at most once per 30 seconds.
 */
package com.ralnoro.ci.services.common.log;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.util.StringUtil;
import com.ralnoro.ci.services.common.util.SystemStatsUtil;

import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.MDC;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class ServiceAppender extends DailyRollingFileAppender implements Appender {
	
	private static final String NONE = "none";
		
	private static final String[] EXTRA = new String[] {ServiceLogger.MDC_SESSION, ServiceLogger.MDC_USER};

	/**
	 * Static, so the 30-second interval is shared by all instances of this class and kept apart
	 * from CIDataAppender's.
	 */
	private static long lastStats = System.currentTimeMillis();
	
	public ServiceAppender() { }
	
	ServiceAppender(org.apache.log4j.Layout layout, String filename, String datePattern) throws Exception {
		super(layout, filename, datePattern);
	}
	
	@Override
	public void subAppend(LoggingEvent le) {
		boolean contextInfoAdded = false;
		try {
			contextInfoAdded = preAppend(le);
			// The parent writes the event while the session tags are in the MDC, so the layout can
			// include them.
			super.subAppend(le);
			if (ServiceLogger.instance().isLogHeapStats()) {
				writeHeapStats();
			}
		} catch (Throwable t) {
			// Errors are printed to stderr and not propagated to the logging caller.
			t.printStackTrace();
		} finally {
			if (contextInfoAdded) {
				postAppend();
			}
		}
	}
		
	private boolean preAppend(LoggingEvent le) {
		try {
			String sasSession = (String)MDC.get(ServiceLogger.MDC_SESSION);
			// Returns true, and so triggers postAppend, only when ServiceContext supplies a
			// session id; the local session key is set to none when absent.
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
							user = (String)sc.getAuthentication().getPrincipal();
						}
					}
				}
				if (sess != null) {
					MDC.put(ServiceLogger.MDC_SESSION, sess);
					MDC.put(ServiceLogger.MDC_USER, user);
					return true;
				}
			}
						
			String localSession = (String)MDC.get(ServiceLogger.MDC_LOCAL_SESSION);
			if (localSession == null) {
				MDC.put(ServiceLogger.MDC_LOCAL_SESSION, NONE);
			}
		} catch (Throwable t) { }
		return false;
	}
	
	private synchronized void writeHeapStats() throws Exception {
		if (System.currentTimeMillis() - lastStats > 30*1000) {
			lastStats = System.currentTimeMillis();
			// Writes through the parent's QuietWriter, bypassing the layout, so the line is built
			// by hand with a DEBUG prefix and a line feed.
			super.qw.append("DEBUG " + SystemStatsUtil.getHeapStats() + StringUtil.lineFeed);			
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
	
}
