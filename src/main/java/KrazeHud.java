/*
 * Draws an animated logo and two sliding screen strips on a given Graphics. The constructor loads
 * both strips once into static fields scaled to screen width, loads the tile image and sets the
 * start value of stripPos. Each animate call draws the logo tile and then black rectangles sized
 * from stripPos and scrollX, stepping through phases 0 to 8. draw moves the strips toward their
 * resting places. The animation state is static, so it carries over to later instances and is not
 * reset here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class to animate the hud
 */
public final class KrazeHud {

    // Size of the screen
    private int screenWidth = Resources.screenWidth;
    private int screenHeight = Resources.screenHeight;
    private Graphics graphics = null;
    
    // Animation state
    public static int stripPos = 0;
    public static int scrollX = 0;
    public static int phase = 0;
    /**
     * upY places downStrip, starting at the screen bottom; downY places upStrip, starting at the
     * top.
     */
    private int upY = screenHeight;
    private int downY = 0;

    private Image tileImage = null;
    public static Image upStrip = null;
    public static Image downStrip = null;
    public static boolean stripsLoaded = false;

    /**
     * Create a new Hud
     */
    public KrazeHud(Graphics gc) {
        // Scale and load up large strips for wide screens
        try {
            // Create the strips
            if (screenWidth > 200) {
                // Only load up the strips if needed
                if (upStrip == null) {
                    upStrip = Resources.scaleImage(Image.createImage("/2D/7s_upStrip.png"), Resources.screenWidth, 22);
                }
                
                if (KrazeHud.downStrip == null) {
                    KrazeHud.downStrip = Resources.scaleImage(Image.createImage("/2D/7s_downStrip.png"), Resources.screenWidth, 29);
                }
                
                // Phase 0 counts down from here in steps of 3, so from 45 it takes 12 calls to
                // reach 9.
                stripPos = 45;
                
            } else {
                // Starting at 15, phase 0 ends after two calls.
                stripPos = 15;

                if (upStrip == null) {
                    upStrip = Resources.scaleImage(Image.createImage("/2D/7s_upStrip.png"), Resources.screenWidth, 15);
                }
                
                if (KrazeHud.downStrip == null) {
                    KrazeHud.downStrip = Resources.scaleImage(Image.createImage("/2D/7s_downStrip.png"), Resources.screenWidth, 22);
                }
            }

            // A failed load is swallowed, leaving tileImage or a strip null.
            tileImage = Image.createImage("/2D/7s_krazetileOne.png");
            
        } catch (Exception e) {
        }

        graphics = gc;
    }

