/*
 * Plain stand-in for the JSR-184 (M3G) class of this name, so the game compiles and runs without
 * a Mobile 3D Graphics implementation. It keeps state only; it is not the real renderer.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the bound Graphics, camera and viewport; clear fills the viewport (within the clip),
 * render draws nothing. A phone's renderer takes a frame's time to draw, and the game moves its
 * karts by a fixed step per frame; so that they run at a phone's pace, releaseTarget holds each
 * bound frame to at least 40 ms.
 */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private Camera camera;
    private Transform cameraTransform;
    private long boundAt;
    private int viewportX, viewportY, viewportWidth, viewportHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        boundAt = System.currentTimeMillis();
        Graphics graphics = (Graphics) target;
        this.target = graphics;
        setViewport(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
        long left = boundAt + 40 - System.currentTimeMillis();
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Fills the viewport, within the bound Graphics' clip, with the background colour (black for
     * null); the Graphics' clip and colour are left as they were. bindTarget sets the viewport to
     * the clip.
     */
    public void clear(Background background) {
        int clipX = target.getClipX(), clipY = target.getClipY();
        int clipWidth = target.getClipWidth(), clipHeight = target.getClipHeight();
        int color = target.getColor();
        target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
        target.clipRect(viewportX, viewportY, viewportWidth, viewportHeight);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        target.setClip(clipX, clipY, clipWidth, clipHeight);
        target.setColor(color);
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void render(Node node, Transform transform) {
    }
}
