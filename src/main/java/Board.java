import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The browser's main canvas. It holds the screen metrics, colours, fonts, soft commands and popups
 * the windows read, owns the windows (tabs) and hands them paint, key and pointer events, loads
 * pages through Cursor2 into a window's history, and runs the numbered screens and actions of the
 * menus and keys.
 */
public class Board extends Canvas implements CommandListener {
    // Keeps the backlight on while the browser is shown (the backlight setting).
    public static byte startupSetting = 0;

    // The local start page, built by Layout.addSpecialItem.
    static final String START_PAGE = "ext:lp:lp_navi";
    /**
     * A url under this prefix that buildLocalPage does not know goes to the network loader
     * instead.
     */
    private static final String LOCAL_PAGE = "ext:lp:";
    // the bookmarks on a page of their own
    private static final String BOOKMARKS_PAGE = "ext:lp:lp_favor";
    // the general settings: a check row for each setting, then the row that saves them
    private static final String SETTINGS_PAGE = "ext:lp:lp_setting";

    // ---- Screen metrics, set from the canvas size (setMetrics).
    static int screenWidth;
    static int screenHeight;
    static int contentTop;
    static int contentHeight;
    static int contentBottom;
    static int contentWidth;
    // height of the view-mode strip of a multi-view page
    static int titleHeight;
    // height of the area menus open in, below titleHeight
    static int menuHeight;
    /**
     * contentWidth and margin are both taken from this in setMetrics.
     */
    static byte scrollBarWidth = 4;
    // the status bar and soft-key labels at the bottom
    static int topY;
    static int bottomY;
    static int[] statusBarBounds = new int[2];
    // the title bar at the top
    static int[] barBounds = new int[2];
    // the window-tab bar (none is shown)
    static int[] tabBarRange = new int[2];
    // the popup rectangle
    static int popupTop;
    static int popupBodyTop;
    static int popupWidth;
    static int popupHeight;
    static int maxPopupHeight;
    static int viewTop;
    static int toolbarWidth;
    // menus: screenSize[0] is their bottom, viewOrigin[1] the top of right-aligned ones
    static int[] screenSize = new int[1];
    static int[] viewOrigin = new int[2];
    // TileMap defaults: frame top, frame size, and the scroll bar taken from the width
    static int defaultStartX;
    static int defaultBaseX;
    static int defaultBaseY;
    static int margin;
    // an element narrower than this, less the indent, cannot open the input menu
    static int limitX;

    // ---- Colours and flags.
    static int backgroundColor = 0xFFFFFF;
    static int defaultColor = 0x000000;
    static int trackColor = 0xE2EDF7;
    static boolean mirrored = false;
    static boolean showSoftKey = false;
    static boolean compactStatus = false;
    static boolean focusEnabled = true;
    static boolean statusEnabled = true;
    // virtual-mouse mode
    static boolean renderEnabled = false;
    static boolean redrawPending = false;
    static boolean inputPending = false;
    static boolean pendingDrag = false;
    static boolean pendingRelease = false;

    // ---- Loading spinner of an empty page.
    static short loadingTextWidth = -1;
    static short loadingTextHeight = -1;
    static byte spinnerFrame = 0;

    // ---- Data the pages and menus read.
    static Vector history = new Vector();
    static Vector clipboard = new Vector();
    static String lastUrl = "http://";
    static String searchLogo = null;
    static String searchUrl = null;
    static long trafficBytes = 0;
    static String version = "";
    static String signature = "";
    static long lastTick = 0;
    static String adEnabled = null;
    static int adLimit = 0;
    // decoded page images by key
    private static final Hashtable slots = new Hashtable();

    // ---- Instance state.
    Display display;
    int font;
    int defaultFont;
    int statusFontSize = Font.SIZE_SMALL;
    int titleFontSize = Font.SIZE_SMALL;
    /**
     * setColors sets only some entries; the rest stay 0, black.
     */
    int[] colors = new int[183];
    // 0 black, 1 pink, 2 blue, 3 dark, 4 orange
    static int theme = 2;
    int layoutMode = 0;
    // 2: images are decoded only as they are drawn, not in the background
    static int zoomMode = 0;
    int activeLayer = -1;
    int bufferState = 0;
    int frameDuration = 0;
    int repaintFlags = 0;
    // 4, 7, 9: bar images; 8, 15: frame fills; 16, 17: content buffers
    Image[] imageCache = new Image[18];
    // metrics[16], metrics[17]: size of the content buffer
    int[] metrics = new int[18];
    Hashtable iconOverrides = null;
    private final Hashtable iconTable = new Hashtable();
    Image cursorImage = null;
    String emptyText = WebClient.dialogMessages[19];
    int maxInputLength = 2048;
    byte[] viewModes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    Vector tabs = new Vector();
    int activeTab = 0;
    Vector engines = new Vector();
    StringBuffer textBuffer = new StringBuffer();
    byte pendingMode = 0;
    Session page = null;
    Session focusedEntry = null;
    boolean timestampEnabled = false;
    /**
     * Counts up only when nextSequence is called with a negative last.
     */
    private short sequence = 0;

    // Soft commands.
    Anchor defaultLeftCommand;
    Anchor confirmCommand;
    Anchor cancelCommand;
    Anchor declineCommand;
    Anchor closeCommand;
    Anchor okCommand;
    Anchor exitCommand;
    Anchor actionCommand;
    Anchor moreCommand;
    Anchor nextCommand;
    Anchor optionsCommand;
    Anchor backCommand;
    Anchor clearCommand;
    Anchor saveCommand;
    Anchor saveAndCloseCommand;
    Anchor nextViewCommand;
    Anchor stopCommand;
    Anchor pageUpCommand;
    Anchor pageDownCommand;
    Anchor zoomCommand;
    Anchor dialogLeftCommand;
    Anchor dialogRightCommand;
    Anchor listLeftCommand;
    // Commands of the text and list screens.
    Command textDoneCommand;
    Command textCancelCommand;
    Command textClearCommand;
    Command textOptionsCommand;
    Command textBackCommand;

    // Popups: the main menu and the context popups; the ones left null fall back to defaultPopup.
    PopupMenu mainPane;
    PopupMenu defaultPopup;
    PopupMenu tabPopup = null;
    PopupMenu zoomPopup = null;
    PopupMenu inputPopup = null;
    PopupMenu choicePopup = null;
    PopupMenu linkPopup = null;
    // the quick menu of '#': the actions -1001 ... -1012 on the keys 0 ... 9, '*' and '#'
    private PopupMenu quickMenu = null;

    DragHandler mainHandler;
    private TaskRunner taskRunner;
    private Cursor2 loader;
    // the window the current load goes to, and the history place it replaces (-1 adds)
    private DragHandler loadWindow;
    /**
     * pageStarted and showPage both read it; showPage sets it back to -1.
     */
    private int replaceIndex = -1;
    private int loadKind = 0;
    private int loadStep = 0;
    // the text box or list open for a screen: 2 the address, 5 the quick search, 30 copy, 44 a file name,
    // 46 find, 53 theme, 69 the operation mode
    private Screen screenBox;
    private byte boxScreen;
    // the words last found in the page
    private String findText = "";
    private Record editRecord;
    private final WebClient client;

