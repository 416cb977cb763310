import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/*
 * Handles the commands, popups and item actions of the page view.
 */
public final class DragHandler {

	Browser host = null;

	Popup currentPane = null;

	DragHandler parent = null;

	private MenuCommand leftCommand = null;

	private MenuCommand rightCommand = null;

	Popup lastPage = null;

	Vector pages;

	private Hashtable cache = new Hashtable();

	int position = -1;

	Navigation navigation = null;

	private byte status = 0;

	byte itemCount = 0;

	String statusText = null;

	int statusValue = 0;

	private int statusLimit = 1;

	Menu menu = null;

	private Image background = null;

	private short tick = 0;

	private byte phase = 0;

	private boolean active = false;
	private boolean filenameUsed = false;
	private boolean filenameTyped = false;
	private boolean locked = false;

	private int dragX = 0;
	private int dragY = 0;

	private static long url = 0L;

	private int lastX = 0;
	private int lastY = 0;
	private byte direction;
	private int deltaX = 0;
	private int deltaY = 0;
	private boolean moved = false;

	// Action that runs when the confirm command of the open dialog is chosen
	private byte focusIndex = -1;
	private byte pendingIndex = -1;
	private Object lock = null;

	// Action that runs when the decline command of the open dialog is chosen
	private byte lastIndex = -1;
	private byte anchorIndex = -1;
	private Object anchor = null;

	private byte highlight = 0;

	public byte activeMode = 0;

	private TileMap activeItem = null;

	private MenuCommand activeRow = null;
	private MenuCommand activeSprite = null;

	private static int[] palette =
		new int[] { 15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654, 2303275,
						2369068, 2763827, 3487552, 5921634 };


	// Sends a command to the open menu, to the owner of the item or handles it here
	private void routeCommand(MenuCommand command) {
		if (command == null) {
			return;
		}
		TileMap item = resolveItem(getSelectedItem());
		// While a confirmation dialog is pending or a popup is open, commands bypass the menu and
		// the item owner and go to handleCommand, so the dialog commands always reach this class.
		if (menu != null && highlight != 1 && activeMode != 1) {
			menu.handleCommand(command);
			return;
		}
		if (item != null && item.isOwned() && highlight != 1 && activeMode != 1) {
			item.owner.handleCommand(command);
			return;
		}
		handleCommand(command);
	}

	public final void handleCommand(MenuCommand command) {
		Popup currentPane = getView();
		if (command == host.confirmCommand || command == host.cancelCommand || command == host.declineCommand
						|| command == host.closeCommand) {
			if (command == host.confirmCommand) {
				highlight = 2;
				// Confirm runs the action remembered by beginAction; decline runs the second
				// action, which beginAction resets to -1.
				host.perform(focusIndex, pendingIndex, lock);
			} else if ((command == host.cancelCommand) || (command == host.closeCommand)) {
				highlight = 0;
			} else if (command == host.declineCommand) {
				highlight = 0;
				host.perform(lastIndex, anchorIndex, null);
			}
			// Every dialog command clears the remembered action, so a later confirm cannot rerun
			// it.
			activeMode = 0;
			focusIndex = -1;
			pendingIndex = -1;
			lock = null;
			requestRepaint(30);
		} else {
			if (currentPane != null && command == host.menuCommand) {
				currentPane.show(this);
			} else if (command == host.optionsCommand) {
				host.showScreen((byte) 12);
				setCommands(host.menuCommand, null);
			} else if (command == host.backCommand) {
				host.getLoader().cancel();
				host.refresh();
			} else if (command == host.clearCommand) {
				clearPending(resolveItem(getSelectedItem()));
				setState(0);
			} else if (command == host.saveCommand) {
				host.perform((byte) 99, (byte) -128, resolveItem(getSelectedItem()));
			} else if (command == host.saveAndCloseCommand) {
				host.perform((byte) 100, (byte) -128, resolveItem(getSelectedItem()));
				host.showStatus(WebClient.settingsLabels[25]);
				host.getLoader().cancel();
				host.refresh();
			} else if (command == host.nextViewCommand) {
				stepSelection(getSelectedItem(), 1);
			} else if (command == host.stopCommand) {
				host.stop();
			} else if (command == host.stopCommand) {
				host.getLoader().cancel();
				host.refresh();
			} else if (command == host.pageUpCommand) {
				host.perform((byte) -126, (byte) 6, null);
			} else if (command == host.pageDownCommand) {
				host.perform((byte) -126, (byte) 2, null);
			} else if (command == host.zoomCommand) {
				TileMap i = resolveItem(getSelectedItem());
				if (i.isSmall()) {
					i.toggleScaling();
					refreshCommands();
				}
			} else if (command.id != -1 && command.id != -128) {
				host.showScreen((byte) command.id);
			}
			requestRepaint(30);
		}
	}

