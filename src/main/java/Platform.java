/*
 * Platform gives the game its device services through static methods: resources under /r by
 * numeric id, texts in the chosen language, config entries, one-record stores of ints, one MIDI
 * player, key mapping and the softkey bar. Text, config and language tables are "key=value" UTF-8
 * files, each read once on first use and cached. Texts load on the first getText or getLanguage:
 * language 0 first, then the one whose code config entry 7 names. midlet must be set before
 * getProperty, and GameLiveView.instance before any size, key or softkey-bar call. A screen calls
 * setSoftkeys and sets softkeysOnShow, then paintSoftkeys draws the bar and getSoftkeyId maps the
 * soft key codes back to those ids.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The device and resource layer: screen, resources under /r, texts and languages, config, records,
 * sound, keys and the softkey bar.
 */
public class Platform {

    /**
     * Must be set before getProperty is called, since that method calls it without a null check.
     */
    public static MIDlet midlet;

    /**
     * Cached on the first getLanguages call; each row is {name, code}.
     */
    private static String[][] languages;
    /**
     * Stays -1 until a language loads; getLanguage first triggers that load, so it never returns
     * -1 itself.
     */
    private static int language = -1;
    /**
     * startLanguage takes null here to mean no language is loaded yet.
     */
    private static Hashtable texts;
    private static Hashtable config;

    /**
     * Images kept for the views that draw them: 0 the title logo of the image table, drawn by the
     * main menu; 34 the promo page picture, drawn on the more-games pages.
     */
    private static Hashtable images = new Hashtable();

    /**
     * At most one player at a time, because playSound closes the previous one first.
     */
    private static Player player;
    /**
     * Range 0 to 5; the start value 3 gives a level of 60 through setLevel.
     */
    private static int volume = 3;

    /**
     * -1 means that side has no softkey; the bar is skipped only when both sides are -1.
     */
    private static int leftSoftkey = -1;
    private static int rightSoftkey = -1;

    /** Set while a frame draws a screen that has softkeys: the bar is drawn over such frames only */
    public static boolean softkeysOnShow;

    public static int getWidth() {
        return GameLiveView.instance.getWidth();
    }

    public static int getHeight() {
        return GameLiveView.instance.getHeight();
    }

    /**
     * Adds 4 pixels to the font height, 2 above and 2 below the label, which paintSoftkeys draws
     * at top + 2; a 16 pixel font gives a 20 pixel bar.
     */
    public static int getSoftkeyHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    public static byte[] loadData(int id) {
        return readResource("/r/" + id);
    }

    private static byte[] readResource(String name) {
        // getResourceAsStream gives null for a missing resource, and readResource then returns
        // null as well.
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream, which ends the loop; the chunks are gathered in
            // order.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Lines of a UTF-8 text resource; none when it is absent */
    private static Vector readLines(String name) {
        Vector lines = new Vector();
        byte[] data = readResource(name);
        if (data != null) {
            String text;
            try {
                // UnsupportedEncodingException is a subclass of IOException, so a device without
                // UTF-8 falls back to its default encoding.
                text = new String(data, "UTF-8");
            } catch (IOException e) {
                text = new String(data);
            }
            // Splits on '\n' only; a text of "a\nb\n" gives "a" and "b" and no empty last line,
            // while a '\r' before a newline stays in its line.
            int from = 0;
            while (from < text.length()) {
                int end = text.indexOf('\n', from);
                if (end == -1) {
                    end = text.length();
                }
                lines.addElement(text.substring(from, end));
                from = end + 1;
            }
        }
        return lines;
    }

    /** The {key, value} pairs of a resource of "key=value" lines, in order */
    private static Vector readPairs(String name) {
        Vector pairs = new Vector();
        Vector lines = readLines(name);
        for (int n = 0; n < lines.size(); n++) {
            String line = (String) lines.elementAt(n);
            int split = line.indexOf('=');
            // Lines with no '=' or with '=' first are skipped; only the first '=' splits, so
            // "7=a=b" gives {"7", "a=b"}.
            if (split > 0) {
                pairs.addElement(new String[] {line.substring(0, split), line.substring(split + 1)});
            }
        }
        return pairs;
    }

    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        Vector pairs = readPairs(name);
        for (int n = 0; n < pairs.size(); n++) {
            String[] pair = (String[]) pairs.elementAt(n);
            // A key that appears again replaces the earlier value.
            table.put(pair[0], pair[1]);
        }
        return table;
    }

