import java.util.Random;

/**
 * Fixed-point maths and small image helpers. Angles use 8192 = 2*pi (any int, masked with 8191)
 * and trig results 8192 = 1.0; the cos and arc tables come from resource 6. Colours are 0xRRGGBB
 * (HSV hue: one turn = 1536). Also recolours palette PNGs and writes PNGs, with no java.util.zip.
 */
public final class FixedMath
{
    private static final int[] COS = new int[8192];
    /** arcTable[i] = acos(i / 1024) in angle units, 2048..0. */
    public static int[] arcTable = new int[1025];
    private static final Random RANDOM = new Random();

    /** Reads resource 6: big-endian int16 COS[8192], then int16 ACOS[1025]. */
    static void loadTables(byte[] d) {
        for (int i = 0; i < 8192; i++) {
            COS[i] = d[2 * i] << 8 | d[2 * i + 1] & 255;
        }
        for (int i = 0; i < 1025; i++) {
            arcTable[i] = d[16384 + 2 * i] << 8 | d[16385 + 2 * i] & 255;
        }
    }

    static int cos(int a) {
        return COS[a & 8191];
    }

    static int sin(int a) {
        return COS[(a - 2048) & 8191];
    }

    /** Floor of the square root. */
    static int sqrt(int v) {
        int root = 0;
        int bit = 1 << 30;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** A pseudo-random int, never negative. */
    static int random() {
        return RANDOM.nextInt() >>> 1;
    }

    /** Shifts hue by dh (1536 = one turn), saturation by ds and value by dv (both clamped 0..255). */
    static int shiftHsv(int rgb, int dh, int ds, int dv) {
        int r = rgb >> 16 & 255;
        int g = rgb >> 8 & 255;
        int b = rgb & 255;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        int d = max - min;
        // Each 256-wide hue sector has one channel at max, one at min and one rising or falling.
        int h;
        if (d == 0) {
            h = 0;
        } else if (max == r) {
            h = b == min ? part(g - min, d) : 1536 - part(b - min, d);
        } else if (max == g) {
            h = b == min ? 512 - part(r - min, d) : 512 + part(b - min, d);
        } else {
            h = r == min ? 1024 - part(g - min, d) : 1024 + part(r - min, d);
        }
        int s = max == 0 ? 0 : (510 * d + max) / (2 * max);
        h = ((h + dh) % 1536 + 1536) % 1536;
        s = Math.max(0, Math.min(255, s + ds));
        int v = Math.max(0, Math.min(255, max + dv));
        min = v - (2 * v * s + 255) / 510;
        d = v - min;
        int t = h & 255;
        int rise = min + (t * d + 128 >> 8);
        int fall = min + ((256 - t) * d + 128 >> 8);
        switch (h >> 8) {
            case 0: return v << 16 | rise << 8 | min;
            case 1: return fall << 16 | v << 8 | min;
            case 2: return min << 16 | v << 8 | rise;
            case 3: return min << 16 | fall << 8 | v;
            case 4: return rise << 16 | min << 8 | v;
            default: return v << 16 | min << 8 | fall;
        }
    }

    /** round(256 * n / d): where a channel lies between min and max, in hue units. */
    private static int part(int n, int d) {
        return (512 * n + d) / (2 * d);
    }

    /** Per-channel average (rounded down) of two ARGB colours, alpha included. */
    static int blend(int a, int b) {
        return (a & b) + ((a ^ b) >>> 1 & 0x7f7f7f7f);
    }

    /** Recolours every PLTE entry of a palette PNG in place with shiftHsv(entry, dh, ds, dv). */
    static void tint(byte[] png, int dh, int ds, int dv) {
        for (int at = 8; at + 8 <= png.length; at += 12 + get32(png, at)) {
            int len = get32(png, at);
            if (get32(png, at + 4) == 0x504C5445) {
                for (int i = at + 8; i < at + 8 + len; i += 3) {
                    int c = shiftHsv((png[i] & 255) << 16 | (png[i + 1] & 255) << 8 | png[i + 2] & 255, dh, ds, dv);
                    png[i] = (byte) (c >> 16);
                    png[i + 1] = (byte) (c >> 8);
                    png[i + 2] = (byte) c;
                }
                seal(png, at, len);
                return;
            }
        }
    }

    /**
     * PNG of the pixels (height = argb.length / width): 8-bit RGBA (alpha) or RGB, filter 0 per row,
     * zlib data in stored (uncompressed) blocks.
     */
    static byte[] encodePng(int[] argb, int width, boolean alpha) {
        int height = argb.length / width;
        int bpp = alpha ? 4 : 3;
        int rawLen = height * (1 + width * bpp);
        int blocks = rawLen / 65535 + 1;
        byte[] raw = new byte[rawLen];
        for (int i = 0, p = 0; i < width * height; i++) {
            if (i % width == 0) {
                raw[p++] = 0;
            }
            raw[p++] = (byte) (argb[i] >> 16);
            raw[p++] = (byte) (argb[i] >> 8);
            raw[p++] = (byte) argb[i];
            if (alpha) {
                raw[p++] = (byte) (argb[i] >>> 24);
            }
        }
        int idatLen = 2 + 5 * blocks + rawLen + 4;
        byte[] png = new byte[8 + 25 + 12 + idatLen + 12];
        put32(png, 0, 0x89504E47);
        put32(png, 4, 0x0D0A1A0A);
        put32(png, 8, 13);
        put32(png, 12, 0x49484452); // IHDR
        put32(png, 16, width);
        put32(png, 20, height);
        png[24] = 8;
        png[25] = (byte) (alpha ? 6 : 2);
        int at = seal(png, 8, 13);
        put32(png, at, idatLen);
        put32(png, at + 4, 0x49444154); // IDAT
        int q = at + 8;
        png[q++] = 0x78;
        png[q++] = 1;
        for (int b = 0, done = 0; b < blocks; b++) {
            int n = Math.min(65535, rawLen - done);
            png[q++] = (byte) (b == blocks - 1 ? 1 : 0);
            png[q++] = (byte) n;
            png[q++] = (byte) (n >> 8);
            png[q++] = (byte) ~n;
            png[q++] = (byte) (~n >> 8);
            System.arraycopy(raw, done, png, q, n);
            q += n;
            done += n;
        }
        int s1 = 1;
        int s2 = 0;
        for (int i = 0; i < rawLen; i++) {
            s1 = (s1 + (raw[i] & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        put32(png, q, s2 << 16 | s1);
        at = seal(png, at, idatLen);
        put32(png, at + 4, 0x49454E44); // IEND
        seal(png, at, 0);
        return png;
    }

    /** Writes the CRC-32 of the chunk at 'at' with data length len; returns the next chunk's offset. */
    private static int seal(byte[] png, int at, int len) {
        int crc = -1;
        for (int i = at + 4; i < at + 8 + len; i++) {
            crc ^= png[i] & 255;
            for (int k = 0; k < 8; k++) {
                crc = crc >>> 1 ^ (0xEDB88320 & -(crc & 1));
            }
        }
        put32(png, at + 8 + len, ~crc);
        return at + 12 + len;
    }

    private static int get32(byte[] b, int at) {
        return b[at] << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    private static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }
}