	public final void goBack() {
		host.showScreen((byte) 1);
	}


	/*
	 * Moves the view mode of the item by step places through the host's view modes.
	 */
	private void stepSelection(TileMap item, int step) {
		if (item == null) {
			item = getSelectedItem();
		}
		int next = 0;
		int count = host.viewModes.length;
		// Modes are valid only up to listeners.size() - 1; the largest usable mode is one less
		// than this.
		int max = item.listeners.size();
		for (int i = 0; i < count; i++) {
			if (host.viewModes[i] != item.viewMode) {
				continue;
			}
			// Adding count before the modulo keeps the index non-negative for a negative step.
			next = host.viewModes[(i + step + count) % count];
			// The step is wrapped modulo the number of view modes, so a step of 1 from the last
			// mode lands on the first. When the mode found is beyond the last listener, the
			// fallback index i - step * (max - 1) is used instead; it is not range checked against
			// the view mode array.
			if (next > max - 1) {
				next = host.viewModes[i - step * (max - 1)];
			}
			break;
		}
		updateItem(item, next);
		requestRepaint(30);
	}

	public final void updateItem(TileMap item, int i) {
		setCurrentIndex(item, i);
		openSlide(resolveItem(getSelectedItem()));
		refreshCommands();
	}

	/*
	 * Sets the view mode and keeps the fill mode within four places before it.
	 */
	public final void setCurrentIndex(TileMap item, int i) {
		// A mode past the last listener is ignored, leaving the item unchanged.
		if (item == null || i > item.listeners.size() - 1) {
			return;
		}
		item.viewMode = (byte) i;
		byte current;
		// Only a non-negative fill mode on an item with several listeners and more than five of
		// them is adjusted; otherwise only the view mode changes.
		if ((current = item.fillMode) >= 0 && item.hasMultipleListeners() && item.listeners.size() > 5) {
			int count = host.viewModes.length;
			int current_idx = -1;
			int i_idx = -1;
			for (int j = 0; j < count; j++) {
				if (host.viewModes[j] == i) {
					i_idx = j;
				} else if (host.viewModes[j] == current) {
					current_idx = j;
				}
				if (current_idx != -1 && i_idx != -1) {
					break;
				}
			}
			// When the new mode lies before the fill mode, the fill mode moves back onto it; when
			// it lies more than four places after, the fill mode follows to exactly four places
			// behind. For example, with the new mode at place 9 and the fill mode at place 3, the
			// fill mode becomes the mode at place 5.
			if (i_idx < current_idx) {
				item.fillMode = host.viewModes[i_idx];
			} else if (i_idx - 4 > current_idx) {
				item.fillMode = host.viewModes[i_idx - 4];
			}
		}
	}


	public final void openSlide(TileMap source) {
		TileMap item;
		if ((item = source == null ? resolveItem(getSelectedItem()) : source).extraList == null
						|| item.extraList.size() == 0) {
			return;
		}
		String item_num = (String) item.extraList.elementAt(0);
		host.load(this, new StringBuffer().append("t:slp:").append(item_num).toString(), null,
						0, item);
	}


	/*
	 * Remembers the action and asks for confirmation; returns true when the dialog was opened.
	 */
	public final boolean beginAction(byte action, byte arg, Object data) {
		boolean started = false;
		// The action is stored only while no dialog is open, so a second request during an open
		// dialog cannot overwrite the pending one.
		if (highlight == 0) {
			focusIndex = action;
			pendingIndex = arg;
			lock = data;
			lastIndex = -1;
			anchorIndex = -1;
			anchor = null;
		}
		int level = 0;
		if (action == -110) {
			level = -110;
		}
		if (highlight == 0) {
			started = true;
			highlight = 1;
			showMessageBox(buildLabels(action, arg), 0, level);
		} else if (highlight == 2) {
			highlight = 0;
		}
		return started;
	}


