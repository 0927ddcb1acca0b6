/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A camera node; only the generic projection matrix is kept. */
public class Camera extends Node {
    /** Projection type reported by getProjection. */
    public static final int GENERIC = 48;

    private final Transform projection = new Transform();

    /** Makes a camera with an identity projection. */
    public Camera() {
    }

    /** Copies transform in as the projection matrix. */
    public void setGeneric(Transform transform) {
        float[] m = new float[16];
        transform.get(m);
        projection.set(m);
    }

    /** Copies the projection matrix into transform (when not null) and returns GENERIC. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            float[] m = new float[16];
            projection.get(m);
            transform.set(m);
        }
        return GENERIC;
    }
}
