/**
 * A challenge: endless orders, longer the more are served, until the time runs out (won) or the
 * third mistake (lost).
 */
public class ChallengeMode extends GameMode {

    public ChallengeMode(Object[] game) {
        // A minute plus 30 s per level: level 2 gets 120000 ms.
        super(game, 60000 + 30000 * ((int[]) game[1])[5]);
    }

    protected int getOrderLength() {
        // Level 1 after 7 served gives 2 + 1 + 2 = 5 toppings; never more than 6.
        return Math.min(2 + level + served / 3, 6);
    }

    protected boolean isOver() {
        return mistakes >= 3 || time == 0;
    }

    /** 1 when won */
    public int getResult() {
        // Running out of time with fewer than three mistakes counts as won.
        return isOver() && mistakes < 3 ? 1 : 0;
    }

    protected String getStatus() {
        return Platform.formatText(Platform.getText(82), new String[] {"" + mistakes});
    }

    protected String getEndText() {
        return Platform.getText(mistakes >= 3 ? 86 : 87);
    }
}
