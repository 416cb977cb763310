/**
 * Draws a bookmark row (element kind -120, written by Layout.addBookmark): its title, framed while
 * it has the focus.
 */
public class ToggleRenderer {
    public static void draw(Painter painter, TileMap map, int index, Board board) {
        Record record = (Record) map.tiles.elementAt(map.rows[index]);
        int x = map.ids[index];
        int y = map.offsets[index];
        int width = map.ids2[index];
        int height = map.offsets2[index];
        if (map.parentIndex == index) {
            painter.setColor(board.colors[12]);
            painter.drawRect(x, y, width, height);
        }
        painter.setColor(board.colors[6]);
        painter.drawText(record.title, x + 2, y, width - 4, height, 1, 2, true);
    }
}
