/*
 * Stand-in for the M3G renderer (JSR-184), used because no registry serves one. It keeps what is
 * set on it and hands it back; nothing is drawn.
 */
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding an ordered list of child nodes; each child points back to it. */
public class Group extends Node {
    private final Vector children = new Vector();

    /** Makes an empty group. */
    public Group() {
    }

    /** Appends child and makes this group its parent; a child already here stays where it is. */
    public void addChild(Node child) {
        if (child.parent != this) {
            children.addElement(child);
            child.parent = this;
        }
    }

    /** Removes child and clears its parent; a node that is not a child is ignored. */
    public void removeChild(Node child) {
        if (children.removeElement(child)) {
            child.parent = null;
        }
    }

    /** Returns the number of children. */
    public int getChildCount() {
        return children.size();
    }

    /** Returns the child at index. */
    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
