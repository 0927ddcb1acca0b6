/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** The vertex arrays of a mesh: positions, normals, colours and two texture coordinate units. */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private VertexArray normals;
    private VertexArray colors;
    private final VertexArray[] texCoords = new VertexArray[2];
    private final float[] texCoordScales = new float[2];
    private final float[][] texCoordBiases = new float[2][];
    private int defaultColor = 0xFFFFFFFF;

    /** Makes an empty buffer with default colour 0xFFFFFFFF. */
    public VertexBuffer() {
    }

    /** Returns the vertex count of the arrays set, or 0 when none is set. */
    public int getVertexCount() {
        VertexArray[] arrays = {positions, normals, colors, texCoords[0], texCoords[1]};
        for (int i = 0; i < arrays.length; i++) {
            if (arrays[i] != null) {
                return arrays[i].getVertexCount();
            }
        }
        return 0;
    }

    /** Sets the positions with their scale and bias (three values, or null for none). */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias == null ? null : bias.clone();
    }

    /** Sets the normals, or null. */
    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    /** Sets the per-vertex colours, or null. */
    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    /** Sets the texture coordinates of unit index (0 or 1) with their scale and bias (or null). */
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = bias == null ? null : bias.clone();
    }

    /** Returns the texture coordinates of unit index; scaleBias (when not null) gets scale and biases. */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        if (scaleBias != null && texCoords[index] != null) {
            copyScaleBias(texCoordScales[index], texCoordBiases[index], texCoords[index].getComponentCount(), scaleBias);
        }
        return texCoords[index];
    }

    /** Sets the ARGB colour used when no colour array is set. */
    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    /** Writes scale, then count biases (0 when bias is null), into out. */
    private static void copyScaleBias(float scale, float[] bias, int count, float[] out) {
        out[0] = scale;
        for (int i = 0; i < count; i++) {
            out[i + 1] = bias == null ? 0.0f : bias[i];
        }
    }
}
