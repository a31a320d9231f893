package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import unnamed.FileUtils;
import unnamed.Panel;

/**
 * Strings, application properties, colours and images.
 */
public final class AppSettings {

	public static final int COLOR_BACKGROUND = 0;
	public static final int COLOR_GRADIENT_START = 1;
	public static final int COLOR_GRADIENT_END = 2;

	/** Background, gradient start and end of each colour scheme (Settings.getCustomColor). */
	private static final int[] COLORS = {0xffffff, 0xdde8f8, 0x7f9fd0, 0xffffff, 0xe0f4e0, 0x80c080, 0xffffff, 0xf0f0f0, 0xa0a0a0};

	private static AppSettings instance;

	private final Hashtable strings = new Hashtable();
	private final Hashtable images = new Hashtable();
	private Panel screen;

	private AppSettings() {
		loadStrings("strings.txt", false);
	}

	public static synchronized AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/**
	 * The text of a %TXT_..% key, or the key itself when there is none.
	 */
	public String text(String key) {
		String s = (String) strings.get(key);
		return s == null ? key : s;
	}

	/**
	 * An application property of the JAD, "" when not set.
	 */
	public String getProperty(String name) {
		String v = AppMIDlet.getInstance().getAppProperty(name);
		return v == null ? "" : v;
	}

	/**
	 * A PNG image of the jar, by name without the extension; null when there is none.
	 */
	public Image loadImage(String name) {
		Image im = (Image) images.get(name);
		if (im == null) {
			try {
				im = Image.createImage(name + ".png");
				images.put(name, im);
			} catch (IOException e) {
				return null;
			}
		}
		return im;
	}

	/**
	 * A resource of the jar as UTF-8 text.
	 */
	public String readResource(String name) {
		try {
			return readText(getClass().getResourceAsStream(name));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Reads a stream to its end as UTF-8 text and closes it.
	 */
	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * Loads strings in the language-file format (%TXT_KEY%=text, a line not starting with % continues the text)
	 * from a resource of the jar or from a private file.
	 */
	public void loadStrings(String fileName, boolean fromFile) {
		String s = "";
		try {
			byte[] data = fromFile ? FileUtils.readFile(fileName) : null;
			s = !fromFile ? readResource("/" + fileName) : data == null ? "" : new String(data, "UTF-8");
		} catch (IOException e) {
			// no strings
		}
		String key = null;
		StringBuffer value = new StringBuffer();
		int start = 0;
		while (start <= s.length()) {
			int end = s.indexOf('\n', start);
			String line = s.substring(start, end < 0 ? s.length() : end);
			int eq = line.indexOf("%=");
			if (line.startsWith("%") && eq > 0) {
				if (key != null) {
					strings.put(key, value.toString().trim());
				}
				key = line.substring(0, eq + 1);
				value.setLength(0);
				value.append(line.substring(eq + 2));
			} else if (key != null) {
				value.append('\n').append(line);
			}
			start = end < 0 ? s.length() + 1 : end + 1;
		}
		if (key != null) {
			strings.put(key, value.toString().trim());
		}
		if (screen != null) {
			screen.invalidate();
		}
	}

	/**
	 * Makes a language current: the jar's strings, then a downloaded language's over them (null for none).
	 */
	public void applyLanguage(String languageCode) {
		strings.clear();
		loadStrings("strings.txt", false);
		if (languageCode != null) {
			loadStrings("language.txt", true);
		}
	}

	/**
	 * Registers the screen to lay out again when the strings change.
	 */
	public void register(Panel screen) {
		this.screen = screen;
	}

	public int colorOf(int colorId) {
		return COLORS[AppHolder.getInstance().getSettings().getCustomColor() * 3 + colorId];
	}

	/**
	 * Drops the images kept in memory.
	 */
	public void dispose() {
		images.clear();
	}

	/**
	 * Scales an image down to fit the box, keeping its shape.
	 */
	public static Image scaleImage(Image image, int maxWidth, int maxHeight) {
		int w = image.getWidth(), h = image.getHeight();
		if (w <= maxWidth && h <= maxHeight) {
			return image;
		}
		int tw = Math.max(1, Math.min(maxWidth, w * maxHeight / h));
		int th = Math.max(1, Math.min(maxHeight, h * maxWidth / w));
		int[] src = new int[w * h];
		int[] dst = new int[tw * th];
		image.getRGB(src, 0, w, 0, 0, w, h);
		for (int y = 0; y < th; y++) {
			for (int x = 0; x < tw; x++) {
				dst[y * tw + x] = src[(y * h / th) * w + x * w / tw];
			}
		}
		return Image.createRGBImage(dst, tw, th, true);
	}

	/**
	 * A vertical gradient from startColor at the top through middleColor to endColor at the bottom.
	 */
	public static Image createGradient(int width, int height, int startColor, int middleColor, int endColor) {
		int[] rgb = new int[width * height];
		for (int y = 0; y < height; y++) {
			int half = Math.max(1, height / 2);
			int a = y < half ? startColor : middleColor, b = y < half ? middleColor : endColor;
			int t = y < half ? y * 256 / half : (y - half) * 256 / Math.max(1, height - half);
			int c = 0xff000000;
			for (int shift = 0; shift < 24; shift += 8) {
				int ca = (a >> shift) & 0xff, cb = (b >> shift) & 0xff;
				c |= (ca + (cb - ca) * t / 256) << shift;
			}
			for (int x = 0; x < width; x++) {
				rgb[y * width + x] = c;
			}
		}
		return Image.createRGBImage(rgb, width, height, false);
	}

	/**
	 * Whether the application runs as a PC demo (JAD property pcmode = 1).
	 */
	public static boolean isPcMode() {
		return "1".equals(getInstance().getProperty("pcmode"));
	}
}
