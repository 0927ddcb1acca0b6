/*
 * Full-screen canvas that reports a fixed 240x320 logical size and exposes the real screen size
 * separately. It forwards key presses, key releases and size changes as queued events to the
 * MIDlet's game thread. Hiding it pauses the MIDlet and showing it starts the MIDlet again. Its
 * graphics is also stored in the shared draw context for the renderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
   public Graphics graphics;
   public boolean ready = false;
   public short clipX;
   public short clipY;
   public short clipWidth;
   public short clipHeight;
   public Entity scene;
   public int lastTime;

   public GameView() {
      super(false);
      this.setFullScreenMode(true);
      this.graphics = this.getGraphics();
      this.scene = SceneState.drawContext;
      this.scene.objects[11] = this.graphics;
   }

   /**
    * Besides pausing, it marks a resume as pending, and the game loop calls startApp once this
    * canvas is shown again.
    */
   public final void hideNotify() {
      thesimspool pool = SceneState.viewMidlet;
      pool.pauseApp();
      pool.resumePending = true;
   }

   public final void showNotify() {
      SceneState.viewMidlet.startApp();
      EntityTicker.dispatchKind((Entity)SceneState.rootNode.objects[0]);
   }

   /**
    * Layout works in this fixed logical size, while getScreenWidth and getScreenHeight give the
    * device's real size.
    */
   public final int getWidth() {
      return 240;
   }

   public final int getHeight() {
      return 320;
   }

   public final int getScreenWidth() {
      return super.getWidth();
   }

   public final int getScreenHeight() {
      return super.getHeight();
   }

   public final void sizeChanged(int width, int height) {
      // the device has given the canvas a new offscreen buffer: draw into that one
      this.graphics = this.getGraphics();
      // real screen size packed as width << 16 | height
      ActionHandler.queueEvent((short)this.getScreenWidth() << 16 | (short)this.getScreenHeight(), 8, SceneState.viewMidlet);
   }

   /**
    * Type 0 is a press and type 1 a release; run maps the code through MapCell.mapKey.
    */
   public final void keyPressed(int keyCode) {
      ActionHandler.queueEvent(keyCode, 0, SceneState.viewMidlet);
   }

   public final void keyReleased(int keyCode) {
      ActionHandler.queueEvent(keyCode, 1, SceneState.viewMidlet);
   }
}
