/**
 * Loads the images of a screen group into the sprite cache, one image a step.
 */
public class ResourceLoader {

    /**
     * Image ids per group: 0 splash (its art is loaded by DCPizza itself), 1 menus (the menu
     * background tile, drawn by MenuView), 2 the level (its kitchen, drawn by GameMode), 3 level
     * select (the kitchens, drawn by Progress), 4 bonus cards (drawn by BonusScreen).
     */
    private static int[][] groups = {
        {},
        {65537},
        {},
        {131076, 131077, 131078, 131079, 131080, 131081},
        {262144, 262145, 262146, 262147, 262148, 262149, 262150}};

    /** Sets group 2 to the level's kitchen; the stage is its world */
    public static void setLevel(int level, int stage) {
        // Group 2 always holds exactly one id after this call, so its step count is 1.
        groups[2] = new int[] {GameData.worldArt + stage};
    }

    /**
     * Group 0 is empty, so a screen of that group loads in zero steps.
     */
    public static int getStepCount(int group) {
        return groups[group].length;
    }

    public static void loadStep(int group, int step, int levelCode) {
        // Loads the image at once, not queued. The step must be below getStepCount(group).
        Sprite.loadFrame(groups[group][step]);
    }
}
