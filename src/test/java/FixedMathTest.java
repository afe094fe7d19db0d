/*
 * Tests FixedMath's lookup tables, integer helpers, colour shifts and PNG output. The tables are
 * loaded once from bytes computed here. The first 8192 entries hold cosines for a full turn of
 * 8192 angle steps, scaled so 1.0 is 8192. The next 1025 hold arc cosines of 0 to 1 in steps of
 * 1/1024, scaled so half a turn is 4096. Every PNG written or patched is first walked chunk by
 * chunk to check each CRC, then decoded with ImageIO and compared pixel by pixel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FixedMath: tables loaded from resource-6 bytes built here by formula, integer helpers, colour
 * shifts and the PNG writer/patcher (checked by decoding with ImageIO and recomputing CRCs).
 */
public class FixedMathTest {

    @BeforeClass
    public static void loadTables() {
        byte[] d = new byte[2 * (8192 + 1025)];
        for (int i = 0; i < 8192 + 1025; i++) {
            int v = (int) Math.round(i < 8192 ? 8192 * Math.cos(2 * Math.PI * i / 8192)
                    : Math.acos((i - 8192) / 1024.0) * 4096 / Math.PI);
            // Each entry takes two bytes, high byte first, so -8192 is written as 0xE0, 0x00.
            d[2 * i] = (byte) (v >> 8);
            d[2 * i + 1] = (byte) v;
        }
        FixedMath.loadTables(d);
    }

    @Test
    public void tableLookups() {
        assertEquals(8192, FixedMath.cos(0));
        assertEquals(0, FixedMath.cos(2048));
        assertEquals(-8192, FixedMath.cos(4096));
        assertEquals(0, FixedMath.cos(6144));
        // 1024 steps is an eighth of a turn: 8192 times cos 45 degrees is 5792.6, rounded to 5793.
        assertEquals(5793, FixedMath.cos(1024));
        assertEquals(0, FixedMath.sin(0));
        assertEquals(8192, FixedMath.sin(2048));
        assertEquals(-8192, FixedMath.sin(6144));
        assertEquals(-5793, FixedMath.sin(-1024));
        assertEquals(FixedMath.cos(100), FixedMath.cos(100 + 8192));
        assertEquals(FixedMath.cos(100), FixedMath.cos(-100));
        assertEquals(-FixedMath.sin(100), FixedMath.sin(-100));
        assertEquals(2048, FixedMath.arcTable[0]);
        assertEquals(0, FixedMath.arcTable[1024]);
        // Index 512 is input 0.5, whose arc cosine is a third of half a turn: 4096 / 3 = 1365.3,
        // stored as 1365.
        assertEquals(1365, FixedMath.arcTable[512]);
    }

    @Test
    public void sqrtAndRandom() {
        assertEquals(0, FixedMath.sqrt(0));
        assertEquals(1, FixedMath.sqrt(3));
        assertEquals(2, FixedMath.sqrt(4));
        // 7071 squared is 49999041, so one less gives 7070; the result is the floor of the root.
        assertEquals(7070, FixedMath.sqrt(7071 * 7071 - 1));
        assertEquals(7071, FixedMath.sqrt(7071 * 7071));
        // 46340 squared fits in an int, but 46341 squared passes Integer.MAX_VALUE.
        assertEquals(46340, FixedMath.sqrt(Integer.MAX_VALUE));
        for (int i = 0; i < 100000; i++) {
            assertTrue(FixedMath.random() >= 0);
        }
    }

    @Test
    public void colourShifts() {
        for (int c : new int[] {0x000000, 0xffffff, 0xff0000, 0x123456, 0x80ff20, 0xc0c0c1, 0x7a0513}) {
            assertEquals(c, FixedMath.shiftHsv(c, 0, 0, 0));
            // 1536 hue steps make a full turn back to the same colour, so 512 moves red to green
            // and 256 moves it to yellow.
            assertEquals(c, FixedMath.shiftHsv(c, 1536, 0, 0));
        }
        assertEquals(0x00ff00, FixedMath.shiftHsv(0xff0000, 512, 0, 0));
        assertEquals(0x0000ff, FixedMath.shiftHsv(0xff0000, -512, 0, 0));
        assertEquals(0xffff00, FixedMath.shiftHsv(0xff0000, 256, 0, 0));
        assertEquals(0xffffff, FixedMath.shiftHsv(0xff0000, 0, -300, 300));
        assertEquals(0x000000, FixedMath.shiftHsv(0x808080, 0, 0, -300));
        assertEquals(0x7f0000, FixedMath.shiftHsv(0xff0000, 0, 0, -128));
        // blend averages each byte, alpha included, rounding down: 0xff and 0x01 give 0x80, 0x80
        // and 0x00 give 0x40, 0x40 and 0x01 give 0x20.
        assertEquals(0x80402000, FixedMath.blend(0xff804000, 0x01000100));
        assertEquals(0x7f7f7f7f, FixedMath.blend(0xfefefefe, 0x00000000));
    }

    @Test
    public void encodePngDecodesToSamePixels() throws Exception {
        int[] argb = new int[5 * 3];
        for (int i = 0; i < argb.length; i++) {
            // Alpha steps by 17 per pixel, and i * 0x0a1b2c stays below 2^24 for i up to 14, so
            // the colour never carries into alpha.
            argb[i] = (i * 17) << 24 | i * 0x0a1b2c;
        }
        BufferedImage img = decode(FixedMath.encodePng(argb, 5, true));
        assertEquals(5, img.getWidth());
        assertEquals(3, img.getHeight());
        assertArrayEquals(argb, img.getRGB(0, 0, 5, 3, null, 0, 5));

        int[] big = new int[300 * 100];
        for (int i = 0; i < big.length; i++) {
            big[i] = 0xff000000 | i * 0x9e3779b1;
        }
        img = decode(FixedMath.encodePng(big, 300, false));
        assertArrayEquals(big, img.getRGB(0, 0, 300, 100, null, 0, 300));
    }

    @Test
    public void tintRecoloursPalette() throws Exception {
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {(byte) 0xff, 0x10},
                new byte[] {0, 0x20}, new byte[] {0, 0x30});
        BufferedImage src = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
        // Pixel 0 keeps the default index 0, which is red; pixel 1 points at index 1, which is
        // 0x102030.
        src.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(src, "png", out);
        byte[] png = out.toByteArray();

        // tint rewrites the palette inside the PNG bytes. decode then also checks that the palette
        // chunk's CRC matches the new bytes.
        FixedMath.tint(png, 512, 0, -55);
        BufferedImage img = decode(png);
        // Hue 512 turns red to green, and value -55 takes 255 down to 200, which is 0xc8.
        assertEquals(0xff00c800, img.getRGB(0, 0));
        assertEquals(0xff000000 | FixedMath.shiftHsv(0x102030, 512, 0, -55), img.getRGB(1, 0));
        assertNotEquals(0xff102030, img.getRGB(1, 0));
    }

    /** Decodes with ImageIO after checking every chunk's CRC-32. */
    private static BufferedImage decode(byte[] png) throws Exception {
        // Starts after the 8-byte PNG signature. Each chunk is length, type, data and CRC, and the
        // CRC covers the type and data, hence at + 4 and len + 4.
        for (int at = 8; at < png.length; ) {
            int len = int32(png, at);
            CRC32 crc = new CRC32();
            crc.update(png, at + 4, len + 4);
            assertEquals((int) crc.getValue(), int32(png, at + 8 + len));
            at += 12 + len;
        }
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    private static int int32(byte[] b, int at) {
        return b[at] << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
