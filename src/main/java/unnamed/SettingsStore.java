/*
 * Keeps named ints, strings and string tables in memory and stores them as one binary file. The
 * constructor loads the file, the getters and setters work on the in-memory table, and save()
 * writes the whole table back. Each record is a UTF key, a type byte (0 int, 1 string, 2 table)
 * and the value. A table is stored as a count followed by UTF key/value pairs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named values (ints, strings and tables of strings) kept in a private file.
 */
public class SettingsStore {

	private final String storeName;
	private final Hashtable values = new Hashtable();

	public SettingsStore(String storeName) {
		this.storeName = storeName;
		byte[] data = FileUtils.readFile(storeName);
		try {
			// A missing file is read from a four-byte buffer, so readInt yields a count of zero
			// and the store starts empty.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[4] : data));
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				int type = in.readByte();
				if (type == 0) {
					values.put(key, new Integer(in.readInt()));
				} else if (type == 1) {
					values.put(key, in.readUTF());
				} else {
					Hashtable t = new Hashtable();
					for (int m = in.readInt(); m > 0; m--) {
						t.put(in.readUTF(), in.readUTF());
					}
					values.put(key, t);
				}
			}
		} catch (IOException e) {
			// A truncated or malformed file discards even the entries already read, leaving an
			// empty store.
			values.clear();
		}
	}

	public int getInt(String key, int defaultValue) {
		Object o = values.get(key);
		// A missing key or a value of another type gives the default, and the getters below give
		// null in that case.
		return o instanceof Integer ? ((Integer) o).intValue() : defaultValue;
	}

	public void putInt(String key, int value) {
		values.put(key, new Integer(value));
	}

	public String getString(String key) {
		Object o = values.get(key);
		return o instanceof String ? (String) o : null;
	}

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public Hashtable getTable(String key) {
		Object o = values.get(key);
		return o instanceof Hashtable ? (Hashtable) o : null;
	}

	public void putTable(String key, Hashtable table) {
		values.put(key, table);
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The record count comes first, so the loader knows how many records follow.
			out.writeInt(values.size());
			for (Enumeration e = values.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				Object o = values.get(key);
				out.writeUTF(key);
				if (o instanceof Integer) {
					out.writeByte(0);
					out.writeInt(((Integer) o).intValue());
				} else if (o instanceof String) {
					out.writeByte(1);
					out.writeUTF((String) o);
				} else {
					Hashtable t = (Hashtable) o;
					out.writeByte(2);
					out.writeInt(t.size());
					for (Enumeration k = t.keys(); k.hasMoreElements();) {
						Object tk = k.nextElement();
						out.writeUTF(tk.toString());
						// Table keys and values are written as text, so anything that is not a
						// string comes back as a string after loading.
						out.writeUTF(String.valueOf(t.get(tk)));
					}
				}
			}
			// writeUTF rejects a string longer than 65535 encoded bytes, and then the catch skips
			// the whole save.
			FileUtils.writeFile(storeName, bytes.toByteArray());
		} catch (IOException e) {
			// nothing written
		}
	}
}
