/*
 * Interprets game entities by numeric type codes. checkCondition scores a map cell against an
 * entity's per-type table, bumping counters or clearing the entity's status, and forwards the cell
 * along a chain of entities. runQueuedActions drives a state machine held in a scope entity: it
 * runs exit work for the current entity, switches to a queued index, and dispatches the new
 * entity. Fixed-point helpers rotate vectors, multiply quaternions in 28 fraction bits and compute
 * arctangents. aimAtTarget turns a camera toward the nearest eligible cell, and initRenderState
 * fills a render entity from a node's children and, when flagged, adjusts M3G materials, texture
 * blending and scope.
 */
import java.util.Vector;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ActionHandler {
  public Image2D image2D;

  public int intValues[];
  public short shorts[];
  public byte buffer[];
  public byte kind;
  public short anchor;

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
            flag = (node.enabled.typeCode == 2);
            break;
          case 2:
            flag = (node.enabled.typeCode == 3);
            break;
          case 3:
            flag = (node.enabled.typeCode == 4);
            break;
          case 4:
            flag = (node.enabled.typeCode == 5);
            break;
          case 5:
            flag = node.enabled.typeCode == 0;
            break;
          case 6:
            flag = node.enabled.typeCode == 1;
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
          flag = (node.enabled.typeCode == 5);
        } else if (node.speed == 2) {
          flag = (node.enabled.typeCode == 3);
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
        int mode = SceneState.readMode((Entity) skinnedState.refs[2]);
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
                skinnedState.resolved = (short) (EntityTicker.slotGroup(slot) == target ? 1 : 0);
              }
            }
          }
        }
        // forward the same cell to the chained state, if any
        if ((Entity) skinnedState.refs[3] != null) {
          // Recursion follows refs[3] until it is null, so the chain must not loop back on itself.
          checkCondition(node, (Entity) skinnedState.refs[3]);
        }
        return;
      }
      case 139:
        switch (node.speed) {
          case 1:
            flag = (node.enabled.typeCode == 4);
            break;
          case 2:
            flag = (node.enabled.typeCode == 0);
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
            flag = (node.enabled.typeCode == 3);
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
            flag = (node.enabled.typeCode == 1);
            break;
          case 2:
            flag = (node.enabled.typeCode == 3);
            break;
          case 3:
            flag = (node.enabled.typeCode == 0);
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
          flag = (node.enabled.typeCode == 5);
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
            flag = (node.enabled.typeCode == 2);
            break;
          case 2:
            flag = (node.enabled.typeCode == 3);
            break;
          case 3:
            flag = (node.enabled.typeCode == 2);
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
          flag = (node.enabled.typeCode == 3);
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
            flag = (node.enabled.typeCode == 2);
            break;
          case 2:
            flag = (node.enabled.typeCode == 3);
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
      CollisionBody.dispatchOpcode(((Entity[]) gameplayScope.refs[10])[gameplayScope.values[5]]);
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
          MapCell.setFlagAt((short) 29, false, (Entity) entity2.refs[1]);
          SceneState.setEnabled(false);
          break;

        case 183:
          setDepthTest(true, (Entity) entity2.refs[1]);
          break;

        case 178:
          if (SceneState.isHidden(entity2)) {
            Entity entity1 = null;
            MapCell.refreshExtent((Entity) ((Entity) SceneState.getRoot().refs[9]).refs[5]);

            SceneState.setEnabled(false);
            Entity entity3 = (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0];
            if (entity3.values[0] != -1) {
              MapCell.releaseSlot(entity3.values[0], entity3);
              MapCell.releaseSlot(getRowStride(), entity3);
            }
          }
          break;

        case 184:
          Entity entity = null;
          // values[3] is scaled by ten and dropped to an integer. For example, 52429 gives 524290
          // >> 16 = 8, which is above 7 and triggers applyPending when the object is not complete.
          int l1 = ((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]).values[3] * 10 >> 16;

          if ((!isComplete((Entity) ((Entity) entity2.refs[2]).refs[3]) && (l1 > 7)))
            MapCell.applyPending(500);

          Entity entity4 = (Entity) SceneState.getRoot().refs[9];
          Entity entity5 = (Entity) entity4.refs[0];
          Entity entity6 = ((Entity[]) entity5.refs[2])[0];
          int level = MapCell.readCount((Entity) entity2.refs[3]);
          // The level is only ever raised here, never lowered.
          if (entity6.values[2] < level)
            EntityTicker.propagateLevel(level, entity6);

          break;

        case 250:
          setDepthTest(true, (Entity) entity2.refs[1]);
          if (j2 == 5)
            EntityTicker.clearFlags((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]);
          entity2.values[0] = -1;
          break;

        case 114:
          MapCell.advanceTweens(0, (Entity) ((Entity) entity2.refs[2]).refs[2]);

          setVisible(false, (Entity) ((Entity) ((Entity) entity2.refs[0]).refs[8]).refs[3]);
          entity2.values[1] = -1;

          Entity behaviourParent1 = (Entity) SceneState.getRoot().refs[9];
          Entity behaviourChild2 = (Entity) behaviourParent1.refs[0];
          MapCell.releaseSlot(3, behaviourChild2);
          MapCell.releaseSlot(14, behaviourChild2);

          Entity ps = (Entity) ((Entity) entity2.refs[0]).refs[18];
          EntityTicker.resetNode(ps);

          break;

        case 141:
          Entity vis = (Entity) entity2.refs[2];
          Entity primParent = (Entity) vis.refs[6];
          int v5 = EntityTicker.getMaskBits(primParent);
          // Either mask bit 2 or bit 3 is enough to set flagC before the view is flushed.
          if ((v5 & 0xc) != 0) {
            vis.flagC = 1;
          }
          EntityTicker.flushView(vis);

          SceneState.updateSlot(primParent.values[5], vis);
          SceneState.dispatch(0, (Entity) ((Entity) SceneState.getRoot().refs[9]).refs[0]);

          entity2.status = 0;
          break;

        case 164:
          Entity entity12 = (Entity) ((Entity) entity2.refs[2]).refs[3];

          clearBindings((Entity) entity2.refs[1]);

          if (!isComplete(entity12)) {
            MapCell.setDisabled(false, (Entity) entity2.refs[1]);
          }
          break;

        case 41:
          if (j2 == 6)
            MapCell.releaseHandle((Entity) ((Entity) ((Entity) entity2.refs[2]).refs[3]).refs[0]);
          setDepthTest(true, (Entity) entity2.refs[1]);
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
      dispatch(i2, ((Entity[]) gameplayScope.refs[10])[gameplayScope.values[5]]);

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
    int l1 = animationData.cursor >> shift, i3 = animationData.base >> shift;
    int k3 = animationData.count >> shift, i4 = animationData.bottom >> shift;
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

  // Multiplies two 4.28 fixed-point quaternions and normalizes the result
  public static void multiplyQuaternions(
    CollisionBody animationData, CollisionBody animationData2, CollisionBody animationData3) {
    int l = 28;
    // The second operand's components are cached in locals, so the result may be the same object
    // as animationData2. It must not be the same object as animationData3, whose fields are read
    // while the result is being written.
    int i1 = animationData2.cursor, j1 = animationData2.base;
    int k1 = animationData2.count, l1 = animationData2.bottom;
    animationData.cursor = (int) ((long) animationData3.cursor * i1 >> l) - ((int) ((long) animationData3.base * j1 >> l) + (int) ((long) animationData3.count * k1 >> l) + (int) ((long) animationData3.bottom * l1 >> l));
    animationData.base = (int) ((long) animationData3.cursor * j1 >> l) + (int) ((long) animationData3.base * i1 >> l) + (int) ((long) animationData3.count * l1 >> l) - (int) ((long) animationData3.bottom * k1 >> l);
    animationData.count = (int) ((long) animationData3.cursor * k1 >> l) + (int) ((long) animationData3.count * i1 >> l) - (int) ((long) animationData3.base * l1 >> l) + (int) ((long) animationData3.bottom * j1 >> l);
    animationData.bottom = (int) ((long) animationData3.cursor * l1 >> l) + (int) ((long) animationData3.bottom * i1 >> l) + (int) ((long) animationData3.base * k1 >> l) - (int) ((long) animationData3.count * j1 >> l);
    i1 = animationData.base;
    j1 = animationData.count;
    k1 = animationData.bottom;
    l1 = animationData.cursor;
    // Sum of the squared components, still with 28 fraction bits.
    i1 = (int) ((long) i1 * i1 >> l) + (int) ((long) j1 * j1 >> l) + (int) ((long) k1 * k1 >> l) + (int) ((long) l1 * l1 >> l);
    // 4611686018427387904 is 2^62. The scale factor is 2^62 divided by the value from
    // isqrtShifted, shifted down by 6. It then multiplies every component with 28 fraction bits.
    l1 = (int) (4611686018427387904L / EntityTicker.isqrtShifted(28, i1) >> 6);
    animationData.cursor = (int) ((long) animationData.cursor * l1 >> 28);
    animationData.base = (int) ((long) animationData.base * l1 >> 28);
    animationData.count = (int) ((long) animationData.count * l1 >> 28);
    animationData.bottom = (int) ((long) animationData.bottom * l1 >> 28);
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

      int magF = EntityTicker.vectorLog2((Entity) cameraRoot.refs[1]);
      // The first term is always zero, so horiz equals az.
      int horiz = (int) ((long) (0 << 16) * ax >> 16) + (int) ((long) (65536) * az >> 16);

      if (magF != 0) {
        // horiz is divided by magF with 16 fraction bits. If magF is zero, the division is skipped
        // and the camera is left unchanged.
        int angleF = (int) (((long) horiz << 16) / magF);
        int angle8 = CollisionBody.scaleValue(angleF);

        // scaleValue yields an unsigned angle, so the sign of the x offset picks the side to turn
        // toward.
        int finalAngle = dx2 >= 0 ? angle8 : -angle8;

        Entity cameraRotation = (Entity) cameraRoot.refs[0];
        // The new rotation's components are copied into the existing CollisionBody held by the
        // camera, and status 1 marks that rotation as set.
        CollisionBody animQ = new CollisionBody(EntityTicker.allocate(16), finalAngle, 16);
        CollisionBody animQ2 = (CollisionBody) cameraRotation.refs[2];
        animQ2.cursor = animQ.cursor;
        animQ2.base = animQ.base;
        animQ2.count = animQ.count;
        animQ2.bottom = animQ.bottom;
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
    Entity appearance = (Entity) EntityTicker.getChildByType((byte) 23, false, false, node);

    simple.refs[6] = appearance;

    Entity animationData = (Entity) EntityTicker.getChildByType((byte) 24, false, false, node);

    simple.refs[4] = animationData;

    Entity material = (Entity) EntityTicker.getChildByType((byte) 30, false, false, node);

    simple.refs[1] = material;

    if ((Entity) simple.refs[6] != null && (Entity) simple.refs[1] != null) {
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
      int scale = CollisionBody.readCounter(node);
      CollisionBody.copyState2((Entity) simple.refs[3], (Entity) ((Entity) simple.refs[5]).refs[0]);
      EntityTicker.setScale(scale, (Entity) simple.refs[5]);
    }
    simple.flagC = (short) (SceneState.isSet(node) ? 1 : 0);
    if (simple.flagC != 0) {
      simple.flagC = 1;
      Entity appearance2 = (Entity) simple.refs[1];
      int i;
      // M3G reports numTextureUnits as an Integer in the Graphics3D properties table.
      int numTranslationTextures = ((Integer) Graphics3D.getProperties().get("numTextureUnits")).intValue();
      int totalTranslationTextures = 0;
      // Textures are counted on the Appearance stored directly in refs[5] of appearance2.
      for (i = 0; i < numTranslationTextures; i++)
        if (((Appearance) appearance2.refs[5]).getTexture(i) != null)
          totalTranslationTextures++;

      Material material_0_ = CollisionBody.getAppearance(appearance2).getMaterial();
      if (material_0_ == null) {
        material_0_ = new Material();
        CollisionBody.getAppearance(appearance2).setMaterial(material_0_);
      }
      // 1024 and 2048 are the M3G ambient and diffuse colour targets. Ambient gets white with zero
      // alpha, and diffuse gets opaque white.
      material_0_.setColor(1024, 16777215);
      material_0_.setColor(2048, -1);

      int modulate = 227;
      // Only the first totalTranslationTextures units are visited, so a texture sitting after an
      // empty unit is not switched to modulate, which is blending mode 227.
      for (i = 0; i < totalTranslationTextures; i++)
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

}
