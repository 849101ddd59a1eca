/*
 * Runs a pre-race selection screen as a state machine on the static mode field. handleKey records
 * input, starts slides and recolours the car, while paint draws each frame, steps the slide
 * animations and makes the mode switches when a slide ends. Recolouring works on a 64 by 64 copy
 * of the car's preview image: each pixel goes through HSV and gets one of three fixed hues while
 * keeping its saturation and brightness. The result is rebuilt into an Image2D and set on the
 * model's first texture. The constructor must run first, because handleKey and paint rely on the
 * car, texture and pixel buffers it fills. slideX, titleX, slideState and slideTarget are shared
 * between handleKey, which starts a slide, and paint, which runs and ends it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * Car and colour selection screen driven by mode. 7 shows track info, 8 a turning 3D car with four
 * colour stripes, and 9 hands off to the next screen. handleKey changes the state; paint
 * animates and switches modes.
 */
public final class CarSelectScreen extends GameCanvas2 {

    /**
     * Handles one key code per call. Codes -5, 53, -2, 56, -1 and 50 return at once with no
     * change. Only -3 and -4 touch the texture, and they change colour or car only in mode 8.
     * Texture, previewImage and car must already be set by the constructor.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -5:
            case 53 /* '5' */:
            case -2:
            case 56 /* '8' */:
                return;
            case -3:
                if (mode == 8) {
                    // The cursor is on the stripe row only after the slide into mode 8 completes,
                    // because paint sets cursorY to this value then. Until that happens the
                    // reload branch runs instead.
                    if (cursorY == 6 + 25 * (screenHeight >> 5)) {
                        // Moves the white selection box one stripe to the left. The step is
                        // (screenWidth >> 4) + 5; for width 240 that is 20, so offsets are 0, 20,
                        // 40 and 60, and moving left from 0 gives -20, which wraps to 60, the last
                        // stripe.
                        stripeOffset = stripeOffset - ((screenWidth >> 4) + 5);
                        if (stripeOffset < 0) stripeOffset = 3 * ((screenWidth >> 4) + 5);
                        // frameIndex runs from -1 to 2 in step with stripeOffset: -1 is the first
                        // stripe and the unchanged pixels, and 0, 1 and 2 are the next three
                        // stripes. Going below -1 wraps to 2, matching the stripe wrap to 60
                        // above.
                        frameIndex -= 1;
                        if (frameIndex < -1) frameIndex = 2;
                        // Recolours all 4096 pixels from originalPixels, never from the last
                        // shifted result, so changes do not pile up across presses. hsvToRgb gets
                        // frameIndex as a whole-number hue, so each pixel keeps its saturation and
                        // value and takes that sector's colour: 0 red, 1 yellow, 2 green.
                        int i = originalPixels.length;
                        while (i-- > 0) {
                            hsv = rgbToHsv(originalPixels[i]);
                            // Worked case: 0xFF8040 gives saturation 191/255 and value 1, so with
                            // frameIndex 1 the result has red 255, green 255 and blue 64.
                            shiftedPixels[i] = hsvToRgb(frameIndex, hsv[1], hsv[2]);
                        }
                        // At -1 the image is rebuilt from originalPixels, so the first stripe
                        // shows the preview unchanged. Hue -1 matches no hsvToRgb case, and
                        // coloured pixels in shiftedPixels come out black for it.
                        if (frameIndex <= -1) {
                            previewImage = Image.createRGBImage(originalPixels, 64, 64, true);
                        } else {
                            previewImage = Image.createRGBImage(shiftedPixels, 64, 64, true);
                        }

                    } else {
                        // Off the stripe row, left cycles colorOffset from 0 to 10, then 5, then
                        // 0, and reloads the current car. That means a new Kart from Resources,
                        // its texture, and a fresh originalPixels read from whatever previewImage
                        // holds now, which may be a recoloured image.
                        if (colorOffset <= 0) {
                            colorOffset = 10;
                        } else {
                            colorOffset -= 5;
                        }
                        // By now track holds the SoundSample assigned at the end of the
                        // constructor. The texture is read from appearance 0 of the first child
                        // mesh, the same path the constructor uses.
                        Resources.loadCar(carType, carId);
                        car = new Kart(Resources.getCarModel(carId), track);
                        texture = ((Mesh) ((Group) car.node).getChild(0)).getAppearance(0).getTexture(0);
                        // Copies a 64 by 64 region. MIDP throws IllegalArgumentException if that
                        // region passes the image's bounds, so previewImage must be at least that
                        // large.
                        previewImage.getRGB(originalPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                        // The fresh pixels are the new base for later recolours, so the index goes
                        // back to the unchanged state.
                        frameIndex = -1;
                    }
                }
                // Image2D copies the image pixels when it is built, so every change needs a new
                // one set on the texture before it shows on the model. For left and right this runs
                // in every mode.
                textureImage = new Image2D(Image2D.RGB, previewImage);
                texture.setImage(textureImage);
                return;
            case -22:
            case -7:
                if (mode == 7) {
                    // Starts the slide out of the track panel. paint ends it by switching to mode
                    // 8 once slideX reaches screenWidth. rowY and bottomY are reset so the two
                    // strips replay their slide in.
                    slideState = 2;
                    slideTarget = 0;
                    rowY = screenHeight;
                    bottomY = 0;
                    return;
                }
                // From the car screen, mode 9 makes the next paint leave for the race.
                if (mode == 8) {
                    mode = 9;
                    return;
                }
                return;
            case -6:
                // From the car screen, slides back to track info. From track info, requests exit,
                // which the next paint acts on.
                if (mode == 8) {
                    // slideTarget 1 makes paint switch to mode 7 once the car panel has slid off
                    // to the right.
                    slideState = 2;
                    slideTarget = 1;
                    rowY = screenHeight;
                    bottomY = 0;
                } else if (mode == 7) {
                    exitRequested = true;
                }
                return;
            case -1:
            case 50 /* '2' */:
                return;
            case -4:
                // Right key: next colour
                if (mode == 8) {
                    if (cursorY == 6 + 25 * (screenHeight >> 5)) {
                        // Mirror of the left case. Stepping past the fourth stripe (3 steps, 60
                        // for width 240) returns to 0, and frameIndex reaching 3 returns to the
                        // original pixels with frameIndex -1, so both wrap on the same press.
                        stripeOffset = stripeOffset + ((screenWidth >> 4) + 5);
                        if (stripeOffset > 3 * ((screenWidth >> 4) + 5)) stripeOffset = 0;
                        frameIndex += 1;
                        int i = originalPixels.length;
                        while (i-- > 0) {
                            hsv = rgbToHsv(originalPixels[i]);
                            shiftedPixels[i] = hsvToRgb(frameIndex, hsv[1], hsv[2]);
                        }
                        if (frameIndex >= 3) {
                            previewImage = Image.createRGBImage(originalPixels, 64, 64, true);
                            frameIndex = -1;
                        } else {
                            previewImage = Image.createRGBImage(shiftedPixels, 64, 64, true);
                        }

                    } else {
                        // Right cycles colorOffset 0, 5, 10 and back to 0, then reloads the car
                        // the same way the left case does.
                        if (colorOffset >= 10) {
                            colorOffset = 0;
                        } else {
                            colorOffset += 5;
                        }
                        Resources.loadCar(carType, carId);
                        car = new Kart(Resources.getCarModel(carId), track);
                        texture = ((Mesh) ((Group) car.node).getChild(0)).getAppearance(0).getTexture(0);
                        previewImage.getRGB(originalPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
                        frameIndex = -1;
                    }
                }
                textureImage = new Image2D(Image2D.RGB, previewImage);
                texture.setImage(textureImage);
                return;
        }
    }


