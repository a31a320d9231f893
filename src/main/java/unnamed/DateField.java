package unnamed;

/**
 * A date typed as YYYY-MM-DD.
 */
public class DateField extends TextField {

	public DateField(String name, String label) {
		super(name, label, javax.microedition.lcdui.TextField.ANY);
	}
}
