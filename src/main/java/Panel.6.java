/*
 * Draws and drives several game screens from shared static state. There is a 0–9 slot keypad whose
 * dot-matrix counter scrolls one digit at a time toward a target, and a two-panel curtain that
 * slides open after showing a progress bar. Instances are bevelled windows with an optional title
 * tab, and item and equipment menus act on the entry returned by get(activeIndex). The keypad
 * needs setTarget or selectSlot before advanceCursor is called each tick. The menus need
 * openItemMenu or openSubMenu to set screenMode, boldFont and the cursors before updateSelection
 * or startSequence, and closeMenu to clear them.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Panel {

	/**
	 * Set by setTarget and cleared by selectSlot; only while it is set can advanceCursor move
	 * animCounter and isAtTarget return true.
	 */
	public static boolean gameOver;

	public static int animPhase;
	/**
	 * Holds row * 8 + phase; updateCursorPosition splits it into cursorRow and animPhase, and
	 * drawCursorAt uses it directly as the first bitmap row, so each value owns an eight-row
	 * block.
	 */
	public static int animCounter;
	/**
	 * +1 when counting up, -1 when counting down, 0 after a slot is picked; drawCursor chooses its
	 * glyph from the sign.
	 */
	public static int animTarget;
	public static int cursorRow;
	/**
	 * Row at which the counter stops, compared with cursorRow in isAtTarget.
	 */
	public static int animSpeed;
	public static int cursorX;
	public static int itemCount;

	public static int maxX;
	/**
	 * Width of each sliding panel; 88 is half the 176-pixel width, so both panels together cover
	 * the screen.
	 */
	public static int maxY;

	public static int[] mapLengths;

	public static Panel currentSheet;

	public static byte[] buffer;

	public static int boxWidth;
	public static int boxHeight;
	public static int cellSize;
	public static int iconHeight;

	public static int labelWidth;
	public static int labelHeight;
	public static int innerX;
	public static int innerY;

	public static int colSpacing;

	/**
	 * Cycles 20 down to 1; drawKeypad shows the selected key's highlight frame while it is above
	 * 10, half of each cycle.
	 */
	public static int blinkTimer;

	public static Vector entries;
	public static boolean flipFlag;

	public static int cursorHeight;

	public static int buildCount;

	public static StringBuffer text;

	/**
	 * Cycles 4 down to 1; advanceCursor steps only when it reads 4, so one step every fourth tick.
	 */
	public static int minY;
	/**
	 * Progress percentage for the bar in drawSlidingPanels, expected in 0..100.
	 */
	public static int pathNext;
	public static int activeIndex;

	public static int cellRows;
	public static int cellCols;

	public static short[] bitmap;
	public static GameApp app;
	public static boolean dirty;
	public static Hashtable cache;
	public static byte[] rawData;
	public static int dataIndex;
	public static int rangeStart;
	public static int rangeEnd;
	public static int stage;

	public int capacity;
	public int flags;
	public int clipY;
	public int offsetY2;
	public int armor;

	public int cornerWidth;
	public int cornerHeight;
	public int maxHealth;
	public Panel icons;
	public Panel bodyFont;
	public Panel fontRef;
	public int cellWidth;

	public int count;
	public String[] texts;
	public int tileX;
	public int kind;
	public int posY;
	public int state;
	public boolean active;
	public boolean visible;
	public int frame;
	public int timer;
	public int ammo;
	public int speed;
	public int direction;
	public int target;
	public Vector effects;
	public int amount;
	public int extra;

	/**
	 * w2 becomes the left x (offsetY2), h2 the top y (armor), w the width (capacity) and h the
	 * height (clipY). The capacity argument becomes flags, which picks the footer frame, and
	 * cellWidth is a sprites[12] frame drawn above the top-right edge, negative for none.
	 * maxHealth becomes the title tab width, the label width plus 20.
	 */
	public Panel(int w2, int h2, int w, int h, String string, int capacity, int cellWidth) {
		// Each array gives one color per bevel line, index 0 being the outermost line.
		this.cells2 = new int[] { 12756611,
				14667965, 4536360, 8349770 };
		this.bottomColors = new int[] { 4536360,
				14667965, 8349770, 12756611 };
		this.extras = new int[] { 10650719, 14667965, 4536360 };
		this.rowB = new int[] { 4536360, 14667965, 6837565 };
		this.rowC = new int[] { 10650719, 14667965, 4536360 };
		this.rowD = new int[] { 0, 14667965, 10650719 };
		this.capacity = w;
		this.clipY = h;
		this.offsetY2 = w2;
		this.armor = h2;
		this.icons = ResourceLoader.sprites[11];
		this.cornerWidth = this.icons.getFrameWidth(0);
		this.cornerHeight = this.icons.getFrameHeight(0);
		this.bodyFont = ResourceLoader.tileSets[1];
		this.label2 = string;
		this.fontRef = ResourceLoader.tileSets[0];
		this.maxHealth = (this.fontRef.stringWidth(this.label2) + 20);
		this.flags = capacity;
		this.cellWidth = cellWidth;
	}

	public String label2;

	public int[] cells2;

	public int[] bottomColors;

	public int[] extras;

	public int[] rowB;

	public int[] rowC;

	public int[] rowD;

	public static final int SCREEN_MENU = 0;
	public static final int SCREEN_ITEMS = 1;
	public static final int SCREEN_EQUIP = 2;

	public static final int CAT_WEAPON = 0;
	public static final int CAT_INVENTORY = 1;
	public static final int CAT_ARMOR = 2;

	public static int screenMode;

	public static int activeTab;

	public static int[] idTable;
	public static int bonus;

	public static Vector itemList;

	public static int heading;

	/**
	 * cursorRowA plus heading indexes idTable (CAT_WEAPON tab); cursorRowB plus scrollTopB indexes
	 * itemList (CAT_INVENTORY tab).
	 */
	public static int cursorRowA;
	public static int cursorRowB;

	public static int scrollTopB;

	public static Panel font;
	public static Panel boldFont;

	// Draws seven rows of a dot-matrix glyph, one dot for each bit from 8 up to 128.
	public static void drawBitmap(Graphics g, int x, int y, int bitmapIndex) {
		// bitmapIndex is the first bitmap row; seven rows are drawn cellRows apart, and five
		// columns (bits 8, 16, 32, 64, 128) are drawn cellCols apart.
		int mask = 8;
		int offset = bitmapIndex;
		for (int i = 0; i++ < 7;) {
			int x3 = x;
			// Rows past the end of bitmap read as 0, so the glyph's tail is drawn blank instead of
			// failing.
			short line = offset >= 0 && offset >= bitmap.length ? 0 : bitmap[offset];
			for (mask = 8; mask != 256; mask <<= 1) {
				drawDot(g, x3, y, ((line & mask) != 0));
				x3 += cellCols;
			}
			y += cellRows;
			offset++;
		}
	}

	public static void drawCursor(Graphics g, int x, int y) {
		// nb is animPhase for phases 0 and 1 and 0 otherwise, so the arrow glyph starts one row
		// earlier (up) or later (down) for one step; e.g. phase 1 counting up reads from row 79.
		if (animTarget > 0) {
			int nb = 0;
			if (animPhase < 2) {
				nb = animPhase < 2 ? animPhase : 4 - animPhase;
			}
			drawBitmap(g, x, y, 80 - nb);
		} else if (animTarget < 0) {
			int nb = 0;
			if (animPhase < 2) {
				nb = animPhase < 2 ? animPhase : 4 - animPhase;
			}
			drawBitmap(g, x, y, 88 + nb);
		} else {
			drawBitmap(g, x, y, 96);
		}
	}

	public static void drawCursorAt(Graphics g, int x, int y) {
		// Because animCounter advances two rows per step, the digit scrolls vertically; e.g. 26
		// shows the glyph of value 3 starting two rows down.
		drawBitmap(g, x, y, animCounter);
	}

	public static synchronized void setTarget(int current, int target) {
		// minY is reset after updateCursorPosition so the very next advanceCursor moves. When
		// target equals current, the direction is -1, but isAtTarget is already true. Example:
		// setTarget(2, 5) runs the counter 16, 18, ... 40 and stops at row 5, phase 0.
		animCounter = 8 * current;
		animSpeed = target;
		animTarget = target > current ? 1 : -1;
		gameOver = true;
		updateCursorPosition();
		blinkTimer = 20;
		minY = 4;
	}

	public static void retargetCursor() {
		// Animates from one past GameCore.unlockedCount to the selected slot, unless they already
		// match.
		if (GameCore.unlockedCount + 1 != maxX) {
			setTarget(GameCore.unlockedCount + 1, maxX);
		}
	}

	public static synchronized void selectSlot(int d) {
		// Locked slots are ignored, so every caller may pass a candidate without checking it.
		if (!GameCore.isUnlocked(d))
			return;
		animCounter = 8 * (GameCore.unlockedCount + 1);
		animSpeed = GameCore.unlockedCount + 1;
		animTarget = 0;
		gameOver = false;
		updateCursorPosition();
		blinkTimer = 20;
		maxX = d;
	}

	public static int getSelected() {
		return maxX;
	}

	public static void selectPrevious() {
		int candidate = maxX;
		// stops one below the first unlocked slot found at or below the current one
		while (candidate >= 1) {
			int slot = candidate;
			candidate = slot - 1;
			if (GameCore.isUnlocked(slot))
				break;
		}
		// Slot 0 is never reached here; e.g. from slot 5 this tries slot 4, and nothing changes if
		// 4 is locked.
		if (candidate >= 1) {
			selectSlot(candidate);
		}
	}

	public static void selectNext() {
		int candidate = maxX;
		// The post-increment tests the current slot first, so when it is unlocked the candidate is
		// the next slot; from slot 9 the candidate becomes 10 and nothing is selected.
		while (candidate <= 9 && !GameCore.isUnlocked(candidate++))
			;
		if (candidate <= 9) {
			selectSlot(candidate);
		}
	}

	/**
	 * The keys form a 3x3 grid of 1–9 with 0 below 8, so moving up subtracts 3 and 0 jumps to 8.
	 * From 7 this tries 4, then 1; if neither is unlocked, the selection stays put.
	 */
	public static void selectPreviousRow() {
		int e = maxX;
		if (e != 0) {
			do {
				e -= 3;
				if (e >= 1 && GameCore.isUnlocked(e))
					break;
			} while (e >= 1);
			if (e < 1)
				return;
		} else {
			e = 8;
		}
		selectSlot(e);
	}

	public static void selectNextRow() {
		int e = maxX;
		// Moving down adds 3 and 8 jumps to 0; e.g. from 2 it tries 5, then 8, and from 7 it
		// reaches 10 and returns.
		if (e != 8) {
			do {
				e += 3;
				if (e <= 9 && GameCore.isUnlocked(e))
					break;
			} while (e <= 9);
			if (e > 9)
				return;
		} else {
			e = 0;
		}
		selectSlot(e);
	}

	public static boolean isAtTarget() {
		if (gameOver) {
			return (cursorRow == animSpeed) & (animPhase == 0);
		}
		return false;
	}

	public static synchronized void advanceCursor() {
		// Steps of 2 from a multiple of 8 land exactly on the next multiple after four steps,
		// which is what lets isAtTarget see phase 0.
		if (!isAtTarget() & gameOver & minY == 4) {
			animCounter += animTarget * 2;
		}
		updateCursorPosition();
	}

	public static synchronized void updateCursorPosition() {
		cursorRow = animCounter / 8;
		animPhase = animCounter % 8;
		blinkTimer--;
		if (blinkTimer == 0) {
			blinkTimer = 20;
		}
		minY--;
		if (minY == 0) {
			minY = 4;
		}
	}

	public static synchronized void drawCursorFrame(Graphics g, int x, int y) {
		drawCursor(g, x, y);
		// Each glyph is five dots wide, so the counter sits directly right of the direction arrow.
		drawCursorAt(g, x + 5 * cellCols, y);
	}

	public static void drawKeypad(Graphics g) {
		GameCanvas.needsRepaint = true;
		// Centers the box on the 176x208 screen, shifted 10 pixels down; e.g. boxWidth 120 gives x
		// = 28.
		int x = (176 - boxWidth) / 2;
		int y = (208 - boxHeight) / 2 + 10;
		g.setColor(9479867);
		g.fillRect(x, y, boxWidth, boxHeight);
		g.setColor(13355979);
		g.drawLine(x + 1, y, x + boxWidth - 2, y);
		g.drawLine(x, y + 1, x, y + boxHeight - 2);
		g.setColor(3947580);
		g.drawLine(x + 1, y + boxHeight - 1, x + boxWidth - 2, y + boxHeight - 1);
		g.drawLine(x + boxWidth - 1, y + 1, x + boxWidth - 1, y + boxHeight - 2);
		currentSheet.drawFrame(g, 7, x + 2, y + 2);
		currentSheet.drawFrame(g, 8, x + boxWidth - currentSheet.getFrameWidth(8) - 2, y + 2);
		currentSheet.drawFrame(g, 8, x + 2, y + boxHeight - currentSheet.getFrameHeight(7) - 2);
		currentSheet.drawFrame(g, 7, x + boxWidth - currentSheet.getFrameWidth(8) - 2, y + boxHeight
				- currentSheet.getFrameHeight(7) - 2);
		// Keys 1–9 fill the grid row by row. The selected key blinks between frames 1 and 3, other
		// unlocked keys use frame 3 and locked keys frame 0.
		int slot = 0;
		int y2 = y + labelHeight;
		for (int row = 0; row < 3; row++) {
			int x2 = x + labelWidth;
			for (int col = 0; col < 3; col++) {
				slot = row * 3 + col + 1;
				if (slot == maxX) {
					if (blinkTimer > 10) {
						currentSheet.drawFrame(g, 1, x2, y2);
					} else {
						currentSheet.drawFrame(g, 3, x2, y2);
					}
				} else if (GameCore.isUnlocked(slot)) {
					currentSheet.drawFrame(g, 3, x2, y2);
				} else {
					currentSheet.drawFrame(g, 0, x2, y2);
				}
				// text is a shared StringBuffer reused for each key label.
				appendInt(slot, text);
				ResourceLoader.tileSets[0].drawString(g, x2 + 7, y2 + 5, text);
				x2 += colSpacing;
			}
			y2 += iconHeight;
		}
		// Key 0 sits in the middle column under the grid, flanked by frames 2 and 4.
		int zeroX = x + labelWidth + colSpacing;
		y2 = y + labelHeight + iconHeight * 3;
		if (maxX == 0) {
			if (blinkTimer > 10) {
				currentSheet.drawFrame(g, 1, zeroX, y2);
			} else {
				currentSheet.drawFrame(g, 3, zeroX, y2);
			}
		} else if (GameCore.isUnlocked(0)) {
			currentSheet.drawFrame(g, 3, zeroX, y2);
		} else {
			currentSheet.drawFrame(g, 0, zeroX, y2);
		}
		ResourceLoader.tileSets[0].drawString(g, zeroX + 7, y2 + 5, "0");
		currentSheet.drawFrame(g, 2, x + labelWidth, y + labelHeight + 3 * iconHeight);
		currentSheet.drawFrame(g, 4, x + labelWidth + colSpacing * 2, y + labelHeight + 3 * iconHeight);
		// The display well is filled black with dark top/left and light bottom/right edges, the
		// reverse of the outer box, and the counter is inset one dot cell.
		g.setColor(0);
		g.fillRect(x + innerX, y + innerY, buildCount, cursorHeight);
		g.setColor(3947580);
		g.drawLine(x + innerX, y + innerY - 1, x + innerX + buildCount - 1, y + innerY - 1);
		g.drawLine(x + innerX - 1, y + innerY, x + innerX - 1, y + innerY + cursorHeight - 1);
		g.setColor(13355979);
		g.drawLine(x + innerX, y + innerY + cursorHeight, x + innerX + buildCount - 1, y + innerY
				+ cursorHeight);
		g.drawLine(x + innerX + buildCount, y + innerY, x + innerX + buildCount, y + innerY + cursorHeight - 1);
		drawCursorFrame(g, x + innerX + cellCols, y + innerY + cellRows);
	}

	public static void startSlide() {
		flipFlag = true;
		// Starts fully closed, with both panels meeting at the center.
		maxY = 88;
	}

	public static void setProgress(int nb) {
		pathNext = nb;
	}

	public static void drawSlidingPanels(Graphics g) {
		if (!flipFlag) {
			return;
		}
		// The call that finds maxY at or below zero still draws once; the next call returns at
		// once.
		if (maxY <= 0) {
			flipFlag = false;
		}
		GameCanvas.needsRepaint = true;
		g.setColor(10584926);
		g.fillRect(0, 0, maxY, 208);
		g.fillRect(176 - maxY, 0, maxY, 208);
		g.setColor(12040103);
		g.fillRect(maxY - 1, 0, 1, 208);
		g.fillRect(176 - maxY, 0, 1, 208);
		g.setColor(0);
		g.fillRect(maxY - 5, 0, 4, 208);
		g.fillRect(176 - maxY + 1, 0, 4, 208);
		g.setColor(13684944);
		g.fillRect(maxY - 7, 0, 2, 208);
		g.fillRect(176 - maxY + 5, 0, 2, 208);
		// The bar appears only while the panels are fully closed; its fill is pathNext * 156 / 100
		// pixels, e.g. 50 gives 78, and hsvToRgb receives -20 at 0% up to 100 at 100%.
		if (maxY == 88) {
			int fh = ResourceLoader.tileSets[1].getDescent();
			g.setColor(13283987);
			g.fillRect(10, 188, 156, fh + 2);
			g.setColor(hsvToRgb((pathNext * 120 / 100) - 20));
			g.fillRect(10, 188, (pathNext * 156 / 100), fh + 2);
			g.setColor(16777215);
			g.drawRect(10, 188, 156, fh + 2);
			ResourceLoader.tileSets[1].drawString(g, 88 - ResourceLoader.tileSets[1].stringWidth(translate("g14")) / 2, 189,
					translate("g14"));
		}
		// Screen 14 holds the panels closed; otherwise they retract 5 pixels per call.
		if (GameCore.screen != 14) {
			maxY -= 5;
		}
	}

	public void drawWindow(Graphics g) {
		int j2 = this.armor;
		int h2 = this.clipY;
		// The title tab starts 28 pixels right of the window's left edge, is 16 pixels tall and
		// maxHealth + 1 wide, and pushes the body down by 16.
		if (this.label2 != null & this.label2 != "") {
			int x = this.offsetY2 + 5 + 18 + 5;
			g.setColor(9479867);
			g.fillRect(x, this.armor, this.maxHealth + 1, 16);
			for (int i = 0; i < 3; i++) {
				g.setColor(this.rowC[i]);
				g.drawLine(x, this.armor + i, x + this.maxHealth, this.armor + i);
				g.setColor(this.rowD[i]);
				g.drawLine(x, (this.armor + 16) - i - 1, x + this.maxHealth, (this.armor + 16) - i - 1);
			}
			this.icons.drawFrame(g, 11, this.offsetY2 + 5 , this.armor);
			this.icons.drawFrame(g, 12, (this.offsetY2 + 5 + this.maxHealth + 18 + 5) + 1, this.armor);
			this.fontRef.drawString(g, (this.offsetY2 + 5 + 18 + 5) + 10, this.armor + 3, this.label2);
			j2 = this.armor + 16;
			h2 = this.clipY - 16;
		}
		// The icon's bottom sits 4 pixels above the body top, 5 pixels in from the right edge,
		// with sprites[11] frame 14 placed just left of it and above.
		if (this.cellWidth >= 0) {
			int x = this.offsetY2 + this.capacity
					- ResourceLoader.sprites[12].getFrameWidth(this.cellWidth)
					- 5;
			this.icons.drawFrame(
					g,
					14,
					x
							- ResourceLoader.sprites[11]
									.getFrameWidth(14),
					j2
							- ResourceLoader.sprites[11]
									.getFrameHeight(14));
			ResourceLoader.sprites[12].drawFrame(
					g,
					this.cellWidth,
					x,
					j2
							- ResourceLoader.sprites[12]
									.getFrameHeight(this.cellWidth)
							- 4);
		}
		// The body occupies h2 - 12 pixels, so its bottom edge is j2 + h2 - 12. The fill is inset
		// 4 pixels, under the four bevel lines.
		g.setColor(15719850); 
		g.fillRect(this.offsetY2 + 4, j2 + 4,
				this.capacity - 8, h2 - 12 - 8); 
		this.icons.drawFrame(g, 0, this.offsetY2, j2); 
		this.icons.drawFrame(g, 1, this.offsetY2 + this.capacity
				- this.cornerWidth, j2); 
		this.icons.drawFrame(g, 2, this.offsetY2, j2 + h2 - 12
				- this.cornerHeight); 
		this.icons.drawFrame(g, 3, this.offsetY2 + this.capacity
				- this.cornerWidth, j2 + h2 - 12 - this.cornerHeight); 
		for (int i1 = 0; i1 < 4; i1++) {
			int y = i1;
			g.setColor(this.cells2[y]);
			g.drawLine(this.offsetY2 + this.cornerWidth, j2 + y,
					(this.offsetY2 + this.capacity) - this.cornerWidth, j2 + y);
			g.drawLine(this.offsetY2 + y, j2 + this.cornerHeight,
					this.offsetY2 + y, (j2 - this.cornerHeight) + h2 - 12);
			g.setColor(this.bottomColors[y]);
			g.drawLine(this.offsetY2 + this.cornerWidth, (j2 + h2 - 12) - y - 1,
					(this.offsetY2 + this.capacity) - this.cornerWidth,
					(j2 + h2 - 12) - y - 1);
			g.drawLine((this.offsetY2 + this.capacity) - y - 1, j2
					+ this.cornerHeight,
					(this.offsetY2 + this.capacity) - y - 1,
					(j2 - this.cornerHeight) + h2 - 12);
		}
		// Footer frame 4 or 13 is drawn at fixed x 75; any other flags value draws no footer.
		switch (this.flags) {
		case 0:
			this.icons.drawFrame(g, 4, 80 - 5, (j2 + h2 - 12) - 4); 
			break;
		case 1:
			this.icons.drawFrame(g, 13, 80 - 5,
					(j2 + h2 - 12) - 4);
			break;
		}
	}

	public void drawLabeledBox(Graphics g, int color, int x0, int y0, int w, int h, String s) {
		g.setColor(color);
		if (s != null)
			this.bodyFont.drawString(g, x0, y0,
					translate(s));
		// The box starts below the caption line, the body font's descent plus 3 pixels down.
		y0 = y0 + this.bodyFont.getDescent() + 3;
		g.fillRect(x0, y0, w, h);
		for (int i = 0; i < 3; i++) {
			int inset = 2 - i;
			g.setColor(this.extras[i]);
			g.drawLine(x0 + inset, y0 + i, x0 + w - 3, y0 + i);
			g.drawLine(x0 + i, y0, x0 + i, y0 + h - 3);
			g.setColor(this.rowB[i]);
			g.drawLine(x0, (y0 + h) - i - 1, (x0 + w) - 3, (y0 + h) - i - 1);
			g.drawLine((x0 + w) - i - 1, y0, (x0 + w) - i - 1, (y0 + h) - 3);
		}
		this.icons.drawFrame(g, 7, x0, y0);
		this.icons.drawFrame(g, 8, (x0 + w) - 3, y0);
		this.icons.drawFrame(g, 9, x0, (y0 + h) - 3);
		this.icons.drawFrame(g, 10, (x0 + w) - 3, (y0 + h) - 3);
	}

	/**
	 * Every field keeps its default value and all arguments are ignored.
	 */
	public Panel(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8,
			int value9, int value10, int value11, int value12, int value13, int value14, int value15,
			int value16) {
	}

	public static void openItemMenu() {
		screenMode = SCREEN_ITEMS;
		font = ResourceLoader.tileSets[1]; 
		// Window at (9, 30), 158x178, with footer frame 4 and no corner icon.
		boldFont = new Panel(9, 30, 158, 178,
				translate("s18"), 0, -1);
		bonus = getInventorySize(
				idTable, get(activeIndex).tileX,
				get(activeIndex).posY);
		itemList = get(activeIndex).effects;
		cursorRowB = 0;
		cursorRowA = 0;
		heading = 0;
		scrollTopB = 0;
		// Opens on the first non-empty list: idTable entries, then itemList, else -1 with no tab
		// active.
		activeTab = bonus > 0 ? CAT_WEAPON
				: (itemList != null && itemList.size() > 0 ? CAT_INVENTORY : -1);
		refreshLabels();		
	}

	public static void openSubMenu() {
		screenMode = SCREEN_EQUIP;
		font = ResourceLoader.tileSets[1]; 
		boldFont = new Panel(9, 30, 158, 178, translate("s1"),
				0, get(activeIndex).kind);
		bonus = 0;
		itemList = get(activeIndex).effects;
		cursorRowB = 0;
		scrollTopB = 0;
		// Priority is the entry's itemList, then the CAT_WEAPON row when armor >= 0, then the
		// CAT_ARMOR row when ammo >= 0.
		activeTab = itemList != null && itemList.size() > 0 ? CAT_INVENTORY : (get(activeIndex).armor >= 0 ? CAT_WEAPON : (get(activeIndex).ammo >= 0 ? CAT_ARMOR : -1));
		refreshLabels();
	}

	public static void closeMenu() {
		Panel m = get(activeIndex);
		// When armor is -1 on leaving, the last index of the entry's effects list is passed to
		// equipWeapon.
		if (m.armor == -1) {
			equipWeapon(activeIndex, m.effects.size() - 1);
		}
		screenMode = SCREEN_MENU;
		boldFont = null;
		System.gc();
	}

	public static void updateSelection() {
		switch (activeTab) {
		case CAT_WEAPON:
			// Storing needs both the GameCore permission and carrying room for the item's weight;
			// the sound plays only when keyAction is 1.
			if (GameCore.canUse(activeIndex, 11)
					&& canCarry(activeIndex, getItemWeight(idTable[cursorRowA + heading]))) {
				storeItem(activeIndex,
						idTable[cursorRowA + heading]);
				if (GameCore.keyAction == 1) {
					playSoundAt(6);
				}
			}
			break;
		case CAT_INVENTORY:
			if (GameCore.canUse(activeIndex, 12)) {
				removeItemCount(
						activeIndex, cursorRowB + scrollTopB);
				if (GameCore.keyAction == 1) {
					playSoundAt(5);
				}
			}
			break;
		}
		// The counts are re-read after the action because it may have shortened either list.
		bonus = getInventorySize(
				idTable, get(activeIndex).tileX,
				Panel.get(activeIndex).posY);
		itemList = get(activeIndex).effects;
		switch (activeTab) {
		case CAT_WEAPON:
			if (bonus == 0 & itemList.size() == 0) {
				activeTab = -1;
			} else if (bonus == 0) {
				activeTab = CAT_INVENTORY;
				cursorRowA = 0;
				heading = 0;
			} else if (cursorRowA + heading >= bonus) {
				cursorRowA--;
				if (cursorRowA < 0) {
					cursorRowA = 0;
					heading -= 1;
				}
			}
			break;
		case CAT_INVENTORY:
			if (itemList != null && itemList.size() == 0) {
				activeTab = CAT_WEAPON;
				cursorRowA = 0;
				heading = 0;
			} else if (cursorRowB + scrollTopB >= itemList
					.size()) {
				cursorRowB--;
				if (cursorRowB < 0) {
					cursorRowB = 0;
					scrollTopB -= 1;
				}
			}
			break;
		}
		refreshLabels();
	}

	public static void startSequence() {
		int category = 0;
		switch (activeTab) {
		case CAT_WEAPON:
			if (GameCore.canUse(activeIndex, 12)) {
				unequipWeapon(
						activeIndex);
				if (GameCore.keyAction == 1) {
					playSoundAt(5);
				}
			}
			break;
		case CAT_INVENTORY:
			// getCategory on the selected item's capacity chooses the action; categories other
			// than 0, 1, 2, 3 and 5 do nothing.
			category = getCategory(((Panel) itemList
					.elementAt(scrollTopB + cursorRowB)).capacity);
			switch (category) {
			case 0:
				if (GameCore.canUse(activeIndex, 15)) {
					equipWeapon(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.keyAction == 1) {
						playSoundAt(6);
					}
					// The action may shrink itemList, so the cursor is pulled back onto a valid
					// row.
					clampScroll();
				}
				break;
			case 1:
				// Category 1 acts only while isWeaponEquipped holds; otherwise
				// GameCore.playFeedback(13) runs instead.
				if (isWeaponEquipped(
						activeIndex, cursorRowB + scrollTopB)) {
					if (GameCore.canUse(activeIndex, 19)) {
						drawFromStock(
								activeIndex, cursorRowB + scrollTopB);
						if (GameCore.keyAction == 1) {
							playSoundAt(4);
						}
						clampScroll();
					}
				} else {
					GameCore.playFeedback(13);
				}
				break;
			case 2:
				if (GameCore.canUse(activeIndex, 18)) {
					equipArmor(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.keyAction == 1) {
						playSoundAt(6);
					}
					clampScroll();
				}
				break;
			case 3:
				if (GameCore.canUse(activeIndex, 16)) {
					applyHealing(
							activeIndex, cursorRowB + scrollTopB);
					if (GameCore.keyAction == 1) {
						playSoundAt(14);
					}
					clampScroll();
				}
				break;
			case 5:
				if (GameCore.canUse(activeIndex, 17)) {
					applyBoost(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.keyAction == 1) {
						playSoundAt(14);
					}
					clampScroll();
				}
				break;
			}
			break;
		case CAT_ARMOR:
			if (GameCore.canUse(activeIndex, 12)) {
				unequipArmor(activeIndex);
				if (GameCore.keyAction == 1) {
					playSoundAt(5);
				}
			}
			break;
		}
		itemList = get(activeIndex).effects;
		// The tab is re-chosen with the same priority as openSubMenu, while the cursorRowB and
		// scrollTopB positions are kept.
		activeTab = (itemList != null && itemList.size() > 0 ? CAT_INVENTORY 
				: (get(activeIndex).armor >= 0 ? CAT_WEAPON : (get(
						activeIndex).ammo >= 0 ? CAT_ARMOR : -1)));
		refreshLabels();		
	}

	public static void clampScroll() {
		if (cursorRowB + scrollTopB >= itemList.size()) {
			// The cursor is put on the fourth visible row pointing at the last item; e.g. 10 items
			// give scrollTopB 6. With fewer than four, e.g. 2 items, scrollTopB becomes 0 and
			// cursorRowB becomes 1; an empty list leaves cursorRowB at -1.
			cursorRowB = 3;
			scrollTopB = itemList.size() - cursorRowB - 1;
			if (scrollTopB < 0) {
				scrollTopB = 0;
				cursorRowB = itemList.size() - 1;
			}
		}
	}

	public static void enterItemList() {
		// Refreshes the labels even when the tab does not change.
		if (bonus != 0) {
			activeTab = CAT_WEAPON;
		}
		refreshLabels();
	}

	public static void enterSubList() {
		if (itemList != null && itemList.size() != 0) {
			activeTab = CAT_INVENTORY;
			refreshLabels();			
		}
	}

	public static boolean tryEnterItemList() {
		// The return value tells the caller whether the tab changed, so another target can be
		// tried.
		if (get(activeIndex).armor >= 0) {
			activeTab = CAT_WEAPON;
			refreshLabels();
			return true;
		}
		return false;
	}

	public static boolean tryEnterSubList() {
		if (get(activeIndex).ammo >= 0) {
			activeTab = CAT_ARMOR;
			refreshLabels();
			return true;
		}
		return false;
	}

}
