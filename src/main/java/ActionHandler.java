/*
 * Static helpers for the program's generic Entity records, most of them choosing behaviour from
 * the record's kind and reading operands from its refs, ints and flag slots. They cover
 * fixed-point vector and angle math, byte streams that roll over into the next numbered resource,
 * a cached sorted-key table with packed samples, a bounded host-event queue, and wiring of M3G
 * textures, blending and visibility into scene records. Several methods unwrap a kind 23 record by
 * recursing into its refs[3]. Segmented stream records keep the resource number in ints[0], the
 * read position in ints[2] and the segment length in ints[4].
 *
 * Static helpers act on generic Entity nodes whose meaning depends on the integer type tag and on
 * which refs, ints and scalar fields that type uses. Many helpers first check entity.type and
 * follow a forwarding reference until they reach a node of the expected type, for example type 23
 * through refs[3] or a non-159 node through refs[0]. Others wrap M3G Appearance, CompositingMode,
 * Material and Texture2D objects held in refs, or create and close an MMAPI Player between
 * SceneState.acquireLock and CollisionBody.decrementLock. Byte helpers treat SceneState.data as a
 * zero-terminated byte string. The instance fields hold raw image data that buildImageNode decodes
 * into pixels.
 *
 * Runs the one-time setup an entity needs when it enters a new state, with the work chosen by the
 * entity's kind. enterState reads a fixed layout of child entities: the owner at children[0], the
 * HUD at children[1], the level or match at children[2], and for kind 184 a board at children[3].
 * It pushes changes into them through static helpers on MapCell, EntityTicker, CollisionBody and
 * SceneState. Most cases end the same way: pick a camera view, write the owner's buffer[6] and
 * set owner.state to 1, raise a flag on the level, and show a text on the owner. previousState
 * lets a case add or skip steps by origin, and -1 triggers first-entry work such as setting the
 * initial view.
 *
 * Composites a rectangle of source pixels onto a target pixel array, and provides a small helper
 * that obtains an Entity and hands it to rotateVector. applyBlend picks a path from op, the
 * global alpha that EntityTicker.getExtent reports for draw, the value of draw.params[2] and the
 * blend flags on draw. Every path builds one cursor Entity, cursor, from draw and walks the rows
 * and columns whose counts come from the short[] in draw.slots[3]. The source pixel is read at
 * cursor.params[3] from the int[] in slots[1] of the Entity held in cursor.slots[0], and the
 * result is written at cursor.params[0] into the int[] in its slots[0]. SceneState.incrementCount
 * is called once per pixel and MapCell.nextRow once per row, so those two calls are what move the
 * cursor through both arrays.
 *
 * Walks a scene node tree in 16.16 fixed point, keeping the current position in parent.vector, the
 * current orientation quaternion (2.28 fixed point) in parent.children[0] and the accumulated
 * scale in parent.children[2]. traverseNode dispatches on child.kind. The transform kinds (12, 99,
 * 256 and 241) change that shared parent state, recurse into child.children[1], then restore the
 * saved values so that siblings see the state unchanged. Kind 74 and the default kind choose or
 * loop over sub-nodes, and kinds 5 and 124 produce output. computeOrientation works on its own: it
 * builds a clamped offset vector for one object from the orientation and limit vectors held in
 * prop. Neither method reads or writes any of the instance fields.
 *
 * Holds drawable resources (an LCDUI Image, an M3G Image2D and raw arrays) and three static
 * routines that work on Entity trees. render switches on the parent's type to draw an image, a
 * stretched or clipped icon, a backdrop plus 3D world, clipped text, a filled rectangle, or
 * scrolled children into the target entity. The target entity carries the drawing state:
 * params[0..1] is the origin offset, clipX/clipY/clipWidth/width describe the clip area, and
 * height is a per-draw visibility flag. rotate spins a fixed-point quaternion about one axis, and
 * handleKey routes a key code by entity type, mostly ending in SceneState.checkMask.
 *
 * Interprets game entities by numeric type codes. checkCondition scores a map cell against an
 * entity's per-type table, bumping counters or clearing the entity's status, and forwards the cell
 * along a chain of entities. runQueuedActions drives a state machine held in a scope entity: it
 * runs exit work for the current entity, switches to a queued index, and dispatches the new
 * entity. Fixed-point helpers rotate vectors, multiply quaternions in 28 fraction bits and compute
 * arctangents. aimAtTarget turns a camera toward the nearest eligible cell, and initRenderState
 * fills a render entity from a node's children and, when flagged, adjusts M3G materials, texture
 * blending and scope.
 *
 * Builds and drives game objects held as generic Entity records, each with a type code, an ints
 * array and an Object slots array, and every method switches on the type code. buildNode turns an
 * Entity tree into an M3G scene graph and adds each node it makes to the entity's slots[0] Vector.
 * setVisible later walks that same Vector to switch rendering on or off. The other methods place
 * sprites with the fixed-point trig helpers, map command codes to new UI entities, route direction
 * input, test paths for obstacles and run a staged loader.
 *
 * Static helpers that act on Entity records through their numbered refs, ints and states slots.
 * They toggle M3G render resources (World, Camera, lights), run 16.16 fixed-point geometry checks
 * and clamps, lay out list children, switch an entity's track under a global lock, and read an
 * entity's fields from a stream. What a slot holds depends on the entity's type code, so every
 * method requires the entity to have the shape its type expects. Several methods reach shared
 * scene state through SceneState.getRoot().refs[9]. Instances hold per-item data;
 * updateCompositing reads their flags through MapCell.getHandler.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Instances act as decoded data tables: initTable allocates one as a ticker's state, and
 * attachTable later passes its width and height to setRange.
 * Instances are read as drawing sources: render fetches them from an entity's refs slots and hands
 * them to the blit, sprite and drawSprite helpers.
 * Instances also hold per-item data, whose flags updateCompositing reads.
 */
