import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Host host = null;
    DragHandler parent = null;
    Cursor lastPage;
    Vector items;
    private Hashtable cache = new Hashtable<>();
    Pager pager = null;
    private byte state = 0;
    byte itemCount = 0;
    String label = null;
    int baseIndex = 0;
    private Image background = null;
    private Image highlightImage = null;
    private byte direction = 0;
    private boolean locked = false;
    private boolean busy = false;
    private boolean active = false;
    private int pressX = 0;
    private static long lastPressTime = 0;
    private int lastY = 0;
    private int anchor2 = 0;
    private int cursorPos = 0;
    private Object lock = null;
    private Object anchor = null;
    public byte activeMode = 0;
    private TileMap activeItem = null;
    private static int[] palette = {
        15398647,
        14872055,
        14149879,
        14084087,
        16777215,
        6334422,
        1586291,
        2895156,
        2500654,
        2303275,
        2369068,
        2763827,
        3487552,
        5921634,
    };
    final static int DOMAINSTRING = 0;
    final static int VISIBLE = 1;
    final static int TOEND = 2;
    /**
     * Replays the event records stored after the selected item's data, then scrolls so that the
     * selected item sits near the top of the view. Layout: a 2-byte event count at data offset +
     * 4, then records of [type byte][length byte][payload]. The loop bound is the count added to
     * the offset, so it is read as a byte length of the record area, not as a number of records.
     */
    private void applyOperations(TileMap item) {
        int offset = item.dataOffsets[item.parentIndex];
        offset += 4;
        int numEvents = AppBootstrap.bytesToInt(item.cacheBytes, offset);
        offset += 2;
        int endoffset = offset + numEvents;
        while (offset < endoffset) {
            int eventType = item.cacheBytes[offset++];
            // The payload length is a signed byte, so values above 127 come out negative and move
            // the offset backwards.
            int datalen =   item.cacheBytes[offset++];
            switch (eventType) {
                case 101: {
                    // expand: restore the saved sizes of the children
                    int i = item.findMapping(AppBootstrap.bytesToInt(item.cacheBytes, offset));
                    int doffset = item.dataOffsets[i];
                    item.cacheBytes[doffset] = (byte) AppBootstrap.bytesToBytes(item.cacheBytes[doffset], 1);
                    // The child sizes are restored before h is read, so the shift uses the
                    // parent's current offsets2 value.
                    for (int j = i + 1; j < item.rows[i]; j++) {
                        item.ids2[j] = item.widths[j];
                        item.offsets2[j] = item.heights[j];
                    }
                    int h = item.offsets2[i];
                    for (int j = item.rows[i]; j < item.count; j++) item.offsets[j] += h;
                    item.viewHeight += h;
                    break;
                }
                case 102: {
                    // select
                    int i;
                    // An unknown id (findMapping < 0) or an item that cannot be selected leaves
                    // the selection unchanged.
                    if ((i = item.findMapping(AppBootstrap.bytesToInt(item.cacheBytes, offset))) >= 0) {
                        if (AppBootstrap.isSelectable(item.kinds[i], item.subKinds[i])) {
                            item.prevIndex = item.parentIndex = (short) i;
                        }
                    }
                    break;
                }
                case 104: {
                    // collapse: hide the children
                    int i = item.findMapping(AppBootstrap.bytesToInt(item.cacheBytes, offset));
                    int doffset = item.dataOffsets[i];
                    // Bit 0 of the first data byte marks the item as collapsed. Case 101 sets a
                    // new value for that byte through bytesToBytes.
                    item.cacheBytes[doffset] |= 1;
                    for (int j = i + 1; j < item.rows[i]; j++) {
                        item.ids2[j] = 0;
                        item.offsets2[j] = 0;
                    }
                    // The shift is negative here, the mirror of case 101. For example, a parent
                    // height of 30 moves every following row up by 30 and shrinks viewHeight by
                    // 30.
                    int h = -item.offsets2[i];
                    for (int j = item.rows[i]; j < item.count; j++) item.offsets[j] += h;
                    item.viewHeight += h;
                    break;
                }
            }
            // Skips the payload whatever the type, so unknown event types are passed over and not
            // treated as errors.
            offset += datalen;
        }
        int y2 = item.offsets[item.parentIndex];
        int h = item.tileHeight;
        // Puts the selected item 2 pixels below the top edge, then clamps. With viewHeight 500,
        // tileHeight 200 and y2 450, the offset is first 448, then clamped to 300. Content shorter
        // than the tile ends at 0.
        item.offsetY = y2 - 2;
        int maxscroll = item.viewHeight - h;
        if (item.offsetY + h > item.viewHeight) item.offsetY = maxscroll;
        if (item.offsetY < 0) item.offsetY = 0;
        repaintIfCurrent();
    }
    /**
     * Resets every entry that shares the nesting level of the selected item's row, from that row
     * to the end of the list. Each copies its saved bytes back over the current script, takes its
     * enabled flag back from locked, and rebuilds its title from the icon. An entry whose copy
     * throws is skipped, and the others are still reset.
     */
    private static void restoreState(TileMap tileMap) {
        int tile = tileMap.rows[tileMap.parentIndex];
        int level = ((VectorEntry) tileMap.tiles.elementAt(tile)).width;
        int count = tileMap.tiles.size();
        for (int i = level; i < count; ++i) {
            VectorEntry vectorEntry;
            if ((vectorEntry = (VectorEntry) tileMap.tiles.elementAt(i)).width == level) {
                try {
                    byte[] backupData = vectorEntry.style;
                    byte[] data = vectorEntry.script;
                    // Copies data.length bytes, so the backup must be at least as long as the live
                    // array or the copy throws and this entry is skipped.
                    if (backupData != null && data != null) System.arraycopy(backupData, 0, data, 0, data.length);
                    vectorEntry.enabled = vectorEntry.locked;
                    vectorEntry.title = AppBootstrap.toTitle(vectorEntry.icon);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Searches forward for the first input item whose text contains query. The search starts just
     * after the selection when the selection is on screen, and at the first visible item
     * otherwise. On a match it selects and scrolls to that item. With no match, nothing changes.
     */
    public final void findNext(String query) {

        TileMap map = resolveItem(getSelectedItem());
        short[] range = visibleRange(map);
        int startIndex;
        if (map.parentIndex != -1 && map.parentIndex <= range[3] && map.parentIndex >= range[2]) {
            startIndex = map.parentIndex + 1;
        } else {
            startIndex = range[2];
        }

        // Stops quietly when the start lies outside the list, for example when the last item is
        // already selected.
        if (startIndex >= map.count || startIndex < 0) return;
        for (int i = startIndex; i < map.count; i++) {
            String text;
            if ((text = getItemText(map,i, DOMAINSTRING)) != null && text.indexOf(query) != -1) {
                map.parentIndex = (short) i;
                map.prevIndex = map.parentIndex;
                scrollHorizontal(map, Math.abs(map.offsets[i]));
                return;
            }
        }
    }
    public final String getTextToEnd(TileMap map) {
        return collectText(map, TOEND);
    }
    public final String getVisibleText(TileMap map) {
        return collectText(map, VISIBLE);
    }
    public final String getCurrentWord(TileMap map) {
        return collectText(map, DOMAINSTRING);
    }
    /**
     * Joins item texts for one of three modes. DOMAINSTRING gives the selected item plus its
     * continuation neighbours in text-flow maps. VISIBLE gives the items in the visible range.
     * TOEND gives every item from 0 to count. Returns null only when memory runs out; other
     * exceptions fall through and return what was gathered so far.
     */
    private final String collectText(TileMap tileMap, int mode) {
        int textMode = mode;
        if (tileMap == null) tileMap = resolveItem(getSelectedItem());
        TileMap map = tileMap;
        // Texts are fetched as DOMAINSTRING (input items) only in that mode. VISIBLE and TOEND
        // both fetch as TOEND (content items).
        textMode = textMode == 0 ? 0 : 2;
        final StringBuffer buffer = new StringBuffer();
        int startIndex = 0, endIndex = 0;
        if (mode == DOMAINSTRING) {
            startIndex = map.parentIndex;
            endIndex = startIndex;
            if (AppBootstrap.isTextFlow(map)) {
                while (AppBootstrap.isContinuation(map, startIndex, startIndex - 1)) {
                    startIndex--;
                    // This check runs after the decrement, so the loop can stop at -1. Reading
                    // item -1 then throws, and the caught exception leaves the result empty.
                    if (startIndex < 0) break;
                }
                while (AppBootstrap.isContinuation(map, endIndex, endIndex + 1)) {
                    endIndex++;
                    if (endIndex >= map.count) break;
                }
            }
        } else if (mode == VISIBLE) {
            short[] visibleRange = visibleRange(map);
            startIndex = visibleRange[2];
            endIndex = visibleRange[3];
        } else if (mode == TOEND) {
            // endIndex equals count and the loop is inclusive, so reading the last index throws.
            // The exception is caught, and the text gathered up to that point is returned.
            endIndex = map.count;
        }

        try {
            for (int i = startIndex; i <= endIndex; ++i) {
                String itemText;
                // In text-flow maps with VISIBLE mode, only items with a non-zero size that
                // overlap the scroll window are included.
                if ((!AppBootstrap.isTextFlow(map) || mode != VISIBLE || map.ids2[i] > 0
                            && map.offsets2[i] > 0 && AppBootstrap.intersects(
                                    map.scrollX,
                                    map.scrollY,
                                    map.tileWidth,
                                    map.tileHeight,
                                    map.ids[i],
                                    map.offsets[i],
                                    map.ids2[i],
                                    map.offsets2[i])) && (itemText =
                                    getItemText(map,i, textMode)) != null) {
                    buffer.append(itemText);
                }
            }
            return buffer.toString();
        } catch (Exception e) {} catch (OutOfMemoryError e) { 
            buffer.setLength(0);
            return null;
        }
        return buffer.toString();
    }
    /**
     * Reads the text of item index through its note index. Input items carry 4 extra header bytes
     * before the common 12-byte header. Returns null when the index is out of range, when the type
     * does not suit the mode, or when any read fails.
     */
    private String getItemText(TileMap tileMap, int index, int mode) {
        TileMap map = tileMap == null ? resolveItem(getSelectedItem()) : tileMap;
        int dataStart;
        if (map == null || index == -1 || index >= map.count) {
            return null;
        }
        byte type = map.kinds[index];
        byte subtype = map.subKinds[index];
        if (mode == DOMAINSTRING && !AppBootstrap.isInput(type, subtype)) return null;
        if (mode == VISIBLE && !AppBootstrap.isText(type)) return null;
        if (mode == TOEND && !AppBootstrap.isContent(type, subtype)) return null;
        dataStart = map.dataOffsets[index];

        try {
            if (AppBootstrap.isInput(type, subtype)) dataStart += 4;
            dataStart += 12;
            int index2 = AppBootstrap.readIndex(map.cacheBytes, dataStart);
            // This uses the tileMap argument and not the resolved map, so a null argument throws
            // here and the method returns null.
            char[] charArray = (char[]) tileMap.notes.elementAt(index2);
            return new String(charArray, 0, charArray.length);
        } catch (Exception e) {
            return null;
        } catch (Throwable e) {
            return null;
        }
    }
    public static byte[] getItemBytes(TileMap tileMap, int index) {
        return (byte[]) getItemValue(tileMap, index,1);
    }
    public static final String getItemString(TileMap tileMap, int index) {
        return (String) getItemValue(tileMap, index,0);
    }

    /**
     * Only items of kind 4/sub 6, kind 6, or kind 12/sub 8 carry a value. itemType 1 returns the
     * image bytes and 0 returns the string; any other value gives null. Any failure also returns
     * null.
     */
    private static final Object getItemValue(TileMap tileMap, int index, int itemType) {
        final TileMap map = tileMap;
        int itemOffset;
        if (index == -1) {
            return null;
        }
        if (!(map.kinds[index] == 4 && map.subKinds[index] == 6
                || map.kinds[index] == 6
                || map.kinds[index] == 12 && map.subKinds[index] == 8)) {
            return null;
        }
        int dataOffset = map.dataOffsets[index];
        try {
            // The cache is flushed before cacheBytes is read, so the offsets read here match the
            // stored data.
            map.flushCache();
            if (map.kinds[index] == 4) {
                dataOffset += 4;
            }
            itemOffset = AppBootstrap.readIndex(map.cacheBytes, dataOffset);
            int imageIndex = map.tileIds[itemOffset];
            if (itemType == 1) {
                return (byte[]) map.images.elementAt(imageIndex);
            }
            if (itemType != 0) {
                return null;
            }
            return (String) map.strings.elementAt(itemOffset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a kind-4 item's record from auxBytes into [text, image id Byte, second text, short,
     * short]. The record starts 7 bytes past the stored index; each text has a 2-byte length
     * prefix. If the read fails partway, the array is returned with the remaining fields null.
     * Returns null for index -1 or any other kind.
     */
    public static final Object[] getItemFields(TileMap tileMap, int index) {
        if (index == -1) return null;
        if (tileMap.kinds[index] != 4) return null;
        Object[] fieldArray = new Object[5];
        TileMap map = tileMap;
        int dataStart = map.dataOffsets[index];
        try {
            map.flushCache();
            int dataIndex = AppBootstrap.readIndex(map.cacheBytes, dataStart);
            dataIndex += 7;
            byte imageId = map.auxBytes[dataIndex++];
            fieldArray[1] = new Byte(imageId);

            final StringBuffer buffer = new StringBuffer(512);
            int textLength = AppBootstrap.bytesToInt(map.auxBytes, dataIndex);
            dataIndex += 2;

            AppBootstrap.decodeText(map.auxBytes, dataIndex, textLength, buffer);
            fieldArray[0] = buffer.toString();
            buffer.setLength(0);
            dataIndex += textLength;
            textLength = AppBootstrap.bytesToInt(map.auxBytes, dataIndex);
            dataIndex += 2;

            AppBootstrap.decodeText(map.auxBytes, dataIndex, textLength, buffer);
            fieldArray[2] = buffer.toString();
            buffer.setLength(0);
            dataIndex += textLength;
            int intValue = AppBootstrap.bytesToInt(map.auxBytes, dataIndex);
            dataIndex += 2;

            // The cast to short makes values of 0x8000 and above negative, for example 65535
            // becomes -1.
            fieldArray[3] = new Integer((short) intValue);
            intValue = AppBootstrap.bytesToInt(map.auxBytes, dataIndex);
            fieldArray[4] = new Integer((short) intValue);

        } catch (Exception e) {}
        return fieldArray;
    }
    /**
     * Writes value into every input item of the continuation run that holds index. It first walks
     * back to the start of the run, then forward until the run ends or an item that is not an
     * input is reached. Errors are ignored.
     */
    public static void updateItemValue(TileMap tileMap, int index,int value) {
        int offset;
        final TileMap map = tileMap;
        try {
            offset=index;
            while (offset > 0 && AppBootstrap.isContinuation(map, offset, offset - 1)) {
                offset--;
            }
            for (;; offset++) {
                if (offset == -1 || !AppBootstrap.isInput(map.kinds[offset], map.subKinds[offset])) break;

                int dataOffset = map.dataOffsets[offset];
                dataOffset += 4;
                if (map.cacheBytes != null) AppBootstrap.writeValue(map.cacheBytes, dataOffset, value);
                if (!AppBootstrap.isContinuation(map, offset, offset + 1)) break;
            }
        } catch (Exception e) {

        }
    }
    public static Object[] getCurrentFields(TileMap map) {
        return getItemFields(map, map.parentIndex);
    }
    /**
     * Turns on the entry of the selected row. Kind-12/sub-3 entries at the same level with a
     * matching header are turned off, so only one stays on. Pinned, null or already enabled
     * entries are left as they are.
     */
    private void activateItem(TileMap tileMap) {
        TileMap map = tileMap;
        int row = map.rows[map.parentIndex];
        VectorEntry vectorEntry = (VectorEntry) map.tiles.elementAt(row);
        if (vectorEntry == null || vectorEntry.pinned) {
            return;
        }
        if (!vectorEntry.enabled) {
            vectorEntry.enabled = true;
            int count = map.tiles.size();
            VectorEntry tileEntry;
            // deselect the other radio buttons of the same group
            for (int x = 0; x < count; ++x) {

                if ((tileEntry = (VectorEntry) map.tiles.elementAt(x)).type == 12
                        && tileEntry.subtype == 3 && x != row &&
                                tileEntry.width == vectorEntry.width && AppBootstrap.matches(vectorEntry.header, tileEntry.header)) {
                    tileEntry.enabled = false;
                }
            }
            if (vectorEntry.hidden) {
                // Hidden entries submit the map's item data as soon as they change.
                host.submit(null,map,AppBootstrap.itemData(map));
            }
            repaintIfCurrent();
        }
    }
    public final void setItemLabel(String label) {
        TileMap map = resolveItem(getSelectedItem());
        int index = map.parentIndex;
        int entryIndex = map.rows[index];
        VectorEntry entry = (VectorEntry) map.tiles.elementAt(entryIndex);
        entry.title = label;
    }
    /**
     * Moves the selection one step in direction column (1 down, -1 up). When steps is 1, the
     * nearest selectable item in the next line is picked by horizontal distance. The view scrolls
     * by a quarter of a tile when the target is not reachable yet. Marked maps wrap around at
     * either end. All exceptions end the move silently.
     */
    private void moveCursor(TileMap tileMap, int column, int steps) {
        final TileMap map= tileMap;
        if(map.count <= 0 &&!map.isSelected() && host.screens.size()<=0) return;
        int currentPos = map.parentIndex;
        boolean moveRight = false;
        boolean scrolling = false;
        int moved = 0;
        int tileHeight = map.tileHeight;
        boolean multiple = host.screens.size() > 1;
        TileMap contents = null;
        boolean contentsUnselect = false;
        int hsize = AppBootstrap.lineHeight(AppBootstrap.resolveFont(map.counter) == null ? host.defaultFont : map.counter);
        if (map.isSelected()) {
            contentsUnselect = (contents = getSelectedItem()).isHidden() && contents.hasMultipleListeners();
        }
        boolean scrollUnderFirst = !map.isMarked() && (map.scrollY == 0 || contents != null && contents.anim == 1)
                                   && multiple && column == -1;
        try {
            // A short pause, likely to throttle repeated key moves.
            AppBootstrap.pause(5L);
            if (contentsUnselect) {
                if (contents.anim == 0 && currentPos == -1 && column == 1) {
                    contents.anim = 1;
                    return;
                }
                if (!multiple && contents.anim == 1 && currentPos == -1 && column == -1) {
                    return;
                }
            }
            if (currentPos < 0 && !scrollUnderFirst && (!contentsUnselect || contents.anim != 1 || column != -1)) {
                moved = 1;
                int i;
                if (column == 1) {
                    for (i = 0; i < map.count; ++i) {
                        if (map.kinds[i] != 11 && map.kinds[i] != 14) {
                            currentPos = i;
                            break;
                        }
                    }
                } else {
                    for (i = map.count - 1; i >= 0; --i) {
                        if (map.kinds[i] != 11 && map.kinds[i] != 14) {
                            currentPos = i;
                            break;
                        }
                    }
                }
            }
            do {
                scanloop: {
                    if (map.count != 0 && currentPos != -1) {
                        int y = Math.abs(map.offsets[currentPos]);
                        visibleCheck: {
                            int windowBottom;
                            // The item's bottom edge lies above the scroll window (-1) or its top
                            // lies below it (1). When it is inside the window, the jump is
                            // skipped.
                            if ((map.offsets[currentPos] >= 0 ? map.offsets[currentPos] + map.offsets2[currentPos] : Math.abs(map.offsets2[currentPos]) + hsize) < map.scrollY) {
                                windowBottom = -1;
                            } else {
                                if (y <= map.scrollY + tileHeight) {
                                    break visibleCheck;
                                }
                                windowBottom = 1;
                            }
                            // the current item is off-screen: jump to a focusable one
                            if (!moveRight) {
                                moved = 1;
                                if (column == 1) {
                                    for (int i = 0; i <= map.count - 1; i++) {
                                        if (isFocusable(map, i, -1) && map.kinds[i] != 11 && map.kinds[i] != 14
                                                && map.offsets2[i] != 0 && map.ids2[i] != 0 && (windowBottom != -1 || i > currentPos)) {
                                            currentPos = i;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = map.count - 1; i >= 0; i--) {
                                        if (isFocusable(map, i, -1) && map.kinds[i] != 11 && map.kinds[i] != 14
                                                && map.offsets2[i] != 0 && map.ids2[i] != 0 && (windowBottom != 1 || i < currentPos)) {
                                            currentPos = i;
                                            break;
                                        }
                                    }
                                }
                                while (AppBootstrap.isContinuation(map, currentPos, currentPos - column)) {
                                    currentPos -= column;
                                    moved = 0;
                                }
                                if (moved == 0 && currentPos != map.parentIndex) {
                                    map.parentIndex = (short) currentPos;
                                    return;
                                }
                            }
                        }
                        int startScan = 0;
                        int endScan = 0;
                        if (map.count != 0 && steps == 1 && map.parentIndex >= 0) {
                            int start;
                            if ((start = map.offsets[map.parentIndex]) > 0) {
                                startScan = column == 1 ? start + map.offsets2[map.parentIndex] : start;
                                endScan = map.ids[map.parentIndex];
                            } else {
                                startScan = column == 1 ? Math.abs(map.offsets2[map.parentIndex]) : Math.abs(start);
                                endScan = Math.abs(map.ids[map.parentIndex]);
                            }
                        }
                        int best = -1;
                        int y2 = -1;
                        int endp2 = -1;
                        while (currentPos >= 0 && currentPos <= map.count - 1) {
                            if (map.count != 0) {
                                byte type1 = map.kinds[currentPos];
                                byte subtype1 = map.subKinds[currentPos];
                                int pos = map.ids[currentPos];
                                int posp = map.offsets[currentPos];
                                int posp2 = map.ids2[currentPos];
                                int endp = map.offsets2[currentPos];
                                if (moved++ > 0 && AppBootstrap.isSelectable(type1, subtype1) && posp2 != 0 && endp != 0) {
                                    if (steps == 0 || moveRight) {
                                        break scanloop;
                                    }
                                    pos = Math.abs(pos);
                                    if (column == 1) {
                                        int top;
                                        if ((top = Math.abs(posp)) >= startScan) {
                                            if (top != y2 && y2 != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            int diff;
                                            // Items whose horizontal position is within 5 pixels
                                            // of the start item count as the same column, and the
                                            // scan stops there.
                                            if ((diff = Math.abs(pos - endScan)) < 5) {
                                                break scanloop;
                                            }
                                            // Once the distance stops shrinking, the previous
                                            // candidate was the closest in that line.
                                            if (diff >= endp2 && endp2 != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            endp2 = diff;
                                            y2 = top;
                                            best = currentPos;
                                        }
                                    } else {
                                        int bottom;
                                        if ((bottom = posp > 0 ? posp + endp : Math.abs(endp)) < startScan) {
                                            if (bottom != y2 && y2 != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            int diff;
                                            if ((diff = Math.abs(pos - endScan)) < 5) {
                                                break scanloop;
                                            }
                                            if (diff >= endp2 && endp2 != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            endp2 = diff;
                                            y2 = bottom;
                                            best = currentPos;
                                        }
                                    }
                                }
                                // Skips the rest of the continuation run, so one wrapped item
                                // counts as one step.
                                while (AppBootstrap.isContinuation(map, currentPos, currentPos += column)) {}
                            }
                        }
                        if (best != -1 && currentPos != best && steps == 1) {
                            currentPos = best;
                        }
                    }
                }
                moveRight = false;
                if (currentPos >= 0 && currentPos <= map.count - 1) {
                    if (contentsUnselect) contents.anim = 0;
                } else {
                    // moved past either end of the list
                    if (contentsUnselect) {
                        if (column == -1) {
                            if (map.parentIndex != -1) {
                                if (map.scrollY != 0) {
                                    map.offsetY = 0;
                                    map.scrollY = 0;
                                    return;
                                }
                                contents.anim = 1;
                                map.parentIndex = -1;
                                map.prevIndex = -1;
                                return;
                            }
                            if (multiple && map.parentIndex == -1) {
                                contents.anim = 0;
                            } else if (!multiple && map.parentIndex == -1) {
                                contents.anim = 1;
                            }
                        } else if (contents.anim == 1 && map.count > 0) {
                            contents.anim = 0;
                        }
                    }
                    if (scrollUnderFirst && map != activeItem) {
                        map.prevIndex = -1;
                        map.parentIndex = -1;
                        host.setMode((byte) 8, false);
                        return;
                    }
                    if (!map.isMarked()) {
                        // Unmarked maps scroll by a quarter tile in place of wrapping. For
                        // example, a 200-pixel tile scrolls by 50.
                        int delta = (tileHeight >> 2) * column;
                        this.applyScroll(map,0, delta);
                        return;
                    }
                    this.snapToEdge(map);
                    moveRight = true;
                    // Adding count before the modulo wraps -1 to count - 1, since % keeps the sign
                    // of a negative left side.
                    currentPos += map.count;
                    currentPos %= map.count;
                    map.parentIndex = (short) currentPos;
                    scrolling = true;
                }
            } while (moveRight);
            if (scrolling) {
                if (AppBootstrap.isSelectable(map.kinds[currentPos], map.subKinds[currentPos])) {
                    map.parentIndex = (short) currentPos;
                }
                return;
            }

            int y3 = Math.abs(map.offsets[currentPos]);
            int endp3 = map.offsets[currentPos] + map.offsets2[currentPos];
            if (endp3 < 0) {
                endp3 = Math.abs(map.offsets2[currentPos]) + hsize;
            }
            boolean proceed = false;
            // The target lies entirely off the window in the direction of travel, so the view
            // jumps straight to it.
            if (column == 1 && y3 < map.scrollY && endp3 < map.scrollY) {
                scrollHorizontal(map, y3);
                proceed = true;
            }
            if (column == -1 && y3 > map.scrollY + tileHeight && endp3 > map.scrollY + tileHeight) {
                scrollHorizontal(map, y3);
                proceed = true;
            }
            if (!proceed) {
                if ((y3 < map.scrollY || y3 >= map.scrollY + tileHeight) && (endp3 < map.scrollY
                        || endp3 >= map.scrollY + tileHeight)) {
                    int delta = (tileHeight >> 2) * column;
                    this.applyScroll(map,0, delta);
                    return;
                }
                // Scrolls a little further while less than one line height of the target is
                // visible.
                if (Math.max(endp3 - hsize, y3) < map.scrollY && column == -1 || Math.min(endp3, y3 + hsize) > map.scrollY + tileHeight && column == 1) {
                    int delta = (tileHeight >> 2) * column;
                    this.applyScroll(map,0, delta);
                    return;
                }

            }
            if (AppBootstrap.isSelectable(map.kinds[currentPos], map.subKinds[currentPos])) {
                map.parentIndex = (short) currentPos;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
