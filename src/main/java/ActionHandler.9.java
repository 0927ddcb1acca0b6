/*
 * Static helpers that act on Entity records through their numbered refs, ints and states slots.
 * They toggle M3G render resources (World, Camera, lights), run 16.16 fixed-point geometry checks
 * and clamps, lay out list children, switch an entity's track under a global lock, and read an
 * entity's fields from a stream. What a slot holds depends on the entity's type code, so every
 * method requires the entity to have the shape its type expects. Several methods reach shared
 * scene state through SceneState.getRoot().refs[9]. Instances hold per-item data;
 * updateCompositing reads their flags through MapCell.getHandler.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.media.Player;

/**
 * Holds per-item data. Only flags is read in this class, by updateCompositing.
 */
public final class ActionHandler {

    public byte kind;
    public short shortField;
    /**
     * Bit 0x20000 selects an alpha-tested compositing mode and bit 0x8000 selects plain alpha
     * blending, as read by updateCompositing.
     */
    public int flags;
    public Image image;
    public byte[] buffer;
    public short[] values;
    public Image2D image2D;

    /**
     * Turns 3D rendering on or off for an entity and the entities it points to. Type 23 passes the
     * call to refs[3]. Type 46 keeps its flag in enabled and owns the Camera in refs[33]. All
     * other types keep their flag in states[2], switch refs[10] first, and then build or take
     * apart the World in refs[14].
     */
    public static void setRenderEnabled(boolean enable, Entity target) {

        switch (target.type) {
            case 23 /* 0x17 */: {
                setRenderEnabled(enable, (Entity) target.refs[3]);
                return;
            }

            case 46 /* 0x2e */: {
                // Returns early when the flag already matches, so repeated calls never create a
                // second Camera or reset the lights again.
                if (target.enabled == (enable ? 1 : 0)) return;
                target.enabled = (short) (enable ? 1 : 0);
                if (target.enabled == 1) {
                    Camera camera = new Camera();
                    target.refs[33] = camera;
                    target.mode = 1;
                } else {
                    ((Graphics3D) target.refs[34]).resetLights();
                    // On disable the Graphics3D light list is rebuilt. A null transform makes M3G
                    // place the light at identity, while the refs[36] light is added with its own
                    // node transform.
                    if ((Light) target.refs[35] != null) {
                        ((Graphics3D) target.refs[34]).addLight((Light) target.refs[35], null);
                    }
                    if ((Light) target.refs[36] != null) {
                        Transform transform = new Transform();
                        ((Light) target.refs[36]).getTransform(transform);
                        ((Graphics3D) target.refs[34]).addLight((Light) target.refs[36], transform);
                    }
                    target.refs[33] = null;
                }
                return;
            }
        }

        // states[2] is 0 or 1, so comparing it with the boolean mapped to 0 or 1 skips redundant
        // work, just like the type 46 branch.
        if ((enable ? 1 : 0) == target.states[2]) return;

        target.states[2] = (short) (enable ? 1 : 0);
        // The child is switched before the World is built, so anything the child sets up on
        // enabling is in place before findCamera reads refs[10].
        setRenderEnabled(enable, (Entity) target.refs[10]);
        if (target.states[2] == 1) {
            World world = new World();
            target.refs[14] = world;
            ((World) target.refs[14]).setBackground((Background) target.refs[11]);
            ((World) target.refs[14]).addChild(CollisionBody.findCamera((Entity) target.refs[10]));
            ((World) target.refs[14]).setActiveCamera(CollisionBody.findCamera((Entity) target.refs[10]));
            // Enabling sets both states[0] and states[1] to 1. The disable path leaves them as
            // they are.
            target.states[0] = 1;
            target.states[1] = 1;
            return;
        }

        if ((World) target.refs[14] != null) {
            Node node = null;
            // Children are removed from the last index down, so each getChild(i - 1) is still
            // valid while the count shrinks. Detaching them also frees nodes such as the camera,
            // which M3G allows in only one parent, so a later enable can add them to a new World.
            for (int i = ((World) target.refs[14]).getChildCount(); i > 0; i--) {
                node = ((World) target.refs[14]).getChild(i - 1);
                ((World) target.refs[14]).removeChild(node);
            }

            target.refs[14] = null;
        }

    }

