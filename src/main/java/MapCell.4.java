import java.util.Vector;

public final class MapCell {
    public int baseValue;
    public int bitFlags;
    public int count, flags, extent2, cullMode, active;
    public MapCell parent, children, next;
    public int delay;
    public int attributes;
    public int posX;
    public MapCell sibling;
    public CollisionBody transform;
    public int weight;
    public Entity data;
    public int cursor;
    public int offsetX;

    public static void initVector2(int capacity, int increment, Entity ent) {
        Vector v = new Vector(capacity, increment);
        ent.refs[0] = v;
    }

    public static void initVectorCopy(int capacity, int increment, Entity ent) {
        Vector v = new Vector(capacity, increment);
        ent.refs[0] = v;
    }

    public static void allocateBuffer(Entity ent) {
        ent.refs[1] = new int[12];
    }

    public static boolean advanceTweens(int step, Entity ent) {
        boolean changed = false;
        Entity layer = (Entity) ((Entity) ent.refs[10]).refs[5];
        for (int i = layer.values[1] - 1; i > 0; i--) {
            MapCell cell = ((MapCell[]) layer.refs[0])[i];
            if ((cell.attributes & 512) == 0) {
                continue;
            }
            int dt = step * 1000;
            if (dt == 0) {
                cell.posX = cell.baseValue;
            }
            if (cell.posX == cell.baseValue) {
                cell.attributes = 1024;
            } else {
                cell.posX += (int)((long) cell.cursor * dt >> 16);
                if (cell.posX > cell.baseValue) {
                    cell.posX = cell.baseValue;
                }
                cell.data.values[0] = (int)((long) cell.delay * dt >> 16);
                cell.data.values[1] = (int)((long) cell.weight * dt >> 16);
                cell.data.values[2] = (int)((long) cell.bitFlags * dt >> 16);
                int dist = EntityTicker.vectorLog2(cell.data);
                // rotation quaternion for the angular step (identity when too small)
                int cosV, sxb, sxc, sxd;
                if (dist < 10) {
                    cosV = 268435456;
                    sxb = 0;
                    sxc = 0;
                    sxd = 0;
                } else {
                    int half = dist >> 1;
                    int scale = CollisionBody.fixedPointScale(16, half);
                    cosV = ActionHandler.fixedSin(16, half) << 12;
                    int s = (int)(((long) cell.data.values[0] << 16) / dist);
                    sxb = (int)((long) s * scale >> 16) << 12;
                    s = (int)(((long) cell.data.values[1] << 16) / dist);
                    sxc = (int)((long) s * scale >> 16) << 12;
                    s = (int)(((long) cell.data.values[2] << 16) / dist);
                    sxd = (int)((long) s * scale >> 16) << 12;
                }
                int ox = cell.transform.cursor;
                int oy = cell.transform.base;
                int oz = cell.transform.count;
                int ow = cell.transform.bottom;
                cell.transform.cursor = (int)((long) ox * cosV >> 28) - ((int)((long) oy * sxb >> 28) + (int)((long) oz * sxc >> 28) + (int)((long) ow * sxd >> 28));
                cell.transform.base = (int)((long) oy * cosV >> 28) + (int)((long) ox * sxb >> 28) + (int)((long) ow * sxc >> 28) - (int)((long) oz * sxd >> 28);
                cell.transform.count = (int)((long) oz * cosV >> 28) + (int)((long) ox * sxc >> 28) + (int)((long) oy * sxd >> 28) - (int)((long) ow * sxb >> 28);
                cell.transform.bottom = (int)((long) ow * cosV >> 28) + (int)((long) ox * sxd >> 28) + (int)((long) oz * sxb >> 28) - (int)((long) oy * sxc >> 28);
                // renormalise the quaternion
                int n2 = (int)((long) cell.transform.base * cell.transform.base >> 28) + (int)((long) cell.transform.count * cell.transform.count >> 28) + (int)((long) cell.transform.bottom * cell.transform.bottom >> 28) + (int)((long) cell.transform.cursor * cell.transform.cursor >> 28);
                int mag = EntityTicker.isqrtShifted(28, n2);
                int norm = (int) (4611686018427387904L / mag >> 6);
                cell.transform.cursor = (int)((long) cell.transform.cursor * norm >> 28);
                cell.transform.base = (int)((long) cell.transform.base * norm >> 28);
                cell.transform.count = (int)((long) cell.transform.count * norm >> 28);
                cell.transform.bottom = (int)((long) cell.transform.bottom * norm >> 28);
            }
            if (cell.attributes != 1024) {
                changed = true;
            }
            EntityTicker.setActiveFlag(true, (Entity) ent.refs[10]);
        }
        return changed;
    }

