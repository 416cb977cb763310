/*
 * Holds one form control's state and converts it to and from a binary stream. writeTo emits the
 * fields in a fixed order and readFrom reads them back in exactly that order, so a field added to
 * one must be added at the same position in the other. Byte arrays, vectors and tables go through
 * TileMap's helpers, and strings go through writeUTF with AppBootstrap.nonNull standing in for
 * null. The constructors set type, and optionally subtype, and then let initContainers create the
 * history vector and attributes table for types 3 and 41.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class Record {
    /**
     * -1 marks type and subtype as unset; initContainers returns early for a type of -1.
     */
    byte type = -1;
    byte subtype = -1;
    byte[] header = null;
    byte[] payload = null;
    String title = null;
    byte[] icon = null;
    String url = null;
    int width = -1;
    int height = -1;
    byte[] selection = null;
    byte[] defaultSelection = null;
    /**
     * Rows of Object[]. Each element that is a String, byte[] or Boolean is written with its own
     * tag; any other element goes out as a bare -1 tag.
     */
    Vector items = null;
    boolean checked = false;
    boolean defaultChecked = false;
    /**
     * Null unless initContainers creates them for types 3 and 41, or readFrom fills them from the
     * stream.
     */
    Vector history = null;
    Hashtable attributes = null;
    /**
     * Per-control parameter bytes; defaults to 8 zero bytes. readFrom replaces it with whatever
     * length was stored.
     */
    byte[] params = new byte[8];
    boolean autoSubmit = false;
    boolean readOnly = false;
    boolean uneditable = false;
    boolean disabled = false;

    public Record(byte type) {
        this.type = type;
        initContainers();
    }

    public Record(byte type, byte subtype) {
        this.type = type;
        this.subtype = subtype;
        initContainers();
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        out.writeByte(type);
        out.writeByte(subtype);
        TileMap.writeBytes(out, header);
        TileMap.writeBytes(out, payload);
        out.writeUTF(AppBootstrap.nonNull(title));
        TileMap.writeBytes(out, icon);
        out.writeUTF(AppBootstrap.nonNull(url));
        out.writeInt(width);
        out.writeInt(height);
        TileMap.writeBytes(out, selection);
        TileMap.writeBytes(out, defaultSelection);

        // The row count is written as a single byte.
        byte size = 0;
        if (this.items != null)
            size = (byte) items.size();

        boolean writeable = true;
        // Only the first row is type-checked. If it is not an Object[], the whole list is written
        // as zero rows and reads back empty.
        if (items != null && items.size() > 0) {
            if (!(items.elementAt(0) instanceof Object[])) {
                writeable = false;
            }
        }

        if (!writeable) {
            out.writeByte(0);
        } else {
            out.writeByte(size);
            int count = 0;
            while (items != null && count < size) {
                Object[] arr = (Object[]) items.elementAt(count);
                // A null row is written with length 0 and reads back as an empty Object[0].
                byte len = (byte) (arr == null ? 0 : arr.length);
                out.writeByte(len);
                for (int k = 0; arr != null && k < arr.length; k++) {
                    if (arr[k] instanceof String) {
                        // Tag bytes are 4 for String, 5 for byte array and 13 for Boolean;
                        // readFrom switches on the same values.
                        out.writeByte(4);
                        out.writeUTF(AppBootstrap.nonNull((String) arr[k]));
                    } else if (arr[k] instanceof byte[]) {
                        out.writeByte(5);
                        TileMap.writeBytes(out, (byte[]) arr[k]);
                    } else if (arr[k] instanceof Boolean) {
                        out.writeByte(13);
                        out.writeBoolean(((Boolean) arr[k]).booleanValue());
                    } else {
                        // Any other element type writes only the tag, with no value, and readFrom
                        // rebuilds it as a plain new Object().
                        out.writeByte(-1);
                    }
                }
                count++;
            }
        }

        out.writeBoolean(checked);
        out.writeBoolean(defaultChecked);
        TileMap.writeVector(out, history);
        TileMap.writeTable(out, attributes);
        TileMap.writeBytes(out, params);
        out.writeBoolean(autoSubmit);
        out.writeBoolean(readOnly);
        out.writeBoolean(uneditable);
        out.writeBoolean(disabled);
    }

    public final void readFrom(DataInputStream din) throws IOException {
        type = din.readByte();
        subtype = din.readByte();
        header = TileMap.readBytes(din);
        payload = TileMap.readBytes(din);
        // A title or url written as null comes back as whatever nonNull substituted, not as null.
        title = din.readUTF();
        icon = TileMap.readBytes(din);
        url = din.readUTF();
        width = din.readInt();
        height = din.readInt();
        selection = TileMap.readBytes(din);
        defaultSelection = TileMap.readBytes(din);

        byte size;
        // A count of zero or less gives an empty vector and skips the row loop.
        Vector temp = ((size = din.readByte()) <= 0) ? new Vector() : new Vector(size);
        {
            int count = 0;
            while (count < size) {
                Object[] arr = new Object[din.readByte()];
                for (byte k = 0; k < arr.length; k++) {
                    // An unrecognised tag leaves that element null and reads no value bytes for
                    // it.
                    byte mark = din.readByte();
                    if (mark == 4)
                        arr[k] = din.readUTF();
                    else if (mark == 5)
                        arr[k] = TileMap.readBytes(din);
                    else if (mark == 13)
                        arr[k] = new Boolean(din.readBoolean());
                    else if (mark == -1)
                        arr[k] = new Object();
                }
                temp.addElement(arr);
                count++;
            }
        }
        // items is replaced by a new vector even when the stream held zero rows, so it is never
        // null after readFrom.
        items = temp;
        checked = din.readBoolean();
        defaultChecked = din.readBoolean();
        history = TileMap.readVector(din);
        attributes = TileMap.readTable(din);
        params = TileMap.readBytes(din);
        autoSubmit = din.readBoolean();
        readOnly = din.readBoolean();
        uneditable = din.readBoolean();
        disabled = din.readBoolean();
    }

    /**
     * Only types 3 and 41 get containers; the history vector starts with capacity 3.
     */
    private void initContainers() {
        if (type == -1)
            return;
        if (type == 3 || type == 41) {
            history = new Vector(3);
            attributes = new Hashtable();
        }
    }
}
