import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommandsTest {
    @BeforeClass
    public static void serve() throws Exception {
        PageLoadTest.serve();
    }

    @AfterClass
    public static void stop() {
        PageLoadTest.stop();
    }

    // Waits until the active window shows the page of url.
    static DragHandler showing(String url) throws Exception {
        Board board = WebClient.mainSession;
        for (int i = 0; i < 200; i++) {
            TileMap page = board.getActiveWindow().getSelectedItem();
            if (page != null && url.equals(page.title)) {
                return board.getActiveWindow();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page for " + url);
    }

    @Test
    public void aNewTabOpensTheStartPageAndTheTabsSwitchAndClose() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        board.showScreen((byte) 23);
        assertEquals(2, board.tabs.size());
        DragHandler tab = showing(Board.START_PAGE);
        assertTrue(tab != board.mainHandler);
        board.showScreen((byte) 21);
        assertSame(board.mainHandler, board.getActiveWindow());
        board.showScreen((byte) 21);
        assertSame(tab, board.getActiveWindow());
        board.showScreen((byte) 22);
        assertSame(board.mainHandler, board.getActiveWindow());
        board.showScreen((byte) 22);
        assertSame(tab, board.getActiveWindow());
        board.showScreen((byte) 24);
        assertEquals(1, board.tabs.size());
        assertSame(board.mainHandler, board.getActiveWindow());
        board.showScreen((byte) 24);
        assertEquals(1, board.tabs.size());
    }

    @Test
    public void theFocusedLinkOpensInANewTab() throws Exception {
        Board board = WebClient.mainSession;
        TileMap page = PageLoadTest.load(PageLoadTest.base + "page.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals(4, page.kinds[page.parentIndex]);
        board.showScreen((byte) 28);
        DragHandler tab = showing(PageLoadTest.base + "other.html");
        assertTrue(tab != board.mainHandler);
        assertSame(page, board.mainHandler.getSelectedItem());
        board.showScreen((byte) 24);
        assertSame(board.mainHandler, board.getActiveWindow());
    }
}
