/*
 * Key events are queued in code and type pairs under the view's lock, and the loop thread takes
 * the whole queue each frame and delivers it through onKey. It then ticks the game with the
 * milliseconds since the last frame and asks for a repaint. Hiding and showing the canvas reach
 * the game as commands 1 and 5. Once exitRequested is set, the loop stops sound and tells the
 * MIDlet it is destroyed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the game loop: ticks and repaints the game, and hands it key
 * events and show/hide commands on the loop thread.
 */
public abstract class GameLiveView extends Canvas implements Runnable {

    public static GameLiveView instance;

    /** Set by the game when a frame must be painted before the next tick */
    public static boolean repaintNeeded;

    /** Ends the loop, and with it the MIDlet */
    public boolean exitRequested;

    private long lastFrame;

    /** Key events waiting for the loop thread: code and type pairs */
    private int[] keyQueue = new int[32];
    private int keyCount;

    protected GameLiveView() {
        instance = this;
        setFullScreenMode(true);
    }

    public void run() {
        resetFrameTime();
        int[] keys = new int[keyQueue.length];
        while (!exitRequested) {
            int count;
            // Copying and emptying under the lock lets postKey keep queueing while the copied
            // events are handled outside it.
            synchronized (this) {
                count = keyCount;
                System.arraycopy(keyQueue, 0, keys, 0, count);
                keyCount = 0;
            }
            for (int n = 0; n < count; n += 2) {
                // A press (type 0) of a softkey is delivered as type 3 with the softkey's id in
                // place of the key code, the form MenuView.handleKey reads as a softkey.
                int softkey = keys[n + 1] == 0 ? Platform.getSoftkeyId(keys[n]) : -1;
                if (softkey != -1) {
                    onKey(softkey, 3);
                } else {
                    onKey(keys[n], keys[n + 1]);
                }
            }
            long now = System.currentTimeMillis();
            // The first delta counts from the resetFrameTime call at the start of run.
            int delta = (int) (now - lastFrame);
            lastFrame = now;
            tick(delta);
            repaint();
            // serviceRepaints waits for the queued paint, so the next tick follows a drawn frame.
            if (repaintNeeded) {
                serviceRepaints();
                repaintNeeded = false;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
            }
        }
        Platform.stopSound();
        // Reached only when the loop ends, so the MIDlet is destroyed from the loop thread after
        // sound stops.
        Platform.midlet.notifyDestroyed();
    }

    public void resetFrameTime() {
        lastFrame = System.currentTimeMillis();
    }

    public static boolean openUrl(String url) {
        try {
            Platform.midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    protected void paint(Graphics g) {
        Platform.softkeysOnShow = false;
        render(g);
        Platform.paintSoftkeys(g);
    }

    private synchronized void postKey(int code, int type) {
        // With 16 pairs waiting, further events are dropped until the loop empties the queue.
        if (keyCount < keyQueue.length) {
            keyQueue[keyCount++] = code;
            keyQueue[keyCount++] = type;
        }
    }

    protected void keyPressed(int code) {
        postKey(code, 0);
    }

    protected void keyRepeated(int code) {
        postKey(code, 1);
    }

    protected void keyReleased(int code) {
        postKey(code, 2);
    }

    protected void hideNotify() {
        onCommand(1);
    }

    protected void showNotify() {
        onCommand(5);
    }

    public abstract void tick(int delta);

    public abstract void render(Graphics g);

    public abstract void onKey(int code, int type);

    public abstract void onCommand(int command);

    public abstract String[][] getScoreTables();

    public abstract String formatScore(int score);
}
