/*
 * The generic record behind every object of the game. Its meaning is set by the kind tag and by
 * the slots of its three arrays: refs for object links, ints for numbers and shorts for small
 * flags, plus short scalar fields. Callers name the same storage in their own ways: every name
 * of one array holds the same array object, and every name of the tag holds the same value, so
 * SceneState.allocate keeps them in step through setRefs, setInts, setShorts and setKind.
 */
import java.util.Vector;

public final class Entity {
    /**
     * The kind tag under each of its names.
     */
    public short type;
    public short kind;
    public short typeCode;
    public short attributeProperties;
    public short k;
    /**
     * Object links; refs, objects, slots, children, j and state are one array.
     */
    public Object[] refs;
    public Object[] objects;
    public Object[] slots;
    public Object[] children;
    public Object[] j;
    public Object[] state;
    /**
     * Numbers; ints, values, e, buffer, vector, intSlots, counters and params are one array.
     */
    public int[] ints;
    public int[] values;
    public int[] e;
    public int[] buffer;
    public int[] vector;
    public int[] intSlots;
    public int[] counters;
    public int[] params;
    /**
     * Small flags; shorts, states, shortSlots, modes, i and flags are one array.
     */
    public short[] shorts;
    public short[] states;
    public short[] shortSlots;
    public short[] modes;
    public short[] i;
    public short[] flags;
    /**
     * Element position and size, and the clip rectangle of a render context.
     */
    public short x;
    public short y;
    public short w;
    public short h;
    public short clipX;
    public short clipY;
    public short clipW;
    public short f1;
    public short f2;
    public short flag;
    public short flag2;
    public short index;
    public short visibleFlag;
    public short tag;
    public short value;
    public short width;
    public short rowLength;
    public short stateCode;
    public short activeFlag;
    public short subState;
    public short step;
    public short matchFlag;
    public short playing;
    public short elapsed;
    public short additive;
    public short opaque;
    public short multiply;
    public short screen;
    public short keyed;
    public short enabled;
    public short mode;
    public short visible;
    public short childCount;
    public short dirty;
    public short status;
    public short resolved;
    public short flagA;
    public short flagB;
    public short flagC;
    public short stage;
    public short renderFlag;
    public short count;
    public short changed;
    public short pending;
    public short size;
    public short level;
    public short hint;
    public short halted;
    public short stopped;
    public short prepared;
    public short ready;
    public short state2;
    public short lineCount;
    public short flagBits;
    public short active;
    public short gate;
    public short layout;
    public short cullMode;
    public short alignment;
    public short writeIndex;
    public short variant;
    public short stateFlags;
    public short depth;
    public short itemType;
    public short subtype;
    public short shortField;
    public short b_2;
    public short d;
    public short f_2;
    public short g_2;
    public short h_2;
    public short offset;

    /**
     * A record of the given kind with the containers its users read before writing them: the
     * Vector of a list kind (0, 9, 60, 72, 237), the pending-load Vector of the runtime root (118),
     * the screen set up by SceneState.setupScreen (145), the two corners of a box (153), the
     * rotation and position of a pose (130), the nested value of a transform node (12, 99, 241)
     * and of a bounding sphere (106), the child list of a group (74, 107), the colour of a filled
     * rectangle (108), the text of an edit field (30), the bounds and colour of an image node
     * (198), and the sound cache and channel of the audio state (173).
     */
    public Entity(int kind) {
        this.reserve(kind);
        switch (kind) {
            case 0:
            case 9:
            case 60:
            case 72:
            case 237:
                SceneState.createList(10, 0, this);
                break;
            case 12:
            case 241:
                this.refs[2] = new Entity(58);
                break;
            case 74:
            case 107:
                this.refs[1] = new Entity(60);
                break;
            case 99:
                this.refs[2] = new CollisionBody();
                break;
            case 106:
                this.refs[0] = new Entity(58);
                break;
            case 108:
                this.refs[2] = new short[3];
                break;
            case 30:
                this.refs[6] = new SceneState();
                break;
            case 118:
                this.refs[3] = new Vector();
                break;
            case 130:
                this.refs[0] = new CollisionBody();
                this.refs[1] = new Entity(58);
                break;
            case 145:
                SceneState.setupScreen(this);
                break;
            case 153:
                this.refs[0] = new Entity(209);
                this.refs[1] = new Entity(209);
                break;
            case 173:
                EntityTicker.initAudio(this);
                break;
            case 198:
                this.refs[3] = new short[4];
                this.refs[4] = new short[3];
                break;
        }
    }

    /**
     * A record built from one number: the identity matrix with that many fraction bits (229,
     * through MapCell.setIdentity), or the variant of a menu page (180, 53), kept in mode.
     */
    public Entity(int value, int kind) {
        this.reserve(kind);
        if (kind == 229) {
            MapCell.setIdentity(value, this);
        } else {
            this.mode = (short) value;
        }
    }

    /**
     * A kind-209 point (x, y) in ints[0..1].
     */
    public Entity(int x, int y, int kind) {
        this.reserve(kind);
        this.ints[0] = x;
        this.ints[1] = y;
    }

    /**
     * A kind-58 vector (x, y, z) in ints[0..2].
     */
    public Entity(int x, int y, int z, int kind) {
        this.reserve(kind);
        this.ints[0] = x;
        this.ints[1] = y;
        this.ints[2] = z;
    }

