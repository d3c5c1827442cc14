/*
 * Reads the game's packed resources at startup and on demand, keeping them in static arrays and
 * fields that the rest of the game reads. loadAll opens six Panel banks under /res/, then loads
 * the title, base sprites, fonts, sounds and config tables and preloads unit sprites 0 to 2 and
 * tile sprites 0 to 1, pushing progress to the loading canvas between steps, so
 * GameMidlet.instance.loadingCanvas must exist first. Later loaders fill only null slots, while
 * freeCaches and releaseSprites clear them again. Most records are length-prefixed and go through
 * readImage, readBytes and readShorts.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * Loads all game resources from JAR (graphics, sounds, tiles, data tables).
 */
public final class ResourceLoader {

    // the two bitmap fonts
    public static Panel[] bitmapFonts = new Panel[2];

    // sprites
    public static Panel[] sprites = new Panel[13];

    // unit sprites
    private static Panel[] unitSprites = new Panel[8];

    // tileset sprites
    private static Panel[] tileSprites = new Panel[11];

    // sound clips
    public static Player[] sounds;

    public static Image background;
    public static Image title;

    private static String resPrefix = "/res/";

    // resource banks
    public static Panel graphics1, graphics3, graphics2;
    public static Panel dataBank;
    public static Panel levelBank;
    public static Panel textBank;

    public static void loadAll() {
        // Any exception stops the sequence at the failing step and is swallowed, so every resource
        // after that step stays unloaded.
        try {
            // open all resource banks
            graphics1 = new Panel(resPrefix + "g1");
            graphics3 = new Panel(resPrefix + "g3");
            graphics2 = new Panel(resPrefix + "g2");
            textBank = new Panel(resPrefix + "l");

            dataBank = new Panel(resPrefix + "d2");
            levelBank = new Panel(resPrefix + "d1");

            loadTitle();
            // Progress rises 5, 40, 50, 60, 70 here, with loadBaseSprites setting its own steps
            // between 5 and 40.
            GameMidlet.instance.loadingCanvas.setProgress(5);
            loadBaseSprites();
            GameMidlet.instance.loadingCanvas.setProgress(40);
            loadFonts();
            GameMidlet.instance.loadingCanvas.setProgress(50);
            loadSounds();
            GameMidlet.instance.loadingCanvas.setProgress(60);
            loadConfig();
            GameMidlet.instance.loadingCanvas.setProgress(70);

            // pre-load the first few unit sprites
            loadUnitSprite(0);
            GameMidlet.instance.loadingCanvas.setProgress(75);
            loadUnitSprite(1);
            GameMidlet.instance.loadingCanvas.setProgress(80);
            loadUnitSprite(2);
            GameMidlet.instance.loadingCanvas.setProgress(85);

            // pre-load the first two tileset sprites
            loadTileSprite(0);
            GameMidlet.instance.loadingCanvas.setProgress(90);
            loadTileSprite(1);
            GameMidlet.instance.loadingCanvas.setProgress(95);

            System.gc();
        } catch (Exception e) {
        }
    }

    private static void loadConfig() throws IOException {
        // The cd entry holds seven int-length tables in this fixed order; reordering these reads
        // would shift every later table.
        DataInputStream dis = dataBank.openNamed("cd");
        Panel.unitKinds = readBytes(dis, readInt(dis));
        Panel.itemKinds = readBytes(dis, readInt(dis));
        Panel.animTable = readBytes(dis, readInt(dis));
        // This prefix counts bytes and is halved to shorts: a prefix of 40 yields 20 shorts.
        Panel.bitmap = readShorts(dis, readInt(dis) / 2);
        Panel.menuTable = readBytes(dis, readInt(dis));
        Panel.unitHeights = readBytes(dis, readInt(dis));
        Panel.slotLayout = readBytes(dis, readInt(dis));
        dis.close();
    }

    public static void loadLevelTileSprites(int level) {
        try {
            // Entry m<level> in levelBank starts with an int count followed by that many tile set
            // ids, one byte each.
            DataInputStream dis = levelBank.openNamed("m" + level);
            byte[] tileSets = readBytes(dis, readInt(dis));
            dis.close();
            // Each tile set id of the level loads one tileSprites entry; setProgress gets 15, 20,
            // 25 and so on per set.
            for (int i = 0; i < tileSets.length; i++) {
                loadTileSprite(tileSets[i]);
                GameCore.setProgress(15 + 5 * i);
            }
        } catch (IOException e) {
        }
    }

