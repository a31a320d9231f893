package unnamed;

/**
 * A top-level entry of a menu panel: a tab of the navigator or of the settings.
 */
public class Node extends Panel {

	protected Object owner;
	/** Title of the tab while another tab is current. */
	protected String shortTitle;
	private Panel selected;

	public Node(String name) {
		super(name);
		setFocusable(false);
	}

	public Object getOwner() {
		return owner;
	}

	public Panel getSelected() {
		return selected;
	}

	public void setSelected(Panel item) {
		selected = item;
	}
}
