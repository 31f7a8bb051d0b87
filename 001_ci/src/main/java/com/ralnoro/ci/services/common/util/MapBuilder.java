package com.ralnoro.ci.services.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a map entry by entry: new MapBuilder().put(k1, v1).put(k2, v2).getMap().
 */
public class MapBuilder {
	/**
	 * HashMap: entry order is not kept, and a repeated key keeps its last value.
	 */
	private final Map<Object, Object> map = new HashMap<Object, Object>();

	public MapBuilder put(Object key, Object value) {
		map.put(key, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <K, V> Map<K, V> getMap() {
		// Unchecked cast: the entries' types are not checked here.
		return (Map<K, V>) map;
	}
}
