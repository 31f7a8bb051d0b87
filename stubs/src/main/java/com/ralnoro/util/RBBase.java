package com.ralnoro.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Stand-in for the vendor platform: the base of resource bundle accessors. The bundle lives in the package of the
 * subclass, so each package has its own bundle under the same name; lookups go to
 * java.util.ResourceBundle.
 */
public class RBBase {
    private final String _bundleName;

    public RBBase(String bundleName) {
        _bundleName = getClass().getPackage().getName() + "." + bundleName;
    }

    protected String _getStringResource(String key) {
        return _getResources().getString(key);
    }

    protected String _getStringResource(String key, Locale locale) {
        return ResourceBundle.getBundle(_bundleName, locale == null ? Locale.getDefault() : locale, getClass().getClassLoader()).getString(key);
    }

    protected ResourceBundle _getResources() {
        return ResourceBundle.getBundle(_bundleName, Locale.getDefault(), getClass().getClassLoader());
    }
}
