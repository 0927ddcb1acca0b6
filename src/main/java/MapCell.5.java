import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class MapCell {
    public int count;
    public int active;
    public int range;
    public int cursor;
    public int extent;
    public int originY;
    public MapCell linked;
    public int nextIndex;
    public MapCell sibling;
    public int flags;
    public MapCell parent;
    public int attributes;
    public int posX;
    public MapCell child;
    public int index;
    public int posY;
    public CollisionBody transform;
    public int dirX;
    public int extent2;
    public int originX;
    public int dirY;

    // Builds the projection matrix once (while phase is 0), then updates the viewport.
    public static void applyCamera(Entity cameraEntity) {
        if (cameraEntity.phase == 0) {
            int s = -cameraEntity.values[1];
            int left = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[1]).values[0]) >> 16);
            int right = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[0]).values[0]) >> 16);
            int bottom = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[0]).values[1]) >> 16);
            int top = (int) (((long) s * ((Entity) ((Entity) cameraEntity.refs[2]).refs[1]).values[1]) >> 16);
            Entity result = (Entity) cameraEntity.refs[28];
            int s2 = -cameraEntity.values[1];
            int s3 = -cameraEntity.values[0];
            Entity ent = SceneState.allocateEntity(16);
            ent.values[0] = (int) (((long) (s2 << 1) << 16) / (right - left));
            ent.values[5] = (int) (((long) (s2 << 1) << 16) / (bottom - top));
            ent.values[10] = -(int) (((long) (s3 + s2) << 16) / (s3 - s2));
            ent.values[11] = -(int) (((long) (int) (((long) s3 * (s2 << 1)) >> 16) << 16) / (s3 - s2));
            ent.values[2] = (int) (((long) (right + left) << 16) / (right - left));
            ent.values[6] = (int) (((long) (bottom + top) << 16) / (bottom - top));
            ent.values[14] = -65536;
            ent.values[15] = 0;
            CollisionBody.copyState2(ent, result);
            cameraEntity.phase = 1;
            Entity ent2 = (Entity) cameraEntity.refs[28];
            SceneState.floatBuffer[0] = (float) ent2.values[0] / 65536;
            SceneState.floatBuffer[1] = (float) ent2.values[1] / 65536;
            SceneState.floatBuffer[2] = (float) ent2.values[2] / 65536;
            SceneState.floatBuffer[3] = (float) ent2.values[3] / 65536;
            SceneState.floatBuffer[4] = (float) ent2.values[4] / 65536;
            SceneState.floatBuffer[5] = (float) ent2.values[5] / 65536;
            SceneState.floatBuffer[6] = (float) ent2.values[6] / 65536;
            SceneState.floatBuffer[7] = (float) ent2.values[7] / 65536;
            SceneState.floatBuffer[8] = (float) ent2.values[8] / 65536;
            SceneState.floatBuffer[9] = (float) ent2.values[9] / 65536;
            SceneState.floatBuffer[10] = (float) ent2.values[10] / 65536;
            SceneState.floatBuffer[11] = (float) ent2.values[11] / 65536;
            SceneState.floatBuffer[12] = (float) ent2.values[12] / 65536;
            SceneState.floatBuffer[13] = (float) ent2.values[13] / 65536;
            SceneState.floatBuffer[14] = (float) ent2.values[14] / 65536;
            SceneState.floatBuffer[15] = (float) ent2.values[15] / 65536;
            Transform t = new Transform();
            t.set(SceneState.floatBuffer);
            if (cameraEntity.flag2 != 0) {
                ((Camera) cameraEntity.refs[33]).setGeneric(t);
            } else {
                ((Camera) cameraEntity.refs[32]).setGeneric(t);
            }
        }
        if (((Entity) cameraEntity.refs[3]) != null) {
            int vx = ((Entity) ((Entity) cameraEntity.refs[1]).refs[1]).values[0] >> 16;
            int vy = ((Entity) ((Entity) cameraEntity.refs[1]).refs[1]).values[1] >> 16;
            int vw = ActionHandler.subtract((Entity) ((Entity) cameraEntity.refs[1]).refs[1], (Entity) ((Entity) cameraEntity.refs[1]).refs[0]).values[0] >> 16;
            int vh = ActionHandler.subtract((Entity) ((Entity) cameraEntity.refs[1]).refs[1], (Entity) ((Entity) cameraEntity.refs[1]).refs[0]).values[1] >> 16;
            ((Graphics3D) cameraEntity.refs[34]).setViewport(vx, vy, vw, vh);
        }
    }

    public static void markInitialized(Entity en) {
        en.flag = 1;
    }

    public static int cStringLength(byte[] s) {
        int i;
        for (i = 0; s[i] != 0; i++) {
        }
        return i;
    }

    public static void clipSegment(MapCell node, MapCell nodePartner, Entity command) {
        int threshold;

        int cx = nodePartner.dirX;
        int cy = nodePartner.dirY;
        int normalX = getAxisValue(node);
        int normalY = SceneState.getStart(node);

        boolean onNegativeSide = ((int) ((long) cx * normalX >> 16) + (int) ((long) cy * normalY >> 16)) < 0;

        int d;

        if (onNegativeSide) {
            d = CollisionBody.weightedDistance(
                    nodePartner.originX + (int) ((long) (-normalX) * 2327 >> 16),
                    nodePartner.originY + (int) ((long) (-normalY) * 2327 >> 16),
                    true, node);

            int len1 = EntityTicker.isqrtShifted(16, (int) ((long) cx * cx >> 16) + (int) ((long) cy * cy >> 16));
            boolean isZeroLen1 = len1 == 0;
            if (!isZeroLen1) {
                // 205887 is pi in 16.16 fixed point
                int mag = 205887 >> 1;
                int delta = CollisionBody.scaleValue(
                        (int) ((long) (int) (((long) cx << 16) / len1) * (-normalX) >> 16) +
                                (int) ((long) (-normalY) * (int) (((long) cy << 16) / len1) >> 16));
                mag -= delta;
                if (mag != 0) {
                    d = (int) (((long) d << 16) / CollisionBody.fixedPointScale(16, mag));
                }
            }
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

        if (d < command.values[1]) {
            SceneState.insertCandidate(d, node, nodePartner, normalX, 0, normalY, (Entity) command.refs[1]);
            threshold = 0;
        } else {
            boolean interior = (nodePartner.attributes & 0x10) != 0;
            if (interior) {
                threshold = command.values[1] + command.values[2];
            } else if (d == Integer.MAX_VALUE || ((nodePartner.attributes & 4) != 0 && nodePartner.range < d)) {
                threshold = Integer.MAX_VALUE;
            } else {
                threshold = command.values[2] + d;
            }
        }

        ActionHandler.setTableEntry(nodePartner.index, node.index, threshold, command);
    }

    public static SlotTable buildPose(Entity cube) {
        if (cube.type == 23) {
            return buildPose((Entity) cube.refs[3]);
        }
        if (cube.state == 0) {
            CollisionBody.copyState2((Entity) ((Entity) cube.refs[24]).refs[1], (Entity) cube.refs[14]);
            SceneState.buildMatrix((Entity) cube.refs[5], 16, (CollisionBody) ((Entity) cube.refs[24]).refs[0]);
            EntityTicker.applyTransform((Entity) cube.refs[16], new Entity(0, 0, cube.values[1], 58), (Entity) cube.refs[24]);
            EntityTicker.applyBounds((Entity) cube.refs[15], new Entity(0, 0, 65536, 58), 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[16], (Entity) cube.refs[15], (Slot) cube.refs[20]);
            EntityTicker.applyTransform((Entity) cube.refs[16], new Entity(0, 0, cube.values[0], 58), (Entity) cube.refs[24]);
            EntityTicker.applyBounds((Entity) cube.refs[15], new Entity(0, 0, -65536, 58), 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[16], (Entity) cube.refs[15], (Slot) cube.refs[18]);
            ((Entity) cube.refs[17]).values[0] = -65536;
            ((Entity) cube.refs[17]).values[1] = 0;
            ((Entity) cube.refs[17]).values[2] = -((Entity) ((Entity) cube.refs[2]).refs[1]).values[0];
            applyTransform((Entity) cube.refs[13], 16, (Entity) cube.refs[17]);
            EntityTicker.applyBounds((Entity) cube.refs[15], (Entity) cube.refs[13], 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[14], (Entity) cube.refs[15], (Slot) cube.refs[21]);
            ((Entity) cube.refs[17]).values[0] = 65536;
            ((Entity) cube.refs[17]).values[1] = 0;
            ((Entity) cube.refs[17]).values[2] = ((Entity) ((Entity) cube.refs[2]).refs[0]).values[0];
            applyTransform((Entity) cube.refs[13], 16, (Entity) cube.refs[17]);
            EntityTicker.applyBounds((Entity) cube.refs[15], (Entity) cube.refs[13], 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[14], (Entity) cube.refs[15], (Slot) cube.refs[22]);
            ((Entity) cube.refs[17]).values[0] = 0;
            ((Entity) cube.refs[17]).values[1] = 65536;
            ((Entity) cube.refs[17]).values[2] = ((Entity) ((Entity) cube.refs[2]).refs[0]).values[1];
            applyTransform((Entity) cube.refs[13], 16, (Entity) cube.refs[17]);
            EntityTicker.applyBounds((Entity) cube.refs[15], (Entity) cube.refs[13], 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[14], (Entity) cube.refs[15], (Slot) cube.refs[23]);
            ((Entity) cube.refs[17]).values[0] = 0;
            ((Entity) cube.refs[17]).values[1] = -65536;
            ((Entity) cube.refs[17]).values[2] = -((Entity) ((Entity) cube.refs[2]).refs[1]).values[1];
            applyTransform((Entity) cube.refs[13], 16, (Entity) cube.refs[17]);
            EntityTicker.applyBounds((Entity) cube.refs[15], (Entity) cube.refs[13], 16, (Entity) cube.refs[5]);
            SceneState.bindHolder((Entity) cube.refs[14], (Entity) cube.refs[15], (Slot) cube.refs[19]);
            SlotTable tab = (SlotTable) cube.refs[26];
            EntityTicker.copyState((Slot) cube.refs[20], tab.slots[0]);
            EntityTicker.copyState((Slot) cube.refs[18], tab.slots[1]);
            EntityTicker.copyState((Slot) cube.refs[21], tab.slots[2]);
            EntityTicker.copyState((Slot) cube.refs[22], tab.slots[3]);
            EntityTicker.copyState((Slot) cube.refs[23], tab.slots[4]);
            EntityTicker.copyState((Slot) cube.refs[19], tab.slots[5]);
            cube.state = 1;
        }
        return (SlotTable) cube.refs[26];
    }

    public static int computeWeight(MapCell piece, MapCell left, MapCell right,
                                    boolean throughHelper, Entity data) {
        if (left.linked != null) {
            return left.linked == right ? 65536 : 0;
        }

        int dist;
        if (throughHelper) {
            CollisionBody.placeOnCircle(left, right, (MapCell) data.refs[5], data);
            dist = angleBetween(piece, (MapCell) data.refs[5], left, data);
        } else {
            dist = 11796480 - angleBetween(piece, left, right, data);
        }

        Entity dcEnt = (Entity) EntityTicker.getPrimaryEntity(
                (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]).refs[5];
        int dc1 = ActionHandler.distanceSquared(piece, left, dcEnt);
        int dc2 = ActionHandler.distanceSquared(left, right, dcEnt);

        Entity groupEnt = (Entity) data.refs[8];

        int dc1K = dc1 * 100;
        int dc2K = dc2 * 100;

        // 27 fuzzy rules: 3 angle bands x 3 ranges for each of the two distances
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    int rp1;
                    switch (i) {
                        case 0: rp1 = SceneState.interpolateFraction(dist, 11796480, 1441792, groupEnt); break;
                        case 1: rp1 = SceneState.interpolateFraction(dist, 8847360, 1441792, groupEnt); break;
                        case 2: rp1 = SceneState.interpolateFraction(dist, 5898240, 1441792, groupEnt); break;
                        default: rp1 = -2147483647; break;
                    }
                    int rp2 = ActionHandler.pickDecoder(dc1K, j, groupEnt);
                    int rp3 = ActionHandler.pickDecoder(dc2K, k, groupEnt);

                    int idx = i * 9 + j * 3 + k;
                    int chosen = rp2 < rp3 ? rp2 : rp3;
                    if (rp1 < chosen) chosen = rp1;
                    ((int[]) groupEnt.refs[2])[idx] = chosen;
                    int percent;
                    switch (((int[]) ((Entity) groupEnt.refs[0]).refs[0])[idx]) {
                        case 25: percent = 16384; break;
                        case 50: percent = 32768; break;
                        case 75: percent = 49152; break;
                        case 100: percent = 65536; break;
                        default: percent = -2147483647; break;
                    }
                    ((int[]) groupEnt.refs[3])[idx] = percent;
                }
            }
        }

        int weightedSum = 0;
        int totalWeight = 0;
        for (int i = 0; i < 27; i++) {
            weightedSum += (int) ((long) ((int[]) groupEnt.refs[2])[i] * ((int[]) groupEnt.refs[3])[i] >> 16);
            totalWeight += ((int[]) groupEnt.refs[2])[i];
        }

        int normalized = (int) (((long) weightedSum << 16) / totalWeight);

        return SceneState.interpolateFraction(-normalized, -34878, 6554, (Entity) data.refs[8]);
    }

    public static void serializeNode(Entity stream, Entity obj) {
        switch (obj.type) {
            case 243:
                if (obj.values[9] == 4) {
                    if (ActionHandler.canSettle((Entity) obj.refs[3])) {
                        obj.values[9] = 2;
                    } else if (EntityTicker.isValidMode((Entity) obj.refs[3])) {
                        obj.values[9] = 3;
                    } else {
                        obj.values[9] = 5;
                    }
                } else if (obj.values[9] >= 10 && obj.values[9] <= 12) {
                    Entity animEntity = (Entity) obj.refs[2];
                    Entity stateEntity = (Entity) animEntity.refs[11];
                    while (((Entity) obj.refs[2]).flag == 0) {
                        tickFor(500, (Entity) obj.refs[2]);
                        stateEntity.values[2] = stateEntity.values[1];
                    }
                    SceneState.resetObject(stateEntity);
                    Entity configEntity = (Entity) obj.refs[6];
                    int flags = EntityTicker.getDirtyMask(configEntity);
                    if ((flags & 0xC) != 0) {
                        obj.state = 1;
                    }
                    EntityTicker.refreshDirty(obj);
                    SceneState.setMode(configEntity.values[5], obj);
                    advanceTweens(0, (Entity) obj.refs[2]);
                    obj.values[9] = 13;
                } else if (obj.values[9] == 13) {
                    advanceTweens(0, (Entity) obj.refs[2]);
                }
                ActionHandler.writeInt(obj.values[6], stream);
                ActionHandler.writeInt(obj.values[9], stream);
                applyBoolBit(obj.state != 0, stream);
                ActionHandler.writeInt(CollisionBody.getIndex((Entity) obj.refs[3]), stream);
                for (int i = 0; i < obj.values[7]; i++) {
                    serializeNode(stream, ((Entity[]) obj.refs[4])[i]);
                }
                serializeNode(stream, (Entity) obj.refs[5]);
                serializeNode(stream, (Entity) obj.refs[6]);
                return;

            case 123:
                ActionHandler.writeByte((byte) obj.values[9], stream);
                ActionHandler.writeByte((byte) obj.values[10], stream);
                ActionHandler.writeInt(obj.values[3], stream);
                applyBoolBit(obj.locked != 0, stream);
                applyBoolBit(obj.phase != 0, stream);
                ActionHandler.writeInt(obj.values[6], stream);
                applyBoolBit(obj.flag2 != 0, stream);
                ActionHandler.writeByte((byte) obj.values[8], stream);
                ActionHandler.writeInt(obj.values[7], stream);
                return;

            case 117:
                SceneState.writeFixed(obj.values[3], stream);
                applyBoolBit(obj.phase != 0, stream);
                applyBoolBit(obj.state != 0, stream);
                CollisionBody[] bodies = new CollisionBody[3];
                bodies[0] = (CollisionBody) obj.refs[1];
                bodies[1] = (CollisionBody) obj.refs[2];
                bodies[2] = (CollisionBody) obj.refs[0];
                for (int i = 0; i < 3; i++) {
                    ActionHandler.writeInt(bodies[i].cursor, stream);
                    ActionHandler.writeInt(bodies[i].base, stream);
                    ActionHandler.writeInt(bodies[i].count, stream);
                    ActionHandler.writeInt(bodies[i].bottom, stream);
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

            case 100:
                ActionHandler.writeInt(obj.values[1], stream);
                for (int i = 0; i < 16; i++) {
                    MapCell cell = ((MapCell[]) obj.refs[0])[i];
                    ActionHandler.writeInt(cell.attributes, stream);
                    ActionHandler.writeInt(cell.posX, stream);
                    ActionHandler.writeInt(cell.posY, stream);
                    ActionHandler.writeInt(cell.extent2, stream);
                    ActionHandler.writeInt(cell.transform.cursor, stream);
                    ActionHandler.writeInt(cell.transform.base, stream);
                    ActionHandler.writeInt(cell.transform.count, stream);
                    ActionHandler.writeInt(cell.transform.bottom, stream);
                    ActionHandler.writeInt(cell.count, stream);
                }
                ActionHandler.writeInt(obj.values[0], stream);
                return;

            default:
                ActionHandler.writeByte((byte) obj.values[0], stream);
                applyBoolBit(obj.flag != 0, stream);
                serializeNode(stream, (Entity) obj.refs[0]);
                return;
            }
    }

    public static void dispatchOp(int index, boolean write, Entity src, Entity dst) {
        switch (dst.type) {
            case 241:
                if (index == 11) {
                    if (write) {
                        computeCollision(ActionHandler.toVector(src), dst);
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
                        case 13:
                            short[] bounds = SceneState.getBounds(src);
                            short x = bounds[0];
                            short y = bounds[1];
                            short w = bounds[2];
                            short h = bounds[3];
                            short dw = dst.phase;
                            short dh = dst.offsetY;
                            ActionHandler.setBounds4(x, y, w, h, dst);
                            EntityTicker.translate((short) (x - dw), (short) (y - dh), dst);
                            break;
                        default:
                            EntityTicker.applyAction(index, write, src, dst);
                            break;
                    }
                } else {
                    switch (index) {
                        case 13:
                            CollisionBody.setRect(dst.phase, dst.offsetY, dst.locked, dst.state, src);
                            break;
                        default:
                            EntityTicker.applyAction(index, write, src, dst);
                            break;
                    }
                }
                break;

            case 108:
                if (index == 8) {
                    if (write) {
                        int[] p = (int[]) src.refs[1];
                        short[] color = new short[3];
                        if ((byte) src.flag != 0) {
                            color[0] = (short) ((byte) (p[0] + p[4]) & 0xff);
                            color[1] = (short) ((byte) (p[1] + p[5]) & 0xff);
                            color[2] = (short) ((byte) (p[2] + p[6]) & 0xff);
                        } else {
                            color[0] = (short) ((byte) p[0] & 0xff);
                            color[1] = (short) ((byte) p[1] & 0xff);
                            color[2] = (short) ((byte) p[2] & 0xff);
                        }
                        SceneState.setFogColor(color, dst);
                    } else {
                        short[] color = (short[]) dst.refs[2];
                        int[] p = (int[]) src.refs[1];
                        p[4] = color[0];
                        p[5] = color[1];
                        p[6] = color[2];
                    }
                } else {
                    EntityTicker.applyAction(index, write, src, dst);
                }
                break;

            case 73:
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
                    EntityTicker.applyParam(index, write, src, dst);
                }
                break;

            case 99:
                if (index == 10) {
                    if (write) {
                        int[] p = (int[]) src.refs[1];
                        CollisionBody handle0 = new CollisionBody(p[0], new Entity(p[1], p[2], p[3], 58));
                        if ((byte) src.flag != 0) {
                            CollisionBody handle1 = new CollisionBody(p[4], new Entity(p[5], p[6], p[7], 58));
                            CollisionBody delta = obtainHandle();
                            ActionHandler.multiplyQuaternions(delta, handle0, handle1);
                            handle0.cursor = delta.cursor;
                            handle0.base = delta.base;
                            handle0.count = delta.count;
                            handle0.bottom = delta.bottom;
                        }
                        copyTransform(handle0, dst);
                    } else {
                        CollisionBody handle0 = SceneState.selectHandle(dst);
                        int[] p = (int[]) src.refs[1];
                        p[4] = handle0.cursor;
                        p[5] = handle0.base;
                        p[6] = handle0.count;
                        p[7] = handle0.bottom;
                    }
                }
                break;

            case 66:
                EntityTicker.applyParam(index, write, src, dst);
                break;

            case 225:
                if (index == 6) {
                    if (write) {
                        SceneState.setStatus((short) CollisionBody.getTickPhaseMod(src), dst);
                    } else {
                        short ty = EntityTicker.getExtent(dst);
                        int[] p = (int[]) src.refs[1];
                        p[4] = ty;
                    }
                } else {
                    EntityTicker.applyAction(index, write, src, dst);
                }
                break;

            case 82:
            case 177:
                EntityTicker.applyAction(index, write, src, dst);
                break;

            case 12:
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
}
