import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * One laid-out page.
 * Holds its elements, text, images, lines and form records, with its view state.
 */
public final class TileMap {
	// ====== Basic info ======
	String url = null;
	String subtitle = null;
	boolean locked = false;
	byte flags = 0x0;
	ResourceInfo info = null;
	byte mode = 2;
	int font = 0;
	short focusedElement = -1;
	short prevIndex = -1;
	byte state = 0x0;
	int baseColor = 0xBBFFFFFF;
	int sourceSize = 0;
	// Write streams and their byte snapshots
	ByteStream dataOut = null;
	byte[] dataBytes = null;
	ByteStream auxOut = null;
	byte[] auxBytes = null;
	// ====== Element arrays ======
	short count = 0;
	short lastIndex = -1;
	// Per-element metadata
	byte[] kinds = null;
	byte[] subKinds = null;
	short[] elementX = null;
	int[] elementY = null;
	short[] elementWidth = null;
	int[] elementHeight = null;
	short[] widths = null;
	int[] heights = null;
	int[] dataOffsets = null;		// offset of the element record in dataBytes
	short[] elementLine = null;
	short[] rows = null;			// index into records
	short[] elementFlags = null;

	// ====== Lookup tables ======
	public Hashtable anchors = new Hashtable();
	public Hashtable extra = null;

	// ====== Slot arrays, then the line table ======
	private short topSlot = -1;		// index of the last used slot
	short[] slots = new short[10];
	Object[] slotData = new Object[10];
	short lineCount = 0;
	short lastLine = -1;
	int[] lineTops = null;
	int[] lineColors = null;
	short[] lineStarts = null;
	// ====== Image counts for imageElements[] and imageIndexes[] ======
	short imageCount = 0;
	short expectedImages = 0;
	// ====== Images ======
	Vector images = null;
	Vector imageCache = null;
	// ====== Image names and tables, records ======
	Vector imageNames = null;
	short[] imageIndexes = null;
	short[] imageElements = null;
	Vector records = null;
	// ====== Name and entries ======
	private char[] nameChars = null;
	byte layerType = 0;
	byte layerFlags = 0;
	short layerSize = 0;
	byte features = 0;
	// Each entry: int[]{element index, colour pushed there}
	Vector entries = null;
	Vector tabs = null;

	// ====== View state ======
	static final byte FILL_ORIGINAL = 3;

	byte selectedTab = 0;
	byte fillMode = FILL_ORIGINAL;
	byte anim = 0;
	MapView owner = null;
	public Vector pending = null;

	public int focusIndex = -1;
	public short firstVisibleLine = -1;
	public short lastVisibleLine = -1;
	public int lastScrollY = 0;
	public short relayoutStart = -1;
	public short relayoutLineStart = -1;
	public short firstTable = -1;
	public Vector children = new Vector();
	public Vector extraList = null;
	public javax.microedition.lcdui.Image picture = null;
	public Vector textRuns = null;
	// Key/value pairs from index 2 on; element 0 holds the used length
	private int[] indexTable = null;
	// ====== Line spacing and margin (see LayerKind) ======
	public byte lineSpacing = LayerKind.DEFAULT_LINE_SPACING;
	public byte margin = LayerKind.DEFAULT_MARGIN;
	// ====== Content size ======
	public int contentWidth = 0;
	public int contentHeight = 0;
	// ====== Target scroll ======
	public int targetScrollX = 0;
	public int targetScrollY = 0;
	// ====== Scroll offset ======
	public int scrollX = 0;
	public int scrollY = 0;
	// ====== Saved scroll ======
	public int savedScrollX = 0;
	public int savedScrollY = 0;
	// ====== Mouse cursor ======
	public int drawnCursorX = 20;
	public int drawnCursorY = 0;
	public int cursorX = 20;
	public int cursorY = 0;
	// ====== Mouse cursor icon ======
	public byte drawnCursorIcon = 104;
	public byte cursorIcon = 104;
	// ====== Frame origin and size, visible size, overview ======
	public short startX = 0;
	public short startY = 0;
	public short outerWidth = 0;
	public short outerHeight = 0;
	public short visibleWidth = 0;
	public short visibleHeight = 0;
	public int overviewY = 0;
	public int overviewTargetY = 0;
	public int zeroScale = 0;
	public int overviewX = 0;
	// Page tabs: the first tab shown and where the strip sits (1 = bottom).
	public byte firstVisibleTab = 0;
	public byte tabPosition = 0;
	// Zoom slide: 1 zooming in, -1 out; progress runs toward 256 * visibleWidth / contentWidth.
	public byte slideState = 0;
	public byte slideProgress = 0;
	public int slidePos = 0;
	public int slideStart = 0;
	public int slideOffsetX = 0;
	public int lastSlidePos = 0;
	// Text editing on the page: caret and selection (caretPos -1 = not editing).
	public int caretPos = -1;
	public int lastCaretPos = -1;
	public byte caretState = 0;
	public byte lastCaretState = 0;
	public int selectionStart = 0;
	public int selectionEnd = 0;
	public int lastFocusIndex = -1;
	public byte focusFlag = 1;
	public int tapX = 0;
	public int tapY = 0;
	// Face of the page text, and each element's font size less 8 (the size fontForFace takes,
	// so that a split text run's last line can be measured).
	public int fontFace = 0;
	public byte[] elementFontSize = null;
	// ====== Zoom / scale ======
	// 256 = 1:1, < 256 = shrunk
	public short scale = 256;
	public byte scaleDir = 0;		// 0=none, 1 or -1 after toggling
	public byte scaleStep = 1;
	public Vector removed = null;

	/**
	 * Default constructor, using the Board defaults.
	 */
	public TileMap() {
		this(0, Board.defaultStartX, Board.defaultBaseX, Board.defaultBaseY);
	}

	/**
	 * Full constructor.
	 *
	 * @param id   unused
	 * @param y   start Y
	 * @param width   outer width
	 * @param height   outer height
	 */
	private TileMap(int id, int y, int width, int height) {
		setBounds(0, y, width, height);
		int span = width - Board.margin;
		setVisibleSize(span, height);
		setContentSize(span, height);
	}

	// ====== Helper methods ======

	/**
	 * OR value into flags.
	 *
	 * @param mask   mask value
	 */
	public final void addFlags(int mask) {
		this.flags |= mask;
	}

	/**
	 * Whether layer is enabled, flags & 0x4.
	 *
	 * @return true if enabled
	 */
	public final boolean isEnabled() {
		return AppBootstrap.hasFlag(this.flags, 0x4);
	}

	/**
	 * Whether features bit 0 (0x1) is set.
	 *
	 * @return true when features bit 0 is set
	 */
	public final boolean isHidden() {
		return AppBootstrap.hasFlag(this.features, 0x1);
	}

	/**
	 * Whether the layer has more than one tab.
	 *
	 * @return true if multiple tabs are registered
	 */
	public final boolean hasMultipleTabs() {
		return tabs != null && tabs.size() > 1;
	}

	/**
	 * Whether a view is attached: features & 0x2 and owner != null.
	 *
	 * @return true if attached
	 */
	public final boolean hasOwner() {
		return AppBootstrap.hasFlag(this.features, 0x2) && owner != null;
	}

	public final boolean isPaged() {
		return AppBootstrap.hasFlag(this.flags, 1);
	}

	public final boolean isLocked() {
		return locked;
	}

	public final boolean isEditing() {
		return caretPos != -1;
	}

