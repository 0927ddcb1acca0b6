/*
 * Second half of the EntityTicker statics (names M to Z), kept in a temporary class until they are
 * moved into EntityTicker. Every member is written as if it were inside EntityTicker: it calls the
 * other EntityTicker statics as EntityTicker.name(...).
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class EntityTickerPartB {

    // ---------------------------------------------------------------------------------------
    // Stream readers
    // ---------------------------------------------------------------------------------------

    /**
     * Reads a big-endian 32-bit int, one byte at a time through ActionHandler.readByte, so it
     * works on every stream layout readByte knows (segmented resource, package loader, byte
     * buffer).
     */
    public static int readInt(Entity stream) {
        int b0 = ActionHandler.readByte(stream) & 255;
        int b1 = ActionHandler.readByte(stream) & 255;
        int b2 = ActionHandler.readByte(stream) & 255;
        int b3 = ActionHandler.readByte(stream) & 255;
        return b0 << 24 | b1 << 16 | b2 << 8 | b3;
    }

    /**
     * Reads a 16.16 fixed-point value, stored as a big-endian int like the other ints of a save
     * record.
     */
    public static int readFixed(Entity stream) {
        return EntityTicker.readInt(stream);
    }

    /**
     * Reads a big-endian 16-bit value, high byte first.
     */
    public static short readShort(Entity stream) {
        int high = ActionHandler.readByte(stream) & 255;
        int low = ActionHandler.readByte(stream) & 255;
        return (short) (high << 8 | low);
    }

    /**
     * Reads an unsigned count of variable length: seven bits per byte, low group first, and a set
     * top bit says that another byte follows. For example, bytes 0x85 0x01 give 5 + 128 = 133.
     */
    public static int readCount(Entity stream) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = ActionHandler.readByte(stream);
            value |= (b & 127) << shift;
            shift += 7;
        } while ((b & 128) != 0);
        return value;
    }

    /**
     * Skips one entry of the stream: a count gives its length in bytes, and that many bytes are
     * read and dropped.
     */
    public static void skipEntry(Entity stream) {
        int length = EntityTicker.readCount(stream);
        for (int n = 0; n < length; n++) {
            ActionHandler.readByte(stream);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Object stream
    // ---------------------------------------------------------------------------------------

    /**
     * Same reader as readObject; MapCell.applyRecord uses this name.
     */
    public static Object toList(byte tag, boolean shared, boolean nullable, Entity stream) {
        return EntityTicker.readObject(tag, shared, nullable, stream);
    }

    /**
     * Reads one object of the object stream. The tag is the type the caller expects: 11 and 8 give
     * a short[], 12 a SceneState string, 43 a font and 16 a glyph table (EntityTicker), 7 a data
     * table, -20 and -45 an image record (ActionHandler); any other tag gives an Entity whose kind
     * is read from the stream, created by kind and filled by MapCell.applyRecord. Tag 0 reads the
     * tag itself from the stream first, since a package's top-level objects can be of any type.
     * A shared object starts with a reference count: 0 is null, 1 a new object, and n >= 2 the
     * object kept at n - 2 of the package loader's back-reference table (refs[4], filled up to
     * ints[2]). A new shared object is entered in that table before it is filled, so the objects
     * it refers to can refer back to it. An object that is not shared starts with a byte that is 0
     * for null when it is nullable, and follows at once otherwise.
     */
    public static Object readObject(byte tag, boolean shared, boolean nullable, Entity stream) {
        if (shared) {
            int reference = EntityTicker.readCount(stream);
            if (reference == 0) {
                return null;
            }
            if (reference >= 2) {
                return ((Object[]) stream.refs[4])[reference - 2];
            }
        } else if (nullable && ActionHandler.readByte(stream) == 0) {
            return null;
        }
        if (tag == 0) {
            tag = ActionHandler.readByte(stream);
        }
        Entity loader = stream;
        int slot = -1;
        if (shared && loader.kind == 85 && (Object[]) loader.refs[4] != null && loader.ints[2] < ((Object[]) loader.refs[4]).length) {
            slot = loader.ints[2];
            loader.ints[2] = slot + 1;
        }
        switch (tag) {
            case 8:
            case 11: {
                short[] values = new short[EntityTicker.readCount(stream)];
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = values;
                }
                for (int i = 0; i < values.length; i++) {
                    values[i] = EntityTicker.readShort(stream);
                }
                return values;
            }
            case 12: {
                // The bytes get a zero terminator, which the SceneState string expects.
                int length = EntityTicker.readCount(stream);
                byte[] bytes = new byte[length + 1];
                for (int i = 0; i < length; i++) {
                    bytes[i] = ActionHandler.readByte(stream);
                }
                SceneState text = new SceneState(bytes);
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = text;
                }
                return text;
            }
            case 16: {
                // Glyph table: glyph records of 8 shorts, then the font metrics; the code lookup in
                // scratch is built later by ActionHandler.initTable (scratch[1] == 0 until then).
                EntityTicker table = new EntityTicker();
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = table;
                }
                table.intValues = (short[]) EntityTicker.readObject((byte) 11, false, false, stream);
                table.count = (short[]) EntityTicker.readObject((byte) 11, false, false, stream);
                table.scratch = new short[2 + 256];
                return table;
            }
            case 43: {
                // Font: glyph table and glyph records through initTable; both names of the glyph
                // records are kept in step.
                EntityTicker font = new EntityTicker();
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = font;
                }
                ActionHandler.initTable(stream, font);
                font.shortTable = font.state;
                return font;
            }
            case 7: {
                // Data table: its shorts, then the image its records refer to (a font's glyph
                // bitmap), which may be null.
                ActionHandler table = new ActionHandler(0);
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = table;
                }
                table.shorts = (short[]) EntityTicker.readObject((byte) 11, false, false, stream);
                table.nextState = (ActionHandler) EntityTicker.readObject((byte) -20, true, false, stream);
                return table;
            }
            case -20:
            case -45: {
                // Image record: its layout (0 palette variant, 1 own pixels, other shared pixels)
                // comes first, and MapCell.loadFrame reads the rest.
                ActionHandler image = new ActionHandler(ActionHandler.readByte(stream));
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = image;
                }
                MapCell.loadFrame(stream, image);
                return image;
            }
            default: {
                Entity record = EntityTicker.newRecord(EntityTicker.readCount(stream));
                if (slot >= 0) {
                    ((Object[]) loader.refs[4])[slot] = record;
                }
                MapCell.applyRecord(stream, record);
                return record;
            }
        }
    }

    /**
     * Creates an empty record of the given kind with the containers that MapCell.applyRecord
     * fills in place: the Vector of the list kinds, the M3G object of the mode, appearance and
     * vertex-buffer kinds, and the nested record of the transform and group kinds.
     */
    public static Entity newRecord(int kind) {
        Entity record = new Entity(kind);
        switch (kind) {
            case 0:
            case 9:
            case 60:
            case 72:
                record.refs[0] = new Vector();
                break;
            case 64:
                record.refs[0] = new CompositingMode();
                break;
            case 150:
                record.refs[5] = new Appearance();
                break;
            case 156:
                record.refs[0] = new PolygonMode();
                break;
            case 182:
                record.refs[0] = new VertexBuffer();
                break;
            case 12:
            case 241:
            case 256:
                record.refs[2] = new Entity(58);
                break;
            case 99:
                record.refs[2] = new CollisionBody();
                break;
            case 74:
            case 107:
                record.refs[1] = new Entity(228);
                break;
            case 204:
                record.refs[2] = EntityTicker.newRecord(0);
                break;
            default:
                break;
        }
        return record;
    }

    // ---------------------------------------------------------------------------------------
    // Save data (RMS)
    // ---------------------------------------------------------------------------------------

    /**
     * Saves length bytes of data in the record store named by name, creating the store when it
     * does not exist. With overwrite the last record is replaced (it is the one openRecord reads
     * back); otherwise, or when the store is empty, a new record is added. Store errors are
     * swallowed and the store is always closed.
     */
    public static void save(SceneState name, byte[] data, int length, boolean overwrite) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(ActionHandler.toStringFromBytes(name), true);
            if (overwrite && store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
        } catch (Throwable t) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t2) {
        }
    }

    /**
     * With write set, saves length bytes of data over the last record of the store named by name
     * and returns data. Otherwise returns the bytes of the store's last record, or null when the
     * store cannot be opened or has no record.
     */
    public static byte[] readOrWriteRecord(SceneState name, byte[] data, int length, boolean write) {
        if (write) {
            EntityTicker.save(name, data, length, true);
            return data;
        }
        byte[] bytes = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(ActionHandler.toStringFromBytes(name), true);
            if (store.getNumRecords() > 0) {
                bytes = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable t) {
            bytes = null;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable t2) {
        }
        return bytes;
    }

    // ---------------------------------------------------------------------------------------
    // Fixed-point maths
    // ---------------------------------------------------------------------------------------

    /**
     * Fixed-point square root: value has shift fraction bits and so has the result, so sqrt(16,
     * 4 << 16) is 2 << 16. Zero and negative values give 0.
     */
    public static int sqrt(int shift, int value) {
        if (value <= 0) {
            return 0;
        }
        return (int) EntityTicker.rootOf((long) value << shift);
    }

    /**
     * Integer square root of a non-negative long, rounded down (bit by bit, two result bits per
     * step of the remainder).
     */
    public static long rootOf(long value) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Square root in the given precision, the name SceneState.initMode uses for the length of
     * the (6, 0.3) offset: sineApprox(16, 36.09) is about 6.0075.
     */
    public static int sineApprox(int shift, int value) {
        return EntityTicker.sqrt(shift, value);
    }

    /**
     * Arc sine of a value in the given precision, in radians of the same precision: pi/2 less the
     * arc cosine of ActionHandler.fixedCos. SceneState.initMode takes the angle whose sine is
     * 0.3 over the length of (6, 0.3) this way.
     */
    public static int paletteValue(int shift, int value) {
        int halfPi = (int) ((102944L << shift) / 65536);
        return halfPi - ActionHandler.fixedCos(shift, value);
    }

    /**
     * Length of the 3-vector held in ints[0..2], 16.16 in and out. The squares are summed in a
     * long, so components up to 32767.0 do not overflow.
     */
    public static int vectorLog2(Entity vector) {
        long x = vector.ints[0];
        long y = vector.ints[1];
        long z = vector.ints[2];
        return (int) EntityTicker.rootOf(x * x + y * y + z * z);
    }

    /**
     * Writes into out the vector (x, y, z) multiplied by the 3x3 part of the row-major matrix held
     * in frame.ints (rows at 0, 4 and 8), with shift fraction bits in the matrix.
     */
    public static void transformVector(Entity out, int x, int y, int z, int shift, Entity frame) {
        int[] m = frame.ints;
        int rx = (int) ((long) m[0] * x + (long) m[1] * y + (long) m[2] * z >> shift);
        int ry = (int) ((long) m[4] * x + (long) m[5] * y + (long) m[6] * z >> shift);
        int rz = (int) ((long) m[8] * x + (long) m[9] * y + (long) m[10] * z >> shift);
        out.ints[0] = rx;
        out.ints[1] = ry;
        out.ints[2] = rz;
    }

    /**
     * Given p = q * k as (w, x, y, z), where k is the unit z quaternion, writes into out the vector
     * part of p * conjugate(q), which is the z axis rotated by q. The quaternions have 28 fraction
     * bits and out gets shift fraction bits. Callers pass (-q.z, q.y, -q.x, q.w) for p.
     */
    public static void setRotation(int pw, int px, int py, int pz, Entity out, int shift, CollisionBody q) {
        long qw = q.w;
        long qx = q.x;
        long qy = q.y;
        long qz = q.z;
        int rx = (int) (-pw * qx + px * qw - py * qz + pz * qy >> 28);
        int ry = (int) (-pw * qy + px * qz + py * qw - pz * qx >> 28);
        int rz = (int) (-pw * qz - px * qy + py * qx + pz * qw >> 28);
        out.ints[0] = rx >> 28 - shift;
        out.ints[1] = ry >> 28 - shift;
        out.ints[2] = rz >> 28 - shift;
    }

    /**
     * Same as setRotation, under the name MapCell.updateBody uses.
     */
    public static void rotateByQuaternion(int pw, int px, int py, int pz, Entity out, int shift, CollisionBody q) {
        EntityTicker.setRotation(pw, px, py, pz, out, shift, q);
    }

    /**
     * Splits the unit quaternion q (28 fraction bits) into a rotation axis, written into axis with
     * shift fraction bits, and returns the rotation angle in radians with the same precision. A
     * rotation too small to give an axis writes the zero vector.
     */
    public static int toAxisAngle(Entity axis, int shift, CollisionBody q) {
        int one = 1 << shift;
        int w = q.w >> 28 - shift;
        int x = q.x >> 28 - shift;
        int y = q.y >> 28 - shift;
        int z = q.z >> 28 - shift;
        if (w < 0) {
            w = -w;
            x = -x;
            y = -y;
            z = -z;
        }
        // The angle is twice the half angle whose cosine is w.
        int angle = ActionHandler.fixedCos(shift, w) << 1;
        int sinHalf = EntityTicker.sqrt(shift, one - (int) ((long) w * w >> shift));
        if (sinHalf <= 10) {
            axis.ints[0] = 0;
            axis.ints[1] = 0;
            axis.ints[2] = 0;
            return 0;
        }
        axis.ints[0] = (int) (((long) x << shift) / sinHalf);
        axis.ints[1] = (int) (((long) y << shift) / sinHalf);
        axis.ints[2] = (int) (((long) z << shift) / sinHalf);
        return angle;
    }

    /**
     * The unit y axis (0, 1, 0) in the given precision, as a new kind-58 vector; it is the axis of
     * the yaw rotations built from it.
     */
    public static Entity scaledValue(int shift) {
        return new Entity(0, 1 << shift, 0, 58);
    }

    /**
     * Rounds the width and height in size[0] and size[1] up to powers of two in place, as M3G
     * texture images need: 100 becomes 128 and 64 stays 64.
     */
    public static void roundUpToPowerOfTwo(short[] size) {
        for (int i = 0; i < 2; i++) {
            int p = 1;
            while (p < size[i]) {
                p <<= 1;
            }
            size[i] = (short) p;
        }
    }

    /**
     * Screen blend of one colour channel: mask selects the channel of the two packed colours and
     * offset is its bit position, bits is the channel width. The result is a + b - a * b / 255 of
     * the two channel values, returned in place inside mask.
     */
    public static int screenBlend(int dst, int src, int mask, int bits, int offset) {
        int max = (1 << bits) - 1;
        int a = (dst & mask) >>> offset;
        int b = (src & mask) >>> offset;
        int result = a + b - a * b / max;
        return result << offset & mask;
    }

    /**
     * Index of the key row to read for time row in a sample table (see ActionHandler.findIndex):
     * the last key not after row, or the first one when row lies before every key.
     */
    public static int rowIndex(int row, short[] table) {
        int index = ActionHandler.findIndex(row, table);
        if (index < 0) {
            return 0;
        }
        return index;
    }

    /**
     * Group of a ball number in the pool rules: 1 to 7 are group 0, 9 to 15 group 1, and the 8
     * ball is group 2.
     */
    public static int slotGroup(int slot) {
        if (slot < 8) {
            return 0;
        }
        if (slot == 8) {
            return 2;
        }
        return 1;
    }
}
