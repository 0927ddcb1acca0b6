/*
 * Static helpers and shared static state for a tree of Entity nodes whose layout and behaviour
 * depend on each node's type code. writeBlock serializes a node to a stream and readNode fills a
 * node from one; both branch on the type code and recurse into child nodes held in refs, so the
 * stream nests the same way the tree does. isDirty evaluates a per-type readiness test, often by
 * recursing into a child. Several methods reach shared scene data through getRoot().refs[9]. The
 * remaining helpers build fixed-point rotation matrices, compute wall crossing points, lay out
 * scene defaults and attach source entries to targets.
 */
import java.util.Vector;

public final class SceneState
{
    public static int counter;
    public static boolean enabled = true;
    public static short[] shortTable;
    public static int[] indexTable;
    public static int[] dirtyFlags;
    public static Entity currentNode;
    public static short[] shortBuffer;
    public static Object lock;
    public static int mode;
    /**
     * Per-instance byte buffer whose length Node.lengthOf measures; slice and writeBlock's label
     * padding treat it as text.
     */
    public byte[] data;
    public static Entity rootNode;
    public static int[] intBuffer;
    public static float[] floatBuffer;
    public static Entity clipNode;
    public static RenderContext renderState;
    public static thesimspool pool;
    public static int frameCount;
    public static int mode2;
    public static Entity[] nodeSlots;
    public static short[] codeBuffer;
    public static boolean paused;
    public static byte[] auxBytes;
    public static int lastIndex = -1;
    public static int counter2;

