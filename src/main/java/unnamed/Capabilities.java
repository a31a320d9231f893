package unnamed;

/**
 * What the device can do.
 */
public final class Capabilities {

	public static boolean canSendImages() {
		return "true".equals(System.getProperty("supports.video.capture"));
	}
}
