/*
 * Keeps a tree of menu items and shows it as a cascading popup, one box per level from the top
 * level down to the selected item, with only the selected item's level drawn as focused. Items are
 * linked into sibling rings under an invisible root by insertItem, and show attaches the menu to a
 * window and works out which items on the first level are enabled. paint lays out and draws the
 * levels and stores each drawn row's rectangle in its item; pointerPressed and hitTest read those
 * rectangles back and turn taps into the key codes keyPressed handles. Choosing a leaf closes the
 * menu through dismiss and then passes the item's command or id on to the host.
 */
import java.util.Stack;
import java.util.Vector;

/**
 * Drawing and touch input meet only through the x, y, width and height that paintLevel writes into
 * each drawn MenuItem, so hitTest answers for the layout of the last paint.
 */
public final class PopupMenu {
    /**
     * Every item created by insertItem, in creation order; only clear reads it, to unlink each
     * item without walking the rings.
     */
    private Vector items = null;
    private Board host = null;
    private DragHandler context = null;
    /**
     * The window's left and right commands captured by show; dismiss puts both back.
     */
    Anchor savedLeftCommand = null;
    Anchor savedRightCommand = null;
    /**
     * In mode -125 the position of a key's character in this string is the row index it selects:
     * '0' picks the first row, '*' the eleventh and '#' the twelfth.
     */
    private static String keyChars = "0123456789*#";
    /**
     * Chooses the enable rules in refreshEnabled, whether rows get a numbered prefix (every mode
     * except -125), whether command glyphs are shown (modes 0 and 1) and whether a chosen item is
     * delivered by id or by command byte.
     */
    private byte mode = 0;
    /**
     * Read only by countUse, to pick the source passed to Cursor2.mapKey in mode -120.
     */
    private byte variant = 0;
    /**
     * 1 while the menu is shown; show sets it, and dismiss and clear reset it to 0.
     */
    byte state = 0;
    /**
     * Invisible root that is never drawn; its children form the top-level ring, and ancestor walks
     * in paint and pointerPressed stop when they reach it.
     */
    private MenuItem rootItem = null;
    /**
     * The selected item; paint draws its level and every ancestor level, so moving it also decides
     * how many boxes are on screen.
     */
    private MenuItem current = null;
    /**
     * Set by refreshEnabled when no item on the current level is enabled; keyPressed then accepts
     * only back and close keys, and moveSibling does nothing, since its loop needs an enabled
     * sibling to stop.
     */
    private boolean noSelectable = false;
    /**
     * Position at which the top-level box is placed; -1 on either axis lets paintLevel pick a
     * default for that axis.
     */
    int startX = -1;
    int startY = -1;
    /**
     * Running position carried from one level to the next during a single paint; paint resets it
     * to startX and startY before drawing the first level.
     */
    private int drawX = -1;
    private int drawY = -1;
    /**
     * Cleared after the first key hint is shown, so each menu instance shows at most one.
     */
    private boolean keyHintPending = true;
    /**
     * Rewritten by every paintLevel call from the width of a short sample string in the current
     * font, so the starting value only matters before the first paint.
     */
    public static int minMenuWidth = 60;

    public PopupMenu(Board host) {
        // Delegates with capacity 40 and mode 0; the three-argument constructor then adds variant
        // 0.
        this(40, 0, host);
    }

    public PopupMenu(int capacity, int mode, int variant, Board host) {
        items = new Vector(capacity);
        // rootItem is created once here and kept for the menu's lifetime; clear empties it but
        // never replaces it.
        rootItem = new MenuItem();
        this.host = host;
        this.mode = (byte) mode;
        this.variant = (byte) variant;
        rootItem.label = "root";
    }

    public PopupMenu(int capacity, int mode, Board host) {
        this(capacity, mode, 0, host);
    }

    /**
     * Same as insertItem with id 0, for modes that deliver the command byte rather than the id.
     */
    public final MenuItem addItem(String label, byte command, MenuItem parent) {
        return insertItem(label, 0, command, parent);
    }

    /**
     * Appends a new item as the last child of parent, or of the root when parent is null. Children
     * form a circular doubly linked ring in which parent.firstChild is the head and its prev is
     * the tail. Adding B to a parent holding only A gives A.next = B, B.next = A, A.prev = B and
     * B.prev = A. Finding the tail takes one step per existing sibling.
     */
    public final MenuItem insertItem(String label, int id, byte command, MenuItem parent) {
        MenuItem newItem;
        (newItem = new MenuItem()).label = label;
        newItem.id = id;
        newItem.command = command;
        if (parent == null) {
            parent = rootItem;
        }

        newItem.parent = parent;
        if (parent.firstChild != null) {
            MenuItem sibling = parent.firstChild;

            // siblings form a ring; append after the last one
            while (true) {
                // The tail is the sibling whose next is the head, so the walk stops after at most
                // one lap.
                if (sibling.next == sibling.parent.firstChild) {
                    sibling.next = newItem;
                    parent.firstChild.prev = newItem;
                    newItem.prev = sibling;
                    newItem.next = parent.firstChild;
                    break;
                }

                sibling = sibling.next;
            }
        } else {
            // A first child points to itself both ways, so any ring walk that stops on returning
            // to firstChild ends after one step.
            parent.firstChild = newItem;
            newItem.next = newItem;
            newItem.prev = newItem;
        }

        items.addElement(newItem);
        return newItem;
    }

    /**
     * Draws one box per level, from the top level down to current's level, each placed beside its
     * parent with its top at the parent's selected row.
     */
    public final void paint(Painter painter) {
        // Every rectangle is reset to -1 first. paintLevel sets x, y, width and height only for
        // rows it draws, and hitTest treats x < 0 as not on screen, so rows of levels closed since
        // the last frame stop taking taps.
        resetLayout(rootItem);
        drawX = startX;
        drawY = startY;
        Stack stack = new Stack();
        // Covers a paint before show has run; the first top-level item becomes the selection.
        if (current == null) {
            current = rootItem.firstChild;
        }

        MenuItem item = current;

        // Pushes current and then its ancestors, stopping below rootItem, so the stack holds one
        // item per visible level with the top-level item pushed last.
        do {
            stack.push(item);
        } while ((item = item.parent) != null && item != rootItem);

        // Levels pop outermost first so drawX and drawY cascade outward; only the last level
        // popped, current's own, is drawn focused.
        while (stack.size() != 0) {
            paintLevel((MenuItem) stack.pop(), painter, stack.size() == 0);
        }

    }

