package com.cybemex.util;

/**
 * Every getter takes a default that is returned when the key is absent.
 */
public interface Preferences {

	    String getString(String key, String defaultString);

	    int getInt(String key, int defaultInt);
	 	
	 	boolean getBoolean(String key, boolean defaultBoolean);

	 	boolean isEnabled();
	 	
		boolean getFlag(String key, boolean foo);

		float getFloat(String string, float defaultFloat);

		int getIntSetting(String string, int i);

		String getStringSetting(String string, String string2);
}
