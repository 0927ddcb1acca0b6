/*
 * The generic record behind every object of the game. Its meaning is set by the kind tag and by
 * the slots of its three arrays: refs for object links, ints for numbers and shorts for small
 * flags, plus short scalar fields. The pieces name the same storage in their own ways: every name
 * of one array holds the same array object, and every name of the tag holds the same value, so
 * SceneState.allocate keeps them in step through setRefs, setInts, setShorts and setKind.
 */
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

    public Entity(int kind) {
        this.setKind(kind);
        this.setRefs(new Object[40]);
        this.setInts(new int[40]);
        this.setShorts(new short[16]);
    }

    public Entity(int a, int b, int kind) {
        this(kind);
        this.ints[0] = a;
        this.ints[1] = b;
    }

    public Entity(int x, int y, int z, int kind) {
        this(kind);
        this.ints[0] = x;
        this.ints[1] = y;
        this.ints[2] = z;
    }

    public Entity(short[] shorts) {
        this(0);
        this.setShorts(shorts);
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