    /**
     * Lays out and draws the ring that item belongs to, with item as the selected row. It measures
     * every sibling to size the box, clamps the box to the screen, draws a window of rows that
     * keeps the selection visible, records each drawn row's rectangle, and finally moves drawX and
     * drawY to where the next deeper level should start.
     */
    private final void paintLevel(MenuItem item, Painter painter, boolean focused) {
        if (item == null) return;

        MenuItem target = item;
        MenuItem first = item.parent.firstChild;
        Vector siblings = new Vector(8);
        int fontId;
        // Rows are the font height plus 2 here and plus 1 more after measuring, so a 17-pixel font
        // gives 20-pixel rows.
        int rowHeight = AppBootstrap.fontHeight(fontId = AppBootstrap.fontIndex(painter.getFont())) + 2;
        // Replaced during the measuring loop by item's index in the ring, since item is always one
        // of its parent's children.
        int selectedIndex = 99999;
        int menuWidth = 0;
        // Width reserved for the numbered prefix, measured on a sample two-character string.
        int dotWidth = AppBootstrap.stringWidth(fontId, "9.");
        // Room for two glyph cells plus 7 pixels for the gaps and margin around them.
        int glyphWidth = AppBootstrap.stringWidth(fontId, "\u56fd\u56fd") + 7;

        // One lap of the sibling ring: each label's width plus the prefix, glyph and
        // submenu-marker allowances, keeping the widest, while collecting the siblings in ring
        // order so that k can index them later.
        do {
            int labelW = AppBootstrap.stringWidth(fontId, first.label);
            if (mode != -125) labelW += dotWidth;

            if ((mode == 0 || mode == 1) && Glyphs.getGlyphs(first.command) != null)
                labelW += glyphWidth;

            if (first.firstChild != null) labelW += 7;

            if (menuWidth < labelW) menuWidth = labelW;

            if (first == target) selectedIndex = siblings.size();

            siblings.addElement(first);
        } while ((first = first.next) != item.parent.firstChild);

        minMenuWidth = AppBootstrap.stringWidth(fontId, "\u7f2c\u7f2c\u7f2c ");
        if (menuWidth < minMenuWidth) menuWidth = minMenuWidth;

        // Adds 10 pixels of padding; with a 50-pixel widest row and a 60-pixel minimum the box
        // comes out 70 wide.
        menuWidth += 10;
        rowHeight++;
        int size = siblings.size();
        int totalHeight = rowHeight * size;

        int alignRight;
        int maxHeight = 0;
        // Rows are right-aligned only when the board is mirrored and has no touch; the height the
        // rows may fill is screenSize[0], less 10 in the right-aligned case.
        maxHeight = (alignRight = Board.mirrored && !Board.hasTouch() ? 1 : 0) != 0 ? Board.screenSize[0] - 10 : Board.screenSize[0];

        // When the rows overflow, one row's height goes to the two half-row arrow strips. Example:
        // 20-pixel rows, 100 pixels available and 8 rows give 160 > 100, so visibleRows is 5,
        // visibleCount 4 and boxHeight 100, which is four rows plus two 10-pixel strips.
        int scrollable = totalHeight > maxHeight ? 1 : 0;
        int visibleRows = maxHeight / rowHeight;
        int visibleCount = size;
        int boxHeight = totalHeight;
        if (scrollable != 0) {
            boxHeight = ((visibleCount = visibleRows - 1) + 1) * rowHeight;
            // Marks the parent as scrollable so that hitTest also checks the arrow strips of this
            // level.
            target.parent.flags = 1;
        }

        // Right-aligned, the first level starts at viewOrigin[1] and one pixel in from the right
        // edge, and deeper levels end 2 pixels inside their parent's left edge; otherwise the
        // first level sits on the bottom edge at x 1. A level placed from an earlier position that
        // would come within 4 pixels of the bottom is pulled up to fit.
        if (alignRight != 0) {
            if (drawY == -1) drawY = Board.viewOrigin[1];
            else if (drawY + boxHeight > Board.screenSize[0] - 4) drawY = Board.screenSize[0] - 4 - boxHeight;

            drawX = drawX == -1 ? Board.screenWidth - menuWidth - 1 : drawX - (menuWidth - 2);
        } else {
            if (drawY == -1) drawY = Board.screenSize[0] - boxHeight;
            else if (drawY + boxHeight > Board.screenSize[0] - 4) drawY = Board.screenSize[0] - 4 - boxHeight;

            if (drawX == -1) drawX = 1;
        }

        // Final clamp keeps the box inside the screen width and not above its top.
        if (drawX < 0) drawX = 0;
        if (drawX + menuWidth > Board.screenWidth) drawX = Board.screenWidth - menuWidth;
        if (drawY < 0) drawY = 0;
        // Copies the host colours used here into one local table. Focused levels draw with entries
        // 0, 1, 2, 5, 6 and 7, and other levels with 4, 11, 12, 13, 26 and 8. The selection
        // gradient (3 and 27 to 30) and the glyph cells (17 to 25) use the same entries for both.
        int[] colors = new int[]{host.colors[2], host.colors[3],
            host.colors[4], host.colors[5], host.colors[45],
            host.colors[46], host.colors[67], host.colors[68],
            host.colors[69], host.colors[70], host.colors[71],
            host.colors[72], host.colors[73], host.colors[130],
            host.colors[131], host.colors[132], host.colors[169],
            host.colors[170], host.colors[171], host.colors[172],
            host.colors[173], host.colors[174], host.colors[175],
            host.colors[176], host.colors[177], host.colors[178],
            host.colors[103], host.colors[179], host.colors[180],
            host.colors[181], host.colors[182]};
        painter.graphics.setColor(focused ? colors[0] : colors[4]);
        painter.graphics.fillRect(drawX, drawY, menuWidth, boxHeight);
        painter.graphics.setColor(focused ? colors[1] : colors[11]);
        painter.graphics.drawRect(drawX + 1, drawY + 1, menuWidth - 2, boxHeight - 2);
        painter.graphics.setColor(focused ? colors[2] : colors[12]);
        painter.graphics.drawRect(drawX, drawY, menuWidth, boxHeight);
        // savedDrawY becomes the selected row's top when that row is enabled and otherwise stays
        // at the box top; the next level starts there.
        int savedDrawY = drawY;
        int firstIndex = 0;
        if (scrollable != 0) {
            // up arrow
            int ax = drawX + (menuWidth >> 1);
            int ay = drawY + (rowHeight >> 2);

            painter.setColor(focused ? colors[7] : colors[8]);
            painter.graphics.drawLine(ax, ay, ax, ay);
            painter.graphics.drawLine(ax - 1, ay + 1, ax + 1, ay + 1);
            painter.graphics.drawLine(ax - 2, ay + 2, ax + 2, ay + 2);
            painter.graphics.drawLine(ax - 3, ay + 3, ax + 3, ay + 3);
            // Rows start half a row lower, leaving the strip that hitTest treats as the up arrow.
            drawY += rowHeight >> 1;
            // Scrolls just enough to keep the selection on the bottom visible row: with 4 visible
            // rows and selection 6, rows 3 to 6 are drawn, while selections 0 to 3 show rows 0 to
            // 3.
            firstIndex = selectedIndex - (visibleCount - 1) > 0 ? selectedIndex - (visibleCount - 1) : 0;
        }

        // 49 is the character '1', used for the numbered prefix
        int prefixChar = firstIndex + 49;

        // Only rows in the visible window get a rectangle; the rest keep the -1 set by resetLayout
        // and cannot be hit.
        for (int k = firstIndex; k < visibleCount + firstIndex; k++) {
            MenuItem entry = (MenuItem) siblings.elementAt(k);
            // All rows of a level share x and width, which is what lets hitTest check the column
            // against the first sibling alone.
            entry.x = (short) drawX;
            entry.y = (short) drawY;
            entry.width = (short) menuWidth;
            entry.height = (short) rowHeight;
            int isSelected;
            if ((isSelected = k == selectedIndex ? 1 : 0) != 0) {
                // A disabled selection gets no highlight and leaves savedDrawY unchanged.
                if (entry.enabled) {
                    savedDrawY = drawY;
                    painter.save();
                    painter.fillGradient(new int[]{colors[3], colors[27],
                        colors[28], colors[29], colors[30]}, drawX + 2,
                        drawY + 2, menuWidth - 3, rowHeight - 3, false);
                    painter.restore();
                }
            }

            if (!entry.enabled)
                painter.setColor(focused ? colors[5] : colors[13]);
            else if (isSelected != 0)
                painter.setColor(focused ? colors[6] : colors[26]);
            else painter.setColor(focused ? colors[7] : colors[8]);

            String text;
            // The prefix is prefixChar followed by ASCII 46, a full stop, so the first visible row
            // reads "1." when the level is not scrolled and "4." when firstIndex is 3; mode -125
            // shows the bare label.
            if (mode != -125)
                text = AppBootstrap.concat(new String(new byte[]{(byte) prefixChar, 46}), entry.label);
            else
                text = entry.label;

            painter.drawText(text, drawX + 4, drawY + 2, menuWidth - 3, rowHeight - 3, 1, 2, false);
            char[] glyphs;
            // Glyph cells are laid out left to right starting two cell widths plus 6 pixels in
            // from the right edge, each one cell width plus 3 pixels from the last, in the colour
            // set for disabled, selected or plain rows.
            if ((mode == 0 || mode == 1) && (glyphs = Glyphs.getGlyphs(entry.command)) != null) {
                int cw = AppBootstrap.charWidth(fontId, '\u56fd');
                int ch = rowHeight - 5;
                int cx = drawX + menuWidth - (cw << 1) - 6;
                int cy = drawY + 3;
                int[] cellColors = new int[3];
                if (!entry.enabled) {
                    cellColors[0] = colors[23];
                    cellColors[1] = colors[24];
                    cellColors[2] = colors[25];
                } else if (isSelected != 0) {
                    cellColors[0] = colors[20];
                    cellColors[1] = colors[21];
                    cellColors[2] = colors[22];
                } else {
                    cellColors[0] = colors[17];
                    cellColors[1] = colors[18];
                    cellColors[2] = colors[19];
                }

                for (int c = 0; c < glyphs.length; c++) {
                    painter.setColor(cellColors[0]);
                    painter.graphics.fillRect(cx + 1, cy + 1, cw - 2, ch - 2);
                    painter.drawBorder(cx, cy, cw, ch, 0, false);
                    painter.setColor(cellColors[1]);
                    painter.graphics.drawLine(cx + 1, cy + 1, cx + cw - 2, cy + 1);
                    painter.setColor(cellColors[2]);
                    painter.drawText(new String(glyphs, c, 1), cx, cy, cw, ch, 2, 2, false);
                    cx += cw + 3;
                }
            }

            // Advanced for every drawn row, so each number is the row's ring index plus one, not
            // its visible position.
            prefixChar++;
            if (entry.firstChild != null) {
                // submenu marker
                int tx = drawX + menuWidth - 6 + 3;
                int ty = drawY + (rowHeight >> 1);
                painter.save();
                int tc;
                if (isSelected != 0) {
                    tc = colors[6];
                } else {
                    tc = focused ? colors[7] : colors[8];
                }

                painter.setColor(tc);
                painter.graphics.fillTriangle(tx, ty, tx - 4, ty - 4, tx - 4, ty + 4);
                painter.restore();
            }

            drawY += rowHeight;
        }

        if (scrollable != 0) {
            // down arrow
            int sx = drawX + (menuWidth >> 1);
            // drawY is now just below the last drawn row, so the arrow sits in the lower half-row
            // strip; its lines widen upward, so it points down.
            int sy = drawY + (rowHeight >> 2);

            painter.setColor(focused ? colors[7] : colors[8]);
            painter.graphics.drawLine(sx, sy, sx, sy);
            painter.graphics.drawLine(sx - 1, sy - 1, sx + 1, sy - 1);
            painter.graphics.drawLine(sx - 2, sy - 2, sx + 2, sy - 2);
            painter.graphics.drawLine(sx - 3, sy - 3, sx + 3, sy - 3);
        }

        // The next level starts at the selected row's top. Left-aligned levels also move right by
        // their width less 2, overlapping their parent's border, while right-aligned levels keep
        // drawX and the next level subtracts its own width on entry.
        if (alignRight != 0) drawY = savedDrawY;
        else {
            drawY = savedDrawY;
            drawX += menuWidth - 2;
        }

        siblings.removeAllElements();
    }

