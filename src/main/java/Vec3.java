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
     * Components must match exactly, with no tolerance. The argument must be a Vec3 or the cast
     * throws.
     */
    public final boolean equals(Object obj) {
        Vec3 vec3_1_ = (Vec3) obj;
        if (vec3_1_.x == x && vec3_1_.y == y && vec3_1_.z == z) {
            return true;
        }
        return false;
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
        return "(" + x + ", " + z + ", " + y + ")";
    }
}
