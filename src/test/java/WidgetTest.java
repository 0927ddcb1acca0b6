/*
 * Drives the widget page purely by key events on the game canvas. startGame waits for focus -8,
 * steps down four times to the fifth item (-52), fires with -5 to open the page and waits until
 * the back item (-97) has the focus. The test then moves down into the edit field, types digits,
 * checks the stored bytes, the label text and the caret, and moves up out of the field.
 */
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget page (command -52, the first screen's fifth item) by keys: its edit field (kind 30)
 * takes the digits typed while it has the focus, and shows its caret only then.
 */
public class WidgetTest extends Game {
    /** Presses and releases a key on the game's canvas, through method handles (many presses). */
    static void key(int code) throws Throwable {
        Object view = StartTest.view();
        MethodType type = MethodType.methodType(void.class, int.class);
        MethodHandle pressed = MethodHandles.publicLookup().findVirtual(view.getClass(), "keyPressed", type);
        MethodHandle released = MethodHandles.publicLookup().findVirtual(view.getClass(), "keyReleased", type);
        pressed.invoke(view, code);
        released.invoke(view, code);
        // Gives the game thread time to handle the key before the next press or assertion reads
        // its state.
        Thread.sleep(200);
    }

    @BeforeClass
    public static void startGame() throws Throwable {
        StartTest.start();
        StartTest.view();
        PropertiesTest.focusBecomes(-8);
        for (int i = 0; i < 4; i++) {
            key(-2);
        }
        assertEquals("the fifth item", -52, PropertiesTest.focusBecomes(-52));
        key(-5);
        assertEquals("the page's back item", -97, PropertiesTest.focusBecomes(-97));
    }

    @Test
    public void theEditFieldTakesTypedDigitsUpToItsLength() throws Throwable {
        // While the back item has the focus, refs[0] of whatever root refs[4] holds is the edit
        // field; after one down press, refs[4] holds the field itself.
        Object field = ref(ref(PropertiesTest.root(), 4), 0);
        Object caret = ref(field, 4);
        assertEquals("the caret hides while the back item has the focus", 0, num(caret, "value"));
        key(-2);
        assertEquals("down focuses the edit field", field, ref(PropertiesTest.root(), 4));
        assertEquals("its caret shows", 1, num(caret, "value"));
        key('1');
        key('2');
        key('7');
        assertEquals("127", call("ActionHandler", "toStringFromBytes", ref(field, 6)));
        assertEquals("the label shows the text", "127", call("ActionHandler", "toStringFromBytes", ref(ref(field, 7), 3)));
        assertEquals("the label, which has a line, stays shown", 1, num(ref(field, 7), "value"));
        // Three digits at an advance of 8 each put the caret at 3 × 8 = 24.
        assertEquals("the caret stands after the third digit (advance 8)", 24, num(caret, "x"));
        // Sixteen more zeros would make 19 characters; the field keeps only its length of 16.
        for (int i = 0; i < 16; i++) {
            key('0');
        }
        assertEquals("no more than its length", 16, ((String) call("ActionHandler", "toStringFromBytes", ref(field, 6))).length());
        key(-1);
        assertEquals("up leaves the field: the caret hides", 0, num(caret, "value"));
    }
}
