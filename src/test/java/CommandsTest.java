/*
 * Drives the browser's tab, text box, find, copy and reset screens through Board.showScreen codes
 * and commandAction, against pages served by PageLoadTest's local server, and checks the windows,
 * tabs and fields that result. All tests act on the one shared WebClient.mainSession, so where
 * they can they leave the display as they found it, by cancelling text boxes and closing extra
 * tabs. Pages load and screens change on other threads, so the helpers showing and current poll
 * instead of blocking; FileTest and KeyActionsTest reuse them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class CommandsTest extends ServedTest {
    // Waits until the active window shows the page of url.
    static DragHandler showing(String url) throws Exception {
        Board board = WebClient.mainSession;
        // Polls up to 200 times at 50 ms, about 10 seconds, and returns the whole active window
        // rather than its page, so callers can compare windows with assertSame.
        for (int i = 0; i < 200; i++) {
            TileMap page = board.getActiveWindow().getSelectedItem();
            if (page != null && url.equals(page.url)) {
                return board.getActiveWindow();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no page for " + url);
    }

    // The screen the display shows once it is of the given type.
    static javax.microedition.lcdui.Displayable current(Class type) throws Exception {
        javax.microedition.lcdui.Display display = WebClient.mainSession.display;
        // Polls at most 100 times at 20 ms; after that the current screen is returned even if it
        // is of another type, and the caller's cast then fails.
        for (int i = 0; i < 100 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    @Test
    public void aNewTabOpensTheStartPageAndTheTabsSwitchAndClose() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        DragHandler first = board.mainHandler;
        // Code 23 adds a tab, which loads the start page and becomes mainHandler, while first
        // keeps the window of page.html.
        board.showScreen((byte) 23);
        assertEquals(2, board.tabs.size());
        DragHandler tab = showing(Board.START_PAGE);
        assertSame(tab, board.mainHandler);
        // With two tabs, 21 and 22 each make the other tab active, so pressing each twice gives
        // first, tab, first, tab.
        board.showScreen((byte) 21);
        assertSame(first, board.getActiveWindow());
        board.showScreen((byte) 21);
        assertSame(tab, board.getActiveWindow());
        board.showScreen((byte) 22);
        assertSame(first, board.getActiveWindow());
        board.showScreen((byte) 22);
        assertSame(tab, board.getActiveWindow());
        // 24 closes the active tab and leaves first active; a second 24 with only one tab left
        // keeps the count at 1.
        board.showScreen((byte) 24);
        assertEquals(1, board.tabs.size());
        assertSame(first, board.getActiveWindow());
        board.showScreen((byte) 24);
        assertEquals(1, board.tabs.size());
    }

    @Test
    public void aNewTabWithNoPageYetHasItsSoftKeysAndTakesATap() throws Exception {
        Board board = WebClient.mainSession;
        // the window that a new tab gets, before its first page arrives
        DragHandler tab = new DragHandler(board);
        assertSame(board.defaultLeftCommand, tab.getLeftCommand());
        // The test passes if a tap 10 pixels into the content area of a window that has no page
        // yet throws nothing.
        tab.onPointerPressed(10, Board.contentTop + 10);
    }

    @Test
    public void aTextFieldLongerThanTheTextBoxOpensCutToItsSize() throws Exception {
        TileMap page = PageLoadTest.load(PageLoadTest.base + "longfield.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        // Kind 12 is the form control kind that submit also asserts, here the field holding 2100
        // characters.
        assertEquals(12, page.kinds[page.focusedElement]);
        PageLoadTest.press(javax.microedition.lcdui.Canvas.FIRE);
        TextBox box = (TextBox) current(TextBox.class);
        // The box opens at maxInputLength characters, not at the field's 2100, and is then
        // cancelled so later tests find no box open.
        assertEquals(WebClient.mainSession.maxInputLength, box.size());
        WebClient.mainSession.commandAction(WebClient.mainSession.textCancelCommand, box);
    }

    @Test
    public void theFocusedLinkOpensInANewTab() throws Exception {
        Board board = WebClient.mainSession;
        TileMap page = PageLoadTest.load(PageLoadTest.base + "page.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        assertEquals(4, page.kinds[page.focusedElement]);
        DragHandler first = board.mainHandler;
        // 28 opens the focused link, other.html, in a new tab, and the first window keeps page as
        // its selected page.
        board.showScreen((byte) 28);
        DragHandler tab = showing(PageLoadTest.base + "other.html");
        assertTrue(tab != first);
        assertSame(page, first.getSelectedItem());
        board.showScreen((byte) 24);
        assertSame(first, board.getActiveWindow());
    }

    @Test
    public void findFocusesTheNextMatchingLinkFurtherDown() throws Exception {
        Board board = WebClient.mainSession;
        TileMap page = PageLoadTest.load(PageLoadTest.base + "find.html");
        // 46 asks for the word to find; "apple" is the link after the 40 paragraphs of find.html,
        // so focusing it must also scroll down.
        board.showScreen((byte) 46);
        TextBox box = (TextBox) current(TextBox.class);
        box.setString("apple");
        board.commandAction(board.textDoneCommand, box);
        assertEquals(PageLoadTest.base + "other.html", DragHandler.getCurrentFields(page)[0]);
        assertTrue(page.targetScrollY > 0);
    }

    @Test
    public void aCopiedLinkIsPastedIntoTheAddressBox() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        PageLoadTest.press(javax.microedition.lcdui.Canvas.DOWN);
        // 30 shows a List of actions on the focused link; index 1 copies its address, as the paste
        // below proves.
        board.showScreen((byte) 30);
        List choices = (List) current(List.class);
        choices.setSelectedIndex(1, true);
        board.commandAction(board.textDoneCommand, choices);
        // the message that it was copied
        PageLoadTest.pressKey(-7);
        // Code 2 opens the address box, which is emptied first so that textOptionsCommand has to
        // fill it with the copied link.
        board.showScreen((byte) 2);
        TextBox box = (TextBox) current(TextBox.class);
        box.setString("");
        board.commandAction(board.textOptionsCommand, box);
        assertEquals(PageLoadTest.base + "other.html", box.getString());
        board.commandAction(board.textCancelCommand, box);
    }

    @Test
    public void restoringTheDefaultsIsConfirmedThenResetsTheTextSizeAndTheBookmarks() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        // 13 bookmarks the open page, as PageLoadTest's bookmark test shows, so the reset has a
        // bookmark to remove; 67 and then 52 ask to restore the defaults.
        board.showScreen((byte) 13);
        board.showScreen((byte) 67);
        board.showScreen((byte) 52);
        // Until key -6 confirms, the text size stays at 2; after it the size is 1 and a freshly
        // initialised FavorPanel holds no bookmarks.
        assertEquals(2, Settings.fontSize);
        PageLoadTest.pressKey(-6);
        assertEquals(1, Settings.fontSize);
        FavorPanel bookmarks = new FavorPanel(board, null, 4);
        bookmarks.init();
        assertEquals(0, bookmarks.bookmarks.size());
    }
}
