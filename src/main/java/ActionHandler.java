/*
 * Static helpers for the program's generic Entity records, most of them choosing behaviour from
 * the record's kind and reading operands from its refs, ints and flag slots. They cover
 * fixed-point vector and angle math, byte streams that roll over into the next numbered resource,
 * a cached sorted-key table with packed samples, a bounded sound-event queue, and wiring of M3G
 * textures, blending and visibility into scene records. Several methods unwrap a kind 23 record by
 * recursing into its refs[3]. Segmented stream records keep the resource number in ints[0], the
 * read position in ints[2] and the segment length in ints[4].
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;

/**
 * Instances act as decoded data tables: initTable allocates one as a ticker's state, and
 * attachTable later passes its count and anchor to setRange.
 */
public final class ActionHandler {
   public byte kind;
   public int flags;
   public byte[] buffer;
   public int[] intValues;
   /**
    * After initTable this is the same array object as the child ticker's intValues, so writes
    * through either reference are seen by both.
    */
   public short[] shorts;
   public short count;
   public ActionHandler nextState;
   public boolean active;
   public short anchor;
   public Image image;
   public Image2D image2D;

   /**
    * Returns second minus first, component by component, and leaves both inputs unchanged. A kind
    * 209 second operand gives a two-component kind 209 result; any other kind gives three
    * components from acquireNode. For example, first (1,2,3) and second (4,6,8) give (3,4,5).
    */
   public static Entity subtract(Entity first, Entity second) {
      return second.kind != 209
         ? SceneState.acquireNode(second.ints[0] - first.ints[0], second.ints[1] - first.ints[1], second.ints[2] - first.ints[2])
         : new Entity(second.ints[0] - first.ints[0], second.ints[1] - first.ints[1], 209);
   }

   public static void resetNodes(Entity entity) {
      // Seven sub-records are pushed through updateFlags against the map root in a fixed order
      // (refs 8, 20, 3, 11, 19, 5, 4). refs[14] and index are cleared only after that.
      Entity node = (Entity)entity.refs[8];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[20];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[3];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[11];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[19];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[5];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      node = (Entity)entity.refs[4];
      CollisionBody.updateFlags(MapCell.getRoot(), node);
      ((Entity)entity.refs[14]).ints[0] = 0;
      ((Entity)entity.refs[14]).ints[1] = 0;
      ((Entity)entity.refs[14]).ints[2] = 0;
      entity.index = 0;
   }

   /**
    * Maps a record to a small category code from 1 to 6. Kind 114 yields 6 when ints[1] is above 9
    * (10 gives 6, 9 gives 5). Kind 180 yields 3 or 4 only when it has a child with flag 3. Every
    * other case gives 2 for index 13 or 14 and 1 otherwise.
    */
   public static int classify(Entity rt) {
      short kind = rt.kind;
      int result;
      switch (kind) {
         case 114:
            result = rt.ints[1] > 9 ? 6 : 5;
            break;
         case 180:
            if (!CollisionBody.getChildWithFlag(3, rt)) {
               result = CollisionBody.getIndex(rt) != 14 && CollisionBody.getIndex(rt) != 13 ? 1 : 2;
            } else {
               // The holder is reached through the scene root's refs[9].refs[8], and the test
               // reads flag 4096 on refs[7] of that holder's primary entity.
               Entity holder = (Entity)((Entity)SceneState.getRoot().refs[9]).refs[8];
               result = CollisionBody.hasFlag(4096, (Entity)EntityTicker.getPrimaryEntity(holder).refs[7]) ? 3 : 4;
            }
            break;
         default:
            result = CollisionBody.getIndex(rt) != 14 && CollisionBody.getIndex(rt) != 13 ? 1 : 2;
      }

      return result;
   }

   /**
    * Texture coordinates arrive as x, y, width, height and are turned into 16.16 fixed-point
    * corners. Because + binds tighter than <<, the far corner is (x+w)<<16, not x+(w<<16). For
    * example, (4,8,16,32) gives corners (262144,524288) and (1310720,2621440).
    */
   public static void pushBounds(short[] texCoords, Entity batch) {
      if (batch.kind != 23) {
         Entity topLeft = new Entity(texCoords[0] << 16, texCoords[1] << 16, 209);
         Entity bottomRight = new Entity(texCoords[0] + texCoords[2] << 16, texCoords[1] + texCoords[3] << 16, 209);
         Entity bounds = new Entity(topLeft, bottomRight, 153);
         CollisionBody.updateFlags(bounds, (Entity)batch.refs[1]);
      } else {
         // A kind 23 record is a wrapper, so the same coordinates are applied to the record it
         // holds in refs[3].
         pushBounds(texCoords, (Entity)batch.refs[3]);
      }
   }

