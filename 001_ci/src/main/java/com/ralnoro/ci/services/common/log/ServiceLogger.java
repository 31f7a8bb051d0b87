/*
 * Holds process-wide log settings (root log level, CI trace level, heap-stats flag) in one
 * singleton that Spring exposes for JMX. Each setter stamps lastUpdate, puts the singleton into a
 * shared cache under a per-host key, and returns a text view of the settings. A timer calls update
 * every 30 seconds after a 90-second delay. It reads the trace level from environment data until
 * that succeeds, then adopts newer cached settings and applies their level to the root logger, or
 * publishes its own when they are newer or nothing is cached.
 */
package com.ralnoro.ci.services.common.log;

import com.ralnoro.ci.services.common.ServiceContext;
import com.ralnoro.ci.services.common.environment.EnvironmentConst;
import com.ralnoro.ci.services.common.environment.EnvironmentDataServiceImpl;
import com.ralnoro.ci.services.common.persistence.entity.EnvironmentRecord;
import com.ralnoro.ci.services.common.util.CacheUtil;
import com.ralnoro.ci.services.common.util.ContextHolder;
import com.ralnoro.ci.services.common.util.JmxView;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName="bean:name=ciLogger", description="Customer Intelligence diagnostic log4j logger", log=false)
public class ServiceLogger implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public static final String MDC_SESSION       = "sas.session.id";
	public static final String MDC_SESSION_NAME  = "Session";
	
	public static final String MDC_USER       = "sas.user.name";
	public static final String MDC_USER_NAME  = "UserName";
	
	public static final String MDC_LOCAL_SESSION_NAME = "LSID";
	public static final String MDC_LOCAL_SESSION = "sas.local.session.id";
	
	/**
	 * Prefix of the cache key; cacheKey() appends the local host name, so each host has its own
	 * settings record.
	 */
	private static final String CFG_REC = "com.ralnoro.ci.svcs.log.jmx.config.rcd";
	
	private String cacheKey = null;
		
    private static final ServiceLogger instance = new ServiceLogger();

    private long lastUpdate = System.currentTimeMillis();
        
    /**
     * Starts from the root logger's level as read when the class is loaded.
     */
    private int level = Logger.getRootLogger().getLevel().toInt();
    
    private int traceLevel = 0;
    
    private boolean logHeapStats = false;
    
    /**
     * Stays false until environment data has been read, so each timer tick retries initialize
     * until then.
     */
    private transient Boolean initialized = false;
    
    private static final long INTERVAL = 30*1000;
    /**
     * The first sync runs 90 seconds after class loading and then every 30 seconds, on a
     * non-daemon Timer thread.
     */
    private static final long DELAY = 3* INTERVAL;
    private static final Timer timer = new Timer();
    
    // periodically synchronizes settings with the shared cache record
    static {
    	timer.schedule(new TimerTask(){ @Override public void run() { instance.update(); }}, DELAY, INTERVAL); 
    }
        
    public static ServiceLogger instance() { return instance; }
    
    public int getTraceLevel() { return traceLevel; }
     
    public String setTraceLevel(int lvl) {
    	// Snaps any value onto three steps: for example 8 becomes 7, 12 becomes 9, and 5 or any
    	// negative value becomes 0.
    	if (lvl >= 9) {
    		traceLevel = 9;
    	} else if (lvl >= 7) {
    		traceLevel = 7;    		
    	} else {
    		traceLevel = 0;
    	}
    	distributeChanges();
    	return settingsInfo();
    }
    
    /**
     * Level setters only change the stored value and publish it; the root logger itself is set in
     * update.
     */
    public String setLevelToOff() {
    	level = Level.OFF_INT;
    	distributeChanges();
    	return settingsInfo();
    }
   
    public String setLevelToWarn() {
    	level = Level.WARN_INT;
    	distributeChanges();
    	return settingsInfo();
    }

    public String setLevelToFatal() {
    	level = Level.FATAL_INT;
    	distributeChanges();
    	return settingsInfo();
    }
  
    public String setLevelToInfo() {
    	level = Level.INFO_INT;
    	distributeChanges();
    	return settingsInfo();
    }
    
    
    public String setLevelToDebug() {
    	level = Level.DEBUG_INT;
    	distributeChanges();
    	return settingsInfo();
    }    
    
    public String setLevelToAll() {
    	level = Level.ALL_INT;
    	distributeChanges();
    	return settingsInfo();
    }
    
    public String setLevelToTrace() {
    	level = Level.TRACE_INT;
    	distributeChanges();
    	return settingsInfo();
    }
    
    public String setTraceHigh() {
    	traceLevel = 9;
    	distributeChanges();
    	return settingsInfo();
    }
    
    public String setTraceOff() {
    	traceLevel = 0;
    	distributeChanges();
    	return settingsInfo();
    }
    
    public String setTraceMedium() {
    	traceLevel = 7;
    	distributeChanges();
    	return settingsInfo();
    }

    /**
     * Returns a name/value view built by JmxView, or "Not available" if building it throws.
     */
    public String settingsInfo() {
			try {
				return JmxView.createView("Service Logger field values ",
						new String[] { "lastUpdate", new Date(lastUpdate).toString(),
								"level", Level.toLevel(level).toString(),
								"traceLevel", Integer.toString(traceLevel),
								"logHeapStats", Boolean.toString(logHeapStats) });
			} catch (Exception e) {
				e.printStackTrace();
				return "Not available";
			}
    }

    private void initialize() {
        try {
        	// Runs only when a service context exists and environment data loads; otherwise
        	// initialized stays false.
        	if (ServiceContext.isAvailable()) {
            	EnvironmentDataServiceImpl es = new EnvironmentDataServiceImpl();
               	EnvironmentRecord rec = es.loadEnvironmentData();
               	if (rec != null) {
                	Object tl = rec.getEnvironmentProperties().get(EnvironmentConst.ENV_KEY.DEBUG_LEVEL);
                	if (tl != null) {
                		// The stored debug level must be an Integer, because any other type throws
                		// and is caught below.
                		traceLevel = ((Integer)tl).intValue();
                	}
                	initialized = true;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public Level getLevel() {
    	// Maps the stored int back to a log4j Level; 9, 7 and 0 map to Trace levels, and any other
    	// unmatched value falls back to INFO.
    	switch (level) {
    	case Level.ALL_INT:     return Level.ALL;
    	case Level.DEBUG_INT:   return Level.DEBUG;
    	case Level.ERROR_INT:   return Level.ERROR;
    	case Level.FATAL_INT:   return Level.FATAL;
    	case Level.OFF_INT:     return Level.OFF;
    	case Level.WARN_INT:    return Level.WARN;
    	case Level.INFO_INT:    return Level.INFO;    
    	case Level.TRACE_INT:   return Level.TRACE;
    	case 9:                 return Trace.HIGH;
    	case 7:                 return Trace.MEDIUM;
    	case 0:                 return Trace.OFF;
    	default:                return Level.INFO;
    	}
    }
    
    
    public boolean isLogHeapStats() { return logHeapStats; }
    
	public String setLogHeapStats(boolean logHeapStats) {
		this.logHeapStats = logHeapStats;
    	distributeChanges();
		return settingsInfo();
	}

    /**
     * Built once and then reused; the host-name lookup may throw, and every caller catches that.
     */
    private synchronized String cacheKey() throws Exception {
    	if (cacheKey == null) {
    		cacheKey = CFG_REC + InetAddress.getLocalHost().getHostName();
    	}
    	return cacheKey;
    }
    
    private void update() {
        try {
        	// Does nothing until ContextHolder reports the context as loaded.
        	if (ContextHolder.isContextLoaded()) {
	        	if (!initialized) {
                    initialize();
                }
	        	ServiceLogger master = (ServiceLogger)CacheUtil.get(cacheKey());
	        	// The newer lastUpdate wins: with local 1000 and cached 2000 the cached settings
	        	// are copied, with local 3000 and cached 2000 the local ones are republished, and
	        	// equal stamps change nothing.
	        	if (master == null || instance.lastUpdate > master.lastUpdate) {
	        		CacheUtil.put(cacheKey(), instance);
	        	} else if (master.lastUpdate > instance.lastUpdate) {
	        		// Copies the fields under the instance lock, then sets the root logger level
	        		// from the cached record.
	        		synchronized (instance) {
	        			instance.lastUpdate = master.lastUpdate;
	        			instance.level = master.level;
	        			instance.traceLevel = master.traceLevel;
	        			instance.logHeapStats = master.logHeapStats;
	        			Logger.getRootLogger().setLevel(master.getLevel());
	        		}
	        	}
        	}
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    private void distributeChanges() {
        try {
            // The change is stamped first, so the published record counts as newer than the cached
            // one on the next update.
            instance.lastUpdate = System.currentTimeMillis();
            CacheUtil.put(cacheKey(), instance);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    public static boolean isDebugEnabled() {
    	// Checks the CI trace level, not the root logger level.
    	Trace level = Trace.getLevel(  instance().getTraceLevel() );
    	return level.isGreaterOrEqual(Trace.MEDIUM);
    }
    
    public static boolean isDebugEnabled(Level l) {
    	Trace level = Trace.getLevel(  instance().getTraceLevel() );
    	return level.isGreaterOrEqual(l);
    }    

}
