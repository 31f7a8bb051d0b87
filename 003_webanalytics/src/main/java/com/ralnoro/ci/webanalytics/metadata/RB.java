/*
 * Gives static access to localized text from the "Resources" bundle through one shared instance
 * built when the class loads; each static method forwards to the matching lookup inherited from
 * RBBase, with or without a Locale.
 */
package com.ralnoro.ci.webanalytics.metadata;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is used to return localized text.
 * 
 * @see RBBase
 *
 */
public final class RB extends RBBase {
    private static RB rb = new RB();

    public RB() {
        super("Resources");
    }

    /**
     * Get Metadata String Resource
     */
    public static String getStringResource(String classKey, String subKey) {
        // The two keys are joined with no separator, so "WebAnalytics." and "InvalidType.fmt" look
        // up "WebAnalytics.InvalidType.fmt".
        return rb._getStringResource(classKey + subKey);
    }

    /**
     * Get Metadata String Resource
     */
    public static String getStringResource(String classKey, String subKey, Locale locale) {
        return rb._getStringResource(classKey + subKey, locale);
    }

    public static String getStringResource(String key) {
        return rb._getStringResource(key);
    }

    public static String getStringResource(String key, Locale l) {
        return rb._getStringResource(key, l);
    }

    public static ResourceBundle getResources() {
        return rb._getResources();
    }

}
