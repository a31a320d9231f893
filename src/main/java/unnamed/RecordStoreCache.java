/*
 * Persists byte arrays in a device record store, one record per key derived from a URL. Each
 * record holds the key, a last-used timestamp, a length and the data. save refuses keys already
 * stored and now and then trims the store by deleting the first tenth of records in comparator
 * order. load returns the data and rewrites the record with a fresh timestamp. Every helper opens
 * the store by name, creating it if absent, and closes it before returning; record-store errors
 * are swallowed, so callers see null, false or zero instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreCache {

	private int writeCount;
	private int threshold;
	private final String storageName;

	public RecordStoreCache(int threshold, String prefix) {
		this.threshold = threshold;
		this.storageName = prefix;
	}

	public final boolean save(String url, byte[] data) {
		String key;

		// Returns false when the URL gives no key, data is null, or a record with this key already
		// exists, so an existing record is never overwritten here.
		if ((key = StringUtil.toKey(url)) == null ||
				data == null ||
				exists(key)) {
			return false;
		}

		// every tenth write, drop a tenth of the records once the store is too large
		if (writeCount++ % 10 == 0 && getStoreSize() > threshold) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storageName, true);
				RecordEnumeration enumeration = store.enumerateRecords(null, new CacheRecordComparator(), false);
				int size = enumeration.numRecords();
				// The integer percentage rounds down, so 25 records delete 2 and fewer than 10
				// records delete none.
				int toDelete = size * 10 / 100;
				while (enumeration.hasNextElement() && toDelete > 0) {
					store.deleteRecord(enumeration.nextRecordId());
					toDelete--;
				}
			} catch (RecordStoreException ex) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex1) {
				}
			}
		}

		try {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(storageName, true);
				byte[] rs = encodeRecord(key, data, System.currentTimeMillis());
				// A RecordStoreException here is ignored and save still reports true.
				store.addRecord(rs, 0, rs.length);
			} catch (RecordStoreException ex) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex1) {
				}
			}
		} catch (IOException ex) {
			// An encoding failure removes any records stored under this key.
			deleteRecords(key);
		}
		return true;
	}

	public final byte[] load(String url) {
		byte[] result = null;
		// Returns null for a URL that gives no key or for a key with no stored record.
		String key = StringUtil.toKey(url);
		if (key != null) {
			try {
				result = readRecord(key);
			} catch (IOException ex) {
				deleteRecords(key);
			}
		}
		return result;
	}

	private boolean exists(String key) {
		boolean result = false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storageName, true);
			RecordEnumeration enumeration = store.enumerateRecords(new CacheKeyFilter(key), null, false);
			// Any matching record counts, using the same key filter as readRecord and
			// deleteRecords.
			result = enumeration.numRecords() > 0;
		} catch (RecordStoreException ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex1) {
			}
		}
		return result;
	}

	private long getStoreSize() {
		long size = 0;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storageName, true);
			// getSize reports the bytes the store occupies, which save compares against threshold.
			size = store.getSize();
		} catch (RecordStoreException ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex1) {
			}
		}
		return size;
	}

	private void deleteRecords(String key) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storageName, true);
			RecordEnumeration enumeration = store.enumerateRecords(new CacheKeyFilter(key), null, false);
			// Removes every record matching the key, not just the first.
			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}
		} catch (RecordStoreException ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex1) {
			}
		}
	}

	private byte[] readRecord(String key) throws IOException {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storageName, true);
			RecordEnumeration enumeration = store.enumerateRecords(new CacheKeyFilter(key), null, false);
			// Only the first matching record is read when several share the key.
			if (enumeration.hasNextElement()) {
				int recordId = enumeration.nextRecordId();
				data = decodeRecord(store.getRecord(recordId));
				try {
					// Rewriting with the current time refreshes the record's timestamp; any
					// exception from this step is ignored and the decoded data is still returned.
					byte[] rsc = encodeRecord(key, data, System.currentTimeMillis());
					store.setRecord(recordId, rsc, 0, rsc.length);
				} catch (Exception e) {
				}
			}
		} catch (RecordStoreException ex) {
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException ex1) {
			}
		}
		return data;
	}

	private static byte[] encodeRecord(String key, byte[] data, long timestamp) throws IOException {
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			// Layout is a modified-UTF key, an 8-byte timestamp, a 4-byte length, then the bytes;
			// decodeRecord reads the same fields in this order.
			dos.writeUTF(key);
			dos.writeLong(timestamp);
			dos.writeInt(data.length);
			dos.write(data, 0, data.length);
			return bos.toByteArray();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException ex1) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ex2) {
				}
			}
		}
	}

	private static byte[] decodeRecord(byte[] value) {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		byte[] data = null;
		try {
			bis = new ByteArrayInputStream(value);
			dis = new DataInputStream(bis);
			// The key and timestamp are read only to skip past them.
			dis.readUTF();
			dis.readLong();
			int size = dis.readInt();
			data = new byte[size];
			dis.read(data, 0, data.length);
		} catch (IOException e) {
		} finally {
			try {
				dis.close();
			} catch (IOException ex1) {
			}
			try {
				bis.close();
			} catch (IOException ex2) {
			}
		}
		// Null if the header fields could not be read.
		return data;
	}
}
