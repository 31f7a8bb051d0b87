package com.ralnoro.framework.commons.holders;

import java.util.Locale;

/**
 * Stand-in for the vendor platform: the locale of the current thread (the default locale until one is set).
 */
public class LocaleHolder {
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

    public static Locale get() {
        return LOCALE.get() == null ? Locale.getDefault() : LOCALE.get();
    }

    public static void set(Locale locale) {
        LOCALE.set(locale);
    }
}
