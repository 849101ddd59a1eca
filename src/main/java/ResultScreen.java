/*
 * Runs one timed kart race on a track chosen by id, from a start prompt through pause and settings
 * menus to a win or loss banner. The constructor loads the scenery, time limit and kart placement
 * for ids 2, 3 and 7. handleKey changes the state, menu cursor and throttle, update moves the kart
 * and advances the state, render draws the 3D scene and paint draws the 2D layer for that state.
 * paint also hands control back to screen 1 once the state reaches 5 or 6.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class ResultScreen extends GameCanvas2 {

    /**
     * Wraps world and draws it in render(); the kart is drawn separately after it.
     */
    private TransformNode sceneRenderer;
    private Kart kart = null;
    private Image speedBackground = null;
    private Image speedBar = null;
    private Image startImage = null;
    private Image transitionImage = null;
    private SoundSample track;
    private Group world = null;
    private Group carGroup = null;
    private Image topBar;
    private Image cupImage;
    /**
     * Screen size is copied once at construction; every layout position below is derived from
     * these two values.
     */
    private int screenWidth = Resources.screenWidth;
    private int screenHeight = Resources.screenHeight;
    private Image pointerImage = null;
    private Image pauseImage = null;
    private Image raceBeginImage = null;
    private Image lostImage = null;
    /**
     * Top of the selected pause entry. Entries sit 30 pixels apart, so with screenHeight 320 entry
     * 0 is at 90 and entry 2 at 150.
     */
    private int cursorY = (screenHeight >> 2) + 10;
    /**
     * In settings, true selects the music row and false the vibration row; up and down set it, and
     * leaving settings resets it to music.
     */
    private boolean firstOptionSelected = true;
    private boolean musicEnabled;
    private boolean vibrationOn;
    /**
     * Width in pixels of the speed bar. It moves by 6 with every 50 of acceleration.x, so the
     * throttle limit of 250 gives a full bar of 30.
     */
    private int gauge = 0;
    // 0 racing, 1 pause menu, 2 waiting for start, 3 finishing, 4 result,
    // 5 and 6 leave the screen, 7 restart
    private int state = 2;
    /**
     * 0 shows the pause list and 4 the settings page; no other value is set.
     */
    private int menuState = 0;
    /**
     * Pause entry from 0 to 3, wrapping at both ends.
     */
    private int menuIndex = 0;
    private Texture2D carTexture = null;
    private int trackId = 0;
    /**
     * This limit is compared with kart.elapsed at the finish. Each track id overrides it below.
     */
    private int targetTime = 100000;

    ResultScreen(int id) {
        // Field of view of 60 degrees with near and far planes at 0.1 and 40000.
        camera.setPerspective(60.0F, 0.1F, 40000.0F);
        camera.distance = 27.0F;
        world = new Group();

        musicEnabled = MidiPlayer.musicOn;
        vibrationOn = MainMIDlet.vibrateEnabled;
        // The same SoundSample is given to the kart now and again on restart, and its segmentCount
        // decides the finish in update(int).
        track = new SoundSample("sample", id);
        trackId = id;
        sceneRenderer = new TransformNode(world);
        // A failed load stops the rest of this block, so every image after it stays null.
        try {
            startImage = Image.createImage("/2D/7s_start.png");
            transitionImage = Image.createImage("/2D/7s_trans.png");
            topBar = Image.createImage("/2D/InGameTop.png");

            Image.createImage("/2D/pos.png");
            pointerImage = Image.createImage("/2D/7s_pointer.png");
            pauseImage = Image.createImage("/2D/pause.png");

            speedBackground = Image.createImage("/2D/speedbg.png");
            speedBar = Image.createImage("/2D/speed.png");
            raceBeginImage = Image.createImage("/2D/raceBegin.png");
            cupImage = Image.createImage("/2D/cup.png");
            lostImage = Image.createImage("/2D/lostGame.png");
        } catch (Exception e) {
        }

        // The kart model follows the car chosen on CarSelectScreen.
        kart = new Kart(Resources.getCarModel(CarSelectScreen.carId), track);
        // update(int) repeats this rotation after reset on restart.
        kart.rotate(-90.0F, 0.0F, 1.0F, 0.0F);
        // Only ids 2, 3 and 7 load scenery, a time limit, carGroup and carTexture. update(int)
        // skips the per-frame texture and visibility work while they are null.
        switch (id) {
        case 2:
            targetTime = 55000;
            background.setColor(11495989);
            Mesh skyBox = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g", "/3D/desert_skyBox.png");
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", -1137.5358F, 0.0F, 200.3124F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", -524.0394F, 0.0F, 261.4598F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g", -206.28468F, 0.0F, 359.49612F, 35.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -44.303535F, 0.0F, 69.62787F, -145.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 186.69077F, 0.0F, 51.263786F, 35.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 272.74728F, 0.0F, -173.62845F, -145.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L7.m3g", 645.3566F, 0.0F, 123.603165F, 40.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 869.40393F, 0.0F, 545.7851F, 40.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g", 408.6027F, 0.0F, 630.34515F, -180.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g", 363.557F, 0.0F, 1046.6866F, -45.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 1108.7032F, 0.0F, 777.1346F, -45.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", 1319.4154F, 0.0F, -81.46718F, 130.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 699.1459F, 0.0F, -315.9371F, -50.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", 537.0875F, 0.0F, -935.2396F, -230.0F));
            Group desertTrack = (Group) ModelLoader.loadMesh("/3D/desertTrack.m3g");
            desertTrack.setTranslation(0.0F, 0.0F, 0.0F);
            // The texture is loaded first, then applied to world while it holds only the track
            // pieces, and to the track; the sky box and track join world only after both calls.
            Resources.loadTexture("/3D/02desert.png");
            Resources.applyTexture(world);
            Resources.applyTexture(desertTrack);
            world.addChild(skyBox);
            world.addChild(desertTrack);
            carGroup = (Group) ModelLoader.loadMesh("/3D/Cars/desert.m3g");
            carGroup.setTranslation(0.0F, 0.0F, 1.0F);
            // The first texture of the first child is kept so update(int) can scroll it each frame.
            // The cast requires that child to be a Mesh with a textured appearance.
            carTexture = ((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
            ((Group) kart.node).addChild(carGroup);
            // The car group stays hidden until velocity.x exceeds 30 in update(int).
            carGroup.setRenderingEnable(false);
            break;
        case 3:
            targetTime = 42000;
            background.setColor(16185336);
            skyBox = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g", "/3D/silver_skyBox.png");
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", -337.252F, 0.0F, -1112.801F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 280.248F, 0.0F, -912.801F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g", -197.252F, 0.0F, -712.801F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", -674.752F, 0.0F, -512.801F, -90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g", -197.252F, 0.0F, -312.801F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 280.248F, 0.0F, -112.801F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", -77.252F, 0.0F, 87.119F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", -573.371F, 0.0F, 545.326F, -95.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", -30.529F, 0.0F, 1072.99F, -95.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C9.m3g", 567.396F, 0.0F, 753.076F, 50.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 661.323F, 0.0F, 135.88F, -130.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", 967.101F, 0.0F, 234.773F, 55.0F));
            Group silverTrack = (Group) ModelLoader.loadMesh("/3D/silverwayTrack.m3g");
            silverTrack.setTranslation(0.0F, 0.0F, 0.0F);
            Group tempTree = (Group) ModelLoader.loadMesh("/3D/silver_a.m3g");
            Resources.loadTexture("/3D/03silver.png");
            Resources.applyTexture(world);
            Resources.applyTexture(silverTrack);
            world.addChild(skyBox);
            world.addChild(silverTrack);
            new TransformNode(tempTree);
            carGroup = (Group) ModelLoader.loadMesh("/3D/Cars/silver.m3g");
            carGroup.setTranslation(0.0F, 0.0F, 1.0F);
            carTexture = ((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
            ((Group) kart.node).addChild(carGroup);
            carGroup.setRenderingEnable(false);
            break;
        case 7:
            targetTime = 50000;
            background.setColor(0);
            skyBox = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g", "/3D/night.png");
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 111.114F, 0.0F, -1774.523F, -90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 678.55F, 0.0F, -1674.78F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 561.1F, 0.0F, -1475.027F, -90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 695.961F, 0.0F, -1275.541F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 578.511F, 0.0F, -1075.788F, -90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", 759.438F, 0.0F, -914.897F, 90.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 968.536F, 0.0F, -344.845F, -165.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", 702.2F, 0.0F, 510.238F, 15.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", -333.993F, 0.0F, 342.269F, -165.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -808.632F, 0.0F, 805.333F, 15.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -1031.977F, 0.0F, 743.585F, -165.0F));
            world.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", -981.458F, 0.0F, 1317.501F, -165.0F));
            Group spookyTrack = (Group) ModelLoader.loadMesh("/3D/tunnel.m3g");
            spookyTrack.setTranslation(0.0F, 0.0F, 0.0F);
            Resources.loadTexture("/3D/tunnel.png");
            Resources.applyTexture(world);
            Resources.applyTexture(spookyTrack);
            world.addChild(skyBox);
            world.addChild(spookyTrack);
            carGroup = (Group) ModelLoader.loadMesh("/3D/Cars/Smoke.m3g");
            carGroup.setTranslation(0.0F, 0.0F, -1.0F);
            carTexture = ((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
            ((Group) kart.node).addChild(carGroup);
            carGroup.setRenderingEnable(false);
            break;
        }

        lastTime = System.currentTimeMillis();
        // update(int) sets the start positions again on restart.
        switch (id) {
        case 2:
            kart.setPosition(-1587.5358F, 4.438235F, 200.3124F);
            break;

        case 3:
            kart.setPosition(-787.252F, 4.438235F, -1112.801F);
            break;

        case 7:
            kart.setPosition(-368.886F, 3.648695F, -1784.523F);
            break;
        }

    }

    /**
     * Maps key codes to actions by state. 50, 53, 56 and 42 are the Canvas codes for keys 2, 5, 8
     * and star, paired here with negative device codes.
     */
    public final void handleKey(int key) {
        switch (key) {
        case -7:
            if (state == 0) {
                state = 1;
                cursorY = (screenHeight >> 2) + 10;
                return;
            }
            if (state == 4) {
                state = 5;
                return;
            }
            // In pause the soft key acts on the highlighted entry; entry 0 resumes the race.
            if (state == 1) {
                switch (menuIndex) {
                case 0:
                    state = 0;
                    return;

                // Entry 1 quits (state 6) and entry 2 restarts (state 7, handled in update(int)).
                // Entry 3 opens settings without leaving state 1.
                case 1:
                    state = 6;
                    return;

                case 2:
                    state = 7;
                    menuIndex = 0;
                    return;

                case 3:
                    menuState = 4;
                    break;
                }
                return;
            }
            break;

        case -6:
            // leave the settings page
            if (menuIndex == 3) {
                menuState = 0;
                firstOptionSelected = true;
                return;
            }
            break;

        case -5:
        case 53:
            // Either key starts the race from the waiting prompt; in other states they do nothing.
            if (state == 2) {
                state = 0;
                return;
            }
            break;

        case -4:
            // switch the selected setting off
            if (state == 1 && menuState == 4) {
                // Music changes act at once through Resources.musicPlayer and the shared MidiPlayer
                // flag, so they outlast this screen. musicEnabled and vibrationOn only drive
                // the settings drawing.
                if (firstOptionSelected) {
                    musicEnabled = false;
                    Resources.musicPlayer.stop();
                    MidiPlayer.musicOn = false;
                }
                if (!firstOptionSelected) {
                    vibrationOn = false;
                    MainMIDlet.vibrateEnabled = false;
                    return;
                }
            }
            break;

        case -3:
            // switch the selected setting on
            if (state == 1 && menuState == 4) {
                if (firstOptionSelected) {
                    MidiPlayer.musicOn = true;
                    musicEnabled = true;
                    Resources.musicPlayer.play();
                }

                if (!firstOptionSelected) {
                    vibrationOn = true;
                    MainMIDlet.vibrateEnabled = true;
                    MainMIDlet.vibrate();
                }
            }
            break;

        case -2:
        case 56:
            // Brake: while acceleration.x is above 0 each press takes 50 from both acceleration
            // components and 6 from gauge, so from 100 with a bar of 12 one press leaves 50 and 6.
            if (state == 0) {
                if (kart.acceleration.x > 0.0F) {
                    gauge -= 6;
                    kart.acceleration.x -= 50.0F;
                    kart.acceleration.y -= 50.0F;
                    return;
                }
                break;
            }
            if (state == 1) {
                if (menuState == 4) {
                    firstOptionSelected = false;
                    return;
                }

                // Wraps from entry 3 back to 0 and recomputes cursorY from the new index.
                menuIndex++;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
                cursorY = (screenHeight >> 2) + 10 + menuIndex * 30;
                return;
            }
            break;

        case -1:
        case 50:
            if (state == 0) {
                // Throttle: presses count while acceleration.x is below 250, so five steps from 0
                // reach 250 and a gauge of 30, after which the key does nothing.
                if (kart.acceleration.x < 250.0F) {
                    gauge += 6;
                    kart.acceleration.x += 50.0F;
                    kart.acceleration.y += 50.0F;
                    return;
                }
                break;
            }
            if (state == 1) {
                if (menuState == 4) {
                    firstOptionSelected = true;
                    return;
                }
                // Wraps from entry 0 to 3 before cursorY is recomputed.
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
                cursorY = (screenHeight >> 2) + 10 + menuIndex * 30;
                return;
            }
            break;

        case 42:
            // Star is consumed with no effect.
            return;
        }
    }

    public final void update(int keyState) {
        // Runs before any state check, so with the throttle off the kart slows in every state,
        // pause included: velocity 100 becomes 80, then 64.
        if (kart.acceleration.x < 2.0F) {
            kart.velocity.scale(0.8F);
        }

        // Restart puts the kart back where the constructor left it and returns to the waiting
        // prompt, which the check below handles in this same call.
        if (state == 7) {
            if (carGroup != null) {
                carGroup.setRenderingEnable(false);
            }
            kart.stop();
            kart.reset();
            kart.track = track;
            // Fresh vectors are needed because the throttle and brake steps in handleKey(int)
            // assume acceleration and gauge both start at 0.
            kart.velocity = new Vec3();
            kart.acceleration = new Vec3();
            kart.segment = 0;
            kart.rotate(-90.0F, 0.0F, 1.0F, 0.0F);
            switch (trackId) {
            case 2:
                kart.setPosition(-1587.5358F, 4.438235F, 200.3124F);
                break;

            case 3:
                kart.setPosition(-787.252F, 4.438235F, -1112.801F);
                break;

            case 7:
                kart.setPosition(-388.886F, 3.648695F, -1774.523F);
                break;
            }

            gauge = 0;
            state = 2;
        }
        // While waiting only the camera follows the kart; kart.update is not called, so the kart
        // does not move.
        if (state == 2) {
            kart.applyToCamera();
            return;
        } else {
            // Pause, result and the leaving states freeze the kart; state 7 has already been
            // turned into 2 above.
            if (state == 1 || state >= 4) {
                return;
            }

            kart.update(keyState);
            kart.applyToCamera();
            // After the finish acceleration.x is 0, so the 0.8 decay at the top also applies and
            // velocity.x falls by 0.72 per call apart from whatever kart.update does: 100, 72,
            // 51.8, then 37.3 switches to the result.
            if (state == 3) {
                kart.velocity.scale(0.9F);
                if (kart.velocity.x < 40.0F) {
                    state = 4;
                }
                return;
            }

            // The finish is reaching the last segment index: with a segmentCount of 10, segment 9
            // ends the race.
            if (kart.segment >= track.segmentCount - 1) {
                // The limit is inclusive: elapsed equal to targetTime still wins. paint() shows the
                // cup only when rank is 4.
                if (kart.elapsed <= targetTime) {
                    kart.rank = 4;
                }
                state = 3;
                // Gauge and both acceleration components are zeroed together, so the throttle
                // steps in handleKey(int) start again from a bar of 0.
                gauge = 0;
                kart.acceleration.x = 0.0F;
                kart.acceleration.y = 0.0F;
            }

            // Reached only in state 0, since state 3 returned above; the texture shifts 0.4 along
            // its second axis on every call.
            if (carTexture != null) {
                carTexture.translate(0.0F, 0.4F, 0.0F);
            }
            if (carGroup != null) {
                if (kart.velocity.x > 30.0F) {
                    carGroup.setRenderingEnable(true);
                } else {
                    carGroup.setRenderingEnable(false);
                }
            }
        }
    }

    public final void render() {
        // States 5 to 7 skip the 3D pass; paint still runs for them.
        if (state > 4) {
            return;
        }
        // bindTarget and releaseTarget stay paired on this single path.
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);
        sceneRenderer.render();
        kart.render();
        graphics3D.releaseTarget();
    }

    public final void paint() {
        switch (state) {
        case 0:
            // The top bar is drawn twice, behind the elapsed time at y 0 and the target time at y
            // 20 drawn below.
            graphics.drawImage(topBar, screenWidth - 50, 0, 0);
            graphics.drawImage(topBar, screenWidth - 50, 20, 0);
            // The bar grows rightward from the bottom-left corner. drawRegion clips the speed image
            // to gauge pixels wide.
            graphics.drawImage(speedBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawRegion(speedBar, 0, 0, gauge, 32, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            TextRenderer.drawNumber(kart.elapsed, screenWidth - 3, 0);
            TextRenderer.drawNumber(targetTime, screenWidth - 3, 20);
            graphics.drawImage(pauseImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 1:
            switch (menuState) {
            case 0:
                // Four row backgrounds 30 pixels apart match the cursorY rows set in
                // handleKey(int); transitionImage marks the selected one, and the labels follow in
                // menuIndex order 0 to 3.
                graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 10, 0);
                graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 40, 0);
                graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 70, 0);
                graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 100, 0);
                graphics.drawImage(transitionImage, (screenWidth >> 2) + 5, cursorY, 0);
                TextRenderer.drawText(82, (screenWidth >> 2) + 30, (screenHeight >> 2) + 10);
                TextRenderer.drawText(27, (screenWidth >> 2) + 30, (screenHeight >> 2) + 40);
                TextRenderer.drawText(84, (screenWidth >> 2) + 30, (screenHeight >> 2) + 70);
                TextRenderer.drawText(104, (screenWidth >> 2) + 30, (screenHeight >> 2) + 100);
                graphics.setColor(0);
                // A black box sized from the label width sits behind the soft key label at the
                // bottom right.
                graphics.fillRect(screenWidth - TextRenderer.textWidth(86) - 6, screenHeight - 13, TextRenderer.textWidth(86) + 3, 10);
                TextRenderer.drawText(86, screenWidth - TextRenderer.textWidth(86) - 4, screenHeight - 17);
                break;

            case 4://Settings
                graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
                hud.draw();
                // Layout with screenHeight 320: heading at 80 + 40 + 10 = 130, music label at 160,
                // vibration label at 160 + 40 - 13 = 187, and the two choice labels at 237.
                TextRenderer.drawText(16, 28, (screenHeight >> 2) + (screenHeight >> 3) + (screenHeight >> 5));
                TextRenderer.drawText(56, 30, screenHeight >> 1);
                TextRenderer.drawText(57, 30, (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 3));
                TextRenderer.drawText(58, screenWidth >> 2, (screenHeight >> 1) + (screenHeight >> 2) - 3);
                TextRenderer.drawText(59, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2) - 3);
                // The selected row gets a white box, filled green when its option is on; the
                // pointer sits under the left label at screenWidth / 4 when on and under the right
                // one at screenWidth / 2 when off.
                if (firstOptionSelected) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(TextRenderer.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
                    if (musicEnabled) {
                        graphics.drawImage(pointerImage, (screenWidth >> 2) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(TextRenderer.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
                    } else {
                        graphics.drawImage(pointerImage, (screenWidth >> 1) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                    }
                }
                if (!firstOptionSelected) {
                    graphics.setColor(255, 255, 255);
                    // Vibration box top: with screenHeight 320 it is 160 + 40 - 11 = 189, against
                    // 162 for the music box.
                    graphics.drawRect(TextRenderer.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1), 10, 10);
                    if (vibrationOn) {
                        graphics.drawImage(pointerImage, (screenWidth >> 2) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                        graphics.setColor(0, 255, 0);
                        graphics.fillRect(TextRenderer.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1), 10, 10);
                    } else {
                        graphics.drawImage(pointerImage, (screenWidth >> 1) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                    }
                }
                TextRenderer.drawText(118, 6, screenHeight - 14);
                break;
            }
            break;

        case 2:
            // Centered horizontally, with its top at mid-height.
            graphics.drawImage(raceBeginImage, (screenWidth >> 1) - (raceBeginImage.getWidth() >> 1), screenHeight >> 1, 0);
            break;

        case 4:
            graphics.setColor(65793);
            // Banner 74 pixels tall, from 40 above to 34 below mid-height, edged by the two red
            // lines drawn next.
            graphics.fillRect(0, (screenHeight >> 1) - 40, screenWidth, 74);
            graphics.setColor(255, 55, 55);
            graphics.drawLine(0, (screenHeight >> 1) - 40, screenWidth, (screenHeight >> 1) - 40); //top
            graphics.drawLine(0, (screenHeight >> 1) + 34, screenWidth, (screenHeight >> 1) + 34); //bottom
            // The cup shows for a rank of 4, set in update(int) when the limit is met; any other
            // rank shows the loss image.
            if (kart.rank == 4) {
                graphics.drawImage(cupImage, (screenWidth >> 1) - 27, (screenHeight >> 1) - 34, 0);
            } else {
                graphics.drawImage(lostImage, (screenWidth >> 1) - 40, (screenHeight >> 1) - 24, 0);
            }
            graphics.setColor(0);
            graphics.fillRect(screenWidth - TextRenderer.textWidth(120) - 3, screenHeight - 15, TextRenderer.textWidth(120) + 2, 14);
            TextRenderer.drawText(120, screenWidth - TextRenderer.textWidth(120) - 1, screenHeight - 17);
            break;
        }
        // Returning from a result keeps RaceScreen3.subScreen unless rank is 1. Quitting
        // from pause always resets it and uses phase 0 instead of 2.
        if (state == 5) {
            if (kart.rank == 1) {
                RaceScreen3.subScreen = 0;
            }
            RaceScreen3.phase = 2;
            background.setColor(0);
            RaceScreen3.state = 1;
            // States 5 and 6 match no case in the switch above, so this call draws nothing before
            // control passes to screen 1.
            GameView.setScreen(1);
        }

        if (state == 6) {
            RaceScreen3.subScreen = 0;
            RaceScreen3.phase = 0;
            RaceScreen3.state = 0;
            background.setColor(0);
            GameView.setScreen(1);
        }
    }

    /**
     * Drops the scene references and releases shared resources. The screen must not be updated or
     * drawn afterwards, because kart is null.
     */
    public final void dispose() {
        world = null;
        kart = null;
        sceneRenderer = null;
        pointerImage = null;
        pauseImage = null;
        topBar = null;
        cupImage = null;
        pointerImage = null;
        pauseImage = null;
        raceBeginImage = null;
        Resources.releaseAll();
    }
}
