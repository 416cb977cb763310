/*
 * Checks that Url.resolveRelative joins relative references to a page address, replacing the last
 * path segment, removing a .. segment, and not taking a slash in the fragment as part of the path.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlTest {
    @Test
    public void aRelativeLinkResolvesAgainstThePageAddress() {
        assertEquals("http://example.com/docs/img/a.png",
                Url.resolveRelative("http://example.com/docs/index.html", "img/a.png"));
        assertEquals("http://example.com/top.html",
                Url.resolveRelative("http://example.com/docs/index.html", "../top.html"));
        // a page address with no path whose fragment holds a slash
        assertEquals("http://example.com/other.html", Url.resolveRelative("http://example.com#/app", "other.html"));
    }
}