   public static void updateFlags(Entity bus) {
      // Nothing happens without a refs[5] record. When one exists, refs[5] and refs[6] always get
      // the same visibility, and that is false whenever ints[1] is not positive.
      if ((Entity)bus.refs[5] != null) {
         boolean visible = false;
         if (bus.ints[1] > 0) {
            short[] offsets = new short[2];
            Entity texture = (Entity)bus.refs[7];
            EntityTicker.setSourceTexture(offsets, MapCell.getBase(bus), false, texture);
            // The offsets array is reused by the second lookup, so the first result must be copied
            // into booleans before that call overwrites it.
            boolean firstX = offsets[0] == 0;
            boolean firstY = offsets[1] == 0;
            texture = (Entity)bus.refs[7];
            EntityTicker.setSourceTexture(offsets, getRoot(bus), true, texture);
            boolean secondX = offsets[0] == 0;
            boolean secondY = offsets[1] == 0;
            // shown unless both lookups land on the origin
            visible = !(firstX && firstY && secondX && secondY);
         }

         setVisible(visible, (Entity)bus.refs[5]);
         setVisible(visible, (Entity)bus.refs[6]);
      }
   }

   /**
    * Rescales v in place by the fixed-point reciprocal of vectorLength, with scale fractional
    * bits. k works out to 2^(2*scale) divided by the length. For example, with scale 16 and a
    * length of 131072, k is 2^45 >> 30 = 32768, so a component of 131072 becomes 65536. A zero
    * length throws ArithmeticException.
    */
   public static void scaleVector(int scale, Entity v) {
      int k = (int)((1L << 62) / SceneState.vectorLength(scale, v) >> 62 - 2 * scale);
      v.ints[0] = (int)((long)v.ints[0] * (long)k >> scale);
      v.ints[1] = (int)((long)v.ints[1] * (long)k >> scale);
      v.ints[2] = (int)((long)v.ints[2] * (long)k >> scale);
   }

   /**
    * Reads one byte from one of three stream layouts. Kind 85 forwards to the stream in refs[1].
    * Kind 190 reads from an InputStream split across numbered resources. Any other kind reads from
    * the byte array in refs[0] at cursor ints[0], and running past its end throws
    * ArrayIndexOutOfBoundsException.
    */
   public static byte readByte(Entity stream) {
      short kind = stream.kind;
      byte result;
      switch (kind) {
         case 85:
            result = readByte((Entity)stream.refs[1]);
            break;
         case 190:
            // When the position reaches the segment length, the current resource is closed and the
            // next number is opened before reading, so one logical stream spans many resources.
            if (stream.ints[2] >= stream.ints[4]) {
               closeStream(stream);
               stream.ints[0]++;
               MapCell.openResource(stream.ints[0], stream);
            }

            byte[] single = (byte[])stream.refs[0];
            readLoop: {
               try {
                  int read;
                  do {
                     // Only byte 0 of the buffer in refs[0] is filled. A zero-byte read is
                     // retried, and end of stream raises an exception that the catch swallows.
                     read = ((InputStream)stream.refs[2]).read(single, 0, 1);
                     if (read >= 1) {
                        break readLoop;
                     }
                  } while (read >= 0);

                  throw new IOException();
               } catch (Exception e) {
                  // read failures are ignored
               }
            }

            // The position advances even when nothing was read. In that case the returned value is
            // whatever buffer[0] already held.
            stream.ints[2]++;
            result = single[0];
            break;
         default:
            result = ((byte[])stream.refs[0])[stream.ints[0]++];
      }

      return result;
   }

   /**
    * Precision 0, 1 and 2 select table offsets 0, 5242880 and 10485760, which grow by 5242880 per
    * step, with the same second argument 1441792. Any other precision returns -2147483647 without
    * touching the table.
    */
   public static int pickDecoder(int factorBits, int precision, Entity vec3) {
      switch (precision) {
         case 0:
            return SceneState.getTableEntry(factorBits, 0, 1441792, vec3);
         case 1:
            return SceneState.getTableEntry(factorBits, 5242880, 1441792, vec3);
         case 2:
            return SceneState.getTableEntry(factorBits, 10485760, 1441792, vec3);
         default:
            return -2147483647;
      }
   }