    // Writes a node to the stream; the layout depends on the node's type code.
    public static void writeBlock(Entity stream, Entity node)
    {
        // Each case writes a fixed sequence, and the order of writes is the stream format, so any
        // change must be matched wherever the stream is read.
        switch(node.type)
        {
        case 251:
            Node.writeBoolean(node.status != 0, stream);
            // The label comes from refs[3]. When it is six or more long, padding is zero or
            // negative and the loop never runs; a length of 4 appends the bytes of "0" twice to
            // padded.
            SceneState label = (SceneState)node.refs[3];
            int labelLength = Node.lengthOf(label.data);
            int padding = 6 - labelLength;
            SceneState padded = new SceneState(label);
            for(int n = 0; n < padding; n++)
                appendBytes(Node.fromString("0").data, padded);

            // Both the label's own length and the padded length are written, so the two can be
            // told apart.
            DataIO.writeInt(labelLength, stream);
            int paddedLength = Node.lengthOf(padded.data);
            DataIO.writeInt(paddedLength, stream);
            // Each byte goes out as a short word; the cast sign-extends, so a byte of -1 becomes
            // the word -1.
            for(int n = 0; n < paddedLength; n++)
                setWord((short)padded.data[n], stream);

            // Values are written in the order 0, 2, 7, 1, 5 as bytes, keeping only their low 8
            // bits, then 3 and 6 as full ints.
            DataIO.writeByte((byte)node.values[0], stream);
            DataIO.writeByte((byte)node.values[2], stream);
            DataIO.writeByte((byte)node.values[7], stream);
            DataIO.writeByte((byte)node.values[1], stream);
            DataIO.writeByte((byte)node.values[5], stream);
            DataIO.writeInt(node.values[3], stream);
            DataIO.writeInt(node.values[6], stream);
            Object unused = null;
            // A constant byte 1 always precedes the four flag and int pairs.
            DataIO.writeByte((byte)1, stream);
            // refs[0] must be a boolean array and refs[4] an int array, each with at least four
            // entries; they are interleaved pair by pair.
            for(int n = 0; n < 4; n++)
            {
                Node.writeBoolean(((boolean[])node.refs[0])[n], stream);
                DataIO.writeInt(((int[])node.refs[4])[n], stream);
            }

            // The child in refs[2] is written before this block is closed, so it must be non-null;
            // writeBlock reads its type at once.
            writeBlock(stream, (Entity)node.refs[2]);
            Node.endBlock(true, stream);
            break;

        case 147:
            // Only the two children in refs[1] and refs[3] are stored for this type, in that
            // order.
            writeBlock(stream, (Entity)node.refs[1]);
            writeBlock(stream, (Entity)node.refs[3]);
            Node.endBlock(true, stream);
            break;

        case 68: // 'D'
            // Six int arrays, each at least three long, are interleaved per index in the ref order
            // 2, 1, 3, 5, 6, 4.
            for(int n = 0; n < 3; n++)
            {
                DataIO.writeInt(((int[])node.refs[2])[n], stream);
                DataIO.writeInt(((int[])node.refs[1])[n], stream);
                DataIO.writeInt(((int[])node.refs[3])[n], stream);
                DataIO.writeInt(((int[])node.refs[5])[n], stream);
                DataIO.writeInt(((int[])node.refs[6])[n], stream);
                DataIO.writeInt(((int[])node.refs[4])[n], stream);
            }

            // Each row of the 3x3 array in refs[8] is followed by refs[7] at that row, giving
            // twelve ints in row-major order with an extra fourth column.
            for(int row = 0; row < 3; row++)
            {
                for(int col = 0; col < 3; col++)
                    DataIO.writeInt(((int[][])node.refs[8])[row][col], stream);

                DataIO.writeInt(((int[])node.refs[7])[row], stream);
            }

            // refs[0] must hold at least twelve ints.
            for(int n = 0; n < 12; n++)
                DataIO.writeInt(((int[])node.refs[0])[n], stream);

            DataIO.writeInt(node.values[0], stream);
            Node.writeBoolean(node.status != 0, stream);
            Node.writeBoolean(node.active != 0, stream);
            Node.endBlock(true, stream);
            break;

        case 105: // 'i'
            DataIO.writeByte((byte)node.values[1], stream);
            Node.writeEntity(stream, (Entity)node.refs[0]);
            Node.endBlock(true, stream);
            break;

        case 175:
            // The mask is applied before bit 0x8000000 of values[1] is tested, so the written flag
            // reflects the state after applyMask. Unlike most cases this one does not call
            // Node.endBlock.
            Slot.applyMask(33554432, node);
            int flag;
            if((node.values[1] & 0x8000000) != 0)
                flag = 1;
            else
                flag = 0;
            DataIO.writeInt(flag, stream);
            // The byte count comes from DataIO.dataLength(node), not from the array length in
            // refs[0].
            Quaternion.writeBytes((byte[])node.refs[0], DataIO.dataLength(node), stream);
            // values[1] is replaced by whatever setMask returns for mask 67108864 with false,
            // after the bytes are written.
            int masked = Quaternion.setMask(node.values[1], false, 67108864);
            node.values[1] = masked;
            break;

        case 203:
            // Settings are taken from the shared root's refs[9].refs[13], and the target comes
            // from the Slot in its refs[0].
            Entity settings = (Entity)((Entity)getRoot().refs[9]).refs[13];
            short settingsActive = settings.active;
            Entity target = ((Slot)settings.refs[0]).entity;
            // acquireLock runs before the target's mode is read and before Quaternion.update. The
            // level and flags are read only after update, so they reflect its result.
            acquireLock();
            short targetMode = target.mode;
            Quaternion.update();
            short level = Quaternion.getLevel();
            boolean levelFlag = DataIO.toFlag(Quaternion.getFlags());
            Node.writeBoolean(settingsActive != 0, stream);
            setWord(targetMode, stream);
            // A zero byte, a false flag and two zero words are written every time, keeping the
            // record length fixed.
            DataIO.writeByte((byte)0, stream);
            Node.writeBoolean(false, stream);
            setWord((short)0, stream);
            setWord((short)0, stream);
            Node.writeBoolean(levelFlag, stream);
            DataIO.writeInt(level, stream);
            // Five short fields are written as flags: any nonzero value becomes true.
            Node.writeBoolean(node.mode != 0, stream);
            Node.writeBoolean(node.shown != 0, stream);
            Node.writeBoolean(node.status != 0, stream);
            Node.writeBoolean(node.active != 0, stream);
            Node.writeBoolean(node.length != 0, stream);
            // values[0] is cut to a short word.
            setWord((short)node.values[0], stream);
            Node.endBlock(true, stream);
            break;

        default:
            // The fallback writes the low byte of the first three ints in refs[0] and does not
            // close a block.
            for(int n = 0; n < 3; n++)
                DataIO.writeByte((byte)((int[])node.refs[0])[n], stream);

            break;
        }
    }

