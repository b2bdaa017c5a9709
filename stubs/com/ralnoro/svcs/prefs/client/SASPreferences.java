package com.ralnoro.svcs.prefs.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's preferences service, which cannot be had here: the preferences
 * come from a map that the Spring configuration sets.
 */
public class SASPreferences
{

	/** Preference value by name. */
	private Map preferences = new HashMap();

	public void setPreferences(Map preferences)
	{
		this.preferences = preferences;
	}

	/**
	 * @param name Name of the preference, e.g. 'Flex.Theme.Default'.
	 * @return The value of the preference, or null if it is not set.
	 */
	public String getPreference(String name)
	{
		return (String) preferences.get(name);
	}
}
