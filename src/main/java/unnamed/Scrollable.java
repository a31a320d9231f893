package unnamed;

/**
 * An item with a pending scroll of its own.
 */
public interface Scrollable {

	boolean isPending();
}
