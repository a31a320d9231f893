package unnamed;

/**
 * An advertisement row; ad services are not part of this program, so none is created.
 */
public class ExtraItem extends Panel implements Item {

	public ExtraItem(String name) {
		super(name);
	}
}
