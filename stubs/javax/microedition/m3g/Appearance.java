/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /** Number of texture units kept. */
    static final int TEXTURE_UNITS = 4;

    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }
}
