/*
 * Checks keypad shortcuts: hash followed by a second key opens bookmarks, jumps to the bottom or
 * top, toggles images or full screen; key 1 shows an image, the right soft key follows a link, and
 * a word typed in the search box runs an engine query. Keys go through PageLoadTest.pressKey, and
 * screens are checked with CommandsTest's polling helpers. Settings the tests change are changed
 * back in finally blocks, so the shared session is left as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyActionsTest extends ServedTest {
    static void key(char c) throws Exception {
        PageLoadTest.pressKey(c);
        // The extra 100 ms lets actions that end after the key event, such as scrolling or
        // loading, take effect.
        Thread.sleep(100);
    }

    @Test
    public void hashThenTwoOpensTheBookmarks() throws Exception {
        PageLoadTest.load(PageLoadTest.base + "page.html");
        key('#');
        assertTrue(WebClient.mainSession.getActiveWindow().contextPopup.isOpen());
        key('2');
        CommandsTest.showing("ext:lp:lp_favor");
    }

    @Test
    public void hashThenNineGoesToTheBottomAndBackToTheTopInANewTab() throws Exception {
        // The long page is loaded in a new tab, closed by 24 in the finally block, so the main
        // window's history is left alone.
        WebClient.mainSession.showScreen((byte) 23);
        try {
            TileMap page = PageLoadTest.load(PageLoadTest.base + "long.html");
            key('#');
            key('9');
            // The first hash 9 sets the target scroll to the last screenful, content height minus
            // visible height; the second sets it back to 0.
            assertEquals(page.contentHeight - page.visibleHeight, page.targetScrollY);
            key('#');
            key('9');
            assertEquals(0, page.targetScrollY);
        } finally {
            WebClient.mainSession.showScreen((byte) 24);
        }
    }

    @Test
    public void theRightSoftKeyPilihFollowsTheFocusedLink() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        PageLoadTest.press(javax.microedition.lcdui.Canvas.FIRE);
        CommandsTest.showing(PageLoadTest.base + "other.html");
        // 12 returns to page.html, where the right soft key's command is actionCommand; -7 then
        // follows the link that is still focused.
        board.showScreen((byte) 12);
        CommandsTest.showing(PageLoadTest.base + "page.html");
        assertTrue(board.mainHandler.getRightCommand() == board.actionCommand);
        PageLoadTest.pressKey(-7);
        CommandsTest.showing(PageLoadTest.base + "other.html");
    }

    @Test
    public void theQuickMenuTurnsImagesOffAndOnAndSwitchesFullScreen() throws Exception {
        int height = Board.contentHeight;
        key('#');
        key('*');
        try {
            // With images off the page holds none; once they are on again, the same page holds its
            // one image.
            assertEquals(0, PageLoadTest.load(PageLoadTest.base + "page.html").images.size());
        } finally {
            key('#');
            key('*');
        }
        assertEquals(1, PageLoadTest.load(PageLoadTest.base + "page.html").images.size());
        key('#');
        key('#');
        // Full screen must give a larger content height, and a second hash hash restores the
        // height read before.
        assertTrue(Board.isFullScreen() && Board.contentHeight > height);
        key('#');
        key('#');
        assertEquals(height, Board.contentHeight);
    }

    @Test
    public void aWordInTheSearchBoxLoadsTheEnginesPage() throws Exception {
        Board board = WebClient.mainSession;
        Bookmark engine = new Bookmark();
        engine.url = PageLoadTest.base + "find?q=$keyword";
        board.engines.addElement(engine);
        try {
            board.showScreen((byte) 5);
            javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) CommandsTest.current(javax.microedition.lcdui.TextBox.class);
            box.setString("red car");
            board.commandAction(board.textDoneCommand, box);
            // The space in the typed word becomes + when it is put in place of $keyword.
            CommandsTest.showing(PageLoadTest.base + "find?q=red+car");
        } finally {
            board.engines.removeElement(engine);
        }
    }

    // Red pixels on the screen as the Board paints it.
    static int redPixels() throws Exception {
        int[] rgb = new int[Board.screenWidth * Board.screenHeight];
        PageLoadTest.shot().getRGB(rgb, 0, Board.screenWidth, 0, 0, Board.screenWidth, Board.screenHeight);
        int red = 0;
        for (int i = 0; i < rgb.length; i++) {
            // 0xDC1E1E is red 220, green 30, blue 30, the colour png writes; the mask drops the
            // alpha byte before the compare.
            red += (rgb[i] & 0xFFFFFF) == 0xDC1E1E ? 1 : 0;
        }
        return red;
    }

    @Test
    public void keyOneShowsTheFocusedImageOverThePage() throws Exception {
        PageLoadTest.load(PageLoadTest.base + "picture.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        int onPage = redPixels();
        key('1');
        // Key 1 shows the focused image over the page, raising the red count; -7 must bring back
        // exactly the count seen before.
        assertTrue(redPixels() > onPage);
        PageLoadTest.pressKey(-7);
        assertEquals(onPage, redPixels());
    }
}
