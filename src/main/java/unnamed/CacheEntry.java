package unnamed;

import java.lang.ref.WeakReference;

/**
 * A weakly referenced cache value with its key, size and last-touch time.
 */
final class CacheEntry {

	private final String key;
	private final WeakReference reference;
	private final int size;

	// Last access time in milliseconds; read by CacheEntryComparator.
	long touched;

	CacheEntry(String key, Object value) {
		this.key = key;
		this.reference = new WeakReference(value);
		// sized once, so the size stays the same after the value is collected
		this.size = value instanceof byte[] ? ((byte[]) value).length : 1;
		this.touched = System.currentTimeMillis();
	}

	/**
	 * Returns the size of the value: a byte array's length, otherwise 1.
	 */
	static int sizeOf(CacheEntry entry) {
		return entry.size;
	}

	/**
	 * Returns the value, or null if it was null or has been collected.
	 */
	static Object getValue(CacheEntry entry) {
		return entry.reference.get();
	}

	static void touch(CacheEntry entry, long time) {
		entry.touched = time;
	}

	String getKey() {
		return key;
	}
}
