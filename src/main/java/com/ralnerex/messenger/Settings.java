/*
 * Wraps one settings store with typed getters whose defaults apply when a key is missing. Flags
 * are kept as integers where 1 means true. Setters only put values into the store, and
 * saveSettings calls its save.
 */
package com.ralnerex.messenger;

import unnamed.SettingsStore;

/**
 * The user's settings, kept in RMS; the keys are the names of the settings controls.
 */
public final class Settings {

	private final SettingsStore store = new SettingsStore("settings");

	public int getValue(String key, int defaultValue) {
		return store.getInt(key, defaultValue);
	}

	public void setValue(String key, int value) {
		store.putInt(key, value);
	}

	public void saveSettings() {
		store.save();
	}

	public boolean isCustomLanguage() {
		// Any stored value other than 1, such as 2, reads as false.
		return getValue("customLanguage", 0) == 1;
	}

	public void setCustomLanguage(boolean custom) {
		setValue("customLanguage", custom ? 1 : 0);
	}

	public void setLanguageBuild(int build) {
		setValue("languageBuild", build);
	}

	public void setLanguageCode(String code) {
		store.putString("languageCode", code);
	}

	public String getLanguageCode() {
		return store.getString("languageCode");
	}

	/**
	 * The quick texts, one a line.
	 */
	public String getQuickTexts() {
		String s = store.getString("quicktexts");
		// A missing key gives null from the store, which becomes an empty string so callers never
		// get null.
		return s == null ? "" : s;
	}

	public void setQuickTexts(String texts) {
		store.putString("quicktexts", texts);
	}

	public boolean isDirectTextInput() {
		return getValue("directTextInput", 0) == 1;
	}

	/**
	 * Lifestream is on where the JAD enables it (property lifestream = 1).
	 */
	public boolean isLifestreamEnabled() {
		// Not kept in the store: it is read from the application properties on each call.
		return "1".equals(AppSettings.getInstance().getProperty("lifestream"));
	}

	public int getSortBy() {
		return getValue("sortby", 0);
	}

	public int getShowBy() {
		return getValue("showby", 0);
	}

	public boolean isHideOffline() {
		return getValue("hideoffline", 0) == 1;
	}

	public int getCustomColor() {
		// AppSettings.colorOf multiplies this index by 3 to find the scheme's three colours, so 0
		// picks the first three entries.
		return getValue("customColor", 0);
	}

	public int getSound() {
		return getValue("sound", 100);
	}

	public boolean isVibra() {
		// This flag and the display flags below default to on (1), unlike the earlier ones, which
		// default to off.
		return getValue("vibra", 1) == 1;
	}

	public boolean isShowDp() {
		return getValue("showdp", 1) == 1;
	}

	public boolean isShowDyk() {
		return getValue("showdyk", 1) == 1;
	}

	public boolean isShowRecentChats() {
		return getValue("showrecentchats", 1) == 1;
	}
}
