/*
 * Shows a list of labels above the soft-key bar and lets the user move a highlight and pick one.
 * The highlighted row and the committed selection are kept apart, so moving the cursor changes
 * nothing until choose() runs. Choosing removes the menu from the screen's popup stack. It then
 * notifies the owning choice item's listener and, for menus built from events, hands the chosen
 * event to the event handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;

/**
 * A menu of options shown as the overlay: the options of a soft key or of a choice.
 */
public final class PopupMenu extends Popup {

	/**
	 * Labels and values are parallel vectors. For plain options the value is the label itself, and
	 * for event menus it is the event.
	 */
	final Vector labels = new Vector();
	final Vector values = new Vector();
	/** The choice item whose options these are, or null. */
	ChoiceItem owner;
	/**
	 * selected is the committed choice, and cursor is only the highlighted row while the menu is
	 * open.
	 */
	int selected;
	private int cursor;
	private int top;

	public PopupMenu(String name) {
		super(name);
	}

	/**
	 * A menu of events: picking one hands it to the event handler.
	 */
	PopupMenu(StatusEvent[] events) {
		super("options");
		for (int i = 0; i < events.length; i++) {
			labels.addElement(events[i].getLabel());
			values.addElement(events[i]);
		}
	}

	public void removeAll() {
		labels.removeAllElements();
		values.removeAllElements();
		selected = 0;
	}

	public void addOption(String label) {
		labels.addElement(label);
		values.addElement(label);
	}

	public Object getSelectedValue() {
		return selected < values.size() ? values.elementAt(selected) : null;
	}

	public int getSelectedIndex() {
		return selected;
	}

	void open() {
		// The highlight starts on the current choice.
		cursor = selected;
		AppHolder.getInstance().getMainScreen().showOverlay(this);
	}

	/**
	 * Takes the highlighted option and closes the menu.
	 */
	void choose() {
		MainScreen host = AppHolder.getInstance().getMainScreen();
		selected = cursor;
		host.getPopup().removeItem(this);
		if (owner != null && owner.listener != null) {
			// The event's source is the choice item, so the listener can read the new index from
			// it.
			owner.listener.onResult(new StatusEvent(owner, 0, null));
		}
		if (getSelectedValue() instanceof StatusEvent) {
			AppHolder.getInstance().getEventHandler().handleEvent((StatusEvent) getSelectedValue());
		}
	}

	public void paint(Graphics g) {
		int lh = Panel.FONT.getHeight() + 4;
		int bottom = Device.height() - AppHolder.getInstance().getMainScreen().getSoftKeys().getBarHeight();
		// lh is the font height plus 4. With a 16-pixel font and the bar starting at 300, (300 -
		// 20) / 20 gives at most 14 visible rows.
		int rows = Math.min(labels.size(), (bottom - 20) / lh);
		// top is clamped so that the cursor row stays inside the visible window.
		top = Math.max(0, Math.min(top, cursor));
		if (cursor >= top + rows) {
			top = cursor - rows + 1;
		}
		// The menu grows upward from the top of the soft-key bar.
		int y = bottom - rows * lh;
		g.setClip(0, 0, Device.width(), Device.height());
		g.setColor(0xf0f0f0);
		g.fillRect(4, y - 2, Device.width() - 8, rows * lh + 2);
		g.setColor(0);
		g.drawRect(4, y - 2, Device.width() - 9, rows * lh + 1);
		for (int i = top; i < top + rows; i++) {
			if (i == cursor) {
				g.setColor(0x3366cc);
				g.fillRect(5, y, Device.width() - 10, lh);
			}
			g.setColor(i == cursor ? 0xffffff : 0);
			g.drawString(resources.text((String) labels.elementAt(i)), 8, y + 2, Panel.TOP_LEFT);
			y += lh;
		}
	}

	public void pointerEvent(int x, int y, int type) {
		int lh = Panel.FONT.getHeight() + 4;
		int bottom = Device.height() - AppHolder.getInstance().getMainScreen().getSoftKeys().getBarHeight();
		// Rows are counted up from the bottom edge. With top 0, 14 rows, lh 20 and bottom 300, a
		// tap at y 299 maps to row 13.
		int row = top + Math.min(labels.size(), (bottom - 20) / lh) - 1 - (bottom - 1 - y) / lh;
		if (type == 3 && row >= top && row < labels.size()) {
			cursor = row;
			choose();
		}
	}

	public boolean keyEvent(int keyCode, int gameAction) {
		if (gameAction == 1 || gameAction == 6) {
			// UP (1) adds size - 1, which wraps like minus one, and DOWN (6) adds one. FIRE (8)
			// picks the row. False marks every key as consumed.
			cursor = (cursor + (gameAction == 1 ? labels.size() - 1 : 1)) % labels.size();
		} else if (gameAction == 8) {
			choose();
		}
		return false;
	}
}
