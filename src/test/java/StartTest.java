import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, in this process, the way its start command does, and
 * watches the game thread through the MIDlet's own class loader.
 */
public class StartTest {
    static MIDlet midlet;

    static Object get(String className, String field, Object owner) throws Exception {
        Class<?> type = Class.forName(className, true, midlet.getClass().getClassLoader());
        return type.getField(field).get(owner);
    }

    static Object view() throws Exception {
        Object view = null;
        for (int i = 0; i < 100 && (view = get("SceneState", "canvas", null)) == null; i++) {
            Thread.sleep(50);
        }
        return view;
    }

    /** The run loop's clock: GameView.lastTime of the canvas the loop draws on. */
    static int clock() throws Exception {
        return ((Integer) get("GameView", "lastTime", view())).intValue();
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) get("thesimspool", field, midlet)).booleanValue();
    }

    /** Waits up to three seconds for the MIDlet's boolean field to reach the expected value. */
    static boolean waitFor(String field, boolean expected) throws Exception {
        for (int i = 0; i < 60 && flag(field) != expected; i++) {
            Thread.sleep(50);
        }
        return flag(field) == expected;
    }

    /** One pixel of the canvas's offscreen buffer, which flushGraphics shows. */
    static int pixel(int x, int y) throws Exception {
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) buffer.get(view())).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Starts the MIDlet with the given MicroEmulator options (an in-memory RMS unless given). */
    static MIDlet start(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = new String[options.length + 3];
        args[0] = "--rms";
        args[1] = "memory";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = "thesimspool";
        MIDlet last = midlet;
        Headless.main(args);
        for (int i = 0; i < 100 && ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == last); i++) {
            Thread.sleep(50);
        }
        return midlet;
    }

    @Test
    public void startsDrawsPausesResumesResizesAndExits() throws Exception {
        start();
        int first = clock();
        // the first package's background rectangle, colour (23, 35, 71)
        for (int i = 0; i < 60 && (pixel(10, 10) != 0x172347 || clock() == first); i++) {
            Thread.sleep(50);
        }
        assertTrue("the loop ticks", clock() > first);
        assertEquals("the first screen is drawn", 0x172347, pixel(10, 10));

        Object view = view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, -2);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, -2);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue("paused", waitFor("halted", true));
        int paused = clock();
        Thread.sleep(300);
        assertEquals("no tick while paused", paused, clock());

        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("resumed", waitFor("halted", false));
        Thread.sleep(200);
        assertTrue("ticks again", clock() > paused);

        // the emulator's Resize: a new, blank offscreen buffer, then sizeChanged
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().sizeChanged();
        for (int i = 0; i < 60 && pixel(10, 10) != 0x172347; i++) {
            Thread.sleep(50);
        }
        assertEquals("the first screen is drawn again after a resize", 0x172347, pixel(10, 10));
        Thread game = (Thread) get("thesimspool", "gameThread", midlet);
        assertTrue("game thread alive after a key, a pause, a resume and a resize", game.isAlive());

        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        game.join(3000);
        assertFalse("exit ends the game thread", game.isAlive());
    }
}
