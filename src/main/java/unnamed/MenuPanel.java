/*
 * Holds top-level nodes as items plus the index of the current one. paint draws a tab strip of the
 * visible nodes and lays out the current node below it; LEFT or RIGHT cycle the index and move the
 * focus into the new node.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;

/**
 * A row of tabs (nodes) above the current node; LEFT and RIGHT change the tab.
 */
public class MenuPanel extends Panel {

	private int current;

	public MenuPanel(String name) {
		super(name);
		setFocusable(false);
	}

	protected Vector shown() {
		Vector v = new Vector();
		if (getCurrent() != null) {
			v.addElement(getCurrent());
		}
		return v;
	}

	/**
	 * The top-level node of that name.
	 */
	public Node findSettingsChild(String name) {
		for (int i = 0; i < items.size(); i++) {
			if (name.equals(((Node) items.elementAt(i)).getName())) {
				return (Node) items.elementAt(i);
			}
		}
		return null;
	}

	public Node getCurrent() {
		return current < items.size() ? (Node) items.elementAt(current) : null;
	}

	public void setCurrent(Node node) {
		// A node that is not one of the tabs leaves the current tab unchanged.
		if (items.indexOf(node) >= 0) {
			current = items.indexOf(node);
		}
	}

	public int getCurrentIndex() {
		return current;
	}

	public int getTabHeight() {
		return FONT.getHeight() + 4;
	}

	public void clear() {
		items.removeAllElements();
		current = 0;
	}

	public void paint(Graphics g) {
		int tab = getTabHeight();
		int x = posX + 2;
		for (int i = 0; i < items.size(); i++) {
			Node n = (Node) items.elementAt(i);
			if (n.isVisible()) {
				g.setColor(i == current ? 0 : 0x666666);
				int x0 = x;
				// drawMarkup's return is taken as the end of the text; other tabs prefer their
				// short title, while the current one shows its full text.
				x = drawMarkup(g, i != current && n.shortTitle != null ? n.shortTitle : n.display(), x, posY + 2) + 8;
				if (i == current) {
					// The underline spans the text plus 2 pixels, since x already holds 8 pixels
					// of gap.
					g.fillRect(x0, posY + tab - 3, x - x0 - 6, 2);
				}
			}
		}
		Node n = getCurrent();
		if (n != null) {
			g.clipRect(posX, posY + tab, width, height - tab);
			n.setX(posX);
			n.setY(posY + tab);
			n.setWidth(width);
			n.setHeight(height - tab);
			n.paint(g);
		}
	}

	public boolean handleKey(int keyCode, int gameAction) {
		MainScreen host = AppHolder.getInstance().getMainScreen();
		if (gameAction == 2 || gameAction == 5) {
			int i = current;
			do {
				// Adding size - 1 steps back without going negative: with 4 tabs, LEFT from 0
				// gives 3; invisible tabs are skipped.
				i = (i + (gameAction == 2 ? items.size() - 1 : 1)) % items.size();
			} while (!((Node) items.elementAt(i)).isVisible());
			current = i;
			Node n = getCurrent();
			host.clearFocus(null);
			host.focus(n instanceof SubMenu ? ((SubMenu) n).getFocusedChild() : n.getSelected() != null ? n.getSelected() : n);
			return false;
		}
		if (gameAction == 8) {
			host.getSoftKeys().pressCenter();
			return false;
		}
		return true;
	}
}
