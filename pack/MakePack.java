import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource pack that ResourceLoader reads: '/header', one data file per entry
 * ('/r<id>', and '/r<id>.<lang>' for strings) and the track files '/t0'..'/t5'. Images, strings,
 * font and tracks come from the text tables next to this file; everything else is computed here.
 * The build runs it as a JDK single-file program: java pack/MakePack.java pack <output folder>.
 */
public class MakePack {
    static final int COUNT = 542;
    static final int FIRST_STRING = 315;
    static final int LAST_STRING = 524;
    static final String[] LANGS = {"EN", "FR"};
    /** Language shown in each of the 7 slots that Buffers lists and ResourceLoader.setValue selects. */
    static final byte[] SLOT_LANG = {0, 1, 0, 0, 0, 0, 0};
    /** Ascent passed to FontRenderer.readFont for fonts 0..5; glyphs sit on it. */
    static final int[] ASCENT = {12, 15, 6, 10, 9, 7};
    /** First ids of the six car model groups: bodies +0..+5, player stream +6, AI stream +7. */
    static final int[] MODELS = {235, 243, 251, 259, 267, 275};

    static File src;
    static File out;

    public static void main(String[] args) throws IOException {
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        byte[] types = new byte[COUNT];
        byte[][] data = new byte[COUNT][];
        readImages(types, data);
        for (int i = 0; i <= 5; i++) {
            data[i] = font(ASCENT[i]);
        }
        data[6] = trigTables();
        for (int id : new int[] {90, 91, 100, 102, 103}) {
            data[id] = ints(1, 0); // roadside mesh: one group of no points
        }
        data[159] = new byte[5 * 8]; // anchors of part frames 157, 158, 154, 155, 156
        data[170] = new byte[13 * 8]; // anchors of the boost flames
        data[174] = new byte[3 * 8]; // anchors of brake lights 171..173
        for (int id = 185; id <= 202; id++) {
            // Car stats (Racer.loadTable): top speed x1024, drive force, brake force, gears,
            // rev gain, idle rev change, handling 0..2, class 1..3.
            int k = id - 185;
            data[id] = ints(204800 + k % 3 * 10240, 768, -4096, 5, 16, -32, k % 3, 1 + k / 6);
        }
        for (int base : MODELS) {
            data[base + 6] = playerStream();
            data[base + 7] = ints(0, 0, 0, 0, 0, 0, 0); // AI: logo x, y, badge x, y, 3 empty lists
        }
        data[306] = new byte[6 * 8]; // stage preview offsets into the track maps
        for (int id = 307; id <= 311; id++) {
            data[id] = silentWav();
        }
        for (int id = 312; id <= 314; id++) {
            data[id] = silentMidi();
        }
        String[][] strings = readStrings();

        DataOutputStream header = open("header");
        header.writeInt(COUNT);
        header.writeInt(COUNT + (LAST_STRING - FIRST_STRING + 1) * (LANGS.length - 1));
        header.writeByte(1); // one dimension: the language slot
        header.writeByte(SLOT_LANG.length);
        List<String> names = new ArrayList<String>();
        for (int id = 0; id < COUNT; id++) {
            if (id >= FIRST_STRING && id <= LAST_STRING) {
                // type 5, varies by dimension 0 through the slot-to-language table
                header.writeByte(3);
                header.writeByte(5);
                header.writeByte(1);
                header.writeByte(0);
                header.write(SLOT_LANG);
                for (int lang = 0; lang < LANGS.length; lang++) {
                    String name = "r" + id + "." + LANGS[lang].toLowerCase();
                    writeEntry(name, strings[id - FIRST_STRING][lang].getBytes(StandardCharsets.UTF_8));
                    names.add(name);
                }
            } else {
                if (data[id] == null) {
                    throw new IllegalStateException("no content for resource " + id);
                }
                header.writeByte(1);
                header.writeByte(types[id]);
                writeEntry("r" + id, data[id]);
                names.add("r" + id);
            }
        }
        // One entry per file, so ResourceLoader never has to skip inside a stream.
        header.writeShort(names.size());
        for (String name : names) {
            header.writeUTF("/" + name);
            header.writeInt(1);
        }
        header.close();
        writeTracks();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    static void writeEntry(String name, byte[] bytes) throws IOException {
        DataOutputStream d = open(name);
        d.writeInt(bytes.length);
        d.write(bytes);
        d.close();
    }

    static byte[] ints(int... values) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int v : values) {
            d.writeInt(v);
        }
        return b.toByteArray();
    }

    static List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(src, file).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().length() > 0 && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    /** images.txt: "ids WxH AARRGGBB comment", ids being one id or first-last. */
    static void readImages(byte[] types, byte[][] data) throws IOException {
        for (String[] row : table("images.txt")) {
            String[] ids = row[0].split("-");
            String[] size = row[1].split("x");
            byte[] png = png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), (int) Long.parseLong(row[2], 16));
            for (int id = Integer.parseInt(ids[0]); id <= Integer.parseInt(ids[ids.length - 1]); id++) {
                types[id] = 1;
                data[id] = png;
            }
        }
    }

    /**
     * A one-colour palette PNG (colour type 3, one PLTE entry, tRNS when not opaque): the form
     * FixedMath.tint recolours.
     */
    static byte[] png(int w, int h, int argb) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        chunk(d, "PLTE", new byte[] {(byte) (argb >> 16), (byte) (argb >> 8), (byte) argb});
        if (argb >>> 24 != 255) {
            chunk(d, "tRNS", new byte[] {(byte) (argb >>> 24)});
        }
        // every row: filter 0, then palette index 0 for each pixel
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[h * (w + 1)]);
        deflater.finish();
        byte[] buf = new byte[h * (w + 1) + 64];
        int n = deflater.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        chunk(d, "IDAT", idat);
        chunk(d, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
    }

    /**
     * Font stream for FontRenderer.readFont from font.txt: int16 N, N chars ascending, N records
     * (w, h, y offset below the ascent line, x offset, gap after the glyph), then the alpha bytes.
     */
    static byte[] font(int ascent) throws IOException {
        TreeMap<Character, String[]> glyphs = new TreeMap<Character, String[]>();
        List<String> lines = Files.readAllLines(new File(src, "font.txt").toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("= ")) {
                String chars = lines.get(i).substring(2);
                for (int c = 0; c < chars.length(); c++) {
                    String[] rows = new String[7];
                    for (int r = 0; r < 7; r++) {
                        rows[r] = lines.get(i + 1 + r).substring(c * 6, c * 6 + 5);
                    }
                    glyphs.put(chars.charAt(c), rows);
                }
            }
        }
        for (char c = 'a'; c <= 'z'; c++) {
            glyphs.put(c, glyphs.get(Character.toUpperCase(c)));
        }
        glyphs.put(' ', new String[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(glyphs.size());
        for (char c : glyphs.keySet()) {
            d.writeChar(c);
        }
        for (String[] rows : glyphs.values()) {
            int w = rows.length == 0 ? 0 : 5;
            d.write(new byte[] {(byte) w, (byte) rows.length, (byte) (ascent - 7), 0, 1});
        }
        for (String[] rows : glyphs.values()) {
            for (String row : rows) {
                for (int x = 0; x < row.length(); x++) {
                    d.writeByte(row.charAt(x) == '#' ? 255 : 0);
                }
            }
        }
        return b.toByteArray();
    }

    /**
     * Resource 6 for FixedMath.loadTables: int16 COS[8192] (8192 = 1.0, 8192 steps a turn), then
     * int16 ACOS[1025] (acos(i/1024), 4096 = pi).
     */
    static byte[] trigTables() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < 8192; i++) {
            d.writeShort((int) Math.round(8192 * Math.cos(2 * Math.PI * i / 8192)));
        }
        for (int i = 0; i <= 1024; i++) {
            d.writeShort((int) Math.round(Math.acos(i / 1024.0) * 4096 / Math.PI));
        }
        return b.toByteArray();
    }

    /**
     * Player car stream (RoadScene): every point 0, with the counts that Racer.animTable and
     * Racer.overlayTables fix.
     */
    static byte[] playerStream() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        zeros(d, 48); // frame anchors: 6 directions x 4 (x, y)
        zeros(d, 6); // glow point counts
        zeros(d, 48); // smoke points: 6 x 4 (x, y)
        zeros(d, 24); // brake light points: 6 x 2 (x, y)
        zeros(d, 24); // boost points: 6 x 2 (x, y)
        zeros(d, 6); // attach point counts
        // frame offsets: per direction the frame count of each pose, each frame an (x, y)
        int[][] frames = {{2, 1, 3, 1, 3}, {2, 1, 3, 1, 3}, {1, 1}, {0}, {0}, {0}};
        for (int[] poses : frames) {
            d.writeInt(poses.length);
            for (int f : poses) {
                d.writeInt(2 * f);
                zeros(d, 2 * f);
            }
        }
        zeros(d, 12); // overlay offsets: 3 (x, y) for directions 0 and 1
        zeros(d, 6); // drop point counts
        zeros(d, 6); // base offsets
        return b.toByteArray();
    }

    static void zeros(DataOutputStream d, int n) throws IOException {
        while (n-- > 0) {
            d.writeInt(0);
        }
    }

    /** 8 kHz 8-bit mono PCM, 50 ms of silence. */
    static byte[] silentWav() {
        byte[] w = new byte[44 + 400];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, w, 0, 4);
        le(w, 4, 36 + 400);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, w, 8, 8);
        le(w, 16, 16);
        le(w, 20, 1 | 1 << 16); // PCM, 1 channel
        le(w, 24, 8000);
        le(w, 28, 8000);
        le(w, 32, 1 | 8 << 16); // block align 1, 8 bits
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, w, 36, 4);
        le(w, 40, 400);
        for (int i = 44; i < w.length; i++) {
            w[i] = (byte) 0x80;
        }
        return w;
    }

    static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> 8 * i);
        }
    }

    /** One track of 384 ticks' rest, then end of track. */
    static byte[] silentMidi() {
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
    }

    /** strings.txt: "<id> text" for every language; other ids read "<LANG> S<id>". */
    static String[][] readStrings() throws IOException {
        String[][] s = new String[LAST_STRING - FIRST_STRING + 1][LANGS.length];
        for (int id = FIRST_STRING; id <= LAST_STRING; id++) {
            for (int lang = 0; lang < LANGS.length; lang++) {
                s[id - FIRST_STRING][lang] = LANGS[lang] + " S" + id;
            }
        }
        for (String line : Files.readAllLines(new File(src, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.length() > 0 && !line.startsWith("#")) {
                int space = line.indexOf(' ');
                int id = Integer.parseInt(line.substring(0, space));
                for (int lang = 0; lang < LANGS.length; lang++) {
                    s[id - FIRST_STRING][lang] = line.substring(space + 1);
                }
            }
        }
        return s;
    }

    /**
     * tracks.txt to Config.loadTrack's format: int segment count; per segment length, curve, hill,
     * scenery id, scenery depth, top and bottom verge colour, lane colour and the counts of events,
     * models and items; then sky id, road tiles A and B.
     */
    static void writeTracks() throws IOException {
        for (String[] row : table("tracks.txt")) {
            DataOutputStream d = open(row[0]);
            d.writeInt(row.length - 5);
            int total = 0;
            for (int i = 5; i < row.length; i++) {
                String[] seg = row[i].split("/");
                int length = Integer.parseInt(seg[0]);
                int verge = (int) Long.parseLong(row[4], 16);
                d.write(ints(length, Integer.parseInt(seg[1]), 0, -1, 0, verge, verge, 0, 0, 0, 0));
                total += length;
            }
            if (total % 512 != 0) {
                throw new IllegalStateException(row[0] + ": total length not a multiple of 512");
            }
            d.write(ints(Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3])));
            d.close();
        }
    }
}
