import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Board host = null;
    Pane pane = null;
    DragHandler linkedHandler = null;
    private Region activeRegion = null;
    Vector items;
    private Hashtable cache = new Hashtable<>();
    CloseHandler closeHandler = null;
    private byte mode = 0;
    byte itemCount = 0;
    String message = null;
    int messageStart = 0;
    private int messageCount = 1;
    Object payload = null;
    byte[] data = null;
    private Image bufferImage = null;
    private byte flags = 0;
    private boolean dirty = false;
    private int scrollX = 0;
    private int scrollY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Object selection = null;
    private Object extra = null;
    private byte state = 0;
    public byte status = 0;
    private Region previousRegion = null;
    private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156,
            2500654, 2303275, 2369068, 2763827, 3487552, 5921634};

    private static void drawTextItem(int item, TileMap tm, Painter g, Board parent, int clipX, int clipY, int clipWidth, int clipHeight) {
        char[] string = null;
        // Any exception, including an out-of-range index or null string, ends drawing of this item
        // silently.
        try {
            int offs = tm.dataOffsets[item];
            boolean isRoundingPhone = parent.themeId == 3;
            boolean sTextType = AppBootstrap.isSpecialKind(tm.kinds[item], tm.subKinds[item]);
            boolean sSelectedItem = tm.anchor != -1 && tm.anchor == item;
            // Special kinds carry four extra leading bytes before the color field, so the record
            // is read from offs + 4.
            if (sTextType) {
                offs += 4;
            }
            int color = AppBootstrap.readInt(tm.cacheBytes, offs);
            offs += 4;
            // Only colors outside the two excluded values are remapped; -1577058305 and
            // non-special text on the rounding theme map to colors[47], -1560281089 and special
            // text on that theme to colors[48].
            if ((color != 260985 || tm.layerType != 1) && color != 13639824) {
                if (color != -1577058305 && (!isRoundingPhone || sTextType)) {
                    if (color == -1560281089 || isRoundingPhone && sTextType) {
                        color = parent.colors[48];
                    }
                } else {
                    color = parent.colors[47];
                }
            }
            // When the map needs rescaling, text is replaced by a filled rectangle in the resolved
            // color; the later fields are never read.
            if (tm.needsRescale()) {
                drawRectItem(tm, g, tm.ids[item], tm.offsets[item], tm.ids2[item], tm.offsets2[item], color);
                return;
            }
            boolean bUndelined = (AppBootstrap.readInt(tm.cacheBytes, offs) & 1) == 1;
            offs += 4;
            int font0 = AppBootstrap.readInt(tm.cacheBytes, offs);
            offs += 4;
            boolean bAccessed = item == tm.parentIndex || AppBootstrap.isAncestor(tm, tm.parentIndex, item);
            int idxString = AppBootstrap.readInt(tm.cacheBytes, offs);
            offs += 4;
            if (tm.notes != null && idxString >= 0 && idxString < tm.notes.size()) {
                string = (char[]) tm.notes.elementAt(idxString);
            }
            int indexStr = AppBootstrap.readIndex(tm.cacheBytes, offs);
            int[] indices = indexStr < tm.slotData.length && indexStr >= 0 ?
                    (int[]) tm.slotData[indexStr] : null;
            // Without line break data nothing is drawn, and the font has not yet been changed, so
            // there is nothing to restore.
            if (indices == null) {
                return;
            }
            Font oldFont = g.getFont();
            int fheight = AppBootstrap.fontHeight(font0);
            if (AppBootstrap.fontFor(font0) != null) {
                g.setFont(AppBootstrap.fontFor(font0));
            }
            int cFrom;
            if (bAccessed) {
                if (sSelectedItem) {
                    cFrom = parent.colors[22];
                } else {
                    cFrom = parent.colors[12];
                }
            } else {
                cFrom = tm.flagsArr[tm.colorSlots[item]];
            }
            // This sentinel color, and any unaccessed item on the rounding theme, fall back to the
            // board default highlight.
            if (cFrom == -1140850689 || (!bAccessed && isRoundingPhone)) {
                cFrom = Board.defaultColor;
            }
            int n;
            if (indices.length > 1) {
                g.setColor(color);
                int dOffset = 0;
                // A negative row value carries an extra horizontal indent for the continuation
                // lines: -1 gives 0, -5 gives 4; below -10000 the indent is reduced by 10000
                // again.
                if (tm.rows[item] < 0) {
                    dOffset = -tm.rows[item] - 1;
                }
                if (tm.rows[item] < -10000) {
                    dOffset -= 10000;
                }
                int currOffsX = -tm.ids[item];
                // The indent is applied to the first line only while the row value is above
                // -10000; with larger encodings only the wrapped lines after it get dOffset.
                if (tm.rows[item] > -10000) {
                    currOffsX += dOffset;
                }
                int striPrev = 0;
                int currOffsY = -tm.offsets[item];
                // the last entry holds the height of the first line, -1 once used
                int av1 = indices[indices.length - 1];
                for (n = 1; n < indices[0]; ++n) {
                    boolean doRendering = AppBootstrap.overlaps(currOffsX, currOffsY, tm.tileWidth, AppBootstrap.fontHeight(font0),
                            clipX, clipY, clipWidth, clipHeight);
                    // Width of the current slice from the previous break to this break, used for
                    // both the highlight box and the underline length.
                    int ss = AppBootstrap.measureText(font0, string, striPrev, indices[n] - striPrev);
                    // Accessed text is drawn on a highlight box in cFrom and then in colors[11];
                    // the color stays switched for all later lines.
                    if (bAccessed && doRendering) {
                        g.setColor(cFrom);
                        g.fillBox(currOffsX - 2, currOffsY, ss + 4, fheight);
                        g.fillRect(currOffsX - 1, currOffsY, ss + 2, fheight);
                        if (bAccessed) {
                            color = parent.colors[11];
                        }
                        g.setColor(color);
                    }
                    if (doRendering) {
                        g.drawChars(string, striPrev, indices[n] - striPrev, currOffsX, currOffsY);
                        if (bUndelined) {
                            g.drawLine(currOffsX, currOffsY + (fheight >> 1), currOffsX + ss - 1, currOffsY + (fheight >> 1));
                        }
                    }
                    striPrev = indices[n];
                    // Every line after the first starts at the scroll bar width plus the indent,
                    // not at the item's own x, so wrapped text aligns to the left margin.
                    currOffsX = ScreenMetrics.scrollBarWidth + dOffset;
                    // The first advance uses the stored first-line height, every later one the
                    // font height; both add tm.bgKind as line spacing.
                    if (av1 != -1) {
                        currOffsY = currOffsY + av1 + tm.bgKind;
                        av1 = -1;
                    } else {
                        currOffsY = currOffsY + AppBootstrap.fontHeight(font0) + tm.bgKind;
                    }
                }
            } else {
                boolean ss = AppBootstrap.overlaps(tm.ids[item], tm.offsets[item], tm.tileWidth, AppBootstrap.fontHeight(font0),
                        clipX, clipY, clipWidth, clipHeight);
                if (bAccessed) {
                    g.setColor(cFrom);
                    g.fillBox(tm.ids[item] - 2, tm.offsets[item], AppBootstrap.measureText(font0, string) + 4, fheight);
                    g.fillRect(tm.ids[item] - 1, tm.offsets[item], AppBootstrap.measureText(font0, string) + 2, fheight);
                    if (bAccessed) {
                        if (isRoundingPhone && sSelectedItem) {
                            color = 3635230;
                        } else {
                            color = parent.colors[11];
                        }
                    }
                }
                g.setColor(color);
                if (ss) {
                    // string may be null here when idxString was out of range; the resulting
                    // exception is swallowed by the outer catch.
                    g.drawChars(string, 0, string.length, tm.ids[item], tm.offsets[item]);
                    if (bUndelined) {
                        g.drawLine(tm.ids[item], tm.offsets[item] + (tm.offsets2[item] >> 1), tm.ids[item] + tm.ids2[item] - 1,
                                tm.offsets[item] + (tm.offsets2[item] >> 1));
                    }
                }
            }

            // The old font is restored only when a font was set; an exception skips this and
            // leaves the painter font changed.
            if (AppBootstrap.fontFor(font0) != null) {
                g.setFont(oldFont);
            }
        } catch (Exception e) {
        }
    }

    private final void drawImageCell(int item, TileMap tm, Painter g) {
        short posx = tm.ids[item];
        int posy = tm.offsets[item];
        short width = tm.ids2[item];
        int height = tm.offsets2[item];
        Image imgFrame = host.getIcon(45);
        g.setColor(0xdedede);
        g.fillRect(posx + 1, posy + 1, width - 2, height - 2);
        g.drawImage(imgFrame, posx + ((width - imgFrame.getWidth()) >> 1), posy + ((height - imgFrame.getHeight()) >> 1),
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xc6c6c6);
        g.drawRect(posx, posy, width - 1, height - 1);
    }

    private void drawTabHeader(Painter g, TileMap tm, int item) {
        short posx = tm.ids[item];
        int posy = tm.offsets[item];
        short width = tm.ids2[item];
        int height = tm.offsets2[item];
        int color;
        int bcolor;
        int slope = 6;
        if (host.themeId == 3) {
            color = 2371660;
            bcolor = 2106154;
        } else {
            int offset = tm.dataOffsets[item];
            color = AppBootstrap.readInt(tm.cacheBytes, offset);
            offset += 4;
            bcolor = AppBootstrap.readInt(tm.cacheBytes, offset);
        }

        g.save();
        int x1 = posx + 30;
        int y = posy + 0;
        int x2 = x1;
        try {
            // small triangular tab above the box
            for (int i = 0; i < slope; i++) {
                if (i == 0) {
                    g.setColor(color);
                    g.drawLine(x1, y + i, x1, y + i);
                } else {
                    g.setColor(color);
                    g.drawLine(x1 - i, y + i, x1 + i, y + i);
                    g.setColor(bcolor);
                    g.drawLine(x1 - i + 1, y + i, x1 + i - 1, y + i);
                }
            }
            // After the triangle, x1 and x2 mark the tab base edges; the box starts slope pixels
            // lower and the base line is painted over in bcolor so the tab opens into the box.
            x1 -= slope;
            y += slope;
            x2 += slope;
            g.setColor(color);
            g.fillBox(posx, y, width, height - slope);
            g.setColor(bcolor);
            g.fillRect(posx + 1, y + 1, width - 2, height - slope - 2);
            g.drawLine(x1 + 1, y, x2 - 1, y);
        } catch (Exception ex) {
        }
        g.restore();
    }

    private final void drawLabeledItem(Painter g, TileMap tm, int item, int charscale) {
        g.save();
        try {
            int offs = tm.dataOffsets[item];
            // Kind 4 records start four bytes later, like special text kinds.
            if (tm.kinds[item] == 4) {
                offs += 4;
            }
            int idxParams = AppBootstrap.readInt(tm.cacheBytes, offs);
            offs += 4;
            short indexImage = tm.info[idxParams];
            int x = tm.ids[item];
            int y = tm.offsets[item];
            int width = tm.ids2[item];
            int height = tm.offsets2[item];
            // readPair returns the decoded text and its byte length, which advances the read
            // offset.
            Object[] r = AppBootstrap.readPair(tm.cacheBytes, offs);
            String text = (String) r[0];
            offs += ((Integer) r[1]).intValue();
            int wZoom = 0;
            int hZoom = 0;
            boolean vector = false;
            // A flag byte of 1 means a packed vector size follows; for example 0x06400C8 gives
            // wZoom 100 and hZoom 200.
            if (tm.cacheBytes[offs++] == 1) {
                // width and height packed as 12 and 20 bits
                int wh = AppBootstrap.readInt(tm.cacheBytes, offs);
                wZoom = wh >>> 20;
                hZoom = wh & 0xfffff;
                vector = true;
            }
            boolean emptyTableCell = tm.kinds[item] == 6 && tm.subKinds[item] == -1 && tm.layerType == 0;
            boolean rescaled = tm.needsRescale();
            if (rescaled) {
                x = tm.scaleDown(x);
                y = tm.scaleOffset(y);
                width = Math.max(tm.scaleLength(width), 1);
                height = Math.max(tm.scaleSpan(height), 1);
                if (vector) {
                    wZoom = Math.max(tm.scaleLength(wZoom), 1);
                    hZoom = Math.max(tm.scaleLength(hZoom), 1);
                }
            }
            Image im = null;
            boolean hasSource = false;
            // Images are used only when the item is shown at its natural size with no scale
            // direction; other sizes fall to the placeholder branch.
            if (indexImage >= 0 && tm.imageCache != null && indexImage < tm.imageCache.size()
                    && tm.ids2[item] == tm.widths[item] && tm.offsets2[item] == tm.heights[item] && tm.scaleDir == 0) {
                try {
                    String strKey = (String) tm.strings.elementAt(idxParams);
                    // Flag 2 in charscale selects mode 0 (load now) or 1 (queue) depending on size
                    // and selection state; without it the mode is 2 and nothing is loaded.
                    int loadMode = AppBootstrap.hasFlag(charscale, 2)
                            ? !tm.isSmall2() && (Board.hasSelection() || AppBootstrap.selectedSlot == -1) ? 0 : 1
                            : 2;
                    // An empty key is replaced by the map's string form plus the image index so
                    // each image still gets a distinct cache key.
                    if (AppBootstrap.isEmpty(strKey)) {
                        strKey = AppBootstrap.concat(tm.toString(), String.valueOf(indexImage));
                    }
                    // Vector images are keyed on their packed size, others on the drawn size, so
                    // differently sized copies are cached apart.
                    Long nthKey = AppBootstrap.loadKey(strKey, vector ? wZoom : width, vector ? hZoom : height);
                    Image nthImage = Board.cachedImage(nthKey);
                    if (nthImage == null) {
                        nthImage = (Image) tm.imageCache.elementAt(indexImage);
                    }
                    // a missing image is loaded now (mode 0) or queued (mode 1) once scrolling has settled
                    if (loadMode != 2 && (tm.isSmall() && tm.scrollY == tm.scrollY2 || !tm.isSmall() && tm.zeroX == tm.zeroY)
                            && (host.zoomMode != 2 || loadMode == 0) && nthImage == null) {
                        if (tm.images.elementAt(indexImage) != null) {
                            if (loadMode == 0) {
                                nthImage = tm.getImage(indexImage, item);
                            } else {
                                host.storeImage(tm, nthKey, item, indexImage);
                            }
                        }
                    }
                    im = nthImage;
                    hasSource = tm.images.elementAt(indexImage) != null;
                } catch (Exception ex) {
                }
            }

            boolean roundingPhone = this.host.themeId == 3;
            if (im != null && im != AppBootstrap.emptyImage && width > 0 && height > 0) {
                if (AppBootstrap.useTiling(tm)) {
                    int w = im.getWidth();
                    int h = im.getHeight();
                    int xc = g.getClipX();
                    int yc = g.getClipY();
                    int wc = g.getClipWidth();
                    int hc = g.getClipHeight();
                    // tiny tiles over a large area are first enlarged to cut the number of draw calls
                    if ((wc * hc) / (w * h) > 500 && (w * h) < 625) {
                        int nw = w, nh = h;
                        if ((wc / w) > (hc / h)) {
                            nw = w << 2;
                        } else {
                            nh = h << 2;
                        }
                        // If the larger buffer cannot be created, tiling continues with the
                        // original tile.
                        try {
                            Image rough = Image.createImage(nw, nh);
                            Graphics graph = rough.getGraphics();
                            for (int xx = 0; xx < nw; xx += w) {
                                for (int yy = 0; yy < nh; yy += h) {
                                    graph.drawImage(im, xx, yy, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            im = rough;
                            w = nw;
                            h = nh;
                        } catch (Throwable ex) {
                        }
                    }
                    if (w >= width && h >= height) {
                        g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Only tiles that intersect the current clip are drawn.
                        for (int j = y; j < y + height; j += h) {
                            for (int k = x; k < x + width; k += w) {
                                if (AppBootstrap.overlaps(xc, yc, wc, hc, k, j, w, h)) {
                                    g.drawImage(im, k, j, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                } else {
                    g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
                }

                // The overlay label appears only on the focused, wider-than-screen item of a layer
                // of type 1 without flag 8 while no drag items are held.
                if (width > Board.screenWidth - ScreenMetrics.scrollBarWidth && !AppBootstrap.hasFlag(tm.layerFlags, 8) &&
                        tm.layerType == 1 && item == tm.parentIndex && itemCount == 0) {
                    g.pushClip();
                    g.clipRect(x, y, width, height);
                    String snippet = WebClient.dialogMessages[95];
                    g.setColor(host.colors[10]);
                    AppBootstrap.prepareText();
                    g.fillRect(x + 3, y + 3, AppBootstrap.textWidth(0, snippet) + 2, AppBootstrap.fontHeight(0) + 4);
                    g.setColor(0xffffff);
                    g.setAlpha(0);
                    g.drawString(snippet, x + 4, y + 4);
                    g.popClip();
                }
            } else if ((!emptyTableCell || im != null && im != AppBootstrap.emptyImage) && width > 0 && height > 0) {
                int colorCached = roundingPhone ? 3033970 : 13684944;
                int colorText = roundingPhone ? 3033970 : 0;
                String dispText = AppBootstrap.isEmpty(text) ?
                        WebClient.dialogMessages[22] : text;
                // A framed placeholder with text is shown only when the map is unscaled and no
                // image source exists; otherwise a flat grey box marks a pending image.
                if (!rescaled && !hasSource) {
                    g.setColor(colorCached);
                    g.fillBox(x, y, width, height);
                    g.setColor(colorText);
                    g.setAlpha(0);
                    Image img;
                    // The icon is dropped when the text would not fit alongside it with 16 pixels
                    // of room.
                    if (!AppBootstrap.isEmpty(dispText) &&
                            (width <= (AppBootstrap.textWidth(this.host.font, dispText) + 16))) {
                        img = null;
                    } else {
                        int activeIdx =
                                isCapturing() && closeHandler != null && closeHandler.target == resolveItem(getSelectedItem()) ?
                                        31 : 32;
                        img = host.getIcon(activeIdx);
                    }
                    if (img != null) {
                        g.pushClip();
                        g.clipRect(x, y, width - 2, height - 2);
                        // x and y are advanced by one before drawing so the icon sits inside the
                        // one-pixel border; the text then starts after the icon.
                        g.drawImage(img, ++x, ++y, Graphics.TOP | Graphics.LEFT);
                        g.popClip();
                        x += img.getWidth();
                        width -= img.getWidth() + 1;
                    }
                    g.drawAligned(dispText, x + 1, y, width - 3, height - 2, 1, 1);
                } else {
                    g.setColor(14474460);
                    g.fillRect(x, y, width, height);
                }
            }
        } catch (Exception ex) {
        } finally {
            g.restore();
        }
    }

    private final void drawSuggestion(int item, Record rp, TileMap tnow, Painter g) {
        // A missing item or record draws nothing; the painter state is saved only after these
        // checks.
        if (item == -1 || rp == null) {
            return;
        }
        if (rp == null || tnow == null || g == null) {
            return;
        }
        g.save();
        try {
            int[] coords = new int[4];
            computeBounds(tnow, item, coords);
            int startx = coords[0];
            int starty = coords[1];
            int width = coords[2];
            int height = coords[3];
            int space = 4;
            int bbWidth = width - 8;
            int bbHeight = height - 8;
            int where = startx + space;
            int where2 = bbWidth;
            Image icon = null;
            boolean isKeyword = false;
            int wy = (starty + ((height + 2) / 2) - 1) - (bbHeight / 2);
            boolean focused = tnow.parentIndex == item;
            String ss = AppBootstrap.stringOf(rp.type);
            String curr = AppBootstrap.stringOf(rp.header);
            if (ss.equals("ext:uip")) {
                icon = host.getIcon(13);
            } else if (ss.equals("keyword")) {
                icon = host.getCursorImage();
                if (icon == null || host.activeLayer == -1) {
                    icon = host.getIcon(11);
                }
                isKeyword = true;
            }
            // Keyword rows move the inner box down by two pixels, all others up by two.
            if (isKeyword) {
                wy += 2;
            } else {
                wy -= 2;
            }
            int[] c1 = null;
            int[] c2 = null;
            int[] c3 = null;
            int[] bcolor = null;
            // An unknown theme leaves the arrays null; the resulting exception ends drawing and
            // the finally block restores the painter.
            switch (host.themeId) {
                case 0:
                case 2:
                    if (isKeyword) {
                        c1 = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227,
                                8750469, 8487297};
                        c2 = new int[]{13355980, 12040119};
                    } else {
                        c1 = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921,
                                6316128, 6250335};
                        c3 = new int[]{5066061, 4276288};
                    }
                    bcolor = new int[]{9605778, 16777215};
                    break;
                case 1:
                    if (isKeyword) {
                        c1 = new int[]{16763601, 16762831, 16762317, 16761547, 16761033, 16760005, 16758978,
                                16758207, 16757437, 16690617};
                        c2 = new int[]{16706286, 268359133};
                    } else {
                        c1 = new int[]{16691130, 16689846, 16689076, 16688305, 16687534, 16686507, 16685993,
                                16685222, 16684452, 16684452};
                        c3 = new int[]{16614300, 15820423};
                    }
                    bcolor = new int[]{15107226, 16777215};
                    break;
                case 4:
                    if (isKeyword) {
                        c1 = new int[]{16768428, 16702634, 16702375, 16701860, 16636065, 16635806, 16569755,
                                16569495, 16503444, 16437392};
                        c2 = new int[]{16445925, 16506809};
                    } else {
                        c1 = new int[]{16437134, 16436874, 16370822, 16304771, 16304511, 16238460, 16238202,
                                16237944, 16172149, 16172148};
                        c3 = new int[]{16306062, 14594153};
                    }
                    bcolor = new int[]{9605778, 16777215};
                    break;
                case 3:
                    if (isKeyword) {
                        c1 = new int[]{1645085};
                        c2 = new int[]{2369068, 1645085};
                    } else {
                        c1 = new int[]{1645085};
                        c3 = new int[]{723984};
                    }
                    bcolor = new int[]{3554628, 723984};
                    break;
                default:
                    break;
            }

            g.fillGradient(c1, startx, starty, width, height, true);

            // Keywords get the c2 lines along the top edge, other kinds the c3 lines along the
            // bottom edge.
            if (isKeyword) {
                for (int i = 0; i < c2.length; ++i) {
                    g.setColor(c2[i]);
                    g.drawLine(startx, starty + i, startx + width - 1, starty + i);
                }
            } else {
                for (int i = 0; i < c3.length; ++i) {
                    g.setColor(c3[i]);
                    g.drawLine(startx, starty + height - c3.length + i, startx + width - 1,
                            starty + height - c3.length + i);
                }
            }

            where = drawIconBox(g, icon, where, wy, where2, bbHeight + 1, host, bcolor[1]);
            if (focused) {
                drawFrame(g, startx + space, wy, where2, bbHeight + 1, tnow.kinds[item], tnow.subKinds[item], 1);
            }

            String bulb = curr;
            // Text longer than the width less 10 pixels is cut at the fitting index and ends with
            // "..".
            int nfit = AppBootstrap.fitIndex(curr, width - 10, tnow.counter);
            if (nfit != curr.length()) {
                bulb = AppBootstrap.concat(curr.substring(0, nfit), "..");
            }
            g.setColor(bcolor[0]);
            g.setAlpha(tnow.counter);
            // The text area starts where the icon box ends, so its width shrinks by the icon
            // offset.
            g.drawAligned(bulb, where, wy, where2 - (where - startx), bbHeight + 1, 1, 2);
        } catch (Exception ex) {
        } finally {
            g.restore();
        }
    }

    /**
     * Returns the x where text may start: five pixels after the icon, or x + 5 with no icon.
     */
    private static int drawIconBox(Painter g, Image icon, int x, int y, int w, int h, Board host, int bcolor) {
        g.save();
        int[] data = null;

        // An unknown theme leaves the bevel colors null for drawBevel.
        switch (host.themeId) {
            case 0:
            case 2:
                data = new int[]{5460819, 11645361, 13421772};
                break;
            case 1:
                data = new int[]{16682150, 16766173, 16379375};
                break;
            case 3:
                data = new int[]{2105896, 1645085, 723984};
                break;
            case 4:
                data = new int[]{14463293, 16707288, 16119285};
                break;
            default:
                break;
        }
        g.setColor(bcolor);
        g.fillRect(x + 1, y + 2, w - 2, h - 4);
        int off = x;
        try {
            Image icon2 = icon;
            if (icon != null) {
                g.pushClip();
                g.clipRect(x, y, w, h);
                g.drawImage(icon2, x + 5, y + ((h - icon2.getHeight()) >> 1),
                        Graphics.TOP | Graphics.LEFT);
                off += icon2.getWidth() + 5;
                icon2.getWidth();
                g.popClip();
            }
        } catch (Exception ex) {
        }
        g.drawBevel(x, y, w, h, data);
        g.restore();
        return off + 5;
    }

}
