import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Pointer and key input handling for the current view.
 */
public final class DragHandler {
  Board host = null;

  Cursor cursor = null;

  /** Left soft-key command. */
  private Anchor leftCommand = null;

  Cursor lastPage = null;

  private Hashtable cache = new Hashtable();

  /** Interaction mode; 1 and 3 capture input. */
  private byte mode = 0;

  int level = 0;

  private int step = 1;

  /** Menu overlay; receives keys while shown. */
  MapView menu = null;

  private Image cachedImage = null;

  private short counter = 0;

  private byte phase = 0;

  private boolean pointerBlocked = false;
  private boolean pointerHeld = false;

  /** Set while the vertical scrollbar thumb is being dragged. */
  private boolean vScrollDragging = false;

  /** Set while the horizontal scrollbar thumb is being dragged. */
  private boolean hScrollDragging = false;

  private boolean dragging = false;

  /** Pointer press position. */
  private int pressX = 0;
  private int pressY = 0;

  /** Time of the last pointer press. */
  private static long pressTime = 0L;

  /** Last pointer position seen while dragging. */
  private int lastX = 0;
  private int lastY = 0;

  /** 1 once a horizontal swipe has fired its command. */
  private byte swipeState;

  private int vThumbSize = 0;
  private int hThumbSize = 0;

  /** Set once the pointer has moved more than 20 pixels from the press point. */
  private boolean pointerMoved = false;

  private byte lastKey = -1;

  /** When 1, keys skip the menu and the item's owner. */
  private byte keyTarget = 0;

  /** 1 while an item is being moved directly by the pointer. */
  public byte keyDownState = 0;

  /** Item moved while keyDownState is 1. */
  private TileMap movingItem = null;

  private static int[] palette = {15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156,
      2500654, 2303275, 2369068, 2763827, 3487552, 5921634};