    public static Image getImage(int id) {
        try {
            // createImage throws IOException for a missing resource, so a missing picture gives
            // null.
            return Image.createImage("/r/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] getFontMap(int id) {
        return loadData(id);
    }

    /** Loads the first language, or the one config entry 7 forces, unless one is loaded */
    private static void startLanguage() {
        // loadLanguage(0) runs first, so texts are set even when entry 7 names a code that
        // applyLanguage does not find.
        if (texts == null) {
            loadLanguage(0);
            if (getConfig(7) != null) {
                applyLanguage(getConfig(7));
            }
        }
    }

    public static String getText(int id) {
        startLanguage();
        // Keys are the decimal id as a string; an id with no text gives "" rather than null.
        String text = (String) texts.get("" + id);
        return text == null ? "" : text;
    }

    /** Puts args[i] where the text holds {i} */
    public static String formatText(String text, String[] args) {
        for (int n = 0; n < args.length; n++) {
            String mark = "{" + n + "}";
            // The search resumes after the inserted argument, so an argument holding its own mark
            // is not replaced again; "Level {0}" with {"3"} gives "Level 3".
            for (int at = text.indexOf(mark); at != -1; at = text.indexOf(mark, at + args[n].length())) {
                text = text.substring(0, at) + args[n] + text.substring(at + mark.length());
            }
        }
        return text;
    }

    /** Each language as {name, code} */
    public static String[][] getLanguages() {
        if (languages == null) {
            Vector pairs = readPairs("/r/languages.txt");
            languages = new String[pairs.size()][];
            for (int n = 0; n < languages.length; n++) {
                String[] pair = (String[]) pairs.elementAt(n);
                // A line of languages.txt has the code as its key and the name as its value, so
                // "en=English" becomes {"English", "en"}.
                languages[n] = new String[] {pair[1], pair[0]};
            }
        }
        return languages;
    }

    public static int getLanguage() {
        startLanguage();
        return language;
    }

    public static void loadLanguage(int index) {
        // The text table is "/r/<code>.txt"; if that file is missing, texts becomes an empty table
        // and every getText gives "". An index outside the language list throws
        // ArrayIndexOutOfBoundsException.
        language = index;
        texts = readTable("/r/" + getLanguages()[index][1] + ".txt");
    }

    public static void applyLanguage(String code) {
        String[][] all = getLanguages();
        // The loop does not stop at a match, so if a code repeats the last match wins; no match
        // leaves the current language in place.
        for (int n = 0; n < all.length; n++) {
            if (all[n][1].equals(code)) {
                loadLanguage(n);
            }
        }
    }

    public static String getConfig(int entry) {
        if (config == null) {
            config = readTable("/r/config.txt");
        }
        // Gives null when config.txt has no line for the entry.
        return (String) config.get("" + entry);
    }

    public static String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    public static byte[] loadRecord(String name) {
        try {
            // With false a missing store is not created; the exception it throws is caught and
            // gives null. Only record 1 is ever read.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(String name, byte[] data) {
        try {
            // Creates the store when needed: the first save adds the record and later saves
            // overwrite record 1. Any failure is swallowed, so the data is silently not saved.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Ints saved in record name; count zeros where it is absent */
    public static int[] loadInts(String name, int count) {
        int[] values = new int[count];
        byte[] data = loadRecord(name);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Stops at whichever is smaller, count or the whole ints in the record, leaving
                // the rest 0; a 12 byte record read with count 5 fills three values and leaves two
                // zeros.
                for (int n = 0; n < count && n < data.length / 4; n++) {
                    values[n] = in.readInt();
                }
            } catch (IOException e) {
            }
        }
        return values;
    }

    public static void saveInts(String name, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int n = 0; n < values.length; n++) {
                // Each int is written as 4 big-endian bytes, which is the layout loadInts reads
                // back.
                out.writeInt(values[n]);
            }
        } catch (IOException e) {
        }
        saveRecord(name, bytes.toByteArray());
    }

    /** Plays MIDI resource id, loops times (-1 forever), at the current volume */
    public static void playSound(int id, int loops) {
        // Stopping first keeps to a single player; with volume 0 nothing plays at all.
        stopSound();
        if (volume == 0) {
            return;
        }
        try {
            // Any failure while creating, realizing or starting the player, such as a missing
            // resource, is caught and leaves no player.
            player = Manager.createPlayer(Platform.class.getResourceAsStream("/r/" + id + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loops);
            // The level is set before start, so playback begins at the current volume.
            setLevel();
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            // The player is dropped even when close fails.
            player = null;
        }
    }

    public static int getVolume() {
        return volume;
    }

    /** Volume from 0 (silent) to 5 */
    public static void setVolume(int value) {
        // No range check is made; setLevel scales by 20, so 5 gives 100, the top of the
        // VolumeControl range.
        volume = value;
        if (volume == 0) {
            stopSound();
        } else if (player != null) {
            setLevel();
        }
    }

    private static void setLevel() {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // Example: volume 3 gives level 60.
            control.setLevel(volume * 20);
        }
    }

    /** The digit of a number key; arrows and fire give the digit of their direction */
    public static int getKeyNumber(int code) {
        // Returns the key code itself rather than a digit: KEY_NUM2 is the character code 50,
        // which is why callers compare against 50, 52, 54, 56 and 53.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            return code;
        }
        // Only negative codes are mapped to game actions; getGameAction throws
        // IllegalArgumentException for a code it does not know, and that case falls through to 0.
        if (code < 0) {
            try {
                switch (GameLiveView.instance.getGameAction(code)) {
                    case Canvas.UP:
                        return Canvas.KEY_NUM2;
                    case Canvas.DOWN:
                        return Canvas.KEY_NUM8;
                    case Canvas.LEFT:
                        return Canvas.KEY_NUM4;
                    case Canvas.RIGHT:
                        return Canvas.KEY_NUM6;
                    case Canvas.FIRE:
                        return Canvas.KEY_NUM5;
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        // 0 for any other key, including positive codes that are not digits.
        return 0;
    }

    /** Kind of a softkey: 0 positive, 2 negative, 1 other */
    public static int getGameAction(int softkey) {
        // Ids 0, 1, 2 and 7 count as positive and 3, 5 and 6 as negative; Progress shows 0 and 5,
        // and the options page shows 5.
        switch (softkey) {
            case 0:
            case 1:
            case 2:
            case 7:
                return 0;
            case 3:
            case 5:
            case 6:
                return 2;
            default:
                return 1;
        }
    }

    /** Softkey ids the screen on show puts on the left and right soft keys, -1 for none */
    public static void setSoftkeys(int left, int right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    /** The softkey id that a soft key code shows, else -1 */
    public static int getSoftkeyId(int code) {
        // Only the codes -6 (left) and -7 (right) are mapped; any other key gives -1.
        if (code == -6) {
            return leftSoftkey;
        }
        if (code == -7) {
            return rightSoftkey;
        }
        return -1;
    }

    /** Draws the softkey labels (their texts) in the bar at the bottom of the screen */
    public static void paintSoftkeys(Graphics g) {
        // Draws only while a frame has set softkeysOnShow and at least one side has an id.
        if (!softkeysOnShow || leftSoftkey == -1 && rightSoftkey == -1) {
            return;
        }
        int height = getSoftkeyHeight();
        int top = getHeight() - height;
        // The clip is reset to the whole screen because the earlier drawing of the frame may have
        // narrowed it.
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.fillRect(0, top, getWidth(), height);
        // The labels are drawn in white on the black bar, each 3 pixels in from its edge.
        g.setColor(16777215);
        g.setFont(Font.getDefaultFont());
        if (leftSoftkey != -1) {
            g.drawString(getText(leftSoftkey), 3, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (rightSoftkey != -1) {
            g.drawString(getText(rightSoftkey), getWidth() - 3, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static void registerImage(int id, int order, Image image, int flags) {
        // A null image removes the entry, so getRegisteredImage then gives null.
        if (image == null) {
            images.remove(new Integer(id));
        } else {
            images.put(new Integer(id), image);
        }
    }

    public static Image getRegisteredImage(int id) {
        return (Image) images.get(new Integer(id));
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Ends a screen load: frees what the load dropped */
    public static void endLoading() {
        collectGarbage();
    }

    public static Object[] createScoreScene() {
        Object[] scene = new Object[4];
        // The four slots are filled by DCPizza.initHighScores.
        DCPizza.initHighScores(scene);
        return scene;
    }

    public static OptionsDialog createOptionsDialog() {
        // Each call builds a new dialog with no view until open is called.
        return new OptionsDialog();
    }
}
