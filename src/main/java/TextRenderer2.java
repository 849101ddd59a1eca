/*
 * Draws text and numbers by copying glyph rectangles out of one font image onto the Graphics given
 * to the constructor. Three parallel tables indexed by glyph number give each glyph's cell origin
 * in the image and its drawn width, and every drawing and measuring method reads those same
 * tables. The constructor loads the image and reads all pre-encoded lines into memory once, so
 * drawText, drawTextBlock and textWidth only take a line number. The two width methods let callers
 * centre or right-align text before drawing it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font renderer.
 *
 * The font image is a grid of 12 x 12 glyph cells, each 11x17 pixels.
 * glyphX/glyphY hold the cell origins and glyphWidth the visible width
 * of every glyph. Each glyph advances the cursor by its width plus 1 pixel.
 *
 * Text lines are loaded from "/7s_En.dat" as sequences of glyph indices,
 * each line terminated by -1. Glyph 0 separates words and the digits
 * start at glyph 16.
 */
public final class TextRenderer2
{
    /**
     * Stays null if the image fails to load; the looping draw methods then catch the exception for
     * each glyph and still advance the cursor.
     */
    private Image       fontImage;
    private byte[]      glyphX;
    private short[]     glyphY;
    private byte[]      glyphWidth;
    private short[][]   lines;
    private Graphics    graphics    = null;

