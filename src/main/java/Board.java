import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The browser's main canvas.
 */
public class Board extends Canvas {
    // Keeps the backlight on while the browser is shown (the backlight setting).
    public static byte startupSetting = 0;
    private final WebClient client;

    public Board(WebClient client) {
        this.client = client;
    }

    public void start() {
        setFullScreenMode(true);
    }

    public void setKeepAlive(boolean on) {
        client.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
    }

    public void finishStartup() {
        AppBootstrap.setActive(true);
        repaint();
    }

    public void shutdown() {
        AppBootstrap.saveSettings();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
