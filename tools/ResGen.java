/*
 * Turns the text tables under tools/res into the binary files the game loads: main reads and
 * splits the inputs, draws placeholder images and font grids with Java2D, packs the config tables,
 * levels and MIDI sounds, and writes each result through bank or Files.write. Every multi-byte
 * number goes out big-endian, through DataOutputStream or explicit shifts. Input errors go through
 * check, which throws IllegalStateException and ends the run at the first bad value, so files
 * written earlier in main stay rewritten while later ones keep their old content.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/*
 * Builds the game's resources in src/main/resources/res/ (logo.png, g1, g2, g3, l, d1, d2, s)
 * from the readable tables in tools/res/. Run from the repository root: java tools/ResGen.java
 * (JDK 11+, headless). The output is committed; rerun after editing an input file.
 *
 * Input files (lines starting with "# " are comments; in all but strings.txt so is " # ..."):
 *   sprites.txt  placeholder art: the 13 base sheets s0..s12, the unit sheets (hero = ut0..ut2,
 *                enemy = ut3..ut7), the tile sheet mt (mt0..mt10) and the images title, bg, logo.
 *                Format described at its top; every frame is one flat colour.
 *   strings.txt  the English string table: KEY TEXT per line ("\n" = line break).
 *   config.txt   [units] [items] [anims] [bitmap] [menus] [heights] [ring]: the seven tables of
 *                d2 "cd"; [tiles]: t0 (t1..t10 are copies); [sounds]: the 15 records of /res/s.
 *   levels.txt   map layouts and the levels m0..m15 built on them (format at its top).
 * The fonts are drawn from "DejaVu Sans" (black, no antialiasing;
 * Debian package fonts-dejavu-core).
 *
 * Output formats: a bank is int count; count x {UTF name; int size}; then the payloads in order.
 * A sprite sheet is int pngLen; PNG; int tableBytes; short[] x,y,w,h[,dx,dy] per frame.
 */
public class ResGen {
    static final Path IN = Paths.get("tools/res"), OUT = Paths.get("src/main/resources/res");
    static final int MIN_FRAMES = 32;

    public static void main(String[] args) throws IOException {
        // Set before any image or font is created, so drawing works without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        // Sprite lines are keyed by their first word, config lines grouped under their [name]
        // headers.
        Map<String, List<String>> sprites = sections(lines("sprites.txt"), false);
        Map<String, List<String>> config = sections(lines("config.txt"), true);

        Files.write(OUT.resolve("logo.png"), image(sprites.get("logo")));
        ByteArrayOutputStream spr = new ByteArrayOutputStream();
        // The 13 base sheets and then the length-prefixed bg image are joined into the one entry
        // spr with no index between them, so a reader must walk them in this order.
        for (int i = 0; i < 13; i++) {
            spr.write(sheet(sprites.get("s" + i)));
        }
        spr.write(withLength(image(sprites.get("bg"))));
        bank("g1", new String[] {"title", "spr"}, image(sprites.get("title")), spr.toByteArray());

        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Entries ut0..ut2 all hold the hero sheet and ut3..ut7 the enemy sheet; the names and
        // data lists are reused and cleared before each next bank.
        for (int i = 0; i < 8; i++) {
            names.add("ut" + i);
            data.add(sheet(sprites.get(i < 3 ? "hero" : "enemy")));
        }
        bank("g2", names, data);
        names.clear();
        data.clear();
        for (int i = 0; i <= 10; i++) {
            names.add("mt" + i);
            data.add(sheet(sprites.get("mt")));
        }
        bank("g3", names, data);

        // The lst entry holds only the two ASCII bytes of en, with no length prefix.
        bank("l", new String[] {"fnt", "lst", "en"}, fonts(), "en".getBytes(StandardCharsets.US_ASCII),
                strings());

        names.clear();
        data.clear();
        names.add("cd");
        data.add(configData(config));
        // All eleven entries t0..t10 are the same byte array, so they are identical copies of the
        // [tiles] section.
        byte[] tiles = bytes(config.get("tiles"));
        for (int i = 0; i <= 10; i++) {
            names.add("t" + i);
            data.add(tiles);
        }
        bank("d2", names, data);

        // Levels and sounds are written last, as their own files d1 and s.
        levels(lines("levels.txt"));
        sounds(config.get("sounds"));
        System.out.println("written to " + OUT);
    }

