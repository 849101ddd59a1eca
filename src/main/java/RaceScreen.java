/*
 * Runs a two-player kart race over a link between a host and a client. The constructor builds one
 * track into an M3G group and places both karts; handleKey, update, render and paint then share
 * the state, subState and menu fields. The host simulates both karts from its own keys and the
 * client's key bits, and sends back a 48-byte state packet. The client sends its keys and copies
 * positions, rank, lap, time and the finish state from that packet. paint draws the HUD, the pause
 * pages or the result banner, and in states 5 or 6 closes the link and switches screens.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;

public final class RaceScreen extends GameCanvas2 {

	/**
	 * Static, so it outlives the instance until dispose clears it; render draws it before either
	 * kart.
	 */
	private static TransformNode world;

	/**
	 * Indexed by network slot: slot 0 is the host's kart and slot 1 the client's on both devices,
	 * so the packet offsets mean the same kart at each end.
	 */
	private Kart[] cars;

	private Group root;

	/**
	 * Stays null for track ids that load no scenery, and render then skips it.
	 */
	private TransformNode sceneryGraph;

	private SoundSample track;

	private Image topBarIcon;

	private Image positionIcon;

	private Image lapIcon;

	private Image cupIcon;

	private Image pointerIcon;

	private Image pauseIcon;

	private Image speedBackground;

	private Image speedIcon;

	private Image raceBeginIcon;

	private Image startIcon;

	private Image transitionIcon;

	private Image lostIcon;

	/**
	 * Must be true for the left and right keys to switch sound and for the sound page to draw its
	 * marker box and pointer.
	 */
	private boolean firstOptionSelected;

	/**
	 * Copied from MidiPlayer.musicOn at construction and kept in step with it by the sound keys.
	 */
	private boolean musicOn;

	private int screenWidth;

	private int screenHeight;

	/**
	 * Width in pixels of the speed image region drawn in the HUD; it moves by 6 for each throttle
	 * step the player takes.
	 */
	private int speedGauge;

	/**
	 * Screen phase: 2 waits for the start, 0 is racing, 1 is paused and 3 shows the result; 5 and
	 * 6 make paint leave the race.
	 */
	private int state;

	/**
	 * Pause-menu page: 0 shows the three-row menu and 3 the sound page; other values draw nothing
	 * in the pause state.
	 */
	private int subState;

	/**
	 * Selected pause row, wrapping within 0 to 2: row 0 resumes, row 1 quits and row 2 opens the
	 * sound page.
	 */
	private int menuIndex;

	/**
	 * Y of the menu highlight, kept equal to a quarter of the screen height plus 10 plus 30 per
	 * row.
	 */
	private int menuCursorY;

	/**
	 * 0 on the host and 1 on the client; opponentIndex always holds the other slot.
	 */
	private int playerIndex;

	private int opponentIndex;

	/**
	 * trackId selects both the scene and the start grid; ids 0, 1, 4, 5 and 6 load a track, while
	 * 2, 3 and any other id load only the karts and leave sceneryGraph null.
	 */
	RaceScreen(int trackId) {
		this.cars = new Kart[2];
		this.root = null;
		this.screenWidth = Resources.screenWidth;
		this.screenHeight = Resources.screenHeight;
		this.pointerIcon = null;
		this.pauseIcon = null;
		this.speedBackground = null;
		this.speedIcon = null;
		this.raceBeginIcon = null;
		this.startIcon = null;
		this.transitionIcon = null;
		this.lostIcon = null;
		// The highlight starts on row 0, matching menuIndex 0 below.
		this.menuCursorY = (this.screenHeight >> 2) + 10;
		this.firstOptionSelected = true;
		this.speedGauge = 0;
		// State 2 holds the karts still until the start key is pressed.
		this.state = 2;
		this.subState = 0;
		this.menuIndex = 0;
		// Field of view 60 degrees, with a far plane of 20000 units so the widest tracks, over
		// 1400 units from the centre, stay in view.
		camera.setPerspective(60.0F, 0.1F, 20000.0F);
		camera.distance = 35.0F;
		this.root = new Group();
		this.musicOn = MidiPlayer.musicOn;
		MainMIDlet.vibrateEnabled = false;
		// One sound sample is created here and handed to both karts.
		this.track = new SoundSample("sample", trackId);

		// The node wraps root before any track piece is added, so every piece added below belongs
		// to the group it draws.
		world = new TransformNode(this.root);

		// The images load one by one; an exception stops the sequence and leaves that image and
		// all later ones null.
		try {
			this.startIcon = Image.createImage("/2D/7s_start.png");
			this.transitionIcon = Image.createImage("/2D/7s_trans.png");
			this.topBarIcon = Image.createImage("/2D/InGameTop.png");
			this.positionIcon = Image.createImage("/2D/pos.png");
			this.lapIcon = Image.createImage("/2D/lap.png");
			this.pointerIcon = Image.createImage("/2D/7s_pointer.png");
			this.pauseIcon = Image.createImage("/2D/pause.png");
			this.speedBackground = Image.createImage("/2D/speedbg.png");
			this.speedIcon = Image.createImage("/2D/speed.png");
			this.raceBeginIcon = Image.createImage("/2D/raceBegin.png");
			this.cupIcon = Image.createImage("/2D/cup.png");
			this.lostIcon = Image.createImage("/2D/lostGame.png");
		} catch (Exception e) {
		}

		// Model 111 always goes to slot 0 and model 112 to slot 1, so both devices show the same
		// model for each player.
		if (isHost) {
			this.playerIndex = 0;
			this.opponentIndex = 1;
			this.cars[this.playerIndex] = new Kart(Resources.getCarModel(111), this.track);
			this.cars[this.opponentIndex] = new Kart(Resources.getCarModel(112), this.track);
		} else {
			this.playerIndex = 1;
			this.opponentIndex = 0;
			this.cars[this.playerIndex] = new Kart(Resources.getCarModel(112), this.track);
			this.cars[this.opponentIndex] = new Kart(Resources.getCarModel(111), this.track);
		}

		// Both karts start turned -90 degrees about the Y axis, so they face the same way on the
		// grid.
		this.cars[this.playerIndex].rotate(-90.0F, 0.0F, 1.0F, 0.0F);
		this.cars[this.opponentIndex].rotate(-90.0F, 0.0F, 1.0F, 0.0F);
		Mesh sky;
		Group terrain;
		Group scenery;
		// Each track case sets the background colour, loads a textured sky, adds straight and
		// curve pieces through loadMeshAt with x, y, z and a rotation angle, loads the terrain,
		// applies the track texture to root and terrain, then adds sky and terrain to root.
		switch (trackId) {
		case 0:
			background.setColor(0);
			sky = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g",
					"/3D/night.png");
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g",
					694.4842F, 0.0F, -963.28296F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C12.m3g",
					1447.4631F, 0.0F, -484.7427F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L3.m3g", 1028.027F,
					0.0F, 11.862715F, -85.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 656.8797F,
					0.0F, 154.77605F, 170.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", 467.95337F,
					0.0F, 553.97473F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					208.91261F, 0.0F, 871.31384F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L5.m3g", 74.0303F,
					0.0F, 484.51547F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g", 195.63274F,
					0.0F, 147.00774F, 170.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					394.85794F, 0.0F, -125.82739F, 95.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g", -68.32669F,
					0.0F, -285.566F, 95.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					-496.69263F, 0.0F, -47.32488F, -85.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g",
					-268.02753F, 0.0F, 333.4001F, 95.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L8.m3g", -797.4005F,
					0.0F, 426.6875F, 75.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C9.m3g", -1334.659F,
					0.0F, -165.99197F, 255.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g",
					-772.10876F, 0.0F, -765.0611F, -70.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g",
					-211.70326F, 0.0F, -958.2766F, 110.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g",
					30.64832F, 0.0F, -963.6505F, 90.0F));
			terrain = (Group) ModelLoader.loadMesh("/3D/orbitTrack.m3g");
			terrain.setTranslation(0.0F, -3.2F, 0.0F);
			// Child 50 of this terrain is lowered by a further 30 units on top of the group offset
			// of -3.2.
			terrain.getChild(50).setTranslation(0.0F, -30.0F, 0.0F);
			// The texture must be loaded before applyTexture is called on root and terrain.
			Resources.loadTexture("/3D/orbit_night.png");
			Resources.applyTexture(this.root);
			Resources.applyTexture(terrain);
			this.root.addChild(sky);
			this.root.addChild(terrain);
			break;
		case 1:
			background.setColor(6696986);
			sky = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g",
					"/3D/outdoor_mud.png");
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L11.m3g",
					-95.09419F, 0.0F, -630.61865F, 0.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 342.84653F,
					0.0F, -513.8827F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L8.m3g", 602.3898F,
					0.0F, 29.6539F, 15.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g",
					630.90607F, 0.0F, 521.456F, 15.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 355.2429F,
					0.0F, 361.70197F, 95.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g",
					-7.0919123F, 0.0F, 386.66238F, 170.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g",
					-264.27872F, 0.0F, 598.58765F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g",
					-397.53625F, 0.0F, 414.3147F, 70.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g",
					-618.0753F, 0.0F, 144.74547F, 250.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g",
					-606.9953F, 0.0F, -99.8352F, -185.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g",
					-458.18436F, 0.0F, 72.12244F, -105.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g",
					-235.8677F, 0.0F, -40.13603F, 95.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C14.m3g",
					-454.2753F, 0.0F, -421.592F, -85.0F));
			terrain = (Group) ModelLoader.loadMesh("/3D/outdoor_terrain.m3g");
			terrain.setTranslation(0.0F, 0.0F, 0.0F);
			scenery = (Group) ModelLoader.loadMesh("/3D/outdoor_trees.m3g");
			Resources.loadTexture("/3D/outdoor.png");
			Resources.applyTexture(this.root);
			Resources.applyTexture(terrain);
			this.root.addChild(sky);
			this.root.addChild(terrain);
			// The scenery group is not added to root; it is wrapped in its own node and drawn by
			// render after the karts.
			this.sceneryGraph = new TransformNode(scenery);
			break;
		case 2:
		case 3:
		default:
			break;
		case 4:
			background.setColor(2708626);
			sky = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g",
					"/3D/f1.png");
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g",
					-106.208F, 0.0F, 315.845F, 90.0F));
			this.root.addChild(ModelLoader
					.loadMeshAt("/3D/C13.m3g", 341.292F, 0.0F, 115.595F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g",
					-276.208F, 0.0F, -84.405F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g",
					-953.399F, 0.0F, 25.616F, -195.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C15.m3g",
					-1326.658F, 0.0F, 197.935F, -15.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g",
					-1264.81F, 0.0F, -286.366F, -35.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C2.m3g",
					-953.819F, 0.0F, -650.587F, 145.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C2.m3g",
					-736.805F, 0.0F, -642.026F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g",
					-456.989F, 0.0F, -499.221F, -70.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g",
					-154.988F, 0.0F, -470.633F, 110.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 421.834F,
					0.0F, -482.068F, -90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g",
					1231.702F, 0.0F, -153.237F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g",
					1120.303F, 0.0F, 452.577F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g", 645.652F,
					0.0F, 637.123F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L10.m3g",
					61.582F, 0.0F, 623.705F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C10.m3g",
					-528.914F, 0.0F, 469.705F, -90.0F));
			terrain = (Group) ModelLoader.loadMesh("/3D/Dave.m3g");
			terrain.setTranslation(0.0F, 0.0F, 0.0F);
			scenery = (Group) ModelLoader.loadMesh("/3D/dave_a.m3g");
			Resources.loadTexture("/3D/Dave.png");
			Resources.applyTexture(this.root);
			Resources.applyTexture(terrain);
			this.root.addChild(sky);
			this.root.addChild(terrain);
			this.sceneryGraph = new TransformNode(scenery);
			break;
		case 5:
			background.setColor(2708626);
			sky = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g",
					"/3D/f1.png");
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g",
					876.61865F, 0.0F, 86.73426F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					1315.1187F, 0.0F, -113.51574F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 1011.678F,
					0.0F, -430.2517F, -90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g", 707.4113F,
					0.0F, -715.6064F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g",
					21.47057F, 0.0F, -832.3424F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C7.m3g",
					-784.61487F, 0.0F, -508.02032F, -170.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g",
					-1095.152F, 0.0F, -23.36803F, 10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g",
					-1224.2037F, 0.0F, 418.2293F, -110.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C8.m3g",
					-848.3773F, 0.0F, 602.9557F, 25.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C9.m3g",
					-351.44702F, 0.0F, -152.7044F, -155.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C1.m3g",
					109.08031F, 0.0F, -299.18436F, 60.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g",
					278.1007F, 0.0F, -115.54332F, 40.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C6.m3g",
					450.26514F, 0.0F, 57.67878F, -90.0F));
			terrain = (Group) ModelLoader.loadMesh("/3D/king.m3g");
			terrain.setTranslation(0.0F, 0.0F, 0.3F);
			scenery = (Group) ModelLoader.loadMesh("/3D/king_a.m3g");
			Resources.loadTexture("/3D/king.png");
			Resources.applyTexture(this.root);
			Resources.applyTexture(terrain);
			this.root.addChild(sky);
			this.root.addChild(terrain);
			this.sceneryGraph = new TransformNode(scenery);
			break;
		case 6:
			background.setColor(0);
			sky = (Mesh) ModelLoader.loadTexturedMesh("/3D/skyBox.m3g",
					"/3D/night.png");
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L3.m3g",
					-156.916F, 0.0F, 1460.3652F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C3.m3g",
					152.83006F, 0.0F, 1405.9319F, -15.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 370.6782F,
					0.0F, 829.16614F, -15.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g",
					546.71844F, 0.0F, 288.98694F, -195.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					769.26447F, 0.0F, 100.01708F, 79.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g",
					631.7553F, 0.0F, -161.2541F, -101.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L9.m3g", 672.855F,
					0.0F, -725.35114F, -7.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g",
					713.93665F, 0.0F, -1289.4481F, 79.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g",
					329.37225F, 0.0F, -1394.6954F, 79.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C13.m3g",
					-147.86536F, 0.0F, -1283.5116F, 259.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g",
					-23.52081F, 0.0F, -953.98816F, 79.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C5.m3g",
					-167.68648F, 0.0F, -846.12646F, -190.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L6.m3g",
					-271.6661F, 0.0F, -430.53293F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L4.m3g",
					-391.48715F, 0.0F, 249.02776F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C4.m3g",
					-595.55457F, 0.0F, 736.9026F, -10.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -821.203F,
					0.0F, 961.8253F, -90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g",
					-686.3423F, 0.0F, 1161.3116F, 90.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/C11.m3g", -803.792F,
					0.0F, 1361.0642F, 270.0F));
			this.root.addChild(ModelLoader.loadMeshAt("/3D/L2.m3g",
					-563.86774F, 0.0F, 1460.3652F, 90.0F));
			terrain = (Group) ModelLoader.loadMesh("/3D/city.m3g");
			terrain.setTranslation(0.0F, 0.0F, 0.0F);
			scenery = (Group) ModelLoader.loadMesh("/3D/city_a.m3g");
			Resources.loadTexture("/3D/city.png");
			Resources.applyTexture(this.root);
			Resources.applyTexture(terrain);
			this.root.addChild(sky);
			this.root.addChild(terrain);
			this.sceneryGraph = new TransformNode(scenery);
			this.sceneryGraph = new TransformNode(scenery);
		}

		// The two slots start side by side 15 units apart in z; on track 0, for example, slot 0
		// sits at z -963 and slot 1 at z -978.
		switch (trackId) {
		case 0:
			this.cars[0].setPosition(200.0F, 4.5F, -963.0F);
			this.cars[1].setPosition(200.0F, 4.5F, -978.0F);
			break;
		case 1:
			this.cars[0].setPosition(-347.09418F, 4.5F, -630.61865F);
			this.cars[1].setPosition(-347.09418F, 4.5F, -645.61865F);
			break;
		case 2:
		case 3:
		default:
			break;
		case 4:
			this.cars[0].setPosition(-436.208F, 5.0F, 315.845F);
			this.cars[1].setPosition(-436.208F, 5.0F, 300.845F);
			break;
		case 5:
			this.cars[0].setPosition(546.61865F, 5.0F, 86.73426F);
			this.cars[1].setPosition(546.61865F, 5.0F, 71.73426F);
			break;
		case 6:
			this.cars[0].setPosition(-361.91602F, 5.0F, 1460.3652F);
			this.cars[1].setPosition(-361.91602F, 5.0F, 1445.3652F);
		}

		// lastTime is stamped only after all loading has finished.
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Maps key codes onto the state machine; 53, 50, 56 and 42 are the MIDP number-pad codes for
	 * 5, 2, 8 and star, each sharing a case with a negative device key code.
	 */
	public final void handleKey(int keyCode) {
		switch (keyCode) {
		case -7:
			// The -7 key opens the pause menu with the cursor on row 0 while racing, leaves from
			// the result screen, and runs the selected row while paused.
			if (this.state == 0) {
				this.menuCursorY = (this.screenHeight >> 2) + 10;
				this.state = 1;
			} else if (this.state == 3) {
				this.state = 6;
			} else if (this.state == 1) {
				switch (this.menuIndex) {
				case 0:
					this.state = 0;
					return;
				case 1:
					this.state = 6;
					return;
				case 2:
					// Row 2 opens the sound page, then falls into default and returns.
					this.subState = 3;
				default:
					return;
				}
			}
			break;
		case -6:
			// Acts whenever row 2 is selected, whatever the state, and brings the menu back to its
			// first page.
			if (this.menuIndex == 2) {
				this.subState = 0;
				this.firstOptionSelected = true;
				return;
			}
			break;
		case -5:
		case 53:
			// The start key only acts before the race, moving state 2 to racing.
			if (this.state == 2) {
				this.state = 0;
			}
			break;
		case -4:
			// Sound can be switched only on the sound page of the pause menu. musicOn
			// mirrors MidiPlayer.musicOn and drives the on/off marker drawn there.
			if (this.state == 1 && this.subState == 3 && this.firstOptionSelected) {
				this.musicOn = false;
				Resources.musicPlayer.stop();
				MidiPlayer.musicOn = false;
			}
			break;
		case -3:
			if (this.state == 1 && this.subState == 3 && this.firstOptionSelected) {
				MidiPlayer.musicOn = true;
				this.musicOn = true;
				Resources.musicPlayer.play();
			}
			break;
		case -2:
		case 56:
			// While racing, each press lowers both acceleration terms by 50 and shrinks the gauge
			// by 6, but only while acceleration.x is still above 0.
			if (this.state == 0) {
				if (this.cars[this.playerIndex].acceleration.x > 0.0F) {
					this.speedGauge -= 6;
					this.cars[this.playerIndex].acceleration.x -= 50.0F;
					this.cars[this.playerIndex].acceleration.y -= 50.0F;
				}
			} else if (this.state == 1) {
				if (this.subState == 3) {
					this.firstOptionSelected = true;
					return;
				}

				// Moving down wraps from row 2 back to row 0, and the cursor follows: row 1 puts
				// it at a quarter of the height plus 40.
				++this.menuIndex;
				if (this.menuIndex > 2) {
					this.menuIndex = 0;
				}

				this.menuCursorY = (this.screenHeight >> 2) + 10
						+ this.menuIndex * 30;
			}
			break;
		case -1:
		case 50:
			// Each press adds 50 while acceleration.x is below 250; from 0, five presses reach 250
			// and widen the gauge to 30 pixels, and a sixth press is ignored.
			if (this.state == 0) {
				if (this.cars[this.playerIndex].acceleration.x < 250.0F) {
					this.speedGauge += 6;
					this.cars[this.playerIndex].acceleration.x += 50.0F;
					this.cars[this.playerIndex].acceleration.y += 50.0F;
				}
			} else if (this.state == 1) {
				if (this.subState == 3) {
					this.firstOptionSelected = true;
					return;
				}

				// Moving up wraps from row 0 to row 2, and the cursor goes to a quarter of the
				// height plus 70.
				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = 2;
				}

				this.menuCursorY = (this.screenHeight >> 2) + 10
						+ this.menuIndex * 30;
			}
			break;
		case 42:
			// The star key is ignored.
			return;
		default:
			break;
		}
	}

	/**
	 * Runs one frame with the local key bit mask; the host steps the simulation and the client
	 * mirrors it.
	 */
	public final void update(int keys) {
		// Before the start only the camera is attached to the local kart, and nothing is sent.
		if (this.state == 2) {
			this.cars[this.playerIndex].applyToCamera();
			return;
		}
		// On the result screen, or once leaving, no simulation step runs and no packet is
		// exchanged.
		if (this.state >= 3) {
			return;
		}
		if (!isHost) {
			// client: send own keys, then apply the state packet from the host
			if (this.state != 1) {
				byte[] keyBytes = ByteConverter.toBytes(keys);
				BluetoothLink.writer.write(keyBytes);
			}

			byte[] received;
			// A missing packet or one shorter than 48 bytes, 12 floats of 4 bytes, skips the whole
			// frame.
			if ((received = BluetoothLink.reader.read()) == null
					|| received.length < 12 << 2) {
				return;
			}

			// Each group of 4 bytes is rebuilt into an int by ByteConverter and reinterpreted as a
			// float, reversing the encoding the host uses below.
			float[] values = new float[received.length / 4];
			for (int i = 0; i < values.length; i++) {
				byte[] word = new byte[4];
				word[0] = received[i << 2];
				word[1] = received[(i << 2) + 1];
				word[2] = received[(i << 2) + 2];
				word[3] = received[(i << 2) + 3];
				values[i] = Float.intBitsToFloat(ByteConverter.fromBytes(word));
			}

			// Slot i takes values i*4 to i*4+3; slot 1, for example, reads values 4 to 7.
			for (int i = 0; i < 2; i++) {
				this.cars[i].setLinearTerms(values[i << 2],
						values[(i << 2) + 1], values[(i << 2) + 2],
						values[(i << 2) + 3]);
			}

			// Values 8 to 10 carry the host's figures for its opponent, which is this client's own
			// kart.
			this.cars[this.playerIndex].rank = (int) values[8];
			this.cars[this.playerIndex].lap = (int) values[9];
			this.cars[this.playerIndex].elapsed = (int) values[10];
			// Only the finish state 3 is adopted, so a pause on either side does not change the
			// other device's state.
			if ((int) values[11] == 3) {
				this.state = (int) values[11];
			}

			this.cars[this.playerIndex].applyToCamera();
			return;
		}

		// While the host is paused nothing is simulated and no packet is sent, so the client keeps
		// its last positions.
		if (this.state == 1) {
			return;
		}

		// host: opponent keys arrive as bit flags
		byte[] received = Link.reader.read();
		// With no packet, or one shorter than 4 bytes, the mask stays 0 and the opponent's
		// throttle is left as it is.
		int opponentKeys = 0;
		if (received != null && received.length >= 4) {
			opponentKeys = ByteConverter.fromBytes(received);
		}

		// Bit 1 or 256 raises the opponent's throttle; otherwise bit 2 or 512 lowers it, with the
		// same step of 50 and the same 0 and 250 limits as the local keys.
		if ((opponentKeys & 1) == 0 && (opponentKeys & 256) == 0) {
			if (((opponentKeys & 2) != 0 || (opponentKeys & 512) != 0)
					&& this.cars[this.opponentIndex].acceleration.x > 0.0F) {
				this.cars[this.opponentIndex].acceleration.x -= 50.0F;
				this.cars[this.opponentIndex].acceleration.y -= 50.0F;
			}
		} else if (this.cars[this.opponentIndex].acceleration.x < 250.0F) {
			this.cars[this.opponentIndex].acceleration.x += 50.0F;
			this.cars[this.opponentIndex].acceleration.y += 50.0F;
		}

		// A kart with almost no throttle loses a fifth of its speed each frame, so a velocity of
		// 10 becomes 8, then 6.4.
		if (this.cars[this.playerIndex].acceleration.x < 2.0F) {
			this.cars[this.playerIndex].velocity.scale(0.8F);
		}

		if (this.cars[this.opponentIndex].acceleration.x < 2.0F) {
			this.cars[this.opponentIndex].velocity.scale(0.8F);
		}

		// Each kart is stepped with its own key mask after the throttle changes above.
		this.cars[this.playerIndex].update(keys);
		this.cars[this.opponentIndex].update(opponentKeys);
		// Rank 1 is leading, 2 is behind. On equal progress the opponent is ranked first.
		if (this.cars[this.playerIndex].progress > this.cars[this.opponentIndex].progress) {
			this.cars[this.playerIndex].rank = 1;
			this.cars[this.opponentIndex].rank = 2;
		} else {
			this.cars[this.playerIndex].rank = 2;
			this.cars[this.opponentIndex].rank = 1;
		}

		// The race ends as soon as either kart's lap count passes 3.
		if (this.cars[this.playerIndex].lap > 3
				|| this.cars[this.opponentIndex].lap > 3) {
			this.state = 3;
		}

		float playerX = this.cars[this.playerIndex].getX();
		float playerZ = this.cars[this.playerIndex].getZ();
		float opponentX = this.cars[this.opponentIndex].getX();
		float opponentZ = this.cars[this.opponentIndex].getZ();
		// Karts collide when their distance in the x-z plane is at most 14: dx 10 and dz 9 give
		// 181, within 196, so they collide.
		float collisionRadius = 14.0F;
		float dx = playerX - opponentX;
		float dz = playerZ - opponentZ;
		if (collisionRadius * collisionRadius >= dx * dx + dz * dz) {
			// the car that is behind gets stopped
			if (this.cars[this.playerIndex].progress < this.cars[this.opponentIndex].progress) {
				this.cars[this.playerIndex].velocity.x = 0.0F;
				this.cars[this.playerIndex].velocity.y = 0.0F;
				this.cars[this.playerIndex].restoreBase();
			} else {
				this.cars[this.opponentIndex].velocity.x = 0.0F;
				this.cars[this.opponentIndex].velocity.y = 0.0F;
				this.cars[this.opponentIndex].restoreBase();
			}
		}

		// The camera always follows the local kart, whichever one was stopped.
		this.cars[this.playerIndex].applyToCamera();

		// state packet: 4 floats per car, then rank, lap, time and race state
		float[] values = new float[12];
		for (int i = 0; i < 2; i++) {
			values[i << 2] = this.cars[i].getX();
			values[(i << 2) + 1] = this.cars[i].getZ();
			values[(i << 2) + 2] = this.cars[i].getMatrixElement(2);
			values[(i << 2) + 3] = this.cars[i].getMatrixElement(10);
		}

		// The opponent's rank, lap and time are sent because the client shows them as its own.
		values[8] = this.cars[this.opponentIndex].rank;
		values[9] = this.cars[this.opponentIndex].lap;
		values[10] = this.cars[this.opponentIndex].elapsed;
		values[11] = this.state;
		// The packet is 12 floats of 4 bytes, the 48 bytes the client waits for.
		byte[] packet = new byte[values.length << 2];
		for (int i = 0; i < values.length; i++) {
			byte[] word = ByteConverter.toBytes(Float.floatToIntBits(values[i]));
			packet[i << 2] = word[0];
			packet[(i << 2) + 1] = word[1];
			packet[(i << 2) + 2] = word[2];
			packet[(i << 2) + 3] = word[3];
		}

		Link.writer.write(packet);
	}

	/**
	 * bindTarget and releaseTarget must stay paired around the drawing; the order is the world,
	 * then both karts, then any scenery.
	 */
	public final void render() {
		graphics3D.bindTarget(graphics);
		graphics3D.clear(background);
		world.render();
		this.cars[this.playerIndex].render();
		this.cars[this.opponentIndex].render();
		if (this.sceneryGraph != null) {
			this.sceneryGraph.render();
		}

		graphics3D.releaseTarget();
	}

	public final void paint() {
		// State 0 draws the race HUD, state 1 the pause pages, state 2 the start banner and state
		// 3 the result banner.
		switch (this.state) {
		case 0:
			graphics.drawImage(this.lapIcon, 0, 0, 0);
			graphics.drawImage(this.topBarIcon, this.screenWidth - 50, 0, 0);
			graphics.drawImage(this.positionIcon, 0, 18, 0);
			// The speed images sit on the bottom-left corner.
			graphics.drawImage(this.speedBackground, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			// Only the first speedGauge pixels of the 32-pixel-high speed image are shown, so a
			// gauge of 0 shows nothing.
			graphics.drawRegion(this.speedIcon, 0, 0, this.speedGauge, 32, 0, 0,
					this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			TextRenderer.drawNumber(this.cars[this.playerIndex].lap, 3, 48, -2);
			TextRenderer.drawNumber(this.cars[this.playerIndex].rank, 2, 50, 15);
			TextRenderer.drawTime(this.cars[this.playerIndex].elapsed,
					this.screenWidth - 3, 0);
			graphics.drawImage(this.pauseIcon, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			switch (this.subState) {
			case 0:
				// The three rows sit at a quarter of the height plus 10, 40 and 70, the same
				// places menuCursorY takes for rows 0, 1 and 2.
				graphics.drawImage(this.startIcon, (this.screenWidth >> 2) + 5,
						(this.screenHeight >> 2) + 10, 0);
				graphics.drawImage(this.startIcon, (this.screenWidth >> 2) + 5,
						(this.screenHeight >> 2) + 40, 0);
				graphics.drawImage(this.startIcon, (this.screenWidth >> 2) + 5,
						(this.screenHeight >> 2) + 70, 0);
				graphics.drawImage(this.transitionIcon, (this.screenWidth >> 2) + 5,
						this.menuCursorY, 0);
				TextRenderer.drawText(82, (this.screenWidth >> 2) + 30,
						(this.screenHeight >> 2) + 10);
				TextRenderer.drawText(27, (this.screenWidth >> 2) + 30,
						(this.screenHeight >> 2) + 40);
				TextRenderer.drawText(104, (this.screenWidth >> 2) + 30,
						(this.screenHeight >> 2) + 70);
				// A black box is filled behind text 86 in the bottom-right corner before the text
				// is drawn over it.
				GameCanvas2.graphics.setColor(0);
				GameCanvas2.graphics.fillRect(this.screenWidth
						- TextRenderer.textWidth(86) - 6,
						this.screenHeight - 13,
						TextRenderer.textWidth(86) + 3, 10);
				TextRenderer.drawText(86, this.screenWidth
						- TextRenderer.textWidth(86) - 4,
						this.screenHeight - 17);
				break;
			case 1:
			case 2:
			default:
				break;
			case 3:
				// The sound page is drawn over the background image held by RaceScreen3, not over
				// the 3D scene.
				GameCanvas2.graphics.drawImage(RaceScreen3.backgroundImage, 0, 0, 0);
				hud.draw();
				TextRenderer.drawText(16, 28,
						(this.screenHeight >> 2) + (this.screenHeight >> 3)
								+ (this.screenHeight >> 5));
				TextRenderer.drawText(56, 30, this.screenHeight >> 1);
				TextRenderer.drawText(58, this.screenWidth >> 2,
						(this.screenHeight >> 1) + (this.screenHeight >> 2) - 3);
				TextRenderer.drawText(59, this.screenWidth >> 1,
						(this.screenHeight >> 1) + (this.screenHeight >> 2) - 3);
				// With music on, the box next to text 16 is filled green and the pointer sits
				// under the first option; with music off the pointer moves to the second option.
				if (this.firstOptionSelected) {
					graphics.setColor(255, 255, 255);
					graphics.drawRect(TextRenderer.textWidth(16)
							+ (this.screenWidth >> 3) + 6,
							(this.screenHeight >> 1) + 2, 10, 10);
					if (this.musicOn) {
						graphics.drawImage(this.pointerIcon,
								(this.screenWidth >> 2) + 18,
								(this.screenHeight >> 1)
										+ (this.screenHeight >> 2) + 5, 0);
						graphics.setColor(0, 255, 0);
						graphics.fillRect(TextRenderer.textWidth(16)
								+ (this.screenWidth >> 3) + 6,
								(this.screenHeight >> 1) + 2, 10, 10);
					} else {
						graphics.drawImage(this.pointerIcon,
								(this.screenWidth >> 1) + 18,
								(this.screenHeight >> 1)
										+ (this.screenHeight >> 2) + 5, 0);
					}
				}

				TextRenderer.drawText(118, 6, this.screenHeight - 14);
			}
			break;
		case 2:
			graphics.drawImage(
					this.raceBeginIcon,
					(this.screenWidth >> 1)
							- (this.raceBeginIcon.getWidth() >> 1),
					this.screenHeight >> 1, 0);
			break;
		case 3:
			GameCanvas2.graphics.setColor(65793);
			GameCanvas2.graphics.fillRect(0, (this.screenHeight >> 1) - 40, this.screenWidth, 74);
			GameCanvas2.graphics.setColor(255, 55, 55);
			GameCanvas2.graphics.drawLine(0, (this.screenHeight >> 1) - 40, this.screenWidth,
					(this.screenHeight >> 1) - 40);
			GameCanvas2.graphics.drawLine(0, (this.screenHeight >> 1) + 34, this.screenWidth,
					(this.screenHeight >> 1) + 34);
			// Rank 1 shows the cup image; any other rank shows the lost image.
			if (this.cars[this.playerIndex].rank == 1) {
				graphics.drawImage(this.cupIcon, (this.screenWidth >> 1) - 27,
						(this.screenHeight >> 1) - 34, 0);
			} else {
				GameCanvas2.graphics.drawImage(this.lostIcon, (this.screenWidth >> 1) - 40,
						(this.screenHeight >> 1) - 24, 0);
			}

			GameCanvas2.graphics.setColor(0);
			GameCanvas2.graphics.fillRect(this.screenWidth - TextRenderer.textWidth(120) - 3,
					this.screenHeight - 15,
					TextRenderer.textWidth(120) + 2, 14);
			TextRenderer.drawText(120, this.screenWidth - TextRenderer.textWidth(120) - 1,
					this.screenHeight - 17);
		}

		// The switch does not handle 5 or 6, so this check runs on its own; it resets
		// RaceScreen3's fields, closes the server on the host or the client otherwise, and
		// switches to screen 1.
		if (this.state == 5 || this.state == 6) {
			RaceScreen3.subScreen = 0;
			RaceScreen3.phase = 0;
			RaceScreen3.state = 0;
			if (isHost) {
				RaceScreen2.server.close();
			} else {
				RaceScreen2.client.close();
			}

			GameView.setScreen(1);
		}

	}

	/**
	 * Drops every reference, including the static world, so the scene can be collected before
	 * Resources.releaseAll.
	 */
	public final void dispose() {
		this.root = null;
		world = null;
		this.cars = null;
		this.sceneryGraph = null;
		this.track = null;
		this.topBarIcon = null;
		this.positionIcon = null;
		this.lapIcon = null;
		this.cupIcon = null;
		this.pointerIcon = null;
		this.pauseIcon = null;
		this.speedBackground = null;
		this.speedIcon = null;
		this.raceBeginIcon = null;
		this.startIcon = null;
		this.transitionIcon = null;
		this.lostIcon = null;
		Resources.releaseAll();
	}
}
