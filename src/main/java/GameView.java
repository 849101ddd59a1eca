/*
 * Hosts the game on one full-screen canvas that sets up the shared graphics, 3D context, camera,
 * text renderer, HUD, model loader and music player, then runs one active screen at a time.
 * setScreen disposes the current screen before building the next, and most swaps are wrapped in
 * the overlay's begin and finish calls. Key events become a bit mask that render passes to the
 * active screen's update between prepare and render/paint, then flushes the off-screen buffer.
 * hideNotify pauses the canvas and stops music; only '*' in keyPressed resumes it, and release
 * drops the shared references.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Graphics3D;

public final class GameView extends GameCanvas {

    public GameView(MainMIDlet midlet) {
        // Passing false keeps key events delivered to keyPressed and keyReleased instead of
        // suppressing them for getKeyStates.
        super(false);
        setFullScreenMode(true);
        Resources.screenWidth = getWidth();
        Resources.screenHeight = getHeight();
        Resources.modelLoader = new ModelLoader();
        Resources.musicPlayer = new MidiPlayer();
        GameView.midlet = midlet;
        data = new RecordStorage();
        overlay = new ScreenTransition(this);
        GameCanvas2.graphics = getGraphics();
        GameCanvas2.graphics3D = Graphics3D.getInstance();
        GameCanvas2.camera = new Camera2();
        GameCanvas2.camera.setPerspective(60.0f, 0.1f, 3000.0f);
        GameCanvas2.TextRenderer = new TextRenderer2(GameCanvas2.graphics);
        GameCanvas2.hud = new KrazeHud(GameCanvas2.graphics);
        // The title screen is built last, so every shared field set above already holds its value
        // when it is constructed.
        setScreen(0);
    }

    /**
     * Case 0 builds the title screen without disposing anything, while the other cases dispose the
     * current screen and run System.gc() before creating the next so the old screen's memory can
     * be reclaimed first. Cases 2 to 6 add the overlay transition around the swap; an id outside 0
     * to 6 leaves the current screen in place.
     */
    public static void setScreen(int id) {
        switch (id) {
            case 0:
                screen = new TitleScreen();
                break;
            case 1:
                screen.dispose();
                System.gc();
                screen = new RaceScreen3();
                break;
            case 2:
                overlay.begin();
                screen.dispose();
                System.gc();
                // Phase 2 on sub-screen 0 forces category 67 and shows scene 0 whatever firstTrack
                // holds.
                if (RaceScreen3.subScreen == 0 && RaceScreen3.phase == 2) {
                    GameCanvas2.trackCategory = 67;
                    screen = new RaceScene(0);
                } else if (RaceScreen3.subScreen == 0) {
                    // The scene follows from category and track choice: 67 gives 0 or 1, 69 gives 4
                    // or 5, and 70 with the first track gives 6.
                    if (GameCanvas2.trackCategory == 67 && GameCanvas2.firstTrack) {
                        screen = new RaceScene(0);
                    } else if (GameCanvas2.trackCategory == 67 && !GameCanvas2.firstTrack) {
                        screen = new RaceScene(1);
                    } else if (GameCanvas2.trackCategory == 69 && GameCanvas2.firstTrack) {
                        screen = new RaceScene(4);
                    } else if (GameCanvas2.trackCategory == 69 && !GameCanvas2.firstTrack) {
                        screen = new RaceScene(5);
                    } else if (GameCanvas2.trackCategory == 70 && GameCanvas2.firstTrack) {
                        screen = new RaceScene(6);
                    }
                }
                overlay.finish();
                break;
            case 3:
                overlay.begin();
                screen.dispose();
                System.gc();
                // Category 68 gives 2 or 3 by track choice; category 70 gives 7 for the second
                // track, while the first track at 70 goes through case 2.
                if (GameCanvas2.trackCategory == 68 && GameCanvas2.firstTrack) {
                    screen = new ResultScreen(2);
                } else if (GameCanvas2.trackCategory == 68 && !GameCanvas2.firstTrack) {
                    screen = new ResultScreen(3);
                } else if (GameCanvas2.trackCategory == 70 && !GameCanvas2.firstTrack) {
                    screen = new ResultScreen(7);
                }
                overlay.finish();
                break;
            case 4:
                overlay.begin();
                screen.dispose();
                System.gc();
                screen = new CarSelectScreen();
                overlay.finish();
                break;
            case 5:
                overlay.begin();
                screen.dispose();
                System.gc();
                screen = new RaceScreen2();
                overlay.finish();
                break;
            case 6:
                overlay.begin();
                screen.dispose();
                System.gc();
                screen = new RaceScreen(RaceScreen2.trackId);
                overlay.finish();
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // While paused only '*' resumes, restarting music and resetting the timing fields and the
        // key bits, since keyReleased ignores the keys let go while paused. No key, not even that
        // '*', reaches the screen or the key bits.
        if (paused) {
            if (keyCode == 42) {
                if (Resources.musicPlayer != null) {
                    Resources.musicPlayer.play();
                }
                GameCanvas2.lastTime = System.currentTimeMillis();
                GameCanvas2.frameTime = 0;
                keyState = 0;
                paused = false;
            }
            return;
        }
        // The screen receives the raw code first; the switch then sets one bit per key: 1 for -1
        // or '2', 2 for -2 or '8', 4 for -3, 8 for -4, 16 for -7 or -22, 32 for -6 or -21, 64 for
        // '1', 128 for '3', 1024 for '4', 2048 for '6' and 4096 for '#'. Codes -5, '5', '*' and
        // '0' set no bit.
        screen.handleKey(keyCode);
        switch (keyCode) {
            case -22:
            case -7:
                keyState |= 16;
                break;
            case -21:
            case -6:
                keyState |= 32;
                break;
            case -5:
            case 53:
                break;
            case -4:
                keyState |= 8;
                break;
            case -3:
                keyState |= 4;
                break;
            case -2:
            case 56:
                keyState |= 2;
                break;
            case -1:
            case 50:
                keyState |= 1;
                break;
            case 35:
                keyState |= 4096;
                break;
            case 42:
                break;
            case 48:
                break;
            case 49:
                keyState |= 64;
                break;
            case 51:
                keyState |= 128;
                break;
            case 52:
                keyState |= 1024;
                break;
            case 54:
                keyState |= 2048;
                break;
        }
    }

    /**
     * Each case clears the bit keyPressed sets using its complement, so -17 is ~16 and -4097 is
     * ~4096; a held key keeps its bit until this runs.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        switch (keyCode) {
            case -22:
            case -7:
                keyState &= -17;
                break;
            case -21:
            case -6:
                keyState &= -33;
                break;
            case -5:
            case 53:
                break;
            case -4:
                keyState &= -9;
                break;
            case -3:
                keyState &= -5;
                break;
            case -2:
            case 56:
                keyState &= -3;
                break;
            case -1:
            case 50:
                keyState &= -2;
                break;
            case 35:
                keyState &= -4097;
                break;
            case 42:
                break;
            case 48:
                break;
            case 49:
                keyState &= -65;
                break;
            case 51:
                keyState &= -129;
                break;
            case 52:
                keyState &= -1025;
                break;
            case 54:
                keyState &= -2049;
                break;
        }
    }

    /**
     * Held keys stay set in keyState until release, so repeat events need no handling.
     */
    public final void keyRepeated(int keyCode) {
    }

    /**
     * Only the stored size and the shared Graphics are refreshed; the camera perspective set in
     * the constructor is not recomputed.
     */
    public final void sizeChanged(int width, int height) {
        Resources.screenWidth = width;
        Resources.screenHeight = height;
        GameCanvas2.graphics = getGraphics();
    }

    /**
     * The guard makes a second hide stop the music only once; nothing here resumes, since leaving
     * pause needs '*' in keyPressed.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
            if (Resources.musicPlayer != null) {
                Resources.musicPlayer.stop();
            }
        }
    }

    /**
     * While paused, the race background with its bottom strip at height minus 24 and upper strip
     * at a quarter height minus 12 is drawn, or black if there is none, and glyph 119 is centred:
     * on a 240 pixel width with a 40 pixel glyph, x is 120 - 20 = 100. Any exception skips the
     * rest of that frame, including the flush.
     */
    public final void render() {
        try {
            if (paused) {
                if (RaceScreen3.backgroundImage != null) {
                    GameCanvas2.graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
                    GameCanvas2.graphics.drawImage(KrazeHud.downStrip, 0, Resources.screenHeight - 24, 0);
                    GameCanvas2.graphics.drawImage(KrazeHud.upStrip, 0, (Resources.screenHeight >> 2) - 12, 0);
                } else {
                    GameCanvas2.graphics.setColor(0);
                    GameCanvas2.graphics.fillRect(0, 0, Resources.screenWidth, Resources.screenHeight);
                }
                GameCanvas2.TextRenderer.drawGlyph(119, (Resources.screenWidth >> 1) - (GameCanvas2.TextRenderer.glyphWidth(119) >> 1), Resources.screenHeight >> 1);
            } else {
                screen.prepare();
                screen.update(keyState);
                screen.render();
                screen.paint();
            }
            flushGraphics();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Disposes the active screen and all resources, then nulls the shared references; the
     * constructor must run again before setScreen, since its cases use the overlay and the new
     * screens.
     */
    public static void release() {
        screen.dispose();
        Resources.releaseAll();
        Resources.modelLoader = null;
        Resources.musicPlayer = null;
        midlet = null;
        overlay = null;
        GameCanvas2.graphics = null;
        GameCanvas2.graphics3D = null;
        GameCanvas2.camera = null;
        GameCanvas2.TextRenderer = null;
        GameCanvas2.hud = null;
    }

    public static MainMIDlet midlet;
    /**
     * Static, so the active screen is shared by every GameView, while keyState and paused belong
     * to each instance.
     */
    private static GameCanvas2 screen;
    public static RecordStorage data = null;
    /**
     * Bit mask of held keys built by keyPressed and keyReleased and passed to the screen each
     * frame.
     */
    private int keyState = 0;
    private boolean paused = false;
    private static ScreenTransition overlay = null;
}
