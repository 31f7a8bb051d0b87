/*
 * Static wrapper around one shared RBBase instance for the "Resources" bundle, with every static
 * method forwarding to it. The two-part overloads look up the concatenation of classKey and
 * subKey, so "Main" and ".title" give "Main.title", with or without an explicit locale.
 */
package com.ralnoro.ci.webanalytics.services;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Resource bundle class static convenience methods
 */

public final class RB extends RBBase {

  private static RB rb = new RB();
  /**
   * Creates the resource bundle wrapper for "Resources"
   */
  public RB() {
    super("Resources");
  }

  public static String getStringResource(String classKey, String subKey) {
    return rb._getStringResource(classKey + subKey);
  }

  public static String getStringResource(String classKey, String subKey, Locale locale) {
    return rb._getStringResource(classKey + subKey, locale);
  }

  public static String getStringResource(String key) {
      return rb._getStringResource(key);
  }

  public static String getStringResource(String key, Locale locale) {
    return rb._getStringResource(key, locale);
  }

  public static ResourceBundle getResources() {
    return rb._getResources();
  }
}
