/*
 * Runs the game's screen machine through the tick, render and key callbacks. Six start-up steps
 * load fonts, sprites, a binary screen table and an image table. After that, each tick either
 * performs a pending screen transition or updates the screen shown and dispatches the actions it
 * produces. The screen table is unpacked into an 18-slot scene array: slot 14 holds integer state
 * such as the current and requested screen, and slot 15 is a second 18-slot menu context shared
 * with the game, score, options, promotion and bonus screens. Actions go through handleAction,
 * which writes a requested screen and keeps a back stack; tick then frees what the old screen kind
 * no longer needs, loads new resources in slices of about 50 ms while render draws a bar, builds
 * menu views from the table, and follows switch screens to the screen they select. Settings and
 * high scores are kept as platform records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game view: runs the start-up steps, then drives the menus, the
 * loading screens and the game itself.
 */
public class DCPizza extends GameLiveView {

    /** Menu scene built during the start-up steps */
    private Object[] scene;

    /** Scene currently updated and rendered */
    private Object[] currentScene;

    /** Scene to switch to on the next tick */
    private Object[] pendingScene;

    /** Set once all start-up steps have run */
    private boolean loading;
    /** Set while the start-up steps are running */
    private boolean stepping;

    /** Number of start-up steps and the step being run */
    private int stepCount;
    private int stepIndex;

    /** Loading progress of the current screen, between 0 and 100, or -1 */
    private int progressPercent;

    /** Image table registered state */
    private boolean assetsLoaded;

    /**
     * Three font tables built in start-up step 1. iconSelected becomes the first and third
     * MenuView default and DCPizza.fonts, iconOn the second default, and iconDim becomes
     * iconFonts.
     */
    private Object[] iconOn;
    private Object[] iconDim;
    private Object[] iconSelected;

    /** Key sequence that unlocks the cheat mode on the title screen */
    private static int[] keyCodes = {55, 52, 57, 57, 50};

    /**
     * Tells whether the cheating mode has been entered in title screen
     */
    public static boolean cheatUnlocked = false;

    /**
     * Text 271, loaded by loadTexts and re-read after every language change.
     */
    public static String titleText;

    /**
     * Created empty with capacity 10 by initMenu.
     */
    public static Vector messages;

    /**
     * Display size, refreshed just before a game mode is built for screen 24.
     */
    public static int screenHeight;
    public static int screenWidth;

    /**
     * fonts is the table initMenu receives as its main font and uses for the loading-screen text;
     * iconFonts is the one it receives as disabled.
     */
    public static Object[] fonts;
    public static Object[] iconFonts;

    /**
     * pollTime is the timestamp read on each updateGame poll; lastTickTime is the time of the last
     * accepted game step, also set by resetTimer.
     */
    private static long pollTime;
    private static long lastTickTime;

    /**
     * Score table names from getScoreTables; the first string of each row titles that table.
     */
    private static String[][] menuLabels;
    /**
     * High scores indexed by table, row and column, with six rows so an insertion can shift the
     * fifth row down; only five rows are stored.
     */
    private static int[][][] hiscores;
    /**
     * Entries: 0 table count, 1 columns per row, 2 table shown, 3 score page shown (0 table list,
     * 1 scores), 4 place of the last ranked score or -1.
     */
    private static int[] hiscoreMeta;

    /**
     * True while the resources of a screen are being loaded
     */
    private static boolean busy;

    /**
     * Start of the first load into a kind 2 screen, or 0; it keeps that loading screen up for at
     * least 3000 ms.
     */
    private static long pauseStart;

