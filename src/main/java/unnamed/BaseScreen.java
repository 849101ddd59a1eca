/*
 * Base for the screens: subclasses handle keys, showing, hiding and rendering, while static fields
 * hold the 2D and 3D graphics, background, font, camera and flags that every screen shares. Each
 * call to tick updates the shared frame timing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class BaseScreen
{
    public static Graphics      graphics = null;
    public static Graphics3D    graphics3D = null;

    public static Background    background = new Background();

    public static int           frameDelta = 0;
    public static long          lastTime    = 0;
    private static long         previousTime = 0;

    public static BitmapFont    font;
    public static Chase         camera;

    public static int           defaultLevel = 67;

    public static boolean       paused;
    public static boolean       finished;

    public static SegmentAnimation Keys;

    private int frameCount  = 0;
    private int frameTime   = 0;

    public BaseScreen()
    {

    }

    public abstract void onKeyPressed(int keyCode);
    public abstract void onKeyReleased(int keyCode);
    public abstract void onShow();
    public abstract void onHide();

    public abstract void render();

    public final void tick()
    {
        BaseScreen.previousTime = BaseScreen.lastTime;
        BaseScreen.lastTime = System.currentTimeMillis();
        // Milliseconds since the previous tick, e.g. 33 for ticks at 1000 and 1033; on the first
        // tick previousTime is 0, so the delta is the whole clock value cast to int.
        BaseScreen.frameDelta = (int)(BaseScreen.lastTime - BaseScreen.previousTime);

        this.frameTime += BaseScreen.frameDelta;
        this.frameCount++;

        if(this.frameTime >= 1000)
        {
            // reset the per-second frame counters
            this.frameTime = 0;
            // Any overshoot past 1000 ms is dropped rather than carried over.
            this.frameCount = 0;
        }
    }
}
