/**
 * A classic level: serve the level's count of pizzas before the minute runs out.
 */
public class ClassicMode extends GameMode {

    private int target;

    public ClassicMode(Object[] game) {
        super(game, 60000);
        // One more pizza per world: level 12 is in world 2 and needs 5.
        target = 3 + level / GameData.levelsPerWorld;
    }

    protected int getOrderLength() {
        // Capped at 6 toppings.
        return Math.min(2 + level / GameData.levelsPerWorld, 6);
    }

    protected boolean isOver() {
        return hasWon() || time == 0;
    }

    public boolean hasWon() {
        return served >= target;
    }

    /** The round's score with 5 more for each second left; 0 when lost */
    public int getResult() {
        // Whole seconds only, since the division comes first: 12400 ms left adds 12 * 5 = 60.
        return hasWon() ? score + time / 1000 * 5 : 0;
    }

    protected String getStatus() {
        return Platform.formatText(Platform.getText(81), new String[] {"" + served, "" + target});
    }

    protected String getEndText() {
        return Platform.getText(hasWon() ? 84 : 85);
    }
}
