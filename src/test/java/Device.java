import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless device, as
 * org.microemu.app.Headless does, with the MIDlet on the system class loader so that the tests
 * see the same statics as the game. Keys go to GameView as the device hands them on.
 */
final class Device {
    static GameView view;

    static synchronized GameView start() throws InterruptedException {
        if (view == null) {
            Headless.main(new String[] {"--usesystemclassloader", "MainMIDlet"});
            // startApp, which shows GameView, may run after initMIDlet returns.
            for (int i = 0; i < 250 && view == null; i++) {
                Thread.sleep(20);
                view = (GameView) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
        }
        return view;
    }

    /** The screen GameView currently runs. */
    static GameCanvas2 screen() {
        try {
            Field f = GameView.class.getDeclaredField("screen");
            f.setAccessible(true);
            return (GameCanvas2) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, as the device does. */
    static void press(int keyCode) {
        view.keyPressed(keyCode);
        view.keyReleased(keyCode);
    }

    /** Waits up to ms for the current screen to be of the given class. */
    static boolean waitFor(Class<?> type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(screen())) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
