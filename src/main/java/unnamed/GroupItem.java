/*
 * Holds a group's name, its contacts as ContactTree.rebuild fills them in sorted order, and an
 * open flag, starting true, that decides whether those contacts get rows.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.Presence;

/**
 * A group row of the contact tree.
 */
public class GroupItem implements Item {

	final String name;
	final Vector contacts = new Vector();
	boolean open = true;

	public GroupItem(String name) {
		this.name = name;
	}

	public int size() {
		return contacts.size();
	}

	public int getOfflineCount() {
		int n = 0;
		for (int i = 0; i < contacts.size(); i++) {
			if (((Contact) contacts.elementAt(i)).getPresence() == Presence.OFFLINE) {
				n++;
			}
		}
		return n;
	}

	public boolean isOpen() {
		return open;
	}
}
