package com.ralnoro.taglib.flex;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Reads the texts of this tag library from its resource bundle.
 * 
 */
public class RB
{

	/** Base name of the tag library's resource bundle. */
	private static final String BUNDLE_NAME = "com.ralnoro.taglib.flex.Resources";

	/**
	 * Returns the text stored under prefix + key in the resource bundle for the locale.
	 * 
	 * @param prefix Prefix of the key, e.g. 'ApplicationTag.'.
	 * @param key Key within the prefix, e.g. 'noFlash.txt'.
	 * @param locale Locale of the text.
	 * @return The text.
	 */
	public static String getStringResource(String prefix, String key, Locale locale)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(prefix + key);
	}
}
