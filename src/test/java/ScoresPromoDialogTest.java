/*
 * Drives the game through the Phone helper, which presses keys, waits for numbered states and
 * reads or sets fields by name, and checks saved records through Platform. One test seeds the
 * saved high-score table and checks where won and lost rounds are ranked, and that the table
 * survives a restart. One steps through the more-games pages, including a failing browser request,
 * and checks the settings flag that swaps menu items 1 and 5. One opens the options dialog by its
 * menu action and closes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ScoresPromoDialogTest {

    /**
     * A menu item counts as shown when its entry in the current view's kinds array is not -1.
     */
    private static boolean shown(int item) throws Exception {
        return ((byte[]) Phone.get(Phone.view(), "kinds"))[item] != -1;
    }

    /**
     * Element 2 of the scores object holds the list text; its first string is the whole table.
     */
    private static String scoreList(Object scores) throws Exception {
        return ((String[]) Phone.get(((Object[]) scores)[2], "texts"))[0];
    }

    @Test
    public void roundScoreEntersTheTableAtItsRankAndIsKeptAcrossStarts() throws Exception {
        Phone.toMainMenu();
        // The table is seeded before the restart so that it is loaded on start.
        Platform.saveInts("hs", new int[] {1000, 800, 200, 100, 50});
        Phone.restartToMainMenu();
        Phone.startGame();
        Phone.winRound();
        Phone.waitFor(25);
        int score = ((Progress) Phone.menu()[4]).getScore();
        assertTrue(score > 200 && score < 800);
        // Entry 4 of hiscoreMeta is the 1-based rank just taken. With a score of 500, {1000, 800,
        // 200, 100, 50} becomes {1000, 800, 500, 200, 100}, and 50 drops out.
        assertEquals(3, ((int[]) Phone.get(DCPizza.class, "hiscoreMeta"))[4]);
        assertArrayEquals(new int[] {1000, 800, score, 200, 100}, Platform.loadInts("hs", 5));
        // Each entry ends with a space and a literal backslash-n, not a line break.
        assertEquals("1. 1000 \\n2. 800 \\n3. " + score + " \\n4. 200 \\n5. 100 ", scoreList(Phone.menu()[2]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        // A lost round scores 0, below fifth place: it is not ranked.
        Phone.press(Phone.UP);
        Phone.startGame();
        Phone.set(Phone.mode(), "time", Integer.valueOf(1));
        Phone.waitFor(25);
        // A rank of -1 and the unchanged record show that the zero score was not inserted.
        assertEquals(-1, ((int[]) Phone.get(DCPizza.class, "hiscoreMeta"))[4]);
        assertArrayEquals(new int[] {1000, 800, score, 200, 100}, Platform.loadInts("hs", 5));
        Phone.restartToMainMenu();
        Phone.choose(3);
        Phone.waitFor(18);
        Phone.nextFrame();
        // After a restart, the list is rebuilt from the saved record and matches the table from
        // before.
        assertEquals("1. 1000 \\n2. 800 \\n3. " + score + " \\n4. 200 \\n5. 100 ", scoreList(Phone.menu()[2]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
    }

    @Test
    public void moreGamesPagesOpenTheirLinksOrShowTheNoLinkAndErrorPages() throws Exception {
        Phone.toMainMenu();
        assertTrue(shown(1));
        assertFalse(shown(5));
        Phone.choose(1);
        Phone.waitFor(20);
        assertEquals(3, PromoScreen.pageCount);
        assertEquals("http://localhost:8080/more?game=1&aid=APP_ID&clk=0&car=0&lng=en", PromoScreen.links[0]);
        Phone.press(Phone.RIGHT);
        Phone.nextFrame();
        assertEquals(1, PromoScreen.shownIndex);
        Phone.press(Phone.LEFT_SOFT);
        Phone.nextFrame();
        // The left soft key on the second page gives -2, and the right soft key returns to that
        // page.
        assertEquals(-2, PromoScreen.shownIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.nextFrame();
        assertEquals(1, PromoScreen.shownIndex);
        Phone.press(Phone.RIGHT);
        Phone.nextFrame();
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy makes platformRequest throw and passes every other call to the real emulator.
        // It unwraps InvocationTargetException so that callers see the real exception.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("platformRequest")) {
                        throw new IllegalStateException("no browser");
                    }
                    try {
                        return method.invoke(emulator, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
        try {
            Phone.press(Phone.LEFT_SOFT);
            Phone.nextFrame();
        } finally {
            // The real emulator is restored even if the key press throws, so that later tests get
            // it back.
            MIDletBridge.setMicroEmulator(emulator);
        }
        // When the link request fails, the screen shows index -1.
        assertEquals(-1, PromoScreen.shownIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        // Leaving the promo screen stores 1 in settings byte 3, which hides menu item 1 and shows
        // item 5.
        assertEquals(1, Platform.loadRecord("settings")[3]);
        assertFalse(shown(1));
        assertTrue(shown(5));
        Phone.choose(5);
        Phone.waitFor(20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(0);
        // From item 5, the left soft key requests the first page's link.
        assertEquals(PromoScreen.links[0], PromoScreen.url);
    }

    @Test
    public void optionsDialogOpensItsPageAndClosesBackToTheMenu() throws Exception {
        Phone.toMainMenu();
        // What choosing the dialog's main menu item does, were it shown.
        Phone.action(36);
        Phone.waitFor(21);
        OptionsDialog dialog = (OptionsDialog) Phone.menu()[11];
        assertTrue(dialog.visible);
        // Its page, drawn over the menu background.
        assertEquals(0x402010, Phone.pixel(Phone.frame(), 0, 0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        assertFalse(dialog.visible);
        // Once the dialog is closed, flag 4 in the menu's boolean array at slot 17 is cleared.
        assertFalse(((boolean[]) Phone.menu()[17])[4]);
    }
}
