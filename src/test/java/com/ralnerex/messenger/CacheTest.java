/*
 * Exercises three caches: an in-memory byte-array cache with a size limit, a record-store cache
 * keyed by user, and an image cache that fetches from the stub server and keeps what it got. The
 * record-store and image tests call Emulator.start first, because they need the running MIDlet and
 * server.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.MemoryCache;
import unnamed.RecordStoreCache;

public class CacheTest {

	@Test
	public void memoryCacheDropsTheOldestThirdPastItsSize() throws Exception {
		// With room for 9 and 11 puts, the asserts expect three entries to go: k1 to k3.
		MemoryCache cache = new MemoryCache(9);
		byte[][] values = new byte[11][];
		for (int i = 0; i < values.length; i++) {
			values[i] = new byte[1];
			if (i == 10) {
				// touched last, k0 outlives k1 to k3 at the eleventh put
				cache.get("k0");
			}
			cache.put("k" + i, values[i]);
			// Each put and the get of k0 then fall in different milliseconds, so their age order
			// is never a tie.
			Thread.sleep(2);
		}
		for (int i = 1; i < 4; i++) {
			assertNull(cache.get("k" + i));
		}
		for (int i = 4; i < values.length; i++) {
			assertSame(values[i], cache.get("k" + i));
		}
	}

	@Test
	public void recordStoreCacheKeepsOneRecordAKeyAndDropsTheOldest() throws Exception {
		Emulator.start();
		RecordStoreCache cache = new RecordStoreCache(1, "testcache");
		assertTrue(cache.save("user0", new byte[] {1, 2}));
		assertFalse(cache.save("user0", new byte[] {3}));
		for (int i = 1; i < 10; i++) {
			Thread.sleep(2);
			assertTrue(cache.save("user" + i, new byte[] {(byte) i}));
		}
		// Makes the load of user0 later than user9's save, so user1 becomes the oldest and is the
		// one dropped by the save of user10.
		Thread.sleep(2);
		assertArrayEquals(new byte[] {1, 2}, cache.load("user0"));
		cache.save("user10", new byte[] {10});
		assertNotNull(cache.load("user0"));
		assertNull(cache.load("user1"));
		assertNotNull(cache.load("user2"));
	}

	@Test
	public void imageCacheShowsTheDefaultThenTheFetchedPictureThenTheStoredOne() throws Exception {
		Emulator.start();
		String url = "http://127.0.0.1:" + Emulator.PORT + "/img/bob.png";
		ImageCache images = new ImageCache();
		// The first call returns a placeholder at once, the same one a null URL gives, and the
		// fetched picture replaces it later.
		Image blank = images.getImage(url);
		assertSame(blank, images.getImage(null));
		Emulator.waitFor(() -> images.getImage(url) != blank);

		Emulator.server.destroy();
		Emulator.server.waitFor();
		// With the server stopped, a fresh cache can get the picture only from what the first
		// cache stored.
		ImageCache again = new ImageCache();
		Image blank2 = again.getImage(url);
		Emulator.waitFor(() -> again.getImage(url) != blank2);
	}
}
