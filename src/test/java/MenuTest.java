/*
 * Drives the menus through Phone: the language and sound questions at a fresh start, the splash
 * screens and their timers, each main menu entry with its back key, help and about, the volume
 * sliders, the exit question and the cheat code. Language is checked through Platform.getText and
 * the texts of the view on show, and settings through the saved settings record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * An item counts as hidden when its entry in the kinds array of the view on show is -1.
     */
    private static boolean shown(int item) throws Exception {
        return ((byte[]) Phone.get(Phone.view(), "kinds"))[item] != -1;
    }

    @Test
    public void languageAtStartPreviewsWhileMovingAndGoesOnWhenChosen() throws Exception {
        // A fresh start opens the language list, screen 8; moving the selection switches the texts
        // at once, before anything is chosen.
        Phone.start(true);
        Phone.waitFor(8);
        Phone.press(Phone.DOWN);
        assertEquals("Auswahl", Platform.getText(0));
        Phone.press(Phone.UP);
        assertEquals("Select", Platform.getText(0));
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.waitFor(7);
        // Choosing German leads to the sound question, screen 7, already in German.
        assertEquals("Ton einschalten?", ((String[]) Phone.get(Phone.view(), "texts"))[0]);
    }

    @Test
    public void languageInOptionsChangesTheTextsOfEveryScreen() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor(4);
        // Options item 3 is the language list, screen 9; the left soft key keeps the moved
        // selection and returns to options.
        Phone.choose(3);
        Phone.waitFor(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(4);
        assertEquals("Optionen", Phone.get(Phone.view(), "title"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        assertEquals("Spielen", ((String[]) Phone.get(Phone.view(), "texts"))[2]);
        // The chosen language, index 1, is saved as the first byte of the settings record.
        assertEquals(1, Platform.loadRecord("settings")[0]);
    }

    @Test
    public void soundQuestionSetsTheVolumeThenShowsTheSplashScreens() throws Exception {
        Phone.start(true);
        Phone.waitFor(8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7);
        // The volume is forced to 0 so that the yes answer shows as a change to 3. The restart
        // keeps the records, so the language list is skipped and the no answer sets 0.
        Platform.setVolume(0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(16);
        assertEquals(3, Platform.getVolume());
        Phone.start(false);
        Phone.waitFor(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(16);
        assertEquals(0, Platform.getVolume());
    }

    @Test
    public void splashScreensEndByTheirTimersOrAtOnceOnConfirm() throws Exception {
        Phone.start(true);
        Phone.waitFor(8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(16);
        long start = System.currentTimeMillis();
        // No softkey bar: the bottom left corner stays white.
        assertEquals(0xffffff, Phone.pixel(Phone.frame(), 0, 219));
        Phone.waitFor(17);
        // Screen 16 gives way to screen 17 on its own timer after more than 2.5 s.
        assertTrue(System.currentTimeMillis() - start > 2500);
        // The bar is not shown, but the left soft key is still Yes, a positive softkey.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(0);
        // Confirming ends screen 17 at once, so the main menu arrives within 5 s of the first
        // splash screen.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Exception {
        Phone.toMainMenu();
        // Back with nothing on the stack stays on the main menu, and the stack stays usable.
        Phone.action(-3);
        Phone.nextFrame();
        assertEquals(0, Phone.screen());
        // On a fresh start, items 0, 5, 6 and 10 are hidden and item 1 is shown.
        assertFalse(shown(0));
        assertTrue(shown(1));
        assertFalse(shown(5));
        assertFalse(shown(6));
        assertFalse(shown(10));
        // Each pair is a main menu item and the screen it opens; after back, the selection is
        // still on that item.
        int[][] items = {{2, 29}, {3, 18}, {4, 4}, {7, 14}, {9, 1}};
        for (int n = 0; n < items.length; n++) {
            Phone.choose(items[n][0]);
            Phone.waitFor(items[n][1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(0);
            assertEquals(items[n][0], Phone.view().getSelectedIndex());
        }
    }

    @Test
    public void helpLeadsToAboutAndBackReturnsStepByStep() throws Exception {
        Phone.toMainMenu();
        // Help is screen 1; its left soft key opens about, screen 2, whose first text starts with
        // Pizza, and each back goes one screen up.
        Phone.choose(9);
        Phone.waitFor(1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2);
        assertTrue(((String[]) Phone.get(Phone.view(), "texts"))[0].startsWith("Pizza"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
    }

    @Test
    public void volumeSlidersSetSaveAndPlayTheVolume() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitFor(4);
        // Options open with the volume slider, item 1, at 0 because sound was turned off; each
        // RIGHT raises it by one, sets the volume, saves it as the second byte of settings and
        // fills Platform's player field.
        assertEquals(0, Phone.view().getValue(1));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Platform.getVolume());
        assertEquals(2, Platform.loadRecord("settings")[1]);
        assertNotNull(Phone.get(Platform.class, "player"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        Phone.startGame();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        Phone.choose(2);
        Phone.waitFor(10);
        // The pause screen's sound entry, screen 10, item 2, shows the same volume; LEFT lowers it
        // and saves it again.
        assertEquals(2, Phone.view().getValue(2));
        Phone.press(Phone.LEFT);
        assertEquals(1, Platform.getVolume());
        assertEquals(1, Platform.loadRecord("settings")[1]);
    }

    @Test
    public void exitAsksAndEndsTheProgramOnYes() throws Exception {
        Phone.toMainMenu();
        // The right soft key on the main menu asks to exit, screen 15, and the right soft key
        // there answers no.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(15);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(15);
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key answers yes; the loop waits up to 2 s, 200 polls of 10 ms, for the
        // emulator to drop the MIDlet.
        for (int n = 0; n < 200 && MIDletBridge.getCurrentMIDlet() instanceof DCPizzaMIDlet; n++) {
            Thread.sleep(10);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DCPizzaMIDlet);
    }

    @Test
    public void cheatCodeOnTheMainMenuShowsItsPopupForTwoSeconds() throws Exception {
        Phone.toMainMenu();
        Phone.press('7');
        Phone.press('4');
        Phone.press('9');
        Phone.press('9');
        // After four of the five digits the popup at menu slot 8 is still empty; the fifth digit,
        // 2, unlocks the cheat and shows it.
        assertNull(Phone.menu()[8]);
        Phone.press('2');
        assertTrue(DCPizza.cheatUnlocked);
        assertNotNull(Phone.menu()[8]);
        // 2.2 s is longer than the popup's two seconds.
        Thread.sleep(2200);
        assertNull(Phone.menu()[8]);
    }
}
