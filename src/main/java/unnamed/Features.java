package unnamed;

/**
 * Which optional APIs the device has.
 */
public final class Features {

	public static boolean isSmsEnabled() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
