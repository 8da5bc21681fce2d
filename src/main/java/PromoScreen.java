import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The more-games screen: a page for each link, moved with left and right; the confirm softkey
 * opens the link. DCPizza drives the pages through this static state.
 */
public class PromoScreen {

    /** Rows read from resource 131074, an entry per page: title text, body text, picture, title alignment */
    public static int[][] layout;

    public static String[] links;
    public static MenuView[] pages;
    public static MenuView current;
    public static MenuView errorView;
    public static MenuView noLinkView;
    public static Image leftArrow;
    public static Image rightArrow;

    /** Page asked for, page on show (-1 the error page, -2 the no-link page) and the page before them */
    public static int selectedIndex;
    public static int shownIndex;
    public static int lastIndex;

    public static int pageCount;
    public static int elapsed;

    /** The softkey that opens the link of the page */
    public static int confirmCode;

    public static String url;

    /**
     * Builds a page for each link that is set. Page n takes entry n of the layout rows, the last
     * entry where there are fewer; a picture of -1 is the registered image imageId.
     */
    public static void init(int[] bodies, int[] aligns, int[] titles, int[] pictures, String[] linkList, int imageId,
        int backKey) {
        // Unset links are dropped, so page n belongs to the n-th set link, not to entry n of
        // linkList.
        Vector kept = new Vector();
        for (int n = 0; n < linkList.length; n++) {
            if (linkList[n] != null) {
                kept.addElement(linkList[n]);
            }
        }
        links = new String[kept.size()];
        kept.copyInto(links);
        pageCount = links.length;
        confirmCode = 7;
        leftArrow = Platform.getImage(196741);
        rightArrow = Platform.getImage(196743);
        // Arrows are drawn only when there is more than one page, and each side then loses an
        // arrow width plus 5 pixels. A 10-pixel arrow on a 176-pixel screen leaves pages 146
        // pixels wide.
        int margin = pageCount > 1 ? rightArrow.getWidth() + 5 : 0;
        pages = new MenuView[pageCount];
        for (int n = 0; n < pageCount; n++) {
            // The entry is clamped by the length of titles, so bodies, aligns and pictures must be
            // at least as long.
            int entry = Math.min(n, titles.length - 1);
            Image picture = pictures[entry] == -1 ? Platform.getRegisteredImage(imageId) : Platform.getImage(pictures[entry]);
            pages[n] = createPage(Platform.getText(titles[entry]), Platform.getText(bodies[entry]), aligns[entry], picture,
                Platform.getWidth() - 2 * margin);
            // Confirm goes on the left slot and back on the right.
            pages[n].setSoftkey(confirmCode, 0);
            pages[n].setSoftkey(backKey, 1);
        }
        // The error and no-link pages use the full width, since they have no arrows.
        errorView = createPage(null, Platform.getText(112), 1, null, Platform.getWidth());
        errorView.setSoftkey(backKey, 1);
        noLinkView = createPage(null, Platform.getText(113), 1, null, Platform.getWidth());
        noLinkView.setSoftkey(backKey, 1);
        selectedIndex = 0;
        shownIndex = 0;
        // No page is on show until DCPizza picks one.
        current = null;
        elapsed = 0;
    }

    private static MenuView createPage(String title, String body, int align, Image picture, int width) {
        MenuView page = new MenuView();
        page.setLayout(1, 2, 3);
        page.setTitleImage(title, null, align);
        if (picture != null) {
            page.addImageItem(0, 1, null, new Image[] {picture}, -1);
        }
        page.addImageItem(1, 1, body, null, -1);
        page.setBounds(0, 0, width, Platform.getHeight());
        return page;
    }
}
