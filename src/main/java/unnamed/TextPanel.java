/*
 * Shows a label as wrapped lines and scrolls them by whole font lines on UP and DOWN.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of text that scrolls with UP and DOWN.
 */
public class TextPanel extends Panel {

	public TextPanel(String name, String text) {
		super(name);
		label = text;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == 1 || gameAction == 6) {
			// The scroll is clamped to between 0 and the content height minus the parent's height.
			// For example, 400 pixels in a 300-pixel parent allows up to 100. Shorter content
			// stays at 0.
			scrollPos = Math.max(0, Math.min(measure() - parent.height, scrollPos + (gameAction == 1 ? -1 : 1) * FONT.getHeight()));
			return false;
		}
		return true;
	}

	public void paint(Graphics g) {
		Vector l = lines(display());
		g.setColor(0);
		for (int i = 0; i < l.size(); i++) {
			// Lines are drawn shifted up by scrollPos.
			g.drawString((String) l.elementAt(i), posX + 2, posY + 2 + i * FONT.getHeight() - scrollPos, TOP_LEFT);
		}
	}
}
