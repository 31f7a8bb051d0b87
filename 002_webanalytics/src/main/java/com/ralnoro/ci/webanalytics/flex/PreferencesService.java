/*
 * Keeps no preferences: each method logs its call, getters return fixed values, and setters and
 * reset discard their input, so a set value is never read back.
 */
package com.ralnoro.ci.webanalytics.flex;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PreferencesService
{
	public PreferencesService()
	{
		System.out.println("_prefs_ NOTE: Using temporary no-op preferences service.");
	}
	
	public Locale getLocale()  
	{
		System.out.println("_prefs_ getLocale()");
		return Locale.US;
	}

	public String getPreference(String name)
	{
		System.out.println("_prefs_ getPreference("+name+")");
		// Gives an empty string for every name rather than null, so unset and empty look alike.
		return "";
	}

	public Map<String, String> getPreferences(Set<String> names)
	{
		System.out.println("_prefs_ getPreference(Set):\n"+names);
		// A new empty map each call, whatever names are asked.
		return new HashMap<>();
	}

	public String getThemeName()
	{
		System.out.println("_prefs_ getThemeName()");
		return "Corporate";
	}

	public void reset(List<String> names)
	{
		System.out.println("_prefs_ reset()\n"+names);
	}

	public void setPreference(String name, String value)
	{
		System.out.println("_prefs_ setPreference("+name+", "+value+")");
	}

	public void setPreferences(Map<String,String> preferences)
	{
		System.out.println("_prefs_ setPreferences(Map):\n"+preferences);
	}
	
}
