/*
 * Progress keeps the player's progress as one int array in the "gamedata" record: five counters,
 * then the best score of each classic level. The level-select screen has one page per world of
 * classic levels plus a last page of challenges. Classic levels open one after another as they are
 * won, and challenge n opens once world n is finished. handleKey stores the chosen action and
 * update hands it back once, while paint draws the current page. setResult applies each finished
 * round and saves straight away.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Saved progress ("gamedata") and the level-select screen: a page a world of classic levels,
 * opened in order, then a page of challenges, each opened by a finished world.
 */
public class Progress {

    /**
     * Number of classic levels; the saved array is BEST + LEVELS ints long.
     */
    private static final int LEVELS = GameData.worlds * GameData.levelsPerWorld;

    /** Saved: levels won in order, challenges won (a bit each), games, ms played, ms in challenges */
    private static final int WON = 0;
    /**
     * Bit n is set when challenge n is won; Java shifts an int by the count mod 32, so only 32
     * distinct bits exist.
     */
    private static final int CHALLENGES = 1;
    private static final int GAMES = 2;
    private static final int PLAY_TIME = 3;
    private static final int SCORE_TIME = 4;
    /** Then the best score of each classic level */
    private static final int BEST = 5;

    private int[] data;

    /** Score of the last round, ranked in the high scores; a challenge scores nothing */
    private int score;

    private int page;
    private int row;
    /**
     * -1 when nothing is chosen; update returns the value once and then clears it.
     */
    private int action = -1;

    private Image lockIcon;
    private Image doneIcon;
    private String worldTitle;
    private String challengeTitle;
    private String levelLabel;
    private String challengeLabel;

    public Progress() {
        // loadInts gives zeros for a missing record, so a new player starts on level 0. The
        // selection goes to the next level to win, capped at the last level once all are won.
        data = Platform.loadInts("gamedata", BEST + LEVELS);
        selectLevel(Math.min(data[WON], LEVELS - 1));
        reloadTexts();
    }

    private void selectLevel(int level) {
        // With 5 levels per world, level 7 is page 1, row 2.
        page = level / GameData.levelsPerWorld;
        row = level % GameData.levelsPerWorld;
    }

    public void reloadTexts() {
        worldTitle = Platform.getText(90);
        challengeTitle = Platform.getText(91);
        levelLabel = Platform.getText(92);
        challengeLabel = Platform.getText(93);
    }

    /** Step 0 loads the lock icon, step 1 the icon of a finished level */
    public void loadAssets(int step) {
        if (step == 0) {
            lockIcon = Platform.getImage(196754);
        } else {
            doneIcon = Platform.getImage(196755);
        }
    }

    private int getRowCount() {
        // The challenge page has GameData.challenges rows, which can differ from the row count of
        // a world.
        return page < GameData.worlds ? GameData.levelsPerWorld : GameData.challenges;
    }

    /** A classic level index, or 1000 and up for a challenge */
    public int getSelectedLevel() {
        // With 5 levels per world, page 1 row 2 gives 7; row 2 on the challenge page gives 1002.
        return page < GameData.worlds ? page * GameData.levelsPerWorld + row : 1000 + row;
    }

    /** The world whose kitchen the level is played in */
    public int getSelectedStage() {
        // On the challenge page the row picks the world, so challenge n is played in the kitchen
        // of world n.
        return page < GameData.worlds ? page : row;
    }

    private boolean isOpen(int level) {
        if (level >= 1000) {
            // Challenge n opens once WON reaches (n + 1) worlds of levels; with 5 per world,
            // challenge 1 needs WON of 10 or more.
            return data[WON] >= (level - 999) * GameData.levelsPerWorld;
        }
        // Levels below WON are won and level WON is the next to play, so both count as open.
        return level <= data[WON];
    }

    private boolean isDone(int level) {
        if (level >= 1000) {
            return (data[CHALLENGES] & 1 << level - 1000) != 0;
        }
        return level < data[WON];
    }

    /** -1, or the action chosen: 3 start the selected level, -3 back */
    public int update(int delta) {
        // Sets the softkeys every frame: id 0 on the left to start, id 5 on the right to go back.
        Platform.setSoftkeys(0, 5);
        int chosen = action;
        action = -1;
        return chosen;
    }

    public void handleKey(int code, int type) {
        // Type 3 carries a softkey id, judged by getGameAction: a positive one starts the level, a
        // negative one asks to go back.
        if (type == 3) {
            if (Platform.getGameAction(code) == 0) {
                start();
            } else if (Platform.getGameAction(code) == 2) {
                action = -3;
            }
            return;
        }
        if (type == 2) {
            return;
        }
        int pages = GameData.worlds + 1;
        int key = Platform.getKeyNumber(code);
        switch (key) {
            case 50:
                // Adding the row count before subtracting 1 keeps the value non-negative, so with
                // 5 rows, row 0 wraps to 4.
                row = (row + getRowCount() - 1) % getRowCount();
                break;
            case 56:
                row = (row + 1) % getRowCount();
                break;
            case 52:
            case 54:
                // Adding pages - 1 steps back one page, modulo the worlds plus the challenge page.
                // The row is clamped because the new page may have fewer rows.
                page = (page + (key == 52 ? pages - 1 : 1)) % pages;
                row = Math.min(row, getRowCount() - 1);
                break;
            case 53:
                // Key 5 or fire starts the level only for type 0.
                if (type == 0) {
                    start();
                }
                break;
            default:
                break;
        }
    }

