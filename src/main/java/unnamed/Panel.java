package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppMIDlet;
import com.ralnerex.messenger.AppSettings;

/**
 * Base of every widget: a named item, or a container laying its items out in a column.
 */
public class Panel extends ScreenMetrics {

	protected static final Font FONT = Font.getDefaultFont();
	protected static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

	protected AppSettings resources = AppSettings.getInstance();
	protected Object context;
	protected int posX;
	protected int posY;
	protected int scrollPos;
	protected int width;
	protected int height;
	protected Panel parent;
	/** Label, a string key or plain text. */
	protected String label;
	protected boolean active;
	private final String name;
	private boolean focusable = true;
	private boolean visible = true;

	public Panel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setX(int x) {
		posX = x;
	}

	public void setY(int y) {
		posY = y;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setActive(boolean active) {
		this.active = active;
		// Only activation is reported, so the parent Node keeps this child as its selection.
		if (active && parent instanceof Node) {
			((Node) parent).setSelected(this);
		}
	}

	public void redraw() {
		// Painting is queued on the display's event thread rather than done here, so it never
		// overlaps key handling.
		Display.getDisplay(AppMIDlet.getInstance()).callSerially(AppHolder.getInstance().getCanvas());
	}

	public void reset() {
		scrollPos = 0;
	}

	/**
	 * The items shown now; a menu shows only its current one.
	 */
	protected Vector shown() {
		return items;
	}

	/**
	 * The text a leaf item shows.
	 */
	protected String display() {
		return label == null ? "" : resources.text(label);
	}

	/**
	 * The height this panel needs at its width.
	 */
	protected int measure() {
		Vector v = shown();
		if (v.isEmpty()) {
			// A leaf is its wrapped lines plus a 2 px margin above and below, e.g. 3 lines at 16
			// px give 52.
			return lines(display()).size() * FONT.getHeight() + 4;
		}
		int h = 0;
		for (int i = 0; i < v.size(); i++) {
			Panel p = (Panel) v.elementAt(i);
			if (p.visible) {
				// Each child takes this width before measuring, because its wrapping depends on
				// it.
				p.width = width;
				h += p.measure();
			}
		}
		return h;
	}

	public void paint(Graphics g) {
		Vector v = shown();
		if (v.isEmpty()) {
			if (active) {
				g.setColor(0x3366cc);
				g.fillRect(posX, posY, width, height);
			}
			g.setColor(active ? 0xffffff : 0);
			Vector l = lines(display());
			for (int i = 0; i < l.size(); i++) {
				drawMarkup(g, (String) l.elementAt(i), posX + 2, posY + 2 + i * FONT.getHeight());
			}
			return;
		}
		// keep the item holding the focus in view
		Panel f = AppHolder.getInstance().getMainScreen().getFocused();
		// When no shown child contains the focus, top stays 0 and the view scrolls back to the
		// start.
		int total = 0, top = 0, bottom = 0;
		for (int i = 0; i < v.size(); i++) {
			Panel p = (Panel) v.elementAt(i);
			if (p.visible) {
				p.width = width;
				p.height = p.measure();
				if (f != null && p.contains(f)) {
					top = total;
					bottom = total + p.height;
				}
				total += p.height;
			}
		}
		// The bottom is checked first so that the top check wins for an item taller than the view.
		// With height 100 and an item at 40..200, scrollPos first becomes 100, then 40.
		if (bottom - scrollPos > height) {
			scrollPos = bottom - height;
		}
		if (top < scrollPos) {
			scrollPos = top;
		}
		int y = posY - scrollPos;
		for (int i = 0; i < v.size(); i++) {
			Panel p = (Panel) v.elementAt(i);
			if (p.visible) {
				p.posX = posX;
				p.posY = y;
				p.paint(g);
				y += p.height;
			}
		}
	}

	/**
	 * Handles a key; returns true when it was not consumed.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		return true;
	}

	/**
	 * Handles a pointer event at x, y relative to this panel: 1 pressed, 2 dragged, 3 released.
	 */
	public void pointerEvent(int x, int y, int type) {
		Vector v = shown();
		for (int i = 0; i < v.size(); i++) {
			Panel p = (Panel) v.elementAt(i);
			// Child offsets already include the scroll set by the last paint, so hits follow what
			// is on screen.
			int top = p.posY - posY;
			if (p.visible && y >= top && y < top + p.height) {
				p.pointerEvent(x - p.posX + posX, y - top, type);
				return;
			}
		}
		// Only a focusable leaf reacts once no child was hit; containers and fixed items ignore
		// the event.
		if (!v.isEmpty() || !focusable) {
			return;
		}
		MainScreen host = AppHolder.getInstance().getMainScreen();
		if (type == 1) {
			host.focus(this);
		} else if (type == 3 && active && handleKey(-5, 8)) {
			host.getSoftKeys().pressCenter();
		}
	}

	/**
	 * The next panel in depth-first order, wrapping around at the end.
	 */
	public Panel next(boolean skipFixed) {
		// A container steps into its first shown item before moving on to siblings.
		if (!shown().isEmpty()) {
			return (Panel) shown().firstElement();
		}
		Panel p = this;
		while (p.parent != null) {
			Vector s = p.parent.shown();
			int i = s.indexOf(p);
			// A panel missing from its parent's shown list, such as a menu entry that is not
			// current, climbs on to its parent.
			if (i >= 0 && i + 1 < s.size()) {
				return (Panel) s.elementAt(i + 1);
			}
			p = p.parent;
		}
		// Past the last leaf the root comes back, and the next call descends from it again.
		return p;
	}

	/**
	 * The previous panel in depth-first order, wrapping around at the start.
	 */
	public Panel previous(boolean skipFixed) {
		Panel p = this;
		if (parent != null) {
			int i = parent.shown().indexOf(this);
			// The first item, or one not shown, goes back to its parent.
			if (i <= 0) {
				return parent;
			}
			p = (Panel) parent.shown().elementAt(i - 1);
		}
		// From the previous sibling, or from the root itself, descend to its last leaf.
		while (!p.shown().isEmpty()) {
			p = (Panel) p.shown().lastElement();
		}
		return p;
	}

	public boolean contains(Panel panel) {
		// A panel counts as containing itself.
		for (Panel p = panel; p != null; p = p.parent) {
			if (p == this) {
				return true;
			}
		}
		return false;
	}

	protected void showNotify() {
	}

	/**
	 * Breaks text into lines that fit the width.
	 */
	protected Vector lines(String s) {
		Vector v = new Vector();
		// 4 px is kept for the 2 px margin on each side.
		int w = width - 4;
		int start = 0;
		// "<=" gives an empty string one empty line and adds an empty last line after a trailing
		// newline.
		while (start <= s.length()) {
			int nl = s.indexOf('\n', start);
			if (nl < 0) {
				nl = s.length();
			}
			int end = start;
			while (end < nl && textWidth(s.substring(start, end + 1)) <= w) {
				end++;
			}
			if (end < nl) {
				int sp = s.lastIndexOf(' ', end);
				// Break at the last space after the line start. Without one, keep what fits, but
				// at least one character so the loop always advances.
				end = sp > start ? sp : Math.max(end, start + 1);
			}
			v.addElement(s.substring(start, end));
			// A breaking space or newline is skipped, so it starts no line.
			start = end < nl && s.charAt(end) == ' ' ? end + 1 : (end == nl ? nl + 1 : end);
		}
		return v;
	}

	/**
	 * The width of text without its markup.
	 */
	private static int textWidth(String s) {
		int i;
		// Each backtick pair and its code is dropped, e.g. "a`cff0000`b" is measured as "ab". An
		// unclosed backtick drops the rest.
		while ((i = s.indexOf('`')) >= 0) {
			int j = s.indexOf('`', i + 1);
			s = s.substring(0, i) + (j < 0 ? "" : s.substring(j + 1));
		}
		return FONT.stringWidth(s);
	}

	/**
	 * Draws text with markup: `iNAME` an icon, `cRRGGBB` a colour, `c0` the colour again.
	 */
	static int drawMarkup(Graphics g, String s, int x, int y) {
		// The colour on entry is what `c0` restores.
		int color = g.getColor();
		while (true) {
			int i = s.indexOf('`');
			String part = i < 0 ? s : s.substring(0, i);
			g.drawString(part, x, y, TOP_LEFT);
			x += FONT.stringWidth(part);
			if (i < 0) {
				break;
			}
			int j = s.indexOf('`', i + 1);
			// After a lone backtick nothing more is drawn.
			if (j < 0) {
				break;
			}
			String code = s.substring(i + 1, j);
			s = s.substring(j + 1);
			if (code.startsWith("i")) {
				// The icon is loaded from the jar root, so `istar` reads "/star". A missing image
				// takes no space.
				Image im = AppSettings.getInstance().loadImage("/" + code.substring(1));
				if (im != null) {
					g.drawImage(im, x, y, TOP_LEFT);
					x += im.getWidth() + 2;
				}
			} else {
				try {
					// Any code not starting with i is read as hex after its first character. An
					// unparsable or empty code keeps the current colour.
					g.setColor("c0".equals(code) ? color : Integer.parseInt(code.substring(1), 16));
				} catch (RuntimeException e) {
				}
			}
		}
		// The x after the last drawn part, for drawing further text.
		return x;
	}
}