    private static void loadTileSprite(int id) {
        try {
            // Already loaded entries are skipped, so levels sharing a tile set reuse its sprites.
            if (tileSprites[id] == null) {
                // Each mt<id> entry holds an int-length image followed by an int byte count and
                // that many bytes read as shorts.
                DataInputStream dis = graphics3.openNamed("mt" + id);
                tileSprites[id] = new Panel(readImage(dis, -1),
                        readShorts(dis, readInt(dis) / 2), true);
                dis.close();
            }
        } catch (IOException e) {
        }
    }

    public static void loadUnitSprite(int id) {
        // Cached unit sprites are returned early; ids 0 to 2 are preloaded and kept by freeCaches,
        // 3 to 7 are freed.
        if (unitSprites[id] != null) {
            return;
        }
        try {
            // Same record layout as the tile entries, read from ut<id> in graphics2; an
            // IOException leaves the slot null, so a later call tries again.
            DataInputStream dis = graphics2.openNamed("ut" + id);
            unitSprites[id] = new Panel(readImage(dis, -1),
                    readShorts(dis, readInt(dis) / 2), true);
            dis.close();
        } catch (IOException e) {
        }
    }

    /**
     * Frees only on-demand entries; base sprites and the preloaded tile and unit sprites stay until
     * releaseSprites.
     */
    public static void freeCaches() {
        // free tile sprites 2 to 10
        for (int i = 2; i <= 10; i++) {
            if (tileSprites[i] != null) {
                tileSprites[i].clearImage();
                tileSprites[i] = null;
            }
        }
        // free unit sprites 3 to 7
        for (int i = 3; i <= 7; i++) {
            if (unitSprites[i] != null) {
                unitSprites[i].clearImage();
                unitSprites[i] = null;
            }
        }
        // Requests a collection so the released images can be reclaimed now.
        System.gc();
    }

    /**
     * Returns null for an id not loaded yet or since freed.
     */
    public static Panel getTileSprite(int idx) {
        return tileSprites[idx];
    }

    public static Panel getUnitSprite(int idx) {
        return unitSprites[idx];
    }

    public static void loadTitle() {
        try {
            if (title == null) {
                // The title is entry 0 of graphics1 and its length comes from the bank's size
                // table, not a prefix; an existing title is kept, and releaseTitle lets the next
                // call reload it.
                DataInputStream dis = graphics1.openAt(0);
                title = readImage(dis, graphics1.sizeAt(0));
                dis.close();
            }
        } catch (Exception e) {
        }
    }

    public static void releaseTitle() {
        title = null;
        System.gc();
    }

