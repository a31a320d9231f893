/*
 * Wraps a PopupMenu whose labels and values vectors hold the options in parallel by index. FIRE
 * opens that menu, and display shows the menu's selected option, translated through resources.
 */
package unnamed;

import java.util.Enumeration;

import com.ralnerex.messenger.AccountType;

/**
 * A labelled choice; FIRE opens its options as a menu.
 */
public class ChoiceItem extends Panel {

	private final PopupMenu menu;
	/** Told when an option is chosen. */
	final ResultCallback listener;

	public ChoiceItem(String name, String label, String[] options, ResultCallback listener) {
		super(name);
		this.label = label;
		this.listener = listener;
		menu = new PopupMenu(name);
		menu.owner = this;
		for (int i = 0; i < options.length; i++) {
			menu.addOption(options[i]);
		}
	}

	public PopupMenu getMenu() {
		return menu;
	}

	public void select(String option) {
		// An option that is not among the labels leaves the selection unchanged.
		if (menu.labels.indexOf(option) >= 0) {
			menu.selected = menu.labels.indexOf(option);
		}
	}

	public void setSelectedIndex(int index) {
		menu.selected = index;
	}

	public boolean isEditable() {
		// With one option or none there is nothing to choose, so handleKey lets FIRE pass instead
		// of opening the menu.
		return menu.labels.size() > 1;
	}

	/**
	 * Reads the networks again as the options of a provider choice.
	 */
	public void refresh() {
		menu.removeAll();
		for (Enumeration e = AccountType.elements(); e.hasMoreElements();) {
			AccountType t = (AccountType) e.nextElement();
			if (t != AccountType.SYSTEM) {
				menu.labels.addElement(t.getName());
				menu.values.addElement(t);
			}
		}
	}

	protected String display() {
		// Guards against a selected index past the end, as after refresh cleared the options and
		// refilled fewer.
		Object o = menu.selected < menu.labels.size() ? menu.labels.elementAt(menu.selected) : "";
		return super.display() + "\n< " + resources.text((String) o) + " >";
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction == 8 && isEditable()) {
			menu.open();
			return false;
		}
		return true;
	}
}
