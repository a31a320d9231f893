package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.ChatMessage;
import unnamed.Contact;
import unnamed.MainScreen;
import unnamed.Node;
import unnamed.StatusEvent;

public class ChatTest {

	private static int direction(Vector messages, int i) {
		// A negative index counts from the end.
		return ((ChatMessage) messages.elementAt(i < 0 ? messages.size() + i : i)).getDirection();
	}

	@Test
	public void offlineIncomingAndOwnMessagesThenClose() throws Exception {
		MainScreen screen = Emulator.start();
		// The login reply is tab-separated, with the token in the second field.
		String bob = Emulator.get("login&user=bob&pass=bob").split("\t")[1];
		String send = "send&token=" + bob + "&account=bob@msn&to=alice@msn&text=";
		Emulator.get(send + "while+you+were+away");
		Emulator.get("logout&token=" + bob);

		// the offline message comes at sign-in under the notice, below the buddy's profile
		SignInTest.signIn(screen, "alice", "alice");
		Emulator.waitFor(() -> screen.getChats().size() == 1);
		ChatSession chat = (ChatSession) screen.getChats().elementAt(0);
		Vector messages = chat.getMessages();
		assertEquals(6, direction(messages, 1));
		assertEquals(2, direction(messages, 2));

		// incoming messages continue the run of the same sender
		bob = Emulator.get("login&user=bob&pass=bob").split("\t")[1];
		send = "send&token=" + bob + "&account=bob@msn&to=alice@msn&text=";
		Emulator.get(send + "one");
		// %60 is a URL-encoded backtick, so this message carries a lone backtick for the paint
		// below.
		Emulator.get(send + "t%60wo");
		Emulator.waitFor(() -> messages.size() == 5);
		assertEquals(0, direction(messages, 3));
		assertEquals(0, direction(messages, 4));

		// SEND from the input screen adds the own message and reaches the buddy
		Node node = chat.getNode();
		AppHolder.getInstance().getEventHandler().handleEvent(new StatusEvent(null, 23, "Hello Bob", node));
		Emulator.waitFor(() -> messages.size() == 6);
		assertEquals(4, direction(messages, -1));
		// a lone backtick in a message paints
		screen.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		Emulator.waitFor(() -> AppHolder.getInstance().getConnection().isIdle());
		// Bob's poll must return the message sent from the input screen.
		assertTrue(Emulator.get("poll&token=" + bob).contains("msg\tbob@msn\talice@msn\tHello Bob"));

		// at most 30 messages stay; the first of the rest starts a run
		for (int i = 0; i < 30; i++) {
			Emulator.get(send + i);
		}
		// a poll is handled under the lock: wait for the one that brings the 30 messages
		Emulator.waitFor(() -> {
			synchronized (AppHolder.getInstance().getLock()) {
				return messages.size() == 30;
			}
		});
		assertEquals(30, messages.size());
		// Of 35 received, the oldest fell away; the first one kept is marked as starting a run.
		assertEquals(5, direction(messages, 0));

		// CLOSE_CHAT removes the chat's tab
		assertEquals(node, screen.getNavigator().getCurrent());
		// Key code -7 gives CLOSE_CHAT on an open chat.
		Emulator.key(-7, 0);
		assertTrue(screen.getNavigator().getItems().indexOf(node) < 0);
		assertEquals(0, screen.getChats().size());

		// with direct input, keys type into a new, empty chat; DELETE takes the last one back and FIRE sends
		AppHolder app = AppHolder.getInstance();
		app.getSettings().setValue("directTextInput", 1);
		Contact carol = app.getContactList().findContact("carol@msn", (unnamed.Account) app.getAccounts().elementAt(1));
		// Both events run under the lock, so no poll changes the chats between opening and reading
		// index 0.
		synchronized (app.getLock()) {
			app.getEventHandler().handleEvent(new StatusEvent(null, 22, null, carol));
			chat = (ChatSession) screen.getChats().elementAt(0);
			app.getEventHandler().handleEvent(new StatusEvent(null, 25, null, chat.getNode()));
		}
		Emulator.key('h', 0);
		Emulator.key('e', 0);
		// With direct input, -7 removes the last typed character.
		Emulator.key(-7, 0);
		assertEquals("h", ((unnamed.LifestreamBuddyList) chat.getNode()).getInput().getText());
		Emulator.key(-5, 8);
		assertEquals(0, screen.getCurrentPanel());
		Vector sent = chat.getMessages();
		// The panel changes at once, but the sent message arrives later.
		Emulator.waitFor(() -> sent.size() == 2);
		assertEquals(app.getAccounts().elementAt(1), ((ChatMessage) sent.lastElement()).getSender());
	}
}