    /**
     * A record built from a flag: the auto-start flag of a scroll frame (112, shorts[2]), or the
     * variant of a menu page (21, 172), kept in mode as 1 or 0.
     */
    public Entity(boolean flag, int kind) {
        this.reserve(kind);
        if (kind == 112) {
            this.shorts[2] = (short) (flag ? 1 : 0);
        } else {
            this.mode = (short) (flag ? 1 : 0);
        }
    }

    /**
     * A record built from another: a copy of a kind-58 vector, the pixel cursor of a blit context
     * (142, the context in refs[0]), or a page that drives an owner (126, the owner in refs[13]).
     */
    public Entity(Entity source, int kind) {
        this.reserve(kind);
        switch (kind) {
            case 58:
                this.ints[0] = source.ints[0];
                this.ints[1] = source.ints[1];
                this.ints[2] = source.ints[2];
                break;
            case 142:
                this.refs[0] = source;
                break;
            case 126:
                this.refs[13] = source;
                break;
        }
    }

    /**
     * A pair of records in refs[0] and refs[1]: the two extreme vectors of a bounding box (45), or
     * the corners of a box (153), whose first (lower) corner is kept in refs[1] and the second in
     * refs[0], as MapCell.applyCamera and MapCell.buildFrustum read the viewport and frustum boxes.
     */
    public Entity(Entity first, Entity second, int kind) {
        this.reserve(kind);
        this.refs[kind == 153 ? 1 : 0] = first;
        this.refs[kind == 153 ? 0 : 1] = second;
    }

    /**
     * A kind-130 pose: the rotation in refs[0], the position in refs[1] and its fraction bits in
     * ints[0].
     */
    public Entity(Entity position, CollisionBody rotation, int shift, int kind) {
        this.reserve(kind);
        this.refs[0] = rotation;
        this.refs[1] = position;
        this.ints[0] = shift;
    }

    /**
     * The kind-137 clip context for a screen of data[0] by data[1], set up by MapCell.initState.
     */
    public Entity(int[] data, int kind) {
        this.reserve(kind);
        MapCell.initState(data, this);
    }

    /**
     * The kind-190 segmented resource stream over "<name>0", "<name>1" and so on: a one-byte
     * buffer in refs[0], the base name in refs[1], and no segment open yet (ints[0] -1, so the
     * first read opens segment 0).
     */
    public Entity(SceneState name, int kind) {
        this.reserve(kind);
        this.refs[0] = new byte[1];
        this.refs[1] = name;
        this.ints[0] = -1;
    }

    /**
     * The kind-248 tokenizer: the separators in refs[0] and the text in refs[1], which
     * MapCell.countWords and MapCell.readToken read from the position in ints[0].
     */
    public Entity(SceneState text, SceneState separator, int kind) {
        this.reserve(kind);
        this.refs[0] = separator;
        this.refs[1] = text;
    }

    /**
     * A track binding: an animation key table held as the shorts array, with the cells
     * (MapCell.allocateBuffer) its samples are read into; its kind is not known, so the tag is
     * -1, the value the kind table uses for no entry.
     */
    public Entity(short[] table) {
        this.reserve(-1);
        this.setShorts(table);
        MapCell.allocateBuffer(this);
    }

    /**
     * Sets the tag and gives the record arrays of the sizes its kind needs.
     */
    private void reserve(int kind) {
        int counts = slotCounts(kind);
        this.setKind(kind);
        this.setRefs(new Object[counts >> 16]);
        this.setInts(new int[counts >> 8 & 255]);
        this.setShorts(new short[counts & 255]);
    }

    /**
     * Slots of refs, ints and shorts that the users of a kind reach, packed as
     * refs << 16 | ints << 8 | shorts. A kind not listed gets the highest slot any user of any
     * kind reaches: refs[44], ints[17] and shorts[5].
     */
    private static int slotCounts(int kind) {
        switch (kind) {
            case 58:
                return 0 << 16 | 3 << 8 | 0;
            case 209:
                return 0 << 16 | 2 << 8 | 0;
            case 45:
            case 153:
                return 2 << 16 | 0 << 8 | 0;
            case 248:
                return 2 << 16 | 1 << 8 | 0;
            case 130:
                return 2 << 16 | 1 << 8 | 0;
            case 229:
                return 0 << 16 | 16 << 8 | 0;
            case 3:
            case 136:
            case 176:
            case 231:
                return 1 << 16 | 2 << 8 | 0;
            case 118:
                return 5 << 16 | 0 << 8 | 0;
            case 137:
                return 12 << 16 | 4 << 8 | 3;
            case 142:
                return 1 << 16 | 4 << 8 | 0;
            case 190:
                return 3 << 16 | 5 << 8 | 0;
            default:
                return 45 << 16 | 18 << 8 | 6;
        }
    }

    /**
     * Sets the tag under all of its names.
     */
    public void setKind(int kind) {
        this.type = this.kind = this.typeCode = this.attributeProperties = this.k = (short) kind;
    }

    public void setRefs(Object[] refs) {
        this.refs = this.objects = this.slots = this.children = this.j = this.state = refs;
    }

    public void setInts(int[] ints) {
        this.ints = this.values = this.e = this.buffer = this.vector = this.intSlots = this.counters = this.params = ints;
    }

    public void setShorts(short[] shorts) {
        this.shorts = this.states = this.shortSlots = this.modes = this.i = this.flags = shorts;
    }
}