    /**
     * Inclusive on both ends, so inRange(5, 5, 5) is true. Whenever low is greater than high, no
     * value passes.
     */
    public static boolean inRange(int value, int low, int high) {
        return (value < low || value > high) ? false : true;
    }

    /**
     * Checks whether the cell at index lies inside the grid bounds and is not too close to any
     * other occupied cell. Cells are the first ints[1] entries of the MapCell array in refs[0].
     */
    public static boolean isSpaceFree(int index, Entity grid) {
        MapCell cell = ((MapCell[]) grid.refs[0])[index];

        // posX must lie in 0..ints[8] and offsetX in 0..ints[2], both inclusive.
        if (cell.posX < 0 || cell.posX > grid.ints[8]) return false;
        if (cell.offsetX < 0 || cell.offsetX > grid.ints[2]) return false;

        for (int i = 0; i < grid.ints[1]; i++) {
            if (i == index) {
                continue;
            }

            cell = ((MapCell[]) grid.refs[0])[i];
            // Cells whose low five attribute bits are all zero are skipped, so they never block
            // placement.
            if ((cell.attributes & 0x1F) == 0) continue;

            // Each term is squared in long and shifted back by 16 on its own, so both truncate
            // separately. With i1 = 4096 and i2 = 0 the sum is 256, which is below 329 and blocks
            // placement. With i1 = 5000 it is 381 and passes.
            int i1 = cell.posX - ((MapCell[]) grid.refs[0])[index].posX;
            int i2 = cell.offsetX - ((MapCell[]) grid.refs[0])[index].offsetX;

            // squared distance in 16.16 fixed point
            int distNorm = (int) (((long) i1 * i1) >> 16) +
                    (int) (((long) i2 * i2) >> 16);

            if (distNorm < 329) {
                return false;
            }
        }

        return true;
    }

