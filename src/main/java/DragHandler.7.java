import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Board host;
    Cursor currentPane;
    DragHandler parent;
    Cursor forwardState;
    private Hashtable cache = new Hashtable();
    Cursor2 closeHandler;
    private byte mode;
    byte itemCount;
    String label;
    int baseIndex;
    MapView menu;
    Object attachment;
    private byte direction;
    private boolean busy;
    private boolean active;
    private int pressX;
    private int pressY;
    private int lastY;
    private byte gestureState;
    private int cursorPos;
    private byte focusIndex = -1;
    private Object lock;
    private Object anchor;
    private byte highlight;
    Vector items;
    public byte activeMode;
    private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
            2303275, 2369068, 2763827, 3487552, 5921634};

    private final void drawRegions(Painter painter, TileMap map, Vector vector, int flags) {
        if (vector == null || vector.size() == 0) {
            return;
        }
        map.flushCache();
        if (map.cacheBytes == null) {
            // no content yet: clear the view and draw the loading spinner
            painter.setColor(Board.backgroundColor);
            painter.fillRect(map.scrollX, map.scrollY, map.tileWidth, map.tileHeight);
            if (mode != 0) {
                int[] shades = {263172, 1973790, 3552822, 8684676, 11974326};
                int[] dotX = {12, 20, 24, 20, 12, 4, 0, 4};
                int[] dotY = {0, 4, 12, 20, 24, 20, 12, 4};
                String loadingText = WebClient.texts[14];
                // The text size is measured once and kept on Board; -1 marks it as not measured
                // yet.
                if (Board.loadingTextWidth == -1) {
                    int font = host.font;
                    Board.loadingTextWidth = (short) AppBootstrap.stringWidth(font, loadingText);
                    Board.loadingTextHeight = (short) AppBootstrap.fontHeight(font);
                }
                int frame = Board.spinnerFrame;
                // Centres the 40 pixel spinner horizontally; with tileWidth 240 the left edge
                // lands at scrollX + 100.
                int left = map.scrollX + (map.tileWidth - 40 >> 1);
                // The spinner is 40 pixels tall, with a 5 pixel gap and the text below it, so the
                // whole block is centred vertically. The shift binds after the addition, so
                // viewTop is halved along with the rest.
                int top = map.viewTop + (map.tileHeight - 40 - 5 - Board.loadingTextHeight) >> 1;
                byte start = Board.spinnerFrame;
                // Eight dots are drawn, starting one past the current frame and wrapping modulo 8;
                // the first four get shades 0 to 3 and the rest share shade 4, so one end of the
                // ring stands out against the others.
                for (int step = start; step < start + 8; step++) {
                    int age = step - start;
                    painter.setColor(shades[age < 4 ? age : 4]);
                    frame++;
                    frame %= 8;
                    painter.fillRect(left + dotX[frame], top + dotY[frame] + 1, 6, 4);
                    painter.fillRect(left + dotX[frame] + 1, top + dotY[frame], 4, 6);
                }
                int textX = map.scrollX + (map.tileWidth - Board.loadingTextWidth >> 1);
                painter.setColor(0);
                painter.setFont(host.font);
                painter.drawString(loadingText, textX, top + 40 + 5);
                // Advancing the shared frame by one per paint makes the highlighted end walk
                // around the ring; the modulo keeps it in 0..7, matching the eight dot offsets.
                Board.spinnerFrame = (byte) (++Board.spinnerFrame % 8);
            }
            return;
        }
        int[] cellRect = new int[4];
        int[] clipped = new int[4];
        boolean scaledMode = map.isScaled();
        boolean isSquareScreen = host.displayMode == 3;
        // This value is treated as "no colour". When the map has no usable colour, or the display
        // is in mode 3, the board background is used instead.
        int clearColor = -1140850689 != map.checksum && !isSquareScreen ? map.checksum : Board.backgroundColor;
        painter.save();
        painter.setColor(clearColor);

        // Flag 4 asks for a full repaint. Only the first rectangle is used, and it is widened to
        // the full screen width instead of using its own width.
        if (AppBootstrap.hasFlag(flags, 4)) {
            int[] viewportRect = (int[]) vector.elementAt(0);
            painter.fillRect(viewportRect[0], viewportRect[1], Board.screenWidth, viewportRect[3]);
        } else {
            int regionCount = vector.size();
            for (int ptr = 0; ptr < regionCount; ptr++) {
                int[] viewportRect = (int[]) vector.elementAt(ptr);
                if (scaledMode) {
                    // In scaled mode the fill is inset by one pixel on each side, so neighbouring
                    // scaled regions do not paint over each other's edges.
                    painter.fillRect(map.scaleDown(viewportRect[0]) + 1, map.scaleOffset(viewportRect[1]) + 1,
                        map.scaleHeight(viewportRect[2]) - 2, map.scaleSpan(viewportRect[3]) - 2);
                } else {
                    painter.fillRect(viewportRect[0], viewportRect[1], viewportRect[2], viewportRect[3]);
                }
            }
        }

        painter.restore();

        short firstRow = 0;
        short firstCell = 0;
        int lastRow;
        int lastCell;
        // Unpaged maps draw every row and cell. Otherwise only the visible range is drawn, and the
        // scroll position and range are stored on the map for the next paint.
        if (AppBootstrap.isUnpaged(map)) {
            lastRow = map.minSlot - 1;
            lastCell = map.count - 1;
        } else {
            short[] range = visibleRange(map);
            map.version = map.scrollY;
            firstRow = map.originX = range[0];
            lastRow = map.originY = range[1];
            firstCell = range[2];
            lastCell = range[3];
        }

        if (!isSquareScreen) {
            for (int row = firstRow; row <= lastRow; row++) {
                int rowColor;
                // Rows without their own colour keep the clear colour filled above. A row's height
                // runs to the next row's top, or to viewHeight for the last row.
                if ((rowColor = map.frameIdx2[row]) != -1140850689) {
                    int rowTop = map.frameIdx[row];
                    int rowWidth = map.tileWidth;
                    int rowHeight = (row == map.minSlot - 1 ? map.viewHeight : map.frameIdx[row + 1]) - rowTop;
                    for (int n = 0; n < vector.size(); n++) {
                        int[] bounds = (int[]) vector.elementAt(n);
                        if (AppBootstrap.intersect(bounds[0], bounds[1], bounds[2], bounds[3], 0, rowTop, rowWidth, rowHeight,
                                clipped)) {
                            painter.setColor(rowColor);
                            if (scaledMode) {
                                // The +1 on the scaled size closes one-pixel gaps left by rounding
                                // between adjacent row fills.
                                painter.fillRect(map.scaleDown(clipped[0]), map.scaleOffset(clipped[1]),
                                    map.scaleHeight(clipped[2]) + 1, map.scaleSpan(clipped[3]) + 1);
                            } else {
                                painter.fillRect(clipped[0], clipped[1], clipped[2], clipped[3]);
                            }
                        }
                    }
                }
            }
        }

        painter.setFont(map.counter);

        painter.save();

        int cell = firstCell;
        int last = vector.size();
        painter.saveClip();

        try {
            cells: for (; cell <= lastCell; cell++) {
                // The rectangle is zeroed before each cell, so a cell for which cellBounds writes
                // nothing comes out empty and is skipped.
                cellRect[3] = 0;
                cellRect[2] = 0;
                cellRect[1] = 0;
                cellRect[0] = 0;
                cellBounds(map, cell, cellRect);
                if (cellRect[2] != 0 && cellRect[3] != 0) {
                    boolean found = false;
                    int n = 0;
                    while (true) {
                        if (n < last) {
                            // A cell is drawn once for each dirty region it overlaps, each time
                            // clipped to that overlap. Kind 14 cells are not drawn here; they only
                            // steer the loop.
                            if (!(found = AppBootstrap.intersect(cellRect, (int[]) vector.elementAt(n), clipped))) {
                                n++;
                                continue;
                            }
                            if (map.kinds[cell] != 14) {
                                clipped[0] = map.isScaled() ? map.scaleDown(clipped[0]) : clipped[0];
                                clipped[1] = map.isScaled() ? map.scaleOffset(clipped[1]) : clipped[1];
                                // Scaled sizes are kept at least 1 so that small cells do not
                                // disappear entirely.
                                clipped[2] = map.isScaled() ? Math.max(map.scaleHeight(clipped[2]), 1) : clipped[2];
                                clipped[3] = map.isScaled() ? Math.max(map.scaleSpan(clipped[3]), 1) : clipped[3];
                                painter.clipRect(clipped[0], clipped[1], clipped[2], clipped[3]);
                                drawCell(map, cell, painter, host, clipped[0], clipped[1], clipped[2], clipped[3], flags);
                                n++;
                                continue;
                            }
                        }
                        // kind 14 cells open a group; the group's link says where drawing continues
                        if (found) {
                            // A group whose first data bit is set jumps to the cell before its
                            // link, because the for loop's increment then lands on the link
                            // itself. A link of -1 ends drawing.
                            if (map.kinds[cell] == 14 && (map.cacheBytes[map.dataOffsets[cell]] & 1) != 0) {
                                if (map.rows[cell] != -1) {
                                    cell = map.rows[cell] - 1;
                                    break;
                                }
                                break cells;
                            }
                            break;
                        }
                        if (map.kinds[cell] == 14) {
                            // Kind 14 cells that overlap no region skip ahead only when the link
                            // is positive; any other value stops the cell loop.
                            if (map.rows[cell] > 0) {
                                cell = map.rows[cell] - 1;
                                break;
                            }
                            break cells;
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        painter.restoreClip();
        painter.restore();
    }

    private final void drawClipped(Painter painter, TileMap map, int x, int y, int width, int height, int[] lastScroll, boolean scrolling, boolean fullWidth) {
        Vector vector = new Vector(10);
        int flags = 0;
        if (map.isScaled()) {
            flags = 1;
            if (scrolling) {
                flags = 5;
                vector.addElement(new int[]{map.zeroExtra, map.zeroX, map.viewWidth, map.toUnitLength(map.tileHeight)});
            } else {
                vector.addElement(new int[]{map.scrollX, map.scrollY, map.tileWidth, map.tileHeight});
            }
        } else if (scrolling) {
            int[] movedRect = null;
            // A blit is only possible when the scroll moved along one axis and by no more than the
            // view size; otherwise flag 4 forces a full repaint.
            if (lastScroll != null && Math.abs(map.scrollX - lastScroll[0]) <= map.tileWidth && Math.abs(map.scrollY - lastScroll[1]) <= map.tileHeight) {
                if (lastScroll[0] != map.scrollX && lastScroll[1] == map.scrollY) {
                    // horizontal scroll: move the kept pixels and repaint only the uncovered strip
                    try {
                        int delta = Math.abs(map.scrollX - lastScroll[0]);
                        int sign = map.scrollX - lastScroll[0] > 0 ? 1 : -1;
                        // Scrolling forward by delta copies from scrollX+delta to scrollX. For
                        // example, with tileWidth 240 and delta 10, 230 pixels are moved and only
                        // the 10 pixel strip at scrollX+230 is repainted.
                        int srcX = sign == 1 ? map.scrollX + delta : map.scrollX;
                        int dstX = sign == 1 ? map.scrollX : map.scrollX + delta;
                        int keptWidth = map.tileWidth - delta;
                        painter.copyArea(srcX, map.scrollY, keptWidth, map.tileHeight, dstX, map.scrollY, host.metrics[16], host.metrics[17]);
                        movedRect = new int[]{dstX, map.scrollY, keptWidth, map.tileHeight};
                        // After the copy, x/width (or y/height below) are narrowed to the newly
                        // uncovered strip, which becomes the only repaint rectangle. If copyArea
                        // throws, movedRect stays null and the original rectangle is used.
                        x = map.scrollX + (sign == 1 ? keptWidth : 0);
                        width = delta;
                    } catch (Throwable throwable) {
                    }
                } else if (lastScroll[0] == map.scrollX && lastScroll[1] != map.scrollY) {
                    // vertical scroll: same as above along the y axis
                    try {
                        int delta = Math.abs(map.scrollY - lastScroll[1]);
                        int sign = map.scrollY - lastScroll[1] > 0 ? 1 : -1;
                        int srcY = sign == 1 ? map.scrollY + delta : map.scrollY;
                        int dstY = sign == 1 ? map.scrollY : map.scrollY + delta;
                        int keptHeight = map.tileHeight - delta;
                        painter.copyArea(map.scrollX, srcY, map.tileWidth, keptHeight, map.scrollX, dstY, host.metrics[16], host.metrics[17]);
                        movedRect = new int[]{map.scrollX, dstY, map.tileWidth, keptHeight};
                        y = map.scrollY + (sign == 1 ? keptHeight : 0);
                        height = delta;
                    } catch (Throwable throwable) {}
                } else {
                    flags = 4;
                }
            } else {
                flags = 4;
            }
            // When the focus moved, the old and new focus regions may lie inside the copied
            // pixels, so their overlap with the moved area is repainted too.
            if (!AppBootstrap.hasFlag(flags, 4) && movedRect != null && map.prevIndex != map.parentIndex) {
                Vector regions = new Vector(4);
                addRegion(map, regions, map.parentIndex);
                addRegion(map, regions, map.prevIndex);
                int[] clipped = new int[4];
                for (int n = 0; n < regions.size(); n++) {
                    if (AppBootstrap.intersect((int[]) regions.elementAt(n), movedRect, clipped)) {
                        vector.addElement(new int[]{clipped[0], clipped[1], clipped[2], clipped[3]});
                    }
                }
            }
            vector.addElement(new int[]{x, y, width, height});
        } else {
            if (map.shouldRender()) {
                // Adds a fixed 22 by 22 box near the cell position when the map asks for it.
                vector.addElement(new int[]{map.cellWidth - 6, map.cellHeight - 2, 22, 22});
            }
            addRegion(map, vector, map.prevIndex);
            // The parent region is added only when it differs, so the same area is not painted
            // twice.
            if (map.parentIndex != map.prevIndex) {
                addRegion(map, vector, map.parentIndex);
            }
        }
        if (fullWidth) {
            flags |= 2;
        }
        drawRegions(painter, map, vector, flags);
        // The vector is local to this call, so clearing it only releases the rectangles early.
        vector.removeAllElements();
    }

    private final void drawCell(TileMap map, int index, Painter painter, Board board, int x, int y, int width, int height, int flags) {
        try {
            byte kind = map.kinds[index];
            byte subKind = map.subKinds[index];
            switch (kind) {
                case -125:
                    drawIconItem(painter, map, index);
                    return;
                case -124:
                    drawMarkerItem(painter, map, index);
                    return;
                case -123:
                case -122:
                    // The instanceof test is also false for null, so the separate null check adds
                    // nothing. Other menu types draw nothing for these kinds.
                    if (this.menu != null && this.menu instanceof OverlayView) {
                        ((OverlayView) this.menu).drawItem(kind, painter, map, index);
                        return;
                    }
                    return;
                case -121:
                    ResourceUploader.draw(painter, map, index, board.colors[10], this.host);
                    return;
                case -120:
                    ToggleRenderer.draw(painter, map, index, this.host);
                    return;
                case 0:
                    drawTextItem(index, map, painter, board, x, y, width, height);
                    return;
                case 4:
                    if (subKind == 0) {
                        drawTextItem(index, map, painter, board, x, y, width, height);
                        return;
                    }
                    if (subKind == 6) {
                        drawLabeledItem(painter, map, index, flags);
                        return;
                    }
                    return;
                case 6:
                    drawLabeledItem(painter, map, index, flags);
                    return;
                case 11: {
                    // solid colour block
                    if (this.host.displayMode != 3) {
                        int offset = map.dataOffsets[index];
                        int color;
                        // A colour of -1 means no fill for this block.
                        if ((color = AppBootstrap.readInt(map.cacheBytes, offset)) != -1) {
                            painter.save();
                            int start = map.ids[index];
                            int end = map.offsets[index];
                            int w = map.ids2[index];
                            int h = map.offsets2[index];
                            painter.setColor(color);
                            if (map.isScaled()) {
                                start = map.scaleDown(start);
                                end = map.scaleOffset(end);
                                w = Math.max(map.scaleHeight(w), 1);
                                h = Math.max(map.scaleSpan(h), 1);
                            }
                            painter.fillRect(start, end, w, h);
                            painter.restore();
                        }
                    }
                    return;
                }
                case 12: {
                    if (subKind == 7) {
                        return;
                    }
                    short itemIndex = map.rows[index];
                    FormItem item = (FormItem) map.tiles.elementAt(itemIndex);
                    switch (subKind) {
                        case -121:
                        case 6:
                        case 61:
                        case 62:
                            drawItemCell(painter, map, item, index);
                            return;
                        case -120:
                            drawSuggestion(index, item, map, painter);
                            return;
                        case 0:
                        case 1: {
                            // single-line text field; subkind 1 hides its content
                            String text = item.title;
                            painter.save();
                            int left = map.ids[index];
                            int top = map.offsets[index];
                            int w = map.ids2[index];
                            int h = map.offsets2[index];
                            int padding = 5;
                            boolean scaled;
                            if (scaled = map.isScaled()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                                w = map.scaleHeight(w);
                                h = map.scaleSpan(h);
                                padding = map.scaleHeight(5);
                            }
                            painter.setColor(this.host.colors[44]);
                            painter.fillRect(left + 1, top + 1, w - 2, h - 2);
                            // Text is drawn only when unscaled; scaled views show just the box and
                            // border.
                            if (!scaled && text != null && text.length() > 0) {
                                painter.setColor(this.host.colors[43]);
                                // Two paddings are reserved, one on each side; when the text is
                                // cut, ".." is appended after the part that fits.
                                int fit = AppBootstrap.fitChars(text, w - (padding << 1), map.counter);
                                String shown;
                                if (subKind != 1) {
                                    if (fit != text.length()) {
                                        shown = AppBootstrap.concat(text.substring(0, fit), "..");
                                    } else {
                                        shown = text;
                                    }
                                } else {
                                    // Hidden fields always show nine asterisks whatever the
                                    // content length, so the length is not revealed.
                                    shown = "*********";
                                }
                                painter.setFont(map.counter);
                                painter.drawStringIn(shown, left + padding, top, w - (padding << 1), h, 1, 2);
                            }
                            painter.setColor(this.host.colors[40]);
                            painter.drawRect(left, top, w, h);
                            painter.restore();
                            return;
                        }
                        case 2: {
                            // checkbox
                            boolean checked = item.enabled;
                            boolean dark = this.host.displayMode == 3;
                            Image image = checked ? this.host.image(dark ? 41 : 21) : this.host.image(dark ? 40 : 20);
                            int left = map.ids[index];
                            int top = map.offsets[index];
                            if (map.isScaled()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                            }
                            painter.drawImage(image, left, top, 0);
                            return;
                        }
                        case 3: {
                            // radio button
                            boolean checked = item.enabled;
                            boolean dark = this.host.displayMode == 3;
                            Image image = checked ? this.host.image(dark ? 39 : 19) : this.host.image(dark ? 38 : 18);
                            int left = map.ids[index];
                            int top = map.offsets[index];
                            if (map.isScaled()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                            }
                            painter.drawImage(image, left, top, 0);
                            return;
                        }
                        case 8:
                            drawLabeledItem(painter, map, index, flags);
                            return;
                        case 14:
                            drawMenuItem(painter, map, item, index);
                            return;
                        case 18: {
                            // multi-line text area
                            String text = item.title;
                            painter.save();
                            int left = map.ids[index];
                            int top = map.offsets[index];
                            int w = map.ids2[index];
                            int h = map.offsets2[index];
                            int padding = 5;
                            // The bottom limit uses the unscaled offsets. That is consistent only
                            // because text is drawn solely when the view is not scaled.
                            int bottom = map.offsets[index] + map.offsets2[index];
                            boolean scaled;
                            if (scaled = map.isScaled()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                                w = map.scaleHeight(w);
                                h = map.scaleSpan(h);
                                padding = map.scaleHeight(5);
                            }
                            painter.saveClip();
                            painter.clipRect(left, top, w, h);
                            painter.setColor(this.host.colors[44]);
                            painter.fillRect(left + 1, top + 1, w - 2, h - 2);
                            if (!scaled && AppBootstrap.hasText(text)) {
                                painter.setColor(this.host.colors[43]);
                                int lineY = top + 2;
                                String rest = text;
                                int lineHeight = AppBootstrap.fontHeight(map.counter);
                                while (lineY <= bottom) {
                                    int fit = AppBootstrap.wrapChars(rest, w - padding, null, map.counter, true);
                                    String line = rest.substring(0, fit);
                                    painter.setFont(map.counter);
                                    painter.drawTextLine(line, left + padding, lineY, w - padding, lineHeight, 1, 2, true, 1);
                                    // This stops once the remaining text fits. It also keeps the
                                    // loop from running forever if wrapChars consumes the whole
                                    // rest.
                                    if (fit == rest.length()) {
                                        break;
                                    }
                                    lineY += lineHeight;
                                    rest = rest.substring(fit, rest.length());
                                }
                            }
                            painter.setColor(this.host.colors[40]);
                            painter.drawBorder(left, top, w, h, 0, true);
                            painter.restoreClip();
                            painter.restore();
                            return;
                        }
                        case 30:
                        case 31:
                            drawCheckableItem(painter, map, index);
                            return;
                        default:
                            drawLabelItem(painter, map, AppBootstrap.isEmpty(item.url) ? item.title : item.url, index, subKind);
                            return;
                    }
                }
                case 13:
                case 14:
                    return;
                case 27: {
                    // horizontal rule: line count, style and colour are read from the cell data
                    painter.save();
                    int offset = map.dataOffsets[index];
                    // The cell data holds three 4-byte ints in a row: line count, stroke style and
                    // colour.
                    int lineCount = AppBootstrap.readInt(map.cacheBytes, offset);
                    offset += 4;
                    int style = AppBootstrap.readInt(map.cacheBytes, offset);
                    offset += 4;
                    int color = AppBootstrap.readInt(map.cacheBytes, offset);
                    int top = map.offsets[index];
                    int w = map.ids2[index];
                    painter.setColor(color);
                    if (map.isScaled()) {
                        top = map.scaleOffset(top);
                        w = Math.max(map.scaleHeight(w), 1);
                        // A scaled rule stays at least one line thick and one pixel wide.
                        lineCount = Math.max(map.scaleSpan(lineCount), 1);
                    }
                    for (int line = 0; line < lineCount; line++) {
                        // Style 1 selects stroke style 0; every other value selects 1.
                        painter.setStrokeStyle(style == 1 ? 0 : 1);
                        painter.drawLine(0, top + line, w, top + line);
                    }
                    painter.restore();
                    return;
                }
                case 44:
                    drawEntryRow(index, map, painter);
                    return;
                case 45:
                    drawImageCell(index, map, painter);
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
        }
    }

    private static void drawScaledBar(TileMap map, Painter painter, int x, int y, int width, int height, int size) {
        painter.fillBar(map.scaleDown(x), map.scaleOffset(y), map.scaleHeight(width), size);
    }

}
