/*
 * Keeps one window's history of TileMap items and turns pointer and key input into scrolling,
 * focus changes and commands on the selected item. The selected item is resolved through
 * resolveItem to its current tab view, and nearly every handler works on that resolved map. Input
 * handlers move the map's targetScrollX/Y or overviewTargetY. Each frame, paintWithSlide moves
 * scrollX/Y toward those targets and draws through drawClipped, drawRegions and drawCell. State
 * shared across methods includes mode (capturing and loading), popupState with popupItem,
 * contextPopup, the confirm fields and the press fields that onPointerPressed sets and the drag
 * and release handlers read. destroy nulls host, items and cache, so no other call may follow it.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

	/**
	 * Instances form a parent and child chain through parent and childWindow, and the host Board's
	 * getActiveWindow decides which one receives repaints and slides.
	 */
	public final class DragHandler
	{
		//<editor-fold defaultstate="collapsed" desc="Fields">

		Board host = null;


		/**
		 * Pane that getView returns when the selected view has no owner. The main window (type 0)
		 * starts with the host's main pane, and setScreen replaces it with the menu's pane.
		 */
		PopupMenu currentPane = null;


		/**
		 * Window this one is nested under; the parent's setChildWindow sets it and destroy clears
		 * it.
		 */
		DragHandler parent = null;

		/**
		 * Nested window. getLastChild follows this chain to its deepest end, and destroy tears the
		 * chain down recursively.
		 */
		DragHandler childWindow = null;


		/** Left soft-key command. */
		private Anchor leftCommand = null;


		/**
		 * Right soft-key command. For the main window, applyCommands may replace it with the
		 * action, more, zoom or next command, depending on the selected item.
		 */
		private Anchor rightCommand = null;


		/**
		 * Popup attached to this window. While its state is 1 it takes pointer presses and keys
		 * before the view; showAt chooses it from the kind of the focused element.
		 */
		PopupMenu contextPopup = null;


		/**
		 * History of TileMap items, with the selected one at selectedIndex. addItemAndShow caps
		 * its length and trims it from index 0.
		 */
		Vector items;


		/**
		 * Named items keyed by title. addNamedItem clears it when it already holds two entries, so
		 * it never holds more than two. It is unused while Settings.cacheMode is 0.
		 */
		private Hashtable cache = new Hashtable();


		/**
		 * Index into items of the shown item, or -1 when there is none. While it is -1,
		 * findIndexFrom returns -1 for every direction.
		 */
		int selectedIndex = -1;


		/**
		 * Loader tied to this window. It is closed when replaced by setLoader, when setState
		 * returns to 0, and in destroy.
		 */
		Cursor2 loader = null;


		/** Interaction mode; 1 and 3 capture input. */
		private byte mode = 0;


		/**
		 * Window type passed to the constructor. Any positive value makes isNotMainWindow true,
		 * which blocks canAct and navigation and limits history to three items.
		 */
		byte windowType = 0;


		/**
		 * Text shown inside the progress bar while loading; setState clears it on states 0 and 3.
		 */
		String statusText = null;


		/**
		 * Progress numerator. The status bar clips its fill to barWidth * progress / progressMax
		 * minus 4 pixels.
		 */
		int progress = 0;


		/**
		 * Progress denominator. It starts at 1 and setState resets it to 1 when entering state 1.
		 */
		private int progressMax = 1;


		/** Menu overlay; receives keys while shown. */
		MapView menu = null;

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Constructors">

		public DragHandler()
		{
		}

		/**
		 * Opens a main window, type 0.
		 */
		public DragHandler( Board oHost )
		{
			this( oHost, (byte) 0 );
		}

		/**
		 * Builds a window of the given type. Types 0, 1 and 9 get preset soft keys from the host;
		 * every other type starts with none.
		 */
		public DragHandler( Board oHost, byte iWindowType )
		{
			this.host = oHost;
			this.windowType = iWindowType;
			// Only this constructor creates the item list; the no-argument constructor leaves
			// items and host null.
			items = new Vector();
			switch ( iWindowType )
			{
				case 0:
					currentPane = oHost.mainPane;
					// A null right key lets applyCommands choose the main window's right command
					// from the selected item.
					setCommands( oHost.defaultLeftCommand, null );
					return;

				case 1:
					// Dialog windows get the host's dialog pair of soft keys.
					setCommands( oHost.dialogLeftCommand, oHost.dialogRightCommand );
					return;

				case 9:
					// List windows use the list left key with the dialog right key.
					setCommands( oHost.listLeftCommand, oHost.dialogRightCommand );
					break;

				default:
					break;
			}
		}

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Public entry points">

		public final void addNamedItem( TileMap oItem, final String sTitle )
		{
			// When cacheMode is 0 the item is not stored at all.
			if ( Settings.cacheMode == 0 )
			{
				return;
			}
			// With two entries already present, both are reset and dropped before the new one is
			// added.
			if ( cache.size() > 1 ) {

				clearNamedItems();
			}
			// A repeated title replaces the earlier entry without resetting the replaced item.
			cache.put( sTitle, oItem );

		}  // end: addNamedItem

		/**
		 * Removes and returns a cached item by title, or by matching its url with sSubTitle.
		 * Returns null when nothing matches or the cache is disabled.
		 */
		public final TileMap removeNamedItem( String sTitle, String sSubTitle )
		{
			if ( Settings.cacheMode == 0 )
			{
				return null;
			}
			TileMap oItem = null;
			String sRemoveTitle = sTitle;

			// fall back to matching the item url
			if ( ( oItem = (TileMap) cache.get( sRemoveTitle ) ) == null && sSubTitle != null )
			{
				// Scans every entry. If several share the url, the last one enumerated wins.
				Enumeration eKeys = cache.keys();
				while ( eKeys.hasMoreElements() )
				{
					String sKey = (String) eKeys.nextElement();
					TileMap oCachedItem = (TileMap) cache.get( sKey );
					// equals is called on sSubTitle, so a cached item whose url is null simply
					// does not match.
					if ( sSubTitle.equals( oCachedItem.url ) )
					{
						oItem = oCachedItem;
						sRemoveTitle = sKey;
					}
				}
			}
			if ( oItem != null )
			{
				// Removes under the key that matched, so an item found by url is removed under its
				// own title.
				cache.remove( sRemoveTitle );
				return oItem;
			}
			return null;
		}  // end: removeNamedItem

		/**
		 * Installs a menu overlay. From then on, dispatchCommand and routeCommand send keys and
		 * commands to it unless confirmState is 1.
		 */
		public final void setScreen( MapView oMenu )
		{
			this.menu = oMenu;
			// The view becomes the menu's own pane.
			this.currentPane = this.menu.pane;
		}  // end: setScreen

		public final void setView( PopupMenu oView )
		{
			this.currentPane = oView;
		}  // end: setView

		/**
		 * Prefers the pane of the resolved view's owner, so an owned item brings its own pane;
		 * otherwise this window's pane is used.
		 */
		public final PopupMenu getView()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.hasOwner() )
				return oItem.owner.pane;
			return this.currentPane;
		}  // end: getView

		/**
		 * While the message popup is shown, its own commands take the soft keys.
		 */
		public final Anchor getLeftCommand()
		{
			if ( popupState != 1 )
				return findLeftCommand();
			return popupLeftCommand;
		}

		public final Anchor getRightCommand()
		{
			if ( popupState != 1 )
				return findRightCommand();
			return popupRightCommand;
		}

		/**
		 * The owner's commands are used unless this window is loading; in state 1 the stop command
		 * stays on this window's right key.
		 */
		public final Anchor findLeftCommand()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.hasOwner() && !isLoading() )
			{
				return oItem.owner.leftCommand;
			}
			return this.leftCommand;
		}

		public final Anchor findRightCommand()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.hasOwner() && !isLoading() )
			{
				return oItem.owner.rightCommand;
			}
			return this.rightCommand;
		}

		/**
		 * Returns the deepest window down the childWindow chain, or null when there is no child,
		 * so callers fall back to this window themselves.
		 */
		public final DragHandler getLastChild()
		{
			if ( childWindow != null )
			{
				DragHandler oLastChild = childWindow.getLastChild();
				if ( oLastChild == null )
					return childWindow;
				return oLastChild;
			}
			return null;
		}  // end: getLastChild 

		private boolean hasParent()
		{
			if ( parent != null )
				return true;
			return false;
		}

		/**
		 * Links a child both ways. A null child is ignored, and linking a window to itself throws.
		 */
		public final void setChildWindow( DragHandler childWnd )
		{
			try
			{

				if ( childWnd != null )
				{
					if ( childWnd == this )
					{
						throw new Exception( "error handle for setting sub win" );
					}
					childWindow = childWnd;
					childWnd.parent = this;
				}
			}
			catch ( Throwable thrown )
			{
				// Any throwable is passed to Layout.sneakyThrow, and what it returns is thrown.
				throw Layout.sneakyThrow( thrown );
			}
		}  // end: setChildWindow

		/**
		 * Only stores the status text and the fraction; the status bar reads them on its next
		 * paint and nothing is repainted here.
		 */
		public final void setProgress( String sStatusText, int iProgress, int iProgressMax )
		{
			this.progress = iProgress;
			this.progressMax = iProgressMax;
			this.statusText = sStatusText;

		}

		/**
		 * Switches mode. State 1 is what isLoading tests, and states 1 and 3 both count as
		 * capturing. The commands and the loader are adjusted per state.
		 */
		public final void setState( int iState )
		{
			// Setting the same state again does nothing, so commands are not reset and the loader
			// is not closed twice.
			if ( mode == iState )
				return;

			mode = (byte) iState;
			switch ( iState )
			{
				case 0:
				case 3:
					// When the active window has an open pane or popup, the default keys are saved
					// on that pane or popup for later; otherwise they are applied through
					// setCommands.
					if ( !tryUpdateCommands( host.defaultLeftCommand, null ) )
					{
						setCommands( host.defaultLeftCommand, null );
					}
					statusText = null;
					break;

				case 1:
					// Entering state 1 shows only the stop command on the right and restarts the
					// bar at 0 of 1.
					setCommands( null, host.stopCommand );
					progress = 0;
					progressMax = 1;
					break;

				default:
					break;
			}
			// The loader is closed and dropped only when returning to state 0, not on state
			// 3.
			if ( loader != null && iState == 0 )
			{
				loader.close();
				loader = null;
			}
		}  // end: setState

		/**
		 * Only the active window with an open pane, or failing that an open context popup, stores
		 * the keys as that popup's saved commands. It returns true when it did so.
		 */
		private final boolean tryUpdateCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			boolean bResult = false;
			// The pane is checked before the context popup, so when both are open only the pane
			// receives the commands.
			if ( currentPane != null && currentPane.state == 1 && this == this.host.getActiveWindow() )
			{
				currentPane.savedLeftCommand = oViewLeftSoft;
				currentPane.savedRightCommand = oViewRightSoft;
				bResult = true;
			}
			else if ( contextPopup != null && contextPopup.state == 1 && this == this.host.getActiveWindow() )
			{
				contextPopup.savedLeftCommand = oViewLeftSoft;
				contextPopup.savedRightCommand = oViewRightSoft;
				bResult = true;
			}
			return bResult;
		}  // end: tryUpdateCommands

		/**
		 * Recomputes both keys from the owner or from this window and applies them again, which
		 * also repeats the main window's right-key choice.
		 */
		public final void refreshCommands()
		{
			setCommands( findLeftCommand(), findRightCommand() );
		}  // end: refreshCommands

		/**
		 * Forwards the keys to the owner of the resolved view unless loading. Otherwise it offers
		 * them to an open pane and also stores them here.
		 */
		public final void setCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			TileMap oItem;

			if ( ( oItem = resolveItem( getSelectedItem() ) ) != null && oItem.hasOwner() && !isLoading() )
			{
				oItem.owner.setCommands( oViewLeftSoft, oViewRightSoft );
				return;
			}
			// Both steps run: the keys are saved on an open pane and are also stored on this
			// window.
			tryUpdateCommands( oViewLeftSoft, oViewRightSoft );
			applyCommands( oViewLeftSoft, oViewRightSoft );
		}  // end: setCommands

		public final void applyCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			leftCommand = null;
			rightCommand = null;

			leftCommand = oViewLeftSoft;
			rightCommand = oViewRightSoft;

			// pick the default right command of the main window
			if ( ( rightCommand == null || rightCommand == host.nextCommand || rightCommand == host.actionCommand || rightCommand == host.moreCommand
					|| rightCommand == host.zoomCommand )
					&& windowType == 0 && oViewLeftSoft == host.defaultLeftCommand )
			{
				// The right-key choice looks at the selected item itself, not its resolved tab
				// view.
				TileMap oItem = getSelectedItem();

				// Order of preference: action, then more (needs a menu and scrolling), then zoom
				// (scaling while at full size), then next.
				if ( oItem != null && oItem.hasAction() )
				{
					rightCommand = host.actionCommand;
				}
				else if ( oItem != null && oItem.hasMenu() && oItem.isScrollable() )
				{
					rightCommand = host.moreCommand;
				}
				else if ( oItem != null && oItem.needsScaling() && oItem.isFullSize() )
				{
					rightCommand = host.zoomCommand;
				}
				else if ( findIndexFrom( -1, true ) != -1 )
				{
					// Checks the item before the selected one (direction -1), so this key appears
					// when there is earlier history to step to.
					rightCommand = host.nextCommand;
				}
				else
				{
					// With no candidate, the main window's right key stays empty.
					rightCommand = null;
				}
			}
		}  // end: applyCommands

//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Item and cache helpers">
		public final void setLoader( Cursor2 oLoader )
		{
			// Replacing the loader closes the previous one, but setting the same loader
			// again leaves it open.
			if ( loader != null && oLoader != loader )
			{
				loader.close();
			}
			loader = null;
			loader = oLoader;
		}  // end: setLoader

		/**
		 * Adds an item without preparing a slide.
		 */
		public final void addItem( TileMap oItem )
		{
			addItemAndShow( oItem, false );
		}  // end: addItem

		public final void addItemAndShow( TileMap oItem, boolean bQuickDisplay )
		{
			// Null items and items with a negative layerType are ignored.
			if ( oItem == null || oItem.layerType < 0 )
			{
				return;
			}
			int iAllowedSize = AppBootstrap.getHistoryLimit() + 1;
			if ( isNotMainWindow() )
				iAllowedSize = 3;
			// Event type 8 removes items. This drops everything after the selection, so adding
			// after stepping back discards the later entries.
			dispatchEventRange( -1, 8, selectedIndex + 1, -1, true );
			// When the list is full the oldest item (index 0) is dropped; with isNotMainWindow() the
			// cap is 3, otherwise the history limit plus one, e.g. a limit of 4 allows 5 items.
			if ( items.size() == iAllowedSize )
			{
				// Drops index 0 only. The selection is set afresh below, so the shifted indexes do
				// not matter.
				dispatchEventRange( -1, 8, 0, 1, true );
			}
			if ( bQuickDisplay )
			{
				// The slide is rendered before the append. The left half shows the current view;
				// the right half has no item yet and paints as a background fill.
				prepareSlide( 1 );
			}
			items.addElement( oItem );
			// Selects the new last item. setSelectedIndex asks the host to refresh only once the
			// list holds more than two items.
			setSelectedIndex( items.size() - 1, false );
		}  // end: addItemAndShow

		/**
		 * Returns null for a null or empty list, for a negative index, and for any index past the
		 * end, because the exception is caught.
		 */
		private TileMap getItemAt( int iIndex )
		{
			try
			{
				if ( items == null || items.isEmpty() || iIndex < 0 )
					return null;
				return (TileMap) items.elementAt( iIndex );
			}
			catch ( Exception ex )
			{
				return null;
			}
		}  // end: getItemAt

		/**
		 * No bounds check here; Vector throws for an index outside the list.
		 */
		public final void setItemAt( int iIndex, TileMap oItem )
		{
			items.setElementAt( oItem, iIndex );
		}  // end: setItemAt

		/**
		 * Resets every cached item before emptying the cache.
		 */
		public final void clearNamedItems()
		{
			if ( cache == null || cache.isEmpty() )
				return;
			Enumeration eValues = cache.elements();
			while ( eValues.hasMoreElements() )
			{
				( (TileMap) eValues.nextElement() ).reset( false );
			}
			cache.clear();
		}  // end: clearNamedItems

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Dispatch and lifecycle">
		public final boolean dispatchEvent( int iEvent, int iEventType )
		{
			// A general dispatch drops any pending slide images first.
			leftSlideImage = null;
			rightSlideImage = null;
			// Covers the whole list and is not forced, so Board.acceptsEvent can stop it partway.
			return dispatchEventRange( iEvent, iEventType, 0, -1, false );
		}  // end: dispatchEvent

		/**
		 * Applies a release stage to items in [start, end): stage 1 clears image caches, stage 2
		 * also clears image lists and collects garbage, stage 4 resets items. Type 8 removes items
		 * instead. Returns true if acceptsEvent stopped the run.
		 */
		public final boolean dispatchEventRange( int iEvent, int iEventType, int iStartIndex, int iEndIndex, boolean bForceEvent )
		{
			TileMap oItem;
			boolean bStopEvent = false;

			// An end of -1 stands for the list size.
			if ( iEndIndex == -1 )
				iEndIndex = items.size();

			// Labelled so that a refusal from acceptsEvent can leave both loops at once.
			dispatch:
			for ( int i = iStartIndex; iEventType != 8 && i < iEndIndex; i++ )
			{
				oItem = getItemAt( i );
				// Items other than the selection run every stage from the given type up to 4, so
				// type 1 runs stages 1, 2, 3 and 4, and stage 3 does nothing. The selected item
				// runs only its own stage.
				int iStep = iEventType;

				// Skips items whose layerFlags already carry this type's bit. Otherwise type 1
				// always applies. Other types apply to items other than the selection, or to the
				// selection only when not capturing, not active and the type is not 4.
				if ( oItem != null && !AppBootstrap.hasFlag( oItem.layerFlags, iEventType )
						&& ( iEventType == 1 || !isCapturing() && host.getActiveWindow() != this
						&& iEventType != 4 || i != selectedIndex ) )
				{
					do
					{
						switch ( iStep )
						{
							case 1:
								oItem.clearImageCache();
								break;

							case 2:
								oItem.clearImageList();
								AppBootstrap.collectGarbage();
								break;

							case 4:
								// Items that have state bit 2 but lack layerFlags bit 4 are left
								// as they are.
								if ( !AppBootstrap.hasFlag( oItem.layerFlags, 4 ) && AppBootstrap.hasFlag( oItem.state, 2 ) )
								{
									break;
								}
								// After a reset the item carries state bit 2 and layerFlags bit 4.
								// The outer hasFlag test then skips it on later type-4 passes, and
								// moveToIndex reopens it through the host.
								oItem.reset( false );
								oItem.state |= 2;
								oItem.layerFlags |= 4;
								break;

							default:
								break;
						} // end switch

						// Unless forced, each stage asks Board.acceptsEvent about the triggering
						// event. A refusal records true and leaves both loops.
						if ( !bForceEvent && ( bStopEvent = !Board.acceptsEvent( iEvent ) ) )
						{
							break dispatch;
						}
					}
					while ( ++iStep != 5 && i != selectedIndex );
				}

			}
			// Type 8 walks backwards so that removals do not shift the indexes still to visit. The
			// selected item is always kept.
			if ( iEventType == 8 )
			{
				for ( int i = iEndIndex - 1; i >= iStartIndex; i-- )
				{
					if ( i != selectedIndex )
					{
						if ( ( oItem = getItemAt( i ) ) != null )
							oItem.reset( false );
						items.removeElementAt( i );
					}
				} // end for
				// Clamps the selection into the shorter list; an empty list gives -1.
				selectedIndex = ( selectedIndex > items.size() - 1 ) ? items.size() - 1 : selectedIndex;
			}
			return bStopEvent;
		}  // end: dispatchEventRange

		/**
		 * Forced type-1 pass over every item, which clears their image caches.
		 */
		public final void activateAll()
		{
			dispatchEventRange( -1, 1, 0, -1, true );
		}

		/**
		 * Removes every item except the selected one, because type 8 always keeps the selection.
		 */
		public final void removeAllItems()
		{
			dispatchEventRange( -1, 8, 0, -1, true );
		}

		/**
		 * True while the resolved view has not yet reached its target vertical scroll.
		 */
		public final boolean hasPendingRedraw()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.scrollY != oItem.targetScrollY )
			{
				return true;
			}
			return false;
		}
//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Slide switching">
		private final void prepareSlide( int iDirection )
		{
			// Only the active window prepares slide images.
			if ( this != this.host.getActiveWindow() )
				return;
			// Under low memory the slide is skipped and the host releases memory instead.
			if ( Board.isMemoryLow( -1 ) )
			{
				host.releaseMemory();
				return;
			}
			try
			{
				int iLeftDirection = iDirection;
				int iRightDirection = 0;

				// Direction 1 pairs the current view (left) with the next item (right). Direction
				// -1 pairs the previous item (left) with the current view (right). Other values go
				// to the left half only.
				if ( iDirection == 1 )
				{
					iLeftDirection = 0;
					iRightDirection = 1;
				}
				else if ( iDirection == -1 )
				{
					iLeftDirection = -1;
					iRightDirection = 0;
				}

				// Both images are rendered before anim and direction change. An OutOfMemoryError
				// therefore leaves both images null and the old direction unchanged.
				leftSlideImage = null;
				leftSlideImage = renderItemImage( iLeftDirection );
				rightSlideImage = null;
				rightSlideImage = renderItemImage( iRightDirection );
				// anim starts at 0, and paintSlide moves it toward plus or minus screenWidth.
				anim = 0;
				direction = (byte) iDirection;
			}
			catch ( OutOfMemoryError ex )
			{
				leftSlideImage = null;
				rightSlideImage = null;
				host.releaseMemory();
			}
		}  // end: prepareSlide

		public final boolean hasSlideImages()
		{
			if ( leftSlideImage == null && rightSlideImage == null )
				return false;
			return true;
		}  // end: hasSlideImages

		public final void paintSlide( Painter painter )
		{
			if ( !hasSlideImages() )
				return;

			// Each frame moves by a third of the remaining width plus 2, against the direction.
			// Example: screenWidth 240 and direction 1 give steps of 80 and then 54, so anim goes
			// 0, -80, -134, and later steps shrink until it lands exactly on -240.
			anim += (short) ( ( Board.screenWidth - Math.abs( anim ) + 2 ) / 3 * -direction );

			// Draws only while the offset is within one screen width.
			if ( Math.abs( anim ) <= Board.screenWidth )
			{
				int x = anim;
				int y = Board.contentTop;

				// For direction -1 the pair starts one width to the left and moves right, so the
				// left half enters from the left edge.
				if ( direction == -1 )
				{
					x = x - Board.screenWidth;
				}

				// Each half is skipped once it lies fully off screen. A missing image is painted
				// as a background fill of the content size.
				if ( x != -Board.screenWidth )
				{
					if ( leftSlideImage != null )
					{
						painter.graphics.drawImage( leftSlideImage, x, y, 20 );
					}
					else
					{
						painter.graphics.setColor( Board.backgroundColor );
						painter.graphics.fillRect( x, y, Board.contentWidth, Board.contentHeight );
					}
				}
				if ( x != 0 )
				{
					if ( rightSlideImage != null )
					{
						painter.graphics.drawImage( rightSlideImage, x + Board.screenWidth, y, 20 );
					}
					else
					{
						painter.graphics.setColor( Board.backgroundColor );
						painter.graphics.fillRect( x + Board.screenWidth, y, Board.contentWidth, Board.contentHeight );
					}
				}
			}
			// At exactly one width the slide ends. The images are dropped and the resolved view
			// gets mode bit 2, which makes paintWithSlide repaint it in full.
			if ( Math.abs( anim ) == Board.screenWidth )
			{
				rightSlideImage = null;
				leftSlideImage = null;
				resolveItem( getSelectedItem() ).mode |= 2;
			}
			// Every call, the last one included, asks the host for further frames with flags 0x1e.
			host.repaintFlags |= 0x1e;
		}  // end: paintSlide

		/**
		 * Renders a view into a screen-sized image. Direction 0 is the current view; other values
		 * are the neighbour in that direction. Returns null when there is no such item.
		 */
		private Image renderItemImage( int direction )
		{
			Image oImage = null;
			TileMap oItem;
			int iItemY = 0;
			int iItemX = 0;

			byte iIndex = 0;

			if ( direction == 0 )
			{
				oItem = resolveItem( getSelectedItem() );
			}
			else
			{
				// includeCurrent false skips the flags-bit-1 test, so flagged neighbours still
				// render. A result of -1 makes getItemAt return null.
				iIndex = findIndexFrom( direction, false );
				oItem = getItemAt( iIndex );
				oItem = resolveItem( oItem );
			}

			if ( oItem == null )
				return null;


			// Sized to the full screen width and the content height.
			oImage = Image.createImage( Board.screenWidth, Board.contentHeight );

			Painter g = new Painter( oImage.getGraphics() );

			iItemX = oItem.startX;
			iItemY = 0;

			// When isSelected is true, drawing moves down by startY, leaving room for the tab
			// strip drawn at the end.
			if ( oItem.isSelected() )
			{
				iItemY += oItem.startY;
			}
			// render the item onto the slide image
			if ( direction == 0 && host.imageCache[16] != null )
			{
				// The current view reuses the content buffer that paintWithSlide keeps in
				// imageCache[16] instead of drawing it again.
				g.graphics.drawImage( host.imageCache[16], 0, 0, 20 );
			}
			else
			{
				// Translates so that content at scrollY lands at iItemY. With no last scroll and
				// repaintAll true, drawClipped repaints the whole visible area.
				g.translate( iItemX, iItemY - oItem.scrollY );
				// loadImages false leaves flag 2 off, so only images already cached are drawn.
				drawClipped( g, oItem, oItem.scrollX, oItem.scrollY, oItem.visibleWidth, oItem.visibleHeight, null, true, false );
			}
			paintThumb( g, oItem, iItemY );
			if ( oItem.isSelected() )
			{
				// The tab strip belongs to the unresolved item, which holds the tabs.
				drawTabStrip( g, direction == 0 ? getSelectedItem() : getItemAt( iIndex ), 0, 0, Board.screenWidth, Board.titleHeight + 2 );
			}

			return oImage;
		}
//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Navigation">
		public final boolean navigateTo( byte direction )
		{
			// Only the main window steps through history.
			if ( isNavigationLocked() )
				return false;
			return moveToIndex( direction );
		}  // end: navigateTo

		/**
		 * Moves the selection one step through history with a slide. Returns false when there is
		 * no allowed neighbour.
		 */
		public final boolean moveToIndex( byte direction )
		{
			byte iNewIndex;

			// -1 means no neighbour or a flagged one, and nothing changes.
			if ( ( iNewIndex = findIndexFrom( direction, true ) ) == -1 )
			{
				return false;
			}

			// The slide is rendered before the index changes, so it shows the old view sliding
			// out.
			prepareSlide( direction );
			// Same neighbour as iNewIndex, resolved to its tab view; it is read before the
			// selection moves.
			TileMap oTargetItem = getItemForIndex( direction );

			setSelectedIndex( iNewIndex, true );
			requestRepaint( 30 );

			// A target carrying state bit 2, set by the type-4 reset in dispatchEventRange, is
			// reopened through the host instead of just being shown.
			if ( oTargetItem != null && AppBootstrap.hasFlag( oTargetItem.state, 2 ) )
			{
				host.openItem( oTargetItem );
			}
			else
			{
				refreshCommands();
			}
			return true;
		}  // end: moveToIndex

		private void setSelectedIndex( int iSelectedIndex, boolean bForceRefresh )
		{
			// No range check; callers pass indexes that come from the list.
			selectedIndex = iSelectedIndex;

			try
			{
				// Refresh is forced on navigation and otherwise happens only once the list holds
				// more than two items. Exceptions from the host are swallowed.
				if ( bForceRefresh || items.size() > 2 )
				{
					host.refreshView();
				}
			}
			catch ( Exception ex )
			{
			}
		}

		public final byte findNextIndex( int direction )
		{
			return findIndexFrom( direction, true );
		}  // end: findNextIndex

		/**
		 * Returns the index one step away in direction, or -1 at either end, with no selection,
		 * with a missing item, or (when includeCurrent is true) with an item that has flags bit 1.
		 */
		private byte findIndexFrom( int direction, boolean includeCurrent )
		{
			int iItemsCount = items.size();
			int iNewIndex;

			if ( selectedIndex == -1 )
			{
				return -1;
			}
			else if ( selectedIndex == 0 && direction == -1 )
			{
				return -1;
			}
			else if ( selectedIndex == iItemsCount - 1 && direction == 1 )
			{
				return -1;
			}

			// reset index if exceeded limits
			if ( ( iNewIndex = selectedIndex + direction ) > iItemsCount - 1 )
			{
				// The wrap to 0, or to the last index below, only happens for steps other than
				// plus or minus 1, because the checks above already stop single steps at the ends.
				iNewIndex = 0;
			}
			if ( iNewIndex < 0 )
			{
				iNewIndex = iItemsCount - 1;
			}

			// check if next index exists
			TileMap oItem;
			if ( ( oItem = getItemAt( iNewIndex ) ) == null )
			{
				return -1;
			}
			else if ( includeCurrent && AppBootstrap.hasFlag( oItem.flags, 1 ) )
			{
				return -1;
			}

			// Returned as a byte, so callers hold history indexes in a byte.
			return (byte) iNewIndex;
		}  // end: findIndexFrom

		/**
		 * Compares by identity and returns the first match, or -1 when the item is absent.
		 */
		public final int indexOfItem( TileMap oItem )
		{
			int iSize = items.size();
			for ( int i = 0; i < iSize; i++ )
			{
				if ( getItemAt( i ) == oItem )
				{
					return i;
				}
			}
			return -1;
		}  // end: indexOfItem
//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Destroy">
		public final void destroy()
		{
			int iSize;

			// The loader is closed first, and Thread.yield gives other threads a turn right after
			// the close.
			if ( loader != null )
			{
				loader.close();
				Thread.yield();

			}
			loader = null;


			// Resets every item before the list is emptied.
			iSize = items.size();
			TileMap oItem;
			for ( int i = 0; i < iSize; i++ )
			{
				if ( ( oItem = getItemAt( i ) ) != null )
				{
					oItem.reset( false );

				}
			}
			items.removeAllElements();

			clearNamedItems();
			// destroy must be the last call on this window: host, items and cache are null after
			// it, and requestRepaint and repaintIfCurrent return early without a host.
			host = null;
			currentPane = null;
			contextPopup = null;
			leftCommand = null;
			rightCommand = null;
			items = null;
			cache = null;
			statusText = null;
			// Mode 2 is neither capturing nor loading.
			mode = 2;

			// Children are destroyed down the chain. Each child's own destroy reaches back here
			// through its parent link, and by then this window's items are null.
			if ( childWindow != null )
			{
				childWindow.destroy();
				childWindow = null;
			}
			// Detaches from the parent and marks the parent's current view with mode bit 2, so it
			// repaints in full when shown again.
			if ( parent != null && parent.childWindow != null )
			{
				if ( ( oItem = resolveItem( parent.getSelectedItem() ) ) != null )
				{
					oItem.mode |= 2;
				}

				parent.childWindow = null;
				parent = null;
			}

			attachment = null;
			cachedData = null;
			AppBootstrap.collectGarbage();
		}  // end: destroy

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Helpers">
		public final TileMap getCurrentItem()
		{
			return resolveItem( getSelectedItem() );
		}  // end: getCurrentItem

		/**
		 * Neighbour in the given direction, resolved to its tab view, or null on any failure.
		 */
		private TileMap getItemForIndex( byte iDirection )
		{
			TileMap oItem = null;
			try
			{
				oItem = getItemAt( findIndexFrom( iDirection, true ) );
				oItem = resolveItem( oItem );
			}
			catch ( Exception ex )
			{
			}
			finally
			{
				// Returning from finally drops any exception and returns whatever oItem holds,
				// possibly null.
				return oItem;
			}
		}  // end: getItemForIndex

		/**
		 * True when the resolved view has layerType 1 and the window is not capturing. A missing
		 * view throws inside the try and gives false.
		 */
		public final boolean isCurrentItemActive()
		{
			try
			{
				TileMap oItem;
				if ( ( oItem = resolveItem( getSelectedItem() ) ).layerType == 1
						&& !isCapturing() )
				{
					return true;
				}
			}
			catch ( Exception ex )
			{
			}
			return false;
		}  // end: isCurrentItemActive

		/**
		 * Null when selectedIndex is -1 or past the end of the list.
		 */
		public final TileMap getSelectedItem()
		{
			TileMap oItem = null;

			try
			{
				oItem = getItemAt( selectedIndex );
			}
			catch ( Exception ex )
			{
			}
			return oItem;
		}  // end: getSelectedItem

		public final TileMap getResolvedItem()
		{
			return resolveItem( getSelectedItem() );
		}

		// an item with several views stands for the item of its current view
		private static TileMap resolveItem( TileMap oItem )
		{
			// Resolution applies only when features is exactly 1 and there is at least one
			// tab; every other item stands for itself.
			if ( oItem != null
					&& oItem.tabs != null && !oItem.tabs.isEmpty()
					&& oItem.features == 1 )
			{
				// selectedTab is a byte index into tabs.
				byte currentTab = oItem.selectedTab;

				if ( currentTab < 0 || currentTab >= oItem.tabs.size() )
				{
					currentTab = 0;
				}
				// Each tab entry is an Object array whose third element is the view's
				// TileMap; an out-of-range selectedTab falls back to view 0, so the lookup never
				// fails on a bad index.
				return (TileMap) ( (Object[]) oItem.tabs.elementAt( currentTab ) )[2];
			}
			return oItem;
		}  // end: resolveItem

