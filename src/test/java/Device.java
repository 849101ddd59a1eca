import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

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
        return until(() -> type.isInstance(screen()), ms);
    }

    /** Boots the MIDlet if needed and passes the title as a player does (first poster item) to the main menu. */
    static void toMenu() throws InterruptedException {
        start();
        if (screen() instanceof TitleScreen) {
            press(-7);
        }
        if (!waitFor(RaceScreen3.class, 15000)) {
            throw new AssertionError("the title did not hand over to the main menu");
        }
    }

    /** Waits up to ms for the condition, e.g. for a panel to finish sliding. */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Whether the MIDI player GameView created (Resources.musicPlayer) holds a started player. */
    static boolean musicPlaying() {
        Player player = (Player) field(Resources.musicPlayer, "player");
        return player != null && player.getState() == Player.STARTED;
    }

    /** Reads a field, private ones too, declared by the object's class or a superclass. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
