/*
 * Loads bitmap fonts and draws text with them. readFont parses a resource into a sorted character
 * table, five-byte glyph records and per-glyph alpha bytes. The constructor then evens out digit
 * advances and turns each glyph into a tinted Image. Text is drawn either turned 90 degrees and
 * advancing down the y axis, or upright and advancing along x. Both paths first map the string to
 * glyph indices with a binary search over the sorted table, using a substitute glyph for missing
 * characters, and widths are the sum of each glyph's advance minus spacing. loadFonts fills the
 * static font and caption instances from resources 4 and 5, and they stay null until it succeeds.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer implements Drawable2 {

    /**
     * Subtracted from every glyph advance during layout, so the -1 that loadFonts passes widens
     * each step by one pixel; a non-negative value is also added once to the total width.
     */
    private int spacing;
    // five bytes per glyph: width, height, y offset, x offset, advance
    private byte[] glyphData;
    /**
     * Must be sorted ascending, because every lookup is a binary search over it; index i pairs
     * with record i in glyphData and image i in glyphImages.
     */
    private char[] chars;
    /**
     * Chosen once in the constructor and returned by every lookup that misses.
     */
    private final int unknownGlyphIndex;
    public final int ascent;
    /**
     * Added to x by the rotated drawing methods and to y by the upright ones; loadFonts passes -4
     * and -3.
     */
    private final int baseline;
    /**
     * An entry stays null for a glyph with zero width or height; the draw loops then skip the
     * image but still advance past it.
     */
    private Image[] glyphImages;
    /**
     * Width of "0" as stringWidth measures it: with spacing -1 and a shared digit advance of 6 it
     * is 7.
     */
    public int zeroWidth;
    public static FontRenderer headerFont;
    public static FontRenderer bodyFont;
    public static FontRenderer caption;
    public static FontRenderer smallFont;
    public static FontRenderer mediumFont;
    public static FontRenderer largeFont;
    public static FontRenderer highlightFont;
    public static FontRenderer numberFont;
    /**
     * font and caption are the two instances that loadFonts assigns.
     */
    public static FontRenderer font;

    /**
     * Marks resources 4 and 5 with flag 1 and calls release before reading either, then parses
     * each one into a font and clears its cache entry. An exception leaves that field unchanged,
     * and clearCache runs either way.
     */
    public static void loadFonts() {
        DataInputStream din;
        try {
            ResourceLoader.setFlag(4, 1);
            ResourceLoader.setFlag(5, 1);
            ResourceLoader.release();
        } catch (Exception e) {
        }

        try {
            din = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(4)));
            // Ascent 9, spacing -1, baseline -4, white tint.
            font = readFont(9, din, -1, false, -4, 0xffffff);
            din.reset();
            din.close();
        } catch (Exception e) {
        }
        ResourceLoader.clearCache(4, 3);

        try {
            din = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(5)));
            // Ascent 7, spacing -1, baseline -3, and tint 0xff6667 combined with each glyph's
            // alpha.
            caption = readFont(7, din, -1, false, -3, 0xff6667);
            din.close();
            ResourceLoader.release();
        } catch (Exception e) {
        }
        ResourceLoader.clearCache(5, 3);
    }

    /**
     * Requires at least two characters, because glyph 0's advance is derived from glyph 1's record
     * and the fallback for a missing '?' is index 1.
     */
    private FontRenderer(int ascent, char[] chars, byte[] glyphData, int[] offsets, byte[] pixelData, int spacing, boolean unused, int baselineOffset, int tintColor) {
        this.chars = chars;
        this.glyphData = glyphData;
        this.spacing = spacing;
        this.ascent = ascent;
        baseline = baselineOffset;
        // Runs before zeroWidth is measured at the end, so zeroWidth sees the equalised digit
        // advance.
        adjustMetrics();
        // Sets glyph 0's advance to glyph 1's advance minus a third of it: 9 gives 9 - 3 = 6, and
        // 10 gives 10 - 3 = 7.
        glyphData[4] = (byte) (glyphData[9] - glyphData[9] / 3);
        glyphImages = new Image[chars.length];
        int glyph = chars.length;
        while (--glyph >= 0) {
            int rec = glyph * 5;
            byte width = glyphData[rec++];
            int height = glyphData[rec];
            if (width != 0 && height != 0) {
                int dataStart = offsets[glyph];
                // Adds one extra column and one extra row; the padding row is never written, so it
                // stays 0, a fully transparent pixel.
                int[] pixels = new int[(width + 1) * (height + 1)];
                int texel = 0;
                int pixelIndex = 0;
                while (height-- > 0) {
                    for (int col = width; col-- > 0; ++pixelIndex) {
                        // alpha from the font data, colour from the tint
                        pixels[pixelIndex] = pixelData[dataStart + texel++] << 24 | tintColor;
                    }

                    ++pixelIndex; // padding column
                }

                // The width passed is width + 1, matching the padded row stride used above.
                byte[] png = FixedMath.encodePng(pixels, width + 1, true);
                glyphImages[glyph] = Image.createImage(png, 0, png.length);
            }
        }

        // binary search for '?', used in place of characters the font lacks
        int low = 0;
        int high;
        int mid = (high = this.chars.length - 1) / 2;
        if (this.chars[high] == '?') {
            mid = high;
        } else if (this.chars[0] != '?') {
            // After both ends are checked, the loop narrows low..high until chars[mid] equals '?'
            // or no interior is left. For the table " ,0?A", high is 4 and mid 2; '0' is below
            // '?', so low becomes 2 and mid 3, which is '?'.
            while (high - low > 1) {
                if (this.chars[mid] > '?') {
                    high = mid;
                } else {
                    if (this.chars[mid] >= '?') {
                        break;
                    }
                    low = mid;
                }
                mid = (high + low) / 2;
            }

            if (this.chars[mid] != '?') {
                // When the table has no '?', glyph 1 stands in for unknown characters.
                mid = 1;
            }
        } else {
            mid = 0;
        }

        unknownGlyphIndex = mid;
        // With spacing -1 this is the digit advance plus 1.
        zeroWidth = stringWidth("0");
    }

    // gives the digits '0'..'9' and '-' the widest digit advance, centred
    private void adjustMetrics() {
        // Scans from the end for '0' and stops at -1 if it is absent, in which case the digits are
        // left alone.
        int zeroIndex = this.chars.length;

        while (zeroIndex-- > 0 && this.chars[zeroIndex] != '0') {
        }

        byte maxAdvance = 0;
        if (zeroIndex >= 0) {
            // Treats the ten entries starting at zeroIndex as '0' through '9', which holds for a
            // sorted table that contains all ten digits.
            int i = zeroIndex + 10;
            while (--i >= zeroIndex) {
                if (maxAdvance < this.glyphData[i * 5 + 4]) {
                    maxAdvance = this.glyphData[i * 5 + 4];
                }
            }

            int j = zeroIndex + 10;
            while (--j >= zeroIndex) {
                // Centres each digit within the common advance: a 4-wide digit in an advance of 7
                // gets x offset (7 - 4) / 2 = 1.
                this.glyphData[j * 5 + 3] = (byte) ((maxAdvance - this.glyphData[j * 5]) / 2);
                this.glyphData[j * 5 + 4] = (byte) maxAdvance;
            }
        }

        // '-' gets the same advance and centring, so signed numbers line up with the digits.
        int dashIndex = this.chars.length;
        while (dashIndex-- > 0) {
            if (this.chars[dashIndex] == '-') {
                this.glyphData[dashIndex * 5 + 3] = (byte) ((maxAdvance - this.glyphData[dashIndex * 5]) / 2);
                this.glyphData[dashIndex * 5 + 4] = (byte) maxAdvance;
                break;
            }
        }

    }

    // parses a font resource: char table, glyph records, glyph alpha data
    static FontRenderer readFont(int ascent, DataInputStream din, int spacing, boolean unused, int baselineOffset, int tintColor) throws IOException {
        short charCount;
        // The resource starts with a big-endian short count followed by that many two-byte chars.
        char[] chars = new char[charCount = din.readShort()];
        for (int i = 0; i < charCount; ++i) {
            chars[i] = din.readChar();
        }

        // Next come five bytes per glyph, in the order described on glyphData.
        byte[] glyphData = new byte[charCount * 5];
        din.readFully(glyphData);
        int pixelOffset = 0;
        int[] glyphOffsets = new int[charCount];
        for (int ch = 0; ch < charCount; ++ch) {
            int rec = ch * 5;
            glyphOffsets[ch] = pixelOffset;
            byte width;
            // Each glyph owns width * height alpha bytes, laid out row by row, and glyphOffsets
            // records where they start.
            pixelOffset += (width = glyphData[rec++]) * glyphData[rec++];
            ++rec;
            byte xOffset = glyphData[rec];
            ++rec;
            // Turns the stored trailing gap into a full advance: x offset 1, width 5 and a stored
            // 2 give 8.
            glyphData[rec] += width + xOffset;
        }

        byte[] pixelData = new byte[pixelOffset];
        // The alpha bytes for all glyphs follow, in glyph order.
        din.read(pixelData);
        return new FontRenderer(ascent, chars, glyphData, glyphOffsets, pixelData, spacing, false, baselineOffset, tintColor);
    }

    public final void drawString(String str, int x, int y, Graphics g) {
        if (str == null || str.length() <= 0) return;
        int[] indices = charIndices(str);
        // Rotated text advances along y from the given y, and baseline shifts it along x.
        drawGlyphs(g, indices, x + baseline, y);
    }

    public final void drawStringAligned(String str, int x, int y, Graphics g, int align) {
        if (str == null || str.length() <= 0) return;
        int[] indices = charIndices(str);
        // Bit 1 centres the text on y by moving back half the total width held in indices[0].
        if ((align & 1) > 0) {
            drawGlyphs(g, indices, x + baseline, y - indices[0] / 2);
        } else {
            drawGlyphs(g, indices, x + baseline, y);
        }
    }

    // draws the glyphs rotated, advancing along y
    private void drawGlyphs(Graphics g, int[] indices, int x, int y) {
        // Element 0 of indices is the total width, so the glyph indices start at element 1.
        int count = indices.length - 1;
        for (int i = 0; i < count; i++) {
            int idx = indices[i + 1];
            // Computes idx * 5, the offset of the glyph's record.
            int off = (idx << 2) + idx;
            if (glyphImages[idx] != null) {
                // Image height minus the gap between ascent and the glyph's y offset: image height
                // 7, ascent 9 and y offset 2 give 0, which places the turned glyph at x.
                int realAscent = glyphImages[idx].getHeight() - (ascent - glyphData[off + 2]);
                // Transform 5 is Sprite.TRANS_ROT90 and anchor 0 means top-left, so each glyph is
                // turned a quarter turn and its x offset is applied along y.
                g.drawRegion(glyphImages[idx], 0, 0, glyphImages[idx].getWidth(),
                        glyphImages[idx].getHeight(), 5, x - realAscent,
                        y + glyphData[off + 3], 0);
            }
            // This is the same step that charIndices sums, so a centred string ends where its
            // measured width predicts.
            y += glyphData[off + 4] - spacing;
        }
    }

    public final void drawStringUpright(String str, int x, int y, Graphics g) {
        // Anchor 20 is Graphics.TOP | LEFT, so bit 1 (HCENTER) is clear and the text starts at x.
        drawStringUprightAnchored(str, x, y, g, 20);
    }

    public final void drawStringUprightAnchored(String str, int x, int y, Graphics g, int anchor) {
        if (str == null || str.length() <= 0) return;
        int[] indices = charIndices(str);
        // Bit 1 is Graphics.HCENTER: the start moves left by half the total width.
        if ((anchor & 1) > 0) {
            drawGlyphsUpright(g, indices, x - indices[0] / 2, y + baseline);
        } else {
            drawGlyphsUpright(g, indices, x, y + baseline);
        }
    }

    private void drawGlyphsUpright(Graphics g, int[] indices, int x, int y) {
        int count = indices.length - 1;
        for (int i = 0; i < count; i++) {
            int idx = indices[i + 1];
            int off = (idx << 2) + idx;
            if (glyphImages[idx] != null) {
                g.drawImage(glyphImages[idx], x + glyphData[off + 3],
                        y + glyphData[off + 2], 20);
            }
            // With spacing -1, each glyph moves x by its advance plus one pixel.
            x += glyphData[off + 4] - spacing;
        }
    }

    // element 0 holds the total width, the rest the glyph index of each character
    private int[] charIndices(String str) {
        // Returns null for an empty string; the public draw methods reject those first, so only
        // non-empty strings reach the lookup.
        int len;
        if ((len = str.length()) == 0) {
            return null;
        } else {
            int[] indices = new int[len + 1];
            int totalWidth = 0;

            for (int pos = 0; pos < len; ++pos) {
                char ch = str.charAt(pos);
                int low = 0;
                int high;
                // Same lookup as the '?' search in the constructor, but a miss falls back to
                // unknownGlyphIndex.
                int mid = (high = chars.length - 1) / 2;
                if (chars[high] == ch) {
                    mid = high;
                } else if (chars[0] != ch) {
                    while (high - low > 1) {
                        if (chars[mid] > ch) {
                            high = mid;
                        } else {
                            if (chars[mid] >= ch) {
                                break;
                            }
                            low = mid;
                        }
                        mid = (high + low) / 2;
                    }

                    if (chars[mid] != ch) {
                        mid = unknownGlyphIndex;
                    }
                } else {
                    mid = 0;
                }

                indices[pos + 1] = mid;
                totalWidth += glyphData[mid * 5 + 4] - spacing;
            }

            // With spacing -1, advances 6 and 7 give (6 + 1) + (7 + 1) = 15 and nothing is added;
            // with spacing 2 the same glyphs give 4 + 5 + 2 = 11.
            indices[0] = totalWidth + (spacing < 0 ? 0 : spacing);
            return indices;
        }
    }

    /**
     * Repeats the lookup and width sum of charIndices without allocating an index array; null
     * gives 0, and an empty string gives max(spacing, 0).
     */
    public final int stringWidth(String str) {
        if (str == null) {
            return 0;
        } else {
            int len = str.length();
            int width = 0;
            if (str == null) {
                width = 0;
            } else {
                int total = 0;

                for (int pos = 0; pos < len; ++pos) {
                    char ch = str.charAt(pos);
                    int low = 0;
                    int high;
                    int mid = (high = chars.length - 1) / 2;
                    if (chars[high] == ch) {
                        mid = high;
                    } else if (chars[0] != ch) {
                        while (high - low > 1) {
                            if (chars[mid] > ch) {
                                high = mid;
                            } else {
                                if (chars[mid] >= ch) {
                                    break;
                                }
                                low = mid;
                            }
                            mid = (high + low) / 2;
                        }

                        if (chars[mid] != ch) {
                            mid = unknownGlyphIndex;
                        }
                    } else {
                        mid = 0;
                    }

                    total += glyphData[mid * 5 + 4] - spacing;
                }

                width = total + (spacing < 0 ? 0 : spacing);
            }

            return width;
        }
    }
}
