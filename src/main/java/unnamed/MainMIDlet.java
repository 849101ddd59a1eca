/*
 * The constructor publishes the MIDlet to ScreenManager and startApp hands control to
 * ScreenManager.start; startGame then shows the GameLoop screen and starts one thread that calls
 * gameLoop.update about every 2 ms while running stays true.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.core.ScreenManager;

public class MainMIDlet extends MIDlet implements Runnable {
	private static Display display;
	private boolean initialized;
	private GameLoop gameLoop;
	private boolean running;
	private Thread gameThread;
	public static boolean vibrateEnabled;

	public void initialize() {
		gameLoop = null;
		running = false;
		gameThread = null;

		display = Display.getDisplay(this);
		gameThread = new Thread(this);
		gameLoop = new GameLoop(this);

	}

	/**
	 * The initialized and running flags make the first call build everything and start the thread;
	 * later calls do nothing.
	 */
	public void startGame() {
		if (!initialized) {
			initialized = true;
			initialize();
		}
		if (!running) {
			ScreenManager.setScreen(display, gameLoop);
			running = true;
			gameThread.start();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean param) {
		// Clearing running lets the game thread leave its loop at its next check.
		running = false;
		GameLoop.release();
		display = null;
		gameLoop = null;
		gameThread = null;
		ScreenManager.releaseResources();
		// Returns at once, because the first call already set ScreenManager.destroyed.
		ScreenManager.releaseResources();
	}

	public final void exit() {
		destroyApp(true);
	}

	public void run() {
		while (running) {
			gameLoop.update();
			try {
				Thread.sleep(2);
			} catch (Exception e) {
			}
		}
	}

	public static void vibrate() {
		if (vibrateEnabled) {
			display.vibrate(200);
		}
	}

	public void startApp() {
		ScreenManager.instance.start();
	}

	static {
		vibrateEnabled = true;
	}

	public MainMIDlet() {
		ScreenManager.midlet = this;
	}
}
