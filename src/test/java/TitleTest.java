import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The title's job: the poster's music choice, then the timed pictures hand over to the menu. */
public class TitleTest {

    @Test
    public void firstPosterItemTurnsMusicOnAndTheTitleReachesTheMainMenu() throws Exception {
        Device.start();
        assertTrue("GameView shows the title screen", Device.waitFor(TitleScreen.class, 5000));
        assertFalse("GameView's player exists, so music starts off", MidiPlayer.musicOn);
        // -2 and -1 move the highlight back to the first item; after a while on the poster, the
        // right soft key turns music on, starts the player GameView created, and starts the
        // timed pictures.
        Device.press(-2);
        Device.press(-1);
        Thread.sleep(4500);
        Device.press(-7);
        assertTrue("MidiPlayer.musicOn", MidiPlayer.musicOn);
        assertTrue("TitleScreen.musicPlaying", TitleScreen.musicPlaying);
        assertTrue("Resources.musicPlayer plays", Device.musicPlaying());
        // The logo keeps its 4 s although the poster was shown longer.
        Thread.sleep(1000);
        assertEquals("the logo", 0, Device.field(Device.screen(), "state"));
        assertTrue("the timed pictures hand over to the main menu", Device.waitFor(RaceScreen3.class, 15000));
    }
}
