/*
 * Holds one network account's type, address, title, status and contacts, and notifies registered
 * listeners. Each status change calls refreshBuddyItem and each title change calls onBuddyRenamed,
 * and going offline also marks every contact offline.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AccountListener;
import com.ralnerex.messenger.AccountType;
import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.Presence;

/**
 * An IM account of the signed-in user, with its buddies.
 */
public class Account {

	private final AccountType type;
	private final String address;
	private final Vector listeners = new Vector();
	/**
	 * Package-visible and returned as is by getContacts, so changes made through either are the
	 * same vector.
	 */
	final Vector contacts = new Vector();
	private String title;
	/** 0 offline, 2 online, 4 signing in. */
	private int status;

	public Account(AccountType type, String address, String title) {
		this.type = type;
		this.address = address;
		this.title = title;
	}

	public AccountType getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
		// The status test sits in the loop condition, so contacts are reset only for status 0,
		// while 2 or 4 leaves presences alone.
		for (int i = 0; status == 0 && i < contacts.size(); i++) {
			((Contact) contacts.elementAt(i)).presence = Presence.OFFLINE;
		}
		// Listeners are told even when the status did not change.
		for (int i = 0; i < listeners.size(); i++) {
			((AccountListener) listeners.elementAt(i)).refreshBuddyItem(this);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		for (int i = 0; i < listeners.size(); i++) {
			((AccountListener) listeners.elementAt(i)).onBuddyRenamed(this);
		}
	}

	public String getNickname() {
		return title;
	}

	/**
	 * The application's connection, the one of the last sign-in.
	 */
	public Connection getConnection() {
		return AppHolder.getInstance().getConnection();
	}

	public void addListener(AccountListener listener) {
		// Duplicates are skipped, so a screen that registers itself on every refresh is added
		// once.
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	public Vector getContacts() {
		return contacts;
	}

	public String toString() {
		return type.getName() + ":" + address;
	}
}
