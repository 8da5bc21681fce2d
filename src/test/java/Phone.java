import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs DCPizzaMIDlet in the headless emulator and drives it as a user would: keys, screens, frames.
 */
class Phone {

    /**
     * Key codes as the emulator sends them for the soft keys and the arrows.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static DCPizza game;

    /** The thread of the game loop */
    static Thread loop;

    /** Starts the MIDlet, ending the one that runs; fresh deletes the record stores first */
    static void start(boolean fresh) throws Exception {
        GameLiveView old = GameLiveView.instance;
        Thread previous = loop;
        if (game == null) {
            // Runs the MIDlet on the system class loader, so the tests see the same classes and
            // static fields as the game.
            Headless.main(new String[] {"--usesystemclassloader", "DCPizzaMIDlet"});
        } else {
            // Ends the running game loop, then waits up to 5 s for the emulator to drop the
            // MIDlet.
            game.exitRequested = true;
            long deadline = System.currentTimeMillis() + 5000;
            while (MIDletBridge.getCurrentMIDlet() instanceof DCPizzaMIDlet && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            if (fresh) {
                // Deletes the records of the earlier run; this only applies between two runs.
                MIDletBridge.getRecordStoreManager().deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // A new GameLiveView instance shows that the new MIDlet's canvas has been built.
        while (GameLiveView.instance == old) {
            Thread.sleep(1);
        }
        game = (DCPizza) GameLiveView.instance;
        // Finds the thread with GameLiveView on its stack, skipping the earlier loop, which may
        // still be ending.
        for (loop = null; loop == null; Thread.sleep(1)) {
            Thread[] threads = Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
            for (int n = 0; n < threads.length; n++) {
                StackTraceElement[] stack = threads[n].getStackTrace();
                for (int k = 0; k < stack.length; k++) {
                    if (stack[k].getClassName().equals("GameLiveView") && threads[n] != previous) {
                        loop = threads[n];
                    }
                }
            }
        }
    }

    /** Waits until the game loop sleeps between two frames: every key and tick before has been handled */
    static void idle() throws Exception {
        while (loop.isAlive()) {
            StackTraceElement[] stack = loop.getStackTrace();
            int k = 0;
            // Skips Thread frames such as sleep. If GameLiveView comes next, the loop is sleeping
            // between frames rather than running game code.
            while (k < stack.length && stack[k].getClassName().equals("java.lang.Thread")) {
                k++;
            }
            if (k > 0 && k < stack.length && stack[k].getClassName().equals("GameLiveView")) {
                return;
            }
            Thread.sleep(1);
        }
    }

    /** A fresh start through the language (English), sound (off) and splash screens to the main menu */
    static void toMainMenu() throws Exception {
        start(true);
        waitFor(8);
        press(LEFT_SOFT);
        soundOffToMainMenu();
    }

    /** Starts again with the records kept: through the sound and splash screens to the main menu */
    static void restartToMainMenu() throws Exception {
        start(false);
        soundOffToMainMenu();
    }

    private static void soundOffToMainMenu() throws Exception {
        waitFor(7);
        press(RIGHT_SOFT);
        waitFor(16);
        press('5');
        waitFor(17);
        press('5');
        waitFor(0);
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target reads a static field.
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // Climbs to the superclass. A name found nowhere ends in a NullPointerException
                // once the superclass of Object, which is null, is reached.
                type = type.getSuperclass();
            }
        }
    }

    static void set(Object target, String name, Object value) throws Exception {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(target instanceof Class ? null : target, value);
                return;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    /** Runs DCPizza's own handleAction on the scene, as a choice or softkey leading to that action does */
    static void action(int index) throws Exception {
        Method handleAction = DCPizza.class.getDeclaredMethod("handleAction", new Class[] {Object[].class, int.class});
        handleAction.setAccessible(true);
        handleAction.invoke(null, new Object[] {scene(), Integer.valueOf(index)});
    }

    static Object[] scene() throws Exception {
        return (Object[]) get(game, "currentScene");
    }

    /** The shared menu context */
    static Object[] menu() throws Exception {
        // Scene slot 15 holds the menu context.
        return (Object[]) scene()[15];
    }

    static int screen() throws Exception {
        Object[] scene = scene();
        // Returns -1 while there is no scene yet.
        return scene == null ? -1 : ((int[]) scene[14])[0];
    }

    /** The menu view on show */
    static MenuView view() throws Exception {
        return (MenuView) scene()[17];
    }

    static Object mode() throws Exception {
        return ((Object[]) menu()[1])[0];
    }

    /**
     * Settled means screen id is on show, no next screen is set (slot 1 is -1), and no load is
     * busy.
     */
    static boolean settled(int id) throws Exception {
        Object[] scene = scene();
        return scene != null && ((int[]) scene[14])[0] == id && ((int[]) scene[14])[1] == -1
            && !((Boolean) get(DCPizza.class, "busy")).booleanValue();
    }

    /** Fails the test once the game has been stuck for 20 s */
    static void check(long start) throws Exception {
        if (System.currentTimeMillis() - start > 20000) {
            fail("stuck on screen " + screen());
        }
    }

    /** Waits until screen id is on show and loaded */
    static void waitFor(int id) throws Exception {
        long start = System.currentTimeMillis();
        while (!settled(id)) {
            check(start);
            Thread.sleep(5);
        }
        // Waits one more frame so that the screen has had its first update.
        nextFrame();
    }

    /** Waits until a whole frame has run after this moment: the screen on show has had its first update */
    static void nextFrame() throws Exception {
        idle();
        Object last = get(game, "lastFrame");
        // lastFrame changes once a frame has run.
        while (loop.isAlive() && get(game, "lastFrame").equals(last)) {
            Thread.sleep(1);
        }
        idle();
    }

    /** Presses and releases a key, and waits until the game has handled it */
    static void press(int code) throws Exception {
        game.keyPressed(code);
        game.keyReleased(code);
        long start = System.currentTimeMillis();
        // keyCount drops to 0 once the loop has taken both key events.
        while (((Integer) get(game, "keyCount")).intValue() > 0) {
            check(start);
            Thread.sleep(1);
        }
        idle();
    }

    /** Moves the selection of the view on show down to item and chooses it */
    static void choose(int item) throws Exception {
        // At most 20 presses. If the item is never reached, '5' chooses whatever is selected.
        for (int n = 0; n < 20 && view().getSelectedIndex() != item; n++) {
            press(DOWN);
        }
        press('5');
    }

    /** From the main menu: Play, then start the level selected on level select */
    static void startGame() throws Exception {
        // From the main menu, Play leads to level select (29) first.
        if (screen() == 0) {
            choose(2);
            waitFor(29);
        }
        press('5');
        waitFor(24);
        long start = System.currentTimeMillis();
        // The mode is set only after screen 24 settles.
        while (mode() == null) {
            check(start);
            Thread.sleep(5);
        }
    }

    /** Lays the toppings of the order on show */
    static void serve() throws Exception {
        int[] order = (int[]) get(mode(), "order");
        for (int n = 0; n < order.length; n++) {
            // Topping t is key '1' + t.
            press('1' + order[n]);
        }
    }

    /** Serves pizzas until the round is over and its scene has moved on from the game */
    static void winRound() throws Exception {
        long start = System.currentTimeMillis();
        // ending stays below 0 while the round runs.
        while (((Integer) get(mode(), "ending")).intValue() < 0) {
            check(start);
            serve();
        }
        leave(24);
    }

    /** Waits until the scene has moved on from screen id */
    static void leave(int id) throws Exception {
        long start = System.currentTimeMillis();
        while (screen() == id) {
            check(start);
            Thread.sleep(5);
        }
    }

    static Image frame() {
        // 176 x 220 is the screen size that the pixel checks assume.
        Image image = Image.createImage(176, 220);
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so that plain RGB values compare.
        return rgb[0] & 0xffffff;
    }
}
