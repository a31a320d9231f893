package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.ChoiceItem;
import unnamed.LifestreamItem;
import unnamed.MainScreen;
import unnamed.ScreenMetrics;
import unnamed.SettingsStore;
import unnamed.ToggleItem;

public class LifestreamTest {

	private static Object item(Vector v, Class<?> type) {
		for (Object o : v) {
			if (type.isInstance(o)) {
				return o;
			}
		}
		return null;
	}

	private static String text(Vector posts, int i) throws Exception {
		Object post = ((LifestreamItem) posts.elementAt(i)).getPost();
		// The post's text is private, so it is read reflectively.
		java.lang.reflect.Field f = post.getClass().getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(post);
	}

	@Test
	public void postsOfEnabledAccountsWithinTheLimitAndSave() throws Exception {
		MainScreen screen = Emulator.start();
		SignInTest.signIn(screen, "alice", "alice");
		Emulator.waitFor(() -> screen.getCurrentPanel() == 0);
		String bob = Emulator.get("login&user=bob&pass=bob").split("\t")[1];
		Vector posts = screen.findContactsScreen("lifestream_main").getItems();

		// a buddy's new status message arrives as an update of the enabled account
		Emulator.get("status&token=" + bob + "&presence=online&message=Hiking");
		Emulator.waitFor(() -> posts.size() == 1);
		assertEquals("Hiking", text(posts, 0));

		// one toggle, for the msn account; switch it off with the limit 10: save stores it and tells the server
		LifestreamManager lm = LifestreamManager.getInstance();
		// The default limit is 10.
		assertEquals(10, lm.getLifestreamLimit());
		ScreenMetrics view = screen.findSettingsScreen("settings_lifestreams_main");
		ToggleItem toggle = (ToggleItem) item(view.getItems(), ToggleItem.class);
		ChoiceItem limit = (ChoiceItem) item(view.getItems(), ChoiceItem.class);
		assertEquals("alice@msn", ((unnamed.Account) toggle.getData()).getAddress());
		toggle.setChecked(false);
		// Index 0 stands for the limit 10, as the stored value below shows.
		limit.setSelectedIndex(0);
		assertTrue(lm.save());
		// A second save with nothing changed returns false.
		assertFalse(lm.save());
		assertEquals(10, new SettingsStore("lifestream_settings").getInt("lifestream_limit", -1));
		// The switch-off must reach the server before Bob posts.
		Emulator.waitFor(() -> AppHolder.getInstance().getConnection().isIdle());
		for (int i = 0; i < 12; i++) {
			Emulator.get("status&token=" + bob + "&presence=online&message=post" + i);
		}
		Thread.sleep(3500);
		// Only "Hiking" remains while the account is off.
		assertEquals(1, posts.size());

		// refreshItems shows the stored limit, not the unsaved choice
		limit.setSelectedIndex(2);
		lm.refreshItems();
		assertEquals(0, limit.getMenu().getSelectedIndex());

		// switched on again, the newest ten come, newest first
		toggle.setChecked(true);
		assertTrue(lm.save());
		Emulator.waitFor(() -> posts.size() == 10);
		// The extra wait shows no more than ten arrive.
		Thread.sleep(500);
		assertEquals(10, posts.size());
		assertEquals("post11", text(posts, 0));
		// Of 13 updates, post11 down to post2 fit the limit of ten.
		assertEquals("post2", text(posts, 9));

		// a higher limit lists the recent updates again: each comes once
		limit.setSelectedIndex(1);
		assertTrue(lm.save());
		Thread.sleep(3500);
		// All 13 updates, "Hiking" and post0 to post11, each listed once.
		assertEquals(13, posts.size());
	}
}
