package com.ralnerex.messenger;

import unnamed.SettingsStore;

/**
 * Keeps the last session's user and password so that the next start signs in again.
 */
public final class SessionStore {

	private static SessionStore instance;

	public static synchronized SessionStore getInstance() {
		if (instance == null) {
			instance = new SessionStore();
		}
		return instance;
	}

	public void clear() {
		store(null);
	}

	public void store(Session session) {
		SettingsStore s = new SettingsStore("session");
		s.putString("user", session == null ? "" : session.getUser());
		s.putString("password", session == null ? "" : session.getPassword());
		s.save();
	}

	/**
	 * The stored session without its token, or null.
	 */
	public Session load() {
		SettingsStore s = new SettingsStore("session");
		String user = s.getString("user");
		return user == null || user.length() == 0 ? null : new Session(user, s.getString("password"), null, null);
	}
}
