/*
 * Builds a page's layout one record at a time. Each add method appends a record to the TileMap's
 * parallel arrays, writes its payload to the page's data stream and places it at the cursor,
 * wrapping or centring runs and breaking lines as needed. A font stack and a color stack supply
 * the font handle and color written into text records and the color of each row. After
 * createEngine, callers run setPageSize or initPage before adding content, because that creates
 * the arrays and streams the add methods write to. Records of unknown size save a restart point,
 * and renderPending later rewinds to it and places every record again through renderRange, laying
 * uniform tables out as grids; positioned records instead take coordinates relative to the last
 * group record.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds the cursor, pending line height, font and color stacks and open block, table and item
 * state for one TileMap. Every add method appends at the page's lastIndex and places the record
 * immediately.
 */
public final class Layout {

    /**
     * Target page; its arrays, streams and vectors receive every record this engine produces.
     */
    private TileMap page = null;
    /**
     * Stack of Integer font handles; the constructor pushes the base level and popLevel never
     * removes it.
     */
    private Stack fontStack = null;
    /**
     * Top of fontStack; its value is the font handle written into each new text record.
     */
    private Integer currentFont = null;
    /**
     * Handle used for measuring text; renderRange sets it from each text record's stored font
     * before re-measuring.
     */
    private int fontHandle = 0;
    /**
     * Font picked by zone in the constructor; widget records size themselves from its height.
     */
    private int defaultFont = 0;

    /**
     * Stack of Integer colors pushed by pushTag; entries of 0 are placeholders that currentColor
     * skips.
     */
    private Stack colorStack = null;
    public int defaultColor = 0xBBFFFFFF;
    /**
     * Current color, stored into lineColors for each new row and blended into explicit text
     * colors.
     */
    private int color = 0xBBFFFFFF;
    /**
     * 0xA1FFFFFF is the value appendCharsFlagged treats as "no text color set"; resetTextColor
     * restores it.
     */
    private int textColor = 0xA1FFFFFF;
    /**
     * Used for link text only while textColor holds its unset value; this and the unset text value
     * are written without blending.
     */
    private int linkColor = 0xA2FFFFFF;
    /**
     * Right edge available for placement; beginBlock narrows it and layoutTable sets it per
     * column.
     */
    private int maxWidth = Board.screenWidth;
    /**
     * Sixteenth of maxWidth; beginBlock recomputes it for the narrowed width and finishBlock
     * restores the saved one.
     */
    private int lineSpacing = maxWidth >> 4;
    /**
     * X position where the next item is placed; every line break returns it to the margin.
     */
    private int cursorX = 0;
    /**
     * Top of the current line.
     */
    public int cursorY = 0;
    /**
     * Height of the tallest item on the current line; advanceLine adds it to cursorY and clears
     * it.
     */
    private int pendingGap = 0;
    public static byte DEFAULT_INDENT = 3;
    public static byte DEFAULT_SPACE = 2;
    public static int DEFAULT_ITEM_GAP = 2;
    /**
     * Left inset; cursorX returns to it after each break and overflow checks treat it as the
     * empty-line position.
     */
    public byte margin = Layout.DEFAULT_INDENT;
    /**
     * Extra vertical distance added by every line break on top of pendingGap.
     */
    public byte space = Layout.DEFAULT_SPACE;
    /**
     * Horizontal gap added after each visible item.
     */
    public int itemGap = Layout.DEFAULT_ITEM_GAP;
    /**
     * Set by breakLine when the new row's first record is not known yet; the next appendItem or
     * renderRange step records it.
     */
    private boolean pendingBreak = false;
    /**
     * True while layoutTable places cells, so breakLine adds no rows for lines inside cells.
     */
    private boolean layoutPass = false;

    /**
     * Wraps page.dataOut; record payloads are written here right after their record is appended.
     */
    private DataOutputStream dataOut = null;
    /**
     * Wraps page.auxOut; link entries and named text go here and are referenced by their byte
     * offset.
     */
    private DataOutputStream itemOut = null;

    /**
     * Item opened by openItem; while its state is 0, placed records get zero size.
     */
    private Bookmark currentItem = null;
    /**
     * Index of the first record of the run wrapLine is centring, or -1 when no run is open.
     */
    private int lineStart = -1;
    /**
     * Scratch buffer reused by appendDecodedText so each call does not allocate a new one.
     */
    private StringBuffer textBuffer = null;
    /**
     * With value 1, placeItem and renderPending do nothing and button labels get no defaults; with
     * 0, addScaledPicture may save a restart point.
     */
    public byte suppress = 0;
    public short prevIndex = -1; // last group record (kind 14), origin of the next positioned one
    public int minSpan = Integer.MAX_VALUE; // upper bound for the page height grown by positioned records
    /**
     * Record index of the table being built between beginTable and endTable, or -1.
     */
    private short tableIndex = -1;
    private int savedWidth = 0;
    private int savedLineSpacing = 0;
    private byte savedMargin = 0;
    /**
     * True between beginBlock and finishBlock; breakLine then adds no rows and text records get a
     * marker in rows.
     */
    private boolean inBlock = false;
    /**
     * Snapshot of colorStack taken when the restart point is saved; restoreLine rebuilds the color
     * state from it.
     */
    private Stack savedColorStack;

    /**
     * Factory entry point. Creates a layout engine for the given page.
     *
     * @param page the target TileMap
     * @return the initialized Layout
     */
    public static Layout createEngine(TileMap page) {
        // Uses init true and zone 0, so page metrics, stacks, default font and base color are set
        // up.
        return createEngine(page, true, 0);
    }

    /**
     * Factory entry point. Creates a layout engine for the given page without initializing its metrics.
     *
     * @param page the target TileMap
     * @param init ignored
     * @return the Layout
     */
    public static Layout createEngine(TileMap page, boolean init) {
        // Passes false for init, so the constructor only stores the page and creates neither
        // stack.
        return createEngine(page, false, 0);
    }

