package com.ralnoro.text;

import java.util.Locale;

/**
 * Stand-in for the vendor prompt framework: a format of the platform by name; the names of date, time and datetime formats
 * tell what they show (DATE9., TIME8., DATETIME20., MMDDYY10., ...).
 */
public class SASFormat {
    private final String _name;

    private SASFormat(String name) {
        _name = name.toUpperCase(Locale.US).replaceAll("[0-9.]+$", "");
    }

    /** @return the format, or null for no name */
    public static SASFormat getInstance(String name, Locale locale) {
        return name == null || name.trim().isEmpty() ? null : new SASFormat(name.trim());
    }

    public boolean isDateTimeFormat() {
        return _name.startsWith("DATETIME") || _name.equals("DTDATE");
    }

    public boolean isTimeFormat() {
        return _name.startsWith("TIME") || _name.equals("HHMM");
    }

    public boolean isDateFormat() {
        return !isDateTimeFormat() && (_name.startsWith("DATE") || _name.startsWith("MMDDYY") || _name.startsWith("DDMMYY")
                || _name.startsWith("YYMMDD") || _name.startsWith("MONYY") || _name.startsWith("WEEKDATE"));
    }
}
