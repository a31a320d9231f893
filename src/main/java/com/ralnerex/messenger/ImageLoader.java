package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads images for an ImageCache on one background thread, one at a time,
 * from the record store or else over HTTP.
 */
final class ImageLoader {

	// Images larger than this many bytes count as failed.
	private static final int MAX_IMAGE_SIZE = 100000;

	private final ImageCache cache;

	// URLs waiting to be loaded, in request order; also the worker's lock.
	private final Vector queue = new Vector();

	// URLs queued or being loaded, guarded by queue.
	private final Hashtable pending = new Hashtable();

	// URLs fetched over HTTP successfully; only used by the worker thread.
	private final Hashtable fetched = new Hashtable();

	private Thread worker;

	ImageLoader(ImageCache cache) {
		this.cache = cache;
	}

	/**
	 * Queues url for loading unless it is already queued; starts the loader
	 * thread on the first request.
	 */
	void requestImage(String url) {
		if (url == null) {
			return;
		}
		// The check and the queueing are one step under the lock, so a URL is never queued twice
		// while pending.
		synchronized (queue) {
			if (pending.containsKey(url)) {
				return;
			}
			pending.put(url, url);
			queue.addElement(url);
			// Only one worker is ever started, on the first request; it never ends.
			if (worker == null) {
				worker = new Thread() {
					public void run() {
						processQueue();
					}
				};
				worker.start();
			}
			// Wakes the worker if it waits on an empty queue.
			queue.notify();
		}
	}

	// The loader thread: loads queued URLs in order, waiting when idle.
	private void processQueue() {
		while (true) {
			String url;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						// An interrupt does not stop the worker; it waits again.
						queue.wait();
					} catch (InterruptedException ex) {
					}
				}
				url = (String) queue.elementAt(0);
				queue.removeElementAt(0);
			}

			// The lock is released before loading, so new requests queue while a download runs.
			byte[] data = null;
			try {
				data = ImageCache.getRecordStore(cache).load(url);
				// a URL fetched once is not fetched again, only reloaded from the store
				if (data == null && !fetched.containsKey(url)) {
					data = fetch(url);
					if (data != null) {
						fetched.put(url, url);
						ImageCache.getRecordStore(cache).save(url, data);
					}
				}
				if (data != null) {
					ImageCache.storeAndNotify(cache, url, data);
				}
			} catch (RuntimeException ex) {
				// a malformed or non-HTTP URL fails like any other fetch
			} finally {
				// the URL may be requested again later
				synchronized (queue) {
					pending.remove(url);
				}
			}
		}
	}

	// GETs url; returns its bytes on HTTP 200, else null.
	private static byte[] fetch(String url) {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(HttpConnection.GET);
			// getLength() is -1 when no length is sent, which passes this check; the read loop
			// below then enforces the limit.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK ||
					connection.getLength() > MAX_IMAGE_SIZE) {
				return null;
			}
			in = connection.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int total = 0;
			int read;
			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				total += read;
				// E.g. a body of 100001 bytes fails here after its last read.
				if (total > MAX_IMAGE_SIZE) {
					return null;
				}
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		} catch (SecurityException ex) {
			// the user denied network access
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex1) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ex2) {
				}
			}
		}
	}
}
