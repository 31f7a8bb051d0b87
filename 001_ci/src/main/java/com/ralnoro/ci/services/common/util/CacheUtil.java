package com.ralnoro.ci.services.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache the services share, by key: entries live as long as the program.
 */
public class CacheUtil {
	/**
	 * Nothing is removed. ConcurrentHashMap rejects null keys and values, so put with a null
	 * throws.
	 */
	private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

	/** @return the entry of that key, or null */
	public static Object get(String key) {
		return CACHE.get(key);
	}

	public static void put(String key, Object value) {
		CACHE.put(key, value);
	}
}