    public Board(WebClient client) {
        this.client = client;
        this.display = client.display;
        setFullScreenMode(true);
        // The metrics come from the default settings here, and again in start once the saved ones
        // are read.
        setMetrics(getWidth(), getHeight());
        String v = client.getAppProperty("MIDlet-Version");
        // A version missing from the descriptor leaves the texts without one.
        version = v == null ? "" : v;
        signature = "WebClient " + version;
        // the search engine's address, $keyword standing for the words searched
        searchUrl = System.getProperty("webclient.search");
        // Without the property there is no search engine, and the start page shows no search box.
        if (searchUrl != null) {
            Bookmark engine = newBookmark();
            engine.title = WebClient.dialogMessages[72];
            engine.url = searchUrl;
            engines.addElement(engine);
        }
        setColors();

        String[] soft = WebClient.softKeyLabels;
        defaultLeftCommand = new Anchor(soft[0], -1);
        confirmCommand = new Anchor(soft[5], -1);
        cancelCommand = new Anchor(soft[1], -1);
        declineCommand = new Anchor(WebClient.settingsLabels[19], -1);
        closeCommand = new Anchor(soft[7], -1);
        okCommand = new Anchor(soft[5], -1);
        // -127 goes to showScreen, which asks for confirmation before perform ends the program.
        exitCommand = new Anchor(WebClient.browserMenuLabels[5], -127);
        actionCommand = new Anchor(soft[9], -1);
        moreCommand = new Anchor(soft[3], -1);
        nextCommand = new Anchor(soft[4], 12);
        optionsCommand = new Anchor(soft[7], -1);
        backCommand = new Anchor(soft[1], -1);
        clearCommand = new Anchor(WebClient.editMenuLabels[2], -1);
        saveCommand = new Anchor(soft[2], -1);
        saveAndCloseCommand = new Anchor(soft[2], -1);
        nextViewCommand = new Anchor(soft[3], -1);
        stopCommand = new Anchor(soft[1], -1);
        pageUpCommand = new Anchor(WebClient.keyMappingLabels[4], -1);
        pageDownCommand = new Anchor(WebClient.keyMappingLabels[6], -1);
        zoomCommand = new Anchor(soft[11], -1);
        // These are the same objects, not copies, so an identity test against confirmCommand also
        // matches dialogLeftCommand.
        dialogLeftCommand = confirmCommand;
        dialogRightCommand = cancelCommand;
        listLeftCommand = okCommand;
        String[] edit = WebClient.editMenuLabels;
        textDoneCommand = new Command(edit[0], Command.OK, 1);
        textCancelCommand = new Command(edit[1], Command.CANCEL, 2);
        textClearCommand = new Command(edit[2], Command.SCREEN, 3);
        textOptionsCommand = new Command(edit[3], Command.SCREEN, 4);
        textBackCommand = new Command(soft[4], Command.BACK, 5);

        String[] m = WebClient.browserMenuLabels;
        mainPane = new PopupMenu(this);
        // Each -128 item is the parent that the next items are added under.
        MenuItem navigation = mainPane.addItem(m[1], (byte) -128, null);
        mainPane.addItem(m[7], (byte) 2, navigation);
        mainPane.addItem(m[6], (byte) 1, navigation);
        mainPane.addItem(m[22], (byte) 12, navigation);
        mainPane.addItem(m[21], (byte) 11, navigation);
        mainPane.addItem(m[13], (byte) 14, navigation);
        mainPane.addItem(m[31], (byte) 13, navigation);
        mainPane.addItem(m[9], (byte) 4, navigation);
        mainPane.addItem(m[59], (byte) 59, navigation);
        MenuItem tab = mainPane.addItem(m[23], (byte) -128, null);
        mainPane.addItem(m[26], (byte) 23, tab);
        mainPane.addItem(WebClient.keyMappingLabels[3], (byte) 21, tab);
        mainPane.addItem(m[27], (byte) 24, tab);
        mainPane.addItem(WebClient.inputMenuLabels[1], (byte) 28, tab);
        // 9, 46 and 59 are ids the numbered screens left free
        MenuItem tools = mainPane.addItem(m[2], (byte) -128, null);
        mainPane.addItem(m[46], (byte) 46, tools);
        mainPane.addItem(m[35], (byte) 30, tools);
        mainPane.addItem(WebClient.keyMappingLabels[25], (byte) 33, tools);
        mainPane.addItem(m[45], (byte) 34, tools);
        mainPane.addItem(m[65], (byte) 9, tools);
        MenuItem file = mainPane.addItem(m[40], (byte) -128, null);
        mainPane.addItem(WebClient.fileLabels[47], (byte) 63, file);
        // Two entries lead to screen 44, the file manager.
        mainPane.addItem(WebClient.fileLabels[48], (byte) 44, file);
        mainPane.addItem(m[57], (byte) 61, file);
        mainPane.addItem(m[39], (byte) 44, file);
        MenuItem settings = mainPane.addItem(m[4], (byte) -128, null);
        MenuItem size = mainPane.addItem(m[61], (byte) -128, settings);
        mainPane.addItem(m[64], (byte) 65, size);
        mainPane.addItem(m[63], (byte) 66, size);
        mainPane.addItem(m[62], (byte) 67, size);
        mainPane.addItem(m[17], (byte) -100, settings);
        mainPane.addItem(m[68], (byte) 69, settings);
        mainPane.addItem(m[51], (byte) 53, settings);
        mainPane.addItem(m[44], (byte) 52, settings);
        mainPane.addItem(m[5], (byte) -127, null);
        defaultPopup = new PopupMenu(40, 1, this);
        defaultPopup.addItem(m[22], (byte) 12, null);
        defaultPopup.addItem(m[21], (byte) 11, null);
        defaultPopup.addItem(m[13], (byte) 14, null);
        defaultPopup.addItem(m[7], (byte) 2, null);

        mainHandler = new DragHandler(this);
        // The first tab. Board never empties tabs, since closing a tab always keeps the last one.
        tabs.addElement(mainHandler);
    }

    // Sets the screen metrics from the canvas size: title bar, content area, status bar.
    private void setMetrics(int w, int h) {
        // All bar heights follow the line height of the small system font.
        int line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        screenWidth = w;
        screenHeight = h;
        contentTop = line + 4;
        // Full screen moves the status bar's top to the bottom edge. Its height becomes 0, which
        // is how isFullScreen reads the mode.
        int statusTop = Settings.fullScreen ? h : h - (line + 6);
        // With a 12-pixel line and h 320: contentTop is 16, statusTop 302 and contentHeight 286.
        // In full screen, statusTop is 320 and contentHeight 304.
        contentHeight = statusTop - contentTop;
        contentBottom = statusTop;
        contentWidth = w - scrollBarWidth;
        titleHeight = line + 4;
        menuHeight = statusTop - titleHeight;
        barBounds[0] = 0;
        barBounds[1] = contentTop;
        statusBarBounds[0] = topY = statusTop;
        statusBarBounds[1] = bottomY = h;
        popupWidth = w;
        // Three quarters of the content, rising from the status bar: 286 gives 214, so popupTop is
        // 88.
        maxPopupHeight = popupHeight = contentHeight * 3 / 4;
        popupTop = statusTop - popupHeight;
        popupBodyTop = popupTop + line + 6;
        viewTop = contentTop;
        toolbarWidth = w;
        screenSize[0] = statusTop;
        viewOrigin[1] = contentTop;
        defaultStartX = contentTop;
        defaultBaseX = w;
        defaultBaseY = contentHeight;
        margin = scrollBarWidth;
        limitX = w;
        metrics[16] = w;
        metrics[17] = contentHeight;
    }

