/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_REPLACE = 228;

    Image2D image;
    int blending = 227;

    Texture2D() {
    }

    public Texture2D(Image2D image) {
        setImage(image);
    }

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
