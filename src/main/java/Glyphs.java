/**
 * The shortcut keys of the menu commands, drawn after a command's label.
 */
public class Glyphs {
    // The keys that run a screen command on their own, or null when it has none.
    public static char[] getGlyphs(short command) {
        // Each call returns a new array; commands 4 and 120 both list '#'.
        switch (command) {
            case 1:
                return new char[]{'0'};
            case 4:
                return new char[]{'#', '2'};
            case 11:
                return new char[]{'9'};
            case 12:
                return new char[]{'7'};
            case 14:
                return new char[]{'*'};
            case 21:
                return new char[]{'3'};
            case 102:
                return new char[]{'1'};
            case 120:
                return new char[]{'#'};
            default:
                return null;
        }
    }
}
