/*
 * Describes each IM network by a name and a bit mask of features, and adds every instance to a
 * shared list in creation order, so elements() yields NONE, SYSTEM, then the five networks of the
 * static block. Each supports method tests one bit of the mask.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An IM network and what it supports.
 */
public final class AccountType {

	/**
	 * Must be declared before the constants below, because static fields start in text order and
	 * each constructor appends to this list.
	 */
	private static final Vector TYPES = new Vector();

	public static final AccountType NONE = new AccountType("none", 0);
	public static final AccountType SYSTEM = new AccountType("ralnerex", 0);
	static {
		new AccountType("msn", 127);
		new AccountType("yahoo", 62);
		// 12 is 8 plus 4, so this network offers only blocking and offline messages, while 127
		// above sets all seven bits.
		new AccountType("gtalk", 12);
		new AccountType("facebook", 25);
		new AccountType("aim", 46);
	}

	private final String name;
	/** 1 lifestream, 2 conference, 4 blocking, 8 offline messages, 16 delete, 32 nudge, 64 nickname. */
	private final int features;

	private AccountType(String name, int features) {
		this.name = name;
		this.features = features;
		TYPES.addElement(this);
	}

	/**
	 * All networks, NONE first.
	 */
	public static Enumeration elements() {
		return TYPES.elements();
	}

	public String getName() {
		return name;
	}

	public String getIconName() {
		return name;
	}

	public boolean supportsLifestream() {
		return (features & 1) != 0;
	}

	public boolean supportsConference() {
		return (features & 2) != 0;
	}

	public boolean supportsBlocking() {
		return (features & 4) != 0;
	}

	public boolean supportsOfflineMessages() {
		return (features & 8) != 0;
	}

	public boolean supportsDelete() {
		return (features & 16) != 0;
	}

	/**
	 * @param multiUser whether the chat has more than one participant
	 */
	public boolean supportsNudge(boolean multiUser) {
		return (features & 32) != 0 && !multiUser;
	}

	public boolean supportsNickname() {
		return (features & 64) != 0;
	}
}
