package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import unnamed.ChoiceItem;
import unnamed.FileUtils;
import unnamed.MainScreen;
import unnamed.StatusEvent;

public class LanguageTest {

	/**
	 * Selects a language once the list has come.
	 */
	private static void select(ChoiceItem choice, String name) throws Exception {
		// Retried until the server's list has arrived and the name can be selected.
		Emulator.waitFor(() -> {
			choice.select(name);
			return name.equals(choice.getMenu().getSelectedValue());
		});
	}

	@Test
	public void listsDownloadsAndKeepsALanguageAndRejectsBadFiles() throws Exception {
		MainScreen screen = Emulator.start();
		AppSettings strings = AppSettings.getInstance();
		char[] big = new char[FileUtils.getMaxFileSize()];
		Arrays.fill(big, 'x');
		// One string of the maximum file size makes this file larger than the limit.
		Files.writeString(Emulator.data.resolve("languages/it_IT.txt"), "%TXT_LANGUAGE_NAME%=Italiano\n%TXT_OK%=" + new String(big) + "\n");

		// the settings command lists the server's languages
		AppHolder.getInstance().getEventHandler().handleEvent(new StatusEvent(null, -1, "language"));
		ChoiceItem choice = (ChoiceItem) screen.getPanel(7).getPanel().findChild("language");
		select(choice, "Deutsch");
		// Deutsch is first in the list the server sends.
		assertEquals(0, choice.getMenu().getSelectedIndex());

		// fewer than 25 strings fail, a file over the limit is too large; the old strings stay
		for (String language : new String[] {"Francais", "Italiano"}) {
			select(choice, language);
			Emulator.key(-6, 0);
			Emulator.waitFor(() -> screen.getPopup().hasContent());
			assertEquals("language", screen.getPopup().getTopText());
			assertEquals("OK", strings.text("%TXT_OK%"));
			// Settings are reopened after each failure, so the next language starts from the list
			// again.
			screen.getPopup().dismiss(true);
			AppHolder.getInstance().getEventHandler().handleEvent(new StatusEvent(null, -1, "language"));
		}

		// the German file installs: the strings change and the choice is kept for the next start
		select(choice, "Deutsch");
		Emulator.key(-6, 0);
		// Installing is asynchronous, so the new strings are awaited.
		Emulator.waitFor(() -> "Ja".equals(strings.text("%TXT_YES%")));
		assertEquals(2, screen.getCurrentPanel());
		assertEquals("Zurück", Emulator.softKey(2));
		// A fresh Settings reads the stored values, showing the choice persists.
		Settings stored = new Settings();
		assertTrue(stored.isCustomLanguage());
		assertEquals("de_DE", stored.getLanguageCode());
		// Null restores the built-in strings.
		strings.applyLanguage(null);
		assertEquals("Yes", strings.text("%TXT_YES%"));
		strings.applyLanguage(stored.getLanguageCode());
		assertEquals("Ja", strings.text("%TXT_YES%"));
	}
}
