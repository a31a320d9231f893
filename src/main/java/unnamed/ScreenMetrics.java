package unnamed;

import java.util.Vector;

/**
 * Root of the screen elements: UI metrics and the container of items.
 */
public abstract class ScreenMetrics {

	public static int iconSize = 32;

	protected Vector items = new Vector();

	public Vector getItems() {
		return items;
	}

	public void addItem(Panel item) {
		insert(item, -1);
	}

	/**
	 * Inserts an item at index; an index out of range (-1) appends it.
	 */
	public void insert(Panel item, int index) {
		item.parent = (Panel) this;
		if (index < 0 || index > items.size()) {
			items.addElement(item);
		} else {
			items.insertElementAt(item, index);
		}
	}

	public void removeItem(Panel item) {
		items.removeElement(item);
	}

	/**
	 * Lays the items out again on the next paint.
	 */
	public void invalidate() {
		((Panel) this).redraw();
	}

	/**
	 * Finds a descendant item by name.
	 */
	public Panel findChild(String name) {
		for (int i = 0; i < items.size(); i++) {
			Panel p = (Panel) items.elementAt(i);
			if (name.equals(p.getName())) {
				return p;
			}
			Panel found = p.findChild(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
