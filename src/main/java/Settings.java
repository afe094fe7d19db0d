/*
 * Holds the movement, bounds and timing state shared by game objects, plus a static sprite store
 * that they all draw from. loadAllImages must run before any draw method: it queues every asset it
 * needs, processes the queue once, reads hotspot offsets from data assets, and builds scaled and
 * mirrored copies through scaleImage and mirrorImage. Both of those helpers use
 * MenuScreen.pixelBuffer as scratch space. Each draw method wraps the frame number into its table
 * and subtracts the stored offset, so the hotspot lands on (x, y). Subclasses call setParams with
 * a stats array, often one from loadStats, to derive their gear and speed tables, and
 * they call updateBounds each step to keep the current and previous extents.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply onCollide, bump and paint; the instance fields are read and written
 * by both this class and its subclasses.
 */
public abstract class Settings implements Scene {
    /**
     * Position along the track; updateBounds derives the left and right bounds as position minus and plus
     * 128.
     */
    public int position;
    public int speed;
    public int force;
    /**
     * Lateral position; updateBounds derives topEdge and bottomEdge from it.
     */
    public int lateralPos;
    protected int sideSpeed;
    protected int bumpSpeed;
    private int rightBound;
    private int leftBound;
    public int topEdge;
    public int bottomEdge;
    /**
     * The four prev fields hold the values that the latest updateBounds call replaced, so a caller
     * can compare one step's extents with the step before.
     */
    public int prevRightBound;
    public int prevLeftBound;
    public int prevTopEdge;
    public int prevBottomEdge;
    protected int steerAngle;
    protected int steerStep;
    protected int driftDir;
    protected int pedal;
    protected int steerMode;
    protected int driftRequest;
    protected int segmentIndex;
    protected int segmentEnd;
    protected int heightBase;
    protected int lastGround;
    protected int altitude;
    protected int verticalSpeed;
    protected boolean launchBoost = false;
    public int maxSpeed;
    public int driftDrag;
    protected int gear;
    protected int accel;
    protected int brakeForce;
    protected int lastIndex;
    protected int state;
    protected int boostLeft;
    protected int boostDelay;
    protected int boostLevel;
    protected int boostPending;
    protected int boostCharge;
    /**
     * Set to the very array given to setParams, with no copy made, so later changes to that array
     * show here.
     */
    protected int[] params;
    protected int[] speedTable;
    protected int[] gearTopSpeeds;
    protected int[] gearForces;
    protected boolean drifting;
    protected int tilt = 0;
    /**
     * Speed fractions in units of 1024, which setParams applies to maxSpeed; 1024 keeps the full maxSpeed
     * and 896 keeps seven eighths of it.
     */
    private static int[] speedScales = {1024, 896, 640, 384, 1, 0};

    public static final int[][] carData;
    public static final int[][] altCarData;
    public static int[][][][] wheelFrameTables;
    public static int[][][] spokeFrameTables;

    private static int[][] flameOffsets;
    private static Image[][] flameImages;
    private static Image[][] scaledImages;
    private static int[][][] scaledOffsets;
    private static Image[][] secondImages;
    private static int[][][] secondOffsets;
    private static Image[] effectImages;
    private static int[] effectOffsets;
    private static Image[] flashImages;
    private static int[] flashOffsets;

    /**
     * Maps a value to one of three bands with no gaps: below 3 gives 3, above 8 gives 1, and 3
     * through 8 gives 2. For example, 5 returns 2 and 9 returns 1.
     */
    public static int levelBand(int value) {
      if (value < 3) return 3;
      if (value > 8) return 1;
      return 2;
    }

