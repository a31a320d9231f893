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
	private static String baseUrl = AppConfig.getInstance().getServerUrl() + "/languages/1.2/";

	private Vector names, fileNames;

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

	private synchronized boolean isStale(int aC) {
		return abortCount != aC;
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
	 * @param rC the return code listener.
	 * @param fN the URL file to load from, without baseUrl.
	 * @param pL the progress listener.
	 */
	public final void downloadLanguage(ResultCallback rC, final String fN, ProgressListener pL) {
		int maxbytes = FileUtils.getMaxFileSize(); // limit

		// Count.
		int aC;
		synchronized (this) {
			aC = ++abortCount;
		}

		HttpConnection conn = null;
		InputStream is = null;
		InputStreamReader isr = null;

		ByteArrayOutputStream bS = new ByteArrayOutputStream();

		int mPr;
		int tags = 0;
		String content;

		pL.setProgress(0);

		try {
			conn = (HttpConnection)Connector.open(baseUrl + fN);
			conn.setRequestMethod(HttpConnection.GET);
			is = conn.openInputStream();

			int a = (int)conn.getLength(); // available
			if (a > maxbytes) { // limit to file size
				rC.onResult(new StatusEvent(null, 23, null));
				return;
			}

			InputStream isc = is; String cs = null;
			for (int ci = 0; ci < charsets.length; ci++) {
				try {
					isr = new InputStreamReader(isc,
						charsets[ci]);
					cs = charsets[ci];
				} catch (UnsupportedEncodingException uee) {
					continue;
				}
				break;
			}
			if (isr == null) isr = new InputStreamReader(isc);

			int pR = 0, c, pV = -1; // lastPeek
			mPr = 0;
			StringBuffer buffer = new StringBuffer();

			boolean start = false, eq = false;

			do {
				c = pV != -1 ? pV : isr.read(); pV = -1;

				pR += utf8Length(c);
				pL.setProgress(Math.min(100, pR * 100 / a));

				if (start && (c == '\n' || c == '\r' || c == -1 || (c == ' ' && eq))) {
					if (isStale(aC)) return; // stale
					// A line only ends where the next one starts with '%'.
					if (c != -1 && (pV = isr.read()) != '%') {
						buffer.append((char)c);
						continue;
					}
					content = htmlToText(buffer.toString());
					if (content.indexOf("%TXT") != -1) {
						if (cs != null) bS.write(content.getBytes(cs));
						else bS.write(content.getBytes());
						if (c != -1) bS.write('\n');
						tags++;
					}
					buffer.delete(0, buffer.length()); // clear, content has string representation
					mPr = 0; eq = false;
					continue;
				}

				if (!start) {
					if (buffer.toString().indexOf("**start**") != -1) {
						buffer.delete(0, buffer.length());
						start = true;
					}
				} else if ((char)c == '%') mPr++;
				else if (mPr >= 2 && (char)c == '=') eq = true;

				buffer.append((char)c); // load buffer

			} while (c != -1);
		} catch (IOException ioe) {
			rC.onResult(new StatusEvent(null, 22, null));
			return;
		} catch (SecurityException se) {
			rC.onResult(new StatusEvent(null, 22, null));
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

		if (isStale(aC)) return; // stale

		// Commit language buffer to storage.

		final AppSettings s = AppSettings.getInstance();
		byte[] b = bS.toByteArray();
		try {
			bS.close();
		} catch (IOException ignore) {}

		if (tags >= 25) { // at least 25 strings, success
			AppHolder.getInstance().getViewManager().getActiveView().reset();
			if (FileUtils.writeFile("language.txt", b)) {
				s.loadStrings("language.txt", true);
				Settings config = AppHolder.getInstance().getSettings();
				config.setCustomLanguage(true);
				config.setLanguageBuild(Integer.parseInt(AppSettings.getInstance().getProperty("build")));
				config.setLanguageCode(fN.substring(0, 5)); // xx_XX.txt
				config.saveSettings(); // write back
				s.applyLanguage(config.getLanguageCode());
				AppHolder.getInstance().refreshScreens();
				rC.onResult(new StatusEvent(null, 21, null));
			} else rC.onResult(new StatusEvent(null, 22, null));
		} else rC.onResult(new StatusEvent(null, 22, null));
	}

	// Strips HTML tags (each closing '>' becomes a line break) and unescapes &apos;.
	private static String htmlToText(String buffer) {
		if (buffer.indexOf("QT_EMPTY") != -1) { // not an issue
			return buffer;
		}

		boolean inEntity = true;
		StringBuffer out = new StringBuffer();

		for (int bufferPosition = 0; bufferPosition < buffer.length(); bufferPosition++) {
			char c = buffer.charAt(bufferPosition);

			if (c == '<') {
				inEntity = false;
			} else if (c == '>') {
				inEntity = true;
				out.append('\n');
			} else if (inEntity) {
				out.append(c);
			}
		}

		buffer = out.toString();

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
	 * @param p0 phone
	 * @param p1 app version
	 * @param p2 left value
	 * @param p3 right value
	 */
	public final void setQueryParams(String p0, String p1, String p2, String p3) {
		query = "?phone=" + p0 +
			"&v=" + p1 + "&left=" +
			p2 + "&right=" + p3 + "&middle=0&random=" + (new Random().nextLong());
	}

	/**
	 * Fetches list of available languages from server.
	 *
	 * @param pL progress listener
	 */
	public final void fetchLanguageList(ProgressListener pL) {
		// Count.
		int aC;
		synchronized (this) {
			aC = ++abortCount;
		}

		HttpConnection conn = null;
		InputStream is = null;
		InputStreamReader isr = null;

		try {
			conn = (HttpConnection)Connector.open(baseUrl + "matrix.php" + query);
			conn.setRequestMethod(HttpConnection.GET);
			is = conn.openInputStream();

			int pR = 0, c;
			int a = (int)conn.getLength(); // available

			InputStream isc = is;
			for (int ci = 0; ci < charsets.length; ci++) {
				try {
					isr = new InputStreamReader(isc,
						charsets[ci]);
				} catch (UnsupportedEncodingException uee) {
					continue;
				}
				break;
			}
			if (isr == null) isr = new InputStreamReader(isc);

			StringBuffer buffer = new StringBuffer();
			boolean start = false, eq = false;
			boolean nxt = false;
			int uPre = 0;
			int fnI;

			do {
				c = isr.read();

				pR += utf8Length(c);
				pL.setProgress(Math.min(100, pR * 100 / a));

				if (start && (c == '\n' || c == '\r' || c == -1 ||
					(c == ' ' && eq && nxt))) {
					if (isStale(aC)) return; // stale
					String s2 = buffer.toString();
					int eI = s2.indexOf('_');
					// Lines look like "Name = xx_XX".
					if (s2.indexOf(" = ") != -1 && eI != -1) {
						if (eI - 2 > 0 && eI + 2 < s2.length() &&
							s2.charAt(eI - 1) >= 'a' && s2.charAt(eI - 2) >= 'a' &&
							s2.charAt(eI - 1) <= 'z' && s2.charAt(eI - 2) <= 'z' &&
							s2.charAt(eI + 1) >= 'A' && s2.charAt(eI + 2) >= 'A' &&
							s2.charAt(eI + 1) <= 'Z' && s2.charAt(eI + 2) <= 'Z') {
							if ((fnI = s2.indexOf('=')) >= 0) {
								String displayName = s2.substring(0, fnI).trim();
								String fileName = s2.substring(fnI + 1).trim();
								names.addElement(displayName);
								fileNames.addElement(fileName + ".txt");
							}
						}
					}
					buffer.delete(0, buffer.length());
					eq = false;
					uPre = 0;
					nxt = false;
					continue;
				}

				if (!start) {
					if (buffer.toString().indexOf("**start**") != -1) {
						buffer.delete(0, buffer.length());
						start = true;
					}
				} else if ((char)c == '=' && buffer.charAt(buffer.length() - 1) == ' ') {
					nxt = true;
					uPre = buffer.length();
				} else if (nxt && (char)c == '_' && buffer.charAt(buffer.length() - 1) >= 'a' &&
					buffer.charAt(buffer.length() - 1) <= 'z' && uPre == buffer.length() - 4) eq = true;

				buffer.append((char)c); // load buffer

			} while (c != -1);
		} catch (IOException ioe) {
			throw LanguageLoader.<RuntimeException>rethrow(ioe);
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
		throw (T)thrown;
	}
}
