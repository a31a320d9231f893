/*
 * On FIRE, posts a StatusEvent with id -1 to the application's event handler; style and value are
 * carried for the item's owner.
 */
package unnamed;

import com.ralnerex.messenger.AppHolder;

/**
 * A command row; FIRE sends its name (or its action's) to the event handler.
 */
public class CommandItem extends Panel {

	private final int style;
	private final Object value;
	private ActionEvent action;

	public CommandItem(String name, String label, int style, Object value) {
		super(name);
		this.label = label;
		this.style = style;
		this.value = value;
	}

	public void setAction(ActionEvent action) {
		this.action = action;
	}

	public Object getValue() {
		return value;
	}

	public int getStyle() {
		return style;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction != 8) {
			return true;
		}
		// The event's name comes from the attached action when one is set, else from this item's
		// own name; the value rides along as data.
		AppHolder.getInstance().getEventHandler().handleEvent(new StatusEvent(this, -1, action == null ? getName() : action.getName(), value));
		return false;
	}
}