    static {
        // Frame data arrays, 18 entries each
        carData = new int[][]{
            {187, 458989, 0, 0, 131278, 389, 309, 7},
            {188, 458997, 0, 0, 131278, 390, 310, 2},
            {189, 459005, 1, 1, 131278, 388, 311, 3},
            {193, 458989, 0, 0, 131278, 389, 309, 4},
            {194, 458997, 0, 0, 131278, 390, 310, 5},
            {195, 459005, 1, 1, 131278, 388, 311, 6},
            {193, 459013, 0, 0, 131278, 391, 312, 10},
            {194, 459021, 0, 0, 131278, 393, 314, 1},
            {195, 459029, 1, 2, 131278, 392, 313, 9},
            {199, 458989, 0, 0, 131278, 389, 309, 8},
            {200, 458997, 0, 0, 131278, 390, 310, 9},
            {201, 459005, 1, 1, 131278, 388, 311, 7},
            {199, 459013, 0, 0, 131278, 391, 312, 1},
            {200, 459021, 0, 0, 131278, 393, 314, 2},
            {201, 459029, 1, 2, 131278, 392, 313, 3},
            {200, 459037, 0, 0, 131278, 394, 315, 4},
            {199, 459045, 0, 0, 131278, 395, 316, 5},
            {201, 459053, 1, 1, 131278, 396, 317, 6}
        };

        // Has the same 18-row, 8-column layout as carData and differs mainly in the first
        // column of each row.
        altCarData = new int[][]{
            {190, 458989, 0, 0, 131278, 389, 309, 7},
            {191, 458997, 0, 0, 131278, 390, 310, 2},
            {192, 459005, 1, 1, 131278, 388, 311, 3},
            {196, 458989, 0, 0, 131278, 389, 309, 4},
            {197, 458997, 0, 0, 131278, 390, 310, 5},
            {198, 459005, 1, 1, 131278, 388, 311, 6},
            {196, 459013, 0, 0, 131278, 391, 312, 10},
            {197, 459021, 0, 0, 131278, 393, 314, 1},
            {198, 459029, 1, 2, 131278, 392, 313, 9},
            {202, 458989, 0, 0, 131278, 389, 309, 8},
            {203, 458997, 0, 0, 131278, 390, 310, 0},
            {204, 459005, 1, 1, 131278, 388, 311, 7},
            {202, 459013, 0, 0, 131278, 391, 312, 1},
            {203, 459021, 0, 0, 131278, 393, 314, 2},
            {204, 459029, 1, 2, 131278, 392, 313, 3},
            {203, 459037, 0, 0, 131278, 394, 315, 4},
            {202, 459045, 0, 0, 131278, 395, 316, 5},
            {204, 459053, 1, 1, 131278, 396, 317, 6}
        };

        // Each set is a list of groups of frame numbers; the two sets below differ only in their
        // first group, where secondSet uses 12 to 21 in place of 0 to 9.
        int[][][] firstSet = new int[][][]{
            {{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}},
            {{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}},
            {{10}, {11}},
            {new int[0]},
            {new int[0]},
            {new int[0]}
        };
        int[][][] secondSet = new int[][][]{
            {{12, 13}, {14}, {15, 16, 17}, {18}, {19, 20, 21}},
            {{0, 1}, {2}, {3, 4, 5}, {6}, {7, 8, 9}},
            {{10}, {11}},
            {new int[0]},
            {new int[0]},
            {new int[0]}
        };
        // Indexed first by set (0 or 1), then by group, then by position within the group.
        wheelFrameTables = new int[][][][]{ firstSet, secondSet };

        // Three rows, each with six slots; only the first two slots of each row hold indices, and
        // the rest are empty arrays.
        spokeFrameTables = new int[][][]{
            {{0, 1, 2}, {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]},
            {{3, 4, 5}, {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]},
            {{3, 4, 5}, {3, 4, 5}, new int[0], new int[0], new int[0], new int[0]}
        };
    }

    /**
     * Each previous value is saved before its current value is overwritten; swapping any pair
     * would make prev equal to the new value. The half-height is 192 when drifting is set and 149
     * otherwise, while the half-width is always 128.
     */
    protected void updateBounds() {
        prevTopEdge = topEdge;
        topEdge = lateralPos - (drifting ? 192 : 149);
        prevBottomEdge = bottomEdge;
        bottomEdge = lateralPos + (drifting ? 192 : 149);
        prevRightBound = rightBound;
        rightBound = position + 128;
        prevLeftBound = leftBound;
        leftBound = position - 128;
    }

    public abstract void onCollide(boolean onLeft, boolean behind);

    public abstract void bump(boolean onLeft, boolean behind);

    public abstract void paint(Graphics graphics, int offsetX, int offsetY);

