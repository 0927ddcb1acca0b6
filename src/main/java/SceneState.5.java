/*
 * Keeps shared static scene state and runs the per-type logic for scene nodes. dispatchEvent
 * reacts to input events and routeEvent to higher-level events, and both choose a branch first by
 * node.type and then by event and parameter; routeEvent hands unmatched types to handleEvent.
 * initObject fills a node's children when it is prepared, and resetObject returns its fields to
 * starting values, in both cases by type. Most branches reach shared nodes through
 * getRoot().children[9]. acquireLock lets two threads, the pool's gameThread and any other thread,
 * take turns using counter and dirtyFlags.
 */
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Transform;

/**
 * Instances only carry the data byte array; every other field is static and shared by all callers.
 */
public final class SceneState {

   public static Object lock;
   public static int counter;              // whose turn it is in acquireLock
   public static int counter2;
   public static thesimspool pool;
   public static thesimspool secondaryPool;
   public static boolean dirty = true;
   public static int[] indexTable;
   public static int[] intBuffer;
   public static short[] shortBuffer;
   public static int phase;
   public static boolean paused;
   public static int fadeTimer;
   public static int budget;
   public static int frameCount;
   public static int mode2;
   public static int[] dirtyFlags;         // per-thread lock depth, used by acquireLock
   public static Node currentNode;
   public static boolean enabled;
   public static Background background;
   public static Transform transform;
   public static Transform cameraTransform;
   public static short currentId;
   /**
    * routeEvent case 232 reads data[0] and passes the whole array to ActorPosition.count.
    */
   public byte[] data;
   /**
    * Fifty handles are created once, when the class is first initialized.
    */
   public static Handle[] slots = ActorPosition.createHandles(50);
   public static byte[] auxBytes;
   public static byte[] byteBuffer;

