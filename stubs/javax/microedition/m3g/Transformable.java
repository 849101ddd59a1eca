/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
    final Transform orientation = new Transform();
    final Transform transform = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z) {
        translation[0] += x;
        translation[1] += y;
        translation[2] += z;
    }

    /** Orientation = orientation * R(angle, axis), angle in degrees. */
    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    /** Copies the matrix; null sets identity. */
    public void setTransform(Transform source) {
        if (source == null) {
            transform.setIdentity();
        } else {
            float[] values = new float[16];
            source.get(values);
            transform.set(values);
        }
    }
}
