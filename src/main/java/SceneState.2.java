/*
 * Holds scene-wide static state, such as the entity pool, the root node, the render-target flag
 * and the cached language code, together with static helpers that read and write generic Entity
 * nodes by slot index. Many helpers branch on node.type and forward the call to a linked node. An
 * instance wraps a zero-terminated byte array used as text; the constructors fill it through
 * assign, and append extends it. Helpers that call getRoot dereference rootNode.refs[0], so
 * rootNode must be set before they run. Each refs slot is untyped and cast where it is used, so
 * writers and readers must agree on what each slot holds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class SceneState {
    public static int state;
    public static boolean enabled = true;
    public static int total;
    public static short[] shortTable;
    public static int[] intTable;
    public static int[] palette;
    public static Entity rootNode;
    public static short[] indexTable;
    public static Object sharedObject;
    public static int frameCount;
    /**
     * Text bytes, always ending in one zero byte added by assign.
     */
    public byte[] data;
    public static Entity currentNode;
    public static int[] viewport;
    public static float[] floatBuffer;
    public static Entity viewNode;
    /**
     * Index of the next free entry in entityPool; obtain pops from here, and any negative value
     * means the pool is empty.
     */
    public static int poolTop;
    public static Background background;
    public static RenderContext screen;
    /**
     * Filled once at class load with 50 bodies.
     */
    public static CollisionBody[] collisionBodies = MapCell.createBodies(50);
    public static Transform transform;
    public static float[] matrix;
    public static short flagMask;
    public static boolean dirty;
    public static int cursor;
    public static Entity[] nodes;
    public static Transform cameraTransform;
    public static Entity[] entityPool;
    public static short[] shortBuffer;
    /**
     * While true, bindTarget skips binding so Graphics3D is not bound a second time.
     */
    public static boolean targetBound;
    public static int selectedIndex = -1;

    /**
     * Type 47 nodes forward the call to child 0 of their refs[0]. Other nodes store the text in
     * refs[3] and relay it out when mode is 0. They then set index and mark the node dirty so it
     * redraws.
     */
    public static void setText(SceneState text, Entity node) {
        if (node.type != 47) {
            node.refs[3] = text;
            EntityTicker.prepare(node);
            if (node.mode == 0) {
                layoutText(true, node);
            }
            short index;
            if (0 >= node.params[0] && node.params[0] > 0) {
                index = (short) (node.params[0] - 1);
            } else {
                index = 0;
            }
            node.index = index;
            EntityTicker.markDirty(node);
            return;
        }
        setText(text, EntityTicker.childAt(0, (Entity) node.refs[0]));
    }

    public static void loadFlags(Entity stream, Entity target) {
        MapCell.copyBase(stream, target);
        // The handler object is read before the flag byte, so this order must match the order the
        // stream was written in.
        ActionHandler handler = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, stream);
        target.refs[2] = handler;
        // Only the low four bits are used, and each becomes a 0/1 field. For example, 0x05 gives
        // index 1, params[0] 0, mode 1 and depth 0.
        byte flagBits = ActionHandler.readByte(stream);
        int bit0;
        if ((flagBits & 1) != 0) {
            bit0 = 1;
        } else {
            bit0 = 0;
        }
        target.index = (short) bit0;
        int bit1;
        if ((flagBits & 2) != 0) {
            bit1 = 1;
        } else {
            bit1 = 0;
        }
        target.params[0] = (short) bit1;
        int bit2;
        if ((flagBits & 4) != 0) {
            bit2 = 1;
        } else {
            bit2 = 0;
        }
        target.mode = (short) bit2;
        int bit3;
        if ((flagBits & 8) != 0) {
            bit3 = 1;
        } else {
            bit3 = 0;
        }
        target.depth = (short) bit3;
        // Masking keeps the byte unsigned, so a stored -1 becomes 255.
        short extra = (short) (ActionHandler.readByte(stream) & 0xff);
        target.params[1] = extra;
    }

    public static void moveBy(int dx, int dy, boolean flag, Entity node) {
        CollisionBody.moveBy(dx, dy, flag, 0, node);
    }

    /**
     * Maps slots 0-2 to children 1-3, slot 3 to child 0 and slots 4-6 to children 0-2. Any other
     * slot returns null.
     */
    public static EntityTicker findTicker(int slot, Entity node) {
        EntityTicker ticker = null;
        int index;
        switch (slot) {
            case 0:
                index = 1;
                break;
            case 1:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            case 3:
                index = 0;
                break;
            case 4:
                index = 0;
                break;
            case 5:
                index = 1;
                break;
            case 6:
                index = 2;
                break;
            default:
                index = -1;
                break;
        }
        int childIndex = index;
        if (index >= 0) {
            Entity parent = null;
            // Slots 0-3 look under refs[1].refs[0] and slots 4-6 under refs[0].refs[0]. Higher
            // slots never reach here because the switch gives them -1.
            if (slot >= 0 && slot < 4) {
                parent = (Entity) ((Entity) node.refs[1]).refs[0];
            } else if (slot >= 4 && slot < 21) {
                parent = (Entity) ((Entity) node.refs[0]).refs[0];
            }
            ticker = (EntityTicker) MapCell.get(childIndex, parent);
        }
        return ticker;
    }

    // Reuses a pooled entity when one is left, otherwise creates a new one.
    public static Entity obtain(int kind) {
        if (poolTop >= 0) {
            // Post-decrement takes the top entry, then MapCell.init resets it for the requested
            // kind.
            Entity entity = entityPool[poolTop--];
            MapCell.init(kind, entity);
            return entity;
        }
        return new Entity(kind, 229);
    }

    /**
     * For type 120 nodes only the active flag changes, and only when it differs; turning off
     * refreshes the node. For other nodes, enabling reattaches the target to the root and updates
     * refs[0], while disabling disposes refs[0]. Nothing beyond the flag happens when getTarget
     * returns null.
     */
    public static void setActive(boolean on, Entity node) {
        if (node.type != 120) {
            node.active = (short) (on ? 1 : 0);
            Entity target = getTarget(node);
            if (target != null) {
                ActionHandler.setEnabled(on, target);
                if (on) {
                    // Type 109 also resets values[1] and its position to 0,0 before it is
                    // reattached.
                    if (node.type == 109) {
                        node.values[1] = -2;
                        EntityTicker.setPosition(0, 0, node);
                    }
                    Entity current = getTarget(node);
                    if (current != null) {
                        EntityTicker.attach(current, getRoot());
                    }
                    EntityTicker.update((Entity) node.refs[0]);
                    return;
                }
                ActionHandler.dispose((Entity) node.refs[0]);
            }
            return;
        }
        if (node.active != (on ? 1 : 0)) {
            node.active = (short) (on ? 1 : 0);
            if (!on) {
                EntityTicker.refresh(node);
            }
        }
    }

    /**
     * Writes big-endian, high byte first. For example, 0x1234 writes 0x12 then 0x34.
     */
    public static void writeShort(short value, Entity stream) {
        ActionHandler.writeByte((byte) ((value & 0xff00) >> 8), stream);
        ActionHandler.writeByte((byte) (value & 0xff), stream);
    }

    /**
     * Returns false only when both hold: the resolved entry's values[9] is not 2, and
     * root.refs[9].refs[9] is active.
     */
    public static boolean isIdle() {
        if (((Entity) EntityTicker.resolve((Entity) ((Entity) getRoot().refs[9]).refs[8]).refs[6]).values[9] != 2 && ((Entity) ((Entity) getRoot().refs[9]).refs[9]).active != 0) {
            return false;
        }
        return true;
    }

    public SceneState(SceneState rhs) {
        // Copies rhs's text into a new array, so the two instances never share bytes.
        assign(rhs.data, 0, MapCell.length(rhs.data), this);
    }

    public SceneState(SceneState rhs, int start, int length) {
        assign(rhs.data, start, length, this);
    }

    public SceneState(byte s) {
        // formatNumber returns where the digits start in buffer, and only the tail from that index
        // is copied.
        byte[] buffer = new byte[1 + (1*15)];
        final int index = ActionHandler.formatNumber(buffer, s);
        assign(buffer, index, buffer.length - index, this);
    }

    public SceneState(short s) {
        byte[] buffer = new byte[1 + (2*7)];
        final int index = ActionHandler.formatNumber(buffer, s);
        assign(buffer, index, buffer.length - index, this);
    }

    /**
     * Adds the first three components in place and returns target, so calls can be chained.
     */
    public static Entity addVector(Entity delta, Entity target) {
        target.values[0] = target.values[0] + delta.values[0];
        target.values[1] = target.values[1] + delta.values[1];
        target.values[2] = target.values[2] + delta.values[2];
        return target;
    }

    /**
     * Limits value to [-65536, 65536]. For example, 70000 becomes 65536 and -90000 becomes -65536.
     */
    public static int clampUnit(int value) {
        if (value > 65536) {
            return 65536;
        }
        if (value < -65536) {
            return -65536;
        }
        return value;
    }

    public static void updateStatus(Entity node) {
        // Scales values[3] by 164/65536 and adds 15. For example, 65536 gives 164 + 15 = 179.
        short status = (short) ((((Entity) ((Entity) ((Entity) node.refs[13]).refs[3]).refs[0]).values[3] * 164 >> 16) + 15);
        Entity label = (Entity) node.refs[14];
        setStatus(status, getValue((Entity) node.refs[14]), label);
    }

    /**
     * Detaches refs[6] first, marks values[0] as -1 and disposes the node. It then removes refs[2]
     * from the root list at refs[9].refs[7], so a released node is no longer found there.
     */
    public static void release(Entity node) {
        if ((Entity) node.refs[6] != null) {
            detach((Entity) node.refs[6]);
        }
        node.refs[4] = null;
        node.values[0] = -1;
        ActionHandler.dispose(node);
        node.refs[0] = null;
        if ((Entity) node.refs[2] != null) {
            Entity list = (Entity) ((Entity) getRoot().refs[9]).refs[7];
            CollisionBody.removeElement((Entity) node.refs[2], list);
            node.refs[2] = null;
        }
    }

    /**
     * Writes into the caller's array instead of allocating, and returns it.
     */
    public static short[] copy3(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    public static void copyBounds(CollisionBody source, MapCell cell) {
        // Overwrites the cell's existing bounds object, so cell.bounds must not be null.
        CollisionBody bounds = cell.bounds;
        bounds.x = source.x;
        bounds.y = source.y;
        bounds.width = source.width;
        bounds.height = source.height;
    }

    /**
     * Types 23 and 82 forward to refs[3] and refs[10]. Other types append a new wrapper of owner
     * and body to the list in refs[24] and clear active and pending; type 46 also sets count to 1.
     */
    public static void attachBody(Entity owner, CollisionBody body, Entity node) {
        short type = node.type;
        if (type != 23) {
            if (type != 82) {
                CollisionBody.addElement(new Entity(owner, body, 16, 130), (Entity) node.refs[24]);
                if (node.type != 46) {
                    node.active = 0;
                    node.pending = 0;
                    return;
                }
                node.count = 1;
                node.active = 0;
                node.pending = 0;
                return;
            }
            attachBody(owner, body, (Entity) node.refs[10]);
            return;
        }
        attachBody(owner, body, (Entity) node.refs[3]);
    }

    public static void setStatus(short flags, short value, Entity node) {
        // The node is marked dirty both before and after the change to flags and value.
        EntityTicker.markDirty(node);
        node.flags = flags;
        node.value = value;
        CollisionBody.rebuild(node);
        EntityTicker.markDirty(node);
    }

    /**
     * Maps the M3G blending constants: ALPHA (64) to 1, ALPHA_ADD to 2, MODULATE to 3, MODULATE_X2
     * to 4 and REPLACE (68) to 0. Any other value returns -1.
     */
    public static int getBlendIndex(Entity node) {
        switch (((CompositingMode) node.refs[0]).getBlending()) {
            case 64:
                return 1;
            case 65:
                return 2;
            case 66:
                return 3;
            case 67:
                return 4;
            case 68:
                return 0;
            default:
                return -1;
        }
    }

    public static void query(Entity key, Entity element, NodeQuery query) {
        // The element is added before the search, so a key matching the new element is found.
        CollisionBody.addElement(element, query.list);
        query.result = CollisionBody.find(query.list, 16, key);
    }

    // Two bits per layer are packed into values[7].
    public static int getLayerBits(Entity layerNode, Entity node) {
        // For example, layer 2 gives the mask 3 << 4 = 0x30, so values[7] = 0x20 yields 2.
        int layer = CollisionBody.getLayer(layerNode);
        return (3 << layer * 2 & node.values[7]) >> layer * 2;
    }

    /**
     * Type 140 nulls refs 0, 3, 4 and 5. Types 136 and 176 zero values[1]. Every other type,
     * including 0 and 72, empties the Vector in refs[0].
     */
    public static void clear(Entity node) {
        short type = node.type;
        if (type != 140) {
            if (type != 72) {
                if (type != 0) {
                    if (type != 136) {
                        if (type != 176) {
                            ((Vector) node.refs[0]).removeAllElements();
                            return;
                        }
                        node.values[1] = 0;
                        return;
                    }
                    node.values[1] = 0;
                    return;
                }
                ((Vector) node.refs[0]).removeAllElements();
                return;
            }
            ((Vector) node.refs[0]).removeAllElements();
            return;
        }
        node.refs[4] = null;
        node.refs[3] = null;
        node.refs[0] = null;
        node.refs[5] = null;
    }

    public static void stop(Entity node) {
        // Only an active node with the root settings mode at 0 swaps modes: its values[4] is
        // applied through setMode, and the old mode is kept in values[4].
        if (node.active != 0) {
            Entity settings = (Entity) ((Entity) getRoot().refs[9]).refs[11];
            if (settings.values[0] == 0) {
                int previous = setMode(node.values[4], settings);
                node.values[4] = previous;
            }
            node.active = 0;
        }
        // Runs whether or not the node was active, so stop can be called more than once.
        node.values[0] = 0;
        ActionHandler.dispose((Entity) node.refs[0]);
    }

    /**
     * Type 30 clears the owner of its old link before storing the new one. It then owns and
     * enables the new link according to params[4], and resets state 0. Other types only store the
     * link in refs[7].
     */
    public static void setLink(Entity link, Entity node) {
        if (node.type != 30) {
            node.refs[7] = link;
            return;
        }
        if ((Entity) node.refs[4] != null) {
            EntityTicker.setOwner(null, (Entity) node.refs[4]);
            node.refs[4] = null;
        }
        node.refs[4] = link;
        if ((Entity) node.refs[4] != null) {
            EntityTicker.setOwner(node, (Entity) node.refs[4]);
            ActionHandler.setEnabled(node.params[4] != 0, (Entity) node.refs[4]);
            MapCell.setState(0, node);
        }
    }

    public static void propagate(int id, Entity graph) {
        // The low 15 bits of id select the slot in both the bit array and the member array.
        int slot = MapCell.extractBits(id, 32767, 0);
        int oldBits = ((int[]) graph.refs[2])[slot];
        int level = 0;
        int newBits = updateBits(oldBits, -1, 65535, 0);
        // When the low 16 bits of the updated value are zero, the member at this slot is
        // invalidated, provided it is alive and its values[1] has zero low 14 bits.
        if (MapCell.extractBits(newBits, 65535, 0) == 0) {
            int index = MapCell.extractBits(id, 32767, 0);
            Entity member = ((Entity[]) graph.refs[1])[index];
            if (member != null && MapCell.isAlive(member) && MapCell.extractBits(member.values[1], 16383, 0) == 0) {
                invalidate(member);
            }
        }
        // Holds at most 21 children, so getChildren must report no more than that.
        int[] children = new int[21];
        int childCount = ActionHandler.getChildren(id, children, graph);
        for (int n = 0; n < childCount; n++) {
            propagate(children[n], graph);
        }
        ((int[]) graph.refs[2])[slot] = newBits;
    }

    /**
     * refs[8] is indexed by row first, then column.
     */
    public static void setCell(int row, int column, int value, Entity node) {
        ((int[][]) node.refs[8])[row][column] = value;
    }

    public static void initState(Entity node) {
        node.values[3] = 0;
        node.values[2] = 0;
        MapCell cell = new MapCell(18, 1);
        node.refs[1] = cell;
        node.values[0] = 0;
        node.values[1] = 0;
        Entity child = new Entity(58);
        node.refs[0] = child;
    }

    /**
     * flags holds the first index and count the number of entries. For example, flags 5 and count
     * 3 give 7, and count 0 gives flags - 1.
     */
    public static short lastIndex(Entity node) {
        return (short) (node.flags + node.count - 1);
    }

    /**
     * A non-zero mode sets root keys 9, 11, 12, 13 and 15 to 1, 3, 5, 4 and 2, while zero clears
     * all of them. Returns the previous values[0] so callers can restore it.
     */
    public static int setMode(int newMode, Entity node) {
        Entity root = getRoot();
        if (newMode != 0) {
            CollisionBody.setKey(9, 1, root);
            CollisionBody.setKey(11, 3, root);
            CollisionBody.setKey(12, 5, root);
            CollisionBody.setKey(13, 4, root);
            CollisionBody.setKey(15, 2, root);
        } else {
            CollisionBody.setKey(9, 0, root);
            CollisionBody.setKey(11, 0, root);
            CollisionBody.setKey(12, 0, root);
            CollisionBody.setKey(13, 0, root);
            CollisionBody.setKey(15, 0, root);
        }
        int previous = node.values[0];
        node.values[0] = newMode;
        return previous;
    }

    public static short[] copy2(short[] source) {
        short[] copy = new short[2];
        copy[0] = source[0];
        copy[1] = source[1];
        return copy;
    }

    /**
     * When the low byte of pending is set, the bytes after the header up to values[2] are
     * checksummed. The checksum is written with values[1] zeroed, and the buffer is then saved.
     * refs 0 and 2 are dropped either way, so nothing can be flushed twice.
     */
    public static void flush(Entity node) {
        if ((byte) node.pending != 0) {
            int checksum = (int) EntityTicker.checksum((byte[]) node.refs[0], ActionHandler.headerSize(), node.values[2] - ActionHandler.headerSize());
            node.values[1] = 0;
            ActionHandler.writeInt(checksum, node);
            EntityTicker.save((SceneState) node.refs[2], (byte[]) node.refs[0], node.values[2], true);
        }
        node.refs[0] = null;
        node.refs[2] = null;
    }

    /**
     * Type 23 forwards to refs[3]. Otherwise the clip is set from viewNode's rectangle before
     * binding. The boolean argument to Graphics3D.bindTarget requests a depth buffer when refs[3]
     * is active.
     */
    public static void bindTarget(Entity node) {
        if (node.type != 23) {
            if (!targetBound) {
                Graphics3D instance = Graphics3D.getInstance();
                Graphics graphics = screen.graphics;
                short[] clip = EntityTicker.getClipRect(viewNode);
                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                instance.bindTarget(graphics, ((Entity) node.refs[3]).active != 0, 0);
                targetBound = true;
            }
            return;
        }
        bindTarget((Entity) node.refs[3]);
    }

    public static void turn(int direction, Entity node) {
        CollisionBody.setDirection(direction, node);
        // Direction 1 sets the speed to 65536; any other direction negates the current velocity.
        if (direction == 1) {
            ActionHandler.setSpeed(65536, (Entity) node.refs[3]);
        } else {
            Entity mover = (Entity) node.refs[3];
            ActionHandler.setSpeed(-getVelocity((Entity) node.refs[3]), mover);
        }
        CollisionBody.apply((Entity) node.refs[3]);
        EntityTicker.update(node);
    }

    /**
     * Type 192 forwards to refs[4]. Type 12 adds to refs[2], records in value whether
     * MapCell.current() is in that list and sets flags to 1. Other types add to the list in
     * refs[12].
     */
    public static void addChild(Entity child, Entity node) {
        short type = node.type;
        if (type != 12) {
            if (type != 192) {
                CollisionBody.addElement(child, (Entity) node.refs[12]);
                return;
            }
            addChild(child, (Entity) node.refs[4]);
            return;
        }
        CollisionBody.addElement(child, (Entity) node.refs[2]);
        Entity list = (Entity) node.refs[2];
        node.value = (short) (CollisionBody.contains(MapCell.current(), list) ? 1 : 0);
        node.flags = 1;
    }

    public static void setValue(boolean on, Entity node) {
        node.value = (short) (on ? 1 : 0);
    }

    /**
     * Types 131 and 109 resolve child 0 of refs[1].refs[0], but only when refs[1] exists and is
     * ready; otherwise they return null. Other types return refs[1] directly.
     */
    public static Entity getTarget(Entity node) {
        short type = node.type;
        if (type != 131 && type != 109) {
            return (Entity) node.refs[1];
        }
        Entity target = null;
        if ((Entity) node.refs[1] != null && isReady((Entity) node.refs[1])) {
            target = (Entity) MapCell.get(0, (Entity) ((Entity) node.refs[1]).refs[0]);
        }
        return target;
    }

    public static void setSlot(int slot, Entity node) {
        node.values[6] = slot;
        node.flags = 0;
    }

    /**
     * Kind 3 cells map state 2 to +65536 and state 3 to -65536, with 0 for any other state. Other
     * kinds return their stored value.
     */
    public static int getAxis(MapCell cell) {
        if (cell.kind != 3) {
            return cell.value;
        }
        int axis = 0;
        if (cell.state == 2) {
            axis = 65536;
        } else if (cell.state == 3) {
            axis = -65536;
        }
        return axis;
    }

    public static void moveCell(int index, int dx, int dy, boolean flag, Entity node) {
        MapCell cell = ((MapCell[]) node.refs[0])[index];
        // dx and dy are relative to the cell's current column and row.
        ActionHandler.moveItem(index, cell.column + dx, cell.row + dy, flag, false, node);
    }

    public static SceneState append(byte[] bytes, SceneState text) {
        // Grows the array first so the copy fits. One byte more than the length of bytes is
        // copied, starting where the old text ended.
        CollisionBody.ensureCapacity(MapCell.length(text.data) + MapCell.length(bytes), text);
        byte[] target = text.data;
        EntityTicker.copyBytes(target, bytes, MapCell.length(target), 0, MapCell.length(bytes) + 1);
        return text;
    }

    public static void setRange(int start, int width, int base, MapCell cell) {
        cell.start = start;
        cell.width = width;
        cell.base = base;
        // Called after all three fields are set, so the refresh sees a consistent range.
        refreshCell(cell);
    }

    /**
     * Type 157 passes a converted color to its Fog and ignores null. Other types need a non-null
     * color; they copy it and mark the node dirty only when a component changed.
     */
    public static void setColor(short[] color, Entity node) {
        if (node.type != 157) {
            short[] current = (short[]) node.refs[2];
            int same;
            if (current[0] == color[0] && current[1] == color[1] && current[2] == color[2]) {
                same = 1;
            } else {
                same = 0;
            }
            if (same == 0) {
                copy3(color, (short[]) node.refs[2]);
                EntityTicker.markDirty(node);
            }
            return;
        }
        if (color != null) {
            ((Fog) node.refs[0]).setColor(CollisionBody.toColor(color));
        }
    }

    // Returns the position between two keys as a 16.16 fraction; keys[6] is the loop length.
    public static int interpolate(int position, int from, int to, short[] keys) {
        short start = keys[8 + from];
        int span = 0;
        // When to is at or past keys[0], the span wraps through the loop. For example, with
        // keys[6] 100, keys[8] 10, a start of 90 and a position of 5, the position becomes 105 and
        // the span 20, giving (15 << 16) / 20 = 49152.
        if (to >= keys[0]) {
            if (keys[6] != 0) {
                span = keys[6] - start + keys[8];
                if (position < start) {
                    position += keys[6];
                }
            }
        } else {
            span = keys[8 + to] - start;
        }
        // A zero span counts as already at the end, which avoids a division by zero.
        if (span == 0) {
            return 65536;
        }
        return (position - start << 16) / span;
    }

    /**
     * Needs text, a ticker, and either mode 0 or a refs[4] array. params[0] must be at least 1,
     * because only the first entry is filled from a layout over the whole text.
     */
    public static void layoutText(boolean wrap, Entity node) {
        EntityTicker ticker = (EntityTicker) node.refs[2];
        SceneState text = (SceneState) node.refs[3];
        if (text != null && ticker != null && (node.mode == 0 || (short[]) node.refs[4] != null)) {
            short[] lines = new short[node.params[0]];
            lines[0] = (short) MapCell.layout(text, 0, MapCell.length(text.data), wrap, ticker);
            node.refs[5] = lines;
            return;
        }
    }

    public static boolean hasFlag(int mask, Entity node) {
        if ((node.values[4] & mask) != 0) {
            return true;
        }
        return false;
    }

    public static CollisionBody getBody(Entity node) {
        return (CollisionBody) node.refs[2];
    }

    /**
     * Type 213 copies bit 1024 of source into the active flag of element 13. Other types set bit
     * 0x400 of values[5] when source.value is 0 and never clear it.
     */
    public static void syncFlag(Entity source, Entity node) {
        if (node.type != 213) {
            if (source.value == 0) {
                node.values[5] = node.values[5] | 0x400;
            }
            return;
        }
        ((Entity[]) node.refs[0])[13].active = (short) (CollisionBody.hasFlag(1024, source) ? 1 : 0);
    }

    public static void createList(int capacity, int increment, Entity node) {
        Vector vector = new Vector<>(capacity, increment);
        node.refs[0] = vector;
    }

    public static void resetChannel(int index, Entity node) {
        // A channel with negative velocity goes to frame and position 0. Any other channel goes to
        // its stored value in refs[3].
        Entity channel = ((Entity[]) node.refs[2])[index];
        int reversed;
        if (getVelocity(channel) < 0) {
            reversed = 1;
        } else {
            reversed = 0;
        }
        if (reversed == 0) {
            EntityTicker.setFrame(((int[]) node.refs[3])[index], channel);
            EntityTicker.setPosition(((int[]) node.refs[3])[index], 0, channel);
        } else {
            EntityTicker.setFrame(0, channel);
            EntityTicker.setPosition(0, 0, channel);
        }
        MapCell.refreshSlot(index, node);
    }

    /**
     * Both refs[20] and refs[21] get a new Entity of kind 60 and are updated once, after both have
     * been stored.
     */
    public static void initContainer(Entity owner, Entity node) {
        EntityTicker.initBase(node);
        node.refs[8] = new Entity[16];
        node.refs[5] = new boolean[6];
        node.refs[13] = owner;
        Entity second = new Entity(60);
        node.refs[21] = second;
        Entity first = new Entity(60);
        node.refs[20] = first;
        EntityTicker.update((Entity) node.refs[20]);
        EntityTicker.update((Entity) node.refs[21]);
    }

    // Copies the bytes and appends a terminating zero.
    public static void assign(byte[] source, int start, int length, SceneState text) {
        text.data = null;
        // One extra byte holds the terminator, so a length of 0 yields a single zero byte.
        text.data = new byte[length + 1];
        EntityTicker.copyBytes(text.data, source, 0, start, length);
        text.data[text.data.length - 1] = 0;
    }

    /**
     * Keys 8, 6, 4 and 9 map to actions 1 to 4, and every other key maps to 0.
     */
    public static int keyToAction(short key) {
        if (key == 8) {
            return 1;
        }
        if (key == 6) {
            return 2;
        }
        if (key == 4) {
            return 3;
        }
        if (key == 9) {
            return 4;
        }
        return 0;
    }

    /**
     * Climbs both nodes through getTarget until they meet. A negative distance gives the number of
     * extra steps on the from side before both sides move together; a positive distance gives the
     * steps on the to side. From-side events are sent before recursing, and to-side events after
     * it returns, so they arrive in reverse order. For example, distance -1 steps from once and
     * then steps both.
     */
    public static void walk(Entity from, Entity to, int distance) {
        if (from == to) {
            return;
        }
        int remaining = distance;
        Entity last = null;
        if (distance <= 0) {
            Entity current = from;
            CollisionBody.sendEvent(current, -128, 0, current);
            from = getTarget(from);
            remaining = distance + 1;
        }
        if (distance >= 0) {
            last = to;
            to = getTarget(to);
            remaining--;
        }
        walk(from, to, remaining);
        if (last != null) {
            CollisionBody.sendEvent(last, -128, 1, last);
        }
    }

    /**
     * Uses the Texture2D filter constants. levelMode 0, 1 and 2 give FILTER_BASE_LEVEL (208),
     * FILTER_NEAREST (210) and FILTER_LINEAR (209). imageMode 0 and 1 give NEAREST and LINEAR.
     */
    public static void setFiltering(int levelMode, int imageMode, Entity node) {
        node.values[1] = levelMode;
        node.values[0] = imageMode;
        int levelFilter = -1;
        int imageFilter = -1;
        switch (node.values[1]) {
            case 0:
                levelFilter = 208;
                break;
            case 1:
                levelFilter = 210;
                break;
            case 2:
                levelFilter = 209;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }
        switch (node.values[0]) {
            case 0:
                imageFilter = 210;
                break;
            case 1:
                imageFilter = 209;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }
        ((Texture2D) node.refs[1]).setFiltering(levelFilter, imageFilter);
    }

    public static Entity getRoot() {
        return (Entity) rootNode.refs[0];
    }

    /**
     * Refreshes the node first and then recurses depth-first, but only into children that are kind
     * 60.
     */
    public static void refreshTree(Entity node) {
        EntityTicker.refresh(node);
        Object previous = null;
        for (int n = 0; n < ((Vector) node.refs[0]).size(); n++) {
            Entity child = (Entity) ((Vector) node.refs[0]).elementAt(n);
            if (child != null && child instanceof Entity && ActionHandler.isKindOf(((Entity) child).type, (short) 60)) {
                refreshTree(child);
            }
        }
    }

    public static boolean isLocked(Entity node) {
        // Tests bit 4 in the low byte of flags.
        if (((byte) node.flags & 4) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasStatus(Entity node) {
        return node.flags != 0;
    }

    public static void step(Entity node) {
        node.values[0] = node.values[0] + 1;
        // values[0] always counts up, while values[3] goes up only when refs[0].values[2] is
        // exactly 65536 and down otherwise.
        if (((Entity) node.refs[0]).values[2] == 65536) {
            node.values[3] = node.values[3] + 1;
            return;
        }
        node.values[3] = node.values[3] - 1;
    }

    public static short getLanguage() {

        // A cached non-zero code is returned at once. A result of 0 is never kept, because 0 is
        // treated as not yet computed.
        if (flagMask != 0) return flagMask;

        SceneState nl = new SceneState(lookupSetting(MapCell.fromString("Force-Locale")));
        flagMask = CollisionBody.parseLanguage(nl);
        if (flagMask == 2) {
            flagMask = 2;
            return flagMask;
        }
        // Code 1 falls back to the platform locale, and "NULL" is parsed when the property is
        // missing or reading it throws.
        if (flagMask == 1) {
            String platform = "NULL";
            try { platform = System.getProperty("microedition.locale"); } catch(Exception nx) { }
            if (platform == null) platform="NULL";
            flagMask = CollisionBody.parseLanguage(MapCell.fromString(platform));
        }

        flagMask = adjustLanguage(flagMask);
        // If the code is still 1 and the setting starts with "auto-", the text after those five
        // characters is parsed instead.
        if (flagMask == 1) {
            SceneState ref = substring(0, 5, nl);
            if (EntityTicker.textEquals(MapCell.fromString("auto-"), ref))
                flagMask = adjustLanguage(CollisionBody.parseLanguage(substring(5, -1, nl)));
        }

        // Code 1 is never returned; it becomes 2.
        if (flagMask == 1) flagMask = 2;

        return flagMask;
    }

    public static int getItemType(int index, Entity node) {
        Entity item = (Entity) MapCell.get(index, (Entity) node.refs[2]);
        // The cast to byte sign-extends params[4], so values above 127 come back negative.
        return (byte) EntityTicker.getItem(item.values[2], item).params[4];
    }

    /**
     * Type 198 stores depth directly and marks nothing dirty. Other types update params[1] only
     * when it changes and then mark the node dirty.
     */
    public static void setDepth(short depth, Entity node) {
        short type = node.type;
        if (type != 198) {
            if (type != 225) {
                if (node.params[1] != depth) {
                    node.params[1] = depth;
                    EntityTicker.markDirty(node);
                }
                return;
            }
            if (node.params[1] != depth) {
                node.params[1] = depth;
                EntityTicker.markDirty(node);
            }
            return;
        }
        node.depth = depth;
    }

    public static boolean readBoolean(Entity stream) {
        if (ActionHandler.readByte(stream) != 0) {
            return true;
        }
        return false;
    }

    public static void applyTransform(Entity owner, Entity target, Entity child, Entity link) {
        // All three steps take link.active narrowed to a byte, applied in the order layer, then
        // body, then link.
        MapCell.applyLayer((Entity) link.refs[1], (byte) link.active, target);
        applyBody(child, (byte) link.active, (CollisionBody) link.refs[0]);
        applyLink(owner, child, (byte) link.active, target);
    }

    public static short getPending(Entity node) {
        return node.pending;
    }

    // table[3] is the entry width: 4 spans two shorts, 2 is one short, otherwise entries are packed bytes.
    public static void readRow(int row, int[] out, int offset, short[] table) {
        short headerSize = table[0];
        short width = table[3];
        short columns = table[2];
        int base = 8 + headerSize;
        // The position is counted in bytes. For example, width 2, 3 columns and row index 2 give
        // 12 bytes, which becomes short index 6 + base.
        int position = EntityTicker.rowIndex(row, table) * width * columns;
        if (width > 1) {
            position = (position >> 1) + base;
        }
        for (int column = 0; column < columns; column++) {
            int value;
            if (width == 4) {
                value = table[position++] << 16 | table[position] & 0xffff;
            } else if (width == 2) {
                value = table[position];
            } else {
                // Two bytes are packed per short, high byte first. An even position shifts right
                // by 8, an odd one by 0, and the cast sign-extends the result.
                value = (byte) (table[base + (position >> 1)] >> ((~position & 1) << 3));
            }
            position++;
            out[column + offset] = value;
        }
    }

    public static void reset(Entity node) {
        // Type 105 halts and stops everything under refs[0], then resets refs[0] itself. Other
        // types stop, clear their state and end inactive.
        if (node.type != 105) {
            CollisionBody.stop(node);
            EntityTicker.clearState(node);
            node.active = 0;
            return;
        }
        MapCell.halt((Entity) node.refs[0]);
        EntityTicker.stopAll((Entity) node.refs[0]);
        reset((Entity) node.refs[0]);
    }

    public static short getValue(Entity node) {
        return node.value;
    }

    public static void setPolygonMode(Entity mode, Entity node) {
        node.refs[2] = mode;
        Appearance appearance = (Appearance) node.refs[5];
        PolygonMode polygonMode;
        // A null mode clears the appearance's polygon mode; otherwise refs[0] of the mode entity
        // is used.
        if ((Entity) node.refs[2] == null) {
            polygonMode = null;
        } else {
            polygonMode = (PolygonMode) ((Entity) node.refs[2]).refs[0];
        }
        appearance.setPolygonMode(polygonMode);
    }
}
