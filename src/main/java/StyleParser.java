import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * CSS for the page parser. A style sheet becomes a table of selector -> properties (property
 * name -> value text); the static lookups read the properties the browser draws by id:
 * 1 colour, 2 background colour, 3 top and bottom borders, 4 text-align, 5 font-size.
 */
public class StyleParser {
    public Hashtable styles = new Hashtable();

    private static final String[] COLOR_NAMES = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey",
            "silver", "maroon", "navy", "purple", "orange", "olive", "teal", "lime", "aqua", "fuchsia"};
    private static final int[] COLOR_VALUES = {0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080,
            0xC0C0C0, 0x800000, 0x000080, 0x800080, 0xFFA500, 0x808000, 0x008080, 0x00FF00, 0x00FFFF, 0xFF00FF};

    /**
     * The declarations of a style attribute ("color: red; font-size: small"), by lower-case
     * property name; "!important" is dropped.
     */
    public Hashtable parseInline(String style) {
        Hashtable props = new Hashtable();
        String[] decls = AppBootstrap.split(style, ";");
        for (int i = 0; i < decls.length; i++) {
            int colon = decls[i].indexOf(':');
            // colon > 0 skips declarations with no name or no colon; the value is everything after
            // the first colon, so a value holding colons stays whole.
            if (colon > 0) {
                String value = decls[i].substring(colon + 1);
                int important = value.indexOf('!');
                // Everything from the first '!' on is dropped, not only the word important.
                if (important >= 0) {
                    value = value.substring(0, important);
                }
                // Names are lower-cased, values only trimmed; a repeated property keeps its last
                // value.
                props.put(decls[i].substring(0, colon).trim().toLowerCase(), value.trim());
            }
        }
        return props;
    }

    /**
     * Adds the rules of a style sheet to styles. Each selector of a group gets the declarations;
     * a later declaration of a property wins. At-rules are skipped.
     */
    public void parseSheet(String css) {
        StringBuffer text = new StringBuffer(css.length());
        for (int i = 0; i < css.length();) {
            if (css.startsWith("/*", i)) {
                int end = css.indexOf("*/", i + 2);
                // An unclosed comment drops the rest of the sheet.
                i = end < 0 ? css.length() : end + 2;
            } else if (css.startsWith("<!--", i)) {
                // Only the HTML comment markers go; the rules between them stay.
                i += 4;
            } else if (css.startsWith("-->", i)) {
                i += 3;
            } else {
                char c = css.charAt(i++);
                // Control characters, line breaks included, become spaces so selectors split on
                // spaces alone.
                text.append(c < ' ' ? ' ' : c);
            }
        }
        css = text.toString();
        int pos = 0;
        int open;
        while ((open = css.indexOf('{', pos)) >= 0) {
            String selectors = css.substring(pos, open);
            // Text before the last ';' belongs to an earlier statement, such as an @import line,
            // and is dropped.
            selectors = selectors.substring(selectors.lastIndexOf(';') + 1).trim();
            // the block ends at its matching brace, so an at-rule's nested rules go with it
            int depth = 1;
            int close = open + 1;
            // close ends one past the matching '}'; an unclosed block runs to the end with depth
            // still above 0.
            for (; close < css.length() && depth > 0; close++) {
                char c = css.charAt(close);
                depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            }
            pos = close;
            if (selectors.startsWith("@")) {
                continue;
            }
            Hashtable props = parseInline(css.substring(open + 1, depth == 0 ? close - 1 : close));
            String[] group = AppBootstrap.split(selectors, ",");
            for (int i = 0; i < group.length; i++) {
                // descendant and child selectors are both kept as "a b"
                String[] words = AppBootstrap.tokenize(group[i].replace('>', ' '), " ", false);
                if (words.length == 0) {
                    continue;
                }
                // Words are rejoined with single spaces so the key is the same however the sheet
                // spaced them: "ul  >li" becomes "ul li".
                StringBuffer key = new StringBuffer(words[0]);
                for (int w = 1; w < words.length; w++) {
                    key.append(' ').append(words[w]);
                }
                Hashtable rule = (Hashtable) this.styles.get(key.toString());
                // A selector seen again merges into its rule; properties it repeats are replaced.
                if (rule == null) {
                    rule = new Hashtable();
                    this.styles.put(key.toString(), rule);
                }
                for (Enumeration e = props.keys(); e.hasMoreElements();) {
                    Object name = e.nextElement();
                    rule.put(name, props.get(name));
                }
            }
        }
    }

    /**
     * An RGB colour from a name, #rgb, #rrggbb, rrggbb or rgb(r,g,b); -1 when it is none.
     */
    public static int parseColor(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim().toLowerCase();
        for (int i = 0; i < COLOR_NAMES.length; i++) {
            if (COLOR_NAMES[i].equals(s)) {
                return COLOR_VALUES[i];
            }
        }
        try {
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                String[] parts = AppBootstrap.split(s.substring(4, s.length() - 1), ",");
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    // Each channel is clamped to 0-255; fewer than three parts or a non-integer
                    // such as a percentage throws and gives -1.
                    rgb = rgb << 8 | Math.min(255, Math.max(0, Integer.parseInt(parts[i].trim())));
                }
                return rgb;
            }
            if (s.startsWith("#")) {
                s = s.substring(1);
            }
            if (s.length() == 3) {
                // The short form doubles each digit: "#f0c" becomes "ff00cc".
                s = new StringBuffer().append(s.charAt(0)).append(s.charAt(0)).append(s.charAt(1)).append(s.charAt(1))
                        .append(s.charAt(2)).append(s.charAt(2)).toString();
            }
            int rgb = s.length() == 6 ? Integer.parseInt(s, 16) : -1;
            return rgb < 0 ? -1 : rgb;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The colour in a property value: the whole value, else its first word that is a colour
     * ("background: url(a.png) #fff"); -1 when there is none.
     */
    public static int parseColorValue(Object value) {
        if (!(value instanceof String)) {
            return -1;
        }
        // The whole value is tried first so "rgb(1, 2, 3)" is read before spaces split it.
        int color = parseColor((String) value);
        String[] words = AppBootstrap.tokenize((String) value, " ", false);
        for (int i = 0; color == -1 && i < words.length; i++) {
            color = parseColor(words[i]);
        }
        return color;
    }

    public static String asString(Object value) {
        return value instanceof String ? ((String) value).trim().toLowerCase() : null;
    }

    /**
     * A font-size value as a MIDP font size: 8 small, 0 medium, 16 large; -1 when it is none.
     * Lengths up to 12px are small and from 18px large (1em = 100% = 16px).
     */
    public static int parseFontSize(Object value) {
        String s = asString(value);
        if (s == null) {
            return -1;
        }
        // Substring tests, so x-small, smaller and larger count too.
        if (s.indexOf("small") >= 0) {
            return 8;
        }
        if (s.indexOf("large") >= 0) {
            return 16;
        }
        if ("medium".equals(s)) {
            return 0;
        }
        // the number in tenths: "1.2em" gives 12
        int tenths = 0;
        int i = 0;
        boolean point = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' && !point) {
                point = true;
            } else if (c >= '0' && c <= '9') {
                if (!point) {
                    tenths = tenths * 10 + (c - '0') * 10;
                } else if (s.charAt(i - 1) == '.') {
                    tenths += c - '0';
                }
            } else {
                break;
            }
        }
        // No leading digit or point: keywords such as inherit give -1.
        if (i == 0) {
            return -1;
        }
        // em and % scale 16px; any other unit counts as px. "1.2em" gives 19px, large; "100%"
        // gives 16px, medium; "12px" is small.
        int px = s.endsWith("em") ? tenths * 16 / 10 : s.endsWith("%") ? tenths * 16 / 1000 : tenths / 10;
        return px <= 12 ? 8 : px >= 18 ? 16 : 0;
    }

    /**
     * The top and bottom borders ({thickness, style 1 solid or 0 dotted, colour}, -1 where not
     * given) from border, border-top and border-bottom; null when the properties have none.
     */
    public static int[][] parseBorders(Hashtable props) {
        int[][] borders = null;
        // Paired by k >> 1: k 0 and 1 fill the top, 2 and 3 the bottom; border comes first, so
        // border-top and border-bottom override the fields they give.
        String[] keys = {"border", "border-top", "border", "border-bottom"};
        for (int k = 0; props != null && k < keys.length; k++) {
            String value = asString(props.get(keys[k]));
            if (value == null) {
                continue;
            }
            if (borders == null) {
                // Any border property makes the result non-null, even "none", which leaves all
                // fields -1.
                borders = new int[][]{{-1, -1, -1}, {-1, -1, -1}};
            }
            int[] side = borders[k >> 1];
            String[] words = AppBootstrap.tokenize(value, " ", false);
            for (int i = 0; i < words.length; i++) {
                String word = words[i];
                if (word.charAt(0) >= '0' && word.charAt(0) <= '9') {
                    int end = 0;
                    while (end < word.length() && word.charAt(end) >= '0' && word.charAt(end) <= '9') {
                        end++;
                    }
                    side[0] = Integer.parseInt(word.substring(0, end));
                } else if ("solid".equals(word)) {
                    side[1] = 1;
                } else if ("dotted".equals(word) || "dashed".equals(word) || "double".equals(word)) {
                    side[1] = 0;
                } else if (parseColor(word) != -1) {
                    side[2] = parseColor(word);
                }
            }
            // a style with no width draws one pixel
            if (side[1] != -1 && side[0] == -1) {
                side[0] = 1;
            }
        }
        return borders;
    }

    public static Object lookupProperty(String selector, String key, Hashtable rules) {
        Hashtable props = rules == null || selector == null ? null : (Hashtable) rules.get(selector);
        return props == null ? null : props.get(key);
    }

    /**
     * Property id of a rule: 1 and 2 the colour texts, 3 the borders (int[][]), 4 the
     * text-align text, 5 the font-size text; null when the rule or property is missing.
     */
    public static Object lookupValue(String selector, Hashtable rules, int prop) {
        Hashtable props = rules == null || selector == null ? null : (Hashtable) rules.get(selector);
        if (props == null) {
            return null;
        }
        switch (prop) {
            case 1:
                return props.get("color");
            case 2:
                // background-color wins over the background shorthand; parseColorValue picks the
                // colour out of a shorthand.
                return props.get("background-color") != null ? props.get("background-color") : props.get("background");
            case 3:
                return parseBorders(props);
            case 4:
                return asString(props.get("text-align"));
            default:
                return props.get("font-size");
        }
    }

    /** A colour (ids 1, 2) or font size (id 5) of a rule, -1 when it is not given. */
    public static int lookupInt(String selector, Hashtable rules, int prop) {
        Object value = lookupValue(selector, rules, prop);
        return prop == 5 ? parseFontSize(value) : parseColorValue(value);
    }

    /** The colour of the first class in a class list that has one, else -1. */
    public static int lookupIntAny(String classList, Hashtable rules) {
        String[] names = AppBootstrap.tokenize(classList, " ", false);
        // The order of classes in the attribute decides, not the order of the sheet.
        for (int i = 0; i < names.length; i++) {
            int color = lookupInt("." + names[i], rules, 1);
            if (color != -1) {
                return color;
            }
        }
        return -1;
    }

    /**
     * The properties of the descendant rules ("div .note", "#menu a") whose last part is
     * selector and whose other parts match enclosing elements in order. The stacks hold, per
     * enclosing element from the outermost, its {tag}, {#id} and {.class, ...} or null.
     */
    public static Vector resolveStyles(String selector, Stack ids, Stack classes, Stack tags, Hashtable rules) {
        Vector found = new Vector();
        if (rules == null) {
            return found;
        }
        for (Enumeration e = rules.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // start is where the space before selector must be; start <= 0 leaves no ancestor
            // part, so a bare selector key is skipped.
            int start = key.length() - selector.length() - 1;
            if (start <= 0 || key.charAt(start) != ' ' || !key.endsWith(selector)) {
                continue;
            }
            String[] parts = AppBootstrap.tokenize(key.substring(0, start), " ", false);
            int part = parts.length - 1;
            // Works from the innermost element out: each part takes the nearest unused level that
            // matches it, and levels in between are skipped, so child rules match as descendants.
            for (int level = tags.size() - 1; part >= 0 && level >= 0; level--) {
                if (matches(parts[part], (String[]) tags.elementAt(level), (String[]) ids.elementAt(level),
                        (String[]) classes.elementAt(level))) {
                    part--;
                }
            }
            if (part < 0) {
                found.addElement(rules.get(key));
            }
        }
        return found;
    }

    private static boolean matches(String part, String[] tag, String[] id, String[] classNames) {
        String name = tag == null ? "" : tag[0];
        // A part matches tag, #id, tag#id, .class or tag.class; a null tag level has an empty
        // name.
        if (part.equals(name) || id != null && (part.equals(id[0]) || part.equals(name + id[0]))) {
            return true;
        }
        for (int i = 0; classNames != null && i < classNames.length; i++) {
            if (part.equals(classNames[i]) || part.equals(name + classNames[i])) {
                return true;
            }
        }
        return false;
    }
}
