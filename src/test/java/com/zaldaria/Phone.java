package com.zaldaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Form2;
import com.zaldaria.ui.widget.TextItem;

/**
 * Drives the real MIDlet in MicroEmulator (headless, as the phone starts it) against the server
 * stub, which runs as its own process and is reached through the JVM's HTTP proxy setting.
 */
public final class Phone {
	/** The soft keys of stubs/handset: left (select) and right (back). */
	public static final int SELECT = -21, BACK = -22;
	/** Game-action keys of the default device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * The system class loader lets the test reach the MIDlet's own classes, such as AppManager;
	 * records live in memory only.
	 */
	public static final String[] MIDLET = { "--usesystemclassloader", "--rms", "memory", "--device",
			"org/microemu/device/default/handset.xml", "com.zaldaria.ZaldaRiaMIDlet" };

	private static File log;
	private static MIDlet midlet;
	/** The URLs the MIDlet asked the phone to handle (MIDlet.platformRequest). */
	public static final List<String> platformRequests = new java.util.Vector<String>();

	static {
		// MicroEmulator reports platformRequest as a message; only messages with this prefix are
		// kept, as the URL after it.
		Message.addListener((level, title, text, error) -> {
			String prefix = "MIDlet requests that the device handle the following URL: ";
			if (text != null && text.startsWith(prefix)) {
				platformRequests.add(text.substring(prefix.length()));
			}
		});
	}

	private Phone() {
	}

	/** Starts the stub offering the given latest version, with its switches, and proxies the app's HTTP to it. */
	public static void startStub(String version, String... switches) throws Exception {
		// The stub appends one tab-separated line per request to this file; requests() reads it
		// back.
		log = File.createTempFile("stub", ".log");
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"stubs/server/ServiceStub.java", "0", version, log.getPath()));
		command.addAll(Arrays.asList(switches));
		// Merging error output keeps the stub from stalling on an unread stream and brings its
		// errors into the loop below.
		final Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The stub is killed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				stub.destroy();
			}
		});
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
		String port = null;
		for (String line; (line = out.readLine()) != null && !line.equals("ready");) {
			if (line.startsWith("port=")) {
				port = line.substring(5);
			}
		}
		// Output that ends, or reaches ready, without a port line fails here.
		if (port == null) {
			throw new IllegalStateException("the stub did not start");
		}
		// Every URL the app asks for then reaches the stub, whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	/** Starts the MIDlet the way the phone starts it. */
	public static void start() throws Exception {
		Headless.main(MIDLET);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** First start against a stub offering that version: agrees to the service agreement, waits for the main screen. */
	public static void signIn(String version, String... switches) throws Exception {
		startStub(version, switches);
		start();
		waitFor("the service agreement", () -> form() instanceof ServiceAgreementDialog);
		press(SELECT);
		waitFor("the main screen", () -> form() instanceof MainMenuScreen);
	}

	/**
	 * Starts the MIDlet as Headless does, on a phone whose record store config.db already holds
	 * this record (as LocalDataStore.saveConfig writes it).
	 */
	public static void startWithConfig(String record) throws Exception {
		// Order matters: initParams selects the memory record store, the record is written next,
		// and only then does initMIDlet start the MIDlet that reads it.
		new Headless(); // its emulator registers itself with MIDletBridge
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
		args.addAll(Arrays.asList(MIDLET));
		emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
				true, false), J2SEDevice.class);
		byte[] data = record.getBytes("UTF-8");
		RecordStore config = RecordStore.openRecordStore("config.db", true);
		config.addRecord(data, 0, data.length);
		config.closeRecordStore();
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** A record of the phone's record store, as a string (null when empty). */
	public static String record(String store, int id) throws Exception {
		// The store must already exist; a record with no data gives null.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			byte[] data = rs.getRecord(id);
			return data == null ? null : new String(data, "UTF-8");
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Every request the stub received so far: METHOD, HOST, PATH, REQ, ONLINE, DETAIL. */
	public static List<String[]> requests() throws Exception {
		List<String[]> lines = new ArrayList<String[]>();
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			lines.add(line.split("\t"));
		}
		return lines;
	}

	/** How many requests named REQ (a protocol request, form, sendmsg) the stub received. */
	public static int count(String req) throws Exception {
		int n = 0;
		for (String[] line : requests()) {
			// Column 3 is REQ.
			if (line[3].equals(req)) {
				n++;
			}
		}
		return n;
	}

	/** The path of the last page the stub served (GET, or a form post), or null. */
	public static String lastPage() throws Exception {
		String page = null;
		for (String[] line : requests()) {
			// The last request whose path contains Cms.mvc wins.
			if (line[2].contains("Cms.mvc")) {
				page = line[2];
			}
		}
		return page;
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public static Form2 form() {
		return AppManager.getInstance().getCurrentForm();
	}

	/** Presses and releases each key in turn, as a user would. */
	public static void press(int... keys) throws Exception {
		for (int key : keys) {
			DisplayAccess display = display();
			display.keyPressed(key);
			display.keyReleased(key);
			// the key events go through the display's event queue: wait until they are handled
			CountDownLatch handled = new CountDownLatch(1);
			// callSerially runs after the queued key events, so the latch opens once they are
			// handled.
			display.getDisplay().callSerially(handled::countDown);
			handled.await(2, TimeUnit.SECONDS); // not when the key quit the MIDlet
			// The extra 100 ms leaves time for work the key started.
			Thread.sleep(100);
		}
	}

	/** Runs the command labelled so on the current lcdui screen (e.g. the message composer). */
	public static void command(String label) {
		Displayable current = display().getCurrent();
		// The first command with that label runs; none gives an AssertionError.
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				display().commandAction(c, current);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current);
	}

	/** From the main screen, opens the page 推荐好友 (menu item 2) and its 写信息 item: the message composer. */
	public static MessageComposer openComposer() throws Exception {
		press(SELECT, '2');
		// Waits until focus rests on the 写信息 item, known by its text.
		waitFor("the page's 写信息 item", () -> form().getCurrent() instanceof TextItem
				&& ((TextItem) form().getCurrent()).getText().startsWith("唠叨一下："));
		press(FIRE);
		waitFor("the composer", () -> display().getCurrent() instanceof MessageComposer);
		return (MessageComposer) display().getCurrent();
	}

	/** The MIDlet has been destroyed (the emulator went back to its launcher). */
	public static boolean destroyed() {
		// The context is gone once the MIDlet is destroyed.
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** Waits up to 10 seconds for the condition. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, 10000, condition);
	}

	public static void waitFor(String what, long millis, Callable<Boolean> condition) throws Exception {
		// The condition is polled every 50 ms, and an exception from it ends the wait at once;
		// after success 200 ms more pass so the screen can settle.
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
		Thread.sleep(200);
	}
}
