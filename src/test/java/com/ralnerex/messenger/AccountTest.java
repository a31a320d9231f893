package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Account;
import unnamed.CheckItem;
import unnamed.ChoiceItem;
import unnamed.MainScreen;
import unnamed.Panel;
import unnamed.ScreenMetrics;
import unnamed.TextField;

public class AccountTest {

	private static void type(ScreenMetrics screen, String field, String text) {
		((TextField) screen.findChild(field)).setText(text);
	}

	@Test
	public void signUpAddAnAccountAndEditTheRalnerexAccount() throws Exception {
		MainScreen screen = Emulator.start();
		AppHolder app = AppHolder.getInstance();
		Emulator.key(-6, 0);
		// Key code -5 with game action 8 (Canvas.FIRE).
		Emulator.key(-5, 8);
		assertEquals(9, screen.getCurrentPanel());
		assertEquals("username", screen.getFocused().getName());

		// sign-up checks the passwords, then adds the user and signs in: without IM accounts, panel 18
		Panel signup = screen.getPanel(9).getPanel();
		type(signup, "username", "dora");
		type(signup, "password", "pw");
		// The two passwords differ, so the first attempt must stop at the popup.
		type(signup, "password2", "px");
		type(signup, "email", "dora@example.com");
		screen.focus(signup.findChild("signup"));
		Emulator.key(-5, 8);
		assertEquals("signup", screen.getPopup().getTopText());
		// The popup is dismissed before the second password is corrected.
		Emulator.key(-6, 0);
		type(signup, "password2", "pw");
		Emulator.key(-5, 8);
		// Sign-up goes through the server, so the panel change is awaited.
		Emulator.waitFor(() -> screen.getCurrentPanel() == 18);

		// the network chosen there leads to the add-account screen; aim is not served
		Emulator.key(-5, 8);
		// Game action 6 is Canvas.DOWN and moves to the next network.
		Emulator.key(-2, 6);
		Emulator.key(-5, 8);
		assertTrue(screen.isSettingsPanel("addaccount_ea"));
		ScreenMetrics add = screen.findSettingsScreen("addaccount_ea");
		((ChoiceItem) add.findChild("provider")).setSelectedIndex(5);
		type(add, "username", "dora@aim");
		Emulator.key(-6, 0);
		assertTrue(screen.isSettingsPanel("nw_not_sup"));
		Emulator.key(-6, 0);

		// an msn account brings its buddies
		((ChoiceItem) add.findChild("provider")).setSelectedIndex(1);
		type(add, "username", "dave@msn");
		type(add, "password", "dave");
		Emulator.key(-6, 0);
		assertTrue(screen.isSettingsPanel("settings_accounts_main"));
		// Index 1, because the account made at sign-up comes first.
		Account dave = (Account) app.getAccounts().elementAt(1);
		assertNotNull(app.getContactList().findContact("alice@msn", dave));

		// the ralnerex account's e-mail and newsletter are read from the server and written back
		screen.focus(screen.findSettingsScreen("settings_accounts_main").findChild("ralnerex:dora"));
		Emulator.key(-5, 8);
		ScreenMetrics edit = screen.findSettingsScreen("edit_ralnerex");
		assertEquals("dora@example.com", ((TextField) edit.findChild("email")).getText());
		type(edit, "email", "dora@example.org");
		((CheckItem) edit.findChild("newsletter")).setChecked(true);
		Emulator.key(-6, 0);
		// The edit must reach the server before it is read back.
		Emulator.waitFor(() -> app.getConnection().isIdle());
		// The reply is tab-separated: status, e-mail, newsletter flag.
		assertEquals("ok\tdora@example.org\t1\n", Emulator.get("getaccount&token=" + app.getSession().getToken()));

		// with the server down the e-mail is not replaced by the error
		Emulator.server.destroy();
		Emulator.server.waitFor();
		// FIRE on the same account reopens its editor; the failed fetch must leave the field
		// unchanged.
		Emulator.key(-5, 8);
		assertEquals("dora@example.org", ((TextField) edit.findChild("email")).getText());
	}
}