    // The theme colour table, by the index its readers use.
    private void setColors() {
        int[] c = colors;
        int light = 0xEAF6F7;
        int pale = 0xD7E8F7;
        int blue = 0x60A7D6;
        int navy = 0x183473;
        int dark = 0x2C2D34;
        int grey = 0x5A5B62;
        // menus: background, borders, disabled text, title and normal text
        c[2] = light; c[3] = pale; c[4] = navy; c[5] = 0xA0A0A0; c[6] = navy; c[7] = dark;
        // focus frame, highlighted and focused text
        c[8] = 0xFFFFFF; c[9] = pale; c[10] = blue; c[11] = 0xFFFFFF; c[12] = navy;
        // scroll thumb, dark track, tab arrows, pressed link
        c[13] = grey; c[14] = blue; c[18] = dark; c[21] = navy; c[22] = 0xD02090;
        // overlay status bar, text fields, remapped text
        c[38] = pale; c[40] = grey; c[43] = 0x000000; c[44] = 0xFFFFFF; c[47] = 0x000000; c[48] = navy;
        // unfocused menu
        c[45] = 0xF4F4F4; c[46] = 0xA0A0A0;
        c[67] = 0xFFFFFF; c[68] = dark; c[69] = grey; c[70] = pale; c[71] = blue; c[72] = grey; c[73] = 0xC0C0C0;
        // thumb gradient
        c[82] = 0xA8D0EA; c[83] = blue; c[84] = 0x3F86B8;
        // selected row of a menu behind its submenu; status bar: clock, progress text, fill, frame, border
        c[103] = 0xFFFFFF; c[114] = dark; c[125] = navy; c[126] = blue; c[127] = light; c[128] = grey;
        // menu rows and tabs
        c[130] = 0xC0C0C0; c[131] = light; c[132] = pale;
        c[133] = grey; c[134] = 0xFFFFFF; c[135] = pale; c[136] = light;
        // shortcut glyph cells
        c[169] = 0xFFFFFF; c[170] = pale; c[171] = navy; c[172] = blue; c[173] = navy; c[174] = light;
        c[175] = 0xFFFFFF; c[176] = 0xF0F0F0; c[177] = 0xC0C0C0; c[178] = 0xA0A0A0;
        c[179] = 0x8CC1E3; c[180] = blue; c[181] = 0x4B96C8; c[182] = 0x3F86B8;
    }

    public void start() {
        setFullScreenMode(true);
        // the saved settings are read by now
        setMetrics(getWidth(), getHeight());
        font = AppBootstrap.fontHandle(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = AppBootstrap.defaultFontId();
        // Images queued before this are dropped, since storeImage returns while taskRunner is
        // null.
        taskRunner = new TaskRunner(this);
        taskRunner.start();
    }

    public void setKeepAlive(boolean on) {
        // MAX_VALUE keeps the light on for as long as the platform allows; 0 stops it.
        client.display.flashBacklight(on ? Integer.MAX_VALUE : 0);
    }

    // Ends the start-up: the start page is shown once.
    public void finishStartup() {
        AppBootstrap.setActive(true);
        // A page already in the main window is kept; the start page is loaded only into an empty
        // one.
        if (mainHandler.getSelectedItem() == null) {
            startLoad(mainHandler, START_PAGE, null, null, -1);
        }
        refreshView();
    }

    public void shutdown() {
        // The load is stopped before the settings are saved, so the program can end right after.
        if (loader != null) {
            loader.cancel();
        }
        AppBootstrap.saveSettings();
    }

    // ---- Windows.

    // The window that takes the input: the active tab, or the last child window open over it.
    DragHandler getActiveWindow() {
        // Null only without tabs; the pointer handlers below call this without a check.
        if (tabs.size() == 0) {
            return null;
        }
        DragHandler window = (DragHandler) tabs.elementAt(activeTab);
        DragHandler child = window.getLastChild();
        return child != null ? child : window;
    }

    // A tap on the tab bar picks the tab under it.
    void selectTab(int x) {
        // With 3 tabs and toolbarWidth 240, x 100 picks 100 * 3 / 240 = 1. max(1, ...) avoids
        // dividing by zero, and the clamp puts x at or past the width on the last tab.
        int tab = x * tabs.size() / Math.max(1, toolbarWidth);
        showTab(Math.max(0, Math.min(tabs.size() - 1, tab)));
    }

    // The active tab's window is the main window, on which the quick menu and the file list act.
    private void showTab(int tab) {
        activeTab = tab;
        mainHandler = (DragHandler) tabs.elementAt(tab);
        refreshView();
    }

    // Mode 8 leaves the page upward, to the tab before it.
    void setMode(byte mode, boolean keep) {
        if (mode == 8 && activeTab > 0) {
            showTab(activeTab - 1);
        }
    }

    // ---- Painting.

    protected void paint(Graphics g) {
        long start = System.currentTimeMillis();
        repaintFlags = 0;
        DragHandler window = getActiveWindow();
        if (window != null) {
            // Stages paint back to front, so later ones lie over earlier ones. Each has its own
            // try, so one failing stage does not stop the bars and popups after it.
            for (int stage = 0; stage < 8; stage++) {
                try {
                    paintStage(stage, window, g);
                } catch (RuntimeException e) {
                }
            }
        }
        frameDuration = (int) (System.currentTimeMillis() - start);
        // Slides and smooth scrolling ask for the next frame.
        if (repaintFlags != 0) {
            // Called during paint, this only queues the next frame.
            repaint();
        }
    }

    private void paintStage(int stage, DragHandler window, Graphics g) {
        // Translation and clip are reset for each stage, since the stage before may leave them
        // changed.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        Painter painter = new Painter(g);
        TileMap selected = window.getSelectedItem();
        TileMap page = window.getCurrentItem();
        switch (stage) {
            case 0:
                g.setColor(backgroundColor);
                g.fillRect(0, contentTop, screenWidth, contentHeight);
                g.setClip(0, contentTop, screenWidth, contentHeight);
                if (window.hasSlideImages()) {
                    window.paintSlide(painter);
                } else {
                    window.paintWithSlide(painter);
                }
                break;
            case 1:
                window.paintSelectedItem(painter);
                break;
            case 2:
                if (page != null) {
                    window.paintSlider(painter);
                }
                break;
            case 3:
                // marks over the page content, in its coordinates
                if (page != null) {
                    // The selected item's place on screen, less the page scroll. For an item other
                    // than the page, the page's own origin is added.
                    int x = selected.startX - page.scrollX;
                    int y = selected.startY - page.scrollY;
                    if (selected != page) {
                        x += page.startX;
                        y += page.startY;
                    }
                    g.setClip(0, contentTop, screenWidth, contentHeight);
                    painter.translate(x, y);
                    window.paintBorder(painter);
                    window.drawFocusFrame(painter);
                    window.drawStatusIcon(painter);
                }
                break;
            case 4:
                g.setColor(colors[3]);
                g.fillRect(0, barBounds[0], screenWidth, barBounds[1] - barBounds[0]);
                g.setClip(0, barBounds[0], screenWidth, barBounds[1] - barBounds[0]);
                window.paintTitleBar(painter);
                break;
            case 5:
                g.setColor(colors[3]);
                // Filled even in full screen, where the bar's height is 0 and nothing shows.
                g.fillRect(0, statusBarBounds[0], screenWidth, statusBarBounds[1] - statusBarBounds[0]);
                // full screen has no status bar
                if (!isFullScreen()) {
                    window.paintStatusBar(painter);
                }
                break;
            case 6:
                window.paintActiveItem(painter);
                break;
            default:
                window.paintOverlay(painter);
                window.paintContextPopup(painter);
                break;
        }
    }

    // The background of a popup's title.
    void drawHeader(Painter painter, int w, int h, int x, int y) {
        painter.graphics.setColor(colors[3]);
        painter.graphics.fillRect(x, y, w, h);
        painter.graphics.setColor(colors[4]);
        painter.graphics.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
    }

    // The page content was drawn: progressive repaints of a page being parsed count from here.
    void afterContentPaint() {
        lastTick = System.currentTimeMillis();
    }

    // "...", one dot more every half second, while a load runs.
    char[] busyIndicator() {
        // 0 to 3 dots, so the pattern repeats every 2 seconds: at 1250 ms there are 2 dots.
        char[] dots = new char[(int) (System.currentTimeMillis() / 500 % 4)];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = '.';
        }
        return dots;
    }

