/*
 * Holds shared scene and UI state in static fields and provides static helpers that operate on
 * Entity records, whose meaning is set by kind and by slots in refs, shorts and ints. The helpers
 * cover the selection and focus of UI elements, the layout and removal of list children, the
 * rebuilding of M3G nodes inside a World, timers, key filtering, and seeking within block-based
 * streams. Many helpers reach the shared UI tree through getRoot(), so they need that root and its
 * refs[9] sub-entities to be set up first. The static initializer sets the slot counts, buffers
 * and lookup tables before any helper runs.
 *
 * Holds scene-wide static state, such as the entity pool, the root node, the render-target flag
 * and the cached language code, together with static helpers that read and write generic Entity
 * nodes by slot index. Many helpers branch on node.type and forward the call to a linked node. An
 * instance wraps a zero-terminated byte array used as text; the constructors fill it through
 * assign, and append extends it. Helpers that call getRoot dereference rootNode.refs[0], so
 * rootNode must be set before they run. Each refs slot is untyped and cast where it is used, so
 * writers and readers must agree on what each slot holds.
 *
 * Advances a fixed-point simulation of round bodies, cushions and pockets on a table in repeated
 * passes, until the queue in state.refs[11] is done or the per-call limits are reached. Each pass
 * integrates dirty bodies and predicts cushion crossings and body meetings. It queues contacts in
 * state.refs[1] or schedules later checks through ActionHandler.setTableEntry. It then moves every
 * active body to the earliest contact, resolves the nearby batch with impulses and updates rule,
 * sound and shot records. The state entity carries the step clock in ints[1] and ints[2], the game
 * in refs[10], and scratch vectors reused by every contact.
 *
 * Holds a large set of static scene fields shared by every caller, plus static helpers that act on
 * Entity graphs reached through getRoot(), whose refs[9] entity works as a hub for sub-entities
 * such as the key buffer, the sequence table and the settings. handleEvent is the main path. For
 * events -128 to -122 it first updates widgets and a HUD panel. It then handles key events -125
 * and -121 to -119, including a typed-digit matcher that fires a command once a key sequence is
 * complete. The other helpers stand alone: slot setup, bit-field offsets, bounds reads, a
 * fixed-point 3x4 matrix product, a level lookup and a random particle quaternion.
 *
 * Keeps shared static scene state and runs the per-type logic for scene nodes. dispatchEvent
 * reacts to input events and routeEvent to higher-level events, and both choose a branch first by
 * node.type and then by event and parameter; routeEvent hands unmatched types to handleEvent.
 * initObject fills a node's children when it is prepared, and resetObject returns its fields to
 * starting values, in both cases by type. Most branches reach shared nodes through
 * getRoot().children[9]. acquireLock lets two threads, the MIDlet's gameThread and any other
 * thread, take turns using lockTurn and lockDepth.
 *
 * Static helpers and shared static state for a tree of Entity nodes whose layout and behaviour
 * depend on each node's type code. writeBlock serializes a node to a stream and readNode fills a
 * node from one; both branch on the type code and recurse into child nodes held in refs, so the
 * stream nests the same way the tree does. isDirty evaluates a per-type readiness test, often by
 * recursing into a child. Several methods reach shared scene data through getRoot().refs[9]. The
 * remaining helpers build fixed-point rotation matrices, compute wall crossing points, lay out
 * scene defaults and attach source entries to targets.
 *
 * Builds text labels by joining byte strings, and keeps the static scene state that the rest of
 * the game shares: a pool of reusable nodes, scratch buffers, the M3G background and the root and
 * clip nodes. The static methods work on Entity records, which keep their state in plain arrays (e
 * for ints, j for object links, i for small flags) and tag their kind in k. The main paths are:
 * label assembly (buildLabel), a priority-ordered candidate list (insertCandidate), offscreen 3D
 * rendering (render), palette texture upload with colour keying and power-of-two padding
 * (loadTexture), and record-store buffers checked by CRC (openRecord). Several methods use shared
 * statics, so rootNode, drawContext, background, entities and shortBuffer must be set up before the
 * methods that read them run.
 *
 * Shared static helpers for scene entities. They grow arrays held by entities, build M3G Image2D
 * and Texture2D objects from raw pixels, and tile an image into a clipped area. They also do
 * fixed-point vector math, step fades, and wire dialog and layer entities reached through
 * obtainRoot().refs[9]. The methods mostly read and write fields of the Entity, MapCell and
 * CollisionBody objects passed in, so callers must hand in entities whose refs slots hold the
 * expected types. createImage uses the static shortBuffer as scratch space, so that buffer must be
 * allocated before the call. auxBytes holds pixel data only while createImage runs.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

/**
 * Only data belongs to an instance; every other field is static, so all callers read and write one
 * shared copy.
 */
public final class SceneState {
    public static int lastSlot;
    public static boolean enabled = true;
    public static int loadCount;
    /**
     * Scratch buffer for texture dimensions.
     */
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static int[] lockDepth;         // per-thread lock depth, used by acquireLock
    /**
     * getState lazily hangs the shared state entity on this node's j[1], so this node must be set
     * first.
     */
    public static Entity rootNode;
    public static short[] languages;
    public static Object lock;
    public static int sideSlots;
    /**
     * Text bytes, always ending in one zero byte added by assign.
     * data is the only per-instance field; every other field here is static, so all instances
     * share one copy of it.
     */
    public byte[] data;
    public static Entity screen;
    public static int[] indexTable;
    public static float[] floatBuffer;
    /**
     * render takes the target width and height from this node's j[4] and uses it as the root for
     * attaching the scene.
     */
    public static Entity drawContext;
    /**
     * Index of the next free entry in nodePool; obtain pops from here, and any negative value
     * means the pool is empty.
     */
    public static int poolTop;
    /**
     * render reuses this one Background for colour-only clears, so it must be created before the
     * first render.
     */
	public static Background background;
	public static GameView canvas;
	/**
     * Fifty collision bodies are allocated when the class loads, ahead of the static block below.
     */
    public static CollisionBody[] slots = MapCell.createHandles(50);
    public static Transform transform;
    public static float[] tempFloats;
    public static short languageCode;
    public static boolean active;
    public static int extraSlots;
    /**
     * Pool of reusable nodes handed out by {@link #acquireNode(int, int, int)}.
     */
    public static Entity[] entities;
    public static Transform cameraTransform;
    /**
     * Index of the top free node in entities: acquireNode hands out entities[freeTop] and then
     * lowers it, and -1 means the pool is empty.
     */
    public static int freeTop;
    public static thesimspool midlet;
    public static int reserveSlots;
    /**
     * The same MIDlet as midlet; GameView reports its events to it.
     */
    public static thesimspool viewMidlet;
    public static int totalSlots;
    /**
     * Palette scratch buffer used while building a texture.
     */
    public static byte[] byteBuffer;
    public static Entity[] nodePool;
    public static short[] parentKinds;
    /**
     * While true, bindTarget skips binding so Graphics3D is not bound a second time.
     */
    public static boolean targetBound;
    /**
     * Pixel index scratch buffer used while building a texture.
     */
    public static byte[] auxBytes;
    /**
     * -1 means no index has been recorded yet.
     */
    public static int lastIndex = -1;
    public static int lockTurn;              // whose turn it is in acquireLock

