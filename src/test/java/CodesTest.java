import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Typed digit codes of the data (SceneState.loadCodes) on the first screen, read once the digit 0
 * was held for a second and until five seconds pass without a press: the settings code 15
 * (9715 and a free digit) sets the settings' ints[0], a wrong digit does nothing, and code 14
 * (9714 and a value) keeps its value only when the device's MG_PRODUCTS holds one of the game's
 * product ids (MapCell.checkProducts); products.jad among the test resources gives one. The codes
 * that act on the match (2450, 3500 and a digit) do nothing outside one.
 */
public class CodesTest extends Game {
    /** Types the digits on the game's canvas (keys 48 to 57). */
    static void typeDigits(String digits) throws Throwable {
        for (char digit : digits.toCharArray()) {
            WidgetTest.key(digit);
        }
        Thread.sleep(200);
    }

    /** Starts the MIDlet, with the properties of a JAD of the test resources when given, and waits for the first screen's focus. */
    static void start(String... options) throws Throwable {
        StartTest.start(options);
        StartTest.waitFor("firstLaunch", false);
        PropertiesTest.focusBecomes(-8);
    }

    /** Holds the digit 0 on the game's canvas for 1.3 s: after a second the typed codes are read. */
    static void holdZero() throws Throwable {
        Object view = StartTest.view();
        view.getClass().getMethod("keyPressed", int.class).invoke(view, '0');
        Thread.sleep(1300);
        view.getClass().getMethod("keyReleased", int.class).invoke(view, '0');
    }

    static int[] settings() throws Exception {
        return ints(ref(SaveTest.hub(), 15));
    }

    @After
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess(StartTest.midlet).destroyApp(true);
    }

    @Test
    public void typedCodeSetsTheSettingAndAWrongDigitDoesNothing() throws Throwable {
        start();
        typeDigits("97152");
        assertEquals("codes are read only once the digit 0 was held", 0, settings()[0]);
        holdZero();
        typeDigits("97152");
        assertEquals("code 15 with 2", 2, settings()[0]);
        typeDigits("97250");
        assertEquals("a wrong digit", 2, settings()[0]);
        typeDigits("97151");
        assertEquals("code 15 with 1", 1, settings()[0]);
        Thread.sleep(5500);
        typeDigits("97152");
        assertEquals("five seconds without a press end the codes", 1, settings()[0]);
        holdZero();
        typeDigits("97152");
        assertEquals("the digit 0 held again", 2, settings()[0]);
    }

    @Test
    public void theMatchCodesDoNothingOutsideAMatch() throws Throwable {
        start();
        holdZero();
        typeDigits("2450");
        typeDigits("35001");
        typeDigits("97152");
        assertEquals("the game still takes codes", 2, settings()[0]);
    }

    @Test
    public void code14IsSetBackWithoutAMatchingProductAndKeptWithOne() throws Throwable {
        start();
        holdZero();
        typeDigits("97143");
        assertEquals("no matching MG_PRODUCTS: set back", 0, settings()[4]);
        stop();

        start("--propertiesjad", "src/test/resources/products.jad");
        holdZero();
        typeDigits("97143");
        assertEquals("a matching MG_PRODUCTS: kept", 3, settings()[4]);
    }
}