  public final void onPointerPressed2(int x, int y) {
    if (y >= Board.tabBarRange[1] || y <= Board.tabBarRange[0] || this.host.getPopup().isOpen()) {
      this.host.dismissPopup();
    }
    this.dragging = false;

    /* Real-time movement takes exclusive priority over scroll. */
    if (keyDownState == 1) {
      if (UiUtil.contains(x, y, 0, Board.mapTop, Board.mapWidth, Board.mapHeight)) {
        int nx = x - movingItem.startX;
        int ny = y - movingItem.startY;
        moveItem(movingItem, nx, ny, false);
      }
      if (y > Board.softKeyRange[0] && y < Board.softKeyRange[1]) {
        checkEdgeScroll(x, y);
      }
      pointerMoved = false;
      requestRepaint(30);
      return;
    }

    // A blocked or held pointer, or a swipe that already fired its command, makes the release do
    // nothing.
    if (!this.pointerBlocked && !this.pointerHeld && this.swipeState != 1) {
      if (!UiUtil.isTap(x, y, this.pressX, this.pressY)) {
        /* The pointer left the press point: flick-scroll the current item. */
        UiUtil.trackPointer(x, y, System.currentTimeMillis());
        UiUtil.computeVelocity();
        // The sign is inverted so the content keeps travelling the way the finger moved, opposite
        // to the scroll offset.
        int xSign = (UiUtil.velocityX > 0) ? -1 : 1;
        int ySign = (UiUtil.velocityY > 0) ? -1 : 1;
        int absVx = Math.abs(UiUtil.velocityX);
        int absVy = Math.abs(UiUtil.velocityY);
        /* Cap velocity. */
        if (absVx > 120)
          absVx = 120;
        if (absVy > 150)
          absVy = 150;
        /* Compress large velocities piecewise. */
        int finalVx = (absVx > 80) ? 60 + ((absVx - 80) >> 2)
            : (absVx > 40) ? 40 + ((absVx - 40) >> 1) : absVx;
        // Worked example: absVy 150 becomes 75 + (50 >> 2) = 87, and absVy 70 becomes 50 + (20 >>
        // 1) = 60.
        int finalVy = (absVy > 100) ? 75 + ((absVy - 100) >> 2)
            : (absVy > 50) ? 50 + ((absVy - 50) >> 1) : absVy;
        /* Scroll distance grows with the square of the speed. */
        int dxAccel = (finalVx * finalVx) >> 1;
        int dyAccel = (finalVy * finalVy) >> 1;
        /* Only scroll if velocity is non-zero. */
        if (dxAccel != 0 || dyAccel != 0) {
          TileMap targetLab = this.resolveItem(this.getSelectedItem());
          applyScroll(targetLab, dxAccel * xSign, dyAccel * ySign);
          repaintIfCurrent();
        }
        return;
      }
      if (y < Board.contentTop) {
        if (this.host.handlePointer(x, y, 2)) {
          return;
        }
        if (y < Board.tabBarRange[1] && y > Board.tabBarRange[0] && !this.host.getPopup().isOpen()) {
          this.host.selectTab(x);
        }
      } else if (y > Board.contentTop && y < Board.contentTop + Board.contentHeight) {
        if (this.host.handlePointer(x, y, 2)) {
          return;
        }
        if (x <= Board.screenWidth) {
          if (y >= Board.contentTop && y <= Board.contentTop + Board.contentHeight && x <= Board.screenWidth) {
            TileMap item = resolveItem(getSelectedItem());
            TileMap selected;
            boolean paged = UiUtil.hasFlag((selected = getSelectedItem()).flags, 1);
            if (item != null && item != null) {
              if (paged && y < Board.contentTop + Board.pageBarHeight) {
                /* Tap on the page bar. */
                if (!isCapturing() && selected.listeners != null && !isCapturing()) {
                  if (x < 10) {
                    pageItem(selected, -1);
                    requestRepaint(30);
                  } else {
                    // Taps within 10 pixels of either edge step one page back or forward; only the
                    // strip between them is split into slots.
                    if (x <= Board.screenWidth - 10) {
                      /* Five page slots across the bar; the middle one takes the remainder. */
                      int barWidth;
                      int slotWidth;
                      // Worked example: screenWidth 240 gives barWidth 216, slotWidth 43 and
                      // middleWidth 44; slots start at x 12, 55, 98, 142 and 185, so the bar ends
                      // at x 228.
                      int middleWidth = (slotWidth = (barWidth = Board.screenWidth - 24) / 5) + barWidth % 5;
                      int slotX = 12;
                      int slot = 0;
                      while (true) {
                        if (slot >= 5) {
                          pointerMoved = false;
                          return;
                        }
                        // Slot n picks the page n positions after the current one in
                        // host.pageOrder, not page n itself, so slot 0 reselects the current page.
                        if (x >= slotX && x < slotX + (slot == 2 ? middleWidth : slotWidth)) {
                          int k = 0;
                          while (true) {
                            if (k >= this.host.pageOrder.length) {
                              pointerMoved = false;
                              return;
                            }
                            if (this.host.pageOrder[k] == selected.currentPage) {
                              // The target must exist in pageOrder and must index an existing
                              // listener; otherwise the tap is swallowed with no change.
                              if (k + slot < this.host.pageOrder.length
                                  && this.host.pageOrder[k + slot] < selected.listeners.size()) {
                                selectPage(selected, this.host.pageOrder[k + slot]);
                                requestRepaint(30);
                              }
                              pointerMoved = false;
                              return;
                            }
                            k++;
                          }
                        }
                        slotX += slot == 2 ? middleWidth : slotWidth;
                        slot++;
                      }
                    }
                    pageItem(selected, 1);
                    requestRepaint(30);
                  }
                }
              } else if (x <= Board.screenWidth - Board.scrollBarWidth) {
                selected.anim = 0;
                /* A press held over 800 ms without moving counts as a long press. */
                boolean longPress = System.currentTimeMillis() - pressTime > 800L && !this.pointerMoved;
                if (item.isLarge() && !longPress) {
                  int localX = x - item.startX;
                  int localY = y - item.startY;
                  // Screen offsets are converted to world units with zoom as an 8-bit fixed-point
                  // factor: at zoom 256 one pixel is one unit, at 512 two pixels make one unit.
                  int worldX = (localX << 8) / item.zoom;
                  int worldY = item.toWorldY(localY);
                  // Half a tile is subtracted so the tapped point ends up in the middle of the
                  // view rather than at its corner.
                  centerOn(item, worldX - (item.tileWidth >>> 1), worldY - (item.tileHeight >>> 1));
                  item.updateBounds();
                  updateViewport();
                } else {
                  int scrollX = item.scrollX;
                  int scrollY = item.scrollY;
                  int contentX = scrollX + x;
                  int contentY = scrollY + y;
                  int relX = contentX - item.startX;
                  int relY = contentY - item.startY;
                  // Paged items are offset again by the selected item's origin, since their
                  // content is laid out relative to it.
                  if (paged) {
                    relX -= selected.startX;
                    relY -= selected.startY;
                  }
                  moveItem(item, relX, relY, longPress);
                  item.tapX = relX;
                  item.tapY = relY;
                }
                if (longPress) {
                  activateItem(item, null, x, y, 2);
                }
                repaintIfCurrent();
              }
            }
          }
        }
      } else if (y > Board.softKeyRange[0] && y < Board.softKeyRange[1]) {
        checkEdgeScroll(x, y);
      }
      pointerMoved = false;
      return;
    }
  }

