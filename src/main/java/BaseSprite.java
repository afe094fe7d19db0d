/*
 * Base for drawable game objects, combining per-object geometry with static image caches shared by
 * all sprites. Subclasses supply update and render, and call setConfig with an eight-int array
 * from loadConfig to build their gear speed and torque tables. They call shiftBounds to move the
 * current bounds into the prev fields before recomputing them. loadAll must run before any draw
 * method: it fills the mirrored and scaled sets at four sizes, then the frame groups with flipped
 * copies, then the singles. Each image is paired with an offset read from a resource stream.
 * flipHorizontal and scaleImage both work in the MainCanvas pixel buffer.
 */

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseSprite implements MidletHooks {
    public int trackPos;
    public int speed;
    public int angle;
    public int centerX;
    protected int baseWidth;
    protected int sidePush;
    private int shadowLeft;
    private int shadowRight;
    public int leftBound;
    public int rightBound;
    /**
     * The prev fields hold the values from before the last shiftBounds call.
     */
    public int prevShadowLeft;
    public int prevShadowRight;
    public int prevLeftBound;
    public int prevRightBound;
    protected int lean;
    protected int leanStep;
    protected int turnSide;
    protected int paddingX;
    protected int paddingY;
    protected int radius;
    protected int lineHeight;
    protected int spacing;
    protected boolean drifting;
    public int ratedSpeed;
    public int speedFactor;
    protected int columns;
    protected int rows;
    protected int maxWidth;
    protected int lastIndex;
    protected int totalFrames;
    protected int[] config;
    protected int[] scaledSizes;
    protected boolean torqueBonus;
    protected int[] gearTopSpeeds;
    /**
     * gearTorques[i] pairs with gearTopSpeeds[i]; both arrays have config[3] entries.
     */
    protected int[] gearTorques;
    protected int mode;
    protected int phase;
    protected int timer;
    protected int offset;
    protected int target;
    protected int tick;
    /**
     * Ratios in 1/1024 units, which setConfig turns into pixel sizes.
     */
    private static int[] sizeRatios;
    public static final int[][] playerCars;
    public static final int[][] rivalCars;
    public static int[][][][] frameLayouts;
    private static int[][] frameOffsets;
    private static Image[][] frameImages;
    private static Image[][] mirroredImages;
    private static int[][][] mirroredOffsets;
    private static Image[][] scaledImages;
    private static int[][][] scaledOffsets;
    private static Image[] singleImages;
    private static int[] singleOffsets;
    
    public BaseSprite() {
        this.torqueBonus = false;
        this.tick = 0;
    }
    
    /**
     * Maps 2 and below to 3, 3 to 5 to 2, and 6 upward to 1.
     */
    public static int carClass(final int car) {
        if (car < 3) {
            return 3;
        }
        if (car > 5) {
            return 1;
        }
        return 2;
    }
    
    /**
     * Each value is copied to its prev field before being overwritten, so callers can compare old
     * and new positions. The bounds sit 128 either side of centerX when wide and 99 otherwise:
     * centerX 200 gives 101 to 299. The shadow pair lies 85 either side of trackPos, with
     * shadowLeft the larger.
     */
    protected void shiftBounds() {
        this.prevLeftBound = this.leftBound;
        this.leftBound = this.centerX - (this.drifting ? 128 : 99);
        this.prevRightBound = this.rightBound;
        this.rightBound = this.centerX + (this.drifting ? 128 : 99);
        this.prevShadowLeft = this.shadowLeft;
        this.shadowLeft = this.trackPos + 85;
        this.prevShadowRight = this.shadowRight;
        this.shadowRight = this.trackPos - 85;
    }
    
    public abstract void update();
    
    public abstract void render(final Graphics graphics, final int x, final int y);
    
    /**
     * Reads eight big-endian ints from the resource's bytes. Any exception gives null, which
     * setConfig cannot take.
     */
    public static int[] loadConfig(final int resourceId) {
        try {
            final int[] config = new int[8];
            ResourceManager.close();
            ResourceManager.setFlags(resourceId, 1);
            ResourceManager.close();
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(resourceId)));
            for (int i = 0; i < 8; ++i) {
                config[i] = dataInputStream.readInt();
            }
            dataInputStream.close();
            ResourceManager.release(resourceId, 3);
            return config;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * ratedSpeed is half of config[0]. The last gear gets top speed ratedSpeed*24/21 and torque
     * config[1]. Each earlier top speed drops by ratedSpeed/config[3], and its torque grows so that
     * torque times top speed stays about equal. With config[0] 200, config[3] 4 and config[1] 10:
     * ratedSpeed is 100, gearTopSpeeds are 39, 64, 89, 114 and gearTorques 26, 16, 12, 10, with
     * truncation adding up from the end. config[3] must be at least 1 and every top speed nonzero,
     * or indexing or division throws.
     */
    protected final void setConfig(final int[] config) {
        this.config = config;
        this.ratedSpeed = config[0] / 2;
        this.gearTopSpeeds = new int[config[3]];
        this.gearTorques = new int[config[3]];
        switch (config[6]) {
            case 0: {
                this.speedFactor = 1536;
                break;
            }
            case 1: {
                this.speedFactor = 1843;
                break;
            }
            case 2: {
                this.speedFactor = 1228;
                break;
            }
            default: {
                this.speedFactor = 1536;
                break;
            }
        }
        this.lastIndex = this.gearTopSpeeds.length - 1;
        this.gearTopSpeeds[this.lastIndex] = this.ratedSpeed * 24 / 21;
        this.gearTorques[this.lastIndex] = config[1];
        // The post-decrement leaves lastIndex at -1 once the loop ends.
        while (this.lastIndex-- > 0) {
            this.gearTopSpeeds[this.lastIndex] = this.gearTopSpeeds[this.lastIndex + 1] - this.ratedSpeed / config[3];
            this.gearTorques[this.lastIndex] = this.gearTorques[this.lastIndex + 1] * this.gearTopSpeeds[this.lastIndex + 1] / this.gearTopSpeeds[this.lastIndex];
        }
        this.scaledSizes = new int[BaseSprite.sizeRatios.length];
        int length = this.scaledSizes.length;
        while (length-- > 0) {
            // With ratedSpeed 100 the sizes are 640*100>>10 = 62, then 0 and 0, so leanStep
            // becomes 62/24 = 2.
            this.scaledSizes[length] = BaseSprite.sizeRatios[length] * this.ratedSpeed >> 10;
        }
        this.leanStep = this.scaledSizes[0] / 24;
    }
    
    public static void drawMirrored(final Graphics graphics, final int x, final int y, final int frame) {
        // Only size level 0 is drawn. The frame index wraps by the set's length, and the stored
        // offset is subtracted so it marks the anchor point inside the image. Anchor 20 is
        // Graphics.TOP | Graphics.LEFT.
        final int index = frame % BaseSprite.mirroredImages[0].length;
        graphics.drawImage(BaseSprite.mirroredImages[0][index], x - BaseSprite.mirroredOffsets[0][index][0], y - BaseSprite.mirroredOffsets[0][index][1], 20);
    }
    
    public static void drawScaled(final Graphics graphics, final int x, final int y, final int frame) {
        // Works like drawMirrored, for the three-image scaled set.
        final int index = frame % BaseSprite.scaledImages[0].length;
        graphics.drawImage(BaseSprite.scaledImages[0][index], x - BaseSprite.scaledOffsets[0][index][0], y - BaseSprite.scaledOffsets[0][index][1], 20);
    }
    
    /**
     * Slot i of five holds group i, and slot 4 - i holds a horizontally flipped copy. Group 2 maps
     * to itself, so slots 3 and 4 mirror groups 1 and 0. Offsets are stored as x, y pairs read in
     * group order.
     */
    private static void loadFrameGroups() throws IOException {
        final int[][] imageIds = {
            { 141 },
            { 140 },
            { 137, 138, 139 } 
        };
        BaseSprite.frameImages = new Image[5][];
        BaseSprite.frameOffsets = new int[5][];
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(142)));
        for (int i = 0; i < 3; ++i) {
            final int mirror = 4 - i;
            BaseSprite.frameImages[i] = new Image[imageIds[i].length];
            BaseSprite.frameOffsets[i] = new int[BaseSprite.frameImages[i].length << 1];
            if (mirror != i) {
                BaseSprite.frameOffsets[mirror] = new int[BaseSprite.frameOffsets[i].length];
                BaseSprite.frameImages[mirror] = new Image[imageIds[i].length];
            }
            for (int j = 0; j < BaseSprite.frameImages[i].length; ++j) {
                BaseSprite.frameOffsets[i][j << 1] = dataInputStream.readInt();
                BaseSprite.frameOffsets[i][(j << 1) + 1] = dataInputStream.readInt();
                BaseSprite.frameImages[i][j] = ResourceManager.getImage(imageIds[i][j]);
                if (mirror != i) {
                    BaseSprite.frameImages[mirror][j] = flipHorizontal(BaseSprite.frameImages[i][j]);
                    // Flipping moves the anchor's x to width minus x, with y unchanged: a frame 40
                    // pixels wide with x 10 gets 30.
                    BaseSprite.frameOffsets[mirror][j << 1] = BaseSprite.frameImages[i][j].getWidth() - BaseSprite.frameOffsets[i][j << 1];
                    BaseSprite.frameOffsets[mirror][(j << 1) + 1] = BaseSprite.frameOffsets[i][(j << 1) + 1];
                }
            }
        }
        dataInputStream.close();
        ResourceManager.markRange(327817, 3);
        ResourceManager.close();
    }
    
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int slot, final int frame) {
        // slot selects one of the five slots and must be 0 to 4; frame wraps by that slot's
        // frame count.
        final int index = frame % BaseSprite.frameImages[slot].length;
        graphics.drawImage(BaseSprite.frameImages[slot][index], x - BaseSprite.frameOffsets[slot][index << 1], y - BaseSprite.frameOffsets[slot][(index << 1) + 1], 20);
    }
    
    private static void loadSingles() throws IOException {
        // Loads three images with x, y offset pairs read in the same order from another resource
        // stream.
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(146)));
        final int[] imageIds = { 143, 144, 145 };
        BaseSprite.singleImages = new Image[imageIds.length];
        BaseSprite.singleOffsets = new int[imageIds.length << 1];
        for (int i = 0; i < BaseSprite.singleImages.length; ++i) {
            BaseSprite.singleImages[i] = ResourceManager.getImage(imageIds[i]);
            BaseSprite.singleOffsets[i << 1] = dataInputStream.readInt();
            BaseSprite.singleOffsets[(i << 1) + 1] = dataInputStream.readInt();
        }
        dataInputStream.close();
        ResourceManager.markRange(196751, 3);
        ResourceManager.close();
    }
    
    public static void drawSingle(final Graphics graphics, final int x, final int y, final int frame) {
        final int index = frame % BaseSprite.singleImages.length;
        graphics.drawImage(BaseSprite.singleImages[index], x - BaseSprite.singleOffsets[index << 1], y - BaseSprite.singleOffsets[(index << 1) + 1], 20);
    }
    
    public static void loadAll() {
        // Everything runs in one try whose exceptions are ignored, so a failure stops at that step
        // and leaves the later caches null.
        try {
            ResourceManager.setFlagRange(327811, 2);
            ResourceManager.setFlags(136, 1);
            ResourceManager.setFlagRange(327817, 2);
            ResourceManager.setFlags(142, 1);
            ResourceManager.setFlagRange(196751, 2);
            ResourceManager.setFlags(146, 1);
            ResourceManager.setFlags(171, 2);
            ResourceManager.close();
            BaseSprite.mirroredImages = new Image[4][2];
            BaseSprite.mirroredOffsets = new int[4][2][];
            BaseSprite.scaledImages = new Image[4][3];
            BaseSprite.scaledOffsets = new int[4][3][];
            // The offsets are read in the same order as the images are assigned: two mirrored then
            // three scaled, an x and a y for each.
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(136)));
            BaseSprite.mirroredImages[0][0] = ResourceManager.getImage(134);
            BaseSprite.mirroredOffsets[0][0] = new int[] { dataInputStream.readInt(), dataInputStream.readInt() };
            BaseSprite.mirroredImages[0][1] = ResourceManager.getImage(135);
            BaseSprite.mirroredOffsets[0][1] = new int[] { dataInputStream.readInt(), dataInputStream.readInt() };
            BaseSprite.scaledImages[0][0] = ResourceManager.getImage(131);
            BaseSprite.scaledOffsets[0][0] = new int[] { dataInputStream.readInt(), dataInputStream.readInt() };
            BaseSprite.scaledImages[0][1] = ResourceManager.getImage(132);
            BaseSprite.scaledOffsets[0][1] = new int[] { dataInputStream.readInt(), dataInputStream.readInt() };
            BaseSprite.scaledImages[0][2] = ResourceManager.getImage(133);
            BaseSprite.scaledOffsets[0][2] = new int[] { dataInputStream.readInt(), dataInputStream.readInt() };
            dataInputStream.close();
            ResourceManager.markRange(327811, 3);
            ResourceManager.close();
            // Scale factors in 1/1024 units for the smaller copies.
            final int[] scales = { 1024, 682, 512, 256 };
            // Levels 1 to 3 are smaller copies of level 0, with offsets shrunk by the same factor:
            // an offset of 40 at 512 becomes 20.
            for (int i = 1; i < 4; ++i) {
                for (int j = BaseSprite.mirroredImages[i].length; j-- > 0; BaseSprite.mirroredImages[i][j] = scaleImage(BaseSprite.mirroredImages[0][j], scales[i]), BaseSprite.mirroredOffsets[i][j] = new int[] { BaseSprite.mirroredOffsets[0][j][0] * scales[i] >> 10, BaseSprite.mirroredOffsets[0][j][1] * scales[i] >> 10 }) {}
                for (int k = BaseSprite.scaledImages[i].length; k-- > 0; BaseSprite.scaledImages[i][k] = scaleImage(BaseSprite.scaledImages[0][k], scales[i]), BaseSprite.scaledOffsets[i][k] = new int[] { BaseSprite.scaledOffsets[0][k][0] * scales[i] >> 10, BaseSprite.scaledOffsets[0][k][1] * scales[i] >> 10 }) {}
            }
            loadFrameGroups();
            loadSingles();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reads all pixels into the shared buffer, which must hold width times height ints. Each row
     * is reversed in place by swapping from both ends; an odd width leaves the middle pixel, so
     * width 5 swaps two pairs. The result keeps alpha.
     */
    public static Image flipHorizontal(final Image image) {
        final int[] pixels = MainCanvas.pixelBuffer;
        final int width = image.getWidth();
        final int height = image.getHeight();
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        int rowStart = 0;
        for (int i = height; i-- > 0; rowStart += width) {
            int left = rowStart;
            int right = rowStart + width - 1;
            for (int k = width / 2; k-- > 0; ) {
                final int pixel = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = pixel;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
    
    /**
     * Nearest-neighbour shrink by scale/1024. Output written from slot 0 never reaches unread
     * source, and the buffer needs newWidth*newHeight + width*height ints. Rows are picked with the
     * height ratio and columns with the width ratio. Width 60 at 512 gives 30
     * columns; output row 5 reads source row 10, and column 7 reads column 14.
     */
    private static Image scaleImage(final Image image, final int scale) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = MainCanvas.pixelBuffer;
        final int newWidth = width * scale >> 10;
        final int newHeight = height * scale >> 10;
        final int srcStart = newWidth * newHeight;
        // The source pixels are read in behind the area the scaled image is written to.
        image.getRGB(pixels, srcStart, width, 0, 0, width, height);
        for (int i = 0; i < newHeight; ++i) {
            final int srcRow = srcStart + i * height / newHeight * width;
            int out = i * newWidth;
            for (int j = 0; j < newWidth; ++j) {
                pixels[out++] = pixels[srcRow + j * width / newWidth];
            }
        }
        return Image.createRGBImage(pixels, newWidth, newHeight, true);
    }
    
    /**
     * The resource bytes are decoded in place using the three parameters in row colour of
     * ConfigTable.decodeParams, then turned into an image.
     */
    public static Image loadImage(final int resourceId, final int colour) {
        final byte[] bytes;
        MathUtil.decode(bytes = ResourceManager.getBytes(resourceId), ConfigTable.decodeParams[colour][0], ConfigTable.decodeParams[colour][1], ConfigTable.decodeParams[colour][2]);
        return Image.createImage(bytes, 0, bytes.length);
    }
    
    static {
        BaseSprite.sizeRatios = new int[] { 640, 1, 0 };
        playerCars = new int[][] { { 153, 262341, 0, 0, 131244, 263, 212, 7 }, { 154, 262346, 0, 0, 131244, 264, 213, 2 }, { 155, 262351, 1, 1, 131244, 262, 214, 3 }, { 159, 262341, 0, 0, 131244, 263, 212, 4 }, { 160, 262346, 0, 0, 131244, 264, 213, 5 }, { 161, 262351, 1, 1, 131244, 262, 214, 6 }, { 165, 262341, 0, 0, 131244, 263, 212, 8 }, { 166, 262346, 0, 0, 131244, 264, 213, 9 }, { 167, 262351, 1, 1, 131244, 262, 214, 7 } };
        rivalCars = new int[][] { { 156, 262341, 0, 0, 131244, 263, 212, 7 }, { 157, 262346, 0, 0, 131244, 264, 213, 2 }, { 158, 262351, 1, 1, 131244, 262, 214, 3 }, { 162, 262341, 0, 0, 131244, 263, 212, 4 }, { 163, 262346, 0, 0, 131244, 264, 213, 5 }, { 164, 262351, 1, 1, 131244, 262, 214, 6 }, { 168, 262341, 0, 0, 131244, 263, 212, 8 }, { 169, 262346, 0, 0, 131244, 264, 213, 0 }, { 170, 262351, 1, 1, 131244, 262, 214, 7 } };
        // The two layouts are identical.
        BaseSprite.frameLayouts = new int[][][][] { { { { 10 }, { 11 } }, { new int[0] }, { new int[0] } }, { { { 10 }, { 11 } }, { new int[0] }, { new int[0] } } };
    }
}
