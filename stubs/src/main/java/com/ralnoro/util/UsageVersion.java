package com.ralnoro.util;

/**
 * Stand-in for the vendor platform: the usage version of a public type, major.minor.
 */
public class UsageVersion {
    private final int _major;
    private final int _minor;

    public UsageVersion(int major, int minor) {
        _major = major;
        _minor = minor;
    }

    /** @return major * 1000000 + minor, the form the repository stores */
    public double encode() {
        return _major * 1000000.0 + _minor;
    }
}
