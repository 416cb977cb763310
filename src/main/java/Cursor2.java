import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The page loader: fetches an address over HTTP, parses the body into a new TileMap and hands the
 * page to the Board. Built with a page and its Layout, the same class is the page's resource
 * fetcher: it fetches the images and style sheets its parser asks for. It also keeps the usage
 * counts of commands.
 */
public class Cursor2 implements Runnable {

    // Uses per feature id of menu commands and hot keys.
    static int[] uses = new int[128];

    public String baseUrl;        // the page's address, after redirects
    public Cursor2 pageHandler;   // the page's resource fetcher, set by the parser on image requests
    public HtmlParser callback;   // the parser that waits for style sheets and ads
    public TileMap target;        // the page being built

    private Board board;
    private DragHandler window;
    private byte[] postData;
    private String contentType;
    private Layout layout;

    private final Vector queue = new Vector();   // keys waiting to be fetched
    private final Vector loaded = new Vector();  // fetched images: key, Image, bytes, key, Image, bytes, ...
    private volatile boolean closed = false;
    private volatile boolean busy = false;
    private HttpConnection connection;
    private String responseUrl;
    private String responseType;

    /** A page load; postData is null for GET. */
    public Cursor2(Board board, DragHandler window, String url, byte[] postData, String contentType) {
        this.board = board;
        this.window = window;
        this.baseUrl = url;
        this.postData = postData;
        this.contentType = contentType;
    }

    /** The resource fetcher of a page being parsed. */
    public Cursor2(TileMap page, Layout layout) {
        this.target = page;
        this.layout = layout;
    }

    /**
     * Counts a use of a feature. source is where it came from (0 and 2 menus, 1 hot keys); the
     * counts are kept per feature id.
     */
    static void mapKey(int source, int featureId) {
        // featureId must be below 128; source does not change which count grows.
        uses[featureId]++;
    }

    public void start() {
        // Only a page load is busy from the start; a resource fetcher becomes busy with its first
        // request.
        busy = window != null;
        new Thread(this).start();
    }

    public void run() {
        // The page-load constructor sets window; the fetcher constructor leaves it null.
        if (window != null) {
            loadPage();
        } else {
            fetchResources();
        }
    }

    public boolean canContinue() {
        return !closed;
    }

