/*
 * Static helpers act on generic Entity nodes whose meaning depends on the integer type tag and on
 * which refs, ints and scalar fields that type uses. Many helpers first check entity.type and
 * follow a forwarding reference until they reach a node of the expected type, for example type 23
 * through refs[3] or a non-159 node through refs[0]. Others wrap M3G Appearance, CompositingMode,
 * Material and Texture2D objects held in refs, or create and close an MMAPI Player between
 * SceneState.acquireLock and CollisionBody.decrementLock. Byte helpers treat SceneState.data as a
 * zero-terminated byte string. The instance fields hold raw image data that buildImageNode decodes
 * into pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Texture2D;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ActionHandler {
    public short[] shortValues;
    /**
     * Only the low 16 bits are read, as format & 0xffff, both for decoding and for applyFormat.
     */
    public int format;
    public short width;
    public int[] pixels;
    /**
     * Its length divided by the bytes per pixel of the format gives the pixel count passed to the
     * decoder.
     */
    public byte[] rawData;
    public byte kind;
    public short height;
    public Image image;
    public Image2D image2D;

    /**
     * The switch tests the int argument, but the stored kind is truncated to a byte, so kind 256
     * stores 0 and runs no setup. Kinds 1 and 3 do the full setup, kind 2 only clears the group,
     * and any other value does nothing.
     */
    public ActionHandler(int kind) {
        this.kind = (byte) kind;

        switch (kind) {
        case 0:
            break;

        case 1:
        case 3:
            EntityTicker.clearGroup(this);
            // The shared static buffer is replaced on every kind 1 or 3 construction, so the last
            // handler built owns it.
            SceneState.shortBuffer =
                    CollisionBody
                            .createPair((short) 0, (short) 0);
            EntityTicker.setLowBits(36928, this);
            break;

        case 2:
            EntityTicker.clearGroup(this);
            break;
        }
    }

    /**
     * Skips forwarding nodes: type 23 continues through refs[3] and type 82 through refs[10]. The
     * first node of any other type has its resolved node applied to the entity.
     */
    public static void propagate(Entity entity, Entity arg1) {
        switch (arg1.type) {
        case 23: {
            propagate(entity, (Entity) arg1.refs[3]);
            break;
        }
        case 82: {
            propagate(entity, (Entity) arg1.refs[10]);
            break;
        }
        default: {
            Entity v1_2 = arg1;
            SceneState.applyTo(entity, CollisionBody.resolveNode(
                    v1_2), v1_2);
            break;
        }
        }
    }

    /**
     * Flushes the buffer of the ticker in refs[0] before relinking that ticker with a null
     * predecessor. rebuildLinked below runs the same steps.
     */
    public static void rebuild(Entity arg1) {
        EntityTicker v0 = (EntityTicker) arg1.refs[0];
        EntityTicker.flush(v0.buffer);
        linkEntry((EntityTicker) null, v0);
    }

    public static void rebuildLinked(Entity arg2) {
        EntityTicker v0_1 = (EntityTicker) arg2.refs[0];
        EntityTicker.flush(v0_1.buffer);
        linkEntry((EntityTicker) null, v0_1);
    }

    /**
     * Type 75 keeps the value in its own field. Every other type packs it in ints[1], read with
     * mask 0xFF0000 and shift 16, which gives an 8-bit field.
     */
    public static short getShortValue(Entity arg1) {
        int v0 = 16;
        int v1 = 16711680;
        if (arg1.type != 75) {
            return ((short) MapCell.extractBits(arg1.ints[1], v1, v0));
        }
        return arg1.value;
    }

    /**
     * Copies only the first four elements, so both arrays need at least four. The destination is
     * returned so a newly built array can be copied in one expression.
     */
    public static short[] copyShortArray4(short[] arg0, short[] arg1) {
        arg1[0] = arg0[0];
        arg1[1] = arg0[1];
        arg1[2] = arg0[2];
        arg1[3] = arg0[3];
        return arg1;
    }

    /**
     * Measures the angle between the normalized unit vector for 16 and the vector read from arg2
     * at 16. It writes that angle into the CollisionBody in arg3.refs[2], then sets arg3.value to
     * 1.
     */
    public static void setHandle(Entity arg2, Entity arg3) {
        int v0 = 16;
        int v1 = CollisionBody.angleBetween(
                CollisionBody.normalize(CollisionBody.unitVector(v0)),
                MapCell.readVectorAt(v0, arg2));
        CollisionBody v0_1 = (CollisionBody) arg3.refs[2];
        SceneState.writeSlice(EntityTicker.scaledValue(v0), v1, v0, v0_1);
        arg3.value = 1;
    }

    public static Entity getFirstChild(Entity arg1) {
        return (Entity) arg1.refs[1];
    }

    /**
     * On equal inputs arg1 is returned, which is the same value.
     */
    public static int min(int arg0, int arg1) {
        if (arg0 < arg1) {
            return arg0;
        }

        return arg1;
    }

    public static boolean isReady(Entity arg1) {
        return CollisionBody.containsChild(arg1,
                (Entity) SceneState.getRoot().refs[6]);
    }

    /**
     * Invalidating both before and after the change marks the old extent and the new one.
     * Recompute runs between them, on the new fields.
     */
    public static void setBounds4(short arg1, short arg2, short arg3, short arg4, Entity arg5) {
        EntityTicker.invalidate(arg5);
        arg5.stage = arg1;
        arg5.active = arg2;
        arg5.span = arg3;
        arg5.offset = arg4;
        CollisionBody.recompute(arg5);
        EntityTicker.invalidate(arg5);
    }

    /**
     * refs[32] holds a wrapper entity whose refs[0] is the CompositingMode.
     */
    public static void setDepthTest(boolean arg1, Entity arg2) {
        ((CompositingMode) ((Entity) arg2
                .refs[32]).refs[0]).setDepthTestEnable(arg1);
    }

    /**
     * Clears the bits of mask arg5 in arg3, then ORs in arg4 shifted by arg6. arg4 is not masked,
     * so it must fit the field. Example: packBits(0xFF, 3, 0xF0, 4) gives 0x0F | 0x30 = 0x3F.
     */
    public static int packBits(int arg3, int arg4, int arg5, int arg6) {
        int v0 = arg3 & (~arg5);
        return (arg4 << arg6) | v0;
    }

    public static short[] makeShort4(short arg1, short arg2, short arg3,
            short arg4) {
        short[] v0 = new short[4];
        v0[0] = arg1;
        v0[1] = arg2;
        v0[2] = arg3;
        v0[3] = arg4;
        return v0;
    }

    /**
     * Writes each char big-endian as two bytes ('\b' is a shift of 8) and returns the next free
     * offset. "A" at offset 0 writes 0x00, 0x41 and returns 2. out needs 2 * length bytes free
     * after off.
     */
    public static int writeUtf16(String str, byte[] out, int off) {
        int len = str.length();
        int index = 0;

        while (index < len) {
            char c = str.charAt(index);
            out[off++] = (byte) (c >>> '\b');
            out[off++] = (byte) (c & 255);
            ++index;
        }
        return off;
    }

    public static void setShortPair(int arg2, int arg3, Entity arg4) {
        int v1 = 2;
        SceneState.setPair(arg2, arg3, v1, arg4);
    }

    public static int getSize4() {
        return 4;
    }

    /**
     * Cells are reset before cellCount() is read, so the new type 58 node is sized by the reset
     * count.
     */
    public static void createChildNode(Entity arg2) {
        MapCell.resetCells(arg2);
        arg2.refs[3] = new Entity(MapCell.cellCount(), 58);
        arg2.active = 1;
    }

    /**
     * Render state is set up before the camera reset. The slot is then taken from the pool at
     * root.refs[9].refs[7] and kept in refs[24].
     */
    public static void attachRenderer(Entity arg3) {
        CollisionBody.initRenderState(arg3);
        EntityTicker.reset2(EntityTicker
                .getCameraNode(arg3).ints[0], arg3);
        Entity v0 = MapCell
                .allocateSlot(1114146, (Entity) ((Entity) SceneState
                        .getRoot().refs[9]).refs[7]);
        arg3.refs[24] = v0;
    }

    /**
     * Scans the child array in refs[4] from index ints[1]-1 down to 0. It returns the first active
     * child whose current node lies in the chain at refs[7]. With no match it falls back to the
     * last child, so ints[1] of 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
     */
    public static Entity findMatchingChild(Entity arg5) {
        Entity[] v0_1 = (Entity[]) arg5.refs[4];
        int v1 = arg5.ints[1] - 1;

        while (v1 >= 0) {
            if (isActive(v0_1[v1])) {
                Entity v2 = arg5;
                if (CollisionBody.isInChain(SceneState
                        .getCurrentNode(v0_1[v1]),
                        (Entity) v2.refs[7])) {
                    return v0_1[v1];
                }
            }

            --v1;
        }

        return ((Entity[]) arg5.refs[4])[arg5.ints[1] - 1];
    }

    /**
     * Stores the texture entity in the slot before updating the Appearance. A null entity clears
     * that texture unit. Only slot 0 also releases the render target.
     */
    public static void setTexture(int slot, Entity image2D, Entity image) {
        Texture2D v1;
        ((Entity[]) image.refs[4])[slot] = image2D;
        Appearance v0_1 = (Appearance) image.refs[5];
        if (((Entity[]) image.refs[4])[slot] == null) {
            v1 = null;
        } else {
            v1 = (Texture2D) ((Entity[]) image.refs[4])[slot]
                    .refs[1];
        }

        v0_1.setTexture(slot, v1);
        if (slot == 0) {
            releaseRenderTarget(image);
        }
    }

    /**
     * The root is synced with itself before the links change. refs[0] is cleared and the target in
     * refs[4] is rebuilt to match the new links.
     */
    public static void linkNodes(Entity arg2, Entity arg3, Entity arg4) {
        CollisionBody.syncNodes(SceneState.getRoot(), SceneState
                .getRoot());
        arg4.refs[1] = arg2;
        arg4.refs[3] = arg3;
        arg4.refs[0] = null;
        EntityTicker.rebuildTarget((Entity) arg4.refs[4]);
    }

    /**
     * The field that carries the on flag depends on type: ints[0] for 7, value for 38, offset for
     * 117, and value for every other type.
     */
    public static boolean isActive(Entity arg1) {
        switch (arg1.type) {
        case 7: {
            if (arg1.ints[0] == 0) {
                return false;
            }

            return true;
        }
        case 38: {
            if (arg1.value == 0) {
                return false;
            }

            return true;
        }
        case 117: {
            if (arg1.offset == 0) {
                return false;
            }

            return true;
        }
        }

        if (arg1.value == 0) {
            return false;
        }

        return true;
    }

    /**
     * value records whether arg2 is set as 1 or 0. The node built with tag -21 is kept in refs[1].
     */
    public static void setupAppearance(Entity arg2, Entity arg3) {
        arg3.value = ((short) (SceneState.isSet(arg2) ? 1
                : 0));
        arg3.refs[1] = (Entity) EntityTicker.createNode((byte) -21, true,
                false, arg2);
        SceneState.setFlag2(true, arg3);
        arg3.stage = 1;
    }

    /**
     * Nothing happens when the low byte of active is zero. Otherwise steps are fed in chunks no
     * larger than ints[6]. With ints[6] = 10, 25 steps run as 10, 10 and 5, and 20 steps run as 10
     * and 10.
     */
    public static void advanceBy(int steps, Entity entity) {
        if (((byte) (entity.active)) == 0) {
            return;
        }

        for (; steps > entity.ints[6]; steps -=
                entity.ints[6]) {
            CollisionBody.stepPhysics(entity.ints[6],
                    entity);
        }

        CollisionBody.stepPhysics(steps, entity);
    }

    /**
     * Stops at the zero terminator, which is never compared, so searching for 0 always returns
     * false.
     */
    public static boolean containsByte(byte rune, Entity arg4) {
        int index = 0;

        while (((SceneState) arg4.refs[0]).data[index] != 0) {
            if (((SceneState) arg4.refs[0]).data[index++] == rune) {

                return true;
            }
        }

        return false;
    }

    /**
     * Forwards through refs[0] until a type 159 container is found, then marks the chosen child
     * with bit 1<<24. getChildWithFlag follows the same path and marks bit 1<<25.
     */
    public static Entity getChildAt(int index, Entity entity) {
        if (entity.type != 159) {
            return getChildAt(index,
                    (Entity) entity.refs[0]);
        }

        Entity v1 = ((Entity[]) entity.refs[0])[index];
        EntityTicker.markFlag(16777216, v1);
        return v1;
    }

    /**
     * Binds the entity to the child in refs[1], sets flag 2 on v0_3, and returns that child's F
     * value minus one.
     */
    public static int computeCount(Entity entity, Entity v0_3) {
        Entity v0 = (Entity) v0_3.refs[1];
        CollisionBody.bindChild(entity, v0);
        SceneState.setFlag2(true, v0_3);
        int v1 = getFValue((Entity) v0_3.refs[1]) - 1;
        return v1;
    }

    public static boolean isSpecial244(Entity arg1) {
        if (arg1.type != 244) {
            return false;
        }

        return true;
    }

    public static void decrementCounter(Entity arg1) {
        --arg1.ints[2];
    }

    /**
     * Type 192 keeps its base in refs[0], and every other type keeps it in refs[20].
     */
    public static Entity getBase(Entity arg1) {
        if (arg1.type != 192) {
            return ((Entity) arg1.refs[20]);
        }

        return ((Entity) arg1.refs[0]);
    }

    /**
     * offset is used as the byte count. readBytes fills buffer from position, and the returned
     * position points just past the copied bytes.
     */
    public static int writeBytes(Entity entity, int offset, byte[] buffer,
            int position) {
        readBytes(buffer, position, offset, (Entity) entity
                .refs[1]);
        return position + offset;
    }

    public static SceneState getStringAt(int index, Entity entity) {
        return (SceneState) CollisionBody
                .getChild(index, entity).refs[3];
    }

    /**
     * Each byte maps to the char of the same unsigned value, 0 to 255. The string length is
     * recomputed on every loop test.
     */
    public static String toStringFromBytes(SceneState arg4) {
        char[] v0 = new char[MapCell.cStringLength(arg4.data)];
        int v1;
        for (v1 = 0; v1 < MapCell.cStringLength(arg4.data); ++v1) {
            v0[v1] = ((char) (arg4.data[v1] & 255));
        }
        return new String(v0);
    }

    /**
     * Mode 0 is set before bit 16 is ORed into ints[4].
     */
    public static void setFlag16(Entity arg2) {
        EntityTicker.setMode(0, arg2);
        arg2.ints[4] = arg2.ints[4] | 16;
    }

    /**
     * The five values land in ints slots 0, 1, 11, 9 and 10, in argument order.
     */
    public static void setDimensions(int arg2, int arg3, int arg4, int arg5,
            int arg6, Entity arg7) {
        arg7.ints[1] = arg3;
        arg7.ints[0] = arg2;
        arg7.ints[11] = arg4;
        arg7.ints[9] = arg5;
        arg7.ints[10] = arg6;
    }

    /**
     * A type 159 container counts 8 plus the sizes of its ints[0] children, recursively. Type 190
     * stores its size in ints[1], and every other node counts 4 plus getSize. Example: a container
     * with leaves of getSize 3 and 5 gives 8 + 7 + 9 = 24.
     */
    public static int computeSize(Entity entity) {
        switch (entity.type) {
            case 159 : {
                break;
            }
            case 190 : {
                return entity.ints[1];
            }
            default : {
                return 4 + getSize(entity);
            }
        }

        int result = 8;
        for (int idx = 0; idx < entity.ints[0]; idx++) {
            result += computeSize(((Entity[]) entity.refs[0])[idx]);
        }

        return result;
    }

    /**
     * scratch[0] is the first code covered, scratch[1] the number of entries, and entries begin at
     * scratch[2]. With scratch[0] = 0x20 and scratch[1] = 3, code 0x21 reads scratch[3], while
     * code 0x10 gives index -16 and returns 255.
     */
    public static int lookupCode(byte code, EntityTicker table) {
        short index = (short) ((code & 255) - (table.scratch[0] & 255));
        if (index < 0 || index >= (table.scratch[1] & 255)) {
            return 255;
        }

        return table.scratch[2 + index] & 255;
    }

    // The last node created is returned; when reverse is set the first node links back to it.
    public static Entity createChain(int depth, boolean reverse, Entity base) {
        Entity first = new Entity(162);
        Entity current = first;

        // Each new node points back to the previous one through refs[0]. For depth 3 this gives n3
        // → n2 → n1, and reverse adds n1 → n3 to close a ring. A depth of 1 or less makes one
        // node, and with reverse that node points to itself.
        for (int step = 1; step < depth; step++) {
            Entity next = new Entity(162);
            next.refs[0] = current;
            current = next;
        }

        if (reverse) {
            first.refs[0] = current;
        }

        return current;

    }

    /**
     * The Material is taken from refs[0] of the stored entity, and a null entity removes the
     * material from the Appearance.
     */
    public static void setMaterial2(Entity arg1, Entity arg2) {
        arg2.refs[3] = arg1;
        ((Appearance) arg2.refs[5])
                .setMaterial(((Entity) arg2.refs[3]) == null
                        ? null
                        : ((Material) ((Entity) arg2.refs[3]).refs[0]));
    }

    /**
     * Index 0 maps to refs[19], 1 to refs[17], 2 to refs[15] and 3 to refs[18]. Any other index is
     * ignored.
     */
    public static void setFlagByIndex(int arg1, boolean arg2, Entity arg3) {
        switch (arg1) {
        case 0: {
            setDepthTest2(arg2, (Entity) arg3.refs[19]);
            break;
        }
        case 1: {
            setDepthTest2(arg2, (Entity) arg3.refs[17]);
            break;
        }
        case 2: {
            setDepthTest2(arg2, (Entity) arg3.refs[15]);
            break;
        }
        case 3: {
            setDepthTest2(arg2, (Entity) arg3.refs[18]);
            break;
        }
        default: {
            return;
        }
        }
    }

    /**
     * The entity is stored before the Appearance is updated, and null clears the compositing mode.
     * The render target is released after every change.
     */
    public static void setCompositingMode2(Entity arg1, Entity arg2) {
        CompositingMode v0_1;
        arg2.refs[0] = arg1;
        Appearance v0 = (Appearance) arg2.refs[5];
        if (((Entity) arg2.refs[0]) == null) {
            v0_1 = null;
        } else {
            v0_1 = (CompositingMode) ((Entity) arg2.refs[0])
                    .refs[0];
        }

        v0.setCompositingMode(v0_1);
        releaseRenderTarget(arg2);
    }

    /**
     * Type 186 keeps its flag in ints[4], and every other type keeps it in value.
     */
    public static boolean isEnabled(Entity arg1) {
        if (arg1.type != 186) {
            if (arg1.value == 0) {
                return false;
            }
        } else if (arg1.ints[4] == 0) {
            return false;
        }

        return true;
    }

    /**
     * Any bit in mask 0x15e marks the cell active and dirty and updates its bounds. Other flag
     * bits leave the cell untouched.
     */
    public static void applyDirtyFlags(MapCell arg1) {
        if ((arg1.flags & 0x15e) != 0) {
            arg1.active2 = true;
            arg1.dirty = true;
            MapCell.updateBounds(arg1);
        }
    }

    /**
     * Each int is narrowed to short, so values outside -32768..32767 wrap.
     */
    public static short[] makeShort3(int arg1, int arg2, int arg3) {
        short[] v0 = new short[3];
        v0[0] = ((short) arg1);
        v0[1] = ((short) arg2);
        v0[2] = ((short) arg3);
        return v0;
    }

    /**
     * Type 12 keeps its owner in refs[2], type 192 delegates to refs[4], and every other type uses
     * refs[12].
     */
    public static Entity getOwner(Entity arg1) {
        switch (arg1.type) {
        case 12: {
            return (Entity) arg1.refs[2];
        }
        case 192: {
            return getOwner((Entity) arg1.refs[4]);
        }
        }

        return ((Entity) arg1.refs[12]);
    }

    public static boolean isWithinLimit(Entity arg1) {
        if (SceneState
                .getEnd(EntityTicker.nodeAt(0, (Entity) arg1.refs[5])) <= CollisionBody
                        .getLimit((Entity) arg1.refs[5])) {
            return true;
        }

        return false;
    }

    public static void setThreeRefs(Entity arg1, Entity arg2, Entity arg3,
            Entity entity) {
        entity.refs[2] = arg1;
        entity.refs[0] = arg2;
        entity.refs[1] = arg3;
    }

    private static void setAllChannels(boolean flag,
            Entity entity) {
        MapCell.setLayer((short) 3, flag, entity);
        MapCell.setLayer((short) 0, flag, entity);
        MapCell.setLayer((short) 1, flag, entity);
        MapCell.setLayer((short) 2, flag, entity);
    }

    /**
     * Gives 9 when the first int of root.refs[9].refs[0] is 4, and 10 otherwise.
     */
    public static int getRowStride() {
        if (((Entity) ((Entity) SceneState.getRoot()
                .refs[9]).refs[0]).ints[0] == 4) {
            return 9;
        }

        return 10;
    }

    private static void setSlot28(boolean flag,
            Entity entity) {
        MapCell.setLayer((short) 28, flag, entity);
    }

    /**
     * A null colors array leaves the current blend color unchanged. Otherwise the first components
     * are packed by packTriplet.
     */
    public static void setBlendColor2(short[] colors, Entity texture) {
        if (colors != null) {
            ((Texture2D) texture.refs[1])
                    .setBlendColor(CollisionBody.packTriplet(colors));
        }
    }

    /**
     * row is 1-based here, while col is 0-based. setTableEntry uses a different table, refs[14],
     * with both indices 0-based.
     */
    public static int getTableEntry(int row, int col,
            Entity entity) {
        return ((int[][]) entity.refs[6])[row - 1][col];
    }

    /**
     * Fills digits backwards from index 14, puts the terminator at 15, and returns the index of
     * the first character. For -42 it writes '-' '4' '2' at 12..14 and returns 12. out needs at
     * least 16 bytes.
     */
    public static int writeDecimal(byte[] out, int value) {
        int sign = 0;
        if (value < 0) {
            sign = 1;
            value = -value;
        }
        int digit = 15;
        out[digit] = 0;
        do {
            out[--digit] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (sign != 0) {
            out[--digit] = 45;
        }
        return digit;
    }

    /**
     * Nodes other than type 213 copy the span into ints[6] and set bit 16384 in ints[5] once the
     * span exceeds 1. Type 213 mirrors the level's 16384 flag into child 6 as 1 or 0.
     */
    public static void updateLevel(Entity level, Entity target) {
        if (target.type != 213) {
            int v1 = SceneState.getSpan(level);
            target.ints[6] = v1;
            if (target.ints[6] > 1) {
                target.ints[5] = target.ints[5] | 16384;
            }
            return;
        }
        ((Entity[]) target.refs[0])[6].value =
                (short) (CollisionBody.hasFlag(16384, level) ? 1 : 0);
    }

    /**
     * Only kind values 2, 3, 5, 6 and 7 count as special.
     */
    public static boolean isSpecialType(Entity arg2) {
        int v0 = MapCell.getKindValue(arg2);
        if (v0 != 3 && v0 != 5 && v0 != 6 && v0 != 7 && v0 != 2) {
            return false;
        }
        return true;
    }

    public static void setIndexShift(int arg1, Entity arg2) {
        arg2.ints[1] = arg1 >> 0;
    }

    /**
     * Releases slot arg0 and then slot 14 in the pool at root.refs[9].refs[0].
     */
    public static void setPoolSize(int arg0, Entity arg1) {
        Entity v0 = (Entity) ((Entity) SceneState.getRoot()
                .refs[9]).refs[0];
        MapCell.releaseSlot(arg0, v0);
        MapCell.releaseSlot(14, v0);
    }

    /**
     * The new type 63 child gets a back-reference to its parent in refs[4].
     */
    public static void initSlot(Entity arg2) {
        arg2.ints[0] = 79;
        arg2.refs[0] = new Entity(63);
        ((Entity) arg2.refs[0]).refs[4] = arg2;
    }

    /**
     * Builds a Player from the bytes in refs[0], with the content type string in refs[1], and
     * realizes it. Any Throwable is swallowed, so refs[2] may stay unset or hold an unrealized
     * player. The lock is released on every path because the catch covers everything.
     */
    public static void createPlayer(Entity entity) {
        SceneState.acquireLock();
        try {
            entity.refs[2] = Manager.createPlayer(
                    (InputStream) (new ByteArrayInputStream(
                            (byte[]) entity.refs[0])),
                    (String) entity.refs[1]);
            ((Player) entity.refs[2]).realize();
        } catch (Throwable v0) {
        }

        CollisionBody.decrementLock();
    }

    public static int getFirstCount(EntityTicker arg1) {
        return arg1.child.count[0];
    }

    /**
     * Compares against the key codes of five slots. No match also returns 0, so the result cannot
     * tell a miss from a match at slot 0.
     */
    public static int findIndex(short arg2, Entity arg3) {
        int v1;
        for (v1 = 0; v1 < 5; ++v1) {
            if (arg2 == CollisionBody
                    .toKeyCode((byte) EntityTicker.getSlot(v1,
                            (Entity) arg3.refs[18]).flags[4])) {
                return v1;
            }
        }

        return 0;
    }

    /**
     * The level node index selects both the counter to increment in refs[4] and the flag to clear
     * in refs[0].
     */
    public static void incrementCount(Entity arg4) {
        int v0 = CollisionBody.getLevelNode(arg4);
        ((int[]) arg4.refs[4])[v0] = ((int[]) arg4
                .refs[4])[v0] + 1;
        ((boolean[]) arg4.refs[0])[v0] = false;

    }

    /**
     * State is copied before the player closes. A null player or a failed close raises an
     * Exception that is ignored, and refs[2] is cleared either way.
     */
    public static void closePlayer(Entity arg3) {
        SceneState.acquireLock();
        MapCell.copyStateFrom(arg3, (Entity) SceneState
                .getState().refs[0]);
        try {
            ((Player) arg3.refs[2]).close();
        } catch (Exception v0) {
        }

        arg3.refs[2] = null;
        CollisionBody.decrementLock();
    }

    public static void setByteAt4(byte arg1, Entity arg2) {
        arg2.flags[4] = arg1;
    }

    /**
     * Groups ints[6] into tiers: 0–1 → 1, 2–4 → 2, 5–7 → 3, 8–11 → 4, 12 → 5. -1 and anything else
     * gives 0, so 6 maps to 3 and 13 maps to 0.
     */
    public static int mapLevelToTier(Entity arg4) {
        int v0;
        switch (arg4.ints[6]) {
        case 0:
        case 1: {
            v0 = 1;
            break;
        }
        case 2:
        case 3:
        case 4: {
            v0 = 2;
            break;
        }
        case 5:
        case 6:
        case 7: {
            v0 = 3;
            break;
        }
        case 8:
        case 9:
        case 10:
        case 11: {
            v0 = 4;
            break;
        }
        case 12: {
            v0 = 5;
            break;
        }
        case -1: {
            v0 = 0;
            break;
        }
        default: {
            v0 = 0;
        }
        }

        return v0;
    }

    /**
     * Same invalidate, set and recompute order as setBounds4, but only span and offset change.
     */
    public static void setRange(short arg1, short arg2, Entity arg3) {
        EntityTicker.invalidate(arg3);
        arg3.span = arg1;
        arg3.offset = arg2;
        CollisionBody.recompute(arg3);
        EntityTicker.invalidate(arg3);
    }

    /**
     * A node that is not type 105 is replaced by root.refs[9].refs[8], ignoring its own links, and
     * the call repeats on that node.
     */
    public static void setIndexRecursive(int arg1, Entity arg2) {
        if (arg2.type != 105) {
            setIndexRecursive(arg1, (Entity) ((Entity) SceneState
                    .getRoot().refs[9]).refs[8]);
        } else {
            arg2.ints[1] = arg1;
        }
    }

    public static void setFlagAndReset(boolean arg0, Entity arg1) {
        CollisionBody.setEnabled(arg0, false, arg1);
    }

    /**
     * A failed close is printed and ignored, and the reference is cleared either way.
     */
    public static void closeStream(Entity entity) {
        try {
            ((InputStream) entity.refs[2]).close();
        } catch (Exception v0) {
            v0.printStackTrace();
        }

        entity.refs[2] = null;
    }

    /**
     * Both branches test value, so the result is value != 0 for every type.
     */
    public static boolean isFlagSet(Entity arg1) {
        if (arg1.type != 127) {
            if (arg1.value == 0) {
                return false;
            }

            return true;
        }

        if (arg1.value == 0) {
            return false;
        }

        return true;
    }

    public static void setValue(short arg2, Entity arg3) {
        Entity v0 = EntityTicker.nodeAt(0, (Entity) arg3.refs[5]);
        SceneState.setRange(EntityTicker.getShortValueOf(arg3), arg2, v0);
        CollisionBody.commit(arg3);
    }

    public static Entity getChildWithFlag(int index, Entity arg2) {
        if (arg2.type != 159) {
            return getChildWithFlag(index,
                    (Entity) arg2.refs[0]);
        }

        Entity v1 = ((Entity[]) arg2.refs[0])[index];
        EntityTicker.markFlag(33554432, v1);
        return v1;
    }

    public static void setPair(int arg0, int arg1, Entity arg2) {
        SceneState.setParam(arg0, arg1, false, arg2);
    }

    /**
     * Type 174 is visible when refs[1] is set. Other types are visible unless the low byte of
     * value is 0 or 6.
     */
    public static boolean isVisibleEntry(Entity arg2) {
        if (arg2.type != 174) {
            if (((byte) (arg2.value)) != 6
                    && ((byte) (arg2.value)) != 0) {
                return true;
            }

            return false;
        }

        if (((Entity) arg2.refs[1]) == null) {
            return false;
        }

        return true;
    }

    /**
     * Sets the length to whichever is larger of the current size and twice the request. Size 10
     * with request 4 keeps 10, and with request 6 becomes 12.
     */
    public static void ensureCapacity(Entity entity, int v1_5) {
        int v0 = getSize(entity);
        if (v0 <= (v1_5 *= 2)) {
            v0 = v1_5;
        }

        MapCell.setLength(v0, entity);
    }

    /**
     * The entry in refs[4] goes back to the pool at root.refs[9].refs[7] before the reference and
     * flags[1] are cleared.
     */
    public static void detachChild(Entity entity) {
        if ((Entity) entity.refs[4] != null) {
            Entity pool = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[7];
            CollisionBody.releaseInto((Entity) entity.refs[4], pool);
        }
        entity.refs[4] = null;
        entity.flags[1] = 0;
        EntityTicker.refresh(entity);
    }

    /**
     * Nodes other than type 175 use refs[1] as a four-byte big-endian scratch array. Type 175
     * writes two shorts, high half first, so 0x12345678 becomes 0x1234 and then 0x5678.
     */
    public static void writeInt(int value, Entity entity) {
        if (entity.type != 175) {
            byte[] bytes = (byte[]) entity.refs[1];
            bytes[0] = (byte) (0xff & value >> 24);
            bytes[1] = (byte) (0xff & value >> 16);
            bytes[2] = (byte) (0xff & value >> 8);
            bytes[3] = (byte) (0xff & value);
            CollisionBody.appendBytes(bytes, 4, entity);
            return;
        }
        SceneState.writeShort((short) ((value & ~0xffff) >> 16), entity);
        SceneState.writeShort((short) (value & 0xffff), entity);
    }

    // Keeps ints[16] and ints[17] of the target unchanged across the input.
    public static void applyPreservingCursor(byte code, Entity source, CollisionBody body, Entity target) {
        int saved17 = target.ints[17];
        int saved16 = target.ints[16];
        // The byte is pushed before the input is applied. The saved values are restored after
        // both, so only these two slots are rolled back.
        SceneState.pushByte(code, target);
        CollisionBody.applyInput(code, source, body, target);
        target.ints[17] = saved17;
        target.ints[16] = saved16;
    }

    /**
     * Copies w and negates x, y and z, which is the quaternion conjugate. For a unit quaternion
     * this is the inverse rotation.
     */
    public static void conjugate(CollisionBody target, CollisionBody source) {
        target.w = source.w;
        target.x = -source.x;
        target.y = -source.y;
        target.z = -source.z;
    }

    /**
     * The new type 137 entity inherits the previous active entity's value. Because it is assigned
     * just before the test, the method always returns true.
     */
    public static boolean pushState(int[] data) {
        Entity entity = new Entity(data, 137);
        if (SceneState.activeEntity != null) {
            entity.value = (short) SceneState.activeEntity.value;
        }
        SceneState.activeEntity = null;
        SceneState.activeEntity = entity;
        if (SceneState.activeEntity != null) {
            return true;
        }
        return false;
    }

    /**
     * Creates the type 190 size node only once. Later calls return early while refs[0] is set.
     */
    public static void ensureSizeNode(Entity entity) {
        if ((Entity) entity.refs[0] != null) {
            return;
        }
        Entity node = new Entity((SceneState) entity.refs[1], 190);
        entity.refs[0] = node;
        CollisionBody.registerNode(entity);
    }

    /**
     * Builds a single-bit mask, so bit 3 looks up mask 8.
     */
    public static Entity getByBit(int bit) {
        return SceneState.lookup(1 << bit, 0, 0);
    }

    /**
     * Null entries are skipped, the first name match wins, and null means none of the first count
     * entries matched.
     */
    public static Entity findByName(Entity[] entries, int count, SceneState name, Entity owner) {
        for (int index = 0; index < count; index++) {
            Entity entry = entries[index];
            if (entry != null && EntityTicker.equalsBytes(name, (SceneState) entry.refs[1])) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Moves every byte from position through the terminator one place right, then writes the
     * value. Inserting 'x' at 1 into "ab" gives "axb". Positions past the terminator are ignored.
     */
    public static void insertByte(int position, byte value, SceneState text) {
        int length = MapCell.cStringLength(text.data);
        if (position <= length) {
            CollisionBody.ensureLength(length + 1, text);
            for (int index = length + 1; index > position; index--) {
                text.data[index] = text.data[index - 1];
            }
            text.data[position] = value;
        }
    }

    /**
     * Type 23 forwards through refs[3]. The target is released only while it is marked bound, and
     * the mark is cleared so a second call does not release it again.
     */
    private static void releaseGraphicsTarget(Entity entity) {
        if (entity.type != 23) {
            if (SceneState.targetBound) {
                Graphics3D.getInstance().releaseTarget();
                SceneState.targetBound = false;
            }
            return;
        }
        releaseGraphicsTarget((Entity) entity.refs[3]);
    }

    /**
     * value is the write cursor and advances after each store, so a full array throws.
     */
    public static void appendInt(int value, Entity entity) {
        ((int[]) entity.refs[1])[entity.value++] = value;
    }

    /**
     * The pixel count is rawData.length divided by the bytes per pixel. The type 198 node gets
     * bounds (0, 0, width, height) and the color packed as 0xRRGGBB, so 255, 128, 0 becomes
     * 0xFF8000. The same pixel array goes into refs[0] and refs[1].
     */
    public static void buildImageNode(short[] color, ActionHandler source) {
        source.pixels = EntityTicker.decodePixels(source.rawData,
                source.rawData.length / CollisionBody.bytesPerPixel(source.format & 0xffff),
                source.format & 0xffff);
        Entity node = new Entity(198);
        node.refs[0] = source.pixels;
        short[] bounds = (short[]) node.refs[3];
        copyShortArray4(makeShort4((short) 0, (short) 0, source.width, source.height), bounds);
        node.width = source.width;
        node.span = 1;
        SceneState.copyColor(color, (short[]) node.refs[4]);
        short[] rgb = (short[]) node.refs[4];
        node.ints[1] = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        node.refs[1] = source.pixels;
        node.rowLength = source.width;
        applyFormat(source.format & 0xffff, node);
    }

    /**
     * The search stops at the terminator and returns -1 when start is at or past it.
     */
    public static int indexOfByte(byte value, int start, SceneState text) {
        int length = MapCell.cStringLength(text.data);
        for (; start < length; start++) {
            if (text.data[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static void initBuffers(Entity entity) {
        EntityTicker.setMode(1, entity);
        Entity[] entities = CollisionBody.newEntityArray(2);
        entity.refs[22] = entities;
        CollisionBody[] bodies = MapCell.newBodyArray(2);
        entity.refs[21] = bodies;
    }

    public static void detach(Entity entity) {
        EntityTicker.removeFrom(entity, (Entity) SceneState.getRoot().refs[6]);
    }

    /**
     * The target is rebuilt first, then phase, state and position are reset to zero before the
     * cell refreshes.
     */
    public static void resetNode(Entity entity) {
        EntityTicker.rebuildTarget(entity);
        EntityTicker.setPhase(0, entity);
        CollisionBody.resetState(entity);
        EntityTicker.moveTo(0, 0, entity);
        MapCell.refreshCell(entity);
    }

    /**
     * The index is reduced with mask 32767 and shift 0 before the array in refs[1] is indexed.
     */
    public static Entity getIndexed(int index, Entity entity) {
        return ((Entity[]) entity.refs[1])[MapCell.extractBits(index, 32767, 0)];
    }

    public static void setTableEntry(int col, int row, int value, Entity entity) {
        ((int[][]) entity.refs[14])[row][col] = value;
    }

    // Walks the parent table from node upwards; -1 ends the chain.
    public static boolean isAncestor(short node, short ancestor) {
        short[] parents = SceneState.parentTable;
        // The test runs before each step, so a node equal to ancestor, even -1 == -1, returns
        // true, and parents[-1] is never read.
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValue(Entity entity) {
        return entity.value != 0;
    }

    public static int getValue(Entity entity) {
        return entity.value;
    }
}
