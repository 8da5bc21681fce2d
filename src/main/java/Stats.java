/**
 * Counters of play, saved in "stats", and the goals of GameData that they complete. Counters:
 * 0 pizzas served, 19 games, 20 seconds played, 21 seconds in challenges, 25..27 the goals of
 * Progress; the slot after them marks the goals already announced.
 */
public class Stats {

    private static final int COUNT = 28;

    private static Stats instance;

    private static Sprite progressIcon;
    private static Sprite doneIcon;
    private static Sprite openIcon;

    private int[] counters;

    private Stats() {
        // Loads COUNT + 1 ints. The extra slot at index COUNT is the mask of goals already
        // announced.
        counters = Platform.loadInts("stats", COUNT + 1);
    }

    public static Stats getInstance() {
        if (instance == null) {
            instance = new Stats();
        }
        return instance;
    }

    private static Sprite loadIcon(int id) {
        // The icon is queued, not loaded, so it draws nothing until a load step runs
        // loadNextPending.
        return new Sprite(Sprite.loadFrames(new int[] {id}, false), false);
    }

    public static Sprite getProgressIcon() {
        if (progressIcon == null) {
            progressIcon = loadIcon(196745);
        }
        return progressIcon;
    }

    public static Sprite getDoneIcon() {
        if (doneIcon == null) {
            doneIcon = loadIcon(196746);
        }
        return doneIcon;
    }

    public static Sprite getOpenIcon() {
        if (openIcon == null) {
            openIcon = loadIcon(196747);
        }
        return openIcon;
    }

    public int get(int index) {
        return counters[index];
    }

    public void set(int index, int value) {
        counters[index] = value;
        // Every set writes all counters to the store.
        Platform.saveInts("stats", counters);
    }

    public boolean isCompleted(int goal) {
        // A goal is {counter index, target}. It is completed once the counter reaches the target.
        return counters[GameData.goals[goal][0]] >= GameData.goals[goal][1];
    }

    /** The first goal not completed, -1 when all are */
    public int getCurrentGoal() {
        for (int n = 0; n < GameData.goals.length; n++) {
            if (!isCompleted(n)) {
                return n;
            }
        }
        return -1;
    }

    /** A goal completed since the last call, reported once; -1 when there is none */
    public int getNextUnlock() {
        for (int n = 0; n < GameData.goals.length; n++) {
            // Bit n of slot COUNT marks goal n as announced. Only goals 0..31 get distinct bits.
            if (isCompleted(n) && (counters[COUNT] & 1 << n) == 0) {
                set(COUNT, counters[COUNT] | 1 << n);
                return n;
            }
        }
        return -1;
    }

    public void reset() {
        // Also clears the announced mask, so completed goals are reported again.
        counters = new int[COUNT + 1];
        Platform.saveInts("stats", counters);
    }
}
