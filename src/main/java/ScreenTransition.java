/*
 * Draws a looping busy indicator on its own thread. Every 200 ms it redraws the backdrop images
 * and three white squares across the screen centre, then outlines one square in red, stepping left
 * to right and wrapping around. begin and finish only set the running flag that
 * the loop checks.
 */

public final class ScreenTransition implements Runnable {
    private Thread animThread = null;

    private boolean running;

    private int offset;

    public ScreenTransition(GameView view) {
        running = false;
        offset = -20;
    }

    public final void begin() {
        // Prevents a second drawing thread while one is running.
        if (running) return;

        running = true;
        animThread = new Thread(this);
        animThread.start();
    }

    public final void run() {
        while (running) {
            GameCanvas2.graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
            GameCanvas2.graphics.drawImage(KrazeHud.downStrip, 0, Resources.screenHeight - 24, 0);
            GameCanvas2.graphics.drawImage(KrazeHud.upStrip, 0,
                    (Resources.screenHeight >> 2) - (Resources.screenHeight >> 4) - (Resources.screenHeight >> 6),
                    0);
            GameCanvas2.graphics.setColor(0xffffff);
            GameCanvas2.graphics.drawRect((Resources.screenWidth >> 1) - 20, Resources.screenHeight >> 1, 7, 7);
            GameCanvas2.graphics.drawRect((Resources.screenWidth >> 1), Resources.screenHeight >> 1, 7, 7);
            GameCanvas2.graphics.drawRect((Resources.screenWidth >> 1) + 20, Resources.screenHeight >> 1, 7, 7);
            GameCanvas2.graphics.setColor(0xff0000);

            GameCanvas2.graphics.drawRect((Resources.screenWidth >> 1) + offset + 1, (Resources.screenHeight >> 1) + 1, 5, 5);
            // offset cycles -20, 0, 20, matching the x offsets of the three squares.
            offset += 20;
            if (offset > 20) offset = -20;
            try {
                Thread.sleep(200);
            } catch (Exception exp) {
            }
        }
    }

    public final void finish() {
        // The loop ends at its next check, up to one 200 ms sleep later.
        running = false;
    }
}
