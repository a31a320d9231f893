package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Ticker;

import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatSession;

/**
 * The text box in which a message to a chat is typed (panel 1, edittext).
 */
public class InputScreen extends TextBox implements CommandListener {

	private final EventHandler handler;
	private final Command send;
	private Node target;

	public InputScreen(EventHandler handler, ContactTree contacts) {
		super("", "", 1000, javax.microedition.lcdui.TextField.ANY);
		this.handler = handler;
		send = new Command(AppSettings.getInstance().text("%TXT_SEND%"), Command.OK, 1);
		addCommand(send);
		addCommand(new Command(AppSettings.getInstance().text("%TXT_BACK%"), Command.BACK, 2));
		setCommandListener(this);
	}

	/**
	 * Starts a new message to the chat of that node.
	 */
	public void open(Node target, String text) {
		this.target = target;
		setString(text);
		setTicker(null);
		setTitle(((ChatSession) target.getOwner()).getUserId());
	}

	/**
	 * The chat's conference id or the user id it talks to.
	 */
	public String getTargetId() {
		ChatSession chat = (ChatSession) target.getOwner();
		return chat.getId() != null ? chat.getId() : chat.getUserId();
	}

	public Contact getRecipient() {
		return ((ChatSession) target.getOwner()).getContact();
	}

	/**
	 * Shows a message that came in from the chat while typing.
	 */
	public void showIncoming(String text) {
		setTicker(new Ticker(text));
	}

	/**
	 * Send hands the text and the chat node on as SEND (23); Back (25) returns to the chat.
	 */
	public void commandAction(Command c, Displayable d) {
		handler.handleEvent(new StatusEvent(this, c == send ? 23 : 25, getString(), target));
	}
}
