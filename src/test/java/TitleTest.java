import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The build's job: the MIDlet starts, GameView shows the title, and the title hands over to the menu. */
public class TitleTest {

    @Test
    public void titleSequenceReachesTheMainMenu() throws Exception {
        Device.start();
        assertTrue("GameView shows the title screen", Device.waitFor(TitleScreen.class, 5000));
        // The second poster item keeps music as it is; the right soft key starts the timed pictures.
        Device.press(-2);
        Device.press(-7);
        assertTrue("the timed pictures hand over to the main menu", Device.waitFor(RaceScreen3.class, 15000));
    }
}
