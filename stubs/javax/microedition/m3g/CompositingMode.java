/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    int blending = 68;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        blending = mode;
    }
}
