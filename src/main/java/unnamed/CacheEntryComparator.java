package unnamed;

/**
 * Orders cache entries by last-touch time, oldest first.
 */
final class CacheEntryComparator {

	/**
	 * Returns a negative number if a was touched before b, a positive number
	 * if after, and 0 if at the same time.
	 */
	int compare(Object a, Object b) {
		long ta = ((CacheEntry) a).touched;
		long tb = ((CacheEntry) b).touched;
		return ta < tb ? -1 : (ta > tb ? 1 : 0);
	}
}
