package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence state; states are compared by identity.
 */
public final class Presence {

	private static final Vector ALL = new Vector();

	public static final Presence ONLINE = new Presence("online");
	public static final Presence AWAY = new Presence("away");
	public static final Presence BUSY = new Presence("busy");
	public static final Presence INVISIBLE = new Presence("invisible");
	public static final Presence OFFLINE = new Presence("offline");

	private final String name;

	private Presence(String name) {
		this.name = name;
		ALL.addElement(this);
	}

	/**
	 * The presences a network offers; null for those of all networks.
	 */
	public static Enumeration filter(AccountType type) {
		return ALL.elements();
	}

	public String getName() {
		return name;
	}
}
