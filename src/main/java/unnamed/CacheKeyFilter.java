package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Matches cache records whose key (the leading UTF field) equals a given key.
 */
final class CacheKeyFilter implements RecordFilter {

	private final String key;

	CacheKeyFilter(String key) {
		this.key = key;
	}

	public boolean matches(byte[] candidate) {
		if (candidate == null) {
			return false;
		}
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(candidate));
		try {
			return dis.readUTF().equals(key);
		} catch (IOException ex) {
			// unreadable records never match
			return false;
		} finally {
			try {
				dis.close();
			} catch (IOException ex1) {
			}
		}
	}
}