    /**
     * Maps a tap to menu actions. Levels are tried from current's own level outward, and the first
     * that reports a non-negative code wins; a tap on no level closes the menu. Arrow strips and
     * enabled rows become the codes that keyPressed's switch handles (1 previous, 6 next, 8
     * select), while 1001 and 10001 are consumed without any action.
     */
    public final void pointerPressed(int clickX, int clickY) {
        if (current == null) return;
        Vector chain = new Vector();

        MenuItem item = current;
        do {
            chain.addElement(item);
        } while ((item = item.parent) != null && item != rootItem);
        int hit = -1;

        while (chain.size() != 0 &&
                (hit = hitTest((MenuItem) chain.elementAt(0), clickX, clickY)) < 0) {
            chain.removeElementAt(0);
        }

        chain.removeAllElements();

        if (hit == -1) {
            dismiss();
            return;
        }

        if (hit == 998) {
            keyPressed(1);
            return;
        }

        if (hit == 999) {
            keyPressed(6);
            return;
        }

        // hitTest has already made the tapped row current, possibly on a parent level, so code 8
        // reaches the select case for that row and either opens its submenu or runs it.
        if (hit == 1000) keyPressed(8);
    }

    // -1: outside the level, 998/999: up/down scroll arrow, 1000: enabled item (made current),
    // 1001: disabled item, 10001: arrow hit while a submenu is open
    private final int hitTest(MenuItem item, int px, int py) {
        if (item == null) return -1;

        int hit = -1;
        MenuItem first = item.parent.firstChild;

        MenuItem entry;
        // The column test uses the first sibling's rectangle; when that row is scrolled out of
        // view (x < 0) the test is skipped and every drawn row is checked.
        if ((entry = first).x < 0 || px >= entry.x && px <= entry.x + entry.width) {
            boolean scrollable = item.parent.flags == 1;
            boolean firstRow = true;
            // The arrow strips are half a font height tall, matching the rowHeight >> 1 offset
            // paint leaves for them.
            int half = AppBootstrap.fontHeight(host.font) >> 1;

            do {
                if (entry.x >= 0) {
                    if (scrollable) {
                        // Only the first drawn row checks the strip above it. When a deeper level
                        // is open (item's first child has a rectangle), a tap here returns 10001
                        // instead of scrolling this level.
                        if (firstRow && py >= entry.y - half && py < entry.y) {
                            if (item.firstChild != null && item.firstChild.x >= 0) {
                                hit = 10001;
                            } else {
                                hit = 998;
                            }

                            return hit;
                        }

                        // A drawn row whose next sibling has no rectangle is the last visible one,
                        // and the strip below it acts as the down arrow.
                        if (entry.next.x < 0 && py >= entry.y + entry.height && py < entry.y + entry.height + half) {
                            if (item.firstChild != null && item.firstChild.x >= 0) {
                                hit = 10001;
                            } else {
                                hit = 999;
                            }

                            return hit;
                        }

                        firstRow = false;
                    }

                    if (AppBootstrap.pointInRect(px, py, entry.x, entry.y, entry.width, entry.height)) {
                        if (entry.enabled) {
                            hit = 1000;
                            // A hit on an enabled row moves the selection there as a side effect,
                            // which pointerPressed relies on before sending select, and clears
                            // noSelectable because the new current is enabled.
                            current = entry;
                            noSelectable = false;
                            return hit;
                        }

                        hit = 1001;
                        return hit;
                    }
                }
            } while ((entry = entry.next) != first);

            return hit;
        } else {
            return -1;
        }
    }

