/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A 4x4 float matrix, kept row by row; a new one is the identity. */
public class Transform {
    private final float[] matrix = new float[16];

    /** Makes an identity matrix. */
    public Transform() {
        matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
    }

    /** Copies the 16 row-major elements of m into this matrix. */
    public void set(float[] m) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Copies the 16 row-major elements of this matrix into m. */
    public void get(float[] m) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }
}
