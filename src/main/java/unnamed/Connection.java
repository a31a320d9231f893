/*
 * Sends the client's commands to the IM server as HTTP GET requests and polls for news, applying
 * each record of a reply to accounts, contacts and chats. start stores the token and launches a
 * thread running run. send, flush and setReconnect share the queue and flags with that thread
 * through this object's monitor, and their notify wakes its wait. Replies are split into lines,
 * and each later line is split into fields for handle, which runs under the application lock. A
 * failed poll stops the connection, signs out all accounts and marks the main screen disconnected.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import com.ralnerex.messenger.AccountType;
import com.ralnerex.messenger.AppHolder;
import com.ralnerex.messenger.AppSettings;
import com.ralnerex.messenger.ChatSession;
import com.ralnerex.messenger.LifestreamManager;
import com.ralnerex.messenger.Presence;
import com.ralnerex.messenger.Session;
import com.ralnerex.messenger.SoundManager;

/**
 * The HTTP connection to the server: GET <server>/im?cmd=..., replies of TAB-separated lines.
 * One thread sends the queued commands in order and polls for news while signed in.
 */
public final class Connection implements Runnable {

	/**
	 * Upper bound on how long run waits before polling; a notify from send, flush or setReconnect
	 * ends the wait early.
	 */
	private static final int POLL_MILLIS = 3000;

	private final String server;
	/**
	 * Commands not yet sent, guarded by this; the head stays queued while it is being sent.
	 */
	private final Vector queue = new Vector();
	private String token;
	/**
	 * True while a request runs, and still true after one that got no reply while reconnect holds,
	 * so the next round polls instead of retrying the queued command at once.
	 */
	private boolean busy;
	/**
	 * Once false, send queues nothing and run ends as soon as the queue is empty.
	 */
	private boolean reconnect = true;

	/**
	 * @param server the base URL, e.g. http://127.0.0.1:8765
	 */
	public Connection(String server) {
		this.server = server;
	}

	/**
	 * Starts sending and polling with the session's token.
	 */
	public void start(String token) {
		this.token = token;
		new Thread(this).start();
	}

	/**
	 * 1 = HTTP.
	 */
	public int getProtocol() {
		return 1;
	}

	public String getHost() {
		String s = server.substring(server.indexOf("//") + 2);
		int end = s.indexOf(':') >= 0 ? s.indexOf(':') : s.indexOf('/');
		return end < 0 ? s : s.substring(0, end);
	}

	public int getPort() {
		// Skips the scheme and host, so s starts at ":8765" or at the path; with no colon the
		// default HTTP port 80 is returned.
		String s = server.substring(server.indexOf("//") + 2 + getHost().length());
		if (!s.startsWith(":")) {
			return 80;
		}
		int end = s.indexOf('/');
		return Integer.parseInt(s.substring(1, end < 0 ? s.length() : end));
	}

	public synchronized boolean isIdle() {
		// False while a request runs or a failed one still awaits a retry.
		return queue.isEmpty() && !busy;
	}

	/**
	 * Queues a command, e.g. "send&account=A&to=B&text=T" with encoded values.
	 */
	public synchronized void send(String command) {
		// nothing is sent once the connection has stopped
		if (reconnect) {
			queue.addElement(command);
		}
		// Wakes run from its wait, so the command goes out without waiting up to POLL_MILLIS.
		notify();
	}

	public void sendLogout(Session session, String timestamp) {
		// The session is not used; the time is encoded because commands go into the URL as given.
		send("logout&time=" + encode(timestamp));
	}

	/**
	 * Sends what is queued now.
	 */
	public synchronized void flush() {
		notify();
	}

