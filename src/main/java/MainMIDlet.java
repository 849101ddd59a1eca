/*
 * Starts the game. The constructor builds the display, thread and GameView; startApp shows the
 * view and starts a loop that calls render with a 2 ms pause until destroyApp clears running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main entry point of the Kraze racing game
 */
public class MainMIDlet extends MIDlet implements Runnable {

    private static Display display = null;
    public static boolean vibrateEnabled = true;
    private GameView gameCanvas = null;
    private boolean running = false;
    private Thread thread = null;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        thread = new Thread(this);
        gameCanvas = new GameView(this);
    }

    protected void startApp() {
        // The guard stops a resume from starting the thread twice, which Thread does not allow.
        if (!running) {
            display.setCurrent(gameCanvas);
            running = true;
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        
        GameView.release();
        display = null;
        gameCanvas = null;
        thread = null;
        
        notifyDestroyed();
    }

    public final void quit() {
        destroyApp(true);
    }

    public void run() {
        while (running) {
            gameCanvas.render();
            try {
                Thread.sleep(2);
            } catch (Exception e) {
            }
        }
    }

    /**
     * display is static, so callers need no instance.
     */
    public static void vibrate() {
        if (vibrateEnabled) {
            display.vibrate(200);
        }
    }
}
