/*
 * Simulates and draws the player's car on a scrolling road. loadResources builds the shared HUD
 * tints, the star field and the shade rows once, and must run before render or drawHud use them.
 * The constructor loads one car's body, pose, overlay and attachment images plus a data stream of
 * per-direction points, loading directions 0..4 and mirroring them into 10..6. handleKey,
 * releaseKeys and resetControls only set steer, throttle, driftRequest and boost fields. update
 * turns those fields into engine, gravity, drift, steering, gear and nitro changes once per tick,
 * and render and drawHud read the same state. All drawing uses drawRegion with transform 5
 * (Sprite.TRANS_ROT90), so the car's vertical axis runs along screen x.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits the physics fields and tables from Racer. Here stats[2] is copied into brakeForce,
 * stats[3] caps the gear count, and stats[4] and stats[5] drive pre-start revving.
 */
public final class RoadScene extends Racer {
    /**
     * Eleven body images indexed by steering direction: 0..4 come from bodyBase+5 down to
     * bodyBase+1, 5 from bodyBase itself, and 6..10 are mirrors of 4..0. Every per-direction table
     * below uses the same index.
     */
    private Image[] bodyFrames;
    /**
     * Four (x, y) pairs per direction where the brake streaks start; x is measured from the frame
     * centre, and y is subtracted from the car bottom.
     */
    private int[][] frameAnchors;
    /**
     * Indexed [direction][pose], with one (x, y) pair per animation frame of frameSets: x from the
     * body's left edge, y from the car bottom up to the image's bottom edge.
     */
    private int[][][] frameOffsets;
    /**
     * Animated images indexed [direction][pose][frame]; render picks the pose from driftPose and
     * the frame from the frame counter.
     */
    private Image[][][] frameSets;
    /**
     * One (x, y) pair per overlay frame and direction, laid out like the inner arrays of
     * frameOffsets.
     */
    private int[][] overlayOffsets;
    private Image[][] overlays;
    private int[][] brakeLightPoints;
    /**
     * Set to 3 on braking or drift entry; render lowers it once per drawn frame, so brake lights
     * show for three frames with falling intensity.
     */
    private int brakeFlash;
    /**
     * Flat (x, y) list per direction with x centred on the body; render draws the first two pairs
     * as big sparks and any later pairs as small ones.
     */
    private int[][] glowPoints;
    /**
     * Four (x, y) pairs per direction, not centred: pairs 0 and 1 are the hit-smoke spots, pairs 2
     * and 3 the landing-smoke spots.
     */
    private int[][] smokePoints;
    /**
     * Per direction, triples of attachImages index, x and y, drawn only while braking.
     */
    private int[][] attachPoints;
    private int[][] dropPoints;
    /**
     * Offset of the body centre from baseX per direction; mirrored directions hold the negated
     * value.
     */
    private int[] baseOffsets;
    private Image[] attachImages;
    /**
     * Set to 4 by a hit or 2 by a push, then lowered by render on each frame so the smoke
     * animation plays out over drawn frames, not updates.
     */
    private int leftHitTimer;
    private int rightHitTimer;
    private int landingTimer;
    /**
     * Counted down once per update; while above zero render draws sparks even without drifting or
     * braking.
     */
    private int sparkTimer;
    /**
     * Update counter: animation frames step every two ticks and the HUD blinks use its bits 8 and
     * 16.
     */
    private int frame;
    /**
     * Ticks to keep sideSpeed pinned to the road curve after a counter-steer in a drift reaches
     * it; set to 16.
     */
    private int driftHold;
    private int[][] boostPoints;
    /**
     * Shared HUD images built by loadResources: the bar frame, an outline and a fill image in
     * several tints, and the panel.
     */
    static Image barFrame;
    static Image outlineOrange;
    static Image outlineRed;
    static Image outlineGreen;
    static Image outlineBlue;
    static Image fillImage;
    static Image fillOrange;
    static Image fillRed;
    static Image fillGreen;
    static Image fillBlue;
    static Image panel;
    /**
     * Set by drawHud to the level whose outline is lit on this frame, and to 0 otherwise.
     */
    public int hudLevel;
    /**
     * Either 10240 or -10240 during a drift: the amount added to the road curve to form the
     * sideSpeed target, chosen at drift entry.
     */
    private int lateralBias;
    /**
     * Angle that steerAngle eases toward while drifting; it is one of the steerAngleLimits
     * entries, signed by the drift side.
     */
    private int steerTarget;
    /**
     * True for one tick after a steer key is let go; update clears it at its end.
     */
    private boolean steerReleased = false;
    /**
     * Low byte (128..131) of the last direction key seen with flag 0x2000, so it can be released
     * later.
     */
    private int heldKey;
    /**
     * Vertical jolt accumulator from altitude changes and random wobble; render turns it into a
     * shake of at most 4 pixels.
     */
    public int bounce = 0;
    /**
     * Counts from 16 or -16 toward 0 while a wobble plays; 0 means idle.
     */
    private int wobbleDir = 0;
    /**
     * Consecutive drifting ticks that met an exit condition; more than 16 ends the drift.
     */
    private int driftExitCount = 0;
    /**
     * Consecutive ticks with steering held at its limit while driftDir is set; more than 16
     * requests a drift the other way.
     */
    private int steerHoldCount = 0;
    /**
     * Two rows of 14 colours for the 13 streak lines drawn per anchor; index 0 is never written
     * and is not read.
     */
    private static int[][] shadeTable;
    /**
     * 64 stars of (x, y, depth) used for the boost streak effect.
     */
    static int[][] starField;
    /**
     * Strength of the star streaks for the current frame, from 0 up to the speed-based intensity.
     */
    private static int flashAlpha;

