package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.AccountType;
import com.ralnerex.messenger.AppHolder;

/**
 * A message showing a picture, given or fetched from an http:// URL.
 */
public class ImageMessage extends ChatMessage {

	private final Image image;
	private final String url;
	private boolean loaded;

	public ImageMessage(EventHandler handler, AccountType type, int direction, Object sender, long created, Image image) {
		super("", handler, type, direction, sender, created);
		this.image = image;
		this.url = null;
		loaded = true;
	}

	public ImageMessage(EventHandler handler, AccountType type, int direction, Object sender, long created, String url) {
		super(url, handler, type, direction, sender, created);
		this.image = null;
		this.url = url;
	}

	/**
	 * Whether the text holds an http:// link to a picture.
	 */
	public static boolean isImageUrl(String text) {
		int i = text.indexOf("http://");
		if (i < 0) {
			return false;
		}
		String u = text.substring(i).toLowerCase();
		return u.endsWith(".png") || u.endsWith(".jpg") || u.endsWith(".gif");
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Starts fetching the picture; it shows once the image cache has it.
	 */
	public void load() {
		loaded = true;
		picture();
	}

	private Image picture() {
		return image != null ? image : AppHolder.getInstance().getImageCache().getImage(url);
	}

	protected int measure() {
		return super.measure() + (loaded ? picture().getHeight() + 2 : 0);
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (loaded) {
			g.drawImage(picture(), posX + 2, posY + height - picture().getHeight() - 2, TOP_LEFT);
		}
	}
}