    static {
        byte[] emptyMarks = new byte[]{-1, -1, -1, -1, -1};
        byte[] fourMarks = new byte[]{4, 4, 4, 4, -1};
        auxBytes = null;
        byteBuffer = null;
        byte[] mixedMarks = new byte[]{4, 2, -1, 1, -1};
        lock = new Object();
        // The table values are used as they stand and are not derived here.
        indexTable = new int[]{16, 16, 10, 1, 7, 3, 2, 4, 5, 7, 3, 2, 3, 6, 4, 3};
        transform = new Transform();
        background = new Background();
        floatBuffer = new float[16];
        intBuffer = new int[8];
        Entity[] created = new Entity[20];
        // Twenty entities of kind 229 are created in advance and kept in nodePool.
        for (int index = 0; index < 20; index++) {
            created[index] = new Entity(229);
        }
        nodePool = created;
        poolTop = -1;
        lockTurn = 1;
        lockDepth = new int[2];
        loadCount = 6;
        extraSlots = 1;
        sideSlots = 3;
        reserveSlots = 3;
        // 6 + 1 + 3 + 3 gives 13 slots, so lastSlot is 12.
        totalSlots = loadCount + extraSlots + sideSlots + reserveSlots;
        lastSlot = totalSlots - 1;
        entities = CollisionBody.createEntities(100);
        freeTop = -1;
        active = true;
        languages = new short[]{4, 5, 6, 8, 9, 1};
        languageCode = 0;
        // Parent kind of each kind (ActionHandler.isAncestor); -1 ends the chain
        parentKinds = new short[]{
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
        assign(new byte[]{0}, 0, 0, this);
    }

    // Exact match wins; otherwise the last entry matching in the low 12 bits
    private static short adjustLanguage(short code) {
        // Returns 1 when none of the first five entries matches; for example, 0x1004 matches entry
        // 4 only in its low 12 bits.
        short match = 1;
        for (int index = 0; index < 5; index++) {
            if (code == languages[index]) {
                return languages[index];
            }
            if ((code & 0xfff) == (languages[index] & 0xfff)) {
                match = languages[index];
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
                updateAim((Entity) entity.refs[0]);
                return;
            case 2:
                ActionHandler.turnYaw(step, (Entity) entity.refs[0]);
                updateAim((Entity) entity.refs[0]);
                break;
            case 3:
                EntityTicker.turnPitch(-step, (Entity) entity.refs[0]);
                updateAim((Entity) entity.refs[0]);
                return;
            case 4:
                EntityTicker.turnPitch(step, (Entity) entity.refs[0]);
                updateAim((Entity) entity.refs[0]);
                return;
            default:
                break;
        }
    }

    /**
     * Points the cue actor's aim (refs[3], the unit x-z direction the strike of
     * ActionHandler.enterState 88 scales by the power) along its cue: the cue's forward axis
     * (0, 0, -1) turned by the cue rotation (refs[2]) and laid flat on the table. A cue that
     * points straight up or down keeps the aim it had.
     */
    public static void updateAim(Entity actor) {
        Entity forward = new Entity(58);
        ActionHandler.rotateVector(forward, 0, 0, -65536, 16, (CollisionBody) actor.refs[2]);
        int length = EntityTicker.hypot(forward.ints[0], forward.ints[2]);
        if (length >= 10) {
            Entity aim = (Entity) actor.refs[3];
            aim.ints[0] = (int) (((long) forward.ints[0] << 16) / length);
            aim.ints[1] = 0;
            aim.ints[2] = (int) (((long) forward.ints[2] << 16) / length);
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
        if ((entity.shorts[1] != 0 || entity.refs[7] != null && EntityTicker.isDirty((Entity) entity.refs[7])) && entity.refs[7] != null) {
            ActionHandler.detach((Entity) entity.refs[7]);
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
        entity.setKind(type);
        // A zero count leaves the existing array in place instead of clearing it.
        if (refCount != 0) {
            entity.setRefs(new Object[refCount]);
        }
        if (shortCount != 0) {
            entity.setShorts(new short[shortCount]);
        }
        if (intCount != 0) {
            entity.setInts(new int[intCount]);
        }
    }

    public static void layoutChildren(Entity list, int spacing, short margin) {
        Entity header = EntityTicker.child(0, list);
        Entity body = EntityTicker.child(1, list);
        Entity first = EntityTicker.child(0, header);
        Entity second = EntityTicker.child(1, header);
        short width = CollisionBody.widthOf(list);
        int available = getExtent(list) - margin;
        short bodyWidth = CollisionBody.widthOf(body);
        if (bodyWidth == 0) {
            bodyWidth = width;
        }
        int bodyExtent = available - getValue(body);
        short headerExtent = getExtent(header);
        list.refs[5] = first;
        list.refs[6] = second;
        list.refs[7] = body;
        int count = list.ints[1];
        // The extent of the first item is used as the stride for every item.
        short itemExtent = getHeight(EntityTicker.item(0, list));
        // Items do not fit: snap the body to whole item strides and move the header below it
        if (count * itemExtent + (count - 1) * spacing > bodyExtent - 15) {
            int stride = itemExtent + spacing;
            // Example: count 5, itemExtent 20 and spacing 4 need 116, which exceeds bodyExtent 120
            // minus 15. With stride 24 and headerExtent 10, the body becomes (120 - 10) / 24 * 24
            // = 96.
            bodyExtent = (bodyExtent - headerExtent) / stride * stride;
            setPosition(EntityTicker.getPosX(header), (short) (available - headerExtent), header);
        }
        ActionHandler.setRange(bodyWidth, (short) bodyExtent, body);
        int offset = 0;
        for (int index = 0; index < count; index++) {
            Entity item = EntityTicker.item(index, list);
            setPosition((short) 0, (short) offset, item);
            EntityTicker.append(body, item);
            // Hidden items are still placed and appended, but they take no space, so the next
            // shown item reuses their offset.
            if (ActionHandler.isVisibleEntry(item)) {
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
            EntityTicker.focus(entity);
            MapCell.setFocus(focused, entity);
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
        Entity created = MapCell.createEmpty();
        // The new entity takes the first three ints of the source, plus the given index and
        // parent.
        EntityTicker.init(created, source.ints[0], source.ints[1], source.ints[2], index, parent);
        return created;
    }

    public static void setupScreen(Entity screen) {
        MapCell.initScreen(screen);
        // rootNode and drawContext must already be set, because the screen registers itself in
        // rootNode.refs[0] and copies its bounds from drawContext's rect.
        screen.status = -1;
        screen.refs[7] = new short[26];
        screen.ints[1] = 0;
        screen.shorts[3] = 1;
        screen.shorts[4] = 0;
        screen.refs[8] = new short[2];
        Entity detail = new Entity(60);
        screen.refs[6] = detail;
        EntityTicker.attach(MapCell.firstEntry(screen), screen);
        rootNode.refs[0] = screen;
        // The screen refers to itself through refs[4].
        screen.refs[4] = screen;
        short[] rect = EntityTicker.getRect(drawContext);
        ActionHandler.setRect(rect[0], rect[1], rect[2], rect[3], screen);
        CollisionBody.setKeyEntry(22, 6, screen);
        CollisionBody.setKeyEntry(23, 6, screen);
        CollisionBody.setKeyEntry(20, 5, screen);
        CollisionBody.setKeyEntry(24, 5, screen);
        CollisionBody.setKeyEntry(25, 6, screen);
    }


    public SceneState(byte[] data) {
        // Loads from offset 0 for the length reported by MapCell.cStringLength.
        assign(data, 0, MapCell.cStringLength(data), this);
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
        return EntityTicker.sqrt(shift, (int) ((long) x * x >> shift) + (int) ((long) y * y >> shift) + (int) ((long) z * z >> shift));
    }

    /**
     * Fixed-point length of the vector in ints[0..2], as magnitude.
     */
    public static int vectorLength(int shift, Entity vector) {
        return magnitude(shift, vector);
    }

    public static void push(int value, Entity stack) {
        ((int[]) stack.refs[2])[stack.writeIndex++] = value;
    }

    public final boolean equals(Object other) {
        if (other instanceof SceneState) {
            // Two instances are equal only when EntityTicker.contentEquals says so; no other type is
            // ever equal.
            return EntityTicker.contentEquals((SceneState) other, this);
        }
        return false;
    }

    public static void showDetails(int index, Entity entity) {
        // The selection is made first, because getSelection below reads it when attaching to the
        // detail target.
        EntityTicker.select(index, entity);
        MapCell.releaseSlot(14, (Entity) ((Entity) getRoot().refs[9]).refs[0]);
        MapCell.clearTables((Entity) ((Entity) getRoot().refs[9]).refs[5]);
        Entity target = (Entity) ((Entity) getRoot().refs[9]).refs[21];
        ActionHandler.replaceChild(EntityTicker.getSelection(entity), target);
        Entity panel = (Entity) ((Entity) getRoot().refs[9]).refs[10];
        EntityTicker.append((Entity) entity.refs[19], panel);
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
            int count = ActionHandler.getSize((Entity) node.refs[1]);
            for (int position = 0; position < count; position++) {
                Entity child = EntityTicker.child(position, node);
                if (child.flag != 0) {
                    index = collectGroups(child, index + 1, leaves, owner);
                } else {
                    EntityTicker.addLeaf(leaves, child);
                }
            }
        } else if (node != null && ActionHandler.isReachable(node.kind, (short) 187)) {
            MapCell.applyTransform(node, group, owner);
            Entity child = (Entity) node.refs[1];
            if (child.flag != 0) {
                index = collectGroups(child, index, leaves, owner);
            } else {
                EntityTicker.addLeaf(leaves, child);
            }
        }
        return index;
    }

    public static void addUnique(Entity item, Entity list) {
        // Appends to the Vector only when the item is not already listed, so duplicates are
        // skipped.
        if (!CollisionBody.contains(item, list)) {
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
            setX((short) (baseX + EntityTicker.offsetX(timer)), timer);
            ActionHandler.setValue((short) (CollisionBody.offsetY(timer) + baseY), timer);
            timer.ints[4] = timer.ints[4] + timer.ints[2];
        }
    }

    public static void syncValue(Entity entity) {
        Entity current = (Entity) CollisionBody.getRoot().refs[2];
        Entity target = (Entity) current.refs[2];
        // Copies one value into element 1 of two arrays: the current target's and the slot entry
        // chosen by the current's ints[0].
        short value = (short) EntityTicker.child(1, EntityTicker.item(3, (Entity) entity.refs[18])).ints[2];
        ((int[]) target.refs[0])[1] = value;
        int slot = current.ints[0];
        ((int[]) ((Entity[]) entity.refs[26])[slot].refs[0])[1] = value;
    }

    public static SceneState fromAppProperty(SceneState key) {
        // Falls back to the string "NULL" when the property is missing or the lookup path hits a
        // null reference.
        String value = "NULL";
        try {
            value = ((thesimspool) rootNode.refs[4]).getAppProperty(ActionHandler.toStringFromBytes(key));
        } catch (NullPointerException ignored) {}
        if (value == null) {
            value = "NULL";
        }
        return MapCell.fromString(value);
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
            MapCell.openResource(stream.ints[0], stream);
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
        CollisionBody.setBounds((short) (x + EntityTicker.originX(entity)), (short) (y + EntityTicker.originY(entity)), width, height, entity);
    }

    /**
     * A released key (event -121) for the entity that has it: the gameplay scope (kind 126) hands
     * the directions (keys 1 to 4: up, down, left, right) and select (5) to the match state at the
     * table through ActionHandler.dispatchDirection; the directions end there, while select goes
     * on to the common release of key 5 (its look, refs[4], is let go). Other entities have no
     * release handler.
     */
    public static boolean onVisibleKey(int key, Entity ctx) {
        if (ctx.kind == 126 && ctx.refs[10] != null && key >= 1 && key <= 5) {
            ActionHandler.dispatchDirection(key, ctx);
            return key != 5;
        }
        return false;
    }

    public static boolean accepts(int key, Entity entity) {
        // Status 2 accepts every key. Mode 2 accepts only ints[8], and modes other than 0, 1 and 2
        // accept all keys.
        if (EntityTicker.getStatus((Entity) entity.refs[2]) == 2) {
            return true;
        }
        int mode = getLevel((Entity) entity.refs[2]);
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
        int category = ((Entity) EntityTicker.current((Entity) ((Entity) getRoot().refs[9]).refs[8]).refs[3]).ints[0];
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
        if (category == EntityTicker.categoryOf(key)) {
            return true;
        }
        return false;
    }

    public static void applyTransform(int mode, MapCell base, MapCell source, MapCell target, MapCell offset, boolean direct, Entity holder, Entity context) {
        // prepare runs first. holder.refs[1] then gets its position either directly from the
        // offset or from source combined with offset, and is applied to refs[0]; flag 1 records
        // that this was done.
        setAlpha(mode, base, source, target, holder, context);
        if (direct) {
            EntityTicker.setPosition(offset.posX, offset.posY, offset.offsetX, (MapCell) holder.refs[1]);
        } else {
            CollisionBody.combine(source, offset, (MapCell) holder.refs[1], context);
        }
        MapCell.computeDelta(base, (MapCell) holder.refs[1], (Entity) holder.refs[0]);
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
        Entity found = MapCell.findById(entity.ints[1], catalog);
        entity.refs[1] = found;
        entity.refs[2] = (Entity) ((Entity) entity.refs[1]).refs[0];
        Entity[] panels = (Entity[]) ((Entity) root.refs[9]).refs[14];
        // Refreshes each of the six panel slots that is filled.
        for (int index = 0; index < 6; index++) {
            if (panels[index] != null) {
                refreshLayers(panels[index]);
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
            if (0 >= node.shorts[0] && node.shorts[0] > 0) {
                index = (short) (node.shorts[0] - 1);
            } else {
                index = 0;
            }
            node.index = index;
            EntityTicker.markDirty(node);
            return;
        }
        setText(text, EntityTicker.childAt(0, (Entity) node.refs[0]));
    }

    /**
     * Shows the text in the node, as setText.
     */
    public static void applyState(SceneState text, Entity node) {
        setText(text, node);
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
        target.shorts[0] = (short) bit1;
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
        target.shorts[1] = extra;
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
        if (index >= 0) {
            Entity parent = null;
            // Slots 0-3 look under refs[1].refs[0] and slots 4-6 under refs[0].refs[0]. Higher
            // slots never reach here because the switch gives them -1.
            if (slot >= 0 && slot < 4) {
                parent = (Entity) ((Entity) node.refs[1]).refs[0];
            } else if (slot >= 4 && slot < 21) {
                parent = (Entity) ((Entity) node.refs[0]).refs[0];
            }
            ticker = (EntityTicker) MapCell.get(index, parent);
        }
        return ticker;
    }

    // Reuses a pooled entity when one is left, otherwise creates a new one.
    public static Entity obtain(int shift) {
        if (poolTop >= 0) {
            // Post-decrement takes the top entry, then MapCell.init resets it for the requested
            // shift, as an identity matrix with that many fraction bits.
            Entity entity = nodePool[poolTop--];
            MapCell.init(shift, entity);
            return entity;
        }
        return new Entity(shift, 229);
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
                ActionHandler.setVisible(on, target);
                if (on) {
                    // Type 109 also resets values[1] and its position to 0,0 before it is
                    // reattached.
                    if (node.type == 109) {
                        node.values[1] = -2;
                        setPosition(0, 0, node);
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
        final int index = ActionHandler.writeDecimal(buffer, s);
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
    public static int clampSize(int value) {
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
        setRange(status, getValue((Entity) node.refs[14]), label);
    }

    /**
     * Detaches refs[6] first, marks values[0] as -1 and disposes the node. It then removes refs[2]
     * from the root list at refs[9].refs[7], so a released node is no longer found there.
     */
    public static void release(Entity node) {
        if (node.refs[6] != null) {
            releaseAll((Entity) node.refs[6]);
        }
        node.refs[4] = null;
        node.values[0] = -1;
        ActionHandler.dispose(node);
        node.refs[0] = null;
        if (node.refs[2] != null) {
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
        CollisionBody bounds = cell.transform;
        bounds.x = source.x;
        bounds.y = source.y;
        bounds.z = source.z;
        bounds.w = source.w;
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

    public static void setRange(short flags, short value, Entity node) {
        // The node is marked dirty both before and after the change to flags and value.
        EntityTicker.markDirty(node);
        node.stateFlags = flags;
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
            case CompositingMode.ALPHA:
                return 1;
            case CompositingMode.ALPHA_ADD:
                return 2;
            case CompositingMode.MODULATE:
                return 3;
            case CompositingMode.MODULATE_X2:
                return 4;
            case CompositingMode.REPLACE:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Sets a clipping plane of MapCell.buildFrustum: its normal is element, and its distance is that
     * of the point key along the normal.
     */
    public static void setPlane(Entity key, Entity element, Slot query) {
        CollisionBody.store(element, query.normal);
        query.distance = CollisionBody.dot(element, 16, key);
    }

    // Two bits per layer are packed into values[7].
    public static int getLayerBits(Entity layerNode, Entity node) {
        // For example, layer 2 gives the mask 3 << 4 = 0x30, so values[7] = 0x20 yields 2.
        int layer = CollisionBody.getIndex(layerNode);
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
            ActionHandler.setVisible(node.shorts[4] != 0, (Entity) node.refs[4]);
            MapCell.setState(0, node);
        }
    }

    public static void propagate(int id, Entity graph) {
        // The low 15 bits of id select the slot in both the bit array and the member array.
        int slot = MapCell.extractBits(id, 32767, 0);
        int oldBits = ((int[]) graph.refs[2])[slot];
        int level = 0;
        int newBits = computeIndex(oldBits, -1, 65535, 0);
        // When the low 16 bits of the updated value are zero, the member at this slot is
        // invalidated, provided it is alive and its values[1] has zero low 14 bits.
        if (MapCell.extractBits(newBits, 65535, 0) == 0) {
            int index = MapCell.extractBits(id, 32767, 0);
            Entity member = ((Entity[]) graph.refs[1])[index];
            if (member != null && MapCell.isAlive(member) && MapCell.extractBits(member.values[1], 16383, 0) == 0) {
                refreshLayers(member);
            }
        }
        // Holds at most 21 children, so getChildren must report no more than that.
        int[] children = new int[21];
        int childCount = ActionHandler.fillMappings(id, children, graph);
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
        return (short) (node.stateFlags + node.count - 1);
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
     * Type 23 forwards to refs[3]. Otherwise the clip is set from drawContext's rectangle before
     * binding. The boolean argument to Graphics3D.bindTarget requests a depth buffer when refs[3]
     * is active.
     */
    public static void bindTarget(Entity node) {
        if (node.type != 23) {
            if (!targetBound) {
                Graphics3D instance = Graphics3D.getInstance();
                Graphics graphics = canvas.graphics;
                short[] clip = EntityTicker.getClipRect(drawContext);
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
        node.stateFlags = 1;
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
        node.stateFlags = 0;
    }

    /**
     * Kind 3 cells map state 2 to +65536 and state 3 to -65536, with 0 for any other state. Other
     * kinds return their stored value.
     */
    public static int getAxis(MapCell cell) {
        if (cell.mode != 3) {
            return cell.baseValue;
        }
        int axis = 0;
        if (cell.kind == 2) {
            axis = 65536;
        } else if (cell.kind == 3) {
            axis = -65536;
        }
        return axis;
    }

    public static void moveCell(int index, int dx, int dy, boolean flag, Entity node) {
        MapCell cell = ((MapCell[]) node.refs[0])[index];
        // dx and dy are relative to the cell's current column and row.
        ActionHandler.placeSprite(index, cell.posX + dx, cell.offsetX + dy, flag, false, node);
    }

    public static SceneState appendBytes(byte[] bytes, SceneState text) {
        // Grows the array first so the copy fits. One byte more than the length of bytes is
        // copied, starting where the old text ended.
        CollisionBody.ensureCapacity(MapCell.length(text.data) + MapCell.length(bytes), text);
        byte[] target = text.data;
        EntityTicker.copyBytes(target, bytes, MapCell.length(target), 0, MapCell.length(bytes) + 1);
        return text;
    }

    public static void setRange(int start, int width, int base, MapCell cell) {
        cell.delay = start;
        cell.weight = width;
        cell.bitFlags = base;
        // Called after all three fields are set, so the refresh sees a consistent range.
        updateFlags(cell);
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
            short[] lines = new short[node.shorts[0]];
            lines[0] = (short) MapCell.measureText(text, 0, MapCell.cStringLength(text.data), wrap, ticker);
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

    public static CollisionBody getStoredBody(Entity node) {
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
            setPosition(((int[]) node.refs[3])[index], 0, channel);
        } else {
            EntityTicker.setFrame(0, channel);
            setPosition(0, 0, channel);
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

    /**
     * Sets up the match's HUD as the scene of its balls (initContainer with the match as owner):
     * one part (kind 192) per ball in refs[8], as ActionHandler.poseParts poses them each frame:
     * refs[4] its translation node (kind 12, in the table group refs[33]) over refs[3] its
     * rotation node (kind 99) over the ball's model (a blank placeholder mesh, kind 5), refs[0]
     * its spin; the tray group that takes a potted ball's node is refs[37].refs[6]. The table and
     * tray groups join the scene tree (refs[6]) of the page's 3D view (kind 82, among the objects
     * of the page's package, loader), in place of those of an earlier match (the groups' refs[13] is
     * their match), so the view's World is built again with the balls' nodes.
     */
    public static void initTableHud(Entity match, Entity hud, Entity loader) {
        initContainer(match, hud);
        Entity table = EntityTicker.newRecord(107);
        hud.refs[33] = table;
        Entity tray = new Entity(1);
        tray.refs[6] = EntityTicker.newRecord(107);
        hud.refs[37] = tray;
        Entity[] parts = (Entity[]) hud.refs[8];
        for (int b = 0; b < parts.length; b++) {
            Entity part = new Entity(192);
            part.refs[0] = new Entity(58);
            part.refs[3] = EntityTicker.newRecord(99);
            part.refs[4] = EntityTicker.newRecord(12);
            Entity model = EntityTicker.newRecord(5);
            model.refs[1] = EntityTicker.newRecord(150);
            model.refs[4] = new Entity(230);
            ((Entity) model.refs[4]).refs[0] = new TriangleStripArray(new int[0], new int[0]);
            model.refs[6] = EntityTicker.newRecord(182);
            ((Entity) part.refs[3]).refs[1] = model;
            ((Entity) part.refs[4]).refs[1] = part.refs[3];
            ActionHandler.computeCount((Entity) part.refs[4], table);
            parts[b] = part;
        }
        table.refs[13] = match;
        ((Entity) tray.refs[6]).refs[13] = match;
        Object[] objects = (Object[]) loader.refs[3];
        for (int i = 0; i < objects.length; i++) {
            Entity view = objects[i] instanceof Entity ? (Entity) objects[i] : null;
            if (view != null && view.kind == 82 && view.refs[6] != null) {
                Entity scene = (Entity) view.refs[6];
                for (int n = ActionHandler.getSize((Entity) scene.refs[1]) - 1; n >= 0; n--) {
                    Entity old = ActionHandler.getElement(n, (Entity) scene.refs[1]);
                    if (old.refs[13] instanceof Entity && ((Entity) old.refs[13]).kind == 243 && old.refs[13] != match) {
                        EntityTicker.removeChild(old, scene);
                    }
                }
                ActionHandler.computeCount(table, scene);
                ActionHandler.computeCount((Entity) tray.refs[6], scene);
            }
        }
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
                levelFilter = Texture2D.FILTER_BASE_LEVEL;
                break;
            case 1:
                levelFilter = Texture2D.FILTER_NEAREST;
                break;
            case 2:
                levelFilter = Texture2D.FILTER_LINEAR;
                break;
            default:
                new Exception("Unrecognized flag !").printStackTrace();
                break;
        }
        switch (node.values[0]) {
            case 0:
                imageFilter = Texture2D.FILTER_NEAREST;
                break;
            case 1:
                imageFilter = Texture2D.FILTER_LINEAR;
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
        for (int n = 0; n < ((Vector) node.refs[0]).size(); n++) {
            Entity child = (Entity) ((Vector) node.refs[0]).elementAt(n);
            if (child != null && ActionHandler.isKindOf(child.type, (short) 60)) {
                refreshTree(child);
            }
        }
    }

    public static boolean isLocked(Entity node) {
        // Tests bit 4 in the low byte of flags.
        if (((byte) node.stateFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Whether a type-41 dialog's control is blocked: the same test as isLocked, which the type-41
     * branch of dispatchEvent applies to children[1] before it acts on event 5.
     */
    public static boolean isBusy(Entity node) {
        return isLocked(node);
    }

    public static boolean hasStatus(Entity node) {
        return node.stateFlags != 0;
    }

    /**
     * True while the clip context redraws only its dirty rectangles. MapCell.initState sets mode
     * 1; with mode 0 the run loop redraws the whole screen.
     */
    public static boolean isNonZero(Entity clip) {
        return clip.mode != 0;
    }

    public static void incrementCount(Entity node) {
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
        if (languageCode != 0) return languageCode;

        SceneState forcedLocale = new SceneState(fromAppProperty(MapCell.fromString("Force-Locale")));
        languageCode = CollisionBody.parseLanguage(forcedLocale);
        if (languageCode == 2) {
            languageCode = 2;
            return languageCode;
        }
        // Code 1 falls back to the platform locale, and "NULL" is parsed when the property is
        // missing or reading it throws.
        if (languageCode == 1) {
            String platform = "NULL";
            try { platform = System.getProperty("microedition.locale"); } catch(Exception nx) { }
            if (platform == null) platform="NULL";
            languageCode = CollisionBody.parseLanguage(MapCell.fromString(platform));
        }

        languageCode = adjustLanguage(languageCode);
        // If the code is still 1 and the setting starts with "auto-", the text after those five
        // characters is parsed instead.
        if (languageCode == 1) {
            SceneState prefix = substring(0, 5, forcedLocale);
            if (EntityTicker.textEquals(MapCell.fromString("auto-"), prefix))
                languageCode = adjustLanguage(CollisionBody.parseLanguage(substring(5, -1, forcedLocale)));
        }

        // Code 1 is never returned; it becomes 2.
        if (languageCode == 1) languageCode = 2;

        return languageCode;
    }

    /**
     * Package of the data resource that holds the string table of the first language of
     * languages; the other languages' tables follow in the order of languages, the
     * default language (2) last.
     */
    public static final int STRINGS_PACKAGE = 48;

    /**
     * Place of the language (getLanguage) in languages: 0 to 4, or 5, the place of the
     * table's closing entry 1, for the default language 2 that getLanguage makes of it.
     */
    public static int languageIndex() {
        short language = getLanguage();
        for (int index = 0; index < 5; index++) {
            if (languages[index] == language) {
                return index;
            }
        }
        return 5;
    }

    /**
     * The string table of the language (getLanguage), from its package of the screen's catalog
     * (loading it now when the pending loads have not, as EntityTicker.openPage does): the texts
     * that a label such as buildLabel's (its refs[15]) takes by number.
     */
    public static SceneState[] loadStrings() {
        Entity catalog = (Entity) ((Entity) getRoot().refs[9]).refs[7];
        Entity loader = (Entity) MapCell.findById(STRINGS_PACKAGE + languageIndex() << 16, catalog).refs[0];
        if (!isDirty(loader)) {
            ActionHandler.loadData(loader);
        }
        Object[] texts = (Object[]) loader.refs[3];
        SceneState[] strings = new SceneState[texts.length];
        for (int i = 0; i < texts.length; i++) {
            strings[i] = (SceneState) texts[i];
        }
        return strings;
    }

    /**
     * Package of the data resource whose object 0 is the settings record's own product list (a
     * comma list of the game's product ids, MapCell.checkProducts) and object 1 its on-flag.
     */
    public static final int SETTINGS_PACKAGE = 3;

    /**
     * Package of the data resource whose object i is the typed digit code at place i of the hub's
     * table (refs[3]), or none: its kind, its count of free digits, then its keys (7 to 16).
     */
    public static final int CODES_PACKAGE = 4;

    /**
     * At start: gives the settings record (hub refs[15], kind 203) its product list (refs[0], the
     * catalog entry of SETTINGS_PACKAGE) and its on-flag (value, which ActionHandler.isActive
     * reads), and builds the typed digit codes into the hub's table: each a record of its kind
     * with the keys in refs[0], their count in ints[0], its place in ints[1] (CollisionBody.getIndex)
     * and the count of free digits in ints[2]; a kind-62 code also has its table (refs[1]) of one
     * entry. The typed-key buffer (hub refs[2]) gets room for the longest code and its flag,
     * which lets handleEvent match the keys typed, once a code is there.
     */
    public static void loadCodes() {
        Entity hub = (Entity) getRoot().refs[9];
        Entity settings = (Entity) hub.refs[15];
        settings.refs[0] = MapCell.findById(SETTINGS_PACKAGE << 16, (Entity) hub.refs[7]);
        settings.value = ((short[]) loadedObjects(SETTINGS_PACKAGE)[1])[0];
        Object[] codes = loadedObjects(CODES_PACKAGE);
        Entity buffer = (Entity) hub.refs[2];
        int longest = 0;
        for (int i = 0; i < codes.length && i < 17; i++) {
            short[] code = (short[]) codes[i];
            if (code != null) {
                Entity sequence = new Entity(code[0]);
                int[] keys = new int[code.length - 2];
                for (int n = 0; n < keys.length; n++) {
                    keys[n] = code[n + 2];
                }
                sequence.refs[0] = keys;
                if (sequence.kind == 62) {
                    sequence.refs[1] = new boolean[1];
                }
                sequence.ints[0] = keys.length;
                sequence.ints[1] = i;
                sequence.ints[2] = code[1];
                ((Entity[]) hub.refs[3])[i] = sequence;
                longest = Math.max(longest, keys.length + code[1]);
            }
        }
        buffer.refs[1] = new int[longest];
    }

    /**
     * The objects of a package of the screen's catalog, loading it now when the pending loads have
     * not, as loadStrings does.
     */
    private static Object[] loadedObjects(int packageNumber) {
        Entity catalog = (Entity) ((Entity) getRoot().refs[9]).refs[7];
        Entity loader = (Entity) MapCell.findById(packageNumber << 16, catalog).refs[0];
        if (!isDirty(loader)) {
            ActionHandler.loadData(loader);
        }
        return (Object[]) loader.refs[3];
    }

    public static int readByteAt(int index, Entity node) {
        Entity item = (Entity) MapCell.get(index, (Entity) node.refs[2]);
        // The cast to byte sign-extends params[4], so values above 127 come back negative.
        return (byte) EntityTicker.getItem(item.values[2], item).shorts[4];
    }

    /**
     * Type 198 stores depth directly and marks nothing dirty. Other types update params[1] only
     * when it changes and then mark the node dirty.
     */
    public static void setDepth(short depth, Entity node) {
        short type = node.type;
        if (type != 198) {
            if (type != 225) {
                if (node.shorts[1] != depth) {
                    node.shorts[1] = depth;
                    EntityTicker.markDirty(node);
                }
                return;
            }
            if (node.shorts[1] != depth) {
                node.shorts[1] = depth;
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
        MapCell.attachAt((Entity) link.refs[1], (byte) link.active, target);
        buildMatrix(child, (byte) link.active, (CollisionBody) link.refs[0]);
        multiplyMatrix(owner, child, (byte) link.active, target);
    }

    public static short getHeight(Entity node) {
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
        MapCell.stopPlayback((Entity) node.refs[0]);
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

    /**
     * Runs passes until a pass leaves state.pending set, the queue reports done, or at least 10
     * entries are queued and either 25 ms of wall time have passed or the queue grew by maxGrowth.
     * frameBudget only sets that growth cap; all simulated time comes from the fixed step written
     * into state.ints[1].
     */
    public static void stepSimulation(int frameBudget, Entity state) {
        // Truncated to int; the later subtraction also uses a truncated value, so the elapsed
        // milliseconds come out right despite the truncation.
        int startMs = (int) System.currentTimeMillis();
        Entity queueEntity = (Entity) state.refs[11];
        // Queue length is ints[1] minus ints[2] of the refs[11] entity; this starting length is
        // the base the growth limit is measured from.
        int startQueue = queueEntity.ints[1] - queueEntity.ints[2];
        // Growth cap for this call: frameBudget 100 gives 100 / 32 + 1 = 4 new entries, and any
        // budget below 32 still allows one.
        int maxGrowth = frameBudget / 32 + 1;
        while (state.pending == 0 && !MapCell.isDone((Entity) state.refs[11])) {
            Entity queue = (Entity) state.refs[11];
            int queueSize = queue.ints[1] - queue.ints[2];
            // stop once enough steps are queued and the time slice or the growth budget is used up
            if (queueSize >= 10 && ((int) System.currentTimeMillis() - startMs >= 25 || queueSize - startQueue >= maxGrowth)) {
                break;
            }
            // pending is raised here and cleared only inside the dirty-body branch below, so the
            // while loop runs another pass only if this pass integrated at least one body.
            state.pending = 1;
            // A remaining time of 66 or less counts as a finished step, so a fresh step of 2097
            // time units starts; the same 66 threshold decides when end positions are committed at
            // the bottom of the loop.
            if (state.ints[1] <= 66) {
                state.ints[1] = 2097;
            }
            // The game in refs[10] keeps its table entity in refs[5]: ints[1] is the body count,
            // refs[0] the MapCell bodies, refs[1] the cells tested as cushions for indexes 0 to 3,
            // and refs[2] the pocket cells.
            Entity table = (Entity) ((Entity) state.refs[10]).refs[5];
            for (int i = table.ints[1] - 1; i >= 0; i--) {
                MapCell ball = ((MapCell[]) table.refs[0])[i];
                // Only bodies marked dirty are integrated. Attribute bits pick the integrator: any
                // bit of 0x1f defers to CollisionBody.stepBody, 0x40 falls under gravity, and
                // 0x100 moves only in x and z.
                if (ball.dirty && (ball.attributes & 0x15e) != 0) {
                    if ((ball.attributes & 0x1f) != 0) {
                        CollisionBody.stepBody(state.ints[1], ball);
                    } else if ((ball.attributes & 0x40) != 0) {
                        Entity game = (Entity) state.refs[10];
                        int index = ball.speed;
                        // A per-index level is set once, while the entry in game.refs[12] is still
                        // -1, from the horizontal velocity: both components at most 43690 in size
                        // gives 0, both at most 87381 gives 1, otherwise 2. For example, cursor
                        // -50000 and extent 10000 give level 1.
                        if (((int[]) game.refs[12])[index] == -1) {
                            int[] levels = (int[]) game.refs[12];
                            int absX = ball.cursor;
                            if (absX < 0) {
                                absX = -absX;
                            }
                            int absZ = ball.extent;
                            if (absZ < 0) {
                                absZ = -absZ;
                            }
                            int level;
                            if (absX <= 87381 && absZ <= 87381) {
                                if (absX <= 43690 && absZ <= 43690) {
                                    level = 0;
                                } else {
                                    level = 1;
                                }
                            } else {
                                level = 2;
                            }
                            levels[index] = level;
                        }
                        int dt = state.ints[1];
                        int velX = ball.cursor;
                        int velY = ball.flags;
                        int velZ = ball.extent;
                        int startX = ball.posX;
                        int startY = ball.posY;
                        int startZ = ball.offsetX;
                        MapCell pocket = ball.enabled;
                        int newVelY;
                        if (startY < -11632) {
                            // below the drop limit: clamp the height and head for a fixed point
                            startY = -11632;
                            // Spin is zeroed and the horizontal start is taken from the cell in
                            // ball.enabled, so the body restarts from that cell wherever it fell.
                            ball.delay = 0;
                            ball.weight = 0;
                            ball.bitFlags = 0;
                            startX = pocket.posX;
                            startZ = pocket.offsetX;
                            // dx and dz point from that cell toward the fixed point (41615, 83230)
                            // in the x-z plane.
                            int dx = 41615 - startX;
                            int dz = 83230 - startZ;
                            // 2^62 divided by the root and shifted right by 30 is 65536 squared
                            // over the root, the 16.16 reciprocal of a 16.16 length. A zero root
                            // from EntityTicker.sqrt would make this long division throw
                            // ArithmeticException.
                            int inv = (int) (4611686018427387904L
                                    / EntityTicker.sqrt(16, (int) ((long) dx * dx >> 16) + 0 + (int) ((long) dz * dz >> 16)) >> 30);
                            // The unit direction is scaled by 13107/65536, about 0.2, to give the
                            // new horizontal velocity; the vertical term multiplies by 0, so
                            // newVelY here is always 0.
                            velX = (int) ((long) (int) ((long) dx * inv >> 16) * 13107 >> 16);
                            newVelY = (int) ((long) (int) (0L * inv >> 16) * 13107 >> 16);
                            velZ = (int) ((long) (int) ((long) dz * inv >> 16) * 13107 >> 16);
                            // Setting attributes to 256 drops bit 0x40. This sends the body
                            // through the 0x100 branch from then on and triggers the one-time
                            // record after the rotation update.
                            ball.attributes = 256;
                        } else {
                            // Gravity adds -642908 per time unit to the vertical velocity; with
                            // the standard step of 2097 the change is -642908 * 2097 >> 16 =
                            // -20572.
                            newVelY = velY + (int) ((long) -642908 * dt >> 16);
                        }
                        ball.cursor = velX;
                        ball.flags = newVelY;
                        ball.extent = velZ;
                        // Explicit Euler with the already updated velocity: each coordinate moves
                        // by velocity times dt shifted down by 16.
                        ball.posX = (int) ((long) velX * dt >> 16) + startX;
                        ball.posY = (int) ((long) newVelY * dt >> 16) + startY;
                        ball.offsetX = (int) ((long) velZ * dt >> 16) + startZ;
                        // data.ints becomes this step's rotation vector, the spin components times
                        // dt; its length and direction drive the quaternion increment below.
                        ball.data.ints[0] = (int) ((long) ball.delay * dt >> 16);
                        ball.data.ints[1] = (int) ((long) ball.weight * dt >> 16);
                        ball.data.ints[2] = (int) ((long) ball.bitFlags * dt >> 16);
                        // integrate the spin into the orientation quaternion and renormalize it
                        CollisionBody rotation = ball.transform;
                        Entity spin = ball.data;
                        int angle = EntityTicker.length(spin);
                        int cw;
                        int sx;
                        int sy;
                        int sz;
                        // Below 10 the rotation counts as none. The identity increment of 1 << 28
                        // avoids dividing by a near-zero angle when the axis is normalised.
                        if (angle < 10) {
                            cw = 268435456;
                            sx = 0;
                            sy = 0;
                            sz = 0;
                        } else {
                            // Half the angle goes to sin and cos, whose 16.16 results are shifted
                            // left by 12 into the 4.28 format of the stored quaternion; the axis
                            // components are spin over angle, times the sine.
                            int half = angle >> 1;
                            int sinHalf = CollisionBody.sin(16, half);
                            cw = ActionHandler.fixedCosine(16, half) << 12;
                            sx = (int) ((long) (int) (((long) spin.ints[0] << 16) / angle) * sinHalf >> 16) << 12;
                            sy = (int) ((long) (int) (((long) spin.ints[1] << 16) / angle) * sinHalf >> 16) << 12;
                            sz = (int) ((long) (int) (((long) spin.ints[2] << 16) / angle) * sinHalf >> 16) << 12;
                        }
                        // Multiplies the increment on the left of the stored quaternion, so spin
                        // is applied about world axes. All four results are computed from the old
                        // components before any field is overwritten, because each product needs
                        // every old value.
                        int newW = (int) ((long) rotation.w * cw >> 28) - ((int) ((long) rotation.x * sx >> 28)
                                + (int) ((long) rotation.y * sy >> 28) + (int) ((long) rotation.z * sz >> 28));
                        int newX = (int) ((long) rotation.x * cw >> 28) + (int) ((long) rotation.w * sx >> 28)
                                + (int) ((long) rotation.z * sy >> 28) - (int) ((long) rotation.y * sz >> 28);
                        int newY = (int) ((long) rotation.y * cw >> 28) + (int) ((long) rotation.w * sy >> 28)
                                - (int) ((long) rotation.z * sx >> 28) + (int) ((long) rotation.x * sz >> 28);
                        int newZ = (int) ((long) rotation.z * cw >> 28) + (int) ((long) rotation.w * sz >> 28)
                                + (int) ((long) rotation.y * sx >> 28) - (int) ((long) rotation.x * sy >> 28);
                        rotation.w = newW;
                        rotation.x = newX;
                        rotation.y = newY;
                        rotation.z = newZ;
                        int qx = rotation.x;
                        int qy = rotation.y;
                        int qz = rotation.z;
                        int qw = rotation.w;
                        // Renormalises against rounding drift. The 4.28 squared length goes
                        // through EntityTicker.sqrt with 28 fractional bits, and 2^62 over the
                        // root shifted right by 6 is the 4.28 reciprocal that scales every
                        // component.
                        int invLength = (int) (4611686018427387904L / EntityTicker.sqrt(28,
                                (int) ((long) qx * qx >> 28) + (int) ((long) qy * qy >> 28)
                                + (int) ((long) qz * qz >> 28) + (int) ((long) qw * qw >> 28)) >> 6);
                        rotation.w = (int) ((long) rotation.w * invLength >> 28);
                        rotation.x = (int) ((long) rotation.x * invLength >> 28);
                        rotation.y = (int) ((long) rotation.y * invLength >> 28);
                        rotation.z = (int) ((long) rotation.z * invLength >> 28);
                        // Within this method only the gravity branch clears dirty.
                        ball.dirty = false;
                        // Bit 0x40 is gone only when the drop limit reset attributes to 256, so
                        // this record runs once, on that step. The owner's refs[13] entry for the
                        // body's speed index gets the current time, and an event of type 2 is
                        // logged.
                        if ((ball.attributes & 0x40) == 0) {
                            Entity owner = (Entity) state.refs[10];
                            int time = state.ints[2];
                            if ((Entity) owner.refs[6] != null) {
                                ActionHandler.checkCondition(ball, (Entity) owner.refs[6]);
                            }
                            ((int[]) owner.refs[13])[ball.speed] = time;
                            EntityTicker.logEvent(2, ball.speed, 16, owner);
                        }
                    } else if ((ball.attributes & 0x100) != 0) {
                        // Only x and z advance; posY keeps its value.
                        int dt = state.ints[1];
                        ball.posX += (int) ((long) ball.cursor * dt >> 16);
                        ball.offsetX += (int) ((long) ball.extent * dt >> 16);
                        // Spin follows from velocity: bitFlags from -cursor and delay from extent,
                        // each scaled by 1846084/65536, about 28.2, which is close to 65536/2327.
                        // The spin therefore equals speed divided by the 2327 offset used for
                        // contact points; weight is left unchanged.
                        ball.bitFlags = (int) ((long) -ball.cursor * 1846084 >> 16);
                        ball.delay = (int) ((long) ball.extent * 1846084 >> 16);
                        ball.data.ints[0] = (int) ((long) ball.delay * dt >> 16);
                        ball.data.ints[1] = (int) ((long) ball.weight * dt >> 16);
                        ball.data.ints[2] = (int) ((long) ball.bitFlags * dt >> 16);
                        // Same orientation update as the gravity branch: integrate the rotation
                        // vector, multiply it on the left, then renormalise.
                        CollisionBody rotation = ball.transform;
                        Entity spin = ball.data;
                        int angle = EntityTicker.length(spin);
                        int cw;
                        int sx;
                        int sy;
                        int sz;
                        if (angle < 10) {
                            cw = 268435456;
                            sx = 0;
                            sy = 0;
                            sz = 0;
                        } else {
                            int half = angle >> 1;
                            int sinHalf = CollisionBody.sin(16, half);
                            cw = ActionHandler.fixedCosine(16, half) << 12;
                            sx = (int) ((long) (int) (((long) spin.ints[0] << 16) / angle) * sinHalf >> 16) << 12;
                            sy = (int) ((long) (int) (((long) spin.ints[1] << 16) / angle) * sinHalf >> 16) << 12;
                            sz = (int) ((long) (int) (((long) spin.ints[2] << 16) / angle) * sinHalf >> 16) << 12;
                        }
                        int newW = (int) ((long) rotation.w * cw >> 28) - ((int) ((long) rotation.x * sx >> 28)
                                + (int) ((long) rotation.y * sy >> 28) + (int) ((long) rotation.z * sz >> 28));
                        int newX = (int) ((long) rotation.x * cw >> 28) + (int) ((long) rotation.w * sx >> 28)
                                + (int) ((long) rotation.z * sy >> 28) - (int) ((long) rotation.y * sz >> 28);
                        int newY = (int) ((long) rotation.y * cw >> 28) + (int) ((long) rotation.w * sy >> 28)
                                - (int) ((long) rotation.z * sx >> 28) + (int) ((long) rotation.x * sz >> 28);
                        int newZ = (int) ((long) rotation.z * cw >> 28) + (int) ((long) rotation.w * sz >> 28)
                                + (int) ((long) rotation.y * sx >> 28) - (int) ((long) rotation.x * sy >> 28);
                        rotation.w = newW;
                        rotation.x = newX;
                        rotation.y = newY;
                        rotation.z = newZ;
                        int qx = rotation.x;
                        int qy = rotation.y;
                        int qz = rotation.z;
                        int qw = rotation.w;
                        int invLength = (int) (4611686018427387904L / EntityTicker.sqrt(28,
                                (int) ((long) qx * qx >> 28) + (int) ((long) qy * qy >> 28)
                                + (int) ((long) qz * qz >> 28) + (int) ((long) qw * qw >> 28)) >> 6);
                        rotation.w = (int) ((long) rotation.w * invLength >> 28);
                        rotation.x = (int) ((long) rotation.x * invLength >> 28);
                        rotation.y = (int) ((long) rotation.y * invLength >> 28);
                        rotation.z = (int) ((long) rotation.z * invLength >> 28);
                        // Reached when MapCell.withinRadius rejects the end position against the
                        // cell in ball.enabled with radius 7657; the body then either lines up or
                        // gets attribute 2048.
                        if (!MapCell.isWithinRange(ball.posX, ball.offsetX, 7657, ball.enabled)) {
                            boolean handle;
                            // handle is false only when stage is not 2 and one of two cases holds.
                            // The first is game type 0 or 1 with speed index 8 and
                            // EntityTicker.lowerBallsPotted(8) passing. The second is game type 2
                            // with index 9 and lowerBallsPotted(9) passing. Those bodies get 2048
                            // directly.
                            if (EntityTicker.stage((Entity) state.refs[10]) == 2) {
                                handle = true;
                            } else if ((getGameType((Entity) state.refs[10]) != 0 && getGameType((Entity) state.refs[10]) != 1
                                    || ball.speed != 8 || !EntityTicker.lowerBallsPotted(8, state))
                                    && (getGameType((Entity) state.refs[10]) != 2 || ball.speed != 9 || !EntityTicker.lowerBallsPotted(9, state))) {
                                handle = true;
                            } else {
                                handle = false;
                            }
                            if (handle) {
                                boolean returned;
                                // Index 0 never lines up, and stage 2 always does. Otherwise index
                                // 9 in game type 2 lines up only when rules.flag is set and the
                                // first entry of rules.refs[0] is false. Index 8 in game types 0
                                // and 1 does not line up when rules.ints[9] is 2. Every other
                                // index lines up.
                                if (ball.speed == 0) {
                                    returned = false;
                                } else if (EntityTicker.stage((Entity) state.refs[10]) == 2) {
                                    returned = true;
                                } else if (getGameType((Entity) state.refs[10]) == 2 && ball.speed == 9) {
                                    Entity rules = (Entity) ((Entity) state.refs[10]).refs[6];
                                    returned = rules.flag != 0 && !((boolean[]) rules.refs[0])[0];
                                } else if ((getGameType((Entity) state.refs[10]) == 0 || getGameType((Entity) state.refs[10]) == 1)
                                        && ball.speed == 8 && ((Entity) ((Entity) state.refs[10]).refs[6]).ints[9] == 2) {
                                    returned = false;
                                } else {
                                    returned = true;
                                }
                                if (returned) {
                                    // line the ball up in the next free slot
                                    int slot = table.ints[0];
                                    int lined = 0;
                                    // count comes from ints[6] of the entity at refs[6] of
                                    // table.refs[3], not from the table's own body count.
                                    int count = ((Entity) ((Entity) table.refs[3]).refs[6]).ints[6];
                                    for (int k = 0; k < count; k++) {
                                        if ((((MapCell[]) table.refs[0])[k].attributes & 0x200) != 0) {
                                            lined++;
                                        }
                                    }
                                    // Each lined-up body sits one more 4653 step along negative x,
                                    // plus CollisionBody.jitter(0, 4653); with two already lined,
                                    // the base offset is 4653 * 5 = 23265.
                                    int lineX = -(CollisionBody.jitter((short) 0, (short) 4653) + 4653 * (lined * 2 + 1));
                                    table.ints[0] = table.ints[0] + 1;
                                    ball.posX = lineX;
                                    ball.posY = -13959;
                                    ball.offsetX = 0;
                                    // The body gets an x velocity of 6554 and the matching spin
                                    // from the same 1846084 factor. Attribute 512 lies outside the
                                    // 0x15e mask, so the integration loop skips it from then on.
                                    ball.cursor = 6554;
                                    ball.flags = 0;
                                    ball.extent = 0;
                                    ball.delay = 0;
                                    ball.weight = 0;
                                    ball.bitFlags = (int) ((long) -ball.cursor * 1846084 >> 16);
                                    ball.baseValue = 88063 - 4653 * slot;
                                    ball.attributes = 512;
                                } else {
                                    // 2048 lies outside the 0x15e integration mask and inside the
                                    // 0xf40 mask that excludes bodies from pair tests, so this
                                    // method no longer moves or collides the body.
                                    ball.attributes = 2048;
                                }
                            } else {
                                ball.attributes = 2048;
                            }
                        }
                    }
                    state.pending = 0;
                }
            }
            // horizon is the absolute time at the end of the current step and is passed to
            // shouldCheckPair for every cushion and body pair.
            int horizon = state.ints[2] + state.ints[1];
            Entity balls = (Entity) ((Entity) state.refs[10]).refs[5];
            // Prediction runs forward over the bodies, while integration ran backward. moved is
            // read before the cushion checks and cleared only after this body's pair checks.
            for (int i = 0; i < balls.ints[1]; i++) {
                MapCell ball = ((MapCell[]) balls.refs[0])[i];
                int index = ball.speed;
                boolean moved = ball.moved;
                // Cushion tests need moved plus a bit of 0x5e, which leaves out 0x100 bodies. A
                // body that already holds a cell in ball.enabled goes straight to
                // CollisionBody.pocketBall instead.
                if (moved && (ball.attributes & 0x5e) != 0) {
                    if (ball.enabled != null) {
                        CollisionBody.pocketBall(ball, state);
                    } else {
                        for (int wall = 3; wall >= 0; wall--) {
                            MapCell cushion = ((MapCell[]) balls.refs[1])[wall];
                            if (shouldCheckPair(index, cushion.speed, horizon, state)) {
                                // Integer.MAX_VALUE means no crossing. Only a body moving toward a
                                // cushion's side gets a finite 16.16 time for its centre, offset
                                // by 2327, to reach lineCoord. Example: side 2, lineCoord 0,
                                // active 12327 and extent -65536 give ((0 - 10000) << 16) / -65536
                                // = 10000.
                                int hitTime = Integer.MAX_VALUE;
                                int curX = ball.offsetY;
                                int curZ = ball.active;
                                int velX = ball.cursor;
                                int velZ = ball.extent;
                                int normalX = MapCell.getAxisValue(cushion);
                                int normalZ = getAxis(cushion);
                                int cushionSide = cushion.kind;
                                if (cushionSide == 2 && velZ < 0) {
                                    hitTime = (int) (((long) (cushion.baseValue - (curZ - 2327)) << 16) / velZ);
                                } else if (cushionSide == 3 && velZ > 0) {
                                    hitTime = (int) (((long) (cushion.baseValue - (curZ + 2327)) << 16) / velZ);
                                } else if (cushionSide == 0 && velX < 0) {
                                    hitTime = (int) (((long) (cushion.baseValue - (curX - 2327)) << 16) / velX);
                                } else if (cushionSide == 1 && velX > 0) {
                                    hitTime = (int) (((long) (cushion.baseValue - (curX + 2327)) << 16) / velX);
                                }
                                // A crossing inside the remaining time is located on the straight
                                // path from the current position (offsetY, active) to the end
                                // position (posX, offsetX).
                                if (hitTime < state.ints[1]) {
                                    Entity tableData = (Entity) ((Entity) state.refs[10]).refs[5];
                                    int hitSide = cushion.kind;
                                    int fromX = ball.offsetY;
                                    int fromZ = ball.active;
                                    int toX = ball.posX;
                                    int toZ = ball.offsetX;
                                    // edgeX and edgeZ shift the start back by 2327 along the
                                    // cushion normal, giving a parallel line whose crossing with
                                    // lineCoord feeds the pocket lookup.
                                    int edgeX = fromX - (int) ((long) MapCell.getAxisValue(cushion) * 2327 >> 16);
                                    int edgeZ = fromZ - (int) ((long) getAxis(cushion) * 2327 >> 16);
                                    int deltaX = toX - fromX;
                                    int lookupZ;
                                    int lookupX;
                                    int hitZ;
                                    int hitX;
                                    // A deltaX of 0 would divide by zero in the slope, so a path
                                    // parallel to z is placed directly at x = toX.
                                    if (deltaX == 0) {
                                        int line = cushion.baseValue;
                                        lookupZ = line;
                                        lookupX = toX;
                                        if (hitSide == 2) {
                                            hitZ = line + 2327;
                                        } else {
                                            hitZ = line - 2327;
                                        }
                                        hitX = toX;
                                    } else {
                                        // slope is dz/dx in 16.16; intercept and edgeIntercept are
                                        // where the centre path and the shifted edge path cross x
                                        // = 0.
                                        int slope = (int) (((long) (toZ - fromZ) << 16) / deltaX);
                                        int intercept = fromZ - (int) ((long) slope * fromX >> 16);
                                        int edgeIntercept = edgeZ - (int) ((long) slope * edgeX >> 16);
                                        // Sides 2 and 3 are lines of constant z and are solved for
                                        // x. Sides 0 and 1 are lines of constant x and are solved
                                        // for z, and a zero slope puts hitX 2327 away from the
                                        // line.
                                        if (hitSide != 0 && hitSide != 1) {
                                            int crossing = (int) (((long) ((lookupZ = cushion.baseValue) - edgeIntercept) << 16) / slope);
                                            lookupX = crossing;
                                            hitX = crossing;
                                            hitZ = (int) ((long) slope * crossing >> 16) + intercept;
                                        } else {
                                            int line = cushion.baseValue;
                                            lookupX = line;
                                            int crossing = (int) ((long) line * slope >> 16) + edgeIntercept;
                                            lookupZ = crossing;
                                            hitZ = crossing;
                                            if (slope == 0) {
                                                if (hitSide == 0) {
                                                    hitX = line + 2327;
                                                } else {
                                                    hitX = line - 2327;
                                                }
                                            } else {
                                                hitX = (int) (((long) (crossing - intercept) << 16) / slope);
                                            }
                                        }
                                    }
                                    // EntityTicker.pocketAt returns 7 when no pocket cell matches
                                    // the lookup point; otherwise its result indexes
                                    // tableData.refs[2].
                                    int pocketIndex = EntityTicker.pocketAt(lookupX, lookupZ, tableData);
                                    MapCell pocket;
                                    if (pocketIndex == 7) {
                                        pocket = null;
                                    } else {
                                        pocket = ((MapCell[]) tableData.refs[2])[pocketIndex];
                                    }
                                    // The crossing enters the pocket only when the hit point lies
                                    // at least 2327 from both of the cell's edges. Otherwise it is
                                    // queued as a cushion contact at hitTime, and the pair's
                                    // recheck time is set to 0 through ActionHandler.setTableEntry.
                                    boolean entersPocket = pocket != null
                                            && CollisionBody.signedDistance(hitX, hitZ, true, pocket.child) >= 2327
                                            && CollisionBody.signedDistance(hitX, hitZ, true, pocket.sibling) >= 2327;
                                    if (entersPocket) {
                                        ball.enabled = pocket;
                                        CollisionBody.pocketBall(ball, state);
                                    } else {
                                        addContact(hitTime, cushion, ball, normalX, 0, normalZ, (Entity) state.refs[1]);
                                        ActionHandler.setTableEntry(ball.speed, cushion.speed, 0, state);
                                    }
                                } else {
                                    int nextTime;
                                    // With no crossing this step, the next check depends on the
                                    // body. It is the step end for bodies with bit 0x10. It is the
                                    // crossing time when one exists and the body lacks bit 4 or
                                    // its timeLimit reaches that time. Otherwise it is never.
                                    if ((ball.attributes & 0x10) != 0) {
                                        nextTime = state.ints[2] + state.ints[1];
                                    } else if (hitTime != Integer.MAX_VALUE && ((ball.attributes & 4) == 0 || ball.cullMode >= hitTime)) {
                                        nextTime = state.ints[2] + hitTime;
                                    } else {
                                        nextTime = Integer.MAX_VALUE;
                                    }
                                    ActionHandler.setTableEntry(ball.speed, cushion.speed, nextTime, state);
                                }
                            }
                        }
                    }
                }
                // Bodies with any bit of 0xf40 (0x40, 0x100, 0x200, 0x400, 0x800) neither test
                // pairs nor have moved cleared here.
                if ((ball.attributes & 0xf40) == 0) {
                    // Each unordered pair is examined once, from the lower index. A pair is
                    // skipped when neither body moved, when shouldCheckPair declines it, or when
                    // both bodies carry bit 1.
                    pairs: for (int j = balls.ints[1] - 1; j > i; j--) {
                        MapCell other = ((MapCell[]) balls.refs[0])[j];
                        if ((other.attributes & 0xf40) == 0 && (moved || other.moved) && shouldCheckPair(index, other.speed, horizon, state)) {
                            if ((ball.attributes & 1) != 0 && (other.attributes & 1) != 0) {
                                continue;
                            }
                            int ax = ball.offsetY;
                            int az = ball.active;
                            int bx = other.offsetY;
                            int bz = other.active;
                            int gapX;
                            if (bx > ax) {
                                gapX = bx - ax;
                            } else {
                                gapX = ax - bx;
                            }
                            int gapZ;
                            if (bz > az) {
                                gapZ = bz - az;
                            } else {
                                gapZ = az - bz;
                            }
                            // Squared centre distance in 16.16. Above 743 the cheap time estimate
                            // is tried first; below 330 the pair counts as already touching.
                            int distSq = (int) ((long) gapX * gapX >> 16) + (int) ((long) gapZ * gapZ >> 16);
                            if (distSq > 743) {
                                // far apart: estimate the earliest time the pair can meet
                                int speedAX = ball.cursor;
                                if (speedAX < 0) {
                                    speedAX = -speedAX;
                                }
                                int speedAZ = ball.extent;
                                if (speedAZ < 0) {
                                    speedAZ = -speedAZ;
                                }
                                int speedBX = other.cursor;
                                if (speedBX < 0) {
                                    speedBX = -speedBX;
                                }
                                int speedBZ = other.extent;
                                if (speedBZ < 0) {
                                    speedBZ = -speedBZ;
                                }
                                // For bit 0x10 bodies, spin times 2327 is a floor on the axis
                                // speed, with delay bounding z and bitFlags bounding x, so a
                                // spinning body is never predicted slower than its surface moves.
                                if ((ball.attributes & 0x10) != 0) {
                                    int spinX = ball.delay;
                                    if (spinX < 0) {
                                        spinX = -spinX;
                                    }
                                    int spinReachZ = (int) ((long) spinX * 2327 >> 16);
                                    if (spinReachZ > speedAZ) {
                                        speedAZ = spinReachZ;
                                    }
                                    int spinZ = ball.bitFlags;
                                    if (spinZ < 0) {
                                        spinZ = -spinZ;
                                    }
                                    int spinReachX = (int) ((long) spinZ * 2327 >> 16);
                                    if (spinReachX > speedAX) {
                                        speedAX = spinReachX;
                                    }
                                }
                                // Summing the absolute axis speeds can only overestimate the
                                // closing speed, so along straight paths the estimated wait errs
                                // early, never late.
                                int sumX = speedAX + speedBX;
                                int sumZ = speedAZ + speedBZ;
                                int speedSq = (int) ((long) sumX * sumX >> 16) + (int) ((long) sumZ * sumZ >> 16);
                                int closing;
                                // With squared speed above 50, the ratio is gap squared over speed
                                // squared, the squared time. For slower pairs the gap squared is
                                // divided by the plain speed, which gives a smaller, earlier value
                                // than the squared form.
                                if (speedSq > 50) {
                                    closing = speedSq;
                                } else {
                                    closing = EntityTicker.hypot(sumX, sumZ);
                                }
                                int gap = EntityTicker.hypot(gapX, gapZ) - 4653;
                                // Example: a gap of 32768 with speedSq 65536 gives ((16384 << 16)
                                // / 65536) = 16384. A ratio of 65536 or more is not rooted; the
                                // pair is simply rechecked 65536 later.
                                int ratio = (int) (((long) (int) ((long) gap * gap >> 16) << 16) / closing);
                                if (ratio >= 65536) {
                                    ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + 65536, state);
                                    continue;
                                }
                                // MapCell.root turns the ratio into a wait. A wait beyond the step
                                // reschedules the pair for then; a shorter one falls through to
                                // the exact test below.
                                int wait = MapCell.root(ratio, state);
                                if (wait > state.ints[1]) {
                                    ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + wait, state);
                                    continue;
                                }
                            }
                            int velAX = ball.cursor;
                            int velAZ = ball.extent;
                            int velBX = other.cursor;
                            int velBZ = other.extent;
                            // Relative velocities are signed so that a negative value means the
                            // gap on that axis is closing.
                            int relX;
                            if (bx > ax) {
                                relX = velBX - velAX;
                            } else {
                                relX = velAX - velBX;
                            }
                            int relZ;
                            if (bz > az) {
                                relZ = velBZ - velAZ;
                            } else {
                                relZ = velAZ - velBZ;
                            }
                            approaching: {
                                // A pair skips to the separating rules when no axis is closing. It
                                // also skips when only z closes while the x gap exceeds 4653, or
                                // when only x closes while the z gap exceeds 4653.
                                if (relX >= 0 && relZ >= 0) {
                                    break approaching;
                                }
                                if (relX >= 0 && relZ < 0 && gapX > 4653) {
                                    break approaching;
                                }
                                if (relZ < 0 || relX >= 0 || gapZ <= 4653) {
                                    if (distSq < 330) {
                                        // already touching: push apart if they move into each other
                                        int pushZ = (int) ((long) gapZ * 923042 >> 16);
                                        int pushX = (int) ((long) gapX * 923042 >> 16);
                                        if ((int) ((long) pushX * relX >> 16) + (int) ((long) relZ * pushZ >> 16) < 0) {
                                            if (ax > bx) {
                                                pushX = (int) ((long) (bx - ax) * 923042 >> 16);
                                            }
                                            if (az > bz) {
                                                pushZ = (int) ((long) (bz - az) * 923042 >> 16);
                                            }
                                            addContact(0, ball, other, pushX, 0, pushZ, (Entity) state.refs[1]);
                                            continue;
                                        }
                                        ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                        continue;
                                    }
                                    // t is the 16.16 time for the closing axis to shrink to 4653,
                                    // or the choice ActionHandler.min makes when both axes close.
                                    // A t more than 132 past the step reschedules the pair at the
                                    // step end, a slightly later t is clamped to it, and t never
                                    // starts below 66.
                                    int limit = state.ints[1];
                                    int t;
                                    if (relX < 0 && relZ >= 0) {
                                        t = (int) (((long) (gapX - 4653) << 16) / -relX);
                                    } else if (relZ < 0 && relX >= 0) {
                                        t = (int) (((long) (gapZ - 4653) << 16) / -relZ);
                                    } else {
                                        t = ActionHandler.min((int) (((long) (gapX - 4653) << 16) / -relX),
                                                (int) (((long) (gapZ - 4653) << 16) / -relZ));
                                    }
                                    if (t > limit) {
                                        if (t > limit + 132) {
                                            ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + limit, state);
                                            continue;
                                        }
                                        t = limit;
                                    }
                                    if (t < 66) {
                                        t = 66;
                                    }
                                    int prevAX = ax;
                                    int prevAZ = az;
                                    int prevBX = bx;
                                    int prevBZ = bz;
                                    // step the contact time in 66-unit steps until the touching distance is bracketed
                                    int direction = 0;
                                    // Each round predicts both centres at t along straight lines
                                    // and compares their squared separation with 329. Direction 0
                                    // decides the search sense, 1 walks forward and -1 walks back.
                                    // A forward walk reports the last sample before overlap, using
                                    // the previous positions for the normal; a backward walk
                                    // reports the first sample with no overlap.
                                    while (true) {
                                        int nextAX = ax + (int) ((long) velAX * t >> 16);
                                        int nextAZ = az + (int) ((long) velAZ * t >> 16);
                                        int nextBX = bx + (int) ((long) velBX * t >> 16);
                                        int nextBZ = bz + (int) ((long) velBZ * t >> 16);
                                        int sepX = nextBX - nextAX;
                                        int sepZ = nextBZ - nextAZ;
                                        int sepSq = (int) ((long) sepX * sepX >> 16) + (int) ((long) sepZ * sepZ >> 16);
                                        if (direction == 0) {
                                            if (sepSq < 329) {
                                                direction = -1;
                                                if ((t -= 66) < 0) {
                                                    t = 0;
                                                }
                                            } else {
                                                // An exact 329 at the first sample is a contact
                                                // right at t; the normal is the unit vector from
                                                // ball toward other, from the same 2^62 reciprocal.
                                                if (sepSq <= 329) {
                                                    int nx = nextBX - nextAX;
                                                    int nz = nextBZ - nextAZ;
                                                    int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                            >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                    addContact(t, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                            (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                    continue pairs;
                                                }
                                                direction = 1;
                                                if ((t += 66) > limit) {
                                                    t = limit;
                                                }
                                            }
                                        } else if (direction == 1) {
                                            if (sepSq <= 329) {
                                                int nx = prevBX - prevAX;
                                                int nz = prevBZ - prevAZ;
                                                int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                        >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                addContact(t - 66, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                        (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                continue pairs;
                                            }
                                            // Reaching the step end without touching reschedules
                                            // the pair for that end instead of queuing a contact.
                                            if (t >= limit) {
                                                ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                                continue pairs;
                                            }
                                            if ((t += 66) > limit) {
                                                t = limit;
                                            }
                                        } else {
                                            // t falls by 66 per round and is clamped at 0, where
                                            // this test exits; forward walks stop at limit. Either
                                            // way the search always ends.
                                            if (sepSq >= 329 || t == 0) {
                                                int nx = nextBX - nextAX;
                                                int nz = nextBZ - nextAZ;
                                                int inv = (int) (4611686018427387904L / MapCell.root((int) ((long) nx * nx
                                                        >> 16) + (int) ((long) nz * nz >> 16), state) >> 30);
                                                insertCandidate(t, ball, other, (int) ((long) inv * nx >> 16), 0,
                                                        (int) ((long) inv * nz >> 16), (Entity) state.refs[1]);
                                                continue pairs;
                                            }
                                            if ((t -= 66) < 0) {
                                                t = 0;
                                            }
                                        }
                                        prevAX = nextAX;
                                        prevAZ = nextAZ;
                                        prevBX = nextBX;
                                        prevBZ = nextBZ;
                                    }
                                }
                            }
                            separating: {
                                // Pairs that are not approaching get Integer.MAX_VALUE when ball
                                // has bit 4 and other has bit 4 or 1, or when other has bit 4 and
                                // ball has bit 1. Every other such pair is rechecked at the step
                                // end.
                                if ((ball.attributes & 4) != 0) {
                                    if ((other.attributes & 4) != 0) {
                                        break separating;
                                    }
                                    if ((other.attributes & 1) != 0) {
                                        break separating;
                                    }
                                }
                                if ((other.attributes & 4) == 0 || (ball.attributes & 1) == 0) {
                                    ActionHandler.setTableEntry(ball.speed, other.speed, state.ints[2] + state.ints[1], state);
                                    continue;
                                }
                            }
                            ActionHandler.setTableEntry(ball.speed, other.speed, Integer.MAX_VALUE, state);
                        }
                    }
                    // Cleared only after the inner loop, because every pair containing this body
                    // has been tested; later bodies pair only with higher indexes.
                    ball.moved = false;
                }
            }
            // Contacts are read from index 0 onward as earliest first. ints[0] is the count and
            // refs[1] holds the contact entities, each with its time in ints[0], its normal entity
            // in refs[0] and its bodies in refs[1] and refs[2].
            if (!MapCell.isEmpty((Entity) state.refs[1])) {
                int firstTime = ((Entity[]) ((Entity) state.refs[1]).refs[1])[0].ints[0];
                // A positive first time moves the current positions of bodies in the 0x15e mask
                // forward to that moment; a contact at time 0 leaves them in place.
                if (firstTime > 0) {
                    for (int k = 0; k < ((Entity) ((Entity) state.refs[10]).refs[5]).ints[1]; k++) {
                        MapCell ball = ((MapCell[]) ((Entity) ((Entity) state.refs[10]).refs[5]).refs[0])[k];
                        if ((ball.attributes & 0x15e) != 0) {
                            ball.offsetY = (int) ((long) ball.cursor * firstTime >> 16) + ball.offsetY;
                            ball.limit += (int) ((long) ball.flags * firstTime >> 16);
                            ball.active += (int) ((long) ball.extent * firstTime >> 16);
                        }
                    }
                }
                // gather the contacts that happen within 66 units of the first one
                Entity contacts = (Entity) state.refs[1];
                Entity[] batch = (Entity[]) state.refs[0];
                int baseTime = ((Entity[]) contacts.refs[1])[0].ints[0];
                int batchSize = 1;
                batch[0] = ((Entity[]) contacts.refs[1])[0];
                // The scan stops at the first contact 66 or more away; for times 100, 140, 170 and
                // 300 the batch holds the first two.
                for (int k = 1; k < contacts.ints[0]; k++) {
                    int diff = ((Entity[]) contacts.refs[1])[k].ints[0] - baseTime;
                    if (diff < 0) {
                        diff = -diff;
                    }
                    if (diff >= 66) {
                        break;
                    }
                    batch[k] = ((Entity[]) contacts.refs[1])[k];
                    batchSize++;
                }
                // resolve approaching contacts until none is left
                boolean again = true;
                while (again) {
                    again = false;
                    // Finds the first batched contact whose bodies still approach along its
                    // normal, applies one impulse pair and restarts the scan. This repeats until
                    // no batched contact has a negative relative normal velocity.
                    for (int k = 0; k < batchSize; k++) {
                        Entity contact = ((Entity[]) state.refs[0])[k];
                        MapCell first = (MapCell) contact.refs[2];
                        MapCell second = (MapCell) contact.refs[1];
                        if ((int) ((long) (second.cursor - first.cursor) * ((Entity) contact.refs[0]).ints[0] >> 16)
                                + (int) ((long) (second.flags - first.flags) * ((Entity) contact.refs[0]).ints[1] >> 16)
                                + (int) ((long) (second.extent - first.extent) * ((Entity) contact.refs[0]).ints[2] >> 16) < 0) {
                            Entity hit = ((Entity[]) state.refs[0])[k];
                            int nx = ((Entity) hit.refs[0]).ints[0];
                            int ny = ((Entity) hit.refs[0]).ints[1];
                            int nz = ((Entity) hit.refs[0]).ints[2];
                            MapCell bodyA = (MapCell) hit.refs[2];
                            MapCell movingA;
                            // Only a first body that CollisionBody.isBall accepts can move.
                            // Otherwise it is treated as fixed, with zero inverse mass and
                            // inertia, and the contact point is taken from the second body.
                            if (CollisionBody.isBall(bodyA)) {
                                movingA = bodyA;
                            } else {
                                movingA = null;
                            }
                            MapCell bodyB = (MapCell) hit.refs[1];
                            Entity frame = (Entity) state.refs[2];
                            // frame is reset by MapCell.resetMatrix and then rebuilt: ints[0..2]
                            // hold the tangent, ints[4..6] the normal crossed with the tangent,
                            // and ints[8..10] the contact normal.
                            MapCell.resetMatrix(16, frame);
                            int aX = bodyA.offsetY;
                            int aY = bodyA.limit;
                            int aZ = bodyA.active;
                            int bX = bodyB.offsetY;
                            int bY = bodyB.limit;
                            int bZ = bodyB.active;
                            // The contact point lies 2327 along the normal from the first body's
                            // centre, or 2327 against it from the second's; each arm runs from a
                            // centre to that point.
                            int rX = (int) ((long) nx * 2327 >> 16);
                            int rY = (int) ((long) ny * 2327 >> 16);
                            int rZ = (int) ((long) nz * 2327 >> 16);
                            int cX;
                            int cY;
                            int cZ;
                            if (movingA != null) {
                                cX = aX + rX;
                                cY = aY + rY;
                                cZ = aZ + rZ;
                            } else {
                                cX = bX - rX;
                                cY = bY - rY;
                                cZ = bZ - rZ;
                            }
                            int armAX = cX - aX;
                            int armAY = cY - aY;
                            int armAZ = cZ - aZ;
                            int armBX = cX - bX;
                            int armBY = cY - bY;
                            int armBZ = cZ - bZ;
                            frame.ints[8] = ((Entity) hit.refs[0]).ints[0];
                            frame.ints[9] = ((Entity) hit.refs[0]).ints[1];
                            frame.ints[10] = ((Entity) hit.refs[0]).ints[2];
                            // relative velocity of the contact points, split into normal and tangential parts
                            int velAX = bodyA.cursor;
                            int spinAX = bodyA.delay;
                            int crossZ = (int) ((long) spinAX * armAZ >> 16);
                            int spinAY = bodyA.weight;
                            int crossY = (int) ((long) spinAX * armAY >> 16) - (int) ((long) spinAY * armAX >> 16);
                            int spinAZ = bodyA.bitFlags;
                            int velBX = bodyB.cursor;
                            int spinBY = bodyB.weight;
                            int spinBZ = bodyB.bitFlags;
                            // The relative velocity uses each body's velocity plus spin crossed
                            // with its arm, while normalSpeed uses only the linear velocities.
                            // Removing the normal part leaves the sliding velocity at the contact.
                            int relX = velAX + ((int) ((long) spinAY * armAZ >> 16) - (int) ((long) spinAZ * armAY >> 16))
                                    - (velBX + ((int) ((long) spinBY * armBZ >> 16) - (int) ((long) spinBZ * armBY >> 16)));
                            int velAY = bodyA.flags;
                            int velBY = bodyB.flags;
                            int velAZ = bodyA.extent;
                            int velBZ = bodyB.extent;
                            int normalSpeed = (int) ((long) (velAX - velBX) * nx >> 16) + (int) ((long) (velAY - velBY) * ny >> 16)
                                    + (int) ((long) (velAZ - velBZ) * nz >> 16);
                            int tangentX = relX - (int) ((long) nx * normalSpeed >> 16);
                            int spinBX = bodyB.delay;
                            int tangentY = velAY + ((int) ((long) spinAZ * armAX >> 16) - crossZ)
                                    - (velBY + ((int) ((long) spinBZ * armBX >> 16) - (int) ((long) spinBX * armBZ >> 16)))
                                    - (int) ((long) ny * normalSpeed >> 16);
                            int tangentZ = velAZ + crossY
                                    - (velBZ + ((int) ((long) spinBX * armBY >> 16) - (int) ((long) spinBY * armBX >> 16)))
                                    - (int) ((long) nz * normalSpeed >> 16);
                            int slide = EntityTicker.sqrt(16,
                                    (int) ((long) tangentX * tangentX >> 16) + (int) ((long) tangentY * tangentY >> 16)
                                    + (int) ((long) tangentZ * tangentZ >> 16));
                            // Below a slide of 10 the sliding direction is undefined. A tangent is
                            // instead built in the x-z plane perpendicular to the normal's
                            // horizontal part, as (nz, 0, -nx) normalised, or (65536, 0, 0) when
                            // that part is also shorter than 10.
                            if (slide < 10) {
                                Entity normal = new Entity(58);
                                normal.ints[0] = nx;
                                normal.ints[1] = ny;
                                normal.ints[2] = nz;
                                Entity tangent = (Entity) state.refs[9];
                                int ox = normal.ints[0];
                                int oz = normal.ints[2];
                                int flatLength = EntityTicker.sqrt(16, (int) ((long) ox * ox >> 16) + (int) ((long) oz * oz >> 16));
                                if (flatLength < 10) {
                                    tangent.ints[0] = 65536;
                                    tangent.ints[1] = 0;
                                    tangent.ints[2] = 0;
                                } else {
                                    int[] values = tangent.ints;
                                    int inv = (int) (4611686018427387904L / flatLength >> 30);
                                    int tx = (int) ((long) inv * normal.ints[2] >> 16);
                                    tangent.ints[0] = tx;
                                    tangent.ints[1] = 0;
                                    values[2] = -(int) ((long) inv * normal.ints[0] >> 16);
                                }
                                frame.ints[0] = ((Entity) state.refs[9]).ints[0];
                                frame.ints[1] = ((Entity) state.refs[9]).ints[1];
                                frame.ints[2] = ((Entity) state.refs[9]).ints[2];
                            } else {
                                // Otherwise the tangent is the sliding velocity divided by its
                                // length, in 16.16.
                                frame.ints[0] = (int) (((long) tangentX << 16) / slide);
                                frame.ints[1] = (int) (((long) tangentY << 16) / slide);
                                frame.ints[2] = (int) (((long) tangentZ << 16) / slide);
                            }
                            frame.ints[4] = (int) ((long) frame.ints[2] * ny >> 16) - (int) ((long) frame.ints[1] * nz >> 16);
                            frame.ints[5] = (int) ((long) frame.ints[0] * nz >> 16) - (int) ((long) frame.ints[2] * nx >> 16);
                            frame.ints[6] = (int) ((long) frame.ints[1] * nx >> 16) - (int) ((long) frame.ints[0] * ny >> 16);
                            // Both arms go through EntityTicker.transformVector with frame into
                            // refs[4] and refs[5]; their components 0 to 2 then feed the divisor
                            // sums.
                            EntityTicker.transformVector((Entity) state.refs[4], armAX, armAY, armAZ, 16, frame);
                            EntityTicker.transformVector((Entity) state.refs[5], armBX, armBY, armBZ, 16, frame);
                            MapCell firstBody = (MapCell) hit.refs[2];
                            MapCell secondBody = (MapCell) hit.refs[1];
                            int restitution;
                            // Restitution and friction are 16.16 fractions. A ball first body uses
                            // 64225 (about 0.98) and friction 655 (about 0.01). Otherwise
                            // restitution is 55706 (about 0.85) against a second body with bit
                            // 0x40, or 52429 (0.8), and friction is 13107 (0.2).
                            if (CollisionBody.isBall(firstBody)) {
                                restitution = 64225;
                            } else if ((secondBody.attributes & 0x40) != 0) {
                                restitution = 55706;
                            } else {
                                restitution = 52429;
                            }
                            int friction;
                            if (CollisionBody.isBall((MapCell) hit.refs[2])) {
                                friction = 655;
                            } else {
                                friction = 13107;
                            }
                            // The second body always uses inverse mass 385286 and inverse inertia
                            // 764304768; the first uses them only when it can move.
                            int inverseMassA;
                            if (movingA == null) {
                                inverseMassA = 0;
                            } else {
                                inverseMassA = 385286;
                            }
                            int inverseInertiaA;
                            if (movingA == null) {
                                inverseInertiaA = 0;
                            } else {
                                inverseInertiaA = 764304768;
                            }
                            int armA0 = ((Entity) state.refs[4]).ints[0];
                            int armA1 = ((Entity) state.refs[4]).ints[1];
                            int armA1Sq = (int) ((long) armA1 * armA1 >> 16);
                            int armB0 = ((Entity) state.refs[5]).ints[0];
                            int armB1 = ((Entity) state.refs[5]).ints[1];
                            int armB1Sq = (int) ((long) armB1 * armB1 >> 16);
                            // The normal divisor sums both inverse masses and each inverse inertia
                            // times arm components 0 and 1 squared; the tangential divisor massZ
                            // uses components 1 and 2.
                            int massX = (int) ((long) ((int) ((long) armA0 * armA0 >> 16) + armA1Sq) * inverseInertiaA >> 16) + (inverseMassA + 385286)
                                    + (int) ((long) ((int) ((long) armB0 * armB0 >> 16) + armB1Sq) * 764304768 >> 16);
                            int armA2 = ((Entity) state.refs[4]).ints[2];
                            int armB2 = ((Entity) state.refs[5]).ints[2];
                            int massZ = inverseMassA + 385286 + (int) ((long) (armA1Sq + (int) ((long) armA2 * armA2 >> 16)) * inverseInertiaA >> 16)
                                    + (int) ((long) (armB1Sq + (int) ((long) armB2 * armB2 >> 16)) * 764304768 >> 16);
                            int targetSpeed;
                            // The wanted rebound is restitution times the approach speed,
                            // reversed, and at least 1966 below zero. normalSpeed 65536 with 52429
                            // gives -52429, while normalSpeed 1000 with 52429 gives -800, which
                            // becomes -1966.
                            if ((targetSpeed = (int) ((long) -restitution * normalSpeed >> 16)) > -1966) {
                                targetSpeed = -1966;
                            }
                            // normalSpeed is positive for any contact picked above, so both
                            // impulses come out negative along the frame axes, and the second body
                            // receives the opposite sign.
                            int normalImpulse = (int) (((long) (targetSpeed - normalSpeed) << 16) / massX);
                            int tangentImpulse;
                            int scaled = tangentImpulse = (int) ((long) normalImpulse * friction >> 16);
                            // Friction is capped so the tangential impulse never exceeds the one
                            // that would stop the sliding: when friction times the normal impulse
                            // is more negative than -slide / massZ, that bound is used.
                            int maxTangent = (int) (((long) -slide << 16) / massZ);
                            if (scaled < maxTangent) {
                                tangentImpulse = maxTangent;
                            }
                            int negTangent = -tangentImpulse;
                            int negNormal = -normalImpulse;
                            // basis takes the frame axes as columns (tangent, normal cross
                            // tangent, normal). The frame-space impulse (tangent, 0, normal)
                            // passes through it into refs[8].
                            Entity basis = (Entity) state.refs[3];
                            basis.ints[0] = frame.ints[0];
                            basis.ints[1] = frame.ints[4];
                            basis.ints[2] = frame.ints[8];
                            basis.ints[4] = frame.ints[1];
                            basis.ints[5] = frame.ints[5];
                            basis.ints[6] = frame.ints[9];
                            basis.ints[8] = frame.ints[2];
                            basis.ints[9] = frame.ints[6];
                            basis.ints[10] = frame.ints[10];
                            EntityTicker.transformVector((Entity) state.refs[8], tangentImpulse, 0, normalImpulse, 16, (Entity) state.refs[3]);
                            // For a movable first body, refs[7] gets the impulse times inverse
                            // mass. refs[6] gets the arm crossed with (tangent, 0, normal), times
                            // inverse inertia, through basis, just before
                            // EntityTicker.applyImpulse. The zero middle component is why the 0L
                            // terms appear.
                            if (movingA != null) {
                                ((Entity) state.refs[7]).ints[0] = (int) ((long) ((Entity) state.refs[8]).ints[0] * inverseMassA >> 16);
                                ((Entity) state.refs[7]).ints[1] = (int) ((long) ((Entity) state.refs[8]).ints[1] * inverseMassA >> 16);
                                ((Entity) state.refs[7]).ints[2] = (int) ((long) ((Entity) state.refs[8]).ints[2] * inverseMassA >> 16);
                                EntityTicker.transformVector((Entity) state.refs[6],
                                        (int) ((long) ((int) ((long) ((Entity) state.refs[4]).ints[1] * normalImpulse >> 16)
                                        - (int) (((Entity) state.refs[4]).ints[2] * 0L >> 16)) * inverseInertiaA >> 16),
                                        (int) ((long) ((int) ((long) ((Entity) state.refs[4]).ints[2] * tangentImpulse >> 16)
                                        - (int) ((long) ((Entity) state.refs[4]).ints[0] * normalImpulse >> 16)) * inverseInertiaA >> 16),
                                        (int) ((long) ((int) (((Entity) state.refs[4]).ints[0] * 0L >> 16)
                                        - (int) ((long) ((Entity) state.refs[4]).ints[1] * tangentImpulse >> 16)) * inverseInertiaA >> 16), 16,
                                        (Entity) state.refs[3]);
                                EntityTicker.applyImpulse(movingA, state);
                            }
                            ((Entity) state.refs[7]).ints[0] = (int) ((long) -((Entity) state.refs[8]).ints[0] * 385286 >> 16);
                            ((Entity) state.refs[7]).ints[1] = (int) ((long) -((Entity) state.refs[8]).ints[1] * 385286 >> 16);
                            ((Entity) state.refs[7]).ints[2] = (int) ((long) -((Entity) state.refs[8]).ints[2] * 385286 >> 16);
                            // The second body's angular change uses its own arm in refs[5] with
                            // the negated impulse. It overwrites the refs[7] and refs[6] scratch
                            // entities, so the first body's applyImpulse has to run before this
                            // point.
                            EntityTicker.transformVector((Entity) state.refs[6],
                                    (int) ((long) ((int) ((long) ((Entity) state.refs[5]).ints[1] * negNormal >> 16)
                                    - (int) (((Entity) state.refs[5]).ints[2] * 0L >> 16)) * 764304768 >> 16),
                                    (int) ((long) ((int) ((long) ((Entity) state.refs[5]).ints[2] * negTangent >> 16)
                                    - (int) ((long) ((Entity) state.refs[5]).ints[0] * negNormal >> 16)) * 764304768 >> 16),
                                    (int) ((long) ((int) (((Entity) state.refs[5]).ints[0] * 0L >> 16)
                                    - (int) ((long) ((Entity) state.refs[5]).ints[1] * negTangent >> 16)) * 764304768 >> 16), 16,
                                    (Entity) state.refs[3]);
                            EntityTicker.applyImpulse(bodyB, state);
                            // The scan restarts from the first batched contact, since this impulse
                            // can make an earlier contact approach again.
                            again = true;
                            break;
                        }
                    }
                }
                // move the handled contacts to the back of the list
                Entity list = (Entity) state.refs[1];
                // Each round removes the head, shifts the rest down and parks the head just past
                // the shrinking count. After batchSize rounds the handled contacts sit beyond
                // ints[0], and the array still holds every contact entity.
                for (int k = 0; k < batchSize; k++) {
                    Entity head = ((Entity[]) list.refs[1])[0];
                    list.ints[0] = list.ints[0] - 1;
                    for (int m = 0; m < list.ints[0]; m++) {
                        ((Entity[]) list.refs[1])[m] = ((Entity[]) list.refs[1])[m + 1];
                    }
                    ((Entity[]) list.refs[1])[list.ints[0]] = head;
                }
                // The clock moves to the contact moment: elapsed time grows, the remaining step
                // shrinks, and the remaining contact times are shifted so they stay relative to
                // the new time.
                if (firstTime > 0) {
                    state.ints[2] = state.ints[2] + firstTime;
                    state.ints[1] = state.ints[1] - firstTime;
                    Entity remaining = (Entity) state.refs[1];
                    for (int k = 0; k < remaining.ints[0]; k++) {
                        Entity entry = ((Entity[]) remaining.refs[1])[k];
                        int shifted = entry.ints[0] - firstTime;
                        entry.ints[0] = shifted;
                    }
                }
                // Each second body, and the first one when it is a ball, gets its end position
                // reset to its current one, so the end position no longer reflects the path from
                // before the contact.
                for (int k = 0; k < batchSize; k++) {
                    Entity hit = ((Entity[]) state.refs[0])[k];
                    MapCell first = (MapCell) hit.refs[2];
                    MapCell second = (MapCell) hit.refs[1];
                    second.posX = second.offsetY;
                    second.posY = second.limit;
                    second.offsetX = second.active;
                    if (CollisionBody.isBall(first)) {
                        first.posX = first.offsetY;
                        first.posY = first.limit;
                        first.offsetX = first.active;
                        int now = state.ints[2];
                        // farSide holds when the second body's end z is at least 124846.
                        boolean farSide = second.offsetX >= 124846;
                        Entity game = (Entity) state.refs[10];
                        int indexA = first.speed;
                        int indexB = second.speed;
                        if ((Entity) game.refs[6] != null) {
                            Entity rules = (Entity) game.refs[6];
                            Entity sequence = (Entity) rules.refs[1];
                            // The sequence records a chain of touching indexes. While empty, only
                            // a contact of index 0 with a body listed in sequence.refs[0] starts
                            // it. Later, a contact extends it when one index equals the last
                            // entry. A failed start, or any contact once MapCell.isDone reports
                            // it, sets pending and stops all recording.
                            if (sequence.pending == 0) {
                                if (MapCell.isEmpty(sequence)) {
                                    if (indexA == 0 && containsBall(indexB, (Entity) sequence.refs[0])) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        // Each append increments ints[0] before writing, so
                                        // ints[0] stays the index of the last entry written.
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexA;
                                        int[] orderB = (int[]) sequence.refs[1];
                                        int[] countsB = sequence.ints;
                                        int posB = sequence.ints[0] + 1;
                                        countsB[0] = posB;
                                        orderB[posB] = indexB;
                                    } else {
                                        sequence.pending = 1;
                                    }
                                } else if (!MapCell.isDone(sequence)) {
                                    if (((int[]) sequence.refs[1])[sequence.ints[0]] == indexA) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexB;
                                    } else if (((int[]) sequence.refs[1])[sequence.ints[0]] == indexB) {
                                        int[] order = (int[]) sequence.refs[1];
                                        int[] counts = sequence.ints;
                                        int pos = sequence.ints[0] + 1;
                                        counts[0] = pos;
                                        order[pos] = indexA;
                                    }
                                } else {
                                    sequence.pending = 1;
                                }
                            }
                            int[] counters = rules.ints;
                            // rules.ints[0] counts ball contacts. On the first one, ints[4]
                            // records indexB when indexA is 0 and indexA otherwise, and flag is
                            // set from CollisionBody.isVisible.
                            int hits = rules.ints[0] + 1;
                            counters[0] = hits;
                            if (hits == 1) {
                                if (indexA == 0) {
                                    rules.ints[4] = indexB;
                                } else {
                                    rules.ints[4] = indexA;
                                }
                                rules.flag = (short) (CollisionBody.isVisible(rules) ? 1 : 0);
                            }
                            // A set flag is cleared by a far-side contact when the game type of
                            // rules.refs[2] is 0, 1 or 2, ints[9] is 0 and pending is 0; nothing
                            // here sets it again.
                            if (rules.flag != 0) {
                                int legal = 1;
                                int gameType = getGameType((Entity) rules.refs[2]);
                                if ((gameType == 0 || gameType == 1 || gameType == 2) && rules.ints[9] == 0 && rules.pending == 0 && farSide) {
                                    legal = 0;
                                }
                                rules.flag = (short) legal;
                            }
                            if ((Entity) rules.refs[3] != null) {
                                Entity challenge = (Entity) rules.refs[3];
                                // Each challenge kind keeps pending as a latch: it stays 1 only
                                // while every contact meets the kind's condition, and nothing here
                                // sets it back once it is 0. Kind 196 fails when both indexes pass
                                // ActionHandler.inRange with 1 and 2. Kind 185 needs indexes 0 and 4,
                                // kind 79 needs index 0, and kind 6 needs both in range 0 to 1 and
                                // counts contacts in ints[1].
                                short kind = challenge.kind;
                                if (kind == 196) {
                                    int passed;
                                    if (challenge.pending != 0 && (!ActionHandler.inRange(indexA, 1, 2) || !ActionHandler.inRange(indexB, 1, 2))) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 185) {
                                    int passed;
                                    if (challenge.pending != 0 && (indexA == 0 || indexB == 0) && (indexA == 4 || indexB == 4)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 79) {
                                    int passed;
                                    if (challenge.pending != 0 && (indexA == 0 || indexB == 0)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                } else if (kind == 6) {
                                    int passed;
                                    if (challenge.pending != 0 && ActionHandler.inRange(indexA, 0, 1) && ActionHandler.inRange(indexB, 0, 1)) {
                                        passed = 1;
                                    } else {
                                        passed = 0;
                                    }
                                    challenge.pending = (short) passed;
                                    challenge.ints[1] = challenge.ints[1] + 1;
                                }
                            }
                        }
                        // A sound entry is added when none exists yet or more than 1311 time units
                        // have passed since the last one. refs[9] stores its time and refs[8] the
                        // larger collisionSound of the two bodies; a largest value of -1 stores nothing.
                        if (game.ints[0] == 0 || now - ((int[]) game.refs[9])[game.ints[0] - 1] > 1311) {
                            int soundA = first.collisionSound;
                            int loudest;
                            if (soundA > (loudest = second.collisionSound)) {
                                loudest = soundA;
                            }
                            if (loudest != -1) {
                                ((int[]) game.refs[9])[game.ints[0]] = now;
                                ((int[]) game.refs[8])[game.ints[0]] = loudest;
                                game.ints[0] = game.ints[0] + 1;
                            }
                        }
                        // Logs an event of type 0 with both indexes. While the game's refs[3] is
                        // not inactive, the shot gets bit 1, and the first body struck is
                        // remembered once along with its current position.
                        EntityTicker.logEvent(0, indexA, indexB, game);
                        if (!ActionHandler.isInactive((Entity) game.refs[3])) {
                            Entity shot = (Entity) game.refs[7];
                            shot.ints[5] = shot.ints[5] | 1;
                            if ((MapCell) shot.refs[0] == null) {
                                shot.refs[0] = second;
                                shot.ints[3] = second.offsetY;
                                shot.ints[4] = second.active;
                            }
                        }
                        ((Entity) ((Entity) getRoot().refs[9]).refs[9]).pending = 1;
                        // After raising pending on the entity reached through getRoot(), both
                        // bodies are cleared. The first body is refreshed through
                        // EntityTicker.updateBall here; the second is refreshed after the branch
                        // for every contact.
                        ActionHandler.applyDirtyFlags(first);
                        ActionHandler.applyDirtyFlags(second);
                        EntityTicker.updateBall(first.speed, state);
                    } else {
                        // A contact whose first body is not a ball updates only the second body's
                        // records. A near-side contact with index 0 raises rules.pending, kind 6
                        // counts such contacts in ints[2], and rules.ints[1] counts all of them.
                        boolean farSide = second.offsetX >= 124846;
                        Entity game = (Entity) state.refs[10];
                        int indexB = second.speed;
                        if ((Entity) game.refs[6] != null) {
                            Entity rules = (Entity) game.refs[6];
                            if (!farSide && indexB == 0) {
                                rules.pending = 1;
                            }
                            if ((Entity) rules.refs[3] != null) {
                                Entity challenge = (Entity) rules.refs[3];
                                if (challenge.kind == 6 && indexB == 0) {
                                    challenge.ints[2] = challenge.ints[2] + 1;
                                }
                            }
                            rules.ints[1] = rules.ints[1] + 1;
                        }
                        if (!ActionHandler.isInactive((Entity) game.refs[3])) {
                            Entity shot = (Entity) game.refs[7];
                            Entity tableData = (Entity) game.refs[5];
                            // Shot bit 2 is set only once. At that time bit 4 is added as well
                            // when no body was struck yet, or when the struck body is this one,
                            // carries a bit of 0x1f, and MapCell.isValidHit rejects it for
                            // shot.ints[1].
                            if (!CollisionBody.hasFlag(2, shot)) {
                                shot.ints[5] = shot.ints[5] | 2;
                                if ((MapCell) shot.refs[0] == null || ((MapCell) shot.refs[0]).speed == indexB
                                        && (((MapCell) shot.refs[0]).attributes & 0x1f) != 0
                                        && !MapCell.isWithinRange((MapCell) shot.refs[0], shot.ints[1], tableData)) {
                                    shot.ints[5] = shot.ints[5] | 4;
                                }
                            }
                        }
                        ActionHandler.applyDirtyFlags(second);
                    }
                    EntityTicker.updateBall(second.speed, state);
                }
            } else {
                // Without contacts the whole remaining step passes at once, which drops ints[1] to
                // 0 and triggers the commit below.
                state.ints[2] = state.ints[2] + state.ints[1];
                state.ints[1] = 0;
            }
            // When at most 66 remains, end positions become current for bodies without bit 1, and
            // dirty and moved are raised so the next pass integrates and predicts them again. The
            // queue in refs[11] then advances, and the check at the top of the loop starts a new
            // 2097 step.
            if (state.ints[1] <= 66) {
                for (int k = 0; k < ((Entity) ((Entity) state.refs[10]).refs[5]).ints[1]; k++) {
                    MapCell ball = ((MapCell[]) ((Entity) ((Entity) state.refs[10]).refs[5]).refs[0])[k];
                    if ((ball.attributes & 1) == 0) {
                        ball.offsetY = ball.posX;
                        ball.limit = ball.posY;
                        ball.active = ball.offsetX;
                        ball.dirty = true;
                        ball.moved = true;
                    }
                }
                MapCell.advance((Entity) state.refs[11]);
            }
        }
    }

    /**
     * Package of the data resource with the computer's shot rules: the outputs of the 27 rules
     * and the curve of MapCell.computeWeight (two kind-3 int tables).
     */
    public static final int SHOT_RULES_PACKAGE = 43;

    /**
     * Builds a match (kind 243) of the given game type (0 and 1 eight-ball, 2 nine-ball) with all
     * that stepSimulation, the strike (ActionHandler.enterState 88) and the match save read: the
     * table (refs[5], kind 100: 16 balls in refs[0], 4 cushion lines in refs[1], 6 pockets in
     * refs[2], the match in refs[3]), the rules (refs[6], kind 123), two players (refs[4], count
     * ints[7], the first current in refs[3]) each with a cue actor (kind 117), the shot record
     * (refs[7]), the sound and pot tables (refs[8], refs[9], refs[12], refs[13]), the event log
     * (refs[10]), the computer's shot rating (refs[11]) and the simulation (refs[2]) with its
     * contact list, scratch vectors, frame queue, square-root tables and pair times. The balls are
     * racked, each at a random orientation (initParticle), the cue ball on the head string. The
     * match becomes the one in the hub's match holder (game type in its ints[1]) and joins the
     * screen's tick list, where EntityTicker.tick steps it; the match it replaces leaves that list.
     * Table units are 16.16 metres: x 0 to 83230, z 0 to 166460.
     */
    public static Entity newMatch(int gameType) {
        Entity match = new Entity(243);
        Entity table = new Entity(100);
        MapCell[] balls = new MapCell[16];
        // Rack rows from the apex on the foot spot toward the foot rail (z = 0): eight-ball
        // 1 / 9 2 / 10 8 3 / 11 7 14 4 / 5 13 15 6 12; nine-ball 1 / 2 3 / 4 9 5 / 6 7 / 8.
        int[] rack = gameType == 2 ? new int[] { 1, 2, 3, 4, 9, 5, 6, 7, 8 }
                : new int[] { 1, 9, 2, 10, 8, 3, 11, 7, 14, 4, 5, 13, 15, 6, 12 };
        int[] rowSizes = gameType == 2 ? new int[] { 1, 2, 3, 2, 1 } : new int[] { 1, 2, 3, 4, 5 };
        for (int i = 0; i < 16; i++) {
            balls[i] = new MapCell(i, 1);
            CollisionBody.placeAtRest(-100000, 0, balls[i]);
        }
        CollisionBody.placeAtRest(41615, 124846, balls[0]);
        for (int row = 0, k = 0; row < rowSizes.length; row++) {
            for (int j = 0; j < rowSizes[row]; j++, k++) {
                CollisionBody.placeAtRest(41615 + (2 * j - rowSizes[row] + 1) * 2350, 41615 - row * 4070, balls[rack[k]]);
            }
        }
        // Racked balls rest (attributes 1); the ones nine-ball leaves out stay off the table (2048).
        for (int i = 0; i < 16; i++) {
            balls[i].attributes = balls[i].posX < 0 ? 2048 : 1;
            balls[i].dirty = false;
            balls[i].moved = false;
            initParticle(balls[i].transform, table);
        }
        MapCell[] cushions = { new MapCell(16, 0, 0, 3), new MapCell(17, 1, 83230, 3), new MapCell(18, 2, 0, 3),
                new MapCell(19, 3, 166460, 3) };
        // Pockets: centre a ball radius beyond the rails; the jaw lines pass through the jaw ends
        // (10000 from a corner, 7000 from a side pocket, along the rails) with unit normals into
        // the opening, leaning 30 degrees outward, so each opening is a wedge that only its own
        // rails cross (EntityTicker.pocketAt tests the two half-planes).
        MapCell[] pockets = new MapCell[6];
        for (int p = 0; p < 6; p++) {
            int cx = (p & 1) * 83230;
            int cz = (p >> 1) * 83230;
            int outX = cx == 0 ? -32768 : 32768;
            int outZ = cz == 0 ? -32768 : 32768;
            pockets[p] = new MapCell(p, 1);
            CollisionBody.setPosition(cx + (outX >> 14) * 1164, 0, cz + (p >> 1 == 1 ? 0 : (outZ >> 14) * 1164), pockets[p]);
            // The jaw lines are cells 20 + 2p and 21 + 2p of the pair table, after the cushions.
            if (p >> 1 == 1) {
                pockets[p].child = new MapCell(20 + 2 * p, cx, cz - 7000, outX, 56756, 0);
                pockets[p].sibling = new MapCell(21 + 2 * p, cx, cz + 7000, outX, -56756, 0);
            } else {
                pockets[p].child = new MapCell(20 + 2 * p, cx == 0 ? 10000 : 73230, cz, cx == 0 ? -56756 : 56756, outZ, 0);
                pockets[p].sibling = new MapCell(21 + 2 * p, cx, cz == 0 ? 10000 : 156460, outX, cz == 0 ? -56756 : 56756, 0);
            }
        }
        table.ints[0] = 0;
        table.ints[1] = 16;
        // A placed ball stays a radius inside the rails (x ints[5]..ints[3], z ints[6]..ints[4],
        // ActionHandler.placeSprite) on the cloth that isSpaceFree tests (ints[8] by ints[2]).
        table.ints[2] = 166460;
        table.ints[3] = 80903;
        table.ints[4] = 164133;
        table.ints[5] = 2327;
        table.ints[6] = 2327;
        table.ints[8] = 83230;
        table.refs[0] = balls;
        table.refs[1] = cushions;
        table.refs[2] = pockets;
        table.refs[3] = match;
        Entity rules = new Entity(123);
        rules.ints[6] = 16;
        rules.refs[0] = new boolean[16];
        Entity sequence = new Entity(1);
        sequence.ints[0] = -1;
        Entity targets = new Entity(1);
        targets.refs[0] = new int[16];
        sequence.refs[0] = targets;
        sequence.refs[1] = new int[64];
        rules.refs[1] = sequence;
        rules.refs[2] = match;
        // The challenge that entering the shot set-up (ActionHandler.enterState 89) restarts in mode
        // 3 for the game types past 2 (the choices 6 to 17 of MapCell.executeCommand): a plain
        // record, as no level names one of the challenge kinds that stepSimulation tests.
        rules.refs[3] = new Entity(1);
        Entity[] players = new Entity[2];
        for (int i = 0; i < 2; i++) {
            Entity actor = new Entity(117);
            // its own rotations: createIdentity hands out a scratch handle of the shared ring
            actor.refs[0] = new CollisionBody(MapCell.createIdentity());
            actor.refs[1] = new CollisionBody(MapCell.createIdentity());
            actor.refs[2] = new CollisionBody(MapCell.createIdentity());
            // Aim toward the rack; the stroke (ints[3], 0 to 1 rad) gives the strike
            // (1 - cos(ints[3])) * 3 * 4 m/s, 5.5 m/s at full stroke.
            actor.refs[3] = new Entity(0, 0, -65536, 58);
            actor.ints[3] = 65536;
            actor.ints[6] = 65536;
            actor.ints[7] = 196608;
            players[i] = new Entity(1);
            players[i].ints[1] = i;
            players[i].value = 1;
            players[i].refs[0] = actor;
            // the vector ActionHandler.aimAtTarget turns the cue along
            players[i].refs[1] = new Entity(58);
        }
        match.refs[4] = players;
        match.ints[7] = 2;
        match.refs[3] = players[0];
        match.refs[5] = table;
        match.refs[6] = rules;
        match.refs[7] = new Entity(1);
        match.refs[8] = new int[50];
        match.refs[9] = new int[50];
        match.refs[12] = new int[16];
        match.refs[13] = new int[16];
        MapCell.clearTables(match);
        Entity log = new Entity(1);
        log.refs[0] = new int[50];
        log.refs[1] = new int[50];
        match.refs[10] = log;
        // The computer's shot rating (MapCell.computeWeight's last argument): refs[5] its helper
        // cell, refs[8] the rules: their outputs and the curve from data, and two scratch tables.
        Entity rating = new Entity(1);
        Entity fuzzy = new Entity(1);
        Entity loader = (Entity) MapCell.findById(SHOT_RULES_PACKAGE << 16, (Entity) ((Entity) getRoot().refs[9]).refs[7]).refs[0];
        if (!isDirty(loader)) {
            ActionHandler.loadData(loader);
        }
        fuzzy.refs[0] = ((Object[]) loader.refs[3])[0];
        fuzzy.refs[1] = ((Object[]) loader.refs[3])[1];
        fuzzy.refs[2] = new int[27];
        fuzzy.refs[3] = new int[27];
        rating.refs[5] = new MapCell(99, 0);
        rating.refs[8] = fuzzy;
        match.refs[11] = rating;
        Entity sim = new Entity(1);
        sim.refs[0] = new Entity[64];
        Entity contacts = new Entity(158);
        Entity[] entries = new Entity[64];
        for (int i = 0; i < 64; i++) {
            entries[i] = new Entity(1);
            entries[i].refs[0] = new Entity(58);
        }
        contacts.refs[0] = new Entity[64];
        contacts.refs[1] = entries;
        contacts.refs[2] = new Entity[64];
        sim.refs[1] = contacts;
        sim.refs[2] = new Entity(16, 229);
        sim.refs[3] = new Entity(16, 229);
        for (int i = 4; i <= 9; i++) {
            sim.refs[i] = new Entity(58);
        }
        sim.refs[10] = match;
        Entity queue = new Entity(234);
        queue.refs[0] = new Vector();
        queue.refs[1] = table;
        sim.refs[11] = queue;
        // Square roots (16.16) of v >> 8 << 8 below 65536 (refs[12]) and of v >> 6 << 6 below
        // 16384 (refs[13]), as MapCell.sqrt looks them up.
        int[] coarse = new int[256];
        int[] fine = new int[256];
        for (int i = 0; i < 256; i++) {
            coarse[i] = EntityTicker.sqrt(16, i << 8);
            fine[i] = EntityTicker.sqrt(16, i << 6);
        }
        sim.refs[12] = coarse;
        sim.refs[13] = fine;
        sim.refs[14] = new int[32][32];
        // At rest until the first strike; the first frame holds the balls as racked.
        sim.pending = 1;
        match.refs[2] = sim;
        MapCell.advance(queue);
        Entity holder = (Entity) ((Entity) getRoot().refs[9]).refs[8];
        // The match it replaces leaves the tick list.
        if (holder.refs[0] != null) {
            ActionHandler.detach((Entity) holder.refs[0]);
        }
        holder.refs[0] = match;
        holder.ints[1] = gameType;
        ActionHandler.attachToRoot(match);
        return match;
    }

    /**
     * Resets the slot through EntityTicker.resetState and only then writes its own values, so
     * these values stand whatever the reset stores: ints[3] becomes 0, ints[6] becomes 1000,
     * refs[4] gets a new Entity(52) and shorts[1] records the flag.
     */
    public static void setupObject(boolean flag, Entity slot) {
        EntityTicker.resetState(slot);
        slot.ints[3] = 0;
        slot.ints[6] = 1000;
        // A fresh entity is allocated on every call, so an earlier refs[4] is replaced rather than
        // reused.
        Entity entity = new Entity(52);
        slot.refs[4] = entity;
        short s;
        // shorts[1] holds the flag as 1 or 0; handleEvent tests shorts[1] != 0 before changing
        // tile frames on event -125 and before forwarding key codes on -125 with flags 0.
        if (flag) {
            s = 1;
        } else {
            s = 0;
        }
        slot.shorts[1] = s;
    }

    /**
     * Reads the field at (x, y) from q through MapCell.extractBits, adds i and packs the sum back
     * at the same place with ActionHandler.packBits; a stored 3 with i = 2 is packed as 5, and a
     * negative i lowers it.
     */
    public static int computeIndex(int q, int i, int x, int y) {
        return ActionHandler.packBits(q, i + MapCell.extractBits(q, x, y), x, y);
    }

    /**
     * refs[1] must hold an int array of at least four entries, or eight when the flag is set.
     */
    public static short[] getBounds(Entity entity) {
        int bounds[] = (int[]) entity.refs[1];
        // The byte cast means only the low eight bits of flag are tested. With the flag set, the
        // second four entries are added to the first: {10, 20, 30, 40, 1, 2, 3, 4} gives {11, 22,
        // 33, 44}. Each result is narrowed to short, so sums outside -32768..32767 wrap.
        if((byte)entity.flag == 0) {
            return ActionHandler.makeShort4((short)bounds[0], (short)bounds[1], (short)bounds[2], (short)bounds[3]);
        } else {
            return ActionHandler.makeShort4((short)(bounds[0] + bounds[4]), (short)(bounds[1] + bounds[5]), (short)(bounds[2] + bounds[6]), (short)(bounds[3] + bounds[7]));
        }
    }

    /**
     * Forwards both arguments unchanged to ActionHandler.writeInt.
     */
    public static void writeInt(int i, Entity entity) {
        ActionHandler.writeInt(i, entity);
    }

    /**
     * Writes a 16.16 value to the stream as a 4-byte int, the form EntityTicker.readFixed reads.
     */
    public static void writeFixed(int value, Entity stream) {
        writeInt(value, stream);
    }

    
    /**
     * Returns true only when the key part below consumes the event. The widget and HUD updates for
     * events -128 to -122 never set the result, so every code other than -125 and -121 to -119
     * returns false.
     */
    private static boolean handleEvent(Entity slot, int event, int flags, Entity ctx) {
        boolean result = false;
    
        // Only these five codes run the widget block; -124 and -123 go straight to the switch.
        // sharedRecord, taken from the hub's refs[22], is the extra argument for every applyMode
        // call below.
        if (event == -127 || event == -126 || event == -128 || event == -125 || event == -122) {
            Entity sharedRecord = (Entity) ((Entity) getRoot().refs[9]).refs[22];
    
            // instanceof also screens out a null slot, and only slots whose kind passes
            // isReachable(…, 67) are touched.
            if (slot instanceof Entity && ActionHandler.isReachable(slot.kind, (short) 67)) {
                byte type = (byte) slot.itemType;
    
                // On -127 a type 1 slot applies the mode to itself. A type 7 slot applies it to
                // every item of its child 1, walking from index ints[1] - 1 down to 0, so a group
                // whose ints[1] is 0 applies nothing.
                if (event == -127) {
                    if (type == 1) {
                        CollisionBody.applyMode(slot, flags, sharedRecord);
                    } else if (type == 7) {
                        Entity items = EntityTicker.getChildAt(1, slot);
                        for (int j = items.ints[1] - 1; j >= 0; j--) {
                            CollisionBody.applyMode(EntityTicker.getItem(j, items), flags, sharedRecord);
                        }
                    }
    
                    // flags == 1 adds two follow-ups. Types 8, 7 and 11 send key 24 to ctx, and
                    // types 3, 7 and 11 copy six values when ctx has kind 104, so type 7 can take
                    // both.
                    if (flags == 1) {
                        if (type == 8 || type == 7 || type == 11) {
                            ActionHandler.handleKey(24, ctx);
                        }
                        if ((type == 3 || type == 7 || type == 11) && ctx.kind == 104) {
                            Entity slotTable = (Entity) ctx.refs[18];
                            // The index comes from ctx.refs[18].ints[2] and selects the same
                            // position in each array of the hub's refs[9] entity.
                            int index = slotTable.ints[2];
                            Entity results = (Entity) ((Entity) getRoot().refs[9]).refs[9];
                            // The order fixed here (getResult, refs[2], percentOf, refs[6],
                            // refs[3], refs[4]) is the order in which the values are written to
                            // the slots below.
                            int[] values = new int[6];
                            values[0] = EntityTicker.getResult(index, results);
                            values[1] = ((int[]) results.refs[2])[index];
                            values[2] = percentOf(index, results);
                            values[3] = ((int[]) results.refs[6])[index];
                            values[4] = ((int[]) results.refs[3])[index];
                            values[5] = ((int[]) results.refs[4])[index];
    
                            ((Entity) ctx.refs[2]).ints[1] = 4 + index * 6;
    
                            // Just before this loop, ints[1] of ctx.refs[2] is set to 4 + index *
                            // 6, giving each index its own run of six after the first four. For
                            // example, index 0 starts at 4 and index 2 at 16. Each of the six
                            // nextSlot(-1, …) results receives one value, in values order.
                            for (int k = 0; k < 6; k++) {
                                Entity field = (Entity) MapCell.nextSlot(-1, (Entity) ctx.refs[2]);
                                applyState(new SceneState(values[k]), field);
                            }
                        }
                    }
                }
    
                // Types 5 and 14 drive a tile-frame child: child 0 for type 5, and child 1 for
                // type 14 once the reassignment below has run.
                if (type == 14 || type == 5) {
                    Entity widget = EntityTicker.getChildAt(0, slot);
    
                    // On -127 a type 5 slot swaps the group attached to its child 0 between paired
                    // layouts taken from loader slots 3, 2, 5 and 4. With shorts[3] set, 3
                    // becomes 5 and 2 becomes 4; otherwise 5 goes back to 3 and 4 to 2. A current
                    // layout that matches no candidate is left as it is.
                    if (event == -127 && type == 5) {
                        ActionHandler layout = (ActionHandler) widget.refs[3];
                        Entity catalog = (Entity) ((Entity) getRoot().refs[9]).refs[7];
                        Entity entry = MapCell.createChild(131076, catalog);
                        Entity loader = (Entity) entry.refs[0];
    
                        ActionHandler slot3Layout = (ActionHandler) MapCell.nextSlot(3, loader);
                        ActionHandler slot2Layout = (ActionHandler) MapCell.nextSlot(2, loader);
                        ActionHandler slot5Layout = (ActionHandler) MapCell.nextSlot(5, loader);
                        ActionHandler slot4Layout = (ActionHandler) MapCell.nextSlot(4, loader);
    
                        if (slot.shorts[3] != 0) {
                            if (layout == slot3Layout) {
                                EntityTicker.setImage(slot5Layout, widget);
                            } else if (layout == slot2Layout) {
                                EntityTicker.setImage(slot4Layout, widget);
                            }
                        } else if (layout == slot5Layout) {
                            EntityTicker.setImage(slot3Layout, widget);
                        } else if (layout == slot4Layout) {
                            EntityTicker.setImage(slot2Layout, widget);
                        }
                        // Runs after any attach, and also when no swap took place.
                        CollisionBody.returnEntry(entry, catalog);
                    } else if (type == 14) {
                        widget = EntityTicker.getChildAt(1, slot);
                    }
    
                    // A -125 event changes the frame only when shorts[1] is set and hasFlagSet
                    // passes: flags 1 selects frame 1 and any other flags select frame 0.
                    if (slot.shorts[1] != 0 && event == -125 && ActionHandler.isFlagSet(slot)) {
                        int frame = (flags == 1) ? 1 : 0;
                        EntityTicker.setTileFrame(frame, widget);
                    }
    
                    // -126 selects frame 0 for flags 1 and frame 2 otherwise, with no shorts[1] or
                    // hasFlagSet test.
                    if (event == -126) {
                        int frame = (flags == 1) ? 0 : 2;
                        EntityTicker.setTileFrame(frame, widget);
                    }
                }
            }
    
            // HUD 面板的布局与显示
            if (hasFlag(2, ctx) && event == -127 && flags == 1) {
                // Runs only when ctx passes hasFlag(2, …) on a -127 event with flags 1, and is
                // skipped when ctx.refs[7] is null.
                Entity ctxLayout = (Entity) ctx.refs[7];
                if (ctxLayout != null && slot instanceof Entity && ActionHandler.isReachable(slot.kind, (short) 67)) {
                    byte type = (byte) slot.itemType;
                    // Only types 1, 7, 8 and 11 place the panel; other types leave it untouched.
                    if (type == 1 || type == 7 || type == 8 || type == 11) {
                        // state 0 means the panel children have not been sized yet. state is set
                        // to 1 further down, so this block runs once per ctxLayout and later
                        // passes only redo the panelY range and the visibility.
                        if (ctxLayout.stateCode == 0) {
                            // 获取多个子节点
                            Entity anchor = EntityTicker.getChildAt(0, slot);
                            Entity rightPart = EntityTicker.getChildAt(0, (Entity) ctxLayout.refs[2]);
                            Entity marker = EntityTicker.getChildAt(2, (Entity) ctxLayout.refs[2]);
                            Entity leftPart = EntityTicker.getChildAt(1, (Entity) ctxLayout.refs[2]);
                            Entity leftHeader = EntityTicker.getChildAt(0, leftPart);
                            Entity leftBody = EntityTicker.getChildAt(1, leftPart);
                            Entity leftFooter = EntityTicker.getChildAt(2, leftPart);
    
                            // Worked example: with pair[0] of the slot's child 0 at 100 and a
                            // panel limit of 240, splitX = 90, rightWidth = 150 and markerX = 88.
                            // With panelHeight = 24, a header height of 8 and a leftFooter height
                            // of 6, bodyHeight = 10.
                            short leftWidth = CollisionBody.getLimit(leftPart);
                            short splitX = (short) (CollisionBody.readShortPair(anchor)[0] - 10);
                            short rightWidth = (short) (CollisionBody.getLimit((Entity) ctxLayout.refs[2]) - splitX);
                            short panelHeight = 24;
                            // The height defaults to 24 and follows the slot's own height only
                            // when ctxLayout.flag is set.
                            if (ctxLayout.flag != 0) {
                                panelHeight = getHeight(slot);
                            }
                            short headerHeight = getHeight(leftHeader);
                            short bodyHeight = (short) (panelHeight - headerHeight - getHeight(leftFooter));
                            short markerX = (short) (CollisionBody.readShortPair(anchor)[0] - 12);
    
                            // The ActionHandler.setRange calls receive the computed widths and
                            // heights and the local setRange calls receive offsets, each as a pair
                            // followed by the entity it applies to.
                            ActionHandler.setRange(leftWidth, panelHeight, leftPart);
                            setRange((short) (splitX - leftWidth), (short) 0, leftPart);
                            ActionHandler.setRange(leftWidth, bodyHeight, leftBody);
                            // bodyHeight + headerHeight equals panelHeight - getHeight(leftFooter),
                            // so leftFooter's offset is the panel height minus its own height; in
                            // the example above, 10 + 8 = 18 = 24 - 6.
                            setRange((short) 0, (short) (bodyHeight + headerHeight), leftFooter);
                            ActionHandler.setRange(rightWidth, panelHeight, rightPart);
                            setRange(splitX, (short) 0, rightPart);
                            // marker gets markerX and the second value that lookupLimit returns for
                            // its cached value and priority.
                            setRange(markerX, CollisionBody.createPair(EntityTicker.localX(marker), getValue(marker))[1], marker);
    
                            Entity panel = (Entity) ctxLayout.refs[2];
                            // The panel itself keeps its current limit and gets a height one more
                            // than panelHeight.
                            ActionHandler.setRange(CollisionBody.getLimit((Entity) ctxLayout.refs[2]), (short) (panelHeight + 1), panel);
                        }
    
                        // Read on every pass, not only the first, so the panel follows the slot's
                        // current second pair value.
                        short panelY = CollisionBody.readShortPair(slot)[1];
                        Entity target = (Entity) ctxLayout.refs[2];
                        Entity source = (Entity) ctxLayout.refs[2];
                        // target and source are the same panel: its first value comes from
                        // lookupLimit, and only the second is replaced by panelY.
                        setRange(CollisionBody.createPair(EntityTicker.localX(source), getValue(source))[0], panelY, target);
    
                        // The panel is shown exactly when slot.shorts[3] is non-zero, the same
                        // field that picks the layout direction for type 5 above.
                        ActionHandler.setVisible(slot.shorts[3] != 0, (Entity) ctxLayout.refs[2]);
    
                        // Setting state after relinkToRoot and resetCounter makes both calls run
                        // only on the first layout for this ctxLayout.
                        if (ctxLayout.stateCode == 0) {
                            EntityTicker.relinkToRoot((Entity) ctxLayout.refs[1]);
                            MapCell.resetCounter((Entity) ctxLayout.refs[1]);
                            ctxLayout.stateCode = 1;
                        }
                    }
                }
            }
        }
    
        switch (event) {
            // Only flags 0 on a slot with shorts[1] set is forwarded, passing the low byte of
            // shorts[4] as the key code; everything else leaves result false.
            case -125:
                result = false;
                if (flags == 0 && slot.shorts[1] != 0) {
                    result = ActionHandler.handleKey((byte) slot.shorts[4], ctx);
                }
                break;
    
            // visibleEnabled is true only for -121. -119 skips the buffer logic entirely and ends
            // up false unless keys 5 or 6 apply.
            case -121:
            case -120:
            case -119: {
                boolean visibleEnabled = (event == -121);
                result = false;
                if (event != -119) {
                    // keyBuffer is the typed-key buffer: refs[1] holds the keys and ints[3] their
                    // count, while ints[0] is written by the key-7 branch below and cleared on
                    // -121.
                    Entity keyBuffer = (Entity) ((Entity) getRoot().refs[9]).refs[2];
                    result = false;
                    // On -120 the matcher runs only when keyBuffer.flag is set; -121 only clears
                    // keyBuffer.ints[0].
                    if (!visibleEnabled) {
                        if (keyBuffer.flag != 0) {
                            keyBuffer.ints[2] = 0;
                            boolean noPartialMatch = true;
                            scan: {
                                // 按键 7..16 为数字键，依次记入输入序列并与各指令序列比较
                                if (flags >= 7 && flags <= 16) {
                                    // Each digit key is appended at position ints[3] before
                                    // matching, so the new key takes part in this round.
                                    int[] intsBuffer = (int[]) keyBuffer.refs[1];
                                    int bufferLength = keyBuffer.ints[3];
                                    keyBuffer.ints[3] = bufferLength + 1;
                                    intsBuffer[bufferLength] = flags;
    
                                    Entity[] sequences = (Entity[]) ((Entity) getRoot().refs[9]).refs[3];
                                    // Only the first 17 entries of the hub's refs[3] array are
                                    // checked, and null entries are skipped.
                                    for (int i = 0; i < 17; i++) {
                                        Entity entity = sequences[i];
                                        if (entity != null) {
                                            int[] typed = (int[]) keyBuffer.refs[1];
                                            int typedLength = keyBuffer.ints[3];
                                            int[] pattern = (int[]) entity.refs[0];
                                            int baseLength = entity.ints[0];
                                            int repeatCount = entity.ints[2];
                                            // minLength is the shorter of the typed count and the
                                            // pattern's fixed prefix, so only keys present in both
                                            // are compared.
                                            int minLength = baseLength;
                                            if (typedLength < baseLength) {
                                                minLength = typedLength;
                                            }
    
                                            // 0: 不匹配, 1: 部分匹配, 2: 完全匹配
                                            int matchState;
                                            int match = 0;
                                            // A full match needs every compared key to agree and
                                            // the typed count to equal baseLength + repeatCount,
                                            // so the last repeatCount keys are free. With
                                            // baseLength 3 and repeatCount 2, three matching keys
                                            // give 1, a fourth key of any digit still gives 1 and
                                            // the fifth gives 2. One wrong key among the first
                                            // three gives 0.
                                            while (true) {
                                                if (match >= minLength) {
                                                    if (typedLength == baseLength + repeatCount) {
                                                        matchState = 2;
                                                    } else {
                                                        matchState = 1;
                                                    }
                                                    break;
                                                }
                                                if (typed[match] != pattern[match]) {
                                                    matchState = 0;
                                                    break;
                                                }
                                                match++;
                                            }
    
                                            // A pattern whose flag is already set is only reset.
                                            // Otherwise its free keys are read as a decimal number
                                            // and the pattern's kind decides the action.
                                            if (matchState == 2) {
                                                if (entity.flag != 0) {
                                                    ActionHandler.resetFlags(entity);
                                                } else {
                                                    int[] digits = (int[]) keyBuffer.refs[1];
                                                    int end = keyBuffer.ints[3];
                                                    int count = entity.ints[2];
                                                    int value = 0;
                                                    // Reads the last count keys oldest first, mapping
                                                    // keys 7..16 to digits 0..9. Keys 8 then 12 with
                                                    // count 2 give 1 * 10 + 5 = 15, and a count of 0
                                                    // gives 0.
                                                    for (int j = count - 1; j >= 0; j--) {
                                                        int key = digits[end - 1 - j];
                                                        int digit;
                                                        if (key >= 7 && key <= 16) {
                                                            digit = key - 7;
                                                        } else {
                                                            digit = -1;
                                                        }
                                                        value = value * 10 + digit;
                                                    }
    
                                                    // Most kinds set flag to 1. Kinds 199 and 163 then
                                                    // call resetFlags, 35 does so only when the primary
                                                    // entity's root value is 2, and 97 and the default
                                                    // never touch flag.
                                                    switch (entity.kind) {
                                                        case 245:
                                                            // Only a match held has a record to mark.
                                                            if (EntityTicker.getPrimaryEntity((Entity) ((Entity) getRoot().refs[9]).refs[8]).kind != 243) {
                                                                break;
                                                            }
                                                            entity.flag = 1;
                                                            ((Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) getRoot().refs[9]).refs[8]).refs[1]).stateCode = 1;
                                                            break;
                                                        case 199: {
                                                            entity.flag = 1;
                                                            // Assigns value 2 to slots 2, 1 and 0 and sets all
                                                            // twelve entries of refs[0] to 1. It then stores
                                                            // loadCount - 1 in entry 3 of refs[4] of the root's
                                                            // refs[2], all before resetFlags.
                                                            Entity results = (Entity) ((Entity) getRoot().refs[9]).refs[9];
                                                            for (int j = 2; j >= 0; j--) {
                                                                EntityTicker.assignSlot(j, 2, results);
                                                            }
                                                            for (int j = 11; j >= 0; j--) {
                                                                ((int[]) results.refs[0])[j] = 1;
                                                            }
                                                            ((int[]) ((Entity) CollisionBody.getRoot().refs[2]).refs[4])[3] = loadCount - 1;
                                                            ActionHandler.resetFlags(entity);
                                                            break;
                                                        }
                                                        case 81:
                                                            entity.flag = 1;
                                                            break;
                                                        case 35: {
                                                            entity.flag = 1;
                                                            Entity root = getRoot();
                                                            // The command applies only when a match is held and its
                                                            // root value is not 2. state records whether the
                                                            // typed number was non-zero, then command 22 is sent
                                                            // to the hub's refs[6].
                                                            Entity held = EntityTicker.getPrimaryEntity((Entity) ((Entity) root.refs[9]).refs[8]);
                                                            if (held.kind == 243 && EntityTicker.matchMode(held) != 2) {
                                                                int state;
                                                                if (value != 0) {
                                                                    state = 1;
                                                                } else {
                                                                    state = 0;
                                                                }
                                                                entity.stateCode = (short) state;
                                                                MapCell.executeCommand(22, (Entity) ((Entity) root.refs[9]).refs[6]);
                                                            } else {
                                                                ActionHandler.resetFlags(entity);
                                                            }
                                                            break;
                                                        }
                                                        case 62:
                                                            entity.flag = 1;
                                                            CollisionBody.applyToTable(true, entity);
                                                            break;
                                                        case 163: {
                                                            entity.flag = 1;
                                                            Entity progress = (Entity) CollisionBody.getRoot().refs[2];
                                                            // Advances one step at a time toward current +
                                                            // value. The previous check stops the loop when an
                                                            // advance leaves ints[3] unchanged. From 4 with
                                                            // value 3, the target is 7 and the loop ends as soon
                                                            // as ints[3] reaches or passes 7; a value of 0 runs
                                                            // no advance.
                                                            int targetStep = progress.ints[3] + value;
                                                            int previous = -1;
                                                            // 逐步推进，直到到达目标或不再变化
                                                            while (progress.ints[3] < targetStep && progress.ints[3] != previous) {
                                                                previous = progress.ints[3];
                                                                EntityTicker.advance(2, progress);
                                                            }
                                                            ActionHandler.resetFlags(entity);
                                                            break;
                                                        }
                                                        case 97: {
                                                            // The setting that changes depends on the pattern's
                                                            // index. Index 14 accepts 0..3 and calls
                                                            // checkProducts only when the value differs from
                                                            // settings.ints[4]. Indexes 15 and 16 store 0..2 in
                                                            // settings.ints[0] or ints[1]. Other values are
                                                            // ignored, yet handleAction(-103) is always sent.
                                                            int id = CollisionBody.getIndex(entity);
                                                            Entity root = getRoot();
                                                            Entity settings = (Entity) ((Entity) root.refs[9]).refs[15];
                                                            if (id == 14) {
                                                                if ((value == 0 || value == 1 || value == 2 || value == 3) && settings.ints[4] != value) {
                                                                    MapCell.checkProducts(value, settings);
                                                                }
                                                            } else if (id == 15) {
                                                                if (value == 0 || value == 1 || value == 2) {
                                                                    settings.ints[0] = value;
                                                                }
                                                            } else if (id == 16) {
                                                                if (value == 0 || value == 1 || value == 2) {
                                                                    settings.ints[1] = value;
                                                                }
                                                            }
                                                            saveSettings();
                                                            CollisionBody.handleAction(-103, (Entity) ((Entity) root.refs[9]).refs[6]);
                                                            break;
                                                        }
                                                        default: {
                                                            Entity root = getRoot();
                                                            // Values 0..4 pick an entry from the short array in
                                                            // the hub's refs[12] and then send
                                                            // handleAction(-102); larger values do nothing.
                                                            if (value < 5) {
                                                                CollisionBody.selectLanguage(((short[]) ((Entity) ((Entity) root.refs[9]).refs[12]).refs[0])[value]);
                                                                CollisionBody.handleAction(-102, (Entity) ((Entity) root.refs[9]).refs[6]);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Any full match clears the buffer and leaves the
                                                // scan at once, so later patterns are not checked
                                                // for this key.
                                                clearInput(keyBuffer);
                                                break scan;
                                            }
                                            // A single partial match keeps the typed keys for the
                                            // next digit.
                                            if (matchState == 1) {
                                                noPartialMatch = false;
                                            }
                                        }
                                    }
                                }
                                // Reached when no pattern matched even partly or when the key is
                                // not a digit; clears the buffer so the next key starts afresh.
                                if (noPartialMatch) {
                                    clearInput(keyBuffer);
                                }
                            }
                            // While the buffer flag is set, -120 is always consumed here, so the
                            // fallbacks below never see it.
                            result = true;
                        } else if (flags == 7 && keyBuffer.ints[0] == 0) {
                            keyBuffer.ints[0] = flags;
                            keyBuffer.ints[1] = 0;
                            EntityTicker.relinkToRoot((Entity) keyBuffer.refs[0]);
                        }
                    } else {
                        keyBuffer.ints[0] = 0;
                    }
                }
    
                // Events not yet consumed go to onVisibleKey for -121 and handleInput for -120;
                // -119 has no handler here.
                if (!result) {
                    if (visibleEnabled) {
                        result = onVisibleKey(flags, ctx);
                    } else if (event == -119) {
                        result = false;
                    } else {
                        result = dispatchEvent(flags, ctx);
                    }
                }
    
                // Keys 6 and 5 are the last fallback. They set the visible flag of ctx.refs[3] or
                // ctx.refs[4] to false on -121 and true on -120 or -119, and count as consumed.
                if (!result) {
                    if (flags == 6) {
                        EntityTicker.setVisibleFlag(!visibleEnabled, (Entity) ctx.refs[3]);
                        result = true;
                        break;
                    }
                    if (flags == 5) {
                        EntityTicker.setVisibleFlag(!visibleEnabled, (Entity) ctx.refs[4]);
                        result = true;
                    }
                }
                break;
            }
    
            // Other codes, including -128 to -126, -124, -123 and -122, keep result false even
            // when the widget block above acted on them.
            default:
                break;
        }
    
        return result;
    }

    /**
     * Stores x in ints[0] and y in ints[1]; kind 33 receives the same two writes.
     */
    public static void setPosition(int x, int y, Entity entity) {
        if (entity.kind != 33) {
            entity.ints[0] = x;
            entity.ints[1] = y;
        } else {
            entity.ints[0] = x;
            entity.ints[1] = y;
        }
    }

    /**
     * True only when the slot can interact, has a non-null refs[2] that is active, and the root
     * child found at the linked entity's ints[0] is also active. The null test on refs[2] comes
     * first, so isActive is never given a null refs[2].
     */
    public static boolean isSlotActive(Entity slot) {
        if (CollisionBody.canInteract(slot)) {
            Entity target = (Entity) slot.refs[2];
            if (target != null && isActive(target)) {
                Entity root = CollisionBody.getRoot();
                Entity linked = MapCell.findById(EntityTicker.getLinked(slot).ints[0], root);
                if (isActive(linked)) return true;
            }
        }
        return false;
    }

    /**
     * Fixed-point product result = b × a of 3x4 affine matrices stored row-major in ints[0..11]
     * with shift fraction bits. Entry (r, c) sums b(r, k) × a(k, c) for k = 0..2, and column 3
     * also adds b's translation. result must be a different entity from a and b, because early
     * entries are written before later ones read the inputs.
     */
    public static void multiplyMatrix(Entity result, Entity a, int shift, Entity b) {
        // Each product is formed in long and shifted before summing, so the three terms are
        // truncated separately. With shift 16, 1.0 is 65536, and 65536 × 65536 >> 16 gives 65536
        // again.
        result.ints[0] = (int)(((long)b.ints[0] * (long)a.ints[0]) >> shift) +
                         (int)(((long)b.ints[1] * (long)a.ints[4]) >> shift) +
                         (int)(((long)b.ints[2] * (long)a.ints[8]) >> shift);
    
        result.ints[4] = (int)(((long)b.ints[4] * (long)a.ints[0]) >> shift) +
                         (int)(((long)b.ints[5] * (long)a.ints[4]) >> shift) +
                         (int)(((long)b.ints[6] * (long)a.ints[8]) >> shift);
    
        result.ints[8] = (int)(((long)b.ints[8] * (long)a.ints[0]) >> shift) +
                         (int)(((long)b.ints[9] * (long)a.ints[4]) >> shift) +
                         (int)(((long)b.ints[10] * (long)a.ints[8]) >> shift);
    
        result.ints[1] = (int)(((long)b.ints[0] * (long)a.ints[1]) >> shift) +
                         (int)(((long)b.ints[1] * (long)a.ints[5]) >> shift) +
                         (int)(((long)b.ints[2] * (long)a.ints[9]) >> shift);
    
        result.ints[5] = (int)(((long)b.ints[4] * (long)a.ints[1]) >> shift) +
                         (int)(((long)b.ints[5] * (long)a.ints[5]) >> shift) +
                         (int)(((long)b.ints[6] * (long)a.ints[9]) >> shift);
    
        result.ints[9] = (int)(((long)b.ints[8] * (long)a.ints[1]) >> shift) +
                         (int)(((long)b.ints[9] * (long)a.ints[5]) >> shift) +
                         (int)(((long)b.ints[10] * (long)a.ints[9]) >> shift);
    
        result.ints[2] = (int)(((long)b.ints[0] * (long)a.ints[2]) >> shift) +
                         (int)(((long)b.ints[1] * (long)a.ints[6]) >> shift) +
                         (int)(((long)b.ints[2] * (long)a.ints[10]) >> shift);
    
        result.ints[6] = (int)(((long)b.ints[4] * (long)a.ints[2]) >> shift) +
                         (int)(((long)b.ints[5] * (long)a.ints[6]) >> shift) +
                         (int)(((long)b.ints[6] * (long)a.ints[10]) >> shift);
    
        result.ints[10] = (int)(((long)b.ints[8] * (long)a.ints[2]) >> shift) +
                          (int)(((long)b.ints[9] * (long)a.ints[6]) >> shift) +
                          (int)(((long)b.ints[10] * (long)a.ints[10]) >> shift);
    
        // The translation column carries a's translation through b's 3x3 part and then adds b's
        // own, so a is applied first.
        result.ints[3] = (int)(((long)b.ints[0] * (long)a.ints[3]) >> shift) +
                         (int)(((long)b.ints[1] * (long)a.ints[7]) >> shift) +
                         (int)(((long)b.ints[2] * (long)a.ints[11]) >> shift) +
                         b.ints[3];
    
        result.ints[7] = (int)(((long)b.ints[4] * (long)a.ints[3]) >> shift) +
                         (int)(((long)b.ints[5] * (long)a.ints[7]) >> shift) +
                         (int)(((long)b.ints[6] * (long)a.ints[11]) >> shift) +
                         b.ints[7];
    
        result.ints[11] = (int)(((long)b.ints[8] * (long)a.ints[3]) >> shift) +
                          (int)(((long)b.ints[9] * (long)a.ints[7]) >> shift) +
                          (int)(((long)b.ints[10] * (long)a.ints[11]) >> shift) +
                          b.ints[11];
    
        // The bottom row is always rebuilt as 0, 0, 0 and 1.0 in the same scale (1 << shift); a's
        // bottom row is never read.
        result.ints[12] = 0;
        result.ints[13] = 0;
        result.ints[14] = 0;
        result.ints[15] = (1 << shift);
    }

    /**
     * Kind 105 answers directly from ints[1]. Any other entity is replaced by the hub's refs[8],
     * so the recursion ends only when that entity has kind 105.
     */
    public static int getLevel(Entity slot) {
        if (slot.kind != 105) {
            Entity root = getRoot();
            Entity child = (Entity) ((Entity) root.refs[9]).refs[8];
            return getLevel(child);
        } else {
            return slot.ints[1];
        }
    }

    /**
     * Resets w, x, y and z to the identity quaternion in 28-bit fixed point,
     * builds a random rotation from a scratch vector, multiplies it in and normalizes. Since the
     * start is the identity, the stored result is the built quaternion scaled to unit length.
     */
    public static void initParticle(CollisionBody entity, Entity slot) {
        Entity axis = new Entity(MapCell.zeroVector(), 58);
        // 0x10000000 is 1 << 28, which is 1.0 for the >> 28 products below, where w plays the
        // scalar part.
        entity.w = 0x10000000;
        entity.x = 0;
        entity.y = 0;
        entity.z = 0;
        // All three components are non-negative multiples of 6 taken from randomShort(0,
        // Short.MAX_VALUE), so the axis never has a negative component.
        int x = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        axis.ints[0] = x;
        int y = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        axis.ints[1] = y;
        int z = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        axis.ints[2] = z;
        int len = EntityTicker.vectorLength(axis);
        int ang;
        int qx;
        int qy;
        int qz;
        // A len below 10 falls back to the identity rotation, which also keeps the divisions by
        // len below from using a zero or tiny divisor.
        if (len < 10) {
            ang = 0x10000000;
            qx = 0;
            qy = 0;
            qz = 0;
        } else {
            int half = len >> 1;
            int scale = CollisionBody.sine(16, half);
            ang = ActionHandler.fixedCosine(16, half) << 12;
            // Each component is divided by len in 16.16 fixed point, multiplied by scale, and
            // brought from 16 to 28 fraction bits by the final << 12, as ang is.
            qx = (int) ((long) (int) (((long) axis.ints[0] << 16) / len) * scale >> 16) << 12;
            qy = (int) ((long) (int) (((long) axis.ints[1] << 16) / len) * scale >> 16) << 12;
            qz = (int) ((long) (int) (((long) axis.ints[2] << 16) / len) * scale >> 16) << 12;
        }
        // 四元数相乘
        int s0 = (int) ((long) entity.w * ang >> 28)
                - ((int) ((long) entity.x * qx >> 28) + (int) ((long) entity.y * qy >> 28) + (int) ((long) entity.z * qz >> 28));
        int s1 = (int) ((long) entity.x * ang >> 28) + (int) ((long) entity.w * qx >> 28) + (int) ((long) entity.z * qy >> 28)
                - (int) ((long) entity.y * qz >> 28);
        int s2 = (int) ((long) entity.y * ang >> 28) + (int) ((long) entity.w * qy >> 28) - (int) ((long) entity.z * qx >> 28)
                + (int) ((long) entity.x * qz >> 28);
        int s3 = (int) ((long) entity.z * ang >> 28) + (int) ((long) entity.w * qz >> 28) + (int) ((long) entity.y * qx >> 28)
                - (int) ((long) entity.x * qy >> 28);
        // The four sums are kept in locals and stored only after all are computed, since each one
        // reads every old component.
        entity.w = s0;
        entity.x = s1;
        entity.y = s2;
        entity.z = s3;
        // 归一化
        // 0x4000000000000000L is 2^62; divided by the root and shifted right by 6, it gives the
        // reciprocal length in 28-bit fixed point. A root of 1 << 28 yields (2^62 / 2^28) >> 6 =
        // 2^28, which is 1.0 and leaves a unit quaternion unchanged.
        int qLen = (int) (0x4000000000000000L / EntityTicker.isqrtShifted(28,
                (int) ((long) entity.x * entity.x >> 28) + (int) ((long) entity.y * entity.y >> 28) + (int) ((long) entity.z * entity.z >> 28)
                + (int) ((long) entity.w * entity.w >> 28)) >> 6);
        // All four components are scaled by the same factor, keeping their ratios.
        entity.w = (int) ((long) entity.w * qLen >> 28);
        entity.x = (int) ((long) entity.x * qLen >> 28);
        entity.y = (int) ((long) entity.y * qLen >> 28);
        entity.z = (int) ((long) entity.z * qLen >> 28);
    }

   /**
    * Returns false on every path, so callers get nothing from the result; all its work is done as
    * side effects on node and its children.
    */
    private static boolean dispatchEvent(int eventType, Entity node) {
      switch(node.type) {
      case 36:
      case 51:
      case 88:
      case 89:
      case 93:
      case 114:
      case 119:
      case 125:
      case 141:
      case 144:
      case 178:
      case 179:
      case 184:
         // This whole group of types reacts only to event 5, and ignores every other event.
         if(eventType == 5) {
                CollisionBody.onSelect(node);
            }
         return false;
      case 41:
         // Acts only when children[1] is not blocked and the pending count on the owner's
         // children[7] is zero; otherwise every event is dropped.
            if(!isLocked((Entity) node.children[1]) && MapCell.getCurrentValue((Entity) ((Entity) node.children[0]).children[7]) == 0) {
                if(eventType == 5) {
                    MapCell.setActive(false, (Entity) node.children[1]);
               // values[0] becomes 9 on event 5. On event 7 it becomes 6 or 5, depending on
               // whether the checkbox at children[2].children[3] is checked.
               node.values[0] = 9;
            } else if(eventType == 7) {
                    MapCell.setActive(false, (Entity) node.children[1]);
                    if(CollisionBody.isChecked((Entity) ((Entity) node.children[2]).children[3])) {
                  node.values[0] = 6;
               } else {
                  node.values[0] = 5;
               }
            } else if(eventType == 16) {
                    Entity target = (Entity) ((Entity) node.children[0]).children[13];
               int value;
               // Toggle: a flag byte of 0 gives 1 and any other byte gives 0, and applyState
               // receives that value. The owner is then given values[6] = 2 and status = 1.
               if((byte) target.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
                    CollisionBody.setFrame((byte) value, null, null, target);
                    Entity owner = (Entity) node.children[0];
               owner.values[6] = 2;
               owner.status = 1;
            }
         }
         return false;
      case 101:
      case 110:
      case 223:
         return false;
      case 126:
         {
                Entity display = (Entity) node.children[14];
            // Event 14 flips setting.mode between 0 and 1 and refreshes display. The steps after
            // this run for every event.
            if(eventType == 14) {
                    Entity setting = (Entity) ((Entity) getRoot().children[9]).children[19];
               int value;
               if(setting.mode == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
               setting.mode = (short) value;
                    EntityTicker.update(true, display);
                }
                Entity control = (Entity) node.children[7];
            // Events 25 and 6 skip the control logic. For other events, a busy control or one
            // whose values[0] is 1 gets applyMode(3); a control at 0 is activated only on event
            // 10.
            if(eventType != 25 && eventType != 6) {
                    if(!MapCell.isBusy(control) && control.values[0] != 1) {
                        if(control.values[0] == 0 && eventType == 10) {
                            EntityTicker.activate(control);
                        }
                    } else {
                        turn(3, control);
                    }
                }
            // Recurses into the child chosen by values[5] from the array in children[10], so that
            // index must lie inside the array. The child's own type picks its branch.
                dispatchEvent(eventType, ((Entity[]) node.children[10])[node.values[5]]);
                setupNode(eventType, false, (Entity) node.children[13]);
            // The display's values 4 and 5 are cleared after every event, including events that
            // did nothing above.
            display.values[4] = 0;
            display.values[5] = 0;
            return false;
         }
      case 164:
         {
                Entity panel = (Entity) node.children[2];
            Object result = null;
            if(eventType == 5) {
               // Event 5 moves node to phase 5 only if the test on panel.children[5] passes.
                    if(ActionHandler.test(0, (Entity) panel.children[5])) {
                        EntityTicker.setPhase(5, node);
                    }
            } else if(eventType != 1 && eventType != 2 && eventType != 3 && eventType != 4) {
               if(eventType == 16) {
                        Entity target = (Entity) ((Entity) node.children[0]).children[13];
                  int value;
                  if((byte) target.flags[0] == 0) {
                     // Unlike the other toggles, this one applies 14 instead of 1 when the flag is
                     // clear, and it then closes node.
                     value = 14;
                  } else {
                     value = 0;
                  }
                        CollisionBody.setFrame((byte) value, null, null, target);
                        ActionHandler.close(node);
                    }
            } else {
               // The press is forwarded only while panel.values[5] is at most 250, but the move
               // below happens either way.
               if(panel.values[5] <= 250) {
                        ActionHandler.nudge(eventType, 0, (Entity) ((Entity) node.children[2]).children[3]);
                    }
               // Events 1 to 4 map to move directions 0, 2, 1 and 3; for example, event 3 moves in
               // direction 1.
               if(eventType == 1) {
                        EntityTicker.move(0, false, (Entity) node.children[1]);
                    } else if(eventType == 2) {
                        EntityTicker.move(2, false, (Entity) node.children[1]);
                    } else if(eventType == 3) {
                        EntityTicker.move(1, false, (Entity) node.children[1]);
                    } else if(eventType == 4) {
                        EntityTicker.move(3, false, (Entity) node.children[1]);
                    }
                }
            return false;
         }
      case 183:
         // Nothing happens unless the owner's children[13] has a count of zero.
            if(((Entity) ((Entity) node.children[0]).children[13]).count == 0) {
                Entity target = (Entity) ((Entity) node.children[2]).children[3];
                if(eventType == 5) {
                    if(CollisionBody.isChecked(target)) {
                        EntityTicker.setPhase(6, node);
                    } else {
                        EntityTicker.setPhase(7, node);
                    }
                } else if(eventType == 7 && EntityTicker.canProceed(target)) {
                    EntityTicker.setPhase(3, node);
                } else if(eventType == 16) {
                    Entity toggleTarget = (Entity) ((Entity) node.children[0]).children[13];
               int value;
               if((byte) toggleTarget.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
                    CollisionBody.setFrame((byte) value, null, null, toggleTarget);
                } else if(((Entity) node.children[2]).values[5] <= 250) {
                    ActionHandler.applyForce(eventType, 0, 0, target);
                }
            }
         return false;
      case 250:
         // Requires values[0] to be -1. Once event 5 or 7 sets it to 7 or 5, later events are
         // ignored here for as long as it stays different from -1.
            if(node.values[0] == -1 && !MapCell.isFinished((Entity) node.children[1]) && MapCell.getCurrentValue((Entity) ((Entity) node.children[0]).children[7]) == 0) {
                if(eventType == 5) {
                    ActionHandler.applyMode(false, (Entity) node.children[1]);
                    node.values[0] = 7;
                } else if(eventType == 7) {
                    ActionHandler.applyMode(false, (Entity) node.children[1]);
               node.values[0] = 5;
            } else if(eventType == 1) {
               // Uses the same direction mapping as case 164, but through
               // ActionHandler.setFlagByIndex.
                    ActionHandler.setFlagByIndex(0, false, (Entity) node.children[1]);
                } else if(eventType == 2) {
                    ActionHandler.setFlagByIndex(2, false, (Entity) node.children[1]);
                } else if(eventType == 3) {
                    ActionHandler.setFlagByIndex(1, false, (Entity) node.children[1]);
                } else if(eventType == 4) {
                    ActionHandler.setFlagByIndex(3, false, (Entity) node.children[1]);
                } else if(eventType == 16) {
                    Entity target = (Entity) ((Entity) node.children[0]).children[13];
               int value;
               if((byte) target.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
                    CollisionBody.setFrame((byte) value, null, null, target);
                    Entity owner = (Entity) node.children[0];
               owner.values[6] = 2;
               owner.status = 1;
            }
         }
         return false;
      case 253:
         if(eventType == 5) {
            // Event 5 toggles node with false as the first argument; other events are ignored.
                EntityTicker.toggle(false, node);
            }
         return false;
      default:
         return false;
      }
   }

    public static void storeVector(Entity list, Entity node) {
      // Copies list.values[0..2] into slots 4 to 6 of the int array in node.children[1]. That
      // array needs at least 7 elements.
      int[] v = (int[])node.children[1];
      v[4] = list.values[0];
      v[5] = list.values[1];
      v[6] = list.values[2];
   }

   /**
    * Returns whether the event was handled. Types not listed are passed to handleEvent, and the
    * first group forwards to children[4], recursing until it reaches a type that does not forward.
    */
    public static boolean routeEvent(Entity list, int eventType, int parameter, Entity node) {
      switch(node.type) {
      case 11:
      case 63:
      case 112:
      case 161:
      case 216:
      case 222:
            return routeEvent(list, eventType, parameter, (Entity) node.children[4]);
      case 21:
         {
            int handled = 0;
            // Any event 1 counts as handled, even with a parameter other than 1000 or 1001, so
            // handleEvent is never consulted for it.
            if(1 == eventType) {
               handled = 1;
               if(parameter == 1000) {
                  // Parameter 1000 applies entry 4 from children[2] to children[18], then posts
                  // 1001 and starts children[20]. Parameter 1001 applies entry 5 and finishes
                  // node.
                        setText((SceneState) MapCell.readFromArray(4, (Entity) node.children[2]), (Entity) node.children[18]);
                        CollisionBody.postEvent((Entity) node.children[5], 1001, (Entity) node.children[20]);
                        CollisionBody.start((Entity) node.children[20]);
                    } else if(parameter == 1001) {
                        setText((SceneState) MapCell.readFromArray(5, (Entity) node.children[2]), (Entity) node.children[18]);
                        if(node.type != 180) {
                            CollisionBody.finish(node);
                        } else {
                            CollisionBody.finishMenu(node);
                        }
                    }
                }
            // Returns true when the event was handled here or by handleEvent.
            if(handled == 0 && !handleEvent(list, eventType, parameter, node)) {
               return false;
            }
            return true;
         }
      case 30:
      case 50:
      case 52:
      case 66:
      case 67:
      case 73:
      case 82:
      case 94:
      case 108:
      case 109:
      case 122:
      case 131:
      case 138:
      case 155:
      case 174:
      case 177:
      case 205:
      case 225:
      case 227:
      case 233:
      case 235:
      case 238:
         // These types report every event as unhandled and take no action.
         return false;
      case 33:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            // The fallback runs only when handleEvent declined, list is a non-null Node whose type
            // is reachable to 67, eventType is -128 and parameter is 1.
                if(!handled && list instanceof Entity && ActionHandler.isAncestor(list.type, (short) 67) && eventType == -128 && parameter == 1) {
                    short kind = CollisionBody.toType((byte) list.flags[4]);
               // Entries come in groups of three per kind. If indexOf returns 2, entry 4 + 6 = 10
               // goes to children[4], and entry 11 goes to children[3], or entry 12 when
               // getCategory is 6.
                    int entry = 4 + 3 * ActionHandler.findIndex(kind, node);
                    setText((SceneState) MapCell.readFromArray(entry, (Entity) node.children[2]), (Entity) node.children[4]);
                    int nextEntry = entry + 1;
                    if(CollisionBody.getCategory(node) == 6) {
                        nextEntry = entry + 2;
                    }
                    setText((SceneState) MapCell.readFromArray(nextEntry, (Entity) node.children[2]), (Entity) node.children[3]);
                    int level = keyToAction(kind);
                    // Both children[9] and children[8] receive the same level, taken from
                    // keyToAction(kind).
                    EntityTicker.setLevel(level, (Entity) node.children[9]);
                    EntityTicker.setLevel(level, (Entity) node.children[8]);
               handled = true;
            }
            return handled;
         }
      case 43:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            if(eventType == -127 && parameter == 1) {
                    int index = ((Entity) node.children[18]).values[2];
                    // The field is opened only when the stored index is not -1 and the field at that
                    // index is list itself; this compares references.
                    if(index != -1 && list == EntityTicker.getField(index, (Entity) node.children[18])) {
                        EntityTicker.openField(index, node);
                    }
                }
            // Validation runs for every event except -122 when parameter is 1, whatever
            // handleEvent returned. The result still comes from handleEvent.
            if(eventType != -122 && parameter == 1) {
                    CollisionBody.validate((Entity) node.children[18], getRoot());
                }
            return handled;
         }
      case 145:
         {
            boolean handled = false;
            // Only event -109 is handled, and handleEvent is never called. The steps run in this
            // order: clear node, reset the scene, exit the MIDlet.
            if(eventType == -109) {
                    MapCell.clearAll(node);
                    initOnce();
                    MapCell.exitApplication(midlet);
               handled = true;
            }
            return handled;
         }
      case 172:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            // For event -127 from a list reachable to 67, subtype 1 makes children[4] active
            // exactly when parameter is 1. The else-if is tried only when this outer test fails.
                if(list instanceof Entity && ActionHandler.isAncestor(list.type, (short) 67) && eventType == -127) {
                    if((byte) list.subtype == 1) {
                        Entity target = (Entity) node.children[4];
                  boolean active;
                  if(parameter == 1) {
                     active = true;
                  } else {
                     active = false;
                  }
                  setActive(active, target);
               }
                } else if(eventType == -125 && parameter == 2 && CollisionBody.contains(list, (Entity) node.children[18])) {
                    // Event -125 with parameter 2 replaces handleEvent's result with selectByKey's,
                    // but only when list is contained in children[18].
                    handled = ActionHandler.selectByKey((byte) list.flags[4], node);
                }
            return handled;
         }
      case 180:
         {
            // values[11] steps through the codes 1003, 1004, 1006 and -1, chosen by eventType 1 to
            // 4 and the parameter. For example, 1003 goes to 1004 on event 4 or 2 with parameter
            // 1000. From 1004 it goes to 1006 on event 3 with parameter 1002, or to -1 on event 2
            // with parameter 1002. From 1006 it goes to -1 on event 4 with parameter 1002.
            int handled = 0;
            if(1 == eventType) {
               if(parameter == 1001) {
                  handled = 1;
                  // With flag 2 clear, children[26] is started. children[31] is also shown and
                  // 1005 posted when flag 3 is set and state.values[3] exceeds state.values[4].
                        if(!CollisionBody.hasFlag(2, node)) {
                            Entity state = (Entity) CollisionBody.getRoot().children[2];
                            CollisionBody.start((Entity) node.children[26]);
                            if(CollisionBody.hasFlag(3, node) && state.values[3] > state.values[4]) {
                                ActionHandler.setVisible(true, (Entity) node.children[31]);
                                CollisionBody.postEvent((Entity) node.children[5], 1005, (Entity) node.children[28]);
                                CollisionBody.start((Entity) node.children[28]);
                            }
                            if(node.mode != 0) {
                                MapCell.advanceEntry(node);
                            }
                        }
               } else if(parameter == 1007) {
                        if(CollisionBody.hasFlag(2, node)) {
                            ActionHandler.complete(node);
                            if(node.type != 180) {
                                CollisionBody.finish(node);
                            } else {
                                CollisionBody.finishMenu(node);
                            }
                        }
                  handled = 1;
               } else if(parameter == 1005) {
                  handled = 1;
                        if(CollisionBody.hasFlag(2, node) || CollisionBody.hasFlag(3, node)) {
                            ActionHandler.setVisible(false, (Entity) node.children[31]);
                        }
               } else if(parameter == 1006) {
                  handled = 1;
                  // node advances while values[9] is below values[12]. Once values[9] reaches it,
                  // flag 2 starts children[25] and posts 1007, and the 1007 branch above then
                  // completes and finishes node.
                  if(node.values[9] < node.values[12]) {
                            MapCell.advanceEntry(node);
                        } else if(CollisionBody.hasFlag(2, node)) {
                            CollisionBody.start((Entity) node.children[25]);
                            CollisionBody.postEvent((Entity) node.children[5], 1007, (Entity) node.children[25]);
                        }
                    }
            } else if(3 == eventType) {
               if(parameter == 1002 && node.values[11] == 1004) {
                  handled = 1;
                        CollisionBody.start((Entity) node.children[26]);
                        ActionHandler.setVisible(true, (Entity) node.children[31]);
                        CollisionBody.start((Entity) node.children[28]);
                  node.values[11] = 1006;
               }
            } else if(4 == eventType) {
               if(parameter == 1000 && node.values[11] == 1003) {
                  handled = 1;
                        CollisionBody.start((Entity) node.children[27]);
                  node.values[11] = 1004;
               } else if(parameter == 1002 && node.values[11] == 1006) {
                  handled = 1;
                        MapCell.advanceEntry(node);
                        ActionHandler.setVisible(false, (Entity) node.children[31]);
                  node.values[11] = -1;
               }
            } else if(2 == eventType) {
               if(parameter == 1000) {
                  handled = 1;
                        if(CollisionBody.hasFlag(2, node)) {
                            if(node.values[11] == 1003) {
                                CollisionBody.start((Entity) node.children[27]);
                        node.values[11] = 1004;
                     }
                     // The text comes from entry 31 of children[2], wrapped in a new SceneState.
                     // values[10] is then set to 1002 so a later event can reset it to -1.
                            EntityTicker.setText(new SceneState((SceneState) MapCell.readFromArray(31, (Entity) node.children[2])), null, (Entity) node.children[14]);
                            CollisionBody.start((Entity) node.children[14]);
                     node.values[10] = 1002;
                  } else {
                     // Without flag 2, children[14] is passed through resetObject before it
                     // starts, so the reset branch for its own type applies.
                            resetObject((Entity) node.children[14]);
                            CollisionBody.start((Entity) node.children[14]);
                        }
               } else if(parameter == 1002 && node.values[11] == 1004) {
                  handled = 1;
                        CollisionBody.postEvent((Entity) node.children[5], 1006, (Entity) node.children[26]);
                        CollisionBody.start((Entity) node.children[26]);
                        ActionHandler.setVisible(true, (Entity) node.children[31]);
                        CollisionBody.start((Entity) node.children[28]);
                  node.values[11] = -1;
                  node.values[10] = -1;
               }
            }
            if(handled == 0 && !handleEvent(list, eventType, parameter, node)) {
               return false;
            }
            return true;
         }
      case 232:
         if(eventType == -110) {
            // On event -110 the state is read from list.children[7].children[3]. A zero first data
            // byte calls setToggleState with false and 12; otherwise, parameter 1 with a count of
            // exactly one calls it with true and 21.
                SceneState state = (SceneState) ((Entity) list.children[7]).children[3];
                if(state.data[0] == 0) {
                    CollisionBody.setToggleState(false, 12, node);
                } else if(parameter == 1 && MapCell.cStringLength(state.data) == 1) {
                    CollisionBody.setToggleState(true, 21, node);
                }
            }
         // handleEvent still runs after the message step and supplies the result.
         return handleEvent(list, eventType, parameter, node);
      default:
         return handleEvent(list, eventType, parameter, node);
      }
   }

   // Two-thread lock: waits while the other thread holds it and has the turn.
   public static void acquireLock() {
      Thread thisThread = Thread.currentThread();
      int self;
      // self is 1 for the MIDlet's gameThread and 0 for every other thread, so all threads
      // other than the game thread share slot 0.
      if(thisThread == midlet.gameThread) {
         self = 1;
      } else {
         self = 0;
      }

      // A depth of zero or less means this thread does not hold the lock yet. A holder only raises
      // its depth below and returns at once, so the lock can be re-entered.
      if(lockDepth[self] <= 0) {
         int other;
         if(thisThread == midlet.gameThread) {
            other = 0;
         } else {
            other = 1;
         }

         // The flag is raised before the turn is handed to the other thread. If both threads enter
         // together, whichever wrote lockTurn last waits, because lockTurn then names the other
         // thread.
         lockDepth[self] = 1;
         lockTurn = other;

         // Polls every 10 ms instead of blocking. An interrupt is swallowed and the loop goes on
         // waiting.
         while(lockDepth[other] > 0 && lockTurn != self) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
         }
         return;
      }
      lockDepth[self]++;
   }

   /**
    * Loads or prepares a node's children according to its type. Most loads take an id and the node
    * at getRoot().children[9].children[7], and types with no branch go to CollisionBody.init.
    */
    public static void initObject(Entity node) {
      switch(node.type) {
      case 1:
         {
                Entity loaded = MapCell.createChild(1081377, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[3] = loaded;
            return;
         }
      case 25:
      case 110:
      case 223:
         initDefault(node);
         return;
      case 31:
      case 154:
            ActionHandler.prepare(node);
         return;
      case 38:
         {
                Entity loaded = MapCell.createChild(0, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 94:
         // The animation and message children are loaded only when missing, and flags[1] ends as 1
         // either way.
            if(!MapCell.hasAnimation(node)) {
                node.flags[1] = 1;
                Entity memory = (Entity) ((Entity) getRoot().children[9]).children[7];
                Entity loaded = MapCell.createChild(EntityTicker.animationId(node.values[1]), memory);
                node.children[4] = loaded;
            }
            if(!MapCell.hasMessages(node)) {
                Entity memory = (Entity) ((Entity) getRoot().children[9]).children[7];
                Entity loaded = MapCell.createChild(MapCell.messageId(node.values[1]), memory);
            node.children[12] = loaded;
         }
         node.flags[1] = 1;
         return;
      case 101:
            initDefaults(node);
            CollisionBody.refresh((Entity) ((Entity) ((Entity) getRoot().children[9]).children[13]).children[1]);
         return;
      case 109:
      case 131:
         // Loads only when children[1] is still null, using values[0] as the id, so repeated calls
         // keep the first result.
            if(node.children[1] == null) {
                Entity memory = (Entity) ((Entity) getRoot().children[9]).children[7];
                Entity loaded = MapCell.createChild(node.values[0], memory);
            node.children[1] = loaded;
         }
         return;
      case 121:
         {
                int current = ((Entity) CollisionBody.getRoot().children[2]).values[0];
                int selected = ActionHandler.getOwner(node).values[0];
            // When the owner's selection equals the current state value, it resets and selects the
            // first index from 0 to 5 that differs: a current of 0 picks 1, and any other current
            // picks 0. Otherwise it reselects the owner's own value.
            if(selected == current) {
               for(int index = 0; index < 6; index++) {
                  int same;
                  if(index == current) {
                     same = 1;
                  } else {
                     same = 0;
                  }
                  if(same == 0) {
                            MapCell.reset(ActionHandler.getOwner(node));
                            EntityTicker.select(index, true, ActionHandler.getOwner(node));
                     break;
                  }
               }
            } else {
                    MapCell.reset(ActionHandler.getOwner(node));
                    EntityTicker.select(selected, true, ActionHandler.getOwner(node));
                }
                ActionHandler.prepare(node);
            return;
         }
      case 126:
         {
                initDefaults(node);
                Entity sounds = (Entity) ((Entity) ((Entity) getRoot().children[9]).children[13]).children[1];
                // The shared child at children[13].children[1].children[0] is loaded only once, but
                // children[11] is reloaded on every call.
                if(sounds.children[0] == null) {
                    Entity loaded = MapCell.createChild(229383, (Entity) ((Entity) getRoot().children[9]).children[7]);
                    sounds.children[0] = loaded;
                }
                Entity loaded = MapCell.createChild(360459, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[11] = loaded;
            // Registers one child for each index below children[14].values[7]; a count of zero
            // registers nothing.
                for(int index = 0; index < ((Entity) node.children[14]).values[7]; index++) {
                    Entity state = CollisionBody.getRoot();
                    ActionHandler.register(getChild(index, node), state);
                }
            return;
         }
      case 132:
         {
                Entity loaded = MapCell.createChild(32769, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 146:
            CollisionBody.init(node);
            EntityTicker.apply(ActionHandler.getOwner(node).values[0], node);
         return;
      case 160:
      case 240:
            CollisionBody.init(node);
            CollisionBody.refresh((Entity) ((Entity) ((Entity) getRoot().children[9]).children[13]).children[1]);
            return;
        case 180:
            ActionHandler.prepare(node);
            CollisionBody.refresh((Entity) ((Entity) ((Entity) getRoot().children[9]).children[13]).children[1]);
         return;
      case 186:
         {
                Entity loaded = MapCell.createChild(65538, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 232:
         {
                Entity settings = (Entity) ActionHandler.getOwner(node).children[2];
            // Copies three ints from the owner's settings array into the entry of children[26]
            // that the owner's values[0] selects.
            for(int index = 0; index < 3; index++) {
                    ((int[]) ((Entity[]) node.children[26])[ActionHandler.getOwner(node).values[0]].children[0])[index] = ((int[]) settings.children[0])[index];
                }
                ActionHandler.prepare(node);
            return;
         }
      case 233:
         {
            // Unlike case 94, this always reloads the animation child, whatever it held before.
            node.flags[1] = 1;
                Entity memory = (Entity) ((Entity) getRoot().children[9]).children[7];
                Entity loaded = MapCell.createChild(EntityTicker.animationId(node.values[1]), memory);
            node.children[4] = loaded;
            return;
         }
      case 254:
         {
                Entity loaded = MapCell.createChild(688149, (Entity) ((Entity) getRoot().children[9]).children[7]);
            node.children[1] = loaded;
            return;
         }
      default:
            CollisionBody.init(node);
         return;
      }
   }

   public static void setEnabled(boolean toEnable) {
      // Shows or hides the child at root children[9].children[5].children[3].
        ActionHandler.setVisible(toEnable, (Entity) ((Entity) ((Entity) getRoot().children[9]).children[5]).children[3]);
    }

    public static void resetObject(Entity node) {
        // Returns a node to starting values according to its type. The default clears values 0 to 2
        // and calls MapCell.clear.
      switch(node.type) {
      case 55:
         node.status = 1;
         node.values[2] = 0;
         // Fills the triangular table in children[14], where row r gets r+1 entries. For example,
         // values[0] = 3 writes 1 + 2 + 3 = 6 cells.
         for(int row = 0; row < node.values[0]; row++) {
            for(int col = 0; col < row + 1; col++) {
               if(row <= 0 && col != 0) {
                  ((int[][]) node.children[14])[row][col] = Integer.MAX_VALUE;
               } else {
                  ((int[][]) node.children[14])[row][col] = -65536;
               }
            }
         }
         // Resets all 16 positions to zero position and offset, hidden and not moving, so the
         // array must hold at least 16 entries.
         for(int index = 0; index < 16; index++) {
                MapCell cell = ((MapCell[]) ((Entity) ((Entity) node.children[10]).children[5]).children[0])[index];
                CollisionBody.setPosition(0, 0, 0, cell);
                setRange(0, 0, 0, cell);
                cell.dirty = false;
                cell.moved = false;
            }
            // Recursing into children[11] applies the reset branch for that child's own type as well.
            resetObject((Entity) node.children[11]);
         return;
      case 65:
         node.values[5] = 0;
         node.values[6] = 0;
         node.children[0] = null;
         node.values[3] = 0;
         node.values[4] = 0;
         return;
      case 68:
         for(int index = 0; index < 3; index++) {
            ((int[]) node.children[2])[index] = 0;
            ((int[]) node.children[1])[index] = 0;
            ((int[]) node.children[3])[index] = 0;
            ((int[]) node.children[5])[index] = 0;
            ((int[]) node.children[6])[index] = 0;
            ((int[]) node.children[4])[index] = 0;
         }
         // Zeroes the 3x3 matrix in children[8] and sets each of the three entries in children[7]
         // to -1.
         for(int row = 0; row < 3; row++) {
            for(int col = 0; col < 3; col++) {
               ((int[][]) node.children[8])[row][col] = 0;
            }
            ((int[]) node.children[7])[row] = -1;
         }
         for(int index = 0; index < 12; index++) {
            ((int[]) node.children[0])[index] = 0;
         }
         node.values[0] = 0;
         node.status = 0;
         node.level = 0;
         return;
      case 112:
            if(node.children[5] != null) {
                Entity first = EntityTicker.getItem(0, (Entity) node.children[5]);
            // If the first item is smaller than the container, the frame is centred: sizes 100 and
            // 60 give (100 - 60) / 2 = 20, and start follows only if flags[2] is nonzero.
            // Otherwise the frame takes the container's full size, and start always follows.
                if(CollisionBody.getLimit(first) < CollisionBody.getLimit((Entity) node.children[5])) {
                    updateFrame((short) ((CollisionBody.getLimit((Entity) node.children[5]) - CollisionBody.getLimit(first)) / 2), node);
                    if(node.flags[2] != 0) {
                        CollisionBody.start(node);
                  return;
               }
            } else {
                    updateFrame(CollisionBody.getLimit((Entity) node.children[5]), node);
                    CollisionBody.start(node);
                }
            }
         return;
      case 117:
         {
                MapCell.destroy(node);
                EntityTicker.clear(node);
                node.values[2] = 0;
                node.values[1] = 0;
                CollisionBody handle1 = (CollisionBody) node.children[1];
            // The three handles in children[1], [2] and [0] all get this same w and zero x, y and
            // z.
            handle1.w = 268435456;
            handle1.x = 0;
            handle1.y = 0;
            handle1.z = 0;
                CollisionBody handle2 = (CollisionBody) node.children[2];
            handle2.w = 268435456;
            handle2.x = 0;
            handle2.y = 0;
            handle2.z = 0;
                CollisionBody handle0 = (CollisionBody) node.children[0];
            handle0.w = 268435456;
            handle0.x = 0;
            handle0.y = 0;
            handle0.z = 0;
            node.status = 1;
            return;
         }
      case 147:
            resetObject((Entity) node.children[1]);
         return;
      case 203:
         // Sets level, step and ready to 1 and mode and values[0] to 0, then calls
            // CollisionBody.setGcAfterLoad(true).
         node.level = 1;
         node.mode = 0;
         node.step = 1;
         node.values[0] = 0;
         node.ready = 1;
            CollisionBody.setGcAfterLoad(true);
         return;
      case 213:
         for(int index = 0; index < 16; index++) {
                ((Entity[]) node.children[0])[index].status = 0;
            }
         return;
      case 217:
         node.status = 0;
         node.values[0] = -1;
         // Each of the 18 entries is set to 18, so the array must hold at least that many.
         for(int index = 0; index < 18; index++) {
            ((int[]) node.children[1])[index] = 18;
         }
         return;
      case 244:
            ((Entity) node.children[3]).status = 0;
            ((Entity) node.children[3]).values[3] = 0;
         return;
      case 251:
         // This type is reset entirely by MapCell.reset.
            MapCell.reset(node);
         return;
      default:
         node.values[1] = -1;
         node.values[2] = -1;
         node.values[0] = 0;
            MapCell.clearTables(node);
         return;
      }
   }

    public static void initOnce(Entity node) {
      // Sets fixed starting values and gives children[4] and children[3] fresh Node(47) instances.
      // Calling it again replaces those children instead of reusing them.
      node.values[1] = 79;
      node.values[4] = 0;
      node.values[0] = 0;
      node.values[3] = 0;
        Entity first = new Entity(47);
        node.children[4] = first;
        Entity second = new Entity(47);
        node.children[3] = second;
    }

    // Writes a node to the stream; the layout depends on the node's type code.
    public static void writeBlock(Entity stream, Entity node)
    {
        // Each case writes a fixed sequence, and the order of writes is the stream format, so any
        // change must be matched wherever the stream is read.
        switch(node.type)
        {
        case 251:
            MapCell.writeBoolean(node.f1 != 0, stream);
            // The label comes from refs[3]. When it is six or more long, padding is zero or
            // negative and the loop never runs; a length of 4 appends the bytes of "0" twice to
            // padded.
            SceneState label = (SceneState)node.refs[3];
            int labelLength = MapCell.cStringLength(label.data);
            int padding = 6 - labelLength;
            SceneState padded = new SceneState(label);
            for(int n = 0; n < padding; n++)
                appendBytes(MapCell.fromString("0").data, padded);

            // Both the label's own length and the padded length are written, so the two can be
            // told apart.
            ActionHandler.writeInt(labelLength, stream);
            int paddedLength = MapCell.cStringLength(padded.data);
            ActionHandler.writeInt(paddedLength, stream);
            // Each byte goes out as a short word; the cast sign-extends, so a byte of -1 becomes
            // the word -1.
            for(int n = 0; n < paddedLength; n++)
                setWord((short)padded.data[n], stream);

            // Values are written in the order 0, 2, 7, 1, 5 as bytes, keeping only their low 8
            // bits, then 3 and 6 as full ints.
            ActionHandler.writeByte((byte)node.values[0], stream);
            ActionHandler.writeByte((byte)node.values[2], stream);
            ActionHandler.writeByte((byte)node.values[7], stream);
            ActionHandler.writeByte((byte)node.values[1], stream);
            ActionHandler.writeByte((byte)node.values[5], stream);
            ActionHandler.writeInt(node.values[3], stream);
            ActionHandler.writeInt(node.values[6], stream);
            Object unused = null;
            // A constant byte 1 always precedes the four flag and int pairs.
            ActionHandler.writeByte((byte)1, stream);
            // refs[0] must be a boolean array and refs[4] an int array, each with at least four
            // entries; they are interleaved pair by pair.
            for(int n = 0; n < 4; n++)
            {
                MapCell.writeBoolean(((boolean[])node.refs[0])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[4])[n], stream);
            }

            // The child in refs[2] is written before this block is closed, so it must be non-null;
            // writeBlock reads its type at once.
            writeBlock(stream, (Entity)node.refs[2]);
            MapCell.endBlock(true, stream);
            break;

        case 147:
            // Only the two children in refs[1] and refs[3] are stored for this type, in that
            // order.
            writeBlock(stream, (Entity)node.refs[1]);
            writeBlock(stream, (Entity)node.refs[3]);
            MapCell.endBlock(true, stream);
            break;

        case 68: // 'D'
            // Six int arrays, each at least three long, are interleaved per index in the ref order
            // 2, 1, 3, 5, 6, 4.
            for(int n = 0; n < 3; n++)
            {
                ActionHandler.writeInt(((int[])node.refs[2])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[1])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[3])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[5])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[6])[n], stream);
                ActionHandler.writeInt(((int[])node.refs[4])[n], stream);
            }

            // Each row of the 3x3 array in refs[8] is followed by refs[7] at that row, giving
            // twelve ints in row-major order with an extra fourth column.
            for(int row = 0; row < 3; row++)
            {
                for(int col = 0; col < 3; col++)
                    ActionHandler.writeInt(((int[][])node.refs[8])[row][col], stream);

                ActionHandler.writeInt(((int[])node.refs[7])[row], stream);
            }

            // refs[0] must hold at least twelve ints.
            for(int n = 0; n < 12; n++)
                ActionHandler.writeInt(((int[])node.refs[0])[n], stream);

            ActionHandler.writeInt(node.values[0], stream);
            MapCell.writeBoolean(node.f1 != 0, stream);
            MapCell.writeBoolean(node.h != 0, stream);
            MapCell.endBlock(true, stream);
            break;

        case 105: // 'i'
            ActionHandler.writeByte((byte)node.values[1], stream);
            MapCell.serializeNode(stream, (Entity)node.refs[0]);
            MapCell.endBlock(true, stream);
            break;

        case 175:
            // The mask is applied before bit 0x8000000 of values[1] is tested, so the written flag
            // reflects the state after applyMask. Unlike most cases this one does not call
            // MapCell.endBlock.
            EntityTicker.applyMask(33554432, node);
            int flag;
            if((node.values[1] & 0x8000000) != 0)
                flag = 1;
            else
                flag = 0;
            ActionHandler.writeInt(flag, stream);
            // The byte count comes from ActionHandler.arrayLength(node), not from the array length in
            // refs[0].
            CollisionBody.writeBytes((byte[])node.refs[0], ActionHandler.arrayLength(node), stream);
            // values[1] is replaced by whatever setMask returns for mask 67108864 with false,
            // after the bytes are written.
            int masked = CollisionBody.setMask(node.values[1], false, 67108864);
            node.values[1] = masked;
            break;

        case 203:
            // Settings are taken from the shared root's refs[9].refs[13], and the target comes
            // from the EntityTicker in its refs[0].
            Entity settings = (Entity)((Entity)getRoot().refs[9]).refs[13];
            short settingsActive = settings.h;
            Entity target = ((EntityTicker)settings.refs[0]).entity;
            // acquireLock runs before the target's mode is read and before
            // CollisionBody.releaseAudioLock. The level and flags are read only after it.
            acquireLock();
            short targetMode = target.mode;
            CollisionBody.releaseAudioLock();
            short level = CollisionBody.getLevel();
            boolean levelFlag = ActionHandler.toFlag(CollisionBody.getFlags());
            MapCell.writeBoolean(settingsActive != 0, stream);
            setWord(targetMode, stream);
            // A zero byte, a false flag and two zero words are written every time, keeping the
            // record length fixed.
            ActionHandler.writeByte((byte)0, stream);
            MapCell.writeBoolean(false, stream);
            setWord((short)0, stream);
            writeShort((short)0, stream);
            MapCell.writeBoolean(levelFlag, stream);
            ActionHandler.writeInt(level, stream);
            // Five short fields are written as flags: any nonzero value becomes true.
            MapCell.writeBoolean(node.mode != 0, stream);
            MapCell.writeBoolean(node.w != 0, stream);
            MapCell.writeBoolean(node.f1 != 0, stream);
            MapCell.writeBoolean(node.h != 0, stream);
            MapCell.writeBoolean(node.x != 0, stream);
            // values[0] is cut to a short word.
            setWord((short)node.values[0], stream);
            MapCell.endBlock(true, stream);
            break;

        default:
            // The fallback writes the low byte of the first three ints in refs[0] and does not
            // close a block.
            for(int n = 0; n < 3; n++)
                ActionHandler.writeByte((byte)((int[])node.refs[0])[n], stream);

            break;
        }
    }

    public static void releaseSlot(Entity entry, Entity owner)
    {
        // values[0] of the entry is both the lookup key for MapCell.findById and the index into
        // owner's refs[5] array.
        int index = entry.values[0];
        Entity slotEntity = MapCell.findById(index, owner);
        // Nothing is released unless the looked-up entity passes isDirty and owner's slot at that
        // index still holds this very entry, compared by identity, so an entry that no longer
        // occupies the slot leaves it untouched.
        if(!isDirty(slotEntity) || entry != ((Entity[])owner.refs[5])[index])
            return;
        // The slot entity is released first and then the owner's array slot is cleared.
        release(slotEntity);
        ((Entity[])owner.refs[5])[index] = null;
    }

    // Fills a 4x4 fixed-point rotation matrix from a quaternion.
    public static void buildMatrix(Entity matrix, int shift, CollisionBody rotation)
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
                EntityTicker.detach((Entity)vector.elementAt(i), list);

    }

    // Places the target where the segment between the two points crosses the wall's line.
    public static boolean snapToEdge(int x1, int z1, int x2, int z2, MapCell wall, MapCell target, Entity scene)
    {
        // The bounds come from resolving the shared root's refs[9].refs[8], then taking refs[5] of
        // the result.
        Entity bounds = (Entity)EntityTicker.resolve((Entity)((Entity)getRoot().refs[9]).refs[8]).refs[5];
        int side = wall.kind;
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
            EntityTicker.setPosition(hitX, 2327, hitZ, target);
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
            int header = EntityTicker.readInt(stream);
            node.values[1] = header;
            for(int i = 0; i < 16; i++)
            {
                // refs[0] must hold 16 non-null parts, and each part's existing rotation object is
                // overwritten in place.
                MapCell part = ((MapCell[])node.refs[0])[i];
                part.attributes = EntityTicker.readInt(stream);
                int px = EntityTicker.readInt(stream);
                int py = EntityTicker.readInt(stream);
                int pz = EntityTicker.readInt(stream);
                EntityTicker.setPosition(px, py, pz, part);
                int rw = EntityTicker.readInt(stream);
                int rx = EntityTicker.readInt(stream);
                int ry = EntityTicker.readInt(stream);
                int rz = EntityTicker.readInt(stream);
                CollisionBody partRotation = part.transform;
                partRotation.w = rw;
                partRotation.x = rx;
                partRotation.y = ry;
                partRotation.z = rz;
                // The ninth int of each part is read only to advance the stream.
                EntityTicker.readInt(stream);
            }

            int footer = EntityTicker.readInt(stream);
            node.values[0] = footer;
            break;

        case 117:
            // status is set to 1 before anything is read, whatever the stream holds.
            node.f1 = 1;
            int range = EntityTicker.readFixed(stream);
            node.values[3] = range;
            // Only a byte equal to 1 gives 1; any other byte gives 0.
            node.x = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            node.h = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            // Rotations are read in the ref order 1, 2, 0, which differs from their index order.
            CollisionBody rotations[] = new CollisionBody[3];
            rotations[0] = (CollisionBody)node.refs[1];
            rotations[1] = (CollisionBody)node.refs[2];
            rotations[2] = (CollisionBody)node.refs[0];
            for(int i = 0; i < 3; i++)
            {
                int qw = EntityTicker.readInt(stream);
                int qx = EntityTicker.readInt(stream);
                int qy = EntityTicker.readInt(stream);
                int qz = EntityTicker.readInt(stream);
                CollisionBody rotation = rotations[i];
                rotation.w = qw;
                rotation.x = qx;
                rotation.y = qy;
                rotation.z = qz;
            }

            Entity position = (Entity)node.refs[3];
            // Java evaluates arguments left to right, so the three fixed values are consumed in x,
            // y, z order before being assigned into refs[3].
            CollisionBody.assign(new Entity(EntityTicker.readFixed(stream), EntityTicker.readFixed(stream), EntityTicker.readFixed(stream), 58), position);
            // The last four fixed values fill values 4, 5, 2 and 1 in that order.
            node.values[4] = EntityTicker.readFixed(stream);
            node.values[5] = EntityTicker.readFixed(stream);
            node.values[2] = EntityTicker.readFixed(stream);
            node.values[1] = EntityTicker.readFixed(stream);
            break;

        case 123: // '{'
            // Bytes and ints are mixed here; each field's width must match how it was written.
            node.values[9] = ActionHandler.readByte(stream);
            node.values[10] = ActionHandler.readByte(stream);
            node.values[3] = EntityTicker.readInt(stream);
            node.w = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            node.x = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            node.values[6] = EntityTicker.readInt(stream);
            node.f2 = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            node.values[8] = ActionHandler.readByte(stream);
            node.values[7] = EntityTicker.readInt(stream);
            break;

        case 243:
            node.values[6] = EntityTicker.readInt(stream);
            node.values[9] = EntityTicker.readInt(stream);
            node.h = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            // The selected index is read before the children. The child count comes from
            // values[7], not from the stream, and refs[4] must have at least that many entries;
            // selected must be a valid index into refs[4].
            int selected = EntityTicker.readInt(stream);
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
            byte value = ActionHandler.readByte(stream);
            node.values[0] = value;
            node.f1 = (short)(ActionHandler.readByte(stream) != 1 ? 0 : 1);
            readNode(stream, (Entity)node.refs[0]);
            break;
        }
    }

    /**
     * Names of the record stores, read from data (takeStoreName): entry 0 keeps the progress and
     * the settings, 1 the match in progress.
     */
    public static SceneState[] storeNames = new SceneState[0];

    /**
     * Package of the data resource whose objects are the record store names, in store order.
     */
    public static final int STORE_NAMES_PACKAGE = 2;

    /**
     * Takes the next record store name from data. Once both names are known the saved settings
     * and the match in progress are read back (loadSettings, loadMatch).
     */
    public static void takeStoreName(SceneState name) {
        SceneState[] names = new SceneState[storeNames.length + 1];
        System.arraycopy(storeNames, 0, names, 0, storeNames.length);
        names[storeNames.length] = name;
        storeNames = names;
        if (storeNames.length == 2) {
            loadSettings();
            loadMatch();
        }
    }

    /**
     * At start: reads the store names package of the screen's catalog (loading it now when the
     * pending loads have not, as EntityTicker.openPage does) and hands each name to takeStoreName,
     * which then reads the saved settings and match back.
     */
    public static void loadStoreNames() {
        storeNames = new SceneState[0];
        Entity catalog = (Entity) ((Entity) getRoot().refs[9]).refs[7];
        Entity loader = (Entity) MapCell.findById(STORE_NAMES_PACKAGE << 16, catalog).refs[0];
        if (!isDirty(loader)) {
            ActionHandler.loadData(loader);
        }
        Object[] names = (Object[]) loader.refs[3];
        for (int i = 0; i < names.length; i++) {
            takeStoreName((SceneState) names[i]);
        }
    }

    /**
     * Saves the settings and the match in progress, when the application pauses or exits.
     */
    public static void saveAll() {
        saveSettings();
        saveMatch();
    }

    /**
     * Saves block in record store number store: a record stream (kind 71) is opened for writing,
     * writeBlock writes the block after the 4-byte header and flush puts the CRC32 of the payload
     * in front and saves it over the store's last record. With no block the record is the header
     * alone, which openSaved does not use. Nothing is saved while the store has no name.
     */
    public static void saveRecord(int store, Entity block) {
        if (store >= storeNames.length) {
            return;
        }
        Entity stream = new Entity(71);
        openRecord(storeNames[store], (byte) 1, 64, true, stream);
        if (block != null) {
            writeBlock(stream, block);
        }
        flush(stream);
    }

    /**
     * Opens the last record of record store number store for reading (a kind-71 record stream
     * after its 4-byte header), or returns null when the store has no name, no record, or a
     * record whose CRC32 does not match its payload (openRecord's valid flag f_2).
     */
    public static Entity openSaved(int store) {
        if (store >= storeNames.length) {
            return null;
        }
        Entity stream = new Entity(71);
        openRecord(storeNames[store], (byte) 0, 0, false, stream);
        return stream.f_2 != 0 ? stream : null;
    }

    /**
     * What store 0 keeps: the code's kind-147 pair of the progress table (hub refs[9], kind 68,
     * in refs[1]) and the settings (hub refs[15], kind 203, in refs[3]).
     */
    public static Entity progressAndSettings() {
        Entity hub = (Entity) getRoot().refs[9];
        Entity pair = new Entity(147);
        pair.refs[1] = hub.refs[9];
        pair.refs[3] = hub.refs[15];
        return pair;
    }

    /**
     * Saves the progress and the settings (progressAndSettings) in store 0. It runs when a setting
     * changes and when the application pauses or exits.
     */
    public static void saveSettings() {
        saveRecord(0, progressAndSettings());
    }

    /**
     * Reads the saved progress and settings back into the hub (refs[9], refs[15]); returns whether
     * a valid record was there.
     */
    public static boolean loadSettings() {
        Entity stream = openSaved(0);
        if (stream == null) {
            return false;
        }
        readBlock(stream, progressAndSettings());
        return true;
    }

    /**
     * Saves a snapshot of the match in progress: the hub's match holder (refs[8], kind 105: the
     * game type, then the match through MapCell.serializeNode). Without a match (kind 243) the
     * record is emptied, so no finished match is read back.
     */
    public static void saveMatch() {
        Entity holder = (Entity) ((Entity) getRoot().refs[9]).refs[8];
        saveRecord(1, ((Entity) holder.refs[0]).kind == 243 ? holder : null);
    }

    /**
     * At the match's end: the match leaves the hub's holder, which keeps a plain record in its
     * mode for the next match instead, and its saved snapshot is emptied.
     */
    public static void endMatch() {
        Entity holder = (Entity) ((Entity) getRoot().refs[9]).refs[8];
        holder.refs[0] = new Entity(((Entity) holder.refs[0]).mode, 1);
        saveMatch();
    }

    /**
     * Reads a saved match snapshot back: with no match in the holder yet one of the saved game
     * type (the first payload byte) is built by newMatch, then readBlock restores it. Returns
     * whether a valid snapshot was there.
     */
    public static boolean loadMatch() {
        Entity stream = openSaved(1);
        if (stream == null) {
            return false;
        }
        Entity holder = (Entity) ((Entity) getRoot().refs[9]).refs[8];
        if (((Entity) holder.refs[0]).kind != 243) {
            newMatch(((byte[]) stream.refs[0])[stream.ints[1]]);
        }
        readBlock(stream, holder);
        return true;
    }

    /**
     * Reads a node back from the stream in the layout writeBlock writes it (kinds 251, 147, 68,
     * 105, 175, 203 and the default); the match snapshot under a kind-105 holder is read by
     * readNode.
     */
    public static void readBlock(Entity stream, Entity node) {
        switch (node.type) {
        case 251: {
            node.f1 = (short) (readBoolean(stream) ? 1 : 0);
            int labelLength = EntityTicker.readInt(stream);
            int paddedLength = EntityTicker.readInt(stream);
            byte[] padded = new byte[paddedLength];
            for (int n = 0; n < paddedLength; n++) {
                padded[n] = (byte) EntityTicker.readShort(stream);
            }
            // The label is the padded text cut back to its own length.
            SceneState label = new SceneState();
            assign(padded, 0, labelLength, label);
            node.refs[3] = label;
            node.values[0] = ActionHandler.readByte(stream);
            node.values[2] = ActionHandler.readByte(stream);
            node.values[7] = ActionHandler.readByte(stream);
            node.values[1] = ActionHandler.readByte(stream);
            node.values[5] = ActionHandler.readByte(stream);
            node.values[3] = EntityTicker.readInt(stream);
            node.values[6] = EntityTicker.readInt(stream);
            ActionHandler.readByte(stream);
            for (int n = 0; n < 4; n++) {
                ((boolean[]) node.refs[0])[n] = readBoolean(stream);
                ((int[]) node.refs[4])[n] = EntityTicker.readInt(stream);
            }
            readBlock(stream, (Entity) node.refs[2]);
            break;
        }
        case 147:
            readBlock(stream, (Entity) node.refs[1]);
            readBlock(stream, (Entity) node.refs[3]);
            break;
        case 68:
            for (int n = 0; n < 3; n++) {
                ((int[]) node.refs[2])[n] = EntityTicker.readInt(stream);
                ((int[]) node.refs[1])[n] = EntityTicker.readInt(stream);
                ((int[]) node.refs[3])[n] = EntityTicker.readInt(stream);
                ((int[]) node.refs[5])[n] = EntityTicker.readInt(stream);
                ((int[]) node.refs[6])[n] = EntityTicker.readInt(stream);
                ((int[]) node.refs[4])[n] = EntityTicker.readInt(stream);
            }
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    ((int[][]) node.refs[8])[row][col] = EntityTicker.readInt(stream);
                }
                ((int[]) node.refs[7])[row] = EntityTicker.readInt(stream);
            }
            for (int n = 0; n < 12; n++) {
                ((int[]) node.refs[0])[n] = EntityTicker.readInt(stream);
            }
            node.values[0] = EntityTicker.readInt(stream);
            node.f1 = (short) (readBoolean(stream) ? 1 : 0);
            node.h = (short) (readBoolean(stream) ? 1 : 0);
            break;
        case 105:
            node.values[1] = ActionHandler.readByte(stream);
            readNode(stream, (Entity) node.refs[0]);
            break;
        case 175: {
            // The block's flag (bit 0x8000000) and its bytes; what was read is saved, so the
            // changed bit 1 << 26 is clear.
            boolean flag = EntityTicker.readInt(stream) != 0;
            node.values[1] = CollisionBody.setMask(node.values[1], flag, 0x8000000);
            int length = ActionHandler.arrayLength(node);
            for (int n = 0; n < length; n++) {
                ((byte[]) node.refs[0])[n] = ActionHandler.readByte(stream);
            }
            node.values[1] = CollisionBody.setMask(node.values[1], false, 67108864);
            break;
        }
        case 203: {
            Entity settings = (Entity) ((Entity) getRoot().refs[9]).refs[13];
            EntityTicker.setEnabled(readBoolean(stream), settings);
            ((EntityTicker) settings.refs[0]).entity.mode = EntityTicker.readShort(stream);
            // The fixed zero byte, false flag and two zero words.
            ActionHandler.readByte(stream);
            ActionHandler.readByte(stream);
            EntityTicker.readShort(stream);
            EntityTicker.readShort(stream);
            Entity state = getState();
            state.ints[5] = readBoolean(stream) ? 1 : 0;
            state.level = (short) EntityTicker.readInt(stream);
            node.mode = (short) (readBoolean(stream) ? 1 : 0);
            node.w = (short) (readBoolean(stream) ? 1 : 0);
            node.f1 = (short) (readBoolean(stream) ? 1 : 0);
            node.h = (short) (readBoolean(stream) ? 1 : 0);
            node.x = (short) (readBoolean(stream) ? 1 : 0);
            node.values[0] = EntityTicker.readShort(stream);
            break;
        }
        default:
            for (int n = 0; n < 3; n++) {
                ((int[]) node.refs[0])[n] = ActionHandler.readByte(stream);
            }
            break;
        }
    }

    public static boolean isDirty(Entity item)
    {
        // Many cases defer to a child in refs and return false when that child is null; types not
        // listed fall back to CollisionBody.isDone.
        switch(item.type)
        {
        default:
            return CollisionBody.isDone(item);

        case 38: // '&'
            if((Entity)item.refs[0] != null && isDirty((Entity)item.refs[0]))
                return true;
            else
                return false;

        case 25: // '\031'
        case 110: // 'n'
        case 223:
            return MapCell.isSceneReady(item);

        case 154:
        case 232:
        case 31: // '\037'
        case 121: // 'y'
            return MapCell.isPageReady(item);

        case 160:
        case 240:
            // Types 160 and 240 also require Slot.isReady on the shared selection found at the
            // root's refs[9].refs[13].refs[1].
            if(CollisionBody.isDone(item) && ActionHandler.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 146:
            return isReadyEntity(item);

        case 180:
            if(MapCell.isPageReady(item) && ActionHandler.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 126:
            Entity world = CollisionBody.getRoot();
            // Type 126 first requires every child below refs[14].values[7] to map to a valid entry
            // in the world; the first invalid one returns false.
            for(int i = 0; i < ((Entity)item.refs[14]).values[7]; i++)
                if(!CollisionBody.isValidEntry(MapCell.findById(getChild(i, item).values[0], world)))
                    return false;

            // After that, the item must be flagged, its refs[11] must pass isDirty, and the shared
            // selection's refs[0] must be non-null and pass isDirty.
            if(MapCell.isSceneReady(item) && isDirty((Entity)item.refs[11]))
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
            if(MapCell.isSceneReady(item) && ActionHandler.isReady((Entity)((Entity)((Entity)getRoot().refs[9]).refs[13]).refs[1]))
                return true;
            else
                return false;

        case 94: // '^'
            if(MapCell.checkReady(item) && MapCell.areMessagesReady(item))
                return true;
            else
                return false;

        case 85: // 'U'
            // Only the low byte of status is compared with 6.
            if((byte)item.stage == 6)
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
            return MapCell.checkReady(item);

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

    public static SceneState substring(int start, int count, SceneState source)
    {
        // A start at or past the end gives an empty instance. A negative or oversized count is
        // clamped to what remains: length 10, start 7, count 5 gives count 3.
        int length = MapCell.cStringLength(source.data);
        if(start >= length)
            return new SceneState();
        int remaining = length - start;
        if(count < 0 || count > remaining)
            count = remaining;
        return new SceneState(source, start, count);
    }

    public static short computeAbsoluteX(Entity node)
    {
        // The x is summed up the parent chain in refs[1], subtracting each parent's offset.
        // Example: parent x 10 with offset 3 and child x 4 gives 4 + 10 - 3 = 11. The
        // result is cut to a short.
        Entity parent = (Entity)node.refs[1];
        if(parent != null)
            return (short)((node.x + computeAbsoluteX(parent)) - parent.offset);
        else
            return node.x;
    }

    public static void initDefaults(Entity scene)
    {
        // Every object must exist before the CollisionBody.assign calls below, which fill these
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
        scene.refs[9] = new CollisionBody();
        scene.refs[25] = new Entity(130);
        scene.refs[5] = new Entity(229);
        scene.refs[14] = new Entity(58);
        scene.refs[16] = new Entity(58);
        scene.refs[15] = new Entity(58);
        scene.refs[13] = new Entity(58);
        scene.refs[17] = new Entity(58);
        scene.refs[20] = new Slot();
        scene.refs[18] = new Slot();
        scene.refs[21] = new Slot();
        scene.refs[22] = new Slot();
        scene.refs[23] = new Slot();
        scene.refs[19] = new Slot();
        scene.refs[26] = new SlotTable();
        scene.refs[10] = new Entity(209);
        scene.refs[12] = new Entity(209);
        scene.values[2] = 0;
        new Entity(58);
        // The two corners are combined into an area and assigned into refs[2].
        Entity lower = new Entity(-65536, -49152, 209);
        Entity upper = new Entity(65536, 49152, 209);
        Entity area = new Entity(lower, upper, 153);
        CollisionBody.assign(area, (Entity)scene.refs[2]);
        // These values replace the zeros set earlier in this method.
        scene.values[1] = -3276;
        scene.values[0] = -13107200;
        Entity origin = new Entity(0, 0, 209);
        CollisionBody.assign(origin, (Entity)scene.refs[11]);
        Entity screen = (Entity)scene.refs[24];
        // The default view pose: MapCell's origin and identity rotation.
        Entity defaultPose = new Entity(MapCell.defaultPosition(), MapCell.defaultRotation(), 16, 130);
        CollisionBody.assign(defaultPose, screen);
        Entity unit = new Entity(65536, 65536, 209);
        Entity unitArea = new Entity(origin, unit, 153);
        CollisionBody.assign(unitArea, (Entity)scene.refs[1]);
        // A new kind 143 entity is attached to refs[0].
        CollisionBody.addChild(new Entity(143), (Entity)scene.refs[0]);
    }

    public static boolean isValid(Entity node)
    {
        // True only when active is 0 and values[9] is none of -1, 15 or 16.
        if(node.h == 0 && -1 != node.values[9] && 15 != node.values[9] && 16 != node.values[9])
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
            if(ActionHandler.getSize(source) > 0 && (target instanceof Entity) && ActionHandler.isAncestor(target.type, (short)12))
            {
                if((byte)((short[])((Vector)source.refs[0]).elementAt(0))[1] == 7)
                {
                    used = 1;
                    Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(0));
                    MapCell.attachAt(target, 9, entry);
                    MapCell.setEnabled(true, entry);
                    addEntry(entry, result);
                }
                // The walk moves to refs[1] when it is kind 187, whether or not an entry was
                // consumed; otherwise current stays where it is.
                if((Entity)target.refs[1] != null)
                {
                    Entity child = (Entity)target.refs[1];
                    if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)187))
                        current = (Entity)target.refs[1];
                }
            }
            // Step two attaches the next unused entry to slot 10 when current is kind 99 and the
            // entry's tag is 8. Example: tags [7, 8] on a kind 12 target whose refs[1] is kind 187
            // and kind 99 fill slots 9 and 10.
            if(used < ActionHandler.getSize(source) && (current instanceof Entity) && ActionHandler.isAncestor(current.type, (short)99))
            {
                if((byte)((short[])((Vector)source.refs[0]).elementAt(used))[1] == 8)
                {
                    Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                    used++;
                    MapCell.attachAt(current, 10, entry);
                    MapCell.setEnabled(true, entry);
                    addUnique(entry, result);
                }
                if((Entity)current.refs[1] != null)
                {
                    Entity child = (Entity)current.refs[1];
                    if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)187))
                        current = (Entity)current.refs[1];
                }
            }
            // Step three attaches to slot 11 of a kind 241 node when the next entry's tag is 7;
            // used is not advanced after it.
            if(used < ActionHandler.getSize(source) && (current instanceof Entity) && ActionHandler.isAncestor(current.type, (short)241) && (byte)((short[])((Vector)source.refs[0]).elementAt(used))[1] == 7)
            {
                Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                MapCell.attachAt(current, 11, entry);
                MapCell.setEnabled(true, entry);
                addUnique(entry, result);
            }
            return result;
        }
        Entity result = new Entity(60);
        int used = 0;
        // One source index is used per child of kind 187 or not, so entry i always pairs with
        // child i. Only kind 187 children read the source, which must have an entry at each such
        // index.
        for(int i = 0; i < ActionHandler.getSize((Entity)target.refs[8]); i++)
        {
            Entity child = ((Entity[])((Entity)target.refs[8]).refs[1])[i];
            if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)187))
            {
                Entity entry = new Entity((short[])((Vector)source.refs[0]).elementAt(used));
                used++;
                // The first matching kind picks slot 9, 10 or 11; if none matches, the entry is
                // still enabled and added to the result without being attached.
                if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)12))
                    MapCell.attachAt(child, 9, entry);
                else
                if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)99))
                    MapCell.attachAt(child, 10, entry);
                else
                if((child instanceof Entity) && ActionHandler.isAncestor(child.type, (short)241))
                    MapCell.attachAt(child, 11, entry);
                MapCell.setEnabled(true, entry);
                addUnique(entry, result);
            } else
            {
                used++;
            }
        }

        return result;
    }

    public static void setChanged(boolean flag, Entity node)
    {
        // Only the default types and 107 store the flag in h; types 148, 5, 74 and 124 leave
        // the node untouched.
        switch(node.type)
        {
        default:
            node.h = (short)(flag ? 1 : 0);
            break;

        case 107:
            node.h = (short)(flag ? 1 : 0);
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

    /**
     * Builds a new label by appending strings from the SceneState[] table at entity.j[15]; the
     * choice of strings depends on the root value and level of entity.j[14]. Example: stats 1,
     * level 0, meta.e[0] 1 and root flag e[5] 0 appends the name string, then entry 23, then entry
     * 2.
     */
    public static SceneState buildLabel(Entity entity) {
        int stats = EntityTicker.matchMode((Entity) entity.j[14]);
        int level = getLevel((Entity) entity.j[14]);
        Entity meta = (Entity) ((Entity) entity.j[14]).j[3];
        SceneState s = new SceneState();
        // The name prefix and entry 23 are written for every state except 2 and 3, so state 3
        // skips the prefix and continues with the level text.
        if (stats != 2 && stats != 3) {
            appendBytes(ActionHandler.getStringAt(CollisionBody.getIndex(meta), entity).data, s);
            appendBytes(((SceneState[]) entity.j[15])[23].data, s);
        }
        // State 2 yields only entry 25, with no prefix and no level text.
        if (stats == 2) {
            appendBytes(((SceneState[]) entity.j[15])[25].data, s);
        } else {
            // Levels 0 and 1 pick one entry from meta.e[0]; values 0 and 1 each have two variants,
            // chosen by e[5] of the root's j[2] entity, and every other value falls back to entry
            // 1.
            if (level == 0 || level == 1) {
                int variant = meta.e[0];
                int entry;
                if (variant == 0) {
                    if (((Entity) CollisionBody.getRoot().j[2]).e[5] == 0) {
                        entry = 3;
                    } else {
                        entry = 35;
                    }
                } else if (variant == 1) {
                    if (((Entity) CollisionBody.getRoot().j[2]).e[5] == 0) {
                        entry = 2;
                    } else {
                        entry = 34;
                    }
                } else {
                    entry = 1;
                }
                appendBytes(((SceneState[]) entity.j[15])[entry].data, s);
            } else if (level == 2) {
                appendBytes(((SceneState[]) entity.j[15])[4].data, s);
                appendBytes(MapCell.fromString(" ").data, s);
                appendBytes(new SceneState(
                        ((Entity) ((Entity) entity.j[14]).j[6]).e[8]).data, s);
            } else {
                ((Entity) entity.j[18]).i[1] = 1;
                // Levels 4 to 15 map to entries 37 to 48, which is the level plus 33 (level 7
                // gives entry 40); level 3 and levels above 15 append nothing, though the flag on
                // j[18] is still set.
                switch (level) {
                    case 4:
                        appendBytes(((SceneState[]) entity.j[15])[37].data, s);
                        break;
                    case 5:
                        appendBytes(((SceneState[]) entity.j[15])[38].data, s);
                        break;
                    case 6:
                        appendBytes(((SceneState[]) entity.j[15])[39].data, s);
                        break;
                    case 7:
                        appendBytes(((SceneState[]) entity.j[15])[40].data, s);
                        break;
                    case 8:
                        appendBytes(((SceneState[]) entity.j[15])[41].data, s);
                        break;
                    case 9:
                        appendBytes(((SceneState[]) entity.j[15])[42].data, s);
                        break;
                    case 10:
                        appendBytes(((SceneState[]) entity.j[15])[43].data, s);
                        break;
                    case 11:
                        appendBytes(((SceneState[]) entity.j[15])[44].data, s);
                        break;
                    case 12:
                        appendBytes(((SceneState[]) entity.j[15])[45].data, s);
                        break;
                    case 13:
                        appendBytes(((SceneState[]) entity.j[15])[46].data, s);
                        break;
                    case 14:
                        appendBytes(((SceneState[]) entity.j[15])[47].data, s);
                        break;
                    case 15:
                        appendBytes(((SceneState[]) entity.j[15])[48].data, s);
                        break;
                }
            }
        }
        return s;
    }

    /**
     * Picks a new facing n for setAnimationState. A delta of 6 draws n straight from
     * randomShort(0, 5); any other delta adds an offset from randomShort(1, 5) and wraps it modulo
     * 6, so delta 4 with offset 3 gives 1.
     */
    public static void turnToward(Entity direction, int delta, Entity node) {
        int n;
        if (6 == delta) {
            n = CollisionBody.randomShort((short) 0, (short) 5);
        } else {
            n = (delta + CollisionBody.randomShort((short) 1, (short) 5)) % 6;
        }
        Entity child = node;
        // The flag is true when direction is not the entity already linked at node.j[2].
        boolean b = direction != (Entity) child.j[2];
        EntityTicker.setAnimationState(n, b, direction);
    }

    /**
     * Keeps node.j[1] as a list of node.e[0] candidates in ascending priority order, with
     * node.j[0] as the rebuild buffer and node.j[2] holding evicted entries. The new candidate
     * reuses the preallocated entry just past the end of the list. Example: priorities [10, 80]
     * with a new candidate of 70 and no conflicts give [10, 70, 80] and a count of 3.
     */
    public static void insertCandidate(int priority, MapCell cellA, MapCell cellB, int x, int y, int z, Entity node) {
        // Priorities below 66 are clamped to 0, so such a candidate sorts ahead of every positive
        // priority.
        if (priority < 66) {
            priority = 0;
        }
        Entity[] slotArray = (Entity[]) node.j[1];
        // The count doubles as the index of the first unused slot, so the candidate is written in
        // place beyond the live entries and costs no allocation.
        int index = node.e[0];
        Entity candidate = slotArray[index];
        candidate.e[0] = priority;
        candidate.j[2] = cellA;
        candidate.j[1] = cellB;

        Entity target = (Entity) candidate.j[0];
        target.e[0] = x;
        target.e[1] = y;
        target.e[2] = z;

        // With an empty list the candidate already sits at index 0, so only the count has to grow.
        if (node.e[0] == 0) {
            node.e[0]++;
            return;
        }

        int newCount = 0;
        int higherCount = 0;
        boolean alreadyInserted = false;

        // Walks the live entries in order and copies them into j[0] with the candidate placed in
        // its sorted position; an entry that conflicts and has a higher priority is moved to j[2]
        // instead.
        for (int i = 0; i < node.e[0]; i++) {
            Entity current = ((Entity[]) node.j[1])[i];

            // 若候选项已存在则中止
            if ((MapCell) current.j[2] == cellA && (MapCell) current.j[1] == cellB) {
                return;
            }

            // Precedence makes this (isDone(cellA) and an entry touching cellA) or an entry
            // touching cellB; cellA conflicts only when isDone reports it, while cellB always
            // conflicts.
            boolean isInvalidated =
                    CollisionBody.isBall(cellA) && ((MapCell) current.j[2] == cellA || (MapCell) current.j[1] == cellA) ||
                            (MapCell) current.j[2] == cellB || (MapCell) current.j[1] == cellB;

            // A conflicting entry with a lower priority value wins and the candidate is dropped; a
            // higher one is evicted; an equal one is kept with the candidate placed after it.
            if (isInvalidated) {
                if (current.e[0] < priority) {
                    return;
                }
                if (current.e[0] > priority) {
                    // 高优先级项，放入 higher 数组
                    ((Entity[]) node.j[2])[higherCount++] = current;
                    if (!alreadyInserted) {
                        ((Entity[]) node.j[0])[newCount++] = candidate;
                        alreadyInserted = true;
                    }
                } else if (current.e[0] == priority) {
                    // 同优先级：保留当前项，其后插入新候选项
                    ((Entity[]) node.j[0])[newCount++] = current;
                    if (!alreadyInserted) {
                        ((Entity[]) node.j[0])[newCount++] = candidate;
                        alreadyInserted = true;
                    }
                }
            } else {
                // The candidate goes in front of the first non-conflicting entry whose priority is
                // at least its own, so equal priorities end up before older entries in this
                // branch.
                if (current.e[0] >= priority) {
                    if (!alreadyInserted) {
                        ((Entity[]) node.j[0])[newCount++] = candidate;
                        alreadyInserted = true;
                    }
                    ((Entity[]) node.j[0])[newCount++] = current;
                } else {
                    ((Entity[]) node.j[0])[newCount++] = current;
                }
            }
        }

        // 重建 slotArray indices 0..newCount-1
        for (int i = 0; i < newCount; i++) {
            ((Entity[]) node.j[1])[i] = ((Entity[]) node.j[0])[i];
            ((Entity[]) node.j[0])[i] = null;
        }

        // 将 higher entries 追加到 newCount 之后
        for (int i = 0; i < higherCount; i++) {
            ((Entity[]) node.j[1])[newCount + i] = ((Entity[]) node.j[2])[i];
            ((Entity[]) node.j[2])[i] = null;
        }

        // When the candidate was never placed in the loop, it stays in the old end slot and this
        // count of old + 1 still covers it; each eviction shrinks the count, leaving evicted
        // entries past the end for later reuse.
        node.e[0] = node.e[0] + 1 - higherCount;
    }

    /**
     * Pushes parent onto the head of node's chain: node.j[2] is the newest entry, node.j[3] is the
     * first one ever added, and each entry's j[0] points to the entry added after it, so the
     * head's link is null.
     */
    public static void appendChild(Entity parent, Entity node) {
        Entity c = (Entity) node.j[2];
        parent.j[0] = null;
        if (c != null) {
            c.j[0] = parent;
        } else {
            // Only an empty chain sets the oldest-entry link, so node.j[3] keeps the first entry
            // from then on.
            node.j[3] = parent;
        }
        node.j[2] = parent;
        EntityTicker.dispatchKind(parent);
    }

    /**
     * Draws the scene of node into its own offscreen buffer with Graphics3D; this runs only when
     * node.j[7] is present and node.d is nonzero. The buffer is created on the first call and
     * reused after that.
     */
    public static void render(Entity node) {
        if (node.j[7] != null && node.d != 0) {
            copyVector3((int[]) drawContext.j[4]);
            if (node.j[5] == null) {
                ActionHandler lg = new ActionHandler(1);
                node.j[5] = lg;
                EntityTicker.setLowBits(3072, (ActionHandler) node.j[5]);
                short width = CollisionBody.widthOf(node);
                // The buffer width is rounded up to an even number, so a width of 37 gives
                // 38.
                if ((width & 1) == 1) {
                    width++;
                }
                EntityTicker.setImageSize(width, getHeight(node), lg);
            }
            ActionHandler buffer = (ActionHandler) node.j[5];

            int[] size = copyVector3((int[]) drawContext.j[4]);
            Graphics3D g3d = Graphics3D.getInstance();
            Entity root = drawContext;
            // Both early exits happen before bindTarget, so no Graphics3D target is left bound.
            if (root == null) {
                return;
            }
            if (node.j[10] == null) {
                return;
            }
            EntityTicker.setRenderTarget(root, (Entity) node.j[10]);
            Graphics g2d = buffer.image.getGraphics();
            g2d.setClip(0, 0, size[0], size[1]);
            // The depth buffer is enabled only when root.f_2 is nonzero; every bindTarget here
            // must be paired with the releaseTarget at the end, or later renders fail.
            g3d.bindTarget(g2d, root.f_2 != 0, 0);
            if (root.j[2] != null) {
                CollisionBody.clearScreen((Entity) root.j[2]);
            }
            // g_2 requests a single colour-only clear with the colour packed from root.j[5]; it is
            // reset afterwards, so later frames keep the previous contents until it is raised
            // again.
            if (root.g_2 != 0) {
                if (root.j[2] != null) {
                    Entity parent = (Entity) root.j[2];
                    short[] color = (short[]) root.j[5];
                    background.setColorClearEnable(true);
                    background.setDepthClearEnable(false);
                    background.setColor(CollisionBody.packTriplet(color));
                    ((Graphics3D) parent.j[34]).clear(background);
                }
                root.g_2 = 0;
            }
            // With i[2] set, the node at j[12] is taken out of the World for the draw and put back
            // after it, so it does not appear in this image.
            if (node.i[2] != 0) {
                ((World) node.j[14]).removeChild((Node) node.j[12]);
            }
            node.i[3] = 0;
            CollisionBody.setBounds((short) 0, (short) 0, CollisionBody.getLimit(node), getHeight(node), (short) 0, (short) 0, node);
            node.i[3] = 0;
            // With i[2] clear, node.j[10] is simply linked to j[7]; otherwise the node and body
            // are refreshed and the World at j[14] is attached for drawing.
            if (node.i[2] == 0) {
                ActionHandler.linkNodes((Entity) node.j[10], (Entity) node.j[7]);
            } else {
                refreshNode(node);
                MapCell.refreshTree(node);
                if (node.j[7] != null) {
                    ((World) node.j[14]).addChild((Node) node.j[13]);
                }
                ActionHandler.attachWorld((World) node.j[14], (Entity) node.j[10]);
            }
            EntityTicker.releaseBoundTarget(root);
            if (node.i[2] != 0 && (Node) node.j[12] != null) {
                ((World) node.j[14]).addChild((Node) node.j[12]);
            }
            g3d.releaseTarget();
        }
    }

    /**
     * Stores a two-bit value in node.e[7] at the field chosen by owner's index, after clearing
     * that field first. Example: index 2 clears bits 4 and 5, and value 3 then sets 0x30. The
     * value is not masked, so it must be 0 to 3, and the index must be below 16.
     */
    public static void setTwoBitField(Entity owner, int value, Entity node) {
        int index = CollisionBody.getIndex(owner);
        int mask = ~(3 << (2 * index));
        node.e[7] = node.e[7] & mask;
        int shifted = value << (2 * index);
        node.e[7] = node.e[7] | shifted;
    }

    /**
     * Kind 213 only mirrors flag 128 of context onto its first child and returns; every other kind
     * gets bits ORed into node.e[5]. Bits are never cleared here, so earlier state persists unless
     * the caller resets e[5].
     */
    public static void updateFlags(Entity context, Entity node) {
        if (node.k == 213) {
            Entity ent = ((Entity[]) node.j[0])[0];
            ent.f_2 = (short) (CollisionBody.hasFlag(128, context) ? 1 : 0);
            return;
        }

        // Bit 7: the owner can start
        if (MapCell.canStart((Entity) context.j[1])) {
            node.e[5] |= 1 << 7;
        }

        // Bit 9: owner idle, slots 1..3 neither 0 nor 18, and marked with 3
        Entity owner = (Entity) context.j[1];
        // owner and d below are both context.j[1]; the two tests differ only in the slot values
        // they require and in whether boolean slot 9 or the mark test is used.
        if (owner.f_2 == 0 &&
                ((int[]) owner.j[1])[0] == 0 &&
                ((int[]) owner.j[1])[1] != 18 &&
                ((int[]) owner.j[1])[1] != 0 &&
                ((int[]) owner.j[1])[2] != 18 &&
                ((int[]) owner.j[1])[2] != 0 &&
                ((int[]) owner.j[1])[3] != 18 &&
                ((int[]) owner.j[1])[3] != 0 &&
                !((boolean[]) ((Entity) owner.j[0]).j[0])[0] &&
                ((Entity) owner.j[0]).g_2 != 0 &&
                MapCell.isMarked(3, owner)) {
            node.e[5] |= 1 << 9;
        }

        // Bit 8: owner idle with slots 1 and 2 set to 1 and 9, and flag 9 set
        Entity d = (Entity) context.j[1];
        if (d.f_2 == 0 &&
                ((int[]) d.j[1])[0] == 0 &&
                ((int[]) d.j[1])[1] == 1 &&
                ((int[]) d.j[1])[2] == 9 &&
                !((boolean[]) ((Entity) d.j[0]).j[0])[0] &&
                ((Entity) d.j[0]).g_2 != 0 &&
                ((boolean[]) ((Entity) d.j[0]).j[0])[9]) {
            node.e[5] |= 1 << 8;
        }
    }

    /**
     * Decides whether a placement through cell1, cell2 and cell3 is allowed. Distances from
     * computeDelta are in 16.16 fixed point, so 100 * 256 * 256 stands for 100.0.
     */
    public static boolean isPlacementValid(MapCell cell1,
                                           MapCell cell2,
                                           MapCell cell3,
                                           boolean rotate,
                                           Entity node) {
        MapCell otherCell = cell2.enabled;
        boolean isAvailable = true;

        // Already linked: valid only when linked to cell3 without overlap
        if (otherCell != null) {
            if (otherCell != cell3) {
                isAvailable = false;
            } else if (ActionHandler.checkOverlap(cell1, cell2, node)) {
                isAvailable = false;
            }
        } else {
            if (rotate) {
                // The rotated position is written into the scratch cell at node.j[5], and the
                // bounds checks and the later delta read that cell instead of cell3.
                CollisionBody.quarterTurn(cell2, cell3, (MapCell) node.j[5], node);
                Entity root = (Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) getRoot().j[9]).j[8]).j[5];
                boolean outOfBounds = false;
                // The allowed rectangle is q in [e[5], e[3]] and A in [e[6], e[4]] of the primary
                // entity's j[5]; a value on an edge still counts as inside.
                if (((MapCell) node.j[5]).posX < root.e[5]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).posX > root.e[3]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).offsetX < root.e[6]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).offsetX > root.e[4]) {
                    outOfBounds = true;
                }

                if (outOfBounds) {
                    isAvailable = false;
                } else {
                    int delta = MapCell.angleBetween(cell1, (MapCell) node.j[5], cell2, node);
                    boolean isTooSmall;
                    // A rotated placement needs a delta of at least 100.0, while the unrotated
                    // path below needs a delta below 90.0.
                    isTooSmall = delta < 100 * 256 * 256;
                    if (isTooSmall || ActionHandler.checkOverlap(cell1, (MapCell) node.j[5], node)) {
                        isAvailable = false;
                    } else {
                        isAvailable = true;
                    }
                }
            } else {
                boolean isTooLarge;
                int delta = MapCell.angleBetween(cell1, cell2, cell3, node);
                isTooLarge = delta >= 90 * 256 * 256;
                if (isTooLarge || ActionHandler.checkOverlap(cell1, cell2, node)) {
                    isAvailable = false;
                } else {
                    isAvailable = true;
                }
            }

            // Apply overlap check to middle segment as well
            if (isAvailable && ActionHandler.checkOverlap(cell2, cell3, node)) {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    /**
     * Follows j[3] links through kind-23 entities until it reaches another kind, then returns
     * j[24].j[1] of that entity; the chain must end, since each step recurses once.
     */
    public static Entity resolveOwner(Entity context) {
        if (context.k != 23) {
            return (Entity) ((Entity) context.j[24]).j[1];
        } else {
            return resolveOwner((Entity) context.j[3]);
        }
    }

    /**
     * Builds an Image2D from palette bytes (rgb) and per-pixel index bytes (alpha); the texture's
     * own i field must already hold the source row count, because the padding reads it before it
     * is overwritten.
     */
    public static void loadTexture(short width, short height, byte[] alpha, byte[] rgb, ActionHandler texture) {
        // Image2D.RGB; becomes Image2D.RGBA (100) when a colour key is applied
        int format = Image2D.RGB;
        auxBytes = alpha;
        byteBuffer = rgb;
        // With flag 131072 set, the palette is widened from bpp to a_bpp bytes per entry with
        // alpha 255. The first entry that matches the key colour in texture.a is left as all zero
        // bytes, which makes it transparent; later matches stay opaque.
        if ((texture.flags & 131072) != 0) {
            int bpp = CollisionBody.getBytesPerPixel(3072);
            int a_bpp = CollisionBody.getBytesPerPixel(36928);
            byte[] formatTable = new byte[(byteBuffer.length / bpp) * a_bpp];
            boolean foundTransparent = false;
            int index = 0;
            // The loop reads three colour bytes and writes four per entry, so bpp must be at least
            // 3 and a_bpp at least 4.
            for (int j = 0; j < byteBuffer.length; ) {
                byte red = byteBuffer[j];
                byte green = byteBuffer[j + 1];
                byte blue = byteBuffer[j + 2];
                if (!foundTransparent && red == ((byte) texture.shorts[0])
                        && green == ((byte) texture.shorts[1])
                        && blue == ((byte) texture.shorts[2])) {
                    foundTransparent = true;
                } else {
                    formatTable[index] = red;
                    formatTable[index + 1] = green;
                    formatTable[index + 2] = blue;
                    formatTable[index + 3] = (byte) 255;
                }
                j += bpp;
                index += a_bpp;
            }
            byteBuffer = formatTable;
            format = Image2D.RGBA;
        }
        shortBuffer[0] = width;
        shortBuffer[1] = height;
        // shortBuffer must be allocated before this call; it is rounded up in place and gives the
        // final image size.
        EntityTicker.roundUpToPowerOfTwo(shortBuffer);

        short[] resized = shortBuffer;
        boolean isPowerOfTwo = (width & (width - 1)) == 0;
        boolean isPowerOfTwoHeight = (height & (height - 1)) == 0;
        if (!isPowerOfTwo || !isPowerOfTwoHeight) {
            // Searches for a palette index to fill the padding with: the first black entry, which
            // for four-byte entries must also have alpha byte -1 (255).
            int delta = (texture.flags & 131072) != 0 ? 4 : 3;
            int transparentIndex = -1;
            for (int k = 0; k < byteBuffer.length; k += delta) {
                if (byteBuffer[k] == 0 && byteBuffer[k + 1] == 0 && byteBuffer[k + 2] == 0) {
                    if (delta == 3 || (delta == 4 && byteBuffer[k + 3] == -1)) {
                        transparentIndex = k / delta;
                        break;
                    }
                }
            }
            // With no black entry, a full 256-entry palette falls back to index 0; otherwise the
            // palette grows by one entry (zero bytes), and the padding takes its index.
            if (transparentIndex == -1) {
                if ((byteBuffer.length / delta) == 256) {
                    transparentIndex = 0;
                } else {
                    byte[] grown = new byte[byteBuffer.length + delta];
                    for (int k = 0; k < byteBuffer.length; k++) {
                        grown[k] = byteBuffer[k];
                    }
                    transparentIndex = byteBuffer.length / delta;
                    byteBuffer = grown;
                }
            }
            // Pixels are copied row by row from the bottom up, so the source image sits at the
            // bottom-left of the larger image. Example: a 5x3 image padded to 8x4 keeps its 3 rows
            // at the bottom with 3 padding columns on each, and the top row is all padding.
            if (width != resized[0] || height != resized[1]) {
                byte[] padded = new byte[resized[0] * resized[1]];
                int row = (resized[1] - 1) * resized[0];
                int sourceRow = (texture.height - 1) * width;
                for (int y = 0; y < resized[1]; y++) {
                    if (y >= resized[1] - texture.height) {
                        for (int x = 0; x < width; x++) {
                            padded[row + x] = auxBytes[sourceRow + x];
                        }
                        for (int x = width; x < resized[0]; x++) {
                            padded[row + x] = (byte) transparentIndex;
                        }
                        sourceRow -= width;
                    } else {
                        for (int x = 0; x < resized[0]; x++) {
                            padded[row + x] = (byte) transparentIndex;
                        }
                    }
                    row -= resized[0];
                }
                auxBytes = padded;
            }
        }

        texture.width = width;
        texture.height = height;
        // The scratch arrays are cleared after the Image2D is built, so the statics do not keep
        // pixel data alive between calls.
        texture.image2D = new Image2D(format, shortBuffer[0], shortBuffer[1], auxBytes, byteBuffer);
        byteBuffer = null;
        auxBytes = null;
    }

    /**
     * Maps an entity kind to a category number; any kind not listed falls into category 2.
     */
    public static int getKindCategory(Entity e) {
        switch (e.k) {
            case 70:
                return 6;
            case 15:
            case 79:
            case 214:
                return 3;
            case 185:
            case 6:
            case 226:
                return 1;
            case 210:
                return 4;
            default:
                return 2;
        }
    }

    /**
     * Sets up node as a record buffer: j[0] holds the bytes, e[0] the length, e[1] the current
     * position, e[2] the end, e[3] the size, j[2] the store name, h_2 the mode, and f_2 is 1 when
     * the buffer is usable.
     */
    public static void openRecord(SceneState name, byte type, int dataSize, boolean write, Entity node) {
        node.j[1] = new byte[4];
        node.h_2 = type;
        // flush reads the mode as pending: only the write modes 1 and 2 are saved.
        node.pending = type;
        node.e[3] = -1;
        SceneState storeName = new SceneState(name);
        node.j[2] = storeName;
        switch ((byte) node.h_2) {
            case 0:
                // Mode 0 reads: it first sizes the buffer from the last record of the store named
                // by j[2]. Every store error is swallowed and the store is always closed, so a
                // missing or empty store just leaves the size at -1.
                int size = node.e[3];
                if (size < 0) {
                    SceneState stateName = (SceneState) node.j[2];
                    RecordStore store = null;
                    int lastSize = 0;
                    try {
                        String name2 = ActionHandler.toStringFromBytes(stateName);
                        store = RecordStore.openRecordStore(name2, true);
                        int lastIdx = store.getNextRecordID() - 1;
                        lastSize = store.getRecordSize(lastIdx);
                    } catch (Throwable t) {
                    }
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Throwable t2) {
                    }
                    if (lastSize > 0) {
                        node.e[3] = lastSize;
                    }
                }
                node.e[0] = node.e[3];
                if (node.e[0] > 0) {
                    node.j[0] = new byte[node.e[0]];
                }
                if ((byte[]) node.j[0] != null) {
                    // The read result replaces the preallocated array, and the length is taken
                    // from what was actually returned.
                    node.j[0] = EntityTicker.readOrWriteRecord((SceneState) node.j[2], null, 0, false);
                    size = ((byte[]) node.j[0] == null ? -1 : (node.e[0] = ((byte[]) node.j[0]).length));
                    if (size != -1) {
                        node.e[3] = node.e[0];
                        node.e[2] = node.e[0];
                        node.e[1] = ActionHandler.headerSize();
                        // Data longer than the header is checked with a CRC32 over the bytes after
                        // the header, compared with the int read at offset 0; the position is then
                        // set back to the end of the header, and f_2 is 1 only when they match.
                        if (node.e[3] > ActionHandler.headerSize()) {
                            long crc = EntityTicker.computeCrc32((byte[]) node.j[0], ActionHandler.headerSize(),
                                    node.e[2] - ActionHandler.headerSize());
                            int intCrc = (int) crc;
                            node.e[1] = 0;
                            int expected = EntityTicker.readInt(node);
                            node.e[1] = ActionHandler.headerSize();
                            boolean isValid = (intCrc == expected);
                            node.f_2 = isValid ? (short) 1 : (short) 0;
                        } else {
                            node.f_2 = 0;
                        }
                        return;
                    }
                }
                // Reached when the store gave no size or the read returned null, so the buffer is
                // marked unusable.
                node.f_2 = 0;
                break;

            case 1:
            case 2:
                // Modes 1 and 2 reserve the header in front of the payload and place every cursor
                // after it. Example: 20 data bytes with a 4-byte header give a 24-byte buffer and
                // cursors at 4.
                int headerOffset = ActionHandler.headerSize();
                node.e[0] = dataSize + headerOffset;
                node.j[0] = new byte[node.e[0]];
                node.e[3] = headerOffset;
                node.e[1] = headerOffset;
                node.e[2] = headerOffset;
                node.f_2 = 1;
                break;
        }
    }

    /**
     * Creates a kind-173 state entity on rootNode the first time it is called and returns that
     * same entity afterwards.
     */
    public static Entity getState() {
        if ((Entity) rootNode.j[1] == null) {
            Entity root = rootNode;
            Entity state = new Entity(173);
            root.j[1] = state;
        }
        return (Entity) rootNode.j[1];
    }

    /**
     * Sets up bounds and the e[16]/e[17] pair for a mode: type 0 derives e[16] from squareRoot and
     * arcSine, and type 1 uses fixed values. Only type 0 also sets b_2; other types change
     * nothing.
     */
    public static void initMode(byte type, Entity node) {
        if (type == 0) {
            int denominator = (int) (((long) 19661 << 16) / EntityTicker.squareRoot(16, (int) (((long) 393216 * 393216 >> 16) + 5898)));
            int zOffset = EntityTicker.arcSine(16, denominator);
            node.e[17] = 19661;
            node.e[16] = -zOffset;
            Entity minPoint = new Entity(ActionHandler.getOwner((Entity) node.j[37]), 58);
            Entity maxPoint = new Entity(ActionHandler.getOwner((Entity) node.j[36]), 58);
            // The minimum corner goes to node.j[10] and the maximum corner to node.j[9]; initMode
            // writes these through CollisionBody.updateFlags.
            CollisionBody.updateFlags(minPoint, (Entity) node.j[10]);
            CollisionBody.updateFlags(maxPoint, (Entity) node.j[9]);
            node.h_2 = 1;
            EntityTicker.setFlagBits((byte) 0, node);
            node.b_2 = 1;
        } else if (type == 1) {
            node.e[16] = -41749;
            node.e[17] = 65536;
            Entity minPoint = new Entity(-393216, 0, -393216, 58); // (-6,0,-6)
            Entity maxPoint = new Entity(393216, 589824, 393216, 58); // (6,9,6)
            CollisionBody.updateFlags(minPoint, (Entity) node.j[10]);
            CollisionBody.updateFlags(maxPoint, (Entity) node.j[9]);
            node.h_2 = 1;
            EntityTicker.setFlagBits((byte) 0, node);
        }
    }

    /**
     * Runs a kind-specific release or key action; kinds other than 145 and 126 are ignored.
     */
    public static void updateByKind(Entity node) {
        switch (node.k) {
            case 145:
                CollisionBody.sendCommand(-98, (Entity) ((Entity) node.j[9]).j[6]);
                break;
            case 126:
                ActionHandler.handleKey(-9, node);
                break;

        }
    }

    /**
     * Reuses a pooled node when one is free. Once the pool is empty, each call allocates a new
     * kind-58 entity that is never returned to the pool. Example: with freeTop 0, the call
     * returns entities[0], leaves -1, and the next call allocates.
     */
    public static Entity acquireNode(int x, int y, int z) {
        Entity node;
        if (freeTop >= 0) {
            node = entities[freeTop--];
        } else {
            return new Entity(x, y, z, 58);
        }
        node.e[0] = x;
        node.e[1] = y;
        node.e[2] = z;
        return node;
    }

    /**
     * Does nothing when node.h_2 is 0 or the cell under the node's camera fails isBelowThreshold;
     * otherwise it acts by kind, and every kind except 146 releases its slot first.
     */
    public static void dispatchAction(int i1, int i2, Entity node) {
        if (node.h_2 == 0) {
            return;
        }
        Entity root = CollisionBody.getRoot();
        if (!CollisionBody.isBelowThreshold(MapCell.findById(EntityTicker.getCameraNode(node).e[0], root))) {
            return;
        }
        switch (node.k) {
            case 180: {
                clearChild(node);
                Entity table = (Entity) ((Entity) getRoot().j[9]).j[5];
                Entity roots = CollisionBody.getRoot();
                ActionHandler.copyChild((Entity) MapCell.findById(EntityTicker.getCameraNode(node).e[0], roots).j[15], 9, table);
                break;
            }

            case 146: {
                CollisionBody.updateCount(node);
                break;
            }
            case 232: {
                // The current cell's index selects a row of node.j[26], whose first three values
                // are applied to slot entries 2, 3 and 4 and then activated.
                int row = CollisionBody.getIndex(MapCell.findSelected(CollisionBody.getRoot()));
                clearChild(node);
                Entity field = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(2, (Entity) node.j[18]));
                EntityTicker.setWidgetValue((short) ((int[]) ((Entity[]) node.j[26])[row].j[0])[0], false, field);
                field = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(3, (Entity) node.j[18]));
                EntityTicker.setWidgetValue((short) ((int[]) ((Entity[]) node.j[26])[row].j[0])[1], false, field);
                CollisionBody.selectInEntry(2, 0, true, node);
                CollisionBody.selectInEntry(3, 1, true, node);
                field = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(4, (Entity) node.j[18]));
                EntityTicker.setWidgetValue((short) ((int[]) ((Entity[]) node.j[26])[row].j[0])[2], false, field);
                CollisionBody.selectInEntry(4, 2, true, node);
                break;
            }

            default:
                clearChild(node);
                break;
        }
    }

    /**
     * True only when the timer entity at j[20] is not finished and its e[2] count is below 600.
     */
    public static boolean hasLowTimer(Entity entity) {
        Entity ent = (Entity) entity.j[20];
        return !MapCell.isLocked(ent) && ent.e[2] < (30 * 20);
    }

	/**
	 * Ensures the container in entity.refs[0] can hold i items. Kinds 0, 72 and any unlisted kind
	 * hold a Vector. Kind 3 holds an int[]. Kinds 136, 176 and 231 hold Entity[] arrays padded
	 * with new placeholder entities of kinds 140, 152 and 143. If the current size is already at
	 * least i, nothing changes.
	 */
	public static void ensureSlotCapacity(int i, Entity entity) {
		switch (entity.kind) {
		case 0:
			((Vector) entity.refs[0]).ensureCapacity(i);
			break;
		case 3: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			// Small requests grow by the step in ints[0] instead. With size 10 and step 8, a
			// request for 12 gives 18, while a request for 30 stays 30.
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			int arr[] = new int[newSize];

			// Only the first ints[1] entries are carried over, and the rest of the new array stays
			// zero.
			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				arr[h] = ((int[]) entity.refs[0])[h];
			}

			entity.refs[0] = arr;
			break;
		}
		case 72:
			((Vector) entity.refs[0]).ensureCapacity(i);
			break;
		case 136: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity bullet[] = new Entity[newSize];

			// Every slot first gets a fresh placeholder so no entry is null, and the copy below
			// then overwrites the used prefix.
			for (int h = 0; h < newSize; h++) { //将数组补齐
				bullet[h] = new Entity(140);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				bullet[h] = ((Entity[]) entity.refs[0])[h];
			}
			entity.refs[0] = bullet;
			break;
		}
		case 176: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity solid[] = new Entity[newSize];

			for (int h = 0; h < newSize; h++) { //将数组补齐
				solid[h] = new Entity(152);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				solid[h] = ((Entity[]) entity.refs[0])[h];
			}

			entity.refs[0] = solid;
			break;
		}
		case 231: {
			int newSize = i;
			int size = ActionHandler.arrayLength(entity);
			if (size >= i) {
				return;
			}
			if (i - size < entity.ints[0]) {
				newSize = size + entity.ints[0];
			}

			Entity wrapper[] = new Entity[newSize];

			for (int h = 0; h < newSize; h++) { //将数组补齐
				wrapper[h] = new Entity(143);
			}

			for (int h = 0; h < entity.ints[1]; h++) { //对数组进行复制
				wrapper[h] = ((Entity[]) entity.refs[0])[h];
			}

			entity.refs[0] = wrapper;
			break;
		}
		default:
			((Vector) entity.refs[0]).ensureCapacity(i);

		}
	}

	/**
	 * refs[0] keeps the image holder and refs[1] a Texture2D made from its image2D. A null ref
	 * clears both slots, so they never disagree.
	 */
	public static void bindTexture(ActionHandler ref, Entity holder) {
		holder.refs[0] = ref;				//纹理
		if (ref != null) {
			holder.refs[1] = new Texture2D(ref.image2D);
		} else {
			holder.refs[1] = null;
		}
	}

	/**
	 * Computes the cross product e1 × e2 in fixed point into a new entry. Each product is widened
	 * to long and shifted right by shift before subtracting. With shift 16, e1 = (65536,0,0) and
	 * e2 = (0,65536,0) give (0,0,65536).
	 */
	public static Entity crossProduct(Entity e2,int shift, Entity e1) {
        Entity e = MapCell.createEmpty();
		e.ints[0] = (int) ((((long) e1.ints[1]) * e2.ints[2] >> (shift))
				- (((long) e1.ints[2]) * e2.ints[1] >> (shift)));
		e.ints[1] = (int) ((((long) e1.ints[2]) * e2.ints[0] >> (shift))
				- (((long) e1.ints[0]) * e2.ints[2] >> (shift)));
		e.ints[2] = (int) ((((long) e1.ints[0]) * e2.ints[1] >> (shift))
				- (((long) e1.ints[1]) * e2.ints[0] >> (shift)));
		return e;
	}

	/**
	 * Follows ent.refs[2].refs[3] and returns true only when neither the mode check nor the mark
	 * check holds for that node.
	 */
	public static boolean isReadyEntity(Entity ent) {
		Entity entity=((Entity)((Entity) ent.refs[2]).refs[3]);
        if(EntityTicker.isValidMode(entity)||ActionHandler.hasValue(entity)) return false;
        else return true;
    }

	/**
	 * writeDecimal returns how many digits it wrote, so slot 42 gives 2, and fillBytes is then
	 * called with 2 and the remaining 14 of the 16 bytes.
	 */
	public SceneState(int slot) {
		byte[] data = new byte[16];

		int count = ActionHandler.writeDecimal(data, slot);

		fillBytes(data, count, 16 - count, this);

	}

	public static SceneState copyInto(SceneState source, SceneState target) {

		// Only the bytes before the string terminator are passed on, and target is returned so
		// calls can be chained.
		fillBytes(source.data, 0, MapCell.cStringLength(source.data), target);

		return target;
	}

	public static void fillShorts(Entity spec,boolean set, Entity arr) {
		// A two-element scratch array receives the clip offset, which then becomes the source
		// bounds of arr.
		short[] coord = new short[2];
		EntityTicker.computeClipOffset(coord, spec,set, arr);
		EntityTicker.setSourceBounds(coord[0], coord[1], arr);

	}

	public static void createImage(short width, short height, byte data[],
			ActionHandler image) { //创建一个图片
		// The requested size is adjusted in place inside the shared shortBuffer, and later steps
		// use the adjusted size.
		shortBuffer[0] = width;
		shortBuffer[1] = height;
		EntityTicker.adjustImageSize(shortBuffer);
		int nFormat;
		// Bit 0x8000 of the low 16 flag bits selects RGBA, otherwise RGB.
		if ((image.flags & 0xffff & 0x8000) != 0) {
			nFormat = Image2D.RGBA;
		} else {
			nFormat = Image2D.RGB;
		}
		if (data == null) { // 创建一个普通的图片
			image.image2D = new Image2D(nFormat, shortBuffer[0], shortBuffer[1]);
		} else {
			auxBytes = data;
			short[] size = shortBuffer;
			int bytesPerPixel = CollisionBody.getBytesPerPixel(image.flags & 0xffff);
			// image.count2 and image.shorts are read as the source row width and row count, and
			// both are overwritten with width and height at the end.
            int validLength = image.width * bytesPerPixel;
			// A power of two has one set bit, so 64 & 63 is 0 while 48 & 47 is 32.
			boolean isPowerOf_2 = (width & width - 1) == 0
					&& (height & height - 1) == 0;
			if (!isPowerOf_2) {
				int rawStride = size[0] * bytesPerPixel;
				byte[] nearestPow2Data =new byte[size[1] * rawStride];
				// Rows are written from the bottom of the new buffer upward while reading source
				// rows from last to first. With 4 buffer rows and 3 source rows, buffer row 3 is
				// padding and rows 2, 1 and 0 receive source rows 2, 1 and 0.
				int writePos = (size[1] - 1) * rawStride;
                int readPos = (image.height - 1) * validLength;
                for (int i = 0; i < size[1]; i++) {
                    if (i >= size[1] - image.height) {
						for (int j = 0; j < validLength; j++) {
							nearestPow2Data[writePos + j] = auxBytes[readPos + j];
						}
						for (int j = validLength; j < rawStride; j += bytesPerPixel) {
							for (int k = 0; k < bytesPerPixel; k++) {
								// Padding bytes are 0xFF for 4-byte pixels and 0 for other
								// formats.
								nearestPow2Data[writePos + j + k] = bytesPerPixel == 4 ? (byte) 0XFF
										: 0;
							}
						}
						readPos -= validLength;
					} else {
						for (int j = 0; j < rawStride; j += bytesPerPixel) {
							for (int k = 0; k < bytesPerPixel; k++) {
								nearestPow2Data[writePos + j + k] = bytesPerPixel == 4 ? (byte) 0XFF
										: 0;
							}
						}
					}
					writePos -= rawStride;
				}
				auxBytes = nearestPow2Data;
			}
			image.image2D = new Image2D(nFormat, shortBuffer[0],
					shortBuffer[1], auxBytes);
			// The pixel array is dropped as soon as the Image2D is built.
			auxBytes = null; // 释放资源
		}
        image.width = width;
        image.height = height;
    }

	public static void blitRegion(ActionHandler image, short cx, short cy, short dx,
			short dy, short regionX, short regionY, short regionWidth, short regionHeight,
			short destX, short destY, short width, short height, short alpha,
			Entity clip) {
		// The destination rectangle is offset by clip.shorts and intersected with clip.clipX/clipY
		// plus clip.clipW/w as width and height. With left 0 and right 100, a 30-wide draw at
		// 90 shrinks to 10.
		short originX = clip.shorts[0];
		short originY = clip.shorts[1];
		short left = (short) (destX + originX);
		short top = (short) (destY + originY);
        int x1 = clip.clipX + clip.clipW;
        int x2 = left + width;
        int y1 = clip.clipY + clip.w;
        int y2 = top + height;
        if (clip.clipX > left) {
            left = clip.clipX;
        }
        if (clip.clipY > top) {
            top = clip.clipY;
        }
		if (x1 < x2) {
			x2 = x1;
		}
		if (y1 < y2) {
			y2 = y1;
		}
		short clipWidth = (short) (x2 - left);
		short clipHeight = (short) (y2 - top);

		// An empty intersection returns before clip.h is touched.
		if (clipWidth <= 0 || clipHeight <= 0) return;

		int destX1 = left - originX;
		int destX2 = destX1 + clipWidth;
		int destY1 = top - originY;
		int destY2 = destY1 + clipHeight;
		int stepY;

		// 按图块大小平铺绘制
		for (int sy = destY1; sy < destY2; sy += stepY) {
			// modX and modY are the offsets inside the cx by cy tile, so each step ends on a tile
			// boundary. With destX 0, cx 16 and sx 20, modX is 4, stepX is 12 and the next sx is
			// 32.
			int modY = (sy - destY) % cy;
			int spanY = destY2 - sy + modY;
			if (cy < spanY) {
				spanY = cy;
			}
			stepY = spanY - modY;
			// dx and dy inset the drawn part inside a tile. sStart moves the destination past the
			// inset, srcOffset skips source pixels already passed, and sDelta is capped by
			// regionWidth and regionHeight and never goes below 0.
			int sStartY = dy - modY;
			if (sStartY < 0) {
				sStartY = 0;
			}
			int srcOffsetY = modY - dy;
			if (srcOffsetY < 0) {
				srcOffsetY = 0;
			}
			int sDeltaY = spanY - dy;
			if (regionHeight < sDeltaY) {
				sDeltaY = regionHeight;
			}
			sDeltaY = sDeltaY - srcOffsetY;
			if (sDeltaY < 0) {
				sDeltaY = 0;
			}
			int stepX;
			for (int sx = destX1; sx < destX2; sx += stepX) {
				int modX = (sx - destX) % cx;
				int spanX = destX2 - sx + modX;
				if (cx < spanX) {
					spanX = cx;
				}
				stepX = spanX - modX;
				int sStartX = dx - modX;
				if (sStartX < 0) {
					sStartX = 0;
				}
				int srcOffsetX = modX - dx;
				if (srcOffsetX < 0) {
					srcOffsetX = 0;
				}
				int sDeltaX = spanX - dx;
				if (regionWidth < sDeltaX) {
					sDeltaX = regionWidth;
				}
				sDeltaX = sDeltaX - srcOffsetX;
				if (sDeltaX < 0) {
					sDeltaX = 0;
				}
				// clip.h stays 1 for the whole run of drawClipped calls and is cleared only
				// after the loops finish.
                clip.h=1;
				EntityTicker.drawClipped(image, (short) (sx + sStartX), (short) (sy + sStartY),
						(short) (regionX + srcOffsetX), (short) (regionY + srcOffsetY),
						(short) sDeltaX, (short) sDeltaY, false, false, alpha, clip);
			}
		}
        clip.h=0;
    }

	/**
	 * Copies the fields, the MapCell in refs[1] and the node in refs[0] from src to dst, so both
	 * entities must have the same layout.
	 */
	public static void copyState(Entity src, Entity dst) {
		dst.shortField = src.shortField;

		dst.ints[3] = src.ints[3];
		dst.ints[2] = src.ints[2];

		dst.flag = src.flag;
        dst.h = src.h;

		dst.ints[0] = src.ints[0];
		dst.ints[1] = src.ints[1];

		((MapCell) dst.refs[1]).speed = ((MapCell) src.refs[1]).speed;

        EntityTicker.setOffsetsAndSound(((MapCell) src.refs[1]).posX,
                ((MapCell) src.refs[1]).posY, ((MapCell) src.refs[1]).offsetX,
				(MapCell) dst.refs[1]);

		CollisionBody.copyIntsAndShorts((Entity) src.refs[0], (Entity) dst.refs[0]);

	}

	public static void updateFrame(short time, Entity ctrl) {
		Entity child = EntityTicker.getChildAt(0, ((Entity) ctrl.refs[5]));
		// The width is read from ctrl before releaseNode runs.
        setRange(time, CollisionBody.getLimit(ctrl),child);
        CollisionBody.releaseNode(ctrl);
    }

	/**
	 * Rebuilds a button from dlg's slot entry and flag byte, using the UI table at root.refs[9]
	 * indexes 21, 5, 16, 0 and 10.
	 */
	private static void refreshSkin(Entity dlg) {
		CollisionBody.detachChildren(dlg);
		Entity root = obtainRoot();
		Entity dialog = (Entity) ((Entity) obtainRoot().refs[9]).refs[21];
        Entity button = MapCell.createChild(EntityTicker.getSlotEntry(dlg).ints[0], dialog);


		ActionHandler.setTableEntry((Entity) button.refs[15], 8,(Entity) ((Entity) root.refs[9]).refs[5]);
		Entity looks = (Entity) ((Entity) root.refs[9]).refs[16];
		MapCell.attachLook(button, ActionHandler.readByte(dlg),looks);
        moveBy(14,1,true,(Entity) ((Entity)root.refs[9]).refs[0]);
		Entity panel = (Entity) ((Entity) obtainRoot().refs[9]).refs[10];
		ActionHandler.setEnabled(false,panel);
		EntityTicker.insertByIndex(null,panel);
	}

	public static void initOnce() {
		Entity root= obtainRoot();
		// root.shorts[2] acts as a done flag. It is set even when refs[5] is null, so the release
		// runs at most once while the flag stays 1.
		if (root.shorts[2] == 0) {
			Entity ctrl = (Entity) root.refs[5];
			if (ctrl != null) {

				CollisionBody.releaseEntity(ctrl, -115, -1, ctrl);
			}
			root.shorts[2] = 1;
		}
	}

	public static void setAlpha(int speed,MapCell button1, MapCell button2,MapCell label,Entity orig, Entity ctrl) {
		// Works out to 65536 minus half of speed in 16.16 form, so speed 65536 gives 32768.
		orig.ints[2] = (int) ((long) (-32768) * speed >> 16) + 65536;
		orig.ints[3] = speed;
		orig.flag = (byte) button2.speed;
        orig.ints[0] = button1.posX;
        orig.ints[1] = button1.offsetX;
        // A visible label supplies its speed, and a hidden one supplies its kind.
        orig.h = CollisionBody.isVisible(label)?(byte) label.speed:label.mode;
        ((MapCell) orig.refs[1]).speed = button2.speed;
    }

	public static void setAxisRotation(Entity rot,int base,int xy,CollisionBody rotation) {
		// Values carry xy fractional bits and are finally moved to 28 fractional bits, so with xy
		// 16 the shift is 12. scalar comes from fixedCosine of half the base angle, and each axis
		// component from rot is scaled by sc before shifting.
		int transformShift = 28 - xy;
		int sc = CollisionBody.sine(xy, base >> 1);
        rotation.w = ActionHandler.fixedCosine(xy, base >> 1) << transformShift;
        rotation.x = rot.ints[0];
        rotation.y = rot.ints[1];
        rotation.z = rot.ints[2];
        rotation.x = (int) ((long) rotation.x * sc >> xy);
        rotation.y = (int) ((long) rotation.y * sc >> xy);
        rotation.z = (int) ((long) rotation.z * sc >> xy);
        rotation.x <<= transformShift;
        rotation.y <<= transformShift;
        rotation.z <<= transformShift;
    }

	public static boolean isClipped(int idx, int j,int y, int speed, Entity ent) {
		int[] lengths = (int[]) ent.refs[4];
		int len = lengths[j];
		y = y - speed;
		// len of -1 means open-ended. The result is false only when idx is at or after y - speed
		// and either the range is open or idx lies past its end.
		return !(idx >= y && (-1 == len || idx > y + len));
	}

	/** 复制或克隆一个一维的int向量 */
	public static int[] copyVector3(int vec[]) {
		int[] copy = new int[3];
		copy[0] = vec[0];
		copy[1] = vec[1];
		copy[2] = vec[2];
		return copy;
	}

	/**
	 * Returns an integer percentage, truncated, of entry slot requested against the slot total.
	 * With 3 of 8 the result is 37, and a zero total gives 0.
	 */
	public static int percentOf(int requested, Entity entry) {

		int percent = 0;
		int total = EntityTicker.getSlotTotal(requested, entry);
		if (total!=0) {
			int[] args = (int[]) entry.refs[2];
			percent = 100 * args[requested] / total;
		}
		return percent;
	}

	// 按比例查表，超出范围时取0或65536
    public static int interpolateFraction(int i, int j,int d2, Entity entry) {
		// deltaP is (i - j) / d2 in 16.16 form, so d2 must be nonzero. Ratios of 4.0 or more
		// saturate.
		int deltaP = (int) (((long) (i - j) << 16) / d2);
		int absP = deltaP;
		boolean outside = (deltaP < 0);
		if (outside) {
			absP = -deltaP;
		}
		if (absP >= 262144) {
			return outside ? 0 : 65536;
		}
		// The index is floor(absP * 100 / 65536), from 0 to 399, so the table needs 400 entries. A
		// ratio of 0.5 reads entry 50, and negative ratios use 65536 minus the mirrored entry.
		int value = ((int[]) ((Entity) entry.refs[1]).refs[0])[(absP * 100 >> 16) / 10 * 10 + (absP * 100 >> 16) % 10];
		if (outside) {
			value = 65536 - value;
		}
		return value;
    }

    /**
     * Table value for the ratio (i - j) / d2, as interpolateFraction.
     */
    public static int getTableEntry(int i, int j, int d2, Entity entry) {
        return interpolateFraction(i, j, d2, entry);
    }

	/**
	 * Children are detached from their parents while the refs that name them are still set. The
	 * slots are cleared only after that.
	 */
	public static void releaseLayers(Entity layer) {
		ActionHandler.dispose(layer);
		layer.refs[7] = null;
		EntityTicker.removeChild((Entity) layer.refs[12], (Entity) layer.refs[21]);
		EntityTicker.removeChild((Entity) layer.refs[11], (Entity) layer.refs[21]);
		ActionHandler.dispose((Entity) layer.refs[21]);
		EntityTicker.removeChild((Entity) layer.refs[10], (Entity) layer.refs[20]);
		EntityTicker.removeChild((Entity) layer.refs[9], (Entity) layer.refs[20]);
		ActionHandler.dispose((Entity) layer.refs[20]);
		layer.refs[10] = null;
		layer.refs[27] = null;
		layer.refs[26] = null;
		layer.refs[9] = null;
		layer.refs[25] = null;
		layer.refs[24] = null;
		layer.refs[12] = null;
		layer.refs[30] = null;
		layer.refs[31] = null;
		layer.refs[11] = null;
		layer.refs[28] = null;
		layer.refs[29] = null;
		layer.refs[23] = null;
		layer.refs[16] = null;
		layer.refs[19] = null;
		layer.refs[18] = null;
		layer.refs[15] = null;
		layer.refs[17] = null;
		layer.refs[22] = null;
		layer.refs[14] = null;
	}

	public static void refreshLayers(Entity layer) {
		EntityTicker.invalidate(layer);
		// The active body's index is applied to both refs[9] and refs[8], which are then flagged,
		// while refs[7] is flagged false.
        int index = getActiveValue(CollisionBody.getRoot());
		EntityTicker.setIndex(index, (Entity) layer.refs[9]);
		EntityTicker.insertByIndex((Entity) layer.refs[6], (Entity) layer.refs[9]);
		ActionHandler.setEnabled(true, (Entity) layer.refs[9]);
		EntityTicker.setIndex(index, (Entity) layer.refs[8]);
		EntityTicker.insertByIndex((Entity) layer.refs[6], (Entity) layer.refs[8]);
		ActionHandler.setEnabled(true, (Entity) layer.refs[8]);
		if ((Entity) layer.refs[7] != null) {
			EntityTicker.insertByIndex((Entity) layer.refs[6], (Entity) layer.refs[7]);
			ActionHandler.setEnabled(false, (Entity) layer.refs[7]);
		}
		if ((Entity) layer.refs[14] != null) {
			Entity item = (Entity) layer.refs[14];
			Entity parent = (Entity) layer.refs[6];
            Entity content = getTarget((Entity) item.refs[8]);
			// Kind 161 has its content cleared and the resolved node stored directly in refs[5].
			if (item.kind != 161) {
				EntityTicker.setContent(content, item);
			} else {
				EntityTicker.clearContent(item);
				item.refs[5] = content;
			}
			EntityTicker.insertByIndex(parent, (Entity) item.refs[9]);
		}
		// Both counters are zeroed even when neither refs[7] nor refs[14] is present.
		layer.ints[5] = 0;
		layer.ints[6] = 0;
	}

    public static boolean checkMask(int flag) {
		// Tests the flag against the node at root.refs[9].refs[6].
		return CollisionBody.offerCommand(flag, (Entity) ((Entity) obtainRoot().refs[9]).refs[6]);
	}

	public static short[] readShorts(int count, Entity source) {
		// Reads count shorts in sequence from source, so the read position advances by count
		// values, and a count of 0 yields an empty array.
		short[] values = new short[count];
		for (int i = 0; i < count; i++) {
            values[i] = ActionHandler.readVarShort(source);
        }
		return values;
	}

	public static void setupNode(int flag, boolean enable, Entity node) {
		// Kind 80 is left alone. Other kinds store the flag in ints[10], or 0 when disabled.
		switch (node.kind) {
		case 80:
			break;
		default:
			if (!enable) {
				flag=0;
			}
			node.ints[10] = flag;
		}
	}

	public static void updateFlags(MapCell child) {
		// Acts only when one of the low five attribute bits is set. All-zero rotation and shear
		// reset the cell to attributes 1 with cacheId -1, and anything else marks it as attributes
		// 2.
		if ((child.attributes & 31) != 0) {
            if (child.cursor == 0 && child.flags == 0 && child.extent == 0 && child.delay == 0
                    && child.weight == 0 && child.bitFlags == 0) {
                child.dirty = false;
                child.moved = false;
                child.attributes = 1;
                child.collisionSound = -1;
            } else {
                child.dirty = true;
                child.moved = true;
				child.attributes = 2;
			}
		}
	}

	public static void clearChild(Entity math) {
		Entity child = (Entity) math.refs[0];
		if (child != null) {
			// The child is released only when idle or reserved, but the reference and ints[1] are
			// cleared in every case.
            if (isValid(child) || ActionHandler.isType244(child)) {
                release(child);
            }
			math.refs[0] = null;
		}
		math.ints[1] = 0;
	}

	public static void setIfValid(int flag, boolean enable, Entity de) {
		// -1 is the sentinel for no table.
		if (flag != -1) {
			MapCell.setupTable(flag, enable, de);
		}
	}

	public static CollisionBody getBody(Entity entity) {
		// Kind 99 keeps its body in refs[2], and every other kind keeps it in refs[1].
		if (entity.kind != 99) {
			return (CollisionBody) entity.refs[1];
		}
		return (CollisionBody) entity.refs[2];
	}

	// 在0和65536之间往返变化
	public static void stepFade(int amount, Entity entity) {
		// amount is capped at 150, and the step is amount times 64. At 150 each call moves the
		// value by 9600, about seven calls per sweep, and hitting either bound flips flag, which
		// sets the direction.
		int step = 150;
		if (amount < 150) {
			step = amount;
		}
		int delta = step << 16 >> 10;
		if (entity.flag == 0) {
			delta = -delta;
		}
		int value = entity.ints[3] + delta;
		if (value > 65536) {
			value = 65536;
			entity.flag = 0;
		} else if (value < 0) {
			value = 0;
			entity.flag = 1;
		}
		entity.ints[3] = value;
		CollisionBody.applyBlend(entity);
	}

	public static void layoutChildren(Entity dlg) {
		CollisionBody.updateLayout(dlg);
		Entity panel = (Entity) dlg.refs[2];

		// Children of kinds 6 and 7 receive ints[11] and ints[9], and the child of kind ints[10]
		// supplies the text.
		Entity box=(Entity)	MapCell.getChildOfKind(6,panel );
		Entity radio=(Entity)	MapCell.getChildOfKind(7,panel);
		ActionHandler.writeByte((byte)dlg.ints[11],box);
		ActionHandler.writeByte((byte)dlg.ints[9],radio);
		SceneState prefix=((SceneState)MapCell.getChildOfKind(dlg.ints[10],panel));
		Entity textHolder=(Entity)	MapCell.getChildOfKind(4, panel);
		int labelX;
		Entity textBox=((Entity[]) textHolder.refs[4])[0];
		setText(prefix,textBox);
		Entity label=(Entity)MapCell.getChildOfKind(3,panel);
        ActionHandler.setHeight(textHolder, 15+getHeight(label));
        EntityTicker.insertByIndex(textHolder,label);
        if(ActionHandler.isSpecialType(EntityTicker.getChildAt(0, EntityTicker.getChildAt(0, textHolder)))){
           labelX=getHeight(getTarget(textBox));
		}else{
			 // Centers the text box and label on a 320-wide line, minus the baseline, and clamps
			 // at 0. Widths 100 and 60 with baseline 0 give textX 80, which places label at 180.
             int textX=(320-(getHeight(textBox)+getHeight(label)))/2-EntityTicker.computeBaseline(getTarget(textBox));//居中
             if(textX<0) textX=0;
             setRange(EntityTicker.localX(textBox), (short)textX, textBox);
             labelX=textX+getHeight(textBox);
        }
        setRange(EntityTicker.localX(label), (short)labelX, label);
    }

	public static void setupCell(Entity cell, int mode, int slot,byte frame, Entity owner) {
		// Fills table slot slot of cell from root.refs[9].refs[5], applies flags 7 from refs[16],
		// then sets appearances mode and 14 on refs[0].
		Entity root=(Entity) ((Entity) obtainRoot().refs[9]).refs[0];
		Entity table = (Entity) ((Entity) obtainRoot().refs[9]).refs[5];
		ActionHandler.setTableEntry((Entity) cell.refs[15],slot, table);
		table = (Entity) ((Entity) obtainRoot().refs[9]).refs[16];
		MapCell.attachLook(cell, 7, table);

		ActionHandler.selectMode(mode, 1, root);
		ActionHandler.selectMode(14, 1, root);
		CollisionBody.setFrame(frame,null,null,(Entity) ((Entity) owner.refs[0]).refs[13]);
	}

	public static void setShading(int shading, Entity record) {
		// refs[0] must hold a PolygonMode. An unknown value only prints a stack trace and leaves
		// the shading unchanged.
		switch (shading) {
		case 0:
			((PolygonMode) record.refs[0]).setShading(PolygonMode.SHADE_FLAT);
			return;
		case 1:
			((PolygonMode) record.refs[0]).setShading(PolygonMode.SHADE_SMOOTH);
			return;
		default:
			(new Exception("Unrecognized flag !")).printStackTrace();
		}
	}

    /**
     * Returns the parent of a UI element, which every element keeps in refs[1]; computeAbsoluteX walks
     * the same chain.
     */
    public static Entity getParent(Entity node) {
        return (Entity) node.refs[1];
    }

    /**
     * Moves the element to x and keeps its y, the value getValue reads.
     */
    public static void setX(short x, Entity node) {
        setRange(x, getValue(node), node);
    }

    /**
     * Empties the typed-key buffer by setting its key count in ints[3] to 0; the keys in refs[1]
     * are overwritten by the next ones typed.
     */
    public static void clearInput(Entity buffer) {
        buffer.ints[3] = 0;
    }

    /**
     * True when index is one of the first ints[1] values of the int list in list.refs[0].
     */
    public static boolean containsBall(int index, Entity list) {
        int[] values = (int[]) list.refs[0];
        for (int i = 0; i < list.ints[1]; i++) {
            if (values[i] == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the active flag that setActive stores is set.
     */
    public static boolean isActive(Entity node) {
        return node.active != 0;
    }

    /**
     * Copies ints[0..2] of vector into the translation holder that ActionHandler.getOwner returns
     * for node, the three values that storeVector reads back.
     */
    public static void setTranslation(Entity vector, Entity node) {
        Entity holder = ActionHandler.getOwner(node);
        holder.ints[0] = vector.ints[0];
        holder.ints[1] = vector.ints[1];
        holder.ints[2] = vector.ints[2];
    }

    /**
     * Gives a newly created page or panel its layout and skin (the packed id of its object), in
     * ints[0] and ints[1], as setPosition stores them; ActionHandler.setDimensions and
     * CollisionBody.configure start dialogs and windows with the same two values.
     */
    public static void setupView(int layout, int skin, Entity view) {
        setPosition(layout, skin, view);
    }

    /**
     * Same as setupView, for the page MapCell.createAction builds.
     */
    public static void initEffect(int layout, int skin, Entity view) {
        setupView(layout, skin, view);
    }

    /**
     * Adds a child to a page, as attach.
     */
    public static void addEffect(Entity child, Entity node) {
        attach(child, node);
    }

    /**
     * Raises the bits of mask in a match's flags word (ints[6], which ActionHandler.enterState 89
     * tests with 0x447f; its ints[5] is a number that the keys of states 164 and 183 compare with
     * 250); bits are never cleared here.
     */
    public static void setFlag(int mask, Entity node) {
        node.ints[6] = node.ints[6] | mask;
    }

    /**
     * Shows or hides the overlay of the animation holder (setEnabled) while play is held: the
     * entries that show an animation pass true, and the exits of states 178 and 253 hide it again
     * with setEnabled(false).
     */
    public static void showOverlay(boolean shown) {
        setEnabled(shown);
    }

    /**
     * Shows or hides an entity, as ActionHandler.setVisible; an empty label is hidden this way.
     */
    public static void setEnabled(boolean enabled, Entity node) {
        ActionHandler.setVisible(enabled, node);
    }

    /**
     * Shows a label read from the stream whose hidden flag is clear, as ActionHandler.setVisible.
     */
    public static void refreshLayers(boolean visible, Entity label) {
        ActionHandler.setVisible(visible, label);
    }

    /**
     * Lets the level take keys again, or not: bit 4 of stateFlags, which isLocked and isBusy
     * test, is cleared or set (the HUD keeps the same bit through MapCell.setHudLocked).
     */
    public static void setControlsEnabled(boolean enabled, Entity node) {
        node.stateFlags = (short) CollisionBody.withFlag(node.stateFlags, !enabled, 4);
    }

    /**
     * Places a player slot of the roster on a character: the slot takes the character id in
     * ints[0] and is put in the roster's slot for that id (ActionHandler.replaceChild).
     */
    public static void selectItem(Entity slot, int id, Entity roster) {
        slot.ints[0] = id;
        ActionHandler.replaceChild(slot, roster);
    }

    /**
     * Plays sound pos of the audio state, as MapCell.startPlayer (hub refs[13]).
     */
    public static void playSound(int pos, boolean waitUntilFinished, Entity audio) {
        MapCell.startPlayer(pos, waitUntilFinished, audio);
    }

    /**
     * Whether the state was marked complete (ready), as EntityTicker.complete marks it.
     */
    public static boolean isComplete(Entity state) {
        return state.ready != 0;
    }

    /**
     * Same test as isComplete: the exit of state 178 undoes what its completed entry set up.
     */
    public static boolean isHidden(Entity state) {
        return isComplete(state);
    }

    /**
     * Bit 4 of the body's flag byte (flagBits).
     */
    public static boolean hasBit4(Entity body) {
        return ((byte) body.flagBits & 4) != 0;
    }

    /**
     * Makes room for count entries in a list before its count is set (ensureSlotCapacity).
     */
    public static void applyValue(int count, Entity list) {
        ensureSlotCapacity(count, list);
    }

    /**
     * Applies a channel's current frame to what it animates, with a tick of no time, before the
     * channel goes back on the root's tick list.
     */
    public static void updateChildren(Entity channel) {
        EntityTicker.tick(0, 0, channel);
    }

    /**
     * Brings the look colour up to date from the look editor, as syncValue.
     */
    public static void updateBounds(Entity editor) {
        syncValue(editor);
    }

    /**
     * Rate of the first channel of a sequence group (ints[1], as getCount reads it); a negative
     * rate plays backwards.
     */
    public static int rateOf(Entity channel) {
        return getCount(channel);
    }

    /**
     * Shows the level of a node, as EntityTicker.setLevel.
     */
    public static void setLevel(int level, Entity node) {
        EntityTicker.setLevel(level, node);
    }

    /**
     * Highlights a node or not, kept as its value flag (setValue).
     */
    public static void setHighlighted(boolean on, Entity node) {
        setValue(on, node);
    }

    /**
     * Unties a link from the owner it had (as setLink does with an old link); no link, nothing.
     */
    public static void releaseEntity(Entity link) {
        if (link != null) {
            EntityTicker.setOwner(null, link);
        }
    }

    /**
     * Takes ownership of the link just read into refs[4], as setLink.
     */
    public static void refreshEntity(Entity link, Entity node) {
        setLink(link, node);
    }

    /**
     * Starts a match for a shot: the shot record (refs[7]) has no flags and no first body struck
     * yet, which the simulation records once per shot.
     */
    public static void prepare(Entity level) {
        Entity shot = (Entity) level.refs[7];
        shot.ints[5] = 0;
        shot.refs[0] = null;
    }

    /**
     * Whether the loader must wait before reading its package: true while the package's stream
     * (refs[1] during loadData) is not open (MapCell.isStreamOpen); the loader then stays in
     * stage 2 instead of reading the counts.
     */
    public static boolean awaitsStream(Entity loader) {
        return !MapCell.isStreamOpen((Entity) loader.refs[1]);
    }

    /**
     * Reads a rotation from the stream (CollisionBody.readRotation) into a new record.
     */
    public static CollisionBody readRotation(Entity stream) {
        CollisionBody rotation = new CollisionBody();
        CollisionBody.readRotation(stream, rotation);
        return rotation;
    }

    /**
     * Index of the entity in the list that holds it (CollisionBody.getIndex).
     */
    public static int getCellIndex(Entity entity) {
        return CollisionBody.getIndex(entity);
    }

    /**
     * Binds the 3D render target before the screen is cleared, as bindTarget.
     */
    public static void ensureInit(Entity target) {
        bindTarget(target);
    }

    /**
     * Stops a model before it is detached, as stop.
     */
    public static void destroy(Entity model) {
        stop(model);
    }

    /**
     * Whether the editor still has changes that are not saved (its dirty flag).
     */
    public static boolean hasUnsavedChanges(Entity editor) {
        return !CollisionBody.isUpToDate(editor);
    }

    /**
     * Clears the flag of an entity, as clearFlag.
     */
    public static void clearEntity(Entity entity) {
        clearFlag(entity);
    }

    /**
     * Hangs a part's subtree under the tree of the object: a 3D group lists it among its
     * children (EntityTicker.append), a child list of kind 60 takes it in its Vector.
     */
    public static void attachSubtree(Entity subtree, Entity tree) {
        if (ActionHandler.isAncestor(tree.kind, (short) 107)) {
            EntityTicker.append(tree, subtree);
            return;
        }
        CollisionBody.addElement(subtree, tree);
    }

    /**
     * Adds a transform of position and rotation to a node, as attachBody.
     */
    public static void applyTo(Entity position, CollisionBody rotation, Entity node) {
        attachBody(position, rotation, node);
    }

    /**
     * Poses a skinned mesh (kind 124) again: its skeleton in refs[8] goes back to the rest pose
     * kept in the skeleton's refs[0], and the mesh is notified so it redraws.
     */
    public static void applyState(int value, int time, Entity parent, Entity mesh) {
        Entity skeleton = (Entity) mesh.refs[8];
        MapCell.copyTransformTree((Entity) skeleton.refs[0], ((Entity[]) skeleton.refs[1])[0], skeleton);
        EntityTicker.dispatchKind(mesh);
    }

    /**
     * Sets cell (row, column) of the collision grid in refs[8] to value for the current map
     * type; false when the grid has no such cell.
     */
    public static boolean setupCell(int type, int row, int column, int value, Entity grid) {
        int[][] cells = (int[][]) grid.refs[8];
        if (cells == null || type < 0 || row >= cells.length || column >= cells[row].length) {
            return false;
        }
        setCell(row, column, value, grid);
        return true;
    }

    /**
     * Adds a part to a page, as addChild: into the page's part list (refs[12]), which the first
     * part creates.
     */
    public static void attach(Entity child, Entity node) {
        if (node.refs[12] == null) {
            node.refs[12] = new Entity(0);
        }
        addChild(child, node);
    }

    /**
     * Same as insertCandidate.
     */
    public static void addContact(int priority, MapCell cellA, MapCell cellB, int x, int y, int z, Entity node) {
        insertCandidate(priority, cellA, cellB, x, y, z, node);
    }

    /**
     * Same as addUnique.
     */
    public static void addEntry(Entity item, Entity list) {
        addUnique(item, list);
    }

    /**
     * Same as setTranslation.
     */
    public static void applyRecursive(Entity vector, Entity node) {
        setTranslation(vector, node);
    }

    /**
     * Same as accepts.
     */
    public static boolean canAccept(int key, Entity entity) {
        return accepts(key, entity);
    }

    /**
     * Same as clear.
     */
    public static void clearLists(Entity node) {
        clear(node);
    }

    /**
     * Same as setBoundsOffset.
     */
    public static void clipTo(short x, short y, short width, short height, Entity entity) {
        setBoundsOffset(x, y, width, height, entity);
    }

    /**
     * Same as loadFlags.
     */
    public static void copyFlags(Entity stream, Entity target) {
        loadFlags(stream, target);
    }

    /**
     * Same as getRoot.
     */
    public static Entity current() {
        return getRoot();
    }

    /**
     * Same as assign.
     */
    public static void fillBytes(byte[] source, int start, int length, SceneState text) {
        assign(source, start, length, text);
    }

    /**
     * Same as getHeight.
     */
    public static short getExtent(Entity node) {
        return getHeight(node);
    }

    /**
     * Same as getLevel.
     */
    public static int getGameType(Entity slot) {
        return getLevel(slot);
    }

    /**
     * Marks the match holder changed and repaints it, as EntityTicker.refresh.
     */
    public static void refresh(Entity holder) {
        EntityTicker.refresh(holder);
    }

    /**
     * Same as getValue.
     */
    public static short getPriority(Entity node) {
        return getValue(node);
    }

    /**
     * Same as fromAppProperty.
     */
    public static SceneState getProperty(SceneState key) {
        return fromAppProperty(key);
    }

    /**
     * Same as getActiveValue.
     */
    public static int getVelocity(Entity entity) {
        return getActiveValue(entity);
    }

    /**
     * Same as getRoot.
     */
    public static Entity globals() {
        return getRoot();
    }

    /**
     * Same as initDefaults.
     */
    public static void initDefault(Entity scene) {
        initDefaults(scene);
    }

    /**
     * Same as isDirty.
     */
    public static boolean isReady(Entity item) {
        return isDirty(item);
    }

    /**
     * Same as getRoot.
     */
    public static Entity obtainRoot() {
        return getRoot();
    }

    /**
     * Same as readBoolean.
     */
    public static boolean isSet(Entity stream) {
        return readBoolean(stream);
    }

    /**
     * Readies a 3D view (kind 82) for drawing its World: its rendering is turned on, which builds
     * the World around the camera of its refs[10] (ActionHandler.setRenderEnabled; nothing is
     * done when it is on already).
     */
    public static void refreshNode(Entity node) {
        ActionHandler.setRenderEnabled(true, node);
    }

    /**
     * Same as getBody.
     */
    public static CollisionBody rotationOf(Entity entity) {
        return getBody(entity);
    }

    /**
     * Same as getBody.
     */
    public static CollisionBody selectHandle(Entity entity) {
        return getBody(entity);
    }

    /**
     * Same as writeShort.
     */
    public static void setWord(short value, Entity stream) {
        writeShort(value, stream);
    }

    /**
     * Same as isBelowHeight.
     */
    public static boolean shouldCheckPair(int column, int row, int height, Entity entity) {
        return isBelowHeight(column, row, height, entity);
    }

    /**
     * The sound at index of a sound list, whose refs[3] holds the clips by sound number (the
     * loader of the sound package): null while nothing is loaded or where no clip is. The first
     * call makes the sound from its kind-17 clip (ActionHandler.setMimeType) and keeps it in the
     * clip's refs[3].
     */
    public static EntityTicker soundAt(int index, Entity list) {
        if (list.refs[3] == null || ((Object[]) list.refs[3])[index] == null) {
            return null;
        }
        Entity clip = (Entity) ((Object[]) list.refs[3])[index];
        if (clip.refs[3] == null) {
            EntityTicker sound = new EntityTicker();
            ActionHandler.setMimeType(clip, sound);
            clip.refs[3] = sound;
        }
        return (EntityTicker) clip.refs[3];
    }

    /**
     * Same as getState.
     */
    public static Entity soundCache() {
        return getState();
    }
}
