/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

/** A scene graph node: it has a parent, a rendering flag and a scope. */
public abstract class Node extends Transformable {
    Node parent;
    private boolean renderingEnabled = true;
    private int scope = -1;

    /** Returns the Group (or SkinnedMesh) holding this node, or null. */
    public Node getParent() {
        return parent;
    }

    /** Sets whether this node is rendered. */
    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /** Sets the scope bits; a new node has -1 (all bits). */
    public void setScope(int scope) {
        this.scope = scope;
    }
}