	public final boolean isSliding() {
		return slideState != 0;
	}

	// Content larger than the frame, so it scrolls.
	public final boolean isScrollable() {
		return contentHeight > visibleHeight || contentWidth > visibleWidth;
	}

	// An element has the focus, so the action command applies to it.
	public final boolean hasAction() {
		return focusedElement != -1;
	}

	// An owner view supplies a menu for the page.
	public final boolean hasMenu() {
		return owner != null;
	}

	/**
	 * Whether features & 4 is set.
	 *
	 * @return true when selected
	 */
	public final boolean isSelected() {
		return AppBootstrap.hasFlag(this.features, 0x4);
	}

	/**
	 * Whether features & 8 is set.
	 *
	 * @return true when marked
	 */
	public final boolean isMarked() {
		return AppBootstrap.hasFlag(this.features, 0x8);
	}

	/**
	 * Attach a view.
	 * Sets the owner field and the MapView.tileMap back pointer.
	 *
	 * @param owner   owner instance
	 */
	public final void setOwner(MapView owner) {
		this.features |= 0x2;
		this.owner = owner;
		// Sets the back pointer as well, so owner must be non-null.
		this.owner.tileMap = this;
	}

	// ====== Sync ======

	/**
	 * Flush ByteStream writes to byte[] for reading.
	 * With state bit 1 set: toByteArray + close to finalize.
	 * Otherwise: snapshot the current content and keep the stream open.
	 */
	public final void flushCache() {
		// State bit 1 means the streams are final: they are turned into arrays and closed. If that
		// fails, a snapshot is taken instead and the streams stay open.
		if (AppBootstrap.hasFlag(this.state, 0x1)) {
			try {
				if (dataOut != null) {
					dataBytes = dataOut.toByteArray();
					dataOut.close();
					dataOut = null;
				}
				if (auxOut != null) {
					auxBytes = auxOut.toByteArray();
					auxOut.close();
					auxOut = null;
				}
			} catch (Throwable ignore) {
				// fall back to snapshot
				if (dataOut != null) dataBytes = dataOut.snapshot();
				if (auxOut != null) auxBytes = auxOut.snapshot();
			}
		} else {
			if (dataOut != null) dataBytes = dataOut.snapshot();
			if (auxOut != null) auxBytes = auxOut.snapshot();
		}
	}

	// ====== Grow / expand ======

	/**
	 * Grow the line arrays (lineTops/lineColors/lineStarts) to the given size.
	 */
	public final void growLines(int newCount) {
		// Only grows past lineCount; smaller or equal sizes leave the arrays untouched.
		if (newCount <= lineCount) {
			return;
		}
		lineTops = resizeIntArray(lineTops, newCount, -1);
		lineColors = resizeIntArray(lineColors, newCount, -1);
		lineStarts = resizeShortArray(lineStarts, newCount, -1);
		AppBootstrap.collectGarbage();
	}

	/** Resize generic array (byte[]/short[]/int[]/long[]) by copying the first newSize elements. */
	private static final Object resizeArray(Object src, int newSize) {
		Object buf = null;
		if (src instanceof byte[]) buf = new byte[newSize];
		else if (src instanceof short[]) buf = new short[newSize];
		else if (src instanceof int[]) buf = new int[newSize];
		else if (src instanceof long[]) buf = new long[newSize];
		if (buf == null) return null;
		try { System.arraycopy(src, 0, buf, 0, newSize); } catch (Exception e) {}
		return buf;
	}

	/** int[] resize; fills `fill` value then copies existing prefix. */
	public static final int[] resizeIntArray(int[] src, int newSize, int fill) {
		int[] buf = new int[newSize];
		// A fill of 0 is skipped because new arrays are already zeroed; the source is copied in
		// full, so newSize must be at least src.length.
		if (fill != 0) {
			AppBootstrap.fillInts(buf, fill);
		}
		if (src != null) {
			System.arraycopy(src, 0, buf, 0, src.length);
		}
		return buf;
	}

	/** short[] resize; see resizeIntArray. */
	public static final short[] resizeShortArray(short[] src, int newSize, int fill) {
		short[] buf = new short[newSize];
		if (fill != 0) {
			AppBootstrap.fillShorts(buf, (short) fill);
		}
		if (src != null) {
			System.arraycopy(src, 0, buf, 0, src.length);
		}
		return buf;
	}

	/** byte[] resize. */
	public static final byte[] resizeByteArray(byte[] src, int newSize, byte fill) {
		byte[] buf = new byte[newSize];
		AppBootstrap.fillBytes(buf, fill);
		if (src != null) {
			System.arraycopy(src, 0, buf, 0, src.length);
		}
		return buf;
	}

	/** Object[] resize; copies the whole source array. */
	public static final Object[] resizeObjectArray(Object[] src, int newSize) {
		Object[] buf = new Object[newSize];
		if (src != null) {
			System.arraycopy(src, 0, buf, 0, src.length);
		}
		return buf;
	}

	/**
	 * Grow all element arrays to accommodate a new element index.
	 */
	public final void growElements(int newCount) {
		if (newCount <= count) {
			return;
		}
		kinds = resizeByteArray(kinds, newCount, (byte) -1);
		subKinds = resizeByteArray(subKinds, newCount, (byte) -1);
		elementX = resizeShortArray(elementX, newCount, -1);
		elementY = resizeIntArray(elementY, newCount, -1);
		elementWidth = resizeShortArray(elementWidth, newCount, -1);
		elementHeight = resizeIntArray(elementHeight, newCount, -1);
		widths = resizeShortArray(widths, newCount, -1);
		heights = resizeIntArray(heights, newCount, -1);
		dataOffsets = resizeIntArray(dataOffsets, newCount, -1);
		elementLine = resizeShortArray(elementLine, newCount, -1);
		rows = resizeShortArray(rows, newCount, -1);
		// elementFlags is padded with 0 while every other element array is padded with -1.
		elementFlags = resizeShortArray(elementFlags, newCount, 0);
		elementFontSize = resizeByteArray(elementFontSize, newCount, (byte) 0);
		AppBootstrap.collectGarbage();
	}

	/**
	 * Push a new slot pair (index val + data) into the slot collection.
	 *
	 * @param element   element index (slot value)
	 * @param data   int array payload
	 * @return local slot index, or -1 if data is null
	 */
	public final int addSlot(int element, int[] data) {
		if (data == null) {
			return -1;
		}
		// When the last slot is in use, both arrays double together so slots and slotData stay
		// index-aligned; for example 10 grows to 20.
		if (topSlot == slots.length - 1) {
			int newLength = slots.length << 1;
			slots = resizeShortArray(slots, newLength, -1);
			slotData = resizeObjectArray(slotData, newLength);
		}
		slots[++topSlot] = (short) element;
		slotData[topSlot] = data;
		return topSlot;
	}

	/**
	 * Append an image's element, growing imageElements/imageIndexes by 2x if full.
	 *
	 * @param element   element index
	 */
	public final void addImageElement(int element) {
		// imageElements and imageIndexes are doubled together to keep the same length, but only
		// imageElements is written here; imageElements must be non-null before the first call.
		if (imageCount == imageElements.length) {
			imageElements = resizeShortArray(imageElements, imageElements.length << 1, -1);
			imageIndexes = resizeShortArray(imageIndexes, imageIndexes.length << 1, -1);
		}
		imageElements[imageCount++] = (short) element;
	}

