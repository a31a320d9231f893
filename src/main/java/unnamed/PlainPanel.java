package unnamed;

/**
 * A screen: a plain column of items.
 */
public class PlainPanel extends Panel {

	public PlainPanel(String name) {
		super(name);
		setFocusable(false);
	}
}
