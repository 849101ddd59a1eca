import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the races rest on, on Kart and SoundSample alone, at phone-like 50 ms frames (no MIDlet
 * here, so the render thread does not set the frame time).
 */
public class KartTest {

    static Kart kart(int track, float x, float z) {
        // Kart vibrates at the edges through the MIDlet's display, which this JVM has not got.
        MainMIDlet.vibrateEnabled = false;
        GameCanvas2.frameTime = 50;
        Kart kart = new Kart(ModelLoader.loadMesh("/3D/Cars/roadhog.m3g"), new SoundSample("sample", track));
        kart.rotate(-90f, 0f, 1f, 0f);
        kart.setPosition(x, 4.5f, z);
        return kart;
    }

    @Test
    public void rivalsDriveEachTrackSegmentBySegmentAndLapsCount() {
        // RaceScene's grids for tracks 0, 1, 4, 5 and 6.
        float[][] grids = {{0, 200f, -963f}, {1, -347.09418f, -630.61865f}, {4, -436.208f, 315.845f},
            {5, 546.61865f, 86.73426f}, {6, -361.91602f, 1460.3652f}};
        for (float[] grid : grids) {
            Kart kart = kart((int) grid[0], grid[1], grid[2]);
            int count = kart.track.segmentCount;
            int segment = 0;
            int wraps = 0;
            float progress = kart.progress;
            for (int frame = 0; frame < 20000 && kart.lap < 3; frame++) {
                kart.updateScaled(1.0f);
                if (kart.segment != segment) {
                    segment = (segment + 1) % count;
                    assertEquals("track " + grid[0] + ": the next segment", segment, kart.segment);
                    assertTrue("track " + grid[0] + ": progress grows", kart.progress > progress);
                    progress = kart.progress;
                    wraps += segment == 0 ? 1 : 0;
                }
            }
            assertEquals("track " + grid[0] + ": lap 3 after two rounds", 3, kart.lap);
            assertEquals(2, wraps);
        }
    }

    @Test
    public void progressCountsFromTheStartLine() {
        // Track 0 starts at x 198.45 on its first straight; the kart stands 101.55 units past it.
        Kart kart = kart(0, 300f, -963f);
        kart.update(0);
        assertEquals(101.55f, kart.progress, 0.01f);
    }

    @Test
    public void edgesTurnTheKartBackAndHoldItsSpeed() {
        for (int side = 0; side < 2; side++) {
            // Track 0's first straight runs along +x; its lane lies 0 to 70 units on +z from z -998.28.
            Kart kart = kart(0, 250f, -963f);
            if (side == 0) {
                kart.rotateY(30f);
            } else {
                kart.rotateNegY(30f);
            }
            kart.acceleration.x = 100f;
            kart.acceleration.y = 100f;
            boolean held = false;
            for (int frame = 0; frame < 200 && kart.segment == 0; frame++) {
                kart.update(0);
                float across = kart.getZ() + 998.28296f;
                assertTrue("inside the lane: " + across, across > 0 && across < 70);
                held |= kart.velocity.x == 35f;
            }
            assertTrue("speed held at 35 at the edge", held);
            assertTrue("turned back along the track", kart.getX() > 400);
        }
    }
}
