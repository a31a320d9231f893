package unnamed;

/**
 * A check box with an icon that is grey while disabled, holding a value.
 */
public class ToggleItem extends CheckItem {

	private final Icon onIcon;
	private final Icon offIcon;
	private Object data;

	public ToggleItem(String name, String title, int style, Icon onIcon, Icon offIcon, ResultCallback listener) {
		super(name, title);
		this.onIcon = onIcon;
		this.offIcon = offIcon;
	}

	public void setTitle(String title) {
		label = title;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	protected String display() {
		return "`i" + (isEnabled() ? onIcon : offIcon) + "`" + super.display();
	}
}
