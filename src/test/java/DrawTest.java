import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The first screen draws its label (laid out into lines), its bitmap (a stripped PNG rebuilt and
 * decoded) and, after select opens the match page, the page's 3D view hands its World and camera
 * to Graphics3D.render every frame. Images whose sides are no power of two are padded, additive
 * draws add the scaled source, and a group record shown after its node is built shows the node.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest extends Game {
    static MIDlet midlet;

    @BeforeClass
    public static void startGame() throws Exception {
        midlet = StartTest.start("--resizableDevice", "240", "320");
        for (int i = 0; i < 100 && widget(225, 3, true) == null; i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopGame() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    /** The first widget of the kind on the current page (screen refs[20]) whose refs[n] is set. */
    static Object widget(int kind, int n) throws Exception {
        return widget(kind, n, false);
    }

    /** The same, with text (refs[3]) that is not empty when text is set. */
    static Object widget(int kind, int n, boolean text) throws Exception {
        Object root = StartTest.get("SceneState", "rootNode", null);
        Object screen = root == null ? null : ref(root, 0);
        Object page = screen == null ? null : ref(screen, 20);
        for (Object child = page == null ? null : ref(page, 3); child != null; child = ref(child, 0)) {
            if (((Short) field(child, "kind")).intValue() == kind && ref(child, n) != null
                    && (!text || ((byte[]) field(ref(child, 3), "data"))[0] != 0)) {
                return child;
            }
        }
        return null;
    }

    static Object graphics3D(String method) throws Exception {
        Object g3d = call("javax.microedition.m3g.Graphics3D", "getInstance");
        return g3d.getClass().getMethod(method).invoke(g3d);
    }

    @Test
    public void labelTextIsLaidOutIntoLinesOfItsWidth() throws Exception {
        Object label = widget(225, 3, true);
        assertNotNull("the first screen has a label", label);
        // "0123456789 0123456789 0123456789" in the box font (digits 8 wide, blank 4) in 208 pixels
        assertEquals("two lines", 2, ((short[]) field(label, "shorts"))[0]);
        assertArrayEquals("broken after the second word", new short[] {0, 22, 32}, (short[]) ref(label, 4));
        short[] widths = (short[]) ref(label, 5);
        assertEquals("line widths as MapCell.measureText gives them", 162, widths[0]);
        assertEquals(78, widths[1]);
        assertEquals("drawn line by line", 1, ((Short) field(label, "clipX")).intValue());
    }

    @Test
    public void strippedPngFrameIsRebuiltDecodedAndDrawn() throws Exception {
        Object bitmap = widget(66, 2);
        assertNotNull("the first screen has a bitmap", bitmap);
        Object image = field(ref(bitmap, 2), "image");
        assertNotNull("the PNG decodes", image);
        assertEquals(16, image.getClass().getMethod("getWidth").invoke(image));
        assertEquals(16, image.getClass().getMethod("getHeight").invoke(image));
        // the bitmap's tiles at (16, 248): 4-pixel checker squares (224, 192, 64) and (64, 64, 64)
        assertEquals("tile drawn", 0xE0C040, StartTest.pixel(17, 249));
        assertEquals("tile drawn", 0x404040, StartTest.pixel(21, 249));
        assertEquals("second tile row", 0xE0C040, StartTest.pixel(17, 265));
        // the label's glyph bitmap: a paletted PNG (palette put in its PLTE gap, tRNS index 0)
        Object glyphs = field(field(field(ref(widget(225, 3, true), 2), "state"), "bitmap"), "image");
        assertEquals(6, glyphs.getClass().getMethod("getWidth").invoke(glyphs));
        assertEquals("glyph box edge, palette entry 1", 0xFFFFFF, StartTest.pixel(16, 196));
        assertEquals("glyph box inside, transparent", StartTest.pixel(10, 10), StartTest.pixel(18, 198));
    }

    @Test
    public void viewOfTheMatchPageRendersItsWorldWithItsCameraEachFrame() throws Exception {
        Object view = StartTest.view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, -5);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, -5);
        Object view3d = null;
        for (int i = 0; i < 60 && (view3d = widget(82, 14)) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the match page has a 3D view with a World", view3d);
        Object world = ref(view3d, 14);
        int before = ((Integer) graphics3D("getRenderCount")).intValue();
        Thread.sleep(500);
        assertTrue("rendered again frame after frame", ((Integer) graphics3D("getRenderCount")).intValue() > before + 1);
        assertSame("the view's World", world, graphics3D("getLastRendered"));
        assertSame("with the view's camera", ref(ref(view3d, 10), 33), graphics3D("getLastCamera"));
        assertEquals("render target released after the frame", null, graphics3D("getTarget"));
    }

    /** The bytes an image record's Image2D was made from (its pixels or its palette). */
    static byte[] bytesOf(Object image, String name) throws Exception {
        Object image2D = field(image, "image2D");
        Field bytes = image2D.getClass().getDeclaredField(name);
        bytes.setAccessible(true);
        return (byte[]) bytes.get(image2D);
    }

    /** An image record of three by three pixels in the format of the flags. */
    static Object image(int flags) throws Exception {
        Object image = type("ActionHandler").getConstructor(int.class).newInstance(1);
        set(image, "flags", flags);
        set(image, "width", (short) 3);
        set(image, "height", (short) 3);
        return image;
    }

    @Test
    public void imagesOfThreeByThreePixelsArePaddedToFourByFour() throws Exception {
        // four bytes a pixel (RGBA): source rows fill rows 0 to 2 from the left, padding is 0xFF
        Object rgba = image(0x8000);
        byte[] source = new byte[3 * 3 * 4];
        Arrays.fill(source, (byte) 0x11);
        call("SceneState", "createImage", (short) 3, (short) 3, source, rgba);
        byte[] pixels = bytesOf(rgba, "pixels");
        for (int i = 0; i < pixels.length; i++) {
            boolean padding = i / 16 == 3 || i % 16 >= 12;
            assertEquals("byte " + i, padding ? (byte) 0xFF : (byte) 0x11, pixels[i]);
        }
        // a palette of two colours, none black: padding takes a third entry added to it
        Object paletted = image(0);
        byte[] palette = {16, 32, 48, 64, 80, 96};
        call("SceneState", "loadTexture", (short) 3, (short) 3, new byte[9], palette, paletted);
        assertEquals(9, bytesOf(paletted, "palette").length);
        assertEquals("a padding pixel", 2, bytesOf(paletted, "pixels")[3]);
    }

    @Test
    public void additiveDrawBelowFullAlphaScalesEachChannelWhole() throws Exception {
        // one pixel of white added at alpha 254 onto black: each channel 0xFF * 254 >> 8
        Object blit = AnimationTest.entity(30000);
        set(blit, "status", (short) 254);
        set(blit, "additive", (short) 1);
        ints(blit)[2] = 65536;
        int[] target = {0};
        Object[] refs = (Object[]) field(blit, "refs");
        refs[0] = target;
        refs[1] = new int[] {0xFFFFFF};
        refs[2] = new short[3];
        refs[3] = new short[] {0, 0, 1, 1};
        call("ActionHandler", "applyBlend", 3072, blit);
        assertEquals(0xFDFDFD, target[0]);
    }

    @Test
    public void aGroupRecordShownAfterItsNodeIsBuiltShowsTheNode() throws Exception {
        Object group = call("EntityTicker", "newRecord", 74);
        Object member = AnimationTest.entity(30000);
        ((Object[]) field(member, "refs"))[0] = call("EntityTicker", "newRecord", 74);
        ((java.util.Vector) ref(ref(group, 1), 0)).addElement(member);
        Object node = call("ActionHandler", "buildNode", group);
        call("ActionHandler", "setVisible", true, group);
        Field shown = node.getClass().getSuperclass().getDeclaredField("renderingEnabled");
        shown.setAccessible(true);
        assertEquals("shown", true, shown.get(node));
    }
}
