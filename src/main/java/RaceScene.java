/*
 * Runs one three-kart race for a MIDP canvas, drawing the 3D track and karts with M3G and a 2D HUD
 * and menus on top. The constructor loads the images, builds the player and two rival karts, adds
 * the pieces of one track layout to sceneRoot and puts the karts on a starting grid. handleKey
 * changes the shared state and pause fields and the player's acceleration. update moves the karts,
 * ranks them, resolves collisions and checks laps. render draws the 3D view, and paint draws the
 * 2D layer for the current state and carries out the quit, leave and restart transitions by
 * writing RaceScreen3's static fields or resetting the karts.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

/**
 * One race: the constructor builds the track scene and three karts, then handleKey, update,
 * render and paint drive it through the values listed on state.
 */
public final class RaceScene extends GameCanvas2 {
    /**
     * Built in the constructor from one of two model sources, chosen by RaceScreen3.subScreen and
     * RaceScreen3.phase. update, render and paint all dereference it, so it must be set by the end
     * of construction.
     */
    private Kart playerCar = null;
    /**
     * The model comes from trackCategory. update advances it with updateScaled(1.0f) and
     * tiltWheels, not with key input.
     */
    private Kart rivalCar = null;
    /**
     * Uses the same model choice as rivalCar, but update calls updateScaled with 1.15f instead of
     * 1.0f.
     */
    private Kart secondRivalCar = null;
    private Texture2D carTexture = null;

    /**
     * The same SoundSample instance is passed to every Kart constructor. It is built from
     * trackIndex and cleared in dispose.
     */
    private SoundSample track;

    // Stage background nodes
    private TransformNode treeAnimator;   // animated scenery group
    private TransformNode rootAnimator;   // track scene group

    /**
     * Holds the track pieces, sky box and ground model. It is wrapped by rootAnimator in the
     * constructor and drawn only through rootAnimator.render().
     */
    private Group sceneRoot = null;

    /**
     * Starts at 2, so a new race opens on the banner. handleKey moves 0 to 1, 1 to 0, 6 or 7, 2 to
     * 0, and 4 to 5. update moves 0 to 3 and 3 to 4, and paint turns 7 back into 2.
     */
    private int state = 2;       // 0=racing, 1=pause menu, 2=start banner, 3=finished, 4=results, 5=leave after results, 6=quit, 7=restart
    /**
     * Only 0 (main pause list) and 4 (sound settings) are ever assigned. paint's inner switch
     * draws just those two values.
     */
    private int pauseState = 0;
    /**
     * Index 0 to 3 into the four pause entries, wrapping at both ends. UP and DOWN leave it alone
     * while the settings sub-menu is open, so it stays 3 there, and the left soft key relies on
     * that.
     */
    private int menuCursor = 0;
    /**
     * Copied once when the scene is built. All HUD and menu layout arithmetic below uses these
     * copies.
     */
    private int screenWidth = Resources.screenWidth;
    private int screenHeight = Resources.screenHeight;

    private Image pointerImage = null;
    private Image topBarImage;
    private Image posImage;
    private Image cupImage;
    private Image lapImage;
    private Image pauseImage = null;
    private Image speedBgImage = null;
    private Image speedImage = null;
    private Image raceBeginImage = null;

    private Image startImage = null;
    private Image transImage = null;
    private Image lostImage = null;

    /**
     * Top y of the highlight box. UP and DOWN set it to (screenHeight >> 2) + 10 + menuCursor *
     * 30, which matches the four pause entries drawn 30 px apart.
     */
    private int cursorY;
    /**
     * True selects the music row of the settings sub-menu and false the vibration row. It decides
     * which flag the -3 and -4 keys change.
     */
    private boolean topOptionSelected;
    /**
     * Local copies of MidiPlayer.musicOn and MainMIDlet.vibrateEnabled, read by paint. The toggle
     * keys write both the copy and the global flag.
     */
    private boolean musicOn;
    private boolean vibrationOn;
    /**
     * Pixel width of the speed fill drawn by paint. It moves by 6 for each 20-unit acceleration
     * step, so five UP presses from 0 bring acceleration.x to 100 and the bar to 30.
     */
    private int speedBar = 0;
    /**
     * Kept so the restart path in paint can put the karts back on this track's grid.
     */
    private int trackIndex = 0;


