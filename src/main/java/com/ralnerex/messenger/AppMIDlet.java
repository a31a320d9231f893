package com.ralnerex.messenger;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppCanvas;

/**
 * Main midlet application, and MIDlet lifecycle implementation.
 */
public class AppMIDlet extends MIDlet {

	private static AppMIDlet instance;
	private static boolean firstRun = true;

	public AppMIDlet() {
		instance = this;
	}

	public static AppMIDlet getInstance() {
		return instance;
	}

	public void startApp() {
		Display display = Display.getDisplay(this);

		// firstRun is static, so only the first startApp builds a canvas. Later calls, such as a
		// resume after pauseApp, show the existing one instead.
		if (firstRun) {
			// first run: create the canvas, show it and return
			AppCanvas splash = new AppCanvas();
			display.setCurrent(splash);
			firstRun = false;
			return;
		}

		// not first run: show the current canvas again
		AppCanvas screen = null;
		// If getInstance throws, the current display is left unchanged.
		try {
			screen = AppHolder.getInstance().getCanvas();
		} catch (IllegalStateException ex) {
			// nothing to show
		}
		if (screen != null) display.setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		AppHolder appHolder = null;
		try {
			appHolder = AppHolder.getInstance();
		} catch (IllegalStateException ex) {
			// nothing to sign out
		}
		if (appHolder != null) appHolder.getMainScreen().signOut();
	}

	/**
	 * Requests exit from application.
	 */
	public void requestExit() {
		notifyDestroyed();
	}
}
