/*
 * Walks a scene node tree in 16.16 fixed point, keeping the current position in parent.vector, the
 * current orientation quaternion (2.28 fixed point) in parent.children[0] and the accumulated
 * scale in parent.children[2]. traverseNode dispatches on child.kind. The transform kinds (12, 99,
 * 256 and 241) change that shared parent state, recurse into child.children[1], then restore the
 * saved values so that siblings see the state unchanged. Kind 74 and the default kind choose or
 * loop over sub-nodes, and kinds 5 and 124 produce output. computeOrientation works on its own: it
 * builds a clamped offset vector for one object from the orientation and limit vectors held in
 * prop.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;

/**
 * Besides the two static methods, the class only carries public fields with no initialisation
 * logic, and neither static method reads or writes any of them.
 */
public final class ActionHandler {
    public Image  image;
    public short  anchor;
    public byte   kind;
    public ActionHandler nextState;
    public byte[] buffer;
    public short[] shorts;
    public int[]  intValues;
    public int    flags;
    public Image2D image2D;
    public short  count;
    public boolean active;

    /**
     * Recursive: every branch that changes parent state puts it back before returning, so parent
     * must be used by one traversal at a time.
     */
    public static void traverseNode(Node parent, Node child) {
        switch (child.kind) {
            case 5: {
                // A contact result of -1 skips the leaf. Otherwise one entry is filled in the
                // level node that matches the mesh appearance's layer.
                if (Quaternion.computeContactFlags(parent, child) == -1) return;

                Node nd = (Node) parent.children[3];
                Node source = (Node) child.children[1];
                Node levels = (Node) nd.children[3];
                byte lvl = (byte) ((Appearance) source.children[5]).getLayer();
                Node and = SceneUtil.getLevelNode(lvl, levels);
                // Pending work on nd is flushed before the level node's slots are overwritten
                // below.
                NodePool.flushPending(nd);
                and.children[0] = source;
                Quaternion.copyState2((Node) nd.children[27], (Node) and.children[1]);
                and.children[4] = (Node) child.children[6];
                and.children[3] = (Node) child.children[4];
                // Slot 2 gets the state of the child's parent node, and slot 5 is cleared so that
                // no earlier value stays in the entry.
                Quaternion.copyState2(SceneUtil.getParentNode(child), (Node) and.children[2]);
                and.children[5] = null;
                and.tag = (short) child.mode;
                return;
            }
            case 12: {
                // A non-zero enabled makes this node a pass-through: its own offset is ignored and
                // only its subtree is walked.
                if (child.enabled != 0) { traverseNode(parent, (Node) child.children[1]); return; }
                int cp = parent.vector[0], s = parent.vector[1], t = parent.vector[2];
                Node vz  = (Node) parent.children[1];
                Node vz2 = (Node) child.children[2];
                // Tag 0 means parent.children[2] holds an accumulated scale, so the offset is
                // scaled component-wise before rotation. For example, an offset x of 2.0 (131072)
                // under a scale of 0.5 (32768) gives 131072*32768>>16 = 65536, which is 1.0.
                if (parent.tag == 0) {
                    Node v7 = (Node) parent.children[2];
                    rotateVector(vz, (int) ((long) vz2.vector[0] * (long) v7.vector[0] >> 16),
                               (int) ((long) vz2.vector[1] * (long) v7.vector[1] >> 16),
                               (int) ((long) vz2.vector[2] * (long) v7.vector[2] >> 16),
                               16, (Quaternion) parent.children[0]);
                } else {
                    rotateVector(vz, vz2.vector[0], vz2.vector[1], vz2.vector[2], 16, (Quaternion) parent.children[0]);
                }
                // The position is saved in cp, s and t first, so it can be restored exactly after
                // the subtree, with no subtraction rounding.
                parent.vector[0] = cp + vz.vector[0];
                parent.vector[1] = s  + vz.vector[1];
                parent.vector[2] = t  + vz.vector[2];
                traverseNode(parent, (Node) child.children[1]);
                parent.vector[0] = cp; parent.vector[1] = s; parent.vector[2] = t;
                return;
            }
            case 99: {
                if (child.enabled != 0) { traverseNode(parent, (Node) child.children[1]); return; }
                Quaternion stack = (Quaternion) parent.children[0];
                int sc = stack.cursor, sm = stack.base, sn = stack.count, sl = stack.bottom;
                Quaternion parentQ = (Quaternion) child.children[2];
                int px = parentQ.cursor, py = parentQ.base, pz = parentQ.count, pw = parentQ.bottom;
                // Hamilton product of the current orientation and the child's rotation in 2.28
                // fixed point, with cursor as w and base, count and bottom as x, y and z. Every
                // partial product is shifted by 28 so the result stays in 2.28.
                int rw = (int) ((long) stack.cursor * (long) px >> 28) - ((int) ((long) stack.base * (long) py >> 28) + (int) ((long) stack.count * (long) pz >> 28) + (int) ((long) stack.bottom * (long) pw >> 28));
                int ri = (int) ((long) stack.cursor * (long) py >> 28) + ((int) ((long) stack.base * (long) px >> 28) + (int) ((long) stack.count * (long) pw >> 28) - (int) ((long) stack.bottom * (long) pz >> 28));
                int rj = (int) ((long) stack.cursor * (long) pz >> 28) + ((int) ((long) stack.count * (long) px >> 28) + (int) ((long) stack.bottom * (long) py >> 28) - (int) ((long) stack.base * (long) pw >> 28));
                int rk = (int) ((long) stack.cursor * (long) pw >> 28) + ((int) ((long) stack.bottom * (long) px >> 28) + (int) ((long) stack.base * (long) pz >> 28) - (int) ((long) stack.count * (long) py >> 28));
                stack.cursor = rw; stack.base = ri; stack.count = rj; stack.bottom = rk;
                int nn = stack.base, nh = stack.count, ni = stack.bottom, ns = stack.cursor;
                // Renormalises to limit drift: mag2 is the squared norm in 2.28, and scaleK is the
                // constant divided by its square root and shifted, applied to all four parts.
                int mag2 = (int) ((long) nn * (long) nn >> 28) + (int) ((long) nh * (long) nh >> 28) + (int) ((long) ni * (long) ni >> 28) + (int) ((long) ns * (long) ns >> 28);
                int scaleK = (int) (4611686018427387904L / (long) SceneUtil.isqrtShifted(28, mag2) >> 6);
                stack.cursor = (int) ((long) stack.cursor * (long) scaleK >> 28);
                stack.base   = (int) ((long) stack.base   * (long) scaleK >> 28);
                stack.count  = (int) ((long) stack.count  * (long) scaleK >> 28);
                stack.bottom = (int) ((long) stack.bottom * (long) scaleK >> 28);
                traverseNode(parent, (Node) child.children[1]);
                stack.cursor = sc; stack.base = sm; stack.count = sn; stack.bottom = sl;
                return;
            }
            case 74: {
                // Selects a single sub-node by distance. A hidden list or a zero mode draws
                // nothing.
                if (NodePool.isHidden((Node) child.children[1])) return;
                if (child.mode == 0) return;
                Node owner = VectorOps.resolveOwner(parent);
                int dx = parent.vector[0] - owner.vector[0];
                int dy = parent.vector[1] - owner.vector[1];
                int dz = parent.vector[2] - owner.vector[2];
                // Squared distance in 16.16 between the current position and the resolved owner's
                // position. Each term is shifted by 16 to stay in the same format.
                int distSq = (int) ((long) dx * (long) dx >> 16) + (int) ((long) dy * (long) dy >> 16) + (int) ((long) dz * (long) dz >> 16);
                for (int i = 0; i < size2((Node) child.children[1]); i++) {
                    // Entries are checked in list order, and the first whose threshold is above
                    // distSq is drawn. If none qualifies, nothing in the list is drawn.
                    if (elementAt2(i, (Node) child.children[1]).vector[0] > distSq) {
                        traverseNode(parent, (Node) elementAt2(i, (Node) child.children[1]).children[0]);
                        return;
                    }
                }
                return;
            }
            case 124: {
                // Skipped only when the contact test fails and the node is not visible, so a
                // visible node is drawn even without contact.
                if (Quaternion.computeContactFlags(parent, child) == -1 && child.visible == 0) return;
                if (child.enabled == 0) return;
                // State 2 skips applyState. State 1 is applied once and then moved to 2. Any other
                // state is applied again on every traversal.
                if ((byte) child.state != 2) {
                    VectorOps.applyState(SceneUtil.nodeValue((Node) child.children[8]), 0, parent, child);
                    if ((byte) child.state == 1) {
                        child.state = 2;
                    }
                }
                renderGroup((Group) child.children[10], parent);
                return;
            }
            case 256: {
                // With a non-zero axis, the orientation becomes a turn about that axis toward the
                // resolved owner. With a zero axis, it becomes orientationOf(parent). Either way,
                // the saved quaternion is restored afterwards.
                Quaternion stack = (Quaternion) parent.children[0];
                int sc = stack.cursor, sm = stack.base, sn = stack.count, sl = stack.bottom;
                Node axis = (Node) child.children[2];
                if (!Quaternion.vectorsEqual(NodePool.zeroVector(), axis)) {
                    Quaternion look = new Quaternion(NodePool.identity());
                    Node target = new Node(parent.vector[0], parent.vector[1], parent.vector[2], 58);
                    Node forward = (Node) parent.children[1];
                    // forward is the -Z unit vector (-65536 is -1.0) rotated by the identity look,
                    // written into parent.children[1].
                    rotateVector(forward, 0, 0, -65536, 16, look);
                    // dir is the normalised direction from the current position (target) to the
                    // resolved owner.
                    Node dir = new Node(NodePool.normalize(16, subtract(VectorOps.resolveOwner(parent), target)), 58);
                    Node diff = subtract((Node) child.children[2], dir);
                    int dx = diff.vector[0], dy = diff.vector[1], dz = diff.vector[2];
                    // Turn about the axis only when the direction is not (almost) along it.
                    if ((int) ((long) dx * (long) dx >> 16) + (int) ((long) dy * (long) dy >> 16) + (int) ((long) dz * (long) dz >> 16) > 10) {
                        int along = Quaternion.dot(forward, 16, (Node) child.children[2]);
                        // projected is the axis times forward's component along it, minus forward.
                        // x and y are its coordinates in the plane basis (axis cross side, side),
                        // with side the normalised dir cross axis.
                        Node projected = new Node(subtract(scaleBy(along, 16, (Node) child.children[2]), forward), 58);
                        Node side = new Node(NodePool.normalize(16, VectorOps.crossProduct(dir, 16, (Node) child.children[2])), 58);
                        int x = Quaternion.dot(projected, 16, new Node(NodePool.normalize(16, VectorOps.crossProduct((Node) child.children[2], 16, side)), 58));
                        int y = -Quaternion.dot(projected, 16, side);
                        // atan2(y, x) in 16.16 fixed point; 205887 is pi.
                        int angle;
                        int absX = x < 0 ? -x : x;
                        if (absX < 10) {
                            int absY = y < 0 ? -y : y;
                            if (absY < 10) {
                                angle = 0;
                            } else {
                                angle = y < 0 ? -(205887 >> 1) : 205887 >> 1;
                            }
                        } else {
                            // Example: x = -65536 and y = 65536 give ratio -65536, which becomes
                            // 65536. If fixedAtan(16, 65536) is pi/4 (51471), mirrored is 205887 -
                            // 51471 = 154416, about 3pi/4, kept positive because y >= 0.
                            int ratio = (int) (((long) y << 16) / x);
                            if (x < 0) {
                                if (ratio < 0) ratio = -ratio;
                                int mirrored = 205887 - fixedAtan(16, ratio);
                                angle = y < 0 ? -mirrored : mirrored;
                            } else {
                                angle = fixedAtan(16, ratio);
                            }
                        }
                        // Only the turn about the axis is kept. It replaces the identity look, and
                        // the stack orientation is later replaced rather than multiplied by it.
                        Quaternion turn = new Quaternion((Node) child.children[2], angle, 16);
                        look.cursor = turn.cursor;
                        look.base   = turn.base;
                        look.count  = turn.count;
                        look.bottom = turn.bottom;
                    }
                    int ox = parent.vector[0], oy = parent.vector[1], oz = parent.vector[2];
                    parent.vector[0] = target.vector[0];
                    parent.vector[1] = target.vector[1];
                    parent.vector[2] = target.vector[2];
                    // The subtree is walked with this orientation in place of the inherited one.
                    stack.cursor = look.cursor; stack.base = look.base; stack.count = look.count; stack.bottom = look.bottom;
                    traverseNode(parent, (Node) child.children[1]);
                    stack.cursor = sc; stack.base = sm; stack.count = sn; stack.bottom = sl;
                    parent.vector[0] = ox; parent.vector[1] = oy; parent.vector[2] = oz;
                    return;
                }
                // With a zero axis, the orientation is overwritten by orientationOf(parent) for
                // the subtree.
                Quaternion own = Quaternion.orientationOf(parent);
                stack.cursor = own.cursor; stack.base = own.base; stack.count = own.count; stack.bottom = own.bottom;
                traverseNode(parent, (Node) child.children[1]);
                stack.cursor = sc; stack.base = sm; stack.count = sn; stack.bottom = sl;
                return;
            }
            // Kind 241 leaves the switch, and the scale handling after it runs. Every other case
            // returns inside the switch.
            case 241: break;
            default:
                // Grouping node: with childCount 0 it draws nothing. Otherwise each element of the
                // list in children[1] is walked in order with the same parent state.
                if (child.childCount == 0) return;
                for (int i = 0; i < size2((Node) child.children[1]); i++) {
                    traverseNode(parent, elementAt2(i, (Node) child.children[1]));
                }
                return;
        }

        // Scale node: combine its scale with the parent's, recurse, then restore the parent's scale.
        if (child.enabled != 0) { traverseNode(parent, (Node) child.children[1]); return; }
        // dodge copies the current scale, so it can be written back after the subtree.
        Node dodge = new Node((Node) parent.children[2], 58);
        short tag = parent.tag;
        Node bq = new Node(58);
        // Under an existing scale (tag 0), the child's scale is multiplied component-wise by it.
        // Otherwise, the child's scale is used as it is.
        if (tag == 0) {
            Node bd = (Node) child.children[2];
            Quaternion.copyState2(new Node(
                (int) ((long) bd.vector[0] * (long) dodge.vector[0] >> 16),
                (int) ((long) bd.vector[1] * (long) dodge.vector[1] >> 16),
                (int) ((long) bd.vector[2] * (long) dodge.vector[2] >> 16), 58), bq);
        } else {
            Quaternion.copyState2((Node) child.children[2], bq);
        }
        // Tag 0 tells nodes below that parent.children[2] now holds a scale to combine with.
        parent.tag = 0;
        Quaternion.copyState2(bq, (Node) parent.children[2]);
        traverseNode(parent, (Node) child.children[1]);
        Quaternion.copyState2(dodge, (Node) parent.children[2]);
        // The saved tag is restored too, so a subtree that started with no scale stays that way.
        parent.tag = (short) tag;
    }

