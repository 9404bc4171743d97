package com.cybemex.util;

/**
 * A key-value store for settings. Each getter returns the caller's default when the key is
 * missing, and flush reports with a boolean whether saving worked.
 */
public interface SettingsStore
{
	float getFloat(String key, float defaultValue);
	int getInt(String key, int defaultValue);
	String getString(String key, String defaultValue);
	boolean flush();
	boolean putBoolean(String key, boolean value);
	float putFloat(String key, float value);
	int putInt(String key, int value);
	String putString(String key, String value);
	void remove(String key);
	boolean getBoolean(String key, boolean defaultValue);
}
