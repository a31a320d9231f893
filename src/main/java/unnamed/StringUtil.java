package unnamed;

/**
 * String helpers for the record store caches.
 */
public final class StringUtil {

	// Longer strings are hashed; a hashed key is always one character longer.
	private static final int MAX_PLAIN_LENGTH = 24;

	private StringUtil() {
	}

	/**
	 * Maps a user id or URL to a record key: the string itself if it is short,
	 * else '#' followed by its length and two different 32-bit hashes in hex.
	 *
	 * @param s the user id or URL
	 * @return the key, or null if s is null or empty (cannot store)
	 */
	public static String toKey(String s) {
		if (s == null || s.length() == 0) {
			return null;
		}
		int length = s.length();
		if (length <= MAX_PLAIN_LENGTH) {
			return s;
		}
		// String.hashCode plus a 32-bit FNV-1a hash of the characters
		int fnv = 0x811c9dc5;
		for (int i = 0; i < length; i++) {
			fnv ^= s.charAt(i);
			fnv *= 0x01000193;
		}
		int[] parts = new int[]{length, s.hashCode(), fnv};
		StringBuffer key = new StringBuffer(1 + 8 * parts.length);
		key.append('#');
		for (int i = 0; i < parts.length; i++) {
			String hex = Integer.toHexString(parts[i]);
			key.append("00000000".substring(hex.length())).append(hex);
		}
		return key.toString();
	}
}