    /**
     * Called once per frame with the elapsed time. Until loading is set it runs one start-up step
     * per call, so render can draw progress between steps. After that it applies the pending
     * scene, then either performs the transition to a requested screen (state entry 1 not -1) or
     * updates the current screen and dispatches the actions that result.
     */
    public final void tick(int delta) {
        if (!loading) {
            if (!stepping) {
                // The first call only arms the counter and returns, so render shows an empty bar
                // first; the six steps then take six more calls and a seventh call finishes
                // start-up.
                stepCount = 6;
                stepIndex = 0;
                stepping = true;
                return;
            }
            if (stepIndex < stepCount) {
                switch (stepIndex) {
                    case 0:
                        // Step 0 clears the sprite cache before any sprite is loaded and calls
                        // Util.init.
                        Sprite.resetCache();
                        Util.init();
                        break;
                    case 1:
                        try {
                            // System fonts are combined with images and font maps by
                            // MenuView.createFont; an IOException from any load abandons the rest
                            // of this step and leaves the later font fields null.
                            Font font1 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            Font font2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                            Font font3 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                            Image image = Platform.getImage(65546);
                            Image image2 = Platform.getImage(65544);
                            Image image3 = Platform.getImage(65542);
                            Object[] object = new Object[10];
                            // Each table is a ten-slot array filled by MenuView.createFont from an
                            // image, a font map, a system font and two integers.
                            MenuView.createFont(object, image, Platform.getFontMap(65547), font1, 13612104, -1);
                            iconOn = object;
                            object = new Object[10];
                            MenuView.createFont(object, image2, Platform.getFontMap(65545), font2, 16777215, 0);
                            iconDim = object;
                            object = new Object[10];
                            MenuView.createFont(object, image3, Platform.getFontMap(65543), font3, 16776960, 0);
                            iconSelected = object;
                            // iconSelected fills both the first and third default slots; initMenu
                            // publishes it as DCPizza.fonts, so this step has to run before step
                            // 3.
                            MenuView.setDefaultFonts(iconSelected, iconOn, iconSelected);
                        } catch (IOException ioexception) {
                        }
                        break;
                    case 2:
                        // Step 2 hands MenuView two arrow sprites of three frames and two
                        // indicator sprites of two frames.
                        MenuView.setArrows(
                            new Sprite(Sprite.loadFrames(new int[] {196735, 196737, 196736}, false), true),
                            new Sprite(Sprite.loadFrames(new int[] {196738, 196740, 196739}, false), true));
                        MenuView.setIndicators(
                            new Sprite(Sprite.loadFrames(new int[] {196741, 196742}, false), true),
                            new Sprite(Sprite.loadFrames(new int[] {196743, 196744}, false), true));
                        break;
                    // Step 3 builds the menu context and unpacks the screen table. Slot 14 is
                    // integer state: 0 current screen, 1 requested screen, 2 menu-screen count, 3
                    // first selection entry, 4 selection count, 5 first switch entry, 6 back-stack
                    // depth, 7 total load steps, 8 steps done, 9 resource steps, 10 extra steps,
                    // 11 a gate that must stay negative for onKey to act.
                    case 3: {
                        // Scene slots: 0 raw table, 1 kind byte per entry, 2 saved selection per
                        // menu screen, 3 bar counter, 4 built views, 5 soft-key pairs, 6 selection
                        // records, 7 switch records, 8 action targets, 9 entry offsets, 10 and 11
                        // current selection and switch record, 12 back stack, 13 screens to build,
                        // 15 menu context, 16 flags, 17 current view.
                        Object[] object = new Object[18];
                        Object[] menu = new Object[18];
                        // Built before the table is read; initMenu loads the saved language and
                        // the image table and needs the fonts from step 1.
                        initMenu(menu, this, iconSelected, iconOn, iconDim);
                        object[3] = new short[1];
                        // Current, requested and the key gate start at -1; every other state entry
                        // starts at zero.
                        object[14] = new int[12];
                        // Flags: 0 means the last move went forward, so the arrived menu selects
                        // its first item; 1 means the current screen may be pushed on the back
                        // stack; 2 marks the queued-sprite loading phase.
                        object[16] = new boolean[3];
                        ((int[]) object[14])[0] = -1;
                        ((int[]) object[14])[1] = -1;
                        ((int[]) object[14])[11] = -1;
                        object[15] = menu;
                        // Table layout: byte 0 is the action count, byte 1 is skipped, then one
                        // big-endian short per action gives its target screen. Example: with three
                        // actions the shorts fill bytes 2 to 7, pos ends at 8, and the increment
                        // below skips byte 8, so the three counts come from bytes 9, 10 and 11.
                        byte[] data = Platform.loadData(65536);
                        object[0] = data;
                        int count = data[0] & 0xff;
                        int pos = 2;
                        object[8] = new short[count];
                        for (int n = 0; n < count; n++) {
                            ((short[]) object[8])[n] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        }
                        pos++;
                        ((int[]) object[14])[2] = data[pos++] & 0xff;
                        ((int[]) object[14])[3] = ((int[]) object[14])[2];
                        ((int[]) object[14])[4] = data[pos++] & 0xff;
                        ((int[]) object[14])[5] = ((int[]) object[14])[3] + ((int[]) object[14])[4];
                        int switchCount = data[pos++] & 0xff;
                        // Entries are numbered menus first, then selections, then switches; one
                        // kind byte and then one big-endian offset short are read per entry, and
                        // the offsets point back into this same table.
                        int total = ((int[]) object[14])[2] + ((int[]) object[14])[4] + switchCount;
                        object[1] = new byte[total];
                        for (int n = 0; n < total; n++) {
                            ((byte[]) object[1])[n] = data[pos++];
                        }
                        object[9] = new short[total];
                        for (int n = 0; n < total; n++) {
                            ((short[]) object[9])[n] = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                        }
                        ((int[]) object[14])[1] = data[pos] & 0xff;
                        // The byte after the offsets became the requested screen, so the first
                        // tick after start-up transitions to it. Views, saved selections and
                        // soft-key pairs are sized for menu screens only, while selection and
                        // switch records use their own zero-based index.
                        object[4] = new MenuView[((int[]) object[14])[2]];
                        object[5] = new short[((int[]) object[14])[2]][];
                        object[6] = new short[((int[]) object[14])[4]][];
                        object[7] = new short[switchCount][];
                        object[2] = new byte[((int[]) object[14])[2]];
                        // Selection and switch records are read here at their running entry
                        // number; readSelection and readSwitch subtract the range start to find
                        // their slot.
                        int screen = ((int[]) object[14])[2];
                        for (int n = 0; n < ((int[]) object[14])[4]; n++) {
                            readSelection(object, screen);
                            screen++;
                        }
                        for (int n = 0; n < switchCount; n++) {
                            readSwitch(object, screen);
                            screen++;
                        }
                        // The back stack is sized to the total entry count and starts empty.
                        object[12] = new short[((int[]) object[14])[2] + switchCount + ((int[]) object[14])[4]];
                        ((int[]) object[14])[6] = 0;
                        ((boolean[]) object[16])[1] = false;
                        scene = object;
                        break;
                    }
                    // Step 4 registers the image table; loadTextures skips it when it is already
                    // registered.
                    case 4:
                        loadTextures();
                        break;
                    case 5:
                        // Loads queued sprites through Sprite.loadNextPending, with the bound
                        // re-read from the pending count on each pass.
                        for (int n = 0; n < Sprite.getPendingCount(); n++) {
                            Sprite.loadNextPending();
                        }
                        break;
                    default:
                        break;
                }
                stepIndex++;
                return;
            }
            // Start-up done: the built scene becomes pending, and the frame timer is reset so the
            // first delta after start-up does not include the loading time.
            loading = true;
            stepping = false;
            pendingScene = scene;
            resetTimer();
            return;
        }
        // A pending scene replaces the current one before the transition or update below runs.
        if (pendingScene != currentScene) {
            currentScene = pendingScene;
        }
        if (currentScene != null) {
            Object[] os = currentScene;
            update: {
                // The while loop repeats because a switch screen reached on the way requests
                // another screen at once.
                if (((int[]) os[14])[1] != -1) {
                    while (((int[]) os[14])[1] != -1) {
                        // Not yet loading: free what the old kind no longer needs, count the work
                        // for the new screen, then either start loading or, with nothing to load,
                        // finish the transition in this same tick.
                        if (!busy) {
                            // Kinds come from the per-entry kind bytes; the previous kind is -1
                            // when no screen is current, as on the first transition after
                            // start-up.
                            byte previousType = ((int[]) os[14])[0] != -1
                                ? ((byte[]) os[1])[((int[]) os[14])[0]] : (byte) -1;
                            byte nextType = ((byte[]) os[1])[((int[]) os[14])[1]];
                            if (((int[]) os[14])[0] != -1) {
                                if (previousType != -1) {
                                    // Resources are freed only when the kind changes and
                                    // sharesResources does not keep it (kind 0 is kept when moving
                                    // to kind 1). Kind 5 also owns the sprite and image in menu
                                    // slots 3 and 14; then every built menu view of the old kind
                                    // is disposed.
                                    if (previousType != nextType && !sharesResources(previousType, nextType)) {
                                        Object[] menu = (Object[]) os[15];
                                        switch (previousType) {
                                            case 5:
                                                ((Sprite) menu[3]).release();
                                                menu[3] = null;
                                                menu[14] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        int n = ((byte[]) os[1]).length;
                                        while (--n >= 0) {
                                            if (((byte[]) os[1])[n] == previousType && isMenuScreen(os, n)) {
                                                releaseScreen(os, n);
                                            }
                                        }
                                    }
                                } else if (isMenuScreen(os, ((int[]) os[14])[0])) {
                                    releaseScreen(os, ((int[]) os[14])[0]);
                                }
                                // The current view and records are dropped before garbage
                                // collection so the disposed views can be reclaimed.
                                os[17] = null;
                                os[10] = null;
                                os[11] = null;
                                Platform.collectGarbage();
                            }
                            ((int[]) os[14])[9] = 0;
                            if (nextType != -1 && nextType != previousType) {
                                // Arguments are swapped compared with the release test, so
                                // entering kind 0 from kind 1 loads nothing: kind 0 resources were
                                // kept when kind 0 was left for kind 1.
                                if (!sharesResources(nextType, previousType)) {
                                    Object[] menu = (Object[]) os[15];
                                    int steps;
                                    // Counts match the dispatch in the busy branch: kind 0 adds
                                    // one step for MenuView.loadResources, kind 5 adds two for its
                                    // sprite and image, and kind 2 first gives ResourceLoader the
                                    // chosen level and stage. Example: if ResourceLoader reports 4
                                    // steps for set 0, kind 5 needs 6.
                                    switch (nextType) {
                                        case 0:
                                            steps = ResourceLoader.getStepCount(1) + 1;
                                            break;
                                        case 2:
                                            ResourceLoader.setLevel(((int[]) ((Object[]) menu[1])[1])[5],
                                                ((int[]) ((Object[]) menu[1])[1])[6]);
                                            steps = ResourceLoader.getStepCount(2);
                                            break;
                                        case 5:
                                            steps = ResourceLoader.getStepCount(0) + 2;
                                            break;
                                        case 6:
                                            steps = ResourceLoader.getStepCount(3);
                                            break;
                                        default:
                                            steps = 0;
                                            break;
                                    }
                                    ((int[]) os[14])[9] = steps;
                                }
                                // Every unbuilt menu view of the new kind is queued, so entering a
                                // kind prepares all its menus at once; the first loop sizes the
                                // array and the second fills it in table order.
                                int count = 0;
                                for (int n = 0; n < ((byte[]) os[1]).length; n++) {
                                    if (((byte[]) os[1])[n] == nextType && isMenuScreen(os, n)
                                        && ((MenuView[]) os[4])[n] == null) {
                                        count++;
                                    }
                                }
                                os[13] = new short[count];
                                int k = 0;
                                for (int n = 0; n < ((byte[]) os[1]).length; n++) {
                                    if (((byte[]) os[1])[n] == nextType && isMenuScreen(os, n)
                                        && ((MenuView[]) os[4])[n] == null) {
                                        ((short[]) os[13])[k++] = (short) n;
                                    }
                                }
                            } else {
                                // Same kind, or a new kind of -1: only the target itself is
                                // queued, and only if it is a menu screen without a view.
                                int next = ((int[]) os[14])[1];
                                if (isMenuScreen(os, next) && ((MenuView[]) os[4])[next] == null) {
                                    os[13] = new short[] {(short) next};
                                } else {
                                    os[13] = new short[0];
                                }
                            }
                            Object[] menu = (Object[]) os[15];
                            int extraSteps;
                            // Listed target screens need one-off preparation after the resource
                            // steps: one step for most, two for screen 29, and ResourceLoader set
                            // 4 for screen 30 when the bonus screen reports mode 1.
                            switch (((int[]) os[14])[1]) {
                                case 18:
                                case 19:
                                case 20:
                                case 21:
                                case 23:
                                case 25:
                                    extraSteps = 1;
                                    break;
                                case 24:
                                    extraSteps = 1;
                                    break;
                                case 29:
                                    extraSteps = 2;
                                    break;
                                case 30:
                                    extraSteps = ((BonusScreen) menu[16]).getMode() == 1
                                        ? ResourceLoader.getStepCount(4) : 0;
                                    break;
                                default:
                                    extraSteps = 0;
                                    break;
                            }
                            ((int[]) os[14])[10] = extraSteps;
                            ((int[]) os[14])[7] = ((int[]) os[14])[9] + ((int[]) os[14])[10]
                                + ((short[]) os[13]).length;
                            // With work to do the scene turns busy: music is stopped and forgotten
                            // so the arrival starts it again, the bar counter restarts, and the
                            // rest of the transition waits until loading ends.
                            if (((int[]) os[14])[7] > 0) {
                                stopMusic((Object[]) os[15], true);
                                ((int[]) os[14])[8] = 0;
                                busy = true;
                                ((short[]) os[3])[0] = 0;
                                // A load into a kind 2 screen keeps the loading screen up for at
                                // least 3000 ms from the first such load; pauseStart survives
                                // back-to-back kind 2 loads and any other load clears it.
                                if (((byte[]) os[1])[((int[]) os[14])[1]] == 2) {
                                    if (pauseStart == 0L) {
                                        pauseStart = System.currentTimeMillis();
                                    }
                                } else {
                                    pauseStart = 0L;
                                }
                                ((boolean[]) os[16])[2] = false;
                                Platform.collectGarbage();
                                // Leaves the labelled block; progress is recomputed below and the
                                // loading slices start on the next tick.
                                break update;
                            }
                        } else {
                            // Busy: keep loading while steps remain or while the kind 2 minimum
                            // time runs. pauseStart is 0 for other kinds, so the time part never
                            // holds for them. Example: steps done and pauseStart 1200 ms ago keeps
                            // the screen about 1800 ms more.
                            if (((int[]) os[14])[8] < ((int[]) os[14])[7]
                                || System.currentTimeMillis() - pauseStart < 3000L) {
                                long start = System.currentTimeMillis();
                                if (((int[]) os[14])[8] < ((int[]) os[14])[7]) {
                                    int elapsed;
                                    // load steps until about 50 ms have passed
                                    do {
                                        // In the queued-sprite phase each pass loads one pending
                                        // sprite; otherwise the counter selects a resource step,
                                        // an extra step or a view build, in that order.
                                        if (((boolean[]) os[16])[2]) {
                                            Sprite.loadNextPending();
                                        } else if (((int[]) os[14])[8] < ((int[]) os[14])[9]) {
                                            int step = ((int[]) os[14])[8];
                                            byte type = ((byte[]) os[1])[((int[]) os[14])[1]];
                                            Object[] menu = (Object[]) os[15];
                                            switch (type) {
                                                case 0:
                                                    // Kind 0 runs ResourceLoader set 1, and its final
                                                    // extra step loads the MenuView resources.
                                                    if (step < ResourceLoader.getStepCount(1)) {
                                                        ResourceLoader.loadStep(1, step, 0);
                                                        break;
                                                    }
                                                    MenuView.loadResources();
                                                    break;
                                                case 2:
                                                    // Kind 2 passes the level code, which is offset by
                                                    // 1000 for the challenge game.
                                                    ResourceLoader.loadStep(2, step, getLevelCode((Object[]) menu[1]));
                                                    break;
                                                case 5:
                                                    // Kind 5: step 0 makes the sprite painted on screen
                                                    // 16, step 1 loads the image painted on screen 17
                                                    // unless it is still held, and later steps run
                                                    // ResourceLoader set 0 from its first step.
                                                    if (step == 0) {
                                                        menu[3] = new Sprite(Sprite.loadFrame(196717), false);
                                                        break;
                                                    }
                                                    if (step == 1) {
                                                        if (menu[14] == null) {
                                                            menu[14] = Platform.getImage(65538);
                                                        }
                                                        break;
                                                    }
                                                    ResourceLoader.loadStep(0, step - 2, 0);
                                                    break;
                                                case 6:
                                                    ResourceLoader.loadStep(3, step, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else if (((int[]) os[14])[8] < ((int[]) os[14])[10] + ((int[]) os[14])[9]) {
                                            // Extra steps are numbered from zero after the
                                            // resource steps, so screen 29's two steps call
                                            // loadAssets with 0 and 1.
                                            int step = ((int[]) os[14])[8] - ((int[]) os[14])[9];
                                            Object[] menu = (Object[]) os[15];
                                            switch (((int[]) os[14])[1]) {
                                                case 18:
                                                    // Score screen 18 opens in mode 0 and rebuilds its
                                                    // views.
                                                    setScoreMode((Object[]) menu[2], 0);
                                                    createScoreViews((Object[]) menu[2]);
                                                    break;
                                                case 20: {
                                                    ((boolean[]) menu[17])[2] = true;
                                                    saveSettings(menu);
                                                    byte[] layoutData = Platform.loadData(131074);
                                                    ByteArrayInputStream input = new ByteArrayInputStream(layoutData);
                                                    DataInputStream dataInput = new DataInputStream(input);
                                                    try {
                                                        // Layout data: a count byte, then four big-endian
                                                        // ints per entry stored column-wise, so layout[k][n]
                                                        // is value k of entry n. A read failure keeps
                                                        // whatever was filled so far.
                                                        byte count = dataInput.readByte();
                                                        PromoScreen.layout = new int[4][count];
                                                        for (int n = 0; n < count; n++) {
                                                            for (int k = 0; k < 4; k++) {
                                                                PromoScreen.layout[k][n] = dataInput.readInt();
                                                            }
                                                        }
                                                        dataInput.close();
                                                        input.close();
                                                    } catch (IOException ioe) {
                                                    }
                                                    // Registers an empty image under id 34, the same id
                                                    // later passed to PromoScreen.init.
                                                    Platform.registerImage(34, 313, null, 0);
                                                    String linkList;
                                                    String[] links;
                                                    // Platform config 5 holds the links separated by
                                                    // "!.!". The count loop ignores a trailing
                                                    // separator: "a!.!b" counts 2 and "a!.!" counts 1.
                                                    if ((linkList = Platform.getConfig(5)) != null) {
                                                        int linkCount = 0;
                                                        int found;
                                                        for (int from = 0; from < linkList.length(); from = found
                                                            + "!.!".length()) {
                                                            linkCount++;
                                                            if ((found = linkList.indexOf("!.!", from)) == -1) {
                                                                break;
                                                            }
                                                        }
                                                        String[] parsed = new String[linkCount];
                                                        int from = 0;
                                                        String language = Platform.getText(314);
                                                        // Each segment maps as follows: "none" to null,
                                                        // "nolink" or an empty segment to "nolink", anything
                                                        // else to the link with each checked query parameter
                                                        // appended when absent, two of them taking their
                                                        // values from platform config 2 and text 314.
                                                        for (int n = 0; n < linkCount; n++) {
                                                            int end;
                                                            if ((end = linkList.indexOf("!.!", from)) == -1) {
                                                                end = linkList.length();
                                                            }
                                                            if (from < end) {
                                                                String link = linkList.substring(from, end);
                                                                if ("none".equals(link)) {
                                                                    parsed[n] = null;
                                                                } else if (!"nolink".equals(link)) {
                                                                    if (link.indexOf("aid=") == -1) {
                                                                        link = link + "&aid=APP_ID";
                                                                    }
                                                                    if (link.indexOf("clk=") == -1) {
                                                                        link = link + "&clk=0";
                                                                    }
                                                                    if (link.indexOf("car=") == -1) {
                                                                        link = link + "&car=" + Platform.getConfig(2);
                                                                    }
                                                                    if (link.indexOf("lng") == -1) {
                                                                        link = link + "&lng=" + language;
                                                                    }
                                                                    parsed[n] = link;
                                                                } else {
                                                                    parsed[n] = "nolink";
                                                                }
                                                            } else {
                                                                parsed[n] = "nolink";
                                                            }
                                                            // A non-empty platform property ending in the entry
                                                            // index replaces the parsed entry; after trimming,
                                                            // "none" or a value equal to config 25 makes the
                                                            // entry null.
                                                            String override;
                                                            if ((override = Platform.getProperty("DCHOC-GMG-" + n)) != null
                                                                && !override.equals("")) {
                                                                String trimmed;
                                                                if ((trimmed = override.trim()).equals("none")
                                                                    || trimmed.equals(Platform.getConfig(25))) {
                                                                    trimmed = null;
                                                                }
                                                                parsed[n] = trimmed;
                                                            }
                                                            from = end + "!.!".length();
                                                        }
                                                        links = parsed;
                                                    } else {
                                                        // Without configured links a single "none" entry is
                                                        // passed.
                                                        links = new String[] {"none"};
                                                    }
                                                    // The layout rows go in the order 1, 3, 0, 2,
                                                    // followed by the links, image id 34 and the value
                                                    // 5.
                                                    PromoScreen.init(PromoScreen.layout[1], PromoScreen.layout[3],
                                                        PromoScreen.layout[0], PromoScreen.layout[2], links, 34, 5);
                                                    break;
                                                }
                                                case 21:
                                                    ((OptionsDialog) menu[11]).open();
                                                    break;
                                                case 23:
                                                    ((OptionsDialog) menu[11]).selectOption(4);
                                                    ((OptionsDialog) menu[11]).open();
                                                    break;
                                                case 24:
                                                    // Screen 24 builds a new game mode unless the keep
                                                    // flag set by action 9 is on, in which case the
                                                    // existing game goes on. Game state entry 7 picks
                                                    // ClassicMode for 0 and ChallengeMode otherwise, and
                                                    // the screen-size statics are refreshed first.
                                                    if (!((boolean[]) menu[17])[6]) {
                                                        Object[] game = (Object[]) menu[1];
                                                        screenHeight = Platform.getHeight();
                                                        screenWidth = Platform.getWidth();
                                                        if (((int[]) game[1])[7] == 0) {
                                                            game[0] = new ClassicMode(game);
                                                            break;
                                                        }
                                                        game[0] = new ChallengeMode(game);
                                                    }
                                                    break;
                                                case 25:
                                                    // Screen 25 rebuilds the score views without
                                                    // changing the mode.
                                                    createScoreViews((Object[]) menu[2]);
                                                    break;
                                                case 29:
                                                    ((Progress) menu[4]).loadAssets(step);
                                                    break;
                                                case 30:
                                                    ResourceLoader.loadStep(4, step, 0);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // View builds follow the extra steps; the index picks
                                            // the queued screen id.
                                            int index = ((int[]) os[14])[8] - ((int[]) os[14])[9] - ((int[]) os[14])[10];
                                            short screenId = ((short[]) os[13])[index];
                                            Object[] menu = (Object[]) os[15];
                                            boolean build;
                                            // Language screen 8 is skipped when a language is
                                            // already chosen, and screens 8 and 9 are both skipped
                                            // when only one language exists; a skipped screen
                                            // keeps a null view.
                                            if (screenId == 8 || screenId == 9) {
                                                if (screenId == 8 && ((int[]) menu[6])[3] != -1) {
                                                    build = false;
                                                } else if (Platform.getLanguages().length == 1) {
                                                    build = false;
                                                } else {
                                                    build = true;
                                                }
                                            } else {
                                                build = true;
                                            }
                                            if (build) {
                                                // Menu record at the entry's offset: item count,
                                                // columns, flags, style, a big-endian title text id,
                                                // one graphic record, title alignment, then left and
                                                // right soft keys each followed by an action byte,
                                                // then the items.
                                                byte[] data = (byte[]) os[0];
                                                int pos = ((short[]) os[9])[screenId];
                                                byte itemCount = data[pos++];
                                                Vector links = new Vector();
                                                Image[][] images = new Image[1][];
                                                Sprite[] sprites = new Sprite[1];
                                                byte columns = data[pos++];
                                                byte flags = data[pos++];
                                                MenuView view = new MenuView();
                                                // setupScreen phase 0 runs before the layout and
                                                // phase 1 after all items; phase 0 changes nothing
                                                // there.
                                                setupScreen(menu, screenId, view, 0);
                                                initLayout(menu, screenId, view, columns, itemCount, flags);
                                                byte style = data[pos++];
                                                view.setStyle(style);
                                                int titleId = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16
                                                    | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                                                String title = getLabel(menu, screenId, titleId, -1);
                                                int at = readGraphics(data, pos, 1, images, sprites);
                                                Image titleImage = images[0] == null ? null : images[0][0];
                                                Sprite titleSprite = sprites[0];
                                                byte titleAlign = data[at++];
                                                // A title is set only when there is non-empty text,
                                                // an image or a sprite; an image replaces the text
                                                // as well.
                                                if (title != null && title.length() != 0 || titleSprite != null
                                                    || titleImage != null) {
                                                    if (titleSprite != null) {
                                                        // The sprite replaces the title text.
                                                        view.setTitleSprite(null, titleSprite, titleAlign);
                                                    } else {
                                                        view.setTitleImage(titleImage == null ? title : null,
                                                            titleImage, titleAlign);
                                                    }
                                                }
                                                byte leftKey = data[at++];
                                                int leftTarget;
                                                // Soft-key action 255 means no link; otherwise the
                                                // key and its action are queued as a pair for slot
                                                // 5, which the update path searches when the view
                                                // reports a key.
                                                if ((leftTarget = data[at++] & 0xff) != 255) {
                                                    links.addElement(new Integer(leftKey));
                                                    links.addElement(new Integer(leftTarget));
                                                }
                                                view.setSoftkey(leftKey, 0);
                                                byte rightKey = data[at++];
                                                int rightTarget;
                                                if ((rightTarget = data[at++] & 0xff) != 255) {
                                                    links.addElement(new Integer(rightKey));
                                                    links.addElement(new Integer(rightTarget));
                                                }
                                                view.setSoftkey(rightKey, 1);
                                                for (int item = 0; item < itemCount; item++) {
                                                    byte itemType;
                                                    // Item records by type: 0 plain item with three
                                                    // graphics; 1 choice with four item graphics, option
                                                    // text ids and option graphics; 2 slider with four
                                                    // graphics and minimum and maximum bytes; 3 read and
                                                    // dropped; 4 plain item with one graphic and no
                                                    // action. Action byte 255 becomes -1.
                                                    switch (itemType = data[at++]) {
                                                        case 0: {
                                                            int textId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            String text = getLabel(menu, screenId, textId, item);
                                                            at = readGraphics(data, at, 3, images, sprites);
                                                            Image[] itemImages = images[0];
                                                            Sprite itemSprite = sprites[0];
                                                            int target;
                                                            if ((target = data[at++] & 0xff) == 255) {
                                                                target = -1;
                                                            }
                                                            addItem(menu, screenId, view, item, itemType, text,
                                                                itemSprite, itemImages, target);
                                                            break;
                                                        }
                                                        case 1: {
                                                            int textId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            String text = getLabel(menu, screenId, textId, item);
                                                            int next = readGraphics(data, at, 4, images, sprites);
                                                            Image[] itemImages = images[0];
                                                            Sprite itemSprite = sprites[0];
                                                            byte optionCount;
                                                            // The option count also sizes the option graphic
                                                            // record read next.
                                                            String[] options = new String[optionCount = data[next++]];
                                                            for (int k = 0; k < optionCount; k++) {
                                                                int optionId = (data[next++] & 0xff) << 24
                                                                    | (data[next++] & 0xff) << 16
                                                                    | (data[next++] & 0xff) << 8 | data[next++] & 0xff;
                                                                options[k] = getLabel(menu, screenId, optionId, item);
                                                            }
                                                            at = readGraphics(data, next, optionCount, images, sprites);
                                                            Image[] optionImages = images[0];
                                                            Sprite optionSprite = sprites[0];
                                                            int target;
                                                            if ((target = data[at++] & 0xff) == 255) {
                                                                target = -1;
                                                            }
                                                            // Hidden items still consume their bytes, because
                                                            // the record is fully read before visibility is
                                                            // checked.
                                                            if (isItemVisible(menu, screenId, item)) {
                                                                // A choice uses images only when neither the item
                                                                // nor the options brought a sprite; otherwise the
                                                                // sprite variant is used, with either sprite
                                                                // possibly null.
                                                                if (itemSprite == null && optionSprite == null) {
                                                                    view.addImageChoice(item, text, itemImages, options,
                                                                        optionImages, target);
                                                                    break;
                                                                }
                                                                view.addSpriteChoice(item, text, itemSprite, options,
                                                                    optionSprite, target);
                                                            }
                                                            break;
                                                        }
                                                        case 2: {
                                                            int textId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            String text = getLabel(menu, screenId, textId, item);
                                                            at = readGraphics(data, at, 4, images, sprites);
                                                            Image[] itemImages = images[0];
                                                            Sprite itemSprite = sprites[0];
                                                            int sliderMin = data[at++] & 0xff;
                                                            int sliderMax = data[at++] & 0xff;
                                                            int target;
                                                            if ((target = data[at++] & 0xff) == 255) {
                                                                target = -1;
                                                            }
                                                            if (isItemVisible(menu, screenId, item)) {
                                                                if (itemSprite != null) {
                                                                    view.addSpriteSlider(item, text, itemSprite,
                                                                        sliderMin, sliderMax, target);
                                                                    break;
                                                                }
                                                                view.addImageSlider(item, text, itemImages, sliderMin,
                                                                    sliderMax, target);
                                                            }
                                                            break;
                                                        }
                                                        case 3: {
                                                            // Type 3 is skipped field by field: one byte, two
                                                            // text ids passed to getLabel, three graphics and
                                                            // two trailing bytes; nothing is added to the view.
                                                            at++;
                                                            int firstId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            getLabel(menu, screenId, firstId, item);
                                                            int secondId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            getLabel(menu, screenId, secondId, item);
                                                            at = readGraphics(data, at, 3, images, sprites);
                                                            at++;
                                                            at++;
                                                            break;
                                                        }
                                                        case 4: {
                                                            int textId = (data[at++] & 0xff) << 24
                                                                | (data[at++] & 0xff) << 16 | (data[at++] & 0xff) << 8
                                                                | data[at++] & 0xff;
                                                            String text = getLabel(menu, screenId, textId, item);
                                                            at = readGraphics(data, at, 1, images, sprites);
                                                            Image[] itemImages = images[0];
                                                            Sprite itemSprite = sprites[0];
                                                            addItem(menu, screenId, view, item, 1, text, itemSprite,
                                                                itemImages, -1);
                                                            break;
                                                        }
                                                        default:
                                                            break;
                                                    }
                                                }
                                                setupScreen(menu, screenId, view, 1);
                                                int width = Platform.getWidth();
                                                int height = Platform.getHeight();
                                                int left = 0;
                                                int top = 0;
                                                // Full-screen styles 4 and 5 take their preferred
                                                // size within the area above the soft keys and are
                                                // centred there; other styles fill the display.
                                                // Example: width 240 with a preferred width of 200
                                                // gives left 20.
                                                if (isFullScreen(view)) {
                                                    int available = Platform.getWidth();
                                                    int availableHeight = Platform.getHeight() - Platform.getSoftkeyHeight();
                                                    width = view.getPreferredWidth(available);
                                                    height = view.getPreferredHeight(width, availableHeight);
                                                    left = available - width >> 1;
                                                    top = availableHeight - height >> 1;
                                                }
                                                view.setBounds(left, top, width, height);
                                                view.select(0);
                                                ((MenuView[]) os[4])[screenId] = view;
                                                if (links.size() > 0) {
                                                    // The key/action pairs are flattened into one short
                                                    // array, key first.
                                                    short[] pairs = new short[links.size()];
                                                    for (int k = 0; k < links.size(); k++) {
                                                        pairs[k] = (short) ((Integer) links.elementAt(k)).intValue();
                                                    }
                                                    ((short[][]) os[5])[screenId] = pairs;
                                                }
                                            }
                                        }
                                        ((int[]) os[14])[8] = ((int[]) os[14])[8] + 1;
                                        elapsed = (int) (System.currentTimeMillis() - start);
                                    } while (((int[]) os[14])[8] < ((int[]) os[14])[7] && elapsed < 50);
                                }
                                // One slice done; loading resumes on a later tick.
                                break update;
                            }
                            // Main steps finished: if sprites are still queued, they run as a
                            // second phase with its own counter. When that phase ends the flag is
                            // still set, so this check is skipped and the load completes.
                            if (!((boolean[]) os[16])[2]) {
                                ((int[]) os[14])[7] = Sprite.getPendingCount();
                                if (((int[]) os[14])[7] > 0) {
                                    ((int[]) os[14])[8] = 0;
                                    ((boolean[]) os[16])[2] = true;
                                    break update;
                                }
                            }
                            // Loading complete: stopMusic with false does nothing, the bar counter
                            // is left at 95, the platform is told loading ended, and the timer is
                            // reset so the load time is not passed on as one large delta.
                            stopMusic((Object[]) os[15], false);
                            ((short[]) os[3])[0] = 95;
                            Platform.endLoading();
                            busy = false;
                            resetTimer();
                        }
                        // The requested screen becomes current and the request is cleared.
                        int previous = ((int[]) os[14])[0];
                        ((int[]) os[14])[0] = ((int[]) os[14])[1];
                        ((int[]) os[14])[1] = -1;
                        int depth = ((int[]) os[14])[6];
                        // If the new screen is already on the back stack, the stack is cut back to
                        // it, dropping it and everything above. Example: stack 0, 4, 10 at depth
                        // 3; arriving at 4 sets depth 1.
                        while (--depth >= 0) {
                            if (((short[]) os[12])[depth] == ((int[]) os[14])[0]) {
                                ((int[]) os[14])[6] = depth;
                                break;
                            }
                        }
                        int current = ((int[]) os[14])[0];
                        MenuView.resetInput();
                        // Menu screens become the current view; the saved selection comes back
                        // unless the move went forward, and setupScreen phases 2 and 3 wrap
                        // activation.
                        if (current < ((int[]) os[14])[2]) {
                            os[17] = ((MenuView[]) os[4])[current];
                            if (((boolean[]) os[16])[0]) {
                                ((MenuView) os[17]).select(0);
                            } else {
                                ((MenuView) os[17]).select(((byte[]) os[2])[((int[]) os[14])[0]] & 0xff);
                            }
                            setupScreen((Object[]) os[15], current, (MenuView) os[17], 2);
                            ((MenuView) os[17]).activate();
                            setupScreen((Object[]) os[15], current, (MenuView) os[17], 3);
                            ((boolean[]) os[16])[1] = isStackable(current);
                        } else if (current < ((int[]) os[14])[2] + ((int[]) os[14])[4]) {
                            if (((short[][]) os[6])[current - ((int[]) os[14])[3]] == null) {
                                readSelection(os, current);
                            }
                            os[10] = ((short[][]) os[6])[current - ((int[]) os[14])[3]];
                            ((boolean[]) os[16])[1] = isStackable(current);
                        } else {
                            if (((short[][]) os[7])[current - ((int[]) os[14])[5]] == null) {
                                readSwitch(os, current);
                            }
                            os[11] = ((short[][]) os[7])[current - ((int[]) os[14])[5]];
                            ((boolean[]) os[16])[1] = false;
                        }
                        Object[] menu = (Object[]) os[15];
                        int screenId = ((int[]) os[14])[0];
                        MenuView view = (MenuView) os[17];
                        // Arriving at screen 0 from screen 4 or 20 saves settings; screen 17 gets
                        // a 5000 ms timer that updateScreen counts down.
                        switch (screenId) {
                            case 0:
                                if (previous != 4 && previous != 20) {
                                    break;
                                }
                                saveSettings(menu);
                                break;
                            case 17:
                                ((int[]) menu[6])[0] = 5000;
                                break;
                            default:
                                break;
                        }
                        // The one-shot skip flag, set after the promotion screen opens a link,
                        // leaves the music unchanged for this arrival.
                        if (((boolean[]) menu[17])[1]) {
                            ((boolean[]) menu[17])[1] = false;
                        } else {
                            // Music by screen: -1 stops the sound, and a track equal to the one
                            // recorded as playing is not restarted. Screen 24 picks a track by
                            // game mode and stays silent when no mode exists.
                            int music = -1;
                            switch (screenId) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 5:
                                case 13:
                                case 14:
                                case 17:
                                case 18:
                                    music = 65548;
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 16:
                                    music = -1;
                                    break;
                                case 19:
                                case 20:
                                case 21:
                                case 22:
                                case 23:
                                case 25:
                                case 26:
                                case 27:
                                case 28:
                                    music = -1;
                                    break;
                                case 24: {
                                    Object[] game = (Object[]) menu[1];
                                    if (game[0] != null && game[0] instanceof ClassicMode) {
                                        music = 131072;
                                        break;
                                    }
                                    if (isChallengeMode((Object[]) menu[1])) {
                                        music = 131073;
                                    }
                                    break;
                                }
                                case 29:
                                    music = 65550;
                                    break;
                                case 30:
                                    music = 65549;
                                    break;
                                case 31:
                                case 32:
                                case 33:
                                case 34:
                                case 35:
                                case 36:
                                    music = -1;
                                    break;
                                default:
                                    music = -1;
                                    break;
                            }
                            if (music == -1) {
                                Platform.stopSound();
                            } else if (music != ((int[]) menu[6])[2]) {
                                Platform.playSound(music, -1);
                            }
                            ((int[]) menu[6])[2] = music;
                        }
                        // Actions read the current view from slot 7; slot 6 entry 1 records the
                        // arrived screen, which render checks for screen 10.
                        menu[7] = view;
                        ((int[]) menu[6])[1] = screenId;
                        // A switch screen picks the first of its two actions when its condition
                        // holds and the second otherwise; the chosen action normally requests
                        // another screen, and the loop then transitions again.
                        if (os[11] != null) {
                            boolean condition;
                            switch (((int[]) os[14])[0]) {
                                case 31:
                                    // Screen 31 holds when no language has been chosen.
                                    condition = ((int[]) menu[6])[3] == -1;
                                    break;
                                case 32:
                                    condition = ((OptionsDialog) menu[11]).selectOption(2);
                                    break;
                                case 33:
                                    condition = true;
                                    break;
                                case 34:
                                    condition = setScoreMode((Object[]) menu[2], 2);
                                    break;
                                case 35:
                                    condition = ((OptionsDialog) menu[11]).selectOption(3);
                                    break;
                                case 36:
                                    condition = ((OptionsDialog) menu[11]).selectOption(5);
                                    break;
                                case 37:
                                    // Screen 37 holds when Stats reports a next unlock.
                                    condition = Stats.getInstance().getNextUnlock() != -1;
                                    break;
                                case 38: {
                                    // Screen 38 holds when the finished game was won and
                                    // BonusScreen.unlock accepts its level code.
                                    Object[] game = (Object[]) menu[1];
                                    boolean won;
                                    if (game[0] != null) {
                                        if (game[0] instanceof ClassicMode) {
                                            won = ((ClassicMode) game[0]).hasWon();
                                        } else if (game[0] instanceof ChallengeMode
                                            && ((ChallengeMode) game[0]).getResult() == 1) {
                                            won = true;
                                        } else {
                                            won = false;
                                        }
                                    } else {
                                        won = false;
                                    }
                                    condition = won
                                        ? ((BonusScreen) menu[16]).unlock(getLevelCode((Object[]) menu[1])) : false;
                                    break;
                                }
                                case 39:
                                    // Screen 39 holds only the first time: it unlocks with -1 and
                                    // marks the intro as shown.
                                    if (!BonusScreen.introShown) {
                                        BonusScreen.introShown = true;
                                        ((BonusScreen) menu[16]).unlock(-1);
                                        condition = true;
                                        break;
                                    }
                                    condition = false;
                                    break;
                                case 40:
                                    condition = ((BonusScreen) menu[16]).isAvailable();
                                    break;
                                case 41:
                                case 42:
                                    condition = false;
                                    break;
                                default:
                                    condition = false;
                                    break;
                            }
                            if (condition) {
                                handleAction(os, ((short[]) os[11])[0]);
                                // continue re-tests the loop condition at once; without a new
                                // request the loop ends.
                                continue;
                            }
                            handleAction(os, ((short[]) os[11])[1]);
                        }
                    }
                    // Reached when a transition completes without loading; the reset keeps the
                    // building time out of the next delta.
                    resetTimer();
                } else {
                    // No transition pending: the screen hook runs first and its result is
                    // dispatched, -1 meaning nothing to do.
                    handleAction(os, updateScreen((Object[]) os[15], ((int[]) os[14])[0], delta));
                    if (os[17] != null) {
                        // The selection is saved every tick so a return to this screen restores
                        // it.
                        int[] result = ((MenuView) os[17]).update(delta);
                        ((byte[]) os[2])[((int[]) os[14])[0]] = (byte) ((MenuView) os[17]).getSelectedIndex();
                        if (result != null) {
                            // Result kind 1 is an item action; kind 0 is a key, looked up in the
                            // soft-key pairs, where every matching pair fires. An unmatched key
                            // whose game action is 2 acts as back (-3).
                            if (result[0] == 1) {
                                handleAction(os, result[1]);
                            } else if (result[0] == 0) {
                                boolean handled = false;
                                short[] pairs;
                                if ((pairs = ((short[][]) os[5])[((int[]) os[14])[0]]) != null) {
                                    int k = 0;
                                    while (k < pairs.length) {
                                        short key = pairs[k++];
                                        short target = pairs[k++];
                                        if (key == result[1]) {
                                            handleAction(os, target);
                                            handled = true;
                                        }
                                    }
                                }
                                if (!handled) {
                                    if (Platform.getGameAction(result[1]) == 2) {
                                        handleAction(os, -3);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Once -1, progressPercent stays -1; otherwise it tracks done * 100 / total while
            // busy. Example: 3 of 12 steps gives 25, which render draws as 50 + 12 = 62.
            if (progressPercent != -1) {
                progressPercent = busy
                    ? ((int[]) currentScene[14])[8] * 100 / ((int[]) currentScene[14])[7] : -1;
            }
        }
    }

    /**
     * Reads the image table and registers each image with the platform.
     *
     * @see Platform
     */
    private void loadTextures() {
        // Returns at once when the table is registered; changeLanguage clears the flag to force a
        // reload.
        if (assetsLoaded) {
            return;
        }
        // Table: a count byte, then ten bytes per entry: id byte, big-endian order int, big-endian
        // texture id int, flags byte.
        byte[] data = Platform.loadData(917505);
        int count = data[0];
        int pos = 1;
        for (; count > 0; count--) {
            byte id = data[pos++];
            int order = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                | data[pos++] & 0xff;
            int textureId = (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8
                | data[pos++] & 0xff;
            byte flags = data[pos++];
            Image image = null;
            // Texture id -1 registers a null image; otherwise an image already cached by Sprite is
            // used before asking the platform.
            if (textureId != -1 && (image = Sprite.getCachedImage(textureId)) == null) {
                image = Platform.getImage(textureId);
            }
            Platform.registerImage(id, order, image, flags);
        }
        assetsLoaded = true;
    }

    /**
     * Draws, in priority order: the start-up bar, the generic bar while progressPercent is not -1,
     * the loading screen while busy, then the current screen's own painting with any current menu
     * view drawn over it.
     */
    public final void render(Graphics graphics) {
        if (stepping) {
            // Start-up fills the first half of the bar: step 3 of 6 draws 25 percent, and the
            // later bar continues from 50.
            drawProgress(graphics, stepIndex * 50 / stepCount);
            return;
        }
        if (currentScene != null) {
            if (progressPercent != -1) {
                drawProgress(graphics, 50 + progressPercent / 2);
                return;
            }
            Object[] os = currentScene;
            if (busy) {
                // The bar counter advances 5 per frame and wraps to 0 after reaching 100, so the
                // bar sweeps repeatedly while loading.
                if (((short[]) os[3])[0] < 100) {
                    ((short[]) os[3])[0] = (short) (((short[]) os[3])[0] + 5);
                } else {
                    ((short[]) os[3])[0] = 0;
                }
                Object[] menu = (Object[]) os[15];
                short percent = ((short[]) os[3])[0];
                byte type = ((byte[]) os[1])[((int[]) os[14])[1]];
                int width = Platform.getWidth();
                int height = Platform.getHeight();
                // Kinds 2 and 6 keep the menu background behind the bar; others clear the screen.
                if (type != 6 && type != 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, width, height);
                } else {
                    MenuView.paintBackground(graphics);
                }
                // Bar geometry: half the width, at least 10 high, centred, 90 percent of the way
                // down the free height. Example: 240 by 320 gives a 120 by 10 bar at x 60, y 279,
                // with a fill of 116 * percent / 100.
                int barWidth = width >> 1;
                int barHeight = Math.max(height >> 6, 10);
                int barX = width - barWidth >> 1;
                int barY = (height - barHeight) * 9 / 10;
                int fill = (barWidth - 4) * percent / 100;
                // Unless the last arrived screen is 10, a kind 2 load draws an animation chosen
                // once per load: from a start derived from Util.random it steps to the next pair
                // in GameData.loadingArt whose second value does not exceed the selected level.
                // Other loads drop the animation.
                if (((int[]) menu[6])[1] != 10) {
                    if (type == 2) {
                        if (menu[0] == null) {
                            int art;
                            for (art = Util.random() % GameData.loadingArt.length / 2;
                                GameData.loadingArt[(art << 1) + 1] > ((Progress) menu[4]).getSelectedLevel();
                                art = (art + 1) % (GameData.loadingArt.length / 2)) {
                            }
                            // The animation takes 80 percent of the screen each way and is centred
                            // vertically in the space above the bar.
                            int animWidth = (Platform.getWidth() << 3) / 10;
                            int animHeight = (Platform.getHeight() << 3) / 10;
                            menu[0] = new LoadingAnimation(animWidth, animHeight, barY - animHeight >> 1,
                                GameData.loadingArt[art << 1]);
                            ((LoadingAnimation) menu[0]).setSpeed(2);
                        }
                        ((LoadingAnimation) menu[0]).paint(graphics);
                    } else {
                        menu[0] = null;
                    }
                }
                String[] strings;
                // Text from menu slot 12 is wrapped; several lines stack upwards so the last ends
                // 5 pixels above the bar. Example: three lines with line height 12 start 32 pixels
                // higher.
                if ((strings = MenuView.wrapText((String) menu[12], fonts, width)).length == 1) {
                    MenuView.drawText(fonts, graphics, strings[0], width >> 1, barY - 5,
                        Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    int lineY = barY - 5 - (strings.length - 1) * (MenuView.getLineHeight(fonts) + 4);
                    for (int n = 0; n < strings.length; n++) {
                        MenuView.drawText(fonts, graphics, strings[n], width >> 1, lineY,
                            Graphics.HCENTER | Graphics.BOTTOM);
                        lineY += 4 + MenuView.getLineHeight(fonts);
                    }
                }
                // Two outlines, then a fill inset by 2 pixels.
                graphics.setColor(16777215);
                graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                graphics.drawRect(barX - 1, barY - 1, barWidth + 1, barHeight + 1);
                Util.fillBar(graphics, barX + 2, barY + 2, fill, barHeight - 4, 16776960, 2);
                return;
            }
            Object[] menu = (Object[]) os[15];
            // Screen-specific painting; a current menu view is drawn afterwards, over it.
            switch (((int[]) os[14])[0]) {
                case 16:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                    ((Sprite) menu[3]).draw(graphics, Platform.getWidth() >> 1, Platform.getHeight() >> 1);
                    break;
                case 17:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                    graphics.drawImage((Image) menu[14], Platform.getWidth() >> 1, Platform.getHeight() >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 18:
                case 25: {
                    Object[] scores = (Object[]) menu[2];
                    if (scores[2] != null) {
                        ((MenuView) scores[2]).paintAt(graphics, 0, 0);
                    }
                    break;
                }
                case 20: {
                    // A negative shownIndex selects the error view (-1) or the no-link view (-2)
                    // instead of a page.
                    if (PromoScreen.shownIndex < 0) {
                        if (PromoScreen.shownIndex == -1) {
                            PromoScreen.errorView.paintAt(graphics, 0, 0);
                        }
                        if (PromoScreen.shownIndex == -2) {
                            PromoScreen.noLinkView.paintAt(graphics, 0, 0);
                        }
                        break;
                    }
                    if (PromoScreen.current != null) {
                        int offset = 0;
                        // With several pages the page is shifted by the arrow width plus 5, and
                        // the arrows bob by elapsed / 120 % 5 pixels. Example: 360 ms gives 3.
                        if (PromoScreen.pageCount > 1) {
                            offset = PromoScreen.rightArrow.getWidth() + 5;
                        }
                        PromoScreen.current.paintAt(graphics, offset, 0);
                        if (PromoScreen.shownIndex > -1 && PromoScreen.pageCount > 1) {
                            int bounce = PromoScreen.elapsed / 120 % 5;
                            graphics.drawImage(PromoScreen.leftArrow, 5 - bounce, Platform.getHeight() / 2,
                                Graphics.VCENTER | Graphics.LEFT);
                            graphics.drawImage(PromoScreen.rightArrow, Platform.getWidth() - 5 + bounce,
                                Platform.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                        }
                    }
                    break;
                }
                case 21:
                case 22:
                case 23:
                case 26:
                case 27: {
                    OptionsDialog dialog = (OptionsDialog) menu[11];
                    if (dialog.visible && dialog.view != null) {
                        dialog.view.paintAt(graphics, 0, 0);
                    }
                    break;
                }
                case 24: {
                    Object[] game = (Object[]) menu[1];
                    if (game[0] != null) {
                        ((GameMode) game[0]).paint(graphics);
                    }
                    break;
                }
                case 29:
                    ((Progress) menu[4]).paint(graphics);
                    break;
                case 30:
                    ((BonusScreen) menu[16]).paint(graphics);
                    break;
                default:
                    break;
            }
            // A current menu view clears the screen and paints over anything drawn above; on
            // screen 0 the cheat popup in slot 8 goes on top.
            if (os[17] != null && ((int[]) os[14])[0] != -1) {
                Object[] context = (Object[]) os[15];
                int screenId = ((int[]) os[14])[0];
                MenuView view = (MenuView) os[17];
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
                view.paint(graphics);
                if (screenId == 0 && context[8] != null) {
                    ((MenuView) context[8]).paint(graphics);
                }
            }
        }
    }

    /**
     * Ignored while loading or during start-up. The current view handles the key first, so
     * screen-specific code below reads the view's updated state.
     */
    public final void onKey(int keyCode, int type) {
        if (busy) {
            return;
        }
        if (stepping) {
            return;
        }
        if (currentScene != null) {
            Object[] object = currentScene;
            if (!busy && ((int[]) object[14])[11] < 0) {
                if (object[17] != null) {
                    ((MenuView) object[17]).handleKey(keyCode, type);
                }
                if (object[15] != null) {
                    Object[] menu = (Object[]) object[15];
                    int screenId = ((int[]) object[14])[0];
                    int key = Platform.getKeyNumber(keyCode);
                    // confirm is a type 0 event on KEY_NUM5 or a type 3 event whose game action is
                    // 0.
                    boolean confirm = type == 0 && key == Canvas.KEY_NUM5
                        || type == 3 && Platform.getGameAction(keyCode) == 0;
                    switch (screenId) {
                        case 0:
                            // On screen 0, with platform config 16 set, the last five key numbers
                            // are kept in a ring and compared, oldest first, with keyCodes.
                            // Example: the eighth key (count 7) writes slot 2, and slots 3, 4, 0,
                            // 1, 2 are compared in order.
                            if (type == 0 && Platform.getConfig(16) != null) {
                                if (menu[5] == null) {
                                    menu[5] = new int[keyCodes.length];
                                }
                                ((int[]) menu[5])[((int[]) menu[6])[4] % keyCodes.length] = key;
                                boolean mismatch = false;
                                for (int n = 0; n < keyCodes.length && !mismatch; n++) {
                                    if (((int[]) menu[5])[(((int[]) menu[6])[4] + n + 1) % keyCodes.length]
                                        != keyCodes[n]) {
                                        mismatch = true;
                                    }
                                }
                                if (!mismatch) {
                                    // A match shows a popup for 2000 ms, three quarters of the
                                    // screen above the soft keys and centred; updateScreen
                                    // disposes it when the timer runs out.
                                    cheatUnlocked = true;
                                    int popupWidth = Platform.getWidth() - (Platform.getWidth() >> 2);
                                    int popupHeight = Platform.getHeight() - (Platform.getHeight() >> 2)
                                        - Platform.getSoftkeyHeight();
                                    int popupX = Platform.getWidth() - popupWidth >> 1;
                                    int popupY = Platform.getHeight() - popupHeight >> 1;
                                    ((int[]) menu[6])[5] = 2000;
                                    menu[8] = new MenuView();
                                    ((MenuView) menu[8]).setLayout(1, 1, 3);
                                    ((MenuView) menu[8]).addImageItem(0, 1, Platform.getText(17), null, -1);
                                    ((MenuView) menu[8]).setSoftkey(1, 0);
                                    ((MenuView) menu[8]).setStyle(4);
                                    ((MenuView) menu[8]).setBounds(popupX, popupY, popupWidth, popupHeight);
                                }
                                ((int[]) menu[6])[4] = ((int[]) menu[6])[4] + 1;
                            }
                            break;
                        case 8:
                            // Screen 8 previews the highlighted language as the selection moves;
                            // the view already handled this key, so its selected index is current.
                            if (type == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                                int selected = ((MenuView) menu[9]).getSelectedIndex();
                                Platform.applyLanguage(Platform.getLanguages()[selected][1]);
                                return;
                            }
                            break;
                        case 16:
                        case 17:
                            // Zeroing the timer makes updateScreen leave screen 16 or 17 on the
                            // next tick with a positive delta.
                            if (confirm) {
                                ((int[]) menu[6])[0] = 0;
                                return;
                            }
                            break;
                        case 18:
                        // Score screens pass keys only to the score view shown.
                        case 25: {
                            Object[] scores;
                            if ((scores = (Object[]) menu[2])[2] != null) {
                                ((MenuView) scores[2]).handleKey(keyCode, type);
                            }
                            return;
                        }
                        case 19:
                            return;
                        case 20: {
                            if (PromoScreen.current != null) {
                                if (PromoScreen.pages != null) {
                                    int pressed = 0;
                                    if (type == 0) {
                                        pressed = Platform.getKeyNumber(keyCode);
                                    }
                                    // KEY_NUM4 and KEY_NUM6 step through the pages with wraparound
                                    // while a page is shown; updateScreen switches to it on its
                                    // next tick. Example: with three pages, stepping back from 0
                                    // gives 2.
                                    if (PromoScreen.shownIndex >= 0) {
                                        if (pressed == Canvas.KEY_NUM4) {
                                            if (--PromoScreen.selectedIndex < 0) {
                                                PromoScreen.selectedIndex = PromoScreen.pages.length - 1;
                                            }
                                        } else if (pressed == Canvas.KEY_NUM6
                                            && ++PromoScreen.selectedIndex > PromoScreen.pages.length - 1) {
                                            PromoScreen.selectedIndex = 0;
                                        }
                                    }
                                }
                                PromoScreen.current.handleKey(keyCode, type);
                            }
                            return;
                        }
                        case 21:
                        case 22:
                        case 23:
                        case 26:
                        case 27: {
                            OptionsDialog dialog;
                            // Options screens forward keys only while the dialog is visible and
                            // not closing.
                            if ((dialog = (OptionsDialog) menu[11]).visible && !dialog.closing) {
                                if (dialog.view != null) {
                                    dialog.view.handleKey(keyCode, type);
                                }
                                return;
                            }
                            return;
                        }
                        case 24: {
                            Object[] game = (Object[]) menu[1];
                            // Screen 24 ignores type 2 events. A key the game consumed resets the
                            // game's input, and each type 3 event stores its key code for
                            // updateGame, which treats code 9 as result 1.
                            if (type != 2) {
                                if (game[0] != null && ((GameMode) game[0]).handleKey(keyCode, type)) {
                                    ((GameMode) game[0]).resetInput();
                                }
                                if (type == 3) {
                                    ((int[]) game[1])[0] = keyCode;
                                }
                            }
                            return;
                        }
                        case 29:
                            ((Progress) menu[4]).handleKey(keyCode, type);
                            return;
                        case 30:
                            ((BonusScreen) menu[16]).handleKey(keyCode, type);
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Command 1 sets a flag that makes updateScreen return action 5 on screen 24, and forgets the
     * playing track so music restarts on the next arrival. Command 5 sets a flag that makes
     * updateScreen return action 0. The timer reset keeps the interruption out of the next delta.
     */
    public final void onCommand(int command) {
        if (stepping) {
            return;
        }
        if (currentScene != null) {
            if (command == 1) {
                Object[] menu = (Object[]) currentScene[15];
                ((boolean[]) menu[17])[0] = true;
                ((int[]) menu[6])[2] = -1;
            } else if (command == 5) {
                ((boolean[]) ((Object[]) currentScene[15])[17])[5] = true;
            }
        }
        resetTimer();
    }

    /**
     * One table named by text 50, so initHighScores sets a table count of 1 and the table list
     * page is never created.
     */
    public final String[][] getScoreTables() {
        return new String[][] {{Platform.getText(50)}};
    }

    /**
     * Scores are shown as plain decimal numbers.
     */
    public final String formatScore(int score) {
        return "" + score;
    }

    /**
     * After start-up, every built menu view is disposed, and unless game screen 24 is current the
     * current screen is requested again with current set to -1, so the next tick rebuilds it in
     * the new language. During start-up only the language and image table are reloaded, because
     * the scene field is assigned only at the end of step 3.
     */
    private void changeLanguage(int language) {
        if (loading) {
            int n = ((int[]) scene[14])[2];
            while (--n >= 0) {
                releaseScreen(scene, n);
            }
            if (((int[]) scene[14])[0] != 24) {
                if (((int[]) scene[14])[1] == -1) {
                    ((int[]) scene[14])[1] = ((int[]) scene[14])[0];
                }
                ((int[]) scene[14])[0] = -1;
                busy = false;
            }
        }
        // Clearing assetsLoaded forces loadTextures to re-read the image table for the new
        // language.
        Platform.loadLanguage(language);
        assetsLoaded = false;
        loadTextures();
    }

    /**
     * Start-up bar: half the width and 8/208 of the height, at least 5, centred. Example: 176 by
     * 208 gives an 88 by 8 bar at 44, 100.
     */
    private static void drawProgress(Graphics graphics, int percent) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
        int barWidth = Platform.getWidth() * 88 / 176;
        int barHeight = (Platform.getHeight() << 3) / 208;
        if (barHeight < 5) {
            barHeight = 5;
        }
        int barX = Platform.getWidth() - barWidth >> 1;
        int barY = Platform.getHeight() - barHeight >> 1;
        int fill = (barWidth - 4) * percent / 100;
        graphics.setColor(0);
        graphics.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        graphics.fillRect(barX + 2, barY + 2, fill, barHeight - 4);
    }

    /**
     * Builds the shared menu context.
     */
    private static void initMenu(Object[] scene, DCPizza owner, Object[] main, Object[] over, Object[] disabled) {
        // Slot 6 is integer state: 0 timer for screens 16 and 17 (3000 ms at first), 1 last
        // arrived screen, 2 playing track or -1, 3 chosen language or -1, 4 cheat key count, 5
        // cheat popup timer. Slot 17 flags: 0 and 5 command flags, 1 music skip, 2 promotion
        // visited, 3 links configured, 4 options state, 6 keep game.
        scene[6] = new int[6];
        scene[17] = new boolean[7];
        ((int[]) scene[6])[0] = 3000;
        ((int[]) scene[6])[2] = -1;
        ((int[]) scene[6])[3] = -1;
        ((boolean[]) scene[17])[2] = false;
        ((boolean[]) scene[17])[4] = false;
        scene[15] = owner;
        // Game context: slot 0 the game mode; slot 1 integer state (pending key, mode, requested
        // mode, world, level, level and stage for loading, challenge flag); slot 2 a flag asking
        // updateGame to apply the mode.
        Object[] game = new Object[3];
        game[1] = new int[8];
        game[2] = new boolean[1];
        ((int[]) game[1])[0] = -1;
        messages = new Vector(10);
        scene[1] = game;
        try {
            // Slot 13 receives a font table with no image, built from a system font, which
            // setupScreen gives to language screens 7 and 8.
            Object[] object = new Object[10];
            MenuView.createFont(object, null, null,
                Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            scene[13] = object;
        } catch (IOException eio) {
        }
        // These tables come from start-up step 1, which has already run.
        fonts = main;
        iconFonts = disabled;
        scene[16] = new BonusScreen();
        ((boolean[]) scene[17])[3] = Platform.getConfig(5) != null;
        scene[2] = Platform.createScoreScene();
        scene[11] = Platform.createOptionsDialog();
        ((boolean[]) scene[17])[4] = ((OptionsDialog) scene[11]).visible;
        byte[] gameData;
        if ((gameData = Platform.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bstream = new ByteArrayInputStream(gameData);
                new DataInputStream(bstream).read();
            } catch (IOException ioe) {
            }
        }
        ((int[]) scene[6])[2] = -1;
        // Language: config 7 takes the platform's current language, a single language is index 0,
        // otherwise none is chosen (-1). A saved settings record overrides this and applies its
        // language at once; its bytes are 0 language, 1 volume, 3 promotion visited.
        if (Platform.getConfig(7) != null) {
            ((int[]) scene[6])[3] = Platform.getLanguage();
        } else if (Platform.getLanguages().length == 1) {
            ((int[]) scene[6])[3] = 0;
        }
        byte[] settings;
        if ((settings = Platform.loadRecord("settings")) != null) {
            ((int[]) scene[6])[3] = settings[0];
            ((DCPizza) scene[15]).changeLanguage(((int[]) scene[6])[3]);
            Platform.setVolume(settings[1]);
            boolean promoVisited = settings[3] == 1;
            ((boolean[]) scene[17])[2] = promoVisited;
        }
        // Texts are loaded after the language is applied, so they come in that language.
        loadTexts(scene);
        scene[4] = new Progress();
        ((boolean[]) scene[17])[6] = false;
        // Creates the Stats instance and fetches its three icons up front.
        Stats.getInstance();
        Stats.getProgressIcon();
        Stats.getDoneIcon();
        Stats.getOpenIcon();
    }

    /**
     * Menu slot 12 receives the text drawn above the loading bar.
     */
    private static void loadTexts(Object[] v) {
        v[12] = Platform.getText(57);
        titleText = Platform.getText(271);
    }

    /**
     * Per-screen hook run each tick when no transition is pending. Returns an action for
     * handleAction: -1 none, -2 follow the current selection record, -3 back, or an action index.
     * Command flags come first: command 5 returns action 0 on any screen, while command 1 returns
     * action 5 only on screen 24 and is otherwise just cleared.
     */
    private static int updateScreen(Object[] v, int idx, int tick) {
        if (((boolean[]) v[17])[5]) {
            ((boolean[]) v[17])[5] = false;
            return 0;
        }
        if (((boolean[]) v[17])[0]) {
            ((boolean[]) v[17])[0] = false;
            if (idx == 24) {
                return 5;
            }
        }
        switch (idx) {
            case 16:
            case 17: {
                ((int[]) v[6])[0] -= tick;
                if (((int[]) v[6])[0] < 0) {
                    return -2;
                }
                break;
            }
            // Score screen 18 goes back once the score views finish.
            case 18:
                if (updateScores((Object[]) v[2], tick) != 0) {
                    return -3;
                }
                break;
            // Promotion: selectedIndex chooses a page (0 up), the error view (-1) or the no-link
            // view (-2). When it differs from the shown view, the new one is activated this tick
            // and updated from the next. Without links the screen closes at once.
            case 20: {
                GameLiveView.repaintNeeded = true;
                int result = 0;
                PromoScreen.elapsed += tick;
                int outcome;
                if (PromoScreen.links.length == 0) {
                    outcome = 2;
                } else {
                    MenuView view = null;
                    if (PromoScreen.selectedIndex >= 0) {
                        view = PromoScreen.pages[PromoScreen.selectedIndex];
                    } else if (PromoScreen.selectedIndex == -1) {
                        view = PromoScreen.errorView;
                    } else if (PromoScreen.selectedIndex == -2) {
                        view = PromoScreen.noLinkView;
                    }
                    if (PromoScreen.current != null && PromoScreen.current == view) {
                        int[] event;
                        if ((event = PromoScreen.current.update(tick)) != null) {
                            // An event on the no-link view returns to the last page; on the error
                            // view it closes the screen.
                            if (PromoScreen.shownIndex < 0) {
                                if (PromoScreen.shownIndex == -2) {
                                    PromoScreen.selectedIndex = PromoScreen.lastIndex;
                                } else {
                                    result = 2;
                                }
                            } else if (event[1] == PromoScreen.confirmCode) {
                                if ((PromoScreen.url = PromoScreen.links[PromoScreen.shownIndex]).equals("nolink")) {
                                    PromoScreen.lastIndex = PromoScreen.shownIndex;
                                    PromoScreen.selectedIndex = -2;
                                } else {
                                    boolean opened = GameLiveView.openUrl(PromoScreen.url);
                                    if (opened) {
                                        result = 1;
                                    } else {
                                        PromoScreen.selectedIndex = -1;
                                    }
                                }
                            } else {
                                result = 2;
                            }
                        }
                    } else {
                        PromoScreen.shownIndex = PromoScreen.selectedIndex;
                        PromoScreen.current = view;
                        view.activate();
                    }
                    // Closing resets the indices and drops every promotion view and arrow.
                    if (result != 0) {
                        PromoScreen.shownIndex = 0;
                        PromoScreen.selectedIndex = 0;
                        Platform.collectGarbage();
                        PromoScreen.current = null;
                        PromoScreen.pages = null;
                        PromoScreen.errorView = null;
                        PromoScreen.noLinkView = null;
                        PromoScreen.leftArrow = null;
                        PromoScreen.rightArrow = null;
                    }
                    outcome = result;
                }
                // Both outcomes go back; outcome 1 also skips the music change on arrival.
                if (outcome != 0) {
                    if (outcome == 1) {
                        ((boolean[]) v[17])[1] = true;
                    }
                    return -3;
                }
                break;
            }
            case 21:
            case 22:
            case 23:
            case 26:
            case 27: {
                int ev;
                // A finished dialog records whether it ended with event 4; screen 23 goes back and
                // the others follow their selection record.
                if ((ev = ((OptionsDialog) v[11]).update(tick)) != 0) {
                    ((boolean[]) v[17])[4] = ev == 4;
                    if (idx == 23) {
                        return -3;
                    }
                    return -2;
                }
                break;
            }
            case 24: {
                ((boolean[]) v[17])[6] = false;
                int result;
                // Game results: 1 saves stats and returns action 5; 101 records the result and may
                // rank the score, then returns 7; 102 returns 8; 4 returns 4. Any other result
                // adds the tick to the play time, and also to the score time in the challenge
                // game.
                if ((result = updateGame((Object[]) v[1], tick)) == 1) {
                    saveStats(v);
                    return 5;
                }
                if (result == 101) {
                    Object[] game = (Object[]) v[1];
                    ((Progress) v[4]).setResult(game[0] != null ? ((GameMode) game[0]).getResult() : 0);
                    saveStats(v);
                    // Scores from a cheat session are not ranked. A score above the fifth row is
                    // inserted by shifting lower rows down while rank counts down from 6. Example:
                    // rows 900, 700, 500, 300, 100 and score 600: three rows shift, 600 is written
                    // at index 2 and place 3 is recorded; otherwise the place is -1.
                    if (!cheatUnlocked) {
                        int[] entry = {((Progress) v[4]).getScore()};
                        hiscoreMeta[2] = 0;
                        int rank = 6;
                        int place;
                        if (entry[0] > hiscores[0][4][0]) {
                            for (int k = 4; k >= 0; k--) {
                                if (entry[0] > hiscores[0][k][0]) {
                                    hiscores[0][k + 1] = hiscores[0][k];
                                    rank--;
                                    if (k == 0) {
                                        hiscores[0][k] = entry;
                                        break;
                                    }
                                }
                                if (entry[0] <= hiscores[0][k][0]) {
                                    hiscores[0][k + 1] = entry;
                                    break;
                                }
                            }
                            saveHighScores();
                            place = rank;
                        } else {
                            place = -1;
                        }
                        hiscoreMeta[4] = place;
                    }
                    return 7;
                }
                if (result == 102) {
                    saveStats(v);
                    return 8;
                }
                if (result == 4) {
                    saveStats(v);
                    return 4;
                }
                if (isChallengeMode((Object[]) v[1])) {
                    ((Progress) v[4]).setScoreTime(((Progress) v[4]).getScoreTime() + tick);
                }
                ((Progress) v[4]).setPlayTime(((Progress) v[4]).getPlayTime() + tick);
                break;
            }
            case 25:
            case 28:
                if (updateScores((Object[]) v[2], tick) != 0) {
                    return -2;
                }
                break;
            // The level selection marks the challenge game by adding 1000; it is split back into
            // level and flag here for loading. Example: 1003 gives level 3 with flag 1.
            case 29: {
                int result = ((Progress) v[4]).update(tick);
                int level;
                if ((level = ((Progress) v[4]).getSelectedLevel()) >= 1000) {
                    level -= 1000;
                    ((int[]) ((Object[]) v[1])[1])[7] = 1;
                } else {
                    ((int[]) ((Object[]) v[1])[1])[7] = 0;
                }
                Object[] game = (Object[]) v[1];
                int stage = ((Progress) v[4]).getSelectedStage();
                ((int[]) game[1])[5] = level;
                ((int[]) game[1])[6] = stage;
                return result;
            }
            case 30:
                return ((BonusScreen) v[16]).update(tick);
            default:
                break;
        }
        // The cheat popup timer counts down on screens that fall through the switch, and the popup
        // is disposed when it expires.
        if (((int[]) v[6])[5] > 0) {
            ((int[]) v[6])[5] -= tick;
            if (((int[]) v[6])[5] <= 0) {
                if (v[8] != null) {
                    ((MenuView) v[8]).dispose();
                    v[8] = null;
                }
            }
        }
        return -1;
    }

    /**
     * Copies Progress counters into Stats slots, with times converted from milliseconds to
     * seconds; goal slots are only ever set to 1 here.
     */
    private static void saveStats(Object[] seq) {
        Stats.getInstance().set(19, ((Progress) seq[4]).getGamesPlayed());
        Stats.getInstance().set(20, ((Progress) seq[4]).getPlayTime() / 1000);
        Stats.getInstance().set(21, ((Progress) seq[4]).getScoreTime() / 1000);
        if (((Progress) seq[4]).isGoalOneReached()) {
            Stats.getInstance().set(25, 1);
        }
        if (((Progress) seq[4]).isGoalTwoReached()) {
            Stats.getInstance().set(26, 1);
        }
        if (((Progress) seq[4]).isGoalThreeReached()) {
            Stats.getInstance().set(27, 1);
        }
    }

    /**
     * Resolves a text id through the platform, with overrides: on screen 3, item 0 uses text 16
     * while menu flag 4 is set; on screen 0, item 0 shows the options dialog status, item 10 has
     * no text and item 3 uses text 36.
     */
    private static String getLabel(Object[] menu, int screenId, int textId, int item) {
        if (screenId == 3) {
            if (item == 0 && ((boolean[]) menu[17])[4]) {
                textId = 16;
            }
        } else if (screenId == 0) {
            if (item == 0) {
                return ((OptionsDialog) menu[11]).getStatusText();
            }
            if (item == 10) {
                return null;
            }
            if (item == 3) {
                return Platform.getText(36);
            }
        }
        return Platform.getText(textId);
    }

    /**
     * Screen hooks by phase: 0 before the layout, 1 after the items, 2 before activation, 3 after
     * it; only phases 1 and 2 change anything. Phase 1 gives language screens 7 and 8 the plain
     * font and remembers the views of screens 8 and 9 for the language actions. Phase 2 refreshes
     * the volume sliders and rebuilds the goal and achievement screens on every arrival.
     */
    private static void setupScreen(Object[] menu, int screenId, MenuView elt, int phase) {
        if (phase != 0) {
            if (phase == 1) {
                switch (screenId) {
                    case 7:
                        elt.setFonts(null, (Object[]) menu[13], (Object[]) menu[13]);
                        return;
                    case 8:
                        menu[9] = elt;
                        elt.setFonts(null, (Object[]) menu[13], (Object[]) menu[13]);
                        return;
                    case 9:
                        menu[10] = elt;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (phase == 2) {
                int volume = Platform.getVolume();
                switch (screenId) {
                    case 4:
                        elt.setValue(1, volume);
                        return;
                    case 10:
                        elt.setValue(2, volume);
                        return;
                    case 13: {
                        int goal = Stats.getInstance().getCurrentGoal();
                        elt.setLayout(1, 10, 3);
                        elt.setTitleSprite(Platform.getText(59), null, 1);
                        if (goal != -1) {
                            elt.addImageItem(0, 1, (goal + 1) + ". " + Platform.getText(GameData.goals[goal][2]),
                                null, -1);
                            elt.addSpriteItem(1, 1, null, Stats.getProgressIcon(), 0);
                            // The first value is capped at the goal's target and the target fills
                            // the other two. Example: target 10 with a stat of 14 gives 10, 10,
                            // 10.
                            String[] counts = {
                                "" + Math.min(GameData.goals[goal][1], Stats.getInstance().get(GameData.goals[goal][0])),
                                "" + GameData.goals[goal][1],
                                "" + GameData.goals[goal][1]};
                            elt.addImageItem(2, 1,
                                Platform.formatText(Platform.getText(GameData.goals[goal][3]), counts), null, -1);
                        }
                        elt.setSoftkey(1, 0);
                        elt.setSize(Platform.getWidth(), Platform.getHeight());
                        return;
                    }
                    case 14:
                        buildAchievements(elt);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only kind 0 followed by kind 1 shares resources; the transition code tests both directions
     * by swapping the arguments.
     */
    private static boolean sharesResources(int type, int nextType) {
        if (type == 0) {
            if (nextType == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * With restore set, stops the sound and forgets the track so the next arrival starts music
     * again; with it clear, does nothing.
     */
    private static void stopMusic(Object[] v, boolean restore) {
        if (restore) {
            Platform.stopSound();
            ((int[]) v[6])[2] = -1;
        }
    }

    /**
     * Turning sound on restores volume 3 only when it is 0, keeping any other level; turning it
     * off sets 0.
     */
    private static void setSound(boolean enabled) {
        int volume = Platform.getVolume();
        if (enabled) {
            if (volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }
        Platform.setVolume(volume);
    }

    /**
     * Writes four bytes in the positions initMenu reads: language index, volume, a zero byte,
     * promotion visited.
     */
    private static void saveSettings(Object[] v) {
        byte[] settings = new byte[4];
        settings[0] = (byte) ((int[]) v[6])[3];
        settings[1] = (byte) Platform.getVolume();
        settings[3] = ((boolean[]) v[17])[2] ? (byte) 1 : (byte) 0;
        Platform.saveRecord("settings", settings);
    }

    /**
     * Styles 4 and 5 are sized to their content and centred by the view builder in tick.
     */
    private static boolean isFullScreen(MenuView elt) {
        return elt.getStyle() == 4 || elt.getStyle() == 5;
    }

    /**
     * Item visibility by screen and index; anything not listed is visible. Screen 0 shows item 1
     * or item 5 depending on whether the promotion was visited, and neither when no links are
     * configured.
     */
    private static boolean isItemVisible(Object[] menu, int screenId, int item) {
        switch (screenId) {
            case 0:
                if (item == 6) {
                    return false;
                }
                if (item == 5) {
                    if (((boolean[]) menu[17])[3] && ((boolean[]) menu[17])[2]) {
                        return true;
                    }
                    return false;
                }
                if (item == 7) {
                    return true;
                }
                if (item == 1) {
                    if (((boolean[]) menu[17])[3] && !((boolean[]) menu[17])[2]) {
                        return true;
                    }
                    return false;
                }
                if (item == 3) {
                    return true;
                }
                if (item == 0) {
                    if (((OptionsDialog) menu[11]).getStatusText() != null) {
                        return true;
                    }
                    return false;
                }
                if (item == 10) {
                    return false;
                }
                break;
            case 4:
                if (item == 0) {
                    return false;
                }
                if (item == 1) {
                    return true;
                }
                if (item == 2) {
                    return false;
                }
                if (item == 3) {
                    if (Platform.getLanguages().length > 1) {
                        return true;
                    }
                    return false;
                }
                break;
            case 10:
                if (item == 1) {
                    return false;
                }
                if (item == 2) {
                    return true;
                }
                if (item == 3) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Language screens 8 and 9 take their row count from the platform language list and get one
     * item per language, with action 23 on screen 8 and 19 on screen 9; other screens use the
     * table's layout, and screen 0 is marked as the main menu.
     */
    private static void initLayout(Object[] v, int screenId, MenuView elt, int columns, int itemCount, int flags) {
        if (screenId != 8 && screenId != 9) {
            elt.setLayout(columns, itemCount, flags);
            if (screenId == 0) {
                elt.markMain();
            }
        } else {
            String[][] languages = Platform.getLanguages();
            elt.setLayout(columns, languages.length, flags);
            int action = screenId == 8 ? 23 : 19;
            for (int i = 0; i < languages.length; i++) {
                elt.addImageItem(i, 0, languages[i][0], null, action);
            }
        }
    }

    /**
     * Adds a visible item, using the sprite variant when a sprite is present.
     */
    private static void addItem(Object[] v, int screenId, MenuView elt, int index, int type, String text,
        Sprite sprite, Image[] images, int target) {
        if (isItemVisible(v, screenId, index)) {
            if (sprite != null) {
                elt.addSpriteItem(index, type, text, sprite, target);
                return;
            }
            elt.addImageItem(index, type, text, images, target);
        }
    }

    /**
     * Screens 7, 8, 16 and 17 are never pushed on the back stack, so going back from the next
     * screen skips them.
     */
    private static boolean isStackable(int screenId) {
        switch (screenId) {
            case 7:
            case 8:
            case 16:
            case 17:
                return false;
            default:
                return true;
        }
    }

    /**
     * Builds a three-column grid with one child page per goal: number and title, a blank row, a
     * done or open icon, and the capped progress text; each page is 80 percent wide and half the
     * screen high.
     */
    private static void buildAchievements(MenuView elt) {
        Sprite doneIcon = Stats.getDoneIcon();
        Sprite openIcon = Stats.getOpenIcon();
        elt.setLayout(3, GameData.goals.length, 3);
        elt.setTitleSprite(Platform.getText(58), null, 1);
        MenuView[] pages = new MenuView[GameData.goals.length];
        for (int i = 0; i < GameData.goals.length; i++) {
            pages[i] = new MenuView();
            pages[i].setLayout(1, 6, 3);
            pages[i].addImageItem(0, 1, (i + 1) + ". " + Platform.getText(GameData.goals[i][2]), null, -1);
            pages[i].addImageItem(1, 1, "", null, 0);
            if (Stats.getInstance().isCompleted(i)) {
                pages[i].addSpriteItem(2, 1, null, doneIcon, 0);
            } else {
                pages[i].addSpriteItem(2, 1, null, openIcon, 0);
            }
            String[] counts = {
                "" + Math.min(GameData.goals[i][1], Stats.getInstance().get(GameData.goals[i][0])),
                "" + GameData.goals[i][1],
                "" + GameData.goals[i][1]};
            pages[i].addImageItem(3, 1, Platform.formatText(Platform.getText(GameData.goals[i][3]), counts),
                null, -1);
            pages[i].setSoftkey(5, 1);
            pages[i].setSize(Platform.getWidth() * 80 / 100, Platform.getHeight() / 2);
            elt.setChild(i, pages[i]);
        }
        elt.select(0);
        elt.setSize(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Restarts both the view's frame timing and the game-step clock, so time spent outside play is
     * not delivered as one large delta.
     */
    private static void resetTimer() {
        GameLiveView.instance.resetFrameTime();
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Per-tick game driver: applies a requested mode first and returns 0 that tick, then a pending
     * apply flag, then a pending key, and finally advances the game by the time since its last
     * step.
     */
    private static int updateGame(Object[] v, int timeDelta) {
        if (((int[]) v[1])[2] != -1) {
            ((int[]) v[1])[1] = ((int[]) v[1])[2];
            ((int[]) v[1])[2] = -1;
            clearKey(v);
            applyMode(v);
            return 0;
        }
        if (((boolean[]) v[2])[0]) {
            applyMode(v);
            ((boolean[]) v[2])[0] = false;
        }
        if (((int[]) v[1])[0] != -1) {
            int pendingKey = ((int[]) v[1])[0];
            clearKey(v);
            if (pendingKey == 9) {
                return 1;
            }
        }
        // frames closer than 25 ms to the previous one are skipped
        int elapsed;
        // Elapsed time is capped at 200 ms. A skipped frame leaves lastTickTime alone, so time
        // builds up for the next step. Example: 18 ms is skipped; 12 ms later the game advances by
        // 30.
        if ((elapsed = Math.min((int) ((pollTime = System.currentTimeMillis()) - lastTickTime), 200)) <= 25) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {
            }
            return 0;
        }
        lastTickTime = pollTime;
        if (v[0] != null) {
            return ((GameMode) v[0]).update(elapsed);
        }
        return 0;
    }

    /**
     * Drops the pending key and resets the mode's own input.
     */
    private static void clearKey(Object[] v) {
        ((int[]) v[1])[0] = -1;
        if (v[0] != null) {
            ((GameMode) v[0]).resetInput();
        }
    }

    /**
     * Mode 0 resumes the game mode if one exists; other modes only collect garbage.
     */
    private static void applyMode(Object[] v) {
        Platform.collectGarbage();
        switch (((int[]) v[1])[1]) {
            case 0:
                if (v[0] != null) {
                    ((GameMode) v[0]).resume();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Level code for the loaders and bonus unlocks: the level, plus 1000 in the challenge game,
     * which updateScreen case 29 decodes.
     */
    private static int getLevelCode(Object[] v) {
        if (((int[]) v[1])[7] == 0) {
            return ((int[]) v[1])[5];
        }
        return ((int[]) v[1])[5] + 1000;
    }

    private static boolean isChallengeMode(Object[] v) {
        if (v[0] == null) {
            return false;
        }
        return v[0] instanceof ChallengeMode;
    }

    /**
     * Sizes the store from getScoreTables with one column and six rows per table, then reads five
     * rows per table from record "hs" in the order saveHighScores writes them. A read failure
     * stops reading and leaves zeros in the rest.
     */
    public static void initHighScores(Object[] v) {
        v[3] = new boolean[1];
        hiscoreMeta = new int[5];
        String[][] tables = GameLiveView.instance.getScoreTables();
        hiscoreMeta[0] = tables.length;
        hiscoreMeta[1] = 1;
        hiscores = new int[hiscoreMeta[0]][6][hiscoreMeta[1]];
        try {
            byte[] data;
            if ((data = Platform.loadRecord("hs")) != null) {
                ByteArrayInputStream bStream = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bStream);
                for (int table = 0; table < hiscoreMeta[0]; table++) {
                    for (int row = 0; row < 5; row++) {
                        for (int column = 0; column < hiscoreMeta[1]; column++) {
                            hiscores[table][row][column] = is.readInt();
                        }
                    }
                }
                is.close();
                bStream.close();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Mode 1 sets the view flag. The start page is the table list (0) only with several tables
     * outside mode 1, otherwise the score page (1). Returns true only for modes other than 1 and
     * 2.
     */
    private static boolean setScoreMode(Object[] v, int mode) {
        ((boolean[]) v[3])[0] = mode == 1;
        if (hiscoreMeta[0] != 1 && !((boolean[]) v[3])[0]) {
            hiscoreMeta[3] = 0;
        } else {
            hiscoreMeta[3] = 1;
        }
        if (mode != 2 && mode != 1) {
            return true;
        }
        return false;
    }

    /**
     * Creates the views on first use. When the page to show changes, the new view is activated;
     * the score page is refilled with the chosen table's title and five formatted rows, and its
     * back transition points to the list page when there are several tables outside mode 1, or to
     * -7 otherwise.
     */
    private static int updateScores(Object[] v, int timeDelta) {
        GameLiveView.repaintNeeded = true;
        int done = 0;
        if (v[0] == null) {
            createScoreViews(v);
        }
        if (v[2] != ((MenuView[]) v[0])[hiscoreMeta[3]]) {
            v[2] = ((MenuView[]) v[0])[hiscoreMeta[3]];
            if (hiscoreMeta[3] == 1) {
                if (!((boolean[]) v[3])[0] && hiscoreMeta[0] > 1) {
                    ((int[]) v[1])[1] = 0;
                } else {
                    ((int[]) v[1])[1] = -7;
                }
                ((MenuView) v[2]).setTitleImage(menuLabels[hiscoreMeta[2]][0], null, 1);
                String text = "";
                for (int row = 1; row <= 5; row++) {
                    text = text + formatScoreLine(hiscoreMeta[2], row);
                    if (row < 5) {
                        text = text + "\\n";
                    }
                }
                ((MenuView) v[2]).addImageItem(0, 1, text, null, -1);
                ((MenuView) v[2]).setSize(Platform.getWidth(), Platform.getHeight());
            }
            ((MenuView) v[2]).activate();
        } else {
            int[] ev;
            if ((ev = ((MenuView) v[2]).update(timeDelta)) != null) {
                done = 0;
                if (ev[0] == 0) {
                    if (ev[1] == 5) {
                        // Soft key 5 follows the page's back transition; -7 ends the scores,
                        // returns 1 and drops the views so they are rebuilt next time.
                        hiscoreMeta[3] = ((int[]) v[1])[hiscoreMeta[3]];
                        if (hiscoreMeta[3] == -7) {
                            done = 1;
                            v[2] = null;
                            v[0] = null;
                        }
                    }
                } else if (ev[0] == 1 && hiscoreMeta[3] == 0) {
                    // Choosing a table on the list page opens its scores.
                    hiscoreMeta[2] = ev[1];
                    hiscoreMeta[3] = 1;
                }
            }
        }
        return done;
    }

    /**
     * Formats one row of the table in hiscoreMeta entry 2 as rank, dot, the score through
     * formatScore and a trailing space. Example: rank 2 with 450 gives "2. 450 ".
     */
    private static String formatScoreLine(int table, int rank) {
        String s = rank + ". ";
        for (int chunk = 0; chunk < 1; chunk++) {
            s = s + GameLiveView.instance.formatScore(hiscores[hiscoreMeta[2]][rank - 1][0]);
            if (rank != 0) {
                s = s + " ";
            }
        }
        return s;
    }

    /**
     * Writes five rows per table as big-endian ints, matching initHighScores; failures are
     * ignored.
     */
    private static void saveHighScores() {
        try {
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bStream);
            for (int table = 0; table < hiscoreMeta[0]; table++) {
                for (int row = 0; row < 5; row++) {
                    for (int column = 0; column < hiscoreMeta[1]; column++) {
                        os.writeInt(hiscores[table][row][column]);
                    }
                }
            }
            Platform.saveRecord("hs", bStream.toByteArray());
            os.close();
            bStream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Slot 0 holds the list view (only with several tables) and the score view; slot 1 their back
     * transitions, the list's being -7 so leaving it ends the scores.
     */
    private static void createScoreViews(Object[] v) {
        menuLabels = GameLiveView.instance.getScoreTables();
        v[0] = new MenuView[2];
        v[1] = new int[2];
        if (hiscoreMeta[0] != 1) {
            ((MenuView[]) v[0])[0] = new MenuView();
            ((int[]) v[1])[0] = -7;
            ((MenuView[]) v[0])[0].setLayout(0, hiscoreMeta[0], 0);
            ((MenuView[]) v[0])[0].setTitleImage(Platform.getText(36), null, 1);
            for (int i = 0; i < hiscoreMeta[0]; i++) {
                ((MenuView[]) v[0])[0].addImageItem(i, 0, menuLabels[i][0], null, i);
            }
            ((MenuView[]) v[0])[0].setSoftkey(0, 0);
            ((MenuView[]) v[0])[0].setSoftkey(5, 1);
            ((MenuView[]) v[0])[0].setSize(Platform.getWidth(), Platform.getHeight());
        }
        ((MenuView[]) v[0])[1] = new MenuView();
        ((MenuView[]) v[0])[1].setLayout(1, 1, 0);
        ((MenuView[]) v[0])[1].setSoftkey(5, 1);
    }

    /**
     * Menu screens are the first entries of the table, below the menu count.
     */
    private static boolean isMenuScreen(Object[] v, int index) {
        if (index < ((int[]) v[14])[2]) {
            return true;
        }
        return false;
    }

    /**
     * Reads count five-byte graphic records (big-endian id, kind byte) from pos and returns the
     * position after them. If any id is not -1, kind 2 or 3 anywhere makes one sprite from all
     * ids; otherwise an image array holds platform images for kind 0, cached images for kind 1 and
     * null for other kinds. Example: count 3 consumes 15 bytes.
     */
    private static int readGraphics(byte[] data, int pos, int count, Image[][] images, Sprite[] sprites) {
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] kinds = new byte[count];
        boolean useSprite = false;
        boolean hasGraphics = false;
        for (int i = 0; i < count; i++) {
            ids[i] = (data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8
                | data[pos++] & 0xFF;
            hasGraphics |= ids[i] != -1;
            kinds[i] = data[pos++];
            useSprite |= kinds[i] == 2 || kinds[i] == 3;
        }
        if (hasGraphics) {
            if (useSprite) {
                sprites[0] = new Sprite(Sprite.loadFrames(ids, false), true);
            } else {
                images[0] = new Image[count];
                for (int i = 0; i < count; i++) {
                    Image image = null;
                    if (kinds[i] == 0) {
                        image = Platform.getImage(ids[i]);
                    } else if (kinds[i] == 1) {
                        image = Sprite.getCachedImage(ids[i]);
                    }
                    images[0][i] = image;
                }
            }
        }
        return pos;
    }

    /**
     * A selection record is a count byte and that many action bytes, 255 becoming -1; it is stored
     * at its index within the selection range.
     */
    private static void readSelection(Object[] seq, int index) {
        byte[] data = (byte[]) seq[0];
        int start = ((short[]) seq[9])[((int[]) seq[14])[2] + (index - ((int[]) seq[14])[3])];
        int count;
        short[] params = new short[count = data[start++] & 0xff];
        for (int i = 0; i < count; i++) {
            params[i] = (short) (data[start++] & 0xff);
            if (params[i] == 255) {
                params[i] = -1;
            }
        }
        ((short[][]) seq[6])[index - ((int[]) seq[14])[3]] = params;
    }

    /**
     * A switch record is two action bytes, the first taken when the switch's condition holds and
     * the second otherwise; 255 becomes -1.
     */
    private static void readSwitch(Object[] seq, int index) {
        byte[] data = (byte[]) seq[0];
        int start = ((short[]) seq[9])[((int[]) seq[14])[2] + ((int[]) seq[14])[4]
            + (index - ((int[]) seq[14])[5])];
        short[] tags = new short[2];
        tags[0] = (short) (data[start++] & 0xff);
        tags[1] = (short) (data[start] & 0xff);
        if (tags[0] == 255) {
            tags[0] = -1;
        }
        if (tags[1] == 255) {
            tags[1] = -1;
        }
        ((short[][]) seq[7])[index - ((int[]) seq[14])[5]] = tags;
    }

    /**
     * Dispatches an action: -1 does nothing, -2 runs the first action of the current selection
     * record, -3 returns to the screen on top of the stack and pops it, and 0 or more requests the
     * screen from the action table when it is not -1, then runs the action's side effects.
     */
    private static void handleAction(Object[] seq, int index) {
        short id = -1;
        // The top of the stack is read first; it is -1 when the stack is empty, so back then
        // requests nothing.
        if (((int[]) seq[14])[6] > 0) {
            id = ((short[]) seq[12])[((int[]) seq[14])[6] - 1];
        }
        if (index != -1) {
            if (index == -2) {
                if (seq[10] != null && ((short[]) seq[10]).length > 0) {
                    handleAction(seq, ((short[]) seq[10])[0]);
                    return;
                }
            } else {
                if (index == -3) {
                    ((boolean[]) seq[16])[0] = false;
                    ((int[]) seq[14])[1] = id;
                    // With nothing on the stack there is no screen to go back to.
                    if (((int[]) seq[14])[6] > 0) {
                        ((int[]) seq[14])[6] = ((int[]) seq[14])[6] - 1;
                    }
                    return;
                }
                if (index >= 0) {
                    short target;
                    // Going forward saves the current menu selection. If the target is the screen
                    // on top of the stack, the move counts as back and pops it; otherwise a
                    // stackable current screen is pushed. Example: stack 0, 4 and an action
                    // targeting 4 leaves stack 0.
                    if ((target = ((short[]) seq[8])[index]) != -1) {
                        ((boolean[]) seq[16])[0] = true;
                        ((int[]) seq[14])[1] = target;
                        if (isMenuScreen(seq, ((int[]) seq[14])[0])) {
                            ((byte[]) seq[2])[((int[]) seq[14])[0]] = (byte) ((MenuView) seq[17]).getSelectedIndex();
                        }
                        if (id == target) {
                            ((boolean[]) seq[16])[0] = false;
                            ((int[]) seq[14])[6] = ((int[]) seq[14])[6] - 1;
                        } else if (((boolean[]) seq[16])[1]) {
                            short[] stack = (short[]) seq[12];
                            int depth = ((int[]) seq[14])[6];
                            ((int[]) seq[14])[6] = depth + 1;
                            stack[depth] = (short) ((int[]) seq[14])[0];
                        }
                    }
                    Object[] m = (Object[]) seq[15];
                    switch (index) {
                        case 1:
                            return;
                        case 2:
                            GameLiveView.instance.exitRequested = true;
                            return;
                        case 3:
                        case 8:
                        case 13: {
                            int level = 0;
                            int world;
                            // Actions 3, 8 and 13 set world and level from Progress and request
                            // mode 0 with the apply flag. Example with 4 worlds of 10 levels:
                            // progress 25 gives world 3, level 0; progress 45 gives world 4, level
                            // 1.
                            if (((Progress) m[4]).getProgress() < GameData.worlds * GameData.levelsPerWorld) {
                                world = 1 + ((Progress) m[4]).getProgress() / GameData.levelsPerWorld;
                            } else {
                                world = GameData.worlds;
                                level = (((Progress) m[4]).getProgress()
                                    - (GameData.worlds - 1) * GameData.levelsPerWorld)
                                    / GameData.levelsPerWorld;
                            }
                            Object[] game = (Object[]) m[1];
                            ((boolean[]) game[2])[0] = true;
                            ((int[]) game[1])[3] = world;
                            ((int[]) game[1])[4] = level;
                            ((int[]) game[1])[2] = 0;
                            break;
                        }
                        case 9: {
                            ((boolean[]) m[17])[6] = true;
                            Object[] game = (Object[]) m[1];
                            clearKey(game);
                            ((boolean[]) game[2])[0] = true;
                            resetTimer();
                            return;
                        }
                        case 10:
                        case 16:
                            return;
                        case 11:
                        case 17: {
                            // Volume actions read slider slot 1 (action 17) or 2 (action 11) from
                            // the current view, play a sound once and save.
                            int slot = index == 17 ? 1 : 2;
                            Platform.setVolume(((MenuView) m[7]).getValue(slot));
                            Platform.playSound(65551, 1);
                            saveSettings(m);
                            return;
                        }
                        case 12:
                        case 18:
                            return;
                        case 14:
                            return;
                        case 19: {
                            // Action 19 comes from screen 9 and changes the language only when the
                            // choice differs from the current one, then reloads texts and saves.
                            int item = ((MenuView) m[10]).getSelectedIndex();
                            ((int[]) m[6])[3] = item;
                            if (((int[]) m[6])[3] != Platform.getLanguage()) {
                                ((DCPizza) m[15]).changeLanguage(((int[]) m[6])[3]);
                                saveSettings(m);
                                ((Progress) m[4]).reloadTexts();
                                loadTexts(m);
                                return;
                            }
                            break;
                        }
                        case 20: {
                            ((Progress) m[4]).reset();
                            Stats.getInstance().reset();
                            for (int table = 0; table < hiscoreMeta[0]; table++) {
                                for (int row = 0; row < 5; row++) {
                                    for (int column = 0; column < hiscoreMeta[1]; column++) {
                                        hiscores[table][row][column] = 0;
                                    }
                                }
                            }
                            saveHighScores();
                            ((Progress) m[4]).save();
                            return;
                        }
                        case 21:
                            setSound(true);
                            m[13] = null;
                            return;
                        case 22:
                            setSound(false);
                            m[13] = null;
                            return;
                        case 23: {
                            // Action 23 comes from screen 8, applies the chosen language without
                            // comparing, and drops the stored screen 8 view.
                            int item = ((MenuView) m[9]).getSelectedIndex();
                            ((int[]) m[6])[3] = item;
                            ((DCPizza) m[15]).changeLanguage(((int[]) m[6])[3]);
                            ((Progress) m[4]).reloadTexts();
                            loadTexts(m);
                            saveSettings(m);
                            m[9] = null;
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Disposes a built menu view and clears its slot, so the next load that needs the screen
     * rebuilds it.
     */
    private static void releaseScreen(Object[] seq, int index) {
        if (((MenuView[]) seq[4])[index] != null) {
            ((MenuView[]) seq[4])[index].dispose();
            ((MenuView[]) seq[4])[index] = null;
        }
    }
}
