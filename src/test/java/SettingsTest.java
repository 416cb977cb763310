/*
 * Changes settings through the shared MIDlet's own screens and keys and checks what they do to
 * loaded pages: text size, a saved toggle, and mouse mode with its cursor, link choice, zoom and
 * sideways scrolling. Every change that lays the page out again is followed by reloaded, so later
 * steps read the new TileMap. Each mouse-mode test returns to mode 0 in finally, as all tests
 * share one Board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import org.junit.Test;

public class SettingsTest extends ServedTest {
    // Waits for the reload of the open page at url, which the settings start.
    static TileMap reloaded(TileMap old, String url) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds; the page must be a different object
        // from old, have url as its address, and the loader must no longer be busy.
        for (int i = 0; i < 200; i++) {
            TileMap page = WebClient.mainSession.mainHandler.getSelectedItem();
            if (page != old && url.equals(page.url) && !WebClient.mainSession.getLoader().isBusy()) {
                return page;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reload of " + url);
    }

    @Test
    public void largeThenSmallTextLaysTheOpenPageOutAgain() throws Exception {
        Board board = WebClient.mainSession;
        String url = PageLoadTest.base + "wrapped.html";
        TileMap medium = PageLoadTest.load(url);
        // Each reloaded call is given the page from before it, so the three heights come from
        // three separate layouts.
        board.showScreen((byte) 67);
        TileMap large = reloaded(medium, url);
        board.showScreen((byte) 65);
        TileMap small = reloaded(large, url);
        board.showScreen((byte) 66);
        assertTrue(large.contentHeight > medium.contentHeight && small.contentHeight < medium.contentHeight);
    }

    @Test
    public void aSettingChangedOnTheSettingsPageIsSaved() throws Exception {
        Board board = WebClient.mainSession;
        // Kept so the toggle can be checked and then restored for the tests that follow.
        boolean smooth = Settings.smoothScrolling;
        board.showScreen((byte) -100);
        TileMap page = CommandsTest.showing("ext:lp:lp_setting").getSelectedItem();
        // At most five presses down, stopping once the focused element has kind 12.
        for (int i = 0; i < 5 && (page.focusedElement < 0 || page.kinds[page.focusedElement] != 12); i++) {
            PageLoadTest.press(Canvas.DOWN);
        }
        PageLoadTest.press(Canvas.FIRE);
        PageLoadTest.pressKey(-6);
        try {
            assertEquals(!smooth, Settings.smoothScrolling);
            // Resetting the field and then loading the stored settings shows the toggle was saved,
            // not only set in memory.
            Settings.smoothScrolling = smooth;
            AppBootstrap.applySettings(AppBootstrap.loadSettings(board));
            assertEquals(!smooth, Settings.smoothScrolling);
        } finally {
            PageLoadTest.pressKey(-7);
            // Saved again so later tests start from the original value.
            Settings.smoothScrolling = smooth;
            AppBootstrap.saveSettings();
        }
    }

    // Chooses the operation mode (0 mobile, 1 mouse) as the menu does; the open page is laid out again.
    static TileMap operationMode(int mode, TileMap open) throws Exception {
        Board board = WebClient.mainSession;
        board.showScreen((byte) 69);
        List modes = (List) CommandsTest.current(List.class);
        // mode is an index into the list entries; textDoneCommand then confirms the choice as the
        // user would.
        modes.setSelectedIndex(mode, true);
        board.commandAction(board.textDoneCommand, modes);
        return reloaded(open, open.url);
    }

    @Test
    public void inMouseModeTheKeysMoveTheCursorAndSelectOpensTheLinkUnderIt() throws Exception {
        TileMap page = operationMode(1, PageLoadTest.load(PageLoadTest.base + "find.html"));
        try {
            PageLoadTest.press(Canvas.DOWN);
            PageLoadTest.press(Canvas.DOWN);
            assertEquals(4, page.kinds[page.focusedElement]);
            // the next frame draws the hand of the cursor where the keys took it
            KeyActionsTest.redPixels();
            assertEquals(101, page.drawnCursorIcon);
            assertTrue(page.drawnCursorY == page.cursorY && page.cursorY > 0);
            PageLoadTest.press(Canvas.FIRE);
            CommandsTest.showing(PageLoadTest.base + "page.html");
        } finally {
            operationMode(0, PageLoadTest.load(PageLoadTest.base + "page.html"));
        }
    }

    @Test
    public void inMouseModeRightMovesTheCursorToTheNearestLinkOnTheRight() throws Exception {
        TileMap page = operationMode(1, PageLoadTest.load(PageLoadTest.base + "row.html"));
        try {
            PageLoadTest.press(Canvas.RIGHT);
            PageLoadTest.shot();
            int first = 0;
            // Finds the first element of kind 4; with none, the index runs past the array and
            // throws.
            while (page.kinds[first] != 4) {
                first++;
            }
            // the cursor just left of the first of two links side by side
            page.focusedElement = -1;
            // Both the cursor and its drawn copy are set, three pixels left of the link and two
            // down: a link at x 40, y 100 gives 37, 102. Clearing focus first shows that the press
            // itself chose the link.
            page.cursorX = page.drawnCursorX = page.elementX[first] - 3;
            page.cursorY = page.drawnCursorY = page.elementY[first] + 2;
            PageLoadTest.press(Canvas.RIGHT);
            assertEquals(first, page.focusedElement);
        } finally {
            operationMode(0, page);
        }
    }

    @Test
    public void aWidePageIsSeenWholeZoomedOutAndSelectReturnsToFullSize() throws Exception {
        Board board = WebClient.mainSession;
        TileMap page = operationMode(1, PageLoadTest.load(PageLoadTest.base + "find.html"));
        try {
            assertTrue(page.isLarge() && page.needsScaling());
            assertTrue(board.mainHandler.getRightCommand() == board.zoomCommand);
            PageLoadTest.pressKey(-7);
            assertFalse(page.isFullSize());
            PageLoadTest.press(Canvas.FIRE);
            assertTrue(page.isFullSize());
            assertEquals(0, page.scaleDir);
        } finally {
            operationMode(0, page);
        }
    }

    @Test
    public void inMouseModeAWrappedLineIsDrawnPastTheFirstScreenWidth() throws Exception {
        Board board = WebClient.mainSession;
        TileMap page = operationMode(1, PageLoadTest.load(PageLoadTest.base + "wrapped.html"));
        try {
            // the cursor is moved right until the view has slid a screen width
            for (int i = 0; i < 60 && page.scrollX < page.visibleWidth; i++) {
                // Each press is followed by a darkPixels(0) read before scrollX is checked again;
                // at most 60 presses are made.
                PageLoadTest.pressKey(board.getKeyCode(Canvas.RIGHT));
                PageLoadTest.darkPixels(0);
            }
            // Dark pixels two rows below contentTop, once the view has slid a full screen width,
            // show text drawn past the first screen.
            assertTrue(page.scrollX >= page.visibleWidth && PageLoadTest.darkPixels(Board.contentTop + 2) > 0);
        } finally {
            operationMode(0, page);
        }
    }
}