  public final void onPointerDragged(int x, int y) {
    /* Real-time movement mode: item follows pointer. */
    if (keyDownState == 1) {
      if (dragging) {
        int dy = y - lastY;
        boolean adjust = dy < 0;
        int amount = Math.abs(dy) * (adjust ? 1 : -1);
        applyScroll(movingItem, 0, amount);
      }
      lastX = x;
      lastY = y;
      requestRepaint(30);
      return;
    }
    // Once set, pointerMoved stays true for the rest of the gesture; it is cleared only when the
    // pointer is released.
    this.pointerMoved = this.pointerMoved || Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20;
    TileMap p;
    final boolean u = (p = this.resolveItem(this.getSelectedItem())).isLarge();
    if (this.vScrollDragging) {
      /* Vertical scrollbar thumb drag. */
      int dy;
      if ((dy = y - lastY) == 0)
        return;
      if (!u && p.viewHeight <= p.tileHeight)
        return;
      if (u && p.viewHeight <= p.toUnitLength(p.tileHeight))
        return;
      // track is zero when the thumb fills the bar, which would make the division below fail;
      // vThumbSize must be kept below baseY.
      int track = p.baseY - this.vThumbSize;
      // The thumb travels over track pixels while the content travels over viewHeight minus one
      // view height, so the drag is scaled by that ratio. Worked example: viewHeight 1000,
      // tileHeight 200, baseY 200, thumb 40: a 16-pixel drag scrolls 16 * 800 / 160 = 80.
      int delta = dy * (p.viewHeight - (u ? p.toUnitLength(p.tileHeight) : (int) p.tileHeight)) / track;
      if (u) {
        scrollBy(p, p.scaleSpan(delta));
      } else {
        applyScroll(p, 0, delta);
      }
    } else if (this.hScrollDragging) {
      /* Horizontal scrollbar thumb drag. */
      int dx;
      if ((dx = x - lastX) == 0)
        return;
      if (p.viewWidth <= p.tileWidth)
        return;
      int track = p.baseX - this.hThumbSize;
      // Worked example: viewWidth 720, tileWidth 240, baseX 240, thumb 80: a 10-pixel drag scrolls
      // 10 * 480 / 160 = 30.
      int delta = dx * (p.viewWidth - p.tileWidth) / track;
      applyScroll(p, delta, 0);
    } else if (this.dragging) {
      // Deltas run from the last position to the new one, so content moves with the finger.
      int dy = this.lastY - y;
      int dx = this.lastX - x;
      if (u) {
        scrollBy(p, p.toUnitLength(dy));
      } else {
        int totalDx = x - this.pressX;
        int dyAbs = Math.abs(y - this.pressY);
        byte desiredCode = (byte) (totalDx > 0 ? 55 : 57);
        /* A wide, flat swipe fires the swipe command once. */
        swipe: {
          // A swipe needs horizontal travel beyond a quarter of the screen width with at most 40
          // pixels of vertical drift. Left-to-right sends 55, right-to-left sends 57.
          if (Math.abs(totalDx) > (Board.screenWidth >> 2) && dyAbs <= 40) {
            if (this.host.handlePointer(x, y, 2)) {
              return;
            }
            if (this.resolveItem(this.getSelectedItem()).isSingleMode()) {
              if (this.resolveItem(this.getSelectedItem()).isSmall()) {
                break swipe;
              }
            }
            // swipeState keeps the swipe command from firing more than once per gesture, and
            // blocks plain scrolling once it has fired.
            if (this.swipeState == 0) {
              dispatchCommand(desiredCode, 0);
              this.swipeState = 1;
              return;
            }
          }
        }
        if (this.swipeState != 1) {
          UiUtil.trackPointer(x, y, System.currentTimeMillis());
          applyScroll(p, dx, dy);
        }
      }
    }
    this.repaintIfCurrent();
    lastX = x;
    lastY = y;
  }

