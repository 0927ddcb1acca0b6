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

    /** Returns the number of indices when the strips are listed as separate triangles. */
    public int getIndexCount() {
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += (stripLengths[i] - 2) * 3;
        }
        return count;
    }

    /** Writes the indices of the strips as separate triangles into out. */
    public void getIndices(int[] out) {
        int source = 0;
        int target = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            for (int j = 0; j < stripLengths[i] - 2; j++) {
                out[target++] = indices[source + j];
                out[target++] = indices[source + j + 1 + (j & 1)];
                out[target++] = indices[source + j + 2 - (j & 1)];
            }
            source += stripLengths[i];
        }
    }
}
