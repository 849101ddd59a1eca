/*
 * Central static state for the MIDlet: it holds the MIDlet reference, decides what the Display
 * shows, detects the platform once at class load, builds Base64 lookup tables and runs one-time
 * start and shutdown through Lifecycle. While modalDepth is nonzero, setScreen stacks screens
 * instead of showing them, and popScreen restores them last-in first-out. The started and
 * destroyed flags make start and releaseResources each act at most once, and releaseResources does
 * nothing before start.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.MainMIDlet;

public class ScreenManager {

	public static MIDlet midlet;
	public static int appCode = 40456;

	public static GameView mainView;
	/**
	 * An Alert must sit directly above the screen it is shown over, because popScreen pops both
	 * together.
	 */
	private static Stack screenStack = new Stack();
	public static ScreenManager instance = new ScreenManager();
	public static boolean started = false;
	public static boolean destroyed = false;
	private static Displayable currentScreen;
	private static int modalDepth;
	private static boolean screenShown;

	public static final char base64Chars[];

	public static final byte base64Values[];

	static {
		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("SonyEricsson")) {
			isSonyEricsson = true;
		}

		// Base64 alphabet and its reverse lookup table
		base64Chars = new char[64];
		int x = 0;

		// Fills the 64 entries in Base64 order: 26 uppercase letters, 26 lowercase, 10 digits,
		// then '+' and '/'.
		for (char i = 65; i <= 90; ++i) {
			base64Chars[x++] = i;
		}

		for (char i = 97; i <= 122; ++i) {
			base64Chars[x++] = i;
		}

		for (char i = 48; i <= 57; ++i) {
			base64Chars[x++] = i;
		}

		base64Chars[x++] = 43;
		base64Chars[x++] = 47;

		// Indexed by character code below 128; codes outside the alphabet map to -1, so 'A' gives
		// 0 and '/' gives 63.
		base64Values = new byte[128];

		for (int i = 0; i < base64Values.length; ++i) {
			base64Values[i] = (byte) -1;
		}

		for (int i = 0; i < 64; ++i) {
			base64Values[base64Chars[i]] = (byte) i;
		}

	}

	public static void initViews() {
		Lifecycle.init();
	}

	public static void startLoop() {
		Lifecycle.start();
	}

	private static byte[] buffer = new byte[32];

	/**
	 * Synchronized and flag-guarded, so the second call in MainMIDlet.destroyApp returns early.
	 */
	public static synchronized void releaseResources() {

		if (!started || destroyed)
			return;

		destroyed = true;

		Lifecycle.destroy();

	}

	public static void setScreen(Display display, Displayable screen) {
		screenShown = true;
		if (modalDepth == 0) {
			currentScreen = screen;
			Display.getDisplay(midlet).setCurrent(screen);
		} else {
			screenStack.push(screen);
		}
	}

	public static void reset() {
		modalDepth = 0;
		currentScreen = null;
		screenStack.removeAllElements();
	}

	public static void popScreen() {
		Display display = Display.getDisplay(midlet);

		currentScreen = null;

		if (!screenStack.empty()) {
			currentScreen = (Displayable) screenStack.pop();
			// The second pop supplies the screen shown once the alert is dismissed.
			if (currentScreen instanceof Alert) {
				// an alert is shown on top of the screen stored beneath it
				Alert alert = (Alert) currentScreen;
				currentScreen = (Displayable) screenStack.pop();
				display.setCurrent(alert, currentScreen);
			} else {
				display.setCurrent(currentScreen);
			}
		}

		// Lowered on every call, even when the stack was empty and the display did not change.
		modalDepth--;
	}

	private static boolean isSonyEricsson;

	public static boolean enterFullScreen(Canvas canvas) {
		String platform = System.getProperty("microedition.platform");

		if (platform != null && platform.indexOf("Nokia6600") != -1) {
			return false;
		}

		try {
			canvas.setFullScreenMode(true);
			return true;
		} catch (Throwable thr) {
			return false;
		}
	}

	public static boolean openUrl(String link) {
		try {
			// Exits when the platform needs the MIDlet closed to serve the request, and always on
			// SonyEricsson; true means only that nothing threw.
			if (midlet.platformRequest(link) || isSonyEricsson) {

				midlet.notifyDestroyed();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static void showError(String error, Throwable ex) {
		Alert alert = new Alert("error", error, null, AlertType.ERROR);
		// FOREVER keeps the alert until the user dismisses it; it is shown directly, bypassing the
		// stack.
		alert.setTimeout(Alert.FOREVER);

		Display.getDisplay(midlet).setCurrent(alert);
	}

	public static DataInputStream newInputStream(byte[] buffer, int offset, int length) {
		return new DataInputStream(new ByteArrayInputStream(buffer, offset, length));
	}

	public void start() {
		if (!started) {
			started = true;
			initViews();
			startLoop();

		}
	}

	public void startMidlet() {

		((MainMIDlet) midlet).startGame();
	}

	// Reads and discards the given number of bytes
	public static final void skipFully(DataInput in, int size) throws IOException {
		// Reads in chunks of at most 32 bytes through the shared buffer; a size of zero or less
		// reads nothing.
		while (size > 0) {
			int count = Math.min(size, buffer.length);
			in.readFully(buffer, 0, count);
			size -= count;
		}
	}

}
