/*
 * Gives static access to localized strings from the Resources bundle through one shared instance,
 * delegating each lookup to RBBase.
 */
package com.ralnoro.ci.webanalytics.overlay;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

public final class RB extends RBBase {
	private static RB rb = new RB();

	public RB()
	{
		super("Resources");
	}
	
	/**
	 * Two-part keys are joined with no separator, so getStringResource("PageOverlay.", "All.txt")
	 * looks up PageOverlay.All.txt.
	 */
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