	private final String[] buildLabels(int action, int arg) {
		String[] items = null;

		switch (action) {
		case 60:
			items = new String[] { WebClient.dialogMessages[18] };
			break;

		case 49:
			items = new String[] { WebClient.dialogMessages[73] };
			break;

		case 52:
			items = new String[] { WebClient.dialogMessages[94] };
			break;

		case -110:
			break;

		case -122:
			items = new String[] { WebClient.fileLabels[39] };
			break;

		case -120:

			switch (arg) {

			case 4:
				items = new String[] { WebClient.bookmarkLabels[28] };
				break;

			case 12:
				items = new String[] { WebClient.bookmarkLabels[25] };

				break;

			case 34:
			case 33:
				items = new String[] { WebClient.bookmarkLabels[32] };
				break;

			}
			break;

		case -127: {
			// A second label is added when less than 5120 of free storage is left
			boolean space = true;
			try {
				space = Storage.freeSpace(Storage.roots[3]) < 5120;
			} catch (Exception e) {
			}
			// The array holds two labels when space is low; if the free space query throws, space
			// stays true and the second label is shown.
			items = new String[space ? 2 : 1];
			if (host.page != null && ((Session) host.page.session).isActive()) {
				items[0] = WebClient.fileLabels[40];
			} else {
				items[0] = WebClient.dialogMessages[30];
			}
			if (space) {
				items[1] = WebClient.dialogMessages[13];
			}
			break;
		}

		default:
			items = new String[] { WebClient.dialogMessages[49] };
			break;
		}
		return items;
	}


	public final void showInfo() {
		String[] mesg = { WebClient.omaDownloadLabels[10] };
		showMessageBox(mesg, 1, 1);
	}


	public final void showMessage(String[] mesg) {
		showMessageBox(mesg, 1, 1);
	}


	/*
	 * Builds a message item and shows it as popup with the given command set.
	 */
	public final void showMessageBox(String[] mesg, int iconIndex, int level) {
		if (activeMode == 1) {
			return;
		}
		TileMap i = new TileMap();
		host.fillMessage(i, mesg, level);
		if (activeItem != null) {
			activeItem.reset(false);
			activeItem = null;
		}
		showPopup(i, iconIndex);
	}


	public final void showPopup(TileMap item, int iconIndex) {
		item.layerSize = 1023;
		activeItem = item;
		activeMode = 1;
		int height = Browser.maxPopupHeight;
		// A popup is at least a quarter of the screen high and never taller than the maximum popup
		// height.
		if (item.height < Browser.maxPopupHeight) {
			height = item.height;
			if (item.height < Browser.screenHeight >> 2) {
				height = Browser.screenHeight >> 2;
			}
			if (height > Browser.maxPopupHeight) {
				height = Browser.maxPopupHeight;
			}
		}
		int offset = Browser.contentBottom - Browser.contentTop;
		item.setOrigins(0, Browser.contentTop + offset, Browser.contentWidth, height);
		// Picks the commands of the popup
		switch (iconIndex) {
		case 0:
			activeRow = host.confirmCommand;
			activeSprite = host.cancelCommand;
			break;
		case 1:
			activeRow = null;
			activeSprite = host.cancelCommand;
			break;
		case 2:
			activeRow = host.confirmCommand;
			activeSprite = host.declineCommand;
			break;
		case 3:
			activeRow = host.closeCommand;
			activeSprite = null;
			break;
		}
	}


	private final boolean canAct(boolean item) {
		TileMap i = item ? getSelectedItem() : resolveItem(getSelectedItem());
		// Actions are blocked while pending items exist, during capture, while the item is enabled
		// or while a popup is open; a null item here throws.
		return !(itemCount > 0 || isCapturing() || i.isEnabled() || activeMode == 1);
	}


	private final boolean hasPendingAction() {
		return (itemCount > 0) ? true : false;
	}


	public final void activateSelected() {
		TileMap item = resolveItem(getSelectedItem());
		if (itemCount == 0 && item != null && !Util.hasFlag(item.flags, 2)) {
			if (item.owner instanceof Widget) {
				((Widget) item.owner).activate();
			} else {
				showItem(item, (Popup) null);
			}
			requestRepaint(30);
		}
	}


	public final void showItem(TileMap item, Popup view) {
		showAt(item, view, -1, -1, 2);
	}


