package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Account;
import unnamed.CheckItem;
import unnamed.Contact;
import unnamed.MainScreen;
import unnamed.ScreenMetrics;
import unnamed.StatusEvent;
import unnamed.TextField;

public class ContactOptionsTest {

	private static void event(int id, Object data) {
		// under the lock, as the canvas hands on keys, so that no server news runs in between
		synchronized (AppHolder.getInstance().getLock()) {
			AppHolder.getInstance().getEventHandler().handleEvent(new StatusEvent(null, id, null, data));
		}
	}

	@Test
	public void addDeleteBlockConferenceEmoticonAndQuickText() throws Exception {
		MainScreen screen = Emulator.start();
		SignInTest.signIn(screen, "alice", "alice");
		Emulator.waitFor(() -> screen.getCurrentPanel() == 0);
		Account msn = (Account) AppHolder.getInstance().getAccounts().elementAt(1);
		// Bob signs in from outside to send and join as the other party.
		String bob = Emulator.get("login&user=bob&pass=bob").split("\t")[1];

		// ADD_BUDDY: BACK returns; the server adds the buddy and the contact appears
		event(33, null);
		Emulator.key(-7, 0);
		assertTrue(screen.isContactsPanel("contactstree_main"));
		// Reopened after BACK, the add screen is filled in again.
		event(33, null);
		((TextField) screen.findContactsScreen("add_buddy").findChild("username")).setText("erin@msn");
		// The text was set directly rather than typed, so the soft keys are refreshed before the
		// label is read.
		screen.refreshSoftKeys();
		assertEquals("Add", Emulator.softKey(0));
		Emulator.key(-6, 0);
		Emulator.waitFor(() -> screen.getContactList().findContact("erin@msn", msn) != null);

		// DELETE asks first; YES removes it on the server and from the tree
		event(34, screen.getContactList().findContact("erin@msn", msn));
		// Key -6 answers the question with YES.
		Emulator.key(-6, 0);
		Emulator.waitFor(() -> screen.getContactList().findContact("erin@msn", msn) == null);

		// BLOCK: Bob's messages no longer arrive
		Contact bobContact = screen.getContactList().findContact("bob@msn", msn);
		event(35, bobContact);
		assertTrue(bobContact.isBlocked());
		// The block must reach the server before Bob sends.
		Emulator.waitFor(() -> AppHolder.getInstance().getConnection().isIdle());
		Emulator.get("send&token=" + bob + "&account=bob@msn&to=alice@msn&text=blocked");
		// The second BLOCK comes only after the send. The pause below gives the client time to
		// fetch news before no chat is expected.
		event(35, bobContact);
		Emulator.waitFor(() -> AppHolder.getInstance().getConnection().isIdle());
		Thread.sleep(3500);
		assertEquals(0, screen.getChats().size());

		// a conference: invite Bob, he joins and leaves
		event(31, null);
		ScreenMetrics invite = screen.findContactsScreen("invite_buddy");
		screen.focus(invite.findChild("bob@msn"));
		// FIRE on a check item toggles it.
		Emulator.key(-5, 8);
		assertTrue(((CheckItem) invite.findChild("bob@msn")).isChecked());
		Emulator.key(-6, 0);
		// The conference counts once Bob has joined as its one participant.
		Emulator.waitFor(() -> screen.getChats().size() == 1 && ((ChatSession) screen.getChats().elementAt(0)).getParticipants().size() == 1);
		ChatSession conference = (ChatSession) screen.getChats().elementAt(0);
		Emulator.get("leave&token=" + bob + "&account=bob@msn&conf=" + conference.getId());
		Emulator.waitFor(() -> conference.getParticipants().isEmpty());

		// an emoticon and a quick text go into the text being typed
		screen.getNavigator().setCurrent(conference.getNode());
		event(29, null);
		screen.focus(screen.findContactsScreen("emoselect").findChild(";)"));
		event(16, null);
		Emulator.waitFor(() -> conference.getMessages().size() == 1);
		assertEquals(msn, ((unnamed.ChatMessage) conference.getMessages().elementAt(0)).getSender());
		AppHolder.getInstance().getSettings().setQuickTexts("On my way");
		event(40, null);
		screen.focus(screen.findContactsScreen("quicktexts").findChild("qt0"));
		Emulator.key(-5, 8);
		// A quick text goes into the input screen rather than being sent.
		assertEquals(1, screen.getCurrentPanel());
		assertEquals("On my way", screen.getInputScreen().getString());
	}
}
