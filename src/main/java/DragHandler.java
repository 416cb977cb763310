import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

	public final class DragHandler
	{
		//<editor-fold defaultstate="collapsed" desc="Fields">

		Board host = null;


		Cursor currentPane = null;


		DragHandler parent = null;

		DragHandler childPanel = null;


		private Anchor leftCommand = null;


		private Anchor currentSprite = null;


		Cursor lastPage = null;


		Vector items;


		private Hashtable cache = new Hashtable();


		int selectedIndex = -1;


		Cursor2 closeHandler = null;


		private byte mode = 0;


		byte itemCount = 0;


		String label = null;


		int baseIndex = 0;


		private int scale = 1;


		MapView menu = null;

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Constructors">

		public DragHandler()
		{
		}

		public DragHandler( Board oHost )
		{
			this( oHost, (byte) 0 );
		}

		public DragHandler( Board oHost, byte iType )
		{
			this.host = oHost;
			this.itemCount = iType;
			items = new Vector();
			switch ( iType )
			{
				case 0:
					currentPane = oHost.mainPane;
					setCommands( oHost.defaultLeftCommand, null );
					return;

				case 1:
					setCommands( oHost.dialogLeftCommand, oHost.dialogRightCommand );
					return;

				case 9:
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
			if ( Settings.cacheMode == 0 )
			{
				return;
			}
			// The cache keeps at most two entries: adding a third resets and clears all of them
			// first.
			if ( cache.size() > 1 ) {

				clearNamedItems();
			}
			cache.put( sTitle, oItem );

		}  // end: addNamedItem

		public final TileMap removeNamedItem( String sTitle, String sSubTitle )
		{
			if ( Settings.cacheMode == 0 )
			{
				return null;
			}
			TileMap oItem = null;
			String sRemoveTitle = sTitle;

			// fall back to matching the item title
			if ( ( oItem = (TileMap) cache.get( sRemoveTitle ) ) == null && sSubTitle != null )
			{
				Enumeration eKeys = cache.keys();
				while ( eKeys.hasMoreElements() )
				{
					String sKey = (String) eKeys.nextElement();
					TileMap oCachedItem = (TileMap) cache.get( sKey );
					if ( sSubTitle.equals( oCachedItem.title ) )
					{
						oItem = oCachedItem;
						sRemoveTitle = sKey;
					}
				}
			}
			if ( oItem != null )
			{
				cache.remove( sRemoveTitle );
				return oItem;
			}
			return null;
		}  // end: removeNamedItem

		public final void setScreen( MapView oCursor )
		{
			this.menu = oCursor;
			this.currentPane = this.menu.pane;
		}  // end: setScreen

		public final void setView( Cursor oView )
		{
			this.currentPane = oView;
		}  // end: setView

		public final Cursor getView()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.isEmbedded() )
				return oItem.owner.pane;
			return this.currentPane;
		}  // end: getView

		public final Anchor getLeftCommand()
		{
			if ( gestureState != 1 )
				return findLeftCommand();
			return activeRow;
		}

		public final Anchor getRightCommand()
		{
			if ( gestureState != 1 )
				return findRightCommand();
			return activeSprite;
		}

		public final Anchor findLeftCommand()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			// Throws a NullPointerException when no item is selected, unlike getView and
			// setCommands, which check for null.
			if ( oItem.isEmbedded() && !isSingleMode() )
			{
				return oItem.owner.leftCommand;
			}
			return this.leftCommand;
		}

		public final Anchor findRightCommand()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem.isEmbedded() && !isSingleMode() )
			{
				return ( (MapView) oItem.owner ).rightCommand;
			}
			return this.currentSprite;
		}

		public final DragHandler getLastChild()
		{
			if ( childPanel != null )
			{
				DragHandler oLastChild = childPanel.getLastChild();
				if ( oLastChild == null )
					return childPanel;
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

		public final void setChildWindow( DragHandler childWnd )
		{
			try
			{

				if ( childWnd != null )
				{
					// A window cannot be its own child; the check throws so the child chain cannot
					// loop back on itself.
					if ( childWnd == this )
					{
						throw new Exception( "error handle for setting sub win" );
					}
					childPanel = childWnd;
					childWnd.parent = this;
				}
			}
			catch ( Throwable thrown )
			{
				throw rethrow( thrown );
			}
		}  // end: setChildWindow

		public final void setTitleOrigin( String sTitle, int iStartX, int iStartY )
		{
			this.baseIndex = iStartX;
			this.scale = iStartY;
			this.label = sTitle;

		}

		public final void setState( int iState )
		{
			if ( mode == iState )
				return;
			DragHandler oController = this;

			mode = (byte) iState;
			switch ( iState )
			{
				case 0:
				case 3:
					// The pane's commands are updated only when this window is active; otherwise
					// the commands are stored on this handler.
					if ( !oController.tryUpdateCommands( oController.host.defaultLeftCommand, null ) )
					{
						oController.setCommands( oController.host.defaultLeftCommand, null );
					}
					oController.label = null;
					break;

				case 1:
					oController.setCommands( null, oController.host.busyRightCommand );
					oController.baseIndex = 0;
					oController.scale = 1;
					break;

				default:
					break;
			}
			// The close handler is closed and dropped only when returning to state 0, not on state
			// 3.
			if ( closeHandler != null && iState == 0 )
			{
				closeHandler.close();
				closeHandler = null;
			}
		}  // end: setState

		private final boolean tryUpdateCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			boolean bResult = false;
			if ( currentPane != null && currentPane.state == 1 && this == this.host.getActiveWindow() )
			{
				currentPane.leftCommand = oViewLeftSoft;
				currentPane.rightCommand = oViewRightSoft;
				bResult = true;
			}
			else if ( lastPage != null && lastPage.state == 1 && this == this.host.getActiveWindow() )
			{
				lastPage.leftCommand = oViewLeftSoft;
				lastPage.rightCommand = oViewRightSoft;
				bResult = true;
			}
			return bResult;
		}  // end: tryUpdateCommands

		public final void refreshCommands()
		{
			setCommands( findLeftCommand(), findRightCommand() );
		}  // end: refreshCommands

		public final void setCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			TileMap oItem;

			// Commands of an embedded item go to its owner so that the owner's soft keys stay in
			// sync.
			if ( ( oItem = resolveItem( getSelectedItem() ) ) != null && oItem.isEmbedded() && !isSingleMode() )
			{
				oItem.owner.setCommands( oViewLeftSoft, oViewRightSoft );
				return;
			}
			tryUpdateCommands( oViewLeftSoft, oViewRightSoft );
			applyCommands( oViewLeftSoft, oViewRightSoft );
		}  // end: setCommands

		public final void applyCommands( Anchor oViewLeftSoft, Anchor oViewRightSoft )
		{
			leftCommand = null;
			currentSprite = null;

			leftCommand = oViewLeftSoft;
			currentSprite = oViewRightSoft;

			// pick the default right command of the main window
			if ( ( currentSprite == null || currentSprite == host.nextCommand || currentSprite == host.actionCommand || currentSprite == host.moreCommand )
					&& itemCount == 0 && oViewLeftSoft == host.defaultLeftCommand )
			{
				TileMap oItem = getSelectedItem();

				if ( oItem != null && oItem.hasAction() )
				{
					currentSprite = host.actionCommand;
				}
				else if ( oItem != null && oItem.hasMenu() && oItem.isScrollable() )
				{
					currentSprite = host.moreCommand;
				}
				else if ( findIndexFrom( -1, true ) != -1 )
				{
					currentSprite = host.nextCommand;
				}
				else
				{
					currentSprite = null;
				}
			}
		}  // end: applyCommands

