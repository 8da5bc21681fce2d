import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random numbers and the striped progress bar.
 */
public class Util {

    private static Random random = new Random();

    public static void init() {
        random.setSeed(System.currentTimeMillis());
    }

    public static int random() {
        // Shifting right by one clears the sign bit, so the result is always 0..Integer.MAX_VALUE.
        return random.nextInt() >>> 1;
    }

    /** Fills the bar in segments step pixels wide with a one-pixel gap between them */
    public static void fillBar(Graphics g, int x, int y, int width, int height, int color, int step) {
        g.setColor(color);
        for (int n = 0; n < width; n += step + 1) {
            // The last segment is clipped. Width 10 with step 3 gives widths 3, 3 and 2 at x, x+4
            // and x+8.
            g.fillRect(x + n, y, Math.min(step, width - n), height);
        }
    }
}
