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
        RulesTest.key(-5);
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
}
