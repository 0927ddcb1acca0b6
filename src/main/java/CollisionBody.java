/*
 * A record of four ints. Most instances are rotation quaternions in fixed point with 28 fraction
 * bits, so 1 << 28 stands for 1.0: w is the scalar part and x, y and z the vector part. The same
 * record also serves as a rectangle or as a small state record, with the four fields read as a
 * group. The static helpers cover the fixed-point maths used with such quaternions, the lists and
 * flags of generic Entity records, the dirty-rectangle and widget bounds of the screen, key and
 * command routing from the screen to the focused widget, the M3G objects kept in entity slots and
 * the shared audio lock. Angles are radians in the same fixed point as the values they go with,
 * so with 16 fraction bits pi is 205887.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class CollisionBody {
    /**
     * Vector part of a quaternion; in a rectangle x and y are the corner.
     */
    public int x;
    public int y;
    public int z;
    /**
     * Scalar part of a quaternion, 1 << 28 for the identity rotation.
     */
    public int w;

    /**
     * Shared generator for the random helpers.
     */
    public static Random random = new Random();

    /**
     * Creates a record with all four fields zero; callers fill it in.
     */
    public CollisionBody() {
    }

    /**
     * Copies the four fields of source, so the new record shares nothing with it.
     */
    public CollisionBody(CollisionBody source) {
        this.w = source.w;
        this.x = source.x;
        this.y = source.y;
        this.z = source.z;
    }

    /**
     * Takes w as it is and x, y and z from ints[0..2] of the kind-58 vector.
     */
    public CollisionBody(int w, Entity vector) {
        this.w = w;
        this.x = vector.ints[0];
        this.y = vector.ints[1];
        this.z = vector.ints[2];
    }

    /**
     * Builds the rotation by angle about a unit axis held in ints[0..2]. The axis and the angle
     * (radians) carry shift fraction bits; the result has 28. For example, axis (0, 65536, 0) and
     * angle 205887 with shift 16 give the half turn about y: w about 0 and y about 1 << 28.
     */
    public CollisionBody(Entity axis, int angle, int shift) {
        int half = angle >> 1;
        int up = 28 - shift;
        int sinHalf = sine(shift, half);
        this.w = ActionHandler.fixedCosine(shift, half) << up;
        this.x = (int) ((long) axis.ints[0] * sinHalf >> shift) << up;
        this.y = (int) ((long) axis.ints[1] * sinHalf >> shift) << up;
        this.z = (int) ((long) axis.ints[2] * sinHalf >> shift) << up;
    }

    /**
     * Returns pi with shift fraction bits, scaled from 205887 at 16 bits the way the other
     * fixed-point helpers do it.
     */
    private static int pi(int shift) {
        return shift == 16 ? 205887 : (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
    }

    /**
     * Sine of angle, both with shift fraction bits. ActionHandler.fixedCosine returns the cosine, so
     * this evaluates it a quarter turn back: sin(a) = cos(a - pi / 2). At angle 0 the result is 0
     * and at pi / 2 it is 1 << shift.
     */
    public static int sine(int shift, int angle) {
        return ActionHandler.fixedCosine(shift, angle - (pi(shift) >> 1));
    }

    /**
     * Arc cosine of a 16.16 value in -1..1, as an unsigned 16.16 angle from 0 to pi.
     */
    public static int arcCos(int cosine) {
        return ActionHandler.fixedArcCosine(16, cosine);
    }

    /**
     * Angle between two 16.16 vectors held in ints[0..2]: the arc cosine of their dot product
     * divided by both lengths. A zero vector gives the angle 0.
     */
    public static int angleBetween(Entity from, Entity to) {
        int lengths = (int) ((long) vectorLength(from) * vectorLength(to) >> 16);
        if (lengths == 0) {
            return 0;
        }
        // fixedArcCosine gives 0 for a quotient rounded past 1.0 and pi for one past -1.0.
        return arcCos((int) (((long) dot(from, 16, to) << 16) / lengths));
    }

    /**
     * 16.16 length of the vector in ints[0..2].
     */
    private static int vectorLength(Entity vector) {
        int squared = (int) ((long) vector.ints[0] * vector.ints[0] >> 16) + (int) ((long) vector.ints[1] * vector.ints[1] >> 16)
                + (int) ((long) vector.ints[2] * vector.ints[2] >> 16);
        if (squared <= 0) {
            return 0;
        }
        return EntityTicker.sqrt(16, squared);
    }

    /**
     * Dot product of two vectors in ints[0..2], each carrying shift fraction bits.
     */
    public static int dot(Entity a, int shift, Entity b) {
        return (int) ((long) a.ints[0] * b.ints[0] >> shift) + (int) ((long) a.ints[1] * b.ints[1] >> shift)
                + (int) ((long) a.ints[2] * b.ints[2] >> shift);
    }

    /**
     * Linear interpolation from start to end by a 16.16 factor: 32768 gives the midpoint, so 0 and
     * 100 give 50.
     */
    public static int lerp(int start, int end, int factor) {
        return start + (int) ((long) (end - start) * factor >> 16);
    }

    /**
     * Random int from low to high, both included, from the shared generator. When high is below
     * low the result is low.
     */
    public static int jitter(short low, short high) {
        if (high < low) {
            return low;
        }
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    /**
     * Applies the rotation to the target's transform record, as MapCell.copyTransform does for a
     * kind 99 node (refs[2]), a kind 192 wrapper (refs[3]) or any other node (refs[1]).
     */
    public static void apply(CollisionBody rotation, Entity target) {
        MapCell.copyTransform(rotation, target);
    }

    /**
     * Hands the mover's new speed on: the mover is marked dirty, so its next update integrates
     * with the speed just set.
     */
    public static void apply(Entity mover) {
        EntityTicker.markDirty(mover);
    }

    /**
     * Adds a child to a list whose refs[0] holds an Entity array and whose ints[1] counts the
     * used entries (kinds 136, 176 and 231). The array grows through SceneState.ensureSlotCapacity;
     * a Vector list gets the child appended instead.
     */
    public static void addChild(Entity child, Entity list) {
        if (list.refs[0] instanceof Vector) {
            ((Vector) list.refs[0]).addElement(child);
            return;
        }
        SceneState.ensureSlotCapacity(list.ints[1] + 1, list);
        ((Entity[]) list.refs[0])[list.ints[1]] = child;
        list.ints[1]++;
    }

    /**
     * X offset of a line of lineWidth inside a box of boxWidth: 0 for mode 0 (left), half the
     * free space for mode 1 (centred) and all of it for mode 2 (right). A box 100 wide and a line
     * 60 wide give 0, 20 and 40.
     */
    public static short alignOffset(byte mode, int boxWidth, short lineWidth) {
        switch (mode) {
            case 1:
                return (short) ((boxWidth - lineWidth) / 2);
            case 2:
                return (short) (boxWidth - lineWidth);
            default:
                return 0;
        }
    }

    /**
     * Appends an element to the Vector that a list entity keeps in refs[0]; a pose (kind 130)
     * takes the added pose's rotation and position instead.
     */
    public static void addElement(Entity element, Entity list) {
        if (list.kind == 130) {
            // A pose (a camera's refs[24], SceneState.attachBody) takes the added pose's values.
            assign(element, list);
            return;
        }
        ((Vector) list.refs[0]).addElement(element);
    }

    /**
     * Whether item is in the list: the Vector in refs[0], or the first ints[1] entries of an
     * Entity array there. Items are compared by reference.
     */
    public static boolean contains(Entity item, Entity list) {
        if (list.refs[0] instanceof Vector) {
            return ((Vector) list.refs[0]).contains(item);
        }
        Entity[] entries = (Entity[]) list.refs[0];
        for (int i = 0; i < list.ints[1]; i++) {
            if (entries[i] == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the entity stands on the board of the match: its position (the position of its
     * pose, SceneState.resolveOwner), taken into board coordinates with project, must get the
     * classify code 0, which means inside every edge of the board rectangle.
     */
    public static boolean isOnBoard(Entity match, Entity entity, Entity board) {
        return EntityTicker.classify(match, project(match, SceneState.resolveOwner(entity), board), board) == 0;
    }

    /**
     * Writes count bytes of the array to the stream entity one by one through
     * ActionHandler.writeByte, so the cursor in ints[0] advances and the changed flag is raised
     * only for bytes that differ.
     */
    public static void appendBytes(byte[] bytes, int count, Entity stream) {
        for (int i = 0; i < count; i++) {
            ActionHandler.writeByte(bytes[i], stream);
        }
    }

    /**
     * The fade value in ints[3] (0 to 65536) has just changed: the entity is marked dirty, so the
     * next frame draws it with that value.
     */
    public static void applyBlend(Entity entity) {
        EntityTicker.markDirty(entity);
    }

    /**
     * Stores the fog entity in refs[1] of the appearance entity and sets its Fog (refs[0] of the
     * fog entity) on the Appearance in refs[5]; a null fog removes it, as the other appearance
     * setters do.
     */
    public static void applyFog(Entity fog, Entity appearance) {
        appearance.refs[1] = fog;
        ((Appearance) appearance.refs[5]).setFog(fog == null ? null : (Fog) fog.refs[0]);
    }

    /**
     * Writes the record that goes with the input code just pushed: the position of source
     * (ints[0..2]) and then the w, x, y and z of the body, each as an int.
     */
    public static void writePose(byte code, Entity source, CollisionBody body, Entity target) {
        ActionHandler.writeInt(source.ints[0], target);
        ActionHandler.writeInt(source.ints[1], target);
        ActionHandler.writeInt(source.ints[2], target);
        ActionHandler.writeInt(body.w, target);
        ActionHandler.writeInt(body.x, target);
        ActionHandler.writeInt(body.y, target);
        ActionHandler.writeInt(body.z, target);
    }

    /**
     * Pushes the look just stored in the profile (its refs[2] record) to what shows it, through
     * the per-kind update of EntityTicker.dispatchKind.
     */
    public static void applyLook(Entity profile) {
        EntityTicker.dispatchKind(profile);
    }

    /**
     * Returns value with the mask bits set when set is true and cleared otherwise.
     */
    public static int applyMask(int value, boolean set, int mask) {
        if (set) {
            return value | mask;
        }
        return value & ~mask;
    }

    /**
     * A selection change (-127) reaches an item: its mode takes the event's parameter, and the
     * shared record in the hub's refs[22] is marked dirty so it is written back.
     */
    public static void applyMode(Entity item, int mode, Entity shared) {
        item.mode = (short) mode;
        EntityTicker.markDirty(shared);
    }

    /**
     * Turns preset entry index of a menu on or off: the entry in the menu's slot table (refs[18])
     * is enabled or disabled through ActionHandler.setEnabled.
     */
    public static void applyPreset(boolean enabled, int index, Entity menu) {
        ActionHandler.setEnabled(enabled, EntityTicker.getSlotEntry(index, (Entity) menu.refs[18]));
    }

    /**
     * Sets every entry of the boolean table the entity refers to in refs[1] to the given value.
     */
    public static void applyToTable(boolean value, Entity entity) {
        boolean[] entries = (boolean[]) entity.refs[1];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = value;
        }
    }

    /**
     * Copies a value record into an existing one. A kind 153 area assigns its two corners in
     * refs[0] and refs[1]; a kind 130 pose copies its rotation (refs[0]), assigns its position
     * (refs[1]) and takes the fraction bits in ints[0]; a kind 209 point copies ints[0..1] and
     * any other record (a kind 58 vector) ints[0..2]. The target keeps its identity, so holders
     * of it see the new values.
     */
    public static void assign(Entity source, Entity target) {
        if (source.kind == 153) {
            assign((Entity) source.refs[0], (Entity) target.refs[0]);
            assign((Entity) source.refs[1], (Entity) target.refs[1]);
            return;
        }
        if (source.kind == 130) {
            CollisionBody from = (CollisionBody) source.refs[0];
            CollisionBody to = (CollisionBody) target.refs[0];
            to.w = from.w;
            to.x = from.x;
            to.y = from.y;
            to.z = from.z;
            assign((Entity) source.refs[1], (Entity) target.refs[1]);
            target.ints[0] = source.ints[0];
            return;
        }
        target.ints[0] = source.ints[0];
        target.ints[1] = source.ints[1];
        if (source.kind != 209) {
            target.ints[2] = source.ints[2];
        }
    }

    /**
     * Makes a copy of the prototype (kind, ints, shorts and the links in refs) and adds it to the
     * parent list with addChild, returning the copy.
     */
    public static Entity attachChild(Entity parent, Entity prototype) {
        Entity child = new Entity(prototype.kind);
        System.arraycopy(prototype.ints, 0, child.ints, 0, Math.min(prototype.ints.length, child.ints.length));
        System.arraycopy(prototype.shorts, 0, child.shorts, 0, Math.min(prototype.shorts.length, child.shorts.length));
        System.arraycopy(prototype.refs, 0, child.refs, 0, Math.min(prototype.refs.length, child.refs.length));
        addChild(child, parent);
        return child;
    }

    /**
     * Sets entry key of the screen's key table (refs[7], one short per internal key code) to
     * value and returns the entry it replaced. The screen maps key 20 (fire) and key 24 (left
     * soft key) to 5, select, and keys 22, 23 and 25 to 6, back.
     */
    public static int setKeyEntry(int key, int value, Entity screen) {
        short[] table = (short[]) screen.refs[7];
        int previous = table[key];
        table[key] = (short) value;
        return previous;
    }

    /**
     * Bytes per pixel of an image format code, kept in bits 10 and 11 with 0 standing for 4. So
     * 3072 (RGB) gives 3, 36928 (RGBA) gives 4, 2049 gives 2 and the palette formats 9219 to 9223
     * give 1 byte per index.
     */
    public static int bytesPerPixel(int format) {
        int bytes = format >> 10 & 3;
        if (bytes == 0) {
            return 4;
        }
        return bytes;
    }

    /**
     * Whether a slot takes input: it must be enabled.
     */
    public static boolean canInteract(Entity slot) {
        return slot.enabled != 0;
    }

    /**
     * Offers a command code to the command handler (the hub's refs[6]) through
     * MapCell.executeCommand and returns whether it was taken.
     */
    public static boolean offerCommand(int command, Entity handler) {
        return MapCell.executeCommand(command, handler);
    }

    /**
     * Whether a state has reached its target: every slot of the boolean table in refs[0] has
     * been marked as visited.
     */
    public static boolean checkReached(Entity state) {
        boolean[] visited = (boolean[]) state.refs[0];
        for (int i = 0; i < visited.length; i++) {
            if (!visited[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the screen's focus (refs[4]) off the entity to its parent, or to the screen itself
     * when the entity has none.
     */
    public static void clearFocus(Entity entity, Entity screen) {
        Entity parent = SceneState.getTarget(entity);
        screen.refs[4] = parent != null ? parent : screen;
    }

    /**
     * Clears the depth buffer of the Graphics3D bound by a 3D view (refs[34]) before its scene is
     * drawn, through the shared background; the colour is left to the callers' own clear.
     */
    public static void clearScreen(Entity view) {
        SceneState.background.setColorClearEnable(false);
        SceneState.background.setDepthClearEnable(true);
        ((Graphics3D) view.refs[34]).clear(SceneState.background);
    }

    /**
     * Places target at source offset by offset: each coordinate of the end position (posX, posY,
     * offsetX) is the sum of the two, and the current position follows.
     */
    public static void combine(MapCell source, MapCell offset, MapCell target, Entity context) {
        setPosition(source.posX + offset.posX, source.posY + offset.posY, source.offsetX + offset.offsetX, target);
    }

    /**
     * Makes a changed value take effect: what depends on the entity is recomputed and the entity
     * is redrawn.
     */
    public static void commit(Entity entity) {
        recompute(entity);
        EntityTicker.invalidate(entity);
    }

    /**
     * Render test of a node met during traversal: -1 when the node is switched off for drawing
     * (visible is 0), otherwise 0.
     */
    public static int renderTest(Entity parent, Entity node) {
        if (node.visible == 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Sets up a window record: the layout kind, the resource id of its skin, the two text indices,
     * its flags, the layout mode, the command its back key sends and its style go to ints[0..7], and
     * the window is marked dirty.
     */
    public static void configure(int kind, int skin, int title, int text, int flags, int layout, int backCommand, int style,
            Entity window) {
        window.ints[0] = kind;
        window.ints[1] = skin;
        window.ints[2] = title;
        window.ints[3] = text;
        window.ints[4] = flags;
        window.ints[5] = layout;
        window.ints[6] = backCommand;
        window.ints[7] = style;
        EntityTicker.markDirty(window);
    }

    /**
     * Reads a rotation from the stream: w, x, y and z as 16.16 values, widened to 28 fraction
     * bits.
     */
    public static void readRotation(Entity stream, CollisionBody rotation) {
        rotation.w = readFloatFixed(stream) << 12;
        rotation.x = readFloatFixed(stream) << 12;
        rotation.y = readFloatFixed(stream) << 12;
        rotation.z = readFloatFixed(stream) << 12;
    }

    /**
     * Copies the values of one node into another of the same layout: the ints and shorts, as
     * far as both arrays reach. The links in refs stay as they are.
     */
    public static void copyIntsAndShorts(Entity source, Entity target) {
        System.arraycopy(source.ints, 0, target.ints, 0, Math.min(source.ints.length, target.ints.length));
        System.arraycopy(source.shorts, 0, target.shorts, 0, Math.min(source.shorts.length, target.shorts.length));
    }

    /**
     * Reads the field every loaded object starts with, its id, into ints[0] of the target.
     */
    public static void readId(Entity stream, Entity target) {
        target.ints[0] = EntityTicker.readInt(stream);
    }

    /**
     * Copies a value record: a kind 58 vector copies its three components, any other record (a
     * 3x4 or 4x4 matrix) all its ints, as far as the target's array reaches.
     */
    public static void copyValueRecord(Entity source, Entity target) {
        int count = source.kind == 58 ? 3 : Math.min(source.ints.length, target.ints.length);
        System.arraycopy(source.ints, 0, target.ints, 0, count);
    }

    /**
     * Loads the 3x4 matrix (12 ints, 16 fraction bits) of a branch into the matrices entity,
     * brought to shift fraction bits.
     */
    public static void loadMatrix(Entity branch, int shift, Entity matrices) {
        for (int i = 0; i < 12; i++) {
            matrices.ints[i] = shift < 16 ? branch.ints[i] >> 16 - shift : branch.ints[i] << shift - 16;
        }
    }

    /**
     * Writes into scratch the position of cell turned a quarter turn about pivot in the x-z
     * plane (posX, offsetX); the height posY is kept.
     */
    public static void quarterTurn(MapCell pivot, MapCell cell, MapCell scratch, Entity node) {
        int dx = cell.posX - pivot.posX;
        int dz = cell.offsetX - pivot.offsetX;
        scratch.posX = pivot.posX - dz;
        scratch.offsetX = pivot.offsetX + dx;
        scratch.posY = cell.posY;
    }

    /**
     * Builds a character's model from its description under parent, as attachChild does.
     */
    public static Entity create(Entity model, Entity parent) {
        return attachChild(parent, model);
    }

    /**
     * Returns a pool of n kind-58 vector records, the nodes SceneState.acquireNode hands out
     * from the top down.
     */
    public static Entity[] createEntities(int n) {
        Entity[] pool = new Entity[n];
        for (int i = 0; i < n; i++) {
            pool[i] = new Entity(58);
        }
        return pool;
    }

    /**
     * Returns a new pair {first, second}.
     */
    public static short[] createPair(short first, short second) {
        return new short[] {first, second};
    }

    /**
     * Releases one level of the two-thread lock taken by SceneState.acquireLock: the depth of the
     * calling thread (slot 1 for the game thread, 0 for any other) goes down by one, and at 0 the
     * other thread may enter.
     */
    public static void decrementLock() {
        int self = Thread.currentThread() == SceneState.midlet.gameThread ? 1 : 0;
        SceneState.lockDepth[self]--;
    }

    /**
     * Takes a dialog's children down before it is rebuilt: each child in refs[4] loses its parent
     * link (refs[1]), the count in ints[1] drops to 0 and the dialog is redrawn.
     */
    public static void detachChildren(Entity dialog) {
        EntityTicker.invalidate(dialog);
        Entity[] children = (Entity[]) dialog.refs[4];
        for (int i = 0; i < dialog.ints[1]; i++) {
            children[i].refs[1] = null;
            children[i] = null;
        }
        dialog.ints[1] = 0;
    }

    /**
     * Routes a command from the screen to the focused widget: a focused menu item or edit field
     * takes its keys first (menuKey); otherwise target and then each of its parents (SceneState.getTarget) get
     * the event through SceneState.routeEvent until one takes it. Keys come as -120 (pressed),
     * -119 (pressed again or held down, repeated) and -121 (released), with the internal key code
     * (after the screen's key table) as the value.
     */
    public static void dispatchCommand(Entity source, int command, int value, Entity target) {
        if ((target.kind == 67 || target.kind == 63 || target.kind == 30) && menuKey(command, value, target)) {
            return;
        }
        for (Entity node = target; node != null; node = SceneState.getTarget(node)) {
            if (SceneState.routeEvent(source, command, value, node)) {
                return;
            }
        }
    }

    /**
     * Keys of a focused menu item (kind 67): up and left (1, 3) move the focus to the previous
     * item, down and right (2, 4) to the next, on -119 (so once a press, then at each repeat);
     * select (5) presses the item
     * and its release hands the press (-125, 0) up to the page, which runs the item's command;
     * back (6) posts the back command -97 to the command handler. The other releases and repeats
     * end here; other presses (digits, * and #) go on to the page. A focused panel (kind 63, a
     * page without items) takes only the back key; its page gets the other keys. A focused edit
     * field (kind 30) moves the focus and goes back as an item does, takes the digits typed (keys 7
     * to 16) into its text (MapCell.typeInto) and is not pressed.
     */
    public static boolean menuKey(int command, int value, Entity item) {
        if (item.kind == 63) {
            return command == -120 && value == 6 && postBack();
        }
        if (item.kind == 30 && (value == 5 || value >= 7 && value <= 16)) {
            if (command == -120 && value != 5) {
                MapCell.typeInto((byte) ('0' + value - 7), item);
            }
            return true;
        }
        if (command == -121) {
            if (value == 5 && item.shorts[2] != 0) {
                ActionHandler.setPressed(false, item);
                dispatchCommand(item, -125, 0, item);
            }
            return true;
        }
        if (value >= 1 && value <= 4) {
            if (command == -119) {
                EntityTicker.moveFocus(value == 1 || value == 3, item);
            }
            return true;
        }
        if (command == -120 && value == 5) {
            ActionHandler.setPressed(true, item);
            return true;
        }
        if (command == -120 && value == 6) {
            return postBack();
        }
        return command == -119;
    }

    /**
     * Posts the back command -97 to the command handler (the hub's refs[6]); returns true.
     */
    private static boolean postBack() {
        postCommand(-97, (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[6]);
        return true;
    }

    /**
     * Runs the current step of a state of the gameplay scope (ActionHandler.stepState).
     */
    public static void runStateStep(Entity action) {
        ActionHandler.stepState(action);
    }

    /**
     * Squared 16.16 distance from (x, z) to the cell's position (posX, offsetX) in the ground
     * plane.
     */
    public static int distanceTo(int x, int z, MapCell cell) {
        int dx = x - cell.posX;
        int dz = z - cell.offsetX;
        return (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16);
    }

    /**
     * Draws a width by height region of the image, taken at (srcX, srcY), at (x, y) in the
     * Graphics of the render context (refs[11]) with the given transform, anchored top left. An
     * alpha of 0 or an empty region draws nothing.
     */
    public static void drawSprite(ActionHandler image, short x, short y, short srcX, short srcY, short width, short height,
            byte transform, short alpha, Entity context) {
        if (width <= 0 || height <= 0 || alpha == 0) {
            return;
        }
        Graphics graphics = (Graphics) context.refs[11];
        graphics.drawRegion(image.image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Makes the text's byte array hold at least length bytes plus the terminating zero, growing
     * it by copying.
     */
    public static void ensureCapacity(int length, SceneState text) {
        if (text.data.length > length) {
            return;
        }
        byte[] grown = new byte[length + 1];
        System.arraycopy(text.data, 0, grown, 0, text.data.length);
        text.data = grown;
    }

    /**
     * Returns the entity made for an error code (-103 when a link cannot be opened), built the
     * way ActionHandler.createForCommand builds the entity of a command.
     */
    public static Entity errorAction(int code, Entity context) {
        return ActionHandler.createForCommand(code, context);
    }

    /**
     * Returns the index of the element of the Vector list nearest to key, comparing ints[0..2]
     * with shift fraction bits; an element equal to key is always the one found, the first of
     * several equal ones. An empty list gives -1.
     */
    public static int find(Entity list, int shift, Entity key) {
        Vector elements = (Vector) list.refs[0];
        int found = -1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < elements.size(); i++) {
            Entity element = (Entity) elements.elementAt(i);
            long dx = element.ints[0] - key.ints[0];
            long dy = element.ints[1] - key.ints[1];
            long dz = element.ints[2] - key.ints[2];
            long distance = (dx * dx >> shift) + (dy * dy >> shift) + (dz * dz >> shift);
            if (distance < bestDistance) {
                bestDistance = distance;
                found = i;
            }
        }
        return found;
    }

    /**
     * Returns the M3G Camera of a camera entity: kind 23 forwards to refs[3], any other keeps it
     * in refs[33].
     */
    public static Camera findCamera(Entity camera) {
        if (camera.type == 23) {
            return findCamera((Entity) camera.refs[3]);
        }
        return (Camera) camera.refs[33];
    }

    /**
     * Returns the rotation of the node's owner transform: kind 23 forwards to refs[3], any other
     * keeps it in refs[0] of its transform record refs[24] (whose refs[1] is the position that
     * SceneState.resolveOwner returns).
     */
    public static CollisionBody ownerRotation(Entity node) {
        if (node.type == 23) {
            return ownerRotation((Entity) node.refs[3]);
        }
        return (CollisionBody) ((Entity) node.refs[24]).refs[0];
    }

    /**
     * Ends the node's current run: it is no longer active, its state code returns to 0 and it is
     * redrawn.
     */
    public static void finish(Entity node) {
        node.active = 0;
        node.stateCode = 0;
        EntityTicker.invalidate(node);
    }

    /**
     * Ends a menu (kind 180) like finish and moves the screen's focus off it.
     */
    public static void finishMenu(Entity menu) {
        finish(menu);
        clearFocus(menu, SceneState.getRoot());
    }

    /**
     * Returns the M3G Appearance an appearance entity keeps in refs[5].
     */
    public static Appearance getAppearance(Entity appearance) {
        return (Appearance) appearance.refs[5];
    }

    /**
     * Extra gap a font adds between lines, the second metric of its glyph table (count[1]); the
     * first is the line height.
     */
    public static int lineGap(EntityTicker font) {
        return font.child.count[1];
    }

    /**
     * Category code 1 to 6 of a record, as ActionHandler.classify gives it.
     */
    public static int getCategory(Entity node) {
        return ActionHandler.classify(node);
    }

    /**
     * Whether any child of the record (refs[4], ints[1] of them) has a bit of mask set in its
     * flags (hasFlag).
     */
    public static boolean anyChildHasFlag(int mask, Entity record) {
        Entity[] children = (Entity[]) record.refs[4];
        for (int i = 0; i < record.ints[1]; i++) {
            if (hasFlag(mask, children[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Width of the clip area of a render context, clipW.
     */
    public static short clipAreaWidth(Entity context) {
        return context.clipW;
    }

    /**
     * Flags word of the shared audio state (SceneState.getState), ints[5], as update leaves it.
     */
    public static int getFlags() {
        return SceneState.getState().ints[5];
    }

    /**
     * Id of an entity, kept in ints[0]; MapCell.findById compares it.
     */
    public static int getId(Entity entity) {
        return entity.ints[0];
    }

    /**
     * Index of an entity in the list that holds it, kept in ints[1]: the position of a child in
     * refs[4] of its parent, a pattern in the hub's pattern table, a player or a map row.
     */
    public static int getIndex(Entity entity) {
        return entity.ints[1];
    }

    /**
     * Volume level of the shared audio state (SceneState.getState), as update leaves it.
     */
    public static short getLevel() {
        return SceneState.getState().level;
    }

    /**
     * On-screen width of a widget, w. The height is SceneState.getHeight.
     */
    public static short getLimit(Entity widget) {
        return widget.w;
    }

    /**
     * Order value of an entity, ints[0]; MapCell.isAhead compares a list with its first entry.
     */
    public static int getOrder(Entity entity) {
        return entity.ints[0];
    }

    /**
     * The roster of the game, kept in the hub's refs[21]: refs[0] lists the characters by id,
     * refs[2] and refs[3] are the slots of the first and second player (refs[2] also carries the
     * progress and look of the current one) and refs[4] holds one slot per player.
     */
    public static Entity getRoot() {
        return (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[21];
    }

    /**
     * Value an animation channel writes: the first channel value (ints in refs[1]), plus the
     * offset stored after it when the channel is relative (flag set).
     */
    public static int channelValue(Entity channel) {
        int[] values = (int[]) channel.refs[1];
        if ((byte) channel.flag != 0) {
            return values[0] + values[4];
        }
        return values[0];
    }

    /**
     * Whether any bit of mask is set in the entity's flags word, ints[5].
     */
    public static boolean hasFlag(int mask, Entity entity) {
        return (entity.ints[5] & mask) != 0;
    }

    /**
     * Whether the lowest bit of the entity's flags word is set.
     */
    public static boolean hasLowBit(Entity entity) {
        return hasFlag(1, entity);
    }

    /**
     * Initialises a node: it is ticked once at time 0, which sets up its kind's starting state.
     */
    public static void init(Entity node) {
        EntityTicker.tick(0, 0, node);
    }

    /**
     * Makes a renderer ready before its camera is reset: it takes the Graphics3D instance in
     * refs[34] and gets a Camera in refs[33] when it has none.
     */
    public static void initRenderState(Entity renderer) {
        renderer.refs[34] = Graphics3D.getInstance();
        if (renderer.refs[33] == null) {
            renderer.refs[33] = new Camera();
        }
    }

    /**
     * Rebuilds the Texture2D of a texture entity (refs[1]) from the image it holds in refs[0].
     */
    public static void initTextures(Entity texture) {
        SceneState.bindTexture((ActionHandler) texture.refs[0], texture);
    }

    /**
     * Marks a list and every child in its refs[4] (ints[1] of them) for redrawing.
     */
    public static void invalidate(Entity list) {
        EntityTicker.invalidate(list);
        Entity[] children = (Entity[]) list.refs[4];
        for (int i = 0; i < list.ints[1]; i++) {
            EntityTicker.invalidate(children[i]);
        }
    }

    /**
     * Whether a table body is a ball, that is carries one of the attribute bits 0x1f; anything
     * else (cushions, pockets) stays fixed in a contact.
     */
    public static boolean isBall(MapCell body) {
        return (body.attributes & 0x1f) != 0;
    }

    /**
     * Whether a record is still below its goal: its current value ints[3] is less than the limit
     * in ints[4].
     */
    public static boolean isBelowThreshold(Entity record) {
        return record.ints[3] < record.ints[4];
    }

    /**
     * Whether a check box is ticked: the low byte of its first short is not 0.
     */
    public static boolean isChecked(Entity box) {
        return (byte) box.shorts[0] != 0;
    }

    /**
     * Whether the current entry of the roster (refs[2]) is flagged.
     */
    public static boolean isCurrentFlagged() {
        return ((Entity) getRoot().refs[2]).flag != 0;
    }

    /**
     * Readiness of a node of a kind without a rule of its own: ready once nothing is pending.
     */
    public static boolean isDone(Entity node) {
        return node.pending == 0;
    }

    /**
     * Whether the entity lies inside container: it is the container itself or one of the
     * parents reached through SceneState.getTarget is.
     */
    public static boolean isInside(Entity container, Entity entity) {
        for (Entity node = entity; node != null; node = SceneState.getTarget(node)) {
            if (node == container) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether what the match holder keeps (EntityTicker.matchOf) has no unsaved change: its dirty
     * flag is clear.
     */
    public static boolean isUpToDate(Entity match) {
        return match.dirty == 0;
    }

    /**
     * Whether a looked-up entry exists and is ready (isDone).
     */
    public static boolean isValidEntry(Entity entry) {
        return entry != null && isDone(entry);
    }

    /**
     * Whether an entity is shown, its visible flag.
     */
    public static boolean isVisible(Entity entity) {
        return entity.visible != 0;
    }

    /**
     * Whether a map cell is shown: its mode is not 0.
     */
    public static boolean isVisible(MapCell cell) {
        return cell.mode != 0;
    }

    /**
     * Stacks the items of a list (refs[4], ints[1] of them) from the top, each at its own x and
     * at the sum of the heights of the items before it; reversed stacks them from the last item.
     * Every item is enabled when the list is interactable and disabled otherwise. Returns the
     * index to select: the slot table's current entry (ints[2]) when a table is given, otherwise
     * 0, or -1 for an empty list.
     */
    public static int layoutItems(boolean reversed, boolean interactable, Entity slots, Entity list) {
        int count = list.ints[1];
        Entity[] items = (Entity[]) list.refs[4];
        int offset = 0;
        for (int n = 0; n < count; n++) {
            Entity item = items[reversed ? count - 1 - n : n];
            SceneState.setPosition(EntityTicker.localX(item), (short) offset, item);
            item.enabled = (short) (interactable ? 1 : 0);
            offset += SceneState.getHeight(item);
        }
        if (count == 0) {
            return -1;
        }
        if (slots != null) {
            return slots.ints[2];
        }
        return 0;
    }

    /**
     * Links node to target: target becomes the node's refs[1], the link SceneState.getTarget
     * follows.
     */
    public static void link(Entity node, Entity target) {
        node.refs[1] = target;
    }


    /**
     * Last id handed out by nextId.
     */
    public static int lastId;

    /**
     * Pose handed out by sharedPose; created on first use.
     */
    public static Entity pose;

    // ----------------------------------------------------------------------------------------
    // Fixed-point and vector maths
    // ----------------------------------------------------------------------------------------

    /**
     * Fixed-point sine with shift fraction bits, as sine.
     */
    public static int sin(int shift, int angle) {
        return CollisionBody.sine(shift, angle);
    }

    /**
     * Arc cosine of a 16.16 value as an unsigned 16.16 angle, as arcCos.
     */
    public static int arcCosine(int cosine) {
        return CollisionBody.arcCos(cosine);
    }

    /**
     * Returns a new kind-58 vector along z with length 1 << shift, the reference axis that
     * angles are measured from.
     */
    public static Entity unitVector(int shift) {
        return new Entity(0, 0, 1 << shift, 58);
    }

    /**
     * Reference unit vector for shift fraction bits, the first argument of angleBetween; the
     * same axis as unitVector.
     */
    public static Entity referenceAxis(int shift) {
        return CollisionBody.unitVector(shift);
    }

    /**
     * Unit axis with shift fraction bits used by the orientation code of ActionHandler; the
     * same axis as unitVector.
     */
    public static Entity unitAxis(int shift) {
        return CollisionBody.unitVector(shift);
    }

    /**
     * Returns a new vector pointing the other way.
     */
    public static Entity negate(Entity vector) {
        return new Entity(-vector.ints[0], -vector.ints[1], -vector.ints[2], 58);
    }

    /**
     * Returns vector scaled to length 1.0 (65536) as a new kind-58 entity. The reciprocal of the
     * length is 2^62 over the 16.16 root shifted right by 30; a zero vector is
     * returned as a zero copy.
     */
    public static Entity normalize(Entity vector) {
        int vx = vector.ints[0];
        int vy = vector.ints[1];
        int vz = vector.ints[2];
        int root = EntityTicker.sqrt(16, (int) ((long) vx * vx >> 16) + (int) ((long) vy * vy >> 16)
                + (int) ((long) vz * vz >> 16));
        if (root == 0) {
            return new Entity(0, 0, 0, 58);
        }
        int inv = (int) (4611686018427387904L / root >> 30);
        return new Entity((int) ((long) vx * inv >> 16), (int) ((long) vy * inv >> 16),
                (int) ((long) vz * inv >> 16), 58);
    }

    /**
     * Returns whether the first three components of both vectors are equal.
     */
    public static boolean vectorsEqual(Entity a, Entity b) {
        return a.ints[0] == b.ints[0] && a.ints[1] == b.ints[1] && a.ints[2] == b.ints[2];
    }

    /**
     * Returns whether two vector records hold the same three components, e.g. whether a scale is
     * the unit scale (65536, 65536, 65536).
     */
    public static boolean sameState(Entity a, Entity b) {
        return CollisionBody.vectorsEqual(a, b);
    }

    /**
     * Same comparison as sameState, used to decide whether a scale differs from the one given.
     */
    public static boolean sameScale(Entity a, Entity b) {
        return CollisionBody.vectorsEqual(a, b);
    }

    /**
     * Projects point straight down onto the table plane of the match (y = 0) and returns the
     * projected point as a new vector. The board is the zone set the point is tested against.
     */
    public static Entity project(Entity match, Entity point, Entity board) {
        return new Entity(point.ints[0], 0, point.ints[2], 58);
    }

    /**
     * Signed distance in 16.16 from (x, y) to the line of a line cell along its unit normal,
     * whose x and z components MapCell.getAxisValue and SceneState.getAxis give (clipSegment
     * reads them the same way); a point behind the line gives a negative distance. A line cell
     * passes through its point (offsetY, active); a cushion (mode 3) lies at baseValue on the
     * axis of its normal, as the cushion tests of SceneState.stepSimulation read it. The flag,
     * true for the table's cushions and pocket jaws and false for the board test of
     * ActionHandler, gives the same signed distance.
     */
    public static int signedDistance(int x, int y, boolean flag, MapCell line) {
        int normalX = MapCell.getAxisValue(line);
        int normalY = SceneState.getAxis(line);
        int pointX = line.offsetY;
        int pointY = line.active;
        if (line.mode == 3) {
            pointX = line.baseValue;
            pointY = line.baseValue;
        }
        return (int) ((long) (x - pointX) * normalX >> 16) + (int) ((long) (y - pointY) * normalY >> 16);
    }

    /**
     * Which side of line the point (x, z) lies on: the result of signedDistance, so a
     * negative result is behind the line.
     */
    public static int sideOf(int x, int z, boolean flag, MapCell line) {
        return CollisionBody.signedDistance(x, z, flag, line);
    }

    /**
     * Places helper on the circle through left and right (points posX, offsetX, where
     * MapCell.angleBetween reads them): at the midpoint of the two cells, pushed out along the
     * perpendicular of the chord by half the chord length, and stores the radius (half the chord,
     * 16.16) in data.ints[0].
     */
    public static void placeOnCircle(MapCell left, MapCell right, MapCell helper, Entity data) {
        int dx = right.posX - left.posX;
        int dz = right.offsetX - left.offsetX;
        int half = EntityTicker.sqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16)) >> 1;
        int midX = left.posX + (dx >> 1);
        int midZ = left.offsetX + (dz >> 1);
        if (half != 0) {
            // The perpendicular (-dz, dx) of the chord, scaled to length half.
            int inv = (int) (4611686018427387904L / (half << 1) >> 30);
            midX += (int) ((long) (int) ((long) -dz * inv >> 16) * half >> 16);
            midZ += (int) ((long) (int) ((long) dx * inv >> 16) * half >> 16);
        }
        EntityTicker.setPosition(midX, helper.posY, midZ, helper);
        data.ints[0] = half;
    }

    // ----------------------------------------------------------------------------------------
    // Random numbers
    // ----------------------------------------------------------------------------------------

    /**
     * Random int from lo to hi inclusive, as jitter.
     */
    public static int randomBetween(short lo, short hi) {
        return CollisionBody.jitter(lo, hi);
    }

    /**
     * Random int from lo to hi inclusive, as jitter.
     */
    public static int randomShort(short lo, short hi) {
        return CollisionBody.jitter(lo, hi);
    }

    /**
     * Random value from lo to hi inclusive as a short, as jitter.
     */
    public static short random(short lo, short hi) {
        return (short) CollisionBody.jitter(lo, hi);
    }

    /**
     * Returns value with the bits of mask set or cleared, as applyMask.
     */
    public static int withFlag(int value, boolean set, int mask) {
        return CollisionBody.applyMask(value, set, mask);
    }

    /**
     * Returns value with the bits of mask set or cleared, as applyMask.
     */
    public static int setMask(int value, boolean set, int mask) {
        return CollisionBody.applyMask(value, set, mask);
    }

    /**
     * Returns a new id, one more than the last one handed out.
     */
    public static int nextId() {
        return ++lastId;
    }

    /**
     * Packs the first three components of a colour (0 to 255 each) into 0xRRGGBB.
     */
    public static int packTriplet(short[] color) {
        return (color[0] & 0xff) << 16 | (color[1] & 0xff) << 8 | color[2] & 0xff;
    }

    /**
     * Packs a colour into 0xAARRGGBB: a fourth component is the alpha, otherwise it is opaque.
     */
    public static int toColor(short[] color) {
        int alpha = color.length > 3 ? color[3] & 0xff : 0xff;
        return alpha << 24 | CollisionBody.packTriplet(color);
    }

    /**
     * Returns a new pair {first, second}, e.g. a caret position as offset and line, as
     * createPair.
     */
    public static short[] packPosition(short first, short second) {
        return CollisionBody.createPair(first, second);
    }

    /**
     * Returns a new empty Entity array of length n.
     */
    public static Entity[] newEntityArray(int n) {
        return new Entity[n];
    }

    // ----------------------------------------------------------------------------------------
    // Table physics for SceneState.stepSimulation
    // ----------------------------------------------------------------------------------------

    /**
     * Integrates one table ball (attribute bits 0x1f) over dt time units from its current
     * position (offsetY, limit, active) to its end position (posX, posY, offsetX). While the
     * contact point under the ball slides (attributes 16), friction of 0.2 g slows the slip 3.5
     * times as fast as it slows the centre, and turns the slip into spin; once the slip would
     * reverse, the ball rolls (attributes 8). A rolling ball loses 0.01 g of speed and keeps the
     * spin that matches its velocity (delay from extent, bitFlags from -cursor, by the same
     * 1846084 = 65536 / 2327 factor as the planar branch), and side spin in weight dies away. The
     * height stays on the cloth. The orientation quaternion is then turned by the spin over dt and
     * renormalised, dirty is cleared, and a ball with no motion left comes to rest (attributes 1).
     */
    public static void stepBody(int dt, MapCell ball) {
        int velX = ball.cursor;
        int velZ = ball.extent;
        // Contact point velocity: velocity plus spin crossed with the arm (0, -2327, 0).
        int slipX = velX + (int) ((long) ball.bitFlags * 2327 >> 16);
        int slipZ = velZ - (int) ((long) ball.delay * 2327 >> 16);
        int slip = EntityTicker.sqrt(16, (int) ((long) slipX * slipX >> 16) + (int) ((long) slipZ * slipZ >> 16));
        // 128582 is 0.2 * 9.81 in 16.16, the sliding deceleration.
        int slideStep = (int) ((long) 128582 * dt >> 16);
        boolean rolling = true;
        if (slip >= 10) {
            if (slip > (int) ((long) slideStep * 229376 >> 16)) {
                // Still sliding: the centre loses slideStep along the slip, and the spin changes
                // by 5 / (2 * 2327) of it (4615210 in 16.16).
                int dirX = (int) (((long) slipX << 16) / slip);
                int dirZ = (int) (((long) slipZ << 16) / slip);
                int dv = slideStep;
                int dw = (int) ((long) dv * 4615210 >> 16);
                ball.cursor = velX - (int) ((long) dv * dirX >> 16);
                ball.extent = velZ - (int) ((long) dv * dirZ >> 16);
                ball.delay += (int) ((long) dw * dirZ >> 16);
                ball.bitFlags -= (int) ((long) dw * dirX >> 16);
                rolling = false;
                // Sliding (attributes 16, as MapCell.updateBounds marks a ball whose spin does
                // not match its velocity): friction may turn its path, so stepSimulation checks
                // its cushions again every step.
                ball.attributes = 16;
            } else {
                // The slip ends within this step: the rolling velocity keeps 2/7 less of the slip
                // (18725 is 2/7 in 16.16).
                ball.cursor = velX - (int) ((long) slipX * 18725 >> 16);
                ball.extent = velZ - (int) ((long) slipZ * 18725 >> 16);
            }
        }
        // A velocity part below 16 (a quarter of a millimetre a second) is dropped: the cushion
        // times of stepSimulation (distance << 16 / velocity) would not fit an int.
        if (ball.cursor > -16 && ball.cursor < 16) {
            ball.cursor = 0;
        }
        if (ball.extent > -16 && ball.extent < 16) {
            ball.extent = 0;
        }
        if (rolling) {
            // 6429 is 0.01 * 9.81 in 16.16, the rolling resistance.
            int rollStep = (int) ((long) 6429 * dt >> 16);
            int vx = ball.cursor;
            int vz = ball.extent;
            int speed = EntityTicker.sqrt(16, (int) ((long) vx * vx >> 16) + (int) ((long) vz * vz >> 16));
            if (speed <= rollStep) {
                // The ball stops, and its side spin with it.
                ball.cursor = 0;
                ball.extent = 0;
                ball.weight = 0;
            } else {
                ball.cursor = vx - (int) (((long) vx * rollStep) / speed);
                ball.extent = vz - (int) (((long) vz * rollStep) / speed);
            }
            ball.bitFlags = (int) ((long) -ball.cursor * 1846084 >> 16);
            ball.delay = (int) ((long) ball.extent * 1846084 >> 16);
            // Rolling (attributes 8, as MapCell.updateBounds marks it).
            ball.attributes = 8;
        }
        // Side spin decays by 30 rad/s^2 (1992294 in 16.16) toward zero.
        int spinStep = (int) ((long) 1992294 * dt >> 16);
        if (ball.weight > spinStep) {
            ball.weight -= spinStep;
        } else if (ball.weight < -spinStep) {
            ball.weight += spinStep;
        } else {
            ball.weight = 0;
        }
        // Explicit Euler with the updated velocity, from the current position; the cloth holds
        // the ball, so a contact's vertical part is dropped and the height stays.
        ball.flags = 0;
        ball.posX = ball.offsetY + (int) ((long) ball.cursor * dt >> 16);
        ball.posY = ball.limit;
        ball.offsetX = ball.active + (int) ((long) ball.extent * dt >> 16);
        ball.data.ints[0] = (int) ((long) ball.delay * dt >> 16);
        ball.data.ints[1] = (int) ((long) ball.weight * dt >> 16);
        ball.data.ints[2] = (int) ((long) ball.bitFlags * dt >> 16);
        CollisionBody.rotateBySpin(ball.data, ball.transform);
        ball.dirty = false;
        // A ball with no motion left comes to rest (attributes 1, SceneState.updateFlags).
        if (ball.cursor == 0 && ball.extent == 0 && ball.delay == 0 && ball.weight == 0 && ball.bitFlags == 0) {
            SceneState.updateFlags(ball);
        }
    }

    /**
     * Turns rotation by the rotation vector spin (axis times angle, 16.16): the increment built
     * from half the angle is multiplied on the left (ActionHandler.multiplyQuaternions, which
     * renormalises), so the spin is about world axes. Angles below 10 leave the rotation as it is.
     */
    public static void rotateBySpin(Entity spin, CollisionBody rotation) {
        int angle = EntityTicker.length(spin);
        if (angle < 10) {
            return;
        }
        int half = angle >> 1;
        int sinHalf = CollisionBody.sin(16, half);
        CollisionBody increment = MapCell.obtainHandle();
        increment.w = ActionHandler.fixedCosine(16, half) << 12;
        increment.x = (int) ((long) (int) (((long) spin.ints[0] << 16) / angle) * sinHalf >> 16) << 12;
        increment.y = (int) ((long) (int) (((long) spin.ints[1] << 16) / angle) * sinHalf >> 16) << 12;
        increment.z = (int) ((long) (int) (((long) spin.ints[2] << 16) / angle) * sinHalf >> 16) << 12;
        ActionHandler.multiplyQuaternions(rotation, rotation, increment);
    }

    /**
     * Handles a ball whose pocket cell is in ball.enabled. While the ball still rolls in the
     * pocket's mouth (a bit of 0x1f), with its centre on the table (inside the cushion lines) and
     * not over the hole (farther than 5330 from the pocket centre), it meets the pocket's two jaw
     * lines (child and sibling) as it meets the cushions: MapCell.clipSegment queues the contact
     * or sets the pair's next check time; a ball whose step ends out of the mouth
     * (EntityTicker.pocketAt) meets the cushions again. Otherwise it drops: on entry (bit 0x40
     * still clear) the ball leaves the table integrators and pair tests: its attributes become
     * 0x40, so it falls under gravity from its current position, its spin stops, its end position
     * is reset to the current one and it is marked dirty to be integrated again, and the contacts
     * queued for it in state are dropped. Every later call keeps the
     * falling ball inside the pocket: an end position farther than 5330 (7657 less the radius
     * 2327) from the pocket centre (posX, offsetX) is pulled back onto that circle, and the
     * outward part of the horizontal velocity is reversed at half strength. moved is cleared, so
     * the body is handled once per step.
     */
    public static void pocketBall(MapCell ball, Entity state) {
        MapCell pocket = ball.enabled;
        Entity table = (Entity) ((Entity) state.refs[10]).refs[5];
        int fromX = ball.offsetY - pocket.posX;
        int fromZ = ball.active - pocket.offsetX;
        boolean onCloth = (ball.attributes & 0x1f) != 0
                && EntityTicker.sqrt(16, (int) ((long) fromX * fromX >> 16) + (int) ((long) fromZ * fromZ >> 16)) > 5330;
        for (int wall = 0; wall < 4; wall++) {
            onCloth &= CollisionBody.signedDistance(ball.offsetY, ball.active, true, ((MapCell[]) table.refs[1])[wall]) >= 0;
        }
        if (onCloth) {
            if (EntityTicker.pocketAt(ball.posX, ball.offsetX, table) != pocket.speed) {
                ball.enabled = null;
                return;
            }
            int horizon = state.ints[2] + state.ints[1];
            if (SceneState.shouldCheckPair(ball.speed, pocket.child.speed, horizon, state)) {
                MapCell.clipSegment(pocket.child, ball, state);
            }
            if (SceneState.shouldCheckPair(ball.speed, pocket.sibling.speed, horizon, state)) {
                MapCell.clipSegment(pocket.sibling, ball, state);
            }
            return;
        }
        if ((ball.attributes & 0x40) == 0) {
            ball.attributes = 0x40;
            ball.delay = 0;
            ball.weight = 0;
            ball.bitFlags = 0;
            ball.posX = ball.offsetY;
            ball.posY = ball.limit;
            ball.offsetX = ball.active;
            ball.dirty = true;
            // Contacts already queued with this ball (state.refs[1]: count in ints[0], entries in
            // refs[1] with the bodies in their refs[1] and refs[2]) are dropped; the dropped
            // entries move past the count in their order, so the array still holds them all.
            Entity contacts = (Entity) state.refs[1];
            Entity[] list = (Entity[]) contacts.refs[1];
            int count = contacts.ints[0];
            Entity[] order = new Entity[count];
            int kept = 0;
            for (int k = 0; k < count; k++) {
                if (list[k].refs[1] != ball && list[k].refs[2] != ball) {
                    order[kept++] = list[k];
                }
            }
            int next = kept;
            for (int k = 0; k < count; k++) {
                if (list[k].refs[1] == ball || list[k].refs[2] == ball) {
                    order[next++] = list[k];
                }
            }
            System.arraycopy(order, 0, list, 0, count);
            contacts.ints[0] = kept;
        } else {
            int dx = ball.posX - pocket.posX;
            int dz = ball.offsetX - pocket.offsetX;
            int dist = EntityTicker.sqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
            if (dist > 5330) {
                int nx = (int) (((long) dx << 16) / dist);
                int nz = (int) (((long) dz << 16) / dist);
                ball.posX = pocket.posX + (int) ((long) nx * 5330 >> 16);
                ball.offsetX = pocket.offsetX + (int) ((long) nz * 5330 >> 16);
                int outward = (int) ((long) ball.cursor * nx >> 16) + (int) ((long) ball.extent * nz >> 16);
                if (outward > 0) {
                    // Removes the outward part and sends half of it back inward.
                    int back = outward + (outward >> 1);
                    ball.cursor -= (int) ((long) back * nx >> 16);
                    ball.extent -= (int) ((long) back * nz >> 16);
                }
            }
        }
        ball.moved = false;
    }

    /**
     * Steps a body record under its force and torque; same as MapCell.updateBody. The callers
     * (ActionHandler.advanceBy) cut long spans into chunks of ints[6] so the products stay small.
     */
    public static void stepPhysics(int steps, Entity body) {
        MapCell.updateBody(steps, body);
    }

    /**
     * Puts a table body at (x, 2327, z) with no motion: both its current and end positions take
     * the point, velocity and spin are zeroed, and it is marked dirty and moved so the simulation
     * picks it up again.
     */
    public static void placeAtRest(int x, int z, MapCell body) {
        CollisionBody.setPosition(x, 2327, z, body);
        body.cursor = 0;
        body.flags = 0;
        body.extent = 0;
        body.delay = 0;
        body.weight = 0;
        body.bitFlags = 0;
        body.dirty = true;
        body.moved = true;
    }

    /**
     * Sets both the current (offsetY, limit, active) and end (posX, posY, offsetX) positions of a
     * body to (x, y, z).
     */
    public static void setPosition(int x, int y, int z, MapCell body) {
        body.offsetY = x;
        body.limit = y;
        body.active = z;
        body.posX = x;
        body.posY = y;
        body.offsetX = z;
    }

    /**
     * Sets the linear velocity (cursor, flags, extent) of a body.
     */
    public static void setLinearVelocity(int vx, int vy, int vz, MapCell body) {
        body.cursor = vx;
        body.flags = vy;
        body.extent = vz;
    }

    // ----------------------------------------------------------------------------------------
    // Screen size, dirty rectangles and bounds
    // ----------------------------------------------------------------------------------------

    /**
     * Returns whether the screen entity is laid out for a screen of width by height, i.e.
     * whether its bounds w and h equal them.
     */
    public static boolean hasScreenSize(int width, int height, Entity root) {
        return root.w == width && root.h == height;
    }

    /**
     * Lays the game out again for a screen of width by height: the clip node's size (refs[4]),
     * clip bounds (refs[10]) and clip rectangle take the new size, the view reloads its clip on
     * the next frame, the screen entity gets the new bounds and is dispatched, and the whole
     * screen becomes one dirty rectangle.
     */
    public static void resizeScreen(short width, short height, GameView view) {
        Entity clip = SceneState.drawContext;
        int[] size = (int[]) clip.refs[4];
        size[0] = width;
        size[1] = height;
        short[] bounds = (short[]) clip.refs[10];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = width;
        bounds[3] = height;
        CollisionBody.setBounds((short) 0, (short) 0, width, height, clip);
        view.ready = false;
        Entity root = SceneState.getRoot();
        ActionHandler.setRect((short) 0, (short) 0, width, height, root);
        EntityTicker.dispatchKind(root);
        clip.counters[3] = 0;
        CollisionBody.packRect((short) 0, (short) 0, width, height, clip);
    }

    /**
     * Adds the rectangle (x, y, width, height), cut to the screen size in clip.refs[4], to the
     * clip node's dirty rectangles: x, y, width and height go to the short arrays in refs[7],
     * refs[8], refs[9] and refs[6], the area to refs[3], and counters[3] counts them. A rectangle
     * already inside another one adds nothing. When the arrays are full, the rectangle is merged
     * into the one whose union with it grows the least.
     */
    public static void packRect(short x, short y, short width, short height, Entity clip) {
        int[] screen = (int[]) clip.refs[4];
        int left = x < 0 ? 0 : x;
        int top = y < 0 ? 0 : y;
        int right = x + width;
        int bottom = y + height;
        if (right > screen[0]) {
            right = screen[0];
        }
        if (bottom > screen[1]) {
            bottom = screen[1];
        }
        if (right <= left || bottom <= top) {
            return;
        }
        short[] xs = (short[]) clip.refs[7];
        short[] ys = (short[]) clip.refs[8];
        short[] widths = (short[]) clip.refs[9];
        short[] heights = (short[]) clip.refs[6];
        int[] areas = (int[]) clip.refs[3];
        int count = clip.counters[3];
        for (int i = 0; i < count; i++) {
            if (xs[i] <= left && ys[i] <= top && xs[i] + widths[i] >= right && ys[i] + heights[i] >= bottom) {
                return;
            }
        }
        int slot = count;
        if (count >= xs.length) {
            // Full: pick the rectangle whose union with the new one adds the least area.
            int best = Integer.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                int unionW = (xs[i] + widths[i] > right ? xs[i] + widths[i] : right) - (xs[i] < left ? xs[i] : left);
                int unionH = (ys[i] + heights[i] > bottom ? ys[i] + heights[i] : bottom) - (ys[i] < top ? ys[i] : top);
                int growth = unionW * unionH - areas[i];
                if (growth < best) {
                    best = growth;
                    slot = i;
                }
            }
            int oldRight = xs[slot] + widths[slot];
            int oldBottom = ys[slot] + heights[slot];
            if (xs[slot] < left) {
                left = xs[slot];
            }
            if (ys[slot] < top) {
                top = ys[slot];
            }
            if (oldRight > right) {
                right = oldRight;
            }
            if (oldBottom > bottom) {
                bottom = oldBottom;
            }
        } else {
            clip.counters[3] = count + 1;
        }
        xs[slot] = (short) left;
        ys[slot] = (short) top;
        widths[slot] = (short) (right - left);
        heights[slot] = (short) (bottom - top);
        areas[slot] = (right - left) * (bottom - top);
    }

    /**
     * Sets the clip rectangle of entity: clipX, clipY, clipW and (as the height) w.
     */
    public static void setBounds(short x, short y, short width, short height, Entity entity) {
        entity.clipX = x;
        entity.clipY = y;
        entity.clipW = width;
        entity.w = height;
    }

    /**
     * Sets the clip rectangle of a 3D view as the five-argument form does, and points the bound
     * Graphics3D viewport at it, shifted back by the scroll offset (offsetX, offsetY).
     */
    public static void setBounds(short x, short y, int width, int height, short offsetX, short offsetY, Entity node) {
        CollisionBody.setBounds(x, y, (short) width, (short) height, node);
        Graphics3D.getInstance().setViewport(x - offsetX, y - offsetY, width, height);
    }

    /**
     * Moves a view entity to (x, y), keeping its size.
     */
    public static void setOffsets(short x, short y, Entity view) {
        ActionHandler.setRect(x, y, view.w, view.h, view);
    }

    /**
     * Gives entity the bounds (x, y, width, height).
     */
    public static void setRect(int x, int y, int width, int height, Entity entity) {
        ActionHandler.setRect((short) x, (short) y, (short) width, (short) height, entity);
    }

    /**
     * Moves the point held in ints[0..2] of node by (dx, dy, dz); redraw marks the node dirty
     * before and after the move.
     */
    public static void moveBy(int dx, int dy, boolean redraw, int dz, Entity node) {
        if (redraw) {
            EntityTicker.invalidate(node);
        }
        node.ints[0] += dx;
        node.ints[1] += dy;
        node.ints[2] += dz;
        if (redraw) {
            EntityTicker.invalidate(node);
        }
    }

    /**
     * Marks what depends on an entity's position and size as out of date after they changed:
     * the entity is flagged dirty, so its next update lays it out again.
     */
    public static void recompute(Entity entity) {
        entity.dirty = 1;
    }

    /**
     * Sets a container's size to enclose its children (refs[4], ints[1] of them): the width and
     * height reach the farthest right and bottom edge among them.
     */
    public static void updateBounds(Entity container) {
        int width = 0;
        int height = 0;
        Entity[] children = (Entity[]) container.refs[4];
        for (int i = 0; i < container.ints[1]; i++) {
            Entity child = children[i];
            if (child.x + child.w > width) {
                width = child.x + child.w;
            }
            if (child.y + child.h > height) {
                height = child.y + child.h;
            }
        }
        ActionHandler.setRect(container.x, container.y, (short) width, (short) height, container);
    }

    /**
     * Re-lays out a dialog: its bounds are fitted to its children, then its dependants are
     * updated.
     */
    public static void updateLayout(Entity dialog) {
        CollisionBody.updateBounds(dialog);
        CollisionBody.recompute(dialog);
    }

    /**
     * Brings an entity up to date after a change: it is ticked once at time 0 and redrawn.
     */
    public static void update(Entity entity) {
        EntityTicker.tick(0, 0, entity);
        EntityTicker.invalidate(entity);
    }

    /**
     * Releases the lock that the settings save (SceneState.writeBlock case 203) took with
     * SceneState.acquireLock to read the channel's level; same as decrementLock.
     */
    public static void releaseAudioLock() {
        CollisionBody.decrementLock();
    }

    /**
     * Refreshes an entity after its counter was reset: it is flagged dirty and redrawn.
     */
    public static void refresh(Entity entity) {
        entity.dirty = 1;
        EntityTicker.invalidate(entity);
    }

    /**
     * Rebuilds what a node derives from its flags and value after a status change.
     */
    public static void rebuild(Entity node) {
        EntityTicker.dispatchKind(node);
    }

    /**
     * Stores a new counter value in ints[3] (the field resetCounter clears) and refreshes the
     * entity.
     */
    public static void setCounter(int value, Entity counter) {
        counter.ints[3] = value;
        CollisionBody.refresh(counter);
    }

    /**
     * Increments the count of a node and refreshes it.
     */
    public static void updateCount(Entity node) {
        node.count++;
        CollisionBody.refresh(node);
    }

    /**
     * Returns the visible width of a text view, as getLimit.
     */
    public static int viewWidth(Entity view) {
        return CollisionBody.getLimit(view);
    }

    /**
     * Returns the pair of shorts a widget keeps in refs[8].
     */
    public static short[] readShortPair(Entity widget) {
        return (short[]) widget.refs[8];
    }

    /**
     * Vertical jitter of a shaking timer: a random offset from -ints[6] to ints[6].
     */
    public static int offsetY(Entity timer) {
        int amplitude = timer.ints[6];
        return CollisionBody.jitter((short) -amplitude, (short) amplitude);
    }

    // ----------------------------------------------------------------------------------------
    // Commands, events and flags
    // ----------------------------------------------------------------------------------------

    /**
     * Runs command code on the command handler at once through MapCell.executeCommand, which
     * hands codes it does not know on to EntityTicker.handleCommand.
     */
    public static void postCommand(int code, Entity handler) {
        MapCell.executeCommand(code, handler);
    }

    /**
     * Raises command code on the entity, as postCommand.
     */
    public static void raiseEvent(int code, Entity entity) {
        CollisionBody.postCommand(code, entity);
    }

    /**
     * Sends command code to the command handler (the hub's refs[6]); the release of a view uses
     * -98.
     */
    public static void sendCommand(int code, Entity handler) {
        CollisionBody.postCommand(code, handler);
    }

    /**
     * Posts the completion code (1000 to 1007) of source to listener: the listener's
     * SceneState.routeEvent receives it as an event of type 1 with the code as its parameter.
     */
    public static void postEvent(Entity listener, int code, Entity source) {
        SceneState.routeEvent(source, 1, code, listener);
    }

    /**
     * Maps a key byte kept in a slot (flags[4]) to the key code it stands for, reading the byte
     * as unsigned.
     */
    public static short toKeyCode(byte key) {
        return (short) (key & 0xff);
    }

    /**
     * Key type of a list entry's key byte, as toKeyCode.
     */
    public static short toType(byte key) {
        return CollisionBody.toKeyCode(key);
    }

    /**
     * Maps a command key from -128 to -114 to its index 0 to 14.
     */
    public static short toCode(int key) {
        return (short) (key + 128);
    }

    /**
     * Sets entry slot of the screen's key table (refs[7]) to command, as setKeyEntry.
     */
    public static void setKey(int slot, int command, Entity root) {
        CollisionBody.setKeyEntry(slot, command, root);
    }

    /**
     * Selects item index in slot entry of the node's slot table (j[18]); with notify the entry is
     * told through EntityTicker.dispatchKind.
     */
    public static void selectInEntry(int entry, int index, boolean notify, Entity node) {
        EntityTicker.select(index, notify, EntityTicker.getSlotEntry(entry, (Entity) node.j[18]));
    }

    /**
     * Sets the enabled flag of an entity with MapCell.setEnabled; reset also clears its
     * highlighted state (flag) when the flag changes, and the entity is redrawn.
     */
    public static void setEnabled(boolean enabled, boolean reset, Entity entity) {
        boolean changed = entity.enabled != (enabled ? 1 : 0);
        MapCell.setEnabled(enabled, entity);
        if (changed && reset) {
            entity.flag = 0;
        }
        EntityTicker.invalidate(entity);
    }

    /**
     * Sets the shared flag SceneState.active; while it is set, ActionHandler.loadData collects
     * garbage at the end of each load step.
     */
    public static void setGcAfterLoad(boolean on) {
        SceneState.active = on;
    }

    /**
     * Makes language code id (an entry of the hub's language table) the current language,
     * SceneState.languageCode, which SceneState's language lookup returns once it is set.
     */
    public static void selectLanguage(short id) {
        SceneState.languageCode = id;
    }

    /**
     * Sets the mode (0 to 3) of the match, which EntityTicker.modeOf and matchMode read.
     */
    public static void setMode(int mode, Entity match) {
        match.mode = (short) mode;
        EntityTicker.invalidate(match);
    }

    /**
     * Keeps the travel direction of a mover (1 forward, anything else backward) in subState; the
     * caller sets the matching speed.
     */
    public static void setDirection(int direction, Entity node) {
        node.subState = (short) direction;
    }

    /**
     * Marks a part as resolved with value in ints[1] and flags it dirty.
     */
    public static void resolveSlot(int value, Entity part) {
        part.ints[1] = value;
        EntityTicker.markDirty(part);
    }

    /**
     * Stops a node's playback: playing is cleared and its elapsed time goes back to 0.
     */
    public static void stop(Entity node) {
        node.playing = 0;
        node.elapsed = 0;
    }

    /**
     * Starts a timeline entity from its beginning: its counter is reset and it is ticked once at
     * time 0.
     */
    public static void start(Entity timeline) {
        MapCell.resetCounter(timeline);
        EntityTicker.tick(0, 0, timeline);
    }

    /**
     * Reacts to the select event (5) of a widget: it is marked selected (status 1) and its
     * timeline starts.
     */
    public static void onSelect(Entity node) {
        node.status = 1;
        CollisionBody.start(node);
    }

    /**
     * Checks an element again after an event: its layout is recomputed and the screen redrawn.
     */
    public static void validate(Entity element, Entity root) {
        CollisionBody.recompute(element);
        EntityTicker.invalidate(root);
    }

    /**
     * Turns toggle id of the node on or off through MapCell.setToggle (28 is the node's refs[34],
     * any other id entry id of its toggles in refs[36]).
     */
    public static void setToggleState(boolean flag, int id, Entity node) {
        MapCell.setToggle((short) id, flag, node);
    }

    /**
     * Copies a value record into another, as assign: a kind-58 point into a vector, or a
     * kind-153 pair of corners into a bounds record.
     */
    public static void updateFlags(Entity source, Entity target) {
        CollisionBody.assign(source, target);
    }

    /**
     * Stores the point (ints[0..2]) of source in position.
     */
    public static void store(Entity source, Entity position) {
        position.ints[0] = source.ints[0];
        position.ints[1] = source.ints[1];
        position.ints[2] = source.ints[2];
    }

    /**
     * Brings the look colour up to date from the colour editor: the three components of the
     * entity's colour record (refs[25]) are copied into the colour record of the look
     * (getRoot().refs[2].refs[2]).
     */
    public static void updateColor(Entity entity) {
        int[] picked = (int[]) ((Entity) entity.refs[25]).refs[0];
        int[] color = (int[]) ((Entity) ((Entity) CollisionBody.getRoot().refs[2]).refs[2]).refs[0];
        color[0] = picked[0];
        color[1] = picked[1];
        color[2] = picked[2];
    }

    // ----------------------------------------------------------------------------------------
    // Resources, lists and streams
    // ----------------------------------------------------------------------------------------

    /**
     * Hands a resource entry back to the resource table it came from (the hub's refs[7]): a table
     * that is not kind 159 forwards to its refs[0], as ActionHandler.getChildWithFlag does, and
     * the in-use bit 1 << 25 that marks taken entries is cleared from the entry's ints[1].
     */
    public static void releaseInto(Entity entry, Entity table) {
        if (table.type != 159) {
            CollisionBody.releaseInto(entry, (Entity) table.refs[0]);
            return;
        }
        entry.ints[1] = CollisionBody.applyMask(entry.ints[1], false, 33554432);
    }

    /**
     * Hands a resource entry back to its table, as releaseInto.
     */
    public static void release(Entity entry, Entity table) {
        CollisionBody.releaseInto(entry, table);
    }

    /**
     * Hands an entry taken with MapCell.allocateNode back to its table, as releaseInto.
     */
    public static void returnEntry(Entity entry, Entity table) {
        CollisionBody.releaseInto(entry, table);
    }

    /**
     * Drops a node's resource entry from the resource table, as releaseInto.
     */
    public static void removeElement(Entity entry, Entity table) {
        CollisionBody.releaseInto(entry, table);
    }

    /**
     * Queues an entity whose stream (kind 190) was just created on the root's list of pending
     * loads (rootNode.refs[3]), which the main loop works through.
     */
    public static void registerNode(Entity entity) {
        ((Vector) SceneState.rootNode.refs[3]).addElement(entity);
    }

    /**
     * Reads a 16.16 value from the stream: four bytes, big-endian, holding an IEEE float.
     */
    public static int readFloatFixed(Entity stream) {
        int bits = (ActionHandler.readByte(stream) & 0xff) << 24 | (ActionHandler.readByte(stream) & 0xff) << 16
                | (ActionHandler.readByte(stream) & 0xff) << 8 | ActionHandler.readByte(stream) & 0xff;
        return (int) (Float.intBitsToFloat(bits) * 65536.0f);
    }

    /**
     * Writes count bytes of data to the stream, as appendBytes.
     */
    public static void writeBytes(byte[] data, int count, Entity stream) {
        CollisionBody.appendBytes(data, count, stream);
    }

    /**
     * Splits the text of a tokenizer (kind 248) into its count tokens (MapCell.readToken), for
     * the caller to keep in the store record.
     */
    public static SceneState[] split(Entity tokenizer, int count, Entity store) {
        SceneState[] parts = new SceneState[count];
        for (int i = 0; i < count; i++) {
            parts[i] = MapCell.readToken(tokenizer);
        }
        return parts;
    }

    /**
     * Reads the language from a locale text such as "en", "fr-FR" or "NULL": the first two
     * letters, in either case, give 2 for English (the default that SceneState.getLanguage falls
     * back to), 4 French, 5 German, 6 Italian and 8 Spanish, codes of the game's language table
     * (SceneState.languages). Anything else, including an empty text, gives 1 (unknown).
     */
    public static short parseLanguage(SceneState text) {
        byte[] data = text.data;
        if (data == null || MapCell.cStringLength(data) < 2) {
            return 1;
        }
        int first = data[0] | 0x20;
        int second = data[1] | 0x20;
        if (first == 'e' && second == 'n') {
            return 2;
        }
        if (first == 'f' && second == 'r') {
            return 4;
        }
        if (first == 'd' && second == 'e') {
            return 5;
        }
        if (first == 'i' && second == 't') {
            return 6;
        }
        if (first == 'e' && second == 's') {
            return 8;
        }
        return 1;
    }

    /**
     * Releases the audio lock taken with SceneState.acquireLock, as decrementLock.
     */
    public static void unlock() {
        CollisionBody.decrementLock();
    }

    /**
     * Sets the volume of the channel's Player (refs[2]) to level through its VolumeControl.
     */
    public static void setLevel(int level, Entity channel) {
        Player player = (Player) channel.refs[2];
        if (player != null) {
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(level);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Scene tree, camera views and M3G state
    // ----------------------------------------------------------------------------------------

    /**
     * Gathers the drawable leaves of a scene tree into list (CollisionBody.addElement): meshes
     * (kind 5) and skinned meshes (124) are added; a group (107) is walked through the elements
     * of its child list in refs[1], a kind-74 switch through the entities its elements wrap in
     * refs[0], kind 148 holds nothing, and every other node through its single child in refs[1],
     * the same shapes ActionHandler.buildNode builds from.
     */
    public static void traverseNodes(Entity list, Entity node) {
        if (node == null) {
            return;
        }
        switch (node.type) {
            case 5:
            case 124:
                CollisionBody.addElement(node, list);
                return;
            case 148:
                return;
            case 107:
                for (int i = 0; i < ActionHandler.getSize((Entity) node.refs[1]); i++) {
                    CollisionBody.traverseNodes(list, ActionHandler.getElement(i, (Entity) node.refs[1]));
                }
                return;
            case 74:
                for (int i = 0; i < ActionHandler.getSize((Entity) node.refs[1]); i++) {
                    CollisionBody.traverseNodes(list, (Entity) ActionHandler.getElement(i, (Entity) node.refs[1]).refs[0]);
                }
                return;
            default:
                CollisionBody.traverseNodes(list, (Entity) node.refs[1]);
        }
    }

    /**
     * Releases the M3G nodes built for a scene tree before it is built again: every node that
     * ActionHandler.buildNode recorded in an entity's Vector (refs[0]) is taken out of its parent
     * Group and the Vector is emptied, down the same shapes traverseNodes walks. Kind 148 builds
     * nothing and has nothing to release.
     */
    public static void releaseNode(Entity node) {
        if (node == null || node.type == 148) {
            return;
        }
        Vector built = (Vector) node.refs[0];
        for (int i = 0; i < built.size(); i++) {
            javax.microedition.m3g.Node m3gNode = (javax.microedition.m3g.Node) built.elementAt(i);
            if (m3gNode.getParent() instanceof Group) {
                ((Group) m3gNode.getParent()).removeChild(m3gNode);
            }
        }
        built.removeAllElements();
        switch (node.type) {
            case 5:
            case 124:
                return;
            case 107:
                for (int i = 0; i < ActionHandler.getSize((Entity) node.refs[1]); i++) {
                    CollisionBody.releaseNode(ActionHandler.getElement(i, (Entity) node.refs[1]));
                }
                return;
            case 74:
                for (int i = 0; i < ActionHandler.getSize((Entity) node.refs[1]); i++) {
                    CollisionBody.releaseNode((Entity) ActionHandler.getElement(i, (Entity) node.refs[1]).refs[0]);
                }
                return;
            default:
                CollisionBody.releaseNode((Entity) node.refs[1]);
        }
    }

    /**
     * Sorts a gathered element into the render target's draw list (a Vector in refs[29], created
     * on first use), farthest first: the key is the squared distance, in whole units, from the
     * camera position (SceneState.resolveOwner) to the element's position in ints[0..2], and it
     * is kept in the element's ints[15].
     */
    public static void updateDepthSort(Entity target, Entity element) {
        Entity camera = SceneState.resolveOwner(target);
        int dx = element.ints[0] - camera.ints[0] >> 8;
        int dy = element.ints[1] - camera.ints[1] >> 8;
        int dz = element.ints[2] - camera.ints[2] >> 8;
        int key = dx * dx + dy * dy + dz * dz;
        element.ints[15] = key;
        if (target.refs[29] == null) {
            target.refs[29] = new Vector();
        }
        Vector order = (Vector) target.refs[29];
        order.removeElement(element);
        int at = 0;
        while (at < order.size() && ((Entity) order.elementAt(at)).ints[15] >= key) {
            at++;
        }
        order.insertElementAt(element, at);
    }

    /**
     * Orientation the view of a render context looks with: kind-23 contexts forward to j[3], as
     * SceneState.resolveOwner does, and the camera record in j[24] keeps its rotation in j[2]
     * (its position is in j[1]).
     */
    public static CollisionBody orientationOf(Entity context) {
        if (context.k == 23) {
            return CollisionBody.orientationOf((Entity) context.j[3]);
        }
        return (CollisionBody) ((Entity) context.j[24]).j[2];
    }

    /**
     * Root rotation of a node, as ownerRotation.
     */
    public static CollisionBody rootRotation(Entity node) {
        return CollisionBody.ownerRotation(node);
    }

    /**
     * Switches a camera controller to view: the view code goes to modes[0], any running path
     * stops (playing 0, segment buffer[13] 0, elapsed 0), and a given target point and rotation
     * become the focus (children[29]) and end rotation (children[25]) the view aims at.
     */
    public static void setView(byte view, Entity target, CollisionBody rotation, Entity viewer) {
        viewer.modes[0] = view;
        viewer.playing = 0;
        viewer.buffer[13] = 0;
        viewer.elapsed = 0;
        if (target != null) {
            CollisionBody.store(target, (Entity) viewer.children[29]);
        }
        if (rotation != null) {
            CollisionBody aim = (CollisionBody) viewer.children[25];
            aim.w = rotation.w;
            aim.x = rotation.x;
            aim.y = rotation.y;
            aim.z = rotation.z;
        }
        EntityTicker.markDirty(viewer);
    }

    /**
     * Switches a camera controller to view frame, as setView.
     */
    public static void setFrame(byte frame, Entity target, CollisionBody rotation, Entity viewer) {
        CollisionBody.setView(frame, target, rotation, viewer);
    }

    /**
     * Sets the blend-in time of a camera path (buffer[9]).
     */
    public static void setDuration(int duration, Entity viewer) {
        viewer.buffer[9] = duration;
    }

    /**
     * Sets the wait before a camera path moves (buffer[10]).
     */
    public static void setDelay(int delay, Entity viewer) {
        viewer.buffer[10] = delay;
    }

    /**
     * Starts countdown slot of the holder: ints[10 + slot] takes the time, ints[20 + slot] the
     * step it counts with, and shorts[8 + slot] whether it runs.
     */
    public static void startTimer(int slot, int step, boolean running, int time, Entity holder) {
        holder.ints[10 + slot] = time;
        holder.ints[20 + slot] = step;
        holder.shorts[8 + slot] = (short) (running ? 1 : 0);
    }

    /**
     * Player record index of the owner: the child array in refs[4], where owners keep their
     * children.
     */
    public static Entity playerAt(int index, Entity owner) {
        return ((Entity[]) owner.refs[4])[index];
    }

    /**
     * Shows a list entry: it is made visible and added to the root's display list (refs[6])
     * unless it is there already.
     */
    public static void show(Entity entry, Entity root) {
        ActionHandler.setVisible(true, entry);
        if (!CollisionBody.contains(entry, (Entity) root.refs[6])) {
            CollisionBody.addElement(entry, (Entity) root.refs[6]);
        }
    }

    /**
     * Brings the node links of target up to date from source before they change: the ticker list
     * of source (refs[6]) is ticked once at time 0 and target is redrawn.
     */
    public static void syncNodes(Entity source, Entity target) {
        EntityTicker.tick(0, 0, (Entity) source.refs[6]);
        EntityTicker.invalidate(target);
    }

    /**
     * Returns the shared pose (kind 130) that is reset when the game is paused, created on
     * first use with the identity rotation in refs[0] and the position (0, 0, 0) in refs[1].
     */
    public static Entity sharedPose() {
        if (pose == null) {
            pose = new Entity(130);
            ((CollisionBody) pose.refs[0]).w = 268435456;
        }
        return pose;
    }

    /**
     * Fills a new window record from its eight settings, as configure.
     */
    public static void setupWindow(int kind, int skin, int title, int text, int flags, int layout, int backCommand, int style, Entity window) {
        CollisionBody.configure(kind, skin, title, text, flags, layout, backCommand, style, window);
    }

    /**
     * Sets the alpha threshold (16.16, 0 to 1) of a compositing record: it is kept in ints[0]
     * and set on the CompositingMode in refs[0].
     */
    public static void applyAlphaThreshold(int threshold, Entity record) {
        record.ints[0] = threshold;
        ((CompositingMode) record.refs[0]).setAlphaThreshold(threshold / 65536.0f);
    }

    /**
     * Puts the CompositingMode of holder (refs[0]) back to plain replace, with the alpha
     * threshold that applyAlphaThreshold stored in source.
     */
    public static void restore(Entity source, Entity holder) {
        CompositingMode mode = (CompositingMode) holder.refs[0];
        if (mode != null) {
            mode.setBlending(CompositingMode.REPLACE);
            mode.setAlphaThreshold(source.ints[0] / 65536.0f);
        }
    }

    /**
     * Sets the culling of a polygon-mode record's PolygonMode (refs[0]): 0 back faces, 1 front
     * faces, 2 none. Other values leave it unchanged.
     */
    public static void setCullMode(byte mode, Entity record) {
        PolygonMode polygonMode = (PolygonMode) record.refs[0];
        switch (mode) {
            case 0:
                polygonMode.setCulling(PolygonMode.CULL_BACK);
                return;
            case 1:
                polygonMode.setCulling(PolygonMode.CULL_FRONT);
                return;
            case 2:
                polygonMode.setCulling(PolygonMode.CULL_NONE);
                return;
            default:
                return;
        }
    }

    /**
     * Sets a transform on the M3G node (refs[0]) of an entity.
     */
    public static void setTransform(Transform transform, Entity node) {
        ((Transformable) node.refs[0]).setTransform(transform);
    }

    /**
     * Sends an event to a widget and its handlers, as SceneState.routeEvent (selection -126,
     * press -125, focus -128); the result is not used.
     */
    public static void sendEvent(Entity list, int eventType, int parameter, Entity node) {
        SceneState.routeEvent(list, eventType, parameter, node);
    }

    /**
     * Hands an entity the release event (-115) through SceneState.routeEvent, as sendEvent.
     */
    public static void releaseEntity(Entity list, int eventType, int parameter, Entity node) {
        SceneState.routeEvent(list, eventType, parameter, node);
    }

    /**
     * Bytes per pixel of an image format code; same as bytesPerPixel.
     */
    public static int getBytesPerPixel(int format) {
        return bytesPerPixel(format);
    }

    /**
     * Sends a command code to the command handler (the hub's refs[6]), as postCommand.
     */
    public static void handleAction(int code, Entity handler) {
        postCommand(code, handler);
    }

    /**
     * Same as removeElement.
     */
    public static void detach(Entity entry, Entity table) {
        removeElement(entry, table);
    }

    /**
     * Same as getLimit.
     */
    public static short widthOf(Entity widget) {
        return getLimit(widget);
    }

    /**
     * Same as getLimit.
     */
    public static short getWidth(Entity widget) {
        return getLimit(widget);
    }

    /**
     * Sets or clears the paused flag (shorts[1]) of the main screen; the run loop reads it on
     * pause and resume.
     */
    public static void setPausedFlag(boolean paused, Entity screen) {
        screen.flags[1] = (short) (paused ? 1 : 0);
    }
}
