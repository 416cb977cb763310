import java.io.UnsupportedEncodingException;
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
    public static Image placeholderImage = null;
    public static Image emptyImage = null;
    public static Font[] fonts = null;

    public static void init() {
        placeholderImage = Image.createImage(1, 1);
        emptyImage = Image.createImage(1, 1);
    }

    // The small, medium and large system fonts, by text size.
    public static void prepare() {
        fonts = new Font[]{Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    }

    public static void setActive(boolean on) {
        active = on;
    }

    // The saved settings record, or null when none was saved yet.
    public static byte[] loadSettings(Board board) {
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public static void applySettings(byte[] data) {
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
    }

    public static void saveSettings() {
        byte[] data = {Settings.viewMode, Settings.fontSize, Settings.colorScheme, Settings.autoLoad,
                Settings.layoutMode, Settings.cacheMode, (byte) (Settings.smoothScrolling ? 1 : 0),
                ImageSettings.imageMode, Board.startupSetting};
        try {
            RecordStore store = RecordStore.openRecordStore(SETTINGS_STORE, true);
            try {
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
            return Integer.parseInt(s.trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    public static byte[] getBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s.getBytes();
        }
    }

    public static String[] split(String s, String separator) {
        return tokenize(s, separator, true);
    }

    // The parts of s between separators; empty parts are kept only when keepEmpty is set.
    public static String[] tokenize(String s, String separator, boolean keepEmpty) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (end < 0) {
                break;
            }
            start = end + separator.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
