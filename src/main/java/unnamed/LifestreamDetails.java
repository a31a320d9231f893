/*
 * Shows one post as buddy, time and text on three lines, cut to its first 40 characters when FIRE
 * has collapsed it.
 */
package unnamed;

import com.ralnerex.messenger.Timestamp;

/**
 * The whole of one lifestream update; FIRE expands or collapses it.
 */
public class LifestreamDetails extends Panel {

	private LifestreamPost post;
	private boolean expanded = true;

	public LifestreamDetails(String name) {
		super(name);
	}

	public void setPost(LifestreamPost post) {
		this.post = post;
		// A new post always opens expanded.
		expanded = true;
	}

	public boolean isExpanded() {
		return expanded;
	}

	protected String display() {
		if (post == null) {
			return "";
		}
		String s = post.buddy + "\n" + new Timestamp(post.time) + "\n" + post.text;
		// A 55-character string collapses to its first 40 characters plus "..."; shorter ones show
		// whole either way.
		return expanded || s.length() < 40 ? s : s.substring(0, 40) + "...";
	}

	public boolean handleKey(int keyCode, int gameAction) {
		if (gameAction != 8) {
			return true;
		}
		expanded = !expanded;
		com.ralnerex.messenger.AppHolder.getInstance().getMainScreen().refreshSoftKeys();
		return false;
	}
}
