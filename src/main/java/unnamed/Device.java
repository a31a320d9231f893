package unnamed;

import com.ralnerex.messenger.AppHolder;

/**
 * Screen size and clock of the device.
 */
public final class Device {

	private static final long START = System.currentTimeMillis();

	public static int width() {
		return AppHolder.getInstance().getCanvas().getWidth();
	}

	public static int height() {
		return AppHolder.getInstance().getCanvas().getHeight();
	}

	/**
	 * Milliseconds since the application started.
	 */
	public static int now() {
		return (int) (System.currentTimeMillis() - START);
	}
}