   /**
    * Queues a sound event packed into one long, with the type in the high 32 bits and the value in
    * the low 32 bits. While the pool is suspended or stopping, only type 4 passes the first test.
    * Once busy is set, which type 4 does, every later call returns at once.
    */
   public static void enqueueSound(int value, int type, thesimspool pool) {
      if (!pool.suspended && !pool.stopping || type == 4) {
         if (pool.busy) {
            return;
         }

         switch (type) {
            case 0:
            case 1:
               if (pool.paused) {
                  pool.paused = false;
                  // When a pause is being cleared, a type 1 event is not queued if an earlier
                  // event type was recorded; only lastEventType is updated.
                  if (type == 1 && pool.lastEventType != 0) {
                     pool.lastEventType = type;
                     return;
                  }
               }
               break;
            case 2:
               pool.suspended = true;
               pool.redraw = EntityTicker.isEnabled(SceneState.getState());
               EntityTicker.setActive(true, SceneState.getState());
               EntityTicker.resetNode(CollisionBody.sharedMatrix());
               // Type 2 empties the queue under its lock, so the type 2 event itself always finds
               // room and becomes the only entry.
               synchronized(pool.eventQueue) {
                  pool.queueSize = 0;
               }
               break;
            case 4:
               EntityTicker.setActive(false, SceneState.getState());
               pool.busy = true;
               break;
            default:
               break;
         }

         boolean add = true;
         synchronized(pool.eventQueue) {
            // Pending-event caps depend on the type: type 0 is accepted only while fewer than 5
            // are queued, types 2 and 4 while fewer than 8, and others while fewer than 6. Type 8
            // has no cap.
            switch (type) {
               case 0:
                  if (pool.queueSize >= 5) {
                     add = false;
                  }
                  break;
               case 2:
               case 4:
                  if (pool.queueSize >= 8) {
                     add = false;
                  }
                  break;
               case 8:
                  // a pending event of type 8 is replaced instead of queued again
                  for (int index = 0; index < pool.queueSize; ++index) {
                     if (pool.eventQueue[index] >> 32 == 8L) {
                        // 34359738368 equals 8L << 32, so the entry keeps type 8 and only its low
                        // 32 bits take the new value.
                        pool.eventQueue[index] = 34359738368L | (long)value & 4294967295L;
                        add = false;
                        break;
                     }
                  }
                  break;
               default:
                  if (pool.queueSize >= 6) {
                     add = false;
                  }
                  break;
            }
         }

         if (add) {
            pool.lastEventType = type;
            // The mask keeps a negative value from sign-extending into the type bits. For example,
            // type 3 with value -1 packs to 0x3FFFFFFFF.
            pool.eventQueue[pool.queueSize++] = (long)type << 32 | (long)value & 4294967295L;
         }
      }
   }

   /**
    * Modes 0 to 4 pick one raw M3G blending constant. A kind 64 target holds a CompositingMode in
    * refs[0]; every other target holds a Texture2D in refs[1]. An unknown mode only prints a stack
    * trace and leaves the blending unchanged.
    */
   public static void setBlendMode(int mode, Entity target) {
      if (target.kind != 64) {
         switch (mode) {
            case 0:
               ((Texture2D)target.refs[1]).setBlending(228);
               break;
            case 1:
               ((Texture2D)target.refs[1]).setBlending(227);
               break;
            case 2:
               ((Texture2D)target.refs[1]).setBlending(226);
               break;
            case 3:
               ((Texture2D)target.refs[1]).setBlending(225);
               break;
            case 4:
               ((Texture2D)target.refs[1]).setBlending(224);
               break;
            default:
               (new Exception("Unrecognized flag !")).printStackTrace();
         }
      } else {
         switch (mode) {
            case 0:
               ((CompositingMode)target.refs[0]).setBlending(68);
               break;
            case 1:
               ((CompositingMode)target.refs[0]).setBlending(64);
               break;
            case 2:
               ((CompositingMode)target.refs[0]).setBlending(65);
               break;
            case 3:
               ((CompositingMode)target.refs[0]).setBlending(66);
               break;
            case 4:
               ((CompositingMode)target.refs[0]).setBlending(67);
               break;
            default:
               (new Exception("Unrecognized flag !")).printStackTrace();
         }
      }

   }

