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

    private Vec3(float f1, float f2, float f3) {
        x = f1;
        y = f2;
        z = f3;
    }

    /**
     * Components must match exactly, with no tolerance. Null or any other type is not equal.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof Vec3)) {
            return false;
        }
        Vec3 vec3_1_ = (Vec3) obj;
        if (vec3_1_.x == x && vec3_1_.y == y && vec3_1_.z == z) {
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
     * Adds v times f to each component: (1, 2, 3) plus (2, 0, 0) scaled by 0.5 gives (2, 2, 3).
     */
    public final void addScaled(Vec3 vec3_1_, float f) {
        x += vec3_1_.x * f;
        y += vec3_1_.y * f;
        z += vec3_1_.z * f;
    }

    public final void scale(float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    public final String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
