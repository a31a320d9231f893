package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.Account;
import unnamed.ChatMessageStore;
import unnamed.Contact;
import unnamed.MenuAction;
import unnamed.MessageStore;
import unnamed.Profile;
import unnamed.ProfileItem;

/**
 * A chat session in progress - account, ID, messages, participants, etc.
 */
public final class ChatSession {

	private final String userId;
	private final Account buddy;
	/**
	 * Set once a participant has been added to this session.
	 */
	private boolean dirty;
	private String title;
	private String id;
	private final Contact contact;
	private final Vector participants;
	private final MessageStore messageStore;
	private final Vector items;
	private final Vector menuItems;

	/**
	 * Creates a chat session and initializes it with message store and other
	 * items
	 */
	public ChatSession(String userId, Account buddy, String title) {
		this.userId = userId;
		this.buddy = buddy;
		this.title = title;
		// contact is null when the user is not in the contact list, and then the profile item
		// below is never added.
		this.contact = AppHolder.getInstance().getContactList().findContact(userId, buddy);
		this.id = null;
		participants = new Vector();
		messageStore = new ChatMessageStore(userId);
		messageStore.setSession(this);

		if (this.contact != null && AppHolder.getInstance().getConfig().isProfileEnabled() && AppHolder.getInstance().getSettings().isShowDp()) {
			Profile mutualProfile = AppHolder.getInstance().getProfileManager().getProfile(this.contact);
			if (mutualProfile != null) {
				messageStore.addItem(new ProfileItem(mutualProfile, AppHolder.getInstance().getImageCache()));
			}
		}

		items = messageStore.getItems();
		menuItems = new Vector();

		MenuAction clearAction = new MenuAction("", "", null);
		clearAction.setMessageStore(messageStore);
		menuItems.addElement(clearAction);
		updateTitle();
	}

	private void updateTitle() {
		String buddyText;
		String contractedBuddyText;

		if (participants.size() > 1) {
			// With more than one participant, the count replaces the title. For example, three
			// participants give "(3)".
			buddyText = "`i" + buddy.getType().getIconName() + "``c0` (" + participants.size() + ")";
			contractedBuddyText = "`c0`(" + participants.size() + ")";
		} else {
			// Titles are cut to 5 characters for the full text and to 3 for the contracted one.
			// For example, "Alexander" gives "Alexa" and "Ale", and shorter titles stay whole.
			// title must not be null.
			String contractedTitle = (title.length() < 5) ? title : title.substring(0, 5);
			buddyText = "`i" + buddy.getType().getIconName() + "``c0` " + contractedTitle;
			String contractedShortTitle = (title.length() < 3) ? title : title.substring(0, 3);
			contractedBuddyText = "`c0`" + contractedShortTitle;
		}
		messageStore.setTitles(buddyText, contractedBuddyText);
	}

	/**
	 * Adds a participant to chat.
	 */
	public final boolean addParticipant(String participant, String sessionId) {
		// dirty is set on every call, even when the participant was already present.
		dirty = true;
		boolean contactAdded = false;

		// A duplicate participant is ignored, and the call then returns false.
		if (!participants.contains(participant)) {
			participants.addElement(participant);
			contactAdded = true;
		}

		// remember the session ID when one is given
		if (sessionId != null) {
			id = sessionId;
		}

		updateTitle();
		return contactAdded;
	}

	/**
	 * Removes a participant while chatting.
	 */
	public final void removeParticipant(String participant) {
		participants.removeElement(participant);

		// set the title if it's a one-to-one now
		if (participants.size() == 1) {
			// The title falls back to the raw user ID when no contact matches. With zero
			// participants left, the title is kept as it was.
			String userId = (String) participants.firstElement();
			Contact c = AppHolder.getInstance().getContactList().findContact(userId, buddy);
			title = (c != null) ? c.getDisplayName() : userId;
		}

		updateTitle();
	}

	/**
	 * Returns the session id.
	 */
	public final String getId() {
		return id;
	}

	/**
	 * Returns the user id for this session.
	 */
	public final String getUserId() {
		return userId;
	}

	/**
	 * Returns a list of participating user IDs.
	 */
	public final Vector getParticipants() {
		return participants;
	}

	/**
	 * Returns the message store (messages List).
	 */
	public final MessageStore getNode() {
		return messageStore;
	}

	/**
	 * Returns the account this session runs on.
	 */
	public final Account getAccount() {
		return buddy;
	}

	/**
	 * Sets the new title for this session.
	 */
	public final void setTitle(String value) {
		title = value;
		updateTitle();
	}

	/**
	 * Returns a vector of this session's items (message store).
	 */
	public final Vector getMessages() {
		return items;
	}

	/**
	 * Returns a vector of this session's menu items.
	 */
	public final Vector getMenuItems() {
		return menuItems;
	}

	/**
	 * Returns the contact.
	 */
	public final Contact getContact() {
		return contact;
	}

	/**
	 * Whether a participant has been added to this session.
	 */
	public final boolean isDirty() {
		return dirty;
	}
}