    public static void releaseSlot(Entity entry, Entity owner)
    {
        // values[0] of the entry is both the lookup key for Node.lookupEntity and the index into
        // owner's refs[5] array.
        int index = entry.values[0];
        Entity slotEntity = Node.lookupEntity(index, owner);
        // Nothing is released unless the looked-up entity passes isDirty and owner's slot at that
        // index still holds this very entry, compared by identity, so an entry that no longer
        // occupies the slot leaves it untouched.
        if(!isDirty(slotEntity) || entry != ((Entity[])owner.refs[5])[index])
            return;
        // The slot entity is released first and then the owner's array slot is cleared.
        Slot.release(slotEntity);
        ((Entity[])owner.refs[5])[index] = null;
    }

    // Fills a 4x4 fixed-point rotation matrix from a quaternion.
    public static void buildMatrix(Entity matrix, int shift, Quaternion rotation)
    {
        // Components are shifted down by 28 - shift, so the input is read as fixed point with 28
        // fractional bits and the matrix gets shift fractional bits; shift must not exceed 28.
        // With shift 16, a w of 1<<28 becomes 65536.
        int reduce = 28 - shift;
        int w = rotation.w >> reduce;
        int x = rotation.x >> reduce;
        int y = rotation.y >> reduce;
        int z = rotation.z >> reduce;
        // Components are doubled once here so each product below already carries the factor 2 of
        // the rotation formula. Operands are widened to long before multiplying so the product
        // cannot overflow int, then shifted back by shift.
        int x2 = x << 1;
        int xx = (int)((long)x * (long)x2 >> shift);
        int xy = (int)((long)x2 * (long)y >> shift);
        int y2 = y << 1;
        int z2 = z << 1;
        int zz = (int)((long)z2 * (long)z >> shift);
        int wz = (int)((long)z2 * (long)w >> shift);
        int yy = (int)((long)y2 * (long)y >> shift);
        // The upper-left 3x3 is row-major: [0] = 1 - 2(yy + zz), [1] = 2(xy - wz), [2] = 2(xz +
        // wy). For the identity quaternion (w = 1<<shift, x = y = z = 0) every product is zero, so
        // the diagonal is 1<<shift and all else is 0.
        matrix.values[0] = (1 << shift) - zz - yy;
        matrix.values[1] = xy - wz;
        int xz = (int)((long)x2 * (long)z >> shift);
        int wy = (int)((long)y2 * (long)w >> shift);
        matrix.values[2] = xz + wy;
        // The fourth column and bottom row are zero apart from values[15], which is 1.0 in this
        // fixed-point scale; no translation is set.
        matrix.values[3] = 0;
        matrix.values[4] = xy + wz;
        // 1 - 2xx is computed once and used by both values[5] and values[10].
        int oneMinusXx = (1 << shift) - xx;
        matrix.values[5] = oneMinusXx - zz;
        int yz = (int)((long)y2 * (long)z >> shift);
        int wx = (int)((long)x2 * (long)w >> shift);
        matrix.values[6] = yz - wx;
        matrix.values[7] = 0;
        matrix.values[8] = xz - wy;
        matrix.values[9] = yz + wx;
        matrix.values[10] = oneMinusXx - yy;
        matrix.values[11] = 0;
        matrix.values[12] = 0;
        matrix.values[13] = 0;
        matrix.values[14] = 0;
        matrix.values[15] = 1 << shift;
    }

