import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The command switch (MapCell.executeCommand) by keys: with a match held (started from the first
 * item, then left by back), the items of the page of -6 send its cases to the command target: a
 * mode, a level with its follow-up mode, the roster's players and the resets.
 */
public class CommandsTest extends Game {
    /** Starts the MIDlet and a match, goes back to the first screen and opens the page of -6. */
    static void page() throws Throwable {
        CodesTest.start();
        WidgetTest.key(-5);
        for (int i = 0; i < 60 && RulesTest.scope() == null; i++) {
            Thread.sleep(50);
        }
        WidgetTest.key(-7);
        assertEquals("back on the first screen", -8, PropertiesTest.focusBecomes(-8));
        WidgetTest.key(-2);
        WidgetTest.key(-5);
        assertEquals("the page of -6", -97, PropertiesTest.focusBecomes(-97));
    }

    /** Moves the focus down to the item of the command and presses it. */
    static void press(int command) throws Throwable {
        for (int i = 0; i < 40 && PropertiesTest.focused() != command; i++) {
            WidgetTest.key(-2);
        }
        assertEquals(command, PropertiesTest.focused());
        WidgetTest.key(-5);
    }

    static Object match() throws Exception {
        return ref(ref(SaveTest.hub(), 8), 0);
    }

    static int level() throws Exception {
        return (Integer) call("SceneState", "getLevel", match());
    }

    static int mode() throws Exception {
        return (Integer) call("EntityTicker", "modeOf", match());
    }

    @After
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(StartTest.midlet).destroyApp(true);
    }

    @Test
    public void aModeIsTheHeldMatchsMode() throws Throwable {
        page();
        press(-41);
        assertEquals("mode 1", 1, mode());
        press(1);
        assertEquals("mode 2", 2, mode());
    }

    @Test
    public void aLevelIsTheMatchsGameTypeAndItsFollowUpSetsMode3() throws Throwable {
        page();
        press(6);
        assertEquals("level 4 (SceneState.getLevel)", 4, level());
        assertEquals("its follow-up 2: mode 3", 3, mode());
    }

    @Test
    public void level1AndCommand25PlaceTheRostersPlayers() throws Throwable {
        page();
        Object roster = ref(SaveTest.hub(), 21);
        Object[] players = (Object[]) ref(roster, 4);
        Object[] slots = (Object[]) ref(roster, 5);
        press(4);
        assertEquals("level 1", 1, level());
        assertEquals("23: the first player takes character 6", 6, ints(players[0])[0]);
        assertEquals("the second the first's", 6, ints(players[1])[0]);
        assertSame("character 6's slot keeps the second", players[1], slots[6]);
        press(25);
        assertEquals("level 0", 0, level());
        assertSame("26: the profile's character (0) keeps the second player's slot", ref(roster, 3), slots[0]);
    }

    @Test
    public void command65ResetsTheThreeRecords() throws Throwable {
        page();
        Object hub = SaveTest.hub();
        synchronized (StartTest.get("SceneState", "lock", null)) {
            set(ref(hub, 9), "active", (short) 1);
            set(ref(hub, 19), "stateCode", (short) 1);
            set(ref(hub, 21), "playing", (short) 1);
        }
        press(-65);
        assertEquals("the progress table, which SceneState.isIdle reads", 0, num(ref(hub, 9), "active"));
        assertEquals(0, num(ref(hub, 19), "stateCode"));
        assertEquals(0, num(ref(hub, 21), "playing"));
    }
}