  private void onScrollEdge(int x, int y, byte direction) {
    if (Board.scrollBarWidth <= 0) {
      return;
    }
    final TileMap p = this.resolveItem(this.getSelectedItem());
    if (direction == 0) {
      /* Clicking outside the thumb pages; clicking inside it starts a thumb drag. */
      boolean u;
      // Content no taller than the view has no thumb. Returning here also keeps the division below
      // away from a zero denominator.
      if (!(u = p.isLarge()) && p.viewHeight <= p.tileHeight) {
        return;
      }
      if (u && p.viewHeight <= p.toUnitLength(p.tileHeight)) {
        return;
      }
      final short top = p.startY;
      final short maxY = p.baseY;
      final int totalLength = u ? p.scaleSpan(p.viewHeight) : p.viewHeight;
      int thumbH;
      // The thumb height is the view-to-content ratio of the bar, but never less than 10 pixels,
      // so it stays hittable. Worked example: baseY 200 and total 1000 give 40.
      if ((thumbH = maxY * maxY / totalLength) < 10) {
        thumbH = 10;
      }
      // Maps the scroll offset onto the free part of the bar. Worked example: offset 400, bar 200,
      // thumb 40, total 1000: 400 * 160 / 800 = 80.
      final int thumbOffset = (u ? p.scaleWidth(p.zeroX) : p.scrollY) * (maxY - thumbH) / (totalLength - maxY);
      if (y <= top + thumbOffset) {
        /* Above thumb: page up. */
        if (u) {
          if (scrollBy(p, -p.toUnitLength(p.tileHeight))) {
            repaintIfCurrent();
          }
        } else {
          moveSelection(0, 50, p);
          repaintIfCurrent();
        }
      } else if (y >= top + thumbOffset + thumbH) {
        /* Below thumb: page down. */
        if (u) {
          if (scrollBy(p, p.toUnitLength(p.tileHeight))) {
            repaintIfCurrent();
          }
        } else {
          moveSelection(0, 56, p);
          repaintIfCurrent();
        }
      } else if (y >= top + thumbOffset && y < top + thumbOffset + thumbH) {
        /* Inside thumb: drag mode. */
        this.vScrollDragging = true;
      }
    }
    if (direction == 1) {
      if (p.viewWidth <= p.tileWidth) {
        return;
      }
      final short left = p.startX;
      final short maxW = p.baseX;
      int thumbW;
      if ((thumbW = maxW * maxW / p.viewWidth) < 10) {
        thumbW = 10;
      }
      final int thumbOffset = p.scrollX * (maxW - thumbW) / (p.viewWidth - maxW);
      if (x <= left + thumbOffset) {
        moveSelection(0, 52, p);
        repaintIfCurrent();
        return;
      }
      if (x >= left + thumbOffset + thumbW) {
        moveSelection(0, 54, p);
        repaintIfCurrent();
        return;
      }
      this.hScrollDragging = true;
    }
  }

  /** Selects the topmost selectable element under the point; a tap on the already selected one activates it. */
  private final void moveItem(final TileMap map, int dx, int dy, final boolean requireRealTime) {
    final int[] indices;
    if ((indices = this.findHitItems(map, dx, dy)) == null) {
      return;
    }
    // Hits are scanned from the last index back, so the element drawn on top wins.
    for (int i = indices.length - 1; i >= 0; --i) {
      final int ind = indices[i];
      if (ind == -1) {
        continue;
      }
      if (UiUtil.isSelectable(map.kinds[ind], map.subKinds[ind])) {
        // The first tap only moves the selection; a tap on an element that is already selected
        // sends select command 8, except during a long press.
        if (map.parentIndex != ind) {
          map.parentIndex = (short) ind;
          return;
        }
        if (!requireRealTime) {
          dispatchCommand(8, 0);
          return;
        }
        break;
      }
    }
  }