    RaceScene(int trackIndex) {
        // Places the highlight on the first pause entry. With screenHeight 320 this gives 90, the
        // y of the first startImage drawn in paint.
        this.cursorY = (screenHeight >> 2) + 10;
        this.topOptionSelected = true;

        camera.setPerspective(60.0f, 0.1f, 200000.0f);
        camera.distance = 35.0f;

        this.sceneRoot = new Group();
        this.track = new SoundSample("sample", trackIndex);

        this.trackIndex = trackIndex;
        // Seeds the local copies from the global flags so the settings screen shows the current
        // choices.
        this.musicOn = MidiPlayer.musicOn;
        this.vibrationOn = MainMIDlet.vibrateEnabled;
        this.rootAnimator = new TransformNode(this.sceneRoot);

        // One try covers all twelve loads. If one fails, the exception is swallowed and that image
        // and every later one in this list stay null.
        try {
            this.startImage = Image.createImage("/2D/7s_start.png");
            this.transImage = Image.createImage("/2D/7s_trans.png");
            this.topBarImage = Image.createImage("/2D/InGameTop.png");
            this.posImage = Image.createImage("/2D/pos.png");
            this.pointerImage = Image.createImage("/2D/7s_pointer.png");
            this.pauseImage = Image.createImage("/2D/pause.png");
            this.speedBgImage = Image.createImage("/2D/speedbg.png");
            this.speedImage = Image.createImage("/2D/speed.png");
            this.lapImage = Image.createImage("/2D/lap.png");
            this.raceBeginImage = Image.createImage("/2D/raceBegin.png");
            this.cupImage = Image.createImage("/2D/cup.png");
            this.lostImage = Image.createImage("/2D/lostGame.png");
        } catch (Exception e) {
            // ignore
        }


        // Player car
        if (RaceScreen3.subScreen != 0 || RaceScreen3.phase != 2) {
            // With subScreen 0 and phase not 2, the model chosen through CarSelectScreen.carId is
            // used. With a non-zero subScreen neither branch assigns playerCar, and the rotate
            // call below needs it.
            if (RaceScreen3.subScreen == 0) {
                this.playerCar = new Kart(Resources.getCarModel(CarSelectScreen.carId), track);
            }
        } else {
            // subScreen 0 together with phase 2 picks a fixed model and gives it the Car.png image
            // below.
            this.playerCar = new Kart(ModelLoader.loadMesh("/3D/Cars/roadhog.m3g"), track);

            // The cast chain after the load assumes the kart's node is a Group whose child 0 is a
            // Mesh with a texture in appearance 0, slot 0. The new Image2D replaces that texture's
            // image.
            Image2D carTex2D = null;
            try {
                Image carImg = Image.createImage("/2D/Car.png");
                // RGBA keeps the PNG's alpha in the texture.
                carTex2D = new Image2D(Image2D.RGBA, carImg);
            } catch (Exception e) {
                // ignore
            }
            ((Mesh) ((Group) this.playerCar.node).getChild(0))
                    .getAppearance(0).getTexture(0).setImage(carTex2D);
        }
        // All three karts get the same rotate arguments here and again in the restart path, so
        // they start facing the same way.
        this.playerCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);

