import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens of ActionHandler.createForCommand and MapCell.createAction by keys, from the items
 * of the page of -6: each opens the page of its kind, the page's items run through its kind's
 * case of ActionHandler.handleKey (SceneState.routeEvent for kinds 180 and 43), and back returns
 * to the item that opened it. A match is held, as dialog -13 reads it (its owner) and -7 resets it.
 */
public class ScreensTest extends Game {
    /** The items of the page of -6, in their order. */
    static final int[] ITEMS = {-97, -77, -76, -75, -74, -73, -72, -67, -51, -50, -44, -43, -42, -26, -17, -16, -15,
        -14, -13, -12, -11, -9, -7, -5, -4, -3};

    static Object sixPage;

    @BeforeClass
    public static void startGame() throws Throwable {
        MatchKeysTest.aiming();
        WidgetTest.key(-7);
        PropertiesTest.focusBecomes(-8);
        WidgetTest.key(-2);
        PropertiesTest.focusBecomes(-6);
        WidgetTest.key(-5);
        assertEquals("the page of -6, its back item", -97, PropertiesTest.focusBecomes(-97));
        sixPage = page();
    }

    /** Each test starts on the page of -6. */
    @Before
    public void onThePageOfSix() throws Throwable {
        for (int i = 0; i < 3 && page() != sixPage; i++) {
            WidgetTest.key(-7);
        }
        assertSame(sixPage, pageIs(true, sixPage));
    }

    /** The page shown: the current panel's (screen refs[20]) page. */
    static Object page() throws Exception {
        return ref(ref(PropertiesTest.root(), 20), 4);
    }

    /** Waits up to three seconds for the page shown to be (or, with shown clear, to leave) the given one. */
    static Object pageIs(boolean shown, Object expected) throws Exception {
        for (int i = 0; i < 60 && (page() == expected) != shown; i++) {
            Thread.sleep(50);
        }
        return page();
    }

    static int place(int command) {
        int n = 0;
        while (ITEMS[n] != command) {
            n++;
        }
        return n;
    }

    /** Moves the focus on the page of -6 to the item of the command and selects it; returns the page opened. */
    static Object open(int command) throws Throwable {
        for (int i = 0; i < ITEMS.length && PropertiesTest.focused() != command; i++) {
            WidgetTest.key(place(command) > place(PropertiesTest.focused()) ? -2 : -1);
        }
        assertEquals(command, PropertiesTest.focused());
        WidgetTest.key(-5);
        return pageIs(false, sixPage);
    }

    /** The back key returns to the page of -6, to the item that opened the screen. */
    static void back(int command) throws Throwable {
        WidgetTest.key(-7);
        assertSame("back returns to the page of -6", sixPage, pageIs(true, sixPage));
        assertEquals("its item has the focus", command, PropertiesTest.focused());
    }

    @Test
    public void theKindsWithoutKeysOfTheirOwnCloseByTheirBackItem() throws Throwable {
        int[][] screens = {{-72, 201}, {-67, 201}, {-16, 201}, {-51, 77}, {-44, 180}, {-17, 43}, {-15, 43}, {-11, 53},
            {-9, 26}, {-7, 160}, {-14, 168}, {-13, 168}, {-12, 78}};
        for (int[] screen : screens) {
            Object page = open(screen[0]);
            assertEquals("command " + screen[0], screen[1], num(page, "kind"));
            int first = PropertiesTest.focused();
            WidgetTest.key(-5);
            if (first == -97) {
                assertSame("its back item (-97 through the kind's case) closes " + screen[0], sixPage, pageIs(true, sixPage));
                assertEquals(screen[0], PropertiesTest.focused());
            } else {
                assertSame("the dialog's or page's first item (" + first + ") has no taker", page, page());
                back(screen[0]);
            }
        }
    }

    @Test
    public void dialogFiveSwitchesTheSoundOnAndOff() throws Throwable {
        Object settings = ref(ref(PropertiesTest.root(), 9), 13);
        Object dialog = open(-5);
        assertEquals(92, num(dialog, "kind"));
        assertEquals("its first button", -83, PropertiesTest.focused());
        WidgetTest.key(-5);
        assertEquals("-83 switches the sound on", 1, num(settings, "cullMode"));
        WidgetTest.key(-2);
        assertEquals("its second button", -84, PropertiesTest.focused());
        WidgetTest.key(-5);
        assertEquals("-84 switches it off", 0, num(settings, "cullMode"));
        back(-5);
    }

    @Test
    public void kind33KeepsTheCodeThatNoHandlerTakes() throws Throwable {
        Object page = open(-4);
        assertEquals(33, num(page, "kind"));
        WidgetTest.key(-2);
        assertEquals(-127, PropertiesTest.focused());
        WidgetTest.key(-5);
        assertEquals("the code of -127", 1, num(page, "h"));
        assertEquals("the hub's refs[19] is marked", 1, num(ref(ref(PropertiesTest.root(), 9), 19), "dirty"));
        back(-4);
    }

    @Test
    public void kind195RestoresItsTextureOnKeyZero() throws Throwable {
        Object page = open(-50);
        assertEquals(195, num(page, "kind"));
        ints(page)[3] = 5;
        WidgetTest.key(-2);
        assertEquals(0, PropertiesTest.focused());
        WidgetTest.key(-5);
        assertEquals("texture 0", 0, ints(page)[3]);
        back(-50);
    }

    @Test
    public void kind110OpensOverThePageOfItsPackageWhichGetsItsItemsBack() throws Throwable {
        int focus = PropertiesTest.focused();
        WidgetTest.key('1');
        assertEquals("a digit on the page of -6 (kind 101) changes nothing", focus, PropertiesTest.focused());
        Object page = open(-26);
        assertEquals(110, num(page, "kind"));
        WidgetTest.key('1');
        assertSame("nor on the page of -26", page, page());
        back(-26);
        WidgetTest.key(-2);
        assertEquals("the page of -6 has its items again", -17, PropertiesTest.focused());
    }
}
