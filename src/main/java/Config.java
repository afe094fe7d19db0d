/*
 * Runs one race of a pseudo-3D road racer from a single static state. startRace loads fonts, the
 * track file, the sky and backdrop images, textures and models, builds four AI cars and the
 * player, and resets the clock; releaseAssets drops all of it again. paint advances the simulation
 * in fixed 31 ms steps up to the elapsed wall time: it sorts racers by track position, updates
 * them, resolves collisions, records lap times and queues countdown and finish overlays. It then
 * projects the track ahead into 11-int strip records and paints backdrop, sky and road from far to
 * near with items and models, then the racers, HUD, minimap and one overlay. initArrays must run
 * before startRace, and startRace before paint or handleKey. All drawing uses a logical 400 by 240
 * view turned on the device, so a logical point (x, y) lands at device (240 - y, x) and images go
 * through drawRegion with transform 5, the MIDP 90-degree rotation.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one race exists at a time and all methods read and
 * write the same fields.
 */
public final class Config implements Drawable2 {
    /**
     * Counts, per simulation step and per AI car, the times resolveCollision reported a hit
     * involving the player; zeroed by startRace and resetRace.
     */
    public static int collisionCount;
    public static int driftDistance;
    /**
     * Starts growing by 31 per step once the player is in state 3; paint ends the race when it
     * passes 3000.
     */
    public static int finishTimer;
    /**
     * Wall-clock time of the previous paint, startPlay or resetRace, used to measure frame time.
     */
    private static long lastFrameTime;
    /**
     * Accumulated wall time, capped per frame; the step loop runs raceTime up to it.
     */
    private static int targetTime;
    /**
     * Simulation clock in ms; resetRace sets it to -8000 and paint only adds 31, so it is always
     * -8000 plus a multiple of 31.
     */
    public static int raceTime;
    /**
     * Lap times in ms, rounded to 10; the current lap's entry is rewritten every step, is negative
     * during the countdown, and is shown as placeholder text while not positive.
     */
    public static int[] lapTimes = new int[3];
    public static int totalTime;
    /**
     * Flat list of pairs: an overlay graphic followed by an int[] whose first two values are start
     * time and duration in raceTime ms.
     */
    private static Vector overlayQueue;
    private static Image minimapImage;
    /**
     * Smoothed rev value behind the tachometer needle, kept at 102 or more once a frame has been
     * drawn.
     */
    private static int needleRpm;
    /**
     * Smoothed copy of twice the player's speed; the HUD shows it shifted right by 10.
     */
    private static int displayedSpeed;
    /**
     * Shared scratch buffer filled by formatTime and by the lap-time drawing, so its text only
     * holds until the next fill.
     */
    private static StringBuffer textBuffer = new StringBuffer(8);
    public static boolean touchRegionsSet;
    public static RoadScene player;
    /**
     * The four AI cars in grid-slot order; unlike sprites, this order never changes.
     */
    private static RacerCar[] aiCars;
    /**
     * All racers, AI cars first and the player last when built; re-sorted every step so index 0 is
     * the one furthest along and index + 1 is the rank.
     */
    private static Racer[] sprites;
    /**
     * Per-slot grid offsets built by initArrays and added to startOffset for each AI car.
     */
    private static int[] gridOffsets;
    /**
     * One entry per Racer.cars item; startRace reads the entry at charSet for the player's color,
     * and this file only allocates it.
     */
    public static int[] carColors;

    // Presets for the AI cars, picked by index when a race starts
    public static int[][] colorTable = {
            {1400, -8, -8},
            {1176, 0, -24},
            {1008, 0, 0},
            {904, 7, 0},
            {472, -8, -24},
            {256, 0, 0},
            {128, 0, 0},
            {0, 0, 0},
            {0, -232, -40},
            {0, -224, -184},
            {0, -240, 16}
    };

    // Added to a picked preset index to get the one actually used
    private static int[] presetSteps = {
            2, 2, 0, 0,
            3, 3, 0, 0,
            0, 0, 0
    };
    /**
     * Track position of the camera; every depth in the draw list is measured from it.
     */
    private static int cameraOffset;
    private static int cameraLateral;
    /**
     * Smoothed vertical bounce, moved toward a target clamped to -128..64; it is subtracted from
     * the focal length each frame.
     */
    public static int cameraBounce;
    /**
     * Also subtracted from the focal length; each step shrinks it to 7/8 (64, 56, 49, ...), and
     * while it is positive cameraBounce snaps to its target.
     */
    public static int landingJolt;
    /**
     * Set only by initProjection; during paint it is 256 minus cameraBounce and landingJolt, and
     * every strip's road y starts from it.
     */
    public static int focalLength;
    /**
     * Depth of the first draw record; initProjection sets it to 64.
     */
    public static int nearDepth;
    /**
     * Resource ids of the two alternating backdrop tiles, read from the end of the track file.
     */
    private static int backdropTileA;
    private static int backdropTileB;
    /**
     * crestY and crestDepth hold the screen y and depth of the first strip that projects lower
     * than the strip before it, where the road drops behind a rise; 240 and 8192 mean no such
     * strip this frame.
     */
    public static int crestY;
    public static int crestDepth;
    /**
     * Indexed by h + 120 for h from -120 to 120.
     */
    private static int[] perspectiveTable;
    /**
     * Scratch space for the per-frame strip records, 11 ints each.
     */
    private static int[] drawList;
    /**
     * ARGB copies of the sky image and of the resource right after it, both sized from the sky
     * image.
     */
    private static int[] backgroundPixels;
    private static int[] overlayPixels;
    private static int backgroundWidth;
    private static int backgroundHeight;
    /**
     * The player's 1-based rank, fixed when the player crosses the end of lap 3.
     */
    public static int finishPlace;
    /**
     * Noise strips drawn under the road; the dark one is used for segments with darkRoad set.
     */
    private static Image roadTexture;
    private static Image roadTextureDark;
    /**
     * segmentIndex, segmentStart, currentSegment and segmentEnd follow the segment under the
     * camera's near plane. segmentStart keeps growing across laps to match cameraOffset, while
     * segmentIndex wraps at the segment count.
     */
    private static int segmentIndex;
    private static int segmentStart;
    private static RoadSegment currentSegment;
    private static int segmentEnd;
    /**
     * Sum of curve times length over the segments the camera has passed; paint uses it to scroll
     * the backdrop and sky sideways.
     */
    private static int roadHeading;

    static {
        roadTexture = null;
        roadTextureDark = null;
        segmentIndex = 0;
        segmentStart = 0;
        currentSegment = null;
        segmentEnd = 0;
        roadHeading = 0;
    }

    /**
     * Builds a one-pixel-high opaque image of length pixels. Each pixel is bgColor with
     * FixedMath.random() % 28 added to red and % 24 added to green and blue, which gives the road
     * its grain. It fills Buffers.pixelBuffer from the last index down, so that buffer must hold
     * at least length ints, and its contents are overwritten.
     */
    private static Image createNoiseImage(int length, int bgColor) {
        int width = length;
        int height = 1;
        while (length-- > 0) {
            int r = (bgColor >> 16) + FixedMath.random() % 28;
            int g = (bgColor >> 8 & 255) + FixedMath.random() % 24;
            int b = (bgColor & 255) + FixedMath.random() % 24;
            Buffers.pixelBuffer[length] = (r << 16 | g << 8 | b);
        }
        return Image.createRGBImage(Buffers.pixelBuffer, width, height, false);
    }

    /**
     * Must run once before startRace. It allocates the per-race arrays, fills the projection table
     * at focal length 256 and builds the grid offsets.
     */
    public static void initArrays() {
        carColors = new int[Racer.cars.length];
        drawList = new int[170];
        perspectiveTable = new int[241];
        initProjection(256);
        gridOffsets = new int[4];
        int i = 4;
        while (i-- > 0) {
            // Slot i gets (i - 2) * 2730 plus 5460 times (2i / 4 - 1), so slots 0 to 3 get -10920,
            // -8190, 0 and 2730 before the adjustment below.
            gridOffsets[i] = (i - 2) * 2730 + 5460 * ((i << 1) / 4 - 1);
        }
        // Moves slot 3 from 2730 to 5460.
        gridOffsets[3] += 2730;
    }

