package unnamed;

/**
 * Receives the drag events of a pointer gesture it started.
 */
public interface PointerTarget {

	void pointerEvent(int x, int y, int type);

	int toLocalX(int x);

	int toLocalY(int y);

	int getScrollX();

	int getScrollY();
}
