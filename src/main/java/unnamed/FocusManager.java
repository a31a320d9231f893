package unnamed;

/**
 * Holds the item whose pending scroll runs once the focus has moved on.
 */
public final class FocusManager {

	private static Scrollable scheduled;

	public static void cancel() {
		scheduled = null;
	}

	public static void schedule(Scrollable item) {
		scheduled = item;
	}
}
