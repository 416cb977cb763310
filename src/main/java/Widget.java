/**
 * A page component that opens its own menu when chosen.
 */
public class Widget extends MapView {
    public Widget(Board host, PopupMenu pane) {
        super(host, pane);
    }

    public void activate() {
        // The menu opens over whichever window is active when this is chosen, not a fixed one.
        pane.show(host.getActiveWindow());
    }
}
