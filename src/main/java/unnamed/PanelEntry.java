/*
 * Builds one panel of the main screen from the layout resource, reading it line by line as a small
 * state machine. A panel or menu line whose name matches the key creates the panel, and the next
 * such line stops the reading. In between, node lines add tabs, screen and emoticon lines add
 * containers to the current tab, and any other line adds an item to the current container. The
 * panel keeps a remembered focus item, found lazily by walking the panel's items.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppSettings;

/**
 * One panel of MainScreen, built from its lines of the layout resource, with its title and focus.
 */
public final class PanelEntry {

	private Panel panel;
	private Panel focus;
	private String title = "";

	public PanelEntry(String key, EventHandler handler) {
		// Blank lines and lines that start with '#' are skipped below. Every line before the
		// matching section is ignored because panel stays null until the key is found.
		Vector lines = split(AppSettings.getInstance().readResource("/layout.txt"), '\n');
		Panel container = null;
		SubMenu node = null;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			// The appended bars guarantee at least four fields. For example, "text|nick|Name"
			// gives "text", "nick", "Name" and empty options.
			Vector f = split(line + "|||", '|');
			String kind = (String) f.elementAt(0), name = (String) f.elementAt(1), label = (String) f.elementAt(2);
			String options = (String) f.elementAt(3);
			if ("panel".equals(kind) || "menu".equals(kind)) {
				// A second section header means the requested section is finished, so reading
				// stops.
				if (panel != null) {
					break;
				}
				if (key.equals(name)) {
					title = label;
					// The panel is also the first container, so items listed before any node or
					// screen line go straight into it.
					panel = container = "menu".equals(kind) ? new MenuPanel(key) : new PlainPanel(key);
				}
			} else if (panel == null) {
				continue;
			} else if ("node".equals(kind)) {
				node = new SubMenu(name);
				node.label = label;
				panel.addItem(node);
			} else if ("screen".equals(kind) || "emoticons".equals(kind)) {
				container = "screen".equals(kind) ? new PlainPanel(name) : new EmoticonList(name, options);
				node.addItem(container);
			} else {
				container.addItem(item(kind, name, label, options, (ResultCallback) handler));
			}
		}
	}

	/**
	 * Unknown kinds fall through to a plain TextItem. For "text", the options are the numeric
	 * TextBox constraints, and empty options mean 0.
	 */
	private static Panel item(String kind, String name, String label, String options, ResultCallback listener) {
		if ("text".equals(kind)) {
			return new TextField(name, label, options.length() == 0 ? 0 : Integer.parseInt(options));
		} else if ("date".equals(kind)) {
			return new DateField(name, label);
		} else if ("choice".equals(kind)) {
			// Choice options are comma-separated, so "a, b" becomes {"a", "b"} after trimming.
			// Empty options give no choices.
			Vector v = options.length() == 0 ? new Vector() : split(options, ',');
			String[] o = new String[v.size()];
			v.copyInto(o);
			return new ChoiceItem(name, label, o, listener);
		} else if ("check".equals(kind)) {
			return new CheckItem(name, label);
		} else if ("command".equals(kind)) {
			return new CommandItem(name, label, 0, null);
		} else if ("sound".equals(kind)) {
			return new SoundItem(name, label);
		} else if ("picture".equals(kind)) {
			return new ProfileItem(null, AppHolder.getInstance().getImageCache());
		} else if ("details".equals(kind)) {
			return new LifestreamDetails(name);
		} else if ("textpanel".equals(kind)) {
			return new TextPanel(name, label);
		}
		return new TextItem(name, label);
	}

	/**
	 * Each piece is trimmed. A trailing separator yields a final empty piece, and a string without
	 * the separator yields one piece.
	 */
	private static Vector split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
			v.addElement(s.substring(start, i).trim());
			start = i + 1;
		}
		v.addElement(s.substring(start).trim());
		return v;
	}

	public Panel getPanel() {
		return panel;
	}

	/**
	 * The item focused last on this panel, at first its first focusable item.
	 */
	public Panel getFocus() {
		// The scan walks next(true) from the panel until it wraps back to it. If nothing is
		// focusable and visible, null is returned and the scan repeats on the next call.
		Panel p = panel;
		while (focus == null) {
			p = p.next(true);
			if (p == panel) {
				break;
			}
			if (p.isFocusable() && p.isVisible()) {
				focus = p;
			}
		}
		return focus;
	}

	public void setFocus(Panel panel) {
		focus = panel;
	}

	/**
	 * The title stays empty when the matching line has no label.
	 */
	public boolean isHeaderVisible() {
		return title.length() > 0;
	}

	public String getTitle() {
		return title;
	}
}
