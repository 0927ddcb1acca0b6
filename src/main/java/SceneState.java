/*
 * Holds shared scene and UI state in static fields and provides static helpers that operate on
 * Entity records, whose meaning is set by kind and by slots in refs, shorts and ints. The helpers
 * cover the selection and focus of UI elements, the layout and removal of list children, the
 * rebuilding of M3G nodes inside a World, timers, key filtering, and seeking within block-based
 * streams. Many helpers reach the shared UI tree through getRoot(), so they need that root and its
 * refs[9] sub-entities to be set up first. The static initializer sets the slot counts, buffers
 * and lookup tables before any helper runs.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class SceneState {
    public static int lastSlot;
    public static boolean enabled = true;
    public static int mainSlots;
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static int[] dirtyFlags;
    public static Entity rootNode;
    public static short[] preferredTypes;
    public static Object lock;
    public static int sideSlots;
    public byte[] bytes;
    public static Entity currentNode;
    public static int[] indexTable;
    public static float[] floatBuffer;
    public static Entity clipNode;
    public static int selectedIndex;
    public static Background background;
    public static Engine engine;
    /**
     * Fifty collision bodies are allocated when the class loads, ahead of the static block below.
     */
    public static CollisionBody[] slots = Model.createBodies(50);
    public static Transform transform;
    public static float[] tempFloats;
    public static short flagMask;
    public static boolean active;
    public static int extraSlots;
    public static Entity[] entities;
    public static Transform cameraTransform;
    public static int activeIndex;
    public static thesimspool pool;
    public static int reserveSlots;
    public static thesimspool secondaryPool;
    public static int totalSlots;
    public static byte[] extraBytes;
    public static Entity[] nodeSlots;
    public static short[] typeMap;
    public static boolean ready;
    public static byte[] pendingBytes;
    /**
     * -1 means no index has been recorded yet.
     */
    public static int lastIndex = -1;
    public static int counter;

    static {
        byte[] emptyMarks = new byte[]{-1, -1, -1, -1, -1};
        byte[] fourMarks = new byte[]{4, 4, 4, 4, -1};
        pendingBytes = null;
        extraBytes = null;
        byte[] mixedMarks = new byte[]{4, 2, -1, 1, -1};
        lock = new Object();
        // The table values are used as they stand and are not derived here.
        indexTable = new int[]{16, 16, 10, 1, 7, 3, 2, 4, 5, 7, 3, 2, 3, 6, 4, 3};
        transform = new Transform();
        floatBuffer = new float[16];
        intBuffer = new int[8];
        Entity[] created = new Entity[20];
        // Twenty entities of kind 229 are created in advance and kept in nodeSlots.
        for (int index = 0; index < 20; index++) {
            created[index] = new Entity(229);
        }
        nodeSlots = created;
        selectedIndex = -1;
        counter = 1;
        dirtyFlags = new int[2];
        mainSlots = 6;
        extraSlots = 1;
        sideSlots = 3;
        reserveSlots = 3;
        // 6 + 1 + 3 + 3 gives 13 slots, so lastSlot is 12.
        totalSlots = mainSlots + extraSlots + sideSlots + reserveSlots;
        lastSlot = totalSlots - 1;
        entities = CollisionBody.createEntities(100);
        activeIndex = -1;
        active = true;
        preferredTypes = new short[]{4, 5, 6, 8, 9, 1};
        flagMask = 0;
        // Per-type lookup; -1 marks no entry
        typeMap = new short[]{
            -1, 228, -1, -1, 48, 148, 102, 228, 228, -1,
            -1, 216, 187, 102, -1, 102, -1, -1, -1, -1,
            53, 91, -1, -1, -1, 52, 53, -1, -1, -1,
            138, 146, -1, 53, -1, 81, 51, -1, -1, -1,
            -1, 51, 81, 53, -1, -1, 27, -1, -1, -1,
            52, -1, -1, 91, -1, -1, 228, -1, -1, -1,
            228, 170, 81, 138, -1, -1, 177, 138, -1, -1,
            102, 224, -1, 66, 148, -1, 102, 135, 135, 102,
            228, -1, 177, -1, -1, -1, -1, -1, 51, 51,
            -1, 25, 168, 51, 233, -1, -1, 81, -1, 187,
            -1, 223, -1, 53, 53, -1, -1, 148, 177, 131,
            223, -1, 161, -1, 51, -1, -1, -1, -1, 51,
            -1, 31, 138, -1, 5, 51, 25, -1, -1, -1,
            -1, 52, -1, -1, 40, 91, -1, 2, 177, 102,
            -1, 51, -1, -1, 51, 122, 53, 228, 228, -1,
            -1, -1, -1, -1, 31, 52, -1, -1, -1, -1,
            53, 216, -1, 81, 51, 53, -1, -1, 53, 228,
            -1, -1, 53, -1, 52, -1, -1, 228, 51, 51,
            31, 53, -1, 51, 51, 102, -1, 148, -1, -1,
            224, -1, -1, -1, -1, 53, 102, -1, -1, 81,
            -1, 135, -1, -1, -1, 155, -1, -1, 80, -1,
            102, -1, 228, -1, 102, -1, 63, -1, -1, 56,
            -1, -1, 11, 25, -1, 177, 102, 138, -1, -1,
            -1, -1, 31, 138, -1, 238, -1, -1, 138, -1,
            91, 187, -1, -1, 211, 81, -1, -1, -1, -1,
            51, -1, -1, 51, -1, -1, 187, -1, -1
        };
    }

    public SceneState() {
        // Loads a one-byte array with offset 0 and length 0, so no bytes are actually read.
        load(new byte[]{0}, 0, 0, this);
    }

    // Exact match wins; otherwise the last entry matching in the low 12 bits
    private static short matchPreferredType(short type) {
        // Returns 1 when none of the first five entries matches; for example, 0x1004 matches entry
        // 4 only in its low 12 bits.
        short match = 1;
        for (int index = 0; index < 5; index++) {
            if (type == preferredTypes[index]) {
                return preferredTypes[index];
            }
            if ((type & 0xfff) == (preferredTypes[index] & 0xfff)) {
                match = preferredTypes[index];
            }
        }
        return match;
    }

    public static void rotateByKey(int direction, int amount, int mode, Entity entity) {
        int step;
        if (mode == 0) {
            step = 6554;
        } else {
            // amount << 16 >> 10 is amount times 64 when nothing overflows, and that is then
            // scaled by 5308/65536; for example, amount 10 gives 640 * 5308 >> 16 = 51.
            step = (int) ((long) (amount << 16 >> 10) * 5308 >> 16);
        }
        // Directions 1 and 2 turn the yaw of refs[0] and directions 3 and 4 turn its pitch, each
        // with a sign; any other direction does nothing.
        switch (direction) {
            case 1:
                ActionHandler.turnYaw(-step, (Entity) entity.refs[0]);
                return;
            case 2:
                ActionHandler.turnYaw(step, (Entity) entity.refs[0]);
                break;
            case 3:
                EntityOps.turnPitch(-step, (Entity) entity.refs[0]);
                return;
            case 4:
                EntityOps.turnPitch(step, (Entity) entity.refs[0]);
                return;
            default:
                break;
        }
    }

    public static int getActiveValue(Entity entity) {
        // Kind 123 keeps the value in ints[11] and every other kind keeps it in ints[6].
        if (entity.kind != 123) {
            return entity.ints[6];
        }
        return entity.ints[11];
    }

    public static void rebuildNode(Entity entity) {
        // Rebuilds only when refs[7] is non-null and either shorts[1] is set or refs[7] reports
        // itself dirty.
        if ((entity.shorts[1] != 0 || entity.refs[7] != null && EntityOps.isDirty((Entity) entity.refs[7])) && entity.refs[7] != null) {
            CollisionBody.detach((Entity) entity.refs[7]);
            ((World) entity.refs[14]).removeChild((Node) entity.refs[13]);
            // The old node is always taken out of the World. A replacement is built and added back
            // only when status is 0 and the build returns non-null.
            if (entity.status == 0) {
                Node node = ActionHandler.buildNode((Entity) entity.refs[7]);
                entity.refs[13] = node;
                if (entity.refs[13] != null) {
                    ((World) entity.refs[14]).addChild((Node) entity.refs[13]);
                }
            }
            // Clears the rebuild request and relinks refs[9] to refs[7], so the next call does
            // nothing until the request is raised again.
            entity.shorts[1] = 0;
            reset((Entity) entity.refs[9]);
            CollisionBody.link((Entity) entity.refs[9], (Entity) entity.refs[7]);
        }
    }

    public static boolean isBelowHeight(int column, int row, int height, Entity entity) {
        // The height grid is indexed by row first and then by column.
        if (((int[][]) entity.refs[14])[row][column] < height) {
            return true;
        }
        return false;
    }

    public static void removeChildAt(Entity list, int index) {
        // The removed child is hidden first. Its extent is then used to reposition the children
        // that follow, so every child is assumed to share the same extent.
        ActionHandler.setVisible(false, ((Entity[]) list.refs[4])[index]);
        int count = list.ints[1];
        short extent = getExtent(((Entity[]) list.refs[4])[index]);
        // Shifts each later child down one place and moves it to y = index * extent. For example,
        // removing index 1 from 4 children of extent 20 places the old index 2 at y 20 and the old
        // index 3 at y 40. The index must be below the count.
        for (; index < count - 1; index++) {
            ((Entity[]) list.refs[4])[index] = ((Entity[]) list.refs[4])[index + 1];
            setPosition((short) 0, (short) (index * extent), ((Entity[]) list.refs[4])[index]);
        }
        list.ints[1] = count - 1;
        ActionHandler.updateFlags(list);
        ActionHandler.updateDirections(list);
    }

    public static void allocate(short type, int refCount, int shortCount, int intCount, Entity entity) {
        entity.kind = type;
        // A zero count leaves the existing array in place instead of clearing it.
        if (refCount != 0) {
            entity.refs = new Object[refCount];
        }
        if (shortCount != 0) {
            entity.shorts = new short[shortCount];
        }
        if (intCount != 0) {
            entity.ints = new int[intCount];
        }
    }

    public static void layoutChildren(Entity list, int spacing, short margin) {
        Entity header = EntityOps.child(0, list);
        Entity body = EntityOps.child(1, list);
        Entity first = EntityOps.child(0, header);
        Entity second = EntityOps.child(1, header);
        short height = CollisionBody.getHeight(list);
        int available = getExtent(list) - margin;
        short bodyHeight = CollisionBody.getHeight(body);
        if (bodyHeight == 0) {
            bodyHeight = height;
        }
        int bodyExtent = available - getInset(body);
        short headerExtent = getExtent(header);
        list.refs[5] = first;
        list.refs[6] = second;
        list.refs[7] = body;
        int count = list.ints[1];
        // The extent of the first item is used as the stride for every item.
        short itemExtent = getExtent(EntityOps.item(0, list));
        // Items do not fit: snap the body to whole item strides and move the header below it
        if (count * itemExtent + (count - 1) * spacing > bodyExtent - 15) {
            int stride = itemExtent + spacing;
            // Example: count 5, itemExtent 20 and spacing 4 need 116, which exceeds bodyExtent 120
            // minus 15. With stride 24 and headerExtent 10, the body becomes (120 - 10) / 24 * 24
            // = 96.
            bodyExtent = (bodyExtent - headerExtent) / stride * stride;
            setPosition(EntityOps.getPosX(header), (short) (available - headerExtent), header);
        }
        ActionHandler.setSize(bodyHeight, (short) bodyExtent, body);
        int offset = 0;
        for (int index = 0; index < count; index++) {
            Entity item = EntityOps.item(index, list);
            setPosition((short) 0, (short) offset, item);
            EntityOps.append(body, item);
            // Hidden items are still placed and appended, but they take no space, so the next
            // shown item reuses their offset.
            if (ActionHandler.isShown(item)) {
                offset += itemExtent + spacing;
            }
        }
        CollisionBody.invalidate(list);
    }

    public static void notifyIfAttached(boolean focused, Entity entity) {
        Entity current = entity;
        Entity top;
        // Climbs the parent chain to the topmost ancestor. Focus is applied only when that
        // ancestor is the root, that is, when the entity is attached to the live tree.
        do {
            top = current;
            current = getParent(current);
        } while (current != null);
        if (top == getRoot()) {
            EntityOps.focus(entity);
            Model.setFocus(focused, entity);
        }
    }

    public static void setSelected(boolean selected, Entity entity) {
        // Kind 47 acts as a wrapper: it forwards the selection to refs[0] and shows or hides that
        // child to match.
        if (entity.kind != 47) {
            // Does nothing when the requested state already equals shorts[1], so no duplicate
            // events are sent.
            if ((selected ? 1 : 0) != entity.shorts[1]) {
                if (!selected) {
                    // When deselecting, a set shorts[2] is cleared and event -125 is sent with
                    // value 2 before the pressed state is dropped.
                    if (entity.shorts[2] != 0) {
                        entity.shorts[2] = 0;
                        CollisionBody.sendEvent(entity, -125, 2, entity);
                    }
                    ActionHandler.setPressed(false, entity);
                }
                entity.shorts[1] = (short) (selected ? 1 : 0);
                int value;
                if (selected) {
                    value = 1;
                } else {
                    value = 0;
                }
                CollisionBody.sendEvent(entity, -126, value, entity);
                // After deselection, focus is cleared only if the entity lies inside the root's
                // refs[4].
                if (entity.shorts[1] == 0 && CollisionBody.isInside((Entity) getRoot().refs[4], entity)) {
                    CollisionBody.clearFocus(entity, getRoot());
                }
            }
            return;
        }
        setSelected(selected, (Entity) entity.refs[0]);
        ActionHandler.setVisible(selected, (Entity) entity.refs[0]);
    }

    public static Entity createAt(Entity source, int index, Entity parent) {
        Entity created = Model.obtain();
        // The new entity takes the first three ints of the source, plus the given index and
        // parent.
        EntityOps.init(created, source.ints[0], source.ints[1], source.ints[2], index, parent);
        return created;
    }

    public static void setupScreen(Entity screen) {
        Model.initScreen(screen);
        // rootNode and clipNode must already be set, because the screen registers itself in
        // rootNode.refs[0] and copies its bounds from clipNode's rect.
        screen.status = -1;
        screen.refs[7] = new short[26];
        screen.ints[1] = 0;
        screen.shorts[3] = 1;
        screen.shorts[4] = 0;
        screen.refs[8] = new short[2];
        Entity detail = new Entity(60);
        screen.refs[6] = detail;
        rootNode.refs[0] = screen;
        // The screen refers to itself through refs[4].
        screen.refs[4] = screen;
        short[] rect = EntityOps.getRect(clipNode);
        ActionHandler.setBounds(rect[0], rect[1], rect[2], rect[3], screen);
        CollisionBody.attribute(22, 6, screen);
        CollisionBody.attribute(23, 6, screen);
        CollisionBody.attribute(20, 5, screen);
        CollisionBody.attribute(24, 5, screen);
        CollisionBody.attribute(25, 6, screen);
    }

    public static boolean isWithinLimit(Entity entity, Threshold threshold) {
        // The comparison is inclusive, so a value equal to the limit passes.
        if (CollisionBody.attribute(threshold.key, 16, entity) <= threshold.limit) {
            return true;
        }
        return false;
    }

    public SceneState(byte[] data) {
        // Loads from offset 0 for the length reported by Model.byteLength.
        load(data, 0, Model.byteLength(data), this);
    }

    public static int getCount(Entity entity) {
        return entity.ints[1];
    }

    // Fixed-point length of the vector held in ints[0..2]
    public static int magnitude(int shift, Entity vector) {
        int x = vector.ints[0];
        int y = vector.ints[1];
        int z = vector.ints[2];
        // Each square is shifted right by shift to keep the fixed-point scale before the root is
        // taken. For example, with shift 16, x = 2 << 16 gives x * x >> 16 = 4 << 16. The int sum
        // of the three terms can overflow for large vectors.
        return EntityOps.sqrt(shift, (int) ((long) x * x >> shift) + (int) ((long) y * y >> shift) + (int) ((long) z * z >> shift));
    }

    public static void push(int value, Entity stack) {
        ((int[]) stack.refs[2])[stack.writeIndex++] = value;
    }

    public final boolean equals(Object other) {
        if (other instanceof SceneState) {
            // Two instances are equal only when EntityOps.contentEquals says so; no other type is
            // ever equal.
            return EntityOps.contentEquals((SceneState) other, this);
        }
        return false;
    }

    public static void showDetails(int index, Entity entity) {
        // The selection is made first, because getSelection below reads it when attaching to the
        // detail target.
        EntityOps.select(index, entity);
        Model.setMode(14, (Entity) ((Entity) getRoot().refs[9]).refs[0]);
        Model.clear((Entity) ((Entity) getRoot().refs[9]).refs[5]);
        Entity target = (Entity) ((Entity) getRoot().refs[9]).refs[21];
        ActionHandler.attach(EntityOps.getSelection(entity), target);
        Entity panel = (Entity) ((Entity) getRoot().refs[9]).refs[10];
        EntityOps.append((Entity) entity.refs[19], panel);
        ActionHandler.setVisible(true, panel);
    }

    public static int collectGroups(Entity node, int index, Entity leaves, Entity owner) {
        // The group is read before the node is checked, so index must be in range of
        // owner.refs[11] even when node is null.
        Group group = ((Group[]) owner.refs[11])[index];
        // Nodes reachable as kind 107 hold several children: flagged children are walked
        // recursively with the next group index and the others are added as leaves. Nodes
        // reachable as kind 187 bind the current group and follow a single child. The last group
        // index used is returned.
        if (node != null && ActionHandler.isReachable(node.kind, (short) 107)) {
            int count = ActionHandler.childCount((Entity) node.refs[1]);
            for (int position = 0; position < count; position++) {
                Entity child = EntityOps.child(position, node);
                if (child.flag != 0) {
                    index = collectGroups(child, index + 1, leaves, owner);
                } else {
                    EntityOps.addLeaf(leaves, child);
                }
            }
        } else if (node != null && ActionHandler.isReachable(node.kind, (short) 187)) {
            Model.bindGroup(node, group, owner);
            Entity child = (Entity) node.refs[1];
            if (child.flag != 0) {
                index = collectGroups(child, index, leaves, owner);
            } else {
                EntityOps.addLeaf(leaves, child);
            }
        }
        return index;
    }

    public static void addUnique(Entity item, Entity list) {
        // Appends to the Vector only when the item is not already listed, so duplicates are
        // skipped.
        if (!CollisionBody.isListed(item, list)) {
            ((Vector) list.refs[0]).addElement(item);
        }
    }

    public static void advance(int elapsed, Entity timer) {
        // States 0 and 1 count ints[4] down to a start; state 2 repeats with period ints[2]; any
        // other state leaves the timer untouched.
        switch (timer.ints[3]) {
            case 0:
            case 1:
                // When the countdown is at most elapsed, the state switches to 2 and falls through
                // to the shared code, which subtracts elapsed again.
                if (timer.ints[4] <= elapsed) {
                    timer.ints[3] = 2;
                    break;
                }
                timer.ints[4] = timer.ints[4] - elapsed;
                return;
            case 2:
                break;
            default:
                return;
        }
        timer.ints[4] = timer.ints[4] - elapsed;
        // Repositions the timer once per period that has passed. For example, ints[4] = -20 with
        // period 16 runs twice, going -20 to -4 to 12. The period must be positive for the loop to
        // end.
        while (timer.ints[4] <= 0) {
            int baseX = timer.ints[0];
            int baseY = timer.ints[1];
            setX((short) (baseX + EntityOps.offsetX(timer)), timer);
            ActionHandler.setY((short) (CollisionBody.offsetY(timer) + baseY), timer);
            timer.ints[4] = timer.ints[4] + timer.ints[2];
        }
    }

    public static void syncValue(Entity entity) {
        Entity current = (Entity) CollisionBody.current().refs[2];
        Entity target = (Entity) current.refs[2];
        // Copies one value into element 1 of two arrays: the current target's and the slot entry
        // chosen by the current's ints[0].
        short value = (short) EntityOps.child(1, EntityOps.item(3, (Entity) entity.refs[18])).ints[2];
        ((int[]) target.refs[0])[1] = value;
        int slot = current.ints[0];
        ((int[]) ((Entity[]) entity.refs[26])[slot].refs[0])[1] = value;
    }

    public static SceneState fromAppProperty(SceneState key) {
        // Falls back to the string "NULL" when the property is missing or the lookup path hits a
        // null reference.
        String value = "NULL";
        try {
            value = ((thesimspool) rootNode.refs[4]).getAppProperty(ActionHandler.propertyKey(key));
        } catch (NullPointerException ignored) {}
        if (value == null) {
            value = "NULL";
        }
        return Model.parse(value);
    }

    // Moves a block-based stream to the given position, reopening the block when needed
    public static void seek(int position, Entity stream) {
        // Streams of kinds other than 190 only store the position in ints[0].
        if (stream.kind != 190) {
            stream.ints[0] = position;
            return;
        }
        int total = ActionHandler.totalLength(stream);
        int blockSize = stream.ints[3];
        int block;
        int offset;
        // ints[3] is the block size and ints[2] is the number of bytes consumed in the open block.
        // Positions past the end clamp to the end of the last block; for example, total 1000 and
        // block size 256 give block 3 and offset 232, while position 600 gives block 2 and offset
        // 88.
        if (position >= total) {
            block = (total - 1) / blockSize;
            offset = total - block * blockSize;
        } else {
            block = position / blockSize;
            offset = position % blockSize;
        }
        // Within the open block and at or ahead of the current read point, only the gap is
        // skipped; otherwise the block is reopened and skipped from its start.
        if (block == stream.ints[0] && offset >= stream.ints[2]) {
            offset -= stream.ints[2];
        } else {
            stream.ints[0] = block;
            ActionHandler.closeStream(stream);
            Model.open(stream.ints[0], stream);
        }
        int skipped = 0;
        int last = -1;
        try {
            // Stops when skip returns 0, so a short stream cannot loop forever.
            while (skipped < offset && last != 0) {
                last = (int) ((InputStream) stream.refs[2]).skip(offset - skipped);
                skipped += last;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only bytes actually skipped are counted, so a failed skip leaves the position short of
        // the target.
        stream.ints[2] = stream.ints[2] + skipped;
    }

    public static void setBoundsOffset(short x, short y, short width, short height, Entity entity) {
        CollisionBody.setBounds((short) (x + EntityOps.originX(entity)), (short) (y + EntityOps.originY(entity)), width, height, entity);
    }

    public static boolean accepts(int key, Entity entity) {
        // Status 2 accepts every key. Mode 2 accepts only ints[8], and modes other than 0, 1 and 2
        // accept all keys.
        if (EntityOps.getStatus((Entity) entity.refs[2]) == 2) {
            return true;
        }
        int mode = getMode((Entity) entity.refs[2]);
        if (mode != 0 && mode != 1) {
            if (mode == 2) {
                if (key == entity.ints[8]) {
                    return true;
                }
                return false;
            }
            return true;
        }
        // The category is read before the variant check, so this lookup happens even when the
        // variant decides the answer.
        int category = ((Entity) EntityOps.current((Entity) ((Entity) getRoot().refs[9]).refs[8]).refs[3]).ints[0];
        if (entity.variant != 0) {
            if (key == 8) {
                return true;
            }
            return false;
        }
        // With no category, every key except 8 is accepted; with a variant, only key 8 is
        // accepted.
        if (category == -1) {
            if (key != 8) {
                return true;
            }
            return false;
        }
        if (category == EntityOps.categoryOf(key)) {
            return true;
        }
        return false;
    }

    public static void applyTransform(int mode, Model base, Model source, Model target, Model offset, boolean direct, Entity holder, Entity context) {
        // prepare runs first. Holder.refs[1] then gets its position either directly from the
        // offset or from source combined with offset, and is applied to refs[0]; flag 1 records
        // that this was done.
        prepare(mode, base, source, target, holder, context);
        if (direct) {
            EntityOps.setPosition(offset.x, offset.y, offset.z, (Model) holder.refs[1]);
        } else {
            CollisionBody.combine(source, offset, (Model) holder.refs[1], context);
        }
        Model.apply(base, (Model) holder.refs[1], (Entity) holder.refs[0]);
        holder.flag = 1;
    }

    public static Entity getChild(int index, Entity list) {
        // Returns null only when no child array exists; the index is not range-checked.
        if (list.refs[4] == null) {
            return null;
        }
        return ((Entity[]) list.refs[4])[index];
    }

    public static void refreshChildren(Entity entity) {
        Entity root = getRoot();
        Entity catalog = (Entity) ((Entity) root.refs[9]).refs[7];
        // The catalog lookup must find a match, because refs[1].refs[0] is dereferenced right
        // after it.
        Entity found = Model.find(entity.ints[1], catalog);
        entity.refs[1] = found;
        entity.refs[2] = (Entity) ((Entity) entity.refs[1]).refs[0];
        Entity[] panels = (Entity[]) ((Entity) root.refs[9]).refs[14];
        // Refreshes each of the six panel slots that is filled.
        for (int index = 0; index < 6; index++) {
            if (panels[index] != null) {
                refresh(panels[index]);
            }
        }
    }

    public static void clearFlag(Entity entity) {
        // The flag ends at 0 for every kind.
        if (entity.kind != 127) {
            entity.flag = 0;
            return;
        }
        entity.flag = 0;
    }
}