  private final int[] findHitItems(final TileMap map, final int pressX, final int pressY) {
    int[] results = null;
    // Points below the content height cannot hit anything, and null is returned instead of an
    // empty array.
    if (pressY > map.viewHeight) {
      return null;
    }
    final short[] range = this.visibleRange(map);
    int i = range[2];
    final short end = range[3];
    final Vector ve = new Vector(4);
    for (; i <= end; i++) {
      short left = map.ids[i];
      int top = map.offsets[i];
      short width = map.ids2[i];
      int height = map.offsets2[i];
      // Elements of kind -125 and those with a zero width or height are never hit.
      if (map.kinds[i] != -125 && width != 0 && height != 0) {
        if (width > 0 && height > 0) {
          if (UiUtil.contains(pressX, pressY, left, top, width, height)) {
            ve.addElement(new Integer(i));
            // Without multi-hit, the first match ends the search, so at most one index is
            // returned.
            if (!UiUtil.allowsMultiHit(map)) {
              break;
            }
          }
        } else {
          /* Negative sizes mark line-shaped elements hit within a margin of their edges. */
          int margin = UiUtil.hitMargin(map.writeIdx);
          int x1 = -left;
          int y1 = -top;
          int x2 = -width;
          int y2 = -height;
          int minX = 0;
          if (map.rows[i] < 0) {
            x1 += minX = -map.rows[i];
            x2 -= map.rows[i];
          }
          if (map.rows[i] < 10000) {
            minX -= 10000;
            x1 = -map.rows[i];
            x2 -= 10000;
          }
          if (pressY <= y2 + margin && pressY >= y1) {
            if (pressY >= y1 - margin && pressY <= y2 && pressX > minX) {
              ve.addElement(new Integer(i));
            } else if (pressY >= y1 && pressY <= y1 + margin && pressX >= x1) {
              ve.addElement(new Integer(i));
            } else if (pressY >= y2 && pressY <= y2 + margin && pressX <= x2 && pressX > minX) {
              ve.addElement(new Integer(i));
            }
          }
        }
      }
    }
    if (ve.size() > 0) {
      results = new int[ve.size()];
      int k = 0;
      while (k < results.length) {
        results[k] = ((Integer) ve.elementAt(k++)).intValue();
      }
    }
    ve.removeAllElements();
    return results;
  }

  /** Taps on a soft-key label trigger that soft key. */
  private void checkEdgeScroll(final int px, final int py) {
    if (py < Board.softKeyRange[0] && py > Board.softKeyRange[1]) {
      return;
    }
    // The right half of the screen maps to the right soft key, whose label is right-aligned; the
    // left label is measured from x 0. Each label gets 2 pixels of slack.
    if (px > (Board.screenWidth >> 1)) {
      final String text;
      if ((text = this.getLabelText(-1)) != null) {
        final int width = UiUtil.stringWidth(this.host.font, text);
        if (px > (Board.screenWidth - width - 2)) {
          this.dispatchCommand(-7, 0);
        }
      }
      return;
    }
    final String text;
    if ((text = this.getLabelText(1)) != null && px < UiUtil.stringWidth(this.host.font, text) + 2) {
      this.dispatchCommand(-6, 0);
    }
  }

  public final boolean isCapturing() {
    return this.mode == 1 || this.mode == 3;
  }

  private boolean isSingleMode() {
    return this.mode == 1;
  }

  public final void triggerAction(int code) {
    dispatchCommand(code, 0);
  }

  public final void dispatchCommand(int keyCode, int keyState) {
    TileMap lab;
    // A hidden item with more than one listener, shown with anim 1, uses left/right and select
    // keys for paging itself. This happens only when no cursor is capturing keys and no item is
    // being moved.
    if ((lab = this.resolveItem(this.getSelectedItem())).isSelected() && this.keyDownState != 1) {
      boolean handled = false;
      TileMap lab2 = this.getSelectedItem();
      Cursor curItem = this.getView();
      if (lab2 != null && lab2.isHidden() && lab2.hasMultipleListeners() && lab2.listeners != null
          && (this.lastPage == null || this.lastPage.parentIndex != 1)
          && (curItem == null || curItem.parentIndex != 1)) {
        switch (keyCode) {
        case 2:
        case 5:
        case 52:
        case 54:
          if (lab2.anim == 1) {
            if (!this.isCapturing()) {
              this.pageItem(lab2, keyCode != 5 && keyCode != 54 ? -1 : 1);
              this.host.refresh();
            }
            handled = true;
          }
          break;
        case 8:
        case 49:
        case 53:
          if (!this.isCapturing() && lab2.anim == 1) {
            this.activateItem(lab2, null, -1, -1, 1);
            this.host.refresh();
            handled = true;
          }
          break;
        default:
          break;
        }
      }
      if (handled) {
        return;
      }
    }
    // Keys go, in order, to the paging item, then the menu, then the item's owner, and only then
    // to executeCommand; keyTarget 1 skips the menu and the owner.
    if (this.menu != null && this.keyTarget != 1) {
      /* Menu view intercepts keys while it's active. */
      this.menu.onKey(keyCode);
      return;
    }
    if (lab != null && lab.hasOwner() && this.keyTarget != 1) {
      lab.owner.onKey(keyCode);
      return;
    }
    this.executeCommand(keyCode, keyState);
  }

