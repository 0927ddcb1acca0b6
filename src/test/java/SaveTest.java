import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Save and load: the progress, the settings and the match in progress go to RMS record stores (a
 * CRC32 in front of each payload) and are read back on the next start.
 */
public class SaveTest extends Game {
    /** The hub of the started MIDlet's screen. */
    static Object hub() throws Exception {
        return ref(call("SceneState", "getRoot"), 9);
    }

    /** Points user.home, where MicroEmulator keeps the file-backed RMS, at a new empty folder. */
    static void useNewHome() throws Exception {
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet on the file-backed RMS and waits for its game thread. */
    static MIDlet startOnFile() throws Exception {
        MIDlet before = StartTest.midlet;
        StartTest.start("--rms", "file");
        for (int i = 0; i < 100 && (StartTest.midlet = MIDletBridge.getCurrentMIDlet()) == before; i++) {
            Thread.sleep(50);
        }
        assertNotNull("game thread", StartTest.view());
        return StartTest.midlet;
    }

    @Test
    public void settingAndMatchSurviveARestart() throws Exception {
        useNewHome();

        MIDlet first = startOnFile();
        // the data that newMatch reads is loaded by the first launch
        StartTest.waitFor("firstLaunch", false);
        Object config = ref(hub(), 15);
        // a setting changes and is saved as the digit-code settings change does; the progress
        // and the match go out with the exit (destroyApp)
        ((int[]) field(config, "ints"))[0] = 2;
        call("SceneState", "saveSettings");
        ((int[]) ref(ref(hub(), 9), 0))[5] = 1;
        Object match = call("SceneState", "newMatch", 2);
        Object ball = ((Object[]) ref(ref(match, 5), 0))[3];
        ball.getClass().getField("posX").setInt(ball, 12345);
        MIDletBridge.getMIDletAccess(first).destroyApp(true);

        // the MIDlet starts again, in a new class loader, on the same file store
        startOnFile();
        assertEquals("setting read back", 2, ((int[]) field(ref(hub(), 15), "ints"))[0]);
        assertEquals("progress read back", 1, ((int[]) ref(ref(hub(), 9), 0))[5]);
        Object restored = ref(ref(hub(), 8), 0);
        assertNotNull("match read back", restored);
        assertEquals("game type", 2, ((int[]) field(ref(hub(), 8), "ints"))[1]);
        Object restoredBall = ((Object[]) ref(ref(restored, 5), 0))[3];
        assertEquals("ball position", 12345, restoredBall.getClass().getField("posX").getInt(restoredBall));
    }

    @Test
    public void recordWithBrokenCrcOrNoPayloadIsNotUsed() throws Exception {
        StartTest.start();
        assertNotNull("game thread", StartTest.view());
        int[] settings = (int[]) field(ref(hub(), 15), "ints");
        settings[0] = 1;
        call("SceneState", "saveSettings");
        Object name = ((Object[]) StartTest.get("SceneState", "storeNames", null))[0];
        byte[] saved = (byte[]) call("EntityTicker", "readOrWriteRecord", name, null, 0, false);
        saved[saved.length - 1] ^= 1;
        call("EntityTicker", "save", name, saved, saved.length, true);

        settings[0] = 0;
        assertFalse("a record whose CRC does not match is refused", (Boolean) call("SceneState", "loadSettings"));
        assertEquals("nothing of it is read", 0, settings[0]);

        // With no match the saved record is the header alone: no match is read back from it.
        call("SceneState", "saveMatch");
        assertFalse("an empty record is not used", (Boolean) call("SceneState", "loadMatch"));
    }

    @Test
    public void settingIsSavedAfterTheLastRecordWasDeleted() throws Exception {
        StartTest.start();
        assertNotNull("game thread", StartTest.view());
        call("SceneState", "saveSettings");
        Object name = ((Object[]) StartTest.get("SceneState", "storeNames", null))[0];
        RecordStore store = RecordStore.openRecordStore((String) call("ActionHandler", "toStringFromBytes", name), false);
        store.deleteRecord(store.addRecord(new byte[1], 0, 1));
        store.closeRecordStore();

        int[] settings = (int[]) field(ref(hub(), 15), "ints");
        settings[0] = 2;
        call("SceneState", "saveSettings");
        settings[0] = 0;
        assertTrue("the saved record is found", (Boolean) call("SceneState", "loadSettings"));
        assertEquals("setting read back", 2, settings[0]);
    }
}
