package unnamed;

/**
 * What the profile view shows of a contact.
 */
public class Profile {

	private final Contact contact;

	public Profile(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}
}
