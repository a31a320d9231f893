/*
 * Flattens the contacts of every account into rows of group headers, each followed by its contacts
 * while the group is open, with one selected row. rebuild regroups and re-sorts from the accounts,
 * and both configure and FIRE on a group call it. UP and DOWN move the selection, FIRE on a
 * contact sends event 22 to the handler, and paint scrolls the selection into view.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.Presence;

/**
 * The contacts of all accounts in groups; one row is selected.
 */
public class ContactTree extends Panel {

	private final EventHandler handler;
	private final Vector rows = new Vector();
	/**
	 * Group rows keyed by group name or network name; they live across rebuilds, so a group's open
	 * flag survives regrouping.
	 */
	private final Hashtable groups = new Hashtable();
	private int selected;
	private int sortBy;
	private int showBy;
	private boolean hideOffline;

	public ContactTree(String name, EventHandler handler) {
		super(name);
		this.handler = handler;
	}

	public Contact findContact(String userId, Account account) {
		for (int i = 0; i < account.contacts.size(); i++) {
			Contact c = (Contact) account.contacts.elementAt(i);
			// Addresses match ignoring case; the first match wins, and null means none.
			if (c.getAddress().toLowerCase().equals(userId.toLowerCase())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Builds the rows again: groups by name (or by network), their contacts sorted by name (or online first).
	 */
	public void rebuild() {
		Object old = getSelectedItem();
		Vector order = new Vector();
		for (Enumeration e = groups.elements(); e.hasMoreElements();) {
			((GroupItem) e.nextElement()).contacts.removeAllElements();
		}
		for (Enumeration e = AppHolder.getInstance().getAccounts().elements(); e.hasMoreElements();) {
			Account a = (Account) e.nextElement();
			for (int i = 0; i < a.contacts.size(); i++) {
				Contact c = (Contact) a.contacts.elementAt(i);
				String key = showBy == 1 ? a.getType().getName() : c.group;
				GroupItem g = (GroupItem) groups.get(key);
				if (g == null) {
					g = new GroupItem(key);
					groups.put(key, g);
				}
				// A group enters the order once, on its first contact; a group that got no contact
				// this time gets no row.
				if (!order.contains(g)) {
					insertSorted(order, g);
				}
				insertSorted(g.contacts, c);
			}
		}
		rows.removeAllElements();
		for (int i = 0; i < order.size(); i++) {
			GroupItem g = (GroupItem) order.elementAt(i);
			rows.addElement(g);
			for (int j = 0; g.open && j < g.contacts.size(); j++) {
				Contact c = (Contact) g.contacts.elementAt(j);
				if (!hideOffline || c.presence != Presence.OFFLINE) {
					rows.addElement(c);
				}
			}
		}
		// indexOf gives -1 when the old item lost its row, for example a contact now hidden as
		// offline, so the selection falls back to row 0.
		selected = Math.max(0, rows.indexOf(old));
		redraw();
	}

	private void insertSorted(Vector v, Object o) {
		int i = 0;
		// Stepping past equal elements puts a new item after its equals, so ties keep their
		// arrival order.
		while (i < v.size() && compare(v.elementAt(i), o) <= 0) {
			i++;
		}
		v.insertElementAt(o, i);
	}

	private int compare(Object a, Object b) {
		if (a instanceof GroupItem) {
			return ((GroupItem) a).name.compareTo(((GroupItem) b).name);
		}
		Contact x = (Contact) a, y = (Contact) b;
		// With sortBy 1 an online contact sorts before an offline one whatever the names;
		// otherwise names compare ignoring case.
		if (sortBy == 1 && (x.presence == Presence.OFFLINE) != (y.presence == Presence.OFFLINE)) {
			return x.presence == Presence.OFFLINE ? 1 : -1;
		}
		return x.displayName.toLowerCase().compareTo(y.displayName.toLowerCase());
	}

	/**
	 * @param sortBy 0 by name, 1 online first
	 * @param showBy 0 in the buddy groups, 1 by network
	 */
	public void configure(int sortBy, int showBy, boolean hideOffline) {
		this.sortBy = sortBy;
		this.showBy = showBy;
		this.hideOffline = hideOffline;
		rebuild();
	}

	public Item getSelectedItem() {
		return selected < rows.size() ? (Item) rows.elementAt(selected) : null;
	}

	public boolean isHidingOffline() {
		return hideOffline;
	}

	public void selectFirst() {
		selected = 0;
	}

	public void selectLast() {
		selected = Math.max(0, rows.size() - 1);
	}

	public boolean isFirstSelected() {
		return selected == 0;
	}

	public boolean isLastSelected() {
		return selected >= rows.size() - 1;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == 1 || gameAction == 6) {
			// Clamped to the rows: UP on the first row or DOWN on the last stays put, and with no
			// rows the index stays 0.
			selected = Math.max(0, Math.min(rows.size() - 1, selected + (gameAction == 1 ? -1 : 1)));
		} else if (gameAction == 8 && getSelectedItem() instanceof GroupItem) {
			GroupItem g = (GroupItem) getSelectedItem();
			g.open = !g.open;
			rebuild();
		} else if (gameAction == 8 && getSelectedItem() instanceof Contact) {
			handler.handleEvent(new StatusEvent(this, 22, null, getSelectedItem()));
			return false;
		} else {
			return true;
		}
		AppHolder.getInstance().getMainScreen().refreshSoftKeys();
		return false;
	}

	public void pointerEvent(int x, int y, int type) {
		int row = (y + scrollPos) / (FONT.getHeight() + 4);
		if (type == 1 && row < rows.size()) {
			MainScreen host = AppHolder.getInstance().getMainScreen();
			// A second tap on the selected row while the tree is active acts as FIRE through
			// handleKey.
			if (row == selected && active) {
				handleKey(-5, 8);
			} else {
				selected = row;
				host.focus(this);
				host.refreshSoftKeys();
			}
		}
	}

	public void paint(Graphics g) {
		int lh = FONT.getHeight() + 4;
		// Keeps the selected row visible: row height 20, height 100, row 7 selected from scroll 0
		// gives min(0, 140) = 0, then max with 160 - 100 = 60, drawing row 7 at 80 to 100.
		scrollPos = Math.max(Math.min(scrollPos, selected * lh), (selected + 1) * lh - height);
		for (int i = 0; i < rows.size(); i++) {
			int y = posY + i * lh - scrollPos;
			if (i == selected && active) {
				g.setColor(0x3366cc);
				g.fillRect(posX, y, width, lh);
			}
			g.setColor(i == selected && active ? 0xffffff : 0);
			Object r = rows.elementAt(i);
			if (r instanceof GroupItem) {
				GroupItem gi = (GroupItem) r;
				// Shows online over total, e.g. 3 of 5 contacts offline gives (2/5).
				drawMarkup(g, (gi.open ? "- " : "+ ") + gi.name + " (" + (gi.size() - gi.getOfflineCount()) + "/" + gi.size() + ")", posX + 2, y + 2);
			} else {
				Contact c = (Contact) r;
				drawMarkup(g, "`i" + c.presence.getName() + "`" + c.displayName + (c.blocked ? " (x)" : "")
						+ (c.statusMessage == null || c.statusMessage.length() == 0 ? "" : " - " + c.statusMessage), posX + 10, y + 2);
			}
		}
	}
}
