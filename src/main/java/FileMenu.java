/**
 * The file manager view: lists entries on the active window's page, and may hold content that
 * waits to be saved into the chosen place.
 */
public class FileMenu extends MapView {
    // what is to be saved, or null when only browsing
    Object content;

    public FileMenu(Board host, PopupMenu pane, Object content) {
        super(host, pane);
        this.content = content;
    }

    // An entry is focused.
    public boolean canOpen() {
        TileMap page = host.getActiveWindow().getCurrentItem();
        return page != null && page.parentIndex >= 0;
    }

    public boolean canSave() {
        return content != null;
    }
}