    /**
     * Loads everything a race needs and builds the field, incrementing Buffers.loadProgress after
     * each stage. The outer catch swallows any failure, so a failing stage silently skips every
     * later one, including resetRace and the road textures. The font blocks each have their own
     * catch, so a bad font only leaves that one FontRenderer field unchanged.
     */
    public static void startRace(int mapId, int charSet, int startOffset, int difficulty) {
        int nearRoadWidth;
        int nearScale;
        try {
            FontRenderer.caption = null;
            collisionCount = 0;
            driftDistance = 0;
            finishTimer = 0;
            ResourceLoader.release();
            Buffers.loadProgress++;
            try {
                // Resources 0 to 3 are flagged with 1 and released, and their bytes are then
                // parsed below as four font files. Each is cleared from the cache once read.
                ResourceLoader.setFlag(0, 1);
                ResourceLoader.setFlag(1, 1);
                ResourceLoader.setFlag(2, 1);
                ResourceLoader.setFlag(3, 1);
                ResourceLoader.release();
            } catch (Exception e) {
            }
            try {
                DataInputStream fontStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(0)));
                FontRenderer.smallFont = FontRenderer.readFont(12, fontStream, -3, false, 0, 16777215);
                fontStream.close();
            } catch (Exception e2) {
            }
            ResourceLoader.clearCache(0, 3);
            try {
                DataInputStream fontStream2 = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(1)));
                FontRenderer.mediumFont = FontRenderer.readFont(15, fontStream2, -2, false, 0, 16711744);
                fontStream2.close();
            } catch (Exception e3) {
            }
            ResourceLoader.clearCache(1, 3);
            try {
                DataInputStream fontStream3 = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(2)));
                FontRenderer.largeFont = FontRenderer.readFont(6, fontStream3, -1, false, 0, 16777215);
                // reset() reaches the underlying ByteArrayInputStream, whose mark defaults to
                // position 0, so the same bytes are parsed again as a second font that differs
                // only in color.
                fontStream3.reset();
                FontRenderer.highlightFont = FontRenderer.readFont(6, fontStream3, -1, false, 0, 16711744);
                fontStream3.close();
            } catch (Exception e4) {
            }
            ResourceLoader.clearCache(2, 3);
            try {
                DataInputStream fontStream4 = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(3)));
                FontRenderer.numberFont = FontRenderer.readFont(10, fontStream4, 0, false, 0, 16719904);
                fontStream4.close();
            } catch (Exception e5) {
            }
            ResourceLoader.clearCache(3, 3);
            overlayQueue = new Vector();
            Buffers.buildPauseMenu();
            Buffers.loadProgress++;
            ResourceLoader.setFlagRange(655417, 2);
            ResourceLoader.release();
            Buffers.loadProgress++;
            RoadScene.loadResources();
            Buffers.loadProgress++;
            // The track path is the string resource named in column 0 of the map's trackDefs row,
            // and column 2 is handed on as the map id for the minimap.
            loadTrack(ResourceLoader.getString(Buffers.trackDefs[mapId][0]), Buffers.trackDefs[mapId][2]);
            Buffers.loadProgress++;
            Sprite.loadTextures();
            Buffers.loadProgress++;
            RoadSegment.loadResources();
            Buffers.loadProgress++;
            Renderer3D.reloadModels();
            Buffers.loadProgress++;
            aiCars = new RacerCar[4];
            int minChar = 0;
            int maxChar = 2;
            // AI character range: difficulty 0 or 1 gives characters 9 to 14, difficulty 2 gives 3
            // to 8, and anything higher gives 0 to 2.
            if (difficulty < 2) {
                minChar = 9;
                maxChar = 14;
            } else if (difficulty < 3) {
                minChar = 3;
                maxChar = 8;
            }
            int presetIdx = FixedMath.random() % colorTable.length;
            int carIdx = 0;
            // Two passes fill all four slots: pass 0 builds slot 0 and copies it to slot 3, and
            // pass 1 builds slot 1 and copies it to slot 2.
            while (carIdx < 2) {
                // The preset advances by colorTable.length * 2 / 4, which is 5 for 11 presets, and
                // then by that preset's step. Starting from 3: 3 + 5 = 8 (step 0) for slots 0 and
                // 3, then 13 % 11 = 2 (step 0) for slots 1 and 2.
                presetIdx = (presetIdx + ((colorTable.length << 1) / 4)) % colorTable.length;
                presetIdx += presetSteps[presetIdx];
                // For the 9 to 14 range this is random % 6 + 9.
                int charIdx = FixedMath.random() % ((maxChar - minChar) + 1) + minChar;
                aiCars[carIdx] = new RacerCar(charIdx, gridOffsets[carIdx] + startOffset, presetIdx);
                Buffers.loadProgress++;
                // The car on the opposite grid slot is a copy of this one
                int mirror = 3 - carIdx;
                if (mirror != carIdx) {
                    aiCars[mirror] = aiCars[carIdx].copyWithOffset(gridOffsets[mirror] + startOffset);
                }
                Buffers.loadProgress++;
                carIdx++;
            }
            // The player gets the chosen character and that character's entry in carColors.
            player = new RoadScene(charSet, carColors[charSet]);
            Buffers.loadProgress++;
            // sprites starts as AI slots 0 to 3 followed by the player; the first step's sort
            // reorders it.
            sprites = new Racer[aiCars.length + 1];
            for (int i = aiCars.length; i-- > 0; ) {
                sprites[i] = aiCars[i];
            }
            sprites[aiCars.length] = player;
            // resetRace needs player, aiCars, overlayQueue and the loaded segments, all of which
            // exist at this point.
            resetRace();
            // At focal length 256 this is 81920 / 170 = 481, so nearRoadWidth is 721 and the
            // noise strips are 1442 px wide.
            nearScale = 81920 / (focalLength * 80 / 120);
            nearRoadWidth = nearScale + (nearScale >> 1);
            // Two noise strips of the same width from different base colors; paint picks one per
            // band from the segment's darkRoad flag.
            roadTexture = createNoiseImage(nearRoadWidth << 1, 2437168);
            roadTextureDark = createNoiseImage(nearRoadWidth << 1, 1185816);
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the binary track into RoadSegment entries, then loads the sky pixels, the backdrop
     * tiles and the minimap. The four try blocks are independent, so each later stage still runs
     * when an earlier one fails.
     */
    private static void loadTrack(String trackPath, int mapId) {
        int skyId = -1;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(trackPath.getClass().getResourceAsStream(trackPath));
            // Everything is a big-endian int. The file holds a segment count and then, per
            // segment: length, curve, height divisor, sky id, sky variant, top color, bottom color
            // and band value, followed by a scenery list, a model list and an item list, each
            // preceded by its count. Three ints close the file: the sky id and the two backdrop
            // tile ids.
            int segCount = dis.readInt();
            while (segCount-- > 0) {
                int segmentLength = dis.readInt();
                int segmentCurve = dis.readInt();
                int segmentHeightDivisor = dis.readInt();
                int segmentSpriteId = dis.readInt();
                int segmentSpriteVariant = dis.readInt();
                int topColor = dis.readInt();
                int bottomColor = dis.readInt();
                int boost = dis.readInt();
                RoadSegment segment = new RoadSegment(segmentLength, segmentCurve, segmentHeightDivisor);
                RoadSegment.addSegment(segment);
                // A sprite id of -1 skips setSky for that segment.
                if (segmentSpriteId != -1) {
                    segment.setSky(segmentSpriteId, segmentSpriteVariant);
                }
                segment.setColors(topColor, bottomColor);
                segment.setBandColor(boost);
                int eventCount = dis.readInt();
                while (eventCount-- > 0) {
                    // Java evaluates arguments left to right, so the first int read is the first
                    // argument.
                    segment.addScenery(dis.readInt(), dis.readInt());
                }
                int spriteCount = dis.readInt();
                while (spriteCount-- > 0) {
                    int spriteType = dis.readInt();
                    int spriteXPos = dis.readInt();
                    int spriteParam = dis.readInt();
                    // Each model record is three ints followed by whatever Renderer3D.read
                    // consumes, so a record of a different size misaligns every later field.
                    Renderer3D model = new Renderer3D();
                    model.read(dis);
                    segment.addModel(spriteType, model, spriteXPos, spriteParam);
                }
                int itemCount = dis.readInt();
                while (itemCount-- > 0) {
                    int posX = dis.readInt();
                    int posY = dis.readInt();
                    int width = dis.readInt();
                    int height = dis.readInt();
                    int scale = dis.readInt();
                    int color = dis.readInt();
                    int extra = dis.readInt();
                    // Items with posY == -1 carry one more value
                    if (posY == -1) {
                        int boostId = dis.readInt();
                        segment.addItem(new Sprite(posX, posY, width, height, scale, color, extra, boostId));
                        continue;
                    }
                    segment.addItem(new Sprite(posX, posY, width, height, scale, color, extra));
                }
            }
            // If reading fails before this point, skyId stays -1 and the backdrop tile ids keep
            // their previous values.
            skyId = dis.readInt();
            backdropTileA = dis.readInt();
            backdropTileB = dis.readInt();
            dis.close();
        } catch (Exception e) {
        }
        try {
            ResourceLoader.setFlag(skyId, 2);
            ResourceLoader.setFlag(skyId + 1, 2);
            ResourceLoader.release();
            Buffers.loadProgress++;
            // The pixel arrays are sized from the sky image. The image at skyId + 1 is read with
            // the same width and height, so it must be at least that large, or getRGB throws and
            // the rest of this block is skipped.
            backgroundWidth = ResourceLoader.getImage(skyId).getWidth();
            backgroundHeight = ResourceLoader.getImage(skyId).getHeight();
            backgroundPixels = new int[backgroundWidth * backgroundHeight];
            overlayPixels = new int[backgroundWidth * backgroundHeight];
            ResourceLoader.getImage(skyId).getRGB(backgroundPixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
            // Each image leaves the cache as soon as its pixels are copied.
            ResourceLoader.clearCache(skyId, 3);
            ResourceLoader.getImage(skyId + 1).getRGB(overlayPixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
            ResourceLoader.clearCache(skyId + 1, 3);
            Buffers.loadProgress++;
            blurPixels(backgroundPixels, backgroundWidth);
            Buffers.loadProgress++;
        } catch (Exception e2) {
        }
        try {
            // The tiles are only loaded here; paint fetches them every frame and releaseAssets
            // clears them.
            ResourceLoader.setFlag(backdropTileA, 2);
            ResourceLoader.setFlag(backdropTileB, 2);
            ResourceLoader.release();
            Buffers.loadProgress++;
        } catch (Exception e3) {
        }
        try {
            minimapImage = RoadSegment.renderMap(mapId);
            Buffers.loadProgress++;
        } catch (Exception e4) {
        }
    }

    /**
     * Drops what startRace filled in and clears the cached resources. Afterwards player, sprites
     * and aiCars are null, so paint and handleKey need another startRace first.
     */
    public static void releaseAssets() {
        roadTexture = null;
        roadTextureDark = null;
        overlayQueue = null;
        minimapImage = null;
        ResourceLoader.clearCache(backdropTileA, 3);
        ResourceLoader.clearCache(backdropTileB, 3);
        System.gc();
        backgroundPixels = null;
        Sprite.clearTextures();
        Renderer3D.clearModels();
        RoadSegment.reset();
        FontRenderer.smallFont = null;
        FontRenderer.mediumFont = null;
        FontRenderer.largeFont = null;
        FontRenderer.highlightFont = null;
        FontRenderer.numberFont = null;
        player = null;
        sprites = null;
        aiCars = null;
        RoadScene.barFrame = null;
        RoadScene.outlineOrange = null;
        RoadScene.outlineRed = null;
        RoadScene.outlineGreen = null;
        RoadScene.outlineBlue = null;
        RoadScene.fillImage = null;
        RoadScene.fillOrange = null;
        RoadScene.fillRed = null;
        RoadScene.fillGreen = null;
        RoadScene.fillBlue = null;
        RoadScene.panel = null;
        RoadScene.starField = null;
        try {
            // 655417 is also the value startRace passes to setFlagRange.
            ResourceLoader.markRange(327859, 3);
            ResourceLoader.markRange(524813, 3);
            ResourceLoader.markRange(655417, 3);
            ResourceLoader.release();
            ResourceLoader.release();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * player must be non-null, so this only works between startRace and releaseAssets.
     */
    public static void handleKey(int keyCode) {
        player.handleKey(keyCode);
    }

    /**
     * Called once per frame. It catches up the simulation first, then draws the scene and the HUD,
     * and returns without drawing on the frame that ends the race.
     */
    public static void paint(Graphics g) {
        long currentTime = System.currentTimeMillis();
        int deltaTime = (int) (currentTime - lastFrameTime);
        lastFrameTime = currentTime;
        // When the flag is set, the player is moved to three full track lengths, so the lap
        // computed from that position is 3, and all three lap times are filled with estimates. The
        // flag is cleared so this happens once.
        if (Buffers.cheatTriggered[0]) {
            player.position = RoadSegment.getTotalLength() * 3;
            // Estimated lap time from track length and the player's raw speed. The estimate must
            // be at least 16, because lapTime / 16 is used as a modulus. Each of the three laps
            // gets random noise and is rounded down to 10 ms.
            int lapTime = RoadSegment.getTotalLength() * 1000 / 60300 * 1000 / ((player.maxSpeed << 1) * 9 / 10240 * 1000 / 60 / 60);
            lapTimes[0] = lapTime + ((FixedMath.random() % (lapTime / 16)) - (lapTime / 32));
            lapTimes[0] = lapTimes[0] - (lapTimes[0] % 10);
            lapTimes[1] = lapTime + ((FixedMath.random() % (lapTime / 16)) - (lapTime / 32));
            lapTimes[1] = lapTimes[1] - (lapTimes[1] % 10);
            lapTimes[2] = lapTime + ((FixedMath.random() % (lapTime / 16)) - (lapTime / 32));
            lapTimes[2] = lapTimes[2] - (lapTimes[2] % 10);
            Buffers.cheatTriggered[0] = false;
        }
        // Caps catch-up after a stall at 1000 ms, which is at most 33 steps of 31 ms in one frame.
        if (deltaTime > 1000) {
            deltaTime = 1000;
        }
        targetTime += deltaTime;
        // Fixed 31 ms simulation steps
        while (raceTime < targetTime) {
            // For each i from the end, every earlier slot holding a racer behind sprites[i] is
            // swapped with it, leaving the smallest position of 0..i at i. The array ends up in
            // descending position order, so index 0 leads.
            int i = sprites.length;
            while (i-- > 0) {
                int j = i;
                while (j-- > 0) {
                    if (sprites[i].position > sprites[j].position) {
                        Racer temp = sprites[j];
                        sprites[j] = sprites[i];
                        sprites[i] = temp;
                    }
                }
            }
            // The player moves first. Each AI car then updates in rank order with the racer
            // directly ahead of it (null for the leader) and the player.
            player.update();
            for (int j = 0; j < sprites.length; j++) {
                if (sprites[j] != player) {
                    RacerCar racerCar = (RacerCar) sprites[j];
                    racerCar.update(j > 0 ? sprites[j - 1] : null, player);
                }
            }
            // Only hits involving the player vibrate and count.
            int carIndex = 4;
            while (carIndex-- > 0) {
                if (resolveCollision(player, aiCars[carIndex])) {
                    InputHandler.vibrate(200);
                    collisionCount++;
                }
            }
            // Each unordered pair of AI cars is checked once per step: six pairs for four cars.
            for (int j = aiCars.length; j-- > 1; ) {
                for (int k = j; k-- > 0; ) {
                    resolveCollision(aiCars[j], aiCars[k]);
                }
            }
            // player.bounce is divided by 256 and clamped to -128..64.
            int targetBounce = player.bounce >> 8;
            if (targetBounce > 64) {
                targetBounce = 64;
            }
            if (targetBounce < -128) {
                targetBounce = -128;
            }
            // Moves a quarter of the way toward the target. For example, 0 then 16, 28, 37 toward
            // 64. While landingJolt is positive the bounce snaps to the target instead.
            cameraBounce = ((cameraBounce * 3) + targetBounce) >> 2;
            if (landingJolt > 0) {
                cameraBounce = targetBounce;
            }
            // Integer decay reaches 0: 7 becomes 6, and 1 becomes 0.
            landingJolt = (landingJolt * 7) >> 3;
            // Division truncates toward zero, so any position from just above minus one track
            // length up to one length gives lap 0.
            int lap = player.position / RoadSegment.getTotalLength();
            if (lap >= 0) {
                if (lap < 3) {
                    // The sound plays only on the first step of laps 1 and 2, while that lap's
                    // time is still 0.
                    if (lapTimes[lap] == 0) {
                        if (lap == 1) {
                            InputHandler.play(1, false);
                        } else if (lap == 2) {
                            InputHandler.play(2, false);
                        }
                    }
                    // raceTime is rounded toward zero to 10 ms, and earlier laps are subtracted.
                    // For example, raceTime 65501 in lap 1 with lapTimes[0] 31200 gives 65500 -
                    // 31200 = 34300. During the countdown this is negative: -7969 gives -7960.
                    lapTimes[lap] = raceTime - (raceTime % 10);
                    for (int k = lap; k-- > 0; ) {
                        lapTimes[lap] -= lapTimes[k];
                    }
                } else if (player.getState() != 3) {
                    // Runs once, on the first step after the player reaches lap 3, because state 3
                    // is set right away.
                    Image[] finishGFX = {ResourceLoader.getImage(184), ResourceLoader.getImage(183)};
                    queueOverlay(finishGFX, raceTime, 3000);
                    player.setState(3);
                    finishPlace = 0;
                    // The rank is the player's index in the sorted sprites plus one.
                    int j = sprites.length;
                    while (j-- > 0) {
                        if (sprites[j] == player) {
                            finishPlace = j;
                            break;
                        }
                    }
                    finishPlace++;
                    if (finishPlace == 1) {
                        Menu.initParticleShower();
                    }
                    totalTime = 0;
                    for (int k = 0; k < lapTimes.length; k++) {
                        totalTime += lapTimes[k];
                    }
                    // totalTime is complete before the record update runs.
                    Buffers.updateRecord();
                } else {
                    // Counts from the finish; 97 steps (3007 ms) exceed 3000.
                    finishTimer += 31;
                }
            }
            // Each crossing test fires in exactly one step, because raceTime moves by exactly 31
            // per step. From -8000 the overlays appear at -6000, -4000, -2000, and the race starts
            // at 0.
            if (raceTime < 0 && raceTime + 31 >= 0) {
                Image[] startGFX = {ResourceLoader.getImage(184), ResourceLoader.getImage(182)};
                queueOverlay(startGFX, 0, 2000);
                InputHandler.play(14, true);
                player.setState(2);
                int k = 4;
                while (k-- > 0) {
                    aiCars[k].setState(2);
                }
            }
            if (raceTime < -2000 && raceTime + 31 >= -2000) {
                Image[] countGFX = {ResourceLoader.getImage(184), ResourceLoader.getImage(179)};
                queueOverlay(countGFX, -2000, 1500);
            }
            if (raceTime < -4000 && raceTime + 31 >= -4000) {
                Image[] countGFX = {ResourceLoader.getImage(184), ResourceLoader.getImage(180)};
                queueOverlay(countGFX, -4000, 1500);
            }
            if (raceTime < -6000 && raceTime + 31 >= -6000) {
                Image[] countGFX = {ResourceLoader.getImage(184), ResourceLoader.getImage(181)};
                queueOverlay(countGFX, -6000, 1500);
            }
            // The crossing tests above fire at raceTime -6016, -4016, -2016 and -16, the last
            // steps before each threshold.
            raceTime += 31;
        }
        // Ends the race before any drawing in this frame.
        if (finishTimer > 3000) {
            finishTimer = 0;
            Buffers.finishRace();
            return;
        }
        // The camera sits 128 units behind the player, and the first drawn record is
        // nearDepth (64) ahead of the camera.
        cameraOffset = player.position - (nearDepth << 1);
        cameraLateral = player.lateralPos;
        // Also resets nearDepth to 64. The bounce and the jolt shorten the focal length from 256.
        initProjection(256 - cameraBounce - landingJolt);
        // Advances the camera's segment while the near plane has passed its end, and subtracts
        // each passed segment's turn from roadHeading. A segment with curve 1024 and length 8192
        // takes 400 * 8192 / 8 / 8192 = 50 off. The tracker only moves forward; resetRace rewinds
        // it to segment 0.
        while (nearDepth + cameraOffset > segmentEnd) {
            roadHeading -= ((currentSegment.curve * 400 >> 10) * currentSegment.length >> 3) / 8192;
            segmentStart += currentSegment.length;
            segmentIndex = (segmentIndex + 1) % RoadSegment.getSegmentCount();
            currentSegment = RoadSegment.getSegment(segmentIndex);
            segmentEnd = segmentStart + currentSegment.length;
        }
        // The heading is also turned by the part of the current segment already passed, so
        // scrolling is continuous inside a segment.
        int cameraHeading = roadHeading - ((currentSegment.curve * 400 >> 10) * (nearDepth + cameraOffset - segmentStart) >> 3) / 8192;
        // dx and slope carry the sideways bend and its rate of change out to the latest segment
        // boundary ahead.
        int slope = 0;
        int dx = 0;
        // Hill height under the camera. y0 below subtracts it, so the first record's road y equals
        // focalLength within rounding.
        int yHeight = currentSegment.rise * (8192 - FixedMath.cos(4096 * (nearDepth + cameraOffset - segmentStart) / currentSegment.length) >> 3) >> 11;
        // cumH adds the rise of each segment passed ahead of the camera, so later segments sit on
        // top of earlier hills. sumY gathers their turn for the per-record curve value.
        int cumH = 0;
        RoadSegment s = currentSegment;
        int segIdx = segmentIndex;
        int sStart = segmentStart;
        int sEnd = segmentEnd;
        int sumY = 0;
        int prevZ = nearDepth;
        // stripIndex numbers 512-unit stretches of track, and stripZ is the depth of the next
        // stretch boundary. With cameraOffset 1000: (64 + 1000) / 512 = 2, so stripZ = 3 * 512 -
        // 1000 = 536, which is track position 1536.
        int stripIndex = (prevZ + cameraOffset) / 512;
        int stripZ = (stripIndex + 1 << 9) - cameraOffset;
        // Each strip record holds 11 ints: z, scale, x, screen x, y, screen y,
        // segment index, segment start, strip index, curve offset, topmost screen y
        int[] list = drawList;
        list[0] = nearDepth;
        // The scale at depth 64 is 81920 / 64 = 1280, a factor over 1024 used with >> 10.
        int scale0 = list[1] = 81920 / nearDepth;
        int y0 = focalLength - ((s.rise * (8192 - FixedMath.cos(4096 * (nearDepth + cameraOffset - sStart) / s.length)) >> 14) - yHeight);
        // maxTop tracks the highest screen row the road has reached so far, and each record stores
        // it so sprites behind a rise can be clipped.
        int maxTop = 240;
        list[2] = -cameraLateral;
        // Screen x is 200 plus the lateral offset times scale / 1024. With cameraLateral 100: -100
        // * 1280 >> 10 = -125, giving 75. A y0 of 256 gives 320 + 120 = 440, below the 240-row
        // view, so the nearest rows are cut off when drawing.
        list[3] = (-cameraLateral * scale0 >> 10) + 200;
        list[4] = y0;
        list[5] = (y0 * scale0 >> 10) + 120;
        list[6] = segIdx;
        list[7] = sStart;
        list[8] = stripIndex;
        list[9] = 0;
        list[10] = 240;
        int idx = 11;
        // lastScaledY starts at the bottom row, so only a strip that projects lower than the strip
        // before it can mark a crest.
        int lastScaledY = 240;
        crestY = 240;
        crestDepth = 8192;
        // One record per strip boundary, 512 apart, until depth 4096.
        while (stripZ < 4096) {
            // Steps over every segment that ends before this strip. sEnd is recomputed after each
            // pass from the next segment's start and length.
            for (; stripZ + cameraOffset > sEnd && stripZ < 4096; sEnd = sStart + s.length) {
                int dz = sEnd - prevZ - cameraOffset;
                // dz << 11 >> 13 is dz / 4, the argument given to cos and sin.
                dx += (s.curve * (8192 - FixedMath.cos(dz << 11 >> 13)) >> 13) + (dz * slope >> 10);
                slope += (FixedMath.sin(dz << 11 >> 13) >> 3) * s.curve << 1 >> 13;
                prevZ = sEnd - cameraOffset;
                // cumH and sumY take in the whole segment just passed before s moves on.
                cumH += s.rise;
                sumY -= ((s.curve << 11 >> 10) * dz >> 3) / 8192;
                sStart += s.length;
                segIdx = (segIdx + 1) % RoadSegment.getSegmentCount();
                s = RoadSegment.getSegment(segIdx);
            }
            int dz = stripZ - prevZ;
            int x = dx + (s.curve * (8192 - FixedMath.cos(dz << 11 >> 13)) >> 13) + (dz * slope >> 10);
            // Height inside the current segment follows the cos curve over the fraction of its
            // length passed, with the camera's own hill height removed and earlier rises added.
            int y = focalLength - ((s.rise * (8192 - FixedMath.cos(4096 * (stripZ + cameraOffset - sStart) / s.length)) >> 14) - yHeight + cumH);
            int curveAmount = sumY - ((s.curve << 11 >> 10) * dz >> 3) / 8192;
            list[idx] = stripZ;
            idx++;
            // For stripZ 536 the scale is 81920 / 536 = 152; near 4096 it drops to 20.
            int scale = list[idx] = 81920 / stripZ;
            idx++;
            list[idx] = x - cameraLateral;
            idx++;
            list[idx] = ((x - cameraLateral) * scale >> 10) + 200;
            idx++;
            list[idx] = y;
            idx++;
            // A strip that projects lower than the previous one lies behind a rise. Only the first
            // such strip is kept, because crestDepth is 8192 only until then.
            int scaledY = list[idx] = (y * scale >> 10) + 120;
            if (lastScaledY < scaledY && crestDepth == 8192) {
                crestY = scaledY;
                crestDepth = stripZ;
            }
            // The smallest screen y seen so far is the road's highest visible row up to this
            // strip.
            if (scaledY < maxTop) {
                maxTop = scaledY;
            }
            idx++;
            list[idx] = segIdx;
            idx++;
            list[idx] = sStart;
            idx++;
            list[idx] = stripIndex;
            idx++;
            list[idx] = curveAmount;
            idx++;
            list[idx] = maxTop;
            idx++;
            stripIndex++;
            stripZ += 512;
            lastScaledY = scaledY;
        }
        int skyResId = currentSegment.skyImageId;
        // Backdrop and sky may paint down to five rows below the road's highest strip, so the gap
        // above the horizon is always filled.
        int backdropClipY = maxTop + 5;
        int skyY = currentSegment.skyOffset;
        int scrollX;
        // Java % keeps the dividend's sign, so a negative heading is shifted into the range
        // 0..400.
        if (cameraHeading < 0) {
            scrollX = cameraHeading % 400 + 400;
        } else {
            scrollX = cameraHeading % 400;
        }
        // In device terms this clip covers logical rows 0 to backdropClipY across the whole width.
        g.setClip(240 - backdropClipY, 0, 240, 400);
        int backX = scrollX;
        int alternateTile = 0;
        Image tileImg1 = ResourceLoader.getImage(backdropTileA);
        Image tileImg2 = ResourceLoader.getImage(backdropTileB);
        // Steps left from scrollX to the screen edge, then tiles rightward to 400, alternating the
        // two backdrop tiles. Both tiles must have positive width, or these loops never end.
        while (backX > 0) {
            backX -= alternateTile == 0 ? tileImg1.getWidth() : tileImg2.getWidth();
            alternateTile = alternateTile == 0 ? 1 : 0;
        }
        while (backX < 400) {
            Image tileImg = alternateTile != 0 ? tileImg1 : tileImg2;
            // Each tile is drawn with its top at logical row 0 and its left edge at backX.
            g.drawRegion(tileImg, 0, 0, alternateTile != 0 ? tileImg1.getWidth() : tileImg2.getWidth(), alternateTile != 0 ? tileImg1.getHeight() : tileImg2.getHeight(), 5, 240 - (alternateTile != 0 ? tileImg1.getHeight() : tileImg2.getHeight()), backX, 0);
            backX += alternateTile != 0 ? tileImg1.getWidth() : tileImg2.getWidth();
            alternateTile = alternateTile == 0 ? 1 : 0;
        }
        // skyX starts in (-width, 0], so the repeats cover x 0 to 400. With width 300 and scrollX
        // 350: 350 % 300 = 50, then -250, and copies go at -250, 50 and 350.
        if (skyResId != -1) {
            Image bgSkyImage = ResourceLoader.getImage(skyResId);
            int skyX = scrollX % bgSkyImage.getWidth();
            if (skyX > 0) {
                skyX -= bgSkyImage.getWidth();
            }
            // Sky resources 131 and 133 are drawn 10 rows lower than the segment's skyOffset.
            if (skyResId == 131) {
                skyY += 10;
            }
            if (skyResId == 133) {
                skyY += 10;
            }
            while (skyX < 400) {
                g.drawRegion(bgSkyImage, 0, 0, bgSkyImage.getWidth(), bgSkyImage.getHeight(), 5, (240 - skyY) - bgSkyImage.getHeight(), skyX, 0);
                skyX += bgSkyImage.getWidth();
            }
        }
        // Read back the farthest record, then walk towards the camera
        idx -= 3;
        // After these steps idx is at offset 0 of the last record, so the loop below reads each
        // earlier record from offset 10 down to 0.
        int farStripIdx = list[idx];
        idx -= 2;
        int farSegIdx = list[idx];
        idx--;
        int farScreenY = list[idx];
        idx -= 2;
        int farScreenX = list[idx];
        idx -= 2;
        int farScale = list[idx];
        idx--;
        int farZ = list[idx];
        // Starts at the last item of the farthest record's segment. The walk below only goes
        // downward and stops at the first item nearer than the current strip, keeping its place
        // for the next nearer strip.
        int itemIdx = RoadSegment.getSegment(segIdx).getItems().size() - 1;
        g.setClip(0, 0, 240, 400);
        // Set only when the farthest record's segment has a nonzero bandColor.
        boolean pendingLaneFill = s.bandColor != 0;
        // Paints back to front. Each pass fills the band between the current record and the
        // previous, farther one, so nearer bands cover farther ones.
        while (idx > 0) {
            idx--;
            int curMaxTop = list[idx];
            idx--;
            int curCurve = list[idx];
            idx--;
            int curStripIdx = list[idx];
            idx--;
            int curSegStart = list[idx];
            idx--;
            int curSegIdx = list[idx];
            idx--;
            int curScreenY = list[idx];
            idx--;
            int curY = list[idx];
            idx--;
            int curScreenX = list[idx];
            idx--;
            int curX = list[idx];
            idx--;
            int curScale = list[idx];
            idx--;
            int curZ = list[idx];
            // Verge colors and stripe parity come from the farther record's segment and strip
            // index, while items, the texture choice and segment.render use the nearer record's
            // segment.
            RoadSegment segment = RoadSegment.getSegment(curSegIdx);
            RoadSegment laneSeg = RoadSegment.getSegment(farSegIdx);
            boolean darkRoad = segment.darkRoad;
            // Road band widths are twice the scale at each end.
            int widthTo = curScale << 1;
            int widthFrom = farScale << 1;
            int px = farScreenY;
            int pxEnd = curScreenY;
            // Only a band whose far end is higher on screen gets road rows; bands hidden behind a
            // crest have far y at or below near y and draw no rows.
            if (px < pxEnd) {
                int dWidth = widthTo - widthFrom;
                int dPos = curScreenX - farScreenX;
                int span = pxEnd - px;
                // Width and center are stepped in fixed point with 10 fraction bits. With width 40
                // to 320 over 70 rows, widthStep is 280 * 1024 / 70 = 4096, which is 4 pixels per
                // row.
                int widthAcc = widthFrom << 10;
                int centerAcc = farScreenX << 10;
                int widthStep = (dWidth << 10) / span;
                int centerStep = (dPos << 10) / span;
                // Rows below the bottom of the view are not drawn.
                if (pxEnd > 240) {
                    pxEnd = 240;
                }
                while (px++ < pxEnd) {
                    int py1 = centerAcc >> 10;
                    // The road spans 3/4 of the band width, starting 3/8 to the left of center.
                    // For width 320: left edge center - 120, road 240 wide, edge line segH =
                    // 327680 >> 17 = 2 pixels.
                    int py1a = py1 - (widthAcc >> 12) - (widthAcc >> 13);
                    int roadWidth = (widthAcc >> 11) + (widthAcc >> 12);
                    int py2a = py1a + roadWidth;
                    int segH = widthAcc >> 17;
                    if (segH == 0) {
                        segH = 1;
                    }
                    // The verge left of the road alternates between topColor and topShade by strip
                    // parity.
                    if (py1a > 0) {
                        g.setColor((farStripIdx & 1) > 0 ? laneSeg.topColor : laneSeg.topShade);
                        g.fillRect(240 - px, 0, 1, py1a);
                        // For a top color of exactly -205450, everything more than one road width
                        // beyond the edge is repainted with 4210943. The right side below does the
                        // same.
                        if (laneSeg.topColor == -205450) {
                            g.setColor(4210943);
                            if (py1a - roadWidth > 0) {
                                g.fillRect(240 - px, 0, 1, py1a - roadWidth);
                            }
                        }
                    }
                    if (py2a < 400) {
                        g.setColor((farStripIdx & 1) > 0 ? laneSeg.bottomColor : laneSeg.bottomShade);
                        g.fillRect(240 - px, py2a, 1, 400 - py2a);
                        if (laneSeg.bottomColor == -205450) {
                            g.setColor(4210943);
                            if (py2a + roadWidth < 400) {
                                g.fillRect(240 - px, py2a + roadWidth, 1, 400 - py2a - roadWidth);
                            }
                        }
                    }
                    // A random source column per row makes the grain shimmer. With the 1442-wide
                    // strips, textureX stays below 361, and up to 403 columns after it still fit
                    // inside the image.
                    int textureX = FixedMath.random() % roadTexture.getWidth() / 4;
                    int textureTop = py1a;
                    int textureHeight = roadWidth > 400 ? 400 : roadWidth;
                    // If the road's left edge is off screen, the texture starts at 0 and runs to
                    // the right edge plus 3.
                    if (textureTop < 0) {
                        textureHeight = py2a + 3;
                        textureTop = 0;
                    }
                    if (textureHeight > 400) {
                        textureHeight = 403;
                    }
                    g.drawRegion(darkRoad ? roadTextureDark : roadTexture, textureX, 0, textureHeight, roadTexture.getHeight(), 5, 240 - px, textureTop - 3, 0);
                    // White edge lines on both sides, segH thick.
                    g.setColor(16777215);
                    g.fillRect(240 - px, py1a, 1, segH);
                    g.fillRect(240 - px, py2a - segH, 1, segH);
                    // On odd strips, dashes sit 3/16 of the width each side of center (60 pixels
                    // for width 320), so the lane marks alternate strip by strip.
                    if ((farStripIdx & 1) > 0) {
                        g.fillRect(240 - px, py1 - (widthAcc >> 13) - (widthAcc >> 14), 1, segH);
                        g.fillRect(240 - px, py1 + (widthAcc >> 13) + (widthAcc >> 14) - segH, 1, segH);
                    }
                    // Two center marks on every row: one ending segH before center, one starting
                    // segH after it.
                    g.setColor(16777088);
                    g.fillRect(240 - px, py1 - segH - segH, 1, segH);
                    g.fillRect(240 - px, py1 + segH, 1, segH);
                    widthAcc += widthStep;
                    centerAcc += centerStep;
                }
            }
            // Drawn at most once per frame, and only if the farthest segment has a bandColor.
            if (pendingLaneFill && segment.bandColor != 0) {
                g.setColor(segment.bandColor);
                // The band block is sized from the farther record's scale and placed at the
                // current record's screen position.
                g.fillRect(240 - curScreenY, curScreenX - farScale * 1152 / 1024, farScale / 2 + 4, farScale * 2304 / 1024 + 2);
                g.setClip(0, 0, 240, 400);
                pendingLaneFill = false;
            }
            Vector obstacles = segment.getItems();
            if (obstacles != null) {
                // A new segment restarts the item walk at its last item.
                if (curSegIdx != farSegIdx) {
                    itemIdx = obstacles.size() - 1;
                }
                for (; itemIdx >= 0; itemIdx--) {
                    Object o = obstacles.elementAt(itemIdx);
                    if (o instanceof Sprite) {
                        Sprite item = (Sprite) o;
                        // The item's depth from the camera. It is drawn only in the band whose
                        // depth range, [curZ, farZ), holds it.
                        int relPos = item.segmentPos + curSegStart - cameraOffset;
                        if (relPos >= curZ && relPos < farZ) {
                            // Mode 0 draws at the near end of the band. Mode 1 also gets the far
                            // end so it can span the band. Other modes are skipped.
                            if (item.drawMode == 0) {
                                item.drawSprite(g, curScale, curScreenX, curScreenY, curMaxTop);
                            } else if (item.drawMode == 1) {
                                item.drawSpanSprite(g, curScale, curScreenX, curScreenY, farScale, farScreenX, farScreenY, curMaxTop);
                            }
                        }
                        if (relPos < curZ) {
                            break;
                        }
                    } else if (o instanceof int[][]) {
                        // Models are stored as int[][] with their track position at [0][1].
                        int[][] meshData = (int[][]) o;
                        int relPos = meshData[0][1] + curSegStart - cameraOffset;
                        if (relPos >= curZ && relPos < farZ) {
                            Renderer3D.drawModel(g, meshData, curX, curY, curZ, curCurve);
                        }
                        if (relPos < curZ) {
                            break;
                        }
                    }
                }
            }
            // The last argument is true only for the nearest band.
            segment.render(g, curScreenX, curScreenY, farScreenX, farScreenY, curScale, farScale, (farStripIdx & 1) > 0, curMaxTop, idx == 0);
            // The current record becomes the far end of the next, nearer band.
            farStripIdx = curStripIdx;
            farSegIdx = curSegIdx;
            farScreenY = curScreenY;
            farScreenX = curScreenX;
            farScale = curScale;
            farZ = curZ;
        }
        g.setClip(0, 0, 240, 400);
        // Racers are drawn in rank order, leader first, and the player last so it is always on
        // top.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != player) {
                sprites[i].render(g, cameraOffset, -cameraLateral);
            }
        }
        player.render(g, cameraOffset, -cameraLateral);
        // HUD panels are built from a cap image (58) and a body image (57) repeated downward under
        // a clip; rank and gauge boxes go in the left column, and the lap-time box goes at the
        // right edge.
        Image boxImage = ResourceLoader.getImage(58);
        Image panelImage = ResourceLoader.getImage(57);
        int boxWidth = boxImage.getWidth();
        int boxHeight = boxImage.getHeight();
        int panelHeight = panelImage.getHeight();
        int boxLeftX = (400 - boxWidth - 6) / 2;
        int boxTopY = boxHeight + 6;
        g.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 5, 240 - boxTopY, boxLeftX, 0);
        // The rank panel's height comes from the header and medium font ascents plus 24 pixels of
        // padding.
        int rankPanelEnd = boxTopY + 24 + FontRenderer.headerFont.ascent + FontRenderer.mediumFont.ascent;
        g.setClip(240 - boxTopY - rankPanelEnd, 0, 240 - boxTopY, 400);
        int rankPanelStart = boxTopY;
        while (boxTopY < rankPanelEnd - panelImage.getHeight()) {
            boxTopY += panelImage.getHeight();
            g.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 240 - boxTopY, boxLeftX, 0);
        }
        g.setClip(0, 0, 240, 400);
        int positionLabelY = rankPanelStart + (FontRenderer.largeFont.ascent + 4);
        FontRenderer.largeFont.drawString(ResourceLoader.getString(411), 240 - positionLabelY, boxLeftX + 8, g);
        // Room for three digits of the small font is kept at the box's right end for the rank.
        int rankX = boxLeftX + boxWidth - FontRenderer.smallFont.zeroWidth * 3;
        int rank = 0;
        int slot = sprites.length;
        while (slot-- > 0) {
            if (sprites[slot] == player) {
                rank = slot;
                break;
            }
        }
        rank++;
        // After the finish the rank freezes at finishPlace, though racers keep getting re-sorted.
        if (player.getState() == 3) {
            rank = finishPlace;
        }
        int totalRacers = sprites.length;
        int rankY = positionLabelY + (FontRenderer.mediumFont.ascent + 4);
        String rankText = Integer.toString(rank);
        FontRenderer.mediumFont.drawString(rankText, 240 - rankY, rankX - FontRenderer.mediumFont.stringWidth(rankText) + 5, g);
        // Shows the total number of racers, 5 with four AI cars.
        String totalText = new StringBuffer().append("/").append(totalRacers).toString();
        FontRenderer.smallFont.drawString(totalText, 240 - (rankY + FontRenderer.mediumFont.ascent - FontRenderer.smallFont.ascent), rankX + 5, g);
        int gaugeBoxY = rankY + (boxHeight + panelHeight);
        g.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 5, 240 - gaugeBoxY + 5, boxLeftX, 0);
        int gaugePanelEnd = gaugeBoxY + 12 + FontRenderer.largeFont.ascent + RoadScene.outlineOrange.getHeight();
        g.setClip(240 - gaugeBoxY - gaugePanelEnd, 0, 240 - gaugeBoxY, 400);
        int gaugePanelStart = gaugeBoxY;
        while (gaugeBoxY < gaugePanelEnd) {
            gaugeBoxY += panelImage.getHeight();
            g.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 240 - gaugeBoxY + 5, boxLeftX, 0);
        }
        int gaugeLabelY = gaugePanelStart + FontRenderer.largeFont.ascent + 4;
        g.setClip(0, 0, 240, 400);
        FontRenderer.largeFont.drawString(ResourceLoader.getString(412), 240 - gaugeLabelY + 5, boxLeftX + 8, g);
        int gaugeY = gaugeLabelY + (RoadScene.outlineOrange.getHeight() + 4);
        // The player draws its own gauge inside the second left box.
        player.drawHud(g, boxLeftX + 8 - 7, gaugeY);
        g.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 5, 240 - (gaugeY + (boxHeight + 8)) + 1, boxLeftX, 0);
        int rightX = 400 - boxWidth - 3;
        int timesBoxY = boxHeight + 6;
        g.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 5, 240 - timesBoxY, rightX, 0);
        // Room for the title plus three lap lines.
        int timesPanelEnd = timesBoxY + 20 + FontRenderer.largeFont.ascent * 3 + FontRenderer.largeFont.ascent;
        g.setClip(240 - timesBoxY - timesPanelEnd, 0, 240 - timesBoxY, 400);
        int timesPanelStart = timesBoxY;
        while (timesBoxY < timesPanelEnd) {
            timesBoxY += panelImage.getHeight();
            g.drawRegion(panelImage, 0, 0, panelImage.getWidth(), panelImage.getHeight(), 5, 240 - timesBoxY, rightX, 0);
        }
        int timeY = timesPanelStart + FontRenderer.largeFont.ascent + 4;
        g.setClip(0, 0, 240, 400);
        FontRenderer.largeFont.drawString(ResourceLoader.getString(413), 240 - timeY, rightX + 8, g);
        // Only laps before the camera's current lap are eligible, capped at 3. With the camera in
        // lap 2 and times 31200 and 34300, lap 0 is best and drawn with the highlight font.
        int bestTime = Integer.MAX_VALUE;
        int best = -1;
        int lapsDone = cameraOffset / RoadSegment.getTotalLength();
        if (lapsDone > 3) {
            lapsDone = 3;
        }
        int lapIdx = lapsDone;
        while (lapIdx-- > 0) {
            if (lapTimes[lapIdx] > 0 && lapTimes[lapIdx] < bestTime) {
                best = lapIdx;
                bestTime = lapTimes[best];
            }
        }
        for (int lap = 0; lap < lapTimes.length; lap++) {
            if (textBuffer.capacity() > 0) {
                textBuffer.delete(0, textBuffer.capacity());
            }
            // Zero or negative times, including the countdown values, show the placeholder text.
            int lapTime = lapTimes[lap] < 0 ? 0 : lapTimes[lap];
            if (lapTime != 0) {
                // formatTime clears and fills textBuffer itself.
                formatTime(lapTime);
            } else {
                textBuffer.append(Buffers.placeholderText);
            }
            FontRenderer font = lap == best ? FontRenderer.highlightFont : FontRenderer.largeFont;
            timeY += font.ascent + 4;
            font.drawString(textBuffer.toString(), 240 - timeY, rightX + 8, g);
        }
        int speedBoxY = timeY + (boxHeight + 12);
        g.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(), 5, 240 - speedBoxY + 4, rightX, 0);
        Image bottomPanel = ResourceLoader.getImage(59);
        int dashY = speedBoxY + bottomPanel.getHeight();
        Image mapFrame = ResourceLoader.getImage(525);
        g.drawRegion(mapFrame, 0, 0, mapFrame.getWidth(), mapFrame.getHeight(), 5, 238 - mapFrame.getWidth(), 2, 0);
        // Touch regions are added only on the first frame after resetRace or startPlay. The
        // assignment after the speed image then sets touchRegionsSet.
        if (!touchRegionsSet) {
            Buffers.removeTouchRegion(38);
            Buffers.removeTouchRegion(39);
            Buffers.addTouchRegion(180, 0, 60, 100, 38);
        }
        // The speed panel image is picked by the player's hudLevel, counting from resource 528.
        Image speedImage = ResourceLoader.getImage(528 + player.hudLevel);
        // Below gear 1 the controls are two wrench icons with one full-width touch rectangle.
        // Otherwise they are left and right arrows, a center button split into thirds at 133 and
        // 266, and a region over the speed image.
        if (player.gear < 1) {
            Image wrenchImage = ResourceLoader.getImage(526);
            int speedSliceY = 4 + wrenchImage.getHeight() * 3 / 2;
            g.drawRegion(wrenchImage, 0, 0, wrenchImage.getWidth(), wrenchImage.getHeight(), 5, speedSliceY, 2 + wrenchImage.getWidth() / 2, 0);
            g.drawRegion(wrenchImage, 0, 0, wrenchImage.getWidth(), wrenchImage.getHeight(), 5, speedSliceY, 398 - wrenchImage.getWidth() * 3 / 2, 0);
            if (!touchRegionsSet) {
                Buffers.addTouchRect(speedSliceY - 2, 0, speedSliceY + wrenchImage.getWidth(), 400, 130);
            }
        } else {
            Image leftArrow = ResourceLoader.getImage(532);
            Image rightArrow = ResourceLoader.getImage(533);
            Image centerButton = ResourceLoader.getImage(527);
            int arrowY = 4 + leftArrow.getWidth() / 2;
            g.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 5, arrowY, 2 + leftArrow.getWidth() / 2, 0);
            g.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 5, arrowY, 398 - rightArrow.getWidth() * 3 / 2, 0);
            g.drawRegion(centerButton, 0, 0, centerButton.getWidth(), centerButton.getHeight(), 5, 2, (400 - centerButton.getWidth()) / 2, 0);
            if (!touchRegionsSet) {
                Buffers.addTouchRect(0, 0, arrowY + leftArrow.getHeight() * 3 / 2, 133, 128);
                Buffers.addTouchRect(0, 133, 2 * centerButton.getHeight() + 2, 266, 131);
                Buffers.addTouchRect(0, 266, arrowY + leftArrow.getHeight() * 3 / 2, 400, 129);
                Buffers.addTouchRegion(240 - dashY, 266, speedImage.getHeight(), 133, 132);
            }
        }
        g.drawRegion(speedImage, 0, 0, speedImage.getWidth(), speedImage.getHeight(), 5, 240 - dashY + (bottomPanel.getHeight() - speedImage.getHeight()), 400 - speedImage.getWidth(), 0);
        touchRegionsSet = true;
        int dashX = 400 - bottomPanel.getWidth() - speedImage.getWidth() * 3 / 4;
        g.drawRegion(bottomPanel, 0, 0, bottomPanel.getWidth(), bottomPanel.getHeight(), 5, 240 - dashY, dashX, 0);
        int dashTop = dashY - bottomPanel.getHeight();
        g.setColor(16777088);
        // The needle value is capped at 1024 and smoothed as 2/3 old plus 1/3 new, with a floor of
        // 102.
        int rpm = player.rpm > 1024 ? 1024 : player.rpm;
        needleRpm = ((needleRpm << 1) + rpm) / 3;
        if (needleRpm < 102) {
            needleRpm = 102;
        }
        // Floor 102 gives angle 586 + 2560 = 3146, and 1024 gives 5888 + 2560 = 8448.
        int angle = (5888 * needleRpm >> 10) + 2560;
        int needleDx = FixedMath.cos(angle) * 30 >> 13;
        int needleDy = FixedMath.sin(angle) * 30 >> 13;
        int needleX = dashX + 32;
        int needleY = dashTop + 30;
        // The needle base half-width is 1/12 of its 30-pixel length on each axis.
        int baseDy = needleDy / 12;
        int baseDx = needleDx / 12;
        FontRenderer numberFont = FontRenderer.numberFont;
        // displayedSpeed rises by a quarter of the gap while the gap exceeds 4; otherwise it snaps
        // to the target, so drops show at once. From 0 toward 4000: 1000, then 1750.
        int diff = (player.speed << 1) - displayedSpeed;
        if (diff > 4) {
            displayedSpeed += diff >> 2;
        } else {
            displayedSpeed = player.speed << 1;
        }
        String speedText = Integer.toString(displayedSpeed >> 10);
        numberFont.drawString(speedText, 240 - (dashTop + 61), dashX + 37 - numberFont.stringWidth(speedText), g);
        // Gear 0 shows N.
        numberFont.drawString(player.gear == 0 ? "N" : Integer.toString(player.gear), 240 - (dashTop + 52), dashX + 55, g);
        // The needle triangle runs from its tip to two base points on either side of the hub, with
        // coordinates turned like everything else.
        g.fillTriangle(240 - (needleY + needleDy), needleX + needleDx, 240 - (needleY + baseDx - baseDy), needleX - baseDy - baseDx, 240 - (needleY - baseDx - baseDy), needleX + baseDy - baseDx);
        Image needleImage = ResourceLoader.getImage(60);
        g.drawImage(needleImage, 240 - (needleY - needleImage.getHeight() / 2) - needleImage.getHeight(), needleX - needleImage.getWidth() / 2, 20);
        int minimapX = 2 + mapFrame.getWidth();
        g.drawRegion(minimapImage, 0, 0, minimapImage.getWidth(), minimapImage.getHeight(), 5, 236 - minimapImage.getHeight(), minimapX, 0);
        // The rival marker follows the leader, or second place when the player leads.
        Racer racer = sprites[0];
        if (sprites[0] == player && sprites.length > 1) {
            racer = sprites[1];
        }
        Image opponentGFX = ResourceLoader.getImage(61);
        Image playerGFX = ResourceLoader.getImage(62);
        // The marker drawn second blinks
        if (player.position > racer.position) {
            int[] rivalPoint = RoadSegment.getMapPoint(racer.position);
            g.drawRegion(opponentGFX, 0, 0, opponentGFX.getWidth(), opponentGFX.getHeight(), 5, 240 - (4 + rivalPoint[1] - opponentGFX.getHeight() / 2) - opponentGFX.getHeight(), minimapX + rivalPoint[0] - opponentGFX.getWidth() / 2, 0);
            // Bit 8 of raceTime makes the marker drawn second blink, flipping about every 256 ms.
            if ((raceTime & 256) > 0) {
                int[] playerPoint = RoadSegment.getMapPoint(player.position);
                g.drawRegion(playerGFX, 0, 0, playerGFX.getWidth(), playerGFX.getHeight(), 5, 240 - (4 + playerPoint[1] - playerGFX.getHeight() / 2) - playerGFX.getHeight(), minimapX + playerPoint[0] - playerGFX.getWidth() / 2, 0);
            }
        } else {
            int[] playerPoint = RoadSegment.getMapPoint(player.position);
            g.drawRegion(playerGFX, 0, 0, playerGFX.getWidth(), playerGFX.getHeight(), 5, 240 - (4 + playerPoint[1] - playerGFX.getHeight() / 2) - playerGFX.getHeight(), minimapX + playerPoint[0] - playerGFX.getWidth() / 2, 0);
            if ((raceTime & 256) > 0) {
                int[] rivalPoint = RoadSegment.getMapPoint(racer.position);
                g.drawRegion(opponentGFX, 0, 0, opponentGFX.getWidth(), opponentGFX.getHeight(), 5, 240 - (4 + rivalPoint[1] - opponentGFX.getHeight() / 2) - opponentGFX.getHeight(), minimapX + rivalPoint[0] - opponentGFX.getWidth() / 2, 0);
            }
        }
        // Overlays go last, above everything.
        drawOverlays(g);
    }

    // Pushes two overlapping racers apart; returns true when one ran into the other
    private static boolean resolveCollision(Racer first, Racer second) {
        // Two racers touch when they are within 256 of each other along the track and their
        // top..bottom spans overlap.
        int dd = RoadSegment.wrappedDistance(first.position, second.position);
        if (dd <= 256 && dd >= -256 && first.top <= second.bottom && first.bottom >= second.top) {
            // Rear contact: the leader's previous span did not overlap along the track. The chaser
            // loses 2/3 of the speed gap and the other gains half. Speeds 3000 and 1800 become
            // 2200 and 2400. The one ahead is then pushed to exactly 256 apart: dd 100 moves it by
            // 156. These two cases report a hit.
            if (dd > 0 && RoadSegment.wrappedDistance(first.prevRight, second.prevLeft) >= 0) {
                int deltaV = first.speed - second.speed;
                first.speed -= (deltaV << 1) / 3;
                second.speed += deltaV / 2;
                second.position += 256 - dd;
                return true;
            }
            if (dd < 0 && RoadSegment.wrappedDistance(second.prevRight, first.prevLeft) >= 0) {
                int deltaV = second.speed - first.speed;
                second.speed -= (deltaV << 1) / 3;
                first.speed += deltaV / 2;
                first.position += dd + 256;
                return true;
            }
            // Side contact: first's bottom crossed second's top during this step. Both take the
            // average sideSpeed, slips are exchanged in this order (the second line uses first's
            // new slip), and each is moved apart by the full overlap.
            if (first.bottom > second.top && first.prevBottom <= second.prevTop) {
                int heading = (first.sideSpeed + second.sideSpeed) / 2;
                first.sideSpeed = heading;
                second.sideSpeed = heading;
                first.slip = second.slip - (second.top - second.prevTop) / 2;
                second.slip = first.slip + (first.bottom - first.prevBottom) / 2;
                first.lateralPos -= first.bottom - second.top;
                second.lateralPos += first.bottom - second.top;
                first.onSideHit(true, first.position < second.position);
                second.onSideHit(false, second.position < first.position);
                return true;
            }
            if (second.bottom > first.top && second.prevBottom <= first.prevTop) {
                int heading = (first.sideSpeed + second.sideSpeed) / 2;
                first.sideSpeed = heading;
                second.sideSpeed = heading;
                second.slip = first.slip - (first.top - first.prevTop) / 2;
                first.slip = second.slip + (second.bottom - second.prevBottom) / 2;
                first.lateralPos += second.bottom - first.top;
                second.lateralPos -= second.bottom - first.top;
                first.onSideHit(false, first.position < second.position);
                second.onSideHit(true, second.position < first.position);
                return true;
            }
            // Already overlapping with no fresh crossing: separate along whichever gap is larger.
            // For dd 200 and a lateral gap of 50 the one ahead is pushed forward; otherwise both
            // are set 149 either side of their lateral midpoint. This case reports no hit.
            if ((dd > 0 ? dd : -dd) > (first.lateralPos > second.lateralPos ? first.lateralPos - second.lateralPos : second.lateralPos - first.lateralPos)) {
                if (dd > 0) {
                    second.position += 256 - dd;
                } else {
                    first.position += dd + 256;
                }
            } else {
                int midLat = (first.lateralPos + second.lateralPos) / 2;
                if (first.lateralPos > second.lateralPos) {
                    second.lateralPos = midLat - 149;
                    first.lateralPos = midLat + 149;
                    first.onSidePush(false, first.position < second.position);
                    second.onSidePush(true, second.position < first.position);
                } else {
                    first.lateralPos = midLat - 149;
                    second.lateralPos = midLat + 149;
                    first.onSidePush(true, first.position < second.position);
                    second.onSidePush(false, second.position < first.position);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Resets nearDepth to 64 on every call. For h above 3 each entry is f*80/h - f*80/(h+1);
     * for example, f 256 gives 1 at h 120 and 1024 at h 4. For h up to 3 it is 1024 * (5 - h).
     * Index 0 (h = -120) is never written.
     */
    private static void initProjection(int focal) {
        focalLength = focal;
        nearDepth = 64;
        int h = 120;
        while (h > -120) {
            if (h > 3) {
                perspectiveTable[h + 120] = (focalLength * 80) / h - (((focalLength * 80) / (h + 1)));
            } else {
                // h 3 gives 2048, and h -119 gives 126976.
                perspectiveTable[h + 120] = 1024 * (5 - h);
            }
            h--;
        }
    }

    /**
     * Writes mm'ss"cc into the shared textBuffer and returns it, so the text is only valid until
     * the next call. For example, 83456 gives 01'23"45. From 100 minutes the tens part takes more
     * than one digit.
     */
    public static StringBuffer formatTime(int timeInMs) {
        if (textBuffer.capacity() > 0) {
            textBuffer.delete(0, textBuffer.capacity());
        }
        int minuteTens = (timeInMs / 60000) / 10;
        int minuteUnits = (timeInMs / 60000) % 10;
        int secondTens = ((timeInMs % 60000) / 1000) / 10;
        int secondUnits = ((timeInMs % 60000) / 1000) % 10;
        int centiTens = ((timeInMs % 1000) / 10) / 10;
        int centiUnits = ((timeInMs % 1000) / 10) % 10;
        textBuffer.append(minuteTens);
        textBuffer.append(minuteUnits);
        textBuffer.append('\'');
        textBuffer.append(secondTens);
        textBuffer.append(secondUnits);
        textBuffer.append('\"');
        textBuffer.append(centiTens);
        textBuffer.append(centiUnits);
        return textBuffer;
    }

    /**
     * Resets the frame clock so time spent away does not count as one long frame, and has the
     * touch regions added again.
     */
    public static void startPlay() {
        touchRegionsSet = false;
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Needs player, aiCars, overlayQueue and loaded segments. The clock starts at -8000, so there
     * are 8 s of countdown before raceTime 0.
     */
    public static void resetRace() {
        collisionCount = 0;
        driftDistance = 0;
        finishTimer = 0;
        raceTime = -8000;
        lastFrameTime = System.currentTimeMillis();
        targetTime = -8000;
        player.reset();
        needleRpm = 0;
        displayedSpeed = 0;
        player.setState(1);
        for (int i = 0; i < 4; i++) {
            // AI cars restart at 1024, 1536, 2048 and 2560 along the track, alternating lateral
            // -384 and 384.
            aiCars[i].reset(512 * (i + 2), (i & 1) > 0 ? 384 : -384);
            aiCars[i].setState(1);
        }
        overlayQueue.removeAllElements();
        lapTimes[2] = 0;
        lapTimes[1] = 0;
        lapTimes[0] = 0;
        cameraBounce = 0;
        // Makes the next paint add the touch regions again.
        touchRegionsSet = false;
        // Rewinds the camera's segment tracker to match the restarted clock and positions.
        segmentStart = 0;
        segmentIndex = 0;
        currentSegment = RoadSegment.getSegment(0);
        segmentEnd = segmentStart + currentSegment.length;
        roadHeading = 0;
    }

    /**
     * Each overlay takes two queue entries, graphic then timing, and drawOverlays relies on that
     * pairing.
     */
    private static void queueOverlay(Image[] gfx, int startTime, int duration) {
        overlayQueue.addElement(gfx);
        overlayQueue.addElement(new int[]{startTime, duration, 0});
    }

    /**
     * Removes expired pairs from the head and draws only the first live one, centered. Later
     * entries wait their turn, and an unknown graphic type stops drawing without removing
     * anything. The -6000 countdown image lasts until -4500; nothing shows until the -4000 one is
     * queued.
     */
    private static void drawOverlays(Graphics g) {
        while (overlayQueue.size() > 0) {
            Object gfx = overlayQueue.elementAt(0);
            int[] data = (int[]) overlayQueue.elementAt(1);
            if (data[0] + data[1] < raceTime) {
                overlayQueue.removeElementAt(0);
                overlayQueue.removeElementAt(0);
            } else if (gfx instanceof String) {
                String text = (String) gfx;
                FontRenderer f = FontRenderer.headerFont;
                int x = (400 - f.stringWidth(text)) >> 1;
                int y = (240 - f.ascent) >> 1;
                f.drawStringUpright(text, x, y, g);
                return;
            } else if (gfx instanceof Image) {
                Image img = (Image) gfx;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 5, (240 - img.getHeight()) / 2, (400 - img.getWidth()) / 2, 0);
                return;
            } else if (gfx instanceof Image[]) {
                Image[] imgs = (Image[]) gfx;
                for (int i = 0; i < imgs.length; i++) {
                    Image img2 = imgs[i];
                    g.drawRegion(img2, 0, 0, img2.getWidth(), img2.getHeight(), 5, (240 - img2.getHeight()) / 2, (400 - img2.getWidth()) / 2, 0);
                }
                return;
            } else {
                return;
            }
        }
    }

    // Averages each pixel with the two rows above and the two rows below it
    private static int[] blurPixels(int[] pixels, int width) {
        // Rows wrap around the array, so the top two rows are averaged with the bottom two. Five
        // reds of 100, 100, 100, 100 and 105 give 505 / 5 = 101. Output pixels are made fully
        // opaque.
        int length = pixels.length;
        int[] output = new int[length];
        int passes = width;
        while (passes-- > 0) {
            // For each column, i starts one row past the end and steps up one row at a time before
            // use.
            int i = length + passes;
            while ((i -= width) > 0) {
                int r = pixels[i] >> 16 & 255;
                int g = pixels[i] >> 8 & 255;
                int b = pixels[i] & 255;
                int up2 = (i - (width << 1) + length) % length;
                r += pixels[up2] >> 16 & 255;
                g += pixels[up2] >> 8 & 255;
                b += pixels[up2] & 255;
                int up1 = (i - width + length) % length;
                r += pixels[up1] >> 16 & 255;
                g += pixels[up1] >> 8 & 255;
                b += pixels[up1] & 255;
                int down1 = (i + width) % length;
                r += pixels[down1] >> 16 & 255;
                g += pixels[down1] >> 8 & 255;
                b += pixels[down1] & 255;
                int down2 = (i + (width << 1)) % length;
                r += pixels[down2] >> 16 & 255;
                g += pixels[down2] >> 8 & 255;
                b += pixels[down2] & 255;
                output[i] = 0xff000000 | r / 5 << 16 | g / 5 << 8 | b / 5;
            }
        }
        return output;
    }
}
