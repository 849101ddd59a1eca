/*
 * Base for the screens: subclasses handle keys, showing, hiding and rendering, while static fields
 * hold the 2D and 3D graphics, background, font, camera and flags that every screen shares. Each
 * call to prepare updates the shared frame timing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

public abstract class GameCanvas2
{
    public static Graphics      graphics = null;
    public static Graphics3D    graphics3D = null;

    public static Background    background = new Background();

    public static int           frameTime = 0;
    public static long          lastTime    = 0;
    private static long         previousTime = 0;

    public static TextRenderer2 TextRenderer;
    public static Camera2       camera;

    public static int           trackCategory = 67;

    public static boolean       firstTrack;
    public static boolean       isHost;

    public static KrazeHud      hud;

    private int frameCount  = 0;
    private int fpsTime     = 0;

    public GameCanvas2()
    {

    }

    public abstract void handleKey(int keyCode);
    public abstract void update(int keyState);
    public abstract void render();
    public abstract void paint();

    public abstract void dispose();

    public final void prepare()
    {
        GameCanvas2.previousTime = GameCanvas2.lastTime;
        GameCanvas2.lastTime = System.currentTimeMillis();
        // Milliseconds since the previous tick, e.g. 33 for ticks at 1000 and 1033; on the first
        // tick previousTime is 0, so the delta is the whole clock value cast to int.
        GameCanvas2.frameTime = (int)(GameCanvas2.lastTime - GameCanvas2.previousTime);

        this.fpsTime += GameCanvas2.frameTime;
        this.frameCount++;

        if(this.fpsTime >= 1000)
        {
            // reset the per-second frame counters
            this.fpsTime = 0;
            // Any overshoot past 1000 ms is dropped rather than carried over.
            this.frameCount = 0;
        }
    }
}