//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Pointer input">
		public final void onPointerPressed( int x, int y )
		{
			// The press time is static, so all windows share it; onPointerReleased compares
			// against it to detect a long press of more than 800 ms.
			lastPressTime = System.currentTimeMillis();
			// Every press clears the drag and gesture flags; only the branches below set one
			// again.
			moved = false;
			vScrollDragging = false;
			hScrollDragging = false;
			contentDragging = false;
			panePressed = false;
			contextPopupPressed = false;
			gestureState = 0;
			// Press and last positions both start at the press point. Drags measure step movement
			// from lastX/lastY, and swipe and tap distance from pressX/pressY.
			pressX = x;
			lastX = x;
			pressY = y;
			lastY = y;

			// While popupState is 1 the press only checks the popup area and is not passed on.
			if ( popupState == 1 )
			{
				// Only a press inside the popup area arms dragging, which onPointerDragged then
				// turns into popup scrolling.
				if ( AppBootstrap.pointInRect( x, y, 0, Board.popupTop, Board.popupWidth, Board.popupHeight ) )
				{
					contentDragging = true;
				}
				return;
			}
			// An open context popup takes priority over the current view and the host.
			if ( contextPopup != null && contextPopup.state == 1 )
			{
				// Recorded so that the release for this press does nothing more.
				contextPopupPressed = true;
				contextPopup.pointerPressed( x, y );
				requestRepaint( 30 );
				return;
			}
			PopupMenu oView;
			// An open pane also takes the press, and it likewise blocks the release handling.
			if ( ( oView = getView() ) != null && oView.state == 1 )
			{
				panePressed = true;
				oView.pointerPressed( x, y );
				requestRepaint( 30 );
				return;
			}
			// Mode 0 of host.handlePointer is the press; if the host takes the press, nothing
			// below runs.
			if ( host.handlePointer( x, y, 0 ) )
			{
				return;
			}
			// Only presses strictly inside the content area reach the item.
			if ( y > Board.contentTop && y < Board.contentTop + Board.contentHeight )
			{
				int iY = y;
				int iX = x;
				TileMap oItem = resolveItem( getSelectedItem() );
				TileMap oSelected;
				// bNested is set when the selected item has features bit 1. Its view then sits
				// below a tab bar titleHeight tall, and hit points are also offset by the selected
				// item's start.
				boolean bNested = ( oSelected = getSelectedItem() ) != null && AppBootstrap.hasFlag( oSelected.features, 1 );

				if ( oItem != null )
				{
					// vertical scrollbar
					if ( iY > oItem.startY && iX > oItem.outerWidth - Board.scrollBarWidth - 8 && iX < oItem.outerWidth )
					{
						// Inside a nested view, the tab bar height is taken off the y passed to
						// the bar handler.
						if ( bNested )
						{
							iY -= Board.titleHeight;
						}
						onScrollBarPressed( iX, iY, (byte) 0 );
					}
					// horizontal scrollbar
					else if ( oItem.isScrollable() && oItem.visibleWidth < oItem.contentWidth && iX > oItem.startX
							&& iY > oItem.startY + oItem.outerHeight - Board.scrollBarWidth - 8
							&& iY < oItem.startY + oItem.outerHeight )
					{
						onScrollBarPressed( iX, iY, (byte) 1 );
					}
					else if ( !bNested || iY >= Board.contentTop + Board.titleHeight )
					{
						// Presses on a nested item's tab bar fall through without arming a drag.
						contentDragging = true;
						// Locked items keep their focus and scroll untouched.
						if ( !oItem.isLocked() )
						{
							// Any running fling stops, and velocity tracking restarts from the
							// press point and time.
							AppBootstrap.stopScrolling();
							AppBootstrap.startTracking( iX, iY, System.currentTimeMillis() );
							int iScrollX = oItem.scrollX;
							int iScrollY = oItem.scrollY;
							// Converts the screen point to item coordinates by adding the scroll
							// and subtracting the item's start. Example: scrollY 300, y 120 and
							// startY 40 give 380.
							int iContentX = iScrollX + iX;
							int iContentY = iScrollY + iY;
							int iLocalX = iContentX - oItem.startX;
							int iLocalY = iContentY - oItem.startY;
							if ( bNested )
							{
								iLocalX -= oSelected.startX;
								iLocalY -= oSelected.startY;
							}
							int[] aLinks;
							if ( ( aLinks = findHitItems( oItem, iLocalX, iLocalY ) ) != null )
							{
								// Hits are scanned from last to first, so the topmost selectable
								// element wins. A non-selectable hit clears focus only until a
								// selectable hit below it is found.
								for ( int i = aLinks.length - 1; i >= 0; i-- )
								{
									int iLink;
									if ( ( iLink = aLinks[i] ) != -1 )
									{
										if ( AppBootstrap.isSelectable( oItem.kinds[iLink], oItem.subKinds[iLink] ) )
										{
											if ( oItem.focusedElement != iLink )
											{
												oItem.focusedElement = (short) iLink;
											}
											break;
										}
										oItem.focusedElement = -1;
									}
								}
								// Soft keys follow the new focus, for example switching the right
								// key between action and more.
								refreshCommands();
							}
						}
					}
				}
				// Clears the board's pending drag and release flags for any press in the content
				// area, whether or not an element was hit.
				Board.pendingDrag = false;
				Board.pendingRelease = false;
			}
		}  // end: onPointerPressed

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="State fields">

		Object attachment = null;


		byte[] cachedData = null;


		/**
		 * Image for the left half of a slide; null outside a slide.
		 */
		private Image leftSlideImage = null;


		/**
		 * Image for the right half. A null image paints as a background fill while the other half
		 * is still set.
		 */
		private Image rightSlideImage = null;


		/**
		 * Slide offset in pixels, from 0 to plus or minus screenWidth. paintSlide ends the slide
		 * when its magnitude equals screenWidth.
		 */
		private short anim = 0;


		/**
		 * Slide direction taken from prepareSlide: 1 moves the pair left, -1 moves it right.
		 */
		private byte direction = 0;


		/**
		 * Set when a press went to the open pane, so that the release skips its own handling.
		 */
		private boolean panePressed = false;


		/**
		 * Set when a press went to the open context popup, for the same reason.
		 */
		private boolean contextPopupPressed = false;


		/** Set while the vertical scrollbar thumb is being dragged. */
		private boolean vScrollDragging = false;


		/** Set while the horizontal scrollbar thumb is being dragged. */
		private boolean hScrollDragging = false;


		/**
		 * Set by a press on content or inside the message popup. Drags scroll while it is set, and
		 * paintWithSlide jumps the scroll straight to its target meanwhile.
		 */
		private boolean contentDragging = false;


		/** Pointer press position. */
		private int pressX = 0;


		/**
		 * Press y. Together with pressX it decides taps, the 20-pixel move threshold and the
		 * swipe's 40-pixel vertical tolerance.
		 */
		private int pressY = 0;


		/** Time of the last pointer press. */
		private static long lastPressTime = 0L;


		/** Last pointer position seen while dragging. */
		private int lastX = 0;


		/**
		 * Last y seen while dragging; each drag step scrolls by the change from it.
		 */
		private int lastY = 0;


		/** 1 once a horizontal swipe has fired its command. */
		private byte gestureState;


		/**
		 * Thumb length from the last vertical bar paint. onPointerDragged uses outerHeight minus
		 * this as the track length.
		 */
		private int vThumbSize = 0;


		/**
		 * Thumb length from the last horizontal bar paint, used the same way against outerWidth.
		 */
		private int hThumbSize = 0;


		/** Set once the pointer has moved more than 20 pixels from the press point. */
		private boolean moved = false;


		// Action that runs when the confirm command of the open dialog is chosen
		private byte confirmAction = -1;


		/**
		 * Argument passed with confirmAction to host.perform.
		 */
		private byte confirmArg = -1;


		/**
		 * Data passed with confirmAction to host.perform; handleCommand clears it once the popup
		 * closes.
		 */
		private Object confirmData = null;


		// Action that runs when the decline command of the open dialog is chosen
		private byte declineAction = -1;

		private byte declineArg = -1;


		private Object declineData = null;


		/** When 1, keys skip the menu and the item's owner. */
		private byte confirmState = 0;


		/** 1 while the message popup (popupItem) is shown. */
		public byte popupState = 0;


		/** The message popup shown while popupState is 1. */
		private TileMap popupItem = null;


		/**
		 * Left command while popupState is 1, chosen by showPopup's command set.
		 */
		private Anchor popupLeftCommand = null;


		/**
		 * Right command while popupState is 1; getRightCommand returns it in place of the window's
		 * own.
		 */
		private Anchor popupRightCommand = null;


		// Colours for labelled boxes: light gradient, fill and border, then the dark theme's set and its text colour.
		private static int[] palette = { 15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
				2303275, 2369068, 2763827, 3487552, 5921634 };

		static
		{
			int[] colors = { 13486537, 3552822, 16777215, 8553090, 8553090 };
		}

		//</editor-fold>

/**
 * Pointer and key input handling for the current view.
 */

  public final void onPointerReleased(int x, int y) {
    // A release outside the tab bar band, or any release while the host popup is open, dismisses
    // that popup first.
    if (y >= Board.tabBarRange[1] || y <= Board.tabBarRange[0] || this.host.getPopup().isOpen()) {
      this.host.dismissPopup();
    }
    // Content dragging ends on every release.
    this.contentDragging = false;

    /* An open message popup takes exclusive priority over scroll. */
    if (popupState == 1) {
      if (AppBootstrap.pointInRect(x, y, 0, Board.popupTop, Board.popupWidth, Board.popupHeight)) {
        // Popup taps are made relative to the popup item's start, with no scroll added, unlike
        // content taps.
        int nx = x - popupItem.startX;
        int ny = y - popupItem.startY;
        tapAt(popupItem, nx, ny, false);
      }
      // Soft-key labels in the status bar still work while the popup is shown.
      if (y > Board.statusBarBounds[0] && y < Board.statusBarBounds[1]) {
        checkSoftKeyTap(x, y);
      }
      moved = false;
      requestRepaint(30);
      return;
    }

    // A press taken by the pane or the context popup, or a swipe that already fired its command,
    // makes the release do nothing.
    if (!this.panePressed && !this.contextPopupPressed && this.gestureState != 1) {
      // A release handled by a pane or context popup, or one that ended a swipe, skips everything
      // below.
      if (!AppBootstrap.isTap(x, y, this.pressX, this.pressY)) {
        /* The pointer left the press point: flick-scroll the current item. */
        AppBootstrap.trackPointer(x, y, System.currentTimeMillis());
        AppBootstrap.computeVelocity();
        // The signs are inverted so that the content follows the finger: a pointer moving down or
        // right scrolls toward the start.
        int xSign = (AppBootstrap.velocityX > 0) ? -1 : 1;
        int ySign = (AppBootstrap.velocityY > 0) ? -1 : 1;
        int absVx = Math.abs(AppBootstrap.velocityX);
        int absVy = Math.abs(AppBootstrap.velocityY);
        /* Cap velocity. */
        if (absVx > 120)
          absVx = 120;
        if (absVy > 150)
          absVy = 150;
        /* Compress large velocities piecewise. */
        int finalVx = (absVx > 80) ? 60 + ((absVx - 80) >> 2)
            : (absVx > 40) ? 40 + ((absVx - 40) >> 1) : absVx;
        // The y curve joins at 50 and 75, so it has no jumps. Example: absVy 130 gives 75 + (30 >>
        // 2) = 82.
        int finalVy = (absVy > 100) ? 75 + ((absVy - 100) >> 2)
            : (absVy > 50) ? 50 + ((absVy - 50) >> 1) : absVy;
        /* Scroll distance grows with the square of the speed. */
        int dxAccel = (finalVx * finalVx) >> 1;
        // Example: finalVy 82 gives 6724 >> 1 = 3362 pixels, which applyScroll then clamps to the
        // scroll range.
        int dyAccel = (finalVy * finalVy) >> 1;
        /* Only scroll if velocity is non-zero. */
        if (dxAccel != 0 || dyAccel != 0) {
          // The fling scrolls the resolved view, not the message popup.
          applyScroll(this.resolveItem(this.getSelectedItem()), dxAccel * xSign, dyAccel * ySign);
          repaintIfCurrent();
        }
        // A fling never also counts as a tap.
        return;
      }
      // Above the content, the host gets the release as mode 2 first; otherwise a release inside
      // the tab bar band selects a tab by x.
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
            // paged is set when the selected item has flags bit 1; its top titleHeight pixels then
            // form a page bar.
            boolean paged = AppBootstrap.hasFlag((selected = getSelectedItem()).flags, 1);
            if (item != null && item != null) {
              // Taps on the page bar never reach the content.
              if (paged && y < Board.contentTop + Board.titleHeight) {
                /* Tap on the page bar. */
                if (!isCapturing() && selected.tabs != null && !isCapturing()) {
                  // The 10-pixel strips at each end step one page back or forward.
                  if (x < 10) {
                    stepTab(selected, -1);
                    requestRepaint(30);
                  } else {
                    if (x <= Board.screenWidth - 10) {
                      /* Five page slots across the bar; the middle one takes the remainder. */
                      int barWidth;
                      int slotWidth;
                      // Example: screenWidth 240 gives a 216-pixel bar with 43-pixel slots and a
                      // 44-pixel middle slot, starting at x 12.
                      int middleWidth = (slotWidth = (barWidth = Board.screenWidth - 24) / 5) + barWidth % 5;
                      int slotX = 12;
                      int slot = 0;
                      while (true) {
                        // A tap past the fifth slot, between the slots and the right edge strip,
                        // does nothing.
                        if (slot >= 5) {
                          moved = false;
                          return;
                        }
                        // Slot n picks the page n positions after the current one in
                        // host.viewModes, not page n itself, so slot 0 reselects the current page.
                        if (x >= slotX && x < slotX + (slot == 2 ? middleWidth : slotWidth)) {
                          int k = 0;
                          while (true) {
                            // When the current fill mode is missing from viewModes, the tap is
                            // ignored.
                            if (k >= this.host.viewModes.length) {
                              moved = false;
                              return;
                            }
                            // Example: viewModes {0,1,2,3,4,5}, fillMode 2 and a tap in slot 3
                            // select mode viewModes[5], if the item has at least six tabs.
                            if (this.host.viewModes[k] == selected.fillMode) {
                              // The target must exist in host.viewModes and must index an existing
                              // tab; otherwise the tap is swallowed with no change.
                              if (k + slot < this.host.viewModes.length
                                  && this.host.viewModes[k + slot] < selected.tabs.size()) {
                                selectTab(selected, this.host.viewModes[k + slot]);
                                requestRepaint(30);
                              }
                              moved = false;
                              return;
                            }
                            k++;
                          }
                        }
                        slotX += slot == 2 ? middleWidth : slotWidth;
                        slot++;
                      }
                    }
                    // Taps to the right of screenWidth - 10 step one page forward.
                    stepTab(selected, 1);
                    requestRepaint(30);
                  }
                }
              } else if (x <= Board.screenWidth - Board.scrollBarWidth) {
                // Any content tap resets the selected item's anim to 0, which leaves page-bar
                // mode.
                selected.anim = 0;
                /* A press held over 800 ms without moving counts as a long press. */
                boolean longPress = System.currentTimeMillis() - lastPressTime > 800L && !this.moved;
                // On a large overview item, a short tap zooms in around the tapped point instead
                // of activating an element.
                if (item.isLarge() && !longPress) {
                  int localX = x - item.startX;
                  int localY = y - item.startY;
                  // scale is a fixed-point factor with 256 per unit. Example: scale 128 and localX
                  // 50 give worldX 100.
                  int worldX = (localX << 8) / item.scale;
                  int worldY = item.toViewY(localY);
                  // Half the visible size is subtracted so the tapped point ends up in the middle of the
                  // view rather than at its corner.
                  moveTo(item, worldX - (item.visibleWidth >>> 1), worldY - (item.visibleHeight >>> 1));
                  item.toggleScaling();
                  requestFullRepaint();
                } else {
                  int scrollX = item.scrollX;
                  int scrollY = item.scrollY;
                  // Same conversion as on press: add the scroll, subtract the start and, for a
                  // paged item, also subtract the selected item's start.
                  int contentX = scrollX + x;
                  int contentY = scrollY + y;
                  int relX = contentX - item.startX;
                  int relY = contentY - item.startY;
                  if (paged) {
                    relX -= selected.startX;
                    relY -= selected.startY;
                  }
                  // A short tap on the element the press already focused activates it; a long
                  // press only focuses.
                  tapAt(item, relX, relY, longPress);
                  // The tap point in item coordinates is stored on the view.
                  item.tapX = relX;
                  item.tapY = relY;
                }
                if (longPress) {
                  // A long press opens the context popup for the element. Layer 2 uses the focused
                  // element's position when it is visible, and the touch point otherwise.
                  showAt(item, null, x, y, 2);
                }
                repaintIfCurrent();
              }
            }
          }
        }
      } else if (y > Board.statusBarBounds[0] && y < Board.statusBarBounds[1]) {
        // Releases in the status bar are checked against the soft-key labels.
        checkSoftKeyTap(x, y);
      }
      // moved is cleared at the end of each gesture.
      moved = false;
      return;
    }
  }

  /**
   * Routes a drag to the message popup, a scroll bar thumb, or the content, where it either
   * scrolls or fires a swipe command once.
   */
  public final void onPointerDragged(int x, int y) {
    /* While the message popup is shown, a drag scrolls it. */
    if (popupState == 1) {
      if (contentDragging) {
        int dy = y - lastY;
        // Same sign rule as content dragging: dragging down 12 pixels scrolls the popup up by 12.
        int amount = Math.abs(dy) * (dy < 0 ? 1 : -1);
        applyScroll(popupItem, 0, amount);
      }
      lastX = x;
      lastY = y;
      requestRepaint(30);
      return;
    }
    // Once set, moved stays true for the rest of the gesture; it is cleared only when the
    // pointer is released.
    this.moved = this.moved || Math.abs(x - this.pressX) > 20 || Math.abs(y - this.pressY) > 20;
    TileMap item;
    // large selects the overview-scale branches, which move overviewTargetY through scrollBy
    // instead of the scroll target.
    final boolean large = (item = this.resolveItem(this.getSelectedItem())).isLarge();
    if (this.vScrollDragging) {
      /* Vertical scrollbar thumb drag. */
      int dy;
      // No vertical movement means no work and no repaint.
      if ((dy = y - lastY) == 0)
        return;
      // Nothing to scroll when the content fits the view; large items measure the view in unit
      // length.
      if (!large && item.contentHeight <= item.visibleHeight)
        return;
      if (large && item.contentHeight <= item.toUnitLength(item.visibleHeight))
        return;
      // track is zero when the thumb fills the bar, which would make the division below fail;
      // vThumbSize must be kept below outerHeight.
      int track = item.outerHeight - this.vThumbSize;
      // The thumb travels over track pixels while the content travels over contentHeight minus one
      // view height, so the drag is scaled by that ratio. Worked example: contentHeight 1000,
      // visibleHeight 200, outerHeight 200, thumb 40: a 16-pixel drag scrolls 16 * 800 / 160 = 80.
      int delta = dy * (item.contentHeight - (large ? item.toUnitLength(item.visibleHeight) : item.visibleHeight)) / track;
      if (large) {
        // Large items convert the content delta back to overview scale with scaleSpan before
        // moving.
        scrollBy(item, item.scaleSpan(delta));
      } else {
        applyScroll(item, 0, delta);
      }
    } else if (this.hScrollDragging) {
      /* Horizontal scrollbar thumb drag. */
      int dx;
      if ((dx = x - lastX) == 0)
        return;
      if (item.contentWidth <= item.visibleWidth)
        return;
      int track = item.outerWidth - this.hThumbSize;
      // Worked example: contentWidth 720, visibleWidth 240, outerWidth 240, thumb 80: a 10-pixel drag scrolls
      // 10 * 480 / 160 = 30.
      int delta = dx * (item.contentWidth - item.visibleWidth) / track;
      applyScroll(item, delta, 0);
    } else if (this.contentDragging) {
      // Drag deltas are last minus current, so the content follows the finger.
      int dy = this.lastY - y;
      int dx = this.lastX - x;
      if (large) {
        scrollBy(item, item.toUnitLength(dy));
      } else {
        int totalDx = x - this.pressX;
        int dyAbs = Math.abs(y - this.pressY);
        // A rightward drag sends code 55 and a leftward one 57; executeCommand maps them to host
        // screens 12 and 11 when canAct(true) allows.
        byte desiredCode = (byte) (totalDx > 0 ? 55 : 57);
        /* A wide, flat swipe fires the swipe command once. */
        swipe: {
          // Swipes need horizontal travel beyond a quarter of the screen with at most 40 pixels of
          // vertical travel; a 240-pixel screen needs more than 60 pixels.
          if (Math.abs(totalDx) > (Board.screenWidth >> 2) && dyAbs <= 40) {
            // The host gets the drag as mode 2 first and can take it.
            if (this.host.handlePointer(x, y, 2)) {
              return;
            }
            // While loading, a full-size view does not swipe; the drag scrolls it instead.
            if (this.isLoading()) {
              if (this.resolveItem(this.getSelectedItem()).isFullSize()) {
                break swipe;
              }
            }
            // gestureState keeps the swipe command from firing more than once per gesture, and
            // blocks plain scrolling once it has fired.
            if (this.gestureState == 0) {
              dispatchCommand(desiredCode, 0);
              this.gestureState = 1;
              return;
            }
          }
        }
        if (this.gestureState != 1) {
          // Feeds the velocity tracker so that the release can fling.
          AppBootstrap.trackPointer(x, y, System.currentTimeMillis());
          applyScroll(item, dx, dy);
        }
      }
    }
    // The repaint and the last-position update run after every branch except the early returns.
    this.repaintIfCurrent();
    lastX = x;
    lastY = y;
  }

  /**
   * Handles a press on a scroll bar: outside the thumb it pages toward the press, inside it arms a
   * thumb drag. Direction 0 is the vertical bar and 1 the horizontal one.
   */
  private void onScrollBarPressed(int x, int y, byte direction) {
    // With no bar width, presses are not handled.
    if (Board.scrollBarWidth <= 0) {
      return;
    }
    final TileMap item = this.resolveItem(this.getSelectedItem());
    if (direction == 0) {
      /* Clicking outside the thumb pages; clicking inside it starts a thumb drag. */
      boolean large;
      if (!(large = item.isLarge()) && item.contentHeight <= item.visibleHeight) {
        return;
      }
      if (large && item.contentHeight <= item.toUnitLength(item.visibleHeight)) {
        return;
      }
      final short top = item.startY;
      final short maxY = item.outerHeight;
      final int totalLength = large ? item.scaleSpan(item.contentHeight) : item.contentHeight;
      int thumbH;
      // The thumb height is the view-to-content ratio of the bar, but never less than 10 pixels,
      // so it stays hittable. Worked example: outerHeight 200 and total 1000 give 40.
      if ((thumbH = maxY * maxY / totalLength) < 10) {
        thumbH = 10;
      }
      // The thumb offset maps scrollY over the scroll range onto the free track. Example: scrollY
      // 400, a 200-pixel bar, a 40-pixel thumb and total 1000 give 400 * 160 / 800 = 80.
      final int thumbOffset = (large ? item.scaleWidth(item.overviewY) : item.scrollY) * (maxY - thumbH) / (totalLength - maxY);
      // A press at or above the thumb top pages up. Large items move one view in unit length;
      // others page through alignItem with key 50.
      if (y <= top + thumbOffset) {
        /* Above thumb: page up. */
        if (large) {
          if (scrollBy(item, -item.toUnitLength(item.visibleHeight))) {
            repaintIfCurrent();
          }
        } else {
          // half is 0, so alignItem pages a full view less one text line.
          alignItem(0, 50, item);
          repaintIfCurrent();
        }
      } else if (y >= top + thumbOffset + thumbH) {
        /* Below thumb: page down. */
        if (large) {
          if (scrollBy(item, item.toUnitLength(item.visibleHeight))) {
            repaintIfCurrent();
          }
        } else {
          alignItem(0, 56, item);
          repaintIfCurrent();
        }
      } else if (y >= top + thumbOffset && y < top + thumbOffset + thumbH) {
        /* Inside thumb: drag mode. */
        this.vScrollDragging = true;
      }
    }
    // The horizontal bar mirrors the vertical one with keys 52 and 54 and has no large-item case.
    if (direction == 1) {
      if (item.contentWidth <= item.visibleWidth) {
        return;
      }
      final short left = item.startX;
      final short maxW = item.outerWidth;
      int thumbW;
      if ((thumbW = maxW * maxW / item.contentWidth) < 10) {
        thumbW = 10;
      }
      // Example: scrollX 240, a 240-pixel bar, content 720 and an 80-pixel thumb give 240 * 160 /
      // 480 = 80.
      final int thumbOffset = item.scrollX * (maxW - thumbW) / (item.contentWidth - maxW);
      if (x <= left + thumbOffset) {
        alignItem(0, 52, item);
        repaintIfCurrent();
        return;
      }
      if (x >= left + thumbOffset + thumbW) {
        alignItem(0, 54, item);
        repaintIfCurrent();
        return;
      }
      // Reached only when the press lies within the thumb.
      this.hScrollDragging = true;
    }
  }

  /** Selects the topmost selectable element under the point; a tap on the already selected one activates it. */
  private final void tapAt(final TileMap map, int x, int y, final boolean longPress) {
    final int[] indices;
    // A tap on no element changes nothing.
    if ((indices = this.findHitItems(map, x, y)) == null) {
      return;
    }
    // Last hit first, matching the topmost-first rule used on press.
    for (int i = indices.length - 1; i >= 0; --i) {
      final int ind = indices[i];
      if (ind == -1) {
        continue;
      }
      if (AppBootstrap.isSelectable(map.kinds[ind], map.subKinds[ind])) {
        // If focus was on another element it moves here and nothing is activated. If the element
        // is already focused, as the press usually leaves it, a short tap activates it.
        if (map.focusedElement != ind) {
          map.focusedElement = (short) ind;
          return;
        }
        if (!longPress) {
          // Code 8 goes through dispatchCommand, so an open menu or the item's owner may take it
          // before handleAction does.
          dispatchCommand(8, 0);
          return;
        }
        // A long press stops at the first selectable element without acting.
        break;
      }
    }
  }

  /**
   * Collects the indexes of elements under the point, scanning only the visible element range.
   * Returns null when nothing is hit.
   */
  private final int[] findHitItems(final TileMap map, final int pressX, final int pressY) {
    int[] results = null;
    // Points below the content never hit.
    if (pressY > map.contentHeight) {
      return null;
    }
    // range[2] and range[3] are the first and last element indexes of the visible lines.
    final short[] range = this.visibleRange(map);
    int i = range[2];
    final short end = range[3];
    final Vector hits = new Vector(4);
    for (; i <= end; i++) {
      short left = map.elementX[i];
      int top = map.elementY[i];
      short width = map.elementWidth[i];
      int height = map.elementHeight[i];
      // Kind -125 and zero-sized elements are never hit.
      if (map.kinds[i] != -125 && width != 0 && height != 0) {
        if (width > 0 && height > 0) {
          if (AppBootstrap.pointInRect(pressX, pressY, left, top, width, height)) {
            hits.addElement(new Integer(i));
            // Without multi-hit, scanning stops at the first match.
            if (!AppBootstrap.allowsMultiHit(map)) {
              break;
            }
          }
        } else {
          /* Negative sizes mark line-shaped elements hit within a margin of their edges. */
          int margin = AppBootstrap.fontHeight(map.font);
          // Negated coordinates give the first line's left and top and the last line's right and
          // top.
          int x1 = -left;
          int y1 = -top;
          int x2 = -width;
          int y2 = -height;
          int minX = 0;
          // A negative rows value shifts the first line right by its magnitude and sets minX, the
          // left limit for the other lines.
          if (map.rows[i] < 0) {
            x1 += minX = -map.rows[i];
            x2 -= map.rows[i];
          }
          // Values below -10000 take a different offset: x1 becomes the magnitude itself, and
          // 10000 is taken off minX and x2.
          if (map.rows[i] < -10000) {
            minX -= 10000;
            x1 = -map.rows[i];
            x2 -= 10000;
          }
          // The point must lie between the first line's top and one margin below the last line's
          // top. A hit is then the middle block, the first line right of x1, or the last line left
          // of x2.
          if (pressY <= y2 + margin && pressY >= y1) {
            if (pressY >= y1 - margin && pressY <= y2 && pressX > minX) {
              hits.addElement(new Integer(i));
            } else if (pressY >= y1 && pressY <= y1 + margin && pressX >= x1) {
              hits.addElement(new Integer(i));
            } else if (pressY >= y2 && pressY <= y2 + margin && pressX <= x2 && pressX > minX) {
              hits.addElement(new Integer(i));
            }
          }
        }
      }
    }
    // Copies the hits, in scan order, into an int array.
    if (hits.size() > 0) {
      results = new int[hits.size()];
      int k = 0;
      while (k < results.length) {
        results[k] = ((Integer) hits.elementAt(k++)).intValue();
      }
    }
    hits.removeAllElements();
    return results;
  }

  /** Taps on a soft-key label trigger that soft key. */
  private void checkSoftKeyTap(final int px, final int py) {
    if (py < Board.statusBarBounds[0] && py > Board.statusBarBounds[1]) {
      return;
    }
    // In the right half, a tap within the right label's width plus 2 from the right edge sends -7.
    if (px > (Board.screenWidth >> 1)) {
      final String text;
      if ((text = this.getLabelText(-1)) != null) {
        final int width = AppBootstrap.stringWidth(this.host.font, text);
        if (px > (Board.screenWidth - width - 2)) {
          this.dispatchCommand(-7, 0);
        }
      }
      return;
    }
    final String text;
    // In the left half, a tap within the left label's width plus 2 sends -6; a 40-pixel label
    // takes taps at x below 42.
    if ((text = this.getLabelText(1)) != null && px < AppBootstrap.stringWidth(this.host.font, text) + 2) {
      this.dispatchCommand(-6, 0);
    }
  }

  /**
   * Modes 1 and 3 capture input; modes 0 and 2 do not.
   */
  public final boolean isCapturing() {
    return this.mode == 1 || this.mode == 3;
  }

  /**
   * Only mode 1 counts as loading.
   */
  private boolean isLoading() {
    return this.mode == 1;
  }

  /**
   * Also true when nothing is selected.
   */
  private boolean isAtTop() {
    TileMap item = this.getSelectedItem();
    return item == null || item.scrollY == 0;
  }

  /**
   * Runs a key code through the full dispatch chain with keyState 0.
   */
  public final void triggerAction(int code) {
    dispatchCommand(code, 0);
  }

  /**
   * Entry point for every key and command code: the paging item handles its keys first, then the
   * menu, then the item's owner, then executeCommand.
   */
  public final void dispatchCommand(int keyCode, int keyState) {
    TileMap item;
    // A hidden item with more than one tab, shown with anim 1, uses left/right and select
    // keys for paging itself. This happens only when no open pane or popup is capturing keys
    // and no message popup is shown.
    if ((item = this.resolveItem(this.getSelectedItem())).isSelected() && this.popupState != 1) {
      boolean handled = false;
      TileMap selected = this.getSelectedItem();
      PopupMenu view = this.getView();
      if (selected != null && selected.isHidden() && selected.hasMultipleTabs() && selected.tabs != null
          && (this.contextPopup == null || this.contextPopup.state != 1)
          && (view == null || view.state != 1)) {
        // Left and right keys (2, 5, 52, 54) page when anim is 1, with 5 and 54 going forward.
        switch (keyCode) {
        case 2:
        case 5:
        case 52:
        case 54:
          if (selected.anim == 1) {
            if (!this.isCapturing()) {
              this.stepTab(selected, keyCode != 5 && keyCode != 54 ? -1 : 1);
              this.host.refreshView();
            }
            // While capturing, the key is still consumed but does not page.
            handled = true;
          }
          break;
        case 8:
        case 49:
        case 53:
          // Select keys (8, 49, 53) open the view-mode popup (layer 1) at its computed spot.
          if (!this.isCapturing() && selected.anim == 1) {
            this.showAt(selected, null, -1, -1, 1);
            this.host.refreshView();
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
    // to executeCommand; confirmState 1 skips the menu and the owner.
    if (this.menu != null && this.confirmState != 1) {
      /* Menu view intercepts keys while it's active. */
      this.menu.onKey(keyCode);
      return;
    }
    if (item != null && item.hasOwner() && this.confirmState != 1) {
      item.owner.onKey(keyCode);
      return;
    }
    // keyState is passed through; executeCommand uses it for half pages and for line-snapping
    // focus moves.
    this.executeCommand(keyCode, keyState);
  }

  /**
   * Runs a code directly on this window, skipping the menu and the owner.
   */
  public final void executeAction(int action) {
    executeCommand(action, 0);
  }

  /**
   * Runs a command code: negative codes below -1000 are menu actions, -6 and -7 are soft keys, and
   * small positive codes are keys. An open pane or context popup takes every key first.
   */
  private void executeCommand(int action, int keyState) {
    // While the message popup is shown, keys act on the popup item instead of the page.
    TileMap item = (this.popupState == 1) ? this.popupItem : this.resolveItem(this.getSelectedItem());
    final PopupMenu view;
    // An open pane takes the key before anything else, even the message popup.
    if ((view = this.getView()) != null && view.state == 1) {
      view.keyPressed(action);
      return;
    }
    if (this.contextPopup != null && this.contextPopup.state == 1) {
      this.contextPopup.keyPressed(action);
      return;
    }
    /* While the message popup is shown only navigation, select and soft keys pass. */
    if (this.popupState == 1 && action != 1 && action != 6 && action != 2 && action != 5
        && action != -6 && action != -7 && action != 8 && action != 50 && action != 52
        && action != 53 && action != 54 && action != 56) {
      return;
    }
    // Every key that passes the popup filter marks a pending redraw and pending input on the
    // board.
    Board.redrawPending = true;
    Board.inputPending = true;
    switch (action) {
    // Codes below -1000 are menu actions. Each records a key mapping through Cursor2.mapKey and
    // opens a host screen; those guarded by canAct(false) do nothing when blocked.
    case -1021:
      Cursor2.mapKey(1, 77);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 62);
        return;
      }
      break;
    case -1020:
      Cursor2.mapKey(1, 29);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 61);
        this.host.refreshView();
        return;
      }
      break;
    case -1019:
      Cursor2.mapKey(1, 42);
      this.host.showScreen((byte) 37);
      return;
    case -1018:
      Cursor2.mapKey(1, 83);
      this.host.showScreen((byte) 53);
      return;
    case -1017:
      Cursor2.mapKey(1, 26);
      this.host.showScreen((byte) 45);
      return;
    case -1016:
      Cursor2.mapKey(1, 21);
      this.host.showScreen((byte) 34);
      return;
    case -1015:
      Cursor2.mapKey(1, 24);
      this.host.showScreen((byte) 33);
      return;
    // -1014 runs the left command only when it is the exit command or the menu's own command.
    case -1014:
      if (this.leftCommand != this.host.exitCommand
          && (this.menu == null || this.leftCommand != this.menu.command)) {
        break;
      }
      this.routeCommand(this.leftCommand);
      return;
    case -1013:
      Cursor2.mapKey(1, 32);
      this.host.showScreen((byte) -100);
      return;
    case -1012:
      Cursor2.mapKey(1, 81);
      if (this.canAct(false)) {
        this.host.openPanel();
        return;
      }
      break;
    case -1011:
      Cursor2.mapKey(1, 75);
      if (this.canAct(false)) {
        this.host.openOverlay();
        return;
      }
      break;
    case -1010:
      Cursor2.mapKey(1, 74);
      // Jumps to whichever end of the view is farther, through snapToEdge.
      this.snapToEdge(item);
      this.host.refreshView();
      return;
    case -1009:
      Cursor2.mapKey(1, 20);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 30);
        return;
      }
      break;
    case -1008:
      Cursor2.mapKey(1, 6);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 44);
        return;
      }
      break;
    case -1007:
      Cursor2.mapKey(1, 13);
      this.host.showScreen((byte) 24);
      return;
    case -1006:
      Cursor2.mapKey(1, 4);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 5);
        return;
      }
      break;
    case -1005:
      Cursor2.mapKey(1, 15);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 13);
        return;
      }
      break;
    case -1004:
      Cursor2.mapKey(1, 85);
      this.host.showScreen((byte) 22);
      return;
    case -1003:
      Cursor2.mapKey(1, 2);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 4);
        return;
      }
      break;
    case -1002:
      Cursor2.mapKey(1, 10);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 28);
        return;
      }
      break;
    case -1001:
      Cursor2.mapKey(1, 3);
      if (this.canAct(false)) {
        this.host.showScreen((byte) 2);
        return;
      }
      break;
    case -11:
      // -11 opens screen 12 only with keyState 2 and the OK command on the right key.
      if (this.getRightCommand() == this.host.okCommand && keyState == 2) {
        Cursor2.mapKey(1, 17);
        this.host.showScreen((byte) 12);
        return;
      }
      break;
    case -8:
      Cursor2.mapKey(1, 13);
      this.host.showScreen((byte) 24);
      return;
    // Soft keys go through routeCommand, so the menu or the item's owner sees them first.
    case -7:
      /* Right soft key. */
      this.routeCommand(this.getRightCommand());
      return;
    case -6:
      /* Left soft key. */
      this.routeCommand(this.getLeftCommand());
      return;
    // Arrow keys: mouse-mode maps move a cursor, large maps move the overview, and other maps move
    // focus up and down or page with left and right.
    case 1:
    case 2:
    case 5:
    case 6:
      if (item.inMouseMode() && this.popupState == 0) {
        final byte keyResult;
        // computeMove returns 1 when the cursor moved, 2 to hand the key on to moveCursor, and 0
        // otherwise.
        if ((keyResult = this.computeMove(item, action, keyState)) == 1) {
          this.repaintIfCurrent();
          return;
        }
        if (keyResult == 2) {
          // Keys 1 and 50 move up (-1); every other key here moves down.
          this.moveCursor(item, action != 1 && action != 50 ? 1 : -1, keyState);
          this.repaintIfCurrent();
        }
        return;
      }
      if (item.isLarge()) {
        final byte keyResult;
        // Large maps step by a sixteenth of the view. handleKey's result follows the same 1 and 2
        // convention.
        if ((keyResult = this.handleKey(item, action, keyState, item.visibleWidth >>> 4, item.visibleHeight >>> 4)) == 1) {
          this.repaintIfCurrent();
          return;
        }
        if (keyResult == 2) {
          this.moveCursor(item, action != 1 && action != 50 ? 1 : -1, keyState);
          this.repaintIfCurrent();
        }
        return;
      }
      // Left and right are passed on as keys 1 and 6, which alignItem treats as a page up or down.
      if (action != 2 && action != 5) {
        this.moveCursor(item, action != 1 && action != 50 ? 1 : -1, keyState);
      } else {
        this.alignItem(keyState, action == 2 ? 1 : 6, item);
      }
      this.repaintIfCurrent();
      return;
    // Select keys run the focused element's action.
    case 8:
    case 53:
      this.handleAction(item, action);
      return;
    case 35:
      Cursor2.mapKey(1, 79);
      this.host.showScreen((byte) 120);
      break;
    case 42:
      if (this.canAct(false)) {
        Cursor2.mapKey(1, 18);
        this.host.showScreen((byte) 14);
        return;
      }
      break;
    case 48:
      if (this.canAct(false)) {
        Cursor2.mapKey(1, 1);
        this.host.showScreen((byte) 1);
        return;
      }
      break;
    case 49:
      Cursor2.mapKey(1, 19);
      this.host.showScreen((byte) 102);
      return;
    case 50:
    case 52:
    case 54:
    case 56:
      // Keys 50 and 56 page vertically and 52 and 54 sideways. In unpaged mouse mode only 50 and
      // 56 act.
      if (item.inMouseMode() && this.popupState == 0) {
        if (!item.isPaged()) {
          if (action != 50 && action != 56) {
            break;
          }
          this.alignItem(keyState, action, item);
          this.repaintIfCurrent();
          return;
        }
        this.alignItem(keyState, action, item);
        this.repaintIfCurrent();
        return;
      }
      if (item.isLarge()) {
        // On large maps, 52 and 54 move a quarter view through handleKey; if it does not handle
        // them, nothing happens.
        if (action != 50 && action != 56) {
          if (this.handleKey(item, action, keyState, item.visibleWidth >>> 2, 0) == 1) {
            this.repaintIfCurrent();
            return;
          }
          break;
        }
        /* Scroll by one view height; repaint only if the offset changed. */
        if (this.scrollBy(item, (action == 50 ? -1 : 1) * item.toUnitLength(item.visibleHeight))) {
          this.repaintIfCurrent();
        }
        return;
      }
      // Keys 50 and 56 move focus one step; 52 and 54 page up or down as keys 1 and 6.
      if (action != 52 && action != 54) {
        this.moveCursor(item, action == 50 ? -1 : 1, keyState);
      } else {
        this.alignItem(keyState, action == 52 ? 1 : 6, item);
      }
      this.repaintIfCurrent();
      return;
    case 51:
      // The key mapping for 51 is recorded only when scrolled away from the top; the screen opens
      // either way.
      if (!this.isAtTop()) {
        Cursor2.mapKey(1, 11);
      }
      this.host.showScreen((byte) 21);
      return;
    case 55:
      // The swipe codes 55 and 57 are checked with canAct on the unresolved item.
      if (this.canAct(true)) {
        Cursor2.mapKey(1, 17);
        this.host.showScreen((byte) 12);
        return;
      }
      break;
    case 57:
      if (this.canAct(true)) {
        Cursor2.mapKey(1, 16);
        this.host.showScreen((byte) 11);
        return;
      }
      break;
    default:
      break;
    }
  }

