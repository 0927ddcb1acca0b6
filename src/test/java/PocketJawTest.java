import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A ball that rolls into a pocket's mouth beside a jaw meets the slanted jaw line
 * (CollisionBody.pocketBall, MapCell.clipSegment) before it drops, in the game's own loop.
 */
public class PocketJawTest extends Game {
    /** A new match in the started game, with the cue ball at rest at (x, z). */
    static Object matchWithTheCueAt(int x, int z) throws Exception {
        ShotTest.startGame();
        synchronized (ShotTest.lock) {
            Object match = call("SceneState", "newMatch", 0);
            ShotTest.place(match, 0, x, z);
            return match;
        }
    }

    @Test
    public void ballInTheSidePocketsMouthBouncesOffTheJawBeforeItDrops() throws Exception {
        Object match = matchWithTheCueAt(77900, 77100);
        // 1 m/s toward the right side pocket at a steep angle: it enters beside the far jaw
        ShotTest.strike(match, 20724, 62173);
        Object cue = ShotTest.ball(match, 0);
        assertEquals("the jaw was met as a cushion", 1, ints(ref(match, 6))[1]);
        Object pocket = field(cue, "enabled");
        assertTrue("then the ball dropped", pocket != null);
        assertEquals("into the right side pocket", 3, num(pocket, "speed"));
    }

    @Test
    public void ballRolledStraightAlongTheTableMeetsTheCornerJawItOverlaps() throws Exception {
        Object match = matchWithTheCueAt(7500, 40000);
        // straight at the head cushion (no x speed) inside the corner pocket's mouth, 2500 from
        // its jaw corner at x 10000: the centre is checked a radius before the cushion line
        ShotTest.strike(match, 0, -65536);
        assertEquals("the jaw was met as a cushion", 1, ints(ref(match, 6))[1]);
        assertEquals("and the ball stayed on the table", null, field(ShotTest.ball(match, 0), "enabled"));
    }
}
