import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MapCell {
    public int baseValue;

    public int bitFlags;

    public int count;

    public int extent2;

    public int flags;

    public int active;

    public MapCell enabled;

    public int cullMode;

    public MapCell parent;

    public MapCell children;

    public int kind;

    public MapCell next;

    public boolean active2;

    public int delay;

    public int attributes;

    public byte mode;

    public int posX;

    public MapCell sibling;

    public int speed;

    public int posY;

    public MapCell child;

    public CollisionBody transform;

    public int weight;

    public Entity data;

    public boolean dirty;

    public int cursor;

    public int offsetX;

    public int offsetY;

    public int extent;

    public int limit;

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
        e.ints[0] = -1;
        e.size = 1;
        int[] values = SceneState.copyVector3(v);
        e.refs[4] = values;
        short[] shorts = ActionHandler.makeShort4((short) 0, (short) 0,
                (short) v[0], (short) v[1]);
        e.refs[10] = shorts;
        e.refs[5] = new short[3];
        e.ints[1] = v[0];
        e.counters[2] = 0;
        e.refs[1] = new Entity[5];
        e.ints[2] = -1;
    }

    public static void releaseSlot(int i, Entity e) {
        if (e.type != 205) {
            if (((Entity[]) e.refs[2])[i] != null) {
                SceneState.updateChildren(((Entity[]) e.refs[2])[i]);
                ActionHandler.attachToRoot(((Entity[]) e.refs[2])[i]);
            }
            return;
        }
        int negativeSize;
        if (-1 == i) {
            if (SceneState.sizeOf(((Entity[]) e.refs[2])[0]) < 0) {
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
        for (int j = 0; j < e.ints[2]; j++) {
            ((Entity[]) e.refs[2])[j].ints[2] = i;
            EntityTicker.tick(0, 0, ((Entity[]) e.refs[2])[j]);
            EntityTicker.resetNode(((Entity[]) e.refs[2])[j]);
            ActionHandler.attachToRoot((Entity) e.refs[1]);
        }
    }

    public static boolean isMarked(int i, Entity e) {
        if ((((Entity) e.refs[0]).ints[3] & 2) != 0) {
            return false;
        }
        if (SceneState
                .getLevel(EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                        .getRoot().refs[9]).refs[8])) == 2) {
            return ((boolean[]) ((Entity) e.refs[0]).refs[0])[((int[]) e.refs[1])[i]];
        } else if (SceneState.isVisibleIndex(((int[]) e.refs[1])[i],
                (Entity) e.refs[0])) {
            if (((boolean[]) ((Entity) e.refs[0]).refs[0])[((int[]) e.refs[1])[i]]) {
                return true;
            }
        }
        return false;
    }

    public static void refreshView(Entity e) {
        Entity pt = (Entity) ((Entity) ((Entity) e.refs[13]).refs[3]).refs[0];
        short x = (short) ((pt.ints[4] * 11 >> 16) + 27);
        short y = (short) (27 + (pt.ints[5] * 11 >> 16));
        CollisionBody.setOffsets(x, y, (Entity) e.refs[11]);
        SceneState.setRange(x, y, (Entity) e.refs[16]);
        EntityTicker.dispatchKind((Entity) e.refs[23]);
    }

    public static void computeDelta(MapCell p1, MapCell p2, Entity e) {
        e.ints[0] = p2.offsetY - p1.offsetY;
        e.ints[1] = 0;
        e.ints[2] = p2.active - p1.active;
        e.ints[1] = 0;
    }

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
        if (secondary) {
            if (currentSoundId == trackId) {
                e.ints[1] = 0;
                CollisionBody.dispatchCommand(producer, -121, actualId, producer);
            } else if (e.counters[3] != 0) {
                selectItem(currentSoundId, true, e);
            }
        } else if (currentSoundId != 0) {
            selectItem(currentSoundId, true, e);
            if (e.counters[3] == 0) {
                selectItem(trackId, false, e);
            }
        } else {
            e.ints[1] = trackId;
            e.ints[0] = Integer.MAX_VALUE;
            CollisionBody.dispatchCommand(producer, -120, actualId, producer);
            if ((Entity) e.refs[4] == producer) {
                CollisionBody.dispatchCommand(producer, -119, actualId, producer);
            }
        }
        return true;
    }

    public static void shutdown(Entity e) {
        releaseSlot(14,
                (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0]);
        clearMapping((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[5]);
        if ((Entity) e.refs[24] != null) {
            Entity attachedEntity = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[7];
            CollisionBody.copyFromNode((Entity) e.refs[24], attachedEntity);
            e.refs[24] = null;
        }
        if ((Entity) e.refs[20] != null) {
            EntityTicker.attachTo(null, (Entity) e.refs[20]);
        }
        EntityTicker.resetNode2(e);
    }

    public static void flushPending(Entity e) {
        Entity matrices;
        if (e.pending != 0) {
            e.pending = 0;
            matrices = (Entity) e.refs[27];
            CollisionBody.copyStats((Entity) EntityTicker.getBranch((Entity) e.refs[0]).refs[0], 16, matrices);
            Entity branch = (Entity) EntityTicker.getBranch((Entity) e.refs[0]).refs[1];
            SceneState.blendMatrices((Entity) e.refs[31], (Entity) e.refs[29],
                    (Entity) e.refs[30], branch);
            SceneState.multiplyMatrix((Entity) e.refs[29], (Entity) e.refs[27],
                    16, (Entity) e.refs[31]);
            CollisionBody.copyState2((Entity) e.refs[29], (Entity) e.refs[27]);
        }
    }

    public static boolean isEnabled(int i) {
        if ((((MapCell[]) ((Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                .getRoot().refs[9]).refs[8]).refs[5]).refs[0])[i].attributes & 0x1f) != 0) {
            if (SceneState.isVisibleIndex(
                    i,
                    (Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState
                            .getRoot().refs[9]).refs[8]).refs[6])) {
                return true;
            }
        }
        return false;
    }

    public static void updateLayout(boolean onOff, Entity e) {
        if ((Entity) e.refs[7] != null) {
            ActionHandler.setVisible(false, (Entity) e.refs[7]);
            ActionHandler.setFlagAndReset(false, EntityTicker.getSlotEntry(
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
        ActionHandler.resetAll((Entity) e.refs[16]);
    }

    public static void refreshSlots(Entity e) {
        Entity state = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[9];
        for (int i = 0; i < 12; i++) {
            Entity slot = EntityTicker.getChildAt(2, EntityTicker
                    .getSlotEntry(i, (Entity) e.refs[18]));
            int mapMode;
            if (((int[]) state.refs[0])[i] == 1) {
                mapMode = 2;
            } else if (!SceneState
                    .isInRange(i, 3, 12, SceneState.loadCount,
                            (Entity) CollisionBody.getRoot().refs[2])) {
                mapMode = 0;
            } else {
                mapMode = 1;
            }
            EntityTicker.setTileFrame(mapMode, slot);
        }
    }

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

    public static void reset2(Entity e) {
        ActionHandler.initSlots(e);
        if ((Entity) e.refs[7] != null) {
            EntityTicker.setNodeCount((Entity) e.refs[7]);
        }
        if ((Entity) e.refs[14] != null) {
            CollisionBody.initTextures((Entity) e.refs[14]);
        }
        Entity item = (Entity) lookupSlot(0, (Entity) ((Entity) e.refs[11]).refs[0]);
        e.refs[9] = item;

        Entity _item = (Entity) lookupSlot(1, (Entity) ((Entity) e.refs[11]).refs[0]);
        e.refs[8] = _item;
    }

    public static void drawSprite(int xIndex, Entity context, short dx, short dy,
            short clipX, short clipY, boolean useOffset, boolean useStored,
            short alpha, boolean flag, boolean flag2, ActionHandler pe) {
        int srcOff = xIndex << 3;
        short drawX;
        short drawY;
        short[] srcBuffer = pe.shorts;
        if (useOffset) {
            drawX = (short) (dx + srcBuffer[srcOff + 6] - srcBuffer[srcOff + 4] - srcBuffer[srcOff + 2]);
        } else {
            drawX = (short) (dx + srcBuffer[srcOff + 4]);
        }
        if (useStored) {
            drawY = (short) (dy + srcBuffer[srcOff + 7] - srcBuffer[srcOff + 5] - srcBuffer[srcOff + 3]);
        } else {
            drawY = (short) (dy + srcBuffer[srcOff + 5]);
        }
        if (flag || flag2) {
            SceneState.blitRegion(pe.nextState, srcBuffer[srcOff + 6],
                    srcBuffer[srcOff + 7], (short) (drawX - dx),
                    (short) (drawY - dy), srcBuffer[srcOff + 0],
                    srcBuffer[srcOff + 1], srcBuffer[srcOff + 2],
                    srcBuffer[srcOff + 3], dx, dy, clipX, clipY, alpha, context);
        } else {
            EntityTicker.drawClipped(pe.nextState, drawX, drawY, srcBuffer[srcOff
                    + 0], srcBuffer[srcOff + 1], srcBuffer[srcOff + 2],
                    srcBuffer[srcOff + 3], useOffset, useStored, alpha, context);
        }
    }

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

    public static void unlinkNode(Entity e, Entity context) {
        if (context.type != 107) {
            Entity nextNode = (Entity) e.refs[0];
            Entity prev = null;
            Entity curr;
            for (curr = (Entity) context.refs[3]; curr != null && e != curr; curr = (Entity) curr.refs[0]) {
                prev = curr;
            }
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
        SceneState.setFlag2(true, context);
    }

    // Counts word ends ahead of the read position: a separator or zero byte after a non-separator.
    private static int countWords(Entity e) {
        int words = 0;
        for (int i = 1; i < lengthOf(((SceneState) e.refs[1]).data) + 1; i++) {
            if ((ActionHandler.containsByte(((SceneState) e.refs[1]).data[e.ints[0] + i], e)
                    || ((SceneState) e.refs[1]).data[e.ints[0] + i] == 0)
                    && !ActionHandler.containsByte(((SceneState) e.refs[1]).data[e.ints[0] + i - 1], e)) {
                words++;
            }
        }
        return words;
    }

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
        resetLinks(e);
        SceneState.releaseEntity((Entity) e.refs[7]);
        e.refs[0] = null;
    }

    public static void updateLabel(Entity e) {
        SceneState.assignText(new SceneState((SceneState) e.refs[6]), (Entity) e.refs[7]);
        short extra = 0;
        if ((Entity) e.refs[4] != null) {
            extra = CollisionBody.getWidth((Entity) e.refs[4]);
        }
        if (((Entity) e.refs[7]).count == 0) {
            SceneState.setEnabled(false, (Entity) e.refs[7]);
            return;
        }
        ActionHandler.positionAt((short) (CollisionBody.getWidth((Entity) e.refs[7]) + extra),
                SceneState.getHeight((Entity) e.refs[7]), e);
    }

    public static int measureText(SceneState text, int ofs, int measureLen, boolean centered, EntityTicker fontRef) {
        int advance = 0;
        EntityTicker ent = fontRef.owner;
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
            nextChar = text.data[(ofs + currentLen) - 1];
            if (nextChar != -1 && nextChar != 10
                    && ActionHandler.lookupCode(nextChar, ent) != 255) {
                break;
            }
            currentLen--;
        } while (currentLen > 0);
        int i = currentLen;
        while (i-- > 0) {
            byte ch = text.data[currentOfs++];
            advance += measureChar(fontData, ch, isFirstChar, i <= 0, centered, ent);
            isFirstChar = false;
        }
        return advance;
    }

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

    public static Entity resolveTarget(Entity e) {
        switch (e.type) {
        case 235:
            if (e.ints[2] != -1) {
                e = resolveTarget(((Entity[]) e.refs[4])[e.ints[2]]);
            }
            break;
        case 67:
            if (e.counters[1] != 0 && (Entity) e.refs[4] != null) {
                e = (Entity) e.refs[4];
            }
            break;
        }
        return e;
    }

    // Translates a device key code into the game's key index.
    public static int mapKey(int keyCode, GameView app) {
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
        if (keyCode == 0) {
            return 0;
        }
        try {
            switch (((Canvas) app).getGameAction(keyCode)) {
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

    public static void loadTables(boolean on, Entity e) {
        Entity sub = (Entity) e.refs[10];
        short[] _buffer;
        if (on) {
            _buffer = (short[]) e.refs[27];
        } else {
            _buffer = (short[]) e.refs[26];
        }
        EntityTicker.setValueArray(_buffer, sub);
        sub = (Entity) e.refs[9];
        if (on) {
            _buffer = (short[]) e.refs[25];
        } else {
            _buffer = (short[]) e.refs[24];
        }
        EntityTicker.setValueArray(_buffer, sub);
        ((Entity) e.refs[20]).ints[2] = 0;
        CollisionBody.resetCounter((Entity) e.refs[20]);
        EntityTicker.tick(0, 0, (Entity) e.refs[20]);
    }

    public static void applyFlags(boolean onOff, Entity e) {
        boolean loop2;
        boolean reset;
        if ((e.ints[1] & 0x8000000) != 0) {
            loop2 = true;
        } else {
            loop2 = false;
        }
        if (loop2 != onOff) {
            reset = true;
        } else if ((e.ints[1] & 0x4000000) != 0) {
            reset = true;
        } else {
            reset = false;
        }
        e.ints[1] = CollisionBody.applyMask(e.ints[1], reset, 67108864);
        e.ints[1] = CollisionBody.applyMask(e.ints[1], onOff, 134217728);
    }

    public static void openResource(int index, Entity e) {
        int recordSize = e.ints[3];
        if (recordSize > 0) {
            int recordCount = e.ints[1] / recordSize;
            int recordIndex;
            if (index < recordCount) {
                recordIndex = recordSize;
            } else {
                recordIndex = e.ints[1] - (recordCount * recordSize);
            }
            e.ints[4] = recordIndex;
        }
        e.ints[2] = 0;
        SceneState resourceName = (SceneState) e.refs[1];
        String s = ActionHandler.toStringFromBytes(concat(new SceneState(index).data, resourceName));
        InputStream is = System.out.getClass().getResourceAsStream(s);
        if (is == null) {
            e.refs[2] = null;
        } else {
            e.refs[2] = is;
        }
    }

    public static void readHeader(Entity e, Entity entity) {
        entity.size = EntityTicker.readInt(e);
        entity.level = EntityTicker.readInt(e);
        entity.pending = EntityTicker.readInt(e);
        entity.hint = EntityTicker.readInt(e);
        int flagByte = ActionHandler.readByte(e);
        boolean hasBigFont;
        if ((flagByte & 1) != 0) {
            hasBigFont = true;
        } else {
            hasBigFont = false;
        }
        entity.mode = (short) (hasBigFont ? 1 : 0);
    }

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

    public static void walkChildren(Entity e) {
        for (int i = 0; i < ((Vector) e.refs[0]).size(); i++) {
            Entity child = (Entity) ((Vector) e.refs[0]).elementAt(i);
            if (child != null) {
                if ((child instanceof Entity)
                        && ActionHandler.isReachable(child.type,
                                (short) 56)) {
                    child.hint = 0;
                } else if ((child instanceof Entity)
                        && ActionHandler.isReachable(child.type,
                                (short) 60)) {
                    walkChildren(child);
                }
            }
        }
    }

    public static void readTriple(Entity e, short[] data) {
        data[0] = (short) (ActionHandler.readByte(e) & 0xFF);
        data[1] = (short) (ActionHandler.readByte(e) & 0xFF);
        data[2] = (short) (ActionHandler.readByte(e) & 0xFF);
    }

    public static boolean hasFlag(Entity e) {
        Entity buffer = (Entity) ((Entity) e.refs[10]).refs[5];
        int d = buffer.ints[1];
        for (int i = d - 1; i > 0; i--) {
            if ((((MapCell[]) buffer.refs[0])[i].attributes & 0x200) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void computeCollision(Entity inSt, Entity outSt) {
        CollisionBody.copyState2(inSt, (Entity) outSt.refs[2]);
        Entity newR = (Entity) outSt.refs[2];
        outSt.level = (short) (CollisionBody.rebuildCheck(new Entity(65536, 65536, 65536, 58), newR) ? 1 : 0);
        outSt.size = 1;
    }

    public static void blit(ActionHandler pesrc, Entity _this, ActionHandler pe) {
        if (pe.flags) {
            SceneState.loadBlock(pesrc.count, pesrc.image, pesrc.buffer,
                    (byte[]) _this.refs[0], pe);
        } else {
            EntityTicker.loadImageFromBytes(pesrc.buffer, (byte[]) _this.refs[0],
                    pe);
        }
        pe.buffer = null;
    }

    public static Entity findParent(Entity entity, Entity ancestor) {
        if (ancestor.type != 49) {
            return findParent(entity, (Entity) ancestor.refs[0]);
        }
        Entity ent;
        if (entity == null) {
            ent = new Entity(60);
        } else if (entity instanceof Entity
                && ActionHandler.isReachable(((Entity) entity).type,
                        (short) 124)) {
            ent = SceneState.collectChildren((Entity) ancestor.refs[0], entity);
        } else if (entity instanceof Entity
                && ActionHandler.isReachable(((Entity) entity).type,
                        (short) 187)) {
            ent = SceneState.collectChildren((Entity) ancestor.refs[0], entity);
        } else {
            ent = null;
        }
        return ent;
    }
}
