import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The bonus cards, kept in "bonus": the intro card and a card for each finished world. A card is
 * shown full screen; from the menu, left and right page through the cards won.
 */
public class BonusScreen {

    public static boolean introShown;

    /** Bit 0 the intro card, bit n + 1 the card of world n */
    private static int cards;

    /** The card on show, -1 none */
    private int shown = -1;

    /** The card on show was just won by a level */
    private boolean fresh;

    private boolean leaving;

    public BonusScreen() {
        // Reads the saved cards each time a screen is built. The field is static, so every
        // instance shares it; introShown follows bit 0.
        cards = Platform.loadInts("bonus", 1)[0];
        introShown = (cards & 1) != 0;
    }

    /** Clears the cards won */
    public static void reset() {
        cards = 0;
        introShown = false;
        Platform.saveInts("bonus", new int[] {cards});
    }

    /** Wins the card of a level (the last one of a world), or the intro card for -1; true when new */
    public boolean unlock(int levelCode) {
        int card = -1;
        if (levelCode == -1) {
            card = 0;
        } else if (levelCode < 1000 && (levelCode + 1) % GameData.levelsPerWorld == 0) {
            // Only the last level of a world wins a card. With 5 levels a world, code 4 gives card
            // 1 (world 0) and code 29 gives card 6. Codes of 1000 and above never win one.
            card = (levelCode + 1) / GameData.levelsPerWorld;
        }
        // A card already won returns false and leaves the card on show as it was.
        if (card == -1 || (cards & 1 << card) != 0) {
            return false;
        }
        cards |= 1 << card;
        Platform.saveInts("bonus", new int[] {cards});
        shown = card;
        // A card won by a level cannot be paged away from (see handleKey), only left.
        fresh = levelCode != -1;
        return true;
    }

    /** True when a card has been won; the first one goes on show */
    public boolean isAvailable() {
        if (cards != 0 && shown == -1) {
            page(1);
        }
        return cards != 0;
    }

    /** 1 while a card picture shows */
    public int getMode() {
        return shown == -1 ? 0 : 1;
    }

    /** Moves to the next card won in the direction, round the ends */
    private void page(int direction) {
        // Needs at least one bit from 0 to worlds set in cards, or this loop never ends;
        // isAvailable checks cards != 0 before calling it.
        do {
            // Adding worlds + 1 keeps the sum non-negative when stepping back from card 0: (0 - 1
            // + 7) % 7 = 6.
            shown = (shown + direction + GameData.worlds + 1) % (GameData.worlds + 1);
        } while ((cards & 1 << shown) == 0);
    }

    /** -1 while shown; when left, -2 after a card just won by a level, else -3 */
    public int update(int delta) {
        Platform.setSoftkeys(-1, fresh ? 1 : 5);
        if (!leaving) {
            return -1;
        }
        // Clearing shown makes the next isAvailable start again from the first card won.
        leaving = false;
        shown = -1;
        int result = fresh ? -2 : -3;
        fresh = false;
        return result;
    }

    public void handleKey(int code, int type) {
        // Only presses are turned into number keys. A softkey (type 3) or key 5 leaves, and keys 4
        // and 6 page.
        int key = type == 0 ? Platform.getKeyNumber(code) : 0;
        if (type == 3 || key == 53) {
            leaving = true;
        } else if (!fresh && (key == 52 || key == 54)) {
            page(key == 52 ? -1 : 1);
        }
    }

    public void paint(Graphics g) {
        Platform.softkeysOnShow = true;
        int width = Platform.getWidth();
        g.setColor(0);
        g.fillRect(0, 0, width, Platform.getHeight());
        if (shown == -1) {
            return;
        }
        Image picture = Sprite.getCachedImage(262144 + shown);
        if (picture != null) {
            g.drawImage(picture, width >> 1, Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Card n carries number n, so the card of world 0 is labelled 1.
        String name = shown == 0 ? Platform.getText(100)
            : Platform.formatText(Platform.getText(101), new String[] {"" + shown});
        MenuView.drawText(DCPizza.fonts, g, name, width >> 1, 6, Graphics.TOP | Graphics.HCENTER);
    }
}
