/*
 * Checks start-up in two ways: that a half-filled progress bar is drawn on white until the game's
 * loading flag is set and the language screen follows, and that a chosen language is saved to the
 * settings record, so that the next start skips that screen and uses the saved language's texts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest {

    /** Black pixels on the middle row of the start-up bar (x 44 to 132, y 106 to 114) */
    private static int barFill(Image frame) {
        int fill = 0;
        // The scan stays inside the outline at x 44 and 132, so it covers 84 pixels; 42 is half of
        // them.
        for (int x = 46; x < 130; x++) {
            if (Phone.pixel(frame, x, 110) == 0) {
                fill++;
            }
        }
        return fill;
    }

    @Test
    public void startUpStepsDrawTheBarThenTheFirstScreenLoads() throws Exception {
        Phone.start(true);
        int startUpFrames = 0;
        // Frames are polled every millisecond until loading starts, and only frames that look like
        // start-up frames are counted.
        while (!((Boolean) Phone.get(Phone.game, "loading")).booleanValue()) {
            Image frame = Phone.frame();
            // The start-up steps fill at most half of the bar, on white.
            if (Phone.pixel(frame, 0, 0) == 0xffffff && Phone.pixel(frame, 44, 106) == 0 && barFill(frame) <= 42) {
                startUpFrames++;
            }
            Thread.sleep(1);
        }
        assertTrue(startUpFrames > 0);
        Phone.waitFor(8);
        assertArrayEquals(new String[] {"English", "Deutsch"}, (String[]) Phone.get(Phone.view(), "texts"));
    }

    @Test
    public void savedLanguageSkipsTheLanguageScreenOnTheNextStart() throws Exception {
        Phone.start(true);
        Phone.waitFor(8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7);
        // Choosing the second language stores index 1 in settings byte 0.
        assertArrayEquals(new byte[] {1, 3, 0, 0}, Platform.loadRecord("settings"));
        // English is reset before the restart, so the German text can only come from the saved
        // record.
        Platform.loadLanguage(0);
        Phone.start(false);
        Phone.waitFor(7);
        assertEquals(1, Platform.getLanguage());
        assertEquals("Ton einschalten?", ((String[]) Phone.get(Phone.view(), "texts"))[0]);
    }
}