    /**
     * Builds the HUD images. Each tint loop keeps every pixel's alpha and replaces its RGB.
     * Because alpha is never changed, each later colour still uses the source image's alpha.
     * Buffers.pixelBuffer must hold width * height ints of the larger of the two images.
     */
    public static void loadResources() {
        barFrame = ResourceLoader.getImage(65);
        // Image 66 becomes the outline in four tints; buf keeps the previous tint's pixels, which
        // is fine because only RGB is replaced each pass.
        Image tmp = ResourceLoader.getImage(66);
        int w = tmp.getWidth(), h = tmp.getHeight();
        int[] buf = Buffers.pixelBuffer;
        // The scanline length passed is w, so pixel (px, py) sits at buf[py * w + px].
        tmp.getRGB(buf, 0, w, 0, 0, w, h);
        {
            // Counting i down from w * h visits every pixel exactly once, ending at index 0.
            int i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x00ff6a00);
            outlineOrange = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0)
                buf[i] = (buf[i] & 0xff000000 | 0x00ff0000);
            outlineRed = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x0000ff00);
            outlineGreen = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x000080ff);
            outlineBlue = Image.createRGBImage(buf, w, h, true);
        }

        fillImage = ResourceLoader.getImage(64);
        w = fillImage.getWidth();
        h = fillImage.getHeight();
        fillImage.getRGB(buf, 0, w, 0, 0, w, h);
        {
            int i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x00ff6a00);
            fillOrange = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x00ff0000);
            fillRed = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x0000ff00);
            fillGreen = Image.createRGBImage(buf, w, h, true);
            i = w * h;
            while (i-- > 0) buf[i] = (buf[i] & 0xff000000 | 0x000080ff);
            fillBlue = Image.createRGBImage(buf, w, h, true);
        }
        panel = ResourceLoader.getImage(63);

        // Each star gets x and y offset by 6400 away from zero on a randomly chosen side, and a
        // depth taken from random() % 1024 + 1.
        starField = new int[64][3];
        for (int i = 0; i < 64; i++) {
            starField[i][0] = (FixedMath.random() % 2 == 0) ? -FixedMath.random() % 102400 - 6400 : FixedMath.random() % 102400 + 6400;
            starField[i][1] = (FixedMath.random() % 2 == 0) ? -FixedMath.random() % 102400 - 6400 : FixedMath.random() % 102400 + 6400;
            starField[i][2] = FixedMath.random() % 1024 + 1;
        }

        // Resources 63..66 are no longer needed once their images and tinted copies exist.
        for (int i = 63; i <= 66; i++) {
            ResourceLoader.clearCache(i, 3);
        }

        // symmetric dark-to-light shades for the streaks drawn behind the car
        shadeTable = new int[2][14];
        int val = 0x303030;
        int[] row = shadeTable[0];
        // k runs 6 down to 1, writing the pair 7+k and 7-k with the same value, then lowering val
        // by the same step. Trace: indices 13 and 1 get 0x303030, 12 and 2 get the next value, and
        // so on down to 8 and 6.
        int k = 7;
        while (--k > 0) {
            row[k + 7] = val;
            row[7 - k] = val;
            val -= 65793;
        }
        // The centre, index 7, gets the value after six steps, the darkest in the row; render
        // reads indices 1..13.
        row[7] = val;

        val = 0x303030;
        row = shadeTable[1];
        k = 7;
        while (--k > 0) {
            row[k + 7] = val;
            row[7 - k] = val;
            val -= 65793;
        }
        row[7] = val;
    }

    /**
     * Loads everything for car carId in two stages: pose frames and overlays, then body frames and
     * the point data. Each stage catches and ignores exceptions, so a failure leaves that stage's
     * remaining fields null.
     */
    public RoadScene(int carId, int palette) {
        // Stats come from the table named in cars[carId][0].
        initStats(Racer.loadTable(Racer.cars[carId][0]));
        try {
            ResourceLoader.release();
            ResourceLoader.setFlagRange(Racer.cars[carId][4], 1);
            ResourceLoader.setFlagRange(1376463, 1);
            ResourceLoader.setFlagRange(327909, 1);
            ResourceLoader.release();
            // The three ranges flagged above serve as bases: attachBase, frameBase (1376463) and
            // overlayBase (327909).
            int attachBase = Racer.cars[carId][4];
            try {
                // One attachment image per entry in the range starting at attachBase.
                attachImages = new Image[ResourceLoader.rangeLength(attachBase)];
                for (int k = 0; k < attachImages.length; k++) {
                    attachImages[k] = ResourceLoader.getImage(attachBase + k);
                    ResourceLoader.clearCache(attachBase + k, 3);
                }
            } catch (Exception e) {
            }
            int frameTable = Racer.cars[carId][2];
            int overlayTable = Racer.cars[carId][3];
            int overlayBase = 327909;
            int frameBase = 1376463;
            try {
                // directions 6..10 are mirrored copies of directions 4..0
                frameSets = new Image[11][][];
                int[][][] frameIds = Racer.animTable[frameTable];
                // dir runs 0..5; dir 5 has mirror 5, so the mirrored flag is false and it is
                // loaded once without a copy.
                for (int dir = 0; dir < 6; dir++) {
                    int mirror = 10 - dir;
                    boolean mirrored = mirror != dir;
                    // Racer.animTable lists, per direction and pose, ids relative to frameBase;
                    // poses and frames are filled from the end, which gives the same result as in
                    // order.
                    int poseCount = frameIds[dir].length;
                    frameSets[dir] = new Image[poseCount][];
                    if (mirrored) {
                        frameSets[mirror] = new Image[poseCount][];
                    }
                    int pose = poseCount;
                    while (pose-- > 0) {
                        int frameCount = frameIds[dir][pose].length;
                        frameSets[dir][pose] = new Image[frameCount];
                        if (mirrored) {
                            frameSets[mirror][pose] = new Image[frameCount];
                        }
                        int n = frameCount;
                        while (n-- > 0) {
                            frameSets[dir][pose][n] = ResourceLoader.getImage(frameBase + frameIds[dir][pose][n]);
                            if (mirrored) {
                                frameSets[mirror][pose][n] = Racer.mirror(frameSets[dir][pose][n]);
                            }
                        }
                    }
                }
                ResourceLoader.markRange(frameBase, 3);
                // Overlays follow the same scheme with one frame list per direction.
                int[][] overlayIds = Racer.overlayTables[overlayTable];
                overlays = new Image[11][];
                for (int dir = 0; dir < 6; dir++) {
                    int mirror = 10 - dir;
                    boolean mirrored = mirror != dir;
                    int count = overlayIds[dir].length;
                    overlays[dir] = new Image[count];
                    if (mirrored) {
                        overlays[mirror] = new Image[count];
                    }
                    int n = count;
                    while (n-- > 0) {
                        overlays[dir][n] = ResourceLoader.getImage(overlayBase + overlayIds[dir][n]);
                        if (mirrored) {
                            overlays[mirror][n] = Racer.mirror(overlays[dir][n]);
                        }
                    }
                }
                ResourceLoader.markRange(overlayBase, 3);
                ResourceLoader.release();
            } catch (Exception e) {
            }
            ResourceLoader.release();
        } catch (Exception e) {
        }
        try {
            ResourceLoader.setFlagRange(Racer.cars[carId][1], 1);
            ResourceLoader.release();
            // The body range holds the straight pose at bodyBase, directions 0..4 at bodyBase+5
            // down to bodyBase+1, and the point data at bodyBase+6.
            int bodyBase = Racer.cars[carId][1];
            try {
                bodyFrames = new Image[11];
                // k = 0 loads bodyBase+5 into direction 0 and its mirror into 10; k = 4 loads
                // bodyBase+1 into 4 and 6.
                for (int k = 0; k < 5; k++) {
                    bodyFrames[k] = Racer.loadImage(bodyBase + 5 - k, palette);
                    ResourceLoader.clearCache(bodyBase + 5 - k, 3);
                    bodyFrames[10 - k] = Racer.mirror(bodyFrames[k]);
                }
                bodyFrames[5] = Racer.loadImage(bodyBase, palette);
                ResourceLoader.clearCache(bodyBase, 3);
                byte[] data = (byte[]) ResourceLoader.getBytes(bodyBase + 5 + 1);
                try {
                    // The stream must hold, in this order: anchors, glow points, smoke points,
                    // brake light points, boost points, attach points, then the frame and overlay
                    // offsets read by readFrameOffsets, then drop points and base offsets. A
                    // reordered file shifts every later value.
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                    frameAnchors = new int[11][8];
                    for (int dir = 0; dir < 6; dir++) {
                        for (int k = 0; k < 4; k++) {
                            // x is stored relative to the frame's left edge and shifted to the
                            // centre: with width 60 a stored 40 becomes 10.
                            frameAnchors[dir][k << 1] = stream.readInt() - bodyFrames[dir].getWidth() / 2;
                            frameAnchors[dir][(k << 1) + 1] = stream.readInt();
                        }
                    }
                    // src takes 4..0, so mirror takes 6..10; k steps over y then x of each pair
                    // from the end.
                    int src = 5;
                    while (src-- > 0) {
                        for (int k = 7; k > 0; k--) {
                            int mirror = 10 - src;
                            frameAnchors[mirror][k] = frameAnchors[src][k];
                            k--;
                            // width - x - width reduces to -x, which mirrors a centred x.
                            frameAnchors[mirror][k] = bodyFrames[src].getWidth() - frameAnchors[src][k] - bodyFrames[src].getWidth();
                        }
                    }
                    glowPoints = new int[11][];
                    for (int dir = 0; dir < 6; dir++) {
                        // The count read is a number of ints, so the pairs are that count divided
                        // by two.
                        glowPoints[dir] = new int[stream.readInt()];
                        int count = glowPoints[dir].length / 2;
                        for (int k = 0; k < count; k++) {
                            glowPoints[dir][k << 1] = stream.readInt() - bodyFrames[dir].getWidth() / 2;
                            glowPoints[dir][(k << 1) + 1] = stream.readInt();
                        }
                    }
                    src = 5;
                    while (src-- > 0) {
                        int mirror;
                        if ((mirror = 10 - src) != src) {
                            glowPoints[mirror] = new int[glowPoints[src].length];
                        }
                        int n = glowPoints[src].length;
                        while (n-- > 0) {
                            glowPoints[mirror][n] = glowPoints[src][n];
                            n--;
                            // Again this reduces to -x because glow x values are centred.
                            glowPoints[mirror][n] = bodyFrames[src].getWidth() - glowPoints[src][n] - bodyFrames[src].getWidth();
                        }
                    }
                    // Smoke points are not centred, so the mirrored x is width - x.
                    smokePoints = new int[11][8];
                    for (int dir = 0; dir < 6; dir++) {
                        for (int k = 0; k < 4; k++) {
                            smokePoints[dir][k << 1] = stream.readInt();
                            smokePoints[dir][(k << 1) + 1] = stream.readInt();
                        }
                    }
                    // Copies 4..0 into 10..6 with x mirrored as width - x.
                    src = 5;
                    while (src-- > 0) {
                        int mirror = 10 - src;
                        smokePoints[mirror] = new int[smokePoints[src].length];
                        int n = smokePoints[src].length;
                        while (n-- > 0) {
                            smokePoints[mirror][n] = smokePoints[src][n];
                            n--;
                            smokePoints[mirror][n] = bodyFrames[src].getWidth() - smokePoints[src][n];
                        }
                    }
                    brakeLightPoints = new int[11][4];
                    for (int dir = 0; dir < 6; dir++) {
                        for (int k = 0; k < 2; k++) {
                            brakeLightPoints[dir][k << 1] = stream.readInt();
                            brakeLightPoints[dir][(k << 1) + 1] = stream.readInt();
                        }
                    }
                    src = 5;
                    while (src-- > 0) {
                        int mirror = 10 - src;
                        brakeLightPoints[mirror] = new int[brakeLightPoints[src].length];
                        int n = brakeLightPoints[src].length;
                        while (n-- > 0) {
                            brakeLightPoints[mirror][n] = brakeLightPoints[src][n];
                            n--;
                            brakeLightPoints[mirror][n] = bodyFrames[src].getWidth() - brakeLightPoints[src][n];
                        }
                    }
                    boostPoints = new int[11][4];
                    for (int dir = 0; dir < 6; dir++) {
                        for (int k = 0; k < 2; k++) {
                            boostPoints[dir][k << 1] = stream.readInt();
                            boostPoints[dir][(k << 1) + 1] = stream.readInt();
                        }
                    }
                    src = 5;
                    while (src-- > 0) {
                        int mirror = 10 - src;
                        boostPoints[mirror] = new int[boostPoints[src].length];
                        int n = boostPoints[src].length;
                        while (n-- > 0) {
                            boostPoints[mirror][n] = boostPoints[src][n];
                            n--;
                            boostPoints[mirror][n] = bodyFrames[src].getWidth() - boostPoints[src][n];
                        }
                    }
                    // triples of (image index, x, y)
                    attachPoints = new int[11][];
                    for (int dir = 0; dir < 6; dir++) {
                        // The count read is a number of ints, three per attachment.
                        attachPoints[dir] = new int[stream.readInt()];
                        int count = attachPoints[dir].length / 3;
                        for (int k = 0; k < count; k++) {
                            attachPoints[dir][k * 3] = stream.readInt();
                            attachPoints[dir][k * 3 + 1] = stream.readInt();
                            attachPoints[dir][k * 3 + 2] = stream.readInt();
                        }
                    }
                    // mirror is 10 - dir; n walks each triple from its end: y copied, x mirrored,
                    // image index copied.
                    for (int dir = 0; dir < 5; dir++) {
                        int mirror = attachPoints.length - 1 - dir;
                        attachPoints[mirror] = new int[attachPoints[dir].length];
                        int n = attachPoints[dir].length;
                        while (n-- > 0) {
                            attachPoints[mirror][n] = attachPoints[dir][n];
                            n--;
                            // The mirrored x subtracts the attached image's width too, so the
                            // image covers the mirrored span, not just a mirrored left edge.
                            attachPoints[mirror][n] = bodyFrames[mirror].getWidth() - attachPoints[dir][n]
                                    - attachImages[attachPoints[dir][n - 1]].getWidth();
                            n--;
                            attachPoints[mirror][n] = attachPoints[dir][n];
                        }
                    }
                    // Must come after the image stages, since mirrored offsets use the widths of
                    // bodyFrames, frameSets and overlays.
                    readFrameOffsets(stream);
                    dropPoints = new int[11][];
                    // Unlike the other lists, each drop point is mirrored as it is read, x as
                    // width - x.
                    for (int dir = 0; dir < 6; dir++) {
                        int mirror = attachPoints.length - 1 - dir;
                        dropPoints[dir] = new int[stream.readInt()];
                        if (mirror != dir) {
                            dropPoints[mirror] = new int[dropPoints[dir].length];
                        }
                        int count = dropPoints[dir].length / 2;
                        for (int k = 0; k < count; k++) {
                            dropPoints[dir][k << 1] = stream.readInt();
                            if (mirror != dir) {
                                dropPoints[mirror][k << 1] = bodyFrames[dir].getWidth() - dropPoints[dir][k << 1];
                            }
                            dropPoints[dir][(k << 1) + 1] = stream.readInt();
                            if (mirror != dir) {
                                dropPoints[mirror][(k << 1) + 1] = dropPoints[dir][(k << 1) + 1];
                            }
                        }
                    }
                    baseOffsets = new int[11];
                    for (int dir = 0; dir < 6; dir++) {
                        int mirror = 10 - dir;
                        // Stores half the width minus the value read; with width 60 and 25 read,
                        // direction gets 5 and its mirror -5.
                        baseOffsets[dir] = bodyFrames[dir].getWidth() / 2 - stream.readInt();
                        if (mirror != dir) {
                            baseOffsets[mirror] = -baseOffsets[dir];
                        }
                    }
                    stream.close();
                } catch (Exception e) {
                }
                ResourceLoader.clearCache(bodyBase + 5 + 1, 3);
            } catch (Exception e) {
            }
            ResourceLoader.release();
        } catch (Exception e) {
        }
    }

    public final int getState() {
        return state;
    }

    /**
     * Enters a new race state; state 2 starts the race, taking first gear and setting throttle to
     * 1 either way.
     */
    public final void setState(int newState) {
        state = newState;
        if (newState == 2) {
            // The launch window is rpm strictly between 512 and 921 with throttle 1: rpm 700 gives
            // sparkTimer 64 and launchBoost, while rpm 950 or 400 gives only the normal 32.
            if (rpm > 0 && throttle == 1) {
                throttle = 1;
                sparkTimer = 32;
                // well-timed start gives a launch boost
                if (rpm < 921 && rpm > 512) {
                    sparkTimer = 64;
                    launchBoost = true;
                }
                Config.touchRegionsSet = false;
                Buffers.clearTouchRegions();
                gear = 1;
            } else {
                sparkTimer = 32;
                Config.touchRegionsSet = false;
                Buffers.clearTouchRegions();
                gear = 1;
                throttle = 1;
            }
            // Braking force is fixed from stats[2] for the race.
            brakeForce = stats[2];
        }
    }

    /**
     * Reads pose frame offsets then overlay offsets from the body data stream at its current
     * position. Exceptions are printed and the offsets not yet read stay unset.
     */
    private void readFrameOffsets(DataInputStream input) {
        try {
            frameOffsets = new int[11][][];
            for (int dir = 0; dir < 6; dir++) {
                int mirror;
                boolean mirrored = (mirror = 10 - dir) != dir;
                // Per direction the stream gives a pose count, then per pose an int count (two per
                // frame) followed by the pairs.
                int poseCount = input.readInt();
                frameOffsets[dir] = new int[poseCount][];
                if (mirrored) frameOffsets[mirror] = new int[poseCount][];

                for (int pose = 0; pose < poseCount; pose++) {
                    int frameCount = input.readInt() / 2;
                    frameOffsets[dir][pose] = new int[frameCount << 1];
                    if (mirrored) frameOffsets[mirror][pose] = new int[frameCount << 1];
                    for (int k = 0; k < frameCount; k++) {
                        frameOffsets[dir][pose][k << 1] = input.readInt();
                        frameOffsets[dir][pose][(k << 1) + 1] = input.readInt();
                        if (mirrored) {
                            // Mirrored x subtracts the frame image width so the image covers the
                            // mirrored span.
                            frameOffsets[mirror][pose][k << 1] = bodyFrames[mirror].getWidth() - frameOffsets[dir][pose][k << 1] - frameSets[dir][pose][k].getWidth();
                            frameOffsets[mirror][pose][(k << 1) + 1] = frameOffsets[dir][pose][(k << 1) + 1];
                        }
                    }
                }
            }
            overlayOffsets = new int[11][];
            // The per-direction overlay frame counts come from Racer.overlayTables[0].
            int[][] overlayIds = Racer.overlayTables[0];
            for (int dir = 0; dir < 6; dir++) {
                int mirror;
                boolean mirrored = (mirror = 10 - dir) != dir;
                int frameCount = overlayIds[dir].length;
                overlayOffsets[dir] = new int[frameCount << 1];
                if (mirrored) overlayOffsets[mirror] = new int[frameCount << 1];
                // k counts down, so the stream supplies the last overlay frame's pair first.
                for (int k = frameCount; k-- > 0; ) {
                    overlayOffsets[dir][k << 1] = input.readInt();
                    overlayOffsets[dir][(k << 1) + 1] = input.readInt();
                    if (mirrored) {
                        overlayOffsets[mirror][k << 1] = bodyFrames[mirror].getWidth() - overlayOffsets[dir][k << 1] - overlays[dir][k].getWidth();
                        overlayOffsets[mirror][(k << 1) + 1] = overlayOffsets[dir][(k << 1) + 1];
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the car at the start: position 512, lateralPos 288 inside the ±576 walls, first
     * segment, engine off, state 0, and half a bar of nitro (a bar is 1048576). Smoke, landing and
     * spark timers are left as they are.
     */
    public final void reset() {
        frame = 0;
        position = 512;
        force = 0;
        speed = 0;
        lateralPos = 288;
        throttle = 0;
        steer = 0;
        segmentIdx = 0;
        // segmentEnd is the cumulative distance at which the current segment ends.
        segmentEnd = RoadSegment.getSegment(segmentIdx).length;
        heightBase = 0;
        drifting = false;
        gear = 0;
        acceleration = 0;
        brakeForce = 0;
        rpm = 0;
        state = 0;
        lastGround = 0;
        altitude = 0;
        verticalSpeed = 0;
        sideSpeed = 0;
        steerAngle = 0;
        boost = 0;
        comboTimer = 0;
        boostLevel = 0;
        pendingNitro = 0;
        nitro = 524288;
        bounce = 0;
        hudLevel = 0;
        heldKey = 0;
    }

    /**
     * Reacts to a collision found elsewhere: ends any drift, banks pendingNitro into nitro, shows
     * sparks for 16 ticks and, with withSmoke, starts a 4-frame smoke puff on the struck side.
     */
    public final void onSideHit(boolean rightSide, boolean withSmoke) {
        if (withSmoke) {
            if (rightSide) rightHitTimer = 4;
            else leftHitTimer = 4;
        }
        drifting = false;
        sparkTimer = 16;
        comboTimer = 0;
        nitro += pendingNitro;
        pendingNitro = 0;
        InputHandler.play(11, false);
    }

    /**
     * A lighter contact: only the 2-frame smoke on the given side, with no change to speed, drift
     * or nitro.
     */
    public final void onSidePush(boolean rightSide, boolean withSmoke) {
        if (withSmoke) {
            if (rightSide) {
                rightHitTimer = 2;
                return;
            }
            leftHitTimer = 2;
        }
    }

    /**
     * One simulation tick. State 1 only revs the engine; states 2 and 3 run road, gravity, drive,
     * drift or steering, gears and walls. Boost drain, the combo timer, sparkTimer and the frame
     * counter run in every state.
     */
    public final void update() {
        if (state != 2 && state != 3) {
            // Before the start rpm moves by force each tick and is clamped to 0..1024.
            if (state == 1) {
                switch (throttle) {
                    case 0:
                        acceleration = stats[4];
                        force = stats[5];
                        rpm += force;
                        break;
                    case 1:
                        force = acceleration;
                        // With throttle 1 acceleration compounds by a sixteenth per tick: 1024,
                        // 1088, 1156.
                        acceleration += acceleration / 16;
                        rpm += force;
                        break;
                    case 2:
                        acceleration = stats[4];
                        force = stats[5];
                        rpm += force;
                        break;
                    default:
                        break;
                }
                if (rpm > 1024) {
                    rpm = 1024;
                }
                if (rpm < 0) {
                    rpm = 0;
                }
            }
        } else {
            RoadSegment currentRoad = RoadSegment.getSegment(segmentIdx);
            // The car sits 2 * nearDepth ahead of position, so segments are looked up at that
            // distance.
            int travelDist = (Config.nearDepth << 1) + position;
            // Several short segments can be passed in one tick; the index wraps to 0 after the
            // last one, and heightBase collects each passed segment's rise.
            while (travelDist > segmentEnd) {
                int prevCurve = currentRoad.curve;
                segmentIdx = (segmentIdx + 1) % RoadSegment.getSegmentCount();
                heightBase += currentRoad.rise << 10;
                currentRoad = RoadSegment.getSegment(segmentIdx);
                segmentEnd += currentRoad.length;
                if (drifting) {
                    // During a drift a change in curve pushes sideSpeed by two thirds of the
                    // difference: going from 3000 to 6000 adds 2000.
                    sideSpeed += (currentRoad.curve - prevCurve << 1) / 3;
                }
            }
            // segOffset is the distance already covered inside the current segment.
            int segOffset = travelDist - (segmentEnd - currentRoad.length);
            // Within a segment the height is shaped by FixedMath.cos of the fraction travelled,
            // segOffset scaled by 4096 over the segment length, times the segment's rise.
            int ground = heightBase + (currentRoad.rise * (8192 - FixedMath.cos((segOffset << 12) / currentRoad.length) >> 3) >> 1);
            // Gravity lowers verticalSpeed by 6144 each tick; when the car meets the ground it is
            // snapped onto it.
            verticalSpeed -= 6144;
            int prevAltitude = altitude;
            altitude += verticalSpeed;
            if (ground > altitude) {
                altitude = ground;
                // landing after being airborne
                if (prevAltitude > lastGround) {
                    // The landing jolt grows with the downward speed and is scaled by nearDepth
                    // like the other screen projections.
                    Config.landingJolt = -(verticalSpeed * 80 / (Config.nearDepth << 2)) >> 10;
                    sparkTimer = 16;
                    landingTimer = 4;
                }
                // On the ground the car takes the road's own climb as vertical speed, so it leaves
                // the road when the slope falls away faster than gravity.
                verticalSpeed = ground - lastGround;
            }
            // delta is this tick's ground change, used below to slow the car uphill.
            int delta = ground - lastGround;
            lastGround = ground;
            acceleration = gear == 0 ? 0 : gearForces[gear - 1];
            // Parsed as (bounce + climb) >> 2, so bounce decays to a quarter each tick unless fed
            // again.
            bounce = bounce + (altitude - prevAltitude) >> 2;
            // Above a quarter of maxSpeed a wobble adds 2048 * (16 - |wobbleDir|) / 16 in its
            // direction: nothing at 16, 1024 at 8, close to 2048 at the end.
            if (speed > maxSpeed >> 2) {
                if (wobbleDir > 0) {
                    bounce += 2048 * (16 - wobbleDir) / 16;
                    wobbleDir--;
                } else if (wobbleDir < 0) {
                    bounce -= 2048 * (16 + wobbleDir) / 16;
                    wobbleDir++;
                } else {
                    // When idle, random() % 10 of 0 or 1 starts a new wobble, one way or the
                    // other.
                    switch (FixedMath.random() % 10) {
                        case 0:
                            wobbleDir = -16;
                            break;
                        case 1:
                            wobbleDir = 16;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The launch boost adds half again to acceleration until the gear reaches one below
            // stats[3].
            if (launchBoost) {
                acceleration += acceleration / 2;
                if (gear >= stats[3] - 1) {
                    launchBoost = false;
                }
            }
            switch (throttle) {
                case 0:
                    force = 0;
                    break;
                case 1:
                    // Below rpm 682 force scales with rpm + 341: with acceleration 3000, rpm 0
                    // gives 999, and from rpm 682 the full 3000 applies.
                    force = rpm < 682 ? acceleration * (rpm + 341) / 1024 : acceleration;
                    break;
                case 2:
                    force = brakeForce;
                    break;
                default:
                    break;
            }
            // Climbing reduces force and descending adds to it.
            force -= delta >> 8;
            // Drag grows with the square of speed and equals the top gear's force at maxSpeed: at
            // half of maxSpeed it is a quarter of that force.
            int speedSq = (speed >> 10) * (speed >> 10);
            int maxSq = (maxSpeed >> 10) * (maxSpeed >> 10);
            int drag = speedSq * gearForces[stats[3] - 1] / maxSq;
            if (speed < maxSpeed) {
                // Below maxSpeed while driving, the net push never falls under a quarter of
                // acceleration.
                if (force > 0 && force - drag < acceleration >> 2) {
                    drag = force - (acceleration >> 2);
                }
            } else if (speed > maxSpeed) {
                drag += acceleration >> 2;
            }
            // Parsed as (maxSpeed * 9 / speed) << 10, so steering response falls with speed: with
            // maxSpeed 40000, speed 20000 gives 18432, and anything below a quarter of maxSpeed
            // gives 36864.
            int lateralSpeed = speed > maxSpeed >> 2 ? maxSpeed * 9 / speed << 10 : maxSpeed * 9 / (maxSpeed >> 2) << 10;
            if (ground < altitude) {
                force /= 2;
            }
            // The boost levels multiply force by 2.75, 3 and 3.25.
            if (boost > 0) {
                if (boostLevel == 1) {
                    force += force * 1792 >> 10;
                } else if (boostLevel == 2) {
                    force += force << 11 >> 10;
                } else if (boostLevel == 3) {
                    force += force * 2304 >> 10;
                }
            }
            if (drifting) {
                // A drift divides force by driftDrag plus a sixteenth of the sideways speed, so
                // harder slides lose more drive.
                force = (force << 10) / (driftDrag + ((sideSpeed < 0 ? -sideSpeed : sideSpeed) >> 4));
                // speed gains 31/32 of the net force each tick.
                speed += 31 * (force - drag) >> 5;
                if (ground >= altitude) {
                    // steerAngle eases toward steerTarget by steerStep from the side of the drift
                    // and never overshoots it.
                    if (driftDir == 2 && steerAngle < steerTarget) {
                        steerAngle += steerStep;
                        if (steerAngle > steerTarget) {
                            steerAngle = steerTarget;
                        }
                    } else if (driftDir == 1 && steerAngle > steerTarget) {
                        steerAngle -= steerStep;
                        if (steerAngle < steerTarget) {
                            steerAngle = steerTarget;
                        }
                    }
                    switch (steer) {
                        case 0:
                            // With no steering the drift pose moves back toward 0 by 128 per tick,
                            // and sideSpeed eases toward curve + lateralBias by a tenth of
                            // lateralSpeed.
                            if (driftPose > 0) {
                                driftPose -= 128;
                            }
                            if (driftPose < 0) {
                                driftPose -= -128;
                            }
                            if (sideSpeed > currentRoad.curve + lateralBias) {
                                sideSpeed -= lateralSpeed / 10;
                                if (sideSpeed < currentRoad.curve + lateralBias) {
                                    sideSpeed = currentRoad.curve + lateralBias;
                                }
                            } else if (sideSpeed < currentRoad.curve + lateralBias) {
                                sideSpeed += lateralSpeed / 10;
                                if (sideSpeed > currentRoad.curve + lateralBias) {
                                    sideSpeed = currentRoad.curve + lateralBias;
                                }
                            }
                            driftHold = 0;
                            break;
                        case 1: {
                            int slideLimit;
                            // With lateralBias negative, steer 1 counter-steers: sideSpeed climbs
                            // to the curve, is held there for 16 ticks, then creeps by
                            // lateralSpeed / 32 up to curve + 15360. Otherwise it climbs by a
                            // twelfth up to curve + lateralBias.
                            if (lateralBias < 0) {
                                slideLimit = 15360;
                                if (sideSpeed < currentRoad.curve) {
                                    sideSpeed += lateralSpeed / 12;
                                    if (sideSpeed > currentRoad.curve) {
                                        sideSpeed = currentRoad.curve;
                                        driftHold = 16;
                                    }
                                } else if (driftHold == 0) {
                                    sideSpeed += lateralSpeed / 32;
                                } else {
                                    driftHold--;
                                }
                            } else {
                                slideLimit = lateralBias;
                                sideSpeed += lateralSpeed / 12;
                            }
                            if (sideSpeed > currentRoad.curve + slideLimit) {
                                sideSpeed = currentRoad.curve + slideLimit;
                            }
                            if ((driftPose += 128) > 1024) {
                                driftPose = 1024;
                            }
                            break;
                        }
                        case 2: {
                            int slideLimit;
                            // Mirror of the case above with the signs swapped.
                            if (lateralBias > 0) {
                                slideLimit = -15360;
                                if (sideSpeed > currentRoad.curve) {
                                    sideSpeed -= lateralSpeed / 12;
                                    if (sideSpeed < currentRoad.curve) {
                                        sideSpeed = currentRoad.curve;
                                        driftHold = 16;
                                    }
                                } else if (driftHold == 0) {
                                    sideSpeed -= lateralSpeed / 32;
                                } else {
                                    driftHold--;
                                }
                            } else {
                                slideLimit = lateralBias;
                                sideSpeed -= lateralSpeed / 12;
                            }
                            if (sideSpeed < currentRoad.curve + slideLimit) {
                                sideSpeed = currentRoad.curve + slideLimit;
                            }
                            if ((driftPose -= 128) < -1024) {
                                driftPose = -1024;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The drift is wound down when the curve no longer bends its way, the player
                    // steers against it, or speed falls under half of maxSpeed; 17 such ticks in a
                    // row end it and bank pendingNitro.
                    if (driftDir == 2 && currentRoad.curve < 5120 && (lateralBias > 0 || lateralBias < 0 && steer != 1)
                            || driftDir == 1 && currentRoad.curve > -5120 && (lateralBias < 0 || lateralBias > 0 && steer != 2)
                            || speed < maxSpeed >> 1) {
                        if (++driftExitCount > 16) {
                            drifting = false;
                            sparkTimer = 16;
                            comboTimer = 0;
                            nitro += pendingNitro;
                            pendingNitro = 0;
                        }
                    } else {
                        driftExitCount = 0;
                    }
                    // Drift requests are ignored while already drifting.
                    driftRequest = 0;
                    // drifting fast charges nitro, capped at three bars
                    if (speed > maxSpeed / 2) {
                        if (comboTimer > 0) {
                            // During a combo, charge goes to pendingNitro at four times the normal
                            // rate: 10240 over half of maxSpeed gives 3840, against 960 straight
                            // into nitro.
                            pendingNitro += (speed - maxSpeed / 2) * 384 >> 10;
                            if (pendingNitro + nitro + boost > 3145728) {
                                pendingNitro = 3145728 - boost - nitro;
                            }
                        } else {
                            nitro += (speed - maxSpeed / 2) * 96 >> 10;
                            if (nitro + boost > 3145728) {
                                nitro = 3145728 - boost;
                            }
                        }
                    }
                }
            } else {
                speed += 31 * (force - drag) >> 5;
                // Steering needs the car on the ground and moving faster than maxSpeed / 256.
                if (speed > maxSpeed >> 8 && ground >= altitude) {
                    int steerThreshold;
                    // The steer limit is twice the steering response, but never above
                    // steerAngleLimits[3].
                    if ((steerThreshold = lateralSpeed << 1) > steerAngleLimits[3]) {
                        steerThreshold = steerAngleLimits[3];
                    }
                    switch (steer) {
                        case 0:
                            // Releasing the steer keys lets sideSpeed fall toward 0 by a quarter
                            // of lateralSpeed and steerAngle by steerStep; on reaching 0 driftDir
                            // clears.
                            if (sideSpeed > 0) {
                                sideSpeed -= lateralSpeed >> 2;
                                if (sideSpeed < 0) {
                                    sideSpeed = 0;
                                }
                            } else if (sideSpeed < 0) {
                                sideSpeed += lateralSpeed >> 2;
                                if (sideSpeed > 0) {
                                    sideSpeed = 0;
                                }
                            }
                            if (steerAngle > 0) {
                                // On the tick of a release, a small nonzero angle with no drift
                                // direction is first set to steerAngleLimits[3] before the usual
                                // step.
                                if (steerReleased && steerAngle < steerAngleLimits[3] && driftDir == 0) {
                                    steerAngle = steerAngleLimits[3];
                                }
                                steerAngle -= steerStep;
                                if (steerAngle <= 0) {
                                    steerAngle = 0;
                                    driftDir = 0;
                                }
                            } else if (steerAngle < 0) {
                                if (steerReleased && steerAngle > -steerAngleLimits[3] && driftDir == 0) {
                                    steerAngle = -steerAngleLimits[3];
                                }
                                steerAngle += steerStep;
                                if (steerAngle >= 0) {
                                    steerAngle = 0;
                                    driftDir = 0;
                                }
                            }
                            steerHoldCount = 0;
                            break;
                        case 1:
                            // sideSpeed rises by an eighth of lateralSpeed per tick and is capped
                            // at lateralSpeed.
                            if (sideSpeed < lateralSpeed) {
                                sideSpeed += lateralSpeed >> 3;
                            }
                            if (sideSpeed > lateralSpeed) {
                                sideSpeed = lateralSpeed;
                            }
                            if (steerAngle < steerThreshold) {
                                steerAngle += steerStep;
                                // Steering against the side of the last drift (driftDir 1) turns
                                // twice as fast.
                                if (driftDir == 1) {
                                    steerAngle += steerStep;
                                }
                                if (steerAngle > steerThreshold) {
                                    steerAngle = steerThreshold;
                                }
                                steerHoldCount = 0;
                                break;
                            }
                            // Holding the limit for more than 16 ticks after a drift asks for a
                            // drift in direction 2.
                            if (driftDir != 0 && ++steerHoldCount > 16) {
                                driftDir = 0;
                                driftRequest = 2;
                            }
                            if (steerAngle > steerThreshold) {
                                steerAngle -= steerStep;
                                if (steerAngle < steerThreshold) {
                                    steerAngle = steerThreshold;
                                }
                            }
                            break;
                        case 2:
                            if (sideSpeed > -lateralSpeed) {
                                sideSpeed -= lateralSpeed >> 3;
                            } else if (sideSpeed < -lateralSpeed) {
                                sideSpeed = -lateralSpeed;
                            }
                            if (steerAngle > -steerThreshold) {
                                steerAngle -= steerStep;
                                if (driftDir == 2) {
                                    steerAngle -= steerStep;
                                }
                                if (steerAngle < -steerThreshold) {
                                    steerAngle = -steerThreshold;
                                }
                                steerHoldCount = 0;
                                break;
                            }
                            if (driftDir != 0 && ++steerHoldCount > 16) {
                                driftDir = 0;
                                driftRequest = 1;
                            }
                            if (steerAngle < -steerThreshold) {
                                steerAngle += steerStep;
                                if (steerAngle > -steerThreshold) {
                                    steerAngle = -steerThreshold;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    switch (driftRequest) {
                        case 1:
                            // A drift needs more than half of maxSpeed and a curve below 5120.
                            // lateralBias is positive only when lateralPos is negative and the
                            // curve is below -5120, and negative otherwise.
                            if (speed > maxSpeed >> 1 && currentRoad.curve < 5120) {
                                driftPose = -1024;
                                if (lateralPos < 0 && currentRoad.curve < -5120) {
                                    lateralBias = 10240;
                                } else {
                                    lateralBias = -10240;
                                }
                                drifting = true;
                                driftDir = 1;
                                // The wider steerAngleLimits[0] target is kept for fast entries, above
                                // two thirds of maxSpeed, into sharp curves from the far side.
                                if (speed > (maxSpeed << 1) / 3 && currentRoad.curve < -10240 && lateralPos > 0) {
                                    steerTarget = -steerAngleLimits[0];
                                } else {
                                    steerTarget = -steerAngleLimits[1];
                                }
                                driftExitCount = 0;
                            }
                            driftRequest = 0;
                            break;
                        case 2:
                            if (speed > maxSpeed >> 1 && currentRoad.curve > -5120) {
                                driftPose = 1024;
                                if (lateralPos > 0 && currentRoad.curve > 5120) {
                                    lateralBias = -10240;
                                } else {
                                    lateralBias = 10240;
                                }
                                drifting = true;
                                driftDir = 2;
                                if (speed > (maxSpeed << 1) / 3 && currentRoad.curve > 10240 && lateralPos < 0) {
                                    steerTarget = steerAngleLimits[0];
                                } else {
                                    steerTarget = steerAngleLimits[1];
                                }
                                driftExitCount = 0;
                            }
                            driftRequest = 0;
                            break;
                        default:
                            break;
                    }
                    // Reached only on the tick a drift begins, since the drifting branch above
                    // skips this block.
                    if (drifting) {
                        brakeFlash = 3;
                        InputHandler.play(12, false);
                    }
                }
            }
            // Speed never goes negative; stopping also ends sparks and sound 12.
            if (speed <= 0) {
                speed = 0;
                sparkTimer = 0;
                InputHandler.stopSound(12);
            }
            if (gear > 0) {
                // rpm is 1024 when speed equals the current gear's gearSpeeds entry, and gear 0
                // uses the first entry.
                rpm = (speed << 10) / gearSpeeds[gear - 1];
            } else {
                rpm = (speed << 10) / gearSpeeds[0];
            }
            // At most one shift per tick: up above 896 (seven eighths of gear speed), down below
            // 597 but never under gear 1.
            if (rpm > 896 && gear < stats[3]) {
                gear++;
                InputHandler.play(7, false);
            }
            if (gear > 1 && rpm < 597) {
                gear--;
            }
            // The distance moved this tick is 31 * speed / 32768.
            int step = 31 * speed >> 15;
            if (drifting) {
                Config.driftDistance += step;
            }
            position += step;
            if (ground >= altitude) {
                // The road curve drifts the car outward while sideSpeed steers it back. slip
                // adds a wall rebound that fades by 8 per tick.
                lateralPos -= currentRoad.curve * (8192 - FixedMath.cos(step << 11 >> 13)) >> 10;
                lateralPos += sideSpeed * (8192 - FixedMath.cos(step << 11 >> 13)) >> 10;
                lateralPos += slip;
            }
            // slip fades by 8 per tick, so a wall rebound of 32 lasts four ticks.
            if (slip > 0) {
                slip -= 8;
                if (slip < 0) {
                    slip = 0;
                }
            } else if (slip < 0) {
                slip += 8;
                if (slip > 0) {
                    slip = 0;
                }
            }
            // Hitting a wall clamps lateralPos to ±576, stops sideways speed into the wall,
            // rebounds through slip and costs a seventh of speed: 7000 becomes 6000.
            if (lateralPos > 576) {
                if (sideSpeed > 0) {
                    sideSpeed = 0;
                }
                slip = -32;
                rightHitTimer = 4;
                lateralPos = 576;
                speed -= speed / 7;
                drifting = false;
                InputHandler.vibrate(200);
                InputHandler.play(11, false);
                launchBoost = false;
                sparkTimer = 16;
                comboTimer = 0;
                nitro += pendingNitro;
                pendingNitro = 0;
                Config.collisionCount++;
            }
            if (lateralPos < -576) {
                if (sideSpeed < 0) {
                    sideSpeed = 0;
                }
                slip = 32;
                leftHitTimer = 4;
                lateralPos = -576;
                speed -= speed / 7;
                drifting = false;
                InputHandler.vibrate(200);
                InputHandler.play(11, false);
                launchBoost = false;
                sparkTimer = 16;
                comboTimer = 0;
                nitro += pendingNitro;
                pendingNitro = 0;
                Config.collisionCount++;
            }
        }
        // Boost drains faster at higher levels: about 162, 194 and 194 ticks for levels 1, 2 and
        // 3.
        if (boost > 0) {
            if (boostLevel == 1) {
                boost -= 6501;
            } else if (boostLevel == 2) {
                boost -= 10835;
            } else if (boostLevel == 3) {
                boost -= 16252;
            }
            if (boost <= 0) {
                boost = 0;
                // When boost runs out a combo window opens for boostLevel * 1000 / 31 ticks: 32,
                // 64 or 96.
                comboTimer = boostLevel * 1000 / 31;
                boostLevel = 0;
            }
        }
        if (comboTimer > 0) {
            comboTimer--;
            // Pending drift charge joins nitro only when the combo window closes.
            if (comboTimer == 0) {
                nitro += pendingNitro;
                pendingNitro = 0;
            }
        }
        if (sparkTimer > 0) {
            sparkTimer--;
        }
        frame++;
        // steerReleased lasts only until the next update.
        steerReleased = false;
        // saveBounds from Racer runs at the end of every tick, in every state.
        super.saveBounds();
    }

    /**
     * Dropping all keys keeps the engine idle before the start and driving during the race.
     */
    public final void releaseKeys() {
        steer = 0;
        throttle = state == 1 ? 0 : 1;
        steerReleased = true;
    }

    /**
     * Maps key codes to control fields, then tracks the last held direction so it can be released
     * later. Steering, braking and drift requests work only in states 2 and 3, and boost only in
     * state 2.
     */
    public final void handleKey(int key) {
        switch (key) {
            case 384:
            case 8320:
                if (state == 2 || state == 3)
                    steer = 2;
                break;
            case 385:
            case 8321:
                if (state == 2 || state == 3)
                    steer = 1;
                break;
            case 386:
            case 8322:
                // Accelerating in state 2 while still in neutral takes first gear; throttle 1 is
                // set in any state, which also revs before the start.
                if (state == 2 && gear == 0) {
                    Config.touchRegionsSet = false;
                    Buffers.clearTouchRegions();
                    gear = 1;
                }
                throttle = 1;
                break;
            case 387:
            case 8323:
                if (state == 2 || state == 3) {
                    brakeFlash = 3;
                    throttle = 2;
                    InputHandler.play(12, true);
                }
                break;
            case 388:
            case 8324:
                // Boost takes whole bars only: nitro of 2.5 bars (2621440) gives level 2, boost
                // 2097152 and leaves 524288; below one bar nothing changes.
                if (boost == 0 && state == 2) {
                    boostLevel = nitro / 1048576;
                    boost = boostLevel * 1048576;
                    nitro -= boost;
                }
                break;
            case 640:
            case 16512:
                steer = 0;
                steerReleased = true;
                break;
            case 641:
            case 16513:
                steer = 0;
                steerReleased = true;
                break;
            // Releasing accelerate or brake returns to driving throttle, except before the start,
            // where the engine idles and brake lights flash.
            case 642:
            case 643:
            case 16514:
            case 16515:
                throttle = 1;
                if (state == 1) {
                    brakeFlash = 3;
                    throttle = 0;
                }
                if (state == 2) {
                    InputHandler.stopSound(12);
                }
                break;
            case 2176:
            case 10368:
                if (state == 2 || state == 3)
                    driftRequest = 1;
                break;
            case 2177:
            case 10369:
                if (state == 2 || state == 3)
                    driftRequest = 2;
                break;
            default:
                break;
        }
        // remember the held direction key so it can be released on a later event
        if ((key & 0x2000) > 0 && (key & 0xff) != 255) {
            // Only low bytes 128..131 are remembered.
            switch (key & 0xff) {
                case 128:
                case 129:
                case 130:
                case 131:
                    heldKey = key & 0xff;
                    break;
                default:
                    break;
            }
        }
        // A key with flag 0x8000 and another low byte releases the remembered key by recursing
        // with heldKey | 0x4000: 128 becomes 16512, the steer-release case, and 130 becomes 16514,
        // which resets throttle.
        if ((key & 0x8000) > 0 && (key & 0xff) != 255 && heldKey != (key & 0xff)) {
            switch (heldKey) {
                case 128:
                case 129:
                case 130:
                case 131:
                    handleKey(heldKey | 0x4000);
                    heldKey = 0;
                    break;
                default:
                    break;
            }
        }
        // In the recursive call the low byte equals heldKey, so this block is skipped there and
        // only the caller clears heldKey.
        if ((key & 0x4000) > 0 && heldKey != (key & 0xff)) {
            if (heldKey != 0)
                handleKey(heldKey | 0x4000);
            heldKey = 0;
        }
    }

    /**
     * Puts controls back to the state's default; states other than 1 and 2 are left as they are.
     */
    public final void resetControls() {
        if (state == 1) {
            throttle = 0;
            return;
        }
        if (state == 2) {
            throttle = 1;
            steer = 0;
        }
    }

    /**
     * Draws the car and its effects, back to front: streaks, drop shadows, smoke, body, brake
     * attachments, pose frame, overlay, sparks, brake lights, boost flames and the star streaks.
     * Smoke timers and brakeFlash count down here, once per drawn frame.
     */
    public final void render(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 240, 400);
        // Screen position across the road: y of 1024 gives 160.
        int baseX = 200 - y * 80 / 2048;
        int top;
        // top is where the body image starts; bottom is its far edge, used as the ground line for
        // points.
        int bottom = (top = 15 + Config.cameraBounce * 80 / (Config.nearDepth << 1)) + bodyFrames[5].getHeight();
        // lift is the height above the road in screen units; it is 0 whenever the car is on the
        // ground.
        int lift = (altitude - lastGround) * 80 / (Config.nearDepth << 3) >> 10;
        int dir;
        // Picks the body frame from steerAngle. dir stops at the first index where |steerAngle| is
        // not strictly inside steerAngleLimits[dir], so steerAngleLimits[0] is the widest angle and dir 5 is
        // the straight pose. With steerAngle 0 the loop only ends at an entry of 0 or less, so
        // such an entry must exist by index 5.
        for (dir = 0; steerAngle > -steerAngleLimits[dir] && steerAngle < steerAngleLimits[dir]; dir++) {
        }
        if (steerAngle < 0) {
            // Negative angles use the mirrored directions: dir 1 becomes 9.
            dir = 10 - dir;
        }
        Image image = bodyFrames[dir];
        int centerX = baseX + baseOffsets[dir];
        // Streaks behind the car only on the ground, while moving and either braking or with a
        // drift direction set.
        if (lift == 0 && (driftDir != 0 || throttle == 2) && speed > 0) {
            int shade = RoadSegment.getSegment(segmentIdx).darkRoad ? 1 : 0;
            int[] anchors = frameAnchors[dir];
            graphics.setColor(3158064);
            RoadSegment.getSegment(segmentIdx);
            for (int k = 0; k < 4; k++) {
                int anchorX = anchors[k << 1];
                // Rotated coordinates: lineX is the screen column from the point's height, lineY
                // the screen row from its x.
                int lineX = bottom - anchors[(k << 1) + 1];
                int lineY = anchorX + centerX;
                int off = 7;
                // off runs 6 down to -6, drawing 13 lines to screen column 0 with the shade at off
                // + 7.
                while (--off > -7) {
                    graphics.setColor(shadeTable[shade][off + 7]);
                    graphics.drawLine(lineX, lineY + off, 0, lineY + off);
                }
                graphics.setClip(0, 0, 400, 400);
            }
        }
        int left = centerX - (image.getWidth() >> 1);
        Image drop;
        // Each drop point is drawn with image 203 centred on it.
        int halfW = (drop = ResourceLoader.getImage(203)).getWidth() / 2;
        int halfH = drop.getHeight() / 2;
        int[] points;
        int n = (points = dropPoints[dir]).length;
        while (--n >= 0) {
            int pointY = points[n];
            n--;
            int pointX = points[n];
            graphics.drawRegion(drop, 0, 0, drop.getWidth(), drop.getHeight(), 5, bottom - pointY - halfH, left + pointX - halfW,
                    0);
        }
        // carBottom follows the car up in the air; bottom stays on the road for shadows and
        // sparks.
        int carBottom = bottom - lift;
        if (landingTimer > 0) {
            landingTimer--;
            int[] smoke = smokePoints[dir];
            // Mirrored directions swap the two landing spots and their flip flags.
            if (dir > 5) {
                Racer.drawSmoke(graphics, left + smoke[6], carBottom - smoke[7], landingTimer, false);
                Racer.drawSmoke(graphics, left + smoke[4], carBottom - smoke[5], landingTimer, true);
            } else {
                Racer.drawSmoke(graphics, left + smoke[4], carBottom - smoke[5], landingTimer, false);
                Racer.drawSmoke(graphics, left + smoke[6], carBottom - smoke[7], landingTimer, true);
            }
        }
        if (leftHitTimer > 0) {
            leftHitTimer--;
            int[] smoke = smokePoints[dir];
            if (dir > 5) {
                Racer.drawSmoke(graphics, left + smoke[2], carBottom - smoke[3], leftHitTimer, false);
            } else {
                Racer.drawSmoke(graphics, left + smoke[0], carBottom - smoke[1], leftHitTimer, false);
            }
        }
        if (rightHitTimer > 0) {
            rightHitTimer--;
            int[] smoke = smokePoints[dir];
            if (dir > 5) {
                Racer.drawSmoke(graphics, left + smoke[0], carBottom - smoke[1], rightHitTimer, true);
            } else {
                Racer.drawSmoke(graphics, left + smoke[2], carBottom - smoke[3], rightHitTimer, true);
            }
        }
        int shake;
        // shake is bounce / 2048 clamped to ±4: bounce 5000 gives 2, 20000 gives 4.
        if ((shake = bounce >> 11) > 4) {
            shake = 4;
        }
        if (shake < -4) {
            shake = -4;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5, top - lift + shake, left, 0);
        // Attachments are drawn only while braking, with their bottom edge at the stored height.
        if (throttle == 2) {
            int count = attachPoints[dir].length;
            while (count-- > 0) {
                int pointY = attachPoints[dir][count--];
                int pointX = attachPoints[dir][count--];
                int imageIdx = attachPoints[dir][count];
                graphics.drawRegion(attachImages[imageIdx], 0, 0, attachImages[imageIdx].getWidth(), attachImages[imageIdx].getHeight(), 5,
                        carBottom - pointY + shake - attachImages[imageIdx].getHeight(), left + pointX, 0);
            }
        }
        if (frameSets[dir] != null && frameSets[dir].length > 0) {
            // driftPose -1024..1024 maps to pose 0..length-1: with five poses, 0 gives pose 2.
            int pose = (driftPose - -1024) * (frameSets[dir].length - 1) / 2048;
            // A drift in direction 1, or steering to negative angles when not drifting, reverses
            // the pose order.
            if (drifting && driftDir == 1) {
                pose = frameSets[dir].length - 1 - pose;
            }
            if (!drifting && steerAngle < 0) {
                pose = frameSets[dir].length - 1 - pose;
            }
            Image[] images = frameSets[dir][pose];
            int[] offsets = frameOffsets[dir][pose];
            if (images != null && images.length > 0) {
                // Each animation frame shows for two updates.
                int frameIdx = frame / 2 % images.length;
                Image frameImage;
                if ((frameImage = images[frameIdx]) != null) {
                    graphics.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 5,
                            carBottom - offsets[(frameIdx << 1) + 1] - frameImage.getHeight(), left + offsets[frameIdx << 1], 0);
                }
            }
        }
        if (overlays[dir] != null && overlays[dir].length > 0) {
            int frameIdx = frame / 2 % overlays[dir].length;
            Image frameImage;
            if ((frameImage = overlays[dir][frameIdx]) != null) {
                graphics.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 5,
                        carBottom - overlayOffsets[dir][(frameIdx << 1) + 1] - frameImage.getHeight(), left + overlayOffsets[dir][frameIdx << 1], 0);
            }
        }
        // Sparks need the car on the ground and moving, and any of drifting, braking or a running
        // sparkTimer.
        if (lift == 0 && (drifting || throttle == 2 || sparkTimer > 0) && speed > 0) {
            int midX = left + (image.getWidth() >> 1);
            int[] sparks = glowPoints[dir];
            for (int k = 0; k < sparks.length; k++) {
                if (k < 4) {
                    Racer.drawBigSpark(graphics, midX + sparks[k++], bottom - sparks[k], frame >> 2);
                } else {
                    Racer.drawSpark(graphics, midX + sparks[k++], bottom - sparks[k], frame >> 2);
                }
            }
        }
        if (brakeFlash > 0) {
            int[] lights;
            // Pairs are read from the end: lights[count] is y and lights[count - 1] is x.
            for (int count = (lights = brakeLightPoints[dir]).length; count-- > 0; count--) {
                Racer.drawBrakeLight(graphics, carBottom - lights[count] + shake, left + lights[count - 1], brakeFlash);
            }
            brakeFlash--;
        }
        if (boost > 0) {
            int[] flames;
            for (int count = (flames = boostPoints[dir]).length; count-- > 0; count--) {
                Racer.drawBoostFlame(graphics, left + flames[count - 1], carBottom - flames[count] + shake, dir, frame >> 2);
            }
            if (boost > 0) {
                int intensity;
                // Streaks appear only above half of maxSpeed, one step of intensity per 4096 of
                // extra speed.
                if ((intensity = speed - maxSpeed / 2 >> 12) < 0) {
                    intensity = 0;
                }
                // fade the star streaks in and out at the ends of the boost
                if (boost < 349525) {
                    // 349525 is a third of a bar: with intensity 10, boost 174762 gives 4. Boost
                    // counts down, so the other branch fades in at the start.
                    flashAlpha = intensity * boost / 349525;
                } else if (boost > 1048576 * boostLevel - 349525) {
                    flashAlpha = intensity * (1048576 * boostLevel - boost) / 349525;
                } else {
                    flashAlpha = intensity;
                }
                // The streak colour follows the boost level, as in the HUD tints.
                int color = 16744448;
                if (boostLevel == 2) {
                    color = 65280;
                } else if (boostLevel == 3) {
                    color = 255;
                }
                if (flashAlpha > 0) {
                    int k = 64;
                    while (k-- > 0) {
                        // Stars move closer by flashAlpha * 1024 / 150 per frame and respawn once
                        // their depth drops under 1.
                        starField[k][2] -= (flashAlpha << 10) / 150;
                        if (starField[k][2] < 1) {
                            starField[k][0] = FixedMath.random() % 2 == 0 ? -FixedMath.random() % 102400 - 6400 : FixedMath.random() % 102400 + 6400;
                            starField[k][1] = FixedMath.random() % 2 == 0 ? -FixedMath.random() % 102400 - 6400 : FixedMath.random() % 102400 + 6400;
                            starField[k][2] = FixedMath.random() % 1024 + 1;
                        }
                    }
                    graphics.setColor(16777215);
                    int star = 64;
                    while (star-- > 0) {
                        int starX = starField[star][0];
                        int starY = starField[star][1];
                        int depth;
                        int tailDepth;
                        // The tail sits deeper by flashAlpha * 10.24, so stronger boosts give
                        // longer streaks.
                        if ((tailDepth = (depth = starField[star][2]) + 1024 * flashAlpha / 100) < 1) {
                            tailDepth = 1;
                        }
                        int headX = starX / depth + 200;
                        int headY = starY / depth + 120;
                        int tailX = starX / tailDepth + 200;
                        int tailY = starY / tailDepth + 120;
                        // Nearer stars are brighter; the value is ORed into each colour channel.
                        int bright = 255 - (depth >> 2);
                        graphics.setColor((color >> 16 & 0xff | bright) << 16 | (color >> 8 & 0xff | bright) << 8
                                | (color & 0xff | bright));
                        // Rotated like the sprites: screen x comes from the vertical offset and
                        // screen y from the horizontal one.
                        graphics.drawLine(240 - headY, headX, 240 - tailY, tailX);
                    }
                }
            }
        }
    }

    /**
     * Draws the nitro bar: each bar is 1048576 units and 18 pixels (15 fill plus a 3 gap) after a
     * 3-pixel margin. The active boost is drawn in its level tint, stored nitro in the plain fill
     * and pending nitro in red, each clipped to its span.
     */
    public final void drawHud(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 400);
        g.drawRegion(panel, 0, 0, panel.getWidth(), panel.getHeight(), 5, 240 - y + 1, x, 0);
        // With no boost running, the stored nitro starts right after the margin.
        int boostEnd = 3;
        // level counts whole bars of boost plus nitro; pendingLevel adds pending charge.
        int level = (boost + nitro) / 1048576;
        int pendingLevel = (boost + nitro + pendingNitro) / 1048576;
        hudLevel = 0;
        if (boost > 0) {
            // Outlines blink on for 8 frames and off for 8 while boosting, and on a 16-frame cycle
            // when idle.
            if ((frame & 8) > 0) {
                // The clip width 3 + 15L + 3(L - 1) + 2 spans exactly L bars of outline.
                g.setClip(240 - y - 1, x, 240 - (barFrame.getHeight() + 2), 3 + 15 * boostLevel + 3 * (boostLevel - 1) + 2);
                if (boostLevel == 1) {
                    g.drawRegion(outlineOrange, 0, 0, outlineOrange.getWidth(), outlineOrange.getHeight(), 5, 240 - y, x - 1, 0);
                } else if (boostLevel == 2) {
                    g.drawRegion(outlineGreen, 0, 0, outlineGreen.getWidth(), outlineGreen.getHeight(), 5, 240 - y, x - 1, 0);
                } else if (boostLevel == 3) {
                    g.drawRegion(outlineBlue, 0, 0, outlineBlue.getWidth(), outlineBlue.getHeight(), 5, 240 - y, x - 1, 0);
                }
                hudLevel = boostLevel;
            }
            // Boost of 1.5 bars ends at 3 + 18 + 7 = 28 pixels.
            boostEnd = 3 + boost / 1048576 * 18 + 15 * (boost % 1048576) / 1048576;
            g.setClip(240 - y, x, 240 - barFrame.getHeight(), boostEnd);
            if (boostLevel == 1) {
                g.drawRegion(fillOrange, 0, 0, fillOrange.getWidth(), fillOrange.getHeight(), 5, 240 - y, x, 0);
            } else if (boostLevel == 2) {
                g.drawRegion(fillGreen, 0, 0, fillGreen.getWidth(), fillGreen.getHeight(), 5, 240 - y, x, 0);
            } else if (boostLevel == 3) {
                g.drawRegion(fillBlue, 0, 0, fillBlue.getWidth(), fillBlue.getHeight(), 5, 240 - y, x, 0);
            }
        } else if (pendingNitro > 0) {
            if ((frame & 8) > 0) {
                g.setClip(0, 0, 240, 400);
                g.drawRegion(outlineRed, 0, 0, outlineRed.getWidth(), outlineRed.getHeight(), 5, 240 - y, x, 0);
            }
        } else if ((frame & 0x10) > 0) {
            g.setClip(240 - y - 1, x, 240 - (barFrame.getHeight() + 2), 3 + level * 15 + 3 * (level - 1) + 2);
            if (level == 1) {
                g.drawRegion(outlineOrange, 0, 0, outlineOrange.getWidth(), outlineOrange.getHeight(), 5, 240 - y, x - 1, 0);
            } else if (level == 2) {
                g.drawRegion(outlineGreen, 0, 0, outlineGreen.getWidth(), outlineGreen.getHeight(), 5, 240 - y, x - 1, 0);
            } else if (level == 3) {
                g.drawRegion(outlineBlue, 0, 0, outlineBlue.getWidth(), outlineBlue.getHeight(), 5, 240 - y, x - 1, 0);
            }
            hudLevel = level;
        }
        // With 1.5 bars of boost and 0.5 of nitro, total 2 bars, nitro fills from 28 to 39.
        int nitroEnd = 3 + level * 18 + 15 * ((boost + nitro) % 1048576) / 1048576;
        g.setClip(240 - y, x + boostEnd, 240 - barFrame.getHeight(), nitroEnd - boostEnd);
        g.drawRegion(fillImage, 0, 0, fillImage.getWidth(), fillImage.getHeight(), 5, 240 - y, x, 0);
        int pendingEnd = 3 + pendingLevel * 18 + 15 * ((boost + nitro + pendingNitro) % 1048576) / 1048576;
        g.setClip(240 - y, x + nitroEnd, 240 - barFrame.getHeight(), pendingEnd - nitroEnd);
        g.drawRegion(fillRed, 0, 0, fillRed.getWidth(), fillRed.getHeight(), 5, 240 - y, x, 0);
        g.setClip(0, 0, 240, 400);
        // The bar frame is drawn last, over all fills.
        g.drawRegion(barFrame, 0, 0, barFrame.getWidth(), barFrame.getHeight(), 5, 240 - y + 1, x, 0);
    }
}