    /**
     * Factory entry point. Creates a layout engine for the given page and zone.
     *
     * @param page the target TileMap
     * @param init whether to initialize page metrics
     * @param zone 0 for the default font, 1 for the window font
     * @return the initialized Layout
     */
    public static Layout createEngine(TileMap page, boolean init, int zone) {
        try {
            // A null page raises an exception at once instead of failing on the first add call.
            if (page == null) {
                throw new Exception(" TypesetEngine Construct Null ");
            }
            return new Layout(page, init, zone);
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the same Throwable without wrapping it, so callers see the
            // original exception; the throw keyword only ends this path.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * With init, copies margin and spacing to the page, chooses the default font by zone, takes
     * the visible width and pushes the base font level and base color. A zone other than 0 or 1
     * leaves defaultFont at 0 and the page font unchanged.
     */
    private Layout(TileMap page, boolean init, int zone) {
        this.page = page;

        if (init) {
            this.page.margin = margin;
            this.page.lineSpacing = space;
            this.fontStack = new Stack();
            this.colorStack = new Stack();
            this.savedColorStack = new Stack();

            this.defaultColor = this.page.baseColor;
            this.color = this.page.baseColor;

            switch (zone) {
                case 1:
                    this.defaultFont = this.page.font = AppBootstrap.windowFont;
                    break;
                case 0:
                    this.defaultFont = this.page.font = AppBootstrap.defaultFontId();
                    break;
                default:
                    break;
            }

            this.maxWidth = this.page.visibleWidth;

            // The navigation page uses line spacing 1 on the engine and the page; restoreLine
            // repeats this check.
            if ("ext:lp:lp_navi".equals(this.page.url)) {
                this.space = 1;
                this.page.lineSpacing = this.space;
            }

            // Base font level: style 0 at the default font's size; popLevel keeps this entry.
            this.pushLevel(0, AppBootstrap.getFont(this.defaultFont).getSize());
            // Bottom color entry, so currentColor falls back to the base color after all tags are
            // popped.
            this.colorStack.push(new Integer(this.color));
        }
    }

    /**
     * Usual setup call after createEngine: always allocates the page buffers.
     */
    public final void setPageSize(int pageSize, int expectedImages) {
        this.initPage(pageSize, expectedImages, true);
    }

    /**
     * With init and a page, sizes the record and row arrays, creates image bookkeeping, byte
     * streams and slots, and opens the first row. In every case it wraps the page's streams, so an
     * engine created without init writes after existing data. Any failure is swallowed and leaves
     * the streams as they were.
     */
    public final void initPage(int pageSize, int expectedImages, boolean init) {
        try {
            if (init && this.page != null) {
                int elementCap = 64;
                int lineCap = 32;
                this.page.sourceSize = pageSize;

                // Larger page sizes get twice the record and row capacity.
                if (this.page.sourceSize > 2048) {
                    // For example, pageSize 5000 gives 128 records and 64 rows; pageSize 2048
                    // stays at 64 and 32.
                    elementCap = 128;
                    lineCap = 64;
                }
                // Capacity is only a start: appendItem and breakLine grow the arrays again when
                // full.
                this.page.growElements(elementCap);
                this.page.growLines(lineCap);

                // expectedImages also sizes the image vectors; addImageData lowers it when a
                // favicon arrives.
                this.page.expectedImages = (short) expectedImages;
                this.page.imageCache = new Vector(expectedImages);
                this.page.images = new Vector(expectedImages);
                this.page.imageNames = new Vector(expectedImages);
                // One slot more than expectedImages, all set to -1.
                int count = expectedImages + 1;
                this.page.imageElements = TileMap.resizeShortArray((short[]) null, count, -1);
                this.page.imageIndexes = TileMap.resizeShortArray((short[]) null, count, -1);

                // Holds {record index, color} pairs registered by pushTag, which renderRange
                // replays.
                this.page.entries = new Vector();
                // Records referenced through rows[] by form, table, bookmark and control records.
                this.page.records = new Vector(elementCap >> 1);
                // Buffer size is half the pageSize, at most half the free memory, then halved again
                // and kept between 4096 and 65536, in steps of 64. For example, pageSize 300000 with
                // plenty of memory gives 65536.
                long max = Math.max(4096L, Math.min(Math.min(pageSize >> 1, Board.availableMemory()) >> 1, 65536L));
                max = max - max % 64;
                try {
                    // dataOut gets half and auxOut all of it. After freeing memory, either falls
                    // back to 4096 bytes.
                    this.page.dataOut = new ByteStream((int) (max >> 1));
                } catch (OutOfMemoryError e) {
                    // Frees memory held by the session before retrying with the smallest buffer.
                    WebClient.mainSession.releaseMemory();
                    this.page.dataOut = new ByteStream(4096);
                }

                try {
                    this.page.auxOut = new ByteStream((int) max);
                } catch (OutOfMemoryError e) {
                    WebClient.mainSession.releaseMemory();
                    this.page.auxOut = new ByteStream(4096);
                }
                // Clears the slot table that stores text split offsets for this page.
                AppBootstrap.reset(this.page.slots);
                this.page.ensureMappingCapacity(16);
                // The first line gets its row too, as every later one does.
                this.breakLine(true, false);
            }
            // Reached with or without init, so both DataOutputStreams always point at the page's
            // current streams.
            this.dataOut = new DataOutputStream(this.page.dataOut);
            this.itemOut = new DataOutputStream(this.page.auxOut);
        } catch (Throwable e) {
        }
    }

    /**
     * Pushes the style at size 0; pushLevel leaves the size choice to AppBootstrap.fontHandle.
     */
    public final void pushFontStyle(int style) {
        this.pushLevel(style, 0);
    }

    /**
     * Pushes style 1 at the size of the font currently used for measuring.
     */
    public final void pushFontLevel() {
        this.pushLevel(1, AppBootstrap.getFont(this.fontHandle).getSize());
    }

    public final void pushFontSize(int size) {
        this.pushLevel(0, size);
    }

    /**
     * Each push adds a stack entry even when the handle equals the current top, so every push
     * needs its own popLevel. Both fontHandle and currentFont change at once, so measuring and the
     * font written into records stay in step.
     */
    private final void pushLevel(int style, int size) {
        if (this.currentFont == null) {
            this.fontHandle = this.defaultFont;
        }
        // currentFont is the font handle for style and size, pushed as the new level.
        this.fontHandle = AppBootstrap.fontHandle(style, size);
        this.currentFont = new Integer(this.fontHandle);
        this.fontStack.push(this.currentFont);
    }

    public final void popLevel() {
        // Stops at one entry so the base level survives extra pops; an exception, such as with no
        // stack, is swallowed.
        try {
            if (this.fontStack.size() > 1) {
                this.fontStack.pop();
                this.currentFont = (Integer) this.fontStack.peek();
                this.fontHandle = this.currentFont.intValue();
            }
        } catch (Exception e) {
        }
    }

    public final void newLine() {
        // Forces a break even on an empty line, so this inserts a blank line using spacing 1, then
        // restores the previous spacing.
        byte space = this.space;
        this.space = 1;
        this.breakLine(true, false);
        this.space = space;
    }

    /**
     * Updates the page height and keeps the vertical offset within it.
     */
    public final void updateScroll() {
        // Height includes the current line's pendingGap. The target scroll is pulled back so the
        // view does not pass the content end, then clamped at 0; for example, content 300, view
        // 200 and target 150 give target 100.
        this.page.contentHeight = this.cursorY + this.pendingGap;
        short tileH = this.page.visibleHeight;
        if (this.page.visibleHeight > 0) {
            tileH = this.page.visibleHeight;
        }

        if (this.page.contentHeight < this.page.targetScrollY + tileH) {
            this.page.targetScrollY = this.page.contentHeight - tileH;
        }

        if (this.page.targetScrollY < 0) {
            this.page.targetScrollY = 0;
        }
    }

    private void setPendingGap(int gap) {
        // Keeps the tallest height seen on the line; shorter items leave pendingGap and
        // contentHeight untouched.
        if (gap > this.pendingGap) {
            this.pendingGap = gap;
            this.page.contentHeight = this.cursorY + this.pendingGap;
        }
    }

    /**
     * Handles centred runs. Without allowBreak it closes any open run with a recorded break and
     * returns false, so the caller checks overflow itself. With allowBreak it returns true after
     * starting a run on a fresh line, or after recentring the run with the new item, or breaking
     * and starting over when the run no longer fits.
     */
    private boolean wrapLine(int width, boolean allowBreak) {
        if (!allowBreak) {
            if (this.lineStart != -1) {
                this.lineStart = -1;
                this.breakLine(false, true);
            }
            return false;
        }
        // An item that starts a run after other content goes to a new line; breakLine then resets
        // lineStart to this record.
        if (this.lineStart == -1 && this.cursorX > this.margin) {
            this.lineStart = this.page.lastIndex;
            this.breakLine(true, true);
        } else {
            short last = this.page.lastIndex;
            int extra = 0;
            // A run start that is a split text run (negative x) or lies on an earlier line cannot
            // be recentred, so the run restarts at the new record with no width before it.
            if (this.lineStart == -1 || this.page.elementX[this.lineStart] < 0 || this.page.elementY[this.lineStart] != this.cursorY) {
                this.lineStart = last;
            } else {
                // extra is the width of the run's earlier items plus gaps between them; entries
                // with negative width are split runs and are skipped.
                for (int o = this.lineStart; o < last; o++) {
                    if (this.page.elementWidth[o] >= 0) {
                        extra += this.page.elementWidth[o] + this.itemGap;
                    }
                }
                extra -= this.itemGap;
            }
            // cursorX is borrowed so overflowsLine measures from the margin, then restored before
            // anything else reads it.
            int savedCursorX = this.cursorX;
            this.cursorX = this.margin + extra;
            // overflowsLine is tried as if the run started at the margin.
            boolean overflows = this.overflowsLine(width);
            this.cursorX = savedCursorX;
            if (!overflows) {
                // centre the items of the current line
                int x = this.margin;
                int slack;
                // Half the remaining space goes left of the run. For example, maxWidth 176, margin
                // 3, extra 50 and width 40 leave slack 83, so the run starts at x 44.
                if ((slack = this.maxWidth - x - extra - width) > 1) {
                    x += slack >> 1;
                }
                for (int o = this.lineStart; o < last; o++) {
                    if (this.page.elementX[o] >= 0) {
                        this.page.elementX[o] = (short) x;
                    }
                    x += this.page.elementWidth[o] + this.itemGap;
                }
                this.cursorX = x;
            } else {
                // After this break cursorX is at the margin with no run, so the retry starts a new
                // run and cannot recurse again.
                this.breakLine(false, true);
                this.lineStart = -1;
                this.wrapLine(width, true);
            }
        }
        return true;
    }

    private final boolean overflowsLine(int width) {
        // Only reports overflow when something is already on the line, so an item wider than the
        // line is still placed at the margin.
        return (width > this.maxWidth - this.cursorX && this.cursorX > this.margin);
    }

    /**
     * Same as appendItem with the subKind set; link and form records use it.
     */
    private final void writeItemRecord(int kind, int subKind) {
        this.appendItem(kind);
        this.page.subKinds[this.page.lastIndex] = (byte) subKind;
    }

    /**
     * Adds one record slot and sets its kind and data offset. Capacity doubles up to 1024 records
     * and then grows by half, so 100 becomes 200 and 2000 becomes 3000. count only grows, while
     * relayout rewinds lastIndex.
     */
    private void appendItem(int kind) {
        TileMap page = this.page;
        if (page.count >= page.kinds.length - 1) {
            page.growElements(page.count + (page.count > 1024 ? page.count / 2 : page.count));
        }
        page.count++;
        page.lastIndex++;
        page.kinds[page.lastIndex] = (byte) kind;
        // The record's data starts at the current end of dataOut; readers find it through
        // dataOffsets.
        this.page.dataOffsets[this.page.lastIndex] = this.page.dataOut.size();
        // A deferred break makes this new record the first one of the new row.
        if (this.pendingBreak) {
            this.recordLineEnd();
            this.pendingBreak = false;
        }
    }

    /**
     * Starts a new line.
     *
     * @param force break even when nothing was placed on the current line
     * @param record record the line end at once
     * @return whether a line was started
     */
    public final boolean breakLine(boolean force, boolean record) {
        // An unforced break on an empty line does nothing, so repeated closeBlock calls do not
        // stack blank rows.
        if (!force && this.cursorX <= this.margin) {
            return false;
        }

        // Moves down by the line's height plus spacing and sets cursorX to 0.
        advanceLine();

        // Puts the cursor back at the margin for any non-negative margin.
        if (this.cursorX < this.margin) {
            this.cursorX = this.margin;
        }
        // Table cells and blocks add no line rows; layoutTable and finishBlock set their rows.
        if (!this.layoutPass && !this.inBlock) {
            // Each new row stores its top, and that top becomes the content height until items on
            // the row raise it.
            TileMap page = this.page;
            int y = this.cursorY;
            // Row arrays grow by half when full, for example 64 rows to 96.
            if (page.lineCount >= page.lineTops.length) {
                page.growLines(page.lineCount + page.lineCount / 2);
            }
            page.lineCount++;
            page.lastLine++;
            page.lineTops[page.lastLine] = y;
            page.contentHeight = y;
            page.lineColors[page.lastLine] = color;
        }
        // lineStarts for the new row is the index of the row's first record: recorded now, or by
        // the next appendItem or renderRange step.
        this.pendingBreak = true;
        if (record) {
            this.recordLineEnd();
            this.pendingBreak = false;
        }
        // An open centred run continues on the new line starting from the current record.
        if (this.lineStart != -1) {
            this.lineStart = this.page.lastIndex;
        }
        return true;
    }

    public final void advanceLine() {
        this.cursorX = 0;
        // For example, cursorY 40, pendingGap 16 and space 2 give 58; no row is added here.
        this.cursorY += this.pendingGap + this.space;
        this.pendingGap = 0;
    }

    /**
     * Sets the default font color for text that does not define its own.
     */
    public final void setTextColor(int color) {
        this.textColor = color;
    }

    /**
     * Resets the default font color so the body default applies.
     */
    public final void resetTextColor() {
        this.textColor = 0xA1FFFFFF;
    }

    private void recordLineEnd() {
        // Stores the index of the first record drawn on the current row, written on a break with
        // record or on the next record after a deferred break.
        this.page.lineStarts[this.page.lastLine] = this.page.lastIndex;
    }

    private void recordItemStart() {
        // Maps the record to its row; restoreLine reads this to find the row to restart from.
        this.page.elementLine[this.page.lastIndex] = this.page.lastLine;
    }

    private void recordColor() {
        // Replaces the current row's color after a tag changes it.
        this.page.lineColors[this.page.lastLine] = this.color;
    }

    public final void registerAnchor(String anchor) {
        // Empty names are skipped, and anchors with that prefix are not registered.
        if (AppBootstrap.isEmpty(anchor)) {
            return;
        }
        if (anchor.startsWith("ucfocus|")) {
            return;
        }
        // Maps the anchor to the index the next record will get; the first registration of a name
        // wins.
        if (!this.page.anchors.containsKey(anchor)) {
            this.page.anchors.put(anchor, new Integer(this.page.lastIndex + 1));
        }
    }

    private final boolean isItemHidden() {
        // True only while an item is open and its state is 0.
        return (this.currentItem != null && this.currentItem.state == 0);
    }

    /**
     * Places the record at lastIndex at the cursor, wrapping first when needed, sets its position
     * and size, raises the line height and advances the cursor. With suppress at 1 nothing is
     * placed.
     */
    private void placeItem(int width, int height, boolean allowBreak) {
        if (this.suppress != 1) {
            // A hidden record keeps its real size in widths and heights, when both are non-zero,
            // but is placed at zero size.
            if (this.isItemHidden()) {
                if (width != 0 && height != 0) {
                    this.page.widths[this.page.lastIndex] = (short) width;
                    this.page.heights[this.page.lastIndex] = height;
                }
                width = 0;
                height = 0;
            }
            // When wrapLine returns true it has already positioned the cursor, so the plain
            // overflow check applies only to records that do not wrap.
            if (!this.wrapLine(width, allowBreak) && this.overflowsLine(width)) {
                this.breakLine(false, true);
            }
            this.recordItemStart();
            this.setPendingGap(height);
            int x = this.cursorX;
            int y = this.cursorY;
            this.page.elementX[this.page.lastIndex] = (short) x;
            this.page.elementY[this.page.lastIndex] = y;
            this.page.elementWidth[this.page.lastIndex] = (short) width;
            this.page.elementHeight[this.page.lastIndex] = height;
            this.cursorX += width;
            // Hidden records add no gap, so a run of them takes no space at all.
            if (!this.isItemHidden()) {
                this.cursorX += this.itemGap;
            }
        }
    }

    private int storeCharRun(char[] cs, boolean useSlot, int slot, boolean wrap) {
        // Places the run and returns its split table, or {0} when it was placed whole.
        int[] layoutSlots = this.layoutText(cs, wrap);
        int index = -1;
        // During relayout the record's existing slot is overwritten and -1 is returned; new runs
        // get a fresh slot whose index the caller writes into the payload.
        if (useSlot) {
            this.page.slotData[slot] = layoutSlots;
        } else {
            index = this.page.addSlot(this.page.lastIndex, layoutSlots);
        }
        return index;
    }

    /**
     * Places a text run, splitting it over several lines when it does not fit.
     *
     * @return the split offsets, or {0} when the run was placed whole
     */
    private int[] layoutText(char[] cs, boolean wrap) {
        // A null array gives null; any exception returns whatever result was built, null if the
        // split table was not finished.
        if (cs == null) {
            return null;
        }
        int[] result = null;
        try {
            int font = this.fontHandle;
            // Runs over 64 characters are estimated as length times the width of one wide
            // ideograph instead of measured; for example, 100 characters of width 12 count as
            // 1200.
            int width = cs.length > 64 ? cs.length * AppBootstrap.charWidth(font, '你') : AppBootstrap.charsWidth(font, cs);
            int height = AppBootstrap.fontHeight(font);
            if (this.isItemHidden()) {
                width = 0;
                height = 0;
            }

            // Used to decide whether even the first character fits in the space left on the line.
            int firstWidth = AppBootstrap.charWidth(font, cs[0]);
            int fitFlag;
            int fitsNow;
            // Three cases: the run fits in the space left, it is wider than an empty line and must
            // be split, or it would fit on an empty line but not here.
            if (width <= this.maxWidth - this.cursorX) {
                fitFlag = 1;
                fitsNow = fitFlag;
            } else if (width > this.maxWidth - this.margin) {
                fitsNow = 0;
                // Nothing of the run fits here, so the split starts on a new line.
                if (firstWidth > Math.max(this.maxWidth - this.margin - this.cursorX, 0)) {
                    this.breakLine(false, true);
                }
            } else {
                // Wrapping runs up to twice the space left are placed whole and moved by wrapLine.
                // For example, maxWidth 176, margin 3, cursorX 100 and width 120 give 146, so the
                // run is placed whole.
                if (wrap && width <= this.maxWidth - this.margin - this.cursorX << 1) {
                    fitFlag = 1;
                } else {
                    if (firstWidth > Math.max(this.maxWidth - this.margin - this.cursorX, 0)) {
                        this.breakLine(false, true);
                    }
                    // A wrapping run that fits an empty line goes to one, so it stays unsplit.
                    if (wrap && width <= this.maxWidth - this.margin) {
                        this.breakLine(false, true);
                    }
                    // After any break above, the run fits only if it is no wider than the space
                    // now left.
                    fitFlag = width <= this.maxWidth - this.margin - this.cursorX ? 1 : 0;
                }
                fitsNow = fitFlag;
            }
            // A wrapping run that must be split starts on its own line; otherwise any centred run
            // is abandoned.
            if (fitsNow == 0) {
                if (wrap) {
                    this.breakLine(false, true);
                } else {
                    this.lineStart = -1;
                }
            }
            // Unsplit runs become one ordinary item.
            if (fitsNow != 0) {
                this.placeItem(width, height, wrap);
                return new int[]{0};
            }
            // From here the run is split. Its start and end positions are stored negated in
            // elementX/elementY and elementWidth/elementHeight, which marks the record as a split
            // run for wrapLine, restoreLine and the table pass.
            this.recordItemStart();
            this.setPendingGap(height);
            // Width of a wide ideograph, used only to estimate how many lines the run will take.
            int ideographWidth = AppBootstrap.charWidth(font, '你');
            int length = cs.length;
            // Estimated line count plus four; for example, 100 characters at width 12 on a 173
            // pixel line give 6 plus 4, so 10.
            int capacity = ideographWidth * length / (this.maxWidth - this.margin) + 4;
            int nextWidth = AppBootstrap.charWidth(font, cs[0]);
            Vector breaks = new Vector(capacity + 2);
            // Index where the current word started, -1 outside a word, or -2 when the whole run
            // moves to the next line.
            int lastBreak = -1;
            int firstLineHeight = -1;
            int limit = 0;
            int runWidth = 0;
            int first = 1;
            this.page.elementX[this.page.lastIndex] = (short) -this.cursorX;
            this.page.elementY[this.page.lastIndex] = -this.cursorY;
            // Font size less 8, kept in a byte for drawing the split run later.
            this.page.elementFontSize[this.page.lastIndex] = (byte) (AppBootstrap.getFont(font).getSize() - 8);
            // A run that begins with a word character begins a word at offset 0.
            if (AppBootstrap.isWordChar(cs[0])) {
                lastBreak = 0;
            }

            // Adds one character width at a time and, when the next character would reach the line
            // limit, ends the line either before the current word or right after the current
            // character.
            for (int idx = 0; idx < length; idx++) {
                runWidth += nextWidth;
                if (first != 0) {
                    // At the start of each line the limit is the space left from the cursor:
                    // partial for the first line, a full line after a break.
                    limit = this.maxWidth - this.cursorX;
                    first = 0;
                }
                if (idx == length - 1) {
                    nextWidth = 0;
                } else {
                    nextWidth = AppBootstrap.charWidth(font, cs[idx + 1]);
                    // A non-word to word change marks a word start; a word to non-word change
                    // clears it.
                    if (!AppBootstrap.isWordChar(cs[idx]) && AppBootstrap.isWordChar(cs[idx + 1])) {
                        lastBreak = idx + 1;
                    } else if (AppBootstrap.isWordChar(cs[idx]) && !AppBootstrap.isWordChar(cs[idx + 1])) {
                        lastBreak = -1;
                    }
                }
                // The check includes the next character's width, so a line ends before the
                // character that would reach the limit.
                if (runWidth + nextWidth >= limit) {
                    // A word start at offset 0 is used only when the run started past the margin,
                    // since breaking before it would otherwise leave an empty line.
                    if (lastBreak >= 0 && (lastBreak != 0 || Math.abs(this.page.elementX[this.page.lastIndex]) > this.margin)) {
                        // The first word does not fit on a partial line, so no offset is stored
                        // and the run restarts on the next line from its first character.
                        if (lastBreak == 0 && Math.abs(this.page.elementX[this.page.lastIndex]) > this.margin) {
                            idx = lastBreak - 1;
                            lastBreak = -2;
                        } else {
                            breaks.addElement(new Integer(lastBreak));
                            idx = lastBreak - 1;
                        }
                        // The loop restarts at the word start, so the next width must be that of
                        // the character after the new index.
                        nextWidth = AppBootstrap.charWidth(font, cs[idx + 1]);
                    } else {
                        // Outside a word the line ends right after this character, so an unbroken
                        // word wider than the line is cut.
                        breaks.addElement(new Integer(idx + 1));
                    }
                    // Moves the cursor to the end of the line just finished; a following break
                    // resets it anyway.
                    this.cursorX += runWidth;
                    // firstLineHeight keeps the line height reached when the run's first line ended. It
                    // goes in the last result cell.
                    if (firstLineHeight == -1) {
                        firstLineHeight = this.pendingGap;
                    }
                    // After the last character no break is made here; the final chunk is closed
                    // below.
                    if (idx != length - 1) {
                        this.breakLine(false, true);
                        // The run moved to a new line as a whole, so its stored start becomes the
                        // new cursor position and its row is recorded again.
                        if (lastBreak == -2) {
                            firstLineHeight = -1;
                            this.page.elementX[this.page.lastIndex] = (short) -this.cursorX;
                            this.page.elementY[this.page.lastIndex] = -this.cursorY;
                            this.recordItemStart();
                        }
                        lastBreak = -1;
                    }
                    this.setPendingGap(height);
                    runWidth = 0;
                    first = 1;
                }
                // The last chunk always adds the full length as the final offset and leaves the
                // cursor after it.
                if (idx == length - 1) {
                    breaks.addElement(new Integer(idx + 1));
                    this.cursorX += runWidth;
                    this.setPendingGap(height);
                    break;
                }
            }
            // The result is {breaks + 1, break offsets..., firstLineHeight}, and the last offset always
            // equals the length. For example, one inner break at 6 in 11 chars gives {3, 6, 11,
            // gap}.
            result = new int[breaks.size() + 2];
            result[0] = breaks.size() + 1;
            for (int idx = 0; idx < breaks.size(); idx++) {
                result[idx + 1] = ((Integer) breaks.elementAt(idx)).intValue();
            }
            result[result.length - 1] = firstLineHeight;
            breaks.removeAllElements();
            this.page.elementWidth[this.page.lastIndex] = (short) -this.cursorX;
            this.page.elementHeight[this.page.lastIndex] = -this.cursorY;

            // Hidden items take no gap after them, as in placeItem.
            if (!this.isItemHidden()) {
                this.cursorX += this.itemGap;
            }
            // A wrapping run is followed by a break, so the next content starts a new line.
            if (wrap) {
                this.breakLine(false, true);
            }
            return result;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Relays out from the saved restart record and then clears it, with tables laid out as grids
     * when the board allows it.
     */
    public final void renderAndClearPending() {
        this.renderPending(true, Board.isTablesEnabled());
    }

    /**
     * Lays out the records again from the saved line on.
     *
     * @param clearPending forget the saved line afterwards
     */
    public final void renderPending(boolean clearPending, boolean layoutTables) {
        // A relayout takes in the page's first table, which is laid out as a grid.
        if (this.page.firstTable != -1 && (this.page.relayoutStart == -1 || this.page.firstTable < this.page.relayoutStart)) {
            // A page's first table always falls inside the relayout range, even when the saved
            // start is later.
            this.page.relayoutStart = this.page.firstTable;
        }
        // relayoutStart holds the record where relayout starts, or -1 for none.
        if (this.page.relayoutStart == -1) {
            // Nothing was saved and there is no table, so no record needs to move.
            return;
        }
        if (this.suppress == 1) {
            return;
        }
        // Relayout places records again from the restart record to the last one, reusing stored
        // payloads.
        try {
            this.restoreLine(this.page.relayoutStart, layoutTables);
        } catch (OutOfMemoryError e) {
            // On memory shortage the session frees memory and relayout restarts from record 1,
            // that is from nearly the top of the page.
            WebClient.mainSession.releaseMemory();
            this.page.relayoutStart = 1;
            this.restoreLine(this.page.relayoutStart, layoutTables);
        }
        // Without clearing, a later call relays out from the same record again.
        if (clearPending) {
            this.page.relayoutStart = -1;
        }
    }

    /**
     * Resets the cursor, rows, line height, colors and run state to how they stood when the start
     * record was placed, then places every record from there to the end.
     */
    private void restoreLine(int start, boolean layoutTables) {
        // Split text runs store negated positions, so the absolute value gives the real start.
        this.cursorX = Math.abs(this.page.elementX[start]);
        this.cursorY = Math.abs(this.page.elementY[start]);

        // A centred record starting in the left half restarts at the margin, since wrapLine will
        // recentre it.
        if (AppBootstrap.hasFlag(this.page.elementFlags[start], 2) && this.cursorX < this.maxWidth >> 1) {
            this.cursorX = this.margin;
        }
        // pendingGap is rebuilt so the next break moves down by the same distance as before; for
        // example, row tops 100 and 118 with space 2 give pendingGap 16.
        short row = this.page.elementLine[start];
        int span;
        if (row == this.page.lineCount - 1) {
            span = this.pendingGap;
        } else {
            span = this.page.lineTops[row + 1] - this.page.lineTops[row];
        }
        this.pendingGap = span - this.space;
        // Rows after the start row are dropped; records keep their slots and are overwritten in
        // place, and count stays the same.
        this.page.lastIndex = (short) start;
        this.page.lastLine = row;
        this.page.lineCount = (short) (row + 1);
        this.pendingBreak = false;

        // Color state restarts from the snapshot taken with the restart point, or from the base
        // color when none was taken.
        this.color = this.page.baseColor;
        if (this.colorStack != null) {
            this.colorStack.removeAllElements();
            this.colorStack = null;
        }
        this.colorStack = new Stack();
        if (this.savedColorStack != null && this.savedColorStack.size() != 0) {
            copyStack(this.savedColorStack, this.colorStack);
        }
        if (this.colorStack.size() == 0) {
            this.colorStack.push(new Integer(this.color));
        } else {
            this.color = this.currentColor();
        }

        if ("ext:lp:lp_navi".equals(this.page.url)) {
            this.space = 1;
        }

        // Restores the centred run that was open when the restart point was saved.
        this.lineStart = this.page.relayoutLineStart;

        // Block start records have height 10 less the spacing, as in addBlockRecord.
        if (this.page.kinds[start] == -125) {
            this.pendingGap = 10 - this.space;
        }

        try {
            // Flushes pending payload writes, as placeBox does before its own read, since
            // renderRange reads payloads from dataBytes.
            this.page.flushCache();
            this.renderRange(start, this.page.count - 1, layoutTables);
        } catch (Exception e) {
            // Any exception ends relayout where it stopped, with the remaining records left at
            // their old positions.
            return;
        } finally {
            // Mode bit 2 is set even when relayout fails partway.
            this.page.mode |= 2;
        }
    }

    /**
     * Places records from through to again in order, replaying color tags, blocks, items, tag pops
     * and breaks from each record's flags. lastIndex must equal from on entry: each branch
     * increments it once per record, so placeItem writes the record being visited.
     */
    private final void renderRange(int from, int to, boolean layoutTables) {
        short itemEnd = -1;
        short blockEnd = -1;
        int blockIndex = -1;
        Vector pending = null;
        for (; from <= to; from++) {
            try {
                // Records the first record of a row opened by a deferred break, which appendItem
                // would do for a new record.
                if (this.pendingBreak) {
                    this.recordLineEnd();
                    this.pendingBreak = false;
                }
                // Flag 16 marks a record that had colors pushed before it; they are pushed again
                // without registering new entries.
                if (AppBootstrap.hasFlag(this.page.elementFlags[from], 16)) {
                    if (pending == null) {
                        pending = new Vector();
                    }
                    this.page.collectByElement(pending, from);
                    int size = pending.size();
                    for (int idx = 0; idx < size; idx++) {
                        this.pushTag(((Integer) pending.elementAt(idx)).intValue(), false);
                    }
                    pending.removeAllElements();
                }
                // A replayed color change may have broken the line, so its row start is recorded
                // here too.
                if (this.pendingBreak) {
                    this.recordLineEnd();
                    this.pendingBreak = false;
                }
                byte kind = this.page.kinds[from];
                byte sub = this.page.subKinds[from];
                // A block start is placed like addBlockRecord, then the block is entered. blockEnd
                // is the record that closes it.
                if (kind == -125) {
                    // Same size and placement as addBlockRecord, so the block keeps its layout.
                    this.placeItem(this.maxWidth - (this.margin << 1), 10 - this.space, false);
                    blockIndex = from;
                    // rows holds the index of the block's last record, stored when the block was
                    // finished with sync.
                    blockEnd = this.page.rows[from];
                    this.beginBlock();
                    // Block records skip the steps below, so a block start never closes an item or
                    // block itself.
                    this.page.lastIndex++;
                } else if (layoutTables && kind == -110) {
                    // The table record is placed at zero size, then layoutTable places all its
                    // cells and returns how many records it used, which the loop skips. With 0 the
                    // cells flow as ordinary records.
                    this.placeItem(0, 0, false);
                    this.page.lastIndex++;
                    from += this.layoutTable(from);
                } else {
                    // Plain text (kind 0) and link text with subKind 0 are re-measured from their
                    // characters; all other records are boxes with a stored size.
                    if (kind != 0 && (kind != 4 || sub != 0)) {
                        // take the size of an image already loaded under the same name
                        if (AppBootstrap.isImageKind(kind, sub) && this.page.layerType == 1 && this.page.widths[from] == -1) {
                            // Link records start their payload with the link int, so the image
                            // name index comes four bytes later.
                            int pos = this.page.dataOffsets[from];
                            if (this.page.kinds[from] == 4) {
                                pos += 4;
                            }
                            // Only names stored before this one are checked; the first match gives
                            // the image index and, when its data is loaded, the size.
                            int stringIndex = AppBootstrap.readInt(this.page.dataBytes, pos);
                            String name = (String) this.page.imageNames.elementAt(stringIndex);
                            for (int idx = 0; idx < stringIndex; idx++) {
                                if (((String) this.page.imageNames.elementAt(idx)).equals(name)) {
                                    this.page.imageIndexes[stringIndex] = (short) idx;
                                    byte[] data;
                                    if (idx < this.page.images.size() && (data = (byte[]) this.page.images.elementAt(idx)) != null) {
                                        int[] size = AppBootstrap.imageSize(data);
                                        this.page.widths[from] = (short) size[0];
                                        this.page.heights[from] = size[1];
                                    }
                                    break;
                                }
                            }
                        }
                        // A real size stored for a hidden item or loaded image replaces the
                        // laid-out size when both are positive.
                        if (this.page.widths[from] > 0 && this.page.heights[from] > 0) {
                            this.page.elementWidth[from] = this.page.widths[from];
                            this.page.elementHeight[from] = this.page.heights[from];
                        }
                        // Flag 2 marks records that were placed as centring runs the first time.
                        this.placeItem(this.page.elementWidth[from], this.page.elementHeight[from], AppBootstrap.hasFlag(this.page.elementFlags[from], 2));
                        // A rule subtracts the line spacing, exactly as addSpacer does.
                        if (kind == 27 && !this.isItemHidden()) {
                            this.cursorY -= this.space;
                        }
                    } else {
                        // Reads follow the field order appendCharsFlagged writes: after the four
                        // optional bytes tested on subKind, eight bytes of color and extra flags,
                        // then font handle, text run index and slot.
                        int pos = this.page.dataOffsets[from];
                        if (this.page.subKinds[from] == 0) {
                            pos += 4;
                        }
                        pos += 8;
                        int font = AppBootstrap.readInt(this.page.dataBytes, pos);
                        pos += 4;
                        int textIndex = AppBootstrap.readInt(this.page.dataBytes, pos);
                        pos += 4;
                        int slot = AppBootstrap.readShort(this.page.dataBytes, pos);
                        // Measures with the font stored in the record rather than the current
                        // stack top.
                        this.fontHandle = font;
                        this.storeCharRun((char[]) this.page.textRuns.elementAt(textIndex), true, slot, AppBootstrap.hasFlag(this.page.elementFlags[from], 2));
                    }
                    // An item record opens its Bookmark again, so its state hides or shows the
                    // records up to its stored end index.
                    if (kind == 44) {
                        short childRow = this.page.rows[from];
                        Bookmark item;
                        if ((item = (Bookmark) this.page.children.elementAt(childRow)) != null) {
                            this.openItem(false, item, null, 0);
                            itemEnd = item.index;
                        }
                    }

                    // The item closes after the record that ended it the first time; sync is false
                    // so that end stays unchanged.
                    if (itemEnd != -1 && itemEnd == from) {
                        this.closeItem(false);
                        itemEnd = -1;
                    }
                    // The block closes at its stored end record, restoring width and margin and
                    // setting its height again.
                    if (from == blockEnd) {
                        this.finishBlock(blockIndex, false);
                        blockEnd = -1;
                    }

                    // The top four bits count tags closed at this record; for example, flags
                    // 0x2020 pop two colors.
                    if (AppBootstrap.hasFlag(this.page.elementFlags[from], 32)) {
                        int count = (this.page.elementFlags[from] & 0xF000) >>> 12;
                        for (int idx = 0; idx < count; idx++) {
                            this.popTag(false);
                        }
                    }
                    // Flag 4 is the mark closeBlock leaves, so the line breaks again after this
                    // record.
                    if (AppBootstrap.hasFlag(this.page.elementFlags[from], 4)) {
                        this.breakLine(false, false);
                    }
                    // Advances to the next record's slot, keeping lastIndex equal to from.
                    this.page.lastIndex++;
                }
            } catch (Exception e) {
            }
        }
        if (pending != null) {
            pending.removeAllElements();
        }
    }

    public final void setBaseColor(int baseColor) {
        // Only positive values are taken, so a color with the top bit set, such as 0xFF000000, is
        // ignored.
        if (baseColor > 0) {
            this.defaultColor = baseColor;
            this.page.baseColor = baseColor;
            this.color = baseColor;
            this.colorStack.addElement(new Integer(this.color));
        }
    }

    public final void setPageNameBytes(byte[] bs) {
        if (bs != null) {
            // A null array leaves the page name unchanged.
            this.page.setName(AppBootstrap.decodeString(bs));
        }
    }

    public final void setPageName(String text) {
        this.page.setName(text);
    }

    public final void appendLinkText(String text, String url) {
        // Writes a link entry for the URL, then text whose payload refers to that entry; an empty
        // URL gives -1 and plain text.
        int entry = this.addEntryWithFlags(-1, -1, false, false, (byte) 0, AppBootstrap.encodeString(url));
        this.appendText(text, entry);
    }

    public final int addEntry(int i1, boolean z1, byte kind, byte[] url) {
        // Passes -1 for the second id and z1 as the second boolean of addEntryWithFlags.
        return this.addEntryWithFlags(i1, -1, false, z1, kind, url);
    }

    public final int addEntryWithFlags(int i1, int i2, boolean z1, boolean z2, byte kind, byte[] url) {
        // Forwards with the third id at -1 and the first boolean false.
        return addEntryFull(i1, i2, -1, false, z2, kind, url, null);
    }

    /**
     * Writes an entry into auxOut and returns its offset, which text and picture records store as
     * their link value. Without a non-empty URL or second byte array nothing is written and -1 is
     * returned. The entry holds a tag byte 4, the first int, two booleans, the kind, both byte
     * arrays and two shorts.
     */
    public final int addEntryFull(int i1, int i2, int i3, boolean z1, boolean z2, byte kind, byte[] url, byte[] bs1) {
        int index = -1;
        if ((url != null && url.length != 0) || (bs1 != null && bs1.length != 0)) {
            try {
                index = this.page.auxOut.size();
                this.itemOut.writeByte(4);
                this.itemOut.writeInt(i1);
                this.itemOut.writeBoolean(z1);
                this.itemOut.writeBoolean(z2);
                this.itemOut.writeByte(kind);
                AppBootstrap.writeBytes(this.itemOut, url);
                AppBootstrap.writeBytes(this.itemOut, bs1);
                this.itemOut.writeShort(i2);
                this.itemOut.writeShort(i3);
            } catch (Exception e) {
            }
        }
        return index;
    }

    public final void appendTextAt(String text, int link) {
        this.appendText(text, link);
    }

    public final void addPlainText(String text) {
        this.appendText(text, -1);
    }

    public final void appendText(String text, int link) {
        // Empty or null text adds nothing, so no record is created.
        if (AppBootstrap.isEmpty(text)) {
            return;
        }
        char[] cs = text.toCharArray();
        this.appendChars(cs, link, 0);
    }

    /**
     * Decodes the bytes and appends them unless they are only blanks.
     */
    private void appendDecodedText(byte[] bytes, int link) {
        // Null or empty input and text made only of blanks or no-break spaces add no record.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // The buffer is kept between calls and cleared only by clearBuffer.
        if (this.textBuffer == null) {
            this.textBuffer = new StringBuffer(128);
        } else {
            this.textBuffer.setLength(0);
        }
        AppBootstrap.decodeText(bytes, 0, bytes.length, this.textBuffer);
        char[] cs = AppBootstrap.bufferChars(this.textBuffer);
        // Stops at the first non-blank; for example "  a" continues, while "   " returns at its
        // last character.
        for (int i = 0; i < cs.length && (cs[i] <= ' ' || cs[i] == '\u00a0'); i++) {
            if (i == cs.length - 1) {
                return;
            }
        }
        this.appendChars(cs, link, 0);
    }

    public final void appendChars(char[] cs, int link, int align) {
        // Writes a text record with no extra flags.
        this.appendCharsFlagged(cs, link, align, 0);
    }

    public final void appendCharsFlagged(char[] cs, int link, int align, int extraFlags) {
        // Appends a text or link record, writes color, extra flags, font handle, text run index
        // and slot in that order, and lays the run out. renderRange and layoutTable read the
        // fields back in this order, so it must not change. Write errors are swallowed after the
        // record is appended.
        if (cs == null || cs.length == 0) {
            return;
        }
        try {
            // Link -1 writes a plain text record; any other value writes a link record whose data
            // starts with the link.
            if (link == -1) {
                this.appendItem(0);
            } else {
                this.writeItemRecord(4, 0);
                this.dataOut.writeInt(link);
            }

            // the open item keeps the first ten characters as its title
            if (this.currentItem != null
                    && this.currentItem.kind == 0 && (this.currentItem.title == null || this.currentItem.title.length() < 10)) {
                if (this.currentItem.title == null) {
                    this.currentItem.title = "";
                }
                Bookmark item = this.currentItem;
                // Appends only enough characters to reach ten; for example, a seven-character
                // title takes three more.
                item.title = new StringBuffer().append(item.title).append(new String(cs, 0, Math.min(cs.length, 10 - this.currentItem.title.length()))).toString();
            }

            // Plain text takes textColor; link text takes textColor only once one was set.
            int runColor;
            if (link == -1) {
                runColor = this.textColor;
            } else {
                // Link text uses linkColor while no text color is set.
                if (textColor == 0xA1FFFFFF) {
                    runColor = linkColor;
                } else {
                    runColor = textColor;
                }
            }
            // An explicit color is blended with the current tag color; the two unset values are
            // stored unchanged.
            this.dataOut.writeInt(runColor != 0xA1FFFFFF && runColor != 0xA2FFFFFF ? Painter.blend(runColor, this.color) : runColor);
            this.dataOut.writeInt(extraFlags);
            // The font written is the stack top, not fontHandle, which relayout may have changed.
            this.dataOut.writeInt(this.currentFont.intValue());
            if (this.page.textRuns == null) {
                this.page.textRuns = new Vector();
            }
            // Records refer to their characters by index into textRuns.
            this.dataOut.writeInt(this.page.textRuns.size());
            this.page.textRuns.addElement(cs);

            // Flag 2 makes relayout place the run as a centring run again.
            if (align == 1) {
                this.page.elementFlags[this.page.lastIndex] = (short) AppBootstrap.setFlag(this.page.elementFlags[this.page.lastIndex], 2);
            }
            // Layout happens after the payload fields but before the slot is written, since the
            // slot index comes from the layout.
            int slot = storeCharRun(cs, false, -1, align == 1);
            this.dataOut.writeShort(slot);
            if (this.inBlock) {
                short last = this.page.lastIndex;
                if (AppBootstrap.isTextKind(this.page.kinds[last], this.page.subKinds[last])) {
                    // Text inside a block stores a negative marker built from the block's saved
                    // margin; for example, margin 3 gives -10007.
                    this.page.rows[last] = (short) -(this.savedMargin + 4 + 10000);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void addDialogLine(String text) {
        // Creates a new item record of kind 1 titled with the text.
        this.openItem(true, null, text, 1);
    }

    /**
     * With create, ends the line, appends an item record at full width and default font height
     * plus 7, and registers a new Bookmark whose state 0 hides what follows. The header is placed
     * before the item becomes current, so it is not hidden by it. Relayout passes the stored
     * Bookmark instead.
     */
    private void openItem(boolean create, Bookmark existing, String title, int kind) {
        Bookmark item;
        if (create) {
            this.closeBlock();
            this.appendItem(44);
            int w = this.maxWidth - (this.margin << 1);
            int h = AppBootstrap.fontHeight(this.defaultFont) + 7;
            (item = new Bookmark()).state = 0;
            item.kind = (byte) kind;
            if (title != null) {
                item.title = title;
            }
            // rows links the record to its Bookmark in children, which renderRange reads.
            this.page.rows[this.page.lastIndex] = (short) this.page.children.size();
            this.page.children.addElement(item);
            this.placeItem(w, h, false);
        } else {
            item = existing;
        }
        this.currentItem = item;
        // The item's content starts on a line of its own.
        this.closeBlock();
    }

    private void closeItem(boolean sync) {
        // With sync the item's end is the last record, which renderRange uses to close it during
        // relayout.
        if (sync && this.currentItem != null) {
            this.currentItem.index = this.page.lastIndex;
        }
        this.currentItem = null;
        this.closeBlock();
    }

    public final void endItem() {
        this.closeItem(true);
    }

    public final int addPicture(byte[] name, int width, int height, boolean wrap, int link, byte[] alt) {
        // Same as a scaled picture with no scaled size.
        return this.addScaledPicture(name, width, height, 0, wrap, link, alt);
    }

    /**
     * Appends an image record, or a link record with subKind 6, places it and writes the name
     * index and alt text. Returns the record index, or -1 for a missing name. Negative sizes count
     * as unknown and are made positive.
     */
    public final int addScaledPicture(byte[] name, int width, int height, int scaledSize, boolean wrap, int link, byte[] alt) {
        short index = -1;
        if (name != null && name.length != 0) {
            boolean valid = true;
            if (width < 0 || height < 0) {
                valid = false;
            }
            if (!valid) {
                width = Math.abs(width);
                height = Math.abs(height);
            }
            try {
                if (link == -1) {
                    this.appendItem(6);
                } else {
                    this.writeItemRecord(4, 6);
                    this.dataOut.writeInt(link);
                }
                // images of unknown size force a later relayout from here
                if ((!valid || (width == 0 && height == 0)) && this.page.relayoutStart == -1 && this.suppress == 0) {
                    // Unknown sizes save a restart point only for the first such image, and not
                    // while suppress is non-zero.
                    this.saveLineState(this.page.lastIndex);
                    this.page.relayoutLineStart = (short) this.lineStart;
                }
                if (wrap) {
                    this.page.elementFlags[this.page.lastIndex] = (short) AppBootstrap.setFlag(this.page.elementFlags[this.page.lastIndex], 2);
                }
                index = this.page.lastIndex;
                // An image with alt text and no size gets a box for the text: its width plus 32 up
                // to maxWidth and at least 20 high; alt width 50 gives 82.
                if (alt != null && alt.length != 0 && width == 0 && height == 0) {
                    width = Math.min(this.maxWidth, AppBootstrap.stringWidth(this.page.font, AppBootstrap.decodeString(alt)) + 32);
                    height = Math.max(20, AppBootstrap.fontHeight(this.page.font));
                }
                this.placeItem(width, height, wrap);
                // Data after the link int: the name's string index, the alt bytes, then a flag
                // byte followed by the scaledSize int when non-zero.
                int size = this.page.imageNames.size();
                this.dataOut.writeInt(size);
                // Links the image slot to this record so addImageData can set the record's size.
                this.page.addImageElement(this.page.lastIndex);
                this.page.imageNames.addElement(AppBootstrap.decodeString(name));
                AppBootstrap.writeBytes(this.dataOut, alt);
                if (scaledSize != 0) {
                    this.dataOut.writeByte(1);
                    this.dataOut.writeInt(scaledSize);
                } else {
                    this.dataOut.writeByte(0);
                }
            } catch (Exception e) {
            }
            return index;
        }
        return -1;
    }

    /**
     * Finishes a block: sets its height and restores the width and margin saved by beginBlock.
     *
     * @param blockIndex index of the block record
     * @param sync store the current index as the block end
     */
    public final void finishBlock(int blockIndex, boolean sync) {
        // The block's height runs from its record's top to the bottom of the current line plus two
        // spacings; for example, top 100, cursorY 180, pendingGap 16 and space 2 give 100.
        if (sync) {
            this.page.rows[blockIndex] = this.page.lastIndex;
        }
        int height = this.cursorY - this.page.elementY[blockIndex] + this.pendingGap + (this.space << 1);
        this.page.elementHeight[blockIndex] = height;
        // Three spacings are added so the line after the block clears its border.
        this.pendingGap += (this.space << 1) + this.space;
        // The block record is recorded as the current row's first record and takes the row's
        // color.
        this.page.lineStarts[this.page.lastLine] = (short) blockIndex;
        this.page.lineColors[this.page.lastLine] = this.color;
        // inBlock is cleared first, so the forced break below adds a row again.
        this.inBlock = false;
        this.maxWidth = this.savedWidth;
        this.lineSpacing = this.savedLineSpacing;
        this.margin = this.savedMargin;
        this.breakLine(true, false);
    }

    public final void addFavorLink(Bookmark entry) {
        // The entry's low kind bit becomes both record flag and subKind.
        byte flag = (byte) (entry.kind & 1);
        Record record;
        (record = new Record((byte) 0x87, flag)).title = entry.title;
        record.header = AppBootstrap.encodeString(entry.url);
        record.params[0] = entry.kind;
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 4;
        // A full-width row one font height plus 4 high, linked through rows to the Record.
        this.writeItemRecord(-121, flag);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(maxW, h, false);
    }

    public final void addBookmark(Bookmark entry) {
        // Same pattern with a Record holding the URL as payload and the entry's index as width;
        // the row is 2 pixels taller than a favorite link.
        byte flag = (byte) (entry.kind & 1);
        Record record;
        (record = new Record((byte) -120, flag)).title = entry.title;
        record.payload = AppBootstrap.encodeString(entry.url);
        record.width = entry.index;
        record.params[0] = entry.kind;
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 6;
        this.writeItemRecord(-120, flag);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(maxW, h, false);
    }

    public final void addControl(Object control, boolean toggle) {
        // subKind 31 for a toggle, else 30; the control is kept in a one-element vector on the
        // Record.
        int kind = toggle ? 31 : 30;
        Record record = new Record((byte) 12, (byte) kind);
        Vector items;
        (items = new Vector(1)).addElement(control);
        record.items = items;
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 4;
        this.writeItemRecord(12, kind);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(maxW, h, false);
    }

    /**
     * @param kind 2 for one and a half font heights, else two
     */
    public final void addWidgetGap(int rowRef, int kind) {
        // Places a full-width gap record pointing at rowRef; with font height 14, kind 2 gives 21
        // and others give 28.
        int maxW = this.maxWidth - (this.margin << 1);
        int h = kind == 2 ? AppBootstrap.fontHeight(this.defaultFont) + (AppBootstrap.fontHeight(this.defaultFont) >> 1) : AppBootstrap.fontHeight(this.defaultFont) << 1;
        this.writeItemRecord(-122, 0);
        this.page.rows[this.page.lastIndex] = (short) rowRef;
        this.placeItem(maxW, h, false);
    }

    public final void addEndMark(int mark) {
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont) + (AppBootstrap.fontHeight(this.defaultFont) >> 1);
        this.writeItemRecord(-123, 0);
        // The mark replaces the record's flags outright, so no flag bits set before remain.
        this.page.elementFlags[this.page.lastIndex] = (short) mark;
        this.placeItem(maxW, h, false);
    }

    private void addTimestamp() {
        // Adds nothing when the session has timestamps off.
        if (!WebClient.mainSession.isTimestampEnabled()) {
            return;
        }
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont) + (AppBootstrap.fontHeight(this.defaultFont) >> 1);
        this.writeItemRecord(-124, 0);
        try {
            // Payload is the current time in milliseconds and the next sequence number from the
            // session.
            this.dataOut.writeLong(System.currentTimeMillis());
            this.dataOut.writeShort(WebClient.mainSession.nextSequence((short) -1));
        } catch (Exception e) {
        }
        this.placeItem(maxW, h, false);
    }

    /**
     * Adds one of the built-in page widgets by name.
     */
    public final void addSpecialItem(String name, Board board) {
        // Names are matched case-insensitively; unknown names and null add nothing.
        if (name == null) {
            return;
        }
        String key = name.toLowerCase();
        if ("logo_pic".equals(key)) {
            this.closeBlock();
            Image image;
            // The picture record is added with the loaded image's size, then the image is stored
            // under the same name so the record finds it.
            int width = (image = AppBootstrap.loadImage("25")).getWidth();
            int height = image.getHeight();
            this.addPicture(AppBootstrap.encodeString("ext:li:25"), width, height, true, -1, null);
            this.addImage("ext:li:25", image);
            this.closeBlock();
        } else if ("search_box".equals(key)) {
            this.closeBlock();
            // The box's form index becomes the form id of the search field.
            int boxId = this.addForm(AppBootstrap.encodeString(Board.searchLogo), null, null, (byte) 1, (byte) 0);
            byte[] bs = AppBootstrap.encodeString("keyword");
            this.addLinkElement(bs, Board.searchUrl, bs, WebClient.dialogMessages[3], boxId);
            this.closeBlock();
        } else if ("url_box".equals(key)) {
            this.addUrlBox();
        } else if ("history_rec".equals(key)) {
            this.renderHistoryList(0);
        } else if ("favor_admin".equals(key)) {
            // The panel fills the page and owns it; features bit 2 is set for it.
            FavorPanel favorPanel;
            (favorPanel = new FavorPanel(board, null, 4)).init();
            favorPanel.attach(this.page, this);
            this.page.setOwner(favorPanel);
            this.page.features |= 2;
        } else if ("traffic_stat".equals(key)) {
            this.closeBlock();
            // The label is colored through a recorded tag, followed by a separator and the
            // formatted traffic count.
            this.pushTag(0xC7CEFA, true);
            this.appendText(WebClient.dialogMessages[21], -1);
            this.popTag(true);
            this.appendText("\u00bb", -1);
            this.appendText(AppBootstrap.formatSize(Board.trafficBytes), -1);
            this.closeBlock();
        } else if ("ver_info".equals(key)) {
            this.closeBlock();
            // Builds a version line from Board.version and fixed text, appends the suffix from
            // appendDecoded, and writes it as plain text on its own line.
            this.appendText(appendDecoded(new StringBuffer().append("UC Browser V").append(Board.version).append(" ").append("JAVA").append(" pf").append("69").append("(").append("EN").append(")Build time ").append("10033015").append(")").toString()), -1);
            this.closeBlock();
        } else if ("dw_adv".equals(key)) {
            this.addTimestamp();
        }
    }

    public final void addUrlBox() {
        // Adds a field link whose text is the last visited URL.
        byte[] bs = AppBootstrap.encodeString("ext:uip");
        this.addLinkElement(bs, Board.lastUrl, bs, WebClient.dialogMessages[2], -1);
    }

    public final void renderHistory() {
        // Lists the history in mode 0, with the link to the full list.
        this.renderHistoryList(0);
    }

    /**
     * Lists the history newest first; in mode 0 it stops after ten entries with a link to the full history.
     */
    public final void renderHistoryList(int mode) {
        // Each entry is a ">" mark and a link titled with the bookmark's title, truncated to the
        // space left less 40 with "..".
        this.closeBlock();
        int idx = Board.history.size() - 1;
        int shown = 0;
        while (idx >= 0) {
            Bookmark bookmark;
            String label = AppBootstrap.truncateText((bookmark = (Bookmark) Board.history.elementAt(idx)).title, this.maxWidth - 40 - this.cursorX, this.fontHandle, "..");

            this.appendDecodedText(AppBootstrap.encodeString(">"), -1);
            byte[] labelBytes = AppBootstrap.encodeString(label);
            // The link entry carries the bookmark's kind and URL.
            int entry = this.addEntryWithFlags(-1, -1, false, false, bookmark.kind, AppBootstrap.encodeString(bookmark.url));
            this.appendDecodedText(labelBytes, entry);
            this.closeBlock();

            // In mode 0, after the tenth entry a link to the full history page is added and the
            // listing stops.
            if (mode == 0 && shown == 9) {
                this.appendDecodedText(AppBootstrap.encodeString(">"), -1);
                byte[] moreBytes = AppBootstrap.encodeString(WebClient.dialogMessages[11]);
                int historyEntry = this.addEntryWithFlags(-1, -1, false, false, bookmark.kind, AppBootstrap.encodeString("ext:lp:lp_history"));
                this.appendDecodedText(moreBytes, historyEntry);
                break;
            }
            idx--;
            shown++;
        }
        this.closeBlock();
    }

    public final void addStatusText(int status) {
        // Status values 1, 2, 4, 8, 16 and 32 each write a space and their message text; others
        // add only the final break.
        switch (status) {
            case 1: {
                // Status 1 writes its message on a line of its own in the pushed font level.
                this.breakLine(false, false);
                this.pushFontLevel();
                this.appendText(" ", -1);
                this.appendText(WebClient.dialogMessages[85], -1);
                this.breakLine(false, false);
                this.popLevel();
                break;
            }
            case 2: {
                this.appendText(" ", -1);
                this.appendText(new StringBuffer().append(WebClient.dialogMessages[78]).append(WebClient.dialogMessages[82]).toString(), -1);
                break;
            }
            case 4: {
                this.appendText(" ", -1);
                this.appendText(new StringBuffer().append(WebClient.dialogMessages[79]).append(WebClient.dialogMessages[83]).toString(), -1);
                break;
            }
            case 8: {
                this.appendText(" ", -1);
                this.appendText(new StringBuffer().append(WebClient.dialogMessages[80]).append(WebClient.dialogMessages[84]).toString(), -1);
                break;
            }
            case 16: {
                this.appendText(" ", -1);
                this.appendText(WebClient.dialogMessages[88], -1);
                break;
            }
            case 32: {
                this.appendText(" ", -1);
                this.appendText(new StringBuffer().append(WebClient.dialogMessages[80]).append(WebClient.dialogMessages[89]).toString(), -1);
                break;
            }
            default:
                break;
        }
        this.breakLine(false, false);
    }

    /**
     * Adds a colored label line followed by its value line.
     */
    public final void addLabeledText(String label, String value) {
        // Both texts must be non-empty, or nothing is added.
        if (label == null || label.length() == 0 || value == null || value.length() == 0) {
            return;
        }

        // The label is shown in the fixed gray tag color, then the value on the next line.
        this.pushTag(0xB5B5B5, true);
        this.appendText(label == null ? " " : label, -1);
        this.popTag(true);
        this.closeBlock();

        this.appendText(value == null ? " " : value, -1);
        this.closeBlock();
    }

    public final void addSearchResult(String query, Board board) {
        // Only the first search result is opened into this page, and it is released afterwards; no
        // result adds nothing.
        Bookmark probe = Board.newBookmark();
        Vector vector = InputHandler.search(board.engines, query, probe, board);
        Bookmark found = null;
        if (vector != null && vector.size() > 0) {
            found = (Bookmark) vector.elementAt(0);
        }

        if (found != null) {
            board.openResult(this.page, found, this, 0);
            AppBootstrap.release(found);
        }
    }

    public final void addNamedText(String text) {
        // Stores the text bytes in auxOut and appends a record holding their offset, sized as a
        // placeholder and placed as a centring run.
        byte[] bs = AppBootstrap.encodeString(text);
        int index = -1;
        if (bs == null || bs.length == 0) {
            return;
        }
        try {
            index = this.page.auxOut.size();
            AppBootstrap.writeBytes(this.itemOut, bs);
        } catch (Exception e) {
        }
        this.appendItem(45);
        try {
            this.dataOut.writeInt(index);
        } catch (IOException e) {
        }
        // Placeholder size is 7/8 of the width and 3/4 of outerHeight, so width 176 gives 154.
        this.placeItem(this.maxWidth - (this.maxWidth >> 3), this.page.outerHeight - (this.page.outerHeight >> 2), true);
    }

    public final void clearBuffer() {
        // Drops the scratch buffer so appendDecodedText allocates a fresh one next time.
        if (this.textBuffer != null) {
            this.textBuffer.setLength(0);
            this.textBuffer = null;
        }
    }

    public final void pushLevelPair(int style, int size) {
        // Pushes a font level with both style and size given.
        this.pushLevel(style, size);
    }

    /**
     * Lays out a table whose rows all have the same number of cells.
     *
     * @return the number of records laid out, or 0 to leave the table to the normal flow
     */
    private int layoutTable(int index) {
        // Only tables closed by endTable carry -2 here; others are left to the normal flow.
        if (this.page.dataOffsets[index] != -2) {
            return 0;
        }
        Vector rows;
        if ((rows = this.getTableRows(index)) != null && rows.size() > 0) {
            int columns;
            // Every row must have as many cells as the first, or the table flows normally.
            if ((columns = ((Vector) rows.elementAt(0)).size()) == 0) {
                return 0;
            }
            for (int row = 1; row < rows.size(); row++) {
                if (((Vector) rows.elementAt(row)).size() != columns) {
                    return 0;
                }
            }
            // For each column, the minimum width is its widest non-text item or its widest first
            // three characters of text, and the preferred width is its longest line of items.
            int[] minWidths;
            int[] prefWidths = new int[(minWidths = new int[columns]).length];
            for (int col = 0; col < minWidths.length; col++) {
                for (int row = 0; row < rows.size(); row++) {
                    int[] cell = (int[]) ((Vector) rows.elementAt(row)).elementAt(col);
                    int columnMin = minWidths[col];
                    int minWidth = 0;
                    for (int item = cell[0]; item <= cell[1]; item++) {
                        // Images whose laid-out width differs from a known real width count at the
                        // real width.
                        if (!AppBootstrap.isTextKind(this.page.kinds[item], this.page.subKinds[item])) {
                            short w = this.page.elementWidth[item];
                            if (AppBootstrap.isImageKind(this.page.kinds[item], this.page.subKinds[item]) && this.page.elementWidth[item] != this.page.widths[item]
                                    && this.page.widths[item] >= 0) {
                                w = this.page.widths[item];
                            }
                            if (w > 0) {
                                minWidth = Math.max(minWidth, w);
                            }
                        } else {
                            // Text is measured from its characters using the font stored in the
                            // payload.
                            int pos = this.page.dataOffsets[item];
                            if (this.page.subKinds[item] == 0) {
                                pos += 4;
                            }
                            pos += 8;
                            int font = AppBootstrap.readInt(this.page.dataBytes, pos);
                            pos += 4;
                            int textIndex = AppBootstrap.readInt(this.page.dataBytes, pos);
                            char[] cs = (char[]) this.page.textRuns.elementAt(textIndex);
                            minWidth = Math.max(minWidth, AppBootstrap.charsWidthRange(font, cs, 0, Math.min(3, cs.length)));
                        }
                    }
                    // Column widths keep the maximum over all rows.
                    minWidths[col] = Math.max(columnMin, minWidth);
                    int columnPref = prefWidths[col];
                    int widest = 0;
                    int lineWidth = 0;
                    // Items add to a line until one carrying the block-end flag; the widest such
                    // line is the preferred width.
                    for (int item = cell[0]; item <= cell[1]; item++) {
                        int w;
                        if (AppBootstrap.isTextKind(this.page.kinds[item], this.page.subKinds[item])) {
                            if (this.page.elementWidth[item] < 0) {
                                int pos = this.page.dataOffsets[item];
                                if (this.page.subKinds[item] == 0) {
                                    pos += 4;
                                }
                                pos += 8;
                                int font = AppBootstrap.readInt(this.page.dataBytes, pos);
                                pos += 4;
                                int textIndex = AppBootstrap.readInt(this.page.dataBytes, pos);
                                char[] cs;
                                // Split runs are re-measured, except that runs over 64 characters
                                // count as the full width.
                                w = (cs = (char[]) this.page.textRuns.elementAt(textIndex)).length > 64 ? this.maxWidth
                                        : AppBootstrap.charsWidthRange(font, cs, 0, cs.length);
                            } else {
                                w = this.page.elementWidth[item];
                            }
                        } else {
                            w = this.page.elementWidth[item];
                        }
                        if (AppBootstrap.isImageKind(this.page.kinds[item], this.page.subKinds[item]) && this.page.elementWidth[item] != this.page.widths[item]
                                && this.page.widths[item] >= 0) {
                            w = this.page.widths[item];
                        }
                        if (w > 0) {
                            lineWidth += w + this.itemGap;
                        }
                        if (AppBootstrap.hasFlag(this.page.elementFlags[item], 4)) {
                            widest = Math.max(widest, lineWidth);
                            lineWidth = 0;
                        }
                    }
                    // For example, items 30 and 40 with gap 2 ending in a flagged item give a line
                    // of 74.
                    prefWidths[col] = Math.max(columnPref, Math.max(widest, lineWidth));
                }
            }
            // Each column also takes 2 pixels of separator; three minimums 40, 50 and 30 give 126.
            int minTotal = 0;
            for (int col = 0; col < minWidths.length; col++) {
                minTotal += minWidths[col] + 2;
            }
            // A table whose minimum widths do not fit the line flows normally.
            if (minTotal > this.maxWidth) {
                return 0;
            }
            int prefTotal = 0;
            for (int col = 0; col < prefWidths.length; col++) {
                prefTotal += prefWidths[col] + 2;
            }
            int[] widths;
            // When preferred widths do not fit, the space is shared by preferred width, fixing any
            // column that falls below its minimum at that minimum and sharing again.
            if (prefTotal >= this.maxWidth) {
                // share the width by preferred width, never below a column's minimum
                widths = new int[prefWidths.length];
                // Space left after the separators; for example, maxWidth 174 with two columns
                // gives 170.
                int avail = this.maxWidth - (widths.length << 1);
                int[] fixed = new int[widths.length];
                int changed;
                // Each pass fixes at most one column and restarts. With prefs 200 and 20 and
                // minimums 10 and 40, the first pass gives 154 and 15, so the second column is
                // fixed at 40; the next gives the first all 130.
                do {
                    int sum = 0;
                    changed = 0;
                    for (int col = 0; col < widths.length; col++) {
                        if (fixed[col] == 0) {
                            sum += prefWidths[col];
                        }
                    }
                    for (int col = 0; col < widths.length; col++) {
                        if (fixed[col] == 0) {
                            int w = avail * prefWidths[col] / sum;
                            widths[col] = w;
                            if (w < minWidths[col]) {
                                fixed[col] = 1;
                                avail -= widths[col] = minWidths[col];
                                changed = 0 + (minWidths[col] - w);
                                break;
                            }
                        }
                    }
                } while (changed != 0);
            } else {
                // When preferred widths fit, they are used as they are.
                widths = prefWidths;
            }
            int rowCount = rows.size();
            byte savedMarginValue = this.margin;
            int savedMax = this.maxWidth;
            int savedColor = this.color;
            int top = Integer.MAX_VALUE;
            int bottom = 0;
            // The table starts on a fresh line with no height carried over.
            this.pendingGap = 0;
            this.breakLine(false, true);
            int startY = this.cursorY;
            int rowY = this.cursorY;
            // Cell lines add no rows; the whole table gets one row afterwards.
            this.layoutPass = true;
            for (int row = 0; row < rowCount; row++) {
                Vector cells;
                int cellCount = (cells = (Vector) rows.elementAt(row)).size();
                int rowBottom = 0;
                int x = 0;
                for (int col = 0; col < cellCount; col++) {
                    int[] range;
                    top = Math.min((range = (int[]) cells.elementAt(col))[0], top);
                    bottom = Math.max(range[1], bottom);
                    // Each cell is laid out from the row's top at the margin in a line as wide as
                    // its column, then shifted right by its column offset.
                    this.cursorY = rowY;
                    this.cursorX = this.margin;
                    this.maxWidth = widths[col] + this.margin;
                    this.pendingGap = 0;
                    this.page.lastIndex = (short) range[0];
                    // The cell's records are placed again from their first index, with nested
                    // tables placed flat.
                    this.renderRange(range[0], range[1], false);
                    for (int item = range[0]; item <= range[1]; item++) {
                        if (this.page.elementX[item] >= 0) {
                            this.page.elementX[item] = (short) (this.page.elementX[item] + x);
                        } else {
                            // Split runs have negated positions and cannot be shifted, so rows
                            // keeps their column offset as -(x+1); x 60 gives -61.
                            this.page.rows[item] = (short) (-x - 1);
                        }
                    }
                    this.page.lastIndex = (short) (range[1] + 1);
                    // Column offsets advance by the column width plus the 2 pixel separator.
                    x += widths[col] + 2;
                    // A row is as tall as its tallest cell.
                    rowBottom = Math.max(rowBottom, this.cursorY + this.pendingGap);
                }
                // The next row starts below the tallest cell.
                rowY = rowBottom;
            }
            this.layoutPass = false;
            this.cursorX = savedMax;
            this.cursorY = startY;
            // The line's height covers the whole table, so the break below moves past it; the
            // row's first record is the table record.
            this.pendingGap = rowY - startY;
            this.page.lineStarts[this.page.lastLine] = (short) index;
            this.page.lineColors[this.page.lastLine] = savedColor;
            this.breakLine(false, true);
            this.margin = savedMarginValue;
            this.maxWidth = savedMax;
            this.color = savedColor;
            // Number of records covered by all cells, which renderRange skips.
            if (bottom >= top) {
                return bottom - top + 1;
            }
            return 0;
        }
        return 0;
    }

    public final void beginTable() {
        // Appends a zero-size table record on a fresh line and a Record holding an empty row list,
        // linked through rows.
        this.closeBlock();

        this.appendItem(-110);
        this.placeItem(0, 0, false);

        // Later row and cell calls refer to this record until endTable.
        this.tableIndex = this.page.lastIndex;
        // firstTable keeps the first table of the page.
        if (this.page.firstTable == -1) {
            this.page.firstTable = this.tableIndex;
        }

        // rows links the table record to its Record, which getTableRows reads.
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();

        Record table = new Record((byte) -110);
        this.page.records.addElement(table);
        table.items = new Vector();
    }

    public final void endTable() {
        if (this.tableIndex != -1) {
            // The table record writes no payload, so its data offset becomes the mark that the
            // table is complete.
            this.page.dataOffsets[this.tableIndex] = -2;
        }
        this.tableIndex = -1;
    }

    private Vector getTableRows(int index) {
        if (this.page.kinds[index] != -110) {
            return null;
        }
        short tileIndex;
        // The Record's items vector holds the rows; each row is a vector of {first, last} record
        // ranges.
        if ((tileIndex = this.page.rows[index]) < this.page.records.size()) {
            return ((Record) this.page.records.elementAt(tileIndex)).items;
        }
        return null;
    }

    public final void beginRow() {
        // Ignored outside a table.
        if (this.tableIndex == -1) {
            return;
        }
        this.closeBlock();

        Vector rows;
        if ((rows = this.getTableRows(this.tableIndex)) != null) {
            // Adds an empty row; cells are added by beginCell.
            rows.addElement(new Vector());
        }
    }

    public final void beginCell() {
        if (this.tableIndex == -1) {
            return;
        }
        Vector rows;
        // The cell starts at the next record; its end stays -1 until endCell.
        if ((rows = this.getTableRows(this.tableIndex)) != null && rows.size() > 0) {
            ((Vector) rows.lastElement()).addElement(new int[]{(this.page.lastIndex + 1), -1});
        }
    }

    public final void endCell() {
        if (this.tableIndex == -1) {
            return;
        }
        Vector rows;
        // The last cell of the last row ends at the current record.
        if ((rows = this.getTableRows(this.tableIndex)) != null && rows.size() > 0) {
            ((int[]) ((Vector) rows.lastElement()).lastElement())[1] = this.page.lastIndex;
        }
    }

    public final void addTextRecord(int x, int y, int width, int height, byte[] text, int color, int style, int size, int link) {
        // Appends a positioned text record with the same payload order as flowing text and flags
        // 0. A width or height of 0 is measured with the given style and size.
        try {
            if (link == -1) {
                this.appendItem(0);
            } else {
                this.writeItemRecord(4, 0);
                this.dataOut.writeInt(link);
            }
            this.dataOut.writeInt(color);
            this.dataOut.writeInt(0);
            this.dataOut.writeInt(AppBootstrap.fontHandle(style, size));
            if (this.page.textRuns == null) {
                this.page.textRuns = new Vector();
            }
            this.dataOut.writeInt(this.page.textRuns.size());
            char[] cs = AppBootstrap.bytesToChars(text);
            this.page.textRuns.addElement(cs);
            if (width == 0) {
                width = AppBootstrap.charsWidth(AppBootstrap.fontHandle(style, size), cs);
            }
            if (height == 0) {
                height = AppBootstrap.fontHeight(AppBootstrap.fontHandle(style, size));
            }

            // Placed relative to the last group record rather than at the cursor.
            this.placeBox(x, y, width, height);
            // The slot holds {0}, a single unsplit line.
            this.dataOut.writeShort(this.page.addSlot(this.page.lastIndex, new int[]{0}));
        } catch (Exception e) {
        }
    }

    public final void addRegion(int color, int x, int y, int width, int height) {
        // Positioned colored area; its color follows the placement.
        this.appendItem(11);
        this.placeBox(x, y, width, height);
        try {
            this.dataOut.writeInt(color);
        } catch (Throwable e) {
        }
    }

    public final void addGroupRecord(int x, int y, int width, int height, int flags, int id) {
        // Chains group records: the previous group's rows gets this record's index, and the id
        // maps to it.
        short prev = this.prevIndex;
        this.appendItem(14);
        this.prevIndex = this.page.lastIndex;
        this.page.addMapping(id, this.prevIndex);

        // The first group has no predecessor to link.
        if (prev != -1) {
            this.page.rows[prev] = this.prevIndex;
        }
        try {
            this.dataOut.writeByte(flags);
            this.dataOut.writeShort(id);
        } catch (Throwable e) {
        }
        // placeBox reads this record's own flag byte, flags, so it comes after the write.
        this.placeBox(x, y, width, height);
    }

    public final void addLinkRecord(int x, int y, int width, int height, int i5, int i6, int i7, byte[] events) {
        // Positioned link record with two bytes, a short and the event bytes as payload.
        this.appendItem(13);
        this.placeBox(x, y, width, height);
        try {
            this.dataOut.writeByte(i5);
            this.dataOut.writeByte(i6);
            this.dataOut.writeShort(i7);
            AppBootstrap.writeBytes(this.dataOut, events);
        } catch (Throwable e) {
        }
    }

    public final void addBoxRecord(int x, int y, int width, int height) {
        // Positioned record with no payload.
        this.appendItem(-126);
        this.placeBox(x, y, width, height);
    }

    /**
     * Places a record at a position relative to the last group record.
     */
    public final void placeBox(int x, int y, int width, int height) {
        // Positions the record at lastIndex relative to the last group record and raises the page
        // height to cover it.
        this.recordItemStart();
        short prevX = 0;
        int prevY = 0;
        // Without a group, records take zero flow size; with one, bit 0 of the group's first
        // payload byte decides.
        int zeroSize = 1;
        // Coordinates are relative to the last group record. For example, a previous record
        // at (10, 40) with x 5 and y 20 gives (15, 60).
        if (this.prevIndex != -1) {
            // A group record is placed at its own coordinates; only later records get its offset.
            if (this.page.lastIndex != this.prevIndex) {
                prevX = (this.page.elementX[this.prevIndex]);
                prevY = (this.page.elementY[this.prevIndex]);
            }
            // dataBytes is read next, so pending writes are flushed first.
            this.page.flushCache();
            zeroSize = (this.page.dataBytes[this.page.dataOffsets[this.prevIndex]] & 1) != 0 ? 1 : 0;
        }
        this.page.elementX[this.page.lastIndex] = (short) (x + prevX);
        this.page.elementY[this.page.lastIndex] = y + prevY;
        // The real size is always kept in widths and heights.
        this.page.elementWidth[this.page.lastIndex] = zeroSize != 0 ? 0 : (short) width;
        this.page.elementHeight[this.page.lastIndex] = zeroSize != 0 ? 0 : height;
        this.page.widths[this.page.lastIndex] = (short) width;
        this.page.heights[this.page.lastIndex] = height;
        if (this.page.lastIndex != this.prevIndex) {
            // The page grows to 4 below the record but never past minSpan; for example, bottom
            // 200, content 150 and the default minSpan give 204.
            this.page.setContentSize(-1, Math.min(this.minSpan, Math.max(y + prevY + height + 4, this.page.contentHeight)));
        }
    }

    public final void beginBlock() {
        // inBlock is set before the break so the break adds no row.
        this.inBlock = true;
        this.breakLine(true, false);

        // Saved values are restored by finishBlock; blocks do not nest, since a second call
        // overwrites them.
        this.savedWidth = this.maxWidth;
        this.savedLineSpacing = this.lineSpacing;
        this.savedMargin = this.margin;

        // For example, maxWidth 176 and margin 3 become width 170, line spacing 10 and margin 11.
        this.maxWidth -= this.savedMargin << 1;
        this.lineSpacing = this.maxWidth >> 4;
        this.margin += 8;

        // Content starts at the indented margin.
        this.cursorX = this.margin;
    }

    public final int addBlockRecord(int borderColor, int backgroundColor) {
        // Payload is the border color then the background color.
        this.appendItem(-125);
        try {
            this.dataOut.writeInt(borderColor);
            this.dataOut.writeInt(backgroundColor);
        } catch (Exception e) {
        }
        // Height is 10 less the spacing, matched by restoreLine and renderRange.
        this.placeItem(this.maxWidth - (this.margin << 1), 10 - this.space, false);
        // The first block saves a restart point, so relayout starts no later than it.
        this.saveLineState(this.page.lastIndex);
        // The index is what finishBlock expects as blockIndex.
        return this.page.lastIndex;
    }

    public final int addBreakElement() {
        // Record type 0x29 with three empty history slots; only its index in records is returned.
        Record record;
        (record = new Record((byte) 0x29)).history.addElement(null);
        record.history.addElement(null);
        record.history.addElement(null);
        int size = this.page.records.size();
        this.page.records.addElement(record);
        // Layer type 0 with no size set gets the size 20003.
        if (this.page.layerType == 0 && !AppBootstrap.isPresent(this.page.layerSize)) {
            this.page.layerSize = 20003;
        }
        return size;
    }

    public final int addTextElement(
        byte[] header,
        byte[] title,
        byte[] payload,
        int lines,
        int cols,
        int limit,
        int type,
        int formId,
        boolean disabled) {
        // The title is decoded; a failure leaves it null.
        String decodedTitle = null;
        try {
            decodedTitle = AppBootstrap.decodeString(title);
        } catch (Exception e) {
        }
        // No height, read-only, auto-submit or constraint values are given.
        return this.addStyledText(header, decodedTitle, payload, lines, cols, limit, type, formId, -1, false, false, disabled, 0);
    }

    public final int addStyledText(
            byte[] header,
            String title,
            byte[] payload,
            int lines,
            int cols,
            int limit,
            int type,
            int formId,
            int height,
            boolean readOnly,
            boolean autoSubmit,
            boolean uneditable,
            int constraints) {
        // Lines default to 3 for type 18, else 1, and are at most 5. limit is kept within 1 to
        // 8192 and stored big-endian in params[2..3], so 8192 becomes 0x20, 0x00.
        if (lines <= 0 && type == 18) {
            lines = 3;
        }
        if (lines <= 0) {
            lines = 1;
        }
        if (lines > 5) {
            lines = 5;
        }
        if (limit <= 0 || limit > 8192) {
            limit = 8192;
        }
        // The Record stores header, title and its bytes, payload, form id and flags; the record
        // sits on its own full-width row.
        Record record;
        (record = new Record((byte) 0x0c, (byte) type)).header = header;
        record.title = title;
        record.icon = AppBootstrap.encodeString(title);
        record.payload = payload;
        record.width = formId;
        record.height = height;
        record.readOnly = readOnly;
        record.autoSubmit = autoSubmit;
        record.uneditable = uneditable;
        // Rows and columns go in the first two params bytes.
        record.params[0] = (byte) lines;
        record.params[1] = (byte) cols;
        record.params[2] = (byte) (limit >> 8);
        record.params[3] = (byte) limit;
        // Constraints go big-endian in params from offset 4.
        AppBootstrap.putInt(record.params, 4, constraints);
        this.writeItemRecord(12, type);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        AppBootstrap.charWidth(this.defaultFont, ' ');
        int h = AppBootstrap.fontHeight(this.defaultFont);
        int maxW = this.maxWidth - (this.margin << 1);
        // Each line is the font height plus 4, plus 4 overall; three lines of height 14 give 58.
        int total = lines * (h + 4);
        total += 4;
        this.placeItem(maxW, total, false);
        return -1;
    }

    /**
     * Adds a full-width link field whose text is stored encoded in params; the form id links it to
     * a form.
     */
    private int addLinkElement(byte[] header, String title, byte[] payload, String text, int formId) {
        Record record;
        (record = new Record((byte) 0x0c, (byte) -120)).header = header;
        record.title = title;
        try {
            record.params = AppBootstrap.encodeString(text);
        } catch (Exception e) {
        }
        record.payload = payload;
        record.width = formId;
        this.writeItemRecord(12, -120);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        int maxW = this.maxWidth - (this.margin << 1);
        // An odd font height is rounded up to even before padding; height 13 gives 14, then 26.
        if ((h & 1) != 0) {
            h++;
        }
        int total = 1 * (h + 4);
        total += 8;
        this.placeItem(maxW, total, false);
        return -1;
    }

    public final int addFormElement(
            byte[] header,
            byte[] icon,
            int formId,
            boolean enabled,
            int type,
            byte[] payload,
            boolean autoSubmit,
            boolean disabled) {
        // Used when the icon bytes decode to nothing, so the record's title is never empty.
        String defaultValue = "on";
        Record record;
        (record = new Record((byte) 0x0c, (byte) type)).header = header;
        try {
            record.title = AppBootstrap.decodeString(icon);
        } catch (Exception e) {
        }
        if (AppBootstrap.isEmpty(record.title)) {
            record.title = defaultValue;
        }
        record.icon = icon;
        record.payload = payload;
        record.width = formId;
        // checked and defaultChecked start equal, so the control can be reset.
        record.checked = enabled;
        record.defaultChecked = enabled;
        record.autoSubmit = autoSubmit;
        record.disabled = disabled;
        this.writeItemRecord(12, type);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        // Check controls take a fixed 18 by 18 box.
        this.placeItem(18, 18, false);
        return -1;
    }

    /**
     * Stores a type 7 Record with header, value and form id; nothing is placed.
     */
    public final int addHiddenElement(byte[] header, byte[] icon, int formId, byte[] payload) {
        Record record;
        (record = new Record((byte) 0x0c, (byte) 7)).header = header;
        record.payload = payload;
        record.icon = icon;
        record.width = formId;
        try {
            record.title = AppBootstrap.decodeString(icon);
        } catch (Exception e) {
        }
        // Hidden inputs are only stored, not placed; the caller gets the record index.
        int size = this.page.records.size();
        this.page.records.addElement(record);
        return size;
    }

    public final int addButtonElement(byte[] header, byte[] title, byte[] url, int formId, int type, byte[] flags, byte[] payload) {
        // No font or box color.
        return addButtonElementFull(header, title, url, formId, type, flags, payload, -1, -1);
    }

    public final int addButtonElementFull(
        byte[] header,
        byte[] titleBytes,
        byte[] urlBytes,
        int formId,
        int type,
        byte[] flags,
        byte[] payload,
        int fontColor,
        int boxColor) {
        Record record;
        (record = new Record((byte) 0x0c, (byte) type)).header = header;
        try {
            record.title = AppBootstrap.decodeString(titleBytes);
        } catch (Exception e) {
        }
        try {
            record.url = AppBootstrap.decodeString(urlBytes);
        } catch (Exception e) {
        }

        // without a label the title is shown, else a default caption
        String label;
        // The label is the decoded URL bytes, then the title, then a default by type: type 4 or 28
        // use dialog message 0, type 5 message 1. With suppress at 1 no fallback applies.
        if (AppBootstrap.isEmpty(label = record.url) && this.suppress != 1) {
            label = record.title;
        }
        if (AppBootstrap.isEmpty(label) && this.suppress != 1) {
            if (type != 4 && type != 28) {
                if (type == 5) {
                    label = record.url = WebClient.dialogMessages[1];
                }
            } else {
                label = record.url = WebClient.dialogMessages[0];
            }
        }
        record.payload = payload;
        // Bit 0x02 of the first flag byte disables the button.
        if (flags != null && flags.length > 0) {
            record.disabled = (flags[0] & 0x02) != 0;
        }
        record.width = formId;
        record.icon = AppBootstrap.encodeString(record.title);

        // Width is the label width plus 30 up to a full line, and height the font height plus 6.
        int w = AppBootstrap.stringWidth(this.defaultFont, label);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 6;
        w += 30;
        int maxW = this.maxWidth - (this.margin << 1);
        if (w > maxW) {
            w = maxW;
        }
        this.writeItemRecord(12, type);
        // The record index is returned, unlike most form adds.
        short index = this.page.lastIndex;
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(w, h, false);
        try {
            // Trailing data is 0 for no extras. Otherwise it is 1, then for each of fontColor and boxColor
            // a presence byte and the int when not -1.
            if (fontColor == -1 && boxColor == -1) {
                this.dataOut.writeByte(0);
            } else {
                this.dataOut.writeByte(1);
                if (fontColor == -1) {
                    this.dataOut.writeByte(0);
                } else {
                    this.dataOut.writeByte(1);
                    this.dataOut.writeInt(fontColor);
                }
                if (boxColor == -1) {
                    this.dataOut.writeByte(0);
                } else {
                    this.dataOut.writeByte(1);
                    this.dataOut.writeInt(boxColor);
                }
            }
        } catch (Exception e) {
        }
        return index;
    }

    public final int addRefElement(byte[] header, int formId, byte[] payload, byte[] titleBytes, byte type) {
        // The record is placed before its Record is built; rows then links it.
        this.writeItemRecord(12, type);
        this.placeItem(this.maxWidth - (this.margin << 1), AppBootstrap.fontHeight(this.defaultFont) + 8, false);
        Record record;
        (record = new Record((byte) 0x0c, type)).header = header;
        try {
            // Type -121 takes the decoded title and type 62 a dialog message; others keep no
            // title.
            if (type == -121) {
                record.title = AppBootstrap.decodeString(titleBytes);
            } else if (type == 62) {
                record.title = WebClient.dialogMessages[107];
            }
        } catch (Exception e) {
        }
        record.payload = payload;
        record.width = formId;
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        // Returns the Record's index in records.
        int size = this.page.records.size();
        this.page.records.addElement(record);
        return size;
    }

    /**
     * Like addScaledPicture for a form image input: subKind 8, a name index, alt bytes and a flag
     * byte 0, then a Record linked through rows. Returns the record index or -1.
     */
    public final int addImageInputElement(
            int formId,
            byte[] header,
            byte[] payload,
            byte[] name,
            byte[] alt,
            int w,
            int h,
            boolean wrap) {
        short index = -1;
        if (name == null || name.length == 0) {
            return -1;
        }
        boolean valid = true;
        if (w < 0 || h < 0) {
            valid = false;
        }
        if (!valid) {
            w = Math.abs(w);
            h = Math.abs(h);
        }
        try {
            this.writeItemRecord(12, 8);

            // Unknown sizes save a restart point here whatever suppress holds.
            if ((!valid || (w == 0 && h == 0)) && this.page.relayoutStart == -1) {
                this.saveLineState(this.page.lastIndex);
            }

            if (wrap) {
                this.page.elementFlags[this.page.lastIndex] = (short) AppBootstrap.setFlag(this.page.elementFlags[this.page.lastIndex], 2);
            }

            index = this.page.lastIndex;

            this.placeItem(w, h, wrap);

            int size = this.page.imageNames.size();
            this.dataOut.writeInt(size);

            this.page.addImageElement(this.page.lastIndex);
            this.page.imageNames.addElement(AppBootstrap.decodeString(name));
            AppBootstrap.writeBytes(this.dataOut, alt);
            this.dataOut.writeByte(0);

            Record record;
            (record = new Record((byte) 0x0c, (byte) 8)).header = header;
            record.payload = payload;
            record.width = formId;
            this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
            this.page.records.addElement(record);
        } catch (Exception e) {
        }
        return index;
    }

    public static final Object[] packEntry(String label, String value, boolean selected) {
        Object[] entry = null;
        try {
            // Option triple: label, encoded value and selected flag. addSelectElement reads [2] and
            // addSelectListElement reads [1].
            entry = new Object[]{label, AppBootstrap.encodeString(value), new Boolean(selected)};
        } catch (Exception e) {
        }
        // Null when building the triple fails.
        return entry;
    }

    /**
     * Adds a drop-down with initial and default selections, sized from w.
     */
    public final int addSelectElement(
        byte[] header,
        byte[] payload,
        boolean multiple,
        boolean autoSubmit,
        int formId,
        byte defaultValue,
        Vector items,
        int w) {
        Record record;
        (record = new Record((byte) 0x0c, (byte) 0x0e)).header = header;
        record.payload = payload;
        record.params[0] = multiple ? (byte) 1 : (byte) 0;
        record.autoSubmit = autoSubmit;
        record.width = formId;
        record.height = -1;
        // The caller's vector is trimmed and stored by reference.
        items.trimToSize();
        record.items = items;
        // For a single choice, -1 becomes the first option and the last option marked selected
        // wins.
        if (!multiple) {
            if (defaultValue == -1 && items.size() > 0) {
                defaultValue = 0;
            }
            for (int idx = 0; idx < items.size(); idx++) {
                if (((Boolean) ((Object[]) items.elementAt(idx))[2]).booleanValue()) {
                    defaultValue = (byte) idx;
                }
            }
            record.selection = new byte[]{defaultValue};
        } else {
            // Multiple choice keeps one byte per option, 1 for selected.
            record.selection = new byte[items.size()];
            for (int idx = 0; idx < record.selection.length; idx++) {
                if (((Boolean) ((Object[]) record.items.elementAt(idx))[2]).booleanValue()) {
                    record.selection[idx] = 1;
                }
            }
        }
        // defaultSelection is a copy of the initial selection.
        record.defaultSelection = new byte[record.selection.length];
        System.arraycopy(record.selection, 0, record.defaultSelection, 0, record.defaultSelection.length);
        int maxW = this.maxWidth - (this.margin << 1);
        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 4;
        // Width is w plus 30, at most a full line and at least 60; w 10 gives 60.
        w += 20;
        w += 10;
        if (w > maxW) {
            w = maxW;
        }
        if (w < 60) {
            w = 60;
        }
        this.writeItemRecord(12, 0xE);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(w, h, false);
        return -1;
    }

    /**
     * Adds a selection list.
     *
     * @param selectedValue value of the option to preselect
     * @param multiple whether several options can be selected
     */
    public final int addSelectListElement(
        byte[] header, byte[] selectedValue, boolean multiple, int formId, int height, byte defaultValue, Vector items, int w) {
        // Preselects the first option whose value bytes equal selectedValue; without a match,
        // multiple choice selects none and single choice keeps defaultValue.
        int maxW;
        Record record;
        (record = new Record((byte) 0x0c, (byte) 0x0e)).header = header;
        record.params[0] = multiple ? (byte) 1 : (byte) 0;
        record.width = formId;
        record.height = height;

        items.trimToSize();
        record.items = items;
        if (multiple) {
            record.selection = new byte[items.size()];
        } else {
            record.selection = new byte[]{defaultValue};
        }
        try {
            int found = -1;
            for (int idx = 0; idx < record.items.size(); idx++) {
                if (AppBootstrap.bytesEqual((byte[]) ((Object[]) record.items.elementAt(idx))[1], selectedValue)) {
                    found = idx;
                    break;
                }
            }
            if (found != -1) {
                if (multiple) {
                    record.selection[found] = 1;
                } else {
                    record.selection[0] = (byte) found;
                }
            }
        } catch (Exception e) {
        }

        // defaultSelection is the same array as selection, so a change to one shows in the other.
        record.defaultSelection = record.selection;

        maxW = this.maxWidth - (this.margin << 1);

        int h = AppBootstrap.fontHeight(this.defaultFont);
        h += 4;
        // Same sizing as addSelectElement.
        w += 20;
        w += 10;

        if (w > maxW) {
            w = maxW;
        }
        if (w < 60) {
            w = 60;
        }

        this.writeItemRecord(12, 0xE);
        this.page.rows[this.page.lastIndex] = (short) this.page.records.size();
        this.page.records.addElement(record);
        this.placeItem(w, h, false);
        return -1;
    }

    /**
     * Stores a loaded image for every record that refers to it by name.
     *
     * @param name the image name
     * @param image the decoded image, or null when data is given
     */
    public final void addImageData(String name, Image image, byte[] data, int width, int height) {
        // Stores a loaded image and sets the size of records waiting for it; errors are swallowed.
        try {
            // A favicon becomes the page picture, decoded from data when no image is given, and
            // counts one expected image less, never below 0.
            if (AppBootstrap.hasText(name) && name.startsWith("ext:favicon")) {
                this.page.picture = image;
                if (this.page.picture == null) {
                    this.page.picture = Image.createImage(data, 0, data.length);
                }
                this.page.expectedImages = (short) Math.max(0, this.page.expectedImages - 1);
                return;
            }
            int size = this.page.imageNames.size();
            for (int idx = 0; idx < size; idx++) {
                String storedName;
                // Names of the form "id:key:value" are renamed to value when the key matches;
                // "id:k1:a.png" with name k1 becomes "a.png".
                if ((storedName = (String) this.page.imageNames.elementAt(idx)).startsWith("id:")) {
                    String keyAndValue = storedName.substring(3);
                    String value = keyAndValue.substring(keyAndValue.indexOf(":") + 1);
                    if (name.equals(keyAndValue.substring(0, keyAndValue.indexOf(":")))) {
                        this.page.imageNames.setElementAt(value, idx);
                        this.page.imageIndexes[idx] = (short) this.page.imageCache.size();
                    }
                    continue;
                }
                if (!name.equals(storedName)) {
                    continue;
                }
                // The index points at the cache slot about to be added below.
                this.page.imageIndexes[idx] = (short) this.page.imageCache.size();
                short element = this.page.imageElements[idx];
                // The waiting record takes the image's real size, which relayout uses.
                this.page.widths[element] = (short) width;
                this.page.heights[element] = (short) height;
                // The scan stops early when expectedImages equals imageCount.
                if (this.page.expectedImages == this.page.imageCount) {
                    break;
                }
            }
            // The cache keeps the image, or null when raw data is given; images gets the data, so
            // both vectors grow by one and stay in step.
            if (data == null) {
                this.page.imageCache.addElement(image);
            } else {
                this.page.imageCache.addElement(null);
            }
            this.page.images.addElement(data);
        } catch (Exception e) {
        }
    }

    public final void addImage(String name, Image image) {
        // A null image gives size 0 by 0.
        this.addImageData(name, image, null, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
    }

    public final int addForm(byte[] action, byte[] enctype, byte[] charset, byte post, byte b2) {
        // Mode byte 1.
        return this.addFormWithMode(action, enctype, charset, post, b2, (byte) 1);
    }

    public final int addFormWithMode(byte[] action, byte[] enctype, byte[] charset, byte post, byte b2, byte b3) {
        Record record;
        // Form records are only stored in records; their index is returned for the fields that
        // refer to them.
        fillForm(record = new Record((byte) 3), action, enctype, charset, post, b2, b3);
        int size = this.page.records.size();
        this.page.records.addElement(record);
        return size;
    }

    public static void fillForm(
        Record record,
        byte[] action,
        byte[] enctype,
        byte[] charset,
        byte post,
        byte b2,
        byte b3) {
        // Action, encoding type and charset replace any earlier history entries, in that order.
        record.history.removeAllElements();
        record.history.addElement(action);
        record.history.addElement(enctype);
        record.history.addElement(charset);
        // The three flag bytes go in params 0 to 2.
        record.params[0] = post;
        record.params[1] = b2;
        record.params[2] = b3;
    }

    /**
     * Adds a horizontal rule of the given height and color.
     */
    public final void addSpacer(int spacerHeight, int strokeStyle, int spacerColor) {
        // Payload is height, stroke style and color; the line is closed after the rule.
        this.appendItem(27);
        // A rule spans the full visible width and adds no line spacing below it.
        this.placeItem(this.page.visibleWidth, spacerHeight, false);
        if (!this.isItemHidden()) {
            this.cursorY -= this.space;
        }
        try {
            this.dataOut.writeInt(spacerHeight);
            this.dataOut.writeInt(strokeStyle);
            this.dataOut.writeInt(spacerColor);
        } catch (Exception e) {
        }
        this.closeBlock();
    }

    public final void addBreakMarker() {
        // A one-pixel gray rule.
        this.addSpacer(1, 0, 0x696969);
    }

    public final void pushTag(int colorValue, boolean record) {
        try {
            // Every push adds an entry, even for color 0, so each pushTag needs a popTag.
            this.colorStack.push(new Integer(colorValue));
            int changes;
            // Color 0 leaves the current color unchanged, except on layer type 1 where any value
            // applies.
            if ((changes = this.page.layerType == 1 || colorValue != 0 ? 1 : 0) != 0) {
                this.color = colorValue;
            }
            // With record, the next record gets flag 16 and {record, color} is registered, so relayout
            // pushes the color again.
            if (record) {
                // The next record's index is used because the tag applies to the record added
                // after it.
                int idx = this.page.lastIndex + 1;
                TileMap page = this.page;
                page.elementFlags[idx] = (short) AppBootstrap.setFlag(page.elementFlags[idx], 16);
                this.page.entries.addElement(new int[]{this.page.lastIndex + 1, colorValue});
            }
            // A color change ends the line, so each row holds one color.
            if (changes != 0) {
                this.breakLine(false, false);
                this.recordColor();
            }
        } catch (Exception e) {
        }
    }

    public final void popTag(boolean record) {
        // Pops one color and makes the top non-zero color current; a failure falls back to the
        // base color.
        int popped = 0;
        try {
            if (!this.colorStack.empty()) {
                popped = ((Integer) this.colorStack.pop()).intValue();
            }
            this.color = this.currentColor();
        } catch (Exception e) {
            this.color = this.page.baseColor;
        }

        int changes = this.page.layerType == 1 || popped != 0 ? 1 : 0;
        if (record) {
            TileMap page = this.page;
            int idx = page.lastIndex + 1;
            // A tag pushed and popped with no record in between cancels out: its entry is removed
            // and no pop is counted.
            if (!page.entries.isEmpty() && ((int[]) page.entries.elementAt(page.entries.size() - 1))[0] == idx) {
                page.entries.removeElementAt(page.entries.size() - 1);
            } else {
                // Pops are counted on the last record, or record 0 before any record exists.
                short last;
                if ((last = this.page.lastIndex) < 0) {
                    last = 0;
                }
                // the high four bits count the tags closed at this record
                if (AppBootstrap.hasFlag(this.page.elementFlags[last], 32)) {
                    // The count sits in the top four bits; a second pop on a record turns 0x1000
                    // into 0x2000.
                    int count = (this.page.elementFlags[last] & 0xF000) >>> 12;
                    count++;
                    this.page.elementFlags[last] = (short) (this.page.elementFlags[last] & 0x0FFF | count << 12);
                } else {
                    this.page.elementFlags[last] = (short) AppBootstrap.setFlag(this.page.elementFlags[last], 32);
                    this.page.elementFlags[last] |= 0x1000;
                }
            }
        }
        // As in pushTag, a change breaks the line and recolors the new row.
        if (changes != 0) {
            this.breakLine(false, false);
            this.recordColor();
        }
    }

    private int currentColor() {
        // Searches from the top, skipping placeholder zeros; with none left the base color is
        // returned.
        for (int idx = this.colorStack.size() - 1; idx >= 0; idx--) {
            int value;
            if ((value = ((Integer) this.colorStack.elementAt(idx)).intValue()) != 0) {
                return value;
            }
        }
        return this.page.baseColor;
    }

    public final void closeBlock() {
        // Ends the line if anything is on it, then marks the last record so relayout and table
        // sizing break after it too.
        this.breakLine(false, false);
        if (this.page != null && this.page.lastIndex >= 0) {
            this.page.elementFlags[this.page.lastIndex] = (short) AppBootstrap.setFlag(this.page.elementFlags[this.page.lastIndex], 4);
        }
    }

    private void saveLineState(short start) {
        // Only the first call saves, so relayout starts from the earliest record of unknown size.
        if (this.page.relayoutStart == -1) {
            this.page.relayoutStart = start;
            if (savedColorStack == null) {
                this.savedColorStack = new Stack();
            } else {
                this.savedColorStack.removeAllElements();
            }
            copyStack(this.colorStack, this.savedColorStack);
        }
    }

    private static void copyStack(Stack from, Stack to) {
        // Pushes from bottom to top, so the copy keeps the original order and shares its Integer
        // elements.
        int size = from.size();
        for (int index = 0; index < size; index++) {
            to.push(from.elementAt(index));
        }
    }

    public static String Handler1(byte[] encoded) {
        // Each byte becomes the key byte at the same position, modulo the key length, plus the
        // byte less 97; the array is changed in place.
        byte[] key = "KEY_PLACEHOLDER".getBytes();
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte) (key[i % key.length] + encoded[i] - 97);
        }
        return new String(encoded);
    }

    public static String appendDecoded(String text) {
        // A new array is built on every call, so the in-place change in Handler1 never affects a
        // later call.
        byte[] bytes = new byte[]{(byte) 0x20, (byte) 0x2F, (byte) 0x40, (byte) 0x4E, (byte) 0x6E, (byte) 0x52, (byte) 0x58, (byte) 0x54, (byte) 0x5A, (byte) 0x55, (byte) 0x3C, (byte) 0x25, (byte) 0x4D, (byte) 0x62, (byte) 0x5C, (byte) 0x2B};
        return new StringBuffer().append(text).append(Handler1(bytes)).toString();
    }

    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets any Throwable leave without a throws clause; the method never
        // returns normally.
        throw (T) thrown;
    }
}
