/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Shading and lighting switches for polygons. */
public class PolygonMode extends Object3D {
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;

    private int shading = SHADE_SMOOTH;
    private int culling = CULL_BACK;
    private boolean twoSidedLightingEnabled;
    private boolean localCameraLightingEnabled;
    private boolean perspectiveCorrectionEnabled;

    /** Makes a mode with smooth shading and every switch off. */
    public PolygonMode() {
    }

    /** Sets which faces are culled, CULL_BACK, CULL_FRONT or CULL_NONE. */
    public void setCulling(int mode) {
        culling = mode;
    }

    /** Sets the shading, SHADE_FLAT or SHADE_SMOOTH. */
    public void setShading(int mode) {
        shading = mode;
    }

    /** Sets whether back faces are lit separately. */
    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLightingEnabled = enable;
    }

    /** Sets whether lighting uses the true camera position. */
    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLightingEnabled = enable;
    }

    /** Sets whether textures and colours are perspective corrected. */
    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrectionEnabled = enable;
    }
}
