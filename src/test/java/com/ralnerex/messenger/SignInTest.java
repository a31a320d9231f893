/*
 * Signs in and out against the stub server. signIn fills the username and password fields of panel
 * 10 and presses the key that StartTest shows labelled Sign in. The test covers the empty-field
 * popup, a wrong password (panel 13), a good sign-in (panel 0), a buddy's presence arriving by
 * poll, hiding offline buddies, collapsing a group, the header, reconnecting after the server
 * drops the session, and logout.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Contact;
import unnamed.ContactTree;
import unnamed.GroupItem;
import unnamed.MainScreen;
import unnamed.TextField;

public class SignInTest {

	static void signIn(MainScreen screen, String user, String password) throws Exception {
		((TextField) screen.getPanel(10).getPanel().findChild("username")).setText(user);
		((TextField) screen.getPanel(10).getPanel().findChild("password")).setText(password);
		Emulator.key(-7, 0);
	}

	@Test
	public void signsInShowsContactsReconnectsAndSignsOut() throws Exception {
		MainScreen screen = Emulator.start();
		// Empty fields are refused locally, so the popup is there at once with no wait.
		signIn(screen, "", "");
		assertEquals("signin_empty", screen.getPopup().getTopText());
		Emulator.key(-6, 0);

		signIn(screen, "alice", "wrong");
		// A wrong password is reported by the server, so the panel change comes asynchronously.
		Emulator.waitFor(() -> screen.getCurrentPanel() == 13);
		Emulator.key(-7, 0);
		assertEquals(10, screen.getCurrentPanel());
		assertEquals("alice", ((TextField) screen.getPanel(10).getPanel().findChild("username")).getText());

		signIn(screen, "alice", "alice");
		Emulator.waitFor(() -> screen.getCurrentPanel() == 0);
		ContactTree tree = screen.getContactList();
		assertTrue(tree.getSelectedItem() instanceof GroupItem);
		assertEquals("Options", Emulator.softKey(0));
		assertEquals("Collapse", Emulator.softKey(1));

		// a buddy signing in shows online on the next poll
		Emulator.get("login&user=bob&pass=bob");
		// handleKey acts on the game action: 6 is DOWN, 1 is UP and 8 is FIRE.
		Emulator.key(-2, 6);
		Contact c = (Contact) tree.getSelectedItem();
		assertEquals("Bob", c.getDisplayName());
		// The client learns Bob's presence only on its next poll, so this waits.
		Emulator.waitFor(() -> c.getPresence() == Presence.ONLINE);

		// hide offline keeps Bob, drops the offline buddies; collapsing the group hides its rows
		tree.configure(0, 0, true);
		Emulator.key(-2, 1);
		// The group's size minus its offline count is 1: only Bob is online.
		assertEquals(1, ((GroupItem) tree.getSelectedItem()).size() - ((GroupItem) tree.getSelectedItem()).getOfflineCount());
		Emulator.key(-2, 8);
		// With the group collapsed, DOWN stays on the group row, which is now the last row.
		Emulator.key(-2, 6);
		assertTrue(tree.getSelectedItem() instanceof GroupItem);
		assertTrue(tree.isLastSelected());

		// UP on the first row opens the header, DOWN closes it
		tree.selectFirst();
		Emulator.key(-1, 1);
		assertTrue(screen.getHeader().isExpanded());
		Emulator.key(-2, 6);
		assertFalse(screen.getHeader().isExpanded());

		// the server forgets the session: the poll fails, CONNECT signs in again
		String old = AppHolder.getInstance().getSession().getToken();
		Emulator.restartServer();
		// The restarted server has no session for the token, so the client's poll fails and the
		// screen shows disconnected.
		Emulator.waitFor(() -> screen.isDisconnected());
		assertFalse(AppHolder.getInstance().isOnlineMode());
		assertEquals("Connect", Emulator.softKey(0));
		Emulator.key(-6, 0);
		Emulator.waitFor(() -> !old.equals(AppHolder.getInstance().getSession().getToken()));
		assertFalse(screen.isDisconnected());
		String token = AppHolder.getInstance().getSession().getToken();
		assertTrue(Emulator.get("poll&token=" + token).startsWith("ok"));

		// QUIT sends the logout: the server ends the session
		screen.signOut();
		Emulator.waitFor(() -> AppHolder.getInstance().isExiting());
		// The token that worked just before is refused once logout has ended the session.
		assertTrue(Emulator.get("poll&token=" + token).startsWith("error"));
	}
}
