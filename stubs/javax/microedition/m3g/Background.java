/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** How the target is cleared: a colour and whether colour and depth are cleared. */
public class Background extends Object3D {
    private int color;
    private boolean colorClearEnabled = true;
    private boolean depthClearEnabled = true;

    /** Makes a background that clears colour (0x00000000) and depth. */
    public Background() {
    }

    /** Sets the ARGB clear colour. */
    public void setColor(int argb) {
        color = argb;
    }

    /** Returns the ARGB clear colour. */
    public int getColor() {
        return color;
    }

    /** Sets whether the colour buffer is cleared. */
    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }

    /** Sets whether the depth buffer is cleared. */
    public void setDepthClearEnable(boolean enable) {
        depthClearEnabled = enable;
    }
}
