import java.util.Vector;

public final class CursorNavigator {

	Screen host = null;

	private byte mode = 0;

	int baseIndex = 0;
	private int pressX = 0;
	private byte gestureState;
	private int anchor2 = 0;

	private static int[] cs = new int[] { 15398647, 14872055, 14149879, 14084087, 16777215, 6334422,
			1586291, 2895156, 2500654, 2303275, 2369068, 2763827, 3487552, 5921634 };

	private byte computeMove(final Page command, final int scale, final int type) {
		if (!command.shouldRender()) {
			return 0;
		}
		final Page selected = getSelectedItem();
		final int oldCellX = command.cellSpacing;
		final int oldCellY = command.cellPadding;
		final boolean bPointerOK = AppBootstrap.pointInRect(command.cellSpacing, command.cellPadding,
				command.scrollX, command.scrollY, command.tileWidth,
				command.tileHeight);

		// Recenter before any hit testing so later rectangles are compared against a point on
		// screen; oldCellX/oldCellY keep the pre-recentre position for the "did it move" tests
		// below.
		if (!bPointerOK) {
			// カーソルが表示範囲外なら中央へ
			command.cellSpacing = (command.scrollX)
					+ (command.tileWidth >>> 1);
			command.cellPadding = (command.scrollY)
					+ (command.tileHeight >>> 1);
		}

		// At the top row, an upward press with gridWidth 104 returns 2 only when the host stack
		// holds at least two entries, so a single-entry stack can never request a pop.
		if (command.cellPadding == 0) {
			if (type == 1 && scale == 1) {
				return 0;
			}
			final boolean bSel = selected.isHidden();
			if (scale == 1) {
				if (bSel) {
					if (command.gridWidth == 104) {
						if (host.stack.size() < 2) {
							return 0;
						}
						return 2;
					}
					if (selected.anim == 0) {
						command.gridHeight = 104;
						selected.anim = 1;
						return 1;
					}
					return 0;
				}
				if (command.gridWidth == 104) {
					return 0;
				}
				command.gridHeight = 104;
				if (host.stack.size() < 2) {
					return 0;
				}
				return 2;
			}
			if (scale == 6 && selected.isHidden()) {
				if (selected.anim == 0 && (command.gridWidth == 104)) {
					selected.anim = 1;
					return 1;
				}
				selected.anim = 0;
			}
		}
		// Every path that reaches here clears anim, so the one-shot state set above survives only
		// one call.
		selected.anim = 0;
		if (command.gridWidth == 104) {
			command.gridHeight = 100;
			return 1;
		}

		boolean done = false;
		boolean cmdscroll = false;
		int[] tmp;
		try {

			// Cursor step sizes derive from the tile: with tileWidth 240, halfCursorW is 15, ds is
			// 30 and edgeW is 30.
			final int halfCursorW = (command.tileWidth >>> 4);
			final int halfCursorH = (command.tileHeight >>> 4);
			final int edgeW = (command.tileWidth >>> 3);
			final int edgeH = (command.tileHeight >>> 3);
			final int ds = halfCursorW << 1;
			final int dy = halfCursorH << 1;

			// 移動
			int curItem = -1;
			// Reset before scanning; gridWidth is no longer 104 after this point, so the early
			// branches above will not repeat on the next call unless set again.
			command.gridWidth = -1;
			if (type != 1) {
				// sb is the probe rectangle {x, y, w, h}; for type 0 it is a thin strip ds or dy
				// long on the side the cursor moves toward, for type 2 a 1x1 point at the cursor.
				final int[] sb = new int[4];

				final Vector vec = new Vector(10);

				if (type == 0) {
					// 方向
					switch (scale) {
					case 2:
						sb[0] = command.cellSpacing - ds;
						sb[1] = command.cellPadding;
						sb[2] = ds;
						sb[3] = 2;
						break;
					case 5:
						sb[0] = command.cellSpacing;
						sb[1] = command.cellPadding;
						sb[2] = ds;
						sb[3] = 2;
						break;
					case 1:
						sb[0] = command.cellSpacing;
						sb[1] = command.cellPadding - dy;
						sb[2] = 2;
						sb[3] = dy;
						break;
					case 6:
						sb[0] = command.cellSpacing;
						sb[1] = command.cellPadding;
						sb[2] = 2;
						sb[3] = dy;
						break;
					}
				} else if (type == 2) {
					sb[0] = command.cellSpacing;
					sb[1] = command.cellPadding;
					sb[2] = 1;
					sb[3] = 1;
				}
				//
				for (int index = 0; index < command.count; index++) {

					final short upperId = command.ids[index];
					final int upperPosY = command.offsets[index];
					final short lowerId2 = command.ids2[index];
					final int lowerPosY2 = command.offsets2[index];
					// Entries with zero width or height are skipped so they can never become
					// targets.
					if (lowerId2 == 0 || lowerPosY2 == 0) {
						continue;
					}
					// Negative ids mark an item that can span lines; it is split into up to three
					// rectangles (first line, middle block, last line), each tested and recorded
					// separately.
					if (upperId < 0
							&& (AppBootstrap.isBlock(command.kinds[index], command.subKinds[index]))) {
						int moffset = command.dataOffsets[index] + 4;
						moffset += 8;
						final int half = AppBootstrap.lineHeight(AppBootstrap.readField(
								command.cacheBytes, moffset));
						int upperId05 = Math.abs(upperId);
						if (command.rows[index] < 0) {
							// A negative row value pushes the first line's left edge further right
							// by its magnitude minus one.
							upperId05 += -command.rows[index] - 1;
						}
						final int upperPosY3 = Math.abs(upperPosY);
						final int upperId2_2 = Math.abs(lowerId2);
						final int upperPosY4 = Math.abs(lowerPosY2);

						int x = upperId05;
						int y = upperPosY3;
						int width = command.viewWidth - upperId05 - command.bgFlags;
						int temp = half;
						if (AppBootstrap.rectsOverlap(sb[0], sb[1], sb[2], sb[3], x, y, width, temp)) {
							vec.addElement(new int[] { index, x, y, width, temp });
						}
						// The middle block exists only when the first and last lines are more than
						// two line heights apart.
						if ((upperPosY4 - upperPosY3) > half * 2) {
							x = command.bgFlags;
							y = upperPosY3 + half + command.bgKind;
							width = command.viewWidth - (command.bgFlags * 2);
							temp = half - (upperPosY3 + half);
							if (AppBootstrap.rectsOverlap(sb[0], sb[1], sb[2], sb[3], x, y, width, temp)) {
								vec.addElement(new int[] { index, x, y, width, temp });
							}
						}
						x = command.bgFlags;
						y = upperPosY4;
						width = upperId2_2 - command.bgFlags;
						temp = half;
						if (AppBootstrap.rectsOverlap(sb[0], sb[1], sb[2], sb[3], x, y, width, temp)) {
							vec.addElement(new int[] { index, x, y, width, temp });
						}
					} else if (AppBootstrap.rectsOverlap(sb[0], sb[1], sb[2], sb[3],
							upperId, upperPosY, lowerId2, lowerPosY2)) {
						// A kind 14 entry with bit 0 set in its data skips to the index stored in
						// rows; -1 ends the scan. The loop's own increment makes rows[index] the
						// next index examined.
						if (command.kinds[index] == 14
								&& (command.cacheBytes[command.dataOffsets[index]] & 1) != 0) {
							if (command.rows[index] == -1) {
								break;
							}
							index = command.rows[index] - 1;
						} else if (AppBootstrap.isSelectable(command.kinds[index], command.subKinds[index])) {
							vec.addElement(new int[] { index, upperId, upperPosY,
									lowerId2, lowerPosY2 });
						}
					} else if (command.kinds[index] == 14) {
						if (command.rows[index] <= 0) {
							break;
						}
						index = command.rows[index] - 1;
					}
				}

				//
				int delta = Integer.MAX_VALUE;
				final int size = vec.size();
				// Type 2 picks the last hit in scan order, so later entries win when rectangles
				// overlap.
				if (type == 2) {
					if (size > 0) {
						tmp = (int[]) vec.elementAt(size - 1);
						command.parentIndex = (short) tmp[0];
						command.gridHeight = 101;
					} else {
						command.parentIndex = -1;
						command.gridHeight = 100;
					}
					done = true;
				} else if (type == 0) {
					// Scanning backwards gives later entries priority. A hit containing the old
					// cursor either selects that item, or, if already selected, steps the cursor
					// inside it by half a cursor unit while staying within its bounds.
					for (int index = size - 1; index >= 0; index--) {
						tmp = (int[]) vec.elementAt(index);
						if (AppBootstrap.pointInRect(oldCellX, oldCellY, tmp[1], tmp[2],
								tmp[3], tmp[4])) {
							if (tmp[0] != command.parentIndex) {
								command.parentIndex = (short) tmp[0];
								command.gridHeight = 101;
								curItem = index;
								break;
							}
							// 同一要素内ではカーソルを移動
							done = false;
							int next;
							switch (scale) {
							case 1:
								if ((next = command.cellPadding - halfCursorH) >= tmp[2]) {
									command.cellPadding = next;
									done = true;
								}
								break;
							case 2:
								if ((next = command.cellSpacing - halfCursorW) >= tmp[1]) {
									command.cellSpacing = next;
									done = true;
								}
								break;
							case 5:
								if ((next = command.cellSpacing + halfCursorW) <= tmp[1]
										+ tmp[3]) {
									command.cellSpacing = next;
									done = true;
								}
								break;
							case 6:
								if ((next = command.cellPadding + halfCursorH) <= tmp[2]
										+ tmp[4]) {
									command.cellPadding = next;
									done = true;
								}
								break;
							}
							if (done) {
								command.gridHeight = 101;
								break;
							}
						} else {
							// メニューのもっとも近い物を算出
							int dist;
							switch (scale) {
							case 1:
								if ((dist = command.cellHeight - tmp[2]) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 2:
								if ((dist = command.cellWidth - (tmp[1] + tmp[3])) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 5:
								if ((dist = command.cellWidth - tmp[1]) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 6:
								if ((dist = tmp[2] - command.cellHeight) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							}
						}
					}
				}

				// 移動
				if (done == false && curItem != -1 && curItem < vec.size()) {
					tmp = (int[]) vec.elementAt(curItem);
					command.parentIndex = (short) tmp[0];
					command.gridHeight = 101;
					switch (scale) {
					case 1:
						// If the probe edge already lies inside the target, the cursor moves only
						// to that edge; otherwise it jumps just inside the target's near side and
						// its other axis is clamped into the target.
						if (AppBootstrap.pointInRect(command.cellSpacing,
								sb[1], tmp[1], tmp[2], tmp[3], tmp[4])) {
							command.cellPadding = sb[1];
							break;
						}
						command.cellPadding = tmp[2] + 2;
						if (tmp[1] > command.cellSpacing) // Ｘ座標
						{
							command.cellSpacing = tmp[1] + 2;
						}
						if (tmp[1] + tmp[3] < command.cellSpacing) {
							command.cellSpacing = tmp[1] + tmp[3] - 2;
						}
						break;
					case 2:
						if (AppBootstrap.pointInRect(sb[0], command.cellPadding,
								tmp[1], tmp[2], tmp[3], tmp[4])) {
							command.cellSpacing = sb[0];
							break;
						}
						command.cellSpacing = tmp[1] + 2;
						if (tmp[2] > command.cellPadding) // Ｙ座標
						{
							command.cellPadding = tmp[2];
						}
						if (tmp[2] + tmp[4] < command.cellPadding) {
							command.cellPadding = tmp[2] + tmp[4];
						}
						break;
					case 5:
						if (AppBootstrap.pointInRect(sb[0] + sb[2],
								command.cellPadding, tmp[1], tmp[2], tmp[3],
								tmp[4])) {
							command.cellSpacing = sb[0] + sb[2];
							break;
						}
						command.cellSpacing = tmp[1] + tmp[3] - 2;
						if (tmp[2] > command.cellPadding) // Ｙ座標
						{
							command.cellPadding = tmp[2];
						}
						if (tmp[2] + tmp[4] < command.cellPadding) {
							command.cellPadding = tmp[2] + tmp[4];
						}
						break;
					case 6:
						if (AppBootstrap.pointInRect(command.cellSpacing,
								sb[1] + sb[3], tmp[1], tmp[2], tmp[3], tmp[4])) {
							command.cellPadding = sb[1] + sb[3];
							break;
						}
						command.cellPadding = tmp[2] + tmp[4] - 3;
						if (tmp[1] > command.cellSpacing) // Ｘ座標
						{
							command.cellSpacing = tmp[1] + 2;
						}
						if (tmp[1] + tmp[3] < command.cellSpacing) {
							command.cellSpacing = tmp[1] + tmp[3] - 2;
						}
						break;
					}
				}

				if (done == true || curItem != -1) {
					cmdscroll = true;
				}
				vec.removeAllElements();
			}

			// Falls back to a fixed step when nothing was found, nothing moved, or the cursor
			// moved the wrong way; the selection is cleared. When halfCursorH is 1 the vertical
			// step doubles to dy so movement is visible.
			if (type != 2
					&& (!cmdscroll
							|| (command.cellSpacing == oldCellX && command.cellPadding == oldCellY)
							|| (scale == 1 && command.cellPadding >= oldCellY)
							|| (scale == 6 && command.cellPadding <= oldCellY)
							|| (scale == 2 && command.cellSpacing >= oldCellX)
							|| (scale == 5 && command.cellSpacing <= oldCellX))) {
				// 対象がなければカーソルを一定量移動
				command.parentIndex = -1;
				command.gridHeight = 100;
				if ((scale == 2 || scale == 5)) {
					command.cellSpacing += ((scale == 2) ? -1 : 1)
							* ((type == 1) ? ds : halfCursorW);
				}
				if ((scale == 1 || scale == 6)) {
					command.cellPadding += ((scale == 1) ? -1 : 1)
							* ((halfCursorH == 1) ? (dy) : halfCursorH);
				}
			}
			// カーソルを範囲内に収める
			if (command.cellSpacing > command.viewWidth - 4) {
				command.cellSpacing = command.viewWidth - 4;
			} else if (command.cellSpacing < 0) {
				command.cellSpacing = 0;
			}

			if (command.cellPadding > Math.max(command.viewHeight, command.tileHeight) - 4) {
				command.cellPadding = Math.max(command.viewHeight, command.tileHeight) - 4;
			} else if (command.cellPadding < 0) {
				command.cellPadding = 0;
			}

			// Scrolls only when the cursor left the visible area or entered the edge margin, by
			// the same amount the cursor moved.
			switch (scale) {
			case 1:
				if (command.cellPadding < command.scrollY
						|| (command.cellPadding > edgeH
								&& command.cellPadding < command.scrollY
										+ edgeH)) {
					scrollRow(command, command.cellPadding - oldCellY);
				}
				break;
			case 6:
				if (!(command.cellPadding < command.scrollY
						+ command.tileHeight
						&& (command.cellPadding >= Math.max(command.viewHeight, command.tileHeight) - edgeH || command.cellPadding <= command.scrollY
								+ command.tileHeight - edgeH))) {
					scrollRow(command, command.cellPadding - oldCellY);
				}
				break;
			case 2:
				if (command.cellSpacing < command.scrollX || ((command.cellSpacing > edgeW && command.cellSpacing < command.scrollX + edgeW))) {
					scrollColumn(command, command.cellSpacing - oldCellX);
				}
				break;
			case 5:
				if (!(command.cellSpacing < command.scrollX
						+ command.tileWidth
						&& ((command.cellSpacing >= Math.max(command.viewWidth, command.tileWidth) - edgeW) || (command.cellSpacing <= command.scrollX
								+ command.tileWidth - edgeW)))) {
					scrollColumn(command, command.cellSpacing - oldCellX);
				}
				break;
			}

			// When zoomed, a kind -126 item under the cursor is found; if the cursor is near one
			// end and that end is off screen, the view is moved horizontally to the item's left
			// edge while keeping offsetY.
			if (type != 1) {
				if (AppBootstrap.isZoomed(command)) {
					final int hOffX = command.offsetX;
					final int hOffY = command.offsetY;
					final short tileW = command.tileWidth;
					final short tileH = command.tileHeight;
					curItem = -1;
					for (int i = 0; i < command.count; i++) {
						final byte kind = command.kinds[i];
						final short id = command.ids[i];
						final int posY = command.offsets[i];
						final short width = command.ids2[i];
						final int height = command.offsets2[i];

						if (kind == 16) {
							if ((command.cacheBytes[command.dataOffsets[i]] & 1) != 0) {
								if (command.rows[i] == -1) {
									break;
								}
								i = command.rows[i] - 1;
								continue;
							} else if (!AppBootstrap.rectsOverlap(id, posY, width, height, hOffX, hOffY, tileW, tileH)) {
								if (command.rows[i] > 0) {
									i = command.rows[i] - 1;
									continue;
								}
								break;
							}
						}

						if (kind == -126)
						{
							if (AppBootstrap.pointInRect(command.cellSpacing,
									command.cellPadding, command.ids[i],
									command.offsets[i], command.ids2[i],
									command.offsets2[i])) {
								curItem = i;
								break;
							}
						}
					}
					if (curItem != -1) {
						boolean needScroll = false;
						final int id = command.ids[curItem];
						final int posY = command.offsets[curItem];
						final int width = command.ids2[curItem];
						// カーソルが要素の端寄りで、その端が画面外ならスクロール
						if (((scale == 1 || scale == 6 || scale == 2) && command.cellSpacing <= id + width - (width >> 2))
								&& !AppBootstrap.pointInRect(id, posY, hOffX, hOffY, tileW, tileH)) {
							needScroll = true;

						}
						if (((scale == 1 || scale == 6 || scale == 5) && command.cellSpacing >= id + (width >> 2))
								&& !AppBootstrap.pointInRect(id + width, posY, hOffX, hOffY, tileW, tileH)) {
							needScroll = true;

						}
						if (needScroll) {
							moveTo(command, id, command.offsetY);
						}
					}
				}
			}
		} catch (final Exception _ex) {
		}

		// Returns 0 only when the pointer started inside the visible tile and ended at the same
		// cell; any recentering or movement yields 1, so a recentred cursor always reports a
		// change.
		return ((bPointerOK && (oldCellX == command.cellSpacing && oldCellY == command.cellPadding)) ? (byte) 0
				: (byte) 1);
	}

	/**
	 * Clamps zeroY into 0..viewSpaceY and reports whether it changed; without scaling it never
	 * moves and returns false.
	 */
	private static boolean scrollBy(final Page command, final int y1) {
		if (command.needsScaling()) {
			final int y = command.zeroY;
			final int unit = command.toUnitLength(command.tileHeight);
			final int viewSpaceY = Math.max(command.viewHeight, command.toUnitLength(command.tileHeight)) - unit;
			command.zeroY += y1;
			if (command.zeroY > viewSpaceY) {
				command.zeroY = viewSpaceY;
			} else if (command.zeroY < 0) {
				command.zeroY = 0;
			}
			return y != command.zeroY;
		}
		return false;
	}

	/**
	 * Returns 2 only on an up key at the top with state other than 1 and at least two stacked
	 * entries. The first call with scaleStep 0 just arms it and returns 1.
	 */
	private byte handleKey(final Page command, final int key,
			final int state, final int col, final int row) {
		if (!Screen.enabled) {
			return 0;
		}
		if (command.isScrollable()) {
			if (command.scrollY == 0 && key == 1) {
				if (state != 1 && host.stack.size() >= 2) {
					command.scaleStep = 0;
					return 2;
				}
				return 0;
			}
			if (command.scaleStep == 0) {
				command.scaleStep = 1;
				return 1;
			}
			final int dx = command.toViewLength(col);
			final int dy = command.toViewLength(row);
			int x0 = 0;
			int y0 = 0;
			// Out-of-range scroll positions are snapped back first, and no key movement is applied
			// on that call.
			if (command.scrollY < command.zeroX) {
				command.offsetY = command.zeroX + dy;
				return 1;
			}
			if (command.scrollY + command.tileHeight > command.zeroX
					+ command.toUnitLength(command.tileHeight)) {
				command.offsetY = command.toViewY(command.tileHeight
						- (command.tileHeight >>> 4)
						- command.scaleSpan(command.tileHeight));
				return 1;
			}
			// Keys 2 and 52 move left, 5 and 54 right; 1 moves up and 6 down.
			if (key == 52 || key == 54
					|| key == 2 || key == 5) {
				x0 = dx
						* ((key != 2 && key != 52) ? 1
								: -1);
			}
			if (key == 6 || key == 1) {
				y0 = dy * ((key == 1) ? -1 : 1);
			}
			applyScroll(command, x0, y0);
			return 1;
		}
		return 0;

	}

	public final void applyMove(final Page command, final int x, final int y) {
		applyScroll(command, x, y);
	}

	/**
	 * Converts an absolute target into a relative delta from the current offsets.
	 */
	public final void moveTo(final Page item, final int toX,
			final int toY) {
		applyScroll(item, toX - item.offsetX, toY
				- item.offsetY);
	}
}
