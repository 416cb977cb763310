import java.util.Vector;

/**
 * A download session: the downloads a page started (Board.page.session), and a download entry
 * with its Transfer (Board.focusedEntry.content).
 */
public class Session {
    Object session;
    Object content;
    // the Transfers of the session
    Vector transfers = new Vector();

    // Whether a download of the session is still going.
    public boolean isActive() {
        // Active while any Transfer remains in the vector; an empty one means finished.
        return transfers.size() > 0;
    }
}
