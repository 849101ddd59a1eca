/*
 * Runs one race on a chosen track. The constructor builds the 3D world, the kart and the HUD
 * images. Key presses move between states held in gameState, onKeyReleased steps the kart, onShow
 * draws the 3D view, and onHide draws the 2D overlay and hands control back through
 * GameLoop.setScreen(1). gameState 2 waits for the start key, 0 races, 1 is the pause menu, 3
 * slows the kart after the last segment, 4 shows the result, and 5, 6 and 7 leave, quit or
 * restart. render releases the loaded objects and must come last, since other methods dereference
 * kart.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class RaceScreen extends BaseScreen {

	private Kart kart;
	private SceneNode sceneRenderer;
	private Image speedBgImage;
	private Group worldGroup;
	private Track track;
	private Image startImage;
	private Image topBarImage;
	private Image cupImage;
	private int screenWidth;
	private int screenHeight;
	private Image pointerImage;
	private Image pauseImage;
	private Image raceBeginImage;
	private Image speedIcon;
	/**
	 * Y of the highlight bar in the pause list: a quarter of the screen height plus 10, plus 30
	 * per menuIndex, matching the four rows drawn in onHide.
	 */
	private int menuCursorY;
	private Image transitionImage;
	/**
	 * On the options page (menuState 4), true when the first row (sound) has focus and false when
	 * the second row (the vibrate setting held in musicOn) has it.
	 */
	private boolean firstOptionSelected;
	private boolean soundOn;
	private boolean musicOn;
	/**
	 * Pixel width of the speed icon shown in the HUD; it changes by 6 with each step of
	 * kart.position.x.
	 */
	private int speedOffset;
	private int gameState;
	private int menuState;
	/**
	 * Highlighted pause-menu row, 0 to 3, wrapping at both ends.
	 */
	private int menuIndex;
	private Group carGroup;
	private Texture2D carTexture;
	private int trackId;
	/**
	 * Upper bound on kart.distance for a win; it stays 100000 unless the track sets its own.
	 */
	private int lapTimeLimit;
	private Image lostGameImage;

	/**
	 * Only track ids 2, 3 and 7 build scenery and place the kart. For any other id the world stays
	 * empty, carGroup and carTexture stay null, and the kart keeps its default translation.
	 */
	public RaceScreen(final int trackId) {
		speedBgImage = null;
		speedIcon = null;
		startImage = null;
		transitionImage = null;
		worldGroup = null;
		carGroup = null;
		screenWidth = ImageUtil.screenWidth;
		screenHeight = ImageUtil.screenHeight;
		pointerImage = null;
		pauseImage = null;
		raceBeginImage = null;
		lostGameImage = null;
		menuCursorY = (screenHeight >> 2) + 10;
		firstOptionSelected = true;
		speedOffset = 0;
		gameState = 2;
		menuState = 0;
		menuIndex = 0;
		carTexture = null;
		this.trackId = 0;
		lapTimeLimit = 100000;
		basicP.setPerspective(60.0f, 0.1f, 40000.0f);
		basicP.height = 27.0f;
		worldGroup = new Group();
		soundOn = MusicPlayer.enabled;
		musicOn = MainMIDlet.vibrateEnabled;
		track = new Track("sample", trackId);
		this.trackId = trackId;
		sceneRenderer = new SceneNode(worldGroup);
		// Any exception ends the loads at that point, and every image after the failing one stays
		// null.
		try {
			startImage = Image.createImage("/2D/7s_start.png");
			transitionImage = Image.createImage("/2D/7s_trans.png");
			topBarImage = Image.createImage("/2D/InGameTop.png");
			Image.createImage("/2D/pos.png");
			pointerImage = Image.createImage("/2D/7s_pointer.png");
			pointerImage = Image.createImage("/2D/7s_pointer.png");
			pauseImage = Image.createImage("/2D/pause.png");
			speedBgImage = Image.createImage("/2D/speedbg.png");
			speedIcon = Image.createImage("/2D/speed.png");
			raceBeginImage = Image.createImage("/2D/raceBegin.png");
			cupImage = Image.createImage("/2D/cup.png");
			lostGameImage = Image.createImage("/2D/lostGame.png");
		} catch (Exception ex) {
		}
		kart = new Kart(ImageUtil.getCar(CarSelection.selectedCar), track);
		kart.setOrientation(-90.0f, 0.0f, 1.0f, 0.0f);
		switch (trackId) {
		case 2: {
			lapTimeLimit = 55000;
			background.setColor(11495989);
			// The skybox mesh is loaded with its own texture and joins worldGroup only after
			// applyAppearance has run on worldGroup. The track group gets the shared appearance
			// through its own call.
			final Mesh skyBox =
					(Mesh) ModelLoader.load("/3D/skyBox.m3g", "/3D/desert_skyBox.png");
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g",
					-1137.5358f, 0.0f, 200.3124f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C3.m3g",
					-524.0394f, 0.0f, 261.4598f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C15.m3g",
					-206.28468f, 0.0f, 359.49612f, 35.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					-44.303535f, 0.0f, 69.62787f, -145.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					186.69077f, 0.0f, 51.263786f, 35.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					272.74728f, 0.0f, -173.62845f, -145.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L7.m3g",
					645.3566f, 0.0f, 123.603165f, 40.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					869.40393f, 0.0f, 545.7851f, 40.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C8.m3g",
					408.6027f, 0.0f, 630.34515f, -180.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C8.m3g",
					363.557f, 0.0f, 1046.6866f, -45.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g",
					1108.7032f, 0.0f, 777.1346f, -45.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C12.m3g",
					1319.4154f, 0.0f, -81.46718f, 130.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					699.1459f, 0.0f, -315.9371f, -50.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C12.m3g",
					537.0875f, 0.0f, -935.2396f, -230.0f));
			final Group track = (Group) ModelLoader.load("/3D/desertTrack.m3g");
			track.setTranslation(0.0f, 0.0f, 0.0f);
			ImageUtil.loadAppearance("/3D/02desert.png");
			ImageUtil.applyAppearance(worldGroup);
			ImageUtil.applyAppearance(track);
			worldGroup.addChild(skyBox);
			worldGroup.addChild(track);
			// Extra car model parented to kart.carNode so that it moves with the kart. It starts
			// hidden; onKeyReleased shows it only above speed 30 and scrolls carTexture on every
			// race step.
			carGroup = (Group) ModelLoader.load("/3D/Cars/desert.m3g");
			carGroup.setTranslation(0.0f, 0.0f, 1.0f);
			carTexture =
					((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
			((Group) kart.carNode).addChild(carGroup);
			carGroup.setRenderingEnable(false);
			break;
		}
		case 3: {
			// Same build order as track 2, with its own pieces, skybox texture and a limit of
			// 42000.
			lapTimeLimit = 42000;
			background.setColor(16185336);
			final Mesh skyBox =
					(Mesh) ModelLoader.load("/3D/skyBox.m3g", "/3D/silver_skyBox.png");
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g", -337.252f,
					0.0f, -1112.801f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C13.m3g", 280.248f,
					0.0f, -912.801f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L6.m3g", -197.252f,
					0.0f, -712.801f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C13.m3g",
					-674.752f, 0.0f, -512.801f, -90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L6.m3g", -197.252f,
					0.0f, -312.801f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C13.m3g", 280.248f,
					0.0f, -112.801f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L5.m3g", -77.252f,
					0.0f, 87.119f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C12.m3g",
					-573.371f, 0.0f, 545.326f, -95.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L4.m3g",
					-30.529f, 0.0f, 1072.99f, -95.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C9.m3g", 567.396f,
					0.0f, 753.076f, 50.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					661.323f, 0.0f, 135.88f, -130.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L5.m3g", 967.101f,
					0.0f, 234.773f, 55.0f));
			final Group track = (Group) ModelLoader.load("/3D/silverwayTrack.m3g");
			track.setTranslation(0.0f, 0.0f, 0.0f);
			final Group track2 = (Group) ModelLoader.load("/3D/silver_a.m3g");
			ImageUtil.loadAppearance("/3D/03silver.png");
			ImageUtil.applyAppearance(worldGroup);
			ImageUtil.applyAppearance(track);
			worldGroup.addChild(skyBox);
			worldGroup.addChild(track);
			new SceneNode(track2);
			carGroup = (Group) ModelLoader.load("/3D/Cars/silver.m3g");
			carGroup.setTranslation(0.0f, 0.0f, 1.0f);
			carTexture =
					((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
			((Group) kart.carNode).addChild(carGroup);
			carGroup.setRenderingEnable(false);
			break;
		}
		case 7: {
			// Same build order again, with a black background and a limit of 50000.
			lapTimeLimit = 50000;
			background.setColor(0);
			final Mesh skyBox =
					(Mesh) ModelLoader.load("/3D/skyBox.m3g", "/3D/night.png");
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g",
					111.114f, 0.0f, -1774.523f, -90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					678.55f, 0.0f, -1674.78f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					561.1f, 0.0f, -1475.027f, -90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					695.961f, 0.0f, -1275.541f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					578.511f, 0.0f, -1075.788f, -90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C3.m3g",
					759.438f, 0.0f, -914.897f, 90.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g",
					968.536f, 0.0f, -344.845f, -165.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C12.m3g",
					702.2f, 0.0f, 510.238f, 15.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C12.m3g",
					-333.993f, 0.0f, 342.269f, -165.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					-808.632f, 0.0f, 805.333f, 15.0f));
			worldGroup.addChild(ModelLoader.load("/3D/C11.m3g",
					-1031.977f, 0.0f, 743.585f, -165.0f));
			worldGroup.addChild(ModelLoader.load("/3D/L9.m3g",
					-981.458f, 0.0f, 1317.501f, -165.0f));
			final Group track = (Group) ModelLoader.load("/3D/tunnel.m3g");
			track.setTranslation(0.0f, 0.0f, 0.0f);
			ImageUtil.loadAppearance("/3D/tunnel.png");
			ImageUtil.applyAppearance(worldGroup);
			ImageUtil.applyAppearance(track);
			worldGroup.addChild(skyBox);
			worldGroup.addChild(track);
			carGroup = (Group) ModelLoader.load("/3D/Cars/Smoke.m3g");
			carGroup.setTranslation(0.0f, 0.0f, -1.0f);
			carTexture =
					((Mesh) carGroup.getChild(0)).getAppearance(0).getTexture(0);
			((Group) kart.carNode).addChild(carGroup);
			carGroup.setRenderingEnable(false);
			break;
		}
		}
		// lastTime is taken only after all models have loaded.
		lastTime = System.currentTimeMillis();
		// Start positions per track; the restart branch in onKeyReleased sets its own per-track
		// values.
		switch (trackId) {
		case 2: {
			kart.setTranslation(-1587.5358f, 4.438235f, 200.3124f);
			break;
		}
		case 3: {
			kart.setTranslation(-787.252f, 4.438235f, -1112.801f);
			break;
		}
		case 7: {
			kart.setTranslation(-368.886f, 3.648695f, -1784.523f);
			break;
		}
		}
	}

	@Override
    public final void onKeyPressed(final int n) {
		// Key codes are compared raw, with the negative codes alongside the digit codes 53, 56 and
		// 50. Each branch acts only in the states it tests and otherwise returns.
		switch (n) {
		// -7 pauses a running race, ends the result screen (4 to 5), or confirms the highlighted
		// pause row. Row 0 resumes, 1 quits (6), 2 restarts (7) with the index reset, and 3 opens
		// the options page.
		case -7: {
			if (gameState == 0) {
				gameState = 1;
				menuCursorY = (screenHeight >> 2) + 10;
				return;
			}
			if (gameState == 4) {
				gameState = 5;
				return;
			}
			if (gameState == 1) {
				switch (menuIndex) {
				case 0: {
					gameState = 0;
					return;
				}
				case 1: {
					gameState = 6;
					return;
				}
				case 2: {
					gameState = 7;
					menuIndex = 0;
					return;
				}
				case 3: {
					menuState = 4;
					return;
				}
				}
				return;
			}
			return;
		}
		case 42: {
			return;
		}
		case 53:
		// Start key: leaves the waiting state 2 and begins racing.
		case -5: {
			if (gameState == 2) {
				gameState = 0;
				return;
			}
			return;
		}
		case 56:
		// While racing, this lowers the level held in kart.position.x by 50, but never below 0; z
		// moves with it and speedOffset drops by 6. From x 100, one press gives x 50 and an icon 6
		// pixels narrower. In the pause list it moves the highlight down, wrapping from row 3 to
		// 0, and on the options page it focuses the second row.
		case -2: {
			if (gameState == 0) {
                if (kart.position.x > 0.0f) {
                    speedOffset -= 6;
                    kart.position.x -= 50.0f;
                    kart.position.z -= 50.0f;
                }
                return;
			}
			if (gameState == 1) {
				if (menuState == 4) {
					firstOptionSelected = false;
					return;
				}
				++menuIndex;
				if (menuIndex > 3) {
					menuIndex = 0;
				}
				menuCursorY = (screenHeight >> 2) + 10 + menuIndex * 30;
				return;
			}
			return;
		}
		case 50:
		// Mirror of the branch above: it raises kart.position.x by 50 while x is below 250. From
		// 0, five presses reach 250 with speedOffset 30, and a sixth press is ignored. In the
		// menu, moving up wraps from row 0 to row 3.
		case -1: {
			if (gameState == 0) {
			if (kart.position.x < 250.0f) {
			speedOffset += 6;
			kart.position.x += 50.0f;
			kart.position.z += 50.0f;
			}
			return;
			}
			if (gameState == 1) {
				if (menuState == 4) {
					firstOptionSelected = true;
					return;
				}
				--menuIndex;
				if (menuIndex < 0) {
					menuIndex = 3;
				}
				menuCursorY = (screenHeight >> 2) + 10 + menuIndex * 30;
				return;
			}
			return;
		}
		// On the options page, -3 turns the focused setting on. For sound it starts the shared
		// player; for the second row it enables vibration and fires one. -4 below turns the
		// setting off.
		case -3: {
			if (gameState == 1 && menuState == 4) {
				if (firstOptionSelected) {
					MusicPlayer.enabled = true;
					soundOn = true;
					ImageUtil.soundPlayer.play();
				}
				if (!firstOptionSelected) {
					musicOn = true;
					MainMIDlet.vibrateEnabled = true;
					MainMIDlet.vibrate();
					return;
				}
			}
			break;
		}
		case -4: {
			if (gameState == 1 && menuState == 4) {
				if (firstOptionSelected) {
					soundOn = false;
					ImageUtil.soundPlayer.stop();
					MusicPlayer.enabled = false;
				}
				if (!firstOptionSelected) {
					musicOn = false;
					MainMIDlet.vibrateEnabled = false;
					return;
				}
			}
			break;
		}
		// -6 goes back from the options page to the list, but only while row 3 is selected, and
		// refocuses the first option. It does not check gameState.
		case -6: {
			if (menuIndex == 3) {
				menuState = 0;
				firstOptionSelected = true;
			}
		}
		}
	}

	/**
	 * Steps the race, passing t to kart.advance. It first scales speed by 0.8 whenever
	 * kart.position.x is below 2, in every state, so the kart slows while the level is at zero.
	 */
	@Override
    public final void onKeyReleased(int t) {
		if (this.kart.position.x < 2.0f) kart.speed.scale(0.8f);

		// restart: put the kart back at the start of the track
		if (gameState == 7) {
			if (carGroup != null) carGroup.setRenderingEnable(false);
			kart.reset();
			kart.clear();
			kart.track = track;
			kart.speed = new Vector3();
			kart.position = new Vector3();
			kart.segmentIndex = 0;
			kart.setOrientation(-90.0f, 0.0f, 1.0f, 0.0f);
			switch (trackId) {
				case 2: {
					kart.setTranslation(-1587.5358f, 4.438235f, 200.3124f);
					break;
				}
				case 3: {
					kart.setTranslation(-787.252f, 4.438235f, -1112.801f);
					break;
				}
				case 7: {
					kart.setTranslation(-388.886f, 3.648695f, -1774.523f);
					break;
				}
			}
			// After a restart the screen is back in state 2, which only calls kart.update below
			// without advancing until the start key is pressed again.
			speedOffset = 0;
			gameState = 2;
		}

		{
			if (gameState == 2) {
				kart.update();
				return;
			}

			// Only states 0 and 3 get here, because state 2 has already returned.
			if (gameState != 1 && gameState < 4) {
				kart.advance(t);
				kart.update();

				// During the finishing slowdown, speed also takes the 0.8 factor from the top,
				// since position.x was zeroed, so each call scales it by 0.72. Leaving aside
				// changes made by advance and update, speed.x 100 becomes 72, then 51.84, then
				// 37.32, which is below 40, so the third call switches to result state 4.
				if (gameState == 3) {
					kart.speed.scale(0.9f);

					if (kart.speed.x < 40.0f) gameState = 4;

					return;
				}

				// Reaching the last segment ends the race. It counts as a win (finishState 4) when
				// kart.distance is at most lapTimeLimit, for example 54000 against track 2's
				// 55000. Zeroing position.x and speedOffset stops further acceleration.
				if (kart.segmentIndex >= track.segmentCount - 1) {
					if (kart.distance <= lapTimeLimit) kart.finishState = 4;

					gameState = 3;
					speedOffset = 0;
					kart.position.x = 0.0f;
					kart.position.z = 0.0f;
				}
				// These null checks cover track ids that load no car model.
				if (carTexture != null) carTexture.translate(0.0f, 0.4f, 0.0f);

				if (carGroup != null) {
					if (kart.speed.x > 30.0f)
						carGroup.setRenderingEnable(true);
					else
						carGroup.setRenderingEnable(false);
				}
			}
		}
	}

	/**
	 * Draws the world and then the kart into the shared graphics target for every state up to 4;
	 * states 5 to 7 skip it. bindTarget and releaseTarget must stay paired around the render
	 * calls.
	 */
	@Override
    public final void onShow() {
		if (gameState > 4) return;
		graphics3D.bindTarget(graphics);
		graphics3D.clear(background);
		sceneRenderer.render();
		kart.render();
		graphics3D.releaseTarget();
	}

	/**
	 * Draws the 2D overlay for the current state over the 3D frame. In states 5 and 6 it then sets
	 * Progress fields and switches to screen 1.
	 */
	@Override
    public final void onHide() {
		switch (gameState) {
			case 0: {
				// Racing HUD: two top-bar images hold kart.distance and lapTimeLimit near x
				// screenWidth - 3. The speed icon is clipped to speedOffset pixels wide and
				// anchored bottom-left (36 = BOTTOM | LEFT), and the pause image sits bottom-right
				// (40).
				graphics.drawImage(topBarImage, screenWidth - 50, 0, 0);
				graphics.drawImage(topBarImage, screenWidth - 50, 20, 0);
				graphics.drawImage(speedBgImage, 0, screenHeight, 36);
				graphics.drawRegion(speedIcon, 0, 0, speedOffset, 32, 0, 0,
						screenHeight, 36);
				font.drawNumber(this.kart.distance, screenWidth - 3, 0);
				font.drawNumber(this.lapTimeLimit, screenWidth - 3, 20);
				graphics.drawImage(pauseImage, screenWidth, screenHeight, 40);
				break;
			}
			case 1: {
				switch (menuState) {
					case 0: {
						// Four rows 30 pixels apart, starting at a quarter of the screen height
						// plus 10, which matches menuCursorY; the highlight image is drawn at the
						// cursor row.
						graphics.drawImage(startImage, (screenWidth >> 2) + 5,
								(screenHeight >> 2) + 10, 0);
						graphics.drawImage(startImage, (screenWidth >> 2) + 5,
								(screenHeight >> 2) + 40, 0);
						graphics.drawImage(startImage, (screenWidth >> 2) + 5,
								(screenHeight >> 2) + 70, 0);
						graphics.drawImage(startImage, (screenWidth >> 2) + 5,
								(screenHeight >> 2) + 100, 0);
						graphics.drawImage(transitionImage, (screenWidth >> 2) + 5, this.menuCursorY, 0);
						font.drawText(82, (screenWidth >> 2) + 30, (screenHeight >> 2) + 10);
						font.drawText(27, (screenWidth >> 2) + 30, (screenHeight >> 2) + 40);
						font.drawText(84, (screenWidth >> 2) + 30, (screenHeight >> 2) + 70);
						font.drawText(104, (screenWidth >> 2) + 30, (screenHeight >> 2) + 100);
						graphics.setColor(0);
						// Black box behind the corner label, sized from that label's text width.
						graphics.fillRect(screenWidth - font.textWidth(86) - 6, screenHeight - 13, font.textWidth(86) + 3, 10);
						font.drawText(86, screenWidth - font.textWidth(86) - 4, screenHeight - 17);
						break;
					}
					case 4: {
						graphics.drawImage(Progress.backdrop, 0, 0, 0);
						particleManager.poll();
						font.drawText(16, 28, (screenHeight >> 2) + (screenHeight >> 3) + (screenHeight >> 5));
						font.drawText(56, 30, screenHeight >> 1);
						font.drawText(57, 30, (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 3));
						font.drawText(58, screenWidth >> 2, (screenHeight >> 1) + (screenHeight >> 2) - 3);
						font.drawText(59, screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 2) - 3);
						// The focused row's checkbox is outlined and filled green when its setting
						// is on. The pointer sits under the label at a quarter of the width when
						// the setting is on, and under the label at half the width when it is off.
						if (firstOptionSelected) {
							graphics.setColor(255, 255, 255);
							graphics.drawRect(font.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
							if (soundOn) {
								graphics.drawImage(pointerImage, (screenWidth >> 2) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
								graphics.setColor(0, 255, 0);
								graphics.fillRect(font.textWidth(16) + (screenWidth >> 3) + 6, (screenHeight >> 1) + 2, 10, 10);
							} else {
								graphics.drawImage(pointerImage, (screenWidth >> 1) + 18,(screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
							}
						}
						if (!firstOptionSelected) {
							graphics.setColor(255, 255, 255);
							graphics.drawRect(font.textWidth(16) + (screenWidth >> 3) + 6,
								(screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1), 10, 10);
							if (musicOn) {
								graphics.drawImage(pointerImage, (screenWidth >> 2) + 18, (screenHeight >> 1) + (screenHeight >> 2) + 5, 0);
								graphics.setColor(0, 255, 0);
								graphics.fillRect(
										font.textWidth(16) + (screenWidth >> 3) + 6,
										(screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1), 10, 10);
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
				graphics.drawImage(raceBeginImage, (screenWidth >> 1) - (raceBeginImage.getWidth() >> 1), screenHeight >> 1, 0);
				break;
			}
			case 4: {
				// Result banner: a 74-pixel strip around mid-height with red edge lines, showing
				// the cup for finishState 4 and the lost image otherwise.
				graphics.setColor(65793);
				graphics.fillRect(0, (screenHeight >> 1) - 40, screenWidth, 74);
				graphics.setColor(255, 55, 55);
				graphics.drawLine(0, (screenHeight >> 1) - 40, screenWidth, (screenHeight >> 1) - 40);
				graphics.drawLine(0, (screenHeight >> 1) + 34, screenWidth, (screenHeight >> 1) + 34);
				if (kart.finishState == 4) {
					graphics.drawImage(cupImage, (screenWidth >> 1) - 27, (screenHeight >> 1) - 34, 0);
				} else {
					graphics.drawImage(lostGameImage, (screenWidth >> 1) - 40, (screenHeight >> 1) - 24, 0);
				}
				graphics.setColor(0);
				graphics.fillRect(screenWidth - font.textWidth(120) - 3, screenHeight - 15, font.textWidth(120) + 2, 14);
				font.drawText(120, screenWidth - font.textWidth(120) - 1, screenHeight - 17);
				break;
			}
		}
		// States 5 (after the result) and 6 (quit from the menu) both reset the background to
		// black and hand over to screen 1 with different Progress values. After the result, phase
		// is cleared only when finishState is 1.
		if (gameState == 5) {
			if (kart.finishState == 1) {
				Progress.phase = 0;
			}
			Progress.stage = 2;
			background.setColor(0);
			Progress.step = 1;
			GameLoop.setScreen(1);
		}
		if (gameState == 6) {
			Progress.phase = 0;
			Progress.stage = 0;
			Progress.step = 0;
			background.setColor(0);
			GameLoop.setScreen(1);
		}
	}

	/**
	 * Drops this screen's references and unloads the car models. kart is null afterwards, so
	 * onKeyReleased and onShow, which always dereference it, must not run again on this instance.
	 */
	@Override
    public final void render() {
		worldGroup = null;
		kart = null;
		sceneRenderer = null;
		pointerImage = null;
		pauseImage = null;
		topBarImage = null;
		cupImage = null;
		pointerImage = null;
		pauseImage = null;
		raceBeginImage = null;
		ImageUtil.unloadCars();
	}
}
