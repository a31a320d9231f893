package unnamed;

/**
 * A row of the contact tree.
 */
public interface Item {
}
