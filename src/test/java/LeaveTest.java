import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Leave job: quit from the two-player pause menu closes this side's link and returns to the menu. */
public class LeaveTest {

    @Test
    public void quitFromThePauseMenuClosesTheHostSide() throws Exception {
        TwoPlayer.bluetooth();
        TwoPlayer.host();
        TwoPlayer.peer(() -> TwoPlayer.lobby(TwoPlayer.connect(), new byte[] {0, 1}));
        assertTrue("the host races", Device.waitFor(RaceScreen.class, 60000));
        TwoPlayer.keys(-5, -7, -2, -7);
        assertTrue("quit returns to the menu", Device.waitFor(RaceScreen3.class, 5000));
        assertFalse("the sender stops", Link.writer.running);
        assertFalse("the receiver stops", Link.reader.running);
    }
}
