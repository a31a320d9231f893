package unnamed;

/**
 * A file or folder row of the file explorer, which this host does not offer.
 */
public class FileItem {

	private final boolean file;

	public FileItem(boolean file) {
		this.file = file;
	}

	public boolean isFile() {
		return file;
	}
}