    /**
     * Do the hud animation
     */
    public final void animate() {
        // The 38 by 38 tile is redrawn at (5, 0) each frame and parts are covered in black, so
        // what shows depends only on this frame's rectangles.
        graphics.drawRegion(tileImage, 0, 0, 38, 38, 0, 0, 5, 0);
        graphics.setColor(0);
        graphics.fillRect(35, 25, 6, 7);
        switch (phase) {
            // The Top left corner moving down
            case 0:
                stripPos -= 3;
                graphics.fillRect(19, 32, stripPos, 10);
                graphics.fillRect(4, 18, 14, 25);
                graphics.fillRect(5, 6, 30, 12);
                graphics.fillRect(20, 18, 18, 14);
                
                if (stripPos <= 9) {
                    phase = 1;
                    stripPos = 25;
                }
                break;
                
            // The Top left corner moving up
            case 1:
                // From 25 the bar shrinks as 22, 19, 16, 13, 10, 7, moving on after six calls.
                stripPos -= 3;
                graphics.fillRect(4, 18, 14, stripPos);
                graphics.fillRect(5, 6, 30, 12);
                graphics.fillRect(20, 18, 18, 14);
                
                if (stripPos <= 9) {
                    phase = 2;
                    stripPos = 10;
                    scrollX = 5;
                }
                break;
                
            // The Top strip moving right
            case 2:
                scrollX += 3;
                
                // stripPos is held at 5 and not drawn here; the 50-wide bar slides from x 5 in
                // steps of 3 until 38, taking 11 calls.
                if (stripPos >= 5) {
                    stripPos = 5;
                } else {
                    stripPos++;
                }
                graphics.fillRect(scrollX, 6, 50, 12);
                
                if (scrollX >= 38) {
                    phase = 3;
                    stripPos = 19;
                }
                break;
                
            // The Bottom strip moving left
            case 3:
                // Drawn before the step, so the bar appears at 19, 16, 13 and 10.
                graphics.fillRect(stripPos, 32, 25, 10);
                
                stripPos -= 3;
                if (stripPos <= 9) {
                    phase = 4;
                    stripPos = 55;
                }
                break;
                
            // The Logo being squeezed up
            case 4:
                graphics.fillRect(12, 32, 24, 10);
                
                // The 67 by 13 logo strip from (37, 13) rises 3 per call; the test comes first, so
                // the call drawing at 31 switches to phase 5 at 32.
                graphics.drawRegion(tileImage, 37, 13, 67, 13, 0, stripPos, 18, 0);
                if (stripPos <= 32) {
                    phase = 5;
                    scrollX = 0;
                    stripPos = 32;
                } else {
                    stripPos -= 3;
                }
                break;
            
            // Extend the Top left corner building up the Kraze logo
            case 5:
                graphics.fillRect(12, 32, 24, 10);
                // The square grows from 14 to 20 tall at stripPos 20; once stripPos is 17 or less,
                // scrollX widens the top bar up to 30.
                if (stripPos > 20) {
                    graphics.fillRect(4, stripPos, 14, 14);
                } else {
                    graphics.fillRect(4, stripPos, 14, 20);
                }
                
                graphics.drawRegion(tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
                if (stripPos <= 17) {
                    if (scrollX >= 30) {
                        phase = 6;
                        stripPos = 15;
                        scrollX = 20;
                        graphics.fillRect(4, 18, 14, 25);
                        graphics.fillRect(5, 6, 30, 12);
                    } else {
                        scrollX += 3;
                    }
                } else {
                    stripPos -= 3;
                }
                
                graphics.fillRect(5, 6, scrollX, 12);
                break;
            
            case 6:
                // Retract the Top left corner back to start pos
                stripPos -= 3;
                graphics.drawRegion(tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
                graphics.fillRect(19, 32, stripPos, 10);
                graphics.fillRect(4, 18, 14, 25);
                graphics.fillRect(5, 6, 30, 12);
                graphics.fillRect(20, 18, 18, 14);
                
                if (stripPos <= 9) {
                    phase = 7;
                    stripPos = 25;
                    scrollX = 0;
                }
                break;
            
            case 7:
                // Finish the Logo image retracting the Top left corner
                graphics.drawRegion(tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
                // The height falls from 25 to -2, and fillRect draws nothing once it is not
                // positive; then scrollX slides the bar from 0 until 39 and phase 8 holds.
                graphics.fillRect(4, 18, 14, stripPos);
                graphics.fillRect(20, 18, 18, 14);
                if (stripPos <= 0) {
                    if (scrollX >= 38) {
                        phase = 8;
                    } else {
                        scrollX += 3;
                    }
                } else {
                    stripPos -= 3;
                }
                graphics.fillRect(scrollX, 6, 50, 12);
                break;
                
            case 8:
                graphics.drawRegion(tileImage, 37, 13, 67, 13, 0, 36, 18, 0);
                break;
        }
    }

    /**
     * Animates the top and bottom strips
     */
    public final void draw() {
        // On a 320-high wide screen upY steps by 4 from 320 to 292, and downY steps by 13 to 65,
        // since its limit is 80 - 20 - 5 = 55.
        graphics.drawImage(downStrip, 0, upY, 0);
        graphics.drawImage(upStrip, 0, downY, 0);
        if (screenWidth > 200) {
            if (upY >= screenHeight - 24) {
                upY -= 4;
            }
            if (downY <= (screenHeight >> 2) - (screenHeight >> 4) - (screenHeight >> 6)) {
                downY = downY + 13;
            }
        } else {
            if (upY >= screenHeight - 18) {
                upY -= 4;
            }

            // A 160-high narrow screen stops downY at 36, past the limit 28, and upY at 140.
            if (downY <= (screenHeight >> 2) - 12) {
                downY = downY + 9;
            }
        }
    }
}
