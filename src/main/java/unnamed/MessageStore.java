package unnamed;

import com.ralnerex.messenger.ChatSession;

/**
 * The node of a chat: its items are the messages.
 */
public class MessageStore extends Node {

	public MessageStore(String name) {
		super(name);
	}

	public void setSession(ChatSession session) {
		owner = session;
	}

	/**
	 * Sets the tab title, and the short one shown while another tab is current.
	 */
	public void setTitles(String title, String shortTitle) {
		label = title;
		this.shortTitle = shortTitle;
	}
}