    /**
     * Turns an input into a signed impulse on refs[0]. Only directions 3 and 4 act: 3 pushes with
     * a positive value and 4 with a negative one.
     */
    public static void applyForce(int direction, int amount, int strength, Entity target) {

        if (direction != 3 && direction != 4) return;

        int i = 0;
        // A strength of zero uses the fixed magnitude 286 and ignores amount.
        if (strength == 0) {
            i = 286;
        } else {
            // The scale grows by 96 per 1000 of amount from a base of 14 and caps at 206, which is
            // reached at amount 2000. With amount 500 it is 14 + 48 = 62, and strength 2 then
            // gives (2 << 16) * 62 >> 16 = 124.
            int i1 = 14 + 96 * amount / 1000;
            if (i1 > 206) {
                i1 = 206;
            }

            i = (int) ((long) (strength << 16) * i1 >> 16);
        }

        // While the root's pending flag is set, the impulse is divided by (1 + ints[1]) in 16.16.
        // For example ints[1] = 65536 (1.0) halves it.
        if (((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[19]).pending != 0) {
            i = (int) (((long) i << 16) /
                    (((Entity)
                            EntityTicker.getPrimaryEntity((Entity) ((Entity)
                                            SceneState.getRoot().refs[9]).refs[8])
                            .refs[1]).ints[1] + 65536));
        }

        if (direction == 4) {
            i = -i;
        }

        applyImpulse(i, (Entity) target.refs[0]);
    }

    /**
     * Shows or hides the two direction indicators in refs[5] and refs[6]. Type 235 derives them
     * from an index range. Other types derive them from how the head and tail items are clipped
     * against the view in refs[7].
     */
    public static void updateDirections(Entity target) {
        Entity comp;

        if (target.type != 235) {
            if ((Entity) target.refs[5] == null) return;
            if (target.ints[1] <= 0) return;

            // The pos buffer is reused: the second computeClipOffset overwrites the head's result,
            // so each result is used right after it is computed.
            short[] pos = new short[2];

            comp = MapCell.getHead(target);
            EntityTicker.computeClipOffset(pos, comp, false, (Entity) target.refs[7]);
            SceneState.setActive(pos[1] < 0, (Entity) target.refs[6]);

            // refs[6] is active when the head is clipped on the negative side, and refs[5] when
            // the tail is clipped on the positive side.
            comp = getTail(target);
            EntityTicker.computeClipOffset(pos, comp, true, (Entity) target.refs[7]);
            SceneState.setActive(pos[1] > 0, (Entity) target.refs[5]);
        } else {
            if ((Entity) target.refs[5] == null) return;
            // When states[3] is nonzero both indicators are simply forced on.
            if (target.states[3] == 0) {
                int diff = target.ints[2];
                int iLowest = -1;
                int iHighest = -1;

                // Scans from both ends at once for the first and last entries of refs[4] whose
                // states[1] is set.
                for (int i = 0; i < target.ints[1]; i++) {
                    if (iLowest == -1 && ((Entity[]) target.refs[4])[i].states[1] != 0) iLowest = i;
                    if (iHighest == -1 && ((Entity[]) target.refs[4])[target.ints[1] - 1 - i].states[1] != 0)
                        iHighest = target.ints[1] - 1 - i;
                    // -1 OR anything is -1, so the loop stops only after both ends are found. If
                    // none is found both stay -1.
                    if ((iLowest | iHighest) != -1) break;
                }

                // With ints[2] = 2, iLowest = 0 and iHighest = 4, both indicators are on. When no
                // entry qualifies, refs[5] is off and refs[6] is on for any ints[2] of 0 or more.
                SceneState.setActive(diff < iHighest, (Entity) target.refs[5]);
                SceneState.setActive(diff > iLowest, (Entity) target.refs[6]);
            } else {
                SceneState.setActive(true, (Entity) target.refs[5]);
                SceneState.setActive(true, (Entity) target.refs[6]);
            }
        }
    }

    /**
     * Adds delta to the component in ints[5], then keeps the 16.16 vector (ints[5], ints[4])
     * inside the unit circle by recomputing ints[5] from ints[4].
     */
    public static void accelerate(int delta, Entity target) {

        target.ints[5] = target.ints[5] + delta;
        int i = target.ints[5];
        int i1 = target.ints[4];

        // Squares are summed in 16.16, with 65536 standing for 1.0.
        int distNorm = (int) (((long) i * i) >> 16) +
                (int) (((long) i1 * i1) >> 16);

        // clamp the vector to unit length in 16.16 fixed point
        if (distNorm > 65536) {
            // The replacement magnitude comes from 1 − y². With ints[4] = 32768 (0.5) that is
            // 65536 − 16384 = 49152, which goes to isqrtShifted.
            i1 = target.ints[4];
            i1 = (int) (((long) i1 * i1) >> 16);
            i1 = EntityTicker.isqrtShifted(16, 65536 - i1);

            // The sign follows the sign of delta, not the previous value of ints[5]. A delta of
            // zero cannot exceed the limit unless it was already exceeded, and then it gives the
            // negative root.
            if (delta > 0) {
                target.ints[5] = i1;
            } else {
                target.ints[5] = -i1;
            }
        }

        // changed is always set, whether or not clamping happened.
        target.changed = 1;
    }

    /**
     * Sets the front part (refs[4]) and back part (refs[3]) to a preset chosen by ints[13]: a
     * state looked up by id in refs[2] plus a fixed offset.
     */
    public static void applyPreset(Entity target) {

        int frontOffset = 0;
        int backOffset = 0;

        Entity primary = EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]);

        SceneState frontState = null;
        SceneState backState = null;
        // Any ints[13] outside 0..3 leaves both states null and both offsets 0, so both parts are
        // still moved to offset 0.
        switch (target.ints[13]) {
            case 0: {
                backOffset = -97;
                backState = (SceneState) MapCell.lookup(11, (Entity) target.refs[2]);
                frontOffset = 0;
                frontState = (SceneState) MapCell.lookup(14, (Entity) target.refs[2]);
                break;
            }

            case 1: {
                backOffset = -13;
                backState = (SceneState) MapCell.lookup(12, (Entity) target.refs[2]);
                frontOffset = -103;
                frontState = (SceneState) MapCell.lookup(10, (Entity) target.refs[2]);
                break;
            }

            case 2: {
                backOffset = -103;
                backState = (SceneState) MapCell.lookup(13, (Entity) target.refs[2]);
                frontOffset = 25;
                frontState = (SceneState) MapCell.lookup(10, (Entity) target.refs[2]);
                break;
            }

            // In preset 3 the front offset depends on the primary entity: -25 when getRootValue
            // returns 3, otherwise -47.
            case 3: {
                backOffset = -28;
                backState = (SceneState) MapCell.lookup(13, (Entity) target.refs[2]);
                frontOffset = EntityTicker.getRootValue(primary) == 3
                        ? -25
                        : -47;
                frontState = (SceneState) MapCell.lookup(10, (Entity) target.refs[2]);
                break;
            }
        }