    public TextRenderer2(Graphics g)
    {
        this.fontImage  = null;
        // All three tables hold 144 entries, one per cell of a 12 by 12 grid, so valid glyph
        // indices are 0 to 143; glyph n sits at column n % 12 and row n / 12, e.g. glyph 26 at x
        // 22, y 34.
        this.glyphX     = new byte[] { 0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
                                       0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
                                       0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
                                       0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
                                       0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,
                                       0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121,    0, 11, 22, 33, 44, 55, 66, 77, 88, 99, 110, 121 };

        this.glyphY     = new short[] { 0,   0,  0,  0,  0,   0,   0,   0,   0,   0,   0,   0,   17,  17, 17, 17, 17,  17,   17,   17,   17,  17,  17,   17,
                                        34, 34, 34, 34, 34,  34,  34,  34,  34,  34,  34,  34,  51,  51, 51, 51, 51,  51,   51,   51,   51,  51,  51,   51,
                                        68, 68, 68, 68, 68,  68,  68,  68,  68,  68,  68,  68,  85,  85, 85, 85, 85,  85,   85,   85,   85,  85,  85,   85,
                                        102, 102, 102, 102, 102,  102,  102,  102,  102,  102,  102,  102,  119,  119, 119, 119, 119,  119,   119,   119,   119,  119,  119,   119,
                                        136, 136, 136, 136, 136,  136,  136,  136,  136,  136,  136,  136,  153,  153, 153, 153, 153,  153,   153,   153,   153,  153,  153,   153,
                                        170, 170, 170, 170, 170,  170,  170,  170,  170,  170,  170,  170,  187,  187, 187, 187, 187,  187,   187,   187,   187,  187,  187,   187 };

        this.glyphWidth = new byte[]
        {
            3, 3, 5, 7, 7, 9, 9, 3, 5, 5, 5, 7, 3, 4, 3, 5, 7, 5, 7, 7, 8, 7, 7, 7, 7, 7, 3, 3, 6, 7, 6, 8,
            11, 9, 7, 7, 7, 7, 6, 8, 7, 3, 6, 8, 7, 9, 7, 8, 7, 8, 8, 7, 7, 7, 9, 11, 9, 9, 8, 4, 5, 4, 8, 4, 6, 6, 6,
            6, 6, 5, 6, 6, 3, 4, 6, 3, 9, 6, 6, 6, 6, 4, 6, 5, 6, 7, 9, 7, 7, 7, 5, 3, 5, 9, 9, 6, 9, 9, 9, 9, 7, 7, 7,
            8, 7, 4, 4, 7, 5, 7, 8, 8, 8, 8, 7, 7, 7, 7, 9, 7, 6, 6, 7, 6, 6, 6, 6, 7, 6, 4, 4, 7, 5, 6, 6, 6, 7, 6, 6,
            6, 7, 6, 7, 3
        };

        this.lines = new short[121][];
        try
        {
            this.fontImage = Image.createImage("/7s_Font.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        this.loadLines();
        this.graphics = g;
    }

    private void loadLines()
    {
        InputStream is = null;
        DataInputStream dis = null;

        try
        {
            is = this.getClass().getResourceAsStream("/7s_En.dat");
            dis = new DataInputStream(is);

            // One scratch buffer is reused for every line, so a line may hold at most 320 glyphs;
            // a longer one overflows it and the exception ends loading.
            short[] line = new short[320];

            for(int i = 0; i < 121; ++i)
            {
                int pos = 0;

                do
                {
                    // readShort reads two bytes big-endian; running out of data throws
                    // EOFException, which the outer catch only logs, leaving the remaining lines
                    // null.
                    short c = dis.readShort();

                    if(c != -1)
                    {
                        line[pos++] = c;
                    }
                    else
                    {
                        // Copying out of the shared buffer gives each line its own array of exact
                        // length: three glyphs followed by -1 yield a three-element array, and an
                        // immediate -1 yields an empty line.
                        this.lines[i] = new short[pos];
                        System.arraycopy(line, 0, this.lines[i], 0, pos);
                        break;
                    }
                }
                while(true);
            }

            dis.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws a pre-encoded line of text at (x, y).
     *
     * @param line Index into the preloaded lines array.
     * @param x    Left edge in screen pixels.
     * @param y    Top edge in screen pixels.
     */
    public final void drawText(int line, int x, int y)
    {
        for(int i = 0; i < this.lines[line].length; ++i)
        {
            int c = this.lines[line][i];

            try
            {
                // The source region is the cell origin, the glyph's own width and the full
                // 17-pixel cell height; transform 0 draws it unrotated and anchor 0 counts as
                // top-left.
                this.graphics.drawRegion(this.fontImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], 17, 0, x, y, 0);
            }
            catch (Exception ex){}
            finally
            {
                // Advancing in finally keeps later glyphs in place even when a draw fails; widths
                // 3 and 7 put the second glyph at x + 4 and the next one at x + 12.
                x += this.glyphWidth[c] + 1;
            }
        }
    }

    /**
     * Draws a line with automatic word wrapping. When a space glyph (0)
     * is encountered at a position where the next word would exceed the
     * right margin, the cursor wraps to x=0 and moves down by 14px.
     *
     * @param line Index into the preloaded lines array.
     * @param x    Left edge in screen pixels.
     * @param y    Top edge in screen pixels.
     */
    public final void drawTextBlock(int line, int x, int y)
    {
        for(int i = 0; i < this.lines[line].length; ++i)
        {
            int c = this.lines[line][i];

            try
            {
                this.graphics.drawRegion(this.fontImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], 17, 0, x, y, 0);
            }
            catch (Exception ex){}
            finally
            {
                x += this.glyphWidth[c] + 1;
            }

            // Wrapping is decided only right after a space glyph, so the first word is never moved
            // and a word wider than the screen is not split.
            if(c == 0)
            {
                // Starts from x, which already includes the space just drawn, and adds each
                // following glyph's width plus 1 up to the next space or the end of the line.
                int wordWidth = x;
                int chars = i + 1;

                while(chars < this.lines[line].length && this.lines[line][chars] != 0) // position after the next word
                {
                    wordWidth += this.glyphWidth[this.lines[line][chars++]] + 1;
                }

                // Example with a screen width of 176: x at 160 after the space and a next word of
                // widths 7 and 7 gives 176, which reaches 174, so the line wraps.
                if(wordWidth >= Resources.screenWidth - 2)
                {
                    // The cursor goes back to column 0 rather than to the starting x, and rows are
                    // 14 pixels apart, closer than the 17-pixel cell height.
                    x = 0;
                    y += 14;
                }
            }
        }
    }

    /**
     * Returns the pixel width of a pre-encoded line (right-to-left sum).
     *
     * @param line Index into the preloaded lines array.
     */
    public final int textWidth(int line)
    {
        int w = 0;

        for(int i = this.lines[line].length - 1; i >= 0; --i)
        {
            // Every glyph adds its width plus the 1-pixel gap, the last one included, so the total
            // ends with a trailing gap; widths 3 and 5 give 10.
            w += this.glyphWidth[this.lines[line][i]] + 1;
        }

        return w;
    }

    /**
     * Draws a decimal number right-aligned at (x, y). The x parameter is
     * the right edge of the number; each digit is drawn leftward.
     *
     * @param n    The number to draw.
     * @param x    Right edge in screen pixels.
     * @param y    Top edge in screen pixels.
     */
    public final void drawNumber(int n, int x, int y)
    {
        do
        {
            // Digits come out least significant first and map to glyphs 16 to 25; the do-while
            // draws a lone zero for n = 0, and n must not be negative, since -5 % 10 is -5 and
            // would pick glyph 11.
            int glyph = (n % 10) + 16;
            n /= 10;

            // x moves left before each draw, so every digit ends where the previous one began; for
            // 205 the digits 5, 0 and 2 are placed right to left, and x finishes at the number's
            // left edge.
            x -= this.glyphWidth[glyph] + 1;
            try
            {
                this.graphics.drawRegion(this.fontImage, this.glyphX[glyph], this.glyphY[glyph], this.glyphWidth[glyph], 17, 0, x, y, 0);
            }
            catch (Exception ex){}

        } while (n > 0);
    }

    /**
     * Draws raw byte indices as glyphs (left-to-right).
     *
     * @param words Array of glyph indices.
     * @param x     Left edge in screen pixels.
     * @param y     Top edge in screen pixels.
     * @param l     Number of bytes to draw from the start of the array.
     */
    public final void drawText(byte[] words, int x, int y, int l)
    {
        for(int i = 0; i < l; ++i)
        {
            byte c = words[i];
            try
            {
                this.graphics.drawRegion(this.fontImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], 17, 0, x, y, 0);
            }
            catch (Exception ex){}
            finally
            {
                x += this.glyphWidth[c] + 1;
            }
        }
    }

    /**
     * Returns the pixel width of the first {@code l} bytes in a byte array.
     */
    public final int textWidth(byte[] words, int l)
    {
        int w = 0;

        for(int i = l - 1; i >= 0; --i)
        {
            w += this.glyphWidth[words[i]] + 1;
        }

        return w;
    }

    /**
     * Draws a single glyph by index.
     */
    public final void drawGlyph(int index, int x, int y)
    {
        // Unlike the looping methods, this has no catch, so a failed draw, for example with a null
        // image, reaches the caller.
        this.graphics.drawRegion(this.fontImage, this.glyphX[index], this.glyphY[index], this.glyphWidth[index], 17, 0, x, y, 0);
    }

    /**
     * Returns a glyph's drawn width, without the 1-pixel gap the drawing methods add.
     */
    public final int glyphWidth(int c)
    {
        return this.glyphWidth[c];
    }

    /**
     * Draws a time value as two minute digits, the separator glyph 26 and
     * two second digits, right-aligned at (x, y). Digits advance a fixed
     * 8px, the separator 5px. Uses a 16px height for the glyph cells.
     *
     * @param time Time in milliseconds.
     * @param x    Right edge in screen pixels.
     * @param y    Top edge in screen pixels.
     */
    public final void drawTime(int time, int x, int y)
    {
        // Integer division drops the milliseconds: 125999 ms becomes 125 s, which gives 2 minutes
        // and 5 seconds.
        time /= 1000; // only up to seconds
        int minutes = time / 60;
        time %= 60; // seconds
        int glyph01 = (time % 10) + 16; time /= 10;

        // Each digit takes a fixed 8-pixel slot whatever its own width, so the time keeps a steady
        // footprint that spans 37 pixels to the left of x.
        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph01], this.glyphY[glyph01], this.glyphWidth[glyph01], 16, 0, x, y, 0);
        int glyph02 = (time % 10) + 16;
        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph02], this.glyphY[glyph02], this.glyphWidth[glyph02], 16, 0, x, y, 0);

        x -= 5;
        this.graphics.drawRegion(this.fontImage, this.glyphX[26], this.glyphY[26], this.glyphWidth[26], 16, 0, x, y, 0);

        // Only two minute digits are shown: 123 minutes draws as 23, because the tens glyph is
        // taken modulo 10.
        int glyph1 = (minutes % 10) + 16; minutes /= 10;
        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph1], this.glyphY[glyph1], this.glyphWidth[glyph1], 16, 0, x, y, 0);

        int glyph0 = (minutes % 10) + 16;
        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph0], this.glyphY[glyph0], this.glyphWidth[glyph0], 16, 0, x, y, 0);
    }

    /**
     * Draws two single digits separated by glyph 15, right-aligned.
     * Digits advance a fixed 8px, the separator 5px.
     *
     * @param time1 Left digit.
     * @param time2 Right digit.
     * @param x     Right edge in screen pixels.
     * @param y     Top edge in screen pixels.
     */
    public final void drawNumber(int time1, int time2, int x, int y)
    {
        // No modulo is applied here, so both arguments must be 0 to 9 to land on digit glyphs;
        // time1 2 and time2 7 draw glyph 23 at x - 8, the separator at x - 13 and glyph 18 at x -
        // 21.
        int glyph01 = time2 + 16;

        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph01], this.glyphY[glyph01], this.glyphWidth[glyph01], 16, 0, x, y, 0);
        x -= 5;
        this.graphics.drawRegion(this.fontImage, this.glyphX[15], this.glyphY[15], this.glyphWidth[15], 16, 0, x, y, 0);

        int glyph1 = time1 + 16;
        x -= 8;
        this.graphics.drawRegion(this.fontImage, this.glyphX[glyph1], this.glyphY[glyph1], this.glyphWidth[glyph1], 16, 0, x, y, 0);
    }
}
