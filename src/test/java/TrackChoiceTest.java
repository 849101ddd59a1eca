/*
 * Tests the track carousel, the track panel, the car and stripe screen, and the time trial, all by
 * key presses through Device. The tests run in name order because each one continues where the one
 * before stopped. a_ ends on the car screen, b_ uses it and returns to track info (mode 7), and c_
 * starts its race from there. d_ opens the carousel again from the mode choice that c_ returns to.
 * The static helpers carousel, chooseTrack and timeTrial chain into one another, and they poll
 * static fields on RaceScreen3, GameCanvas2 and CarSelectScreen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Track carousel and choice, car and colour, and the race against the clock, by keys through GameView. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrackChoiceTest {

    /** From the main list or the mode choice: the right option opens the carousel. */
    static RaceScreen3 carousel() throws Exception {
        // Only when Device.start() returns a value and the title is already showing does this pass
        // the title with down and confirm, then wait up to 15 s for the menu; otherwise the
        // current screen is used as it is.
        if (Device.start() != null && Device.waitFor(TitleScreen.class, 1)) {
            Device.press(-2);
            Device.press(-7);
            assertTrue(Device.waitFor(RaceScreen3.class, 15000));
        }
        // Goes through the name panel only when the mode choice (phase 2) is not already open, so
        // the helper works from the list and from the mode choice.
        if (RaceScreen3.phase != 2) {
            RaceTest.toModeChoice();
        }
        Device.press(-4);
        Device.press(-7);
        assertTrue("carousel", Device.until(() -> RaceScreen3.phase == 5, 5000));
        return (RaceScreen3) Device.screen();
    }

    /** Carousel slot n (0..3) is at swingOffset -n * (w/4 + w/16). */
    static boolean atSlot(RaceScreen3 menu, int n) {
        // Shifts divide with rounding down: with w = 240, a slot step is 60 + 15 = 75, so slot 2
        // is at -150.
        int w = Resources.screenWidth;
        return (Integer) Device.field(menu, "swingOffset") == -n * ((w >> 2) + (w >> 4));
    }

    /** From the carousel: the track panel, the upper or lower track, then the car screen. */
    static CarSelectScreen chooseTrack(int category, boolean upper) throws Exception {
        Device.press(-7);
        // The caller passes the category that it expects the current slot to give; the wait fails
        // if a different one is opened.
        assertTrue(Device.until(() -> RaceScreen3.phase == 6 && GameCanvas2.trackCategory == category, 5000));
        Device.press(upper ? -1 : -2);
        Device.press(-7);
        assertTrue("car screen", Device.waitFor(CarSelectScreen.class, 5000));
        return (CarSelectScreen) Device.screen();
    }

    /** Track info, then forward to the car; forward again starts the race. */
    static ResultScreen timeTrial() throws Exception {
        // Mode 7 is track info; one confirm reaches the car (mode 8) and a second starts the
        // ResultScreen race.
        Device.press(-7);
        assertTrue(Device.until(() -> CarSelectScreen.mode == 8, 5000));
        Device.press(-7);
        assertTrue("time trial", Device.waitFor(ResultScreen.class, 5000));
        return (ResultScreen) Device.screen();
    }

    static int state(ResultScreen race) {
        // The cast unboxes the reflected private field, so it must hold an Integer.
        return (Integer) Device.field(race, "state");
    }

    @Test
    public void a_carouselAndTrackChoice() throws Exception {
        RaceScreen3 menu = carousel();
        Device.press(-3);
        assertTrue("left from the first slot wraps to the last", Device.until(() -> atSlot(menu, 3), 2000));
        // Slot 3's panel gives category 70; back keeps the carousel on slot 3, which is why the
        // next right press wraps to slot 0.
        Device.press(-7);
        assertTrue("category 70", Device.until(() -> GameCanvas2.trackCategory == 70, 5000));
        Device.press(-6);
        assertTrue("back to the carousel", Device.until(() -> RaceScreen3.phase == 5, 5000));
        Device.press(-4);
        assertTrue("right from the last slot wraps to the first", Device.until(() -> atSlot(menu, 0), 2000));
        Device.press(-4);
        assertTrue(Device.until(() -> atSlot(menu, 1), 2000));
        chooseTrack(68, false);
        assertEquals(68, GameCanvas2.trackCategory);
        // The lower choice in chooseTrack clears firstTrack.
        assertTrue("the lower track", !GameCanvas2.firstTrack);
    }

    @Test
    public void b_carAndColour() throws Exception {
        // Relies on a_ having left the car screen showing.
        CarSelectScreen cars = (CarSelectScreen) Device.screen();
        assertEquals("track info first", 7, CarSelectScreen.mode);
        Device.press(-7);
        assertTrue(Device.until(() -> CarSelectScreen.mode == 8, 5000));
        Kart car = (Kart) Device.field(cars, "car");
        // Element 0 of the matrix changes within 100 ms, so the preview car rotates between
        // frames.
        float yaw = car.getMatrixElement(0);
        Thread.sleep(100);
        assertTrue("the car turns", car.getMatrixElement(0) != yaw);
        // The placeholder texture is grey, which no hue changes; a blue one shows the stripes' tint.
        Arrays.fill((int[]) Device.field(cars, "originalPixels"), 0xFF0000FF);
        int[] stripes = {0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF0000FF};
        // With w = 240 the step is 15 + 5 = 20, so four right presses give offsets 20, 40, 60 and
        // then 0.
        int step = (Resources.screenWidth >> 4) + 5;
        for (int i = 0; i < 4; i++) {
            Object before = Device.field(cars, "textureImage");
            Device.press(-4);
            int[] pixel = new int[1];
            ((Image) Device.field(cars, "previewImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals("stripe " + (i + 1), stripes[i], pixel[0]);
            assertEquals((i + 1) % 4 * step, Device.field(cars, "stripeOffset"));
            Object image = Device.field(cars, "textureImage");
            // Each press builds a new texture image and sets it on the car's texture, instead of
            // redrawing the old image.
            assertNotSame(before, image);
            assertSame("on the car's texture", image, Device.field(Device.field(cars, "texture"), "image"));
        }
        Device.press(-3);
        assertEquals("left from the first stripe wraps to the last", 3 * step, Device.field(cars, "stripeOffset"));
        // Returning to mode 7 gives c_ its starting point.
        Device.press(-6);
        assertTrue("back to track info", Device.until(() -> CarSelectScreen.mode == 7, 5000));
    }

    @Test
    public void c_timeOverTheLimitLoses() throws Exception {
        // This still uses the lower track of category 68 chosen in a_, which has a 42000 ms limit.
        ResultScreen race = timeTrial();
        Kart kart = (Kart) Device.field(race, "kart");
        int target = (Integer) Device.field(race, "targetTime");
        assertEquals("track 3", 42000, target);
        // -5 then -7 pauses the race, as in RaceTest.pause; the sleep lets the paused frame take
        // effect before the kart is moved.
        Device.press(-5);
        Device.press(-7);
        Thread.sleep(50);
        kart.elapsed = target + 1;
        // The kart is placed past the end of the second-to-last segment, and the next -7 resumes
        // the race so the finish is detected.
        RaceTest.pastEndOf(kart, kart.track.segmentCount - 2, 4);
        Device.press(-7);
        assertTrue(Device.until(() -> state(race) == 4, 5000));
        // Rank 4 marks a win in d_, so any other rank means the time was lost.
        assertTrue("lost", kart.rank != 4);
        Device.press(-7);
        assertTrue(Device.waitFor(RaceScreen3.class, 5000));
    }

    @Test
    public void d_raceAgainstTheClock() throws Exception {
        RaceScreen3 menu = carousel();
        Device.press(-4);
        assertTrue(Device.until(() -> atSlot(menu, 1), 2000));
        chooseTrack(68, true);
        ResultScreen race = timeTrial();
        Kart kart = (Kart) Device.field(race, "kart");
        assertEquals("track 2", 55000, Device.field(race, "targetTime"));
        Device.press(-5);
        for (int i = 0; i < 6; i++) {
            Device.press(-1);
        }
        // Six up presses, but the throttle is capped at 250.
        assertEquals("throttle stops at 250", 250f, kart.acceleration.x, 0f);
        Thread.sleep(1000);
        assertTrue("the clock runs", kart.elapsed > 500);
        assertTrue("the kart drives", kart.getX() > -1580);
        Device.press(-7);
        Thread.sleep(50);
        // After about 1 s, far under the 55000 ms limit, the same placement used in c_ ends the
        // run as a win.
        RaceTest.pastEndOf(kart, kart.track.segmentCount - 2, 4);
        Device.press(-7);
        assertTrue(Device.until(() -> state(race) == 4, 5000));
        assertEquals("won: the cup", 4, kart.rank);
        Device.press(-7);
        assertTrue(Device.waitFor(RaceScreen3.class, 5000));
        assertEquals("back to the mode choice", 2, RaceScreen3.phase);
    }
}
