import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.Test;

public class FileTest extends ServedTest {
    // Focuses the row called name in the file list and selects it.
    static void pick(String name) throws Exception {
        TileMap list = WebClient.mainSession.getActiveWindow().getCurrentItem();
        // Rows of kind -121 are the list's entries; if several carry the name, the last one is
        // focused, and if none does, fire acts on whatever was focused before.
        for (int i = 0; i < list.count; i++) {
            if (list.kinds[i] == -121 && name.equals(((Record) list.records.elementAt(list.rows[i])).title)) {
                list.focusedElement = (short) i;
            }
        }
        PageLoadTest.press(Canvas.FIRE);
    }

    static void delete(String url) throws Exception {
        FileConnection file = (FileConnection) Connector.open(url);
        // The file is checked first so that cleanup works whether or not the save or create
        // happened.
        if (file.exists()) {
            file.delete();
        }
        file.close();
    }

    // Saves the open page into c/ as saved-test, then opens it again from the file list.
    static TileMap saveAndOpen() throws Exception {
        Board board = WebClient.mainSession;
        // 63 opens the file list for saving; once c/ is entered, perform with kind -121 and action
        // 3 asks for the file name in a text box.
        board.showScreen((byte) 63);
        pick("c/");
        board.perform((byte) -121, (byte) 3, null);
        TextBox box = (TextBox) CommandsTest.current(TextBox.class);
        box.setString("saved-test");
        board.commandAction(board.textDoneCommand, box);
        // the message of the save is closed
        PageLoadTest.pressKey(-7);
        // 44 opens the file list for browsing; picking the saved file loads it into the main
        // window, whose selected page is returned.
        board.showScreen((byte) 44);
        pick("c/");
        pick("saved-test");
        return board.mainHandler.getSelectedItem();
    }

    @Test
    public void aSavedPageOpensAgainFromItsFile() throws Exception {
        TileMap page = PageLoadTest.load(PageLoadTest.base + "page.html");
        try {
            TileMap saved = saveAndOpen();
            assertTrue(saved != page);
            // The reopened page must be a new object that kept the served page's title, text,
            // links and anchor positions.
            assertEquals("Test Page", saved.getName());
            assertTrue(PageLoadTest.text(saved).indexOf("Hello Phone") >= 0 && PageLoadTest.countKind(saved, 4) > 0);
            // the anchors look up again
            assertEquals(page.anchors.get("pic"), saved.anchors.get("pic"));
        } finally {
            delete("file:///c/saved-test");
        }
    }

    @Test
    public void aSavedPageDrawsItsWrappedTextToTheLastLine() throws Exception {
        PageLoadTest.load(PageLoadTest.base + "wrapped.html");
        try {
            assertTrue(PageLoadTest.lastLineDrawn(saveAndOpen()));
        } finally {
            delete("file:///c/saved-test");
        }
    }

    @Test
    public void aPageLoadedWhileTheFileListShowsGetsTheBrowsersMenu() throws Exception {
        Board board = WebClient.mainSession;
        PageLoadTest.load(PageLoadTest.base + "page.html");
        board.showScreen((byte) 44);
        PageLoadTest.load(PageLoadTest.base + "wrapped.html");
        // -6 must open the browser's own menu on the main window, even though the file list was
        // shown just before this load.
        PageLoadTest.pressKey(-6);
        assertSame(board.mainPane, board.mainHandler.getView());
        assertTrue(board.mainPane.isOpen());
        // the menu closes, and "Mundur" goes back to the page before
        PageLoadTest.pressKey(-7);
        PageLoadTest.pressKey(-7);
        CommandsTest.showing(PageLoadTest.base + "page.html");
    }

    @Test
    public void aFileInputSendsTheChosenFile() throws Exception {
        FileConnection file = (FileConnection) Connector.open("file:///c/upload-test.txt");
        file.create();
        OutputStream out = file.openOutputStream();
        out.write("bytes of the file".getBytes());
        out.close();
        file.close();
        try {
            TileMap page = PageLoadTest.load(PageLoadTest.base + "file.html");
            PageLoadTest.press(Canvas.DOWN);
            // Sub-kind 61 marks the file input; fire on it opens the file list, where the file is
            // then picked.
            assertEquals(61, page.subKinds[page.focusedElement]);
            PageLoadTest.press(Canvas.FIRE);
            pick("c/");
            pick("upload-test.txt");
            // lastBody is cleared so the wait below sees only this form's request; moving down
            // reaches the submit button.
            PageLoadTest.lastBody = null;
            PageLoadTest.press(Canvas.DOWN);
            PageLoadTest.press(Canvas.FIRE);
            for (int i = 0; i < 100 && PageLoadTest.lastBody == null; i++) {
                Thread.sleep(50);
            }
            // The file part must carry the file's name, a generic binary type and the file's exact
            // bytes.
            assertTrue(PageLoadTest.lastBody, PageLoadTest.lastBody.indexOf(
                    "name=\"doc\"; filename=\"upload-test.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nbytes of the file\r\n") > 0);
            // a field whose value is shaped like a path, but that the user chose no file for, is sent as text
            assertTrue(PageLoadTest.lastBody, PageLoadTest.lastBody.indexOf("name=\"back\"\r\n\r\n/docs/list\r\n") > 0);
        } finally {
            delete("file:///c/upload-test.txt");
        }
    }
}
