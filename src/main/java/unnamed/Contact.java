/*
 * Holds one buddy's fixed address and account, plus name, group, status, picture, presence and
 * blocked flag, which ContactTree reads directly to sort, group and paint.
 */
package unnamed;

import com.ralnerex.messenger.Presence;

/**
 * A buddy of an account: a row of the contact tree.
 */
public class Contact implements Item {

	private final Account account;
	private final String address;
	String displayName;
	String group;
	String statusMessage;
	String picture;
	/**
	 * A new contact counts as offline until a presence is set.
	 */
	Presence presence = Presence.OFFLINE;
	boolean blocked;

	public Contact(Account account, String address) {
		this.account = account;
		this.address = address;
	}

	public Account getAccount() {
		return account;
	}

	public String getAddress() {
		return address;
	}

	public Presence getPresence() {
		return presence;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getDisplayName() {
		return displayName;
	}
}
