// Stand-in for the game's online ranking server: NOT the real server, only a small local server
// that speaks the protocol as the game's code writes and reads it, for runs and tests.
// Plain Java, JDK only:  java stubs/RankingServer.java [port]   (port 0 or none = any free port)
// Start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>: the game's POST to the
// address in ServerThread then arrives here as a proxy request. Results are kept in memory only.
//
// Protocol (Panel.writeLoginRequest/writeUploadRequest/writeRankingRequest, Panel.downloadData, readChunk):
// request and answer bodies are chunks: id (2 bytes LE), type (1 byte: 1 bool, 2 byte, 3 short,
// 4 int, 5 long, 6 string as writeUTF, 7 bytes), length (4 bytes LE), payload (LE numbers).
// Key 4 names the request: 28 login (8 name, 9 password) -> 4=26, 27=session key (6 bytes);
// 31 upload (8 name, 32 = XOR coded with the session key as Panel.decryptBytes does: ints
// defaultSpeed, count, length, the level records, crc16 of them) -> 4=401, code, text;
// 35 ranking (8 name, 9 password, 29 defaultSpeed, 30 level 0 = overall or 1..9, 33 list 1 = top,
// 2 = around the player, 34) -> 4=36, 32=body (int rows, per row: int rank, UTF name, int score,
// int length + bytes). Failures -> 4=401, code (1 wrong password, 2 not logged in, 3 records do
// not match their checksum, 4 unknown request), text. The game shows a row per line, 10 at most.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RankingServer {
    static final int ROWS = 10;
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, byte[]> sessionKeys = new HashMap<>();
    static final Map<String, int[]> records = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                RankingServer.handle(ex);
            }
        });
        server.start();
        System.out.println("RankingServer (stand-in) listening on 127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().equals("/GameServer")) {
                status = 404;
                answer = new byte[0];
            } else {
                answer = answer(readChunks(in.readAllBytes()));
            }
        } catch (Exception e) {
            answer = status(4, "bad request");
        }
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    static byte[] answer(Map<Integer, Object> req) throws IOException {
        String name = (String) req.get(8);
        Object request = req.get(4);
        if (name == null || !(request instanceof Integer)) {
            return status(4, "unknown request");
        }
        switch ((Integer) request) {
            case 28: {
                String password = (String) req.get(9);
                passwords.putIfAbsent(name, password);
                if (!passwords.get(name).equals(password)) {
                    return status(1, "wrong password");
                }
                byte[] key = new byte[6];
                random.nextBytes(key);
                sessionKeys.put(name, key);
                log("login " + name);
                return concat(chunk(4, 4, intBytes(26)), chunk(27, 7, key));
            }
            case 31: {
                byte[] key = sessionKeys.get(name);
                byte[] coded = (byte[]) req.get(32);
                if (key == null || coded == null) {
                    return status(2, "not logged in");
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(xor(key, coded)));
                in.readInt(); // defaultSpeed
                int count = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (in.readInt() != crc16(data)) {
                    return status(3, "records do not match their checksum");
                }
                DataInputStream values = new DataInputStream(new ByteArrayInputStream(data));
                int[] uploaded = new int[Math.min(count, data.length / 4)];
                for (int i = 0; i < uploaded.length; i++) {
                    uploaded[i] = values.readInt();
                }
                // keep each level's best: 4 ints per level, the total last
                int[] kept = records.get(name);
                if (kept == null) {
                    records.put(name, kept = new int[uploaded.length]);
                }
                for (int l = 0; l + 3 < uploaded.length && l + 3 < kept.length; l += 4) {
                    if (uploaded[l + 3] > kept[l + 3]) {
                        System.arraycopy(uploaded, l, kept, l, 4);
                    }
                }
                log("upload " + name + ": overall " + score(kept, 0));
                return status(0, "ok");
            }
            case 35: {
                Object level = req.get(30);
                Object list = req.get(33);
                return concat(chunk(4, 4, intBytes(36)), chunk(32, 7,
                        ranking(level instanceof Integer ? (Integer) level : 0, Integer.valueOf(2).equals(list), name)));
            }
            default:
                return status(4, "unknown request");
        }
    }

    // level 0: the sum of the level totals; level n: the total of level n (records[(n-1)*4+3])
    static int score(int[] rec, int level) {
        int sum = 0;
        for (int l = 0; l * 4 + 3 < rec.length; l++) {
            if (level == 0 || level == l + 1) {
                sum += rec[l * 4 + 3];
            }
        }
        return sum;
    }

    static byte[] ranking(final int level, boolean aroundPlayer, String name) throws IOException {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, int[]> e : records.entrySet()) {
            if (score(e.getValue(), level) > 0) {
                names.add(e.getKey());
            }
        }
        names.sort(new Comparator<String>() {
            public int compare(String a, String b) {
                int d = score(records.get(b), level) - score(records.get(a), level);
                return d != 0 ? d : a.compareTo(b);
            }
        });
        int start = 0;
        if (aroundPlayer && names.contains(name)) {
            start = Math.max(0, Math.min(names.indexOf(name) - ROWS / 2 + 1, names.size() - ROWS));
        }
        int end = Math.min(names.size(), start + ROWS);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(end - start);
        for (int i = start; i < end; i++) {
            out.writeInt(i + 1);
            out.writeUTF(names.get(i));
            out.writeInt(score(records.get(names.get(i)), level));
            out.writeInt(0);
        }
        log("ranking level " + level + (aroundPlayer ? " around " + name : " top") + ": " + (end - start) + " rows");
        return bytes.toByteArray();
    }

    static byte[] status(int code, String text) throws IOException {
        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        new DataOutputStream(utf).writeUTF(text);
        return concat(chunk(4, 4, intBytes(401)), concat(chunk(5, 4, intBytes(code)), chunk(6, 6, utf.toByteArray())));
    }

    static Map<Integer, Object> readChunks(byte[] body) throws IOException {
        Map<Integer, Object> chunks = new HashMap<>();
        int p = 0;
        while (p + 7 <= body.length) {
            int id = (body[p] & 255) | (body[p + 1] & 255) << 8;
            int type = body[p + 2];
            int size = (int) le(body, p + 3, 4);
            byte[] data = java.util.Arrays.copyOfRange(body, p + 7, p + 7 + size);
            p += 7 + size;
            Object value;
            switch (type) {
                case 1: value = data[0] == 1; break;
                case 2: value = data[0]; break;
                case 3: value = (short) le(data, 0, 2); break;
                case 4: value = (int) le(data, 0, 4); break;
                case 5: value = le(data, 0, 8); break;
                case 6: value = new DataInputStream(new ByteArrayInputStream(data)).readUTF(); break;
                case 7: value = data; break;
                default: throw new IOException("chunk type " + type);
            }
            chunks.put(id, value);
        }
        return chunks;
    }

    static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[off + i] & 255);
        }
        return v;
    }

    static byte[] intBytes(int v) {
        return new byte[] {(byte) v, (byte) (v >>> 8), (byte) (v >>> 16), (byte) (v >>> 24)};
    }

    static byte[] chunk(int id, int type, byte[] data) {
        byte[] c = new byte[7 + data.length];
        c[0] = (byte) id;
        c[1] = (byte) (id >>> 8);
        c[2] = (byte) type;
        System.arraycopy(intBytes(data.length), 0, c, 3, 4);
        System.arraycopy(data, 0, c, 7, data.length);
        return c;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // the XOR coding of Panel.decryptBytes: key bytes 5..0 seed java.util.Random
    static byte[] xor(byte[] key, byte[] data) {
        int seed = 0;
        for (int i = 5; i >= 0; i--) {
            seed = seed * 256 + key[i];
        }
        Random r = new Random(seed);
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ (r.nextInt() & 255));
        }
        return out;
    }

    // Panel.crc16
    static int crc16(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                boolean bit = (crc & 1) == 1;
                crc >>>= 1;
                if (bit) {
                    crc ^= 0xA001;
                }
            }
        }
        return crc;
    }

    static void log(String s) {
        System.out.println(s);
        System.out.flush();
    }
}