   /**
    * Gives the capacity of the backing array, with 0 when the array is null. For kinds 136 and 231
    * this can differ from getSize, which reads the in-use count in ints[1]. Kind 175 has no array
    * and takes the value from ints[1] through extractBits with mask 16777215 (0xFFFFFF).
    */
   public static int arrayLength(Entity container) {
      short kind = container.kind;
      int length;
      switch (kind) {
         case 3:
            if ((int[])container.refs[0] == null) {
               length = 0;
            } else {
               length = ((int[])container.refs[0]).length;
            }
            break;
         case 136:
            if ((Entity[])container.refs[0] == null) {
               length = 0;
            } else {
               length = ((Entity[])container.refs[0]).length;
            }
            break;
         case 175:
            length = MapCell.extractBits(container.ints[1], 16777215, 0);
            break;
         case 231:
            if ((Entity[])container.refs[0] == null) {
               length = 0;
            } else {
               length = ((Entity[])container.refs[0]).length;
            }
            break;
         default:
            if ((Entity[])container.refs[0] == null) {
               length = 0;
            } else {
               length = ((Entity[])container.refs[0]).length;
            }
      }

      return length;
   }

   /**
    * Clears the record's flag, except for kinds 42 and 97, which are left untouched. Kind 62 also
    * disables collision. Kind 245 also clears visibleFlag on refs[1] of the scene holder's primary
    * entity.
    */
   public static void resetFlags(Entity rt) {
      short kind = rt.kind;
      switch (kind) {
         case 42:
         case 97:
            return;
         case 62:
            rt.flag = 0;
            CollisionBody.setEnabled(false, rt);
            return;
         case 81:
            rt.flag = 0;
            return;
         case 245:
            rt.flag = 0;
            Entity holder = (Entity)((Entity)SceneState.getRoot().refs[9]).refs[8];
            Entity primary = (Entity)EntityTicker.getPrimaryEntity(holder).refs[1];
            primary.visibleFlag = 0;
            break;
         default:
            rt.flag = 0;
      }

   }

   public static void resetState(Entity entity) {
      CollisionBody body = (CollisionBody)entity.refs[1];
      // 268435456 is 1 << 28, so only bit 28 stays set while the count, offset and delta are
      // zeroed.
      body.flags = 268435456;
      body.count = 0;
      body.offset = 0;
      body.delta = 0;
   }

   /**
    * The label in refs[8] is shown exactly when src is non-null. It is then measured across the
    * full C-string length of src.data, given the state, and sized to that width and its own
    * height. A width above 32767 wraps when cast to short.
    */
   public static void attachSource(SceneState src, Entity panel) {
      Entity label = (Entity)panel.refs[8];
      boolean visible;
      if (src != null) {
         visible = true;
      } else {
         visible = false;
      }

      setVisible(visible, label);
      if (src != null) {
         EntityTicker bt = (EntityTicker)((Entity)panel.refs[8]).refs[2];
         int width = MapCell.measureText(src, 0, MapCell.cStringLength(src.data), true, bt);
         SceneState.applyState(src, (Entity)panel.refs[8]);
         label = (Entity)panel.refs[8];
         setRange((short)width, SceneState.getHeight((Entity)panel.refs[8]), label);
      }

   }

   /**
    * Vector-backed kinds (0, 237 and the default) use elementAt, and array-backed kinds 136, 176
    * and 231 index the array directly. An out-of-range idx throws in both cases.
    */
   public static Entity getElement(int idx, Entity rec) {
      short kind = rec.kind;
      Entity element;
      switch (kind) {
         case 0:
         case 237:
            element = (Entity)((Vector)rec.refs[0]).elementAt(idx);
            break;
         case 136:
         case 176:
         case 231:
            element = ((Entity[])rec.refs[0])[idx];
            break;
         default:
            element = (Entity)((Vector)rec.refs[0]).elementAt(idx);
      }

      return element;
   }

   /**
    * Allocates the child and state from source and gives the state the child's short array. That
    * array holds records of 8 shorts each, with an id in the low byte of the eighth short.
    */
   public static void initTable(Entity source, EntityTicker ticker) {
      ticker.child = (EntityTicker)EntityTicker.allocate((byte)16, false, false, source);
      ticker.state = (ActionHandler)EntityTicker.allocate((byte)7, true, false, source);
      ticker.state.shorts = ticker.child.intValues;
      short[] entries = ticker.state.shorts;
      // The record count is the array length divided by 8. It must be at least 1, or the last-id
      // read below indexes -1.
      int count = ticker.state.shorts.length >> 3;
      EntityTicker child = ticker.child;
      // scratch[1] stays 0 until the lookup is built, which keeps this block from running again on
      // a built table.
      if (child.scratch[1] == 0) {
         // build a lookup from entry id to entry index
         int firstId = entries[7] & 255;
         // Ids are taken as ascending, so the first and last records bound the range. For example,
         // ids 5, 7 and 8 give scratch = [5, 4, 0, -1, 1, 2].
         int lastId = entries[(count - 1 << 3) + 7] & 255;
         short[] lookup = child.scratch;

         for(int id = firstId; id <= lastId; ++id) {
            lookup[2 + id - firstId] = -1;
         }

         for(int index = 0; index < count; ++index) {
            // Ids in the range with no record keep -1. A duplicate id ends up mapped to its last
            // record.
            lookup[2 + (entries[(index << 3) + 7] & 255) - firstId] = (short)index;
         }

         lookup[0] = (short)firstId;
         lookup[1] = (short)(lastId - firstId + 1);
      }

   }

