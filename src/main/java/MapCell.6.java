import javax.microedition.media.Player;

public final class MapCell {

    public int cursor;
    public int bitFlags;
    public int count;
    public int active;
    public int weight;
    public int posZ;
    public MapCell child;
    public MapCell parent;
    public int targetX;
    public int speed;
    public int targetY;
    public MapCell sibling;
    public int limit;
    public int baseValue;
    public int targetZ;
    public int posX;
    public int posY;

    // Interpolates from handleA towards handleB by factor, using the fixed-point precision given by shift.
    public static CollisionBody blend(CollisionBody handleA, CollisionBody handleB, int factor, int shift) {
        Entity axisAngle = new Entity(58);
        CollisionBody conjugate = obtainHandle();
        ActionHandler.copyNegated(conjugate, handleA);
        CollisionBody product = obtainHandle();
        ActionHandler.multiplyQuaternions(product, handleB, conjugate);
        CollisionBody normalized = new CollisionBody(product);
        int downShift = 28 - shift;
        int axXn = normalized.x >> downShift;
        int axYn = normalized.y >> downShift;
        int axZn = normalized.z >> downShift;
        int angle;
        int sinHalf;
        if (normalized.w >= 0) {
            int cosHalf = ActionHandler.fixedCos(28, normalized.w);
            angle = cosHalf << 1;
            sinHalf = CollisionBody.fixedPointScale(28, cosHalf) >> downShift;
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
            int cosHalf = ActionHandler.fixedCos(28, -normalized.w);
            angle = cosHalf << 1;
            sinHalf = CollisionBody.fixedPointScale(28, cosHalf) >> downShift;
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

        int newAngle = (int) ((((long) sinHalf * factor) >> shift));
        CollisionBody scaledDelta = new CollisionBody(axisAngle, newAngle, shift);
        CollisionBody result = obtainHandle();
        ActionHandler.multiplyQuaternions(result, scaledDelta, handleA);
        return result;
    }

    public static void loadFrame(Entity loader, ActionHandler frame) {
        switch (frame.kind) {
            case 0:
                frame.palette = (short[]) EntityTicker.readObject((byte) 8, false, false, loader);
                frame.source = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, loader);
                break;
            case 1:
                frame.cullMode = SceneState.readBoolean(loader);
                if (frame.cullMode) {
                    frame.arrayLength = EntityTicker.readShort(loader);
                    frame.rowCount = EntityTicker.readShort(loader);
                    frame.bitFlags = EntityTicker.readInt(loader);
                    if ((frame.bitFlags & 0x00020000) != 0)
                        readPalette(loader, frame.palette);
                    frame.pixels = readBytes(frame.rowCount * (frame.cullMode ?
                            frame.arrayLength * CollisionBody.bytesPerPixel(frame.bitFlags & 0x0000ffff) : frame.arrayLength * 4),
                            loader);
                    Entity paletteBytes = (Entity) EntityTicker.readObject((byte) 3, false, false, loader);
                    boolean paletteIsRgb = ((frame.bitFlags & 0x0000ffff) & 0x2000) != 0 ? true : false;
                    if (!paletteIsRgb)
                        frame.decoded = EntityTicker.decodeRaw(frame.pixels, frame.pixels.length /
                                (CollisionBody.bytesPerPixel(frame.bitFlags & 0x0000ffff)),
                                frame.bitFlags & 0x0000ffff);
                    int format = frame.bitFlags & 0x0000ffff;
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
                        SceneState.createPalettedImage(frame.arrayLength, frame.rowCount,
                                frame.pixels, (byte[]) paletteBytes.slots[0], frame);
                    else
                        SceneState.createImage(frame.arrayLength, frame.rowCount,
                                frame.pixels, frame);
                    if (!frame.cullMode || (frame.bitFlags & 0x40000) == 0)
                        frame.pixels = null;
                    if ((frame.bitFlags & 0x40000) == 0)
                        frame.pixels = null;
                }
                if (!frame.cullMode) {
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
                    byte[] bytes = new byte[constantsAndIndicesSize + (4 + extraSize - 21 + 10 + 4)];
                    int destPos = ActionHandler.readInto(loader, 17, bytes, ActionHandler.writeString("", bytes, 0)) + paletteChunkSize;
                    if (alphaSize > 0) {
                        bytes[destPos] = 0; destPos ++;
                        bytes[destPos] = 0; destPos ++;
                        bytes[destPos] = (byte) (alphaSize >>> 8); destPos ++;
                        bytes[destPos] = (byte) (alphaSize & 0xff); destPos ++;
                        destPos = ActionHandler.readInto(loader, alphaSize + 4, bytes, ActionHandler.writeString("", bytes, destPos));
                    }
                    ActionHandler.writeString("",
                            bytes,
                            ActionHandler.readInto(loader, extraSize - 21,
                                    bytes, ActionHandler.writeString("",
                                            bytes,
                                            ActionHandler.readInto(loader, 4, bytes, destPos))));
                    EntityTicker.decodeImage(bytes, (byte[]) ((Entity) EntityTicker.readObject((byte) 3, false, false, loader)).slots[0],
                            frame);
                    frame.pixels = hasTransparency ? bytes : null;
                }
                break;
            default:
                ActionHandler shared = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, loader);
                frame.cullMode = shared.cullMode;
                frame.arrayLength = shared.arrayLength;
                frame.rowCount = shared.rowCount;
                frame.bitFlags = shared.bitFlags;
                SceneState.copyShorts(shared.palette, frame.palette);
                frame.pixels = shared.pixels;
                frame.decoded = shared.decoded;
                copyFrame(shared, (Entity) EntityTicker.readObject((byte) 3, false, false, loader), frame);
                frame.source = shared;
                break;
        }
    }

    public static void updatePlayback(int elapsedTime, Entity info) {
        info.values[2] = info.values[2] + elapsedTime;
        short tempStore = info.shorts[4];
        if ((Entity) info.slots[4] != null) {
            info.values[1] = 800;
            ActionHandler.setVisible(tempStore != 0,
                    (Entity) info.slots[4]);
        }
        Entity textBox = (Entity) info.slots[7];
        int position = info.values[2];
        short[] pair;
        if (textBox.layout == 0) {
            pair = CollisionBody.packPosition((short) position, (short) 0);
        } else {
            short line;
            // find the first line whose start lies at or after the position
            for (line = 0; line < textBox.shorts[0] && position > ((short[]) textBox.slots[4])[line]; line++) {
            }
            if (line == textBox.shorts[0]) {
                line--;
            }
            pair = CollisionBody.packPosition((short) (position - ((short[]) textBox.slots[4])[line]), line);
        }
        pair = SceneState.toLineColumn(pair);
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
            if (text.bytes[first] == 0) {
                lineEnd = first - 1;
            } else {
                short next = ((short[]) lines.slots[4])[lineIndex + 1];
                boolean lastLine = text.bytes[next] == 0;
                int end = next - 1;
                byte last;
                if (end < 0) {
                    last = 0;
                } else {
                    last = text.bytes[end];
                }
                boolean trimSpace = !lastLine;
                // drop a trailing line break, and a trailing space of a wrapped line
                if (last == 10) {
                    if (--end < 0) {
                        last = 0;
                    } else {
                        last = text.bytes[end];
                    }
                    trimSpace = false;
                }
                if (last == 13) {
                    if (--end < 0) {
                        last = 0;
                    } else {
                        last = text.bytes[end];
                    }
                    trimSpace = false;
                }
                if (last == 32 && trimSpace) {
                    end--;
                }
                lineEnd = end;
            }
            lineText = new SceneState(fullText, lineStart, lineEnd - lineStart + 1);
        }
        SceneState zs = new SceneState(lineText);
        EntityTicker font = (EntityTicker) ((Entity) info.slots[7]).slots[2];
        int lineWidth = textWidth(zs, 0, textLength(zs.bytes), false, font);
        int caretWidth = textWidth(zs, 0, pair[0], false, (EntityTicker) ((Entity) info.slots[7]).slots[2]);
        int trackCount = caretWidth;
        short lineOffset = CollisionBody.alignOffset((byte) ((Entity) info.slots[7]).alignment,
                CollisionBody.viewWidth((Entity) info.slots[7]), (short) lineWidth);
        if ((Entity) info.slots[4] != null) {
            if (textLength(zs.bytes) == info.shorts[5] && caretWidth >= lineWidth) {
                trackCount = caretWidth - CollisionBody.viewWidth((Entity) info.slots[4]);
            }
            Entity caret = (Entity) info.slots[4];
            int caretX = trackCount + lineOffset;
            int lN;
            if (caretX < (lN = CollisionBody.viewWidth((Entity) info.slots[7]))) {
                lN = caretX;
            }
            SceneState.setCaret((short) lN, (short) (pair[1]
                            * ActionHandler.lineHeight((EntityTicker) ((Entity) info.slots[7]).slots[2])),
                    caret);
        }
    }

    public static int angleBetween(MapCell pointA, MapCell centerVertex, MapCell pointB,
                                   Entity info) {
        int dx1 = pointA.posX - centerVertex.posX;
        int dy1 = pointA.posZ - centerVertex.posZ;
        int dx2 = pointB.posX - centerVertex.posX;
        int dy2 = pointB.posZ - centerVertex.posZ;
        int dot = (int) ((long) dx1 * dx2 >> 16) + (int) ((long) dy1 * dy2 >> 16);
        int mag1 = (int) ((long) EntityTicker.fixedSqrt(16, (int) ((long) dx1 * dx1 >> 16) + (int) ((long) dy1 * dy1 >> 16))
                *
                EntityTicker.fixedSqrt(16, (int) ((long) dx2 * dx2 >> 16) + (int) ((long) dy2 * dy2 >> 16))
                >> 16);
        // 180 degrees in 16.16 fixed point
        if (mag1 == 0) return 11796480;
        return ActionHandler.toDegrees(16, CollisionBody.arcCos((int) (((long) dot << 16) / mag1)));
    }

    public static boolean executeCommand(int command, Entity handler) {
        if (handler.type != 40) {
            boolean result = true;
            final Entity GLOBALINFO = SceneState.globals();
            final Entity STUDIO = (Entity) ((Entity) GLOBALINFO.slots[9]).slots[8];
            final Entity EDITOR = EntityTicker.editorOf(STUDIO);
            final Entity WORKSPACE = (Entity) ((Entity) GLOBALINFO.slots[9]).slots[4];
            final Entity SCRIPTBINARY = (Entity) ((Entity) GLOBALINFO.slots[9]).slots[19];
            final Entity SCRIPTEVENTBOX = (Entity) ((Entity) GLOBALINFO.slots[9]).slots[21];
            switch (command) {
                case -112: {
                    int newCommand = 127;
                    if ((ActionHandler.childAt(2, WORKSPACE).values[1] & 0x8000000) != 0) {
                        if (!CollisionBody.isUpToDate(EDITOR)) {
                            EntityTicker.commitChanges(ActionHandler.childAt(2, WORKSPACE), STUDIO);
                        }
                        if (SceneState.confirmSave(EDITOR)) {
                            newCommand = -101;
                        } else {
                            resetStudio(STUDIO);
                        }
                    }
                    CollisionBody.postCommand(newCommand, handler);
                    break;
                }
                case -65:
                    SceneState.reset(SCRIPTBINARY);
                    SceneState.reset((Entity) ((Entity)
                            GLOBALINFO.slots[9]).slots[9]);
                    SceneState.reset(SCRIPTEVENTBOX);
                    CollisionBody.postCommand(-100, handler);
                    break;
                case -49:
                    if (EntityTicker.currentTool(EDITOR) == 3)
                        CollisionBody.postCommand(27, handler);
                    else
                        CollisionBody.postCommand(-99, handler);
                    break;
                case -48: {
                    int _UNDOREDOSTATUS = EntityTicker.undoState((Entity) ((Entity)
                            SceneState.globals().slots[9]).slots[9]);
                    if (-1 == _UNDOREDOSTATUS)
                        CollisionBody.postCommand(-45, handler);
                    else
                        CollisionBody.postCommand(-46, handler);
                    break;
                }
                case -41:
                    CollisionBody.setMode(1, EDITOR);
                    CollisionBody.postCommand(127, handler);
                    break;
                case -40:
                    CollisionBody.setMode(0, EDITOR);
                    CollisionBody.postCommand(-112, handler);
                    break;
                case -30:
                    CollisionBody.postCommand(-103, handler);
                    break;
                case 1:
                    CollisionBody.setMode(2, EDITOR);
                    CollisionBody.postCommand(127, handler);
                    break;
                case 2:
                    CollisionBody.setMode(3, EDITOR);
                    CollisionBody.postCommand(-53, handler);
                    break;
                case 3:
                    ActionHandler.selectTool(0, EDITOR);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 4:
                    ActionHandler.selectTool(1, EDITOR);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 5:
                    ActionHandler.selectTool(2, EDITOR);
                    CollisionBody.postCommand(23, handler);
                    break;
                case 6:
                    ActionHandler.selectTool(4, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 7:
                    ActionHandler.selectTool(5, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 8:
                    ActionHandler.selectTool(6, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 9:
                    ActionHandler.selectTool(7, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 10:
                    ActionHandler.selectTool(8, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 11:
                    ActionHandler.selectTool(9, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 12:
                    ActionHandler.selectTool(10, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 13:
                    ActionHandler.selectTool(11, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 14:
                    ActionHandler.selectTool(12, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 15:
                    ActionHandler.selectTool(13, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 16:
                    ActionHandler.selectTool(14, EDITOR);
                    CollisionBody.postCommand(2, handler);
                    break;
                case 17:
                    ActionHandler.selectTool(15, EDITOR);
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
                case 23:
                    if (EntityTicker.currentTool(EDITOR) != 0) {
                        if (1 == EntityTicker.currentTool(EDITOR)) {
                            SceneState.selectItem((((Entity[]) SCRIPTEVENTBOX.slots[4])[0]),
                                    6,
                                    SCRIPTEVENTBOX);
                            SceneState.selectItem((((Entity[]) SCRIPTEVENTBOX.slots[4])[1]),
                                    (((Entity[]) SCRIPTEVENTBOX.slots[4])[0]).values[0],
                                    SCRIPTEVENTBOX);
                        }
                        CollisionBody.postCommand(-53, handler);
                    } else
                        CollisionBody.postCommand(-54, handler);
                    break;
                case 25:
                    CollisionBody.setMode(0, EDITOR);
                    ActionHandler.selectTool(0, EDITOR);
                    CollisionBody.postCommand(26, handler);
                    break;
                case 26:
                    SceneState.selectItem(((Entity) SCRIPTEVENTBOX.slots[3]), ((Entity) SCRIPTEVENTBOX.slots[2]).values[0], SCRIPTEVENTBOX);
                    CollisionBody.postCommand(-78, handler);
                    break;
                case 27:
                    SceneState.refresh(STUDIO);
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

    public static boolean isWithinRange(MapCell cell, int maxDistanceSq, Entity info) {
        int x = cell.targetX;
        int z = cell.targetZ;
        int nearest = 7;
        int best = Integer.MAX_VALUE;
        for (int n = 0; n < 6; n++) {
            int distance = CollisionBody.distanceTo(x, z, ((MapCell[]) info.slots[2])[n]);
            if (distance < best) {
                best = distance;
                nearest = n;
            }
        }
        int dx = ((MapCell[]) info.slots[2])[nearest].posX - cell.targetX;
        int dy = ((MapCell[]) info.slots[2])[nearest].posY - cell.targetY;
        int dz = ((MapCell[]) info.slots[2])[nearest].posZ - cell.targetZ;
        if ((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16) + (int) ((long) dz * dz >> 16) <= maxDistanceSq) {
            return true;
        }
        return false;
    }

    public static int sqrt(final int INNRH, Entity math) {
        int _OUTRH;
        if (INNRH < 16384)
            _OUTRH = ((int[]) math.slots[13])[INNRH << 10 >> 16];
        else if (INNRH < 65536)
            _OUTRH = ((int[]) math.slots[12])[INNRH << 8 >> 16];
        else {
            // Newton iterations in 16.16 fixed point, starting from 1.0
            _OUTRH = 65536 + (int) (((long) INNRH << 16) / 65536) >> 1;
            _OUTRH = (_OUTRH) + (int) (((long) INNRH << 16) / (_OUTRH)) >> 1;
            _OUTRH = (_OUTRH) + (int) (((long) INNRH << 16) / (_OUTRH)) >> 1;
            _OUTRH = (_OUTRH) + (int) (((long) INNRH << 16) / (_OUTRH)) >> 1;
            _OUTRH = (_OUTRH) + (int) (((long) INNRH << 16) / (_OUTRH)) >> 1;
            _OUTRH = (_OUTRH) + (int) (((long) INNRH << 16) / (_OUTRH)) >> 1;
        }
        return _OUTRH;
    }

    public static void startPlayer(int pos, boolean waitUntilFinished, Entity audio) {
        if (SceneState.soundAt(pos, (Entity) audio.slots[1]) != null && audio.cullMode != 0) {
            EntityTicker channel = (EntityTicker) audio.slots[0];
            ActionHandler.attachSound(SceneState.soundAt(pos, (Entity) audio.slots[1]), channel);
            EntityTicker.setLooping(waitUntilFinished, ((EntityTicker) audio.slots[0]).stream);

            Entity _STREAM = ((EntityTicker) audio.slots[0]).stream;
            if (playerState((Entity) _STREAM.slots[0]) == 200) {
                Entity LOAD = (Entity) _STREAM.slots[0];
                if ((Player) LOAD.slots[2] == null) ActionHandler.createPlayer(LOAD);
                final Entity GLOBALINFO = SceneState.soundCache();
                boolean useFreeSlot = true;
                boolean tof = false;
                while (!tof) {
                    SceneState.lock();
                    PREPARE:
                    {
                        try {
                            if (((Player) LOAD.slots[2]).getState() != 300) {
                                Entity cache = (Entity) GLOBALINFO.slots[0];
                                String name = (String) LOAD.slots[1];
                                boolean takeFree = useFreeSlot;
                                int PRIOR = Integer.MAX_VALUE;
                                int indexof = -1;
                                Entity[] LOADLIST = (Entity[]) cache.slots[0];
                                SceneState.lock();
                                int sci = 0;
                                while (true) {
                                    int slot;
                                    SCAN:
                                    {
                                        if (sci < 4) {
                                            if (LOADLIST[sci] != null) {
                                                // pick the oldest cached stream, preferring one with the same source
                                                int priora = ((int[]) cache.slots[1])[sci];
                                                priora += (String) LOADLIST[sci].slots[1] == name ? 0 : 1879048192;
                                                if (priora < PRIOR) {
                                                    PRIOR = priora;
                                                    indexof = sci;
                                                }
                                                sci++;
                                                continue;
                                            }
                                            if (!takeFree) {
                                                sci++;
                                                continue;
                                            }
                                            CollisionBody.unlock();
                                            slot = sci;
                                        } else if (indexof != -1) {
                                            Entity ITH = LOADLIST[indexof];
                                            for (int ch = 0; ch < 1; ch++) {
                                                if (((EntityTicker[]) SceneState.soundCache().slots[1])[ch].channel.owner == ITH) {
                                                    SceneState.lock();
                                                    try {
                                                        releaseFromCache(ITH, (Entity) SceneState.soundCache().slots[0]);
                                                        ((Player) ITH.slots[2]).deallocate();
                                                    } catch (Throwable throwable) {
                                                    }
                                                    CollisionBody.unlock();
                                                    CollisionBody.unlock();
                                                    slot = indexof;
                                                    break SCAN;
                                                }
                                            }
                                            if (ITH.type != 71) {
                                                ActionHandler.releaseStream(ITH);
                                            } else {
                                                SceneState.closeStream(ITH);
                                            }
                                            CollisionBody.unlock();
                                            slot = indexof;
                                        } else {
                                            CollisionBody.unlock();
                                            slot = indexof;
                                        }
                                    }
                                    if (slot == -1) {
                                        break;
                                    }
                                    ((Player) LOAD.slots[2]).prefetch();
                                    final Entity _LIST = (Entity) GLOBALINFO.slots[0];
                                    SceneState.lock();
                                    ((Entity[]) _LIST.slots[0])[slot] = LOAD;
                                    int[] order = (int[]) _LIST.slots[1];
                                    int stamp = _LIST.values[0];
                                    _LIST.values[0] = stamp + 1;
                                    order[slot] = stamp;
                                    CollisionBody.unlock();
                                    break PREPARE;
                                }
                            }
                            tof = true;
                        } catch (Throwable t) {
                            useFreeSlot = false;
                        }
                    }
                    CollisionBody.unlock();
                }
            }
            SceneState.lock();
            try {
                if (playerState((Entity) _STREAM.slots[0]) == 300 && _STREAM.cullMode == 0
                        && !EntityTicker.isMuted(SceneState.soundCache())) {
                    ((Player) ((Entity) _STREAM.slots[0]).slots[2]).start();
                }
            } catch (Throwable e) {
            }
            CollisionBody.unlock();
        }
    }

}
