package com.solrevex.settings;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The studio's settings, persisted per user in the {@link Preferences} user node of this package.
 */
public enum Settings {
	/**
	 * Static holder only; there are no constants.
	 */
	;

	/**
	 * @param key
	 * 		the key of the setting
	 * @return the value of the setting, or {@code null} if it is not set
	 */
	public static String getSetting(String key) {
		return node().get(key, null);
	}

	/**
	 * Sets and persists the setting.
	 *
	 * @param key
	 * 		the key of the setting
	 * @param value
	 * 		the new value
	 */
	public static void setSetting(String key, String value) {
		node().put(key, value);
		try {
			node().flush();
		} catch (BackingStoreException e) {
			// stays in memory and is written when the preferences are synced again
		}
	}

	private static Preferences node() {
		return Preferences.userNodeForPackage(Settings.class);
	}
}
