/*
 * Drives the started MIDlet's view by reflection: it presses and releases key codes, then reads
 * which item of the first screen has focus, that item's command byte and a drawn pixel. startGame
 * runs once before the tests, starting the MIDlet, fetching its view and waiting for a focused
 * item, and the tests share that static view.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys on the started MIDlet move the focus between the first screen's items, select opens the
 * screen of the focused item's command and back closes it again.
 */
public class MenuTest {
    static MIDlet midlet;
    static Object view;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = StartTest.start();
        // Retried up to four times while the view is still null; it may remain null after that.
        for (int i = 0; i < 4 && view == null; i++) {
            view = StartTest.view();
        }
        // Polls up to 100 times at 50 ms, about five seconds, for a focused item, and goes on even
        // if none appears.
        for (int i = 0; i < 100 && focus() == null; i++) {
            Thread.sleep(50);
        }
    }

    static Object field(String name, Object entity) throws Exception {
        Field field = entity.getClass().getField(name);
        return field.get(entity);
    }

    static Object screen() throws Exception {
        Object root = StartTest.get("SceneState", "rootNode", null);
        // The screen is the root node's refs[0]; null while the root node is not yet set.
        return root == null ? null : ((Object[]) field("refs", root))[0];
    }

    /** The focused item (screen refs[4]), or null while the first page is not shown. */
    static Object focus() throws Exception {
        Object screen = screen();
        Object focus = screen == null ? null : ((Object[]) field("refs", screen))[4];
        // A screen whose refs[4] points at itself has no item focused, reported as null like an
        // absent screen.
        return focus == screen ? null : focus;
    }

    /** The command byte of the focused item (shorts[4]). */
    static int command() throws Exception {
        // The byte cast keeps the low eight bits, sign-extended, so a short 0x00F8 reads as -8.
        return (byte) ((short[]) field("shorts", focus()))[4];
    }

    static void key(String method, int code) throws Exception {
        view.getClass().getMethod(method, int.class).invoke(view, code);
        // The 300 ms pause lets the game thread handle the key before the test reads focus or
        // pixels.
        Thread.sleep(300);
    }

    static void press(int code) throws Exception {
        key("keyPressed", code);
        key("keyReleased", code);
    }

    @Test
    public void keysMoveFocusOpenAndCloseAScreen() throws Exception {
        assertEquals("the first item starts the match", -8, command());
        press(-2);
        assertEquals("down focuses the second item", -6, command());
        Object item = focus();
        int background = StartTest.pixel(10, 10);
        press(-5);
        assertEquals("select opens the page of command -6, focus on its back item", -97, command());
        assertNotEquals("the new page is drawn", background, StartTest.pixel(10, 10));
        press(-7);
        assertSame("back returns to the item that opened the page", item, focus());
        assertEquals("the first screen is drawn again", background, StartTest.pixel(10, 10));
        press(-1);
        assertEquals("up goes back to the first item", -8, command());
    }

    @Test
    public void ignoresAReleaseWithoutPressAndUnmappedKeys() throws Exception {
        Object item = focus();
        // A release with no press before it, and the unmapped code 99999, must leave focus on the
        // same item.
        key("keyReleased", -5);
        key("keyPressed", 99999);
        key("keyReleased", 99999);
        assertSame("nothing opened, focus unchanged", item, focus());
        Thread game = (Thread) StartTest.get("thesimspool", "gameThread", midlet);
        assertTrue("the game thread lives", game.isAlive());
    }
}
