import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A match started by keys after a mode's command (MapCell.executeCommand -40, -41, 1, 2, and 2
 * after a level's choice) runs in that mode: its shot set-up and its end (ActionHandler.enterState
 * 89 and 253) take the mode's branch.
 */
public class ModesTest extends Game {
    /**
     * On the page of -6 (CommandsTest.page, with a match held) presses the item of the command,
     * goes back to the first screen and starts a match (play, -8); returns its gameplay scope once
     * the user aims (250).
     */
    static Object matchAfter(int command) throws Throwable {
        CommandsTest.page();
        return matchAfter(CommandsTest.match(), command);
    }

    /** Presses the items of the commands on the page of -6, then plays as above. */
    static Object matchAfter(Object held, int... commands) throws Throwable {
        for (int command : commands) {
            CommandsTest.press(command);
        }
        for (int i = 0; i < 10 && PropertiesTest.focused() != -6; i++) {
            WidgetTest.key(-7);
        }
        WidgetTest.key(-1);
        assertEquals("back on the first item", -8, PropertiesTest.focusBecomes(-8));
        WidgetTest.key(-5);
        Object match = null;
        for (int i = 0; i < 60 && ((match = CommandsTest.match()) == held || match == null); i++) {
            Thread.sleep(50);
        }
        Object scope = null;
        for (int i = 0; i < 60 && (scope == null || ref(scope, 13) != match); i++) {
            Thread.sleep(50);
            scope = scope(match);
        }
        assertEquals("the user aims", 250, MatchKeysTest.reach(250, scope));
        return scope;
    }

    /** The gameplay scope of the match on the screen's tick list, or null. */
    static Object scope(Object match) throws Exception {
        for (Object e : ((java.util.Vector<?>) ref(ref(call("SceneState", "getRoot"), 6), 0)).toArray()) {
            if (e != null && num(e, "kind") == 126 && ref(e, 13) == match) {
                return e;
            }
        }
        return null;
    }

    /** Ends the match: the user has won by the next shot set-up (89); returns the state it went on to. */
    static int end(Object scope) throws Exception {
        synchronized (type("SceneState").getField("lock").get(null)) {
            ints(ref(ref(scope, 13), 6))[10] = 0;
            call("ActionHandler", "queueState", 89, scope);
        }
        return MatchKeysTest.reach(253, scope);
    }

    /** Whether the match's end message (the HUD's toggle 29, enterState 253) is shown. */
    static int endMessage(Object scope) throws Exception {
        return num(((Object[]) ref(ref(ref(scope, 13), 1), 36))[29], "value");
    }

    /** The mode that the mode manager (the hub's refs[0]) was asked for last (requestMode). */
    static int managerMode() throws Exception {
        return num(ref(SaveTest.hub(), 0), "mode");
    }

    @After
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(StartTest.midlet).destroyApp(true);
    }

    /**
     * With no match played, a mode (1: mode 2) and a level (5: level 2) chosen on the page of -6
     * are those of the match play builds: what the holder keeps before a match runs takes them.
     */
    @Test
    public void aModeAndALevelChosenBeforeAnyMatch() throws Throwable {
        CodesTest.start();
        WidgetTest.key(-2);
        WidgetTest.key(-5);
        assertEquals("the page of -6", -97, PropertiesTest.focusBecomes(-97));
        Object scope = matchAfter(CommandsTest.match(), 1, 5);
        assertEquals("mode 2", 2, num(ref(scope, 13), "mode"));
        assertEquals("level 2", 2, CommandsTest.level());
    }

    /** Mode 0 (-40): the match ends paused on its end message, mode 6 asked for (253). */
    @Test
    public void mode0EndsOnItsMessage() throws Throwable {
        Object scope = matchAfter(-40);
        assertEquals(0, num(ref(scope, 13), "mode"));
        assertEquals("no end message yet", 0, endMessage(scope));
        assertEquals(253, end(scope));
        assertEquals("the end message", 1, endMessage(scope));
        assertEquals("mode 6 asked for", 6, managerMode());
    }

    /**
     * Mode 1 (-41): when the turn passes, the shot set-up (89) gives the mode manager the side 4
     * and asks for mode 2, which enterState 178 reads (EntityTicker.isMode); the computer plays.
     */
    @Test
    public void mode1AsksForMode2WhenTheTurnPasses() throws Throwable {
        Object scope = matchAfter(-41);
        assertEquals(1, num(ref(scope, 13), "mode"));
        synchronized (type("SceneState").getField("lock").get(null)) {
            ints(ref(ref(scope, 13), 6))[3] = 2 | 0x100;
            call("ActionHandler", "queueState", 89, scope);
        }
        assertEquals("the computer plays (125) and strikes", 88, MatchKeysTest.reach(88, scope));
        assertEquals("the computer at the table", 1, ints(ref(ref(scope, 13), 3))[1]);
        assertEquals("side 4", 4, ints(ref(SaveTest.hub(), 0))[0]);
        assertEquals("mode 2 asked for", 2, managerMode());
    }

    /** Mode 2 (1): the end (253) finishes at once, with no message and no mode asked for. */
    @Test
    public void mode2EndsAtOnce() throws Throwable {
        Object scope = matchAfter(1);
        assertEquals(2, num(ref(scope, 13), "mode"));
        assertEquals(253, end(scope));
        assertEquals("no end message", 0, endMessage(scope));
        assertEquals("no mode asked for", 0, managerMode());
    }

    /**
     * Mode 3 after the level 4 (6, then its follow-up 2): the match is of that game type, whose
     * status line takes the level's text (SceneState.buildLabel, levels past 2), and its shot
     * set-up (89) restarts the level's challenge (the rules' refs[3]).
     */
    @Test
    public void mode3PlaysTheLevelsChallenge() throws Throwable {
        Object scope = matchAfter(6);
        Object match = ref(scope, 13);
        assertEquals(3, num(match, "mode"));
        assertEquals("level 4", 4, CommandsTest.level());
        assertEquals("the challenge restarted", 1, num(ref(ref(match, 6), 3), "stateCode"));
        Object status = ref(((Object[]) ref(scope, 10))[0], 0);
        assertEquals("the status line of a level past 2", 1, ((short[]) field(ref(ref(status, 19), 18), "shorts"))[1]);
    }
}
