import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quick race, the race against two rivals, its pause menu and its ranking, driven by keys through
 * GameView. Three laps take minutes, so laps are skipped by putting a kart past a segment end while
 * the race is paused; Kart and RaceScene decide the rest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    /** From the main list or the mode choice: the left option, quick race. */
    static RaceScene quickRace() throws Exception {
        if (Device.screen() instanceof RaceScene) {
            return (RaceScene) Device.screen();
        }
        if (Device.start() != null && Device.waitFor(TitleScreen.class, 1)) {
            Device.press(-2);
            Device.press(-7);
            assertTrue(Device.waitFor(RaceScreen3.class, 15000));
        }
        if (RaceScreen3.phase != 2) {
            toModeChoice();
        }
        Device.press(-3);
        Device.press(-7);
        assertTrue("quick race opens RaceScene", Device.waitFor(RaceScene.class, 5000));
        return (RaceScene) Device.screen();
    }

    /** Main list, row 0: prompt, upper button, the saved-name list, then on to the mode choice. */
    static void toModeChoice() throws Exception {
        Device.press(-7);
        Device.press(-1);
        Device.press(-7);
        Device.press(-2);
        Device.press(-7);
        assertTrue("mode choice", Device.until(() -> RaceScreen3.phase == 2, 5000));
    }

    /** Puts the kart mid-lane, ahead units past the end of segment seg, with seg still its current one. */
    static void pastEndOf(Kart kart, int seg, float ahead) {
        TrackSegment s = kart.track.segments[seg];
        double a = s.endAngle;
        double x = s.curvature == 0 ? s.startX + s.size * Math.cos(a) : s.centerX + s.curvature * Math.sin(a);
        double y = s.curvature == 0 ? s.startY + s.size * Math.sin(a) : s.centerY - s.curvature * Math.cos(a);
        kart.segment = seg;
        kart.setPosition((float) (x + ahead * Math.cos(a) - 35 * Math.sin(a)), kart.getMatrixElement(7),
                (float) (y + ahead * Math.sin(a) + 35 * Math.cos(a)));
    }

    static Kart kart(RaceScene race, String name) {
        return (Kart) Device.field(race, name);
    }

    static int state(RaceScene race) {
        return (Integer) Device.field(race, "state");
    }

    /** Racing, -7 opens the pause menu; the karts stand still while it shows. */
    static void pause(RaceScene race) throws Exception {
        Device.press(-7);
        assertEquals(1, state(race));
        Thread.sleep(50);
    }

    @Test
    public void a_quickRaceStartsTrack0() throws Exception {
        RaceScene race = quickRace();
        assertEquals(0, Device.field(race, "trackIndex"));
        assertEquals(67, GameCanvas2.trackCategory);
        assertEquals("start banner", 2, state(race));
    }

    @Test
    public void b_raceAgainstTwoRivals() throws Exception {
        RaceScene race = quickRace();
        Kart player = kart(race, "playerCar");
        Kart rival = kart(race, "rivalCar");
        Kart second = kart(race, "secondRivalCar");
        Device.press(-5);
        for (int i = 0; i < 6; i++) {
            Device.press(-1);
        }
        assertEquals("throttle stops at 100", 100f, player.acceleration.x, 0f);
        Thread.sleep(1500);
        assertTrue("the kart drives down the first straight", player.getX() > 210);
        assertTrue("both rivals drive", rival.progress > 8 && second.progress > 8);
        float[] eye = (float[]) Device.field(GameCanvas2.camera, "matrix");
        float dx = player.getX() - eye[3];
        float dz = player.getZ() - eye[11];
        assertTrue("the camera follows behind the kart", dx > 20 && dx < 40 && Math.abs(dz) < 5);
        assertEquals("positions 1 to 3", 6, player.rank + rival.rank + second.rank);

        // Last lap: the kart crosses the line ahead of both rivals.
        pause(race);
        player.lap = 3;
        pastEndOf(player, player.track.segmentCount - 1, 4);
        Device.press(-7);
        assertTrue("finish, then the result", Device.until(() -> state(race) == 4, 5000));
        assertEquals("lap counted past three", 4, player.lap);
        assertEquals("first: the cup", 1, player.rank);
        Device.press(-7);
        assertTrue(Device.waitFor(RaceScreen3.class, 5000));
        assertEquals("back to the mode choice", 2, RaceScreen3.phase);
    }

    @Test
    public void c_pauseMenu() throws Exception {
        RaceScene race = quickRace();
        Kart player = kart(race, "playerCar");
        Kart rival = kart(race, "rivalCar");
        Device.press(-5);
        Device.press(-1);
        Device.press(-1);
        Thread.sleep(500);
        pause(race);
        // Settings: -1 wraps to entry 3; second row vibration, first row music.
        Device.press(-1);
        Device.press(-7);
        assertEquals(4, Device.field(race, "pauseState"));
        Device.press(-2);
        Device.press(-4);
        assertTrue("vibration off", !MainMIDlet.vibrateEnabled);
        Device.press(-3);
        assertTrue("vibration on", MainMIDlet.vibrateEnabled);
        Device.press(-1);
        Device.press(-3);
        assertTrue("music on", MidiPlayer.musicOn);
        Device.press(-4);
        assertTrue("music off", !MidiPlayer.musicOn);
        Device.press(-6);
        assertEquals(0, Device.field(race, "pauseState"));
        // Restart: karts back on the grid behind the start banner.
        Device.press(-1);
        Device.press(-7);
        assertTrue(Device.until(() -> state(race) == 2, 2000));
        assertEquals(200f, player.getX(), 0f);
        assertEquals(-963f, player.getZ(), 0f);
        assertEquals(-978f, rival.getZ(), 0f);
        assertEquals(0, player.segment);
        assertEquals(0f, player.acceleration.x, 0f);
        // Resume, then quit to the main list.
        Device.press(-5);
        pause(race);
        Device.press(-7);
        assertEquals("resumed", 0, state(race));
        pause(race);
        Device.press(-2);
        Device.press(-7);
        assertTrue(Device.waitFor(RaceScreen3.class, 5000));
        assertEquals("main list", 0, RaceScreen3.state);
    }

    @Test
    public void d_rankingByProgress() throws Exception {
        RaceScene race = quickRace();
        Kart player = kart(race, "playerCar");
        Kart rival = kart(race, "rivalCar");
        Kart second = kart(race, "secondRivalCar");
        int last = player.track.segmentCount - 1;
        Device.press(-5);
        pause(race);
        pastEndOf(rival, 9, 4);
        pastEndOf(player, 5, 4);
        pastEndOf(second, 2, 4);
        Device.press(-7);
        Thread.sleep(300);
        assertEquals(1, rival.rank);
        assertEquals(2, player.rank);
        assertEquals(3, second.rank);

        // The player ends its last lap a little behind the rival: second, so lost. A lap counts
        // once the kart is 70 units past the line.
        pause(race);
        player.lap = 3;
        pastEndOf(player, last, 75);
        pastEndOf(rival, last, 111);
        Device.press(-7);
        assertTrue(Device.until(() -> state(race) == 4, 5000));
        assertEquals(2, player.rank);
        Device.press(-7);
        assertTrue(Device.waitFor(RaceScreen3.class, 5000));
    }
}
