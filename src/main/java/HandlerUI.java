/**
 * Starts the MIDlet's user interface: the first call builds it, and each later start (a resume
 * after pauseApp) lets the MIDlet restore the right screen.
 */
public class HandlerUI {
    private final HandlerUIIFace ui;

    public HandlerUI(HandlerUIIFace ui) {
        this.ui = ui;
        // Building one starts the interface at once; later starts call resume.
        resume();
    }

    public void resume() {
        ui.startPoint();
    }
}
