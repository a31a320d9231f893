/*
 * Keeps a checked flag that FIRE flips, shown as a box in front of the label; enabled and mode
 * only gate the key, while setChecked changes the flag directly.
 */
package unnamed;

import com.ralnerex.messenger.AppHolder;

/**
 * A labelled check box; FIRE toggles it.
 */
public class CheckItem extends Panel {

	private boolean checked;
	private boolean enabled = true;
	private int mode;

	public CheckItem(String name, String label) {
		super(name);
		this.label = label;
	}

	/**
	 * The container the item sits in.
	 */
	public ScreenMetrics getContent() {
		return parent;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isHighlighted() {
		return active;
	}

	/**
	 * 0 editable, 2 locked.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	protected String display() {
		return (checked ? "[x] " : "[ ] ") + super.display();
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Any other game action, a disabled item or mode 2 leaves the state alone and returns
		// true, so the key passes on.
		if (gameAction != 8 || !enabled || mode == 2) {
			return true;
		}
		checked = !checked;
		AppHolder.getInstance().getMainScreen().refreshSoftKeys();
		redraw();
		return false;
	}
}
