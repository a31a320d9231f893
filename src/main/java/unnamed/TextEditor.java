package unnamed;

/**
 * The text being edited in a field or typed into a chat.
 */
public final class TextEditor {

	private final StringBuffer text = new StringBuffer();

	public String getText() {
		return text.toString();
	}

	public void setText(String value) {
		text.setLength(0);
		text.append(value == null ? "" : value);
	}

	public boolean isEmpty() {
		return text.length() == 0;
	}
}
