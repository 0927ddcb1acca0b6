import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules and turns of a match in the started MIDlet, and the computer opponent: the gameplay scope
 * (command -8) drives the match states through ActionHandler.runQueuedActions / enterState.
 */
public class RulesTest extends Game {
    @BeforeClass
    public static void startGame() throws Exception {
        StartTest.start();
        StartTest.view();
    }

    /** A new 8-ball match and its gameplay scope (command -8), set up by ActionHandler.startMatch. */
    static Object[] newMatch() throws Exception {
        // on the game's lock: the start loads the match page's package, as the loop's loads do
        synchronized (StartTest.get("SceneState", "lock", null)) {
            Object match = call("SceneState", "newMatch", 0);
            Object scope = call("ActionHandler", "createForCommand", -8, match);
            return new Object[] {match, scope};
        }
    }

    /** Sets what the simulation recorded for a shot in the rules: contacts, first ball, balls potted. */
    static Object shot(Object match, int contacts, int first, int... potted) throws Exception {
        Object rules = ref(match, 6);
        ints(rules)[0] = contacts;
        ints(rules)[4] = first;
        for (int b : potted) {
            ((boolean[]) ref(rules, 0))[b] = true;
            ints(rules)[11] += b == 0 ? 0 : 1;
        }
        return rules;
    }

    /** The shot set-up state (89) of the scope, entered after a shot. */
    static void nextShot(Object scope) throws Exception {
        Object[] states = (Object[]) ref(scope, 10);
        call("ActionHandler", "enterState", 2, states[(Integer) call("ActionHandler", "stateIndex", 89)]);
    }

    /** Kind of the scope's current state. */
    static int state(Object scope) throws Exception {
        return num(((Object[]) ref(scope, 10))[ints(scope)[5]], "kind");
    }

    @Test
    public void aMissPassesTheTurnAndTheDecidingBallWins() throws Exception {
        Object[] m = newMatch();
        Object match = m[0];
        Object rules = shot(match, 1, 3);
        call("ActionHandler", "judgeShot", match);
        assertEquals("a miss passes the turn, no cue ball in hand", 2 | 0x100, ints(rules)[3]);
        nextShot(m[1]);
        Object computer = ref(match, 3);
        assertEquals("the computer is at the table", 1, ints(computer)[1]);
        assertEquals("and it is the computer", 0, num(computer, "value"));

        ints(computer)[0] = 0;
        Object[] balls = (Object[]) ref(ref(match, 5), 0);
        for (int b = 1; b < 8; b++) {
            set(balls[b], "attributes", 2048);
        }
        call("ActionHandler", "checkOnEight", match);
        shot(match, 1, 8, 8);
        call("ActionHandler", "judgeShot", match);
        assertEquals("the 8 after its group wins", 1, ints(rules)[10]);
    }

    @Test
    public void potsTheCueBallOrHitsTheOtherGroupFirstIsAFoul() throws Exception {
        Object match = newMatch()[0];
        Object rules = shot(match, 2, 1, 0, 2);
        call("ActionHandler", "judgeShot", match);
        assertEquals("cue ball potted: the turn passes with the cue ball in hand", 2 | 0x200, ints(rules)[3]);
        Object cue = ((Object[]) ref(ref(match, 5), 0))[0];
        assertEquals("the cue ball is back on the table", 1, num(cue, "attributes"));
        assertEquals("on its spot", 124846, num(cue, "offsetX"));
        // put back from beyond the side cushion: kept to the table, then moved off the ball there
        Object table = ref(match, 5);
        ShotTest.place(match, 1, ints(table)[3], 124846);
        call("ActionHandler", "placeSprite", 0, 200000, 124846, true, true, table);
        assertEquals("at the table's edge", ints(table)[3], num(cue, "posX"));
        assertEquals("one ball away from the 1", 124846 + 4653, num(cue, "offsetX"));

        ((boolean[]) ref(rules, 0))[0] = false;
        ((boolean[]) ref(rules, 0))[2] = false;
        ints(ref(match, 3))[0] = 0;
        shot(match, 1, 9, 3);
        call("ActionHandler", "judgeShot", match);
        assertEquals("a stripe first for the solids: the turn passes", 2, ints(rules)[3] & 2);
        assertEquals("no winner", -1, ints(rules)[10]);
    }

