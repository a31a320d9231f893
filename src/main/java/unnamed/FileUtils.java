package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Private files of the application, each kept in a record store of its own.
 */
public final class FileUtils {

	public static int getMaxFileSize() {
		return 64000;
	}

	public static boolean writeFile(String name, byte[] data) {
		try {
			try {
				RecordStore.deleteRecordStore("file_" + name);
			} catch (RecordStoreException e) {
				// not there yet
			}
			RecordStore rs = RecordStore.openRecordStore("file_" + name, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}

	/**
	 * The file's bytes, or null when there is none.
	 */
	public static byte[] readFile(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore("file_" + name, false);
			byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
			rs.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}
}