   public static void initSlots(Entity player) {
      Entity source = (Entity)player.refs[2];
      // ints[1] of the source is reset to 0 first, and the three tokens are then read from it in
      // this fixed order.
      source.ints[1] = 0;
      player.refs[6] = (Entity)MapCell.readToken(-1, source);
      ((Entity)player.refs[4]).refs[0] = (Entity)MapCell.readToken(-1, source);
      ((Entity)player.refs[3]).refs[0] = (Entity)MapCell.readToken(-1, source);
   }

   /**
    * Fills dest from offset to offset+length, taking from each segment the smaller of what remains
    * wanted and what is left in it. For example, offset 10 and length 100 with 30 bytes left fill
    * dest[10..40), open the next resource, then fill dest[40..110). It always returns length, even
    * when reads fail.
    */
   public static int readBytes(byte[] dest, int offset, int length, Entity stream) {
      int remaining = length;
      int end = offset + length;

      // A do-while is used, so even a length of 0 makes one pass, and that pass can open the next
      // resource if the current one is exhausted.
      do {
         int available = stream.ints[4] - stream.ints[2];
         if (available <= 0) {
            closeStream(stream);
            stream.ints[0]++;
            MapCell.openResource(stream.ints[0], stream);
            // After a resource switch, the whole new segment length counts as available.
            available = stream.ints[4];
         }

         int chunk = available;
         if (remaining < available) {
            chunk = remaining;
         }

         readLoop: {
            try {
               int read = 0;
               do {
                  // The write position is end - remaining + read, which continues right after the
                  // bytes already stored by earlier chunks and earlier partial reads.
                  read += ((InputStream)stream.refs[2]).read(dest, end - remaining + read, chunk - read);
                  if (read == chunk) {
                     break readLoop;
                  }
               } while (read >= 0);

               throw new IOException();
            } catch (Exception e) {
               // read failures are ignored
            }
         }

         stream.ints[2] += chunk;
         remaining -= chunk;
      } while (remaining > 0);

      return length;
   }

   /**
    * Multiplies a fixed-point value with bits fractional bits by 180/pi, which converts radians to
    * degrees. For example, with bits 16 and value 65536 (1.0), 11796480 << 16 divided by 205887 is
    * about 3754936, so the result is about 57.2958 in 16.16. Below 16 bits, the shifted pi loses
    * precision.
    */
   public static int scaleFixed(int bits, int value) {
      int halfTurn = 180 << bits;
      // 205887 is pi in 16.16 fixed point
      int pi;
      if (bits == 16) {
         pi = 205887;
      } else if (bits < 16) {
         pi = 205887 >> 16 - bits;
      } else {
         pi = 205887 << bits - 16;
      }

      return (int)((long)(int)(((long)halfTurn << bits) / (long)pi) * (long)value >> bits);
   }

