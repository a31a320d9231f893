package com.ralnerex.messenger;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

import unnamed.MainScreen;
import unnamed.SoftKeys;

/**
 * Starts the MIDlet once per JVM in a headless MicroEmulator, with the stub server on a free port of its own.
 */
final class Emulator {

	/**
	 * Chosen once per JVM and shared by the server, the JAD and get.
	 */
	static final int PORT = freePort();
	static Process server;
	static Path data;

	/**
	 * Starts the stub server on a copy of its data, then the MIDlet with a JAD pointing at it; waits for the sign-in panel.
	 */
	static synchronized MainScreen start() throws Exception {
		// Only the first caller starts anything; later tests in the same JVM reuse the running
		// MIDlet and its state.
		if (server == null) {
			// The server works on a temporary copy, so tests may write files without touching
			// stubs/data.
			data = Files.createTempDirectory("stub");
			for (String d : new String[] {"", "img", "languages"}) {
				Files.createDirectories(data.resolve(d));
				for (File f : new File("stubs/data", d).listFiles(File::isFile)) {
					Files.copy(f.toPath(), data.resolve(d).resolve(f.getName()));
				}
			}
			startServer();
			// Keeps the server process from outliving the JVM.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
			Path jad = Files.createTempFile("messenger", ".jad");
			// Every ":8765" in the JAD is pointed at the chosen port.
			Files.writeString(jad, Files.readString(Path.of("messenger.jad")).replace(":8765", ":" + PORT));
			Headless h = new Headless();
			// Headless keeps its Common in a private field, reached here to pass custom
			// parameters.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			Common c = (Common) f.get(h);
			// Record stores are kept in memory, so stored settings start empty in each JVM.
			c.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.toString(),
					AppMIDlet.class.getName())), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			c.initMIDlet(true);
			waitFor(() -> {
				try {
					MainScreen screen = AppHolder.getInstance().getMainScreen();
					return screen != null && screen.getCurrentPanel() == 10;
				} catch (IllegalStateException e) {
					return false;
				}
			});
		}
		return AppHolder.getInstance().getMainScreen();
	}

	private static int freePort() {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			// Used only if no socket could be opened to find a free port.
			return 18765;
		}
	}

	private static void startServer() throws Exception {
		server = new ProcessBuilder("java", "stubs/StubServer.java", "" + PORT, data.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// The server is given up to 10 s, 100 tries 100 ms apart, to answer its first request.
		for (int i = 0; i < 100; i++) {
			try {
				get("update");
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
	}

	/**
	 * Starts the server again: it forgets every session.
	 */
	static void restartServer() throws Exception {
		server.destroy();
		server.waitFor();
		startServer();
	}

	/**
	 * A command to the server, as another user would send it with curl.
	 */
	static String get(String command) throws IOException {
		// The command is appended as is, so callers URL-encode it, e.g. %60.
		try (InputStream in = new URL("http://127.0.0.1:" + PORT + "/im?cmd=" + command).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls for up to 10 s, then asserts once more so a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * A key as the canvas hands it on: key code and game action.
	 */
	static void key(int keyCode, int gameAction) {
		AppHolder.getInstance().getMainScreen().handleKey(keyCode, gameAction);
	}

	/**
	 * The label of a soft-key slot.
	 */
	static String softKey(int slot) throws Exception {
		// The labels are private, so they are read reflectively.
		Field f = SoftKeys.class.getDeclaredField("labels");
		f.setAccessible(true);
		return ((String[]) f.get(AppHolder.getInstance().getMainScreen().getSoftKeys()))[slot];
	}
}
