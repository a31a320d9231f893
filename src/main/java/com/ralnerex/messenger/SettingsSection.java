package com.ralnerex.messenger;

/**
 * A part of the settings panel kept by another object; settings OK calls save().
 */
public interface SettingsSection {

	void refreshItems();

	boolean save();
}
