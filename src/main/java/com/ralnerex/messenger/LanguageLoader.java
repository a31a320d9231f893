package com.ralnerex.messenger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.AppConfig;
import unnamed.FileUtils;
import unnamed.ProgressListener;
import unnamed.ResultCallback;
import unnamed.StatusEvent;

/**
 * Language interface to the server, downloader and parser.
 */
public final class LanguageLoader {
	/**
	 * This is built once when the class loads, so the server URL in effect at that moment is used
	 * for every request.
	 */
	private static String baseUrl = AppConfig.getInstance().getServerUrl() + "/languages/1.2/";

	private Vector names, fileNames;

	/**
	 * Each download or fetch increments this and keeps the value it got. abort() or any newer run
	 * changes the counter, so older runs see a mismatch in isStale and stop without committing.
	 */
	private int abortCount = 0;
	private String query = "";

	// Encoding names tried in order before falling back to the default.
	private final static String[] charsets = {
		"UTF-8", "utf-8", "UTF8", "utf8"
	};

	/**
	 * Creates a language loader.
	 */
	public LanguageLoader() {
		names = new Vector();
		fileNames = new Vector();
	}

	/**
	 * Aborts the previous download if still running.
	 */
	public final synchronized void abort() {
		abortCount++;
	}

	/**
	 * This is true once abort() or a later download or fetch has moved the counter past attempt.
	 */
	private synchronized boolean isStale(int attempt) {
		return abortCount != attempt;
	}

	/**
	 * Returns the names vector.
	 */
	public final Vector getNames() {
		return names;
	}

	/**
	 * Returns the fileNames vector.
	 */
	public final Vector getFileNames() {
		return fileNames;
	}

