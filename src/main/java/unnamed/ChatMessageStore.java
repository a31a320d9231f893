package unnamed;

/**
 * The message store of one chat, named by the user id it talks to.
 */
public class ChatMessageStore extends LifestreamBuddyList {

	public ChatMessageStore(String userId) {
		super(userId);
	}
}
