import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The match's keys in the started MIDlet: a pressed key reaches the gameplay scope through
 * SceneState.dispatchEvent, its release through ActionHandler.dispatchDirection.
 */
public class MatchKeysTest extends Game {
    /** Starts the MIDlet and a match from its first item; returns the scope once the user aims (250). */
    static Object aiming() throws Exception {
        StartTest.start();
        Object screen = null;
        for (int i = 0; i < 100 && (screen == null || ref(screen, 4) == null || ref(screen, 4) == screen); i++) {
            Thread.sleep(50);
            screen = call("SceneState", "getRoot");
        }
        RulesTest.key(-5);
        Object scope = null;
        for (int i = 0; i < 40 && (scope = RulesTest.scope()) == null; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 40 && MatchAnimationTest.state(scope) != 250; i++) {
            Thread.sleep(50);
        }
        return scope;
    }

    @Test
    public void eachUpTurnsTheCueOneStepMore() throws Exception {
        Object actor = ref(ref(ref(aiming(), 13), 3), 0);
        RulesTest.key(-1);
        assertEquals("one step", 6470, ints(ref(actor, 3))[0]);
        RulesTest.key(-1);
        assertEquals("two steps", 12878, ints(ref(actor, 3))[0]);
        assertEquals(-64258, ints(ref(actor, 3))[2]);
        RulesTest.key(-2);
        assertEquals("down turns it back", 6470, ints(ref(actor, 3))[0]);
    }

    @Test
    public void theNextTurnWaitsForThePlaybacksLastFrame() throws Exception {
        Object scope = aiming();
        Object sim = ref(ref(scope, 13), 2);
        int[] queue = ints(ref(sim, 11));
        Object lock = type("SceneState").getField("lock").get(null);
        strike(scope);
        boolean waited = false;
        for (int i = 0; i < 1500; i++) {
            synchronized (lock) {
                int state = MatchAnimationTest.state(scope);
                boolean lastShown = queue[2] >= queue[1] - 1;
                waited |= state == 88 && num(sim, "pending") != 0 && !lastShown;
                if (state == 250 || state == 125) {
                    assertTrue("the next turn starts on the last frame: " + queue[2] + " of " + queue[1], lastShown);
                    break;
                }
            }
            Thread.sleep(10);
        }
        assertTrue("the shot was at rest before its playback ended", waited);
    }

    /**
     * After the computer's foul (no ball struck) the user has the cue ball in hand (164): the
     * arrows move it (ActionHandler.nudge), select on a free place goes on to the aim.
     */
    @Test
    public void afterAFoulTheArrowsPlaceTheCueBall() throws Exception {
        Object scope = aiming();
        Object match = ref(scope, 13);
        Object cue = ShotTest.ball(match, 0);
        synchronized (type("SceneState").getField("lock").get(null)) {
            ((Object[]) field(match, "refs"))[3] = ((Object[]) ref(match, 4))[1];
            RulesTest.shot(match, 0, 0);
            call("ActionHandler", "judgeShot", match);
            call("ActionHandler", "queueState", 89, scope);
        }
        reach(164, scope);
        int x = num(cue, "posX");
        int z = num(cue, "offsetX");
        RulesTest.key(-4);
        RulesTest.key(-2);
        RulesTest.key(-2);
        assertEquals("right", x + 655, num(cue, "posX"));
        assertEquals("down twice", z + 1310, num(cue, "offsetX"));
        RulesTest.key(-5);
        assertEquals("select takes the place, the user aims", 250, reach(250, scope));
        assertEquals(x + 655, num(cue, "posX"));
    }

    /** Select in the aim goes on to power and spin (183), where select strikes. */
    static void strike(Object scope) throws Exception {
        RulesTest.key(-5);
        reach(183, scope);
        RulesTest.key(-5);
    }

    /** The state the scope is in once it is of that kind, or after two seconds. */
    static int reach(int kind, Object scope) throws Exception {
        for (int i = 0; i < 40 && MatchAnimationTest.state(scope) != kind; i++) {
            Thread.sleep(50);
        }
        return MatchAnimationTest.state(scope);
    }

    /**
     * A select pressed in the aim goes on to power and spin (183): right spins the cue ball
     * (ActionHandler.applyForce, accelerate), the stroke swings, and select strikes.
     */
    @Test
    public void selectGoesOnToPowerAndSpinWhereSelectStrikes() throws Exception {
        Object scope = aiming();
        Object actor = ref(ref(ref(scope, 13), 3), 0);
        RulesTest.key(-5);
        assertEquals("power and spin", 183, reach(183, scope));
        RulesTest.key(-4);
        assertEquals("right spins", -286, ints(actor)[5]);
        int stroke = ints(actor)[3];
        Thread.sleep(100);
        assertTrue("the stroke swings", ints(actor)[3] != stroke);
        RulesTest.key(-5);
        assertEquals("select strikes", 88, reach(88, scope));
    }
}
