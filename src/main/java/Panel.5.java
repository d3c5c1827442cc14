/*
 * Keeps a list of placed map objects, a table of 15-byte attribute records per object kind, and an
 * isometric map view drawn into an off-screen image that scrolls by pixel shifts. Object records
 * are Panel instances held in entries, while kind attributes are read from buffer at kind*15 plus
 * a fixed byte offset. Scrolling moves the image with copyArea and tracks sub-tile pixel offsets
 * in originX and cursorX. When an offset reaches a full tile step, the view re-centres on a
 * neighbouring tile, and redrawEdge and drawMap repaint only the uncovered strip. initBuffers must
 * run before any drawing, and paintBuffer copies the image to the screen.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel 
{	
    /**
     * addObject fills flags, elevation, tileX, tileY and kind on the instances it stores in
     * entries.
     */
    public int flags;
    public int elevation;
    public int tileX;
    public int tileY;
    public int frameCount;
	public static int counter;
    public static MusicPlayer loader;
    public static byte[] frameMetaData;
    public static byte[] tileData;
    public static boolean ready;
    public static int[] bitMasks;
    public static int[] tileFlags;
    public static String[] texts;
    public static Hashtable resources;
	public static int frameCounter;
    public static String resourceName;
    public int kind;
    public static int mapWidth;
    public static int mapHeight;
	public static byte[] frameTable;
	public static byte[] tileTable;
	public static byte[] heightTable;
	public static byte[] objectTable;
    public static int[] levels;
    public static int[] frameIndices;
    public static Panel activeSheet;
    public static byte[] defaultSettings;
    public static int selectedIndex;
    public Image image;
    public int frameWidth;
    public int frameHeight;
    public int columns;
    public int rows;
    public int offsetX;
    public int offsetY;
    public int anchorX;
    public int anchorY;
    public int cornerHeight;
    public boolean loaded;
    public boolean visible;
    public boolean mirrored;
    public boolean animated;

    /**
     * Attribute table with 15 bytes per kind, so kind 2 owns bytes 30 to 44. Bytes 1 and 2 hold
     * frame numbers, where -1 means nothing to draw. Bytes 12 to 14 are flags that count only when
     * exactly 1.
     */
    public static byte[] buffer;

	/**
	 * Number of kind records in buffer. drawTile and drawSpriteAt reject kinds outside 0 to
	 * itemCount-1, and findIndexByValue searches only that range.
	 */
	public static int itemCount;

    /**
     * Placed objects. Positions in this Vector are the indices used by the getters, removeObject
     * and findObjectsNear, and they shift down after a removal.
     */
    public static Vector entries;

    /**
     * Width of the view in tiles. initBuffers sets it to 21, so every transform adds or subtracts
     * cellSize/2 = 10 to place the centre tile.
     */
    public static int cellSize;

    /**
     * Map tile at the view centre, with x in cursorInGroupB and y in cursorMode. scrollBy and
     * setView change them by whole tiles.
     */
    public static int cursorInGroupB;
    public static int cursorMode;

//cursor coordinates in pixels
	public static int originX;
	public static int cursorX;

    /**
     * Pan step in pixels for panView and panViewSmooth; setZoom sets it to 16, 12 or 8.
     */
    public static int playerCount;

    /**
     * Selected by bufferIndex. initBuffers creates only slot 0, but releaseBuffers clears slots 0
     * and 1, so both arrays need at least two slots.
     */
    public static Image[] images;
    public static Graphics[] graphicsBuffers;
	public static byte bufferIndex;

 	/**
 	 * isOnScreen uses this as a scratch array for toScreenCoords, so its first two entries are
 	 * overwritten on every call.
 	 */
 	public static int[] colorPalette;

    /**
     * Set by highlightTile and read by drawMap; when true, the two loop indices swap roles in
     * choosing the map tile.
     */
    public static boolean flipped;

    public static int cellCols;
    public static int cellRows;

    public static Panel currentSheet;

    /**
     * HUD sizes in pixels, all derived by initHud from frame sizes of sprite sheet 10.
     */
    public static int boxWidth;
    public static int boxHeight;
	public static int buildCount;
	public static int cursorHeight;

    public static int colSpacing;
    public static int iconHeight;

	public static int labelWidth;
	public static int labelHeight;

    public static int innerX;
    public static int innerY;

    public static int scaleDivisor;


	public static void clearObjects() {
		// Every slot is nulled before the Vector is dropped. Afterwards entries is null, so
		// addObject and the lookups need a new Vector assigned first.
		if( entries == null )
			return;
		for( int o = 0; o < entries.size(); o++ ) {
			entries.elementAt( o );
			entries.setElementAt( null, o );
		}
		entries = null;
	}

