package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.AppHolder;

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

	/**
	 * With direct text input on, a character key types into the input line.
	 */
	public boolean handleKey(int keyCode, int gameAction) {
		if (keyCode < 32 || !AppHolder.getInstance().getSettings().isDirectTextInput()) {
			return true;
		}
		input.setText(input.getText() + (char) keyCode);
		AppHolder.getInstance().getMainScreen().refreshSoftKeys();
		return false;
	}

	public void paint(Graphics g) {
		int line = AppHolder.getInstance().getSettings().isDirectTextInput() ? FONT.getHeight() + 4 : 0;
		height -= line;
		super.paint(g);
		height += line;
		if (line > 0) {
			g.setColor(0xeeeeee);
			g.fillRect(posX, posY + height - line, width, line);
			g.setColor(0);
			g.drawString(input.getText() + "_", posX + 2, posY + height - line + 2, TOP_LEFT);
		}
	}
}
