/*
 * Drives the settings panel with keys after signing in. Leaving with BACK discards changes, and OK
 * writes them to RMS, where a new Settings reads them back, and to the contact tree. Three '#'
 * presses on the about screen add a server line, and three more remove it. Panel 0 is the contact
 * list and panel 2 is settings, as the asserts show.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.CheckItem;
import unnamed.ChoiceItem;
import unnamed.MainScreen;
import unnamed.ScreenMetrics;
import unnamed.TextItem;

public class SettingsTest {

	@Test
	public void okSavesBackDiscardsAndAboutShowsTheConnection() throws Exception {
		MainScreen screen = Emulator.start();
		SignInTest.signIn(screen, "alice", "alice");
		Emulator.waitFor(() -> screen.getCurrentPanel() == 0);
		Emulator.key(-7, 0);
		assertEquals(2, screen.getCurrentPanel());
		ScreenMetrics general = screen.findSettingsScreen("settings_general_main");
		CheckItem hide = (CheckItem) general.findChild("hideoffline");
		ChoiceItem sort = (ChoiceItem) general.findChild("sortby");

		// BACK leaves without saving: the next visit shows the stored values
		screen.focus(hide);
		// Game action 8 is FIRE in MIDP, which toggles the focused check item.
		Emulator.key(-5, 8);
		assertTrue(hide.isChecked());
		Emulator.key(-7, 0);
		assertEquals(0, screen.getCurrentPanel());
		// Reopening settings from the contact list shows the stored value again, so the unsaved
		// tick is gone.
		Emulator.key(-7, 0);
		assertFalse(hide.isChecked());

		// OK saves into RMS and reaches the contact list
		screen.focus(hide);
		Emulator.key(-5, 8);
		// Set directly on the choice item, without key presses.
		sort.setSelectedIndex(1);
		Emulator.key(-6, 0);
		assertEquals(0, screen.getCurrentPanel());
		Settings stored = new Settings();
		assertTrue(stored.isHideOffline());
		assertEquals(1, stored.getSortBy());
		assertTrue(screen.getContactList().isHidingOffline());

		// '#' three times shows the connection on the about screen, three more hide it
		Emulator.key(-7, 0);
		screen.focus(general.findChild("about"));
		Emulator.key(-5, 8);
		TextItem text = (TextItem) screen.findSettingsScreen("aboutpanel").findChild("text");
		String plain = text.getText();
		for (int i = 0; i < 3; i++) {
			// Key code 35 is '#'.
			Emulator.key(35, 0);
		}
		// The port comes from the JAD that Emulator rewrote.
		assertTrue(text.getText().endsWith("Server: 127.0.0.1:" + Emulator.PORT));
		for (int i = 0; i < 3; i++) {
			Emulator.key(35, 0);
		}
		assertEquals(plain, text.getText());
	}
}
