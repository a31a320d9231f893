package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AccountListener;
import com.ralnerex.messenger.AccountType;

/**
 * An IM account of the signed-in user, with its buddies.
 */
public class Account {

	private final AccountType type;
	private final String address;
	private final Connection connection;
	private final Vector listeners = new Vector();
	final Vector contacts = new Vector();
	private String title;
	/** 0 offline, 2 online, 4 signing in. */
	private int status;

	public Account(AccountType type, String address, String title, Connection connection) {
		this.type = type;
		this.address = address;
		this.title = title;
		this.connection = connection;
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

	public Connection getConnection() {
		return connection;
	}

	public void addListener(AccountListener listener) {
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
