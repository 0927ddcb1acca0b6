import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;

public final class MapCell {
   public int step;
   public int level;
   public int phase;
   public int targetIndex;
   public int velY;
   public int centerY;
   public MapCell linked;
   public int timer;
   public MapCell next;
   public int frame;
   public MapCell parent;
   public int count;
   public int flags;
   public byte kind;
   public int posX;
   public int speed;
   public int posY;
   public CollisionBody rotation;
   public int weight;
   public Entity vector;
   public boolean selected;
   public int velX;
   public int offsetX;
   public int centerX;
   public int velZ;

   // Fixed-point polynomial in the given precision, evaluated after wrapping the input into one period.
   public static int periodicCurve(int shift, int angle) {
      int halfPeriod;
      if(shift == 16) {
         halfPeriod = 205887;
      } else if(shift < 16) {
         halfPeriod = 205887 >> 16 - shift;
      } else {
         halfPeriod = 205887 << shift - 16;
      }

      int period = halfPeriod << 1;
      for(; angle > period; angle -= period) {}
      for(; angle < 0; angle += period) {}
      int square = (int)((long)angle * angle >> shift);
      int highCoefficient;
      if(shift == 16) {
         highCoefficient = 13323;
      } else if(shift < 16) {
         highCoefficient = 13323 >> 16 - shift;
      } else {
         highCoefficient = 13323 << shift - 16;
      }

      int term = (int)((long)highCoefficient * square >> shift);
      int lowCoefficient;
      if(shift == 16) {
         lowCoefficient = 20810;
      } else if(shift < 16) {
         lowCoefficient = 20810 >> 16 - shift;
      } else {
         lowCoefficient = 20810 << shift - 16;
      }

      return (int)((long)((int)((long)(term + lowCoefficient) * square >> shift) + (1 << shift)) * angle >> shift);
   }

   public static void releaseAll(Entity entity) {
      if((Entity)entity.refs[7] != null) {
         EntityTicker.release((Entity)entity.refs[7]);
      }

      if((Entity)entity.refs[14] != null) {
         EntityTicker.release((Entity)entity.refs[14]);
      }

      if((Entity)entity.refs[12] != null) {
         Entity owner = (Entity)((Entity)SceneState.current().refs[9]).refs[7];
         CollisionBody.detach((Entity)entity.refs[12], owner);
         entity.refs[12] = null;
      }

      if((Entity)entity.refs[11] != null) {
         Entity owner = (Entity)((Entity)SceneState.current().refs[9]).refs[7];
         CollisionBody.detach((Entity)entity.refs[11], owner);
         entity.refs[11] = null;
      }

      if((Entity)entity.refs[9] != null) {
         EntityTicker.replaceTarget((Entity)null, (Entity)entity.refs[9]);
         entity.refs[9] = null;
      }

      if((Entity)entity.refs[8] != null) {
         EntityTicker.replaceTarget((Entity)null, (Entity)entity.refs[8]);
         entity.refs[8] = null;
      }

      if((Entity)entity.refs[15] != null && ActionHandler.isReady((Entity)entity.refs[15])) {
         Entity node = (Entity)entity.refs[15];
         EntityTicker.resetNode(node);
         ActionHandler.attachToRoot(node);
      }

      if((Entity)entity.refs[16] != null && ActionHandler.isReady((Entity)entity.refs[16])) {
         ((Entity)entity.refs[16]).values[2] = entity.values[6];
         EntityTicker.tick(0, 0, (Entity)entity.refs[16]);
         Entity node = (Entity)entity.refs[16];
         EntityTicker.resetNode(node);
         ActionHandler.attachToRoot(node);
      }

      entity.refs[15] = null;
      entity.refs[16] = null;
      EntityTicker.clearCache(entity);
      disposeBuffers(entity);
   }

   public MapCell(int id, int kind) {
      this.kind = (byte)kind;
      EntityTicker.setClipRect(id, 0, 0, 0, this);
      this.flags = 2048;
      this.rotation = new CollisionBody(identityMatrix());
      this.phase = 0;
      this.step = 0;
      this.targetIndex = -1;
      this.timer = 0;
      this.frame = 0;
      this.vector = new Entity(58);
   }

