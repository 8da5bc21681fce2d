/*
 * Plays whole rounds through Phone, the emulator driver, and checks what they leave behind: opened
 * and saved levels, challenge results and goals, how the level load looks and how long it takes,
 * pause and restart, and the reset of saved progress. Each test begins with Phone.toMainMenu,
 * which restarts the program fresh with its record stores deleted, so no test sees another's saved
 * data. runOutOfTime ends a round without serving: a classic round then counts as lost, and a
 * challenge as won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    /**
     * Level select is the Progress entry at slot 4 of the shared menu context.
     */
    private static Progress progress() throws Exception {
        return (Progress) Phone.menu()[4];
    }

    /** Ends the round on show by running its clock out */
    private static void runOutOfTime() throws Exception {
        // Drops the mode's time field to 1, then waits until the scene has left the game screen
        // 24, so the round ends on its clock.
        Phone.set(Phone.mode(), "time", Integer.valueOf(1));
        Phone.leave(24);
    }

    @Test
    public void winningAClassicLevelOpensAndSavesTheNextOneAndLosingDoesNot() throws Exception {
        Phone.toMainMenu();
        // Play is item 2 of the main menu and leads to level select, screen 29.
        Phone.choose(2);
        Phone.waitFor(29);
        // Level 2 is locked: choosing it starts nothing.
        Phone.press(Phone.DOWN);
        Phone.press('5');
        Phone.nextFrame();
        // After a whole frame the screen is still level select, so the press on the locked level
        // started nothing.
        assertEquals(29, Phone.screen());
        Phone.press(Phone.UP);
        Phone.startGame();
        assertTrue(Phone.mode() instanceof ClassicMode);
        Phone.winRound();
        assertTrue(((ClassicMode) Phone.mode()).hasWon());
        Phone.waitFor(25);
        // The win moves progress from 0 to 1, both in memory and in the first int of the gamedata
        // record.
        assertEquals(1, progress().getProgress());
        assertEquals(1, Platform.loadInts("gamedata", 1)[0]);
        Phone.press(Phone.RIGHT_SOFT);
        // The right soft key on the scores, screen 25, returns to level select with the newly
        // opened level 1 already chosen.
        Phone.waitFor(29);
        assertEquals(1, progress().getSelectedLevel());
        Phone.startGame();
        runOutOfTime();
        assertFalse(((ClassicMode) Phone.mode()).hasWon());
        // A classic round that times out has result 0, and progress stays at 1.
        assertEquals(0, ((GameMode) Phone.mode()).getResult());
        Phone.waitFor(25);
        assertEquals(1, progress().getProgress());
        assertEquals(1, Platform.loadInts("gamedata", 1)[0]);
    }

    @Test
    public void challengeEndsLostOnTheThirdMistakeAndWonWhenTheTimeRunsOut() throws Exception {
        Phone.toMainMenu();
        ((int[]) Phone.get(progress(), "data"))[0] = GameData.levelsPerWorld;
        Phone.choose(2);
        Phone.waitFor(29);
        for (int n = 0; n < GameData.worlds; n++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(1000, progress().getSelectedLevel());
        Phone.startGame();
        assertTrue(Phone.mode() instanceof ChallengeMode);
        for (int n = 0; n < 3; n++) {
            // Keys from '1' lay toppings by their index, as in Phone.serve; the key one past the
            // first topping wanted, wrapping over six keys, lays a different topping, so each of
            // the three presses is a mistake.
            int first = ((int[]) Phone.get(Phone.mode(), "order"))[0];
            Phone.press('1' + (first + 1) % 6);
        }
        Phone.leave(24);
        assertEquals(0, ((ChallengeMode) Phone.mode()).getResult());
        // The open world completes the goal of the first world: its screen comes first.
        Phone.waitFor(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(25);
        // The lost challenge does not reach goal three; the won one below does.
        assertFalse(progress().isGoalThreeReached());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        Phone.startGame();
        runOutOfTime();
        // Outlasting the clock wins a challenge, result 1, where a classic round that times out is
        // lost.
        assertEquals(1, ((ChallengeMode) Phone.mode()).getResult());
        Phone.waitFor(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(25);
        assertTrue(progress().isGoalThreeReached());
    }

    @Test
    public void levelLoadShowsItsArtAndBarForAtLeastThreeSeconds() throws Exception {
        Phone.toMainMenu();
        Phone.choose(2);
        Phone.waitFor(29);
        long start = System.currentTimeMillis();
        Phone.press('5');
        // Polls DCPizza's busy flag so the frames below are painted while the load is still under
        // way; Phone.check fails the test after 20 s.
        while (!((Boolean) Phone.get(DCPizza.class, "busy")).booleanValue()) {
            Phone.check(start);
            Thread.sleep(1);
        }
        // One paint first; by then slot 0 of the menu context is filled.
        Phone.frame();
        assertNotNull(Phone.menu()[0]);
        Image frame = Phone.frame();
        // The top edge of the loading bar, white over the menu background, and no softkey bar.
        assertEquals(0xffffff, Phone.pixel(frame, 88, 189));
        assertEquals(Phone.pixel(frame, 0, 0), Phone.pixel(frame, 0, 219));
        Phone.waitFor(24);
        // Timed from the key press, the load only hands over to the game screen 24 after at least
        // 3000 ms.
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void pauseThenResumeKeepsTheRoundRestartStartsAnewAndQuitLeaves() throws Exception {
        Phone.toMainMenu();
        Phone.startGame();
        Object round = Phone.mode();
        Phone.serve();
        // The right soft key in a round opens the pause screen, 12, and '5' resumes with the same
        // mode object.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        Phone.press('5');
        Phone.waitFor(24);
        assertSame(round, Phone.mode());
        // The one pizza served before the pause is still counted.
        assertEquals(1, ((Integer) Phone.get(round, "served")).intValue());
        // An interruption, as the emulator's window hands it on when minimised and restored.
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor(12);
        MIDletBridge.getMIDletAccess().startApp();
        // Item 1 of the pause screen restarts the round: a new mode object whose served count is
        // back to 0.
        Phone.choose(1);
        Phone.waitFor(24);
        assertNotSame(round, Phone.mode());
        assertEquals(0, ((Integer) Phone.get(Phone.mode(), "served")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(12);
        // Item 3 of the pause screen quits to the main menu, screen 0.
        Phone.choose(3);
        Phone.waitFor(0);
    }

    @Test
    public void resetProgressClearsAndSavesProgressGoalsCardsAndHighScores() throws Exception {
        Phone.toMainMenu();
        // With nine pizzas already counted, this round completes a goal, so the goal screen 13
        // comes before the scores.
        Stats.getInstance().set(0, 9);
        Phone.startGame();
        Phone.winRound();
        Phone.waitFor(13);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(25);
        // The win saved a high score, so the reset below has one to clear.
        assertTrue(Platform.loadInts("hs", 1)[0] > 0);
        ((BonusScreen) Phone.menu()[16]).unlock(-1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(0);
        // Item 4 of options opens the reset question, screen 11, and the left soft key confirms it
        // and returns to options.
        Phone.choose(4);
        Phone.waitFor(4);
        Phone.choose(4);
        Phone.waitFor(11);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(4);
        // Each store the reset covers is checked both in memory and in its saved record: progress,
        // stats and the first goal, the bonus intro flag and cards, and high scores.
        assertEquals(0, progress().getProgress());
        assertEquals(0, Platform.loadInts("gamedata", 1)[0]);
        assertEquals(0, Stats.getInstance().get(0));
        assertEquals(0, Stats.getInstance().getCurrentGoal());
        assertEquals(0, Platform.loadInts("stats", 1)[0]);
        assertFalse(BonusScreen.introShown);
        assertEquals(0, Platform.loadInts("bonus", 1)[0]);
        assertEquals(0, Platform.loadInts("hs", 1)[0]);
    }
}
