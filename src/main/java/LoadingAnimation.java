/*
 * Fetches the art once when built. Each paint draws it centred and clipped inside a box of the
 * given size, centred across the screen at height y, then draws a white outline and a yellow dot
 * sliding along the box's bottom edge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The art of the level being loaded, framed, with a marker running along the frame's bottom.
 */
public class LoadingAnimation {

    private int width;
    private int height;
    private int y;
    private int speed = 1;
    private int offset;
    private Image art;

    public LoadingAnimation(int width, int height, int y, int artId) {
        this.width = width;
        this.height = height;
        this.y = y;
        art = Platform.getImage(artId);
    }

    /** Pixels the marker moves a frame */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void paint(Graphics g) {
        int x = Platform.getWidth() - width >> 1;
        if (art != null) {
            g.setClip(x, y, width, height);
            g.drawImage(art, x + (width >> 1), y + (height >> 1), Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        }
        g.setColor(16777215);
        g.drawRect(x, y, width - 1, height - 1);
        // The dot moves once per paint, not by time, and wraps within width minus 8 so it stays
        // inside. With width 100 and speed 3 it goes 87, 90, then 1.
        offset = (offset + speed) % (width - 8);
        g.setColor(16776960);
        g.fillArc(x + offset, y + height - 9, 8, 8, 0, 360);
    }
}
