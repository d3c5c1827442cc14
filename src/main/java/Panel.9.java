/*
 * Holds shared game state in static fields and provides small helpers: scaled random numbers,
 * hit-chance math, date and integer formatting, little-endian shorts, hue-to-RGB, UTF byte
 * conversion and a CRC-16. Each instance is a sprite sheet, an Image plus a table of frame records
 * that drawFrame cuts regions from. The static cursor code moves a screen-pixel cursor, speeds it
 * up while a key is held and then classifies what lies under it into cursor_sel. The static menu
 * code keeps a scrolling option list in intTableA with the window state in intValueA..D.
 * setMenuLevel must run before the menu move and get methods, and initCursor must run before it
 * because it sets the row height.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Panel {
    public int type;
    public int counter;
    public int cellW;
    public static MusicPlayer loader;
    public static boolean paused;
    public static int gameState;
    public static int subState;
    public static int frameCount;
    public static byte[] mapData;
    public static byte[] unitData;
    public static byte[] levelData;
    public static int activeIndex;
    public static Vector units;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] saveData;
    public Image image;
    public int frame;
    public boolean active2;
    public boolean selected;
    public boolean enabled;
    public int col;
    public int row;
    public int targetCol;
    public int armor;
    /**
     * Shorts per frame record in frameTable: 4 plain, or 6 when draw offsets are stored;
     * setFrameInfo can overwrite it.
     */
    public int capacity;
    public int targetRow;
    public int cellH;
    public static int scrollX;
    public static int scrollY;
    public static int[] colorPalette;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int turn;
    public static int phase;
    public static Panel currentSheet;
    public static int animX;
    public static int animY;
    public static int animStep;
    public static int animFrame;
    public static int animDelay;
    public static boolean animating;
    public static short[] bitmap;
    public static int tileWidth;
    public static int tileHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewX;
    public static int viewY;
    public static int offsetX;
    public static int offsetY;
    public int[] values;
    public static Random random;
    public short[] frameTable;
    public Object data;
    public static int cellWidth2;
    public static int cellHeightTotal;
    public static byte[] bufA;
    public static int[] intTableA;
    /**
     * intValueA is the menu level, intValueB the highlighted row inside the visible window,
     * intValueC the window's scroll offset and intValueD the number of visible rows.
     */
    public static int intValueA;
    public static int intValueB;
    public static int intValueC;
    public static int intValueD;
    /**
     * Number of scrollable menu options; at levels 1..16 it excludes the last two entries of
     * intTableA.
     */
    public static int menuKeyB;
    public static int menuMode;
    public static int codeA;
    public static int[] intArrayB;
    public static int[] intArrayC;
    public static int[] intArrayD;
    public static int menuTick;
    public static int menuTop;
    public static int cursor_prev_x;
    public static int cursor_prev_y;
    public static int cursor_sel;
    public static int blinkText;
    public static int blinkCounter;
    public static int speedText;
    public static int speedCounter;
    public static boolean blinkAlt;
    /**
     * Scratch pair reused by updatePlayerState for the cursor's tile coordinates; it must hold at
     * least two elements.
     */
    public static int[] positionBuffer;
    public static int infoIndex;
    public static Vector cursorSprites;
    public static int cursorSpriteCount;

    /**
     * Masks off the sign bit to get 0..2^31-1, multiplies by mod in long arithmetic and shifts
     * right by 31, giving a value in [0, mod) without using %. Example: mod 100 and a raw value of
     * 2^30 give 50.
     */
    public static int nextRandomScaled(int mod) {
        return (int)((long)mod * (long)(random.nextInt() & Integer.MAX_VALUE) >>> 31);
    }

    /**
     * Zero damage returns 1 early so the division cannot fail. Otherwise speed*mass*15/damage/100,
     * with 100 or more clamped to 99 and negatives raised to 1; a result of 0 is returned as is.
     * Example: speed 40, mass 10, damage 3 give 6000/3/100 = 20.
     */
    public static int calcAccuracy(int damage, int mass, int speed) {
        if (damage == 0)
            return 1;
        int acc = speed * mass * 15 / damage / 100;
        return (acc >= 100) ? 99 : (acc < 0) ? 1 : acc;
    }

    // Returns {x, y, offset}: either the given position or one shifted randomly by 1..3
    public static int[] pickSpawn(int chance, int x, int y, int targetX, int targetY) {
        int[] coords = new int[3];
        int tmp;

        // chance is a percentage: a roll below it keeps the position exactly, with offset 0.
        if ((tmp = nextRandomScaled(100)) < chance) {
            coords[0] = x;
            coords[1] = y;
            coords[2] = 0;
        } else {
            // Shift of 1..3 tiles with a random sign.
            tmp = (nextRandomScaled(3) + 1);
            tmp = (nextRandomScaled(2) == 0 ? tmp : -tmp);
            int s = nextRandomScaled(3);
            // s is 0, 14 or 28 with a random sign, and dividing by 4 leaves 0, ±3 or ±7; for
            // example s = 2 gives 28, then 7 or -7.
            s = (nextRandomScaled(2) == 0 ? ((s * 28) / 2) : -((s * 28) / 2));
            s /= 4;
            // Direction results 1 and 3 shift the x coordinate, 0 and 2 shift the y coordinate.
            switch (getCoarseDirection(targetX, targetY, x, y)) {
            case 1:
            case 3:
                coords[0] = x + tmp;
                coords[1] = y;
                break;
            case 0:
            case 2:
                coords[0] = x;
                coords[1] = y + tmp;
                break;
            }
            coords[2] = s;
        }
        return coords;
    }

    /**
     * Builds "D.MM H:mm" in the default time zone: month and minute are zero-padded, day and hour
     * are not. Calendar.MONTH counts from zero, hence the +1. Example: 5 March 09:07 gives "5.03
     * 9:07".
     */
    public static String formatDate2(long date) {
        String dateString = new String();
        Calendar cal = null;

        cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        int month = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
        dateString = ((month < 10) ? "0" : "") + month;

        int minute = cal.get(Calendar.MINUTE);
        String minuteString = ((minute < 10) ? "0" : "") + minute;

        return cal.get(Calendar.DAY_OF_MONTH)
            + "." + dateString
            + " " + cal.get(Calendar.HOUR_OF_DAY)
            + ":" + minuteString;
    }

    public static short readShort(byte byte1, byte byte2) {
        // Little-endian: byte1 is the low byte and byte2 the high byte; the 0xFF masks stop sign
        // extension. Example: 0x34, 0x12 give 0x1234.
        return (short)((byte2 & 0xFF) << 8 | byte1 & 0xFF);
    }

    /**
     * Inverse of readShort; bytes needs at least two elements, low byte first.
     */
    public static void writeShort(byte[] bytes, short s) {
        bytes[0] = (byte)(s & 0xFF);
        bytes[1] = (byte)(s >> 8 & 0xFF);
    }

    /**
     * Counts digits by growing m through powers of ten, adds one for a minus sign, then sets sb's
     * length to that size and overwrites it from the right, so any earlier content of sb is
     * replaced.
     */
    public static void appendInt(int val, StringBuffer sb) {
        int m = 1;
        int size = 1;
        while (abs(val) >= (m *= 10))
            size++;
        boolean neg = (val < 0);
        size += (neg ? 1 : 0);
        sb.setLength(size);
        int idx = size - 1;

        // digits are taken from the negated value
        if (!neg) {
            val = -val;
        }
        while (true) {
            if (val <= -10) {
                sb.setCharAt(idx--, (char)('0' - (val % 10)));
                val /= 10;
                continue;
            }
            sb.setCharAt(idx, (char)('0' - val));
            if (neg) {
                sb.setCharAt(--idx, '-');
            }
            return;
        }
    }

    public static int hsvToRgb(int angle) { // hue in degrees to 0xRRGGBB
        int r = 255;
        int g = 255;
        int b = 255;
        if (angle < 0) {
            angle = 360 + angle;
        }
        // H picks the 60-degree sextant and frac is the position inside it scaled to 0..255.
        // Example: 90 gives H 1 and frac 382 - 255 = 127, so r 128, g 255, b 0, which is 0x80FF00.
        // A negative angle is wrapped once; 360 or more gives H of 6 or more, matches no case and
        // returns white 0xFFFFFF.
        int H = angle / 60;
        int frac = (255 * angle / 60) - (255 * H);

        switch (H) {
        case 0: {
                g = frac;
                b = 0;
                break;
            }
        case 1: {
                r = 255 - frac;
                b = 0;
                break;
            }
        case 2: {
                r = 0;
                b = frac;
                break;
            }
        case 3: {
                r = 0;
                g = 255 - frac;
                break;
            }
        case 4: {
                r = frac;
                g = 0;
                break;
            }
        case 5: {
                g = 0;
                b = 255 - frac;
                break;
            }
        }

        return (r << 16) | (g << 8) | b;
    }

    /**
     * writeUTF writes a two-byte big-endian length and then modified UTF-8 bytes; fromUtfBytes
     * reads exactly that layout back, so the two are used as a pair.
     */
    public static byte[] toUtfBytes(String str) throws IOException {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeUTF(str);

        return baos.toByteArray();
    }

    public static String fromUtfBytes(byte[] data)
        throws IOException {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        return dis.readUTF();
    }

    /**
     * Divides one million by a weighted sum of the three inputs. Example: 10, 5, 0 give 150 + 100
     * = 250, so 4000. A sum of zero throws ArithmeticException.
     */
    public static int calcDelay(int timeBase, int time, int extra) {
        return 1000000 / ((timeBase * 15) + (time * 20) + (extra * 10));
    }

    public static int crc16(byte[] bytes) { // CRC-16 with the reflected polynomial 0xA001
        int crc = 0xFFFF;          // initial value
        int polynomial = 0xA001;   // polynomial 0x8005 reversed

        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            crc ^= b;
            // Each byte is processed LSB first: shift right and XOR in the polynomial whenever the
            // bit shifted out was 1. No final XOR is applied, and the result stays in the low 16
            // bits.
            for (int i = 0; i < 8; i++) {
                boolean bit = ((crc & 0x01) == 1);
                crc >>>= 1;
                if (bit)
                    crc ^= polynomial;
            }
        }

        return crc;
    }

    /**
     * frameTable holds consecutive records of capacity shorts, with record i starting at i *
     * capacity: x, y, width and height in the image, plus x and y draw offsets when active is
     * true.
     */
    public Panel(Image image, short[] frameTable, boolean active) {
        this.image = null;
        this.frameTable = null;
        this.capacity = 4;  // entries per frame: x, y, width, height
        this.active2 = active;
        if (this.active2) {
            this.capacity += 2;  // plus draw offsets
        }
        this.image = image;
        this.frameTable = frameTable;
    }

    /**
     * Drops both references; frame lookups then throw NullPointerException until setFrameInfo or a
     * new sheet supplies data.
     */
    public void clearImage() {
        this.image = null;
        this.frameTable = null;
    }

    public int getFrameWidth(int index) {
        if (index > this.frameTable.length / this.capacity && index < 0) {
            return 0;
        }
        // Width is slot 2 of the record; getFrameHeight reads slot 3.
        return this.frameTable[index * this.capacity + 2];
    }

    public int getFrameHeight(int index) {
        if (index > this.frameTable.length / this.capacity && index < 0) {
            return 0;
        }
        return this.frameTable[index * this.capacity + 3];
    }

    public void drawFrame(Graphics graphics, int index, int x, int y) {

        if (this.active2) {
            if (index > this.frameTable.length && index < 0) {
                return;
            }
            // With offsets, record slots 4 and 5 shift the frame from the given anchor. Example:
            // capacity 6 and index 2 read shorts 12..17.
            drawRegionClipped(graphics, this.image, this.frameTable[index * this.capacity + 0], this.frameTable[index * this.capacity + 1], this.frameTable[index * this.capacity + 2], this.frameTable[index * this.capacity + 3], x + this.frameTable[index * this.capacity + 4], y + this.frameTable[index * this.capacity + 5]);
        } else {
            if (index > this.frameTable.length / 4 && index < 0) {
                return;
            }
            drawRegionClipped(graphics, this.image, this.frameTable[index * this.capacity + 0], this.frameTable[index * this.capacity + 1], this.frameTable[index * this.capacity + 2], this.frameTable[index * this.capacity + 3], x, y);
        }
    }

    /**
     * Draws with no transform and anchor 0, which MIDP treats as top-left. The draw happens when
     * at least one of width or height is positive.
     */
    public static void drawRegionClipped(Graphics graphics, Image image, int sprite_x, int sprite_y, int sprite_w, int sprite_h, int x, int y) {
        if (sprite_w > 0 | sprite_h > 0) {
            graphics.drawRegion(image, sprite_x, sprite_y, sprite_w, sprite_h, 0, x, y, 0);
        }
    }

    public Panel(int kind, int variant, int x, int y, int spriteHeight, int cellSize, int nameSize, int x0, int y0, int z0, int A0, int B0, int id, int width, int height, int cellX, int cellY, int pivotY, int cellW2, int cellH2) {
    }

    public Panel(int i, int j, int k, Object obj) {
        this.setFrameInfo(i, j, k, obj);
    }

    /**
     * Overwrites capacity, the same field drawFrame uses as the record stride.
     */
    public void setFrameInfo(int capacity, int cellW, int cellH, Object data) {
        this.capacity = capacity;
        this.cellW = cellW;
        this.cellH = cellH;
        this.data = data;
    }

    public static void initCursor() {
        // Row height for menus comes from frame 0 of sprite sheet 9; setMenuLevel divides by it.
        cellWidth2 = ResourceLoader.sprites[9].getFrameHeight(0);
        cursorSpriteCount = 21;
        cursorSprites = new Vector();
        for (int i = 0; i < cursorSpriteCount; i++) {
            cursorSprites.addElement(new Panel(ResourceLoader.sprites[9].getFrameWidth(5) * 2, ResourceLoader.sprites[9].getFrameHeight(5), 0, 0, 0, 0));
        }
        // The cursor starts with blinkText 0 and a movement step of 2, the same as after
        // resetSpeed.
        blinkText = 0;
        speedText = 2;
    }

    public static void setPlayerPos(int x, int y) {
        cursor_prev_x = x;
        cursor_prev_y = y;
    }

    /**
     * Fills the caller's array, which needs at least two elements, and returns it, so no new array
     * is allocated.
     */
    public static int[] getPlayerPos(int[] pos) {
        pos[0] = cursor_prev_x;
        pos[1] = cursor_prev_y;
        return pos;
    }

    // Directions 4..7 move the cursor; at the screen edge the view scrolls instead
    public static void movePlayer(int direction) {
        if (direction == -1)
            return;
        // A repaint is requested even when the cursor is already at a bound and no scroll happens.
        GameCanvas.needsRepaint = true;
        switch (direction) {
        case 4:
            // 4 moves down, 5 left, 6 up and 7 right. The cursor stays within screen pixels
            // 48..192 horizontally and 24..184 vertically; past those bounds scrollView is called
            // instead, and only while scrollX and scrollY are within the map range.
            if (cursor_prev_y < 184) {
                cursor_prev_y += speedText;
            } else if (((Panel.scrollX < Panel.mapWidth) & (Panel.scrollY < Panel.mapHeight))) {
                Panel.scrollView(direction);
            }
            break;
        case 5:
            if (cursor_prev_x > 48) {
                cursor_prev_x -= speedText;
            } else if (((Panel.scrollX > 0) & (Panel.scrollY < Panel.mapHeight))) {
                Panel.scrollView(direction);
            }
            break;
        case 6:
            if (cursor_prev_y > 24) {
                cursor_prev_y -= speedText;
            } else if (((Panel.scrollX > 0) & (Panel.scrollY > 0))) {
                Panel.scrollView(direction);
            }
            break;
        case 7:
            if (cursor_prev_x < 192) {
                cursor_prev_x += speedText;
            } else if (((Panel.scrollX < Panel.mapWidth) & (Panel.scrollY > 0))) {
                Panel.scrollView(direction);
            }
            break;
        }
        // The state is refreshed after every move, and updateSpeed raises the step, so each
        // repeated call moves the cursor a little faster.
        Panel.updatePlayerState();
        Panel.updateSpeed();
    }

    public static int getPlayerState() {
        return Panel.cursor_sel;
    }

    public static void setPlayerState(int state) {
        Panel.cursor_sel = state;
    }

    /**
     * Converts the cursor's screen position to tile coordinates in positionBuffer. Codes in
     * cursor_sel: 0 for off the map or a blocked tile, 1 for a free tile or the active unit, 2 for
     * another unit when isEnemy holds, and 3 for a unit that isReady, with the hit chance stored
     * in infoIndex. A found unit that is neither leaves cursor_sel unchanged.
     */
    public static void updatePlayerState() {
        positionBuffer[0] = cursor_prev_x;
        positionBuffer[1] = cursor_prev_y;
        Panel.toTileCoords(positionBuffer, 0);
        if (((positionBuffer[0] < 0) | (positionBuffer[0] >= Panel.mapWidth)) | (positionBuffer[1] < 0) | (positionBuffer[1] >= Panel.mapHeight)) {
            Panel.cursor_sel = 0;
            return;
        }

        int id;
        if ((id = Panel.findPath(cursor_prev_x, cursor_prev_y)) != -1) {
            if (Panel.isEnemy(id)) {
                Panel.cursor_sel = (id == Panel.activeIndex) ? 1 : 2;
                return;
            }

            if (Panel.isReady(id)) {
                Panel.cursor_sel = 3;
                int hit;
                if (Panel.get(Panel.activeIndex).armor != -1) {
                    // aimBonus adds 15 to aim, and the armor's accuracy is then scaled by aim
                    // percent. Example: accuracyOf 80 and aim 50 give 40, which calcAccuracy
                    // combines with the distance and clipWidth. An armor of -1 gives a hit chance
                    // of 0.
                    int aim = Panel.get(Panel.activeIndex).aimBonus ? Panel.get(Panel.activeIndex).aim + 15 : Panel.get(Panel.activeIndex).aim;
                    hit = Panel.calcAccuracy(Panel.distance(Panel.activeIndex, id), Panel.get(Panel.activeIndex).clipWidth, Panel.accuracyOf(Panel.get(Panel.activeIndex).armor) * aim / 100);
                } else {
                    hit = 0;
                }
                infoIndex = hit;
                return;
            }
        } else {

            // A tile is free only when getTileValue2 is at most 1 and getTile is not -1.
            Panel.cursor_sel = ((Panel.getTileValue2(positionBuffer[0], positionBuffer[1]) > 1) | (Panel.getTile(positionBuffer[0], positionBuffer[1]) == -1)) ? 0 : 1;
        }
    }

    /**
     * Every 11th call toggles blinkText between 0 and 1, flips blinkAlt and requests a repaint.
     */
    public static void tickBlink() {
        blinkCounter++;
        if (blinkCounter > 10) {
            GameCanvas.needsRepaint = true;
            blinkCounter = 0;
            blinkText++;
            if (blinkText > 1) {
                blinkText = 0;
            }

            blinkAlt = !blinkAlt;
        }
    }

    /**
     * Restores the slow starting step that updateSpeed ramps up from.
     */
    public static void resetSpeed() {
        speedCounter = 0;
        speedText = 2;
    }

    // Cursor speeds up while a direction is held
    public static void updateSpeed() {
        // Every fourth call adds 1 to the step, capped at 15, so starting from 2 the cap is
        // reached after 52 calls.
        speedCounter++;
        if (speedCounter > 3) {
            speedCounter = 0;
            speedText++;
            if (speedText > 15) {
                speedText = 15;
            }
        }
    }

    public static void setMenuLevel(int level, boolean t) {
        Panel.intValueA = level;
        Panel.intValueB = 0;
        Panel.intValueC = 0;
        if (level != 16) {
            // For levels other than 16, bufA is an index table: bufA[level] is the start of this
            // level's options and bufA[level+1] the start of the next level's, so they must be in
            // ascending order.
            Panel.menuKeyB = Panel.bufA[Panel.intValueA + 1] - Panel.bufA[Panel.intValueA];
            Panel.intTableA = new int[Panel.menuKeyB];
            for (int i = 0; i < Panel.menuKeyB; i++) {
                Panel.intTableA[i] = Panel.bufA[Panel.bufA[Panel.intValueA] + i];
            }
        } else {
            // Level 16 is built in place: 69, then 100..108, then 31 and 32 in the last two slots.
            Panel.menuKeyB = 12;
            Panel.intTableA = new int[Panel.menuKeyB];
            Panel.intTableA[0] = 69;
            for (int i = 1; i < 10; i++) {
                Panel.intTableA[i] = i + 99;
            }
            Panel.intTableA[Panel.menuKeyB - 2] = 31;
            Panel.intTableA[Panel.menuKeyB - 1] = 32;
        }

        switch (Panel.intValueA) {
        // Level 0 shows every option at once and plays the sound of the highlighted one, using the
        // same +100 offset as the directional moves.
        case 0:
            Panel.intValueD = Panel.menuKeyB;
            GameCore.playSound(Panel.getMenuCurrentOption() + 100);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            Panel.buildLabels();
            // The last two entries are left out of the scrolling list and are read through
            // getMenuPenultimateOption and getMenuLastOption.
            Panel.menuKeyB -= 2;
            if (!GameCore.isLandscape()) {
                // Portrait layout starts the list halfway down a 208-pixel height and leaves room
                // for frame 12 of sheet 9. Landscape starts at 86 and fits at most five rows.
                Panel.menuTop = 208 / 2;
                Panel.cellHeightTotal = (208 - Panel.menuTop) - ResourceLoader.sprites[9].getFrameHeight(12);
            } else {
                Panel.menuTop = 86;
                Panel.cellHeightTotal = Panel.cellWidth2 * ((Panel.menuKeyB > 5) ? 5 : Panel.menuKeyB);
            }
            // Visible rows are the smaller of the rows that fit and the option count. Example: a
            // 100-pixel area with 20-pixel rows and 8 options gives 5.
            Panel.intValueD = (Panel.cellHeightTotal / Panel.cellWidth2 > Panel.menuKeyB) ? Panel.menuKeyB : (Panel.cellHeightTotal / Panel.cellWidth2);

            if (t) {
                Panel.initMenuSlots(1, 0);
            }
            break;
        }
    }

    /**
     * Only mode 1 allocates per-row arrays. intArrayD starts every row at 208, intArrayC steps by
     * cellWidth2/12+2, and intArrayB starts at ddX and drops by shiftO for each later row.
     * Example: rows 24 pixels high and menuTop 104 give C = 0, 4, 8 and B = 9, 7, 5.
     */
    public static void initMenuSlots(int slotType, int min) {
        Panel.menuMode = slotType;
        Panel.codeA = min;
        Panel.menuTick = 0;
        if (Panel.menuMode == 1) {
            Panel.intArrayB = new int[Panel.intValueD];
            Panel.intArrayC = new int[Panel.intValueD];
            Panel.intArrayD = new int[Panel.intValueD];
            int currY = 0;
            int ddY = Panel.cellWidth2 / 12 + 2;
            int ddX = (208 - Panel.menuTop) / 12 + 1;
            int shiftO = Panel.cellWidth2 / 12;
            for (int i = 0; i < Panel.intValueD; i++) {
                Panel.intArrayD[i] = 208;
                Panel.intArrayC[i] = currY;
                currY += ddY;
                Panel.intArrayB[i] = ddX - (shiftO * i);
            }

        }
    }

    public static boolean isMenuActive() {
        return Panel.menuMode > 0;
    }

    public static int getMenuLevel() {
        return Panel.intValueA;
    }

    /**
     * While options remain below, reaching the last visible row pins the highlight on the
     * second-to-last row and scrolls the window instead; moving past the true end wraps to the
     * top. Example: D 5, 8 options: B 0..3, then C rises to 3 while B stays 3, then B 4, then back
     * to 0, 0. The click sound plays only on the first key repeat.
     */
    public static void moveMenuNext() {
        if (GameCore.keyRepeat == 1) {
            Panel.playSoundAt(11);
        }
        Panel.intValueB++;
        if (Panel.intValueB == Panel.intValueD - 1) {
            if (Panel.intValueC != Panel.menuKeyB - Panel.intValueD) {
                Panel.intValueB = Panel.intValueD - 2;
                Panel.intValueC++;
                return;
            }
        } else {
            if (Panel.intValueB > Panel.intValueD - 1) {
                Panel.intValueB = 0;
                Panel.intValueC = 0;
                return;
            }
        }
    }

    /**
     * Mirror of moveMenuNext: the highlight is pinned on row 1 while the window scrolls up, and
     * stepping above the top wraps to the last row with the window at its end.
     */
    public static void moveMenuPrev() {
        if (GameCore.keyRepeat == 1) {
            Panel.playSoundAt(11);
        }
        Panel.intValueB--;
        if (Panel.intValueB == 0) {
            if (Panel.intValueC != 0) {
                Panel.intValueB = 1;
                Panel.intValueC--;
                return;
            }
        } else {
            if (Panel.intValueB < 0) {
                Panel.intValueB = Panel.intValueD - 1;
                Panel.intValueC = Panel.menuKeyB - Panel.intValueD;
                return;
            }
        }
    }

    /**
     * Treats the options as eight fixed slots 0..7. Down leaves 1..3 unchanged, sends 6 to 2,
     * steps 0 to 1 and 7 to 8, wrapping to 0 past the last visible row, and steps 4 and 5 down by
     * one.
     */
    public static void moveMenuDown() {
        if (GameCore.keyAction == 1) {
            Panel.playSoundAt(11);
        }
        if ((Panel.intValueB >= 1) & (Panel.intValueB <= 3)) {
            return;
        }
        if (Panel.intValueB == 6) {
            Panel.intValueB = 2;
        } else {
            if ((Panel.intValueB == 7) | (Panel.intValueB == 0)) {
                Panel.intValueB++;
                if (Panel.intValueB > Panel.intValueD - 1) {
                    Panel.intValueB = 0;
                }
            } else {
                Panel.intValueB--;
            }
        }

        PagedDialog.reset();
        GameCore.playSound(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Up leaves 5..7 unchanged, sends 2 to 6, steps 1 to 0 and 0 to the last visible row, and
     * steps 3 and 4 up by one.
     */
    public static void moveMenuUp() {
        if (GameCore.keyAction == 1) {
            Panel.playSoundAt(11);
        }
        if ((Panel.intValueB >= 5) & (Panel.intValueB <= 7)) {
            return;
        }
        if (Panel.intValueB == 2) {
            Panel.intValueB = 6;
        } else {
            if ((Panel.intValueB == 0) | (Panel.intValueB == 1)) {
                Panel.intValueB--;
                if (Panel.intValueB < 0) {
                    Panel.intValueB = Panel.intValueD - 1;
                }
            } else {
                Panel.intValueB++;
            }
        }

        PagedDialog.reset();
        GameCore.playSound(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Left leaves 0, 1 and 7 unchanged, sends 4 to 0, steps 3 to 2 and 2 to 1, and steps 5 and 6
     * up by one.
     */
    public static void moveMenuLeft() {
        if (GameCore.keyAction == 1) {
            Panel.playSoundAt(11);
        }
        if (((Panel.intValueB >= 0) & (Panel.intValueB <= 1) | (Panel.intValueB == 7))) {
            return;
        }
        Panel.intValueB = (Panel.intValueB == 4) ? 0 : ((Panel.intValueB == 3) | (Panel.intValueB == 2)) ? Panel.intValueB - 1 : Panel.intValueB + 1;
        PagedDialog.reset();
        GameCore.playSound(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Right leaves 3..5 unchanged, sends 0 to 4, steps 1 to 2 and 2 to 3, and steps 6 and 7 down
     * by one. After every directional move, PagedDialog is reset and the new option's sound plays.
     */
    public static void moveMenuRight() {
        if (GameCore.keyAction == 1) {
            Panel.playSoundAt(11);
        }
        if ((Panel.intValueB >= 3) & (Panel.intValueB <= 5)) {
            return;
        }
        Panel.intValueB = (Panel.intValueB == 0) ? 4 : ((Panel.intValueB == 1) | (Panel.intValueB == 2)) ? Panel.intValueB + 1 : Panel.intValueB - 1;
        PagedDialog.reset();
        GameCore.playSound(Panel.getMenuCurrentOption() + 100);
    }

    public static int getMenuNextOption() {
        // The window position B+C is wrapped once by the option count. Example: 8 options and B+C
        // of 9 read entry 1.
        int i = Panel.intValueB + Panel.intValueC >= Panel.menuKeyB ? Panel.intValueB + Panel.intValueC - Panel.menuKeyB : Panel.intValueB + Panel.intValueC;
        return Panel.intTableA[i];
    }

    /**
     * No wrapping here, so B+C must stay below intTableA's length.
     */
    public static int getMenuCurrentOption() {
        return Panel.intTableA[Panel.intValueB + Panel.intValueC];
    }

    public static int getMenuPenultimateOption() {
        return Panel.intTableA[Panel.intTableA.length - 2];
    }

    public static int getMenuLastOption() {
        return Panel.intTableA[Panel.intTableA.length - 1];
    }

    /**
     * Only values 0..menuKeyB-1 are accepted and the scroll offset is left as it is; other values
     * are ignored.
     */
    public static void setMenuIndex(int index) {
        if ((index >= 0) & (index < Panel.menuKeyB)) {
            Panel.intValueB = index;
        }
    }

    public static int getMenuPosition() {
        return Panel.intValueB + Panel.intValueC;
    }

    /**
     * Values up to the visible row count set the highlight directly with no scroll. Larger values
     * move to the end of the window instead. Example: 8 options and 5 rows give C 2 and B 4,
     * position 6, whatever value was asked for.
     */
    public static void setMenuScroll(int scroll) {
        if ((scroll >= 0) & (scroll < Panel.menuKeyB)) {
            if (scroll <= Panel.intValueD) {
                Panel.intValueC = 0;
                Panel.intValueB = scroll;
            } else {
                Panel.intValueC = Panel.menuKeyB - Panel.intValueD - 1;
                Panel.intValueB = Panel.intValueD - 1;
            }
        }
    }

}
