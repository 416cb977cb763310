import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Board host = null;
    Cursor currentPane = null;
    DragHandler parent = null;
    DragHandler childPanel = null;
    private Anchor currentSprite = null;
    Cursor lastPage = null;
    Vector items;
    private Hashtable cache = new Hashtable();
    Cursor2 closeHandler = null;
    private byte mode = 0;
    byte itemCount = 0;
    String label = null;
    int baseIndex = 0;
    private int scale = 1;
    private Image background = null;
    private byte direction = 0;
    private boolean frozen = false;
    private int pressX = 0;
    private int lastY = 0;
    private byte gestureState;
    private int anchor2 = 0;
    private int cursorPos = 0;
    private byte highlight = 0;

    public byte activeMode = 0;
    private TileMap activeItem = null;
    private Anchor activeSprite = null;

    public final void paintStatusBar(Painter painter) {
        int left = 4;
        int width = Board.screenWidth - left * 2;
        painter.setFontSize(this.host.statusFontSize);
        int barHeight = AppBootstrap.fontHeight(AppBootstrap.fontForSize(painter.getFontSize())) + 4;
        int top;
        // centre the bar within the status area
        if ((top = Board.statusBarBounds[0]
                + (Board.statusBarBounds[1] - Board.statusBarBounds[0] - barHeight) / 2) + barHeight < Board.statusBarBounds[1]
                        - 2) {
            top += (Board.statusBarBounds[1] - Board.statusBarBounds[0] - barHeight) % 2;
        }
        // Layout mode 2 draws an overlay bar at the bottom of the content area, only while
        // capturing with activeMode 0. Otherwise nothing is drawn.
        if (this.host.layoutMode == 2) {
            if (!this.isCapturing() || this.activeMode != 0) {
                return;
            }
            left = 0;
            top = Board.contentTop + Board.contentHeight - barHeight;
            width = Board.screenWidth;
            painter.graphics.setClip(0, top, width, barHeight);
            painter.setColor(this.host.palette[38]);
            painter.graphics.fillRect(0, top, width, barHeight);
        }
        painter.graphics.setClip(left, top, width, barHeight);
        painter.save();
        painter.setColor(this.host.palette[7]);
        String text = null;
        int barWidth = width;
        final long currentTimeMillis = System.currentTimeMillis();
        if (!this.isSingleMode()) {
            // refresh the cached clock text at most once a minute
            if (currentTimeMillis - AppBootstrap.lastClockUpdate > 60000L) {
                AppBootstrap.lastClockUpdate = currentTimeMillis;
                AppBootstrap.clockText = AppBootstrap.formatClock();
            }
            painter.setColor(this.host.palette[114]);
            painter.drawText(AppBootstrap.clockText, left + 2, top + 2, width - 2, barHeight - 2, 2, 2,
                    false);
        }
        final String labelText = this.getLabelText(-1);
        if (!Board.compactStatus || Board.isLandscape()) {
            text = this.getLabelText(1);
        }
        if (this.activeMode != 1 && this.isSingleMode()) {
            if (AppBootstrap.hasText(this.label)) {
                text = this.label;
            }
            if (AppBootstrap.isEmpty(text)) {
                text = WebClient.loadingMessages[12];
            }
            text += (this.closeHandler != null && this.closeHandler.isBusy())
                    ? new String(this.host.busyIndicator())
                    : "";
        }
        // In single mode the right-aligned label reserves its width plus 9 pixels, so the progress
        // frame ends before it.
        if (labelText != null && this.isSingleMode()) {
            barWidth -= AppBootstrap.textWidth(AppBootstrap.fontForSize(painter.getFontSize()), labelText) + 9;
        }
        final int frameHeight = barHeight + 2;
        if (this.isSingleMode() && this.activeMode != 1) {
            painter.saveClip();
            Image frame;
            // The frame and fill images are cached in imageCache slots 7 and 4, and rebuilt only
            // when their size changes.
            if (this.host.imageCache[7] != null
                    && this.host.imageCache[7].getHeight() == frameHeight
                    && this.host.imageCache[7].getWidth() == barWidth) {
                frame = this.host.imageCache[7];
            } else {
                frame = this.host.imageCache[7] = Image.createImage(barWidth, frameHeight);
                new Painter(frame.getGraphics()).fillGradient(new int[] { this.host.palette[127] }, 0, 0, barWidth,
                        frameHeight + 2, false);
            }
            Image fill;
            if (this.host.imageCache[4] != null
                    && this.host.imageCache[4].getHeight() == barHeight
                    && this.host.imageCache[4].getWidth() == barWidth) {
                fill = this.host.imageCache[4];
            } else {
                this.host.imageCache[4] = null;
                fill = this.host.imageCache[4] = Image.createImage(barWidth, barHeight);
                new Painter(fill.getGraphics()).fillGradient(new int[] { this.host.palette[126] }, 0, 0, barWidth,
                        frameHeight - 2, false);
            }
            painter.graphics.setClip(left, top, barWidth, barHeight);
            painter.graphics.drawImage(frame, left, top, 20);
            // progress fill proportional to baseIndex / scale
            painter.graphics.setClip(left + 2, top + 2, barWidth * this.baseIndex / this.scale - 4, barHeight - 4);
            painter.graphics.drawImage(fill, left + 2, top + 2, 20);
            painter.graphics.setColor(this.host.palette[128]);
            painter.graphics.setClip(left, top, barWidth, barHeight);
            painter.graphics.drawRect(left, top, barWidth - 1, barHeight - 1);
            if (text != null) {
                painter.setColor(this.host.palette[125]);
                painter.drawText(text, left + 6, top, barWidth - 8, barHeight, 1, 2, false);
            }
            painter.restoreClip();
        } else if (text != null) {
            int textWidth = width - 2;
            if (labelText != null) {
                textWidth -= AppBootstrap.textWidth(AppBootstrap.fontForSize(painter.getFontSize()), labelText);
            }
            painter.setColor(this.host.palette[7]);
            painter.drawText(text, left + 3, top, textWidth, barHeight, 1, 2, false);
        }
        if (labelText != null) {
            painter.setColor(this.host.palette[7]);
            painter.drawText(labelText, left, top, width - 2, barHeight, 3, 2, false);
        }
        painter.restore();
    }

    public final void refreshIfVisible() {
        if (this.isCapturing()) {
            // Flag 8 is used when capturing and 30 for a full repaint; the flags are OR-ed into
            // the host's pending set.
            requestRepaint(8);
        }
    }

    public final void requestFullRepaint() {
        requestRepaint(30);
    }

    /**
     * Only the handler the host reports as active may add repaint flags. Requests from others are
     * dropped.
     */
    public final void requestRepaint(final int flags) {
        if (this.host == null || this.host.getActiveHandler() != this) {
            return;
        }
        this.host.repaintFlags |= flags;
        this.host.scheduleRepaint();
    }

    public final void flushRepaints() {
        if (this.host != null) {
            this.host.serviceRepaints();
        }
    }

    public final void repaintIfCurrent() {
        if (this.host == null) {
            return;
        }
        if (this.host.getActiveHandler() == this) {
            requestRepaint(2);
        }
    }

    public final void paintActiveItem(final Painter painter) {
        if (this.activeMode != 1 || this.activeItem == null) {
            return;
        }
        final TileMap activeItem = this.activeItem;
        final int titleHeight = Board.popupBodyTop - Board.popupTop;
        final int bodyHeight = Board.popupHeight - titleHeight;
        painter.graphics.setClip(0, Board.popupTop, Board.popupWidth, Board.popupHeight);
        // The popup jumps straight to targetScrollY with no animation.
        activeItem.scrollY = activeItem.targetScrollY;
        painter.translate(0, -activeItem.scrollY + Board.popupBodyTop);
        this.paintItemBody(painter, activeItem, activeItem.scrollX, activeItem.scrollY, Board.popupWidth, bodyHeight,
                null, true, true);
        final String name = activeItem.getName();
        final String title = (name == null) ? WebClient.dialogMessages[32] : name;
        this.host.drawHeader(painter, Board.popupWidth, titleHeight, 0, Board.popupTop);
        painter.setColor(this.host.palette[6]);
        painter.setFont(AppBootstrap.fontForStyle(this.host.titleFontSize));
        painter.drawText(title, 4, Board.popupTop, Board.popupWidth - 4, titleHeight, 1, 2, false);
        if (activeItem.contentHeight > Board.popupHeight) {
            // scroll position marker on the right edge
            final int visibleHeight = Board.popupHeight - titleHeight;
            // Offset of the marker is scrollY scaled to the visible height. This runs only when
            // content exceeds popupHeight, so the divisor stays positive.
            final int markerOffset = activeItem.scrollY * visibleHeight / (activeItem.contentHeight - visibleHeight);
            painter.setColor(6908265);
            final int markerX = 0 + Board.popupWidth - 2;
            final int markerY = Board.popupBodyTop + markerOffset;
            painter.graphics.fillTriangle(markerX - 2, markerY, markerX + 1, markerY + 3, markerX + 1, markerY - 3);
        }
    }

    public final void paintSelectedItem(final Painter painter) {
        TileMap item;
        if ((item = this.getSelectedItem()) == null) {
            return;
        }
        if (!item.hasTabs()) {
            return;
        }
        painter.save();
        painter.saveClip();
        // Tab strip failures are swallowed, and the finally block still restores clip and painter
        // state.
        try {
            this.drawTabStrip(painter, item, 0, Board.contentTop, Board.screenWidth, Board.tabBarHeight + 2);
        } catch (Exception ex) {
        } finally {
            painter.restoreClip();
            painter.restore();
        }
    }

    private final void drawTabStrip(final Painter painter, final TileMap tileMap, int x,
            int y, final int width, final int height) {
        final int[] bottomTabImages = { 73, 54, 73, 73, 106 };
        final int[] centredTabImages = { 53, 53, 53, 53, 105 };
        final int[] topEdgeImages = { 55, 56, 57, 58, 107 };
        final int[] bottomEdgeImages = { 59, 60, 61, 62, 104 };
        // The themed strip tile is cached in imageCache[9] and rebuilt only on a height change.
        // The image tables and the switch are indexed by themeIndex 0 to 4.
        if (this.host.imageCache[9] == null || this.host.imageCache[9].getHeight() != height) {
            int[] gradient = null;
            int[] bottomLines = null;
            switch (this.host.themeIndex) {
            case 0: {
                gradient = new int[] { 0 };
                break;
            }
            case 1: {
                gradient = new int[] { 15083096 };
                break;
            }
            case 2: {
                gradient = new int[] { 813483, 746918, 614561, 547226, 414611, 347275, 214404, 147582, 80761,
                                80761 };
                bottomLines = new int[] { 1009090, 13678 };
                break;
            }
            case 3: {
                gradient = new int[] { 592911, 527117, 461324, 395273, 329480, 263430, 197637, 131587, 65794 };
                break;
            }
            case 4: {
                gradient = new int[] { 11337728 };
                bottomLines = new int[] { 11805732, 9505033 };
                break;
            }
            default:
                break;
            }
            final Image topEdge = this.host.loadImage(topEdgeImages[this.host.themeIndex]);
            final Image bottomEdge = this.host.loadImage(bottomEdgeImages[this.host.themeIndex]);
            final int tileWidth = Math.max(topEdge.getWidth(), bottomEdge.getWidth());
            final Image tile = Image.createImage(tileWidth, height);
            final Painter tilePainter = new Painter(tile.getGraphics());
            tilePainter.fillGradient(gradient, 0, 0, tileWidth, height, false);
            if (bottomLines != null) {
                for (int line = 0; line < bottomLines.length; ++line) {
                    tilePainter.setColor(bottomLines[line]);
                    tilePainter.drawLine(0, height - bottomLines.length + line, tileWidth,
                            height - bottomLines.length + line);
                }
            }
            if (topEdge != null) {
                final int edgeWidth = topEdge.getWidth();
                for (int edgeX = 0; edgeX < tileWidth; edgeX += edgeWidth) {
                    tilePainter.drawImage(topEdge, edgeX, 0, 20);
                }
            }
            if (bottomEdge != null) {
                final int edgeHeight = bottomEdge.getHeight();
                // The bottom edge repeats at the top edge's width, matching the tile width.
                final int edgeWidth = topEdge.getWidth();
                for (int edgeX = 0; edgeX < tileWidth; edgeX += edgeWidth) {
                    tilePainter.drawImage(bottomEdge, edgeX, height - edgeHeight, 20);
                }
            }
            this.host.imageCache[9] = tile;
        }
        if (this.host.imageCache[9] != null) {
            final int tileWidth = this.host.imageCache[9].getWidth();
            for (int tileX = 0; tileX < width; tileX += tileWidth) {
                painter.graphics.drawImage(this.host.imageCache[9], tileX, y, 20);
            }
        }
        final int iconTop = y + 2;
        final int available = width - 12 - 12;
        final int iconAreaHeight = height - 3;
        // Five cells share the width left after the 12-pixel arrow margins, and the middle cell
        // takes the remainder. For a width of 240: 216 / 5 = 43, and the middle cell is 44.
        final int cellWidth = available / 5;
        final int middleCellWidth = cellWidth + available % 5;
        final Image tabImage = this.host.loadImage((tileMap.tabPosition == 1)
                ? bottomTabImages[this.host.themeIndex]
                : centredTabImages[this.host.themeIndex]);
        if (tabImage != null) {
            final int tabImageWidth = tabImage.getWidth();
            final int tabImageHeight = tabImage.getHeight();
            if (tileMap.tabs != null) {
                final int tabCount = tileMap.tabs.size();
                int cellX = 12;
                int tab = tileMap.firstVisibleTab;
                for (int cell = 0; cell < 5; ++cell) {
                    final int currentCellWidth = (2 == cell) ? middleCellWidth : cellWidth;
                    final int tabWidth = Math.min(tabImageWidth, currentCellWidth);
                    final int tabX = cellX + (currentCellWidth - tabWidth >> 1);
                    if (tileMap.selectedTab == tab) {
                        final int tabY = (tileMap.tabPosition == 1) ? (y + height - tabImageHeight - 1)
                                : (y + (height - tabImageHeight >> 1));
                        painter.saveClip();
                        // The tab image is split into two clipped halves so it stretches to
                        // tabWidth without scaling: the left half is anchored left and the right
                        // half is anchored right (anchor 24).
                        if (Board.hasTabImages()) {
                            // left half from the image's left edge, right half from its right edge
                            painter.graphics.setClip(tabX, y, tabWidth >> 1, height);
                            painter.graphics.drawImage(tabImage, tabX, tabY, 20);
                            painter.graphics.setClip(tabX + (tabWidth >> 1), y, tabWidth + 1 >> 1, height);
                            painter.graphics.drawImage(tabImage, tabX + tabWidth - 1, tabY, 24);
                        } else {
                            painter.graphics.setClip(tabX, y + 1, tabWidth, height - 2);
                            painter.graphics.setColor((tileMap.tabPosition == 1) ? this.host.palette[136]
                                    : this.host.palette[135]);
                            painter.graphics.fillRect(tabX, y, tabWidth, height);
                            painter.graphics.setColor(this.host.palette[133]);
                            painter.graphics.drawLine(tabX, y, tabX, y + height - 1);
                            painter.graphics.drawLine(tabX + tabWidth - 1, y, tabX + tabWidth - 1, y + height - 1);
                            painter.graphics.setColor(this.host.palette[134]);
                            painter.graphics.drawLine(tabX + 1, y, tabX + 1, y + height - 1);
                            painter.graphics.drawLine(tabX + tabWidth - 2, y, tabX + tabWidth - 2, y + height - 1);
                        }
                        painter.restoreClip();
                    }
                    if (tab < tabCount) {
                        final Object[] entry = (Object[]) tileMap.tabs.elementAt(tab);
                        final String key = (String) entry[0];
                        Image icon;
                        // An iconOverrides entry for the tab key replaces the icon stored in the
                        // tab entry.
                        if (this.host.iconOverrides != null && this.host.iconOverrides.containsKey(key)) {
                            icon = (Image) this.host.iconOverrides.get(key);
                        } else {
                            icon = (Image) entry[1];
                        }
                        if (icon != null) {
                            final int iconY = iconTop + (Math.max(iconAreaHeight - icon.getHeight(), 0) >> 1);
                            final int iconX = cellX + (Math.max(currentCellWidth - icon.getWidth(), 0) >> 1);
                            painter.graphics.drawImage(icon, iconX, iconY, 20);
                        }
                    }
                    cellX += (2 == cell) ? middleCellWidth : cellWidth;
                    // next tab: odd indices count down to 1, then even indices count up from 0
                    tab = ((tab & 0x1) == 0x1 && tab != 1) ? (tab - 2) : ((tab == 1) ? 0 : (tab + 2));
                }
            }
            painter.setColor(this.host.palette[21]);
            final int arrowY = y + (height >> 1);
            final int rightArrowX = width + 0 - 4;
            painter.graphics.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
            painter.graphics.fillTriangle(rightArrowX, arrowY, rightArrowX - 4, arrowY - 4, rightArrowX - 4, arrowY + 4);
        }
    }

    public final boolean paintWithSlide(final Painter painter) {
        final TileMap tileMap;
        if ((tileMap = this.getSelectedItem()) == null) {
            return true;
        }
        final DragHandler dragHandler = this;
        final TileMap resolveItem;
        if ((resolveItem = resolveItem(this.getSelectedItem())) == null) {
            return true;
        }
        int[] previousScroll = null;
        final boolean buffered = AppBootstrap.bufferingMode == 3 || AppBootstrap.bufferingMode == 0;
        final boolean singleBuffer = !Board.prefersDoubleBuffer() && !Board.prefersBackBuffer();
        final boolean nested = tileMap != resolveItem;
        // Layout state 1 means bounds need setting. A horizontal scroll bar takes scrollBarSize
        // from the view height.
        if (tileMap.getLayoutState() == 1) {
            tileMap.setBounds(0, Board.contentTop, Board.screenWidth, Board.contentHeight);
            tileMap.setViewSize((this == this.host.mainHandler) ? Board.screenWidth : Board.contentWidth,
                    Board.contentHeight);
            if (tileMap.contentWidth > tileMap.viewWidth) {
                tileMap.setViewSize(-1, tileMap.viewHeight - Board.scrollBarSize);
            }
        }
        // A nested item is sized to the space below its own top inside the content area.
        if (nested && resolveItem.getLayoutState() == 1) {
            resolveItem.setSize(Board.screenWidth, Board.contentHeight - resolveItem.top);
            resolveItem.setViewSize((this == this.host.mainHandler) ? Board.screenWidth : Board.contentWidth,
                    Board.contentHeight - resolveItem.top);
            if (resolveItem.contentWidth > resolveItem.viewWidth) {
                resolveItem.setViewSize(-1, Board.contentHeight - resolveItem.top - Board.scrollBarSize);
            }
        }
        int originX = tileMap.left;
        int originY = tileMap.top;
        // A nested item draws relative to its parent, so both offsets add up.
        if (nested) {
            originX += resolveItem.left;
            originY += resolveItem.top;
        }
        if (resolveItem.slideState != 0) {
            // Fraction of content width that fits in the view, scaled to 256. A 240-wide view over
            // 480 of content gives 128.
            final short targetProgress = (short) (256 * resolveItem.viewWidth / resolveItem.contentWidth);
            if (Settings.smoothScrolling) {
                // Smooth sliding moves the progress a third of the remaining range per frame and
                // finishes once one step or less is left. With a target of 128, the step is (255 -
                // 128) / 3 = 42.
                final int step = (255 - targetProgress) / 3;
                if (resolveItem.slideState == 1) {
                    if (255 - resolveItem.slideProgress <= step) {
                        resolveItem.slidePos = resolveItem.slideStart;
                        resolveItem.slideProgress = (byte) targetProgress;
                        resolveItem.slideState = 0;
                        resolveItem.slideOffsetX = 0;
                    } else {
                        resolveItem.slidePos += (resolveItem.scrollY - resolveItem.slideStart) / 3;
                        resolveItem.slideOffsetX = resolveItem.scrollX
                                * Math.max(1, resolveItem.slidePos - resolveItem.slideStart)
                                / Math.max(1, resolveItem.scrollY - resolveItem.slideStart);
                        resolveItem.slideProgress += step;
                    }
                } else {
                    // Reaching the target once restarts the reverse slide from -1 and the current
                    // scrollY.
                    if (resolveItem.slideProgress == targetProgress) {
                        resolveItem.slideProgress = -1;
                        resolveItem.slidePos = resolveItem.scrollY;
                    }
                    if (resolveItem.slideProgress - targetProgress <= step) {
                        resolveItem.slidePos = resolveItem.slideStart;
                        resolveItem.slideProgress = (byte) targetProgress;
                        resolveItem.slideState = 0;
                        resolveItem.slideOffsetX = 0;
                    } else {
                        resolveItem.slidePos -= (resolveItem.scrollY - resolveItem.slideStart) / 3;
                        resolveItem.slideOffsetX = resolveItem.scrollX
                                * Math.max(1, resolveItem.slidePos - resolveItem.slideStart)
                                / Math.max(1, resolveItem.scrollY - resolveItem.slideStart);
                        resolveItem.slideProgress -= step;
                    }
                }
            } else {
                resolveItem.slideState = (byte) targetProgress;
                resolveItem.slideState = 0;
            }
        }
        boolean repaintAll;
        if (resolveItem.isSliding()) {
            // While sliding, repaint everything if the slide moved, if the scroll has reached its
            // target, or if redraw flag 2 is set.
            repaintAll = resolveItem.lastSlidePos != resolveItem.slidePos
                    || resolveItem.targetScrollX == resolveItem.scrollX
                            && resolveItem.targetScrollY == resolveItem.scrollY
                    || AppBootstrap.hasFlag(resolveItem.redrawFlags, 2);
            resolveItem.lastSlidePos = resolveItem.slidePos;
            final int slidePos = resolveItem.lastSlidePos;
            if (repaintAll) {
                resolveItem.redrawFlags = (byte) AppBootstrap.clearFlag(resolveItem.redrawFlags, 2);
            }
            // While sliding, the vertical origin follows slidePos instead of scrollY, and the
            // horizontal shift uses slideOffsetX in place of originX - scrollX.
            painter.translate(-resolveItem.slideOffsetX, originY - slidePos);
        } else {
            // previousScroll is kept only for the buffered path, and only when no full redraw is
            // pending, so paintItemBody can reuse what is already in the buffer.
            if (buffered && !AppBootstrap.hasFlag(resolveItem.redrawFlags, 2)) {
                previousScroll = new int[] { resolveItem.scrollX, resolveItem.scrollY };
            }
            // Any scroll change, focus change or loss, forced flag, itemCount 7, or an editing
            // caret or selection state forces a full repaint.
            repaintAll = resolveItem.targetScrollX != resolveItem.scrollX
                    || resolveItem.targetScrollY != resolveItem.scrollY
                    || resolveItem.focusIndex == resolveItem.lastFocusIndex && !resolveItem.isEditing()
                    || (resolveItem.focusIndex == -1 || resolveItem.lastFocusIndex == -1) && !resolveItem.isEditing()
                    || AppBootstrap.hasFlag(resolveItem.redrawFlags, 8)
                    || this.itemCount == 7
                    || AppBootstrap.hasFlag(resolveItem.redrawFlags, 2)
                    || resolveItem.isEditing() && resolveItem.selectionStart == resolveItem.selectionEnd
                    || resolveItem.isEditing() && resolveItem.lastCaretState == 0;
            if (repaintAll) {
                resolveItem.redrawFlags = (byte) AppBootstrap.clearFlag(resolveItem.redrawFlags, 2);
            }
            resolveItem.lastSlidePos = resolveItem.slidePos;
            final int deltaY = resolveItem.targetScrollY - resolveItem.scrollY;
            final int deltaX = resolveItem.targetScrollX - resolveItem.scrollX;
            final int signY = deltaY < 0 ? -1 : 1;
            final int signX = deltaX < 0 ? -1 : 1;
            final short viewHeight = resolveItem.viewHeight;
            final short viewWidth = resolveItem.viewWidth;
            final int distanceY = Math.abs(deltaY);
            final int distanceX = Math.abs(deltaX);
            // move half the remaining distance per frame, more on slow frames, at least 6 pixels
            final int stepY = Math.max((distanceY >> 1) + ((host.frameDuration > 100) ? (distanceY >> 2) : 0), 6);
            final int stepX = Math.max((distanceX >> 1) + ((host.frameDuration > 100) ? (distanceX >> 2) : 0), 6);
            // Jump straight to the target when editing, frozen, smooth scrolling is off, the gap
            // is 6 pixels or less, or frames are slower than 200 ms and the gap is within half a
            // view.
            if (resolveItem.isEditing() || this.frozen || !Settings.smoothScrolling
                    || Math.abs(distanceY) <= 6
                    || (host.frameDuration > 200 && Math.abs(distanceY) <= viewHeight >> 1)) {
                // A jump in buffered mode dirties the whole buffer, so the full redraw flag and
                // repaint bits 0x1e are set, unless bufferState is 2.
                if (buffered && dragHandler.host.bufferState != 2 && resolveItem.scrollY != resolveItem.targetScrollY) {
                    resolveItem.redrawFlags |= 2;
                    dragHandler.host.repaintFlags |= 0x1e;
                }
                resolveItem.scrollY = resolveItem.targetScrollY;
            } else {
                resolveItem.scrollY += stepY * signY;
            }
            if (resolveItem.isEditing() || this.frozen || !Settings.smoothScrolling
                    || Math.abs(distanceX) <= 6
                    || (host.frameDuration > 200 && Math.abs(distanceX) <= viewWidth >> 1)) {
                if (buffered && dragHandler.host.bufferState != 2 && resolveItem.scrollX != resolveItem.targetScrollX) {
                    resolveItem.redrawFlags |= 2;
                    dragHandler.host.repaintFlags |= 0x1e;
                }
                resolveItem.scrollX = resolveItem.targetScrollX;
            } else {
                resolveItem.scrollX += stepX * signX;
            }
            painter.translate(originX - resolveItem.scrollX, originY - resolveItem.scrollY);
        }
        try {
            Graphics screenGraphics = null;
            int savedOffsetY = 0;
            if (buffered) {
                // draw into an off-screen buffer and copy it to the screen afterwards
                try {
                    // The off-screen buffer is recreated only when the content area size changes.
                    // A second buffer is allocated only when double or back buffering is
                    // preferred, and failing to allocate it is ignored.
                    if (this.host.imageCache[16] == null
                            || this.host.imageCache[16].getHeight() != Board.contentHeight
                            || this.host.imageCache[16].getWidth() != Board.screenWidth) {
                        this.host.imageCache[16] = Image.createImage(Board.screenWidth, Board.contentHeight);
                        try {
                            if (!singleBuffer) {
                                this.host.imageCache[17] = Image.createImage(Board.screenWidth, Board.contentHeight);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    final Graphics bufferGraphics = this.host.imageCache[16].getGraphics();
                    screenGraphics = painter.graphics;
                    savedOffsetY = painter.offsetY;
                    // Painting is redirected into the buffer. Its y offset is reduced by originY
                    // because the buffer is copied back at originY.
                    painter.graphics = bufferGraphics;
                    painter.offsetY -= originY;
                } catch (Throwable ignored) {
                }
            }
            this.paintItemBody(painter, resolveItem, resolveItem.scrollX, resolveItem.scrollY,
                    resolveItem.viewWidth, resolveItem.viewHeight, previousScroll, repaintAll, true);
            // Restore the screen graphics and offset before copying. If buffer setup failed,
            // imageCache[16] may be null and painting already went straight to the screen.
            if (buffered && this.host.imageCache[16] != null) {
                painter.graphics = screenGraphics;
                painter.offsetY = savedOffsetY;
                painter.graphics.drawImage(this.host.imageCache[16], 0, originY, 20);
            }
        } catch (Throwable error) {
            // On any paint failure the frame is dropped, but the finally block still records focus
            // and caret state and requests further frames.
            return repaintAll;
        } finally {
            if (resolveItem != null) {
                // Remember focus and caret as drawn, so the next frame's repaintAll test compares
                // against them.
                resolveItem.lastFocusIndex = resolveItem.focusIndex;
                resolveItem.lastCaretPos = resolveItem.caretPos;
                resolveItem.lastCaretState = resolveItem.caretState;
            }
            // A slide always ends the frame with scroll snapped to target, so scrolling never
            // animates during a slide.
            if (resolveItem.isSliding()) {
                resolveItem.scrollX = resolveItem.targetScrollX;
                resolveItem.scrollY = resolveItem.targetScrollY;
            }
            // Keep repainting while the scroll or a slide has not settled, but only when smooth
            // scrolling is on.
            if ((resolveItem != null
                    && resolveItem.scrollY != resolveItem.targetScrollY
                    || resolveItem.scrollX != resolveItem.targetScrollX)
                            && Settings.smoothScrolling) {
                this.host.repaintFlags |= 0x1e;
            }
            if (resolveItem != null && resolveItem.slideState != 0 && Settings.smoothScrolling) {
                this.host.repaintFlags |= 0x1e;
            }
            // afterContentPaint runs on every exit path, including after errors.
            this.host.afterContentPaint();
        }
        return repaintAll;
    }

    /**
     * Adds to vector the on-screen bounds of one element. For an inline button, it adds every
     * visible element on the same line. Indexes outside 0 to elementCount - 1 are ignored.
     */
    private void collectItemRects(final TileMap tileMap, final Vector vector, final int index) {
        if (index < 0 || index >= tileMap.elementCount) {
            return;
        }
        final byte type = tileMap.elementTypes[index];
        final byte subtype = tileMap.elementSubtypes[index];
        if (AppBootstrap.isInlineLayout(tileMap) && AppBootstrap.isButton(type, subtype)) {
            // collect every element that shares a line with this one
            int current = index;
            // Walk back to the first element of the line, then forward while elements stay on the
            // line of index.
            while (current > 0 && AppBootstrap.sameLine(tileMap, current, current - 1)) {
                --current;
            }
            while (AppBootstrap.sameLine(tileMap, current, index)) {
                final int[] bounds = new int[4];
                computeItemBounds(tileMap, current, bounds);
                if (AppBootstrap.intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX,
                        tileMap.scrollY, tileMap.viewWidth, tileMap.viewHeight)) {
                    vector.addElement(bounds);
                }
                ++current;
            }
        } else {
            final int[] bounds = new int[4];
            computeItemBounds(tileMap, index, bounds);
            if (AppBootstrap.intersects(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX, tileMap.scrollY,
                    tileMap.viewWidth, tileMap.viewHeight)) {
                vector.addElement(bounds);
            }
        }
    }

    /**
     * Negative width marks a full-width element whose y and height are stored negated. Buttons
     * grow 2 pixels on each side, and framed types one more. With bounds null this returns a new
     * array; otherwise it fills bounds and returns null.
     */
    private static int[] computeItemBounds(final TileMap tileMap, final int index, final int[] bounds) {
        int x = tileMap.elementX[index];
        int y = tileMap.elementY[index];
        int width = tileMap.elementWidth[index];
        int height = tileMap.elementHeight[index];
        final byte type = tileMap.elementTypes[index];
        final byte subtype = tileMap.elementSubtypes[index];
        final boolean button = AppBootstrap.isButton(type, subtype);
        if (width < 0) {
            // full-width element: height is derived from its font
            x = 0;
            y = Math.abs(y);
            width = tileMap.viewWidth;
            height = Math.abs(height) - y;
            int fontSize = tileMap.elementFontSize[index];
            if (button) {
                fontSize += 4;
            }
            height += AppBootstrap.fontHeight(AppBootstrap.fontForFace(tileMap.fontFace, fontSize + 8));
        }
        if (button) {
            width += 4;
            x -= 2;
        }
        if (type == 44 || (type == 12 && subtype == -120)) {
            x = 0;
            width = Board.contentWidth;
            ++height;
        }
        if (type == 27) {
            x -= 4;
        }
        if (bounds != null) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = width;
            bounds[3] = height;
        }
        // This adjusts bounds even when it is null, so callers always pass an array for framed
        // types.
        if (AppBootstrap.hasFrame(type, subtype)) {
            --bounds[0];
            --bounds[1];
            bounds[2] += 2;
            bounds[3] += 2;
        }
        if (bounds == null) {
            return new int[] { x, y, width, height };
        }
        return null;
    }

}
