/*
 * Builds a racing line for one of eight levels as a chain of straights and circular arcs. The
 * constructor picks that level's raw data, and initSegments turns it into segments plus a parallel
 * lane offset by laneWidth. computeLengths then walks both chains to record each segment's start,
 * centre and angles, and totals their lengths. cumulativeLength gives the running length up to
 * each segment index.
 */

public final class SoundSample {
    public int segmentCount;

    public float laneWidth;

    private float totalLength;

    public TrackSegment[] segments;

    public TrackSegment[] offsetSegments;

    public float[] cumulativeLength;

    /**
     * Read as pairs of (curvature, size). Zero curvature is a straight of that length; otherwise
     * the segment is an arc whose radius is the absolute curvature and whose sign sets the turn
     * direction.
     */
    private float[] rawData = new float[20];

    /**
     * Holds the segment count, start x and start y, in that order.
     */
    private float[] params = new float[3];

    private float startX, startY;

    public SoundSample(String filename, int level) {
        // A level outside 0 to 7 keeps the all-zero defaults, which gives zero segments and zero
        // lengths.
        switch (level) {
            case 0:
                rawData = new float[]{0, 992, 515, 175, 0, 410, -315, 75, 0, 480, 235, 180, 0, 480, 235, 75, -165, 180,
                        0, 660, -165, 180, 235, 200, 0, 830, 515, 145, 0, 992, 515, 20, 0, 345};
                params[0] = 17;
                params[1] = 198.44843f;
                params[2] = -998.28296f;
                break;
            case 1:
                rawData = new float[]{0, 504, 385, 75, 0, 830, 135, 175, -315, 75, -315, 75, 135, 175, -165, 75, 385,
                        75, 135, 175, -165, 75, -165, 200, 235, 185};
                params[0] = 13;
                params[1] = -347.09418f;
                params[2] = -665.61865f;
                break;
            case 2:
                rawData = new float[]{0, 1000, 235, 75, -165, 200, 135, 175, -65, 175, 135, 175, 0, 800, 135, 175, -365,
                        135, -365, 135, 0, 1000, -445, 175, 135, 175, -445, 175, 0, 300};
                params[0] = 15;
                params[1] = -1637.5358f;
                params[2] = 165.3124f;
                break;
            case 3:
                rawData = new float[]{0, 1000, 235, 180, 0, 720, -165, 180, 0, 720, 235, 180, 0, 480, -445, 175, 0, 660,
                        -445, 145, 135, 175, 0, 480, 0, 300};
                params[0] = 13;
                params[1] = -837.252f;
                params[2] = -1147.801f;
                break;
            case 4:
                rawData = new float[]{0, 660, -165, 180, 0, 1000, -315, 75, 235, 200, 0, 720, 285, 55, 285, 55, -315,
                        75, 515, 20, 0, 1000, 620, 100, 620, 100, -445, 20, 0, 992, 189, 180};
                params[0] = 16;
                params[1] = -436.208f;
                params[2] = 280.845f;
                break;
            case 5:
                rawData = new float[]{0, 660, -165, 180, 385, 75, -315, 75, 0, 1000, -550, 100, 235, 75, -365, 135, -365,
                        135, 515, 145, 515, 20, 0, 345, -160, 50};
                params[0] = 13;
                params[1] = 546.61865f;
                params[2] = 51.73426f;
                break;
            case 6:
                rawData = new float[]{0, 410, -165, 75, 0, 1000, 135, 86, -165, 180, 135, 86, 0, 1000, -65, 86, 0, 660,
                        -165, 180, 135, 175, -65, 86, 0, 720, 0, 660, 385, 75, -65, 175, 135, 175, -65, 175, 0, 410};
                params[0] = 19;
                params[1] = -361.91602f;
                params[2] = 1425.3652f;
                break;
            case 7:
                rawData = new float[]{0, 1000, 135, 175, -65, 175, 135, 175, -65, 175, 235, 75, 0, 1000, 515, 175, -445,
                        175, 135, 175, -65, 175, 0, 1000, 0, 300};
                params[0] = 13;
                params[1] = -388.886f;
                params[2] = -1809.523f;
                break;
        }
        initSegments();
        computeLengths();
    }

