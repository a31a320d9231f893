package unnamed;

import javax.microedition.lcdui.Graphics;

import com.ralnerex.messenger.Session;

/**
 * The title bar; expanded, it shows the user's own status.
 */
public final class Header {

	private final MainScreen host;
	private String title = "";
	private boolean visible;
	private boolean expanded;
	private Session session;
	private int height;

	public Header(MainScreen host) {
		this.host = host;
		relayout();
	}

	public void relayout() {
		height = Panel.FONT.getHeight() + 6;
	}

	public int getHeight() {
		return visible ? height : 0;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Handles a game action while expanded; returns true when it was not consumed.
	 */
	public boolean handleAction(int gameAction) {
		if (expanded && gameAction == 8) {
			host.syncSettings();
			host.setAndShow("settings_ea", "edit_presence");
			return false;
		}
		return true;
	}

	/**
	 * Paints the bar; returns true so that the caller clips below it.
	 */
	public boolean paintHeader(Graphics g) {
		int w = Device.width();
		g.setColor(expanded ? 0x3366cc : 0x204080);
		g.fillRect(0, 0, w, height);
		g.setColor(0xffffff);
		String s = expanded && session != null ? session.getStatusMessage(true) : host.resources.text(title);
		Panel.drawMarkup(g, s, 4, 3);
		return true;
	}
}