    /**
     * A prop with tag 0 yields the zero vector and leaves prop untouched. Otherwise the inverse
     * orientation is stored in prop.children[1], several derived vectors in prop are rewritten,
     * and object receives a clamped, rotated and negated offset.
     */
    public static void computeOrientation(Node object, Node prop) {
        if (prop.tag == 0) {
            object.vector[0] = 0;
            object.vector[1] = 0;
            object.vector[2] = 0;
            return;
        }
        Quaternion rot = VectorOps.selectHandle((Node) prop.children[0]);
        Quaternion inv = (Quaternion) prop.children[1];
        Quaternion p = NodePool.obtainHandle();
        // inverse of rot: conjugate divided by the squared norm (2.28 fixed point)
        final int x = rot.base;
        final int y = rot.count;
        final int z = rot.bottom;
        final int w = rot.cursor;

        // A zero quaternion makes mag2 zero, and the long division below then throws
        // ArithmeticException.
        final int mag2 = (int) ((long) x * x >> 28) + (int) ((long) y * y >> 28) + (int) ((long) z * z >> 28) + (int) ((long) w * w >> 28);
        // e is the reciprocal of mag2 in 2.28 fixed point. The real part is scaled by e and the
        // vector parts by -e, which gives the conjugate over the squared norm.
        final int e = (int) (4611686018427387904L / mag2 >> 6);
        p.cursor = (int) ((long) rot.cursor *  e >> 28);
        p.base   = (int) ((long) rot.base   * -e >> 28);
        p.count  = (int) ((long) rot.count  * -e >> 28);
        p.bottom = (int) ((long) rot.bottom * -e >> 28);

        inv.cursor = p.cursor;
        inv.base   = p.base;
        inv.count  = p.count;
        inv.bottom = p.bottom;

        Node q = (Node) prop.children[10];
        Node q1 = (Node) ((Node) prop.children[0]).children[5];
        // prop.children[10] gets the vector in slot 5 of prop.children[0] rotated by the inverse
        // just stored. It is used later as a per-axis weight for prop.children[4].
        rotateVector(q, q1.vector[0], q1.vector[1], q1.vector[2], 16, (Quaternion) prop.children[1]);

        // prop.children[9] and prop.children[11] are the reference vectors in prop.children[14]
        // and prop.children[17] rotated forward by rot.
        rotateVector((Node) prop.children[9], ((Node) prop.children[14]).vector[0], ((Node) prop.children[14]).vector[1], ((Node) prop.children[14]).vector[2], 16, rot);

        rotateVector((Node) prop.children[11], ((Node) prop.children[17]).vector[0], ((Node) prop.children[17]).vector[1], ((Node) prop.children[17]).vector[2], 16, rot);

        SceneUtil.sineApprox(16, VectorOps.clampSize(Quaternion.dot((Node) prop.children[14], 16, (Node) prop.children[9])));
        SceneUtil.sineApprox(16, VectorOps.clampSize(Quaternion.dot((Node) prop.children[17], 16, (Node) prop.children[11])));

        // The same two reference vectors rotated by the inverse. Their cross product, in
        // prop.children[8], feeds the angle terms below.
        rotateVector((Node) prop.children[15], ((Node) prop.children[14]).vector[0], ((Node) prop.children[14]).vector[1], ((Node) prop.children[14]).vector[2], 16, (Quaternion) prop.children[1]);
        rotateVector((Node) prop.children[16], ((Node) prop.children[17]).vector[0], ((Node) prop.children[17]).vector[1], ((Node) prop.children[17]).vector[2], 16, (Quaternion) prop.children[1]);

        Quaternion.copyState2(VectorOps.crossProduct((Node) prop.children[15], 16, (Node) prop.children[16]), (Node) prop.children[8]);

        // 205887 is pi in 16.16 fixed point
        final int cosA = SceneUtil.sineApprox(16, VectorOps.clampSize(Quaternion.dot(referenceAxis(16), 16, (Node) prop.children[8]))) - (205887 >> 1);
        final int cosX = -cosA;

        // Each angle term is sineApprox of a clamped dot product minus half of pi. sinY is also
        // scaled by fixedSin of cosX.
        final int sinY = (int) ((long) (SceneUtil.sineApprox(16, VectorOps.clampSize(Quaternion.dot(Quaternion.unitAxis(16), 16, (Node) prop.children[8]))) - (205887 >> 1)) * (long) fixedSin(16, cosX) >> 16);

        ((Node) prop.children[13]).vector[0] = ((Node) prop.children[15]).vector[0];
        ((Node) prop.children[13]).vector[1] = 0;
        ((Node) prop.children[13]).vector[2] = ((Node) prop.children[15]).vector[2];
        // prop.children[13] is prop.children[15] with y set to zero, passed to scaleVector before
        // it is used in the sinZ dot product.
        scaleVector(16, (Node) prop.children[13]);

        final int sinZ = (int) ((long) (int) ((long) SceneUtil.sineApprox(16, VectorOps.clampSize(Quaternion.dot(Quaternion.negate(Quaternion.unitAxis(16)), 16, (Node) prop.children[13]))) * (long) fixedSin(16, cosX) >> 16) * (long) fixedSin(16, sinY) >> 16);
        // The sign of cosZ follows the sign of x in that XZ-plane vector.
        final int cosZ = ((Node) prop.children[13]).vector[0] < 0
                            ? -sinZ
                            : sinZ;

        // angle-weighted components plus the rotated offset
        int cX = (int) ((long) ((Node) prop.children[5]).vector[0] * sinY >> 16);
        int cY = (int) ((long) ((Node) prop.children[5]).vector[1] * cosZ >> 16);
        int cZ = (int) ((long) ((Node) prop.children[5]).vector[2] * cosX >> 16);

        int cX1 = (int) ((long) ((Node) prop.children[4]).vector[0] * ((Node) prop.children[10]).vector[0] >> 16);
        int cY1 = (int) ((long) ((Node) prop.children[4]).vector[1] * ((Node) prop.children[10]).vector[1] >> 16);
        int cZ1 = (int) ((long) ((Node) prop.children[4]).vector[2] * ((Node) prop.children[10]).vector[2] >> 16);

        object.vector[0] = cX + cX1;
        object.vector[1] = cY + cY1;
        object.vector[2] = cZ + cZ1;

        // Clamped per axis to an upper limit of prop.children[6] times prop.vector[0], then a
        // lower limit of prop.children[7] times the same factor. The lower check runs last, so it
        // wins if the limits cross.
        if (object.vector[0] > (int) ((long) ((Node) prop.children[6]).vector[0] * (long) prop.vector[0] >> 16)) {
            object.vector[0] = (int) ((long) ((Node) prop.children[6]).vector[0] * (long) prop.vector[0] >> 16);
        }

        if (object.vector[1] > (int) ((long) ((Node) prop.children[6]).vector[1] * (long) prop.vector[0] >> 16)) {
            object.vector[1] = (int) ((long) ((Node) prop.children[6]).vector[1] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[2] > (int) ((long) ((Node) prop.children[6]).vector[2] * (long) prop.vector[0] >> 16)) {
            object.vector[2] = (int) ((long) ((Node) prop.children[6]).vector[2] * (long) prop.vector[0] >> 16);
        }

        if (object.vector[0] < (int) ((long) ((Node) prop.children[7]).vector[0] * (long) prop.vector[0] >> 16)) {
            object.vector[0] = (int) ((long) ((Node) prop.children[7]).vector[0] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[1] < (int) ((long) ((Node) prop.children[7]).vector[1] * (long) prop.vector[0] >> 16)) {
            object.vector[1] = (int) ((long) ((Node) prop.children[7]).vector[1] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[2] < (int) ((long) ((Node) prop.children[7]).vector[2] * (long) prop.vector[0] >> 16)) {
            object.vector[2] = (int) ((long) ((Node) prop.children[7]).vector[2] * (long) prop.vector[0] >> 16);
        }

        // The clamped offset is rotated by rot, then negated in place through copyState2.
        rotateVector(object, object.vector[0], object.vector[1], object.vector[2], 16, rot);
        Quaternion.copyState2(Quaternion.negate(object), object);
    }

}
