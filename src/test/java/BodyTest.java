import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A body record stepped by ActionHandler.advanceBy moves under its force (MapCell.updateBody
 * through CollisionBody.stepPhysics), in chunks of its ints[6], in the started MIDlet.
 */
public class BodyTest extends Game {
    @BeforeClass
    public static void startMidlet() throws Exception {
        StartTest.start();
        StartTest.view();
    }

    static Object vector() throws Exception {
        return type("Entity").getConstructor(int.class).newInstance(58);
    }

    @Test
    public void bodyMovesUnderItsForceInChunks() throws Exception {
        // Mass and inertia 1.0, all three axes free, steps of at most 1000, no rotation
        // (quaternion w 1.0 in 28 fraction bits), a force of 1.0 along x.
        Object body = type("Entity").getConstructor(int.class).newInstance(0);
        set(body, "y", (short) 1);
        ints(body)[4] = 65536;
        ints(body)[5] = 65536;
        ints(body)[6] = 1000;
        ints(body)[8] = 7;
        Object[] refs = (Object[]) field(body, "refs");
        for (int i : new int[] {3, 4, 5, 8, 12, 19, 20}) {
            refs[i] = vector();
        }
        Object rotation = type("CollisionBody").getConstructor().newInstance();
        set(rotation, "w", 1 << 28);
        refs[1] = rotation;
        ints(refs[8])[0] = 65536;

        call("ActionHandler", "advanceBy", 2500, body);
        // Steps 1000, 1000 and 500: the speed grows by each step, the place by speed * step >> 16
        // (15, 30, 19); one step of 2500 would have moved it 95.
        assertEquals(2500, ints(refs[20])[0]);
        assertEquals(64, ints(refs[12])[0]);
        assertEquals(0, ints(refs[12])[1]);
        assertEquals("no torque, no turn", 1 << 28, num(rotation, "w"));

        set(body, "y", (short) 0);
        call("ActionHandler", "advanceBy", 2500, body);
        assertEquals("a body switched off stays", 64, ints(refs[12])[0]);
    }
}
