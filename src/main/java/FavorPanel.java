import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The bookmark manager: owns the page its bookmarks are laid out on. The bookmarks are kept in
 * the record store "bookmarks", record 1: a short count, then for each bookmark its id (int), kind
 * bits (byte), folder id (short, -1 at the top level), title and address (UTF).
 */
public class FavorPanel extends MapView {
    private static final String STORE = "bookmarks";
    Vector bookmarks;

    public FavorPanel(Board host, PopupMenu pane, int capacity) {
        super(host, pane);
        bookmarks = new Vector(capacity);
    }

    // Reads the saved bookmarks; with none saved the list stays empty.
    public void init() {
        bookmarks.removeAllElements();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    for (int n = in.readShort(); n > 0; n--) {
                        MenuItem mark = new MenuItem();
                        mark.id = in.readInt();
                        mark.flags = in.readByte();
                        mark.slot = in.readShort();
                        mark.label = in.readUTF();
                        mark.url = in.readUTF();
                        bookmarks.addElement(mark);
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    // Lays out one row per bookmark; each row's Record keeps the bookmark id in width.
    public void attach(TileMap page, Layout layout) {
        for (int i = 0; i < bookmarks.size(); i++) {
            MenuItem mark = (MenuItem) bookmarks.elementAt(i);
            Bookmark entry = new Bookmark();
            entry.title = mark.label;
            entry.url = mark.url;
            entry.kind = mark.flags;
            entry.index = (short) mark.id;
            layout.addBookmark(entry);
        }
    }

    // The Record of the focused bookmark row, or null when no bookmark row is focused.
    public Record currentRecord() {
        int i = tileMap.parentIndex;
        if (i < 0 || tileMap.kinds[i] != -120) {
            return null;
        }
        return (Record) tileMap.tiles.elementAt(tileMap.rows[i]);
    }

    public MenuItem findBookmark(int id) {
        for (int i = 0; i < bookmarks.size(); i++) {
            MenuItem mark = (MenuItem) bookmarks.elementAt(i);
            if (mark.id == id) {
                return mark;
            }
        }
        return null;
    }
}
