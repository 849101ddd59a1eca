/*
 * Drives a chase camera for the M3G scene. matrix is a row-major 4x4 transform handed to
 * Transform.set: elements 3, 7 and 11 hold the camera position, and its first three columns hold
 * the side, up and backward axes. follow places the camera behind a target, and lookAt rebuilds
 * the axes toward it and sets the camera on GameCanvas2.graphics3D, which must already exist. apply
 * sends the matrix again unchanged.
 */

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class Camera2
{
    private Camera              camera = null;
    private Transform           cameraTransform = null;
    private float[]             matrix = null;

    public float                distance = 35.0f;

    public Camera2()
    {
        this.camera = new Camera();
        this.cameraTransform = new Transform();
        this.matrix = new float[16];

        this.matrix[0] = this.matrix[5] = this.matrix[10] = this.matrix[15] = 1.0f;
    }

    public final void follow(float posX, float posY, float posZ, float dirX, float dirZ)
    {
        final float delta = 0.3f;

        // Moves 30% of the way from the current backward axis toward the new direction, which
        // smooths turns; a backward x of 0 and a dirX of 1 give 0.3.
        dirX = this.matrix[2] + ((dirX - this.matrix[2])*delta);
        dirZ = this.matrix[10] + ((dirZ - this.matrix[10])*delta);

        // The camera sits distance units along the blended direction and 9 units above the target,
        // so a dirX of 0.3 puts it 10.5 units off in x.
        this.matrix[3] = posX + (dirX*this.distance);
        this.matrix[7] = posY + 9.0f;
        this.matrix[11] = posZ + (dirZ*this.distance);
    }

    public final void setPosition(float posX, float posY, float posZ)
    {
        this.matrix[3] = posX;
        this.matrix[7] = posY;
        this.matrix[11] = posZ;
    }

    public final void lookAt(float targetX, float targetY, float targetZ)
    {
        float x = targetX - this.matrix[3];
        // Aims 2 units above the target.
        float y = targetY - this.matrix[7] + 2.0f;
        float z = targetZ - this.matrix[11];

        // normalizing the direction to the target
        float t = 1/(float)Math.sqrt((x*x) + (y*y) + (z*z));

        x*=t; y*=t; z*=t;

        // side axis (sideX, 0, sideZ), perpendicular to the direction
        float sideX = -z;
        float sideZ = x;

        // up axis: cross product of the side axis and the direction
        this.matrix[1] = 0.0f*z - sideZ*y;
        this.matrix[5] = sideZ*x - sideX*z;
        this.matrix[9] = sideX*y - 0.0f*x;

        // new basis for world to local change of coordinates
        this.matrix[0] = sideX; this.matrix[4] = 0.0f; this.matrix[8]  = sideZ;
        this.matrix[2] = -x;    this.matrix[6] = -y;   this.matrix[10] = -z;

        this.cameraTransform.set(this.matrix);
        GameCanvas2.graphics3D.setCamera(this.camera, this.cameraTransform);
    }

    public final void setPerspective(float fieldOfViewY, float near, float far)
    {
        this.camera.setPerspective(fieldOfViewY, (float)Resources.screenWidth/(float)Resources.screenHeight, near, far);

        this.apply();
    }

    public final void apply()
    {
        this.cameraTransform.set(this.matrix);
        GameCanvas2.graphics3D.setCamera(this.camera, this.cameraTransform);
    }
}
