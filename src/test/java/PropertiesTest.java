import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * The MIDlet's properties, served by MicroEmulator from a JAD (src/test/resources): the language
 * the game chooses (Force-Locale, then the device's microedition.locale) and the store's buy link
 * (MG_BUYURI_<store id>, followed on exit only when Browser-Launch-Enabled is "1").
 */
public class PropertiesTest extends Game {
    static MIDlet start(String jad) throws Exception {
        MIDlet midlet = StartTest.start("--propertiesjad", "src/test/resources/" + jad);
        StartTest.waitFor("firstLaunch", false);
        // the first screen of this start: its first item focused (the last run's screen had a dialog)
        for (int i = 0; i < 200; i++) {
            try {
                if (focused() == -8) {
                    break;
                }
            } catch (NullPointerException notYet) {
            }
            Thread.sleep(50);
        }
        return midlet;
    }

    /** The main screen (SceneState.getRoot), read through fields. */
    static Object root() throws Exception {
        return ((Object[]) StartTest.get("Entity", "refs", StartTest.get("SceneState", "rootNode", null)))[0];
    }

    /** Posts a command to the main screen's command handler (hub refs[6]) on the game's lock. */
    static void post(int command) throws Exception {
        Object hub = ((Object[]) StartTest.get("Entity", "refs", root()))[9];
        Object handler = ((Object[]) StartTest.get("Entity", "refs", hub))[6];
        synchronized (StartTest.get("SceneState", "lock", null)) {
            call("CollisionBody", "postCommand", command, handler);
        }
    }

    /** Presses and releases a key on the game's canvas (-2 down, -5 select). */
    static void key(int code) throws Exception {
        Object view = StartTest.view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, code);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, code);
        Thread.sleep(300);
    }

    /** Command of the focused item (the screen's refs[4], kind 67), 0 when no item has it. */
    static int focused() throws Exception {
        Object focus = ((Object[]) StartTest.get("Entity", "refs", root()))[4];
        if (focus == null || ((Short) StartTest.get("Entity", "kind", focus)).shortValue() != 67) {
            return 0;
        }
        return (byte) ((short[]) StartTest.get("Entity", "shorts", focus))[4];
    }

    /** Waits up to three seconds for the focus to reach the item of the command; gives the focused command. */
    static int focusBecomes(int command) throws Exception {
        for (int i = 0; i < 60 && focused() != command; i++) {
            Thread.sleep(50);
        }
        return focused();
    }

    /** First screen: down to the fourth item (buy, -20), select; dialog 168: select (-22). */
    static void buyByKeys() throws Exception {
        for (int i = 0; i < 200 && focused() != -8; i++) {
            Thread.sleep(50);
        }
        key(-2);
        key(-2);
        key(-2);
        assertEquals("the buy item", -20, focusBecomes(-20));
        key(-5);
        assertEquals("the dialog's confirm", -22, focusBecomes(-22));
        key(-5);
    }

    static short language() throws Exception {
        return ((Short) call("SceneState", "getLanguage")).shortValue();
    }

    @After
    public void stop() throws Exception {
        MIDletSystemProperties.clearProperty("microedition.locale");
        Thread game = (Thread) StartTest.get("thesimspool", "gameThread", StartTest.midlet);
        if (game.isAlive()) {
            MIDletBridge.getMIDletAccess(StartTest.midlet).destroyApp(true);
            game.join(3000);
        }
    }

    @Test
    public void languageFromDeviceLocaleThenFromForceLocale() throws Exception {
        // language.jad: Force-Locale "auto-es", the device's language first, else Spanish
        MIDletSystemProperties.setProperty("microedition.locale", "it-IT");
        start("language.jad");
        assertEquals("Italian from microedition.locale", 6, language());
        // select on the first item starts a match: the status line of the match page
        // (SceneState.buildLabel) takes its texts from the Italian table (code 6 a placeholder)
        focusBecomes(-8);
        key(-5);
        Object scope = null;
        for (int i = 0; i < 60 && (scope = RulesTest.scope()) == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        Object status = ref(ref(ref(((Object[]) ref(scope, 10))[0], 0), 19), 19);
        assertEquals("the current player's name, a blank, Italian's open table", "1 6",
                call("ActionHandler", "toStringFromBytes", ref(status, 3)));

        MIDletSystemProperties.setProperty("microedition.locale", "ja-JP");
        type("SceneState").getField("languageCode").setShort(null, (short) 0);
        assertEquals("Spanish from auto-es for a language the game has not", 8, language());
    }

    @Test
    public void buyLinkFollowedOnExitOnlyWhenBrowserLaunchEnabled() throws Exception {
        // nobrowser.jad: MG_BUYURI_ given, no Browser-Launch-Enabled
        start("nobrowser.jad");
        buyByKeys();
        assertFalse("no launch", StartTest.flag("launchPending"));
        assertFalse("the game goes on", StartTest.flag("exiting"));
        stop();

        // store.jad: Browser-Launch-Enabled "1"; the catalog link MG_CATURI_ is not given
        start("store.jad");
        post(-21);
        post(-23);
        assertFalse("no catalog link, no launch", StartTest.flag("exiting"));
        post(-97);
        buyByKeys();
        assertTrue("launch on exit", StartTest.flag("launchPending"));
        assertEquals("http://example.invalid/buy", StartTest.get("thesimspool", "launchUrl", StartTest.midlet));
        assertTrue("exits", StartTest.flag("exiting"));
        Thread game = (Thread) StartTest.get("thesimspool", "gameThread", StartTest.midlet);
        game.join(3000);
        assertFalse("the game thread ends", game.isAlive());
    }
}
