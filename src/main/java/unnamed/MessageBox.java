/*
 * Draws its text, translated when a string exists for the key, wrapped and centred in a box, and
 * hands FIRE to the centre soft key.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;

/**
 * A message on the screen stack; its type chooses its soft keys.
 */
public final class MessageBox extends Popup {

	private final String text;
	private final int type;
	private final Object data;

	/**
	 * @param text the string key without %TXT_ and %, or the text itself
	 */
	public MessageBox(String name, String text, int type, EventHandler handler, Object data) {
		super(name);
		this.text = text;
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public Object getData() {
		return data;
	}

	public void paint(Graphics g) {
		Panel p = new Panel(null);
		p.setWidth(Device.width() - 16);
		String s = resources.text("%TXT_" + text + "%");
		// A lookup that still starts with %TXT_ found no string, so the text itself is shown.
		Vector l = p.lines(s.startsWith("%TXT_") ? text : s);
		int lh = Panel.FONT.getHeight();
		// Centred vertically: 3 lines of 16 pixels on a 320-pixel screen start at 136, with the
		// box at 130 and 60 high.
		int y = (Device.height() - l.size() * lh) / 2;
		g.setColor(0xffffe0);
		g.fillRect(4, y - 6, Device.width() - 8, l.size() * lh + 12);
		g.setColor(0);
		g.drawRect(4, y - 6, Device.width() - 9, l.size() * lh + 11);
		for (int i = 0; i < l.size(); i++) {
			g.drawString((String) l.elementAt(i), 8, y + i * lh, Panel.TOP_LEFT);
		}
	}

	public boolean keyEvent(int keyCode, int gameAction) {
		if (gameAction == 8) {
			AppHolder.getInstance().getMainScreen().getSoftKeys().pressCenter();
		}
		// Returns false for every key, so nothing passes beneath the box.
		return false;
	}
}
