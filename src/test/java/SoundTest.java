/*
 * Tests the game's sound code through reflection in the MIDlet's own class loader, starting the
 * MIDlet on first use. settings() waits for the sound package's list, switches sound on and
 * returns the hub's sound settings. Each test then plays a clip through MapCell.startPlayer and
 * reads the played clip entity (refs[1] its content type, refs[2] its Player) and its Player
 * state. The first test also pauses and resumes the MIDlet to check muting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game's sounds (job J9): the sound settings play the clips of the sound package through
 * MapCell.startPlayer on MMAPI Players, and a pause mutes them.
 */
public class SoundTest {
    /**
     * Every helper goes through here, so whichever runs first starts the MIDlet and waits for its
     * canvas; game classes must come from the MIDlet's loader, not the test class path.
     */
    static Class<?> type(String name) throws Exception {
        if (StartTest.midlet == null) {
            StartTest.start();
            StartTest.view();
        }
        return Class.forName(name, true, StartTest.midlet.getClass().getClassLoader());
    }

    /** Calls the game's static method of that name and arity. */
    static Object call(String className, String method, Object... args) throws Exception {
        // Only name and argument count decide the match; the first public method found with both
        // is invoked statically, and a primitive result comes back boxed.
        for (Method m : type(className).getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    static Object field(String name, Object owner) throws Exception {
        return owner.getClass().getField(name).get(owner);
    }

    static Object[] refs(Object entity) throws Exception {
        return (Object[]) field("refs", entity);
    }

    static Object newEntity(int kind) throws Exception {
        return type("Entity").getConstructor(int.class).newInstance(kind);
    }

    /** The hub's sound settings, switched on once the sound package (its list) is loaded. */
    static Object settings() throws Exception {
        Object settings = refs(refs(call("SceneState", "getRoot"))[9])[13];
        // Polls up to 60 × 50 ms, three seconds, for the list at refs[1].refs[3], then enables
        // sound whether or not it arrived.
        for (int i = 0; i < 60 && refs(refs(settings)[1])[3] == null; i++) {
            Thread.sleep(50);
        }
        call("MapCell", "setSoundEnabled", true);
        return settings;
    }

    @Test
    public void aSoundStartedByTheGameReachesStartedAndAPauseMutesIt() throws Exception {
        Object settings = settings();
        call("MapCell", "startPlayer", 3, false, settings);
        // The clip that was played is the first element in the refs of the "stream" field held by
        // settings refs[0].
        Object clip = refs(field("stream", refs(settings)[0]))[0];
        assertEquals("the MIDI clip", "audio/midi", refs(clip)[1]);
        // 400 is MMAPI Player.STARTED; the 300 expected after the pause is PREFETCHED, the state a
        // stopped Player returns to.
        assertEquals("its Player is STARTED", 400, call("MapCell", "getPlayerState", clip));

        MIDletBridge.getMIDletAccess(StartTest.midlet).pauseApp();
        assertTrue("paused", StartTest.waitFor("halted", true));
        Object audio = call("SceneState", "getState");
        assertTrue("a pause mutes", (Boolean) call("EntityTicker", "isMuted", audio));
        assertEquals("and stops the Player", 300, call("MapCell", "getPlayerState", clip));
        call("MapCell", "startPlayer", 3, false, settings);
        // Starting the same sound while muted must leave the Player at 300 rather than start it
        // again.
        assertEquals("no sound starts while muted", 300, call("MapCell", "getPlayerState", clip));

        MIDletBridge.getMIDletAccess(StartTest.midlet).startApp();
        assertTrue("resumed", StartTest.waitFor("halted", false));
        assertFalse("resume restores the sound", (Boolean) call("EntityTicker", "isMuted", audio));
    }

    @Test
    public void aClipOfAnUnknownTypeGetsNoPlayer() throws Exception {
        Object settings = settings();
        Object clip = newEntity(17);
        refs(clip)[0] = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
        // sound 0 of the sound package is absent: an unknown clip takes its place
        ((Object[]) refs(refs(settings)[1])[3])[0] = clip;
        call("MapCell", "startPlayer", 0, true, settings);
        Object played = refs(field("stream", refs(settings)[0]))[0];
        assertEquals("Undefined", refs(played)[1]);
        assertNull("no Player", refs(played)[2]);
        assertEquals(0, call("MapCell", "getPlayerState", played));
    }
}
