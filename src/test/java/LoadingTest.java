import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Opening a page by keys loads the objects that its packed id needs (ActionHandler.fillMappings)
 * before its own package, and leaves the packages that it does not need alone.
 */
public class LoadingTest extends Game {
    static Object view;

    static void press(int code) throws Exception {
        view.getClass().getMethod("keyPressed", int.class).invoke(view, code);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, code);
        Thread.sleep(300);
    }

    /** The loader of a package in the screen's object catalog (hub refs[7]). */
    static Object loader(int pack) throws Exception {
        Object screen = call("SceneState", "getRoot");
        return ref(call("MapCell", "findById", pack << 16, ref(ref(screen, 9), 7)), 0);
    }

    @Test
    public void openingAPageLoadsWhatItsIdNeedsFirst() throws Exception {
        StartTest.start();
        view = StartTest.view();
        Object screen = call("SceneState", "getRoot");
        for (int i = 0; i < 100 && (ref(screen, 20) == null || ref(screen, 4) == screen); i++) {
            Thread.sleep(50);
        }
        // The page of -6 (id 1572912, package 24) needs packages 37, 40, 2, 42, 1 and 4 (through
        // 2457675); the match page's package 31 is not among them. All are read at the start:
        // they are put back to unread, as a page opened before the pending loads reached them.
        int[] needed = {24, 37, 40, 2, 42, 1, 4};
        for (int pack : needed) {
            set(loader(pack), "stage", (short) 1);
        }
        set(loader(31), "stage", (short) 1);
        press(-2);
        press(-5);
        for (int i = 0; i < 60 && ints(ref(ref(screen, 20), 4))[1] == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("the page of -6 is open", 1572912, ints(ref(ref(screen, 20), 4))[1]);
        for (int pack : needed) {
            assertEquals("package " + pack + " is read", 6, num(loader(pack), "stage"));
        }
        assertEquals("package 31 is not", 1, num(loader(31), "stage"));
    }
}
