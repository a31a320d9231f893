/*
 * Returns the inner panel of the main screen's current panel, using index 0 when the current index
 * is negative.
 */
package com.ralnerex.messenger;

import unnamed.MainScreen;
import unnamed.Panel;

/**
 * Tells which view the user sees.
 */
public final class ViewManager {

	public Panel getActiveView() {
		MainScreen screen = AppHolder.getInstance().getMainScreen();
		return screen.getPanel(Math.max(0, screen.getCurrentPanel())).getPanel();
	}
}
