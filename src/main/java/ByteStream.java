import java.io.ByteArrayOutputStream;

/**
 * The growable byte output a page's records are written to (TileMap.dataOut and auxOut).
 */
public class ByteStream extends ByteArrayOutputStream {

    public ByteStream(int capacity) {
        // Writes past the capacity move the bytes to a larger buffer, so an earlier snapshot()
        // goes stale.
        super(capacity);
    }

    /**
     * The bytes written so far, read in place while the stream stays open: the buffer itself, so
     * it may run past size() and changes to it reach the stream.
     */
    public byte[] snapshot() {
        return buf;
    }
}
