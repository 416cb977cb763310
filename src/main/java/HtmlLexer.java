import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A pull tokenizer over the bytes of an HTML page, for HtmlParser. Token codes: 1 end of
 * document, 2 start tag, 3 end tag, 4 text, 6 entity reference, 9 comment, 998 a declaration to
 * skip. Tags come balanced: an element with no content (void or "/>") reports atEnd() and is
 * followed by its end tag; unclosed p, li, option, td, th and tr are closed where the next one
 * (or a block) starts; a stray end tag is dropped, and one that closes an outer element first
 * closes the inner ones; the document end closes all. Text has its white space runs made one
 * space, and white space alone is not reported; script, style and textarea content is one raw
 * text. Markup is read as ASCII and text decoded with the page's charset.
 */
public class HtmlLexer {
    // the charset the transport named (null or empty when none)
    public String charsetName;
    // offset in the data of the next token
    public int position;

    private byte[] data;
    private String encoding;
    private int type;
    private String name;
    private String text;
    private boolean empty;
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private int attrs;
    // names of the open elements, the innermost last
    private Vector open = new Vector();
    // end tags still to report before the held start tag
    private int closing;
    private boolean held;
    // "script", "style" or "textarea" while reading that element's content
    private String raw;
    private int entityEnd;

    private static final String VOID = " br img input hr meta link base embed area col param wbr frame basefont isindex source ";
    private static final String BLOCKS = " p div ul ol dl table h1 h2 h3 h4 h5 h6 hr form blockquote pre center address ";
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "middot", "raquo",
            "laquo", "hellip", "mdash", "ndash", "bull", "times", "yen", "euro", "trade", "ldquo", "rdquo", "lsquo", "rsquo"};
    private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u00b7\u00bb\u00ab\u2026\u2014\u2013\u2022\u00d7\u00a5\u20ac\u2122\u201c\u201d\u2018\u2019";

    public HtmlLexer(byte[] data, String charsetName) {
        this.data = data;
        this.charsetName = charsetName;
        // With no charset named, text decodes as UTF-8.
        this.encoding = AppBootstrap.isEmpty(charsetName) ? "UTF-8" : charsetName;
        // a UTF-8 byte order mark is not text
        if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
            this.position = 3;
        }
        // The first token is read here, so tokenType is valid before any skipToken.
        skipToken();
    }

    public int tokenType() {
        return type;
    }

    public void setTokenType(int type) {
        this.type = type;
    }

    public boolean atEnd() {
        return type == 2 && empty;
    }

    /** The lower-case tag name of a start tag, the name of an entity reference, else null. */
    public String tagName() {
        return type == 2 || type == 6 ? name : null;
    }

    public int attrCount() {
        return attrs;
    }

    public String attrName(int i) {
        return attrNames[i];
    }

    /** The value with its entities decoded; null for an attribute without one. */
    public String attrValue(int i) {
        return attrValues[i];
    }

    /** The characters of a text, entity reference or comment token, else null. */
    public String textValue() {
        return type == 4 || type == 6 || type == 9 ? text : null;
    }

    /**
     * Decodes the page from pos on with the charset cs (the markup read so far, and the current
     * token, stay as they are).
     */
    public void reparseCharset(int pos, String cs) throws UnsupportedEncodingException {
        // Decoding nothing throws for an unknown cs before any field changes, so a bad name keeps
        // the old charset.
        new String(data, 0, 0, cs);
        this.encoding = cs;
        this.position = pos;
    }

    public void close() {
        data = null;
        open.removeAllElements();
    }

    public void skipToken() {
        // An element with no content was never pushed onto open, so its end tag pops nothing.
        if (type == 2 && empty) {
            type = 3;
        } else if (closing > 0) {
            closing--;
            endTag();
        } else if (held) {
            held = false;
            startTag();
        } else {
            read();
        }
    }

    private void endTag() {
        open.removeElementAt(open.size() - 1);
        type = 3;
    }

    private void startTag() {
        type = 2;
        // Only elements with content are pushed, so only they can start raw text.
        if (!empty) {
            open.addElement(name);
            if ("script".equals(name) || "style".equals(name) || "textarea".equals(name)) {
                raw = name;
            }
        }
    }

    private void read() {
        int len = data.length;
        while (true) {
            int p = position;
            // Raw content is read before any markup; empty content goes straight on to the end
            // tag, since raw is cleared.
            if (raw != null) {
                String content = readRaw();
                if (content.length() > 0) {
                    type = 4;
                    text = content;
                    return;
                }
                continue;
            }
            // At the end of the data each call reports one end tag for an open element, and type 1
            // only once none are left.
            if (p >= len) {
                if (open.isEmpty()) {
                    type = 1;
                } else {
                    endTag();
                }
                return;
            }
            if (isTagStart(p)) {
                byte c = data[p + 1];
                if (c == '!' && matchesAt(p, "<!--")) {
                    int end = indexOf("-->", p + 4);
                    text = decode(p + 4, end - p - 4);
                    // An unclosed comment runs to the end of the data, where indexOf gives its
                    // length.
                    position = Math.min(end + 3, len);
                    type = 9;
                    return;
                }
                // Doctypes and processing instructions are skipped up to the next '>'.
                if (c == '!' || c == '?') {
                    position = Math.min(indexOf(">", p) + 1, len);
                    type = 998;
                    return;
                }
                if (c == '/') {
                    int i = nameEnd(p + 2);
                    String tag = ascii(p + 2, i).toLowerCase();
                    position = Math.min(indexOf(">", i) + 1, len);
                    // With html, body, div, b open, "</div>" sets closing to 1: this token ends b
                    // and the next ends div.
                    int at = open.lastIndexOf(tag);
                    if (at >= 0) {
                        closing = open.size() - 1 - at;
                        endTag();
                        return;
                    }
                    // An end tag with no open element of its name is dropped and reading goes on.
                    continue;
                }
                readStartTag(p);
                int closes = impliedCloses();
                if (closes > 0) {
                    held = true;
                    // This call reports the first implied end tag, so one fewer is left pending.
                    closing = closes - 1;
                    endTag();
                } else {
                    startTag();
                }
                return;
            }
            // Only a known reference becomes a token; an unknown '&' stays in the text.
            if (data[p] == '&' && (text = entityAt(p)) != null) {
                name = ascii(p + 1, entityEnd - 1);
                position = entityEnd;
                type = 6;
                return;
            }
            int end = p + 1;
            // A text run stops before a tag or a known entity reference.
            while (end < len && !isTagStart(end) && !(data[end] == '&' && entityAt(end) != null)) {
                end++;
            }
            position = end;
            text = collapse(decode(p, end - p));
            // White space alone collapses to one space and is not reported.
            if (!" ".equals(text)) {
                type = 4;
                return;
            }
        }
    }

    // Reads a start tag at p: its name, attributes and whether it has content.
    private void readStartTag(int p) {
        int len = data.length;
        int i = nameEnd(p + 1);
        name = ascii(p + 1, i).toLowerCase();
        // Spaces around the name keep "b" from matching inside "br".
        empty = VOID.indexOf(" " + name + " ") >= 0;
        attrs = 0;
        while (i < len) {
            byte c = data[i];
            if (c == '>') {
                i++;
                break;
            }
            // "/>" makes any element empty, void or not.
            if (c == '/' && i + 1 < len && data[i + 1] == '>') {
                empty = true;
                i += 2;
                break;
            }
            int start = i;
            while (i < len && !isSpace(data[i]) && data[i] != '=' && data[i] != '>' && data[i] != '/') {
                i++;
            }
            // A character that cannot start a name, such as a lone '/', is skipped.
            if (i == start) {
                i++;
                continue;
            }
            String attr = ascii(start, i).toLowerCase();
            while (i < len && isSpace(data[i])) {
                i++;
            }
            String value = null;
            if (i < len && data[i] == '=') {
                i++;
                while (i < len && isSpace(data[i])) {
                    i++;
                }
                if (i < len && (data[i] == '"' || data[i] == '\'')) {
                    byte quote = data[i++];
                    start = i;
                    while (i < len && data[i] != quote) {
                        i++;
                    }
                    value = decode(start, i - start);
                    // Skips the closing quote; an unclosed quote runs to the end of the data.
                    i++;
                } else {
                    start = i;
                    while (i < len && !isSpace(data[i]) && data[i] != '>') {
                        i++;
                    }
                    value = decode(start, i - start);
                }
                // Entities are decoded after the charset, so "&amp;" in a value becomes '&'.
                value = unescape(value);
            }
            // Full arrays double: 8 slots become 16.
            if (attrs == attrNames.length) {
                String[] names = new String[attrs * 2];
                String[] values = new String[attrs * 2];
                System.arraycopy(attrNames, 0, names, 0, attrs);
                System.arraycopy(attrValues, 0, values, 0, attrs);
                attrNames = names;
                attrValues = values;
            }
            attrNames[attrs] = attr;
            attrValues[attrs++] = value;
        }
        // After an unclosed quote i can be one past the end.
        position = Math.min(i, len);
    }

    // How many open elements the start tag just read closes first: the outermost open one it
    // ends, looking no further than the element that holds it.
    private int impliedCloses() {
        String targets;
        String barriers;
        if ("li".equals(name)) {
            targets = " li ";
            barriers = " ul ol ";
        } else if ("option".equals(name)) {
            targets = " option ";
            barriers = " select ";
        } else if ("td".equals(name) || "th".equals(name)) {
            targets = " td th ";
            barriers = " tr table ";
        } else if ("tr".equals(name)) {
            targets = " tr td th ";
            barriers = " table ";
        } else if (BLOCKS.indexOf(" " + name + " ") >= 0) {
            targets = " p ";
            barriers = " td th li div table body ";
        } else {
            return 0;
        }
        int found = -1;
        // From the innermost element outward up to a barrier, the outermost target wins; with ul,
        // li, b open, a new li returns 2 and ends b and li.
        for (int i = open.size() - 1; i >= 0; i--) {
            String tag = " " + open.elementAt(i) + " ";
            if (barriers.indexOf(tag) >= 0) {
                break;
            }
            if (targets.indexOf(tag) >= 0) {
                found = i;
            }
        }
        // The count includes every element inside the one found.
        return found < 0 ? 0 : open.size() - found;
    }

    // The content of the raw element up to its end tag (left to be read next).
    private String readRaw() {
        int end = position;
        String endTag = "</" + raw;
        // The end tag is found in any case; with none, the content runs to the end of the data.
        while (end < data.length && !matchesAt(end, endTag)) {
            end++;
        }
        String content = decode(position, end - position);
        position = end;
        // Textarea content has its entities decoded; script and style stay as written.
        if ("textarea".equals(raw)) {
            content = unescape(content);
        }
        // Cleared so the next read sees the end tag as markup.
        raw = null;
        return content;
    }

    private boolean isTagStart(int i) {
        if (data[i] != '<' || i + 1 >= data.length) {
            return false;
        }
        byte c = data[i + 1];
        // '<' must be followed by a letter, '!', '?' or '/' and a letter, so "a < b" and a
        // trailing '<' stay text.
        return isLetter(c) || c == '!' || c == '?' || c == '/' && i + 2 < data.length && isLetter(data[i + 2]);
    }

    private static boolean isLetter(byte c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static boolean isSpace(byte c) {
        // Bytes from 0x80 are negative, so no byte of a multi-byte character counts as space.
        return c >= 0 && c <= ' ';
    }

    private int nameEnd(int i) {
        while (i < data.length && (isLetter(data[i]) || data[i] >= '0' && data[i] <= '9' || data[i] == '-' || data[i] == ':' || data[i] == '_')) {
            i++;
        }
        return i;
    }

    // True when the ASCII text s (lower case) is at i, in any case.
    private boolean matchesAt(int i, String s) {
        if (i + s.length() > data.length) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            int c = data[i + k];
            if (c >= 'A' && c <= 'Z') {
                // Only the data is made lower case, so s must already be lower case.
                c += 32;
            }
            if (c != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    // Offset of s at or after from, or the data length when it is not there.
    private int indexOf(String s, int from) {
        for (int i = from; i < data.length; i++) {
            if (matchesAt(i, s)) {
                return i;
            }
        }
        return data.length;
    }

    private String ascii(int from, int to) {
        char[] cs = new char[to - from];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = (char) (data[from + i] & 0xFF);
        }
        return new String(cs);
    }

    private String decode(int off, int len) {
        try {
            return new String(data, off, len, encoding);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset falls back to the platform default.
            return new String(data, off, len);
        }
    }

    // The character of a known entity reference at i ("&amp;", "&#38;", "&#x26;"), setting
    // entityEnd after its ';'; else null.
    private String entityAt(int i) {
        int end = i + 1;
        // Reference names are at most ten characters; a longer run is not a reference.
        while (end < data.length && end - i <= 10 && (isLetter(data[end]) || data[end] >= '0' && data[end] <= '9' || data[end] == '#')) {
            end++;
        }
        // "&;" and a reference with no ';' are plain text.
        if (end >= data.length || data[end] != ';' || end == i + 1) {
            return null;
        }
        entityEnd = end + 1;
        return entity(ascii(i + 1, end));
    }

    private static String entity(String ref) {
        if (ref.startsWith("#")) {
            try {
                int code = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                // Zero and values above 0xFFFF give null, so the '&' stays as text.
                return code > 0 && code <= 0xFFFF ? String.valueOf((char) code) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (int i = 0; i < ENTITY_NAMES.length; i++) {
            if (ENTITY_NAMES[i].equals(ref)) {
                // ENTITY_CHARS holds one character per name in the same order; the two must change
                // together.
                return ENTITY_CHARS.substring(i, i + 1);
            }
        }
        return null;
    }

    // s with its known entity references replaced; other '&' stay.
    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length();) {
            int semi = s.charAt(i) == '&' ? s.indexOf(';', i) : -1;
            // Only a ';' within a few characters after '&' makes a reference; "&amp;" gives '&'.
            String value = semi > i + 1 && semi - i <= 10 ? entity(s.substring(i + 1, semi)) : null;
            if (value != null) {
                out.append(value);
                i = semi + 1;
            } else {
                out.append(s.charAt(i++));
            }
        }
        return out.toString();
    }

    /**
     * Each run of control or space characters becomes one space: "a \n\t b" gives "a b".
     */
    private static String collapse(String s) {
        StringBuffer out = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > ' ') {
                out.append(c);
            } else if (!space) {
                out.append(' ');
            }
            space = c <= ' ';
        }
        return out.toString();
    }
}
