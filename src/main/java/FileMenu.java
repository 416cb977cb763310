import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The file manager view: lists the folders and files of the phone's roots on a page of its own
 * in a window, opens and deletes them, and may hold content that waits to be saved into the
 * chosen folder.
 */
public class FileMenu extends MapView {
    static final String ROOTS = "file:///";
    // what is to be saved (bytes), the file input that takes the chosen file (its Record), or null
    Object content;
    // the folder listed; ROOTS lists the roots
    String folder;
    DragHandler window;

    public FileMenu(Board host, PopupMenu pane, Object content) {
        super(host, pane);
        this.content = content;
    }

    // An entry is focused.
    public boolean canOpen() {
        TileMap page = host.getActiveWindow().getCurrentItem();
        return page != null && page.focusedElement >= 0;
    }

    public boolean canSave() {
        return content instanceof byte[];
    }

    // Lists a folder, a row for each entry (".." goes up), in place of the list shown before.
    void list(String url) {
        folder = url;
        TileMap page = new TileMap();
        page.setUrl(url);
        Layout layout = Layout.createEngine(page);
        layout.setPageSize(4096, 1);
        layout.setPageName(ROOTS.equals(url) ? WebClient.fileLabels[0] : url.substring(7));
        layout.closeBlock();
        int first = -1;
        try {
            Enumeration names;
            if (ROOTS.equals(url)) {
                names = FileSystemRegistry.listRoots();
            } else {
                // The ".." row comes first, so it takes the focus in every folder below the roots.
                addRow(layout, "..", parent());
                first = page.lastIndex;
                FileConnection dir = (FileConnection) Connector.open(url, Connector.READ);
                names = dir.list();
                // The names are read into the enumeration, so it stays usable after the connection
                // closes.
                dir.close();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                addRow(layout, name, url + name);
                // Only the first row added sets the focus.
                first = first < 0 ? page.lastIndex : first;
            }
        } catch (Exception e) {
        }
        layout.closeBlock();
        layout.updateScroll();
        // the first row has the focus, which the menu's rules read
        page.focusedElement = (short) first;
        TileMap shown = tileMap;
        page.setOwner(this);
        // The new list takes the old list's place, so going through folders adds no pages to the
        // window; the first list is appended.
        int i = window.indexOfItem(shown);
        if (shown != null && i >= 0) {
            window.setItemAt(i, page);
        } else {
            window.addItem(page);
        }
        window.refreshCommands();
        host.refreshView();
    }

    // The folder above the listed one.
    private String parent() {
        return folder.substring(0, folder.lastIndexOf('/', folder.length() - 2) + 1);
    }

    private static void addRow(Layout layout, String name, String url) {
        Bookmark row = new Bookmark();
        row.title = name;
        row.url = url;
        layout.addFavorLink(row);
    }

    // The address of the focused row.
    String focusedUrl() {
        // Needs a focused row; callers check focusedElement first.
        return AppBootstrap.decodeString(((Record) tileMap.records.elementAt(tileMap.rows[tileMap.focusedElement])).header);
    }

    // Opens the focused entry: a folder is listed; a file goes to the file input, or opens as a
    // saved page.
    void open() {
        String url = focusedUrl();
        // Folder and root names end with '/', files never do.
        if (url.endsWith("/")) {
            list(url);
            return;
        }
        if (content instanceof Record) {
            // the path the upload opens again as file:// + path
            ((Record) content).title = url.substring(7);
            close(null);
            return;
        }
        try {
            FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
            DataInputStream in = file.openDataInputStream();
            byte[] data = AppBootstrap.readChunk(in, (int) file.fileSize(), 2048);
            in.close();
            file.close();
            // a saved page starts with the UTF string "uc" (TileMap.write)
            if (data.length > 4 && data[1] == 2 && data[2] == 'u' && data[3] == 'c') {
                TileMap page = new TileMap();
                page.read(new DataInputStream(new ByteArrayInputStream(data)), window);
                close(page);
                return;
            }
        } catch (Exception e) {
        }
        // Reached when the file cannot be read or is not a saved page.
        host.showText(WebClient.fileLabels[22]);
    }

    // Writes the content into the listed folder under name.
    void save(String name) {
        try {
            // Opened for reading and writing; an existing file is never overwritten.
            FileConnection file = (FileConnection) Connector.open(folder + name);
            try {
                if (file.exists()) {
                    host.showText(WebClient.fileLabels[31]);
                    return;
                }
                file.create();
                OutputStream out = file.openOutputStream();
                out.write((byte[]) content);
                out.close();
            } finally {
                // Closes the connection on the early return too.
                file.close();
            }
            // The list closes only after a successful write; a failure leaves it open.
            close(null);
            host.showText(WebClient.dialogMessages[48]);
        } catch (Exception e) {
            host.showText(WebClient.fileLabels[32] + name);
        }
    }

    void delete() {
        try {
            FileConnection file = (FileConnection) Connector.open(focusedUrl());
            file.delete();
            file.close();
            // Listing again shows the folder without the deleted entry.
            list(folder);
        } catch (Exception e) {
            host.showText(WebClient.fileLabels[22]);
        }
    }

    // Closes the list: page takes its place, or the page before it comes back.
    void close(TileMap page) {
        // the main window gets its own menu back
        host.mainHandler.menu = null;
        host.mainHandler.setView(host.mainPane);
        // Found before setView or the page changes, so i is this list's slot.
        int i = window.indexOfItem(tileMap);
        if (page != null) {
            window.setItemAt(i, page);
        } else {
            window.navigateTo((byte) -1);
            window.dispatchEventRange(-1, 8, i, -1, true);
        }
        window.refreshCommands();
        host.refreshView();
    }

    // While the list shows with no menu or message over it, select opens the focused entry and
    // back goes up a folder; other keys go on.
    public void onKey(int keyCode) {
        // Keys act on the list only while no menu or popup is open and this list is the page
        // shown.
        boolean shown = pane.state != 1 && window.popupState != 1 && tileMap == window.getCurrentItem();
        if (shown && tileMap.focusedElement >= 0 && (keyCode == 8 || keyCode == 53)) {
            open();
        } else if (shown && keyCode == -7) {
            if (ROOTS.equals(folder)) {
                close(null);
            } else {
                list(parent());
            }
        } else {
            super.onKey(keyCode);
        }
    }
}