	/**
	 * Downloads a language from a given file at baseUrl.
	 *
	 * @param callback the return code listener.
	 * @param fileName the URL file to load from, without baseUrl.
	 * @param progress the progress listener.
	 */
	public final void downloadLanguage(ResultCallback callback, final String fileName, ProgressListener progress) {
		int maxbytes = FileUtils.getMaxFileSize(); // limit

		// Count.
		int attempt;
		synchronized (this) {
			attempt = ++abortCount;
		}

		HttpConnection conn = null;
		InputStream is = null;
		InputStreamReader isr = null;

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		int percents;
		int tags = 0;
		String content;

		progress.setProgress(0);

		try {
			conn = (HttpConnection)Connector.open(baseUrl + fileName);
			conn.setRequestMethod(HttpConnection.GET);
			is = conn.openInputStream();

			int length = (int)conn.getLength(); // available
			if (length > maxbytes) { // limit to file size
				// Status 23 is sent only when the announced length is over the file size limit.
				// Every other failure sends 22.
				callback.onResult(new StatusEvent(null, 23, null));
				return;
			}

			// This records which charset name the reader accepted, so kept entries are re-encoded
			// with that same name. It stays null when the platform default is used.
			String cs = null;
			for (int ci = 0; ci < charsets.length; ci++) {
				try {
					isr = new InputStreamReader(is,
						charsets[ci]);
					cs = charsets[ci];
				} catch (UnsupportedEncodingException uee) {
					continue;
				}
				break;
			}
			if (isr == null) isr = new InputStreamReader(is);

			int bytes = 0, c, peek = -1;
			percents = 0;
			StringBuffer buffer = new StringBuffer();

			boolean start = false, eq = false;

			do {
				// A character read ahead to test for '%' is used here before reading a new one.
				c = peek != -1 ? peek : isr.read(); peek = -1;

				// read() returns characters, so progress is estimated in UTF-8 bytes. For example,
				// 'é' counts as 2.
				bytes += utf8Length(c);
				progress.setProgress(Math.min(100, bytes * 100 / length));

				// An entry ends at a line break or end of stream. It also ends at a space once a
				// '=' has followed two '%' signs.
				if (start && (c == '\n' || c == '\r' || c == -1 || (c == ' ' && eq))) {
					if (isStale(attempt)) return; // stale
					// A line only ends where the next one starts with '%'.
					if (c != -1 && (peek = isr.read()) != '%') {
						// The break stays inside the entry, so a value spanning several lines is
						// kept as one entry.
						buffer.append((char)c);
						continue;
					}
					content = htmlToText(buffer.toString());
					// Only entries containing "%TXT" are written and counted. Everything else is
					// dropped.
					if (content.indexOf("%TXT") != -1) {
						if (cs != null) out.write(content.getBytes(cs));
						else out.write(content.getBytes());
						// Entries are separated by newlines. The entry closed by end of stream
						// gets none.
						if (c != -1) out.write('\n');
						tags++;
					}
					buffer.delete(0, buffer.length()); // clear, content has string representation
					percents = 0; eq = false;
					continue;
				}

				// Text before the "**start**" marker is discarded. After it, '%' signs are counted
				// per entry, and '=' only sets eq once at least two have been seen.
				if (!start) {
					if (buffer.toString().indexOf("**start**") != -1) {
						buffer.delete(0, buffer.length());
						start = true;
					}
				} else if (c == '%') percents++;
				else if (percents >= 2 && c == '=') eq = true;

				buffer.append((char)c); // load buffer

			} while (c != -1);
		} catch (IOException ioe) {
			callback.onResult(new StatusEvent(null, 22, null));
			return;
		} catch (SecurityException se) {
			callback.onResult(new StatusEvent(null, 22, null));
			return;
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ignore) {}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ignore) {}
			}
		}

		// This is checked again after the stream closes, so an aborted run never overwrites
		// language.txt or the settings.
		if (isStale(attempt)) return; // stale

		// Commit language buffer to storage.

		final AppSettings s = AppSettings.getInstance();
		byte[] b = out.toByteArray();
		try {
			out.close();
		} catch (IOException ignore) {}

		// Fewer than 25 "%TXT" entries counts as a failed download, and nothing is written.
		if (tags >= 25) { // at least 25 strings, success
			AppHolder.getInstance().getViewManager().getActiveView().reset();
			if (FileUtils.writeFile("language.txt", b)) {
				s.loadStrings("language.txt", true);
				Settings config = AppHolder.getInstance().getSettings();
				config.setCustomLanguage(true);
				config.setLanguageBuild(Integer.parseInt(s.getProperty("build")));
				// fileName needs at least five characters. For example, "de_DE.txt" gives "de_DE".
				config.setLanguageCode(fileName.substring(0, 5)); // xx_XX.txt
				config.saveSettings(); // write back
				s.applyLanguage(config.getLanguageCode());
				AppHolder.getInstance().refreshScreens();
				callback.onResult(new StatusEvent(null, 21, null));
			} else callback.onResult(new StatusEvent(null, 22, null));
		} else callback.onResult(new StatusEvent(null, 22, null));
	}

	// Strips HTML tags (each closing '>' becomes a line break) and unescapes &apos;.
	private static String htmlToText(String buffer) {
		// Entries holding QT_EMPTY are returned as is, with tags and "&apos;" left untouched.
		if (buffer.indexOf("QT_EMPTY") != -1) { // not an issue
			return buffer;
		}

		boolean inText = true;
		StringBuffer out = new StringBuffer();

		// Text between '<' and '>' is dropped, and each '>' emits a newline. For example, "a<b>c"
		// becomes "a\nc".
		for (int bufferPosition = 0; bufferPosition < buffer.length(); bufferPosition++) {
			char c = buffer.charAt(bufferPosition);

			if (c == '<') {
				inText = false;
			} else if (c == '>') {
				inText = true;
				out.append('\n');
			} else if (inText) {
				out.append(c);
			}
		}

		buffer = out.toString();

		// Each "&apos;" (6 characters, hence i + 6) becomes an apostrophe. The search restarts
		// from the beginning after every replacement.
		while (true) {
			int i = buffer.indexOf("&apos;");
			if (i == -1) break;
			StringBuffer sb = new StringBuffer();
			sb.append(buffer.substring(0, i));
			sb.append("'");
			sb.append(buffer.substring(i + 6));
			buffer = sb.toString();
		}

		return buffer;
	}

	/**
	 * Sets the query params for later fetches.
	 *
	 * @param phone phone
	 * @param version app version
	 * @param left left value
	 * @param right right value
	 */
	public final void setQueryParams(String phone, String version, String left, String right) {
		// The random long makes every query URL differ, even for identical parameters.
		query = "?phone=" + phone +
			"&v=" + version + "&left=" +
			left + "&right=" + right + "&middle=0&random=" + (new Random().nextLong());
	}

	/**
	 * Fetches list of available languages from server.
	 *
	 * @param progress progress listener
	 */
	public final void fetchLanguageList(ProgressListener progress) {
		// Count.
		int attempt;
		synchronized (this) {
			attempt = ++abortCount;
		}

		HttpConnection conn = null;
		InputStream is = null;
		InputStreamReader isr = null;

		try {
			// query stays empty until setQueryParams is called, and hasQuery reports whether that
			// has happened.
			conn = (HttpConnection)Connector.open(baseUrl + "matrix.php" + query);
			conn.setRequestMethod(HttpConnection.GET);
			is = conn.openInputStream();

			int bytes = 0, c;
			int length = (int)conn.getLength(); // available

			for (int ci = 0; ci < charsets.length; ci++) {
				try {
					isr = new InputStreamReader(is,
						charsets[ci]);
				} catch (UnsupportedEncodingException uee) {
					continue;
				}
				break;
			}
			if (isr == null) isr = new InputStreamReader(is);

			StringBuffer buffer = new StringBuffer();
			boolean start = false, eq = false;
			boolean afterEquals = false;
			int equalsAt = 0;
			int nameEnd;

			do {
				c = isr.read();

				bytes += utf8Length(c);
				progress.setProgress(Math.min(100, bytes * 100 / length));

				// A space ends the line early only after the pattern " = xx_" has been seen, i.e.
				// equalsAt + 4 characters when the '_' arrived.
				if (start && (c == '\n' || c == '\r' || c == -1 ||
					(c == ' ' && eq && afterEquals))) {
					if (isStale(attempt)) return; // stale
					String line = buffer.toString();
					int sep = line.indexOf('_');
					// Lines look like "Name = xx_XX".
					if (line.indexOf(" = ") != -1 && sep != -1) {
						// sep is the first '_' in the line. It needs two lowercase letters before
						// it and two uppercase letters after it. For example, "English = en_GB"
						// adds "English" and "en_GB.txt".
						if (sep - 2 > 0 && sep + 2 < line.length() &&
							line.charAt(sep - 1) >= 'a' && line.charAt(sep - 2) >= 'a' &&
							line.charAt(sep - 1) <= 'z' && line.charAt(sep - 2) <= 'z' &&
							line.charAt(sep + 1) >= 'A' && line.charAt(sep + 2) >= 'A' &&
							line.charAt(sep + 1) <= 'Z' && line.charAt(sep + 2) <= 'Z') {
							if ((nameEnd = line.indexOf('=')) >= 0) {
								String displayName = line.substring(0, nameEnd).trim();
								String fileName = line.substring(nameEnd + 1).trim();
								names.addElement(displayName);
								fileNames.addElement(fileName + ".txt");
							}
						}
					}
					buffer.delete(0, buffer.length());
					eq = false;
					equalsAt = 0;
					afterEquals = false;
					continue;
				}

				if (!start) {
					if (buffer.toString().indexOf("**start**") != -1) {
						buffer.delete(0, buffer.length());
						start = true;
					}
				} else if (c == '=' && buffer.charAt(buffer.length() - 1) == ' ') {
					afterEquals = true;
					equalsAt = buffer.length();
				} else if (afterEquals && c == '_' && buffer.charAt(buffer.length() - 1) >= 'a' &&
					buffer.charAt(buffer.length() - 1) <= 'z' && equalsAt == buffer.length() - 4) eq = true;

				buffer.append((char)c); // load buffer

			} while (c != -1);
		} catch (IOException ioe) {
			throw rethrow(ioe);
		} finally {
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException ignore) {}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ignore) {}
			}
		}
	}

	// Better progress bar ratio than read() for puny utf-8.
	private static int utf8Length(int c) {
		if (c < 0x7f) return 1;
		else if (c < 0x7ff) return 2;
		else if (c < 0xffff) return 3;
		return 4;
	}

	/**
	 * Does the loader have a query param string (ie, was fetch initialised?).
	 */
	public final boolean hasQuery() {
		return query != null && query.length() > 0;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception is thrown unchanged. The
		// return type only lets callers write "throw rethrow(e)".
		throw (T)thrown;
	}
}
