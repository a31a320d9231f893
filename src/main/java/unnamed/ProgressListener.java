package unnamed;

/**
 * Receives the progress of a download, 0-100.
 */
public interface ProgressListener {

	void setProgress(int percent);
}
