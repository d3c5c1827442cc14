/*
 * Static helpers for a tile map, with MIDP RecordStore persistence for save slots, settings and
 * hero records. Map lookups read a shared five-byte-per-tile info table, one-bit-per-cell masks,
 * and a cell table searched per row; drawTile resolves a tile to a sprite Panel and draws one
 * frame. Saving writes slot stores named "slot" plus the slot number, each with 41 numbered
 * records: general state (records 1–12), units and effects (13–14), and three records per hero
 * (15–23, 24–32, 33–41). Settings and hero statistics go to the separate "setting" and "records"
 * stores. currentSlot links saving and loading, and -1 means no slot is loaded yet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Panel {
    /**
     * Saved as byte 14 of a unit's 16-byte record in saveUnits.
     */
    public int flags;
    public int charWidth;
    /**
     * saveUnits writes this as a unit field, and as a two-byte value for each effect.
     */
    public int clipY;
    public int tileX;
    public static MusicPlayer musicPlayer;
    public static int animPhase;
    public static int offsetX;
    public static int offsetY;
    public static byte[] tileBytes;
    public static byte[] layerBytes;
    public static boolean paused;
    public static int[] rowTable;
    public static int[] colTable;
    public static int[] indexTable;
    public static String text;
    public static int textIndex;
    public static Vector queue;
    public static int queueIndex;
    public static byte[] mapData;
    public static byte[] layerData;
    /**
     * Indexed by unit kind; saveUnits stores the latest active unit of each kind here, then
     * serializes entries 0 to 2.
     */
    public static Panel[] MAP_TABLE;
    /**
     * Kept as settings byte 5, so only its low 8 bits survive a save.
     */
    public static int counter;
    public static String label;
    public int kind;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Starts with two bytes per row that give an offset into this same array, then holds row lists
     * read by findCellEntry.
     */
    public static byte[] cellTable;
    // five bytes per tile: type, param, value, sprite, frame
    public static byte[] tileInfo;
    public static byte[] primaryMask;
    public static byte[] secondaryMask;
    /**
     * Indexed by bit position 0 to 7 within a byte of a mask array.
     */
    public static int[] bitMasks;
    /**
     * Shared scratch reference that drawTile overwrites with the sprite Panel it last looked up.
     */
    public static Panel current;
    /**
     * Its length sizes the settings buffers, and byte 9 is written, so it must hold at least 10
     * bytes.
     */
    public static byte[] DEFAULT_SETTINGS;
    /**
     * Slot whose store holds the running game, or -1 when none does.
     */
    public static int currentSlot;
    public Image image;
    public int maxHealth;
    public int tag;
    public int health;
    public int posY;
    public int cellSize2;
    public int anchor;
    public boolean alive;
    public boolean active;
    public boolean visible;
    public int armor;
    public int capacity;
    public int ammo;
    public int armorCount;
    /**
     * Holds Panel entries, and saveUnits stores each one's capacity and clipY.
     */
    public Vector effects;
    public int[] data;

    // binary search of a row's sorted column list; returns the entry's data offset or -1
    public static int findCellEntry(int base, int col, int row) {
        int result = -1;
        if (col < 0 && col >= mapWidth && row < 0 && row >= mapHeight) {
            return -1;
        }
        short offset;
        // The two bytes at base + row * 2 are passed to readShort with the later byte first.
        if ((offset = readShort(cellTable[base + row * 2 + 1], cellTable[base + row * 2])) == 0) {
            return -1;
        }
        int low = 0;
        // Counts pairs as list length in bytes divided by two.
        int high = cellTable[offset] / 2 - 1;
        do {
            int mid = (low + high) / 2;
            if (col < cellTable[mid * 2 + offset + 1]) {
                high = mid - 1;
            } else {
                if (col <= cellTable[mid * 2 + offset + 1]) {
                    return mid * 2 + offset + 2;
                }
                low = mid + 1;
            }
        } while (low <= high);
        return result;
    }

    public static int tileType(int tile) {
        return tileInfo[tile * 5 + 0];
    }

    public static int tileParam(int tile) {
        // Out-of-range tiles, such as -1 for an empty cell, give 0 instead of throwing.
        if (tile >= 0 && tile < tileInfo.length) {
            return tileInfo[tile * 5 + 1];
        }
        return 0;
    }

    public static int tileParamAt(int x, int y) {
        // Reads the tile on layer 3.
        return tileParam(tileIndexAt(x, y, 3));
    }

    public static int tileValue(int tile) {
        if (tile >= 0 && tile < tileInfo.length) {
            return tileInfo[tile * 5 + 2];
        }
        return 0;
    }

    public static int tileSprite(int tile) {
        return tileInfo[tile * 5 + 3];
    }

    public static int tileFrame(int tile) {
        return tileInfo[tile * 5 + 4];
    }

    /**
     * Only type 5 on layer 1 and type 6 on layer 2 respond. The tile found there must have that
     * same type, and it is then swapped for the tile number in its value byte. Returns true only
     * when a swap happened, so coordinates off the map or any other type give false.
     */
    public static boolean activateTile(int x, int y, int type) {
        boolean activated = false;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int tile;
            int layer;
            switch (type) {
                case 5:
                    if ((tile = tileIndexAt(x, y, 1)) >= 0 && tileType(tile) == type) {
                        layer = 1;
                        break;
                    }
                    return activated;
                case 6:
                    if ((tile = tileIndexAt(x, y, 2)) >= 0 && tileType(tile) == type) {
                        layer = 2;
                        break;
                    }
                    return activated;
                default:
                    return activated;
            }
            replaceTile(x, y, layer, tileValue(tile));
            activated = true;
        }
        return activated;
    }

    public static void setPrimaryMask(int x, int y, boolean on) {
        setBit(primaryMask, x, y, on);
    }

    public static boolean isPrimaryMask(int x, int y) {
        return getBit(primaryMask, x, y);
    }

    public static void setSecondaryMask(int x, int y, boolean on) {
        setBit(secondaryMask, x, y, on);
    }

    public static boolean isSecondaryMask(int x, int y) {
        return getBit(secondaryMask, x, y);
    }

    // one bit per map cell, row by row
    public static void setBit(byte[] bits, int x, int y, boolean on) {
        int index = mapWidth * y + x;
        int byteIndex = index / 8;
        int bit = index - byteIndex * 8;
        if (on) {
            bits[byteIndex] = (byte) (bits[byteIndex] | (byte) bitMasks[bit]);
        } else {
            bits[byteIndex] = (byte) (bits[byteIndex] & ~(byte) bitMasks[bit]);
        }
    }

    /**
     * Coordinates outside the map read as unset.
     */
    public static boolean getBit(byte[] bits, int x, int y) {
        boolean set = false;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = mapWidth * y + x;
            int byteIndex = index / 8;
            if ((bits[byteIndex] & (byte) bitMasks[index - byteIndex * 8]) != 0) {
                set = true;
            }
        }
        return set;
    }

    public static void drawTile(Graphics graphics, int x, int y, int drawX, int drawY, int layer) {
        int tile;
        // Layer 0 asks topTileAt for the cell, while other layers read that layer directly; a
        // negative tile draws nothing.
        if ((tile = layer == 0 ? topTileAt(x, y) : tileIndexAt(x, y, layer)) >= 0) {
            current = Resources.getPanel(tileSprite(tile));
            if (current != null) {
                current.drawFrame(graphics, tileFrame(tile), drawX, drawY);
            }
        }
    }

    public Panel(int kind, int health, int clipY, int tileX, int posY, int cellSize2, int anchor, int aliveFlag) {}

    public static void resetCurrentSlot() {
        // Makes the next saveSlot treat its slot as new and skip copying hero records.
        currentSlot = -1;
    }

    public static void saveSlot(int slot, boolean fresh) {
        // Saving into a different slot wipes its store first, so no stale records from an earlier
        // game stay behind.
        if (slot != currentSlot) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append("slot").append(slot).toString());
            } catch (Exception e) {
            }
        }
        try {
            RecordStore rs;
            // A new or wiped store gets its 41 empty records first, so the setRecord calls below
            // find their IDs.
            if ((rs = openSlot(slot)).getNumRecords() == 0) {
                initSlotRecords(rs);
            }
            saveGame(rs);
            saveUnits(rs);
            // On a switch from a loaded slot that is not a fresh start, the other heroes' three
            // records are copied from the old slot and only the current hero's are rewritten.
            // Empty records (size 0) are skipped.
            if (slot != currentSlot && !fresh && currentSlot != -1) {
                // keep the other heroes' records from the previous slot
                RecordStore previous = openSlot(currentSlot);
                for (int hero = 0; hero < 9; hero++) {
                    if (hero != GameCore.currentHero) {
                        int size;
                        if ((size = previous.getRecordSize(15 + hero)) > 0) {
                            rs.setRecord(15 + hero, previous.getRecord(15 + hero), 0, size);
                        }
                        int size1;
                        if ((size1 = previous.getRecordSize(24 + hero)) > 0) {
                            rs.setRecord(24 + hero, previous.getRecord(24 + hero), 0, size1);
                        }
                        int size2;
                        if ((size2 = previous.getRecordSize(33 + hero)) > 0) {
                            rs.setRecord(33 + hero, previous.getRecord(33 + hero), 0, size2);
                        }
                    } else {
                        saveHeroRecords(rs, GameCore.currentHero);
                    }
                }
                previous.closeRecordStore();
            } else {
                saveHeroRecords(rs, GameCore.currentHero);
            }
            currentSlot = slot;
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
        System.gc();
    }

    /**
     * Reads the header, then units, then game state in that fixed order, with GameCore.setStep
     * reporting progress at 60, 70 and 80. An empty slot returns early and leaves currentSlot
     * unchanged.
     */
    public static void loadSlot(int slot, int game) {
        RecordStore rs;
        try {
            rs = openSlot(slot);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            loadSaveHeader(rs);
            GameCore.setStep(60);
            loadUnits(rs);
            GameCore.setStep(70);
            loadGame(rs, game);
            currentSlot = slot;
            GameCore.setStep(80);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void readCurrentRecord(int game) {
        try {
            // Opens the store of whichever slot is currently loaded.
            RecordStore rs = openSlot(currentSlot);
            if (rs == null || rs.getNumRecords() == 0) {
                return;
            }
            loadGame(rs, game);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean hasRecordData(int game) {
        int recordSize;
        try {
            RecordStore rs = openSlot(currentSlot);
            if (rs == null || rs.getNumRecords() == 0) {
                return false;
            }
            // Records 15 to 23 hold one record per hero index.
            recordSize = rs.getRecordSize(15 + game);
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        // An empty placeholder from initSlotRecords has size 0, so it reports no data; at least
        // two bytes are needed.
        if (recordSize <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for an empty slot or a failed read, so callers can show the slot as unused.
     */
    public static long readSlotTimestamp(int slot) {
        RecordStore rs;
        byte[] buf = new byte[8];
        try {
            rs = openSlot(slot);
            if (rs == null || rs.getNumRecords() == 0) {
                return -1;
            }
            rs.getRecord(7, buf, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
            return -1;
        }
        long time = 0;
        // least significant byte first
        for (int i = 0; i < 8; i++) {
            time |= (buf[i] & 0xFFL) << (8 * i);
        }
        return time;
    }

    /**
     * Returns the first byte of record 1, which saveGame fills with GameCore.currentHero, or -1
     * for an empty or unreadable slot.
     */
    public static int readSlotType(int slot) {
        RecordStore rs;
        byte[] buf = new byte[10];
        try {
            rs = openSlot(slot);
            if (rs == null || rs.getNumRecords() == 0) {
                return -1;
            }
            rs.getRecord(1, buf, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
            return -1;
        }
        int id = buf[0];
        return id;
    }

    public static void saveSettings() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = new byte[DEFAULT_SETTINGS.length];
        try {
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            // A first save adds three empty records so the fixed IDs 1 to 3 exist for setRecord.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
            }
            buf[0] = (byte) GameCore.soundVolume;
            buf[1] = (byte) GameCore.musicVolume;
            buf[2] = (byte) GameCore.difficulty;
            buf[3] = (byte) GameCore.textSpeed;
            buf[4] = (byte) GameCore.brightness;
            buf[5] = (byte) counter;
            buf[6] = (byte) (GameCore.vibration ? 1 : 0);
            buf[7] = (byte) GameCore.language;
            buf[8] = (byte) GameCore.controlScheme;
            buf[9] = (byte) GameCore.keyLayout;
            rs.setRecord(1, buf, 0, buf.length);
            // Reuses buf; only its first two bytes, the short, go to record 2.
            writeShort(buf, GameCore.heroData);
            rs.setRecord(2, buf, 0, 2);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(GameCore.sessionStats[1]);
            // DataOutputStream writes the int big-endian, so exactly 4 bytes go to record 3.
            rs.setRecord(3, baos.toByteArray(), 0, 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void loadSettings() {
        byte[] buf = new byte[DEFAULT_SETTINGS.length];
        try {
            // Does not create the store, so if initSettings never ran, opening fails and hasError
            // is set.
            RecordStore rs = RecordStore.openRecordStore("setting", false);
            if (rs.getNumRecords() == 0) {
                return;
            }
            rs.getRecord(1, buf, 0);
            // Volumes pass through the apply methods instead of being assigned directly.
            GameCore.applySoundVolume(buf[0]);
            GameCore.applyMusicVolume(buf[1]);
            GameCore.difficulty = buf[2];
            GameCore.textSpeed = buf[3];
            GameCore.brightness = buf[4];
            counter = buf[5];
            GameCore.vibration = buf[6] == 1;
            GameCore.language = buf[7];
            GameCore.controlScheme = buf[8];
            GameCore.keyLayout = buf[9];
            rs.getRecord(2, buf, 0);
            GameCore.heroData = readShort(buf[0], buf[1]);
            byte[] record = rs.getRecord(3);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            GameCore.sessionStats[1] = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    /**
     * Returns true only on the first run, when it seeds records 1 to 3 with the full defaults and
     * their first 2 and 4 bytes. Those sizes match the layout saveSettings writes.
     */
    public static boolean initSettings() {
        boolean flag = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(DEFAULT_SETTINGS, 0, DEFAULT_SETTINGS.length);
                rs.addRecord(DEFAULT_SETTINGS, 0, 2);
                rs.addRecord(DEFAULT_SETTINGS, 0, 4);
                flag = true;
            }
        } catch (RecordStoreException ex) {
        }
        return flag;
    }

    public static void saveRecords() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos2 = null;
        DataOutputStream dos2 = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("records", true);
            if (rs.getNumRecords() == 0) {
                byte[] buf = null;
                rs.addRecord(buf, 0, 0);
            }
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Writes 9 heroes times 4 stats as big-endian ints, 144 bytes in all.
            for (int i = 0; i < 9 * 4; i++) {
                dos.writeInt(GameCore.heroStats[i]);
            }
            byte[] buf = baos.toByteArray();
            rs.setRecord(1, buf, 0, buf.length);
            buf = toUtfBytes(GameCore.nameA);
            rs.setRecord(2, buf, 0, buf.length);
            buf = toUtfBytes(GameCore.nameB);
            rs.setRecord(3, buf, 0, buf.length);
            baos2 = new ByteArrayOutputStream();
            dos2 = new DataOutputStream(baos2);
            dos2.writeInt(GameCore.sessionStats[0]);
            rs.setRecord(4, baos2.toByteArray(), 0, 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void loadRecords() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais2 = null;
        DataInputStream dis2 = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("records", true);
            // A first run writes zeroed stats and two empty names. It also sets sessionStats[0] to
            // the crc16 of the 144 zero bytes and stores that value as record 4.
            if (rs.getNumRecords() == 0) {
                byte[] buf = new byte[9 * 4 * 4];
                rs.addRecord(buf, 0, buf.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < 9 * 4; i++) {
                    GameCore.heroStats[i] = 0;
                    dos.writeInt(GameCore.heroStats[i]);
                }
                int v = crc16(baos.toByteArray());
                GameCore.sessionStats[0] = v;

                byte[] feedback = toUtfBytes("");
                rs.addRecord(feedback, 0, feedback.length);
                rs.addRecord(feedback, 0, feedback.length);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeInt(GameCore.sessionStats[0]);
                rs.addRecord(baos2.toByteArray(), 0, 4);
                GameCore.nameA = "";
                GameCore.nameB = "";
            } else {
                byte[] buf = rs.getRecord(1);
                // A stats record shorter than 144 bytes leaves every loaded value untouched.
                if (buf.length < 4 * 4 * 9) {
                    rs.closeRecordStore();
                    return;
                }
                bais = new ByteArrayInputStream(buf);
                dis = new DataInputStream(bais);
                for (int i = 0; i < 9 * 4; i++) {
                    GameCore.heroStats[i] = dis.readInt();
                }

                buf = null;
                buf = rs.getRecord(2);
                GameCore.nameA = fromUtfBytes(buf);
                buf = rs.getRecord(3);
                GameCore.nameB = fromUtfBytes(buf);

                buf = rs.getRecord(4);
                bais2 = new ByteArrayInputStream(buf);
                dis2 = new DataInputStream(bais2);
                GameCore.sessionStats[0] = dis2.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static RecordStore openSlot(int slot) throws RecordStoreException {
        return RecordStore.openRecordStore("slot" + slot, true);
    }

    public static void initSlotRecords(RecordStore rs) {
        try {
            // Adds 41 empty records; a new store numbers them 1 to 41, matching every fixed ID
            // used by the slot save methods.
            for (int i = 0; i < 8 * 5 + 1; i++) {
                rs.addRecord(null, 0, 0);
            }
        } catch (RecordStoreException rse) {
        }
    }

    public static void saveGame(RecordStore rs) throws RecordStoreException {
        int i;
        byte[] buf = new byte[9];
        buf[0] = (byte) GameCore.currentHero;
        long date = System.currentTimeMillis();
        // Packs the low 7 bytes of the millisecond clock, least significant first, into buf[1..7].
        // buf[8] stays 0, so record 7 is 8 bytes in the order readSlotTimestamp expects.
        buf[1] = (byte) (date & 255);
        for (i = 1; i < 7; i++) {
            buf[i + 1] = (byte) ((date >> (i * 8)) & 255);
        }

        rs.setRecord(1, buf, 0, 1); // hero
        rs.setRecord(7, buf, 1, 8); // timestamp

        buf[0] = (byte) GameCore.saveFlagA;
        rs.setRecord(2, buf, 0, 1); // saveFlagA

        buf[0] = (byte) GameCore.saveFlagB;
        rs.setRecord(3, buf, 0, 1);  // saveFlagB

        rs.setRecord(4, GameCore.saveKey, 0, 4); // saveKey

        buf[0] = (byte) GameCore.saveFlagC;
        rs.setRecord(5, buf, 0, 1); // saveFlagC

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(GameCore.showHints ? 1 : 0);
            dos.writeInt(GameCore.gold);
            dos.writeInt(GameCore.experience);
            dos.writeInt(GameCore.level);
        } catch (IOException ioe) {
        }
        // Four big-endian ints make the 16-byte record.
        rs.setRecord(6, baos.toByteArray(), 0, 16);

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            dos.writeInt(GameCore.turnCount);
            dos.writeInt(GameCore.seed);
            dos.writeInt(GameCore.phaseIndex);
        } catch (IOException ioe) {
        }
        rs.setRecord(8, baos.toByteArray(), 0, 12);

        // Each array below keeps one byte per entry: unitData byte 0 of 6, tileLayers byte 3 of 4,
        // unitStats byte 4 of 6, itemData byte 6 of 7. Only those fields are saved, and each
        // array's length sets its record's size.
        buf = new byte[GameCore.unitData.length / 6];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.unitData[i * 6];
        }
        rs.setRecord(9, buf, 0, buf.length);
        buf = new byte[GameCore.tileLayers.length / 4];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.tileLayers[i * 4 + 3];
        }
        rs.setRecord(10, buf, 0, buf.length);
        buf = new byte[GameCore.unitStats.length / 6];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.unitStats[i * 6 + 4];
        }
        rs.setRecord(11, buf, 0, buf.length);
        buf = new byte[GameCore.itemData.length / 7];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.itemData[i * 7 + 6];
        }
        rs.setRecord(12, buf, 0, buf.length);
    }

    public static void saveUnits(RecordStore rs) throws RecordStoreException {
        int i;
        Panel[] activeDYNAMIC = MAP_TABLE;
        // Active units from getUnit replace the MAP_TABLE entry of their kind, so entries for
        // inactive units keep their last stored values.
        for (i = 0; i < 3; i++) {
            Panel u;
            if ((u = getUnit(i)) != null && u.active) {
                u = getUnit(i);
                activeDYNAMIC[u.kind] = u;
            }
        }
        byte units = 3;
        byte[] buf = new byte[units * 16];
        // Every field is cast to a byte, so values outside -128..127 lose their high bits.
        for (i = 0; i < 3; i++) {
            Panel u = activeDYNAMIC[i];
            buf[i * 16 + 0] = (byte) u.kind;
            buf[i * 16 + 1] = (byte) u.health;
            buf[i * 16 + 2] = (byte) u.clipY;
            buf[i * 16 + 3] = (byte) u.tileX;
            buf[i * 16 + 4] = (byte) u.posY;
            buf[i * 16 + 5] = (byte) u.cellSize2;
            buf[i * 16 + 6] = (byte) u.anchor;
            buf[i * 16 + 7] = (byte) (u.alive ? 1 : 0);
            buf[i * 16 + 8] = (byte) (u.visible ? 1 : 0);
            buf[i * 16 + 9] = (byte) u.armor;
            buf[i * 16 + 10] = (byte) u.capacity;
            buf[i * 16 + 11] = (byte) u.ammo;
            buf[i * 16 + 12] = (byte) u.armorCount;
            buf[i * 16 + 13] = (byte) u.charWidth;
            buf[i * 16 + 14] = (byte) u.flags;
            buf[i * 16 + 15] = (byte) u.maxHealth;
        }
        rs.setRecord(13, buf, 0, buf.length); // units

        int s = 0;
        for (i = 0; i < 3; i++) {
            if (activeDYNAMIC[i].effects != null) {
                s += activeDYNAMIC[i].effects.size();
            }
        }
        // One count byte per unit, plus 3 bytes per effect. Example: units with 2, 0 and 1 effects
        // need 3 + 9 = 12 bytes.
        int b = units + (s * 3);
        int p = 0;
        byte[] shortsave = new byte[2];
        buf = new byte[b];
        for (i = 0; i < 3; i++) {
            Panel u = activeDYNAMIC[i];
            int size = u.effects.size();
            buf[p] = (byte) size;
            ++p;
            // Each effect is its capacity byte followed by clipY as two bytes from writeShort.
            for (int y = 0; y < size; y++) {
                Panel e = (Panel) u.effects.elementAt(y);
                buf[p] = (byte) e.capacity;
                ++p;
                writeShort(shortsave, (short) e.clipY);
                buf[p] = shortsave[0];
                ++p;
                buf[p] = shortsave[1];
                ++p;
            }
        }
        rs.setRecord(14, buf, 0, buf.length); // effects
    }

}
