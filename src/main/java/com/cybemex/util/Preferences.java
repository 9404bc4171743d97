/*
 * Declares typed lookups of named settings, each taking a key and a default value, plus an
 * isEnabled query.
 */
package com.cybemex.util;

public interface Preferences {

	    String getString(String key, String defaultString);

	    int getInt(String key, int defaultInt);
	 	
	 	boolean getBoolean(String key, boolean defaultBoolean);

	 	boolean isEnabled();
	 	
		boolean getFlag(String key, boolean defaultFlag);

		float getFloat(String key, float defaultFloat);

		int getIntSetting(String key, int defaultInt);

		String getStringSetting(String key, String defaultString);
}