    private void start() {
        // A locked level is ignored and no action is set.
        if (isOpen(getSelectedLevel())) {
            action = 3;
        }
    }

    public void paint(Graphics g) {
        // Lets Platform draw the softkey bar over this frame.
        Platform.softkeysOnShow = true;
        MenuView.paintBackground(g);
        int width = Platform.getWidth();
        int top = 4;
        // The cached kitchen picture of the stage, if there is one, sits at the top and pushes the
        // rows below it.
        Image kitchen = Sprite.getCachedImage(GameData.worldArt + getSelectedStage());
        if (kitchen != null) {
            g.drawImage(kitchen, width >> 1, top, Graphics.TOP | Graphics.HCENTER);
            top += kitchen.getHeight() + 4;
        }
        // A world title shows its number from 1 in place of {0}; the challenge page has a single
        // title.
        String title = page < GameData.worlds
            ? Platform.formatText(worldTitle, new String[] {"" + (page + 1)}) : challengeTitle;
        MenuView.drawText(DCPizza.fonts, g, "< " + title + " >", width >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += MenuView.getLineHeight(DCPizza.fonts) + 6;
        int rowHeight = MenuView.getLineHeight(DCPizza.iconFonts) + 6;
        Font font = (Font) DCPizza.iconFonts[0];
        for (int n = 0; n < getRowCount(); n++) {
            int level = page < GameData.worlds ? page * GameData.levelsPerWorld + n : 1000 + n;
            if (n == row) {
                g.setColor(8409120);
                g.fillRect(8, top - 2, width - 16, rowHeight);
            }
            // A locked row shows the lock icon and a won row the done icon; neither is drawn until
            // loadAssets has loaded it.
            Image icon = !isOpen(level) ? lockIcon : isDone(level) ? doneIcon : null;
            if (icon != null) {
                g.drawImage(icon, 20, top + (rowHeight >> 1) - 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            String label = Platform.formatText(level < 1000 ? levelLabel : challengeLabel, new String[] {"" + (n + 1)});
            MenuView.drawText(DCPizza.iconFonts, g, label, 32, top, Graphics.TOP | Graphics.LEFT);
            // Only classic levels with a positive best show it, right-aligned 14 pixels from the
            // edge using the width of the first icon font.
            if (level < 1000 && data[BEST + level] > 0) {
                String best = "" + data[BEST + level];
                MenuView.drawText(DCPizza.iconFonts, g, best, width - 14 - font.stringWidth(best), top,
                    Graphics.TOP | Graphics.LEFT);
            }
            top += rowHeight;
        }
    }

    /** Applies a finished round: a won classic level opens the next one */
    public void setResult(int result) {
        // Every finished round counts as a game, won or not.
        data[GAMES]++;
        int level = getSelectedLevel();
        if (level >= 1000) {
            score = 0;
            // A challenge is won only by a result of exactly 1, and it scores nothing.
            if (result == 1) {
                data[CHALLENGES] |= 1 << level - 1000;
            }
        } else {
            score = result;
            // For a classic level the result is the score; the best is kept as the higher of the
            // old and new scores.
            data[BEST + level] = Math.max(data[BEST + level], result);
            // Only a positive score on the next unwon level moves progress on; replaying a level
            // already won never does.
            if (result > 0 && level == data[WON]) {
                data[WON]++;
                selectLevel(Math.min(data[WON], LEVELS - 1));
            }
        }
        save();
    }

    public int getScore() {
        return score;
    }

    /** Classic levels won in order */
    public int getProgress() {
        return data[WON];
    }

    public boolean isGoalOneReached() {
        return data[WON] >= GameData.levelsPerWorld;
    }

    public boolean isGoalTwoReached() {
        return data[WON] >= LEVELS;
    }

    public boolean isGoalThreeReached() {
        return data[CHALLENGES] != 0;
    }

    public int getGamesPlayed() {
        return data[GAMES];
    }

    public int getPlayTime() {
        return data[PLAY_TIME];
    }

    public void setPlayTime(int ms) {
        data[PLAY_TIME] = ms;
    }

    public int getScoreTime() {
        return data[SCORE_TIME];
    }

    public void setScoreTime(int ms) {
        data[SCORE_TIME] = ms;
    }

    /** Clears the progress and the bonus cards won by it; save() keeps it */
    public void reset() {
        // A new zeroed array; the reset reaches the record only when save() is called.
        data = new int[BEST + LEVELS];
        score = 0;
        selectLevel(0);
        BonusScreen.reset();
    }

    public void save() {
        Platform.saveInts("gamedata", data);
    }
}