	/**
	 * false: stop polling; the thread ends once the queue is sent.
	 */
	public synchronized void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
		notify();
	}

	public void run() {
		while (true) {
			String command;
			synchronized (this) {
				// Waits only while polling continues; once reconnect is false the queue is drained
				// with no pause.
				if ((queue.isEmpty() || busy) && reconnect) {
					try {
						wait(POLL_MILLIS);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (queue.isEmpty() && !reconnect) {
					return;
				}
				// After a request with no reply, busy forces a poll before the queued head is
				// tried again.
				command = queue.isEmpty() || busy ? "poll" : (String) queue.elementAt(0);
				busy = true;
			}
			Vector lines;
			try {
				lines = request(command);
			} catch (IOException e) {
				lines = new Vector();
			}
			if ("poll".equals(command)) {
				synchronized (AppHolder.getInstance().getLock()) {
					// No reply, or a first line other than exactly "ok", ends the session; any
					// later lines are still applied.
					if (lines.isEmpty() || !"ok".equals(lines.elementAt(0))) {
						reconnect = false;
						AppHolder.getInstance().logoutAll();
						AppHolder.getInstance().getMainScreen().setDisconnected(true);
					}
					for (int i = 1; i < lines.size(); i++) {
						handle(fields((String) lines.elementAt(i)));
					}
				}
			}
			synchronized (this) {
				// A command whose request threw gets no lines, so busy stays true and it remains
				// the head; any reply, even "error...", removes it. Once reconnect is false the
				// head is dropped even without a reply.
				busy = lines.isEmpty() && reconnect;
				if (!"poll".equals(command) && !busy) {
					queue.removeElementAt(0);
				}
			}
		}
	}

	/**
	 * Sends a command now; returns the lines of the reply, the first "ok..." or "error...".
	 */
	public Vector request(String command) throws IOException {
		// Values in the command must already be passed through encode, since it is put into the
		// URL unchanged.
		HttpConnection c = (HttpConnection) Connector.open(server + "/im?cmd=" + command + (token == null ? "" : "&token=" + token));
		try {
			Vector lines = new Vector();
			String s = AppSettings.readText(c.openInputStream());
			// Splits on '\n'; a trailing newline adds no empty line, so "ok\nx\n" gives "ok" and
			// "x", and an empty body gives no lines.
			for (int start = 0, end; start < s.length(); start = end + 1) {
				end = s.indexOf('\n', start) < 0 ? s.length() : s.indexOf('\n', start);
				lines.addElement(s.substring(start, end));
			}
			return lines;
		} finally {
			c.close();
		}
	}

	/**
	 * URL-encodes a value as UTF-8.
	 */
	public static String encode(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		for (int i = 0; i < b.length; i++) {
			// Masking maps the byte to 0..255, so c >> 4 and c & 15 pick its two hex digits: "é"
			// is C3 A9 in UTF-8 and becomes "%C3%A9", a space "%20".
			int c = b[i] & 0xff;
			if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '-' || c == '_') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/**
	 * The TAB-separated fields of a line, with empty ones to make at least ten.
	 */
	public static String[] fields(String line) {
		Vector v = new Vector();
		int start = 0;
		for (int i = line.indexOf('\t'); i >= 0; i = line.indexOf('\t', start)) {
			v.addElement(line.substring(start, i));
			start = i + 1;
		}
		v.addElement(line.substring(start));
		// Padding lets handle read f[0] to f[9] without bounds checks; an empty line gives ten
		// empty fields.
		while (v.size() < 10) {
			v.addElement("");
		}
		String[] f = new String[v.size()];
		v.copyInto(f);
		return f;
	}

	private static Account account(String address) {
		for (Enumeration e = AppHolder.getInstance().getAccounts().elements(); e.hasMoreElements();) {
			Account a = (Account) e.nextElement();
			if (a.getAddress().equals(address)) {
				return a;
			}
		}
		return null;
	}

	private static Presence presence(String name) {
		for (Enumeration e = Presence.filter(null); e.hasMoreElements();) {
			Presence p = (Presence) e.nextElement();
			if (p.getName().equals(name)) {
				return p;
			}
		}
		// An unknown presence name counts as offline.
		return Presence.OFFLINE;
	}

	/**
	 * Applies one record of the server: an account, a contact, a message, news.
	 */
	public void handle(String[] f) {
		MainScreen screen = AppHolder.getInstance().getMainScreen();
		// Field 1 is the account's address, except for "account" records, where it is the network
		// name.
		Account a = account(f[1]);
		if ("account".equals(f[0])) {
			AccountType type = AccountType.SYSTEM;
			for (Enumeration e = AccountType.elements(); e.hasMoreElements();) {
				AccountType t = (AccountType) e.nextElement();
				// The last network whose name equals field 1 wins; with no match, SYSTEM is used.
				type = t.getName().equals(f[1]) ? t : type;
			}
			// signing in again keeps the accounts that open chats hold
			a = account(f[2]);
			if (a == null) {
				a = new Account(type, f[2], f[3]);
				AppHolder.getInstance().getAccounts().addElement(a);
			}
			a.setStatus(2);
			if (AppHolder.getInstance().getSettings().isLifestreamEnabled()) {
				LifestreamManager lm = LifestreamManager.getInstance();
				lm.enableBuddy(a, "1".equals(f[5]), Integer.parseInt(f[6]));
				// the server has the account's settings already unless the phone keeps others
				if (lm.isLifestreamEnabled(a) && !(f[5] + f[6]).equals("1" + lm.getLifestreamLimit())) {
					AppHolder.getInstance().getLifestreamService().setLifestream(a, true, lm.getLifestreamLimit());
				}
			}
			screen.getAccountsScreen().refresh();
			// Account records return here, so contacts and soft keys are not refreshed for them.
			return;
		}
		if (a == null) {
			return;
		}
		Contact c = screen.getContactList().findContact(f[2], a);
		if ("contact".equals(f[0])) {
			if (c == null) {
				c = new Contact(a, f[2]);
				a.contacts.addElement(c);
			}
			c.group = f[3];
			c.presence = presence(f[4]);
			c.blocked = "1".equals(f[5]);
			c.displayName = f[6];
			c.statusMessage = f[7];
			c.picture = f[8];
		} else if ("remove".equals(f[0]) && c != null) {
			a.contacts.removeElement(c);
		} else if ("presence".equals(f[0]) && c != null) {
			c.presence = presence(f[3]);
			c.statusMessage = f[4];
		} else if ("msg".equals(f[0]) || "offline".equals(f[0])) {
			// A "msg" goes to the chat named in field 4 when that is set, else to the sender's;
			// "offline" always uses the sender's chat, with field 3 its time and field 4 its text.
			String chatId = "msg".equals(f[0]) && f[4].length() > 0 ? f[4] : f[2];
			Node node = screen.findChat(a, chatId);
			if (node == null) {
				node = screen.addChat(chatId, a, c == null ? chatId : c.getDisplayName());
			}
			if ("msg".equals(f[0])) {
				// The sender is the known contact, or the raw address string when none matches.
				screen.addMessage(node, f[3], c == null ? (Object) f[2] : c);
			} else {
				screen.addOfflineMessage(node, f[4], c == null ? (Object) f[2] : c, Long.parseLong(f[3]));
			}
			SoundManager sound = SoundManager.getInstance();
			sound.play(sound.loadPlayer("/message"));
			sound.vibrateIfRequested();
		} else if ("nudge".equals(f[0])) {
			Node node = screen.findChat(a, f[2]);
			// Shows the localized nudge notice with a null sender, opening the chat when needed,
			// and vibrates without a sound.
			screen.addMessage(node != null ? node : screen.addChat(f[2], a, c == null ? f[2] : c.getDisplayName()), AppSettings.getInstance().text("%TXT_NUDGED%"), null);
			SoundManager.getInstance().vibrateIfRequested();
		} else if ("post".equals(f[0]) && screen.findContactsScreen("lifestream_main") != null) {
			((LifestreamPanel) screen.findContactsScreen("lifestream_main")).addPost(new LifestreamPost(a, f[2], Long.parseLong(f[3]), f[4]),
					LifestreamManager.getInstance().getLifestreamLimit());
		} else if ("join".equals(f[0]) || "leave".equals(f[0])) {
			Node node = screen.findChat(a, f[2]);
			if (node == null) {
				node = screen.addChat(f[2], a, f[2]);
			}
			if ("join".equals(f[0])) {
				((ChatSession) node.getOwner()).addParticipant(f[3], f[2]);
			} else {
				((ChatSession) node.getOwner()).removeParticipant(f[3]);
			}
		}
		// Runs for every record of a known account, even one whose kind matched no branch.
		screen.refreshContacts();
		screen.refreshSoftKeys();
	}
}