    /** True when a progressive repaint would not show: the load is stopped or its window is not on screen. */
    public boolean shouldPause() {
        return closed || board.getActiveWindow() != window;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Stops the load or the fetching; a stopped load reports nothing. */
    public void close() {
        // Set first so the read loop in fetch and the waits in fetchResources and finish stop.
        closed = true;
        HttpConnection c = connection;
        if (c != null) {
            try {
                // Closing an open connection ends a blocked read; the IOException that follows is
                // not reported because closed is set.
                c.close();
            } catch (IOException e) {
            }
        }
        if (pageHandler != null) {
            pageHandler.close();
        }
        // Wakes a fetcher waiting on an empty queue and a finish waiting for images.
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public void cancel() {
        close();
    }

    private void loadPage() {
        String url = baseUrl;
        HtmlParser parser = null;
        try {
            board.showStatus(WebClient.loadingMessages[0]);
            byte[] body = fetch(url, postData, contentType);
            // A stopped load returns without any status or callback to the Board.
            if (closed) {
                return;
            }
            // From here relative addresses resolve against the address after redirects.
            baseUrl = responseUrl;
            String charset = responseType == null ? null : AppBootstrap.parseContentType(responseType)[1];
            board.showStatus(WebClient.loadingMessages[3]);

            TileMap page = new TileMap();
            // what the page was loaded from, which reload and the page details read
            page.info = new ResourceInfo();
            page.info.kind = responseType;
            page.info.source = url;
            page.setUrl(baseUrl);
            target = page;
            // the mouse mode lays the page out three frames wide; such a page can be seen whole, zoomed out
            int frame = page.visibleWidth;
            if (Settings.layoutMode == 1) {
                page.setVisibleSize(frame * 3, -1);
            }
            Layout layout = Layout.createEngine(page);
            // If the layout ran at another width, that width becomes the content width and the
            // frame the visible one: with a 240 frame in mouse mode, 720 and 240.
            if (page.visibleWidth != frame) {
                page.setContentSize(page.visibleWidth, -1);
                page.setVisibleSize(frame, -1);
                page.mode |= 4;
                page.updateScale();
            }
            // The number of images is not known before parsing; the image tables grow as they come.
            layout.setPageSize(body.length, 0);
            // An image body skips the parser: it is laid out alone and the page is reported loaded
            // at once.
            if (responseType != null && responseType.startsWith("image/")) {
                // an image is shown as a page that holds it, as the page images are
                Board.layOutImage(page, layout, baseUrl, body);
                board.pageLoaded(window, page);
                return;
            }
            parser = new HtmlParser(board, this, page, window, layout);
            parser.lexer = new HtmlLexer(body, charset);
            parser.baseUrl = baseUrl;
            parser.inputHandler = new InputHandler();
            board.pageStarted(window, page);
            parser.parse();
            // -1 means the parser found no table.
            if (page.firstTable != -1) {
                // the page's tables are laid out as grids; the relayout for the images stays pending
                layout.renderPending(false, Board.isTablesEnabled());
            }

            Cursor2 fetcher = parser.fetcher;
            // The fetcher exists only if the parser asked for a resource.
            if (fetcher != null) {
                if (!closed) {
                    board.showStatus(WebClient.loadingMessages[2]);
                    // Blocks until every requested image is in or the load is stopped.
                    fetcher.finish();
                }
                // Closed even on a stopped load so its thread leaves the wait and ends.
                fetcher.close();
            }
            parser.release();
            // Cleared so the finally block does not release the parser a second time.
            parser = null;
            if (!closed) {
                board.pageLoaded(window, page);
            }
        } catch (Throwable e) {
            if (!closed) {
                board.loadFailed(window, url, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            if (parser != null) {
                if (parser.fetcher != null) {
                    parser.fetcher.close();
                }
                parser.release();
            }
            // Runs on every path, so isBusy turns false whether the load finished, failed or was
            // stopped.
            busy = false;
        }
    }

    /** Fetches an address, following redirects; a status of 400 or more is an error. */
    private byte[] fetch(String url, byte[] post, String type) throws IOException {
        for (int hops = 0; ; hops++) {
            HttpConnection c = (HttpConnection) Connector.open(url);
            // Published so close() on another thread can abort this connection.
            connection = c;
            try {
                if (post != null) {
                    c.setRequestMethod(HttpConnection.POST);
                    if (type != null) {
                        c.setRequestProperty("Content-Type", type);
                    }
                    OutputStream out = c.openOutputStream();
                    out.write(post);
                    out.close();
                }
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                // Up to five redirects are followed; after that, or without a Location, a 3xx
                // response is read as the body, since only 400 and up throw.
                if (code >= 300 && code < 400 && location != null && hops < 5) {
                    // The new address is fetched with GET.
                    url = Url.resolveRelative(url, location);
                    post = null;
                    // The finally block closes this connection before the next hop.
                    continue;
                }
                if (code >= 400) {
                    throw new IOException(WebClient.errorMessages[2] + code);
                }
                responseUrl = url;
                responseType = c.getType();
                // board is null in a resource fetcher.
                if (board != null) {
                    board.showStatus(WebClient.loadingMessages[1]);
                }
                InputStream in = c.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // A stop ends the read early; loadPage drops the partial body by its closed check.
                while (!closed && (n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                return bytes.toByteArray();
            } finally {
                connection = null;
                c.close();
            }
        }
    }

    /** Queues a fetch; a waitable one (a style sheet or an ad the parser waits for) goes first. */
    public void request(String key, boolean waitable) {
        synchronized (queue) {
            if (waitable) {
                // Several waitable keys are fetched last-queued first.
                queue.insertElementAt(key, 0);
            } else {
                queue.addElement(key);
            }
            // Set under the lock so finish never sees the fetcher idle between a request and its
            // fetch.
            busy = true;
            queue.notifyAll();
        }
    }

    private void fetchResources() {
        while (!closed) {
            String key;
            synchronized (queue) {
                if (queue.size() == 0) {
                    // An empty queue means idle, which finish takes as its last round.
                    busy = false;
                    queue.notifyAll();
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                    // Loops back to test closed after each wake-up.
                    continue;
                }
                key = (String) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Fetched outside the lock so request() is not held up by the network.
            fetchResource(key);
        }
        // A parser still waiting for a style sheet or an ad must not hang.
        wakeParser();
    }

    private void fetchResource(String key) {
        if (key.startsWith("ucad://")) {
            // There is no ad server here: the parser is only woken so it goes on.
        } else if (key.startsWith("ext:css:")) {
            // A sheet that fails to load or decode is skipped; the parser is still woken below.
            try {
                // Strips the 8-character "ext:css:" prefix.
                byte[] css = fetch(key.substring(8), null, null);
                // The sheet's own response decides its charset, not the page's.
                String charset = responseType == null ? null : AppBootstrap.parseContentType(responseType)[1];
                String text;
                try {
                    text = AppBootstrap.isEmpty(charset) ? new String(css) : new String(css, charset);
                } catch (IOException e) {
                    text = new String(css);
                }
                callback.parseStyleSheet(text);
            } catch (Throwable e) {
            }
        } else {
            try {
                byte[] data = fetch(key, null, null);
                Image image = Image.createImage(data, 0, data.length);
                synchronized (queue) {
                    // All three entries go in under the lock, so loaded.size() is a multiple of
                    // three whenever it is read.
                    loaded.addElement(key);
                    loaded.addElement(image);
                    loaded.addElement(data);
                    queue.notifyAll();
                }
            } catch (Throwable e) {
            }
            // Images never wake the parser, which does not wait for them; a failed image is left
            // out.
            return;
        }
        wakeParser();
    }

    private void wakeParser() {
        if (callback != null) {
            synchronized (callback) {
                // notify wakes one thread waiting on the parser's monitor.
                callback.notify();
            }
        }
    }

    /**
     * Called by the loader once the page is parsed: hands the images asked for to the Layout by
     * address as they arrive, and lays the page out again with their sizes, until all are in.
     */
    void finish() {
        // done counts entries already handed to the Layout, three per image: after two images it
        // is 6.
        int done = 0;
        int size = 0;
        boolean last = false;
        while (!last) {
            synchronized (queue) {
                // Waits for a new image, the fetcher going idle, or a stop.
                while (busy && !closed && loaded.size() == done) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                size = loaded.size();
                // An idle fetcher makes this the last round.
                last = !busy;
            }
            // size is 0 only when the fetcher went idle or was stopped with no image loaded, so no
            // relayout is needed.
            if (closed || size == 0) {
                return;
            }
            // The page keeps the bytes, which are saved and shown large; they are decoded as drawn.
            for (; done < size; done += 3) {
                Image image = (Image) loaded.elementAt(done + 1);
                layout.addImageData((String) loaded.elementAt(done), image, (byte[]) loaded.elementAt(done + 2),
                        image.getWidth(), image.getHeight());
            }
            // Only the round after the fetcher went idle passes true.
            layout.renderPending(last, Board.isTablesEnabled());
            // The view is refreshed after each round so images show as they arrive.
            WebClient.mainSession.refreshView();
        }
    }
}
