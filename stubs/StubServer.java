/*
 * StubServer: stand-in for the Ralnerex messenger server (sign-in, IM relay, lifestream,
 * languages, images) used by the MIDlet under MicroEmulator. JDK 17 only, binds 127.0.0.1.
 *   java stubs/StubServer.java PORT DATADIR        (e.g. 8765 stubs/data)
 * DATADIR: build.txt, img/, languages/xx_XX.txt, users.txt (TAB-separated, rewritten on change):
 *   user NAME PASS EMAIL NEWSLETTER STATUSMSG
 *   account USERNAME NETWORK ADDRESS PASS DISPLAYNAME PICTURE LIFESTREAM LIMIT
 *   buddy OWNER_ADDRESS BUDDY_ADDRESS GROUP BLOCKED
 * Protocol: GET, UTF-8 query; replies text/plain UTF-8, TAB-separated fields, a record a line.
 *   /img/NAME; /languages/1.2/matrix.php -> **start**, DISPLAY NAME = xx_XX ...;
 *   /languages/1.2/xx_XX.txt -> **start** + file; 404 when missing.
 *   /im?cmd=...  -> ok ... | error REASON (nosession, badaccount, invalid, unknown):
 *   login user pass -> ok TOKEN STATUSMSG, then lines account NETWORK ADDRESS DISPLAYNAME PICTURE
 *     LIFESTREAM LIMIT, contact OWNER BUDDY GROUP PRESENCE BLOCKED DISPLAYNAME STATUSMSG PICTURE,
 *     offline OWNER FROM TIME TEXT | error badlogin
 *   poll token -> ok, then events: presence OWNER BUDDY PRESENCE STATUSMSG, msg OWNER FROM TEXT
 *     CONFID, nudge OWNER FROM, join|leave OWNER CONFID USER, contact ..., remove OWNER BUDDY,
 *     post OWNER BUDDY TIME TEXT; PRESENCE: online away busy invisible (shown as offline) offline
 *   send|nudge token account to [text]; status token presence message; lifestream token account
 *   enabled limit; addbuddy token account buddy group; delbuddy token account buddy; block token
 *   account buddy blocked; invite token account [conf] users=A,B -> ok CONFID; leave token account
 *   conf; logout token; signup user pass email birthdate (error exists); forgot email -> ok USER;
 *   update -> ok BUILD; addaccount token network address pass -> ok + account, contact lines
 *   (error unsupported, taken); editaccount token account pass|nick; getaccount token -> ok EMAIL
 *   NEWSLETTER; setaccount token pass email newsletter.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	static final Set<String> NETWORKS = Set.of("msn", "yahoo", "gtalk", "facebook");
	static final Set<String> PRESENCES = Set.of("online", "away", "busy", "invisible", "offline");
	static final Set<String> WITH_ACCOUNT = Set.of("send", "nudge", "lifestream", "addbuddy", "delbuddy",
			"block", "invite", "leave", "editaccount");
	static final String OK = "ok\n";
	static final Object LOCK = new Object();
	static final SecureRandom RANDOM = new SecureRandom();

	static class User {
		String name, pass, email, newsletter, status;

		User(String... f) {
			name = f[0]; pass = f[1]; email = f[2]; newsletter = f[3]; status = f[4];
		}

		String line() {
			return StubServer.line("user", name, pass, email, newsletter, status);
		}
	}

	static class Account {
		String user, network, address, pass, display, picture, lifestream, limit;

		Account(String... f) {
			user = f[0]; network = f[1]; address = f[2]; pass = f[3];
			display = f[4]; picture = f[5]; lifestream = f[6]; limit = f[7];
		}

		String line() {
			return StubServer.line("account", user, network, address, pass, display, picture, lifestream, limit);
		}
	}

	static class Buddy {
		String owner, buddy, group, blocked;

		Buddy(String... f) {
			owner = f[0]; buddy = f[1]; group = f[2]; blocked = f[3];
		}

		String line() {
			return StubServer.line("buddy", owner, buddy, group, blocked);
		}
	}

	static class Session {
		String token, user, presence = "online";
		List<String> events = new ArrayList<>();
	}

	record Post(String address, long time, String text) {
	}

	static Path dir;
	static final Map<String, User> users = new LinkedHashMap<>();
	static final Map<String, Account> accounts = new LinkedHashMap<>();	// by address
	static final List<Buddy> buddies = new ArrayList<>();
	static final Map<String, Session> online = new HashMap<>();	// by user name
	static final Map<String, List<String>> offline = new HashMap<>();	// by user name
	static final List<Post> posts = new ArrayList<>();
	static final Map<String, Set<String>> confs = new HashMap<>();
	static int confCount;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/StubServer.java PORT DATADIR");
			System.exit(2);
		}
		dir = Path.of(args[1]);
		for (String l : Files.readAllLines(dir.resolve("users.txt"), UTF_8)) {
			String[] f = l.split("\t", -1), v = Arrays.copyOfRange(f, 1, f.length);
			if (f[0].equals("user") && v.length >= 5) {
				users.put(v[0], new User(v));
			} else if (f[0].equals("account") && v.length >= 8) {
				accounts.put(v[2], new Account(v));
			} else if (f[0].equals("buddy") && v.length >= 4) {
				buddies.add(new Buddy(v));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
				Integer.parseInt(args[0])), 0);
		server.createContext("/", StubServer::handle);
		server.start();
		System.out.println("StubServer on http://127.0.0.1:" + args[0] + "/, data in " + dir.toAbsolutePath());
	}

	static void save() throws IOException {
		List<String> out = new ArrayList<>(List.of(
				"# Ralnerex stub data, TAB-separated (see stubs/StubServer.java)"));
		Set<Buddy> done = new HashSet<>();
		for (User u : users.values()) {
			out.add(u.line());
			for (Account a : accounts.values()) {
				if (!a.user.equals(u.name)) continue;
				out.add(a.line());
				for (Buddy b : buddies) {
					if (b.owner.equals(a.address) && done.add(b)) out.add(b.line());
				}
			}
		}
		for (Buddy b : buddies) {
			if (done.add(b)) out.add(b.line());
		}
		Path tmp = dir.resolve("users.txt.tmp");
		Files.write(tmp, out, UTF_8);
		Files.move(tmp, dir.resolve("users.txt"), StandardCopyOption.REPLACE_EXISTING);
	}

	static void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String type = "text/plain; charset=UTF-8", path = ex.getRequestURI().getPath();
		byte[] body;
		try {
			Path file = dir.resolve(path.startsWith("/img/") ? "img" : "languages")
					.resolve(path.substring(path.lastIndexOf('/') + 1));
			synchronized (LOCK) {
				if (path.equals("/im")) {
					body = im(query(ex.getRequestURI().getRawQuery())).getBytes(UTF_8);
				} else if (path.matches("/img/\\w[\\w.-]*") && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
					type = "image/png";
				} else if (path.matches("/languages/[\\w.]+/matrix\\.php")) {
					body = matrix(file.getParent()).getBytes(UTF_8);
				} else if (path.matches("/languages/[\\w.]+/[a-z]{2}_[A-Z]{2}\\.txt") && Files.isRegularFile(file)) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					b.write("**start**\n".getBytes(UTF_8));
					b.write(Files.readAllBytes(file));
					body = b.toByteArray();
				} else {
					code = 404;
					body = "not found\n".getBytes(UTF_8);
				}
			}
		} catch (IllegalArgumentException e) {	// a bad number or path
			body = err("invalid").getBytes(UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = err("internal").getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8).replaceAll("[\t\r\n]", " "));
		}
		return q;
	}

	static String matrix(Path langs) throws IOException {
		List<String> files = new ArrayList<>();
		if (Files.isDirectory(langs)) {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(langs, "[a-z][a-z]_[A-Z][A-Z].txt")) {
				ds.forEach(p -> files.add(p.getFileName().toString()));
			}
		}
		Collections.sort(files);
		StringBuilder r = new StringBuilder("**start**\n");
		for (String f : files) {
			String code = f.substring(0, 5), name = code;
			for (String l : new String(Files.readAllBytes(langs.resolve(f)), UTF_8).split("\r?\n")) {
				if (l.replace("\uFEFF", "").startsWith("%TXT_LANGUAGE_NAME%=")) {
					name = l.substring(l.indexOf('=') + 1).trim();
					break;
				}
			}
			r.append(name).append(" = ").append(code).append('\n');
		}
		return r.toString();
	}

	static String im(Map<String, String> q) throws IOException {
		String cmd = arg(q, "cmd"), name = arg(q, "user"), pass = arg(q, "pass");
		switch (cmd) {
		case "login":
			return login(name, pass);
		case "signup":
			if (name.trim().isEmpty() || pass.isEmpty()) return err("invalid");
			if (users.containsKey(name) || accounts.containsKey(name)) return err("exists");
			users.put(name, new User(name, pass, arg(q, "email"), "0", ""));
			save();
			return OK;
		case "forgot":
			for (User u : users.values()) {
				if (!u.email.isEmpty() && u.email.equalsIgnoreCase(arg(q, "email").trim())) {
					return ok(u.name);	// stand-in: no mail is sent
				}
			}
			return err("unknown");
		case "update":
			return ok(Files.readString(dir.resolve("build.txt")).trim());
		}
		Session s = online.values().stream().filter(x -> x.token.equals(arg(q, "token"))).findFirst().orElse(null);
		if (s == null) return err("nosession");
		User me = users.get(s.user);
		String acc = arg(q, "account"), to = arg(q, "to"), bud = arg(q, "buddy");
		Account a = accounts.get(acc);
		if (WITH_ACCOUNT.contains(cmd) && !acc.equals(me.name) && (a == null || !a.user.equals(me.name))) {
			return err("badaccount");
		}
		Buddy b = find(acc, bud);
		switch (cmd) {
		case "poll":
			String r = reply("ok", s.events);
			s.events.clear();
			return r;
		case "send":
			return send(acc, to, arg(q, "text"));
		case "nudge":
			if (!blocked(to, acc)) event(to, line("nudge", to, acc));
			return OK;
		case "status":
			return status(s, me, arg(q, "presence"), q.getOrDefault("message", me.status));
		case "lifestream":
			String on = q.getOrDefault("enabled", a == null ? "0" : a.lifestream);
			if (a == null || !on.matches("[01]")) return err(a == null ? "badaccount" : "invalid");
			a.limit = String.valueOf(Integer.parseInt(q.getOrDefault("limit", a.limit)));
			a.lifestream = on;
			save();
			if (on.equals("1")) lifestream(s, a);
			return OK;
		case "addbuddy":
			if (bud.isEmpty() || bud.equals(acc)) return err("invalid");
			if (b == null) buddies.add(b = new Buddy(acc, bud, "", "0"));
			b.group = arg(q, "group");
			save();
			s.events.add(contact(b));
			return OK;
		case "delbuddy":
			if (b == null) return err("unknown");
			buddies.remove(b);
			save();
			s.events.add(line("remove", acc, bud));
			return OK;
		case "block":
			String bl = q.getOrDefault("blocked", "1");
			if (b == null || !bl.matches("[01]")) return err(b == null ? "unknown" : "invalid");
			b.blocked = bl;
			save();
			notifyPresence(me);	// the blocked buddy now sees us offline (or back)
			return OK;
		case "invite":
			return invite(acc, arg(q, "conf"), arg(q, "users"));
		case "leave":
			return leave(arg(q, "conf"), acc) ? OK : err("unknown");
		case "logout":
			online.remove(me.name);
			for (String id : new ArrayList<>(confs.keySet())) {
				addresses(me, true).forEach(x -> leave(id, x));
			}
			notifyPresence(me);
			return OK;
		case "addaccount":
			return addAccount(me, arg(q, "network").toLowerCase(), arg(q, "address").trim(), pass);
		case "editaccount":
			if (pass.isEmpty() && (a == null || !q.containsKey("nick"))) return err("invalid");
			if (a == null) {
				me.pass = pass;	// the ralnerex account itself
			} else {
				a.pass = pass.isEmpty() ? a.pass : pass;
				a.display = q.getOrDefault("nick", a.display);
			}
			save();
			return OK;
		case "getaccount":
			return ok(me.email, me.newsletter);
		case "setaccount":
			me.pass = pass.isEmpty() ? me.pass : pass;
			me.email = q.getOrDefault("email", me.email);
			me.newsletter = q.getOrDefault("newsletter", me.newsletter).equals("1") ? "1" : "0";
			save();
			return OK;
		}
		return err("badcmd");
	}

	static String login(String name, String pass) {
		User u = users.get(name);
		if (u == null || !u.pass.equals(pass)) return err("badlogin");
		Session s = new Session();
		s.token = String.format("%016x%016x", RANDOM.nextLong(), RANDOM.nextLong());
		s.user = u.name;
		online.put(u.name, s);	// replaces an older session
		List<String> out = new ArrayList<>(List.of(line("account", "ralnerex", u.name, u.name, "", "0", "-1")));
		for (String addr : addresses(u, false)) {
			out.add(accountLine(accounts.get(addr)));
		}
		for (String addr : addresses(u, true)) {
			for (Buddy b : buddies) {
				if (b.owner.equals(addr)) out.add(contact(b));
			}
		}
		List<String> queued = offline.remove(u.name);
		if (queued != null) out.addAll(queued);
		notifyPresence(u);
		return reply(line("ok", s.token, u.status), out);
	}

	static String send(String from, String to, String text) {
		Set<String> conf = confs.get(to);
		if (conf != null) {
			if (!conf.contains(from)) return err("unknown");
			for (String x : conf) {
				if (!x.equals(from)) event(x, line("msg", x, from, text, to));
			}
			return OK;
		}
		User u = ownerOf(to);
		if (u == null || blocked(to, from)) return OK;	// nobody owns it, or blocked: dropped
		if (online.containsKey(u.name)) {
			event(to, line("msg", to, from, text, ""));
		} else {
			offline.computeIfAbsent(u.name, k -> new ArrayList<>())
					.add(line("offline", to, from, String.valueOf(System.currentTimeMillis()), text));
		}
		return OK;
	}

	static String status(Session s, User me, String presence, String message) throws IOException {
		if (!PRESENCES.contains(presence)) return err("invalid");
		s.presence = presence;
		boolean changed = !message.equals(me.status);
		me.status = message;
		if (changed) save();
		notifyPresence(me);
		if (changed && !message.isEmpty()) {
			long now = System.currentTimeMillis();
			for (String addr : addresses(me, true)) {
				posts.add(new Post(addr, now, message));
				for (Buddy b : buddies) {
					Account a = accounts.get(b.owner);
					if (b.buddy.equals(addr) && b.blocked.equals("0") && a != null && a.lifestream.equals("1")) {
						event(b.owner, line("post", b.owner, addr, "" + now, message));
					}
				}
			}
		}
		return OK;
	}

	/** Queues the recorded posts of an account's buddies, newest first, at most its limit. */
	static void lifestream(Session s, Account a) {
		int left = Integer.parseInt(a.limit);
		for (int i = posts.size() - 1; i >= 0 && left != 0; i--) {	// posts are kept oldest first
			Post p = posts.get(i);
			if (find(a.address, p.address()) == null || blocked(a.address, p.address())) continue;
			s.events.add(line("post", a.address, p.address(), "" + p.time(), p.text()));
			left--;
		}
	}

	static String invite(String from, String id, String invited) {
		Set<String> conf;
		if (id.isEmpty()) {
			id = "conf-" + ++confCount;
			confs.put(id, conf = new LinkedHashSet<>());
		} else if ((conf = confs.get(id)) == null || !conf.contains(from)) {
			return err("unknown");
		}
		List<String> old = new ArrayList<>(conf), added = new ArrayList<>();
		for (String x : (from + "," + invited).split(",")) {
			if (!x.trim().isEmpty() && conf.add(x.trim())) added.add(x.trim());
		}
		for (String n : added) {
			for (String x : conf) {
				if (!x.equals(n)) event(x, line("join", x, id, n));
			}
			for (String e : old) {
				event(n, line("join", n, id, e));
			}
		}
		return ok(id);
	}

	static boolean leave(String id, String addr) {
		Set<String> conf = confs.get(id);
		if (conf == null || !conf.remove(addr)) return false;
		for (String x : conf) {
			event(x, line("leave", x, id, addr));
		}
		if (conf.isEmpty()) confs.remove(id);
		return true;
	}

	static String addAccount(User me, String network, String address, String pass) throws IOException {
		if (!NETWORKS.contains(network)) return err("unsupported");
		if (address.isEmpty() || address.equals(me.name)) return err("invalid");
		User owner = ownerOf(address);
		if (owner != null && owner != me) return err("taken");
		Account a = accounts.get(address);
		if (a == null) {
			a = new Account(me.name, network, address, pass, address.split("@")[0], "", "0", "-1");
			accounts.put(address, a);
		}
		a.pass = pass;
		save();
		notifyPresence(me);
		List<String> out = new ArrayList<>(List.of(accountLine(a)));
		for (Buddy b : buddies) {
			if (b.owner.equals(address)) out.add(contact(b));
		}
		return reply("ok", out);
	}

	static Buddy find(String owner, String buddy) {
		for (Buddy b : buddies) {
			if (b.owner.equals(owner) && b.buddy.equals(buddy)) return b;
		}
		return null;
	}

	/** Whether the owner address has blocked the other address. */
	static boolean blocked(String owner, String other) {
		Buddy b = find(owner, other);
		return b != null && b.blocked.equals("1");
	}

	/** The user owning an address: an IM account's user, or the ralnerex user of that name. */
	static User ownerOf(String address) {
		Account a = accounts.get(address);
		return users.get(a != null ? a.user : address);
	}

	static List<String> addresses(User u, boolean withRalnerex) {
		List<String> l = new ArrayList<>(withRalnerex ? List.of(u.name) : List.of());
		for (Account a : accounts.values()) {
			if (a.user.equals(u.name)) l.add(a.address);
		}
		return l;
	}

	/** Presence of an address as seen by a viewer address. */
	static String presence(String address, String viewer) {
		User u = ownerOf(address);
		Session s = u == null ? null : online.get(u.name);
		boolean hidden = s == null || s.presence.equals("invisible") || blocked(address, viewer);
		return hidden ? "offline" : s.presence;
	}

	static void notifyPresence(User u) {
		for (String addr : addresses(u, true)) {
			for (Buddy b : buddies) {
				if (b.buddy.equals(addr)) {
					event(b.owner, line("presence", b.owner, addr, presence(addr, b.owner), u.status));
				}
			}
		}
	}

	/** Queues an event for the signed-in user owning an address. */
	static void event(String address, String ev) {
		User u = ownerOf(address);
		Session s = u == null ? null : online.get(u.name);
		if (s != null) s.events.add(ev);
	}

	static String accountLine(Account a) {
		return line("account", a.network, a.address, a.display, a.picture, a.lifestream, a.limit);
	}

	static String contact(Buddy b) {
		Account a = accounts.get(b.buddy);
		User u = ownerOf(b.buddy);
		return line("contact", b.owner, b.buddy, b.group, presence(b.buddy, b.owner), b.blocked,
				a == null ? b.buddy : a.display, u == null ? "" : u.status, a == null ? "" : a.picture);
	}

	static String line(String first, String... fields) {
		return first + (fields.length > 0 ? "\t" + String.join("\t", fields) : "");
	}

	static String arg(Map<String, String> q, String key) {
		return q.getOrDefault(key, "");
	}

	static String err(String reason) {
		return "error\t" + reason + "\n";
	}

	static String ok(String... fields) {
		return line("ok", fields) + "\n";
	}

	static String reply(String first, List<String> lines) {
		StringBuilder r = new StringBuilder(first).append('\n');
		lines.forEach(l -> r.append(l).append('\n'));
		return r.toString();
	}
}
