/*
 * Runs a two-kart race between a host and a guest, chosen by isServer. The constructor builds the
 * chosen track's scene graph, the HUD images and both karts. After that, handleKey, update,
 * renderScene and paintHud drive the screen, and all four share the state field: 2 waits for the
 * start key, 0 races, 1 pauses, 3 shows the result, and 5 or 6 make paintHud leave. The host
 * simulates both karts from its own input and the key bits it takes from LocalStore.client, then
 * stores a packet of twelve floats in LocalStore.session. The guest sends its input and reads a
 * packet of the same layout to place both karts and set its own rank, lap and time. release drops
 * the references once the race screen is finished.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

public final class RaceScene extends BaseScreen {
    /**
     * Holds every static track piece, the sky and, on track 0, the track map; sceneDrawer renders
     * it as one node.
     */
    private Group worldRoot = null;
    /**
     * Static, so each new RaceScene replaces it and release clears it for the whole class.
     */
    private static SceneNode sceneDrawer;

    /**
     * Two slots indexed by role rather than by device: slot 0 is the host's kart and slot 1 the
     * guest's, so both sides read the packet the same way.
     */
    private Kart[] karts = new Kart[2];
    /**
     * Extra scenery drawn after the karts; it stays null on track 0 and on any track index without
     * a case.
     */
    private SceneNode treeLayer;
    private Track track;

    private Image topBar, positionIcon, lapIcon, cupIcon;

    /**
     * Copied once at construction, so the layout uses the screen size from the moment the race was
     * created.
     */
    private int screenWidth = ImageUtil.screenWidth, screenHeight = ImageUtil.screenHeight;
    private Image pointerImage = null, pauseIcon = null;
    private Image speedBackground = null, speedIcon = null, raceBeginImage = null;
    private Image startImage = null, transitionImage = null;
    private Image lostImage = null;
    /**
     * Screen y of the highlight in the pause list; row n sits at screenHeight/4 + 10 + 30·n,
     * matching the three rows paintHud draws.
     */
    private int pointerY = (screenHeight >> 2) + 10;

    /**
     * Guards the music on/off keys and the check box drawing on the settings page; it is set true
     * in every place the code assigns it.
     */
    private boolean confirmReady = true;
    /**
     * Local copy of MusicPlayer.enabled that paintHud uses to place the settings pointer and fill
     * the check box.
     */
    private boolean musicOn;

    /**
     * Width in pixels of the visible part of the speed bar, moved by 6 per throttle step, so it
     * runs from 0 to 30 across the six levels from 0 to 250.
     */
    private int speedBarWidth = 0;
    /**
     * state starts at 2, so the race waits for the start key; menuState 0 is the pause list and 3
     * the settings page, and selectedItem cycles through 0 to 2.
     */
    private int state = 2, menuState = 0, selectedItem = 0;
    /**
     * Role-based indices into karts: the host drives slot 0 and the guest drives slot 1, and
     * aiIndex is always the other slot.
     */
    private int playerIndex, aiIndex;

    public RaceScene(int trackIndex) {
        // A 60 degree field of view with a far plane of 20000 covers tracks whose pieces lie more
        // than 1400 units from the origin.
        camera.setPerspective(60.0F, 0.1F, 20000.0F);
        camera.followDistance = 35.0F;
        worldRoot = new Group();

        this.musicOn = MusicPlayer.enabled;
        // Vibration is switched off globally for the race; the constructor never turns it back on.
        MainMIDlet.vibrateEnabled = false;
        //Load track configuration
        this.track = new Track("sample", trackIndex);
        //Drawer for the world root
        sceneDrawer = new SceneNode(worldRoot);

        // All images load in one try block and failures are swallowed, so a failed load leaves
        // that image and every image after it null.
        try {
            startImage = Image.createImage("/2D/7s_start.png");
            transitionImage = Image.createImage("/2D/7s_trans.png");
            topBar = Image.createImage("/2D/InGameTop.png");
            positionIcon = Image.createImage("/2D/pos.png");
            lapIcon = Image.createImage("/2D/lap.png");
            this.pointerImage = Image.createImage("/2D/7s_pointer.png");
            this.pauseIcon = Image.createImage("/2D/pause.png");
            this.speedBackground = Image.createImage("/2D/speedbg.png");
            this.speedIcon = Image.createImage("/2D/speed.png");
            this.raceBeginImage = Image.createImage("/2D/raceBegin.png");
            this.cupIcon = Image.createImage("/2D/cup.png");
            this.lostImage = Image.createImage("/2D/lostGame.png");
        } catch (Exception ignored) {
        }
        // The host drives resource 111 in slot 0 and the guest drives 112 in slot 1, so each
        // device shows the same model in the same slot.
        if (isServer) {
            playerIndex = 0;
            aiIndex = 1;
            karts[playerIndex] = new Kart(ImageUtil.getResource(111), this.track);
            karts[aiIndex] = new Kart(ImageUtil.getResource(112), this.track);
        } else {
            playerIndex = 1;
            aiIndex = 0;
            karts[playerIndex] = new Kart(ImageUtil.getResource(112), this.track);
            karts[aiIndex] = new Kart(ImageUtil.getResource(111), this.track);
        }
        // Both karts start turned by -90 degrees about the Y axis to face along the start
        // straight.
        karts[playerIndex].setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);
        karts[aiIndex].setOrientation(-90.0F, 0.0F, 1.0F, 0.0F);

        //Load 3D track
        switch (trackIndex) {
            case 0: {
                background.setColor(0);
                // The sky gets its own texture here and is added after applyTexture runs on
                // worldRoot, so it is not among worldRoot's children when the track texture is
                // applied.
                Mesh sky = (Mesh) ModelLoader.loadTextured("/3D/skyBox.m3g", "/3D/night.png");
                // Each piece is loaded and placed on the ground plane (y = 0) with its x and z
                // coordinates and an angle.
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L10.m3g", 694.4842F, 0.0F, -963.28296F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C12.m3g", 1447.4631F, 0.0F, -484.7427F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L3.m3g", 1028.027F, 0.0F, 11.862715F, -85.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", 656.8797F, 0.0F, 154.77605F, 170.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L5.m3g", 467.95337F, 0.0F, 553.97473F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", 208.91261F, 0.0F, 871.31384F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L5.m3g", 74.0303F, 0.0F, 484.51547F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C3.m3g", 195.63274F, 0.0F, 147.00774F, 170.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", 394.85794F, 0.0F, -125.82739F, 95.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L4.m3g", -68.32669F, 0.0F, -285.566F, 95.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", -496.69263F, 0.0F, -47.32488F, -85.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C15.m3g", -268.02753F, 0.0F, 333.4001F, 95.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L8.m3g", -797.4005F, 0.0F, 426.6875F, 75.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C9.m3g", -1334.659F, 0.0F, -165.99197F, 255.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L10.m3g", -772.10876F, 0.0F, -765.0611F, -70.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C1.m3g", -211.70326F, 0.0F, -958.2766F, 110.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L2.m3g", 30.64832F, 0.0F, -963.6505F, 90.0F));
                Group trackMap = (Group) ModelLoader.load("/3D/orbitTrack.m3g");
                // Lowers the whole map 3.2 units and its child at index 50 a further 30 units; the
                // loaded group must have at least 51 children for getChild(50) to succeed.
                trackMap.setTranslation(0.0F, -3.2F, 0.0F);
                trackMap.getChild(50).setTranslation(0.0F, -30.0F, 0.0F);
                // setTexture stores one texture, which the following applyTexture calls use for
                // worldRoot's pieces and for the map group.
                ImageUtil.setTexture("/3D/orbit_night.png");
                ImageUtil.applyTexture(worldRoot);
                ImageUtil.applyTexture(trackMap);
                worldRoot.addChild(sky);
                // On this track the map is part of worldRoot itself, so no treeLayer is created.
                worldRoot.addChild(trackMap);
                break;
            }
            case 1: {
                background.setColor(6696986);
                Mesh sky = (Mesh) ModelLoader.loadTextured("/3D/skyBox.m3g", "/3D/outdoor_mud.png");
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L11.m3g", -95.09419F, 0.0F, -630.61865F, 0.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", 342.84653F, 0.0F, -513.8827F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L8.m3g", 602.3898F, 0.0F, 29.6539F, 15.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", 630.90607F, 0.0F, 521.456F, 15.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", 355.2429F, 0.0F, 361.70197F, 95.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", -7.0919123F, 0.0F, 386.66238F, 170.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -264.27872F, 0.0F, 598.58765F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C3.m3g", -397.53625F, 0.0F, 414.3147F, 70.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", -618.0753F, 0.0F, 144.74547F, 250.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -606.9953F, 0.0F, -99.8352F, -185.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C3.m3g", -458.18436F, 0.0F, 72.12244F, -105.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C15.m3g", -235.8677F, 0.0F, -40.13603F, 95.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C14.m3g", -454.2753F, 0.0F, -421.592F, -85.0F));
                // The terrain joins worldRoot, while the tree group is kept apart in treeLayer so
                // renderScene draws it after the karts.
                Group mapStatues = (Group) ModelLoader.load("/3D/outdoor_terrain.m3g");
                mapStatues.setTranslation(0.0F, 0.0F, 0.0F);
                Group treeObjs = (Group) ModelLoader.load("/3D/outdoor_trees.m3g");
                ImageUtil.setTexture("/3D/outdoor.png");
                ImageUtil.applyTexture(worldRoot);
                ImageUtil.applyTexture(mapStatues);
                worldRoot.addChild(sky);
                worldRoot.addChild(mapStatues);
                treeLayer = new SceneNode(treeObjs);
                break;
            }
            case 4: {
                background.setColor(2708626);
                Mesh sky = (Mesh) ModelLoader.loadTextured("/3D/skyBox.m3g", "/3D/f1.png");
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L4.m3g", -106.208F, 0.0F, 315.845F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", 341.292F, 0.0F, 115.595F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L9.m3g", -276.208F, 0.0F, -84.405F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", -953.399F, 0.0F, 25.616F, -195.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C15.m3g", -1326.658F, 0.0F, 197.935F, -15.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L6.m3g", -1264.81F, 0.0F, -286.366F, -35.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C2.m3g", -953.819F, 0.0F, -650.587F, 145.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C2.m3g", -736.805F, 0.0F, -642.026F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", -456.989F, 0.0F, -499.221F, -70.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C1.m3g", -154.988F, 0.0F, -470.633F, 110.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L9.m3g", 421.834F, 0.0F, -482.068F, -90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C7.m3g", 1231.702F, 0.0F, -153.237F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C7.m3g", 1120.303F, 0.0F, 452.577F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C1.m3g", 645.652F, 0.0F, 637.123F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L10.m3g", 61.582F, 0.0F, 623.705F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C10.m3g", -528.914F, 0.0F, 469.705F, -90.0F));
                // Same pattern as the other tracks: the track-wide group is textured and added to
                // worldRoot, and the second group becomes treeLayer.
                Group treeTrack = (Group) ModelLoader.load("/3D/Dave.m3g");
                treeTrack.setTranslation(0.0F, 0.0F, 0.0F);
                Group tree = (Group) ModelLoader.load("/3D/dave_a.m3g");
                ImageUtil.setTexture("/3D/Dave.png");
                ImageUtil.applyTexture(worldRoot);
                ImageUtil.applyTexture(treeTrack);
                worldRoot.addChild(sky);
                worldRoot.addChild(treeTrack);
                treeLayer = new SceneNode(tree);
                break;
            }
            case 5: {
                background.setColor(2708626);
                Mesh sky = (Mesh) ModelLoader.loadTextured("/3D/skyBox.m3g", "/3D/f1.png");
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L4.m3g", 876.61865F, 0.0F, 86.73426F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", 1315.1187F, 0.0F, -113.51574F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", 1011.678F, 0.0F, -430.2517F, -90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", 707.4113F, 0.0F, -715.6064F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L9.m3g", 21.47057F, 0.0F, -832.3424F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C7.m3g", -784.61487F, 0.0F, -508.02032F, -170.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C3.m3g", -1095.152F, 0.0F, -23.36803F, 10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C8.m3g", -1224.2037F, 0.0F, 418.2293F, -110.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C8.m3g", -848.3773F, 0.0F, 602.9557F, 25.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C9.m3g", -351.44702F, 0.0F, -152.7044F, -155.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C1.m3g", 109.08031F, 0.0F, -299.18436F, 60.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L2.m3g", 278.1007F, 0.0F, -115.54332F, 40.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C6.m3g", 450.26514F, 0.0F, 57.67878F, -90.0F));
                Group mzTrack = (Group) ModelLoader.load("/3D/king.m3g");
                // This track's group is shifted 0.3 units along z, where the other tracks leave
                // their groups at the origin.
                mzTrack.setTranslation(0.0F, 0.0F, 0.3F);
                Group mzTree = (Group) ModelLoader.load("/3D/king_a.m3g");
                ImageUtil.setTexture("/3D/king.png");
                ImageUtil.applyTexture(worldRoot);
                ImageUtil.applyTexture(mzTrack);
                worldRoot.addChild(sky);
                worldRoot.addChild(mzTrack);
                treeLayer = new SceneNode(mzTree);
                break;
            }
            case 6: {
                background.setColor(0);
                Mesh sky = (Mesh) ModelLoader.loadTextured("/3D/skyBox.m3g", "/3D/night.png");
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L3.m3g", -156.916F, 0.0F, 1460.3652F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C3.m3g", 152.83006F, 0.0F, 1405.9319F, -15.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L9.m3g", 370.6782F, 0.0F, 829.16614F, -15.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C5.m3g", 546.71844F, 0.0F, 288.98694F, -195.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", 769.26447F, 0.0F, 100.01708F, 79.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C5.m3g", 631.7553F, 0.0F, -161.2541F, -101.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L9.m3g", 672.855F, 0.0F, -725.35114F, -7.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C5.m3g", 713.93665F, 0.0F, -1289.4481F, 79.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L4.m3g", 329.37225F, 0.0F, -1394.6954F, 79.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C13.m3g", -147.86536F, 0.0F, -1283.5116F, 259.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -23.52081F, 0.0F, -953.98816F, 79.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C5.m3g", -167.68648F, 0.0F, -846.12646F, -190.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L6.m3g", -271.6661F, 0.0F, -430.53293F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L4.m3g", -391.48715F, 0.0F, 249.02776F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C4.m3g", -595.55457F, 0.0F, 736.9026F, -10.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -821.203F, 0.0F, 961.8253F, -90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -686.3423F, 0.0F, 1161.3116F, 90.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/C11.m3g", -803.792F, 0.0F, 1361.0642F, 270.0F));
                worldRoot.addChild(ModelLoader.loadPlaced("/3D/L2.m3g", -563.86774F, 0.0F, 1460.3652F, 90.0F));
                // The city layout is textured and added to worldRoot, and the city_a group becomes
                // treeLayer.
                Group mapLayout = (Group) ModelLoader.load("/3D/city.m3g");
                mapLayout.setTranslation(0.0F, 0.0F, 0.0F);
                Group trafficGroup = (Group) ModelLoader.load("/3D/city_a.m3g");
                ImageUtil.setTexture("/3D/city.png");
                ImageUtil.applyTexture(worldRoot);
                ImageUtil.applyTexture(mapLayout);
                worldRoot.addChild(sky);
                worldRoot.addChild(mapLayout);
                treeLayer = new SceneNode(trafficGroup);
                treeLayer = new SceneNode(trafficGroup);
                break;
            }
        }

        //Set starting positions based on track
        switch (trackIndex) {
            case 0:
                karts[0].setPosition(200.0F, 4.5F, -963.0F);
                karts[1].setPosition(200.0F, 4.5F, -978.0F);
                break;
            case 1:
                karts[0].setPosition(-347.09418F, 4.5F, -630.61865F);
                karts[1].setPosition(-347.09418F, 4.5F, -645.61865F);
                break;
            case 4:
                karts[0].setPosition(-436.208F, 5.0F, 315.845F);
                karts[1].setPosition(-436.208F, 5.0F, 300.845F);
                break;
            case 5:
                karts[0].setPosition(546.61865F, 5.0F, 86.73426F);
                karts[1].setPosition(546.61865F, 5.0F, 71.73426F);
                break;
            case 6:
                karts[0].setPosition(-361.91602F, 5.0F, 1460.3652F);
                karts[1].setPosition(-361.91602F, 5.0F, 1445.3652F);
                break;
        }
        // Set after all loading, so time spent building the scene does not count towards the race
        // clock.
        startTime = System.currentTimeMillis();
    }

    /**
     * Maps key codes to actions that depend on state and menuState. 53, 56, 50 and 42 are the MIDP
     * codes for keys 5, 8, 2 and *; the negative codes are device key values.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5: {
                // Only the waiting state reacts to the start key; it starts the race by moving to
                // state 0.
                if (state == 2) {
                    state = 0;
                }
                break;
            }
            case 56:
            case -2: {
                if (state == 0) {
                    // Lowers the throttle one step of 50, never below 0. The limit moves with the
                    // level, and the speed bar loses 6 pixels to match.
                    if (karts[playerIndex].throttle.level > 0.0F) {
                        speedBarWidth -= 6;
                        karts[playerIndex].throttle.level -= 50.0F;
                        karts[playerIndex].throttle.limit -= 50.0F;
                    }
                } else if (state == 1) {
                    // On the settings page up and down only set confirmReady; in the pause list
                    // they move the highlight.
                    if (menuState == 3) {
                        confirmReady = true;
                    } else {
                        selectedItem++;
                        // Wraps from the last row back to the first: 2 becomes 0, and the pointer
                        // goes back to screenHeight/4 + 10.
                        if (selectedItem > 2) {
                            selectedItem = 0;
                        }
                        pointerY = (screenHeight >> 2) + 10 + (selectedItem * 30);
                    }
                }
                break;
            }
            case 50:
            case -1: {
                if (state == 0) {
                    // Raises the throttle one step of 50 up to 250, so from 0 it takes five
                    // presses to reach full throttle and a 30-pixel bar.
                    if (karts[playerIndex].throttle.level < 250.0F) {
                        speedBarWidth += 6;
                        karts[playerIndex].throttle.level += 50.0F;
                        karts[playerIndex].throttle.limit += 50.0F;
                    }
                } else if (state == 1) {
                    if (menuState == 3) {
                        confirmReady = true;
                    } else {
                        selectedItem--;
                        // Wraps upward, so moving up from row 0 selects row 2 at screenHeight/4 +
                        // 70.
                        if (selectedItem < 0) {
                            selectedItem = 2;
                        }
                        pointerY = (screenHeight >> 2) + 10 + (selectedItem * 30);
                    }
                }
                break;
            }
            case 42:
                break;
            //Pause, leave the result screen or pick a menu item
            case -7: {
                // Pausing puts the pointer back on the first row; selectedItem itself is not
                // changed here.
                if (state == 0) {
                    pointerY = (screenHeight >> 2) + 10;
                    state = 1;
                } else if (state == 3) {
                    // Leaving the result screen sets state 6, which the next paintHud call turns
                    // into a game-state change.
                    state = 6;
                } else if (state == 1) {
                    // Row 0 resumes the race, row 1 sets state 6 to leave, and row 2 opens the
                    // settings page.
                    switch (selectedItem) {
                        case 0: {
                            state = 0;
                            break;
                        }
                        case 1: {
                            state = 6;
                            break;
                        }
                        case 2: {
                            menuState = 3;
                            break;
                        }
                    }
                }
                break;
            }
            //Leave the settings page
            case -6: {
                // Tests only selectedItem, not state, and returns from the settings page to the
                // pause list.
                if (selectedItem == 2) {
                    menuState = 0;
                    confirmReady = true;
                }
                break;
            }
            //Music off
            case -4: {
                // Music keys work only on the settings page of the pause menu. They update the
                // local flag, the shared MusicPlayer flag and the soundtrack together, so paintHud
                // and later screens agree.
                if (state == 1 && menuState == 3) {
                    if (confirmReady) {
                        musicOn = false;
                        ImageUtil.soundtrack.stop();
                        MusicPlayer.enabled = false;
                    }
                }
                break;
            }
            //Music on
            case -3: {
                if (state == 1 && menuState == 3) {
                    if (confirmReady) {
                        MusicPlayer.enabled = true;
                        this.musicOn = true;
                        ImageUtil.soundtrack.play();
                    }
                }
                break;
            }
        }
    }

    //Update function
    public final void update(int networkInput) {
        // Before the start only the view of the local kart is refreshed, with no movement and no
        // network traffic.
        if (state == 2) {
            karts[playerIndex].updateView();
            return;
        }

        // Once the result is shown (state 3 or later) nothing is simulated or sent.
        if (state >= 3) {
            return;
        }
        // Guest path: send local input, then mirror whatever packet the host has produced.
        if (!isServer) { //Client
            byte[] playerData;
            // Input is not sent while paused, but packets are still read, so the host's karts keep
            // moving on screen.
            if (state != 1) {
                playerData = ByteUtil.toBytes(networkInput);
                BluetoothLink.receiver.send(playerData);
            }
            // With no new packet the method returns before updateView, so the view keeps its last
            // frame.
            if ((playerData = BluetoothLink.sender.takeData()) == null) return;
            byte[] received = playerData;
            // Each group of 4 bytes is rebuilt into an int with ByteUtil.toInt and read as float
            // bits; a 48-byte packet gives the 12 values below.
            float[] dataVec = new float[playerData.length / 4];
            for (int i = 0; i < dataVec.length; i++) {
                byte[] temp = new byte[4];
                temp[0] = received[(i << 2)];
                temp[1] = received[(i << 2) + 1];
                temp[2] = received[(i << 2) + 2];
                temp[3] = received[(i << 2) + 3];
                dataVec[i] = Float.intBitsToFloat(ByteUtil.toInt(temp));
            }
            float[] values = dataVec;
            for (int kart = 0; kart < 2; kart++) {
                // Values 4k to 4k+3 hold kart k's x, z and two orientation matrix elements, as the
                // host writes them.
                karts[kart].setRemoteState(values[(kart << 2)], values[(kart << 2) + 1], values[(kart << 2) + 2], values[(kart << 2) + 3]);
            }
            // Values 8 to 10 are the rank, lap and time the host computed for slot 1, which is the
            // guest's own kart.
            karts[playerIndex].rank = (int) values[8];
            karts[playerIndex].lap = (int) values[9];
            karts[playerIndex].time = (int) values[10];
            // Only the host's finish state (3) is adopted; a host pause (1) is not copied.
            if ((int) values[11] == 3) {
                state = (int) values[11];
            }
            karts[playerIndex].updateView();
            return;
        }
        // While paused the host does no physics and stores no new packet.
        if (state == 1) return;
        byte[] dataArray = LocalStore.client.takeData();
        // Without new data the guest's key bits count as 0, so its throttle holds and applyInput
        // gets no keys.
        int keysPressed = dataArray != null ? ByteUtil.toInt(dataArray) : 0;
        // Bit 1 or 0x100 raises the guest's throttle and bit 2 or 0x200 lowers it, each by 50 on
        // every call that sees the bit. Up wins when both are present.
        if (((keysPressed & 1) != 0 || (keysPressed & 0x100) != 0)) {
            if (karts[aiIndex].throttle.level < 250.0F) {
                karts[aiIndex].throttle.level += 50.0F;
                karts[aiIndex].throttle.limit += 50.0F;
            }
        } else if (((keysPressed & 2) != 0 || (keysPressed & 0x200) != 0) && karts[aiIndex].throttle.level > 0.0F) {
            karts[aiIndex].throttle.level -= 50.0F;
            karts[aiIndex].throttle.limit -= 50.0F;
        }

        // With throttle steps of 50, only level 0 is below 2. The kart then loses 20 percent of
        // its velocity each update, so a speed of 10 becomes 8, then 6.4.
        if (karts[playerIndex].throttle.level < 2.0F) {
            karts[playerIndex].velocity.scale(0.8F);
        }
        if (karts[aiIndex].throttle.level < 2.0F) {
            karts[aiIndex].velocity.scale(0.8F);
        }
        karts[playerIndex].applyInput(networkInput);
        karts[aiIndex].applyInput(keysPressed);
        // Rank follows track progress alone; on a tie the guest gets rank 1.
        if (karts[playerIndex].progress > karts[aiIndex].progress) {
            karts[playerIndex].rank = 1;
            karts[aiIndex].rank = 2;
        } else {
            karts[playerIndex].rank = 2;
            karts[aiIndex].rank = 1;
        }
        // The race ends as soon as either kart's lap counter passes 3. The packet built below
        // carries state 3 to the guest in the same update.
        if (karts[playerIndex].lap > 3 || karts[aiIndex].lap > 3) {
            state = 3;
        }
        float dx = karts[playerIndex].getX();
        float dz = karts[playerIndex].getZ();
        float otherX = karts[aiIndex].getX();
        float otherZ = karts[aiIndex].getZ();
        dx -= otherX;
        dz -= otherZ;
        float collisionRadius = 14.0F;
        // The karts collide when they are within 14 units in the x-z plane, compared squared to
        // avoid a square root. dx = 10, dz = 9 gives 181 ≤ 196, a hit, while dx = dz = 10 gives
        // 200, a miss.
        if (collisionRadius * collisionRadius >= dx * dx + dz * dz) {
            // The kart with less progress is stopped and knocked back; on equal progress the
            // guest's kart is the one hit.
            if (karts[playerIndex].progress < karts[aiIndex].progress) {
                karts[playerIndex].velocity.x = 0.0F;
                karts[playerIndex].velocity.z = 0.0F;
                karts[playerIndex].knockBack();
            } else {
                karts[aiIndex].velocity.x = 0.0F;
                karts[aiIndex].velocity.z = 0.0F;
                karts[aiIndex].knockBack();
            }
        }

        karts[playerIndex].updateView();
        // Packet layout, shared with the guest decoder: [4k..4k+3] = kart k's x, z and matrix
        // elements 2 and 10, [8..10] = slot 1's rank, lap and time, [11] = state.
        float[] packet = new float[12];
        for (int kart = 0; kart < 2; kart++) {
            packet[(kart << 2)] = karts[kart].getX();
            packet[(kart << 2) + 1] = karts[kart].getZ();
            packet[(kart << 2) + 2] = karts[kart].getMatrixElement(2);
            packet[(kart << 2) + 3] = karts[kart].getMatrixElement(10);
        }
        packet[8] = karts[aiIndex].rank;
        packet[9] = karts[aiIndex].lap;
        packet[10] = karts[aiIndex].time;
        packet[11] = state;
        float[] values = packet;
        byte[] bytes = new byte[packet.length << 2];
        // Each float is written as its int bits through ByteUtil.toBytes into 4 consecutive bytes,
        // the reverse of the guest's decoding, so both ends must use the same byte order.
        for (int i = 0; i < values.length; i++) {
            byte[] valueBytes = ByteUtil.toBytes(Float.floatToIntBits(values[i]));
            bytes[(i << 2)] = valueBytes[0];
            bytes[(i << 2) + 1] = valueBytes[1];
            bytes[(i << 2) + 2] = valueBytes[2];
            bytes[(i << 2) + 3] = valueBytes[3];
        }
        LocalStore.session.setData(bytes);
    }

    //Renders 3D scene
    public final void renderScene() {
        // Binding and releasing must pair around all drawing in a frame; the 2D HUD is painted
        // separately in paintHud.
        graphics3d.bindTarget(BaseScreen.graphics);
        graphics3d.clear(background);
        sceneDrawer.render();
        karts[playerIndex].render();
        karts[aiIndex].render();
        // treeLayer is drawn last and only on tracks that built one.
        if (treeLayer != null) {
            treeLayer.render();
        }
        graphics3d.releaseTarget();
    }

    //Draw HUD and UI elements
    public final void paintHud() {
        // Draws the overlay for the current state; states 5 and 6 draw nothing here and are
        // handled after the switch.
        switch (state) {
            case 0: {
                graphics.drawImage(lapIcon, 0, 0, 0);
                graphics.drawImage(topBar, screenWidth - 50, 0, 0);
                graphics.drawImage(positionIcon, 0, 18, 0);
                // Anchor 36 is BOTTOM|LEFT, so the speed images sit in the bottom-left corner.
                // Only the first speedBarWidth columns of the icon are shown, 6 per throttle step.
                graphics.drawImage(speedBackground, 0, screenHeight, 36);
                graphics.drawRegion(speedIcon, 0, 0, speedBarWidth, 32, 0, 0, screenHeight, 36);
                // The lap is shown out of 3, matching the finish test in update, and the rank out
                // of 2 karts.
                font.drawFraction(karts[playerIndex].lap, 3, 48, -2);
                font.drawFraction(karts[playerIndex].rank, 2, 50, 15);
                font.drawTime(karts[playerIndex].time, screenWidth - 3, 0);
                // Anchor 40 is BOTTOM|RIGHT, putting the pause icon in the bottom-right corner.
                graphics.drawImage(pauseIcon, screenWidth, screenHeight, 40);
                break;
            }
            case 1: {
                switch (menuState) {
                    case 0: {
                        // Three row backgrounds at offsets 10, 40 and 70 from a quarter of the
                        // screen height. They match pointerY for selectedItem 0, 1 and 2, and the
                        // highlight image is drawn over the selected row.
                        graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 10, 0);
                        graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 40, 0);
                        graphics.drawImage(startImage, (screenWidth >> 2) + 5, (screenHeight >> 2) + 70, 0);
                        graphics.drawImage(transitionImage, (screenWidth >> 2) + 5, pointerY, 0);
                        font.drawText(82, (screenWidth >> 2) + 30, (screenHeight >> 2) + 10);
                        font.drawText(27, (screenWidth >> 2) + 30, (screenHeight >> 2) + 40);
                        font.drawText(104, (screenWidth >> 2) + 30, (screenHeight >> 2) + 70);
                        BaseScreen.graphics.setColor(0);

                        // A black box 3 pixels wider than the label, placed 3 pixels from the
                        // right and bottom edges, so label 86 stays readable over the 3D scene.
                        BaseScreen.graphics.fillRect(screenWidth - font.textWidth(86) - 3 - 3, screenHeight - 10 - 3, font.textWidth(86) + 3, 10);
                        font.drawText(86, screenWidth - font.textWidth(86) - 3 - 1, screenHeight - 10 - 7);
                        break;
                    }
                    case 3: {
                        BaseScreen.graphics.drawImage(Progress.menuBackground, 0, 0, 0);
                        menuOverlay.draw();
                        font.drawText(16, 28, (screenHeight >> 2) + (screenHeight >> 3) + (screenHeight >> 5));
                        font.drawText(56, 30, screenHeight >> 1);
                        font.drawText(58, screenWidth >> 2, (screenHeight >> 1) + (screenHeight >> 2) - 3);
                        font.drawText(59, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2) - 3);

                        // The check box is outlined in white. When music is on, the box is filled
                        // green and the pointer sits under label 58; otherwise the pointer sits
                        // under label 59.
                        if (confirmReady) {
                            graphics.setColor(0xff, 0xff, 0xff);
                            graphics.drawRect(font.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
                            if (this.musicOn) {
                                graphics.drawImage(pointerImage, (screenWidth >> 2) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                                graphics.setColor(0, 0xff, 0);
                                graphics.fillRect(font.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
                            } else {
                                graphics.drawImage(pointerImage, (screenWidth >> 1) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                            }
                        }
                        font.drawText(118, 6, screenHeight - 14);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Centres the start image horizontally using its own width; its top edge is at
                // half the screen height.
                graphics.drawImage(raceBeginImage, (screenWidth >> 1) - (raceBeginImage.getWidth() >> 1), screenHeight >> 1, 0);
                break;
            }
            case 3: {
                // A dark band 74 pixels high, from 40 above the centre line to 34 below it, edged
                // with two red lines.
                BaseScreen.graphics.setColor(0x010101);
                BaseScreen.graphics.fillRect(0, (screenHeight >> 1) - 40, screenWidth, 74);
                BaseScreen.graphics.setColor(0xff, 0x37, 0x37);
                BaseScreen.graphics.drawLine(0, (screenHeight >> 1) - 40, screenWidth, (screenHeight >> 1) - 40);
                BaseScreen.graphics.drawLine(0, (screenHeight >> 1) + 34, screenWidth, (screenHeight >> 1) + 34);
                // Rank 1 shows the cup and any other rank shows the lost image, using the rank
                // last set by update or by the host's packet.
                if (karts[playerIndex].rank == 1) {
                    graphics.drawImage(cupIcon, (screenWidth >> 1) - 27, (screenHeight >> 1) - 34, 0);
                } else {
                    BaseScreen.graphics.drawImage(lostImage, (screenWidth >> 1) - 40, (screenHeight >> 1) - 24, 0);
                }
                BaseScreen.graphics.setColor(0);
                BaseScreen.graphics.fillRect(screenWidth - font.textWidth(120) - 1 - 2, screenHeight - 10 - 5, font.textWidth(120) + 2, 14);
                font.drawText(120, screenWidth - font.textWidth(120) - 1, screenHeight - 10 - 7);
                break;
            }
        }
        // The race is left from here rather than from handleKey, so the exit takes effect on the
        // first paint after state becomes 5 or 6. The menu indices and the role's Music object are
        // reset before GameLoop switches state.
        if (state == 5 || state == 6) {
            Progress.menuIndex = Progress.subMenuIndex = Progress.scrollOffset = 0;
            if (isServer) {
                Music.host.reset();
            } else {
                Music.guest.reset();
            }
            GameLoop.changeState(1);
        }
    }

    /**
     * Drops the scene graph, karts, track and images so they can be reclaimed, and clears
     * ImageUtil's textures; the static sceneDrawer is cleared for the class as well.
     */
    public final void release() {
        worldRoot = null;
        sceneDrawer = null;
        karts = null;
        treeLayer = null;
        track = null;
        topBar = null;
        positionIcon = null;
        lapIcon = null;
        cupIcon = null;
        pointerImage = null;
        pauseIcon = null;
        speedBackground = null;
        speedIcon = null;
        raceBeginImage = null;
        startImage = null;
        transitionImage = null;
        lostImage = null;
        ImageUtil.clearTextures();
    }
}