   public static void checkRange(Entity source, Entity target) {
      if(target.kind != 213) {
         if((MapCell)target.refs[0] != null && source.state != 0 && (((MapCell)target.refs[0]).flags & 0xf40) != 0) {
            MapCell linked = ((MapCell)target.refs[0]).linked;
            int x = linked.centerX;
            int dy = linked.centerY - target.values[4];
            int dx = x - target.values[3];
            if((int)((long)dy * dy >> 16) + (int)((long)dx * dx >> 16) >= target.values[0]) {
               target.values[5] = target.values[5] | 0x2000;
            }
         }

         return;
      }

      ((Entity[])target.refs[0])[2].mode = (short)(CollisionBody.hasFlag(8192, source) ? 1 : 0);
   }

   public static void resetDisplay(Entity entity) {
      EntityTicker.clearNode(entity);
      ActionHandler.refreshItems(entity);
      int state = readState((Entity)entity.refs[13]);
      if(state != 5 && state != 6 && state != 7 || ((Entity)((Entity)SceneState.current().refs[9]).refs[19]).cullMode == 0) {
         setPhase(0, entity);
      } else {
         setPhase(17, entity);
      }

      SceneState.attach((Entity)entity.refs[10], (Entity)entity.refs[20]);
      SceneState.attach((Entity)entity.refs[9], (Entity)entity.refs[20]);
      ActionHandler.setVisible(true, (Entity)entity.refs[22]);
      EntityTicker.setValueArray((short[])entity.refs[26], (Entity)entity.refs[10]);
      ((Entity)entity.refs[20]).values[2] = 600;
      CollisionBody.resetCounter((Entity)entity.refs[20]);
      EntityTicker.tick(0, 0, (Entity)entity.refs[20]);
      SceneState.attach((Entity)entity.refs[12], (Entity)entity.refs[21]);
      SceneState.attach((Entity)entity.refs[11], (Entity)entity.refs[21]);
      ActionHandler.setVisible(true, (Entity)entity.refs[23]);
      EntityTicker.setValueArray((short[])entity.refs[31], (Entity)entity.refs[12]);
      ((Entity)entity.refs[21]).values[2] = 600;
      CollisionBody.resetCounter((Entity)entity.refs[21]);
      EntityTicker.tick(0, 0, (Entity)entity.refs[21]);
   }

   public static void setIdentity(int shift, Entity matrix) {
      matrix.values[0] = 1 << shift;
      matrix.values[5] = 1 << shift;
      matrix.values[10] = 1 << shift;
      matrix.values[15] = 1 << shift;
      matrix.values[4] = 0;
      matrix.values[8] = 0;
      matrix.values[12] = 0;
      matrix.values[1] = 0;
      matrix.values[9] = 0;
      matrix.values[13] = 0;
      matrix.values[2] = 0;
      matrix.values[6] = 0;
      matrix.values[14] = 0;
      matrix.values[3] = 0;
      matrix.values[7] = 0;
      matrix.values[11] = 0;
   }

   // Stores 11 values for each of 16 cells per frame in a ring buffer.
   public static void recordFrame(Entity recorder) {
      recorder.values[1] = recorder.values[1] + 1;
      int base = 176 * recorder.values[1] % 44000;
      for(int i = 0; i < 16; i++) {
         int offset = base + i * 11;
         MapCell cell = ((MapCell[])((Entity)recorder.refs[0]).refs[0])[i];
         ((int[])recorder.refs[1])[offset + 0] = cell.posX;
         ((int[])recorder.refs[1])[offset + 1] = cell.posY;
         ((int[])recorder.refs[1])[offset + 2] = cell.offsetX;
         ((int[])recorder.refs[1])[offset + 3] = cell.velX;
         ((int[])recorder.refs[1])[offset + 4] = cell.velY;
         ((int[])recorder.refs[1])[offset + 5] = cell.velZ;
         CollisionBody rotation = cell.rotation;
         ((int[])recorder.refs[1])[offset + 6] = rotation.bitFlags;
         ((int[])recorder.refs[1])[offset + 7] = rotation.count;
         ((int[])recorder.refs[1])[offset + 8] = rotation.angle;
         ((int[])recorder.refs[1])[offset + 9] = rotation.weight;
         ((int[])recorder.refs[1])[offset + 10] = cell.flags;
      }
   }

