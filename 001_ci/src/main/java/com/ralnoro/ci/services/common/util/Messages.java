package com.ralnoro.ci.services.common.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The services' messages, from the bundle com.ralnoro.ci.services.common.error.messages. A key
 * ending in ".fmt.txt" is a MessageFormat pattern; a key the bundle lacks reads as itself.
 */
public class Messages {
    private static final String BUNDLE = "com.ralnoro.ci.services.common.error.messages";

    public static String getMessage(String key) {
        return getMessage(key, Locale.getDefault());
    }

    public static String getMessage(String key, Locale locale) {
        try {
            // A null locale falls back to the default locale.
            return ResourceBundle.getBundle(BUNDLE, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (MissingResourceException e) {
            // A missing key reads as itself, so it also serves as the pattern below.
            return key;
        }
    }

    public static String getMessage(String key, Locale locale, Object[] params) {
        // Every message is parsed by MessageFormat, so a single quote in the text must be doubled
        // to appear.
        return new MessageFormat(getMessage(key, locale), locale == null ? Locale.getDefault() : locale).format(params);
    }

    public static String getMessage(String key, Object... params) {
        return getMessage(key, Locale.getDefault(), params);
    }
}
