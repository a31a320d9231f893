package unnamed;

/**
 * Receives the events of soft keys, menus and popups.
 */
public interface EventHandler {

	void handleEvent(StatusEvent event);
}
