/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Lighting colours; the ambient and diffuse ones are kept. */
public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;

    private int ambient = 0x00333333;
    private int diffuse = 0xFFCCCCCC;

    /** Makes a material with the default ambient (0x00333333) and diffuse (0xFFCCCCCC) colours. */
    public Material() {
    }

    /** Sets the ARGB colour of every target bit (AMBIENT, DIFFUSE) in target. */
    public void setColor(int target, int argb) {
        if ((target & AMBIENT) != 0) {
            ambient = argb;
        }
        if ((target & DIFFUSE) != 0) {
            diffuse = argb;
        }
    }

    /** Returns the ARGB colour of target (AMBIENT or DIFFUSE); 0 for any other. */
    public int getColor(int target) {
        if (target == AMBIENT) {
            return ambient;
        }
        if (target == DIFFUSE) {
            return diffuse;
        }
        return 0;
    }
}
