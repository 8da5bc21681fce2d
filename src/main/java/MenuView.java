/*
 * Keeps menu items in parallel arrays indexed by item, sized by setLayout and then filled one
 * index at a time by the add methods or setChild. Keys go to handleKey, which moves the selection,
 * changes choice and slider values or records an event, and update hands that event to the caller
 * once. Painting wraps rows lazily in layoutRows and caches the lines and row tops until items,
 * fonts or width change. It then scrolls so the selection stays visible. Fonts are Object[] tables
 * of Font, colour and outline colour, with class-wide defaults for any slot a view leaves null.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu widget: a list to choose from (kind 0), a page of lines (kind 1) or one child view at a
 * time (kind 3), with a title and two softkeys, drawn over the menu background or as a popup box.
 * Items are kept by index; items that are not added leave gaps that the selection skips.
 */
public class MenuView {

    /**
     * Fill of the full-screen background before tiling, and of popup boxes other than style 5.
     */
    private static final int BACKGROUND = 4202512;

    private static Object[] titleFont;
    private static Object[] normalFont;
    private static Object[] selectedFont;
    private static Sprite upArrow;
    private static Sprite downArrow;
    private static Sprite leftIndicator;
    private static Sprite rightIndicator;
    private static Image background;

    /** The key held down since its press on this screen; repeats of other keys are ignored */
    private static int heldKey = -1;

    /**
     * Chooses how handleKey moves and how paintAt lays out: list rows, scrolling lines, or one
     * child.
     */
    private int kind;
    private int flags;
    /**
     * Styles 4 and 5 always draw a bordered box, even at full screen size. Style 5 is white with a
     * black border and a light grey selection bar.
     */
    private int style;
    private boolean main;
    /**
     * Per-view overrides indexed 0 title, 1 normal, 2 selected, as font(which) reads them.
     */
    private Object[][] fonts = new Object[3][];
    private String title;
    private Object titleArt;
    private int titleAlign;
    /**
     * Softkey ids sent to Platform on activate and on every update; -1 shows none.
     */
    private int leftKey = -1;
    private int rightKey = -1;
    /**
     * Used only by paint; paintAt takes its position as arguments, so a parent can place a child
     * anywhere, while width and height still apply.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    /** Per item: -1 absent, 0 plain item, 1 choice, 2 slider, 3 child */
    private byte[] kinds;
    /** Per plain item: 0 can be chosen, 1 shown only */
    private int[] types;
    private String[] texts;
    /** Picture of an item: Image[] or Sprite */
    private Object[] art;
    /**
     * Per choice: an Image[] indexed by the option value, or one Sprite for every option.
     */
    private Object[] optionArt;
    /**
     * Labels of a choice's options; its value is an index into them.
     */
    private String[][] options;
    /**
     * Id reported in the {1, target} event. For choices and sliders, -1 means value changes raise
     * no event.
     */
    private int[] targets;
    /**
     * Current option index of a choice, or current value of a slider.
     */
    private int[] values;
    private int[] minimums;
    private int[] maximums;
    private MenuView[] children;

    /**
     * Index of the selected item; in kind 3, the child on show.
     */
    private int selected;
    /**
     * Pixels the rows are moved up. Keys change it in kind 1, paintRows moves it to keep a list's
     * selection in view, and paint clamps it to the rows' height.
     */
    private int scroll;
    /**
     * Pending event until update returns it; a later key overwrites one not yet taken.
     */
    private int[] event;

    /** Lines and tops of the rows, as measured by layoutRows for laidWidth; null once items or fonts change */
    private String[][] lines;
    private int laidWidth;
    /**
     * rowTops[n] is the top of row n measured from the first row, and rowTops[count] is the height
     * of all rows.
     */
    private int[] rowTops;

    /** Fills a font table: [0] the Font, [1] its color, [2] the outline color or -1 */
    public static void createFont(Object[] table, Image image, byte[] fontMap, Font font, int color, int outline)
        throws IOException {
        // No bitmap font is shipped, so every table draws with the system font.
        table[0] = font;
        // Colours are boxed so they share the Object[] with the Font; drawText unboxes them.
        table[1] = new Integer(color);
        table[2] = new Integer(outline);
    }

