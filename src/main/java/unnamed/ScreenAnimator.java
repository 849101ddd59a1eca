/*
 * Draws a looping busy indicator on its own thread. Every 200 ms it redraws the backdrop images
 * and three white squares across the screen centre, then outlines one square in red, stepping left
 * to right and wrapping around. startAnimation and stopAnimation only set the running flag that
 * the loop checks.
 */
package unnamed;

public final class ScreenAnimator implements Runnable {
    private Thread animThread = null;

    private boolean running;

    private int offset;

    public ScreenAnimator(GameLoop fis) {
        running = false;
        offset = -20;
    }

    public final void startAnimation() {
        // Prevents a second drawing thread while one is running.
        if (running) return;

        running = true;
        animThread = new Thread(this);
        animThread.start();
    }

    public final void run() {
        while (running) {
            BaseScreen.graphics.drawImage(Progress.background, 0, 0, 0);
            BaseScreen.graphics.drawImage(SegmentAnimation.downStrip, 0, ImageUtil.screenHeight - 24, 0);
            BaseScreen.graphics.drawImage(SegmentAnimation.upStrip, 0,
                    (ImageUtil.screenHeight >> 2) - (ImageUtil.screenHeight >> 4) - (ImageUtil.screenHeight >> 6),
                    0);
            BaseScreen.graphics.setColor(0xffffff);
            BaseScreen.graphics.drawRect((ImageUtil.screenWidth >> 1) - 20, ImageUtil.screenHeight >> 1, 7, 7);
            BaseScreen.graphics.drawRect((ImageUtil.screenWidth >> 1), ImageUtil.screenHeight >> 1, 7, 7);
            BaseScreen.graphics.drawRect((ImageUtil.screenWidth >> 1) + 20, ImageUtil.screenHeight >> 1, 7, 7);
            BaseScreen.graphics.setColor(0xff0000);

            BaseScreen.graphics.drawRect((ImageUtil.screenWidth >> 1) + offset + 1, (ImageUtil.screenHeight >> 1) + 1, 5, 5);
            // offset cycles -20, 0, 20, matching the x offsets of the three squares.
            offset += 20;
            if (offset > 20) offset = -20;
            try {
                Thread.sleep(200);
            } catch (Exception exp) {
            }
        }
    }

    public final void stopAnimation() {
        // The loop ends at its next check, up to one 200 ms sleep later.
        running = false;
    }
}
