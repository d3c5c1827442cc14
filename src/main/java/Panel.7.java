/*
 * Runs a two-pane list screen and writes tagged records. scrollDown and scrollUp move a cursor and
 * a scroll offset for the active tab. refreshLabels then rebuilds the bottom-bar strings for the
 * selected entry, and paintScreen draws boxes, rows, arrows and details from the same static
 * state. Each list shows at most four rows: cursorRowA and cursorRowB hold the row inside that
 * window, while heading and scrollTopB hold the index of its first visible entry. screenMode picks
 * layout 1 or 2, and 0 draws nothing. The write methods send sequences of records through
 * emptyFont.writeChunk, holding emptyFont's lock and refilling one Panel per record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Panel {
	public int flags;
	public int clipY;
	public int charWidth;
	public int tileX;
	
	public static int frameCounter;
	
	public static MusicPlayer loader;
	
	public static int activeIndex3;
	
	public static byte[] buffer3;
	
	public static boolean paused;
	
	public static int[] levels;
	
	public static int activeIndex;

	public static Hashtable cache;

	public static int mapWidth;

	public static int mapHeight;
	
	public static byte[] dataTableA;
	
	public static byte[] dataTableB;
	
	public static byte[] dataTableC;
	
	public static int[] frameIndices;

	public static Panel current;
	
	public int cellWidth, cellHeight;
	
	public int armor;
	
	public int capacity;
	
	public int ammo;
	
	public int armorCount;
	
	public int offsetY2;
	
	public static int cellSize;

	public static int cursorInGroupB;
	
	public static int cursorMode;
	
	public static int originX;
	
	public static int cursorX;
	
	public static int playerCount;
	
	public int[] extras;

	public static int screenMode;

	public static int cursorRowA;

	public static int cursorRowB;

	public static int heading;

	public static int scrollTopB;

	public static int bonus;

	public static int activeTab;

	public static int[] idTable;

	public static Vector itemList;

	public static Panel font;
	
	public static Panel boldFont;

	public static String hostName;
	public static String footerText;

	public static StringBuffer httpBuf;

	public static StringBuffer logBuf;
	
	public static String detailText;

	public static int defaultSpeed;
	
	public static Panel emptyFont;
	
	public static byte[] header;
	
	/**
	 * Moves the selection down one row. In mode 1, tab 0 walks idTable with bonus entries and tab
	 * 1 walks itemList. For lists longer than four, a cursor reaching row 3 scrolls the window
	 * instead and stays on row 2, until the window starts at count-4. Example with six entries:
	 * start 0, cursor 2 goes to start 1, cursor 2; at start 2 the cursor may reach row 3 and is
	 * then held there. Always returns false.
	 */
	public static boolean scrollDown() {
		int columnCount = 0;
		switch (screenMode) {
		case 1:
			int listStartIndex = 0;
			int cursorOffsetPosition = 0;
			if (activeTab == 0) {
				listStartIndex = heading;
				cursorOffsetPosition = cursorRowA;
				columnCount = bonus;
			}

			if (activeTab == 1) {
				if (itemList != null) {
					columnCount = itemList.size();
				}
				listStartIndex = scrollTopB;
				cursorOffsetPosition = cursorRowB;
			}
			// The cursor is advanced first and corrected afterwards, so each branch below sees the
			// tentative row.
			cursorOffsetPosition ++;
			if (columnCount > 4) {
				if (cursorOffsetPosition == 3) {
					if (listStartIndex != columnCount - 4) {
						cursorOffsetPosition = 2;
						listStartIndex ++;
					}
				} else if (cursorOffsetPosition > 3) {
					cursorOffsetPosition = 3;
				}
			} else if (cursorOffsetPosition >= columnCount) {
				cursorOffsetPosition = columnCount - 1;
				listStartIndex = 0;
			}
			if (activeTab == 0) {
				heading = listStartIndex;
				cursorRowA = cursorOffsetPosition;
			}
			if (activeTab == 1) {
				scrollTopB = listStartIndex;
				cursorRowB = cursorOffsetPosition;
			}
			break;
		// In mode 2 only tab 1 scrolls; tab 0 hands the key to tryEnterSubList.
		case 2:
			if (activeTab == 1) {
				if (itemList != null) {
					columnCount = itemList.size();
					cursorRowB ++;

					if (columnCount > 4) {
						if (cursorRowB == 3) {
							if (scrollTopB != columnCount - 4) {
								cursorRowB = 2;
								scrollTopB ++;
							}
						} else if (cursorRowB > 3) {
							cursorRowB = 3;
						}
					} else if (cursorRowB >= columnCount) {
						cursorRowB = columnCount - 1;
						scrollTopB = 0;
					}
				}
			}
			if (activeTab == 0) {
				tryEnterSubList();
			}
			break;

		default:
			break;
		}
		// Labels are rebuilt after every move so the bottom bar and the detail name follow the new
		// selection.
		refreshLabels();
		return false;
	}

	/**
	 * Mirror of scrollDown. When the cursor reaches row 0 while the window is not at the top, the
	 * window moves back one and the cursor goes to row 1. Example: start 2, cursor 1 becomes start
	 * 1, cursor 1. Row 0 is reachable only when the start is already 0. No count is checked here,
	 * because moving up cannot pass the end.
	 */
	public static void scrollUp() {
		switch (screenMode) {
		case 1:
			if (activeTab == 0) {
				cursorRowA --;
				if (cursorRowA == 0) {
					if (heading != 0) {
						cursorRowA = 1;
						heading --;
					}
				} else if (cursorRowA < 0) {
					cursorRowA = 0;
				}
			}
			if (activeTab == 1) {
				cursorRowB --;
				if (cursorRowB == 0) {
					if (scrollTopB != 0) {
						cursorRowB = 1;
						scrollTopB --;
					}
				} else if (cursorRowB < 0) {
					cursorRowB = 0;
				}
			}
			break;
		case 2:
			if (activeTab == 1) {
				cursorRowB --;
				if (cursorRowB == 0) {
					if (scrollTopB != 0) {
						cursorRowB = 1;
						scrollTopB --;
					}
				} else if (cursorRowB < 0) {
					cursorRowB = 0;
				}
			}
			// Tab 2 in mode 2 has no list of its own; pressing up there calls tryEnterItemList.
			if (activeTab == 2) {
				tryEnterItemList();
			}
			break;

		default:
			break;
		}
		refreshLabels();
	}

	/**
	 * Clears the three display strings, then picks a left-label key, a number for httpBuf and the
	 * id of the selected entry according to screenMode and activeTab. Both the number and the id
	 * start at -1, which means nothing is added when no tab matches.
	 */
	public static void refreshLabels() {
		hostName = "";
		footerText = "";
		detailText = "";
		int fontColor = -1;
		int text = -1;
		switch (screenMode) {
		case 1:
			if (activeTab == 0) {
				hostName = translate("s3");
				fontColor = 4;
				// heading + cursorRowA turns the window-relative row into an absolute idTable
				// index; the stored id is mapped through getKind before use.
				text = getKind(idTable[heading + cursorRowA]);
			}
			if (activeTab == 1) {
				hostName = translate("s13");
				fontColor = 1;
				text = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
			}
			break;
		case 2:
			if (activeTab == 0) {
				hostName = translate("s13");
				fontColor = 1;
				text = get(activeIndex).armor;
			}
			if (activeTab == 1) {
				// For the selected itemList entry, the category of its capacity value picks both
				// the label and the number; categories 3 and 5 share one label.
				switch (getCategory(((Panel) itemList.elementAt(
						scrollTopB + cursorRowB)).capacity)) {
				case 0:
					hostName = translate("s3");
					fontColor = 3;
					break;
				case 1:
					hostName = translate("s5");
					fontColor = 4;
					break;
				case 2:
					hostName = translate("s12");
					fontColor = 6;
				break;
				case 3:	case 5:
					hostName = translate("s6");
					fontColor = 10;
					break;
				default:
					break;
				}
				text = ((Panel) itemList.elementAt(
						scrollTopB + cursorRowB)).capacity;
			}
			if (activeTab == 2) {
				hostName = translate("s13");
				fontColor = 1;
				text = get(activeIndex).ammo;
			}
			break;

		default:
			break;
		}
		if (fontColor > -1) {
			appendInt(fontColor, httpBuf);
		}
		if (text > -1) {
			// item names are looked up under "i" followed by the item id
			appendInt(text, logBuf);
			logBuf.insert(0, "i");
			detailText = translate(logBuf.toString());
		}
		// The right-hand label is the same key in every mode.
		footerText = translate("s2");
	}

	/**
	 * All positions are relative to boldFont.offsetY2 and boldFont.armor, used as the window
	 * origin. Mode 1 draws two 54x68 list boxes at x+17 and x+87, with a 124x45 detail box below
	 * at y+102. Mode 2 draws one list box on the left and two single-slot boxes on the right.
	 */
	public static void paintScreen(Graphics g) {
		if (screenMode == 0) {
			return;
		}
		int text = -1;
		int fontHeight = 0;
		int h = 0;
		int x = boldFont.offsetY2;
		int y = boldFont.armor;
		boldFont.drawWindow(g);
		int rowY;
		switch (screenMode) {
		case 1:
			boldFont.drawLabeledBox(g, 10584926, x + 17, y + 21, 54, 68, "s7");

			boldFont.drawLabeledBox(g, 10584926, x + 87, y + 21, 54, 68, "s8");

			boldFont.drawLabeledBox(g, 13283987, x + 17, y + 102, 124, 45, "s17");

			drawGroupA(g, x + 17, y + 21);

			drawGroupB(g, x + 87, y + 21);

			// Arrow row base: box top plus font descent, a 3-pixel gap and 7 pixels. Each row adds
			// 15 (a 14-pixel tile plus 1 gap, the same step drawGroupA/B use), so cursor row 2
			// adds 30.
			rowY = y + 21 + font.getDescent() + 3 + 7;
			if (activeTab == 0) {
				text = getKind(idTable[heading + cursorRowA]);
				fontHeight = x + 17;
				rowY += cursorRowA * 15;
			}
			if (activeTab == 1) {
				text = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
				fontHeight = x + 87;
				rowY += cursorRowB * 15;
			}
			if (activeTab != -1) {
				drawArrows(g, fontHeight, rowY);
				drawDetails(g, text);
			}
			break;

		case 2:
			boldFont.drawLabeledBox(g, 10584926, x + 17, y + 21, 54, 68, "s8");

			boldFont.drawLabeledBox(g, 10584926, x + 87, y + 21, 54, 20, "s9");

			boldFont.drawLabeledBox(g, 10584926, x + 87, y + 60, 54, 28, "s10");

			boldFont.drawLabeledBox(g, 13283987, x + 17, y + 102, 124, 45, "s17");

			drawGroupB(g, x + 17, y + 21);

			// Here fontHeight holds the slot content's x, inset by the width of sprite frame 7
			// plus 1, the same inset the list rows use.
			fontHeight = x + 87 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 1;
			int slotY = y + 21 + font.getDescent() + 3 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 1;
			int id = get(activeIndex).armor;
			if (id >= 0) {
				drawTile(g, id, fontHeight, slotY);
				appendInt(get(activeIndex).capacity, logBuf);
				// The count is right-aligned to x+46 and sits on the bottom edge of the 14-pixel
				// row.
				ResourceLoader.tileSets[1].drawString(g, fontHeight + 46
						- ResourceLoader.tileSets[1].stringWidth(logBuf), slotY
						+ 14 - ResourceLoader.tileSets[1].getDescent(), logBuf);
			}
			rowY = y + 60 + font.getDescent() + 3 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 2;

			// text first holds the lower slot's id, and is then overwritten below with the id
			// chosen by the active tab.
			text = get(activeIndex).ammo;
			if (text >= 0) {
				drawTile(g, text, fontHeight, rowY);
				appendInt(get(activeIndex).armorCount, logBuf);
				ResourceLoader.tileSets[1].drawString(g, fontHeight + 46
						- ResourceLoader.tileSets[1].stringWidth(logBuf), rowY
						+ 14 - ResourceLoader.tileSets[1].getDescent(), logBuf);
			}

			if (activeTab == 0) {
				text = get(activeIndex).armor;
				fontHeight = x + 87;
				rowY = y + 21 + font.getDescent() + 3 + 7;
			}
			if (activeTab == 1) {
				text = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
				fontHeight = x + 17;
				rowY = y + 21 + font.getDescent() + 3 + 7 + cursorRowB * 15;
			}
			if (activeTab == 2) {
				text = get(activeIndex).ammo;
				fontHeight = x + 87;
				rowY = y + 60 + font.getDescent() + 3 + 7;
			}
			if (activeTab != -1) {
				drawArrows(g, fontHeight, rowY);
				drawDetails(g, text);
			}
			break;

		default:
			break;
		}
		// Bottom bar: hostName centred on x 39, footerText centred on x 155, httpBuf's number at x
		// 92.
		font.drawString(g, 39 - font.stringWidth(hostName) / 2, 199,
				hostName);

		font.drawString(g, 155 - font.stringWidth(footerText) / 2, 199,
				footerText);

		font.drawString(g, 92, 196, httpBuf);
	}

	/**
	 * Frames 5 and 6 bracket a 54-wide column, 11 pixels left of it and 1 pixel past its right
	 * edge, raised 4 pixels from the row position.
	 */
	public static void drawArrows(Graphics g, int x, int y) {
		ResourceLoader.sprites[11].drawFrame(g, 5, x - 11, y - 4);
		ResourceLoader.sprites[11].drawFrame(g, 6, x + 54 + 1, y - 4);
	}

	/**
	 * Draws up to four idTable entries starting at heading, stepping 15 pixels per row. Only kinds
	 * of category 0, 1 or 2 get a getFlags number, right-aligned in the row.
	 */
	public static void drawGroupA(Graphics g, int x, int y) {
		x += ResourceLoader.sprites[11].getFrameWidth(7) + 1;
		y += font.getDescent() + 3 + ResourceLoader.sprites[11].getFrameWidth(7)
				+ 1;

		if (bonus > 0)
			for (int i = heading; i < heading + 4; i++) {
				if (i < bonus) {
					drawTile(g, getKind(idTable[i]), x, y);
					int c = ((getCategory(getKind(idTable[i])) == 0)
							| (getCategory(getKind(idTable[i])) == 1))
							| (getCategory(getKind(idTable[i])) == 2) ? 1
									: 0;
					if (c != 0) {
						appendInt(getFlags(idTable[i]), logBuf);
						ResourceLoader.tileSets[1]
								.drawString(
										g,
										x
												+ 46
												- ResourceLoader.tileSets[1]
														.stringWidth(logBuf),
										y
												+ 14
												- ResourceLoader.tileSets[1]
														.getDescent(), logBuf);
					}

					y += 14 + 1;
				}
			}
	}

	/**
	 * Draws up to four itemList entries from scrollTopB. For categories 1 and 2, charWidth is
	 * right-aligned. A second number is then drawn at the row's left edge.
	 */
	public static void drawGroupB(Graphics g, int x, int y) {
		x += ResourceLoader.sprites[11].getFrameWidth(7) + 1;
		y += font.getDescent() + 3 + ResourceLoader.sprites[11].getFrameWidth(7)
				+ 1;

		if (itemList != null) {
			if (itemList.size() > 0)
				for (int i = scrollTopB; i < scrollTopB + 4; i++) {
					if (i < itemList.size()) {
						int arm = ((Panel) itemList.elementAt(i)).capacity;
						int potentialDrop = ((Panel) itemList.elementAt(i)).charWidth;

						drawTile(g, arm, x, y);
						int c = (getCategory(arm) == 1)
								| (getCategory(arm) == 2) ? 1
										: 0;
						if (c != 0) {
							appendInt(potentialDrop, logBuf);
							ResourceLoader.tileSets[1]
									.drawString(
											g,
											x
													+ 46
													- ResourceLoader.tileSets[1]
															.stringWidth(logBuf),
											y
													+ 14
													- ResourceLoader.tileSets[1]
															.getDescent(), logBuf);
							// For category 1 the left number is charWidth divided by getCost,
							// rounded up. Example: 7 and cost 3 give (7+2)/3 = 3. Category 2 shows
							// 1, and any other category shows charWidth unchanged.
							if (getCategory(arm) == 1)
								potentialDrop = (potentialDrop + getCost(arm) - 1)
								/ getCost(arm);
							else
								potentialDrop = 1;
						}
						appendInt(potentialDrop, logBuf);
						ResourceLoader.tileSets[1].drawString(g, x, y + 14
								- ResourceLoader.tileSets[1].getDescent(), logBuf);

						y += 14 + 1;
					}
				}
		}
	}

	// Shows the name and the stat icons of the selected item in the lower box.
	public static void drawDetails(Graphics g, int type) {
		int category = getCategory(type);
		int x = boldFont.offsetY2;
		int y = boldFont.armor;
		// Moves into the 124-wide lower box and down past its label to the line for the item name,
		// which is centred in the box.
		x += 17;
		y += 102 + font.getDescent() + ResourceLoader.sprites[11]
				.getFrameWidth(7) + 3;

		font.drawString(g, x + (124 - font.stringWidth(detailText))
				/ 2, y, detailText);

		y += font.getDescent() + 3;


		// One icon slot is the width of frame 8 plus a 7-pixel gap. Numbers sit iconHeight below
		// the icon top and 2 pixels in from its left.
		int iconWidth = ResourceLoader.sprites[5].getFrameWidth(8) + 7;
		int iconHeight = ResourceLoader.sprites[5].getFrameHeight(8) + 2;
		switch (category) {
		case 0:
			// Category 0 shows five icons. Adding 7 back removes the trailing gap from the
			// centring; with a frame width of 9, the slot is 16 and x moves by (124-80+7)/2 = 25.
			x += (124 - iconWidth * 5 + 7) / 2;
			appendInt(getRating(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 11, x, y);
			font.drawString(g, x + 2, y + iconHeight, logBuf);
			appendInt(getSpriteOffset(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 8, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + iconHeight, logBuf);
			appendInt(getValue(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 16, x + 2 * iconWidth, y);
			font.drawString(g, x + 2 * iconWidth + 2, y + iconHeight, logBuf);
			appendInt(getDropId(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 12, x + 3 * iconWidth, y);
			font.drawString(g, x + 3 * iconWidth + 2, y + iconHeight, logBuf);
			appendInt(getCost(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 9, x + 4 * iconWidth, y);
			font.drawString(g, x + 4 * iconWidth + 2, y + iconHeight, logBuf);
			break;
		case 1:
			// Categories 1, 2, 3 and 5 show two icons: getDropId first, then a second stat whose
			// icon depends on the category.
			x += (124 - iconWidth * 2) / 2;
			appendInt(getDropId(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + iconHeight, logBuf);
			appendInt(getCost(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 9, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + iconHeight, logBuf);
			break;
		case 2:
			x += (124 - iconWidth * 2) / 2;
			appendInt(getDropId(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + iconHeight, logBuf);
			appendInt(getValue(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 15, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + iconHeight, logBuf);
			break;
		case 3:
			x += (124 - iconWidth * 2) / 2;
			appendInt(getDropId(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + iconHeight, logBuf);
			appendInt(getValue(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 10, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + iconHeight, logBuf);
			break;
		case 5:
			x += (124 - iconWidth * 2) / 2;
			appendInt(getDropId(type), logBuf);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + iconHeight, logBuf);
			appendInt(getValue(type), logBuf);
			// Category 5 picks the second icon from the type: 34 uses frame 14, 35 uses frame 13,
			// and every other type uses 17.
			int armor = 17;
			if (type == 34)
				armor = 14;
			if (type == 35)
				armor = 13;
			ResourceLoader.sprites[5].drawFrame(g, armor, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + iconHeight, logBuf);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends five records in order: key 2 with the string "0.1", key 4 with Integer 28, keys 8 and
	 * 9 with Session.userName and Session.sessionId, and key 25 with Integer 1. Across calls,
	 * Integer values go with kind 4 and length 4, and strings with kind 6 and their length.
	 * Synchronizing on emptyFont keeps other blocks that lock it from running between these
	 * records.
	 */
	public static void writeInitialRecord() {
		synchronized (emptyFont) {
			Panel entriesx = new Panel(2, 6, "0.1"
					.length(), "0.1");
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(4, 4, 4, new Integer(28));
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(8, 6, Session.userName.length(), Session.userName);
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(9, 6, Session.sessionId.length(), Session.sessionId);
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(25, 4, 4, new Integer(1));
			emptyFont.writeChunk(entriesx);
		}
	}

	public static void writeSaveData(byte[] xdata, int maxHeapSize) {
		synchronized (emptyFont) {
			// Unlike the other writers, this starts directly with key 4 (Integer 31), without the
			// "0.1" record or a session id.
			Panel entriesx = new Panel(4, 4, 4, new Integer(31));
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(8, 6, Session.userName.length(), Session.userName);
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(25, 4, 4, new Integer(1));
			emptyFont.writeChunk(entriesx);
			// The payload record is sent only when header is set. It holds defaultSpeed,
			// maxHeapSize, the data length, the bytes, and then crc16 of the data, or 0 when
			// checksums are off.
			if (header != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					dos.writeInt(defaultSpeed);
					dos.writeInt(maxHeapSize);
					dos.writeInt(xdata.length);
					dos.write(xdata);
					if (Session.isChecksumEnabled())
						dos.writeInt(crc16(xdata));
					else {
						dos.writeInt(0);
					}
				} catch (Exception localException) {
				}
				byte[] buf = baos.toByteArray();
				// The packed bytes pass through decryptBytes with header and are sent as key 32,
				// kind 7, with the result's own length.
				buf = decryptBytes(header, buf);
				entriesx.setFrameInfo(32, 7, buf.length, buf);
				emptyFont.writeChunk(entriesx);
			}
		}
	}

	/**
	 * Sends key 4 as Integer 35, then defaultSpeed, soundLevel and prevState under keys 29, 30 and
	 * 33. When includeUsername is true, the user name and session id go first, and a one-byte key
	 * 34 record follows last.
	 */
	public static void writeSettings(int prevState, int soundLevel,
			boolean includeUsername) {
		synchronized (emptyFont) {
			Panel entriesx = new Panel(2, 6, "0.1"
					.length(), "0.1");
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(4, 4, 4, new Integer(35));
			emptyFont.writeChunk(entriesx);
			if (includeUsername) {
				entriesx.setFrameInfo(8, 6, Session.userName.length(), Session.userName);
				emptyFont.writeChunk(entriesx);
				entriesx.setFrameInfo(9, 6, Session.sessionId.length(), Session.sessionId);
				emptyFont.writeChunk(entriesx);
			}
			entriesx.setFrameInfo(29, 4, 4, new Integer(defaultSpeed));
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(30, 4, 4, new Integer(soundLevel));
			emptyFont.writeChunk(entriesx);
			entriesx.setFrameInfo(33, 4, 4, new Integer(prevState));
			emptyFont.writeChunk(entriesx);
			if (includeUsername) {
				byte[] empty = new byte[1];
				entriesx.setFrameInfo(34, 7, empty.length, empty);
				emptyFont.writeChunk(entriesx);
			}
		}
	}
}
