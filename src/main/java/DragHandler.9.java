import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class DragHandler {
    Board host = null;
    DragHandler parent = null;
    Vector items;
    private byte mode = 0;
    byte itemCount = 0;
    int baseIndex = 0;
    Object attachment = null;
    private Image background = null;
    private byte direction = 0;
    private int pressY = 0;
    private int lastY = 0;
    private byte gestureState;
    private int cursorPos = 0;
    private byte anchorIndex = -1;
    private byte highlight = 0;
    private Anchor activeRow = null;
    // Colours for labelled boxes: light gradient, fill and border, then the dark theme's set and its text colour.
    private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
            2303275, 2369068, 2763827, 3487552, 5921634};

    private final void drawItemCell(Painter g, TileMap item, Record obj, int itemIdx) {
        g.begin();
        try {
            int itemX = item.ids[itemIdx];
            int itemY = item.offsets[itemIdx];
            int itemW = item.ids2[itemIdx];
            int itemH = item.offsets2[itemIdx];
            boolean isSubmit = obj.subtype == 62;
            String label = obj.title;
            String buttonText = WebClient.dialogMessages[51];
            // The button is as wide as its caption plus 4 pixels. It is measured before scaling
            // and then scaled along with the cell.
            int dialogDepth = Util.measure(item.counter, buttonText) + 4;
            int[] paletteRef;
            if (host.theme == 3) {
                paletteRef = new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321};
            } else {
                paletteRef = new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 5855577};
            }
            if (item.needsRescale()) {
                itemX = item.scaleDown(itemX);
                itemY = item.scaleOffset(itemY);
                itemW = item.scaleHeight(itemW);
                itemH = item.scaleSpan(itemH);
                dialogDepth = item.scaleHeight(dialogDepth);
            }
            // the button sits at the right edge of the cell
            int dialogX = itemX + itemW - dialogDepth;
            int dialogY = itemY;
            int labelRight = dialogX - 1;
            g.setColor(paletteRef[0]);
            g.fillRect(itemX + 1, itemY + 1, itemW - 2, itemH - 2);
            g.setColor(paletteRef[1]);
            g.drawRect(itemX, itemY, itemW, itemH);
            g.drawLine(dialogX - 1, itemY, dialogX - 1, itemY + itemH - 1);
            // Text is drawn only at the unscaled size. A rescaled cell shows just the frame and
            // the button.
            if (label != null && !item.needsRescale()) {
                g.setColor(host.colors[43]);
                if (label.startsWith("photo://UC_Photo_")) {
                    int idx = Integer.parseInt(label.substring("photo://UC_Photo_".length(), label.indexOf(".png")));
                    // The photo name is kept only while item.removed still holds an element at
                    // that index. Otherwise the title is cleared on the record itself, so later
                    // paints also skip the name.
                    if (item.removed != null && item.removed.elementAt(idx) != null) {
                        label = label.substring(8);
                    } else {
                        // image was deleted, don't draw the name
                        obj.title = null;
                        label = null;
                    }
                }
                if (label != null) {
                    g.drawString(label, itemX + 1, itemY, labelRight - itemX - 1, itemH, 1, 2);
                }
            }
            g.fillGradient(new int[]{paletteRef[2], paletteRef[3], paletteRef[4], paletteRef[5]}, dialogX, dialogY + 1,
                    dialogDepth - 2, itemH - 2, true);
            g.setColor(paletteRef[6]);
            g.fillBox(dialogX, dialogY + 1, dialogDepth - 2, itemH - 3);
            if (!item.needsRescale()) {
                if (isSubmit) {
                    Image image;
                    if ((image = host.getIcon(103)) != null) {
                        g.drawImage(image, dialogX + (dialogDepth >> 1), dialogY + (itemH >> 1), 3);
                    }
                } else {
                    g.setColor(paletteRef[7]);
                    g.drawString(buttonText, dialogX, dialogY, dialogDepth, itemH, 2, 2);
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            g.end();
        }
    }

    private final void drawLabelItem(Painter g, TileMap item, String formDescription, int index, int mode) {
        g.begin();
        int itemX = item.ids[index];
        int itemY = item.offsets[index];
        int itemW = item.ids2[index];
        int itemH = item.offsets2[index];
        boolean scaleVer = item.needsRescale();
        int cameraY = item.dataOffsets[index];
        int fontColor = -1;
        int boxColor = -1;
        // optional custom text and box colours stored in the item's data
        if (item.cacheBytes[cameraY++] == 1) {
            if (item.cacheBytes[cameraY++] == 1) {
                fontColor = Util.readInt(item.cacheBytes, cameraY);
                cameraY += 4;
            }
            if (item.cacheBytes[cameraY++] == 1) {
                boxColor = Util.readInt(item.cacheBytes, cameraY);
            }
        }
        boolean lowLum = host.theme == 3;
        // The dark theme (3) always overrides any custom text colour. Otherwise -1 means no custom
        // colour was stored.
        fontColor = lowLum ? palette[13] : fontColor == -1 ? palette[6] : fontColor;
        if (scaleVer) {
            itemX = item.scaleDown(itemX);
            itemY = item.scaleOffset(itemY);
            itemW = item.scaleHeight(itemW);
            itemH = item.scaleSpan(itemH);
        }
        int[] gradients;
        if (lowLum) {
            gradients = new int[]{palette[7], palette[8], palette[9], palette[10]};
        } else if (boxColor == -1) {
            gradients = new int[]{palette[0], palette[1], palette[2], palette[3]};
        } else {
            // A custom box colour gives a single-colour "gradient".
            gradients = new int[]{boxColor};
        }
        g.fillGradient(gradients, itemX + 1, itemY + 1, itemW - 3, itemH - 2, true);
        g.setColor(lowLum ? palette[11] : boxColor == -1 ? palette[4] : boxColor);
        g.fillBox(itemX + 1, itemY + 1, itemW - 3, itemH - 3);
        g.setColor(lowLum ? palette[12] : boxColor == -1 ? palette[5] : boxColor);
        g.drawRect(itemX, itemY, itemW, itemH);
        boolean hasValuatorForm = Util.hasValue(item);
        // The description is hidden when the item has a value and mode is 9.
        if (Util.hasText(formDescription) && (!hasValuatorForm || mode != 9)) {
            if (scaleVer) {
                // Recomputed from the unscaled arrays, because itemX and the others were already
                // scaled above. The box is centred: it starts 3/8 of the width in and 1/4 of the
                // height down, and is 1/4 of the width wide. For a width of 160 that is x+60, 40
                // wide.
                itemX = item.ids[index] + (item.ids2[index] >> 3) * 3;
                itemY = item.offsets[index] + (item.offsets2[index] >> 2);
                itemW = item.ids2[index] >> 2;
                itemH = item.offsets2[index];
                g.pushClip();
                g.setClip(item.scaleDown(itemX), item.scaleOffset(itemY), item.scaleHeight(itemW), item.scaleSpan(itemH));
                drawHighlightBox(item, g, itemX, itemY, itemW, itemH, fontColor);
                g.popClip();
            } else {
                g.setColor(fontColor);
                g.drawString(formDescription, itemX, itemY, itemW, itemH, 2, 2);
            }
        }
        g.end();
    }

    private final void drawMenuItem(Painter g, TileMap item, Record object, int index) {
        g.begin();
        int[] paletteRef;
        if (host.theme == 3) {
            paletteRef = new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395};
        } else {
            paletteRef = new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577,
                    16119285};
        }
        int itemX = item.ids[index];
        int itemY = item.offsets[index];
        int itemW = item.ids2[index];
        int itemH = item.offsets2[index];
        int btnPadding = 5;
        int itemRight = itemX + itemW;
        int itemBottom = itemY + itemH;
        // the drop-down button takes the last 20 pixels of the row
        int itemDataIdx = itemRight - 20;
        int buttonX = itemDataIdx + 1;
        int drawY = itemY + 1;
        int nextCharW = 18;
        int dialogIconH = itemH - 2;
        int dialogIconW = 17;
        int buttonInnerH = itemH - 3;
        // offset2 is the horizontal centre of the 20-pixel button, shifted 1 pixel left.
        // dialogDepth is the vertical centre plus 3. Together they give the tip of the arrow,
        // computed unscaled and then scaled.
        int offset2 = itemDataIdx + (itemRight - itemDataIdx >> 1);
        int dialogDepth = itemY + (itemBottom - itemY >> 1);
        offset2--;
        dialogDepth += 3;
        boolean scaleVer = item.needsRescale();
        if (scaleVer) {
            itemX = item.scaleDown(itemX);
            itemY = item.scaleOffset(itemY);
            itemW = item.scaleHeight(itemW);
            itemH = item.scaleSpan(itemH);
            itemDataIdx = item.scaleDown(itemDataIdx);
            btnPadding = item.scaleHeight(5);
            buttonX = item.scaleDown(buttonX);
            drawY = item.scaleOffset(drawY);
            nextCharW = item.scaleHeight(18);
            dialogIconH = item.scaleSpan(dialogIconH);
            dialogIconW = item.scaleHeight(17);
            buttonInnerH = item.scaleSpan(buttonInnerH);
            offset2 = item.scaleDown(offset2);
            dialogDepth = item.scaleOffset(dialogDepth);
        }
        g.setColor(paletteRef[0]);
        g.fillRect(itemX + 1, itemY + 1, itemW - 2, itemH - 2);
        g.setColor(paletteRef[1]);
        g.drawRect(itemX, itemY, itemW, itemH);
        g.drawLine(itemDataIdx, itemY, itemDataIdx, itemY + itemH - 1);
        g.fillGradient(new int[]{paletteRef[2], paletteRef[3], paletteRef[4], paletteRef[5]}, buttonX, drawY,
                nextCharW, dialogIconH, true);
        g.setColor(paletteRef[6]);
        g.fillBox(buttonX, drawY, dialogIconW, buttonInnerH);
        if (!scaleVer) {
            // downward arrow: shadow first, then the arrow itself
            g.setColor(paletteRef[9]);
            g.drawLine(offset2 - 4, dialogDepth - 4, offset2, dialogDepth);
            g.drawLine(offset2 + 1 + 4, dialogDepth - 4, offset2 + 1, dialogDepth);
            g.setColor(paletteRef[7]);
            g.drawLine(offset2 - 4, dialogDepth - 5, offset2, dialogDepth - 1);
            g.drawLine(offset2 + 1 + 4, dialogDepth - 5, offset2 + 1, dialogDepth - 1);
            g.drawLine(offset2 - 3, dialogDepth - 5, offset2, dialogDepth - 2);
            g.drawLine(offset2 + 1 + 3, dialogDepth - 5, offset2 + 1, dialogDepth - 2);
            g.drawLine(offset2 - 3, dialogDepth - 6, offset2, dialogDepth - 3);
            g.drawLine(offset2 + 1 + 3, dialogDepth - 6, offset2 + 1, dialogDepth - 3);
        }
        // caption of the currently chosen entry
        String menu_text = null;
        // A caption is shown only when checksum[0] is 0 and script[0] is a valid index into items.
        // Otherwise the box stays empty.
        if (object.checksum[0] == 0 && object.script[0] >= 0 && object.script[0] < object.items.size()) {
            menu_text = (String) ((Object[]) object.items.elementAt(object.script[0]))[0];
        }
        if (!scaleVer && menu_text != null && menu_text.length() > 0) {
            int fit;
            String shown;
            // When the text does not fit between the paddings, it is cut at the fit index and ".."
            // is appended.
            if ((fit = Util.fitIndex(menu_text, itemDataIdx - itemX - (btnPadding << 1), item.counter)) != menu_text.length()) {
                shown = Util.appendEllipsis(menu_text.substring(0, fit), "..");
            } else {
                shown = menu_text;
            }
            g.setColor(paletteRef[8]);
            g.setFont(item.counter);
            g.drawString(shown, itemX + btnPadding, itemY, itemDataIdx - itemX - (btnPadding << 1), itemH, 1, 2);
        }
        g.end();
    }

    private final void drawEntryRow(int idx, TileMap item, Painter g) {
        // A missing item, a missing painter or idx -1 paints nothing. Note that begin() is only
        // called past this check.
        if (idx != -1 && item != null && g != null) {
            g.begin();
            try {
                int[] bounds = new int[4];
                computeBounds(item, idx, bounds);
                int x = bounds[0];
                int y = bounds[1];
                int width = bounds[2];
                int height = bounds[3];
                String label = null;
                boolean isHighlighted = item.parentIndex == idx;
                // rows maps the row index to an index into children.
                short menuIndex = item.rows[idx];
                MenuEntry entry = (MenuEntry) item.children.elementAt(menuIndex);
                int bgColor = 0;
                int[] surfGradient = null;
                int[] highlightGradient = null;
                int outlineColor = 0;
                int[] btnGradient = null;
                if (entry != null) {
                    label = entry.label;
                }
                int iconKey = 0;
                // per-theme colours and icon; btnGradient holds the normal and the highlighted text colour
                switch (host.theme) {
                    case 0:
                    case 2:
                        bgColor = 16250871;
                        outlineColor = 12237498;
                        surfGradient = new int[]{14935011, 15066597, 15198183, 15329769, 15592941, 15790320, 15987699};
                        highlightGradient = new int[]{1404636, 1272276, 1073610, 940222, 807090, 542115, 343448};
                        btnGradient = new int[]{3092271, 16777215};
                        // Icon choice depends on entry.flag and highlight. The entry is
                        // dereferenced here even though it was null-checked above; a null entry
                        // throws and is swallowed by the catch.
                        iconKey = entry.flag == 0 ? isHighlighted ? 65 : 66 : isHighlighted ? 63 : 64;
                        break;
                    case 1:
                        bgColor = 16777215;
                        outlineColor = 16753335;
                        surfGradient = new int[]{16771561, 16772075, 16772846, 16773617, 16774388, 16774902, 16775416};
                        highlightGradient = new int[]{16694717, 16693434, 16691124, 16688557, 16685990, 16683423, 16682653};
                        btnGradient = new int[]{13454181, 16777215};
                        iconKey = entry.flag == 0 ? isHighlighted ? 72 : 75 : isHighlighted ? 71 : 74;
                        break;
                    case 3:
                        bgColor = 2237223;
                        outlineColor = 0;
                        surfGradient = new int[]{1316121, 1381914, 1447706, 1513499, 1579036, 1644829, 1645085};
                        highlightGradient = new int[]{1123906, 1123649, 1057855, 926269, 794169, 596790, 530739};
                        btnGradient = new int[]{3554628, 483233};
                        iconKey = entry.flag == 0 ? isHighlighted ? 69 : 70 : isHighlighted ? 67 : 68;
                        break;
                    case 4:
                        bgColor = 16777215;
                        outlineColor = 15258278;
                        surfGradient = new int[]{16710378, 16710636, 16710639, 16710897, 16710900, 16776696, 16776954};
                        highlightGradient = new int[]{16752187, 16750902, 16749360, 16747560, 16745761, 16743961, 16742161};
                        btnGradient = new int[]{8192000, 5046273};
                        iconKey = entry.flag == 0 ? isHighlighted ? 77 : 79 : isHighlighted ? 76 : 78;
                        break;
                    // An unknown theme leaves the gradients null. fillGradient or btnGradient then
                    // throws, and the catch ends the paint.
                    default:
                        break;
                }
                Image iconSrc = host.getIcon(iconKey);
                int width2 = item.counter;
                // Caption width is the row width less the width of "  .." and the icon, if there
                // is one.
                int width3 = width - Util.measure(width2, "  ..");
                if (iconSrc != null) {
                    width3 -= iconSrc.getWidth();
                }
                if (isHighlighted) {
                    g.fillGradient(highlightGradient, x, y, width, height, true);
                    g.setColor(btnGradient[1]);
                } else {
                    g.fillGradient(surfGradient, x, y, width, height, true);
                    g.setColor(bgColor);
                    g.drawLine(x, y, x + width - 1, y);
                    g.setColor(outlineColor);
                    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                    g.setColor(btnGradient[0]);
                }
                if (label != null) {
                    // small bullet in front of the caption
                    g.fillBox(x + 4, y + (height - 2 >> 1), 2, 2);
                    g.drawString(Util.fitText(label, width3, width2, null), x + 10, y, width3, height, 1, 2);
                }
                if (iconSrc != null) {
                    // Anchor 24 is the right edge, so the icon ends 4 pixels inside the row.
                    g.drawImage(iconSrc, x + width - 4, y + (height - iconSrc.getHeight() >> 1), 24);
                }
            } catch (Exception e) {
                return;
            } finally {
                g.end();
            }
            return;
        }
    }

    private void drawCheckableItem(Painter g, TileMap item, int idx) {
        g.begin();
        short x = item.ids[idx];
        int y = item.offsets[idx];
        short width = item.ids2[idx];
        int height = item.offsets2[idx];
        Record object = (Record) item.records.elementAt(item.rows[idx]);
        boolean isHighlighted = idx == item.parentIndex;
        // subtype 31 carries a check box in front of the text
        int dataW = object.subtype == 31 ? 18 : 0;
        // Vertical centre for the 18-pixel check box. The text starts after dataW, which is 0 when
        // there is no box.
        int checkY = y + (height - (object.subtype == 31 ? 18 : 0) >> 1);
        Object[] this_Data;
        // items.elementAt(0) holds the label and, for subtype 31, a Boolean checked state at [1].
        String label = (String) (this_Data = (Object[]) object.items.elementAt(0))[0];
        int bgColor = host.colors[10];
        if (isHighlighted) {
            g.setColor(bgColor);
            g.fillRect(x + dataW + 2, y, width - dataW - 2, height);
        }
        if (object.subtype == 31) {
            g.drawImage(((Boolean) this_Data[1]).booleanValue() ? host.getIcon(21) : host.getIcon(20), x, checkY, 20);
        }
        g.setColor(isHighlighted ? host.colors[11] : host.colors[48]);
        g.drawString(label, x + dataW + 4, y, width - dataW - 6, height, 1, 2, true);
        g.end();
    }

    public final void drawIconItem(Painter g, TileMap item, int index) {
        short itemX = item.ids[index];
        int itemY = item.offsets[index];
        short itemW = item.ids2[index];
        int itemH = item.offsets2[index];
        boolean isHighlighted;
        int textColor = (isHighlighted = item.parentIndex == index) ? host.colors[12] : Skin.colorTable[Skin.skinIndex][17];
        if (!isHighlighted && host.theme == 3) {
            textColor = Board.defaultColor;
        }
        Object[] this_Data;
        if ((this_Data = host.getItemData(true, item, index)) != null) {
            String label = (String) this_Data[0];
            Image imgSrc = (Image) this_Data[4];
            int auxiliaryInt = itemX + 2;
            // draw the image and then the text after it
            if (imgSrc != null) {
                // Images taller than the cell are top-aligned and clipped rather than centred.
                int imageY = imgSrc.getHeight() > itemH ? itemY : itemY + (itemH - imgSrc.getHeight() >> 1);
                g.pushClip();
                g.setClip(itemX, itemY, itemW, itemH);
                g.drawImage(imgSrc, auxiliaryInt, imageY, 20);
                g.popClip();
                auxiliaryInt += imgSrc.getWidth() + 2;
            }
            if (label != null) {
                int stringW = itemW - (auxiliaryInt - itemX);
                String shown = Util.fitText(label, stringW, item.counter, "...");
                g.setColor(textColor);
                g.fillRect(auxiliaryInt - 1, itemY, Util.measure(item.counter, shown) + 2, itemH);
                // This colour is overridden at once by the font colour on the next line.
                g.setColor(isHighlighted ? host.colors[11] : host.colors[48]);
                g.setColor(Util.fontColor(item.counter));
                g.drawString(shown, auxiliaryInt, itemY, stringW, itemH, 1, 2);
            }
        }
    }

    private boolean hasEntries() {
        if (itemCount > 0) {
            return true;
        }
        return false;
    }

    public final boolean isNonEmpty() {
        return hasEntries();
    }

    /**
     * The scroll position is saved into clipX and clipY only for non-empty maps. commitPending
     * later restores it.
     */
    public static void storeLastPosition(TileMap item) {
        if (item != null && item.count != 0) {
            item.clipX = item.scrollX;
            item.clipY = item.scrollY;
            return;
        }
    }

    private static void clearPending(TileMap item) {
        if (item != null && item.count != 0) {
            item.clipY = -1;
            return;
        }
    }

    public final void commitPending(TileMap item) {
        // Only a positive clipY triggers a restore, so 0 and -1 both mean nothing is pending.
        // Afterwards it is reset to -1 so the restore runs once.
        if (item != null && item.clipY > 0) {
            applyScroll(item, item.clipX, item.clipY);
            host.refresh();
            item.clipY = -1;
            return;
        }
    }

    public final void drawFocusFrame(Painter g) {
        if (!Board.focusEnabled) {
            return;
        }
        TileMap item;
        // The frame is drawn only for rescaled maps. resolveItem must not return null here.
        if ((item = resolveItem(getSelectedItem())).needsRescale()) {
            if (item.focusFlag == 0) {
                return;
            }
            // only when the selected tile is fully visible
            if (item.scrollY >= item.zeroX && item.scrollY + item.tileHeight <= item.zeroX + item.toUnitLength(item.tileHeight)) {
                int cameraX = item.scaleDown(item.scrollX) + 1;
                int cameraY = item.scaleOffset(item.scrollY) + 1;
                int bounds = item.scaleHeight(item.tileWidth) - 2;
                int idx = item.scaleSpan(item.tileHeight) - 2;
                g.begin();
                drawFrame(g, cameraX, cameraY, bounds, idx, 12, 14, 2);
                Image imgSrc4;
                if ((imgSrc4 = host.getIcon(102)) != null && imgSrc4.getWidth() < bounds && imgSrc4.getHeight() < idx) {
                    // Centred for a 20-pixel icon, not for the image's real size. It is drawn only
                    // when the image is smaller than the frame.
                    g.drawImage(imgSrc4, cameraX + (item.scaleHeight(item.tileWidth) - 20 >> 1),
                            cameraY + (item.scaleSpan(item.tileHeight) - 20 >> 1), 20);
                }
                g.end();
            }
        }
    }

    public final void drawStatusIcon(Painter g) {
        if (!Board.statusEnabled) {
            return;
        }
        TileMap item = resolveItem(getSelectedItem());
        // gridHeight is copied into gridWidth before the check, so gridWidth holds the icon key.
        item.gridWidth = item.gridHeight;
        if (item.shouldRender()) {
            // icon 104 is not drawn
            if (item.gridWidth == 104) {
                return;
            }
            g.drawImage(host.getIcon(item.gridWidth), item.cellWidth - 6, item.cellHeight - 2, 20);
        }
    }
}
