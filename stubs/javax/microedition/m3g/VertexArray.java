/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** Per-vertex values: numComponents components a vertex, each a byte (size 1) or a short (size 2). */
public class VertexArray extends Object3D {
    private final int vertexCount;
    private final int componentCount;
    private final int componentSize;
    private final byte[] bytes;
    private final short[] shorts;

    /** Makes a zero-filled array of vertexCount vertices. */
    public VertexArray(int vertexCount, int componentCount, int componentSize) {
        this.vertexCount = vertexCount;
        this.componentCount = componentCount;
        this.componentSize = componentSize;
        bytes = componentSize == 1 ? new byte[vertexCount * componentCount] : null;
        shorts = componentSize == 2 ? new short[vertexCount * componentCount] : null;
    }

    /** Copies the components of count vertices from values into the array, from vertex first. */
    public void set(int first, int count, short[] values) {
        System.arraycopy(values, 0, shorts, first * componentCount, count * componentCount);
    }

    /** Copies the components of count vertices from values into the array, from vertex first. */
    public void set(int first, int count, byte[] values) {
        System.arraycopy(values, 0, bytes, first * componentCount, count * componentCount);
    }

    /** Copies the components of count vertices, from vertex first, into values. */
    public void get(int first, int count, short[] values) {
        System.arraycopy(shorts, first * componentCount, values, 0, count * componentCount);
    }

    /** Copies the components of count vertices, from vertex first, into values. */
    public void get(int first, int count, byte[] values) {
        System.arraycopy(bytes, first * componentCount, values, 0, count * componentCount);
    }

    /** Returns the number of vertices. */
    public int getVertexCount() {
        return vertexCount;
    }

    /** Returns the number of components a vertex. */
    public int getComponentCount() {
        return componentCount;
    }
}
