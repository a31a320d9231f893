/*
 * Shows its label followed by the participants of the ChatSession that owns the store;
 * setMessageStore must come before display.
 */
package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.ChatSession;

/**
 * The row of a chat's participants view: lists who takes part.
 */
public class MenuAction extends Panel {

	private MessageStore store;

	public MenuAction(String name, String label, ResultCallback listener) {
		super(name);
		this.label = label;
	}

	public void setMessageStore(MessageStore store) {
		this.store = store;
	}

	protected String display() {
		Vector v = ((ChatSession) store.getOwner()).getParticipants();
		StringBuffer sb = new StringBuffer(super.display());
		for (int i = 0; i < v.size(); i++) {
			// No newline goes before the first participant, so it directly follows the label text.
			sb.append(i == 0 ? "" : "\n").append(v.elementAt(i));
		}
		return sb.toString();
	}
}
