/*
 * Runs a local HTTP server with fixed pages and images for the browser to load, and holds the
 * helpers the other test classes use to load pages, press keys, tap and take screenshots through
 * the emulated display. serve starts the server on a free port, sets base to its address and only
 * then starts the browser, so every test URL is built from base. The /find path records the raw
 * query and the posted body in lastQuery and lastBody, which form tests clear and poll. Its own
 * tests cover text, links, images, tables, history, wrapping, focus, bookmarks, forms and error
 * pages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PageLoadTest {
    static HttpServer server;
    static String base;
    /**
     * Raw query string of the last request to /find, not decoded, so a form's spaces show as +.
     */
    static String lastQuery;
    /**
     * The Content-Type header of the last /find request, a newline, then its body decoded as
     * UTF-8; tests set it to null and wait for it to change.
     */
    static String lastBody;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port; base reads the real one back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                // Each page is served as UTF-8 HTML unless a branch below sets type to image/png.
                String type = "text/html; charset=utf-8";
                if (path.equals("/page.html")) {
                    body = ("<html><head><title>Test Page</title></head><body><h1>Hello Phone</h1>"
                            + "<ul><li>First item</li></ul><table><tr><td>A1</td><td>B1</td></tr></table>"
                            + "<p><a href=\"other.html\">A link</a></p><img id=\"pic\" src=\"img/red.png\" alt=\"red\"></body></html>")
                            .getBytes("UTF-8");
                } else if (path.equals("/picture.html")) {
                    body = "<html><body><a href=\"img/red.png\"><img src=\"img/red.png\"></a></body></html>".getBytes("UTF-8");
                } else if (path.equals("/find.html")) {
                    // The apple link comes after 40 paragraphs, so finding it has to scroll the
                    // page.
                    StringBuffer page = new StringBuffer("<html><body><a href=\"page.html\">first</a>");
                    for (int i = 0; i < 40; i++) {
                        page.append("<p>Line ").append(i).append("</p>");
                    }
                    body = page.append("<a href=\"other.html\">apple</a></body></html>").toString().getBytes("UTF-8");
                } else if (path.equals("/form.html")) {
                    body = ("<html><body><form action=\"find\"><input name=\"q\" value=\"red car\">"
                            + "<input type=\"checkbox\" name=\"all\"><input type=\"submit\" name=\"go\" value=\"Go\">"
                            + "</form></body></html>").getBytes("UTF-8");
                } else if (path.equals("/upload.html")) {
                    body = ("<html><body><form action=\"find\" method=\"post\" enctype=\"multipart/form-data\">"
                            + "<input name=\"q\" value=\"red car\"><input type=\"submit\" value=\"Go\"></form></body></html>")
                            .getBytes("UTF-8");
                } else if (path.equals("/file.html")) {
                    // The hidden back field holds a value shaped like a path, so FileTest can
                    // check it is still sent as plain text.
                    body = ("<html><body><form action=\"find\" method=\"post\" enctype=\"multipart/form-data\">"
                            + "<input type=\"file\" name=\"doc\"><input type=\"hidden\" name=\"back\" value=\"/docs/list\">"
                            + "<input type=\"submit\" value=\"Go\"></form></body></html>")
                            .getBytes("UTF-8");
                } else if (path.equals("/find")) {
                    // A GET form arrives with its fields in the query; a POST form sends them in
                    // the body read below.
                    lastQuery = exchange.getRequestURI().getRawQuery();
                    ByteArrayOutputStream posted = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];
                    // Reads until read returns -1 at the end of the body, or 0.
                    for (int n; (n = exchange.getRequestBody().read(buf)) > 0; ) {
                        posted.write(buf, 0, n);
                    }
                    lastBody = exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + posted.toString("UTF-8");
                    body = "<html><body>found</body></html>".getBytes("UTF-8");
                } else if (path.equals("/wrapped.html")) {
                    body = ("<html><body><p>This paragraph is long enough to wrap over several lines on the small "
                            + "screen of the phone, so it is laid out as one split run.</p></body></html>").getBytes("UTF-8");
                } else if (path.equals("/longfield.html")) {
                    StringBuffer value = new StringBuffer();
                    // The 2100-character value is longer than the browser's text box, so the box
                    // opens cut down to its size.
                    for (int i = 0; i < 2100; i++) {
                        value.append('a');
                    }
                    body = ("<html><body><form action=\"find\"><input name=\"q\" value=\"" + value + "\"></form></body></html>")
                            .getBytes("UTF-8");
                } else if (path.equals("/row.html")) {
                    body = "<html><body>Some words <a href=\"page.html\">A</a> <a href=\"other.html\">B</a></body></html>".getBytes("UTF-8");
                } else if (path.equals("/wraplink.html")) {
                    body = ("<html><body><p><a href=\"other.html\">This link is long enough to wrap over several lines on "
                            + "the small screen of the phone</a></p></body></html>").getBytes("UTF-8");
                } else if (path.equals("/long.html")) {
                    StringBuffer page = new StringBuffer("<html><body>");
                    // Sixty paragraphs make the page several screens tall for the scrolling tests.
                    for (int i = 0; i < 60; i++) {
                        page.append("<p>Line ").append(i).append("</p>");
                    }
                    body = page.append("</body></html>").toString().getBytes("UTF-8");
                } else if (path.equals("/grid.html")) {
                    body = ("<html><body><table><tr><td>A</td><td>Wide cell</td><td>C</td></tr>"
                            + "<tr><td>Longer</td><td>B</td><td>C2</td></tr></table></body></html>").getBytes("UTF-8");
                } else if (path.equals("/slow.html")) {
                    body = "<html><body><p>Before the image</p><img src=\"img/slow.png\"></body></html>".getBytes("UTF-8");
                } else if (path.equals("/img/slow.png")) {
                    try {
                        // The 1.5 second delay keeps the loader busy after the page's text is
                        // shown, so a test can see the text before the image arrives.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                    }
                    body = png(8, 6);
                    type = "image/png";
                } else if (path.equals("/img/red.png")) {
                    body = png(8, 6);
                    type = "image/png";
                } else {
                    // Unknown paths get a 404 with no Content-Type; the error page test looks for
                    // 404 in the resulting page's text.
                    body = "missing".getBytes();
                    exchange.sendResponseHeaders(404, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        // base ends in a slash, so tests append paths such as page.html or img/red.png.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        StartTest.startBrowser();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    // A plain red PNG of w x h pixels.
    static byte[] png(int w, int h) throws java.io.IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        // Each scanline starts with filter byte 0 followed by three bytes per pixel; for 8 by 6
        // that is 6 x (1 + 24) = 150 bytes before deflate.
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                z.write(new byte[]{(byte) 220, 30, 30});
            }
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width and height are written as 4-byte big-endian numbers with only the low byte set, so
        // w and h must be below 256; then 8 bits per sample, colour type 2 for RGB, and no
        // interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes one PNG chunk: the data length as 4 big-endian bytes, the type and the data, then a
     * CRC-32 computed over type and data together, without the length.
     */
    static void chunk(OutputStream out, String type, byte[] data) throws java.io.IOException {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(type.getBytes());
        c.write(data);
        CRC32 crc = new CRC32();
        crc.update(c.toByteArray());
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        c.writeTo(out);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    // Loads url in the main window as a link or the address box does, and waits for the page.
    static TileMap load(String url) throws Exception {
        Board board = WebClient.mainSession;
        DragHandler window = board.mainHandler;
        board.load(window, url, null, 0, null);
        for (int i = 0; i < 200; i++) {
            TileMap page = window.getSelectedItem();
            // The page counts as loaded only when the window shows this url and the loader exists
            // and is idle; polls up to 200 times at 50 ms.
            if (page != null && url.equals(page.url) && board.getLoader() != null && !board.getLoader().isBusy()) {
                return page;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page for " + url);
    }

    static String text(TileMap page) {
        StringBuffer all = new StringBuffer();
        // textRuns holds char arrays; a space follows each so words of separate runs stay apart,
        // and a page without runs gives an empty string.
        for (int i = 0; page.textRuns != null && i < page.textRuns.size(); i++) {
            all.append((char[]) page.textRuns.elementAt(i)).append(' ');
        }
        return all.toString();
    }

    static int countKind(TileMap page, int kind) {
        int n = 0;
        for (int i = 0; i < page.count; i++) {
            if (page.kinds[i] == kind) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aServedPageLoadsWithItsTextLinkAndImage() throws Exception {
        TileMap page = load(base + "page.html");
        assertEquals("Test Page", page.getName());
        String text = text(page);
        assertTrue(text, text.indexOf("Hello Phone") >= 0 && text.indexOf("First item") >= 0 && text.indexOf("A1") >= 0);
        assertTrue(countKind(page, 4) > 0);
        // The first image name is resolved against the page URL, and the image decodes to png's
        // width of 8.
        assertEquals(base + "img/red.png", page.imageNames.elementAt(0));
        assertEquals(8, page.getImage(page.imageIndexes[0], page.imageElements[0]).getWidth());
    }

    static void press(int gameAction) throws Exception {
        // The game action is first mapped to this device's key code; the 100 ms sleep gives the
        // action time to finish after the event.
        pressKey(WebClient.mainSession.getKeyCode(gameAction));
        Thread.sleep(100);
    }

    // Presses a key as the phone's keypad does, through the display's event queue, and waits until it is handled.
    static void pressKey(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().keyPressed(keyCode);
        // A null step makes onDisplay wait until the key event queued just before it has been
        // handled.
        onDisplay(null);
    }

    // Taps the screen at x, y as the phone's pointer does.
    static void tap(int x, int y) throws Exception {
        MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().pointerPressed(x, y);
        // A press followed by a release at the same point makes one tap.
        MIDletBridge.getMIDletAccess(WebClient.instance).getDisplayAccess().pointerReleased(x, y);
        onDisplay(null);
    }

    // Runs step on the display's event thread, after the keys and paints queued before it, and waits for it.
    static void onDisplay(final Runnable step) throws Exception {
        // A one-element array serves as both the flag and the lock, since the anonymous Runnable
        // can only capture final variables.
        final boolean[] done = new boolean[1];
        WebClient.instance.display.callSerially(new Runnable() {
            public void run() {
                if (step != null) {
                    step.run();
                }
                synchronized (done) {
                    done[0] = true;
                    done.notify();
                }
            }
        });
        synchronized (done) {
            // Waits at most 50 times 100 ms, about 5 seconds, and returns without error if the
            // step has not run by then; the loop also copes with spurious wake-ups.
            for (int i = 0; i < 50 && !done[0]; i++) {
                done.wait(100);
            }
        }
    }

    // The screen as the Board paints it, painted on the display's event thread as the phone paints it.
    static Image shot() throws Exception {
        final Image shot = Image.createImage(Board.screenWidth, Board.screenHeight);
        onDisplay(new Runnable() {
            public void run() {
                // Painting on the event thread makes the picture reflect every event queued before
                // it.
                WebClient.mainSession.paint(shot.getGraphics());
            }
        });
        return shot;
    }

    @Test
    public void aTablesColumnsLineUp() throws Exception {
        TileMap page = load(base + "grid.html");
        int table = 0;
        // Finds the first element of kind -110, the table; its record's items are rows, each a
        // Vector of int arrays whose first entry is a cell's element index.
        while (page.kinds[table] != -110) {
            table++;
        }
        java.util.Vector rows = ((Record) page.records.elementAt(page.rows[table])).items;
        java.util.Vector first = (java.util.Vector) rows.elementAt(0);
        java.util.Vector second = (java.util.Vector) rows.elementAt(1);
        // For columns 1 and 2, each cell of the first row must lie right of its left neighbour and
        // at the same x as the cell below it, although the texts differ in width.
        for (int col = 1; col < 3; col++) {
            int above = page.elementX[((int[]) first.elementAt(col))[0]];
            assertTrue(above > page.elementX[((int[]) first.elementAt(col - 1))[0]]);
            assertEquals(above, page.elementX[((int[]) second.elementAt(col))[0]]);
        }
    }

    @Test
    public void aPageShowsItsTextBeforeItsImageArrivesAndTakesOnePlaceInHistory() throws Exception {
        Board board = WebClient.mainSession;
        DragHandler window = board.mainHandler;
        TileMap before = load(base + "page.html");
        String url = base + "slow.html";
        board.load(window, url, null, 0, null);
        TileMap page = null;
        // Polls up to 40 times at 50 ms for the new page to show its text, well inside the image's
        // 1.5 second delay.
        for (int i = 0; i < 40 && (page == null || !url.equals(page.url) || text(page).indexOf("Before") < 0); i++) {
            Thread.sleep(50);
            page = window.getSelectedItem();
        }
        // The text must be visible while the loader is still busy and before any image is on the
        // page.
        assertTrue(text(page).indexOf("Before") >= 0 && board.getLoader().isBusy() && page.images.size() == 0);
        for (int i = 0; i < 60 && board.getLoader().isBusy(); i++) {
            Thread.sleep(50);
        }
        assertEquals(page, window.getSelectedItem());
        assertEquals(8, page.getImage(page.imageIndexes[0], page.imageElements[0]).getWidth());
        // The page must appear once in the window's history, directly after the page before it, so
        // the late image added no second entry.
        int at = window.items.indexOf(page);
        assertEquals(at, window.items.lastIndexOf(page));
        assertEquals(before, window.items.elementAt(at - 1));
        pressKey(-7);
        Thread.sleep(200);
        assertEquals(before, window.getSelectedItem());
    }

    @Test
    public void aTapOnTheLastLineOfAWrappedLinkFocusesIt() throws Exception {
        TileMap page = load(base + "wraplink.html");
        int link = 0;
        while (page.kinds[link] != 4) {
            link++;
        }
        // x is 4 pixels into the page and y is derived from the link's element height; both are
        // moved by the page's start and scroll into screen coordinates.
        tap(4 + page.startX - page.scrollX, -page.elementHeight[link] + 3 + page.startY - page.scrollY);
        assertEquals(link, page.focusedElement);
        // and the tap opens it
        CommandsTest.showing(base + "other.html");
    }

    @Test
    public void theKeysMoveToALinkAndScrollThePage() throws Exception {
        TileMap page = load(base + "page.html");
        press(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals(4, page.kinds[page.focusedElement]);
        page = load(base + "long.html");
        for (int i = 0; i < 5; i++) {
            press(javax.microedition.lcdui.Canvas.DOWN);
        }
        assertTrue(page.targetScrollY > 0);
    }

    @Test
    public void aSavedBookmarkShowsOnTheStartPageAndOpensItsPage() throws Exception {
        String url = base + "page.html";
        load(url);
        Board board = WebClient.mainSession;
        board.showScreen((byte) 13);
        TileMap start = load(Board.START_PAGE);
        int row = -1;
        for (int i = 0; i < start.count; i++) {
            // Bookmark rows on the start page have kind -120 and keep their address in the
            // record's payload, read back with AppBootstrap.decodeString.
            if (start.kinds[i] == -120 && url.equals(AppBootstrap.decodeString(((Record) start.records.elementAt(start.rows[i])).payload))) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        start.focusedElement = (short) row;
        press(javax.microedition.lcdui.Canvas.FIRE);
        // Fire on the row opens the bookmark; the loop polls up to 5 seconds for the main window
        // to show its url.
        for (int i = 0; i < 100 && !url.equals(board.mainHandler.getSelectedItem().url); i++) {
            Thread.sleep(50);
        }
        assertEquals(url, board.mainHandler.getSelectedItem().url);
    }

    // Loads a form page, moves to its submit button and presses it; waits for the form's request.
    static void submit(String form) throws Exception {
        TileMap page = load(base + form);
        lastBody = null;
        // Moves down at most 5 times until the focused element's sub-kind is 4, the submit button;
        // before anything is focused focusedElement is below 0.
        for (int i = 0; i < 5 && (page.focusedElement < 0 || page.subKinds[page.focusedElement] != 4); i++) {
            press(javax.microedition.lcdui.Canvas.DOWN);
        }
        assertEquals(12, page.kinds[page.focusedElement]);
        press(javax.microedition.lcdui.Canvas.FIRE);
        // Waits up to 5 seconds; if no request came, the caller's assertions on lastBody or
        // lastQuery fail.
        for (int i = 0; i < 100 && lastBody == null; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aFormIsSubmittedWithItsFilledFields() throws Exception {
        submit("form.html");
        assertEquals("q=red+car", lastQuery);
        submit("upload.html");
        // The POST form must send a multipart body with a boundary, carrying q as plain text with
        // its space.
        assertTrue(lastBody, lastBody.startsWith("multipart/form-data; boundary=")
                && lastBody.indexOf("name=\"q\"\r\n\r\nred car\r\n") > 0);
    }

    // Dark pixels in the 6 rows from y of the screen as the Board paints it.
    static int darkPixels(int y) throws Exception {
        int[] row = new int[Board.screenWidth * 6];
        shot().getRGB(row, 0, Board.screenWidth, 0, y, Board.screenWidth, 6);
        int dark = 0;
        for (int i = 0; i < row.length; i++) {
            // A pixel counts as dark when its low byte, blue, is below 0x80.
            dark += (row[i] & 0xFF) < 0x80 ? 1 : 0;
        }
        return dark;
    }

    // The last line of a page's wrapped paragraph, well below the first, has dark pixels.
    static boolean lastLineDrawn(TileMap page) throws Exception {
        // Needs more than 3 lines so the checked line lies well below the first; it samples line
        // lineCount - 2 from 2 pixels below its top, moved down by contentTop into screen
        // coordinates.
        return page.lineCount > 3 && darkPixels(Board.contentTop + page.lineTops[page.lineCount - 2] + 2) > 0;
    }

    @Test
    public void wrappedTextIsDrawnOnEveryLine() throws Exception {
        assertTrue(lastLineDrawn(load(base + "wrapped.html")));
    }

    @Test
    public void anImageAddressLoadsAsAPageHoldingTheImage() throws Exception {
        TileMap page = load(base + "img/red.png");
        // An image address becomes a page holding only that image, at png's size of 8 by 6.
        assertEquals(1, page.images.size());
        javax.microedition.lcdui.Image image = page.getImage(page.imageIndexes[0], page.imageElements[0]);
        assertEquals(8, image.getWidth());
        assertEquals(6, image.getHeight());
    }

    @Test
    public void theBackKeyReturnsToThePreviousPage() throws Exception {
        TileMap first = load(base + "page.html");
        load(base + "long.html");
        // Key -7 goes back; the 200 ms lets the history step finish.
        pressKey(-7);
        Thread.sleep(200);
        assertEquals(first, WebClient.mainSession.mainHandler.getSelectedItem());
    }

    @Test
    public void aBadAddressEndsInTheErrorPage() throws Exception {
        // Binding and then closing a socket on port 0 gives a port with nothing listening, so the
        // connection fails and the first error message is shown.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        TileMap page = load("http://127.0.0.1:" + port + "/nothing.html");
        assertTrue(text(page).indexOf(WebClient.errorMessages[0]) >= 0);
        page = load(base + "missing.html");
        assertTrue(text(page), text(page).indexOf("404") >= 0);
    }
}
