/**
 * One straight or arc of a track lane, with the start pose and centre SoundSample computes for it
 */
public final class TrackSegment {

    float curvature;
    float size;
    float startX;
    float startY;
    float startAngle;
    float endAngle;
    float centerX;
    float centerY;
}
