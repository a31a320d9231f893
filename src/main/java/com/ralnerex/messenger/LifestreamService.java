package com.ralnerex.messenger;

import unnamed.Account;
import unnamed.Connection;

/**
 * Tells the server which accounts want lifestream updates, and how many.
 */
public final class LifestreamService {

	public void setLifestream(Account account, boolean enabled, int limit) {
		account.getConnection().send("lifestream&account=" + Connection.encode(account.getAddress()) + "&enabled=" + (enabled ? 1 : 0) + "&limit=" + limit);
	}
}
