/*
 * Keeps values in a size-bounded in-memory table keyed by string. put wraps each value in an entry
 * and adds its size to a running total. On every fifth put, once that total reaches the limit, it
 * sorts all entries through a heap and drops the first third. get stamps the entry with the
 * current time before returning its value, so access times feed the ordering used at eviction.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MemoryCache {

	private Hashtable entries;
	private int currentSize;

	private int putCount;
	private int maxSize;

	public MemoryCache(int maxSize) {
		this.maxSize = maxSize;
		entries = new Hashtable();
	}

	public final synchronized void put(String key, Object value) {
		CacheEntry entry = new CacheEntry(key, value);
		entries.put(key, entry);
		currentSize += CacheEntry.sizeOf(entry);
		// The increment happens after the test, so the check runs on puts 0, 5, 10 and so on,
		// including the very first put.
		if (putCount++ % 5 == 0) {
			if (currentSize >= maxSize) {
				Heap heap = new Heap(new CacheEntryComparator());
				Vector sortedReferences = new Vector();
				Vector entriesToDelete = new Vector();
				for (Enumeration e = entries.elements(); e.hasMoreElements();) {
					heap.add(e.nextElement());
				}

				// sort the entries
				heap.sortInto(sortedReferences);

				// With 9 sorted entries, indices 0 to 2 are evicted; with fewer than 3 entries
				// none is evicted by position, only those whose value is already null.
				int deletion = sortedReferences.size() / 3;
				synchronized (entries) {
					currentSize = 0;
					for (int i = 0; i < sortedReferences.size(); i++) {
						CacheEntry ref = (CacheEntry) sortedReferences.elementAt(i);
						Object refVal = CacheEntry.getValue(ref);
						// if this object is already gone, delete it
						if (refVal == null) {
							entries.remove(ref.getKey());
						} else if (i < deletion) {
							// evicted values stay referenced until this method returns
							entries.remove(ref.getKey());
							entriesToDelete.addElement(refVal);
						} else {
							// remaining entries count toward the new size
							currentSize += CacheEntry.sizeOf(ref);
						}
					}
				}
				System.gc();
			}
		}
	}

	public final synchronized Object get(String key) {
		CacheEntry r = (CacheEntry) entries.get(key);
		if (r != null) {
			CacheEntry.touch(r, System.currentTimeMillis());
			return CacheEntry.getValue(r);
		}
		return null;
	}
}
