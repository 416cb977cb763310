/*
 * Starts the browser MIDlet under a headless emulator and checks that the board is shown at start,
 * again after a pause and resume, and that a setting survives shutdown and reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    // Starts the MIDlet once under MicroEmulator's headless device, with its file API; the tests share it.
    static synchronized WebClient startBrowser() throws Exception {
        // With the method synchronized, this check keeps two callers from starting two emulators.
        if (WebClient.instance == null) {
            Thread host = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader",
                            "--impl", "org.microemu.cldc.file.FileSystem", "WebClient"});
                }
            };
            // A daemon thread lets the JVM exit when the tests end, even while the emulator still
            // runs.
            host.setDaemon(true);
            host.start();
        }
        // Waits up to 200 times 50 ms; mainSession != null is needed because a null current screen
        // and a null mainSession would otherwise compare equal.
        for (int i = 0; i < 200 && !(WebClient.instance != null && WebClient.instance.display != null
                && WebClient.instance.display.getCurrent() == WebClient.mainSession
                && WebClient.mainSession != null); i++) {
            Thread.sleep(50);
        }
        return WebClient.instance;
    }

    @Test
    public void theMidletStartsAndShowsTheBoard() throws Exception {
        WebClient client = startBrowser();
        assertTrue(WebClient.mainSession != null);
        assertSame(WebClient.mainSession, client.display.getCurrent());
    }

    @Test
    public void aResumeAfterAPauseShowsTheBoardAgain() throws Exception {
        WebClient client = startBrowser();
        client.pauseApp();
        // another screen came up while the browser was paused
        client.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        client.startApp();
        // Waits again until the board is back in front before the check.
        startBrowser();
        assertSame(WebClient.mainSession, client.display.getCurrent());
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        startBrowser();
        byte size = Settings.fontSize;
        Settings.fontSize = 4;
        WebClient.mainSession.shutdown();
        // The field is zeroed before loading, so reading 4 back shows shutdown stored it; the
        // second shutdown stores the original size again.
        Settings.fontSize = 0;
        AppBootstrap.applySettings(AppBootstrap.loadSettings(WebClient.mainSession));
        assertEquals(4, Settings.fontSize);
        Settings.fontSize = size;
        WebClient.mainSession.shutdown();
    }
}
