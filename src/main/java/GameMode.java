import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A round in the kitchen, shared by the two modes: orders of toppings come one at a time and are
 * made with the number keys 1 to 6, key 0 throws the pizza away and a wrong topping spoils it.
 * The modes decide how long an order is, when the round ends and what it scores.
 */
public abstract class GameMode {

    /** Colours of the toppings on keys 1 to 6 */
    private static final int[] TOPPINGS = {13639696, 16773216, 3186736, 8401936, 15790320, 2105376};

    protected int level;

    /** ms left */
    protected int time;
    protected int served;
    protected int mistakes;
    protected int score;

    /** Toppings of the order on show, and how many of them are on the pizza */
    private int[] order;
    private int laid;

    /** ms the end message stays up, -1 while playing */
    private int ending = -1;

    private Image kitchen;

    protected GameMode(Object[] game, int time) {
        // game[1][5] is the level and game[1][6] picks the kitchen picture.
        level = ((int[]) game[1])[5];
        this.time = time;
        kitchen = Sprite.getCachedImage(GameData.worldArt + ((int[]) game[1])[6]);
        // Runs before the subclass constructor body, so getOrderLength may only use fields
        // GameMode has set, such as level.
        nextOrder();
    }

    protected abstract int getOrderLength();

    protected abstract boolean isOver();

    /** Text at the top right while playing */
    protected abstract String getStatus();

    /** Message shown when the round is over */
    protected abstract String getEndText();

    public abstract int getResult();

    private void nextOrder() {
        order = new int[getOrderLength()];
        for (int n = 0; n < order.length; n++) {
            // Used as an index into TOPPINGS, so this needs a non-negative value from
            // Util.random().
            order[n] = Util.random() % TOPPINGS.length;
        }
        laid = 0;
    }

    /** 0 while playing, 101 once the round is over and its message has been shown */
    public int update(int delta) {
        // Once the round is over, time stops. 101 comes only on the frame the 2000 ms run out.
        if (ending >= 0) {
            ending -= delta;
            return ending < 0 ? 101 : 0;
        }
        // Clamped so the time == 0 test in isOver is reached exactly.
        time = Math.max(0, time - delta);
        if (isOver()) {
            ending = 2000;
        }
        return 0;
    }

    /** Lays the topping of a key; true when the key finished the pizza: served, spoiled or thrown away */
    public boolean handleKey(int code, int type) {
        // Only presses of keys 0 to 6 (codes 48 to 54) count, and none once the round is over.
        if (type != 0 || ending >= 0 || code < 48 || code > 48 + TOPPINGS.length) {
            return false;
        }
        if (code == 48) {
            return true;
        }
        // A wrong topping counts a mistake and keeps the same order. laid is not cleared here;
        // resetInput does that.
        if (code - 49 != order[laid]) {
            mistakes++;
            return true;
        }
        if (++laid < order.length) {
            return false;
        }
        served++;
        // 10 points a topping: a 4-topping order scores 40.
        score += 10 * order.length;
        // Stat 0 counts pizzas served over all rounds.
        Stats.getInstance().set(0, Stats.getInstance().get(0) + 1);
        nextOrder();
        return true;
    }

    /** Throws away the pizza in progress */
    public void resetInput() {
        laid = 0;
    }

    public void resume() {
        Platform.setSoftkeys(-1, 9);
    }

    public void paint(Graphics g) {
        Platform.softkeysOnShow = true;
        int width = Platform.getWidth();
        int height = Platform.getHeight();
        g.setColor(6303760);
        g.fillRect(0, 0, width, height);
        if (kitchen != null) {
            g.drawImage(kitchen, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        Object[] font = DCPizza.iconFonts;
        int lineHeight = MenuView.getLineHeight(font);
        // Rounds up, so 1 ms left still shows 1 and only 0 shows 0.
        String seconds = "" + (time + 999) / 1000;
        MenuView.drawText(font, g, Platform.formatText(Platform.getText(80), new String[] {seconds}), 4, 2,
            Graphics.TOP | Graphics.LEFT);
        MenuView.drawText(font, g, getStatus(), width - 4, 2, Graphics.TOP | Graphics.RIGHT);
        MenuView.drawText(font, g, Platform.formatText(Platform.getText(83), new String[] {"" + score}), width >> 1,
            4 + lineHeight, Graphics.TOP | Graphics.HCENTER);
        // The order: each topping with the key that lays it, dimmed once it is on the pizza.
        int size = Math.min(20, (width - 8) / order.length - 4);
        // Example for size: width 176 with 6 toppings gives min(20, 168 / 6 - 4) = 20. The shift
        // binds after the minus, so the row starts at (176 - 144) / 2 = 16.
        int orderX = width - order.length * (size + 4) >> 1;
        int orderY = 10 + 2 * lineHeight;
        for (int n = 0; n < order.length; n++) {
            int left = orderX + n * (size + 4);
            g.setColor(n < laid ? 8421504 : TOPPINGS[order[n]]);
            g.fillArc(left, orderY, size, size, 0, 360);
            MenuView.drawText(font, g, "" + (order[n] + 1), left + (size >> 1), orderY + size + 1,
                Graphics.TOP | Graphics.HCENTER);
        }
        // The pizza with the toppings laid so far round its middle.
        int radius = Math.min(width, height) / 4;
        int centreX = width >> 1;
        int centreY = orderY + size + lineHeight + 8 + radius;
        g.setColor(15778928);
        g.fillArc(centreX - radius, centreY - radius, radius << 1, radius << 1, 0, 360);
        g.setColor(13639696);
        g.fillArc(centreX - radius + 6, centreY - radius + 6, (radius << 1) - 12, (radius << 1) - 12, 0, 360);
        // Six x, y pairs, one for each topping. Both modes cap orders at 6, so laid never runs
        // past them.
        int[] offsets = {0, -1, 1, 0, 0, 1, -1, 0, 1, 1, -1, -1};
        for (int n = 0; n < laid; n++) {
            // Multiplied before halving, so each topping sits half a radius from the centre.
            int toppingX = centreX + offsets[n << 1] * radius / 2;
            int toppingY = centreY + offsets[(n << 1) + 1] * radius / 2;
            g.setColor(TOPPINGS[order[n]]);
            g.fillArc(toppingX - 6, toppingY - 6, 12, 12, 0, 360);
        }
        if (ending >= 0) {
            MenuView.drawText(DCPizza.fonts, g, getEndText(), width >> 1, centreY, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}
