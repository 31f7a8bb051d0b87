package com.ralnoro.ci.services.common.util;

/**
 * Statistics of the running program for the logs.
 */
public class SystemStatsUtil {

	/**
	 * 1048576 bytes; the divisions below round down to whole megabytes.
	 */
	private static final long MB = 1024 * 1024;

	/** @return the heap in use, free, total and maximum, in megabytes */
	public static String getHeapStats() {
		Runtime runtime = Runtime.getRuntime();
		// The heap reserved now; used is that minus free, so it can grow toward max.
		long total = runtime.totalMemory();
		long free = runtime.freeMemory();
		return "Heap used=" + (total - free) / MB + "MB free=" + free / MB + "MB total=" + total / MB + "MB max="
				+ runtime.maxMemory() / MB + "MB";
	}
}