    public static void releaseAll(Entity list)
    {
        // refs[0] must hold a Vector; null elements are skipped, and each other element is
        // detached with this list as its owner.
        Vector vector = (Vector)list.refs[0];
        for(int i = 0; i < vector.size(); i++)
            if((Entity)vector.elementAt(i) != null)
                Slot.detach((Entity)vector.elementAt(i), list);

    }

    // Places the target where the segment between the two points crosses the wall's line.
    public static boolean snapToEdge(int x1, int z1, int x2, int z2, Node wall, Node target, Entity scene)
    {
        // The bounds come from resolving the shared root's refs[9].refs[8], then taking refs[5] of
        // the result.
        Entity bounds = (Entity)Slot.resolve((Entity)((Entity)getRoot().refs[9]).refs[8]).refs[5];
        int side = wall.facing;
        int edge;
        int firstDistance;
        int secondDistance;
        int span;
        // Facing 2 or 3 measures against a z edge (values[6] for 2, values[4] for 3). Any other
        // facing measures against an x edge: values[5] for 0 and values[3] for every other value.
        if(side != 2 && side != 3)
        {
            if(side == 0)
                edge = bounds.values[5];
            else
                edge = bounds.values[3];
            // Each distance is the absolute gap from an endpoint to the edge line, and span is the
            // absolute extent along the other axis.
            firstDistance = x1 - edge;
            if(firstDistance < 0)
                firstDistance = -firstDistance;
            secondDistance = x2 - edge;
            if(secondDistance < 0)
                secondDistance = -secondDistance;
            span = z2 - z1;
            if(span < 0)
                span = -span;
        } else
        {
            if(side == 2)
                edge = bounds.values[6];
            else
                edge = bounds.values[4];
            firstDistance = z1 - edge;
            if(firstDistance < 0)
                firstDistance = -firstDistance;
            secondDistance = z2 - edge;
            if(secondDistance < 0)
                secondDistance = -secondDistance;
            span = x2 - x1;
            if(span < 0)
                span = -span;
        }
        boolean snapped;
        // If either endpoint lies exactly on the edge line, false is returned and target is not
        // moved.
        if(firstDistance != 0 && secondDistance != 0)
        {
            int fromFirst;
            int fromSecond;
            // The span is split in the ratio of the two distances, dividing by 1 + small/large in
            // 16.16 fixed point with that ratio at most 1. Example: span 100, d1 10, d2 30: ratio
            // 21845, divisor 87381, fromSecond 6553600 / 87381 = 75, fromFirst 25.
            if(secondDistance > firstDistance)
            {
                fromSecond = (int)(((long)span << 16) / (65536 + (int)(((long)firstDistance << 16) / secondDistance)));
                fromFirst = span - fromSecond;
            } else
            {
                fromFirst = (int)(((long)span << 16) / (65536 + (int)(((long)secondDistance << 16) / firstDistance)));
                fromSecond = span - fromFirst;
            }
            int hitX;
            int hitZ;
            if(side != 2 && side != 3)
            {
                // Both branches measure from the lower coordinate upward, adding that endpoint's
                // own share of the span; the coordinate across the wall is pinned to the edge.
                if(z1 < z2)
                    hitZ = z1 + fromFirst;
                else
                    hitZ = z2 + fromSecond;
                hitX = edge;
            } else
            {
                if(x1 < x2)
                    hitX = x1 + fromFirst;
                else
                    hitX = x2 + fromSecond;
                hitZ = edge;
            }
            // The hit point is stored with the constant height 2327 whatever the inputs.
            Slot.setPosition(hitX, 2327, hitZ, target);
            snapped = true;
        } else
        {
            snapped = false;
        }
        return snapped;
    }

