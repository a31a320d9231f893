package unnamed;

/**
 * A chat node with a line of direct text input.
 */
public class LifestreamBuddyList extends MessageStore {

	private final TextEditor input = new TextEditor();

	public LifestreamBuddyList(String name) {
		super(name);
	}

	public TextEditor getInput() {
		return input;
	}
}
