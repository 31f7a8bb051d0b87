package com.ralnoro.ci.dataviewer.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Resource references as clients send them.
 */
public class UriUtils {

	/** @return the reference with its %xx escapes decoded (a '+' stays a '+') */
	public static String decode(String uri) {
		// '+' becomes %2B first so URLDecoder keeps it: "a+b%20c" gives "a+b c".
		return URLDecoder.decode(uri.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