	// ====== Element values ======

	/**
	 * Collect the values of all entries matching a given element into a vector.
	 */
	public final void collectByElement(Vector sink, int element) {
		if (entries == null) {
			return;
		}
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			Object o = entries.elementAt(i);
			if (o == null) continue;
			int[] e = (int[]) o;
			if (e[0] == element) {
				sink.addElement(new Integer(e[1]));
			}
		}
	}

	// ====== Visibility / access ======

	/**
	 * Trim all backing vectors and arrays to the currently-used count (once).
	 */
	public final void trimAll() {
		// State bit 8 marks trimming as done so it runs at most once; after this, arrays hold
		// exactly count elements and the next add must regrow them.
		if (!AppBootstrap.hasFlag(this.state, 0x8)) {
			try {
				if (entries != null) entries.trimToSize();
				if (records != null) records.trimToSize();
				if (imageCache != null) imageCache.trimToSize();
				if (images != null) images.trimToSize();
				if (imageNames != null) imageNames.trimToSize();
				if (children != null) children.trimToSize();
				if (pending != null) pending.trimToSize();
				// resizeArray copies exactly count elements, so the arrays must already hold at
				// least count entries; a copy failure is swallowed and leaves the new array
				// zero-filled.
				if (kinds != null) kinds = (byte[]) resizeArray(kinds, count);
				if (subKinds != null) subKinds = (byte[]) resizeArray(subKinds, count);
				if (elementX != null) elementX = (short[]) resizeArray(elementX, count);
				if (elementY != null) elementY = (int[]) resizeArray(elementY, count);
				if (elementWidth != null) elementWidth = (short[]) resizeArray(elementWidth, count);
				if (elementHeight != null) elementHeight = (int[]) resizeArray(elementHeight, count);
				if (widths != null) widths = (short[]) resizeArray(widths, count);
				if (heights != null) heights = (int[]) resizeArray(heights, count);
				if (dataOffsets != null) dataOffsets = (int[]) resizeArray(dataOffsets, count);
				if (elementLine != null) elementLine = (short[]) resizeArray(elementLine, count);
				if (rows != null) rows = (short[]) resizeArray(rows, count);
				if (elementFlags != null) elementFlags = (short[]) resizeArray(elementFlags, count);
				if (indexTable != null) {
					// The first two elements are the header, so the used size is 2 plus the stored
					// length; for example a length of 6 keeps 8 elements.
					indexTable = (int[]) resizeArray(indexTable, 2 + indexTable[0]);
				}
				AppBootstrap.collectGarbage();
				state |= 0x8;
			} catch (Throwable t) {
				// trimming is optional, skip on failure
			}
		}
	}

	/**
	 * Clear the image cache vector, setting slots to null (not removeAllElements)
	 * so indices stay aligned with images.
	 */
	public final void clearImageCache() {
		// A state of 999 from AppBootstrap blocks clearing; reset passes force only for its own
		// check, so these inner clears are still skipped in that state.
		if (AppBootstrap.getState(this) == 999) {
			return;
		}
		picture = null;
		clearVector(imageCache);
	}

	/**
	 * Clear the image list once, setting slots to null (not removeAllElements)
	 * so indices stay aligned.
	 */
	public final void clearImageList() {
		// Layer flag 2 marks the list as already cleared, so it is cleared at most once until the
		// flag is reset.
		if (AppBootstrap.hasFlag(this.layerFlags, 0x2)) {
			return;
		}
		if (AppBootstrap.getState(this) == 999) {
			return;
		}
		layerFlags |= 0x2;
		clearVector(images);
		if (removed != null) {
			removed.removeAllElements();
			removed = null;
		}
	}

	/**
	 * Shared helper: set all slots to null (preserves Vector size for index alignment).
	 */
	private static void clearVector(Vector v) {
		if (v == null || v.size() == 0) {
			return;
		}
		int n = v.size();
		for (int i = 0; i < n; i++) {
			v.setElementAt(null, i);
		}
	}

	/**
	 * Reset this layer to a fresh empty state.
	 *
	 * @param force   if true, reset even when the state check returns 999
	 * @return 0 on success, -1 on no-op
	 */
	public final int reset(boolean force) {
		if (!force && AppBootstrap.getState(this) == 999) {
			return -1;
		}
		url = null;
		subtitle = null;
		locked = false;
		contentHeight = 0;
		focusedElement = -1;
		baseColor = 0xBBFFFFFF;
		sourceSize = 0;
		if (dataOut != null) {
			try {
				dataOut.close();
				dataOut = null;
			} catch (Exception ignore) {
			}
		}
		dataBytes = null;
		if (auxOut != null) {
			try {
				auxOut.close();
				auxOut = null;
			} catch (Exception ignore) {
			}
		}
		auxBytes = null;
		count = 0;
		lastIndex = -1;
		kinds = null;
		subKinds = null;
		elementX = null;
		elementY = null;
		elementWidth = null;
		elementHeight = null;
		widths = null;
		heights = null;
		dataOffsets = null;
		elementLine = null;
		rows = null;
		elementFlags = null;
		topSlot = -1;
		slots = null;
		// Slots are recreated at the initial capacity of 10 so addSlot can append without a null
		// check.
		slots = new short[10];
		slotData = null;
		slotData = new Object[10];
		lineCount = 0;
		lastLine = -1;
		lineTops = null;
		lineColors = null;
		lineStarts = null;
		imageCount = 0;
		expectedImages = 0;
		clearImageCache();
		clearImageList();
		imageCache = null;
		images = null;
		imageNames = null;
		imageElements = null;
		imageIndexes = null;
		records = null;
		nameChars = null;
		entries = null;
		pending = null;
		state = 0x0;
		children = null;
		children = new Vector();
		extraList = null;
		if (anchors != null) {
			anchors.clear();
		}
		anchors = new Hashtable();
		scrollY = 0;
		targetScrollY = 0;
		// prevIndex takes focusedElement after it was reset above, so it always becomes -1 here.
		prevIndex = focusedElement;
		mode |= 2;
		picture = null;
		if (textRuns != null) {
			textRuns.removeAllElements();
			textRuns = null;
		}
		indexTable = null;
		targetScrollX = 0;
		targetScrollY = 0;
		scrollX = 0;
		scrollY = 0;
		drawnCursorX = 20;
		drawnCursorY = 0;
		cursorX = 20;
		cursorY = 0;
		drawnCursorIcon = 104;
		cursorIcon = 104;
		overviewY = 0;
		overviewTargetY = 0;
		zeroScale = 0;
		overviewX = 0;
		scale = 256;
		scaleDir = 0;
		scaleStep = 1;
		AppBootstrap.collectGarbage();
		return 0;
	}

	// ====== Image rendering ======

	/**
	 * Set the page address.
	 *
	 * @param newUrl   source string
	 */
	public final void setUrl(String newUrl) {
		this.url = newUrl;
		if (info != null) {
			info.title = url;
		}
	}

	/**
	 * Return a decoded/scaled image for the given element.
	 * On OutOfMemoryError, asks Board to release memory and retries.
	 *
	 * @param index   index into the image cache
	 * @param element   element index
	 * @return loaded image, or placeholder if nothing loaded
	 */
	public final Image getImage(int index, int element) {
		Image loaded = null;
		try {
			loaded = this.loadImage(index, element);
		} catch (OutOfMemoryError oom) {
			// After an OutOfMemoryError, memory is released and the load is retried once; if the
			// release itself throws, the retry still happens but returns directly with the
			// placeholder as fallback.
			try {
				Board.releaseMemory(1, this);
			} catch (Throwable ignored) {
				try {
					loaded = this.loadImage(index, element);
					return loaded == null ? AppBootstrap.placeholderImage : loaded;
				} catch (Throwable nested) {
					return AppBootstrap.placeholderImage;
				}
			}
			try {
				loaded = this.loadImage(index, element);
			} catch (Throwable ignored) {
			}
		} catch (Throwable other) {
			// ignore
		}
		// Callers never receive null: any failure or missing data yields the shared placeholder
		// image.
		if (loaded == null) {
			return AppBootstrap.placeholderImage;
		}
		return loaded;
	}

	/**
	 * Internal decoder: pull the stored bytes for the image, decode into an Image,
	 * then apply the stored size override and the current scale when present.
	 */
	private Image loadImage(int index, int element) {
		Image src = null;
		try {
			src = (Image) this.imageCache.elementAt(index);
			if (src == null) {
				byte[] data = (byte[]) this.images.elementAt(index);
				if (data != null) {
					try {
						src = Image.createImage(data, 0, data.length);
						int off = this.dataOffsets[element];
						// kind 4 records carry 4 extra header bytes
						if (this.kinds[element] == 4) off += 4;
						off += 4;
						// The record at dataOffsets[element] is laid out as an optional 4-byte header
						// (kind 4 only), 4 bytes, a length-prefixed entry whose length is skipped,
						// then a one-byte flag; when the flag is 1 a packed size follows.
						int strLen = ((Integer) AppBootstrap.readEntry(dataBytes, off)[1]).intValue();
						off += strLen;
						if (src != null && dataBytes[off++] == 0x1) {
							// size override packed as w << 20 | h
							int packedSize = AppBootstrap.readInt(dataBytes, off);
							int width = packedSize >>> 20;
							int height = packedSize & 0xfffff;
							src = AppBootstrap.scaleImage(src, width, height);
						}
						// The scaled width and height are clamped to at least 1, since a small
						// image at scale below 256 can round down to 0; for example width 3 at
						// scale 64 gives 3 * 64 >> 8 = 0.
						if (src != null && this.needsRescale()) {
							src = AppBootstrap.scaleImage(src, Math.max(this.scaleHeight(src.getWidth()), 1),
									Math.max(this.scaleSpan(src.getHeight()), 1));
						}
					} catch (Exception ignored) {
						// A decode or layout failure drops the stored bytes at this index, so
						// later calls find no data and return null instead of failing again.
						this.images.setElementAt(null, index);
					}
				}
			}
		} catch (Exception ignored) {
		}
		return src;
	}

	// ====== Per-element metadata ======

	/**
	 * Look up the value for an entry.
	 * Direct kinds read it from the item fields, others from the tile record.
	 *
	 * @param index   element index
	 * @return tile value (int), or -1 if index is negative
	 */
	public final int getTileValue(int index) {
		if (index < 0) {
			return -1;
		}
		if (AppBootstrap.isDirectKind(this.kinds[index], this.subKinds[index])) {
			// Direct kinds take the value from the item fields of focusedElement, ignoring index
			// beyond the kind check.
			Object[] d = DragHandler.getItemFields(this, this.focusedElement);
			return ((Integer) d[3]).intValue();
		}
		Record t = (Record) this.records.elementAt(this.rows[index]);
		return t.width;
	}

	// ====== Mapping table ======

	/**
	 * Look up a key in the mapping table, scanning from the tail backwards.
	 *
	 * @param key   lookup key
	 * @return the associated value, or -1 if key is 0 or not found
	 */
	public final int findMapping(int key) {
		if (key != 0) {
			// indexTable[0] is the used length L and the keys sit at even indices 2..L, so the
			// loop starts at the last key and steps back over the pairs. Key 0 never matches.
			int i = this.indexTable[0];
			while (i >= 2) {
				if (this.indexTable[i] == key) {
					return this.indexTable[i + 1];
				}
				i -= 2;
			}
		}
		return -1;
	}

	/**
	 * Append a key + value pair to the mapping table (grows capacity if needed).
	 *
	 * @param key   lookup key
	 * @param val   value to store
	 */
	public final void addMapping(int key, int val) {
		// Grows before appending when fewer than two free slots remain after the header; capacity
		// doubles below 1024 elements and then grows by half, for example 1024 to 1536.
		if (indexTable.length <= indexTable[0] + 2) {
			this.ensureMappingCapacity(indexTable.length >= 1024 ? (indexTable.length + (indexTable.length >> 1)) : (indexTable.length << 1));
		}
		indexTable[2 + indexTable[0]++] = key;
		indexTable[2 + indexTable[0]++] = val;
	}

	/**
	 * Resize the mapping-table backing array to n, initializing the tail to -1.
	 *
	 * @param n   target capacity
	 */
	public final void ensureMappingCapacity(int n) {
		this.indexTable = TileMap.resizeIntArray(indexTable, n, -1);
		// A table created from null is filled with -1 by the resize, so the used length in element
		// 0 is reset to 0 here; an existing table keeps its length.
		if (indexTable[0] == -1) {
			indexTable[0] = 0;
		}
	}

	// ====== Layout setup ======

	/**
	 * Set layout start position.
	 *
	 * @param x   start X
	 * @param y   start Y
	 */
	public final void setStart(int x, int y) {
		this.startX = (short) x;
		this.startY = (short) y;
	}

	/**
	 * Set the outer size.
	 *
	 * @param w   outer width
	 * @param h   outer height
	 */
	public final void setOuterSize(int w, int h) {
		this.outerWidth = (short) w;
		this.outerHeight = (short) h;
	}

	/**
	 * Combined setStart + setOuterSize.
	 *
	 * @param x   start X
	 * @param y   start Y
	 * @param w   outer width
	 * @param h   outer height
	 */
	public final void setBounds(int x, int y, int w, int h) {
		this.setStart(x, y);
		this.setOuterSize(w, h);
	}

	/**
	 * Set the visible size (each only if positive).
	 *
	 * @param w   width
	 * @param h   height
	 */
	public final void setVisibleSize(int w, int h) {
		if (w > 0) {
			visibleWidth = (short) w;
		}
		if (h > 0) {
			visibleHeight = (short) h;
		}
	}

	/**
	 * Set the content size (each only if positive).
	 *
	 * @param w   width
	 * @param h   height
	 */
	public final void setContentSize(int w, int h) {
		if (w > 0) {
			contentWidth = w;
		}
		if (h > 0) {
			contentHeight = h;
		}
	}

	// ====== Layout state / scaling ======

	/**
	 * Whether this layer needs scaled drawing: mode bit 4 set AND scale < 256
	 * AND contentWidth > visibleWidth\u2009\u00d7\u20092.
	 *
	 * @return true when scaled drawing is active
	 */
	public final boolean needsScaling() {
		// Scaled drawing needs mode bit 4, a scale below 256 and content more than twice the visible
		// width; for example visibleWidth 100 requires contentWidth above 200.
		if (AppBootstrap.hasFlag(this.mode, 4) && this.scale < 256 && this.contentWidth > this.visibleWidth << 1) {
			return true;
		}
		return false;
	}

	/**
	 * Whether contentWidth > visibleWidth (content larger than frame).
	 *
	 * @return true when contentWidth > visibleWidth
	 */
	public final boolean isLarge() {
		if (this.contentWidth > this.visibleWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Whether state bit 4 is clear.
	 *
	 * @return true when state bit 4 is not set
	 */
	public final boolean isFullSize() {
		if (!AppBootstrap.hasFlag(this.state, 0x4)) {
			return true;
		}
		return false;
	}

	/**
	 * Whether loaded images must be rescaled: state bit 4 set or scaleDir != 0.
	 *
	 * @return true when rescale is active
	 */
	public final boolean needsRescale() {
		if (AppBootstrap.hasFlag(this.state, 0x4) || (this.scaleDir != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Set state bit 4 when the layer is shrunk.
	 */
	public final void enableScaling() {
		if (this.scale < 256) {
			this.state |= 0x4;
		}
	}

	/**
	 * Toggle scaled mode; adjusts scaleDir/zeroScale and recalcs dimensions.
	 */
	public final void toggleScaling() {
		if (this.scale < 256) {
			// scaleDir records the direction taken: 1 when leaving scaled mode (bit 4 set before
			// the flip), -1 when entering it.
			this.scaleDir = (byte) (AppBootstrap.hasFlag(this.state, 0x4) ? 1 : -1);
			this.zeroScale = this.overviewY;
			this.state ^= 0x4;
			this.visibleHeight = this.outerHeight;
			this.mode |= 2;
			// A height of 0 is ignored by setVisibleSize, so visibleHeight is shrunk by the board
			// margin only when scaled mode has just been turned off.
			this.setVisibleSize(0, !AppBootstrap.hasFlag(this.state, 0x4) ? this.visibleHeight - Board.margin : 0);
		}
	}

	/**
	 * Recompute scale from visibleWidth/contentWidth and return whether scaled mode applies.
	 *
	 * @return result of needsScaling()
	 */
	public final boolean updateScale() {
		// scale is in 1/256 units of visibleWidth over contentWidth; for example visibleWidth 120 and
		// contentWidth 480 gives 64, a quarter size. contentWidth must not be zero.
		this.scale = (short) (256 * this.visibleWidth / this.contentWidth);
		this.contentHeight = Math.max(this.contentHeight, this.toUnitLength(this.visibleHeight));
		return this.needsScaling();
	}

	/**
	 * Convert a scaled length to unscaled, offset by overviewY.
	 *
	 * @return overviewY + (tx << 8) / scale
	 */
	public final int toViewY(int tx) {
		// Inverse of scaleOffset without subtracting overviewY first; at scale 64, tx 10 gives
		// overviewY + 40.
		return overviewY + ((tx << 8) / this.scale);
	}

	/**
	 * Convert a scaled length to unscaled.
	 *
	 * @return (tx << 8) / scale
	 */
	public final int toViewLength(int tx) {
		return (tx << 8) / this.scale;
	}

	/**
	 * Convert a scaled length to unscaled.
	 *
	 * @return (tx << 8) / scale
	 */
	public final int toUnitLength(int tx) {
		return (tx << 8) / this.scale;
	}

	/**
	 * Multiply by scale.
	 *
	 * @return tx * scale >> 8
	 */
	public final int scaleDown(int tx) {
		return tx * this.scale >> 8;
	}

	/**
	 * Return overviewY + (tx - overviewY) * scale (scaled mapping around overviewY anchor).
	 *
	 * @return scaled X coordinate
	 */
	public final int scaleOffset(int tx) {
		return overviewY + (((tx - overviewY) * this.scale) >> 8);
	}

	/**
	 * Scale a length (tx * scale >>\u200a8).
	 *
	 * @return tx multiplied by scale
	 */
	public final int scaleWidth(int tx) {
		return tx * this.scale >> 8;
	}

	/**
	 * Same operation as scaleWidth.
	 *
	 * @return tx multiplied by scale
	 */
	public final int scaleHeight(int tx) {
		return tx * this.scale >> 8;
	}

	/**
	 * Same operation as scaleWidth.
	 *
	 * @return tx multiplied by scale
	 */
	public final int scaleSpan(int tx) {
		return tx * this.scale >> 8;
	}

	// ---------- render dispatch ----------

	/**
	 * Whether the mouse cursor applies to this layer.
	 *
	 * Requires rendering enabled and layer type 0, 1 or 2, plus one of:
	 * not scaled and layout mode 1, scaled and full size, or not scaled and large.
	 *
	 * @return true when the mouse cursor applies
	 */
	public final boolean inMouseMode() {
		if (!Board.renderEnabled) {
			return false;
		}
		if (this.layerType != 0 && this.layerType != 1 && this.layerType != 2) {
			return false;
		}
		// Because && binds tighter than ||, this is three alternatives: unscaled in layout mode 1,
		// scaled and full size, or unscaled and large.
		if (!needsScaling() && Settings.layoutMode == 1 || needsScaling() && this.isFullSize() || !needsScaling() && this.isLarge()) {
			return true;
		}
		return false;
	}

	// ---------- serialization helpers ----------

	/**
	 * Returns 0 when the outer size equals the Board default, else 1.
	 *
	 * @return origin type code
	 */
	public final byte originType() {
		if (outerWidth == Board.defaultBaseX && outerHeight == Board.defaultBaseY) {
			return 0;
		}
		return 1;
	}

	/**
	 * Write all fields of this layer.
	 *
	 * @param dataOutputStream   destination stream
	 */
	public final void write(DataOutputStream dataOutputStream) {
		try {
			dataOutputStream.writeUTF("uc");  // MAGIC_NUMBER
			dataOutputStream.writeByte(1);
			dataOutputStream.writeByte(1);
			dataOutputStream.writeUTF(Board.signature);
			for (int i = 0; i < 10; i++) {
				dataOutputStream.writeByte(-1);
			}
			TileMap.writeChars(dataOutputStream, nameChars);
			dataOutputStream.writeByte(layerType);
			dataOutputStream.writeByte(layerFlags);
			dataOutputStream.writeShort(layerSize);
			dataOutputStream.writeByte(features);
			TileMap.writeCharsVector(dataOutputStream, textRuns);
			TileMap.writeInts(dataOutputStream, indexTable);
			dataOutputStream.writeByte(lineSpacing);
			dataOutputStream.writeByte(margin);
			dataOutputStream.writeInt(contentWidth);
			dataOutputStream.writeInt(contentHeight);
			dataOutputStream.writeInt(targetScrollX);
			dataOutputStream.writeInt(targetScrollY);
			dataOutputStream.writeInt(scrollX);
			dataOutputStream.writeInt(scrollY);
			dataOutputStream.writeInt(savedScrollX);
			dataOutputStream.writeInt(savedScrollY);
			dataOutputStream.writeInt(drawnCursorX);
			dataOutputStream.writeInt(this.drawnCursorY);
			dataOutputStream.writeInt(cursorX);
			dataOutputStream.writeInt(cursorY);
			dataOutputStream.writeByte(drawnCursorIcon);
			dataOutputStream.writeByte(cursorIcon);
			dataOutputStream.writeShort(startX);
			dataOutputStream.writeShort(startY);
			dataOutputStream.writeShort(outerWidth);
			dataOutputStream.writeShort(outerHeight);
			dataOutputStream.writeShort(visibleWidth);
			dataOutputStream.writeShort(visibleHeight);
			dataOutputStream.writeInt(overviewY);
			dataOutputStream.writeInt(overviewTargetY);
			dataOutputStream.writeInt(zeroScale);
			dataOutputStream.writeInt(overviewX);
			dataOutputStream.writeShort(scale);
			dataOutputStream.writeByte(scaleDir);
			dataOutputStream.writeByte(scaleStep);
			dataOutputStream.writeShort(firstVisibleLine);
			dataOutputStream.writeShort(lastVisibleLine);
			dataOutputStream.writeInt(lastScrollY);
			dataOutputStream.writeShort(relayoutStart);
			dataOutputStream.writeShort(relayoutLineStart);
			dataOutputStream.writeShort(firstTable);
			dataOutputStream.writeUTF(AppBootstrap.nonNull(url));
			dataOutputStream.writeUTF(AppBootstrap.nonNull(subtitle));
			dataOutputStream.writeBoolean(locked);
			dataOutputStream.writeByte(flags);
			dataOutputStream.writeUTF(this.info == null ? AppBootstrap.nonNull((String) null) : AppBootstrap.nonNull(this.info.kind));
			dataOutputStream.writeUTF(this.info == null ? AppBootstrap.nonNull((String) null) : AppBootstrap.nonNull(this.info.title));
			dataOutputStream.writeUTF(this.info == null ? AppBootstrap.nonNull((String) null) : AppBootstrap.nonNull(this.info.source));
			dataOutputStream.writeByte(mode);
			dataOutputStream.writeInt(font);
			dataOutputStream.writeShort(focusedElement);
			dataOutputStream.writeShort(prevIndex);
			dataOutputStream.writeByte(state);
			dataOutputStream.writeInt(baseColor);
			TileMap.writeShorts(dataOutputStream, imageIndexes);
			TileMap.writeShorts(dataOutputStream, imageElements);
			TileMap.writeRecords(dataOutputStream, records);
			dataOutputStream.writeInt(sourceSize);
			TileMap.writeBytes(dataOutputStream, dataBytes);
			TileMap.writeBytes(dataOutputStream, auxBytes);
			dataOutputStream.writeShort(count);
			dataOutputStream.writeShort(lastIndex);
			TileMap.writeTable(dataOutputStream, anchors);
			TileMap.writeTable(dataOutputStream, extra);
			dataOutputStream.writeShort(topSlot);
			TileMap.writeShorts(dataOutputStream, slots);
			TileMap.writeIntArrays(dataOutputStream, slotData);
			dataOutputStream.writeShort(lineCount);
			dataOutputStream.writeShort(lastLine);
			TileMap.writeInts(dataOutputStream, lineTops);
			TileMap.writeInts(dataOutputStream, lineColors);
			TileMap.writeShorts(dataOutputStream, lineStarts);
			// The per-tile records are written interleaved (one record per tile, all twelve
			// fields), not as separate arrays, so every array must hold at least count elements or
			// this loop throws and the catch silently truncates the output.
			for (int k = 0; k < count; k++) {
				dataOutputStream.writeByte(kinds[k]);
				dataOutputStream.writeByte(subKinds[k]);
				dataOutputStream.writeShort(elementX[k]);
				dataOutputStream.writeInt(elementY[k]);
				dataOutputStream.writeShort(elementWidth[k]);
				dataOutputStream.writeInt(elementHeight[k]);
				dataOutputStream.writeShort(widths[k]);
				dataOutputStream.writeInt(heights[k]);
				dataOutputStream.writeInt(dataOffsets[k]);
				dataOutputStream.writeShort(elementLine[k]);
				dataOutputStream.writeShort(rows[k]);
				dataOutputStream.writeShort(elementFlags[k]);
			}
			TileMap.writeTypedVector(dataOutputStream, entries);
			dataOutputStream.writeShort(imageCount);
			dataOutputStream.writeShort(expectedImages);
			// Only the size of imageCache is written; read() refills it with nulls.
			dataOutputStream.writeInt(imageCache == null ? 0 : imageCache.size());
			TileMap.writeVector(dataOutputStream, images);
			TileMap.writeStrings(dataOutputStream, imageNames);
			TileMap.writeBytes(dataOutputStream, elementFontSize);
			dataOutputStream.flush();
		} catch (Exception e) {
		}
	}

	/**
	 * Read all fields, inverse of write().
	 *
	 * @param dataInputStream   source stream
	 * @param dh   drag handler (for progress callbacks)
	 */
	public final void read(DataInputStream dataInputStream, DragHandler dh) throws IOException {
		try {
			dataInputStream.readUTF();  // MAGIC_NUMBER
			int format = dataInputStream.readByte();
			// Only format byte values up to 1 are accepted; a larger value returns immediately
			// with all fields left as they were.
			if (format > 1) {
				return;
			}
			dataInputStream.readByte();
			dataInputStream.readUTF();
			for (int i = 0; i < 10; i++) {
				dataInputStream.readByte();
			}
			nameChars = TileMap.readChars(dataInputStream);
			layerType = dataInputStream.readByte();
			layerFlags = dataInputStream.readByte();
			layerSize = dataInputStream.readShort();
			features = dataInputStream.readByte();
			textRuns = TileMap.readCharsVector(dataInputStream);
			indexTable = TileMap.readInts(dataInputStream);
			lineSpacing = dataInputStream.readByte();
			margin = dataInputStream.readByte();
			contentWidth = dataInputStream.readInt();
			contentHeight = dataInputStream.readInt();
			targetScrollX = dataInputStream.readInt();
			targetScrollY = dataInputStream.readInt();
			scrollX = dataInputStream.readInt();
			scrollY = dataInputStream.readInt();
			savedScrollX = dataInputStream.readInt();
			savedScrollY = dataInputStream.readInt();
			drawnCursorX = dataInputStream.readInt();
			drawnCursorY = dataInputStream.readInt();
			cursorX = dataInputStream.readInt();
			cursorY = dataInputStream.readInt();
			drawnCursorIcon = dataInputStream.readByte();
			cursorIcon = dataInputStream.readByte();
			startX = dataInputStream.readShort();
			startY = dataInputStream.readShort();
			outerWidth = dataInputStream.readShort();
			outerHeight = dataInputStream.readShort();
			visibleWidth = dataInputStream.readShort();
			visibleHeight = dataInputStream.readShort();
			overviewY = dataInputStream.readInt();
			overviewTargetY = dataInputStream.readInt();
			zeroScale = dataInputStream.readInt();
			overviewX = dataInputStream.readInt();
			scale = dataInputStream.readShort();
			scaleDir = dataInputStream.readByte();
			scaleStep = dataInputStream.readByte();
			firstVisibleLine = dataInputStream.readShort();
			lastVisibleLine = dataInputStream.readShort();
			lastScrollY = dataInputStream.readInt();
			relayoutStart = dataInputStream.readShort();
			relayoutLineStart = dataInputStream.readShort();
			firstTable = dataInputStream.readShort();
			url = dataInputStream.readUTF();
			subtitle = dataInputStream.readUTF();
			locked = dataInputStream.readBoolean();
			flags = dataInputStream.readByte();
			info = new ResourceInfo();
			info.kind = dataInputStream.readUTF();
			info.title = dataInputStream.readUTF();
			info.source = dataInputStream.readUTF();
			mode = dataInputStream.readByte();
			font = dataInputStream.readInt();
			focusedElement = dataInputStream.readShort();
			prevIndex = dataInputStream.readShort();
			state = dataInputStream.readByte();
			baseColor = dataInputStream.readInt();
			imageIndexes = TileMap.readShorts(dataInputStream);
			imageElements = TileMap.readShorts(dataInputStream);
			records = TileMap.readEntries(dataInputStream);
			sourceSize = dataInputStream.readInt();
			dataBytes = TileMap.readBytes(dataInputStream);
			auxBytes = TileMap.readBytes(dataInputStream);
			// The stored count is held in a local until the element arrays are allocated below; count
			// itself is only advanced per record read.
			int n = dataInputStream.readShort();
			lastIndex = dataInputStream.readShort();
			anchors = TileMap.readTable(dataInputStream);
			extra = TileMap.readTable(dataInputStream);
			topSlot = dataInputStream.readShort();
			slots = TileMap.readShorts(dataInputStream);
			slotData = TileMap.readObjects(dataInputStream);
			lineCount = dataInputStream.readShort();
			lastLine = dataInputStream.readShort();
			lineTops = TileMap.readInts(dataInputStream);
			lineColors = TileMap.readInts(dataInputStream);
			lineStarts = TileMap.readShorts(dataInputStream);
			kinds = new byte[n];
			subKinds = new byte[n];
			elementX = new short[n];
			elementY = new int[n];
			elementWidth = new short[n];
			elementHeight = new int[n];
			widths = new short[n];
			heights = new int[n];
			dataOffsets = new int[n];
			elementLine = new short[n];
			rows = new short[n];
			elementFlags = new short[n];
			// Each tile record is read field by field in the same order write() emits them; count
			// is rebuilt by incrementing here rather than taken from the stream, so a failure
			// midway leaves count equal to the records actually read.
			for (int k = 0; k < n; k++) {
				kinds[k] = dataInputStream.readByte();
				subKinds[k] = dataInputStream.readByte();
				elementX[k] = dataInputStream.readShort();
				elementY[k] = dataInputStream.readInt();
				elementWidth[k] = dataInputStream.readShort();
				elementHeight[k] = dataInputStream.readInt();
				widths[k] = dataInputStream.readShort();
				heights[k] = dataInputStream.readInt();
				dataOffsets[k] = dataInputStream.readInt();
				elementLine[k] = dataInputStream.readShort();
				rows[k] = dataInputStream.readShort();
				elementFlags[k] = dataInputStream.readShort();
				++count;
				// Repaint is requested on every sixth record (k = 0, 6, 12, ...) to show progress
				// without repainting per record.
				if (k % 6 == 0) {
					dh.requestFullRepaint();
				}
			}
			entries = TileMap.readIntVectors(dataInputStream);
			dh.requestFullRepaint();
			imageCount = dataInputStream.readShort();
			expectedImages = dataInputStream.readShort();
			int imgsCount = dataInputStream.readInt();
			// imageCache is rebuilt with the written size filled with nulls, so indices line up
			// with images; decoded images are never stored in the stream.
			imageCache = new Vector(imgsCount);
			for (int i = 0; i < imgsCount; i++) {
				imageCache.addElement(null);
			}
			images = TileMap.readVector(dataInputStream);
			imageNames = TileMap.readStrings(dataInputStream);
			elementFontSize = TileMap.readBytes(dataInputStream);
		} catch (Exception e) {
			// a truncated or corrupt file: the caller tells the user
			throw new IOException(e.toString());
		}
	}

	// ---------- serialization helper primitives ----------

	/** Write int[] length-prefixed; null maps to length 0. */
	private static void writeInts(DataOutputStream out, int[] ints) throws IOException {
		int n = ints == null ? 0 : ints.length;
		out.writeInt(n);
		for (int i = 0; ints != null && i < n; i++) {
			out.writeInt(ints[i]);
		}
	}

	/** Read int[] with length prefix; empty array when count <= 0. */
	private static int[] readInts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n <= 0) return new int[0];
		int[] ints = new int[n];
		for (int i = 0; i < n; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}

	/** Write char[] length-prefixed; null maps to length 0. */
	private static void writeChars(DataOutputStream out, char[] chars) throws IOException {
		int n = chars == null ? 0 : chars.length;
		out.writeInt(n);
		for (int i = 0; chars != null && i < n; i++) {
			out.writeChar(chars[i]);
		}
	}

	/** Read char[] with length prefix; empty array when count <= 0. */
	private static char[] readChars(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n <= 0) return new char[0];
		char[] chars = new char[n];
		for (int i = 0; i < n; i++) {
			chars[i] = in.readChar();
		}
		return chars;
	}

	/**
	 * Write a Hashtable: String keys first, then values (Integer/int[]/String, -1 for others).
	 *
	 * @param out   destination stream
	 * @param table source table (may be null)
	 */
	public static void writeTable(DataOutputStream out, Hashtable table) throws IOException {
		int count = table == null ? 0 : table.size();
		out.writeInt(count);
		if (count <= 0) return;
		Enumeration keys = table.keys();
		Enumeration values = table.elements();
		// Keys are always tagged as String; non-String keys are written as empty strings so the
		// number of keys still equals count.
		out.writeByte(4);  // key type marker: String
		while (keys.hasMoreElements()) {
			Object ko = keys.nextElement();
			if (ko instanceof String) {
				out.writeUTF(AppBootstrap.nonNull((String) ko));
			} else {
				out.writeUTF("");
			}
		}
		// the value type marker is written once, before the first typed value
		boolean first = true;
		while (values.hasMoreElements()) {
			Object vo = values.nextElement();
			if (vo == null) {
				out.writeByte(-1);
			} else if (vo instanceof Integer) {
				if (first) {
					out.writeByte(3);
					first = false;
				}
				out.writeInt(((Integer) vo).intValue());
			} else if (vo instanceof int[]) {
				if (first) {
					out.writeByte(7);
					first = false;
				}
				TileMap.writeInts(out, (int[]) vo);
			} else if (vo instanceof String) {
				if (first) {
					out.writeByte(4);
					first = false;
				}
				out.writeUTF(AppBootstrap.nonNull((String) vo));
			} else {
				out.writeByte(-1);
			}
		}
	}

	/**
	 * Read a Hashtable written by writeTable; returns an empty Hashtable for count<=0.
	 *
	 * @param in   source stream
	 * @return reconstructed Hashtable (never null)
	 */
	public static Hashtable readTable(DataInputStream in) throws IOException {
		Hashtable table = new Hashtable();
		int count = in.readInt();
		if (count <= 0) return new Hashtable();
		byte keyType = in.readByte();
		String[] keys = null;
		if (keyType == 4) {
			keys = new String[count];
			for (int i = 0; i < count; i++) {
				keys[i] = in.readUTF();
			}
		}
		// Only one value type marker is read and then count values of that type, matching
		// writeTable, which emits the marker once before the first typed value; a table mixing
		// Integer, int[] and String values, or holding null values, cannot be read back this way.
		byte valType = in.readByte();
		for (int i = 0; i < count; i++) {
			switch (valType) {
				case 3:
					table.put(keys[i], new Integer(in.readInt()));
					break;
				case 4:
					table.put(keys[i], in.readUTF());
					break;
				case 7:
					table.put(keys[i], TileMap.readInts(in));
					break;
			}
		}
		return table;
	}

	/** Read Object[] where each element is int[]; null when count <= 0. */
	private static Object[] readObjects(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Unlike the array readers, a zero count yields null here, and an unknown marker leaves
		// the array of nulls.
		if (n <= 0) return null;
		Object[] arr = new Object[n];
		byte t = in.readByte();
		if (t == 7) {
			for (int i = 0; i < n; i++) {
				arr[i] = TileMap.readInts(in);
			}
		}
		return arr;
	}

	/** Write Object[] of int[] entries (marker 7). */
	private static void writeIntArrays(DataOutputStream out, Object[] items) throws IOException {
		int n = items == null ? 0 : items.length;
		out.writeInt(n);
		if (n > 0) {
			out.writeByte(7);
			for (int i = 0; i < items.length; i++) {
				Object o = items[i];
				if (o == null || !(o instanceof int[])) {
					TileMap.writeInts(out, (int[]) null);
				} else {
					TileMap.writeInts(out, (int[]) o);
				}
			}
		}
	}

	/** Write byte[] length-prefixed; null maps to length 0. */
	public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		int n = bytes == null ? 0 : bytes.length;
		out.writeInt(n);
		if (n > 0) {
			out.write(bytes);
		}
	}

	/** Read byte[] with length prefix, in chunks of 2048. */
	public static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		return AppBootstrap.readChunk(in, n, 2048);
	}

	/** Write short[] length-prefixed; null maps to length 0. */
	private static void writeShorts(DataOutputStream out, short[] shorts) throws IOException {
		int n = shorts == null ? 0 : shorts.length;
		out.writeInt(n);
		for (int i = 0; shorts != null && i < n; i++) {
			out.writeShort(shorts[i]);
		}
	}

	/** Read short[] with length prefix. */
	private static short[] readShorts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n <= 0) return new short[0];
		short[] shorts = new short[n];
		for (int i = 0; i < n; i++) {
			shorts[i] = in.readShort();
		}
		return shorts;
	}

	/**
	 * Write a vector of byte[] as length-prefixed int + marker 5 + each array.
	 *
	 * @param out   destination
	 * @param vec   vector of byte[]
	 */
	public static void writeVector(DataOutputStream out, Vector vec) throws IOException {
		int n = vec == null ? 0 : vec.size();
		out.writeInt(n);
		if (n <= 0) return;
		out.writeByte(5);
		for (int i = 0; i < n; i++) {
			Object o = vec.elementAt(i);
			if (o == null || !(o instanceof byte[])) {
				writeBytes(out, (byte[]) null);
			} else {
				writeBytes(out, (byte[]) o);
			}
		}
	}

	/**
	 * Read a vector written by writeVector.
	 *
	 * @param in   src
	 * @return vector of byte[]
	 */
	public static Vector readVector(DataInputStream in) throws IOException {
		int n = in.readInt();
		// An empty vector is returned for a zero count, whereas the other vector readers return
		// null.
		if (n <= 0) return new Vector();
		Vector vec = new Vector(n);
		byte t = in.readByte();
		if (t == 5) {
			for (int i = 0; i < n; i++) {
				vec.addElement(TileMap.readBytes(in));
			}
		}
		return vec;
	}

	/** Write Vector of char[] entries (marker 10). */
	private static void writeCharsVector(DataOutputStream out, Vector items) throws IOException {
		int n = items == null ? 0 : items.size();
		out.writeInt(n);
		if (n > 0) {
			out.writeByte(10);
			for (int i = 0; i < n; i++) {
				Object o = items.elementAt(i);
				if (o == null || !(o instanceof char[])) {
					TileMap.writeChars(out, (char[]) null);
				} else {
					TileMap.writeChars(out, (char[]) o);
				}
			}
		}
	}

	/** Read element vector where each element is char[]. */
	private static Vector readCharsVector(DataInputStream dataInputStream) throws IOException {
		int count = dataInputStream.readInt();
		if (count <= 0) {
			return null;
		}
		Vector t = new Vector(count);
		byte marker = dataInputStream.readByte();
		if (marker == 10) {
			for (int i = 0; i < count; i++) {
				t.addElement(TileMap.readChars(dataInputStream));
			}
		}
		return t;
	}

	/** Write Vector of int[] entries (marker 7). */
	private static void writeTypedVector(DataOutputStream out, Vector items) throws IOException {
		int n = items == null ? 0 : items.size();
		out.writeInt(n);
		if (n > 0) {
			out.writeByte(7);
			for (int i = 0; i < n; i++) {
				Object o = items.elementAt(i);
				if (o == null || !(o instanceof int[])) {
					TileMap.writeInts(out, (int[]) null);
				} else {
					TileMap.writeInts(out, (int[]) o);
				}
			}
		}
	}

	/** Write Vector of String entries (marker 4). */
	private static void writeStrings(DataOutputStream out, Vector items) throws IOException {
		int n = items == null ? 0 : items.size();
		out.writeInt(n);
		if (n > 0) {
			out.writeByte(4);
			for (int i = 0; i < n; i++) {
				Object o = items.elementAt(i);
				if (o == null || !(o instanceof String)) {
					out.writeUTF(AppBootstrap.nonNull((String) null));
				} else {
					out.writeUTF((String) o);
				}
			}
		}
	}

	/** Write Vector of Record entries (marker 11); other elements are written as empty records. */
	private static void writeRecords(DataOutputStream out, Vector items) throws IOException {
		int n = items == null ? 0 : items.size();
		out.writeInt(n);
		if (n > 0) {
			out.writeByte(11);
			for (int i = 0; i < n; i++) {
				Object o = items.elementAt(i);
				if (o == null || !(o instanceof Record)) {
					new Record((byte) -1).writeTo(out);
				} else {
					((Record) o).writeTo(out);
				}
			}
		}
	}

	/** Read element vector where each element is int[]. */
	private static Vector readIntVectors(DataInputStream dataInputStream) throws IOException {
		int count = dataInputStream.readInt();
		if (count <= 0) {
			return null;
		}
		Vector t = new Vector(count);
		byte marker = dataInputStream.readByte();
		if (marker == 7) {
			for (int i = 0; i < count; i++) {
				t.addElement(TileMap.readInts(dataInputStream));
			}
		}
		return t;
	}

	/** Read element vector where each element is String. */
	private static Vector readStrings(DataInputStream dataInputStream) throws IOException {
		int count = dataInputStream.readInt();
		if (count <= 0) {
			return null;
		}
		Vector t = new Vector(count);
		byte marker = dataInputStream.readByte();
		if (marker == 4) {
			for (int i = 0; i < count; i++) {
				t.addElement(AppBootstrap.nonNull(dataInputStream.readUTF()));
			}
		}
		return t;
	}

	/** Read the records vector, each record via its own readFrom(). */
	private static Vector readEntries(DataInputStream dataInputStream) throws IOException {
		int count = dataInputStream.readInt();
		if (count <= 0) {
			return null;
		}
		Vector t = new Vector(count);
		byte marker = dataInputStream.readByte();
		if (marker == 11) {
			for (int i = 0; i < count; i++) {
				Record record;
				(record = new Record((byte) -1)).readFrom(dataInputStream);
				t.addElement(record);
			}
		}
		return t;
	}

	// ====== Name ======

	/**
	 * Return the layer's label as a String.
	 *
	 * @return label string or null
	 */
	public final String getName() {
		if (nameChars != null && nameChars.length > 0) {
			return new String(nameChars);
		}
		return null;
	}

	/**
	 * Set the layer's label, converting String to char[]; empty names are ignored.
	 *
	 * @param name   new name
	 */
	public final void setName(String name) {
		// Empty or null names leave the current name unchanged.
		if (AppBootstrap.hasText(name)) {
			nameChars = name.toCharArray();
		}
	}
}