/**
	Adds an object to the map array at the given coordinates
	@param kind type of the object
	@param flags additional parameters of the object
	@param tileX x tile position on map
	@param tileY y tile position on map
	@param elevation elevation above the terrain
 */
    public static void addObject( int kind, int flags, int tileX, int tileY, int elevation )
    {
		// The eight zeros go to the constructor, and only the object fields are set afterwards.
		// entries must not be null. The tile is marked visited even when another object already
		// stands there.
		final Panel li = new Panel( 0, 0, 0, 0, 0, 0, 0, 0 );
		li.kind = kind;
		li.flags = flags;
		li.tileX = tileX;
		li.tileY = tileY;
		li.elevation = elevation;
		entries.addElement( li );
		
		// set map flags
	    setVisited( tileX, tileY, true );
    }


    public static void removeObject( int index )
    {
    	// The entry is read before removal so that its tile is known. The visited flag is cleared
    	// only when hasObjectAt finds no remaining object of any kind on that tile.
    	final Panel li = (Panel)entries.elementAt( index );
    	entries.removeElementAt( index );
	// reset map flags only if no more objects at the coordinates
    	if ( !hasObjectAt( li.tileX, li.tileY ) )
	    setVisited( li.tileX, li.tileY, false );
    }


	/**
	 * Writes the positions of active objects within one tile of (tileX, tileY), diagonals
	 * included, and returns how many were written. For tile (5,5), an object with x and y both in
	 * 4 to 6 matches. indices must hold as many slots as there can be matches.
	 */
	public static int findObjectsNear(int[] indices, int tileX, int tileY) {
		int used = 0;
		for( int o = 0; o < entries.size(); o++ )	{
			final Panel obj = (Panel)entries.elementAt( o );
			
			// unused object?
			if( !isActive(obj.kind) )
				continue;
			
			if( obj.tileX <= tileX + 1 & obj.tileX >= tileX - 1 &
					obj.tileY <= tileY + 1 & obj.tileY >= tileY - 1 ) {
				indices[used++] = o;
			}
		}
		return used;
	}