    private void initSegments() {
        int caseType = -1;
        // Only the first params[0] pairs are read, so rawData must hold at least twice that many
        // values.
        segmentCount = (int) params[0];
        laneWidth = 70.0f;
        startX = params[1];
        startY = params[2];
        segments = new TrackSegment[segmentCount];
        offsetSegments = new TrackSegment[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            segments[i] = new TrackSegment();
            offsetSegments[i] = new TrackSegment();
            segments[i].curvature = rawData[i << 1];
            segments[i].size = rawData[(i << 1) + 1];
            // the first curved segment decides whether arc sizes are given in degrees
            if ((caseType == -1) && (segments[i].curvature != 0.0)) {
                // In level 0 the first arc is (515, 175); 175 is not below 5, so every arc size is
                // treated as degrees, and 175 becomes about 3.054 radians. A first arc size below
                // 5 keeps all sizes as radians.
                caseType = segments[i].size < 5 ? 0 : 1;
            }
            if ((caseType == 1) && (segments[i].curvature != 0.0)) {
                segments[i].size *= Math.PI / 180;
            }
        }

        for (int i = 0; i < segmentCount; ++i) {
            // Straights keep curvature 0, while arcs subtract laneWidth (70): 515 becomes 445 and -165
            // becomes -235, keeping the lane 70 units to the same side throughout. Sizes are
            // copied, so the lane turns through the same angles.
            if (segments[i].curvature == 0.0f) {
                offsetSegments[i].curvature = segments[i].curvature;
            } else {
                offsetSegments[i].curvature = segments[i].curvature - laneWidth;
            }
            offsetSegments[i].size = segments[i].size;
        }
    }

    /**
     * Walks the segments from an origin pose, storing each segment's start point and angles, plus
     * the centre for arcs. It returns the summed length, where a straight counts its size and an
     * arc counts |c| times its size. Example: from (198.45, -998.28) at angle 0, the 992 straight
     * ends at (1190.45, -998.28).
     */
    private float sumLength(float originX, float originY, float originAngle, TrackSegment[] segs) {
        float sum, cx, cy, endX, endY;
        float curX, curY, curAngle, endAngle;
        sum = 0.0f;
        curX = originX;
        curY = originY;
        curAngle = originAngle;
        for (int i = 0; i < segmentCount; ++i) {
            float c = segs[i].curvature;
            if (c == 0.0f) {
                sum += segs[i].size;
                endX = curX + segs[i].size * (float) Math.cos(curAngle);
                endY = curY + segs[i].size * (float) Math.sin(curAngle);
                segs[i].startX = curX;
                segs[i].startY = curY;
                segs[i].startAngle = segs[i].endAngle = curAngle;
                endAngle = curAngle;
            } else {
                if (c > 0.0f) {
                    sum += c * segs[i].size;
                    // The centre lies |c| away perpendicular to the heading: to the left with the
                    // heading rising for positive c, and to the right with it falling for negative
                    // c.
                    cx = curX - c * (float) Math.sin(curAngle);
                    cy = curY + c * (float) Math.cos(curAngle);
                    segs[i].centerX = cx;
                    segs[i].centerY = cy;
                    segs[i].startAngle = curAngle;
                    // One full turn is subtracted once the angle exceeds 2π; negative turns are
                    // handled symmetrically at -2π.
                    if ((endAngle = curAngle + segs[i].size) > 2 * Math.PI) {
                        endAngle -= 2 * Math.PI;
                    }
                    segs[i].endAngle = endAngle;
                    // The end point is taken from the centre at the end angle, and it becomes the
                    // next segment's start pose.
                    endX = cx + c * (float) Math.sin(endAngle);
                    endY = cy - c * (float) Math.cos(endAngle);
                    segs[i].startX = curX;
                    segs[i].startY = curY;
                } else {
                    sum -= c * segs[i].size;
                    cx = curX - c * (float) Math.sin(curAngle);
                    cy = curY + c * (float) Math.cos(curAngle);
                    segs[i].centerX = cx;
                    segs[i].centerY = cy;
                    segs[i].startAngle = curAngle;
                    if ((endAngle = curAngle - segs[i].size) < -2 * Math.PI) {
                        endAngle += 2 * Math.PI;
                    }
                    segs[i].endAngle = endAngle;
                    endX = cx + c * (float) Math.sin(endAngle);
                    endY = cy - c * (float) Math.cos(endAngle);
                    segs[i].startX = curX;
                    segs[i].startY = curY;
                }
            }
            curX = endX;
            curY = endY;
            curAngle = endAngle;
        }
        return sum;
    }

    private void computeLengths() {
        // totalLength keeps the shorter of the two lanes. The offset lane starts laneWidth units along
        // +y, the side toward which arc radii were reduced.
        totalLength = sumLength(startX, startY, 0.0f, segments);
        float check = sumLength(startX, startY + laneWidth, 0.0f, offsetSegments);
        if (check < totalLength) {
            totalLength = check;
        }

        cumulativeLength = new float[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            if (i != 0) {
                cumulativeLength[i] = cumulativeLength[i - 1];
            } else {
                cumulativeLength[i] = 0.0f;
            }
            // An arc adds its angle times the mean of the two lanes' radii: 3.054 radians between
            // radii 515 and 445 adds about 3.054 × 480 ≈ 1466. A straight adds its length.
            if (offsetSegments[i].curvature != 0.0f) {
                cumulativeLength[i] += Math
                        .abs(offsetSegments[i].size * ((offsetSegments[i].curvature + segments[i].curvature) / 2.0f));
            } else {
                cumulativeLength[i] += offsetSegments[i].size;
            }

        }
    }
}