    /**
     * Clears the asset queue, requests asset id, processes it, reads eight big-endian ints from
     * its bytes and then releases the asset. Any exception, including a missing asset or fewer
     * than 32 bytes, returns null instead of an array, so callers must check for null.
     */
    public static int[] loadStats(int id) {
        try {
            int[] stats = new int[8];
            Assets.processPending();
            Assets.request(id, 1);
            Assets.processPending();
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(id)));
            for (int index = 0; index < 8; index++) {
                stats[index] = stream.readInt();
            }
            stream.close();
            Assets.release(id, 3);
            return stats;
        } catch (Exception exception) {
            return null;
        }
  }

    /**
     * Derives per-object tables from a stats array. values[0] is halved into maxSpeed, values[3] sets
     * the table length and must be at least 1, values[1] seeds the last gearForces entry, and values[6]
     * picks driftDrag (0 or anything unknown gives 1536, 1 gives 1843, 2 gives 1228).
     */
    protected final void setParams(int[] values) {
        this.params = values;
        this.maxSpeed = values[0] / 2;
        this.gearTopSpeeds = new int[values[3]];
        this.gearForces = new int[values[3]];
        int rate;
        switch (values[6]) {
            case 0:
                rate = 1536;
                break;
            case 1:
                rate = 1843;
                break;
            case 2:
                rate = 1228;
                break;
            default:
                rate = 1536;
        }
        driftDrag = rate;
        this.lastIndex = this.gearTopSpeeds.length - 1;
        // The last top speed is maxSpeed scaled by 24/21. For example, with maxSpeed 210 and values[3]
        // equal to 3 it is 240, and the lower entries then step down by 210/3 = 70 to 170 and 100.
        this.gearTopSpeeds[this.lastIndex] = this.maxSpeed * 24 / 21;
        this.gearForces[this.lastIndex] = values[1];
        // Fills from the end toward index 0, each force being the next one scaled by the
        // ratio of top speeds. With values[1] = 10 this gives 10*240/170 = 14 and then 14*170/100 =
        // 23. A top speed that reaches 0 divides by zero, and lastIndex is left at -1 when the loop
        // ends.
        while (this.lastIndex-- > 0) {
            this.gearTopSpeeds[this.lastIndex] = this.gearTopSpeeds[this.lastIndex + 1] - this.maxSpeed / values[3];
            this.gearForces[this.lastIndex] = this.gearForces[this.lastIndex + 1] * this.gearTopSpeeds[this.lastIndex + 1] / this.gearTopSpeeds[this.lastIndex];
        }
        this.speedTable = new int[speedScales.length];
        int index = this.speedTable.length;
        while (index-- > 0) {
            // Fixed-point scaling by speedScales over 1024. With maxSpeed 210 the first entries are
            // 210, 183 and 131, and steerStep then becomes 210/24 = 8.
            this.speedTable[index] = speedScales[index] * this.maxSpeed >> 10;
        }
        this.steerStep = this.speedTable[0] / 24;
    }

    /**
     * Draws set 0 of the scaled frames. The modulo wraps any non-negative frame number, and anchor
     * 20 is TOP|LEFT, so subtracting the offset places the hotspot on (x, y).
     */
    public static void drawSprite(Graphics graphics, int x, int y, int frame) {
        int index = frame % scaledImages[0].length;
        graphics.drawImage(scaledImages[0][index], x - scaledOffsets[0][index][0], y - scaledOffsets[0][index][1], 20);
    }

    /**
     * Same as drawSprite for any set 0 to 3, where each set is a smaller copy built in
     * loadAllImages.
     */
    public static void drawSpriteSet(Graphics graphics, int x, int y, int frame, int set) {
        int index = frame % scaledImages[set].length;
        graphics.drawImage(scaledImages[set][index], x - scaledOffsets[set][index][0], y - scaledOffsets[set][index][1], 20);
    }

    /**
     * Draws set 0 of the second frame table, which holds three frames per set instead of two.
     */
    public static void drawSecondSprite(Graphics graphics, int x, int y, int frame) {
        int index = frame % secondImages[0].length;
        graphics.drawImage(secondImages[0][index], x - secondOffsets[0][index][0], y - secondOffsets[0][index][1], 20);
    }

    public static void drawSecondSpriteSet(Graphics graphics, int x, int y, int frame, int set) {
        int index = frame % secondImages[set].length;
        graphics.drawImage(secondImages[set][index], x - secondOffsets[set][index][0], y - secondOffsets[set][index][1], 20);
    }

    /**
     * Offsets are read from asset 172 in set-then-frame order, as x and y pairs stored together in
     * one flat array per set. That order must match the data, because every read shifts all the
     * pairs after it.
     */
    private static void loadFlames() throws IOException {
        int[][] imageIds = new int[][]{{169, 170, 171}, {169, 170, 171}, {168}, {167}, {165, 166}, {162, 163, 164}};
        flameImages = new Image[11][];
        flameOffsets = new int[11][];
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(172)));
        for (int set = 0; set < 6; set++) {
            // sets 0..5 are loaded, sets 10..6 hold their mirrored copies
            int mirroredSet = 10 - set;
            flameImages[set] = new Image[imageIds[set].length];
            flameOffsets[set] = new int[flameImages[set].length << 1];
            // Set 5 maps to itself (10 - 5), so it gets no mirrored copy, and only ten other sets
            // receive one.
            if (mirroredSet != set) {
                flameOffsets[mirroredSet] = new int[flameOffsets[set].length];
                flameImages[mirroredSet] = new Image[imageIds[set].length];
            }
            for (int frame = 0; frame < flameImages[set].length; frame++) {
                flameOffsets[set][frame << 1] = stream.readInt();
                flameOffsets[set][(frame << 1) + 1] = stream.readInt();
                flameImages[set][frame] = Assets.getImage(imageIds[set][frame]);
                if (mirroredSet != set) {
                    flameImages[mirroredSet][frame] = mirrorImage(flameImages[set][frame]);
                    // Mirroring moves the hotspot's x to width minus x, so the same point stays
                    // under (x, y). For example, width 40 with offset 10 gives 30.
                    flameOffsets[mirroredSet][frame << 1] = flameImages[set][frame].getWidth() - flameOffsets[set][frame << 1];
                    flameOffsets[mirroredSet][(frame << 1) + 1] = flameOffsets[set][(frame << 1) + 1];
                }
            }
        }
        stream.close();
        // Releases the range that loadAllImages requested, and processes the queue so the release
        // takes effect before the next loader runs.
        Assets.releaseRange(655522, 3);
        Assets.processPending();
    }

    public static void drawFlame(Graphics graphics, int x, int y, int set, int frame) {
        int index = frame % flameImages[set].length;
        graphics.drawImage(flameImages[set][index], x - flameOffsets[set][index << 1], y - flameOffsets[set][(index << 1) + 1], 20);
    }

    /**
     * Reads three x and y offset pairs from asset 176, in the same order as the image ids.
     */
    private static void loadEffects() throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(176)));
        int[] imageIds;
        effectImages = new Image[(imageIds = new int[]{173, 174, 175}).length];
        effectOffsets = new int[imageIds.length << 1];
        for (int index = 0; index < effectImages.length; index++) {
            effectImages[index] = Assets.getImage(imageIds[index]);
            effectOffsets[index << 1] = stream.readInt();
            effectOffsets[(index << 1) + 1] = stream.readInt();
        }
        stream.close();
        Assets.releaseRange(196781, 3);
        Assets.processPending();
    }

    public static void drawEffect(Graphics graphics, int x, int y, int frame) {
        int index = frame % effectImages.length;
        graphics.drawImage(effectImages[index], x - effectOffsets[index << 1], y - effectOffsets[(index << 1) + 1], 20);
    }

    private static void loadFlashes() {
        int[] imageIds;
        // Makes room for eight images and sixteen offsets: the four originals fill slots 0 to 3
        // and their mirrors fill slots 4 to 7.
        flashOffsets = new int[(flashImages = new Image[(imageIds = new int[]{177, 178, 179, 180}).length << 1]).length << 1];
        for (int index = 0; index < imageIds.length; index++) {
            flashImages[index] = Assets.getImage(imageIds[index]);
            // Originals are anchored at their right edge and vertical middle, and mirrors at their
            // left edge, so a flash and its mirror meet at x.
            flashOffsets[index << 1] = flashImages[index].getWidth();
            flashOffsets[(index << 1) + 1] = flashImages[index].getHeight() / 2;
            flashImages[imageIds.length + index] = mirrorImage(flashImages[index]);
            // The shift binds looser than the addition, so this is (4 + index) * 2. For index 1
            // that gives slot 10.
            flashOffsets[imageIds.length + index << 1] = 0;
            flashOffsets[(imageIds.length + index << 1) + 1] = flashImages[index].getHeight() / 2;
        }
        Assets.releaseRange(196785, 3);
        Assets.processPending();
    }

    /**
     * The frame wraps within the first half of the array, and the mirrored flag moves it into the
     * second half, where the mirrored copies are.
     */
    public static void drawFlash(Graphics graphics, int x, int y, int frame, boolean mirrored) {
        int index = frame % (flashImages.length / 2);
        if (mirrored) {
            index += flashImages.length / 2;
        }
        graphics.drawImage(flashImages[index], x - flashOffsets[index << 1], y - flashOffsets[(index << 1) + 1], 20);
    }

    public static void loadAllImages() {
        try {
            // Every asset is queued first and processed in one pass; the private loaders called
            // below rely on these requests, which is why they run only from here.
            Assets.requestRange(327836, 2);
            Assets.request(161, 1);
            Assets.requestRange(655522, 2);
            Assets.request(172, 1);
            Assets.requestRange(196781, 2);
            Assets.request(176, 1);
            Assets.requestRange(196785, 2);
            Assets.request(205, 2);
            Assets.processPending();
            scaledImages = new Image[4][2];
            scaledOffsets = new int[4][2][];
            secondImages = new Image[4][3];
            secondOffsets = new int[4][3][];
            // Asset 161 holds five offset pairs, read in fixed order: two for the scaled table,
            // then three for the second table.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(161)));
            scaledImages[0][0] = Assets.getImage(159);
            scaledOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
            scaledImages[0][1] = Assets.getImage(160);
            scaledOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};
            secondImages[0][0] = Assets.getImage(156);
            secondOffsets[0][0] = new int[]{stream.readInt(), stream.readInt()};
            secondImages[0][1] = Assets.getImage(157);
            secondOffsets[0][1] = new int[]{stream.readInt(), stream.readInt()};
            secondImages[0][2] = Assets.getImage(158);
            secondOffsets[0][2] = new int[]{stream.readInt(), stream.readInt()};
            stream.close();
            Assets.releaseRange(327836, 3);
            Assets.processPending();
            // Scale factors over 1024. Entry 0 is full size and is never used by the loop, which
            // starts at set 1; 682 gives roughly two thirds.
            int[] scales = new int[]{1024, 682, 512, 256};
            for (int set = 1; set < scales.length; set++) {
                int index = scaledImages[set].length;
                while (index-- > 0) {
                    scaledImages[set][index] = scaleImage(scaledImages[0][index], scales[set]);
                    // Offsets shrink by the same factor as the images. For example, an offset of
                    // 30 at scale 512 becomes 15.
                    scaledOffsets[set][index] = new int[]{scaledOffsets[0][index][0] * scales[set] >> 10, scaledOffsets[0][index][1] * scales[set] >> 10};
                }
                index = secondImages[set].length;
                while (index-- > 0) {
                    secondImages[set][index] = scaleImage(secondImages[0][index], scales[set]);
                    secondOffsets[set][index] = new int[]{secondOffsets[0][index][0] * scales[set] >> 10, secondOffsets[0][index][1] * scales[set] >> 10};
                }
            }
            // Any exception in these steps ends loading silently and skips the rest of them, since
            // the catch below is empty.
            loadFlames();
            loadEffects();
            loadFlashes();
        } catch (Exception exception) {
        }
  }

    /**
     * Reverses each row in MenuScreen.pixelBuffer, which must hold at least width times height
     * ints; on odd widths the middle pixel stays in place.
     */
    public static Image mirrorImage(Image image) {
        int[] pixels = MenuScreen.pixelBuffer;
        int width = image.getWidth();
        int height = image.getHeight();
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int rowStart = 0;
        for (int row = height; row-- > 0; rowStart += width) {
            int left = rowStart;
            int right = rowStart + width - 1;
            int count = width / 2;
            while (count-- > 0) {
                int swap = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = swap;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Nearest-neighbour scaling with the factor over 1024; for example, width 100 at scale 512
     * gives 50 columns, and column c reads source column 2c.
     */
    private static Image scaleImage(Image image, int scale) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = MenuScreen.pixelBuffer;
        int scaledWidth = width * scale >> 10;
        int scaledHeight = height * scale >> 10;
        // source pixels are stored after the area the scaled image is written to
        int sourceOffset = scaledWidth * scaledHeight;
        // Keeping the source after the target area means that writing a scaled pixel never
        // overwrites a source pixel that is still to be read, since every target index stays below
        // sourceOffset.
        image.getRGB(pixels, sourceOffset, width, 0, 0, width, height);
        for (int row = 0; row < scaledHeight; row++) {
            // Chooses the source row by the vertical ratio height/scaledHeight.
            int sourceRow = sourceOffset + row * height / scaledHeight * width;
            int target = row * scaledWidth;
            for (int column = 0; column < scaledWidth; pixels[target++] = pixels[sourceRow + column * width / scaledWidth], column++) {
            }
        }
        return Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
    }

    /**
     * Passes the asset's bytes and the three values in row palette of RaceScene.palettes to
     * MathUtil.patchImageData, then decodes that same byte array into an image.
     */
    public static Image loadTintedImage(int id, int palette) {
        byte[] data;
        MathUtil.patchImageData(data = Assets.getBytes(id), RaceScene.palettes[palette][0], RaceScene.palettes[palette][1], RaceScene.palettes[palette][2]);
        return Image.createImage(data, 0, data.length);
    }
}
