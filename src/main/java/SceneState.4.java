/*
 * Holds a large set of static scene fields shared by every caller, plus static helpers that act on
 * Entity graphs reached through getRoot(), whose refs[9] entity works as a hub for sub-entities
 * such as the key buffer, the sequence table and the settings. handleEvent is the main path. For
 * events -128 to -122 it first updates widgets and a HUD panel. It then handles key events -125
 * and -121 to -119, including a typed-digit matcher that fires a command once a key sequence is
 * complete. The other helpers stand alone: slot setup, bit-field offsets, bounds reads, a
 * fixed-point 3x4 matrix product, a level lookup and a random particle quaternion.
 */
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * Only data belongs to an instance; every other field is static, so all callers read and write one
 * shared copy.
 */
public final class SceneState {
    /**
     * Static fields without an initializer start at 0, false or null until assigned; enabled,
     * slots and lastIndex are the ones given starting values here.
     */
    public static int activeCount;
    public static boolean enabled = true;
    public static int loadCount;
    public static short[] shortBuffer;
    public static int[] intBuffer;
    public static int[] dirtyFlags;
    public static short[] shortTable;
    public static Object lock;
    public static int frameCount;
    public byte[] data;
    public static Entity clipNode;
    public static int[] indexTable;
    public static float[] floatBuffer;
    public static Entity currentNode;
    public static Background background;
    /**
     * Created once when the class is initialised, with 50 handles from MapCell.createHandles.
     */
    public static CollisionBody[] slots = MapCell.createHandles(50);
    public static Transform transform;
    public static float[] weights;
    public static boolean dirty;
    public static int budget;
    public static Entity[] entities;
    public static Transform cameraTransform;
    public static int mode;
    public static thesimspool pool;
    public static int counter;
    public static byte[] byteBuffer;
    public static short[] codeBuffer;
    public static boolean paused;
    /**
     * Starts at -1 rather than the default 0.
     */
    public static int lastIndex = -1;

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
        int ai[] = (int[])(int[])entity.refs[1];
        // The byte cast means only the low eight bits of flag are tested. With the flag set, the
        // second four entries are added to the first: {10, 20, 30, 40, 1, 2, 3, 4} gives {11, 22,
        // 33, 44}. Each result is narrowed to short, so sums outside -32768..32767 wrap.
        if((byte)entity.flag == 0) {
            return ActionHandler.makeShort4((short)ai[0], (short)ai[1], (short)ai[2], (short)ai[3]);
        } else {
            return ActionHandler.makeShort4((short)(ai[0] + ai[4]), (short)(ai[1] + ai[5]), (short)(ai[2] + ai[6]), (short)(ai[3] + ai[7]));
        }
    }

    /**
     * Forwards both arguments unchanged to ActionHandler.writeInt.
     */
    public static void dispatch(int i, Entity entity) {
        ActionHandler.writeInt(i, entity);
    }
    
    /**
     * Returns true only when the key part below consumes the event. The widget and HUD updates for
     * events -128 to -122 never set the result, so every code other than -125 and -121 to -119
     * returns false.
     */
    private static boolean handleEvent(Entity slot, int event, int flags, Entity ctx) {
        boolean result = false;
    
        // Only these five codes run the widget block; -124 and -123 go straight to the switch.
        // entity32, taken from the hub's refs[22], is the extra argument for every applyMode call
        // below.
        if (event == -127 || event == -126 || event == -128 || event == -125 || event == -122) {
            Entity entity32 = (Entity) ((Entity) getRoot().refs[9]).refs[22];
    
            // instanceof also screens out a null slot, and only slots whose kind passes
            // isReachable(…, 67) are touched.
            if (slot instanceof Entity && ActionHandler.isReachable(slot.kind, (short) 67)) {
                byte type = (byte) slot.type;
    
                // On -127 a type 1 slot applies the mode to itself. A type 7 slot applies it to
                // every item of its child 1, walking from index ints[1] - 1 down to 0, so a group
                // whose ints[1] is 0 applies nothing.
                if (event == -127) {
                    if (type == 1) {
                        CollisionBody.applyMode(slot, flags, entity32);
                    } else if (type == 7) {
                        Entity entity33 = EntityTicker.getChildAt(1, slot);
                        for (int j = entity33.ints[1] - 1; j >= 0; j--) {
                            CollisionBody.applyMode(EntityTicker.getItem(j, entity33), flags, entity32);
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
                            Entity entity34 = (Entity) ctx.refs[18];
                            // The index comes from ctx.refs[18].ints[2] and selects the same
                            // position in each array of the hub's refs[9] entity.
                            int index = entity34.ints[2];
                            Entity entity35 = (Entity) ((Entity) getRoot().refs[9]).refs[9];
                            // The order fixed here (getResult, refs[2], percentOf, refs[6],
                            // refs[3], refs[4]) is the order in which the values are written to
                            // the slots below.
                            int[] values = new int[6];
                            values[0] = EntityTicker.getResult(index, entity35);
                            values[1] = ((int[]) entity35.refs[2])[index];
                            values[2] = percentOf(index, entity35);
                            values[3] = ((int[]) entity35.refs[6])[index];
                            values[4] = ((int[]) entity35.refs[3])[index];
                            values[5] = ((int[]) entity35.refs[4])[index];
    
                            ((Entity) ctx.refs[2]).ints[1] = 4 + index * 6;
    
                            // Just before this loop, ints[1] of ctx.refs[2] is set to 4 + index *
                            // 6, giving each index its own run of six after the first four. For
                            // example, index 0 starts at 4 and index 2 at 16. Each of the six
                            // nextSlot(-1, …) results receives one value, in values order.
                            for (int k = 0; k < 6; k++) {
                                Entity slot2 = (Entity) MapCell.nextSlot(-1, (Entity) ctx.refs[2]);
                                applyState(new SceneState(values[k]), slot2);
                            }
                        }
                    }
                }
    
                // Types 5 and 14 drive a tile-frame child: child 0 for type 5, and child 1 for
                // type 14 once the reassignment below has run.
                if (type == 14 || type == 5) {
                    Entity entity36 = EntityTicker.getChildAt(0, slot);
    
                    // On -127 a type 5 slot swaps the group attached to its child 0 between paired
                    // layouts taken from entity41 slots 3, 2, 5 and 4. With shorts[3] set, 3
                    // becomes 5 and 2 becomes 4; otherwise 5 goes back to 3 and 4 to 2. A current
                    // layout that matches no candidate is left as it is.
                    if (event == -127 && type == 5) {
                        ActionHandler layout = (ActionHandler) entity36.refs[3];
                        Entity entity37 = (Entity) ((Entity) getRoot().refs[9]).refs[7];
                        Entity entity40 = MapCell.allocateNode(131076, entity37);
                        Entity entity41 = (Entity) entity40.refs[0];
    
                        ActionHandler layout2 = (ActionHandler) MapCell.nextSlot(3, entity41);
                        ActionHandler layout3 = (ActionHandler) MapCell.nextSlot(2, entity41);
                        ActionHandler layout4 = (ActionHandler) MapCell.nextSlot(5, entity41);
                        ActionHandler layout5 = (ActionHandler) MapCell.nextSlot(4, entity41);
    
                        if (slot.shorts[3] != 0) {
                            if (layout == layout2) {
                                EntityTicker.attachGroup(layout4, entity36);
                            } else if (layout == layout3) {
                                EntityTicker.attachGroup(layout5, entity36);
                            }
                        } else if (layout == layout4) {
                            EntityTicker.attachGroup(layout2, entity36);
                        } else if (layout == layout5) {
                            EntityTicker.attachGroup(layout3, entity36);
                        }
                        // Runs after any attach, and also when no swap took place.
                        CollisionBody.refreshState(entity40, entity37);
                    } else if (type == 14) {
                        entity36 = EntityTicker.getChildAt(1, slot);
                    }
    
                    // A -125 event changes the frame only when shorts[1] is set and hasFlagSet
                    // passes: flags 1 selects frame 1 and any other flags select frame 0.
                    if (slot.shorts[1] != 0 && event == -125 && ActionHandler.hasFlagSet(slot)) {
                        int frame = (flags == 1) ? 1 : 0;
                        EntityTicker.setTileFrame(frame, entity36);
                    }
    
                    // -126 selects frame 0 for flags 1 and frame 2 otherwise, with no shorts[1] or
                    // hasFlagSet test.
                    if (event == -126) {
                        int frame = (flags == 1) ? 0 : 2;
                        EntityTicker.setTileFrame(frame, entity36);
                    }
                }
            }
    
            // HUD 面板的布局与显示
            if (hasFlag(2, ctx) && event == -127 && flags == 1) {
                // Runs only when ctx passes hasFlag(2, …) on a -127 event with flags 1, and is
                // skipped when ctx.refs[7] is null.
                Entity ctxLayout = (Entity) ctx.refs[7];
                if (ctxLayout != null && slot instanceof Entity && ActionHandler.isReachable(slot.kind, (short) 67)) {
                    byte type = (byte) slot.type;
                    // Only types 1, 7, 8 and 11 place the panel; other types leave it untouched.
                    if (type == 1 || type == 7 || type == 8 || type == 11) {
                        // state 0 means the panel children have not been sized yet. state is set
                        // to 1 further down, so this block runs once per ctxLayout and later
                        // passes only redo the s84 range and the visibility.
                        if (ctxLayout.state == 0) {
                            // 获取多个子节点
                            Entity entity65 = EntityTicker.getChildAt(0, slot);
                            Entity entity66 = EntityTicker.getChildAt(0, (Entity) ctxLayout.refs[2]);
                            Entity entity79 = EntityTicker.getChildAt(2, (Entity) ctxLayout.refs[2]);
                            Entity entity67 = EntityTicker.getChildAt(1, (Entity) ctxLayout.refs[2]);
                            Entity entity68 = EntityTicker.getChildAt(0, entity67);
                            Entity entity69 = EntityTicker.getChildAt(1, entity67);
                            Entity entity77 = EntityTicker.getChildAt(2, entity67);
    
                            // Worked example: with pair[0] of the slot's child 0 at 100 and a
                            // panel limit of 240, s71 = 90, sTargetWidth = 150 and s82 = 88. With
                            // s73 = 24, a header height of 8 and an entity77 height of 6, s94 =
                            // 10.
                            short s72 = CollisionBody.getLimit(entity67);
                            short s71 = (short) (CollisionBody.readShortPair(entity65)[0] - 10);
                            short sTargetWidth = (short) (CollisionBody.getLimit((Entity) ctxLayout.refs[2]) - s71);
                            short s73 = 24;
                            // The height defaults to 24 and follows the slot's own height only
                            // when ctxLayout.flag is set.
                            if (ctxLayout.flag != 0) {
                                s73 = getHeight(slot);
                            }
                            short headerHeight = getHeight(entity68);
                            short s94 = (short) (s73 - headerHeight - getHeight(entity77));
                            short s82 = (short) (CollisionBody.readShortPair(entity65)[0] - 12);
    
                            // The ActionHandler.setRange calls receive the computed widths and
                            // heights and the local setRange calls receive offsets, each as a pair
                            // followed by the entity it applies to.
                            ActionHandler.setRange(s72, s73, entity67);
                            setRange((short) (s71 - s72), (short) 0, entity67);
                            ActionHandler.setRange(s72, s94, entity69);
                            // s94 + headerHeight equals s73 - getHeight(entity77), so entity77's
                            // offset is the panel height minus its own height; in the example
                            // above, 10 + 8 = 18 = 24 - 6.
                            setRange((short) 0, (short) (s94 + headerHeight), entity77);
                            ActionHandler.setRange(sTargetWidth, s73, entity66);
                            setRange(s71, (short) 0, entity66);
                            // entity79 gets s82 and the second value that lookupLimit returns for
                            // its cached value and priority.
                            setRange(s82, CollisionBody.lookupLimit(EntityTicker.getCachedValue(entity79), getPriority(entity79))[1], entity79);
    
                            Entity panel = (Entity) ctxLayout.refs[2];
                            // The panel itself keeps its current limit and gets a height one more
                            // than s73.
                            ActionHandler.setRange(CollisionBody.getLimit((Entity) ctxLayout.refs[2]), (short) (s73 + 1), panel);
                        }
    
                        // Read on every pass, not only the first, so the panel follows the slot's
                        // current second pair value.
                        short s84 = (short) (CollisionBody.readShortPair(slot)[1] - 0);
                        Entity target = (Entity) ctxLayout.refs[2];
                        Entity source = (Entity) ctxLayout.refs[2];
                        // target and source are the same panel: its first value comes from
                        // lookupLimit, and only the second is replaced by s84.
                        setRange(CollisionBody.lookupLimit(EntityTicker.getCachedValue(source), getPriority(source))[0], s84, target);
    
                        // The panel is shown exactly when slot.shorts[3] is non-zero, the same
                        // field that picks the layout direction for type 5 above.
                        ActionHandler.setVisible(slot.shorts[3] != 0, (Entity) ctxLayout.refs[2]);
    
                        // Setting state after relinkToRoot and resetCounter makes both calls run
                        // only on the first layout for this ctxLayout.
                        if (ctxLayout.state == 0) {
                            EntityTicker.relinkToRoot((Entity) ctxLayout.refs[1]);
                            CollisionBody.resetCounter((Entity) ctxLayout.refs[1]);
                            ctxLayout.state = 1;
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
                    result = ActionHandler.onKeyEvent((byte) slot.shorts[4], ctx);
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
                    // entity0 is the typed-key buffer: refs[1] holds the keys and ints[3] their
                    // count, while ints[0] is written by the key-7 branch below and cleared on
                    // -121.
                    Entity entity0 = (Entity) ((Entity) getRoot().refs[9]).refs[2];
                    result = false;
                    // On -120 the matcher runs only when entity0.flag is set; -121 only clears
                    // entity0.ints[0].
                    if (!visibleEnabled) {
                        if (entity0.flag != 0) {
                            entity0.ints[2] = 0;
                            boolean noPartialMatch = true;
                            scan: {
                                // 按键 7..16 为数字键，依次记入输入序列并与各指令序列比较
                                if (flags >= 7 && flags <= 16) {
                                    // Each digit key is appended at position ints[3] before
                                    // matching, so the new key takes part in this round.
                                    int[] intsBuffer = (int[]) entity0.refs[1];
                                    int bufferLength = entity0.ints[3];
                                    entity0.ints[3] = bufferLength + 1;
                                    intsBuffer[bufferLength] = flags;
    
                                    Entity[] sequences = (Entity[]) ((Entity) getRoot().refs[9]).refs[3];
                                    // Only the first 17 entries of the hub's refs[3] array are
                                    // checked, and null entries are skipped.
                                    for (int i = 0; i < 17; i++) {
                                        Entity entity = sequences[i];
                                        if (entity != null) {
                                            int[] typed = (int[]) entity0.refs[1];
                                            int typedLength = entity0.ints[3];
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
                                                    int[] digits = (int[]) entity0.refs[1];
                                                    int end = entity0.ints[3];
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
                                                            entity.flag = 1;
                                                            ((Entity) EntityTicker.getPrimaryEntity((Entity) ((Entity) getRoot().refs[9]).refs[8]).refs[1]).state = 1;
                                                            break;
                                                        case 199: {
                                                            entity.flag = 1;
                                                            // Assigns value 2 to slots 2, 1 and 0 and sets all
                                                            // twelve entries of refs[0] to 1. It then stores
                                                            // loadCount - 1 in entry 3 of refs[4] of the root's
                                                            // refs[2], all before resetFlags.
                                                            Entity entity9 = (Entity) ((Entity) getRoot().refs[9]).refs[9];
                                                            for (int j = 2; j >= 0; j--) {
                                                                EntityTicker.assignSlot(j, 2, entity9);
                                                            }
                                                            for (int j = 11; j >= 0; j--) {
                                                                ((int[]) entity9.refs[0])[j] = 1;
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
                                                            // The command applies only when the primary entity's
                                                            // root value is not 2. state records whether the
                                                            // typed number was non-zero, then command 22 is sent
                                                            // to the hub's refs[6].
                                                            if (EntityTicker.getRootValue(EntityTicker.getPrimaryEntity((Entity) ((Entity) root.refs[9]).refs[8])) != 2) {
                                                                int state;
                                                                if (value != 0) {
                                                                    state = 1;
                                                                } else {
                                                                    state = 0;
                                                                }
                                                                entity.state = (short) state;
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
                                                            CollisionBody.handleAction(-103, (Entity) ((Entity) root.refs[9]).refs[6]);
                                                            break;
                                                        }
                                                        default: {
                                                            Entity root = getRoot();
                                                            // Values 0..4 pick an entry from the short array in
                                                            // the hub's refs[12] and then send
                                                            // handleAction(-102); larger values do nothing.
                                                            if (value < 5) {
                                                                CollisionBody.selectEntry(((short[]) ((Entity) ((Entity) root.refs[9]).refs[12]).refs[0])[value]);
                                                                CollisionBody.handleAction(-102, (Entity) ((Entity) root.refs[9]).refs[6]);
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                // Any full match clears the buffer and leaves the
                                                // scan at once, so later patterns are not checked
                                                // for this key.
                                                clearInput(entity0);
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
                                    clearInput(entity0);
                                }
                            }
                            // While the buffer flag is set, -120 is always consumed here, so the
                            // fallbacks below never see it.
                            result = true;
                        } else if (flags == 7 && entity0.ints[0] == 0) {
                            entity0.ints[0] = flags;
                            entity0.ints[1] = 0;
                            EntityTicker.relinkToRoot((Entity) entity0.refs[0]);
                        }
                    } else {
                        entity0.ints[0] = 0;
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
                        result = ActionHandler.handleInput(flags, ctx);
                    }
                }
    
                // Keys 6 and 5 are the last fallback. They set the visible flag of ctx.refs[3] or
                // ctx.refs[4] to false on -121 and true on -120 or -119, and count as consumed.
                if (!result) {
                    if (flags == 6) {
                        Entity entity3 = (Entity) ctx.refs[3];
                        EntityTicker.setVisibleFlag(!visibleEnabled, entity3);
                        result = true;
                        break;
                    }
                    if (flags == 5) {
                        Entity entity4 = (Entity) ctx.refs[4];
                        EntityTicker.setVisibleFlag(!visibleEnabled, entity4);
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
    public static boolean isDirty(Entity slot) {
        if (CollisionBody.canInteract(slot)) {
            Entity entity1 = (Entity) slot.refs[2];
            if (entity1 != null && isActive(entity1)) {
                Entity entity2 = CollisionBody.getRoot();
                Entity entity3 = MapCell.findChildAt(EntityTicker.getLinked(slot).ints[0], entity2);
                if (isActive(entity3)) return true;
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
     * Resets cursor, base, count and bottom to the identity quaternion in 28-bit fixed point,
     * builds a random rotation from a scratch vector, multiplies it in and normalizes. Since the
     * start is the identity, the stored result is the built quaternion scaled to unit length.
     */
    public static void initParticle(CollisionBody entity, Entity slot) {
        Entity entity4 = new Entity(MapCell.getRoot(), 58);
        // 0x10000000 is 1 << 28, which is 1.0 for the >> 28 products below, where cursor plays the
        // scalar part.
        entity.cursor = 0x10000000;
        entity.base = 0;
        entity.count = 0;
        entity.bottom = 0;
        // All three components are non-negative multiples of 6 taken from randomShort(0,
        // Short.MAX_VALUE), so the axis never has a negative component.
        int x = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        entity4.ints[0] = x;
        int y = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        entity4.ints[1] = y;
        int z = 6 * CollisionBody.randomShort((short) 0, (short) Short.MAX_VALUE);
        entity4.ints[2] = z;
        int len = EntityTicker.vectorLog2(entity4);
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
            int scale = CollisionBody.fixedPointScale(16, half);
            ang = ActionHandler.fixedSin(16, half) << 12;
            // Each component is divided by len in 16.16 fixed point, multiplied by scale, and
            // brought from 16 to 28 fraction bits by the final << 12, as ang is.
            qx = (int) ((long) (int) (((long) entity4.ints[0] << 16) / len) * scale >> 16) << 12;
            qy = (int) ((long) (int) (((long) entity4.ints[1] << 16) / len) * scale >> 16) << 12;
            qz = (int) ((long) (int) (((long) entity4.ints[2] << 16) / len) * scale >> 16) << 12;
        }
        // 四元数相乘
        int s0 = (int) ((long) entity.cursor * ang >> 28)
                - ((int) ((long) entity.base * qx >> 28) + (int) ((long) entity.count * qy >> 28) + (int) ((long) entity.bottom * qz >> 28));
        int s1 = (int) ((long) entity.base * ang >> 28) + (int) ((long) entity.cursor * qx >> 28) + (int) ((long) entity.bottom * qy >> 28)
                - (int) ((long) entity.count * qz >> 28);
        int s2 = (int) ((long) entity.count * ang >> 28) + (int) ((long) entity.cursor * qy >> 28) - (int) ((long) entity.bottom * qx >> 28)
                + (int) ((long) entity.base * qz >> 28);
        int s3 = (int) ((long) entity.bottom * ang >> 28) + (int) ((long) entity.cursor * qz >> 28) + (int) ((long) entity.count * qx >> 28)
                - (int) ((long) entity.base * qy >> 28);
        // The four sums are kept in locals and stored only after all are computed, since each one
        // reads every old component.
        entity.cursor = s0;
        entity.base = s1;
        entity.count = s2;
        entity.bottom = s3;
        // 归一化
        int base = entity.base;
        int count = entity.count;
        int bottom = entity.bottom;
        int cursor = entity.cursor;
        // 0x4000000000000000L is 2^62; divided by the root and shifted right by 6, it gives the
        // reciprocal length in 28-bit fixed point. A root of 1 << 28 yields (2^62 / 2^28) >> 6 =
        // 2^28, which is 1.0 and leaves a unit quaternion unchanged.
        int qLen = (int) (0x4000000000000000L / EntityTicker.isqrtShifted(28,
                (int) ((long) base * base >> 28) + (int) ((long) count * count >> 28) + (int) ((long) bottom * bottom >> 28)
                + (int) ((long) cursor * cursor >> 28)) >> 6);
        // All four components are scaled by the same factor, keeping their ratios.
        entity.cursor = (int) ((long) entity.cursor * qLen >> 28);
        entity.base = (int) ((long) entity.base * qLen >> 28);
        entity.count = (int) ((long) entity.count * qLen >> 28);
        entity.bottom = (int) ((long) entity.bottom * qLen >> 28);
    }

}
