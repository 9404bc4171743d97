/*
 * Adapts java.util.prefs.Preferences to SettingsStore. Each getter passes the key and default
 * straight through. Writes may reach the backing store only later, and flush forces them out.
 */
package com.cybemex.util.ui;

import com.cybemex.util.SettingsStore;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public final class PreferencesSettings implements SettingsStore
{
	private Preferences prefs;
	public PreferencesSettings(Preferences p)
	{
		prefs = p;
	}
	@Override
	public final float getFloat(String key, float defaultValue)
	{
		// Preferences returns the default when the stored text isn't a valid float, as well as
		// when the key is missing.
		return prefs.getFloat(key, defaultValue);
	}

	@Override
	public final int getInt(String key, int defaultValue)
	{
		return prefs.getInt(key, defaultValue);
	}

	@Override
	public final String getString(String key, String defaultValue)
	{
		return prefs.get(key, defaultValue);
	}

	@Override
	public final boolean flush()
	{
		try {
			prefs.flush();
		}
		catch (BackingStoreException e)
		{
			// A BackingStoreException becomes false, so callers must check the result to know if
			// the settings were saved.
			return false;
		}
		return true;
	}

	@Override
	public final boolean putBoolean(String key, boolean value)
	{
		prefs.putBoolean(key, value);
		// These puts return the value just stored, not the previous one.
		return value;
	}

	@Override
	public final float putFloat(String key, float value)
	{
		prefs.putFloat(key, value);
		return value;
	}

	@Override
	public final int putInt(String key, int value)
	{
		prefs.putInt(key, value);
		return value;
	}

	@Override
	public final String putString(String key, String value)
	{
		prefs.put(key, value);
		// Unlike the other puts, this returns null, never the stored string.
		return null;
	}

	@Override
	public final void remove(String key)
	{
		prefs.remove(key);
		
	}
	@Override
	public final boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

}
