package com.ralnerex.messenger;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.MemoryCache;
import unnamed.RecordStoreCache;
import unnamed.ScreenMetrics;

/**
 * Caching memory-disc image repository with asynchronous image loading.
 *
 * @see  Image
 * @see  RecordStoreCache
 * @see  MemoryCache
 */
public final class ImageCache {
	// A static image argb[] blank preloader.
	private static Image createBlankImage(int width, int height) {
		// Pixels are packed as ARGB ints, so the 191 alpha goes in the top byte ahead of the three
		// 240 colour bytes.
		int[] argb = new int[width * height];
		// Light grey (240, 240, 240) at 191/255 alpha.
		for (int i = 0; i < width * height; i++)
			argb[i] = (191 << 24) | (240 << 16) | (240 << 8) | 240;
		// Passing true keeps the alpha channel, so the placeholder draws translucent over whatever
		// lies beneath it.
		return Image.createRGBImage(argb, width, height, true);
	}

	private final MemoryCache memoryCache, dataCache;
	private final RecordStoreCache recordStore;
	private final ImageLoader loader;

	private final Hashtable images;

	// Listeners for any cached or any uncached images that are requested.
	private Vector listeners;

	private Image defaultImage; // the No Image (scaled) image
	private Image placeholderImage; // the blank image

	/**
	 * Creates the file and memory cache.
	 */
	private ImageCache(int storeSize, int dataSize) {
		dataCache = new MemoryCache(dataSize);
		memoryCache = new MemoryCache(50);

		recordStore = new RecordStoreCache(storeSize, "ebuddyimagecache");

		loader = new ImageLoader(this);
		images = new Hashtable();

		defaultImage = AppSettings.getInstance().loadImage("/no_dp");
		// Integer arithmetic truncates: an icon size of 32 gives 288 / 10 = 28 pixels.
		int max = (ScreenMetrics.iconSize * 9) / 10; // be safe
		defaultImage = AppSettings.scaleImage(defaultImage, max, max);

		// The placeholder has the same size as the scaled default, so swapping one for the other
		// keeps the layout unchanged.
		placeholderImage = createBlankImage(defaultImage.getWidth(),
			defaultImage.getHeight());

		listeners = new Vector();
	}

	/**
	 * Creates a caching image loading manager with memory and disk cache.
	 */
	public ImageCache() {
		// Disk store capacity is 512 * 1000 = 512,000 and byte cache capacity is 256 * 1000 =
		// 256,000.
		this(512 * 1000, 256 * 1000);
	}

	// Walks the listener list; no callback is made.
	private synchronized void notifyListeners(String url) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.elementAt(i);
		}
	}

	/**
	 * Looks for an existing image in the memory cache, then the file cache,
	 * and finally asynchronously loads the image from <code>url</code>.
	 *
	 * @param url the URL of the image to load, does not need to exist
	 */
	public final Image getImage(String url) {
		Image image = defaultImage;

		if (url != null) { // image exists in context
			Image im;

			// Get from memory cache or images or filecache
			if ((im = (Image)memoryCache.get(url)) == null) {
				// A hit in images means a load is already pending, so its placeholder is returned
				// and no second request is queued.
				if ((im = (Image)images.get(url)) == null)
					return getImage(url, image.getWidth(), image.getHeight(), image);
				return im;
			} else return im;
		}

		return image;
	}

	// Gets (cached) or loads and scales an image given the target url and size.
	private Image getImage(String url, int targetWidth, int targetHeight, Image image) {
		if (url == null) {
			throw new IllegalArgumentException("URL can not be null!");
		}

		// Load the image into memory and decode it.
		byte[] data = (byte[])dataCache.get(url);

		// The pending entry stays until storeAndNotify removes it. Until then, getImage(String)
		// stops at the images lookup.
		if (data == null) {
			images.put(url, image); // 'lock' a placeholder
			loader.requestImage(url); // load it in async
		}

		// Data of length 0 or 1 is never decoded; the caller's fallback image is returned instead.
		if (null != data && data.length > 1) {
			Image im = Image.createImage(data, 0, data.length);
			if ((im = AppSettings.scaleImage(im,
				defaultImage.getWidth(),
				defaultImage.getHeight())) != null) {
				// The scaled result is kept so the next lookup skips decoding and scaling.
				memoryCache.put(url, im);
				return im;
			}
		}

		return image;
	}

	/**
	 * Gets the placeholder image for frames that use this image cache. Panels
	 * should use the getImage method.
	 *
	 * @return a Image of the placeholder image to display while loading
	 */
	public final Image getPlaceholder() {
		return placeholderImage;
	}

	// Package-private ImageLoader helpers.

	static RecordStoreCache getRecordStore(ImageCache t) {
		return t.recordStore;
	}

	static void storeAndNotify(ImageCache t, final String url,
		final byte[] data) {
		t.dataCache.put(url, data);
		t.memoryCache.put(url, null); // force reload on getImage
		// Once the pending entry is gone, the next getImage reaches the byte cache and decodes the
		// new data.
		t.images.remove(url);
		t.notifyListeners(url);
	}
}
