package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Locale;

/**
 * Stand-in for the vendor platform: a collator of a locale, handed on to java.text.Collator; strength 0
 * compares base letters only.
 */
public class SASCollator implements SASStringComparator {
    private final Collator _collator;

    SASCollator(Locale locale) {
        _collator = Collator.getInstance(locale == null ? Locale.getDefault() : locale);
    }

    public void setStrength(int strength) {
        _collator.setStrength(strength);
    }

    public int compare(String a, String b) {
        return _collator.compare(a, b);
    }
}
