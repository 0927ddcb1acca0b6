/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Fog settings; only the colour is kept. */
public class Fog extends Object3D {
    private int color;

    /** Makes a fog with colour 0. */
    public Fog() {
    }

    /** Sets the RGB fog colour. */
    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    /** Returns the RGB fog colour. */
    public int getColor() {
        return color;
    }
}