        // Each state is applied before its offset is set, so the offset from this preset wins over
        // anything the state sets.
        if (frontState != null) {
            SceneState.applyState(frontState, (Entity) target.refs[4]);
        }
        MapCell.setOffset(frontOffset, (Entity) target.refs[4]);

        if (backState != null) {
            SceneState.applyState(backState, (Entity) target.refs[3]);
        }
        MapCell.setOffset(backOffset, (Entity) target.refs[3]);
    }

    /**
     * Writes the ids mapped to id into array, starting at 0, and returns how many were written.
     * Unknown ids write nothing and return 0. The caller's array must hold at least 14 entries,
     * the largest case.
     */
    public static int fillMappings(int id, int[] array, Entity entity) {
        int count = 0;
        switch (id) {
            case -2144698291:
            case -2144534450:
                count = 1;
                array[0] = -2144862132;
                break;
            case 32769:
                count = 1;
                array[0] = 131076;
                break;
            case 98307:
                count = 1;
                array[0] = 2457675;
                break;
            case 360459:
                array[0] = 393228;
                array[1] = 1540143;
                array[2] = 622611;
                array[3] = 753687;
                count = 5;
                array[4] = 2457675;
                break;
            case 393228:
                array[0] = -2144534450;
                count = 2;
                array[1] = 2457675;
                break;
            // Each of the six paired cases writes the two shared ids 786456 and 720918 into slots
            // 0 and 1. It then falls into the case below, which appends its own id at count. So
            // 425997 yields [786456, 720918, 1179684] with count 3, while 1146915 alone yields
            // [1179684] with count 1.
            case 425997:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1146915:
                array[count++] = 1179684;
                break;
            case 458766:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1343529:
                array[count++] = 1376298;
                break;
            case 491535:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1212453:
                array[count++] = 1245222;
                break;
            case 524304:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1409067:
                array[count++] = 1441836;
                break;
            case 557073:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1277991:
                array[count++] = 1310760;
                break;
            case 589842:
                array[0] = 786456;
                count = 2;
                array[1] = 720918;
                // falls through
            case 1474605:
                array[count++] = 1507374;
                break;
            case 688149:
                array[0] = 655380;
                count = 2;
                array[1] = 753687;
                break;
            case 720918:
                count = 1;
                array[0] = 753687;
                break;
            case 786456:
                count = 1;
                array[0] = 720918;
                break;
            case 819225:
                array[0] = 655380;
                array[1] = 720918;
                count = 3;
                array[2] = 622611;
                break;
            case 851994:
            case 884763:
            case 917532:
            case 950301:
            case 983070:
            case 1015839:
            case 1048608:
                count = 1;
                array[0] = 720918;
                break;
            case 1081377:
                array[0] = 655380;
                count = 2;
                array[1] = 720918;
                break;
            case 1114146:
                count = 1;
                array[0] = 655380;
                break;
            case 1540143:
                count = 1;
                array[0] = 2457675;
                break;
            case 1572912:
            case 1638450:
            case 1671219:
            case 1703988:
            case 1736757:
            case 1769526:
            case 1802295:
            case 1835064:
            case 1900602:
            case 1933371:
            case 1966140:
            case 2097216:
            case 2129985:
            case 2162754:
            case 2228292:
            case 2261061:
            case 2293830:
            case 2326599:
            case 2359368:
            case 2424906:
                array[0] = 2457675;
                array[1] = -2144862132;
                array[2] = 163845;
                array[3] = -2144698291;
                array[4] = 131076;
                count = 6;
                array[5] = 98307;
                break;
            case 1867833:
                array[0] = 2457675;
                array[1] = -2144862132;
                array[2] = 163845;
                array[3] = -2144698291;
                array[4] = 131076;
                count = 6;
                array[5] = 98307;
                break;
            case 1998909:
            case 2195523:
                array[0] = 2457675;
                array[1] = -2144862132;
                array[2] = 163845;
                array[3] = -2144698291;
                array[4] = 131076;
                array[5] = 98307;
                count = 7;
                array[6] = 327690;
                break;
            case 2031678:
                array[0] = 2457675;
                array[1] = -2144862132;
                array[2] = 163845;
                array[3] = -2144534450;
                array[4] = 294921;
                array[5] = 98307;
                array[6] = 360459;
                array[7] = 393228;
                array[8] = 1540143;
                array[9] = 622611;
                array[10] = 753687;
                array[11] = 655380;
                array[12] = 819225;
                count = 14;
                array[13] = 1081377;
                break;
            case 2392137:
                count = 1;
                array[0] = 2457675;
                break;
            case 2457675:
                count = 1;
                array[0] = 262152;
                break;
            // Ids not listed leave the array untouched.
            default:
                break;
        }
        return count;
    }

    /**
     * Picks a random entry from one of two index pools on source, attaches the matching prototype
     * from target.refs[1] under the parent node, and records the result in slot 14 of the root's
     * tables.
     */
    public static void assignChild(Entity source, Entity target) {

        Entity root = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0];
        int index;
        // The pool depends on target.refs[0].ints[0]. If it is 0, the choice is among the first
        // source.changed entries of refs[1]. Otherwise it is among the first source.pending
        // entries of refs[2].
        if (((Entity) target.refs[0]).ints[0] == 0) {
            index = ((int[]) source.refs[1])[CollisionBody.randomBetween((short) 0, (short) (source.changed - 1))];
        } else {
            index = ((int[]) source.refs[2])[CollisionBody.randomBetween((short) 0, (short) (source.pending - 1))];
        }
        target.ints[0] = index;

        Entity child = CollisionBody.attachChild((Entity) ((Entity) target.refs[0]).refs[14], ((Entity[]) target.refs[1])[target.ints[0]]);
        target.refs[6] = child;
        // The attached entity goes to refs[2][14] and the prototype's ints[0] to refs[3][14] of
        // the root entity, which replaces any earlier choice in that slot.
        int i = ((Entity[]) target.refs[1])[target.ints[0]].ints[0];

        ((Entity[]) root.refs[2])[14] = (Entity) target.refs[6];
        ((int[]) root.refs[3])[14] = i;
    }

    /**
     * Dispatches on type. Type 120 vibrates, type 205 starts its child sequence, and every other
     * type records value and relinks itself.
     */
    public static void trigger(int value, Entity target) {

        // For general types ints[3] is raised and ints[4] holds value. Type 161 is the only one
        // that keeps its ints[5] instead of resetting it to 0.
        if (target.type != 120) {
            if (target.type != 205) {
                target.ints[3] = 1;
                target.ints[4] = value;
                EntityTicker.relinkToRoot(target);
                if (target.type != 161) {
                    target.ints[5] = 0;
                }
            } else {
                // For type 205 a value of -1 means choose automatically. It becomes ints[1] when
                // the first child's count is negative, otherwise 0.
                int resolved = value;
                EntityTicker.relinkToRoot((Entity) target.refs[1]);

                if (-1 == value) {
                    resolved = 0;
                    if (SceneState.getCount(((Entity[]) target.refs[2])[0]) < 0) {
                        resolved = target.ints[1];
                    }

                }

                int index = 0;

                // Only children whose ints[2] is still 0 receive the resolved value, so values
                // already set are kept. Every child is reset and ticked once.
                while (index < target.ints[2]) {
                    if (((Entity[]) target.refs[2])[index].ints[2] == 0) {
                        ((Entity[]) target.refs[2])[index].ints[2] = resolved;
                    }

                    CollisionBody.resetCounter(((Entity[]) target.refs[2])[index]);

                    EntityTicker.tick(0, 0, ((Entity[]) target.refs[2])[index]);
                    ++index;
                }

                // If pending is set, changed is cleared after starting.
                if (target.pending != 0) {
                    target.changed = 0;
                }
            }
        } else {
            // Type 120 acts only when changed is nonzero. value is the vibration duration in
            // milliseconds passed to Display.vibrate.
            if (target.changed == 0) return;
            Display display = Display.getDisplay((thesimspool) SceneState.rootNode.refs[4]);
            display.vibrate(value);
            System.currentTimeMillis();
        }
    }

    /**
     * Stacks the first ints[1] elements of refs[4] inside the content child. If they overflow, the
     * header moves to the bottom and the content height is cut to the whole elements that fit.
     */
    public static void layoutChildren(Entity container, int minHeight) {

        Entity header = EntityTicker.getChildAt(0, container);
        Entity content = EntityTicker.getChildAt(1, container);

        Entity firstButton = EntityTicker.getChildAt(0, header);
        Entity secondButton = EntityTicker.getChildAt(1, header);

        // totalHeight is the container height. headerHeight is read before the header is moved and
        // is used only to place it.
        short totalHeight = SceneState.getHeight(container);
        int available = totalHeight;
        short headerHeight = SceneState.getHeight(header);
        container.refs[5] = firstButton;
        container.refs[6] = secondButton;
        container.refs[7] = content;

        // refs[5], refs[6] and refs[7] have just been cached with the header's two children and
        // the content, for use elsewhere.
        int count = container.ints[1];
        int offset = 0;
        int objIndex = 0;

        // Elements are placed top to bottom at running offsets. Heights 20 and 30 give positions 0
        // and 20, and offset ends at 50.
        while (objIndex < count) {
            Entity element = ((Entity[]) container.refs[4])[objIndex];
            short elementHeight = SceneState.getHeight(element);

            EntityTicker.replaceTarget(content, element);
            SceneState.setPosition(EntityTicker.getCachedValue(element), (short) offset, element);

            offset = offset + elementHeight;
            ++objIndex;
        }

        // Overflow means the stack reaches into the last minHeight of the container.
        if (offset >= totalHeight - minHeight) {
            SceneState.setPosition(EntityTicker.getCachedValue(header), (short) (totalHeight - headerHeight), header);

            int used = 0;
            short newHeaderHeight = SceneState.getHeight(header);
            // The reserved band is the larger of minHeight and the header's height after it moved.
            short reserved = (short) minHeight;
            if (newHeaderHeight > reserved) {
                reserved = newHeaderHeight;
            }
            available = totalHeight - reserved;

            objIndex = 0;
            while (objIndex < count) {
                Entity element = ((Entity[]) container.refs[4])[objIndex];
                short elementHeight = SceneState.getHeight(element);

                // Counts whole elements that fit. With available 80 and heights 30, 30, 30, used
                // reaches 60 and the third element stops the loop.
                if ((used + elementHeight) <= available) {
                    used += elementHeight;
                    ++objIndex;
                    continue;
                }
                // A partial element of kind 225 adds whole multiples of its step. In the example
                // above a step of 8 adds (80 − 60) / 8 * 8 = 16, so used becomes 76.
                if (element instanceof Entity && sameKind(element.type, (short) 225)) {
                    int step = stepSize((EntityTicker) element.refs[2]);
                    used += (available - used) / step * step;
                }
                break;
            }

            // If nothing fits, available stays at totalHeight minus reserved instead of 0.
            if (used > 0) {
                available = used;
            }
        }

        // Without overflow, the content gets the full container height.
        setExtent(CollisionBody.getLimit(container), (short) available, content);
        CollisionBody.updateBounds(container);
    }

    /**
     * Moves the primary entity's view by a small 16.16 step. Directions 3 and 4 move along the
     * second axis, directions 1 and 2 along the third.
     */
    public static void nudge(int direction, int amount, Entity target) {

        int viewMode = ((Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]).refs[6]).ints[9];
        // Snapping is used when the view mode in ints[9] is 0 or 2.
        boolean snap = viewMode == 2 || viewMode == 0
                ? true
                : false;
        // amount 0 gives 655, about 0.01 in 16.16. Otherwise the step is 66 per unit, so amount 10
        // gives 660. Directions 1 and 3 make it negative.
        int step = amount == 0 ? 655 : 66 * amount;
        if (direction == 3 || direction == 1) {
            step = -step;
        }

        Entity primary = EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]);
        Entity view = (Entity) primary.refs[5];

        if (direction == 3 || direction == 4) {
            SceneState.moveBy(0, step, 0, snap, view);
        } else if (direction == 1 || direction == 2) {
            SceneState.moveBy(0, 0, step, snap, view);
        }

        // The primary entity is flagged active even when direction matches no axis and nothing
        // moved.
        EntityTicker.setActiveFlag(true, primary);
    }

    /**
     * Puts child into the slot refs[5][child.ints[0]], after finding its partner and releasing or
     * preparing the slots involved.
     */
    public static void replaceChild(Entity child, Entity parent) {

        Entity partner = null;
        // Partners come in pairs: refs[1] with refs[4][0], and refs[3] with refs[4][1]. Any other
        // child is paired with refs[3].
        if (child == (Entity) parent.refs[1]) {
            partner = ((Entity[]) parent.refs[4])[0];
        } else if (child == ((Entity[]) parent.refs[4])[0]) {
            partner = (Entity) parent.refs[1];
        } else if (child == (Entity) parent.refs[3]) {
            partner = ((Entity[]) parent.refs[4])[1];
        } else {
            partner = (Entity) parent.refs[3];
        }

        Entity partnerSlot = MapCell.getSlotEntity(partner.ints[0], parent);
        Entity childSlot = MapCell.getSlotEntity(child.ints[0], parent);

        // The partner's slot is released only when it is a different slot, it is dirty, and the
        // partner still owns it.
        if (child.ints[0] != partner.ints[0] && SceneState.isDirty(partnerSlot) &&
                partner == ((Entity[]) parent.refs[5])[partner.ints[0]]) {
            SceneState.releaseSlot(partner, parent);
        }

        // These checks compare against the previous owner, so they must run before the slot is
        // reassigned below.
        if (((Entity[]) parent.refs[5])[child.ints[0]] != child && CollisionBody.isReady(childSlot)) {
            EntityTicker.dispatchKind(childSlot);
        }

        if (!SceneState.isDirty(childSlot) && childSlot.states[1] == 0) {
            SceneState.initObject(childSlot);
        }

        ((Entity[]) parent.refs[5])[child.ints[0]] = child;

        // Once the owner is recorded, the finishing step is chosen in this order: detach if the
        // slot is ready, refresh if it is dirty, and otherwise relink the parent.
        if (CollisionBody.isReady(childSlot)) {
            EntityTicker.detachChild(child, childSlot);
        } else if (SceneState.isDirty(childSlot)) {
            MapCell.refreshSlot(child.ints[0], parent);
        } else {
            EntityTicker.relinkToRoot(parent);
        }
    }

    /**
     * Returns the Euclidean distance between the offsetY and dirty pairs of two cells, in 16.16.
     * context is not read.
     */
    public static int distance(MapCell from, MapCell to, Entity context) {

        int i;

        int dx = to.offsetY - from.offsetY;
        int dy = to.dirty - from.dirty;
        // dx = dy = 0 gives 0. dx = 3.0 and dy = 4.0 give squares of 9.0 and 16.0, so the sum is
        // 25.0 (1638400) before isqrtShifted.
        i = (int) (((long) dx * dx) >> 16) +
                (int) (((long) dy * dy) >> 16);
        i = EntityTicker.isqrtShifted(16, i);
        return i;
    }

    /**
     * Fills target from the stream in source. The order of reads below must match the order in
     * which the data was written.
     */
    public static void loadState(Entity source, Entity target) {

        // Common fields come first, then two objects of kind 35 into refs[5] and refs[6], and one
        // of kind 4 into refs[7].
        CollisionBody.copyState(source, target);
        Entity loaded = (Entity) EntityTicker.readObject((byte) 35, true, false, source);
        target.refs[5] = loaded;
        loaded = (Entity) EntityTicker.readObject((byte) 35, true, false, source);
        target.refs[6] = loaded;
        loaded = (Entity) EntityTicker.readObject((byte) 4, true, false, source);
        target.refs[7] = loaded;
        // Two booleans, then two ints. The first int goes to ints[1], the used count, and the
        // second to ints[0], the capacity.
        short flag = (short) (SceneState.isSet(source) ? 1 : 0);
        target.states[1] = flag;
        flag = (short) (SceneState.isSet(source) ? 1 : 0);
        target.states[2] = flag;
        int i = EntityTicker.readInt(source);
        target.ints[1] = i;
        i = EntityTicker.readInt(source);
        target.ints[0] = i;

        // The array is sized by ints[0] but only ints[1] entries are read, so ints[1] must not
        // exceed ints[0]. Slots past ints[1] stay null.
        target.refs[4] = new Entity[target.ints[0]];

        int index = 0;
        while (index < target.ints[1]) {
            loaded = (Entity) EntityTicker.readObject((byte) -46, true, false, source);
            ((Entity[]) target.refs[4])[index] = loaded;
            ++index;
        }

        // Bounds are recomputed only after all children are in place.
        CollisionBody.updateBounds(target);
    }

    /**
     * Chooses M3G blending for target's appearance from the flags of its first item. With no item,
     * or neither flag bit set, it restores the entity in refs[0] from itself instead.
     */
    private static void updateCompositing(Entity target) {
        Entity modeHolder = (Entity) target.refs[0];
        Entity item = SceneState.findItem(0, target);
        if (item != null) {
            ActionHandler handler = MapCell.getHandler(item);
            // Bit 0x20000 takes precedence over bit 0x8000 when both are set.
            boolean alphaTest = (handler.flags & 0x20000) != 0;
            // 0xFFFF & 32768 reduces to bit 0x8000.
            if (!alphaTest && (handler.flags & 0xFFFF & 32768) == 0) {
                if (modeHolder != null) {
                    CollisionBody.restore(modeHolder, modeHolder);
                }
                return;
            }
            CompositingMode compositingMode;
            // An existing mode in the holder is reused. Otherwise a new one is created and set on
            // the Appearance in refs[5].
            if (modeHolder != null && (CompositingMode) modeHolder.refs[0] != null) {
                compositingMode = (CompositingMode) modeHolder.refs[0];
            } else {
                compositingMode = new CompositingMode();
                ((Appearance) target.refs[5]).setCompositingMode(compositingMode);
            }

            // 64 is CompositingMode.ALPHA. A threshold of 0.99609375 (255/256) lets only almost
            // fully opaque fragments pass.
            if ((handler.flags & 0x20000) != 0) {
                compositingMode.setBlending(64);
                compositingMode.setAlphaThreshold(0.99609375f);
            } else if ((handler.flags & 0xFFFF & 32768) != 0) {
                // Alpha blending with a threshold of 0, so the alpha test never rejects a
                // fragment.
                compositingMode.setBlending(64);
                compositingMode.setAlphaThreshold(0.0f);
            }
        } else {
            if (modeHolder != null) {
                CollisionBody.restore(modeHolder, modeHolder);
            }
        }
    }

    /**
     * Links ticker to source and swaps the track on the ticker's entity (refs[0]) to source's
     * track, or null when source is null. All steps run between acquireLock and unlock.
     */
    public static void setTarget(EntityTicker source, EntityTicker ticker) {

        ticker.owner = source;
        Entity primary = ticker.entity;
        Entity track = source != null ? source.track : null;

        SceneState.acquireLock();

        // Any current playback is stopped before the track is compared, so reselecting the same
        // track still stops it.
        if ((Entity) primary.refs[0] != null) {
            if (MapCell.isActive(primary) || MapCell.isQueued(primary)) {
                EntityTicker.stopPlayback(primary);
            }

            // If the same track is selected again and it already has a Player, the method unlocks
            // and returns without releasing or preparing.
            if (((Entity) primary.refs[0]) == track && (Player) ((Entity) primary.refs[0]).refs[2] != null) {
                CollisionBody.unlock();
                return;
            }

            // A previous track whose status is not 300 is freed: type 71 closes its stream, other
            // types are released.
            if (MapCell.getStatus((Entity) primary.refs[0]) != 300) {
                Entity previous = (Entity) primary.refs[0];
                if (previous.type != 71) {
                    release(previous);
                } else {
                    SceneState.closeStream(previous);
                }
            }
        }

        primary.refs[0] = track;

        if ((Entity) primary.refs[0] != null) {
            // Only a track without a Player in refs[2] is prepared. The looping and level settings
            // then come from the entity's changed and mode fields.
            if ((Player) track.refs[2] == null) {
                prepare((Entity) primary.refs[0]);
            }

            EntityTicker.setLooping(primary.changed != 0, primary);
            CollisionBody.setLevel(primary.mode, primary);
        }

        // Every path that acquires the lock releases it, both here and at the early return above.
        CollisionBody.unlock();
    }

    /**
     * Multiplies each component by factor and shifts right by shift, using long math so the
     * product does not overflow int.
     */
    public static Entity scale(int factor, int shift, Entity vector) {

        // Any type except 209 is treated as a three-component vector. For example factor 3 and
        // shift 1 turn (10, 20, 30) into (15, 30, 45). The arithmetic shift rounds down, so -3
        // gives -5.
        if (vector.type != 209) {
            return SceneState.createVector((int) ((long) vector.ints[0] * factor >> shift),
                    (int) ((long) vector.ints[1] * factor >> shift),
                    (int) ((long) vector.ints[2] * factor >> shift));
        }

        // Type 209 keeps only two components and is rebuilt with the same type code.
        return new Entity(
                (int) ((long) vector.ints[0] * factor >> shift),
                (int) ((long) vector.ints[1] * factor >> shift),
                209);
    }

}