    /**
     * Handles codes from the keypad and from pointerPressed. With no selection it only closes an
     * open menu. Otherwise, when the level has nothing enabled, it accepts only back and close; in
     * all other cases it picks a row by digit or treats the code as select, close or a move.
     * host.repaint runs at the end of every call that gets that far.
     */
    public final void keyPressed(int key) {
        if (current == null) {
            if (state == 1) dismiss();

        } else {
            boolean needsRepaint = true;
            if (noSelectable) {
                // Keys 2 and 42 ('*') step back a level and -7 closes; no other key works while no
                // row is enabled.
                if (key == 2 || key == 42) {
                    stepDepth(-1);
                    noSelectable = false;
                }

                if (-7 == key) {
                    dismiss();
                    noSelectable = false;
                }
            } else if (Keys.isActionKey(key) || mode == -125 && keyChars.indexOf(key) >= 0) {
                // Outside mode -125, '#' (35) and '*' (42) step forward and back instead of
                // picking a row.
                if (mode == -125 || key != 35 && key != 42) {
                    Vector siblings = siblingsOf(current);
                    int index;
                    // Digits map to row positions: in mode -125 '0' is row 0, elsewhere '1' (49)
                    // is row 0 and '9' row 8. A digit past the last sibling, or one that lands on
                    // a disabled row, returns without repainting.
                    if ((index = mode == -125 ? keyChars.indexOf(key) : "123456789".indexOf(key)) == -1 || index >= siblings.size()) {
                        return;
                    }

                    MenuItem item;
                    if (!(item = (MenuItem) siblings.elementAt(index)).enabled) return;
                    current = item;
                    // Mode -125 delivers the item's id after closing: triggerAction here,
                    // executeAction on the select key. Other modes deliver the command byte,
                    // through host.showScreen when mode >= 0 and host.perform otherwise. A command
                    // of -128 sends nothing after closing.
                    if (mode == -125) {
                        dismiss();
                        host.mainHandler.triggerAction(current.id);
                    } else {
                        byte command = current.command;
                        // countUse runs before the submenu check, so opening a submenu is reported
                        // too.
                        countUse(command);
                        // A leaf closes the menu before its command runs, so the host acts with
                        // the window's original commands restored; an item with children opens its
                        // level instead.
                        if (current.firstChild == null) {
                            dismiss();

                            if (command != -128) {
                                if (mode >= 0) {
                                    host.showScreen(command);
                                } else {
                                    host.perform(mode, command, null);
                                }
                            }
                        } else {
                            stepDepth(1);
                        }
                    }

                    siblings.removeAllElements();
                } else {
                    stepDepth(key == 42 ? -1 : 1);
                }
            } else {
                // Navigation codes come in pairs: 1 or '2' moves up, 6 or '8' moves down, 2 or '4'
                // goes back a level and 5 or '6' goes forward; -6, 8 and '5' select, and -7
                // closes.
                switch (key) {
                    case -7:
                        dismiss();
                        break;
                    case -6:
                    case 8:
                    case 53: {
                        // A disabled selection ignores select. In mode -125 the id goes to
                        // executeAction, whereas digit keys call triggerAction.
                        if (current != null && current.enabled) {
                            if (mode == -125) {
                                dismiss();
                                host.mainHandler.executeAction(current.id);
                            } else {
                                byte command = current.command;
                                countUse(command);
                                if (current.firstChild == null) {
                                    dismiss();
                                    if (command != -128) {
                                        if (mode >= 0) {
                                            host.showScreen(command);
                                        } else {
                                            host.perform(mode, command, null);
                                        }

                                        // show a key hint once for commands that have a shortcut
                                        if (mode == 0) {
                                            if (keyHintPending) {
                                                // The command's position in this list picks its
                                                // label: command 14 is at index 3 and shows
                                                // keyHintLabels[3]. Unlisted commands leave
                                                // keyHintPending set, so a later listed command can
                                                // still show its hint.
                                                int[] hintCodes = new int[]{1, 11, 12, 14, 23, 21, 4, 28, 13};
                                                boolean found = false;
                                                int hintIndex = -1;

                                                for (int h = 0; h < hintCodes.length; h++) {
                                                    if (command == hintCodes[h]) {
                                                        found = true;
                                                        hintIndex = h;
                                                        break;
                                                    }
                                                }

                                                if (found) {
                                                    host.showKeyHint(WebClient.keyHintLabels[hintIndex]);
                                                    keyHintPending = false;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    stepDepth(1);
                                }
                            }
                        }

                        break;
                    }
                    case 1:
                    case 50:
                        moveSibling(-1);
                        // moveSibling and stepDepth(1) set repaint flag 16 themselves when they
                        // act, so these cases skip the wider flags 30 below.
                        needsRepaint = false;
                        break;
                    case 2:
                    case 52:
                        stepDepth(-1);
                        break;
                    case 5:
                    case 54:
                        stepDepth(1);
                        needsRepaint = false;
                        break;
                    case 6:
                    case 56:
                        moveSibling(1);
                        needsRepaint = false;
                        break;
                    default:
                        break;
                }
            }

            // Back, close and select add flags 30; host.repaint runs for every key that got this
            // far, including keys that changed nothing.
            if (needsRepaint) host.repaintFlags |= 30;

            host.repaint();
        }
    }

    /**
     * Reports chosen commands to Cursor2.mapKey as a source and a code. Modes 0, 1 and -124 share
     * one table, with source 0 in mode 0 and 2 in the other two; mode -120 has its own table, with
     * the source set by variant. Commands without an entry, and all other modes, report nothing.
     * For example command 11 in mode 1 calls mapKey(2, 16).
     */
    private void countUse(byte command) {
        int source;
        switch (mode) {
            case -125:
                return;
            case -124:
            case 0:
            case 1:
                source = mode == 0 ? 0 : 2;
                switch (command) {
                    case -127:
                        Cursor2.mapKey(source, 51);
                        return;
                    case -104:
                        Cursor2.mapKey(source, 33);
                        return;
                    case -103:
                        Cursor2.mapKey(source, 86);
                        return;
                    case -100:
                        Cursor2.mapKey(source, 32);
                        return;
                    case 1:
                        Cursor2.mapKey(source, 1);
                        return;
                    case 2:
                        Cursor2.mapKey(source, 3);
                        return;
                    case 4:
                        Cursor2.mapKey(source, 2);
                        return;
                    case 5:
                        Cursor2.mapKey(source, 4);
                        return;
                    case 7:
                        Cursor2.mapKey(source, 47);
                        return;
                    case 8:
                        Cursor2.mapKey(source, 5);
                        return;
                    case 10:
                        Cursor2.mapKey(source, 48);
                        return;
                    case 11:
                        Cursor2.mapKey(source, 16);
                        return;
                    case 12:
                        Cursor2.mapKey(source, 17);
                        return;
                    case 13:
                        Cursor2.mapKey(source, 15);
                        return;
                    case 14:
                        Cursor2.mapKey(source, 18);
                        return;
                    case 21:
                        Cursor2.mapKey(source, 84);
                        return;
                    case 22:
                        Cursor2.mapKey(source, 85);
                        return;
                    case 23:
                        Cursor2.mapKey(source, 8);
                        return;
                    case 24:
                        Cursor2.mapKey(source, 13);
                        return;
                    case 25:
                        Cursor2.mapKey(source, 14);
                        return;
                    case 28:
                        Cursor2.mapKey(source, 10);
                        return;
                    case 30:
                        Cursor2.mapKey(source, 20);
                        return;
                    case 33:
                        Cursor2.mapKey(source, 24);
                        return;
                    case 34:
                        Cursor2.mapKey(source, 21);
                        return;
                    case 35:
                        Cursor2.mapKey(source, 23);
                        return;
                    case 36:
                        Cursor2.mapKey(source, 28);
                        return;
                    case 37:
                        Cursor2.mapKey(source, 42);
                        return;
                    case 38:
                        Cursor2.mapKey(source, 22);
                        return;
                    case 39:
                        Cursor2.mapKey(source, 46);
                        return;
                    case 44:
                        Cursor2.mapKey(source, 6);
                        return;
                    case 45:
                        Cursor2.mapKey(source, 26);
                        return;
                    case 47:
                        Cursor2.mapKey(source, 27);
                        return;
                    case 48:
                        Cursor2.mapKey(source, 30);
                        return;
                    case 52:
                        Cursor2.mapKey(source, 89);
                        return;
                    case 54:
                        Cursor2.mapKey(source, 45);
                        return;
                    case 56:
                        Cursor2.mapKey(source, 99);
                        return;
                    case 57:
                        Cursor2.mapKey(source, 100);
                        return;
                    case 58:
                        Cursor2.mapKey(source, 101);
                        return;
                    case 61:
                        Cursor2.mapKey(source, 29);
                        return;
                    case 63:
                        Cursor2.mapKey(source, 25);
                        return;
                    case 65:
                        Cursor2.mapKey(source, 35);
                        return;
                    case 66:
                        Cursor2.mapKey(source, 36);
                        return;
                    case 67:
                        Cursor2.mapKey(source, 38);
                        return;
                    case 68:
                        Cursor2.mapKey(source, 34);
                        return;
                    case 69:
                        Cursor2.mapKey(source, 50);
                        return;
                    case 72:
                        Cursor2.mapKey(source, 87);
                        return;
                    case 73:
                        Cursor2.mapKey(source, 88);
                        return;
                    case 102:
                        Cursor2.mapKey(source, 19);
                        return;
                    default:
                        return;
                }
            case -120:
                // Source is 0 for variant 0 and 2 for any other variant; command 5 here reports
                // code 65.
                source = variant == 0 ? 0 : 2;
                switch (command) {
                    case 2:
                        Cursor2.mapKey(source, 60);
                        return;
                    case 3:
                        Cursor2.mapKey(source, 61);
                        return;
                    case 4:
                        Cursor2.mapKey(source, 62);
                        return;
                    case 5:
                        Cursor2.mapKey(source, 65);
                        return;
                    case 6:
                        Cursor2.mapKey(source, 10);
                        return;
                    case 11:
                        Cursor2.mapKey(source, 54);
                        return;
                    case 12:
                        Cursor2.mapKey(source, 55);
                        return;
                    case 13:
                        Cursor2.mapKey(source, 52);
                        return;
                    case 14:
                        Cursor2.mapKey(source, 53);
                        return;
                    case 15:
                        Cursor2.mapKey(source, 59);
                        return;
                    case 21:
                        Cursor2.mapKey(source, 56);
                        return;
                    case 22:
                        Cursor2.mapKey(source, 57);
                        return;
                    default:
                        return;
                }

            default:
                break;
        }
    }

    /**
     * Moves one level deeper (1) or shallower (-1); other values and a null selection do nothing.
     */
    private void stepDepth(int dir) {
        if ((dir == -1 || dir == 1) && current != null) {
            // Going deeper enters the first child when there is one. refreshEnabled then
            // recomputes the level and moves current to its first enabled row, so on a leaf this
            // resets the selection within the same level.
            if (dir == 1) {
                if (current.firstChild != null) {
                    current = current.firstChild;
                }

                refreshEnabled();
                host.repaintFlags |= 16;
            } else if (dir == -1 && current.parent != null) {
                // Going back from a top-level item closes the menu; going back elsewhere selects
                // the parent without rechecking enabled flags.
                if (current.parent != rootItem) {
                    current = current.parent;
                } else {
                    dismiss();
                    host.repaintFlags |= 30;
                }
            }

        }
    }

    /**
     * Steps around the ring and skips disabled rows; the ring wraps, so moving down from the last
     * row reaches the first. The loop ends only if some sibling is enabled, which is what
     * noSelectable being false stands for.
     */
    private void moveSibling(int dir) {
        if (!noSelectable) {
            if ((dir == -1 || dir == 1) && current != null) {
                do {
                    if (dir == 1) {
                        current = current.next;
                    } else if (dir == -1) {
                        current = current.prev;
                    }
                } while (!current.enabled);

                host.repaintFlags |= 16;
            }
        }
    }

    /**
     * Closes the menu: puts back the commands saved by show, removes itself from the window's
     * contextPopup if it is the one recorded there, and drops the window. context must be non-null
     * here, as show leaves it.
     */
    public final void dismiss() {
        state = 0;
        context.setCommands(savedLeftCommand, savedRightCommand);
        if (context.contextPopup == this) {
            context.contextPopup = null;
        }

        context = null;
    }

    /**
     * context must be set before refreshEnabled, which reads it. The root needs at least one child
     * so current is not null. The right soft command is replaced by host.cancelCommand while the
     * menu is open.
     */
    public final void show(DragHandler window) {
        context = window;
        // Selection starts on the first top-level item; refreshEnabled below may move it to the
        // first enabled one.
        current = rootItem.firstChild;
        savedLeftCommand = window.findLeftCommand();
        savedRightCommand = window.findRightCommand();
        window.setCommands(savedLeftCommand, host.cancelCommand);
        state = 1;
        refreshEnabled();
    }

    /**
     * Recurses into children first, then into the next sibling until the ring returns to its head,
     * setting every rectangle it reaches to -1. The recursion stops at null links and at the head
     * of each ring, and its depth grows with the number of siblings on a level.
     */
    private final void resetLayout(MenuItem item) {
        if (item == null) return;
        if (item.firstChild != null) resetLayout(item.firstChild);
        if (item.next != null && item.next != item.parent.firstChild)
            resetLayout(item.next);

        item.height = -1;
        item.width = -1;
        item.y = -1;
        item.x = -1;
    }

    /**
     * Empties the menu so it can be rebuilt: closes it if open, cuts the label, next, firstChild
     * and parent links of every item created so far, and leaves rootItem with no children.
     */
    public final void clear() {
        if (state == 1) dismiss();

        for (int i = 0; i < items.size(); i++) {
            MenuItem item;
            (item = (MenuItem) items.elementAt(i)).label = null;
            item.next = null;
            item.firstChild = null;
            item.parent = null;
        }

        items.removeAllElements();
        rootItem.firstChild = null;
        state = 0;
    }

    /**
     * Returns the ring that contains item, in order from its parent's head, as a new Vector; item
     * must have a parent.
     */
    private static Vector siblingsOf(MenuItem item) {
        Vector vector = new Vector(10);

        MenuItem first = item.parent.firstChild;

        do {
            vector.addElement(first);
        } while ((first = first.next) != item.parent.firstChild);

        return vector;
    }

    /**
     * Recomputes enabled for each item on current's level using the rules of the active mode, then
     * makes the first enabled item current and sets noSelectable when there is none. Each case
     * first enables the item and disables it only when its condition fails, so commands a case
     * does not list stay enabled; modes with no case keep whatever flags the items already had.
     * The labeled break leaves the mode switch from inside the command switch.
     */
    private final void refreshEnabled() {

        new Vector(10);
        Vector siblings = siblingsOf(current);
        // The window's current tile, read once and shared by every rule below; it may be null.
        TileMap tile = context.getCurrentItem();

        for (int i = 0; i < siblings.size(); i++) {
            MenuItem item = (MenuItem) siblings.elementAt(i);
            label:
            switch (mode) {
                case -126: {
                    item.enabled = true;
                    switch (item.command) {
                        case 1:
                        case 3:
                        case 5:
                            // Commands 1, 3 and 5 need text in host.textBuffer or a pendingMode of
                            // 2.
                            if (host.textBuffer.length() > 0 || host.pendingMode == 2) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        default:
                            break label;
                    }
                }
                case -125:
                    updateItemState(item, tile);
                    break;
                case -122: {
                    item.enabled = true;
                    // The Transfer status of the host's focused entry drives this mode: status -2
                    // disables every listed command, 10 is also disabled at 1 and 3, and 11 and 12
                    // also at -1 and 0.
                    byte status = ((Transfer) host.focusedEntry.content).getStatus();
                    switch (item.command) {
                        case 1:
                        case 3:
                        case 13:
                            if (status == -2) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 10:
                            if (status == -2 || status == 1 || status == 3) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 11:
                            if (status == -2 || status == -1 || status == 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 12:
                            if (status == -2 || status == -1 || status == 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        default:
                            break label;
                    }
                }
                case -121: {
                    item.enabled = true;
                    switch (item.command) {
                        case 0:
                        case 102:
                            if (!((FileMenu) host.mainHandler.menu).canOpen()) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 3:
                            if (!((FileMenu) host.mainHandler.menu).canSave()) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 103: {
                            TileMap active;
                            // Follows the active window's focused element to its row and then to
                            // the record at that row; command 103 is disabled when isHiddenTitle
                            // accepts that record's title.
                            short index = (active = host.getActiveWindow().getCurrentItem()).focusedElement;
                            short row = active.rows[index];
                            if (AppBootstrap.isHiddenTitle(((Record) active.records.elementAt(row)).title)) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        }
                        default:
                            break label;
                    }
                }
                case -120: {
                    item.enabled = true;
                    short index = tile == null ? -1 : tile.focusedElement;
                    FavorPanel panel = null;
                    MenuItem bookmark = null;
                    Record record;
                    // bookmark is found only when the tile belongs to a FavorPanel that has a
                    // current record, and it is looked up by that record's width field.
                    if (tile != null && tile.owner instanceof FavorPanel && (record = (panel = (FavorPanel) tile.owner).currentRecord()) != null) {
                        bookmark = panel.findBookmark(record.width);
                    }

                    switch (item.command) {
                        case 2:
                        case 13:
                            // Commands 2 and 13 need more than one entry, a bookmark, and an index
                            // above 0 when the bookmark's slot is -1 or above 1 otherwise; with
                            // slot 3, index 1 disables them and index 2 enables them.
                            if (tile.count <= 1 || bookmark == null || bookmark.slot == -1 && index <= 0 || bookmark.slot != -1 && index <= 1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 3:
                        case 14:
                            // Commands 3 and 14 apply the matching limits at the end: the index
                            // must be below count - 1 with a slot and below count - 2 without one.
                            // For count 5 and slot -1, index 3 disables them and index 2 enables
                            // them.
                            if (tile.count <= 1 || bookmark == null || index >= tile.count - 1 && bookmark.slot != -1 || index >= tile.count - 2 && bookmark.slot == -1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 4:
                            if (panel.bookmarks.size() > 0) break label;
                            item.enabled = false;
                            break label;
                        case 6:
                        case 8:
                        case 9:
                            // Enabled only with a focused element and a bookmark for which
                            // hasFlag(flags, 1) is false.
                            if (index != -1 && bookmark != null && !AppBootstrap.hasFlag(bookmark.flags, 1)) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 7:
                            if (!context.isNavigationLocked() && context.findNextIndex(-1) != -1) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 11:
                        case 12:
                        case 15:
                            if (tile.count > 0 && bookmark != null) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        default:
                            break label;
                    }
                }
                case 0:
                case 1: {
                    item.enabled = true;
                    switch (item.command) {
                        case -104:
                            if (context.isCurrentItemActive()) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 8:
                            // Command 8 needs something in Board.clipboard.
                            if (Board.clipboard.size() <= 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 11:
                            // Commands 11 and 12 need unlocked navigation and a next index from
                            // findNextIndex in direction 1 or -1 respectively.
                            if (!context.isNavigationLocked() && context.findNextIndex(1) != -1) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 12:
                            if (!context.isNavigationLocked() && context.findNextIndex(-1) != -1) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 14:
                            if (!context.isNavigationLocked() && tile != null && tile.info != null) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            // These need more than one tab.
                            if (host.tabs.size() <= 1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 28:
                            Object[] fields;
                            String text;
                            // Command 28 needs the first of the focused fields to be a String that
                            // Url.isNotImageTag accepts.
                            if ((fields = DragHandler.getCurrentFields(tile)) == null || !(fields[0] instanceof String) || (text = (String) fields[0]) == null || !Url.isNotImageTag(text)) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 31:
                        case 63:
                            String title;
                            // Commands 31 and 63 need a tile URL containing neither "ext:" nor
                            // "command/"; a null URL disables them.
                            if ((title = tile.url) != null && title.indexOf("ext:") == -1 && title.indexOf("command/") == -1) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 36: {
                            short index = tile == null ? -1 : tile.focusedElement;
                            // Command 36 needs a focused element of an image kind. On a tile whose
                            // layerType is not 0 it also needs autoLoad on, mode flag 8 clear, no
                            // capture in progress and an element wider than limitX minus the
                            // default indent.
                            if (tile != null && index != -1) {
                                byte kind = tile.kinds[index];
                                byte subKind = tile.subKinds[index];
                                short width = tile.elementWidth[index];
                                if (!AppBootstrap.isImageKind(kind, subKind) || tile.layerType != 0 && (Settings.autoLoad == 0 || AppBootstrap.hasFlag(tile.mode, 8) || context.isCapturing() || width <= Board.limitX - Layout.DEFAULT_INDENT)) {
                                    item.enabled = false;
                                    break label;
                                }
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        }
                        case 47:
                            if (tile != null && tile.focusedElement != -1) {
                                byte kind = tile.kinds[tile.focusedElement];
                                byte subKind = tile.subKinds[tile.focusedElement];
                                // Command 47 needs a focused element that is of an editable or a
                                // select kind.
                                if (AppBootstrap.isEditableKind(kind, subKind) || AppBootstrap.isSelectKind(kind, subKind)) {
                                    break label;
                                }

                                item.enabled = false;
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 48:
                            // Command 48 needs a focused element and a URL that does not start
                            // with "ext:".
                            if (tile.url == null || tile.focusedElement == -1 || tile.url.startsWith("ext:")) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 56:
                            // Commands 56, 57 and 58 disable themselves when viewMode already
                            // equals 2, 1 or 0, so the entry for the current view mode cannot be
                            // chosen again; the font size entries 65 to 68 and 70 and the colour
                            // entries 72 and 73 follow the same pattern.
                            if (Settings.viewMode == 2) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 57:
                            if (Settings.viewMode == 1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 58:
                            if (Settings.viewMode == 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 61:
                            // Command 61 needs autoLoad on and a focused element of an image kind.
                            if (Settings.autoLoad == 0 || tile == null || tile.focusedElement == -1) {
                                item.enabled = false;
                                break label;
                            }

                            if (AppBootstrap.isImageKind(tile.kinds[tile.focusedElement], tile.subKinds[tile.focusedElement])) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 64:
                            if (!context.isNavigationLocked() && tile != null && tile.info != null) {
                                break label;
                            }

                            item.enabled = false;
                            break label;
                        case 65:
                            if (Settings.fontSize == 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 66:
                            if (Settings.fontSize == 1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 67:
                            if (Settings.fontSize == 2) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 68:
                            if (Settings.fontSize == 3) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 70:
                            if (Settings.fontSize == 4) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 72:
                            if (Settings.colorScheme == 0) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        case 73:
                            if (Settings.colorScheme == 1) {
                                item.enabled = false;
                                break label;
                            }
                            break label;
                        default:
                            break label;
                    }
                }
                default:
                    break;
            }
        }

        // The first enabled sibling in ring order becomes current, replacing any earlier selection
        // on this level.
        int found = 0;
        for (int j = 0; j < siblings.size(); j++) {
            if (((MenuItem) siblings.elementAt(j)).enabled) {
                current = (MenuItem) siblings.elementAt(j);
                found = 1;
                break;
            }
        }

        // With no enabled sibling, current stays unchanged and noSelectable is set, which limits
        // keyPressed to back and close.
        noSelectable = found == 0;
        siblings.removeAllElements();
    }

    /**
     * These are mode -125 rules, keyed by item id rather than command. The first group is enabled
     * only while context is the main window, is not capturing, the tile is not enabled and
     * popupState is not 1.
     */
    private final void updateItemState(MenuItem item, TileMap tile) {
        item.enabled = true;
        switch (item.id) {
            case -1021:
            case -1020:
            case -1013:
            case -1012:
            case -1011:
            case -1009:
            case -1006:
            case -1005:
            case -1003:
            case -1002:
            case -1001:
                if (context.windowType <= 0 && !context.isCapturing() && !tile.isEnabled() && context.popupState != 1) {
                    return;
                }

                item.enabled = false;
                return;
            case -1008:
                // -1008 stays enabled only if Board.isActionAllowed and the same window conditions
                // as the group above both hold; if either fails, it is disabled.
                if (!Board.isActionAllowed()) {
                    item.enabled = false;
                }

                if (context.windowType <= 0 && !context.isCapturing() && !tile.isEnabled() && context.popupState != 1) {
                    return;
                }
                break;
            case -1007:
            case -1004:
                // -1007 and -1004 need more than one tab.
                if (host.tabs.size() <= 1) break;

                return;
            // Ids not listed here stay enabled.
            default:
                return;
        }

        item.enabled = false;
    }

    /**
     * True between show and the next dismiss or clear.
     */
    public final boolean isOpen() {
        return state == 1;
    }
}
