/*
 * Drives a kart along a track of straight and curved segments. Its pose lives in the inherited
 * row-major matrix, where elements 3 and 11 hold the position and elements 2 and 10 give the
 * direction of travel. update steers from key bits, and updateScaled sets acceleration and turn
 * from the segment's curvature. Both move the kart and then call advanceOnTrack, which finds the
 * segment holding the new position, the distance to each edge and the distance covered. Dropping
 * below an edge threshold undoes the move, turns the kart away and caps its speed.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class Kart extends TransformNode
{           
    /**
     * Starts at 1 and is raised in advanceOnTrack once a lap has been finished and the kart is
     * more than 70 units into the next one.
     */
    int lap;
    int segment;
    /**
     * Kept in step with segment, wrapping to 0 at segmentCount.
     */
    private int nextSegment;
    int elapsed;
    int rank;
    private float segmentLength;
    /**
     * Set by advanceOnTrack: 0 on straights, the offsetSegments value on positive curves and the
     * segments value on the others; updateScaled reads it on the next call.
     */
    private float curvature;
    /**
     * Sum of full laps already driven, raised by the last cumulativeLength entry at each wrap.
     */
    private float completedLength;
    private float leftLimit;      // Left distance to edge of offroad
    private float rightLimit;     // Right distance to edge of offroad
    /**
     * cumulativeLength of the current segment minus what is left of it; added to completedLength
     * it gives progress.
     */
    private float segmentRemaining;
    /**
     * On straights the distance left to the segment end, on curves the angle left in radians; 0 or
     * less means the end has been passed.
     */
    private float angleError;
    private float posX;
    private float posZ;
    private float turnAngle;
    /**
     * Position before the latest move, put back when the move ends too near an edge, or by
     * restoreBase.
     */
    private float savedX;
    private float savedZ;
    float progress;
    private boolean lapPending;
    public Vec3 velocity;
    public Vec3 acceleration;
    SoundSample track;
    private boolean turning;
    /**
     * Yaw in degrees for children 1 and 2, clamped to -45..45 on turning frames and halved toward
     * 0 on the others.
     */
    private int bank;
    /**
     * Spin in degrees about X for children 1 to 4, reduced by half of velocity.x on every update.
     */
    private float pitch;

    /**
     * The implicit super() call runs TransformNode's no-argument constructor, which sets the
     * matrix to identity.
     */
    public Kart(Node model, SoundSample raceTrack)
    {
        lap = 1;
        segment = 0;
        elapsed = 0;
        rank = 0;
        completedLength = 0.0F;
        segmentRemaining = 0.0F;
        progress = 0.0F;
        turning = false;
        bank = 0;
        nextSegment = 0;
        segmentLength = 0.0F;
        curvature = 0.0F;
        leftLimit = 5.0F;
        rightLimit = 5.0F;
        angleError = 0.0F;
        posX = 0.0F;
        posZ = 0.0F;
        turnAngle = 0.0F;
        savedX = 0.0F;
        savedZ = 0.0F;
        lapPending = false;
        velocity = null;
        acceleration = null;
        track = null;
        node = model;
        velocity = new Vec3();
        acceleration = new Vec3();
        track = raceTrack;
        segment = 0;
    }

    /**
     * Returns the race state to its start values and replaces both vectors, but keeps the matrix,
     * pitch, node and track, so position and heading are not reset here.
     */
    public final void reset()
    {
        lap = 1;
        segment = 0;
        velocity = new Vec3();
        acceleration = new Vec3();
        elapsed = 0;
        rank = 0;
        completedLength = 0.0F;
        segmentRemaining = 0.0F;
        progress = 0.0F;
        turning = false;
        bank = 0;
        nextSegment = 0;
        segmentLength = 0.0F;
        curvature = 0.0F;
        leftLimit = 5.0F;
        rightLimit = 5.0F;
        angleError = 0.0F;
        posX = 0.0F;
        posZ = 0.0F;
        turnAngle = 0.0F;
        savedX = 0.0F;
        savedZ = 0.0F;
        lapPending = false;
    }

    /**
     * Key bits 4 or 0x400 turn one way, 8 or 0x800 the other, at 0.05 degrees per millisecond and
     * only while velocity.x is above 20 or below -10; a 40 ms frame turns 2 degrees and moves bank
     * by 5.
     */
    public final void update(int keyState)
    {
        elapsed += GameCanvas2.frameTime;
        if((keyState & 4) == 0 && (keyState & 0x400) == 0)
        {
            if(((keyState & 8) != 0 || (keyState & 0x800) != 0) && (velocity.x > 20F || velocity.x < -10F))
            {
                rotateNegY(0.01F * (5 * GameCanvas2.frameTime));
                bank -= 5;
                turning = true;
            }
        } else
        if(velocity.x > 20F || velocity.x < -10F)
        {
            rotateY(0.01F * (5 * GameCanvas2.frameTime));
            bank += 5;
            turning = true;
        }
        pitch -= velocity.x / 2.0F;
        // Integer halving makes 45 decay as 22, 11, 5, 2, 1, 0.
        if(turning)
        {
            if(bank > 45)
                bank = 45;
            if(bank < -45)
                bank = -45;
            turning = false;
        } else
        if(bank != 0)
        {
            bank /= 2;
            if(Math.abs(bank) < 1)
                bank = 0;
        }
        // Children 1 and 2 get bank then pitch, 3 and 4 only pitch; setTransform replaces whatever
        // tiltWheels added.
        Transform transform = new Transform();
        transform.setIdentity();
        transform.postRotate(bank, 0.0F, 1.0F, 0.0F);
        transform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(1).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(bank, 0.0F, 1.0F, 0.0F);
        transform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(2).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(3).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(pitch, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(4).setTransform(transform);
        // Speed gains acceleration before the move, and the position moves against elements 2 and
        // 10, velocity.x driving X and velocity.y driving Z. A zero frame time skips the move.
        float seconds = 0.001F * GameCanvas2.frameTime;
        if(seconds > 0.0F)
        {
            velocity.addScaled(acceleration, seconds);
            savedX = matrix[3];
            savedZ = matrix[11];
            matrix[3] -= (velocity.x * seconds) * matrix[2];
            matrix[11] -= (velocity.y * seconds) * matrix[10];
            // Damping is per call, not per second: 100 calls keep about 0.366 of the speed.
            velocity.scale(0.99F);
        }
        advanceOnTrack();
        // Near an edge the kart vibrates, turns 0.06 degrees per millisecond (positive if
        // leftLimit is under 5, else negative), returns to its saved position and has both speed
        // components held to 35.
        if(leftLimit < 4F || rightLimit < 5F)
        {
            MainMIDlet.vibrate();
            tempTransform.set(matrix);
            if(leftLimit < 5F)
                tempTransform.postRotate(0.01F * (6 * GameCanvas2.frameTime), 0.0F, 1.0F, 0.0F);
            else
            if(rightLimit < 5F)
                tempTransform.postRotate(0.01F * (-6 * GameCanvas2.frameTime), 0.0F, 1.0F, 0.0F);
            tempTransform.get(matrix);
            matrix[3] = savedX;
            matrix[11] = savedZ;
            if(velocity.x > 35F)
            {
                velocity.x = 35F;
                velocity.y = 35F;
            }
        }
        progress = completedLength + segmentRemaining;
    }

    /**
     * factor scales the acceleration: 100 * factor on straight segment 0, 250 * factor on other
     * straights and 5.5 * sqrt(|curvature|) * factor on curves. A curvature of 16 gives 22 * factor.
     */
    public final void updateScaled(float factor)
    {
        // Uses the curvature left by the previous advanceOnTrack call, so acceleration follows
        // where the kart ended last frame.
        elapsed += GameCanvas2.frameTime;
        if(curvature == 0.0F)
            if(segment == 0)
            {
                acceleration.x = 100F * factor;
                acceleration.y = 100F * factor;
            } else
            {
                acceleration.x = 250F * factor;
                acceleration.y = 250F * factor;
            }
        else
        {
            float curveAcceleration = 5.5F * (float)Math.sqrt(Math.abs(curvature));
            acceleration.x = curveAcceleration * factor;
            acceleration.y = curveAcceleration * factor;
        }
        // turnAngle is atan of speed squared over a curvature value; a positive field reads
        // segments, a negative one offsetSegments.
        if(curvature > 0.0F)
        {
            turnAngle = MathUtil.atan((velocity.x * velocity.x) / track.segments[segment].curvature);
            tempTransform.set(matrix);
            tempTransform.postRotate(-turnAngle, 0.0F, 1.0F, 0.0F);
            tempTransform.get(matrix);
        } else
        if(curvature < 0.0F)
        {
            turnAngle = MathUtil.atan((velocity.x * velocity.x) / track.offsetSegments[segment].curvature);
            tempTransform.set(matrix);
            tempTransform.postRotate(-turnAngle, 0.0F, 1.0F, 0.0F);
            tempTransform.get(matrix);
        }
        // Unlike update, the move comes first and speed changes after the edge check, so a capped
        // speed still gains this frame's acceleration.
        float seconds = 0.001F * GameCanvas2.frameTime;
        if(seconds <= 0.0F)
        {
            return;
        } else
        {
            savedX = matrix[3];
            savedZ = matrix[11];
            matrix[3] -= (velocity.x * seconds) * matrix[2];
            matrix[11] -= (velocity.y * seconds) * matrix[10];
            advanceOnTrack();
            // Either limit under 5 undoes the move, turns a fixed 7 degrees (positive when
            // leftLimit is short) and caps both speed components at 80.
            if(leftLimit < 5F || rightLimit < 5F)
            {
                matrix[3] = savedX;
                matrix[11] = savedZ;
                tempTransform.set(matrix);
                if(leftLimit < 5F)
                    tempTransform.postRotate(7F, 0.0F, 1.0F, 0.0F);
                else
                if(rightLimit < 5F)
                    tempTransform.postRotate(-7F, 0.0F, 1.0F, 0.0F);
                tempTransform.get(matrix);
                if(velocity.x > 80F)
                {
                    velocity.x = 80F;
                    velocity.y = 80F;
                }
            }
            velocity.addScaled(acceleration, seconds);
            velocity.scale(0.99F);
            progress = completedLength + segmentRemaining;
            return;
        }
    }

    /**
     * Only meaningful after update or updateScaled has saved a position.
     */
    public final void restoreBase()
    {
        matrix[3] = savedX;
        matrix[11] = savedZ;
    }

    public final void applyToCamera()
    {
        GameCanvas2.camera.follow(matrix[3], matrix[7], matrix[11], matrix[2], matrix[10]);
        GameCanvas2.camera.lookAt(matrix[3], matrix[7], matrix[11]);
    }

    /**
     * Moves to the next segment while the position lies past the end of the current one. After the
     * last segment it wraps to 0, adds the final cumulativeLength entry to completedLength and sets
     * lapPending.
     */
    private void advanceOnTrack()
    {
        // The position is read once, so one call can step across several segments.
        posX = matrix[3];
        posZ = matrix[11];
        // Step through the segments until the position lies inside the current one
        while (true)
        {
            float heading = track.segments[segment].startAngle;
            float sin = (float)Math.sin(heading);
            float cos = (float)Math.cos(heading);
            segmentLength = track.segments[segment].size;
            // The offsetSegments curvature decides whether the segment is treated as straight,
            // positive curve or other curve.
            curvature = track.offsetSegments[segment].curvature;
            if(curvature ==  0.0F) {
                float dx = posX - track.segments[segment].startX;
                float dz = posZ - track.segments[segment].startY;
                // Rotates the offset into the segment frame, along the heading and across it. At
                // heading 0, along = dx and across = dz.
                float along = dx * cos + dz * sin;
                // At heading pi/2, sin is 1 and cos 0, so along = dz and across = -dx.
                float across = dz * cos - dx * sin;
                rightLimit = across;
                // A segment of size 50 with along 30 leaves 20 to go.
                angleError = segmentLength - along;
                // segmentRemaining still holds the previous call's value, and this test runs only
                // on straights.
                if(lapPending && segmentRemaining > 70F)
                {
                    lap++;
                    lapPending = false;
                }
                if(angleError <= 0.0F)
                {
                    segment++;
                    // Zeroing segmentRemaining on the wrap keeps the lap test from firing at once.
                    if(segment == track.segmentCount)
                    {
                        completedLength += track.cumulativeLength[track.segmentCount - 1];
                        segmentRemaining = 0.0F;
                        lapPending = true;
                        segment = 0;
                    }
                    nextSegment++;
                    if(nextSegment == track.segmentCount)
                        nextSegment = 0;
                    // Re-runs the tests for the next segment with the same position.
                    continue;
                }
                // leftLimit is the lane width minus the lateral offset, and rightLimit
                // is the offset itself.
                leftLimit = track.laneWidth - across;
                curvature = 0.0F;
                break;
            }

            if(curvature > 0.0F) {
                float dx = posX - track.segments[segment].centerX;
                float dz = posZ - track.segments[segment].centerY;
                // After subtracting a right angle, the angle left is folded by one turn into the
                // range from -pi/2 to 3pi/2.
                float angle = MathUtil.atan2(dz, dx);
                angleError = (track.segments[segment].endAngle - angle) - 1.57079637F;
                if(angleError > Math.PI * 1.5)
                    angleError -= Math.PI * 2;
                else
                if(angleError < -Math.PI / 2)
                    angleError += Math.PI * 2;
                // With no break reached, the loop repeats with the next segment.
                if(angleError <= 0.0F)
                {
                    segment++;
                    if(segment == track.segmentCount)
                    {
                        completedLength += track.cumulativeLength[track.segmentCount - 1];
                        segmentRemaining = 0.0F;
                        lapPending = true;
                        segment = 0;
                    }
                    nextSegment++;
                    if(nextSegment == track.segmentCount)
                        nextSegment = 0;
                } else
                {
                    // curvature acts as the radius of the left edge: centre distance 20, curvature
                    // 15 and lane width 10 give leftLimit 5 and rightLimit 5.
                    leftLimit = (float)Math.sqrt(dx * dx + dz * dz) - curvature;
                    rightLimit = track.laneWidth - leftLimit;
                    break;
                }
            } else {
                curvature = track.segments[segment].curvature;
                float dx = posX - track.segments[segment].centerX;
                float dz = posZ - track.segments[segment].centerY;
                float angle = MathUtil.atan2(dz, dx);
                // The arc runs the other way, so the difference changes sign.
                angleError = (-track.segments[segment].endAngle + angle) - 1.57079637F;
                if(angleError < -Math.PI / 2)
                    angleError += Math.PI * 2;
                else
                if(angleError >= Math.PI * 1.5)
                    angleError -= Math.PI * 2;
                if(angleError <= 0.0F)
                {
                    segment++;
                    if(segment == track.segmentCount)
                    {
                        completedLength += track.cumulativeLength[track.segmentCount - 1];
                        segmentRemaining = 0.0F;
                        lapPending = true;
                        segment = 0;
                    }
                    nextSegment++;
                    if(nextSegment == track.segmentCount)
                        nextSegment = 0;
                } else
                {
                    rightLimit = (float)Math.sqrt(dx * dx + dz * dz) + curvature;
                    leftLimit = track.laneWidth - rightLimit;
                    break;
                }
            }
        }
        // On curves the arc left is the angle times the mean of the two curvature values: 10 and
        // 20 with 0.5 radians left give 7.5.
        if(curvature ==  0.0F)
            segmentRemaining = track.cumulativeLength[segment] - angleError; else
            segmentRemaining = track.cumulativeLength[segment] - Math.abs(((track.offsetSegments[segment].curvature + track.segments[segment].curvature) * angleError) / 2F);
    }

    /**
     * The -5 degree X tilt stacks on the children's transforms and lasts until the next update
     * overwrites them.
     */
    public final void tiltWheels()
    {
        ((Group)node).getChild(1).postRotate(-5F, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(2).postRotate(-5F, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(3).postRotate(-5F, 1.0F, 0.0F, 0.0F);
        ((Group)node).getChild(4).postRotate(-5F, 1.0F, 0.0F, 0.0F);
    }
}