/*
 * Handles the commands, popups and item actions of the page view.
 */

	// Sends a command to the open menu, to the owner of the item or handles it here
	private void routeCommand(Anchor command) {
		if (command == null) {
			return;
		}
		TileMap item = resolveItem(getSelectedItem());
		// The menu and the owner are bypassed during a confirmation or while the message popup is
		// shown, so the popup's confirm and cancel commands reach handleCommand.
		if (menu != null && confirmState != 1 && popupState != 1) {
			menu.handleCommand(command);
			return;
		}
		if (item != null && item.hasOwner() && confirmState != 1 && popupState != 1) {
			item.owner.handleCommand(command);
			return;
		}
		handleCommand(command);
	}

	/**
	 * Runs a command on this window. The four dialog commands settle the pending confirmation;
	 * other commands map to host calls. Every path ends with a repaint request.
	 */
	public final void handleCommand(Anchor command) {
		PopupMenu view = getView();
		if (command == host.confirmCommand || command == host.cancelCommand || command == host.declineCommand
						|| command == host.closeCommand) {
			// confirmState 2 tells the next beginAction call that a confirmation has just
			// completed; that call returns it to 0.
			if (command == host.confirmCommand) {
				confirmState = 2;
				host.perform(confirmAction, confirmArg, confirmData);
			} else if ((command == host.cancelCommand) || (command == host.closeCommand)) {
				confirmState = 0;
			} else if (command == host.declineCommand) {
				confirmState = 0;
				// Decline passes null as data, not declineData.
				host.perform(declineAction, declineArg, null);
			}
			// Each of the four dialog commands closes the popup and clears the confirm action. The
			// decline fields stay until the next beginAction.
			popupState = 0;
			confirmAction = -1;
			confirmArg = -1;
			confirmData = null;
			requestRepaint(30);
		} else {
			// The default left command opens the view's pane only when one exists; with no view it
			// falls through to the tests below.
			if (view != null && command == host.defaultLeftCommand) {
				view.show(this);
			} else if (command == host.optionsCommand) {
				host.showScreen((byte) 12);
				setCommands(host.defaultLeftCommand, null);
			} else if (command == host.backCommand) {
				host.getLoader().cancel();
				host.refreshView();
			} else if (command == host.clearCommand) {
				// Drops any saved scroll position, then returns to state 0, which also closes the
				// loader.
				clearPending(resolveItem(getSelectedItem()));
				setState(0);
			} else if (command == host.saveCommand) {
				// Action 99 saves the resolved view, and action 100 below saves and closes; both
				// pass -128 as the argument.
				host.perform((byte) 99, (byte) -128, resolveItem(getSelectedItem()));
			} else if (command == host.saveAndCloseCommand) {
				host.perform((byte) 100, (byte) -128, resolveItem(getSelectedItem()));
				host.showStatus(WebClient.settingsLabels[25]);
				host.getLoader().cancel();
				host.refreshView();
			} else if (command == host.actionCommand) {
				executeAction(8);
			} else if (command == host.nextViewCommand) {
				// Steps from the selected item rather than its resolved view, because the tabs
				// live on the selected item.
				stepTab(getSelectedItem(), 1);
			} else if (command == host.stopCommand) {
				host.stop();
			} else if (command == host.stopCommand) {
				host.getLoader().cancel();
				host.refreshView();
			} else if (command == host.pageUpCommand) {
				host.perform((byte) -126, (byte) 6, null);
			} else if (command == host.pageDownCommand) {
				host.perform((byte) -126, (byte) 2, null);
			} else if (command == host.zoomCommand) {
				TileMap item = resolveItem(getSelectedItem());
				// Only a full-size item toggles scaling here.
				if (item.isFullSize()) {
					item.toggleScaling();
					refreshCommands();
				}
			} else if (command.id != -1 && command.id != -128) {
				// Any other command opens the host screen of its id; ids -1 and -128 open nothing.
				host.showScreen((byte) command.id);
			}
			requestRepaint(30);
		}
	}

	/**
	 * Opens host screen 1.
	 */
	public final void goBack() {
		host.showScreen((byte) 1);
	}


	/*
	 * Moves the view mode of the item by step places through the host's view modes.
	 */
	private void stepTab(TileMap item, int step) {
		// A null item falls back to the selected item.
		if (item == null) {
			item = getSelectedItem();
		}
		int next = 0;
		int count = host.viewModes.length;
		// Modes are valid only up to tabs.size() - 1; the largest usable mode is one less
		// than this.
		int max = item.tabs.size();
		// Finds selectedTab in viewModes and takes the entry step places further, wrapping around.
		// Example: viewModes {0,1,2}, selectedTab 2 and step 1 give viewModes[0].
		for (int i = 0; i < count; i++) {
			if (host.viewModes[i] != item.selectedTab) {
				continue;
			}
			next = host.viewModes[(i + step + count) % count];
			// The step is wrapped modulo the number of view modes, so a step of 1 from the last
			// mode lands on the first. When the mode found is beyond the last tab, the
			// fallback index i - step * (max - 1) is used instead; it is not range checked against
			// the view mode array.
			if (next > max - 1) {
				next = host.viewModes[i - step * (max - 1)];
			}
			break;
		}
		// If selectedTab is not in viewModes, next stays 0 and tab 0 is selected.
		selectTab(item, next);
		requestRepaint(30);
	}

	/**
	 * Sets the tab, asks the host to load the new view's slide list if it has one, and recomputes
	 * the soft keys.
	 */
	public final void selectTab(TileMap item, int tab) {
		setSelectedTab(item, tab);
		// Resolves after the change, so the newly selected view is the one loaded.
		openSlide(resolveItem(getSelectedItem()));
		refreshCommands();
	}

	/*
	 * Sets the view mode and keeps the fill mode within four places before it.
	 */
	public final void setSelectedTab(TileMap item, int tab) {
		// A mode past the last tab is ignored, leaving the item unchanged.
		if (item == null || tab > item.tabs.size() - 1) {
			return;
		}
		// Stored as a byte.
		item.selectedTab = (byte) tab;
		byte fillMode;
		// Only a non-negative fill mode on an item with several tabs and more than five of
		// them is adjusted; otherwise only the view mode changes.
		if ((fillMode = item.fillMode) >= 0 && item.hasMultipleTabs() && item.tabs.size() > 5) {
			int count = host.viewModes.length;
			int fillIdx = -1;
			int tabIdx = -1;
			// Looks up where the new tab and the fill mode sit in viewModes.
			for (int j = 0; j < count; j++) {
				if (host.viewModes[j] == tab) {
					tabIdx = j;
				} else if (host.viewModes[j] == fillMode) {
					fillIdx = j;
				}
				if (fillIdx != -1 && tabIdx != -1) {
					break;
				}
			}
			// fillMode marks the first of the five page-bar slots, since slot taps and layer-1
			// popups count from it. A tab before it becomes the new fill mode; a tab more than
			// four past it pulls fillMode to four before the tab. Example: fillIdx 0 and tabIdx 6
			// give viewModes[2].
			if (tabIdx < fillIdx) {
				item.fillMode = host.viewModes[tabIdx];
			} else if (tabIdx - 4 > fillIdx) {
				item.fillMode = host.viewModes[tabIdx - 4];
			}
		}
	}


	/**
	 * Asks the host to load the first extraList entry, with the prefix built below, for the given
	 * item or the resolved view when null. Nothing happens when there are no entries.
	 */
	public final void openSlide(TileMap source) {
		TileMap item;
		if ((item = source == null ? resolveItem(getSelectedItem()) : source).extraList == null
						|| item.extraList.size() == 0) {
			return;
		}
		host.load(this, new StringBuffer().append("t:slp:").append((String) item.extraList.elementAt(0)).toString(), null,
						0, item);
	}


	/*
	 * Remembers the action and asks for confirmation; returns true when the dialog was opened.
	 */
	public final boolean beginAction(byte action, byte arg, Object data) {
		boolean started = false;
		// A new action is stored only when no confirmation is in progress; the decline action is
		// cleared at the same time.
		if (confirmState == 0) {
			confirmAction = action;
			confirmArg = arg;
			confirmData = data;
			declineAction = -1;
			declineArg = -1;
			declineData = null;
		}
		int level = 0;
		// Action -110 opens its message box at level -110; every other action uses level 0.
		if (action == -110) {
			level = -110;
		}
		// From state 0 it opens the box with confirm and cancel (command set 0) and moves to state
		// 1. State 2 returns to 0 without a box. State 1 returns false and leaves the open box
		// alone.
		if (confirmState == 0) {
			started = true;
			confirmState = 1;
			showMessageBox(buildLabels(action, arg), 0, level);
		} else if (confirmState == 2) {
			confirmState = 0;
		}
		return started;
	}


	/**
	 * Maps an action, and for -120 its argument, to message strings. -110 and unmatched -120
	 * arguments give null.
	 */
	private final String[] buildLabels(int action, int arg) {
		String[] labels = null;

		switch (action) {
		case 60:
			labels = new String[] { WebClient.dialogMessages[18] };
			break;

		case 49:
			labels = new String[] { WebClient.dialogMessages[73] };
			break;

		case 52:
			labels = new String[] { WebClient.dialogMessages[94] };
			break;

		// -110 leaves the labels null.
		case -110:
			break;

		case -122:
			labels = new String[] { WebClient.fileLabels[39] };
			break;

		case -121:
			labels = new String[] { WebClient.dialogMessages[49] };
			break;

		case -120:

			switch (arg) {

			case 4:
				labels = new String[] { WebClient.bookmarkLabels[28] };
				break;

			case 12:
				labels = new String[] { WebClient.bookmarkLabels[25] };

				break;

			case 34:
			case 33:
				labels = new String[] { WebClient.bookmarkLabels[32] };
				break;

			}
			break;

		case -127: {
			// A second label is added when less than 5120 bytes are free on the first root (the
			// phone's memory)
			boolean lowSpace = true;
			try {
				// Free space on the first storage root decides whether the second label is added.
				lowSpace = Storage.freeSpace(Storage.roots[0]) < 5120;
			} catch (Exception e) {
			}
			// The array holds two labels when space is low; if the free space query throws, lowSpace
			// stays true and the second label is shown.
			labels = new String[lowSpace ? 2 : 1];
			// The first label depends on whether the host page's session is active.
			if (host.page != null && ((Session) host.page.session).isActive()) {
				labels[0] = WebClient.fileLabels[40];
			} else {
				labels[0] = WebClient.dialogMessages[30];
			}
			if (lowSpace) {
				labels[1] = WebClient.dialogMessages[13];
			}
			break;
		}

		default:
			labels = new String[] { WebClient.dialogMessages[49] };
			break;
		}
		return labels;
	}


	/**
	 * Shows a fixed message with the cancel-only command set at level 1.
	 */
	public final void showInfo() {
		String[] mesg = { WebClient.omaDownloadLabels[10] };
		showMessageBox(mesg, 1, 1);
	}


	/**
	 * Shows the given lines with the cancel-only command set at level 1.
	 */
	public final void showMessage(String[] mesg) {
		showMessageBox(mesg, 1, 1);
	}


	/*
	 * Builds a message item and shows it as popup with the given command set.
	 */
	public final void showMessageBox(String[] mesg, int commandSet, int level) {
		// While a popup is shown, new messages are dropped, not queued.
		if (popupState == 1) {
			return;
		}
		TileMap item = new TileMap();
		// The host fills the new item's content before it is sized.
		host.fillMessage(item, mesg, level);
		// The previous popup item is reset before being replaced.
		if (popupItem != null) {
			popupItem.reset(false);
			popupItem = null;
		}
		showPopup(item, commandSet);
	}


	public final void showPopup(TileMap item, int commandSet) {
		// layerSize 1023 marks a board-level layer, which alignItem and applyScroll measure
		// against the screen rather than the item's own visible size.
		item.layerSize = 1023;
		popupItem = item;
		popupState = 1;
		// Height is the content height clamped between a quarter of the screen and maxPopupHeight.
		// Example: a 320-pixel screen and 50 pixels of content give 80.
		int height = Board.maxPopupHeight;
		if (item.contentHeight < Board.maxPopupHeight) {
			height = item.contentHeight;
			if (item.contentHeight < Board.screenHeight >> 2) {
				height = Board.screenHeight >> 2;
			}
			if (height > Board.maxPopupHeight) {
				height = Board.maxPopupHeight;
			}
		}
		// contentTop + (contentBottom - contentTop) equals contentBottom.
		item.setBounds(0, Board.contentTop + (Board.contentBottom - Board.contentTop), Board.contentWidth, height);
		// Picks the commands of the popup
		switch (commandSet) {
		// Set 0 is confirm and cancel, 1 cancel only, 2 confirm and decline, 3 close only. Any
		// other value keeps the previous commands.
		case 0:
			popupLeftCommand = host.confirmCommand;
			popupRightCommand = host.cancelCommand;
			break;
		case 1:
			popupLeftCommand = null;
			popupRightCommand = host.cancelCommand;
			break;
		case 2:
			popupLeftCommand = host.confirmCommand;
			popupRightCommand = host.declineCommand;
			break;
		case 3:
			popupLeftCommand = host.closeCommand;
			popupRightCommand = null;
			break;
		}
	}


	private final boolean canAct(boolean unresolved) {
		// unresolved true tests the selected item itself; false tests its current tab view.
		TileMap target = unresolved ? getSelectedItem() : resolveItem(getSelectedItem());
		// Actions are blocked outside the main window, during capture, while the item is enabled
		// or while a popup is open; a null item here throws.
		return !(windowType > 0 || isCapturing() || target.isEnabled() || popupState == 1);
	}


	/**
	 * Main window only: a resolved view without flags bit 2 is activated through its Widget owner,
	 * or shown with a popup.
	 */
	public final void activateSelected() {
		TileMap item = resolveItem(getSelectedItem());
		if (windowType == 0 && item != null && !AppBootstrap.hasFlag(item.flags, 2)) {
			if (item.owner instanceof Widget) {
				((Widget) item.owner).activate();
			} else {
				// Goes through showAt with layer 2.
				showItem(item, (PopupMenu) null);
			}
			requestRepaint(30);
		}
	}


	/**
	 * Opens a popup for the item at the default spot, using layer 2.
	 */
	public final void showItem(TileMap item, PopupMenu view) {
		showAt(item, view, -1, -1, 2);
	}


	/*
	 * Shows a popup at the given place; layer 0 places it over the tabs,
	 * layer 1 over the view modes, else over the selected item.
	 */
	public final void showAt(TileMap item, PopupMenu pane, int x, int y, int layer) {
		// Any open popup is dismissed first. contextPopup keeps that popup, so it is reused when
		// no branch below picks another.
		if (contextPopup != null) {
			contextPopup.dismiss();
		}
		// For layer 2, visible decides whether the popup points at the focused element.
		boolean visible = item == null ? false : checkOverlap(item, -1, -1);

		if ((x == -1) && (y == -1)) {
			// The default spot centres a minimum-width menu and sits a quarter of the way down the
			// screen.
			x = Board.screenWidth - PopupMenu.minMenuWidth >> 1;
			y = Board.screenHeight >> 2;
		}
		if (layer == 0) {
			// Layer 0 points at the active tab in the toolbar.
			int count = host.tabs.size();
			int step = 10;
			if (count == 2) {
				// Two tabs split the toolbar in half; otherwise the spacing is 10 * (width - 2) /
				// (count * 10 + 3). Example: a 240-pixel toolbar with 4 tabs gives 2380 / 43 = 55.
				step = (Board.toolbarWidth - 2) / 2;
			} else {
				step = 10 * (Board.toolbarWidth - 2) / (count * step + 3);
			}
			x = 1 + host.activeTab * step;
			// Centres the tab row in the spare width. Continuing the example: 238 - 165 = 73, so
			// 36 is added.
			x += ((Board.toolbarWidth - 2 - step * (count - 1)) > 0)
							? (Board.toolbarWidth - 2 - step * (count - 1)) >> 1
							: 0;
			y = Board.titleHeight / 2;
			if (host.tabPopup != null) {
				contextPopup = host.tabPopup;
			}
		} else if (layer == 1) {
			// Layer 1 points at the selected mode's slot in the page bar, counting slots from
			// fillMode.
			int step = (Board.toolbarWidth - 24) / 5;
			int count = -1;
			// count ends as the number of modes from fillMode up to selectedTab, or -1 when
			// fillMode does not come before it.
			for (int j = 0; j < host.viewModes.length; j++) {
				if (host.viewModes[j] == item.fillMode) {
					count = 0;
				}
				if (host.viewModes[j] == item.selectedTab) {
					break;
				}
				if (count >= 0) {
					count++;
				}
			}
			int span = step + Board.toolbarWidth % 5;
			// Adds span/2 twice to the slot start, about one span in all.
			x = 0 + count * step + (span / 2) + ((span > 0) ? span >> 1 : 0);
			y = Board.viewTop + Board.titleHeight / 2 + 3;
			if (host.zoomPopup != null) {
				contextPopup = host.zoomPopup;
			}
		} else if (visible) {
			// Layer 2 with a visible focus points at the middle of the focused element, in screen
			// coordinates.
			short index = item.focusedElement;
			short left = item.elementX[index];
			int top = item.elementY[index];
			short width = item.elementWidth[index];

			x = Math.abs(left) + (width > 0 ? width >> 1 : 0);
			// Negative coordinates mark a multi-line element, so their magnitudes are used.
			y = Math.abs(top) - item.scrollY + Board.viewTop;

			byte kind, flags;
			// The popup kind follows the element: editable, choice, link, or the default popup.
			if (AppBootstrap.isEditableKind((kind = item.kinds[index]), (flags = item.subKinds[index]))) {
				contextPopup = host.inputPopup;
			} else if (AppBootstrap.isSelectKind(kind, flags)) {
				contextPopup = host.choicePopup;
			} else if (AppBootstrap.isLink(kind)) {
				contextPopup = host.linkPopup;
			} else {
				contextPopup = host.defaultPopup;
			}
		}
		// An explicit pane overrides every choice above.
		if (pane != null) {
			contextPopup = pane;
		}
		// Falls back to the default popup, so contextPopup is never null when shown.
		if (contextPopup == null) {
			contextPopup = host.defaultPopup;
		}
		contextPopup.startX = x;
		contextPopup.startY = y;
		contextPopup.show(this);
	}


	/*
	 * Tells whether the element at index, with the lines it continues on,
	 * is visible enough in the view starting at viewTop.
	 */
	public final boolean checkOverlap(TileMap item, int index, int viewTop) {
		// -1 stands for the focused element.
		if (index == -1) {
			index = item.focusedElement;
		}
		boolean visible = false;
		// Indexes outside 0..count give false before any array is read.
		if (index < 0 || index > item.count) {
			return visible;
		}

		// -1 stands for the current scrollY.
		if (viewTop == -1) {
			viewTop = item.scrollY;
		}
		int viewBottom = viewTop + item.visibleHeight;
		// Line height comes from the item's font, or the host default when that font is missing.
		int lineHeight = AppBootstrap.fontHeight(AppBootstrap.getFont(item.font) != null ? item.font : host.defaultFont);

		// Walks back to the first element of a continued run, so a multi-part element is tested
		// from its start.
		while (AppBootstrap.isContinuation(item, index, index - 1)) {
			index--;
		}
		int[] overlap = new int[4];
		do {
			int top = Math.abs(item.elementY[index]);
			int height = 0;
			// A negative height stores the last line's top as a magnitude, so one line is added. A
			// positive height is relative, made absolute here and relative again below.
			if (item.elementHeight[index] < 0) {
				height = Math.abs(item.elementHeight[index]) + lineHeight;
			} else {
				height = top + item.elementHeight[index];
			}
			height -= top;

			// Both rectangles get the same x and width (10, 10), so only the vertical spans
			// decide.
			if (AppBootstrap.intersect(10, viewTop, 10, (viewBottom - viewTop), 10, top, 10, height, overlap)) {
				visible = (overlap[3] >= Math.min(Math.min(lineHeight, height), (height * 3 / 4)));
			}
		} while (AppBootstrap.isContinuation(item, index++, index) && !visible);

		return visible;
	}


	/*
	 * Runs the action of the selected element of the item.
	 */
	private void handleAction(TileMap item, int action) {
		short index = item.focusedElement;
		// On a scaled map, the select key (53) or a rescale state first brings the view back into
		// the overview window, or toggles scaling when it is already inside.
		if ((item.needsScaling() && action == 53) || item.needsRescale()) {
			if (item.needsRescale() && item.scrollY < item.overviewY) {
				item.targetScrollY = item.overviewY + item.toViewLength(item.visibleHeight >>> 4);
			} else if (item.needsRescale()
							&& item.scrollY + item.visibleHeight > item.overviewY + item.toUnitLength(item.visibleHeight)) {
				item.targetScrollY = item.toViewY(item.visibleHeight - (item.visibleHeight >>> 4) - item.scaleSpan(item.visibleHeight));
			} else {
				item.toggleScaling();
				refreshCommands();
			}
			repaintIfCurrent();
			return;
		} else if (!checkOverlap(item, -1, -1)) {
			// An element that is not visible enough is not acted on.
			return;
		}
		byte kind = item.kinds[index];
		byte subKind = item.subKinds[index];

		switch (kind) {
		// Kind -124 asks the host to show details for the whole item.
		case -124:
			host.showDetails(item);
			break;

		// Kind 4 reads its fields: url text, a data byte, a second text passed to the load, and a
		// format value.
		case 4: {
			Object[] fields = getCurrentFields(item);
			String url = (String) fields[0];
			byte data = (Byte) fields[1];
			int format = (Integer) fields[3];
			if (subKind == 0) {
				// Subkind 0 rewrites the colour of the link's run to a value that drawTextItem
				// leaves unmapped.
				updateItemValue(item, item.focusedElement, 13639824);
			}
			// A format other than -1 submits the form with the data byte instead of loading the
			// url.
			if (format != -1) {
				host.submitForm(null, item, data);
				break;
			}
			// Urls that Url.isNotImageTag rejects open screen 102 instead.
			if (url != null && !Url.isNotImageTag(url)) {
				host.showScreen((byte) 102);
				break;
			}
			host.load(this, url, null, data, fields[2]);
			break;
		}

		// Kind 12 is a form control; its subKind picks the behaviour.
		case 12:
			switch (subKind) {
			case -121:
				host.resetForm(item);
				break;

			case -120: {
				short row = item.rows[item.focusedElement];
				Record control = (Record) item.records.elementAt(row);
				try {
					String key;
					// The control's header decodes to a key. Two values open host screens 2 and 5;
					// anything else, or a decode error, does nothing.
					if ((key = AppBootstrap.decodeString(control.header)).equals("ext:uip")) {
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
				short row = item.rows[item.focusedElement];
				Record record;
				// Auto-submit text fields submit at once instead of opening an editor.
				if ((record = (Record) item.records.elementAt(row)).autoSubmit) {
					host.submitForm(null, item, AppBootstrap.getFormId(item));
					break;
				}
				String name = null;
				try {
					name = AppBootstrap.decodeString(record.header);
				} catch (Exception e) {
				}
				String title = record.title;
				if (title == null) {
					title = "";
				}
				// The length limit is the big-endian 16-bit value in params bytes 2 and 3; zero
				// falls back to 100 characters.
				int limit = ((record.params[2] & 0xff) << 8) | (record.params[3] & 0xff);
				if (limit <= 0) {
					limit = 100;
				}
				// The limit is also capped by the host's maximum input length.
				limit = Math.min(limit, host.maxInputLength);
				// Text longer than the limit is cut before the editor opens.
				if (title.length() > limit) {
					title = title.substring(0, limit);
				}

				int flags = 0;
				if ("ext:num".equals(name)) {
					flags = TextField.PHONENUMBER;
				}
				// Constraint bits stored at params offset 4 are OR-ed into the flags.
				flags |= AppBootstrap.readInt(record.params, 4);
				if (item.subKinds[item.focusedElement] == 1) {
					flags |= TextField.PASSWORD;
				}
				flags |= record.uneditable ? TextField.UNEDITABLE : 0;

				int len = Math.min(limit, host.maxInputLength);

				TextBox box = null;
				try {
					// In MIDP, the TextBox constructor throws IllegalArgumentException when the
					// initial text breaks its constraints.
					box = new TextBox(WebClient.dialogMessages[101], title, len, flags);
				} catch (IllegalArgumentException e) {
					// Numeric input: keep only the digits of the text
					if ((flags & 2) != 0) {
						// Bit 2 is set by the NUMERIC, PHONENUMBER and DECIMAL constraints. The
						// text is stripped to digits and the box is built again.
						StringBuffer buffer = new StringBuffer(title);
						for (int pos = 0; pos < buffer.length(); pos++) {
							if (buffer.charAt(pos) < '0' || buffer.charAt(pos) > '9') {
								buffer.deleteCharAt(pos);
								// Steps back after a deletion so that the character that moved
								// into this position is checked too.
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
				// The host receives this box's commands.
				box.setCommandListener(host);
				host.display.setCurrent(box);
				break;
			}

			case 2: {
				short row = item.rows[item.focusedElement];
				Record rec;
				if ((rec = (Record) item.records.elementAt(row)) == null || rec.disabled) {
					break;
				}
				// Checkboxes toggle; disabled or missing records are left alone.
				rec.checked = !rec.checked;
				if (rec.autoSubmit) {
					host.submitForm(null, item, AppBootstrap.getFormId(item));
				}
				repaintIfCurrent();
				break;
			}

			case 3:
				// Radio buttons turn on and turn off their group, see activateItem.
				activateItem(item);
				break;

			case 4:
			case 5:
			case 8:
			case 9: {
				short row = item.rows[item.focusedElement];
				if (!((Record) item.records.elementAt(row)).disabled) {
					byte sub;
					// Subkinds 4, 8 and 9 submit the form; subkind 5 restores the stored defaults.
					if ((sub = item.subKinds[item.focusedElement]) == 4 || sub == 28 || sub == 9 || sub == 8) {
						host.submitForm(null, item, AppBootstrap.getFormId(item));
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
				switch (subKind) {
				case 6: {
					short row = item.rows[index];
					Record model = (Record) item.records.elementAt(row);
					host.openRecord(model);
					break;
				}
				case 61:
					host.showSettings();
					break;
				case 62:
					// a camera capture, which the host has no camera for
					break;
				default:
					break;
				}
				break;

			case 14: {
				short row = item.rows[item.focusedElement];
				Record model = (Record) item.records.elementAt(row);
				host.openRecord(model);
				break;
			}

			case 30:
				// Subkind 30 saves the resolved view with action 99, like the save command.
				host.perform((byte) 99, (byte) -128, resolveItem(getSelectedItem()));
				break;

			case 31: {
				short row = item.rows[item.focusedElement];
				// Subkind 31 flips the Boolean at index 1 of the record's first entry, which
				// drawCheckableItem shows as the check mark.
				Object[] values = (Object[]) ((Record) item.records.elementAt(row)).items.elementAt(0);
				values[1] = new Boolean(!((Boolean) values[1]).booleanValue());
				repaintIfCurrent();
				break;
			}

			default:
				break;
			}
			break;

		case 13:
			// Kind 13 replays its stored expand, collapse and select records.
			applyOperations(item);
			break;

		case 44: {
			// Kind 44 toggles a section open or closed after cancelling the host's pending work.
			host.cancelPending();

			short row = item.rows[item.focusedElement];
			Bookmark section = (Bookmark) item.children.elementAt(row);
			// Sections of kind 0 stay as they are while capturing.
			if (section.kind == 0 && isCapturing()) {
				break;
			}
			section.state = section.state == 0 ? 1 : 0;
			// Lays the item out again from the toggled element on
			short savedMargin = item.relayoutStart;
			// relayoutStart points at the toggled element for this layout pass and is put back
			// afterwards. Layout failures are ignored.
			item.relayoutStart = item.focusedElement;
			try {
				Layout layout = Layout.createEngine(item, false);
				layout.renderAndClearPending();
				layout.updateScroll();
			} catch (Exception e) {
			}
			int visibleHeight = item.visibleHeight;
			item.relayoutStart = savedMargin;
			item.mode |= 2;
			// Scrolls the toggled element to 2 pixels below the top of the view.
			item.targetScrollY = item.elementY[item.focusedElement] - 2;
			// The new scroll offset is kept within 0 and the content height less the visible height.
			if (item.targetScrollY + visibleHeight > item.contentHeight) {
				item.targetScrollY = item.contentHeight - visibleHeight;
			}
			if (item.targetScrollY < 0) {
				item.targetScrollY = 0;
			}
			repaintIfCurrent();
			break;
		}

		case 45: {
			// Kind 45's data holds an offset into auxBytes where a 2-byte length and the text
			// follow; the host shows the decoded text.
			int dataOffset = item.dataOffsets[index];
			if (item.kinds[index] == 45) {
				try {
					item.flushCache();
					int valueStart = AppBootstrap.readInt(item.dataBytes, dataOffset);
					int keyLength = AppBootstrap.bytesToInt(item.auxBytes, valueStart);
					valueStart += 2;
					StringBuffer buf = new StringBuffer(512);
					AppBootstrap.decodeText(item.auxBytes, valueStart, keyLength, buf);
					host.showText(buf.toString());
				} catch (Exception e) {
				}
			}
			break;
		}

		default:
			break;
		}
	}

    /**
     * Mode selectors for collectText and getItemText: DOMAINSTRING keeps input elements, VISIBLE
     * keeps text kinds, TOEND keeps text-bearing kinds.
     */
    final static int DOMAINSTRING = 0;
    final static int VISIBLE = 1;
    final static int TOEND = 2;
    /**
     * Replays the event records stored after the selected item's data, then scrolls so that the
     * selected item sits near the top of the view. Layout: a 2-byte eventsLength at data offset +
     * 4, then records of [type byte][length byte][payload]. The loop bound is eventsLength added to
     * the offset, so it is read as a byte length of the record area, not as a number of records.
     */
    private void applyOperations(TileMap item) {
        int offset = item.dataOffsets[item.focusedElement];
        offset += 4;
        int eventsLength = AppBootstrap.bytesToInt(item.dataBytes, offset);
        offset += 2;
        int endoffset = offset + eventsLength;
        while (offset < endoffset) {
            int eventType = item.dataBytes[offset++];
            // The payload length is an unsigned byte, 0 to 255.
            int datalen =   item.dataBytes[offset++] & 0xFF;
            switch (eventType) {
                case 101: {
                    // expand: restore the saved sizes of the children
                    int i = item.findMapping(AppBootstrap.bytesToInt(item.dataBytes, offset));
                    // The record's first two bytes name an element through findMapping. Clearing
                    // its data bit 1 marks it expanded.
                    int doffset = item.dataOffsets[i];
                    item.dataBytes[doffset] = (byte) AppBootstrap.clearFlag(item.dataBytes[doffset], 1);
                    // The child sizes are restored before h is read, so the shift uses the
                    // parent's current elementHeight value.
                    for (int j = i + 1; j < item.rows[i]; j++) {
                        item.elementWidth[j] = item.widths[j];
                        item.elementHeight[j] = item.heights[j];
                    }
                    int h = item.elementHeight[i];
                    // Every element from the row end onward moves down by the parent's height.
                    for (int j = item.rows[i]; j < item.count; j++) item.elementY[j] += h;
                    item.contentHeight += h;
                    break;
                }
                case 102: {
                    // select
                    int i;
                    // Only a found, selectable element takes focus, and it also becomes the
                    // previous focus.
                    if ((i = item.findMapping(AppBootstrap.bytesToInt(item.dataBytes, offset))) >= 0) {
                        if (AppBootstrap.isSelectable(item.kinds[i], item.subKinds[i])) {
                            item.prevIndex = item.focusedElement = (short) i;
                        }
                    }
                    break;
                }
                case 104: {
                    // collapse: hide the children
                    int i = item.findMapping(AppBootstrap.bytesToInt(item.dataBytes, offset));
                    int doffset = item.dataOffsets[i];
                    // Setting data bit 1 marks the parent collapsed. Its children get zero size,
                    // so hit tests and drawing skip them.
                    item.dataBytes[doffset] |= 1;
                    for (int j = i + 1; j < item.rows[i]; j++) {
                        item.elementWidth[j] = 0;
                        item.elementHeight[j] = 0;
                    }
                    // The shift is negative here, the mirror of case 101. For example, a parent
                    // height of 30 moves every following row up by 30 and shrinks contentHeight by
                    // 30.
                    int h = -item.elementHeight[i];
                    for (int j = item.rows[i]; j < item.count; j++) item.elementY[j] += h;
                    item.contentHeight += h;
                    break;
                }
            }
            // Records are skipped by their declared length whatever the type used, so unknown
            // types are passed over.
            offset += datalen;
        }
        int selectedTop = item.elementY[item.focusedElement];
        int h = item.visibleHeight;
        // Puts the selected item 2 pixels below the top edge, then clamps. With contentHeight 500,
        // visibleHeight 200 and selectedTop 450, the offset is first 448, then clamped to 300. Content shorter
        // than the visible height ends at 0.
        item.targetScrollY = selectedTop - 2;
        int maxscroll = item.contentHeight - h;
        if (item.targetScrollY + h > item.contentHeight) item.targetScrollY = maxscroll;
        if (item.targetScrollY < 0) item.targetScrollY = 0;
        repaintIfCurrent();
    }
    /**
     * Resets every entry that shares the form id of the selected item's row, from index formId
     * to the end of the list. Each copies its saved bytes back over the current selection, takes its
     * checked flag back from defaultChecked, and rebuilds its title from the icon. An entry whose copy
     * throws is skipped, and the others are still reset.
     */
    private static void restoreState(TileMap tileMap) {
        int tile = tileMap.rows[tileMap.focusedElement];
        // The form id is kept in the record's width field.
        int formId = ((Record) tileMap.records.elementAt(tile)).width;
        int count = tileMap.records.size();
        for (int i = formId; i < count; ++i) {
            Record vectorEntry;
            if ((vectorEntry = (Record) tileMap.records.elementAt(i)).width == formId) {
                try {
                    byte[] backupData = vectorEntry.defaultSelection;
                    byte[] data = vectorEntry.selection;
                    // Copies data.length bytes, so the backup must be at least that long;
                    // otherwise the copy throws and this entry is skipped.
                    if (backupData != null && data != null) System.arraycopy(backupData, 0, data, 0, data.length);
                    vectorEntry.checked = vectorEntry.defaultChecked;
                    vectorEntry.title = AppBootstrap.decodeString(vectorEntry.icon);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Searches forward for an input element whose text contains query, then focuses it and scrolls
     * to it. The search starts after the focus when the focus is in the visible range, else at the
     * first visible element.
     */
    public final void findNext(String query) {

        TileMap map = resolveItem(getSelectedItem());
        short[] range = visibleRange(map);
        int startIndex;
        if (map.focusedElement != -1 && map.focusedElement <= range[3] && map.focusedElement >= range[2]) {
            startIndex = map.focusedElement + 1;
        } else {
            startIndex = range[2];
        }

        // A start past the last element ends without searching; the search does not wrap.
        if (startIndex >= map.count || startIndex < 0) return;
        for (int i = startIndex; i < map.count; i++) {
            String text;
            // DOMAINSTRING makes getItemText return text only for input elements.
            if ((text = getItemText(map,i, DOMAINSTRING)) != null && text.indexOf(query) != -1) {
                map.focusedElement = (short) i;
                map.prevIndex = map.focusedElement;
                // scrollVertical puts the element's top at the top of the view, clamped by
                // applyScroll.
                scrollVertical(map, Math.abs(map.elementY[i]));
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
     * Builds text from one of three spans: the focused element's run, the visible element range,
     * or everything from index 0.
     */
    private final String collectText(TileMap tileMap, int mode) {
        int textMode = mode;
        if (tileMap == null) tileMap = resolveItem(getSelectedItem());
        // VISIBLE is turned into TOEND for the per-element filter, so visible mode collects every
        // text-bearing kind.
        textMode = textMode == DOMAINSTRING ? DOMAINSTRING : TOEND;
        final StringBuffer buffer = new StringBuffer();
        int startIndex = 0, endIndex = 0;
        if (mode == DOMAINSTRING) {
            startIndex = tileMap.focusedElement;
            endIndex = startIndex;
            if (AppBootstrap.isTextFlow(tileMap)) {
                // The focused element's run extends both ways through continuation links, stopping
                // at the list ends.
                while (AppBootstrap.isContinuation(tileMap, startIndex, startIndex - 1)) {
                    startIndex--;
                    if (startIndex < 0) break;
                }
                while (AppBootstrap.isContinuation(tileMap, endIndex, endIndex + 1)) {
                    endIndex++;
                    if (endIndex >= tileMap.count) break;
                }
            }
        } else if (mode == VISIBLE) {
            short[] visibleRange = visibleRange(tileMap);
            startIndex = visibleRange[2];
            endIndex = visibleRange[3];
        } else if (mode == TOEND) {
            // TOEND starts at 0 and runs through count, one past the last index; getItemText
            // returns null for that last index.
            endIndex = tileMap.count;
        }

        try {
            for (int i = startIndex; i <= endIndex; ++i) {
                String itemText;
                // In visible mode on a text-flow map, only positive-sized elements that overlap
                // the viewport count.
                if ((!AppBootstrap.isTextFlow(tileMap) || mode != VISIBLE || tileMap.elementWidth[i] > 0
                            && tileMap.elementHeight[i] > 0 && AppBootstrap.rectsOverlap(
                                    tileMap.scrollX,
                                    tileMap.scrollY,
                                    tileMap.visibleWidth,
                                    tileMap.visibleHeight,
                                    tileMap.elementX[i],
                                    tileMap.elementY[i],
                                    tileMap.elementWidth[i],
                                    tileMap.elementHeight[i])) && (itemText =
                                    getItemText(tileMap,i, textMode)) != null) {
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
     * Reads an element's text run: a 4-byte index at data offset 12 (16 for inputs) selects a char
     * array in textRuns.
     */
    private String getItemText(TileMap tileMap, int index, int mode) {
        TileMap map = tileMap == null ? resolveItem(getSelectedItem()) : tileMap;
        int dataStart;
        if (map == null || index == -1 || index >= map.count) {
            return null;
        }
        byte type = map.kinds[index];
        byte subtype = map.subKinds[index];
        // Each mode filters by kind before any data is read.
        if (mode == DOMAINSTRING && !AppBootstrap.isInput(type, subtype)) return null;
        if (mode == VISIBLE && !AppBootstrap.isText(type)) return null;
        if (mode == TOEND && !AppBootstrap.isTextKind(type, subtype)) return null;
        dataStart = map.dataOffsets[index];

        try {
            if (AppBootstrap.isInput(type, subtype)) dataStart += 4;
            dataStart += 12;
            int noteIndex = AppBootstrap.readInt(map.dataBytes, dataStart);
            char[] charArray = (char[]) tileMap.textRuns.elementAt(noteIndex);
            return new String(charArray, 0, charArray.length);
        } catch (Exception e) {
            return null;
        } catch (Throwable e) {
            return null;
        }
    }
    /**
     * Image bytes for an image-bearing element, or null.
     */
    public static byte[] getItemBytes(TileMap tileMap, int index) {
        return (byte[]) getItemValue(tileMap, index,1);
    }
    /**
     * Image name for an image-bearing element, or null.
     */
    public static final String getItemString(TileMap tileMap, int index) {
        return (String) getItemValue(tileMap, index,0);
    }

    /**
     * Only kind 4 with subkind 6, kind 6, and kind 12 with subkind 8 carry an image reference;
     * anything else gives null.
     */
    private static final Object getItemValue(TileMap tileMap, int index, int itemType) {
        int itemOffset;
        if (index == -1) {
            return null;
        }
        if (!(tileMap.kinds[index] == 4 && tileMap.subKinds[index] == 6
                || tileMap.kinds[index] == 6
                || tileMap.kinds[index] == 12 && tileMap.subKinds[index] == 8)) {
            return null;
        }
        int dataOffset = tileMap.dataOffsets[index];
        try {
            // The cache is flushed before dataBytes is read, so the offsets read here match the
            // stored data.
            tileMap.flushCache();
            if (tileMap.kinds[index] == 4) {
                // Links keep their reference 4 bytes further in.
                dataOffset += 4;
            }
            itemOffset = AppBootstrap.readInt(tileMap.dataBytes, dataOffset);
            // The reference indexes imageIndexes to find the bytes and indexes imageNames directly
            // for the name.
            int imageIndex = tileMap.imageIndexes[itemOffset];
            if (itemType == 1) {
                return (byte[]) tileMap.images.elementAt(imageIndex);
            }
            if (itemType != 0) {
                return null;
            }
            return (String) tileMap.imageNames.elementAt(itemOffset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes a link's fields from auxBytes: [0] url text, [1] a byte, [2] a second text, [3] and
     * [4] two signed 16-bit values. Whatever was decoded before an error is still returned.
     */
    public static final Object[] getItemFields(TileMap tileMap, int index) {
        if (index == -1) return null;
        if (tileMap.kinds[index] != 4) return null;
        Object[] fieldArray = new Object[5];
        int dataStart = tileMap.dataOffsets[index];
        try {
            tileMap.flushCache();
            int dataIndex = AppBootstrap.readInt(tileMap.dataBytes, dataStart);
            // The byte field follows 7 bytes into the entry.
            dataIndex += 7;
            byte imageId = tileMap.auxBytes[dataIndex++];
            fieldArray[1] = new Byte(imageId);

            final StringBuffer buffer = new StringBuffer(512);
            // Each text is a 2-byte length followed by its encoded bytes.
            int textLength = AppBootstrap.bytesToInt(tileMap.auxBytes, dataIndex);
            dataIndex += 2;

            AppBootstrap.decodeText(tileMap.auxBytes, dataIndex, textLength, buffer);
            fieldArray[0] = buffer.toString();
            buffer.setLength(0);
            dataIndex += textLength;
            textLength = AppBootstrap.bytesToInt(tileMap.auxBytes, dataIndex);
            dataIndex += 2;

            AppBootstrap.decodeText(tileMap.auxBytes, dataIndex, textLength, buffer);
            fieldArray[2] = buffer.toString();
            buffer.setLength(0);
            dataIndex += textLength;
            int intValue = AppBootstrap.bytesToInt(tileMap.auxBytes, dataIndex);
            dataIndex += 2;

            // The cast to short makes values above 32767 negative; -1 is what handleAction tests
            // for.
            fieldArray[3] = new Integer((short) intValue);
            intValue = AppBootstrap.bytesToInt(tileMap.auxBytes, dataIndex);
            fieldArray[4] = new Integer((short) intValue);

        } catch (Exception e) {}
        return fieldArray;
    }
    /**
     * Writes value into the 4-byte slot at data offset 4 of every element in the input run that
     * contains index.
     */
    public static void updateItemValue(TileMap tileMap, int index,int value) {
        int offset;
        try {
            offset=index;
            // Walks back to the first element of the run.
            while (offset > 0 && AppBootstrap.isContinuation(tileMap, offset, offset - 1)) {
                offset--;
            }
            for (;; offset++) {
                // Stops at the first non-input element or at the end of the run; errors end the
                // loop silently.
                if (offset == -1 || !AppBootstrap.isInput(tileMap.kinds[offset], tileMap.subKinds[offset])) break;

                int dataOffset = tileMap.dataOffsets[offset];
                dataOffset += 4;
                if (tileMap.dataBytes != null) AppBootstrap.putInt(tileMap.dataBytes, dataOffset, value);
                if (!AppBootstrap.isContinuation(tileMap, offset, offset + 1)) break;
            }
        } catch (Exception e) {

        }
    }
    /**
     * Fields of the map's focused element.
     */
    public static Object[] getCurrentFields(TileMap map) {
        return getItemFields(map, map.focusedElement);
    }
    /**
     * Turns on the entry of the selected row. Kind-12/sub-3 entries of the same form with a
     * matching header are turned off, so only one stays on. Disabled, null or already checked
     * entries are left as they are.
     */
    private void activateItem(TileMap tileMap) {
        int row = tileMap.rows[tileMap.focusedElement];
        Record vectorEntry = (Record) tileMap.records.elementAt(row);
        if (vectorEntry == null || vectorEntry.disabled) {
            return;
        }
        if (!vectorEntry.checked) {
            vectorEntry.checked = true;
            int count = tileMap.records.size();
            Record tileEntry;
            // deselect the other radio buttons of the same group
            for (int i = 0; i < count; ++i) {

                // A group member needs type 12, subtype 3, the same form id in width, and equal
                // header bytes.
                if ((tileEntry = (Record) tileMap.records.elementAt(i)).type == 12
                        && tileEntry.subtype == 3 && i != row &&
                                tileEntry.width == vectorEntry.width && AppBootstrap.bytesEqual(vectorEntry.header, tileEntry.header)) {
                    tileEntry.checked = false;
                }
            }
            if (vectorEntry.autoSubmit) {
                // autoSubmit entries submit the map's item data as soon as they change.
                host.submitForm(null,tileMap,AppBootstrap.getFormId(tileMap));
            }
            repaintIfCurrent();
        }
    }
    /**
     * Sets the record title of the focused element in the resolved view; the next paint shows the
     * new title.
     */
    public final void setItemLabel(String label) {
        TileMap map = resolveItem(getSelectedItem());
        int index = map.focusedElement;
        int entryIndex = map.rows[index];
        Record entry = (Record) map.records.elementAt(entryIndex);
        entry.title = label;
    }
    /**
     * Moves the selection one step in direction (1 down, -1 up). When keyState is 1, the
     * nearest selectable item in the next line is picked by horizontal distance. The view scrolls
     * by a quarter of a tile when the target is not reachable yet. Marked maps wrap around at
     * either end. All exceptions end the move silently.
     */
    private void moveCursor(TileMap tileMap, int direction, int keyState) {
        // Returns early only when the map is empty, not selected, and the host has no tabs.
        if(tileMap.count <= 0 &&!tileMap.isSelected() && host.tabs.size()<=0) return;
        int currentPos = tileMap.focusedElement;
        boolean rescan = false;
        boolean wrapped = false;
        int moved = 0;
        int tileHeight = tileMap.visibleHeight;
        boolean multiple = host.tabs.size() > 1;
        TileMap contents = null;
        boolean contentsUnselect = false;
        int lineHeight = AppBootstrap.fontHeight(AppBootstrap.getFont(tileMap.font) == null ? host.defaultFont : tileMap.font);
        if (tileMap.isSelected()) {
            // contentsUnselect is set when the selected item is hidden and has several tabs, so
            // moving up past the first element can hand focus to its page bar (anim 1).
            contentsUnselect = (contents = getSelectedItem()).isHidden() && contents.hasMultipleTabs();
        }
        // scrollUnderFirst is set when moving up with several tabs while at the top, or in
        // page-bar mode, on an unmarked map; running off the top then leaves the content for the
        // host.
        boolean scrollUnderFirst = !tileMap.isMarked() && (tileMap.scrollY == 0 || contents != null && contents.anim == 1)
                                   && multiple && direction == -1;
        try {
            // Pauses 5 ms before every move.
            AppBootstrap.pause(5L);
            if (contentsUnselect) {
                // With nothing focused, the first down press in page-bar mode 0 switches to
                // page-bar mode 1 and stops.
                if (contents.anim == 0 && currentPos == -1 && direction == 1) {
                    contents.anim = 1;
                    return;
                }
                if (!multiple && contents.anim == 1 && currentPos == -1 && direction == -1) {
                    return;
                }
            }
            // With no focus, the scan starts from the first (down) or last (up) element that is
            // not kind 11 or 14. moved is 1 so that this element itself can be taken.
            if (currentPos < 0 && !scrollUnderFirst && (!contentsUnselect || contents.anim != 1 || direction != -1)) {
                moved = 1;
                int i;
                if (direction == 1) {
                    for (i = 0; i < tileMap.count; ++i) {
                        if (tileMap.kinds[i] != 11 && tileMap.kinds[i] != 14) {
                            currentPos = i;
                            break;
                        }
                    }
                } else {
                    for (i = tileMap.count - 1; i >= 0; --i) {
                        if (tileMap.kinds[i] != 11 && tileMap.kinds[i] != 14) {
                            currentPos = i;
                            break;
                        }
                    }
                }
            }
            do {
                scanloop: {
                    if (tileMap.count != 0 && currentPos != -1) {
                        int y = Math.abs(tileMap.elementY[currentPos]);
                        visibleCheck: {
                            int side;
                            // side is -1 when the element's bottom is above the view and 1 when
                            // its top is below; inside the view the jump below is skipped.
                            if ((tileMap.elementY[currentPos] >= 0 ? tileMap.elementY[currentPos] + tileMap.elementHeight[currentPos] : Math.abs(tileMap.elementHeight[currentPos]) + lineHeight) < tileMap.scrollY) {
                                side = -1;
                            } else {
                                if (y <= tileMap.scrollY + tileHeight) {
                                    break visibleCheck;
                                }
                                side = 1;
                            }
                            // the current item is off-screen: jump to a focusable one
                            if (!rescan) {
                                // An off-screen start jumps to the first visible element ahead
                                // (down) or the last one behind (up). Focus is set and the method
                                // returns only when the walk back along a continuation run moved
                                // at least once.
                                moved = 1;
                                if (direction == 1) {
                                    for (int i = 0; i <= tileMap.count - 1; i++) {
                                        if (checkOverlap(tileMap, i, -1) && tileMap.kinds[i] != 11 && tileMap.kinds[i] != 14
                                                && tileMap.elementHeight[i] != 0 && tileMap.elementWidth[i] != 0 && (side != -1 || i > currentPos)) {
                                            currentPos = i;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int i = tileMap.count - 1; i >= 0; i--) {
                                        if (checkOverlap(tileMap, i, -1) && tileMap.kinds[i] != 11 && tileMap.kinds[i] != 14
                                                && tileMap.elementHeight[i] != 0 && tileMap.elementWidth[i] != 0 && (side != 1 || i < currentPos)) {
                                            currentPos = i;
                                            break;
                                        }
                                    }
                                }
                                while (AppBootstrap.isContinuation(tileMap, currentPos, currentPos - direction)) {
                                    currentPos -= direction;
                                    moved = 0;
                                }
                                if (moved == 0 && currentPos != tileMap.focusedElement) {
                                    tileMap.focusedElement = (short) currentPos;
                                    return;
                                }
                            }
                        }
                        int fromY = 0;
                        int fromX = 0;
                        // With keyState 1, the scan remembers the focused element's bottom (down)
                        // or top (up) and its x, to choose the element on the next line that is
                        // closest horizontally.
                        if (tileMap.count != 0 && keyState == 1 && tileMap.focusedElement >= 0) {
                            int start;
                            if ((start = tileMap.elementY[tileMap.focusedElement]) > 0) {
                                fromY = direction == 1 ? start + tileMap.elementHeight[tileMap.focusedElement] : start;
                                fromX = tileMap.elementX[tileMap.focusedElement];
                            } else {
                                fromY = direction == 1 ? Math.abs(tileMap.elementHeight[tileMap.focusedElement]) : Math.abs(start);
                                fromX = Math.abs(tileMap.elementX[tileMap.focusedElement]);
                            }
                        }
                        int best = -1;
                        int bestY = -1;
                        int bestDistance = -1;
                        while (currentPos >= 0 && currentPos <= tileMap.count - 1) {
                            if (tileMap.count != 0) {
                                byte kind = tileMap.kinds[currentPos];
                                byte subKind = tileMap.subKinds[currentPos];
                                int itemX = tileMap.elementX[currentPos];
                                int itemY = tileMap.elementY[currentPos];
                                int itemWidth = tileMap.elementWidth[currentPos];
                                int itemHeight = tileMap.elementHeight[currentPos];
                                // moved++ > 0 skips the starting element unless moved was set to 1
                                // above. Only selectable, nonzero-size elements are candidates.
                                if (moved++ > 0 && AppBootstrap.isSelectable(kind, subKind) && itemWidth != 0 && itemHeight != 0) {
                                    // Plain moves take the first candidate.
                                    if (keyState == 0 || rescan) {
                                        break scanloop;
                                    }
                                    itemX = Math.abs(itemX);
                                    if (direction == 1) {
                                        int top;
                                        if ((top = Math.abs(itemY)) >= fromY) {
                                            // Once candidates from one line have been seen,
                                            // reaching another line ends the search with the best
                                            // so far.
                                            if (top != bestY && bestY != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            int diff;
                                            // Within 5 pixels horizontally counts as aligned and
                                            // is taken at once.
                                            if ((diff = Math.abs(itemX - fromX)) < 5) {
                                                break scanloop;
                                            }
                                            // A candidate no closer than the best ends the search
                                            // with the best.
                                            if (diff >= bestDistance && bestDistance != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            bestDistance = diff;
                                            bestY = top;
                                            best = currentPos;
                                        }
                                    } else {
                                        int bottom;
                                        if ((bottom = itemY > 0 ? itemY + itemHeight : Math.abs(itemHeight)) < fromY) {
                                            if (bottom != bestY && bestY != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            int diff;
                                            if ((diff = Math.abs(itemX - fromX)) < 5) {
                                                break scanloop;
                                            }
                                            if (diff >= bestDistance && bestDistance != -1) {
                                                currentPos = best;
                                                break scanloop;
                                            }
                                            bestDistance = diff;
                                            bestY = bottom;
                                            best = currentPos;
                                        }
                                    }
                                }
                                // Skips the rest of the current continuation run in the move
                                // direction.
                                while (AppBootstrap.isContinuation(tileMap, currentPos, currentPos += direction)) {}
                            }
                        }
                        // Running off the end while a best candidate is tracked takes that
                        // candidate.
                        if (best != -1 && currentPos != best && keyState == 1) {
                            currentPos = best;
                        }
                    }
                }
                rescan = false;
                if (currentPos >= 0 && currentPos <= tileMap.count - 1) {
                    // Landing on an element leaves page-bar mode.
                    if (contentsUnselect) contents.anim = 0;
                } else {
                    // moved past either end of the list
                    if (contentsUnselect) {
                        // Moving up past the first element first scrolls to the top, then hands
                        // focus to the page bar.
                        if (direction == -1) {
                            if (tileMap.focusedElement != -1) {
                                if (tileMap.scrollY != 0) {
                                    tileMap.targetScrollY = 0;
                                    tileMap.scrollY = 0;
                                    return;
                                }
                                contents.anim = 1;
                                tileMap.focusedElement = -1;
                                tileMap.prevIndex = -1;
                                return;
                            }
                            if (multiple && tileMap.focusedElement == -1) {
                                contents.anim = 0;
                            } else if (!multiple && tileMap.focusedElement == -1) {
                                contents.anim = 1;
                            }
                        } else if (contents.anim == 1 && tileMap.count > 0) {
                            contents.anim = 0;
                        }
                    }
                    // With scrollUnderFirst set, focus leaves the content and the host switches to
                    // mode 8; the message popup item is excluded.
                    if (scrollUnderFirst && tileMap != popupItem) {
                        tileMap.prevIndex = -1;
                        tileMap.focusedElement = -1;
                        host.setMode((byte) 8, false);
                        return;
                    }
                    // Unmarked maps scroll a quarter view instead of wrapping.
                    if (!tileMap.isMarked()) {
                        int delta = (tileHeight >> 2) * direction;
                        this.applyScroll(tileMap,0, delta);
                        return;
                    }
                    // Marked maps jump to the farther end, wrap the index modulo count and rescan
                    // once. Example: with count 20, position 20 wraps to 0 and -1 to 19.
                    this.snapToEdge(tileMap);
                    rescan = true;
                    currentPos += tileMap.count;
                    currentPos %= tileMap.count;
                    tileMap.focusedElement = (short) currentPos;
                    wrapped = true;
                }
            } while (rescan);
            // After a wrap, only the selectable test is applied, with no further scrolling.
            if (wrapped) {
                if (AppBootstrap.isSelectable(tileMap.kinds[currentPos], tileMap.subKinds[currentPos])) {
                    tileMap.focusedElement = (short) currentPos;
                }
                return;
            }

            int targetTop = Math.abs(tileMap.elementY[currentPos]);
            // A negative bottom, from a multi-line element, is rebuilt from the last line's top
            // plus one line.
            int targetBottom = tileMap.elementY[currentPos] + tileMap.elementHeight[currentPos];
            if (targetBottom < 0) {
                targetBottom = Math.abs(tileMap.elementHeight[currentPos]) + lineHeight;
            }
            boolean jumped = false;
            // A target lying wholly on the far side of the view is scrolled to directly.
            if (direction == 1 && targetTop < tileMap.scrollY && targetBottom < tileMap.scrollY) {
                scrollVertical(tileMap, targetTop);
                jumped = true;
            }
            if (direction == -1 && targetTop > tileMap.scrollY + tileHeight && targetBottom > tileMap.scrollY + tileHeight) {
                scrollVertical(tileMap, targetTop);
                jumped = true;
            }
            if (!jumped) {
                // If neither edge of the target is inside the view, the view scrolls a quarter and
                // focus stays; the next press continues.
                if ((targetTop < tileMap.scrollY || targetTop >= tileMap.scrollY + tileHeight) && (targetBottom < tileMap.scrollY
                        || targetBottom >= tileMap.scrollY + tileHeight)) {
                    int delta = (tileHeight >> 2) * direction;
                    this.applyScroll(tileMap,0, delta);
                    return;
                }
                // Also scrolls when less than a line of the target shows on the side the move is
                // heading to.
                if (Math.max(targetBottom - lineHeight, targetTop) < tileMap.scrollY && direction == -1 || Math.min(targetBottom, targetTop + lineHeight) > tileMap.scrollY + tileHeight && direction == 1) {
                    int delta = (tileHeight >> 2) * direction;
                    this.applyScroll(tileMap,0, delta);
                    return;
                }

            }
            // Focus changes only to a selectable element.
            if (AppBootstrap.isSelectable(tileMap.kinds[currentPos], tileMap.subKinds[currentPos])) {
                tileMap.focusedElement = (short) currentPos;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Pages the view: keys 1 and 50 go up and 6 and 56 down by a page less one line; 2 and 52 go
     * left and 5 and 54 right by a page less one wide character. At either end it moves focus to
     * the first or last selectable element.
     */
    private void alignItem(int half, int key, TileMap tileMap) {
        int oldOffset = tileMap.targetScrollY;
        int pageHeight;
        int pageWidth;
        // Board-level popups page by the screen height less one line, and half is ignored for
        // them.
        if (tileMap.layerSize == 1023) {
            pageHeight = Board.screenHeight - AppBootstrap.fontHeight(this.host.font);
            pageWidth = Board.screenWidth;
        } else {
            pageHeight = tileMap.visibleHeight;
            pageWidth = tileMap.visibleWidth;
            // With half set to 1 the page is halved; for example a visibleHeight of 120 pages by 60.
            if (half == 1) {
                pageHeight >>= 1;
                pageWidth >>= 1;
            }
        }
        if (key == 1 || key == 6 || key == 50 || key == 56) {
            // Example: page 200, font height 16 and lineSpacing 2 give a step of 200 - 19 = 181.
            int step = (pageHeight - (AppBootstrap.fontHeight(this.host.font) + tileMap.lineSpacing + 1)) * ((key == 1 || key == 50) ? -1 : 1);
            applyScroll(tileMap, 0, step);
        } else if (key == 2 || key == 5 || key == 52 || key == 54) {
            // The width of one fixed wide character is kept as overlap between pages.
            int step = (pageWidth - AppBootstrap.charWidth(this.host.font, '\u56fd')) * ((key == 2 || key == 52) ? -1 : 1);
            applyScroll(tileMap, step, 0);
        }
        // If the previous focus is still visible at the new target, focus returns to it.
        if (tileMap.prevIndex != -1 && tileMap.targetScrollY != -1 && checkOverlap(tileMap, tileMap.prevIndex, tileMap.targetScrollY)) {
            tileMap.focusedElement = tileMap.prevIndex;
        }
        // When the view moved, nothing more is done.
        if (oldOffset != tileMap.targetScrollY) {
            return;
        }
        int visibleHeight = tileMap.layerSize == 1023 ? Board.screenHeight - (Board.bottomY - Board.topY) : tileMap.visibleHeight;
        // When the view did not move and is not at either end (0 or the maximum), nothing more is
        // done.
        if (oldOffset != 0 && oldOffset != tileMap.contentHeight - visibleHeight) {
            return;
        }
        // The view could not move further: jump to the first or last selectable entry.
        if (key == 1) {
            for (int index = 0; index < tileMap.count; index++) {
                // An entry qualifies only when it is selectable and has a nonzero width; if none
                // qualifies the selection is unchanged.
                if (AppBootstrap.isSelectable(tileMap.kinds[index], tileMap.subKinds[index]) && tileMap.elementWidth[index] != 0) {
                    tileMap.focusedElement = (short) index;
                    tileMap.prevIndex = tileMap.focusedElement;
                    return;
                }
            }
            return;
        }
        if (key == 6) {
            for (int index = tileMap.count - 1; index >= 0; index--) {
                if (AppBootstrap.isSelectable(tileMap.kinds[index], tileMap.subKinds[index]) && tileMap.elementWidth[index] != 0) {
                    tileMap.focusedElement = (short) index;
                    tileMap.prevIndex = tileMap.focusedElement;
                    return;
                }
            }
        }
    }

    /**
     * Scrolls to the farther end: past half of the scrollable range goes to the top,
     * otherwise to the bottom.
     */
    private void snapToEdge(TileMap tileMap) {
        if (tileMap.contentHeight <= tileMap.visibleHeight) {
            return;
        }
        int height = tileMap.contentHeight - tileMap.visibleHeight;
        // Example: content 1000 and view 200 give a range of 800, so a scrollY of 400 or more goes
        // to the top.
        boolean pastHalf = tileMap.scrollY >= height >> 1;
        if (pastHalf) {
            scrollVertical(tileMap, 0);
            return;
        }
        // scrollTo with contentHeight puts the end of the content at the bottom of the view.
        scrollTo(tileMap, tileMap.contentHeight);
    }

    /**
     * Scrolls so that position sits at the bottom of the view, with startY added. Example:
     * position 1000, visibleHeight 200 and startY 20 give a top of 820.
     */
    public final void scrollTo(TileMap tileMap, int position) {
        scrollVertical(tileMap, position - tileMap.visibleHeight + tileMap.startY);
    }

    /**
     * Sets the vertical scroll to position; the delta is taken against scrollY and
     * passed on as dy.
     */
    public final void scrollVertical(TileMap tileMap, int position) {
        applyScroll(tileMap, 0, position - tileMap.scrollY);
    }

    private void scrollRow(TileMap tileMap, int dy) {
        applyScroll(tileMap, 0, dy);
    }

    private void scrollColumn(TileMap tileMap, int dx) {
        applyScroll(tileMap, dx, 0);
    }

    /**
     * Moves the scroll targets by dx and dy within the content. Painting later moves scrollX and
     * scrollY toward these targets.
     */
    private void applyScroll(TileMap tileMap, int dx, int dy) {
        // Any explicit scroll cancels a pending restore of the saved position.
        clearPending(tileMap);
        boolean boardLayer = tileMap.layerSize == 1023;
        if (dx != 0) {
            tileMap.targetScrollX += dx;
            int visibleWidth = boardLayer ? Board.screenWidth : tileMap.visibleWidth;
            int maxX = tileMap.contentWidth - visibleWidth;
            // The maximum is applied first and 0 second, so content narrower than the view ends at
            // 0.
            if (tileMap.targetScrollX > maxX) {
                tileMap.targetScrollX = maxX;
            }
            if (tileMap.targetScrollX < 0) {
                tileMap.targetScrollX = 0;
            }
        }
        if (dy != 0) {
            int oldOffset = tileMap.targetScrollY;
            tileMap.targetScrollY += dy;
            // Board-level layers use the screen height minus the bar band as their view height.
            int visibleHeight = boardLayer ? Board.screenHeight - (Board.bottomY - Board.topY) : tileMap.visibleHeight;
            int maxY = tileMap.contentHeight - visibleHeight;
            if (tileMap.targetScrollY > maxY) {
                tileMap.targetScrollY = maxY;
            }
            if (tileMap.targetScrollY < 0) {
                tileMap.targetScrollY = 0;
            }
            int moved = tileMap.targetScrollY - oldOffset;
            // For scaled maps the scaled window follows the view: it moves back by the same
            // distance when the top reaches overviewY, and forward when the bottom passes the window
            // end.
            if (tileMap.needsScaling()) {
                int unitHeight = tileMap.toUnitLength(tileMap.visibleHeight);
                int zero = tileMap.overviewY;
                int bottom = tileMap.targetScrollY + tileMap.visibleHeight;
                int distance = Math.abs(moved);
                int shift = 0;
                if (tileMap.targetScrollY <= zero) {
                    shift = 0 - distance;
                } else if (bottom > zero + unitHeight) {
                    shift = distance;
                }
                // A shift of 0 only clamps the overview window again.
                scrollBy(tileMap, shift);
            }
        }
    }

    /**
     * Returns {first slot, last slot, first line start, last line start} for the rows visible between
     * scrollY and scrollY plus visibleHeight. Any exception leaves the array partly filled or null.
     */
    private final short[] visibleRange(TileMap tileMap) {
        short[] range = null;
        try {
            range = new short[4];
            int count = tileMap.count;
            int from = 0;
            // Without cached line bounds, the whole map is searched.
            int to = tileMap.lineCount;
            int top = tileMap.scrollY;
            int bottom = tileMap.scrollY + tileMap.visibleHeight;
            int first = -1;
            int last = -1;
            // The sign of the scroll since lastScrollY picks a search window. When scrolling down it
            // starts half a screen of rows past firstVisibleLine; when scrolling up it ends half a screen
            // before lastVisibleLine. This limits the slot scan.
            int delta = tileMap.scrollY - tileMap.lastScrollY;
            if (tileMap.firstVisibleLine != -1 && tileMap.lastVisibleLine != -1) {
                int lineHeight = AppBootstrap.fontHeight(this.host.font);
                // rows estimates the lines per screen. Example: view 200 and font height 16 give
                // 200 / 18 = 11.
                int rows = tileMap.visibleHeight / (lineHeight + 2);
                if (delta > 0) {
                    from = tileMap.firstVisibleLine + (rows >> 1);
                    to = tileMap.lastVisibleLine + rows;
                } else if (delta < 0) {
                    from = tileMap.firstVisibleLine - rows;
                    to = tileMap.lastVisibleLine - (rows >> 1);
                } else if (delta == 0) {
                    from = tileMap.firstVisibleLine;
                    to = tileMap.lastVisibleLine;
                }
                if (from < 0) {
                    from = 0;
                }
                if (to > tileMap.lineCount - 1) {
                    to = tileMap.lineCount - 1;
                }
            }
            int slot = from;
            while (true) {
                // Slot 'to' itself is not examined.
                if (slot >= to) {
                    break;
                }
                // lineTops holds ascending slot boundaries, and a slot contains the top edge when
                // its start is at or above top and the next start, if any, is at or below it.
                if (first == -1 && tileMap.lineTops[slot] <= top
                        && (slot == tileMap.lineCount - 1 || tileMap.lineTops[slot + 1] >= top)) {
                    first = slot;
                }
                // The last slot has no following boundary, so it is taken as the last visible slot
                // without reading lineTops past its end.
                if (slot == tileMap.lineCount - 1) {
                    if (last == -1) {
                        last = slot;
                    }
                } else if (last == -1 && tileMap.lineTops[slot] <= bottom && tileMap.lineTops[slot + 1] >= bottom) {
                    last = slot + 1;
                }
                if (first != -1 && last != -1) {
                    break;
                }
                slot++;
            }
            // If nothing matched, the range falls back to the whole map: slot 0 through lineCount -
            // 1.
            range[0] = (short) (first < 0 ? 0 : first);
            range[1] = (short) (last < 0 ? tileMap.lineCount - 1 : last);
            // lineStarts maps a line to its first element index; a negative value becomes 0.
            range[2] = tileMap.lineStarts[range[0]] < 0 ? 0 : tileMap.lineStarts[range[0]];
            // When the range reaches the final slot, the last id is the final entry, count - 1; a
            // negative line start also falls back to it.
            range[3] = (short) (range[1] >= tileMap.lineCount - 1 ? count - 1 : tileMap.lineStarts[last]);
            if (range[3] < 0) {
                range[3] = (short) (count - 1);
            }
        } catch (Exception e) {
        }
        return range;
    }

    /**
     * Paints the scroll bars of the resolved view, moved below a nested item's start.
     */
    public final void paintSlider(Painter painter) {
        TileMap selectedItem = getSelectedItem();
        TileMap resolvedItem = resolveItem(getSelectedItem());
        if (selectedItem != null && resolvedItem != null) {
            boolean nested = selectedItem != resolvedItem;
            int top = selectedItem.startY;
            if (nested) {
                top += resolvedItem.startY;
            }
            paintThumb(painter, resolvedItem, top);
        }
    }

    /**
     * Paints the vertical bar at the right edge and, when content is wider, the horizontal bar
     * along the bottom, storing both thumb lengths for dragging.
     */
    private void paintThumb(Painter painter, TileMap tileMap, int top) {
        // -1140850689 means the item has no track colour of its own
        int color = this.host.theme == 3 ? this.host.colors[18] : -1140850689 == tileMap.baseColor ? Board.trackColor : tileMap.baseColor;
        short tileHeight = tileMap.visibleHeight;
        TileMap target = tileMap;
        if (target == null) {
            target = resolveItem(getSelectedItem());
        }
        // Items with flags bit 8 get no vertical bar; the horizontal bar is still checked.
        if (target != null && !AppBootstrap.hasFlag(target.flags, 8)) {
            int barX = Board.screenWidth - Board.scrollBarWidth;
            byte barWidth = Board.scrollBarWidth;
            // Selected items shorter than the view are measured as one view tall, so the thumb
            // fills the bar.
            int total = target.contentHeight < tileHeight && target.isSelected() ? tileHeight : target.contentHeight;
            int position = target.scrollY;
            // Large items measure position and length at overview scale.
            if (target.isLarge()) {
                position = target.scaleWidth(target.overviewY);
                total = target.scaleSpan(target.contentHeight);
            }
            // The thumb length returned is kept in vThumbSize; the horizontal bar's thumb goes to
            // hThumbSize.
            this.vThumbSize = drawScrollBarDefault(painter, barX, top, barWidth, tileHeight, total, tileHeight, position, this.host, color);
        }
        // The horizontal bar lies along the item's bottom edge.
        int barY = top + tileMap.outerHeight - Board.scrollBarWidth;
        // Drawn only when the content is wider than the view and the item is not at overview
        // scale.
        if (tileMap != null && tileMap.contentWidth > tileMap.visibleWidth && !tileMap.isLarge()) {
            this.hThumbSize = drawScrollBar(painter, 0, barY, tileMap.visibleWidth, Board.scrollBarWidth, tileMap.contentWidth, tileMap.visibleWidth, tileMap.scrollX, this.host, color, 1);
            return;
        }
    }

    /**
     * total is the content length, size the visible length and position the scroll offset. Content that
     * fits (total < size) or a zero-width bar paints the track alone and returns 0.
     */
    private static int drawScrollBar(Painter painter, int x, int y, int w, int h, int total, int size, int position, Board board, int trackColor, int orientation) {
        if (w <= 0 || total < size) {
            painter.setColor(trackColor);
            painter.graphics.fillRect(x, y, w, h);
            return 0;
        }
        // The thumb is proportional but never shorter than 10 pixels. For example size 100, total
        // 400 and a track of 200 gives 50. The divisor for thumb position falls back to 1 so that
        // equal sizes do not divide by zero.
        int thumb = Math.max(10, size * (orientation == 0 ? h : w) / total);
        int thumbPos = position * ((orientation == 0 ? h : w) - thumb) / (total - size == 0 ? 1 : total - size);
        int tx = x;
        int ty = y;
        int tw = 0;
        int th = 0;
        if (orientation == 0) {
            ty = y + thumbPos;
            tw = w;
            th = thumb;
        } else if (orientation == 1) {
            tx = x + thumbPos;
            th = h;
            tw = thumb;
        }
        // The two save() calls are matched by a single restore() here.
        painter.save();
        int[] thumbColors = {board.colors[82], board.colors[83], board.colors[84]};
        painter.save();
        painter.setColor(trackColor);
        // In horizontal mode the track extends one scroll-bar width further.
        painter.graphics.fillRect(x, y, w + (orientation == 1 ? Board.scrollBarWidth : 0), h);
        painter.setColor(board.colors[13]);
        // The thumb is drawn as an outer block in colors[13], with colors[14] filled one pixel in
        // on each axis, leaving the outer colour at the corners.
        painter.graphics.fillRect(tx, ty, tw, th);
        painter.setColor(board.colors[14]);
        painter.graphics.fillRect(tx, ty + 1, tw, th - 2);
        painter.graphics.fillRect(tx + 1, ty, tw - 2, th);
        // Wide thumbs get a gradient; narrow ones get two lines in thumbColors[0] and [1].
        if (tw > 4) {
            painter.drawGradient(thumbColors, tx + 1, ty + 1, tw - 2, th - 2, false, orientation == 0 ? -1 : 1);
        } else {
            for (int line = 1; line <= 2; line++) {
                painter.setColor(thumbColors[line - 1]);
                if (orientation == 0) {
                    painter.graphics.drawLine(tx + line, ty + 1, tx + line, ty + th - 2);
                } else if (orientation == 1) {
                    painter.graphics.drawLine(tx + 1, ty + line, tx + tw - 2, ty + 1);
                }
            }
        }
        painter.restore();
        return thumb;
    }

    /**
     * Vertical bar (orientation 0).
     */
    public static int drawScrollBarDefault(Painter painter, int x, int y, int w, int h, int total, int size, int position, Board board, int trackColor) {
        return drawScrollBar(painter, x, y, w, h, total, size, position, board, trackColor, 0);
    }

    /**
     * Draws the title bar: an optional picture after a fixed indent, the left soft-key label at
     * the right when shown, then the item name cut to fit.
     */
    public final void paintTitleBar(Painter painter) {
        TileMap tileMap = resolveItem(this.getSelectedItem());
        if (tileMap != null && Board.menuHeight != 0) {
            // The indent is 4 pixels plus the width of one fixed wide character.
            int left = 4 + AppBootstrap.charWidth(this.host.font, '\u987e');
            int textX = left;
            int barHeight = Board.barBounds[1] - Board.barBounds[0];
            if (tileMap.picture != null) {
                int width = tileMap.picture.getWidth();
                int height = tileMap.picture.getHeight();
                int areaHeight = Board.barBounds[1] - Board.barBounds[0];
                // By precedence this is (areaHeight - height) >> 1, which centres a shorter
                // picture vertically.
                int imageY = height >= areaHeight ? 0 : areaHeight - height >> 1;
                painter.pushClip();
                painter.graphics.setClip(left, -2, width + 1, barHeight);
                painter.graphics.drawImage(tileMap.picture, left, imageY, 20);
                painter.popClip();
                textX = left + (width + 1);
            }
            int nameWidth = Board.screenWidth - left - textX;
            int clipWidth = Board.screenWidth - textX;
            String labelText;
            // The left soft-key label is drawn here only with showSoftKey on and not in full
            // screen, and its width is taken off the name.
            if (Board.showSoftKey && !Board.isFullScreen() && (labelText = this.getLabelText(1)) != null) {
                int textWidth = AppBootstrap.stringWidth(AppBootstrap.fontIndex(painter.getFont()), labelText) + 4;
                painter.save();
                painter.setFont(this.host.font);
                painter.setColor(this.host.colors[7]);
                painter.drawText(labelText, Board.screenWidth - textWidth + 2, 2, nameWidth, Board.barBounds[1] - Board.barBounds[0] - 4, 1, 2, false);
                painter.restore();
                nameWidth -= textWidth;
                clipWidth -= textWidth;
            }
            painter.pushClip();
            painter.graphics.setClip(textX, -2, clipWidth, barHeight);
            String name = tileMap.getName();
            // Blank names fall back to host.emptyText.
            if (AppBootstrap.isBlank(name)) {
                name = this.host.emptyText;
            }
            painter.save();
            painter.setColor(this.host.colors[6]);
            painter.setColor(AppBootstrap.fontColor(this.host.font));
            painter.drawText(AppBootstrap.truncateText(name, nameWidth, this.host.font, "...."), textX, 2, nameWidth, Board.barBounds[1] - Board.barBounds[0] - 4, 1, 2, false);
            painter.restore();
            painter.popClip();
            return;
        }
    }

    /**
     * Paints the open pane within the title and menu band.
     */
    public final void paintOverlay(Painter painter) {
        PopupMenu popup = getView();
        if (popup == null) {
            return;
        }
        if (popup.state != 1) {
            return;
        }
        painter.graphics.setClip(0, 0, Board.screenWidth, Board.titleHeight + Board.menuHeight);
        painter.save();
        painter.setColor(AppBootstrap.fontColor(this.host.font));
        popup.paint(painter);
        painter.restore();
    }

    /**
     * Paints the open context popup within the same band.
     */
    public final void paintContextPopup(Painter painter) {
        if (this.contextPopup == null || this.contextPopup.state == 0) {
            return;
        }
        PopupMenu popup = this.contextPopup;
        if (popup.state != 1) {
            return;
        }
        painter.graphics.setClip(0, 0, Board.screenWidth, Board.titleHeight + Board.menuHeight);
        painter.save();
        painter.setColor(AppBootstrap.fontColor(this.host.font));
        popup.paint(painter);
        painter.restore();
    }

    /**
     * Frames the focused interactive element when it overlaps the view; overview-scale items get
     * no frame.
     */
    public final void paintBorder(Painter painter) {
        TileMap tileMap = resolveItem(getSelectedItem());
        if (tileMap.isLarge()) {
            return;
        }
        short index = tileMap.focusedElement;
        if (index == -1) {
            return;
        }
        byte kind = tileMap.kinds[index];
        byte sub = tileMap.subKinds[index];
        if (!AppBootstrap.isInteractive(kind, sub)) {
            return;
        }
        int[] bounds = new int[4];
        computeItemBounds(tileMap, index, bounds);
        if (AppBootstrap.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX, tileMap.scrollY, tileMap.visibleWidth, tileMap.visibleHeight)) {
            painter.save();
            drawFrame(painter, bounds[0], bounds[1], bounds[2], bounds[3], kind, sub, 0);
            painter.restore();
        }
    }

    /**
     * Draws a frame: a tiled 16x16 fill cached per style in imageCache 8 or 15, two border lines
     * per side, and a 3x3 corner mask at each corner.
     */
    private void drawFrame(Painter painter, int x, int y, int width, int height, int kind, int subKind, int style) {
        int[] frameColors;
        if (style != 2) {
            frameColors = new int[]{this.host.colors[8], this.host.colors[9], this.host.colors[10], this.host.colors[10], this.host.colors[10]};
        } else {
            frameColors = new int[]{14870251, 12370891, 2171169, 12370891, 2171169};
        }
        try {
            // The fill is skipped without graphics support or for kinds that
            // AppBootstrap.isOutOfRange reports; Errors while filling are ignored.
            if (Board.hasGraphics() && !AppBootstrap.isOutOfRange(kind, subKind)) {
                Image image = style == 2 ? this.host.imageCache[8] : this.host.imageCache[15];
                if (image == null) {
                    Image block = Image.createImage(16, 16);
                    Graphics graphics = block.getGraphics();
                    graphics.setColor(frameColors[0]);
                    graphics.fillRect(0, 0, block.getWidth(), block.getHeight());
                    image = AppBootstrap.scaleImage(100, block);
                    if (style == 2) {
                        this.host.imageCache[8] = image;
                    } else {
                        this.host.imageCache[15] = image;
                    }
                }
                if (image != null) {
                    painter.pushClip();
                    // The fill is clipped inside the border: 1 pixel in from the sides and 2 from
                    // top and bottom.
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
        painter.setColor(frameColors[3]);
        // The border lines start 3 pixels in from each corner, where the corner masks are drawn.
        painter.drawLine(x + 3, y, (x + width) - 4, y);
        painter.drawLine(x + 3, (y + height) - 1, (x + width) - 4, (y + height) - 1);
        painter.drawLine(x, y + 3, x, (y + height) - 4);
        painter.drawLine((x + width) - 1, y + 3, (x + width) - 1, (y + height) - 4);
        painter.setColor(frameColors[4]);
        painter.drawLine(x + 3, y + 1, (x + width) - 4, y + 1);
        painter.drawLine(x + 3, (y + height) - 2, (x + width) - 4, (y + height) - 2);
        painter.drawLine(x + 1, y + 3, x + 1, (y + height) - 4);
        painter.drawLine((x + width) - 2, y + 3, (x + width) - 2, (y + height) - 4);
        int[][] cornerMask;
        if (style != 2) {
            cornerMask = new int[][]{{-1, frameColors[0], frameColors[1]}, {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[2]}};
        } else {
            cornerMask = new int[][]{{-1, frameColors[0], frameColors[1]}, {frameColors[0], frameColors[1], frameColors[2]}, {frameColors[1], frameColors[2], frameColors[0]}};
        }
        // Style 1 sets two more mask cells to -1, like the outermost corner cell.
        if (style == 1) {
            cornerMask[0][1] = -1;
            cornerMask[1][0] = -1;
        }
        // The top-left corner mask is mirrored for the other three corners.
        int[][] mask = new int[3][3];
        for (int row = 0; row < cornerMask.length; row++) {
            for (int col = 0; col < cornerMask[row].length; col++) {
                mask[row][col] = cornerMask[row][col];
            }
        }
        // The mask's rows are flipped for the bottom corners and its columns for the right ones;
        // bottom-right flips both.
        painter.drawCornerMask(x, y, mask);
        for (int row = 0; row < cornerMask.length; row++) {
            for (int col = 0; col < cornerMask[row].length; col++) {
                mask[row][col] = cornerMask[2 - row][col];
            }
        }
        painter.drawCornerMask(x, (y + height) - 3, mask);
        for (int row = 0; row < cornerMask.length; row++) {
            for (int col = 0; col < cornerMask[row].length; col++) {
                mask[row][col] = cornerMask[row][2 - col];
            }
        }
        painter.drawCornerMask((x + width) - 3, y, mask);
        for (int row = 0; row < cornerMask.length; row++) {
            for (int col = 0; col < cornerMask[row].length; col++) {
                mask[row][col] = cornerMask[2 - row][2 - col];
            }
        }
        painter.drawCornerMask((x + width) - 3, (y + height) - 3, mask);
    }

    /**
     * side -1 gives the right label and any other value the left label.
     */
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
            // The left label is replaced by a fixed label whenever a view or the context popup is in
            // state 1.
            if ((!isLoading() && getView() != null && getView().state == 1) || (this.contextPopup != null && this.contextPopup.state == 1)) {
                str = WebClient.softKeyLabels[9];
            }
        }
        return str;
    }

    /**
     * Draws the status bar: the clock when not loading, the left label or status text, the right
     * label, and while loading a progress bar.
     */
    public final void paintStatusBar(Painter painter) {
        int left = 4;
        int width = Board.screenWidth - left * 2;
        painter.setFontSize(this.host.statusFontSize);
        int barHeight = AppBootstrap.fontHeight(AppBootstrap.fontForSize(painter.getFontSize())) + 4;
        int top;
        // centre the bar within the status area
        if ((top = Board.statusBarBounds[0]
                + (Board.statusBarBounds[1] - Board.statusBarBounds[0] - barHeight) / 2) + barHeight < Board.statusBarBounds[1]
                        - 2) {
            // An odd leftover pixel moves the bar down by one.
            top += (Board.statusBarBounds[1] - Board.statusBarBounds[0] - barHeight) % 2;
        }
        // Layout mode 2 draws an overlay bar at the bottom of the content area, only while
        // capturing with popupState 0. Otherwise nothing is drawn.
        if (this.host.layoutMode == 2) {
            if (!this.isCapturing() || this.popupState != 0) {
                return;
            }
            left = 0;
            top = Board.contentTop + Board.contentHeight - barHeight;
            width = Board.screenWidth;
            painter.graphics.setClip(0, top, width, barHeight);
            painter.setColor(this.host.colors[38]);
            painter.graphics.fillRect(0, top, width, barHeight);
        }
        painter.graphics.setClip(left, top, width, barHeight);
        painter.save();
        painter.setColor(this.host.colors[7]);
        String text = null;
        int barWidth = width;
        final long currentTimeMillis = System.currentTimeMillis();
        if (!this.isLoading()) {
            // refresh the cached clock text at most once a minute
            if (currentTimeMillis - AppBootstrap.lastClockUpdate > 60000L) {
                AppBootstrap.lastClockUpdate = currentTimeMillis;
                AppBootstrap.clockText = AppBootstrap.formatClock();
            }
            painter.setColor(this.host.colors[114]);
            painter.drawText(AppBootstrap.clockText, left + 2, top + 2, width - 2, barHeight - 2, 2, 2,
                    false);
        }
        final String labelText = this.getLabelText(-1);
        // The left label is shown unless the status bar is compact in portrait.
        if (!Board.compactStatus || Board.isLandscape()) {
            text = this.getLabelText(1);
        }
        // While loading, the status text or a default message replaces the label, with the busy
        // indicator appended when the loader is busy.
        if (this.popupState != 1 && this.isLoading()) {
            if (AppBootstrap.hasText(this.statusText)) {
                text = this.statusText;
            }
            if (AppBootstrap.isEmpty(text)) {
                text = WebClient.loadingMessages[12];
            }
            text += (this.loader != null && this.loader.isBusy())
                    ? new String(this.host.busyIndicator())
                    : "";
        }
        // While loading the right-aligned label reserves its width plus 9 pixels, so the progress
        // frame ends before it.
        if (labelText != null && this.isLoading()) {
            barWidth -= AppBootstrap.stringWidth(AppBootstrap.fontForSize(painter.getFontSize()), labelText) + 9;
        }
        final int frameHeight = barHeight + 2;
        if (this.isLoading() && this.popupState != 1) {
            painter.pushClip();
            Image frame;
            // The frame and fill images are cached in imageCache 7 and 4 and rebuilt when the bar
            // size changes.
            if (this.host.imageCache[7] != null
                    && this.host.imageCache[7].getHeight() == frameHeight
                    && this.host.imageCache[7].getWidth() == barWidth) {
                frame = this.host.imageCache[7];
            } else {
                frame = this.host.imageCache[7] = Image.createImage(barWidth, frameHeight);
                new Painter(frame.getGraphics()).fillGradient(new int[] { this.host.colors[127] }, 0, 0, barWidth,
                        frameHeight + 2, false);
            }
            Image fill;
            if (this.host.imageCache[4] != null
                    && this.host.imageCache[4].getHeight() == barHeight
                    && this.host.imageCache[4].getWidth() == barWidth) {
                fill = this.host.imageCache[4];
            } else {
                this.host.imageCache[4] = null;
                fill = this.host.imageCache[4] = Image.createImage(barWidth, barHeight);
                new Painter(fill.getGraphics()).fillGradient(new int[] { this.host.colors[126] }, 0, 0, barWidth,
                        frameHeight - 2, false);
            }
            painter.graphics.setClip(left, top, barWidth, barHeight);
            painter.graphics.drawImage(frame, left, top, 20);
            // progress fill proportional to progress / progressMax
            painter.graphics.setClip(left + 2, top + 2, barWidth * this.progress / this.progressMax - 4, barHeight - 4);
            painter.graphics.drawImage(fill, left + 2, top + 2, 20);
            painter.graphics.setColor(this.host.colors[128]);
            painter.graphics.setClip(left, top, barWidth, barHeight);
            painter.graphics.drawRect(left, top, barWidth - 1, barHeight - 1);
            if (text != null) {
                painter.setColor(this.host.colors[125]);
                painter.drawText(text, left + 6, top, barWidth - 8, barHeight, 1, 2, false);
            }
            painter.popClip();
        } else if (text != null) {
            int textWidth = width - 2;
            if (labelText != null) {
                textWidth -= AppBootstrap.stringWidth(AppBootstrap.fontForSize(painter.getFontSize()), labelText);
            }
            painter.setColor(this.host.colors[7]);
            painter.drawText(text, left + 3, top, textWidth, barHeight, 1, 2, false);
        }
        if (labelText != null) {
            painter.setColor(this.host.colors[7]);
            painter.drawText(labelText, left, top, width - 2, barHeight, 3, 2, false);
        }
        painter.restore();
    }

    /**
     * Requests repaint flag 8, and only while capturing.
     */
    public final void refreshIfVisible() {
        if (this.isCapturing()) {
            requestRepaint(8);
        }
    }

    public final void requestFullRepaint() {
        requestRepaint(30);
    }

    /**
     * Only the active window's requests reach the host; flags are OR-ed into the host's
     * repaintFlags before repaint is called.
     */
    public final void requestRepaint(final int flags) {
        if (this.host == null || this.host.getActiveWindow() != this) {
            return;
        }
        this.host.repaintFlags |= flags;
        this.host.repaint();
    }

    public final void flushRepaints() {
        if (this.host != null) {
            this.host.serviceRepaints();
        }
    }

    /**
     * Flag 2 repaint, for the active window only.
     */
    public final void repaintIfCurrent() {
        if (this.host == null) {
            return;
        }
        if (this.host.getActiveWindow() == this) {
            requestRepaint(2);
        }
    }

    /**
     * Paints the message popup: its body scrolled inside the popup area, the title header, and a
     * scroll marker when the content is taller.
     */
    public final void paintActiveItem(final Painter painter) {
        if (this.popupState != 1 || this.popupItem == null) {
            return;
        }
        final TileMap activeItem = this.popupItem;
        final int titleHeight = Board.popupBodyTop - Board.popupTop;
        final int bodyHeight = Board.popupHeight - titleHeight;
        painter.graphics.setClip(0, Board.popupTop, Board.popupWidth, Board.popupHeight);
        // The popup scroll jumps straight to its target; it is never smoothed.
        activeItem.scrollY = activeItem.targetScrollY;
        // Translates so that content at scrollY lands at popupBodyTop; the matching translate
        // after drawing undoes it.
        painter.translate(0, -activeItem.scrollY + Board.popupBodyTop);
        this.drawClipped(painter, activeItem, activeItem.scrollX, activeItem.scrollY, Board.popupWidth, bodyHeight,
                null, true, true);
        painter.translate(0, activeItem.scrollY - Board.popupBodyTop);
        final String name = activeItem.getName();
        final String title = (name == null) ? WebClient.dialogMessages[32] : name;
        this.host.drawHeader(painter, Board.popupWidth, titleHeight, 0, Board.popupTop);
        painter.setColor(this.host.colors[6]);
        painter.setFont(AppBootstrap.fontForStyle(this.host.titleFontSize));
        painter.drawText(title, 4, Board.popupTop, Board.popupWidth - 4, titleHeight, 1, 2, false);
        if (activeItem.contentHeight > Board.popupHeight) {
            // scroll position marker on the right edge
            final int visibleHeight = Board.popupHeight - titleHeight;
            // Example: scrollY 100, a 150-pixel body and content 400 put the marker 100 * 150 /
            // 250 = 60 pixels down.
            final int markerOffset = activeItem.scrollY * visibleHeight / (activeItem.contentHeight - visibleHeight);
            painter.setColor(6908265);
            final int markerX = 0 + Board.popupWidth - 2;
            final int markerY = Board.popupBodyTop + markerOffset;
            painter.graphics.fillTriangle(markerX - 2, markerY, markerX + 1, markerY + 3, markerX + 1, markerY - 3);
        }
    }

    /**
     * Draws the tab strip at the content top for items with several tabs. Errors are ignored, and
     * the clip and state are restored.
     */
    public final void paintSelectedItem(final Painter painter) {
        TileMap item;
        if ((item = this.getSelectedItem()) == null) {
            return;
        }
        if (!item.hasMultipleTabs()) {
            return;
        }
        painter.save();
        painter.pushClip();
        try {
            this.drawTabStrip(painter, item, 0, Board.contentTop, Board.screenWidth, Board.titleHeight + 2);
        } catch (Exception ex) {
        } finally {
            painter.popClip();
            painter.restore();
        }
    }

    /**
     * Draws a themed strip of five tab cells, highlights the selected tab, draws each tab's icon,
     * and draws an arrow at each end.
     */
    private final void drawTabStrip(final Painter painter, final TileMap tileMap, int x,
            int y, final int width, final int height) {
        // Icon ids per theme, indexed by host.theme from 0 to 4.
        final int[] bottomTabImages = { 73, 54, 73, 73, 106 };
        final int[] centredTabImages = { 53, 53, 53, 53, 105 };
        final int[] topEdgeImages = { 55, 56, 57, 58, 107 };
        final int[] bottomEdgeImages = { 59, 60, 61, 62, 104 };
        // The background tile is cached in imageCache[9] and rebuilt only when the height changes.
        if (this.host.imageCache[9] == null || this.host.imageCache[9].getHeight() != height) {
            int[] gradient = null;
            int[] bottomLines = null;
            switch (this.host.theme) {
            case 0: {
                gradient = new int[] { 0 };
                break;
            }
            case 1: {
                gradient = new int[] { 15083096 };
                break;
            }
            case 2: {
                gradient = new int[] { 813483, 746918, 614561, 547226, 414611, 347275, 214404, 147582, 80761,
                                80761 };
                bottomLines = new int[] { 1009090, 13678 };
                break;
            }
            case 3: {
                gradient = new int[] { 592911, 527117, 461324, 395273, 329480, 263430, 197637, 131587, 65794 };
                break;
            }
            case 4: {
                gradient = new int[] { 11337728 };
                bottomLines = new int[] { 11805732, 9505033 };
                break;
            }
            default:
                break;
            }
            final Image topEdge = this.host.getIcon(topEdgeImages[this.host.theme]);
            final Image bottomEdge = this.host.getIcon(bottomEdgeImages[this.host.theme]);
            final int tileWidth = Math.max(topEdge.getWidth(), bottomEdge.getWidth());
            final Image tile = Image.createImage(tileWidth, height);
            final Painter tilePainter = new Painter(tile.getGraphics());
            tilePainter.fillGradient(gradient, 0, 0, tileWidth, height, false);
            if (bottomLines != null) {
                for (int line = 0; line < bottomLines.length; ++line) {
                    tilePainter.setColor(bottomLines[line]);
                    tilePainter.drawLine(0, height - bottomLines.length + line, tileWidth,
                            height - bottomLines.length + line);
                }
            }
            if (topEdge != null) {
                final int edgeWidth = topEdge.getWidth();
                for (int edgeX = 0; edgeX < tileWidth; edgeX += edgeWidth) {
                    tilePainter.drawImage(topEdge, edgeX, 0, 20);
                }
            }
            if (bottomEdge != null) {
                final int edgeHeight = bottomEdge.getHeight();
                final int edgeWidth = topEdge.getWidth();
                for (int edgeX = 0; edgeX < tileWidth; edgeX += edgeWidth) {
                    tilePainter.drawImage(bottomEdge, edgeX, height - edgeHeight, 20);
                }
            }
            this.host.imageCache[9] = tile;
        }
        if (this.host.imageCache[9] != null) {
            final int tileWidth = this.host.imageCache[9].getWidth();
            for (int tileX = 0; tileX < width; tileX += tileWidth) {
                painter.graphics.drawImage(this.host.imageCache[9], tileX, y, 20);
            }
        }
        final int iconTop = y + 2;
        // Same geometry as the page-bar taps: 12-pixel margins and five cells, with the middle
        // cell taking the remainder.
        final int available = width - 12 - 12;
        final int iconAreaHeight = height - 3;
        final int cellWidth = available / 5;
        final int middleCellWidth = cellWidth + available % 5;
        final Image tabImage = this.host.getIcon((tileMap.tabPosition == 1)
                ? bottomTabImages[this.host.theme]
                : centredTabImages[this.host.theme]);
        if (tabImage != null) {
            final int tabImageWidth = tabImage.getWidth();
            final int tabImageHeight = tabImage.getHeight();
            if (tileMap.tabs != null) {
                final int tabCount = tileMap.tabs.size();
                int cellX = 12;
                // Cells start from firstVisibleTab and step through tabs in the order set at the
                // end of the loop.
                int tab = tileMap.firstVisibleTab;
                for (int cell = 0; cell < 5; ++cell) {
                    final int currentCellWidth = (2 == cell) ? middleCellWidth : cellWidth;
                    final int tabWidth = Math.min(tabImageWidth, currentCellWidth);
                    final int tabX = cellX + (currentCellWidth - tabWidth >> 1);
                    if (tileMap.selectedTab == tab) {
                        final int tabY = (tileMap.tabPosition == 1) ? (y + height - tabImageHeight - 1)
                                : (y + (height - tabImageHeight >> 1));
                        painter.pushClip();
                        // With tab images, the highlight is drawn as two halves from the image's
                        // left and right edges, so any width up to the image width keeps both
                        // edges.
                        if (Board.hasTabImages()) {
                            // left half from the image's left edge, right half from its right edge
                            painter.graphics.setClip(tabX, y, tabWidth >> 1, height);
                            painter.graphics.drawImage(tabImage, tabX, tabY, 20);
                            painter.graphics.setClip(tabX + (tabWidth >> 1), y, tabWidth + 1 >> 1, height);
                            painter.graphics.drawImage(tabImage, tabX + tabWidth - 1, tabY, 24);
                        } else {
                            painter.graphics.setClip(tabX, y + 1, tabWidth, height - 2);
                            painter.graphics.setColor((tileMap.tabPosition == 1) ? this.host.colors[136]
                                    : this.host.colors[135]);
                            painter.graphics.fillRect(tabX, y, tabWidth, height);
                            painter.graphics.setColor(this.host.colors[133]);
                            painter.graphics.drawLine(tabX, y, tabX, y + height - 1);
                            painter.graphics.drawLine(tabX + tabWidth - 1, y, tabX + tabWidth - 1, y + height - 1);
                            painter.graphics.setColor(this.host.colors[134]);
                            painter.graphics.drawLine(tabX + 1, y, tabX + 1, y + height - 1);
                            painter.graphics.drawLine(tabX + tabWidth - 2, y, tabX + tabWidth - 2, y + height - 1);
                        }
                        painter.popClip();
                    }
                    if (tab < tabCount) {
                        final Object[] entry = (Object[]) tileMap.tabs.elementAt(tab);
                        final String key = (String) entry[0];
                        Image icon;
                        // Host icon overrides by key take priority over the tab's own icon.
                        if (this.host.iconOverrides != null && this.host.iconOverrides.containsKey(key)) {
                            icon = (Image) this.host.iconOverrides.get(key);
                        } else {
                            icon = (Image) entry[1];
                        }
                        if (icon != null) {
                            final int iconY = iconTop + (Math.max(iconAreaHeight - icon.getHeight(), 0) >> 1);
                            final int iconX = cellX + (Math.max(currentCellWidth - icon.getWidth(), 0) >> 1);
                            painter.graphics.drawImage(icon, iconX, iconY, 20);
                        }
                    }
                    // Example of the tab order: starting from 3, the cells show tabs 3, 1, 0, 2
                    // and 4.
                    cellX += (2 == cell) ? middleCellWidth : cellWidth;
                    // next tab: odd indices count down to 1, then even indices count up from 0
                    tab = ((tab & 0x1) == 0x1 && tab != 1) ? (tab - 2) : ((tab == 1) ? 0 : (tab + 2));
                }
            }
            painter.setColor(this.host.colors[21]);
            final int arrowY = y + (height >> 1);
            final int rightArrowX = width + 0 - 4;
            painter.graphics.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
            painter.graphics.fillTriangle(rightArrowX, arrowY, rightArrowX - 4, arrowY - 4, rightArrowX - 4, arrowY + 4);
        }
    }

    /**
     * Paints the resolved view for one frame: sizes it, advances a slide or the smooth scroll, and
     * draws through drawClipped, into a buffer when buffering. Returns whether a full repaint was
     * done, and true when nothing is selected.
     */
    public final boolean paintWithSlide(final Painter painter) {
        final TileMap tileMap;
        if ((tileMap = this.getSelectedItem()) == null) {
            return true;
        }
        final TileMap resolvedItem;
        if ((resolvedItem = resolveItem(this.getSelectedItem())) == null) {
            return true;
        }
        int[] previousScroll = null;
        // Buffering modes 0 and 3 draw into imageCache[16] first.
        final boolean buffered = AppBootstrap.bufferingMode == 3 || AppBootstrap.bufferingMode == 0;
        final boolean singleBuffer = !Board.prefersDoubleBuffer() && !Board.prefersBackBuffer();
        final boolean nested = tileMap != resolvedItem;
        // originType 1 items are sized to the content area, made one bar height shorter when the
        // content is wider than the view.
        if (tileMap.originType() == 1) {
            tileMap.setBounds(0, Board.contentTop, Board.screenWidth, Board.contentHeight);
            tileMap.setVisibleSize((this == this.host.mainHandler) ? Board.screenWidth : Board.contentWidth,
                    Board.contentHeight);
            if (tileMap.contentWidth > tileMap.visibleWidth) {
                tileMap.setVisibleSize(-1, tileMap.visibleHeight - Board.scrollBarWidth);
            }
        }
        // A nested view fills the space below its own start.
        if (nested && resolvedItem.originType() == 1) {
            resolvedItem.setOuterSize(Board.screenWidth, Board.contentHeight - resolvedItem.startY);
            resolvedItem.setVisibleSize((this == this.host.mainHandler) ? Board.screenWidth : Board.contentWidth,
                    Board.contentHeight - resolvedItem.startY);
            if (resolvedItem.contentWidth > resolvedItem.visibleWidth) {
                resolvedItem.setVisibleSize(-1, Board.contentHeight - resolvedItem.startY - Board.scrollBarWidth);
            }
        }
        int originX = tileMap.startX;
        int originY = tileMap.startY;
        if (nested) {
            originX += resolvedItem.startX;
            originY += resolvedItem.startY;
        }
        // A zoom toggled since the last frame takes effect at once, and the overview moves to where
        // the keys took it.
        resolvedItem.scaleDir = 0;
        resolvedItem.overviewY = resolvedItem.overviewTargetY;
        // With smooth scrolling, a slide moves slideProgress toward the fit ratio in thirds, in or
        // out by slideState; otherwise it snaps.
        if (resolvedItem.slideState != 0) {
            // Progress is a ratio out of 256 of view width to content width. Example: 240 of 960
            // gives 64.
            final short targetProgress = (short) (256 * resolvedItem.visibleWidth / resolvedItem.contentWidth);
            if (Settings.smoothScrolling) {
                // Example: a target of 64 gives steps of (255 - 64) / 3 = 63.
                final int step = (255 - targetProgress) / 3;
                if (resolvedItem.slideState == 1) {
                    if (255 - resolvedItem.slideProgress <= step) {
                        resolvedItem.slidePos = resolvedItem.slideStart;
                        resolvedItem.slideProgress = (byte) targetProgress;
                        resolvedItem.slideState = 0;
                        resolvedItem.slideOffsetX = 0;
                    } else {
                        resolvedItem.slidePos += (resolvedItem.scrollY - resolvedItem.slideStart) / 3;
                        resolvedItem.slideOffsetX = resolvedItem.scrollX
                                * Math.max(1, resolvedItem.slidePos - resolvedItem.slideStart)
                                / Math.max(1, resolvedItem.scrollY - resolvedItem.slideStart);
                        resolvedItem.slideProgress += step;
                    }
                } else {
                    if (resolvedItem.slideProgress == targetProgress) {
                        resolvedItem.slideProgress = -1;
                        resolvedItem.slidePos = resolvedItem.scrollY;
                    }
                    if (resolvedItem.slideProgress - targetProgress <= step) {
                        resolvedItem.slidePos = resolvedItem.slideStart;
                        resolvedItem.slideProgress = (byte) targetProgress;
                        resolvedItem.slideState = 0;
                        resolvedItem.slideOffsetX = 0;
                    } else {
                        resolvedItem.slidePos -= (resolvedItem.scrollY - resolvedItem.slideStart) / 3;
                        resolvedItem.slideOffsetX = resolvedItem.scrollX
                                * Math.max(1, resolvedItem.slidePos - resolvedItem.slideStart)
                                / Math.max(1, resolvedItem.scrollY - resolvedItem.slideStart);
                        resolvedItem.slideProgress -= step;
                    }
                }
            } else {
                resolvedItem.slideProgress = (byte) targetProgress;
                resolvedItem.slideState = 0;
            }
        }
        boolean repaintAll;
        // While sliding, a full repaint happens when the slide moved, when the scroll is at rest,
        // or when mode bit 2 asks for one.
        if (resolvedItem.isSliding()) {
            repaintAll = resolvedItem.lastSlidePos != resolvedItem.slidePos
                    || resolvedItem.targetScrollX == resolvedItem.scrollX
                            && resolvedItem.targetScrollY == resolvedItem.scrollY
                    || AppBootstrap.hasFlag(resolvedItem.mode, 2);
            resolvedItem.lastSlidePos = resolvedItem.slidePos;
            final int slidePos = resolvedItem.lastSlidePos;
            if (repaintAll) {
                resolvedItem.mode = (byte) AppBootstrap.clearFlag(resolvedItem.mode, 2);
            }
            painter.translate(-resolvedItem.slideOffsetX, originY - slidePos);
        } else {
            // previousScroll is kept only for the buffered path, and only when no full redraw is
            // pending, so drawClipped can reuse what is already in the buffer.
            if (buffered && !AppBootstrap.hasFlag(resolvedItem.mode, 2)) {
                previousScroll = new int[] { resolvedItem.scrollX, resolvedItem.scrollY };
            }
            // Any scroll change, an unchanged or lost focus (a focus move repaints only the old and
            // new focus), forced flag, windowType 7, or an editing caret or selection state forces
            // a full repaint.
            repaintAll = resolvedItem.targetScrollX != resolvedItem.scrollX
                    || resolvedItem.targetScrollY != resolvedItem.scrollY
                    || resolvedItem.focusIndex == resolvedItem.lastFocusIndex && !resolvedItem.isEditing()
                    || (resolvedItem.focusIndex == -1 || resolvedItem.lastFocusIndex == -1) && !resolvedItem.isEditing()
                    || AppBootstrap.hasFlag(resolvedItem.mode, 8)
                    || this.windowType == 7
                    || AppBootstrap.hasFlag(resolvedItem.mode, 2)
                    || resolvedItem.isEditing() && resolvedItem.selectionStart == resolvedItem.selectionEnd
                    || resolvedItem.isEditing() && resolvedItem.lastCaretState == 0;
            if (repaintAll) {
                resolvedItem.mode = (byte) AppBootstrap.clearFlag(resolvedItem.mode, 2);
            }
            resolvedItem.lastSlidePos = resolvedItem.slidePos;
            final int deltaY = resolvedItem.targetScrollY - resolvedItem.scrollY;
            final int deltaX = resolvedItem.targetScrollX - resolvedItem.scrollX;
            final int signY = deltaY < 0 ? -1 : 1;
            final int signX = deltaX < 0 ? -1 : 1;
            final short viewHeight = resolvedItem.visibleHeight;
            final short viewWidth = resolvedItem.visibleWidth;
            final int distanceY = Math.abs(deltaY);
            final int distanceX = Math.abs(deltaX);
            // move half the remaining distance per frame, more on slow frames, at least 6 pixels
            final int stepY = Math.max((distanceY >> 1) + ((host.frameDuration > 100) ? (distanceY >> 2) : 0), 6);
            final int stepX = Math.max((distanceX >> 1) + ((host.frameDuration > 100) ? (distanceX >> 2) : 0), 6);
            // Jump straight to the target when editing, during contentDragging, smooth scrolling is off, the gap
            // is 6 pixels or less, or frames are slower than 200 ms and the gap is within half a
            // view.
            if (resolvedItem.isEditing() || this.contentDragging || !Settings.smoothScrolling
                    || Math.abs(distanceY) <= 6
                    || (host.frameDuration > 200 && Math.abs(distanceY) <= viewHeight >> 1)) {
                // A buffered jump forces a full repaint, because the kept buffer no longer
                // matches.
                if (buffered && this.host.bufferState != 2 && resolvedItem.scrollY != resolvedItem.targetScrollY) {
                    resolvedItem.mode |= 2;
                    this.host.repaintFlags |= 0x1e;
                }
                resolvedItem.scrollY = resolvedItem.targetScrollY;
            } else {
                resolvedItem.scrollY += stepY * signY;
            }
            if (resolvedItem.isEditing() || this.contentDragging || !Settings.smoothScrolling
                    || Math.abs(distanceX) <= 6
                    || (host.frameDuration > 200 && Math.abs(distanceX) <= viewWidth >> 1)) {
                if (buffered && this.host.bufferState != 2 && resolvedItem.scrollX != resolvedItem.targetScrollX) {
                    resolvedItem.mode |= 2;
                    this.host.repaintFlags |= 0x1e;
                }
                resolvedItem.scrollX = resolvedItem.targetScrollX;
            } else {
                resolvedItem.scrollX += stepX * signX;
            }
            // Translates so that the view's scroll position lands at its screen origin.
            painter.translate(originX - resolvedItem.scrollX, originY - resolvedItem.scrollY);
        }
        try {
            Graphics screenGraphics = null;
            int savedOffsetY = 0;
            if (buffered) {
                // draw into an off-screen buffer and copy it to the screen afterwards
                try {
                    // The buffer, and the second buffer when not single-buffered, are recreated
                    // when the content area size changes.
                    if (this.host.imageCache[16] == null
                            || this.host.imageCache[16].getHeight() != Board.contentHeight
                            || this.host.imageCache[16].getWidth() != Board.screenWidth) {
                        this.host.imageCache[16] = null;
                        this.host.imageCache[16] = Image.createImage(Board.screenWidth, Board.contentHeight);
                        try {
                            if (!singleBuffer) {
                                this.host.imageCache[17] = Image.createImage(Board.screenWidth, Board.contentHeight);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    final Graphics bufferGraphics = this.host.imageCache[16].getGraphics();
                    screenGraphics = painter.graphics;
                    savedOffsetY = painter.offsetY;
                    // The painter draws into the buffer with y shifted by originY; both are
                    // restored after drawing.
                    painter.graphics = bufferGraphics;
                    painter.offsetY -= originY;
                } catch (Throwable ignored) {
                }
            }
            this.drawClipped(painter, resolvedItem, resolvedItem.scrollX, resolvedItem.scrollY,
                    resolvedItem.visibleWidth, resolvedItem.visibleHeight, previousScroll, repaintAll, true);
            if (buffered && this.host.imageCache[16] != null) {
                painter.graphics = screenGraphics;
                painter.offsetY = savedOffsetY;
                // The buffer is copied to the screen at originY.
                painter.graphics.drawImage(this.host.imageCache[16], 0, originY, 20);
            }
        } catch (Throwable error) {
            // Errors end the frame early, and finally still runs.
            return repaintAll;
        } finally {
            if (resolvedItem != null) {
                // Focus and caret state are recorded so that the next frame can tell what changed.
                resolvedItem.lastFocusIndex = resolvedItem.focusIndex;
                resolvedItem.lastCaretPos = resolvedItem.caretPos;
                resolvedItem.lastCaretState = resolvedItem.caretState;
            }
            // Slides end every frame with the scroll at its target.
            if (resolvedItem.isSliding()) {
                resolvedItem.scrollX = resolvedItem.targetScrollX;
                resolvedItem.scrollY = resolvedItem.targetScrollY;
            }
            // Still moving under smooth scrolling: ask for another frame.
            if ((resolvedItem != null
                    && resolvedItem.scrollY != resolvedItem.targetScrollY
                    || resolvedItem.scrollX != resolvedItem.targetScrollX)
                            && Settings.smoothScrolling) {
                this.host.repaintFlags |= 0x1e;
            }
            if (resolvedItem != null && resolvedItem.slideState != 0 && Settings.smoothScrolling) {
                this.host.repaintFlags |= 0x1e;
            }
            this.host.afterContentPaint();
        }
        return repaintAll;
    }

    /**
     * Adds to vector the on-screen bounds of one element. For an inline button, it adds every
     * visible element on the same line. Indexes outside 0 to count - 1 are ignored.
     */
    private void collectItemRects(final TileMap tileMap, final Vector vector, final int index) {
        if (index < 0 || index >= tileMap.count) {
            return;
        }
        final byte type = tileMap.kinds[index];
        final byte subtype = tileMap.subKinds[index];
        if (AppBootstrap.isTextFlow(tileMap) && AppBootstrap.isButton(type, subtype)) {
            // collect every element that shares a line with this one
            int current = index;
            // Walks back to the first element on the line.
            while (current > 0 && AppBootstrap.sameLine(tileMap, current, current - 1)) {
                --current;
            }
            while (AppBootstrap.sameLine(tileMap, current, index)) {
                final int[] bounds = new int[4];
                computeItemBounds(tileMap, current, bounds);
                if (AppBootstrap.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX,
                        tileMap.scrollY, tileMap.visibleWidth, tileMap.visibleHeight)) {
                    vector.addElement(bounds);
                }
                ++current;
            }
        } else {
            final int[] bounds = new int[4];
            computeItemBounds(tileMap, index, bounds);
            if (AppBootstrap.rectsOverlap(bounds[0], bounds[1], bounds[2], bounds[3], tileMap.scrollX, tileMap.scrollY,
                    tileMap.visibleWidth, tileMap.visibleHeight)) {
                vector.addElement(bounds);
            }
        }
    }

    /**
     * Computes an element's content-space rectangle, padded for buttons and interactive kinds. It
     * writes into bounds and returns null, or returns a new array when bounds is null.
     */
    private static int[] computeItemBounds(final TileMap tileMap, final int index, final int[] bounds) {
        int x = tileMap.elementX[index];
        int y = tileMap.elementY[index];
        int width = tileMap.elementWidth[index];
        int height = tileMap.elementHeight[index];
        final byte type = tileMap.kinds[index];
        final byte subtype = tileMap.subKinds[index];
        final boolean button = AppBootstrap.isButton(type, subtype);
        // A negative width marks a multi-line element spanning the full width, from the first
        // line's top to the last line's bottom.
        if (width < 0) {
            // full-width element: height is derived from its font
            x = 0;
            y = Math.abs(y);
            // as wide as the page, which the mouse mode lays out wider than the frame
            width = Math.max(tileMap.visibleWidth, tileMap.contentWidth);
            // Height runs from the first top to the last top, plus one line at the element's
            // stored font size, larger for buttons.
            height = Math.abs(height) - y;
            int fontSize = tileMap.elementFontSize[index];
            if (button) {
                fontSize += 4;
            }
            height += AppBootstrap.fontHeight(AppBootstrap.fontForFace(tileMap.fontFace, fontSize + 8));
        }
        // Buttons get 2 extra pixels on each side.
        if (button) {
            width += 4;
            x -= 2;
        }
        // Sections (kind 44) and suggestion rows span the content width.
        if (type == 44 || (type == 12 && subtype == -120)) {
            x = 0;
            width = Board.contentWidth;
            ++height;
        }
        if (type == 27) {
            x -= 4;
        }
        if (bounds != null) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = width;
            bounds[3] = height;
        }
        // Interactive elements get one more pixel on every side for the focus frame.
        if (AppBootstrap.isInteractive(type, subtype)) {
            --bounds[0];
            --bounds[1];
            bounds[2] += 2;
            bounds[3] += 2;
        }
        if (bounds == null) {
            return new int[] { x, y, width, height };
        }
        return null;
    }

    /**
     * Paints the regions in vector: clears them, fills the row colours, then draws each cell that
     * intersects a region under a clip.
     */
    private final void drawRegions(Painter painter, TileMap map, Vector vector, int flags) {
        if (vector == null || vector.size() == 0) {
            return;
        }
        map.flushCache();
        if (map.dataBytes == null) {
            // no content yet: clear the view and draw the loading spinner
            painter.setColor(Board.backgroundColor);
            painter.fillRect(map.scrollX, map.scrollY, map.visibleWidth, map.visibleHeight);
            // The spinner is drawn only when mode is not 0.
            if (mode != 0) {
                int[] shades = {263172, 1973790, 3552822, 8684676, 11974326};
                int[] dotX = {12, 20, 24, 20, 12, 4, 0, 4};
                int[] dotY = {0, 4, 12, 20, 24, 20, 12, 4};
                String loadingText = WebClient.loadingMessages[14];
                if (Board.loadingTextWidth == -1) {
                    int font = host.font;
                    Board.loadingTextWidth = (short) AppBootstrap.stringWidth(font, loadingText);
                    Board.loadingTextHeight = (short) AppBootstrap.fontHeight(font);
                }
                int frame = Board.spinnerFrame;
                // Centres the 40 pixel spinner horizontally; with visibleWidth 240 the left edge
                // lands at scrollX + 100.
                int left = map.scrollX + (map.visibleWidth - 40 >> 1);
                // The spinner is 40 pixels tall, with a 5 pixel gap and the text below it, so the
                // whole block is centred vertically.
                int top = map.scrollY + (map.visibleHeight - 40 - 5 - Board.loadingTextHeight >> 1);
                byte start = Board.spinnerFrame;
                // Eight dots are drawn from the current frame onward, the first four in shades[0]
                // to shades[3] and the rest in shades[4].
                for (int step = start; step < start + 8; step++) {
                    int age = step - start;
                    painter.setColor(shades[age < 4 ? age : 4]);
                    frame++;
                    frame %= 8;
                    painter.fillRect(left + dotX[frame], top + dotY[frame] + 1, 6, 4);
                    painter.fillRect(left + dotX[frame] + 1, top + dotY[frame], 4, 6);
                }
                int textX = map.scrollX + (map.visibleWidth - Board.loadingTextWidth >> 1);
                painter.setColor(0);
                painter.setFont(host.font);
                painter.drawString(loadingText, textX, top + 40 + 5);
                // Advances the spinner one frame per paint.
                Board.spinnerFrame = (byte) (++Board.spinnerFrame % 8);
            }
            return;
        }
        int[] cellRect = new int[4];
        int[] clipped = new int[4];
        boolean scaledMode = map.needsRescale();
        boolean isDarkTheme = host.theme == 3;
        // This value is treated as "no colour". When the map has no usable colour, or the theme
        // is 3 (dark), the board background is used instead.
        int clearColor = -1140850689 != map.baseColor && !isDarkTheme ? map.baseColor : Board.backgroundColor;
        painter.save();
        painter.setColor(clearColor);

        // Flag 4 clears the first region across the full screen width.
        if (AppBootstrap.hasFlag(flags, 4)) {
            int[] viewportRect = (int[]) vector.elementAt(0);
            painter.fillRect(viewportRect[0], viewportRect[1], Board.screenWidth, viewportRect[3]);
        } else {
            int regionCount = vector.size();
            for (int ptr = 0; ptr < regionCount; ptr++) {
                int[] viewportRect = (int[]) vector.elementAt(ptr);
                // Scaled maps clear each region in overview coordinates, inset by 1 pixel.
                if (scaledMode) {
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
        // Unpaged maps draw every line and element. Paged ones draw only the visible range, which
        // is also cached on the map.
        if (AppBootstrap.isUnpaged(map)) {
            lastRow = map.lineCount - 1;
            lastCell = map.count - 1;
        } else {
            short[] range = visibleRange(map);
            // These fields let the next visibleRange search start near the current lines.
            map.lastScrollY = map.scrollY;
            firstRow = map.firstVisibleLine = range[0];
            lastRow = map.lastVisibleLine = range[1];
            firstCell = range[2];
            lastCell = range[3];
        }

        // Theme 3 skips row colours.
        if (!isDarkTheme) {
            for (int row = firstRow; row <= lastRow; row++) {
                int rowColor;
                // Rows without their own colour keep the clear colour filled above. A row's height
                // runs to the next row's top, or to contentHeight for the last row.
                if ((rowColor = map.lineColors[row]) != -1140850689) {
                    int rowTop = map.lineTops[row];
                    int rowWidth = map.visibleWidth;
                    int rowHeight = (row == map.lineCount - 1 ? map.contentHeight : map.lineTops[row + 1]) - rowTop;
                    for (int n = 0; n < vector.size(); n++) {
                        int[] bounds = (int[]) vector.elementAt(n);
                        if (AppBootstrap.intersect(bounds[0], bounds[1], bounds[2], bounds[3], 0, rowTop, rowWidth, rowHeight,
                                clipped)) {
                            painter.setColor(rowColor);
                            if (scaledMode) {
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

        painter.setFont(map.font);

        painter.save();

        int cell = firstCell;
        int last = vector.size();
        painter.pushClip();

        try {
            cells: for (; cell <= lastCell; cell++) {
                // The rectangle is zeroed before each cell, so a cell for which computeItemBounds writes
                // nothing comes out empty and is skipped.
                cellRect[3] = 0;
                cellRect[2] = 0;
                cellRect[1] = 0;
                cellRect[0] = 0;
                computeItemBounds(map, cell, cellRect);
                if (cellRect[2] != 0 && cellRect[3] != 0) {
                    boolean found = false;
                    int n = 0;
                    while (true) {
                        if (n < last) {
                            // Each cell is drawn once for each region it intersects, clipped to
                            // that intersection.
                            if (!(found = AppBootstrap.intersect(cellRect, (int[]) vector.elementAt(n), clipped))) {
                                n++;
                                continue;
                            }
                            // Kind 14 opens a group and is not drawn itself.
                            if (map.kinds[cell] != 14) {
                                clipped[0] = map.needsRescale() ? map.scaleDown(clipped[0]) : clipped[0];
                                clipped[1] = map.needsRescale() ? map.scaleOffset(clipped[1]) : clipped[1];
                                clipped[2] = map.needsRescale() ? Math.max(map.scaleHeight(clipped[2]), 1) : clipped[2];
                                clipped[3] = map.needsRescale() ? Math.max(map.scaleSpan(clipped[3]), 1) : clipped[3];
                                painter.clipRect(clipped[0], clipped[1], clipped[2], clipped[3]);
                                drawCell(map, cell, painter, host, clipped[0], clipped[1], clipped[2], clipped[3], flags);
                                n++;
                                continue;
                            }
                        }
                        // kind 14 cells open a group; the group's link says where drawing continues
                        if (found) {
                            // A collapsed group (data bit 1) jumps past its children to
                            // rows[cell], or ends drawing when it has no end.
                            if (map.kinds[cell] == 14 && (map.dataBytes[map.dataOffsets[cell]] & 1) != 0) {
                                if (map.rows[cell] != -1) {
                                    cell = map.rows[cell] - 1;
                                    break;
                                }
                                break cells;
                            }
                            break;
                        }
                        // A group that intersects no region also jumps to its end when rows is
                        // positive.
                        if (map.kinds[cell] == 14) {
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

        painter.popClip();
        painter.restore();
    }

    /**
     * Chooses the regions to repaint and the flags, then calls drawRegions. The region is the full
     * view, the newly uncovered strip after a scroll, or only the old and new focus.
     */
    private final void drawClipped(Painter painter, TileMap map, int x, int y, int width, int height, int[] lastScroll, boolean repaintAll, boolean loadImages) {
        Vector vector = new Vector(10);
        int flags = 0;
        // Scaled maps get flag 1; a full repaint of them covers the whole overview window with
        // flag 5.
        if (map.needsRescale()) {
            flags = 1;
            if (repaintAll) {
                flags = 5;
                vector.addElement(new int[]{map.overviewX, map.overviewY, map.contentWidth, map.toUnitLength(map.visibleHeight)});
            } else {
                vector.addElement(new int[]{map.scrollX, map.scrollY, map.visibleWidth, map.visibleHeight});
            }
        } else if (repaintAll) {
            int[] movedRect = null;
            // A scroll along one axis by at most one view copies the kept pixels and repaints only
            // the strip that was uncovered.
            if (lastScroll != null && Math.abs(map.scrollX - lastScroll[0]) <= map.visibleWidth && Math.abs(map.scrollY - lastScroll[1]) <= map.visibleHeight) {
                if (lastScroll[0] != map.scrollX && lastScroll[1] == map.scrollY) {
                    // horizontal scroll: move the kept pixels and repaint only the uncovered strip
                    try {
                        int delta = Math.abs(map.scrollX - lastScroll[0]);
                        int sign = map.scrollX - lastScroll[0] > 0 ? 1 : -1;
                        // Scrolling forward by delta copies from scrollX+delta to scrollX. For
                        // example, with visibleWidth 240 and delta 10, 230 pixels are moved and only
                        // the 10 pixel strip at scrollX+230 is repainted.
                        int srcX = sign == 1 ? map.scrollX + delta : map.scrollX;
                        int dstX = sign == 1 ? map.scrollX : map.scrollX + delta;
                        int keptWidth = map.visibleWidth - delta;
                        painter.copyArea(srcX, map.scrollY, keptWidth, map.visibleHeight, dstX, map.scrollY, host.metrics[16], host.metrics[17]);
                        movedRect = new int[]{dstX, map.scrollY, keptWidth, map.visibleHeight};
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
                        int keptHeight = map.visibleHeight - delta;
                        painter.copyArea(map.scrollX, srcY, map.visibleWidth, keptHeight, map.scrollX, dstY, host.metrics[16], host.metrics[17]);
                        movedRect = new int[]{map.scrollX, dstY, map.visibleWidth, keptHeight};
                        y = map.scrollY + (sign == 1 ? keptHeight : 0);
                        height = delta;
                    } catch (Throwable throwable) {}
                } else {
                    // A diagonal scroll repaints everything (flag 4).
                    flags = 4;
                }
            } else {
                flags = 4;
            }
            // After a copy, a focus change inside the moved area is added as regions, because the
            // copied pixels still show the old highlight.
            if (!AppBootstrap.hasFlag(flags, 4) && movedRect != null && map.prevIndex != map.focusedElement) {
                Vector regions = new Vector(4);
                collectItemRects(map, regions, map.focusedElement);
                collectItemRects(map, regions, map.prevIndex);
                int[] clipped = new int[4];
                for (int n = 0; n < regions.size(); n++) {
                    if (AppBootstrap.intersect((int[]) regions.elementAt(n), movedRect, clipped)) {
                        vector.addElement(new int[]{clipped[0], clipped[1], clipped[2], clipped[3]});
                    }
                }
            }
            // The strip region, or the full view when nothing was copied.
            vector.addElement(new int[]{x, y, width, height});
        } else {
            if (map.inMouseMode()) {
                // Adds a fixed 22 by 22 box near the drawn cursor when the map is in mouse mode.
                vector.addElement(new int[]{map.drawnCursorX - 6, map.drawnCursorY - 2, 22, 22});
            }
            collectItemRects(map, vector, map.prevIndex);
            // The focus region is added only when it differs, so the same area is not painted
            // twice.
            if (map.focusedElement != map.prevIndex) {
                collectItemRects(map, vector, map.focusedElement);
            }
        }
        if (loadImages) {
            // Flag 2 lets drawLabeledItem load missing images.
            flags |= 2;
        }
        drawRegions(painter, map, vector, flags);
        vector.removeAllElements();
    }

    /**
     * Dispatches one element to its drawing routine by kind and subKind. Every exception is
     * ignored, so one bad cell does not stop the paint.
     */
    private final void drawCell(TileMap map, int index, Painter painter, Board board, int x, int y, int width, int height, int flags) {
        try {
            byte kind = map.kinds[index];
            byte subKind = map.subKinds[index];
            switch (kind) {
                case -125:
                    drawIconItem(painter, map, index);
                    return;
                case -124:
                    drawTabHeader(painter, map, index);
                    return;
                case -123:
                case -122:
                    // Kinds -123 and -122 are drawn only by an OverlayView menu.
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
                    if (this.host.theme != 3) {
                        int offset = map.dataOffsets[index];
                        int color;
                        // A colour of -1 draws nothing.
                        if ((color = AppBootstrap.readInt(map.dataBytes, offset)) != -1) {
                            painter.save();
                            int left = map.elementX[index];
                            int top = map.elementY[index];
                            int w = map.elementWidth[index];
                            int h = map.elementHeight[index];
                            painter.setColor(color);
                            if (map.needsRescale()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                                w = Math.max(map.scaleHeight(w), 1);
                                h = Math.max(map.scaleSpan(h), 1);
                            }
                            painter.fillRect(left, top, w, h);
                            painter.restore();
                        }
                    }
                    return;
                }
                case 12: {
                    if (subKind == 7) {
                        return;
                    }
                    // Form controls read their record through rows.
                    short itemIndex = map.rows[index];
                    Record item = (Record) map.records.elementAt(itemIndex);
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
                            int left = map.elementX[index];
                            int top = map.elementY[index];
                            int w = map.elementWidth[index];
                            int h = map.elementHeight[index];
                            int padding = 5;
                            boolean scaled;
                            if (scaled = map.needsRescale()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                                w = map.scaleHeight(w);
                                h = map.scaleSpan(h);
                                padding = map.scaleHeight(5);
                            }
                            painter.setColor(this.host.colors[44]);
                            painter.fillRect(left + 1, top + 1, w - 2, h - 2);
                            // Scaled maps show only the box, without text.
                            if (!scaled && text != null && text.length() > 0) {
                                painter.setColor(this.host.colors[43]);
                                // The text is cut to the box width less padding and given a
                                // two-dot ending.
                                int fit = AppBootstrap.fitIndex(text, w - (padding << 1), map.font);
                                String shown;
                                if (subKind != 1) {
                                    if (fit != text.length()) {
                                        shown = AppBootstrap.concat(text.substring(0, fit), "..");
                                    } else {
                                        shown = text;
                                    }
                                } else {
                                    // Subkind 1 hides the text behind a fixed mask.
                                    shown = "*********";
                                }
                                painter.setFont(map.font);
                                painter.drawString(shown, left + padding, top, w - (padding << 1), h, 1, 2);
                            }
                            painter.setColor(this.host.colors[40]);
                            painter.drawRect(left, top, w, h);
                            painter.restore();
                            return;
                        }
                        case 2: {
                            // checkbox
                            boolean checked = item.checked;
                            boolean dark = this.host.theme == 3;
                            // Icons 20 and 21 (40 and 41 on theme 3) are the unchecked and checked
                            // images.
                            Image image = checked ? this.host.getIcon(dark ? 41 : 21) : this.host.getIcon(dark ? 40 : 20);
                            int left = map.elementX[index];
                            int top = map.elementY[index];
                            if (map.needsRescale()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                            }
                            painter.drawImage(image, left, top, 0);
                            return;
                        }
                        case 3: {
                            // radio button
                            boolean checked = item.checked;
                            boolean dark = this.host.theme == 3;
                            Image image = checked ? this.host.getIcon(dark ? 39 : 19) : this.host.getIcon(dark ? 38 : 18);
                            int left = map.elementX[index];
                            int top = map.elementY[index];
                            if (map.needsRescale()) {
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
                            int left = map.elementX[index];
                            int top = map.elementY[index];
                            int w = map.elementWidth[index];
                            int h = map.elementHeight[index];
                            int padding = 5;
                            int bottom = map.elementY[index] + map.elementHeight[index];
                            boolean scaled;
                            if (scaled = map.needsRescale()) {
                                left = map.scaleDown(left);
                                top = map.scaleOffset(top);
                                w = map.scaleHeight(w);
                                h = map.scaleSpan(h);
                                padding = map.scaleHeight(5);
                            }
                            painter.pushClip();
                            painter.clipRect(left, top, w, h);
                            painter.setColor(this.host.colors[44]);
                            painter.fillRect(left + 1, top + 1, w - 2, h - 2);
                            if (!scaled && AppBootstrap.hasText(text)) {
                                painter.setColor(this.host.colors[43]);
                                int lineY = top + 2;
                                String rest = text;
                                int lineHeight = AppBootstrap.fontHeight(map.font);
                                // Wraps lines until past the element bottom or until the text runs
                                // out.
                                while (lineY <= bottom) {
                                    int fit = AppBootstrap.wrapChars(rest, w - padding, null, map.font, true);
                                    String line = rest.substring(0, fit);
                                    painter.setFont(map.font);
                                    painter.drawText(line, left + padding, lineY, w - padding, lineHeight, 1, 2, true);
                                    if (fit == rest.length()) {
                                        break;
                                    }
                                    lineY += lineHeight;
                                    rest = rest.substring(fit, rest.length());
                                }
                            }
                            painter.setColor(this.host.colors[40]);
                            painter.drawBorder(left, top, w, h, 0, true);
                            painter.popClip();
                            painter.restore();
                            return;
                        }
                        case 30:
                        case 31:
                            drawCheckableItem(painter, map, index);
                            return;
                        default:
                            // Other subkinds draw a labelled box with the url, or with the title
                            // when the url is empty.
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
                    // Three 4-byte values follow: line count, stroke style and colour.
                    int lineCount = AppBootstrap.readInt(map.dataBytes, offset);
                    offset += 4;
                    int style = AppBootstrap.readInt(map.dataBytes, offset);
                    offset += 4;
                    int color = AppBootstrap.readInt(map.dataBytes, offset);
                    int top = map.elementY[index];
                    int w = map.elementWidth[index];
                    painter.setColor(color);
                    if (map.needsRescale()) {
                        top = map.scaleOffset(top);
                        w = Math.max(map.scaleHeight(w), 1);
                        lineCount = Math.max(map.scaleSpan(lineCount), 1);
                    }
                    for (int line = 0; line < lineCount; line++) {
                        // Style 1 uses stroke style 0; every other style uses 1.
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

    /**
     * Scaled text is drawn as a bar. Only x, y and width are scaled, and the last argument, which
     * callers pass a colour in, goes to fillBar unchanged.
     */
    private static void drawScaledBar(TileMap map, Painter painter, int x, int y, int width, int height, int size) {
        painter.fillBar(map.scaleDown(x), map.scaleOffset(y), map.scaleHeight(width), size);
    }

    /**
     * Draws a text run. Colour, underline, font and string index are read from the data and line
     * breaks from slotData; the focused run gets a highlight box.
     */
    private static void drawTextItem(int item, TileMap tm, Painter g, Board board, int clipX, int clipY, int clipWidth, int clipHeight) {
        char[] string = null;
        try {
            int offs = tm.dataOffsets[item];
            boolean isDarkTheme = board.theme == 3;
            boolean sTextType = AppBootstrap.isInput(tm.kinds[item], tm.subKinds[item]);
            boolean sSelectedItem = tm.prevIndex != -1 && tm.prevIndex == item;
            if (sTextType) {
                offs += 4;
            }
            int color = AppBootstrap.readInt(tm.dataBytes, offs);
            offs += 4;
            // Only colors outside the two excluded values are remapped; -1577058305 and
            // non-special text on the dark theme map to colors[47], -1560281089 and special
            // text on that theme to colors[48].
            if ((color != 260985 || tm.layerType != 1) && color != 13639824) {
                if (color != -1577058305 && (!isDarkTheme || sTextType)) {
                    if (color == -1560281089 || isDarkTheme && sTextType) {
                        color = board.colors[48];
                    }
                } else {
                    color = board.colors[47];
                }
            }
            if (tm.needsRescale()) {
                drawScaledBar(tm, g, tm.elementX[item], tm.elementY[item], tm.elementWidth[item], tm.elementHeight[item], color);
                return;
            }
            // Bit 1 of the flags word turns on the underline, drawn through the middle of the
            // line.
            boolean bUnderlined = (AppBootstrap.readInt(tm.dataBytes, offs) & 1) == 1;
            offs += 4;
            int font = AppBootstrap.readInt(tm.dataBytes, offs);
            offs += 4;
            // Elements continued from the focused one are highlighted too.
            boolean bFocused = item == tm.focusedElement || AppBootstrap.isContinuation(tm, tm.focusedElement, item);
            int idxString = AppBootstrap.readInt(tm.dataBytes, offs);
            offs += 4;
            if (tm.textRuns != null && idxString >= 0 && idxString < tm.textRuns.size()) {
                string = (char[]) tm.textRuns.elementAt(idxString);
            }
            // slotData holds the line breaks: [0] bounds the loop, then come the break positions,
            // and the last entry is the first line's height.
            int idxBreaks = AppBootstrap.readShort(tm.dataBytes, offs);
            int[] indices = idxBreaks < tm.slotData.length && idxBreaks >= 0 ?
                    (int[]) tm.slotData[idxBreaks] : null;
            if (indices == null) {
                return;
            }
            Font oldFont = g.getFont();
            int fheight = AppBootstrap.fontHeight(font);
            if (AppBootstrap.getFont(font) != null) {
                g.setFont(AppBootstrap.getFont(font));
            }
            int boxColor;
            if (bFocused) {
                if (sSelectedItem) {
                    boxColor = board.colors[22];
                } else {
                    boxColor = board.colors[12];
                }
            } else {
                boxColor = tm.lineColors[tm.elementLine[item]];
            }
            // This sentinel color, and any unfocused item on the dark theme, fall back to the
            // board default highlight.
            if (boxColor == -1140850689 || (!bFocused && isDarkTheme)) {
                boxColor = Board.defaultColor;
            }
            int n;
            // Multi-line runs are drawn slice by slice.
            if (indices.length > 1) {
                g.setColor(color);
                int dOffset = 0;
                // A negative rows value indents the lines; below -10000 the indent is not applied
                // to the first line's x.
                if (tm.rows[item] < 0) {
                    dOffset = -tm.rows[item] - 1;
                }
                if (tm.rows[item] < -10000) {
                    dOffset -= 10000;
                }
                int currOffsX = -tm.elementX[item];
                if (tm.rows[item] > -10000) {
                    currOffsX += dOffset;
                }
                int striPrev = 0;
                int currOffsY = -tm.elementY[item];
                // the last entry holds the height of the first line, -1 once used
                int firstLineHeight = indices[indices.length - 1];
                // Each slice runs from the previous break to indices[n].
                for (n = 1; n < indices[0]; ++n) {
                    boolean doRendering = AppBootstrap.rectsOverlap(currOffsX, currOffsY, Math.max(tm.visibleWidth, tm.contentWidth), AppBootstrap.fontHeight(font),
                            clipX, clipY, clipWidth, clipHeight);
                    int sliceWidth = AppBootstrap.charsWidthRange(font, string, striPrev, indices[n] - striPrev);
                    // Focused text is drawn on a highlight box in boxColor and then in colors[11];
                    // the color stays switched for all later lines.
                    if (bFocused && doRendering) {
                        g.setColor(boxColor);
                        g.fillBox(currOffsX - 2, currOffsY, sliceWidth + 4, fheight);
                        g.fillRect(currOffsX - 1, currOffsY, sliceWidth + 2, fheight);
                        if (bFocused) {
                            color = board.colors[11];
                        }
                        g.setColor(color);
                    }
                    if (doRendering) {
                        g.drawChars(string, striPrev, indices[n] - striPrev, currOffsX, currOffsY);
                        if (bUnderlined) {
                            g.drawLine(currOffsX, currOffsY + (fheight >> 1), currOffsX + sliceWidth - 1, currOffsY + (fheight >> 1));
                        }
                    }
                    striPrev = indices[n];
                    // Later lines start at scrollBarWidth plus the indent.
                    currOffsX = Board.scrollBarWidth + dOffset;
                    // The first advance uses the stored first-line height, every later one the
                    // font height; both add tm.lineSpacing as line spacing.
                    if (firstLineHeight != -1) {
                        currOffsY = currOffsY + firstLineHeight + tm.lineSpacing;
                        firstLineHeight = -1;
                    } else {
                        currOffsY = currOffsY + AppBootstrap.fontHeight(font) + tm.lineSpacing;
                    }
                }
            } else {
                boolean doRendering = AppBootstrap.rectsOverlap(tm.elementX[item], tm.elementY[item], tm.visibleWidth, AppBootstrap.fontHeight(font),
                        clipX, clipY, clipWidth, clipHeight);
                // Single-line runs use the element position directly.
                if (bFocused) {
                    g.setColor(boxColor);
                    g.fillBox(tm.elementX[item] - 2, tm.elementY[item], AppBootstrap.charsWidth(font, string) + 4, fheight);
                    g.fillRect(tm.elementX[item] - 1, tm.elementY[item], AppBootstrap.charsWidth(font, string) + 2, fheight);
                    if (bFocused) {
                        if (isDarkTheme && sSelectedItem) {
                            color = 3635230;
                        } else {
                            color = board.colors[11];
                        }
                    }
                }
                g.setColor(color);
                if (doRendering) {
                    g.drawChars(string, 0, string.length, tm.elementX[item], tm.elementY[item]);
                    if (bUnderlined) {
                        g.drawLine(tm.elementX[item], tm.elementY[item] + (tm.elementHeight[item] >> 1), tm.elementX[item] + tm.elementWidth[item] - 1,
                                tm.elementY[item] + (tm.elementHeight[item] >> 1));
                    }
                }
            }

            if (AppBootstrap.getFont(font) != null) {
                g.setFont(oldFont);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a grey box with icon 45 centred in it and a border.
     */
    private final void drawImageCell(int item, TileMap tm, Painter g) {
        short posx = tm.elementX[item];
        int posy = tm.elementY[item];
        short width = tm.elementWidth[item];
        int height = tm.elementHeight[item];
        Image imgFrame = host.getIcon(45);
        g.setColor(0xdedede);
        g.fillRect(posx + 1, posy + 1, width - 2, height - 2);
        g.drawImage(imgFrame, posx + ((width - imgFrame.getWidth()) >> 1), posy + ((height - imgFrame.getHeight()) >> 1),
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xc6c6c6);
        g.drawRect(posx, posy, width - 1, height - 1);
    }

    /**
     * Draws a box with a small pointer 30 pixels in from its left at the top. Colours come from
     * the data, or are fixed on theme 3.
     */
    private void drawTabHeader(Painter g, TileMap tm, int item) {
        short posx = tm.elementX[item];
        int posy = tm.elementY[item];
        short width = tm.elementWidth[item];
        int height = tm.elementHeight[item];
        int color;
        int bcolor;
        int slope = 6;
        if (host.theme == 3) {
            color = 2371660;
            bcolor = 2106154;
        } else {
            int offset = tm.dataOffsets[item];
            color = AppBootstrap.readInt(tm.dataBytes, offset);
            offset += 4;
            bcolor = AppBootstrap.readInt(tm.dataBytes, offset);
        }

        g.save();
        int x1 = posx + 30;
        int y = posy + 0;
        int x2 = x1;
        try {
            // small triangular tab above the box
            for (int i = 0; i < slope; i++) {
                // Each row of the pointer widens by one pixel per side: border colour outside,
                // fill colour inside.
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
            x1 -= slope;
            y += slope;
            x2 += slope;
            g.setColor(color);
            g.fillBox(posx, y, width, height - slope);
            g.setColor(bcolor);
            g.fillRect(posx + 1, y + 1, width - 2, height - slope - 2);
            // Redraws the box's top edge under the pointer in the fill colour, so the pointer
            // joins the box.
            g.drawLine(x1 + 1, y, x2 - 1, y);
        } catch (Exception ex) {
        }
        g.restore();
    }

    /**
     * Draws an image element: the cached or loaded image, tiled when asked, with an overlay label
     * on wide focused images, or a placeholder with alt text.
     */
    private final void drawLabeledItem(Painter g, TileMap tm, int item, int flags) {
        g.save();
        try {
            int offs = tm.dataOffsets[item];
            // Links keep their reference 4 bytes further in.
            if (tm.kinds[item] == 4) {
                offs += 4;
            }
            int idxParams = AppBootstrap.readInt(tm.dataBytes, offs);
            offs += 4;
            short indexImage = tm.imageIndexes[idxParams];
            int x = tm.elementX[item];
            int y = tm.elementY[item];
            int width = tm.elementWidth[item];
            int height = tm.elementHeight[item];
            // readEntry returns the decoded text and its byte length, which advances the read
            // offset.
            Object[] r = AppBootstrap.readEntry(tm.dataBytes, offs);
            String text = (String) r[0];
            offs += ((Integer) r[1]).intValue();
            int wZoom = 0;
            int hZoom = 0;
            boolean vector = false;
            // A following byte of 1 means a target size is stored.
            if (tm.dataBytes[offs++] == 1) {
                // width and height packed as 12 and 20 bits
                int wh = AppBootstrap.readInt(tm.dataBytes, offs);
                // Example: width 120 and height 240 are stored as (120 << 20) | 240.
                wZoom = wh >>> 20;
                hZoom = wh & 0xfffff;
                vector = true;
            }
            boolean emptyTableCell = tm.kinds[item] == 6 && tm.subKinds[item] == -1 && tm.layerType == 0;
            boolean rescaled = tm.needsRescale();
            if (rescaled) {
                x = tm.scaleDown(x);
                y = tm.scaleOffset(y);
                width = Math.max(tm.scaleHeight(width), 1);
                height = Math.max(tm.scaleSpan(height), 1);
                if (vector) {
                    wZoom = Math.max(tm.scaleHeight(wZoom), 1);
                    hZoom = Math.max(tm.scaleHeight(hZoom), 1);
                }
            }
            Image im = null;
            boolean hasSource = false;
            // Images are looked up only when the element is at its natural size and no zoom is in
            // progress.
            if (indexImage >= 0 && tm.imageCache != null && indexImage < tm.imageCache.size()
                    && tm.elementWidth[item] == tm.widths[item] && tm.elementHeight[item] == tm.heights[item] && tm.scaleDir == 0) {
                try {
                    String strKey = (String) tm.imageNames.elementAt(idxParams);
                    // Flag 2 in flags selects mode 0 (load now) or 1 (queue) depending on size
                    // and selection state; without it the mode is 2 and nothing is loaded.
                    int loadMode = AppBootstrap.hasFlag(flags, 2)
                            ? !tm.isFullSize() && (Board.hasSelection() || AppBootstrap.selectedSlot == -1) ? 0 : 1
                            : 2;
                    if (AppBootstrap.isEmpty(strKey)) {
                        // An empty name keys the image by the map's toString and the index.
                        strKey = AppBootstrap.concat(tm.toString(), String.valueOf(indexImage));
                    }
                    // The cache key includes the drawn size, so the same image at two sizes is
                    // cached twice.
                    Long nthKey = AppBootstrap.loadKey(strKey, vector ? wZoom : width, vector ? hZoom : height);
                    Image nthImage = Board.cachedImage(nthKey);
                    if (nthImage == null) {
                        nthImage = (Image) tm.imageCache.elementAt(indexImage);
                    }
                    // a missing image is loaded now (mode 0) or queued (mode 1) once scrolling has settled
                    if (loadMode != 2 && (tm.isFullSize() && tm.scrollY == tm.targetScrollY || !tm.isFullSize() && tm.overviewY == tm.overviewTargetY)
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

            boolean darkTheme = this.host.theme == 3;
            if (im != null && im != AppBootstrap.placeholderImage && width > 0 && height > 0) {
                if (AppBootstrap.useTiling(tm)) {
                    int w = im.getWidth();
                    int h = im.getHeight();
                    int xc = g.getClipX();
                    int yc = g.getClipY();
                    int wc = g.getClipWidth();
                    int hc = g.getClipHeight();
                    // tiny tiles over a large area are first enlarged to cut the number of draw calls
                    if ((wc * hc) / (w * h) > 500 && (w * h) < 625) {
                        // Example: a 10x10 tile under a 240x300 clip gives 72000 / 100 = 720,
                        // above 500. The clip holds more rows than columns, so the tile is rebuilt
                        // 40 pixels tall.
                        int nw = w, nh = h;
                        if ((wc / w) > (hc / h)) {
                            nw = w << 2;
                        } else {
                            nh = h << 2;
                        }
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
                    // One draw when the image covers the element; otherwise only the tiles inside
                    // the clip are drawn.
                    if (w >= width && h >= height) {
                        g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int j = y; j < y + height; j += h) {
                            for (int k = x; k < x + width; k += w) {
                                if (AppBootstrap.rectsOverlap(xc, yc, wc, hc, k, j, w, h)) {
                                    g.drawImage(im, k, j, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                } else {
                    g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);
                }

                // The overlay label appears only on the focused, wider-than-screen item of a layer
                // of type 1 without flag 8 in the main window.
                if (width > Board.screenWidth - Board.scrollBarWidth && !AppBootstrap.hasFlag(tm.layerFlags, 8) &&
                        tm.layerType == 1 && item == tm.focusedElement && windowType == 0) {
                    g.pushClip();
                    g.clipRect(x, y, width, height);
                    String snippet = WebClient.dialogMessages[95];
                    g.setColor(host.colors[10]);
                    AppBootstrap.prepare();
                    g.fillRect(x + 3, y + 3, AppBootstrap.stringWidth(0, snippet) + 2, AppBootstrap.fontHeight(0) + 4);
                    g.setColor(0xffffff);
                    g.setFont(0);
                    g.drawString(snippet, x + 4, y + 4);
                    g.popClip();
                }
            } else if ((!emptyTableCell || im != null && im != AppBootstrap.placeholderImage) && width > 0 && height > 0) {
                // Empty table cells without an image draw nothing.
                int colorFrame = darkTheme ? 3033970 : 13684944;
                int colorText = darkTheme ? 3033970 : 0;
                String dispText = AppBootstrap.isEmpty(text) ?
                        WebClient.dialogMessages[22] : text;
                // Without a source, a framed box with an icon and the alt text is drawn. With a
                // source or when scaled, a plain grey box is drawn.
                if (!rescaled && !hasSource) {
                    g.setColor(colorFrame);
                    g.fillBox(x, y, width, height);
                    g.setColor(colorText);
                    g.setFont(0);
                    Image img;
                    // The icon is dropped when the text needs nearly the whole width.
                    if (!AppBootstrap.isEmpty(dispText) &&
                            (width <= (AppBootstrap.stringWidth(this.host.font, dispText) + 16))) {
                        img = null;
                    } else {
                        // Icon 31 while this window is loading the current view, icon 32
                        // otherwise.
                        int activeIdx =
                                isCapturing() && loader != null && loader.target == resolveItem(getSelectedItem()) ?
                                        31 : 32;
                        img = host.getIcon(activeIdx);
                    }
                    if (img != null) {
                        g.pushClip();
                        g.clipRect(x, y, width - 2, height - 2);
                        g.drawImage(img, ++x, ++y, Graphics.TOP | Graphics.LEFT);
                        g.popClip();
                        x += img.getWidth();
                        width -= img.getWidth() + 1;
                    }
                    g.drawString(dispText, x + 1, y, width - 3, height - 2, 1, 1);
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

    /**
     * Draws a suggestion row: a themed gradient, an icon box, the focus frame when focused, and
     * the text.
     */
    private final void drawSuggestion(int item, Record rp, TileMap tm, Painter g) {
        if (item == -1 || rp == null) {
            return;
        }
        if (rp == null || tm == null || g == null) {
            return;
        }
        g.save();
        try {
            int[] coords = new int[4];
            computeItemBounds(tm, item, coords);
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
            // Vertical centre of the inner box, later shifted 2 pixels down for keywords and 2 up
            // otherwise.
            int wy = (starty + ((height + 2) / 2) - 1) - (bbHeight / 2);
            boolean focused = tm.focusedElement == item;
            String kind = AppBootstrap.decodeString(rp.header);
            String text = AppBootstrap.decodeString(rp.params);
            if (kind.equals("ext:uip")) {
                icon = host.getIcon(13);
            } else if (kind.equals("keyword")) {
                icon = host.getCursorImage();
                if (icon == null || host.activeLayer == -1) {
                    icon = host.getIcon(11);
                }
                isKeyword = true;
            }
            if (isKeyword) {
                wy += 2;
            } else {
                wy -= 2;
            }
            int[] gradient = null;
            int[] topLines = null;
            int[] bottomLines = null;
            int[] bcolor = null;
            switch (host.theme) {
                case 0:
                case 2:
                    if (isKeyword) {
                        gradient = new int[]{11119017, 10921638, 10592673, 10395294, 10132122, 9868950, 9408399, 9145227,
                                8750469, 8487297};
                        topLines = new int[]{13355980, 12040119};
                    } else {
                        gradient = new int[]{8224125, 7895160, 7500402, 7303023, 6974058, 6776679, 6513507, 6381921,
                                6316128, 6250335};
                        bottomLines = new int[]{5066061, 4276288};
                    }
                    bcolor = new int[]{9605778, 16777215};
                    break;
                case 1:
                    if (isKeyword) {
                        gradient = new int[]{16763601, 16762831, 16762317, 16761547, 16761033, 16760005, 16758978,
                                16758207, 16757437, 16690617};
                        topLines = new int[]{16706286, 268359133};
                    } else {
                        gradient = new int[]{16691130, 16689846, 16689076, 16688305, 16687534, 16686507, 16685993,
                                16685222, 16684452, 16684452};
                        bottomLines = new int[]{16614300, 15820423};
                    }
                    bcolor = new int[]{15107226, 16777215};
                    break;
                case 4:
                    if (isKeyword) {
                        gradient = new int[]{16768428, 16702634, 16702375, 16701860, 16636065, 16635806, 16569755,
                                16569495, 16503444, 16437392};
                        topLines = new int[]{16445925, 16506809};
                    } else {
                        gradient = new int[]{16437134, 16436874, 16370822, 16304771, 16304511, 16238460, 16238202,
                                16237944, 16172149, 16172148};
                        bottomLines = new int[]{16306062, 14594153};
                    }
                    bcolor = new int[]{9605778, 16777215};
                    break;
                case 3:
                    if (isKeyword) {
                        gradient = new int[]{1645085};
                        topLines = new int[]{2369068, 1645085};
                    } else {
                        gradient = new int[]{1645085};
                        bottomLines = new int[]{723984};
                    }
                    bcolor = new int[]{3554628, 723984};
                    break;
                default:
                    break;
            }

            g.fillGradient(gradient, startx, starty, width, height, true);

            // Keywords get the topLines along the top edge, other kinds the bottomLines along the
            // bottom edge.
            if (isKeyword) {
                for (int i = 0; i < topLines.length; ++i) {
                    g.setColor(topLines[i]);
                    g.drawLine(startx, starty + i, startx + width - 1, starty + i);
                }
            } else {
                for (int i = 0; i < bottomLines.length; ++i) {
                    g.setColor(bottomLines[i]);
                    g.drawLine(startx, starty + height - bottomLines.length + i, startx + width - 1,
                            starty + height - bottomLines.length + i);
                }
            }

            where = drawIconBox(g, icon, where, wy, where2, bbHeight + 1, host, bcolor[1]);
            // drawIconBox returned the x where the text starts.
            if (focused) {
                drawFrame(g, startx + space, wy, where2, bbHeight + 1, tm.kinds[item], tm.subKinds[item], 1);
            }

            String shown = text;
            // The text is cut to the row width less 10 pixels.
            int nfit = AppBootstrap.fitIndex(text, width - 10, tm.font);
            if (nfit != text.length()) {
                shown = AppBootstrap.concat(text.substring(0, nfit), "..");
            }
            g.setColor(bcolor[0]);
            g.setFont(tm.font);
            g.drawString(shown, where, wy, where2 - (where - startx), bbHeight + 1, 1, 2);
        } catch (Exception ex) {
        } finally {
            g.restore();
        }
    }

    /**
     * Fills a box, draws the icon 5 pixels in and a bevel, and returns the x past the icon plus 5.
     */
    private static int drawIconBox(Painter g, Image icon, int x, int y, int w, int h, Board host, int bcolor) {
        g.save();
        int[] data = null;

        switch (host.theme) {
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
            if (icon != null) {
                g.pushClip();
                g.clipRect(x, y, w, h);
                g.drawImage(icon, x + 5, y + ((h - icon.getHeight()) >> 1),
                        Graphics.TOP | Graphics.LEFT);
                off += icon.getWidth() + 5;
                icon.getWidth();
                g.popClip();
            }
        } catch (Exception ex) {
        }
        g.drawBevel(x, y, w, h, data);
        g.restore();
        return off + 5;
    }

    /**
     * Draws a field with a button at its right edge: a camera icon for subtype 62, otherwise a
     * text button.
     */
    private final void drawItemCell(Painter g, TileMap item, Record obj, int itemIdx) {
        g.save();
        try {
            int itemX = item.elementX[itemIdx];
            int itemY = item.elementY[itemIdx];
            int itemW = item.elementWidth[itemIdx];
            int itemH = item.elementHeight[itemIdx];
            boolean isCamera = obj.subtype == 62;
            String label = obj.title;
            String buttonText = WebClient.dialogMessages[51];
            int buttonWidth = AppBootstrap.stringWidth(item.font, buttonText) + 4;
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
                buttonWidth = item.scaleHeight(buttonWidth);
            }
            // the button sits at the right edge of the cell
            int buttonX = itemX + itemW - buttonWidth;
            int buttonY = itemY;
            int labelRight = buttonX - 1;
            g.setColor(paletteRef[0]);
            g.fillRect(itemX + 1, itemY + 1, itemW - 2, itemH - 2);
            g.setColor(paletteRef[1]);
            g.drawRect(itemX, itemY, itemW, itemH);
            g.drawLine(buttonX - 1, itemY, buttonX - 1, itemY + itemH - 1);
            if (label != null && !item.needsRescale()) {
                g.setColor(host.colors[43]);
                // Photo labels carry an index checked against item.removed. A present entry shows
                // the label without its first 8 characters; a missing one clears the record title
                // for good.
                if (label.startsWith("photo://UC_Photo_")) {
                    int idx = Integer.parseInt(label.substring("photo://UC_Photo_".length(), label.indexOf(".png")));
                    if (item.removed != null && idx < item.removed.size() && item.removed.elementAt(idx) != null) {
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
            g.fillGradient(new int[]{paletteRef[2], paletteRef[3], paletteRef[4], paletteRef[5]}, buttonX, buttonY + 1,
                    buttonWidth - 2, itemH - 2, true);
            g.setColor(paletteRef[6]);
            g.fillBox(buttonX, buttonY + 1, buttonWidth - 2, itemH - 3);
            if (!item.needsRescale()) {
                if (isCamera) {
                    Image image;
                    if ((image = host.getIcon(103)) != null) {
                        g.drawImage(image, buttonX + (buttonWidth >> 1), buttonY + (itemH >> 1), 3);
                    }
                } else {
                    g.setColor(paletteRef[7]);
                    g.drawString(buttonText, buttonX, buttonY, buttonWidth, itemH, 2, 2);
                }
            }
        } catch (Exception ex) {
            return;
        } finally {
            g.restore();
        }
    }

    /**
     * Draws a button-like box with optional custom colours and centred text.
     */
    private final void drawLabelItem(Painter g, TileMap item, String formDescription, int index, int subKind) {
        g.save();
        int itemX = item.elementX[index];
        int itemY = item.elementY[index];
        int itemW = item.elementWidth[index];
        int itemH = item.elementHeight[index];
        boolean rescaled = item.needsRescale();
        int offs = item.dataOffsets[index];
        int fontColor = -1;
        int boxColor = -1;
        // optional custom text and box colours stored in the item's data
        if (item.dataBytes[offs++] == 1) {
            // After a first flag byte, the font colour and the box colour each follow their own
            // flag byte.
            if (item.dataBytes[offs++] == 1) {
                fontColor = AppBootstrap.readInt(item.dataBytes, offs);
                offs += 4;
            }
            if (item.dataBytes[offs++] == 1) {
                boxColor = AppBootstrap.readInt(item.dataBytes, offs);
            }
        }
        boolean lowLum = host.theme == 3;
        // Theme 3 forces palette[13]; otherwise the custom colour or palette[6] is used.
        fontColor = lowLum ? palette[13] : fontColor == -1 ? palette[6] : fontColor;
        if (rescaled) {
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
            gradients = new int[]{boxColor};
        }
        // A custom box colour gives a single-colour fill; the default is the four-step palette
        // gradient.
        g.fillGradient(gradients, itemX + 1, itemY + 1, itemW - 3, itemH - 2, true);
        g.setColor(lowLum ? palette[11] : boxColor == -1 ? palette[4] : boxColor);
        g.fillBox(itemX + 1, itemY + 1, itemW - 3, itemH - 3);
        g.setColor(lowLum ? palette[12] : boxColor == -1 ? palette[5] : boxColor);
        g.drawRect(itemX, itemY, itemW, itemH);
        boolean hasValuatorForm = AppBootstrap.hasValue(item);
        // The description is hidden when the item has a value and subKind is 9.
        if (AppBootstrap.hasText(formDescription) && (!hasValuatorForm || subKind != 9)) {
            if (rescaled) {
                // Recomputed from the unscaled arrays, because itemX and the others were already
                // scaled above. The box is centred: it starts 3/8 of the width in and 1/4 of the
                // height down, and is 1/4 of the width wide and 1/2 of the height high. For a width
                // of 160 that is x+60, 40 wide.
                itemX = item.elementX[index] + (item.elementWidth[index] >> 3) * 3;
                itemY = item.elementY[index] + (item.elementHeight[index] >> 2);
                itemW = item.elementWidth[index] >> 2;
                itemH = item.elementHeight[index] >> 1;
                g.pushClip();
                g.setClip(item.scaleDown(itemX), item.scaleOffset(itemY), item.scaleHeight(itemW), item.scaleSpan(itemH));
                drawScaledBar(item, g, itemX, itemY, itemW, itemH, fontColor);
                g.popClip();
            } else {
                g.setColor(fontColor);
                g.drawString(formDescription, itemX, itemY, itemW, itemH, 2, 2);
            }
        }
        g.restore();
    }

    /**
     * Draws a drop-down box: a frame, a 20-pixel button with an arrow, and the caption of the
     * chosen entry.
     */
    private final void drawMenuItem(Painter g, TileMap item, Record object, int index) {
        g.save();
        int[] paletteRef;
        if (host.theme == 3) {
            paletteRef = new int[]{2171691, 3487552, 5001050, 4935257, 4803929, 4738136, 3487809, 6185321, 5066844, 5399395};
        } else {
            paletteRef = new int[]{16777215, 9869722, 15592941, 15198183, 14408667, 14606046, 16777215, 4473924, 5855577,
                    16119285};
        }
        int itemX = item.elementX[index];
        int itemY = item.elementY[index];
        int itemW = item.elementWidth[index];
        int itemH = item.elementHeight[index];
        int btnPadding = 5;
        int itemRight = itemX + itemW;
        int itemBottom = itemY + itemH;
        // the drop-down button takes the last 20 pixels of the row
        int dividerX = itemRight - 20;
        int buttonX = dividerX + 1;
        int drawY = itemY + 1;
        int gradientW = 18;
        int gradientH = itemH - 2;
        int buttonInnerW = 17;
        int buttonInnerH = itemH - 3;
        // arrowX is the horizontal centre of the 20-pixel button, shifted 1 pixel left.
        // arrowY is the vertical centre plus 3. Together they give the tip of the arrow,
        // computed unscaled and then scaled.
        int arrowX = dividerX + (itemRight - dividerX >> 1);
        int arrowY = itemY + (itemBottom - itemY >> 1);
        arrowX--;
        arrowY += 3;
        boolean rescaled = item.needsRescale();
        if (rescaled) {
            itemX = item.scaleDown(itemX);
            itemY = item.scaleOffset(itemY);
            itemW = item.scaleHeight(itemW);
            itemH = item.scaleSpan(itemH);
            dividerX = item.scaleDown(dividerX);
            btnPadding = item.scaleHeight(5);
            buttonX = item.scaleDown(buttonX);
            drawY = item.scaleOffset(drawY);
            gradientW = item.scaleHeight(18);
            gradientH = item.scaleSpan(gradientH);
            buttonInnerW = item.scaleHeight(17);
            buttonInnerH = item.scaleSpan(buttonInnerH);
            arrowX = item.scaleDown(arrowX);
            arrowY = item.scaleOffset(arrowY);
        }
        g.setColor(paletteRef[0]);
        g.fillRect(itemX + 1, itemY + 1, itemW - 2, itemH - 2);
        g.setColor(paletteRef[1]);
        g.drawRect(itemX, itemY, itemW, itemH);
        g.drawLine(dividerX, itemY, dividerX, itemY + itemH - 1);
        g.fillGradient(new int[]{paletteRef[2], paletteRef[3], paletteRef[4], paletteRef[5]}, buttonX, drawY,
                gradientW, gradientH, true);
        g.setColor(paletteRef[6]);
        g.fillBox(buttonX, drawY, buttonInnerW, buttonInnerH);
        if (!rescaled) {
            // downward arrow: shadow first, then the arrow itself
            g.setColor(paletteRef[9]);
            g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
            g.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
            g.setColor(paletteRef[7]);
            g.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
            g.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
            g.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
            g.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
            g.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
            g.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
        }
        // caption of the currently chosen entry
        String menu_text = null;
        // A caption is shown only when params[0] is 0 and selection[0] is a valid index into items.
        // Otherwise the box stays empty.
        if (object.params[0] == 0 && object.selection[0] >= 0 && object.selection[0] < object.items.size()) {
            menu_text = (String) ((Object[]) object.items.elementAt(object.selection[0]))[0];
        }
        if (!rescaled && menu_text != null && menu_text.length() > 0) {
            int fit;
            String shown;
            if ((fit = AppBootstrap.fitIndex(menu_text, dividerX - itemX - (btnPadding << 1), item.font)) != menu_text.length()) {
                shown = AppBootstrap.concat(menu_text.substring(0, fit), "..");
            } else {
                shown = menu_text;
            }
            g.setColor(paletteRef[8]);
            g.setFont(item.font);
            g.drawString(shown, itemX + btnPadding, itemY, dividerX - itemX - (btnPadding << 1), itemH, 1, 2);
        }
        g.restore();
    }

    private final void drawEntryRow(int idx, TileMap item, Painter g) {
        // A missing item, a missing painter or idx -1 paints nothing. Note that g.save() is only
        // called past this check.
        if (idx != -1 && item != null && g != null) {
            g.save();
            try {
                int[] bounds = new int[4];
                computeItemBounds(item, idx, bounds);
                int x = bounds[0];
                int y = bounds[1];
                int width = bounds[2];
                int height = bounds[3];
                String label = null;
                boolean isHighlighted = item.focusedElement == idx;
                short menuIndex = item.rows[idx];
                Bookmark entry = (Bookmark) item.children.elementAt(menuIndex);
                int bgColor = 0;
                int[] surfGradient = null;
                int[] highlightGradient = null;
                int outlineColor = 0;
                int[] textColors = null;
                if (entry != null) {
                    label = entry.title;
                }
                int iconKey = 0;
                // per-theme colours and icon; textColors holds the normal and the highlighted text colour
                switch (host.theme) {
                    case 0:
                    case 2:
                        bgColor = 16250871;
                        outlineColor = 12237498;
                        surfGradient = new int[]{14935011, 15066597, 15198183, 15329769, 15592941, 15790320, 15987699};
                        highlightGradient = new int[]{1404636, 1272276, 1073610, 940222, 807090, 542115, 343448};
                        textColors = new int[]{3092271, 16777215};
                        // Icon choice depends on entry.state and highlight. The entry is
                        // dereferenced here even though it was null-checked above; a null entry
                        // throws and is swallowed by the catch.
                        iconKey = entry.state == 0 ? isHighlighted ? 65 : 66 : isHighlighted ? 63 : 64;
                        break;
                    case 1:
                        bgColor = 16777215;
                        outlineColor = 16753335;
                        surfGradient = new int[]{16771561, 16772075, 16772846, 16773617, 16774388, 16774902, 16775416};
                        highlightGradient = new int[]{16694717, 16693434, 16691124, 16688557, 16685990, 16683423, 16682653};
                        textColors = new int[]{13454181, 16777215};
                        iconKey = entry.state == 0 ? isHighlighted ? 72 : 75 : isHighlighted ? 71 : 74;
                        break;
                    case 3:
                        bgColor = 2237223;
                        outlineColor = 0;
                        surfGradient = new int[]{1316121, 1381914, 1447706, 1513499, 1579036, 1644829, 1645085};
                        highlightGradient = new int[]{1123906, 1123649, 1057855, 926269, 794169, 596790, 530739};
                        textColors = new int[]{3554628, 483233};
                        iconKey = entry.state == 0 ? isHighlighted ? 69 : 70 : isHighlighted ? 67 : 68;
                        break;
                    case 4:
                        bgColor = 16777215;
                        outlineColor = 15258278;
                        surfGradient = new int[]{16710378, 16710636, 16710639, 16710897, 16710900, 16776696, 16776954};
                        highlightGradient = new int[]{16752187, 16750902, 16749360, 16747560, 16745761, 16743961, 16742161};
                        textColors = new int[]{8192000, 5046273};
                        iconKey = entry.state == 0 ? isHighlighted ? 77 : 79 : isHighlighted ? 76 : 78;
                        break;
                    // An unknown theme leaves the gradients null. fillGradient or textColors then
                    // throws, and the catch ends the paint.
                    default:
                        break;
                }
                Image iconSrc = host.getIcon(iconKey);
                int font = item.font;
                // The caption width leaves room for a two-dot ending and the icon.
                int captionWidth = width - AppBootstrap.stringWidth(font, "  ..");
                if (iconSrc != null) {
                    captionWidth -= iconSrc.getWidth();
                }
                if (isHighlighted) {
                    g.fillGradient(highlightGradient, x, y, width, height, true);
                    g.setColor(textColors[1]);
                } else {
                    g.fillGradient(surfGradient, x, y, width, height, true);
                    g.setColor(bgColor);
                    g.drawLine(x, y, x + width - 1, y);
                    g.setColor(outlineColor);
                    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                    g.setColor(textColors[0]);
                }
                if (label != null) {
                    // small bullet in front of the caption
                    g.fillBox(x + 4, y + (height - 2 >> 1), 2, 2);
                    g.drawString(AppBootstrap.truncateText(label, captionWidth, font, null), x + 10, y, captionWidth, height, 1, 2);
                }
                if (iconSrc != null) {
                    // The icon is right-aligned 4 pixels from the edge; 24 is Graphics.TOP |
                    // Graphics.RIGHT.
                    g.drawImage(iconSrc, x + width - 4, y + (height - iconSrc.getHeight() >> 1), 24);
                }
            } catch (Exception e) {
                return;
            } finally {
                g.restore();
            }
            return;
        }
    }

    /**
     * Draws a row with an optional check box (subtype 31) and the label; the focused row gets a
     * background after the box.
     */
    private void drawCheckableItem(Painter g, TileMap item, int idx) {
        g.save();
        short x = item.elementX[idx];
        int y = item.elementY[idx];
        short width = item.elementWidth[idx];
        int height = item.elementHeight[idx];
        Record object = (Record) item.records.elementAt(item.rows[idx]);
        boolean isHighlighted = idx == item.focusedElement;
        // subtype 31 carries a check box in front of the text
        int checkW = object.subtype == 31 ? 18 : 0;
        // Vertical centre for the 18-pixel check box. The text starts after checkW, which is 0 when
        // there is no box.
        int checkY = y + (height - (object.subtype == 31 ? 18 : 0) >> 1);
        Object[] entry;
        String label = (String) (entry = (Object[]) object.items.elementAt(0))[0];
        int bgColor = host.colors[10];
        if (isHighlighted) {
            g.setColor(bgColor);
            g.fillRect(x + checkW + 2, y, width - checkW - 2, height);
        }
        if (object.subtype == 31) {
            g.drawImage(((Boolean) entry[1]).booleanValue() ? host.getIcon(21) : host.getIcon(20), x, checkY, 20);
        }
        g.setColor(isHighlighted ? host.colors[11] : host.colors[48]);
        g.drawText(label, x + checkW + 4, y, width - checkW - 6, height, 1, 2, true);
        g.restore();
    }

    /**
     * Draws an icon item's image and label from host.getItemData.
     */
    public final void drawIconItem(Painter g, TileMap item, int index) {
        short itemX = item.elementX[index];
        int itemY = item.elementY[index];
        short itemW = item.elementWidth[index];
        int itemH = item.elementHeight[index];
        boolean isHighlighted;
        int boxColor = (isHighlighted = item.focusedElement == index) ? host.colors[12] : host.colors[17];
        if (!isHighlighted && host.theme == 3) {
            boxColor = Board.defaultColor;
        }
        Object[] itemData;
        if ((itemData = host.getItemData(true, item, index)) != null) {
            String label = (String) itemData[0];
            Image imgSrc = (Image) itemData[4];
            int nextX = itemX + 2;
            // draw the image and then the text after it
            if (imgSrc != null) {
                int imageY = imgSrc.getHeight() > itemH ? itemY : itemY + (itemH - imgSrc.getHeight() >> 1);
                g.pushClip();
                g.setClip(itemX, itemY, itemW, itemH);
                g.drawImage(imgSrc, nextX, imageY, 20);
                g.popClip();
                nextX += imgSrc.getWidth() + 2;
            }
            if (label != null) {
                int stringW = itemW - (nextX - itemX);
                String shown = AppBootstrap.truncateText(label, stringW, item.font, "...");
                g.setColor(boxColor);
                // The label background covers just the width of the text.
                g.fillRect(nextX - 1, itemY, AppBootstrap.stringWidth(item.font, shown) + 2, itemH);
                g.setColor(isHighlighted ? host.colors[11] : host.colors[48]);
                g.setColor(AppBootstrap.fontColor(item.font));
                g.drawString(shown, nextX, itemY, stringW, itemH, 1, 2);
            }
        }
    }

    private boolean isNotMainWindow() {
        if (windowType > 0) {
            return true;
        }
        return false;
    }

    /**
     * Navigation is locked for every window type other than 0.
     */
    public final boolean isNavigationLocked() {
        return isNotMainWindow();
    }

    /**
     * The scroll position is saved into savedScrollX and savedScrollY only for non-empty maps. commitPending
     * later restores it.
     */
    public static void storeLastPosition(TileMap item) {
        if (item != null && item.count != 0) {
            item.savedScrollX = item.scrollX;
            item.savedScrollY = item.scrollY;
            return;
        }
    }

    /**
     * Marks that no restore is pending; empty maps are left as they are.
     */
    private static void clearPending(TileMap item) {
        if (item != null && item.count != 0) {
            item.savedScrollY = -1;
            return;
        }
    }

    public final void commitPending(TileMap item) {
        // Only a positive savedScrollY triggers a restore, so 0 and -1 both mean nothing is pending.
        // Afterwards it is reset to -1 so the restore runs once.
        if (item != null && item.savedScrollY > 0) {
            // applyScroll adds the saved values to the current targets and clamps the result.
            applyScroll(item, item.savedScrollX, item.savedScrollY);
            host.refreshView();
            item.savedScrollY = -1;
            return;
        }
    }

    /**
     * In scaled mode with the focus flag set, frames the part of the overview that the full-size
     * view covers, with icon 102 centred in it.
     */
    public final void drawFocusFrame(Painter g) {
        if (!Board.focusEnabled) {
            return;
        }
        TileMap item;
        if ((item = resolveItem(getSelectedItem())).needsRescale()) {
            if (item.focusFlag == 0) {
                return;
            }
            // only when the selected tile is fully visible
            if (item.scrollY >= item.overviewY && item.scrollY + item.visibleHeight <= item.overviewY + item.toUnitLength(item.visibleHeight)) {
                // Converts the view rectangle to overview coordinates, 1 pixel in.
                int cameraX = item.scaleDown(item.scrollX) + 1;
                int cameraY = item.scaleOffset(item.scrollY) + 1;
                int frameW = item.scaleHeight(item.visibleWidth) - 2;
                int frameH = item.scaleSpan(item.visibleHeight) - 2;
                g.save();
                drawFrame(g, cameraX, cameraY, frameW, frameH, 12, 14, 2);
                Image icon;
                if ((icon = host.getIcon(102)) != null && icon.getWidth() < frameW && icon.getHeight() < frameH) {
                    // The centring offsets assume a 20-pixel icon.
                    g.drawImage(icon, cameraX + (item.scaleHeight(item.visibleWidth) - 20 >> 1),
                            cameraY + (item.scaleSpan(item.visibleHeight) - 20 >> 1), 20);
                }
                g.restore();
            }
        }
    }

    /**
     * Copies the cursor into its drawn fields and, in mouse mode, draws the cursor icon.
     */
    public final void drawStatusIcon(Painter g) {
        if (!Board.statusEnabled) {
            return;
        }
        TileMap item = resolveItem(getSelectedItem());
        // cursorIcon is copied into drawnCursorIcon before the check, so drawnCursorIcon holds the icon key;
        // the drawn place follows the cursor's target the same way.
        item.drawnCursorIcon = item.cursorIcon;
        item.drawnCursorX = item.cursorX;
        item.drawnCursorY = item.cursorY;
        if (item.inMouseMode()) {
            // icon 104 is not drawn
            if (item.drawnCursorIcon == 104) {
                return;
            }
            // The icon is offset 6 pixels left and 2 up from the cursor point, the same box
            // drawClipped repaints around it.
            g.drawImage(host.getIcon(item.drawnCursorIcon), item.drawnCursorX - 6, item.drawnCursorY - 2, 20);
        }
    }

	/**
	 * Moves the mouse-mode cursor for a key. It probes elements along the move, focuses the
	 * nearest, steps within the focused element, or moves freely, then scrolls to follow. Returns
	 * 1 if the cursor moved, 0 if not, and 2 to pass the key on.
	 */
	private byte computeMove(final TileMap map, final int key, final int keyState) {
		if (!map.inMouseMode()) {
			return 0;
		}
		final TileMap selected = getSelectedItem();
		final int oldCellX = map.cursorX;
		final int oldCellY = map.cursorY;
		// When the cursor was outside the view it is recentred below, and the move then always
		// returns 1.
		final boolean bPointerOK = AppBootstrap.pointInRect(map.cursorX, map.cursorY,
				map.scrollX, map.scrollY, map.visibleWidth,
				map.visibleHeight);

		if (!bPointerOK) {
			// カーソルが表示範囲外なら中央へ
			map.cursorX = (map.scrollX)
					+ (map.visibleWidth >>> 1);
			map.cursorY = (map.scrollY)
					+ (map.visibleHeight >>> 1);
		}

		// At the top row, an upward press with drawnCursorIcon 104 returns 2 only when the host stack
		// holds at least two entries, so a single-entry stack can never request a pop.
		if (map.cursorY == 0) {
			// An up key with keyState 1 at the top row does nothing.
			if (keyState == 1 && key == 1) {
				return 0;
			}
			final boolean bSel = selected.isHidden();
			if (key == 1) {
				if (bSel) {
					if (map.drawnCursorIcon == 104) {
						if (host.tabs.size() < 2) {
							return 0;
						}
						return 2;
					}
					if (selected.anim == 0) {
						map.cursorIcon = 104;
						selected.anim = 1;
						return 1;
					}
					return 0;
				}
				if (map.drawnCursorIcon == 104) {
					return 0;
				}
				map.cursorIcon = 104;
				if (host.tabs.size() < 2) {
					return 0;
				}
				return 2;
			}
			if (key == 6 && selected.isHidden()) {
				if (selected.anim == 0 && (map.drawnCursorIcon == 104)) {
					selected.anim = 1;
					return 1;
				}
				selected.anim = 0;
			}
		}
		selected.anim = 0;
		// Leaving the top-row icon only restores the normal cursor icon (100) for this press.
		if (map.drawnCursorIcon == 104) {
			map.cursorIcon = 100;
			return 1;
		}

		boolean done = false;
		boolean targetFound = false;
		int[] hit;
		try {

			// Cursor step sizes derive from the visible size: with visibleWidth 240, halfCursorW is 15, dx is
			// 30 and edgeW is 30.
			final int halfCursorW = (map.visibleWidth >>> 4);
			final int halfCursorH = (map.visibleHeight >>> 4);
			final int edgeW = (map.visibleWidth >>> 3);
			final int edgeH = (map.visibleHeight >>> 3);
			final int dx = halfCursorW << 1;
			final int dy = halfCursorH << 1;

			// 移動
			int curItem = -1;
			// Reset before scanning; drawnCursorIcon is no longer 104 after this point, so the early
			// branches above will not repeat on the next call unless set again.
			map.drawnCursorIcon = -1;
			// keyState 1 skips element probing and moves the cursor freely by full steps.
			if (keyState != 1) {
				// probe is the rectangle {x, y, w, h}; for keyState 0 it is a thin strip dx or dy
				// long on the side the cursor moves toward, for keyState 2 a 1x1 point at the cursor.
				final int[] probe = new int[4];

				final Vector vec = new Vector(10);

				if (keyState == 0) {
					// 方向
					switch (key) {
					case 2:
						probe[0] = map.cursorX - dx;
						probe[1] = map.cursorY;
						probe[2] = dx;
						probe[3] = 2;
						break;
					case 5:
						probe[0] = map.cursorX;
						probe[1] = map.cursorY;
						probe[2] = dx;
						probe[3] = 2;
						break;
					case 1:
						probe[0] = map.cursorX;
						probe[1] = map.cursorY - dy;
						probe[2] = 2;
						probe[3] = dy;
						break;
					case 6:
						probe[0] = map.cursorX;
						probe[1] = map.cursorY;
						probe[2] = 2;
						probe[3] = dy;
						break;
					}
				} else if (keyState == 2) {
					probe[0] = map.cursorX;
					probe[1] = map.cursorY;
					probe[2] = 1;
					probe[3] = 1;
				}
				//
				for (int index = 0; index < map.count; index++) {

					final short itemX = map.elementX[index];
					final int itemY = map.elementY[index];
					final short itemW = map.elementWidth[index];
					final int itemH = map.elementHeight[index];
					if (itemW == 0 || itemH == 0) {
						continue;
					}
					// A negative elementX marks an item that can span lines; it is split into up to three
					// rectangles (first line, middle block, last line), each tested and recorded
					// separately.
					if (itemX < 0
							&& (AppBootstrap.isInput(map.kinds[index], map.subKinds[index]))) {
						int moffset = map.dataOffsets[index] + 4;
						moffset += 8;
						final int lineHeight = AppBootstrap.fontHeight(AppBootstrap.readInt(
								map.dataBytes, moffset));
						int firstLineX = Math.abs(itemX);
						if (map.rows[index] < 0) {
							firstLineX += -map.rows[index] - 1;
						}
						final int firstLineY = Math.abs(itemY);
						final int lastLineRight = Math.abs(itemW);
						final int lastLineY = Math.abs(itemH);

						int x = firstLineX;
						int y = firstLineY;
						// The first line runs from its start to the right margin.
						int width = map.contentWidth - firstLineX - map.margin;
						int height = lineHeight;
						if (AppBootstrap.rectsOverlap(probe[0], probe[1], probe[2], probe[3], x, y, width, height)) {
							vec.addElement(new int[] { index, x, y, width, height });
						}
						// A middle block exists only when the run spans more than two lines.
						if ((lastLineY - firstLineY) > lineHeight * 2) {
							x = map.margin;
							y = firstLineY + lineHeight + map.lineSpacing;
							width = map.contentWidth - (map.margin * 2);
							height = lastLineY - y;
							if (AppBootstrap.rectsOverlap(probe[0], probe[1], probe[2], probe[3], x, y, width, height)) {
								vec.addElement(new int[] { index, x, y, width, height });
							}
						}
						x = map.margin;
						y = lastLineY;
						width = lastLineRight - map.margin;
						height = lineHeight;
						if (AppBootstrap.rectsOverlap(probe[0], probe[1], probe[2], probe[3], x, y, width, height)) {
							vec.addElement(new int[] { index, x, y, width, height });
						}
					} else if (AppBootstrap.rectsOverlap(probe[0], probe[1], probe[2], probe[3],
							itemX, itemY, itemW, itemH)) {
						// Collapsed groups skip to their end; selectable elements are recorded
						// with their rectangles.
						if (map.kinds[index] == 14
								&& (map.dataBytes[map.dataOffsets[index]] & 1) != 0) {
							if (map.rows[index] == -1) {
								break;
							}
							index = map.rows[index] - 1;
						} else if (AppBootstrap.isSelectable(map.kinds[index], map.subKinds[index])) {
							vec.addElement(new int[] { index, itemX, itemY,
									itemW, itemH });
						}
					} else if (map.kinds[index] == 14) {
						if (map.rows[index] <= 0) {
							break;
						}
						index = map.rows[index] - 1;
					}
				}

				//
				int delta = Integer.MAX_VALUE;
				final int size = vec.size();
				// keyState 2 picks the last hit in scan order, so later entries win when rectangles
				// overlap.
				if (keyState == 2) {
					if (size > 0) {
						hit = (int[]) vec.elementAt(size - 1);
						map.focusedElement = (short) hit[0];
						map.cursorIcon = 101;
					} else {
						map.focusedElement = -1;
						map.cursorIcon = 100;
					}
					done = true;
				} else if (keyState == 0) {
					// keyState 0 scans hits from last to first. A hit that holds the old cursor
					// either takes focus or lets the cursor step half a cursor within it.
					for (int index = size - 1; index >= 0; index--) {
						hit = (int[]) vec.elementAt(index);
						if (AppBootstrap.pointInRect(oldCellX, oldCellY, hit[1], hit[2],
								hit[3], hit[4])) {
							if (hit[0] != map.focusedElement) {
								map.focusedElement = (short) hit[0];
								map.cursorIcon = 101;
								curItem = index;
								break;
							}
							// 同一要素内ではカーソルを移動
							done = false;
							int next;
							switch (key) {
							case 1:
								if ((next = map.cursorY - halfCursorH) >= hit[2]) {
									map.cursorY = next;
									done = true;
								}
								break;
							case 2:
								if ((next = map.cursorX - halfCursorW) >= hit[1]) {
									map.cursorX = next;
									done = true;
								}
								break;
							case 5:
								if ((next = map.cursorX + halfCursorW) <= hit[1]
										+ hit[3]) {
									map.cursorX = next;
									done = true;
								}
								break;
							case 6:
								if ((next = map.cursorY + halfCursorH) <= hit[2]
										+ hit[4]) {
									map.cursorY = next;
									done = true;
								}
								break;
							}
							if (done) {
								map.cursorIcon = 101;
								break;
							}
						} else {
							// メニューのもっとも近い物を算出
							int dist;
							switch (key) {
							case 1:
								// Distance from the drawn cursor to the hit's near edge in the
								// move direction; the smallest distance wins.
								if ((dist = map.drawnCursorY - hit[2]) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 2:
								if ((dist = map.drawnCursorX - (hit[1] + hit[3])) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 5:
								if ((dist = hit[1] - map.drawnCursorX) < delta) {
									curItem = index;
									delta = dist;
								}
								break;
							case 6:
								if ((dist = hit[2] - map.drawnCursorY) < delta) {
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
					// Focusing a new target moves the cursor to the probe end if that end is
					// inside the target, else just inside the target's near edge, clamped to its
					// span.
					hit = (int[]) vec.elementAt(curItem);
					map.focusedElement = (short) hit[0];
					map.cursorIcon = 101;
					switch (key) {
					case 1:
						if (AppBootstrap.pointInRect(map.cursorX,
								probe[1], hit[1], hit[2], hit[3], hit[4])) {
							map.cursorY = probe[1];
							break;
						}
						map.cursorY = hit[2] + 2;
						if (hit[1] > map.cursorX) // Ｘ座標
						{
							map.cursorX = hit[1] + 2;
						}
						if (hit[1] + hit[3] < map.cursorX) {
							map.cursorX = hit[1] + hit[3] - 2;
						}
						break;
					case 2:
						if (AppBootstrap.pointInRect(probe[0], map.cursorY,
								hit[1], hit[2], hit[3], hit[4])) {
							map.cursorX = probe[0];
							break;
						}
						map.cursorX = hit[1] + 2;
						if (hit[2] > map.cursorY) // Ｙ座標
						{
							map.cursorY = hit[2];
						}
						if (hit[2] + hit[4] < map.cursorY) {
							map.cursorY = hit[2] + hit[4];
						}
						break;
					case 5:
						if (AppBootstrap.pointInRect(probe[0] + probe[2],
								map.cursorY, hit[1], hit[2], hit[3],
								hit[4])) {
							map.cursorX = probe[0] + probe[2];
							break;
						}
						map.cursorX = hit[1] + hit[3] - 2;
						if (hit[2] > map.cursorY) // Ｙ座標
						{
							map.cursorY = hit[2];
						}
						if (hit[2] + hit[4] < map.cursorY) {
							map.cursorY = hit[2] + hit[4];
						}
						break;
					case 6:
						if (AppBootstrap.pointInRect(map.cursorX,
								probe[1] + probe[3], hit[1], hit[2], hit[3], hit[4])) {
							map.cursorY = probe[1] + probe[3];
							break;
						}
						map.cursorY = hit[2] + hit[4] - 3;
						if (hit[1] > map.cursorX) // Ｘ座標
						{
							map.cursorX = hit[1] + 2;
						}
						if (hit[1] + hit[3] < map.cursorX) {
							map.cursorX = hit[1] + hit[3] - 2;
						}
						break;
					}
				}

				if (done == true || curItem != -1) {
					targetFound = true;
				}
				vec.removeAllElements();
			}

			// With no target, no movement, or movement the wrong way, focus is dropped and the
			// cursor steps freely: half a cursor normally, a full step with keyState 1.
			if (keyState != 2
					&& (!targetFound
							|| (map.cursorX == oldCellX && map.cursorY == oldCellY)
							|| (key == 1 && map.cursorY >= oldCellY)
							|| (key == 6 && map.cursorY <= oldCellY)
							|| (key == 2 && map.cursorX >= oldCellX)
							|| (key == 5 && map.cursorX <= oldCellX))) {
				// 対象がなければカーソルを一定量移動
				map.focusedElement = -1;
				map.cursorIcon = 100;
				if ((key == 2 || key == 5)) {
					map.cursorX += ((key == 2) ? -1 : 1)
							* ((keyState == 1) ? dx : halfCursorW);
				}
				if ((key == 1 || key == 6)) {
					map.cursorY += ((key == 1) ? -1 : 1)
							* ((halfCursorH == 1) ? (dy) : halfCursorH);
				}
			}
			// カーソルを範囲内に収める
			if (map.cursorX > map.contentWidth - 4) {
				map.cursorX = map.contentWidth - 4;
			} else if (map.cursorX < 0) {
				map.cursorX = 0;
			}

			// The vertical limit is 4 pixels from the larger of the content and view heights.
			if (map.cursorY > Math.max(map.contentHeight, map.visibleHeight) - 4) {
				map.cursorY = Math.max(map.contentHeight, map.visibleHeight) - 4;
			} else if (map.cursorY < 0) {
				map.cursorY = 0;
			}

			switch (key) {
			case 1:
				// Moving up scrolls by the cursor's travel when the cursor left the view or
				// entered the top edge band.
				if (map.cursorY < map.scrollY
						|| (map.cursorY > edgeH
								&& map.cursorY < map.scrollY
										+ edgeH)) {
					scrollRow(map, map.cursorY - oldCellY);
				}
				break;
			case 6:
				// Moving down scrolls unless the cursor is still above the view bottom and either
				// near the content end or above the bottom band.
				if (!(map.cursorY < map.scrollY
						+ map.visibleHeight
						&& (map.cursorY >= Math.max(map.contentHeight, map.visibleHeight) - edgeH || map.cursorY <= map.scrollY
								+ map.visibleHeight - edgeH))) {
					scrollRow(map, map.cursorY - oldCellY);
				}
				break;
			case 2:
				if (map.cursorX < map.scrollX || ((map.cursorX > edgeW && map.cursorX < map.scrollX + edgeW))) {
					scrollColumn(map, map.cursorX - oldCellX);
				}
				break;
			case 5:
				if (!(map.cursorX < map.scrollX
						+ map.visibleWidth
						&& ((map.cursorX >= Math.max(map.contentWidth, map.visibleWidth) - edgeW) || (map.cursorX <= map.scrollX
								+ map.visibleWidth - edgeW)))) {
					scrollColumn(map, map.cursorX - oldCellX);
				}
				break;
			}

			// When zoomed, a kind -126 item under the cursor is found; if the cursor is near one
			// end and that end is off screen, the view is moved horizontally to the item's left
			// edge while keeping targetScrollY.
			if (keyState != 1) {
				if (AppBootstrap.isZoomed(map)) {
					final int hOffX = map.targetScrollX;
					final int hOffY = map.targetScrollY;
					final short tileW = map.visibleWidth;
					final short tileH = map.visibleHeight;
					curItem = -1;
					for (int i = 0; i < map.count; i++) {
						final byte kind = map.kinds[i];
						final short posX = map.elementX[i];
						final int posY = map.elementY[i];
						final short width = map.elementWidth[i];
						final int height = map.elementHeight[i];

						// Kind 16 groups are skipped when collapsed or off view.
						if (kind == 16) {
							if ((map.dataBytes[map.dataOffsets[i]] & 1) != 0) {
								if (map.rows[i] == -1) {
									break;
								}
								i = map.rows[i] - 1;
								continue;
							} else if (!AppBootstrap.rectsOverlap(posX, posY, width, height, hOffX, hOffY, tileW, tileH)) {
								if (map.rows[i] > 0) {
									i = map.rows[i] - 1;
									continue;
								}
								break;
							}
						}

						if (kind == -126)
						{
							if (AppBootstrap.pointInRect(map.cursorX,
									map.cursorY, map.elementX[i],
									map.elementY[i], map.elementWidth[i],
									map.elementHeight[i])) {
								curItem = i;
								break;
							}
						}
					}
					if (curItem != -1) {
						boolean needScroll = false;
						final int posX = map.elementX[curItem];
						final int posY = map.elementY[curItem];
						final int width = map.elementWidth[curItem];
						// カーソルが要素の端寄りで、その端が画面外ならスクロール
						if (((key == 1 || key == 6 || key == 2) && map.cursorX <= posX + width - (width >> 2))
								&& !AppBootstrap.pointInRect(posX, posY, hOffX, hOffY, tileW, tileH)) {
							needScroll = true;

						}
						if (((key == 1 || key == 6 || key == 5) && map.cursorX >= posX + (width >> 2))
								&& !AppBootstrap.pointInRect(posX + width, posY, hOffX, hOffY, tileW, tileH)) {
							needScroll = true;

						}
						if (needScroll) {
							moveTo(map, posX, map.targetScrollY);
						}
					}
				}
			}
		} catch (final Exception _ex) {
		}

		// Returns 0 only when the cursor was inside the view and did not move.
		return ((bPointerOK && (oldCellX == map.cursorX && oldCellY == map.cursorY)) ? (byte) 0
				: (byte) 1);
	}

	/**
	 * Clamps overviewTargetY into 0..viewSpaceY and reports whether it changed; without scaling it never
	 * moves and returns false.
	 */
	private static boolean scrollBy(final TileMap map, final int dy) {
		if (map.needsScaling()) {
			final int y = map.overviewTargetY;
			final int unit = map.toUnitLength(map.visibleHeight);
			// Example: content 2000 and a unit view of 800 give a range of 0 to 1200.
			final int viewSpaceY = Math.max(map.contentHeight, map.toUnitLength(map.visibleHeight)) - unit;
			map.overviewTargetY += dy;
			if (map.overviewTargetY > viewSpaceY) {
				map.overviewTargetY = viewSpaceY;
			} else if (map.overviewTargetY < 0) {
				map.overviewTargetY = 0;
			}
			return y != map.overviewTargetY;
		}
		return false;
	}

	/**
	 * Key handling for large overview maps. The first press enters step mode, later keys move the
	 * view inside the overview window, or bring it back in when outside. Returns 2 at the top to
	 * hand the key up, 1 when handled, and 0 otherwise.
	 */
	private byte handleKey(final TileMap map, final int key,
			final int state, final int stepX, final int stepY) {
		if (!Board.focusEnabled) {
			return 0;
		}
		if (map.isScrollable()) {
			// Up at the top with several tabs, and without keyState 1, returns 2 and leaves step
			// mode.
			if (map.scrollY == 0 && key == 1) {
				if (state != 1 && host.tabs.size() >= 2) {
					map.scaleStep = 0;
					return 2;
				}
				return 0;
			}
			// The first key after a reset only switches scaleStep on.
			if (map.scaleStep == 0) {
				map.scaleStep = 1;
				return 1;
			}
			final int dx = map.toViewLength(stepX);
			final int dy = map.toViewLength(stepY);
			int x0 = 0;
			int y0 = 0;
			// A view above the overview window moves to its top plus one step.
			if (map.scrollY < map.overviewY) {
				map.targetScrollY = map.overviewY + dy;
				return 1;
			}
			if (map.scrollY + map.visibleHeight > map.overviewY
					+ map.toUnitLength(map.visibleHeight)) {
				map.targetScrollY = map.toViewY(map.visibleHeight
						- (map.visibleHeight >>> 4)
						- map.scaleSpan(map.visibleHeight));
				return 1;
			}
			if (key == 52 || key == 54
					|| key == 2 || key == 5) {
				x0 = dx
						* ((key != 2 && key != 52) ? 1
								: -1);
			}
			if (key == 6 || key == 1) {
				y0 = dy * ((key == 1) ? -1 : 1);
			}
			// Left and right keys move x and up and down keys move y, by the given step converted
			// to view length.
			applyScroll(map, x0, y0);
			return 1;
		}
		return 0;

	}

	public final void applyMove(final TileMap map, final int x, final int y) {
		applyScroll(map, x, y);
	}

	/**
	 * Sets absolute scroll targets by passing the difference from the current targets to
	 * applyScroll.
	 */
	public final void moveTo(final TileMap item, final int toX,
			final int toY) {
		applyScroll(item, toX - item.targetScrollX, toY
				- item.targetScrollY);
	}
	}
