/*
 * Shows one read-only, non-focusable block of text held in the label.
 */
package unnamed;

/**
 * A block of text.
 */
public class TextItem extends Panel {

	public TextItem(String name, String text) {
		super(name);
		label = text;
		setFocusable(false);
	}

	public String getText() {
		// The text returns display(), so subclass formatting applies.
		return display();
	}

	public void setText(String text) {
		label = text;
	}
}