	/*
	 * Shows a popup at the given place; layer 0 places it over the tabs,
	 * layer 1 over the view modes, else over the selected item.
	 */
	public final void showAt(TileMap item, Popup pane, int x, int y, int layer) {
		if (lastPage != null) {
			lastPage.close();
		}
		// Only an element visible enough in the view positions the popup over itself.
		boolean pasted = item == null ? false : checkOverlap(item, -1, -1);

		if ((x == -1) && (y == -1)) {
			x = Browser.screenWidth - Popup.width >> 1;
			y = Browser.screenHeight >> 2;
		}
		if (layer == 0) {
			int count = host.tabs.size();
			int step = 10;
			if (count == 2) {
				step = (Browser.toolbarWidth - 2) / 2;
			} else {
				// For other tab counts the spacing is 10 * (width - 2) / (10 * count + 3); with 5
				// tabs and a width of 240 this gives 2380 / 53 = 44. A zero tab count would give
				// 23 here rather than failing.
				step = 10 * (Browser.toolbarWidth - 2) / (count * step + 3);
			}
			x = 1 + host.activeTab * step;
			// Any width left over after the spaced tabs is split in half to centre the row.
			x += ((Browser.toolbarWidth - 2 - step * (count - 1)) > 0)
							? (Browser.toolbarWidth - 2 - step * (count - 1)) >> 1
							: 0;
			y = Browser.tabBarHeight / 2;
			if (host.tabPopup != null) {
				lastPage = host.tabPopup;
			}
		} else if (layer == 1) {
			// Each of five view mode slots gets an equal share of the toolbar less 24 pixels;
			// count is the number of places from the fill mode to the view mode, and stays -1 when
			// the fill mode is not found.
			int step = (Browser.toolbarWidth - 24) / 5;
			int count = -1;
			for (int j = 0; j < host.viewModes.length; j++) {
				if (host.viewModes[j] == item.fillMode) {
					count = 0;
				}
				if (host.viewModes[j] == item.viewMode) {
					break;
				}
				if (count >= 0) {
					count++;
				}
			}
			int span = step + Browser.toolbarWidth % 5;
			x = 0 + count * step + (span / 2) + ((span > 0) ? span >> 1 : 0);
			y = Browser.viewTop + Browser.barHeight / 2 + 3;
			if (host.zoomPopup != null) {
				lastPage = host.zoomPopup;
			}
		} else if (pasted) {
			short index = item.parentIndex;
			short left = item.ids[index];
			int top = item.offsets[index];
			short width = item.ids2[index];

			x = Math.abs(left) + (width > 0 ? width >> 1 : 0);
			y = Math.abs(top) - item.scrollY + Browser.viewTop;

			byte kind, flags;
			if (Util.isEditable((kind = item.kinds[index]), (flags = item.subKinds[index]))) {
				lastPage = host.inputPopup;
			} else if (Util.isSelectable(kind, flags)) {
				lastPage = host.choicePopup;
			} else if (Util.isLink(kind)) {
				lastPage = host.linkPopup;
			} else {
				lastPage = host.defaultPopup;
			}
		}
		if (pane != null) {
			lastPage = pane;
		}
		// Falls back to the default popup, so lastPage is never null when shown.
		if (lastPage == null) {
			lastPage = host.defaultPopup;
		}
		lastPage.x = x;
		lastPage.y = y;
		lastPage.show(this);
	}


	/*
	 * Tells whether the element at offset, with the lines it continues on,
	 * is visible enough in the view starting at offsetY2.
	 */
	public final boolean checkOverlap(TileMap item, int offset, int offsetY2) {
		if (offset == -1) {
			offset = item.parentIndex;
		}
		boolean valid = false;
		// Offsets outside 0..count give false before any array is read.
		if (offset < 0 || offset > item.count) {
			return valid;
		}

		if (offsetY2 == -1) {
			offsetY2 = item.scrollY;
		}
		int offsetY3 = offsetY2 + item.tileHeight;
		int deltaY = Util.getLineHeight(Util.getFont(item.counter) != null ? item.counter : host.defaultFont);

		// Steps back to the first line of an element that continues over several lines, then
		// checks each line in turn until one is visible enough.
		while (Util.isContinuation(item, offset, offset - 1)) {
			offset--;
		}
		int[] params = new int[4];
		do {
			int offsetY1 = Math.abs(item.offsets[offset]);
			int width = 0;
			// A negative end offset means the line is one line height tall from its absolute end
			// value.
			if (item.offsets2[offset] < 0) {
				width = Math.abs(item.offsets2[offset]) + deltaY;
			} else {
				width = offsetY1 + item.offsets2[offset];
			}
			width -= offsetY1;

			if (Util.intersect(10, offsetY2, 10, (offsetY3 - offsetY2), 10, offsetY1, 10, width, params)) {
				// A line counts as visible when the overlap is at least the smallest of the line
				// height, its own height and three quarters of its height; for a 20 pixel line at
				// a line height of 16, 15 pixels are needed.
				valid = (params[3] >= Math.min(Math.min(deltaY, width), (width * 3 / 4)));
			}
		} while (Util.isContinuation(item, offset++, offset) && !valid);

		return valid;
	}


