package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppSettings;

/**
 * A box shown over the current panel by the screen stack.
 */
public abstract class Popup {

	protected final AppSettings resources = AppSettings.getInstance();
	private final String name;

	protected Popup(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}

	public Object getData() {
		return null;
	}

	public abstract void paint(Graphics g);

	public void tick() {
	}

	public void pointerEvent(int x, int y, int type) {
	}

	/**
	 * Handles a key; returns true when it was not consumed.
	 */
	public boolean keyEvent(int keyCode, int gameAction) {
		return false;
	}
}
