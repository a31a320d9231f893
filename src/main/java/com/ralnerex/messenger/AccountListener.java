package com.ralnerex.messenger;

import unnamed.Account;

/**
 * Told when an account's status or title changes.
 */
public interface AccountListener {

	void refreshBuddyItem(Account account);

	void onBuddyRenamed(Account account);
}