    // ---------------------------------------------------------------- input helpers

    static List<String> lines(String file) throws IOException {
        return Files.readAllLines(IN.resolve(file), StandardCharsets.UTF_8);
    }

    /**
     * A bare # or one followed by a space marks a comment, so a token such as #FF0000 is not taken
     * for one.
     */
    static boolean comment(String line) {
        return line.isEmpty() || line.equals("#") || line.startsWith("# ");
    }

    /**
     * Cuts at the first space-hash-space; a # with no space before it stays part of the value.
     */
    static String strip(String line) {
        int c = line.indexOf(" # ");
        return (c < 0 ? line : line.substring(0, c)).trim();
    }

    /** "[name]" headers (config) or the first word of each line (sprites) map to the lines. */
    static Map<String, List<String>> sections(List<String> lines, boolean headers) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        List<String> current = null;
        for (String raw : lines) {
            String line = strip(raw);
            if (comment(line)) {
                continue;
            }
            // With headers, each [name] line starts a new list, and every data line needs a header
            // above it to have a list to join.
            if (headers && line.startsWith("[")) {
                map.put(line.substring(1, line.indexOf(']')), current = new ArrayList<>());
            } else if (headers) {
                current.add(line);
            } else {
                // For an image line the key is the second word, which also stays as token 0, so
                // image() skips token 0; for a sheet line token 0 is its flag. A repeated key
                // replaces the earlier line.
                String[] w = line.split("\\s+", 2);
                map.put(w[0].equals("image") ? w[1].split("\\s+")[0] : w[0], List.of(w[1].split("\\s+")));
            }
        }
        return map;
    }

    static int[] ints(String line) {
        // Commas and whitespace both separate values, so "3, 4 5" gives {3, 4, 5}; a blank line
        // yields one empty token and parseInt throws.
        String[] w = line.trim().split("[\\s,]+");
        int[] v = new int[w.length];
        for (int i = 0; i < w.length; i++) {
            v[i] = Integer.parseInt(w[i]);
        }
        return v;
    }

    static byte[] bytes(List<String> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : lines) {
            for (int v : ints(line)) {
                // Values are held to signed byte range; write keeps only the low 8 bits, so -1 is
                // stored as 0xFF.
                check(v >= -128 && v <= 127, "not a byte: " + v);
                out.write(v);
            }
        }
        return out.toByteArray();
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }

    // ---------------------------------------------------------------- output helpers

    static void bank(String file, String[] names, byte[]... data) throws IOException {
        bank(file, List.of(names), List.of(data));
    }

    /**
     * Every name and size is written before any payload, so a reader finds entry i by adding the
     * sizes before it; names and data must match in length and order.
     */
    static void bank(String file, List<String> names, List<byte[]> data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(names.size());
        for (int i = 0; i < names.size(); i++) {
            out.writeUTF(names.get(i));
            out.writeInt(data.get(i).length);
        }
        for (byte[] d : data) {
            out.write(d);
        }
        Files.write(OUT.resolve(file), buf.toByteArray());
    }

    static byte[] withLength(byte[] data) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(data.length);
        out.write(data);
        return buf.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ImageIO.write(img, "png", buf);
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- images and sprite sheets

    /** One frame token of sprites.txt: [S:]WxH[@dx,dy] drawn in colour rgb. */
    record Frame(char shape, int w, int h, int dx, int dy, int rgb) {
        /**
         * The shape is the character before a colon only when the colon is past index 0, otherwise
         * r; the *n suffix is cut and x and @ become spaces, so "d:32x16@0,-8*3" gives w 32, h 16,
         * dx 0, dy -8.
         */
        Frame(String token, int rgb) {
            this(token.indexOf(':') > 0 ? token.charAt(0) : 'r',
                    ints(token.replaceAll("^.:|\\*.*$", "").replaceAll("[x@]", " "))[0],
                    ints(token.replaceAll("^.:|\\*.*$", "").replaceAll("[x@]", " "))[1],
                    token.contains("@") ? ints(token.replaceAll("^.*@|\\*.*$", ""))[0] : 0,
                    token.contains("@") ? ints(token.replaceAll("^.*@|\\*.*$", ""))[1] : 0, rgb);
        }

        /** The same picture (shape, size, colour) can share one rectangle of the sheet. */
        String art() {
            // The offsets are left out of the key, so frames that differ only in dx,dy share one
            // rectangle of the sheet.
            return shape + " " + w + " " + h + " " + rgb;
        }

        void draw(Graphics2D g, int x, int y) {
            g.setColor(new Color(rgb));
            // An upper-case shape letter lifts the l and g faces by 4 pixels, a lower-case one by
            // 20; the other shapes ignore the lift.
            int lift = Character.isUpperCase(shape) ? 4 : 20;
            switch (Character.toLowerCase(shape)) {
                case 'd': // inset by one pixel, so that the cells of the map stay apart
                    g.fillPolygon(new Polygon(new int[] {x + w / 2, x + w - 2, x + w / 2, x + 2},
                            new int[] {y + 1, y + h / 2, y + h - 1, y + h / 2}, 4));
                    break;
                // The outline diamond uses the full cell with a one-pixel stroke, unlike the inset
                // filled one.
                case 'o':
                    g.setStroke(new BasicStroke(1));
                    g.drawPolygon(new Polygon(new int[] {x + w / 2, x + w - 1, x + w / 2, x},
                            new int[] {y, y + h / 2, y + h - 1, y + h / 2}, 4));
                    break;
                case 'l': // face standing on the edge from the left vertex (0,h-8) to the top (16,h-16)
                    g.fillPolygon(new Polygon(new int[] {x, x + 16, x + 16, x},
                            new int[] {y + h - 8, y + h - 16, y + h - 16 - lift, y + h - 8 - lift}, 4));
                    break;
                case 'g': // face on the edge from the top vertex (16,h-16) to the right one (32,h-8)
                    g.fillPolygon(new Polygon(new int[] {x + 16, x + 32, x + 32, x + 16},
                            new int[] {y + h - 16, y + h - 8, y + h - 8 - lift, y + h - 16 - lift}, 4));
                    break;
                // Any other letter, including the default r, fills the whole w x h rectangle.
                default:
                    g.fillRect(x, y, w, h);
            }
        }
    }

    static List<Frame> frames(List<String> tokens) {
        List<Frame> frames = new ArrayList<>();
        // Frames before the first #RRGGBB token are grey; a colour token applies to each following
        // frame until the next one.
        int rgb = 0x808080;
        for (String t : tokens) {
            if (t.startsWith("#")) {
                rgb = Integer.parseInt(t.substring(1), 16);
                continue;
            }
            // A *n suffix repeats the frame n times, each a separate table entry that will share
            // one picture.
            int n = t.contains("*") ? Integer.parseInt(t.substring(t.indexOf('*') + 1)) : 1;
            for (int i = 0; i < n; i++) {
                frames.add(new Frame(t, rgb));
            }
        }
        return frames;
    }

    /** An image line: the rectangles are filled at dx,dy in turn; the first one sets the size. */
    static byte[] image(List<String> tokens) throws IOException {
        // Token 0 is the image's own name; frames drawn past the size set by the first are clipped
        // by the image bounds.
        List<Frame> frames = frames(tokens.subList(1, tokens.size()));
        BufferedImage img = new BufferedImage(frames.get(0).w, frames.get(0).h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (Frame f : frames) {
            f.draw(g, f.dx, f.dy);
        }
        return png(img);
    }

    /** A sheet line: the distinct pictures are placed side by side in one PNG, then the table. */
    static byte[] sheet(List<String> tokens) throws IOException {
        // With flag y each table entry carries dx,dy as well, six shorts per frame instead of
        // four.
        boolean offsets = tokens.get(0).equals("y");
        List<Frame> frames = frames(tokens.subList(1, tokens.size()));
        // Repeats frames from the start until there are 32, so a sheet of 5 frames gets 0..4, 0..4
        // and so on up to 32 entries.
        for (int i = 0; frames.size() < MIN_FRAMES; i++) {
            frames.add(frames.get(i));
        }
        // Distinct pictures get x positions along one row in first-seen order: pictures 16, 32 and
        // 16 wide land at x 0, 16 and 48, making the sheet 64 wide and as tall as the tallest.
        Map<String, Integer> placed = new LinkedHashMap<>();
        int width = 0, height = 1;
        for (Frame f : frames) {
            if (!placed.containsKey(f.art())) {
                placed.put(f.art(), width);
                width += f.w;
                height = Math.max(height, f.h);
            }
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        // Every frame, repeats included, gets its own table entry pointing at its shared
        // rectangle; y is always 0 because the sheet is a single row, and a repeated picture is
        // simply redrawn in place.
        for (Frame f : frames) {
            int x = placed.get(f.art());
            f.draw(g, x, 0);
            t.writeShort(x);
            t.writeShort(0);
            t.writeShort(f.w);
            t.writeShort(f.h);
            if (offsets) {
                t.writeShort(f.dx);
                t.writeShort(f.dy);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(withLength(png(img)));
        buf.write(withLength(table.toByteArray()));
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- fonts and strings

    /** "fnt": one group per font; glyphs 32..126 on a 16 x 6 grid, drawn top-left in each cell. */
    static byte[] fonts() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeByte(1);
        font(out, new Font("DejaVu Sans", Font.PLAIN, 10), 10, 11, 9);  // font 0: titles, menus, numbers
        font(out, new Font("DejaVu Sans", Font.PLAIN, 9), 9, 9, 7);    // font 1: soft keys, body text
        return buf.toByteArray();
    }

    static void font(DataOutputStream out, Font font, int cellW, int cellH, int baseline) throws IOException {
        // When the family is not installed AWT substitutes another font whose family differs from
        // the requested name, so the run stops instead of drawing other glyphs.
        check(font.getFamily().equals(font.getName()), "font not installed: " + font.getName());
        BufferedImage img = new BufferedImage(16 * cellW, 6 * cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // With both hints off the glyph pixels stay solid black and the advance widths are whole
        // pixels.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        FontMetrics fm = g.getFontMetrics();
        byte[] widths = new byte[95];
        for (int c = 32; c <= 126; c++) {
            // Glyph c sits in column (c-32)%16 and row (c-32)/16; A (65) is index 33, column 1,
            // row 2, so in font 0 its cell starts at x 10, y 22. Six rows hold the 95 glyphs.
            int x = (c - 32) % 16 * cellW, y = (c - 32) / 16 * cellH;
            // The clip keeps any overhang inside its cell, and each stored width is capped at the
            // cell width.
            g.setClip(x, y, cellW, cellH);
            g.drawString(String.valueOf((char) c), x, y + baseline);
            widths[c - 32] = (byte) Math.min(cellW, fm.charWidth(c));
        }
        // Header: first and last character, then 6 rows and 16 columns of the grid.
        out.writeShort(32);
        out.writeShort(126);
        out.writeShort(6);
        out.writeShort(16);
        out.write(widths);
        out.write(withLength(png(img)));
    }

    /** The "en" table: writeUTF key, writeUTF text, ended by "###" twice. */
    static byte[] strings() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // Lines are trimmed and the text is everything after the first run of whitespace; inline "
        // # " is not stripped here, and the two characters \n become a newline. A repeated key is
        // written twice.
        for (String line : lines("strings.txt")) {
            if (comment(line.trim())) {
                continue;
            }
            String[] kv = line.trim().split("\\s+", 2);
            check(kv.length == 2, "string without text: " + line);
            out.writeUTF(kv[0]);
            out.writeUTF(kv[1].replace("\\n", "\n"));
        }
        out.writeUTF("###");
        out.writeUTF("###");
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- config tables

    static byte[] configData(Map<String, List<String>> config) throws IOException {
        byte[] items = bytes(config.get("items"));
        // Items are 15 bytes each: a category 0 item must name in byte 10 an existing item of
        // category 1 (with 4 items, ammo 3 passes only if byte 45 is 1), and every category 1 item
        // needs a positive byte 11.
        for (int k = 0; k < items.length / 15; k++) {
            int cat = items[k * 15], ammo = items[k * 15 + 10];
            check(cat != 0 || (ammo >= 0 && ammo < items.length / 15 && items[ammo * 15] == 1), "bad ammo for item " + k);
            check(cat != 1 || items[k * 15 + 11] > 0, "ammo " + k + " needs a capacity");
        }
        ByteArrayOutputStream bitmap = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(bitmap);
        for (String glyph : config.get("bitmap")) {
            // A glyph is up to 8 rows split by /, each written as a short, with missing rows
            // written as 0; column c sets bit c+3, so #...# gives 8 | 128 = 136. Each given row
            // needs at least five characters.
            String[] rows = glyph.split("/");
            for (int r = 0; r < 8; r++) {
                int bits = 0;
                for (int c = 0; r < rows.length && c < 5; c++) {
                    bits |= rows[r].charAt(c) == '#' ? 8 << c : 0;
                }
                b.writeShort(bits);
            }
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The seven tables go out in this fixed order, each prefixed with its length.
        buf.write(withLength(bytes(config.get("units"))));
        buf.write(withLength(items));
        buf.write(withLength(bytes(config.get("anims"))));
        buf.write(withLength(bitmap.toByteArray()));
        buf.write(withLength(menus(config.get("menus"))));
        buf.write(withLength(bytes(config.get("heights"))));
        buf.write(withLength(bytes(config.get("ring"))));
        return buf.toByteArray();
    }

    /** Panel.menuTable: 17 start offsets (level L runs from [L] to [L+1]), then the item ids of each level. */
    static byte[] menus(List<String> levels) {
        check(levels.size() == 16, "need menu levels 0..15");
        ByteArrayOutputStream ids = new ByteArrayOutputStream();
        // Offsets count from the start of the table, index included, so level 0 starts at 17; if
        // it has 4 ids, level 1 starts at 21. The limit of 127 keeps every offset a positive
        // signed byte.
        byte[] index = new byte[17];
        for (int l = 0; l < 16; l++) {
            int[] items = ints(levels.get(l));
            check(items.length >= 3, "menu level " + l + " is too short");
            index[l] = (byte) (17 + ids.size());
            for (int id : items) {
                ids.write(id);
            }
        }
        check(17 + ids.size() <= 127, "menu table too long");
        index[16] = (byte) (17 + ids.size());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(index, 0, 17);
        buf.write(ids.toByteArray(), 0, ids.size());
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- levels

    /** A map layout: layer 0 and the sparse layers 1 and 2 (row -> key -> tile), hero starts. */
    static class Layout {
        /**
         * The ground is 50 x 50 cells, row-major at y * 50 + x; -1 means no floor and floor lines
         * set 0.
         */
        byte[] ground = new byte[50 * 50];
        List<TreeMap<Integer, TreeMap<Integer, Integer>>> layers = new ArrayList<>();
        List<int[]> heroes = new ArrayList<>();

        Layout() {
            java.util.Arrays.fill(ground, (byte) -1);
            for (int i = 0; i < 5; i++) {
                layers.add(new TreeMap<>());
            }
        }

        /** Layer 1 is stored by x with y as key, layers 2..4 by y with x as key. */
        void put(int layer, int x, int y, int tile) {
            check(x >= 0 && x < 50 && y >= 0 && y < 50, "cell off the map: " + x + "," + y);
            // Layer 1 rows are keyed by x so each wall1 line fills one row's list by y; TreeMap
            // keeps keys sorted and a second tile at the same cell replaces the first.
            int row = layer == 1 ? x : y, key = layer == 1 ? y : x;
            layers.get(layer).computeIfAbsent(row, r -> new TreeMap<>()).put(key, tile);
        }

        /**
         * The output starts with five big-endian layer offsets counted from its own start, then
         * the 2500 ground bytes; each layer 1..4 has 50 two-byte row pointers (0 for an empty row)
         * and then its row lists. Layer 1 thus starts at 2510 and its lists at 2610; levels()
         * never fills layers 3 and 4, so they hold only zero pointers.
         */
        byte[] mapData() {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int[] offsets = new int[5];
            offsets[0] = 10;
            body.write(ground, 0, ground.length);
            for (int layer = 1; layer < 5; layer++) {
                offsets[layer] = 10 + body.size();
                int lists = offsets[layer] + 100;
                ByteArrayOutputStream rows = new ByteArrayOutputStream();
                for (int row = 0; row < 50; row++) {
                    TreeMap<Integer, Integer> cells = layers.get(layer).get(row);
                    int at = cells == null ? 0 : lists + rows.size();
                    body.write(at >> 8);
                    body.write(at);
                    if (cells != null) {
                        // A row list is one count byte, twice its cells, then key,tile pairs; 63
                        // cells give 126, the most that fits a signed byte as an even count.
                        check(cells.size() <= 63, "too many cells in one row");
                        rows.write(cells.size() * 2);
                        cells.forEach((key, tile) -> {
                            rows.write(key);
                            rows.write(tile);
                        });
                    }
                }
                body.write(rows.toByteArray(), 0, rows.size());
            }
            // Keeping the total under 32768 keeps every offset and row pointer within a signed
            // short.
            check(10 + body.size() < 32768, "map too large");
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            for (int o : offsets) {
                buf.write(o >> 8);
                buf.write(o);
            }
            buf.write(body.toByteArray(), 0, body.size());
            return buf.toByteArray();
        }
    }

    static void levels(List<String> lines) throws IOException {
        Map<String, Layout> layouts = new LinkedHashMap<>();
        Map<Integer, List<String>> levels = new TreeMap<>();
        Map<Integer, String> levelLayout = new TreeMap<>();
        Layout layout = null;
        List<String> level = null;
        for (String raw : lines) {
            String line = strip(raw);
            if (comment(line)) {
                continue;
            }
            String[] w = line.split("\\s+");
            // The map and level lines are not parsed as numbers; elsewhere the word door is
            // dropped, so "wall1 5 2 9 door 6" reads as 5, 2, 9, 6.
            int[] v = w[0].matches("map|level") ? null : ints(line.substring(w[0].length()).replace("door", ""));
            switch (w[0]) {
                case "map":
                    layouts.put(w[1], layout = new Layout());
                    break;
                case "floor":
                    // floor x1 y1 x2 y2 marks the inclusive rectangle as ground.
                    for (int x = v[0]; x <= v[2]; x++) {
                        for (int y = v[1]; y <= v[3]; y++) {
                            layout.ground[y * 50 + x] = 0;
                        }
                    }
                    break;
                // wall1 y x1 x2 [door x] fills a row of layer 1 with tile 1, tile 2 at the door;
                // wall2 x y1 y2 [door y] fills a column of layer 2 with 4, or 5 at the door.
                case "wall1":
                    for (int x = v[1]; x <= v[2]; x++) {
                        layout.put(1, x, v[0], v.length > 3 && x == v[3] ? 2 : 1);
                    }
                    break;
                case "wall2":
                    for (int y = v[1]; y <= v[2]; y++) {
                        layout.put(2, v[0], y, v.length > 3 && y == v[3] ? 5 : 4);
                    }
                    break;
                case "hero":
                    layout.heroes.add(v);
                    break;
                // level n layoutName starts a line list; later lines with other keywords join it
                // until the next level line.
                case "level":
                    levels.put(Integer.parseInt(w[1]), level = new ArrayList<>());
                    levelLayout.put(Integer.parseInt(w[1]), w[2]);
                    break;
                case "copy":
                    // copy n m makes level n share level m's line list and layout.
                    levels.put(v[0], levels.get(v[1]));
                    levelLayout.put(v[0], levelLayout.get(v[1]));
                    break;
                default:
                    level.add(line);
            }
        }
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        // Exactly levels 0..15 become m0..m15; any other level numbers are not written.
        for (int n = 0; n < 16; n++) {
            check(levels.containsKey(n), "level " + n + " missing");
            names.add("m" + n);
            data.add(level(layouts.get(levelLayout.get(n)), levels.get(n)));
        }
        bank("d1", names, data);
    }

    /** One level stream: tile sets, map, objects, units, hero starts, then the AI route tables. */
    static byte[] level(Layout layout, List<String> lines) throws IOException {
        ByteArrayOutputStream objects = new ByteArrayOutputStream(), units = new ByteArrayOutputStream();
        ByteArrayOutputStream routes = new ByteArrayOutputStream(), routeStart = new ByteArrayOutputStream();
        ByteArrayOutputStream points = new ByteArrayOutputStream(), heroes = new ByteArrayOutputStream();
        ByteArrayOutputStream quads = new ByteArrayOutputStream();
        for (String line : lines) {
            String[] w = line.split("\\s+");
            int[] v = ints(line.substring(w[0].length()));
            for (int i = 0; i < v.length; i++) {
                // map cells and ids stay below 50; a unit's rounds (its seventh value) fit a byte
                check(v[i] >= -1 && v[i] < (w[0].equals("unit") && i == 6 ? 128 : 50), "value out of range in: " + line);
            }
            if (w[0].equals("item")) {
                // An item line copies its first five values as one 5-byte record.
                objects.write(new byte[] {(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4]}, 0, 5);
            } else if (w[0].equals("unit")) {
                // Each unit adds a route record: its count of points, then each point's pair
                // index. A first unit with 2 points gives routeStart {0}, routes {2, 0, 1} and
                // four point bytes; the next unit's record starts at 3. The unit's sixth byte is
                // its route record's index.
                int record = routeStart.size();
                routeStart.write(routes.size());
                routes.write((v.length - 8) / 2);
                for (int p = 8; p < v.length; p += 2) {
                    routes.write(points.size() / 2);
                    points.write(v[p]);
                    points.write(v[p + 1]);
                }
                units.write(new byte[] {(byte) v[0], (byte) v[1], (byte) v[2], (byte) v[3], (byte) v[4],
                        (byte) record, 0, (byte) v[5], (byte) v[6], (byte) v[7]}, 0, 10);
            } else {
                throw new IllegalStateException("unknown line: " + line);
            }
        }
        // The first three hero starts of the layout go out twice: as 3-byte records and again with
        // the hero's index in front; a layout needs at least three.
        for (int h = 0; h < 3; h++) {
            int[] p = layout.heroes.get(h);
            heroes.write(new byte[] {(byte) p[0], (byte) p[1], (byte) p[2]}, 0, 3);
            quads.write(new byte[] {(byte) h, (byte) p[0], (byte) p[1], (byte) p[2]}, 0, 4);
        }
        // These limits keep each route offset and point index within a signed byte, 127 pairs at
        // most.
        check(routes.size() <= 127 && points.size() <= 254, "route tables too long");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The tile-set part is a single zero byte; each part that follows is length-prefixed in
        // this order.
        buf.write(withLength(new byte[] {0}));
        buf.write(withLength(layout.mapData()));
        for (ByteArrayOutputStream part : List.of(objects, units, heroes, routeStart, routes, points, quads)) {
            buf.write(withLength(part.toByteArray()));
        }
        return buf.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    /** /res/s: 15 x {byte type (0 = MIDI); byte loop; int size; a format-0 MIDI file}. */
    static void sounds(List<String> lines) throws IOException {
        // Each line is a loop value followed by MIDI note numbers.
        check(lines.size() == 15, "need 15 sounds");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        for (String line : lines) {
            int[] v = ints(line);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Each note is a note-on with velocity 96 at delta 0 and a note-off 48 ticks later; at
            // 96 ticks per quarter note every note lasts an eighth.
            for (int i = 1; i < v.length; i++) {
                track.write(new byte[] {0, (byte) 0x90, (byte) v[i], 96, 48, (byte) 0x80, (byte) v[i], 0}, 0, 8);
            }
            // The end-of-track meta event closes the track.
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}, 0, 4);
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(midi);
            // The header chunk is 6 bytes: format 0, one track, 96 ticks per quarter note.
            m.writeBytes("MThd");
            m.writeInt(6);
            m.writeShort(0);
            m.writeShort(1);
            m.writeShort(96);
            m.writeBytes("MTrk");
            m.writeInt(track.size());
            m.write(track.toByteArray());
            // Each record is type 0, the line's loop value, the MIDI size and the file itself.
            out.writeByte(0);
            out.writeByte(v[0]);
            out.writeInt(midi.size());
            out.write(midi.toByteArray());
        }
        Files.write(OUT.resolve("s"), buf.toByteArray());
    }
}