   /**
    * Returns false on every path, so callers get nothing from the result; all its work is done as
    * side effects on node and its children.
    */
   private static boolean dispatchEvent(int eventType, Node node) {
      switch(node.type) {
      case 36:
      case 51:
      case 88:
      case 89:
      case 93:
      case 114:
      case 119:
      case 125:
      case 141:
      case 144:
      case 178:
      case 179:
      case 184:
         // This whole group of types reacts only to event 5, and ignores every other event.
         if(eventType == 5) {
            Handle.onSelect(node);
         }
         return false;
      case 41:
         // Acts only when children[1] is not blocked and the pending count on the owner's
         // children[7] is zero; otherwise every event is dropped.
         if(!isBlocked((Node) node.children[1]) && ActorPosition.countPending((Node) ((Node) node.children[0]).children[7]) == 0) {
            if(eventType == 5) {
               ActorPosition.setActive(false, (Node) node.children[1]);
               // values[0] becomes 9 on event 5. On event 7 it becomes 6 or 5, depending on
               // whether the checkbox at children[2].children[3] is checked.
               node.values[0] = 9;
            } else if(eventType == 7) {
               ActorPosition.setActive(false, (Node) node.children[1]);
               if(Handle.isChecked((Node) ((Node) node.children[2]).children[3])) {
                  node.values[0] = 6;
               } else {
                  node.values[0] = 5;
               }
            } else if(eventType == 16) {
               Node target = (Node) ((Node) node.children[0]).children[13];
               int value;
               // Toggle: a flag byte of 0 gives 1 and any other byte gives 0, and applyState
               // receives that value. The owner is then given values[6] = 2 and status = 1.
               if((byte) target.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
               Handle.applyState((byte) value, null, null, target);
               Node owner = (Node) node.children[0];
               owner.values[6] = 2;
               owner.status = 1;
            }
         }
         return false;
      case 101:
      case 110:
      case 223:
         return false;
      case 126:
         {
            Node display = (Node) node.children[14];
            // Event 14 flips setting.mode between 0 and 1 and refreshes display. The steps after
            // this run for every event.
            if(eventType == 14) {
               Node setting = (Node) ((Node) getRoot().children[9]).children[19];
               int value;
               if(setting.mode == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
               setting.mode = (short) value;
               NodeOps.update(true, display);
            }
            Node control = (Node) node.children[7];
            // Events 25 and 6 skip the control logic. For other events, a busy control or one
            // whose values[0] is 1 gets applyMode(3); a control at 0 is activated only on event
            // 10.
            if(eventType != 25 && eventType != 6) {
               if(!ActorPosition.isBusy(control) && control.values[0] != 1) {
                  if(control.values[0] == 0 && eventType == 10) {
                     NodeOps.activate(control);
                  }
               } else {
                  applyMode(3, control);
               }
            }
            // Recurses into the child chosen by values[5] from the array in children[10], so that
            // index must lie inside the array. The child's own type picks its branch.
            dispatchEvent(eventType, ((Node[]) node.children[10])[node.values[5]]);
            forwardInput(eventType, false, (Node) node.children[13]);
            // The display's values 4 and 5 are cleared after every event, including events that
            // did nothing above.
            display.values[4] = 0;
            display.values[5] = 0;
            return false;
         }
      case 164:
         {
            Node panel = (Node) node.children[2];
            Object result = null;
            if(eventType == 5) {
               // Event 5 moves node to phase 5 only if the test on panel.children[5] passes.
               if(NodeLogic.test(0, (Node) panel.children[5])) {
                  NodeOps.setPhase(5, node);
               }
            } else if(eventType != 1 && eventType != 2 && eventType != 3 && eventType != 4) {
               if(eventType == 16) {
                  Node target = (Node) ((Node) node.children[0]).children[13];
                  int value;
                  if((byte) target.flags[0] == 0) {
                     // Unlike the other toggles, this one applies 14 instead of 1 when the flag is
                     // clear, and it then closes node.
                     value = 14;
                  } else {
                     value = 0;
                  }
                  Handle.applyState((byte) value, null, null, target);
                  NodeLogic.close(node);
               }
            } else {
               // The press is forwarded only while panel.values[5] is at most 250, but the move
               // below happens either way.
               if(panel.values[5] <= 250) {
                  NodeLogic.press(eventType, 0, (Node) ((Node) node.children[2]).children[3]);
               }
               // Events 1 to 4 map to move directions 0, 2, 1 and 3; for example, event 3 moves in
               // direction 1.
               if(eventType == 1) {
                  NodeOps.move(0, false, (Node) node.children[1]);
               } else if(eventType == 2) {
                  NodeOps.move(2, false, (Node) node.children[1]);
               } else if(eventType == 3) {
                  NodeOps.move(1, false, (Node) node.children[1]);
               } else if(eventType == 4) {
                  NodeOps.move(3, false, (Node) node.children[1]);
               }
            }
            return false;
         }
      case 183:
         // Nothing happens unless the owner's children[13] has a count of zero.
         if(((Node) ((Node) node.children[0]).children[13]).count == 0) {
            Node target = (Node) ((Node) node.children[2]).children[3];
            if(eventType == 5) {
               if(Handle.isChecked(target)) {
                  NodeOps.setPhase(6, node);
               } else {
                  NodeOps.setPhase(7, node);
               }
            } else if(eventType == 7 && NodeOps.canProceed(target)) {
               NodeOps.setPhase(3, node);
            } else if(eventType == 16) {
               Node toggleTarget = (Node) ((Node) node.children[0]).children[13];
               int value;
               if((byte) toggleTarget.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
               Handle.applyState((byte) value, null, null, toggleTarget);
            } else if(((Node) node.children[2]).values[5] <= 250) {
               NodeLogic.input(eventType, 0, 0, target);
            }
         }
         return false;
      case 250:
         // Requires values[0] to be -1. Once event 5 or 7 sets it to 7 or 5, later events are
         // ignored here for as long as it stays different from -1.
         if(node.values[0] == -1 && !ActorPosition.isLocked((Node) node.children[1]) && ActorPosition.countPending((Node) ((Node) node.children[0]).children[7]) == 0) {
            if(eventType == 5) {
               NodeLogic.confirm(false, (Node) node.children[1]);
               node.values[0] = 7;
            } else if(eventType == 7) {
               NodeLogic.confirm(false, (Node) node.children[1]);
               node.values[0] = 5;
            } else if(eventType == 1) {
               // Uses the same direction mapping as case 164, but through NodeLogic.move.
               NodeLogic.move(0, false, (Node) node.children[1]);
            } else if(eventType == 2) {
               NodeLogic.move(2, false, (Node) node.children[1]);
            } else if(eventType == 3) {
               NodeLogic.move(1, false, (Node) node.children[1]);
            } else if(eventType == 4) {
               NodeLogic.move(3, false, (Node) node.children[1]);
            } else if(eventType == 16) {
               Node target = (Node) ((Node) node.children[0]).children[13];
               int value;
               if((byte) target.flags[0] == 0) {
                  value = 1;
               } else {
                  value = 0;
               }
               Handle.applyState((byte) value, null, null, target);
               Node owner = (Node) node.children[0];
               owner.values[6] = 2;
               owner.status = 1;
            }
         }
         return false;
      case 253:
         if(eventType == 5) {
            // Event 5 toggles node with false as the first argument; other events are ignored.
            NodeOps.toggle(false, node);
         }
         return false;
      default:
         return false;
      }
   }

   public static void storeVector(Node list, Node node) {
      // Copies list.values[0..2] into slots 4 to 6 of the int array in node.children[1]. That
      // array needs at least 7 elements.
      int[] v = (int[])node.children[1];
      v[4] = list.values[0];
      v[5] = list.values[1];
      v[6] = list.values[2];
   }

   /**
    * Returns whether the event was handled. Types not listed are passed to handleEvent, and the
    * first group forwards to children[4], recursing until it reaches a type that does not forward.
    */
   public static boolean routeEvent(Node list, int eventType, int parameter, Node node) {
      switch(node.type) {
      case 11:
      case 63:
      case 112:
      case 161:
      case 216:
      case 222:
         return routeEvent(list, eventType, parameter, (Node) node.children[4]);
      case 21:
         {
            int handled = 0;
            // Any event 1 counts as handled, even with a parameter other than 1000 or 1001, so
            // handleEvent is never consulted for it.
            if(1 == eventType) {
               handled = 1;
               if(parameter == 1000) {
                  // Parameter 1000 applies entry 4 from children[2] to children[18], then posts
                  // 1001 and starts children[20]. Parameter 1001 applies entry 5 and finishes
                  // node.
                  applyEntry((SceneState) ActorPosition.getEntry(4, (Node) node.children[2]), (Node) node.children[18]);
                  Handle.postEvent((Node) node.children[5], 1001, (Node) node.children[20]);
                  Handle.start((Node) node.children[20]);
               } else if(parameter == 1001) {
                  applyEntry((SceneState) ActorPosition.getEntry(5, (Node) node.children[2]), (Node) node.children[18]);
                  if(node.type != 180) {
                     Handle.finish(node);
                  } else {
                     Handle.finishMenu(node);
                  }
               }
            }
            // Returns true when the event was handled here or by handleEvent.
            if(handled == 0 && !handleEvent(list, eventType, parameter, node)) {
               return false;
            }
            return true;
         }
      case 30:
      case 50:
      case 52:
      case 66:
      case 67:
      case 73:
      case 82:
      case 94:
      case 108:
      case 109:
      case 122:
      case 131:
      case 138:
      case 155:
      case 174:
      case 177:
      case 205:
      case 225:
      case 227:
      case 233:
      case 235:
      case 238:
         // These types report every event as unhandled and take no action.
         return false;
      case 33:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            // The fallback runs only when handleEvent declined, list is a non-null Node whose type
            // is reachable to 67, eventType is -128 and parameter is 1.
            if(!handled && list instanceof Node && NodeLogic.isReachable(((Node) list).type, (short) 67) && eventType == -128 && parameter == 1) {
               short kind = Handle.toType((byte) list.flags[4]);
               // Entries come in groups of three per kind. If indexOf returns 2, entry 4 + 6 = 10
               // goes to children[4], and entry 11 goes to children[3], or entry 12 when
               // getCategory is 6.
               int entry = 4 + 3 * NodeLogic.indexOf(kind, node);
               applyEntry((SceneState) ActorPosition.getEntry(entry, (Node) node.children[2]), (Node) node.children[4]);
               int nextEntry = entry + 1;
               if(Handle.getCategory(node) == 6) {
                  nextEntry = entry + 2;
               }
               applyEntry((SceneState) ActorPosition.getEntry(nextEntry, (Node) node.children[2]), (Node) node.children[3]);
               int level = levelOf(kind);
               // Both children[9] and children[8] receive the same level, taken from
               // levelOf(kind).
               NodeOps.setLevel(level, (Node) node.children[9]);
               NodeOps.setLevel(level, (Node) node.children[8]);
               handled = true;
            }
            return handled;
         }
      case 43:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            if(eventType == -127 && parameter == 1) {
               int index = ((Node) node.children[18]).values[2];
               // The field is opened only when the stored index is not -1 and the field at that
               // index is list itself; this compares references.
               if(index != -1 && list == NodeOps.getField(index, (Node) node.children[18])) {
                  NodeOps.openField(index, node);
               }
            }
            // Validation runs for every event except -122 when parameter is 1, whatever
            // handleEvent returned. The result still comes from handleEvent.
            if(eventType != -122 && parameter == 1) {
               Handle.validate((Node) node.children[18], getRoot());
            }
            return handled;
         }
      case 145:
         {
            boolean handled = false;
            // Only event -109 is handled, and handleEvent is never called. The steps run in this
            // order: clear node, reset the scene, release the shared pool.
            if(eventType == -109) {
               ActorPosition.clearAll(node);
               resetScene();
               ActorPosition.release(pool);
               handled = true;
            }
            return handled;
         }
      case 172:
         {
            boolean handled = handleEvent(list, eventType, parameter, node);
            // For event -127 from a list reachable to 67, subtype 1 makes children[4] active
            // exactly when parameter is 1. The else-if is tried only when this outer test fails.
            if(list instanceof Node && NodeLogic.isReachable(((Node) list).type, (short) 67) && eventType == -127) {
               if((byte) list.subtype == 1) {
                  Node target = (Node) node.children[4];
                  boolean active;
                  if(parameter == 1) {
                     active = true;
                  } else {
                     active = false;
                  }
                  setActive(active, target);
               }
            } else if(eventType == -125 && parameter == 2 && Handle.contains(list, (Node) node.children[18])) {
               // Event -125 with parameter 2 replaces handleEvent's result with showInfo's, but
               // only when list is contained in children[18].
               handled = NodeLogic.showInfo((byte) list.flags[4], node);
            }
            return handled;
         }
      case 180:
         {
            // values[11] steps through the codes 1003, 1004, 1006 and -1, chosen by eventType 1 to
            // 4 and the parameter. For example, 1003 goes to 1004 on event 4 or 2 with parameter
            // 1000. From 1004 it goes to 1006 on event 3 with parameter 1002, or to -1 on event 2
            // with parameter 1002. From 1006 it goes to -1 on event 4 with parameter 1002.
            int handled = 0;
            if(1 == eventType) {
               if(parameter == 1001) {
                  handled = 1;
                  // With flag 2 clear, children[26] is started. children[31] is also shown and
                  // 1005 posted when flag 3 is set and state.values[3] exceeds state.values[4].
                  if(!Handle.hasFlag(2, node)) {
                     Node state = (Node) Handle.getState().children[2];
                     Handle.start((Node) node.children[26]);
                     if(Handle.hasFlag(3, node) && state.values[3] > state.values[4]) {
                        NodeLogic.setShown(true, (Node) node.children[31]);
                        Handle.postEvent((Node) node.children[5], 1005, (Node) node.children[28]);
                        Handle.start((Node) node.children[28]);
                     }
                     if(node.mode != 0) {
                        ActorPosition.advance(node);
                     }
                  }
               } else if(parameter == 1007) {
                  if(Handle.hasFlag(2, node)) {
                     NodeLogic.complete(node);
                     if(node.type != 180) {
                        Handle.finish(node);
                     } else {
                        Handle.finishMenu(node);
                     }
                  }
                  handled = 1;
               } else if(parameter == 1005) {
                  handled = 1;
                  if(Handle.hasFlag(2, node) || Handle.hasFlag(3, node)) {
                     NodeLogic.setShown(false, (Node) node.children[31]);
                  }
               } else if(parameter == 1006) {
                  handled = 1;
                  // node advances while values[9] is below values[12]. Once values[9] reaches it,
                  // flag 2 starts children[25] and posts 1007, and the 1007 branch above then
                  // completes and finishes node.
                  if(node.values[9] < node.values[12]) {
                     ActorPosition.advance(node);
                  } else if(Handle.hasFlag(2, node)) {
                     Handle.start((Node) node.children[25]);
                     Handle.postEvent((Node) node.children[5], 1007, (Node) node.children[25]);
                  }
               }
            } else if(3 == eventType) {
               if(parameter == 1002 && node.values[11] == 1004) {
                  handled = 1;
                  Handle.start((Node) node.children[26]);
                  NodeLogic.setShown(true, (Node) node.children[31]);
                  Handle.start((Node) node.children[28]);
                  node.values[11] = 1006;
               }
            } else if(4 == eventType) {
               if(parameter == 1000 && node.values[11] == 1003) {
                  handled = 1;
                  Handle.start((Node) node.children[27]);
                  node.values[11] = 1004;
               } else if(parameter == 1002 && node.values[11] == 1006) {
                  handled = 1;
                  ActorPosition.advance(node);
                  NodeLogic.setShown(false, (Node) node.children[31]);
                  node.values[11] = -1;
               }
            } else if(2 == eventType) {
               if(parameter == 1000) {
                  handled = 1;
                  if(Handle.hasFlag(2, node)) {
                     if(node.values[11] == 1003) {
                        Handle.start((Node) node.children[27]);
                        node.values[11] = 1004;
                     }
                     // The text comes from entry 31 of children[2], wrapped in a new SceneState.
                     // values[10] is then set to 1002 so a later event can reset it to -1.
                     NodeOps.setText(new SceneState((SceneState) ActorPosition.getEntry(31, (Node) node.children[2])), null, (Node) node.children[14]);
                     Handle.start((Node) node.children[14]);
                     node.values[10] = 1002;
                  } else {
                     // Without flag 2, children[14] is passed through resetObject before it
                     // starts, so the reset branch for its own type applies.
                     resetObject((Node) node.children[14]);
                     Handle.start((Node) node.children[14]);
                  }
               } else if(parameter == 1002 && node.values[11] == 1004) {
                  handled = 1;
                  Handle.postEvent((Node) node.children[5], 1006, (Node) node.children[26]);
                  Handle.start((Node) node.children[26]);
                  NodeLogic.setShown(true, (Node) node.children[31]);
                  Handle.start((Node) node.children[28]);
                  node.values[11] = -1;
                  node.values[10] = -1;
               }
            }
            if(handled == 0 && !handleEvent(list, eventType, parameter, node)) {
               return false;
            }
            return true;
         }
      case 232:
         if(eventType == -110) {
            // On event -110 the state is read from list.children[7].children[3]. A zero first data
            // byte calls setMessage with false and 12; otherwise, parameter 1 with a count of
            // exactly one calls it with true and 21.
            SceneState state = (SceneState) ((Node) list.children[7]).children[3];
            if(state.data[0] == 0) {
               Handle.setMessage(false, 12, node);
            } else if(parameter == 1 && ActorPosition.count(state.data) == 1) {
               Handle.setMessage(true, 21, node);
            }
         }
         // handleEvent still runs after the message step and supplies the result.
         return handleEvent(list, eventType, parameter, node);
      default:
         return handleEvent(list, eventType, parameter, node);
      }
   }

   // Two-thread lock: waits while the other thread holds it and has the turn.
   public static void acquireLock() {
      Thread thisThread = Thread.currentThread();
      int self;
      // self is 1 for the pool's gameThread and 0 for every other thread, so all threads other
      // than the game thread share slot 0.
      if(thisThread == pool.gameThread) {
         self = 1;
      } else {
         self = 0;
      }

      // A depth of zero or less means this thread does not hold the lock yet. A holder only raises
      // its depth below and returns at once, so the lock can be re-entered.
      if(dirtyFlags[self] <= 0) {
         int other;
         if(thisThread == pool.gameThread) {
            other = 0;
         } else {
            other = 1;
         }

         // The flag is raised before the turn is handed to the other thread. If both threads enter
         // together, whichever wrote counter last waits, because counter then names the other
         // thread.
         dirtyFlags[self] = 1;
         counter = other;

         // Polls every 10 ms instead of blocking. An interrupt is swallowed and the loop goes on
         // waiting.
         while(dirtyFlags[other] > 0 && counter != self) {
            try {
               Thread.sleep(10L);
            } catch (InterruptedException ex) {
            }
         }
         return;
      }
      dirtyFlags[self]++;
   }

   /**
    * Loads or prepares a node's children according to its type. Most loads take an id and the node
    * at getRoot().children[9].children[7], and types with no branch go to Handle.init.
    */
   public static void initObject(Node node) {
      switch(node.type) {
      case 1:
         {
            Node loaded = ActorPosition.load(1081377, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[3] = loaded;
            return;
         }
      case 25:
      case 110:
      case 223:
         initDefault(node);
         return;
      case 31:
      case 154:
         NodeLogic.prepare(node);
         return;
      case 38:
         {
            Node loaded = ActorPosition.load(0, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 94:
         // The animation and message children are loaded only when missing, and flags[1] ends as 1
         // either way.
         if(!ActorPosition.hasAnimation(node)) {
            node.flags[1] = 1;
            Node memory = (Node) ((Node) getRoot().children[9]).children[7];
            Node loaded = ActorPosition.load(NodeOps.animationId(node.values[1]), memory);
            node.children[4] = loaded;
         }
         if(!ActorPosition.hasMessages(node)) {
            Node memory = (Node) ((Node) getRoot().children[9]).children[7];
            Node loaded = ActorPosition.load(ActorPosition.messageId(node.values[1]), memory);
            node.children[12] = loaded;
         }
         node.flags[1] = 1;
         return;
      case 101:
         initDefault(node);
         Handle.refresh((Node) ((Node) ((Node) getRoot().children[9]).children[13]).children[1]);
         return;
      case 109:
      case 131:
         // Loads only when children[1] is still null, using values[0] as the id, so repeated calls
         // keep the first result.
         if((Node) node.children[1] == null) {
            Node memory = (Node) ((Node) getRoot().children[9]).children[7];
            Node loaded = ActorPosition.load(node.values[0], memory);
            node.children[1] = loaded;
         }
         return;
      case 121:
         {
            int current = ((Node) Handle.getState().children[2]).values[0];
            int selected = NodeOps.getOwner(node).values[0];
            // When the owner's selection equals the current state value, it resets and selects the
            // first index from 0 to 5 that differs: a current of 0 picks 1, and any other current
            // picks 0. Otherwise it reselects the owner's own value.
            if(selected == current) {
               for(int index = 0; index < 6; index++) {
                  int same;
                  if(index == current) {
                     same = 1;
                  } else {
                     same = 0;
                  }
                  if(same == 0) {
                     ActorPosition.reset(NodeOps.getOwner(node));
                     NodeOps.select(index, true, NodeOps.getOwner(node));
                     break;
                  }
               }
            } else {
               ActorPosition.reset(NodeOps.getOwner(node));
               NodeOps.select(selected, true, NodeOps.getOwner(node));
            }
            NodeLogic.prepare(node);
            return;
         }
      case 126:
         {
            initDefault(node);
            Node sounds = (Node) ((Node) ((Node) getRoot().children[9]).children[13]).children[1];
            // The shared child at children[13].children[1].children[0] is loaded only once, but
            // children[11] is reloaded on every call.
            if((Node) sounds.children[0] == null) {
               Node loaded = ActorPosition.load(229383, (Node) ((Node) getRoot().children[9]).children[7]);
               sounds.children[0] = loaded;
            }
            Node loaded = ActorPosition.load(360459, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[11] = loaded;
            // Registers one child for each index below children[14].values[7]; a count of zero
            // registers nothing.
            for(int index = 0; index < ((Node) node.children[14]).values[7]; index++) {
               Node state = Handle.getState();
               NodeLogic.register(Handle.getChild(index, node), state);
            }
            return;
         }
      case 132:
         {
            Node loaded = ActorPosition.load(32769, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 146:
         Handle.init(node);
         NodeOps.apply(NodeOps.getOwner(node).values[0], node);
         return;
      case 160:
      case 240:
         Handle.init(node);
         Handle.refresh((Node) ((Node) ((Node) getRoot().children[9]).children[13]).children[1]);
         return;
      case 180:
         NodeLogic.prepare(node);
         Handle.refresh((Node) ((Node) ((Node) getRoot().children[9]).children[13]).children[1]);
         return;
      case 186:
         {
            Node loaded = ActorPosition.load(65538, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[0] = loaded;
            return;
         }
      case 232:
         {
            Node settings = (Node) NodeOps.getOwner(node).children[2];
            // Copies three ints from the owner's settings array into the entry of children[26]
            // that the owner's values[0] selects.
            for(int index = 0; index < 3; index++) {
               ((int[]) ((Node[]) node.children[26])[NodeOps.getOwner(node).values[0]].children[0])[index] = ((int[]) settings.children[0])[index];
            }
            NodeLogic.prepare(node);
            return;
         }
      case 233:
         {
            // Unlike case 94, this always reloads the animation child, whatever it held before.
            node.flags[1] = 1;
            Node memory = (Node) ((Node) getRoot().children[9]).children[7];
            Node loaded = ActorPosition.load(NodeOps.animationId(node.values[1]), memory);
            node.children[4] = loaded;
            return;
         }
      case 254:
         {
            Node loaded = ActorPosition.load(688149, (Node) ((Node) getRoot().children[9]).children[7]);
            node.children[1] = loaded;
            return;
         }
      default:
         Handle.init(node);
         return;
      }
   }

   public static void setEnabled(boolean toEnable) {
      // Shows or hides the child at root children[9].children[5].children[3].
      NodeLogic.setShown(toEnable, (Node) ((Node) ((Node) getRoot().children[9]).children[5]).children[3]);
   }

   public static void resetObject(Node node) {
      // Returns a node to starting values according to its type. The default clears values 0 to 2
      // and calls ActorPosition.clear.
      switch(node.type) {
      case 55:
         node.status = 1;
         node.values[2] = 0;
         // Fills the triangular table in children[14], where row r gets r+1 entries. For example,
         // values[0] = 3 writes 1 + 2 + 3 = 6 cells.
         for(int row = 0; row < node.values[0]; row++) {
            for(int col = 0; col < row + 1; col++) {
               if(row <= 0 && col != 0) {
                  ((int[][]) node.children[14])[row][col] = Integer.MAX_VALUE;
               } else {
                  ((int[][]) node.children[14])[row][col] = -65536;
               }
            }
         }
         // Resets all 16 positions to zero position and offset, hidden and not moving, so the
         // array must hold at least 16 entries.
         for(int index = 0; index < 16; index++) {
            ActorPosition tempPosition = ((ActorPosition[]) ((Node) ((Node) node.children[10]).children[5]).children[0])[index];
            Handle.setPosition(0, 0, 0, tempPosition);
            setOffset(0, 0, 0, tempPosition);
            tempPosition.visible = false;
            tempPosition.moving = false;
         }
         // Recursing into children[11] applies the reset branch for that child's own type as well.
         resetObject((Node) node.children[11]);
         return;
      case 65:
         node.values[5] = 0;
         node.values[6] = 0;
         node.children[0] = null;
         node.values[3] = 0;
         node.values[4] = 0;
         return;
      case 68:
         for(int index = 0; index < 3; index++) {
            ((int[]) node.children[2])[index] = 0;
            ((int[]) node.children[1])[index] = 0;
            ((int[]) node.children[3])[index] = 0;
            ((int[]) node.children[5])[index] = 0;
            ((int[]) node.children[6])[index] = 0;
            ((int[]) node.children[4])[index] = 0;
         }
         // Zeroes the 3x3 matrix in children[8] and sets each of the three entries in children[7]
         // to -1.
         for(int row = 0; row < 3; row++) {
            for(int col = 0; col < 3; col++) {
               ((int[][]) node.children[8])[row][col] = 0;
            }
            ((int[]) node.children[7])[row] = -1;
         }
         for(int index = 0; index < 12; index++) {
            ((int[]) node.children[0])[index] = 0;
         }
         node.values[0] = 0;
         node.status = 0;
         node.level = 0;
         return;
      case 112:
         if((Node) node.children[5] != null) {
            Node first = NodeOps.getItem(0, (Node) node.children[5]);
            // If the first item is smaller than the container, the frame is centred: sizes 100 and
            // 60 give (100 - 60) / 2 = 20, and start follows only if flags[2] is nonzero.
            // Otherwise the frame takes the container's full size, and start always follows.
            if(Handle.getSize(first) < Handle.getSize((Node) node.children[5])) {
               updateFrame((short) ((Handle.getSize((Node) node.children[5]) - Handle.getSize(first)) / 2), node);
               if(node.flags[2] != 0) {
                  Handle.start(node);
                  return;
               }
            } else {
               updateFrame(Handle.getSize((Node) node.children[5]), node);
               Handle.start(node);
            }
         }
         return;
      case 117:
         {
            ActorPosition.destroy(node);
            NodeOps.clear(node);
            node.values[2] = 0;
            node.values[1] = 0;
            Handle tempContainer = (Handle) node.children[1];
            // The three handles in children[1], [2] and [0] all get this same w and zero x, y and
            // z.
            tempContainer.w = 268435456;
            tempContainer.x = 0;
            tempContainer.y = 0;
            tempContainer.z = 0;
            Handle tempContainer1 = (Handle) node.children[2];
            tempContainer1.w = 268435456;
            tempContainer1.x = 0;
            tempContainer1.y = 0;
            tempContainer1.z = 0;
            Handle tempContainer2 = (Handle) node.children[0];
            tempContainer2.w = 268435456;
            tempContainer2.x = 0;
            tempContainer2.y = 0;
            tempContainer2.z = 0;
            node.status = 1;
            return;
         }
      case 147:
         resetObject((Node) node.children[1]);
         return;
      case 203:
         // Sets level, step and ready to 1 and mode and values[0] to 0, then calls
         // Handle.setDirty(true).
         node.level = 1;
         node.mode = 0;
         node.step = 1;
         node.values[0] = 0;
         node.ready = 1;
         Handle.setDirty(true);
         return;
      case 213:
         for(int index = 0; index < 16; index++) {
            ((Node[]) node.children[0])[index].status = 0;
         }
         return;
      case 217:
         node.status = 0;
         node.values[0] = -1;
         // Each of the 18 entries is set to 18, so the array must hold at least that many.
         for(int index = 0; index < 18; index++) {
            ((int[]) node.children[1])[index] = 18;
         }
         return;
      case 244:
         ((Node) node.children[3]).status = 0;
         ((Node) node.children[3]).values[3] = 0;
         return;
      case 251:
         // This type is reset entirely by ActorPosition.reset.
         ActorPosition.reset(node);
         return;
      default:
         node.values[1] = -1;
         node.values[2] = -1;
         node.values[0] = 0;
         ActorPosition.clear(node);
         return;
      }
   }

   public static void initOnce(Node node) {
      // Sets fixed starting values and gives children[4] and children[3] fresh Node(47) instances.
      // Calling it again replaces those children instead of reusing them.
      node.values[1] = 79;
      node.values[4] = 0;
      node.values[0] = 0;
      node.values[3] = 0;
      Node first = new Node(47);
      node.children[4] = first;
      Node second = new Node(47);
      node.children[3] = second;
   }
}
