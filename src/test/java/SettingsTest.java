import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The settings page (kind 172, command -66) reached by keys from the first screen switches the
 * sound on: the page's sound item is sent as -83, the sound it then plays starts, and the
 * setting is saved and read back on the next start. Its second item, sent as -93, vibrates the
 * phone.
 */
public class SettingsTest {
    static Object view;

    static void press(int code) throws Exception {
        view.getClass().getMethod("keyPressed", int.class).invoke(view, code);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, code);
        Thread.sleep(300);
    }

    static short scalar(Object entity, String name) throws Exception {
        return ((Short) SaveTest.field(entity, name)).shortValue();
    }

    /** The sound settings (hub refs[13]) once the sound package (its list) is loaded. */
    static Object soundSettings() throws Exception {
        Object settings = SaveTest.ref(SaveTest.hub(), 13);
        for (int i = 0; i < 60 && SaveTest.ref(SaveTest.ref(settings, 1), 3) == null; i++) {
            Thread.sleep(50);
        }
        return settings;
    }

    @Test
    public void keysSwitchTheSoundOnWhichPlaysAndIsKeptAfterARestart() throws Exception {
        SaveTest.useNewHome();
        SaveTest.startOnFile();
        view = StartTest.view();
        Object settings = soundSettings();
        assertEquals("sound is off at the first start", 0, scalar(settings, "cullMode"));

        Object screen = SaveTest.call("SceneState", "getRoot");
        for (int i = 0; i < 100 && SaveTest.ref(screen, 20) == null; i++) {
            Thread.sleep(50);
        }
        press(-2);
        press(-2);
        press(-5);
        Object page = SaveTest.ref(SaveTest.ref(screen, 20), 4);
        assertEquals("the third item opens the settings page", 172, scalar(page, "kind"));

        press(-5);
        assertEquals("its sound item switches the sound on", 1, scalar(settings, "cullMode"));
        Object clip = SaveTest.ref(SaveTest.field(SaveTest.ref(settings, 0), "stream"), 0);
        for (int i = 0; i < 60 && !Integer.valueOf(400).equals(SaveTest.call("MapCell", "getPlayerState", clip)); i++) {
            Thread.sleep(50);
        }
        assertEquals("the sound it plays is STARTED", 400, SaveTest.call("MapCell", "getPlayerState", clip));

        Vector<Object> asked = Game.vibrations(() -> {
            press(-2);
            press(-5);
            return null;
        });
        assertEquals("its vibration item vibrates for 700 ms", 700, asked.elementAt(0));

        MIDletBridge.getMIDletAccess(StartTest.midlet).destroyApp(true);
        SaveTest.startOnFile();
        assertEquals("the setting is read back", 1, scalar(soundSettings(), "cullMode"));
    }
}
