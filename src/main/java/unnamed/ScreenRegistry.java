package unnamed;

import java.util.Vector;

/**
 * The screens to lay out again when the strings change.
 */
public final class ScreenRegistry {

	private static final Vector SCREENS = new Vector();

	public static void registerScreen(Panel screen) {
		SCREENS.addElement(screen);
	}

	public static void refreshAll() {
		for (int i = 0; i < SCREENS.size(); i++) {
			((Panel) SCREENS.elementAt(i)).invalidate();
		}
	}
}
