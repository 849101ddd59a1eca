import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Entry 4's job, in its own class because quitting ends the MIDlet. */
public class QuitTest {

    @Test
    public void quitCancelsBackToTheListThenEndsTheMidlet() throws Exception {
        Device.toMenu();
        Device.press(-1);
        assertEquals("up from row 0 is the quit row", 4, RaceScreen3.subScreen);
        // Cancel by the right choice (-4, -7) and by back (-6): the list returns.
        Device.press(-7);
        Device.press(-4);
        Device.press(-7);
        assertTrue("right choice cancels", Device.until(() -> RaceScreen3.state == 0, 3000));
        Device.press(-7);
        assertEquals(1, RaceScreen3.state);
        Device.press(-6);
        assertTrue("back cancels", Device.until(() -> RaceScreen3.state == 0, 3000));
        assertNotNull(GameView.midlet);
        // The left choice is preset: the second -7 quits.
        Device.press(-7);
        Device.press(-7);
        assertNull("GameView released", GameView.midlet);
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet() instanceof MainMIDlet);
    }
}
