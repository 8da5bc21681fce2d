/*
 * Builds the game view on the first start, makes it current and runs its loop on a new thread.
 * Later starts and pauses pass show and hide to that view, and destroy only asks the loop to end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game view and starts its loop once.
 */
public class DCPizzaMIDlet extends MIDlet {

    private DCPizza game;

    protected void startApp() {
        if (game == null) {
            Platform.midlet = this;
            game = new DCPizza();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            game.showNotify();
        }
    }

    protected void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.exitRequested = true;
        }
    }
}
