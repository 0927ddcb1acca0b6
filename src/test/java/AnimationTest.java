/*
 * Drives the started MIDlet's animation code by reflection, on records built through Entity's
 * constructors. A colour track is bound to a live widget and tied to a sequence record that
 * EntityTicker.relinkToRoot links under SceneState.lock. The test then samples the sequence clock
 * ints[3] and its end flag ints[1] under that same lock while another thread advances them. Other
 * tracks are applied directly at a chosen time with MapCell.applyTrack. Vibration goes through
 * ActionHandler.trigger, and a potted ball is rolled frame by frame with MapCell.rollTrayBalls
 * until it returns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tracks played by the screen's tick list, the ball line-up tween of the match and the
 * vibration of a kind-120 record, in the started MIDlet.
 */
public class AnimationTest extends Game {
    /**
     * Runs once for the class, so every test shares one running MIDlet and its first screen.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        StartTest.start();
        StartTest.view();
    }

    /**
     * The int argument is the record kind, which decides what the record stands for.
     */
    static Object entity(int kind) throws Exception {
        return type("Entity").getConstructor(int.class).newInstance(kind);
    }

    /** A track binding of property on target with the key table keys, enabled. */
    static Object binding(short[] keys, int property, Object target) throws Exception {
        // The cast makes the key table the constructor's single argument.
        Object binding = type("Entity").getConstructor(short[].class).newInstance((Object) keys);
        ((Object[]) field(binding, "refs"))[0] = target;
        set(binding, "index", (short) property);
        // The buffer is allocated before the binding is enabled, the order these two calls are
        // kept in.
        call("MapCell", "allocateBuffer", binding);
        call("MapCell", "setEnabled", true, binding);
        return binding;
    }

