import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Board host = null;
    Cursor currentPane = null;
    DragHandler parent = null;
    Cursor lastPage = null;
    private Hashtable cache = new Hashtable();
    private byte mode = 0;
    int baseIndex = 0;
    private int scale = 1;
    Object attachment = null;
    byte[] cachedData = null;
    private Image background = null;
    private byte direction = 0;
    private boolean dragging = false;
    private boolean busy = false;
    private boolean active = false;
    private int pressY = 0;
    private static long lastPressTime = 0;
    private int lastY = 0;
    private byte gestureState;
    private int anchor2 = 0;
    private int cursorPos = 0;
    private byte pendingIndex = -1;
    private Object lock = null;
    private byte anchorIndex = -1;
    private Object anchor = null;
    private byte highlight = 0;
    private TileMap activeItem = null;
    private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654, 2303275, 2369068, 2763827,
            3487552, 5921634};

    /**
     * Scrolls a map by one page for a paging key, then, if the view did not move and sits at the
     * top or bottom edge, moves the selection to the first or last selectable entry instead.
     */
    private void alignItem(int half, int key, TileMap tileMap) {
        int oldOffset = tileMap.offsetY;
        int pageHeight;
        int pageWidth;
        // A layerSize of 1023 marks the board-wide layer, whose page is the whole screen minus one
        // text line rather than the map's own tile box.
        if (tileMap.layerSize == 1023) {
            pageHeight = Board.screenHeight - UiUtil.fontHeight(this.host.font);
            pageWidth = Board.screenWidth;
        } else {
            pageHeight = tileMap.tileHeight;
            pageWidth = tileMap.tileWidth;
            // With half set to 1 the page is halved; for example a tileHeight of 120 pages by 60.
            if (half == 1) {
                pageHeight >>= 1;
                pageWidth >>= 1;
            }
        }
        if (key == 1 || key == 6 || key == 50 || key == 56) {
            // One text line plus the line gap and a pixel is kept on screen, so with a page of
            // 200, a line of 16 and a gap of 3 the step is 180. Keys 1 and 50 scroll up, keys 6
            // and 56 down.
            int step = (pageHeight - (UiUtil.fontHeight(this.host.font) + tileMap.lineGap + 1)) * ((key == 1 || key == 50) ? -1 : 1);
            applyScroll(tileMap, 0, step);
        } else if (key == 2 || key == 5 || key == 52 || key == 54) {
            // Horizontal paging keeps one wide character's width of overlap; keys 2 and 52 move
            // left.
            int step = (pageWidth - UiUtil.charWidth(this.host.font, '\u56fd')) * ((key == 2 || key == 52) ? -1 : 1);
            applyScroll(tileMap, step, 0);
        }
        // After a page move the anchor entry becomes the selection again if it still matches at
        // the new offset.
        if (tileMap.anchor != -1 && tileMap.offsetY != -1 && matchesAnchor(tileMap, tileMap.anchor, tileMap.offsetY)) {
            tileMap.parentIndex = (short) tileMap.anchor;
        }
        // If the view moved, the page key was used up by scrolling and the selection stays as it
        // is.
        if (oldOffset != tileMap.offsetY) {
            return;
        }
        int visibleHeight = tileMap.layerSize == 1023 ? Board.screenHeight - (Board.bottomY - Board.topY) : tileMap.tileHeight;
        // Only a view pinned at offset 0 or at the largest offset may jump the selection; a view
        // that did not move somewhere in between is left alone.
        if (oldOffset != 0 && oldOffset != tileMap.viewHeight - visibleHeight) {
            return;
        }
        // The view could not move further: jump to the first or last selectable entry.
        if (key == 1) {
            for (int index = 0; index < tileMap.count; index++) {
                // An entry qualifies only when it is selectable and has a nonzero id; if none
                // qualifies the selection is unchanged.
                if (UiUtil.isSelectable(tileMap.kinds[index], tileMap.subKinds[index]) && tileMap.ids2[index] != 0) {
                    tileMap.parentIndex = (short) index;
                    tileMap.prevIndex = tileMap.parentIndex;
                    return;
                }
            }
            return;
        }
        if (key == 6) {
            for (int index = tileMap.count - 1; index >= 0; index--) {
                if (UiUtil.isSelectable(tileMap.kinds[index], tileMap.subKinds[index]) && tileMap.ids2[index] != 0) {
                    tileMap.parentIndex = (short) index;
                    tileMap.prevIndex = tileMap.parentIndex;
                    return;
                }
            }
        }
    }

    /**
     * Scrolls to whichever end is nearer: past half of the scrollable range goes to the top,
     * otherwise to the bottom.
     */
    private void snapToEdge(TileMap tileMap) {
        if (tileMap.viewHeight <= tileMap.tileHeight) {
            return;
        }
        int height = tileMap.viewHeight - tileMap.tileHeight;
        boolean pastHalf = tileMap.scrollY >= height >> 1;
        if (pastHalf) {
            scrollHorizontal(tileMap, 0);
            return;
        }
        scrollTo(tileMap, tileMap.viewHeight);
    }

    /**
     * Scrolls so that the given position lines up with the bottom of the visible box, allowing for
     * the map's startY.
     */
    public final void scrollTo(TileMap tileMap, int position) {
        scrollHorizontal(tileMap, position - tileMap.tileHeight + tileMap.startY);
    }

    /**
     * Despite the name, this sets the vertical scroll; the delta is taken against scrollY and
     * passed on as dy.
     */
    public final void scrollHorizontal(TileMap tileMap, int position) {
        applyScroll(tileMap, 0, position - tileMap.scrollY);
    }

    private void scrollRow(TileMap tileMap, int dy) {
        applyScroll(tileMap, 0, dy);
    }

    private void scrollColumn(TileMap tileMap, int dx) {
        applyScroll(tileMap, dx, 0);
    }

    /**
     * All scrolling goes through here so that both offsets are clamped to the range from 0 to
     * content size minus visible size. Pending state is cleared first.
     */
    private void applyScroll(TileMap tileMap, int dx, int dy) {
        clearPending(tileMap);
        boolean boardLayer = tileMap.layerSize == 1023;
        if (dx != 0) {
            tileMap.offsetX += dx;
            int visibleWidth = boardLayer ? Board.boardWidth : tileMap.tileWidth;
            int maxX = tileMap.viewWidth - visibleWidth;
            // The upper clamp comes before the lower one, so content smaller than the view ends at
            // 0, not at a negative offset.
            if (tileMap.offsetX > maxX) {
                tileMap.offsetX = maxX;
            }
            if (tileMap.offsetX < 0) {
                tileMap.offsetX = 0;
            }
        }
        if (dy != 0) {
            int oldOffset = tileMap.offsetY;
            tileMap.offsetY += dy;
            int visibleHeight = boardLayer ? Board.screenHeight - (Board.bottomY - Board.topY) : tileMap.tileHeight;
            int maxY = tileMap.viewHeight - visibleHeight;
            if (tileMap.offsetY > maxY) {
                tileMap.offsetY = maxY;
            }
            if (tileMap.offsetY < 0) {
                tileMap.offsetY = 0;
            }
            // moved is measured after clamping, so a scroll stopped by an edge passes on only the
            // distance actually moved.
            int moved = tileMap.offsetY - oldOffset;
            // For scaled maps the scaled window follows the view: it moves back by the same
            // distance when the top reaches zeroX, and forward when the bottom passes the window
            // end.
            if (tileMap.needsScaling()) {
                int unitHeight = tileMap.toUnitLength(tileMap.tileHeight);
                int zero = tileMap.zeroX;
                int bottom = tileMap.offsetY + tileMap.tileHeight;
                int distance = Math.abs(moved);
                int shift = 0;
                if (tileMap.offsetY <= zero) {
                    shift = 0 - distance;
                } else if (bottom > zero + unitHeight) {
                    shift = distance;
                }
                scrollBy(tileMap, shift);
            }
        }
    }

    /**
     * Returns {first slot, last slot, first frame id, last frame id} for the rows visible between
     * scrollY and scrollY plus tileHeight. Any exception leaves the array partly filled or null.
     */
    private final short[] visibleRange(TileMap tileMap) {
        short[] sArr = null;
        try {
            sArr = new short[4];
            int count = tileMap.count;
            int from = 0;
            int to = tileMap.minSlot;
            int top = tileMap.scrollY;
            int bottom = tileMap.scrollY + tileMap.tileHeight;
            int first = -1;
            int last = -1;
            // The sign of the scroll since version picks a search window. When scrolling down it
            // starts half a screen of rows past originX; when scrolling up it ends half a screen
            // before originY. This limits the slot scan.
            int delta = tileMap.scrollY - tileMap.version;
            if (tileMap.originX != -1 && tileMap.originY != -1) {
                int lineHeight = UiUtil.fontHeight(this.host.font);
                // Rows per screen assume two pixels between lines; for example a 160-pixel box
                // with 14-pixel text gives 10 rows.
                int rows = tileMap.tileHeight / (lineHeight + 2);
                if (delta > 0) {
                    from = tileMap.originX + (rows >> 1);
                    to = tileMap.originY + rows;
                } else if (delta < 0) {
                    from = tileMap.originX - rows;
                    to = tileMap.originY - (rows >> 1);
                } else if (delta == 0) {
                    from = tileMap.originX;
                    to = tileMap.originY;
                }
                if (from < 0) {
                    from = 0;
                }
                if (to > tileMap.minSlot - 1) {
                    to = tileMap.minSlot - 1;
                }
            }
            int slot = from;
            while (true) {
                if (slot >= to) {
                    break;
                }
                // frameIdx holds ascending slot boundaries, and a slot contains the top edge when
                // its start is at or above top and the next start is at or below it.
                if (first == -1 && tileMap.frameIdx[slot] <= top && tileMap.frameIdx[slot + 1] >= top) {
                    first = slot;
                }
                // The last slot has no following boundary, so it is taken as the last visible slot
                // without reading frameIdx past its end.
                if (slot == tileMap.minSlot - 1) {
                    if (last == -1) {
                        last = slot;
                    }
                } else if (last == -1 && tileMap.frameIdx[slot] <= bottom && tileMap.frameIdx[slot + 1] >= bottom) {
                    last = slot + 1;
                }
                if (first != -1 && last != -1) {
                    break;
                }
                slot++;
            }
            // If nothing matched, the range falls back to the whole map: slot 0 through minSlot -
            // 1.
            sArr[0] = (short) (first < 0 ? 0 : first);
            sArr[1] = (short) (last < 0 ? tileMap.minSlot - 1 : last);
            sArr[2] = tileMap.frameIds[sArr[0]] < 0 ? (short) 0 : tileMap.frameIds[sArr[0]];
            // When the range reaches the final slot, the last id is the final entry, count - 1; a
            // negative frame id also falls back to it.
            sArr[3] = (short) (sArr[1] >= tileMap.minSlot - 1 ? count - 1 : (int) tileMap.frameIds[last]);
            if (sArr[3] < 0) {
                sArr[3] = (short) (count - 1);
            }
        } catch (Exception e) {
        }
        return sArr;
    }

    /**
     * For a nested item the thumb's top adds the inner item's startY to the outer one's.
     */
    public final void paintSlider(Painter painter) {
        TileMap selectedItem = getSelectedItem();
        TileMap resolveItem = resolveItem(getSelectedItem());
        if (selectedItem != null && resolveItem != null) {
            boolean nested = selectedItem != resolveItem;
            int top = selectedItem.startY;
            if (nested) {
                top += resolveItem.startY;
            }
            paintThumb(painter, resolveItem, top);
        }
    }

    private void paintThumb(Painter painter, TileMap tileMap, int top) {
        // -1140850689 means the item has no track colour of its own
        int color = this.host.colorMode == 3 ? this.host.colors[18] : -1140850689 == tileMap.trackColor ? Board.trackColor : tileMap.trackColor;
        short tileHeight = tileMap.tileHeight;
        TileMap target = tileMap;
        if (target == null) {
            target = resolveItem(getSelectedItem());
        }
        if (target != null && !UiUtil.hasFlag(target.flags, 8)) {
            int barX = Board.boardWidth - Board.scrollBarWidth;
            byte barWidth = Board.scrollBarWidth;
            // A selected item shorter than its box uses the box height as total, which paints an
            // empty track.
            int total = target.viewHeight < tileHeight && target.isSelected() ? (int) tileHeight : target.viewHeight;
            int position = target.scrollY;
            if (target.isLarge()) {
                position = target.scaleWidth(target.zeroX);
                total = target.scaleSpan(target.viewHeight);
            }
            // The thumb length returned is kept in anchor2; the horizontal bar's thumb goes to
            // cursorPos.
            this.anchor2 = drawScrollBarDefault(painter, barX, top, barWidth, tileHeight, total, tileHeight, position, this.host, color);
        }
        int barY = top + tileMap.boxHeight - Board.scrollBarWidth;
        if (tileMap != null && tileMap.viewWidth > tileMap.tileWidth && !tileMap.isLarge()) {
            this.cursorPos = drawScrollBar(painter, 0, barY, tileMap.tileWidth, Board.scrollBarWidth, tileMap.viewWidth, tileMap.tileWidth, tileMap.scrollX, this.host, color, 1);
            return;
        }
    }

    /**
     * pos is the content length, size the visible length and span the scroll offset. Content that
     * fits (pos < size) or a zero-width bar paints the track alone and returns 0.
     */
    private static int drawScrollBar(Painter painter, int x, int y, int w, int h, int pos, int size, int span, Board board, int colorIndex, int vertical) {
        if (w <= 0 || pos < size) {
            painter.setColor(colorIndex);
            painter.graphics.fillRect(x, y, w, h);
            return 0;
        }
        // The thumb is proportional but never shorter than 10 pixels. For example size 100, pos
        // 400 and a track of 200 gives 50. The divisor for thumb position falls back to 1 so that
        // equal sizes do not divide by zero.
        int thumb = Math.max(10, size * (vertical == 0 ? h : w) / pos);
        int thumbPos = span * ((vertical == 0 ? h : w) - thumb) / (pos - size == 0 ? 1 : pos - size);
        int tx = x;
        int ty = y;
        int tw = 0;
        int th = 0;
        if (vertical == 0) {
            ty = y + thumbPos;
            tw = w;
            th = thumb;
        } else if (vertical == 1) {
            tx = x + thumbPos;
            th = h;
            tw = thumb;
        }
        // The two saveState calls are matched by a single restoreState here.
        painter.saveState();
        int[] is = {board.colors[82], board.colors[83], board.colors[84]};
        painter.saveState();
        painter.setColor(colorIndex);
        // The horizontal track is widened by one bar width to fill the corner where both bars
        // meet.
        painter.graphics.fillRect(x, y, w + (vertical == 1 ? Board.scrollBarWidth : (byte) 0), h);
        painter.setColor(board.colors[13]);
        painter.graphics.fillRect(tx, ty, tw, th);
        painter.setColor(board.colors[14]);
        painter.graphics.fillRect(tx, ty + 1, tw, th - 2);
        painter.graphics.fillRect(tx + 1, ty, tw - 2, th);
        // Thumbs of 4 pixels or less are too narrow for a gradient and get two plain lines
        // instead.
        if (tw > 4) {
            painter.drawGradient(is, tx + 1, ty + 1, tw - 2, th - 2, false, vertical == 0 ? -1 : 1);
        } else {
            for (int line = 1; line <= 2; line++) {
                painter.setColor(is[line - 1]);
                if (vertical == 0) {
                    painter.graphics.drawLine(tx + line, ty + 1, tx + line, ty + th - 2);
                } else if (vertical == 1) {
                    painter.graphics.drawLine(tx + 1, ty + line, tx + tw - 2, ty + 1);
                }
            }
        }
        painter.restoreState();
        return thumb;
    }

    public static int drawScrollBarDefault(Painter painter, int x, int y, int w, int h, int pos, int size, int span, Board board, int colorIndex) {
        return drawScrollBar(painter, x, y, w, h, pos, size, span, board, colorIndex, 0);
    }

    /**
     * Paints the title bar: an optional picture, an optional soft-key label at the right, and the
     * item name truncated to the remaining width.
     */
    public final void paintItem(Painter painter) {
        DragHandler handler = this;
        TileMap tileMap = resolveItem(handler.getSelectedItem());
        if (tileMap != null && Board.menuHeight != 0) {
            int left = 4 + UiUtil.charWidth(handler.host.font, '\u987e');
            int textX = left;
            int barHeight = Board.barBounds[1] - Board.barBounds[0];
            if (tileMap.picture != null) {
                int width = tileMap.picture.getWidth();
                int height = tileMap.picture.getHeight();
                int areaHeight = Board.barBounds[1] - Board.barBounds[0];
                // The picture is centred vertically with a shift, and a picture taller than the
                // bar starts at 0.
                int imageY = height >= areaHeight ? 0 : areaHeight - height >> 1;
                painter.pushClip();
                painter.graphics.setClip(left, -2, width + 1, barHeight);
                painter.graphics.drawImage(tileMap.picture, left, imageY, 20);
                painter.popClip();
                textX = left + (width + 1);
            }
            int boardWidth = Board.boardWidth - left - textX;
            int boardWidth2 = Board.boardWidth - textX;
            String labelText;
            if (Board.showSoftKey && !Board.isFullScreen() && (labelText = handler.getLabelText(1)) != null) {
                int textWidth = UiUtil.textWidth(UiUtil.normalizeFont(painter.currentFont()), labelText) + 4;
                painter.saveState();
                painter.setFont(handler.host.font);
                painter.setColor(handler.host.colors[7]);
                painter.drawTextBox(labelText, Board.boardWidth - textWidth + 2, 2, boardWidth, Board.barBounds[1] - Board.barBounds[0] - 4, 1, 2, false);
                painter.restoreState();
                // The label's width is taken off both text widths so that the name never runs
                // under the label.
                boardWidth -= textWidth;
                boardWidth2 -= textWidth;
            }
            painter.pushClip();
            painter.graphics.setClip(textX, -2, boardWidth2, barHeight);
            String name = tileMap.getName();
            // A blank name shows the host's emptyText instead.
            if (UiUtil.isBlank(name)) {
                name = handler.host.emptyText;
            }
            painter.saveState();
            painter.setColor(handler.host.colors[6]);
            painter.setColor(UiUtil.fontColor(handler.host.font));
            painter.drawTextBox(UiUtil.truncateText(name, boardWidth, handler.host.font, "...."), textX, 2, boardWidth, Board.barBounds[1] - Board.barBounds[0] - 4, 1, 2, false);
            painter.restoreState();
            painter.popClip();
            return;
        }
    }

    public final void paintOverlay(Painter painter) {
        Cursor cursor = getView();
        if (cursor == null) {
            return;
        }
        if (cursor.state != 1) {
            return;
        }
        painter.graphics.setClip(0, 0, Board.boardWidth, Board.titleHeight + Board.menuHeight);
        painter.saveState();
        painter.setColor(UiUtil.fontColor(this.host.font));
        cursor.paint(painter);
        painter.restoreState();
    }

    public final void paintFocus(Painter painter) {
        if (this.lastPage == null || this.lastPage.state == 0) {
            return;
        }
        Cursor cursor = this.lastPage;
        if (cursor.state != 1) {
            return;
        }
        painter.graphics.setClip(0, 0, Board.boardWidth, Board.titleHeight + Board.menuHeight);
        painter.saveState();
        painter.setColor(UiUtil.fontColor(this.host.font));
        cursor.paint(painter);
        painter.restoreState();
    }

    /**
     * Frames the selected entry only when the map is not large, has a selection and the entry is
     * interactive, and only when the entry overlaps the visible box.
     */
    public final void paintBorder(Painter painter) {
        TileMap tileMap = resolveItem(getSelectedItem());
        if (tileMap.isLarge()) {
            return;
        }
        short index = tileMap.parentIndex;
        if (index == -1) {
            return;
        }
        byte kind = tileMap.kinds[index];
        byte sub = tileMap.subKinds[index];
        if (!UiUtil.isInteractive(kind, sub)) {
            return;
        }
        int[] bounds = new int[4];
        computeItemBounds(tileMap, index, bounds);
        if (UiUtil.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX, tileMap.scrollY, tileMap.tileWidth, tileMap.tileHeight)) {
            painter.saveState();
            drawFrame(painter, bounds[0], bounds[1], bounds[2], bounds[3], kind, sub, 0);
            painter.restoreState();
        }
    }

    /**
     * Style 2 uses a fixed colour set. Any other style uses host colours, and style 1 also clears
     * two corner pixels for a sharper corner.
     */
    private void drawFrame(Painter painter, int x, int y, int width, int height, int kind, int subKind, int style) {
        int[] iArr;
        if (style != 2) {
            iArr = new int[]{this.host.colors[8], this.host.colors[9], this.host.colors[10], this.host.colors[10], this.host.colors[10]};
        } else {
            iArr = new int[]{14870251, 12370891, 2171169, 12370891, 2171169};
        }
        try {
            if (Board.hasGraphics() && !UiUtil.isOutOfRange(kind, subKind)) {
                Image image = style == 2 ? this.host.icons[8] : this.host.icons[15];
                // A missing fill icon is made once from a 16x16 block in the first frame colour
                // and cached in the host's icon slot.
                if (image == null) {
                    Image createImage = Image.createImage(16, 16);
                    Graphics graphics = createImage.getGraphics();
                    graphics.setColor(iArr[0]);
                    graphics.fillRect(0, 0, createImage.getWidth(), createImage.getHeight());
                    image = UiUtil.scaleImage(100, createImage);
                    if (style == 2) {
                        this.host.icons[8] = image;
                    } else {
                        this.host.icons[15] = image;
                    }
                }
                if (image != null) {
                    painter.pushClip();
                    // Tiles are clipped inside the border so that the rounded corners stay
                    // unfilled.
                    painter.clipRect(x + 1, y + 2, width - 2, height - 4);
                    for (int tileY = y + 1; tileY < (y + 1) + (height - 2); tileY += image.getHeight()) {
                        for (int tileX = x + 1; tileX < (x + 1) + (width - 2); tileX += image.getWidth()) {
                            painter.drawImage(image, tileX, tileY, 20);
                        }
                    }
                    painter.popClip();
                }
            }
        } catch (Error e) {
        }
        painter.setColor(iArr[3]);
        painter.drawLine(x + 3, y, (x + width) - 4, y);
        painter.drawLine(x + 3, (y + height) - 1, (x + width) - 4, (y + height) - 1);
        painter.drawLine(x, y + 3, x, (y + height) - 4);
        painter.drawLine((x + width) - 1, y + 3, (x + width) - 1, (y + height) - 4);
        painter.setColor(iArr[4]);
        painter.drawLine(x + 3, y + 1, (x + width) - 4, y + 1);
        painter.drawLine(x + 3, (y + height) - 2, (x + width) - 4, (y + height) - 2);
        painter.drawLine(x + 1, y + 3, x + 1, (y + height) - 4);
        painter.drawLine((x + width) - 2, y + 3, (x + width) - 2, (y + height) - 4);
        int[][] iArr2;
        if (style != 2) {
            iArr2 = new int[][]{{-1, iArr[0], iArr[1]}, {iArr[0], iArr[1], iArr[2]}, {iArr[1], iArr[2], iArr[2]}};
        } else {
            iArr2 = new int[][]{{-1, iArr[0], iArr[1]}, {iArr[0], iArr[1], iArr[2]}, {iArr[1], iArr[2], iArr[0]}};
        }
        if (style == 1) {
            iArr2[0][1] = -1;
            iArr2[1][0] = -1;
        }
        // The top-left corner mask is mirrored for the other three corners.
        int[][] iArr3 = new int[3][3];
        for (int row = 0; row < iArr2.length; row++) {
            for (int col = 0; col < iArr2[row].length; col++) {
                iArr3[row][col] = iArr2[row][col];
            }
        }
        painter.drawCornerMask(x, y, iArr3);
        for (int row = 0; row < iArr2.length; row++) {
            for (int col = 0; col < iArr2[row].length; col++) {
                iArr3[row][col] = iArr2[2 - row][col];
            }
        }
        painter.drawCornerMask(x, (y + height) - 3, iArr3);
        for (int row = 0; row < iArr2.length; row++) {
            for (int col = 0; col < iArr2[row].length; col++) {
                iArr3[row][col] = iArr2[row][2 - col];
            }
        }
        painter.drawCornerMask((x + width) - 3, y, iArr3);
        for (int row = 0; row < iArr2.length; row++) {
            for (int col = 0; col < iArr2[row].length; col++) {
                iArr3[row][col] = iArr2[2 - row][2 - col];
            }
        }
        painter.drawCornerMask((x + width) - 3, (y + height) - 3, iArr3);
    }

    private String getLabelText(int side) {
        String str = null;
        if (side == -1) {
            Anchor rightCommand = getRightCommand();
            if (rightCommand != null) {
                str = rightCommand.getLabel();
            }
        } else {
            Anchor leftCommand = getLeftCommand();
            if (leftCommand != null) {
                str = leftCommand.getLabel();
            }
            // The left label is replaced by a fixed label whenever a view or the last page is in
            // state 1.
            if ((!isSingleMode() && getView() != null && getView().state == 1) || (this.lastPage != null && this.lastPage.state == 1)) {
                str = WebClient.labels[9];
            }
        }
        return str;
    }
}
