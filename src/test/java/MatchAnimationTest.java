import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The balls' scene nodes of a match started by the game's own command follow the frames the shot
 * records (ActionHandler.setV1 from the match's tick), in the started MIDlet.
 */
public class MatchAnimationTest extends Game {
    /** The kind of the gameplay scope's current state, or -1. */
    static int state(Object scope) throws Exception {
        int index = ints(scope)[5];
        return index < 0 ? -1 : ((Number) field(((Object[]) ref(scope, 10))[index], "kind")).intValue();
    }

    @Test
    public void theCueBallsNodeFollowsTheShotFrameByFrame() throws Exception {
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
        for (int i = 0; i < 40 && state(scope) != 41; i++) {
            Thread.sleep(50);
        }
        Object match = ref(scope, 13);
        Object hud = ref(match, 1);
        assertTrue("the match's HUD is its balls' scene", ref(hud, 13) == match);
        // the cue ball's part: its translation node (kind 12) holds the position in refs[2]
        int[] position = ints(ref(ref(((Object[]) ref(hud, 8))[0], 4), 2));
        Object cue = ((Object[]) ref(ref(match, 5), 0))[0];
        assertEquals("at rest it stands where the cue ball is", field(cue, "posX"), position[0]);
        RulesTest.key(-5);
        Object queue = ref(ref(match, 2), 11);
        Object lock = type("SceneState").getField("lock").get(null);
        Class<?> entity = type("Entity");
        Object frame = entity.getConstructor(int.class).newInstance(58);
        Object spin = entity.getConstructor(int.class).newInstance(58);
        Object turn = type("CollisionBody").getConstructor().newInstance();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < 300 && seen.size() < 20; i++) {
            synchronized (lock) {
                // the node stands where the frame being shown has the cue ball
                call("EntityTicker", "loadFrameData", 0, frame, turn, spin, queue);
                assertEquals(ints(frame)[0], position[0]);
                assertEquals(ints(frame)[2], position[2]);
                seen.add(position[0] + "," + position[2]);
            }
            Thread.sleep(20);
        }
        assertTrue("the cue ball's node moved frame by frame: " + seen.size(), seen.size() >= 20);
    }
}
