/*
 * Holds the fixed-point state of one element of a table of balls, cushions and pockets, and
 * gathers much of the game's logic as static methods over the generic Entity records. A ball's
 * position, velocity and spin are 16.16, and its orientation is a quaternion with 1 << 28 = 1.0.
 * rollTrayBalls and updateBody advance bodies; clipSegment, updateBounds and computeWeight predict
 * cushion hits, settle spin and score paths; frameOf, recordFrame and serializeNode copy ball
 * state out. applyRecord reads the binary scene stream into M3G objects, and applyTrack and blend
 * animate them. The other methods drive widgets, text, sound, menu commands and start-up
 * (initScreen, createCatalog). Scratch quaternions come from a shared ring (obtainHandle) that
 * later calls overwrite, so callers copy their parts out; Player calls run under SceneState's
 * lock; and most helpers reach shared records through the screen root's hub (refs[9]).
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class MapCell {
    /**
     * Line cells: the line coordinate (mode 3) or the z of the unit normal; a ball in the tray:
     * the x where it stops.
     */
    public int baseValue;

    /** Spin about z, 16.16. */
    public int bitFlags;

    /** The ninth int of each ball in the match snapshot (serializeNode, kind 100). */
    public int count;

    /** Sound of the last collision of the body, -1 for none. */
    public int collisionSound;

    /** Velocity y, 16.16. */
    public int flags;

    /** Position z at the start of the step. */
    public int active;

    /** Pocket cell the ball went into, null while it is on the table. */
    public MapCell enabled;

    /**
     * Time limit of a body with attribute bit 4: a cushion crossing later than this is not
     * scheduled.
     */
    public int cullMode;

    public MapCell parent;

    public MapCell children;

    /** Line cells: the cushion side 0 to 3 (mode 3) or the x of the unit normal. */
    public int kind;

    public MapCell next;

    /** Set when the body moved: its cushion and pair checks run this step. */
    public boolean moved;

    /** Spin about x, 16.16. */
    public int delay;

    /**
     * State bits (see SceneState.stepSimulation): 0x1f on the table, 0x40 falling, 0x100 in the
     * return channel, 0x200 rolling along the tray, 0x400 stopped in it.
     */
    public int attributes;

    /** Cell mode; 3 is an axis-aligned cushion line. */
    public byte mode;

    /** Position x, 16.16. */
    public int posX;

    /** Pocket cells: the second jaw line. */
    public MapCell sibling;

    /** Index of the ball, cushion or pocket in its table array. */
    public int speed;

    /** Position y, 16.16. */
    public int posY;

    /** Pocket cells: the first jaw line. */
    public MapCell child;

    /** Orientation quaternion, 1 << 28 = 1.0. */
    public CollisionBody transform;

    /** Spin about y, 16.16. */
    public int weight;

    /** Scratch vector (kind 58): the rotation of this step. */
    public Entity data;

    /** Set while the body is to be integrated. */
    public boolean dirty;

    /** Velocity x, 16.16. */
    public int cursor;

    /** Position z, 16.16. */
    public int offsetX;

    /** Position x at the start of the step. */
    public int offsetY;

    /** Velocity z, 16.16. */
    public int extent;

    /** Position y at the start of the step. */
    public int limit;

	/**
	 * Builds a line cell through (x, y) whose direction (dirX, dirY) is scaled to unit length, so
	 * that kind and baseValue end up holding the x and z of that unit vector. EntityTicker.init
	 * places the cell, with size as its fourth argument.
	 */
	public MapCell( int x, int y, int size, int dirX, int dirY, int cellMode )
	{
		mode = ( byte )cellMode;
		EntityTicker.init( x, y, 0, size, this );
		kind = 0;
		baseValue = 0;
		// scale the direction vector to unit length (16.16 fixed point)
		int scale = ( int )( 4611686018427387904L / EntityTicker.fixedSqrt( 16, ( int )( ( long )dirX * dirX >> 16 ) + ( int )( ( long )dirY * dirY >> 16 ) )
			>> 30 );
		// 2^62 divided by the 16.16 length and shifted right by 30 is 2^32 / length, which is the
		// reciprocal of the length in 16.16. Example: dirX = dirY = 65536 gives a squared length
		// of 131072, a root of 92682 and a reciprocal of 46341, so kind and baseValue both become
		// 46341 (about 0.707).
		kind = ( int )( ( long )scale * dirX >> 16 );
		baseValue = ( int )( ( long )scale * dirY >> 16 );
	}

	/**
	 * Builds a cell from ready-made values. For an axis-aligned cushion (mode 3), kind is the side
	 * 0 to 3 and baseValue is the line coordinate. Only x reaches EntityTicker.init; the other
	 * three position arguments are 0.
	 */
	public MapCell( int x, int kind, int baseValue, int cellMode )
	{
		mode = ( byte )cellMode;
		EntityTicker.init( x, 0, 0, 0, this );
		this.kind = kind;
		this.baseValue = baseValue;
	}

    /**
     * Builds a ball body. Its attributes value of 2048 lies outside the on-table bits 0x1f, so any
     * test of attributes & 0x1f treats the ball as off the table until a state is given to it. Its
     * orientation starts from the identity quaternion and its collision sound is -1 (none). data
     * is the kind-58 scratch vector that rollTrayBalls fills with each step's turn.
     */
    public MapCell(int id, int kind) {
        this.mode = (byte)kind;
        EntityTicker.initCell(id, 0, 0, 0, this);
        this.attributes = 2048;
        this.transform = new CollisionBody(createIdentity());
        this.count = 0;
        this.cullMode = 0;
        this.collisionSound = -1;
        this.limit = 0;
        this.baseValue = 0;
        this.data = new Entity(58);
    }

    /**
     * Fills a fresh record from the three-int vector v. It holds five short[3] slots (refs[5] to
     * refs[9]), an int[3] in refs[3], a pool of 64 kind-136 entities in refs[0], what
     * SceneState.copyVector3 returns for v in refs[4], and a four-short record (0, 0, v[0], v[1])
     * in refs[10].
     */
    public static void initState(int[] v, Entity e) {
        e.refs[7] = new short[3];
        e.refs[8] = new short[3];
        e.refs[9] = new short[3];
        e.refs[6] = new short[3];
        e.refs[3] = new int[3];
        e.refs[1] = null;
        Entity[] entities = new Entity[64];
        for (int i = 0; i < 64; i++) {
            entities[i] = new Entity(136);
        }
        e.refs[0] = entities;
        e.mode = 1;
        // ints[0] and ints[2] start at -1, ints[1] starts at v[0], and mode and size both start at
        // 1.
        e.ints[0] = -1;
        e.size = 1;
        int[] values = SceneState.copyVector3(v);
        e.refs[4] = values;
        // The (short) casts keep only the low 16 bits of v[0] and v[1], so any value outside
        // -32768 to 32767 wraps.
        short[] shorts = ActionHandler.makeShort4((short) 0, (short) 0,
                (short) v[0], (short) v[1]);
        e.refs[10] = shorts;
        e.refs[5] = new short[3];
        e.ints[1] = v[0];
        e.shorts[2] = 0;
        e.refs[1] = new Entity[5];
        e.ints[2] = -1;
    }

    /**
     * Releases slot i of a record. For any kind other than 205, only entry i of refs[2] is
     * touched, and only if it exists: its children are updated first, then it is attached back at
     * the root. The mode manager (kind 205) instead points each of its first ints[2] entries at
     * slot i, ticks and resets each one, and reattaches refs[1].
     */
    public static void releaseSlot(int i, Entity e) {
        if (e.type != 205) {
            if (((Entity[]) e.refs[2])[i] != null) {
                SceneState.updateChildren(((Entity[]) e.refs[2])[i]);
                ActionHandler.attachToRoot(((Entity[]) e.refs[2])[i]);
            }
            return;
        }
        int negativeSize;
        // Index -1 asks this method to choose the slot. It takes 0 when the first entry's rate is
        // negative and the stored ints[1] otherwise. Example: if rateOf returns -3, i becomes 0.
        if (-1 == i) {
            if (SceneState.rateOf(((Entity[]) e.refs[2])[0]) < 0) {
                negativeSize = 1;
            } else {
                negativeSize = 0;
            }
            if (negativeSize == 0) {
                i = e.ints[1];
            } else {
                i = 0;
            }
        }
        // attachToRoot on refs[1] runs once per entry, each time after that entry has been ticked
        // and reset. When ints[2] is 0, the loop body never runs.
        for (int j = 0; j < e.ints[2]; j++) {
            ((Entity[]) e.refs[2])[j].ints[2] = i;
            EntityTicker.tick(0, 0, ((Entity[]) e.refs[2])[j]);
            ActionHandler.resetNode(((Entity[]) e.refs[2])[j]);
            ActionHandler.attachToRoot((Entity) e.refs[1]);
        }
    }

    /**
     * Tells whether choice i of the record is marked. Bit 2 of the holder's ints[3] blocks every
     * choice. In a level-2 match only the holder's boolean table is read, at the index that
     * refs[1][i] maps i to. At any other level, SceneState.accepts must also pass that index.
     */
    public static boolean isMarked(int i, Entity e) {
        if ((((Entity) e.refs[0]).ints[3] & 2) != 0) {
            return false;
        }
        if (SceneState
                .getLevel(EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                        .getRoot().refs[9]).refs[8])) == 2) {
            return ((boolean[]) ((Entity) e.refs[0]).refs[0])[((int[]) e.refs[1])[i]];
        } else if (SceneState.accepts(((int[]) e.refs[1])[i],
                (Entity) e.refs[0])) {
            if (((boolean[]) ((Entity) e.refs[0]).refs[0])[((int[]) e.refs[1])[i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Places a marker from a point's x and y (ints[4] and ints[5], both 16.16). Each value is
     * multiplied by 11, shifted to whole units and offset by 27. The offsets of refs[11] and the
     * range of refs[16] then take the result, and refs[23] is notified last.
     */
    public static void refreshView(Entity e) {
        Entity pt = (Entity) ((Entity) ((Entity) e.refs[13]).refs[3]).refs[0];
        // Example: ints[4] = 131072 (2.0) gives 2 * 11 = 22, and adding 27 gives 49.
        short x = (short) ((pt.ints[4] * 11 >> 16) + 27);
        short y = (short) (27 + (pt.ints[5] * 11 >> 16));
        CollisionBody.setOffsets(x, y, (Entity) e.refs[11]);
        SceneState.setRange(x, y, (Entity) e.refs[16]);
        EntityTicker.dispatchKind((Entity) e.refs[23]);
    }

    /**
     * Stores in e the vector from p1 to p2 on the table plane, using their positions at the start
     * of the step. The x difference goes to ints[0] and the z difference to ints[2]; the height
     * ints[1] is zeroed. Example: p1 at x 1.0 and p2 at x 3.0 gives ints[0] = 131072.
     */
    public static void computeDelta(MapCell p1, MapCell p2, Entity e) {
        e.ints[0] = p2.offsetY - p1.offsetY;
        e.ints[1] = 0;
        e.ints[2] = p2.active - p1.active;
        e.ints[1] = 0;
    }

    /**
     * Starts or stops an item id through the producer in refs[4]. The id that is sent is remapped
     * through refs[7] when that table has a non-zero entry for it. ints[1] holds the id now
     * running (0 for none). When shorts[3] is set, a new request stops the running item without
     * starting the next. Returns false only for id 0.
     */
    public static boolean selectItem(int trackId, boolean secondary, Entity e) {
        int actualId;
        if (trackId == 0) {
            return false;
        }
        actualId = trackId;
        if (((short[]) e.refs[7])[trackId] != 0) {
            actualId = ((short[]) e.refs[7])[trackId];
        }
        int currentSoundId = e.ints[1];
        Entity producer = (Entity) e.refs[4];
        // A secondary request for the running id stops it with command -121 and clears ints[1]. A
        // secondary request for any other id stops the running one, but only while shorts[3] is
        // set.
        if (secondary) {
            if (currentSoundId == trackId) {
                e.ints[1] = 0;
                CollisionBody.dispatchCommand(producer, -121, actualId, producer);
            } else if (e.shorts[3] != 0) {
                selectItem(currentSoundId, true, e);
            }
        } else if (currentSoundId != 0) {
            selectItem(currentSoundId, true, e);
            if (e.shorts[3] == 0) {
                selectItem(trackId, false, e);
            }
        } else {
            // ints[1] is set before the commands go out, so any request made while they run
            // already sees this id as running. Command -119 follows -120 only when refs[4] still
            // holds the same producer after -120 has run.
            e.ints[1] = trackId;
            e.ints[0] = Integer.MAX_VALUE;
            CollisionBody.dispatchCommand(producer, -120, actualId, producer);
            if ((Entity) e.refs[4] == producer) {
                CollisionBody.dispatchCommand(producer, -119, actualId, producer);
            }
        }
        return true;
    }

    /**
     * Shuts a screen down in a fixed order. Slot 14 of the mode manager (hub refs[0]) is released
     * and the animation tables (hub refs[5]) are cleared. A saved record in refs[24] is copied
     * into hub refs[7] and then dropped, refs[20] is detached, and only after all that is the node
     * itself shut down.
     */
    public static void shutdown(Entity e) {
        releaseSlot(14,
                (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0]);
        clearTables((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[5]);
        if (e.refs[24] != null) {
            Entity attachedEntity = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[7];
            CollisionBody.copyIntsAndShorts((Entity) e.refs[24], attachedEntity);
            e.refs[24] = null;
        }
        if (e.refs[20] != null) {
            EntityTicker.attachTo(null, (Entity) e.refs[20]);
        }
        EntityTicker.shutdownNode(e);
    }

    /**
     * Applies a pending transform once. pending is cleared first, so a second call does nothing
     * until something sets it again. refs[27] loads a matrix from the first branch of refs[0], and
     * refs[31] is built from refs[29], refs[30] and the second branch. SceneState.multiplyMatrix
     * then computes refs[29] from refs[27] and refs[31], and refs[27] takes a copy of that result.
     */
    public static void flushPending(Entity e) {
        Entity matrices;
        if (e.pending != 0) {
            e.pending = 0;
            matrices = (Entity) e.refs[27];
            CollisionBody.loadMatrix((Entity) EntityTicker.getBranch((Entity) e.refs[0]).refs[0], 16, matrices);
            Entity branch = (Entity) EntityTicker.getBranch((Entity) e.refs[0]).refs[1];
            SceneState.applyTransform((Entity) e.refs[31], (Entity) e.refs[29],
                    (Entity) e.refs[30], branch);
            SceneState.multiplyMatrix((Entity) e.refs[29], (Entity) e.refs[27],
                    16, (Entity) e.refs[31]);
            CollisionBody.copyValueRecord((Entity) e.refs[29], (Entity) e.refs[27]);
        }
    }

    /**
     * Whether ball i of the current match's table is on the table (any of the bits 0x1f) and is
     * also accepted by the match's filter record refs[6]. Example: a ball in the return channel
     * (0x100) gives false without the filter being consulted.
     */
    public static boolean isEnabled(int i) {
        if ((((MapCell[]) ((Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                .getRoot().refs[9]).refs[8]).refs[5]).refs[0])[i].attributes & 0x1f) != 0) {
            if (SceneState.accepts(
                    i,
                    (Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                            .getRoot().refs[9]).refs[8]).refs[6])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the items. When refs[7] is present, it is hidden and the selected entry of the list
     * refs[18] is disabled first. The list is passed to CollisionBody.layoutItems only when mode
     * is not 0 and onOff is set. The slot that layoutItems returns is kept in ints[6]. The
     * presence of refs[13] decides whether the items are interactable, and refs[16] is reset last.
     */
    public static void updateLayout(boolean onOff, Entity e) {
        if ((Entity) e.refs[7] != null) {
            ActionHandler.setVisible(false, (Entity) e.refs[7]);
            ActionHandler.setEnabled(false, EntityTicker.getSlotEntry(
                    ((Entity) e.refs[18]).ints[2], (Entity) e.refs[18]));
        }
        boolean isInteractable;
        if ((Entity) e.refs[13] == null) {
            isInteractable = false;
        } else {
            isInteractable = true;
        }
        boolean showOthers = isInteractable;
        if (e.mode != 0 && onOff) {
            int slot = CollisionBody.layoutItems(false, isInteractable,
                    (Entity) e.refs[18], e);
            e.ints[6] = slot;
        } else {
            int slot = CollisionBody.layoutItems(false, showOthers, null, e);
            e.ints[6] = slot;
        }
        ActionHandler.resetNodes((Entity) e.refs[16]);
    }

    /**
     * Sets the frame of each of the 12 slot icons of the list refs[18] from the progress table
     * (hub refs[9]). A slot whose column-0 entry is 1 gets frame 2. Otherwise it gets frame 0 when
     * SceneState.isClipped returns false, and frame 1 when it returns true. Example: a progress
     * entry of 0 on a clipped slot gives frame 1.
     */
    public static void refreshSlots(Entity e) {
        Entity state = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[9];
        for (int i = 0; i < 12; i++) {
            Entity slot = EntityTicker.getChildAt(2, EntityTicker
                    .getSlotEntry(i, (Entity) e.refs[18]));
            int mapMode;
            if (((int[]) state.refs[0])[i] == 1) {
                mapMode = 2;
            } else if (!SceneState
                    .isClipped(i, 3, 12, SceneState.loadCount,
                            (Entity) CollisionBody.getRoot().refs[2])) {
                mapMode = 0;
            } else {
                mapMode = 1;
            }
            EntityTicker.setTileFrame(mapMode, slot);
        }
    }

    /**
     * True only when every condition holds: mode is 0, choice 0 is 0, choices 1 and 2 are neither
     * 0 nor 18, the holder's first flag is clear, its level is not 0, and the current choice
     * ints[0] is marked (isMarked).
     */
    public static boolean canStart(Entity e) {
        if (e.mode == 0
                && ((int[]) e.refs[1])[0] == 0
                && ((int[]) e.refs[1])[1] != 18
                && ((int[]) e.refs[1])[1] != 0
                && ((int[]) e.refs[1])[2] != 18
                && ((int[]) e.refs[1])[2] != 0
                && !((boolean[]) ((Entity) e.refs[0]).refs[0])[0]
                && ((Entity) e.refs[0]).level != 0
                && isMarked(e.ints[0], e)) {
            return true;
        }
        return false;
    }

    /**
     * Re-initialises the slots, then recounts refs[7] and reloads the textures of refs[14] when
     * each is present. refs[9] and refs[8] then take entries 0 and 1 of the table under
     * refs[11].refs[0], looked up through readFromArray.
     */
    public static void relink(Entity e) {
        ActionHandler.initSlots(e);
        if ((Entity) e.refs[7] != null) {
            EntityTicker.setNodeCount((Entity) e.refs[7]);
        }
        if ((Entity) e.refs[14] != null) {
            CollisionBody.initTextures((Entity) e.refs[14]);
        }
        Entity item = (Entity) lookupSlot(0, (Entity) ((Entity) e.refs[11]).refs[0]);
        e.refs[9] = item;

        Entity secondItem = (Entity) lookupSlot(1, (Entity) ((Entity) e.refs[11]).refs[0]);
        e.refs[8] = secondItem;
    }

    /**
     * Draws sprite spriteIndex from a sheet whose shorts hold eight values per sprite. Entries 0
     * to 3 go to the drawing call unchanged, and 2 and 3 also serve as the sprite's width and
     * height here. Entries 4 and 5 are its offset in the frame, and 6 and 7 are the frame size.
     * Setting useOffset or useStored measures the offset from the far edge of the frame, and the
     * same flags are passed on to the clipped draw.
     */
    public static void drawSprite(int spriteIndex, Entity context, short dx, short dy,
            short clipX, short clipY, boolean useOffset, boolean useStored,
            short alpha, boolean flag, boolean flag2, ActionHandler frame) {
        int srcOff = spriteIndex << 3;
        short drawX;
        short drawY;
        short[] srcBuffer = frame.shorts;
        if (useOffset) {
            // Example: frame width 20, offset 3, sprite width 10 and dx 100 give drawX = 100 + 20
            // - 3 - 10 = 107 from the far edge, against 103 from the near edge.
            drawX = (short) (dx + srcBuffer[srcOff + 6] - srcBuffer[srcOff + 4] - srcBuffer[srcOff + 2]);
        } else {
            drawX = (short) (dx + srcBuffer[srcOff + 4]);
        }
        if (useStored) {
            drawY = (short) (dy + srcBuffer[srcOff + 7] - srcBuffer[srcOff + 5] - srcBuffer[srcOff + 3]);
        } else {
            drawY = (short) (dy + srcBuffer[srcOff + 5]);
        }
        // When either flag is set, the region path is taken instead. It receives the draw position
        // relative to (dx, dy), together with the clip size and the alpha.
        if (flag || flag2) {
            SceneState.blitRegion(frame.bitmap, srcBuffer[srcOff + 6],
                    srcBuffer[srcOff + 7], (short) (drawX - dx),
                    (short) (drawY - dy), srcBuffer[srcOff + 0],
                    srcBuffer[srcOff + 1], srcBuffer[srcOff + 2],
                    srcBuffer[srcOff + 3], dx, dy, clipX, clipY, alpha, context);
        } else {
            EntityTicker.drawClipped(frame.bitmap, drawX, drawY, srcBuffer[srcOff
                    + 0], srcBuffer[srcOff + 1], srcBuffer[srcOff + 2],
                    srcBuffer[srcOff + 3], useOffset, useStored, alpha, context);
        }
    }

    /**
     * Fills four node links of a context from the lookup table of e. Index 17 uses the fixed ids
     * 97 and 98 for refs[4] and refs[3] and leaves refs[1] and refs[2] alone. Any other index n
     * uses 110 + n and 126 + n, plus 158 + n for refs[2] and 142 + n for refs[1]. Example: n = 2
     * gives 112, 128, 160 and 144.
     */
    public static void linkNodes(Entity e, Entity context) {
        int firstId;
        int secondId;
        if (context.ints[0] == 17) {
            firstId = 97;
            secondId = 98;
        } else {
            firstId = 110 + context.ints[0];
            secondId = 126 + context.ints[0];
            Entity node = (Entity) lookupSlot(158 + context.ints[0], e);
            context.refs[2] = node;
            node = (Entity) lookupSlot(142 + context.ints[0], e);
            context.refs[1] = node;
        }
        Entity node = (Entity) lookupSlot(firstId, e);
        context.refs[4] = node;
        node = (Entity) lookupSlot(secondId, e);
        context.refs[3] = node;
    }

    /**
     * Removes e from its context. For most kinds the children form a chain through refs[0], with
     * the head in context.refs[3] and the tail in refs[2]. The walk finds the node before e; the
     * tail moves back to that node when e was last, and the head moves on when e was first. Then
     * e's link is cleared and e is notified. A kind-107 context keeps a Vector instead, and is
     * marked changed after the removal.
     */
    public static void unlinkNode(Entity e, Entity context) {
        if (context.type != 107) {
            Entity nextNode = (Entity) e.refs[0];
            Entity prev = null;
            Entity curr;
            for (curr = (Entity) context.refs[3]; curr != null && e != curr; curr = (Entity) curr.refs[0]) {
                prev = curr;
            }
            // Example: for the chain A, B, e with e last, prev ends at B, so refs[2] becomes B and
            // B.refs[0] becomes null.
            if (nextNode == null) {
                context.refs[2] = prev;
            }
            if (prev != null) {
                prev.refs[0] = nextNode;
            } else {
                context.refs[3] = nextNode;
            }
            e.refs[0] = null;
            EntityTicker.dispatchKind(e);
            return;
        }
        ((Vector) ((Entity) context.refs[1]).refs[0]).removeElement(e);
        SceneState.setChanged(true, context);
    }

    /** Same as countWords. */
    private static int countTokens(Entity e) {
        return countWords(e);
    }

    // Counts word ends ahead of the read position: a separator or zero byte after a non-separator.
    private static int countWords(Entity e) {
        int words = 0;
        // Index i is relative to the read position ints[0] and starts at 1, so the byte at the
        // position itself is only ever seen as a predecessor. Example: "ab cd" read from position
        // 0 gives 2, counting the space after b and the terminating zero after d.
        for (int i = 1; i < lengthOf(((SceneState) e.refs[1]).data) + 1; i++) {
            if ((ActionHandler.containsByte(((SceneState) e.refs[1]).data[e.ints[0] + i], e)
                    || ((SceneState) e.refs[1]).data[e.ints[0] + i] == 0)
                    && !ActionHandler.containsByte(((SceneState) e.refs[1]).data[e.ints[0] + i - 1], e)) {
                words++;
            }
        }
        return words;
    }

    /**
     * Puts a record back to its empty state. Links are dropped and counters zeroed; ints[9]
     * becomes -1, ints[3] becomes 2, ints[6] becomes 128, and pending is set. The entity data is
     * then cleared, resetFlags walks the children of refs[3], and the child in refs[7] is
     * released. refs[0] is dropped last.
     */
    public static void clearState(Entity e) {
        e.ints[9] = -1;
        e.ints[3] = 2;
        e.refs[5] = null;
        e.refs[1] = null;
        e.refs[6] = null;
        e.refs[2] = null;
        e.level = 0;
        e.ints[8] = 0;
        e.size = 0;
        e.hint = 0;
        e.pending = 1;
        e.ints[4] = 0;
        e.ints[5] = 0;
        e.ints[6] = 128;
        SceneState.clearEntity(e);
        resetFlags(e);
        SceneState.releaseEntity((Entity) e.refs[7]);
        e.refs[0] = null;
    }

    /**
     * Shows the text of refs[6] in the label refs[7]. The record is then sized to the label's
     * limit plus the width of the optional icon refs[4], by the label's height. An empty label
     * (shorts[0] = 0) is disabled instead and keeps its old size.
     */
    public static void updateLabel(Entity e) {
        SceneState.setText(new SceneState((SceneState) e.refs[6]), (Entity) e.refs[7]);
        short extra = 0;
        if ((Entity) e.refs[4] != null) {
            extra = CollisionBody.getWidth((Entity) e.refs[4]);
        }
        if (((Entity) e.refs[7]).shorts[0] == 0) {
            SceneState.setEnabled(false, (Entity) e.refs[7]);
            return;
        }
        ActionHandler.setRange((short) (CollisionBody.getLimit((Entity) e.refs[7]) + extra),
                SceneState.getHeight((Entity) e.refs[7]), e);
    }

    /**
     * Width of measureLen bytes of text, starting at ofs, in the given font. Each byte adds its
     * advance from lookupOffset: the first byte without entry 4, and the last byte with entry 2
     * when centered is set. A negative length measures up to the terminating zero. A length of 0
     * or less returns 0.
     */
    public static int measureText(SceneState text, int ofs, int measureLen, boolean centered, EntityTicker fontRef) {
        int advance = 0;
        EntityTicker ent = fontRef.child;
        ActionHandler fontData = fontRef.shortTable;
        boolean isFirstChar = true;
        int currentOfs = ofs;
        int currentLen = measureLen;
        if (measureLen < 0) {
            currentLen = lengthOf(text.data) - ofs;
        }
        if (currentLen <= 0) {
            return advance;
        }
        // Trailing blanks, newlines and unmapped characters are not measured
        byte nextChar;
        do {
            // Bytes -1 and 10, and any byte the map lacks (code 255), are dropped from the end one
            // at a time. If every byte is dropped, the loop below runs zero times and 0 is
            // returned.
            nextChar = text.data[(ofs + currentLen) - 1];
            if (nextChar != -1 && nextChar != 10
                    && ActionHandler.lookupCode(nextChar, ent) != 255) {
                break;
            }
            currentLen--;
        } while (currentLen > 0);
        // i counts down the bytes still to measure, so i <= 0 marks the last one. Example: for
        // "ab", a is measured as the first byte and b as the last.
        int i = currentLen;
        while (i-- > 0) {
            byte ch = text.data[currentOfs++];
            advance += lookupOffset(fontData, ch, isFirstChar, i <= 0, centered, ent);
            isFirstChar = false;
        }
        return advance;
    }

    /**
     * Sets up a one-entry record. It gets no selection (-1), segmentIndex in ints[1], and hint 1
     * when isLast is set. refs[1] holds a new kind-63 record that points back at it through
     * refs[4], and refs[2] holds a one-slot array (ints[2] = 1) containing ctx.
     */
    public static void setupNode(Entity ctx, int segmentIndex, boolean isLast,
            Entity att) {
        att.ints[0] = -1;
        att.refs[2] = null;
        att.ints[2] = 1;
        att.ints[1] = segmentIndex;
        att.hint = (short) (isLast ? 1 : 0);
        att.mode = 1;
        Entity rects = new Entity(63);
        att.refs[1] = rects;
        ((Entity) att.refs[1]).refs[4] = att;
        att.refs[2] = new Entity[att.ints[2]];
        ((Entity[]) att.refs[2])[0] = ctx;
    }

    /**
     * Follows indirections to the node that actually acts. A kind-235 switch goes to its selected
     * child (ints[2], -1 for none) and resolves that child in turn. A kind-67 node goes to refs[4]
     * when shorts[1] is set and refs[4] exists. Any other node is its own target.
     */
    public static Entity resolveTarget(Entity e) {
        switch (e.type) {
        case 235:
            if (e.ints[2] != -1) {
                e = resolveTarget(((Entity[]) e.refs[4])[e.ints[2]]);
            }
            break;
        case 67:
            if (e.shorts[1] != 0 && e.refs[4] != null) {
                e = (Entity) e.refs[4];
            }
            break;
        }
        return e;
    }

    // Translates a device key code into the game's key index.
    public static int mapKey(int keyCode, GameView app) {
        // Codes 1, 6, 2 and 5 give the same keys as the game actions with those numbers further
        // down: up 1, down 2, left 3, right 4.
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == -11) {
            return 22;
        }
        if (keyCode == -8) {
            return 23;
        }
        // 42 and 35 are the character codes of '*' and '#'.
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        if (keyCode == -5) {
            return 20;
        }
        if (keyCode == -6) {
            return 24;
        }
        if (keyCode == -9996) {
            return 24;
        }
        if (keyCode == -7) {
            return 25;
        }
        if (keyCode == -9997) {
            return 25;
        }
        if (keyCode == 42) {
            return 17;
        }
        if (keyCode == 35) {
            return 18;
        }
        // 48 to 57 are the character codes of the digits 0 to 9, and they map to keys 7 to 16.
        if (keyCode == 48) {
            return 7;
        }
        if (keyCode == 49) {
            return 8;
        }
        if (keyCode == 50) {
            return 9;
        }
        if (keyCode == 51) {
            return 10;
        }
        if (keyCode == 52) {
            return 11;
        }
        if (keyCode == 53) {
            return 12;
        }
        if (keyCode == 54) {
            return 13;
        }
        if (keyCode == 55) {
            return 14;
        }
        if (keyCode == 56) {
            return 15;
        }
        if (keyCode == 57) {
            return 16;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        if (keyCode == 99999) {
            return 0;
        }
        // Code 0 returns here, so getGameAction is never asked about it.
        if (keyCode == 0) {
            return 0;
        }
        try {
            // Canvas.getGameAction numbers UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. FIRE leaves
            // the switch by the break and returns 20, the same key as code -5; any other action
            // gives 0.
            switch (app.getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 2;
            case 8:
                break;
            default:
                return 0;
            }
            return 20;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Switches both panels between their two looks. refs[10] takes the area table refs[27] when on
     * and refs[26] when off; refs[9] takes refs[25] or refs[24] the same way. The panel counter
     * refs[20] is then zeroed (ints[2] here, ints[3] through resetCounter) and ticked once with
     * zero arguments.
     */
    public static void loadTables(boolean on, Entity e) {
        Entity sub = (Entity) e.refs[10];
        short[] table;
        if (on) {
            table = (short[]) e.refs[27];
        } else {
            table = (short[]) e.refs[26];
        }
        EntityTicker.setArea(table, sub);
        sub = (Entity) e.refs[9];
        if (on) {
            table = (short[]) e.refs[25];
        } else {
            table = (short[]) e.refs[24];
        }
        EntityTicker.setArea(table, sub);
        ((Entity) e.refs[20]).ints[2] = 0;
        resetCounter((Entity) e.refs[20]);
        EntityTicker.tick(0, 0, (Entity) e.refs[20]);
    }

    /**
     * Maintains two bits of ints[1]. Bit 0x8000000 holds the current on state. Bit 0x4000000 is
     * passed as true when the state changes, and also when it was already set, so once set it
     * stays set. Example: ints[1] = 0 with onOff true gives wasOn false, so both masks are applied
     * with true.
     */
    public static void applyFlags(boolean onOff, Entity e) {
        boolean wasOn;
        boolean reset;
        if ((e.ints[1] & 0x8000000) != 0) {
            wasOn = true;
        } else {
            wasOn = false;
        }
        if (wasOn != onOff) {
            reset = true;
        } else if ((e.ints[1] & 0x4000000) != 0) {
            reset = true;
        } else {
            reset = false;
        }
        e.ints[1] = CollisionBody.applyMask(e.ints[1], reset, 67108864);
        e.ints[1] = CollisionBody.applyMask(e.ints[1], onOff, 134217728);
    }

    /**
     * Opens part index of a segmented stream. The resource name is the base name in refs[1]
     * followed by the bytes of new SceneState(index). The stream lands in refs[2] (null when the
     * resource is missing), ints[2] restarts at 0, and ints[4] gets this part's length. ints[1] is
     * the total length and ints[3] the part length: parts before the last whole one are full
     * length, and later parts get the remainder.
     */
    public static void openResource(int index, Entity e) {
        int recordSize = e.ints[3];
        if (recordSize > 0) {
            int recordCount = e.ints[1] / recordSize;
            int recordIndex;
            // Example: total 100 with part length 30 gives 3 whole parts, so indexes 0 to 2 get 30
            // and index 3 gets 100 - 90 = 10. createCatalog sets both lengths to
            // Integer.MAX_VALUE, which gives one part of Integer.MAX_VALUE bytes.
            if (index < recordCount) {
                recordIndex = recordSize;
            } else {
                recordIndex = e.ints[1] - (recordCount * recordSize);
            }
            e.ints[4] = recordIndex;
        }
        e.ints[2] = 0;
        SceneState resourceName = (SceneState) e.refs[1];
        String s = ActionHandler.toStringFromBytes(duplicate(new SceneState(index).data, resourceName));
        // A name that starts with a slash, such as "/data", resolves from the root of the
        // application's resources, whichever class is asked to load it.
        InputStream is = System.out.getClass().getResourceAsStream(s);
        if (is == null) {
            e.refs[2] = null;
        } else {
            e.refs[2] = is;
        }
    }

    /** Same as readHeader. */
    public static void applyDefaults(Entity e, Entity entity) {
        readHeader(e, entity);
    }

    /**
     * Reads a widget header: x, y, w and h as ints cut to 16 bits, then a flag byte whose bit 0
     * becomes mode (1 or 0). The other bits of the flag byte are not kept.
     */
    public static void readHeader(Entity e, Entity entity) {
        entity.x = (short) EntityTicker.readInt(e);
        entity.y = (short) EntityTicker.readInt(e);
        entity.w = (short) EntityTicker.readInt(e);
        entity.h = (short) EntityTicker.readInt(e);
        int flagByte = ActionHandler.readByte(e);
        boolean hasBigFont;
        if ((flagByte & 1) != 0) {
            hasBigFont = true;
        } else {
            hasBigFont = false;
        }
        entity.mode = (short) (hasBigFont ? 1 : 0);
    }

    /**
     * Pops the head (refs[1]) of a chain whose tail is refs[0]. A single-node chain has both links
     * cleared; otherwise the head moves to the node's next link and the node is unlinked. The
     * node's ints[2] and the chain's count ints[0] both go down by one. An empty chain is left
     * unchanged.
     */
    public static void unlinkFirst(Entity e) {
        Entity node = (Entity) e.refs[1];
        if (node != null) {
            if (node == (Entity) e.refs[0]) {
                e.refs[1] = null;
                e.refs[0] = null;
            } else {
                e.refs[1] = (Entity) node.refs[0];
                node.refs[0] = null;
            }
            node.ints[2]--;
            e.ints[0]--;
        }
    }

    /**
     * Reads the next token from the read position ints[0]. Separators before the token are
     * skipped, the separator after it is consumed, and reading stops at the terminating zero.
     * Example: "  ab,c" with space and comma as separators gives "ab" and leaves the position at
     * c.
     */
    public static SceneState readToken(Entity e) {
        SceneState token = new SceneState();
        int len = lengthOf(((SceneState) e.refs[1]).data);
        while (e.ints[0] < len) {
            byte ch = ((SceneState) e.refs[1]).data[e.ints[0]++];
            if (ActionHandler.containsByte(ch, e)) {
                if (lengthOf(token.data) > 0) {
                    break;
                }
            } else {
                SceneState.appendBytes(EntityTicker.createByteWrapper(ch).data,
                        token);
            }
        }
        return token;
    }

    /**
     * Clears the hint of every child reachable as kind 56, and descends into each child that
     * descends from kind 60, depth first. Null entries are skipped.
     */
    public static void walkChildren(Entity e) {
        for (int i = 0; i < ((Vector) e.refs[0]).size(); i++) {
            Entity child = (Entity) ((Vector) e.refs[0]).elementAt(i);
            if (child != null) {
                if ((child instanceof Entity)
                        && ActionHandler.isReachable(child.type,
                                (short) 56)) {
                    child.hint = 0;
                } else if ((child instanceof Entity)
                        && ActionHandler.isAncestor(child.type,
                                (short) 60)) {
                    walkChildren(child);
                }
            }
        }
    }

    /**
     * Reads three bytes as unsigned values from 0 to 255; for example, byte -1 becomes 255.
     */
    public static void readTriple(Entity e, short[] data) {
        data[0] = (short) (ActionHandler.readByte(e) & 0xFF);
        data[1] = (short) (ActionHandler.readByte(e) & 0xFF);
        data[2] = (short) (ActionHandler.readByte(e) & 0xFF);
    }

    /**
     * Checks tray indexes from ints[1] - 1 down to 1 for a ball that is rolling along the tray
     * (0x200). Index 0 is never checked.
     */
    public static boolean anyBallRollingInTray(Entity e) {
        Entity buffer = (Entity) ((Entity) e.refs[10]).refs[5];
        int d = buffer.ints[1];
        for (int i = d - 1; i > 0; i--) {
            if ((((MapCell[]) buffer.refs[0])[i].attributes & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    /** Same as applyScale. */
    private static void copyScale(Entity scale, Entity node) {
        applyScale(scale, node);
    }

    /**
     * Sets a node's scale from a vector and records whether it is the unit scale. level becomes 1
     * when all three components are 65536 (1.0) and 0 otherwise; size is set to 1 either way.
     */
    private static void applyScale(Entity scale, Entity node) {
        CollisionBody.copyValueRecord(scale, (Entity) node.refs[2]);
        Entity target = (Entity) node.refs[2];
        node.level = (short) (CollisionBody.sameScale(new Entity(65536, 65536, 65536, 58), target) ? 1 : 0);
        node.size = 1;
    }

    /**
     * Builds the frame's image from a source's pixel buffer and a palette, taking the texture path
     * when frame.active is set and the image-from-bytes path otherwise. The frame's buffer is
     * dropped afterwards, so the bytes are not kept once they have become an image.
     */
    public static void blit(ActionHandler source, Entity paletteBytes, ActionHandler frame) {
        if (frame.active) {
            SceneState.loadTexture(source.width, source.height, source.buffer,
                    (byte[]) paletteBytes.refs[0], frame);
        } else {
            EntityTicker.loadImageFromBytes(source.buffer, (byte[]) paletteBytes.refs[0],
                    frame);
        }
        frame.buffer = null;
    }

    /**
     * Climbs refs[0] links to the nearest kind-49 ancestor, then picks the result. No entity gives
     * a new empty group (kind 60). An entity reachable as kind 124, or descending from kind 187,
     * gives SceneState.collectChildren under that ancestor's refs[0]. Anything else gives null.
     */
    public static Entity findParent(Entity entity, Entity ancestor) {
        if (ancestor.type != 49) {
            return findParent(entity, (Entity) ancestor.refs[0]);
        }
        Entity ent;
        if (entity == null) {
            ent = new Entity(60);
        } else if (entity instanceof Entity
                && ActionHandler.isReachable(entity.type,
                        (short) 124)) {
            ent = SceneState.collectChildren((Entity) ancestor.refs[0], entity);
        } else if (entity instanceof Entity
                && ActionHandler.isAncestor(entity.type,
                        (short) 187)) {
            ent = SceneState.collectChildren((Entity) ancestor.refs[0], entity);
        } else {
            ent = null;
        }
        return ent;
    }

	/**
	 * Steps through the entries of refs[29]: entry ints[9] is updated and posted to refs[5] as
	 * event 1006, and then the index moves on by one. Callers must keep the index inside the
	 * array.
	 */
	public static void advanceEntry( Entity entity )
	{
		CollisionBody.update( ( ( Entity[] )entity.refs[29] )[entity.ints[9]] );
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1006, ( ( Entity[] )entity.refs[29] )[entity.ints[9]] );
		entity.ints[9]++;
	}

    /**
     * Records one frame in the frame queue (kind 234) of a match simulation: the frame of the
     * balls of its table (refs[1], frameOf) joins the frames in the Vector in refs[0], and
     * ints[1] counts the frames written.
     */
    public static void advance( Entity queue )
    {
        ( ( Vector )queue.refs[0] ).addElement( frameOf( ( Entity )queue.refs[1] ) );
        queue.ints[1]++;
    }

    /**
     * One frame of the 16 balls of a table (kind 100): for each ball 11 ints, the flag bits, the
     * position (x, y, z), the orientation (w, x, y, z) and the spin (x, y, z), the layout
     * EntityTicker.loadFrameData reads.
     */
    public static int[] frameOf( Entity table )
    {
        // 176 = 16 balls * 11 ints. Ball i starts at i * 11, so ball 3's state is at index 33 and
        // its position x at 34.
        int[] frame = new int[176];
        for( int i = 0; i < 16; i++ ) {
            MapCell ball = ( ( MapCell[] )table.refs[0] )[i];
            int[] entry = { ball.attributes, ball.posX, ball.posY, ball.offsetX, ball.transform.w, ball.transform.x,
                    ball.transform.y, ball.transform.z, ball.delay, ball.weight, ball.bitFlags };
            System.arraycopy( entry, 0, frame, i * 11, 11 );
        }
        return frame;
    }

	/**
	 * Highlights the entity for any non-zero i, and stores i, cut to a byte, in its child refs[0].
	 */
	public static void setMaterialFlag( int i, Entity entity )
	{
		SceneState.setHighlighted( i != 0, entity );
        ActionHandler.setByteAt4( ( byte )i, ( Entity )entity.refs[0] );
    }

	/**
	 * x part of a line's normal. A mode-3 cushion on side 0 gives 1.0 and one on side 1 gives
	 * -1.0, while sides 2 and 3 give 0. Any other mode keeps the x of its unit normal in kind.
	 * clipSegment pairs this value with SceneState.getAxis.
	 */
	public static int getAxisValue( MapCell mapcell )
	{
		int i = 0;
		if( mapcell.mode != 3 ) {
			i = mapcell.kind;
		} else {
			if( mapcell.kind == 0 ) {
				i = 65536;
			} else if( mapcell.kind == 1 ) {
				i = -65536;
			}
		}
		return i;
	}

	/**
	 * Settles the spin of a moving ball (any of the bits 0x1e) against its velocity on the table.
	 * cursor and extent are the x and z velocity. delay and bitFlags, each scaled by 2327 in
	 * 16.16, give the spin's speed for comparison.
	 */
	public static void updateBounds( MapCell mc )
	{
		boolean flag = ( mc.attributes & 0x1e ) != 0;
		if( flag == false ) {
			return;
		}
		int curX = mc.cursor;
		int curY = mc.extent;
        // 1846084 * 2327 is close to 2^32, so multiplying by 1846084 undoes the 2327 scale: a spin
        // set from a velocity scales back to about that velocity.
        int maxY = ( int )( ( long )mc.delay * 2327 >> 16 );
		int maxX = ( int )( ( long )mc.bitFlags * 2327 >> 16 );
		// When the velocity is at least as fast as the scaled spin, the ball goes to state 8. Any
		// spin component whose scaled value exceeds the matching velocity component is then
		// brought down to match it.
		if( ( ( int )( ( long )curX * curX >> 16 ) + ( int )( ( long )curY * curY >> 16 ) ) >= ( ( int )( ( long )maxY * maxY >> 16 ) + ( int )( ( long )maxX * maxX >> 16 ) ) ) {
			mc.attributes = 8;
			int absCur = curX >= 0 ? curX : -curX;
			int absMax = maxX >= 0 ? maxX : -maxX;
			// Example: curX = 32768 with maxX = 65536 sets bitFlags to -(32768 * 1846084 >> 16) =
			// -923042. With curX = 65536 and maxX = 32768, bitFlags would be kept.
			if( absCur < absMax ) {
				mc.bitFlags = ( int )( ( long )-curX * 1846084 >> 16 );
			}
			absCur = curY >= 0 ? curY : -curY;
			absMax = maxY >= 0 ? maxY : -maxY;
			if( absCur < absMax ) {
                mc.delay = ( int )( ( long )curY * 1846084 >> 16 );
            }
		} else if( mc.speed == 0 )
		{
			mc.attributes = 16;
		} else
		{
			mc.attributes = 8;
			mc.bitFlags = -( int )( ( long )curX * 1846084 >> 16 );
            mc.delay = ( int )( ( long )curY * 1846084 >> 16 );
        }
    }

	/**
	 * Whether the cell lies within range of (x, y), as measured by CollisionBody.distanceTo. A
	 * distance equal to range counts as within.
	 */
	public static boolean isWithinRange( int x, int y, int range, MapCell mapcell )
	{
		if( CollisionBody.distanceTo( x, y, mapcell ) <= range ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies level setting level: the level record refs[22][level] and the transform
	 * refs[21][level] both go to refs[20].
	 */
	public static void applyLevelSetting( byte level, Entity levelEntity ) {
        ActionHandler.updateLevel( ( ( Entity[] )levelEntity.refs[22] )[level], ( Entity )levelEntity.refs[20] );
		CollisionBody.apply( ( ( CollisionBody[] )levelEntity.refs[21] )[level], ( Entity )levelEntity.refs[20] );
	}

	/**
	 * Keeps removing entry 0 of refs[0] until its list (refs[0].refs[1]) counts none. An empty
	 * list is left unchanged.
	 */
	public static void removeAllChildren( Entity entity )
	{
		while( ActionHandler.count( ( Entity )( ( Entity )entity.refs[0] ).refs[1] )
			> 0 ) {
			EntityTicker.removeAt( 0, ( Entity )entity.refs[0] );
		}
	}

	/**
	 * Moves entity out of other's first list (refs[0]) and into its second (refs[1]).
	 */
	public static void mergeNodes( Entity entity, Entity other )
	{
        EntityTicker.removeFrom( entity, ( Entity )other.refs[0] );
        CollisionBody.addElement( entity, ( Entity )other.refs[1] );
    }

	/**
	 * When the optional tree refs[7] exists, refs[10] is linked to it and every element of the
	 * list refs[9] is added as a child of refs[10]. Without refs[7] nothing changes.
	 */
	public static void propagateChildren( Entity entity )
	{
		if( ( Entity )entity.refs[7] != null ) {
			EntityTicker.link( ( Entity )entity.refs[10], ( Entity )entity.refs[7] );
			for( int i = 0; i < ActionHandler.count( ( Entity )entity.refs[9] );
				i++ ) {
				Entity element = ActionHandler.elementAt( i, ( Entity )entity.refs[9] );
				CollisionBody.addChild( ( Entity )entity.refs[10], element );
			}

		}
	}

	/**
	 * Clamps a negative selection ints[7] to 0, then shows and selects that entry of the list
	 * refs[18].
	 */
	public static void clampAndRefresh( Entity entity )
	{
		if( entity.ints[7] < 0 ) {
			entity.ints[7] = 0;
		}
		CollisionBody.show( EntityTicker.getEntry( entity.ints[7], ( Entity )entity.refs[18] ), SceneState.getRoot() );
		EntityTicker.select( entity.ints[7], true, ( Entity )entity.refs[18] );
	}

	public static void attachAt( Entity owner, int index, Entity entity )
	{
        // A track binding (kind -1, SceneState.collectChildren) is bound to property index of the
        // node owner, which applyTrack writes.
        if( entity.type == -1 ) {
            entity.refs[0] = owner;
            entity.index = ( short )index;
            return;
        }
		// Any other entity that is attached, or already has an owner, is released first. Then its
		// refs[7] is deactivated and its playback stopped, before the new owner and the look entry
		// refs[4] are set and the look's child is replaced.
		if( ( !ActionHandler.isAttached( entity ) ) && ( ( Entity )entity.refs[0]
			== null ) ) {
		} else {
			SceneState.release( entity );
		}
		ActionHandler.setActive( false, ( Entity )entity.refs[7] );
		EntityTicker.stop( entity );
		entity.refs[0] = owner;
		entity.refs[4] = ( ( Entity[] )entity.refs[5] )[index];
        ActionHandler.replaceChild( ( Entity )entity.refs[4], entity );
    }

	/**
	 * Returns the first of the ints[1] slots that is active and whose target contains refs[7].
	 * When none matches it returns slot 0, even if slot 0 is inactive.
	 */
	public static Entity findMatchingSlot( Entity entity )
	{
		Entity[] slots = ( Entity[] )entity.refs[4];
		for( int i = 0; i < entity.ints[1];
			i++ ) {
            if( ActionHandler.isActive( slots[i] ) && CollisionBody.contains( SceneState.getTarget( slots[i] ), ( Entity )entity.refs[7] ) ) {
				return slots[i];
			}
		}

		return slots[0];
    }

    /** Same as selectSlotByIndex. */
    public static void setPhase( int i, Entity entity )
    {
        selectSlotByIndex( i, entity );
    }

    /** Same as selectSlotByIndex. */
    public static void setHudMode( int i, Entity entity )
    {
        selectSlotByIndex( i, entity );
    }

	/**
	 * Points refs[7] at a slot: 0 to 15 pick from refs[8], 17 picks refs[6], and 18 clears it. 16
	 * and any value above 18 leave refs[7] unchanged.
	 */
	public static void selectSlotByIndex( int i, Entity entity )
	{
		if( i < 16 ) {
			entity.refs[7] = ( ( Entity[] )entity.refs[8] )[i];
		} else if( i == 17 ) {
			entity.refs[7] = ( Entity )entity.refs[6];
		} else if( i == 18 ) {
			entity.refs[7] = null;
		}
	}

	/**
	 * Clears the record refs[0] with clearState, then empties the four entries of its refs[4]
	 * table.
	 */
	public static void clearSlotTable( Entity entity )
	{
        clearState( ( Entity )entity.refs[0] );
		Entity table = ( Entity )entity.refs[0];
		for( int i = 0; i < 4; i++ ) {
			( ( Entity[] )table.refs[4] )[i] = null;
		}

	}

	/**
	 * Writes j to the first int of pair i in refs[0]. Pairs are two ints wide, so i = 3 writes
	 * index 6, and the odd entries are never touched.
	 */
	public static void setIndexedValue( Entity entity, int i, int j )
	{
		( ( int[] )entity.refs[0] )[i * 2 + 0] = j;
	}

	/**
	 * A segmented stream (kind 190) counts as open when openResource found its resource (refs[2]).
	 * Any other record counts as open when ints[0] is 2.
	 */
	public static boolean isStreamOpen( Entity entity )
	{
		if( entity.type != 190 )
			return entity.ints[0] == 2;
		return ( ( InputStream )entity.refs[2] )
			!= null;
	}

    /** Same as readByteArray. */
    public static byte[] readBlock( int i, Entity entity )
    {
        return readByteArray( i, entity );
    }

	/**
	 * Reads exactly i bytes from the stream in refs[1] into a new array. i must not be negative.
	 */
	public static byte[] readByteArray( int i, Entity entity )
	{
		byte bytes[] = new byte[i];
        ActionHandler.readBytes( bytes, 0, i, ( Entity )entity.refs[1] );
		return bytes;
	}

	/**
	 * Runs the on sequence refs[8] on refs[6] whenever flag is set, and records ints[2] = 1. The
	 * off sequence refs[9] runs only when ints[2] shows the record was on, so repeated off calls
	 * do nothing.
	 */
	public static void setPrimaryState( boolean flag, Entity entity )
	{
		if( flag )
		{
			EntityTicker.start( 0, ( ActionHandler )entity.refs[8], ( Entity )entity.refs[6] );

			entity.ints[2] = 1;
		} else if( entity.ints[2] != 0 )
		{
			EntityTicker.start( 0, ( ActionHandler )entity.refs[9], ( Entity )entity.refs[6] );

			entity.ints[2] = 0;
		}
	}

	/**
	 * Gives the entity a new image reference in refs[2]; passing the reference it already has does
	 * nothing. A null reference is stored and the method returns. Otherwise the entity is
	 * prepared, shown when prepare left prepared at 0, and refreshed.
	 */
	public static void setOwner( EntityTicker imageref, Entity entity )
	{
		if( ( EntityTicker )entity.refs[2] != imageref )
		{
			entity.refs[2] = imageref;
			if( imageref == null ) {
				return;
			}
			EntityTicker.prepare( entity );
			if( entity.prepared == 0 ) {
                ActionHandler.setVisible( true, entity );
            }
			EntityTicker.refresh( entity );
		}
	}

    /**
     * Empties the animation tables. ints[0] becomes 0, the 50 entries of refs[9] and the 16
     * entries of refs[13] become 0, and their partners refs[8] and refs[12] become -1. The arrays
     * must already hold at least 50 and 16 entries, as initScreen makes them.
     */
    public static void clearTables( Entity entity )
    {
		entity.ints[0] = 0;
		for( int i = 49; i >= 0; i-- ) {
			( ( int[] )entity.refs[9] )[i] = 0;
			( ( int[] )entity.refs[8] )[i] = -1;
		}

		for( int j = 15; j >= 0; j-- ) {
			( ( int[] )entity.refs[13] )[j] = 0;
			( ( int[] )entity.refs[12] )[j] = -1;
		}

	}

	/**
	 * Computes (value - low) / (high - low) in 16.16. Example: low 10, high 20 and value 15 give
	 * 32768 (0.5). A value outside the range gives a result below 0 or above 65536, and high equal
	 * to low throws ArithmeticException.
	 */
	public static int computeFixedRatio( int low, int high, int value )
	{
		return ( int )( ( ( long )( value - low ) << 16 ) / ( high - low ) );
	}

	/**
	 * Stops a sound. A kind-60 record only marks halted. For other records, under the shared lock,
	 * a playing Player in refs[0].refs[2] is stopped and stopped is set. A failure is ignored and
	 * leaves stopped unset. Every path releases the lock once before returning.
	 */
	public static void stopPlayback( Entity entity )
	{
		if( entity.type == 60 )
		{
			entity.halted = 1;
			return;
		}
        SceneState.acquireLock();
		try {
			// isPlaying takes the same lock again while this call still holds it.
			if( isPlaying( entity ) == false )
			{
				CollisionBody.unlock();
				return;
			}
			( ( Player )( ( Entity )entity.refs[0] ).refs[2] ).stop();
			entity.stopped = 1;
		} catch( Throwable throwable ) {

		}
		CollisionBody.unlock();
		return;
	}

	/**
	 * A kind-60 record is finished when halted is set or ints[1] is 0. Other records report their
	 * stopped mark, read under the lock.
	 */
	public static boolean isFinished( Entity entity )
	{
		if( entity.type != 60 ) {
            SceneState.acquireLock();
			short stopped = entity.stopped;
			CollisionBody.unlock();
			return stopped != 0;
		}
		if( entity.halted == 0 && entity.ints[1] != 0 )
			return false;
		return true;
	}

	/**
	 * Ready when the linked record refs[4] exists and SceneState.isReady accepts it.
	 */
	public static boolean isLinkedReady( Entity entity )
	{
		if( ( ( Entity )entity.refs[4] ) != null && SceneState.isReady( ( ( Entity )entity.refs[4] ) ) ) {
			return true;
		} else {
			return false;
		}
    }

    /** Same as readFromArray. */
    public static Object lookupSlot( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

    /** Same as readFromArray. */
    public static Object lookup( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

    /** Same as readFromArray. */
    public static Object nextSlot( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

    /** Same as readFromArray. */
    public static Object getChildOfKind( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

    /** Same as readFromArray. */
    public static Object get( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

    /** Same as readFromArray. */
    public static Object getSubEntity( int i, Entity entity )
    {
        return readFromArray( i, entity );
    }

	/**
	 * Index -1 takes the next entry: ints[1] is read and then advanced. Example: ints[1] = 2
	 * returns entry 2 and leaves ints[1] at 3.
	 */
	public static Object readFromArray( int i, Entity entity )
	{
		if( i == -1 ) {
			i = entity.ints[1]++;
		}
		return ( ( Object[] )entity.refs[3] )[i];
	}

	/**
	 * Switches the sound settings record (hub refs[13]) on or off.
	 */
	public static void setSoundEnabled( boolean flag )
	{
		EntityTicker.setEnabled( flag, ( Entity )( ( Entity )SceneState.getRoot().refs[9] ).refs[13] );
	}

	/**
	 * Descends through kind-23 wrappers by refs[3] to the first button of another kind, and
	 * assigns item to that button's refs[2].
	 */
	public static void propagateDown( Entity item, Entity btn ) {
		if( btn.type == 23 ) {
			propagateDown( item, ( Entity )btn.refs[3] );
		} else {
			CollisionBody.assign( item, ( Entity )btn.refs[2] );
		}
	}

	/**
	 * Resets target to the identity at precision layer, then writes the source's three ints into
	 * target ints 3, 7 and 11.
	 */
	public static void copyMatrixState( Entity source, int layer, Entity target )
	{
		resetMatrix( layer, target );
		target.ints[3] = source.ints[0];
		target.ints[7] = source.ints[1];
		target.ints[11] = source.ints[2];
	}

	/**
	 * True when ints[4] is mode 2 or mode 3.
	 */
	public static boolean isSpecialMode( Entity entity )
	{
		if( entity.ints[4] != 2 && entity.ints[4] != 3 )
			return false;
		return true;
	}

	/**
	 * 0 and 1 switch two-sided lighting of the PolygonMode in refs[0] off and on; any other value
	 * leaves it as it is.
	 */
	public static void setTwoSided( int i, Entity entity ) {
		if( i == 0 ) {
			( ( PolygonMode )entity.refs[0] ).setTwoSidedLightingEnable( false );
		} else if( i == 1 ) {
			( ( PolygonMode )entity.refs[0] ).setTwoSidedLightingEnable( true );
		}
	}

	/**
	 * Gives the record its list and marks it ready, halted and stopped, so isFinished reports it
	 * as finished until bindSource clears those marks.
	 */
	public static void initAll( Entity entity )
	{
		initVectors( entity );

		entity.ready = 1;

		entity.halted = 1;

		entity.stopped = 1;
	}

	/**
	 * Ready when refs[2] is ready and each of the six member records of hub refs[14] is either
	 * absent or ready. Example: members 0 and 3 present and ready, with the rest null, gives true.
	 */
	public static boolean areMembersReady( Entity entity )
	{
		if( ( Entity )entity.refs[2] != null && SceneState.isReady( ( Entity )entity.refs[2] ) ) {
			Entity[] members = ( Entity[] )( ( Entity )SceneState.getRoot().refs[9] ).refs[14];
			int i = 0;
			int allReady;
			while( true ) {
				if( i >= 6 ) {
					allReady = 1;
					break;
				}
				if( members[i] != null && !SceneState.isReady( members[i] ) ) {
					allReady = 0;
					break;
				}
				i++;
			}
			if( allReady != 0 ) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Adds the per-step deltas ints[2] and ints[5] to the positions ints[1] and ints[4], then
	 * copies the results into ints[0] and ints[3]. Example: ints[1] = 10 and ints[2] = 3 leave 13
	 * in both ints[1] and ints[0].
	 */
	public static void stepPosition( Entity entity )
	{
		entity.ints[1] = entity.ints[1] + entity.ints[2];
		entity.ints[4] = entity.ints[4] + entity.ints[5];
		entity.ints[0] = entity.ints[1];
		entity.ints[3] = entity.ints[4];
	}

	/**
	 * Changes the enabled flag; the same value does nothing. Without a node in refs[7], only the
	 * flag changes. flags[1] is raised when flags[2] is set. Enabling rebuilds the node, and
	 * disabling drops refs[5].
	 */
	public static void setEnabled( boolean enabled, Entity entity )
	{
		if( entity.enabled == ( enabled ? 1 : 0 ) ) {
			return;
		}
		entity.enabled = ( short )( enabled ? 1 : 0 );
		if( ( Entity )entity.refs[7] == null ) {
			return;
		}
		if( entity.flags[2] != 0 ) {
			entity.flags[1] = 1;
		}
		if( enabled ) {
            SceneState.rebuildNode( entity );
			return;
		}
		entity.refs[5] = null;
	}

	/**
	 * Updates the node, then each list child that descends from kind 60, depth first.
	 */
	public static void refreshTree( Entity entity )
	{
		CollisionBody.update( entity );
		for( int i = 0; i < ( ( Vector )entity.refs[0] ).size(); i++ ) {
			Entity element = ( Entity )( ( Vector )entity.refs[0] ).elementAt( i );
            if( element != null && ActionHandler.isAncestor( element.type, ( short )60 ) ) {
				refreshTree( element );
			}
		}
	}

	/**
	 * Refreshes the record and stores second * first in refs[0], which it also returns. The
	 * product is built in a scratch handle of the shared ring and its four parts are copied out,
	 * because the ring reuses that handle on later calls.
	 */
	public static CollisionBody updateRotation( int frame, Entity entity )
	{
		ActionHandler.refresh( entity );
		CollisionBody result = ( CollisionBody )entity.refs[0];
		CollisionBody first = ( CollisionBody )entity.refs[1];
		CollisionBody second = ( CollisionBody )entity.refs[2];
		CollisionBody product = createTransform();
		ActionHandler.multiply( product, second, first );
		result.w = product.w;
		result.x = product.x;
		result.y = product.y;
		result.z = product.z;
		return ( CollisionBody )entity.refs[0];
	}

	/**
	 * Opens the address stored under the application property named by key. This happens only when
	 * the property Browser-Launch-Enabled is exactly "1" and the address exists. With onExit the
	 * address is kept on the MIDlet and the application exits, and exitApplication opens it after
	 * saving. Otherwise MIDlet.platformRequest opens it at once, and the application exits when
	 * that call returns true, which means the platform needs the MIDlet to quit first. Any failure
	 * is swallowed and the method returns false.
	 */
	private static boolean launchBrowser( String key, boolean onExit, thesimspool midlet )
	{
		String url = ActionHandler.asString( SceneState.getProperty( propertyKey( key ) ) );
		boolean launched = false;
		String enabled = ActionHandler.asString( SceneState.getProperty( propertyKey( "Browser-Launch-Enabled" ) ) );
		if( enabled != null && enabled.equals( "1" ) && url != null ) {
			try {
				if( onExit ) {
					midlet.launchPending = true;
					midlet.launchUrl = url;
					exitApplication( midlet );
				} else if( ( ( MIDlet )midlet ).platformRequest( url ) ) {
					exitApplication( midlet );
				}
				launched = true;
			} catch( Throwable throwable ) {}
		}
		return launched;
	}

	/**
	 * Copies the selection of source into target: the selected entity goes to refs[0], its index
	 * to ints[0], and its rotation is applied to target.
	 */
	private static void bindSelection( Entity source, Entity target )
	{
		Entity selected = ( Entity )EntityTicker.query( ( byte )-1, true, false, source );
		target.refs[0] = selected;
		int index = EntityTicker.getIndex( source );
		target.ints[0] = index;
		CollisionBody.apply( SceneState.readRotation( source ), target );
	}

	/**
	 * Updates the two panels in turn: refs[19] after event 1000, then refs[21] after event 1002,
	 * both posted to refs[5].
	 */
	public static void refreshPanels( Entity entity )
	{
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1000, ( Entity )entity.refs[19] );
		CollisionBody.update( ( Entity )entity.refs[19] );
		CollisionBody.postEvent( ( Entity )entity.refs[5], 1002, ( Entity )entity.refs[21] );
		CollisionBody.update( ( Entity )entity.refs[21] );
	}

	/**
	 * Only a kind-145 screen has a channel. Its record refs[9].refs[4] and that record's refs[0]
	 * are both set to state 1.
	 */
	public static void releaseChannel( Entity entity )
	{
		if( entity.type != 145 ) {
			return;
		}
		Entity channel = ( Entity )( ( Entity )entity.refs[9] ).refs[4];
		EntityTicker.setState( 1, channel );
		EntityTicker.setChannel( 1, ( Entity )channel.refs[0] );
	}

	/**
	 * Empty means: kind 158 with ints[0] = 0, kind 176 with ints[1] = 0, or any other kind with
	 * ints[0] = -1.
	 */
	public static boolean isEmpty( Entity entity )
	{
		short type = entity.type;
		if( type != 158 ) {
			if( type != 176 ) {
				if( entity.ints[0] == -1 ) {
					return true;
				}
				return false;
			}
			if( entity.ints[1] == 0 ) {
				return true;
			}
			return false;
		}
		if( entity.ints[0] == 0 ) {
			return true;
		}
		return false;
	}

    /** Same as isComplete. */
    public static boolean isDone( Entity entity )
    {
        return isComplete( entity );
    }

	/**
	 * A frame queue (kind 234) is complete once 250 frames have been written beyond ints[2]; any
	 * other record is complete when ints[0] reaches 17. Example: ints[1] = 300 and ints[2] = 60
	 * give 240, so the queue is not yet complete.
	 */
	public static boolean isComplete( Entity entity )
	{
		if( entity.type != 234 ) {
			if( entity.ints[0] >= 17 ) {
				return true;
			}
			return false;
		}
		if( entity.ints[1] - entity.ints[2] >= 250 ) {
			return true;
		}
		return false;
	}

	/**
	 * Runs simulation steps of 100 until the record is pending, its queue refs[11] is complete, or
	 * timeout milliseconds have passed. At least one step always runs. Both times are cut to int,
	 * and the difference of two cut times stays correct across a wrap while the wait is shorter
	 * than 2^31 ms.
	 */
	public static void waitFor( int timeout, Entity entity )
	{
		int start = ( int )System.currentTimeMillis();
		do {
            SceneState.stepSimulation( 100, entity );
        } while( entity.pending == 0 && !isComplete( ( Entity )entity.refs[11] ) && ( int )System.currentTimeMillis() - start < timeout );
    }

    /** Same as createIdentity. */
    public static CollisionBody identityRotation()
    {
        return createIdentity();
    }

	/**
	 * Returns the identity quaternion (w = 1 << 28) in a scratch handle of the ring, so a caller
	 * that keeps it must copy its parts before the ring comes round again.
	 */
	public static CollisionBody createIdentity()
	{
		CollisionBody identity = createTransform();
		identity.w = 268435456;
		identity.x = 0;
		identity.y = 0;
		identity.z = 0;
		return identity;
	}

    /**
     * Stores the cell index that SceneState.getCellIndex reads back.
     */
    public static void setCell( int index, Entity cell )
    {
        cell.ints[1] = index;
    }

    /**
     * Same as moveCaret: SceneState.setLink places the caret it gives an edit field (kind 30).
     */
    public static void setState( int value, Entity entity )
    {
        moveCaret( value, entity );
    }

	/**
	 * Kinds other than 75 keep value in bits 16 to 23 of ints[1] (mask 0xFF0000, shift 16). A
	 * kind-75 record takes value as its state code only when EntityTicker.find knows it, and falls
	 * back to 5 otherwise.
	 */
	public static void setState( short value, Entity entity )
	{
		if( entity.type != 75 ) {
            int bits = ActionHandler.packBits( entity.ints[1], value, 16711680, 16 );
			entity.ints[1] = bits;
			return;
		}
		if( EntityTicker.find( value, entity ) != -1 ) {
            entity.stateCode = value;
            return;
        }
        entity.stateCode = 5;
    }

	/**
	 * Clears flags[3] of every kind-82 node in a subtree. Nodes of kinds 177, 66, 108, 225 and 73
	 * end the walk at that point; any other node passes it on to each child along the refs[3]
	 * chain.
	 */
	public static void resetFlags( Entity entity )
	{
		short type = entity.type;
		if( type != 82 ) {
			if( type != 177 && type != 66 && type != 108 && type != 225 && type != 73 ) {
				for( Entity node = ( Entity )entity.refs[3]; node != null; node = ( Entity )node.refs[0] ) {
					resetFlags( node );
				}
				return;
			}
			return;
		}
		entity.flags[3] = 0;
	}

	/**
	 * A catalog (kind 159) loads the object together with its dependencies; any other record
	 * spawns index under a fresh id.
	 */
	public static Entity createChild( int index, Entity entity )
	{
        if( entity.type == 159 ) {
            return loadObject( index, entity );
        }
        return EntityTicker.spawn( index, CollisionBody.nextId(), 0, entity );
    }

    /**
     * Loads the object of a packed id from the object catalog (kind 159, createChild's callers
     * hand it in): first the objects that ActionHandler.fillMappings names for it, each the same
     * way, then its own package, now when its loader has not read it yet. Returns its catalog
     * entry.
     */
    public static Entity loadObject( int id, Entity catalog )
    {
        int[] needs = new int[21];
        // fillMappings writes at most 21 dependency ids into needs and returns how many it wrote.
        // Each dependency is loaded before this object, depth first.
        int count = ActionHandler.fillMappings( id, needs, catalog );
        for( int i = 0; i < count; i++ ) {
            loadObject( needs[i], catalog );
        }
        // The package number sits in bits 16 to 30, so the id 0x00030005 looks up 0x00030000, and
        // every id of package 3 shares the entry for package 3.
        Entity entry = findById( ( id >> 16 & 0x7fff ) << 16, catalog );
        // Stage 6 marks a loader that has already read its package; any other stage loads the
        // package now. A second request for a loaded package therefore costs only the lookup.
        if( ( byte )( ( Entity )entry.refs[0] ).stage != 6 ) {
            ActionHandler.loadData( ( Entity )entry.refs[0] );
        }
        return entry;
    }

    /**
     * The entry of the object catalog (kind 159) for the package a packed id names (the package
     * number in bits 16 to 30, as findById's entry ids keep it), marked taken (bit 1 << 25, as
     * ActionHandler.getChildWithFlag marks it; CollisionBody.releaseInto hands it back).
     */
    public static Entity getChildWithFlag( int id, Entity catalog )
    {
        Entity entry = findById( ( id >> 16 & 0x7fff ) << 16, catalog );
        EntityTicker.markFlag( 33554432, entry );
        return entry;
    }

	/**
	 * Linear search of the list refs[0] for the first element whose id equals id. Returns null
	 * when none does.
	 */
	public static Entity findById( int id, Entity entity )
	{
		int total = ActionHandler.count( ( Entity )entity.refs[0] );
		for( int i = 0; i < total; i++ ) {
			Entity element = ActionHandler.elementAt( i, ( Entity )entity.refs[0] );
			if( CollisionBody.getId( element ) == id ) {
				return element;
			}
		}
		return null;
	}

	/**
	 * Advance of one byte, from glyph rows of eight shorts. Entry 6 is used normally, and entry 2
	 * for the last byte of centred text; every byte except the first also adds entry 4. A byte the
	 * map lacks (code 255) adds nothing. Example: with entry 6 = 7 and entry 4 = 1, the first byte
	 * adds 7 and each later byte adds 8.
	 */
	public static int lookupOffset( ActionHandler fontData, byte ch, boolean firstChar, boolean lastChar, boolean centered, EntityTicker charMap )
	{
        short[] values = fontData.shorts;
        int index = ActionHandler.lookupCode( ch, charMap );
		int offset;
		if( index == 255 ) {
			offset = 0;
		} else {
			int row = index << 3;
			if( lastChar && centered ) {
				offset = values[row + 2];
			} else {
				offset = values[row + 6];
			}
			if( !firstChar ) {
				offset += values[row + 4];
			}
		}
		return offset;
	}

	/**
	 * Kinds 28 and 7 keep this value in ints[0]; every other kind keeps it in ints[9].
	 */
	public static int getPrimaryValue( Entity entity )
	{
		short type = entity.type;
		if( type != 28 ) {
			if( type != 7 ) {
				return entity.ints[9];
			}
			return entity.ints[0];
		}
		return entity.ints[0];
	}

	/**
	 * Whether the first child of refs[5] comes later in order than refs[5] itself.
	 */
	public static boolean isAhead( Entity entity )
	{
		if( CollisionBody.getOrder( EntityTicker.childAt( 0, ( Entity )entity.refs[5] ) ) > CollisionBody.getOrder( ( Entity )entity.refs[5] ) ) {
			return true;
		}
		return false;
	}

    /** Same as getCurrentValue. */
    public static int getCellState( Entity entity )
    {
        return getCurrentValue( entity );
    }

	/**
	 * A kind-236 selector returns the value of its child at stateCode (cut to a byte), following
	 * nested selectors down. Any other record returns ints[0].
	 */
	public static int getCurrentValue( Entity entity )
	{
		if( entity.type != 236 ) {
			return entity.ints[0];
		}
        return getCurrentValue( ( ( Entity[] )entity.refs[4] )[( byte )entity.stateCode] );
    }

	/**
	 * Returns the catalog entry whose id is the ints[0] of refs[2].
	 */
	public static Entity findSelected( Entity entity )
	{
		return findById( ( ( Entity )entity.refs[2] ).ints[0], entity );
	}

	/**
	 * True while the playback record refs[21] is still running and its ints[2] is below 600.
	 */
	public static boolean isEarlyPlayback( Entity entity )
	{
		if( !isFinished( ( Entity )entity.refs[21] ) && ( ( Entity )entity.refs[21] ).ints[2] < 600 ) {
			return true;
		}
		return false;
	}

	/**
	 * True when the entity has no parent link (refs[0]) yet is enabled or holds a child chain
	 * (refs[3]).
	 */
	public static boolean isDetached( Entity entity )
	{
        if( ( Entity )entity.refs[0] == null && ( ActionHandler.isEnabled( entity ) || ( Entity )entity.refs[3] != null ) ) {
			return true;
		}
		return false;
	}

    /** Same as createEmpty: a pooled zero vector (kind 58). */
    public static Entity zeroVector()
    {
        return createEmpty();
    }

    /**
     * Returns a zero vector taken from SceneState's node pool.
     */
    public static Entity createEmpty()
    {
        return SceneState.acquireNode( 0, 0, 0 );
    }

	/**
	 * Playing means a player record exists in refs[0] and its Player is STARTED. The check runs
	 * under the shared lock, which getPlayerState also takes.
	 */
	public static boolean isPlaying( Entity entity )
	{
        SceneState.acquireLock();
		boolean playing;
		if( entity.refs[0] != null && getPlayerState( ( Entity )entity.refs[0] ) == Player.STARTED ) {
			playing = true;
		} else {
			playing = false;
		}
		CollisionBody.unlock();
		return playing;
	}

	/**
	 * Kind 71 answers from its state code; every other kind answers from whether refs[0] holds a
	 * target.
	 */
	public static boolean hasTarget( Entity entity )
	{
		if( entity.type != 71 ) {
			if( ( Entity )entity.refs[0] != null ) {
				return true;
			}
			return false;
		}
        return entity.stateCode != 0;
    }

	/**
	 * Shows string 2 of the party record (hub refs[4]) in the entity.
	 */
	public static void assignFromParty( Entity entity )
	{
        SceneState.setText( ActionHandler.getStringAt( 2, ( Entity )( ( Entity )SceneState.getRoot().refs[9] ).refs[4] ), entity );
    }

	/**
	 * Both branches do the same thing: the value is applied first and stored in ints[1] only
	 * afterwards, so applyValue still sees the old ints[1].
	 */
	public static void setValue( int value, Entity entity )
	{
		if( entity.type != 3 ) {
			SceneState.applyValue( value, entity );
			entity.ints[1] = value;
			return;
		}
		SceneState.applyValue( value, entity );
		entity.ints[1] = value;
	}

	/**
	 * Under the lock, clears the first of the four slots of holder.refs[0] that holds entity. Any
	 * later duplicate of entity stays in place.
	 */
	public static void removeFromSlots( Entity entity, Entity holder )
	{
        SceneState.acquireLock();
		for( int i = 0; i < 4; i++ ) {
			if( ( ( Entity[] )holder.refs[0] )[i] == entity ) {
				( ( Entity[] )holder.refs[0] )[i] = null;
				break;
			}
		}
		CollisionBody.unlock();
	}

	/**
	 * True when ints[2] is 1, or when refs[12] is present and ready.
	 */
	public static boolean isActiveOrReady( Entity entity )
	{
		if( entity.ints[2] != 1 && ( ( Entity )entity.refs[12] == null || !SceneState.isReady( ( Entity )entity.refs[12] ) ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Zeroes the counter ints[3], then lets CollisionBody.refresh redraw it.
	 */
	public static void resetCounter( Entity entity )
	{
		entity.ints[3] = 0;
		CollisionBody.refresh( entity );
	}

	public static ActionHandler getHandler( Entity entity )
	{
		if( entity.type != 220 ) {
			return ( ActionHandler )entity.refs[0];
		}
		return ( ActionHandler )entity.refs[0];
	}

	/**
	 * Whether any of the first four flags of refs[0] is true. All four flags are read either way.
	 */
	public static boolean anyFlagSet( Entity entity )
	{
		boolean found = false;
		for( int i = 0; i < 4; i++ ) {
			if( ( ( boolean[] )entity.refs[0] )[i] ) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Takes the entity at the top of SceneState's free pool and sets it from owner. When the pool
	 * is empty (freeTop below 0), a new kind-58 entity is made from owner instead. Either way the
	 * entity then gets id. Each reuse moves freeTop down by one.
	 */
	public static Entity obtainEntity( int id, Entity owner )
	{
		Entity entity;
		// reuse a pooled entity when one is available
        if( SceneState.freeTop >= 0 ) {
            entity = SceneState.entities[SceneState.freeTop--];
			CollisionBody.assign( owner, entity );
		} else {
			entity = new Entity( owner, 58 );
		}
        ActionHandler.setId( id, entity );
		return entity;
	}

	/**
	 * Sets toggles 20 to 23 to enabled. Turning off also clears toggles 24 to 27, while turning on
	 * leaves them as they were.
	 */
	public static void setAllToggles( boolean enabled, Entity entity )
	{
		for( int i = 0; i < 4; i++ ) {
			setToggle( ( short )( 20 + i ), enabled, entity );
			if( !enabled ) {
				setToggle( ( short )( 24 + i ), false, entity );
			}
		}
	}

	/**
	 * Binds a player record to source at index and clears the stopped and halted marks, so
	 * isFinished reports it as running.
	 */
	public static void bindSource( Entity source, int index, Entity entity )
	{
		entity.refs[0] = source;
		entity.ints[0] = index;
		entity.stopped = 0;
		entity.halted = 0;
	}

	/**
	 * Under the lock, releases the resource of the first channel in refs[1]; the loop covers index
	 * 0 only.
	 */
	public static void releaseAll( Entity entity )
	{
        SceneState.acquireLock();
        for( int i = 0; i < 1; i++ ) {
            SceneState.release( ( ( EntityTicker[] )entity.refs[1] )[i].resource );
        }
        CollisionBody.unlock();
    }

    /** Same as setToggle. */
    public static void showMessage( int id, boolean enabled, Entity entity )
    {
        setToggle( ( short )id, enabled, entity );
    }

	/**
	 * Toggle 28 is the marker in refs[34]; ids 0 to 27 index the array refs[36].
	 */
	public static void setToggle( short id, boolean enabled, Entity entity )
	{
		if( id == 28 ) {
			ActionHandler.setActive( enabled, ( Entity )entity.refs[34] );
			return;
		}
		ActionHandler.setActive( enabled, ( ( Entity[] )entity.refs[36] )[id] );
	}

	/**
	 * Quits in a fixed order: the exiting mark, then saving, then releasing the screen's channel
	 * and the audio state, then a garbage collection. After that comes the address deferred by
	 * launchBrowser, if any, and MIDlet.notifyDestroyed last. A failing platformRequest is
	 * ignored, so the exit still happens.
	 */
	public static void exitApplication( thesimspool midlet )
	{
		midlet.exiting = true;
        SceneState.saveAll();
        releaseChannel( SceneState.screen );
        releaseAll( SceneState.getState() );
		System.gc();
		if( midlet.launchPending ) {
			try {
				( ( MIDlet )midlet ).platformRequest( midlet.launchUrl );
			} catch( Exception exception ) {}
		}
		( ( MIDlet )midlet ).notifyDestroyed();
    }

    /**
     * Whether the gameplay scope has a current state (ints[5]) whose step runQueuedActions runs.
     */
    public static boolean hasPendingAction( Entity entity )
    {
        return entity.ints[5] != -1;
    }

	/**
	 * A change is pending when ints[9] names a state (not -1) that differs from the current one in
	 * ints[5].
	 */
	public static boolean hasPendingChange( Entity entity )
	{
		if( entity.ints[9] != -1 && entity.ints[9] != entity.ints[5] ) {
			return true;
		}
		return false;
	}

	/**
	 * True when the entity is active and its pose record refs[24] is present and ready.
	 */
	public static boolean isLinkedActive( Entity entity )
	{
		if( SceneState.isActive( entity ) && ( Entity )entity.refs[24] != null && SceneState.isReady( ( Entity )entity.refs[24] ) ) {
			return true;
		}
		return false;
	}

    /** Same as getPlayerState. */
    public static int playerState( Entity entity )
    {
        return getPlayerState( entity );
    }

    /**
     * Reads the state of the Player in refs[2] under the lock. Returns 0, the value of
     * Player.CLOSED, when there is no Player.
     */
    public static int getPlayerState( Entity entity )
    {
        SceneState.acquireLock();
		int state = 0;
		if( ( Player )entity.refs[2] != null ) {
			state = ( ( Player )entity.refs[2] ).getState();
		}
		CollisionBody.unlock();
		return state;
	}

	/**
	 * The first Vector is replaced straight away, so the record ends up with an empty Vector that
	 * grows one element at a time.
	 */
	public static void initVectors( Entity entity )
	{
		Vector vector = new Vector();
		entity.refs[0] = vector;
		Vector growable = new Vector( 0, 1 );
		entity.refs[0] = growable;
	}

	/**
	 * Resets the catalog entry with this id and attaches it to entry id of refs[5]. The same id
	 * serves both as the search key and as the array index.
	 */
	public static void attachById( int id, Entity entity )
	{
		Entity found = findById( id, entity );
        SceneState.reset( found );
		EntityTicker.attachTo( ( ( Entity[] )entity.refs[5] )[id], found );
	}

	/**
	 * Returns the value for indexes 0 to 5; any other index returns the value of index 0.
	 */
	public static int valueForIndex( int index )
	{
		int value = 1146915;
		switch( index ) {
			case 0:
				value = 1146915;
				break;
			case 1:
				value = 1212453;
				break;
			case 2:
				value = 1277991;
				break;
			case 3:
				value = 1343529;
				break;
			case 4:
				value = 1409067;
				break;
			case 5:
				value = 1474605;
				break;
			default:
				break;
		}
		return value;
	}

	// Reads one record from the source stream and applies it to the target entity,
	// depending on the target's kind.
	public static void applyRecord(final Entity entity, final Entity entity2) {
		switch (entity2.attributeProperties) {
			// Header, then a list of short arrays (type 11) stored in state[2].
			case 219: {
				applyDefaults(entity, entity2);
				entity2.state[2] = (short[])EntityTicker.toList((byte)11, false, false, entity);
				break;
			}
			// Text widget: header, text (type 12), font (type 43), a line-count byte, one short,
			// and a flag stored in state2. The lines are laid out first, and the layers are
			// refreshed only when the flag is clear.
			case 225: {
				readHeader(entity, entity2);
				entity2.state[3] = null;
				entity2.state[3] = (SceneState)EntityTicker.toList((byte)12, false, false, entity);
				entity2.state[2] = (EntityTicker)EntityTicker.toList((byte)43, false, false, entity);
				entity2.lineCount = ActionHandler.readByte(entity);
				entity2.shortSlots[1] = EntityTicker.readBigEndianShort(entity);
				entity2.state2 = (short)(SceneState.isSet(entity) ? 1 : 0);
				EntityTicker.layoutLines(entity2);
				if (entity2.state2 == 0) {
					SceneState.refreshLayers(true, entity2);
					break;
				}
				break;
			}
			// Two fixed-point values.
			case 209: {
				entity2.intSlots[0] = CollisionBody.readFloatFixed(entity);
				entity2.intSlots[1] = CollisionBody.readFloatFixed(entity);
				break;
			}
			// The nested record in state[2] is read between the two lists and the clone, so the
			// elements whose subtrees are attached below already exist by then. Without both
			// lists, state[3] is a new empty group (kind 60).
			case 204: {
				entity2.state[0] = (Entity)EntityTicker.toList((byte)20, true, false, entity);
				entity2.state[1] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				applyRecord(entity, (Entity)entity2.state[2]);
				if ((Entity)entity2.state[1] != null && (Entity)entity2.state[0] != null) {
                    entity2.state[3] = cloneTransformTree((Entity)entity2.state[1], entity2);
                }
				else {
					entity2.state[3] = new Entity(60);
				}
				Entity entity3 = null;
                for (int i = 0; i < ActionHandler.getSize((Entity)entity2.state[2]); ++i) {
                    if (ActionHandler.getElement(i, (Entity)entity2.state[2]) != null) {
                        entity3 = (Entity)ActionHandler.getElement(i, (Entity)entity2.state[2]).state[3];
						if (entity3 != null) {
							SceneState.attachSubtree(entity3, (Entity)entity2.state[3]);
						}
					}
				}
				break;
			}
			case 66: {
				SceneState.copyFlags(entity, entity2);
				break;
			}
			// Edit field: id, caret (type -46), and text box (type 13), whose text is copied into
			// state[6]. The field's length short follows, then three flag bytes, and finally a
			// refresh with the caret.
			case 30: {
				CollisionBody.readId(entity, entity2);
				entity2.state[4] = (Entity)EntityTicker.toList((byte)(-46), true, false, entity);
				entity2.state[7] = (Entity)EntityTicker.toList((byte)13, true, false, entity);
				SceneState.copyInto((SceneState)((Entity)entity2.state[7]).state[3], (SceneState)entity2.state[6]);
				EntityTicker.reparent(entity2, (Entity)entity2.state[7]);
				entity2.shortSlots[5] = EntityTicker.readBigEndianShort(entity);
				entity2.shortSlots[1] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[2] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				SceneState.refreshEntity((Entity)entity2.state[4], entity2);
				break;
			}
			// Sound clip: an int length, then that many bytes.
			case 17: {
				entity2.state[0] = readBlock(EntityTicker.readInt(entity), entity);
				break;
			}
			// Button: id, child, three flags, then two bytes stored in shortSlots 5 and 4, in that
			// order.
			case 67: {
				CollisionBody.readId(entity, entity2);
				entity2.state[4] = (Entity)EntityTicker.toList((byte)(-46), true, false, entity);
				entity2.shortSlots[1] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[2] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[5] = ActionHandler.readByte(entity);
				entity2.shortSlots[4] = ActionHandler.readByte(entity);
				break;
			}
			// The int is read before the two flags but applied only after them, and a negative
			// value sets no flag.
			case 235: {
				ActionHandler.loadState(entity, entity2);
				final int readInt = EntityTicker.readInt(entity);
				entity2.shortSlots[4] = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.shortSlots[3] = (short)(SceneState.isSet(entity) ? 1 : 0);
				if (readInt >= 0) {
                    ActionHandler.setFlagByIndex(readInt, false, entity2);
					break;
				}
				break;
			}
			case 238: {
				ActionHandler.loadState(entity, entity2);
				break;
			}
			// A fixed-point value and a child object (type -21).
			case 152: {
				entity2.intSlots[0] = CollisionBody.readFloatFixed(entity);
				entity2.state[0] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				break;
			}
			// A child count, then that many kind-152 records, each read by this method and added
			// in order once the lists have been cleared.
			case 176: {
				final int childCount = EntityTicker.readInt(entity);
				SceneState.clearLists(entity2);
				SceneState.ensureSlotCapacity(childCount, entity2);
				for (short n3 = 0; n3 < childCount; n3++) {
					final Entity entity4 = new Entity(152);
					applyRecord(entity, entity4);
					CollisionBody.addChild(entity4, entity2);
				}
				break;
			}
			// Translation node: the vector is read into state[2], and enabled becomes 1 when it
			// equals the zero vector.
			case 12: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				entity2.enabled = (short)((CollisionBody.sameState(zeroVector(), (Entity)entity2.state[2])) ? 1 : 0);
				break;
			}
			// Texture: image (type -20), blend colour as three unsigned bytes, a blend-mode byte,
			// two filter bytes and two wrap bytes. The first filter byte read is passed as the
			// second argument. The wrap bytes go in the order read, because Java evaluates
			// arguments left to right.
			case 8: {
				SceneState.bindTexture((ActionHandler)EntityTicker.toList((byte)(-20), true, false, entity), entity2);
				final short[] blendColor = new short[3];
				readTriple(entity, blendColor);
				ActionHandler.setBlendColor(blendColor, entity2);
                ActionHandler.setBlendMode(ActionHandler.readByte(entity), entity2);
                final byte firstFlag = ActionHandler.readByte(entity);
                SceneState.setFiltering(ActionHandler.readByte(entity), firstFlag, entity2);
				EntityTicker.setWrapMode(ActionHandler.readByte(entity), ActionHandler.readByte(entity), entity2);
				break;
			}
			case 5: {
				ActionHandler.initRenderState(entity, entity2);
				break;
			}
			// Two flags, the nested record in state[1], and then the node is marked changed.
			case 107: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.flag2 = (short)(SceneState.isSet(entity) ? 1 : 0);
				applyRecord(entity, (Entity)entity2.state[1]);
                SceneState.setChanged(true, entity2);
				break;
			}
			case 56: {
				applyDefaults(entity, entity2);
				break;
			}
			// Two flags, then the nested record in state[1].
			case 74: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.flag = (short)(SceneState.isSet(entity) ? 1 : 0);
				applyRecord(entity, (Entity)entity2.state[1]);
				break;
			}
			// Int array: a count, then count * 4 bytes read from the stream record's state[1] and
			// joined big-endian. Example: bytes 00 00 01 02 give 258.
			case 3: {
				entity2.intSlots[1] = EntityTicker.readInt(entity);
				int readPos = 0;
				final int byteCount = entity2.intSlots[1] * 4;
				final byte[] bytes = new byte[byteCount];
				ActionHandler.readBytes(bytes, 0, byteCount, (Entity)entity.state[1]);
				final int[] values = new int[entity2.intSlots[1]];
				int valueIndex = 0;
				// Big-endian 32-bit values
				while (readPos < byteCount) {
					values[valueIndex++] = (bytes[readPos++] << 24 | (bytes[readPos++] & 0xFF) << 16 | (bytes[readPos++] & 0xFF) << 8 | (bytes[readPos++] & 0xFF));
				}
				entity2.state[0] = values;
				break;
			}
			// Index strip: a byte that is skipped, a count, and that many shorts, turned into one
			// strip that holds every index.
			case 230: {
				ActionHandler.readByte(entity);
				final int indexCount = EntityTicker.readInt(entity);
                final short[] shortIndices = SceneState.readShorts(indexCount, entity);
				final int[] stripLengths = new int[1];
				stripLengths[0] = indexCount;
				final int[] indices = new int[indexCount];
				for (int k = 0; k < indexCount; ++k) {
					indices[k] = shortIndices[k];
				}
				entity2.state[0] = new TriangleStripArray(indices, stripLengths);
				break;
			}
			// Compositing: alpha threshold; colour-write, depth-test and depth-write flags; two
			// depth-offset values in the order read; then the blend mode.
			case 64: {
				CollisionBody.applyAlphaThreshold(CollisionBody.readFloatFixed(entity), entity2);
				((CompositingMode)entity2.state[0]).setColorWriteEnable(SceneState.isSet(entity));
				((CompositingMode)entity2.state[0]).setDepthTestEnable(SceneState.isSet(entity));
				((CompositingMode)entity2.state[0]).setDepthWriteEnable(SceneState.isSet(entity));
				EntityTicker.setDepthOffset(CollisionBody.readFloatFixed(entity), CollisionBody.readFloatFixed(entity), entity2);
                ActionHandler.setBlendMode(ActionHandler.readByte(entity), entity2);
				break;
			}
			// Group: an int, a flag and a fixed-point value, then a count of child objects (type
			// -1) that replace the Vector's contents. size returns to 0 afterwards.
			case 60: {
				entity2.intSlots[2] = EntityTicker.readInt(entity);
				entity2.flag = (short)(SceneState.isSet(entity) ? 1 : 0);
				entity2.intSlots[1] = CollisionBody.readFloatFixed(entity);
				final Vector vector = (Vector)entity2.state[0];
				final int elementCount = EntityTicker.readInt(entity);
				vector.removeAllElements();
				vector.ensureCapacity(elementCount);
				for (int i = 0; i < elementCount; ++i) {
					vector.addElement((Entity)EntityTicker.toList((byte)(-1), true, false, entity));
				}
				entity2.size = 0;
				break;
			}
			// Vector: three fixed-point components.
			case 58: {
				entity2.intSlots[0] = CollisionBody.readFloatFixed(entity);
				entity2.intSlots[1] = CollisionBody.readFloatFixed(entity);
				entity2.intSlots[2] = CollisionBody.readFloatFixed(entity);
				break;
			}
			// Read order: header, then a position vector and a rotation into new records built
			// from state[10], a child, two values, the nested state[3], and two more values stored
			// in slots 3 then 2. The position and rotation are applied together at the end.
			case 82: {
				readHeader(entity, entity2);
				final Entity entity5 = new Entity(SceneState.resolveOwner((Entity)entity2.state[10]), 58);
				final CollisionBody list = new CollisionBody(CollisionBody.ownerRotation((Entity)entity2.state[10]));
				applyRecord(entity, entity5);
				CollisionBody.readRotation(entity, list);
				entity2.state[6] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				entity2.intSlots[0] = CollisionBody.readFloatFixed(entity);
				entity2.intSlots[1] = CollisionBody.readFloatFixed(entity);
				applyRecord(entity, (Entity)entity2.state[3]);
				entity2.intSlots[3] = CollisionBody.readFloatFixed(entity);
				entity2.intSlots[2] = CollisionBody.readFloatFixed(entity);
				SceneState.applyTo(entity5, list, entity2);
				entity2.shortSlots[3] = 0;
				break;
			}
			// List: a count, then that many short arrays (type 11).
			case 72: {
				final int count = EntityTicker.readInt(entity);
                SceneState.clear(entity2);
				SceneState.ensureSlotCapacity(count, entity2);
				for (int i = 0; i < count; i++) {
					((Vector)entity2.state[0]).addElement((short[])EntityTicker.toList((byte)11, false, false, entity));
				}
				break;
			}
			// Tile widget: flags, image (type -45) and frame index; the frame is shown as soon as
			// it is read.
			case 73: {
				entity2.state[2] = null;
                SceneState.loadFlags(entity, entity2);
				entity2.state[3] = (ActionHandler)EntityTicker.toList((byte)(-45), true, false, entity);
				entity2.intSlots[0] = EntityTicker.readInt(entity);
				EntityTicker.setTileFrame(entity2.intSlots[0], entity2);
				break;
			}
			// Skeleton: a node count, then the root (type -21) stored at slot 0. state[0] takes
			// the copy of the tree that linkChild returns after it has filled the node array.
			case 95: {
				entity2.size = EntityTicker.readBigEndianShort(entity);
				entity2.state[1] = new Entity[entity2.size];
				((Entity[])entity2.state[1])[0] = (Entity)EntityTicker.toList((byte)(-21), true, false, entity);
				EntityTicker.setSlot2(((Entity[])entity2.state[1])[0], (short)0, entity2);
				entity2.state[0] = linkChild(((Entity[])entity2.state[1])[0], entity2);
				break;
			}
			case 108: {
				readHeader(entity, entity2);
				// Example: 0xFFFF expands to 255, 255, 255 and 0 expands to 7, 3, 7, because the
				// low bits of each component are filled with ones.
				final short packedColor = EntityTicker.readBigEndianShort(entity);
				final short[] color = (short[])entity2.state[2];
				// Expands a 5-6-5 packed colour into its three components
                SceneState.copy3(ActionHandler.makeShort3((short)((packedColor & 0xF800) >> 8 | 0x7), (packedColor & 0x7E0) >> 3 | 0x3, (short)((packedColor & 0x1F) << 3 | 0x7)), color);
				break;
			}
			// Polygon mode: cull, shading and two-sided bytes, then local camera lighting and
			// perspective correction, each switched on only by byte 1.
			case 156: {
				CollisionBody.setCullMode(ActionHandler.readByte(entity), entity2);
                SceneState.setShading(ActionHandler.readByte(entity), entity2);
                setTwoSided(ActionHandler.readByte(entity), entity2);
				final PolygonMode lightingMode = (PolygonMode)entity2.state[0];
				boolean localLighting = false;
				if (ActionHandler.readByte(entity) == 1) {
					localLighting = true;
				}
				lightingMode.setLocalCameraLightingEnable(localLighting);
				final PolygonMode correctionMode = (PolygonMode)entity2.state[0];
				boolean perspectiveCorrection = false;
				if (ActionHandler.readByte(entity) == 1) {
					perspectiveCorrection = true;
				}
				correctionMode.setPerspectiveCorrectionEnable(perspectiveCorrection);
				break;
			}
			// Rotation node: the quaternion is read into state[2], and enabled becomes 1 only when
			// it equals the identity exactly.
			case 99: {
				ActionHandler.setupAppearance(entity, entity2);
				CollisionBody.readRotation(entity, (CollisionBody)entity2.state[2]);
				final CollisionBody current = (CollisionBody)entity2.state[2];
				final CollisionBody identity = identityRotation();
				int matches;
                if (current.x == identity.x && current.y == identity.y && current.w == identity.w && current.z == identity.z) {
					matches = 1;
				}
				else {
					matches = 0;
				}
				entity2.enabled = (short)matches;
				break;
			}
			// Appearance, then the nested record in state[2].
			case 256: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				break;
			}
			// Scale node: enabled becomes 1 when the scale read equals (1.0, 1.0, 1.0).
			case 241: {
				ActionHandler.setupAppearance(entity, entity2);
				applyRecord(entity, (Entity)entity2.state[2]);
				entity2.enabled = (short)((CollisionBody.sameState(new Entity(65536, 65536, 65536, 58), (Entity)entity2.state[2])) ? 1 : 0);
				break;
			}
			// Skinned mesh: render state, then the skeleton (type 34), whose rest pose is copied
			// back into its tree before the groups are built. The weight block follows, and after
			// it a short that is read and dropped.
			case 124: {
				ActionHandler.initRenderState(entity, entity2);
				entity2.state[8] = (Entity)EntityTicker.toList((byte)34, true, false, entity);
				final Entity skeleton = (Entity)entity2.state[8];
                copyTransformTree((Entity)skeleton.state[0], ((Entity[])skeleton.state[1])[0], skeleton);
				final byte[] block = readBlock(EntityTicker.readBigEndianShort(entity), entity);
				EntityTicker.readBigEndianShort(entity);
				final Entity square = EntityTicker.getFirstSlot((Entity)entity2.state[8]);
                // When the skeleton's first node is a translation node, its transform goes to
                // state[7].
                if (square instanceof Entity && ActionHandler.isAncestor(square.attributeProperties, (short)12)) {
					final Entity entity7 = (Entity)entity2.state[7];
					CollisionBody.setTransform(ActionHandler.getTransform(EntityTicker.getFirstSlot((Entity)entity2.state[8])), entity7);
				}
				// state[11] holds the groups and state[13] maps each skeleton node to its group
				// index. buildGroups fills both before the SkinnedMesh is made around group 0.
				entity2.state[11] = new Group[ActionHandler.numEntries((Entity)entity2.state[8])];
				entity2.state[13] = new short[ActionHandler.numEntries((Entity)entity2.state[8])];
                buildGroups(EntityTicker.getFirstSlot((Entity)entity2.state[8]), (Entity)entity2.state[8], null, null, 0, entity2);
				entity2.state[12] = new SkinnedMesh((VertexBuffer)((Entity)entity2.state[6]).state[0], (TriangleStripArray)((Entity)entity2.state[4]).state[0], CollisionBody.getAppearance((Entity)entity2.state[1]), ((Group[])entity2.state[11])[0]);
				short blockPos = 0;
				final int vertexCount = ((VertexBuffer)((Entity)entity2.state[6]).state[0]).getVertexCount();
				for (int vertex = 0; vertex < vertexCount; ++vertex) {
					// Each vertex shares a total weight of 64 among its bones; a set high bit
					// means an explicit weight follows, otherwise the remainder is used.
					int weightLeft = 64;
					int hasWeight;
					do {
						// Example: the entries 0x83, 40, 0x05 give bone 3 a weight of 40, after
						// which bone 5 takes the remaining 24 and ends the vertex. A weight of 0
						// adds no transform.
						final byte entry = block[blockPos++];
						hasWeight = entry < 0 ? 1 : 0;
						final int bone = entry & 0x7F;
						int boneWeight = weightLeft;
						if (hasWeight != 0) {
							boneWeight = block[blockPos++];
						}
						weightLeft -= boneWeight;
						if (boneWeight > 0) {
							((SkinnedMesh)entity2.state[12]).addTransform(((Group[])entity2.state[11])[((short[])entity2.state[13])[bone]], boneWeight, vertex, 1);
						}
					} while (hasWeight != 0);
				}
				// The mesh is wrapped in its own Group, and state[9] gets a new kind-106 record.
				entity2.state[10] = new Group();
				((Group)entity2.state[10]).addChild((SkinnedMesh)entity2.state[12]);
				entity2.state[9] = new Entity(106);
				break;
			}
			case 177: {
				readHeader(entity, entity2);
				break;
			}
			// One flag, stored in size.
			case 148: {
				entity2.size = (short)(SceneState.isSet(entity) ? 1 : 0);
				break;
			}
			// Appearance: a layer byte, an object (type -32) that is read and not kept, and the
			// material cleared. Then come an optional polygon mode, fog and compositing, and up to
			// two textures, each applied only when present.
			case 150: {
				((Appearance)entity2.state[5]).setLayer(ActionHandler.readByte(entity));
				EntityTicker.toList((byte)(-32), false, false, entity);
				ActionHandler.setMaterial(null, entity2);
				final Entity toList = (Entity)EntityTicker.toList((byte)31, false, false, entity);
				if (toList != null) {
                    SceneState.setPolygonMode(toList, entity2);
                }
				final Entity fog = (Entity)EntityTicker.toList((byte)(-33), false, false, entity);
				if (fog != null) {
					CollisionBody.applyFog(fog, entity2);
				}
				final Entity compositing = (Entity)EntityTicker.toList((byte)32, false, false, entity);
				if (compositing != null) {
					ActionHandler.setCompositingMode(compositing, entity2);
				}
				entity2.state[4] = new Entity[2];
				for (int unit = 0; unit < 2; ++unit) {
					final Entity texture = (Entity)EntityTicker.toList((byte)33, true, false, entity);
					if (texture != null) {
						ActionHandler.setTexture(unit, texture, entity2);
					}
				}
				break;
			}
			// A count, then that many type-19 objects added to the list.
			case 0: {
				final int entryCount = EntityTicker.readInt(entity);
                SceneState.clear(entity2);
				SceneState.ensureSlotCapacity(entryCount, entity2);
				for (int i = 0; i < entryCount; i++) {
					CollisionBody.addElement((Entity)EntityTicker.toList((byte)19, true, false, entity), entity2);
				}
				break;
			}
			// A count, then that many type -21 objects added to the list.
			case 9: {
				final int entryCount = EntityTicker.readInt(entity);
                SceneState.clear(entity2);
				SceneState.ensureSlotCapacity(entryCount, entity2);
				for (int i = 0; i < entryCount; i++) {
					CollisionBody.addElement((Entity)EntityTicker.toList((byte)(-21), true, false, entity), entity2);
				}
				break;
			}
			// One object of type 21.
			case 49: {
				entity2.state[0] = (Entity)EntityTicker.toList((byte)21, false, false, entity);
				break;
			}
			// Vertex buffer: a vertex count, three skipped bytes, a normals flag and the default
			// colour. Then come positions, optional normals, and, for each of two units, optional
			// texture coordinates and optional colours.
			case 182: {
				final short vertexCount = EntityTicker.readBigEndianShort(entity);
				ActionHandler.readByte(entity);
				ActionHandler.readByte(entity);
				ActionHandler.readByte(entity);
				final byte hasNormals = ActionHandler.readByte(entity);
				final byte red = ActionHandler.readByte(entity);
				final byte green = ActionHandler.readByte(entity);
				final byte blue = ActionHandler.readByte(entity);
				// The alpha byte follows the blue byte in the stream
				final int color = (red & 0xFF) << 16 | (ActionHandler.readByte(entity) & 0xFF) << 24 | (green & 0xFF) << 8 | blue & 0xFF;
				((VertexBuffer)entity2.state[0]).setDefaultColor(color);
				// Positions are packed into 16-bit shorts with one scale and one bias. The range
				// is widened to be symmetric and to cover at least -1 to 1; scale spreads it over
				// 65535 steps and the bias is half a step. Example: positions all within 1.0 give
				// scale 2 / 65535, so 1.0 packs to about 32767.
				final int positionCount = vertexCount * 3;
				final int[] positions = new int[positionCount];
				for (int i = 0; i < positionCount; i++) {
					positions[i] = CollisionBody.readFloatFixed(entity);
				}
				float max = 1.0F;
				float min = -1.0F;
				final int packedCount = vertexCount * 3;
				for (int i = 0; i < packedCount; i++) {
					final float value = (float)positions[i] / 65536;
					if (value > max) {
						max = value;
					}
					if (value < min) {
						min = value;
					}
				}
				if (max > -min) {
					min = -max;
				}
				else if (max < -min) {
					max = -min;
				}
				final float scale = (max - min) / 65535.0F;
				final float[] bias = new float[3];
				bias[0] = scale / 2.0F;
				bias[1] = scale / 2.0F;
				bias[2] = scale / 2.0F;
				final short[] packedPositions = new short[packedCount];
				for (int i = 0; i < packedCount; i++) {
					packedPositions[i] = (short)(int)(((float)positions[i] / 65536 - bias[0]) / scale);
				}
				final VertexArray positionArray = new VertexArray(vertexCount, 3, 2);
				positionArray.set(0, vertexCount, packedPositions);
				((VertexBuffer)entity2.state[0]).setPositions(positionArray, scale, bias);
				if (hasNormals != 0) {
					// Normals are stored as value * 4096: 65536 (1.0) shifted left by 12 and
					// divided by 65536 gives 4096.
					final int normalCount = vertexCount * 3;
					final int[] normals = new int[normalCount];
					for (int i = 0; i < normalCount; i++) {
						normals[i] = CollisionBody.readFloatFixed(entity);
					}
					final int packedNormalCount = vertexCount * 3;
					final short[] packedNormals = new short[packedNormalCount];
					for (int i = 0; i < packedNormalCount; i++) {
						packedNormals[i] = (short)(int)((float)(normals[i] << 12) / 65536);
					}
					final VertexArray normalArray = new VertexArray(vertexCount, 3, 2);
					normalArray.set(0, vertexCount, packedNormals);
					((VertexBuffer)entity2.state[0]).setNormals(normalArray);
				}
				// Each unit's colour block is intSlots[0] bytes per vertex.
				final int texCoordCount = vertexCount * 2;
				final int colorByteCount = vertexCount * entity2.intSlots[0];
				for (short unit = 0; unit < 2; unit++) {
					if (SceneState.isSet(entity)) {
						final int[] coords = new int[texCoordCount];
						for (int i = 0; i < texCoordCount; i++) {
							coords[i] = CollisionBody.readFloatFixed(entity);
						}
						final short texUnit = unit;
						float texMax = 1.0F;
						float texMin = -1.0F;
						final int coordCount = vertexCount * 2;
						for (int i = 0; i < coordCount; i++) {
							final float value = (float)coords[i] / 65536;
							if (value > texMax) {
								texMax = value;
							}
							if (value < texMin) {
								texMin = value;
							}
						}
						if (texMax > -texMin) {
							texMin = -texMax;
						}
						else if (texMax < -texMin) {
							texMax = -texMin;
						}
						// v is flipped to 1 - v before packing, and both coordinates use the first
						// bias entry, which equals the second.
						final float texScale = (texMax - texMin) / 65535.0F;
						final float[] texBias = new float[2];
						texBias[0] = texScale / 2.0F;
						texBias[1] = texScale / 2.0F;
						final short[] packedCoords = new short[vertexCount * 2];
						for (int i = 0; i < vertexCount; i++) {
							packedCoords[i * 2] = (short)(int)(((float)coords[i * 2] / 65536 - texBias[0]) / texScale);
							packedCoords[i * 2 + 1] = (short)(int)((1.0F - (float)coords[i * 2 + 1] / 65536 - texBias[0]) / texScale);
						}
						final VertexArray texArray = new VertexArray(vertexCount, 2, 2);
						texArray.set(0, vertexCount, packedCoords);
						((VertexBuffer)entity2.state[0]).setTexCoords(texUnit, texArray, texScale, texBias);
					}
					if (SceneState.isSet(entity)) {
						final byte[] colors = readBlock(colorByteCount, entity);
						final int copyCount = vertexCount * entity2.intSlots[0];
						final byte[] colorCopy = new byte[copyCount];
						for (int i = 0; i < copyCount; i++) {
							colorCopy[i] = colors[i];
						}
						final VertexArray colorArray = new VertexArray(vertexCount, 4, 1);
						colorArray.set(0, vertexCount, colorCopy);
						((VertexBuffer)entity2.state[0]).setColors(colorArray);
					}
				}
				break;
			}
			// Appearance only.
			case 187: {
				ActionHandler.setupAppearance(entity, entity2);
				break;
			}
			// Any other kind reads only its id.
			default: {
				CollisionBody.readId(entity, entity2);
				break;
			}
		}
	}

    /**
     * Stores a new Vector with the given capacity and increment in refs[0].
     */
    public static void initVector(int capacity, int increment, Entity ent) {
        Vector v = new Vector(capacity, increment);
        ent.refs[0] = v;
    }

    /**
     * Same as initVector.
     */
    public static void initVectorCopy(int capacity, int increment, Entity ent) {
        Vector v = new Vector(capacity, increment);
        ent.refs[0] = v;
    }

    /**
     * Gives refs[1] a new array of 12 ints, all 0.
     */
    public static void allocateBuffer(Entity ent) {
        ent.refs[1] = new int[12];
    }

    /**
     * Rolls the balls in the tray (state 0x200) along x towards their stop baseValue for step *
     * 1000 time units, turning them by their spin. Returns whether any of them is still rolling
     * afterwards. Indexes run from values[1] - 1 down to 1, and the tray layer is flagged active
     * once for each rolling ball.
     */
    public static boolean rollTrayBalls(int step, Entity ent) {
        boolean changed = false;
        Entity layer = (Entity) ((Entity) ent.refs[10]).refs[5];
        for (int i = layer.values[1] - 1; i > 0; i--) {
            MapCell cell = ((MapCell[]) layer.refs[0])[i];
            if ((cell.attributes & 512) == 0) {
                continue;
            }
            int dt = step * 1000;
            // A step of 0 snaps each rolling ball straight to its stop, so it is stopped (0x400)
            // in the same call. serializeNode relies on this to settle the tray before it writes.
            if (dt == 0) {
                cell.posX = cell.baseValue;
            }
            if (cell.posX == cell.baseValue) {
                cell.attributes = 1024;
            } else {
                // A moving ball's x grows by velocity * dt and is clamped at the stop, so it never
                // passes it. The ball is marked stopped by the next call that finds it there.
                cell.posX += (int)((long) cell.cursor * dt >> 16);
                if (cell.posX > cell.baseValue) {
                    cell.posX = cell.baseValue;
                }
                // The turn for this step, spin times dt, goes into the scratch vector so that its
                // length can be taken.
                cell.data.values[0] = (int)((long) cell.delay * dt >> 16);
                cell.data.values[1] = (int)((long) cell.weight * dt >> 16);
                cell.data.values[2] = (int)((long) cell.bitFlags * dt >> 16);
                int dist = EntityTicker.vectorLength(cell.data);
                // rotation quaternion for the angular step (identity when too small)
                int cosV, sxb, sxc, sxd;
                if (dist < 10) {
                    cosV = 268435456;
                    sxb = 0;
                    sxc = 0;
                    sxd = 0;
                } else {
                    // For a turn of length dist, the step quaternion is (cos(dist/2), axis *
                    // sin(dist/2)), where the axis is the turn vector divided by dist. Each part
                    // is shifted left by 12, from 16.16 to the 1 << 28 scale.
                    int half = dist >> 1;
                    int scale = CollisionBody.sine(16, half);
                    cosV = ActionHandler.fixedCosine(16, half) << 12;
                    int s = (int)(((long) cell.data.values[0] << 16) / dist);
                    sxb = (int)((long) s * scale >> 16) << 12;
                    s = (int)(((long) cell.data.values[1] << 16) / dist);
                    sxc = (int)((long) s * scale >> 16) << 12;
                    s = (int)(((long) cell.data.values[2] << 16) / dist);
                    sxd = (int)((long) s * scale >> 16) << 12;
                }
                int qw = cell.transform.w;
                int qx = cell.transform.x;
                int qy = cell.transform.y;
                int qz = cell.transform.z;
                // The step quaternion multiplies the orientation from the left (step * q).
                cell.transform.w = (int)((long) qw * cosV >> 28) - ((int)((long) qx * sxb >> 28) + (int)((long) qy * sxc >> 28) + (int)((long) qz * sxd >> 28));
                cell.transform.x = (int)((long) qx * cosV >> 28) + (int)((long) qw * sxb >> 28) + (int)((long) qz * sxc >> 28) - (int)((long) qy * sxd >> 28);
                cell.transform.y = (int)((long) qy * cosV >> 28) + (int)((long) qw * sxc >> 28) + (int)((long) qx * sxd >> 28) - (int)((long) qz * sxb >> 28);
                cell.transform.z = (int)((long) qz * cosV >> 28) + (int)((long) qw * sxd >> 28) + (int)((long) qy * sxb >> 28) - (int)((long) qx * sxc >> 28);
                // renormalise the quaternion
                int n2 = (int)((long) cell.transform.x * cell.transform.x >> 28) + (int)((long) cell.transform.y * cell.transform.y >> 28) + (int)((long) cell.transform.z * cell.transform.z >> 28) + (int)((long) cell.transform.w * cell.transform.w >> 28);
                int mag = EntityTicker.isqrtShifted(28, n2);
                // 2^62 / mag >> 6 is 2^56 / mag, the reciprocal of the length on the 1 << 28
                // scale. Each part is divided by the length, so rounding drift does not build up
                // over many steps.
                int norm = (int) (4611686018427387904L / mag >> 6);
                cell.transform.w = (int)((long) cell.transform.w * norm >> 28);
                cell.transform.x = (int)((long) cell.transform.x * norm >> 28);
                cell.transform.y = (int)((long) cell.transform.y * norm >> 28);
                cell.transform.z = (int)((long) cell.transform.z * norm >> 28);
            }
            // A ball that stopped during this call does not count as still rolling.
            if (cell.attributes != 1024) {
                changed = true;
            }
            EntityTicker.setActiveFlag(true, (Entity) ent.refs[10]);
        }
        return changed;
    }

    /**
     * Integrates one body over step (16.16). Angular acceleration is the torque refs[19] divided
     * by values[5]; it adds to the spin refs[5], which then turns the orientation refs[1]. A body
     * with attribute bit 4 (SceneState.hasBit4) swings its position refs[12] about its owner and
     * returns there. Other bodies add refs[8] / values[4] to the velocity refs[20] and the
     * velocity to the position, on each axis whose bit (1, 2 or 4) is set in values[8].
     */
    public static void updateBody(int step, Entity ent) {
        int massShift = ent.values[5];
        ((Entity) ent.refs[4]).values[0] = (int) (((long) ((Entity) ent.refs[19]).values[0] << 16) / massShift);
        ((Entity) ent.refs[4]).values[1] = (int) (((long) ((Entity) ent.refs[19]).values[1] << 16) / massShift);
        ((Entity) ent.refs[4]).values[2] = (int) (((long) ((Entity) ent.refs[19]).values[2] << 16) / massShift);
        ((Entity) ent.refs[5]).values[0] += (int)((long)((Entity) ent.refs[4]).values[0] * step >> 16);
        ((Entity) ent.refs[5]).values[1] += (int)((long)((Entity) ent.refs[4]).values[1] * step >> 16);
        ((Entity) ent.refs[5]).values[2] += (int)((long)((Entity) ent.refs[4]).values[2] * step >> 16);
        // In mode 1 with flag 8, when flag 2 or bit 4 is also set and the spin's length is under
        // 655 (about 0.01), the body's nodes are reset.
        if ((byte) ent.mode == 1 && ((byte) ent.flagBits & 8) != 0) {
            boolean st = ((byte) ent.flagBits & 2) != 0 || SceneState.hasBit4(ent);
            if (st) {
                int magnitude = SceneState.vectorLength(16, (Entity) ent.refs[5]);
                if (((magnitude < 0) ? -magnitude : magnitude) < 655) {
                    ActionHandler.resetNodes(ent);
                }
            }
        }
        Entity v = new Entity(ActionHandler.scale(step, 16, (Entity) ent.refs[5]), 58);
        CollisionBody orientation = (CollisionBody) ent.refs[1];
        // The step turn is the spin scaled by step; a length below 10 units is treated as no turn.
        int mag = EntityTicker.vectorLength(v);
        // rotation quaternion for the angular step (identity when too small)
        int cosV, sxb, sxc, sxd;
        if (mag < 10) {
            cosV = 268435456;
            sxb = 0;
            sxc = 0;
            sxd = 0;
        } else {
            int half = mag >> 1;
            int scale = CollisionBody.sine(16, half);
            cosV = ActionHandler.fixedCosine(16, half) << 12;
            int s = (int)(((long) v.values[0] << 16) / mag);
            sxb = (int)((long) s * scale >> 16) << 12;
            s = (int)(((long) v.values[1] << 16) / mag);
            sxc = (int)((long) s * scale >> 16) << 12;
            s = (int)(((long) v.values[2] << 16) / mag);
            sxd = (int)((long) s * scale >> 16) << 12;
        }
        int qw = orientation.w;
        int qx = orientation.x;
        int qy = orientation.y;
        int qz = orientation.z;
        orientation.w = (int)((long) qw * cosV >> 28) - ((int)((long) qx * sxb >> 28) + (int)((long) qy * sxc >> 28) + (int)((long) qz * sxd >> 28));
        orientation.x = (int)((long) qx * cosV >> 28) + (int)((long) qw * sxb >> 28) + (int)((long) qz * sxc >> 28) - (int)((long) qy * sxd >> 28);
        orientation.y = (int)((long) qy * cosV >> 28) + (int)((long) qw * sxc >> 28) + (int)((long) qx * sxd >> 28) - (int)((long) qz * sxb >> 28);
        orientation.z = (int)((long) qz * cosV >> 28) + (int)((long) qw * sxd >> 28) + (int)((long) qy * sxb >> 28) - (int)((long) qx * sxc >> 28);
        // renormalise the quaternion
        int n2 = (int)((long) orientation.x * orientation.x >> 28) + (int)((long) orientation.y * orientation.y >> 28) + (int)((long) orientation.z * orientation.z >> 28) + (int)((long) orientation.w * orientation.w >> 28);
        int mag2 = EntityTicker.isqrtShifted(28, n2);
        int norm = (int) (4611686018427387904L / mag2 >> 6);
        orientation.w = (int)((long) orientation.w * norm >> 28);
        orientation.x = (int)((long) orientation.x * norm >> 28);
        orientation.y = (int)((long) orientation.y * norm >> 28);
        orientation.z = (int)((long) orientation.z * norm >> 28);
        // The body keeps its distance from the owner: EntityTicker.rotateByQuaternion turns a
        // direction by the new orientation, that direction is scaled by the old distance, and the
        // owner's position is added back.
        if (SceneState.hasBit4(ent)) {
            Entity p = ActionHandler.getOwner((Entity) ent.refs[0]);
            v = new Entity(ActionHandler.subtract((Entity) ent.refs[12], p), 58);
            Entity orig = new Entity(58);
            orientation = (CollisionBody) ent.refs[1];
            EntityTicker.rotateByQuaternion(-orientation.z, orientation.y, -orientation.x, orientation.w, orig, 16, orientation);
            Entity dst = (Entity) ent.refs[12];
            p = ActionHandler.getOwner((Entity) ent.refs[0]);
            int offset = SceneState.vectorLength(16, v);
            Entity s = ActionHandler.scale(offset, 16, orig);
            s = EntityTicker.addPoints(s, p);
            CollisionBody.copyValueRecord(s, dst);
            return;
        }
        // Velocity and position change only on enabled axes; a disabled axis keeps both as they
        // were. Example: values[8] = 5 moves x and z and holds y.
        int mass = ent.values[4];
        if ((ent.values[8] & 1) != 0) {
            ((Entity) ent.refs[3]).values[0] = (int) (((long) ((Entity) ent.refs[8]).values[0] << 16) / mass);
        }
        if ((ent.values[8] & 2) != 0) {
            ((Entity) ent.refs[3]).values[1] = (int) (((long) ((Entity) ent.refs[8]).values[1] << 16) / mass);
        }
        if ((ent.values[8] & 4) != 0) {
            ((Entity) ent.refs[3]).values[2] = (int) (((long) ((Entity) ent.refs[8]).values[2] << 16) / mass);
        }
        if ((ent.values[8] & 1) != 0) {
            ((Entity) ent.refs[20]).values[0] += (int)((long)((Entity) ent.refs[3]).values[0] * step >> 16);
        }
        if ((ent.values[8] & 2) != 0) {
            ((Entity) ent.refs[20]).values[1] += (int)((long)((Entity) ent.refs[3]).values[1] * step >> 16);
        }
        if ((ent.values[8] & 4) != 0) {
            ((Entity) ent.refs[20]).values[2] += (int)((long)((Entity) ent.refs[3]).values[2] * step >> 16);
        }
        // The rest check for the moving part: mode 1 with flag 8 and CollisionBody.hasLowBit, and
        // a speed under 655.
        if ((byte) ent.mode == 1 && ((byte) ent.flagBits & 8) != 0 && CollisionBody.hasLowBit(ent)) {
            int magnitude = SceneState.vectorLength(16, (Entity) ent.refs[20]);
            if (((magnitude < 0) ? -magnitude : magnitude) < 655) {
                ActionHandler.resetNodes(ent);
            }
        }
        if ((ent.values[8] & 1) != 0) {
            ((Entity) ent.refs[12]).values[0] += (int)((long)((Entity) ent.refs[20]).values[0] * step >> 16);
        }
        if ((ent.values[8] & 2) != 0) {
            ((Entity) ent.refs[12]).values[1] += (int)((long)((Entity) ent.refs[20]).values[1] * step >> 16);
        }
        if ((ent.values[8] & 4) != 0) {
            ((Entity) ent.refs[12]).values[2] += (int)((long)((Entity) ent.refs[20]).values[2] * step >> 16);
        }
    }

    /**
     * Copies v into ent, then scales ent by scale.
     */
    private static void applyTransform(Entity ent, int scale, Entity v) {
        CollisionBody.copyValueRecord(v, ent);
        ActionHandler.scaleVector(scale, ent);
    }

    public static short getClipTop(Entity ent) {
        return ent.clipY;
    }

    public static boolean isActive(Entity ent) {
        return ent.active != 0;
    }

    /**
     * Computes a correcting force in ent from the pair p; an inactive pair gives zero. Two offsets
     * are used: the owner's position from refs[11], and its base from refs[12]. Both are turned
     * into the owner's frame by the quaternion that ActionHandler.copyNegated derives from its
     * rotation (kept in refs[1]), then weighted per axis by refs[5] and refs[4]. The sum is
     * clamped per axis between refs[7] and refs[6] times p.values[0], and turned back by the
     * rotation.
     */
    public static void computeBlend(Entity ent, Entity p) {
        if (p.active == 0) {
            ent.values[0] = 0;
            ent.values[1] = 0;
            ent.values[2] = 0;
            return;
        }
        Entity pos = ActionHandler.getOwner((Entity) p.refs[0]);
        Entity avg = ActionHandler.getBase((Entity) p.refs[0]);
        CollisionBody handle = SceneState.selectHandle((Entity) p.refs[0]);
        ActionHandler.copyNegated((CollisionBody) p.refs[1], handle);
        CollisionBody st = (CollisionBody) p.refs[1];
        Entity v = (Entity) p.refs[9];
        Entity sub = ActionHandler.subtract(pos, (Entity) p.refs[11]);
        ActionHandler.rotateVector(v, sub.values[0], sub.values[1], sub.values[2], 16, st);
        st = (CollisionBody) p.refs[1];
        v = (Entity) p.refs[10];
        sub = ActionHandler.subtract(avg, (Entity) p.refs[12]);
        ActionHandler.rotateVector(v, sub.values[0], sub.values[1], sub.values[2], 16, st);
        int vx = (int)((long) ((Entity) p.refs[5]).values[0] * ((Entity) p.refs[9]).values[0] >> 16);
        int vy = (int)((long) ((Entity) p.refs[5]).values[1] * ((Entity) p.refs[9]).values[1] >> 16);
        int vz = (int)((long) ((Entity) p.refs[5]).values[2] * ((Entity) p.refs[9]).values[2] >> 16);
        int avx = (int)((long) ((Entity) p.refs[4]).values[0] * ((Entity) p.refs[10]).values[0] >> 16);
        int avy = (int)((long) ((Entity) p.refs[4]).values[1] * ((Entity) p.refs[10]).values[1] >> 16);
        int avz = (int)((long) ((Entity) p.refs[4]).values[2] * ((Entity) p.refs[10]).values[2] >> 16);
        ent.values[0] = vx + avx;
        ent.values[1] = vy + avy;
        ent.values[2] = vz + avz;
        // Example: refs[6] x = 2.0 with p.values[0] = 0.5 caps x at 1.0 (65536).
        if (ent.values[0] > (int)((long) ((Entity) p.refs[6]).values[0] * p.values[0] >> 16)) {
            ent.values[0] = (int)((long) ((Entity) p.refs[6]).values[0] * p.values[0] >> 16);
        }
        if (ent.values[1] > (int)((long) ((Entity) p.refs[6]).values[1] * p.values[0] >> 16)) {
            ent.values[1] = (int)((long) ((Entity) p.refs[6]).values[1] * p.values[0] >> 16);
        }
        if (ent.values[2] > (int)((long) ((Entity) p.refs[6]).values[2] * p.values[0] >> 16)) {
            ent.values[2] = (int)((long) ((Entity) p.refs[6]).values[2] * p.values[0] >> 16);
        }
        if (ent.values[0] < (int)((long) ((Entity) p.refs[7]).values[0] * p.values[0] >> 16)) {
            ent.values[0] = (int)((long) ((Entity) p.refs[7]).values[0] * p.values[0] >> 16);
        }
        if (ent.values[1] < (int)((long) ((Entity) p.refs[7]).values[1] * p.values[0] >> 16)) {
            ent.values[1] = (int)((long) ((Entity) p.refs[7]).values[1] * p.values[0] >> 16);
        }
        if (ent.values[2] < (int)((long) ((Entity) p.refs[7]).values[2] * p.values[0] >> 16)) {
            ent.values[2] = (int)((long) ((Entity) p.refs[7]).values[2] * p.values[0] >> 16);
        }
        ActionHandler.rotateVector(ent, ent.values[0], ent.values[1], ent.values[2], 16, handle);
    }

    /**
     * Returns n new handles, each built by the no-argument CollisionBody constructor.
     */
    public static CollisionBody[] createHandles(int n) {
        CollisionBody[] arr = new CollisionBody[n];
        for (int i = 0; i < n; i++) {
            arr[i] = new CollisionBody();
        }
        return arr;
    }

    /**
     * Returns the masked bits moved down with an unsigned shift. Example: 0xF0 with mask 0xF0 and
     * shift 4 gives 15; a mask that includes the sign bit still gives a non-negative result.
     */
    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    /**
     * Places the guide pieces of a path record (refs[13].refs[1]) while the gate of hub refs[19]
     * is open. When the path is active, the marker (toggle 3) goes to the path's ball (refs[4]) at
     * height 1311 with no rotation. Toggles 0 to 2 are cleared, and then each segment from
     * values[0] down to end gets its piece (toggle i - 1) placed, turned and stretched.
     */
    public static void solveConstraints(Entity ent) {
        Entity path = (Entity) ((Entity) ent.refs[13]).refs[1];
        short gate = ((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[19]).gate;
        boolean active = gate != 0 && isActive(path);
        if (active) {
            MapCell mc = (MapCell) path.refs[4];
            Entity position = new Entity(58);
            position.values[0] = mc.posX;
            position.values[1] = 1311;
            position.values[2] = mc.offsetX;
            SceneState.applyRecursive(position, (Entity) ent.refs[6]);
            Entity target = (Entity) ent.refs[6];
            copyTransform(identityRotation(), target);
        }
        setToggle((short) 3, active, ent);
        for (int i = 0; i < 3; i++) {
            setToggle((short) i, false, ent);
        }
        if (gate == 0) {
            return;
        }
        int i = path.values[0];
        // end is 0 when the path's first flag is set and 1 otherwise, so the segment at index 1 is
        // drawn only when that flag is set.
        int end = (((boolean[])(path.refs[0]))[0]) ? 0 : 1;
        for (; i > end; i--) {
            int ax = ActionHandler.getTableEntry(i, 0, path);
            int ay = ActionHandler.getTableEntry(i, 1, path);
            int bx = ActionHandler.getTableEntry(i, 2, path);
            int by = ActionHandler.getTableEntry(i, 3, path);
            int dx = ax - bx;
            int dy = ay - by;
            int ndx = -dx;
            int len2 = (int)((long) dx * dx >> 16) + (int)((long) dy * dy >> 16);
            if (EntityTicker.isqrtShifted(16, len2) != 0) {
                // n is 1 / length in 16.16 (2^62 / len >> 30). (dy, 0, -dx) * n is the unit
                // perpendicular on the table, which is then cut to 983 units. Segments of zero
                // length are skipped.
                int n = (int) (4611686018427387904L / EntityTicker.isqrtShifted(16, len2) >> 30);
                // offset perpendicular to the segment
                int wx = (int)((long) dy * n >> 16);
                int wy = (int)((long) 0 * n >> 16);
                int wz = (int)((long) ndx * n >> 16);
                int scale = 983;
                wx = (int)((long) wx * scale >> 16);
                wy = (int)((long) wy * scale >> 16);
                wz = (int)((long) wz * scale >> 16);
                int mx = ax + wx;
                int my = 1311 + wy;
                int mz = ay + wz;
                int cx = mx;
                int cy = my;
                int cz = mz;
                int px = cx, py = cy, pz = cz;
                // Dividing the shifted difference by 131072 halves it, so p is the midpoint of a +
                // w and b - w. Example: a gap of 2.0 in x between a + w and b - w gives px = a.x +
                // w.x + 1.0.
                px += (int)(((long)((bx - wx) - cx) << 16) / 131072);
                py += (int)(((long)((1311 - wy) - cy) << 16) / 131072);
                pz += (int)(((long)((by - wz) - cz) << 16) / 131072);
                setToggle((short) (i - 1), true, ent);
                Entity v = new Entity(px, py, pz, 58);
                int ex = bx + wx - cx;
                int ey = 1311 + wy - cy;
                int ez = by + wz - cz;
                // The unit direction from a to b gives the piece's turn about the yaw axis,
                // measured from the reference axis.
                n = (int) (4611686018427387904L / EntityTicker.isqrtShifted(16, (int)((long) ex * ex >> 16) + (int)((long) ey * ey >> 16) + (int)((long) ez * ez >> 16)) >> 30);
                ex = (int)((long) ex * n >> 16);
                ey = (int)((long) ey * n >> 16);
                ez = (int)((long) ez * n >> 16);
                Entity axis = new Entity(ex, ey, ez, 58);
                int angle = CollisionBody.angleBetween(CollisionBody.referenceAxis(16), axis);
                CollisionBody rotation = new CollisionBody(EntityTicker.yawAxis(16), angle, 16);
                int fx = ax - wx - cx;
                int fy = 1311 - wy - cy;
                int fz = ay - wz - cz;
                int d = EntityTicker.isqrtShifted(16, (int)((long) fx * fx >> 16) + (int)((long) fy * fy >> 16) + (int)((long) fz * fz >> 16));
                // The piece's sizes are lengths divided by 1638: across, the distance 2 * 983
                // between the two offset ends; along, the segment length; the height scale stays
                // 1.0. Example: a segment 1.0 long gives r3 = 65536 * 65536 / 1638, about 40.0.
                int r1 = (int) (((long) d << 16) / 1638);
                int r2 = 65536;
                int len = EntityTicker.isqrtShifted(16, (int)((long) dx * dx >> 16) + (int)((long) dy * dy >> 16));
                int r3 = (int) (((long) len << 16) / 1638);
                Entity st = ((Entity[])(ent.refs[36]))[i - 1];
                Entity pa = (Entity) st.refs[1];
                Entity pb = (Entity) pa.refs[1];
                SceneState.setTranslation(v, st);
                copyTransform(rotation, pa);
                applyScale(new Entity(r1, r2, r3, 58), pb);
            }
        }
    }

    /**
     * Returns a new text made of buf's bytes followed by src's.
     */
    public static SceneState duplicate(byte[] src, SceneState buf) {
        SceneState result = new SceneState(buf.data);
        SceneState.appendBytes(src, result);
        return result;
    }

    /** Same as fromString. */
    public static SceneState stringOf(String s) {
        return fromString(s);
    }

    /**
     * Copies the bytes of s, in the platform's default encoding, into a new text.
     */
    public static SceneState fromString(String s) {
        byte[] input = s.getBytes();
        SceneState data = new SceneState();
        SceneState.fillBytes(input, 0, input.length, data);
        return data;
    }

    // Builds the projection matrix once (while phase is 0), then updates the viewport.
    public static void applyCamera(Entity cameraEntity) {
        // x marks the projection as built, and it is set to 1 below so later calls only update the
        // viewport. s is the near distance (the negated values[1]); the view rectangle's corners,
        // refs[2].refs[0] and refs[2].refs[1], are scaled by it to give the frustum sides.
        if (cameraEntity.x == 0) {
            int s = -cameraEntity.values[1];
            int left = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[1]).values[0]) >> 16);
            int right = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[0]).values[0]) >> 16);
            int bottom = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[0]).values[1]) >> 16);
            int top = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[1]).values[1]) >> 16);
            Entity result = (Entity) cameraEntity.refs[28];
            int s2 = -cameraEntity.values[1];
            int s3 = -cameraEntity.values[0];
            Entity ent = SceneState.obtain(16);
            // The entries follow the standard frustum matrix: 2n/(r - l), 2n/(b - t), (r + l)/(r -
            // l), (b + t)/(b - t), -(f + n)/(f - n) and -2fn/(f - n), with -1 in row 3 for the
            // perspective divide. Here n is s2 and f is s3, the negated values[0].
            ent.values[0] = (int) (((long) (s2 << 1) << 16) / (right - left));
            ent.values[5] = (int) (((long) (s2 << 1) << 16) / (bottom - top));
            ent.values[10] = -(int) (((long) (s3 + s2) << 16) / (s3 - s2));
            ent.values[11] = -(int) (((long) (int) (((long) s3 * (s2 << 1)) >> 16) << 16) / (s3 - s2));
            ent.values[2] = (int) (((long) (right + left) << 16) / (right - left));
            ent.values[6] = (int) (((long) (bottom + top) << 16) / (bottom - top));
            ent.values[14] = -65536;
            ent.values[15] = 0;
            CollisionBody.copyValueRecord(ent, result);
            cameraEntity.x = 1;
            Entity projection = (Entity) cameraEntity.refs[28];
            SceneState.floatBuffer[0] = (float) projection.values[0] / 65536;
            SceneState.floatBuffer[1] = (float) projection.values[1] / 65536;
            SceneState.floatBuffer[2] = (float) projection.values[2] / 65536;
            SceneState.floatBuffer[3] = (float) projection.values[3] / 65536;
            SceneState.floatBuffer[4] = (float) projection.values[4] / 65536;
            SceneState.floatBuffer[5] = (float) projection.values[5] / 65536;
            SceneState.floatBuffer[6] = (float) projection.values[6] / 65536;
            SceneState.floatBuffer[7] = (float) projection.values[7] / 65536;
            SceneState.floatBuffer[8] = (float) projection.values[8] / 65536;
            SceneState.floatBuffer[9] = (float) projection.values[9] / 65536;
            SceneState.floatBuffer[10] = (float) projection.values[10] / 65536;
            SceneState.floatBuffer[11] = (float) projection.values[11] / 65536;
            SceneState.floatBuffer[12] = (float) projection.values[12] / 65536;
            SceneState.floatBuffer[13] = (float) projection.values[13] / 65536;
            SceneState.floatBuffer[14] = (float) projection.values[14] / 65536;
            SceneState.floatBuffer[15] = (float) projection.values[15] / 65536;
            Transform t = new Transform();
            t.set(SceneState.floatBuffer);
            // f2 picks which of the two M3G cameras takes the matrix.
            if (cameraEntity.f2 != 0) {
                ((Camera) cameraEntity.refs[33]).setGeneric(t);
            } else {
                ((Camera) cameraEntity.refs[32]).setGeneric(t);
            }
        }
        // When refs[3] is present, the viewport is set on every call from the corners of refs[1],
        // cut to whole pixels: the position comes from corner refs[1] and the size from its
        // difference to refs[0].
        if (((Entity) cameraEntity.refs[3]) != null) {
            int vx = ((Entity) ((Entity) cameraEntity.refs[1]).refs[1]).values[0] >> 16;
            int vy = ((Entity) ((Entity) cameraEntity.refs[1]).refs[1]).values[1] >> 16;
            int vw = ActionHandler.subtract((Entity) ((Entity) cameraEntity.refs[1]).refs[1], (Entity) ((Entity) cameraEntity.refs[1]).refs[0]).values[0] >> 16;
            int vh = ActionHandler.subtract((Entity) ((Entity) cameraEntity.refs[1]).refs[1], (Entity) ((Entity) cameraEntity.refs[1]).refs[0]).values[1] >> 16;
            ((Graphics3D) cameraEntity.refs[34]).setViewport(vx, vy, vw, vh);
        }
    }

    public static void markInitialized(Entity en) {
        en.f1 = 1;
    }

    /** Same as cStringLength. */
    public static int lengthOf(byte[] s) {
        return cStringLength(s);
    }

    /**
     * Counts bytes up to the first zero. An array with no zero throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int cStringLength(byte[] s) {
        int i;
        for (i = 0; s[i] != 0; i++) {
        }
        return i;
    }

    /**
     * Predicts when a ball (nodePartner) reaches a cushion line (node), and files the result in
     * the command's table. cursor and extent are the ball's x and z velocity, and the line's
     * normal comes from getAxisValue and SceneState.getAxis. Only a ball moving against the normal
     * gets a finite time. That time is the distance from the line to a point 2327 units inward of
     * the ball's start position, stretched along its path and divided by its speed.
     */
    public static void clipSegment(MapCell node, MapCell nodePartner, Entity command) {
        int threshold;

        int cx = nodePartner.cursor;
        int cy = nodePartner.extent;
        int normalX = getAxisValue(node);
        int normalY = SceneState.getAxis(node);

        boolean onNegativeSide = ((int) ((long) cx * normalX >> 16) + (int) ((long) cy * normalY >> 16)) < 0;

        int d;

        if (onNegativeSide) {
            d = CollisionBody.signedDistance(
                    nodePartner.offsetY + (int) ((long) (-normalX) * 2327 >> 16),
                    nodePartner.active + (int) ((long) (-normalY) * 2327 >> 16),
                    true, node);

            int len1 = EntityTicker.isqrtShifted(16, (int) ((long) cx * cx >> 16) + (int) ((long) cy * cy >> 16));
            boolean isZeroLen1 = len1 == 0;
            if (!isZeroLen1) {
                // 205887 is pi in 16.16 fixed point
                int mag = 205887 >> 1;
                // arcCosine of the cosine between the ball's direction and -normal gives their
                // angle, and the sine of pi/2 minus that angle is the cosine again, so the
                // distance is divided by it. Example: head-on the distance stays the same; at 60
                // degrees it doubles.
                int delta = CollisionBody.arcCosine(
                        (int) ((long) (int) (((long) cx << 16) / len1) * (-normalX) >> 16) +
                                (int) ((long) (-normalY) * (int) (((long) cy << 16) / len1) >> 16));
                mag -= delta;
                if (mag != 0) {
                    d = (int) (((long) d << 16) / CollisionBody.sine(16, mag));
                }
            }
            // A negative distance means the point is already past the line, so the time is 0. Zero
            // speed gives no hit at all.
            if (d < 0) {
                d = 0;
            } else {
                int len2 = EntityTicker.isqrtShifted(16, (int) ((long) cx * cx >> 16) + (int) ((long) cy * cy >> 16));
                boolean isZeroLen2 = len2 == 0;
                if (!isZeroLen2) {
                    d = (int) (((long) d << 16) / len2);
                } else {
                    d = Integer.MAX_VALUE;
                }
            }
        } else {
            d = Integer.MAX_VALUE;
        }

        // A time under values[1] makes the ball a candidate now, with threshold 0. Otherwise the
        // table records when to look again: values[1] + values[2] for a ball with bit 0x10; never
        // for no hit, or for a ball whose limit cullMode (bit 4) comes first; and values[2] + time
        // in any other case.
        if (d < command.values[1]) {
            SceneState.insertCandidate(d, node, nodePartner, normalX, 0, normalY, (Entity) command.refs[1]);
            threshold = 0;
        } else {
            boolean interior = (nodePartner.attributes & 0x10) != 0;
            if (interior) {
                threshold = command.values[1] + command.values[2];
            } else if (d == Integer.MAX_VALUE || ((nodePartner.attributes & 4) != 0 && nodePartner.cullMode < d)) {
                threshold = Integer.MAX_VALUE;
            } else {
                threshold = command.values[2] + d;
            }
        }

        ActionHandler.setTableEntry(nodePartner.speed, node.speed, threshold, command);
    }

    /**
     * Builds the six clip planes of a camera once, with h as the built mark; kind-23 wrappers are
     * followed to refs[3]. The near and far planes lie at depths values[1] and values[0], facing
     * +z and -z. The four side planes come from the view rectangle's bounds, each direction
     * rotated by the camera matrix refs[5]. The planes are copied into slots 0 to 5 of the
     * SlotTable in refs[26], which is returned whether it was just built or already existed.
     */
    public static SlotTable buildFrustum(Entity camera) {
        if (camera.type == 23) {
            return buildFrustum((Entity) camera.refs[3]);
        }
        if (camera.h == 0) {
            CollisionBody.copyValueRecord((Entity) ((Entity) camera.refs[24]).refs[1], (Entity) camera.refs[14]);
            SceneState.buildMatrix((Entity) camera.refs[5], 16, (CollisionBody) ((Entity) camera.refs[24]).refs[0]);
            EntityTicker.applyTransform((Entity) camera.refs[16], new Entity(0, 0, camera.values[1], 58), (Entity) camera.refs[24]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], new Entity(0, 0, 65536, 58), 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[16], (Entity) camera.refs[15], (Slot) camera.refs[20]);
            EntityTicker.applyTransform((Entity) camera.refs[16], new Entity(0, 0, camera.values[0], 58), (Entity) camera.refs[24]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], new Entity(0, 0, -65536, 58), 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[16], (Entity) camera.refs[15], (Slot) camera.refs[18]);
            ((Entity) camera.refs[17]).values[0] = -65536;
            ((Entity) camera.refs[17]).values[1] = 0;
            ((Entity) camera.refs[17]).values[2] = -((Entity) ((Entity) camera.refs[2]).refs[1]).values[0];
            applyTransform((Entity) camera.refs[13], 16, (Entity) camera.refs[17]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], (Entity) camera.refs[13], 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[14], (Entity) camera.refs[15], (Slot) camera.refs[21]);
            ((Entity) camera.refs[17]).values[0] = 65536;
            ((Entity) camera.refs[17]).values[1] = 0;
            ((Entity) camera.refs[17]).values[2] = ((Entity) ((Entity) camera.refs[2]).refs[0]).values[0];
            applyTransform((Entity) camera.refs[13], 16, (Entity) camera.refs[17]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], (Entity) camera.refs[13], 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[14], (Entity) camera.refs[15], (Slot) camera.refs[22]);
            ((Entity) camera.refs[17]).values[0] = 0;
            ((Entity) camera.refs[17]).values[1] = 65536;
            ((Entity) camera.refs[17]).values[2] = ((Entity) ((Entity) camera.refs[2]).refs[0]).values[1];
            applyTransform((Entity) camera.refs[13], 16, (Entity) camera.refs[17]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], (Entity) camera.refs[13], 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[14], (Entity) camera.refs[15], (Slot) camera.refs[23]);
            ((Entity) camera.refs[17]).values[0] = 0;
            ((Entity) camera.refs[17]).values[1] = -65536;
            ((Entity) camera.refs[17]).values[2] = -((Entity) ((Entity) camera.refs[2]).refs[1]).values[1];
            applyTransform((Entity) camera.refs[13], 16, (Entity) camera.refs[17]);
            EntityTicker.rotateByMatrix((Entity) camera.refs[15], (Entity) camera.refs[13], 16, (Entity) camera.refs[5]);
            SceneState.setPlane((Entity) camera.refs[14], (Entity) camera.refs[15], (Slot) camera.refs[19]);
            SlotTable tab = (SlotTable) camera.refs[26];
            EntityTicker.copyState((Slot) camera.refs[20], tab.slots[0]);
            EntityTicker.copyState((Slot) camera.refs[18], tab.slots[1]);
            EntityTicker.copyState((Slot) camera.refs[21], tab.slots[2]);
            EntityTicker.copyState((Slot) camera.refs[22], tab.slots[3]);
            EntityTicker.copyState((Slot) camera.refs[23], tab.slots[4]);
            EntityTicker.copyState((Slot) camera.refs[19], tab.slots[5]);
            camera.h = 1;
        }
        return (SlotTable) camera.refs[26];
    }

    /**
     * Scores a path from piece past left towards right. A ball that is already in a pocket
     * (left.enabled) gives 1.0 when that pocket is right, and 0 otherwise. In every other case,
     * the angle at left, or at the helper point data.refs[5] placed on a circle when throughHelper
     * is set, and the two squared distances grade 27 rules. Their outputs are averaged and the
     * average is mapped by interpolateFraction.
     */
    public static int computeWeight(MapCell piece, MapCell left, MapCell right,
                                    boolean throughHelper, Entity data) {
        if (left.enabled != null) {
            return left.enabled == right ? 65536 : 0;
        }

        int dist;
        if (throughHelper) {
            CollisionBody.placeOnCircle(left, right, (MapCell) data.refs[5], data);
            dist = angleBetween(piece, (MapCell) data.refs[5], left, data);
        } else {
            dist = angleBetween(piece, left, right, data);
        }

        Entity table = (Entity) EntityTicker.getPrimaryEntity(
                (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]).refs[5];
        int firstDistSq = ActionHandler.distanceSquared(piece, left, table);
        int secondDistSq = ActionHandler.distanceSquared(left, right, table);

        Entity rules = (Entity) data.refs[8];

        // The squared distances are scaled by 100 before they are graded.
        int firstDistScaled = firstDistSq * 100;
        int secondDistScaled = secondDistSq * 100;

        // 27 fuzzy rules: 3 angle bands x 3 ranges for each of the two distances
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    int angleGrade;
                    switch (i) {
                        // The angle bands are centred on 180, 135 and 90 degrees (11796480,
                        // 8847360 and 5898240 in 16.16), each graded with 1441792 (22.0).
                        case 0: angleGrade = SceneState.interpolateFraction(dist, 11796480, 1441792, rules); break;
                        case 1: angleGrade = SceneState.interpolateFraction(dist, 8847360, 1441792, rules); break;
                        case 2: angleGrade = SceneState.interpolateFraction(dist, 5898240, 1441792, rules); break;
                        default: angleGrade = -2147483647; break;
                    }
                    int firstGrade = ActionHandler.pickDecoder(firstDistScaled, j, rules);
                    int secondGrade = ActionHandler.pickDecoder(secondDistScaled, k, rules);

                    int idx = i * 9 + j * 3 + k;
                    // A rule's strength is the smallest of its three grades.
                    int chosen = firstGrade < secondGrade ? firstGrade : secondGrade;
                    if (angleGrade < chosen) chosen = angleGrade;
                    ((int[]) rules.refs[2])[idx] = chosen;
                    int percent;
                    switch (((int[]) ((Entity) rules.refs[0]).refs[0])[idx]) {
                        // The rule table's outputs 25, 50, 75 and 100 become 0.25 to 1.0 in 16.16.
                        case 25: percent = 16384; break;
                        case 50: percent = 32768; break;
                        case 75: percent = 49152; break;
                        case 100: percent = 65536; break;
                        default: percent = -2147483647; break;
                    }
                    ((int[]) rules.refs[3])[idx] = percent;
                }
            }
        }

        int weightedSum = 0;
        int totalWeight = 0;
        for (int i = 0; i < 27; i++) {
            weightedSum += (int) ((long) ((int[]) rules.refs[2])[i] * ((int[]) rules.refs[3])[i] >> 16);
            totalWeight += ((int[]) rules.refs[2])[i];
        }
        if (totalWeight == 0) {
            return 0;
        }

        // The result is the strength-weighted average of the rule outputs. Example: a single rule
        // at strength 0.5 with output 75 gives 0.375 / 0.5 = 0.75 (49152). When no rule fires, the
        // method has already returned 0.
        int normalized = (int) (((long) weightedSum << 16) / totalWeight);

        return SceneState.interpolateFraction(-normalized, -34878, 6554, (Entity) data.refs[8]);
    }

    /**
     * Writes a record to the save stream according to its kind, with nested records written after
     * their parent.
     */
    public static void serializeNode(Entity stream, Entity obj) {
        switch (obj.type) {
            case 243:
                // A kind-243 record first brings its state to a resting one. State 4 becomes 2, 3
                // or 5, depending on its refs[3] checks. States 10 to 12 run the simulation in 500
                // ms waits until the record is pending, settle the tray and become state 13.
                if (obj.values[9] == 4) {
                    if (ActionHandler.isWithinLimit((Entity) obj.refs[3])) {
                        obj.values[9] = 2;
                    } else if (EntityTicker.isValidMode((Entity) obj.refs[3])) {
                        obj.values[9] = 3;
                    } else {
                        obj.values[9] = 5;
                    }
                } else if (obj.values[9] >= 10 && obj.values[9] <= 12) {
                    Entity animEntity = (Entity) obj.refs[2];
                    Entity stateEntity = (Entity) animEntity.refs[11];
                    while (((Entity) obj.refs[2]).pending == 0) {
                        waitFor(500, (Entity) obj.refs[2]);
                        stateEntity.values[2] = stateEntity.values[1];
                    }
                    SceneState.resetObject(stateEntity);
                    Entity configEntity = (Entity) obj.refs[6];
                    int flags = EntityTicker.getDirtyMask(configEntity);
                    if ((flags & 0xC) != 0) {
                        obj.h = 1;
                    }
                    EntityTicker.refreshDirty(obj);
                    SceneState.setMode(configEntity.values[5], obj);
                    // rollTrayBalls with step 0 puts every rolling tray ball at its stop.
                    rollTrayBalls(0, (Entity) obj.refs[2]);
                    obj.values[9] = 13;
                } else if (obj.values[9] == 13) {
                    rollTrayBalls(0, (Entity) obj.refs[2]);
                }
                // Written next: state, the h flag, the index of refs[3], the values[7] children of
                // refs[4], and then refs[5] and refs[6].
                ActionHandler.writeInt(obj.values[6], stream);
                ActionHandler.writeInt(obj.values[9], stream);
                writeBoolean(obj.h != 0, stream);
                ActionHandler.writeInt(CollisionBody.getIndex((Entity) obj.refs[3]), stream);
                for (int i = 0; i < obj.values[7]; i++) {
                    serializeNode(stream, ((Entity[]) obj.refs[4])[i]);
                }
                serializeNode(stream, (Entity) obj.refs[5]);
                serializeNode(stream, (Entity) obj.refs[6]);
                return;

            // Two bytes, an int, two flags, an int, a flag, a byte and an int, in that order.
            case 123:
                ActionHandler.writeByte((byte) obj.values[9], stream);
                ActionHandler.writeByte((byte) obj.values[10], stream);
                ActionHandler.writeInt(obj.values[3], stream);
                writeBoolean(obj.w != 0, stream);
                writeBoolean(obj.x != 0, stream);
                ActionHandler.writeInt(obj.values[6], stream);
                writeBoolean(obj.f2 != 0, stream);
                ActionHandler.writeByte((byte) obj.values[8], stream);
                ActionHandler.writeInt(obj.values[7], stream);
                return;

            // A fixed-point value, two flags, three quaternions in the order refs[1], refs[2],
            // refs[0], the extents of refs[3], and four more fixed-point values.
            case 117:
                SceneState.writeFixed(obj.values[3], stream);
                writeBoolean(obj.x != 0, stream);
                writeBoolean(obj.h != 0, stream);
                CollisionBody[] bodies = new CollisionBody[3];
                bodies[0] = (CollisionBody) obj.refs[1];
                bodies[1] = (CollisionBody) obj.refs[2];
                bodies[2] = (CollisionBody) obj.refs[0];
                for (int i = 0; i < 3; i++) {
                    ActionHandler.writeInt(bodies[i].w, stream);
                    ActionHandler.writeInt(bodies[i].x, stream);
                    ActionHandler.writeInt(bodies[i].y, stream);
                    ActionHandler.writeInt(bodies[i].z, stream);
                }
                Entity extents = (Entity) obj.refs[3];
                SceneState.writeFixed(extents.values[0], stream);
                SceneState.writeFixed(extents.values[1], stream);
                SceneState.writeFixed(extents.values[2], stream);
                SceneState.writeFixed(obj.values[4], stream);
                SceneState.writeFixed(obj.values[5], stream);
                SceneState.writeFixed(obj.values[2], stream);
                SceneState.writeFixed(obj.values[1], stream);
                return;

            // A table: values[1], then 9 ints for each of the 16 balls (state, position,
            // orientation and count), then values[0]. Spin and velocity are not written.
            case 100:
                ActionHandler.writeInt(obj.values[1], stream);
                for (int i = 0; i < 16; i++) {
                    MapCell cell = ((MapCell[]) obj.refs[0])[i];
                    ActionHandler.writeInt(cell.attributes, stream);
                    ActionHandler.writeInt(cell.posX, stream);
                    ActionHandler.writeInt(cell.posY, stream);
                    ActionHandler.writeInt(cell.offsetX, stream);
                    ActionHandler.writeInt(cell.transform.w, stream);
                    ActionHandler.writeInt(cell.transform.x, stream);
                    ActionHandler.writeInt(cell.transform.y, stream);
                    ActionHandler.writeInt(cell.transform.z, stream);
                    ActionHandler.writeInt(cell.count, stream);
                }
                ActionHandler.writeInt(obj.values[0], stream);
                return;

            // Any other kind: a byte, the f1 flag, and then the child refs[0].
            default:
                ActionHandler.writeByte((byte) obj.values[0], stream);
                writeBoolean(obj.f1 != 0, stream);
                serializeNode(stream, (Entity) obj.refs[0]);
                return;
            }
    }

    /**
     * Reads or writes property index between a track record src, whose value lives in the int[]
     * refs[1], and a node dst. Writing puts the value into the node; reading stores the node's
     * value back, mostly in entries 4 and up. Kinds and indexes not handled here go to
     * EntityTicker's transfers or are ignored.
     */
    public static void dispatchOp(int index, boolean write, Entity src, Entity dst) {
        switch (dst.type) {
            case 241:
                // Scale nodes handle index 11 only.
                if (index == 11) {
                    if (write) {
                        applyScale(ActionHandler.toVector(src), dst);
                    } else {
                        SceneState.storeVector((Entity) dst.refs[2], src);
                    }
                }
                break;

            case 11:
            case 30:
            case 161:
            case 63:
            case 67:
            case 94:
            case 112:
            case 122:
            case 138:
            case 145:
            case 216:
            case 222:
            case 227:
            case 233:
            case 235:
            case 238:
                if (write) {
                    switch (index) {
                        // Bounds: the widget takes the new rectangle, and its content moves by the
                        // change of corner. Example: moving from (10, 10) to (15, 8) translates
                        // the content by (5, -2).
                        case 13:
                            short[] bounds = SceneState.getBounds(src);
                            short x = bounds[0];
                            short y = bounds[1];
                            short w = bounds[2];
                            short h = bounds[3];
                            short oldX = dst.x;
                            short oldY = dst.y;
                            ActionHandler.setRect(x, y, w, h, dst);
                            EntityTicker.translate((short) (x - oldX), (short) (y - oldY), dst);
                            break;
                        default:
                            EntityTicker.transferProperty(index, write, src, dst);
                            break;
                    }
                } else {
                    switch (index) {
                        case 13:
                            CollisionBody.setRect(dst.x, dst.y, dst.w, dst.h, src);
                            break;
                        default:
                            EntityTicker.transferProperty(index, write, src, dst);
                            break;
                    }
                }
                break;

            case 108:
                if (index == 8) {
                    if (write) {
                        int[] p = (int[]) src.refs[1];
                        short[] color = new short[3];
                        // With src.flag the stored base (entries 4 to 6) is added. The sum is cut
                        // to a byte, so 250 + 10 gives 4.
                        if ((byte) src.flag != 0) {
                            color[0] = (short) ((byte) (p[0] + p[4]) & 0xff);
                            color[1] = (short) ((byte) (p[1] + p[5]) & 0xff);
                            color[2] = (short) ((byte) (p[2] + p[6]) & 0xff);
                        } else {
                            color[0] = (short) ((byte) p[0] & 0xff);
                            color[1] = (short) ((byte) p[1] & 0xff);
                            color[2] = (short) ((byte) p[2] & 0xff);
                        }
                        SceneState.setColor(color, dst);
                    } else {
                        short[] color = (short[]) dst.refs[2];
                        int[] p = (int[]) src.refs[1];
                        p[4] = color[0];
                        p[5] = color[1];
                        p[6] = color[2];
                    }
                } else {
                    EntityTicker.transferProperty(index, write, src, dst);
                }
                break;

            case 73:
                // Tile widgets: index 7 is the frame, with one component used; other indexes go to
                // the image transfer.
                if (index == 7) {
                    if (write) {
                        int[] p = (int[]) dst.refs[4];
                        for (int i = 0; i < 1; i++) {
                            p[i] = ((int[]) src.refs[1])[i];
                            if ((byte) src.flag != 0) {
                                p[i] += ((int[]) src.refs[1])[4 + i];
                            }
                        }
                        EntityTicker.setTileFrame(p[0], dst);
                    } else {
                        int[] col = new int[1];
                        col[0] = dst.values[0];
                        for (int i = 0; i < 1; i++) {
                            ((int[]) src.refs[1])[4 + i] = col[i];
                        }
                    }
                } else {
                    EntityTicker.transferImageProperty(index, write, src, dst);
                }
                break;

            case 99:
                // Rotation nodes: index 10 only.
                if (index == 10) {
                    if (write) {
                        int[] p = (int[]) src.refs[1];
                        CollisionBody rotation = new CollisionBody(p[0], new Entity(p[1], p[2], p[3], 58));
                        // With src.flag the stored rotation is combined with the new one in a
                        // scratch handle, whose parts are copied out before the ring reuses it.
                        if ((byte) src.flag != 0) {
                            CollisionBody added = new CollisionBody(p[4], new Entity(p[5], p[6], p[7], 58));
                            CollisionBody delta = obtainHandle();
                            ActionHandler.multiplyQuaternions(delta, rotation, added);
                            rotation.w = delta.w;
                            rotation.x = delta.x;
                            rotation.y = delta.y;
                            rotation.z = delta.z;
                        }
                        copyTransform(rotation, dst);
                    } else {
                        CollisionBody rotation = SceneState.selectHandle(dst);
                        int[] p = (int[]) src.refs[1];
                        p[4] = rotation.w;
                        p[5] = rotation.x;
                        p[6] = rotation.y;
                        p[7] = rotation.z;
                    }
                }
                break;

            case 66:
                EntityTicker.transferImageProperty(index, write, src, dst);
                break;

            case 225:
                // Index 6 is the depth.
                if (index == 6) {
                    if (write) {
                        SceneState.setDepth((short) CollisionBody.channelValue(src), dst);
                    } else {
                        short ty = EntityTicker.getExtent(dst);
                        int[] p = (int[]) src.refs[1];
                        p[4] = ty;
                    }
                } else {
                    EntityTicker.transferProperty(index, write, src, dst);
                }
                break;

            case 82:
            case 177:
                EntityTicker.transferProperty(index, write, src, dst);
                break;

            case 12:
                // Translation nodes: index 9 only.
                if (index == 9) {
                    if (write) {
                        SceneState.applyRecursive(ActionHandler.toVector(src), dst);
                    } else {
                        SceneState.storeVector(ActionHandler.getOwner(dst), src);
                    }
                }
                break;
        }
    }

    /**
     * Shows a track binding at time: the two keys of its key table (the shorts, see
     * ActionHandler.findIndex) around time are read (SceneState.readRow, samples shifted back by
     * the table's shift, table[4]) and mixed by SceneState.interpolate, linearly or, for a
     * quaternion track (type 8, table[1]), by blend; the value (int[] refs[1], entries 0-3) goes to
     * property index of the target node (refs[0]) through dispatchOp. Before the first key of a
     * track that does not loop nothing is shown.
     */
    public static void applyTrack(int time, Entity binding) {
        short[] keys = binding.shorts;
        int[] p = (int[]) binding.refs[1];
        int from = ActionHandler.findIndex(time, keys);
        // findIndex gives a negative index before the first key of a track that does not loop, and
        // then nothing changes.
        if (from < 0) {
            return;
        }
        int to = from + 1;
        SceneState.readRow(from, p, 0, keys);
        SceneState.readRow(to, p, 8, keys);
        int factor = SceneState.interpolate(time, from, to, keys);
        for (int c = 0; c < keys[2]; c++) {
            // Shifting by -keys[4] restores the samples' scale, and both keys of the pair are
            // shifted. Example: keys[4] = -4 multiplies each sample by 16.
            p[c] <<= -keys[4];
            p[8 + c] <<= -keys[4];
        }
        if ((byte) keys[1] == 8) {
            CollisionBody a = new CollisionBody(p[0], new Entity(p[1], p[2], p[3], 58));
            CollisionBody b = new CollisionBody(p[8], new Entity(p[9], p[10], p[11], 58));
            CollisionBody q = blend(a, b, factor, 16);
            p[0] = q.w;
            p[1] = q.x;
            p[2] = q.y;
            p[3] = q.z;
        } else {
            for (int c = 0; c < keys[2]; c++) {
                p[c] = CollisionBody.lerp(p[c], p[8 + c], factor);
            }
        }
        dispatchOp(binding.index, true, binding, (Entity) binding.refs[0]);
    }

    // Interpolates from handleA towards handleB by factor, using the fixed-point precision given by shift.
    public static CollisionBody blend(CollisionBody handleA, CollisionBody handleB, int factor, int shift) {
        Entity axisAngle = new Entity(58);
        CollisionBody conjugate = obtainHandle();
        ActionHandler.copyNegated(conjugate, handleA);
        CollisionBody product = obtainHandle();
        // The delta from a to b is b * conjugate(a); its w is the cosine of half the turn angle.
        ActionHandler.multiplyQuaternions(product, handleB, conjugate);
        CollisionBody normalized = new CollisionBody(product);
        int downShift = 28 - shift;
        int axXn = normalized.x >> downShift;
        int axYn = normalized.y >> downShift;
        int axZn = normalized.z >> downShift;
        int angle;
        int sinHalf;
        // A negative w is the other sign of the same rotation, so the axis is divided by -sin and
        // the shorter turn is taken.
        if (normalized.w >= 0) {
            int cosHalf = ActionHandler.fixedArcCosine(28, normalized.w);
            angle = cosHalf << 1;
            sinHalf = CollisionBody.sine(28, cosHalf) >> downShift;
            // A sine of 10 units or less counts as no turn, so the axis is zeroed and the angle
            // kept at 0 instead of dividing by a near-zero value.
            if (sinHalf <= 10) {
                axisAngle.values[0] = 0;
                axisAngle.values[1] = 0;
                axisAngle.values[2] = 0;
                sinHalf = 0;
            } else {
                axisAngle.values[0] = (int) (((long) axXn << shift) / sinHalf);
                axisAngle.values[1] = (int) (((long) axYn << shift) / sinHalf);
                axisAngle.values[2] = (int) (((long) axZn << shift) / sinHalf);
                sinHalf = angle >> downShift;
            }
        } else {
            int cosHalf = ActionHandler.fixedArcCosine(28, -normalized.w);
            angle = cosHalf << 1;
            sinHalf = CollisionBody.sine(28, cosHalf) >> downShift;
            if (sinHalf <= 10) {
                axisAngle.values[0] = 0;
                axisAngle.values[1] = 0;
                axisAngle.values[2] = 0;
                sinHalf = 0;
            } else {
                axisAngle.values[0] = (int) (((long) axXn << shift) / -sinHalf);
                axisAngle.values[1] = (int) (((long) axYn << shift) / -sinHalf);
                axisAngle.values[2] = (int) (((long) axZn << shift) / -sinHalf);
                sinHalf = angle >> downShift;
            }
        }

        // The turn is scaled by factor and put in front of a, so factor 0 gives a and 1.0 gives
        // about b. The result is a ring handle, and applyTrack copies its parts out immediately.
        int newAngle = (int) ((((long) sinHalf * factor) >> shift));
        CollisionBody scaledDelta = new CollisionBody(axisAngle, newAngle, shift);
        CollisionBody result = obtainHandle();
        ActionHandler.multiplyQuaternions(result, scaledDelta, handleA);
        return result;
    }

    /**
     * Fills a frame according to its kind: 0 is a sprite sheet (a shorts table and a bitmap), 1 a
     * stored image, and any other kind a copy of a shared image.
     */
    public static void loadFrame(Entity loader, ActionHandler frame) {
        switch (frame.kind) {
            case 0:
                frame.shorts = (short[]) EntityTicker.readObject((byte) 8, false, false, loader);
                frame.bitmap = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, loader);
                break;
            case 1:
                // An active frame stores raw pixels: size, format flags, an optional colour triple
                // (bit 0x20000), the pixel bytes and a palette object.
                frame.active = SceneState.isSet(loader);
                if (frame.active) {
                    frame.width = EntityTicker.readShort(loader);
                    frame.height = EntityTicker.readShort(loader);
                    frame.flags = EntityTicker.readInt(loader);
                    if ((frame.flags & 0x00020000) != 0)
                        readTriple(loader, frame.shorts);
                    // frame.active is always true at this point, so the size is height * width *
                    // the bytes per pixel of the format in the low 16 bits.
                    frame.buffer = readByteArray(frame.height * (frame.active ?
                            frame.width * CollisionBody.bytesPerPixel(frame.flags & 0x0000ffff) : frame.width * 4),
                            loader);
                    Entity paletteBytes = (Entity) EntityTicker.readObject((byte) 3, false, false, loader);
                    boolean paletteIsRgb = ((frame.flags & 0x0000ffff) & 0x2000) != 0;
                    // Without bit 0x2000 the pixels are also decoded through
                    // EntityTicker.decodeRaw.
                    if (!paletteIsRgb)
                        frame.pixels = EntityTicker.decodeRaw(frame.buffer, frame.buffer.length /
                                (CollisionBody.bytesPerPixel(frame.flags & 0x0000ffff)),
                                frame.flags & 0x0000ffff);
                    int format = frame.flags & 0x0000ffff;
                    // Four formats are swapped for others before the frame takes them; all other
                    // formats pass through unchanged.
                    switch (format) {
                        case 2049:
                            format = 3072;
                            break;
                        case 9219:
                            format = 9220;
                            break;
                        case 9223:
                            format = 9221;
                            break;
                        case 35905:
                            format = 36928;
                            break;
                        default:
                            break;
                    }
                    EntityTicker.setFormat(format, frame);
                    if (paletteBytes != null)
                        SceneState.loadTexture(frame.width, frame.height,
                                frame.buffer, (byte[]) paletteBytes.slots[0], frame);
                    else
                        SceneState.createImage(frame.width, frame.height,
                                frame.buffer, frame);
                    // The pixel bytes are kept only when bit 0x40000 is set.
                    if (!frame.active || (frame.flags & 0x40000) == 0)
                        frame.buffer = null;
                    if ((frame.flags & 0x40000) == 0)
                        frame.buffer = null;
                }
                // An inactive frame rebuilds an encoded image from fixed byte strings and sections
                // read from the loader. There is a palette section (3 bytes per entry plus 12) and
                // an optional alpha section whose length is written big-endian, and the result
                // goes to EntityTicker.decodeImage. The bytes are kept only when the image has
                // transparency.
                if (!frame.active) {
                    int length = EntityTicker.readInt(loader);
                    int extraSize = length;
                    short palSize = EntityTicker.readShort(loader);
                    short alphaSize = EntityTicker.readShort(loader);
                    boolean hasTransparency = SceneState.readBoolean(loader);
                    int constantsAndIndicesSize = 33;
                    int paletteChunkSize = palSize * 3;
                    if (palSize > 0) {
                        paletteChunkSize += 12;
                        constantsAndIndicesSize = 33 + paletteChunkSize;
                    }
                    if (alphaSize > 0) {
                        constantsAndIndicesSize += alphaSize + 12;
                        extraSize = length - (alphaSize + 4);
                    }
                    // The buffer size is the fixed parts (33, plus the palette and alpha sections)
                    // plus the remaining data: 4 + extraSize - 21 + 12 + 4.
                    byte[] bytes = new byte[constantsAndIndicesSize + (4 + extraSize - 21 + 12 + 4)];
                    int destPos = ActionHandler.readInto(loader, 17, bytes, ActionHandler.writeUtf16("\u8950\u4e47\u0d0a\u1a0a\0\r\u4948\u4452", bytes, 0)) + paletteChunkSize;
                    if (alphaSize > 0) {
                        bytes[destPos] = 0; destPos ++;
                        bytes[destPos] = 0; destPos ++;
                        // Example: alphaSize 300 writes the bytes 1 and 44.
                        bytes[destPos] = (byte) (alphaSize >>> 8); destPos ++;
                        bytes[destPos] = (byte) (alphaSize & 0xff); destPos ++;
                        destPos = ActionHandler.readInto(loader, alphaSize + 4, bytes, ActionHandler.writeUtf16("\u7452\u4e53", bytes, destPos));
                    }
                    ActionHandler.writeUtf16("\0\0\u4945\u4e44\uae42\u6082",
                            bytes,
                            ActionHandler.readInto(loader, extraSize - 21,
                                    bytes, ActionHandler.writeUtf16("\u4944\u4154",
                                            bytes,
                                            ActionHandler.readInto(loader, 4, bytes, destPos))));
                    EntityTicker.decodeImage(bytes, (byte[]) ((Entity) EntityTicker.readObject((byte) 3, false, false, loader)).slots[0],
                            frame);
                    frame.buffer = hasTransparency ? bytes : null;
                }
                break;
            default:
                // Any other kind copies a shared image's fields and draws it through blit, which
                // drops this frame's buffer; the shared image stays as bitmap.
                ActionHandler shared = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, loader);
                frame.active = shared.active;
                frame.width = shared.width;
                frame.height = shared.height;
                frame.flags = shared.flags;
                SceneState.copy3(shared.shorts, frame.shorts);
                frame.buffer = shared.buffer;
                frame.pixels = shared.pixels;
                blit(shared, (Entity) EntityTicker.readObject((byte) 3, false, false, loader), frame);
                frame.bitmap = shared;
                break;
        }
    }

    /**
     * An edit field (kind 30) takes a typed character at its caret (values[2]) while its text
     * (refs[6]) is shorter than its length (shorts[5]): its label shows the text (updateLabel) and
     * the caret moves on past the character (moveCaret).
     */
    public static void typeInto(byte character, Entity field) {
        if (cStringLength(((SceneState) field.refs[6]).data) < field.shorts[5]) {
            ActionHandler.insertByte(field.values[2], character, (SceneState) field.refs[6]);
            updateLabel(field);
            moveCaret(1, field);
        }
    }

    /**
     * Moves the caret by steps and redraws it. With a caret node, the blink counter values[1]
     * restarts at 800 and its visibility follows the focus flag shorts[4]. The caret's line and
     * column come from the text box's line starts. The line is measured without its break, and the
     * caret is placed at its width plus the line's alignment offset, at its line number times the
     * line height.
     */
    public static void moveCaret(int steps, Entity info) {
        info.values[2] = info.values[2] + steps;
        short focused = info.shorts[4];
        if ((Entity) info.slots[4] != null) {
            info.values[1] = 800;
            ActionHandler.setVisible(focused != 0,
                    (Entity) info.slots[4]);
        }
        Entity textBox = (Entity) info.slots[7];
        int position = info.values[2];
        short[] pair;
        if (textBox.layout == 0) {
            pair = CollisionBody.packPosition((short) position, (short) 0);
        } else {
            short line;
            // find the last line whose start lies at or before the position
            for (line = 0; line < textBox.shorts[0] - 1 && position >= ((short[]) textBox.slots[4])[line + 1]; line++) {
            }
            if (line == textBox.shorts[0]) {
                line--;
            }
            pair = CollisionBody.packPosition((short) (position - ((short[]) textBox.slots[4])[line]), line);
        }
        pair = SceneState.copy2(pair);
        Entity lines = (Entity) info.slots[7];
        short lineIndex = pair[1];
        SceneState fullText = (SceneState) lines.slots[3];
        SceneState lineText;
        if (lines.layout == 0) {
            lineText = fullText;
        } else {
            short lineStart = ((short[]) lines.slots[4])[lineIndex];
            SceneState text = (SceneState) lines.slots[3];
            short first = ((short[]) lines.slots[4])[lineIndex];
            int lineEnd;
            // A line that starts at the terminating zero is empty, so it ends one byte before its
            // start.
            if (text.data[first] == 0) {
                lineEnd = first - 1;
            } else {
                short next = ((short[]) lines.slots[4])[lineIndex + 1];
                boolean lastLine = text.data[next] == 0;
                int end = next - 1;
                byte last;
                if (end < 0) {
                    last = 0;
                } else {
                    last = text.data[end];
                }
                boolean trimSpace = !lastLine;
                // drop a trailing line break, and a trailing space of a wrapped line
                if (last == 10) {
                    if (--end < 0) {
                        last = 0;
                    } else {
                        last = text.data[end];
                    }
                    trimSpace = false;
                }
                if (last == 13) {
                    if (--end < 0) {
                        last = 0;
                    } else {
                        last = text.data[end];
                    }
                    trimSpace = false;
                }
                // A wrapped line drops one trailing space, while a line that ends in a break keeps
                // its spaces.
                if (last == 32 && trimSpace) {
                    end--;
                }
                lineEnd = end;
            }
            lineText = new SceneState(fullText, lineStart, lineEnd - lineStart + 1);
        }
        SceneState shownLine = new SceneState(lineText);
        EntityTicker font = (EntityTicker) ((Entity) info.slots[7]).slots[2];
        int lineWidth = measureText(shownLine, 0, cStringLength(shownLine.data), false, font);
        int caretWidth = measureText(shownLine, 0, pair[0], false, (EntityTicker) ((Entity) info.slots[7]).slots[2]);
        int caretOffset = caretWidth;
        short lineOffset = CollisionBody.alignOffset((byte) ((Entity) info.slots[7]).alignment,
                CollisionBody.viewWidth((Entity) info.slots[7]), (short) lineWidth);
        if ((Entity) info.slots[4] != null) {
            // When the text is at its full length and the caret sits at the end of the line, the
            // caret moves back by its own width so that it stays inside.
            if (cStringLength(shownLine.data) == info.shorts[5] && caretWidth >= lineWidth) {
                caretOffset = caretWidth - CollisionBody.viewWidth((Entity) info.slots[4]);
            }
            Entity caret = (Entity) info.slots[4];
            int caretX = caretOffset + lineOffset;
            int caretLeft;
            // The caret's x is capped at the text box's width.
            if (caretX < (caretLeft = CollisionBody.viewWidth((Entity) info.slots[7]))) {
                caretLeft = caretX;
            }
            CollisionBody.setOffsets((short) caretLeft, (short) (pair[1]
                            * ActionHandler.lineHeight((EntityTicker) ((Entity) info.slots[7]).slots[2])),
                    caret);
        }
    }

    /**
     * Angle at centerVertex between pointA and pointB on the table plane (x and z), in degrees,
     * 16.16. Example: perpendicular directions give a dot product of 0 and 90 degrees (5898240).
     */
    public static int angleBetween(MapCell pointA, MapCell centerVertex, MapCell pointB,
                                   Entity info) {
        int dx1 = pointA.posX - centerVertex.posX;
        int dy1 = pointA.offsetX - centerVertex.offsetX;
        int dx2 = pointB.posX - centerVertex.posX;
        int dy2 = pointB.offsetX - centerVertex.offsetX;
        int dot = (int) ((long) dx1 * dx2 >> 16) + (int) ((long) dy1 * dy2 >> 16);
        int magProduct = (int) ((long) EntityTicker.fixedSqrt(16, (int) ((long) dx1 * dx1 >> 16) + (int) ((long) dy1 * dy1 >> 16))
                *
                EntityTicker.fixedSqrt(16, (int) ((long) dx2 * dx2 >> 16) + (int) ((long) dy2 * dy2 >> 16))
                >> 16);
        // 180 degrees in 16.16 fixed point
        if (magProduct == 0) return 11796480;
        return ActionHandler.toDegrees(16, CollisionBody.arcCos((int) (((long) dot << 16) / magProduct)));
    }

    /**
     * Runs a menu command. A kind-40 handler passes every command straight to
     * EntityTicker.handleCommand. Any other handler tries the switch first, and the codes the
     * switch does not take go there too. Most cases set the match's mode or level and post the
     * next screen's command to the handler.
     */
    public static boolean executeCommand(int command, Entity handler) {
        if (handler.type != 40) {
            boolean result = true;
            final Entity screen = SceneState.globals();
            final Entity holder = (Entity) ((Entity) screen.slots[9]).slots[8];
            final Entity match = EntityTicker.matchOf(holder);
            final Entity party = (Entity) ((Entity) screen.slots[9]).slots[4];
            final Entity settings = (Entity) ((Entity) screen.slots[9]).slots[19];
            final Entity roster = (Entity) ((Entity) screen.slots[9]).slots[21];
            switch (command) {
                // When the third saved block holds data (bit 0x8000000) and the match is not up to
                // date, its changes are committed. Unsaved changes then post -101; otherwise the
                // session is reset and 127 is posted.
                case -112: {
                    int newCommand = 127;
                    if ((SceneState.getChild(2, party).values[1] & 0x8000000) != 0) {
                        if (!CollisionBody.isUpToDate(match)) {
                            EntityTicker.commitChanges(SceneState.getChild(2, party), holder);
                        }
                        if (SceneState.hasUnsavedChanges(match)) {
                            newCommand = -101;
                        } else {
                            resetSession(holder);
                        }
                    }
                    CollisionBody.postCommand(newCommand, handler);
                    break;
                }
                case -65:
                    SceneState.reset(settings);
                    SceneState.reset((Entity) ((Entity)
                            screen.slots[9]).slots[9]);
                    SceneState.reset(roster);
                    CollisionBody.postCommand(-100, handler);
                    break;
                case -49:
                    if (EntityTicker.chosenLevel(match) == 3)
                        CollisionBody.postCommand(27, handler);
                    else
                        CollisionBody.postCommand(-99, handler);
                    break;
                case -48: {
                    int undoStatus = EntityTicker.undoState((Entity) ((Entity)
                            SceneState.globals().slots[9]).slots[9]);
                    if (-1 == undoStatus)
                        CollisionBody.postCommand(-45, handler);
                    else
                        CollisionBody.postCommand(-46, handler);
                    break;
                }
                case -41:
                    CollisionBody.setMode(1, match);
                    CollisionBody.postCommand(127, handler);
                    break;
                case -40:
                    CollisionBody.setMode(0, match);
                    CollisionBody.postCommand(-112, handler);
                    break;
                case -30:
                    CollisionBody.postCommand(-103, handler);
                    break;
                case 1:
                    CollisionBody.setMode(2, match);
                    CollisionBody.postCommand(127, handler);
                    break;
                case 2:
                    CollisionBody.setMode(3, match);
                    CollisionBody.postCommand(-53, handler);
                    break;
                // Commands 3 to 5 choose levels 0 to 2 and post 23. Commands 6 to 17 choose level
                // command - 2 (4 to 15) and post 2. No command in this switch chooses level 3.
                case 3:
                    ActionHandler.chooseLevel(0, match);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 4:
                    ActionHandler.chooseLevel(1, match);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 5:
                    ActionHandler.chooseLevel(2, match);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 6:
                    ActionHandler.chooseLevel(4, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 7:
                    ActionHandler.chooseLevel(5, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 8:
                    ActionHandler.chooseLevel(6, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 9:
                    ActionHandler.chooseLevel(7, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 10:
                    ActionHandler.chooseLevel(8, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 11:
                    ActionHandler.chooseLevel(9, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 12:
                    ActionHandler.chooseLevel(10, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 13:
                    ActionHandler.chooseLevel(11, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 14:
                    ActionHandler.chooseLevel(12, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 15:
                    ActionHandler.chooseLevel(13, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 16:
                    ActionHandler.chooseLevel(14, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 17:
                    ActionHandler.chooseLevel(15, match);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 21:
                    EntityTicker.applyType(3, ActionHandler.widgetOf(
                            (Entity) handler.slots[0]));
                    break;
                case 22:
                    EntityTicker.applyType(12, ActionHandler.widgetOf(
                            (Entity) handler.slots[0]));
                    break;
                // 23 needs a chosen level. Level 1 first fills both roster slots, the first with
                // character 6 and the second with the first slot's id. Any non-zero level then
                // posts -53, and level 0 posts -54.
                case 23:
                    if (EntityTicker.chosenLevel(match) != 0) {
                        if (1 == EntityTicker.chosenLevel(match)) {
                            SceneState.selectItem((((Entity[]) roster.slots[4])[0]),
                                    6,
                                    roster);
                            SceneState.selectItem((((Entity[]) roster.slots[4])[1]),
                                    (((Entity[]) roster.slots[4])[0]).values[0],
                                    roster);
                        }
                        CollisionBody.postCommand(-53, handler);
                    } else
                        CollisionBody.postCommand(-54, handler);
                    break;
                case 25:
                    CollisionBody.setMode(0, match);
                    ActionHandler.chooseLevel(0, match);
                    CollisionBody.postCommand(26, handler);
                    break;
                case 26:
                    SceneState.selectItem(((Entity) roster.slots[3]), ((Entity) roster.slots[2]).values[0], roster);
                    CollisionBody.postCommand(-78, handler);
                    break;
                case 27:
                    SceneState.refresh(holder);
                    CollisionBody.postCommand(-104, handler);
                    break;
                default:
                    result = false;
                    break;
            }
            if (!result)
                result = EntityTicker.handleCommand(command, handler);
            return result;
        } else {
            return EntityTicker.handleCommand(command, handler);
        }
    }

    /**
     * Whether a ball's start position comes within maxDistanceSq of the nearest of the six cells
     * in info.slots[2]. The nearest cell is found on the table plane with
     * CollisionBody.distanceTo; the squared distance is then taken over all three axes, height
     * included.
     */
    public static boolean isWithinRange(MapCell cell, int maxDistanceSq, Entity info) {
        int x = cell.offsetY;
        int z = cell.active;
        int nearest = 7;
        int best = Integer.MAX_VALUE;
        for (int n = 0; n < 6; n++) {
            int distance = CollisionBody.distanceTo(x, z, ((MapCell[]) info.slots[2])[n]);
            if (distance < best) {
                best = distance;
                nearest = n;
            }
        }
        int dx = ((MapCell[]) info.slots[2])[nearest].posX - cell.offsetY;
        int dy = ((MapCell[]) info.slots[2])[nearest].posY - cell.limit;
        int dz = ((MapCell[]) info.slots[2])[nearest].offsetX - cell.active;
        if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16) <= maxDistanceSq) {
            return true;
        }
        return false;
    }

    /** Same as sqrt. */
    public static int root(int value, Entity math) {
        return sqrt(value, math);
    }

    /**
     * Square root in 16.16. Below 0.25 (16384) it reads a 256-entry table indexed by value / 64,
     * and below 1.0 another indexed by value / 256. Larger values take six Newton steps starting
     * from (1 + value) / 2.
     */
    public static int sqrt(final int value, Entity math) {
        int result;
        if (value < 16384)
            result = ((int[]) math.slots[13])[value << 10 >> 16];
        else if (value < 65536)
            result = ((int[]) math.slots[12])[value << 8 >> 16];
        else {
            // Newton iterations in 16.16 fixed point, starting from 1.0
            result = 65536 + (int) (((long) value << 16) / 65536) >> 1;
            // Example: value 4.0 (262144) starts at 2.5 (163840), then goes to about 2.05 (134348)
            // and 2.0006 (131111), and settles on 2.0 (131072).
            result = (result) + (int) (((long) value << 16) / (result)) >> 1;
            result = (result) + (int) (((long) value << 16) / (result)) >> 1;
            result = (result) + (int) (((long) value << 16) / (result)) >> 1;
            result = (result) + (int) (((long) value << 16) / (result)) >> 1;
            result = (result) + (int) (((long) value << 16) / (result)) >> 1;
        }
        return result;
    }

    /**
     * Plays the sound at pos on the audio's channel, provided a sound exists there and sound is on
     * (cullMode). A Player in the REALIZED state is first prefetched into one of four cache slots.
     * It is started only when it is PREFETCHED, the stream's own cullMode is 0 and the mixer is
     * not muted. Failures of the Player calls are caught.
     */
    public static void startPlayer(int pos, boolean waitUntilFinished, Entity audio) {
        if (SceneState.soundAt(pos, (Entity) audio.slots[1]) != null && audio.cullMode != 0) {
            EntityTicker channel = (EntityTicker) audio.slots[0];
            ActionHandler.attachSound(SceneState.soundAt(pos, (Entity) audio.slots[1]), channel);
            EntityTicker.setLooping(waitUntilFinished, ((EntityTicker) audio.slots[0]).stream);

            Entity stream = ((EntityTicker) audio.slots[0]).stream;
            if (playerState((Entity) stream.slots[0]) == Player.REALIZED) {
                Entity clip = (Entity) stream.slots[0];
                if ((Player) clip.slots[2] == null) ActionHandler.createPlayer(clip);
                final Entity soundCache = SceneState.soundCache();
                // If prefetching throws, useFreeSlot becomes false and the next pass skips free
                // slots, so an occupied slot is evicted before prefetching is tried again.
                boolean useFreeSlot = true;
                boolean done = false;
                while (!done) {
                    SceneState.acquireLock();
                    prepare:
                    {
                        try {
                            if (((Player) clip.slots[2]).getState() != Player.PREFETCHED) {
                                Entity cache = (Entity) soundCache.slots[0];
                                String name = (String) clip.slots[1];
                                boolean takeFree = useFreeSlot;
                                int PRIOR = Integer.MAX_VALUE;
                                int indexof = -1;
                                Entity[] cached = (Entity[]) cache.slots[0];
                                SceneState.acquireLock();
                                int i = 0;
                                while (true) {
                                    int slot;
                                    scan:
                                    {
                                        if (i < 4) {
                                            if (cached[i] != null) {
                                                // pick the oldest cached stream, preferring one with the same source
                                                int priority = ((int[]) cache.slots[1])[i];
                                                priority += (String) cached[i].slots[1] == name ? 0 : 1879048192;
                                                if (priority < PRIOR) {
                                                    PRIOR = priority;
                                                    indexof = i;
                                                }
                                                i++;
                                                continue;
                                            }
                                            if (!takeFree) {
                                                i++;
                                                continue;
                                            }
                                            CollisionBody.unlock();
                                            slot = i;
                                        } else if (indexof != -1) {
                                            Entity oldest = cached[indexof];
                                            for (int ch = 0; ch < 1; ch++) {
                                                if (((EntityTicker[]) SceneState.soundCache().slots[1])[ch].channel.owner == oldest) {
                                                    SceneState.acquireLock();
                                                    try {
                                                        removeFromSlots(oldest, (Entity) SceneState.getState().slots[0]);
                                                        ((Player) oldest.slots[2]).deallocate();
                                                    } catch (Throwable throwable) {
                                                    }
                                                    CollisionBody.unlock();
                                                    CollisionBody.unlock();
                                                    slot = indexof;
                                                    break scan;
                                                }
                                            }
                                            if (oldest.type != 71) {
                                                ActionHandler.closePlayer(oldest);
                                            } else {
                                                ActionHandler.closeStream(oldest);
                                            }
                                            CollisionBody.unlock();
                                            slot = indexof;
                                        } else {
                                            CollisionBody.unlock();
                                            slot = indexof;
                                        }
                                    }
                                    // With no slot (no free one allowed and nothing cached), the
                                    // scan ends without prefetching.
                                    if (slot == -1) {
                                        break;
                                    }
                                    ((Player) clip.slots[2]).prefetch();
                                    final Entity list = (Entity) soundCache.slots[0];
                                    SceneState.acquireLock();
                                    ((Entity[]) list.slots[0])[slot] = clip;
                                    // Each slot that is filled gets the next stamp, so a lower
                                    // stamp means an older entry.
                                    int[] order = (int[]) list.slots[1];
                                    int stamp = list.values[0];
                                    list.values[0] = stamp + 1;
                                    order[slot] = stamp;
                                    CollisionBody.unlock();
                                    // After the slot is stored, the outer loop runs again, finds
                                    // the Player PREFETCHED, and ends.
                                    break prepare;
                                }
                            }
                            done = true;
                        } catch (Throwable t) {
                            useFreeSlot = false;
                        }
                    }
                    CollisionBody.unlock();
                }
            }
            SceneState.acquireLock();
            try {
                if (playerState((Entity) stream.slots[0]) == Player.PREFETCHED && stream.cullMode == 0
                        && !EntityTicker.isMuted(SceneState.soundCache())) {
                    ((Player) ((Entity) stream.slots[0]).slots[2]).start();
                }
            } catch (Throwable e) {
            }
            CollisionBody.unlock();
        }
    }

   // Fixed-point polynomial in the given precision, evaluated after wrapping the input into one period.
   public static int periodicCurve(int shift, int angle) {
      int halfPeriod;
      if(shift == 16) {
         halfPeriod = 205887;
      } else if(shift < 16) {
         halfPeriod = 205887 >> 16 - shift;
      } else {
         halfPeriod = 205887 << shift - 16;
      }

      // The input is folded by adding or subtracting whole periods (twice halfPeriod, which is
      // 205887 at 16 bits and rescaled for other shifts) until it lies between 0 and period.
      int period = halfPeriod << 1;
      for(; angle > period; angle -= period) {}
      for(; angle < 0; angle += period) {}
      int square = (int)((long)angle * angle >> shift);
      int highCoefficient;
      if(shift == 16) {
         highCoefficient = 13323;
      } else if(shift < 16) {
         highCoefficient = 13323 >> 16 - shift;
      } else {
         highCoefficient = 13323 << shift - 16;
      }

      int term = (int)((long)highCoefficient * square >> shift);
      int lowCoefficient;
      if(shift == 16) {
         lowCoefficient = 20810;
      } else if(shift < 16) {
         lowCoefficient = 20810 >> 16 - shift;
      } else {
         lowCoefficient = 20810 << shift - 16;
      }

      // The value is angle * (1 + angle^2 * (20810 + 13323 * angle^2)) on the 1 << shift scale,
      // with both coefficients rescaled in the same way as halfPeriod.
      return (int)((long)((int)((long)(term + lowCoefficient) * square >> shift) + (1 << shift)) * angle >> shift);
   }

    /**
     * Tears down a screen's handles in order. The records refs[7] and refs[14] are released,
     * refs[12] and refs[11] are detached from the catalog (hub refs[7]), and refs[9] and refs[8]
     * are unparented. The panels refs[15] and refs[16] are reset and put back at the root when
     * ready, refs[16] after taking values[6] and a tick. The cache and the buffers go last.
     */
    public static void releaseHandle(Entity entity) {
        if(entity.refs[7] != null) {
            SceneState.release((Entity)entity.refs[7]);
        }

      if(entity.refs[14] != null) {
            SceneState.release((Entity)entity.refs[14]);
        }

      if(entity.refs[12] != null) {
         Entity owner = (Entity)((Entity)SceneState.current().refs[9]).refs[7];
         CollisionBody.detach((Entity)entity.refs[12], owner);
         entity.refs[12] = null;
      }

      if(entity.refs[11] != null) {
            Entity owner = (Entity)((Entity)SceneState.getRoot().refs[9]).refs[7];
         CollisionBody.detach((Entity)entity.refs[11], owner);
         entity.refs[11] = null;
      }

      if(entity.refs[9] != null) {
         EntityTicker.reparent(null, (Entity)entity.refs[9]);
         entity.refs[9] = null;
      }

      if(entity.refs[8] != null) {
         EntityTicker.reparent(null, (Entity)entity.refs[8]);
         entity.refs[8] = null;
      }

      if(entity.refs[15] != null && ActionHandler.isReady((Entity)entity.refs[15])) {
         Entity node = (Entity)entity.refs[15];
            ActionHandler.resetNode(node);
         ActionHandler.attachToRoot(node);
      }

      if(entity.refs[16] != null && ActionHandler.isReady((Entity)entity.refs[16])) {
         ((Entity)entity.refs[16]).values[2] = entity.values[6];
         EntityTicker.tick(0, 0, (Entity)entity.refs[16]);
         Entity node = (Entity)entity.refs[16];
            ActionHandler.resetNode(node);
         ActionHandler.attachToRoot(node);
      }

      entity.refs[15] = null;
      entity.refs[16] = null;
      EntityTicker.clearCache(entity);
      disposeBuffers(entity);
   }

    /**
     * Kind 213 copies flag 8192 of source into the mode of entry 2 of refs[0]. For other kinds,
     * when source's state code is set and the ball in refs[0] is off the table (any of 0xf40), bit
     * 0x2000 is added to values[5] if its pocket's start position lies at least values[0]
     * (squared) from the point values[3], values[4].
     */
    public static void checkRange(Entity source, Entity target) {
        if(target.kind != 213) {
            if(target.refs[0] != null && source.stateCode != 0 && (((MapCell)target.refs[0]).attributes & 0xf40) != 0) {
                MapCell linked = ((MapCell)target.refs[0]).enabled;
                int x = linked.offsetY;
                int dy = linked.active - target.values[4];
            int dx = x - target.values[3];
            if((int)((long)dy * dy >> 16) + (int)((long)dx * dx >> 16) >= target.values[0]) {
               target.values[5] = target.values[5] | 0x2000;
            }
         }

         return;
      }

      ((Entity[])target.refs[0])[2].mode = (short)(CollisionBody.hasFlag(8192, source) ? 1 : 0);
   }

   /**
    * Resets the display. Phase 17 is used when the state is 5, 6 or 7 and hub refs[19].cullMode is
    * set, and phase 0 otherwise. Then each of the two panels gets its parts attached, is shown,
    * takes its area and a counter of 600, and is ticked once.
    */
   public static void resetDisplay(Entity entity) {
      EntityTicker.clearNode(entity);
        ActionHandler.refresh(entity);
        int state = getCurrentValue((Entity)entity.refs[13]);
      if(state != 5 && state != 6 && state != 7 || ((Entity)((Entity)SceneState.current().refs[9]).refs[19]).cullMode == 0) {
         setPhase(0, entity);
      } else {
         setPhase(17, entity);
      }

      SceneState.attach((Entity)entity.refs[10], (Entity)entity.refs[20]);
      SceneState.attach((Entity)entity.refs[9], (Entity)entity.refs[20]);
      ActionHandler.setVisible(true, (Entity)entity.refs[22]);
      EntityTicker.setArea((short[])entity.refs[26], (Entity)entity.refs[10]);
      ((Entity)entity.refs[20]).values[2] = 600;
        resetCounter((Entity)entity.refs[20]);
      EntityTicker.tick(0, 0, (Entity)entity.refs[20]);
      SceneState.attach((Entity)entity.refs[12], (Entity)entity.refs[21]);
      SceneState.attach((Entity)entity.refs[11], (Entity)entity.refs[21]);
      ActionHandler.setVisible(true, (Entity)entity.refs[23]);
      EntityTicker.setArea((short[])entity.refs[31], (Entity)entity.refs[12]);
      ((Entity)entity.refs[21]).values[2] = 600;
        resetCounter((Entity)entity.refs[21]);
        EntityTicker.tick(0, 0, (Entity)entity.refs[21]);
    }

    /** Same as setIdentity: resets a pooled matrix (kind 229) to the identity. */
    public static void init(int shift, Entity matrix) {
        setIdentity(shift, matrix);
    }

   /**
    * Example: shift 16 puts 65536 at indexes 0, 5, 10 and 15 and 0 everywhere else.
    */
   public static void setIdentity(int shift, Entity matrix) {
      matrix.values[0] = 1 << shift;
      matrix.values[5] = 1 << shift;
      matrix.values[10] = 1 << shift;
      matrix.values[15] = 1 << shift;
      matrix.values[4] = 0;
      matrix.values[8] = 0;
      matrix.values[12] = 0;
      matrix.values[1] = 0;
      matrix.values[9] = 0;
      matrix.values[13] = 0;
      matrix.values[2] = 0;
      matrix.values[6] = 0;
      matrix.values[14] = 0;
      matrix.values[3] = 0;
      matrix.values[7] = 0;
      matrix.values[11] = 0;
   }

   // Stores 11 values for each of 16 cells per frame in a ring buffer.
   public static void recordFrame(Entity recorder) {
      recorder.values[1] = recorder.values[1] + 1;
      // 44000 = 250 frames * 176 ints. values[1] grows before it is used, so the first frame goes
      // to slot 1 and frame 250 to slot 0. Unlike frameOf, entries 3 to 5 hold the velocity and
      // the state comes last.
      int base = 176 * recorder.values[1] % 44000;
      for(int i = 0; i < 16; i++) {
         int offset = base + i * 11;
         MapCell cell = ((MapCell[])((Entity)recorder.refs[0]).refs[0])[i];
         ((int[])recorder.refs[1])[offset + 0] = cell.posX;
         ((int[])recorder.refs[1])[offset + 1] = cell.posY;
         ((int[])recorder.refs[1])[offset + 2] = cell.offsetX;
            ((int[])recorder.refs[1])[offset + 3] = cell.cursor;
            ((int[])recorder.refs[1])[offset + 4] = cell.flags;
            ((int[])recorder.refs[1])[offset + 5] = cell.extent;
            CollisionBody rotation = cell.transform;
            ((int[])recorder.refs[1])[offset + 6] = rotation.w;
            ((int[])recorder.refs[1])[offset + 7] = rotation.x;
            ((int[])recorder.refs[1])[offset + 8] = rotation.y;
            ((int[])recorder.refs[1])[offset + 9] = rotation.z;
            ((int[])recorder.refs[1])[offset + 10] = cell.attributes;
        }
    }

   /**
    * Copies a transform tree's structure and values into new nodes. A group (kind 107) becomes a
    * new group of copies of its live children (mode not 0). A transform node (kind 187) becomes a
    * new translation, rotation or scale node with the same value, plus a copy of its live child.
    * Any other node gives null.
    */
   private static Entity cloneTransformTree(Entity node, Entity context) {
      Entity result = null;
      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)107)) {
         Entity group = new Entity(107);
         group.mode = 1;
         for(int i = 0; i < ActionHandler.count((Entity)node.refs[1]); i++) {
            Entity child = EntityTicker.childAt(i, node);
            if(child.mode != 0) {
                    EntityTicker.append(group, cloneTransformTree(child, context));
                }
            }

         result = group;
      } else if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)187)) {
         Entity transform = null;
         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)12)) {
            Entity copy = new Entity(12);
            copy.mode = 1;
            SceneState.setTranslation(ActionHandler.translationOf(node), copy);
            transform = copy;
         }

         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)99)) {
            Entity copy = new Entity(99);
            copy.mode = 1;
            copyTransform(SceneState.rotationOf(node), copy);
            transform = copy;
         }

         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)241)) {
            Entity copy = new Entity(241);
            copy.mode = 1;
            copyScale((Entity)node.refs[2], copy);
            transform = copy;
         }

         Entity child = (Entity)node.refs[1];
         if(child.mode != 0) {
            Entity clone = cloneTransformTree(child, context);
            transform.refs[1] = clone;
                SceneState.setChanged(true, transform);
            }

         result = transform;
      }

      return result;
   }

    /**
     * Fills a skeleton's node array (refs[1]) with the nodes of its tree in the order buildGroups
     * walks them, and returns a copy of the tree as read: the rest pose that a skinned mesh copies
     * back into the tree before it builds its groups.
     */
    private static Entity linkChild(Entity root, Entity skeleton) {
        listNodes(root, 0, skeleton);
        return cloneTransformTree(root, skeleton);
    }

    /**
     * Stores node at index of the skeleton's node array and its live descendants after it;
     * returns the next free index.
     */
    private static int listNodes(Entity node, int index, Entity skeleton) {
        ((Entity[])skeleton.refs[1])[index++] = node;
        if(node instanceof Entity && ActionHandler.isAncestor(node.kind, (short)107)) {
            for(int i = 0; i < ActionHandler.getSize((Entity)node.refs[1]); i++) {
                Entity child = EntityTicker.childAt(i, node);
                if(child.mode != 0) {
                    index = listNodes(child, index, skeleton);
                }
            }
        } else if(node instanceof Entity && ActionHandler.isAncestor(node.kind, (short)187)) {
            Entity child = (Entity)node.refs[1];
            if(child.mode != 0) {
                index = listNodes(child, index, skeleton);
            }
        }

        return index;
    }

    /**
     * Sets an M3G group's transform from a node, converting 16.16 to float. It handles translation
     * (kind 12), orientation as an angle in degrees plus an axis (kind 99), or scale (kind 241);
     * the first kind that matches is used.
     */
    public static void applyTransform(Entity node, Group group, Entity context) {
        if(ActionHandler.isAncestor(node.kind, (short)12)) {
         Entity translation = new Entity(ActionHandler.translationOf(node), 58);
         group
               .setTranslation((float)translation.values[0] / 65536, (float)translation.values[1] / 65536, (float)translation.values[2] / 65536);
         return;
      }

        if(ActionHandler.isAncestor(node.kind, (short)99)) {
         CollisionBody rotation = new CollisionBody(SceneState.rotationOf(node));
         Entity axis = new Entity(58);
         group
               .setOrientation((float)ActionHandler.toDegrees(16, EntityTicker.toAxisAngle(axis, 16, rotation)) / 65536, (float)axis.values[0] / 65536,
               (float)axis.values[1] / 65536, (float)axis.values[2] / 65536);
         return;
      }

        if(ActionHandler.isAncestor(node.kind, (short)241)) {
         Entity scale = new Entity((Entity)node.refs[2], 58);
         group
               .setScale((float)scale.values[0] / 65536, (float)scale.values[1] / 65536, (float)scale.values[2] / 65536);
      }
   }

   // Clears the stored value unless one of the owned items is in the product list.
   public static void checkProducts(int value, Entity store) {
      store.values[4] = value;
      if(ActionHandler.isActive(store)) {
         if((SceneState[])store.refs[2] == null) {
                // The product list comes from the application property MG_PRODUCTS,
                // comma-separated, and is kept in refs[2]. When that property has no content,
                // refs[2] stays null, so the property is read again on each call and nothing
                // matches.
                SceneState products = new SceneState(SceneState.fromAppProperty(fromString("MG_PRODUCTS")));
            int productCount = 0;
            if(hasContent(products)) {
               SceneState separator = new SceneState(stringOf(","));
               Entity tokenizer = new Entity(products, separator, 248);
               SceneState[] list = CollisionBody.split(tokenizer, productCount = countTokens(tokenizer), store);
               store.refs[2] = list;
            }

            store.values[2] = productCount;
         }

         if((SceneState[])store.refs[3] == null) {
                SceneState owned = (SceneState)readFromArray(0, (Entity)((Entity)store.refs[0]).refs[0]);
            SceneState separator = new SceneState(stringOf(","));
            Entity tokenizer = new Entity(owned, separator, 248);
            int tokens = countTokens(tokenizer);
            store.values[3] = tokens;
            SceneState[] list = CollisionBody.split(tokenizer, store.values[3], store);
            store.refs[3] = list;
         }

         int found;
         search: {
            if(store.values[2] > 0) {
               // The owned items (refs[3], read once from the first entry of the owner's table)
               // are compared by text with each product, and a single match keeps the stored
               // value.
               for(int i = 0; i < store.values[3]; i++) {
                  SceneState item = ((SceneState[])store.refs[3])[i];
                  for(int j = 0; j < store.values[2]; j++) {
                     if(EntityTicker.equalsText(((SceneState[])store.refs[2])[j], item)) {
                        found = 1;
                        break search;
                     }
                  }
               }
            }

            found = 0;
         }

         if(found == 0) {
            store.values[4] = 0;
         }
      }
   }

   /**
    * Puts a session back to its starting state: mode 0, slot 0 off, values 1 to 7 reset (values[2]
    * to 3, values[6] to -1), empty text, a fresh kind-4 record, three zero ints, every flag false
    * and the four choices at -1.
    */
   public static void resetSession(Entity session) {
      session.mode = 0;
      EntityTicker.setSlot(0, false, session);
      session.values[2] = 3;
      session.values[7] = 0;
      session.values[1] = 0;
      session.values[5] = 0;
      session.values[3] = 0;
      session.values[4] = 0;
      session.values[6] = -1;
        SceneState.copyInto(new SceneState(), (SceneState)session.refs[3]);
      session.refs[1] = null;
      session.refs[1] = null;
      Entity list = new Entity(4);
      session.refs[1] = list;
      for(int i = 0; i < 3; i++) {
         ((int[])((Entity)session.refs[2]).refs[0])[i] = 0;
      }

      for(int i = 0; i < ((boolean[])session.refs[0]).length; i++) {
         ((boolean[])session.refs[0])[i] = false;
      }

      for(int i = 0; i < 4; i++) {
         ((int[])session.refs[4])[i] = -1;
      }
   }

   /**
    * Moves the marker (toggle 28) to the camera. The marker's child takes the camera's combined
    * rotation. Its position is the x and z of the first node of refs[8] at height 2327, pushed
    * along the camera's refs[3] direction by values[0] + 2327.
    */
   public static void alignCamera(Entity scene) {
      Entity camera = (Entity)((Entity)((Entity)scene.refs[13]).refs[3]).refs[0];
      Entity marker = ((Entity[])scene.refs[36])[28];
      Entity markerChild = (Entity)((Entity[])scene.refs[36])[28].refs[1];
      int x = ActionHandler.translationOf(((Entity[])scene.refs[8])[0]).values[0];
      int z = ActionHandler.translationOf(((Entity[])scene.refs[8])[0]).values[2];
      EntityTicker.prepare(0, camera);
      CollisionBody base = (CollisionBody)camera.refs[1];
      CollisionBody local = (CollisionBody)camera.refs[2];
        CollisionBody combined = obtainHandle();
      ActionHandler.multiply(combined, local, base);
      copyTransform(combined, markerChild);
      Entity position = new Entity(x, 2327, z, 58);
        CollisionBody.store(EntityTicker.addPoints(ActionHandler.scale(camera.values[0] + 2327, 16, (Entity)camera.refs[3]), position), position);
        SceneState.setTranslation(position, marker);
        EntityTicker.refresh(scene);
    }

    /**
     * Gives the two buttons of a dialog (kind 168 or 92, set up by ActionHandler.setDimensions)
     * their commands, as SceneState.layoutChildren does for its box and radio children: the first
     * item of the shown panel takes ints[11] (the confirm command, -22 or -23 for the store), the
     * second ints[9] (-97, back). Other pages are left as they are.
     */
    public static void fillDialog(Entity dialog, Entity panel) {
        if (dialog.kind != 168 && dialog.kind != 92) {
            return;
        }
        int button = 0;
        for (Entity child = (Entity) panel.refs[3]; child != null; child = (Entity) child.refs[0]) {
            if (child.kind == 67 && button < 2) {
                child.shorts[4] = (short) (button == 0 ? dialog.ints[11] : dialog.ints[9]);
                button++;
            }
        }
    }

   /**
    * Makes the action for a menu id. -16 and -17 build records, and -15 builds the same as -17.
    * -20 and -21 build a confirm dialog (kind 168) whose confirm command is -22 or -23 and whose
    * back command is -97. -22 and -23 open an address from the application properties and exit,
    * returning null, or return an error action (-103) when the address cannot be opened. Any other
    * id gives null.
    */
   public static Entity createAction(int id, Entity context) {
      Entity action = null;
      Entity config = (Entity)((Entity)SceneState.current().refs[9]).refs[15];
      if(id == -16) {
         Entity created = new Entity(201);
         action = created;
         CollisionBody.configure(20, 1802295, 20, 21, 0, 7, -97, 6, created);
      } else if(id != -20 && id != -21) {
         if(id == -17) {
            Entity created = new Entity(43);
            action = created;
            SceneState.initEffect(21, 2424906, created);
            SceneState.addEffect(new Entity(132), created);
         } else if(id == -15) {
            action = createAction(-17, context);
         } else if(id == -22) {
            SceneState prefix = (SceneState)config.refs[1];
            SceneState key = stringOf("MG_BUYURI_");
                // The property name is the key followed by the store id from the config, since
                // appendBytes adds the prefix's bytes after MG_BUYURI_ or MG_CATURI_.
                SceneState uri = new SceneState(SceneState.appendBytes(prefix.data, key));
            thesimspool pool = SceneState.midlet;
            if(!tryOpen(ActionHandler.asString(uri), true, pool)) {
               action = CollisionBody.errorAction(-103, context);
            }
         } else if(id == -23) {
            SceneState prefix = (SceneState)config.refs[1];
            SceneState key = stringOf("MG_CATURI_");
                SceneState uri = new SceneState(SceneState.appendBytes(prefix.data, key));
                thesimspool pool = SceneState.midlet;
                if(!launchBrowser(ActionHandler.toStringFromBytes(uri), true, pool)) {
               action = CollisionBody.errorAction(-103, context);
            }
         }
      } else {
         int target = -22;
         if(id == -21) {
            target = -23;
         }

         Entity created = new Entity(168);
         action = created;
            ActionHandler.setDimensions(22, 1835064, target, -97, 14, created);
        }

      return action;
   }

   /**
    * Builds M3G groups for a skeleton subtree. The node's place in the node array is mapped to a
    * group index in scene.refs[13]. A new group is made only when none is passed in. A group
    * node's live children each start a new group under it at the next index, and its other
    * children are added as scene nodes. A transform node sets its group's transform and passes the
    * same group and index on to its live child. Returns the highest index used.
    */
   private static int buildGroups(Entity node, Entity source, Group parentGroup, Group currentGroup, int index, Entity scene) {
      int lastIndex = index;
      int total = ActionHandler.countOf((Entity)scene.refs[8]);
      int position = -1;
      for(int i = 0; i < total; i++) {
         if(node == ((Entity[])source.refs[1])[i]) {
            position = i;
         }
      }

      ((short[])scene.refs[13])[position] = (short)index;
      Group group = currentGroup;
      if(currentGroup == null) {
         Group created = new Group();
         group = created;
         ((Group[])scene.refs[11])[index] = created;
         if(parentGroup != null) {
            parentGroup.addChild(created);
         }
      }

        if(node instanceof Entity && ActionHandler.isAncestor(node.kind, (short)107)) {
         int children = ActionHandler.count((Entity)node.refs[1]);
         for(int i = 0; i < children; i++) {
            Entity child = EntityTicker.childAt(i, node);
            if(child.mode != 0) {
               lastIndex = buildGroups(child, source, group, null, lastIndex + 1, scene);
            } else {
               group.addChild(ActionHandler.nodeOf(child));
            }
         }
        } else if(node instanceof Entity && ActionHandler.isAncestor(node.kind, (short)187)) {
         applyTransform(node, group, scene);
         Entity child = (Entity)node.refs[1];
         if(child.mode != 0) {
            lastIndex = buildGroups(child, source, parentGroup, group, index, scene);
         } else {
                group.addChild(ActionHandler.buildNode(child));
            }
        }

      return lastIndex;
   }

   public static void selectTab(int tab, ActionHandler handler, Entity panel) {
      if(tab != panel.values[0]) {
         boolean opened;
         if(tab != -1 && handler == null) {
            opened = true;
         } else {
            opened = false;
         }

         for(int i = 0; i < 2; i++) {
            boolean shown;
            if(tab != i && tab != 2) {
               shown = false;
            } else {
               shown = true;
            }

            ActionHandler.setVisible(shown, ((Entity[])panel.refs[2])[i]);
            Entity inactive = ((Entity[])panel.refs[1])[i];
            boolean hidden;
            if(!shown) {
               hidden = true;
            } else {
               hidden = false;
            }

            ActionHandler.setVisible(hidden, inactive);
         }

         boolean shown;
         if(tab == 2) {
            shown = true;
         } else {
            shown = false;
         }

         ActionHandler.setVisible(shown, ((Entity[])panel.refs[2])[3]);
         Entity inactive = ((Entity[])panel.refs[1])[3];
         boolean hidden;
         if(!shown) {
            hidden = true;
         } else {
            hidden = false;
         }

         ActionHandler.setVisible(hidden, inactive);
         Entity content = (Entity)panel.refs[0];
         boolean visible;
         if(tab != -1) {
            visible = true;
         } else {
            visible = false;
         }

         ActionHandler.setVisible(visible, content);
            ActionHandler.attachTable(handler, (Entity)panel.refs[3]);
         if(opened && ((Entity)panel.refs[4]).enabled != 0) {
            SceneState.reset((Entity)panel.refs[4]);
         }

            setEnabled(opened, (Entity)panel.refs[4]);
         panel.values[0] = tab;
      }
   }

   public static void setActiveRecursive(boolean active, Entity node) {
      short kind = node.kind;
      if(kind != 82) {
         if(kind != 177 && kind != 66 && kind != 108 && kind != 225 && kind != 73) {
                setEnabled(active, node);
            for(Entity child = (Entity)node.refs[3]; child != null; child = (Entity)child.refs[0]) {
               setActiveRecursive(active, child);
            }

            int flag;
            if(active) {
               flag = 1;
            } else {
               flag = 0;
            }

                SceneState.routeEvent(node, -122, flag, node);
            return;
         }

            setEnabled(active, node);
         return;
      }

        Entity registry = SceneState.drawContext;
      if(active) {
         int i = 0;
         while(true) {
                if(i >= registry.shorts[2]) {
                    Entity[] entries = (Entity[])registry.refs[1];
                    short size = registry.shorts[2];
                    registry.shorts[2] = (short)(size + 1);
               entries[size] = node;
               break;
            }

            if(((Entity[])registry.refs[1])[i] == node) {
               break;
            }

            i++;
         }
      } else {
         int found = 0;
            for(int i = 0; i < registry.shorts[2]; i++) {
            if(found != 0) {
               ((Entity[])registry.refs[1])[i - 1] = ((Entity[])registry.refs[1])[i];
            } else if(((Entity[])registry.refs[1])[i] == node) {
               found = 1;
            }
         }

         if(found != 0) {
            Entity[] entries = (Entity[])registry.refs[1];
                short[] sizes = registry.shorts;
                short size = (short)(registry.shorts[2] - 1);
            sizes[2] = size;
            entries[size] = null;
         }
      }

        setEnabled(active, node);
    }

    public static void copyTransformTree(Entity source, Entity target, Entity context) {
      if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)107)) {
         int nextIndex = 0;
         for(int i = 0; i < ActionHandler.count((Entity)source.refs[1]); i++) {
            Entity child = EntityTicker.childAt(i, source);
            if(child.mode != 0) {
               Entity match;
               for(match = null; match == null || match.mode == 0; match = EntityTicker.childAt(nextIndex++, target)) {}
               copyTransformTree(child, match, context);
            }
         }

         return;
      }

      if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)187)) {
         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)12)) {
            SceneState.setTranslation(ActionHandler.translationOf(source), target);
         }

         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)99)) {
            copyTransform(SceneState.rotationOf(source), target);
         }

         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)241)) {
            copyScale((Entity)source.refs[2], target);
         }

         copyTransformTree((Entity)source.refs[1], (Entity)target.refs[1], context);
      }
   }

   public static void disposeBuffers(Entity entity) {
      if(entity.refs[5] != null) {
         ActionHandler.attachToRoot((Entity)entity.refs[5]);
      }

      ((Entity)entity.refs[4]).refs[0] = null;
      ((Entity)entity.refs[3]).refs[0] = null;
      if(entity.refs[6] != null) {
         EntityTicker.reparent(null, (Entity)entity.refs[6]);
         entity.refs[6] = null;
      }

      Entity scene = SceneState.current();
      if(entity.refs[2] != null) {
         CollisionBody.detach((Entity)entity.refs[1], (Entity)((Entity)scene.refs[9]).refs[7]);
         entity.refs[1] = null;
         entity.refs[2] = null;
      }

      Entity[] buffers = (Entity[])((Entity)scene.refs[9]).refs[14];
      for(int i = 0; i < 6; i++) {
         if(buffers[i] != null) {
                SceneState.release(buffers[i]);
            }
        }
    }

   public static void placeItem(int row, int col, int angle, int distance, boolean first, boolean second, Entity t) {
      MapCell cell = ((MapCell[])t.refs[0])[col];
      int x = cell.posX;
        long cos = ActionHandler.fixedCosine(16, angle);
        int radius = 4653 + distance;
        ActionHandler.setDimensions(row, x + (int)(cos * radius >> 16), cell.offsetX + (int)((long)CollisionBody.sine(16, angle) * radius >> 16), first ? 1 : 0, second ? 1 : 0, t);
    }

   public static void copyTransform(CollisionBody t, Entity e) {
      short kind = e.kind;
      CollisionBody target;
      CollisionBody identity;
      switch(kind) {
      case 99:
         target = (CollisionBody)e.refs[2];
            target.w = t.w;
            target.x = t.x;
            target.y = t.y;
            target.z = t.z;
         target = (CollisionBody)e.refs[2];
         identity = identityRotation();
         int isIdentity;
            if(target.w == identity.w && target.x == identity.x && target.y == identity.y && target.z == identity.z) {
            isIdentity = 1;
         } else {
            isIdentity = 0;
         }

            e.stateCode = (short)isIdentity;
         e.dirty = 1;
         break;
      case 192:
         copyTransform(t, (Entity)e.refs[3]);
         break;
      default:
         target = (CollisionBody)e.refs[1];
            target.w = t.w;
            target.x = t.x;
            target.y = t.y;
            target.z = t.z;
        }

    }

    /** Same as obtainHandle. */
    public static CollisionBody createTransform() {
        return obtainHandle();
    }

    /**
     * Returns the next scratch quaternion of the shared ring SceneState.slots (created by
     * createHandles(50)); SceneState.lastIndex is the ring position. A handle stays valid until
     * the ring comes round to it again.
     */
    public static CollisionBody obtainHandle() {
        SceneState.lastIndex = (SceneState.lastIndex + 1) % SceneState.slots.length;
        return SceneState.slots[SceneState.lastIndex];
    }

    /**
     * Writes a boolean to the stream as one byte, 1 for true and 0 for false, as
     * SceneState.readBoolean reads it back.
     */
    public static void writeBoolean(boolean value, Entity stream) {
        ActionHandler.writeByte((byte) (value ? 1 : 0), stream);
    }

    /**
     * Returns the three values as an int array.
     */
    public static int[] makeIntTriple(int first, int second, int third) {
        int[] triple = new int[3];
        triple[0] = first;
        triple[1] = second;
        triple[2] = third;
        return triple;
    }

    /**
     * Tells whether the text holds at least one byte before its terminating zero.
     */
    private static boolean hasContent(SceneState text) {
        return cStringLength(text.data) > 0;
    }

    /**
     * Position of the default view pose (kind 130) that SceneState.initDefaults builds: the
     * origin, as a pooled kind-58 vector.
     */
    public static Entity defaultPosition() {
        return createEmpty();
    }

    /**
     * Rotation of the default view pose that SceneState.initDefaults builds: the identity.
     */
    public static CollisionBody defaultRotation() {
        return createIdentity();
    }

    /**
     * Builds the hub of the main screen (refs[9]) with the records its users read, and queues
     * the loader of the first package on the pending loads (rootNode.refs[3]) that the run loop
     * works through, one step a frame. SceneState.setupScreen calls it before it fills in the
     * rest of the screen.
     */
    public static void initScreen(Entity screen) {
        Entity hub = newHubRecord();
        screen.refs[9] = hub;
        // Mode manager: no mode chosen yet (-1), and its per-slot entities and values reach
        // slot 14.
        Entity modes = new Entity(205);
        modes.ints[0] = -1;
        modes.refs[2] = new Entity[15];
        modes.refs[3] = new int[15];
        hub.refs[0] = modes;
        // Typed-digit buffer and the table of the 17 digit codes, which SceneState.loadCodes
        // fills from data.
        hub.refs[2] = newHubRecord();
        // The timer that holding the digit 0 starts (SceneState's key-7 branch; EntityTicker.tick
        // kind 18): it switches the matcher on.
        ((Entity) hub.refs[2]).refs[0] = newHubRecord();
        hub.refs[3] = new Entity[17];
        // Party channel with its playback record, which releaseChannel updates on exit, and its
        // three saved blocks (kind 175, refs[4]), none holding data (bit 0x8000000 of ints[1]),
        // whose third the command switch's -112 reads.
        Entity party = newHubRecord();
        party.refs[0] = newHubRecord();
        party.refs[4] = new Entity[] { new Entity(175), new Entity(175), new Entity(175) };
        hub.refs[4] = party;
        // Animation tables of 50 and 16 entries, left cleared.
        Entity animations = newHubRecord();
        animations.refs[8] = new int[50];
        animations.refs[9] = new int[50];
        animations.refs[12] = new int[16];
        animations.refs[13] = new int[16];
        clearTables(animations);
        // What a pause shows and hides (SceneState.setEnabled), as the end of a match does.
        animations.refs[3] = newHubRecord();
        hub.refs[5] = animations;
        // Command target: the top of the handler chain (no parent in refs[1]), whose commands
        // executeCommand's switch takes; the codes it does not take go on to
        // EntityTicker.handleCommand, which opens the screen of a command. Commands 21 and 22 give
        // the front entry of its list (refs[0], ActionHandler.widgetOf: the entries in refs[4],
        // their count in ints[1]) a type.
        Entity target = newHubRecord();
        Entity entries = newHubRecord();
        entries.refs[4] = new Entity[] { newHubRecord() };
        entries.ints[1] = 1;
        target.refs[0] = entries;
        hub.refs[6] = target;
        hub.refs[7] = createCatalog();
        // Holder of the current match; before one runs it keeps a plain record, where the mode of
        // the next match is chosen (CollisionBody.setMode).
        hub.refs[8] = new Entity(105);
        ((Entity) hub.refs[8]).refs[0] = new Entity(1);
        // Progress table (kind 68): seven int[12] columns, the three last choices (-1, none) and a
        // 3 by 3 table.
        Entity progress = new Entity(68);
        for (int i = 0; i < 7; i++) {
            progress.refs[i] = new int[12];
        }
        progress.refs[7] = new int[] { -1, -1, -1 };
        progress.refs[8] = new int[3][3];
        hub.refs[9] = progress;
        hub.refs[11] = newHubRecord();
        // Sound settings, off, with the sound package's loader as the sound list and the audio
        // state's channel.
        Entity audio = newHubRecord();
        audio.refs[0] = ((EntityTicker[]) SceneState.getState().refs[1])[0];
        audio.refs[1] = findById(1 << 16, (Entity) hub.refs[7]).refs[0];
        hub.refs[13] = audio;
        hub.refs[14] = new Entity[6];
        // Config (kind 203, the settings record the save reads and writes): the settings ints and
        // the store id text.
        Entity config = new Entity(203);
        config.refs[1] = new SceneState();
        hub.refs[15] = config;
        hub.refs[16] = newHubRecord();
        hub.refs[19] = newHubRecord();
        // Roster: a catalog (kind 159, which SceneState.refreshSkin loads from) of the
        // characters, ids 0 to 6 (the highest the command switch's 23 names), none loaded
        // (pending); the players' slots, each a character id (ints[0]), refs[1] paired with
        // refs[4][0] and refs[3] with refs[4][1], and the slot a character's id keeps its player
        // in (refs[5], ActionHandler.replaceChild); and the current player's profile (kind 251,
        // not flagged), which CollisionBody.isCurrentFlagged reads, with the last step open in
        // each of its four modes (refs[4]), which the typed codes 199 and 163 set and advance to.
        Entity roster = new Entity(159);
        Entity characters = new Entity(0);
        characters.refs[0] = new Vector();
        for (int id = 0; id < 7; id++) {
            Entity character = new Entity(218);
            character.ints[0] = id;
            character.pending = 1;
            ((Vector) characters.refs[0]).addElement(character);
        }
        roster.refs[0] = characters;
        roster.refs[1] = newHubRecord();
        roster.refs[3] = newHubRecord();
        roster.refs[4] = new Entity[] { newHubRecord(), newHubRecord() };
        roster.refs[5] = new Entity[7];
        Entity profile = new Entity(251);
        profile.refs[4] = new int[4];
        roster.refs[2] = profile;
        hub.refs[21] = roster;
        hub.refs[22] = newHubRecord();
    }

    /**
     * Entry 0 of the screen's object catalog (hub refs[7]): the package the first screen shows.
     */
    public static Entity firstEntry(Entity screen) {
        Entity catalog = (Entity) ((Entity) screen.refs[9]).refs[7];
        return ActionHandler.getElement(0, (Entity) catalog.refs[0]);
    }

    /**
     * A record of the hub whose kind no code reads.
     */
    private static Entity newHubRecord() {
        return new Entity(18);
    }

    /**
     * Builds the object catalog (kind 159): in refs[0], the list (kind 0) that findById searches,
     * with one entry (kind 218) for each package of the data resource, whose id (ints[0]) is the
     * package number in the high half of a packed id and whose refs[0] is the package's loader (kind 85), put on the pending loads. The loaders share
     * one source: the resource's segmented stream (one segment without end), its base name and
     * the package offsets, which the resource's package table gives (a count, then an int offset
     * for each package).
     */
    private static Entity createCatalog() {
        Entity source = newHubRecord();
        source.refs[1] = fromString("/data");
        Entity stream = new Entity(190);
        stream.refs[0] = new byte[1];
        stream.refs[1] = source.refs[1];
        stream.ints[1] = Integer.MAX_VALUE;
        stream.ints[3] = Integer.MAX_VALUE;
        source.refs[0] = stream;
        openResource(0, stream);
        int[] offsets = new int[EntityTicker.readCount(stream)];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = EntityTicker.readInt(stream);
        }
        source.refs[2] = offsets;
        Entity entries = new Entity(0);
        for (int i = 0; i < offsets.length; i++) {
            Entity loader = new Entity(85);
            loader.refs[0] = source;
            loader.flag2 = (short) i;
            loader.stage = 1;
            Entity entry = new Entity(218);
            entry.ints[0] = i << 16;
            entry.refs[0] = loader;
            CollisionBody.addElement(entry, entries);
            ((Vector) SceneState.rootNode.refs[3]).addElement(loader);
        }
        Entity catalog = new Entity(159);
        catalog.refs[0] = entries;
        return catalog;
    }

    /**
     * Moves a kind-142 blit cursor from the end of a row to the start of the next. The context
     * (refs[0]) gives the row width ([2] of the short[] in its refs[3]), the target row length
     * and the source row width. The target index (ints[0]) skips what is left of the target row;
     * the source index (ints[3]) does the same when the source runs forward (context ints[2]
     * 65536, as SceneState.incrementCount steps it) and goes back to the next row's right end
     * when it runs backward.
     */
    public static void nextRow(Entity cursor) {
        Entity context = (Entity) cursor.refs[0];
        int span = ((short[]) context.refs[3])[2];
        cursor.ints[0] += context.rowLength - span;
        if (context.ints[2] == 65536) {
            cursor.ints[3] += context.width - span;
        } else {
            cursor.ints[3] += context.width + span;
        }
    }

    /** Same as readFromArray: entry i of the table in refs[3], or the next one (ints[1]) for -1. */
    public static Object readToken(int i, Entity entity) {
        return readFromArray(i, entity);
    }

    /** Same as readFromArray; the entry is a vector record. */
    public static Entity readVectorAt(int i, Entity entity) {
        return (Entity) readFromArray(i, entity);
    }

    /**
     * Fills a new kind-17 sound clip with the sound bytes of the source (refs[0]), which
     * ActionHandler.createPlayer plays with the MIME type in the clip's refs[1].
     */
    public static void initState(Entity source, Entity clip) {
        clip.refs[0] = (byte[]) source.refs[0];
    }

    /** First item of a list record: entry 0 of the Entity array in refs[4] (ActionHandler.getTail gives the last). */
    public static Entity getHead(Entity list) {
        return ((Entity[]) list.refs[4])[0];
    }

    /**
     * Closes a saved block: a kind-175 block buffer is marked as holding data, as applyFlags; a
     * record stream (kind 71) keeps its position in ints[1] and has no flags to mark.
     */
    public static void endBlock(boolean onOff, Entity stream) {
        if (stream.kind == 175) {
            applyFlags(onOff, stream);
        }
    }

    /** Readiness of a scene set up by SceneState.initDefaults: as isLinkedActive (its pose in refs[24]). */
    public static boolean isSceneReady(Entity entity) {
        return isLinkedActive(entity);
    }

    /** Readiness of a prepared page: as areMembersReady (refs[2] and the six party members). */
    public static boolean isPageReady(Entity entity) {
        return areMembersReady(entity);
    }

    /** Whether the animation child (refs[4]) has loaded: as isLinkedReady. */
    public static boolean checkReady(Entity entity) {
        return isLinkedReady(entity);
    }

    /** Whether the message child (refs[12]) has loaded, or none is needed: as isActiveOrReady. */
    public static boolean areMessagesReady(Entity entity) {
        return isActiveOrReady(entity);
    }

    /** Whether the animation child (refs[4]) is there, as SceneState.initObject loads it. */
    public static boolean hasAnimation(Entity entity) {
        return entity.refs[4] != null;
    }

    /** Whether the message child (refs[12]) is there, as SceneState.initObject loads it. */
    public static boolean hasMessages(Entity entity) {
        return entity.refs[12] != null;
    }

    /** Id of the message package of character index; same as valueForIndex. */
    public static int messageId(int index) {
        return valueForIndex(index);
    }

    /** Whether a member is still in use (not released): as hasTarget. */
    public static boolean isAlive(Entity entity) {
        return hasTarget(entity);
    }

    /** Clears the HUD: its toggles 20 to 27 go off, as setAllToggles(false). */
    public static void clearHud(Entity hud) {
        setAllToggles(false, hud);
    }

    /** Switches the first HUD panel on or off; same as loadTables. */
    public static void setActive(boolean on, Entity hud) {
        loadTables(on, hud);
    }

    /** Places the marker (toggle 28) and the camera after the prompt is shown; same as alignCamera. */
    public static void commit(Entity hud) {
        alignCamera(hud);
    }

    /**
     * Locks or unlocks the HUD: bit 4 of stateFlags, which SceneState.isLocked tests before a
     * dialog acts on a key.
     */
    public static void setHudLocked(boolean locked, Entity hud) {
        hud.stateFlags = (short) CollisionBody.withFlag(hud.stateFlags, locked, 4);
    }

    /** Lets the HUD take keys again, or not: the opposite of setHudLocked. */
    public static void setHudEnabled(boolean enabled, Entity hud) {
        setHudLocked(!enabled, hud);
    }

    /** Same as setHudLocked. */
    public static void setDisabled(boolean disabled, Entity hud) {
        setHudLocked(disabled, hud);
    }

    /**
     * Puts the shot of the actor back to none: the aim offset (ints[1]) and the spin (ints[2]),
     * which a break shot randomises.
     */
    public static void resetPose(Entity actor) {
        actor.ints[1] = 0;
        actor.ints[2] = 0;
    }

    /** Same as SceneState.reset. */
    public static void reset(Entity node) {
        SceneState.reset(node);
    }

    /** Same as SceneState.clearChild: the child in refs[0] is released and dropped. */
    public static void clearChild(Entity entity) {
        SceneState.clearChild(entity);
    }

    /**
     * Reads the common widget fields of an image or tile widget (kinds 66 and 73, through
     * SceneState.loadFlags): position, size and flag byte, as readHeader.
     */
    public static void copyBase(Entity stream, Entity target) {
        readHeader(stream, target);
    }

    /** Gives the node fresh cells; same as allocateBuffer. */
    public static void resetCells(Entity entity) {
        allocateBuffer(entity);
    }

    /** Relinks the optional tree and the list of a world view; same as propagateChildren. */
    public static void refreshState(Entity entity) {
        propagateChildren(entity);
    }

    /** Removes every running animation; same as removeAllChildren. */
    public static void removeAnimations(Entity entity) {
        removeAllChildren(entity);
    }

    /** Tells a node that was just reset that it changed, through EntityTicker.dispatchKind. */
    public static void refreshCell(Entity entity) {
        EntityTicker.dispatchKind(entity);
    }

    /** Attaches a button to its look, entry index of the table; same as attachAt. */
    public static void attachLook(Entity owner, int index, Entity entity) {
        attachAt(owner, index, entity);
    }

    /** Selects entry index of a table and tells it when notify is set, as EntityTicker.select. */
    public static void setupTable(int index, boolean notify, Entity table) {
        EntityTicker.select(index, notify, table);
    }

    /** The widget that has the focus: the screen's refs[4]. */
    public static Entity current() {
        return (Entity) SceneState.getRoot().refs[4];
    }

    /**
     * Moves the screen's focus (refs[4]) onto the entity, or off it to its parent when focused is
     * clear; SceneState.walk sends -128 with 0 to the widgets left and with 1 to those entered.
     */
    public static void setFocus(boolean focused, Entity entity) {
        Entity screen = SceneState.getRoot();
        Entity from = (Entity) screen.refs[4];
        Entity to = entity;
        if (!focused) {
            to = SceneState.getTarget(entity);
            if (to == null) {
                to = screen;
            }
        }
        SceneState.walk(from, to, depthOf(to) - depthOf(from));
        screen.refs[4] = to;
    }

    /** Number of parents above the node (SceneState.getTarget). */
    private static int depthOf(Entity node) {
        int depth = 0;
        for (Entity parent = SceneState.getTarget(node); parent != null; parent = SceneState.getTarget(parent)) {
            depth++;
        }
        return depth;
    }

    /** Takes everything off the screen's tick list (refs[6]) before the application exits. */
    public static void clearAll(Entity screen) {
        SceneState.releaseAll((Entity) screen.refs[6]);
    }

    /**
     * Forgets the saved part of a kind-117 record that SceneState.readNode restores: the loaded
     * mark f1, values[3] to [5], the flags x and h and the position in refs[3].
     */
    public static void destroy(Entity node) {
        node.f1 = 0;
        node.x = 0;
        node.h = 0;
        node.values[3] = 0;
        node.values[4] = 0;
        node.values[5] = 0;
        CollisionBody.assign(createEmpty(), (Entity) node.refs[3]);
    }

    /** Whether a control is moving: the speed of its mover (refs[3]) is not 0, so turn reverses it. */
    public static boolean isBusy(Entity control) {
        return SceneState.getActiveValue((Entity) control.refs[3]) != 0;
    }

    /** Whether an entity is hidden: value 0, which ActionHandler.setVisible writes. */
    public static boolean isHidden(Entity entity) {
        return entity.value == 0;
    }

    /** Whether the match is in a mode other than 0 (CollisionBody.setMode). */
    public static boolean isCompact(Entity editor) {
        return editor.mode != 0;
    }

    /** Whether a queue keeps only its latest entry in refs[2] instead of a chain: its mode is set. */
    public static boolean keepsLatest(Entity queue) {
        return queue.mode != 0;
    }

    /**
     * Vibrates the phone for duration milliseconds: a vibration record (kind 120), switched on
     * (changed), is triggered with it (ActionHandler.trigger).
     */
    public static void vibrate(int duration) {
        Entity vibration = new Entity(120);
        vibration.changed = 1;
        ActionHandler.trigger(duration, vibration);
    }

    /**
     * Same as findById.
     */
    public static Entity getSlotEntity(int id, Entity entity) {
        return findById(id, entity);
    }

    /**
     * Same as isFinished.
     */
    public static boolean isLocked(Entity entity) {
        return isFinished(entity);
    }

    /**
     * Same as cStringLength.
     */
    public static int length(byte[] s) {
        return cStringLength(s);
    }

    /**
     * Same as fromString.
     */
    public static SceneState propertyKey(String s) {
        return fromString(s);
    }

    /**
     * Same as refreshView.
     */
    public static void refreshHud(Entity e) {
        refreshView(e);
    }

    /**
     * Same as releaseSlot.
     */
    public static void refreshSlot(int i, Entity e) {
        releaseSlot(i, e);
    }

    /**
     * Same as setIdentity.
     */
    public static void resetMatrix(int shift, Entity matrix) {
        setIdentity(shift, matrix);
    }

    /**
     * Same as setToggle.
     */
    public static void setLayer(short id, boolean enabled, Entity entity) {
        setToggle(id, enabled, entity);
    }

    /**
     * Same as setValue.
     */
    public static void setOffset(int value, Entity entity) {
        setValue(value, entity);
    }

    /**
     * Same as launchBrowser.
     */
    public static boolean tryOpen(String key, boolean onExit, thesimspool midlet) {
        return launchBrowser(key, onExit, midlet);
    }
}
