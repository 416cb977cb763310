import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

/**
 * Copies a local file, or a photo taken with the camera, into a multipart upload body; draws a
 * row of the file list.
 */
public class ResourceUploader {

    /**
     * Writes the bytes of path to out until the load is cancelled. A file path is opened as a
     * file: address, a photo by its photo: address as it is. A file that cannot be opened leaves
     * the part empty.
     */
    public static void upload(String path, OutputStream out, Cursor2 cursor, TileMap page, int index, int total, boolean isPhoto)
            throws IOException {
        InputStream in;
        try {
            in = Connector.openInputStream(isPhoto ? path : "file://" + path);
        } catch (Exception e) {
            // A path that cannot be opened writes nothing and returns normally, so the upload goes
            // on with an empty part.
            return;
        }
        try {
            byte[] buf = new byte[1024];
            int n;
            // Cancelling stops the copy within one 1 KB buffer; a read of 0 or -1 also ends it.
            while (cursor.canContinue() && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } finally {
            // Closed even when writing to out fails.
            in.close();
        }
    }

    /**
     * Draws a row of the file list (element kind -121, written by Layout.addFavorLink): its title
     * in color, framed while it has the focus.
     */
    public static void draw(Painter painter, TileMap map, int index, int color, Board board) {
        Record record = (Record) map.records.elementAt(map.rows[index]);
        int x = map.elementX[index];
        int y = map.elementY[index];
        int width = map.elementWidth[index];
        int height = map.elementHeight[index];
        if (map.focusedElement == index) {
            painter.setColor(board.colors[12]);
            painter.drawRect(x, y, width, height);
        }
        painter.setColor(color);
        // Inset 2 pixels each side, left-aligned, vertically centred and clipped to the row.
        painter.drawText(record.title, x + 2, y, width - 4, height, 1, 2, true);
    }
}
