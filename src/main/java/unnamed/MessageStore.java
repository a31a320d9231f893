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
	 * Shows other items: the participants view instead of the messages.
	 */
	public void setItems(java.util.Vector items) {
		this.items = items;
	}

	/**
	 * Sets the tab title, and the short one shown while another tab is current.
	 */
	public void setTitles(String title, String shortTitle) {
		label = title;
		this.shortTitle = shortTitle;
	}
}