//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Item and cache helpers">
		public final void setCloseHandler( Cursor2 oCloseHandler )
		{
			// Replacing the close handler closes the previous one, but setting the same handler
			// again leaves it open.
			if ( closeHandler != null && oCloseHandler != closeHandler )
			{
				closeHandler.close();
			}
			closeHandler = null;
			closeHandler = oCloseHandler;
		}  // end: setCloseHandler

		public final void addItem( TileMap oItem )
		{
			addItemAndShow( oItem, false );
		}  // end: addItem

		public final void addItemAndShow( TileMap oItem, boolean bQuickDisplay )
		{
			if ( oItem == null || oItem.layerType < 0 )
			{
				return;
			}
			int iAllowedSize = AppBootstrap.getHistoryLimit() + 1;
			if ( hasEntries() )
				iAllowedSize = 3;
			// Drops every item after the selection, so adding after stepping back discards the
			// forward entries.
			dispatchEventRange( -1, 8, selectedIndex + 1, -1, true );
			// When the list is full the oldest item (index 0) is dropped; with hasEntries() the
			// cap is 3, otherwise the history limit plus one, e.g. a limit of 4 allows 5 items.
			if ( items.size() == iAllowedSize )
			{
				dispatchEventRange( -1, 8, 0, 1, true );
			}
			if ( bQuickDisplay )
			{
				// The slide images must be rendered before the new item is added, while the old
				// item is still selected.
				prepareSlide( 1 );
			}
			items.addElement( oItem );
			// The new item is always selected; the view is refreshed only when more than two items
			// exist.
			setSelectedIndex( items.size() - 1, false );
		}  // end: addItemAndShow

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

		public final void setItemAt( int iIndex, TileMap oItem )
		{
			items.setElementAt( oItem, iIndex );
		}  // end: setItemAt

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
			background = null;
			highlightImage = null;
			return dispatchEventRange( iEvent, iEventType, 0, -1, false );
		}  // end: dispatchEvent

		public final boolean dispatchEventRange( int iEvent, int iEventType, int iStartIndex, int iEndIndex, boolean bForceEvent )
		{
			TileMap oItem;
			boolean bStopEvent = false;

			if ( iEndIndex == -1 )
				iEndIndex = items.size();

			dispatch:
			for ( int i = iStartIndex; iEventType != 8 && i < iEndIndex; i++ )
			{
				oItem = getItemAt( i );
				int iStep = iEventType;

				// An item whose layerFlags already hold the event bit is skipped. Type 1 hits
				// every such item; other types only hit items other than the selected one, or any
				// item when this window is neither capturing nor active and the type is not 4.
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
								// A reset is skipped when the item carries state bit 2 but not
								// layerFlags bit 4; after a reset both bits are set, so a second
								// pass resets it again only because layerFlags bit 4 then blocks
								// re-entry above.
								if ( !AppBootstrap.hasFlag( oItem.layerFlags, 4 ) && AppBootstrap.hasFlag( oItem.state, 2 ) )
								{
									break;
								}
								oItem.reset( false );
								oItem.state |= 2;
								oItem.layerFlags |= 4;
								break;

							default:
								break;
						} // end switch

						// Unless forced, the whole dispatch stops as soon as the host refuses the
						// event, and the result reports that it stopped.
						if ( !bForceEvent && ( bStopEvent = !Board.acceptsEvent( iEvent ) ) )
						{
							break dispatch;
						}
					}
					while ( ++iStep != 5 && i != selectedIndex );
				}

			}
			if ( iEventType == 8 )
			{
				// Walks backwards so removeElementAt does not shift indices still to be visited;
				// the selected item is kept, and selectedIndex is then clamped to the new last
				// index (or -1 when the list is empty).
				for ( int i = iEndIndex - 1; i >= iStartIndex; i-- )
				{
					if ( i != selectedIndex )
					{
						if ( ( oItem = getItemAt( i ) ) != null )
							oItem.reset( false );
						items.removeElementAt( i );
					}
				} // end for
				selectedIndex = ( selectedIndex > items.size() - 1 ) ? items.size() - 1 : selectedIndex;
			}
			return bStopEvent;
		}  // end: dispatchEventRange

		public final void activateAll()
		{
			dispatchEventRange( -1, 1, 0, -1, true );
		}

		public final void removeAllItems()
		{
			dispatchEventRange( -1, 8, 0, -1, true );
		}

		public final boolean hasPendingRedraw()
		{
			TileMap oItem = resolveItem( getSelectedItem() );
			if ( oItem != null && oItem.scrollY != oItem.offsetY )
			{
				return true;
			}
			return false;
		}
