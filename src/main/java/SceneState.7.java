/*
 * Builds text labels by joining byte strings, and keeps the static scene state that the rest of
 * the game shares: a pool of reusable nodes, scratch buffers, the M3G background and the root and
 * clip nodes. The static methods work on Entity records, which keep their state in plain arrays (e
 * for ints, j for object links, i for small flags) and tag their kind in k. The main paths are:
 * label assembly (buildLabel), a priority-ordered candidate list (insertCandidate), offscreen 3D
 * rendering (render), palette texture upload with colour keying and power-of-two padding
 * (loadTexture), and record-store buffers checked by CRC (openRecord). Several methods use shared
 * statics, so rootNode, clipNode, background, entities and shortBuffer must be set up before the
 * methods that read them run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

public final class SceneState {
    public static int lastIndex = -1;
    /**
     * Bytes of the label; appendBytes adds to the end of this array.
     */
    public byte[] data;
    public static Object lock;
    public static int budget;
    public static boolean enabled = true;
    public static int frameCount;
    public static int mode;


    public static thesimspool pool;
    public static int counter2;


    /**
     * Palette scratch buffer used while building a texture.
     */
    public static byte[] byteBuffer;
    /**
     * Pixel index scratch buffer used while building a texture.
     */
    public static byte[] auxBytes;

    /**
     * Pool of reusable nodes handed out by {@link #acquireNode(int, int, int)}.
     */
    public static Entity[] entities;
    /**
     * Index of the top free node in entities: acquireNode hands out entities[activeCount] and then
     * lowers it, and -1 means the pool is empty.
     */
    public static int activeCount;


    /**
     * Scratch buffer for texture dimensions.
     */
    public static short[] shortBuffer;
    public static short[] shortTable;
    public static float[] floatBuffer;
    public static short[] codeBuffer;
    public static int[] intBuffer;
    public static int[] dirtyFlags;
    public static int phase;
    /**
     * Pool of 50 collision body handles.
     */
    public static CollisionBody[] slots = MapCell.createHandles(50);
    /**
     * getState lazily hangs the shared state entity on this node's j[1], so this node must be set
     * first.
     */
    public static Entity rootNode;
    /**
     * render reuses this one Background for colour-only clears, so it must be created before the
     * first render.
     */
    public static Background background;
    public static Transform transform;
    public static Entity currentNode;
    /**
     * render takes the target width and height from this node's j[4] and uses it as the root for
     * attaching the scene.
     */
    public static Entity clipNode;


    /**
     * Builds a new label by appending strings from the SceneState[] table at entity.j[15]; the
     * choice of strings depends on the root value and level of entity.j[14]. Example: stats 1,
     * level 0, meta.e[0] 1 and root flag e[5] 0 appends the name string, then entry 23, then entry
     * 2.
     */
    public static SceneState buildLabel(Entity entity) {
        int stats = EntityTicker.getRootValue((Entity) entity.j[14]);
        int n1 = getLevel((Entity) entity.j[14]);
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
            if (n1 == 0 || n1 == 1) {
                int n2 = meta.e[0];
                int n3;
                if (n2 == 0) {
                    if (((Entity) CollisionBody.getRoot().j[2]).e[5] == 0) {
                        n3 = 3;
                    } else {
                        n3 = 35;
                    }
                } else if (n2 == 1) {
                    if (((Entity) CollisionBody.getRoot().j[2]).e[5] == 0) {
                        n3 = 2;
                    } else {
                        n3 = 34;
                    }
                } else {
                    n3 = 1;
                }
                appendBytes(((SceneState[]) entity.j[15])[n3].data, s);
            } else if (n1 == 2) {
                appendBytes(((SceneState[]) entity.j[15])[4].data, s);
                appendBytes(MapCell.fromString(" ").data, s);
                appendBytes(new SceneState(
                        ((Entity) ((Entity) entity.j[14]).j[6]).e[8]).data, s);
            } else {
                ((Entity) entity.j[18]).i[1] = 1;
                // Levels 4 to 15 map to entries 37 to 48, which is the level plus 33 (level 7
                // gives entry 40); level 3 and levels above 15 append nothing, though the flag on
                // j[18] is still set.
                switch (n1) {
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
                    CollisionBody.isDone(cellA) && ((MapCell) current.j[2] == cellA || (MapCell) current.j[1] == cellA) ||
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
        if ((Entity) node.j[7] != null && node.d != 0) {
            initBuffers((int[]) clipNode.j[4]);
            if ((ActionHandler) node.j[5] == null) {
                ActionHandler lg = new ActionHandler(1);
                node.j[5] = lg;
                EntityTicker.setLowBits(3072, (ActionHandler) node.j[5]);
                short id = CollisionBody.getHeight(node);
                // The buffer width is rounded up to an even number, so a height value of 37 gives
                // 38.
                if ((id & 1) == 1) {
                    id++;
                }
                ActionHandler lg1 = (ActionHandler) node.j[5];
                EntityTicker.setImageSize(id, getStepCount(node), lg1);
            }
            ActionHandler buffer = (ActionHandler) node.j[5];

            int[] array2 = initBuffers((int[]) clipNode.j[4]);
            Graphics3D g3d = Graphics3D.getInstance();
            Entity root = clipNode;
            // Both early exits happen before bindTarget, so no Graphics3D target is left bound.
            if (root == null) {
                return;
            }
            if ((Entity) node.j[10] == null) {
                return;
            }
            EntityTicker.attachChild(root, (Entity) node.j[10]);
            Graphics g2d = buffer.j.getGraphics();
            g2d.setClip(0, 0, array2[0], array2[1]);
            // The depth buffer is enabled only when root.f_2 is nonzero; every bindTarget here
            // must be paired with the releaseTarget at the end, or later renders fail.
            g3d.bindTarget(g2d, root.f_2 != 0, 0);
            if ((Entity) root.j[2] != null) {
                CollisionBody.clearScreen((Entity) root.j[2]);
            }
            // g_2 requests a single colour-only clear with the colour packed from root.j[5]; it is
            // reset afterwards, so later frames keep the previous contents until it is raised
            // again.
            if (root.g_2 != 0) {
                if ((Entity) root.j[2] != null) {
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
            CollisionBody.setBounds((short) 0, (short) 0, CollisionBody.getHeight(node), getStepCount(node), (short) 0, (short) 0, node);
            node.i[3] = 0;
            // With i[2] clear, node.j[10] is simply linked to j[7]; otherwise the node and body
            // are refreshed and the World at j[14] is attached for drawing.
            if (node.i[2] == 0) {
                ActionHandler.linkNodes((Entity) node.j[10], (Entity) node.j[7]);
            } else {
                refreshNode(node);
                MapCell.refreshBody(node);
                if ((Entity) node.j[7] != null) {
                    ((World) node.j[14]).addChild((Node) node.j[13]);
                }
                ActionHandler.attachWorld((World) node.j[14], (Entity) node.j[10]);
            }
            EntityTicker.releaseOwner(root);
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
    public static void setBits2(Entity owner, int value, Entity node) {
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
        MapCell otherCell = cell2.g_2;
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
                CollisionBody.copyTo(cell2, cell3, (MapCell) node.j[5], node);
                Entity root = (Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) getRoot().j[9]).j[8]).j[5];
                boolean outOfBounds = false;
                // The allowed rectangle is q in [e[5], e[3]] and A in [e[6], e[4]] of the primary
                // entity's j[5]; a value on an edge still counts as inside.
                if (((MapCell) node.j[5]).q < root.e[5]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).q > root.e[3]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).A < root.e[6]) {
                    outOfBounds = true;
                }
                if (!outOfBounds && ((MapCell) node.j[5]).A > root.e[4]) {
                    outOfBounds = true;
                }

                if (outOfBounds) {
                    isAvailable = false;
                } else {
                    int delta = MapCell.computeDelta(cell1, (MapCell) node.j[5], cell2, node);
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
                int delta = MapCell.computeDelta(cell1, cell2, cell3, node);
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
        int imageSize = 99;
        auxBytes = alpha;
        byteBuffer = rgb;
        // With flag 131072 set, the palette is widened from bpp to a_bpp bytes per entry with
        // alpha 255. The first entry that matches the key colour in texture.a is left as all zero
        // bytes, which makes it transparent; later matches stay opaque.
        if ((texture.b_2 & 131072) != 0) {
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
                if (!foundTransparent && red == ((byte) texture.a[0])
                        && green == ((byte) texture.a[1])
                        && blue == ((byte) texture.a[2])) {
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
            imageSize = 100;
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
            int delta = (texture.b_2 & 131072) != 0 ? 4 : 3;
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
            // padding index is set to the palette length in entries.
            if (transparentIndex == -1) {
                if ((byteBuffer.length / delta) == 256) {
                    transparentIndex = 0;
                } else {
                    byte[] tmp = new byte[byteBuffer.length];
                    for (int k = 0; k < byteBuffer.length; k++) {
                        tmp[k] = byteBuffer[k];
                    }
                    transparentIndex = byteBuffer.length / delta;
                    byteBuffer = tmp;
                }
            }
            // Pixels are copied row by row from the bottom up, so the source image sits at the
            // bottom-left of the larger image. Example: a 5x3 image padded to 8x4 keeps its 3 rows
            // at the bottom with 3 padding columns on each, and the top row is all padding.
            if (width != resized[0] || height != resized[1]) {
                byte[] padded = new byte[resized[0] * resized[1]];
                int row = (resized[1] - 1) * resized[0];
                int sourceRow = (texture.i - 1) * width;
                for (int y = 0; y < resized[1]; y++) {
                    if (y >= resized[1] - texture.i) {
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

        texture.c_2 = width;
        texture.i = height;
        // The scratch arrays are cleared after the Image2D is built, so the statics do not keep
        // pixel data alive between calls.
        texture.k = new Image2D(imageSize, shortBuffer[0], shortBuffer[1], auxBytes, byteBuffer);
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
        node.e[3] = -1;
        SceneState lb = new SceneState(name);
        node.j[2] = lb;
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
                        node.e[1] = ActionHandler.getSize4();
                        // Data longer than the header is checked with a CRC32 over the bytes after
                        // the header, compared with the int read at offset 0; the position is then
                        // set back to the end of the header, and f_2 is 1 only when they match.
                        if (node.e[3] > ActionHandler.getSize4()) {
                            long crc = EntityTicker.computeCrc32((byte[]) node.j[0], ActionHandler.getSize4(),
                                    node.e[2] - ActionHandler.getSize4());
                            int intCrc = (int) crc;
                            node.e[1] = 0;
                            int expected = EntityTicker.readInt(node);
                            node.e[1] = ActionHandler.getSize4();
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
                int headerOffset = ActionHandler.getSize4();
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
     * Sets up bounds and the e[16]/e[17] pair for a mode: type 0 derives e[16] from sineApprox and
     * paletteValue, and type 1 uses fixed values. Only type 0 also sets b_2; other types change
     * nothing.
     */
    public static void initMode(byte type, Entity node) {
        if (type == 0) {
            int denominator = (int) (((long) 19661 << 16) / EntityTicker.sineApprox(16, (int) (((long) 393216 * 393216 >> 16) + 5898)));
            int zOffset = EntityTicker.paletteValue(16, denominator);
            node.e[17] = 19661;
            node.e[16] = -zOffset;
            Entity minPoint = new Entity(ActionHandler.getOwner((Entity) node.j[37]), 58);
            Entity maxPoint = new Entity(ActionHandler.getOwner((Entity) node.j[36]), 58);
            // The minimum corner goes to node.j[10] and the maximum corner to node.j[9]; initMode
            // writes these through CollisionBody.updateFlags.
            CollisionBody.updateFlags(minPoint, (Entity) node.j[10]);
            CollisionBody.updateFlags(maxPoint, (Entity) node.j[9]);
            node.h_2 = 1;
            EntityTicker.setFlagMode((byte) 0, node);
            node.b_2 = 1;
        } else if (type == 1) {
            node.e[16] = -41749;
            node.e[17] = 65536;
            Entity minPoint = new Entity(-393216, 0, -393216, 58); // (-6,0,-6)
            Entity maxPoint = new Entity(393216, 589824, 393216, 58); // (6,9,6)
            CollisionBody.updateFlags(minPoint, (Entity) node.j[10]);
            CollisionBody.updateFlags(maxPoint, (Entity) node.j[9]);
            node.h_2 = 1;
            EntityTicker.setFlagMode((byte) 0, node);
        }
    }


    /**
     * Runs a kind-specific release or key action; kinds other than 145 and 126 are ignored.
     */
    public static void updateByKind(Entity node) {
        switch (node.k) {
            case 145:
                CollisionBody.releaseNode(-98, (Entity) ((Entity) node.j[9]).j[6]);
                break;
            case 126:
                ActionHandler.handleKey(-9, node);
                break;

        }
    }


    /**
     * Reuses a pooled node when one is free. Once the pool is empty, each call allocates a new
     * kind-58 entity that is never returned to the pool. Example: with activeCount 0, the call
     * returns entities[0], leaves -1, and the next call allocates.
     */
    public static Entity acquireNode(int x, int y, int z) {
        Entity node;
        if (activeCount >= 0) {
            node = entities[activeCount--];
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
        if (!CollisionBody.isBelowThreshold(MapCell.getCellOf(EntityTicker.getCameraNode(node).e[0], root))) {
            return;
        }
        switch (node.k) {
            case 180: {
                releaseSlot(node);
                Entity p1 = (Entity) ((Entity) getRoot().j[9]).j[5];
                Entity roots = CollisionBody.getRoot();
                ActionHandler.attachChild((Entity) MapCell.getCellOf(EntityTicker.getCameraNode(node).e[0], roots).j[15], 9, p1);
                break;
            }

            case 146: {
                CollisionBody.updateCount(node);
                break;
            }
            case 232: {
                // The current cell's index selects a row of node.j[26], whose first three values
                // are applied to slot entries 2, 3 and 4 and then activated.
                int n1 = CollisionBody.getIndex(MapCell.getCurrentCell(CollisionBody.getRoot()));
                releaseSlot(node);
                Entity p1 = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(2, (Entity) node.j[18]));
                EntityTicker.applyFlag((short) ((int[]) ((Entity[]) node.j[26])[n1].j[0])[0], false, p1);
                p1 = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(3, (Entity) node.j[18]));
                EntityTicker.applyFlag((short) ((int[]) ((Entity[]) node.j[26])[n1].j[0])[1], false, p1);
                CollisionBody.setActive(2, 0, true, node);
                CollisionBody.setActive(3, 1, true, node);
                p1 = EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(4, (Entity) node.j[18]));
                EntityTicker.applyFlag((short) ((int[]) ((Entity[]) node.j[26])[n1].j[0])[2], false, p1);
                CollisionBody.setActive(4, 2, true, node);
                break;
            }

            default:
                releaseSlot(node);
                break;
        }
    }


    /**
     * True only when the timer entity at j[20] is unlocked and its e[2] count is below 600.
     */
    public static boolean hasLowTimer(Entity entity) {
        Entity ent = (Entity) entity.j[20];
        return !MapCell.isLocked(ent) && ((Entity) entity.j[20]).e[2] < (30 * 20);
    }


}
