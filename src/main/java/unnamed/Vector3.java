package unnamed;

public final class Vector3 {
	public float x;
	private float y;
	public float z;

	public Vector3() {
		this(0, 0, 0);
	}

	private Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Uses float ==, so -0.0 equals 0.0 and NaN components never match. Null or any other type is
	 * not equal.
	 */
	public final boolean equals(Object obj) {
		if (!(obj instanceof Vector3)) {
			return false;
		}
		Vector3 v = (Vector3) obj;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}

	/**
	 * Equal vectors give equal codes: adding 0.0f turns -0.0 into 0.0, which equals treats alike.
	 */
	public final int hashCode() {
		return Float.floatToIntBits(this.x + 0.0f) ^ 31 * Float.floatToIntBits(this.y + 0.0f) ^ 961 * Float.floatToIntBits(this.z + 0.0f);
	}

	/**
	 * Example: (1,2,3) plus (2,0,0) scaled by 0.5 gives (2,2,3).
	 */
	public final void addScaled(Vector3 v, float s) {
		this.x += (v.x * s);
		this.y += (v.y * s);
		this.z += (v.z * s);
	}

	public final void scale(float s) {
		this.x *= s;
		this.y *= s;
		this.z *= s;
	}

	public final String toString() {
		StringBuffer s = new StringBuffer();
		s.append("(").append(this.x).append(", ").append(this.y).append(", ").append(this.z).append(")");
		return s.toString();
	}
}