public final class ActionHandler {
   public byte kind;
   /**
    * Only the low 16 bits are read, as flags & 0xffff, both for decoding and for applyBlend.
    * Bit 0x20000 selects an alpha-tested compositing mode and bit 0x8000 selects plain alpha
    * blending, as read by updateCompositing.
    */
   public int flags;
   /**
    * Its length divided by the bytes per pixel of the format gives the pixel count passed to the
    * decoder.
    */
   public byte[] buffer;
   public int[] pixels;
   /**
    * After initTable this is the same array object as the child ticker's glyphRecords, so writes
    * through either reference are seen by both.
    */
   public short[] shorts;
   public short width;
   public ActionHandler bitmap;
   public boolean active;
   /**
    * In case 'B', height is passed to SceneState.blitRegion, together with width, as both the
    * source extent and the region size of the whole icon.
    */
   public short height;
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
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[20];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[3];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[11];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[19];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[5];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
      node = (Entity)entity.refs[4];
      CollisionBody.updateFlags(MapCell.zeroVector(), node);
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
            if (!CollisionBody.anyChildHasFlag(3, rt)) {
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
    * They set the viewport of a camera (refs[1], which MapCell.applyCamera reads).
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
      if (bus.refs[5] != null) {
         boolean visible = false;
         if (bus.ints[1] > 0) {
            short[] offsets = new short[2];
            Entity texture = (Entity)bus.refs[7];
            EntityTicker.overhang(offsets, MapCell.getHead(bus), false, texture);
            // The offsets array is reused by the second lookup, so the first result must be copied
            // into booleans before that call overwrites it.
            boolean firstX = offsets[0] == 0;
            boolean firstY = offsets[1] == 0;
            texture = (Entity)bus.refs[7];
            EntityTicker.overhang(offsets, getTail(bus), true, texture);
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
      int k = (int)((1L << 62) / SceneState.magnitude(scale, v) >> 62 - 2 * scale);
      v.ints[0] = (int)((long)v.ints[0] * (long)k >> scale);
      v.ints[1] = (int)((long)v.ints[1] * (long)k >> scale);
      v.ints[2] = (int)((long)v.ints[2] * (long)k >> scale);
   }

   /**
    * Reads one byte from one of three stream layouts. Kind 85 forwards to the stream in refs[1].
    * Kind 190 reads from an InputStream split across numbered resources. Any other kind reads from
    * the byte array in refs[0] at cursor ints[0], and running past its end throws
    * ArrayIndexOutOfBoundsException.
    * Kind 71 (a record stream of SceneState.openRecord) reads the same array at its position in
    * ints[1].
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
         case 71:
            // A record stream (SceneState.openRecord) keeps its read position in ints[1].
            result = ((byte[])stream.refs[0])[stream.ints[1]++];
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
   public static int pickDecoder(int factorBits, int precision, Entity table) {
      switch (precision) {
         case 0:
            return SceneState.getTableEntry(factorBits, 0, 1441792, table);
         case 1:
            return SceneState.getTableEntry(factorBits, 5242880, 1441792, table);
         case 2:
            return SceneState.getTableEntry(factorBits, 10485760, 1441792, table);
         default:
            return -2147483647;
      }
   }

   /**
    * Queues a host event (0 key pressed, 1 key released, 2 pause, 4 resume, 8 size change) packed
    * into one long, with the type in the high 32 bits and the value in the low 32 bits. While the
    * pool has a pause queued or is halted, only type 4 passes the first test.
    * Once busy is set, which type 4 does, every later call returns at once.
    */
   public static void queueEvent(int value, int type, thesimspool pool) {
      if (!pool.pauseQueued && !pool.halted || type == 4) {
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
               pool.pauseQueued = true;
               pool.wasMuted = EntityTicker.isSoundMuted(SceneState.getState());
               EntityTicker.setMuted(true, SceneState.getState());
               EntityTicker.resetNode(CollisionBody.sharedPose());
               // Type 2 empties the queue under its lock, so the type 2 event itself always finds
               // room and becomes the only entry.
               synchronized(pool.eventQueue) {
                  pool.queueSize = 0;
               }
               break;
            case 4:
               EntityTicker.setMuted(false, SceneState.getState());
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

            if (add) {
               pool.lastEventType = type;
               // The mask keeps a negative value from sign-extending into the type bits. For example,
               // type 3 with value -1 packs to 0x3FFFFFFFF.
               pool.eventQueue[pool.queueSize++] = (long)type << 32 | (long)value & 4294967295L;
            }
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
            MapCell.setEnabled(false, rt);
            return;
         case 81:
            rt.flag = 0;
            return;
         case 245:
            rt.flag = 0;
            Entity holder = (Entity)((Entity)SceneState.getRoot().refs[9]).refs[8];
            // A code set in a match that has ended has no record left to clear.
            if (EntityTicker.getPrimaryEntity(holder).kind != 243) {
               break;
            }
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
      body.w = 268435456;
      body.x = 0;
      body.y = 0;
      body.z = 0;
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
      ticker.child = (EntityTicker)EntityTicker.readNext((byte)16, false, false, source);
      ticker.state = (ActionHandler)EntityTicker.readNext((byte)7, true, false, source);
      ticker.state.shorts = ticker.child.glyphRecords;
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
         case 95:
            // A kind-95 skeleton keeps its node count in size.
            size = arr.size;
            break;
         default:
            size = ((Vector)arr.refs[0]).size();
      }

      return size;
   }

   /**
    * Number of entries of a list or of the nodes of a kind-95 skeleton, as getSize.
    */
   public static int numEntries(Entity arr) {
      return getSize(arr);
   }

   /**
    * Number of entries of a list or of the nodes of a kind-95 skeleton, as getSize.
    */
   public static int countOf(Entity arr) {
      return getSize(arr);
   }

   public static void linkInto(Entity child, Entity parent) {
      // A nonzero parent flag releases the child instead of linking it. Otherwise the child's
      // ints[2] is incremented before it is linked.
      if (parent.flag != 0) {
         release(child);
      } else {
         child.ints[2]++;
         if (!MapCell.keepsLatest(parent)) {
            linkChild(child, (Entity)parent.refs[0], parent);
         } else if (parent.refs[2] != null) {
            // Such a parent holds one child in refs[2], so any previous occupant is released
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
      MapCell.resetCounter((Entity)view.refs[21]);
      EntityTicker.tick(0, 0, (Entity)view.refs[21]);
   }

   public static void copyChild(Entity child, int index, Entity parent) {
      // The parent's slots are cleared first, then its position and cell are taken from entry
      // index of refs[4] before computeCount runs. An index past the array end throws.
      MapCell.clearSlotTable(parent);
      Entity source = ((Entity[])parent.refs[4])[index];
      Entity position = (Entity)parent.refs[3];
      SceneState.setTranslation(getOwner(source), position);
      Entity cell = (Entity)parent.refs[2];
      MapCell.setCell(SceneState.getCellIndex((Entity)source.refs[1]), cell);
      computeCount(child, (Entity)parent.refs[0]);
   }

   /**
    * slot 5 targets world.refs[4] and every other slot targets world.refs[3]. The token is read
    * from the child cell with flag -2144862132 under refs[9].refs[7] of the scene root, applied to
    * the target, and then that cell is handed back to the table (releaseInto).
    */
   private static void showText(int slot, int token, Entity world) {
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
      CollisionBody.releaseInto(cell, topEntity);
   }

   /**
    * Maps the range class of source to a MIME type string, with "Undefined" for classes 2, 9, 11,
    * 12 and any unlisted class. Each call replaces ticker.owner with a new kind 17 record that
    * holds the string in refs[1].
    */
   public static void setMimeType(Entity source, EntityTicker ticker) {
      String mimeType;
      switch (EntityTicker.audioFormat(source)) {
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

   /**
    * Links the channel to the sound and makes the sound's clip (owner) the one its playback
    * record plays, with a realized Player; same as setTarget.
    */
   public static void attachSound(EntityTicker sound, EntityTicker channel) {
      setTarget(sound, channel);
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
         if (CollisionBody.getIndex(first) != 13 || ((Entity)CollisionBody.getRoot().refs[2]).flag == 0) {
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
      return EntityTicker.levelOf((Entity)timer.refs[3]);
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
      if ((ActionHandler)target.refs[2] != null && target.tag == 0 && target.shorts[0] == 0) {
         setRange(((ActionHandler)target.refs[2]).width, ((ActionHandler)target.refs[2]).height, target);
      }

   }

   public static void setDirty(Entity holder) {
      Entity target = (Entity)holder.refs[0];
      int value;
      // Only the low byte of values[0] on refs[0].refs[13] is tested. Zero gives -1 in ints[6] and
      // anything else gives 0, and either way flag is set to 1.
      if ((byte)((Entity)((Entity)holder.refs[0]).refs[13]).shorts[0] == 0) {
         value = -1;
      } else {
         value = 0;
      }

      target.ints[6] = value;
      target.flag = 1;
   }

   public static void writeByte(byte value, Entity stream) {
      if (stream.kind == 71) {
         writeRecordByte(value, stream);
         return;
      }
      // A byte equal to the stored one leaves ints[1] unchanged; only a real change sets bit
      // 67108864 (1 << 26). The cursor advances in both cases.
      if (((byte[])stream.refs[0])[stream.ints[0]] != value) {
         ((byte[])stream.refs[0])[stream.ints[0]] = value;
         stream.ints[1] = CollisionBody.withFlag(stream.ints[1], true, 67108864);
      }

      ++stream.ints[0];
   }

   /**
    * Writes a byte to a record stream (kind 71, SceneState.openRecord) at its position in ints[1].
    * The byte array grows (doubles) when the position reaches its length ints[0], and the end of
    * the written data, ints[2], follows the position, so SceneState.flush saves ints[2] bytes.
    */
   public static void writeRecordByte(byte value, Entity stream) {
      byte[] bytes = (byte[])stream.refs[0];
      if (stream.ints[1] >= bytes.length) {
         byte[] grown = new byte[bytes.length * 2 + 4];
         System.arraycopy(bytes, 0, grown, 0, bytes.length);
         stream.refs[0] = bytes = grown;
         stream.ints[0] = grown.length;
      }
      bytes[stream.ints[1]++] = value;
      if (stream.ints[2] < stream.ints[1]) {
         stream.ints[2] = stream.ints[1];
      }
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

    /**
     * The switch tests the int argument, but the stored kind is truncated to a byte, so kind 256
     * stores 0 and runs no setup. Kinds 1 and 3 do the full setup, kind 2 only clears the group,
     * and any other value does nothing.
     */
    public ActionHandler(int kind) {
        this.kind = (byte) kind;

        switch (kind) {
        case 0:
            break;

        case 1:
        case 3:
            EntityTicker.clearImage(this);
            // The shared static buffer is replaced on every kind 1 or 3 construction, so the last
            // handler built owns it.
            SceneState.shortBuffer =
                    CollisionBody
                            .createPair((short) 0, (short) 0);
            EntityTicker.setLowBits(36928, this);
            break;

        case 2:
            EntityTicker.clearImage(this);
            break;
        }
    }

    /**
     * Skips forwarding nodes: type 23 continues through refs[3] and type 82 through refs[10]. The
     * first node of any other type has its resolved node applied to the entity.
     */
    public static void propagate(Entity entity, Entity node) {
        switch (node.type) {
        case 23: {
            propagate(entity, (Entity) node.refs[3]);
            break;
        }
        case 82: {
            propagate(entity, (Entity) node.refs[10]);
            break;
        }
        default: {
            SceneState.attachBody(entity, CollisionBody.rootRotation(
                    node), node);
            break;
        }
        }
    }

    /**
     * Flushes the buffer of the ticker in refs[0] before relinking that ticker with a null
     * predecessor. rebuildLinked below runs the same steps.
     */
    public static void rebuild(Entity entity) {
        EntityTicker v0 = (EntityTicker) entity.refs[0];
        EntityTicker.flush(v0.buffer);
        linkEntry((EntityTicker) null, v0);
    }

    public static void rebuildLinked(Entity entity) {
        EntityTicker v0_1 = (EntityTicker) entity.refs[0];
        EntityTicker.flush(v0_1.buffer);
        linkEntry((EntityTicker) null, v0_1);
    }

    /**
     * Type 75 keeps the value in its own field. Every other type packs it in ints[1], read with
     * mask 0xFF0000 and shift 16, which gives an 8-bit field.
     */
    public static short getShortValue(Entity entity) {
        int shift = 16;
        int mask = 16711680;
        if (entity.type != 75) {
            return ((short) MapCell.extractBits(entity.ints[1], mask, shift));
        }
        return entity.value;
    }

    /**
     * Copies only the first four elements, so both arrays need at least four. The destination is
     * returned so a newly built array can be copied in one expression.
     */
    public static short[] copyShortArray4(short[] source, short[] dest) {
        dest[0] = source[0];
        dest[1] = source[1];
        dest[2] = source[2];
        dest[3] = source[3];
        return dest;
    }

    /**
     * Measures the angle between the normalized unit vector for 16 and the vector read from source
     * at 16. It writes that angle into the CollisionBody in entity.refs[2], then sets entity.value to
     * 1.
     */
    public static void setHandle(Entity source, Entity entity) {
        int v0 = 16;
        int v1 = CollisionBody.angleBetween(
                CollisionBody.normalize(CollisionBody.unitVector(v0)),
                MapCell.readVectorAt(v0, source));
        CollisionBody v0_1 = (CollisionBody) entity.refs[2];
        SceneState.setAxisRotation(EntityTicker.upAxis(v0), v1, v0, v0_1);
        entity.value = 1;
    }

    public static Entity getFirstChild(Entity entity) {
        return (Entity) entity.refs[1];
    }

    /**
     * On equal inputs b is returned, which is the same value.
     */
    public static int min(int a, int b) {
        if (a < b) {
            return a;
        }

        return b;
    }

    public static boolean isReady(Entity entity) {
        return CollisionBody.contains(entity,
                (Entity) SceneState.getRoot().refs[6]);
    }

    /**
     * Invalidating both before and after the change marks the old extent and the new one.
     * Recompute runs between them, on the new fields.
     */
    public static void setRect(short x, short y, short width, short height, Entity entity) {
        EntityTicker.invalidate(entity);
        entity.x = x;
        entity.y = y;
        entity.w = width;
        entity.h = height;
        CollisionBody.recompute(entity);
        EntityTicker.invalidate(entity);
    }

    /**
     * refs[32] holds a wrapper entity whose refs[0] is the CompositingMode.
     */
    public static void setDepthTest(boolean enable, Entity entity) {
        ((CompositingMode) ((Entity) entity
                .refs[32]).refs[0]).setDepthTestEnable(enable);
    }

    /**
     * Clears the bits of mask in value, then ORs in field shifted by shift. field is not masked,
     * so it must fit the field. Example: packBits(0xFF, 3, 0xF0, 4) gives 0x0F | 0x30 = 0x3F.
     */
    public static int packBits(int value, int field, int mask, int shift) {
        int cleared = value & (~mask);
        return (field << shift) | cleared;
    }

    public static short[] makeShort4(short a, short b, short c,
            short d) {
        short[] v0 = new short[4];
        v0[0] = a;
        v0[1] = b;
        v0[2] = c;
        v0[3] = d;
        return v0;
    }

    /**
     * Writes each char big-endian as two bytes ('\b' is a shift of 8) and returns the next free
     * offset. "A" at offset 0 writes 0x00, 0x41 and returns 2. out needs 2 * length bytes free
     * after off.
     */
    public static int writeUtf16(String str, byte[] out, int off) {
        int len = str.length();
        int index = 0;

        while (index < len) {
            char c = str.charAt(index);
            out[off++] = (byte) (c >>> '\b');
            out[off++] = (byte) (c & 255);
            ++index;
        }
        return off;
    }

    public static void setShortPair(int row, int column, Entity node) {
        int v1 = 2;
        SceneState.setCell(row, column, v1, node);
    }

    public static int headerSize() {
        return 4;
    }

    /**
     * Cells are reset before MapCell.getRoot() is read, so the new type 58 node is sized by the reset
     * count.
     */
    public static void createChildNode(Entity entity) {
        MapCell.resetCells(entity);
        entity.refs[3] = new Entity(MapCell.zeroVector(), 58);
        entity.y = 1;
    }

    /**
     * Render state is set up before the camera reset. The slot is then taken from the pool at
     * root.refs[9].refs[7] and kept in refs[24].
     */
    public static void attachRenderer(Entity entity) {
        CollisionBody.initRenderState(entity);
        EntityTicker.selectCamera(EntityTicker
                .getCameraNode(entity).ints[0], entity);
        Entity v0 = MapCell
                .createChild(1114146, (Entity) ((Entity) SceneState
                        .getRoot().refs[9]).refs[7]);
        entity.refs[24] = v0;
    }

    /**
     * Scans the child array in refs[4] from index ints[1]-1 down to 0. It returns the first active
     * child whose current node lies in the chain at refs[7]. With no match it falls back to the
     * last child, so ints[1] of 0 indexes -1 and throws ArrayIndexOutOfBoundsException.
     */
    public static Entity findMatchingChild(Entity entity) {
        Entity[] v0_1 = (Entity[]) entity.refs[4];
        int v1 = entity.ints[1] - 1;

        while (v1 >= 0) {
            if (isActive(v0_1[v1])) {
                if (CollisionBody.isInside(SceneState
                        .getParent(v0_1[v1]),
                        (Entity) entity.refs[7])) {
                    return v0_1[v1];
                }
            }

            --v1;
        }

        return ((Entity[]) entity.refs[4])[entity.ints[1] - 1];
    }

    /**
     * The widget in front: the last active child of refs[4] inside the chain at refs[7], as
     * findMatchingChild.
     */
    public static Entity widgetOf(Entity stack) {
        return findMatchingChild(stack);
    }

    /**
     * Stores the texture entity in the slot before updating the Appearance. A null entity clears
     * that texture unit. Only slot 0 also updates the compositing mode from the new texture.
     */
    public static void setTexture(int slot, Entity image2D, Entity image) {
        Texture2D v1;
        ((Entity[]) image.refs[4])[slot] = image2D;
        Appearance v0_1 = (Appearance) image.refs[5];
        if (((Entity[]) image.refs[4])[slot] == null) {
            v1 = null;
        } else {
            v1 = (Texture2D) ((Entity[]) image.refs[4])[slot]
                    .refs[1];
        }

        v0_1.setTexture(slot, v1);
        if (slot == 0) {
            updateCompositing(image);
        }
    }

    /**
     * The root is synced with itself before the links change. refs[0] is cleared and the target in
     * refs[4] is rebuilt to match the new links.
     */
    public static void linkNodes(Entity node, Entity secondNode, Entity entity) {
        CollisionBody.syncNodes(SceneState.getRoot(), SceneState
                .getRoot());
        entity.refs[1] = node;
        entity.refs[3] = secondNode;
        entity.refs[0] = null;
        EntityTicker.rewind((Entity) entity.refs[4]);
    }

    /**
     * The field that carries the on flag depends on type: ints[0] for 7, value for 38, offset for
     * 117, and value for every other type.
     */
    public static boolean isActive(Entity entity) {
        switch (entity.type) {
        case 7: {
            if (entity.ints[0] == 0) {
                return false;
            }

            return true;
        }
        case 38: {
            if (entity.value == 0) {
                return false;
            }

            return true;
        }
        case 117: {
            if (entity.h == 0) {
                return false;
            }

            return true;
        }
        }

        if (entity.value == 0) {
            return false;
        }

        return true;
    }

    /**
     * value records whether source is set as 1 or 0. The node built with tag -21 is kept in refs[1].
     */
    public static void setupAppearance(Entity source, Entity entity) {
        entity.value = ((short) (SceneState.isSet(source) ? 1
                : 0));
        entity.refs[1] = (Entity) EntityTicker.createNode((byte) -21, true,
                false, source);
        SceneState.setChanged(true, entity);
        entity.x = 1;
    }

    /**
     * Nothing happens when the low byte of active is zero. Otherwise steps are fed in chunks no
     * larger than ints[6]. With ints[6] = 10, 25 steps run as 10, 10 and 5, and 20 steps run as 10
     * and 10.
     */
    public static void advanceBy(int steps, Entity entity) {
        if (((byte) (entity.y)) == 0) {
            return;
        }

        for (; steps > entity.ints[6]; steps -=
                entity.ints[6]) {
            CollisionBody.stepPhysics(entity.ints[6],
                    entity);
        }

        CollisionBody.stepPhysics(steps, entity);
    }

    /**
     * Stops at the zero terminator, which is never compared, so searching for 0 always returns
     * false.
     */
    public static boolean containsByte(byte rune, Entity entity) {
        int index = 0;

        while (((SceneState) entity.refs[0]).data[index] != 0) {
            if (((SceneState) entity.refs[0]).data[index++] == rune) {

                return true;
            }
        }

        return false;
    }

    /**
     * Forwards through refs[0] until a type 159 container is found, then marks the chosen child
     * with bit 1<<24. getChildWithFlag follows the same path and marks bit 1<<25.
     */
    public static Entity getChildAt(int index, Entity entity) {
        if (entity.type != 159) {
            return getChildAt(index,
                    (Entity) entity.refs[0]);
        }

        Entity v1 = ((Entity[]) entity.refs[0])[index];
        EntityTicker.markFlag(16777216, v1);
        return v1;
    }

    /**
     * Binds the entity to the child in refs[1], sets flag 2 on holder, and returns that child's F
     * value minus one.
     */
    public static int computeCount(Entity entity, Entity holder) {
        Entity v0 = (Entity) holder.refs[1];
        CollisionBody.addElement(entity, v0);
        SceneState.setChanged(true, holder);
        int v1 = numEntries((Entity) holder.refs[1]) - 1;
        return v1;
    }

    public static boolean isType244(Entity entity) {
        if (entity.type != 244) {
            return false;
        }

        return true;
    }

    public static void decrementCounter(Entity entity) {
        --entity.ints[2];
    }

    /**
     * Type 192 keeps its base in refs[0], and every other type keeps it in refs[20].
     */
    public static Entity getBase(Entity entity) {
        if (entity.type != 192) {
            return ((Entity) entity.refs[20]);
        }

        return ((Entity) entity.refs[0]);
    }

    /**
     * offset is used as the byte count. readBytes fills buffer from position, and the returned
     * position points just past the copied bytes.
     */
    public static int writeBytes(Entity entity, int offset, byte[] buffer,
            int position) {
        readBytes(buffer, position, offset, (Entity) entity
                .refs[1]);
        return position + offset;
    }

    /**
     * Copies count bytes of the stream into buffer at position and returns the position after
     * them, as writeBytes.
     */
    public static int readInto(Entity entity, int count, byte[] buffer, int position) {
        return writeBytes(entity, count, buffer, position);
    }

    public static SceneState getStringAt(int index, Entity entity) {
        return (SceneState) SceneState
                .getChild(index, entity).refs[3];
    }

    /**
     * Each byte maps to the char of the same unsigned value, 0 to 255. The string length is
     * recomputed on every loop test.
     */
    public static String toStringFromBytes(SceneState text) {
        char[] v0 = new char[MapCell.cStringLength(text.data)];
        int v1;
        for (v1 = 0; v1 < MapCell.cStringLength(text.data); ++v1) {
            v0[v1] = ((char) (text.data[v1] & 255));
        }
        return new String(v0);
    }

    /**
     * Mode 0 is set before bit 16 is ORed into ints[4].
     */
    public static void setFlag16(Entity entity) {
        EntityTicker.setMode(0, entity);
        entity.ints[4] = entity.ints[4] | 16;
    }

    /**
     * The five values land in ints slots 0, 1, 11, 9 and 10, in argument order.
     */
    public static void setDimensions(int a, int b, int c, int d,
            int e, Entity panel) {
        panel.ints[1] = b;
        panel.ints[0] = a;
        panel.ints[11] = c;
        panel.ints[9] = d;
        panel.ints[10] = e;
    }

    /**
     * A type 159 container counts 8 plus the sizes of its ints[0] children, recursively. Type 190
     * stores its size in ints[1], and every other node counts 4 plus getSize. Example: a container
     * with leaves of getSize 3 and 5 gives 8 + 7 + 9 = 24.
     */
    public static int computeSize(Entity entity) {
        switch (entity.type) {
            case 159 : {
                break;
            }
            case 190 : {
                return entity.ints[1];
            }
            default : {
                return 4 + getSize(entity);
            }
        }

        int result = 8;
        for (int idx = 0; idx < entity.ints[0]; idx++) {
            result += computeSize(((Entity[]) entity.refs[0])[idx]);
        }

        return result;
    }

    /**
     * scratch[0] is the first code covered, scratch[1] the number of entries, and entries begin at
     * scratch[2]. With scratch[0] = 0x20 and scratch[1] = 3, code 0x21 reads scratch[3], while
     * code 0x10 gives index -16 and returns 255.
     */
    public static int lookupCode(byte code, EntityTicker table) {
        short index = (short) ((code & 255) - (table.scratch[0] & 255));
        if (index < 0 || index >= (table.scratch[1] & 255)) {
            return 255;
        }

        return table.scratch[2 + index] & 255;
    }

    // The last node created is returned; when reverse is set the first node links back to it.
    public static Entity createChain(int depth, boolean reverse, Entity base) {
        Entity first = new Entity(162);
        Entity current = first;

        // Each new node points back to the previous one through refs[0]. For depth 3 this gives n3
        // → n2 → n1, and reverse adds n1 → n3 to close a ring. A depth of 1 or less makes one
        // node, and with reverse that node points to itself.
        for (int step = 1; step < depth; step++) {
            Entity next = new Entity(162);
            next.refs[0] = current;
            current = next;
        }

        if (reverse) {
            first.refs[0] = current;
        }

        return current;

    }

    /**
     * The Material is taken from refs[0] of the stored entity, and a null entity removes the
     * material from the Appearance.
     */
    public static void setMaterial(Entity material, Entity entity) {
        entity.refs[3] = material;
        ((Appearance) entity.refs[5])
                .setMaterial(entity.refs[3] == null
                        ? null
                        : ((Material) ((Entity) entity.refs[3]).refs[0]));
    }

    /**
     * Index 0 maps to refs[19], 1 to refs[17], 2 to refs[15] and 3 to refs[18]. Any other index is
     * ignored.
     */
    public static void setFlagByIndex(int index, boolean flag, Entity entity) {
        switch (index) {
        case 0: {
            setMarkVisible(flag, (Entity) entity.refs[19]);
            break;
        }
        case 1: {
            setMarkVisible(flag, (Entity) entity.refs[17]);
            break;
        }
        case 2: {
            setMarkVisible(flag, (Entity) entity.refs[15]);
            break;
        }
        case 3: {
            setMarkVisible(flag, (Entity) entity.refs[18]);
            break;
        }
        default: {
            return;
        }
        }
    }

    /**
     * The entity is stored before the Appearance is updated, and null clears the compositing mode.
     * The compositing mode is updated after every change.
     */
    public static void setCompositingMode(Entity mode, Entity entity) {
        CompositingMode v0_1;
        entity.refs[0] = mode;
        Appearance v0 = (Appearance) entity.refs[5];
        if (entity.refs[0] == null) {
            v0_1 = null;
        } else {
            v0_1 = (CompositingMode) ((Entity) entity.refs[0])
                    .refs[0];
        }

        v0.setCompositingMode(v0_1);
        updateCompositing(entity);
    }

    /**
     * Type 186 keeps its flag in ints[4], and every other type keeps it in value.
     */
    public static boolean isEnabled(Entity entity) {
        if (entity.type != 186) {
            if (entity.value == 0) {
                return false;
            }
        } else if (entity.ints[4] == 0) {
            return false;
        }

        return true;
    }

    /**
     * Any bit in mask 0x15e marks the cell active and dirty and updates its bounds. Other flag
     * bits leave the cell untouched.
     */
    public static void applyDirtyFlags(MapCell cell) {
        if ((cell.attributes & 0x15e) != 0) {
            cell.moved = true;
            cell.dirty = true;
            MapCell.updateBounds(cell);
        }
    }

    /**
     * Each int is narrowed to short, so values outside -32768..32767 wrap.
     */
    public static short[] makeShort3(int a, int b, int c) {
        short[] v0 = new short[3];
        v0[0] = ((short) a);
        v0[1] = ((short) b);
        v0[2] = ((short) c);
        return v0;
    }

    /**
     * Type 12 keeps its owner in refs[2], type 192 delegates to refs[4], and every other type uses
     * refs[12].
     */
    public static Entity getOwner(Entity entity) {
        switch (entity.type) {
        case 12: {
            return (Entity) entity.refs[2];
        }
        case 192: {
            return getOwner((Entity) entity.refs[4]);
        }
        }

        return ((Entity) entity.refs[12]);
    }

    public static boolean isWithinLimit(Entity entity) {
        if (SceneState
                .lastIndex(EntityTicker.nodeAt(0, (Entity) entity.refs[5])) <= CollisionBody
                        .getLimit((Entity) entity.refs[5])) {
            return true;
        }

        return false;
    }

    public static void setThreeRefs(Entity ref2, Entity ref0, Entity ref1,
            Entity entity) {
        entity.refs[2] = ref2;
        entity.refs[0] = ref0;
        entity.refs[1] = ref1;
    }

    private static void setAllChannels(boolean flag,
            Entity entity) {
        MapCell.setLayer((short) 3, flag, entity);
        MapCell.setLayer((short) 0, flag, entity);
        MapCell.setLayer((short) 1, flag, entity);
        MapCell.setLayer((short) 2, flag, entity);
    }

    /**
     * Gives 9 when the first int of root.refs[9].refs[0] is 4, and 10 otherwise.
     */
    public static int sideMode() {
        if (((Entity) ((Entity) SceneState.getRoot()
                .refs[9]).refs[0]).ints[0] == 4) {
            return 9;
        }

        return 10;
    }

    private static void setToggle28(boolean flag,
            Entity entity) {
        MapCell.setLayer((short) 28, flag, entity);
    }

    /**
     * A null colors array leaves the current blend color unchanged. Otherwise the first components
     * are packed by packTriplet.
     */
    public static void setBlendColor(short[] colors, Entity texture) {
        if (colors != null) {
            ((Texture2D) texture.refs[1])
                    .setBlendColor(CollisionBody.packTriplet(colors));
        }
    }

    /**
     * row is 1-based here, while col is 0-based. setTableEntry uses a different table, refs[14],
     * with both indices 0-based.
     */
    public static int getTableEntry(int row, int col,
            Entity entity) {
        return ((int[][]) entity.refs[6])[row - 1][col];
    }

    /**
     * Fills digits backwards from index 14, puts the terminator at 15, and returns the index of
     * the first character. For -42 it writes '-' '4' '2' at 12..14 and returns 12. out needs at
     * least 16 bytes.
     */
    public static int writeDecimal(byte[] out, int value) {
        int sign = 0;
        if (value < 0) {
            sign = 1;
            value = -value;
        }
        int digit = 15;
        out[digit] = 0;
        do {
            out[--digit] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (sign != 0) {
            out[--digit] = 45;
        }
        return digit;
    }

    /**
     * Nodes other than type 213 copy the span into ints[6] and set bit 16384 in ints[5] once the
     * span exceeds 1. Type 213 mirrors the level's 16384 flag into child 6 as 1 or 0.
     */
    public static void updateLevel(Entity level, Entity target) {
        if (target.type != 213) {
            int v1 = SceneState.getActiveValue(level);
            target.ints[6] = v1;
            if (target.ints[6] > 1) {
                target.ints[5] = target.ints[5] | 16384;
            }
            return;
        }
        ((Entity[]) target.refs[0])[6].value =
                (short) (CollisionBody.hasFlag(16384, level) ? 1 : 0);
    }

    /**
     * Only kind values 2, 3, 5, 6 and 7 count as special.
     */
    public static boolean isSpecialType(Entity entity) {
        int v0 = MapCell.getCurrentValue(entity);
        if (v0 != 3 && v0 != 5 && v0 != 6 && v0 != 7 && v0 != 2) {
            return false;
        }
        return true;
    }

    public static void setId(int id, Entity entity) {
        entity.ints[1] = id;
    }

    /**
     * Releases the given slot and then slot 14 in the pool at root.refs[9].refs[0].
     */
    public static void releaseSlots(int slot, Entity entity) {
        Entity v0 = (Entity) ((Entity) SceneState.getRoot()
                .refs[9]).refs[0];
        MapCell.releaseSlot(slot, v0);
        MapCell.releaseSlot(14, v0);
    }

    /**
     * The new type 63 child gets a back-reference to its parent in refs[4].
     */
    public static void initSlot(Entity entity) {
        entity.ints[0] = 79;
        entity.refs[0] = new Entity(63);
        ((Entity) entity.refs[0]).refs[4] = entity;
    }

    /**
     * Builds a Player from the bytes in refs[0], with the content type string in refs[1], and
     * realizes it. Any Throwable is swallowed, so refs[2] may stay unset or hold an unrealized
     * player. The lock is released on every path because the catch covers everything.
     */
    public static void createPlayer(Entity entity) {
        SceneState.acquireLock();
        try {
            entity.refs[2] = Manager.createPlayer(
                    (InputStream) (new ByteArrayInputStream(
                            (byte[]) entity.refs[0])),
                    (String) entity.refs[1]);
            ((Player) entity.refs[2]).realize();
        } catch (Throwable v0) {
        }

        CollisionBody.decrementLock();
    }

    public static int getFirstCount(EntityTicker font) {
        return font.child.count[0];
    }

    /**
     * Line height of a font (count[0] of its glyph table), as getFirstCount.
     */
    public static int lineHeight(EntityTicker font) {
        return getFirstCount(font);
    }

    /**
     * Compares against the key codes of five slots. No match also returns 0, so the result cannot
     * tell a miss from a match at slot 0.
     */
    public static int findIndex(short keyCode, Entity entity) {
        int v1;
        for (v1 = 0; v1 < 5; ++v1) {
            if (keyCode == CollisionBody
                    .toKeyCode((byte) EntityTicker.getSlot(v1,
                            (Entity) entity.refs[18]).flags[4])) {
                return v1;
            }
        }

        return 0;
    }

    /**
     * The level node index selects both the counter to increment in refs[4] and the flag to clear
     * in refs[0].
     */
    public static void incrementCount(Entity entity) {
        int v0 = CollisionBody.getIndex(entity);
        ((int[]) entity.refs[4])[v0] = ((int[]) entity
                .refs[4])[v0] + 1;
        ((boolean[]) entity.refs[0])[v0] = false;

    }

    /**
     * State is copied before the player closes. A null player or a failed close raises an
     * Exception that is ignored, and refs[2] is cleared either way.
     */
    public static void closePlayer(Entity entity) {
        SceneState.acquireLock();
        MapCell.removeFromSlots(entity, (Entity) SceneState
                .getState().refs[0]);
        try {
            ((Player) entity.refs[2]).close();
        } catch (Exception v0) {
        }

        entity.refs[2] = null;
        CollisionBody.decrementLock();
    }

    public static void setByteAt4(byte value, Entity entity) {
        entity.flags[4] = value;
    }

    /**
     * Groups ints[6] into tiers: 0–1 → 1, 2–4 → 2, 5–7 → 3, 8–11 → 4, 12 → 5. -1 and anything else
     * gives 0, so 6 maps to 3 and 13 maps to 0.
     */
    public static int mapLevelToTier(Entity entity) {
        int v0;
        switch (entity.ints[6]) {
        case 0:
        case 1: {
            v0 = 1;
            break;
        }
        case 2:
        case 3:
        case 4: {
            v0 = 2;
            break;
        }
        case 5:
        case 6:
        case 7: {
            v0 = 3;
            break;
        }
        case 8:
        case 9:
        case 10:
        case 11: {
            v0 = 4;
            break;
        }
        case 12: {
            v0 = 5;
            break;
        }
        case -1: {
            v0 = 0;
            break;
        }
        default: {
            v0 = 0;
        }
        }

        return v0;
    }

    /**
     * Same invalidate, set and recompute order as setRect, but only span and offset change.
     */
    public static void setRange(short span, short offset, Entity entity) {
        EntityTicker.invalidate(entity);
        entity.w = span;
        entity.h = offset;
        CollisionBody.recompute(entity);
        EntityTicker.invalidate(entity);
    }

    /**
     * A node that is not type 105 is replaced by root.refs[9].refs[8], ignoring its own links, and
     * the call repeats on that node.
     */
    public static void setIndexRecursive(int index, Entity entity) {
        if (entity.type != 105) {
            setIndexRecursive(index, (Entity) ((Entity) SceneState
                    .getRoot().refs[9]).refs[8]);
        } else {
            entity.ints[1] = index;
        }
    }

    public static void setEnabled(boolean enabled, Entity entity) {
        CollisionBody.setEnabled(enabled, false, entity);
    }

    /**
     * A failed close is printed and ignored, and the reference is cleared either way.
     */
    public static void closeStream(Entity entity) {
        try {
            ((InputStream) entity.refs[2]).close();
        } catch (Exception v0) {
            v0.printStackTrace();
        }

        entity.refs[2] = null;
    }

    /**
     * Both branches test value, so the result is value != 0 for every type.
     */
    public static boolean isFlagSet(Entity entity) {
        if (entity.type != 127) {
            if (entity.value == 0) {
                return false;
            }

            return true;
        }

        if (entity.value == 0) {
            return false;
        }

        return true;
    }

    public static void setValue(short value, Entity entity) {
        Entity node = EntityTicker.nodeAt(0, (Entity) entity.refs[5]);
        SceneState.setRange(EntityTicker.getShortValueOf(entity), value, node);
        CollisionBody.commit(entity);
    }

    public static Entity getChildWithFlag(int index, Entity entity) {
        if (entity.type != 159) {
            return getChildWithFlag(index,
                    (Entity) entity.refs[0]);
        }

        Entity v1 = ((Entity[]) entity.refs[0])[index];
        EntityTicker.markFlag(33554432, v1);
        return v1;
    }

    /**
     * Requests mode mode on the mode manager (the hub's refs[0]), as enterState 89, 114, 178 and
     * 253 do: it becomes the mode that EntityTicker.isMode reads (enterState 178: whether mode 2 is
     * current); its side in ints[0] (4 or 5, enterState 89) stays.
     */
    public static void requestMode(int mode, int value, Entity entity) {
        EntityTicker.setMode(mode, entity);
    }

    /**
     * Type 174 is visible when refs[1] is set. Other types are visible unless the low byte of
     * value is 0 or 6.
     */
    public static boolean isVisibleEntry(Entity entity) {
        if (entity.type != 174) {
            if (((byte) (entity.value)) != 6
                    && ((byte) (entity.value)) != 0) {
                return true;
            }

            return false;
        }

        if (entity.refs[1] == null) {
            return false;
        }

        return true;
    }

    /**
     * Sets the length to whichever is larger of the current size and twice the request. Size 10
     * with request 4 keeps 10, and with request 6 becomes 12.
     */
    public static void ensureCapacity(Entity entity, int request) {
        int v0 = getSize(entity);
        if (v0 <= (request *= 2)) {
            v0 = request;
        }

        MapCell.setValue(v0, entity);
    }

    /**
     * The entry in refs[4] goes back to the pool at root.refs[9].refs[7] before the reference and
     * flags[1] are cleared.
     */
    public static void detachChild(Entity entity) {
        if (entity.refs[4] != null) {
            Entity pool = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[7];
            CollisionBody.releaseInto((Entity) entity.refs[4], pool);
        }
        entity.refs[4] = null;
        entity.flags[1] = 0;
        EntityTicker.refresh(entity);
    }

    /**
     * Nodes other than type 175 use refs[1] as a four-byte big-endian scratch array. Type 175
     * writes two shorts, high half first, so 0x12345678 becomes 0x1234 and then 0x5678.
     */
    public static void writeInt(int value, Entity entity) {
        if (entity.type != 175) {
            byte[] bytes = (byte[]) entity.refs[1];
            bytes[0] = (byte) (0xff & value >> 24);
            bytes[1] = (byte) (0xff & value >> 16);
            bytes[2] = (byte) (0xff & value >> 8);
            bytes[3] = (byte) (0xff & value);
            CollisionBody.appendBytes(bytes, 4, entity);
            return;
        }
        SceneState.writeShort((short) ((value & ~0xffff) >> 16), entity);
        SceneState.writeShort((short) (value & 0xffff), entity);
    }

    // Keeps ints[16] and ints[17] of the target unchanged across the input.
    public static void applyPreservingCursor(byte code, Entity source, CollisionBody body, Entity target) {
        int saved17 = target.ints[17];
        int saved16 = target.ints[16];
        // The byte is pushed before the input is applied. The saved values are restored after
        // both, so only these two slots are rolled back.
        SceneState.push(code, target);
        CollisionBody.writePose(code, source, body, target);
        target.ints[17] = saved17;
        target.ints[16] = saved16;
    }

    /**
     * Copies w and negates x, y and z, which is the quaternion conjugate. For a unit quaternion
     * this is the inverse rotation.
     */
    public static void conjugate(CollisionBody target, CollisionBody source) {
        target.w = source.w;
        target.x = -source.x;
        target.y = -source.y;
        target.z = -source.z;
    }

    /**
     * The new type 137 entity inherits the previous active entity's value. Because it is assigned
     * just before the test, the method always returns true.
     */
    public static boolean pushState(int[] data) {
        Entity entity = new Entity(data, 137);
        if (SceneState.drawContext != null) {
            entity.value = SceneState.drawContext.value;
        }
        SceneState.drawContext = null;
        SceneState.drawContext = entity;
        if (SceneState.drawContext != null) {
            return true;
        }
        return false;
    }

    /**
     * Opens the source's type 190 stream (ensureSizeNode) before loadData reads from it.
     */
    public static void prepareSource(Entity source) {
        ensureSizeNode(source);
    }

    /**
     * Creates the type 190 size node only once. Later calls return early while refs[0] is set.
     */
    public static void ensureSizeNode(Entity entity) {
        if ((Entity) entity.refs[0] != null) {
            return;
        }
        Entity node = new Entity((SceneState) entity.refs[1], 190);
        entity.refs[0] = node;
        CollisionBody.registerNode(entity);
    }

    /**
     * Builds a single-bit mask, so bit 3 looks up mask 8.
     */
    public static Entity getByBit(int bit) {
        return SceneState.acquireNode(1 << bit, 0, 0);
    }

    /**
     * Null entries are skipped, the first name match wins, and null means none of the first count
     * entries matched.
     */
    public static Entity findByName(Entity[] entries, int count, SceneState name, Entity owner) {
        for (int index = 0; index < count; index++) {
            Entity entry = entries[index];
            if (entry != null && EntityTicker.equalsBytes(name, (SceneState) entry.refs[1])) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Moves every byte from position through the terminator one place right, then writes the
     * value. Inserting 'x' at 1 into "ab" gives "axb". Positions past the terminator are ignored.
     */
    public static void insertByte(int position, byte value, SceneState text) {
        int length = MapCell.cStringLength(text.data);
        if (position <= length) {
            CollisionBody.ensureCapacity(length + 1, text);
            for (int index = length + 1; index > position; index--) {
                text.data[index] = text.data[index - 1];
            }
            text.data[position] = value;
        }
    }

    /**
     * Type 23 forwards through refs[3]. The target is released only while it is marked bound, and
     * the mark is cleared so a second call does not release it again.
     */
    private static void releaseGraphicsTarget(Entity entity) {
        if (entity.type != 23) {
            if (SceneState.targetBound) {
                Graphics3D.getInstance().releaseTarget();
                SceneState.targetBound = false;
            }
            return;
        }
        releaseGraphicsTarget((Entity) entity.refs[3]);
    }

    /**
     * value is the write cursor and advances after each store, so a full array throws.
     */
    public static void appendInt(int value, Entity entity) {
        ((int[]) entity.refs[1])[entity.value++] = value;
    }

    /**
     * The pixel count is buffer.length divided by the bytes per pixel. The type 198 node gets
     * bounds (0, 0, width, height) and the color packed as 0xRRGGBB, so 255, 128, 0 becomes
     * 0xFF8000. The same pixel array goes into refs[0] and refs[1].
     */
    public static void buildImageNode(short[] color, ActionHandler source) {
        source.pixels = EntityTicker.decodePixels(source.buffer,
                source.buffer.length / CollisionBody.bytesPerPixel(source.flags & 0xffff),
                source.flags & 0xffff);
        Entity node = new Entity(198);
        node.refs[0] = source.pixels;
        short[] bounds = (short[]) node.refs[3];
        copyShortArray4(makeShort4((short) 0, (short) 0, source.width, source.height), bounds);
        node.width = source.width;
        node.w = 1;
        SceneState.copy3(color, (short[]) node.refs[4]);
        short[] rgb = (short[]) node.refs[4];
        node.ints[1] = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        node.refs[1] = source.pixels;
        node.rowLength = source.width;
        applyBlend(source.flags & 0xffff, node);
    }

    /**
     * The search stops at the terminator and returns -1 when start is at or past it.
     */
    public static int indexOfByte(byte value, int start, SceneState text) {
        int length = MapCell.cStringLength(text.data);
        for (; start < length; start++) {
            if (text.data[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static void initBuffers(Entity entity) {
        EntityTicker.setMode(1, entity);
        Entity[] entities = CollisionBody.newEntityArray(2);
        entity.refs[22] = entities;
        CollisionBody[] bodies = MapCell.createHandles(2);
        entity.refs[21] = bodies;
    }

    public static void detach(Entity entity) {
        EntityTicker.removeFrom(entity, (Entity) SceneState.getRoot().refs[6]);
    }

    /**
     * The target is rebuilt first, then phase, state and position are reset to zero before the
     * cell refreshes.
     */
    public static void resetNode(Entity entity) {
        EntityTicker.rewind(entity);
        EntityTicker.setPhase(0, entity);
        resetState(entity);
        EntityTicker.moveTo(0, 0, entity);
        MapCell.refreshCell(entity);
    }

    /**
     * The index is reduced with mask 32767 and shift 0 before the array in refs[1] is indexed.
     */
    public static Entity getIndexed(int index, Entity entity) {
        return ((Entity[]) entity.refs[1])[MapCell.extractBits(index, 32767, 0)];
    }

    public static void setTableEntry(int col, int row, int value, Entity entity) {
        ((int[][]) entity.refs[14])[row][col] = value;
    }

    // Walks the parent table from node upwards; -1 ends the chain.
    public static boolean isAncestor(short node, short ancestor) {
        short[] parents = SceneState.parentKinds;
        // The test runs before each step, so a node equal to ancestor, even -1 == -1, returns
        // true, and parents[-1] is never read.
        for (; node != ancestor; node = parents[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasValue(Entity entity) {
        return entity.value != 0;
    }

    public static int getValue(Entity entity) {
        return entity.value;
    }

	/**
	 * Kinds not listed reach default and return with no effect. Every case casts children to
	 * Entity without checking, so a wrongly typed child throws ClassCastException and a null child
	 * throws NullPointerException on first use.
	 */
	public static void enterState(int previousState, Entity entity) {
		switch (entity.kind) {
			case 41:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// Coming from state 6, the pose is reset before computeState runs on the next
					// lines, so the message is computed from the reset pose.
					if (previousState == 6) {
						MapCell.resetPose(actor);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					// The primary HUD element follows whether level.children[1] has a nonzero
					// state, and the secondary one follows isSecondaryAvailable for the actor.
					setPrimaryShown(((Entity) level.children[1]).stateCode != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(isSecondaryAvailable(actor), hud);
					MapCell.refreshHud((Entity) entity.children[1]);
					MapCell.clearHud((Entity) entity.children[1]);
					setOverlayShown(false, (Entity) entity.children[1]);
					// View 1 is applied only when the viewer's first mode byte is nonzero, so a
					// viewer already in mode 0 keeps its current view.
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						CollisionBody.setView((byte) 1, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					entity.buffer[0] = -1;
					SceneState.setLevel(0, (Entity) ((Entity) ((Entity) entity.children[2]).children[3]).children[0]);
					MapCell.setHudLocked(true, (Entity) entity.children[1]);
					SceneState.setFlag(8192, (Entity) entity.children[2]);
					Entity owner = (Entity) entity.children[0];
					// Owner buffer[6] is 2 here; other cases write 0 or -1 into the same slot,
					// always paired with owner.state = 1.
					owner.buffer[6] = 2;
					owner.stateCode = 1;
					return;
				}
			case 88:
				{
					// Launches the actor: builds a linear and an angular velocity from the actor's
					// buffers and writes them into the first MapCell of the scene.
					Entity level = (Entity) entity.children[2];
					Entity camera = (Entity) ((Entity) level.children[2]).children[11];
					// On first entry (-1) the view is 15 when the rules entity's buffer[9] is 2
					// and 14 otherwise; kinds 125, 141 and 184 make the same choice.
					if (previousState == -1) {
						int view;
						if (((Entity) level.children[6]).buffer[9] == 2) {
							view = 15;
						} else {
							view = 14;
						}
						CollisionBody.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					SceneState.prepare(level);
					SceneState.clear(camera);
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// With rule buffer[9] equal to 2, buffer[1] gets a random value between 0 and
					// 32700, and buffer[2] gets random(0, 6554) - 3277, a value centred on zero.
					// Otherwise both are zeroed, unless the holder is inactive, in which case
					// their earlier values stand.
					if (((Entity) level.children[6]).buffer[9] == 2) {
						short angle = CollisionBody.random((short) 0, (short) 32700);
						int spin = CollisionBody.random((short) 0, (short) 6554) - 3277;
						actor.buffer[2] = spin;
						actor.buffer[1] = angle;
					} else if (!isInactive((Entity) level.children[3])) {
						actor.buffer[2] = 0;
						actor.buffer[1] = 0;
					}
					// Entities of kind 58 serve as three-component vectors in buffer[0..2]; these
					// two are scratch outputs for the velocities.
					Entity linear = new Entity(58);
					Entity angular = new Entity(58);
					// The return value is not used here; the call runs before buffers 1, 3, 6 and
					// 7 are read for the power below.
					EntityTicker.computeState(2, actor);
					// 16.16 fixed-point launch power
					int power = (int) ((long) ((int) ((long) (actor.buffer[6] - EntityTicker.cos(16, actor.buffer[3])) * actor.buffer[7] >> 16) + actor.buffer[1])
							* 262144 >> 16);
					// power in 16.16 is ((buffer[6] - cos(16, buffer[3])) * buffer[7] >> 16) +
					// buffer[1], then multiplied by 262144 (4.0). Example: buffer[6] = 98304
					// (1.5), cosine 65536, buffer[7] = 131072 (2.0) and buffer[1] = 0 give 32768 *
					// 2.0 = 65536, then 65536 * 4.0 = 262144.
					int noSpin;
					if (actor.buffer[2] == 0) {
						noSpin = 1;
					} else {
						noSpin = 0;
					}
					// A nonzero spin turns the actor by -spin when the low bit of buffer[1] is set
					// and by +spin when it is clear. applySpin then always receives buffer[2]
					// unchanged.
					if (noSpin == 0) {
						if ((actor.buffer[1] & 1) != 0) {
							EntityTicker.turn(-actor.buffer[2], actor);
						} else {
							EntityTicker.turn(actor.buffer[2], actor);
						}
						applySpin(actor.buffer[2], actor);
					}
					// Linear velocity takes the x and z components of actor.children[3]'s vector
					// scaled by power, and y is forced to 0.
					linear.buffer[0] = (int) ((long) ((Entity) actor.children[3]).buffer[0] * power >> 16);
					linear.buffer[1] = 0;
					linear.buffer[2] = (int) ((long) ((Entity) actor.children[3]).buffer[2] * power >> 16);
					// Angular inputs come from buffer[5] and buffer[4], each scaled by power and
					// then by the 16.16 constant 1846084. The third input is always 0.
					int spinX = (int) ((long) (int) ((long) actor.buffer[5] * power >> 16) * 1846084 >> 16);
					int spinY = (int) ((long) (int) ((long) actor.buffer[4] * power >> 16) * 1846084 >> 16);
					// Squared length of the two-component spin vector in 16.16. The check below
					// keeps zero out of the reciprocal's divisor and leaves angular at all zeros.
					int lengthSquared = (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0;
					if (lengthSquared <= 0) {
						angular.buffer[0] = 0;
						angular.buffer[1] = 0;
						angular.buffer[2] = 0;
					} else {
						int length = EntityTicker.sqrt(16, lengthSquared);
						// fixed-point reciprocal of the length
						int inverse = (int) (4611686018427387904L
								/ EntityTicker.sqrt(16, (int) ((long) spinX * spinX >> 16) + (int) ((long) spinY * spinY >> 16) + 0) >> 30);
						// 2^62 / len >> 30 equals 2^32 / len, the 16.16 reciprocal: len 131072
						// (2.0) gives 32768 (0.5). spinX and spinY times this form a unit vector,
						// which is passed with the actor's Quaternion at children[2] to
						// rotateVector. The three lines below then multiply the result by length
						// to restore the magnitude.
						rotateVector(angular, (int) ((long) spinX * inverse >> 16), (int) ((long) spinY * inverse >> 16), (int) (0L * inverse >> 16), 16,
								(CollisionBody) actor.children[2]);
						angular.buffer[0] = (int) ((long) angular.buffer[0] * length >> 16);
						angular.buffer[1] = (int) ((long) angular.buffer[1] * length >> 16);
						angular.buffer[2] = (int) ((long) angular.buffer[2] * length >> 16);
					}
					Entity scene = (Entity) level.children[2];
					int linearX = linear.buffer[0];
					int linearY = linear.buffer[1];
					int linearZ = linear.buffer[2];
					int angularX = angular.buffer[0];
					int angularY = angular.buffer[1];
					int angularZ = angular.buffer[2];
					int scaledLinearX = linearX;
					int scaledLinearY = linearY;
					int scaledLinearZ = linearZ;
					int scaledAngularX = angularX;
					int scaledAngularY = angularY;
					int scaledAngularZ = angularZ;
					// When the scene's rule buffer[9] is 2, all six components are multiplied by
					// 72090/65536 (65536 becomes 72090). Otherwise they pass through unchanged.
					if (((Entity) ((Entity) scene.children[10]).children[6]).buffer[9] == 2) {
						scaledLinearX = (int) ((long) linearX * 72090 >> 16);
						scaledLinearY = (int) ((long) linearY * 72090 >> 16);
						scaledLinearZ = (int) ((long) linearZ * 72090 >> 16);
						scaledAngularX = (int) ((long) angularX * 72090 >> 16);
						scaledAngularY = (int) ((long) angularY * 72090 >> 16);
						scaledAngularZ = (int) ((long) angularZ * 72090 >> 16);
					}
					// The velocities go to the first MapCell under scene.children[10].children[5],
					// and both its updated and moved flags are raised.
					MapCell body = ((MapCell[]) ((Entity) ((Entity) scene.children[10]).children[5]).children[0])[0];
					CollisionBody.setLinearVelocity(scaledLinearX, scaledLinearY, scaledLinearZ, body);
					SceneState.setRange(scaledAngularX, scaledAngularY, scaledAngularZ, body);
					body.dirty = true;
					body.moved = true;
					// The cue ball's cushion and pair times from the last shot no longer hold.
					EntityTicker.updateBall(body.speed, scene);
					scene.pending = 0;
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					SceneState.setFlag(32768, level);
					showMessageText(5, 3, (Entity) entity.children[0]);
					return;
				}
			case 89:
				{
					// entity.state starts at 1 and is set back to 0 below when the mode is neither
					// 0 nor 1.
					entity.stateCode = 1;
					// options is read before rules.buffer[3], the same slot, is zeroed further
					// down, so every later test of options still sees the incoming bits.
					int options = ((Entity) ((Entity) entity.children[2]).children[6]).buffer[3];
					Entity level = (Entity) entity.children[2];
					Entity input = (Entity) level.children[5];
					// For input 0, bit 0x200 wins over 0x100. For the second call, 0x400 wins over
					// 0x800. With neither bit of a pair set, that input is left as it was.
					if ((options & 0x200) != 0) {
						EntityTicker.setInput(0, 1, true, input);
					} else if ((options & 0x100) != 0) {
						EntityTicker.setInput(0, 0, true, input);
					}
					if ((options & 0x400) != 0) {
						EntityTicker.setInput(8, 2, true, input);
					} else if ((options & 0x800) != 0) {
						EntityTicker.setInput(9, 2, true, input);
					}
					// Tables children[13] and children[12] must hold at least 16 ints, and
					// children[9] and children[8] at least 50. Each pair is reset to 0 and -1, and
					// a shorter array throws ArrayIndexOutOfBoundsException.
					for (int slot = 15; slot >= 0; slot--) {
						((int[]) level.children[13])[slot] = 0;
						((int[]) level.children[12])[slot] = -1;
					}
					for (int slot = 49; slot >= 0; slot--) {
						((int[]) level.children[9])[slot] = 0;
						((int[]) level.children[8])[slot] = -1;
					}
					level.buffer[0] = 0;
					// With rule bit 2 set, the current holder advances cyclically: with buffer[7]
					// = 3, index 2 moves to (2 + 1) % 3 = 0. buffer[7] must be positive, because 0
					// throws ArithmeticException.
					if ((((Entity) level.children[6]).buffer[3] & 2) != 0) {
						int nextIndex = (CollisionBody.getIndex((Entity) level.children[3]) + 1) % level.buffer[7];
						level.children[3] = ((Entity[]) level.children[4])[nextIndex];
					}
					if (EntityTicker.modeOf(level) != 3) {
						clearRecord((Entity) ((Entity) level.children[3]).children[0]);
					}
					Entity rules = (Entity) level.children[6];
					rules.buffer[2] = 0;
					rules.buffer[11] = 0;
					rules.buffer[0] = 0;
					rules.buffer[1] = 0;
					rules.buffer[4] = 18;
					rules.stateCode = 0;
					rules.buffer[3] = 0;
					rules.buffer[5] = 0;
					rules.subState = 0;
					rules.step = 0;
					// Rule types 0 and 1 set matchFlag from EntityTicker.matches, tested against
					// the current entry's buffer[0]. Type 2 searches the bodies. Any other type
					// resets the target only when the rule's entity is in mode 3.
					int type = SceneState.getLevel((Entity) rules.children[2]);
					if (type != 0 && type != 1) {
						if (type == 2) {
							Entity bodies = (Entity) ((Entity) rules.children[2]).children[5];
							// Scans bodies 1 through buffer[6]-1, skipping index 0, and stores in
							// buffer[8] the first index whose low five flag bits are nonzero. If
							// none matches, buffer[8] keeps its previous value.
							int index = 1;
							while (true) {
								if (index >= rules.buffer[6]) {
									break;
								}
								if ((((MapCell[]) bodies.children[0])[index].attributes & 0x1f) != 0) {
									rules.buffer[8] = index;
									break;
								}
								index++;
							}
						} else if (EntityTicker.modeOf((Entity) rules.children[2]) == 3) {
							Entity target = (Entity) rules.children[3];
							// Both branches restart the target with state 1 and buffer[0] = 0;
							// kind 6 targets also clear buffer[1] and buffer[2].
							if (target.kind != 6) {
								target.stateCode = 1;
								target.buffer[0] = 0;
							} else {
								target.stateCode = 1;
								target.buffer[0] = 0;
								target.buffer[2] = 0;
								target.buffer[1] = 0;
							}
						}
					} else {
						rules.matchFlag = (short) (EntityTicker.matches(((Entity) EntityTicker.currentOf((Entity) ((Entity) SceneState.getRoot().children[9]).children[8]).children[3]).buffer[0], rules) ? 1 : 0);
					}
					// Clears the first buffer[6] entries of the boolean array; that count must not
					// exceed the array's length.
					for (int index = 0; index < rules.buffer[6]; index++) {
						((boolean[]) rules.children[0])[index] = false;
					}
					clearRecord((Entity) rules.children[1]);
					clearRecord((Entity) level.children[2]);
					clearRecord((Entity) level.children[7]);
					clearRecord((Entity) level.children[0]);
					// Only modes 0 and 1 go on to write the game mode entry and possibly notify
					// the owner.
					int mode = EntityTicker.modeOf((Entity) entity.children[2]);
					if (mode != 0 && mode != 1) {
						entity.stateCode = 0;
					} else {
						// notify stays 1 when option bit 2 is set (mode entry 4) or when
						// previousState is 0. Otherwise mode entry 5 is written, and the owner is
						// neither focused nor sent mode 2.
						int notify = 1;
						if ((options & 2) != 0) {
							((Entity) ((Entity) SceneState.getRoot().children[9]).children[0]).buffer[0] = 4;
						} else {
							((Entity) ((Entity) SceneState.getRoot().children[9]).children[0]).buffer[0] = 5;
							if (previousState != 0) {
								notify = 0;
							}
						}
						// Flag 32768 is raised only when buffer[6] has none of the bits in mask
						// 0x447f.
						if ((((Entity) entity.children[2]).buffer[6] & 0x447f) == 0) {
							SceneState.setFlag(32768, (Entity) entity.children[2]);
						}
						if (notify != 0) {
							Entity owner = (Entity) entity.children[0];
							EntityTicker.focus(CollisionBody.getIndex((Entity) ((Entity) entity.children[2]).children[3]), owner);
							requestMode(2, 1, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]);
						}
					}
					// Reached on every path of this case, including when entity.state was set back
					// to 0.
					CollisionBody.finish(entity);
					return;
				}
			case 93:
				// Kind 93 only posts event (5, 3) to the owner.
				showText(5, 3, (Entity) entity.children[0]);
				return;
			case 114:
				{
					Entity level = (Entity) entity.children[2];
					// Picks the top-scoring slot. When one exists, it stages that character's
					// presentation. When the level is active, it also shows a panel.
					entity.buffer[0] = 0;
					entity.buffer[2] = 0;
					if (MapCell.hasPendingChange((Entity) level.children[2])) {
						EntityTicker.reset((Entity) ((Entity) entity.children[0]).children[7]);
					}
					int view;
					// Level flag 64 selects view 15; otherwise the view is 14.
					if (CollisionBody.hasFlag(64, (Entity) ((Entity) entity.children[2]).children[7])) {
						view = 15;
					} else {
						view = 14;
					}
					CollisionBody.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					// The score pass runs when the actor holder is active or the level's
					// activeFlag is set.
					if (!isInactive((Entity) level.children[3]) || level.activeFlag != 0) {
						Entity scores = (Entity) level.children[0];
						int best = -1;
						// Among the 16 score slots with nonzero state, this keeps the one with the
						// largest buffer[0]. The strict > keeps the lowest index on a tie, so
						// slots 3 and 9 both at 40 yield 3. best stays -1 when every slot has
						// state 0.
						for (int slot = 0; slot < 16; slot++) {
							if (((Entity[]) scores.children[0])[slot].stateCode != 0
									&& (best == -1 || ((Entity[]) scores.children[0])[slot].buffer[0] > ((Entity[]) scores.children[0])[best].buffer[0])) {
								best = slot;
							}
						}
						entity.buffer[1] = best;
						if (entity.buffer[1] != -1) {
							Entity display = (Entity) ((Entity) entity.children[0]).children[8];
							int slot = entity.buffer[1];
							int pose = -1;
							// Fixed table from score slot to pose. best is always 0 to 15 here, so
							// the default branch, which would leave pose at -1, is not taken.
							switch (slot) {
								case 0:
									pose = 3;
									break;
								case 1:
									pose = 7;
									break;
								case 2:
									pose = 4;
									break;
								case 3:
									pose = 0;
									break;
								case 4:
									pose = 0;
									break;
								case 5:
									pose = 1;
									break;
								case 6:
									pose = 1;
									break;
								case 7:
									pose = 0;
									break;
								case 8:
									pose = 0;
									break;
								case 9:
									pose = 1;
									break;
								case 10:
									pose = 9;
									break;
								case 11:
									pose = 5;
									break;
								case 12:
									pose = 8;
									break;
								case 13:
									pose = 6;
									break;
								case 14:
									pose = 2;
									break;
								case 15:
									pose = 2;
									break;
								default:
									break;
							}
							// The slot's SceneState text is bound to display.children[2] before the
							// pose is selected and the display activated.
							SceneState.setText(((SceneState[]) display.children[1])[slot], (Entity) display.children[2]);
							EntityTicker.select(pose, (Entity) display.children[0]);
							setActive(true, (Entity) display.children[3]);
							requestMode(3, 1, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]);
							if (entity.buffer[1] != -1) {
								Entity owner = (Entity) entity.children[0];
								owner.buffer[6] = 2;
								owner.stateCode = 1;
								Entity actorHolder = (Entity) ((Entity) entity.children[2]).children[3];
								int playerIndex;
								// An inactive holder falls back to player 0 when looking up the
								// character.
								if (isInactive(actorHolder)) {
									playerIndex = 0;
								} else {
									playerIndex = CollisionBody.getIndex(actorHolder);
								}
								Entity player = CollisionBody.playerAt(playerIndex, (Entity) entity.children[0]);
								Entity roster = (Entity) ((Entity) SceneState.getRoot().children[9]).children[21];
								Entity character = MapCell.findById(player.buffer[0], roster);
								Entity stage = (Entity) ((Entity) SceneState.getRoot().children[9]).children[16];
								Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
								MapCell.attachAt(character, mapLevelToTier(entity), stage);
								CollisionBody.setView((byte) CollisionBody.random((short) 17, (short) 17), null, null, viewer);
								Entity animations = (Entity) ((Entity) SceneState.getRoot().children[9]).children[5];
								Entity animation = (Entity) character.children[15];
								// The mode byte is read after the setView just above. Only mode 17
								// maps to animation 4, and any other mode passes -1.
								byte viewMode = (byte) viewer.modes[0];
								int animationIndex = -1;
								switch (viewMode) {
									case 17:
										animationIndex = 4;
										break;
									default:
										break;
								}
								playAnimation(animation, animationIndex, animations);
								SceneState.showOverlay(true);
								requestMode(14, 1, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]);
							}
						}
					}
					// Panel 5 is shown unless the mode is 2 or level flag 4096 is set, in which
					// case panel 6 is used.
					if (((Entity) entity.children[2]).activeFlag != 0) {
						Entity panel = (Entity) ((Entity) SceneState.getRoot().children[9]).children[13];
						int panelId;
						if (EntityTicker.modeOf((Entity) entity.children[2]) != 2 && !CollisionBody.hasFlag(4096, (Entity) ((Entity) entity.children[2]).children[7])) {
							panelId = 5;
						} else {
							panelId = 6;
						}
						SceneState.playSound(panelId, false, panel);
					}
					return;
				}
			case 125:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// The actor is stopped and its pose reset before the first-entry view choice,
					// then made inactive with controls disabled and flag 32768 raised.
					EntityTicker.stop(actor);
					MapCell.resetPose(actor);
					if (previousState == -1) {
						int view;
						if (((Entity) level.children[6]).buffer[9] == 2) {
							view = 15;
						} else {
							view = 14;
						}
						CollisionBody.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					SceneState.setControlsEnabled(false, level);
					setActive(false, actor);
					actor.stateCode = 1;
					SceneState.setFlag(32768, level);
					return;
				}
			case 141:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					int view;
					if (((Entity) ((Entity) entity.children[2]).children[6]).buffer[9] == 2) {
						view = 15;
					} else {
						view = 14;
					}
					CollisionBody.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					Entity owner = (Entity) entity.children[0];
					// Owner buffer[6] is 0 here, and the actor is deactivated.
					owner.buffer[6] = 0;
					owner.stateCode = 1;
					setVisible(false, actor);
					// Zeroes entity.buffer[0] and copies it into level.buffer[8], so both end at
					// 0.
					entity.buffer[0] = 0;
					level.buffer[8] = entity.buffer[0];
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					return;
				}
			case 164:
				{
					Entity level = (Entity) entity.children[2];
					Entity actorHolder = (Entity) level.children[3];
					Entity actor = (Entity) actorHolder.children[0];
					// Drops to view 14 only when the viewer is not already in mode 0.
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						CollisionBody.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// Unpauses and resets the entity's run state (its phase: resetState resets a
					// rotation in refs[1], where a state keeps its HUD), then locks the level with
					// controls off and hides both HUD elements.
					SceneState.showOverlay(false);
					EntityTicker.clearState(entity);
					SceneState.setControlsEnabled(false, level);
					setVisible(false, actor);
					EntityTicker.setLocked(true, level);
					actor.stateCode = 1;
					setPrimaryShown(false, (Entity) entity.children[1]);
					setSecondaryShown(false, (Entity) entity.children[1]);
					// The HUD is re-enabled and flag 16384 raised only when the actor holder is
					// active.
					if (!isInactive(actorHolder)) {
						MapCell.setHudEnabled(true, (Entity) entity.children[1]);
						EntityTicker.refresh((Entity) entity.children[1]);
						SceneState.setFlag(16384, (Entity) entity.children[2]);
					}
					MapCell.setHudMode(0, (Entity) entity.children[1]);
					showMessageText(5, 2, (Entity) entity.children[0]);
					return;
				}
			case 178:
				{
					Entity actorHolder = (Entity) ((Entity) entity.children[2]).children[3];
					// On first entry with an active owner, the owner is focused on the current
					// player index and mode 2 is requested.
					if (previousState == -1 && ((Entity) entity.children[0]).activeFlag != 0) {
						Entity owner = (Entity) entity.children[0];
						EntityTicker.focus(CollisionBody.getIndex(actorHolder), owner);
						requestMode(2, 1, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]);
						CollisionBody.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// state is 1 exactly when game mode 2 is current, and the steps below branch
					// on it.
					entity.stateCode = (short) (EntityTicker.isMode(2, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]) ? 1 : 0);
					if (entity.stateCode != 0 && isReady((Entity) ((Entity) entity.children[2]).children[3])) {
						CollisionBody.setView((byte) 14, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					// While running and not yet complete, the owner gets buffer[6] = 0.
					if (entity.stateCode != 0 && !SceneState.isComplete(entity)) {
						Entity owner = (Entity) entity.children[0];
						owner.buffer[6] = 0;
						owner.stateCode = 1;
					}
					// On completion: release the actor, clear the HUD, play animation 28 from
					// hud.children[36], show message 28, pause, and aim the camera at a target
					// built from the viewer's subject.
					if (SceneState.isComplete(entity)) {
						releaseActor(actorHolder);
						Entity hud = (Entity) entity.children[1];
						MapCell.clearHud(hud);
						Entity animations = (Entity) ((Entity) SceneState.getRoot().children[9]).children[5];
						playAnimation(((Entity[]) hud.children[36])[28], 0, animations);
						MapCell.showMessage((short) 28, false, hud);
						SceneState.showOverlay(true);
						Entity modes = (Entity) ((Entity) SceneState.getRoot().children[9]).children[0];
						// The mode is captured before the camera changes. At the end it is
						// re-requested, followed by sideMode().
						int previousMode = modes.buffer[0];
						Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
						SceneState.initMode((byte) 1, viewer);
						// targetRotation is a new Quaternion built from the subject's rotation
						// here, before viewer.children[26] is changed below.
						CollisionBody targetRotation = new CollisionBody(SceneState.getBody((Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0]));
						Entity target = new Entity(MapCell.zeroVector(), 58);
						// target starts at MapCell.origin() and adds the position of the first
						// MapCell under viewer.children[34].children[5].
						target.buffer[0] = target.buffer[0] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].posX;
						target.buffer[1] = target.buffer[1] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].posY;
						target.buffer[2] = target.buffer[2] + ((MapCell[]) ((Entity) ((Entity) viewer.children[34]).children[5]).children[0])[0].offsetX;
						CollisionBody orientation = new CollisionBody(MapCell.createIdentity());
						CollisionBody bodyRotation = SceneState.getBody((Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0]);
						CollisionBody axisRotation = (CollisionBody) viewer.children[26];
						// viewer.children[26] is set from viewer.buffer[16] with 16 fraction bits.
						// It is then multiplied with the body rotation into a temporary
						// quaternion, whose components are copied into orientation.
						SceneState.setAxisRotation(getByBit(16), viewer.buffer[16], 16, axisRotation);
						CollisionBody turn = (CollisionBody) viewer.children[26];
						CollisionBody product = MapCell.obtainHandle();
						multiply(product, turn, bodyRotation);
						orientation.x = product.x;
						orientation.y = product.y;
						orientation.z = product.z;
						orientation.w = product.w;
						// rotateZAxis receives the components reordered as (-w, z, -y, x) and
						// writes into viewer.children[30]. That vector, scaled by buffer[17], is
						// added to target, and buffer[12] is then added to target's y.
						EntityTicker.rotateZAxis(-orientation.z, orientation.y, -orientation.x, orientation.w, (Entity) viewer.children[30], 16, orientation);
						SceneState.addVector(scale(viewer.buffer[17], 16, (Entity) viewer.children[30]), target);
						target.buffer[1] = target.buffer[1] + viewer.buffer[12];
						Entity currentModes = (Entity) ((Entity) SceneState.getRoot().children[9]).children[0];
						// Game mode 4 gives view 18 and mode 5 gives view 19, both aimed at target
						// with targetRotation; any other mode leaves the view unchanged.
						if (currentModes.buffer[0] == 4) {
							CollisionBody.setView((byte) 18, target, targetRotation, viewer);
						} else if (currentModes.buffer[0] == 5) {
							CollisionBody.setView((byte) 19, target, targetRotation, viewer);
						}
						requestMode(previousMode, 1, modes);
						requestMode(sideMode(), 1, modes);
						// This path returns before the finish call below, so a completed entity is
						// not finished here.
						return;
					}
					// When mode 2 was not current, the entity is finished at once.
					if (entity.stateCode == 0) {
						CollisionBody.finish(entity);
					}
					return;
				}
			case 179:
				{
					Entity level = (Entity) entity.children[2];
					// Hides both HUD elements, re-enables controls, posts event (5, 3) and
					// finishes in one step.
					setSecondaryShown(false, (Entity) entity.children[1]);
					setPrimaryShown(false, (Entity) entity.children[1]);
					SceneState.setFlag(32768, level);
					SceneState.setControlsEnabled(true, level);
					showText(5, 3, (Entity) entity.children[0]);
					CollisionBody.finish(entity);
					return;
				}
			case 183:
				{
					Entity level = (Entity) entity.children[2];
					Entity actorHolder = (Entity) level.children[3];
					Entity actor = (Entity) actorHolder.children[0];
					// Controls stay off while the actor is reactivated with buffer[3] zeroed.
					SceneState.setControlsEnabled(false, level);
					actor.buffer[3] = 0;
					setActive(true, actor);
					// The actor is released only when its holder is active, level.state is nonzero
					// and previousState is not 6, 7 or -1.
					if (!isInactive(actorHolder) && level.stateCode != 0 && previousState != 6 && previousState != 7 && previousState != -1) {
						releaseActor(actorHolder);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					setPrimaryShown(((Entity) level.children[1]).stateCode != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(hasValue(actor), hud);
					// HUD mode 17 is used when game child 19 is active; otherwise the mode is 0.
					if (((Entity) ((Entity) SceneState.getRoot().children[9]).children[19]).activeFlag != 0) {
						MapCell.setHudMode(17, (Entity) entity.children[1]);
					} else {
						MapCell.setHudMode(0, (Entity) entity.children[1]);
					}
					EntityTicker.complete(entity);
					SceneState.setFlag(32768, level);
					Entity viewer = (Entity) ((Entity) entity.children[0]).children[13];
					if ((byte) viewer.modes[0] != 0) {
						// Entries from any state but 3 just switch to view 0 in mode 3 or view 1
						// otherwise. Coming from state 3, a camera path is built from the current
						// camera to the captured focus.
						if (previousState != 3) {
							int view;
							if (EntityTicker.modeOf(level) == 3) {
								view = 0;
							} else {
								view = 1;
							}
							CollisionBody.setView((byte) view, null, null, viewer);
						} else {
							if ((byte) viewer.modes[0] != 0) {
								Entity focus = (Entity) viewer.children[29];
								CollisionBody rotation = (CollisionBody) viewer.children[25];
								// captureView must run first because focus and rotation become the
								// path's end point and end rotation.
								captureView((byte) 1, focus, rotation, viewer);
								int targetValue = ((int[]) viewer.children[41])[1];
								int segmentDuration = ((int[]) viewer.children[42])[1];
								// buffer[14] = 2 matches the two points written into children[32]
								// and the two rotations into children[28]. children[44] holds
								// durations 0 and segmentDuration, and children[43] holds the
								// start value buffer[3] and targetValue.
								viewer.buffer[14] = 2;
								((int[]) viewer.children[44])[0] = 0;
								((int[]) viewer.children[44])[1] = segmentDuration;
								Entity firstPoint = ((Entity[]) viewer.children[32])[0];
								CollisionBody.copyValueRecord(getOwner(viewer), firstPoint);
								CollisionBody.copyValueRecord(focus, ((Entity[]) viewer.children[32])[1]);
								CollisionBody firstRotation = ((CollisionBody[]) viewer.children[28])[0];
								CollisionBody cameraRotation = SceneState.getBody(viewer);
								firstRotation.x = cameraRotation.x;
								firstRotation.y = cameraRotation.y;
								firstRotation.z = cameraRotation.z;
								firstRotation.w = cameraRotation.w;
								CollisionBody secondRotation = ((CollisionBody[]) viewer.children[28])[1];
								secondRotation.x = rotation.x;
								secondRotation.y = rotation.y;
								secondRotation.z = rotation.z;
								secondRotation.w = rotation.w;
								((int[]) viewer.children[43])[0] = viewer.buffer[3];
								((int[]) viewer.children[43])[1] = targetValue;
							} else {
								viewer.buffer[14] = 3;
								((int[]) viewer.children[44])[0] = 0;
								((int[]) viewer.children[44])[1] = 300;
								((int[]) viewer.children[44])[2] = 300;
								Entity subject = (Entity) ((Entity) ((Entity) viewer.children[34]).children[3]).children[0];
								Entity focus = (Entity) viewer.children[29];
								CollisionBody rotation = (CollisionBody) viewer.children[25];
								applyPreservingCursor((byte) 1, focus, rotation, viewer);
								Entity midpoint = new Entity(58);
								CollisionBody midRotation = new CollisionBody();
								Entity firstPoint = ((Entity[]) viewer.children[32])[0];
								CollisionBody.copyValueRecord(getOwner(viewer), firstPoint);
								int midX = positionOf(viewer).buffer[0];
								midpoint.buffer[0] = midX;
								int midY = CollisionBody.lerp(getOwner(viewer).buffer[1], focus.buffer[1], 32768);
								midpoint.buffer[1] = midY;
								int midZ = positionOf(viewer).buffer[2];
								midpoint.buffer[2] = midZ;
								CollisionBody.copyValueRecord(midpoint, ((Entity[]) viewer.children[32])[1]);
								CollisionBody.copyValueRecord(focus, ((Entity[]) viewer.children[32])[2]);
								CollisionBody firstRotation = ((CollisionBody[]) viewer.children[28])[0];
								CollisionBody cameraRotation = SceneState.getBody(viewer);
								firstRotation.x = cameraRotation.x;
								firstRotation.y = cameraRotation.y;
								firstRotation.z = cameraRotation.z;
								firstRotation.w = cameraRotation.w;
								CollisionBody blended = MapCell.blend(SceneState.getBody(viewer), MapCell.updateRotation(0, subject), 64880, 16);
								midRotation.x = blended.x;
								midRotation.y = blended.y;
								midRotation.z = blended.z;
								midRotation.w = blended.w;
								CollisionBody secondRotation = ((CollisionBody[]) viewer.children[28])[1];
								secondRotation.x = midRotation.x;
								secondRotation.y = midRotation.y;
								secondRotation.z = midRotation.z;
								secondRotation.w = midRotation.w;
								CollisionBody thirdRotation = ((CollisionBody[]) viewer.children[28])[2];
								thirdRotation.x = rotation.x;
								thirdRotation.y = rotation.y;
								thirdRotation.z = rotation.z;
								thirdRotation.w = rotation.w;
								((int[]) viewer.children[43])[0] = viewer.buffer[3];
								((int[]) viewer.children[43])[1] = viewer.buffer[3];
								((int[]) viewer.children[43])[2] = ((int[]) viewer.children[41])[1];
							}
							// Playback starts at segment 1: buffer[13] = 1, buffer[11] takes that
							// segment's duration from children[44], and elapsed restarts at 0.
							CollisionBody.setDuration(((int[]) viewer.children[40])[1], viewer);
							CollisionBody.setDelay(((int[]) viewer.children[39])[1], viewer);
							EntityTicker.setViewFrom((byte) 0, viewer);
							EntityTicker.setViewTo((byte) 1, viewer);
							viewer.buffer[13] = 1;
							viewer.playing = 1;
							viewer.buffer[15] = 0;
							viewer.buffer[11] = ((int[]) viewer.children[44])[viewer.buffer[13]];
							viewer.elapsed = 0;
						}
					}
					// Whatever the camera did, the overlay is hidden, play resumes, owner
					// buffer[6] becomes -1 and event (5, 2) is posted.
					setAllChannels(false, (Entity) entity.children[1]);
					SceneState.showOverlay(false);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = -1;
					owner.stateCode = 1;
					showText(5, 2, (Entity) entity.children[0]);
					return;
				}
			case 184:
				{
					Entity level = (Entity) entity.children[2];
					Entity modes = (Entity) ((Entity) SceneState.getRoot().children[9]).children[0];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					actor.buffer[0] = 0;
					actor.stateCode = 1;
					MapCell.clearHud((Entity) entity.children[1]);
					Entity board = (Entity) entity.children[3];
					Entity match = (Entity) entity.children[2];
					// The zone shown before this entry is read first, so a change can be detected
					// after the search.
					byte previousZone = (byte) board.stateCode;
					byte zone = -1;
					// Candidate areas are 2 through 6, or 0 through 6 when the match rule's
					// buffer[9] is 2. The first area that qualifies wins.
					int candidate = 2;
					if (((Entity) match.children[6]).buffer[9] == 2) {
						candidate = 0;
					}
					for (; candidate < 7; candidate++) {
						Entity area = ((Entity[]) board.children[4])[candidate];
						Entity start = (Entity) area.children[2];
						Entity end = (Entity) area.children[3];
						// An area qualifies when its children[1] is contained, neither its start
						// nor its end is, and either the projected endpoints' classify codes share
						// a bit or the start-to-end line keeps all four corner points on its
						// non-negative side.
						if (CollisionBody.isOnBoard(match, (Entity) area.children[1], board)) {
							int clear;
							if (!CollisionBody.isOnBoard(match, start, board) && !CollisionBody.isOnBoard(match, end, board)) {
								clear = 1;
							} else {
								clear = 0;
							}
							Entity projectedStart = new Entity(CollisionBody.project(match, getOwner(start), board), 58);
							Entity projectedEnd = new Entity(CollisionBody.project(match, getOwner(end), board), 58);
							int inside;
							if ((EntityTicker.classify(match, projectedStart, board) & EntityTicker.classify(match, projectedEnd, board)) == 0) {
								Entity lineStart = new Entity(CollisionBody.project(match, getOwner(start), board), 58);
								int startX = lineStart.buffer[0];
								int startZ = lineStart.buffer[2];
								Entity lineEnd = new Entity(CollisionBody.project(match, getOwner(end), board), 58);
								// The line takes the start point and the perpendicular of the
								// start-to-end direction in x and z: start (0, 0) and end (10, 0)
								// give (-(0), 10) = (0, 10).
								MapCell line = new MapCell(0, startX, startZ, -(lineEnd.buffer[2] - startZ), lineEnd.buffer[0] - startX, 0);
								inside = 1;
								// all four corners must lie on the same side of the line
								if (CollisionBody.sideOf(0, 0, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && CollisionBody.sideOf(83231, 0, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && CollisionBody.sideOf(0, 166461, false, line) < 0) {
									inside = 0;
								}
								if (inside != 0 && CollisionBody.sideOf(83231, 166461, false, line) < 0) {
									inside = 0;
								}
							} else {
								inside = 1;
							}
							if (clear != 0 && inside != 0) {
								zone = (byte) candidate;
								break;
							}
						}
					}
					// offset is chosen before zone falls back to 6. A failed search gives the
					// marker offset 15073, while a real match in area 6 gives 0.
					int offset;
					if (zone == -1) {
						offset = 15073;
					} else {
						offset = 0;
					}
					Entity marker = (Entity) board.children[6];
					SceneState.setTranslation(new Entity(0, 0, offset, 58), marker);
					if (zone == -1) {
						zone = 6;
					}
					Entity current = CollisionBody.getRoot();
					int playerIndex = CollisionBody.getIndex((Entity) match.children[3]);
					Entity slot;
					if (1 == EntityTicker.modeOf(match)) {
						slot = ((Entity[]) current.children[4])[playerIndex];
					} else if (playerIndex == 0) {
						slot = (Entity) current.children[2];
					} else {
						slot = (Entity) current.children[3];
					}
					Entity character = MapCell.findById(slot.buffer[0], current);
					int zoneChanged;
					if (previousZone != zone) {
						zoneChanged = 1;
					} else {
						zoneChanged = 0;
					}
					int changed = zoneChanged;
					// A zone change destroys and detaches the attached model, returns the board
					// model to the pool, then spawns the model for the new zone. pool.state is
					// forced to 1 during the spawn and restored afterwards.
					if (zoneChanged != 0) {
						if (board.children[5] != null) {
							Entity attached = (Entity) board.children[5];
							SceneState.destroy(attached);
							detach(attached);
							detachChild(attached);
							board.stateCode = -1;
							Entity pool = (Entity) ((Entity) SceneState.getRoot().children[9]).children[7];
							CollisionBody.release((Entity) board.children[3], pool);
							board.children[3] = null;
						}
						board.stateCode = zone;
						Entity pool = (Entity) ((Entity) SceneState.getRoot().children[9]).children[7];
						short savedState = pool.stateCode;
						pool.stateCode = 1;
						int modelId = 950301;
						// Each zone maps to a model id. Zones outside 0 to 6 keep the initial
						// 950301, the same id as zone 6.
						switch (zone) {
							case 0:
								modelId = 851994;
								break;
							case 1:
								modelId = 983070;
								break;
							case 2:
								modelId = 884763;
								break;
							case 3:
								modelId = 917532;
								break;
							case 4:
								modelId = 1015839;
								break;
							case 5:
								modelId = 1048608;
								break;
							case 6:
								modelId = 950301;
								break;
							default:
								break;
						}
						Entity model = MapCell.createChild(modelId, pool);
						board.children[3] = model;
						Entity modelRoot = (Entity) ((Entity) board.children[3]).children[0];
						modelRoot.buffer[1] = 0;
						CollisionBody.addChild(modelRoot, (Entity) board.children[1]);
						pool.stateCode = savedState;
					}
					int characterChanged;
					// The character counts as unchanged only when the board already holds one with
					// the same index.
					if (board.children[0] != null && CollisionBody.getIndex((Entity) board.children[0]) == CollisionBody.getIndex(character)) {
						characterChanged = 0;
					} else {
						characterChanged = 1;
					}
					// A rebuild happens when either the zone or the character changed. A zone
					// change destroyed the old children[5] above; a character change alone
					// destroys it here.
					if (changed != 0 || characterChanged != 0) {
						if (changed == 0 && board.children[5] != null) {
							SceneState.destroy((Entity) board.children[5]);
							detach((Entity) board.children[5]);
							detachChild((Entity) board.children[5]);
						}
						board.children[0] = character;
						Entity created = CollisionBody.create((Entity) ((Entity) board.children[0]).children[14], (Entity) board.children[1]);
						board.children[5] = created;
					}
					Entity highlight = (Entity) board.children[8];
					boolean defaultZone;
					if ((byte) board.stateCode == 6) {
						defaultZone = true;
					} else {
						defaultZone = false;
					}
					setActive(defaultZone, highlight);
					setActive(true, (Entity) board.children[10]);
					// Removes entry 0 repeatedly until the list is empty, then repopulates it from
					// the character's children[15].
					while (countOf((Entity) ((Entity) board.children[2]).children[1]) > 0) {
						EntityTicker.remove(0, (Entity) board.children[2]);
					}
					populate((Entity) ((Entity) board.children[0]).children[15], (Entity) board.children[2]);
					Entity animations = (Entity) ((Entity) SceneState.getRoot().children[9]).children[5];
					playAnimation((Entity) board.children[6], 0, animations);
					Entity gameModes = (Entity) ((Entity) SceneState.getRoot().children[9]).children[0];
					// Slot 0 of the game mode's tables receives the new board model and the anchor
					// read from board.children[1].
					int anchor = ((Entity) board.children[1]).buffer[0];
					((Entity[]) gameModes.children[2])[0] = (Entity) board.children[5];
					((int[]) gameModes.children[3])[0] = anchor;
					int view;
					if (((Entity) ((Entity) entity.children[2]).children[6]).buffer[9] == 2) {
						view = 15;
					} else {
						view = 14;
					}
					CollisionBody.setView((byte) view, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = 0;
					owner.stateCode = 1;
					int zoneValue = 0;
					// The timer value comes from the chosen area's buffer[1] only when the actor
					// holder is active; otherwise the timer starts at 0.
					if (!isInactive((Entity) ((Entity) entity.children[2]).children[3])) {
						Entity zones = (Entity) entity.children[3];
						zoneValue = ((Entity[]) zones.children[4])[(byte) zones.stateCode].buffer[1];
					}
					CollisionBody.startTimer(0, 1, true, zoneValue, modes);
					SceneState.showOverlay(true);
					return;
				}
			case 250:
				{
					Entity level = (Entity) entity.children[2];
					Entity actor = (Entity) ((Entity) level.children[3]).children[0];
					// The actor is stopped only when entry comes from state 5; the HUD refresh
					// that follows matches kind 41.
					if (previousState == 5) {
						EntityTicker.stop(actor);
					}
					Entity hudState = (Entity) level.children[1];
					MapCell.showMessage(EntityTicker.computeState(2, actor), true, hudState);
					setPrimaryShown(((Entity) level.children[1]).stateCode != 0, (Entity) entity.children[1]);
					Entity hud = (Entity) entity.children[1];
					setSecondaryShown(hasValue(actor), hud);
					MapCell.refreshView((Entity) entity.children[1]);
					MapCell.clearHud((Entity) entity.children[1]);
					setAllChannels(false, (Entity) entity.children[1]);
					if ((byte) ((Entity) ((Entity) entity.children[0]).children[13]).modes[0] != 0) {
						CollisionBody.setView((byte) 1, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
					}
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = 2;
					owner.stateCode = 1;
					// Unlike kind 41, this case raises flag 4096, shows the prompt and commits the
					// HUD.
					SceneState.setFlag(4096, level);
					setToggle28(true, (Entity) entity.children[1]);
					MapCell.commit((Entity) entity.children[1]);
					return;
				}
			case 253:
				{
					int mode = EntityTicker.modeOf((Entity) entity.children[2]);
					// Modes other than 0 and 1 finish at once. Modes 0 and 1 pause, switch to view
					// 20, request mode 6 and show message 29.
					if (mode != 0 && mode != 1) {
						CollisionBody.finish(entity);
					} else {
						SceneState.showOverlay(true);
						CollisionBody.setView((byte) 20, null, null, (Entity) ((Entity) entity.children[0]).children[13]);
						requestMode(6, 1, (Entity) ((Entity) SceneState.getRoot().children[9]).children[0]);
						MapCell.showMessage((short) 29, true, (Entity) entity.children[1]);
					}
					// Panel 4, owner buffer[6] = -1 and event (5, 3) apply on both paths.
					SceneState.playSound(4, false, (Entity) ((Entity) SceneState.getRoot().children[9]).children[13]);
					Entity owner = (Entity) entity.children[0];
					owner.buffer[6] = -1;
					owner.stateCode = 1;
					showText(5, 3, (Entity) entity.children[0]);
					return;
				}
			default:
				return;
		}
	}

    /** Obtains a new entry and sets it up from the given bounds and node. */
    public static Entity createSurface(int width, int height, int left, int top, CollisionBody node) {
        // The entry comes from MapCell.getRoot rather than a constructor, so how it is
        // allocated or reused is decided there.
        Entity surface = MapCell.zeroVector();
        // rotateVector gets the entry together with all five caller arguments, unchanged and in
        // their original order, so it must run before the entry is returned to the caller.
        rotateVector(surface, width, height, left, top, node);
        // The caller receives the same object that rotateVector received, not a copy of it.
        return surface;
    }

    /**
     * Blends the source pixels of {@code draw} onto its target row by row, using the
     * given operation, the global alpha of {@code draw} and its blend flags.
     */
    public static void applyBlend(int op, Entity draw) {

        // cursor is the per-call cursor, and every branch creates it afresh in its loop header. No
        // cursor state carries over from one applyBlend call to the next through this variable.
        Entity cursor;
        // Only 3072 and 36928 draw anything, and every other value returns at once. In both
        // drawing cases op is then reused as the row counter, so its incoming value no longer
        // matters after this switch.
        switch (op) {

            // This group blends by the flag-selected operation and treats the top byte of the
            // source pixel as ordinary data, except in the keyed test, which compares all 32 bits.
            case 3072:
                // A global alpha of exactly 255 takes the full-strength paths below. Any other
                // non-zero value takes the scaled paths, and zero skips to the break, so nothing
                // is drawn.
                if (EntityTicker.getExtent(draw) == 255) {

                    // Only params[2] equal to 65536 or -65536 draws. Any other value returns
                    // without touching cursor, draw.params[0] or the target.
                    switch (draw.params[2]) {

                        // Both signs share one body, so the sign of params[2] has no effect on the
                        // result in this method.
                        case -65536:
                        case 65536:
                            // The flags are tested in a fixed priority: additive, opaque,
                            // multiply, screen, keyed, then the plain copy. When several flags are
                            // non-zero, only the first one in that order takes effect.
                            if (draw.additive != 0) {
                                // The loop header runs left to right, so new Entity(draw, 142)
                                // sees draw.params[0] before it is overwritten. params[0] then
                                // becomes the first three shorts of slots[2] packed as
                                // (a<<16)|(b<<8)|c; for example 1, 2, 3 gives 0x010203. Rows run
                                // while op is below element 3 of slots[3]. A zero or negative
                                // row count draws nothing, but the Entity is still built and
                                // params[0] is still rewritten.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    // Element 2 of slots[3] is the width of each row. It is read
                                    // again on every test, so it must not change while the loops
                                    // run.
                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        // src and dst are read through two different indices,
                                        // params[3] and params[0], so the source and target arrays
                                        // can have different strides.
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        // dst is read before anything is written, so each pixel's
                                        // own earlier value is what gets combined with src.
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // saturating add per channel
                                        int red = (src & 0xff0000) + (dst & 0xff0000);
                                        // The two red fields are added in place. Any carry out of
                                        // bits 16 to 23 sets a higher bit and forces the channel
                                        // to 0xff0000. For example, 0xC00000 + 0x800000 =
                                        // 0x1400000, which clamps to 0xFF0000.
                                        if ((red & ~0xff0000) != 0) {
                                            red = 16711680;
                                        }
                                        // Green uses the same carry test one byte lower. A sum
                                        // past 0xff00 clamps to 65280, which is 0xff00.
                                        int green = (src & 0xff00) + (dst & 0xff00);
                                        if ((green & ~0xff00) != 0) {
                                            green = 65280;
                                        }
                                        int redGreen = red | green;
                                        // For example, a blue of 0xC0 plus 0x80 gives 0x140, which
                                        // sets bit 8, so blue becomes 255. The top byte of both
                                        // pixels is never added, so the written pixel's top byte
                                        // is always zero.
                                        int blue = (src & 0xff) + (dst & 0xff);
                                        if ((blue & ~0xff) != 0) {
                                            blue = 255;
                                        }
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = redGreen | blue;

                                        // Called after the write so the next column reads and
                                        // writes fresh positions. Leaving it out would make every
                                        // column hit the same pixel.
                                        SceneState.incrementCount(cursor);

                                    }

                                    // Called once after the inner loop ends, for the change
                                    // between rows that the per-pixel calls do not cover.
                                    MapCell.nextRow(cursor);

                                }

                                // Each branch returns straight away, so the break at the end of
                                // this case is reached only when the global alpha is zero.
                                return;
                            } else if (draw.opaque != 0) {
                                // This branch walks the same rows and columns as the others, with
                                // one incrementCount per pixel and one nextRow per row, and it
                                // writes nothing into the target array.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    // Skipping this loop would leave the cursor's position
                                    // different from every other branch after the call.
                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.multiply != 0) {
                                // Multiply scales each target channel by its source channel
                                // divided by 255, using integer division.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        int srcRed = (src & 0xff0000) >> 16;
                                        int dstRed = (dst & 0xff0000) >> 16;
                                        int red;
                                        // This test is the same as srcRed == 255. In that case dst
                                        // is kept exactly, which is also what 255 * dstRed / 255
                                        // would give. The special case only skips the multiply and
                                        // divide.
                                        if ((srcRed << 16 & 0xff0000) == 16711680) {
                                            red = dstRed;
                                        } else {
                                            // Integer division rounds down. For example, 128 * 200
                                            // / 255 = 100. The product is at most 255 * 255 =
                                            // 65025, so it cannot overflow.
                                            red = srcRed * dstRed / 255;
                                        }
                                        int shiftedRed = red << 16;
                                        int srcGreen = (src & 0xff00) >> 8;
                                        int dstGreen = (dst & 0xff00) >> 8;
                                        int green;
                                        if ((srcGreen << 8 & 0xff00) == 65280) {
                                            green = dstGreen;
                                        } else {
                                            green = srcGreen * dstGreen / 255;
                                        }
                                        int redGreen = shiftedRed | green << 8;
                                        // The shifts by 0 leave the value unchanged. They only
                                        // keep blue in the same form as the other two channels.
                                        int srcBlue = (src & 0xff) >> 0;
                                        int dstBlue = (dst & 0xff) >> 0;
                                        int blue;
                                        // As for red and green, a full source blue of 255 leaves
                                        // the target blue unchanged.
                                        if ((srcBlue << 0 & 0xff) == 255) {
                                            blue = dstBlue;
                                        } else {
                                            blue = srcBlue * dstBlue / 255;
                                        }
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = redGreen | blue << 0;
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.screen != 0) {
                                // Screen blending is delegated channel by channel to
                                // EntityTicker.screenBlend.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // Each call gets dst and src, the channel mask (0xff0000,
                                        // 0xff00 or 0xff), the value 8 and the channel's bit
                                        // offset (16, 8 or 0). The three results are ORed
                                        // together, so each call must keep its output inside its
                                        // own mask.
                                        int result = EntityTicker.screenBlend(dst, src, 16711680, 8, 16)
                                                | EntityTicker.screenBlend(dst, src, 65280, 8, 8)
                                                | EntityTicker.screenBlend(dst, src, 255, 8, 0);
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = result;
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.keyed != 0) {
                                // The color key is params[0] of the Entity in cursor.slots[0],
                                // read again for every pixel.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        // The key test compares the whole 32-bit src, including
                                        // its top byte. A pixel that differs from the key only in
                                        // that byte is still copied.
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        // skip pixels matching the color key
                                        if (src != ((Entity)cursor.slots[0]).params[0]) {
                                            ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = src;
                                        }

                                        // The cursor advances whether or not the pixel was
                                        // written, so skipped pixels still use up their column.
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else {
                                // With no flag set, the source pixel is copied over the target
                                // unchanged, top byte included.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] =
                                                ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            }

                        // Reached when params[2] is neither 65536 nor -65536, and returns without
                        // drawing.
                        default:
                            return;

                    }

                } else if (EntityTicker.getExtent(draw) != 0) {

                    // Same params[2] test as the full-alpha group. Only the per-pixel arithmetic
                    // below differs.
                    switch (draw.params[2]) {

                        case -65536:
                        case 65536:
                            // Additive again, but the source is first scaled by the global alpha,
                            // which is read per pixel from the Entity in cursor.slots[0].
                            if (draw.additive != 0) {
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // The red and blue fields are kept together so one
                                        // multiply scales both, with their products landing in
                                        // separate 16-bit halves.
                                        int srcRedBlue = src & 0xff00ff;
                                        // The channel math below assumes alpha is between 0 and
                                        // 255, so that each product fits before it is shifted
                                        // down.
                                        short alpha = EntityTicker.getExtent((Entity)cursor.slots[0]);
                                        // source scaled by the global alpha, then added with saturation
                                        int scaled = ((src & 0xff00) * alpha & 0xff0000 | srcRedBlue * alpha & 0xff00ff00) >>> 8;
                                        // scaled comes from masking each product to its channel's
                                        // top eight bits and shifting right by 8 without sign. For
                                        // example, a blue of 0x80 with alpha 128 gives 0x4000,
                                        // then 0x40. The unsigned shift matters because red times
                                        // alpha can reach bit 31.
                                        int red = (scaled & 0xff0000) + (dst & 0xff0000);
                                        if ((red & ~0xff0000) != 0) {
                                            red = 16711680;
                                        }
                                        int green = (scaled & 0xff00) + (dst & 0xff00);
                                        if ((green & ~0xff00) != 0) {
                                            green = 65280;
                                        }
                                        int redGreen = red | green;
                                        int blue = (scaled & 0xff) + (dst & 0xff);
                                        if ((blue & ~0xff) != 0) {
                                            blue = 255;
                                        }
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = redGreen | blue;

                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.opaque != 0) {
                                // This branch follows the same per-pixel and per-row cursor calls
                                // as the drawing branches.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.multiply != 0) {
                                // This multiply branch writes nothing. Only the full-alpha
                                // multiply branch in this case changes pixels.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.screen != 0) {
                                // This screen branch writes nothing. screenBlend is called only
                                // from the full-alpha screen branch.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.keyed != 0) {
                                // Keyed copying with alpha: pixels that do not match the key are
                                // mixed with the target by the global alpha, and matching ones are
                                // left as they are.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        // skip pixels matching the color key, mix the rest by the global alpha
                                        if (src != ((Entity)cursor.slots[0]).params[0]) {
                                            // dst is read only for pixels that pass the key test,
                                            // so matched pixels cost one array read.
                                            int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                            // The global alpha is fetched for each drawn pixel
                                            // instead of once per call.
                                            short alpha = EntityTicker.getExtent((Entity)cursor.slots[0]);
                                            int dstRedBlue = dst & 0xff00ff;
                                            // alpha plus inverse is always 255, so each weighted
                                            // sum of a channel stays under 65536 and cannot reach
                                            // the next field before the masks apply.
                                            int inverse = 255 - alpha;
                                            ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = ((dst & 0xff00) * inverse
                                                    + (src & 0xff00) * alpha & 0xff0000
                                                    | (src & 0xff00ff) * alpha + dstRedBlue * inverse & ~0xff00ff) >>> 8;
                                        }
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else {
                                // With no flag set, every pixel is mixed with the target by the
                                // global alpha, the same arithmetic as the keyed branch without
                                // the key test.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        // src and dst are both read before the write, so the
                                        // target pixel's old value feeds into its new one.
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // At alpha 255, inverse is 0 and each channel becomes
                                        // src*255 >> 8. A full 0xFF channel therefore comes out as
                                        // 0xFE.
                                        short alpha = EntityTicker.getExtent((Entity)cursor.slots[0]);
                                        int srcRedBlue = src & 0xff00ff;
                                        // The same ordering rule applies below: each channel field
                                        // is masked after its two products are added and before
                                        // the final unsigned shift.
                                        int inverse = 255 - alpha;
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = ((src & 0xff00) * alpha
                                                + (dst & 0xff00) * inverse & 0xff0000
                                                | (dst & 0xff00ff) * inverse + srcRedBlue * alpha & ~0xff00ff) >>> 8;

                                        // The cursor advances only after the write, so the next
                                        // pixel reads new positions.
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                }

                // Reached only when the global alpha is zero: nothing is drawn and draw.params[0]
                // is left unchanged.
                break;

            // This group uses each source pixel's own top byte as its alpha.
            case 36928:
                // Same split as case 3072: exactly 255, other non-zero values, or zero, which
                // draws nothing.
                if (EntityTicker.getExtent(draw) == 255) {

                    // Again only 65536 and -65536 reach a drawing branch.
                    switch (draw.params[2]) {

                        case -65536:
                        case 65536:
                            // In this case the additive branch only walks the cursor and writes
                            // nothing to the target.
                            if (draw.additive != 0) {
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.opaque != 0) {
                                // The opaque flag here replaces the target with a recolored
                                // source, unlike case 3072, where it writes nothing.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    // The assignment below evaluates as (~0xffffff & src) |
                                    // (params[1] & 0xffffff). For example, a src of 0x80123456
                                    // with params[1] of 0x00AABBCC gives 0x80AABBCC.
                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        // keep the source alpha, take the color from the target's fill color
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = ~0xffffff
                                                & ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]]
                                                | ((Entity)cursor.slots[0]).params[1] & 0xffffff;
                                        // params[1] is read again for each pixel, so changing it
                                        // between rows would change the color part-way through the
                                        // blit.
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.multiply != 0) {
                                // The multiply, screen and keyed branches of this group walk the
                                // cursor without changing the target.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.screen != 0) {
                                // This screen branch writes nothing to the target.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.keyed != 0) {
                                // No color-key test is made here, unlike the keyed branch of case
                                // 3072.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else {
                                // With no flag set, each pixel is mixed over the target using its
                                // own alpha.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        // src is read first because its alpha decides whether the
                                        // mixing math runs at all.
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // mix by the source pixel's own alpha
                                        int srcAlpha = src >>> 24;
                                        // result is set on both paths, so the write below always
                                        // runs, even when the pixel is fully transparent.
                                        int result;
                                        // A source alpha of zero keeps the target pixel exactly as
                                        // it was, including its top byte.
                                        if (srcAlpha == 0) {
                                            result = dst;
                                        } else {
                                            // srcAlpha comes from an unsigned shift, so it lies
                                            // between 1 and 255 here and inverse lies between 0
                                            // and 254.
                                            int inverse = 255 - srcAlpha;
                                            // Red/blue is masked with 0xff00ff00 and green with
                                            // 0xff0000, then shifted right by 8. Red's product
                                            // lands in bits 24 to 31 before the shift, so the
                                            // written pixel's top byte is zero on this path. For
                                            // example, a source alpha of 255 over any target gives
                                            // each channel src*255 >> 8.
                                            result = ((src & 0xff00ff) * srcAlpha + (dst & 0xff00ff) * inverse & ~0xff00ff
                                                    | (src & 0xff00) * srcAlpha + (dst & 0xff00) * inverse & 0xff0000) >>> 8;
                                        }
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = result;

                                        // incrementCount runs for transparent pixels as well, so
                                        // columns stay aligned.
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                } else if (EntityTicker.getExtent(draw) != 0) {

                    // Same params[2] test. In this scaled group, only the final else branch writes
                    // pixels.
                    switch (draw.params[2]) {

                        case -65536:
                        case 65536:
                            // The additive, opaque, multiply, screen and keyed branches below all
                            // walk the cursor with no writes.
                            if (draw.additive != 0) {
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.opaque != 0) {
                                // This branch is structured like the other cursor-only branches:
                                // one incrementCount per pixel and one nextRow per row.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else if (draw.multiply != 0) {
                                // This branch writes nothing to the target.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.screen != 0) {
                                // This branch writes nothing to the target.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }
                                return;
                            } else if (draw.keyed != 0) {
                                // This branch writes nothing to the target.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        SceneState.incrementCount(cursor);
                                    }

                                    MapCell.nextRow(cursor);

                                }

                                return;
                            } else {
                                // With no flag set, each pixel is mixed using its own alpha scaled
                                // by the global alpha.
                                for (cursor = new Entity(draw, 142),
                                        draw.params[0] = ((short[])draw.slots[2])[0]<<16 |
                                                ((short[])draw.slots[2])[1]<<8 | ((short[])draw.slots[2])[2],
                                        op = 0;
                                        op<((short[])draw.slots[3])[3];
                                        op++) {

                                    // The inner count is read from draw.slots[3] on every test,
                                    // just as in every other branch.
                                    for (int i=0; i<((short[])draw.slots[3])[2]; i++) {
                                        int src = ((int[])((Entity)cursor.slots[0]).slots[1])[cursor.params[3]];
                                        int dst = ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]];
                                        // source alpha scaled by the global alpha
                                        int srcAlpha = EntityTicker.getExtent((Entity)cursor.slots[0]) * (src >>> 24) >>> 8;
                                        // The effective alpha is the global alpha times the source
                                        // alpha, shifted right by 8. For example, 128 and 255 give
                                        // 32640 >> 8 = 127, and 255 and 255 give 254, so this path
                                        // never reaches full strength.
                                        int result;
                                        // A low global or source alpha can shift down to zero, for
                                        // example 1 * 255 >> 8 = 0. Such pixels leave the target
                                        // unchanged.
                                        if (srcAlpha == 0) {
                                            result = dst;
                                        } else {
                                            // srcAlpha is at most 254 here, so inverse is at least
                                            // 1 and the target always contributes to the result.
                                            int inverse = 255 - srcAlpha;
                                            // This is the same mix as the full-alpha source-alpha
                                            // branch, just with the reduced srcAlpha, and the
                                            // written top byte is again zero.
                                            result = ((src & 0xff00ff) * srcAlpha + (dst & 0xff00ff) * inverse & ~0xff00ff
                                                    | (src & 0xff00) * srcAlpha + (dst & 0xff00) * inverse & 0xff0000) >>> 8;
                                        }
                                        ((int[])((Entity)cursor.slots[0]).slots[0])[cursor.params[0]] = result;

                                        SceneState.incrementCount(cursor);
                                    }

                                    // nextRow runs once per row, after that row's width has been
                                    // walked.
                                    MapCell.nextRow(cursor);

                                }
                                return;
                            }

                        // Returns without drawing when params[2] is neither 65536 nor -65536.
                        default:
                            return;

                    }

                }

                // Reached only when the global alpha is zero, and leaves both the target and
                // draw.params[0] unchanged.
                break;

            // Any op other than 3072 or 36928 returns at once, before draw is read at all.
            default:
                return;
        }

    }

    /**
     * Recursive: every branch that changes parent state puts it back before returning, so parent
     * must be used by one traversal at a time.
     */
    public static void traverseNode(Entity parent, Entity child) {
        switch (child.kind) {
            case 5: {
                // A contact result of -1 skips the leaf. Otherwise one entry is filled in the
                // level node that matches the mesh appearance's layer.
                if (CollisionBody.renderTest(parent, child) == -1) return;

                Entity renderList = (Entity) parent.children[3];
                Entity source = (Entity) child.children[1];
                Entity levels = (Entity) renderList.children[3];
                byte lvl = (byte) ((Appearance) source.children[5]).getLayer();
                Entity entry = EntityTicker.getLevelNode(lvl, levels);
                // Pending work on renderList is flushed before the level node's slots are overwritten
                // below.
                MapCell.flushPending(renderList);
                entry.children[0] = source;
                CollisionBody.copyValueRecord((Entity) renderList.children[27], (Entity) entry.children[1]);
                entry.children[4] = child.children[6];
                entry.children[3] = child.children[4];
                // Slot 2 gets the state of the child's parent node, and slot 5 is cleared so that
                // no earlier value stays in the entry.
                CollisionBody.copyValueRecord(getOwner(child), (Entity) entry.children[2]);
                entry.children[5] = null;
                entry.tag = child.mode;
                return;
            }
            case 12: {
                // A non-zero enabled makes this node a pass-through: its own offset is ignored and
                // only its subtree is walked.
                if (child.enabled != 0) { traverseNode(parent, (Entity) child.children[1]); return; }
                int cp = parent.vector[0], s = parent.vector[1], t = parent.vector[2];
                Entity vz  = (Entity) parent.children[1];
                Entity offset = (Entity) child.children[2];
                // Tag 0 means parent.children[2] holds an accumulated scale, so the offset is
                // scaled component-wise before rotation. For example, an offset x of 2.0 (131072)
                // under a scale of 0.5 (32768) gives 131072*32768>>16 = 65536, which is 1.0.
                if (parent.tag == 0) {
                    Entity scale = (Entity) parent.children[2];
                    rotateVector(vz, (int) ((long) offset.vector[0] * (long) scale.vector[0] >> 16),
                               (int) ((long) offset.vector[1] * (long) scale.vector[1] >> 16),
                               (int) ((long) offset.vector[2] * (long) scale.vector[2] >> 16),
                               16, (CollisionBody) parent.children[0]);
                } else {
                    rotateVector(vz, offset.vector[0], offset.vector[1], offset.vector[2], 16, (CollisionBody) parent.children[0]);
                }
                // The position is saved in cp, s and t first, so it can be restored exactly after
                // the subtree, with no subtraction rounding.
                parent.vector[0] = cp + vz.vector[0];
                parent.vector[1] = s  + vz.vector[1];
                parent.vector[2] = t  + vz.vector[2];
                traverseNode(parent, (Entity) child.children[1]);
                parent.vector[0] = cp; parent.vector[1] = s; parent.vector[2] = t;
                return;
            }
            case 99: {
                if (child.enabled != 0) { traverseNode(parent, (Entity) child.children[1]); return; }
                CollisionBody stack = (CollisionBody) parent.children[0];
                int sc = stack.w, sm = stack.x, sn = stack.y, sl = stack.z;
                CollisionBody parentQ = (CollisionBody) child.children[2];
                int px = parentQ.w, py = parentQ.x, pz = parentQ.y, pw = parentQ.z;
                // Hamilton product of the current orientation and the child's rotation in 2.28
                // fixed point, with cursor as w and base, count and bottom as x, y and z. Every
                // partial product is shifted by 28 so the result stays in 2.28.
                int rw = (int) ((long) stack.w * (long) px >> 28) - ((int) ((long) stack.x * (long) py >> 28) + (int) ((long) stack.y * (long) pz >> 28) + (int) ((long) stack.z * (long) pw >> 28));
                int ri = (int) ((long) stack.w * (long) py >> 28) + ((int) ((long) stack.x * (long) px >> 28) + (int) ((long) stack.y * (long) pw >> 28) - (int) ((long) stack.z * (long) pz >> 28));
                int rj = (int) ((long) stack.w * (long) pz >> 28) + ((int) ((long) stack.y * (long) px >> 28) + (int) ((long) stack.z * (long) py >> 28) - (int) ((long) stack.x * (long) pw >> 28));
                int rk = (int) ((long) stack.w * (long) pw >> 28) + ((int) ((long) stack.z * (long) px >> 28) + (int) ((long) stack.x * (long) pz >> 28) - (int) ((long) stack.y * (long) py >> 28));
                stack.w = rw; stack.x = ri; stack.y = rj; stack.z = rk;
                int nn = stack.x, nh = stack.y, ni = stack.z, ns = stack.w;
                // Renormalises to limit drift: mag2 is the squared norm in 2.28, and scaleK is the
                // constant divided by its square root and shifted, applied to all four parts.
                int mag2 = (int) ((long) nn * (long) nn >> 28) + (int) ((long) nh * (long) nh >> 28) + (int) ((long) ni * (long) ni >> 28) + (int) ((long) ns * (long) ns >> 28);
                int scaleK = (int) (4611686018427387904L / (long) EntityTicker.isqrtShifted(28, mag2) >> 6);
                stack.w = (int) ((long) stack.w * (long) scaleK >> 28);
                stack.x   = (int) ((long) stack.x   * (long) scaleK >> 28);
                stack.y  = (int) ((long) stack.y  * (long) scaleK >> 28);
                stack.z = (int) ((long) stack.z * (long) scaleK >> 28);
                traverseNode(parent, (Entity) child.children[1]);
                stack.w = sc; stack.x = sm; stack.y = sn; stack.z = sl;
                return;
            }
            case 74: {
                // Selects a single sub-node by distance. A hidden list or a zero mode draws
                // nothing.
                if (MapCell.isHidden((Entity) child.children[1])) return;
                if (child.mode == 0) return;
                Entity owner = SceneState.resolveOwner(parent);
                int dx = parent.vector[0] - owner.vector[0];
                int dy = parent.vector[1] - owner.vector[1];
                int dz = parent.vector[2] - owner.vector[2];
                // Squared distance in 16.16 between the current position and the resolved owner's
                // position. Each term is shifted by 16 to stay in the same format.
                int distSq = (int) ((long) dx * (long) dx >> 16) + (int) ((long) dy * (long) dy >> 16) + (int) ((long) dz * (long) dz >> 16);
                for (int i = 0; i < getSize((Entity) child.children[1]); i++) {
                    // Entries are checked in list order, and the first whose threshold is above
                    // distSq is drawn. If none qualifies, nothing in the list is drawn.
                    if (getElement(i, (Entity) child.children[1]).vector[0] > distSq) {
                        traverseNode(parent, (Entity) getElement(i, (Entity) child.children[1]).children[0]);
                        return;
                    }
                }
                return;
            }
            case 124: {
                // Skipped only when the contact test fails and the node is not visible, so a
                // visible node is drawn even without contact.
                if (CollisionBody.renderTest(parent, child) == -1 && child.visible == 0) return;
                if (child.enabled == 0) return;
                // State 2 skips applyState. State 1 is applied once and then moved to 2. Any other
                // state is applied again on every traversal.
                if ((byte) child.stateCode != 2) {
                    SceneState.applyState(EntityTicker.nodeValue((Entity) child.children[8]), 0, parent, child);
                    if ((byte) child.stateCode == 1) {
                        child.stateCode = 2;
                    }
                }
                renderGroup((Group) child.children[10], parent);
                return;
            }
            case 256: {
                // With a non-zero axis, the orientation becomes a turn about that axis toward the
                // resolved owner. With a zero axis, it becomes orientationOf(parent). Either way,
                // the saved quaternion is restored afterwards.
                CollisionBody stack = (CollisionBody) parent.children[0];
                int sc = stack.w, sm = stack.x, sn = stack.y, sl = stack.z;
                Entity axis = (Entity) child.children[2];
                if (!CollisionBody.vectorsEqual(MapCell.zeroVector(), axis)) {
                    CollisionBody look = new CollisionBody(MapCell.createIdentity());
                    Entity target = new Entity(parent.vector[0], parent.vector[1], parent.vector[2], 58);
                    Entity forward = (Entity) parent.children[1];
                    // forward is the -Z unit vector (-65536 is -1.0) rotated by the identity look,
                    // written into parent.children[1].
                    rotateVector(forward, 0, 0, -65536, 16, look);
                    // dir is the normalised direction from the current position (target) to the
                    // resolved owner.
                    Entity dir = new Entity(CollisionBody.normalize(subtract(SceneState.resolveOwner(parent), target)), 58);
                    Entity diff = subtract((Entity) child.children[2], dir);
                    int dx = diff.vector[0], dy = diff.vector[1], dz = diff.vector[2];
                    // Turn about the axis only when the direction is not (almost) along it.
                    if ((int) ((long) dx * (long) dx >> 16) + (int) ((long) dy * (long) dy >> 16) + (int) ((long) dz * (long) dz >> 16) > 10) {
                        int along = CollisionBody.dot(forward, 16, (Entity) child.children[2]);
                        // projected is the axis times forward's component along it, minus forward.
                        // x and y are its coordinates in the plane basis (axis cross side, side),
                        // with side the normalised dir cross axis.
                        Entity projected = new Entity(subtract(scale(along, 16, (Entity) child.children[2]), forward), 58);
                        Entity side = new Entity(CollisionBody.normalize(SceneState.crossProduct(dir, 16, (Entity) child.children[2])), 58);
                        int x = CollisionBody.dot(projected, 16, new Entity(CollisionBody.normalize(SceneState.crossProduct((Entity) child.children[2], 16, side)), 58));
                        int y = -CollisionBody.dot(projected, 16, side);
                        // atan2(y, x) in 16.16 fixed point; 205887 is pi.
                        int angle;
                        int absX = x < 0 ? -x : x;
                        if (absX < 10) {
                            int absY = y < 0 ? -y : y;
                            if (absY < 10) {
                                angle = 0;
                            } else {
                                angle = y < 0 ? -(205887 >> 1) : 205887 >> 1;
                            }
                        } else {
                            // Example: x = -65536 and y = 65536 give ratio -65536, which becomes
                            // 65536. If fixedAtan(16, 65536) is pi/4 (51471), mirrored is 205887 -
                            // 51471 = 154416, about 3pi/4, kept positive because y >= 0.
                            int ratio = (int) (((long) y << 16) / x);
                            if (x < 0) {
                                if (ratio < 0) ratio = -ratio;
                                int mirrored = 205887 - fixedAtan(16, ratio);
                                angle = y < 0 ? -mirrored : mirrored;
                            } else {
                                angle = fixedAtan(16, ratio);
                            }
                        }
                        // Only the turn about the axis is kept. It replaces the identity look, and
                        // the stack orientation is later replaced rather than multiplied by it.
                        CollisionBody turn = new CollisionBody((Entity) child.children[2], angle, 16);
                        look.w = turn.w;
                        look.x   = turn.x;
                        look.y  = turn.y;
                        look.z = turn.z;
                    }
                    int ox = parent.vector[0], oy = parent.vector[1], oz = parent.vector[2];
                    parent.vector[0] = target.vector[0];
                    parent.vector[1] = target.vector[1];
                    parent.vector[2] = target.vector[2];
                    // The subtree is walked with this orientation in place of the inherited one.
                    stack.w = look.w; stack.x = look.x; stack.y = look.y; stack.z = look.z;
                    traverseNode(parent, (Entity) child.children[1]);
                    stack.w = sc; stack.x = sm; stack.y = sn; stack.z = sl;
                    parent.vector[0] = ox; parent.vector[1] = oy; parent.vector[2] = oz;
                    return;
                }
                // With a zero axis, the orientation is overwritten by orientationOf(parent) for
                // the subtree.
                CollisionBody own = CollisionBody.orientationOf(parent);
                stack.w = own.w; stack.x = own.x; stack.y = own.y; stack.z = own.z;
                traverseNode(parent, (Entity) child.children[1]);
                stack.w = sc; stack.x = sm; stack.y = sn; stack.z = sl;
                return;
            }
            // Kind 241 leaves the switch, and the scale handling after it runs. Every other case
            // returns inside the switch.
            case 241: break;
            default:
                // Grouping node: with childCount 0 it draws nothing. Otherwise each element of the
                // list in children[1] is walked in order with the same parent state.
                if (child.childCount == 0) return;
                for (int i = 0; i < getSize((Entity) child.children[1]); i++) {
                    traverseNode(parent, getElement(i, (Entity) child.children[1]));
                }
                return;
        }

        // Scale node: combine its scale with the parent's, recurse, then restore the parent's scale.
        if (child.enabled != 0) { traverseNode(parent, (Entity) child.children[1]); return; }
        // savedScale copies the current scale, so it can be written back after the subtree.
        Entity savedScale = new Entity((Entity) parent.children[2], 58);
        short tag = parent.tag;
        Entity bq = new Entity(58);
        // Under an existing scale (tag 0), the child's scale is multiplied component-wise by it.
        // Otherwise, the child's scale is used as it is.
        if (tag == 0) {
            Entity bd = (Entity) child.children[2];
            CollisionBody.copyValueRecord(new Entity(
                (int) ((long) bd.vector[0] * (long) savedScale.vector[0] >> 16),
                (int) ((long) bd.vector[1] * (long) savedScale.vector[1] >> 16),
                (int) ((long) bd.vector[2] * (long) savedScale.vector[2] >> 16), 58), bq);
        } else {
            CollisionBody.copyValueRecord((Entity) child.children[2], bq);
        }
        // Tag 0 tells nodes below that parent.children[2] now holds a scale to combine with.
        parent.tag = 0;
        CollisionBody.copyValueRecord(bq, (Entity) parent.children[2]);
        traverseNode(parent, (Entity) child.children[1]);
        CollisionBody.copyValueRecord(savedScale, (Entity) parent.children[2]);
        // The saved tag is restored too, so a subtree that started with no scale stays that way.
        parent.tag = tag;
    }

    /**
     * A prop with tag 0 yields the zero vector and leaves prop untouched. Otherwise the inverse
     * orientation is stored in prop.children[1], several derived vectors in prop are rewritten,
     * and object receives a clamped, rotated and negated offset.
     */
    public static void computeOrientation(Entity object, Entity prop) {
        if (prop.tag == 0) {
            object.vector[0] = 0;
            object.vector[1] = 0;
            object.vector[2] = 0;
            return;
        }
        CollisionBody rot = SceneState.getBody((Entity) prop.children[0]);
        CollisionBody inv = (CollisionBody) prop.children[1];
        CollisionBody p = MapCell.obtainHandle();
        // inverse of rot: conjugate divided by the squared norm (2.28 fixed point)
        final int x = rot.x;
        final int y = rot.y;
        final int z = rot.z;
        final int w = rot.w;

        // A zero quaternion makes mag2 zero, and the long division below then throws
        // ArithmeticException.
        final int mag2 = (int) ((long) x * x >> 28) + (int) ((long) y * y >> 28) + (int) ((long) z * z >> 28) + (int) ((long) w * w >> 28);
        // e is the reciprocal of mag2 in 2.28 fixed point. The real part is scaled by e and the
        // vector parts by -e, which gives the conjugate over the squared norm.
        final int e = (int) (4611686018427387904L / mag2 >> 6);
        p.w = (int) ((long) rot.w *  e >> 28);
        p.x   = (int) ((long) rot.x   * -e >> 28);
        p.y  = (int) ((long) rot.y  * -e >> 28);
        p.z = (int) ((long) rot.z * -e >> 28);

        inv.w = p.w;
        inv.x   = p.x;
        inv.y  = p.y;
        inv.z = p.z;

        Entity q = (Entity) prop.children[10];
        Entity q1 = (Entity) ((Entity) prop.children[0]).children[5];
        // prop.children[10] gets the vector in slot 5 of prop.children[0] rotated by the inverse
        // just stored. It is used later as a per-axis weight for prop.children[4].
        rotateVector(q, q1.vector[0], q1.vector[1], q1.vector[2], 16, (CollisionBody) prop.children[1]);

        // prop.children[9] and prop.children[11] are the reference vectors in prop.children[14]
        // and prop.children[17] rotated forward by rot.
        rotateVector((Entity) prop.children[9], ((Entity) prop.children[14]).vector[0], ((Entity) prop.children[14]).vector[1], ((Entity) prop.children[14]).vector[2], 16, rot);

        rotateVector((Entity) prop.children[11], ((Entity) prop.children[17]).vector[0], ((Entity) prop.children[17]).vector[1], ((Entity) prop.children[17]).vector[2], 16, rot);

        fixedArcCosine(16, SceneState.clampSize(CollisionBody.dot((Entity) prop.children[14], 16, (Entity) prop.children[9])));
        fixedArcCosine(16, SceneState.clampSize(CollisionBody.dot((Entity) prop.children[17], 16, (Entity) prop.children[11])));

        // The same two reference vectors rotated by the inverse. Their cross product, in
        // prop.children[8], feeds the angle terms below.
        rotateVector((Entity) prop.children[15], ((Entity) prop.children[14]).vector[0], ((Entity) prop.children[14]).vector[1], ((Entity) prop.children[14]).vector[2], 16, (CollisionBody) prop.children[1]);
        rotateVector((Entity) prop.children[16], ((Entity) prop.children[17]).vector[0], ((Entity) prop.children[17]).vector[1], ((Entity) prop.children[17]).vector[2], 16, (CollisionBody) prop.children[1]);

        CollisionBody.copyValueRecord(SceneState.crossProduct((Entity) prop.children[15], 16, (Entity) prop.children[16]), (Entity) prop.children[8]);

        // 205887 is pi in 16.16 fixed point
        final int negatedAngleX = fixedArcCosine(16, SceneState.clampSize(CollisionBody.dot(getByBit(16), 16, (Entity) prop.children[8]))) - (205887 >> 1);
        final int angleX = -negatedAngleX;

        // Each angle term is fixedArcCosine of a clamped dot product minus half of pi. angleY is
        // also scaled by fixedCosine of angleX.
        final int angleY = (int) ((long) (fixedArcCosine(16, SceneState.clampSize(CollisionBody.dot(CollisionBody.unitAxis(16), 16, (Entity) prop.children[8]))) - (205887 >> 1)) * (long) fixedCosine(16, angleX) >> 16);

        ((Entity) prop.children[13]).vector[0] = ((Entity) prop.children[15]).vector[0];
        ((Entity) prop.children[13]).vector[1] = 0;
        ((Entity) prop.children[13]).vector[2] = ((Entity) prop.children[15]).vector[2];
        // prop.children[13] is prop.children[15] with y set to zero, passed to scaleVector before
        // it is used in the unsignedZ dot product.
        scaleVector(16, (Entity) prop.children[13]);

        final int unsignedZ = (int) ((long) (int) ((long) fixedArcCosine(16, SceneState.clampSize(CollisionBody.dot(CollisionBody.negate(CollisionBody.unitAxis(16)), 16, (Entity) prop.children[13]))) * (long) fixedCosine(16, angleX) >> 16) * (long) fixedCosine(16, angleY) >> 16);
        // The sign of angleZ follows the sign of x in that XZ-plane vector.
        final int angleZ = ((Entity) prop.children[13]).vector[0] < 0
                            ? -unsignedZ
                            : unsignedZ;

        // angle-weighted components plus the rotated offset
        int cX = (int) ((long) ((Entity) prop.children[5]).vector[0] * angleY >> 16);
        int cY = (int) ((long) ((Entity) prop.children[5]).vector[1] * angleZ >> 16);
        int cZ = (int) ((long) ((Entity) prop.children[5]).vector[2] * angleX >> 16);

        int offsetX = (int) ((long) ((Entity) prop.children[4]).vector[0] * ((Entity) prop.children[10]).vector[0] >> 16);
        int offsetY = (int) ((long) ((Entity) prop.children[4]).vector[1] * ((Entity) prop.children[10]).vector[1] >> 16);
        int offsetZ = (int) ((long) ((Entity) prop.children[4]).vector[2] * ((Entity) prop.children[10]).vector[2] >> 16);

        object.vector[0] = cX + offsetX;
        object.vector[1] = cY + offsetY;
        object.vector[2] = cZ + offsetZ;

        // Clamped per axis to an upper limit of prop.children[6] times prop.vector[0], then a
        // lower limit of prop.children[7] times the same factor. The lower check runs last, so it
        // wins if the limits cross.
        if (object.vector[0] > (int) ((long) ((Entity) prop.children[6]).vector[0] * (long) prop.vector[0] >> 16)) {
            object.vector[0] = (int) ((long) ((Entity) prop.children[6]).vector[0] * (long) prop.vector[0] >> 16);
        }

        if (object.vector[1] > (int) ((long) ((Entity) prop.children[6]).vector[1] * (long) prop.vector[0] >> 16)) {
            object.vector[1] = (int) ((long) ((Entity) prop.children[6]).vector[1] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[2] > (int) ((long) ((Entity) prop.children[6]).vector[2] * (long) prop.vector[0] >> 16)) {
            object.vector[2] = (int) ((long) ((Entity) prop.children[6]).vector[2] * (long) prop.vector[0] >> 16);
        }

        if (object.vector[0] < (int) ((long) ((Entity) prop.children[7]).vector[0] * (long) prop.vector[0] >> 16)) {
            object.vector[0] = (int) ((long) ((Entity) prop.children[7]).vector[0] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[1] < (int) ((long) ((Entity) prop.children[7]).vector[1] * (long) prop.vector[0] >> 16)) {
            object.vector[1] = (int) ((long) ((Entity) prop.children[7]).vector[1] * (long) prop.vector[0] >> 16);
        }
        if (object.vector[2] < (int) ((long) ((Entity) prop.children[7]).vector[2] * (long) prop.vector[0] >> 16)) {
            object.vector[2] = (int) ((long) ((Entity) prop.children[7]).vector[2] * (long) prop.vector[0] >> 16);
        }

        // The clamped offset is rotated by rot, then negated in place through copyValueRecord.
        rotateVector(object, object.vector[0], object.vector[1], object.vector[2], 16, rot);
        CollisionBody.copyValueRecord(CollisionBody.negate(object), object);
    }

    /**
     * Draws parent into the context held by entity; the entity's origin offset and clip area are
     * read here and are sometimes changed for the duration of a call. Each branch ends at its own
     * break, so only one kind of drawing happens per call. The 'R' and default branches must leave
     * the context's origin and clip as they found them.
     */
    public static void render(Entity entity, Entity parent) {
        boolean flag = false;
        switch (parent.type) {
            case 73: // 'I'
                // Nothing is drawn for an 'I' entity whose refs[3] resource is null; the entity's
                // geometry and four boolean flags are forwarded unchanged.
                if ((ActionHandler) parent.refs[3] != null) {
                    MapCell.drawSprite(parent.values[0], entity, parent.x, parent.y, parent.w, parent.h, parent.clipX != 0, parent.clipY != 0, parent.shorts[1], parent.clipW != 0, parent.shorts[0] != 0, (ActionHandler) parent.refs[3]);
                }
                break;

            case 66: // 'B'
                ActionHandler icon = (ActionHandler) parent.refs[2];
                if (icon != null) {
                    // A zero params[1] skips drawing entirely, even when an icon is present.
                    if (parent.shorts[1] == 0) {
                        break;
                    }
                    // Either flag selects the stretch path, which maps the icon's full count by
                    // anchor area onto parent's x, y, width and height. Otherwise the icon is
                    // drawn at the cached position, clipped by the clipX/clipY flags.
                    if (parent.clipW != 0 || parent.shorts[0] != 0) {
                        SceneState.blitRegion(icon, icon.width, icon.height, (short) 0, (short) 0, (short) 0, (short) 0, icon.width, icon.height, parent.x, parent.y, parent.w, parent.h, parent.shorts[1], entity);
                        break;
                    }
                    EntityTicker.drawClipped(icon, EntityTicker.localX(parent), SceneState.getValue(parent), (short) 0, (short) 0, CollisionBody.getLimit(parent), SceneState.getHeight(parent), parent.clipX != 0, parent.clipY != 0, parent.shorts[1], entity);
                }
                break;

            case 82: // 'R'
                // The refs[5] backdrop is drawn only when clipY is set. Its position is parent's
                // cached position shifted by the context's current origin.
                if ((ActionHandler) parent.refs[5] != null) if (parent.clipY != 0) {
                    short spriteX = (short) (EntityTicker.localX(parent) + EntityTicker.contextOriginX(entity));
                    short spriteY = (short) (SceneState.getPriority(parent) + EntityTicker.contextOriginY(entity));
                    short spriteWidth = CollisionBody.getLimit(parent);
                    short spriteHeight = SceneState.getHeight(parent);
                    // With clipX set the sprite keeps its full size; otherwise the rectangle is
                    // cut to the context's clip area. Example: sprite at 10 with width 50 and clip
                    // from 20 to 40 gives spriteX=20, spriteRight=min(60,40)=40 and spriteWidth=20. With
                    // no overlap the result is zero or negative and is passed on as is.
                    if (parent.clipX == 0) {
                        // clip the sprite rectangle to the current clip area
                        short clipLeft = entity.clipX;
                        short clipTop = MapCell.getClipTop(entity);
                        int clipRight = clipLeft + CollisionBody.clipAreaWidth(entity);
                        int spriteRight = spriteX + spriteWidth;
                        int clipBottom = clipTop + entity.w;
                        int spriteBottom = spriteY + spriteHeight;
                        if (clipLeft > spriteX) {
                            spriteX = clipLeft;
                        }
                        if (clipTop > spriteY) {
                            spriteY = clipTop;
                        }
                        if (clipRight < spriteRight) {
                            spriteRight = clipRight;
                        }
                        if (clipBottom < spriteBottom) {
                            spriteBottom = clipBottom;
                        }
                        spriteWidth = (short) (spriteRight - spriteX);
                        spriteHeight = (short) (spriteBottom - spriteY);
                    }
                    // The source offsets subtract the origin again, so a clipped-away left or top
                    // edge skips the same number of source pixels.
                    CollisionBody.drawSprite((ActionHandler) parent.refs[5], spriteX, spriteY, (short) (spriteX - EntityTicker.contextOriginX(entity)), (short) (spriteY - EntityTicker.contextOriginY(entity)), spriteWidth, spriteHeight, (byte) 0, (short) 255, entity);
                }
                // Without a refs[6] scene tree the 3D part is skipped. The backdrop drawn above
                // still stays.
                if ((Entity) parent.refs[6] == null) {
                    break;
                }
                EntityTicker.setRenderTarget(entity, (Entity) parent.refs[10]);
                // With clipX set, the test uses parent's own on-screen rectangle; otherwise it
                // uses the context's whole clip area. On a miss, the render target in refs[10] is
                // released and nothing else is drawn.
                flag = parent.clipX != 0 ? EntityTicker.intersectsClip((short) (EntityTicker.localX(parent) + EntityTicker.contextOriginX(entity)), (short) (SceneState.getValue(parent) + EntityTicker.contextOriginY(entity)), CollisionBody.getLimit(parent), SceneState.getHeight(parent), parent) : EntityTicker.intersectsClip(entity.clipX, MapCell.getClipTop(entity), CollisionBody.clipAreaWidth(entity), entity.w, parent);
                if (!flag) {
                    releaseRenderTarget((Entity) parent.refs[10]);
                    break;
                }

                // In traversal mode (params[2] == 0), the optional refs[7] tree is visited first,
                // and only when clipY is zero. The main refs[6] tree follows.
                if (parent.clipY == 0 && parent.refs[7] != null && parent.shorts[2] == 0) {
                    traverseNode((Entity) parent.refs[10], (Entity) parent.refs[7]);
                }

                if (parent.shorts[2] == 0) {
                    traverseNode((Entity) parent.refs[10], (Entity) parent.refs[6]);
                } else {
                    // In World mode, the node in refs[12] is rebuilt only when params[0] requests
                    // it or the refs[6] tree reports itself disabled. params[0] is then cleared,
                    // so a request triggers a single rebuild, and the refs[8] list is regathered
                    // from the new tree.
                    SceneState.refreshNode(parent);
                    MapCell.refreshState(parent);
                    if ((parent.shorts[0] != 0 || parent.refs[6] != null && EntityTicker.needsRebuild((Entity) parent.refs[6])) && parent.refs[6] != null) {
                        CollisionBody.releaseNode((Entity) parent.refs[6]);
                        ((World) parent.refs[14]).removeChild((Node) parent.refs[12]);
                        parent.refs[12] = buildNode((Entity) parent.refs[6]);
                        if ((Node) parent.refs[12] != null) {
                            ((World) parent.refs[14]).addChild((Node) parent.refs[12]);
                        }
                        parent.shorts[0] = 0;
                        SceneState.clearLists((Entity) parent.refs[8]);
                        CollisionBody.traverseNodes((Entity) parent.refs[8], (Entity) parent.refs[6]);
                    }
                    if (parent.refs[6] != null) {
                        EntityTicker.propagateTransforms((Entity) parent.refs[10], (Entity) parent.refs[6]);
                        // Every element gathered in refs[8] is depth-sorted against the render
                        // target after transforms have been pushed down from refs[6].
                        for (int index = 0; index < entryCount((Entity) parent.refs[8]); index++) {
                            Entity current = entryAt(index, (Entity) parent.refs[8]);
                            CollisionBody.updateDepthSort((Entity) parent.refs[10], current);
                        }
                    }
                    // The camera (kind 46) takes the view's rectangle on the screen as its
                    // viewport; applyCamera sets its projection and viewport, buildFrustum its
                    // frustum planes, both built once from the near value in ints[1], which
                    // attachNode (clearChild) resets.
                    pushBounds(new short[] {(short) (EntityTicker.localX(parent) + EntityTicker.contextOriginX(entity)), (short) (SceneState.getValue(parent) + EntityTicker.contextOriginY(entity)), CollisionBody.getLimit(parent), SceneState.getHeight(parent)}, (Entity) parent.refs[10]);
                    MapCell.applyCamera((Entity) parent.refs[10]);
                    MapCell.buildFrustum((Entity) parent.refs[10]);
                    attachNode((World) parent.refs[14], (Entity) parent.refs[10]);
                }
                // A negative values[2] on the context ends the branch here. The render target then
                // stays held, and neither the screen nor the pending state is cleared.
                if (entity.values[2] < 0) {
                    break;
                }

                SceneState.ensureInit((Entity) parent.refs[10]);
                if (entity.refs[2] != null) {
                    CollisionBody.clearScreen((Entity) entity.refs[2]);
                }
                EntityTicker.clearPending(entity);
                // keep the render target only while an enclosing 'R' owner still has content
                Entity ancestor = parent;
                boolean flag2 = false;
                // Walks up the refs[1] parent chain. The search stops at the first owner in
                // refs[0] whose type is not reachable from 82. It succeeds at the first owner that
                // still has a refs[6] tree. When nothing is found, the render target is released.
                for (; ancestor != null; ancestor = (Entity) ancestor.refs[1]) {
                    if (ancestor.refs[0] != null) {
                        Entity owner = (Entity) ancestor.refs[0];
                        if (!(owner instanceof Entity) || !isReachable(owner.type, (short) 82)) {
                            break;
                        }
                        if ((Entity) ((Entity) ancestor.refs[0]).refs[6] != null) {
                            flag2 = true;
                            break;
                        }
                    }
                }
                if (!flag2) {
                    releaseGraphicsTarget((Entity) parent.refs[10]);
                }
                break;

            case 225:
                SceneState animFrame = (SceneState) parent.refs[3];
                EntityTicker p = (EntityTicker) parent.refs[2];
                // len is 0 when the text data's first byte is nonzero. An empty text (first byte
                // zero) falls straight to the end of the case and draws nothing.
                int len = animFrame.data[0] != 0 ? 0 : 1;
                if (len == 0) {
                    if (p == null) {
                        break;
                    }
                    // The line-by-line path needs clipX set and more than one line. A single line,
                    // or an unset clipX, uses the one-shot draw further down.
                    if (parent.clipX != 0 && parent.shorts[0] > 1) {
                        // multi-line text: draw only the lines that fall inside the clip area
                        short[] lineStarts = (short[]) parent.refs[4];
                        short lineCount = parent.shorts[0];
                        short textX = parent.x;
                        short textY = parent.y;
                        short boxWidth = parent.w;
                        short boxHeight = parent.h;
                        short firstLine = parent.clipW;
                        byte align = (byte) parent.clipY;
                        short[] lineAligns = (short[]) parent.refs[5];
                        short style = parent.shorts[1];
                        if (p == null) {
                            return;
                        }
                        // The first visible line is spaced by the font's line height alone, while
                        // every later line also adds the blend-mode gap. Both values come from p.
                        int lineHeight = getFirstCount(p);
                        int firstLineHeight = lineHeight;
                        int totalLineHeight = lineHeight + CollisionBody.lineGap(p);
                        short drawX = (short) (textX + entity.shorts[0]);
                        short offsetTop = entity.shorts[1];
                        short drawY = (short) (textY + offsetTop);
                        boolean inBounds = drawX >= entity.clipX && (short) ((drawX + boxWidth) - 1) <= (short) ((entity.clipX + entity.clipW) - 1);
                        short areaTop = entity.clipY;
                        short areaBottom = (short) ((entity.clipY + entity.w) - 1);
                        short contentBottom = (short) ((drawY + boxHeight) - 1);
                        int overflow = areaTop - drawY;
                        int lineIdx = firstLine;
                        int startY = drawY;
                        // Lines scrolled above the clip top are skipped arithmetically. Example:
                        // lineHeight 10, gap 2 (totalLineHeight 12), drawY 0 and areaTop 25 give
                        // overflow 25. Since 25 > 10, lineIdx = firstLine + 1 + 15/12 = firstLine
                        // + 2 and skipped = 24.
                        if (overflow > 0) {
                            startY = drawY + overflow;
                            if (overflow > firstLineHeight) {
                                lineIdx = firstLine + 1 + (overflow - firstLineHeight) / totalLineHeight;
                                lineHeight = totalLineHeight;
                            }
                        }
                        // If the skip passes the last line, nothing is drawn and entity.height is
                        // left untouched.
                        if (lineIdx > lineCount - 1) {
                            return;
                        }
                        short endY = contentBottom;
                        if (contentBottom > areaBottom) {
                            endY = areaBottom;
                        }
                        int skipped = (lineIdx - firstLine) * totalLineHeight;
                        short curY = (short) (drawY - entity.shorts[1] + skipped);
                        int lineTopBound = startY - offsetTop;
                        int lineBottomBound = endY - offsetTop;
                        int currentLine = lineIdx;
                        int renderLineY = textY + skipped;
                        int nextRenderLineY = renderLineY + lineHeight;
                        do {
                            // height is 1 only for a line that lies wholly inside both the
                            // horizontal and vertical bounds; other lines are drawn with 0. It is
                            // reset to 0 after the loop.
                            entity.h = (short) ((inBounds && renderLineY >= lineTopBound && (nextRenderLineY - 1) <= lineBottomBound) ? 1 : 0);
                            int glyphCount = lineStarts[currentLine + 1] - lineStarts[currentLine];
                            EntityTicker.drawGlyphs(entity, animFrame, (short) (textX + CollisionBody.alignOffset(align, boxWidth, lineAligns[currentLine])), curY, lineStarts[currentLine], glyphCount, style, p);
                            curY += totalLineHeight;
                            currentLine++;
                            renderLineY = nextRenderLineY;
                            nextRenderLineY += totalLineHeight;
                        } while (currentLine < lineCount && renderLineY <= lineBottomBound);
                        entity.h = 0;
                        break;
                    }
                    short textX = parent.x;
                    short textY = parent.y;
                    short boxWidth = parent.w;
                    short boxHeight = parent.h;
                    byte mode = (byte) parent.clipY;
                    // In the one-shot path the whole text is drawn as a single run from offset 0.
                    // Only the first entry of the alignment table is used.
                    int drawWidth = MapCell.cStringLength(((SceneState) parent.refs[3]).data);
                    short[] lineAligns = (short[]) parent.refs[5];
                    short lineAlign = lineAligns[0];
                    short drawOffset = parent.shorts[1];
                    if (animFrame.data[0] == 0) {
                        break;
                    }
                    short screenX = (short) (textX + entity.shorts[0]);
                    short screenY = (short) (textY + entity.shorts[1]);
                    short areaLeft = entity.clipX;
                    short areaTop = entity.clipY;
                    short areaRight = entity.clipW;
                    short areaBottom = entity.w;
                    boolean fullyVisibleX = screenX >= areaLeft && (short) ((screenX + boxWidth) - 1) <= (short) ((areaLeft + areaRight) - 1);
                    boolean fullyVisibleY = screenY >= areaTop && (short) ((screenY + boxHeight) - 1) <= (short) ((areaTop + areaBottom) - 1);
                    // A fully visible box sets the height flag to 1 for the draw. A partly visible
                    // box is drawn with the flag as it stands. A box wholly outside the area is
                    // skipped, and the flag is not reset.
                    if (fullyVisibleX && fullyVisibleY) {
                        entity.h = 1;
                    } else {
                        boolean isVisible = (screenX + boxWidth) >= areaLeft && (screenY + boxHeight) >= areaTop && (areaLeft + areaRight) >= screenX && (areaTop + areaBottom) >= screenY;
                        if (!isVisible) {
                            break;
                        }
                    }
                    short offsetX = CollisionBody.alignOffset(mode, boxWidth, lineAlign);
                    // Glyphs are placed from the unshifted textX/textY plus the alignment offset;
                    // the context origin is applied inside drawGlyphs.
                    short offsetY = textX;
                    short lastY = textY;
                    EntityTicker.drawGlyphs(entity, animFrame, (short) (offsetY + offsetX), lastY, 0, drawWidth, drawOffset, p);
                    entity.h = 0;
                }
                break;

            case 108:
                short rectX = parent.x;
                short rectY = parent.y;
                short rectWidth = parent.w;
                short rectHeight = parent.h;
                short red = ((short[]) parent.refs[2])[0];
                short green = ((short[]) parent.refs[2])[1];
                short blue = ((short[]) parent.refs[2])[2];
                // Rectangles are filled only when the context entity is of type 137, since only
                // then is refs[11] used as the Graphics.
                if (entity.type != 137) {
                    break;
                }
                ((Graphics) entity.refs[11]).setColor(red, green, blue);
                // The fill is cut to the clip area. Example: rect at 5 with width 30 and clip from
                // 10 to 25 gives fillX=10, endX=min(35,25)=25 and fillWidth=15.
                short startX = (short) (rectX + entity.shorts[0]);
                short startY = (short) (rectY + entity.shorts[1]);
                short fillX = startX;
                short fillY = startY;
                int maxX = entity.clipX + entity.clipW;
                int endX = startX + rectWidth;
                int maxY = entity.clipY + entity.w;
                int endY = startY + rectHeight;
                if (entity.clipX > startX) {
                    fillX = entity.clipX;
                }
                if (entity.clipY > startY) {
                    fillY = entity.clipY;
                }
                if (maxX < endX) {
                    endX = maxX;
                }
                if (maxY < endY) {
                    endY = maxY;
                }
                short fillWidth = (short) (endX - fillX);
                short fillHeight = (short) (endY - fillY);
                // The clipped rectangle is passed to EntityTicker.clipGraphics and then filled with
                // the same values.
                EntityTicker.clipGraphics(fillX, fillY, fillWidth, fillHeight, entity);
                ((Graphics) entity.refs[11]).fillRect(fillX, fillY, fillWidth, fillHeight);
                break;

            default:
                // draw the children shifted by the scroll offset, clipped to the view if requested
                short scrollX = (short) (parent.x - parent.clipW);
                short scrollY = (short) (parent.y - parent.shorts[0]);
                EntityTicker.shiftOrigin(scrollX, scrollY, entity);
                // The view rectangle (scroll origin plus parent width and height) is intersected
                // with the current clip, which is first converted into the shifted coordinates.
                // Children are painted only when the intersection is non-empty, and the previous
                // clip is then restored.
                if (parent.clipX != 0) {
                    short clipLeft = (short) (entity.clipX - EntityTicker.contextOriginX(entity));
                    short clipTop = (short) (MapCell.getClipTop(entity) - EntityTicker.contextOriginY(entity));
                    short clipW = CollisionBody.clipAreaWidth(entity);
                    short clipH = entity.w;
                    short viewX = parent.clipW;
                    short left = viewX;
                    short viewY = parent.shorts[0];
                    short top = viewY;
                    short viewWidth = parent.w;
                    int clipRight = clipLeft + clipW;
                    int right = viewX + viewWidth;
                    int clipBottom = clipTop + clipH;
                    int bottom = viewY + parent.h;
                    if (clipLeft > viewX) {
                        left = clipLeft;
                    }
                    if (clipTop > viewY) {
                        top = clipTop;
                    }
                    if (clipRight < right) {
                        right = clipRight;
                    }
                    if (clipBottom < bottom) {
                        bottom = clipBottom;
                    }
                    short visibleWidth = (short) (right - left);
                    short visibleHeight = (short) (bottom - top);
                    if (visibleWidth > 0 && visibleHeight > 0) {
                        SceneState.clipTo(left, top, visibleWidth, visibleHeight, entity);
                        EntityTicker.paintChildren(entity, parent);
                        SceneState.clipTo(clipLeft, clipTop, clipW, clipH, entity);
                    }
                } else {
                    EntityTicker.paintChildren(entity, parent);
                }
                EntityTicker.shiftOrigin((short) -scrollX, (short) -scrollY, entity);
                break;
        }
    }

    /**
     * Applies a rotation of angleInDegrees about the axis held in values[1] of a temporary type-58
     * entity, multiplying it into the quaternion stored in targetEntity.refs[2]. The fields
     * cursor, base, count and bottom hold w, x, y and z in fixed point with 28 fractional bits, so
     * 1 << 28 stands for one.
     */
    public static void rotate(int angleInDegrees, Entity targetEntity) {
        Entity rotationParams = new Entity(58);
        rotationParams.values[0] = 0;
        rotationParams.values[1] = angleInDegrees;
        rotationParams.values[2] = 0;

        CollisionBody quaternion = (CollisionBody) targetEntity.refs[2];

        int qw, qx, qy, qz;
        int length = EntityTicker.getLength(rotationParams);

        // Rotation vectors whose length is below 10 become the identity quaternion, which leaves
        // the stored orientation unchanged apart from renormalising.
        if (length < 10) { // Return identity quaternion for very small angles
            qw = 1 << 28; qx = qy = qz = 0;
        } else {
            // Convert the fixed-point rotation vector to a quaternion
            int angle = length >> 1;
            int sinAngle = CollisionBody.sine(16, angle);

            qw = fixedCosine(16, angle) << 12;
            qx = (int)((long)(int)(((long)rotationParams.values[0] << 16) / length) * sinAngle >> 16) << 12;
            qy = (int)((long)(int)(((long)rotationParams.values[1] << 16) / length) * sinAngle >> 16) << 12;
            qz = (int)((long)(int)(((long)rotationParams.values[2] << 16) / length) * sinAngle >> 16) << 12;
        }

        // Quaternion multiplication
        int newW = (int)((long)quaternion.w * qw >> 28) -
                (int)((long)quaternion.x * qx >> 28) -
                (int)((long)quaternion.y * qy >> 28) -
                (int)((long)quaternion.z * qz >> 28);
        int newX = (int)((long)quaternion.x * qw >> 28) +
                (int)((long)quaternion.w * qx >> 28) +
                (int)((long)quaternion.z * qy >> 28) -
                (int)((long)quaternion.y * qz >> 28);
        int newY = (int)((long)quaternion.y * qw >> 28) +
                (int)((long)quaternion.w * qy >> 28) -
                (int)((long)quaternion.z * qx >> 28) +
                (int)((long)quaternion.x * qz >> 28);
        int newZ = (int)((long)quaternion.z * qw >> 28) +
                (int)((long)quaternion.w * qz >> 28) +
                (int)((long)quaternion.y * qx >> 28) -
                (int)((long)quaternion.x * qy >> 28);

        quaternion.w = newW;
        quaternion.x = newX;
        quaternion.y = newY;
        quaternion.z = newZ;

        // Normalize quaternion
        newW = quaternion.x;
        newX = quaternion.y;
        newY = quaternion.z;
        newZ = quaternion.w;
        int lengthSquared = (int)((long)newW * newW >> 28) +
                (int)((long)newX * newX >> 28) +
                (int)((long)newY * newY >> 28) +
                (int)((long)newZ * newZ >> 28);
        // magnitude is derived from the 28-bit squared length through EntityTicker.fixedRoot and
        // scales all four components alike. If fixedRoot returns zero, this division throws
        // ArithmeticException.
        int magnitude = (int)(4611686018427387904L / EntityTicker.fixedRoot(28, lengthSquared) >> 6);

        quaternion.w = (int)((long)quaternion.w * magnitude >> 28);
        quaternion.x = (int)((long)quaternion.x * magnitude >> 28);
        quaternion.y = (int)((long)quaternion.y * magnitude >> 28);
        quaternion.z = (int)((long)quaternion.z * magnitude >> 28);

        // Marks the target dirty so later code can pick up the changed orientation.
        targetEntity.dirty = 1;
    }

    /**
     * Turns a camera about the vertical axis by angle (16.16 radians), as rotate.
     */
    public static void turnYaw(int angle, Entity camera) {
        rotate(angle, camera);
    }

    /**
     * Handles one key code for entity and returns whether it was taken. Most cases still pass the
     * key to SceneState.checkMask, so an entity-specific action runs in addition to the common
     * handling rather than instead of it.
     */
    public static boolean handleKey(int key, Entity entity) {
        boolean flag = false;
        switch (entity.type) {
            case 126:
                // Key -9 with values[5] in 10..12 sets values[9] to 13. With any other values[5]
                // except -1, and only when x is nonzero, it dispatches the entry at that index of
                // refs[10].
                if (-9 == key) {
                    if (entity.values[5] < 10 || entity.values[5] > 12) {
                        if (-1 != entity.values[5]) if (entity.x != 0) {
                            CollisionBody.runStateStep(((Entity[]) entity.refs[10])[entity.values[5]]);
                        }
                    } else {
                        entity.values[9] = 13;
                    }
                }
                flag = SceneState.checkMask(key);
                break;

            case 92:
                flag = SceneState.checkMask(key);
                // Keys -83 and -84 are checked as usual, but the result returned is that of
                // checking -106.
                if (key == -83 || key == -84) {
                    flag = SceneState.checkMask(-106);
                }
                break;

            case 43:
                boolean accepted = false;
                Entity entity2 = (Entity) MapCell.getSubEntity(5, (Entity) entity.refs[2]);
                Entity entity4 = (Entity) MapCell.getSubEntity(6, (Entity) entity.refs[2]);
                // Key 0, and any key other than -79 or the two key bytes stored in sub-entities 5
                // and 6, takes the common path. A matching key instead copies the selected entry's
                // state into the root's shared scene state.
                if (key == 0 || key != -79 && key != (byte) entity2.shorts[4] && key != (byte) entity4.shorts[4]) {
                    accepted = SceneState.checkMask(key);
                } else {
                    SceneState p2 = (SceneState) ((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[15]).refs[1];
                    SceneState.copyInto((SceneState) ((Entity[]) entity.refs[19])[((Entity) entity.refs[18]).values[2]].refs[1], p2);
                    Entity table = (Entity) MapCell.getSubEntity(4, (Entity) entity.refs[2]);
                    // The selected slot's key byte is forwarded only when sub-entity 4 has
                    // values[1] > 0; otherwise the case returns false.
                    if (table.values[1] > 0) {
                        accepted = SceneState.checkMask((byte) EntityTicker.getSlotEntry(table.values[2], table).shorts[4]);
                    }
                }
                return accepted;

            case 121:
                boolean flag2 = true;
                switch (key) {
                    // Key -31 handles the object type chosen in slot 0 and returns true without
                    // calling checkMask.
                    case -31:
                        EntityTicker.handleObjectType((short) EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(0, (Entity) entity.refs[18])).values[2], entity);
                        break;
                    default:
                        flag2 = SceneState.checkMask(key);
                        break;
                }
                return flag2;

            case 195:
                // Key 0 restores the texture before the usual check.
                if (key == 0) {
                    EntityTicker.restoreTexture(entity);
                }
                flag = SceneState.checkMask(key);
                break;

            case 103:
                // Texture 122 plus the current map type is applied, and the cell is set up, before
                // any key is examined. Keys 6 through 17 are accepted only when setup succeeded,
                // and they skip setActive.
                int currentMapType = ((Entity) entity.refs[18]).values[2];
                EntityTicker.applyTexture(122 + currentMapType, entity);
                Entity collisionRoot = (Entity) CollisionBody.getRoot().refs[2];
                boolean setupSuccess = SceneState.setupCell(currentMapType, 3, 12, SceneState.loadCount, collisionRoot);
                if (6 <= key && key <= 17) {
                    flag = setupSuccess ? SceneState.checkMask(key) : false;
                    return flag;
                }
                SceneState.setActive(setupSuccess, (Entity) entity.refs[4]);
                flag = SceneState.checkMask(key);
                break;

            case 33:
                flag = SceneState.checkMask(key);
                // Only when checkMask rejects a key in -128..-114 is its code stored in this
                // entity's height and the root's refs[19] entity marked dirty. The result then
                // comes from checking -106.
                if (!flag && key <= -114 && key >= -128) {
                    Entity hubEntry = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[19];
                    entity.h = CollisionBody.toCode(key);
                    hubEntry.dirty = 1;
                    flag = SceneState.checkMask(-106);
                }
                break;

            case 232:
                // The case returns true for every key except those in the default branch, which
                // return checkMask's answer.
                flag = true;
                Entity collRoot = (Entity) CollisionBody.getRoot().refs[2];
                Entity targetCollEntity = EntityTicker.getChildAt(3, EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(0, (Entity) entity.refs[18])));
                // When x is set, preset 12 is reapplied before the key is handled. It is enabled
                // only in mode 0 when the stored value is non-empty and differs from the default
                // built by MapCell.fromString.
                if (entity.x != 0) {
                    if (((Entity) entity.refs[18]).values[2] == 0) {
                        SceneState sceneState = new SceneState((SceneState) ((Entity) targetCollEntity.refs[7]).refs[3]);
                        SceneState defaultValue = new SceneState(MapCell.fromString("..."));
                        // preset is enabled when the current value is set and differs from the default
                        boolean changed = sceneState.data[0] != 0 && !EntityTicker.equalsBytes(defaultValue, sceneState);
                        CollisionBody.applyPreset(changed, 12, entity);
                    } else {
                        CollisionBody.applyPreset(false, 12, entity);
                    }
                }
                switch (key) {
                    case -97:
                        Entity collRoot_s = (Entity) CollisionBody.getRoot().refs[2];
                        Entity collEntity = (Entity) collRoot_s.refs[2];
                        ((int[]) collEntity.refs[0])[0] = ((int[]) ((Entity) entity.refs[25]).refs[0])[0];
                        ((int[]) collEntity.refs[0])[1] = ((int[]) ((Entity) entity.refs[25]).refs[0])[1];
                        ((int[]) collEntity.refs[0])[2] = ((int[]) ((Entity) entity.refs[25]).refs[0])[2];
                        CollisionBody.applyLook(collRoot_s);
                        SceneState.checkMask(-97);
                        break;
                    case -34:
                        CollisionBody.updateColor(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -33:
                        SceneState.updateBounds(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -32:
                        EntityTicker.syncColorTable(entity);
                        CollisionBody.applyLook(collRoot);
                        break;
                    case -31:
                        EntityTicker.handleObjectType(EntityTicker.getChildAt(1, EntityTicker.getSlotEntry(1, (Entity) entity.refs[18])).values[2], entity);
                        break;
                    case -30:
                        // Key -30 with x clear only checks -97. With x set, an empty scene state
                        // re-enters with -67; otherwise the state is copied into the collision
                        // root, which is marked dirty, and the handler re-enters with -43. Results
                        // of the re-entrant calls are dropped, so true is returned.
                        if (entity.x != 0) {
                            SceneState colScene = (SceneState) ((Entity) targetCollEntity.refs[7]).refs[3];
                            if (colScene.data[0] == 0) {
                                handleKey(-67, entity);
                                break;
                            } else {
                                SceneState.copyInto(colScene, (SceneState) collRoot.refs[3]);
                                collRoot.dirty = 1;
                                handleKey(-43, entity);
                            }
                        } else {
                            SceneState.checkMask(-97);
                            break;
                        }
                        break;
                    default:
                        flag = SceneState.checkMask(key);
                        break;
                }
                return flag;

            case 172:
                int mappedKey;
                boolean startsPlayer;
                mappedKey = key;
                startsPlayer = false;
                // Keys -82, -92, -55, -58 and -61 are replaced by the bytes stored at indices 4 to
                // 8 of this entity before checkMask sees them. Example: if byte 4 is -83 and play
                // is not paused, key -82 is checked as -83 and then starts the player.
                if (key == -82) {
                    mappedKey = SceneState.readByteAt(4, entity);
                    startsPlayer = mappedKey == -83 && !EntityTicker.isPaused();
                }
                boolean shouldPause = false;
                if (key == -92) {
                    mappedKey = SceneState.readByteAt(5, entity);
                    // A remapped -93 triggers MapCell.vibrate(700) after the mask check,
                    // unless the current entry is flagged.
                    shouldPause = mappedKey == -93 && !CollisionBody.isCurrentFlagged();
                }
                if (key == -55) {
                    mappedKey = SceneState.readByteAt(6, entity);
                }
                if (key == -58) {
                    mappedKey = SceneState.readByteAt(7, entity);
                }
                if (key == -61) {
                    mappedKey = SceneState.readByteAt(8, entity);
                }
                flag = SceneState.checkMask(mappedKey);
                Entity entity7 = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[13];
                if (startsPlayer) {
                    MapCell.startPlayer(3, false, entity7);
                }
                if (shouldPause) {
                    MapCell.vibrate(700);
                }
                break;

            default:
                flag = SceneState.checkMask(key);
                break;
        }
        return flag;
    }

  /**
   * Each case pairs a cell speed with the enabled entity type it needs. A match increments
   * values[0], and an unlisted speed zeroes status. For example, typeCode 70 with speed 3 and
   * enabled.typeCode 4 adds one to values[0].
   */
  public static void checkCondition(
    MapCell node, Entity skinnedState) {

    boolean flag = false;

    switch (skinnedState.typeCode) {
      case 70:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.speed == 2);
            break;
          case 2:
            flag = (node.enabled.speed == 3);
            break;
          case 3:
            flag = (node.enabled.speed == 4);
            break;
          case 4:
            flag = (node.enabled.speed == 5);
            break;
          case 5:
            flag = node.enabled.speed == 0;
            break;
          case 6:
            flag = node.enabled.speed == 1;
            break;
          // A speed this table does not list zeroes status. A listed speed with the wrong enabled
          // type leaves status unchanged and adds nothing.
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      case 76:
        if (node.speed == 1) {
          flag = (node.enabled.speed == 5);
        } else if (node.speed == 2) {
          flag = (node.enabled.speed == 3);
        } else {
          skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      case 123: {
        // node.speed is used directly as the index into the boolean array in refs[0], so it must
        // lie within that array's bounds.
        int slot = node.speed;
        ((boolean[]) skinnedState.refs[0])[slot] = true;
        // values[2] counts every cell seen, including slot 0. Slot 0 is only marked and counted;
        // the scoring and resolution below are skipped for it.
        skinnedState.values[2] = skinnedState.values[2] + 1;
        int mode = SceneState.getLevel((Entity) skinnedState.refs[2]);
        if (slot != 0) {
          if ((mode == 0 || mode == 1) && SceneState.canAccept(slot, skinnedState)
              || mode == 2 && CollisionBody.checkReached(skinnedState)) {
            skinnedState.values[11] = skinnedState.values[11] + 1;
          }
          // resolved is decided once, on the first non-zero slot while it is still 0. In modes 0
          // and 1 it depends on the slot's group; in mode 2 it is always set to 1.
          if (skinnedState.resolved == 0) {
            if (mode != 0 && mode != 1) {
              if (mode == 2) {
                skinnedState.resolved = 1;
              }
            } else {
              int target = ((Entity) EntityTicker.getPrimaryEntity(
                  (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]).refs[3]).values[0];
              // A target of -1 accepts any slot. Otherwise the slot must belong to the same group
              // as the target.
              if (target == -1) {
                skinnedState.resolved = 1;
              } else {
                skinnedState.resolved = (short) (EntityTicker.ballGroup(slot) == target ? 1 : 0);
              }
            }
          }
        }
        // forward the same cell to the chained state, if any
        if (skinnedState.refs[3] != null) {
          // Recursion follows refs[3] until it is null, so the chain must not loop back on itself.
          checkCondition(node, (Entity) skinnedState.refs[3]);
        }
        return;
      }
      case 139:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.speed == 4);
            break;
          case 2:
            flag = (node.enabled.speed == 0);
            break;
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      case 185:
        switch (node.speed) {
          case 4:
            flag = (node.enabled.speed == 3);
            break;
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      case 79:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.speed == 1);
            break;
          case 2:
            flag = (node.enabled.speed == 3);
            break;
          case 3:
            flag = (node.enabled.speed == 0);
            break;
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      // Unlike the switch-based cases, 226 and 6 zero status whenever there is no match, even for
      // a listed speed with the wrong enabled type.
      case 226:
        if (node.speed == 1) {
          flag = (node.enabled.speed == 5);
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        } else {
          skinnedState.status = 0;
        }
        return;
      case 15:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.speed == 2);
            break;
          case 2:
            flag = (node.enabled.speed == 3);
            break;
          case 3:
            flag = (node.enabled.speed == 2);
            break;
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
      case 6:
        if (node.speed == 1) {
          flag = (node.enabled.speed == 3);
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        } else {
          skinnedState.status = 0;
        }
        return;
      case 196:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.speed == 2);
            break;
          case 2:
            flag = (node.enabled.speed == 3);
            break;
          default:
            skinnedState.status = 0;
        }
        if (flag) {
          skinnedState.values[0] = skinnedState.values[0] + 1;
        }
        return;
    }
    // Type codes with no table land here: any non-zero speed counts, and speed 0 clears status.
    if (node.speed == 0) {
      skinnedState.status = 0;
    } else {
      skinnedState.values[0] = skinnedState.values[0] + 1;
    }
    return;
  }

  /**
   * values[5] is the index of the current entity in the refs[10] array, and values[7] is a queued
   * next index, with -1 meaning none.
   */
  public static void runQueuedActions(Entity gameplayScope) {
    // The current entity's opcode is dispatched on every call, whether or not a switch is queued.
    if (MapCell.hasPendingAction(gameplayScope)) {
      CollisionBody.runStateStep(((Entity[]) gameplayScope.refs[10])[gameplayScope.values[5]]);
    }
    if (gameplayScope.values[7] != -1) {
      int i2 = gameplayScope.values[5];
      int j2 = gameplayScope.values[7];
      // Both indices are cleared before the exit work runs. Any handler reading values[5] here
      // sees -1, and the recursive call at the end stops unless dispatch queues another switch.
      gameplayScope.values[5] = -1;
      gameplayScope.values[7] = -1;
      Entity entity2 = ((Entity[]) gameplayScope.refs[10])[i2];
      // Exit work for the entity being left, chosen by its type code. Unlisted codes do nothing.
      switch (entity2.typeCode) {
        default:
          break;

        case 253:
          MapCell.setToggle((short) 29, false, (Entity) entity2.refs[1]);
          SceneState.setEnabled(false);
          break;

        case 183:
          setAllChannels(true, (Entity) entity2.refs[1]);
          break;

        case 178:
          if (SceneState.isHidden(entity2)) {
            MapCell.removeAnimations((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[5]);

            SceneState.setEnabled(false);
            Entity entity3 = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0];
            if (entity3.values[0] != -1) {
              MapCell.releaseSlot(entity3.values[0], entity3);
              MapCell.releaseSlot(sideMode(), entity3);
            }
          }
          break;

        case 184:
          // values[3] is scaled by ten and dropped to an integer. For example, 52429 gives 524290
          // >> 16 = 8, which is above 7 and triggers vibrate when the object is not complete.
          int l1 = ((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]).values[3] * 10 >> 16;

          if ((!isComplete((Entity) ((Entity) entity2.refs[2]).refs[3]) && (l1 > 7)))
            MapCell.vibrate(500);

          Entity entity4 = (Entity) SceneState.getRoot().refs[9];
          Entity entity5 = (Entity) entity4.refs[0];
          Entity record = ((Entity[]) entity5.refs[2])[0];
          int level = MapCell.getCurrentValue((Entity) entity2.refs[3]);
          // The level is only ever raised here, never lowered.
          if (record.values[2] < level)
            EntityTicker.setRecordLevel(level, record);

          break;

        case 250:
          setAllChannels(true, (Entity) entity2.refs[1]);
          if (j2 == 5)
            EntityTicker.clearFlags((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]);
          entity2.values[0] = -1;
          break;

        case 114:
          MapCell.rollTrayBalls(0, (Entity) ((Entity) entity2.refs[2]).refs[2]);

          setVisible(false, (Entity) ((Entity) ((Entity) entity2.refs[0]).refs[8]).refs[3]);
          entity2.values[1] = -1;

          Entity hub = (Entity) SceneState.getRoot().refs[9];
          Entity modes = (Entity) hub.refs[0];
          MapCell.releaseSlot(3, modes);
          MapCell.releaseSlot(14, modes);

          Entity ps = (Entity) ((Entity) entity2.refs[0]).refs[18];
          EntityTicker.resetNode(ps);

          break;

        case 141:
          Entity vis = (Entity) entity2.refs[2];
          Entity primParent = (Entity) vis.refs[6];
          int maskBits = EntityTicker.getMaskBits(primParent);
          // Either mask bit 2 or bit 3 is enough to set flagC before the view is flushed.
          if ((maskBits & 0xc) != 0) {
            vis.flagC = 1;
          }
          EntityTicker.flushView(vis);

          SceneState.setSlot(primParent.values[5], vis);
          SceneState.writeInt(0, (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0]);

          entity2.status = 0;
          break;

        case 164:
          Entity actorHolder = (Entity) ((Entity) entity2.refs[2]).refs[3];

          MapCell.clearHud((Entity) entity2.refs[1]);

          if (!isComplete(actorHolder)) {
            MapCell.setDisabled(false, (Entity) entity2.refs[1]);
          }
          break;

        case 41:
          if (j2 == 6)
            MapCell.releaseHandle((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]);
          setAllChannels(true, (Entity) entity2.refs[1]);
          entity2.status = 0;
          break;
      }

      // From here the switch completes: the counter takes the new index, and values[5] becomes j2.
      CollisionBody.setCounter(j2, (Entity) gameplayScope.refs[14]);

      gameplayScope.values[5] = j2;

      // values[9] is dropped to -1 when it names the entity just entered.
      if (gameplayScope.values[9] == gameplayScope.values[5])
        gameplayScope.values[9] = -1;

      // The new entity receives the index it was entered from.
      enterState(i2, ((Entity[]) gameplayScope.refs[10])[gameplayScope.values[5]]);

      // Repeats the whole pass so that a switch queued during dispatch is handled at once.
      runQueuedActions(gameplayScope);
    }
  }

  // Rotates the vector (i, j, k) by the quaternion, working in fixed point with l fraction bits
  public static void transformPoint(
    Entity node, int i, int j, int k, int l, CollisionBody animationData) {
    // Quaternion components are stored with 28 fraction bits and are shifted down to l bits. For
    // example, with l = 16 the shift is 12, so 1 << 28 becomes 1 << 16.
    int shift = 28 - l;
    int l1 = animationData.w >> shift, i3 = animationData.x >> shift;
    int k3 = animationData.y >> shift, i4 = animationData.z >> shift;
    // First product: the quaternion times the pure vector. k4 holds the negated dot product, and
    // l4, i5 and j5 hold the vector part.
    int k4 = -((int) (((long) i3 * i) >> l) + (int) ((long) k3 * j >> l) + (int) ((long) i4 * k >> l));
    int l4 = (int) ((long) l1 * i >> l) + (int) ((long) k3 * k >> l) - (int) ((long) i4 * j >> l);
    int i5 = (int) ((long) l1 * j >> l) - (int) ((long) i3 * k >> l) + (int) ((long) i4 * i >> l);
    int j5 = (int) ((long) l1 * k >> l) + (int) ((long) i3 * j >> l) - (int) ((long) k3 * i >> l);

    // Second product: that result times the conjugate, giving the rotated x, y and z. Each term is
    // widened to long before the multiply and shifted back by l.
    node.values[0] = (int) ((long) l4 * l1 >> l) - (int) ((long) k4 * i3 >> l) - (int) ((long) i5 * i4 >> l) + (int) ((long) j5 * k3 >> l);
    node.values[1] = (int) ((long) i5 * l1 >> l) - (int) ((long) k4 * k3 >> l) + (int) ((long) l4 * i4 >> l) - (int) ((long) j5 * i3 >> l);
    node.values[2] = (int) ((long) j5 * l1 >> l) - (int) ((long) k4 * i4 >> l) - (int) ((long) l4 * k3 >> l) + (int) ((long) i5 * i3 >> l);
  }

  /** Rotates the vector (i, j, k) by the quaternion into node, as transformPoint. */
  public static void rotateVector(Entity node, int i, int j, int k, int l, CollisionBody rotation) {
    transformPoint(node, i, j, k, l, rotation);
  }

  // Multiplies two 4.28 fixed-point quaternions and normalizes the result
  public static void multiplyQuaternions(
    CollisionBody animationData, CollisionBody animationData2, CollisionBody animationData3) {
    int l = 28;
    // The second operand's components are cached in locals, so the result may be the same object
    // as animationData2. It must not be the same object as animationData3, whose fields are read
    // while the result is being written.
    int i1 = animationData2.w, j1 = animationData2.x;
    int k1 = animationData2.y, l1 = animationData2.z;
    animationData.w = (int) ((long) animationData3.w * i1 >> l) - ((int) ((long) animationData3.x * j1 >> l) + (int) ((long) animationData3.y * k1 >> l) + (int) ((long) animationData3.z * l1 >> l));
    animationData.x = (int) ((long) animationData3.w * j1 >> l) + (int) ((long) animationData3.x * i1 >> l) + (int) ((long) animationData3.y * l1 >> l) - (int) ((long) animationData3.z * k1 >> l);
    animationData.y = (int) ((long) animationData3.w * k1 >> l) + (int) ((long) animationData3.y * i1 >> l) - (int) ((long) animationData3.x * l1 >> l) + (int) ((long) animationData3.z * j1 >> l);
    animationData.z = (int) ((long) animationData3.w * l1 >> l) + (int) ((long) animationData3.z * i1 >> l) + (int) ((long) animationData3.x * k1 >> l) - (int) ((long) animationData3.y * j1 >> l);
    i1 = animationData.x;
    j1 = animationData.y;
    k1 = animationData.z;
    l1 = animationData.w;
    // Sum of the squared components, still with 28 fraction bits.
    i1 = (int) ((long) i1 * i1 >> l) + (int) ((long) j1 * j1 >> l) + (int) ((long) k1 * k1 >> l) + (int) ((long) l1 * l1 >> l);
    // 4611686018427387904 is 2^62. The scale factor is 2^62 divided by the value from
    // isqrtShifted, shifted down by 6. It then multiplies every component with 28 fraction bits.
    l1 = (int) (4611686018427387904L / EntityTicker.isqrtShifted(28, i1) >> 6);
    animationData.w = (int) ((long) animationData.w * l1 >> 28);
    animationData.x = (int) ((long) animationData.x * l1 >> 28);
    animationData.y = (int) ((long) animationData.y * l1 >> 28);
    animationData.z = (int) ((long) animationData.z * l1 >> 28);
  }

  // Turns the camera towards the nearest eligible cell
  public static void aimAtTarget(Entity cameraRoot) {
    // Index 0 of the primary's cell array supplies the reference position, which is why the scan
    // below stops before it.
    Entity primary = EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]);
    Entity scopeRef = ((Entity) primary.refs[6]);
    Entity parts = ((Entity) primary.refs[5]);
    Entity targetParts = parts;
    MapCell primaryNode = ((MapCell[]) parts.refs[0])[0];
    int px = primaryNode.posX;
    int pz = primaryNode.offsetX;

    MapCell bestNode = null;
    int bestDist = Integer.MAX_VALUE;
    // The scan runs downward. Because the comparison is strict, ties keep the higher index. A cell
    // qualifies only if its low five attribute bits are non-zero and the scope accepts its index.
    for (int i = scopeRef.values[6] - 1; i > 0; i--) {
      MapCell n = ((MapCell[]) targetParts.refs[0])[i];
      if ((n.attributes & 0x1F) != 0 && SceneState.canAccept(i, scopeRef)) {
        int dx = px - n.posX;
        int dz = pz - n.offsetX;
        // Squared distance with 16 fraction bits. For example, dx = 131072 (2.0) gives 131072 *
        // 131072 >> 16 = 262144, which is 4.0.
        int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16);
        if (dist < bestDist) {
          bestDist = dist;
          bestNode = n;
        }
      }
    }
    if (bestNode != null) {
      Entity primary2 = EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]);
      Entity scopeRef3 = ((Entity) primary2.refs[5]);
      int cx = ((MapCell[]) scopeRef3.refs[0])[0].posX;
      int cz = ((MapCell[]) scopeRef3.refs[0])[0].offsetX;
      int dx2 = cx - bestNode.posX;
      int dz2 = cz - bestNode.offsetX;

      // The offset points from the chosen cell to the primary, and its x and z are written into
      // the camera vector used for the magnitude.
      int ax = dx2;
      int az = dz2;

      ((Entity) cameraRoot.refs[1]).values[0] = ax;
      ((Entity) cameraRoot.refs[1]).values[2] = az;

      int magF = EntityTicker.vectorLength((Entity) cameraRoot.refs[1]);
      // The first term is always zero, so horiz equals az.
      int horiz = (int) ((long) (0 << 16) * ax >> 16) + (int) ((long) (65536) * az >> 16);

      if (magF != 0) {
        // horiz is divided by magF with 16 fraction bits. If magF is zero, the division is skipped
        // and the camera is left unchanged.
        int angleF = (int) (((long) horiz << 16) / magF);
        int unsignedAngle = CollisionBody.arcCosine(angleF);

        // arcCosine yields an unsigned angle, so the sign of the x offset picks the side to turn
        // toward.
        int finalAngle = dx2 >= 0 ? unsignedAngle : -unsignedAngle;

        Entity cameraRotation = (Entity) cameraRoot.refs[0];
        // The new rotation's components are copied into the existing CollisionBody held by the
        // camera, and status 1 marks that rotation as set.
        CollisionBody yawRotation = new CollisionBody(EntityTicker.yawAxis(16), finalAngle, 16);
        CollisionBody rotation = (CollisionBody) cameraRotation.refs[2];
        rotation.w = yawRotation.w;
        rotation.x = yawRotation.x;
        rotation.y = yawRotation.y;
        rotation.z = yawRotation.z;
        cameraRotation.status = 1;
      }
    }
  }

  // Fixed-point arctangent with i fraction bits; values above one use atan(x) = pi/2 - atan(1/x)
  private static int arctanFixed(int i, int j) {
    // k is 1.0 with i fraction bits. Every constant below is given at 16 fraction bits and shifted
    // to match i.
    int k = 1 << i;
    int l;
    if (i == 16)
      l = 205887;
    else if (i < 16)
      l = 205887 >> 16 - i;
    else
      l = 205887 << i - 16;

    // Inputs above 1.0 in magnitude are folded through the reciprocal, so the series only ever
    // sees values up to 1.0.
    if ((j < 0 ? -j : j) > k) {
      if (j < 0) {
        // 2^62 / j >> (62 - 2i) equals 2^(2i) / j, which is 1/x with i fraction bits. For example,
        // with i = 16 and j = 131072 (2.0), 2^62 / 2^17 = 2^45, and 2^45 >> 30 = 32768 (0.5). The
        // shift requires i to be at most 31.
        return -(l >> 1) - arctanFixed(i, (int) (4611686018427387904L / j >> 62 - 2 * i));
      } else {
        return (l >> 1) - arctanFixed(i, (int) (4611686018427387904L / j >> 62 - 2 * i));
      }
    } else {
      // l1 is x squared. The series is evaluated in Horner form in x squared, with alternating
      // signs.
      int l1 = (int) ((long) j * j >> i);
      int k1;
      if (i == 16)
        k1 = 1365;
      else if (i < 16)
        k1 = 1365 >> 16 - i;
      else
        k1 = 1365 << i - 16;
      int i2 = (int) ((long) k1 * l1 >> i);
      int l2;
      if (i == 16)
        l2 = 5579;
      else if (i < 16)
        l2 = 5579 >> 16 - i;
      else
        l2 = 5579 << i - 16;
      int j2 = (int) ((long) (i2 - l2) * l1 >> i);
      int k3;
      if (i == 16)
        k3 = 11805;
      else if (i < 16)
        k3 = 11805 >> 16 - i;
      else
        k3 = 11805 << i - 16;
      int l3 = (int) ((long) (j2 + k3) * l1 >> i);
      int k4;
      if (i == 16)
        k4 = 21646;
      else if (i < 16)
        k4 = 21646 >> 16 - i;
      else
        k4 = 21646 << i - 16;
      int l4 = (int) ((long) (l3 - k4) * l1 >> i);
      int j5;
      if (i == 16)
        j5 = 65527;
      else if (i < 16)
        j5 = 65527 >> 16 - i;
      else
        j5 = 65527 << i - 16;
      // The final factor x makes the result odd, so arctanFixed(i, -j) equals -arctanFixed(i, j).
      int i1 = (int) ((long) (l4 + j5) * j >> i);
      return i1;
    }
  }

  public static void initRenderState(Entity node, Entity simple) {
    // status, flagA and flagB all take the same isSet result. flagA then picks which record setup
    // below runs.
    simple.status = (short) (SceneState.isSet(node) ? 1 : 0);
    simple.flagA = (short) (SceneState.isSet(node) ? 1 : 0);
    simple.flagB = (short) (SceneState.isSet(node) ? 1 : 0);

    // Children are looked up by type codes 23, 24 and 30 and stored in refs[6], refs[4] and
    // refs[1]. The texture fix below needs both refs[6] and refs[1].
    Entity appearance = (Entity) EntityTicker.readChild((byte) 23, false, false, node);

    simple.refs[6] = appearance;

    Entity animationData = (Entity) EntityTicker.readChild((byte) 24, false, false, node);

    simple.refs[4] = animationData;

    Entity material = (Entity) EntityTicker.readChild((byte) 30, false, false, node);

    simple.refs[1] = material;

    if (simple.refs[6] != null && simple.refs[1] != null) {
      // Only texture unit 0 is checked. setTexture is called when the appearance has a texture but
      // the vertex buffer has no coordinates for it.
      for (int tc = 0; tc < 1; tc++) {
        VertexArray tcoords = ((VertexBuffer) ((Entity) simple.refs[6]).refs[0]).getTexCoords(tc, null);
        Texture2D _tex = CollisionBody.getAppearance((Entity) simple.refs[1]).getTexture(tc);
        if (tcoords == null && _tex != null) {
          setTexture(tc, (Entity) null, (Entity) simple.refs[1]);
        }
      }
    }

    if (simple.flagA != 0) {
      // refs[2] gets two records seeded with opposite extremes, 0x7fffffff and 0x80000001. The
      // node's record is applied to the second, then the first, then refs[3].
      int vt[] = new int[]{0x7fffffff, 0x7fffffff, 0x7fffffff, 58};
      int vt2[] = new int[]{0x80000001, 0x80000001, 0x80000001, 58};
      simple.refs[2] = new Entity(new Entity(vt[0], vt[1], vt[2], vt[3]), new Entity(vt2[0], vt2[1], vt2[2], vt2[3]), 45);
      MapCell.applyRecord(node, (Entity) ((Entity) simple.refs[2]).refs[1]);
      MapCell.applyRecord(node, (Entity) ((Entity) simple.refs[2]).refs[0]);
      MapCell.applyRecord(node, (Entity) simple.refs[3]);
    } else {
      // Without flagA, refs[5] is built instead. Its inner record copies refs[3] after the node's
      // record has been applied, and it then takes the node's counter as its scale.
      int txID = 106;
      simple.refs[5] = new Entity(txID);

      MapCell.applyRecord(node, (Entity) simple.refs[3]);
      int scale = CollisionBody.readFloatFixed(node);
      CollisionBody.copyValueRecord((Entity) simple.refs[3], (Entity) ((Entity) simple.refs[5]).refs[0]);
      EntityTicker.setScale(scale, (Entity) simple.refs[5]);
    }
    simple.flagC = (short) (SceneState.isSet(node) ? 1 : 0);
    if (simple.flagC != 0) {
      simple.flagC = 1;
      Entity appearance2 = (Entity) simple.refs[1];
      int i;
      // M3G reports numTextureUnits as an Integer in the Graphics3D properties table.
      int textureUnits = ((Integer) Graphics3D.getProperties().get("numTextureUnits")).intValue();
      int textureCount = 0;
      // Textures are counted on the Appearance stored directly in refs[5] of appearance2.
      for (i = 0; i < textureUnits; i++)
        if (((Appearance) appearance2.refs[5]).getTexture(i) != null)
          textureCount++;

      Material m3gMaterial = CollisionBody.getAppearance(appearance2).getMaterial();
      if (m3gMaterial == null) {
        m3gMaterial = new Material();
        CollisionBody.getAppearance(appearance2).setMaterial(m3gMaterial);
      }
      // 1024 and 2048 are the M3G ambient and diffuse colour targets. Ambient gets white with zero
      // alpha, and diffuse gets opaque white.
      m3gMaterial.setColor(1024, 16777215);
      m3gMaterial.setColor(2048, -1);

      int modulate = 227;
      // Only the first textureCount units are visited, so a texture sitting after an
      // empty unit is not switched to modulate, which is blending mode 227.
      for (i = 0; i < textureCount; i++)
        if (CollisionBody.getAppearance(appearance2).getTexture(i) != null) {
          CollisionBody.getAppearance(appearance2).getTexture(i).setBlending(modulate);
        }
      // M3G renders a node only for cameras and lights whose scope shares a bit with it. Scope 2
      // limits these nodes to those with bit 1 set.
      for (i = 0; i < ((Vector) simple.refs[0]).size(); i++) {
        ((Node) ((Vector) simple.refs[0]).elementAt(i)).setScope(2);
      }
    }
  }

	/**
	 * Recursively builds the M3G node for an entity and returns it, or null for type 148 or when
	 * nothing could be built. Every node made is also added to the entity's slots[0] Vector, so
	 * setVisible can later toggle exactly the nodes created here. Types 107, 74 and the default
	 * case then clear a flag through SceneState.setChanged; types 5 and 124 do not.
	 */
	public static Node buildNode(Entity entity) {
		Node node = null;
		switch (entity.type) {
		case 5: {
			// The vertex buffer and strip array are read from slot 0 of the entities held in
			// slots[6] and slots[4], and the appearance comes from slots[1].
			Mesh base = new Mesh(
					(VertexBuffer) ((Entity) entity.slots[6]).slots[0],
					(TriangleStripArray) ((Entity) entity.slots[4]).slots[0],
					CollisionBody.getAppearance(
							(Entity) entity.slots[1]));
			base.setRenderingEnable(entity.visible != 0);
			((Vector) entity.slots[0]).addElement(base);
			node = base;
			break;
		}
		case 107: {
			// An empty child list makes no Group, so node stays null and nothing is added to the
			// Vector or given a rendering flag.
			if (entryCount((Entity) entity.slots[1]) > 0) {
				Group base = new Group();
				node = base;
				for (int i = 0; i < entryCount(
						(Entity) entity.slots[1]); i++) {
					// Children that build to null, such as type 148, are skipped, so the Group can
					// end up with fewer children than the list has entries.
					Node child = buildNode(
							entryAt(i, (Entity) entity.slots[1]));
					if (child != null)
						base.addChild(child);
				}
			}
			if (node != null) {
				node.setRenderingEnable(entity.renderFlag != 0);
				((Vector) entity.slots[0]).addElement(node);
			}
			SceneState.setChanged(false, entity);
			break;
		}
		case 148:
			break;
		case 74: {
			if (getSize((Entity) entity.slots[1]) > 0) {
				Group base = new Group();
				node = base;
				for (int i = 0; i < getSize(
						(Entity) entity.slots[1]); i++) {
					// Unlike type 107, each list element here is a wrapper whose slots[0] holds
					// the entity to build.
					Node child = buildNode(
							(Entity) entryAt(
									i, (Entity) entity.slots[1]).slots[0]);
					if (child != null)
						base.addChild(child);
				}
			}
			if (node != null) {
				// Type 74 takes its initial rendering state from flag2, which is the field
				// setVisible writes for this type.
				node.setRenderingEnable(entity.flag2 != 0);
				((Vector) entity.slots[0]).addElement(node);
			}
			SceneState.setChanged(false, entity);
			break;
		}
		case 124: {
			((SkinnedMesh) entity.slots[12])
					.setRenderingEnable(entity.visible != 0);
			((Vector) entity.slots[0])
					.addElement(entity.slots[12]);
			return (SkinnedMesh) entity.slots[12];
		}
		default: {
			Node base = null;
			if (entity.slots[1] != null)
				base = buildNode((Entity) entity.slots[1]);
			if (base != null) {
				// decide whether the child node can be used directly or needs its own group
				boolean bool;
				// A type 107 child is looked through: with exactly one element, its first node
				// becomes the object being tested, and any other count forces direct use.
				check: {
					if (entity.slots[1] == null)
						bool = true;
					else {
						Entity object = (Entity) entity.slots[1];
						Entity right = (Entity) entity.slots[1];
						if (right instanceof Entity
								&& isType(right.type, (short) 107)) {
							Entity inner = (Entity) entity.slots[1];
							if (entryCount((Entity) inner.slots[1]) != 1) {
								bool = true;
								break check;
							}
							object = EntityTicker.nodeAt(0, inner);
							if (object == null) {
								bool = true;
								break check;
							}
						}
						if (entity.type == (short) 241)
							bool = (object instanceof Entity && isType(object.type, (short) 5)
									|| object instanceof Entity)
									&& isType(object.type, (short) 124);
						else if (entity.type == (short) 12)
							bool = (object instanceof Entity && isType(object.type, (short) 99)
									|| object instanceof Entity && isType(object.type, (short) 241)
									|| object instanceof Entity && isType(object.type, (short) 5)
									|| object instanceof Entity)
									&& isAncestor(object.type, (short) 124);
						else if (entity.type == (short) 99)
							bool = (object instanceof Entity && isType(object.type, (short) 241)
									|| object instanceof Entity && isAncestor(object.type, (short) 5)
									|| object instanceof Entity)
									&& isAncestor(object.type, (short) 124);
						else
							bool = false;
					}
				}
				// In both branches renderFlag is set to 1. The else branch wraps the child in a
				// new Group of its own.
				if (bool) {
					node = base;
					entity.renderFlag = 1;
				} else {
					Group group = new Group();
					node = group;
					group.addChild(base);
					entity.renderFlag = 1;
				}
			}
			if (node != null)
				((Vector) entity.slots[0]).addElement(node);
			SceneState.setChanged(false, entity);
			break;
		}
		}
		return node;
	}

	/**
	 * Clamps the requested point into the bounds stored in the entity and resets the map cell at
	 * index to that point. With scatter set, it then moves the cell outward until its slot is
	 * free. ints[3] and ints[5] bound x; ints[4] bounds y from above and ints[6] from below,
	 * unless fixedFloor replaces that lower bound with a constant. For example, with ints[3] =
	 * 1000 and x = 1200, the cell is placed at x = 1000.
	 */
	public static void placeSprite(int index, int x, int y, boolean fixedFloor, boolean scatter, Entity entity) {
		MapCell mapcell = ((MapCell[]) entity.slots[0])[index];
		int clampedX = x;
		int clampedY = y;
		int minY = fixedFloor ? 124846 : entity.ints[6];
		if (x > entity.ints[3])
			clampedX = entity.ints[3];
		else if (x < entity.ints[5])
			clampedX = entity.ints[5];
		if (y > entity.ints[4])
			clampedY = entity.ints[4];
		else if (y < minY)
			clampedY = minY;
		CollisionBody.placeAtRest(clampedX, clampedY, mapcell);
		if (scatter) {
			int angle = 0;
			int ring = 1;
			// step around the point an eighth of a turn at a time, widening the ring after each full turn
			while (!isSpaceFree(index, entity)) {
				Entity offset = new Entity(
						MapCell.zeroVector(), 58);
				offset.ints[0] = CollisionBody.sine(16, angle);
				// At angle 0, fixedCosine returns 65536, so on ring 1 the y offset is 65536 * 4653 >>
				// 16 = 4653.
				offset.ints[2] = fixedCosine(16, angle);
				EntityTicker.placeBody(clampedX + (int) ((long) offset.ints[0] * (ring * 4653) >> 16),
						2327,
						clampedY + (int) ((long) offset.ints[2] * (ring * 4653) >> 16),
						((MapCell[]) entity.slots[0])[index]);
				// Each step adds 205887 * 2 / 8 = 51471. After eight steps the angle reaches
				// 411774, a full turn, so it resets to 0 and the ring radius grows by 4653.
				angle += 205887 << 1 >> 3;
				if (angle >= 205887 << 1) {
					angle = 0;
					ring++;
				}
			}
		}
		EntityTicker.setActiveFlag(true, (Entity) entity.slots[3]);
	}

	/**
	 * Creates the entity for a command code. Each case assigns just one of result, dialog, window
	 * or panel, and the chain at the end returns whichever was set. When no case set anything, the
	 * result comes from MapCell.createAction. owner, scene and settings are read from the root's
	 * slots[9].slots[8] and slots[9].slots[19] before the switch, for every command.
	 */
	public static Entity createForCommand(int command, Entity entity) {
		Entity result = null;
		Entity dialog = null;
		Entity window = null;
		Entity panel = null;
		Entity owner = EntityTicker.resolveOwner((Entity) ((Entity) SceneState.getRoot().slots[9]).slots[8]);
		Entity root = SceneState.getRoot();
		Entity scene = (Entity) ((Entity) root.slots[9]).slots[8];
		Entity settings = (Entity) ((Entity) root.slots[9]).slots[19];
		switch (command) {
		case -78:
		case -53: {
			if (settings.enabled != 0) {
				// -78 and -53 differ only in the boolean passed to the constructor. When
				// settings.enabled is zero, event -99 is raised and result stays null, so the
				// default entity is created instead.
				boolean bool = -78 == command;
				Entity created = new Entity(bool, 21);
				result = created;
				SceneState.setupView(8, 2097216, created);
				break;
			}
			CollisionBody.raiseEvent(-99, entity);
			break;
		}
		case -77:
		case -76:
		case -75:
		case -74:
		case -73:
		case -72: {
			Entity created = new Entity(201);
			window = created;
			// The offset -72 - command picks the two window indices. Command -72 gives 29 and 23,
			// and command -77 gives 34 and 28.
			CollisionBody.setupWindow(11, 1802295, 29 + (-72 - command), 23 + (-72 - command), 0, 7, -97, 6, created);
			break;
		}
		case -67: {
			Entity created = new Entity(201);
			window = created;
			CollisionBody.setupWindow(15, 1802295, 18, 19, 0, 7, -97, 6, created);
			break;
		}
		case -66:
		case -10: {
			boolean bool = command == -10;
			Entity created = new Entity(bool, 172);
			result = created;
			SceneState.setupView(17, 1736757, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -52: {
			Entity created = new Entity(104);
			result = created;
			SceneState.setupView(34, 2261061, created);
			break;
		}
		case -51: {
			Entity created = new Entity(77);
			result = created;
			SceneState.setupView(35, 2293830, created);
			break;
		}
		case -50: {
			Entity created = new Entity(195);
			panel = created;
			SceneState.setupView(32, 2195523, created);
			Entity extra = new Entity(112);
			created.slots[14] = extra;
			break;
		}
		case -46: {
			Entity created = new Entity(240);
			panel = created;
			SceneState.setupView(31, 1998909, created);
			Entity extra = new Entity(112);
			created.slots[14] = extra;
			break;
		}
		case -45: {
			Entity created = new Entity(3, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -44: {
			Entity created = new Entity(1, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -43: {
			Entity created = new Entity(2, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -42: {
			Entity created = new Entity(0, 180);
			panel = created;
			SceneState.setupView(27, 1933371, created);
			Entity extra = new Entity(false, 112);
			created.slots[14] = extra;
			break;
		}
		case -26: {
			Entity created = new Entity(110);
			result = created;
			SceneState.setupView(2, 1605681, created);
			break;
		}
		case -14: {
			Entity created = new Entity(168);
			dialog = created;
			setOffsetStart(25, 1835064, -28, -97, 9, created);
			break;
		}
		case -13: {
			Entity created = new Entity(168);
			dialog = created;
			// The start offset depends on whether the owner is compact: -29 if so, otherwise -96.
			int offset = MapCell.isCompact(owner) ? -29 : -96;
			setOffsetStart(24, 1835064, offset, -97, 8, created);
			break;
		}
		case -12: {
			Entity created = new Entity(78);
			panel = created;
			SceneState.setupView(9, 1703988, created);
			break;
		}
		case -11: {
			Entity created = new Entity(1, 53);
			panel = created;
			SceneState.setupView(10, 1671219, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -9: {
			Entity created = new Entity(26);
			panel = created;
			SceneState.setupView(19, 1769526, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -8: {
			Entity created = new Entity(owner, 126);
			result = created;
			SceneState.setupView(37, 2031678, created);
			startMatch(created);
			break;
		}
		case -7: {
			// The scene is reset before the new panel is created for command -7.
			MapCell.reset(scene);
			Entity created = new Entity(160);
			panel = created;
			SceneState.setupView(7, 1638450, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -6: {
			Entity created = new Entity(101);
			result = created;
			SceneState.setupView(3, 1572912, created);
			break;
		}
		case -5: {
			Entity created = new Entity(92);
			dialog = created;
			setOffsetStart(5, 1835064, -83, -84, 15, created);
			break;
		}
		case -4: {
			Entity created = new Entity(33);
			panel = created;
			SceneState.setupView(18, 2359368, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		case -3: {
			Entity created = new Entity(33);
			panel = created;
			SceneState.setupView(6, 2359368, created);
			SceneState.attach(new Entity(132), created);
			break;
		}
		default:
			break;
		}
		if (dialog != null)
			result = dialog;
		else if (window != null)
			result = window;
		else if (panel != null)
			result = panel;
		else if (result == null)
			result = MapCell.createAction(command, entity);
		return result;
	}

	// Fixed-point cosine with `shift` fractional bits; 205887 is pi at 16 bits.
	public static int fixedCosine(int shift, int value) {
		int pi = shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
		int halfPi = shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
		halfPi >>= 1;
		int angle = value;
		int twoPi = (shift == 16 ? 205887
				: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16)) << 1;
		if (value < 0) {
			for (;;) {
				angle += twoPi;
				if (angle >= 0)
					break;
			}
		} else if (value > twoPi) {
			do
				angle -= twoPi;
			while (angle > twoPi);
		}
		int sign = 1;
		if (angle > pi) {
			if (angle > pi + halfPi)
				angle = (pi << 1) - angle;
			else {
				sign = -1;
				angle -= pi;
			}
		} else if (angle > halfPi) {
			sign = -1;
			angle = pi - angle;
		}
		int square = (int) (((long) angle * angle) >> shift);
		int coefficient = shift == 16 ? 2428
				: (shift < 16 ? 2428 >> 16 - shift : 2428 << shift - 16);
		int result = (int) ((long) coefficient * square >> shift);
		int term = shift == 16 ? 32551
				: (shift < 16 ? 32551 >> 16 - shift : 32551 << shift - 16);
		result -= term;
		result = (int) ((long) result * square >> shift);
		result += 1 << shift;
		return sign * result;
	}

	// Fixed-point arc cosine, a polynomial scaled by a square root term; 102939 is pi / 2 at 16 bits.
	public static int fixedArcCosine(int shift, int value) {
		if (value < 0) {
			int mirrored = fixedArcCosine(shift, -value);
			int pi = shift == 16 ? 205887
					: (shift < 16 ? 205887 >> 16 - shift : 205887 << shift - 16);
			return -(mirrored - pi);
		}
		if (value >= 1 << shift)
			return 0;
		int root = EntityTicker.isqrtShifted(shift, (1 << shift) - value);
		int result = shift == 16 ? -1228
				: (shift < 16 ? -1228 >> 16 - shift : -1228 << shift - 16);
		result = (int) ((long) value * result >> shift);
		result += 16 == shift ? 4866
				: (shift < 16 ? 4866 >> 16 - shift : 4866 << shift - 16);
		result = (int) ((long) result * value >> shift);
		result -= 16 == shift ? 13901
				: (shift < 16 ? 13901 >> 16 - shift : 13901 << shift - 16);
		result = (int) ((long) result * value >> shift);
		result += 16 == shift ? 102939
				: (shift < 16 ? 102939 >> 16 - shift : 102939 << shift - 16);
		result = (int) ((long) result * root >> shift);
		return result;
	}

	/**
	 * For each frame counted in slots[13].slots[6].ints[6], it loads position, transform and
	 * rotation data, then applies them to the matching part in the slots[8] array. dispatchKind
	 * runs once, after every frame has been applied.
	 */
	public static void poseParts(Entity entity) {
		int frames = ((Entity) ((Entity) entity.slots[13])
				.slots[6]).ints[6];
		for (int frame = 0; frame < frames; frame++) {
			int current = frame;
			Entity position = new Entity(58);
			CollisionBody transform = new CollisionBody();
			Entity rotation = new Entity(58);
			Entity source = (Entity) entity.slots[13];
			int flags = EntityTicker.loadFrameData(frame, position, transform,
					rotation,
					(Entity) ((Entity) source.slots[2]).slots[11]);
			Entity part = ((Entity[]) entity
					.slots[8])[frame];
			// Only frames after the first with either 0x600 flag bit are affected. A part whose
			// ints[1] is still 0 is resolved and unlinked first. The position is then flattened
			// onto the x axis and shifted back by 18253 + 2327.
			if ((flags & 0x600) != 0 && current != 0) {
				if (part.ints[1] == 0) {
					CollisionBody.resolveSlot(1, part);
					MapCell.unlinkNode(
							(Entity) part.slots[4],
							(Entity) entity.slots[33]);
					computeCount(
							(Entity) part.slots[4],
							(Entity) ((Entity) entity.slots[37])
									.slots[6]);
				}
				position.ints[1] = 0;
				position.ints[2] = 0;
				position.ints[0] -= 18253 + 2327;
			}
			// Only frame 0 can be made visible, and only when the source's cell state is 3 and its
			// slot 0 is occupied. All other frames are hidden.
			boolean bool
					= MapCell.getCellState(source) == (byte) 3
							&& !isSpaceFree(current,
									(Entity) source.slots[5])
							&& current == 0;
			if (part.slots[1] != null)
				setVisible(bool,
						(Entity) part.slots[1]);
			SceneState.setTranslation(position, part);
			MapCell.copyTransform(transform, part);
			CollisionBody.copyValueRecord(rotation,
					(Entity) part.slots[0]);
		}
		EntityTicker.dispatchKind(entity);
	}

	/**
	 * Poses the balls' scene nodes of the match (its HUD in refs[1], once SceneState.initTableHud
	 * made it the balls' scene, refs[13] the match) from the frame being shown, through poseParts.
	 */
	public static void poseBalls(Entity match) {
		Entity hud = (Entity) match.refs[1];
		if (hud != null && hud.refs[13] == match) {
			poseParts(hud);
		}
	}

	/**
	 * Routes a direction code to the handler for the entity's type. Every path returns false.
	 * Directions 1, 2, 3 and 4 map to facings 0, 2, 1 and 3 for types 250 and 164.
	 */
	public static boolean dispatchDirection(int direction, Entity entity) {
		switch (entity.type) {
		case 250:
			if (entity.ints[0] == -1 && !MapCell.isLocked((Entity) entity.slots[1])
					&& MapCell.getCellState((Entity) ((Entity) entity.slots[0]).slots[7]) == 0) {
				if (direction == 1)
					setFacing(0, true, (Entity) entity.slots[1]);
				else if (direction == 2)
					setFacing(2, true, (Entity) entity.slots[1]);
				else if (direction == 3)
					setFacing(1, true, (Entity) entity.slots[1]);
				else if (direction == 4)
					setFacing(3, true, (Entity) entity.slots[1]);
				// This input is sent for any direction once the guard passes, including codes that
				// change no facing.
				SceneState.rotateByKey(direction, 0, 0, (Entity) ((Entity) entity.slots[2]).slots[3]);
			}
			return false;
		case 126: {
			// Type 126 records the direction in its state entity and resets state.ints[4]'s
			// companion counter. It then forwards the direction to the child chosen by ints[5]
			// from slots[10].
			Entity state = (Entity) entity.slots[14];
			state.ints[4] = direction;
			state.ints[5] = 0;
			dispatchDirection(direction, ((Entity[]) entity.slots[10])[entity.ints[5]]);
			Object o = null;
			SceneState.setupNode(direction, true, (Entity) entity.slots[13]);
			return false;
		}
		case 164:
			if (direction == 1)
				EntityTicker.setHeading(0, true, (Entity) entity.slots[1]);
			else if (direction == 2)
				EntityTicker.setHeading(2, true, (Entity) entity.slots[1]);
			else if (direction == 3)
				EntityTicker.setHeading(1, true, (Entity) entity.slots[1]);
			else if (direction == 4)
				EntityTicker.setHeading(3, true, (Entity) entity.slots[1]);
			return false;
		case 41:
			if (direction == 5 && !SceneState.isBusy((Entity) entity.slots[1])
					&& MapCell.getCellState((Entity) ((Entity) entity.slots[0]).slots[7]) == 0)
				entity.stage = 1;
			return false;
		default:
			return false;
		}
	}

	/**
	 * Reports true as soon as the segment between the two cells passes near an occupied track cell
	 * or near an edge end point; track cells 15 down to 1 are tested with 312, skipping slot 0 and
	 * the two cells' own slots, and a cell counts as occupied when any of its low five flag bits
	 * is set. The six edges then test both end points with 82.
	 */
	public static boolean isPathBlocked(MapCell from, MapCell to, Entity entity) {
		Entity track = (Entity) EntityTicker.resolveOwner(
				(Entity) ((Entity) SceneState.getRoot().slots[9]).slots[8]).slots[5];
		int fromX = from.posX;
		int fromZ = from.offsetX;
		int toX = to.posX;
		int toZ = to.offsetX;
		int unusedCount = 0;
		for (int slot = 15; slot > 0; slot--) {
			if (from.speed != slot && to.speed != slot) {
				MapCell other = ((MapCell[]) track.slots[0])[slot];
				if ((other.attributes & 0x1f) != 0
						&& EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, other.posX, other.offsetX, 312, entity))
					return true;
			}
		}
		int unusedIndex = 0;
		for (int slot = 5; slot >= 0; slot--) {
			MapCell edge = ((MapCell[]) track.slots[2])[slot];
			MapCell start = edge.child;
			MapCell end = edge.sibling;
			int endX = end.posX;
			int endZ = end.offsetX;
			if (EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, start.posX, start.offsetX, 82, entity)
					|| EntityTicker.isNearSegment(fromX, fromZ, toX, toZ, endX, endZ, 82, entity))
				return true;
		}
		return false;
	}

	/**
	 * A staged loader driven by entity.stage. Stage 1 seeks the stream to the offset that flag2
	 * selects in source.slots[2], then moves to stage 2 when SceneState.awaitsStream is true and to
	 * stage 3 otherwise. Stage 3 skips leading entries, then reads the object and extra counts and
	 * allocates arrays for them. Stage 4 reads the objects and ends at stage 6. This method does
	 * nothing further for stage 2.
	 */
	public static void loadData(Entity entity) {
		Entity source = (Entity) entity.slots[0];
		prepareSource(source);
		Entity stream = (Entity) source.slots[0];
		if ((byte) entity.stage == 1)
			SceneState.seek(((int[]) source.slots[2])[entity.flag2], stream);
		// The stream sits in slots[1] only while this call runs; it is cleared again before
		// returning.
		entity.slots[1] = stream;
		if ((byte) entity.stage == 1)
			entity.stage = (short) (SceneState.awaitsStream(entity) ? 2 : 3);
		// total stays zero unless stage 3 ran in this same call, so the read loop only runs right
		// after the counts have been read.
		int total = 0;
		if ((byte) entity.stage == 3) {
			int skipped = EntityTicker.readCount(entity);
			for (int n = 0; n < skipped; n++)
				EntityTicker.skipEntry(entity);
			int objects = EntityTicker.readCount(entity);
			total = objects;
			entity.ints[3] = objects;
			entity.slots[3] = new Object[objects];
			int extra = EntityTicker.readCount(entity);
			entity.ints[4] = extra;
			entity.slots[4] = new Object[entity.ints[4]];
			entity.ints[2] = 0;
			entity.ints[0] = 0;
			entity.stage = 4;
		}
		if ((byte) entity.stage == 4) {
			while (entity.ints[0] < total) {
				((Object[]) entity.slots[3])[entity.ints[0]] = EntityTicker.readObject((byte) 0, true, true, entity);
				// ints[0] is the read cursor, kept on the entity instead of in a local variable.
				entity.ints[0] = entity.ints[0] + 1;
			}
			entity.ints[1] = 0;
			entity.slots[4] = null;
			entity.stage = 6;
		}
		entity.slots[1] = null;
		if (SceneState.active)
			Runtime.getRuntime().gc();
	}

	/**
	 * Applies visibility according to type. Mesh types toggle every node that buildNode added to
	 * slots[0]. Container types forward the call to a child, and UI types set their stage or
	 * flags.
	 */
	public static void setVisible(boolean visible, Entity entity) {
		switch (entity.type) {
		case 5:
		case 124:
			entity.visible = (short) (visible ? 1 : 0);
			for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++)
				((Node) ((Vector) entity.slots[0]).elementAt(i)).setRenderingEnable(visible);
			return;
		case 12:
		case 99:
		case 187:
		case 241:
		case 256:
			if (entity.slots[1] != null)
				setVisible(visible, (Entity) entity.slots[1]);
			return;
		case 38:
			if (entity.slots[1] == null) {
				// The first node of slots[0].slots[0] is fetched once and cached in slots[1].
				Entity first = (Entity) MapCell.lookup(0,
						(Entity) ((Entity) entity.slots[0]).slots[0]);
				entity.slots[1] = first;
			}
			if (visible) {
				Entity target = (Entity) entity.slots[2];
				if (target == null)
					target = SceneState.getRoot();
				EntityTicker.reparent(target, (Entity) entity.slots[1]);
				Entity node = (Entity) entity.slots[1];
				Entity parent = SceneState.getParent(node);
				short width = CollisionBody.getLimit(node);
				short height = SceneState.getHeight(node);
				short parentWidth = CollisionBody.getLimit(parent);
				// center the node inside its parent
				short y = (short) (SceneState.getHeight(parent) / 2 - height / 2);
				SceneState.setRange((short) (parentWidth / 2 - width / 2), y, node);
			} else
				EntityTicker.reparent(null, (Entity) entity.slots[1]);
			entity.value = (short) (visible ? 1 : 0);
			return;
		case 74:
			// buildNode reads flag2 when it creates this type's Group; a Group already built
			// takes the new state as well.
			entity.flag2 = (short) (visible ? 1 : 0);
			for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++)
				((Node) ((Vector) entity.slots[0]).elementAt(i)).setRenderingEnable(visible);
			return;
		case 107:
			entity.renderFlag = (short) (visible ? 1 : 0);
			for (int i = 0; i < ((Vector) entity.slots[0]).size(); i++)
				((Node) ((Vector) entity.slots[0]).elementAt(i)).setRenderingEnable(visible);
			return;
		case 117:
			entity.flag2 = (short) (visible ? 1 : 0);
			entity.stage = 1;
			return;
		case 132:
			if (entity.slots[2] != null)
				setVisible(visible, (Entity) entity.slots[2]);
			return;
		default:
			// Only an actual change of the shown flag (value, which isActive reads) dispatches. An
			// active type 225 with lines (shorts[0]) dispatches twice.
			if (entity.value != (visible ? 1 : 0)) {
				entity.value = (short) (visible ? 1 : 0);
				if (entity.type == 225 && isActive(entity) && entity.shorts[0] != 0)
					EntityTicker.dispatchKind(entity);
				EntityTicker.dispatchKind(entity);
			}
			return;
		}
	}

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

        accelerate(i, (Entity) target.refs[0]);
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

            // In preset 3 the front offset depends on the primary entity: -25 when matchMode
            // returns 3, otherwise -47.
            case 3: {
                backOffset = -28;
                backState = (SceneState) MapCell.lookup(13, (Entity) target.refs[2]);
                frontOffset = EntityTicker.matchMode(primary) == 3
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

                    MapCell.resetCounter(((Entity[]) target.refs[2])[index]);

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
     * Chooses the level of the match (0 to 15): its game type, which SceneState.getLevel reads,
     * that is the ints[1] of a kind-105 holder, for any other entity that of the hub's match
     * holder (refs[8]).
     */
    public static void chooseLevel(int level, Entity editor) {
        if (editor.kind != 105) {
            chooseLevel(level, (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]);
            return;
        }
        editor.ints[1] = level;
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

            EntityTicker.reparent(content, element);
            SceneState.setPosition(EntityTicker.localX(element), (short) offset, element);

            offset = offset + elementHeight;
            ++objIndex;
        }

        // Overflow means the stack reaches into the last minHeight of the container.
        if (offset >= totalHeight - minHeight) {
            SceneState.setPosition(EntityTicker.localX(header), (short) (totalHeight - headerHeight), header);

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
                if (element instanceof Entity && isAncestor(element.type, (short) 225)) {
                    int step = getFirstCount((EntityTicker) element.refs[2]);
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
        setRange(CollisionBody.getLimit(container), (short) available, content);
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
            SceneState.moveCell(0, step, 0, snap, view);
        } else if (direction == 1 || direction == 2) {
            SceneState.moveCell(0, 0, step, snap, view);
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
        if (((Entity[]) parent.refs[5])[child.ints[0]] != child && isReady(childSlot)) {
            EntityTicker.dispatchKind(childSlot);
        }

        if (!SceneState.isDirty(childSlot) && childSlot.states[1] == 0) {
            SceneState.initObject(childSlot);
        }

        ((Entity[]) parent.refs[5])[child.ints[0]] = child;

        // Once the owner is recorded, the finishing step is chosen in this order: detach if the
        // slot is ready, refresh if it is dirty, and otherwise relink the parent.
        if (isReady(childSlot)) {
            EntityTicker.detachChild(child, childSlot);
        } else if (SceneState.isDirty(childSlot)) {
            MapCell.refreshSlot(child.ints[0], parent);
        } else {
            EntityTicker.relinkToRoot(parent);
        }
    }

    /**
     * Registers a player of a gameplay scope with the roster: the player takes the roster slot of
     * its character id (ints[0]), as replaceChild.
     */
    public static void register(Entity player, Entity roster) {
        replaceChild(player, roster);
    }

    /**
     * Returns the Euclidean distance between the offsetY and dirty pairs of two cells, in 16.16.
     * context is not read.
     */
    public static int distance(MapCell from, MapCell to, Entity context) {

        int i;

        int dx = to.offsetY - from.offsetY;
        int dy = to.active - from.active;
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
        CollisionBody.readId(source, target);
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
        Entity item = SceneState.getChild(0, target);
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

        ticker.channel = source;
        Entity primary = ticker.entity;
        Entity track = source != null ? source.owner : null;

        SceneState.acquireLock();

        // Any current playback is stopped before the track is compared, so reselecting the same
        // track still stops it.
        if ((Entity) primary.refs[0] != null) {
            if (MapCell.isActive(primary) || MapCell.isPlaying(primary)) {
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
            if (MapCell.getPlayerState((Entity) primary.refs[0]) != 300) {
                Entity previous = (Entity) primary.refs[0];
                if (previous.type != 71) {
                    closePlayer(previous);
                } else {
                    closeStream(previous);
                }
            }
        }

        primary.refs[0] = track;

        if ((Entity) primary.refs[0] != null) {
            // Only a track without a Player in refs[2] is prepared. The looping and level settings
            // then come from the entity's changed and mode fields.
            if ((Player) track.refs[2] == null) {
                createPlayer((Entity) primary.refs[0]);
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
            return SceneState.acquireNode((int) ((long) vector.ints[0] * factor >> shift),
                    (int) ((long) vector.ints[1] * factor >> shift),
                    (int) ((long) vector.ints[2] * factor >> shift));
        }

        // Type 209 keeps only two components and is rebuilt with the same type code.
        return new Entity(
                (int) ((long) vector.ints[0] * factor >> shift),
                (int) ((long) vector.ints[1] * factor >> shift),
                209);
    }

   /**
    * Appends child to a queue record after tail, the queue's last entry (refs[0]), or as its only
    * entry when tail is null. The queue keeps its first entry in refs[1], its last in refs[0] and
    * the entry count in ints[0], and each entry points to the next through refs[0]: the layout
    * that MapCell.unlinkFirst takes entries from.
    */
   public static void linkChild(Entity child, Entity tail, Entity queue) {
      if (tail == null) {
         queue.refs[1] = child;
      } else {
         tail.refs[0] = child;
      }
      queue.refs[0] = child;
      queue.ints[0]++;
   }

   /**
    * Last item of a list record: entry ints[1] - 1 of the Entity array in refs[4]. The list must
    * not be empty.
    */
   public static Entity getTail(Entity list) {
      return ((Entity[])list.refs[4])[list.ints[1] - 1];
   }

   /**
    * Whether a player holder has no active player, that is, its value flag is 0 (the opposite of
    * hasValue).
    */
   public static boolean isInactive(Entity holder) {
      return holder.value == 0;
   }

   /**
    * Shows or hides the primary HUD element, toggle 4 of the HUD (MapCell.setToggle).
    */
   public static void setPrimaryShown(boolean shown, Entity hud) {
      MapCell.setToggle((short)4, shown, hud);
   }

   /**
    * Shows or hides the secondary HUD element, toggle 5 of the HUD (MapCell.setToggle).
    */
   public static void setSecondaryShown(boolean shown, Entity hud) {
      MapCell.setToggle((short)5, shown, hud);
   }

   /**
    * Releases the actor of a player holder (its refs[0]) through MapCell.releaseHandle, as the
    * exit from state 41 does.
    */
   public static void releaseActor(Entity holder) {
      MapCell.releaseHandle((Entity)holder.refs[0]);
   }

   /**
    * Appends every entry of the list source, in order, to the widget target.
    */
   public static void populate(Entity source, Entity target) {
      for (int i = 0; i < getSize(source); i++) {
         EntityTicker.append(target, getElement(i, source));
      }
   }

   /**
    * Keeps the spin the actor was just turned by in buffer[2] and marks the actor changed.
    */
   public static void applySpin(int spin, Entity actor) {
      actor.buffer[2] = spin;
      actor.changed = 1;
   }

   /**
    * Draws group at the traversal's current position, parent.vector in 16.16 fixed point.
    */
   public static void renderGroup(Group group, Entity parent) {
      Graphics3D.getInstance().render(group, translation(parent.vector[0], parent.vector[1], parent.vector[2]));
   }

   /**
    * Adds the entity to the root's list in refs[6], the list detach removes it from, unless
    * isReady finds it there already.
    */
   public static void attachToRoot(Entity entity) {
      if (!isReady(entity)) {
         CollisionBody.addElement(entity, (Entity)SceneState.getRoot().refs[6]);
      }
   }

   /**
    * Builds an M3G Transform that translates by the node's position (getOwner), given in 16.16
    * fixed point.
    */
   public static Transform getTransform(Entity node) {
      Entity position = getOwner(node);
      return translation(position.ints[0], position.ints[1], position.ints[2]);
   }

   /**
    * A Transform that only translates, by x, y and z given in 16.16 fixed point.
    */
   private static Transform translation(int x, int y, int z) {
      Transform transform = new Transform();
      transform.set(new float[] {1, 0, 0, (float)x / 65536, 0, 1, 0, (float)y / 65536, 0, 0, 1, (float)z / 65536, 0, 0, 0, 1});
      return transform;
   }

   /**
    * Total byte length of a segmented stream record (computeSize: ints[1] for kind 190).
    */
   public static int totalLength(Entity stream) {
      return computeSize(stream);
   }

   /**
    * Any set bit counts as true.
    */
   public static boolean toFlag(int flags) {
      return flags != 0;
   }

   /**
    * Links node into the render target target, as linkNodes(node, null, target).
    */
   public static void linkNodes(Entity target, Entity node) {
      linkNodes(node, null, target);
   }

   /**
    * Makes world the content of target (refs[0], which linkNodes clears) and rebuilds the target
    * in refs[4].
    */
   public static void attachWorld(World world, Entity target) {
      target.refs[0] = world;
      EntityTicker.rewind((Entity)target.refs[4]);
   }

   /**
    * Gives the entity a new height through setRange and keeps its width w.
    */
   public static void setHeight(Entity entity, int height) {
      setRange(entity.w, (short)height, entity);
   }

   /**
    * Sets the mover's speed where SceneState.getActiveValue reads it: ints[11] for kind 123 and
    * ints[6] for every other kind.
    */
   public static void setSpeed(int speed, Entity mover) {
      if (mover.kind != 123) {
         mover.ints[6] = speed;
      } else {
         mover.ints[11] = speed;
      }
   }

   /**
    * Sets the pressed state of a selectable entity, kept in shorts[2], and repaints it.
    */
   public static void setPressed(boolean pressed, Entity entity) {
      entity.shorts[2] = (short)(pressed ? 1 : 0);
      EntityTicker.invalidate(entity);
   }

   /**
    * Whether ball index of the table may stay where it lies: its place is free (isSpaceFree).
    */
   public static boolean test(int index, Entity entity) {
      return isSpaceFree(index, entity);
   }

   /**
    * Ends the node's current run through CollisionBody.finish.
    */
   public static void close(Entity node) {
      CollisionBody.finish(node);
   }

   /**
    * Marks the node's step sequence in values[11] as done (-1).
    */
   public static void complete(Entity node) {
      node.values[11] = -1;
   }

   /**
    * Selects, in the slot table refs[18] of node, the slot whose key code matches the key byte
    * (findIndex), and reports the event as handled.
    */
   public static boolean selectByKey(byte key, Entity node) {
      EntityTicker.select(findIndex(CollisionBody.toKeyCode(key), node), true, (Entity)node.refs[18]);
      return true;
   }

   /**
    * Repaints the node after its selection changed.
    */
   public static void prepare(Entity node) {
      EntityTicker.invalidate(node);
   }

   /**
    * Whether the entity holds an attached entry in refs[4].
    */
   public static boolean isAttached(Entity entity) {
      return entity.refs[4] != null;
   }

   /**
    * Removes the entity from the root's list in refs[6], as detach.
    */
   public static void dispose(Entity entity) {
      detach(entity);
   }

   /**
    * Whether the path between the two cells passes near another cell or an edge end, as
    * isPathBlocked.
    */
   public static boolean checkOverlap(MapCell from, MapCell to, Entity entity) {
      return isPathBlocked(from, to, entity);
   }

   /** Shows text token in the world's slot (refs[4] for slot 5, refs[3] otherwise), as showText. */
   private static void showMessageText(int slot, int token, Entity world) {
      showText(slot, token, world);
   }

   /** Whether kind node is ancestor or derives from it in the kind table, as isAncestor. */
   public static boolean isType(short node, short ancestor) {
      return isAncestor(node, ancestor);
   }

   /** Shows or hides the entity, as setVisible. */
   public static void setActive(boolean visible, Entity entity) {
      setVisible(visible, entity);
   }

   /** Shows or hides one of the marks of setFlagByIndex, as setVisible. */
   public static void setMarkVisible(boolean visible, Entity entity) {
      setVisible(visible, entity);
   }

   /** Whether the actor's secondary action is available (its value is set), as hasValue. */
   public static boolean isSecondaryAvailable(Entity actor) {
      return hasValue(actor);
   }

   /** Number of entries of a list, as getSize. */
   public static int entryCount(Entity list) {
      return getSize(list);
   }

   /** Entry idx of a list, as getElement. */
   public static Entity entryAt(int idx, Entity list) {
      return getElement(idx, list);
   }

   /** Shows or hides the four overlay channels (toggles 0 to 3), as setAllChannels. */
   public static void setOverlayShown(boolean shown, Entity entity) {
      setAllChannels(shown, entity);
   }

   /** Applies code to the view with its cursor (ints[16], ints[17]) kept, as applyPreservingCursor. */
   public static void captureView(byte code, Entity source, CollisionBody body, Entity target) {
      applyPreservingCursor(code, source, body, target);
   }

   /** Releases the bound M3G render target, as releaseGraphicsTarget. */
   private static void releaseRenderTarget(Entity entity) {
      releaseGraphicsTarget(entity);
   }

   /** Shows facing mark index (0 to 3) of the entity, as setFlagByIndex. */
   public static void setFacing(int index, boolean on, Entity entity) {
      setFlagByIndex(index, on, entity);
   }

   /** Plays animation index of animations on child, as copyChild. */
   public static void playAnimation(Entity child, int index, Entity animations) {
      copyChild(child, index, animations);
   }

   /** Fixed-point arctangent with i fraction bits, as arctanFixed. */
   private static int fixedAtan(int i, int j) {
      return arctanFixed(i, j);
   }

   /** Sets the five offsets of a new panel (ints 0, 1, 11, 9, 10), as setDimensions. */
   public static void setOffsetStart(int a, int b, int c, int d, int e, Entity panel) {
      setDimensions(a, b, c, d, e, panel);
   }

   /** Releases one reference to the entity (ints[2]), as decrementCounter. */
   public static void release(Entity entity) {
      decrementCounter(entity);
   }

   /** Links the channel to source (null unlinks it), as setTarget. */
   public static void linkEntry(EntityTicker source, EntityTicker channel) {
      setTarget(source, channel);
   }

   /** The position record of an entity, as getOwner. */
   public static Entity positionOf(Entity entity) {
      return getOwner(entity);
   }

   /** Puts child into slot index of parent's table, as copyChild. */
   public static void setTableEntry(Entity child, int index, Entity parent) {
      copyChild(child, index, parent);
   }

   /** Requests mode on the mode manager, as requestMode. */
   public static void selectMode(int mode, int value, Entity manager) {
      requestMode(mode, value, manager);
   }

    /**
     * Same as toStringFromBytes, except that the text "NULL", which SceneState.fromAppProperty
     * gives for a missing property, gives null (MapCell.launchBrowser tests for it).
     */
    public static String asString(SceneState bytes) {
        String text = toStringFromBytes(bytes);
        return text.equals("NULL") ? null : text;
    }

    /**
     * Same as conjugate.
     */
    public static void copyNegated(CollisionBody target, CollisionBody source) {
        conjugate(target, source);
    }

    /**
     * Same as getSize.
     */
    public static int count(Entity arr) {
        return getSize(arr);
    }

    /**
     * Same as distance.
     */
    public static int distanceSquared(MapCell from, MapCell to, Entity context) {
        return distance(from, to, context);
    }

    /**
     * Same as getElement.
     */
    public static Entity elementAt(int idx, Entity rec) {
        return getElement(idx, rec);
    }

    /**
     * Same as writeDecimal.
     */
    public static int formatNumber(byte[] out, int value) {
        return writeDecimal(out, value);
    }

    /**
     * Same as isInactive.
     */
    public static boolean isComplete(Entity holder) {
        return isInactive(holder);
    }

    /**
     * Same as isAncestor.
     */
    public static boolean isKindOf(short node, short ancestor) {
        return isAncestor(node, ancestor);
    }

    /**
     * Same as isAncestor.
     */
    public static boolean isReachable(short node, short ancestor) {
        return isAncestor(node, ancestor);
    }

    /**
     * Same as multiplyQuaternions.
     */
    public static void multiply(CollisionBody animationData, CollisionBody animationData2, CollisionBody animationData3) {
        multiplyQuaternions(animationData, animationData2, animationData3);
    }

    /**
     * Same as buildNode.
     */
    public static Node nodeOf(Entity entity) {
        return buildNode(entity);
    }

    /**
     * Same as scaleFixed.
     */
    public static int toDegrees(int bits, int value) {
        return scaleFixed(bits, value);
    }

    /**
     * Same as getOwner.
     */
    public static Entity translationOf(Entity entity) {
        return getOwner(entity);
    }

    /**
     * Kinds of the match states the gameplay scope (kind 126) holds in refs[10], by index: the
     * subkinds of 51 in kind order. The index is what runQueuedActions and enterState pass as the
     * previous state.
     */
    public static final short[] MATCH_STATES = {36, 41, 88, 89, 93, 114, 119, 125, 141, 144, 164, 178, 179, 183, 184, 250, 253};

    /** Index of the match state of the given kind in the gameplay scope's refs[10]. */
    public static int stateIndex(int kind) {
        for (int i = 0; i < MATCH_STATES.length; i++) {
            if (MATCH_STATES[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Clears a match record for the next shot (enterState 89): a list (a Vector in refs[0], or a
     * kind SceneState.clear knows) is emptied through SceneState.clear, the contact sequence (its
     * order, an int[] in refs[1]) is empty again (ints[0] -1, not closed), the shot record (the
     * first ball struck in refs[0]) loses its contact bits (ints[5]) and first ball; the
     * simulation and the cue actor keep their state, and a missing record is skipped.
     */
    public static void clearRecord(Entity node) {
        if (node == null) {
            return;
        }
        short kind = node.kind;
        if (node.refs[0] instanceof Vector || kind == 140 || kind == 72 || kind == 0 || kind == 136 || kind == 176) {
            SceneState.clear(node);
        } else if (node.refs.length > 1 && node.refs[1] instanceof int[]) {
            node.ints[0] = -1;
            node.pending = 0;
        } else if (node.refs[0] == null || node.refs[0] instanceof MapCell) {
            node.ints[5] = 0;
            node.refs[0] = null;
        }
    }

    /** Queues the gameplay scope's switch (ints[7]) to the match state of the given kind. */
    public static void queueState(int kind, Entity scope) {
        scope.ints[7] = stateIndex(kind);
    }

    /**
     * Sets up the gameplay scope of the match it drives (refs[13]) where the scope is made
     * (createForCommand -8): one state record per match state kind (refs[0] the session with the
     * camera controller in refs[13] and the scope in refs[10], refs[1] the HUD,
     * refs[2] the match; the session's refs[19] holds the status line's match, texts and labels:
     * refs[14], refs[15], refs[4] and refs[19]), the direction record (refs[14]) and the key looks
     * (refs[3], refs[4]);
     * the second player is the computer (holder value 0, isInactive), both players start with an
     * open table (group ints[0] -1) and no winner is known (rules ints[10] -1). The match starts
     * by entering the shot set-up (89) from no state (-1).
     */
    public static void startMatch(Entity scope) {
        Entity match = (Entity) scope.refs[13];
        Entity session = new Entity(1);
        Entity viewer = new Entity(1);
        viewer.refs[25] = new CollisionBody();
        viewer.refs[29] = new Entity(58);
        session.refs[13] = viewer;
        session.refs[10] = scope;
        session.refs[7] = new Entity(1);
        session.refs[3] = new Entity(1);
        session.refs[4] = new Entity(1);
        Entity hud = new Entity(1);
        Entity[] toggles = new Entity[40];
        for (int i = 0; i < toggles.length; i++) {
            toggles[i] = new Entity(1);
        }
        hud.refs[36] = toggles;
        // the cue (toggle 28, MapCell.alignCamera): a translation node over its rotation node
        toggles[28] = EntityTicker.newRecord(12);
        toggles[28].refs[1] = EntityTicker.newRecord(99);
        // shown and hidden as toggle 28 (MapCell.setToggle)
        hud.refs[34] = toggles[28];
        // the match page's package (not shown yet): its 3D view and its labels
        Entity loader = (Entity) MapCell.findById(scope.ints[1] >>> 16 << 16, (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[7]).refs[0];
        if (!SceneState.isDirty(loader)) {
            loadData(loader);
        }
        // the HUD is also the scene of the balls (ball i's part in refs[8]), posed each frame
        SceneState.initTableHud(match, hud, loader);
        // the looks of its key panels (refs[9], refs[10]) on and off, which MapCell.loadTables sets,
        // and of its marks (refs[11], refs[12]) as applyMode sets them (refs[28] to refs[31])
        for (int i = 24; i < 32; i++) {
            hud.refs[i] = new short[0];
        }
        // the status line (SceneState.buildLabel) of the match, in the texts of the language: the
        // labels of the match page after its title are the players' names, then the line itself
        Vector labels = new Vector();
        Object[] objects = (Object[]) loader.refs[3];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] instanceof Entity && ((Entity) objects[i]).kind == 225) {
                labels.addElement(objects[i]);
            }
        }
        // (a record of its own, on the session's refs[19]: the HUD's refs[15] to refs[19] are its
        // arrow marks, ActionHandler.setFlagByIndex; refs[18] its flag of levels past 2)
        Entity status = new Entity(1);
        status.refs[4] = new Entity[] { (Entity) labels.elementAt(1), (Entity) labels.elementAt(2) };
        status.refs[19] = labels.elementAt(3);
        status.refs[14] = match;
        status.refs[15] = SceneState.loadStrings();
        status.refs[18] = new Entity(1);
        session.refs[19] = status;
        // the arrow marks, pressed and let go (SceneState.dispatchEvent, dispatchDirection 250)
        for (int i = 15; i < 20; i++) {
            hud.refs[i] = new Entity(1);
        }
        // the match whose player's cue (refs[3]) the HUD places (MapCell.alignCamera) and whose
        // guide path it shows (MapCell.solveConstraints)
        hud.refs[13] = match;
        // the 2D marks the match page's data does not hold, blank: the spin mark (refs[11], with
        // refs[16] and refs[23], MapCell.refreshView), the stroke mark (refs[12], applyMode)
        hud.refs[11] = new Entity(1);
        hud.refs[12] = new Entity(1);
        hud.refs[23] = new Entity(1);
        match.refs[1] = hud;
        Entity[] states = new Entity[MATCH_STATES.length];
        for (int i = 0; i < states.length; i++) {
            states[i] = new Entity(MATCH_STATES[i]);
            states[i].refs[0] = session;
            states[i].refs[1] = hud;
            states[i].refs[2] = match;
        }
        // the aim has no choice yet, as leaving it sets back
        states[stateIndex(250)].values[0] = -1;
        scope.refs[10] = states;
        if (scope.refs[14] == null) {
            scope.refs[14] = new Entity(1);
        }
        // the control that the scope's keys (SceneState.dispatchEvent) find busy or not (refs[3])
        if (scope.refs[7] == null) {
            scope.refs[7] = new Entity(1);
            ((Entity) scope.refs[7]).refs[3] = new Entity(1);
        }
        // the looks of the select and back keys (SceneState.handleEvent, keys 5 and 6)
        if (scope.refs[3] == null) {
            scope.refs[3] = new Entity(1);
            scope.refs[4] = new Entity(1);
        }
        Entity[] players = (Entity[]) match.refs[4];
        for (int i = 0; i < match.ints[7]; i++) {
            players[i].ints[0] = -1;
            players[i].value = (short) (i == 0 ? 1 : 0);
        }
        ((Entity) match.refs[6]).ints[10] = -1;
        scope.ints[7] = -1;
        scope.ints[9] = -1;
        scope.ints[5] = stateIndex(89);
        enterState(-1, states[scope.ints[5]]);
    }

    /**
     * The step of the current match state, once a frame from runQueuedActions (through
     * CollisionBody.runStateStep): it queues the gameplay scope's next state (the session,
     * refs[0], keeps the scope in refs[10]) when the current one is done. After
     * the shot set-up (89) the match ends (253) once a winner is known, the computer's turn (125)
     * plans its shot and strikes (88), the user places the cue ball when it is in hand (164) and
     * aims (250: the arrows turn the cue, see SceneState.dispatchEvent and dispatchDirection)
     * until select goes on to power and spin (183), where select strikes. When the balls rest
     * again (simulation pending) and the playback shows the shot's last frame, the shot is judged and the next shot is set up (89), or the match ends (253),
     * which takes it out of the hub's holder and its saved snapshot (SceneState.endMatch).
     */
    public static void stepState(Entity state) {
        Entity scope = (Entity) ((Entity) state.refs[0]).refs[10];
        if (scope.ints[7] != -1) {
            return;
        }
        Entity match = (Entity) state.refs[2];
        switch (state.kind) {
            case 89:
                if (((Entity) match.refs[6]).ints[10] != -1) {
                    queueState(253, scope);
                } else {
                    checkOnEight(match);
                    Entity status = (Entity) ((Entity) state.refs[0]).refs[19];
                    SceneState.setText(SceneState.buildLabel(status), (Entity) status.refs[19]);
                    // the user with the cue ball in hand (the table's input 0, which entering 89
                    // sets from the judge's options 0x200 and 0x100) places it first (164)
                    Entity table = (Entity) match.refs[5];
                    queueState(isInactive((Entity) match.refs[3]) ? 125 : (table.flagBits & 1) != 0 && table.ints[0] == 1 ? 164 : 250, scope);
                }
                return;
            case 164:
                // select on a free place (SceneState.dispatchEvent, phase 5): once the key is let
                // go (the root's held key, counters[1]) the user aims from there
                if (state.step == 5 && SceneState.getRoot().counters[1] == 0) {
                    state.step = 0;
                    queueState(250, scope);
                }
                return;
            case 250:
                MapCell.solveConstraints((Entity) state.refs[1]);
                // the keys (SceneState.dispatchEvent, dispatchDirection) turn the cue; select
                // chooses the stroke (values[0] 7): power and spin (183), where select strikes;
                // leaving the state sets the choice back to -1; the other choice (key 7: 5) has
                // no state here and is let go
                if (state.values[0] == 7) {
                    queueState(183, scope);
                } else {
                    state.values[0] = -1;
                }
                return;
            case 183:
                // left and right spin the cue ball (SceneState.dispatchEvent: applyForce), the
                // stroke that entering zeroes swings (stepFade) until select strikes (phase 6 or
                // 7); the 0 key goes back to the aim (phase 3)
                if (state.step == 6 || state.step == 7 || state.step == 3) {
                    queueState(state.step == 3 ? 250 : 88, scope);
                    state.step = 0;
                } else {
                    SceneState.stepFade(40, (Entity) ((Entity) match.refs[3]).refs[0]);
                }
                return;
            case 125:
                planShot(match);
                queueState(88, scope);
                return;
            case 88:
                // judged once the balls rest and the playback shows the last frame recorded
                Entity queue = (Entity) ((Entity) match.refs[2]).refs[11];
                if (((Entity) match.refs[2]).pending != 0 && queue.ints[2] >= queue.ints[1] - 1) {
                    judgeShot(match);
                    queueState(((Entity) match.refs[6]).ints[10] != -1 ? 253 : 89, scope);
                }
                return;
            case 253:
                if (EntityTicker.getPrimaryEntity((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[8]) == match) {
                    SceneState.endMatch();
                }
                return;
            default:
                return;
        }
    }

    /**
     * In 8-ball (game types 0 and 1) the rules' variant is set when the player at the table has a
     * group and none of its balls is left on the table: then only ball 8 may be played
     * (SceneState.accepts).
     */
    public static void checkOnEight(Entity match) {
        Entity rules = (Entity) match.refs[6];
        int type = SceneState.getGameType(match);
        int group = ((Entity) match.refs[3]).ints[0];
        rules.variant = 0;
        if ((type == 0 || type == 1) && group != -1) {
            MapCell[] balls = (MapCell[]) ((Entity) match.refs[5]).refs[0];
            rules.variant = 1;
            for (int b = 1; b < 16; b++) {
                if (b != 8 && EntityTicker.ballGroup(b) == group && (balls[b].attributes & 0x1f) != 0) {
                    rules.variant = 0;
                }
            }
        }
    }

    /**
     * Judges the shot that just ended from what the simulation recorded in the rules (kind 123):
     * a foul is the cue ball potted (refs[0][0]), no ball struck (ints[0] 0) or a first ball struck
     * (ints[4]) the player may not play (SceneState.canAccept). On an open 8-ball table the first
     * ball of a group potted without a foul gives the shooter that group and the other player the
     * other one (the first potted, by the pot times in the match's refs[13]). The player goes on
     * after a clean shot that potted a ball it may play (ints[11]); otherwise the turn passes
     * (options bit 2, which enterState 89 reads), and after a foul the next player has the cue
     * ball in hand (options 0x200, else 0x100: the table's input 0 on or off). The deciding ball
     * (8 in game types 0 and 1, 9 in type 2) ends the match: the shooter wins it with a clean shot (in 8-ball only when it was on
     * the eight, variant), the other player otherwise; the winner's index goes to ints[10]. A potted cue ball is put back on its spot, or beside it
     * when a ball lies there (placeSprite).
     */
    public static void judgeShot(Entity match) {
        Entity rules = (Entity) match.refs[6];
        Entity holder = (Entity) match.refs[3];
        MapCell[] balls = (MapCell[]) ((Entity) match.refs[5]).refs[0];
        boolean[] potted = (boolean[]) rules.refs[0];
        int type = SceneState.getGameType(match);
        boolean foul = potted[0] || rules.ints[0] == 0 || !SceneState.canAccept(rules.ints[4], rules);
        if ((type == 0 || type == 1) && holder.ints[0] == -1 && !foul) {
            // the first ball potted: the earliest pot time (match refs[13])
            int[] potTimes = (int[]) match.refs[13];
            int first = 0;
            for (int b = 1; b < 16; b++) {
                if (potted[b] && b != 8 && (first == 0 || potTimes[b] < potTimes[first])) {
                    first = b;
                }
            }
            if (first != 0) {
                Entity[] players = (Entity[]) match.refs[4];
                for (int i = 0; i < match.ints[7]; i++) {
                    players[i].ints[0] = players[i] == holder ? EntityTicker.ballGroup(first) : 1 - EntityTicker.ballGroup(first);
                }
            }
        }
        int deciding = type == 2 ? 9 : 8;
        if (potted[deciding]) {
            boolean won = !foul && (type == 2 || rules.variant != 0);
            rules.ints[10] = won ? CollisionBody.getIndex(holder) : (CollisionBody.getIndex(holder) + 1) % match.ints[7];
        }
        if (potted[0]) {
            placeSprite(0, 41615, 124846, true, true, (Entity) match.refs[5]);
            balls[0].attributes = 1;
            balls[0].enabled = null;
            balls[0].dirty = false;
            balls[0].moved = false;
        }
        rules.ints[3] = (!foul && rules.ints[11] > 0 ? 0 : 2) | (foul ? 0x200 : 0x100);
    }

    /**
     * The computer's shot: for every ball it may play (SceneState.canAccept) still on the table and
     * every pocket, the cue ball is to be sent to the ghost ball (two radii behind the ball on the
     * pocket line); a pot whose paths are open (isPathBlocked: the cue ball's to the ghost ball and
     * the ball's to the pocket) is rated by MapCell.computeWeight with the match's shot rating
     * (refs[11]), and the pot that weighs most wins. The cue of the player at the table turns to
     * the nearest ball it may play (aimAtTarget), which is the shot when no pot is open, and then
     * on by the angle from there to the winning ghost ball (turnYaw, as the keys turn it); its
     * direction (refs[3]) follows (SceneState.updateAim). The stroke (ints[3]) comes from the
     * distances, with no spin or offset (ints[1], ints[2], kept by case 88 for the computer).
     */
    public static void planShot(Entity match) {
        Entity rules = (Entity) match.refs[6];
        Entity table = (Entity) match.refs[5];
        MapCell[] balls = (MapCell[]) table.refs[0];
        MapCell[] pockets = (MapCell[]) table.refs[2];
        MapCell cue = balls[0];
        MapCell ghost = new MapCell(99, 0);
        int best = 0;
        int aimX = 0;
        int aimZ = 0;
        int travel = 0;
        int nearest = -1;
        for (int b = 1; b < 16; b++) {
            MapCell ball = balls[b];
            if ((ball.attributes & 0x1f) == 0 || !SceneState.canAccept(b, rules)) {
                continue;
            }
            for (int p = 0; p < 6; p++) {
                MapCell pocket = pockets[p];
                int dx = ball.posX - pocket.posX;
                int dz = ball.offsetX - pocket.offsetX;
                int toPocket = EntityTicker.sqrt(16, (int) ((long) dx * dx >> 16) + (int) ((long) dz * dz >> 16));
                if (toPocket == 0) {
                    continue;
                }
                EntityTicker.setPosition(ball.posX + (int) ((long) dx * 4654 / toPocket), 2327, ball.offsetX + (int) ((long) dz * 4654 / toPocket), ghost);
                if (isPathBlocked(cue, ghost, match) || isPathBlocked(ball, pocket, match)) {
                    continue;
                }
                int weight = MapCell.computeWeight(cue, ball, pocket, false, (Entity) match.refs[11]);
                if (weight > best) {
                    best = weight;
                    aimX = ghost.posX;
                    aimZ = ghost.offsetX;
                    travel = distance(cue, ghost, null) + toPocket;
                }
            }
            int d = distance(cue, ball, null);
            if (nearest == -1 || d < nearest) {
                nearest = d;
            }
        }
        Entity player = (Entity) match.refs[3];
        Entity actor = (Entity) player.refs[0];
        aimAtTarget(player);
        SceneState.updateAim(actor);
        if (best > 0) {
            Entity aim = (Entity) actor.refs[3];
            int toX = aimX - cue.posX;
            int toZ = aimZ - cue.offsetX;
            // the angle from the aim (x, z) to the ghost ball, positive towards (z, -x); under 45
            // degrees its arc tangent, which is finer than the arc cosine of angleBetween there
            long cross = (long) aim.ints[2] * toX - (long) aim.ints[0] * toZ;
            long dot = (long) aim.ints[0] * toX + (long) aim.ints[2] * toZ;
            int turn = CollisionBody.angleBetween(aim, new Entity(toX, 0, toZ, 58));
            if (dot > Math.abs(cross)) {
                turn = arctanFixed(16, (int) ((cross << 16) / dot));
            } else if (cross < 0) {
                turn = -turn;
            }
            turnYaw(turn, actor);
            SceneState.updateAim(actor);
        } else {
            travel = nearest;
        }
        actor.ints[1] = 0;
        actor.ints[2] = 0;
        // the strike is (1 - cos(stroke)) times the power scale (ints[7]) times 4 (enterState
        // 88); the stroke gives 1.5 m/s and 1.5 m/s more for each metre to travel, 5.5 m/s at most
        int speed = Math.min(360448, 98304 + travel * 3 / 2);
        actor.ints[3] = CollisionBody.arcCos(65536 - (int) (((long) speed << 16) / ((long) actor.ints[7] * 4)));
    }
}
