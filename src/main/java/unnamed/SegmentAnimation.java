/*
 * Draws an intro sequence: two strip images slide in from the screen edges while a tile image is
 * uncovered piece by piece as black rectangles shrink or move. updateFrame is a state machine
 * whose stage, progress and sweep are static, so its state outlives any instance; the constructor
 * sets progress for the screen size but leaves stage unchanged. Each call draws one frame on the
 * Graphics given to the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SegmentAnimation {
  private int screenWidth = ImageUtil.screenWidth;
  
  private int screenHeight = ImageUtil.screenHeight;
  
  private Graphics graphics = null;
  
  public static int progress = 0;
  
  public static int sweep = 0;
  
  public static int stage = 0;
  
  private int downStripY = this.screenHeight;
  
  private int upStripY = 0;
  
  private Image tileImage = null;
  
  public static Image upStrip = null;
  
  public static Image downStrip = null;
  
  public static boolean shown = false;
  
  public SegmentAnimation(Graphics graphics) {
    try {
      // Screens wider than 200 pixels get taller strips (22 and 29 rows instead of 15 and 22) and
      // a stage 0 start of 45 instead of 15.
      if (this.screenWidth > 200) {
        if (upStrip == null)
          upStrip = ImageUtil.resize(Image.createImage("/2D/7s_upStrip.png"), ImageUtil.screenWidth, 22); 
        if (downStrip == null)
          downStrip = ImageUtil.resize(Image.createImage("/2D/7s_downStrip.png"), ImageUtil.screenWidth, 29); 
        progress = 45;
      } else {
        progress = 15;
        if (upStrip == null)
          upStrip = ImageUtil.resize(Image.createImage("/2D/7s_upStrip.png"), ImageUtil.screenWidth, 15); 
        if (downStrip == null)
          downStrip = ImageUtil.resize(Image.createImage("/2D/7s_downStrip.png"), ImageUtil.screenWidth, 22); 
      } 
      this.tileImage = Image.createImage("/2D/7s_krazetileOne.png");
    } catch (Exception exception) {}
    this.graphics = graphics;
  }
  
  // Advances the tile animation by one step; black rectangles progressively uncover the tile
  public final void updateFrame() {
    this.graphics.drawRegion(this.tileImage, 0, 0, 38, 38, 0, 0, 5, 0);
    this.graphics.setColor(0);
    this.graphics.fillRect(35, 25, 6, 7);
    switch (stage) {
      // From 45 the shrinking bar reaches 9 after 12 frames (45 - 3·12); from 15 it takes 2.
      case 0:
        progress -= 3;
        this.graphics.fillRect(19, 32, progress, 10);
        this.graphics.fillRect(4, 18, 14, 25);
        this.graphics.fillRect(5, 6, 30, 12);
        this.graphics.fillRect(20, 18, 18, 14);
        if (progress <= 9) {
          stage = 1;
          progress = 25;
        } 
        break;
      // progress runs 22, 19, …, 7 over 6 frames, shortening the left block.
      case 1:
        progress -= 3;
        this.graphics.fillRect(4, 18, 14, progress);
        this.graphics.fillRect(5, 6, 30, 12);
        this.graphics.fillRect(20, 18, 18, 14);
        if (progress <= 9) {
          stage = 2;
          progress = 10;
          sweep = 5;
        } 
        break;
      // sweep runs 8, 11, …, 38 over 11 frames, moving the top bar right; progress is not drawn in
      // this stage.
      case 2:
        sweep += 3;
        if (progress >= 5) {
          progress = 5;
        } else {
          progress++;
        } 
        this.graphics.fillRect(sweep, 6, 50, 12);
        if (sweep >= 38) {
          stage = 3;
          progress = 19;
        } 
        break;
      case 3:
        this.graphics.fillRect(progress, 32, 25, 10);
        progress -= 3;
        if (progress <= 9) {
          stage = 4;
          progress = 55;
        } 
        break;
      // The tile slice slides up from y 55 by 3 per frame, is drawn at 31 last, and stage 5 starts
      // at 32.
      case 4:
        this.graphics.fillRect(12, 32, 24, 10);
        this.graphics.drawRegion(this.tileImage, 37, 13, 67, 13, 0, progress, 18, 0);
        if (progress <= 32) {
          stage = 5;
          sweep = 0;
          progress = 32;
        } else {
          progress -= 3;
        } 
        break;
      // progress drops from 32 to 17 in 5 frames, then sweep grows by 3 to 30 over 10 frames,
      // widening the top bar.
      case 5:
        this.graphics.fillRect(12, 32, 24, 10);
        if (progress > 20) {
          this.graphics.fillRect(4, progress, 14, 14);
        } else {
          this.graphics.fillRect(4, progress, 14, 20);
        } 
        this.graphics.drawRegion(this.tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
        if (progress <= 17) {
          if (sweep >= 30) {
            stage = 6;
            progress = 15;
            sweep = 20;
            this.graphics.fillRect(4, 18, 14, 25);
            this.graphics.fillRect(5, 6, 30, 12);
          } else {
            sweep += 3;
          } 
        } else {
          progress -= 3;
        } 
        this.graphics.fillRect(5, 6, sweep, 12);
        break;
      case 6:
        progress -= 3;
        this.graphics.drawRegion(this.tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
        this.graphics.fillRect(19, 32, progress, 10);
        this.graphics.fillRect(4, 18, 14, 25);
        this.graphics.fillRect(5, 6, 30, 12);
        this.graphics.fillRect(20, 18, 18, 14);
        if (progress <= 9) {
          stage = 7;
          progress = 25;
          sweep = 0;
        } 
        break;
      case 7:
        this.graphics.drawRegion(this.tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
        this.graphics.fillRect(4, 18, 14, progress);
        this.graphics.fillRect(20, 18, 18, 14);
        // progress steps 25, 22, …, 1, -2; a height at or below zero draws nothing, then sweep
        // runs 0 to 39 in 13 frames.
        if (progress <= 0) {
          if (sweep >= 38) {
            stage = 8;
          } else {
            sweep += 3;
          } 
        } else {
          progress -= 3;
        } 
        this.graphics.fillRect(sweep, 6, 50, 12);
        break;
      // Stays here, drawing only the tile slice, unless stage is changed from outside.
      case 8:
        this.graphics.drawRegion(this.tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
        break;
    } 
  }
  
  // Draws both strips and slides them toward their resting positions
  public final void drawStrips() {
    this.graphics.drawImage(downStrip, 0, this.downStripY, 0);
    this.graphics.drawImage(upStrip, 0, this.upStripY, 0);
    if (this.screenWidth > 200) {
      // On a 320-pixel-high screen downStripY goes 320, 316, …, 296 and stops at 292.
      if (this.downStripY >= this.screenHeight - 24)
        this.downStripY -= 4; 
      // For height 320 the limit is 80 - 20 - 5 = 55, so upStripY goes 0, 13, 26, 39, 52 and stops
      // at 65.
      if (this.upStripY <= (this.screenHeight >> 2) - (this.screenHeight >> 4) - (this.screenHeight >> 6))
        this.upStripY += 13; 
    } else {
      // For height 160 downStripY stops at 140, and upStripY, limited at 28, stops at 36.
      if (this.downStripY >= this.screenHeight - 18)
        this.downStripY -= 4; 
      if (this.upStripY <= (this.screenHeight >> 2) - 12)
        this.upStripY += 9; 
    } 
  }
}
