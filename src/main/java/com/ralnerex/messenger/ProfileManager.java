/*
 * Creates a contact's profile on first request and returns that same object afterwards, keyed by
 * the contact.
 */
package com.ralnerex.messenger;

import java.util.Hashtable;

import unnamed.Contact;
import unnamed.Profile;

/**
 * One profile per contact.
 */
public final class ProfileManager {

	private final Hashtable profiles = new Hashtable();

	public Profile getProfile(Contact contact) {
		Profile p = (Profile) profiles.get(contact);
		if (p == null) {
			p = new Profile(contact);
			profiles.put(contact, p);
		}
		return p;
	}
}
