package com.ralnoro.ci.services.common.environment;

import com.ralnoro.ci.services.common.util.MapBuilder;
import com.ralnoro.ci.services.common.util.Messages;

import java.util.Map;

/**
 * EnvironmentConst contains the various Environment constants used throughout the server.  These constants are contained within this class by category.
 * 
 * NOTE: When adding a new constant be sure to verify it is placed into the correct CONST category.
 */
public class EnvironmentConst {

	public static final String DAVNAME	= "Customer Intelligence Environment";
	/**
	 * Row limit used as the prompt default when the stored environment has no report row value.
	 */
	public static final Integer REPORT_ROW_DEFAULT	= new Integer(5000);

	/**
	 * MSG contains all messaging keys.
	 */
	public static final class MSG {
		static String ENV_GENERAL = "Environment.general.txt";
		static String LOG_HDR = "Environment.logging.txt";
		static String TRACE_LVL = "Environment.logging.level.txt";
		static String LOG_SIZE = "Environment.logging.size.txt";
		static String MAX_ROWS = "Environment.max.number.rows.txt";
		static String TRACE_OFF = "Environment.logging.off.txt";
		static String TRACE_MED = "Environment.logging.medium.txt";
		static String TRACE_HIGH = "Environment.logging.high.txt";

		static String get(String key){return Messages.getMessage(key);}
	}

	/**
	 * Maps the trace picklist keys to numeric levels and back again.
	 */
	static final class TRACE_KEY {

		static String OFF 		= "CI_customTraceOff";
		static String MEDIUM 	= "CI_customTraceMedium";
		static String HIGH 		= "CI_customTraceHigh";

		/**
		 * Levels stored for each picklist choice: off 0, medium 7, high 9.
		 */
		static final Map<String,Integer> TRACE_LEVELS =
				new MapBuilder()
				.put(TRACE_KEY.OFF,0)
				.put(TRACE_KEY.MEDIUM,7)
				.put(TRACE_KEY.HIGH,9)
				.getMap();

		/**
		 * Rounds a stored level down to a choice, e.g. 8 gives MEDIUM and 12 gives HIGH; null or
		 * anything below 7 gives OFF.
		 */
		static String getKey(Integer traceVal){
			if(traceVal != null) {
				if(traceVal >= 9) return TRACE_KEY.HIGH;
				if(traceVal >= 7) return TRACE_KEY.MEDIUM;
			}
			return TRACE_KEY.OFF;
		}
	}

	/**
	 * Property names in the environment map; DEBUG_LEVEL is also the prompt and picklist name.
	 */
	public static interface ENV_KEY{
		String DEBUG_LEVEL = "MA_debugMessageLevel";
		String REPORT_ROW = "MA_maximumRowCountForReport";
	}
}
