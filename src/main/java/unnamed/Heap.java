package unnamed;

import java.util.Vector;

/**
 * A binary min-heap of cache entries, used to heap sort them.
 */
final class Heap {

	private final CacheEntryComparator comparator;
	private Object[] elements = new Object[16];
	private int size;

	Heap(CacheEntryComparator comparator) {
		this.comparator = comparator;
	}

	void add(Object o) {
		if (size == elements.length) {
			Object[] grown = new Object[size * 2];
			System.arraycopy(elements, 0, grown, 0, size);
			elements = grown;
		}
		// sift up
		int i = size++;
		while (i > 0) {
			int parent = (i - 1) / 2;
			if (comparator.compare(o, elements[parent]) >= 0) {
				break;
			}
			elements[i] = elements[parent];
			i = parent;
		}
		elements[i] = o;
	}

	/**
	 * Removes all elements and appends them to out, smallest (oldest) first.
	 */
	void sortInto(Vector out) {
		while (size > 0) {
			out.addElement(elements[0]);
			Object last = elements[--size];
			elements[size] = null;
			if (size == 0) {
				break;
			}
			// sift the last element down from the root
			int i = 0;
			while (true) {
				int child = 2 * i + 1;
				if (child >= size) {
					break;
				}
				if (child + 1 < size && comparator.compare(elements[child + 1], elements[child]) < 0) {
					child++;
				}
				if (comparator.compare(last, elements[child]) <= 0) {
					break;
				}
				elements[i] = elements[child];
				i = child;
			}
			elements[i] = last;
		}
	}
}
