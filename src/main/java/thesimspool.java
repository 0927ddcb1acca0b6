/*
 * MIDlet whose game thread, started on first launch, drains a small queue of input, pause, resume
 * and resize events. It then advances the game clock, repeats a held selection's command on a
 * timer, and redraws only dirty rectangles before flushing the canvas. Lifecycle callbacks and the
 * canvas enqueue events, and run handles them while holding SceneState.lock. Game time is
 * milliseconds since start with paused spans removed: pauseApp records pauseTime and startApp
 * shifts startTime by the gap. After drawing, the loop loads pending items from a Vector on the
 * root node.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class thesimspool extends MIDlet implements Runnable {
   /**
    * Each entry packs an event type in the high 32 bits and its code in the low 32 bits, as run
    * decodes it; queueSize counts the valid entries from index 0.
    */
   public long[] eventQueue = new long[8];
   public int queueSize;
   /**
    * When set, run stops draining events for this pass; it is cleared after each drain.
    */
   public boolean flushRequested = false;
   public boolean ready = false;
   public String statusText = "";
   public int startTime;
   /**
    * -1 while running; otherwise the time the pause began, which freezes the game clock.
    */
   public int pauseTime;
   public boolean paused;
   public boolean wasMuted;
   /**
    * True until run has installed the canvas; no pause event is queued before then.
    */
   public boolean firstLaunch;
   /**
    * Set by a handled pause event; while true the loop still handles events but skips ticking and
    * drawing.
    */
   public volatile boolean halted;
   public volatile boolean destroyed;
   public boolean pauseQueued;
   /**
    * Set by GameView.hideNotify; run calls startApp once the canvas is shown again.
    */
   public boolean resumePending = false;
   public Thread gameThread;
   public boolean busy;
   public int lastEventType = -1;
   public boolean exiting;
   public boolean launchPending;
   public String launchUrl;

   public thesimspool() {
      this.startTime = (int)System.currentTimeMillis();
      this.pauseTime = -1;
      this.firstLaunch = true;
      SceneState.midlet = this;
      SceneState.viewMidlet = this;
   }

   public final void startApp() {
      // Example: paused at 5000 ms and resumed at 8000 ms moves startTime 3000 ms later, so the
      // clock continues from where it stopped.
      if (this.pauseTime != -1) {
         this.startTime += (int)System.currentTimeMillis() - this.pauseTime;
         this.pauseTime = -1;
      }

      this.launchGame();
   }

   public final void launchGame() {
      // Only the first launch builds the root node and screen, loads data and starts the game
      // thread; later calls queue a resume (type 4) when a pause is pending or the game is halted.
      if (this.gameThread == null && this.firstLaunch) {
         this.gameThread = new Thread(this);
         SceneState.rootNode = new Entity(118);
         SceneState.rootNode.objects[4] = this;
         ActionHandler.pushState(MapCell.makeIntTriple(240, 320, 16));
         SceneState.screen = new Entity(145);
         SceneState.loadStoreNames();
         SceneState.loadCodes();
         this.gameThread.start();
      } else if (this.pauseQueued || this.halted) {
         ActionHandler.queueEvent(-1, 4, this);
      }
   }

   public final void pauseApp() {
      int now = (int)System.currentTimeMillis();
      // Keeps the earliest pause time if pauseApp is called more than once.
      if (this.pauseTime == -1) {
         this.pauseTime = now;
      }

      // Type 2 is the pause event; none is queued before run has set up the canvas, while halted,
      // or after destruction.
      if (!this.halted && !this.firstLaunch && !this.destroyed) {
         this.paused = true;
         ActionHandler.queueEvent(-1, 2, this);
      }
   }

   public final void destroyApp(boolean unconditional) {
      // The flag makes saving and shutdown happen at most once and also ends the run loop.
      if (!this.destroyed) {
         this.destroyed = true;
         SceneState.saveAll();
         MapCell.shutdown(SceneState.screen);
      }
   }

   public void run() {
      GameView canvas = new GameView();
      SceneState.canvas = canvas;
      SceneState.enabled = true;
      Display.getDisplay(this).setCurrent(canvas);
      this.firstLaunch = false;

      while (!this.destroyed) {
         Thread.yield();
         // MapCell.exitApplication (the store link followed on exit) has ended the MIDlet.
         if (this.exiting) {
            return;
         }
         synchronized (SceneState.lock) {
            // Events are drained oldest first; flushRequested cuts the drain short.
            while (this.queueSize > 0 && !this.flushRequested) {
               int code;
               int type;
               synchronized (this.eventQueue) {
                  long[] queue = this.eventQueue;
                  long event = queue[0];
                  // The low 32 bits hold the key code or packed size, and the high 32 bits hold
                  // the type.
                  code = (int)(event & 0xffffffffL);
                  type = (int)(event >> 32);
                  // Removing the head shifts the remaining entries down one slot.
                  if (this.queueSize > 1) {
                     for (int k = 0; k < 7; k++) {
                        queue[k] = queue[k + 1];
                     }
                  }

                  this.queueSize--;
               }

               switch (type) {
                  case 0: {
                     // On a key press, a mapped key equal to the value already in
                     // screen.counters[1] is not selected again.
                     int key = MapCell.mapKey(code, SceneState.canvas);
                     if (SceneState.screen.counters[1] != key) {
                        MapCell.selectItem(key, false, SceneState.screen);
                     }
                     continue;
                  }
                  case 1: {
                     // A key release selects the mapped key with the second argument true.
                     MapCell.selectItem(MapCell.mapKey(code, SceneState.canvas), true, SceneState.screen);
                     continue;
                  }
                  case 2: {
                     // A pause halts the loop, flags the root as paused if it was not already, and
                     // saves state.
                     this.pauseQueued = false;
                     this.halted = true;
                     Entity root = (Entity)SceneState.rootNode.objects[0];
                     if (root.flags[1] == 0) {
                        EntityTicker.dispatchKind(root);
                        CollisionBody.setPausedFlag(true, root);
                     }

                     SceneState.saveAll();
                     this.paused = true;
                     continue;
                  }
                  case 4: {
                     // A resume first matches the root to the real screen size; only if halted
                     // does it clear the root's paused flag, restore the saved mute setting and
                     // let ticking and drawing restart.
                     this.busy = false;
                     Entity root = (Entity)SceneState.rootNode.objects[0];
                     if (!CollisionBody.hasScreenSize(SceneState.canvas.getScreenWidth(), SceneState.canvas.getScreenHeight(), root)) {
                        CollisionBody.resizeScreen((short)SceneState.canvas.getScreenWidth(), (short)SceneState.canvas.getScreenHeight(), SceneState.canvas);
                     }

                     if (this.halted) {
                        EntityTicker.dispatchKind((Entity)SceneState.rootNode.objects[0]);
                        Entity current = (Entity)SceneState.rootNode.objects[0];
                        if (current.flags[1] != 0) {
                           EntityTicker.dispatchKind(current);
                           CollisionBody.setPausedFlag(false, current);
                        }

                        EntityTicker.setMuted(this.wasMuted, SceneState.getState());

                        try {
                           Thread.sleep(1L);
                        } catch (InterruptedException ignored) {
                        }

                        this.halted = false;
                     }
                     continue;
                  }
                  case 8:
                     // This unpacks the size packed by GameView.sizeChanged: 240x320 arrives as
                     // 0x00F00140, giving 0xF0 = 240 and 0x140 = 320.
                     CollisionBody.resizeScreen((short)(code >>> 16), (short)(code & 0xffff), SceneState.canvas);
                     continue;
                  default:
                     continue;
               }
            }

            this.flushRequested = false;
         }

         // Restarting here rather than in hideNotify waits until the canvas is visible again.
         if (this.resumePending && SceneState.canvas.isShown()) {
            this.resumePending = false;
            this.startApp();
         }

         // A halted game skips the clock, the tick and drawing, but keeps handling events on later
         // passes.
         if (this.halted) {
            continue;
         }

         synchronized (SceneState.lock) {
            GameView view = SceneState.canvas;
            int now;
            // While pauseTime is set, game time stays frozen at the moment the pause began.
            if (this.pauseTime == -1) {
               now = (int)System.currentTimeMillis() - this.startTime;
            } else {
               now = this.pauseTime - this.startTime;
            }

            Entity root = SceneState.getRoot();
            // The frame delta is measured from the time stored by the previous tick.
            int elapsed = now - view.lastTime;
            int selected = root.counters[1];
            int timer = root.counters[0];
            int newTimer = timer;
            // While root.counters[1] holds a nonzero selection, root.counters[0] accumulates
            // elapsed time and fires the selection's command each time it passes 150 ms, then
            // restarts at 0.
            if (selected != 0) {
               // A timer at Integer.MAX_VALUE restarts at -350, so the first command needs more
               // than 500 ms of frame time; with 50 ms deltas, -350 + 11 * 50 = 200 > 150 fires on
               // the eleventh frame.
               if (timer == Integer.MAX_VALUE) {
                  newTimer = -350;
               } else {
                  newTimer = timer + elapsed;
                  if (newTimer > 150) {
                     Entity target = (Entity)root.objects[4];
                     int command = selected;
                     // A nonzero entry in the short table at root.objects[7] replaces the
                     // selection as the command sent.
                     if (((short[])root.objects[7])[selected] != 0) {
                        command = ((short[])root.objects[7])[selected];
                     }

                     CollisionBody.dispatchCommand(target, -119, command, target);
                     newTimer = 0;
                  }
               }
            }

            root.counters[0] = newTimer;
            EntityTicker.tick(now, elapsed, (Entity)root.objects[6]);
            view.lastTime = now;
            SceneState.enabled = true;
         }

         if (this.destroyed) {
            return;
         }

         // Drawing happens only after a tick this pass and only when the draw context holds at
         // least one dirty rectangle in counters[3].
         if (SceneState.enabled && SceneState.drawContext.counters[3] > 0) {
            GameView view = SceneState.canvas;
            Graphics graphics = view.graphics;
            synchronized (SceneState.lock) {
               // The clip area is read from the draw context once and then cached on the view.
               if (!view.ready) {
                  short[] clipValues = EntityTicker.areaOf(SceneState.drawContext);
                  view.clipX = clipValues[0];
                  view.clipY = clipValues[1];
                  view.clipWidth = clipValues[2];
                  view.clipHeight = clipValues[3];
                  view.ready = true;
               }

               SceneState.setBoundsOffset(view.clipX, view.clipY, view.clipWidth, view.clipHeight, view.scene);
               // This is stored again each frame because sizeChanged can replace the view's
               // graphics.
               view.scene.objects[11] = graphics;
               Entity clip = SceneState.drawContext;
               // When isNonZero reports false, the rectangle list is reset and one rectangle
               // covering the full size in objects[4] is added.
               if (!SceneState.isNonZero(clip)) {
                  clip.counters[3] = 0;
                  CollisionBody.packRect((short)0, (short)0, (short)((int[])clip.objects[4])[0], (short)((int[])clip.objects[4])[1], clip);
               }

               // add each changed child that is not yet fully inside a dirty rectangle
               if (SceneState.isNonZero(clip) && clip.flags[2] != 0) {
                  // Only children that are active, have objects[6] set and have a clipW of 0 are
                  // checked, and every child's clipW is cleared afterwards.
                  for (int child = 0; child < clip.flags[2]; child++) {
                     if (ActionHandler.isActive(((Entity[])clip.objects[1])[child])
                        && ((Entity[])clip.objects[1])[child].objects[6] != null
                        && ((Entity[])clip.objects[1])[child].clipW == 0) {
                        short childX = SceneState.computeAbsoluteX(((Entity[])clip.objects[1])[child]);
                        short childY = EntityTicker.computeAbsoluteY(((Entity[])clip.objects[1])[child]);
                        short childW = CollisionBody.getLimit(((Entity[])clip.objects[1])[child]);
                        short childH = SceneState.getHeight(((Entity[])clip.objects[1])[child]);

                        // Rectangles are kept as parallel arrays: x in objects[7], y in
                        // objects[8], width in objects[9], height in objects[6].
                        for (int rect = 0; rect < clip.counters[3]; rect++) {
                           short left = ((short[])clip.objects[7])[rect];
                           short top = ((short[])clip.objects[8])[rect];
                           short width = ((short[])clip.objects[9])[rect];
                           int childRight = childX + childW;
                           int right = left + width;
                           int childBottom = childY + childH;
                           int bottom = top + ((short[])clip.objects[6])[rect];
                           // Clamping to the child's edges turns the rectangle into its
                           // intersection with the child.
                           if (childX > left) {
                              left = childX;
                           }

                           if (childY > top) {
                              top = childY;
                           }

                           if (childRight < right) {
                              right = childRight;
                           }

                           if (childBottom < bottom) {
                              bottom = childBottom;
                           }

                           short overlapW = (short)(right - left);
                           short overlapH = (short)(bottom - top);
                           // The first overlapping rectangle decides: if the intersection equals
                           // the whole child, the child is already covered; otherwise the child's
                           // full bounds are added as a new rectangle.
                           if (overlapW > 0 && overlapH > 0) {
                              if (overlapW == childW && overlapH == childH) {
                                 break;
                              }

                              CollisionBody.packRect(childX, childY, childW, childH, clip);
                              break;
                           }
                        }
                     }

                     ((Entity[])clip.objects[1])[child].clipW = 0;
                  }
               }

               // merge dirty rectangles whose union adds little extra area
               int[] areas = (int[])clip.objects[3];

               for (int first = 0; first < clip.counters[3] - 1; first++) {
                  short firstX = ((short[])clip.objects[7])[first];
                  short firstY = ((short[])clip.objects[8])[first];
                  short firstW = ((short[])clip.objects[9])[first];
                  short firstH = ((short[])clip.objects[6])[first];

                  for (int second = first + 1; second < clip.counters[3]; second++) {
                     short secondX = ((short[])clip.objects[7])[second];
                     short secondY = ((short[])clip.objects[8])[second];
                     short secondW = ((short[])clip.objects[9])[second];
                     short secondH = ((short[])clip.objects[6])[second];
                     short unionX = secondX;
                     if (firstX < secondX) {
                        unionX = firstX;
                     }

                     short unionY = secondY;
                     if (firstY < secondY) {
                        unionY = firstY;
                     }

                     short firstRight = (short)(firstX + firstW);
                     short unionRight = (short)(secondX + secondW);
                     if (firstRight > unionRight) {
                        unionRight = firstRight;
                     }

                     short unionW = (short)(unionRight - unionX);
                     short firstBottom = (short)(firstY + firstH);
                     short unionBottom = (short)(secondY + secondH);
                     if (firstBottom > unionBottom) {
                        unionBottom = firstBottom;
                     }

                     short unionH = (short)(unionBottom - unionY);
                     int unionArea = unionW * unionH;
                     // Two rectangles merge when their bounding union adds no more than
                     // counters[1] area beyond their summed areas; 10x10 rectangles at (0,0) and
                     // (10,0) give a 20x10 union of 200 = 100 + 100, so there is zero extra area.
                     if (unionArea - (areas[first] + areas[second]) <= clip.counters[1]) {
                        ((short[])clip.objects[7])[first] = unionX;
                        ((short[])clip.objects[8])[first] = unionY;
                        ((short[])clip.objects[9])[first] = unionW;
                        ((short[])clip.objects[6])[first] = unionH;
                        areas[first] = unionArea;

                        // Entries after second shift down to close the gap, keeping all five
                        // arrays aligned.
                        for (int k = second + 1; k < clip.counters[3]; k++) {
                           ((short[])clip.objects[7])[k - 1] = ((short[])clip.objects[7])[k];
                           ((short[])clip.objects[8])[k - 1] = ((short[])clip.objects[8])[k];
                           ((short[])clip.objects[9])[k - 1] = ((short[])clip.objects[9])[k];
                           ((short[])clip.objects[6])[k - 1] = ((short[])clip.objects[6])[k];
                           areas[k - 1] = areas[k];
                        }

                        // first is reloaded so later comparisons use the merged rectangle, and
                        // second-- re-examines the entry that moved into its slot.
                        firstX = ((short[])clip.objects[7])[first];
                        firstY = ((short[])clip.objects[8])[first];
                        firstW = ((short[])clip.objects[9])[first];
                        firstH = ((short[])clip.objects[6])[first];
                        clip.counters[3] = clip.counters[3] - 1;
                        second--;
                     }
                  }
               }

               // render once per dirty rectangle, clipped to the saved bounds
               clip.counters[0] = 0;
               // These are the bounds before rendering; each dirty rectangle narrows clipX, clipY,
               // clipW and w, so the saved values are passed back to setBounds after every
               // rectangle.
               short savedX = clip.clipX;
               short savedY = clip.clipY;
               short savedW = clip.clipW;
               short savedH = clip.w;

               while (true) {
                  boolean hasNext;
                  // counters[0] walks the rectangles; once past the last one, it becomes -1 and
                  // the list is emptied.
                  if (clip.counters[0] >= clip.counters[3]) {
                     hasNext = false;
                  } else {
                     int index = clip.counters[0];
                     short rectX = ((short[])clip.objects[7])[index];
                     short rectY = ((short[])clip.objects[8])[index];
                     int rectRight = rectX + ((short[])clip.objects[9])[index];
                     int boundsRight = clip.clipX + clip.clipW;
                     int rectBottom = rectY + ((short[])clip.objects[6])[index];
                     int boundsBottom = clip.clipY + clip.w;
                     if (rectX > clip.clipX) {
                        clip.clipX = rectX;
                     }

                     if (rectY > clip.clipY) {
                        clip.clipY = rectY;
                     }

                     if (rectRight < boundsRight) {
                        boundsRight = rectRight;
                     }

                     if (rectBottom < boundsBottom) {
                        boundsBottom = rectBottom;
                     }

                     clip.clipW = (short)(boundsRight - clip.clipX);
                     clip.w = (short)(boundsBottom - clip.clipY);
                     clip.counters[0] = clip.counters[0] + 1;
                     hasNext = true;
                  }

                  if (!hasNext) {
                     clip.counters[0] = -1;
                     clip.counters[3] = 0;
                     break;
                  }

                  // A rectangle whose intersection with the bounds is empty is skipped without
                  // rendering.
                  if (clip.clipW > 0 && clip.w > 0) {
                     ActionHandler.render(clip, SceneState.getRoot());
                     CollisionBody.setBounds(savedX, savedY, savedW, savedH, clip);
                     continue;
                  }

                  CollisionBody.setBounds(savedX, savedY, savedW, savedH, clip);
               }
            }

            // Cleared so that the next pass draws only after another tick.
            SceneState.enabled = false;
            view.flushGraphics();
         }

         synchronized (SceneState.lock) {
            Vector pending = (Vector)SceneState.rootNode.objects[3];

            // Items are loaded from the head of the pending list; an item for which isDirty is
            // false after loading stays in the list and ends loading for this pass.
            while (!pending.isEmpty()) {
               Entity item = (Entity)pending.elementAt(0);
               ActionHandler.loadData(item);
               if (!SceneState.isDirty(item)) {
                  break;
               }

               pending.removeElement(item);
            }
         }
      }
   }
}
