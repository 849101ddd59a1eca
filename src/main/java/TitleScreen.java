/*
 * Runs the start-up splash. It first shows a poster with a two-item choice. After that come a
 * black screen with a logo and two full-screen pictures, each held for a fixed time, before
 * control passes to GameView screen 1. Images are loaded once in the constructor and dropped by
 * dispose() at the end. Drawing happens in paint, which switches on state. Key presses on the
 * poster move the highlight or start the sequence, and update advances the clock by
 * frameTime.
 */
import javax.microedition.lcdui.Image;

public final class TitleScreen extends GameCanvas2 {
    private Image seasImage, fortuneImage, mobiImage, posterImage;

    /**
     * state -1 is the poster, 0 to 2 are the timed screens, and 3 means finished; elapsed counts
     * milliseconds spent in the current timed screen.
     */
    private int state, elapsed;

    private int width, height;

    /**
     * musicOffChosen is true while the second poster item, music off, is highlighted; being static,
     * it keeps its value across instances.
     */
    public static boolean musicOffChosen = false, musicPlaying = false;

    public TitleScreen() {
        seasImage = null;
        fortuneImage = null;
        mobiImage = null;
        posterImage = null;
        state = -1;
        elapsed = 0;
        width = Resources.screenWidth;
        height = Resources.screenHeight;

        // When no musicPlayer exists yet, music starts out enabled.
        if (Resources.musicPlayer == null)
            MidiPlayer.musicOn = true;

        // Images that already fit this screen size are loaded as they are, and all others are
        // scaled to fill the screen. If a load fails, the images not yet loaded stay null.
        try {
            if (width == 240 && height == 320)
                posterImage = Image.createImage("/2D/7s_Poster.png");
            else
                posterImage = Resources.scaleImage(Image.createImage("/2D/7s_Poster.png"), width, height);
            mobiImage = Image.createImage("/2D/7s_Mobi3D.png");

            if (width == 176 && height == 208) {
                fortuneImage = Image.createImage("/2D/7s_Fortune.png");
                seasImage = Image.createImage("/2D/7s_Seas.png");
            } else {
                fortuneImage = Resources.scaleImage(Image.createImage("/2D/7s_Fortune.png"), width, height);
                seasImage = Resources.scaleImage(Image.createImage("/2D/7s_Seas.png"), width, height);
            }
        } catch (Exception e) {
        }

        lastTime = System.currentTimeMillis();
    }

    // raw device key codes
    public final void handleKey(int keyCode) {

        switch (keyCode) {
            // On the poster this key starts the timed sequence whichever item is highlighted. With
            // the first item highlighted and music off, it also enables music, starts musicPlayer
            // playing and sets musicPlaying.
            case -7:
                if (!musicOffChosen) {
                    if (!MidiPlayer.musicOn) {
                        MidiPlayer.musicOn = true;
                        Resources.musicPlayer.play();
                        musicPlaying = true;
                    }

                }

                // The logo's timer starts here, not with the poster.
                if (state == -1) {
                    elapsed = 0;
                    state = 0;
                }
                break;
            // These two keys only move the highlight, and only while the poster is showing.
            case -1:
                if (state == -1)
                    musicOffChosen = false;
                break;
            case -2:
                if (state == -1)
                    musicOffChosen = true;
                break;
        }
    }

    public final void update(int keyState) {

        // elapsed grows only here, so each screen's timer advances by frameTime per call.
        elapsed += frameTime;
    }

    public final void render() {
    }

    public final void paint() {

        switch (state) {
            case 0:
                // The black fill clears the poster, because the logo is drawn only around the
                // screen centre.
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                graphics.drawImage(mobiImage, (width >> 1) - 88, (height >> 1) - 28, 0);
                // advance to the next state once more than 4000 ms have elapsed
                if (elapsed > 4000) {
                    state = 1;
                    elapsed = 0;
                }
                break;
            case 1:
                graphics.drawImage(fortuneImage, 0, 0, 0);
                // Each picture screen stays until elapsed exceeds 2000 ms.
                if (elapsed > 2000) {
                    state = 2;
                    elapsed = 0;
                }
                break;
            case 2:
                graphics.drawImage(seasImage, 0, 0, 0);
                if (elapsed > 2000) {
                    state = 3;
                    // The images are freed before the handover; state 3 matches no case, so
                    // nothing more is drawn.
                    dispose();
                    GameView.setScreen(1);
                    elapsed = 0;
                }
                break;
            case -1:
                graphics.drawImage(posterImage, 0, 0, 0);
                // The highlight box is sized from the item's glyph width, and the second item's
                // box sits 17 px lower than the first.
                if (!musicOffChosen) {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRoundRect(1, (height >> 1) + 7, TextRenderer.glyphWidth(':') + 1, 12, 10, 10);
                    graphics.setColor(0xDE2727);

                    graphics.fillRoundRect(2, (height >> 1) + 8, TextRenderer.glyphWidth(':'), 11, 10, 10);
                } else {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRoundRect(1, (height >> 1) + 24, TextRenderer.glyphWidth(';') + 2, 12, 10, 10);
                    graphics.setColor(0xDE2727);

                    graphics.fillRoundRect(2, (height >> 1) + 25, TextRenderer.glyphWidth(';') + 1, 11, 10, 10);

                }

                TextRenderer.drawGlyph('8', 2, (height >> 1) - 17);
                TextRenderer.drawGlyph(':', 2, (height >> 1) + 5);
                TextRenderer.drawGlyph(';', 2, (height >> 1) + 22);
                graphics.setColor(0);
                // A black patch is cleared at the lower right before the 'V' glyph is drawn over
                // it.
                graphics.fillRect(width - TextRenderer.glyphWidth('V') - 4, height - 13, TextRenderer.glyphWidth('V') + 3, 10);
                TextRenderer.drawGlyph('V', width - TextRenderer.glyphWidth('V') - 2, height - 17);
                break;
        }
    }

    /**
     * Releases all four images, so call it only once no screen that draws them will run again.
     */
    public final void dispose() {
        seasImage = null;
        mobiImage = null;
        fortuneImage = null;
        posterImage = null;
    }
}
