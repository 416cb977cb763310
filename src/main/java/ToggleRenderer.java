/**
 * Draws a bookmark row (element kind -120, written by Layout.addBookmark) like a favourite link
 * row, in the title colour.
 */
public class ToggleRenderer {
    public static void draw(Painter painter, TileMap map, int index, Board board) {
        // Colour slot 6 is passed as the row colour; all other drawing is left to
        // ResourceUploader.draw.
        ResourceUploader.draw(painter, map, index, board.colors[6], board);
    }
}
