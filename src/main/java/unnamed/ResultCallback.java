package unnamed;

/**
 * Receives the result of a background job.
 */
public interface ResultCallback {

	void onResult(StatusEvent event);
}
