/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Blending, alpha test and buffer write settings. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private float alphaThreshold;
    private boolean colorWriteEnabled = true;
    private boolean depthTestEnabled = true;
    private boolean depthWriteEnabled = true;
    private float depthOffsetFactor;
    private float depthOffsetUnits;

    /** Makes a mode with REPLACE blending, threshold 0 and every test and write on. */
    public CompositingMode() {
    }

    /** Sets the blending mode, one of ALPHA to REPLACE. */
    public void setBlending(int mode) {
        blending = mode;
    }

    /** Returns the blending mode. */
    public int getBlending() {
        return blending;
    }

    /** Sets the alpha test threshold. */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    /** Sets whether colour is written. */
    public void setColorWriteEnable(boolean enable) {
        colorWriteEnabled = enable;
    }

    /** Sets whether the depth test is done. */
    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    /** Sets whether depth is written. */
    public void setDepthWriteEnable(boolean enable) {
        depthWriteEnabled = enable;
    }

    /** Sets the depth offset as a slope factor and a constant in units. */
    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }
}
