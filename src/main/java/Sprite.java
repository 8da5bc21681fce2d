import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation of frames, and the cache of every image loaded by id, some of them waiting to be
 * loaded later in a load step.
 */
public class Sprite {

    /**
     * Images keyed by Integer id. They stay until resetCache, or until a sprite holding them is
     * released.
     */
    private static Hashtable cache = new Hashtable();

    /** Frames waiting for their image: {frames, frame index, image id} */
    private static Vector pending = new Vector();

    private Image[] frames;
    private boolean animated;

    public Sprite(Image[] frames, boolean animated) {
        this.frames = frames;
        this.animated = animated;
    }

    /** Frames of the ids (-1 none), loaded now or queued until loadNextPending */
    public static Image[] loadFrames(int[] ids, boolean now) {
        Image[] frames = new Image[ids.length];
        for (int n = 0; n < ids.length; n++) {
            if (ids[n] == -1) {
                continue;
            }
            frames[n] = getCachedImage(ids[n]);
            if (frames[n] == null) {
                if (now) {
                    frames[n] = load(ids[n]);
                } else {
                    // Queues the array itself, so the image later lands in the array this method
                    // returned and in any Sprite built on it.
                    pending.addElement(new Object[] {frames, new Integer(n), new Integer(ids[n])});
                }
            }
        }
        return frames;
    }

    public static Image[] loadFrame(int id) {
        return loadFrames(new int[] {id}, true);
    }

    private static Image load(int id) {
        Image image = getCachedImage(id);
        // A null from Platform is not cached, so every later load of that id asks Platform again.
        if (image == null && (image = Platform.getImage(id)) != null) {
            cache.put(new Integer(id), image);
        }
        return image;
    }

    public static int getPendingCount() {
        return pending.size();
    }

    public static void loadNextPending() {
        if (pending.isEmpty()) {
            return;
        }
        // Takes the oldest entry first, so pending loads run in the order they were queued.
        Object[] entry = (Object[]) pending.elementAt(0);
        pending.removeElementAt(0);
        ((Image[]) entry[0])[((Integer) entry[1]).intValue()] = load(((Integer) entry[2]).intValue());
    }

    public static Image getCachedImage(int id) {
        return (Image) cache.get(new Integer(id));
    }

    public static void resetCache() {
        cache.clear();
        pending.removeAllElements();
    }

    /** Draws the current frame centred on x, y */
    public void draw(Graphics g, int x, int y) {
        // The frame changes every 150 ms of wall clock. With 4 frames at 1,000 ms it shows frame 6
        // % 4 = 2.
        Image frame = frames[animated ? (int) (System.currentTimeMillis() / 150 % frames.length) : 0];
        if (frame != null) {
            g.drawImage(frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public int getWidth() {
        // Uses the first frame only. The size is 0 while that frame is pending or missing.
        return frames[0] == null ? 0 : frames[0].getWidth();
    }

    public int getHeight() {
        return frames[0] == null ? 0 : frames[0].getHeight();
    }

    /** Drops the frames from the cache and from the pending loads */
    public void release() {
        // Walks backwards so that removing an entry does not skip the one after it.
        for (int n = pending.size() - 1; n >= 0; n--) {
            if (((Object[]) pending.elementAt(n))[0] == frames) {
                pending.removeElementAt(n);
            }
        }
        for (int n = 0; n < frames.length; n++) {
            Enumeration keys = cache.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // Compares by identity, so every id mapped to this image is dropped, even if
                // another sprite shares it.
                if (cache.get(key) == frames[n]) {
                    cache.remove(key);
                }
            }
            frames[n] = null;
        }
    }
}
