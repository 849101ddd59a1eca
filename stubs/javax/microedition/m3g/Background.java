/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
    /** 0xAARRGGBB */
    int color = 0x00000000;

    public Background() {
    }

    public void setColor(int argb) {
        color = argb;
    }
}
