import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen shown: it shows the start-up message and, while its state is 1, hands over to
 * the Board.
 */
public class BrowserScreen extends Canvas implements Runnable {
    public boolean keepAliveEnabled = false;
    public int state = 0;
    private final WebClient client;

    public BrowserScreen(WebClient client) {
        this.client = client;
        setFullScreenMode(true);
    }

    public void setMode(int mode) {
        this.state = mode;
        repaint();
        // Only mode 1 hands over to the Board; other modes just repaint this screen.
        if (mode == 1) {
            client.display.callSerially(this);
        }
    }

    protected void showNotify() {
        // Coming back on screen in mode 1 tries the hand-over again, which also covers a first try
        // made before the Board existed.
        if (state == 1) {
            client.display.callSerially(this);
        }
    }

    // Runs after the pending paint of this screen, so the start-up frame is seen first.
    public void run() {
        // Does nothing if another screen has taken over meanwhile or no Board exists yet.
        if (state == 1 && client.display.getCurrent() == this && WebClient.mainSession != null) {
            client.display.setCurrent(WebClient.mainSession);
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        g.drawString(WebClient.initMessages[0] + WebClient.initMessages[10], getWidth() / 2, getHeight() / 2,
                Graphics.HCENTER | Graphics.BASELINE);
    }
}
