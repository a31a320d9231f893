package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A tab holding several named screens, one of them shown.
 */
public class SubMenu extends Node {

	private Panel screen;

	public SubMenu(String name) {
		super(name);
	}

	protected Vector shown() {
		Vector v = new Vector();
		if (screen != null) {
			v.addElement(screen);
		}
		return v;
	}

	public ScreenMetrics findScreen(String name) {
		for (int i = 0; i < items.size(); i++) {
			Panel p = (Panel) items.elementAt(i);
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}

	public void selectScreen(String name) {
		Panel p = (Panel) findScreen(name);
		if (p != null) {
			screen = p;
			screen.reset();
		}
	}

	public String getActiveScreenName() {
		return screen == null ? null : screen.getName();
	}

	/**
	 * The item to focus on the shown screen: the one focused last, else the first focusable.
	 */
	public Panel getFocusedChild() {
		Panel p = getSelected();
		if (screen == null || p != null && screen.contains(p) && p.isVisible()) {
			return p;
		}
		p = screen;
		do {
			if (p.isFocusable() && p.isVisible()) {
				return p;
			}
			p = p.next(true);
		} while (screen.contains(p) && p != screen);
		return null;
	}

	public void insert(Panel item, int index) {
		super.insert(item, index);
		if (screen == null) {
			screen = item;
		}
	}

	/**
	 * Puts a screen in place of the one of the same name.
	 */
	public void setContent(Panel content) {
		Panel old = (Panel) findScreen(content.getName());
		int i = items.indexOf(old);
		items.removeElement(old);
		insert(content, i);
		if (screen == old) {
			screen = content;
		}
	}

	public void setShown(boolean shown) {
		setVisible(shown);
	}

	public void paint(Graphics g) {
		if (screen != null) {
			screen.setX(posX);
			screen.setY(posY);
			screen.setWidth(width);
			screen.setHeight(height);
			screen.paint(g);
		}
	}
}