    /**
     * The computer's turn (ActionHandler.planShot) rates the open pots through MapCell.computeWeight:
     * ball 1's dead-straight pot into the right side pocket weighs most (once it divided by zero)
     * but ball 8 blocks it, so ball 2's pot into the far corner wins. The cue turns from ball 2,
     * the nearest (aimAtTarget), a few degrees on to its ghost ball, and the strike plays it.
     */
    @Test
    public void theComputerPlaysTheOpenPotThatWeighsMostOverABlockedOne() throws Exception {
        Object lock = StartTest.get("SceneState", "lock", null);
        Object match;
        synchronized (lock) {
            Object[] m = newMatch();
            match = m[0];
            for (int b = 1; b < 16; b++) {
                call("CollisionBody", "placeAtRest", -100000, 0, ShotTest.ball(match, b));
                set(ShotTest.ball(match, b), "attributes", 2048);
            }
            ShotTest.place(match, 0, 20000, 83230);
            ShotTest.place(match, 1, 50000, 83230);
            ShotTest.place(match, 8, 68000, 83230);
            ShotTest.place(match, 2, 30000, 100000);
            Object[] pockets = (Object[]) ref(ref(match, 5), 2);
            int straight = (Integer) call("MapCell", "computeWeight", ShotTest.ball(match, 0), ShotTest.ball(match, 1), pockets[3], false, ref(match, 11));
            int open = (Integer) call("MapCell", "computeWeight", ShotTest.ball(match, 0), ShotTest.ball(match, 2), pockets[5], false, ref(match, 11));
            assertTrue("the straight pot weighs more: " + straight + " > " + open, straight > open && open > 0);
            call("ActionHandler", "planShot", match);
            double px = num(pockets[5], "posX") - 30000;
            double pz = num(pockets[5], "offsetX") - 100000;
            double gx = 10000 - px * 4654 / Math.hypot(px, pz);
            double gz = 16770 - pz * 4654 / Math.hypot(px, pz);
            int[] aim = ints(ref(ref(ref(match, 3), 0), 3));
            assertTrue("aimed at the ghost ball within 0.05 degrees", Math.abs(aim[0] * gz - aim[2] * gx) / Math.hypot(gx, gz) < 57);
            // the match page's messages (package 40), which the strike posts
            Object messages = ref(call("MapCell", "findById", 40 << 16, ref(ref(call("SceneState", "getRoot"), 9), 7)), 0);
            if (!(Boolean) call("SceneState", "isDirty", messages)) {
                call("ActionHandler", "loadData", messages);
            }
            Object strike = ((Object[]) ref(m[1], 10))[(Integer) call("ActionHandler", "stateIndex", 88)];
            call("ActionHandler", "enterState", 125, strike);
        }
        for (int i = 0; i < 200 && num(ref(match, 2), "pending") == 0; i++) {
            Thread.sleep(50);
        }
        Object pocket = field(ShotTest.ball(match, 2), "enabled");
        assertTrue("ball 2 dropped", pocket != null);
        assertEquals("into the far corner", 5, num(pocket, "speed"));
        assertEquals("ball 1 stays", 1, num(ShotTest.ball(match, 1), "attributes"));
    }

    @Test
    public void theFirstBallPottedGivesTheGroupAndTheCueBallGoesBesideABallOnItsSpot() throws Exception {
        Object match = newMatch()[0];
        int[] potTimes = (int[]) ref(match, 13);
        potTimes[2] = 900;
        potTimes[12] = 300;
        shot(match, 1, 1, 2, 12);
        call("ActionHandler", "judgeShot", match);
        assertEquals("the 12, potted first, gives the stripes", 1, ints(ref(match, 3))[0]);

        Object[] balls = (Object[]) ref(ref(match, 5), 0);
        synchronized (type("SceneState").getField("lock").get(null)) {
            call("CollisionBody", "placeAtRest", 41615, 124846, balls[5]);
            set(balls[5], "attributes", 1);
            shot(match, 1, 9, 0);
            call("ActionHandler", "judgeShot", match);
        }
        int dx = num(balls[0], "posX") - 41615;
        int dz = num(balls[0], "offsetX") - 124846;
        assertTrue("the cue ball is placed clear of the ball on its spot", (long) dx * dx + (long) dz * dz >= 329L << 16);
    }

    /** Presses and releases a key on the game's canvas. */
    static void key(int code) throws Exception {
        Object view = StartTest.view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, code);
        Thread.sleep(100);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, code);
        Thread.sleep(100);
    }

    /** The gameplay scope (kind 126) on the screen's tick list, or null. */
    static Object scope() throws Exception {
        java.util.Vector<?> ticked = (java.util.Vector<?>) ref(ref(call("SceneState", "getRoot"), 6), 0);
        for (Object e : ticked.toArray()) {
            if (e != null && num(e, "kind") == 126 && ref(e, 10) != null) {
                return e;
            }
        }
        return null;
    }

    @Test
    public void fromTheStartTheUserAndTheComputerTakeTurns() throws Exception {
        Object screen = call("SceneState", "getRoot");
        for (int i = 0; i < 100 && (ref(screen, 4) == null || ref(screen, 4) == screen); i++) {
            Thread.sleep(50);
        }
        key(-5);
        Object scope = null;
        for (int i = 0; i < 40 && (scope = scope()) == null; i++) {
            Thread.sleep(50);
        }
        assertTrue("select on the first item starts a match", scope != null);
        Object match = ref(scope, 13);
        Object sim = ref(match, 2);
        boolean computerStruck = false;
        for (int i = 0; i < 600 && !(computerStruck && num(sim, "pending") != 0 && state(scope) != 88); i++) {
            int st = ints(scope)[5] < 0 ? -1 : state(scope);
            if (st == 250 || st == 183) {
                key(-5);
            } else if (st == 88 && ints(ref(match, 3))[1] == 1) {
                computerStruck = true;
            }
            Thread.sleep(50);
        }
        assertTrue("the turn went to the computer, which struck", computerStruck);
        assertTrue("its shot ran to rest and the next turn is set up", num(sim, "pending") != 0 && state(scope) != 88);
    }
}
