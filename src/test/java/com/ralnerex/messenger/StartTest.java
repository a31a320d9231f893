/*
 * Checks the start state of the sign-in panel: its title, soft-key labels, focus wrap-around, the
 * options overlay, ABOUT and QUIT. A second test checks the soft-key labels that each MessageBox
 * type sets, and that stacked boxes close in the order they were added. handleKey acts on the MIDP
 * game action: 1 is UP, 6 is DOWN and 8 is FIRE.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MainScreen;
import unnamed.MessageBox;
import unnamed.Panel;
import unnamed.ScreenStack;

public class StartTest {

	@Test
	public void startsOnTheSignInPanelAndQuits() throws Exception {
		MainScreen screen = Emulator.start();
		// The title holds the unresolved text key, while the soft-key labels are translated.
		assertEquals("%TXT_SIGNIN%", screen.getPanel(10).getTitle());
		assertEquals("Options", Emulator.softKey(0));
		assertEquals("Sign in", Emulator.softKey(2));
		assertEquals("username", screen.getFocused().getName());

		// DOWN moves to the password and wraps around to the username
		Emulator.key(-2, 6);
		assertEquals("password", screen.getFocused().getName());
		Emulator.key(-2, 6);
		assertEquals("username", screen.getFocused().getName());

		// the options open as an overlay; CANCEL closes it
		Emulator.key(-6, 0);
		assertTrue(screen.getPopup().hasContent());
		assertEquals("Cancel", Emulator.softKey(2));
		Emulator.key(-7, 0);
		assertFalse(screen.getPopup().hasContent());

		// ABOUT from the options shows panel 3, BACK returns
		Emulator.key(-6, 0);
		// Two DOWNs from the first option reach ABOUT, and FIRE opens it.
		Emulator.key(-2, 6);
		Emulator.key(-2, 6);
		Emulator.key(-5, 8);
		assertEquals(3, screen.getCurrentPanel());
		Emulator.key(-7, 0);
		assertEquals(10, screen.getCurrentPanel());

		// QUIT signs out and ends the MIDlet once the delay has passed
		Emulator.key(-6, 0);
		// UP from the first option wraps to QUIT.
		Emulator.key(-2, 1);
		Emulator.key(-5, 8);
		Emulator.waitFor(() -> AppHolder.getInstance().isExiting());
	}

	@Test
	public void messageBoxesSetTheirKeysAndCloseInOrder() throws Exception {
		MainScreen screen = Emulator.start();
		ScreenStack stack = screen.getPopup();
		// One row per box type, indexed by type, with the three slot labels; null means an empty
		// slot.
		String[][] keys = {{"OK", null, null}, {"Yes", null, "No"}, {"OK", null, "Cancel"}, {"OK", null, "Retry"}, {null, null, "Cancel"},
			{"Go to", "Retry", "Quit"}, {"Retry", "Send", "Cancel"}, {"OK", null, "Don't show"}, {"Yes", "Visit", "No"}, {"Camera", null, "Phone memory"}};
		for (int type = 0; type < keys.length; type++) {
			// Each box is shown, dismissed and shown again, so the labels checked belong to a box
			// added after one of the same type was closed.
			stack.addItem(new MessageBox("box" + type, "OK", type, null, null));
			stack.dismiss(true);
			stack.addItem(new MessageBox("box" + type, "OK", type, null, null));
			for (int slot = 0; slot < 3; slot++) {
				assertEquals("type " + type, keys[type][slot], Emulator.softKey(slot));
			}
			stack.dismiss(true);
		}
		stack.addItem(new MessageBox("first", "OK", 0, null, null));
		stack.addItem(new MessageBox("second", "OK", 1, null, null));
		// The box added first is shown first, and the second one waits under it.
		assertEquals("first", stack.getTopText());
		Emulator.key(-6, 0);
		assertEquals("second", stack.getTopText());
		// Box type 1 puts No in slot 2, so this key closes the second box and leaves the stack
		// empty.
		Emulator.key(-7, 0);
		assertFalse(stack.hasContent());
	}
}
