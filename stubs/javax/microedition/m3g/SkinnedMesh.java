/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A mesh deformed by a skeleton group; the skeleton becomes its child. Bone weights are not kept. */
public class SkinnedMesh extends Mesh {
    private final Group skeleton;

    /** Makes a skinned mesh and makes it the parent of skeleton. */
    public SkinnedMesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance, Group skeleton) {
        super(vertices, submesh, appearance);
        this.skeleton = skeleton;
        skeleton.parent = this;
    }

    /** Binds numVertices vertices from firstVertex to bone with weight; nothing is kept. */
    public void addTransform(Node bone, int weight, int firstVertex, int numVertices) {
    }
}
