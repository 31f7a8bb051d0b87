package com.ralnoro.nls.collator;

/**
 * Stand-in for the vendor platform: compares text in a locale's order.
 */
public interface SASStringComparator {
    public int compare(String a, String b);
}
