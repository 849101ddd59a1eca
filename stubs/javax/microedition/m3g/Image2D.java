/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Keeps the format, size and source image; pixels read by Loader are not kept. */
public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    int format;
    int width, height;
    Image image;

    /** image must be an lcdui Image. */
    public Image2D(int format, Object image) {
        this.image = (Image) image;
        this.format = format;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    Image2D() {
    }
}
