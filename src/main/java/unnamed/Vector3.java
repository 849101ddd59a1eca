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
	 * Uses float ==, so -0.0 equals 0.0 and NaN components never match.
	 */
	public final boolean equals(Object obj) {
		Vector3 v = (Vector3) obj;
		return this.x == v.x && this.y == v.y && this.z == v.z;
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