        // Rival cars
        if (trackCategory == 67) {
            this.rivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/mudrage.m3g"), track);
            this.secondRivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/tornado.m3g"), track);
        } else if (trackCategory == 69) {
            this.rivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/champion_swift.m3g"), track);
            this.secondRivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/champion_swift.m3g"), track);
            // One Image2D is built and set on both rivals' textures, so the two karts share that
            // image object.
            Image2D champTex = null;
            try {
                Image champImg = Image.createImage("/3D/Cars/Champion_swift.png");
                champTex = new Image2D(Image2D.RGBA, champImg);
            } catch (Exception e) {
                // ignore
            }
            ((Mesh) ((Group) this.rivalCar.node).getChild(0))
                    .getAppearance(0).getTexture(0).setImage(champTex);
            ((Mesh) ((Group) this.secondRivalCar.node).getChild(0))
                    .getAppearance(0).getTexture(0).setImage(champTex);
        } else if (trackCategory == 70) {
            this.rivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/road_shark.m3g"), track);
            this.secondRivalCar = new Kart(ModelLoader.loadMesh("/3D/Cars/road_shark.m3g"), track);
            // As with the other rival image, one RGBA Image2D is shared by both rival textures.
            Image2D rsTex = null;
            try {
                Image rsImg = Image.createImage("/3D/Cars/road_shark.png");
                rsTex = new Image2D(Image2D.RGBA, rsImg);
            } catch (Exception e) {
                // ignore
            }
            ((Mesh) ((Group) this.rivalCar.node).getChild(0))
                    .getAppearance(0).getTexture(0).setImage(rsTex);
            ((Mesh) ((Group) this.secondRivalCar.node).getChild(0))
                    .getAppearance(0).getTexture(0).setImage(rsTex);
        }
        this.secondRivalCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);
        this.rivalCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);

        // Add stage background
        switch (trackIndex) {
            // This layout adds no sky box and never assigns treeAnimator, so render relies on its
            // null check for this track.
            case 0:
                background.setColor(0);
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g", 694.4842f, 0.0f, -963.28296f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g", 1447.4631f, 0.0f, -484.7427f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L3.m3g", 1028.027f, 0.0f, 11.862715f, -85.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 656.8797f, 0.0f, 154.77605f, 170.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", 467.95337f, 0.0f, 553.97473f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 208.91261f, 0.0f, 871.31384f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", 74.0303f, 0.0f, 484.51547f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", 195.63274f, 0.0f, 147.00774f, 170.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 394.85794f, 0.0f, -125.82739f, 95.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", -68.32669f, 0.0f, -285.566f, 95.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", -496.69263f, 0.0f, -47.32488f, -85.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g", -268.02753f, 0.0f, 333.4001f, 95.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L8.m3g", -797.4005f, 0.0f, 426.6875f, 75.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C9.m3g", -1334.659f, 0.0f, -165.99197f, 255.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g", -772.10876f, 0.0f, -765.0611f, -70.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g", -211.70326f, 0.0f, -958.2766f, 110.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g", 30.64832f, 0.0f, -963.6505f, 90.0f));

                // The track model sits 3.2 below the origin, and its child 50 is moved a further
                // 30 down. That index assumes the model has at least 51 children.
                Group trackGroup = (Group) ModelLoader.loadMesh("/3D/orbitTrack.m3g");
                trackGroup.setTranslation(0.0f, -3.2f, 0.0f);
                trackGroup.getChild(50).setTranslation(0.0f, -30.0f, 0.0f);
                // applyTexture is called on trackGroup by itself because trackGroup is added to
                // sceneRoot only after sceneRoot has been passed in.
                Resources.loadTexture("/3D/orbit_night.png");
                Resources.applyTexture(this.sceneRoot);
                Resources.applyTexture(trackGroup);
                this.sceneRoot.addChild(trackGroup);
                break;

            case 1:
                background.setColor(6696986);
                // The sky box is loaded with its own image and added to sceneRoot only after
                // applyTexture(sceneRoot) runs, so that call does not reach it.
                Mesh skyBox = (Mesh) ModelLoader.loadTexturedMesh(
                        "/3D/skyBox.m3g", "/3D/outdoor_mud.png");
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L11.m3g", -95.09419f, 0.0f, -630.61865f, 0.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 342.84653f, 0.0f, -513.8827f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L8.m3g", 602.3898f, 0.0f, 29.6539f, 15.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", 630.90607f, 0.0f, 521.456f, 15.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 355.2429f, 0.0f, 361.70197f, 95.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", -7.0919123f, 0.0f, 386.66238f, 170.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -264.27872f, 0.0f, 598.58765f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", -397.53625f, 0.0f, 414.3147f, 70.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", -618.0753f, 0.0f, 144.74547f, 250.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -606.9953f, 0.0f, -99.8352f, -185.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", -458.18436f, 0.0f, 72.12244f, -105.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g", -235.8677f, 0.0f, -40.13603f, 95.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C14.m3g", -454.2753f, 0.0f, -421.592f, -85.0f));

                // The terrain is added after the sceneRoot texture pass, so it gets its own
                // applyTexture call before being added.
                Group terrain = (Group) ModelLoader.loadMesh("/3D/outdoor_terrain.m3g");
                terrain.setTranslation(0.0f, 0.0f, 0.0f);
                // treeAnim is never added to sceneRoot; like daveAnim, kingAnim and cityAnim on
                // the other tracks, it is drawn only through treeAnimator in render.
                Group treeAnim = (Group) ModelLoader.loadMesh("/3D/outdoor_trees.m3g");
                Resources.loadTexture("/3D/outdoor.png");
                Resources.applyTexture(this.sceneRoot);
                Resources.applyTexture(terrain);
                this.sceneRoot.addChild(skyBox);
                this.sceneRoot.addChild(terrain);
                // Wraps the scenery group so render can draw it with its own transform after the
                // track.
                this.treeAnimator = new TransformNode(treeAnim);
                break;

            // Follows the same pattern as track 1. The static model gets the loaded texture and
            // goes into sceneRoot, while the second model is reached only through treeAnimator.
            case 4:
                background.setColor(2708626);
                Mesh f1Sky = (Mesh) ModelLoader.loadTexturedMesh(
                        "/3D/skyBox.m3g", "/3D/f1.png");
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", -106.208f, 0.0f, 315.845f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 341.292f, 0.0f, 115.595f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", -276.208f, 0.0f, -84.405f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", -953.399f, 0.0f, 25.616f, -195.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g", -1326.658f, 0.0f, 197.935f, -15.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g", -1264.81f, 0.0f, -286.366f, -35.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C2.m3g", -953.819f, 0.0f, -650.587f, 145.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C2.m3g", -736.805f, 0.0f, -642.026f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", -456.989f, 0.0f, -499.221f, -70.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g", -154.988f, 0.0f, -470.633f, 110.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 421.834f, 0.0f, -482.068f, -90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g", 1231.702f, 0.0f, -153.237f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g", 1120.303f, 0.0f, 452.577f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g", 645.652f, 0.0f, 637.123f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g", 61.582f, 0.0f, 623.705f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C10.m3g", -528.914f, 0.0f, 469.705f, -90.0f));

                Group daveMesh = (Group) ModelLoader.loadMesh("/3D/Dave.m3g");
                daveMesh.setTranslation(0.0f, 0.0f, 0.0f);
                Group daveAnim = (Group) ModelLoader.loadMesh("/3D/dave_a.m3g");
                Resources.loadTexture("/3D/Dave.png");
                Resources.applyTexture(this.sceneRoot);
                Resources.applyTexture(daveMesh);
                this.sceneRoot.addChild(f1Sky);
                this.sceneRoot.addChild(daveMesh);
                this.treeAnimator = new TransformNode(daveAnim);
                break;

            // Same structure as track 4. Here the static model is offset 0.3 along z, and the
            // other model goes to treeAnimator.
            case 5:
                background.setColor(2708626);
                Mesh f1Sky2 = (Mesh) ModelLoader.loadTexturedMesh(
                        "/3D/skyBox.m3g", "/3D/f1.png");
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", 876.61865f, 0.0f, 86.73426f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 1315.1187f, 0.0f, -113.51574f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 1011.678f, 0.0f, -430.2517f, -90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 707.4113f, 0.0f, -715.6064f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 21.47057f, 0.0f, -832.3424f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g", -784.61487f, 0.0f, -508.02032f, -170.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", -1095.152f, 0.0f, -23.36803f, 10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g", -1224.2037f, 0.0f, 418.2293f, -110.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g", -848.3773f, 0.0f, 602.9557f, 25.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C9.m3g", -351.44702f, 0.0f, -152.7044f, -155.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g", 109.08031f, 0.0f, -299.18436f, 60.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g", 278.1007f, 0.0f, -115.54332f, 40.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C6.m3g", 450.26514f, 0.0f, 57.67878f, -90.0f));

                Group kingMesh = (Group) ModelLoader.loadMesh("/3D/king.m3g");
                // Only the z offset differs from the zero translations set on the other tracks'
                // static models.
                kingMesh.setTranslation(0.0f, 0.0f, 0.3f);
                Group kingAnim = (Group) ModelLoader.loadMesh("/3D/king_a.m3g");
                Resources.loadTexture("/3D/king.png");
                Resources.applyTexture(this.sceneRoot);
                Resources.applyTexture(kingMesh);
                this.sceneRoot.addChild(f1Sky2);
                this.sceneRoot.addChild(kingMesh);
                this.treeAnimator = new TransformNode(kingAnim);
                break;

            // Night layout: black background plus a sky box with its own image, then the pieces
            // and a city model textured as on the other tracks.
            case 6:
                background.setColor(0);
                Mesh nightSky = (Mesh) ModelLoader.loadTexturedMesh(
                        "/3D/skyBox.m3g", "/3D/night.png");
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L3.m3g", -156.916f, 0.0f, 1460.3652f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", 152.83006f, 0.0f, 1405.9319f, -15.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 370.6782f, 0.0f, 829.16614f, -15.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g", 546.71844f, 0.0f, 288.98694f, -195.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", 769.26447f, 0.0f, 100.01708f, 79.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g", 631.7553f, 0.0f, -161.2541f, -101.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 672.855f, 0.0f, -725.35114f, -7.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g", 713.93665f, 0.0f, -1289.4481f, 79.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", 329.37225f, 0.0f, -1394.6954f, 79.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g", -147.86536f, 0.0f, -1283.5116f, 259.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -23.52081f, 0.0f, -953.98816f, 79.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g", -167.68648f, 0.0f, -846.12646f, -190.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g", -271.6661f, 0.0f, -430.53293f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", -391.48715f, 0.0f, 249.02776f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", -595.55457f, 0.0f, 736.9026f, -10.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -821.203f, 0.0f, 961.8253f, -90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -686.3423f, 0.0f, 1161.3116f, 90.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -803.792f, 0.0f, 1361.0642f, 270.0f));
                this.sceneRoot.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g", -563.86774f, 0.0f, 1460.3652f, 90.0f));

                Group cityGroup = (Group) ModelLoader.loadMesh("/3D/city.m3g");
                cityGroup.setTranslation(0.0f, 0.0f, 0.0f);
                Group cityAnim = (Group) ModelLoader.loadMesh("/3D/city_a.m3g");
                Resources.loadTexture("/3D/city.png");
                Resources.applyTexture(this.sceneRoot);
                Resources.applyTexture(cityGroup);
                this.sceneRoot.addChild(nightSky);
                this.sceneRoot.addChild(cityGroup);
                this.treeAnimator = new TransformNode(cityAnim);
                break;
        }

        // Position cars
        switch (trackIndex) {
            case 0:
                this.playerCar.setPosition(200.0f, 4.5f, -963.0f);
                this.rivalCar.setPosition(200.0f, 4.5f, -978.0f);
                this.secondRivalCar.setPosition(200.0f, 4.5f, -948.0f);
                break;

            case 1:
                this.playerCar.setPosition(-347.09418f, 4.5f, -630.61865f);
                this.rivalCar.setPosition(-347.09418f, 4.5f, -645.61865f);
                this.secondRivalCar.setPosition(-347.09418f, 4.5f, -615.61865f);
                break;

            case 4:
                this.playerCar.setPosition(-436.208f, 2.642716f, 315.845f);
                this.rivalCar.setPosition(-436.208f, 2.642716f, 300.845f);
                this.secondRivalCar.setPosition(-436.208f, 2.642716f, 330.845f);
                break;

            case 5:
                this.playerCar.setPosition(546.61865f, 2.642716f, 86.73426f);
                this.rivalCar.setPosition(546.61865f, 2.642716f, 71.73426f);
                this.secondRivalCar.setPosition(546.61865f, 2.642716f, 101.73426f);
                break;

            case 6:
                this.playerCar.setPosition(-361.91602f, 3.648695f, 1460.3652f);
                this.rivalCar.setPosition(-361.91602f, 3.648695f, 1445.3652f);
                this.secondRivalCar.setPosition(-361.91602f, 3.648695f, 1475.3652f);
                break;
        }

        // Stamped after all loading and placement, so lastTime marks the moment the scene became
        // ready, not the start of construction.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Handle key events. State machine:
     * 0=racing, 1=pause menu, 2=start banner, 3=finished, 4=results,
     * 5=leave after results, 6=quit to menu, 7=restart race
     */
    public final void handleKey(int keyCode) {
        // Each key acts only in certain states. Any state and key pair not handled below falls
        // through with nothing changed.
        switch (keyCode) {
            case -7: // right soft key
                if (this.state == 0) {
                    this.state = 1;  // open pause menu
                    this.cursorY = (screenHeight >> 2) + 10;
                } else if (this.state == 4) {
                    this.state = 5;  // leave results screen
                } else if (this.state == 1) {
                    // menuCursor picks the action. States 6 and 7 are carried out later by paint.
                    // While settings are open menuCursor is still 3, so this key sets pauseState
                    // to 4 again and the sub-menu stays open.
                    switch (this.menuCursor) {
                        case 0:
                            this.state = 0;  // resume
                            break;
                        case 1:
                            this.state = 6;  // quit to menu
                            break;
                        case 2:
                            this.state = 7;  // restart race
                            // Resetting the cursor means a later pause starts on the first entry,
                            // which matches cursorY, since the right soft key resets cursorY when
                            // it opens the menu.
                            this.menuCursor = 0;
                            break;
                        case 3:
                            this.pauseState = 4;  // settings sub-menu
                            break;
                    }
                    break;
                }
                break;

            case -6: // left soft key
                // This tests menuCursor, not state. Settings can only be reached with menuCursor
                // at 3, and UP and DOWN don't move it while pauseState is 4, so this returns to
                // the main list. In any other state it only resets these two fields.
                if (this.menuCursor == 3) {
                    // Back from settings to main pause menu
                    this.pauseState = 0;
                    // Reset toggle selection
                    this.topOptionSelected = true;
                }
                break;

            case -3: // Toggle enable (left)
                // Both toggle keys act only inside the settings sub-menu. They write the global
                // flag as well as the local copy, so the choice outlasts this scene and paint
                // shows it on the next frame.
                if (this.state == 1 && this.pauseState == 4) {
                    // Enable music or vibration
                    if (this.topOptionSelected) {
                        MidiPlayer.musicOn = true;
                        this.musicOn = true;
                        // Playback starts at once when music is enabled. Enabling vibration fires
                        // one vibrate call instead.
                        Resources.musicPlayer.play();
                    } else {
                        MainMIDlet.vibrateEnabled = true;
                        this.vibrationOn = true;
                        MainMIDlet.vibrate();
                    }
                }
                break;

            case -4: // Toggle disable (right)
                if (this.state == 1 && this.pauseState == 4) {
                    // Disable music or vibration
                    if (this.topOptionSelected) {
                        this.musicOn = false;
                        Resources.musicPlayer.stop();
                        MidiPlayer.musicOn = false;
                    }
                    if (!this.topOptionSelected) {
                        this.vibrationOn = false;
                        MainMIDlet.vibrateEnabled = false;
                    }
                }
                break;

            case -5: // FIRE
            case 53: // '5'
                // FIRE and '5' do something only on the banner. During racing they are ignored.
                if (this.state == 2) {
                    this.state = 0;  // start racing
                }
                break;

            case -1: // UP
            case 50: // '2'
                if (this.state == 0) {
                    // Accelerate player while acceleration is below 100
                    if (this.playerCar.acceleration.x < 100.0f) {
                        this.speedBar += 6;
                        this.playerCar.acceleration.x += 20.0f;
                        this.playerCar.acceleration.y += 20.0f;
                    }
                } else if (this.state == 1) {
                    if (this.pauseState == 4) {
                        // Move toggle selection up (music / vibration)
                        this.topOptionSelected = true;
                    } else {
                        // Navigate pause menu
                        this.menuCursor--;
                        // Wraps upward, so pressing UP on the first entry selects the fourth.
                        if (this.menuCursor < 0) {
                            this.menuCursor = 3;
                        }
                        // For example, with screenHeight 320 and menuCursor 2 this gives 80 + 10 +
                        // 60 = 150, the y of the third pause entry in paint.
                        this.cursorY = (screenHeight >> 2) + 10 + this.menuCursor * 30;
                    }
                }
                break;

            case -2: // DOWN
            case 56: // '8'
                if (this.state == 0) {
                    // Decelerate player while acceleration is above 0
                    if (this.playerCar.acceleration.x > 0.0f) {
                        this.speedBar -= 6;
                        this.playerCar.acceleration.x -= 20.0f;
                        this.playerCar.acceleration.y -= 20.0f;
                    }
                } else if (this.state == 1) {
                    if (this.pauseState == 4) {
                        // Move toggle selection down (music / vibration)
                        this.topOptionSelected = false;
                    } else {
                        this.menuCursor++;
                        // Wraps downward, so pressing DOWN on the fourth entry selects the first.
                        if (this.menuCursor > 3) {
                            this.menuCursor = 0;
                        }
                        this.cursorY = (screenHeight >> 2) + 10 + this.menuCursor * 30;
                    }
                }
                break;

            case 42: // '*'
                break;
        }
    }

    /**
     * Main game loop update. Called every frame.
     */
    public final void update(int keyState) {
        // Natural deceleration when accelerating very slowly
        if (this.playerCar.acceleration.x < 2.0f) {
            this.playerCar.velocity.scale(0.8f);
        }

        // Start banner — just sync camera to player car and exit
        if (this.state == 2) {
            this.playerCar.applyToCamera();
            return;
        }

        // Paused / results states — nothing to update
        if (this.state == 1 || this.state >= 4) {
            return;
        }

        // Update all cars (player steers by the key bits, rivals use scaled speed)
        this.playerCar.update(keyState);
        this.rivalCar.updateScaled(1.0f);
        this.secondRivalCar.updateScaled(1.15f);

        this.rivalCar.tiltWheels();
        this.secondRivalCar.tiltWheels();

        // State 3 = decelerating after finishing the race
        if (this.state == 3) {
            this.playerCar.velocity.scale(0.9f);
            if (this.playerCar.velocity.x < 30.0f) {
                // Car has slowed enough — show results
                this.state = 4;
            }
            return;
        }

        // Rank cars by progress
        if (this.playerCar.progress > this.rivalCar.progress && this.playerCar.progress > this.secondRivalCar.progress) {
            this.playerCar.rank = 1;
            if (this.rivalCar.progress > this.secondRivalCar.progress) {
                this.rivalCar.rank = 2;
                this.secondRivalCar.rank = 3;
            } else {
                this.rivalCar.rank = 3;
                this.secondRivalCar.rank = 2;
            }
        } else if (this.rivalCar.progress > this.playerCar.progress && this.rivalCar.progress > this.secondRivalCar.progress) {
            this.rivalCar.rank = 1;
            if (this.playerCar.progress > this.secondRivalCar.progress) {
                this.playerCar.rank = 2;
                this.secondRivalCar.rank = 3;
            } else {
                this.playerCar.rank = 3;
                this.secondRivalCar.rank = 2;
            }
        } else {
            this.secondRivalCar.rank = 1;
            if (this.playerCar.progress > this.rivalCar.progress) {
                this.playerCar.rank = 2;
                this.rivalCar.rank = 3;
            } else {
                this.playerCar.rank = 3;
                this.rivalCar.rank = 2;
            }
        }

        // Car-to-car collision between player and secondRival (threshold 14)
        boolean collisionPlayerSecondRival = overlaps(this.playerCar.getX(), this.playerCar.getZ(),
                this.secondRivalCar.getX(), this.secondRivalCar.getZ(), 14.0f);
        // Only x and z are compared, so height is ignored. The kart with less progress is halted
        // and restored to its base. When progress is equal, the else branch halts the rival.
        if (collisionPlayerSecondRival) {
            if (this.playerCar.progress < this.secondRivalCar.progress) {
                this.playerCar.velocity.x = 0.0f;
                this.playerCar.velocity.y = 0.0f;
                this.playerCar.restoreBase();
            } else {
                this.secondRivalCar.velocity.x = 0.0f;
                this.secondRivalCar.velocity.y = 0.0f;
                this.secondRivalCar.restoreBase();
            }
            // Only collisions that involve the player call vibrate. The rival-versus-rival case
            // below does not.
            MainMIDlet.vibrate();
        }

        // Car-to-car collision between player and rival (threshold 14)
        boolean collisionPlayerRival = overlaps(this.playerCar.getX(), this.playerCar.getZ(),
                this.rivalCar.getX(), this.rivalCar.getZ(), 14.0f);
        if (collisionPlayerRival) {
            if (this.playerCar.progress < this.rivalCar.progress) {
                this.playerCar.velocity.x = 0.0f;
                this.playerCar.velocity.y = 0.0f;
                this.playerCar.restoreBase();
            } else {
                this.rivalCar.velocity.x = 0.0f;
                this.rivalCar.velocity.y = 0.0f;
                this.rivalCar.restoreBase();
            }
            MainMIDlet.vibrate();
        }

        // Car-to-car collision between secondRival and rival (threshold 14)
        boolean collisionSecondRivalRival = overlaps(this.secondRivalCar.getX(), this.secondRivalCar.getZ(),
                this.rivalCar.getX(), this.rivalCar.getZ(), 14.0f);
        // Uses the same halting rule as the player collisions, with secondRivalCar halted only
        // when it has strictly less progress.
        if (collisionSecondRivalRival) {
            if (this.secondRivalCar.progress < this.rivalCar.progress) {
                this.secondRivalCar.velocity.x = 0.0f;
                this.secondRivalCar.velocity.y = 0.0f;
                this.secondRivalCar.restoreBase();
            } else {
                this.rivalCar.velocity.x = 0.0f;
                this.rivalCar.velocity.y = 0.0f;
                this.rivalCar.restoreBase();
            }
        }

        // Lap check — after 3 laps the race is over
        if (this.playerCar.lap > 3) {
            this.state = 3;
            this.speedBar = 0;
            this.playerCar.acceleration.x = 0.0f;
            this.playerCar.acceleration.y = 0.0f;
        }

        // Always keep camera on player car
        this.playerCar.applyToCamera();
    }

    /**
     * Returns true if the points (x1,y1) and (x2,y2) are at most
     * threshold apart.
     */
    private static boolean overlaps(float x1, float y1, float x2, float y2, float threshold) {
        // Comparing squared values avoids a square root, and a distance equal to the threshold
        // counts as overlapping. With threshold 14 the limit is 196: offsets (10, 10) give 200, no
        // overlap, while (10, 9) give 181, an overlap.
        float dx = x1 - x2;
        float dy = y1 - y2;
        float distSq = dx * dx + dy * dy;
        float thresholdSq = threshold * threshold;
        return thresholdSq >= distSq;
    }

    public final void render() {
        // States 5, 6 and 7 draw no 3D frame. paint then switches screens or resets the race in
        // those states.
        if (this.state > 4) {
            return;
        }

        // Every draw call between bindTarget and releaseTarget goes into graphics. M3G requires
        // the release before the target can be bound again.
        graphics3D.bindTarget(graphics);
        graphics3D.clear(background);

        // Render rival cars and scene background
        this.rivalCar.render();
        this.secondRivalCar.render();
        // rootAnimator wraps sceneRoot, so this one call draws every piece, the sky box and the
        // ground added in the constructor.
        this.rootAnimator.render();

        // treeAnimator is assigned only for tracks 1, 4, 5 and 6, and is null on track 0 or any
        // other index.
        if (this.treeAnimator != null) {
            this.treeAnimator.render();
        }

        // Render player car last (on top)
        this.playerCar.render();

        graphics3D.releaseTarget();
    }

    /**
     * The switch draws the 2D layer for states 0, 1, 2 and 4, and state 3 gets none. States 5, 6
     * and 7 have no drawing case and are handled by the checks after the switch.
     */
    public final void paint() {
        // Main racing state
        switch (this.state) {
            case 0:
                // Draw lap badge top-left
                graphics.drawImage(this.lapImage, 0, 0, 0);

                // Draw top-right HUD icon
                graphics.drawImage(this.topBarImage, screenWidth - 50, 0, 0);

                // Draw position marker below lap badge
                graphics.drawImage(this.posImage, 0, 18, 0);

                // Draw speed background bar at bottom
                graphics.drawImage(this.speedBgImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                // Draw speed fill
                graphics.drawRegion(this.speedImage, 0, 0, this.speedBar, 32, 0, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);

                // Lap counter numeral
                TextRenderer.drawNumber(this.playerCar.lap, 3, 48, -2);

                // Race position number
                TextRenderer.drawNumber(this.playerCar.rank, 3, 50, 15);

                // Timer (right-aligned)
                TextRenderer.drawTime(this.playerCar.elapsed, screenWidth - 3, 0);

                // Pause button bottom-right
                graphics.drawImage(this.pauseImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;

            case 1:
                // Paused — show menu or sub-menu depending on pauseState
                switch (this.pauseState) {
                    // The four entries start at (screenHeight >> 2) + 10 and step by 30, the same
                    // spacing cursorY uses, so the transImage box lands on whichever entry
                    // menuCursor selects.
                    case 0:
                        // Main pause menu: four entries
                        graphics.drawImage(this.startImage,
                                (screenWidth >> 2) + 5, (screenHeight >> 2) + 10, 0);
                        graphics.drawImage(this.startImage,
                                (screenWidth >> 2) + 5, (screenHeight >> 2) + 40, 0);
                        graphics.drawImage(this.startImage,
                                (screenWidth >> 2) + 5, (screenHeight >> 2) + 70, 0);
                        graphics.drawImage(this.startImage,
                                (screenWidth >> 2) + 5, (screenHeight >> 2) + 100, 0);

                        // Cursor highlight box
                        graphics.drawImage(this.transImage,
                                (screenWidth >> 2) + 5, this.cursorY, 0);

                        // Menu labels
                        TextRenderer.drawText(82,
                                (screenWidth >> 2) + 30, (screenHeight >> 2) + 10);
                        TextRenderer.drawText(27,
                                (screenWidth >> 2) + 30, (screenHeight >> 2) + 40);
                        TextRenderer.drawText(84,
                                (screenWidth >> 2) + 30, (screenHeight >> 2) + 70);
                        TextRenderer.drawText(104,
                                (screenWidth >> 2) + 30, (screenHeight >> 2) + 100);

                        // Black clear bar at bottom-right behind footer text
                        GameCanvas2.graphics.setColor(0);
                        // The bar runs from 2 px left of the text to 1 px past its end. With
                        // textWidth 40 on a 240-wide screen it covers x 194 to 236, and the text
                        // covers 196 to 235.
                        GameCanvas2.graphics.fillRect(
                                screenWidth - TextRenderer.textWidth(86) - 6,
                                screenHeight - 13,
                                TextRenderer.textWidth(86) + 3, 10);

                        // Bottom-right footer text 86
                        TextRenderer.drawText(86,
                                screenWidth - TextRenderer.textWidth(86) - 4,
                                screenHeight - 17);
                        break;

                    // The settings screen redraws a full background and the hud before its labels,
                    // covering the 3D frame.
                    case 4:
                        // Sound settings: music and vibration on/off
                        GameCanvas2.graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
                        hud.draw();

                        // With screenHeight 320 this y is 80 + 40 + 10 = 130.
                        TextRenderer.drawText(16, 28,
                                (screenHeight >> 2) + (screenHeight >> 3) + (screenHeight >> 5));
                        TextRenderer.drawText(56, 30, screenHeight >> 1);
                        // With screenHeight 320 this gives 160 + 40 - 13 = 187 for the vibration
                        // label.
                        TextRenderer.drawText(57, 30,
                                (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 3));
                        TextRenderer.drawText(58, screenWidth >> 2,
                                (screenHeight >> 1) + (screenHeight >> 2) - 3);
                        TextRenderer.drawText(59, screenWidth >> 1,
                                (screenHeight >> 1) + (screenHeight >> 2) - 3);

                        // Draw checkbox and pointer for music
                        if (this.topOptionSelected) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawRect(
                                    TextRenderer.textWidth(16) + (screenWidth >> 3) + 6,
                                    (screenHeight >> 1) + 2,
                                    10, 10);

                            if (this.musicOn) {
                                graphics.drawImage(this.pointerImage,
                                        (screenWidth >> 2) + 18,
                                        (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);

                                graphics.setColor(0, 255, 0);
                                graphics.fillRect(
                                        TextRenderer.textWidth(16) + (screenWidth >> 3) + 6,
                                        (screenHeight >> 1) + 2,
                                        10, 10);
                            } else {
                                graphics.drawImage(this.pointerImage,
                                        (screenWidth >> 1) + 18,
                                        (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                            }
                        }

                        // Draw checkbox and pointer for vibration
                        if (!this.topOptionSelected) {
                            graphics.setColor(255, 255, 255);
                            // With screenHeight 320 this y is 160 + 40 - 11 = 189, 2 px below the
                            // vibration label at 187. That is the same offset the music box has
                            // from its label (162 against 160).
                            graphics.drawRect(
                                    TextRenderer.textWidth(16) + (screenWidth >> 3) + 6,
                                    (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1),
                                    10, 10);

                            if (this.vibrationOn) {
                                graphics.drawImage(this.pointerImage,
                                        (screenWidth >> 2) + 18,
                                        (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);

                                graphics.setColor(0, 255, 0);
                                graphics.fillRect(
                                        TextRenderer.textWidth(16) + (screenWidth >> 3) + 6,
                                        (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1),
                                        10, 10);
                            } else {
                                graphics.drawImage(this.pointerImage,
                                        (screenWidth >> 1) + 18,
                                        (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
                            }
                        }

                        // Bottom-left soft key label
                        TextRenderer.drawText(118, 6, screenHeight - 14);
                        break;
                }
                break;

            // Half the image width is subtracted to centre it horizontally. With anchor 0 its top
            // edge sits at the vertical middle.
            case 2:
                // Start banner — draw "race begin" image centred
                graphics.drawImage(this.raceBeginImage,
                        (screenWidth >> 1) - (this.raceBeginImage.getWidth() >> 1),
                        screenHeight >> 1, 0);
                break;

            case 4:
                // Results — draw a horizontal banner bar
                GameCanvas2.graphics.setColor(65793);
                GameCanvas2.graphics.fillRect(0,
                        (screenHeight >> 1) - 40, screenWidth, 74);

                // Red border lines top and bottom
                GameCanvas2.graphics.setColor(255, 55, 55);
                GameCanvas2.graphics.drawLine(0,
                        (screenHeight >> 1) - 40, screenWidth,
                        (screenHeight >> 1) - 40);
                GameCanvas2.graphics.drawLine(0,
                        (screenHeight >> 1) + 34, screenWidth,
                        (screenHeight >> 1) + 34);

                // Cup image (win, position 1) or lost image
                if (this.playerCar.rank == 1) {
                    graphics.drawImage(this.cupImage,
                            (screenWidth >> 1) - 27,
                            (screenHeight >> 1) - 34, 0);
                } else {
                    GameCanvas2.graphics.drawImage(this.lostImage,
                            (screenWidth >> 1) - 40,
                            (screenHeight >> 1) - 24, 0);
                }

                // Black bar at bottom-right behind footer text
                GameCanvas2.graphics.setColor(0);
                // With screenWidth 240 and textWidth 40, the black box covers x 197 to 238 and the
                // footer text starts at 199.
                GameCanvas2.graphics.fillRect(
                        screenWidth - TextRenderer.textWidth(120) - 3,
                        screenHeight - 15,
                        TextRenderer.textWidth(120) + 2, 14);

                // Footer text 120
                TextRenderer.drawText(120,
                        screenWidth - TextRenderer.textWidth(120) - 1,
                        screenHeight - 17);
                break;
        }

        // State 5: leave the results screen
        if (this.state == 5) {
            // On a win, subScreen is reset to 0
            if (this.playerCar.rank == 1) {
                RaceScreen3.subScreen = 0;
            }
            RaceScreen3.phase = 2;
            background.setColor(0);
            RaceScreen3.state = 1;
            GameView.setScreen(1);
        }

        // State 6: quit to menu
        if (this.state == 6) {
            RaceScreen3.subScreen = 0;
            RaceScreen3.phase = 0;
            RaceScreen3.state = 0;
            background.setColor(0);
            GameView.setScreen(1);
            return;
        }

        // State 7: restart the race on the same track
        if (this.state == 7) {
            // Reset all karts
            this.playerCar.stop();
            this.rivalCar.stop();
            this.secondRivalCar.stop();
            this.playerCar.reset();
            this.rivalCar.reset();
            this.secondRivalCar.reset();

            // Reset rotations to start position
            this.playerCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);
            this.secondRivalCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);
            this.rivalCar.rotate(-90.0f, 0.0f, 1.0f, 0.0f);

            // Reset positions for current track
            switch (this.trackIndex) {
                case 0:
                    this.playerCar.setPosition(200.0f, 4.5f, -963.0f);
                    this.rivalCar.setPosition(200.0f, 4.5f, -978.0f);
                    this.secondRivalCar.setPosition(200.0f, 4.5f, -948.0f);
                    break;

                case 1:
                    this.playerCar.setPosition(-347.09418f, 4.5f, -630.61865f);
                    this.rivalCar.setPosition(-347.09418f, 4.5f, -645.61865f);
                    this.secondRivalCar.setPosition(-347.09418f, 4.5f, -615.61865f);
                    break;

                case 4:
                    this.playerCar.setPosition(-436.208f, 2.628701f, 315.845f);
                    this.rivalCar.setPosition(-436.208f, 2.628701f, 300.845f);
                    this.secondRivalCar.setPosition(-436.208f, 2.628701f, 330.845f);
                    break;

                case 5:
                    this.playerCar.setPosition(546.61865f, 2.628701f, 86.73426f);
                    this.rivalCar.setPosition(546.61865f, 2.628701f, 71.73426f);
                    this.secondRivalCar.setPosition(546.61865f, 2.628701f, 101.73426f);
                    break;

                case 6:
                    this.playerCar.setPosition(-361.91602f, 3.648695f, 1460.3652f);
                    this.rivalCar.setPosition(-361.91602f, 3.648695f, 1445.3652f);
                    this.secondRivalCar.setPosition(-361.91602f, 3.648695f, 1475.3652f);
                    break;
            }

            // Returns to the banner, so the next update only syncs the camera, and FIRE starts a
            // new race.
            this.speedBar = 0;
            this.state = 2;  // back to start banner
        }
    }

    /**
     * Release all scene, image and audio references for this race.
     */
    public final void dispose() {
        // Null scene content group, cars and animators
        this.sceneRoot = null;
        this.playerCar = null;
        this.rivalCar = null;
        this.secondRivalCar = null;
        this.treeAnimator = null;
        this.rootAnimator = null;

        // Release shared 3D resources
        Resources.releaseAll();

        // Null all Kart/SoundSample references
        this.playerCar = null;
        this.rivalCar = null;
        this.secondRivalCar = null;
        this.track = null;

        // Null in-game Image references
        this.sceneRoot = null;
        this.topBarImage = null;
        this.posImage = null;
        this.cupImage = null;
        this.pointerImage = null;
        this.pauseImage = null;
        this.speedBgImage = null;
        this.speedImage = null;
        this.raceBeginImage = null;
    }
}
