package unnamed;

/**
 * A named icon image of the jar, drawn through text markup.
 */
public class Icon {

	private final String name;

	/**
	 * @param size the icon size class (1 = small)
	 */
	public Icon(String name, int size) {
		this.name = name;
	}

	/**
	 * Gives the bare name, as text markup refers to an icon by name.
	 */
	public String toString() {
		return name;
	}
}
