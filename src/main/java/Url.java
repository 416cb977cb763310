/*
 * Parses URL strings into scheme, authority, user info, host, port, path, query and fragment,
 * resolves relative references against a base Url, and turns the parts back into text with
 * toUrlString. The private constructor trims the input, drops a "url:" prefix, accepts a scheme
 * only from a fixed set, copies the base's parts when the reference may inherit them and cuts off
 * the fragment. It then hands the rest to parse, which overwrites each part it finds.
 * resolveRelative chains these steps for string callers. Static helpers percent-encode and decode
 * text, expand $-templates, split host from path and build download entry arrays.
 */
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class Url {
    private String scheme;
    public String host;
    /**
     * -1 means no port was given.
     */
    private int port = -1;
    /**
     * Set by parse to the path, followed by "?" and the query when a query is present.
     */
    private String pathAndQuery;
    private String query;
    private String authority;
    public String path;
    private String userInfo;
    private String fragment;
    /**
     * When true, parse percent-encodes the final path through escape.
     */
    private boolean encodePath = false;

    /**
     * Parses a standalone URL, with no base to resolve against.
     */
    public Url(String str) {
        this(null, str);
    }

    public Url(String str, boolean encodePath) {
        this(null, str, encodePath);
    }

    private Url(Url base, String str) {
        this(base, str, false);
    }

    /**
     * Parses str and resolves it against base when base is given. encodePath makes parse
     * percent-encode the resulting path.
     */
    private Url(Url base, String str, boolean encodePath) {
        this.encodePath = encodePath;
        int start = 0;
        String scheme = null;
        boolean fragmentOnly = false;
        boolean inheritsBase = false;
        String ref;
        // pos ends just past the last character above space, so trailing spaces and control
        // characters are ignored.
        int pos = (ref = str).length();
        while (pos > 0) {
            if (ref.charAt(pos - 1) > ' ')
                break;
            pos--;
        }
        // Leading spaces and control characters are skipped in the same way.
        while (start < pos) {
            if (ref.charAt(start) > ' ')
                break;
            start++;
        }
        // A "url:" prefix in any letter case is dropped.
        if (ref.regionMatches(true, start, "url:", 0, 4))
            start += 4;
        // A reference that begins with '#' is fragment-only, so no scheme scan is made.
        if (start < str.length() && str.charAt(start) == '#')
            fragmentOnly = true;

        int colonPos = start;
        // Looks for a colon before the first '/'. Only http, https, wtai, sms and smsto count as
        // schemes. Any other prefix, such as "ftp:x", leaves scheme null and start unchanged, so
        // the whole text is treated as a relative path.
        while (!fragmentOnly && colonPos < pos) {
            char c;
            if ((c = str.charAt(colonPos)) == '/') {
                break;
            }
            if (c == ':') {
                scheme = str.substring(start, colonPos).toLowerCase();
                if (!"http".equals(scheme) && !"wtai".equals(scheme) && !"https".equals(scheme) && !"sms".equals(scheme) &&
                        !"smsto".equals(scheme)) {
                    scheme = null;
                    break;
                }
                start = colonPos + 1;
                break;
            }
            colonPos++;
        }
        this.scheme = scheme;
        // A reference without a scheme always inherits the base's parts. One with the same scheme
        // inherits them only when the base path starts with '/'. A different scheme takes nothing
        // from the base.
        if (base != null && (scheme == null || scheme.equals(base.scheme)) && ((base.path != null &&
                base.path.startsWith("/")) || scheme == null)) {
            this.scheme = base.scheme;
            inheritsBase = true;
            this.authority = base.authority;
            this.userInfo = base.userInfo;
            this.host = base.host;
            this.port = base.port;
            this.pathAndQuery = base.pathAndQuery;
            this.path = base.path;
        }
        // The fragment runs from the first '#' after start to the trimmed end. pos then stops at
        // the '#', so parse never sees the fragment.
        if ((colonPos = str.indexOf('#', start)) >= 0) {
            this.fragment = str.substring(colonPos + 1, pos);
            pos = colonPos;
        }
        // When nothing is left after the scheme and fragment, as with "#top" or "", the base's
        // query is kept, and the base's fragment too unless one was given.
        if (inheritsBase && start == pos) {
            this.query = base.query;
            if (this.fragment == null)
                this.fragment = base.fragment;
        }
        parse(this, str, start, pos);
    }

    // Percent-encodes everything except the usual URL delimiters.
    private static String escape(String path) {
        String ret = path;
        try {
            // The delimiter set replaces path and is passed to urlEncode as its safe characters;
            // spaces still become '+'.
            path = "/\\@#?%~!$^&*()_+-={}|[]:;,.";
            ret = urlEncode(ret, path);
        } catch (Exception ex) {
            ret = ret;
        }
        return ret;
    }

    // Splits str[start, end) into query, authority and path, resolving it against the parts already held by target.
    private void parse(Url target, String str, int start, int end) {
        // Starting values are target's current parts, which the constructor may have copied from
        // the base, so any part not found in str keeps the inherited value.
        String newAuthority = target.authority;
        String newUserInfo = target.userInfo;
        String newHost = target.host;
        int newPort = target.port;
        String newPath = target.path;
        String newQuery = target.query;
        String newFragment = target.fragment;
        boolean relativePart = false;
        boolean queryOnly = false;
        if (start < end) {
            int queryStart;
            // queryOnly is set when the first '?' sits exactly at start, as in "?page=2".
            queryOnly = (queryStart = str.indexOf('?')) == start;
            if (queryStart != -1 && queryStart < end) {
                String query = str.substring(queryStart + 1, end);
                // Each '&' part that contains '=' has its key and value escaped, and parts without
                // '=' are copied as they are, so "q=a b&x" becomes "q=a+b&x". An empty query after
                // '?' is kept as "".
                if (!AppBootstrap.isEmpty(query)) {
                    StringBuffer queryBuf = new StringBuffer();
                    String[] queryParts = AppBootstrap.split(query, "&");
                    int i = 0;
                    while (i < queryParts.length) {
                        int assignPos;
                        if ((assignPos = queryParts[i].indexOf('=')) == -1) {
                            queryBuf.append(queryParts[i]);
                        } else {
                            String key = queryParts[i].substring(0, assignPos);
                            String value = queryParts[i].substring(assignPos + 1);
                            queryBuf.append(escape(key)).append('=').append(escape(value));
                        }
                        if (i != queryParts.length - 1)
                            queryBuf.append('&');
                        i++;
                    }

                    query = queryBuf.toString();
                }
                newQuery = query;
                // The query is cut off so that the later steps see only the authority and the
                // path.
                if (end > queryStart)
                    end = queryStart;
                str = str.substring(0, queryStart);
            }
        }
        // A leading "//" starts an authority that ends at the next '/', or else at '?', or else at
        // the range end. For example, "//u@h:8080/p" gives authority "u@h:8080" and userInfo "u",
        // and leaves "/p" for the path step.
        if (start <= end - 2 && str.charAt(start) == '/' && str.charAt(start + 1) == '/') {
            start += 2;
            int authorityEnd;
            if ((authorityEnd = str.indexOf('/', start)) < 0 && (authorityEnd = str.indexOf('?', start)) < 0) {
                authorityEnd = end;
            }
            if (authorityEnd > end)
                authorityEnd = end;
            newHost = newAuthority = str.substring(start, authorityEnd);
            int atPos;
            if ((atPos = newAuthority.indexOf('@')) != -1) {
                newUserInfo = newAuthority.substring(0, atPos);
                newHost = newAuthority.substring(atPos + 1);
            } else {
                newUserInfo = null;
            }
            if (newHost != null) {
                // The text after ':' is converted by AppBootstrap.toInt and removed from host
                // unless that gives 0. A bare trailing ':' leaves port at -1 and is stripped.
                int portPos = newHost.indexOf(':');
                newPort = -1;
                if (portPos >= 0) {
                    if (newHost.length() > portPos + 1) {
                        newPort = AppBootstrap.toInt(newHost.substring(portPos + 1));
                    }
                    if (newPort != 0) {
                        newHost = newHost.substring(0, portPos);
                    }
                }
            } else {
                newHost = "";
            }
            // A port value below -1 from toInt raises IllegalArgumentException.
            if (newPort < -1)
                throw new IllegalArgumentException();
            start = authorityEnd;
            // A non-empty authority drops the inherited path, so "//other" does not keep the
            // base's path.
            if (newAuthority != null && newAuthority.length() > 0)
                newPath = "";
        }
        if (newHost == null)
            newHost = "";
        if (start < end) {
            // An absolute path replaces the old one outright, with no dot-segment cleanup.
            if (str.charAt(start) == '/') {
                newPath = str.substring(start, end);

            } else if (newPath != null && newPath.length() > 0) {
                // A relative path replaces everything after the base path's last '/', so base
                // "/a/b.html" with "c.html" gives "/a/c.html". A base path with no '/' under an
                // authority gets a "/" inserted.
                relativePart = true;
                int lastSlash = newPath.lastIndexOf('/');
                String separator = "";
                if (lastSlash == -1 && newAuthority != null) {
                    separator = "/";
                }
                newPath = newPath.substring(0, lastSlash + 1) + separator + str.substring(start, end);
            } else {
                // With no base path, a leading '/' is added only when an authority exists.
                String separator = (newAuthority != null) ? "/" : "";
                newPath = separator + str.substring(start, end);

            }
        } else if (queryOnly && newPath != null) {
            // A bare "?query" keeps the base directory: "/a/b.html" becomes "/a/", and a path
            // without '/' becomes "/".
            int lastSlash = newPath.lastIndexOf('/');
            if (lastSlash < 0)
                lastSlash = 0;

            newPath = newPath.substring(0, lastSlash) + "/";
        }
        if (newPath == null)
            newPath = "";
        // Dot segments are collapsed only for merged relative paths. Each "/./" is removed, so
        // "/a/./b" becomes "/a/b".
        if (relativePart) {
            int idx;
            while ((idx = newPath.indexOf("/./")) >= 0) {
                newPath = new StringBuffer(
                        newPath.substring(0, idx)
                ).append(newPath.substring(idx + 2)).toString();
            }
            int lastSlash;
            idx = 0;
            // Each "/../" after index 0 removes itself and the segment before it, then the search
            // restarts, so "/a/b/../c" becomes "/a/c". When no '/' comes before it, as in
            // "a/../b", the search moves past it.
            while ((idx = newPath.indexOf("/../", idx)) > 0) {
                if ((lastSlash = newPath.lastIndexOf('/', idx - 1)) >= 0) {
                    newPath = newPath.substring(0, lastSlash) + newPath.substring(idx + 3);
                    idx = 0;
                    continue;
                }
                idx += 3;
            }
            // A trailing "/.." removes the last segment, so "/a/b/.." becomes "/a/".
            while (newPath.endsWith("/..") && (lastSlash = newPath.lastIndexOf('/', newPath.length() - 4)) >= 0) {
                newPath = newPath.substring(0, lastSlash + 1);
            }
            // A leading "./" is removed when more follows, and a trailing "/." loses its dot, so
            // "/a/." becomes "/a/".
            if (newPath.startsWith("./") && newPath.length() > 2)
                newPath = newPath.substring(2);
            if (newPath.endsWith("/."))
                newPath = newPath.substring(0, newPath.length() - 1);
        }
        // This applies to every path: one leading "/../" is reduced to "/", so "/../x" becomes
        // "/x".
        if (newPath.startsWith("/../"))
            newPath = newPath.substring(3, newPath.length());
        if (this.encodePath && newPath != null)
            newPath = escape(newPath);

        // All parts are written back to target together.
        target.host = newHost;
        target.port = newPort;
        target.pathAndQuery = (newQuery == null) ? newPath : newPath + "?" + newQuery;
        target.userInfo = newUserInfo;
        target.path = newPath;
        target.fragment = newFragment;
        target.query = newQuery;
        target.authority = newAuthority;
    }


    public static String toUrlString(Url url) {
        // 根据URL组件计算StringBuffer容量
        int cap = 1;
        cap += (url.scheme == null ? 0 : url.scheme.length());
        if (url.authority != null && url.authority.length() > 0)
            cap += 2 + url.authority.length();

        if (url.path != null)
            cap += url.path.length();

        if (url.query != null)
            cap += 1 + url.query.length();

        if (url.fragment != null)
            cap += 1 + url.fragment.length();

        StringBuffer str = new StringBuffer(cap);
        if (url.scheme != null) {
            str.append(url.scheme);
            str.append(":");
        }
        if (url.authority != null && url.authority.length() > 0) {
            str.append("//");
            str.append(url.authority);
        }
        if (url.path != null) {
            str.append(url.path.length() == 0 ? "/" : url.path);
        }
        if (url.query != null) {
            str.append('?');
            str.append(url.query);
        }
        if (url.fragment != null) {
            str.append("#");
            str.append(url.fragment);
        }

        return str.toString();
    }

    /**
     * '+' becomes a space. Each run of consecutive %XX escapes is turned into bytes and decoded
     * together with charset, or with the platform default when charset is null, so "%C3%A9" in
     * UTF-8 gives one character. The original string object is returned when nothing was decoded.
     */
    public static final String urlDecode(String text, String charset) throws UnsupportedEncodingException {
        boolean needToChange = false;
        StringBuffer buffer = new StringBuffer();
        int len = text.length();
        int i = 0;

        while (i < len) {
            switch (text.charAt(i)) {
                case '+':
                    buffer.append(' ');
                    i++;
                    needToChange = true;
                    break;
                case '%':
                    try {
                        // (len - i) / 3 is the largest number of complete escapes that can fit in
                        // the rest of the text.
                        byte[] bytes = new byte[(len - i) / 3];
                        int pos = 0;

                        while (i + 2 < len && text.charAt(i) == '%') {
                            bytes[pos++] = (byte) Integer.parseInt(text.substring(i + 1, i + 3), 16);
                            i += 3;
                        }

                        // A '%' with fewer than two characters after it, such as a trailing "%4",
                        // is rejected; bad hex digits are rejected in the catch below.
                        if (i < len && text.charAt(i) == '%') {
                            throw new IllegalArgumentException(
                                    "URLDecoder: Incomplete trailing escape (%) pattern");
                        }

                        // 转码
                        buffer.append(charset != null ? new String(bytes, 0, pos, charset) : new String(bytes, 0, pos));
                        needToChange = true;
                    } catch (NumberFormatException pe) {
                        throw new IllegalArgumentException(
                                "URLDecoder: Illegal hex characters in escape (%) pattern - "
                                        + pe.getMessage());
                    }
                    break;
                default:
                    buffer.append(text.charAt(i));
                    i++;
                    break;
            }
        }

        if (needToChange) {
            return buffer.toString();
        } else {
            return text;
        }
    }

    /**
     * Encodes the bytes from AppBootstrap.getBytes. Space becomes '+', newline becomes %0A, and
     * letters, digits and ".-_*" are kept. Characters listed in safeChars are also kept. An
     * empty input gives "".
     */
    public static final String urlEncode(String text, String safeChars) {
        if (AppBootstrap.isEmpty(text)) {
            return "";
        }
        String out = text;
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] bytes = AppBootstrap.getBytes(text);
            for (int i = 0; i < bytes.length; i++) {
                byte v = bytes[i];

                if (v == ' ') {
                    buffer.append("+");
                } else if (v == 10) {
                    buffer.append("%0A");
                } else if (v >= 48 && v <= 57 ||
                        v >= 65 && v <= 90 ||
                        v >= 97 && v <= 122 ||
                        v == '.' || v == '-' || v == '_' || v == '*'
                ) {
                    buffer.append((char) v);
                } else {
                    // indexOf receives the byte as an int, so only bytes from 0 to 127 can match a
                    // safe character.
                    if (null != safeChars &&
                            safeChars.indexOf(v) != -1) {
                        buffer.append((char) v);
                    } else {
                        buffer.append('%');
                        // toHexString of a negative byte gives eight digits, so -61 gives
                        // "ffffffc3" and only "c3" is kept. A single digit gets a leading '0', so
                        // 9 gives "%09". Hex digits come out in lowercase.
                        String p = Integer.toHexString(v);
                        if (p.length() < 2) {
                            buffer.append('0');
                        } else if (p.length() > 2) {
                            p = p.substring(p.length() - 2);
                        }

                        buffer.append(p);
                    }
                }
            }

            out = buffer.toString();
        } catch (Exception ex) {
        }

        // If encoding throws, the original text is returned.
        return out;
    }

    /**
     * Delegates with empty strings for links, hlinks, fileName and dterm.
     */
    public static String[] buildSimpleDownloadEntry(String downLink, String downType) {
        return buildDownloadEntry(downLink, downType, "", "", "", "");
    }

    /**
     * Returns {downLink, type, links, name, "down:lnk", dterm}. The name is hlinks when it has
     * text, otherwise Names.fileName of fileName, and otherwise it is derived from downLink below.
     */
    public static String[] buildDownloadEntry(String downLink, String type, String links, String hlinks, String fileName, String dterm) {
        String[] strs;
        if (AppBootstrap.hasText(hlinks)) {
            strs = new String[]{
                    downLink, type, links, hlinks, "down:lnk", dterm
            };
            return strs;
        } else {
            if (AppBootstrap.hasText(fileName)) {
                String name = Names.fileName(fileName);
                strs = new String[]{
                        downLink, type, links, name, "down:lnk", dterm
                };
                return strs;
            }
        }

        String[] parts = AppBootstrap.tokenize(downLink, "/", false);
        String defaultName = Env.defaultFileName();
        String lastPart;
        // A link that tokenizes to a single part falls back to Env.defaultFileName.
        if (parts.length == 1) {
            lastPart = defaultName;
        } else {
            lastPart = parts[parts.length - 1];
        }
        String marker = "filename=";
        String name;
        try {
            int p;
            // A "filename=" parameter takes priority. Its value up to the next '/' is decoded as
            // UTF-8; the value is not cut at '&'.
            if ((p = downLink.indexOf(marker)) != -1) {
                String value = downLink.substring(p + marker.length(), downLink.length());
                if ((p = value.indexOf('/')) != -1) {
                    value = value.substring(0, p);
                }
                name = urlDecode(value, "UTF-8");
            } else {
                // Otherwise the last token, minus anything from a '?' after its first character,
                // is decoded with the default charset, so "a%20b.txt?x=1" gives "a b.txt".
                if ((p = lastPart.indexOf("?")) > 0) {
                    lastPart = lastPart.substring(0, p);
                }
                try {
                    name = urlDecode(lastPart, (String) null);
                } catch (Exception ex) {
                    name = defaultName;
                }
            }
        } catch (Exception ex) {
            // Any decoding failure falls back to the default name.
            name = defaultName;
        }

        strs = new String[]{
                downLink, type, links, name, "down:lnk", dterm
        };

        return strs;
    }

    public static final String resolveRelative(String baseUrl, String reference) {
        if (AppBootstrap.isEmpty(reference)) {
            return baseUrl;
        }
        reference = reference.trim();
        String source = reference.toLowerCase();
        if (source.startsWith("http://") || source.startsWith("ext:") || source.startsWith("tel:")
                || source.startsWith("rtsp:")) {
            return reference;
        }
        if (baseUrl.indexOf("://") == -1 && !baseUrl.startsWith("ext:")) {
            baseUrl = "http://" + baseUrl;
        }
        Url url = new Url(new Url(baseUrl), reference);
        return toUrlString(url);
    }

    /**
     * Copies template to the output, replacing each $name or $(name) with the cache's value for
     * that name; an unknown name produces nothing. For a name with a ':' after its first
     * character, only the part after that first ':' is looked up, so "a$(x:id)b" with id mapped to
     * "7" gives "a7b".
     */
    public static final String expandTemplate(String template, Hashtable cache) {
        char[] templateChars = template.toCharArray();

        int pos = 0;
        int EOF = -1;

        int t;
        int len = template.length();
        StringBuffer buffer = new StringBuffer(len);
        int state = 1;
        boolean continueWork = false;
        // State 1 copies plain text and state 2 reads one name. The loop ends once state 1 reaches
        // the end of the input.
        do {
            switch (state) {
                case 1:// plain text
                    continueWork = false;
                    if (pos < len) {
                        char c;
                        if ((c = templateChars[pos++]) == '$') {
                            state = 2;
                            continueWork = true;
                            continue;
                        }

                        if (c == EOF) {
                            continueWork = false;
                            continue;
                        }
                        buffer.append(c);
                        continueWork = true;
                    }

                    break;
                case 2:// $(
                    continueWork = false;

                    StringBuffer nameBuffer = new StringBuffer();
                    char ch;

                    while (pos < len) {
                        if ((ch = templateChars[pos++]) == ')') {
                            break;
                        }

                        // '(' is skipped and ')' ends the name. A '$' inside a name is copied
                        // straight to the output.
                        if (ch == '(') {
                            continue;
                        }
                        if (ch == EOF) {
                            break;
                        }
                        if (ch == '$') {
                            buffer.append(ch);
                            continue;
                        }
                        // Any other character that cannot be part of a name ends a bare name and
                        // is pushed back for plain text, so "$id!" gives "7!".
                        if (!AppBootstrap.isAlnum(ch) && !(ch == ':' || ch == '_')) {
                            pos--;
                            break;
                        }
                        nameBuffer.append(ch);
                    }
                    template = nameBuffer.toString();
                    String key = null;
                    // A colon at index 0 stays in the key, so "$(:id)" looks up ":id".
                    if ((t = template.indexOf(58)) > 0) {
                        key = template.substring(t + 1, template.length());
                    } else {
                        key = template;
                    }
                    if ((template = (String) cache.get(key)) != null) {
                        buffer.append(template);
                    }
                    state = 1;
                    continueWork = true;
                    break;
            }
        } while (continueWork);

        return buffer.toString();
    }

    public static final String[] splitHostAndPath(String url) {
        int t;
        if ((t = url.indexOf("://")) != -1 && t < 6) {
            url = url.substring(t + 3);
        }
        String host, path = null;
        if ((t = url.indexOf("/")) > 0) {
            host = url.substring(0, t);
            if ((path = url.substring(t)) == null || path.length() == 0) {
                path = "/";
            }
        } else if ((t = url.indexOf("?")) > 0) {
            host = url.substring(0, t);
            path = url.substring(t);
        } else {
            host = url;
            path = "/";
        }
        String[] hostAndPath = new String[2];
        // A host ending in ':' loses that colon, so "h:/x" gives host "h".
        if (host != null && host.endsWith(":")) {
            host = host.substring(0, host.length() - 1);
        }

        hostAndPath[0] = host;
        hostAndPath[1] = path;
        return hostAndPath;
    }

    /**
     * Returns true for any tag other than exactly "img", including null and other letter cases
     * such as "IMG".
     */
    public static boolean isNotImageTag(String tag) {
        if (!"img".equals(tag)) {
            return true;
        }
        return false;
    }
}