    public static void updateBody(int step, Entity ent) {
        int massShift = ent.values[5];
        ((Entity) ent.refs[4]).values[0] = (int) (((long) ((Entity) ent.refs[19]).values[0] << 16) / massShift);
        ((Entity) ent.refs[4]).values[1] = (int) (((long) ((Entity) ent.refs[19]).values[1] << 16) / massShift);
        ((Entity) ent.refs[4]).values[2] = (int) (((long) ((Entity) ent.refs[19]).values[2] << 16) / massShift);
        ((Entity) ent.refs[5]).values[0] += (int)((long)((Entity) ent.refs[4]).values[0] * step >> 16);
        ((Entity) ent.refs[5]).values[1] += (int)((long)((Entity) ent.refs[4]).values[1] * step >> 16);
        ((Entity) ent.refs[5]).values[2] += (int)((long)((Entity) ent.refs[4]).values[2] * step >> 16);
        if ((byte) ent.mode == 1 && ((byte) ent.flagBits & 8) != 0) {
            boolean st = ((byte) ent.flagBits & 2) != 0 || SceneState.hasBit4(ent);
            if (st) {
                int minc = SceneState.takeEntity(16, (Entity) ent.refs[5]);
                if (((minc < 0) ? -minc : minc) < 655) {
                    ActionHandler.resetNodes(ent);
                }
            }
        }
        Entity v = new Entity(ActionHandler.scale(step, 16, (Entity) ent.refs[5]), 58);
        CollisionBody st = (CollisionBody) ent.refs[1];
        int mag = EntityTicker.vectorLog2(v);
        // rotation quaternion for the angular step (identity when too small)
        int cosV, sxb, sxc, sxd;
        if (mag < 10) {
            cosV = 268435456;
            sxb = 0;
            sxc = 0;
            sxd = 0;
        } else {
            int half = mag >> 1;
            int scale = CollisionBody.fixedPointScale(16, half);
            cosV = ActionHandler.fixedSin(16, half) << 12;
            int s = (int)(((long) v.values[0] << 16) / mag);
            sxb = (int)((long) s * scale >> 16) << 12;
            s = (int)(((long) v.values[1] << 16) / mag);
            sxc = (int)((long) s * scale >> 16) << 12;
            s = (int)(((long) v.values[2] << 16) / mag);
            sxd = (int)((long) s * scale >> 16) << 12;
        }
        int ox = st.cursor;
        int oy = st.base;
        int oz = st.count;
        int ow = st.bottom;
        st.cursor = (int)((long) ox * cosV >> 28) - ((int)((long) oy * sxb >> 28) + (int)((long) oz * sxc >> 28) + (int)((long) ow * sxd >> 28));
        st.base = (int)((long) oy * cosV >> 28) + (int)((long) ox * sxb >> 28) + (int)((long) ow * sxc >> 28) - (int)((long) oz * sxd >> 28);
        st.count = (int)((long) oz * cosV >> 28) + (int)((long) ox * sxc >> 28) + (int)((long) oy * sxd >> 28) - (int)((long) ow * sxb >> 28);
        st.bottom = (int)((long) ow * cosV >> 28) + (int)((long) ox * sxd >> 28) + (int)((long) oz * sxb >> 28) - (int)((long) oy * sxc >> 28);
        // renormalise the quaternion
        int n2 = (int)((long) st.base * st.base >> 28) + (int)((long) st.count * st.count >> 28) + (int)((long) st.bottom * st.bottom >> 28) + (int)((long) st.cursor * st.cursor >> 28);
        int mag2 = EntityTicker.isqrtShifted(28, n2);
        int norm = (int) (4611686018427387904L / mag2 >> 6);
        st.cursor = (int)((long) st.cursor * norm >> 28);
        st.base = (int)((long) st.base * norm >> 28);
        st.count = (int)((long) st.count * norm >> 28);
        st.bottom = (int)((long) st.bottom * norm >> 28);
        if (SceneState.hasBit4(ent)) {
            Entity p = ActionHandler.getOwner((Entity) ent.refs[0]);
            v = new Entity(ActionHandler.subtract((Entity) ent.refs[12], p), 58);
            Entity orig = new Entity(58);
            st = (CollisionBody) ent.refs[1];
            EntityTicker.rotateByQuaternion(-st.bottom, st.count, -st.base, st.cursor, orig, 16, st);
            Entity dst = (Entity) ent.refs[12];
            p = ActionHandler.getOwner((Entity) ent.refs[0]);
            int offset = SceneState.takeEntity(16, v);
            Entity s = ActionHandler.scale(offset, 16, orig);
            s = EntityTicker.addPoints(s, p);
            CollisionBody.copyState2(s, dst);
            return;
        }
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
        if ((byte) ent.mode == 1 && ((byte) ent.flagBits & 8) != 0 && CollisionBody.hasLowBit(ent)) {
            int minc = SceneState.takeEntity(16, (Entity) ent.refs[20]);
            if (((minc < 0) ? -minc : minc) < 655) {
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

    private static void applyTransform(Entity ent, int scale, Entity v) {
        CollisionBody.copyState2(v, ent);
        ActionHandler.scaleVector(scale, ent);
    }

    public static short getFlags(Entity ent) {
        return ent.tag;
    }

    public static boolean isActive(Entity ent) {
        return ent.active != 0;
    }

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

    public static CollisionBody[] createHandles(int n) {
        CollisionBody[] arr = new CollisionBody[n];
        for (int i = 0; i < n; i++) {
            arr[i] = new CollisionBody();
        }
        return arr;
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >>> shift;
    }

    public static void solveConstraints(Entity ent) {
        Entity path = (Entity) ((Entity) ent.refs[13]).refs[1];
        short gate = ((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[19]).gate;
        boolean active = gate != 0 && isActive(path);
        if (active) {
            MapCell mc = (MapCell) path.refs[4];
            Entity vel = new Entity(58);
            vel.values[0] = mc.posX;
            vel.values[1] = 1311;
            vel.values[2] = mc.offsetX;
            SceneState.applyRecursive(vel, (Entity) ent.refs[6]);
            Entity target = (Entity) ent.refs[6];
            copyTransform(identityMatrix(), target);
        }
        selectItem((short) 3, active, ent);
        for (int i = 0; i < 3; i++) {
            selectItem((short) (0 + i), false, ent);
        }
        if (gate == 0) {
            return;
        }
        int i = path.values[0];
        int end = (((boolean[])(path.refs[0]))[0]) ? 0 : 1;
        for (; i > end; i--) {
            int ax = ActionHandler.getTableEntry(i, 0, path);
            int ay = ActionHandler.getTableEntry(i, 1, path);
            int bx = ActionHandler.getTableEntry(i, 2, path);
            int by = ActionHandler.getTableEntry(i, 3, path);
            int dx = ax - bx;
            int dy = ay - by;
            int ndx = -dx;
            int len2 = (int)((long)((long) dx * dx >> 16) + 0 + (int)((long)((long) dy * dy >> 16)));
            if (EntityTicker.isqrtShifted(16, len2) != 0) {
                int n = (int) (4611686018427387904L / EntityTicker.isqrtShifted(16, len2) >> 30);
                // offset perpendicular to the segment
                int wx = (int)((long)((long) dy * n >> 16));
                int wy = (int)((long)((long) 0 * n >> 16));
                int wz = (int)((long)((long) ndx * n >> 16));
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
                px += (int)(((long)((bx - wx) - cx) << 16) / 131072);
                py += (int)(((long)((1311 - wy) - cy) << 16) / 131072);
                pz += (int)(((long)((by - wz) - cz) << 16) / 131072);
                selectItem((short) (0 + i - 1), true, ent);
                Entity v = new Entity(px, py, pz, 58);
                int ex = bx + wx - cx;
                int ey = 1311 + wy - cy;
                int ez = by + wz - cz;
                n = (int) (4611686018427387904L / EntityTicker.isqrtShifted(16, (int)((long)((long) ex * ex >> 16)) + (int)((long)((long) ey * ey >> 16)) + (int)((long)((long) ez * ez >> 16))) >> 30);
                ex = (int)((long)((long) ex * n >> 16));
                ey = (int)((long)((long) ey * n >> 16));
                ez = (int)((long)((long) ez * n >> 16));
                Entity axis = new Entity(ex, ey, ez, 58);
                int angle = CollisionBody.angleBetween(CollisionBody.makeMask(16), axis);
                CollisionBody cq = new CollisionBody(EntityTicker.allocate(16), angle, 16);
                int fx = ax - wx - cx;
                int fy = 1311 - wy - cy;
                int fz = ay - wz - cz;
                int d = EntityTicker.isqrtShifted(16, (int)((long) fx * fx >> 16) + (int)((long) fy * fy >> 16) + (int)((long) fz * fz >> 16));
                int r1 = (int) (((long) d << 16) / 1638);
                int r2 = 65536;
                int len = EntityTicker.isqrtShifted(16, (int)((long) dx * dx >> 16) + 0 + (int)((long) dy * dy >> 16));
                int r3 = (int) (((long) len << 16) / 1638);
                Entity st = ((Entity[])(ent.refs[36]))[0 + i - 1];
                Entity pa = (Entity) st.refs[1];
                Entity pb = (Entity) pa.refs[1];
                SceneState.applyRecursive(v, st);
                copyTransform(cq, pa);
                applyScale(new Entity(r1, r2, r3, 58), pb);
            }
        }
    }

    public static SceneState duplicate(byte[] src, SceneState buf) {
        SceneState result = new SceneState(buf.data);
        SceneState.appendBytes(src, result);
        return result;
    }

    public static SceneState fromString(String s) {
        byte[] input = s.getBytes();
        SceneState data = new SceneState();
        SceneState.fillBytes(input, 0, input.length, data);
        return data;
    }

}