    /**
     * Used by every view whose own font in that slot is null, so these must be set before any such
     * view is measured or painted.
     */
    public static void setDefaultFonts(Object[] title, Object[] normal, Object[] selected) {
        titleFont = title;
        normalFont = normal;
        selectedFont = selected;
    }

    /**
     * paintRows draws these whenever rows lie above or below the area, so they must be set before
     * any list scrolls.
     */
    public static void setArrows(Sprite up, Sprite down) {
        upArrow = up;
        downArrow = down;
    }

    /** Sprites drawn left and right of a choice, a slider or the child on show */
    public static void setIndicators(Sprite left, Sprite right) {
        // paintValue and the kind 3 paint draw these without checking, so they must be set first.
        leftIndicator = left;
        rightIndicator = right;
    }

    /** Builds the screen-sized menu background once, tiled from the cached background image */
    public static void loadResources() {
        // Built only once; later calls keep the first image even if the screen size differs.
        if (background != null) {
            return;
        }
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        // One mutable image the size of the screen, so paintBackground needs a single drawImage
        // each frame.
        background = Image.createImage(screenWidth, screenHeight);
        Graphics g = background.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Without the tile, the background stays a plain fill of BACKGROUND.
        Image tile = Sprite.getCachedImage(65537);
        if (tile != null) {
            // Tiles run from the top left; the image bounds clip the partial tiles at the right
            // and bottom edges.
            for (int top = 0; top < screenHeight; top += tile.getHeight()) {
                for (int left = 0; left < screenWidth; left += tile.getWidth()) {
                    g.drawImage(tile, left, top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static void paintBackground(Graphics g) {
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(BACKGROUND);
            g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        }
    }

    /**
     * Static, so it clears the held key for every view; repeats are ignored until the next press.
     */
    public static void resetInput() {
        heldKey = -1;
    }

    /** Breaks text into lines that fit width; the two characters \n also break a line */
    public static String[] wrapText(String text, Object[] font, int width) {
        Vector result = new Vector();
        Font f = (Font) font[0];
        int from = 0;
        while (true) {
            // The marker is a backslash followed by n in the text itself, not a newline character,
            // and each piece between markers wraps on its own.
            int end = text.indexOf("\\n", from);
            String rest = end == -1 ? text.substring(from) : text.substring(from, end);
            while (f.stringWidth(rest) > width) {
                int cut = -1;
                // Finds the last space before which the text fits. If fonts fit "big red" but not
                // "big red pie", spaces at 3 and 7 both fit, so cut is 7 and "big red" becomes a
                // line. A space at index 0 ends the search with no cut.
                for (int at = rest.indexOf(' '); at > 0 && f.stringWidth(rest.substring(0, at)) <= width;
                    at = rest.indexOf(' ', at + 1)) {
                    cut = at;
                }
                if (cut > 0) {
                    result.addElement(rest.substring(0, cut));
                    // The space at the cut is dropped from both lines.
                    rest = rest.substring(cut + 1);
                } else {
                    // A word longer than the line is cut between characters.
                    cut = 1;
                    // At least one character is taken each time, so the loop moves on even when
                    // one character is wider than the line.
                    while (cut < rest.length() && f.stringWidth(rest.substring(0, cut + 1)) <= width) {
                        cut++;
                    }
                    result.addElement(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            // The part that fits is its own line, possibly empty: an empty text or a trailing
            // marker gives an empty line.
            result.addElement(rest);
            if (end == -1) {
                break;
            }
            // Skips both characters of the marker.
            from = end + 2;
        }
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }

    public static void drawText(Object[] font, Graphics g, String text, int x, int y, int anchor) {
        g.setFont((Font) font[0]);
        int outline = ((Integer) font[2]).intValue();
        // The outline is the text drawn one pixel left, right, up and down in the outline colour,
        // under the main draw.
        if (outline != -1) {
            g.setColor(outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(((Integer) font[1]).intValue());
        g.drawString(text, x, y, anchor);
    }

    public static int getLineHeight(Object[] font) {
        return ((Font) font[0]).getHeight();
    }

    /** Clears the items; flags: 1 centres lines, 2 centres the block vertically */
    public void setLayout(int kind, int itemCount, int flags) {
        this.kind = kind;
        this.flags = flags;
        // Every index starts absent, so select and step skip any left unfilled.
        kinds = new byte[itemCount];
        for (int n = 0; n < itemCount; n++) {
            kinds[n] = -1;
        }
        types = new int[itemCount];
        texts = new String[itemCount];
        art = new Object[itemCount];
        optionArt = new Object[itemCount];
        options = new String[itemCount][];
        targets = new int[itemCount];
        values = new int[itemCount];
        minimums = new int[itemCount];
        maximums = new int[itemCount];
        children = new MenuView[itemCount];
        selected = 0;
        scroll = 0;
        // Drops the cached layout so the next paint wraps again.
        lines = null;
    }

    /** The main menu shows the title logo, or the game's title, above its items */
    public void markMain() {
        main = true;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    /** Fonts of this view; null keeps the default */
    public void setFonts(Object[] title, Object[] normal, Object[] selected) {
        fonts[0] = title;
        fonts[1] = normal;
        fonts[2] = selected;
        lines = null;
    }

    /**
     * A per-view font wins over the class default for the same slot.
     */
    private Object[] font(int which) {
        if (fonts[which] != null) {
            return fonts[which];
        }
        return which == 0 ? titleFont : which == 1 ? normalFont : selectedFont;
    }

    public void setTitleSprite(String text, Sprite picture, int align) {
        title = text;
        titleArt = picture;
        titleAlign = align;
    }

    public void setTitleImage(String text, Image picture, int align) {
        title = text;
        // Wrapped in a one-element array so drawArt and artHeight treat it like an item's Image[].
        titleArt = picture == null ? null : new Image[] {picture};
        titleAlign = align;
    }

    /** Side 0 left, 1 right; -1 shows none */
    public void setSoftkey(int id, int side) {
        if (side == 0) {
            leftKey = id;
        } else {
            rightKey = id;
        }
    }

    /**
     * Overwrites what the index held and drops the cached layout so the new text is wrapped on the
     * next paint.
     */
    private void addItem(int index, int itemKind, int type, String text, Object picture, int target) {
        kinds[index] = (byte) itemKind;
        types[index] = type;
        texts[index] = text;
        art[index] = picture;
        targets[index] = target;
        lines = null;
    }

    /** Type 0 can be chosen, type 1 is shown only */
    public void addImageItem(int index, int type, String text, Image[] pictures, int target) {
        addItem(index, 0, type, text, pictures, target);
    }

    public void addSpriteItem(int index, int type, String text, Sprite picture, int target) {
        addItem(index, 0, type, text, picture, target);
    }

    private void addChoice(int index, String text, Object picture, String[] choices, Object choicePicture, int target) {
        // Type 0, so a choice is always selectable; its value stays whatever the values array
        // holds, 0 after setLayout, until setValue or a key changes it.
        addItem(index, 1, 0, text, picture, target);
        options[index] = choices;
        optionArt[index] = choicePicture;
    }

    public void addImageChoice(int index, String text, Image[] pictures, String[] choices, Image[] choicePictures,
        int target) {
        addChoice(index, text, pictures, choices, choicePictures, target);
    }

    public void addSpriteChoice(int index, String text, Sprite picture, String[] choices, Sprite choicePicture,
        int target) {
        addChoice(index, text, picture, choices, choicePicture, target);
    }

    private void addSlider(int index, String text, Object picture, int min, int max, int target) {
        addItem(index, 2, 0, text, picture, target);
        minimums[index] = min;
        maximums[index] = max;
        // A slider starts at its minimum. handleKey keeps it within the limits, while setValue
        // stores any value as given.
        values[index] = min;
    }

    public void addImageSlider(int index, String text, Image[] pictures, int min, int max, int target) {
        addSlider(index, text, pictures, min, max, target);
    }

    public void addSpriteSlider(int index, String text, Sprite picture, int min, int max, int target) {
        addSlider(index, text, picture, min, max, target);
    }

    public void setValue(int index, int value) {
        values[index] = value;
    }

    public int getValue(int index) {
        return values[index];
    }

    /**
     * Leaves the cached layout alone, since layoutRows gives a child no row; the child is
     * selectable only while not null.
     */
    public void setChild(int index, MenuView child) {
        kinds[index] = 3;
        children[index] = child;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Present and in range, not a shown-only plain item (type 1), and for a child not null.
     * Choices and sliders always pass.
     */
    private boolean isSelectable(int index) {
        return index >= 0 && index < kinds.length && kinds[index] != -1 && (kinds[index] != 0 || types[index] == 0)
            && (kinds[index] != 3 || children[index] != null);
    }

    /** Selects the item, or the first one that can be selected where it cannot */
    public void select(int index) {
        // When the index cannot be selected, falls back to the first index that can. With none, it
        // ends on the last index, which may itself be absent.
        selected = index;
        if (!isSelectable(index)) {
            selected = 0;
            while (selected < kinds.length - 1 && !isSelectable(selected)) {
                selected++;
            }
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    /** Resets the input state and the layout (pictures may have loaded since), and tells Platform the softkeys */
    public void activate() {
        event = null;
        scroll = 0;
        lines = null;
        Platform.setSoftkeys(leftKey, rightKey);
    }

    public void handleKey(int code, int type) {
        // Type 3 is a softkey, with its id as code. In a list, the left softkey chooses the
        // selected plain item like key 5 when Platform.getGameAction gives 0 for it. Any other
        // softkey is reported as {0, id}.
        if (type == 3) {
            if (code == leftKey && Platform.getGameAction(code) == 0 && kind == 0 && isSelectable(selected)
                && kinds[selected] == 0) {
                event = new int[] {1, targets[selected]};
            } else {
                event = new int[] {0, code};
            }
            return;
        }
        // A release ends the hold, so repeats of any key are ignored until a new press.
        if (type == 2) {
            heldKey = -1;
            return;
        }
        // A press starts the hold, and a repeat (type 1) counts only for the held key, so repeats
        // of a key pressed on another screen do nothing.
        if (type == 0) {
            heldKey = code;
        } else if (code != heldKey) {
            return;
        }
        // These are the Canvas codes of number keys: 50 and 56 are 2 and 8 (up, down), 52 and 54
        // are 4 and 6 (left, right), 53 is 5 (choose).
        int key = Platform.getKeyNumber(code);
        // In kind 3, left and right page through the children. Other keys go to the child on show,
        // which records its own selection and event.
        if (kind == 3) {
            if (key == 52 || key == 54) {
                step(key == 52);
            } else if (children[selected] != null) {
                children[selected].handleKey(code, type);
            }
        } else if (kind == 1) {
            if (key == 50 || key == 56) {
                // Moves one line of the normal font; paintRows clamps the result.
                scroll += key == 50 ? -getLineHeight(font(1)) : getLineHeight(font(1));
            }
        } else if (key == 50 || key == 56) {
            // Up and down move through the list; repeats of the held key keep moving.
            step(key == 50);
        } else if (isSelectable(selected)) {
            // A choice wraps round its options and a slider stops at its limits. An event is
            // raised only when the value changed and the item has a target.
            if ((key == 52 || key == 54) && kinds[selected] != 0) {
                int value = values[selected] + (key == 52 ? -1 : 1);
                if (kinds[selected] == 1) {
                    // Example: 3 options at value 0 and key 4 give (-1 + 3) % 3 = 2, the last
                    // option.
                    value = (value + options[selected].length) % options[selected].length;
                } else {
                    value = Math.max(minimums[selected], Math.min(maximums[selected], value));
                }
                if (value != values[selected]) {
                    values[selected] = value;
                    if (targets[selected] != -1) {
                        event = new int[] {1, targets[selected]};
                    }
                }
            } else if (key == 53 && type == 0 && kinds[selected] == 0) {
                // Choosing needs a press, not a repeat, and only plain items choose; key 5 does
                // nothing on choices and sliders.
                event = new int[] {1, targets[selected]};
            }
        }
    }

    /** Moves the selection to the previous or next item that can be selected, round the ends */
    private void step(boolean back) {
        int count = kinds.length;
        // Tries each other index once, starting beside the selection, and leaves it unchanged when
        // none can be selected. Going back from 0 in 5 items tries 4, 3, 2, 1.
        for (int n = 1; n < count; n++) {
            int candidate = (selected + (back ? count - n : n)) % count;
            if (isSelectable(candidate)) {
                selected = candidate;
                return;
            }
        }
    }

    /** The event since the last update: {1, target} for a chosen item, {0, softkeyId} for a softkey */
    public int[] update(int delta) {
        // Softkeys are sent again each frame, so the view updated last decides them.
        Platform.setSoftkeys(leftKey, rightKey);
        int[] result = event;
        event = null;
        return result;
    }

    /**
     * A picture is a Sprite, an Image[] measured by its first frame, or null; null, or a null
     * first frame, measures 0.
     */
    private static int artWidth(Object picture) {
        if (picture instanceof Sprite) {
            return ((Sprite) picture).getWidth();
        }
        Image image = picture == null ? null : ((Image[]) picture)[0];
        return image == null ? 0 : image.getWidth();
    }

    private static int artHeight(Object picture) {
        if (picture instanceof Sprite) {
            return ((Sprite) picture).getHeight();
        }
        Image image = picture == null ? null : ((Image[]) picture)[0];
        return image == null ? 0 : image.getHeight();
    }

    /** Draws a picture centred on x, y: a Sprite, or frame of an Image[] (frame 0 where absent) */
    private static void drawArt(Graphics g, Object picture, int frame, int x, int y) {
        if (picture instanceof Sprite) {
            ((Sprite) picture).draw(g, x, y);
        } else if (picture != null) {
            Image[] images = (Image[]) picture;
            // paintRows asks for frame 1 on the selected row, so an Image[] gives a selected look
            // when it has one and falls back to frame 0 otherwise.
            Image image = frame < images.length && images[frame] != null ? images[frame] : images[0];
            if (image != null) {
                g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Must match what paintAt draws above the rows: logo or title line, title art, or a text
     * title, each with 8 pixels of space, or just 4 with no title.
     */
    private int headerHeight() {
        int lineHeight = getLineHeight(font(0));
        if (main) {
            Image logo = Platform.getRegisteredImage(0);
            return (logo != null ? logo.getHeight() : lineHeight) + 8;
        }
        if (titleArt != null) {
            return artHeight(titleArt) + 8;
        }
        return title != null && title.length() > 0 ? lineHeight + 8 : 4;
    }

    /** Wraps the rows for the text width, unless they are wrapped for it, and returns the height of them all */
    private int layoutRows(int textWidth) {
        int count = kinds.length;
        // Cache hit: nothing cleared the lines and the width is the one they were wrapped for.
        if (lines != null && laidWidth == textWidth) {
            return rowTops[count];
        }
        laidWidth = textWidth;
        lines = new String[count][];
        rowTops = new int[count + 1];
        int top = 0;
        int lineHeight = getLineHeight(font(1));
        for (int n = 0; n < count; n++) {
            rowTops[n] = top;
            // Absent and child items keep a zero-height row and null lines, which paintRows skips.
            if (kinds[n] == -1 || kinds[n] == 3) {
                continue;
            }
            int artWidth = artWidth(art[n]);
            // Text beside a picture loses the picture's width plus a 4-pixel gap.
            lines[n] = texts[n] == null ? new String[0]
                : wrapText(texts[n], font(1), textWidth - (artWidth > 0 ? artWidth + 4 : 0));
            // Row height is the taller of text and picture. Choices and sliders add a line for
            // their value, and every row adds a 4-pixel gap. With two 12-pixel lines, a 20-pixel
            // picture and a slider: max(24, 20) + 12 + 4 = 40.
            int rowHeight = Math.max(lines[n].length * lineHeight, artHeight(art[n]));
            if (kinds[n] != 0) {
                rowHeight += lineHeight;
            }
            top += rowHeight + 4;
        }
        rowTops[count] = top;
        return top;
    }

    public int getPreferredWidth(int available) {
        // The widest unwrapped title or item text, with an item's picture and gap, plus 24 for
        // margins, capped at 8 less than available.
        int widest = 0;
        Font titleText = (Font) font(0)[0];
        Font itemText = (Font) font(1)[0];
        if (title != null) {
            widest = titleText.stringWidth(title);
        }
        for (int n = 0; n < kinds.length; n++) {
            if (texts[n] != null && kinds[n] != -1) {
                widest = Math.max(widest, itemText.stringWidth(texts[n]) + artWidth(art[n]) + 4);
            }
        }
        return Math.min(available - 8, widest + 24);
    }

    public int getPreferredHeight(int width, int available) {
        // Rows are wrapped for width minus 16, the text width paintRows uses, so when the view is
        // later sized to this width the layout stays cached.
        return Math.min(available - 8, headerHeight() + layoutRows(width - 16) + 8);
    }

    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int left, int top) {
        Platform.softkeysOnShow = true;
        int screenWidth = Platform.getWidth();
        int screenHeight = Platform.getHeight();
        // A screen-sized view paints the shared background unless its style is 4 or 5. Anything
        // smaller, or those styles, is drawn as a filled box with a border.
        boolean full = style != 4 && style != 5 && width >= screenWidth && height >= screenHeight;
        if (full) {
            paintBackground(g);
        } else {
            g.setColor(style == 5 ? 16777215 : BACKGROUND);
            g.fillRect(left, top, width, height);
            g.setColor(style == 5 ? 0 : 16777215);
            g.drawRect(left, top, width - 1, height - 1);
        }
        int centre = left + (width >> 1);
        int headerTop = top + 4;
        if (main) {
            Image logo = Platform.getRegisteredImage(0);
            if (logo != null) {
                g.drawImage(logo, centre, headerTop, Graphics.TOP | Graphics.HCENTER);
            } else {
                drawText(font(0), g, DCPizza.titleText, centre, headerTop, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (titleArt != null) {
            drawArt(g, titleArt, 0, centre, headerTop + (artHeight(titleArt) >> 1));
        } else if (title != null && title.length() > 0) {
            // titleAlign 0 is left, 2 is right, and any other value centres.
            int anchor = titleAlign == 0 ? Graphics.LEFT : titleAlign == 2 ? Graphics.RIGHT : Graphics.HCENTER;
            int titleX = titleAlign == 0 ? left + 6 : titleAlign == 2 ? left + width - 6 : centre;
            drawText(font(0), g, title, titleX, headerTop, Graphics.TOP | anchor);
        }
        int areaTop = top + headerHeight();
        // A full-screen view leaves room for the softkey bar, while a box keeps a 4-pixel margin.
        int areaBottom = top + height - (full ? Platform.getSoftkeyHeight() : 4);
        if (kind == 3) {
            MenuView child = children[selected];
            if (child != null) {
                // The child keeps its own width and height and is centred in the area below the
                // header; its own x and y are not used.
                int childX = left + (width - child.width >> 1);
                int childY = areaTop + (areaBottom - areaTop - child.height >> 1);
                child.paintAt(g, childX, childY);
                // The paging indicators appear when the view has more than one child index,
                // whether or not each one is filled.
                if (children.length > 1) {
                    leftIndicator.draw(g, childX - 8, childY + (child.height >> 1));
                    rightIndicator.draw(g, childX + child.width + 8, childY + (child.height >> 1));
                }
            }
            // A view of children paints no rows of its own.
            return;
        }
        paintRows(g, left, areaTop, areaBottom);
    }

    private void paintRows(Graphics g, int left, int areaTop, int areaBottom) {
        int total = layoutRows(width - 16);
        int area = areaBottom - areaTop;
        // In a list, scroll so the selected row lies wholly in the area. With area 100, scroll 0
        // and a selected row from 90 to 130 (gap included), scroll becomes 130 - 100 = 30.
        if (kind == 0 && isSelectable(selected)) {
            if (rowTops[selected] < scroll) {
                scroll = rowTops[selected];
            } else if (rowTops[selected + 1] - scroll > area) {
                scroll = rowTops[selected + 1] - area;
            }
        }
        // Clamped so no space shows past the last row. When everything fits, total - area is
        // negative and scroll becomes 0.
        scroll = Math.max(0, Math.min(scroll, total - area));
        int top = areaTop - scroll;
        // Flag 2 centres the block only while it is shorter than the area, so scrolling rows are
        // never offset.
        if (total < area && (flags & 2) != 0) {
            top += area - total >> 1;
        }
        int lineHeight = getLineHeight(font(1));
        // Rows are clipped to the area, so rows scrolled out of it do not draw over the header or
        // the softkey bar.
        g.setClip(left, areaTop, width, area);
        for (int n = 0; n < kinds.length; n++) {
            if (lines[n] == null) {
                continue;
            }
            int rowTop = top + rowTops[n];
            // The row's height without the 4-pixel gap layoutRows added.
            int rowHeight = rowTops[n + 1] - rowTops[n] - 4;
            boolean chosen = kind == 0 && n == selected && isSelectable(n);
            if (chosen) {
                g.setColor(style == 5 ? 13421772 : 8409120);
                // The selection bar reaches 2 pixels past the row above and below, and 4 in from
                // each side.
                g.fillRect(left + 4, rowTop - 2, width - 8, rowHeight + 4);
            }
            Object[] rowFont = chosen ? font(2) : font(1);
            int textWidth = 0;
            for (int k = 0; k < lines[n].length; k++) {
                // Measured in the row's own font, which for the selected row may differ from the
                // normal font used to wrap it.
                textWidth = Math.max(textWidth, ((Font) rowFont[0]).stringWidth(lines[n][k]));
            }
            int artWidth = artWidth(art[n]);
            // Picture and text form one block, with a 4-pixel gap only when both are present. Flag
            // 1 centres the block, otherwise it starts 8 pixels in.
            int rowWidth = artWidth + (artWidth > 0 && textWidth > 0 ? 4 : 0) + textWidth;
            int rowX = (flags & 1) != 0 ? left + (width - rowWidth >> 1) : left + 8;
            int textHeight = lines[n].length * lineHeight;
            drawArt(g, art[n], chosen ? 1 : 0, rowX + (artWidth >> 1), rowTop + (Math.max(textHeight, artHeight(art[n])) >> 1));
            // Puts the text right after the picture and its gap.
            int textX = rowX + rowWidth - textWidth;
            for (int k = 0; k < lines[n].length; k++) {
                drawText(rowFont, g, lines[n][k], textX, rowTop + k * lineHeight, Graphics.TOP | Graphics.LEFT);
            }
            if (kinds[n] != 0) {
                // The value goes on the extra line layoutRows reserved at the row's bottom,
                // centred on the view.
                paintValue(g, n, left + (width >> 1), rowTop + rowHeight - lineHeight, rowFont, chosen);
            }
        }
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        int arrowX = left + width - 8;
        // The arrows show when rows lie above or below the area.
        if (scroll > 0) {
            upArrow.draw(g, arrowX, areaTop + 6);
        }
        if (scroll < total - area) {
            downArrow.draw(g, arrowX, areaBottom - 6);
        }
    }

    /** The option of a choice or the bar of a slider, on the last line of its row */
    private void paintValue(Graphics g, int index, int centre, int lineTop, Object[] rowFont, boolean chosen) {
        int lineHeight = getLineHeight(rowFont);
        int half;
        if (kinds[index] == 1) {
            Object picture = optionArt[index];
            // Uses option art when it is a Sprite, or an Image[] with a picture at this value;
            // otherwise draws the option's label.
            if (picture instanceof Sprite || picture != null && ((Image[]) picture)[values[index]] != null) {
                half = artWidth(picture) >> 1;
                drawArt(g, picture, values[index], centre, lineTop + (lineHeight >> 1));
            } else {
                String option = options[index][values[index]];
                half = ((Font) rowFont[0]).stringWidth(option) >> 1;
                drawText(rowFont, g, option, centre, lineTop, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // The bar is 40 narrower than the view, and at most 80 wide.
            half = Math.min(width - 40, 80) >> 1;
            int barHeight = lineHeight >> 1;
            int barTop = lineTop + (lineHeight - barHeight >> 1);
            g.setColor(16777215);
            g.drawRect(centre - half, barTop, (half << 1) - 1, barHeight - 1);
            // The range is at least 1, so equal limits do not divide by zero. The fill is the
            // value's share of the inner width: from 0 to 10 at 4, with inner width 76, it is 76 *
            // 4 / 10 = 30 pixels.
            int range = Math.max(1, maximums[index] - minimums[index]);
            Util.fillBar(g, centre - half + 2, barTop + 2, ((half << 1) - 4) * (values[index] - minimums[index]) / range,
                barHeight - 4, 16776960, 2);
        }
        // Indicators frame the selected value, 8 pixels beyond its half-width on each side.
        if (chosen) {
            leftIndicator.draw(g, centre - half - 8, lineTop + (lineHeight >> 1));
            rightIndicator.draw(g, centre + half + 8, lineTop + (lineHeight >> 1));
        }
    }

    public void dispose() {
        // Clears the pictures and disposes each child in turn before dropping it. Texts, options
        // and values stay.
        for (int n = 0; n < kinds.length; n++) {
            art[n] = null;
            optionArt[n] = null;
            if (children[n] != null) {
                children[n].dispose();
                children[n] = null;
            }
        }
        titleArt = null;
    }
}
