/*
 * Checks MenuView.wrapText with a real emulator font, so Phone.start runs first to bring up the
 * platform.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuViewTest {

    @Test
    public void wrapTextBreaksAtTheTwoCharacterNewlineBetweenWordsAndInsideLongWords() throws Exception {
        Phone.start(true);
        Object[] font = new Object[10];
        MenuView.createFont(font, null, null, Font.getFont(32, 0, 8), 0, -1);
        // createFont puts the Font into slot 0 of the ten-slot array, and the line width is set to
        // fit "1. 1000 " exactly.
        int width = ((Font) font[0]).stringWidth("1. 1000 ");
        // A backslash followed by n, two characters, forces a break and the text's spaces are
        // kept; without it the break falls at a space, which is dropped, and a word wider than the
        // line is cut at that width, 8 digits then 2.
        assertArrayEquals(new String[] {"1. 1000 ", "2. 800 "}, MenuView.wrapText("1. 1000 \\n2. 800 ", font, width));
        assertArrayEquals(new String[] {"1. 1000", "2. 800"}, MenuView.wrapText("1. 1000 2. 800", font, width));
        assertArrayEquals(new String[] {"10000000", "00"}, MenuView.wrapText("1000000000", font,
            ((Font) font[0]).stringWidth("10000000")));
    }
}
