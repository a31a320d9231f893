package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;

/**
 * The soft-key bar: slots 0 left, 1 centre (FIRE), 2 right.
 */
public final class SoftKeys {

	private final MainScreen host;
	private final AppHolder app;
	private final String[] labels = new String[3];
	private final int[] ids = new int[3];
	private final StatusEvent[][] options = new StatusEvent[3][];
	private final Object[] data = new Object[3];
	private final int[] indicators = new int[3];
	private int barHeight;

	public SoftKeys(MainScreen host, AppHolder app) {
		this.host = host;
		this.app = app;
		clear();
		relayout();
	}

	public void set(int slot, String label, int eventId, StatusEvent[] options) {
		set(slot, label, eventId, options, null);
	}

	/**
	 * Sets a slot: its label, the event it sends (-1 none) or the options it opens, and the event data.
	 */
	public void set(int slot, String label, int eventId, StatusEvent[] options, Object data) {
		labels[slot] = label;
		ids[slot] = eventId;
		this.options[slot] = options;
		this.data[slot] = data;
	}

	/**
	 * Marks a slot; -1 draws a menu mark beside its label.
	 */
	public void setIndicator(int slot, int value) {
		indicators[slot] = value;
	}

	public void clear() {
		for (int i = 0; i < 3; i++) {
			set(i, null, -1, null, null);
			indicators[i] = 0;
		}
	}

	public void relayout() {
		barHeight = Panel.FONT.getHeight() + 4;
	}

	public int getBarHeight() {
		return barHeight;
	}

	public void paint(Graphics g) {
		int y = Device.height() - barHeight;
		int w = Device.width();
		g.setColor(0x333333);
		g.fillRect(0, y, w, barHeight);
		g.setColor(0xffffff);
		for (int k = 0; k < 3; k++) {
			int i = (k + 1) % 3;
			if (labels[i] != null) {
				if (i != 1) {
					// the side labels cover a long centre one
					g.setColor(0x333333);
					int lw = Panel.FONT.stringWidth(labels[i]) + 14;
					g.fillRect(i == 0 ? 0 : w - lw, y, lw, barHeight);
					g.setColor(0xffffff);
				}
				g.drawString(labels[i], i * w / 2 + (1 - i) * 2, y + 2, Graphics.TOP | (i == 0 ? Graphics.LEFT : i == 1 ? Graphics.HCENTER : Graphics.RIGHT));
			}
			if (indicators[i] == -1 || options[i] != null) {
				int x = i * w / 2 + (i == 0 ? Panel.FONT.stringWidth(labels[i] == null ? "" : labels[i]) + 6 : (1 - i) * 40);
				g.fillTriangle(x, y + barHeight - 6, x + 6, y + barHeight - 6, x + 3, y + 4);
			}
		}
	}

	/**
	 * A tap on a labelled slot of the bar presses it; returns true when consumed.
	 */
	public boolean handlePointer(int x, int y, int type) {
		int slot = x * 3 / Device.width();
		if (type == 1 && y >= Device.height() - barHeight && labels[slot] != null && labels[slot].length() > 0) {
			press(slot);
			return true;
		}
		return false;
	}

	/**
	 * Presses the slot of a soft key; returns true when the key was not a soft key.
	 */
	public boolean onKey(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			press(keyCode == -6 ? 0 : 2);
			return false;
		}
		return true;
	}

	public void pressCenter() {
		press(1);
	}

	private void press(int slot) {
		if (options[slot] != null) {
			new PopupMenu(options[slot]).open();
		} else if (ids[slot] != -1) {
			app.getEventHandler().handleEvent(new StatusEvent(host, ids[slot], labels[slot], data[slot]));
		} else if (slot == 1 && host.getFocused() != null && !host.getPopup().hasContent()) {
			host.getFocused().handleKey(-5, 8);
		}
	}
}
