package unnamed;

/**
 * The command a command item sends instead of its own name.
 */
public class ActionEvent {

	private final String name;
	private final int type;

	public ActionEvent(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
