/*
 * Paints its label in its own colours, font style and alignment, on a box as wide as the text or
 * as the whole item.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A coloured heading.
 */
public class LabelItem extends Panel {

	private int background = 0xffffff;
	private int color;
	private int alignment;
	private int fontStyle;
	private boolean fullWidth;

	public LabelItem(String name, String text, ResultCallback listener) {
		super(name);
		label = text;
	}

	public void setBackgroundColor(int rgb) {
		background = rgb;
	}

	public void setTextColor(int rgb) {
		color = rgb;
	}

	/**
	 * Graphics anchor bits; HCENTER centres the text.
	 */
	public void setAlignment(int anchor) {
		alignment = anchor;
	}

	public void setFontStyle(int style) {
		fontStyle = style;
	}

	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}

	public void paint(Graphics g) {
		Font f = Font.getFont(FONT.getFace(), fontStyle, FONT.getSize());
		String s = display();
		boolean centre = (alignment & Graphics.HCENTER) != 0;
		// Without fullWidth the box is the text width plus 4; centred, a 40-pixel text in a
		// 100-pixel item gives a 44-pixel box starting 28 pixels in.
		int w = fullWidth ? width : f.stringWidth(s) + 4;
		g.setColor(background);
		g.fillRect(centre ? posX + (width - w) / 2 : posX, posY, w, height);
		g.setColor(color);
		g.setFont(f);
		g.drawString(s, centre ? posX + width / 2 : posX + 2, posY + 2, Graphics.TOP | (centre ? Graphics.HCENTER : Graphics.LEFT));
		// Restores the shared font for whatever paints next.
		g.setFont(FONT);
	}
}
