import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser's static helpers: start-up, settings, fonts, text and byte handling.
 */
public class AppBootstrap {
    private static final String SETTINGS_STORE = "settings";
    public static boolean active = true;
    // Stands for an image that could not be loaded; painters draw nothing for it.
    public static Image placeholderImage = null;

    // the settings before the saved ones are read: restoring the defaults goes back to them
    static byte[] defaultSettings;

    public static void init() {
        // Every failed loadImage returns this one instance, so callers may test for it by
        // identity, as Board.hasTabImages does.
        placeholderImage = Image.createImage(1, 1);
        // Taken from the current settings, so init must run before the saved record is applied.
        // Run later, restoring the defaults would bring back the user's values.
        defaultSettings = settingsData();
    }

    // The status bar's clock text.
    public static void prepare() {
        lastClockUpdate = System.currentTimeMillis();
        clockText = formatClock();
    }

    public static void setActive(boolean on) {
        active = on;
    }

    // The saved settings record, or null when none was saved yet.
    public static byte[] loadSettings(Board board) {
        try {
            // The second argument creates the store when it is missing. Record ids start at 1, so
            // record 1 is the first record added.
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                // Closed in finally so a failed read does not leave the store open.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static void applySettings(byte[] data) {
        // Bytes 0 to 8 are required, else nothing is applied. Bytes 9 and 10 to 11 are optional,
        // so a record of 9 to 11 bytes still sets its first fields.
        if (data == null || data.length < 9) {
            return;
        }
        Settings.viewMode = data[0];
        Settings.fontSize = data[1];
        Settings.colorScheme = data[2];
        Settings.autoLoad = data[3];
        Settings.layoutMode = data[4];
        Settings.cacheMode = data[5];
        Settings.smoothScrolling = data[6] != 0;
        ImageSettings.imageMode = data[7];
        Board.startupSetting = data[8];
        // A record without byte 9 turns full screen off rather than leaving it as it was.
        Settings.fullScreen = data.length > 9 && data[9] != 0;
        // Theme and zoom are read only when both bytes are there: an 11-byte record leaves them
        // unchanged.
        if (data.length > 11) {
            Board.theme = data[10];
            Board.zoomMode = data[11];
        }
        // Not stored: it always follows the layout mode read above.
        Board.renderEnabled = Settings.layoutMode == 1;
    }

    static byte[] settingsData() {
        // The byte order must stay that of applySettings. theme and zoomMode are cut to one byte,
        // so values above 127 come back negative.
        return new byte[]{Settings.viewMode, Settings.fontSize, Settings.colorScheme, Settings.autoLoad,
                Settings.layoutMode, Settings.cacheMode, (byte) (Settings.smoothScrolling ? 1 : 0),
                ImageSettings.imageMode, Board.startupSetting, (byte) (Settings.fullScreen ? 1 : 0),
                (byte) Board.theme, (byte) Board.zoomMode};
    }

    public static void saveSettings() {
        byte[] data = settingsData();
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            try {
                // setRecord(1) relies on record 1 being the only record this class adds.
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isEnabled(byte setting) {
        return setting != 0;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean hasText(String s) {
        return !isEmpty(s);
    }

    public static boolean isAlnum(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    // The number in s, or 0 when s holds none.
    public static int toInt(String s) {
        try {
            // A null or empty string, a non-number and a value outside the int range all give 0
            // through the caught exception.
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static byte[] getBytes(String s) {
        try {
            // Falls back to the platform's default encoding where UTF-8 is not supported.
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }

    public static String[] split(String s, String separator) {
        // Empty parts are kept: "a,,b" split on "," gives {"a", "", "b"}, and an empty s gives one
        // empty part.
        return tokenize(s, separator, true);
    }

    // The parts of s between separators; empty parts are kept only when keepEmpty is set.
    public static String[] tokenize(String s, String separator, boolean keepEmpty) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            // Each pass takes the text up to the next separator, or to the end on the last pass.
            // With keepEmpty unset, "a,,b" gives {"a", "b"} and an empty s gives no parts.
            int end = s.indexOf(separator, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (end < 0) {
                break;
            }
            // The separator must not be empty: indexOf would find it again at start, and the loop
            // would not end.
            start = end + separator.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // ---- Fonts. A font id is Font face | style | size (their bits do not overlap); -1 is none.

    private static final int STYLE_BITS = 7;
    /**
     * The masks match the MIDP constants. Style 7 covers BOLD 1, ITALIC 2 and UNDERLINED 4. Size
     * 24 covers SMALL 8 and LARGE 16, with MEDIUM being 0. Face 96 covers MONOSPACE 32 and
     * PROPORTIONAL 64, with SYSTEM being 0.
     */
    private static final int SIZE_BITS = 24;
    private static final int FACE_BITS = 96;
    // Text sizes chosen by Settings.fontSize (0 to 4).
    private static final int[] TEXT_SIZES = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE,
            Font.SIZE_LARGE};
    // The font of window (dialog) pages.
    public static int windowFont = Font.SIZE_SMALL;

    public static int fontHandle(int style, int size) {
        // The face bits are dropped, so the id names the system face.
        return (style & STYLE_BITS) | (size & SIZE_BITS);
    }

    // The page text font at the size the user chose.
    public static int defaultFontId() {
        // The stored byte is clamped to 0 to 4, so an out-of-range value cannot index past the
        // table. Sizes 2 to 4 all map to LARGE, the largest MIDP size.
        return fontHandle(Font.STYLE_PLAIN, TEXT_SIZES[Math.max(0, Math.min(Settings.fontSize, 4))]);
    }

    public static int fontForSize(int size) {
        return fontHandle(Font.STYLE_PLAIN, size);
    }

    // Titles are bold.
    public static int fontForStyle(int size) {
        return fontHandle(Font.STYLE_BOLD, size);
    }

    // The face of font id face at the given size.
    public static int fontForFace(int face, int size) {
        // The style bits are dropped, so the result is plain.
        return (face & FACE_BITS) | (size & SIZE_BITS);
    }

    public static int fontIndex(Font font) {
        // Packs the same bits getFont reads, so getFont(fontIndex(f)) gives a font of the same
        // face, style and size.
        return font.getFace() | font.getStyle() | font.getSize();
    }

    // The Font of a font id, or null for a negative id.
    public static Font getFont(int id) {
        // Tested before masking: -1 has every bit set and would otherwise read as a large
        // proportional font with all styles.
        if (id < 0) {
            return null;
        }
        // Both face bits together, or both size bits together, are no MIDP value; they are read as
        // proportional and as large.
        int face = (id & FACE_BITS) == FACE_BITS ? Font.FACE_PROPORTIONAL : id & FACE_BITS;
        int size = (id & SIZE_BITS) == SIZE_BITS ? Font.SIZE_LARGE : id & SIZE_BITS;
        return Font.getFont(face, id & STYLE_BITS, size);
    }

    private static Font font(int id) {
        Font font = getFont(id);
        // The measuring methods below get the default font for a negative id instead of null.
        return font == null ? Font.getDefaultFont() : font;
    }

    public static int fontHeight(int id) {
        return font(id).getHeight();
    }

    public static int charWidth(int id, char c) {
        return font(id).charWidth(c);
    }

    public static int charsWidth(int id, char[] cs) {
        return font(id).charsWidth(cs, 0, cs.length);
    }

    public static int charsWidthRange(int id, char[] cs, int off, int len) {
        return font(id).charsWidth(cs, off, len);
    }

    public static int stringWidth(int id, String s) {
        return s == null ? 0 : font(id).stringWidth(s);
    }

    // Text colour: light on the dark colour scheme, else black.
    public static int fontColor(int id) {
        // The id is not used: the colour depends only on the scheme.
        return Settings.colorScheme == 1 ? 0xFFFFFF : 0x000000;
    }

    // How many leading chars of s fit in width.
    public static int fitIndex(String s, int width, int id) {
        Font font = font(id);
        int n = 0;
        // Counts chars while the running width stays within width; a null s gives 0. With chars 5
        // pixels wide and width 12, the answer is 2.
        for (int w = 0; s != null && n < s.length(); n++) {
            if ((w += font.charWidth(s.charAt(n))) > width) {
                break;
            }
        }
        return n;
    }

    // s, or its longest head that fits in width with suffix (null for none) added.
    public static String truncateText(String s, int width, int id, String suffix) {
        if (s == null || stringWidth(id, s) <= width) {
            return s;
        }
        suffix = suffix == null ? "" : suffix;
        // When the suffix alone is wider than width, fitIndex gets a negative width, and only the
        // suffix is returned.
        return s.substring(0, fitIndex(s, width - stringWidth(id, suffix), id)) + suffix;
    }

    // The length of the first line of text in width, ended by a newline or, when words is set, cut
    // after the last blank; font, when given, is used in place of the font id.
    public static int wrapChars(String text, int width, Font font, int id, boolean words) {
        Font f = font != null ? font : font(id);
        int n = 0;
        for (int w = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            if (c == '\n') {
                // The newline is counted in the length, so the next line starts after it.
                return n + 1;
            }
            if ((w += f.charWidth(c)) > width) {
                break;
            }
        }
        if (words && n < text.length()) {
            // The search starts at n, the char that overflowed, so a blank there ends the line
            // just after it. A blank at index 0 is ignored.
            int blank = text.lastIndexOf(' ', n);
            if (blank > 0) {
                n = blank + 1;
            }
        }
        // At least one char for non-empty text, so a char wider than width still moves the caller
        // on instead of looping on it. Empty text gives 0.
        return Math.max(n, Math.min(1, text.length()));
    }

    // ---- Strings and bytes. Text bytes are UTF-8.

    public static byte[] encodeString(String s) {
        return s == null ? null : getBytes(s);
    }

    public static byte[] encode(String s, String charset) {
        if (s == null) {
            // Unlike encodeString, null gives an empty array rather than null.
            return new byte[0];
        }
        try {
            // An empty charset, or one the platform does not know, falls back to UTF-8.
            return isEmpty(charset) ? getBytes(s) : s.getBytes(charset);
        } catch (UnsupportedEncodingException ex) {
            return getBytes(s);
        }
    }

    public static String decodeString(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(b.length);
        decodeText(b, 0, b.length, sb);
        return sb.toString();
    }

    public static void decodeText(byte[] b, int off, int len, StringBuffer sb) {
        try {
            sb.append(new String(b, off, len, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            sb.append(new String(b, off, len));
        }
    }

    public static char[] bytesToChars(byte[] b) {
        // Null gives an empty array, not null.
        return b == null ? new char[0] : decodeString(b).toCharArray();
    }

    public static char[] bufferChars(StringBuffer sb) {
        char[] cs = new char[sb.length()];
        sb.getChars(0, cs.length, cs, 0);
        return cs;
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null is equal to nothing else.
            return a == b;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static String nonNull(String s) {
        return s == null ? "" : s;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String join3(String a, String b, String c) {
        return a + b + c;
    }

    // Letters and digits that keep a word together when lines are broken.
    public static boolean isWordChar(char c) {
        // Everything from U+00C0 up to U+1FFF counts as a word char, so accented and non-Latin
        // letters are not split.
        return isAlnum(c) || c >= '\u00c0' && c < '\u2000';
    }

    public static boolean isNumber(String s) {
        s = s.trim();
        // At most 9 digits and no sign, so the value always fits in an int: 999999999 is below
        // 2^31 - 1.
        if (s.length() == 0 || s.length() > 9) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    // The leading number of an attribute value such as "120px" or "50%", or 0.
    public static int parseInt(String s) {
        if (s == null) {
            return 0;
        }
        s = s.trim();
        // One leading sign is skipped; "+" or "-" alone gives 0.
        int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
        int value = 0;
        // Digits stop at the first other char. Once value reaches 100000000, no more digits are
        // added, so it cannot overflow: "1234567890" gives 123456789.
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9' && value < 100000000; i++) {
            value = value * 10 + s.charAt(i) - '0';
        }
        return s.startsWith("-") ? -value : value;
    }

    // {type, charset} of a Content-Type value; the charset is null when none is named.
    public static String[] parseContentType(String value) {
        String[] result = new String[2];
        int semi = value.indexOf(';');
        result[0] = (semi < 0 ? value : value.substring(0, semi)).trim();
        // The search is in lower case, but the cut is made in value. The index holds as long as
        // lower-casing keeps the length, as it does for ASCII.
        int at = value.toLowerCase().indexOf("charset=");
        if (at >= 0) {
            // 8 is the length of "charset=". A later parameter after ';' is cut off: text/html;
            // charset="UTF-8" gives {text/html, UTF-8}.
            String charset = value.substring(at + 8).trim();
            int end = charset.indexOf(';');
            if (end >= 0) {
                charset = charset.substring(0, end);
            }
            // The length test keeps a lone quote from reaching substring(1, 0), which would throw.
            if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1) {
                charset = charset.substring(1, charset.length() - 1);
            }
            result[1] = charset.trim();
        }
        return result;
    }

    // A file list entry that may not be changed: the parent folder and hidden files.
    public static boolean isHiddenTitle(String title) {
        return isEmpty(title) || title.startsWith(".");
    }

    // "512B", "12.5K" or "3.2M".
    public static String formatSize(long n) {
        if (n < 1024) {
            return n + "B";
        }
        // Tenths are truncated, not rounded: 12800 gives 125 tenths, "12.5K"; 3355443 gives 32
        // tenths, "3.2M".
        long tenths = n < 1048576 ? n * 10 / 1024 : n * 10 / 1048576;
        return tenths / 10 + "." + tenths % 10 + (n < 1048576 ? "K" : "M");
    }

    // ---- The status bar clock.

    public static String clockText = "";
    public static long lastClockUpdate = 0L;

    // The time of day as "HH:MM".
    public static String formatClock() {
        Calendar now = Calendar.getInstance();
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        // Both fields are padded to two digits, so 9:05 becomes "09:05".
        return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
    }

    // ---- Big-endian readers and writers of the page data that Layout writes.

    public static int readInt(byte[] b, int off) {
        // The first byte needs no mask: shifting it by 24 pushes its sign-extended bits out of the
        // int.
        return (b[off] << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static int readShort(byte[] b, int off) {
        // Signed: bytes FF FF give -1, where bytesToInt gives 65535.
        return (short) ((b[off] << 8) | (b[off + 1] & 0xFF));
    }

    // An unsigned 2-byte value, such as a length written by writeBytes.
    public static int bytesToInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    public static void putInt(byte[] b, int off, int v) {
        // The inverse of readInt, high byte first.
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    // A 2-byte length, then the bytes; null is written as length 0.
    public static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        // n must be at most 65535. writeShort keeps only its low 16 bits while all n bytes are
        // still written, so bytesToInt would read a shorter length.
        int n = b == null ? 0 : b.length;
        out.writeShort(n);
        if (n > 0) {
            out.write(b);
        }
    }

    // {text, Integer bytes used} of an entry written by writeBytes.
    public static Object[] readEntry(byte[] b, int off) {
        int n = bytesToInt(b, off);
        StringBuffer sb = new StringBuffer(n);
        decodeText(b, off + 2, n, sb);
        // The second entry is how far the caller moves its offset: the 2 length bytes plus the
        // text.
        return new Object[]{sb.toString(), new Integer(2 + n)};
    }

    // n bytes read chunk bytes at a time; null for n <= 0.
    public static byte[] readChunk(DataInputStream in, int n, int chunk) throws IOException {
        if (n <= 0) {
            return null;
        }
        byte[] b = new byte[n];
        // chunk must be above 0. With n 10 and chunk 4, the reads are 4, 4 and 2 bytes; readFully
        // throws EOFException if the stream ends first.
        for (int off = 0; off < n; off += chunk) {
            in.readFully(b, off, Math.min(chunk, n - off));
        }
        return b;
    }

    public static void fillInts(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fillShorts(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fillBytes(byte[] a, byte v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    // Marks every slot unused.
    public static void reset(short[] slots) {
        if (slots != null) {
            // A null array is left alone.
            fillShorts(slots, (short) -1);
        }
    }

    // ---- Flags and rectangles.

    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static int setFlag(int value, int flag) {
        return value | flag;
    }

    public static int clearFlag(int value, int flag) {
        return value & ~flag;
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // Half-open: the right and bottom edges lie outside, so a w by h rectangle holds exactly w
        // times h points.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only touch at an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Whether two rectangles overlap; out gets the overlap {x, y, w, h}.
    public static boolean intersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2, int[] out) {
        if (!rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2)) {
            return false;
        }
        // For (0, 0, 10, 10) and (5, 5, 10, 10), out becomes {5, 5, 5, 5}. It is not written when
        // there is no overlap.
        out[0] = Math.max(x1, x2);
        out[1] = Math.max(y1, y2);
        out[2] = Math.min(x1 + w1, x2 + w2) - out[0];
        out[3] = Math.min(y1 + h1, y2 + h2) - out[1];
        return true;
    }

    public static boolean intersect(int[] a, int[] b, int[] out) {
        // Each array is {x, y, w, h}.
        return intersect(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3], out);
    }

    // ---- Element kinds (TileMap.kinds/subKinds as Layout writes them).

    // Elements the cursor can rest on: the ones the select key acts on.
    public static boolean isSelectable(byte kind, byte sub) {
        return kind == 4 || kind == 13 || kind == 44 || kind == 45 || kind == -124 || kind == -121 || kind == -120 || kind == 12 && sub != 7;
    }

    public static boolean isLink(byte kind) {
        return kind == 4;
    }

    // Link text: kind 0 text with a 4-byte link tag in front.
    public static boolean isInput(byte kind, byte sub) {
        return kind == 4 && sub == 0;
    }

    public static boolean isText(byte kind) {
        return kind == 0 || kind == 4;
    }

    public static boolean isTextKind(byte kind, byte sub) {
        return kind == 0 || kind == 4 && sub == 0;
    }

    public static boolean isImageKind(byte kind, byte sub) {
        return kind == 6 || kind == 4 && sub == 6;
    }

    // Elements whose value is read from their link entry.
    public static boolean isDirectKind(byte kind, byte sub) {
        return kind == 4;
    }

    public static boolean isEditableKind(byte kind, byte sub) {
        return kind == 12 && (sub == 0 || sub == 1 || sub == 18);
    }

    // Choice elements: select lists, check boxes and radio buttons.
    public static boolean isSelectKind(byte kind, byte sub) {
        return kind == 12 && (sub == 14 || sub == 2 || sub == 3);
    }

    public static boolean isButton(byte kind, byte sub) {
        return kind == 12 && (sub == 4 || sub == 5 || sub == 9 || sub == 28);
    }

    // Elements that get the focus frame: linked images and the form controls that draw no
    // focus of their own (check boxes and radios draw only their icon).
    public static boolean isInteractive(byte kind, byte sub) {
        return kind == 4 && sub == 6
                || kind == 12 && sub != 7 && sub != -120 && sub != 30 && sub != 31;
    }

    // Elements whose frame is not filled: all but the form controls.
    public static boolean isOutOfRange(int kind, int sub) {
        return kind != 12 || sub < 0;
    }

    // ---- Page tests.

    // Whether elements i and j are pieces of one link.
    public static boolean isContinuation(TileMap map, int i, int j) {
        // Only two kind 4 elements on a page with data can be pieces of one link. Bad indices give
        // false instead of throwing.
        if (i < 0 || j < 0 || i >= map.count || j >= map.count || map.kinds[i] != 4 || map.kinds[j] != 4
                || map.dataBytes == null) {
            return false;
        }
        int a = map.dataOffsets[i];
        int b = map.dataOffsets[j];
        // Both offsets must leave 4 bytes to read the tag.
        if (a < 0 || b < 0 || a + 4 > map.dataBytes.length || b + 4 > map.dataBytes.length) {
            return false;
        }
        int tag = readInt(map.dataBytes, a);
        // A tag of -1 is no link, so two untagged pieces are never joined.
        return tag != -1 && tag == readInt(map.dataBytes, b);
    }

    // Whether elements i and j are on one line row.
    public static boolean sameLine(TileMap map, int i, int j) {
        return i >= 0 && j >= 0 && i < map.count && j < map.count && map.elementLine[i] == map.elementLine[j];
    }

    // Whether the page holds flowing text.
    public static boolean isTextFlow(TileMap map) {
        return map.textRuns != null;
    }

    // Whether elements can lie over others (colour blocks, groups, boxes), so a tap tests them all.
    public static boolean allowsMultiHit(TileMap map) {
        for (int i = 0; i < map.count; i++) {
            // Every element is scanned on each call, so the cost grows with the page.
            if (map.kinds[i] == 11 || map.kinds[i] == 14 || map.kinds[i] == -126) {
                return true;
            }
        }
        return false;
    }

    // The overview shows the whole page, so every row is drawn.
    public static boolean isUnpaged(TileMap map) {
        return map.needsRescale();
    }

    // Shown at full size and wider than the view.
    public static boolean isZoomed(TileMap map) {
        return map.isLarge() && !map.needsRescale();
    }

    // Images on ordinary pages fill their box by tiling.
    public static boolean useTiling(TileMap map) {
        return map.layerType == 0;
    }

    // Whether the page carries form data.
    public static boolean hasValue(TileMap map) {
        return map.records != null && map.records.size() > 0;
    }

    // Whether a page code (TileMap.layerSize) is set.
    public static boolean isPresent(short code) {
        return code > 0;
    }

    // The form id of the selected form control.
    public static byte getFormId(TileMap map) {
        // The form id is kept in the record's width field, by which submitForm and resetForm match
        // controls. Needs a focused element with a record.
        return (byte) ((Record) map.records.elementAt(map.rows[map.focusedElement])).width;
    }

    // 999 while the page is locked, so that its memory is not freed; else its state bits.
    public static int getState(TileMap map) {
        return map.locked ? 999 : map.state;
    }

    // ---- Images.

    // The image cache key of an image name at a size.
    public static Long loadKey(String name, int w, int h) {
        // The name's hash takes the top 32 bits, and width and height take 16 bits each. A hash of
        // 0x12345678 at 100 by 50 gives 0x1234567800640032. Sizes above 65535 wrap, and names with
        // one hashCode at one size share a key.
        return new Long(((long) name.hashCode() << 32) | ((w & 0xFFFFL) << 16) | (h & 0xFFFFL));
    }

    // A built-in image by number, or the placeholder when there is none.
    public static Image loadImage(String id) {
        try {
            // Read from the application's resources as /<id>.png.
            return Image.createImage("/" + id + ".png");
        } catch (Exception ex) {
            if (placeholderImage == null) {
                // init also sets defaultSettings again, from the settings in effect at this
                // moment.
                init();
            }
            return placeholderImage;
        }
    }

    // An immutable copy of src resized to w x h.
    public static Image scaleImage(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            // Nearest neighbour: output row y takes source row y * sh / h, and column x takes x *
            // sw / w. Scaling 100 wide to 50 takes every second pixel.
            int row = y * sh / h * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    // The image laid over what is below it: its pixels take the given alpha (0 to 255).
    public static Image scaleImage(int alpha, Image src) {
        int[] rgb = new int[src.getWidth() * src.getHeight()];
        src.getRGB(rgb, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // The source alpha is replaced, not combined, so transparent pixels also take alpha.
            rgb[i] = (alpha << 24) | (rgb[i] & 0xFFFFFF);
        }
        return Image.createRGBImage(rgb, src.getWidth(), src.getHeight(), true);
    }

    // {width, height} from a PNG, GIF or JPEG header, or {-1, -1}.
    public static int[] imageSize(byte[] b) {
        try {
            if ((b[0] & 0xFF) == 0x89 && b[1] == 'P') {
                // PNG: the IHDR width and height are 4-byte big-endian values at offsets 16 and
                // 20.
                return new int[]{readInt(b, 16), readInt(b, 20)};
            }
            if (b[0] == 'G' && b[1] == 'I') {
                // GIF: the screen width and height are 2-byte little-endian values at offsets 6
                // and 8.
                return new int[]{(b[6] & 0xFF) | (b[7] & 0xFF) << 8, (b[8] & 0xFF) | (b[9] & 0xFF) << 8};
            }
            // JPEG: walks the segments after the FFD8 start marker. Each marker is followed by a
            // big-endian length that counts itself, so the next marker is at i + 2 + length.
            for (int i = 2; (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8; i += 2 + bytesToInt(b, i + 2)) {
                int m = b[i + 1] & 0xFF;
                // Start-of-frame markers are C0 to CF, except C4, C8 and CC, which are other
                // segments. The height is at i + 5 and the width at i + 7.
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                    return new int[]{bytesToInt(b, i + 7), bytesToInt(b, i + 5)};
                }
            }
        } catch (Exception ex) {
        }
        // A short, cut-off or unknown header ends here, through the caught index exception or
        // because no test matched.
        return new int[]{-1, -1};
    }

    // ---- Pointer tracking: the last few pointer samples give the flick speed in pixels per 100 ms.

    public static int velocityX = 0;
    public static int velocityY = 0;
    private static final int SAMPLES = 4;
    private static int[] trackX = new int[SAMPLES];
    private static int[] trackY = new int[SAMPLES];
    private static long[] trackTime = new long[SAMPLES];
    private static int tracked = 0;
    // How far the pointer may move and still tap.
    private static final int TAP_SLOP = 8;

    public static void stopScrolling() {
        tracked = 0;
        velocityX = velocityY = 0;
    }

    public static void startTracking(int x, int y, long time) {
        tracked = 0;
        trackPointer(x, y, time);
    }

    public static void trackPointer(int x, int y, long time) {
        if (tracked == SAMPLES) {
            // With 4 samples held, the oldest is dropped, so the newest always goes last.
            System.arraycopy(trackX, 1, trackX, 0, SAMPLES - 1);
            System.arraycopy(trackY, 1, trackY, 0, SAMPLES - 1);
            System.arraycopy(trackTime, 1, trackTime, 0, SAMPLES - 1);
            tracked--;
        }
        trackX[tracked] = x;
        trackY[tracked] = y;
        trackTime[tracked++] = time;
    }

    public static void computeVelocity() {
        velocityX = velocityY = 0;
        if (tracked > 1) {
            // At least 1 ms, so samples with one time stamp do not divide by zero.
            long dt = Math.max(1L, trackTime[tracked - 1] - trackTime[0]);
            // Pixels per 100 ms from the first to the last sample: 60 pixels over 200 ms gives 30.
            // Fewer than 2 samples give 0.
            velocityX = (int) ((trackX[tracked - 1] - trackX[0]) * 100L / dt);
            velocityY = (int) ((trackY[tracked - 1] - trackY[0]) * 100L / dt);
        }
    }

    public static boolean isTap(int x, int y, int pressX, int pressY) {
        // Inclusive on each axis: a release 8 pixels off both ways is still a tap.
        return Math.abs(x - pressX) <= TAP_SLOP && Math.abs(y - pressY) <= TAP_SLOP;
    }

    // ---- Memory and threads.

    // How pages are painted: 0 and 3 go through the off-screen page buffer.
    public static int bufferingMode = 0;
    // The selected image slot, -1 for none; with none, images on screen load at once.
    public static int selectedSlot = -1;

    // Pages kept in a window's history.
    public static int getHistoryLimit() {
        // 10 pages with a heap of at least 2 MiB (2097152 bytes), else 5.
        return Runtime.getRuntime().totalMemory() >= 2097152L ? 10 : 5;
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void pause(long millis) {
        try {
            // An interrupt ends the sleep early and is not passed on.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    // Drops the texts of a bookmark no longer used.
    public static void release(Bookmark bookmark) {
        bookmark.title = null;
        bookmark.url = null;
    }
}