   private static Entity cloneTransformTree(Entity node, Entity context) {
      Entity result = null;
      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)107)) {
         Entity group = new Entity(107);
         group.mode = 1;
         for(int i = 0; i < ActionHandler.count((Entity)node.refs[1]); i++) {
            Entity child = EntityTicker.childAt(i, node);
            if(child.mode != 0) {
               ActionHandler.append(cloneTransformTree(child, context), group);
            }
         }

         result = group;
      } else if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)187)) {
         Entity transform = null;
         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)12)) {
            Entity copy = new Entity(12);
            copy.mode = 1;
            SceneState.setTranslation(ActionHandler.translationOf(node), copy);
            transform = copy;
         }

         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)99)) {
            Entity copy = new Entity(99);
            copy.mode = 1;
            copyTransform(SceneState.rotationOf(node), copy);
            transform = copy;
         }

         if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)241)) {
            Entity copy = new Entity(241);
            copy.mode = 1;
            copyScale((Entity)node.refs[2], copy);
            transform = copy;
         }

         Entity child = (Entity)node.refs[1];
         if(child.mode != 0) {
            Entity clone = cloneTransformTree(child, context);
            transform.refs[1] = clone;
            SceneState.markDirty(true, transform);
         }

         result = transform;
      }

      return result;
   }

   public static void applyTransform(Entity node, Group group, Entity context) {
      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)12)) {
         Entity translation = new Entity(ActionHandler.translationOf(node), 58);
         ((Transformable)group)
               .setTranslation((float)translation.values[0] / 65536, (float)translation.values[1] / 65536, (float)translation.values[2] / 65536);
         return;
      }

      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)99)) {
         CollisionBody rotation = new CollisionBody(SceneState.rotationOf(node));
         Entity axis = new Entity(58);
         ((Transformable)group)
               .setOrientation((float)ActionHandler.toDegrees(16, EntityTicker.toAxisAngle(axis, 16, rotation)) / 65536, (float)axis.values[0] / 65536,
               (float)axis.values[1] / 65536, (float)axis.values[2] / 65536);
         return;
      }

      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)241)) {
         Entity scale = new Entity((Entity)node.refs[2], 58);
         ((Transformable)group)
               .setScale((float)scale.values[0] / 65536, (float)scale.values[1] / 65536, (float)scale.values[2] / 65536);
      }
   }

   // Clears the stored value unless one of the owned items is in the product list.
   public static void checkProducts(int value, Entity store) {
      store.values[4] = value;
      if(ActionHandler.isActive(store)) {
         if((SceneState[])store.refs[2] == null) {
            SceneState products = new SceneState(SceneState.lookup(stringOf("MG_PRODUCTS")));
            int productCount = 0;
            if(hasContent(products)) {
               SceneState separator = new SceneState(stringOf(","));
               Entity tokenizer = new Entity(products, separator, 248);
               SceneState[] list = CollisionBody.split(tokenizer, productCount = countTokens(tokenizer), store);
               store.refs[2] = list;
            }

            store.values[2] = productCount;
         }

         if((SceneState[])store.refs[3] == null) {
            SceneState owned = (SceneState)elementAt(0, (Entity)((Entity)store.refs[0]).refs[0]);
            SceneState separator = new SceneState(stringOf(","));
            Entity tokenizer = new Entity(owned, separator, 248);
            int tokens = countTokens(tokenizer);
            store.values[3] = tokens;
            SceneState[] list = CollisionBody.split(tokenizer, store.values[3], store);
            store.refs[3] = list;
         }

         int found;
         search: {
            if(store.values[2] > 0) {
               for(int i = 0; i < store.values[3]; i++) {
                  SceneState item = ((SceneState[])store.refs[3])[i];
                  for(int j = 0; j < store.values[2]; j++) {
                     if(EntityTicker.equalsText(((SceneState[])store.refs[2])[j], item)) {
                        found = 1;
                        break search;
                     }
                  }
               }
            }

            found = 0;
         }

         if(found == 0) {
            store.values[4] = 0;
         }
      }
   }

   public static void resetSession(Entity session) {
      session.mode = 0;
      EntityTicker.setSlot(0, false, session);
      session.values[2] = 3;
      session.values[7] = 0;
      session.values[1] = 0;
      session.values[5] = 0;
      session.values[3] = 0;
      session.values[4] = 0;
      session.values[6] = -1;
      SceneState.assign(new SceneState(), (SceneState)session.refs[3]);
      session.refs[1] = null;
      session.refs[1] = null;
      Entity list = new Entity(4);
      session.refs[1] = list;
      for(int i = 0; i < 3; i++) {
         ((int[])((Entity)session.refs[2]).refs[0])[i] = 0;
      }

      for(int i = 0; i < ((boolean[])session.refs[0]).length; i++) {
         ((boolean[])session.refs[0])[i] = false;
      }

      for(int i = 0; i < 4; i++) {
         ((int[])session.refs[4])[i] = -1;
      }
   }

   public static void alignCamera(Entity scene) {
      Entity camera = (Entity)((Entity)((Entity)scene.refs[13]).refs[3]).refs[0];
      Entity marker = ((Entity[])scene.refs[36])[28];
      Entity markerChild = (Entity)((Entity[])scene.refs[36])[28].refs[1];
      int x = ActionHandler.translationOf(((Entity[])scene.refs[8])[0]).values[0];
      int z = ActionHandler.translationOf(((Entity[])scene.refs[8])[0]).values[2];
      EntityTicker.prepare(0, camera);
      CollisionBody base = (CollisionBody)camera.refs[1];
      CollisionBody local = (CollisionBody)camera.refs[2];
      CollisionBody combined = newRotation();
      ActionHandler.multiply(combined, local, base);
      copyTransform(combined, markerChild);
      Entity position = new Entity(x, 2327, z, 58);
      CollisionBody.store(ActionHandler.transform(ActionHandler.pointAt(camera.values[0] + 2327, 16, (Entity)camera.refs[3]), position), position);
      SceneState.setTranslation(position, marker);
      EntityTicker.refresh(scene);
   }

   public static Entity createAction(int id, Entity context) {
      Entity action = null;
      Entity config = (Entity)((Entity)SceneState.current().refs[9]).refs[15];
      if(id == -16) {
         Entity created = new Entity(201);
         action = created;
         CollisionBody.configure(20, 1802295, 20, 21, 0, 7, -97, 6, created);
      } else if(id != -20 && id != -21) {
         if(id == -17) {
            Entity created = new Entity(43);
            action = created;
            SceneState.initEffect(21, 2424906, created);
            SceneState.addEffect(new Entity(132), created);
         } else if(id == -15) {
            action = createAction(-17, context);
         } else if(id == -22) {
            SceneState prefix = (SceneState)config.refs[1];
            SceneState key = stringOf("MG_BUYURI_");
            SceneState uri = new SceneState(SceneState.concat(prefix.text, key));
            thesimspool pool = SceneState.pool;
            if(!tryOpen(ActionHandler.asString(uri), true, pool)) {
               action = CollisionBody.errorAction(-103, context);
            }
         } else if(id == -23) {
            SceneState prefix = (SceneState)config.refs[1];
            SceneState key = stringOf("MG_CATURI_");
            SceneState uri = new SceneState(SceneState.concat(prefix.text, key));
            thesimspool pool = SceneState.pool;
            if(!tryOpen(ActionHandler.asString(uri), true, pool)) {
               action = CollisionBody.errorAction(-103, context);
            }
         }
      } else {
         int target = -22;
         if(id == -21) {
            target = -23;
         }

         Entity created = new Entity(168);
         action = created;
         ActionHandler.initAction(22, 1835064, target, -97, 14, created);
      }

      return action;
   }

   private static int buildGroups(Entity node, Entity source, Group parentGroup, Group currentGroup, int index, Entity scene) {
      int lastIndex = index;
      int total = ActionHandler.countOf((Entity)scene.refs[8]);
      int position = -1;
      for(int i = 0; i < total; i++) {
         if(node == ((Entity[])source.refs[1])[i]) {
            position = i;
         }
      }

      ((short[])scene.refs[13])[position] = (short)index;
      Group group = currentGroup;
      if(currentGroup == null) {
         Group created = new Group();
         group = created;
         ((Group[])scene.refs[11])[index] = created;
         if(parentGroup != null) {
            parentGroup.addChild(created);
         }
      }

      if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)107)) {
         int children = ActionHandler.count((Entity)node.refs[1]);
         for(int i = 0; i < children; i++) {
            Entity child = EntityTicker.childAt(i, node);
            if(child.mode != 0) {
               lastIndex = buildGroups(child, source, group, null, lastIndex + 1, scene);
            } else {
               group.addChild(ActionHandler.nodeOf(child));
            }
         }
      } else if(node instanceof Entity && ActionHandler.isKindOf(node.kind, (short)187)) {
         applyTransform(node, group, scene);
         Entity child = (Entity)node.refs[1];
         if(child.mode != 0) {
            lastIndex = buildGroups(child, source, parentGroup, group, index, scene);
         } else {
            group.addChild(ActionHandler.nodeOf(child));
         }
      }

      return lastIndex;
   }

   public static void selectTab(int tab, ActionHandler handler, Entity panel) {
      if(tab != panel.values[0]) {
         boolean opened;
         if(tab != -1 && handler == null) {
            opened = true;
         } else {
            opened = false;
         }

         for(int i = 0; i < 2; i++) {
            boolean shown;
            if(tab != i && tab != 2) {
               shown = false;
            } else {
               shown = true;
            }

            ActionHandler.setVisible(shown, ((Entity[])panel.refs[2])[i]);
            Entity inactive = ((Entity[])panel.refs[1])[i];
            boolean hidden;
            if(!shown) {
               hidden = true;
            } else {
               hidden = false;
            }

            ActionHandler.setVisible(hidden, inactive);
         }

         boolean shown;
         if(tab == 2) {
            shown = true;
         } else {
            shown = false;
         }

         ActionHandler.setVisible(shown, ((Entity[])panel.refs[2])[3]);
         Entity inactive = ((Entity[])panel.refs[1])[3];
         boolean hidden;
         if(!shown) {
            hidden = true;
         } else {
            hidden = false;
         }

         ActionHandler.setVisible(hidden, inactive);
         Entity content = (Entity)panel.refs[0];
         boolean visible;
         if(tab != -1) {
            visible = true;
         } else {
            visible = false;
         }

         ActionHandler.setVisible(visible, content);
         ActionHandler.bindHandler(handler, (Entity)panel.refs[3]);
         if(opened && ((Entity)panel.refs[4]).enabled != 0) {
            SceneState.reset((Entity)panel.refs[4]);
         }

         setHighlighted(opened, (Entity)panel.refs[4]);
         panel.values[0] = tab;
      }
   }

   public static void setActiveRecursive(boolean active, Entity node) {
      short kind = node.kind;
      if(kind != 82) {
         if(kind != 177 && kind != 66 && kind != 108 && kind != 225 && kind != 73) {
            CollisionBody.setEnabled(active, node);
            for(Entity child = (Entity)node.refs[3]; child != null; child = (Entity)child.refs[0]) {
               setActiveRecursive(active, child);
            }

            int flag;
            if(active) {
               flag = 1;
            } else {
               flag = 0;
            }

            CollisionBody.post(node, -122, flag, node);
            return;
         }

         CollisionBody.setEnabled(active, node);
         return;
      }

      Entity registry = SceneState.registry;
      if(active) {
         int i = 0;
         while(true) {
            if(i >= registry.params[2]) {
               Entity[] entries = (Entity[])registry.refs[1];
               short size = registry.params[2];
               registry.params[2] = (short)(size + 1);
               entries[size] = node;
               break;
            }

            if(((Entity[])registry.refs[1])[i] == node) {
               break;
            }

            i++;
         }
      } else {
         int found = 0;
         for(int i = 0; i < registry.params[2]; i++) {
            if(found != 0) {
               ((Entity[])registry.refs[1])[i - 1] = ((Entity[])registry.refs[1])[i];
            } else if(((Entity[])registry.refs[1])[i] == node) {
               found = 1;
            }
         }

         if(found != 0) {
            Entity[] entries = (Entity[])registry.refs[1];
            short[] sizes = registry.params;
            short size = (short)(registry.params[2] - 1);
            sizes[2] = size;
            entries[size] = null;
         }
      }

      CollisionBody.setEnabled(active, node);
   }

   private static void copyTransformTree(Entity source, Entity target, Entity context) {
      if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)107)) {
         int nextIndex = 0;
         for(int i = 0; i < ActionHandler.count((Entity)source.refs[1]); i++) {
            Entity child = EntityTicker.childAt(i, source);
            if(child.mode != 0) {
               Entity match;
               for(match = null; match == null || match.mode == 0; match = EntityTicker.childAt(nextIndex++, target)) {}
               copyTransformTree(child, match, context);
            }
         }

         return;
      }

      if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)187)) {
         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)12)) {
            SceneState.setTranslation(ActionHandler.translationOf(source), target);
         }

         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)99)) {
            copyTransform(SceneState.rotationOf(source), target);
         }

         if(source instanceof Entity && ActionHandler.isKindOf(source.kind, (short)241)) {
            copyScale((Entity)source.refs[2], target);
         }

         copyTransformTree((Entity)source.refs[1], (Entity)target.refs[1], context);
      }
   }

   public static void disposeBuffers(Entity entity) {
      if((Entity)entity.refs[5] != null) {
         ActionHandler.attachToRoot((Entity)entity.refs[5]);
      }

      ((Entity)entity.refs[4]).refs[0] = null;
      ((Entity)entity.refs[3]).refs[0] = null;
      if((Entity)entity.refs[6] != null) {
         EntityTicker.replaceTarget((Entity)null, (Entity)entity.refs[6]);
         entity.refs[6] = null;
      }

      Entity scene = SceneState.current();
      if((Entity)entity.refs[2] != null) {
         CollisionBody.detach((Entity)entity.refs[1], (Entity)((Entity)scene.refs[9]).refs[7]);
         entity.refs[1] = null;
         entity.refs[2] = null;
      }

      Entity[] buffers = (Entity[])((Entity)scene.refs[9]).refs[14];
      for(int i = 0; i < 6; i++) {
         if(buffers[i] != null) {
            EntityTicker.release(buffers[i]);
         }
      }
   }

   public static void placeItem(int row, int col, int posA, int posB, boolean first, boolean second, Entity t) {
      MapCell cell = ((MapCell[])t.refs[0])[col];
      int x = cell.posX;
      long cos = CollisionBody.cos(16, posA);
      int radius = 4653 + posB;
      ActionHandler.setDimensions(row, x + (int)(cos * radius >> 16), cell.offsetX + (int)((long)ActionHandler.sin(16, posA) * radius >> 16), first, second, t);
   }

   public static void copyTransform(CollisionBody t, Entity e) {
      short kind = e.kind;
      CollisionBody target;
      CollisionBody identity;
      switch(kind) {
      case 99:
         target = (CollisionBody)e.refs[2];
         target.bitFlags = t.bitFlags;
         target.count = t.count;
         target.angle = t.angle;
         target.weight = t.weight;
         target = (CollisionBody)e.refs[2];
         identity = identityMatrix();
         int isIdentity;
         if(target.bitFlags == identity.bitFlags && target.count == identity.count && target.angle == identity.angle && target.weight == identity.weight) {
            isIdentity = 1;
         } else {
            isIdentity = 0;
         }

         e.state = (short)isIdentity;
         e.dirty = 1;
         break;
      case 192:
         copyTransform(t, (Entity)e.refs[3]);
         break;
      default:
         target = (CollisionBody)e.refs[1];
         target.bitFlags = t.bitFlags;
         target.count = t.count;
         target.angle = t.angle;
         target.weight = t.weight;
      }

   }
}
