/**
 * Fixed game tables: worlds and levels, the loading art and the goals.
 */
public class GameData {

    /**
     * Bonus cards use bits 0 to worlds of one int, so this must stay below 31.
     */
    public static final int worlds = 6;

    /**
     * The last level of world n is code (n + 1) * 5 - 1 (4, 9, ..., 29), the code that wins that
     * world's bonus card.
     */
    public static final int levelsPerWorld = 5;

    public static final int challenges = 3;

    /** Kitchen picture of world n is image worldArt + n, drawn in the game and on level select */
    public static final int worldArt = 131076;

    /** Pairs {art id, level needed}: the art drawn while a level of that level or above loads */
    public static final int[] loadingArt = {131082, 0, 131083, 10, 131084, 20};

    /** Rows {stat index, target, name text, description text} */
    public static final int[][] goals = {
        {0, 10, 60, 70},
        {19, 5, 61, 71},
        {25, 1, 62, 72},
        {0, 100, 63, 73},
        {27, 1, 64, 74},
        {20, 1800, 65, 75},
        {26, 1, 66, 76}};
}
