package com.ralnoro.ci.services.common.util;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * The platform's line separator, for example "\r\n" on Windows and "\n" on Unix.
     */
    public static final String lineFeed = System.getProperty("line.separator");

    /**
     * @return true for null, "" and blank text
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * @return true when both are null or both hold the same text
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true for a name that is not blank, has no leading or trailing blanks, and holds none
     *         of the characters a folder path or a metadata name cannot hold: / \ < > " | ? * :
     */
    public static boolean validateName(String name) {
        // matches needs the whole string, hence ".*" at both ends; the four backslashes match a
        // single one.
        return !isEmpty(name) && name.equals(name.trim()) && !name.matches(".*[/\\\\<>\"|?*:].*");
    }
}
