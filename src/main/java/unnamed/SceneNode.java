/*
 * Wraps an M3G Node with its own 4x4 transform stored as 16 row-major floats, the layout
 * Transform.set and get use, so translation sits in elements 3, 7 and 11. Rotations copy the
 * matrix into one static Transform shared by all instances, post-multiply there and copy back,
 * while the setters write elements directly. render draws the node with that matrix through
 * BaseScreen.graphics3D and ignores any failure.
 */
package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class SceneNode {
  public static Transform transform = new Transform();
  
  public float[] matrix = new float[16];
  
  public Node node = null;
  
  /**
   * Both constructors start from the identity matrix; the node stays null with the no-argument
   * form.
   */
  public SceneNode(Node node) {
    this.node = node;
    this.matrix[0] = 1.0F;
    this.matrix[5] = 1.0F;
    this.matrix[10] = 1.0F;
    this.matrix[15] = 1.0F;
  }
  
  public SceneNode() {
    this.matrix[0] = 1.0F;
    this.matrix[5] = 1.0F;
    this.matrix[10] = 1.0F;
    this.matrix[15] = 1.0F;
  }
  
  public final void render() {
    try {
      transform.set(this.matrix);
      BaseScreen.graphics3D.render(this.node, transform);
    } catch (Exception exception) {}
  }
  
  public final void rotate(float angle, float axisX, float axisY, float axisZ) {
    transform.set(this.matrix);
    // Post-multiplying applies the rotation in the node's local frame, before its translation; the
    // angle is in degrees.
    transform.postRotate(angle, axisX, axisY, axisZ);
    transform.get(this.matrix);
  }
  
  public final void setTranslation(float x, float y, float z) {
    this.matrix[3] = x;
    this.matrix[7] = y;
    this.matrix[11] = z;
  }
  
  public final float getTranslationX() {
    return this.matrix[3];
  }
  
  public final float getTranslationZ() {
    return this.matrix[11];
  }
  
  public final float getElement(int index) {
    return this.matrix[index];
  }
  
  /**
   * Restores the upper-left 3x3 block to identity, keeping translation and the bottom row.
   */
  public final void resetRotation() {
    this.matrix[0] = 1.0F;
    this.matrix[5] = 1.0F;
    this.matrix[10] = 1.0F;
    this.matrix[1] = 0.0F;
    this.matrix[2] = 0.0F;
    this.matrix[4] = 0.0F;
    this.matrix[6] = 0.0F;
    this.matrix[8] = 0.0F;
    this.matrix[9] = 0.0F;
  }
  
  public final void rotateY(float angle) {
    transform.set(this.matrix);
    transform.postRotate(angle, 0.0F, 1.0F, 0.0F);
    transform.get(this.matrix);
  }
  
  public final void rotateYInverse(float angle) {
    transform.set(this.matrix);
    // Rotating about -Y equals rotating about +Y by the negated angle.
    transform.postRotate(angle, 0.0F, -1.0F, 0.0F);
    transform.get(this.matrix);
  }
  
  // Sets the x/z position and a rotation about the Y axis from its sine and cosine
  public final void setYRotation(float x, float z, float sin, float cos) {
    this.matrix[3] = x;
    this.matrix[11] = z;
    // Elements 1, 4, 5, 6 and 9 are left as they were, so the result is a pure Y rotation only if
    // they hold identity values; with sin 1 and cos 0, the +X axis maps to (0, 0, -1).
    this.matrix[8] = -sin;
    this.matrix[2] = sin;
    this.matrix[10] = cos;
    this.matrix[0] = cos;
  }
}