   /**
    * Uses table[0] as the key count, table[6] as a fallback value, table[7] as the cached index
    * (-1 when none), and keys from table[8] on. It returns the index of the last key not above
    * value. When that index is next to the cached one, the answer comes without a search.
    */
   public static int findIndex(int value, short[] table) {
      if (table[7] != -1) {
         short current = table[7];
         short next;
         if (current < table[0] - 1) {
            next = (short)(current + 1);
         } else {
            next = 0;
         }

         // Landing on the last index wraps next to 0, which counts as having no upper bound. For
         // example, with keys [0,10,20] and cache 1, value 15 returns 1, and value 25 moves the
         // cache to 2.
         if (table[8 + current] <= value && (next == 0 || table[8 + next] > value)) {
            return current;
         }

         short afterNext;
         if (next < table[0] - 1) {
            afterNext = (short)(next + 1);
         } else {
            afterNext = 0;
         }

         if (table[8 + next] <= value && (afterNext == 0 || table[8 + afterNext] > value)) {
            table[7] = next;
            return next;
         }
      }

      // Binary search for the last key not above value. For example, keys [0,10,20,30] and value
      // 25 go 20<25 then 30>25, end with low 2, and return 2.
      int mid = table[0] >> 1;
      int high = table[0] - 1;
      int low = 0;

      while (high != low) {
         short key = table[8 + mid];
         if (key < value) {
            low = mid;
            int step = high - mid >> 1;
            if (step <= 0) {
               step = 1;
            }

            mid += step;
            continue;
         }

         if (key <= value) {
            table[7] = (short)mid;
            return mid;
         }

         high = mid - 1;
         mid = high - (high - low >> 1);
      }

      // When value lies below every key, the cache is cleared and the search repeats once with
      // table[6], unless that value is 0 or equal to value, in which case it returns -1.
      if (low == 0 && table[8] > value) {
         table[7] = -1;
         return table[6] != 0 && table[6] != value ? findIndex(table[6], table) : -1;
      } else {
         table[7] = (short)low;
         return low;
      }
   }

   /**
    * Vector-backed kinds report the Vector's size, while array-backed kinds 136, 176 and 231
    * report the count in ints[1] rather than the array length.
    */
   public static int getSize(Entity arr) {
      short kind = arr.kind;
      int size;
      switch (kind) {
         case 0:
         case 72:
         case 237:
            size = ((Vector)arr.refs[0]).size();
            break;
         case 136:
         case 176:
         case 231:
            size = arr.ints[1];
            break;
         default:
            size = ((Vector)arr.refs[0]).size();
      }

      return size;
   }

   public static void linkInto(Entity child, Entity parent) {
      // A nonzero parent flag releases the child instead of linking it. Otherwise the child's
      // ints[2] is incremented before it is linked.
      if (parent.flag != 0) {
         release(child);
      } else {
         child.ints[2]++;
         if (!MapCell.isNear(parent)) {
            linkChild(child, (Entity)parent.refs[0], parent);
         } else if ((Entity)parent.refs[2] != null) {
            // A near parent holds one child in refs[2], so any previous occupant is released
            // before it is replaced.
            release((Entity)parent.refs[2]);
            parent.refs[2] = child;
         } else {
            parent.refs[2] = child;
         }

      }
   }

   /**
    * alternate selects coordinate sets refs[30] and refs[28] for refs[12] and refs[11]; otherwise
    * refs[31] and refs[29] are used. After that, refs[21] is zeroed, its counter is reset and it
    * is ticked once with zero arguments.
    */
   public static void applyMode(boolean alternate, Entity view) {
      Entity target = (Entity)view.refs[12];
      short[] coords;
      if (alternate) {
         coords = (short[])view.refs[30];
      } else {
         coords = (short[])view.refs[31];
      }

      EntityTicker.setTextureCoords(coords, target);
      target = (Entity)view.refs[11];
      if (alternate) {
         coords = (short[])view.refs[28];
      } else {
         coords = (short[])view.refs[29];
      }

      EntityTicker.setTextureCoords(coords, target);
      ((Entity)view.refs[21]).ints[2] = 0;
      CollisionBody.resetCounter((Entity)view.refs[21]);
      EntityTicker.tick(0, 0, (Entity)view.refs[21]);
   }

   public static void copyChild(Entity child, int index, Entity parent) {
      // The parent's slots are cleared first, then its position and cell are taken from entry
      // index of refs[4] before computeCount runs. An index past the array end throws.
      MapCell.clearSlots(parent);
      Entity source = ((Entity[])parent.refs[4])[index];
      Entity position = (Entity)parent.refs[3];
      SceneState.setPosition(getOwner(source), position);
      Entity cell = (Entity)parent.refs[2];
      MapCell.setCell(SceneState.getCellIndex((Entity)source.refs[1]), cell);
      computeCount(child, (Entity)parent.refs[0]);
   }

   /**
    * slot 5 targets world.refs[4] and every other slot targets world.refs[3]. The token is read
    * from the child cell with flag -2144862132 under refs[9].refs[7] of the scene root, applied to
    * the target, and then that cell's state is copied onto the top entity.
    */
   private static void loadSound(int slot, int token, Entity world) {
      Entity target;
      if (slot == 5) {
         target = (Entity)world.refs[4];
      } else {
         target = (Entity)world.refs[3];
      }

      Entity topEntity = (Entity)((Entity)SceneState.getRoot().refs[9]).refs[7];
      Entity cell = MapCell.getChildWithFlag(-2144862132, topEntity);
      SceneState state = (SceneState)MapCell.readToken(token, (Entity)cell.refs[0]);
      SceneState.applyState(state, target);
      CollisionBody.copyState(cell, topEntity);
   }

