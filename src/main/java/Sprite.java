/*
 * Draws scaled sprites in software for a turned view, where logical x is clipped to 0..399 and
 * logical y becomes device x as 240 minus y. The constructors register textures by resource id in
 * a shared static list. loadTextures must run after the sprites are built, to decode those
 * resources into ARGB pixel arrays; until then a sprite takes the solid fillColor path. drawSprite
 * scales one rectangle about a bottom-centre anchor, while drawSpanSprite stretches a sprite
 * column by column between two anchors with different scales. Both compose into the shared
 * Buffers.pixelBuffer, with logical columns as buffer rows, then blit it with drawRGB, and they
 * draw nothing when the visible area exceeds that buffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite implements Drawable2 {

    public int segmentPos;
    /**
     * Position in textures, or -1 for a sprite with no texture, which draws as a fillColor block.
     */
    private int textureIndex;
    private int dx;
    private int dy;
    private int width;
    private int height;
    public final int drawMode;
    /**
     * ARGB value written for untextured pixels; drawRGB runs with alpha processing on, so the
     * default 0 draws nothing visible.
     */
    private int fillColor;
    // each entry: {{width, height, resource id}, pixels}
    private static Vector textures = new Vector();

    /**
     * Works in two passes. The first flags every registered resource and calls release; the second
     * decodes each image, stores its size and ARGB pixels in the entry, and clears its cache.
     * Entries are walked from last to first, so an exception stops loading and leaves the
     * lower-indexed entries without pixels.
     */
    public static void loadTextures() {
        try {
            ResourceLoader.release();
            int texCount = textures.size();
            while (texCount-- > 0) {
                int[][] entry = (int[][]) textures.elementAt(texCount);
                ResourceLoader.setFlag(entry[0][2], 1);
            }
            ResourceLoader.release();
            int loadCount = textures.size();
            while (loadCount-- > 0) {
                int[][] entry = (int[][]) textures.elementAt(loadCount);
                Image img = Image.createImage(ResourceLoader.getBytes(entry[0][2]), 0,
                        ResourceLoader.getBytes(entry[0][2]).length);
                // Width and height overwrite the zero placeholders set in findOrAddTexture.
                int w = entry[0][0] = img.getWidth();
                int h = entry[0][1] = img.getHeight();
                entry[1] = new int[w * h];
                img.getRGB(entry[1], 0, w, 0, 0, w, h);
                ResourceLoader.clearCache(entry[0][2], 3);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A linear search by resource id registers each resource once, so sprites that share it share
     * one entry. A new entry has size 0 and no pixel array until loadTextures runs.
     */
    private static int findOrAddTexture(int resourceId) {
        int i = textures.size();
        while (i-- > 0) {
            if (((int[][]) textures.elementAt(i))[0][2] == resourceId) {
                return i;
            }
        }

        int[][] entry = new int[2][];
        entry[0] = new int[]{0, 0, resourceId};
        textures.addElement(entry);
        return textures.size() - 1;
    }

    public static void clearTextures() {
        // Indices held by existing sprites no longer match after this, and the next registration
        // starts again at index 0.
        textures.removeAllElements();
    }

    /**
     * Registers the resource through findOrAddTexture; fillColor is 0, so this sprite draws
     * nothing visible until its texture loads.
     */
    public Sprite(int segmentPos, int resourceId, int dx, int dy, int width, int height, int drawMode) {
        this.segmentPos = segmentPos;
        textureIndex = findOrAddTexture(resourceId);
        this.dx = dx;
        this.dy = dy;
        this.width = width;
        this.height = height;
        this.drawMode = drawMode;
        fillColor = 0;
    }

    /**
     * Takes an index into textures directly; -1 selects the solid fillColor path.
     */
    public Sprite(int segmentPos, int textureIndex, int dx, int dy, int width, int height, int drawMode, int fillColor) {
        this.segmentPos = segmentPos;
        this.textureIndex = textureIndex;
        this.dx = dx;
        this.dy = dy;
        this.width = width;
        this.height = height;
        this.drawMode = drawMode;
        this.fillColor = fillColor;
    }

    // scale is 10-bit fixed point; the screen is rotated, so buffer rows run along y
    public final void drawSprite(Graphics g, int scale, int x0, int y0, int clip) {
        // Every entry of the visible rectangle is written on both paths, so stale contents from
        // earlier draws never show through.
        int[] buf = Buffers.pixelBuffer;
        // Offsets scale with the sprite: scale 512, half size, turns a dx of 20 into 10.
        int x = x0 + (scale * dx >> 10);
        int y = y0 + (scale * dy >> 10);
        boolean hasTexture;
        int[][] entry = (hasTexture = this.textureIndex != -1) ? (int[][]) textures.elementAt(this.textureIndex) : null;
        int texW = hasTexture ? entry[0][0] : 0;
        int texH = hasTexture ? entry[0][1] : 0;
        int[] texPixels = hasTexture ? entry[1] : null;
        // Width 40 at scale 512 gives 20, so the sprite spans x - 10 to x + 10 and rises
        // heightScaled above y, its bottom edge.
        int widthScaled = (this.width * scale) >> 10;
        int heightScaled = (this.height * scale) >> 10;
        int left = x - widthScaled / 2;
        int right = x + widthScaled / 2;
        int top = y - heightScaled;
        // Skips sprites wholly outside x 0..399 or y 0..clip, and any that scale to zero size,
        // which also keeps the texture step divisions below from dividing by zero.
        if (y < 0 || top > clip || left > 399 || right < 0 || heightScaled == 0 || widthScaled == 0) {
            return;
        }
        int clipLeft = 0;
        if (left < 0) {
            clipLeft = -left;
        }
        int visibleWidth = widthScaled - clipLeft;
        // Trims the right side at 399; the check at 449 trims the bottom at clip.
        if (right > 399) {
            visibleWidth -= (right - 399);
        }
        int clipTop = 0;
        if (top < 0) {
            clipTop = -top;
        }
        int visibleHeight = heightScaled - clipTop;
        if (y > clip) {
            visibleHeight -= (y - clip);
        }
        // The shared buffer is never grown, so a sprite whose visible part does not fit is not
        // drawn at all.
        if (visibleWidth * visibleHeight > buf.length) {
            return;
        }
        // Buffer rows are logical columns, each visibleHeight long; logical row r of the sprite
        // lands at index visibleHeight - 1 - r, so the top row fills the far end of every buffer
        // row.
        int rowStart = visibleHeight - 1;
        if (texPixels == null) {
            int rows = visibleHeight;
            while (rows-- > 0) {
                int pos = rowStart;
                for (int col = 0; col < visibleWidth; col++) {
                    if (pos >= 0 && pos < buf.length) {
                        buf[pos] = this.fillColor;
                    }
                    // Stepping by visibleHeight moves to the same logical row in the next column.
                    pos += visibleHeight;
                }
                rowStart--;
            }
        } else {
            // Texels per screen pixel in 10-bit fixed point: a 32-texel-wide texture drawn 64 wide
            // gives 512, half a texel per pixel. Clipped edges start the walk clipLeft and clipTop
            // steps in.
            int stepX = (texW << 10) / widthScaled;
            int stepY = (texH << 10) / heightScaled;
            int texY = clipTop * stepY;
            int texXStart = clipLeft * stepX;
            int rows = visibleHeight;
            while (rows-- > 0) {
                // Masking texY to whole texels leaves the row times 1024, so the product is row *
                // texW in the same fixed point as texXStart.
                int texPos = (texY & ~0x3ff) * texW + texXStart;
                texY += stepY;
                int pos = rowStart;
                for (int col = 0; col < visibleWidth; col++) {
                    if (pos >= 0 && pos < buf.length) {
                        int pixel;
                        // A negative ARGB value has the top alpha bit set; such pixels are copied
                        // and all others become 0, so texture pixels are either fully opaque or
                        // fully transparent.
                        if ((pixel = texPixels[texPos >> 10]) < 0) {
                            buf[pos] = pixel;
                        } else {
                            buf[pos] = 0;
                        }
                    }
                    pos += visibleHeight;
                    texPos += stepX;
                }
                rowStart--;
            }
        }
        // The scanlength is visibleHeight. Device x is 240 minus the lower visible edge (y or
        // clip), and device y is the clipped left edge. The block is visibleHeight wide and
        // visibleWidth tall.
        g.drawRGB(buf, 0, visibleHeight, 240 - (y > clip ? clip : y), x - widthScaled / 2 + clipLeft, visibleHeight, visibleWidth, true);
    }

    // draws the sprite stretched column by column between two scaled positions
    public final void drawSpanSprite(Graphics g, int aScale, int x1, int y1, int bScale, int x2, int y2, int clip) {
        int[] buf = Buffers.pixelBuffer;
        // End a uses aScale and end b uses bScale. The bottom edge runs from (ax, ay) to (bx, by)
        // and the top edge from ay - ah to by - bh, so the shape is a quadrilateral rather than a
        // rectangle.
        int ax = x1 + (aScale * this.dx >> 10);
        int ay = y1 + (aScale * this.dy >> 10);
        int aw = (this.width * aScale) >> 10;
        int ah = (this.height * aScale) >> 10;
        int bx = x2 + (bScale * this.dx >> 10);
        int by = y2 + (bScale * this.dy >> 10);
        int bh = (this.height * bScale) >> 10;
        // Culls only when both ends lie beyond the same edge; aw is used only in the zero-size
        // check.
        if (ax < 0 && bx < 0) {
            return;
        }
        if (ax > 399 && bx > 399) {
            return;
        }
        if (ay < 0 && by < 0) {
            return;
        }
        if (ay - ah > clip && by - bh > clip) {
            return;
        }
        if (ah == 0 || aw == 0) {
            return;
        }
        boolean hasTexture;
        int[][] entry = (hasTexture = this.textureIndex != -1) ? (int[][]) textures.elementAt(this.textureIndex) : null;
        int texW = hasTexture ? entry[0][0] : 0;
        int texH = hasTexture ? entry[0][1] : 0;
        int[] texPixels = hasTexture ? entry[1] : null;
        // top is the higher of the two top edges, and height is the distance from it down to the
        // lower bottom, so the buffer block is the bounding box of both ends.
        int top = by - bh;
        if (ay - ah < top) {
            top = ay - ah;
        }
        int height = ay > by ? ay : by;
        height -= top;
        if (height == 0) {
            return;
        }
        int span;
        int startX;
        int bottomDelta;
        int topDelta;
        int drawX;
        int baseY;
        // Columns are composed from the end with the smaller x; bottomDelta and topDelta are how
        // far the bottom and top edges move from that end to the other.
        if (ax > bx) {
            span = ax - bx;
            startX = bx;
            bottomDelta = ay - by;
            topDelta = ay - ah - (by - bh);
            drawX = bx;
            // baseY is one end's bottom, picked by the sign of topDelta, and it fixes the device x
            // where the block is blitted.
            baseY = topDelta < 0 ? ay : by;
        } else {
            span = bx - ax;
            startX = ax;
            bottomDelta = by - ay;
            topDelta = by - bh - (ay - ah);
            drawX = ax;
            baseY = topDelta < 0 ? by : ay;
        }
        // Ends at the same x leave no columns, and this check also guards the slope divisions.
        if (span == 0) {
            return;
        }
        if (span * height > buf.length) {
            return;
        }
        // Change per column in 10-bit fixed point: a bottom that drops 20 over a 40-column span
        // gives 512, half a pixel per column.
        int bottomSlope = (bottomDelta << 10) / span;
        int topSlope = (topDelta << 10) / span;
        if (ax > bx) {
            if (texPixels == null) {
                // Starts at end b and stops at logical x 400.
                for (int col = 0; col < span && startX + col < 400; col++) {
                    int bottom = by + (col * bottomSlope >> 10);
                    int length = bottom - (by - bh + (col * topSlope >> 10));
                    // Each column owns height buffer entries starting at col * height; the slope
                    // term offsets where the painted run starts within them.
                    int pos = col * height + ((span - 1 - col) * bottomSlope >> 10);
                    int skip = 0;
                    // 240 - (240 - bottom) equals bottom, so a column longer than bottom paints
                    // only length - skip entries: length 30 with bottom 25 gives skip 5 and paints
                    // 25.
                    if (length > 240 - (240 - bottom)) {
                        skip = length - (240 - (240 - bottom));
                    }
                    // Clears the column before filling.
                    for (int i = (col + 1) * height; i-- > col * height;) {
                        buf[i] = 0;
                    }
                    for (int i = length - 1; i >= skip; i--) {
                        if (pos >= 0) {
                            buf[pos] = fillColor;
                        }
                        pos++;
                    }
                }
            } else {
                for (int col = 0; col < span && startX + col < 400; col++) {
                    int bottom = by + (col * bottomSlope >> 10) - top;
                    int length = bottom - (by - bh + (col * topSlope >> 10) - top);
                    // The texture column is proportional to the column: column 10 of a 40-column
                    // span on a 16-texel texture samples texel column 4, and texel column 0 sits
                    // at end b.
                    int texX = col * texW / span;
                    // A zero-length column draws nothing and needs no step.
                    int stepY = length == 0 ? 0 : (texH << 10) / length;
                    int pos = col * height + ((span - 1 - col) * bottomSlope >> 10);
                    int skip = 0;
                    if (length > 240 - (240 - bottom)) {
                        skip = length - (240 - (240 - bottom));
                    }
                    for (int i = (col + 1) * height; i-- > col * height;) {
                        buf[i] = 0;
                    }
                    for (int i = length - 1; i >= skip; i--) {
                        // Reads texture row i * texH / length in fixed point: length 32 and texH
                        // 16 give a stepY of 512, so i = 31 reads row 15. Only pixels with the top
                        // alpha bit set are copied, so the others stay cleared.
                        int pixel = texPixels[texX + (i * stepY >> 10) * texW];
                        if (pos >= 0 && pixel < 0) {
                            buf[pos] = pixel;
                        }
                        pos++;
                    }
                }
            }
        } else if (texPixels == null) {
            for (int col = 0; col < span; col++) {
                // Columns left of x 0 are skipped.
                if (startX + col >= 0) {
                    int bottom = ay + (col * bottomSlope >> 10) - top;
                    int length = bottom - (ay - ah + (col * topSlope >> 10) - top);
                    int skip = 0;
                    if (length > 240 - (240 - bottom)) {
                        skip = length - (240 - (240 - bottom));
                    }
                    // Here the columns start at end a, and the start offset moves back by the
                    // bottom slope per column.
                    int pos = col * height - (col * bottomSlope >> 10);
                    for (int i = (col + 1) * height; i-- > col * height;) {
                        buf[i] = 0;
                    }
                    for (int i = length - 1; i >= skip; i--) {
                        if (pos >= 0) {
                            buf[pos] = fillColor;
                        }
                        pos++;
                    }
                }
            }
        } else {
            for (int col = 0; col < span; col++) {
                if (startX + col >= 0) {
                    int bottom = ay + (col * bottomSlope >> 10) - top;
                    int length = bottom - (ay - ah + (col * topSlope >> 10) - top);
                    // Mirrors the sampling relative to the column index, so texel column 0 again
                    // lies at end b: column 0 of a 40-column span on 16 texels reads texel column
                    // 15.
                    int texX = (span - col - 1) * texW / span;
                    int stepY = length == 0 ? 0 : (texH << 10) / length;
                    int skip = 0;
                    if (length > 240 - (240 - bottom)) {
                        skip = length - (240 - (240 - bottom));
                    }
                    int pos = col * height - (col * bottomSlope >> 10);
                    for (int i = (col + 1) * height; i-- > col * height;) {
                        buf[i] = 0;
                    }
                    for (int i = length - 1; i >= skip; i--) {
                        int pixel = texPixels[texX + (i * stepY >> 10) * texW];
                        if (pos >= 0 && pixel < 0) {
                            buf[pos] = pixel;
                        }
                        pos++;
                    }
                }
            }
        }
        // Blits the span-by-height block with scanlength height, at device x 240 - baseY and
        // device y drawX, the smaller x of the two ends.
        g.drawRGB(buf, 0, height, 240 - baseY, drawX, height, span, true);
    }
}
