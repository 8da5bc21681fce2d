/**
 * Stand-in for the dialog of the platform's online service, which this device does not have: it
 * has no status and no options, and opening it shows one page saying so, closed by its softkey.
 */
public class OptionsDialog {

    public boolean visible;
    public boolean closing;
    public MenuView view;

    /** Status line for the main menu; none without the service */
    public String getStatusText() {
        return null;
    }

    /** Asks the service for option n; there is no service to answer */
    public boolean selectOption(int option) {
        return false;
    }

    public void open() {
        view = new MenuView();
        view.setLayout(1, 1, 3);
        view.addImageItem(0, 1, Platform.getText(42), null, -1);
        view.setSoftkey(5, 1);
        view.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
        view.activate();
        visible = true;
        closing = false;
    }

    /** 0 while shown, 2 once closed */
    public int update(int delta) {
        // The close is acted on one call after the view reports it, so update returns 0 once more
        // before it returns 2.
        if (closing) {
            closing = false;
            visible = false;
            view = null;
        }
        if (!visible) {
            return 2;
        }
        // Any non-null result from the view closes the page.
        if (view.update(delta) != null) {
            closing = true;
        }
        return 0;
    }
}