//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Slide switching">
		private final void prepareSlide( int iDirection )
		{
			if ( this != this.host.getActiveWindow() )
				return;
			// With low memory no slide is prepared, so navigation proceeds without the animation.
			if ( Board.isMemoryLow( -1 ) )
			{
				host.releaseMemory();
				return;
			}
			try
			{
				int iRenderMode = iDirection;
				int iRenderModeDeux = 0;

				// Moving forward renders the current item as the left image and the next one as
				// the right; moving back renders the previous one on the left and the current one
				// on the right.
				if ( iDirection == 1 )
				{
					iRenderMode = 0;
					iRenderModeDeux = 1;
				}
				else if ( iDirection == -1 )
				{
					iRenderMode = -1;
					iRenderModeDeux = 0;
				}

				background = null;
				background = renderItemImage( iRenderMode );
				highlightImage = null;
				highlightImage = renderItemImage( iRenderModeDeux );
				anim = 0;
				direction = (byte) iDirection;
			}
			catch ( OutOfMemoryError ex )
			{
				background = null;
				highlightImage = null;
				host.releaseMemory();
			}
		}  // end: prepareSlide

		public final boolean hasSlideImages()
		{
			if ( background == null && highlightImage == null )
				return false;
			return true;
		}  // end: hasSlideImages

		public final void paintSlide( Painter painter )
		{
			if ( !hasSlideImages() )
				return;

			// Each frame moves a third of the remaining width (plus 2 to round up) against the
			// direction, e.g. a width of 240 gives steps of 80, 54, 36 and so on until the full
			// width is reached.
			anim += (short) ( ( Board.screenWidth - Math.abs( anim ) + 2 ) / 3 * -direction );

			if ( Math.abs( anim ) <= Board.screenWidth )
			{
				int x = anim;
				int y = Board.contentTop;

				if ( direction == -1 )
				{
					x = x - Board.screenWidth;
				}

				// At an offset of exactly minus the width the first image is fully off-screen, and
				// at 0 the second one is, so each is drawn only when part of it is visible.
				if ( x != -Board.screenWidth )
				{
					if ( background != null )
					{
						painter.graphics.drawImage( background, x, y, 20 );
					}
					else
					{
						painter.graphics.setColor( Board.backgroundColor );
						painter.graphics.fillRect( x, y, Board.contentWidth, Board.contentHeight );
					}
				}
				if ( x != 0 )
				{
					if ( highlightImage != null )
					{
						painter.graphics.drawImage( highlightImage, x + Board.screenWidth, y, 20 );
					}
					else
					{
						painter.graphics.setColor( Board.backgroundColor );
						painter.graphics.fillRect( x + Board.screenWidth, y, Board.contentWidth, Board.contentHeight );
					}
				}
			}
			// Once the slide has covered the full width, both images are released, which makes
			// hasSlideImages false and ends the animation; mode bit 2 on the current item is then
			// set.
			if ( Math.abs( anim ) == Board.screenWidth )
			{
				highlightImage = null;
				background = null;
				resolveItem( getSelectedItem() ).mode |= 2;
			}
			// Requests another frame every call, so paintSlide keeps being called until the images
			// are cleared.
			host.repaintFlags |= 0x1e;
		}  // end: paintSlide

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
				iIndex = findIndexFrom( direction, false );
				oItem = getItemAt( iIndex );
				oItem = resolveItem( oItem );
			}

			if ( oItem == null )
				return null;


			oImage = Image.createImage( Board.screenWidth, Board.contentHeight );

			Painter g = new Painter( oImage.getGraphics() );

			iItemX = oItem.startX;
			iItemY = 0;

			if ( oItem.isSelected() )
			{
				iItemY += oItem.startY;
			}
			// render the item onto the background image
			if ( direction == 0 && host.images[16] != null )
			{
				g.graphics.drawImage( host.images[16], 0, 0, 20 );
			}
			else
			{
				g.translate( iItemX, iItemY - oItem.scrollY );
				paintItem( g, oItem, oItem.scrollX, oItem.scrollY, oItem.tileWidth, oItem.tileHeight, null, true, false );
			}
			paintThumb( g, oItem, iItemY );
			if ( oItem.isSelected() )
			{
				paintTitleBar( g, direction == 0 ? getSelectedItem() : getItemAt( iIndex ), 0, 0, Board.screenWidth, Board.titleHeight + 2 );
			}

			return oImage;
		}
