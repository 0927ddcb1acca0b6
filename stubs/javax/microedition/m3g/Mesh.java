/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A node made of one vertex buffer, one index buffer and one appearance. */
public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final IndexBuffer submesh;
    private final Appearance appearance;

    /** Makes a mesh with a single submesh. */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        this.vertices = vertices;
        this.submesh = submesh;
        this.appearance = appearance;
    }

    /** Returns the appearance of the submesh at index (only 0 exists). */
    public Appearance getAppearance(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException();
        }
        return appearance;
    }
}
