/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Triangle strips given by explicit indices and strip lengths. */
public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int[] stripLengths;

    /** Makes strips from copies of indices and stripLengths. */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = indices.clone();
        this.stripLengths = stripLengths.clone();
    }
}