   /**
    * Maps the range class of source to a MIME type string, with "Undefined" for classes 2, 9, 11,
    * 12 and any unlisted class. Each call replaces ticker.owner with a new kind 17 record that
    * holds the string in refs[1].
    */
   public static void setMimeType(Entity source, EntityTicker ticker) {
      String mimeType;
      switch (EntityTicker.classifyRange(source)) {
         case 0:
            mimeType = "audio/x-wav";
            break;
         case 1:
            mimeType = "audio/midi";
            break;
         case 2:
         case 9:
         case 11:
         case 12:
            mimeType = "Undefined";
            break;
         case 3:
            mimeType = "audio/vnd.qcelp";
            break;
         case 4:
            mimeType = "audio/aac";
            break;
         case 5:
            mimeType = "audio/x-tone-seq";
            break;
         case 6:
            mimeType = "application/x-smaf";
            break;
         case 7:
            mimeType = "text/x-imelody";
            break;
         case 8:
            mimeType = "audio/mpeg";
            break;
         case 10:
            mimeType = "audio/amr";
            break;
         default:
            mimeType = "Undefined";
      }

      ticker.owner = new Entity(17);
      ticker.owner.refs[1] = mimeType;
      MapCell.initState(source, ticker.owner);
   }

   public static void writeSample(int index, short time, int[] values, short[] table) {
      // The time is stored as key index, which is the same key area findIndex searches.
      table[8 + index] = time;

      for(int channel = 0; channel < table[2]; ++channel) {
         // This changes the caller's values array in place. Java uses only the low 5 bits of a
         // shift count, so table[4] of -4 shifts right by 4, and a positive table[4] shifts by 32
         // minus it.
         values[channel] >>= -table[4];
      }

      // Sample data starts right after the table[0] keys. table[2] is the channel count and
      // table[3] the bytes per sample.
      int base = 8 + table[0];
      short width = table[3];
      // pos starts as the record's byte offset. For widths 2 and 4 it is halved into a short
      // index. For example, width 2, two channels and index 3 give byte 12, which is short 6 past
      // base.
      int pos = index * (width * table[2]);
      if (width > 1) {
         pos = (pos >> 1) + base;
      }

      for(int channel = 0; channel < table[2]; ++channel) {
         int sample = values[channel];
         if (width == 4) {
            // A 4-byte sample takes two shorts, high half first.
            table[pos++] = (short)(sample >> 16);
            table[pos] = (short)sample;
         } else if (width == 2) {
            table[pos] = (short)sample;
         } else {
            // two byte samples share one short
            int packed = base + (pos >> 1);
            // Because << binds tighter than &, the mask keeps the other byte while the sample goes
            // into this one. An even byte offset is stored in the high byte: pos 0 and sample 0x12
            // give (old & 0xFF) | 0x1200.
            table[packed] = (short)(table[packed] & 255 << ((pos & 1) << 3) | (sample & 255) << ((~pos & 1) << 3));
         }

         ++pos;
      }
   }

   /**
    * Takes entry 0 of refs[3] after clearing the child, empties that entry's refs 0, 3 and 4,
    * gives it the bounds from refs[27] and stores targetNode in refs[5]. A kind 23 wrapper
    * forwards to refs[3], and the result is always true.
    */
   public static boolean attachNode(Node targetNode, Entity objectNode) {
      if (objectNode.kind != 23) {
         Entity slot = EntityTicker.nextEntry(0, (Entity)objectNode.refs[3]);
         MapCell.clearChild(objectNode);
         slot.refs[0] = null;
         Entity bounds = (Entity)objectNode.refs[27];
         CollisionBody.updateFlags(bounds, (Entity)slot.refs[1]);
         slot.refs[4] = null;
         slot.refs[3] = null;
         slot.refs[5] = targetNode;
         return true;
      } else {
         return attachNode(targetNode, (Entity)objectNode.refs[3]);
      }
   }

   public static void markFlag(Entity source, Entity target) {
      // For targets other than kind 213, bit 16 of ints[5] is set when the target lacks flag 1 and
      // the source's boolean is false; this path never clears the bit. Kind 213 instead writes 0
      // or 1 into element 11's flag from source flag 16.
      if (target.kind != 213) {
         if (!CollisionBody.hasFlag(1, target) && !((boolean[])source.refs[0])[0]) {
            target.ints[5] |= 16;
         }

      } else {
         ((Entity[])target.refs[0])[11].flag = (short)(CollisionBody.hasFlag(16, source) ? 1 : 0);
      }
   }

