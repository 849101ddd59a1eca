/*
 * Runs a two-device race lobby: one player hosts and picks a track category, a track and a car
 * colour, and the other joins and picks only a colour for the same car model. The two devices then
 * swap their choices over a link before switching to screen 6. handleKey moves the static state
 * and the per-screen phase forward on each confirm key. paint, called every frame, draws whatever
 * step state selects and also performs the network steps, polling a reader once per frame until a
 * message arrives. Recolouring turns each pixel of a 64x64 car picture into HSV, keeps its
 * saturation and value, swaps the hue for a colour-wheel sector and pushes the result into the car
 * model's texture.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;

public final class RaceScreen2 extends GameCanvas2
{
  /**
   * Copied once from Resources; every layout position below is derived from these two values by
   * shifts, e.g. screenHeight >> 5 is one thirty-second of the height.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Fifteen numbers; only entries 0 to 3 are drawn, as plain numbers beside text ids 44 to 47 in
   * the colour step, whichever car is chosen.
   */
  private int[] trackStats;
  /**
   * Lobby step: 0 role choice, 1 host selection, 2 host waiting, 3 to 5 host exchange, 21 to 25
   * joiner steps, 30 leaving. Being static, any class can read or set it; the constructor resets
   * it to 0.
   */
  static int state;
  /**
   * Created only when the host confirms its car; state 30 closes it if it is non-null.
   */
  static Link server;
  /**
   * Created when a joining player confirms the role choice; state 30 closes it if it is non-null.
   */
  static BluetoothLink client;
  private Image orTrackImage;
  private Image outTrackImage;
  private Image deveTrackImage;
  private Image kinTrackImage;
  private Image tCityTrackImage;
  private Image arrowImage;
  private Image mudTrackImage;
  private Image f1Image;
  private Image streetImage;
  private Image backgroundImage;
  /**
   * Sub-step inside states 1 and 23: 0 category carousel, 1 track row choice, 2 track details, 3
   * car colour. Each confirm key moves it one step forward, never back.
   */
  private int phase;
  /**
   * Horizontal shift of the category carousel, a multiple of (w>>2)+(w>>4) from 0 down to
   * -((w>>1)+(w>>3)). With w 240 it takes 0, -75 and -150, which phase 1 maps to categories 67, 69
   * and 70.
   */
  private int scrollOffset;
  /**
   * Pending carousel move set by handleKey: 1 lowers scrollOffset, 2 raises it. The next drawPhase
   * applies it and resets it to 0.
   */
  private int scrollDirection;
  /**
   * Counts down to 0 and then reloads 12; arrows show while it is 8 or more, so in phase 0 they
   * are visible for 5 frames of each 13-frame cycle.
   */
  private int blinkTimer;
  /**
   * Slide-in positions stepped by paint each frame until they pass a limit that depends on the
   * screen width.
   */
  private int bannerY;
  private int titleY;
  /**
   * Y of the rounded highlight in phase 1. Only two values are ever assigned, h/2 - h/16 for the
   * top row and h/2 + h/16 for the bottom row; the confirm key compares against the top value to
   * set firstTrack.
   */
  private int cursorY;
  /**
   * Model index for Resources.loadCar and for the picture switch. Only 0, 4 and 5 are assigned,
   * from categories 67, 69 and 70, or on a joiner copied from the host's message.
   */
  private int carIndex;
  /**
   * Text id of the car name, 61 plus carIndex; its width sizes the grey box behind the name.
   */
  private static int carNameId = 61;
  private Image carImage;
  /**
   * The player's own car wrapped for the preview, set in phase 2 or, on a joiner, in state 22.
   */
  private TransformNode carNode;
  /**
   * Texture that colour keys recolour; it points at the player's car during phase 3 and is
   * switched to the other player's car in states 4 and 22.
   */
  private Texture2D carTexture;
  private Image2D carImage2D;
  /**
   * 64x64 ARGB buffer with scan length 64 (4096 = 64*64). It keeps the untinted car, so repeated
   * tints are always computed from the original colours and never compound.
   */
  private int[] pixels;
  private int[] tintedPixels;
  /**
   * Scratch array, replaced by a fresh one from rgbToHsv for every pixel.
   */
  private float[] hsv;
  /**
   * X offset of the white swatch frame: 0, s, 2s or 3s with s = (w>>4)+5. It moves in step with
   * colorIndex, so offset k*s marks colorIndex k-1.
   */
  private int colorCursorX;
  /**
   * Stepped by 5 between 0 and 10 by left and right keys when colorRowY is off the swatch row.
   */
  private int tintStep;
  /**
   * -1 means the car's own colours; 0, 1 and 2 are hue sectors passed to hsvToRgb, giving red,
   * yellow and green tints. It is also sent to the other device as a signed byte.
   */
  private int colorIndex;
  /**
   * Left and right keys compare this with 25*(h>>5)+6 to decide whether they move along the swatch
   * row; the constructor sets it to exactly that value.
   */
  private int colorRowY;
  /**
   * Track chosen for the race: computed by the host in state 3 and taken from the host's message
   * by a joiner in state 22.
   */
  public static int trackId;
  /**
   * Car index and colour index last received from the other device.
   */
  private static byte remoteCar;
  private static byte remoteColor;

  public RaceScreen2()
  {
    this.screenWidth = Resources.screenWidth;
    this.screenHeight = Resources.screenHeight;
    this.trackStats = new int[] { 
      6, 630, 168, 114, 2150, 6, 500, 155, 132, 2040, 4, 542, 130, 113, 2107 };
    this.orTrackImage = null;
    this.outTrackImage = null;
    this.deveTrackImage = null;
    this.kinTrackImage = null;
    this.tCityTrackImage = null;
    this.arrowImage = null;
    this.mudTrackImage = null;
    this.f1Image = null;
    this.streetImage = null;
    this.backgroundImage = null;
    this.phase = 0;
    this.scrollOffset = 0;
    this.scrollDirection = 0;
    this.blinkTimer = 0;
    // The banner starts below the screen and the title at the top; paint slides both in.
    this.bannerY = this.screenHeight;
    this.titleY = 0;
    // cursorY starts on the top track row, h/2 - h/16; with h 320 that is 140, and the bottom row
    // is 180.
    this.cursorY = (this.screenHeight >> 1);
    this.cursorY -= (this.screenHeight >> 4);
    this.carIndex = 0;
    this.pixels = new int[4096];
    this.tintedPixels = new int[4096];
    this.hsv = new float[3];
    this.colorCursorX = 0;
    this.tintStep = 0;
    this.colorIndex = -1;
    this.colorRowY = 0;
    // state, trackId and carNameId are static, so each new screen resets them together with the
    // role default of hosting.
    isHost = true;
    state = 0;
    this.carIndex = 0;
    trackId = 0;
    carNameId = 61;
    // Swatch-row marker; with h 320 this is 25*10+6 = 256. The key handlers compare against the
    // same expression.
    this.colorRowY = (25 * (this.screenHeight >> 5) + 6);
    // All loads share one try, so a load that throws leaves that image and every later one null,
    // including the scaled background.
    try {
      this.mudTrackImage = Image.createImage("/2D/7s_mudtrack.png");
      this.f1Image = Image.createImage("/2D/7s_F1.png");
      this.streetImage = Image.createImage("/2D/7s_street.png");
      this.orTrackImage = Image.createImage("/2D/tracks/or.png");
      this.outTrackImage = Image.createImage("/2D/tracks/out.png");
      Image.createImage("/2D/tracks/des.png");
      Image.createImage("/2D/tracks/silver.png");
      this.deveTrackImage = Image.createImage("/2D/tracks/deve.png");
      this.kinTrackImage = Image.createImage("/2D/tracks/kin.png");
      this.tCityTrackImage = Image.createImage("/2D/tracks/t-city.png");
      Image.createImage("/2D/tracks/tunne.png");
      this.arrowImage = Image.createImage("/2D/7s_arrow.png");
      this.backgroundImage = Image.createImage("/2D/7s_background.png");
      // The background is scaled to the full screen so that paint can draw it at 0,0 every
      // frame.
      this.backgroundImage = Resources.scaleImage(this.backgroundImage, this.screenWidth, this.screenHeight);
    } catch (Exception e) {
    }
    // Fixed camera; render applies it each frame before clearing.
    camera.setPerspective(50.0F, 0.01F, 2000.0F);
    camera.setPosition(0.0F, 9.0F, 0.0F);
    camera.lookAt(0.0F, 3.0F, -8.0F);
  }

  /**
   * Opens the host link or the join link; each call replaces the earlier reference in that field.
   */
  private static void createLink(boolean isServer)
  {
    if (isServer) {
      server = new Link();
    }
    else
      client = new BluetoothLink();
  }

  /**
   * Handles one key press. -7 confirms and advances state or phase. -1 and -2 choose hosting or
   * joining in state 0 and the top or bottom row in phase 1. -3 and -4 scroll the carousel in
   * phase 0 or walk the swatches in phase 3. Network traffic happens later, in paint.
   */
  public final void handleKey(int keyCode) {
    switch (keyCode) {
    case -7:
      // In the two waiting steps the confirm key leaves the lobby through state 30, which paint
      // runs on the next frame.
      if ((state == 2) || (state == 21)) {
        state = 30;
      }
      else if (state == 0) {
        // A host goes on to its own selection; a joiner opens its link at once and waits in state
        // 21.
        if (isHost)
          state = 1;
        else {
          state = 21;
          createLink(isHost);
        }
      } else if ((state == 1) || (state == 23)) {
        if (phase == 0) {
          phase = 1;
        } else if (phase == 1) {
          // The row under the highlight decides the track: the top row sets firstTrack.
          if (cursorY == (this.screenHeight >> 1) - (this.screenHeight >> 4))
            firstTrack = true;
          else {
            firstTrack = false;
          }
          phase = 2;
        }
        else if (phase == 2) {
          // Category picks the car: 67 gives car 0, 69 car 4 and 70 car 5; any other value falls
          // back to 0.
          if (trackCategory == 67)
            carIndex = 0;
          else if (trackCategory == 69)
            carIndex = 4;
          else if (trackCategory == 70)
            carIndex = 5;
          else {
            carIndex = 0;
          }
          // On both devices slot 111 holds the host's car and slot 112 the joiner's, so each side
          // knows where the other's car goes.
          if (isHost) {
            Resources.loadCar(carIndex, 111);
            this.carNode = new TransformNode(Resources.getCarModel(111));
          }
          else {
            Resources.loadCar(carIndex, 112);
            this.carNode = new TransformNode(Resources.getCarModel(112));
          }
          try {
            switch (carIndex) {
            case 0:
              this.carImage = Image.createImage("/2D/Car.png");
              break;
            case 4:
              this.carImage = Image.createImage("/3D/Cars/Champion_swift.png");
              break;
            case 5:
              this.carImage = Image.createImage("/3D/Cars/road_shark.png");
            }

            // Copies the 64x64 picture into pixels, the untinted source for every later recolour.
            this.carImage.getRGB(this.pixels, 0, 64, 
              0, 0, 64, 64);
            // The recoloured texture is the first texture of the first appearance of the group's
            // first mesh child; every car-texture lookup in this class uses the same path.
            this.carTexture = ((Mesh)((Group)this.carNode.node).getChild(0)).getAppearance(0).getTexture(0);
            // The first texture is RGBA and keeps the PNG's alpha. Every later recolour is RGB.
            this.carTexture.setImage(new Image2D(Image2D.RGBA, this.carImage));
          }
          catch (Exception e)
          {
          }

          phase = 3;
        } else if (phase == 3) {
          // The host waits in state 2 with its link open; a joiner passes through 2 straight to
          // state 24, where it sends its choice.
          state = 2;
          if (isHost)
            createLink(true);
          else
            state = 24;
        }
      }
    // A -7 press falls through into this case and stops at its break; -6 itself does nothing.
    case -6:
      break;
    case -1:
      if (state == 0)
        isHost = true;
      if (phase == 1) {
        cursorY = (this.screenHeight >> 1) - (this.screenHeight >> 4);
      }
      break;
    case -2:
      if (state == 0)
        isHost = false;
      if (phase == 1) {
        cursorY = (this.screenHeight >> 1) + (this.screenHeight >> 4);
      }
      break;
    case -3:
      // In phase 0 only the direction is stored; drawPhase applies the shift on the next frame.
      if (phase == 0) {
        scrollDirection = 2;
      } else if (phase == 1) {
      } else if (phase == 3) {
        // On the swatch row the cursor steps one swatch left, wrapping from 0 to 3s, and
        // colorIndex steps down, wrapping from -1 to 2, so cursor and colour stay paired.
        if (colorRowY == 25 * (this.screenHeight >> 5) + 6) {
          colorCursorX -= (this.screenWidth >> 4) + 5;
          if (colorCursorX < 0) {
            colorCursorX = 3 * ((this.screenWidth >> 4) + 5);
          }
          this.colorIndex -= 1;
          if (this.colorIndex < -1) {
            this.colorIndex = 2;
          }

          // Rebuilds the tint from the untouched pixels: each pixel keeps its saturation and value
          // and takes colorIndex as its hue sector. With colorIndex -1 the result is not shown.
          for (int i = this.pixels.length; i-- > 0; ) {
            this.hsv = rgbToHsv(this.pixels[i]);
            this.tintedPixels[i] = hsvToRgb(this.colorIndex, this.hsv[1], 
              this.hsv[2]);
          }

          // Index -1 shows the car's own colours straight from pixels.
          if (this.colorIndex <= -1)
            this.carImage = Image.createRGBImage(this.pixels, 64, 64, true);
          else
            this.carImage = Image.createRGBImage(this.tintedPixels, 64, 64, true);
        }
        else {
          // Off the swatch row tintStep goes 0, 10, 5, 0. pixels is then reloaded from the image
          // now shown, so a tint already applied becomes the new source.
          if (tintStep <= 0) {
            tintStep = 10;
          } else {
            tintStep -= 5;
          }
          this.carImage.getRGB(this.pixels, 0, 64, 0, 0, 64, 64);
          this.colorIndex = -1;
        }
        // Replacing the texture image on every press makes the preview show the new colour on the
        // next frame.
        this.carImage2D = new Image2D(Image2D.RGB, this.carImage);

        this.carTexture.setImage(this.carImage2D);
      }
      break;
    case -4:
      if (phase == 0) {
        scrollDirection = 1;
      } else if (phase == 1) {
      } else if (phase == 3) {
        if (colorRowY == 25 * (this.screenHeight >> 5) + 6) {
          // Stepping right from colorIndex 2 reaches 3: the sector-3 tint is computed, but the
          // original pixels are shown and colorIndex wraps to -1, matching the cursor wrap from 3s
          // to 0.
          colorCursorX += (this.screenWidth >> 4) + 5;
          if (colorCursorX > 3 * ((this.screenWidth >> 4) + 5)) {
            colorCursorX = 0;
          }
          this.colorIndex += 1;

          for (int i = this.pixels.length; i-- > 0; ) {
            this.hsv = rgbToHsv(this.pixels[i]);
            this.tintedPixels[i] = hsvToRgb(this.colorIndex, this.hsv[1], 
              this.hsv[2]);
          }

          if (this.colorIndex >= 3) {
            this.carImage = Image.createRGBImage(this.pixels, 64, 64, true);

            this.colorIndex = -1;
          }
          else {
            this.carImage = Image.createRGBImage(this.tintedPixels, 64, 64, true);
          }
        }
        else {
          // In this direction tintStep goes 0, 5, 10, 0.
          if (tintStep >= 10) {
            tintStep = 0;
          } else {
            tintStep += 5;
          }
          this.carImage.getRGB(this.pixels, 0, 64, 0, 0, 64, 64);
          this.colorIndex = -1;
        }
        this.carImage2D = new Image2D(Image2D.RGB, this.carImage);

        this.carTexture.setImage(this.carImage2D);
      }
      break;
    }
  }

  /**
   * Empty: all animation and polling in this class happen in paint.
   */
  public final void update(int keyState)
  {
  }

  /**
   * Only clears the 3D target; the car preview is drawn later by renderCarPreview during paint,
   * with its own viewport.
   */
  public final void render() {
    graphics3D.bindTarget(graphics);
    camera.apply();
    graphics3D.clear(background);
    graphics3D.releaseTarget();
  }

  /**
   * Draws one frame and runs the lobby's network steps. Each sending state writes its message once
   * and moves on at once. Receiving states poll their reader once per frame, so a null read just
   * means trying again next frame. The corner key label is drawn last.
   */
  public final void paint() {
    graphics.drawImage(this.backgroundImage, 0, 0, 0);
    hud.draw();

    // On screens wider than 200 the banner rises 4 per frame while at or below h-24 and the title
    // drops 13. With h 320 the title goes 0, 13, ..., 65 and stops once past 55, and the banner
    // goes from 320 to 292.
    if (this.screenWidth > 200) {
      if (this.bannerY >= this.screenHeight - 24) {
        this.bannerY -= 4;
      }
      if (this.titleY <= (this.screenHeight >> 2) - (this.screenHeight >> 4) - (this.screenHeight >> 6))
        this.titleY += 13;
    }
    else {
      // Narrower screens use smaller steps: the banner stops once below h-18, and the title moves
      // 9 at a time until past h/4 - 12.
      if (this.bannerY >= this.screenHeight - 18) {
        this.bannerY -= 4;
      }
      if (this.titleY <= (this.screenHeight >> 2) - 12) {
        this.titleY += 9;
      }
    }
    byte[] message;
    switch (state) {
    case 0:
      // Both role entries are drawn; a red bar 17 high sits behind entry 93 when hosting and
      // behind 94 when joining, following isHost as -1 and -2 toggle it.
      if (isHost) {
        graphics.setColor(16711680);
        graphics.fillRect((this.screenWidth >> 1) - (TextRenderer.textWidth(93) >> 1), 
          this.screenHeight >> 1, TextRenderer.textWidth(93), 17);
        TextRenderer.drawText(93, (this.screenWidth >> 1) - (TextRenderer.textWidth(93) >> 1), this.screenHeight >> 1);
        TextRenderer.drawText(94, (this.screenWidth >> 1) - (TextRenderer.textWidth(94) >> 1), 
          (this.screenHeight >> 1) + 20);
      }
      else {
        TextRenderer.drawText(93, (this.screenWidth >> 1) - (TextRenderer.textWidth(93) >> 1), this.screenHeight >> 1);
        graphics.setColor(16711680);
        graphics.fillRect((this.screenWidth >> 1) - (TextRenderer.textWidth(94) >> 1), 
          (this.screenHeight >> 1) + 20, TextRenderer.textWidth(94), 17);
        TextRenderer.drawText(94, (this.screenWidth >> 1) - (TextRenderer.textWidth(94) >> 1), 
          (this.screenHeight >> 1) + 20);
      }
      break;
    case 1:
      drawPhase();
      break;
    case 2:
      TextRenderer.drawText(95, (this.screenWidth >> 1) - (TextRenderer.textWidth(95) >> 1), this.screenHeight >> 1);

      break;
    case 3:
      TextRenderer.drawText(96, (this.screenWidth >> 1) - (TextRenderer.textWidth(96) >> 1), this.screenHeight >> 1);
      // Maps category and row to a track id: 67 gives 0 or 1, 69 gives 4 or 5, and 70 with the top
      // row gives 6. Category 70 with the bottom row matches no branch and leaves trackId as it
      // was.
      if ((trackCategory == 67) && (firstTrack))
        trackId = 0;
      else if ((trackCategory == 67) && (!firstTrack))
        trackId = 1;
      else if ((trackCategory == 69) && (firstTrack))
        trackId = 4;
      else if ((trackCategory == 69) && (!firstTrack))
        trackId = 5;
      else if ((trackCategory == 70) && (firstTrack)) {
        trackId = 6;
      }
      // Host message, three bytes in the order the joiner reads them in state 22. colorIndex -1
      // stays -1 through the byte cast, which the receiver's remoteColor != -1 test depends on.
      message = new byte[3];
      message[0] = ((byte)this.carIndex);
      message[1] = ((byte)this.colorIndex);
      message[2] = ((byte)trackId);

      Link.writer.write(message);

      // Leaving state 3 in the same frame means the message is written exactly once.
      state = 4;
      break;
    case 4:
      TextRenderer.drawText(97, (this.screenWidth >> 1) - (TextRenderer.textWidth(97) >> 1), this.screenHeight >> 1);

      // A null read keeps state 4. The reply is the joiner's two-byte car and colour message from
      // state 24.
      if ((message = Link.reader.read()) != null) {
        remoteCar = message[0];
        remoteColor = message[1];
        // The joiner's car goes into slot 112 and is tinted from its own untinted picture.
        Resources.loadCar(remoteCar, 112);
        this.carTexture = ((Mesh)((Group)Resources.getCarModel(112)).getChild(0)).getAppearance(0).getTexture(0);
        try
        {
          // Only indices 0, 4 and 5 have a picture; any other index leaves carImage as it was.
          switch (remoteCar) {
          case 0:
            this.carImage = Image.createImage("/2D/Car.png");
            break;
          case 4:
            this.carImage = Image.createImage("/3D/Cars/Champion_swift.png");
            break;
          case 5:
            this.carImage = Image.createImage("/3D/Cars/road_shark.png");
          }
        }
        catch (Exception e)
        {
        }

        this.carImage.getRGB(this.pixels, 0, 64, 
          0, 0, 64, 64);
        // Colour -1 means untinted, so carImage stays the plain picture.
        if (remoteColor != -1)
        {
          for (int i = this.pixels.length; i-- > 0; ) {
            this.hsv = rgbToHsv(this.pixels[i]);
            this.tintedPixels[i] = hsvToRgb(remoteColor, this.hsv[1], 
              this.hsv[2]);
          }

          this.carImage = Image.createRGBImage(this.tintedPixels, 64, 64, true);
        }
        this.carImage2D = new Image2D(Image2D.RGB, this.carImage);

        this.carTexture.setImage(this.carImage2D);
        state = 5;
      }

      break;
    case 5:
      // 65 tells the other player that the race can start
      message = new byte[1];

      message[0] = 65;

      Link.writer.write(message);

      // The joiner, polling in state 25, switches screens when it reads this byte.
      GameView.setScreen(6);
      break;
    case 21:
      TextRenderer.drawText(98, (this.screenWidth >> 1) - (TextRenderer.textWidth(98) >> 1), this.screenHeight >> 1);
      break;
    case 22:
      TextRenderer.drawText(99, (this.screenWidth >> 1) - (TextRenderer.textWidth(99) >> 1), this.screenHeight >> 1);

      // Reads the host's three bytes: car, colour and track. The host's car is rebuilt in slot 111
      // with the host's tint.
      if ((message = BluetoothLink.reader.read()) != null) {
        remoteCar = message[0];
        remoteColor = message[1];
        trackId = message[2];
        Resources.loadCar(remoteCar, 111);
        this.carTexture = ((Mesh)((Group)Resources.getCarModel(111)).getChild(0)).getAppearance(0).getTexture(0);
        try
        {
          switch (remoteCar) {
          case 0:
            this.carImage = Image.createImage("/2D/Car.png");
            break;
          case 4:
            this.carImage = Image.createImage("/3D/Cars/Champion_swift.png");
            break;
          case 5:
            this.carImage = Image.createImage("/3D/Cars/road_shark.png");
          }
        }
        catch (Exception e)
        {
        }

        this.carImage.getRGB(this.pixels, 0, 64, 
          0, 0, 64, 64);
        if (remoteColor != -1)
        {
          for (int i = this.pixels.length; i-- > 0; ) {
            this.hsv = rgbToHsv(this.pixels[i]);
            this.tintedPixels[i] = hsvToRgb(remoteColor, this.hsv[1], 
              this.hsv[2]);
          }

          this.carImage = Image.createRGBImage(this.tintedPixels, 64, 64, true);
        }
        this.carImage2D = new Image2D(Image2D.RGB, this.carImage);

        this.carTexture.setImage(this.carImage2D);
        // The joiner takes the same car model as the host and loads it, untinted, into its own
        // slot 112; only the colour is left to choose.
        this.carIndex = remoteCar;
        Resources.loadCar(this.carIndex, 112);
        this.carNode = new TransformNode(Resources.getCarModel(112));
        try {
          switch (this.carIndex) {
          case 0:
            this.carImage = Image.createImage("/2D/Car.png");
            break;
          case 4:
            this.carImage = Image.createImage("/3D/Cars/Champion_swift.png");
            break;
          case 5:
            this.carImage = Image.createImage("/3D/Cars/road_shark.png");
          }

          this.carImage.getRGB(this.pixels, 0, 64, 
            0, 0, 64, 64);
          // carTexture now points at the joiner's own car, so the colour keys in phase 3 recolour
          // that car, using the pixels read just above.
          this.carTexture = ((Mesh)((Group)this.carNode.node).getChild(0)).getAppearance(0).getTexture(0);
          this.carImage2D = new Image2D(Image2D.RGB, this.carImage);

          this.carTexture.setImage(this.carImage2D);
        }
        catch (Exception e)
        {
        }

        // Jumps straight to the colour step; states 1 and 23 share drawPhase and the confirm
        // handling.
        phase = 3;
        state = 23;
      }
      break;
    case 23:
      drawPhase();
      break;
    case 24:
      // Joiner reply: the car index copied from the host and the chosen colour; the host reads
      // these two bytes in state 4.
      message = new byte[2];
      message[0] = ((byte)this.carIndex);
      message[1] = ((byte)this.colorIndex);

      BluetoothLink.writer.write(message);

      state = 25;
      break;
    case 25:
      // Waits for the host's start byte; a read whose first byte differs is dropped and polling
      // goes on.
      if ((message = BluetoothLink.reader.read()) != null)
        if (message[0] == 65)
          GameView.setScreen(6);
      break;
    case 30:
      // Resets RaceScreen3's statics and closes whichever links exist before going back to screen
      // 1.
      RaceScreen3.subScreen = 0;
      RaceScreen3.phase = 0;
      RaceScreen3.state = 0;
      // server is null unless this device created the host link, client unless it searched.
      if (server != null) {
        server.close();
      }
      if (client != null) {
        client.close();
      }

      Resources.releaseAll();

      GameView.setScreen(1);
      state = 0;
      break;
    }

    // The corner label is 27 in the two waiting states, where the confirm key cancels, and 86
    // everywhere else.
    if ((state != 2) && (state != 21))
      TextRenderer.drawText(86, this.screenWidth - TextRenderer.textWidth(86) - 2, this.screenHeight - 14);
    else
      TextRenderer.drawText(27, this.screenWidth - TextRenderer.textWidth(27) - 2, this.screenHeight - 14);
  }

  /**
   * Drops every image, model and buffer reference. paint and handleKey dereference these fields,
   * so the screen must not be used after this call.
   */
  public final void dispose()
  {
    this.orTrackImage = null;
    this.outTrackImage = null;
    this.deveTrackImage = null;
    this.kinTrackImage = null;
    this.tCityTrackImage = null;
    this.arrowImage = null;
    this.mudTrackImage = null;
    this.f1Image = null;
    this.streetImage = null;
    this.backgroundImage = null;
    this.carImage = null;
    this.carNode = null;
    this.carTexture = null;
    this.carImage2D = null;
    this.pixels = null;
    this.tintedPixels = null;
    this.hsv = null;
  }

  /**
   * Draws the current selection phase for both host and joiner. Phases 0 and 3 also advance
   * blinkTimer, and phase 0 applies any pending carousel shift.
   */
  private void drawPhase()
  {
    switch (phase) {
    case 0:
      int i;
      // Arrows on both sides of the carousel are always drawn; the right one is the same 12x11
      // region, mirrored.
      graphics.drawImage(this.arrowImage, (this.screenWidth >> 1) - (this.screenWidth >> 3) - 7, 
        (this.screenHeight >> 1) + (this.screenHeight >> 3) + 7, 0);

      graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 2, 
        (this.screenWidth >> 1) + ((this.screenWidth >> 3) + 4), (this.screenHeight >> 1) + (this.screenHeight >> 3) + 7, 0);

      // While blinkTimer is 8 or more, a second copy of each arrow is drawn a few pixels further
      // out.
      if (blinkTimer >= 8) {
        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 3, 
          (this.screenWidth >> 1) + (this.screenWidth >> 3) + (this.screenWidth >> 6), (this.screenHeight >> 1) + (this.screenHeight >> 3) + 7, 0);

        graphics.drawImage(this.arrowImage, (this.screenWidth >> 1) - (this.screenWidth >> 3) - 9, (this.screenHeight >> 1) + (this.screenHeight >> 3) + 7, 0);
      }

      // Counts down to 0, then reloads 12 on the next frame.
      if (blinkTimer <= 0) {
        i = 12;
      } else {
        blinkTimer -= 1;
        i = blinkTimer;
      }
      blinkTimer = i;

      // Three category thumbnails sit at fixed spacing from the centre, all shifted by
      // scrollOffset, with labels 40, 42 and 43 under them.
      graphics.drawImage(this.mudTrackImage, (this.screenWidth >> 1) + scrollOffset - (
        (this.screenWidth >> 4) + 2), (this.screenHeight >> 1) + (this.screenHeight >> 3) + 2, 0);

      graphics.drawImage(this.f1Image, (this.screenWidth >> 1) + scrollOffset + ((this.screenWidth >> 2) - 2), (
        this.screenHeight >> 1) + (this.screenHeight >> 3) + 2, 0);

      graphics.drawImage(this.streetImage, (this.screenWidth >> 1) + scrollOffset + ((this.screenWidth >> 1) + (this.screenWidth >> 4) - 3), (this.screenHeight >> 1) + (this.screenHeight >> 3) + 2, 0);

      TextRenderer.drawText(40, (this.screenWidth >> 1) + scrollOffset - ((this.screenWidth >> 4) - 2), (this.screenHeight >> 1) + ((this.screenHeight >> 2) - (this.screenHeight >> 5) + 3));

      TextRenderer.drawText(42, (this.screenWidth >> 1) + scrollOffset + (this.screenWidth >> 2) + 10, (this.screenHeight >> 1) + ((this.screenHeight >> 2) - (this.screenHeight >> 5) + 3));

      TextRenderer.drawText(43, (this.screenWidth >> 1) + scrollOffset + (this.screenWidth >> 1) + (this.screenWidth >> 6), (this.screenHeight >> 1) + ((this.screenHeight >> 2) - (this.screenHeight >> 5) + 3));

      // Lowers the offset by s = (w>>2)+(w>>4), wrapping from the last position back to 0; with w
      // 240, s is 75 and the last position is -150. If the offset matches neither test, break
      // leaves scrollDirection set.
      if (scrollDirection == 1) {
        if (scrollOffset > -((this.screenWidth >> 1) + (this.screenWidth >> 3)))
          scrollOffset -= (this.screenWidth >> 2) + (this.screenWidth >> 4);
        else if (scrollOffset == -((this.screenWidth >> 1) + (this.screenWidth >> 3)))
          scrollOffset = 0;
        else
          break;
        scrollDirection = 0;
      }
      else if (scrollDirection == 2) {
        if (scrollOffset < 0)
          scrollOffset += (this.screenWidth >> 2) + (this.screenWidth >> 4);
        else if (scrollOffset == 0)
          scrollOffset = -((this.screenWidth >> 1) + (this.screenWidth >> 3));
        else
          break;
        scrollDirection = 0;
      }

      break;
    case 1:
      // The carousel offset becomes a category text id; an offset matching no branch keeps the
      // earlier trackCategory.
      if (scrollOffset == 0)
        trackCategory = 67;
      else if (scrollOffset == -((this.screenWidth >> 2) + (this.screenWidth >> 4)))
        trackCategory = 69;
      else if (scrollOffset == -((this.screenWidth >> 1) + (this.screenWidth >> 3))) {
        trackCategory = 70;
      }

      TextRenderer.drawText(trackCategory, 10, (this.screenHeight >> 2) - (this.screenHeight >> 6));

      // The highlight width always comes from text 75, whichever category is shown, and the
      // highlight is drawn at cursorY.
      graphics.drawRoundRect((this.screenWidth >> 1) - (TextRenderer.textWidth(75) >> 1) - 4, 
        this.cursorY, TextRenderer.textWidth(75) + 6, 17, 8, 8);

      if (trackCategory == 67) {
        TextRenderer.drawText(28, (this.screenWidth >> 1) - (TextRenderer.textWidth(28) >> 1), 
          (this.screenHeight >> 1) - (this.screenHeight >> 4));
        TextRenderer.drawText(29, (this.screenWidth >> 1) - (TextRenderer.textWidth(29) >> 1), 
          (this.screenHeight >> 1) + (this.screenHeight >> 4));
      }
      else if (trackCategory == 69) {
        TextRenderer.drawText(73, (this.screenWidth >> 1) - (TextRenderer.textWidth(73) >> 1), 
          (this.screenHeight >> 1) - (this.screenHeight >> 4));
        TextRenderer.drawText(74, (this.screenWidth >> 1) - (TextRenderer.textWidth(74) >> 1), 
          (this.screenHeight >> 1) + (this.screenHeight >> 4));
      }
      else if (trackCategory == 70) {
        // Category 70 lists one track, so only the top row has a label.
        TextRenderer.drawText(75, (this.screenWidth >> 1) - (TextRenderer.textWidth(75) >> 1), 
          (this.screenHeight >> 1) - (this.screenHeight >> 4));
      }

      break;
    case 2:
      // Shows the chosen track's map at the left and its texts at the right. Rows are offsets from
      // h/2 - h/8: labels 49, 50 and 52, plus texts 54, 55 and 53, which every track shares.
      graphics.setColor(16711680);

      TextRenderer.drawText(30, 20, (this.screenHeight >> 2) - 4);
      if ((trackCategory == 67) && (firstTrack)) {
        graphics.drawImage(this.orTrackImage, this.screenWidth >> 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);

        TextRenderer.drawText(28, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
        TextRenderer.drawText(51, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
        TextRenderer.drawText(54, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
        TextRenderer.drawText(55, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
        TextRenderer.drawText(53, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
      }
      else if ((trackCategory == 67) && (!firstTrack)) {
        graphics.drawImage(this.outTrackImage, this.screenWidth >> 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);

        TextRenderer.drawText(29, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
        TextRenderer.drawText(78, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
        TextRenderer.drawText(54, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
        TextRenderer.drawText(55, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
        TextRenderer.drawText(53, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
      }
      else if ((trackCategory == 69) && (firstTrack)) {
        graphics.drawImage(this.deveTrackImage, this.screenWidth >> 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);

        TextRenderer.drawText(73, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
        TextRenderer.drawText(80, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
        TextRenderer.drawText(54, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
        TextRenderer.drawText(55, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
        TextRenderer.drawText(53, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
      }
      else if ((trackCategory == 69) && (!firstTrack)) {
        graphics.drawImage(this.kinTrackImage, this.screenWidth >> 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);

        TextRenderer.drawText(74, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
        TextRenderer.drawText(79, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
        TextRenderer.drawText(54, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
        TextRenderer.drawText(55, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
        TextRenderer.drawText(53, (this.screenWidth >> 1) - 6, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
      }
      else if ((trackCategory == 70) && (firstTrack)) {
        graphics.drawImage(this.tCityTrackImage, this.screenWidth >> 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) - 4, 0);

        TextRenderer.drawText(75, (this.screenWidth >> 1) - 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 7);
        TextRenderer.drawText(51, (this.screenWidth >> 1) - 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 33);
        TextRenderer.drawText(54, (this.screenWidth >> 1) - 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 72);
        TextRenderer.drawText(55, (this.screenWidth >> 1) - 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 85);
        TextRenderer.drawText(53, (this.screenWidth >> 1) - 4, 
          (this.screenHeight >> 1) - (this.screenHeight >> 3) + 59);
      }
      TextRenderer.drawText(49, (this.screenWidth >> 1) - 4, (this.screenHeight >> 1) - (this.screenHeight >> 3) - 6);

      TextRenderer.drawText(50, (this.screenWidth >> 1) - 4, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 20);

      TextRenderer.drawText(52, (this.screenWidth >> 1) - 4, (this.screenHeight >> 1) - (this.screenHeight >> 3) + 46);

      break;
    case 3:
      // Recomputed each frame from carIndex; it sizes the grey box behind the car name.
      carNameId = 61 + this.carIndex;
      graphics.setColor(255, 255, 255);
      TextRenderer.drawText(31, 20, (this.screenHeight >> 2) - (this.screenHeight >> 6));

      graphics.setColor(255, 155, 0);

      // Orange frame around the area where renderCarPreview draws the 3D car.
      graphics.drawRect(1, (this.screenHeight >> 5) * 11, (this.screenWidth >> 1) + 2, 
        (this.screenHeight >> 5) * 12);

      graphics.setColor(6710886);

      graphics.fillRoundRect((this.screenWidth >> 1) + (this.screenWidth >> 5) - 2, 
        (this.screenHeight >> 5) * 23 + (this.screenHeight >> 4), 
        TextRenderer.textWidth(carNameId), 11, 10, 10);

      TextRenderer.drawText(61 + this.carIndex, (this.screenWidth >> 1) + (this.screenWidth >> 5), 
        (this.screenHeight >> 5) * 23 + (this.screenHeight >> 4) - 3);

      // Blinking arrows at both ends of the swatch row, shown only while on that row.
      if ((this.blinkTimer >= 8) && (this.colorRowY == 25 * (this.screenHeight >> 5) + 6)) {
        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 0, 
          (this.screenWidth >> 1) + 5, (this.screenHeight >> 5) * 25 + (this.screenHeight >> 4), 0);

        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 3, 
          this.screenWidth - 17, (this.screenHeight >> 5) * 25 + (this.screenHeight >> 4), 0);
      }

      graphics.setColor(16777215);

      // drawRect covers one pixel more than fillRect of the same size, so the right and bottom
      // edges of this white frame stay visible beside the selected swatch.
      graphics.drawRect((this.screenWidth >> 1) + (this.screenWidth >> 3) + this.colorCursorX, (this.screenHeight >> 5) * 25 + 
        (this.screenHeight >> 4) + 2, (this.screenWidth >> 5) + 3, (this.screenHeight >> 4) - (this.screenHeight >> 5));

      graphics.setColor(0, 0, 255);
      // Swatches from left to right: blue for the car's own colours (colorIndex -1), then red,
      // yellow and green for colorIndex 0, 1 and 2, each (w>>4)+5 apart.
      graphics.fillRect((this.screenWidth >> 1) + (this.screenWidth >> 3) + 0 * ((this.screenWidth >> 4) + 5), (
        this.screenHeight >> 5) * 25 + (this.screenHeight >> 4) + 2, (this.screenWidth >> 5) + 3, (
        this.screenHeight >> 4) - (this.screenHeight >> 5));

      graphics.setColor(255, 0, 0);
      graphics.fillRect((this.screenWidth >> 1) + (this.screenWidth >> 3) + 1 * ((this.screenWidth >> 4) + 5), (
        this.screenHeight >> 5) * 25 + (this.screenHeight >> 4) + 2, (this.screenWidth >> 5) + 3, (
        this.screenHeight >> 4) - (this.screenHeight >> 5));

      graphics.setColor(255, 255, 0);
      graphics.fillRect((this.screenWidth >> 1) + (this.screenWidth >> 3) + 2 * ((this.screenWidth >> 4) + 5), (
        this.screenHeight >> 5) * 25 + (this.screenHeight >> 4) + 2, (this.screenWidth >> 5) + 3, (
        this.screenHeight >> 4) - (this.screenHeight >> 5));

      graphics.setColor(0, 255, 0);
      graphics.fillRect((this.screenWidth >> 1) + (this.screenWidth >> 3) + 3 * ((this.screenWidth >> 4) + 5), (
        this.screenHeight >> 5) * 25 + (this.screenHeight >> 4) + 2, (this.screenWidth >> 5) + 3, (
        this.screenHeight >> 4) - (this.screenHeight >> 5));

      // Four labels, each with one of the first four trackStats values, in rows two thirty-seconds
      // of the height apart.
      TextRenderer.drawText(44, (this.screenWidth >> 1) + 10, (this.screenHeight >> 5) * 11);

      TextRenderer.drawNumber(this.trackStats[0], (this.screenWidth >> 1) + (this.screenWidth >> 3), 
        (this.screenHeight >> 5) * 12 + 2);

      TextRenderer.drawText(45, (this.screenWidth >> 1) + 10, (this.screenHeight >> 5) * 13 + 4);

      TextRenderer.drawNumber(this.trackStats[1], (this.screenWidth >> 1) + (this.screenWidth >> 2), 
        (this.screenHeight >> 5) * 14 + 6);

      TextRenderer.drawText(46, (this.screenWidth >> 1) + 10, (this.screenHeight >> 5) * 15 + 8);

      TextRenderer.drawNumber(this.trackStats[2], (this.screenWidth >> 1) + (this.screenWidth >> 2), 
        (this.screenHeight >> 5) * 16 + 10);

      TextRenderer.drawText(47, (this.screenWidth >> 1) + 10, (this.screenHeight >> 5) * 17 + 12);

      TextRenderer.drawNumber(this.trackStats[3], (this.screenWidth >> 1) + (this.screenWidth >> 2), 
        (this.screenHeight >> 5) * 18 + 14);

      if (this.blinkTimer <= 0)
        this.blinkTimer = 12;
      else {
        this.blinkTimer -= 1;
      }
      // Drawn after the 2D panel into the same Graphics, so the car appears inside the orange
      // frame.
      renderCarPreview();
    }
  }

  /**
   * Draws the player's car on each painted frame while phase is 3, calling rotate once per frame
   * before the two draws.
   */
  private void renderCarPreview()
  {
    if (phase == 3) {
      this.carNode.rotate(-1.0F, 0.0F, -1.0F, 0.0F);

      graphics3D.bindTarget(graphics);
      // Viewport x w/32, y 11 thirty-seconds of the height, w/2 wide and 16 thirty-seconds high;
      // at 240x320 that is 7, 110, 120, 160.
      graphics3D.setViewport(this.screenWidth >> 5, 11 * (this.screenHeight >> 5), this.screenWidth >> 1, 
        16 * (this.screenHeight >> 5));

      // Drawn twice: upright at y 0, then 9 units lower after a 180-degree turn about z. The
      // second 180-degree turn afterwards brings the node back before the next frame.
      this.carNode.setPosition(0.0F, 0.0F, -39.0F);
      this.carNode.render();
      this.carNode.setPosition(0.0F, -9.0F, -39.0F);
      this.carNode.rotate(180.0F, 0.0F, 0.0F, 1.0F);
      this.carNode.render();
      this.carNode.rotate(180.0F, 0.0F, 0.0F, 1.0F);
      graphics3D.releaseTarget();
    }
  }

  /**
   * Converts the low 24 bits (alpha ignored) to hue, saturation and value, each 0 to 1. For
   * example 0x804020 gives max 128 and min 32, so value is 128/255, about 0.502, and saturation is
   * 96/128 = 0.75. Callers here keep only saturation and value.
   */
  private static float[] rgbToHsv(int rgb)
  {
    float[] result = new float[3];
    int red = rgb >> 16 & 0xff;
    int green = rgb >> 8 & 0xff;
    int blue = rgb & 0xff;
    int max = red > green ? red : green;
    if (blue > max) {
      max = blue;
    }
    int min = red < green ? red : green;
    if (blue < min) {
      min = blue;
    }
    float value = max / 255.0F;
    float saturation;
    // Black (max 0) gets saturation 0 so there is no division by zero.
    if (max != 0) {
      saturation = (float)(max - min) / max;
    } else {
      saturation = 0.0F;
    }
    float hue;
    // Grey has max equal to min, so the divisions below would be by zero; hue is fixed at 0.
    if (saturation == 0.0F) {
      hue = 0.0F;
    } else {
      float redDistance = (float)(max - red) / (max - min);
      float greenDistance = (float)(max - green) / (max - min);
      float blueDistance = (float)(max - blue) / (max - min);
      float sector;
      // The largest channel picks the sixth of the wheel; pure green 0x00FF00 gives 2 + 1 - 1 = 2,
      // so hue is 2/6, one third.
      if (red == max) {
        sector = blueDistance - greenDistance;
      } else if (green == max) {
        sector = 2.0F + redDistance - blueDistance;
      } else {
        sector = 4.0F + greenDistance - redDistance;
      }
      // A negative result, when red is largest and green is below blue, wraps into 0 to 1.
      if ((hue = sector / 6.0F) < 0.0F) {
        hue += 1.0F;
      }
    }
    result[0] = hue;
    result[1] = saturation;
    result[2] = value;
    return result;
  }

  // the hue is taken as a colour wheel sector (0 to 5), not as a fraction
  private static int hsvToRgb(float hue, float saturation, float value)
  {
    // Alpha is always set to 0xFF, so tinted pixels come out opaque. Zero saturation returns grey
    // at the given value whatever the hue.
    int red = 0;
    int green = 0;
    int blue = 0;
    if (saturation == 0.0F) {
      int gray = (int)(value * 255.0F + 0.5F);
      blue = gray;
      green = gray;
      red = gray;
    } else {
      // With the whole-number hues used here the fraction is 0, so falling equals value and rising
      // equals low. Sector 0 then gives (v, low, low), red; 1 gives (v, v, low), yellow; 2 gives
      // (low, v, low), green. Example: 0x804020 with sector 0 becomes 0xFF802020.
      float sector = hue;
      float fraction = hue - (float)Math.floor(sector);
      float low = value * (1.0F - saturation);
      float falling = value * (1.0F - saturation * fraction);
      float rising = value * (1.0F - saturation * (1.0F - fraction));
      // Sectors outside 0 to 5, such as -1, reach default and give black with full alpha.
      switch ((int)sector) {
      case 0:
        red = (int)(value * 255.0F + 0.5F);
        green = (int)(rising * 255.0F + 0.5F);
        blue = (int)(low * 255.0F + 0.5F);
        break;
      case 1:
        red = (int)(falling * 255.0F + 0.5F);
        green = (int)(value * 255.0F + 0.5F);
        blue = (int)(low * 255.0F + 0.5F);
        break;
      case 2:
        red = (int)(low * 255.0F + 0.5F);
        green = (int)(value * 255.0F + 0.5F);
        blue = (int)(rising * 255.0F + 0.5F);
        break;
      case 3:
        red = (int)(low * 255.0F + 0.5F);
        green = (int)(falling * 255.0F + 0.5F);
        blue = (int)(value * 255.0F + 0.5F);
        break;
      case 4:
        red = (int)(rising * 255.0F + 0.5F);
        green = (int)(low * 255.0F + 0.5F);
        blue = (int)(value * 255.0F + 0.5F);
        break;
      case 5:
        red = (int)(value * 255.0F + 0.5F);
        green = (int)(low * 255.0F + 0.5F);
        blue = (int)(falling * 255.0F + 0.5F);
        break;
      default:
        break;
      }
    }
    return 0xff000000 | red << 16 | green << 8 | blue;
  }
}