    /**
     * keyState is ignored. The car turns one step per call, and only while mode is 8.
     */
    public final void update(int keyState) {
        if (mode == 8) {
            car.rotate(-1.0F, 0.0F, -1.0F, 0.0F);
        }
    }

    /**
     * Left empty; the 3D car is drawn from paint in mode 8, between bindTarget and releaseTarget.
     */
    public final void render() {
    }

    /**
     * Draws one frame and steps every animation once, so animation speed follows the paint rate.
     * Layers go background, the strips at rowY and bottomY, the tile image, then the content for
     * the current mode. A null image passed to drawImage throws, so the images loaded by the
     * constructor must be present.
     */
    public final void paint() {
        int i;
        graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
        graphics.drawImage(KrazeHud.downStrip, 0, rowY, 0);
        graphics.drawImage(KrazeHud.upStrip, 0, bottomY, 0);

        // The strips slide into place and then stop. For height 320 on a wide screen, rowY steps
        // 320, 316 and on down to 292, the first value under 296. bottomY steps by 13 from 0 to
        // 65, the first value over 80 - 20 - 5 = 55.
        if (screenWidth > 200) {
            if (rowY >= screenHeight - 24) rowY -= 4;
            if (bottomY <= (screenHeight >> 2) - (screenHeight >> 4) - (screenHeight >> 6)) bottomY += 13;
        } else {
            if (rowY >= screenHeight - 18) rowY -= 4;
            if (bottomY <= (screenHeight >> 2) - 12) bottomY += 9;
        }

        graphics.drawImage(tileImage, 0, 5, 0);

        switch (mode) {
            case 7:
                // The first argument to TextRenderer.drawText selects what it draws; the same 118
                // at bottom left is drawn again in mode 8.
                TextRenderer.drawText(118, 6, this.screenHeight - 14);
                graphics.setColor(16711680);
                if (this.screenHeight > 210) {
                    TextRenderer.drawText(30, this.titleX, (this.screenHeight >> 2) - 6);
                } else {
                    TextRenderer.drawText(30, this.titleX, (this.screenHeight >> 2) - 4);
                }
                // Each track branch uses the same layout: the track image left of slideX, and a
                // text column at slideX + (screenWidth >> 2) - (screenWidth >> 5) - 6 with rows 13
                // pixels apart from a base of (screenHeight >> 1) - (screenHeight >> 3). For 240
                // by 320 and slideX 60, the column is at x 107 and the rows run from y 114 to 205.
                // A trackCategory outside 67 to 70 draws no panel.
                if (super.trackCategory == 67 && firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(originalTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(28, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(51, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(54, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
                    TextRenderer.drawText(55, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
                    TextRenderer.drawText(53, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 67 && !firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(outTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(29, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(78, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(54, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
                    TextRenderer.drawText(55, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
                    TextRenderer.drawText(53, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 68 && firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(desTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(71, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(80, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(81, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 68 && !firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(silverTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(72, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(79, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(81, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 69 && firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(deveTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(73, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(80, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(54, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
                    TextRenderer.drawText(55, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
                    TextRenderer.drawText(53, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 69 && !firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(kinTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(74, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(79, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(54, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
                    TextRenderer.drawText(55, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
                    TextRenderer.drawText(53, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 70 && firstTrack) {
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(cityTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(75, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(51, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(54, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
                    TextRenderer.drawText(55, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
                    TextRenderer.drawText(53, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 5) - 6, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                } else if (super.trackCategory == 70 && !firstTrack) {
                    // Only this branch puts its column at slideX + (screenWidth >> 2) -
                    // (screenWidth >> 3), x 90 for width 240 with slideX 60, and it draws six rows
                    // of text.
                    TextRenderer.drawText(49, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);
                    TextRenderer.drawText(50, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);
                    TextRenderer.drawText(52, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);
                    graphics.drawImage(tunnelTrackImage, this.slideX - (this.screenWidth >> 2) + 8, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);
                    TextRenderer.drawText(76, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
                    TextRenderer.drawText(51, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
                    TextRenderer.drawText(81, this.slideX + (this.screenWidth >> 2) - (this.screenWidth >> 3), (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
                }
                i = this.screenWidth;
                // Right-aligned with a 2 pixel margin by subtracting the measured text width from
                // screenWidth.
                TextRenderer.drawText(86, this.screenWidth - TextRenderer.textWidth(86) - 2, this.screenHeight - 14);
                // slideState 2 slides the panel out: slideX grows by 10 per frame, and titleX
                // shrinks by 10, jumping back to 0 after passing -145. slideX is then clamped at
                // screenWidth, so the next mode starts fully off to the right and slides in.
                if (this.slideState == 2) {
                    if (this.titleX <= -145) {
                        this.titleX = 0;
                    } else {
                        this.titleX -= 10;
                    }

                    if (this.slideX >= this.screenWidth) {
                        this.slideX = this.screenWidth;
                        this.slideState = 0;
                        // slideTarget 0, set by the select keys, enters the car screen and puts
                        // the cursor on the stripe row (y 256 for height 320). Any other target
                        // sets mode 6, which this paint draws with only the shared layers.
                        if (this.slideTarget == 0) {
                            mode = 8;
                            this.cursorY = 6 + 25 * (this.screenHeight >> 5);
                        } else {
                            mode = 6;
                        }
                    } else {
                        this.slideX += 10;
                    }
                } else {
                    // slideState 0 slides in: titleX rises by 5 to a cap of 10, and slideX falls
                    // by 10 to a floor of screenWidth >> 2. For width 240 the panel comes from 240
                    // to 60 in 18 frames, and a start below the floor, such as the constructor's
                    // 45, snaps to 60 on the first frame.
                    if (this.titleX >= 10) {
                        this.titleX = 10;
                    } else {
                        this.titleX += 5;
                    }

                    if (this.slideX <= this.screenWidth >> 2) {
                        this.slideX = this.screenWidth >> 2;
                    } else {
                        this.slideX -= 10;
                    }
                }
                // Exit happens after this frame's drawing: RaceScreen3.phase becomes 2 and
                // GameView is asked for screen 1.
                if (this.exitRequested) {
                    RaceScreen3.phase = 2;
                    GameView.setScreen(1);
                    return;
                }
                break;
            case 8:
                // textIndex follows carType, so the grey box behind the car name is sized by the
                // width of the same text drawn on the next lines.
                textIndex = 61 + carType;
                graphics.setColor(255, 255, 255);

                if (this.screenHeight > 210) {
                    TextRenderer.drawText(31, this.titleX, (this.screenHeight >> 2) - 6);
                } else {
                    TextRenderer.drawText(31, this.titleX, (this.screenHeight >> 2) - 4);
                }
                graphics.setColor(6710886);
                graphics.fillRoundRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 5) - 3, 5 + 23 * (this.screenHeight >> 5), TextRenderer.textWidth(textIndex), 11, 10, 10);
                TextRenderer.drawText(61 + carType, this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 5) - 2, 23 * (this.screenHeight >> 5) + 2);
                graphics.setColor(0, 0, 255);
                // Four stripes on the row 6 + 25 * (screenHeight >> 5), spaced by (screenWidth >>
                // 4) + 5, the same step handleKey adds to stripeOffset. For 240 by 320 with slideX
                // 60 they sit at x 150, 170, 190 and 210, y 256, each 10 by 10. Their order, blue,
                // red, yellow, green, matches frameIndex -1, 0, 1, 2.
                graphics.fillRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 3) + (((this.screenWidth >> 4) + 5) * 0), 6 + 25 * (this.screenHeight >> 5), (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));
                graphics.setColor(255, 0, 0);
                graphics.fillRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 3) + (((this.screenWidth >> 4) + 5) * 1), 6 + 25 * (this.screenHeight >> 5), (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));
                graphics.setColor(255, 255, 0);
                graphics.fillRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 3) + (((this.screenWidth >> 4) + 5) * 2), 6 + 25 * (this.screenHeight >> 5), (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));
                graphics.setColor(0, 255, 0);
                graphics.fillRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 3) + (((this.screenWidth >> 4) + 5) * 3), 6 + 25 * (this.screenHeight >> 5), (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));
                // The fixed arrows frame the stripe row: drawImage draws the arrow as stored on
                // the left, and transform 2, Sprite.TRANS_MIRROR, flips it on the right.
                // drawRegion copies a 12 by 11 source region, so the arrow image must be at least
                // that large.
                graphics.drawImage(this.arrowImage, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 3) - 5) - 8, 6 + 25 * (this.screenHeight >> 5), 0);
                graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 2, this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 3) + 11, 6 + 25 * (this.screenHeight >> 5), 0);

                // The extra arrows blink. countdown is tested before it is stepped at the end of
                // this case and takes 12, 11 and on down to 0, then 12 again, so they show on 5 of
                // every 13 frames, and only while the cursor is on the stripe row. Transform 3,
                // Sprite.TRANS_ROT180, turns the right one.
                if (countdown >= 8) {
                    if (this.cursorY == 6 + 25 * (this.screenHeight >> 5)) {
                        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 0, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 3) - 5) - 12, this.cursorY, 0);
                        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 3, this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 3) + 11, this.cursorY, 0);
                    }
                }
                graphics.setColor(16777215);

                // The outline uses the stripes' x base plus stripeOffset, so stripeOffset must
                // stay a whole number of stripe steps between 0 and 3 for the box to sit on a
                // stripe.
                graphics.drawRect(this.slideX + (this.screenWidth >> 2) + (this.screenWidth >> 3) + this.stripeOffset, 6 + 25 * (this.screenHeight >> 5), (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));
                TextRenderer.drawText(118, 6, this.screenHeight - 14);

                if (this.screenHeight > 210) {
                    graphics.drawImage(this.raceLogo, this.screenWidth - 45, this.screenHeight - 13, 0);
                } else {
                    graphics.drawImage(this.raceLogo, this.screenWidth - 45, this.screenHeight - 8, 0);
                }
                // Labels and values alternate on rows 11 to 18 of screenHeight >> 5, each 2 pixels
                // lower than the last; for height 320 they fall at y 110, 122, 134, 146, 158, 170,
                // 182 and 194.
                TextRenderer.drawText(44, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 4)), 11 * (this.screenHeight >> 5));
                TextRenderer.drawNumber(statValues[0], this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 5), (12 * (this.screenHeight >> 5)) + 2);
                TextRenderer.drawText(45, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 4)), (13 * (this.screenHeight >> 5)) + 4);
                TextRenderer.drawNumber(statValues[1], this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 4), (14 * (this.screenHeight >> 5)) + 6);
                TextRenderer.drawText(46, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 4)), (15 * (this.screenHeight >> 5)) + 8);
                TextRenderer.drawNumber(statValues[2], this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 4), (16 * (this.screenHeight >> 5)) + 10);
                TextRenderer.drawText(47, this.slideX + ((this.screenWidth >> 2) + (this.screenWidth >> 4)), (17 * (this.screenHeight >> 5)) + 12);
                TextRenderer.drawNumber(statValues[3], this.slideX + (this.screenWidth >> 1) + (this.screenWidth >> 4), (18 * (this.screenHeight >> 5)) + 14);
                // countdown starts at 0, so the first frame in mode 8 reloads it to 12 without
                // showing the blink.
                countdown = countdown <= 0 ? 12 : countdown - 1;

                // The slide out of the car screen works like mode 7's, but titleX steps by 5 and
                // wraps after -95. Only slideTarget 1 leaves for mode 7; with any other target
                // mode stays 8, and later frames slide the panel back in.
                if (this.slideState == 2) {
                    if (this.titleX <= -95) {
                        this.titleX = 0;
                    } else {
                        this.titleX -= 5;
                    }
                    if (this.slideX >= this.screenWidth) {
                        this.slideX = this.screenWidth;
                        this.slideState = 0;
                        if (this.slideTarget == 1) {
                            mode = 7;
                        }
                    } else {
                        this.slideX += 10;
                    }
                } else {
                    if (this.titleX >= 10) {
                        this.titleX = 10;
                    } else {
                        this.titleX += 5;
                    }
                    if (this.slideX <= this.screenWidth >> 2) {
                        this.slideX = this.screenWidth >> 2;
                    } else {
                        this.slideX -= 10;
                    }
                }
                // Checked again because the slide above may have just set mode 7, in which case
                // the car is skipped this frame. The viewport follows slideX, so the car moves
                // with the panel: for 240 by 320 and slideX 60 it is 120 by 120 at (5, 110).
                if (mode == 8) {
                    graphics3D.bindTarget(graphics);
                    graphics3D.setViewport(this.slideX - ((this.screenWidth >> 2) - 5), 11 * (this.screenHeight >> 5), this.screenWidth >> 1, 12 * (this.screenHeight >> 5));
                    graphics3D.clear(background);
                    // Position is set again before each draw, so the -9 offset used for the second
                    // draw does not carry into the next frame.
                    this.car.setPosition(0.0F, 0.0F, -37.0F);
                    this.car.render();
                    this.car.setPosition(0.0F, -9.0F, -37.0F);
                    this.car.rotate(180.0F, 0.0F, 0.0F, 1.0F);
                    this.car.render();
                    this.car.rotate(180.0F, 0.0F, 0.0F, 1.0F);
                    // The target must be released before the Graphics object is used for 2D
                    // drawing again. The orange frame then outlines the same rectangle as the
                    // viewport.
                    graphics3D.releaseTarget();
                }
                graphics.setColor(255, 155, 0);
                graphics.drawRect(this.slideX - ((this.screenWidth >> 2) - 5), 11 * (this.screenHeight >> 5), this.screenWidth >> 1, 12 * (this.screenHeight >> 5));
                return;
            case 9:
                // Levels 67 and 69 go to screen 2 and level 68 to screen 3. Level 70 goes to 2 or
                // 3 depending on firstTrack. Any other level stays in mode 9 and does nothing.
                if (super.trackCategory == 67 || super.trackCategory == 69) {
                    GameView.setScreen(2);
                    return;
                } else {
                    if (super.trackCategory == 68) {
                        GameView.setScreen(3);
                        return;
                    }
                    if (super.trackCategory == 70 && firstTrack) {
                        GameView.setScreen(2);
                        return;
                    } else if (super.trackCategory == 70 && !firstTrack) {
                        GameView.setScreen(3);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Converts a packed 0xAARRGGBB pixel to {hue, saturation, value}, each from 0 to 1, with the
     * alpha byte masked away; hue is the six-sector hue divided by 6. For 0xFF8040: max 255, min
     * 64, saturation 191/255, about 0.749. Red is max, so hue = 1 - 127/191, about 0.335, which
     * divided by 6 is about 0.056, and value is 1.
     */
    private static float[] rgbToHsv(int color) {
        float[] hsvValues = new float[3];
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        int max = red > green ? red : green;
        if (blue > max) {
            max = blue;
        }
        int min = red < green ? red : green;
        if (blue < min) {
            min = blue;
        }
        float hue = 0.0F;
        float saturation = 0.0F;
        // Black has max equal to 0; skipping the division leaves saturation at 0.
        if (max != 0) {
            saturation = (float) (max - min) / max;
        }
        // This is reached only when max differs from min, so the three divisions by max - min
        // cannot divide by zero.
        if (saturation != 0.0F) {
            float redDistance = (float) (max - red) / (max - min);
            float greenDistance = (float) (max - green) / (max - min);
            float blueDistance = (float) (max - blue) / (max - min);
            // When two channels share the maximum, red is chosen over green and green over blue.
            hue = red == max ? blueDistance - greenDistance
                    : green == max ? redDistance + 2.0F - blueDistance : greenDistance + 4.0F - redDistance;
            hue /= 6.0F;
            // Only the red branch can go negative, when blue exceeds green: 0xFF0080 gives
            // (127/255 - 1) / 6, about -0.084, and adding 1 wraps it to about 0.916.
            if (hue < 0.0F) {
                hue++;
            }
        }
        hsvValues[0] = hue;
        hsvValues[1] = saturation;
        // Value is the largest channel scaled from 0..255 to 0..1.
        hsvValues[2] = max / 255.0F;
        return hsvValues;
    }

    /**
     * Expects hue in sector units from 0 up to 6, not the 0 to 1 hue rgbToHsv returns. The integer
     * part picks one of six sectors and the fraction blends within it, while saturation and value
     * run from 0 to 1. For a whole-number hue the fraction is 0, so rising equals low and falling
     * equals value. Integer parts outside 0 to 5 match no case and return opaque black.
     */
    private static int hsvToRgb(float hue, float saturation, float value) {
        int red = 0;
        int green = 0;
        int blue = 0;
        // A pixel with no saturation stays the same grey whatever hue is asked for, so recolouring
        // leaves grey parts of the texture as they were.
        if (saturation == 0.0F) {
            // Adding 0.5 before the cast rounds to the nearest level, since every product here is
            // non-negative.
            blue = red = green = (int) (255.0F * value + 0.5F);
        } else {
            float fraction = hue - (float) Math.floor(hue);
            float low = value * (1.0F - saturation);
            float falling = value * (1.0F - saturation * fraction);
            float rising = value * (1.0F - saturation * (1.0F - fraction));
            switch ((int) hue) {
                case 0:
                    red = (int) (255.0F * value + 0.5F);
                    green = (int) (255.0F * rising + 0.5F);
                    blue = (int) (255.0F * low + 0.5F);
                    break;
                case 1:
                    red = (int) (255.0F * falling + 0.5F);
                    green = (int) (255.0F * value + 0.5F);
                    blue = (int) (255.0F * low + 0.5F);
                    break;
                case 2:
                    red = (int) (255.0F * low + 0.5F);
                    green = (int) (255.0F * value + 0.5F);
                    blue = (int) (255.0F * rising + 0.5F);
                    break;
                case 3:
                    red = (int) (255.0F * low + 0.5F);
                    green = (int) (255.0F * falling + 0.5F);
                    blue = (int) (255.0F * value + 0.5F);
                    break;
                case 4:
                    red = (int) (255.0F * rising + 0.5F);
                    green = (int) (255.0F * low + 0.5F);
                    blue = (int) (255.0F * value + 0.5F);
                    break;
                case 5:
                    red = (int) (255.0F * value + 0.5F);
                    green = (int) (255.0F * low + 0.5F);
                    blue = (int) (255.0F * falling + 0.5F);
                    break;
            }
        }
        // Forces the alpha byte to 0xFF, so every pixel from here is opaque whatever alpha the
        // source pixel had.
        return -16777216 | red << 16 | green << 8 | blue;
    }

    private Image arrowImage = null;
    /**
     * The image the texture is built from; it is replaced on each recolour and read back by the
     * reload branch of handleKey.
     */
    private Image previewImage;
    /**
     * Static, so it is reset by the constructor; paint sets it to 61 + carType before measuring
     * the name.
     */
    private static int textIndex = 6 + 55;
    /**
     * Sizes the two pixel buffers; the createRGBImage calls in handleKey pass a literal 64, so
     * these must stay in agreement with them.
     */
    private int previewWidth = 64;
    private int previewHeight = 64;
    private int frameIndex = -1;
    /**
     * Holds the preview as read by getRGB, the base for every recolour. shiftedPixels is
     * overwritten on each recolour, and both hold 4096 entries.
     */
    private int[] originalPixels = new int[previewWidth * previewHeight];
    private int[] shiftedPixels = new int[previewWidth * previewHeight];
    /**
     * Keeps only the latest rgbToHsv result; rgbToHsv builds a new array on each call.
     */
    private float[] hsv = new float[3];
    /**
     * Texture of the current Kart; each preview change reaches the model through a new Image2D set
     * here.
     */
    private Texture2D texture;
    private Image2D textureImage;
    /**
     * Offset of the selection box from the first stripe, in pixels: 0 to 3 stripe steps.
     */
    private int stripeOffset = 0;
    /**
     * Three rows of five values; paint reads only the first four entries.
     */
    private int[] statValues = new int[]{6, 630, 168, 114, 2150,
                                         6, 500, 155, 132, 2040,
                                         4, 542, 130, 113, 2107};
    /**
     * Cycles through 0, 5 and 10 on left and right presses made off the stripe row.
     */
    private int colorOffset = 0;
    private Kart car = null;
    /**
     * Public and static; reset to 1 by each constructor run, then set by trackCategory.
     */
    public static int carId = 1;
    /**
     * Picks the name text 61 + carType and is passed with carId to Resources.loadCar.
     */
    private int carType = 0;
    /**
     * Null until the end of the constructor, so Karts built inside the constructor receive null
     * and Karts built in handleKey receive the SoundSample.
     */
    private SoundSample track = null;
    /**
     * Reference x for the sliding panel; every panel element and the 3D viewport are offset from
     * it.
     */
    private int slideX = 0;
    private int titleX = 0;
    /**
     * Static, so the constructor resets it to 7. Mode 6 follows a mode 7 slide out with a non-zero
     * slideTarget.
     */
    public static int mode = 7;
    private Image raceLogo = null;
    private Image tileImage = null;
    private Image originalTrackImage = null;
    private Image outTrackImage = null;
    private Image desTrackImage = null;
    private Image silverTrackImage = null;
    private Image deveTrackImage = null;
    private Image kinTrackImage = null;
    private Image cityTrackImage = null;
    private Image tunnelTrackImage = null;
    /**
     * Copied from Resources when the object is built; later changes there are not seen.
     */
    private int screenWidth = Resources.screenWidth;
    private int screenHeight = Resources.screenHeight;
    /**
     * 0 slides the panel in and 2 slides it out; handleKey sets 2, and paint sets 0 when the slide
     * ends.
     */
    private int slideState = 0;
    /**
     * 0 leads to mode 8 after a slide out of mode 7, and 1 to mode 7 after a slide out of mode 8.
     */
    private int slideTarget = 0;
    private int rowY = screenHeight;
    private int bottomY = 0;
    /**
     * Compared with the stripe row 6 + 25 * (screenHeight >> 5) to decide what left and right do.
     */
    private int cursorY = 0;
    private int countdown = 0;
    /**
     * Set by the -6 key in mode 7 and acted on by paint after that frame is drawn.
     */
    private boolean exitRequested;

    /**
     * Resets the statics, then picks the car, model and preview image by trackCategory 67 to 70.
     * Load failures are swallowed and leave those fields null.
     */
    public CarSelectScreen() {
        // The statics are shared by every instance, so values from an earlier screen are cleared
        // first.
        mode = 7;
        textIndex = 6 + 55;
        carId = 1;
        // Picks the car by trackCategory: 67 uses carType 0 and carId 1, 68 uses 3 and 4, 69 uses
        // 4 and 5, and 70 uses 5 and 6. Any exception, such as a missing resource, skips every
        // later load in the block, so the images after a failed one stay null.
        try {
            if (super.trackCategory == 67) {
                carType = 0;
                carId = 1;
                Resources.loadCar(carType, carId);
                // track is still null here; it is assigned after the try block.
                car = new Kart(Resources.getCarModel(carId), track);
                previewImage = Image.createImage("/2D/Car.png");
            }
            if (super.trackCategory == 68) {
                carType = 3;
                carId = 4;
                Resources.loadCar(carType, carId);
                car = new Kart(Resources.getCarModel(carId), track);
                previewImage = Image.createImage("/3D/Cars/sand_blaster.png");
            }
            if (super.trackCategory == 69) {
                carType = 4;
                carId = 5;
                Resources.loadCar(carType, carId);
                car = new Kart(Resources.getCarModel(carId), track);
                previewImage = Image.createImage("/3D/Cars/Champion_swift.png");
            }
            if (super.trackCategory == 70) {
                carType = 5;
                carId = 6;
                Resources.loadCar(carType, carId);
                car = new Kart(Resources.getCarModel(carId), track);
                previewImage = Image.createImage("/3D/Cars/road_shark.png");
            }
            this.arrowImage = Image.createImage("/2D/7s_arrow.png");
            this.raceLogo = Image.createImage("/2D/7s_race.png");
            this.tileImage = Image.createImage("/2D/7s_krazetileOne.png");
            this.originalTrackImage = Image.createImage("/2D/tracks/or.png");
            this.outTrackImage = Image.createImage("/2D/tracks/out.png");
            this.desTrackImage = Image.createImage("/2D/tracks/des.png");
            this.silverTrackImage = Image.createImage("/2D/tracks/silver.png");
            this.deveTrackImage = Image.createImage("/2D/tracks/deve.png");
            this.kinTrackImage = Image.createImage("/2D/tracks/kin.png");
            this.cityTrackImage = Image.createImage("/2D/tracks/t-city.png");
            this.tunnelTrackImage = Image.createImage("/2D/tracks/tunne.png");
            // Starting offset for the slide in; paint raises any value below screenWidth >> 2 to
            // that floor on the first frame.
            if (this.screenWidth > 200) {
                this.slideX = 45;
            } else {
                this.slideX = 15;
            }
        } catch (Exception e) {
        }
        track = new SoundSample("sample", 0);
        new CompositingMode();
        // Needs car and previewImage from the trackCategory branches above.
        texture = ((Mesh) ((Group) car.node).getChild(0)).getAppearance(0).getTexture(0);
        ((Mesh) ((Group) car.node).getChild(0)).getAppearance(0);
        // Fills originalPixels once from the untouched preview, the base that recolours start
        // from.
        previewImage.getRGB(originalPixels, 0, previewWidth, 0, 0, previewWidth, previewHeight);
        // The camera sits 9 units up looking toward (0, 3, -8); paint places the car at z -37 in
        // front of it.
        camera.setPerspective(50.0F, 0.01F, 2000.0F);
        camera.setPosition(0.0F, 9.0F, 0.0F);
        camera.lookAt(0.0F, 3.0F, -8.0F);
        // Starts off the stripe row (180 against 256 for height 320), so left and right reload the
        // car until the first slide into mode 8 moves the cursor.
        this.cursorY = (this.screenHeight >> 1) + (this.screenHeight >> 4);
        // Puts the starting preview on the texture so the first frame shows it.
        textureImage = new Image2D(Image2D.RGB, previewImage);
        texture.setImage(textureImage);
    }

    /**
     * Drops only the track images. paint draws them in mode 7 and drawImage throws on a null
     * image, so call this only when mode 7 will not be drawn again.
     */
    public final void dispose() {
        originalTrackImage = null;
        this.outTrackImage = null;
        this.desTrackImage = null;
        this.silverTrackImage = null;
        this.deveTrackImage = null;
        this.kinTrackImage = null;
        this.cityTrackImage = null;
        this.tunnelTrackImage = null;
    }
}
