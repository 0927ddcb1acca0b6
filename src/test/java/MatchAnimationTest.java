import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;

/**
 * The balls' scene nodes of a match started by the game's own command are built into the World of
 * the match page's 3D view, whose camera has its projection, and their M3G nodes follow the shot
 * (ActionHandler.poseBalls from the match's tick, the view's draw), in the started MIDlet.
 */
public class MatchAnimationTest extends Game {
    /** The kind of the gameplay scope's current state, or -1. */
    static int state(Object scope) throws Exception {
        int index = ints(scope)[5];
        return index < 0 ? -1 : ((Number) field(((Object[]) ref(scope, 10))[index], "kind")).intValue();
    }

    /** The translation (x, z) of an M3G node, in the table's 16.16 units. */
    static String at(Object node) throws Exception {
        float[] xyz = new float[3];
        node.getClass().getMethod("getTranslation", float[].class).invoke(node, xyz);
        return Math.round(xyz[0] * 65536) + "," + Math.round(xyz[2] * 65536);
    }

    @Test
    public void theCueBallsNodeInTheViewsWorldFollowsTheShot() throws Exception {
        Object scope = MatchKeysTest.aiming();
        Object match = ref(scope, 13);
        Object cue = ((Object[]) ref(ref(match, 5), 0))[0];
        // the cue ball's translation node (kind 12) and the M3G node the view's draw built for it
        Vector<?> built = (Vector<?>) ref(ref(((Object[]) ref(ref(match, 1), 8))[0], 4), 0);
        Object lock = type("SceneState").getField("lock").get(null);
        String rest = field(cue, "posX") + "," + field(cue, "offsetX");
        for (int i = 0; i < 40 && (built.isEmpty() || !rest.equals(at(built.get(0)))); i++) {
            Thread.sleep(50);
        }
        Object node = built.get(0);
        Object view3d = DrawTest.widget(82, 14);
        Object world = ref(view3d, 14);
        // the camera's projection (MapCell.applyCamera): its frustum 2 by 1.5 at unit distance
        Object transform = type("javax.microedition.m3g.Transform").getConstructor().newInstance();
        Object camera = ref(ref(view3d, 10), 33);
        camera.getClass().getMethod("getProjection", transform.getClass()).invoke(camera, transform);
        float[] m = new float[16];
        transform.getClass().getMethod("get", float[].class).invoke(transform, m);
        assertEquals(1, m[0], 0.001);
        assertEquals(4 / 3f, m[5], 0.001);
        assertEquals(-1, m[14], 0);
        Object parent = node;
        while (parent != null && parent != world) {
            parent = parent.getClass().getMethod("getParent").invoke(parent);
        }
        assertTrue("the node is in the World the match page's view renders", parent == world);
        assertEquals("at rest it stands where the simulation has the cue ball", rest, at(node));
        MatchKeysTest.strike(scope);
        Object simulation = ref(match, 2);
        Object queue = ref(simulation, 11);
        Object pose = ref(((Object[]) ref(ref(match, 1), 8))[0], 4);
        Set<String> seen = new HashSet<String>();
        String posed = null;
        String stopped = null;
        // (after a foul that pots it the judge puts the cue ball back, and the node follows it there)
        for (int i = 0; i < 1200 && (stopped == null || !stopped.equals(posed)); i++) {
            synchronized (lock) {
                seen.add(at(node));
                int[] frames = ints(queue);
                if (seen.size() > 1 && num(simulation, "pending") != 0 && frames[2] == frames[1] - 1) {
                    // every ball rests and the last frame is shown
                    posed = ints(ref(pose, 2))[0] + "," + ints(ref(pose, 2))[2];
                    stopped = field(cue, "posX") + "," + field(cue, "offsetX");
                }
            }
            Thread.sleep(15);
        }
        assertTrue("the cue ball's node moved frame by frame: " + seen, seen.size() >= 3);
        assertEquals("posed where the simulation stopped the cue ball", stopped, posed);
    }
}