    /** The first package's band (kind 108 at y 84: the second item's look) in the widget tree under parent. */
    static Object find(Object parent) throws Exception {
        Class<?> entity = type("Entity");
        // Walks the tree depth first, with the first child in refs[3] and the next sibling in
        // refs[0]. isInstance is false for null, so the walk also stops at the end of a sibling
        // chain.
        for (Object child = ((Object[]) field(parent, "refs"))[3]; entity.isInstance(child); child = ((Object[]) field(child, "refs"))[0]) {
            if ((Short) field(child, "kind") == 108 && (Short) field(child, "y") == 84) {
                return child;
            }
            Object inner = find(child);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Polls for up to 200 × 50 ms, about ten seconds, for the screen to be built. rootNode is
     * checked for null before getRoot is called.
     */
    static Object band() throws Exception {
        for (int i = 0; i < 200; i++) {
            Object root = type("SceneState").getField("rootNode").get(null);
            Object band = root == null ? null : find(call("SceneState", "getRoot"));
            if (band != null) {
                return band;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no band on the first screen");
    }

    @Test
    public void colourTrackOnTheFirstScreenPassesBetweenItsKeysAndStopsAtTheLast() throws Exception {
        Object band = band();
        // two keys, 0 ms red and 1000 ms blue; 3 channels of 2 bytes, no shift, no loop
        short[] keys = {2, 7, 3, 2, 0, 0, 0, -1, 0, 1000, 255, 0, 0, 0, 0, 255};
        Object sequence = entity(60);
        ((int[]) field(sequence, "ints"))[2] = 1000;
        ((Vector) ((Object[]) field(sequence, "refs"))[0]).addElement(binding(keys, 8, band));
        Object lock = type("SceneState").getField("lock").get(null);
        // Holding the lock keeps the ticker from running while the sequence is linked in.
        synchronized (lock) {
            call("EntityTicker", "relinkToRoot", sequence);
        }
        boolean sawMiddle = false;
        // Stops early once the sequence flags its end in ints[1] or a middle sample has been
        // checked.
        for (int i = 0; i < 100 && ((int[]) field(sequence, "ints"))[1] == 0 && !sawMiddle; i++) {
            synchronized (lock) {
                int time = ((int[]) field(sequence, "ints"))[3];
                short[] colour = (short[]) ((Object[]) field(band, "refs"))[2];
                // Only times well inside the keys are checked. At 500 ms, factor = (500 << 16) /
                // 1000 = 32768, so red = 255 + (-8355840 >> 16) = 255 - 128 = 127 and blue = 127.
                if (time > 200 && time < 800) {
                    int factor = (time << 16) / 1000;
                    assertEquals(255 + (-255 * factor >> 16), colour[0]);
                    assertEquals(255 * factor >> 16, colour[2]);
                    sawMiddle = true;
                }
            }
            Thread.sleep(20);
        }
        assertTrue("the track was shown between its keys", sawMiddle);
        // Waits until the clock reaches the last key. The pause after it lets the screen repaint,
        // so the band's pixel must show the last key, pure blue.
        for (int i = 0; i < 100 && ((int[]) field(sequence, "ints"))[3] < 1000; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        assertEquals(0x0000ff, StartTest.pixel(120, 98));
    }

    @Test
    public void loopingTrackRunsFromItsLastKeyBackToItsFirstAndRotationsTurnHalfway() throws Exception {
        Object band = entity(108);
        // bounds x 0 at 0 ms, 100 at 100 ms, loop length 200: at 150 ms halfway back to 0
        short[] keys = {2, 7, 4, 2, 0, 0, 200, -1, 0, 100, 0, 136, 240, 48, 100, 136, 240, 48};
        Object bounds = binding(keys, 13, band);
        call("MapCell", "applyTrack", 150, bounds);
        assertEquals(Short.valueOf((short) 50), field(band, "x"));
        // a rotation of 0 and of a half turn about y, samples in 1/16384 shifted up by 14
        Object node = entity(99);
        short[] turn = {2, 8, 4, 2, -14, 0, 0, -1, 0, 100, 16384, 0, 0, 0, 0, 0, 16384, 0};
        call("MapCell", "applyTrack", 50, binding(turn, 10, node));
        Object q = call("SceneState", "selectHandle", node);
        // a quarter turn: w and y both cos 45 degrees, 0.7071 << 28
        assertNear(189812531, (Integer) field(q, "w"), 1 << 18);
        assertNear(189812531, (Integer) field(q, "y"), 1 << 18);
    }

    static void assertNear(long expected, long actual, long delta) {
        // Compares the absolute difference, so a value exactly delta away still passes.
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= delta);
    }

    @Test
    public void vibrationRecordVibratesThePhoneOnlyWhenSwitchedOn() throws Exception {
        Object vibration = entity(120);
        // The trigger at 300 comes before changed is set to 1, so only the one at 400 is expected
        // to reach the vibration.
        Vector<Object> asked = vibrations(() -> {
            call("ActionHandler", "trigger", 300, vibration);
            set(vibration, "changed", (short) 1);
            return call("ActionHandler", "trigger", 400, vibration);
        });
        assertEquals(1, asked.size());
        assertEquals(Integer.valueOf(400), asked.elementAt(0));
    }

    @Test
    public void trayTweenRollsAPottedBallToItsStopAndEnds() throws Exception {
        // the match's simulation (refs[10] = match, match.refs[5] = table with two balls)
        Object cell = type("MapCell").getConstructor(int.class, int.class).newInstance(1, 0);
        set(cell, "attributes", 512);
        set(cell, "posX", 0);
        set(cell, "baseValue", 88063);
        set(cell, "cursor", 1000);
        // Index 0 stays empty; the table's count of 2 in ints[1] covers both slots.
        Object cells = Array.newInstance(type("MapCell"), 2);
        Array.set(cells, 1, cell);
        Object table = entity(100);
        ((Object[]) field(table, "refs"))[0] = cells;
        ((int[]) field(table, "ints"))[1] = 2;
        Object match = entity(243);
        ((Object[]) field(match, "refs"))[5] = table;
        Object simulation = entity(1);
        ((Object[]) field(simulation, "refs"))[10] = match;
        int frames = 0;
        // Each call advances the roll by 2097 and returns false once the ball has stopped. The cap
        // of 100 frames keeps a roll that never ends from hanging the test.
        while ((Boolean) call("MapCell", "rollTrayBalls", 2097, simulation) && frames < 100) {
            assertTrue((Integer) field(cell, "posX") <= 88063);
            frames++;
        }
        assertEquals(Integer.valueOf(88063), field(cell, "posX"));
        assertEquals(Integer.valueOf(1024), field(cell, "attributes"));
        // More than one frame shows the ball was tweened toward 88063 rather than placed there at
        // once.
        assertTrue("took several frames: " + frames, frames > 1);
    }
}
