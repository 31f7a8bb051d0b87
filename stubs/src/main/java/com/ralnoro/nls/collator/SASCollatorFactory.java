package com.ralnoro.nls.collator;

import java.util.Locale;

/**
 * Stand-in for the vendor platform: makes collators.
 */
public class SASCollatorFactory {
    public static SASStringComparator createCollator(Locale locale) {
        return new SASCollator(locale);
    }
}
