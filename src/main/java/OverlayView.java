/**
 * A view laid over a window that draws its own rows: a gap (element kind -122, written by
 * Layout.addWidgetGap) and an end mark (kind -123, Layout.addEndMark).
 */
public class OverlayView extends MapView {
    public OverlayView(Board host, PopupMenu pane) {
        super(host, pane);
    }

    public void drawItem(byte kind, Painter painter, TileMap map, int index) {
        // Only the end mark is drawn here, as a line across the middle of its row; a gap draws
        // nothing.
        if (kind == -123) {
            int y = map.elementY[index] + map.elementHeight[index] / 2;
            painter.setColor(host.colors[7]);
            painter.drawLine(map.elementX[index], y, map.elementX[index] + map.elementWidth[index], y);
        }
    }
}
