package com.ralnoro.ci.services.common.persistence.repository;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one-letter type aliases of the note format, and the conversions of values to and from text:
 * S String, I Integer, L Long, D Double, F Float, B Boolean, T Date (milliseconds), N null.
 */
public class Converter {
	public static final String NUL = "N";
	public static final Map<String, Class<?>> typeMap = new LinkedHashMap<String, Class<?>>();

	static {
		typeMap.put("S", String.class);
		typeMap.put("I", Integer.class);
		typeMap.put("L", Long.class);
		typeMap.put("D", Double.class);
		typeMap.put("F", Float.class);
		typeMap.put("B", Boolean.class);
		typeMap.put("T", Date.class);
		typeMap.put(NUL, Void.class);
	}

	/** @return the alias of the type, or null when the note format cannot hold it */
	public static String getClassAlias(Class<?> type) {
		// This is an exact class match, so a subclass such as java.sql.Timestamp gets no alias and
		// null comes back.
		for (Map.Entry<String, Class<?>> alias : typeMap.entrySet()) {
			if (alias.getValue().equals(type)) {
				return alias.getKey();
			}
		}
		return null;
	}

	public static String convert(Object value) {
		// null becomes the text "null", and a date becomes its milliseconds, e.g. new Date(1000)
		// gives "1000".
		return value instanceof Date ? Long.toString(((Date) value).getTime()) : String.valueOf(value);
	}

	public static Object convert(String value, String typeAlias) {
		switch (typeAlias) {
			case "S": return value;
			case "I": return Integer.valueOf(value);
			case "L": return Long.valueOf(value);
			case "D": return Double.valueOf(value);
			case "F": return Float.valueOf(value);
			case "B": return Boolean.valueOf(value);
			case "T": return new Date(Long.parseLong(value));
			// "N" and unknown aliases give null; a null alias makes the switch throw
			// NullPointerException.
			default: return null;
		}
	}
}
