package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen notice shown while the application signs out.
 */
public final class ProgressView {

	private String text = "";

	public void setText(String text) {
		this.text = text;
	}

	public void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, Device.width(), Device.height());
		g.setColor(0);
		g.drawString(text, Device.width() / 2, Device.height() / 2, Graphics.TOP | Graphics.HCENTER);
	}
}