    private static void loadBaseSprites() throws Exception {
        // Entry 1 of graphics1 holds the 13 sprites back to back, each an int-length image then an
        // int-length short table, so they must be read in index order; the third Panel argument is
        // true for sprites 0, 1, 2 and 4 and false for the rest.
        DataInputStream dis = graphics1.openAt(1);

        // sprite 0
        sprites[0] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), true);
        // sprite 1
        sprites[1] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), true);
        // Progress here runs 14, 18, 22, 27, 31 and 36, all inside the 5 to 40 step of loadAll.
        GameMidlet.instance.loadingCanvas.setProgress(14);

        // sprite 2
        sprites[2] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), true);
        // sprite 3
        sprites[3] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        GameMidlet.instance.loadingCanvas.setProgress(18);

        // sprite 4
        sprites[4] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), true);
        // sprite 5
        sprites[5] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        GameMidlet.instance.loadingCanvas.setProgress(22);

        // sprite 6
        sprites[6] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        // sprite 7
        sprites[7] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        GameMidlet.instance.loadingCanvas.setProgress(27);

        // sprite 8
        sprites[8] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        // sprite 9
        sprites[9] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        GameMidlet.instance.loadingCanvas.setProgress(31);

        // sprite 10
        sprites[10] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        // sprite 11
        sprites[11] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);
        GameMidlet.instance.loadingCanvas.setProgress(36);

        // sprite 12
        sprites[12] = new Panel(readImage(dis, -1),
                readShorts(dis, readInt(dis) / 2), false);

        // game background
        background = readImage(dis, 0);
        // The background just read passed size 0, which readImage treats like -1, reading an int
        // length prefix from the stream.
        dis.close();
    }

    public static void releaseSprites() {
        // Base sprites are cleared without null checks; the loops below then clear tile sprites 0
        // to 1 and unit sprites 0 to 2, the slots freeCaches leaves, so after both calls every
        // cache slot is null.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].clearImage();
            sprites[i] = null;
        }
        background = null;
        for (int i = 0; i < 2; i++) {
            if (tileSprites[i] != null) {
                tileSprites[i].clearImage();
                tileSprites[i] = null;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (unitSprites[i] != null) {
                unitSprites[i].clearImage();
                unitSprites[i] = null;
            }
        }
        System.gc();
    }

    // load all sound players (15 total)
    private static void loadSounds() throws IOException {
        // Sounds come straight from the /res/s file through getResourceAsStream, not from a bank,
        // as 15 consecutive records.
        DataInputStream dis = new DataInputStream(
                GameMidlet.instance.getClass().getResourceAsStream(resPrefix + "s"));
        sounds = new Player[15];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = loadSound(dis);
        }
        dis.close();
    }

    private static Player loadSound(DataInputStream dis) {
        Player player = null;
        String mimeType = null;
        try {
            // Each record is a type byte, a loop count byte, an int size and that many audio
            // bytes.
            byte audioType = dis.readByte();
            byte loopCount = dis.readByte();
            int dataSize = dis.readInt();

            // Types 2, 1 and 0 select WAV, AMR and MIDI; any other value leaves mimeType null.
            switch (audioType) {
                case 2:
                    mimeType = "audio/x-wav";
                    break;
                case 1:
                    mimeType = "audio/amr";
                    break;
                case 0:
                    mimeType = "audio/midi";
                    break;
            }

            byte[] audioData = readBytes(dis, dataSize);
            player = Manager.createPlayer(
                    new ByteArrayInputStream(audioData), mimeType);
            // The player is realized and prefetched at load time, and its loop count is set before
            // it is ever started, as MMAPI requires setLoopCount on a non-started player.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            Panel.registerPlayer(GameCore.soundPlayers, player);
        } catch (Exception e) {
        }
        // Exceptions are swallowed; the result is null if createPlayer was not reached, otherwise
        // the player created so far.
        return player;
    }

    public static int getSoundCount() {
        return sounds.length;
    }

    // load the two fonts
    private static void loadFonts() throws IOException {
        DataInputStream dis = textBank.openAt(0);

        // The same sheet count is used for both fonts; each sheet holds a width byte per
        // character, lastChar - firstChar + 1, then its image.
        int sheetCount = dis.readByte();
        for (int fontIndex = 0; fontIndex < 2; fontIndex++) {
            // Each font starts as an empty Panel and gets one Panel per sheet added in order.
            bitmapFonts[fontIndex] = new Panel();
            for (int sheet = 0; sheet < sheetCount; sheet++) {
                short firstChar = dis.readShort();
                short lastChar = dis.readShort();
                short rowCount = dis.readShort();
                short columnCount = dis.readShort();
                // Example: firstChar 32 and lastChar 126 give 95 width bytes.
                int charCount = (lastChar - firstChar) + 1;
                byte[] charWidths = readBytes(dis, charCount);
                bitmapFonts[fontIndex].add(new Panel(
                        readImage(dis, -1), charWidths,
                        firstChar, lastChar, rowCount, columnCount));
            }
        }
        dis.close();
    }

    public static DataInputStream openStream(String name) {
        return textBank.openNamed(name);
    }

    public static byte[] readLanguageList() {
        try {
            // The lst entry is read whole, using its size from the text bank; an IOException
            // returns null.
            int idx = textBank.indexOf("lst");
            DataInputStream dis = textBank.openAt(idx);
            byte[] list = readBytes(dis, textBank.sizeAt(idx));
            dis.close();
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    private static Image readImage(DataInputStream dis, int size) throws IOException {
        // A size of zero or less means the stream holds an int length prefix; createImage then
        // decodes exactly that many bytes.
        if (size <= 0) {
            size = dis.readInt();
        }
        return Image.createImage(readBytes(dis, size), 0, size);
    }

    public static byte[] readDataEntry(String name) {
        try {
            // Same as readLanguageList but for any named entry of dataBank.
            int idx = dataBank.indexOf(name);
            DataInputStream dis = dataBank.openAt(idx);
            byte[] entry = readBytes(dis, dataBank.sizeAt(idx));
            dis.close();
            return entry;
        } catch (IOException e) {
            return null;
        }
    }

    public static int dataEntrySize(String name) {
        return dataBank.sizeOf(name);
    }

    public static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] buffer = new byte[length];
        int totalRead = 0;
        int bytesRead;
        // Loops because read may return fewer bytes than asked: for length 100, reads of 60 and
        // then 40 fill the buffer; a negative result at end of stream stops the loop.
        do {
            bytesRead = dis.read(buffer, totalRead, length - totalRead);
            totalRead += bytesRead;
        } while (bytesRead >= 0 && totalRead < buffer.length);
        return buffer;
    }

    public static short[] readShorts(DataInputStream dis, int length) throws IOException {
        short[] values = new short[length];
        for (int i = 0; i < values.length; i++) {
            // DataInputStream reads each short as two big-endian bytes, so length shorts consume 2
            // * length bytes.
            values[i] = dis.readShort();
        }
        return values;
    }

    public static int readInt(DataInputStream dis) throws IOException {
        return dis.readInt();
    }
}
