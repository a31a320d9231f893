package unnamed;

import com.ralnerex.messenger.AppHolder;

/**
 * The lifestream tab's list of updates, newest first; the promo shows until the first one.
 */
public class LifestreamPanel extends Panel {

	private final SubMenu tab;

	public LifestreamPanel(String name, SubMenu parent, Object context) {
		super(name);
		this.tab = parent;
		this.context = context;
		setFocusable(false);
	}

	/**
	 * Adds an update in order of time, newest on top, keeping at most limit (-1 = all).
	 */
	public void addPost(LifestreamPost post, int limit) {
		int i = 0;
		while (i < items.size() && ((LifestreamItem) items.elementAt(i)).getPost().time > post.time) {
			i++;
		}
		// the server lists the recent updates again when the settings change
		if (i < items.size() && ((LifestreamItem) items.elementAt(i)).getPost().time == post.time) {
			return;
		}
		insert(new LifestreamItem(post), i);
		while (limit >= 0 && items.size() > limit) {
			items.removeElementAt(items.size() - 1);
		}
		if (!"lifestream_main".equals(tab.getActiveScreenName())) {
			tab.selectScreen("lifestream_main");
			MainScreen host = AppHolder.getInstance().getMainScreen();
			if (host.isLifestreamPanel("lifestream_main")) {
				host.focus(tab.getFocusedChild());
			}
		}
		invalidate();
	}
}
