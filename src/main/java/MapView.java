/**
 * A component that owns a page (or overlays a window as its menu) and takes its keys and soft
 * commands. What it does not use itself goes on to the active window.
 */
public class MapView {
    Board host;
    // the options menu of the view
    PopupMenu pane;
    Anchor leftCommand;
    Anchor rightCommand;
    // the command that leaves the view
    Anchor command;
    TileMap tileMap;

    public MapView(Board host, PopupMenu pane) {
        this.host = host;
        this.pane = pane;
    }

    public void setCommands(Anchor left, Anchor right) {
        leftCommand = left;
        rightCommand = right;
    }

    /**
     * This base view uses no keys itself, so every key goes to the active window.
     */
    public void onKey(int keyCode) {
        host.getActiveWindow().executeAction(keyCode);
    }

    /**
     * Likewise every command goes on unhandled.
     */
    public void handleCommand(Anchor command) {
        host.getActiveWindow().handleCommand(command);
    }
}
