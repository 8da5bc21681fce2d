/*
 * Checks the goal screens and bonus cards: the goal screen after a round that completes a goal,
 * the paged goal list, the card for finishing world 1 shown only once, and the bonus intro before
 * any card. Views are checked through their texts and fields, read by Phone's reflection helpers,
 * rather than through pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalsBonusTest {

    /**
     * The bonus screen is at slot 16 of the shared menu context.
     */
    private static BonusScreen bonus() throws Exception {
        return (BonusScreen) Phone.menu()[16];
    }

    private static String[] texts(Object view) throws Exception {
        return (String[]) Phone.get(view, "texts");
    }

    /** Plays level 4, the last of world 1, to its end, noting whether the bonus screen showed */
    private static boolean winLastLevelOfWorldOne() throws Exception {
        Progress progress = (Progress) Phone.menu()[4];
        // Levels numbered levelsPerWorld or higher belong to later worlds, so LEFT steps back
        // until world 1 is listed, then DOWN walks to level 4.
        while (progress.getSelectedLevel() >= GameData.levelsPerWorld) {
            Phone.press(Phone.LEFT);
        }
        while (progress.getSelectedLevel() != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.startGame();
        Phone.winRound();
        long start = System.currentTimeMillis();
        // After the win the scene reaches the card 30, the goal screen 13 or the scores 25; only
        // 30 means the card was shown.
        while (Phone.screen() != 30 && Phone.screen() != 13 && Phone.screen() != 25) {
            Phone.check(start);
            Thread.sleep(2);
        }
        return Phone.screen() == 30;
    }

    @Test
    public void roundThatCompletesAGoalShowsTheNextGoalThenTheScores() throws Exception {
        Phone.toMainMenu();
        Stats.getInstance().set(0, 9);
        Phone.startGame();
        Phone.winRound();
        Phone.waitFor(13);
        // The goal screen names the next goal, 2, and its progress. The goal just completed is
        // already marked as announced, so getNextUnlock returns -1.
        assertEquals("2. Regular", texts(Phone.view())[0]);
        assertEquals("Play rounds: 1/5", texts(Phone.view())[2]);
        assertEquals(-1, Stats.getInstance().getNextUnlock());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(25);
    }

    @Test
    public void goalListShowsEachGoalDoneOrOpenAndPagesWithLeftAndRight() throws Exception {
        Phone.toMainMenu();
        // With ten pizzas served, page 0 shows the done icon and page 1 the open one.
        Stats.getInstance().set(0, 10);
        Phone.choose(7);
        Phone.waitFor(14);
        MenuView[] pages = (MenuView[]) Phone.get(Phone.view(), "children");
        assertEquals(GameData.goals.length, pages.length);
        // Slot 2 of each page's art holds its state icon, the same Sprite that the Stats getters
        // cache.
        assertSame(Stats.getDoneIcon(), ((Object[]) Phone.get(pages[0], "art"))[2]);
        assertSame(Stats.getOpenIcon(), ((Object[]) Phone.get(pages[1], "art"))[2]);
        assertEquals("1. Pizza cook", texts(pages[0])[0]);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.view().getSelectedIndex());
        Phone.press(Phone.LEFT);
        // From page 1, LEFT twice goes to page 0 and then wraps round to the last page.
        Phone.press(Phone.LEFT);
        assertEquals(GameData.goals.length - 1, Phone.view().getSelectedIndex());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
    }

    @Test
    public void winningTheLastLevelOfAWorldShowsItsCardOnce() throws Exception {
        Phone.toMainMenu();
        ((int[]) Phone.get(Phone.menu()[4], "data"))[0] = 4;
        Phone.choose(2);
        Phone.waitFor(29);
        assertTrue(winLastLevelOfWorldOne());
        Phone.waitFor(30);
        assertEquals(1, bonus().getMode());
        // In the next test the intro is shown as 0, so 1 here is the card of world 1.
        assertEquals(1, ((Integer) Phone.get(bonus(), "shown")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        // The world's goal is done too, then the scores: the card does not lead back into the game.
        Phone.waitFor(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(25);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        // A second win of the same level goes on without the card.
        assertFalse(winLastLevelOfWorldOne());
        Phone.waitFor(25);
    }

    @Test
    public void mainMenuBonusShowsTheIntroFirstThenTheCardsWon() throws Exception {
        Phone.toMainMenu();
        assertFalse(BonusScreen.introShown);
        // Item 8 of the main menu opens the bonus screen, which shows the intro on the first
        // visit; leaving it saves 1 in the bonus record.
        Phone.choose(8);
        Phone.waitFor(30);
        assertTrue(BonusScreen.introShown);
        assertEquals(0, ((Integer) Phone.get(bonus(), "shown")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        assertEquals(1, Platform.loadInts("bonus", 1)[0]);
        // The card of world 1 won as well.
        Phone.set(BonusScreen.class, "cards", Integer.valueOf(3));
        // Back keeps item 8 selected on the main menu, so '5' opens the bonus screen again, and
        // RIGHT turns from the intro to card 1.
        Phone.press('5');
        Phone.waitFor(30);
        Phone.press(Phone.RIGHT);
        assertEquals(1, ((Integer) Phone.get(bonus(), "shown")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
    }
}
