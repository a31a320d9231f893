/*
 * Draws a contact's picture at the left of the item and the contact's text lines to its right. The
 * picture comes from the image cache, keyed by a URL on the configured server. The text layout is
 * left to the base panel by narrowing the item's area while it paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.ImageCache;

/**
 * A contact's picture, name, address and status.
 */
public class ProfileItem extends Panel {

	private final ImageCache images;
	private Profile profile;

	public ProfileItem(Profile profile, ImageCache images) {
		super("picture");
		this.profile = profile;
		this.images = images;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}

	public Contact getContact() {
		return profile == null ? null : profile.getContact();
	}

	/**
	 * Only the user's own profile may be changed; contacts' are read-only.
	 */
	public boolean isEditable() {
		return false;
	}

	private String url() {
		Contact c = getContact();
		// The URL is null when there is no contact or the contact has no picture name.
		return c == null || c.picture == null || c.picture.length() == 0 ? null : AppConfig.getInstance().getServerUrl() + "/img/" + c.picture;
	}

	protected String display() {
		Contact c = getContact();
		// The lines are display name, address, presence name, and the status message when there is
		// one.
		return c == null ? "" : c.getDisplayName() + "\n" + c.getAddress() + "\n" + c.getPresence().getName()
				+ (c.statusMessage == null ? "" : "\n" + c.statusMessage);
	}

	/**
	 * The item is at least as tall as the picture plus a 4-pixel margin.
	 */
	protected int measure() {
		return Math.max(super.measure(), images.getImage(url()).getHeight() + 4);
	}

	public void paint(Graphics g) {
		int w = images.getImage(url()).getWidth() + 4;
		g.drawImage(images.getImage(url()), posX + 2, posY + 2, TOP_LEFT);
		// posX and width are shifted past the picture so that super.paint lays the text beside it,
		// then restored afterwards.
		posX += w;
		width -= w;
		super.paint(g);
		posX -= w;
		width += w;
	}
}
