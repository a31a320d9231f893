/*
 * Shows one post as the poster's name followed by its text.
 */
package unnamed;

import com.ralnerex.messenger.AppHolder;

/**
 * A row of the lifestream: who posted what.
 */
public class LifestreamItem extends Panel {

	private final LifestreamPost post;

	public LifestreamItem(LifestreamPost post) {
		super("post");
		this.post = post;
	}

	public LifestreamPost getPost() {
		return post;
	}

	protected String display() {
		// Uses the contact's display name when the application's contact list finds the buddy on
		// that account, else the raw buddy id.
		Contact c = AppHolder.getInstance().getContactList().findContact(post.buddy, post.account);
		return "`cc00000`" + (c == null ? post.buddy : c.getDisplayName()) + ":`c0` " + post.text;
	}
}
