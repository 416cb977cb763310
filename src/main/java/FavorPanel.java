import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The bookmark manager: owns the page its bookmarks are laid out on. The bookmarks are kept in
 * the record store "bookmarks", record 1: a short count, then for each bookmark its id (int), kind
 * bits (byte), folder id (short, -1 at the top level), title and address (UTF).
 */
public class FavorPanel extends MapView {
    static final String STORE = "bookmarks";
    Vector bookmarks;

    public FavorPanel(Board host, PopupMenu pane, int capacity) {
        super(host, pane);
        bookmarks = new Vector(capacity);
    }

    // Reads the saved bookmarks; with none saved the list stays empty.
    public void init() {
        bookmarks.removeAllElements();
        try {
            // Opening with create set makes the store on first use, so a fresh device reads as no
            // bookmarks.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // The whole list lives in record 1; a store with no records means no bookmarks
                // yet.
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    // A count of zero or less reads no entries.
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
        // the page of the bookmarks keeps the browser's menu and the way back
        pane = host.mainPane;
        setCommands(host.defaultLeftCommand, host.nextCommand);
    }

    // Adds a bookmark at the top level and saves the list.
    public void add(String title, String url) throws Exception {
        MenuItem mark = new MenuItem();
        // The new id is one above the largest saved id; ids 3, 7 and 5 give 8.
        for (int i = 0; i < bookmarks.size(); i++) {
            mark.id = Math.max(mark.id, ((MenuItem) bookmarks.elementAt(i)).id);
        }
        mark.id++;
        mark.label = title;
        mark.url = url;
        bookmarks.addElement(mark);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The whole list is written again each time, in the layout init reads.
        out.writeShort(bookmarks.size());
        for (int i = 0; i < bookmarks.size(); i++) {
            mark = (MenuItem) bookmarks.elementAt(i);
            out.writeInt(mark.id);
            out.writeByte(mark.flags);
            out.writeShort(mark.slot);
            out.writeUTF(mark.label);
            out.writeUTF(mark.url);
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        // The first save adds the record, which a fresh store numbers 1; later saves overwrite
        // record 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    // The select key opens the focused bookmark while the menu is closed; other keys go on.
    public void onKey(int keyCode) {
        Record record = currentRecord();
        // Keys 8 and 53 select; a pane state of 1 means the menu is open and owns the key.
        if ((keyCode == 8 || keyCode == 53) && record != null && pane.state != 1) {
            host.load(host.getActiveWindow(), findBookmark(record.width).url, null, 0, record);
        } else {
            super.onKey(keyCode);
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
            // The id goes into the row's Record as width, where onKey reads it back for
            // findBookmark.
            entry.index = (short) mark.id;
            layout.addBookmark(entry);
        }
    }

    // The Record of the focused bookmark row, or null when no bookmark row is focused.
    public Record currentRecord() {
        int i = tileMap.focusedElement;
        // Kind -120 marks a bookmark row; other focused elements give null.
        if (i < 0 || tileMap.kinds[i] != -120) {
            return null;
        }
        // rows maps an element to the index of its Record in records.
        return (Record) tileMap.records.elementAt(tileMap.rows[i]);
    }

    /**
     * The first bookmark with this id, or null when none has it.
     */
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
