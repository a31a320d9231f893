package unnamed;

import com.ralnerex.messenger.AccountType;
import com.ralnerex.messenger.Timestamp;

/**
 * A message of a chat.
 */
public class ChatMessage extends Panel {

	private final String text;
	private final Object sender;
	private final long created;
	/**
	 * 5/0 from a buddy (first of a run / continued), 4/3 mine, 2/1 offline (last / earlier),
	 * 6 a system notice, 7 another sender.
	 */
	private int direction;

	/**
	 * @param sender a String or Contact for a buddy, the Account for me, null for the system
	 * @param created the server time of an offline message, else -1
	 */
	public ChatMessage(String text, EventHandler handler, AccountType type, int direction, Object sender, long created) {
		super(null);
		this.text = text;
		this.direction = direction;
		this.sender = sender;
		this.created = created;
	}

	public Object getSender() {
		return sender;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setNode(Node node) {
		parent = node;
	}

	protected String display() {
		String name = sender instanceof Contact ? ((Contact) sender).getDisplayName()
				: sender instanceof Account ? ((Account) sender).getNickname() : String.valueOf(sender);
		if (direction == 6) {
			return "`c808080`" + text;
		}
		if (direction == 1 || direction == 2) {
			name += " (" + new Timestamp(created) + ")";
		} else if (direction != 4 && direction != 5) {
			return text;
		}
		return (direction == 4 ? "`c0000c0`" : "`cc00000`") + name + ":`c0`\n" + text;
	}
}
