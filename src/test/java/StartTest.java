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

    @Test
    public void loopTicksStopsOnPauseAndRestartsOnResume() throws Exception {
        int first = clock();
        Thread.sleep(400);
        assertTrue("the loop ticks", clock() > first);

        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        Thread.sleep(300);
        assertTrue("paused", ((Boolean) get("thesimspool", "stopping", midlet)).booleanValue());
        int paused = clock();
        Thread.sleep(300);
        assertEquals("no tick while paused", paused, clock());

        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread.sleep(400);
        assertFalse("resumed", ((Boolean) get("thesimspool", "stopping", midlet)).booleanValue());
        assertTrue("ticks again", clock() > paused);
        assertTrue("game thread alive", ((Thread) get("thesimspool", "gameThread", midlet)).isAlive());
    }
}
