import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A pool shot in the started MIDlet: a match is built (SceneState.newMatch), the cue ball is
 * struck the way the strike state does it, and the game's own loop runs the simulation
 * (EntityTicker.tick of the match, SceneState.stepSimulation) until every ball rests.
 */
public class ShotTest extends Game {
    @BeforeClass
    public static void startGame() throws Exception {
        StartTest.start();
        // waits for the game thread to make the screen and its hub (root.refs[9])
        for (int i = 0; i < 100 && hub() == null; i++) {
            Thread.sleep(50);
        }
        lock = StartTest.get("SceneState", "lock", null);
    }

    static Object lock;

    static Object hub() throws Exception {
        Object rootNode = StartTest.get("SceneState", "rootNode", null);
        Object root = rootNode == null ? null : ((Object[]) field(rootNode, "refs"))[0];
        return root == null ? null : ((Object[]) field(root, "refs"))[9];
    }

    /** Ball i of the match's table (refs[5].refs[0]). */
    static Object ball(Object match, int i) throws Exception {
        Object table = ((Object[]) field(match, "refs"))[5];
        return ((Object[]) ((Object[]) field(table, "refs"))[0])[i];
    }

    /** Puts ball i at rest at (x, z) on the cloth. */
    static void place(Object match, int i, int x, int z) throws Exception {
        Object b = ball(match, i);
        call("CollisionBody", "placeAtRest", x, z, b);
        set(b, "attributes", 1);
        set(b, "dirty", false);
        set(b, "moved", false);
    }

    /**
     * Strikes the cue ball as ActionHandler.enterState 88 does (linear velocity, spin through
     * SceneState.setRange, its pair times cleared by EntityTicker.updateBall, simulation pending
     * 0) and waits up to twenty seconds for the game loop to bring every ball to rest.
     */
    static void strike(Object match, int vx, int vz) throws Exception {
        Object sim = ((Object[]) field(match, "refs"))[2];
        Object cue = ball(match, 0);
        synchronized (lock) {
            call("CollisionBody", "setLinearVelocity", vx, 0, vz, cue);
            call("SceneState", "setRange", 0, 0, 0, cue);
            call("EntityTicker", "updateBall", 0, sim);
            set(sim, "pending", (short) 0);
        }
        for (int i = 0; i < 400 && num(sim, "pending") == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("the balls came to rest", 1, num(sim, "pending"));
    }

    @Test
    public void straightShotPotsTheObjectBallInTheSidePocketInLine() throws Exception {
        Object match;
        synchronized (lock) {
            match = call("SceneState", "newMatch", 0);
            place(match, 0, 20000, 83230);
            place(match, 1, 60000, 83230);
        }
        strike(match, 131072, 0);
        Object cue = ball(match, 0);
        Object object = ball(match, 1);
        assertTrue("the cue ball moved", num(cue, "posX") > 40000);
        Object pocket = field(object, "enabled");
        assertTrue("the object ball dropped", pocket != null);
        assertEquals("into the right side pocket", 3, num(pocket, "speed"));
        assertTrue("and was lined up in the tray", (num(object, "attributes") & 0x600) != 0);
        assertEquals("the racked balls stayed", 1, num(ball(match, 2), "attributes"));
    }

    @Test
    public void shotIntoTheFarCushionComesBack() throws Exception {
        Object match;
        synchronized (lock) {
            match = call("SceneState", "newMatch", 0);
            place(match, 0, 30000, 150000);
        }
        strike(match, 0, 32768);
        Object cue = ball(match, 0);
        assertEquals("at rest on the table", 1, num(cue, "attributes"));
        assertTrue("came back from the cushion", num(cue, "offsetX") < 160000);
        Object rules = ((Object[]) field(match, "refs"))[6];
        assertEquals("one cushion contact", 1, ((int[]) field(rules, "ints"))[1]);
    }
}
