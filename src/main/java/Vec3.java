/**
 * Vector in 3D
 */
public final class Vec3 {

    public float x;
    public float y;
    private float z;

    public Vec3() {
        this(0.0f, 0.0f, 0.0f);
    }

    private Vec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Components must match exactly, with no tolerance. Null or any other type is not equal.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof Vec3)) {
            return false;
        }
        Vec3 other = (Vec3) obj;
        if (other.x == x && other.y == y && other.z == z) {
            return true;
        }
        return false;
    }

    /**
     * Equal vectors give equal codes: adding 0.0f turns -0.0 into 0.0, which equals treats alike.
     */
    public final int hashCode() {
        return Float.floatToIntBits(x + 0.0f) ^ 31 * Float.floatToIntBits(y + 0.0f) ^ 961 * Float.floatToIntBits(z + 0.0f);
    }

    /**
     * Adds v times factor to each component: (1, 2, 3) plus (2, 0, 0) scaled by 0.5 gives (2, 2, 3).
     */
    public final void addScaled(Vec3 v, float factor) {
        x += v.x * factor;
        y += v.y * factor;
        z += v.z * factor;
    }

    public final void scale(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public final String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
