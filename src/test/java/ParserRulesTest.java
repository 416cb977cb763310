import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserRulesTest {
    // The tokens of html as "code:name-or-text" for start tags, text and end tags.
    static String tokens(String html) throws Exception {
        // Loop stops at token type 1 or after 100 tokens, so a lexer that never reaches type 1
        // fails the assertion instead of hanging the test.
        HtmlLexer lexer = new HtmlLexer(html.getBytes("UTF-8"), "UTF-8");
        StringBuffer out = new StringBuffer();
        // skipToken runs in the update clause, so each token is recorded before the lexer moves
        // past it.
        for (int i = 0; i < 100 && lexer.tokenType() != 1; i++, lexer.skipToken()) {
            int type = lexer.tokenType();
            out.append(type).append(':');
            if (type == 2) {
                // Tag names are lowercased here, so the expected strings do not depend on the case
                // used in the source markup.
                out.append(lexer.tagName().toLowerCase());
                for (int a = 0; a < lexer.attrCount(); a++) {
                    out.append(' ').append(lexer.attrName(a)).append('=').append(lexer.attrValue(a));
                }
                // A trailing slash marks a start tag the lexer ends at once, as in "2:br/".
                if (lexer.atEnd()) {
                    out.append('/');
                }
            } else if (type == 4 || type == 6) {
                out.append(lexer.textValue());
            }
            out.append(' ');
        }
        // trim drops the space appended after the last token.
        return out.toString().trim();
    }

    @Test
    public void theLexerBalancesTagsAndDecodesText() throws Exception {
        // void elements end at once; attribute names are lower case and values unquoted and decoded
        assertEquals("2:p 4:a 2:br/ 3: 2:img src=a&b.png/ 3: 3:",
                tokens("<P>a<BR><IMG SRC='a&amp;b.png'></p>"));
        // unclosed list items are closed by the next one; stray end tags are dropped
        assertEquals("2:ul 2:li 4:one 3: 2:li 4:two 3: 3:", tokens("<ul><li>one<li>two</b></ul>"));
        // script content stays raw text
        assertEquals("2:script 4:if (a<b) x(); 3:", tokens("<script>if (a<b) x();</script>"));
    }

    @Test
    public void styleColoursParseInTheirForms() {
        assertEquals(0xFF0000, StyleParser.parseColor("red"));
        assertEquals(0x00FF00, StyleParser.parseColor("#0f0"));
        assertEquals(0x123456, StyleParser.parseColor("#123456"));
        assertEquals(0x0A0B0C, StyleParser.parseColor("rgb(10, 11, 12)"));
        assertEquals(-1, StyleParser.parseColor("nonsense"));
    }

    @Test
    public void relativeReferencesResolveLikeABrowser() {
        // The query string on the page address is not carried into an absolute-path result.
        String page = "http://example.com/docs/index.html?x=1";
        assertEquals("http://example.com/img/a.png", Url.resolveRelative(page, "/img/a.png"));
        assertEquals("http://other.org/", Url.resolveRelative(page, "http://other.org/"));
        // The port is kept and "b" replaces the last path segment "a".
        assertEquals("http://example.com:8080/b", Url.resolveRelative("http://example.com:8080/a", "b"));
    }
}
