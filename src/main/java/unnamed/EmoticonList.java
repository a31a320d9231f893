package unnamed;

/**
 * The emoticon codes that ship with the application, one a row.
 */
public class EmoticonList extends Panel {

	private Object target;

	public EmoticonList(String name, String codes) {
		super(name);
		setFocusable(false);
		int s = 0;
		while (s < codes.length()) {
			int e = codes.indexOf(' ', s);
			if (e < 0) {
				e = codes.length();
			}
			Panel p = new Panel(codes.substring(s, e));
			p.label = p.getName();
			addItem(p);
			s = e + 1;
		}
	}

	/**
	 * The set ships in the jar, so nothing needs downloading.
	 */
	public boolean needsDownload() {
		return false;
	}

	/**
	 * The chat to send the chosen emoticon to, or null to insert it into the text being typed.
	 */
	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
