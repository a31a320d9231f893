package unnamed;

/**
 * An event: a soft key, a menu entry or the result of a job.
 */
public class StatusEvent {

	private final Object source;
	private final int id;
	private final String label;
	private final Object data;

	public StatusEvent(Object source, int id, String label) {
		this(source, id, label, null);
	}

	public StatusEvent(Object source, int id, String label, Object data) {
		this.source = source;
		this.id = id;
		this.label = label;
		this.data = data;
	}

	public Object getSource() {
		return source;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public Object getData() {
		return data;
	}
}