/**
	Checks for existence of objects at the given coordinates
	@param tileX x tile position
	@param tileY y tile position
	@return true if objects exist, false otherwise
 */
	public static boolean hasObjectAt( int tileX, int tileY ) {
		// Scans every entry, including inactive kinds, and stops at the first exact match; an
		// empty list gives false.
		boolean exist = false;
		
		for( int o = 0; o < entries.size(); o++ )	{
			final Panel obj = (Panel)entries.elementAt( o );
			if( obj.tileX == tileX && obj.tileY == tileY ) {
				exist = true;
				break;
			}
		}
		
		return exist;
	}


	public static int getKind(int index) {
		return ((Panel)entries.elementAt( index ) ).kind;
	}


	public static int getTileX(int index) {
		return ((Panel)entries.elementAt( index ) ).tileX;
	}


	public static int getTileY(int index) {
		return ((Panel)entries.elementAt( index ) ).tileY;
	}


	public static int getElevation(int index) {
		return ((Panel)entries.elementAt( index ) ).elevation;
	}


	/**
	 * The argument is used as a position in entries, like the getters above, not as a record in
	 * buffer.
	 */
	public static int getFlags(int kind) {
		return ((Panel)entries.elementAt( kind ) ).flags;
	}


	/**
	 * Each attribute getter reads one signed byte of the kind's record. For kind 3, byte 0 is
	 * buffer[45] and byte 3 is buffer[48].
	 */
	public static int getCategory(int kind) {
		return buffer[ kind * 15 ];
	}


	public static int getTileWidth(int kind) {
		return buffer[ kind * 15 + 3 ];
	}


	public static int getTileHeight(int kind) {
		return buffer[ kind * 15 + 6 ];
	}

	public static int getSpriteOffset(int kind)
	{
	return buffer[kind * 15 + 7];
	}
	public static int getDropId(int kind)
	{
	return buffer[kind * 15 +9];
	}
	public static int getValue(int kind)
	{
	return buffer[kind * 15 + 8];
	}
	public static int getMaxValue(int kind)
	{
	return buffer[kind * 15 + 10];
	}
	public static int getCost(int kind)
	{
	return buffer[kind * 15 + 11];
	}
	/**
	 * These flag tests compare against exactly 1, so any other value, including 2 or -1, reads as
	 * false.
	 */
	public static boolean isSolid(int kind)
	{
	if (buffer[kind * 15 + 12] == 1) return true;
	else return false;
	}


	public static boolean isActive(int kind) {
		if (buffer[ kind * 15 + 13 ] == 1) return true;
		else return false;
	}


	public static boolean isBlocking(int kind) {
		if (buffer[ kind * 15 + 14 ] == 1) return true;
		else return false;
	}


	public static int getLayer(int kind) {
		return buffer[ kind * 15 + 5 ];
	}
	public static int getDepth(int kind) {
		return buffer[ kind * 15 + 4 ];
	}



 /**
  * Category decides how the offset comes from the value byte. Category 0 randomises from it,
  * categories 2, 3 and 5 use it directly, and 1, 4 or any other category give 0.
  */
 public static int getDrawOffset(int kind)
	{
	int offset = 0;

	 int category = getCategory( kind );
	 int value = getValue( kind );

	 switch ( category ) {
	 case 0:
	     // random value between three quarters of the value and the value
	     offset = nextRandomScaled( value - value / 4 * 3 ) + value / 4 * 3;
	     break;
	 case 1:
	     offset = 0;
	     break;
	 case 2:
	 // fallthrough
	 case 3:
	 // fallthrough
	 case 5:
	     offset = value;
	     break;
	 }

	 return offset;
	}

	/**
	 * Returns the first kind with category 4 whose value byte equals value. When nothing matches
	 * it returns 0, the same as a match at kind 0.
	 */
	public static int findIndexByValue(int value)
	{
	int kind = 0;

	for( int i = 0; i < itemCount; i++ )
	{
        if (getCategory(i) != 4) continue;
        if (getValue(i) == value)
        {
	    kind = i;
	    break;
        }
	}
	return kind;
	}


	/**
	 * Draws only blocking kinds on a visited tile, using frame byte 3 from sheet 0. Each elevation
	 * step raises the frame 7 pixels, so elevation 2 draws 14 pixels higher.
	 */
	public static void drawOverlays( Graphics g, int tileX, int tileY, int x, int y ) {
	// check visibility
	    if (isVisited( tileX, tileY ) )	{
			for( int o = 0; o < entries.size(); o++ ) {
				final Panel obj = (Panel)entries.elementAt( o );
				if( !isBlocking(obj.kind) ) continue;			
					if (  obj.tileX == tileX && obj.tileY == tileY ) {
						ResourceLoader.sprites[ 0 ].drawFrame( g, buffer[ obj.kind * 15 + 3 ], x, y - obj.elevation * 7  );
					}
			 }
		}	
	}

	/**
	 * The frame is byte 2 times 4 plus i, so byte 2 equal to 3 with i = 1 draws frame 13 of sheet
	 * 1. Out-of-range ids and a byte 2 of -1 draw nothing.
	 */
	public static void drawSpriteAt(Graphics g, int id, int i, int tilePosX, int tilePosY) {
	     if (id < 0 || id > itemCount - 1 || buffer[id * 15 + 2] == -1) return;
	ResourceLoader.sprites[ 1 ].drawFrame( g, buffer[id * 15 + 2] * 4 + i, tilePosX, tilePosY );
	}
	/**
	 * Draws frame byte 1 from sheet 2, with the same range and -1 guard as drawSpriteAt.
	 */
	public static void drawTile(Graphics g, int kind, int tilePosX, int tilePosY) {
	    if (kind < 0 || kind > itemCount - 1 || buffer[kind * 15 + 1] == -1) return;
	    ResourceLoader.sprites[ 2 ].drawFrame( g, buffer[kind * 15 + 1], tilePosX, tilePosY );
	}


	/**
	 * Centres the view on tile (0,0) with no offset and creates a 256 by 208 buffer in slot 0, the
	 * area redrawView fills. The arrays must already exist.
	 */
	public static void initBuffers() {
	    cursorInGroupB = 0;
		cursorMode = 0;
		originX = 0;
		cursorX = 0;

	// Create the drawing buffer
		images[0] = Image.createImage( 8 * 32, 13 * 16 );
	
		graphicsBuffers[0] = images[0].getGraphics();
	
		bufferIndex = 0;
		cellSize = 21;
	}


	public static void releaseBuffers() {
		for( int i = 0; i < 2; i++ ) {
			images[i] = null;
			graphicsBuffers[i] = null;
		}
	}


	/**
	 * Keeps the centre tile and offsets, switches to buffer 0 and repaints it completely.
	 */
	public static void recenterView() {
		bufferIndex = 0;
		Panel.redrawView();
	}
	/**
	 * Converts in place. Each coordinate's difference from the centre tile, plus 10, gives dx and
	 * dy. x then follows dx-dy at 16 pixels per step, and y follows dx+dy at 8. The centre tile
	 * gives dx = dy = 10, so x = 128 + originX and y = 160 - 64 + 8 - elevation + cursorX = 104 -
	 * elevation + cursorX.
	 */
	public static void toScreenCoords( int[] coords, int elevation ) {
		final int dx = ( coords[ 0 ] - cursorInGroupB + cellSize / 2 );
		final int dy = ( coords[ 1 ] - 1 * cursorMode + cellSize / 2 );
		final int x = ( dx - dy ) * 32 / 2  ;
		final int y = ( ( dx + dy ) * 16 / 2 )  ;
		
		coords[ 0 ] = x + 4 * 32 + originX;
		coords[ 1 ] = y - 32 * 2 + ( 8 ) - elevation  + cursorX;

	}


	/**
	* Transforms screen coordinates back to tile coordinates
	* @param    coords the x and y coordinates
	* @param    elevation elevation above ground
	*/
	public static void toTileCoords( int[] coords, int elevation ) {
		// Works in hundredths so the divisions keep precision. With zero offsets and elevation,
		// pixel (128, 104) gives x = 6400 and y = 10400. Tile x is then (100*C + 1050 - 1050 +
		// 50)/100 = C and tile y is (100*M + 250 - 1050 + 800 + 50)/100 = M, which is the centre
		// tile.
		final int off = ( cellSize & 1 ) > 0 ? 25 * 2 : 0;
		final int x = ( ( coords[ 0 ] - originX ) * 100 / 2 );
		final int y = ( ( coords[ 1 ] - cursorX ) * 100 );
		final int h = elevation * 100;
		coords[ 0 ] = ( cursorInGroupB * 100 + ( y + h + x ) / 16 - cellSize * 100 / 2 + off ) / 100;
		coords[ 1 ] = ( 1 * cursorMode * 100 + ( y + h - x ) / 16 - cellSize * 100 / 2 + 800 + off ) / 100;
	}


	/**
	 * Tests only the tile's ground position, at elevation 0, against buffer bounds 32 to 208
	 * across and 16 to 208 down.
	 */
	public static boolean isOnScreen( int x, int y ) {
		colorPalette[ 0 ] = x;
		colorPalette[ 1 ] = y;
		Panel.toScreenCoords( colorPalette, 0 );
		// out of screen range?
		if (colorPalette[ 0 ] < 32 | colorPalette[ 0 ] > 208 | colorPalette[ 1 ] < 16 | colorPalette[ 1 ] > 208 )
			return false;
		else
			return true;
	}