    public static void resetIndices(Entity node)
    {
        // Both counters are reset, then element 0 of the int arrays in refs[10] and refs[11] is
        // cleared; each array needs at least one element.
        node.values[1] = 0;
        node.values[2] = 1;
        ((int[])node.refs[10])[node.values[1]] = 0;
        ((int[])node.refs[11])[node.values[1]] = 0;
    }

    // Reads a node's state back from the stream; the layout depends on the node's type code.
    public static void readNode(Entity stream, Entity node)
    {
        // Each case consumes a fixed sequence of reads, so the order of reads is the stream format
        // for that type.
        switch(node.type)
        {
        case 100: // 'd'
            // Type 100 reads one header int, then nine ints for each of 16 parts, then a footer:
            // 146 ints in all.
            int header = Slot.readInt(stream);
            node.values[1] = header;
            for(int i = 0; i < 16; i++)
            {
                // refs[0] must hold 16 non-null parts, and each part's existing rotation object is
                // overwritten in place.
                Node part = ((Node[])node.refs[0])[i];
                part.tag = Slot.readInt(stream);
                int px = Slot.readInt(stream);
                int py = Slot.readInt(stream);
                int pz = Slot.readInt(stream);
                Slot.setPosition(px, py, pz, part);
                int rw = Slot.readInt(stream);
                int rx = Slot.readInt(stream);
                int ry = Slot.readInt(stream);
                int rz = Slot.readInt(stream);
                Quaternion partRotation = part.rotation;
                partRotation.w = rw;
                partRotation.x = rx;
                partRotation.y = ry;
                partRotation.z = rz;
                // The ninth int of each part is read only to advance the stream.
                Slot.readInt(stream);
            }

            int footer = Slot.readInt(stream);
            node.values[0] = footer;
            break;

        case 117:
            // status is set to 1 before anything is read, whatever the stream holds.
            node.status = 1;
            int range = Slot.readFixed(stream);
            node.values[3] = range;
            // Only a byte equal to 1 gives 1; any other byte gives 0.
            node.length = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            node.active = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            // Rotations are read in the ref order 1, 2, 0, which differs from their index order.
            Quaternion rotations[] = new Quaternion[3];
            rotations[0] = (Quaternion)node.refs[1];
            rotations[1] = (Quaternion)node.refs[2];
            rotations[2] = (Quaternion)node.refs[0];
            for(int i = 0; i < 3; i++)
            {
                int qw = Slot.readInt(stream);
                int qx = Slot.readInt(stream);
                int qy = Slot.readInt(stream);
                int qz = Slot.readInt(stream);
                Quaternion rotation = rotations[i];
                rotation.w = qw;
                rotation.x = qx;
                rotation.y = qy;
                rotation.z = qz;
            }

            Entity position = (Entity)node.refs[3];
            // Java evaluates arguments left to right, so the three fixed values are consumed in x,
            // y, z order before being assigned into refs[3].
            Quaternion.assign(new Entity(Slot.readFixed(stream), Slot.readFixed(stream), Slot.readFixed(stream), 58), position);
            // The last four fixed values fill values 4, 5, 2 and 1 in that order.
            node.values[4] = Slot.readFixed(stream);
            node.values[5] = Slot.readFixed(stream);
            node.values[2] = Slot.readFixed(stream);
            node.values[1] = Slot.readFixed(stream);
            break;

        case 123: // '{'
            // Bytes and ints are mixed here; each field's width must match how it was written.
            node.values[9] = DataIO.readByte(stream);
            node.values[10] = DataIO.readByte(stream);
            node.values[3] = Slot.readInt(stream);
            node.shown = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            node.length = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            node.values[6] = Slot.readInt(stream);
            node.repeat = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            node.values[8] = DataIO.readByte(stream);
            node.values[7] = Slot.readInt(stream);
            break;

        case 243:
            node.values[6] = Slot.readInt(stream);
            node.values[9] = Slot.readInt(stream);
            node.active = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            // The selected index is read before the children. The child count comes from
            // values[7], not from the stream, and refs[4] must have at least that many entries;
            // selected must be a valid index into refs[4].
            int selected = Slot.readInt(stream);
            for(int i = 0; i < node.values[7]; i++)
                readNode(stream, ((Entity[])node.refs[4])[i]);

            // refs[3] is pointed at the chosen child only after all children are read, and
            // values[3] is set to 1 once both trailing children are read.
            node.refs[3] = ((Entity[])node.refs[4])[selected];
            readNode(stream, (Entity)node.refs[5]);
            readNode(stream, (Entity)node.refs[6]);
            node.values[3] = 1;
            break;

        default:
            // The fallback reads a byte and a flag, then recurses into refs[0]; refs[0] must be
            // non-null, and the chain continues until a node of one of the listed types is
            // reached.
            byte value = DataIO.readByte(stream);
            node.values[0] = value;
            node.status = (short)(DataIO.readByte(stream) != 1 ? 0 : 1);
            readNode(stream, (Entity)node.refs[0]);
            break;
        }
    }

