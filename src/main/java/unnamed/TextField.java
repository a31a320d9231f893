/*
 * Shows a label with its text below it and edits the text in a separate system TextBox. FIRE on an
 * editable field opens the box. The command listener then copies the text back on OK, marks the
 * field modified, and returns to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppMIDlet;

/**
 * A labelled text; FIRE edits it in a TextBox.
 */
public class TextField extends Panel implements CommandListener {

	private final TextEditor editor = new TextEditor();
	private final int constraints;
	/**
	 * Every mode other than 2 is editable.
	 */
	private int mode;
	/**
	 * Only OK sets the flag. Clearing it is left to callers through setModified.
	 */
	private boolean modified;
	/**
	 * The OK command is kept so that commandAction can tell it apart from Cancel by identity.
	 */
	private Command ok;

	/**
	 * @param constraints the lcdui TextField constraints, e.g. PASSWORD
	 */
	public TextField(String name, String label, int constraints) {
		super(name);
		this.label = label;
		this.constraints = constraints;
	}

	public TextEditor getEditor() {
		return editor;
	}

	public String getText() {
		return editor.getText();
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isEditable() {
		return mode != 2;
	}

	/**
	 * 0 editable, 2 locked.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	protected String display() {
		String t = getText();
		if ((constraints & javax.microedition.lcdui.TextField.PASSWORD) != 0) {
			// A password shows at most eight stars, so 12 characters show 8 and 3 characters show
			// 3, hiding the true length.
			t = "********".substring(0, Math.min(8, t.length()));
		}
		return super.display() + "\n" + t;
	}

	public boolean handleKey(int keyCode, int gameAction) {
		// Keys other than FIRE, and any key on a locked field, return true so they are passed on.
		if (gameAction != 8 || !isEditable()) {
			return true;
		}
		// The box title is the plain label, and the text is limited to 256 characters with the
		// field's own constraints.
		TextBox box = new TextBox(super.display(), getText(), 256, constraints);
		ok = new Command(resources.text("%TXT_OK%"), Command.OK, 1);
		box.addCommand(ok);
		box.addCommand(new Command(resources.text("%TXT_CANCEL%"), Command.CANCEL, 2));
		box.setCommandListener(this);
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(box);
		return false;
	}

	public void commandAction(Command c, Displayable d) {
		if (c == ok) {
			setText(((TextBox) d).getString());
			modified = true;
		}
		// Both OK and Cancel return to the canvas and refresh the soft keys.
		Display.getDisplay(AppMIDlet.getInstance()).setCurrent(AppHolder.getInstance().getCanvas());
		AppHolder.getInstance().getMainScreen().refreshSoftKeys();
	}
}