  public final void executeAction(int action) {
    executeCommand(action, 0);
  }

  /**
   * Runs a command code: negative codes below -1000 are menu actions, -6 and -7 are soft keys, and
   * small positive codes are keys. An active cursor takes every key first.
   */
  private void executeCommand(int action, int keyState) {
    TileMap lab = (this.keyDownState == 1) ? this.movingItem : this.resolveItem(this.getSelectedItem());
    final Cursor view_item;
    if ((view_item = this.getView()) != null && view_item.parentIndex == 1) {
      view_item.onKey(action);
      return;
    }
    if (this.lastPage != null && this.lastPage.parentIndex == 1) {
      this.lastPage.onKey(action);
      return;
    }
    /* While an item is being moved only navigation, select and soft keys pass. */
    if (this.keyDownState == 1 && action != 1 && action != 6 && action != 2 && action != 5
        && action != -6 && action != -7 && action != 8 && action != 50 && action != 52
        && action != 53 && action != 54 && action != 56) {
      return;
    }
    // These flags are raised for every command that gets past the filter above, even one that ends
    // up doing nothing.
    Board.redrawPending = true;
    Board.inputPending = true;
    switch (action) {
    case -1021:
      Stats.track(1, 77);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 62);
        return;
      }
      break;
    case -1020:
      Stats.track(1, 29);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 61);
        this.host.refresh();
        return;
      }
      break;
    case -1019:
      Stats.track(1, 42);
      this.host.showScreen((byte) 37);
      return;
    case -1018:
      Stats.track(1, 83);
      this.host.showScreen((byte) 53);
      return;
    case -1017:
      Stats.track(1, 26);
      this.host.showScreen((byte) 45);
      return;
    case -1016:
      Stats.track(1, 21);
      this.host.showScreen((byte) 34);
      return;
    case -1015:
      Stats.track(1, 24);
      this.host.showScreen((byte) 33);
      return;
    case -1014:
      if (this.leftCommand != this.host.exitCommand
          && (this.menu == null || this.leftCommand != this.menu.command)) {
        break;
      }
      this.runCommand(this.leftCommand);
      return;
    case -1013:
      Stats.track(1, 32);
      this.host.showScreen((byte) -100);
      return;
    case -1012:
      Stats.track(1, 81);
      if (this.checkAllowed(false)) {
        this.host.openPanel();
        return;
      }
      break;
    case -1011:
      Stats.track(1, 75);
      if (this.checkAllowed(false)) {
        this.host.openOverlay();
        return;
      }
      break;
    case -1010:
      Stats.track(1, 74);
      this.snapItem(lab);
      this.host.refresh();
      return;
    case -1009:
      Stats.track(1, 20);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 30);
        return;
      }
      break;
    case -1008:
      Stats.track(1, 6);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 44);
        return;
      }
      break;
    case -1007:
      Stats.track(1, 13);
      this.host.showScreen((byte) 24);
      return;
    case -1006:
      Stats.track(1, 4);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 5);
        return;
      }
      break;
    case -1005:
      Stats.track(1, 15);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 13);
        return;
      }
      break;
    case -1004:
      Stats.track(1, 85);
      this.host.showScreen((byte) 22);
      return;
    case -1003:
      Stats.track(1, 2);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 4);
        return;
      }
      break;
    case -1002:
      Stats.track(1, 10);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 28);
        return;
      }
      break;
    case -1001:
      Stats.track(1, 3);
      if (this.checkAllowed(false)) {
        this.host.showScreen((byte) 2);
        return;
      }
      break;
    case -11:
      if (this.getRightCommand() == this.host.okCommand && keyState == 2) {
        Stats.track(1, 17);
        this.host.showScreen((byte) 12);
        return;
      }
      break;
    case -8:
      Stats.track(1, 13);
      this.host.showScreen((byte) 24);
      return;
    case -7:
      /* Right soft key. */
      this.runCommand(this.getRightCommand());
      return;
    case -6:
      /* Left soft key. */
      this.runCommand(this.getLeftCommand());
      return;
    case 1:
    case 2:
    case 5:
    case 6:
      if (lab.shouldRender() && this.keyDownState == 0) {
        final byte keyResult;
        if ((keyResult = this.computeMove(lab, action, keyState)) == 1) {
          this.repaintIfCurrent();
          return;
        }
        if (keyResult == 2) {
          // Key 1 (and 50) moves the cursor back; any other code moves it forward.
          this.moveCursor(lab, action != 1 && action != 50 ? 1 : -1, keyState);
          this.repaintIfCurrent();
        }
        return;
      }
      if (lab.isLarge()) {
        final byte keyResult_2;
        // Large items pan one sixteenth of the view per arrow key here, and a quarter of the view
        // per 52/54 key below.
        if ((keyResult_2 = this.handleKey(lab, action, keyState, lab.tileWidth >>> 4, lab.tileHeight >>> 4)) == 1) {
          this.repaintIfCurrent();
          return;
        }
        if (keyResult_2 == 2) {
          this.moveCursor(lab, action != 1 && action != 50 ? 1 : -1, keyState);
          this.repaintIfCurrent();
        }
        return;
      }
      if (action != 2 && action != 5) {
        this.moveCursor(lab, action != 1 && action != 50 ? 1 : -1, keyState);
      } else {
        this.moveSelection(keyState, action == 2 ? 1 : 6, lab);
      }
      this.repaintIfCurrent();
      return;
    case 8:
    case 53:
      this.handleSelectKey(lab, action);
      return;
    // This case breaks instead of returning, unlike the other screen switches, but nothing follows
    // the switch.
    case 35:
      Stats.track(1, 79);
      this.host.showScreen((byte) 120);
      break;
    case 42:
      if (this.checkAllowed(false)) {
        Stats.track(1, 18);
        this.host.showScreen((byte) 14);
        return;
      }
      break;
    case 48:
      if (this.checkAllowed(false)) {
        Stats.track(1, 1);
        runZeroKeyAction();
        return;
      }
      break;
    case 49:
      Stats.track(1, 19);
      this.host.showScreen((byte) 102);
      return;
    case 50:
    case 52:
    case 54:
    case 56:
      if (lab.shouldRender() && this.keyDownState == 0) {
        // Non-paged items handle only 50 and 56 here; 52 and 54 fall out of the switch and have no
        // effect.
        if (!lab.isPaged()) {
          if (action != 50 && action != 56) {
            break;
          }
          this.moveSelection(keyState, action, lab);
          this.repaintIfCurrent();
          return;
        }
        this.moveSelection(keyState, action, lab);
        this.repaintIfCurrent();
        return;
      }
      if (lab.isLarge()) {
        if (action != 50 && action != 56) {
          if (this.handleKey(lab, action, keyState, lab.tileWidth >>> 2, 0) == 1) {
            this.repaintIfCurrent();
            return;
          }
          break;
        }
        /* Scroll by one view height; repaint only if the offset changed. */
        if (this.scrollBy(lab, (action == 50 ? -1 : 1) * lab.toUnitLength(lab.tileHeight))) {
          this.repaintIfCurrent();
        }
        return;
      }
      if (action != 52 && action != 54) {
        this.moveCursor(lab, action == 50 ? -1 : 1, keyState);
      } else {
        this.moveSelection(keyState, action == 52 ? 1 : 6, lab);
      }
      this.repaintIfCurrent();
      return;
    case 51:
      if (!this.isAtTop()) {
        Stats.track(1, 11);
      }
      this.host.showScreen((byte) 21);
      return;
    case 55:
      if (this.checkAllowed(true)) {
        Stats.track(1, 17);
        this.host.showScreen((byte) 12);
        return;
      }
      break;
    case 57:
      if (this.checkAllowed(true)) {
        Stats.track(1, 16);
        this.host.showScreen((byte) 11);
        return;
      }
      break;
    default:
      break;
    }
  }

}