//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Navigation">
		public final boolean navigateTo( byte direction )
		{
			if ( isNavigationLocked() )
				return false;
			return moveToIndex( direction );
		}  // end: navigateTo

		public final boolean moveToIndex( byte type )
		{
			byte iNewIndex;

			if ( ( iNewIndex = findIndexFrom( type, true ) ) == -1 )
			{
				return false;
			}

			prepareSlide( type );
			// Takes the item at the target index before the selection changes; if it has state bit
			// 2 the host opens it, otherwise only the soft commands are refreshed.
			TileMap oOldItem = getItemForIndex( type );

			setSelectedIndex( iNewIndex, true );
			requestRepaint( 30 );

			if ( oOldItem != null && AppBootstrap.hasFlag( oOldItem.state, 2 ) )
			{
				host.openItem( oOldItem );
			}
			else
			{
				refreshCommands();
			}
			return true;
		}  // end: moveToIndex

		private void setSelectedIndex( int iSelectedIndex, boolean bForceRefresh )
		{
			selectedIndex = iSelectedIndex;

			try
			{
				if ( bForceRefresh || items.size() > 2 )
				{
					host.refreshView();
				}
			}
			catch ( Exception ex )
			{
			}
		}

		public final byte findNextIndex( int type )
		{
			return findIndexFrom( type, true );
		}  // end: findNextIndex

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
			else if ( includeCurrent && AppBootstrap.hasFlag( oItem.parentIndex, 1 ) )
			{
				return -1;
			}

			return (byte) iNewIndex;
		}  // end: findIndexFrom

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

			// Yields after closing so whatever the close started gets a chance to run before
			// teardown.
			if ( closeHandler != null )
			{
				closeHandler.close();
				Thread.yield();

			}
			closeHandler = null;
			DragHandler oController = this;


			iSize = oController.items.size();
			TileMap oItem;
			for ( int i = 0; i < iSize; i++ )
			{
				if ( ( oItem = oController.getItemAt( i ) ) != null )
				{
					oItem.reset( false );

				}
			}
			oController.items.removeAllElements();

			oController.clearNamedItems();
			oController.host = null;
			oController.currentPane = null;
			oController.lastPage = null;
			oController.leftCommand = null;
			oController.currentSprite = null;
			oController.items = null;
			oController.cache = null;
			oController.label = null;
			// Mode 2 marks the handler as destroyed, and host, items and cache are null from here
			// on, so most methods will fail if called again.
			oController.mode = 2;

			if ( childPanel != null )
			{
				childPanel.destroy();
				childPanel = null;
			}
			// Detaching from the parent marks the parent's current item with mode bit 2 and clears
			// the parent's link so it no longer points at this handler.
			if ( parent != null && parent.childPanel != null )
			{
				if ( ( oItem = resolveItem( parent.getSelectedItem() ) ) != null )
				{
					oItem.mode |= 2;
				}

				parent.childPanel = null;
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

		private TileMap getItemForIndex( byte iType )
		{
			TileMap oItem = null;
			try
			{
				oItem = getItemAt( findIndexFrom( iType, true ) );
				oItem = resolveItem( oItem );
			}
			catch ( Exception ex )
			{
			}
			finally
			{
				return oItem;
			}
		}  // end: getItemForIndex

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

		public final TileMap getSelectedItem()
		{
			TileMap oItem = null;

			try
			{
				oItem = (TileMap) getItemAt( selectedIndex );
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
			// listener; every other item stands for itself.
			if ( oItem != null
					&& oItem.listeners != null && !oItem.listeners.isEmpty()
					&& oItem.features == 1 )
			{
				byte currentLane = oItem.viewMode;

				if ( currentLane < 0 || currentLane >= oItem.listeners.size() )
				{
					currentLane = 0;
				}
				// Each listener entry is an Object array whose third element is the view's
				// TileMap; an out-of-range viewMode falls back to view 0, so the lookup never
				// fails on a bad index.
				return (TileMap) ( (Object[]) oItem.listeners.elementAt( currentLane ) )[2];
			}
			return oItem;
		}  // end: resolveItem

//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Pointer input">
		public final void onPointerPressed( int x, int y )
		{
			lastPressTime = System.currentTimeMillis();
			moved = false;
			busy = false;
			active = false;
			frozen = false;
			dragging = false;
			locked = false;
			dragPhase = 0;
			pressX = x;
			lastX = x;
			pressY = y;
			lastY = y;

			// While gestureState is 1 the press only checks the popup area and is not passed on.
			if ( gestureState == 1 )
			{
				if ( AppBootstrap.inRect( x, y, 0, Board.popupY, Board.popupWidth, Board.popupHeight ) )
				{
					frozen = true;
				}
				return;
			}
			// An active last page takes priority over the current view and the host.
			if ( lastPage != null && lastPage.state == 1 )
			{
				locked = true;
				lastPage.pointerPressed( x, y );
				requestRepaint( 30 );
				return;
			}
			Cursor oView;
			if ( ( oView = getView() ) != null && oView.state == 1 )
			{
				dragging = true;
				oView.pointerPressed( x, y );
				requestRepaint( 30 );
				return;
			}
			if ( host.handlePointer( x, y, 0 ) )
			{
				return;
			}
			if ( y > Board.contentTop && y < Board.contentTop + Board.contentHeight )
			{
				int iY = y;
				int iX = x;
				TileMap oItem = resolveItem( getSelectedItem() );
				TileMap oSelected;
				boolean bNested = AppBootstrap.hasFlag( ( oSelected = getSelectedItem() ).features, 1 );

				if ( oItem != null )
				{
					// vertical scrollbar
					if ( iY > oItem.startY && iX > oItem.baseX - Board.scrollBarWidth - 8 && iX < oItem.baseX )
					{
						if ( bNested )
						{
							iY -= Board.titleHeight;
						}
						beginScrollbarDrag( iX, iY, (byte) 0 );
					}
					// horizontal scrollbar
					else if ( oItem.isScrollable() && oItem.tileWidth < oItem.viewWidth && iX > oItem.startX
							&& iY > oItem.startY + oItem.baseY - Board.scrollBarWidth - 8
							&& iY < oItem.startY + oItem.baseY )
					{
						beginScrollbarDrag( iX, iY, (byte) 1 );
					}
					else if ( !bNested || iY >= Board.contentTop + Board.titleHeight )
					{
						frozen = true;
						if ( !oItem.isLocked() )
						{
							AppBootstrap.stopScrolling();
							AppBootstrap.startTracking( iX, iY, System.currentTimeMillis() );
							int iScrollX = oItem.scrollX;
							int iScrollY = oItem.scrollY;
							// The press point is turned into item coordinates: add the scroll
							// offset, subtract the item origin and, when nested, the outer item
							// origin too.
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
							if ( ( aLinks = findLinksAt( oItem, iLocalX, iLocalY ) ) != null )
							{
								// Links are checked from last to first, and the first enabled one
								// gets the focus; disabled links passed on the way clear the
								// focus.
								for ( int i = aLinks.length - 1; i >= 0; i-- )
								{
									int iLink;
									if ( ( iLink = aLinks[i] ) != -1 )
									{
										if ( AppBootstrap.isEnabled( oItem.kinds[iLink], oItem.subKinds[iLink] ) )
										{
											if ( oItem.focusedLink != iLink )
											{
												oItem.focusedLink = (short) iLink;
											}
											break;
										}
										oItem.focusedLink = -1;
									}
								}
								refreshFocus();
							}
						}
					}
				}
				Board.pendingDrag = false;
				Board.pendingRelease = false;
			}
		}  // end: onPointerPressed

		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="State fields">

		Object attachment = null;


		byte[] cachedData = null;


		private Image background = null;


		private Image highlightImage = null;


		private short anim = 0;


		private byte direction = 0;


		private boolean dragging = false;


		private boolean locked = false;


		private boolean busy = false;


		private boolean active = false;


		private boolean frozen = false;


		private int pressX = 0;


		private int pressY = 0;


		private static long lastPressTime = 0L;


		private int lastX = 0;


		private int lastY = 0;


		private byte dragPhase;


		private int anchor2 = 0;


		private int cursorPos = 0;


		private boolean moved = false;


		private byte focusIndex = -1;


		private byte pendingIndex = -1;


		private Object anchor = null;


		private byte lastIndex = -1;

		private byte anchorIndex = -1;


		private Object lastAnchor = null;


		private byte highlight = 0;


		public byte gestureState = 0;


		private TileMap activeItem = null;


		private Anchor activeRow = null;


		private Anchor activeSprite = null;


		private static int[] palette = { 15398647, 14872055, 14149879, 14084087, 16777215, 6334422, 1586291, 2895156, 2500654,
				2303275, 2369068, 2763827, 3487552, 5921634 };

		static
		{
			int[] colors = { 13486537, 3552822, 16777215, 8553090, 8553090 };
		}

		//</editor-fold>
	}