    public static boolean isDirty(Entity item)
    {
        // Many cases defer to a child in refs and return false when that child is null; types not
        // listed fall back to Quaternion.isDone.
        switch(item.type)
        {
        default:
            return Quaternion.isDone(item);

        case 38: // '&'
            if((Entity)item.refs[0] != null && isDirty((Entity)item.refs[0]))
                return true;
            else
                return false;

        case 25: // '\031'
        case 110: // 'n'
        case 223:
            return Node.checkFlagged(item);

        case 154:
        case 232:
        case 31: // '\037'
        case 121: // 'y'
            return Node.checkVisible(item);

        case 160:
        case 240:
            // Types 160 and 240 also require Slot.isReady on the shared selection found at the
            // root's refs[9].refs[13].refs[1].
            if(Quaternion.isDone(item) && Slot.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 146:
            return checkAvailable(item);

        case 180:
            if(Node.checkVisible(item) && Slot.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 126:
            Entity world = Quaternion.getWorld();
            // Type 126 first requires every child below refs[14].values[7] to map to a valid entry
            // in the world; the first invalid one returns false.
            for(int i = 0; i < ((Entity)item.refs[14]).values[7]; i++)
                if(!Quaternion.isValidEntry(Node.lookupEntity(Quaternion.getChild(i, item).values[0], world)))
                    return false;

            // After that, the item must be flagged, its refs[11] must pass isDirty, and the shared
            // selection's refs[0] must be non-null and pass isDirty.
            if(Node.checkFlagged(item) && isDirty((Entity)item.refs[11]))
            {
                Entity selection = (Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1];
                if((Entity)selection.refs[0] != null && isDirty((Entity)selection.refs[0]))
                    return true;
            }
            return false;

        case 132:
            if((Entity)item.refs[0] != null && isDirty((Entity)item.refs[0]))
                return true;
            else
                return false;

        case 101:
            if(Node.checkFlagged(item) && Slot.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 94: // '^'
            if(Node.checkReady(item) && Node.checkOwner(item))
                return true;
            else
                return false;

        case 85: // 'U'
            // Only the low byte of status is compared with 6.
            if((byte)item.status == 6)
                return true;
            else
                return false;

        case 218:
            if((Entity)item.refs[0] != null && isDirty((Entity)item.refs[0]))
                return true;
            else
                return false;

        case 1: // '\001'
            if((Entity)item.refs[3] != null && isDirty((Entity)item.refs[3]))
                return true;
            else
                return false;

        case 186:
            if((Entity)item.refs[0] != null && isDirty((Entity)item.refs[0]))
                return true;
            else
                return false;

        case 233:
            return Node.checkReady(item);

        case 109: // 'm'
        case 131:
            // These types test the grandchild refs[1].refs[0]; when refs[1] is set, that
            // grandchild must be non-null, since isDirty reads its type.
            if((Entity)item.refs[1] != null && isDirty((Entity)((Entity)item.refs[1]).refs[0]))
                return true;
            else
                return false;

        case 254:
            if((Entity)item.refs[1] != null && isDirty((Entity)item.refs[1]))
                return true;
            else
                return false;
        }
    }

    public static SceneState slice(int start, int count, SceneState source)
    {
        // A start at or past the end gives an empty instance. A negative or oversized count is
        // clamped to what remains: length 10, start 7, count 5 gives count 3.
        int length = Node.lengthOf(source.data);
        if(start >= length)
            return new SceneState();
        int remaining = length - start;
        if(count < 0 || count > remaining)
            count = remaining;
        return new SceneState(source, start, count);
    }

    public static short totalLength(Entity node)
    {
        // The length is summed up the parent chain in refs[1], subtracting each parent's offset.
        // Example: parent length 10 with offset 3 and child length 4 gives 4 + 10 - 3 = 11. The
        // result is cut to a short.
        Entity parent = (Entity)node.refs[1];
        if(parent != null)
            return (short)((node.length + totalLength(parent)) - parent.offset);
        else
            return node.length;
    }

    public static void initDefaults(Entity scene)
    {
        // Every object must exist before the Quaternion.assign calls below, which fill these
        // objects rather than replacing them.
        scene.refs[4] = new Entity(16, 229);
        scene.refs[6] = new Entity(16, 229);
        scene.refs[1] = new Entity(153);
        scene.refs[11] = new Entity(209);
        scene.refs[2] = new Entity(153);
        new Entity(209);
        scene.values[1] = 0;
        scene.values[0] = 0;
        scene.refs[24] = new Entity(130);
        scene.refs[0] = new Entity(231);
        scene.refs[7] = new Entity(229);
        scene.refs[8] = new Entity(229);
        scene.refs[9] = new Quaternion();
        scene.refs[25] = new Entity(130);
        scene.refs[5] = new Entity(229);
        scene.refs[14] = new Entity(58);
        scene.refs[16] = new Entity(58);
        scene.refs[15] = new Entity(58);
        scene.refs[13] = new Entity(58);
        scene.refs[17] = new Entity(58);
        scene.refs[20] = new Track();
        scene.refs[18] = new Track();
        scene.refs[21] = new Track();
        scene.refs[22] = new Track();
        scene.refs[23] = new Track();
        scene.refs[19] = new Track();
        scene.refs[26] = new Sequence();
        scene.refs[10] = new Entity(209);
        scene.refs[12] = new Entity(209);
        scene.values[2] = 0;
        new Entity(58);
        // The two corners are combined into an area and assigned into refs[2].
        Entity lower = new Entity(-65536, -49152, 209);
        Entity upper = new Entity(65536, 49152, 209);
        Entity area = new Entity(lower, upper, 153);
        Quaternion.assign(area, (Entity)scene.refs[2]);
        // These values replace the zeros set earlier in this method.
        scene.values[1] = -3276;
        scene.values[0] = -13107200;
        Entity origin = new Entity(0, 0, 209);
        Quaternion.assign(origin, (Entity)scene.refs[11]);
        Entity screen = (Entity)scene.refs[24];
        // The width and height are taken from Node at the moment this runs.
        Entity screenSize = new Entity(Node.getWidth(), Node.getHeight(), 16, 130);
        Quaternion.assign(screenSize, screen);
        Entity unit = new Entity(65536, 65536, 209);
        Entity unitArea = new Entity(origin, unit, 153);
        Quaternion.assign(unitArea, (Entity)scene.refs[1]);
        // A new kind 143 entity is attached to refs[0].
        Quaternion.attachTo(new Entity(143), (Entity)scene.refs[0]);
    }

    public static boolean isValid(Entity node)
    {
        // True only when active is 0 and values[9] is none of -1, 15 or 16.
        if(node.active == 0 && -1 != node.values[9] && 15 != node.values[9] && 16 != node.values[9])
            return true;
        else
            return false;
    }

    public static Entity collectChildren(Entity source, Entity target)
    {
        // Targets of type 124 pair source entries with the children under refs[8]. Any other
        // target walks a chain of at most three levels, each consuming an entry only when its tag
        // matches.
        if(target.type != 124)
        {
            Entity result = new Entity(60);
            int used = 0;
            Entity current = target;
            // Step one needs a kind 12 target and a first source entry whose element [1], cut to a
            // byte, is 7; that entry goes into slot 9 and counts as used.
            if(DataIO.entryCount(source) > 0 && (target instanceof Entity) && DataIO.isKindOf(target.type, (short)12))
            {
                if((byte)((short[])((Vector)source.refs[0]).elementAt(0))[1] == 7)
                {
                    used = 1;
                    Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(0));
                    Node.attach(target, 9, entry);
                    Quaternion.setEnabled(true, entry);
                    addEntry(entry, result);
                }
                // The walk moves to refs[1] when it is kind 187, whether or not an entry was
                // consumed; otherwise current stays where it is.
                if((Entity)target.refs[1] != null)
                {
                    Entity child = (Entity)target.refs[1];
                    if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)187))
                        current = (Entity)target.refs[1];
                }
            }
            // Step two attaches the next unused entry to slot 10 when current is kind 99 and the
            // entry's tag is 8. Example: tags [7, 8] on a kind 12 target whose refs[1] is kind 187
            // and kind 99 fill slots 9 and 10.
            if(used < DataIO.entryCount(source) && (current instanceof Entity) && DataIO.isKindOf(current.type, (short)99))
            {
                if((byte)((short[])((Vector)source.refs[0]).elementAt(used))[1] == 8)
                {
                    Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                    used++;
                    Node.attach(current, 10, entry);
                    Quaternion.setEnabled(true, entry);
                    addEntry(entry, result);
                }
                if((Entity)current.refs[1] != null)
                {
                    Entity child = (Entity)current.refs[1];
                    if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)187))
                        current = (Entity)current.refs[1];
                }
            }
            // Step three attaches to slot 11 of a kind 241 node when the next entry's tag is 7;
            // used is not advanced after it.
            if(used < DataIO.entryCount(source) && (current instanceof Entity) && DataIO.isKindOf(current.type, (short)241) && (byte)((short[])((Vector)source.refs[0]).elementAt(used))[1] == 7)
            {
                Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                Node.attach(current, 11, entry);
                Quaternion.setEnabled(true, entry);
                addEntry(entry, result);
            }
            return result;
        }
        Entity result = new Entity(60);
        int used = 0;
        // One source index is used per child of kind 187 or not, so entry i always pairs with
        // child i. Only kind 187 children read the source, which must have an entry at each such
        // index.
        for(int i = 0; i < DataIO.childCount((Entity)target.refs[8]); i++)
        {
            Entity child = ((Entity[])((Entity)target.refs[8]).refs[1])[i];
            if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)187))
            {
                Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                used++;
                // The first matching kind picks slot 9, 10 or 11; if none matches, the entry is
                // still enabled and added to the result without being attached.
                if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)12))
                    Node.attach(child, 9, entry);
                else
                if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)99))
                    Node.attach(child, 10, entry);
                else
                if((child instanceof Entity) && DataIO.isKindOf(child.type, (short)241))
                    Node.attach(child, 11, entry);
                Quaternion.setEnabled(true, entry);
                addEntry(entry, result);
            } else
            {
                used++;
            }
        }

        return result;
    }

    public static void setFlag2(boolean flag, Entity node)
    {
        // Only the default types and 107 store the flag in active; types 148, 5, 74 and 124 leave
        // the node untouched.
        switch(node.type)
        {
        default:
            node.active = (short)(flag ? 1 : 0);
            break;

        case 107:
            node.active = (short)(flag ? 1 : 0);
            return;

        case 148:
            return;

        case 5: // '\005'
            return;

        case 74: // 'J'
            return;

        case 124:
            return;
        }
    }

}
