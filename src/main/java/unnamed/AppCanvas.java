/*
 * Builds AppHolder on a background thread while paint shows a splash, then publishes its
 * MainScreen through a volatile field that every handler checks for null. The same thread asks the
 * display about every 200 ms to run this canvas serially, which repaints, until the application is
 * exiting. Key and pointer input go to the main screen, with pointer events handled under the
 * application's lock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppMIDlet;

/**
 * The full-screen canvas: a splash while the application is built on a thread, then MainScreen, repainted on a short timer.
 */
public class AppCanvas extends Canvas implements Runnable {

	private volatile MainScreen screen;

	public AppCanvas() {
		setFullScreenMode(true);
		new Thread() {
			public void run() {
				// AppHolder's constructor may start a sign-in thread; until it returns, screen
				// stays null and input is ignored.
				screen = new AppHolder(AppCanvas.this).getMainScreen();
				while (!AppHolder.getInstance().isExiting()) {
					Display.getDisplay(AppMIDlet.getInstance()).callSerially(AppCanvas.this);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupt ends the repaint loop for good.
						return;
					}
				}
			}
		}.start();
	}

	/**
	 * Repaints; run serially on the event thread, as MicroEmulator's paint queue is not safe for other threads.
	 */
	public void run() {
		repaint();
	}

	protected void paint(Graphics g) {
		if (screen != null) {
			screen.paint(g);
			return;
		}
		g.setColor(0x204080);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("Ralnerex Messenger", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
	}

	protected void keyPressed(int keyCode) {
		if (screen != null) {
			int action;
			try {
				// Key codes that make getGameAction throw are passed on with action 0.
				action = getGameAction(keyCode);
			} catch (IllegalArgumentException e) {
				action = 0;
			}
			screen.handleKey(keyCode, action);
			repaint();
		}
	}

	protected void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		pointer(x, y, 1);
	}

	protected void pointerDragged(int x, int y) {
		pointer(x, y, 2);
	}

	protected void pointerReleased(int x, int y) {
		pointer(x, y, 3);
	}

	private void pointer(int x, int y, int type) {
		if (screen != null) {
			synchronized (AppHolder.getInstance().getLock()) {
				screen.pointerEvent(x, y, type);
			}
			repaint();
		}
	}

	protected void sizeChanged(int w, int h) {
		if (screen != null) {
			screen.relayout();
		}
	}

	protected void showNotify() {
		if (screen != null) {
			screen.showNotify();
		}
	}
}
