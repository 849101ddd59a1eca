/*
 * Wraps a scene Node with a 4x4 matrix in the row-major order Transform.set and get use, so
 * elements 3, 7 and 11 hold the translation. Both constructors start from identity. Rotations copy
 * the matrix into the static tempTransform, rotate it and copy it back, so every instance shares
 * that scratch object and calls must not overlap across threads. render hands the node and matrix
 * to GameCanvas2's Graphics3D and drops any exception.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * A node with its own transform matrix
 */
public class TransformNode {

    protected static Transform tempTransform = new Transform();
    protected float[] matrix = new float[16];
    protected Node node = null;

    public TransformNode(Node n) {
        node = n;
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    public TransformNode() {
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[15] = 1.0f;
    }

    public final void render() {
        try {
            tempTransform.set(matrix);
            GameCanvas2.graphics3D.render(node, tempTransform);
        } catch (Exception e) {
        }
    }

    /**
     * Angles are in degrees, as postRotate takes them, applied after the existing rotation.
     */
    public final void rotate(float angle, float x, float y, float z) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, x, y, z);
        tempTransform.get(matrix);
    }

    public final void setPosition(float x, float y, float z) {
        matrix[3] = x;
        matrix[7] = y;
        matrix[11] = z;
    }

    public final float getX() {
        return matrix[3];
    }

    public final float getZ() {
        return matrix[11];
    }

    public final float getMatrixElement(int pos) {
        return matrix[pos];
    }

    /**
     * Resets the 3x3 rotation part to identity and keeps the translation.
     */
    public final void stop() {
        matrix[0] = 1.0f;
        matrix[5] = 1.0f;
        matrix[10] = 1.0f;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[4] = 0.0f;
        matrix[6] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
    }

    public final void rotateY(float angle) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, 0.0f, 1.0f, 0.0f);
        tempTransform.get(matrix);
    }

    /**
     * Rotating about the negated axis turns by -angle degrees.
     */
    public final void rotateNegY(float angle) {
        tempTransform.set(matrix);
        tempTransform.postRotate(angle, 0.0f, -1.0f, 0.0f);
        tempTransform.get(matrix);
    }

    /**
     * Writes a yaw with cos and sin (m0 = m10 = cos, m2 = sin, m8 = -sin) together with the
     * x and z translation. Elements 1, 4, 5, 6 and 9 are left as they are.
     */
    public final void setLinearTerms(float x, float z, float sin, float cos) {
        matrix[3] = x;
        matrix[11] = z;
        matrix[8] = -sin;
        matrix[2] = sin;
        matrix[10] = cos;
        matrix[0] = cos;
    }
}
