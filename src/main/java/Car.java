/*
 * Drives one player vehicle. It loads the vehicle's body, wheel, spoke and decal sprites with
 * per-view offset tables, advances its speed, gears, lateral position and boost meter once per
 * update, and paints the car, its effects and a boost gauge into a 128×128 view. Every per-view
 * table has 11 entries indexed by view frame: entries 0 to 5 come from assets and 6 to 10 mirror
 * entries 4 to 0. The static loadHudImages must run before paint or drawHud, and the constructor
 * before reset, which sets the race values; then handleKey sets inputs that update
 * consumes, and paint draws the state it leaves. Boost amounts are counted in units of 0x100000,
 * and boostLeft, boostCharge and boostPending together are capped at three units.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car extends Settings {
    /**
     * Set by key codes 640 and 641 and cleared at the end of every update, so it only
     * affects the next update, where it snaps a small steerAngle out to speedTable[3] before steerAngle
     * decays.
     */
    private boolean steerReleased = false;
    /**
     * Smoothed change of the car's height between updates; paint turns bodyBounce >> 12, clamped
     * to -1..1, into a one-pixel vertical jiggle of the body, decals and effects.
     */
    public int bodyBounce = 0;
    /**
     * Counts back toward zero from 16 or -16 while the car is faster than maxSpeed / 4; a new value is
     * picked at random only once it is zero.
     */
    private int vibration = 0;
    /**
     * Consecutive on-ground updates for which the drift exit test held; more than 16 ends the
     * drift.
     */
    private int driftExitCounter = 0;
    /**
     * Updates for which steerAngle has sat at its steering cap with driftDir still set; past 16 it clears
     * driftDir and requests drift entry through driftRequest.
     */
    private int steerHoldCounter = 0;
    /**
     * Remaining updates of the spark effect drawn at sparkOffsets; paint counts it down from 3.
     */
    private int sparkTimer;
    /**
     * Incremented once per update; paint derives animation frames from it and drawHud its
     * blink phases.
     */
    private int frameCount;
    /**
     * Per view, x,y pairs relative to the body's horizontal centre and the body top; the first two
     * pairs are drawn with drawSecondSprite.
     */
    private int[][] trailOffsets;
    /**
     * Updates left of the trail effect; set to 16, 32 or 64 and decremented each update.
     */
    private int trailTimer;
    /**
     * View i below 5 is loaded from asset bodyBase + 5 - i, view 5 from bodyBase itself, and view
     * 10 - i is the mirrored view i.
     */
    private Image[] bodyImages;
    /**
     * Updates left of the flash at impact point 0 (point 1 on mirrored views); set by onCollide,
     * bump and the wall at -960.
     */
    private int leftFlashTimer;
    /**
     * Updates left of the flash at impact point 1 (point 0 on mirrored views); set by onCollide,
     * bump and the wall at +960.
     */
    private int rightFlashTimer;
    /**
     * Updates left of the landing flash drawn at impact points 2 and 3.
     */
    private int crashFlashTimer;
    /**
     * Two x,y pairs per view, relative to the body's left edge and top, where sparks are drawn.
     */
    private int[][] sparkOffsets;
    /**
     * Two x,y pairs per view, relative to the body's left edge and top, where flames are drawn
     * while a boost runs.
     */
    private int[][] flameOffsets;
    /**
     * Four x,y points per view relative to the left edge: points 0 and 1 for side flashes, 2 and 3
     * for landing flashes.
     */
    private int[][] impactOffsets;
    /**
     * Four wheel points per view, x relative to the body centre and y to the body top, from which
     * skid lines start.
     */
    private int[][] skidOffsets;
    /**
     * Horizontal shift of the body centre for each view, added to the screen centre x in paint;
     * mirrored views use the negated value.
     */
    private int[] centerShifts;
    /**
     * x,y pairs relative to the body's left edge and top; paint centres asset 205 on each.
     */
    private int[][] tireOffsets;
    /**
     * Per view, an animation sequence that advances one frame every second update.
     */
    private Image[][] spokeFrames;
    /**
     * Indexed by view, tilt step and animation frame; paint picks the tilt step from tilt.
     */
    private Image[][][] wheelFrames;
    /**
     * Left-edge x,y pairs matching wheelFrames entry for entry.
     */
    private int[][][] wheelFrameOffsets;
    /**
     * Left-edge x,y pairs per view, one pair per spoke frame.
     */
    private int[][] spokeOffsets;
    /**
     * Per view, triples of decal index, x and y relative to the body's left edge, drawn only while
     * pedal is 2.
     */
    private int[][] decalOffsets;
    private Image[] decalImages;
    /**
     * +10240 or -10240, chosen when the drift starts; sideSpeed is steered toward
     * segment.curve plus this value.
     */
    private int lateralTarget;
    /**
     * The steerAngle value the drift slides toward: plus or minus speedTable[0] or speedTable[1].
     */
    private int steerLimit;
    /**
     * Updates for which sideSpeed is held at segment.curve in steerMode 1 or 2 of the drift
     * before it creeps further.
     */
    private int turnHoldCounter;
    /**
     * Two 12-entry grey ramps for skid lines, row 1 used on dark segments; paint reads only
     * indices 1 to 11.
     */
    private static int[][] skidColors;
    static Image hudFrame;
    static Image hudBarOrange;
    static Image hudBarRed;
    static Image hudBarGreen;
    static Image hudBarBlue;
    static Image gaugeBase;
    static Image gaugeOrange;
    static Image gaugeRed;
    static Image gaugeGreen;
    static Image gaugeBlue;
    static Image hudBackground;
    /**
     * 32 entries of x, y and depth; paint projects each as coordinate / depth + 64 around the view
     * centre.
     */
    static int[][] sparkParticles;
    /**
     * Boost effect strength taken from speed above maxSpeed / 2, faded at the start and end of a
     * boost.
     */
    private static int effectIntensity;

    public final int getState() { return state; }
    /**
     * Entering state 2 always ends with gear 1, pedal 1, brakeForce params[2] and a 32-update
     * trailTimer. Only when pedal was already 1 and rpm lies strictly between 512 and 921
     * is the timer 64 and launchBoost set, which adds half again to accel until the gear reaches
     * params[3] - 1. An rpm of 700 gets that bonus; 300 or 950 does not. Other states only store
     * the value.
     */
    public final void setState(int s) {
        state = s;
        if (s == 2) {
            if (rpm <= 0 || pedal != 1) {
                trailTimer = 32;
                gear = 1;
                pedal = 1;
            } else {
                pedal = 1;
                trailTimer = 32;
                if (rpm < 921 && rpm > 512) { trailTimer = 64; launchBoost = true; }
                gear = 1;
            }
            brakeForce = params[2];
        }
    }

    /**
     * Static setup that must run before paint or drawHud. GameState.rgbBuffer serves as scratch,
     * so it needs room for images 55 and 53 here and for 128 × 128 ints in paint.
     */
    public static void loadHudImages() {
        hudFrame = Assets.getImage(54);

        Image i = Assets.getImage(55);
        int w = i.getWidth(); int h = i.getHeight();
        int[] pix = GameState.rgbBuffer; i.getRGB(pix, 0, w, 0, 0, w, h);
        int pxIdx;
        // tinted copies of the bar image, keeping the alpha channel
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF6A00;
        hudBarOrange = Image.createRGBImage(pix, w, h, true);
        // Each loop rewrites all 24 colour bits and keeps the alpha byte, so starting from the
        // previous tint gives the same result as starting from the source pixels.
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF0000;
        hudBarRed = Image.createRGBImage(pix, w, h, true);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF00;
        hudBarGreen = Image.createRGBImage(pix, w, h, true);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0x0080FF;
        hudBarBlue = Image.createRGBImage(pix, w, h, true);

        gaugeBase = Assets.getImage(53);
        w = gaugeBase.getWidth(); h = gaugeBase.getHeight();
        gaugeBase.getRGB(pix, 0, w, 0, 0, w, h);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF6A00;
        gaugeOrange = Image.createRGBImage(pix, w, h, true);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF0000;
        gaugeRed = Image.createRGBImage(pix, w, h, true);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0xFF00;
        gaugeGreen = Image.createRGBImage(pix, w, h, true);
        for (pxIdx = w * h; pxIdx-- > 0; ) pix[pxIdx] = (pix[pxIdx] & ~0xFFFFFF) | 0x0080FF;
        gaugeBlue = Image.createRGBImage(pix, w, h, true);

        hudBackground = Assets.getImage(52);

        // When MathUtil.random is non-negative, x and y land in -34815..-2048 or 2048..34815 by a
        // coin flip, so no particle sits on the centre. Depth lands in 1..1024, so paint never
        // divides by zero.
        sparkParticles = new int[32][3];
        for (int k = 0; k < 32; ++k) {
            sparkParticles[k][0] = MathUtil.random() % 2 == 0
                    ? -MathUtil.random() % 32768 - 2048
                    : MathUtil.random() % 32768 + 2048;
            sparkParticles[k][1] = MathUtil.random() % 2 == 0
                    ? -MathUtil.random() % 32768 - 2048
                    : MathUtil.random() % 32768 + 2048;
            sparkParticles[k][2] = MathUtil.random() % 1024 + 1;
        }

        // The four source assets are released only after the tinted copies are made and the other
        // three references are stored.
        Assets.release(52, 3);
        Assets.release(53, 3);
        Assets.release(54, 3);
        Assets.release(55, 3);

        // symmetric grey gradients for the skid marks, darkest in the middle
        skidColors = new int[2][12];
        // Entries 1 and 11 get the lightest tone, and each step inward subtracts 0x060606, so
        // centre entry 6 ends at 0x4E585A, or 0x181D1E in the dark row; entry 0 stays 0.
        int tone = 0x6C7678;
        for (int k = 6; --k > 0; ) {
            skidColors[0][k + 6] = tone;
            skidColors[0][6 - k] = tone;
            tone -= 0x060606;
        }
        skidColors[0][6] = tone;
        tone = 0x363B3C;
        for (int k = 6; --k > 0; ) {
            skidColors[1][k + 6] = tone;
            skidColors[1][6 - k] = tone;
            tone -= 0x060606;
        }
        skidColors[1][6] = tone;
    }

    /**
     * Loads everything for row index of Settings.carData: column 0 is a stats stream, 1 the
     * body image base, 2 and 3 select wheel and spoke frame tables, and 4 is the decal group. Each
     * step swallows exceptions, so a failed step leaves its arrays null or partly filled.
     */
    public Car(int index, int palette) {
        // Reads wheelFrameOffsets and spokeOffsets from the stats stream before any images exist;
        // the body data stream further down rebuilds both tables once the images are present.
        readWheelOffsets(Settings.loadStats(Settings.carData[index][0]));

        try {
            Assets.loadRequested();

            // The decal group and both sheets are requested together, so one loadRequested brings
            // them in before the getImage calls below.
            Assets.request(Settings.carData[index][4], 1);
            Assets.request(0x1500D1, 1);
            Assets.request(0x500E7, 1);
            Assets.loadRequested();
            int decalBase = Settings.carData[index][4];
            try {
                // Each decal image is released from Assets right after its reference is taken.
                decalImages = new Image[Assets.groupSize(decalBase)];
                for (int k = 0; k < decalImages.length; ++k) {
                    decalImages[k] = Assets.getImage(decalBase + k);
                    Assets.release(decalBase + k, 3);
                }
            } catch (Exception ignored) { }

            int wheelBase = 0x1500D1; int wheelTable = Settings.carData[index][2];
            int spokeBase = 0x500E7; int spokeTable = Settings.carData[index][3];
            try {
                // For views 0 to 5, frame numbers from wheelFrameTables[wheelTable] are added to wheelBase. View
                // 10 - k gets mirrored copies, and view 5, its own mirror, is built once.
                wheelFrames = new Image[11][][];
                int[][][] source = Settings.wheelFrameTables[wheelTable];
                for (int k = 0; k < 6; ++k) {
                    int mirror = 10 - k;
                    boolean split = (mirror != k);
                    int cols = source[k].length;
                    wheelFrames[k] = new Image[cols][];
                    if (split) wheelFrames[mirror] = new Image[cols][];
                    for (int j = cols; j-- > 0; ) {
                        int rows = source[k][j].length;
                        wheelFrames[k][j] = new Image[rows];
                        if (split) wheelFrames[mirror][j] = new Image[rows];
                        for (int m = rows; m-- > 0; ) {
                            wheelFrames[k][j][m] = Assets.getImage(wheelBase + source[k][j][m]);
                            if (split) wheelFrames[mirror][j][m] = Settings.mirrorImage(wheelFrames[k][j][m]);
                        }
                    }
                }
                Assets.releaseGroup(wheelBase, 3);

                // Same scheme for spokes, one sequence per view, with frame numbers from
                // spokeFrameTables[spokeTable].
                int[][] frames = Settings.spokeFrameTables[spokeTable];
                spokeFrames = new Image[11][];
                for (int k = 0; k < 6; ++k) {
                    int mirror = 10 - k;
                    boolean split = (mirror != k);
                    int n = frames[k].length;
                    spokeFrames[k] = new Image[n];
                    if (split) spokeFrames[mirror] = new Image[n];
                    for (int j = n; j-- > 0; ) {
                        spokeFrames[k][j] = Assets.getImage(spokeBase + frames[k][j]);
                        if (split) spokeFrames[mirror][j] = Settings.mirrorImage(spokeFrames[k][j]);
                    }
                }
                Assets.releaseGroup(spokeBase, 3);
                Assets.loadRequested();
            } catch (Exception ignored) { }
            Assets.loadRequested();
        } catch (Exception ignored) { }

        try {
            Assets.request(Settings.carData[index][1], 1);
            Assets.loadRequested();
            int bodyBase = Settings.carData[index][1];
            try {
                bodyImages = new Image[11];
                for (int side = 0; side < 5; ++side) {
                    bodyImages[side] = Settings.loadTintedImage(bodyBase + 5 - side, palette);
                    Assets.release(bodyBase + 5 - side, 3);
                    bodyImages[10 - side] = Settings.mirrorImage(bodyImages[side]);
                }
                bodyImages[5] = Settings.loadTintedImage(bodyBase, palette);
                Assets.release(bodyBase, 3);

                // The asset after the six body images is one stream, read strictly in this order
                // for views 0 to 5: skid points, trail points, impact points, spark points,
                // flame points, decal triples, wheel and spoke offsets, tire points and centre
                // shifts. Reading any block out of order shifts every later value.
                byte[] bytes = (byte[]) Assets.getData(bodyBase + 5 + 1);
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                    skidOffsets = new int[11][8];
                    for (int k = 0; k < 6; ++k) {
                        for (int j = 0; j < 4; ++j) {
                            // x is stored relative to the body centre by subtracting half the
                            // image width; y stays relative to the top.
                            skidOffsets[k][j << 1] = in.readInt() - bodyImages[k].getWidth() / 2;
                            skidOffsets[k][(j << 1) + 1] = in.readInt();
                        }
                    }
                    // Mirroring walks each row from the end: y is copied and x becomes width - x -
                    // width, the negation about the centre, so -10 becomes 10.
                    for (int k = 5; k-- > 0; ) {
                        for (int j = 7; j > 0; j--) {
                            int mirror = 10 - k;
                            skidOffsets[mirror][j] = skidOffsets[k][j];
                            skidOffsets[mirror][--j] =
                                    bodyImages[k].getWidth() - skidOffsets[k][j] - bodyImages[k].getWidth();
                        }
                    }

                    trailOffsets = new int[11][];
                    for (int k = 0; k < 6; ++k) {
                        // Each view starts with its count of ints, twice the number of points.
                        trailOffsets[k] = new int[in.readInt()];
                        int half = trailOffsets[k].length / 2;
                        for (int j = 0; j < half; ++j) {
                            trailOffsets[k][j << 1] = in.readInt() - bodyImages[k].getWidth() / 2;
                            trailOffsets[k][(j << 1) + 1] = in.readInt();
                        }
                    }
                    for (int k = 5; k-- > 0; ) {
                        int mirror = 10 - k;
                        if (mirror != k)
                            trailOffsets[mirror] = new int[trailOffsets[k].length];
                        for (int j = trailOffsets[k].length; j-- > 0; ) {
                            trailOffsets[mirror][j] = trailOffsets[k][j];
                            --j;
                            trailOffsets[mirror][j] =
                                    bodyImages[k].getWidth() - trailOffsets[k][j] - bodyImages[k].getWidth();
                        }
                    }

                    impactOffsets = new int[11][8];
                    for (int k = 0; k < 6; ++k) {
                        for (int j = 0; j < 4; ++j) {
                            impactOffsets[k][j << 1] = in.readInt();
                            impactOffsets[k][(j << 1) + 1] = in.readInt();
                        }
                    }
                    // Impact x values stay relative to the left edge, so the mirror is width - x:
                    // on a 40-pixel body, x 8 becomes 32.
                    for (int k = 5; k-- > 0; ) {
                        int mirror = 10 - k;
                        impactOffsets[mirror] = new int[impactOffsets[k].length];
                        for (int j = impactOffsets[k].length; j-- > 0; ) {
                            impactOffsets[mirror][j] = impactOffsets[k][j];
                            --j;
                            impactOffsets[mirror][j] =
                                    bodyImages[k].getWidth() - impactOffsets[k][j];
                        }
                    }

                    sparkOffsets = new int[11][4];
                    for (int k = 0; k < 6; ++k) {
                        for (int j = 0; j < 2; ++j) {
                            sparkOffsets[k][j << 1] = in.readInt();
                            sparkOffsets[k][(j << 1) + 1] = in.readInt();
                        }
                    }
                    for (int k = 5; k-- > 0; ) {
                        int mirror = 10 - k;
                        sparkOffsets[mirror] = new int[sparkOffsets[k].length];
                        for (int j = sparkOffsets[k].length; j-- > 0; ) {
                            sparkOffsets[mirror][j] = sparkOffsets[k][j];
                            --j;
                            sparkOffsets[mirror][j] =
                                    bodyImages[k].getWidth() - sparkOffsets[k][j];
                        }
                    }

                    flameOffsets = new int[11][4];
                    for (int k = 0; k < 6; ++k) {
                        for (int j = 0; j < 2; ++j) {
                            flameOffsets[k][j << 1] = in.readInt();
                            flameOffsets[k][(j << 1) + 1] = in.readInt();
                        }
                    }
                    for (int k = 5; k-- > 0; ) {
                        int mirror = 10 - k;
                        flameOffsets[mirror] = new int[flameOffsets[k].length];
                        for (int j = flameOffsets[k].length; j-- > 0; ) {
                            flameOffsets[mirror][j] = flameOffsets[k][j];
                            --j;
                            flameOffsets[mirror][j] =
                                    bodyImages[k].getWidth() - flameOffsets[k][j];
                        }
                    }

                    decalOffsets = new int[11][];
                    for (int k = 0; k < 6; ++k) {
                        decalOffsets[k] = new int[in.readInt()];
                        int n = decalOffsets[k].length / 3;
                        for (int j = 0; j < n; ++j) {
                            decalOffsets[k][j * 3] = in.readInt();
                            decalOffsets[k][j * 3 + 1] = in.readInt();
                            decalOffsets[k][j * 3 + 2] = in.readInt();
                        }
                    }
                    // Decals are drawn from their left edge, so decal x mirrors to mirroredWidth -
                    // x - decalWidth: a 6-pixel decal at x 4 on a 40-pixel body moves to 30. The
                    // index and y are copied.
                    for (int k = 0; k < 5; ++k) {
                        int mirror = decalOffsets.length - 1 - k;
                        decalOffsets[mirror] = new int[decalOffsets[k].length];
                        for (int j = decalOffsets[k].length; j-- > 0; ) {
                            decalOffsets[mirror][j] = decalOffsets[k][j];
                            --j;
                            decalOffsets[mirror][j] =
                                    bodyImages[mirror].getWidth()
                                            - decalOffsets[k][j]
                                            - decalImages[decalOffsets[k][j - 1]].getWidth();
                            --j;
                            decalOffsets[mirror][j] = decalOffsets[k][j];
                        }
                    }

                    // Second read of the wheel and spoke offsets, now with bodyImages and the
                    // frame images available for mirroring.
                    readWheelOffsets(in);

                    tireOffsets = new int[11][];
                    for (int k = 0; k < 6; ++k) {
                        int mirror = decalOffsets.length - 1 - k;
                        // The tire image is centred on its point in paint, so the mirrored x is
                        // just width - x; view 5, where mirror equals k, gets no copy.
                        tireOffsets[k] = new int[in.readInt()];
                        if (mirror != k)
                            tireOffsets[mirror] = new int[tireOffsets[k].length];
                        int n = tireOffsets[k].length / 2;
                        for (int j = 0; j < n; ++j) {
                            tireOffsets[k][j << 1] = in.readInt();
                            if (mirror != k)
                                tireOffsets[mirror][j << 1] =
                                        bodyImages[k].getWidth() - tireOffsets[k][j << 1];
                            tireOffsets[k][(j << 1) + 1] = in.readInt();
                            if (mirror != k)
                                tireOffsets[mirror][(j << 1) + 1] = tireOffsets[k][(j << 1) + 1];
                        }
                    }

                    centerShifts = new int[11];
                    for (int k = 0; k < 6; ++k) {
                        int mirror = 10 - k;
                        // Stored as half the width minus the value read; the mirrored view gets
                        // the negation.
                        centerShifts[k] = bodyImages[k].getWidth() / 2 - in.readInt();
                        if (mirror != k)
                            centerShifts[mirror] = -centerShifts[k];
                    }
                    in.close();
                } catch (Exception ignored) { }
                Assets.release(bodyBase + 5 + 1, 3);
            } catch (Exception ignored) { }
            Assets.loadRequested();
        } catch (Exception ignored) { }
    }

    /**
     * Reads a row count for each of views 0 to 5, then for each row an int count followed by x,y
     * pairs, then one x,y pair per spoke frame. Each row must line up with the wheelFrames row of
     * the same index. Mirrored x becomes mirroredBodyWidth - x - frameWidth because these frames
     * are drawn from their left edge. Any exception is printed and leaves the tables as far as
     * they were filled.
     */
    private void readWheelOffsets(DataInputStream stream) {
        try {
            wheelFrameOffsets = new int[11][][];
            for (int k = 0; k < 6; ++k) {
                int mirror = 10 - k;
                boolean split = (mirror != k);
                int rows = stream.readInt();
                wheelFrameOffsets[k] = new int[rows][];
                if (split) wheelFrameOffsets[mirror] = new int[rows][];
                for (int j = 0; j < rows; ++j) {
                    int pairs = stream.readInt() / 2;
                    wheelFrameOffsets[k][j] = new int[pairs << 1];
                    if (split) wheelFrameOffsets[mirror][j] = new int[pairs << 1];
                    for (int m = 0; m < pairs; ++m) {
                        wheelFrameOffsets[k][j][m << 1] = stream.readInt();
                        wheelFrameOffsets[k][j][(m << 1) + 1] = stream.readInt();
                        if (split) {
                            wheelFrameOffsets[mirror][j][m << 1] =
                                    bodyImages[mirror].getWidth()
                                            - wheelFrameOffsets[k][j][m << 1]
                                            - wheelFrames[k][j][m].getWidth();
                            wheelFrameOffsets[mirror][j][(m << 1) + 1] = wheelFrameOffsets[k][j][(m << 1) + 1];
                        }
                    }
                }
            }

            spokeOffsets = new int[11][];
            // Pair counts come from spokeFrameTables[0], but paint indexes these rows by the spoke
            // sequence length from spokeFrameTables[spokeTable], so each row here must be at least that
            // long.
            int[][] frames = Settings.spokeFrameTables[0];
            for (int k = 0; k < 6; ++k) {
                int mirror = 10 - k;
                boolean split = (mirror != k);
                int n = frames[k].length;
                spokeOffsets[k] = new int[n << 1];
                if (split) spokeOffsets[mirror] = new int[n << 1];
                // The loop runs from the last frame down, so the stream stores spoke pairs in
                // reverse frame order.
                for (int j = n; j-- > 0; ) {
                    spokeOffsets[k][j << 1] = stream.readInt();
                    spokeOffsets[k][(j << 1) + 1] = stream.readInt();
                    if (split) {
                        spokeOffsets[mirror][j << 1] =
                                bodyImages[mirror].getWidth()
                                        - spokeOffsets[k][j << 1]
                                        - spokeFrames[k][j].getWidth();
                        spokeOffsets[mirror][(j << 1) + 1] = spokeOffsets[k][(j << 1) + 1];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets per-race values: position 512, lateralPos 480, and segment 0, whose length becomes
     * segmentEnd, the running end position of the current segment. boostCharge starts at half a
     * unit (0x80000), and the other boost values at zero.
     */
    public final void reset() {
        frameCount = 0;
        position = 512;
        force = speed = 0;
        lateralPos = 480;
        pedal = steerMode = segmentIndex = 0;
        segmentEnd = Track.get(segmentIndex).length;
        heightBase = 0;
        drifting = false;
        gear = accel = brakeForce = rpm = state = 0;
        lastGround = altitude = verticalSpeed = sideSpeed = 0;
        steerAngle = 0;
        boostLeft = 0;
        boostDelay = 0;
        boostLevel = 0;
        boostPending = 0;
        boostCharge = 3 * 0x100000 / 6;
        bodyBounce = 0;
    }

    /**
     * When behind is set, onLeft selects a 4-update rightFlashTimer, otherwise leftFlashTimer.
     * It also ends the drift and banks boostPending into boostCharge, the same steps a wall
     * hit takes.
     */
    public final void onCollide(boolean onLeft, boolean behind) {
        if (behind) {
            if (onLeft) rightFlashTimer = 4;
            else leftFlashTimer = 4;
        }
        drifting = false;
        trailTimer = 16;
        boostDelay = 0;
        boostCharge += boostPending;
        boostPending = 0;
        Sound.play(12, false);
    }

    /**
     * Only starts a 2-update flash; speed, mode and boost are untouched.
     */
    public final void bump(boolean onLeft, boolean behind) {
        if (behind) {
            if (onLeft) rightFlashTimer = 2;
            else leftFlashTimer = 2;
        }
    }

    /**
     * State 1 only moves rpm; states 2 and 3 move the car along the track and resolve ground
     * height, drive and drag, gears, steering, the drift and walls. Every state then ticks
     * the boost timers, clears steerReleased and finishes with super.updateBounds, so key effects must
     * arrive between updates.
     */
    public final void update() {
        if (state != 2 && state != 3) {
            if (state == 1) {
                // pedal 1 makes accel grow by a sixteenth per update, so rpm rises faster
                // the longer it is held; 0 and 2 add params[5] per update. The result is clamped
                // to 0..1024.
                switch (pedal) {
                    case 0:
                        accel = params[4];
                        force = params[5];
                        rpm += force;
                        break;
                    case 1:
                        force = accel;
                        accel += accel / 16;
                        rpm += force;
                        break;
                    case 2:
                        accel = params[4];
                        force = params[5];
                        rpm += force;
                        break;
                    default:
                        break;
                }
                if (rpm > 1024) rpm = 1024;
                if (rpm < 0) rpm = 0;
            }
        } else {
            Track segment = Track.get(segmentIndex);
            // Ground is sampled twice viewScale ahead of position. Segments are passed while that
            // point lies beyond segmentEnd; each adds its rise << 10 to heightBase, and the
            // index wraps at Track.count().
            int lookAhead = (RaceScene.viewScale << 1) + position;
            while (lookAhead > segmentEnd) {
                int prevCurve = segment.curve;
                segmentIndex = (segmentIndex + 1) % Track.count();
                heightBase += segment.rise << 10;
                segment = Track.get(segmentIndex);
                segmentEnd += segment.length;
                if (drifting) {
                    // In the drift sideSpeed follows two thirds of each change in curve, so
                    // its offset from the new curve stays close to what it was.
                    sideSpeed += (segment.curve - prevCurve << 1) / 3;
                }
            }
            // Distance into the current segment, whose start is segmentEnd minus its length.
            int onSegment = lookAhead - (segmentEnd - segment.length);
            // ground height, eased along the segment
            int groundLevel = heightBase
                    + (segment.rise * (8192 - MathUtil.cos((onSegment << 12) / segment.length) >> 3) >> 1);
            // verticalSpeed loses 6144 per update and altitude is the car's height. Below groundLevel
            // the height is put back on the ground. If the car was above the ground last update,
            // this is a landing that sets RaceScene.landingDip from the impact speed and starts the
            // landing flash. verticalSpeed then equals the ground's climb this update, so leaving a
            // crest carries that upward speed.
            verticalSpeed -= 6144;
            int prevAltitude = altitude;
            altitude += verticalSpeed;
            if (groundLevel > altitude) {
                altitude = groundLevel;
                if (prevAltitude > lastGround) {
                    RaceScene.landingDip = -(verticalSpeed * 42 / (RaceScene.viewScale << 2)) >> 10;
                    trailTimer = 16;
                    crashFlashTimer = 4;
                }
                verticalSpeed = groundLevel - lastGround;
            }
            // Ground rise this update; subtracted >> 8 from the drive force, so uphill slows the
            // car and downhill speeds it up.
            int climb = groundLevel - lastGround;
            lastGround = groundLevel;
            if (gear == 0) accel = 0; else accel = gearForces[gear - 1];
            // The addition happens before the shift, so a quarter of the old bounce plus the
            // height change is kept.
            bodyBounce = bodyBounce + (altitude - prevAltitude) >> 2;
            if (speed > (maxSpeed >> 2)) {
                if (vibration > 0) {
                    bodyBounce += 0 * (16 - vibration) / 16;
                    vibration--;
                } else if (vibration < 0) {
                    bodyBounce -= 0 * (16 + vibration) / 16;
                    vibration++;
                } else {
                    switch (MathUtil.random() % 10) {
                        case 0:
                            vibration = -16;
                            break;
                        case 1:
                            vibration = 16;
                            break;
                        default:
                            break;
                    }
                }
            }
            // launchBoost adds 50% to accel until the gear reaches params[3] - 1, then clears itself.
            if (launchBoost) {
                accel += accel / 2;
                if (gear >= params[3] - 1) launchBoost = false;
            }
            switch (pedal) {
                case 0:
                    force = 0;
                    break;
                case 1:
                    // Below rpm 682 the force scales by (rpm + 341) / 1024: about a
                    // third at 0, two thirds at 341, full from 682 up.
                    force = rpm < 682 ? (accel * (rpm + 341) / 1024) : accel;
                    break;
                case 2:
                    force = brakeForce;
                    break;
                default:
                    break;
            }
            force -= climb >> 8;
            // Drag grows with the square of speed and equals the top gear's gearForces entry at
            // speed == maxSpeed; at maxSpeed / 2 it is a quarter of that. Shifting by 10 first keeps
            // the squares small, and maxSpeed under 1024 would make maxSquared zero.
            int speedHigh = speed >> 10;
            int maxHigh = maxSpeed >> 10;
            int speedSquared = speedHigh * speedHigh;
            int maxSquared = maxHigh * maxHigh;
            int drag = speedSquared * gearForces[params[3] - 1] / maxSquared;
            // Below maxSpeed the drag is limited so that a positive drive force keeps at least accel /
            // 4; above maxSpeed an extra accel / 4 is added.
            if (speed < maxSpeed) {
                if (force > 0 && force - drag < accel >> 2)
                    drag = force - (accel >> 2);
            } else if (speed > maxSpeed) {
                drag += accel >> 2;
            }
            // Steering rate falls with speed: 9 << 10 = 9216 at maxSpeed. Speeds under maxSpeed / 4 count
            // as maxSpeed / 4, giving about 36864.
            int steerRate = speed > (maxSpeed >> 2)
                    ? (maxSpeed * 9 / speed) << 10
                    : (maxSpeed * 9 / (maxSpeed >> 2)) << 10;
            // Airborne, the drive force is halved.
            if (groundLevel < altitude) force /= 2;
            // Levels 1, 2 and 3 add 1280, 1536 or 1792 over 1024, multiplying the drive force by
            // 2.25, 2.5 or 2.75.
            if (boostLeft > 0) {
                if (boostLevel == 1) force += ((force * 1280) >> 10);
                else if (boostLevel == 2) force += ((force * 1536) >> 10);
                else if (boostLevel == 3) force += ((force * 1792) >> 10);
            }
            if (drifting) {
                // In the drift the drive force is divided by driftDrag plus a sixteenth of
                // |sideSpeed|; the speed change is 31/32 of drive minus drag.
                force = (force << 10) / (driftDrag + ((sideSpeed < 0 ? -sideSpeed : sideSpeed) >> 4));
                speed += 31 * (force - drag) >> 5;
                if (groundLevel >= altitude) {
                    // steerAngle slides by steerStep toward steerLimit, up when driftDir is 2 and down when
                    // it is 1, and stops exactly on it.
                    if (driftDir == 2 && steerAngle < steerLimit) {
                        steerAngle += steerStep;
                        if (steerAngle > steerLimit) steerAngle = steerLimit;
                    } else if (driftDir == 1 && steerAngle > steerLimit) {
                        steerAngle -= steerStep;
                        if (steerAngle < steerLimit) steerAngle = steerLimit;
                    }
                    switch (steerMode) {
                        case 0:
                            // With steerMode 0, tilt relaxes toward 0 by 128 per update. sideSpeed
                            // moves toward curve + lateralTarget by a tenth of the steering rate
                            // without overshooting.
                            if (tilt > 0) tilt -= 128;
                            if (tilt < 0) tilt -= -128;
                            if (sideSpeed > segment.curve + lateralTarget) {
                                sideSpeed -= steerRate / 10;
                                if (sideSpeed < segment.curve + lateralTarget) sideSpeed = segment.curve + lateralTarget;
                            } else if (sideSpeed < segment.curve + lateralTarget) {
                                sideSpeed += steerRate / 10;
                                if (sideSpeed > segment.curve + lateralTarget) sideSpeed = segment.curve + lateralTarget;
                            }
                            turnHoldCounter = 0;
                            break;
                        case 1: {
                            int limit;
                            // With lateralTarget negative, sideSpeed climbs to segment.curve,
                            // pauses there 16 updates, then creeps at a 32nd of the steering rate
                            // up to curve + 15360. Otherwise it climbs at a twelfth up to curve +
                            // lateralTarget. tilt rises toward 1024.
                            if (lateralTarget < 0) {
                                limit = 15360;
                                if (sideSpeed < segment.curve) {
                                    sideSpeed += steerRate / 12;
                                    if (sideSpeed > segment.curve) {
                                        sideSpeed = segment.curve;
                                        turnHoldCounter = 16;
                                    }
                                } else if (turnHoldCounter == 0) sideSpeed += steerRate / 32;
                                else turnHoldCounter--;
                            } else {
                                limit = lateralTarget;
                                sideSpeed += steerRate / 12;
                            }
                            if (sideSpeed > segment.curve + limit) sideSpeed = segment.curve + limit;
                            if ((tilt += 128) > 1024) tilt = 1024;
                            break;
                        }
                        case 2: {
                            int limit;
                            // Mirror of steerMode 1: sideSpeed falls, pausing 16 updates at
                            // segment.curve when lateralTarget is positive, down to curve - 15360
                            // or curve + lateralTarget, and tilt falls toward -1024.
                            if (lateralTarget > 0) {
                                limit = -15360;
                                if (sideSpeed > segment.curve) {
                                    sideSpeed -= steerRate / 12;
                                    if (sideSpeed < segment.curve) {
                                        sideSpeed = segment.curve;
                                        turnHoldCounter = 16;
                                    }
                                } else if (turnHoldCounter == 0) sideSpeed -= steerRate / 32;
                                else turnHoldCounter--;
                            } else {
                                limit = lateralTarget;
                                sideSpeed -= steerRate / 12;
                            }
                            if (sideSpeed < segment.curve + limit) sideSpeed = segment.curve + limit;
                            if ((tilt -= 128) < -1024) tilt = -1024;
                            break;
                        }
                        default:
                            break;
                    }
                    // The mode ends once this test holds for 17 updates in a row, and any failing
                    // update resets the count. The test holds when speed is under maxSpeed / 2, or
                    // when the curve does not bend strongly toward the driftDir side and lateralTarget
                    // and steerMode match one of the listed pairings.
                    if ((driftDir == 2 && segment.curve < 5120 && (lateralTarget > 0 || lateralTarget < 0 && steerMode != 1)
                            || (driftDir == 1 && segment.curve > -5120 && (lateralTarget < 0 || lateralTarget > 0 && steerMode != 2)))
                            || speed < (maxSpeed >> 1)) {
                        if (++driftExitCounter > 16) {
                            drifting = false;
                            trailTimer = 16;
                            boostDelay = 0;
                            boostCharge += boostPending;
                            boostPending = 0;
                        }
                    } else {
                        driftExitCounter = 0;
                    }
                    // Entry requests are dropped while the mode is active.
                    driftRequest = 0;
                    // Speed above maxSpeed / 2 fills the meter: 96/1024 of the excess per update into
                    // boostCharge, or 384/1024 into boostPending during the post-boost delay, so
                    // an excess of 4096 gives 384 or 1536. Both are capped so the three values
                    // stay within three units.
                    if (speed > maxSpeed / 2) {
                        if (boostDelay > 0) {
                            boostPending += (speed - maxSpeed / 2) * 384 >> 10;
                            if (boostPending + boostCharge + boostLeft > 3 * 0x100000)
                                boostPending = 3 * 0x100000 - boostLeft - boostCharge;
                        } else {
                            boostCharge += (speed - maxSpeed / 2) * 96 >> 10;
                            if (boostCharge + boostLeft > 3 * 0x100000)
                                boostCharge = 3 * 0x100000 - boostLeft;
                        }
                    }
                }
            } else {
                speed += 31 * (force - drag) >> 5;
                // Steering happens only on the ground above maxSpeed >> 8. The cap steerCap is twice the
                // steering rate, at most speedTable[3].
                if (speed > (maxSpeed >> 8) && groundLevel >= altitude) {
                    int steerCap = steerRate << 1;
                    if (steerCap > speedTable[3]) steerCap = speedTable[3];
                    switch (steerMode) {
                        case 0:
                            // sideSpeed returns to 0 by a quarter of the steering rate. steerAngle
                            // shrinks by steerStep, and driftDir is cleared once steerAngle reaches 0.
                            if (sideSpeed > 0) {
                                sideSpeed -= steerRate >> 2;
                                if (sideSpeed < 0) sideSpeed = 0;
                            } else if (sideSpeed < 0) {
                                sideSpeed += steerRate >> 2;
                                if (sideSpeed > 0) sideSpeed = 0;
                            }
                            if (steerAngle > 0) {
                                if (steerReleased && steerAngle < speedTable[3] && driftDir == 0)
                                    steerAngle = speedTable[3];
                                if ((steerAngle -= steerStep) <= 0) {
                                    steerAngle = 0;
                                    driftDir = 0;
                                }
                            } else if (steerAngle < 0) {
                                if (steerReleased && steerAngle > -speedTable[3] && driftDir == 0)
                                    steerAngle = -speedTable[3];
                                if ((steerAngle += steerStep) >= 0) {
                                    steerAngle = 0;
                                    driftDir = 0;
                                }
                            }
                            steerHoldCounter = 0;
                            break;
                        case 1:
                            // sideSpeed rises by an eighth of the steering rate up to the rate
                            // itself. While steerAngle is below the cap it climbs, twice as fast when
                            // driftDir is 1, and the case ends early.
                            if (sideSpeed < steerRate) {
                                sideSpeed += steerRate >> 3;
                            }
                            if (sideSpeed > steerRate) sideSpeed = steerRate;
                            if (steerAngle < steerCap) {
                                steerAngle += steerStep;
                                if (driftDir == 1) steerAngle += steerStep;
                                if (steerAngle > steerCap) steerAngle = steerCap;
                                steerHoldCounter = 0;
                                break;
                            }
                            // At the cap with driftDir still set, more than 16 such updates clear driftDir
                            // and request entry on side 2 through driftRequest.
                            if (driftDir != 0 && ++steerHoldCounter > 16) {
                                driftDir = 0;
                                driftRequest = 2;
                            }
                            if (steerAngle > steerCap) {
                                steerAngle -= steerStep;
                                if (steerAngle < steerCap) steerAngle = steerCap;
                            }
                            break;
                        case 2:
                            if (sideSpeed > -steerRate) sideSpeed -= steerRate >> 3;
                            if (sideSpeed < -steerRate) sideSpeed = -steerRate;
                            if (steerAngle > -steerCap) {
                                steerAngle -= steerStep;
                                if (driftDir == 2) steerAngle -= steerStep;
                                if (steerAngle < -steerCap) steerAngle = -steerCap;
                                steerHoldCounter = 0;
                                break;
                            }
                            if (driftDir != 0 && ++steerHoldCounter > 16) {
                                driftDir = 0;
                                driftRequest = 1;
                            }
                            if (steerAngle < -steerCap) {
                                steerAngle += steerStep;
                                if (steerAngle > -steerCap) steerAngle = -steerCap;
                            }
                            break;
                        default:
                            break;
                    }
                    // A request needs speed above maxSpeed / 2 and a curve not strongly the other way,
                    // and it is discarded either way. Side 1 sets tilt -1024 and driftDir 1.
                    // lateralTarget is -10240, or +10240 when lateralPos is negative and the curve is
                    // under -5120. steerLimit is -speedTable[0] above two thirds of maxSpeed on a
                    // curve under -10240 with positive lateralPos, else -speedTable[1].
                    switch (driftRequest) {
                        case 1:
                            if (speed > maxSpeed >> 1 && segment.curve < 5120) {
                                tilt = -1024;
                                if (lateralPos < 0 && segment.curve < -5120)
                                    lateralTarget = 10240;
                                else lateralTarget = -10240;
                                drifting = true;
                                driftDir = 1;
                                if (speed > (maxSpeed << 1) / 3 && segment.curve < -10240 && lateralPos > 0)
                                    steerLimit = -speedTable[0];
                                else steerLimit = -speedTable[1];
                                driftExitCounter = 0;
                            }
                            driftRequest = 0;
                            break;
                        // Side 2 is side 1 with every sign reversed.
                        case 2:
                            if (speed > maxSpeed >> 1 && segment.curve > -5120) {
                                tilt = 1024;
                                if (lateralPos > 0 && segment.curve > 5120)
                                    lateralTarget = -10240;
                                else lateralTarget = 10240;
                                drifting = true;
                                driftDir = 2;
                                if (speed > (maxSpeed << 1) / 3 && segment.curve > 10240 && lateralPos < 0)
                                    steerLimit = speedTable[0];
                                else steerLimit = speedTable[1];
                                driftExitCounter = 0;
                            }
                            driftRequest = 0;
                            break;
                        default:
                            break;
                    }
                    // This block runs only when the mode was off at the start of the update, so
                    // sparks and sound 13 start once, on the entry update.
                    if (drifting) {
                        sparkTimer = 3;
                        Sound.play(13, false);
                    }
                }
            }
            // Speed never goes negative; a stop also clears trailTimer and stops sound 13.
            if (speed <= 0) {
                speed = 0;
                trailTimer = 0;
                Sound.stop(13);
            }
            // Here rpm is speed relative to the current gear's gearTopSpeeds entry, scaled to
            // 1024. Above 896 the gear rises up to params[3]; below 597 it falls, but not under 1.
            // With gearTopSpeeds[gear - 1] = D, a speed of 0.9 D gives 921 and an upshift.
            if (gear > 0) rpm = (speed << 10) / gearTopSpeeds[gear - 1];
            else rpm = (speed << 10) / gearTopSpeeds[0];
            if (rpm > 896 && gear < params[3]) {
                gear++;
                Sound.play(8, false);
            }
            if (gear > 1 && rpm < 597) gear--;
            // Forward distance per update is 31/32768 of speed; in the drift it is also
            // added to RaceScene.driftDistance.
            int step = 31 * speed >> 15;
            if (drifting) RaceScene.driftDistance += step;
            position += step;
            if (groundLevel >= altitude) {
                // On the ground only: lateralPos is pushed outward by the curve and back by sideSpeed,
                // both scaled by a cosine term of about a quarter of the step, plus the bumpSpeed
                // impulse.
                lateralPos -= segment.curve * (8192 - MathUtil.cos(step << 11 >> 13)) >> 10;
                lateralPos += sideSpeed * (8192 - MathUtil.cos(step << 11 >> 13)) >> 10;
                lateralPos += bumpSpeed;
            }
            // bumpSpeed decays by 8 toward zero, so a wall impulse of 32 lasts four updates.
            if (bumpSpeed > 0) {
                bumpSpeed -= 8;
                if (bumpSpeed < 0) bumpSpeed = 0;
            } else if (bumpSpeed < 0) {
                bumpSpeed += 8;
                if (bumpSpeed > 0) bumpSpeed = 0;
            }
            // Wall at +960: clamp, impulse -32, a third of the speed lost, the drift and
            // launchBoost bonus ended, pending boost banked and a hit counted. sideSpeed is zeroed
            // only if it pushes further out.
            if (lateralPos > 960) {
                if (sideSpeed > 0) sideSpeed = 0;
                bumpSpeed = -32; rightFlashTimer = 4; lateralPos = 960;
                speed -= speed / 3;
                drifting = false;
                Sound.vibrate(200);
                Sound.play(12, false);
                launchBoost = false;
                trailTimer = 16;
                boostDelay = 0;
                boostCharge += boostPending;
                boostPending = 0;
                RaceScene.hitCount++;
            }
            // Wall at -960, with the signs of the +960 wall reversed.
            if (lateralPos < -960) {
                if (sideSpeed < 0) sideSpeed = 0;
                bumpSpeed = 32; leftFlashTimer = 4; lateralPos = -960;
                speed -= speed / 3;
                drifting = false;
                Sound.vibrate(200);
                Sound.play(12, false);
                launchBoost = false;
                trailTimer = 16;
                boostDelay = 0;
                boostCharge += boostPending;
                boostPending = 0;
                RaceScene.hitCount++;
            }
        }
        // Boost drain per update: level 1 lasts 162 updates, levels 2 and 3 last 194. When it runs
        // out, the delay before pending gain is banked is level * 1000 / 31: 32, 64 or 96 updates.
        if (boostLeft > 0) {
            if (boostLevel == 1) boostLeft -= 6501;
            else if (boostLevel == 2) boostLeft -= 10835;
            else if (boostLevel == 3) boostLeft -= 16252;
            if (boostLeft <= 0) {
                boostLeft = 0;
                boostDelay = boostLevel * 1000 / 31;
                boostLevel = 0;
            }
        }
        // When the delay ends, boostPending moves into boostCharge.
        if (boostDelay > 0) {
            --boostDelay;
            if (boostDelay == 0) {
                boostCharge += boostPending;
                boostPending = 0;
            }
        }
        if (trailTimer > 0) --trailTimer;
        ++frameCount;
        steerReleased = false;
        super.updateBounds();
    }

    /**
     * Maps key codes to inputs that update reads; most act only in states 2 and 3. 384 and
     * 385 set steerMode 2 and 1, 640 and 641 return it to 0, and 2176 and 2177 request drift
     * entry on side 1 or 2. Codes 262 and 518 do nothing.
     */
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case 384:
                if (state == 2 || state == 3)
                    steerMode = 2;
                break;
            case 385:
                if (state == 2 || state == 3)
                    steerMode = 1;
                break;
            case 262:
                break;
            case 386:
                // pedal 1 is set in any state; in state 2 a neutral gear is also put into
                // first.
                if (state == 2 && gear == 0) gear = 1;
                pedal = 1;
                break;
            case 387:
                // pedal 2 makes brakeForce the drive force and shows the decals; sound 13
                // loops.
                if (state == 2 || state == 3) {
                    sparkTimer = 3;
                    pedal = 2;
                    Sound.play(13, true);
                }
                break;
            case 640: case 641:
                steerMode = 0;
                steerReleased = true;
                break;
            case 2176:
                if (state == 2 || state == 3)
                    driftRequest = 1;
                break;
            case 2177:
                if (state == 2 || state == 3)
                    driftRequest = 2;
                break;
            case 642: case 643:
                // Outside state 1 this restores pedal 1; in state 1 it selects 0 and shows
                // sparks.
                pedal = 1;
                if (state == 1) {
                    sparkTimer = 3;
                    pedal = 0;
                }
                if (state == 2)
                    Sound.stop(13);
                break;
            case 518:
                break;
            case 388:
                // A boost starts only in state 2 when none is running, and it uses every whole
                // unit of charge: 2.5 units give level 2, boostLeft of 2 units and 0.5 left over.
                // Under one unit the level is 0 and nothing starts.
                if (boostLeft != 0 || state != 2) break;
                boostLevel = boostCharge / 0x100000;
                boostLeft = boostLevel * 0x100000;
                boostCharge -= boostLeft;
                if (boostLeft > 0) Sound.play(7, false);
                break;
        }
    }

    /**
     * State 1 gets pedal 0; state 2 gets pedal 1 and steerMode 0; other states are
     * untouched.
     */
    public final void resetControls() {
        if (state == 1) {
            pedal = 0;
        } else if (state == 2) {
            pedal = 1;
            steerMode = 0;
        }
    }

    /**
     * Draws into a fixed 128×128 clip, back to front: skid lines, tire shadows, flashes, body,
     * decals, wheels, spokes, trail, sparks, flames, then boost streaks and glow. The view frame
     * comes from steerAngle. Several timers count down here, so paint runs once per update.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        g.setClip(0, 0, 128, 128);
        // An offsetY of 2048 moves the car 42 pixels left of centre; the same 42 scale recurs in the
        // projections below.
        int centerX = 64 - offsetY * 42 / 2048;
        int baseTop = 120 - bodyImages[5].getHeight() - RaceScene.cameraDip * 42 / (RaceScene.viewScale << 1);
        // Height above the ground in pixels; 0 means grounded, which gates skid lines and trails.
        int lift = (altitude - lastGround) * 42 / (RaceScene.viewScale << 3) >> 10;
        int frame;
        // frame counts the thresholds that |steerAngle| stays strictly inside. At steerAngle 0 it stops only
        // at the first non-positive speedTable entry, and larger |steerAngle| stops sooner, picking a
        // more turned view. Negative steerAngle takes the mirrored view 10 - frame.
        for (frame = 0; steerAngle > -speedTable[frame] && steerAngle < speedTable[frame]; frame++) { }
        if (steerAngle < 0) frame = 10 - frame;
        Image img = bodyImages[frame];
        int bodyCenterX = centerX + centerShifts[frame];

        if (lift == 0 && (driftDir != 0 || pedal == 2) && speed > 0) {
            int idx = Track.get(segmentIndex).dark ? 1 : 0;
            int[] shift = skidOffsets[frame];
            g.setColor(0x303030);
            Track segment = Track.get(segmentIndex);
            for (int wheel = 0; wheel < 4; ++wheel) {
                int wheelX = shift[wheel << 1];
                int wheelY = baseTop + shift[(wheel << 1) + 1];
                // depth is a scaled distance below row 64; wheel points must sit at least two rows
                // from 64, or the divisions by depth fail. For wheelY 104, depth is 30 and spread
                // is 4.
                int depth = (wheelY - 64) * 3 / 4;
                int spread = depth * 12 / 42 >> 1;
                int drift = (segment.curve * (8192 - MathUtil.cos(2048 * RaceScene.horizon * 42 / depth >> 13)) >> 13)
                        + wheelX * depth / 42 >> 2;
                int startX = wheelX + bodyCenterX;
                // Eleven lines fan from the wheel point to the bottom row, with j from 5 to -5
                // picking ramp entries 11 down to 1.
                for (int j = 6; --j > -6; ) {
                    g.setColor(skidColors[idx][j + 6]);
                    g.drawLine(startX + spread * j / 6, wheelY, startX + j + drift, 128);
                }
                g.setClip(0, 0, 128, 128);
            }
        }

        int left = bodyCenterX - (img.getWidth() >> 1);
        Image sImg = Assets.getImage(205);
        int sx = sImg.getWidth() / 2;
        int sy = sImg.getHeight() / 2;
        // Pairs are read from the end, y first and then x, and asset 205 is centred on each point.
        int[] tires = tireOffsets[frame];
        int st = tires.length;
        while (--st >= 0) {
            int ty = tires[st];
            st--;
            g.drawImage(sImg, left + tires[st] - sx, baseTop + ty - sy, Graphics.TOP | Graphics.LEFT);
        }

        int top = baseTop - lift;
        if (crashFlashTimer > 0) {
            --crashFlashTimer;
            int[] impact = impactOffsets[frame];
            // On mirrored views the two points swap, so the true flag stays on the same screen
            // side.
            if (frame > 5) {
                Settings.drawFlash(g, left + impact[6], top + impact[7], crashFlashTimer, false);
                Settings.drawFlash(g, left + impact[4], top + impact[5], crashFlashTimer, true);
            } else {
                Settings.drawFlash(g, left + impact[4], top + impact[5], crashFlashTimer, false);
                Settings.drawFlash(g, left + impact[6], top + impact[7], crashFlashTimer, true);
            }
        }
        if (leftFlashTimer > 0) {
            --leftFlashTimer;
            int[] impact = impactOffsets[frame];
            if (frame > 5)
                Settings.drawFlash(g, left + impact[2], top + impact[3], leftFlashTimer, false);
            else
                Settings.drawFlash(g, left + impact[0], top + impact[1], leftFlashTimer, false);
        }
        if (rightFlashTimer > 0) {
            --rightFlashTimer;
            int[] impact = impactOffsets[frame];
            if (frame > 5)
                Settings.drawFlash(g, left + impact[0], top + impact[1], rightFlashTimer, true);
            else
                Settings.drawFlash(g, left + impact[2], top + impact[3], rightFlashTimer, true);
        }

        int jiggle = bodyBounce >> 12;
        if (jiggle > 1) jiggle = 1;
        if (jiggle < -1) jiggle = -1;
        g.drawImage(img, left, top + jiggle, Graphics.TOP | Graphics.LEFT);

        if (pedal == 2) {
            // Triples are read from the end: y, then x, then the decal index.
            int n = decalOffsets[frame].length;
            while (n-- > 0) {
                int dy = decalOffsets[frame][n--];
                int dx = decalOffsets[frame][n--];
                int which = decalOffsets[frame][n];
                g.drawImage(decalImages[which], left + dx, top + dy + jiggle, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (wheelFrames[frame] != null && wheelFrames[frame].length > 0) {
            // tilt from -1024 to 1024 spans the tilt steps, so with 5 steps tilt 0 picks step 2.
            // The order is reversed on side 1 of the drift, or outside it when steerAngle is
            // negative.
            int wheelIdx = (tilt - -1024) * (wheelFrames[frame].length - 1) / 2048;
            if (drifting && driftDir == 1)
                wheelIdx = wheelFrames[frame].length - 1 - wheelIdx;
            if (!drifting && steerAngle < 0)
                wheelIdx = wheelFrames[frame].length - 1 - wheelIdx;
            Image[] frms = wheelFrames[frame][wheelIdx];
            int[] offsets = wheelFrameOffsets[frame][wheelIdx];
            if (frms != null && frms.length > 0) {
                // Advances one animation frame every two updates.
                int fi = frameCount / 2 % frms.length;
                Image prt = frms[fi];
                if (prt != null)
                    g.drawImage(prt, left + offsets[fi << 1], top + offsets[(fi << 1) + 1],
                            Graphics.TOP | Graphics.LEFT);
            }
        }
        if (spokeFrames[frame] != null && spokeFrames[frame].length > 0) {
            int fi = frameCount / 2 % spokeFrames[frame].length;
            Image prt = spokeFrames[frame][fi];
            if (prt != null) {
                g.drawImage(prt,
                        left + spokeOffsets[frame][(fi << 1)],
                        top + spokeOffsets[frame][(fi << 1) + 1],
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (lift == 0 && (drifting || pedal == 2 || trailTimer > 0) && speed > 0) {
            int midX = left + (img.getWidth() >> 1);
            int[] trail = trailOffsets[frame];
            for (int cnt = 0; cnt < trail.length; cnt++) {
                // Trail points sit relative to the body centre at ground level.
                if (cnt < 4) Settings.drawSecondSprite(g, midX + trail[cnt++], baseTop + trail[cnt], frameCount >> 2);
                else Settings.drawSprite(g, midX + trail[cnt++], baseTop + trail[cnt], frameCount >> 2);
            }
        }

        if (sparkTimer > 0) {
            int[] sparks = sparkOffsets[frame];
            // Pairs are read from the end: n is the y index and n - 1 the x.
            for (int n = sparks.length; n-- > 0; n--) {
                Settings.drawEffect(g, left + sparks[n - 1], top + sparks[n] + jiggle, sparkTimer);
            }
            --sparkTimer;
        }
        if (boostLeft > 0) {
            int[] flames = flameOffsets[frame];
            for (int n = flames.length; n-- > 0; n--) {
                Settings.drawFlame(g, left + flames[n - 1], top + flames[n] + jiggle, frame, frameCount >> 2);
            }
            if (boostLeft > 0) {
                // Speed above maxSpeed / 2 in steps of 4096, floored at 0; halfway through the first
                // third of a level-1 boost, effectIntensity is half of it.
                int excessSpeed = speed - maxSpeed / 2 >> 12;
                if (excessSpeed < 0) excessSpeed = 0;
                // fade the effect in and out over the first and last third of a boost unit
                if (boostLeft < 0x100000 / 3) effectIntensity = excessSpeed * boostLeft / (0x100000 / 3);
                else if (boostLeft > 0x100000 * boostLevel - 0x100000 / 3)
                    effectIntensity = excessSpeed * (0x100000 * boostLevel - boostLeft) / (0x100000 / 3);
                else effectIntensity = excessSpeed;
                // Tint matches the HUD colour of the level: orange, green or blue.
                int tint = 0xFF8000;
                if (boostLevel == 2) tint = 0x00FF00;
                else if (boostLevel == 3) tint = 0x0000FF;
                if (effectIntensity > 0) {
                    for (int l = sparkParticles.length; l-- > 0; ) {
                        // Particles approach the viewer by losing depth in proportion to
                        // effectIntensity, and respawn once depth drops under 1.
                        sparkParticles[l][2] -= (effectIntensity << 10) / 150;
                        if (sparkParticles[l][2] < 1) {
                            sparkParticles[l][0] = MathUtil.random() % 2 == 0
                                    ? -MathUtil.random() % 32768 - 2048
                                    : MathUtil.random() % 32768 + 2048;
                            sparkParticles[l][1] = MathUtil.random() % 2 == 0
                                    ? -MathUtil.random() % 32768 - 2048
                                    : MathUtil.random() % 32768 + 2048;
                            sparkParticles[l][2] = MathUtil.random() % 1024 + 1;
                        }
                    }
                    g.setColor(0xFFFFFF);
                    for (int l = sparkParticles.length; l-- > 0; ) {
                        int px = sparkParticles[l][0], py = sparkParticles[l][1], depth = sparkParticles[l][2];
                        // Each streak runs inward from the point's projection at its own depth
                        // toward the centre, longer at higher effectIntensity. Each colour channel
                        // is ORed with alpha = 255 - depth / 4, so near particles turn almost
                        // white.
                        int far = depth + 1024 * effectIntensity / 100;
                        if (far < 1) far = 1;
                        int alpha = 255 - (depth >> 2);
                        g.setColor((((tint >> 16) & 255) | alpha) << 16
                                | (((tint >> 8) & 255) | alpha) << 8
                                | ((tint & 255) | alpha));
                        g.drawLine(px / depth + 64, py / depth + 64, px / far + 64, py / far + 64);
                    }
                }
                // radial red glow, filled one quadrant at a time from the screen centre
                int[] bgRGB = GameState.rgbBuffer;
                // Row-major indices of the four pixels around the centre of the 128-wide buffer:
                // 63*128+63, 63*128+64, 64*128+63 and 64*128+64. Each row writes 64 pixels
                // outward, and the adjustments below move each pointer to the same start column
                // one row further from the centre.
                int upLeft = 8127;
                int upRight = 8128;
                int downLeft = 8255;
                int downRight = 8256;
                for (int i = 0; i < 64; i++) {
                    for (int j2 = 0; j2 < 64; j2++) {
                        // Alpha grows with squared distance from the centre and caps at 128; with
                        // effectIntensity 4, corner pixel (63, 63) gets 62.
                        int glow = 16 * effectIntensity * (j2 * j2 + i * i) / 8192;
                        if (glow > 128) glow = 128;
                        int argb = (glow << 24) | 0xFFA0A0;
                        bgRGB[upLeft--] = argb;
                        bgRGB[upRight++] = argb;
                        bgRGB[downLeft--] = argb;
                        bgRGB[downRight++] = argb;
                    }
                    upLeft -= 64;
                    upRight -= 192;
                    downLeft += 192;
                    downRight += 64;
                }

                // Needs rgbBuffer to hold 128 × 128 ints.
                g.drawRGB(bgRGB, 0, 128, 0, 0, 128, 128, true);
            }
        }
    }

    /**
     * Draws the boost gauge at the right edge. Each unit is 14 pixels plus a 1-pixel gap, so an
     * amount maps to 1 + whole units × 15 + 14 × fraction pixels; 1.5 units give 23. The active
     * boost is drawn in its level colour, then stored charge, then pending gain in red, over
     * hudBackground and under hudFrame.
     */
    public final void drawHud(Graphics g, int y) {
        int hudX = 128 - hudFrame.getWidth() - 2;
        g.setClip(0, 0, 128, 128);
        g.drawImage(hudBackground, hudX, y, Graphics.TOP | Graphics.LEFT);
        int activeEnd = 1;
        int storedUnits = (boostLeft + boostCharge) / 0x100000;
        int totalUnits = (boostLeft + boostCharge + boostPending) / 0x100000;
        if (boostLeft > 0) {
            // frameCount & 8 toggles every 8 updates, so the level-coloured outline blinks while a
            // boost runs.
            if ((frameCount & 8) > 0) {
                g.setClip(hudX, y - 1, 1 + 14 * boostLevel + 1 * (boostLevel - 1) + 2, hudFrame.getHeight() + 2);
                if (boostLevel == 1)
                    g.drawImage(hudBarOrange, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                else if (boostLevel == 2)
                    g.drawImage(hudBarGreen, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                else if (boostLevel == 3)
                    g.drawImage(hudBarBlue, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            }
            activeEnd = 1 + boostLeft / 0x100000 * 15 + 14 * (boostLeft % 0x100000) / 0x100000;
            g.setClip(hudX, y, activeEnd, hudFrame.getHeight());
            if (boostLevel == 1)
                g.drawImage(gaugeOrange, hudX, y, Graphics.TOP | Graphics.LEFT);
            else if (boostLevel == 2)
                g.drawImage(gaugeGreen, hudX, y, Graphics.TOP | Graphics.LEFT);
            else if (boostLevel == 3)
                g.drawImage(gaugeBlue, hudX, y, Graphics.TOP | Graphics.LEFT);
        } else if (boostPending > 0) {
            // While no boost runs but gain is pending, the red outline blinks.
            if ((frameCount & 8) > 0) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(hudBarRed, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            }
        } else if ((frameCount & 16) > 0) {
            // Otherwise the outline blinks every 16 updates in the colour of the whole units
            // stored; with fewer than one unit, nothing is drawn.
            g.setClip(hudX, y - 1, 1 + storedUnits * 14 + 1 * (storedUnits - 1) + 2, hudFrame.getHeight() + 2);
            if (storedUnits == 1)
                g.drawImage(hudBarOrange, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            else if (storedUnits == 2)
                g.drawImage(hudBarGreen, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            else if (storedUnits == 3)
                g.drawImage(hudBarBlue, hudX - 1, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        // End of stored charge; the base gauge fills from the end of the active boost, or 1 pixel
        // in when none runs, up to here.
        int storedEnd = 1 + storedUnits * 15 + 14 * ((boostLeft + boostCharge) % 0x100000) / 0x100000;
        g.setClip(hudX + activeEnd, y, storedEnd - activeEnd, hudFrame.getHeight());
        g.drawImage(gaugeBase, hudX, y, Graphics.TOP | Graphics.LEFT);
        // Pending gain is drawn in red after the stored charge.
        int pendingEnd = 1 + totalUnits * 15 + 14 * ((boostLeft + boostCharge + boostPending) % 0x100000) / 0x100000;
        g.setClip(hudX + storedEnd, y, pendingEnd - storedEnd, hudFrame.getHeight());
        g.drawImage(gaugeRed, hudX, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
        g.drawImage(hudFrame, hudX, y, Graphics.TOP | Graphics.LEFT);
    }
}
