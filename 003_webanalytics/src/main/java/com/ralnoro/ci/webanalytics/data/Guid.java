package com.ralnoro.ci.webanalytics.data;

import java.util.UUID;

/**
 * Globally unique ids for new table rows.
 */
public class Guid {
    /**
     * @return 32 hex digits in groups of 8-4-4-4-12, joined by the separator
     */
    public static String guid(String separator) {
        // The hex digits are upper case. An empty separator gives 32 digits in one run.
        return UUID.randomUUID().toString().toUpperCase().replace("-", separator);
    }
}