    // Repaints everything, and takes a window whose load was stopped out of its loading state.
    void refreshView() {
        // Only a load that can no longer go on clears the window's loading state; a running one
        // keeps it.
        if (loadWindow != null && loader != null && !loader.canContinue()) {
            loadWindow.setState(0);
            loadWindow = null;
        }
        repaintFlags |= 30;
        repaint();
    }

    protected void sizeChanged(int w, int h) {
        setMetrics(w, h);
        refreshView();
    }

    protected void showNotify() {
        refreshView();
    }

    // ---- Input.

    protected void keyPressed(int keyCode) {
        dispatchKey(keyCode, 0);
    }

    protected void keyRepeated(int keyCode) {
        dispatchKey(keyCode, 1);
    }

    // Digits, '*', '#' and the soft keys go as they are; the others as their game action.
    private void dispatchKey(int keyCode, int keyState) {
        int action = keyCode;
        if (!(keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42 || keyCode == -6 || keyCode == -7)) {
            try {
                // getGameAction throws IllegalArgumentException for a key code that is not valid.
                // That key, like one with no game action (0), goes on as its raw code.
                int game = getGameAction(keyCode);
                if (game != 0) {
                    action = game;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        DragHandler window = getActiveWindow();
        if (window != null) {
            window.dispatchCommand(action, keyState);
        }
        // a command that got through asks for a new frame
        if (redrawPending) {
            redrawPending = false;
            refreshView();
        }
    }

    protected void pointerPressed(int x, int y) {
        getActiveWindow().onPointerPressed(x, y);
    }

    protected void pointerDragged(int x, int y) {
        getActiveWindow().onPointerDragged(x, y);
    }

    protected void pointerReleased(int x, int y) {
        getActiveWindow().onPointerReleased(x, y);
    }

    // The Board sees a tap first: a tap on the title bar opens the address entry.
    boolean handlePointer(int x, int y, int phase) {
        if (phase == 2 && y < contentTop) {
            showScreen((byte) 2);
            return true;
        }
        return false;
    }

    static boolean hasTouch() {
        return WebClient.mainSession.hasPointerEvents();
    }

    // The popup over the tab bar, closed by a tap elsewhere.
    PopupMenu getPopup() {
        return defaultPopup;
    }

    void dismissPopup() {
        if (defaultPopup.state == 1) {
            defaultPopup.dismiss();
        }
    }

    // ---- Images and icons.

    // A built-in icon by number.
    Image getIcon(int id) {
        Integer key = new Integer(id);
        Image icon = (Image) iconTable.get(key);
        // A failed load caches the placeholder too, so the resource is not looked up again.
        if (icon == null) {
            icon = AppBootstrap.loadImage(String.valueOf(id));
            iconTable.put(key, icon);
        }
        return icon;
    }

    // The icon of the active search engine.
    Image getCursorImage() {
        return cursorImage;
    }

    static Image cachedImage(Object key) {
        return (Image) slots.get(key);
    }

    static void setSlot(Object key, Image image) {
        if (image != null) {
            slots.put(key, image);
        }
    }

    // Queues an image of a page for decoding on the TaskRunner.
    void storeImage(TileMap page, Long key, int item, int imageIdx) {
        if (taskRunner == null) {
            return;
        }
        // The queue is changed under the runner's lock, and notify wakes the runner to decode.
        // Each entry is {int[]{item, imageIdx}, page, key}.
        synchronized (taskRunner.lock) {
            taskRunner.queue.addElement(new Object[]{new int[]{item, imageIdx}, page, key});
            taskRunner.lock.notify();
        }
    }

    // Drops the images queued for decoding; their places change when a page is laid out again.
    void cancelPending() {
        if (taskRunner != null) {
            synchronized (taskRunner.lock) {
                taskRunner.queue.removeAllElements();
            }
        }
    }

    static boolean hasGraphics() {
        return WebClient.mainSession.display.isColor();
    }

    static boolean hasTabImages() {
        return WebClient.mainSession.getIcon(53) != AppBootstrap.placeholderImage;
    }

    static boolean prefersDoubleBuffer() {
        return WebClient.mainSession.isDoubleBuffered();
    }

    // A second content buffer is kept only while memory is not low.
    static boolean prefersBackBuffer() {
        return !isMemoryLow(-1);
    }

    static boolean isFullScreen() {
        // setMetrics makes the two equal only in full screen.
        return statusBarBounds[1] == statusBarBounds[0];
    }

    static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    // Images of a page are decoded at once while its focused element is on it.
    static boolean hasSelection() {
        TileMap page = WebClient.mainSession.getActiveWindow().getCurrentItem();
        // Needs mainSession and its active window to be set.
        return page != null && page.focusedElement != -1;
    }

    // The label and image of an element's record: {title, url, header, payload, image}.
    Object[] getItemData(boolean withImage, TileMap page, int index) {
        // A row pointing outside the records gives null instead of throwing.
        if (page.records == null || page.rows[index] < 0 || page.rows[index] >= page.records.size()) {
            return null;
        }
        Record record = (Record) page.records.elementAt(page.rows[index]);
        Image image = null;
        if (withImage && record.icon != null) {
            // An icon that does not decode leaves the image null; the texts are still returned.
            try {
                image = Image.createImage(record.icon, 0, record.icon.length);
            } catch (RuntimeException e) {
            }
        }
        return new Object[]{record.title, record.url, record.header, record.payload, image};
    }

    // ---- Memory.

    static long availableMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    // Whether less than need bytes are free; -1 asks for an eighth of the heap.
    static boolean isMemoryLow(int need) {
        Runtime runtime = Runtime.getRuntime();
        // With a 4 MB heap and need -1, memory is low below 512 KB free.
        return runtime.freeMemory() < (need < 0 ? runtime.totalMemory() / 8 : need);
    }

    // Freeing goes on while memory is low.
    static boolean acceptsEvent(int need) {
        return isMemoryLow(need);
    }

    // Frees the image cache and the bar images, then the pages the windows do not show.
    void releaseMemory() {
        slots.clear();
        imageCache[4] = imageCache[7] = imageCache[9] = imageCache[17] = null;
        for (int i = 0; i < tabs.size(); i++) {
            ((DragHandler) tabs.elementAt(i)).dispatchEvent(-1, 2);
        }
        AppBootstrap.collectGarbage();
    }

    // A page ran out of memory for its images: the decoded images go, then more if still low.
    static void releaseMemory(int level, TileMap page) {
        slots.clear();
        AppBootstrap.collectGarbage();
        // The windows' pages are freed only above level 0, and only if collecting the garbage did
        // not free enough.
        if (level > 0 && isMemoryLow(-1) && WebClient.mainSession != null) {
            WebClient.mainSession.releaseMemory();
        }
    }

    // ---- Loading.

    Cursor2 getLoader() {
        return loader;
    }

    // Loads a link or an address into a window; context is what the link was taken from.
    void load(DragHandler window, String url, byte[] postData, int kind, Object context) {
        loadKind = kind;
        startLoad(window, url, postData, null, -1);
    }

    // Loads url into a window: in place of its page at replace, or added to its history (-1).
    private void startLoad(DragHandler window, String url, byte[] postData, String contentType, int replace) {
        if (window.menu instanceof FileMenu) {
            // the file list shown in the window closes, and the window gets its own menu back
            ((FileMenu) window.menu).close(null);
        }
        // Set before the local branch, since showPage reads it there too.
        replaceIndex = replace;
        if (url.startsWith(LOCAL_PAGE)) {
            TileMap local = buildLocalPage(url);
            // A url under the local prefix that buildLocalPage does not know returns null and goes
            // on to the network loader below.
            if (local != null) {
                // a load still running for the window is stopped
                window.setLoader(null);
                showPage(window, local);
                return;
            }
        }
        loadWindow = window;
        // loadStep counts the status messages of this load, from 0.
        loadStep = 0;
        lastTick = System.currentTimeMillis();
        loader = new Cursor2(this, window, url, postData, contentType);
        window.setLoader(loader);
        window.setState(1);
        loader.start();
        refreshView();
    }

    // Progress of the load, shown in the status bar of its window.
    void showStatus(String text) {
        DragHandler window = loadWindow != null ? loadWindow : getActiveWindow();
        // Capped at 4, so the progress reads 4 of 4 from the fourth message on.
        if (loadStep < 4) {
            loadStep++;
        }
        window.setProgress(text, loadStep, 4);
        refreshView();
    }

    // A page being parsed shows at once; showPage later puts it in the same place.
    void pageStarted(DragHandler window, TileMap page) {
        if (replaceIndex >= 0 && replaceIndex < window.items.size()) {
            window.setItemAt(replaceIndex, page);
        } else {
            window.addItem(page);
            // Points replaceIndex at the new entry, so showPage replaces this half-parsed page
            // instead of adding a second entry.
            replaceIndex = window.items.size() - 1;
        }
        refreshView();
    }

    void pageLoaded(DragHandler window, TileMap page) {
        lastUrl = page.url;
        // Goes backwards, so a removal does not skip the next entry. The url ends up listed once,
        // as the newest entry.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (page.url.equals(((Bookmark) history.elementAt(i)).url)) {
                history.removeElementAt(i);
            }
        }
        Bookmark entry = newBookmark();
        String name = page.getName();
        // A page without a name is listed by its address.
        entry.title = AppBootstrap.isEmpty(name) ? page.url : name;
        entry.url = page.url;
        entry.kind = (byte) loadKind;
        history.addElement(entry);
        showPage(window, page);
    }

    // The error page: what failed, why, and a link to try again.
    void loadFailed(DragHandler window, String url, String message) {
        String[] text = WebClient.errorMessages;
        lastUrl = url;
        TileMap page = new TileMap();
        page.setUrl(url);
        Layout layout = Layout.createEngine(page);
        layout.setPageSize(1024, 0);
        layout.setPageName(text[0]);
        layout.appendText(text[0], -1);
        layout.newLine();
        if (message == null) {
            message = "";
        }
        // A message that starts with text[2] is shown as it is; any other gets text[1] in front.
        // Null shows as empty.
        layout.appendText(message.startsWith(text[2]) ? message : text[1] + message, -1);
        layout.newLine();
        layout.appendText(text[5], -1);
        layout.newLine();
        layout.appendText(text[3], -1);
        layout.newLine();
        layout.appendText(text[4], -1);
        layout.newLine();
        // The last line links to the failed url, to try it again.
        layout.appendLinkText(text[7], url);
        layout.closeBlock();
        layout.updateScroll();
        showPage(window, page);
    }

    // Puts a page into a window's history, or in place of the page being reloaded.
    private void showPage(DragHandler window, TileMap page) {
        if (replaceIndex >= 0 && replaceIndex < window.items.size()) {
            window.setItemAt(replaceIndex, page);
        } else {
            window.addItem(page);
        }
        // Reset, so the next load adds to the history unless it asks to replace.
        replaceIndex = -1;
        // A page shown in another window leaves the loading window's state alone.
        if (window == loadWindow) {
            loadWindow = null;
        }
        window.setState(0);
        window.refreshCommands();
        refreshView();
    }

    // Builds a local page: the start page (address box and history) or the whole history.
    private TileMap buildLocalPage(String url) {
        TileMap page = new TileMap();
        page.setUrl(url);
        Layout layout = Layout.createEngine(page);
        layout.setPageSize(4096, 1);
        if (START_PAGE.equals(url)) {
            layout.setPageName(WebClient.browserMenuLabels[1]);
            layout.addSpecialItem("url_box", this);
            if (engines.size() > 0) {
                layout.addSpecialItem("search_box", this);
            }
            layout.addSpecialItem("favor_admin", this);
            layout.addSpecialItem("history_rec", this);
        } else if (BOOKMARKS_PAGE.equals(url)) {
            layout.setPageName(WebClient.bookmarkLabels[0]);
            layout.addSpecialItem("favor_admin", this);
        } else if (SETTINGS_PAGE.equals(url)) {
            String[] s = WebClient.settingsLabels;
            // perform reads these rows back, for actions 99 and 100, in this order: a change here
            // must be made there too. There are seven labels, seven flags below and seven slots in
            // perform.
            String[] labels = {s[22], s[5], s[23], WebClient.browserMenuLabels[70], s[51], s[13], s[18]};
            boolean[] on = {Settings.smoothScrolling, ImageSettings.imageMode == 0, Settings.fullScreen,
                    Settings.layoutMode == 1, zoomMode == 2, Settings.cacheMode != 0, Settings.autoLoad != 0};
            layout.setPageName(s[24]);
            for (int i = 0; i < labels.length; i++) {
                layout.addControl(new Object[]{labels[i], new Boolean(on[i])}, true);
            }
            layout.addControl(new Object[]{WebClient.softKeyLabels[2]}, false);
            MapView view = new MapView(this, mainPane);
            view.setCommands(saveCommand, nextCommand);
            page.setOwner(view);
        } else if ("ext:lp:lp_history".equals(url)) {
            layout.setPageName(WebClient.dialogMessages[10]);
            layout.renderHistoryList(1);
        } else {
            // Null sends the url on to the network loader.
            return null;
        }
        layout.closeBlock();
        layout.updateScroll();
        return page;
    }

    // Loads the page of a history entry again in its place.
    void openItem(TileMap item) {
        DragHandler window = getActiveWindow();
        // Loads the entry's address again, in its own place in the window's history.
        startLoad(window, item.url, null, null, window.indexOfItem(item));
    }

    // Stops the load.
    void stop() {
        if (loader != null) {
            loader.cancel();
        }
        refreshView();
    }

    // Lays out a message popup, one line per text.
    void fillMessage(TileMap page, String[] lines, int level) {
        Layout layout = Layout.createEngine(page);
        layout.setPageSize(512, 0);
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null) {
                layout.appendText(lines[i], -1);
                layout.newLine();
            }
        }
        layout.updateScroll();
    }

    // Sends a form: its controls' names and values, url-encoded, by GET or by POST.
    // The boundary HtmlParser.writeMultipart writes between the parts.
    private static final String MULTIPART_BOUNDARY = "----------izQ290kHh6g3Yn2IeyJCoc";

    void submitForm(Record button, TileMap page, byte formId) {
        Record form = (Record) page.records.elementAt(formId);
        Vector names = new Vector();
        Vector values = new Vector();
        for (int i = 0; i < page.records.size(); i++) {
            Record r = (Record) page.records.elementAt(i);
            // Controls are matched to the form by the form id in their width field.
            if (r.type != 12 || r.width != formId) {
                continue;
            }
            String name = decode(r.header);
            switch (r.subtype) {
                // Text-like controls send their title as the value, empty or not.
                case 0:
                case 1:
                case 7:
                case 18:
                case 61:
                    // a file input's title is the path of its file, which writeMultipart sends
                    addField(names, values, name, r.title);
                    break;
                case 2:
                case 3:
                    // Unchecked boxes and radios send nothing. A checked one without a value sends
                    // "on".
                    if (r.checked) {
                        addField(names, values, name, r.title == null ? "on" : r.title);
                    }
                    break;
                case 14:
                    for (int j = 0; r.items != null && j < r.items.size(); j++) {
                        // params[0] of 1 is a multiple list, where each option has its own flag in
                        // selection. Otherwise selection[0] is the index of the one chosen option.
                        // The option's value is items[j][1].
                        boolean chosen = r.params[0] == 1 ? r.selection[j] == 1 : r.selection[0] == j;
                        if (chosen) {
                            addField(names, values, name, decode((byte[]) ((Object[]) r.items.elementAt(j))[1]));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (button != null) {
            // Only the pressed button is sent, after the other fields.
            addField(names, values, decode(button.header), button.title);
        }
        // form.history holds the action, the encoding type and the charset at 0, 1 and 2, as
        // bytes.
        String action = decode((byte[]) form.history.elementAt(0));
        // An empty action sends the form to the page's own address.
        String url = AppBootstrap.isEmpty(action) ? page.url : Url.resolveRelative(page.url, action);
        DragHandler window = getActiveWindow();
        // params[0] of 1 is POST. Multipart is used only then, and only for exactly that encoding
        // type.
        if (form.params[0] == 1 && "multipart/form-data".equals(decode((byte[]) form.history.elementAt(1)))) {
            String[] n = new String[names.size()];
            String[] v = new String[n.length];
            names.copyInto(n);
            values.copyInto(v);
            String charset = decode((byte[]) form.history.elementAt(2));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // writeMultipart stops when its cursor is closed; this one is never started or closed
            HtmlParser.writeMultipart(n, v, AppBootstrap.isEmpty(charset) ? "UTF-8" : charset, body, page,
                    new Cursor2(page, null));
            startLoad(window, url, body.toByteArray(), "multipart/form-data; boundary=" + MULTIPART_BOUNDARY, -1);
            return;
        }
        StringBuffer query = new StringBuffer();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                query.append('&');
            }
            query.append(Url.urlEncode((String) names.elementAt(i), null)).append('=')
                    .append(Url.urlEncode((String) values.elementAt(i), null));
        }
        if (form.params[0] == 1) {
            startLoad(window, url, AppBootstrap.getBytes(query.toString()), "application/x-www-form-urlencoded", -1);
        } else {
            // GET drops any fragment, then appends the query with '&' when the url already has
            // one.
            int hash = url.indexOf('#');
            if (hash >= 0) {
                url = url.substring(0, hash);
            }
            startLoad(window, url + (url.indexOf('?') < 0 ? '?' : '&') + query, null, null, -1);
        }
    }

    private static void addField(Vector names, Vector values, String name, String value) {
        // Controls without a name are left out, together with their value.
        if (!AppBootstrap.isEmpty(name)) {
            names.addElement(name);
            values.addElement(value);
        }
    }

    private static String decode(byte[] bytes) {
        try {
            // Any decoding failure gives null.
            return bytes == null ? null : AppBootstrap.decodeString(bytes);
        } catch (Exception e) {
            return null;
        }
    }

    // Puts the controls of the selected control's form back to their first values.
    void resetForm(TileMap page) {
        // Needs a focused form control: the form reset is the focused control's.
        int formId = AppBootstrap.getFormId(page);
        for (int i = 0; i < page.records.size(); i++) {
            Record r = (Record) page.records.elementAt(i);
            if (r.type == 12 && r.width == formId) {
                // The copy is skipped when both names point to one array.
                if (r.defaultSelection != null && r.selection != null && r.defaultSelection != r.selection) {
                    System.arraycopy(r.defaultSelection, 0, r.selection, 0, r.selection.length);
                }
                r.checked = r.defaultChecked;
                // Controls get their first value back from the bytes kept in icon.
                r.title = AppBootstrap.decodeString(r.icon);
            }
        }
        refreshView();
    }

    // Opens a control's record: a choice list lets the user pick its options.
    void openRecord(Record record) {
        if (record.subtype != 14 || record.items == null) {
            return;
        }
        boolean multiple = record.params[0] == 1;
        List list = new List(WebClient.dialogMessages[5], multiple ? Choice.MULTIPLE : Choice.EXCLUSIVE);
        for (int i = 0; i < record.items.size(); i++) {
            list.append((String) ((Object[]) record.items.elementAt(i))[0], null);
            // A multiple list restores each option's flag; a single one selects only the
            // remembered index.
            list.setSelectedIndex(i, multiple ? record.selection[i] == 1 : record.selection[0] == i);
        }
        list.addCommand(textDoneCommand);
        list.addCommand(textCancelCommand);
        list.setCommandListener(this);
        // Kept, so that commandAction writes the choice back into this record.
        editRecord = record;
        display.setCurrent(list);
    }

    public void commandAction(Command command, Displayable screen) {
        // Clear and paste return before the display changes, so the text box stays open.
        if (command == textClearCommand) {
            ((TextBox) screen).setString("");
            return;
        }
        if (command == textOptionsCommand) {
            // pastes the last copied text at the caret
            TextBox box = (TextBox) screen;
            if (clipboard.size() > 0) {
                box.insert(String.valueOf(clipboard.lastElement()), box.getCaretPosition());
            }
            return;
        }
        // Any other command, cancel and back included, returns to the canvas; only done goes on.
        display.setCurrent(this);
        if (command != textDoneCommand) {
            return;
        }
        DragHandler window = getActiveWindow();
        // A list opened by openList. A list that is not screenBox came from openRecord.
        if (screen == screenBox && screen instanceof List) {
            screenBox = null;
            int choice = ((List) screen).getSelectedIndex();
            if (boxScreen == 30) {
                copy(window, choice);
            } else if (boxScreen == 69) {
                // the mouse mode lays pages out wide, with a cursor the keys move
                Settings.layoutMode = (byte) choice;
                renderEnabled = choice == 1;
                changedSettings();
                // The open page is laid out again in the new mode.
                showScreen((byte) 14);
            } else {
                // Screen 53, the theme, is the only other list.
                theme = choice;
                changedSettings();
            }
        } else if (screen == screenBox) {
            String url = ((TextBox) screen).getString().trim();
            screenBox = null;
            if (boxScreen == 5) {
                Layout.createEngine(new TileMap()).addSearchResult(url, this);
            } else if (boxScreen == 46) {
                findText = url;
                window.findNext(url);
            } else if (boxScreen == 44) {
                ((FileMenu) mainHandler.menu).save(url);
            } else if (url.length() > 0) {
                // An address without a scheme is taken as http, except the browser's own ext:
                // addresses. An empty one does nothing.
                if (url.indexOf("://") < 0 && !url.startsWith("ext:")) {
                    url = "http://" + url;
                }
                loadKind = 0;
                startLoad(window, url, null, null, -1);
            }
        } else if (screen instanceof List) {
            List list = (List) screen;
            for (int i = 0; i < list.size(); i++) {
                // For a single choice, the last selected index is kept.
                if (editRecord.params[0] == 1) {
                    editRecord.selection[i] = (byte) (list.isSelected(i) ? 1 : 0);
                } else if (list.isSelected(i)) {
                    editRecord.selection[0] = (byte) i;
                }
            }
            editRecord = null;
        } else {
            window.setItemLabel(((TextBox) screen).getString());
        }
        refreshView();
    }

    // ---- Screens and actions.

    // Runs a numbered screen of a menu, a key or a soft command.
    void showScreen(byte id) {
        DragHandler window = getActiveWindow();
        switch (id) {
            case 1:
                startLoad(window, START_PAGE, null, null, -1);
                break;
            case 2:
                openBox(id, WebClient.browserMenuLabels[7], lastUrl == null ? "" : lastUrl, TextField.URL);
                break;
            case 4:
                startLoad(window, BOOKMARKS_PAGE, null, null, -1);
                break;
            case 5:
                openBox(id, WebClient.browserMenuLabels[8], "", TextField.ANY);
                break;
            case 9:
                showAbout();
                break;
            case 11:
                window.navigateTo((byte) 1);
                break;
            case 12:
                window.navigateTo((byte) -1);
                break;
            case 13: {
                // the page's title and address become a bookmark
                TileMap page = window.getCurrentItem();
                String name = page.getName();
                FavorPanel panel = new FavorPanel(this, null, 4);
                panel.init();
                // A failure in adding the bookmark is dropped, and nothing is shown.
                try {
                    panel.add(AppBootstrap.isEmpty(name) ? page.url : name, page.url);
                } catch (Exception e) {
                }
                break;
            }
            case 14: {
                TileMap page = window.getCurrentItem();
                if (page != null && page.url != null) {
                    // Reloads in place of the shown page instead of adding to the history.
                    startLoad(window, page.url, null, null, window.selectedIndex);
                }
                break;
            }
            case 21:
            case 22:
                // the next tab, the first after the last; or the one before, the last before the first
                if (tabs.size() > 1) {
                    // Wraps both ways: with 3 tabs, 22 on tab 0 gives (0 + 2) % 3 = 2.
                    showTab((activeTab + (id == 21 ? 1 : tabs.size() - 1)) % tabs.size());
                }
                break;
            case 23:
                startLoad(newTab(), START_PAGE, null, null, -1);
                break;
            case 24:
                // closes the active tab; the last one stays
                if (tabs.size() > 1) {
                    int index = activeTab;
                    DragHandler closed = (DragHandler) tabs.elementAt(index);
                    // the index moves first, as the canvas may paint meanwhile
                    activeTab = Math.min(index, tabs.size() - 2);
                    // Closing the last of 3 tabs (index 2) makes tab 1 active before the removal.
                    tabs.removeElementAt(index);
                    if (loadWindow == closed) {
                        loadWindow = null;
                    }
                    closed.destroy();
                    mainHandler = (DragHandler) tabs.elementAt(activeTab);
                    refreshView();
                }
                break;
            case 30:
                openList(id, WebClient.browserMenuLabels[35], WebClient.browserMenuLabels, 36, 3, 0);
                break;
            case 33:
                showDetails(window.getCurrentItem());
                break;
            case 34:
                history.removeAllElements();
                showText(WebClient.dialogMessages[68]);
                break;
            case 46:
                openBox(id, WebClient.dialogMessages[20], findText, TextField.ANY);
                break;
            case 52:
                // restoring the defaults is confirmed first
                window.beginAction(id, (byte) -128, null);
                break;
            case 53:
                openList(id, WebClient.themeNames[0], WebClient.themeNames, 1, 5, theme);
                break;
            case 59:
                startLoad(window, "ext:lp:lp_history", null, null, -1);
                break;
            case 69:
                openList(id, WebClient.browserMenuLabels[68], WebClient.browserMenuLabels, 69, 2, Settings.layoutMode);
                break;
            case -100:
                startLoad(window, SETTINGS_PAGE, null, null, -1);
                break;
            case 28: {
                // the focused link opens in a new tab, as the select key opens it (DragHandler.handleAction)
                Object[] link = DragHandler.getCurrentFields(window.getCurrentItem());
                if (link != null && link[0] instanceof String && link[1] != null) {
                    load(newTab(), (String) link[0], null, ((Byte) link[1]).byteValue(), link[2]);
                }
                break;
            }
            case 44:
                // the file manager; saved pages are opened from it
                openFiles(null);
                break;
            case 61: {
                // the focused image is saved into a file
                TileMap page = window.getCurrentItem();
                byte[] bytes = page == null ? null : DragHandler.getItemBytes(page, page.focusedElement);
                if (bytes != null) {
                    openFiles(bytes);
                }
                break;
            }
            case 63: {
                // the page is saved into a file in its own format
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                window.getCurrentItem().write(new DataOutputStream(bytes));
                openFiles(bytes.toByteArray());
                break;
            }
            case 56:
            case 57:
            case 58:
                // 56 gives view mode 2, 57 gives 1 and 58 gives 0.
                Settings.viewMode = (byte) (58 - id);
                changedSettings();
                break;
            case 65:
            case 66:
            case 67:
            case 68:
            case 70:
                // 65 to 68 give sizes 0 to 3, and 70 gives 4.
                Settings.fontSize = (byte) (id == 70 ? 4 : id - 65);
                changedSettings();
                // the open page is laid out again in the new size
                showScreen((byte) 14);
                break;
            case 72:
            case 73:
                // 72 gives scheme 0 and 73 gives scheme 1, the dark one fontColor reads.
                Settings.colorScheme = (byte) (id - 72);
                changedSettings();
                break;
            case 102: {
                // the focused image, large over the page; the back key closes it
                TileMap page = window.getCurrentItem();
                byte[] bytes = page == null ? null : DragHandler.getItemBytes(page, page.focusedElement);
                if (bytes != null) {
                    TileMap view = new TileMap();
                    Layout layout = Layout.createEngine(view);
                    layout.setPageSize(512, 1);
                    layOutImage(view, layout, "ext:li:102", bytes);
                    window.showPopup(view, 1);
                }
                break;
            }
            case 120:
                if (quickMenu == null) {
                    // Built once and kept; its items carry the actions -1001 to -1012.
                    quickMenu = new PopupMenu(12, -125, this);
                    for (int i = 0; i < 12; i++) {
                        quickMenu.insertItem(WebClient.keyMappingLabels[11 + i], -1001 - i, (byte) -128, null);
                    }
                }
                window.showItem(null, quickMenu);
                break;
            case -127:
                window.beginAction(id, (byte) -128, null);
                break;
            default:
                break;
        }
    }

    // Lays out an image alone on a page, centred, with the focus, which saving it and the large view read.
    static void layOutImage(TileMap page, Layout layout, String name, byte[] bytes) {
        // Bytes that do not decode throw from Image.createImage before anything is laid out.
        Image image = Image.createImage(bytes, 0, bytes.length);
        // The picture's index becomes the focused element, which cases 61 and 102 read back.
        page.focusedElement = (short) layout.addPicture(AppBootstrap.encodeString(name), image.getWidth(),
                image.getHeight(), true, -1, null);
        layout.addImageData(name, image, bytes, image.getWidth(), image.getHeight());
        layout.updateScroll();
    }

    // Opens a text box for a screen; OK hands its text to commandAction.
    private void openBox(byte id, String title, String text, int constraints) {
        boxScreen = id;
        // The maximum size is at least the text's length, since a TextBox whose text is longer
        // than its maximum throws IllegalArgumentException.
        TextBox box = new TextBox(title, text, Math.max(maxInputLength, text.length()), constraints);
        box.addCommand(textDoneCommand);
        box.addCommand(textCancelCommand);
        box.addCommand(textClearCommand);
        box.addCommand(textOptionsCommand);
        box.addCommand(textBackCommand);
        box.setCommandListener(this);
        screenBox = box;
        display.setCurrent(box);
    }

    // Opens a list of labels[first ...] for a screen, with selected chosen; OK hands the choice to commandAction.
    private void openList(byte id, String title, String[] labels, int first, int count, int selected) {
        List list = new List(title, Choice.EXCLUSIVE);
        for (int i = 0; i < count; i++) {
            list.append(labels[first + i], null);
        }
        // selected must be below count, else setSelectedIndex throws. The theme list has 5 rows
        // and the layout mode list 2.
        list.setSelectedIndex(selected, true);
        list.addCommand(textDoneCommand);
        list.addCommand(textCancelCommand);
        list.setCommandListener(this);
        boxScreen = id;
        screenBox = list;
        display.setCurrent(list);
    }

    // Copies the focused text (0), the focused link's address (1) or the text on the screen (2).
    private void copy(DragHandler window, int what) {
        TileMap page = window.getCurrentItem();
        Object[] link = what == 1 ? DragHandler.getCurrentFields(page) : null;
        // 0 is the focused word and 2 the visible text. 1 is the focused link's address when that
        // is a string; anything else gives null.
        String text = what == 0 ? window.getCurrentWord(page) : what == 2 ? window.getVisibleText(page)
                : link != null && link[0] instanceof String ? (String) link[0] : null;
        if (AppBootstrap.isEmpty(text)) {
            showText(WebClient.dialogMessages[33]);
        } else {
            // Each copy is added, and pasting takes the last one.
            clipboard.addElement(text);
            showText(WebClient.dialogMessages[96]);
        }
    }

    private void changedSettings() {
        // Saved first; then the metrics follow full screen and the font follows the size.
        AppBootstrap.saveSettings();
        // full screen takes the status bar's place
        setMetrics(getWidth(), getHeight());
        defaultFont = AppBootstrap.defaultFontId();
        // the bars are drawn again, in the theme
        imageCache[4] = imageCache[7] = imageCache[9] = null;
        refreshView();
    }

    // Runs a numbered action, for example after the user confirmed it.
    void perform(byte action, byte arg, Object data) {
        if (action == -127) {
            // shutdown stops the load and saves the settings before the program ends.
            shutdown();
            client.notifyDestroyed();
        } else if (action == 99 || action == 100) {
            // the check rows of the settings page, in the order buildLocalPage lays them out
            TileMap page = (TileMap) data;
            boolean[] on = new boolean[7];
            // Only check rows (subtype 31) are counted, so on[n] is the nth row buildLocalPage
            // lays out. The save row has no flag.
            for (int i = 0, n = 0; i < page.records.size(); i++) {
                Record row = (Record) page.records.elementAt(i);
                if (row.type == 12 && row.subtype == 31) {
                    on[n++] = ((Boolean) ((Object[]) row.items.elementAt(0))[1]).booleanValue();
                }
            }
            Settings.smoothScrolling = on[0];
            // Images on is mode 0 and off is 3, the same two modes openOverlay toggles.
            ImageSettings.imageMode = (byte) (on[1] ? 0 : 3);
            Settings.fullScreen = on[2];
            Settings.layoutMode = (byte) (on[3] ? 1 : 0);
            renderEnabled = on[3];
            zoomMode = on[4] ? 2 : 0;
            Settings.cacheMode = (byte) (on[5] ? 1 : 0);
            Settings.autoLoad = (byte) (on[6] ? 1 : 0);
            changedSettings();
            // 99 confirms with a message; 100 saves without one.
            if (action == 99) {
                showText(WebClient.settingsLabels[25]);
            }
        } else if (action == 52) {
            // the settings as they were at the start, and no bookmarks
            AppBootstrap.applySettings(AppBootstrap.defaultSettings);
            try {
                // Deleting fails when there is no bookmark store, which is ignored.
                RecordStore.deleteRecordStore(FavorPanel.STORE);
            } catch (Exception e) {
            }
            changedSettings();
        } else if (action == -121) {
            // the file list's menu: open, save (after the name is typed), delete (once confirmed), exit
            FileMenu files = (FileMenu) mainHandler.menu;
            // The args match the ids of the items openFiles adds: 0 open, 3 save, 103 delete, any
            // other closes.
            if (arg == 0) {
                files.open();
            } else if (arg == 3) {
                openBox((byte) 44, WebClient.fileLabels[25], "", TextField.ANY);
            } else if (arg == 103) {
                // files.delete runs at once only when beginAction returns false.
                if (!getActiveWindow().beginAction(action, arg, data)) {
                    files.delete();
                }
            } else {
                files.close(null);
            }
        }
    }

    // The file list over the active window, set on the main window, whose menu rules read it;
    // content is what it saves, or the file input that takes the chosen file.
    private void openFiles(Object content) {
        String[] f = WebClient.fileLabels;
        PopupMenu pane = new PopupMenu(4, -121, this);
        pane.addItem(f[3], (byte) 0, null);
        pane.addItem(f[28], (byte) 3, null);
        pane.addItem(f[4], (byte) 103, null);
        pane.addItem(f[20], (byte) 1, null);
        FileMenu files = new FileMenu(this, pane, content);
        // Its window is the active one, which may be a child window, while the list itself is set
        // on the main window.
        files.window = getActiveWindow();
        files.setCommands(defaultLeftCommand, nextCommand);
        mainHandler.setScreen(files);
        files.list(FileMenu.ROOTS);
    }

    // A new window in a tab after the others; it becomes the active tab.
    private DragHandler newTab() {
        DragHandler tab = new DragHandler(this);
        tabs.addElement(tab);
        // The new tab becomes both the active tab and the main window at once.
        showTab(tabs.size() - 1);
        return tab;
    }

    // Turns the page images off, or on again; the next page loaded shows it.
    void openOverlay() {
        // Toggles between 0 and 3, the same two modes the settings page writes.
        ImageSettings.imageMode = (byte) (ImageSettings.imageMode == 0 ? 3 : 0);
        changedSettings();
    }

    // Switches full screen: the status bar goes, or comes back.
    void openPanel() {
        Settings.fullScreen = !Settings.fullScreen;
        changedSettings();
    }

    // "Browse..." of a file input: the file list picks the file the form sends.
    void showSettings() {
        TileMap page = getActiveWindow().getCurrentItem();
        // The focused element's record is passed as the content, so the chosen file goes to that
        // input. Needs a focused element.
        openFiles(page.records.elementAt(page.rows[page.focusedElement]));
    }

    void showAbout() {
        TileMap about = new TileMap();
        Layout layout = Layout.createEngine(about);
        layout.setPageSize(512, 0);
        layout.addSpecialItem("ver_info", this);
        layout.updateScroll();
        getActiveWindow().showPopup(about, 1);
    }

    // The facts of a page: title, address, images, elements and memory.
    void showDetails(TileMap page) {
        String[] d = WebClient.dialogMessages;
        Runtime runtime = Runtime.getRuntime();
        getActiveWindow().showMessage(new String[]{d[56] + page.getName(), d[53] + page.url,
                d[57] + (page.imageCache == null ? 0 : page.imageCache.size()), d[58] + page.count,
                d[59] + runtime.totalMemory(), d[60] + runtime.freeMemory()});
    }

    void showText(String text) {
        getActiveWindow().showMessage(new String[]{text});
    }

    void showKeyHint(String hint) {
        getActiveWindow().showMessage(new String[]{hint});
    }

    // Quick actions are allowed while no page is loading.
    static boolean isActionAllowed() {
        Cursor2 current = WebClient.mainSession.loader;
        // A load in progress blocks quick actions; no loader at all allows them.
        return current == null || !current.isBusy();
    }

    // ---- Settings and data the pages read.

    // No setting of this program turns the table layout off.
    static boolean isTablesEnabled() {
        return true;
    }

    static boolean supportsCamera() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    // The next sequence number of the browser's time stamps, or the one after last.
    short nextSequence(short last) {
        // A negative last takes the next number from the counter. Otherwise it is last + 1, which
        // wraps from 32767 to -32768.
        return last < 0 ? ++sequence : (short) (last + 1);
    }

    static Bookmark newBookmark() {
        return new Bookmark();
    }

    // Opens a search result in the active window.
    void openResult(TileMap page, Bookmark result, Layout layout, int mode) {
        // Opens the result's address with its kind; the page, layout and mode are not used.
        load(getActiveWindow(), result.url, null, result.kind, null);
    }
}