	/*
	 * Runs the action of the selected element of the item.
	 */
	private void handleAction(TileMap item, int action) {
		short index = item.parentIndex;
		// On a scaled item the select key, or any action needing a rescale, only scrolls or
		// toggles scaling instead of running the element's action.
		if ((item.needsScaling() && action == 53) || item.needsRescale()) {
			if (item.needsRescale() && item.scrollY < item.zeroX) {
				item.offsetY = item.zeroX + item.toViewLength(item.tileHeight >>> 4);
			} else if (item.needsRescale()
							&& item.scrollY + item.tileHeight > item.zeroX + item.toUnitLength(item.tileHeight)) {
				item.offsetY = item.toViewY(item.tileHeight - (item.tileHeight >>> 4) - item.scaleSpan(item.tileHeight));
			} else {
				item.toggleScaling();
				refreshCommands();
			}
			repaintIfCurrent();
			return;
		} else if (!checkOverlap(item, -1, -1)) {
			return;
		}
		byte kind = item.kinds[index];
		byte kind2 = item.subKinds[index];

		switch (kind) {
		case -124:
			host.showDetails(item);
			break;

		case 4: {
			Object[] fields = getCurrentFields(item);
			String title = (String) fields[0];
			byte data = (Byte) fields[1];
			int format = (Integer) fields[3];
			if (kind2 == 0) {
				updateItemValue(item, item.parentIndex, 13639824);
			}
			if (format != -1) {
				host.submitForm(null, item, data);
				break;
			}
			if (title != null && !TextUtil.isNotImageTag(title)) {
				host.showScreen((byte) 102);
				break;
			}
			host.load(this, title, null, data, fields[2]);
			break;
		}

		case 12:
			switch (kind2) {
			case -121:
				host.resetForm(item);
				break;

			case -120: {
				short row = item.rows[item.parentIndex];
				Record control = (Record) item.tiles.elementAt(row);
				try {
					String key;
					if ((key = Util.decodeString(control.header)).equals("ext:uip")) {
						host.showScreen((byte) 2);
					} else if (key.equals("keyword")) {
						host.showScreen((byte) 5);
					}
				} catch (Exception e) {
				}
				break;
			}

			case 0:
			case 1:
			case 18: {
				short row = item.rows[item.parentIndex];
				Record record;
				if ((record = (Record) item.tiles.elementAt(row)).hidden) {
					host.submitForm(null, item, Util.getFormId(item));
					break;
				}
				String mode = null;
				try {
					mode = Util.decodeString(record.header);
				} catch (Exception e) {
				}
				String title = record.title;
				if (title == null) {
					title = "";
				}
				// The length limit is the big-endian 16-bit value in checksum bytes 2 and 3; zero
				// falls back to 100 characters.
				int limit = ((record.checksum[2] & 0xff) << 8) | (record.checksum[3] & 0xff);
				if (limit <= 0) {
					limit = 100;
				}
				if (title.length() > limit) {
					title = title.substring(0, limit);
				}

				int flags = 0;
				if ("ext:num".equals(mode)) {
					flags = 3;
				}
				flags |= Util.readInt(record.checksum, 4);
				if (item.subKinds[item.parentIndex] == 1) {
					flags |= 0x10000;
				}
				flags |= record.bookmarked ? 131072 : 0;

				int len = Math.min(limit, host.maxInputLength);

				TextBox box = null;
				try {
					box = new TextBox(WebClient.dialogMessages[101], title, len, flags);
				} catch (IllegalArgumentException e) {
					// Numeric input: keep only the digits of the text
					if ((flags & 2) != 0) {
						StringBuffer buffer = new StringBuffer(title);
						for (int pos = 0; pos < buffer.length(); pos++) {
							if (buffer.charAt(pos) < '0' || buffer.charAt(pos) > '9') {
								buffer.deleteCharAt(pos);
								// Stepping back after a deletion keeps the next character from
								// being skipped.
								pos--;
							}
						}
						title = buffer.toString();
						box = new TextBox(WebClient.dialogMessages[101], title, len, flags);
					}
				}

				box.addCommand(host.textDoneCommand);
				box.addCommand(host.textCancelCommand);
				box.addCommand(host.textClearCommand);
				box.addCommand(host.textOptionsCommand);
				box.addCommand(host.textBackCommand);
				box.setCommandListener(host);
				host.display.setCurrent(box);
				break;
			}

			case 2: {
				short row = item.rows[item.parentIndex];
				Record rec;
				if ((rec = (Record) item.tiles.elementAt(row)) == null || rec.pinned) {
					break;
				}
				rec.enabled = !rec.enabled;
				if (rec.hidden) {
					host.submitForm(null, item, Util.getFormId(item));
				}
				repaintIfCurrent();
				break;
			}

			case 3:
				activateItem(item);
				break;

			case 4:
			case 5:
			case 8:
			case 9: {
				short row = item.rows[item.parentIndex];
				if (!((Record) item.tiles.elementAt(row)).pinned) {
					byte sub;
					if ((sub = item.subKinds[item.parentIndex]) == 4 || sub == 28 || sub == 9 || sub == 8) {
						host.submitForm(null, item, Util.getFormId(item));
					} else if (sub == 5) {
						restoreState(item);
						requestRepaint(30);
					}
				}
				break;
			}

			case 6:
			case 61:
			case 62:
				switch (kind2) {
				case 6: {
					short row = item.rows[index];
					Record model = (Record) item.tiles.elementAt(row);
					host.openRecord(model);
					break;
				}
				case 61:
					host.showSettings();
					break;
				case 62:
					host.showAbout();
					break;
				default:
					break;
				}
				break;

			case 14: {
				short row = item.rows[item.parentIndex];
				Record model = (Record) item.tiles.elementAt(row);
				host.openRecord(model);
				break;
			}

			case 30:
				host.perform((byte) 99, (byte) -128, resolveItem(getSelectedItem()));
				break;

			case 31: {
				short row = item.rows[item.parentIndex];
				Object[] values = (Object[]) ((Record) item.tiles.elementAt(row)).values.elementAt(0);
				values[1] = new Boolean(!((Boolean) values[1]).booleanValue());
				repaintIfCurrent();
				break;
			}

			default:
				break;
			}
			break;

		case 13:
			applyOperations(item);
			break;

		case 44: {
			host.cancelPending();

			short row = item.rows[item.parentIndex];
			CheckItem check = (CheckItem) item.children.elementAt(row);
			if (check.type == 0 && isCapturing()) {
				break;
			}
			check.state = check.state == 0 ? 1 : 0;
			// Lays the item out again from the toggled element on
			short savedMargin = item.marginX;
			item.marginX = item.parentIndex;
			try {
				Layout views = Layout.create(item, false);
				views.measure();
				views.apply();
			} catch (Exception e) {
			}
			int itemHeight = item.tileHeight;
			item.marginX = (short) savedMargin;
			item.mode |= 2;
			item.offsetY = item.offsets[item.parentIndex] - 2;
			// The new scroll offset is kept within 0 and the item height less the view height.
			if (item.offsetY + itemHeight > item.height) {
				item.offsetY = item.height - itemHeight;
			}
			if (item.offsetY < 0) {
				item.offsetY = 0;
			}
			repaintIfCurrent();
			break;
		}

		case 45: {
			int low = item.dataOffsets[index];
			if (item.kinds[index] == 45) {
				try {
					item.flushCache();
					int valueStart = Util.readInt(item.cacheBytes, low);
					int keyLength = Util.readLength(item.auxBytes, valueStart);
					// Skips the two-byte length before the string data.
					valueStart += 2;
					StringBuffer buf = new StringBuffer(512);
					Util.readString(item.auxBytes, valueStart, keyLength, buf);
					String card = buf.toString();
					host.showText(card);
				} catch (Exception e) {
				}
			}
			break;
		}

		default:
			break;
		}
	}
}
