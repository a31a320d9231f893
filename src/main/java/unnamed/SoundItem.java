/*
 * Offers five volume steps as a choice and converts between a percentage level and the choice
 * index.
 */
package unnamed;

/**
 * The volume choice: off, 25, 50, 75 or 100 percent.
 */
public class SoundItem extends ChoiceItem {

	public SoundItem(String name, String label) {
		super(name, label, new String[] {"0%", "25%", "50%", "75%", "100%"}, null);
	}

	public void setLevel(int level) {
		// Integer division rounds down to a step, so 60 selects index 2, which is 50%.
		setSelectedIndex(level / 25);
	}

	public int getLevel() {
		return getMenu().getSelectedIndex() * 25;
	}
}
