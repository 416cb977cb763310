import java.util.Hashtable;
import java.util.Vector;

/**
 * Values a page hands to the browser's input (the {@code <ucf type=.. value=..>} tag), and
 * searches through the search engines.
 */
public class InputHandler {
    // type -> value, the last one given wins
    public Hashtable values = new Hashtable();

    public void addInputValue(String type, String value) {
        // A null value is stored as empty, because Hashtable rejects null values.
        this.values.put(type, value == null ? "" : value);
    }

    /**
     * One result per engine: the engine's address with $keyword (or $(keyword)) filled in with
     * the encoded query. The first result is written into probe.
     */
    public static Vector search(Vector engines, String query, Bookmark probe, Board board) {
        Vector results = new Vector();
        // No engines or an empty query give an empty vector and leave probe untouched.
        if (engines == null || AppBootstrap.isEmpty(query)) {
            return results;
        }
        Hashtable keys = new Hashtable();
        keys.put("keyword", Url.urlEncode(query, null));
        for (int i = 0; i < engines.size(); i++) {
            Bookmark engine = (Bookmark) engines.elementAt(i);
            // The caller's probe is reused as the first result, so its fields are overwritten.
            Bookmark result = i == 0 ? probe : Board.newBookmark();
            result.title = query;
            result.kind = engine.kind;
            result.url = Url.expandTemplate(engine.url, keys);
            results.addElement(result);
        }
        return results;
    }
}
