package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordComparator;

/**
 * Orders cache records by their timestamp, oldest first.
 */
final class CacheRecordComparator implements RecordComparator {

	public int compare(byte[] rec1, byte[] rec2) {
		long t1 = timestampOf(rec1);
		long t2 = timestampOf(rec2);
		if (t1 < t2) {
			return RecordComparator.PRECEDES;
		}
		if (t1 > t2) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.EQUIVALENT;
	}

	// Reads the timestamp after the key; unreadable records count as oldest.
	private static long timestampOf(byte[] record) {
		if (record == null) {
			return Long.MIN_VALUE;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
		try {
			dis.readUTF();
			return dis.readLong();
		} catch (IOException ex) {
			return Long.MIN_VALUE;
		} finally {
			try {
				dis.close();
			} catch (IOException ex1) {
			}
		}
	}
}