// Draws the current buffer
	public static synchronized void paintBuffer(Graphics g) {
			// Drawing at (-32,-16) hides the left and top margins, which match the largest offsets
			// scrollBy keeps. The class lock is shared with panView and panViewSmooth, so a blit
			// cannot run in the middle of a pan started through them.
			g.drawImage( images[ bufferIndex ], -32, -16, Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Redraws only when the centre tile actually changes, and discards any pixel offset.
	 */
	public static void setView(int n, int m) {
		if( cursorInGroupB != n | cursorMode != m ) {
		    cursorInGroupB = n;
			cursorMode = m;
			
			originX = 0;
			cursorX = 0;
			
			Panel.redrawView();
		}
	}


	/**
	 * Any level other than 0, 1 or 2 leaves both the pan step and scaleDivisor unchanged.
	 */
	public static void setZoom(int zoomLevel) {
		int newValue;

		switch( zoomLevel ) {
		case 0:
			newValue = 16;
			playerCount = 16;
			break;
		case 1:
			newValue = 12;
			playerCount = 12;
			break;
		case 2:
			newValue = 8;
			playerCount = 8;
			break;
		default:
			return;
		}
		
		scaleDivisor = newValue;
	}


	/**
	 * Directions 4 to 7 become a single scrollBy of playerCount pixels; other directions do
	 * nothing.
	 */
	public static synchronized void panView(int direction) {
		int dx = 0;
		int dy = 0;
		
		switch( direction ) {
		case 4: // UP
			dx = 0;
			dy = -playerCount;
			break;
		case 5: // RIGHT
			dx = playerCount;
			dy = 0;
			break;
		case 6: // DOWN
			dx = 0;
			dy = playerCount;
			break;
		case 7: // LEFT
			dx = -playerCount;
			dy = 0;
			break;
		default:
			return;
		}
		Panel.scrollBy(dx, dy);
	}


	/**
	 * Each direction becomes two scrollBy calls, and each call is checked against the borders on
	 * its own. With playerCount 16, direction 4 scrolls (0,-8) and then (-16,0).
	 */
	public static synchronized void panViewSmooth(int direction)
	{
	    int dx = 0;
	    int dy = 0;

	    switch( direction ) {
		case 4: // UP
			Panel.scrollBy(0, -playerCount / 2);
			dx =  -playerCount;
			dy =  0;
			break;
		case 5: // RIGHT
			Panel.scrollBy(playerCount, 0);
			dx =  0;
			dy =  -playerCount / 2;
			break;
		case 6: // DOWN
			Panel.scrollBy(0, playerCount / 2);
			dx =  playerCount;
			dy =  0;
			break;
		case 7: // LEFT
			Panel.scrollBy(-playerCount, 0);
			dx =  0;
			dy =  playerCount / 2;
			break;
		default:
			return;
		}
	    Panel.scrollBy(dx, dy);
	}


	/**
	 * Positive dx or dy moves the image right or down. needsRepaint is set even when the move is
	 * refused. The eight tests refuse a move, chosen by the signs of dx and dy, when the centre
	 * tile already sits on the map edge that move would cross.
	 */
	public static void scrollBy(int dx, int dy) {
		int dxFinal = dx, dyFinal = dy;

		GameCanvas.needsRepaint = true;
		
		if( dy == 0 & dx == 0 )
			return;
		
		// stop at the map borders
		if( dy == 0 & dx < 0 & ( cursorInGroupB == mapWidth - 1 | cursorMode == 0 ) )
			return;
		
		if( dy == 0 & dx > 0 & ( cursorInGroupB == 0 | cursorMode == mapHeight - 1 ) )
			return;
		
		if( dy > 0 & dx == 0 & ( cursorInGroupB == 0 | cursorMode == 0 ) )
			return;
		
		if( dy < 0 & dx == 0 & ( cursorInGroupB == mapWidth - 1 | cursorMode == mapHeight - 1 ) )
			return;
		
		if( dy > 0 & dx > 0 & cursorInGroupB == 0 )
			return;
		
		if( dy > 0 & dx <0 & cursorMode == 0 )
			return;
		
		if( dy < 0 & dx > 0 & cursorMode == mapHeight - 1 )
			return;
			
		if( dy < 0 & dx < 0 & cursorInGroupB == mapWidth - 1 )
			return;
		
		// too far for shifting the buffer: jump and redraw the whole view
			if( abs( dx ) > 32 | abs( dy ) > 16 ) {
			int newX = (-dy - dx / 2) / 16;
			int newY = (-dy + dx / 2) / 16;
			cursorInGroupB += newX;
			cursorMode += newY;
			
			originX = 0;
			cursorX = 0;
			
			Panel.redrawView();
			return;
		}
		// A move that would push an offset past one tile is split. The first copy reaches the tile
		// edge exactly, and the rest is kept in edgeCopyDX or edgeCopyDY. With originX 20 and dx
		// 16, dxFinal is 12 and edgeCopyDX is 4.
		int edgeCopyDX = 0;
		int edgeCopyDY = 0;

			if( originX + dx > 32 ) {
			edgeCopyDX = originX + dx - 32;
			dxFinal = 32 - originX;
			}
			else if( originX + dx < -32 ) {
			edgeCopyDX = originX + dx + 32;
			dxFinal = -32 - originX;
			}
		
			if( cursorX + dy > 16 ) {
			edgeCopyDY = cursorX + dy - 16;
			dyFinal = 16 - cursorX;
			}
			else if( cursorX + dy < -16 ) {
			edgeCopyDY = cursorX + dy + 16;
			dyFinal = -16 - cursorX;
			}
			
	    // Shift the screen contents
		graphicsBuffers[ bufferIndex ].copyArea( 0, 0, 8 * 32, 13 * 16, dxFinal, dyFinal, 0 );

		originX += dxFinal;
		cursorX += dyFinal;

	// Move the view by a tile when a horizontal edge is reached
		if( originX >= 32 ) {
			// Offset +32 shows the same picture as tile (x-1, y+1) with offset 0, because that
			// change raises dx-dy by 2, which is 32 pixels. In the example, originX reaches 32,
			// the centre moves and originX resets before the remaining 4 pixels are applied.
			cursorInGroupB -= 1;
			cursorMode += 1;

			originX = 0;

			Panel.redrawEdge( 2 );
		}
		else if( originX <= -32 ) {
			cursorInGroupB += 1;
			cursorMode -= 1;

			originX = 0;

			Panel.redrawEdge( 8 );
		}
		else if( ( originX == 0 | ( originX - dxFinal < 0 ) & ( originX > 0 ) ) & ( dxFinal > 0 ) ) {
			// Without a tile change, the left strip is still repainted when a rightward move lands
			// on zero or crosses it from a negative offset.
			Panel.redrawEdge( 2 );
		}
		else if( ( originX == 0 | ( originX - dxFinal > 0 ) & ( originX < 0 ) ) & ( dxFinal < 0 ) ) {
			Panel.redrawEdge( 8 );
		}
		
		// Move the view by a tile when a vertical edge is reached
			if( cursorX >= 16 ) {
			// Vertically the equivalent tile is (x-1, y-1), which raises dx+dy by 2 and so y by 16
			// pixels.
			cursorInGroupB -= 1;
			cursorMode -= 1;

			cursorX = 0;

			Panel.redrawEdge( 0 );
		}
		else if( cursorX <= -16 ) {
			cursorInGroupB += 1;
			cursorMode += 1;

			cursorX = 0;

			Panel.redrawEdge( 4 );
		}
		else if( ( ( cursorX == 0 ) | ( ( cursorX - dyFinal ) < 0 ) & ( cursorX > 0 ) ) & ( dyFinal > 0 ) ) {
			Panel.redrawEdge( 0 );
		}
		else if( ( ( cursorX == 0 ) | ( ( cursorX - dyFinal ) > 0 ) & ( cursorX < 0 ) ) & ( dyFinal < 0 ) ) {
			Panel.redrawEdge( 4 );
		}

		// The remainder is moved by a second copy and becomes the new offset, measured from the
		// re-centred tile.
		if( edgeCopyDX != 0 | edgeCopyDY != 0 )
			{
			graphicsBuffers[ bufferIndex ].copyArea(0, 0, 8 * 32, 13 * 16, edgeCopyDX, edgeCopyDY, 0);
			}

		if( edgeCopyDX != 0 )
			originX = edgeCopyDX;
		if( edgeCopyDY != 0 )
			cursorX = edgeCopyDY;
	}


	/**
	Redraws the strip of the map uncovered by scrolling
	@param direction direction for drawing
	*/
	public static void redrawEdge(int direction) {
		// With zero offsets, case 0 gives the 288 by 16 top row at (0,0). Case 2 gives the 32 by
		// 240 left column at (0,0). Case 4 gives the bottom row at y = 192, and case 8 gives the
		// 32 by 224 right column at x = 224.
		int tileX = 0; 
		int tileY = 0;
		int w, h;
		
		switch( direction ) {
		case 0:
			w = 9;
			h = 1;
			tileY = 8;
			break;
		case 2:
			w = 1;
			h = 15;
	
			tileY = 8;
			break;
		case 4:
			w = 9;
			h = 1;
			tileX = 12;
			tileY = 20;
			break;
		case 8:
			w = 1;
			h = 14;

			tileX = 7;
			tileY = 1;
			break;
		default:
			return;
		}

		Panel.drawMap( tileX, tileY, w, h );
	}


	/**
	Redraws the whole map.
	*/
	public static void redrawView() {
		// View tile (0,8) maps to pixel (0,0) with zero offsets, and 8 by 13 tiles cover the whole
		// 256 by 208 buffer.
		GameCanvas.needsRepaint = true;
		Panel.drawMap( 0, 8, 8, 13 );
	}


	/**
	Redraws the map area around the given tile; the mode selects the size of the area and the drawing direction
	*/
	public static void highlightTile(int x, int y, int mode) {
		// Converts a map tile to view-tile coordinates, where the centre tile becomes (10,10),
		// then steps back by dx, dy to frame a w by h area. Modes -1 and 20 leave flipped
		// unchanged, and an unlisted mode draws a zero-sized area.
		int w = 0, h = 0, dx = 0, dy = 0;

		GameCanvas.needsRepaint = true;

		switch ( mode ) {
			case 1:
				dx = 4;
				dy = 1;
				w = 2; 
				h = 4;
				flipped = false;
				break;
			case 2:
				dx = 4;
				dy = 1;
				w = 2; 
				h = 4;
				flipped = true;
				break;
			case 0:
				dx = 3;
				dy = 2;
				w = 2; 
				h = 4;
				flipped = true;
				break;
			case 3:
				dx = 3;
				dy = 2;
				w = 2; 
				h = 4;
				flipped = false;
				break;
			case -1:
				dx = 3;
				dy = 2;
				w = 1; 
				h = 4;
				break;
			case 20:
				dx = 4;
				dy = 2;
				w = 2; 
				h = 5;
				break;
		}

		Panel.drawMap( x - cursorInGroupB + cellSize / 2 - dx, y - 1 * cursorMode + cellSize / 2 - dy, w, h );
	}


	/**
	Paints and redraws the specified map area.
	Should be called always on buffer.
	@param tileX top-left tile coordinate
	@param tileY top-left tile coordinate
	@param w width of the area in tiles
	@param h height of the area in tiles
	*/
    public static void drawMap(int tileX, int tileY, int w, int h) {
		// save clipping area
			final int clipX = graphicsBuffers[ bufferIndex ].getClipX();
			// The caller's clip is saved so that drawing can be limited to the area and the clip
			// restored afterwards.
			final int clipY = graphicsBuffers[ bufferIndex ].getClipY();
			final int clipHeight = graphicsBuffers[ bufferIndex ].getClipHeight();
			final int clipWidth = graphicsBuffers[ bufferIndex ].getClipWidth();
		
		// calculate the screen position of the drawn area
			final int x = (tileX - tileY) * 32 / 2 + 128 + originX;
			final int y = (tileX + tileY) * 16 / 2 - 64 + cursorX;
		
		// calculate position of initial drawing position in tile space
			final int mapX = tileX + cursorInGroupB - cellSize / 2;
			// For redrawView's (0,8), mapX is C-10 and mapY is M-2; startCol then drops w more,
			// giving M-10 for w = 8.
			final int mapY = tileY + 1 * cursorMode - cellSize / 2;

		// calculate the pixel size of the drawn area
			final int areaWidth = w * 32;
			final int areaHeight = h * 16;

		// update map coordinates
			final int startRow = mapX;
			final int startCol = mapY - w;

		// calculate the start tile offsets in pixels
			final int tileOffsetX = x + areaWidth / 2;
			
            // From the area's top corner, i walks one diagonal and j the other, each step moving
            // 16 pixels across and 8 down. Cells outside the rectangle are culled. For redrawView,
            // cell (i,j) sits at (128+16i-16j, -64+8i+8j) and shows map tile (C-10+i, M-10+j).
            final int tileOffsetY = y - w * 16 / 2;

		// calculate the  size of the largest diagonal
		final int diagonalSize = w + h + 2;
			
/*
			FIRST FLOOR
 */

		// fill this area with background
			graphicsBuffers[ bufferIndex ].setClip( x, y, areaWidth, areaHeight );
			// Cells that draw nothing stay black.
			graphicsBuffers[ bufferIndex ].setColor( 0x000000 );
			graphicsBuffers[ bufferIndex ].fillRect( x, y, areaWidth, areaHeight );
		
		// draw tiles
			for( int i = 0; i < diagonalSize; i++ ) {
			int rowsY = tileOffsetY + 8 * i;
			int rowX;
			
            if ( Panel.flipped ) rowX = tileOffsetX - 16 * i;
            else			     rowX = tileOffsetX + 16 * i;

			for( int j = 0; j < diagonalSize; j++, rowsY += 8, rowX = Panel.flipped ? rowX + 16 : rowX - 16 ) {
		// cull out not visible tiles
				if( rowX < x || rowsY < y - 8 || rowX > x + areaWidth || rowsY >= y + areaHeight + 32 )
					continue;

					if ( Panel.flipped ) Panel.drawEntity( graphicsBuffers[bufferIndex],
					 rowX, rowsY, j + startRow, i + startCol );
					else Panel.drawEntity( graphicsBuffers[bufferIndex],
					 rowX, rowsY, i + startRow, j + startCol );
			}
		}

/*
	SECOND FLOOR
*/

		// draw tiles
		for( int i = 0; i < diagonalSize; i++ ) {
			// This pass starts only after layer 0 of every cell is painted, so layers 1 to 4,
			// overlays and later items lie above layer 0 of all neighbouring tiles in the area.
			int rowsY = tileOffsetY + 8 * i;
			int rowX;
			
			if ( Panel.flipped ) rowX = tileOffsetX - 16 * i;
			else			     rowX = tileOffsetX + 16 * i;
			for( int j = 0; j < diagonalSize; j++, rowsY += 8, rowX = Panel.flipped ? rowX + 16 : rowX - 16 ) {
		// cull out not visible tiles
			if( rowX < x || rowsY < y - 8 || rowX > x + areaWidth || rowsY >= y + areaHeight + 32 )
					continue;
					if ( Panel.flipped ) Panel.drawEntityFull( graphicsBuffers[bufferIndex],
					 rowX, rowsY, j + startRow, i + startCol );
					else Panel.drawEntityFull( graphicsBuffers[bufferIndex],
					 rowX, rowsY, i + startRow, j + startCol );
			}
		}

		// restore clipping area
			graphicsBuffers[ bufferIndex ].setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Moves from the cell anchor to the sprite's top-left by 16 left and 28 up, then paints layer
     * 0 and paintShadow in that order.
     */
    public static void drawEntity( Graphics g, int x, int y, int tileX, int tileY ) {
    	// adjust coordinates
		x -= 16;
		y -= 28;

        drawCell( g, tileX, tileY, x, y, 0 );
		paintShadow( g, tileX, tileY, x, y );
    }
	
	/**
	Paints the upper layers of a tile
	*/
    public static void drawEntityFull( Graphics g, int x, int y, int tileX, int tileY ) {
    	// adjust coordinates
		x -= 16;
		// Uses the same anchor shift as drawEntity. Each later call paints over the earlier ones.
		y -= 28;
		
			drawCell( g, tileX, tileY, x, y, 1 );
            drawCell( g, tileX, tileY, x, y, 2 );
            drawCell( g, tileX, tileY, x, y, 3 );
            drawCell( g, tileX, tileY, x, y, 4 );

         // Overlays
            Panel.drawOverlays( g, tileX, tileY, x, y );

            paintCell( g, tileX, tileY, x, y );
			
			paintProjectile(g, tileX, tileY, x, y);
	}

// Interface

	public static void initHud()
	{ 
	    // Sheet 10 must be loaded first. If frame 5 is 10 pixels wide, frame 0 is 40 and frame 7
	    // is 8, then buildCount is 120, boxWidth is 144 and innerX is 12, which centres the strip.
	    currentSheet = ResourceLoader.sprites[ 10 ];

		// Determine cell size for the borders
		cellCols = currentSheet.getFrameWidth( 5 );
		cellRows = currentSheet.getFrameHeight( 5 );

        colSpacing = currentSheet.getFrameWidth( 0 );
        iconHeight = currentSheet.getFrameHeight( 0 );

		cursorHeight = (cellRows) * 9;
		buildCount = (cellCols) * 12;
		
        boxWidth = 3 * colSpacing + 3 * currentSheet.getFrameWidth( 7 );
        boxHeight = 4 * iconHeight + 3 * currentSheet.getFrameHeight( 7 );

        boxHeight += currentSheet.getFrameHeight( 7 )/2;

		boxHeight += cursorHeight;

		labelWidth = currentSheet.getFrameWidth( 7 ) + currentSheet.getFrameWidth( 7 )/2;
		labelHeight = cursorHeight + 2 *  currentSheet.getFrameHeight( 7 );
        
        innerX = (boxWidth - buildCount) / 2;
        innerY = currentSheet.getFrameHeight( 7 ) + currentSheet.getFrameHeight( 7 )/2;
	}

// Draws a cursor on the bar
	public static void drawCursor(Graphics g, int x, int y, boolean yellow)
	{
	// Frame 5 is drawn when yellow is true, and frame 6 otherwise.
	int f = 5;
	if ( !yellow ) f++;
    currentSheet.drawFrame( g, f, x, y );
	}

}
