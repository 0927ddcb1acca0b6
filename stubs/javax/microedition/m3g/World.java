/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** The top-level group, with an active camera and a background. */
public class World extends Group {
    private Camera activeCamera;
    private Background background;

    /** Makes an empty world. */
    public World() {
    }

    /** Sets the camera used when the world is rendered. */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    /** Returns the active camera. */
    public Camera getActiveCamera() {
        return activeCamera;
    }

    /** Sets the background, or null. */
    public void setBackground(Background background) {
        this.background = background;
    }
}
