/*
 * Manages the popups shown over a main screen: an optional PopupMenu overlay plus two queues,
 * items and pendingItems. Only the first element of items, or failing that the first of
 * pendingItems, is painted and receives input. The overlay takes precedence over both for pointer
 * and key input, soft keys and dismissal, and is painted on top. Each method that changes these
 * collections asks the host to refresh its soft keys, and updateSoftKeys then fills the soft key
 * bar from whichever popup is in front.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppSettings;

public final class ScreenStack {

	private final Vector pendingItems;
	private final Vector items;
	private final AppSettings strings;
	private final MainScreen host;
	private PopupMenu overlay;

	public ScreenStack(MainScreen parent) {
		this.host = parent;
		this.strings = AppSettings.getInstance();
		this.items = new Vector();
		this.pendingItems = new Vector();
	}

	/**
	 * Returns the front popup's text, checking items before pendingItems, or an empty string when
	 * both are empty.
	 */
	public final String getTopText() {
		if (!this.items.isEmpty()) {
			return ((Popup) this.items.firstElement()).toString();
		}
		if (!this.pendingItems.isEmpty()) {
			return ((Popup) this.pendingItems.firstElement()).toString();
		}
		return "";
	}

	/**
	 * Uses the same lookup order as getTopText and returns null when nothing is queued.
	 */
	public final Object getTopData() {
		if (!this.items.isEmpty()) {
			return ((Popup) this.items.firstElement()).getData();
		}
		if (!this.pendingItems.isEmpty()) {
			return ((Popup) this.pendingItems.firstElement()).getData();
		}
		return null;
	}

	public final void removeItemsByText(String text) {
		if (!this.items.isEmpty()) {
			for (int i = 0; i < this.items.size(); i++) {
				Popup item = (Popup) items.elementAt(i);
				if (item.toString().equals(text)) {
					// Stepping i back re-checks the element that shifted into this index, so for
					// [A, A, B] removing A both adjacent matches go.
					this.items.removeElementAt(i--);
				}
			}
		}
		if (!this.pendingItems.isEmpty()) {
			for (int i = 0; i < this.pendingItems.size(); i++) {
				Popup item = (Popup) pendingItems.elementAt(i);
				if (item.toString().equals(text)) {
					this.pendingItems.removeElementAt(i--);
				}
			}
		}
		this.host.refreshSoftKeys();
	}

	final void removeItem(Popup item) {
		// The overlay is matched by identity, and in that case the queues are left untouched.
		if (item == overlay) {
			overlay = null;
		} else {
			this.items.removeElement(item);
			this.pendingItems.removeElement(item);
		}
		this.host.refreshSoftKeys();
	}

	public final void dismiss(boolean all) {
		// dismiss(false) with an overlay present removes only the overlay; dismiss(true) removes
		// it and then empties both queues.
		if (overlay != null) {
			overlay = null;
			if (!all) {
				return;
			}
		}

		if (all) {
			items.removeAllElements();
			pendingItems.removeAllElements();
		} else {
			// Otherwise one popup goes: the front of items, else the front of pendingItems.
			if (!items.isEmpty()) {
				items.removeElementAt(0);
			} else if (!pendingItems.isEmpty()) {
				pendingItems.removeElementAt(0);
			}
		}
		host.refreshSoftKeys();
	}

	public final void paint(Graphics g) {
		if (!items.isEmpty()) {
			// The clip covers the band between the header and the soft key bar: its top is at
			// header height, and its height is the screen height minus the header and bar heights.
			g.setClip(0, this.host.getHeader().getHeight(), Device.width(), (Device.height() - this.host.getHeader().getHeight()) - this.host.getSoftKeys().getBarHeight());
			((Popup) items.firstElement()).paint(g);
		} else if (!pendingItems.isEmpty()) {
			g.setClip(0, this.host.getHeader().getHeight(), Device.width(), (Device.height() - this.host.getHeader().getHeight()) - this.host.getSoftKeys().getBarHeight());
			((Popup) pendingItems.firstElement()).paint(g);
		}

		// The overlay is painted last so it appears above the front popup.
		if (overlay != null) {
			overlay.paint(g);
		}
	}

	public final void tick() {
		if (overlay != null) {
			overlay.tick();
		}
		// Every queued popup is ticked, not only the one in front.
		for (Enumeration iterator = items.elements(); iterator.hasMoreElements();) {
			Popup item = (Popup) iterator.nextElement();
			item.tick();
		}
		for (Enumeration iterator = pendingItems.elements(); iterator.hasMoreElements();) {
			Popup item = (Popup) iterator.nextElement();
			item.tick();
		}
	}

	public final boolean handlePointer(int x, int y, int pointerId) {
		if (overlay != null) {
			// Pointer events go only to the overlay or the front popup, and are reported as
			// handled whenever either exists.
			overlay.pointerEvent(x, y, pointerId);
			return true;
		}

		Popup i;

		if (items.size() > 0) {
			i = (Popup) items.firstElement();
			i.pointerEvent(x, y, pointerId);
			return true;
		} else if (!pendingItems.isEmpty()) {
			i = (Popup) pendingItems.firstElement();
			i.pointerEvent(x, y, pointerId);
			return true;
		}
		return false;
	}

	public final boolean updateSoftKeys(SoftKeys cmdList) {
		if (overlay != null) {
			// Slots 0 to 2 each get a label, a numeric command and a null extra argument; a
			// PopupMenu at the front of the queues gets this same layout.
			cmdList.set(0, strings.text("%TXT_OPTIONS%"), 5, null);
			cmdList.setIndicator(0, -1);
			cmdList.set(1, strings.text("%TXT_SELECT%"), 4, null);
			cmdList.set(2, strings.text("%TXT_CANCEL%"), 5, null);
			return true;
		}

		Popup i = null;
		if (items.size() > 0 || pendingItems.size() > 0) {
			if (!items.isEmpty()) {
				i = (Popup) items.firstElement();
			} else if (!pendingItems.isEmpty()) {
				i = (Popup) pendingItems.firstElement();
			}
			// For a MessageBox, getType picks which slots are set. Type 9 also passes the popup's
			// data, and unknown types set nothing but still report true.
			if (i instanceof MessageBox) {
				int type = ((MessageBox) i).getType();
				switch (type) {
					case 0:
						cmdList.set(0, strings.text("%TXT_OK%"), 6, null);
						break;
					case 1:
						cmdList.set(0, strings.text("%TXT_YES%"), 8, null);
						cmdList.set(2, strings.text("%TXT_NO%"), 9, null);
						break;
					case 2:
						cmdList.set(0, strings.text("%TXT_OK%"), 6, null);
						cmdList.set(2, strings.text("%TXT_CANCEL%"), 7, null);
						break;
					case 3:
						cmdList.set(0, strings.text("%TXT_OK%"), 6, null);
						cmdList.set(2, strings.text("%TXT_RETRY%"), 53, null);
						break;
					case 4:
						cmdList.set(2, strings.text("%TXT_CANCEL%"), 7, null);
						break;
					case 5:
						cmdList.set(0, strings.text("%TXT_GOTO%"), 50, null);
						cmdList.set(1, strings.text("%TXT_RETRY%"), 47, null);
						cmdList.set(2, strings.text("%TXT_QUIT%"), 54, null);
						break;
					case 6:
						cmdList.set(0, strings.text("%TXT_RETRY%"), 53, null);
						cmdList.set(1, strings.text("%TXT_SEND%"), 6, null);
						cmdList.set(2, strings.text("%TXT_CANCEL%"), 7, null);
						break;
					case 7:
						cmdList.set(0, strings.text("%TXT_OK%"), 6, null);
						cmdList.set(2, strings.text("%TXT_DONTSHOW%"), 10, null);
						break;
					case 8:
						cmdList.set(0, strings.text("%TXT_YES%"), 8, null);
						cmdList.set(1, strings.text("%TXT_VISITAD%"), 11, null);
						cmdList.set(2, strings.text("%TXT_NO%"), 9, null);
						break;
					case 9:
						cmdList.set(0, strings.text("%TXT_CAMERA%"), 12, null, i.getData());
						cmdList.set(2, strings.text("%TXT_PHONE_MEM%"), 13, null, i.getData());
						break;
					default:
						break;
				}
				return true;
			}
			if (i instanceof PopupMenu) {
				cmdList.set(0, strings.text("%TXT_OPTIONS%"), 5, null);
				cmdList.setIndicator(0, -1);
				cmdList.set(1, strings.text("%TXT_SELECT%"), 4, null);
				cmdList.set(2, strings.text("%TXT_CANCEL%"), 5, null);
				return true;
			}
		}
		// False when nothing is queued or the front popup is neither a MessageBox nor a PopupMenu.
		return false;
	}

	public final boolean hasContent() {
		return overlay != null || items.size() > 0 || pendingItems.size() > 0;
	}

	public final void setOverlay(PopupMenu overlay) {
		this.overlay = overlay;
		this.host.refreshSoftKeys();
	}

	public final void addItem(Popup item) {
		// New popups join the back of pendingItems, so they show only once all of items and the
		// earlier pending popups are gone.
		this.pendingItems.addElement(item);
		this.host.refreshSoftKeys();
	}

	public final boolean handleKey(int keyCode, int type) {
		// With no popups the key is reported as handled. A key given to the overlay yields false;
		// otherwise the front popup's own keyEvent result is returned.
		if (hasContent()) {
			Popup i;
			if (overlay != null) {
				overlay.keyEvent(keyCode, type);
			} else if (!items.isEmpty()) {
				i = (Popup) items.firstElement();
				return i.keyEvent(keyCode, type);
			} else if (!pendingItems.isEmpty()) {
				i = (Popup) pendingItems.firstElement();
				return i.keyEvent(keyCode, type);
			}
		} else {
			return true;
		}
		return false;
	}

	public final void relayout() {}
}