   public static void refresh(Entity list) {
      Entity slots = (Entity)list.refs[0];
      MapCell.refreshSlots(slots);
      Entity first = getFirstChild(slots);
      if (first != null) {
         // The first child is linked unless its index is 13 while the shared entity's refs[2] flag
         // is set. In that case the slots are refreshed again, and this ends only when no first
         // child remains or the test passes.
         if (CollisionBody.getIndex(first) != 13 || ((Entity)CollisionBody.getEntity().refs[2]).flag == 0) {
            linkInto(first, (Entity)list.refs[1]);
            return;
         }

         refresh(list);
      }

   }

   public static Entity toVector(Entity source) {
      int[] coords = (int[])source.refs[1];
      Entity vector;
      // Only the low byte of flag is tested. When it is nonzero, the offset in coords[4..6] is
      // added, so coords [1,2,3,_,10,20,30] give (11,22,33).
      if ((byte)source.flag != 0) {
         int x = coords[0] + coords[4];
         vector = new Entity(x, coords[1] + coords[5], coords[2] + coords[6], 58);
      } else {
         vector = new Entity(coords[0], coords[1], coords[2], 58);
      }

      return vector;
   }

   /**
    * Reuses the single record in refs[3] as the query point, overwriting it on every call, with y
    * always 0.
    */
   public static int lookup(int x, int z, Entity timer) {
      ((Entity)timer.refs[3]).ints[0] = x;
      ((Entity)timer.refs[3]).ints[1] = 0;
      ((Entity)timer.refs[3]).ints[2] = z;
      return EntityTicker.getLevelNode((Entity)timer.refs[3]);
   }

   public static void markFlagHigh(Entity source, Entity target) {
      if (target.kind != 213) {
         if (((boolean[])source.refs[0])[0]) {
            // Only sets bit 65536 of ints[5], and only when the source's boolean is true; kind 213
            // targets get 0 or 1 in element 10's flag from source flag 65536 instead.
            target.ints[5] |= 65536;
         }

      } else {
         ((Entity[])target.refs[0])[10].flag = (short)(CollisionBody.hasFlag(65536, source) ? 1 : 0);
      }
   }

   public static void attachTable(ActionHandler table, Entity target) {
      target.refs[2] = table;
      // setRange runs only when a table was attached and the target's tag and values[0] are both
      // 0, so a null table just clears refs[2].
      if ((ActionHandler)target.refs[2] != null && target.tag == 0 && target.values[0] == 0) {
         setRange(((ActionHandler)target.refs[2]).count, ((ActionHandler)target.refs[2]).anchor, target);
      }

   }

   public static void setDirty(Entity holder) {
      Entity target = (Entity)holder.refs[0];
      int value;
      // Only the low byte of values[0] on refs[0].refs[13] is tested. Zero gives -1 in ints[6] and
      // anything else gives 0, and either way flag is set to 1.
      if ((byte)((Entity)((Entity)holder.refs[0]).refs[13]).values[0] == 0) {
         value = -1;
      } else {
         value = 0;
      }

      target.ints[6] = value;
      target.flag = 1;
   }

   public static void writeByte(byte value, Entity stream) {
      // A byte equal to the stored one leaves ints[1] unchanged; only a real change sets bit
      // 67108864 (1 << 26). The cursor advances in both cases.
      if (((byte[])stream.refs[0])[stream.ints[0]] != value) {
         ((byte[])stream.refs[0])[stream.ints[0]] = value;
         stream.ints[1] = CollisionBody.withFlag(stream.ints[1], true, 67108864);
      }

      ++stream.ints[0];
   }

   // Reads up to three bytes; the low bit of each byte marks that another byte follows.
   public static short readVarShort(Entity stream) {
      byte first = readByte(stream);
      // The first byte gives bits 0 to 6 through an arithmetic shift. Each later byte's bits 1 to
      // 7 land above the bits already held, and the last byte read keeps its sign extension. For
      // example, bytes 3 then 4 give 1 | 256 = 257.
      int result = first >> 1;
      if ((first & 1) != 0) {
         byte second = readByte(stream);
         result = second << 6 & -128 | result & 127;
         if ((second & 1) != 0) {
            result = readByte(stream) << 13 & -16384 | result & 16383;
         }
      }

      return (short)result;
   }
}
