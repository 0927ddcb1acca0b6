import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, in this process, the way its start command does, and
 * watches the game thread through the MIDlet's own class loader.
 */
public class StartTest {
    static MIDlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "thesimspool"});
        for (int i = 0; i < 100 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(midlet != null);
    }

    static Object get(String className, String field, Object owner) throws Exception {
        Class<?> type = Class.forName(className, true, midlet.getClass().getClassLoader());
        return type.getField(field).get(owner);
    }

    /** The run loop's clock: GameView.lastTime of the canvas the loop draws on. */
    static int clock() throws Exception {
        Object view = null;
        for (int i = 0; i < 100 && (view = get("SceneState", "renderState", null)) == null; i++) {
            Thread.sleep(50);
        }
        return ((Integer) get("GameView", "lastTime", view)).intValue();
    }

    static boolean stopping() throws Exception {
        return ((Boolean) get("thesimspool", "stopping", midlet)).booleanValue();
    }

    /** Waits up to three seconds for the game thread to reach the given pause state. */
    static boolean waitStopping(boolean expected) throws Exception {
        for (int i = 0; i < 60 && stopping() != expected; i++) {
            Thread.sleep(50);
        }
        return stopping() == expected;
    }

    @Test
    public void loopTicksAndDrawsTheFirstScreen() throws Exception {
        int first = clock();
        Object firstChild = null;
        for (int i = 0; i < 60 && firstChild == null; i++) {
            Thread.sleep(50);
            Object root = get("SceneState", "rootNode", null);
            Object screen = ((Object[]) get("Entity", "refs", root))[0];
            firstChild = ((Object[]) get("Entity", "refs", screen))[3];
        }
        assertTrue("the loop ticks", clock() > first);
        assertTrue("the first package's widgets are on the screen", firstChild != null);
    }

    @Test
    public void loopStopsOnPauseAndRestartsOnResume() throws Exception {
        clock();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue("paused", waitStopping(true));
        int paused = clock();
        Thread.sleep(300);
        assertEquals("no tick while paused", paused, clock());

        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertTrue("resumed", waitStopping(false));
        Thread.sleep(200);
        assertTrue("ticks again", clock() > paused);
        assertTrue("game thread alive", ((Thread) get("thesimspool", "gameThread", midlet)).isAlive());
    }
}
