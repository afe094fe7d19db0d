/*
 * Runs one race: startRace reads the track file, textures, fonts and cars, then builds the HUD
 * panel, and render is called once per frame. render first advances the simulation in fixed 31 ms
 * ticks, then draws the sky tiles, a road projected row by row, the scenery strips, the cars, the
 * HUD and any queued message. All state is static and shared. initTables must run before
 * startRace, because startRace reads carPalettes and setHorizon writes rowGaps. resetRace needs
 * the cars and messageQueue that startRace creates, and clearRace drops what startRace loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race scene implementation with pseudo-3D road rendering.
 */
public final class RaceScene implements Scene {

    /**
     * hitCount, driftDistance and finishTimer are zeroed both by startRace and by resetRace. finishTimer
     * only counts after the player finishes. Past 3000 ms it ends the race.
     */
    public static int hitCount;
    public static int driftDistance;
    public static int finishTimer;
    /**
     * Wall-clock time of the previous render call, used to get each frame's delta.
     */
    private static long lastFrameTime;
    /**
     * Accumulated frame time in ms. It starts at -8000, and the tick loop in render runs until
     * raceProgress passes it.
     */
    private static int elapsedTime;
    /**
     * Simulated race time that advances exactly 31 ms per tick. It is negative during the
     * countdown and crosses 0 at the start signal.
     */
    public static int raceProgress;
    /**
     * Split time of each of the three laps in ms, kept as multiples of 10. A zero entry means the
     * lap has no time yet.
     */
    public static int[] lapTimes = new int[3];
    /**
     * Sum of the three lap times, set once when the player finishes.
     */
    public static int totalTime;
    /**
     * Holds pairs of elements: a message (String, Image or Image[]) followed by an int[] whose
     * first two entries are start time and duration in raceProgress ms.
     */
    private static Vector messageQueue;
    private static Image miniMap;
    /**
     * Speed shown on the HUD, eased toward twice the player's lateral value.
     */
    private static int displaySpeed;
    /**
     * Smoothed boost gauge fill, held between 102 and 1024 out of 1024.
     */
    private static int gaugeLevel;
    /**
     * Shared by formatTime and the HUD time row, so formatTime's result is valid only until the
     * next call clears it.
     */
    private static StringBuffer timeBuffer = new StringBuffer(8);
    public static Car playerCar;
    private static RivalCar[] rivalCars;
    /**
     * Rivals followed by the player. It is re-sorted by track position each tick, so an index plus
     * one is a racer's rank.
     */
    private static Racer[] allCars;
    /**
     * Six offsets filled by initTables and added to the start position of the matching rival.
     */
    private static int[] laneOffsets;
    /**
     * One entry per Racer slot, indexed by the chosen car in startRace.
     */
    public static int[] carPalettes;
    /**
     * Eleven rows of three values, indexed by the palette number chosen for each rival.
     */
    public static int[][] palettes = {
        {1400, -8, -8}, {1176, 0, -24}, {1008, 0, 0}, {904, 7, 0},
        {472, -8, -24}, {256, 0, 0}, {128, 0, 0}, {0, 0, 0},
        {0, -232, -40}, {0, -224, -184}, {0, -240, 16}
    };
    /**
     * Added to a palette index after it is chosen, so that index moves further along palettes. One
     * entry per row of palettes.
     */
    private static int[] paletteSkips = {2, 2, 0, 0, 3, 3, 0, 0, 0, 0, 0};
    /**
     * Camera position along the track in world units. Objects and cars are placed relative to it.
     */
    private static int cameraX;
    /**
     * Camera side offset, taken from the player's depth. It is subtracted from each row's road
     * centre.
     */
    private static int cameraY;
    /**
     * Vertical camera offset that lowers the horizon passed to setHorizon. It is smoothed in the
     * tick loop.
     */
    public static int cameraDip;
    public static int landingDip;
    /**
     * Current horizon height, which feeds every row's projection.
     */
    public static int horizon;
    /**
     * Near-plane distance, where the road projection starts.
     */
    public static int viewScale;
    /**
     * Background tile image ids read from the end of the track file. They are drawn each frame and
     * released by releaseBackgrounds.
     */
    private static int bgTileA;
    private static int bgTileB;
    private static int bgTileC;
    /**
     * Screen row plus 64 of the last road row written this frame.
     */
    public static int currentShade;
    /**
     * Distance of the last road row written this frame.
     */
    public static int currentDepth;
    /**
     * Distance gap between neighbouring screen rows, indexed by row + 64. setHorizon rebuilds it.
     */
    private static int[] rowGaps;
    /**
     * Five ints per projected road row: distance, scale, centre x, row and segment index. 645 is
     * 129 rows times 5.
     */
    private static int[] segmentBuffer;
    /**
     * Eight ints per 512-unit sample: distance, scale, x, height, segment index, segment start,
     * shift and clip row. 136 is 17 samples times 8.
     */
    private static int[] horizonBuffer;
    /**
     * Road texture pixels. textureAlt is used near each lap line, and blurredTexture is used at
     * high lateral values.
     */
    private static int[] texture;
    private static int[] textureAlt;
    private static int[] blurredTexture;
    private static int textureWidth;
    private static int textureHeight;
    /**
     * Four slots per screen row at index (row + 64) * 4. The first three say whether the left
     * edge, right edge and centre lie inside the narrowest road span seen so far.
     */
    public static boolean[] edgeFlags;
    /**
     * Player's 1-based finishing place, set once at the finish line.
     */
    public static int playerPlace;
    /**
     * HUD panel built once in startRace. The row y fields are where render draws the live values
     * over it.
     */
    private static Image panelImage;
    private static int panelWidth;
    private static int labelY;
    private static int lapRowY;
    private static int timeRowY;
    private static int rankRowY;
    private static int bottomRowY;

    /**
     * Initializes scene.
     */
    public static void initTables() {
        // Buffer sizes follow the layouts noted on segmentBuffer, horizonBuffer and edgeFlags: 129
        // rows of road, 17 scenery samples and 128 rows of flags.
        carPalettes = new int[Racer.slots.length];
        edgeFlags = new boolean[512];
        segmentBuffer = new int[645];
        horizonBuffer = new int[136];
        rowGaps = new int[129];
        // rowGaps must exist before setHorizon fills it.
        setHorizon(256);

        // Builds the rival offsets. For i = 0..5 the formula gives -9100, -7280, -5460, 0, 1820
        // and 3640, and the last entry is then raised by 1820 to 5460.
        laneOffsets = new int[6];
        int i = 6;
        while (i-- > 0) {
            laneOffsets[i] = (i - 3) * 1820 + 3640 * ((i << 1) / 6 - 1);
        }
        laneOffsets[5] += 1820;
    }

    /**
     * Starts a new race with the specified parameters.
     */
    public static void startRace(int track, int car, int startPos, int gen) {
        // Every step runs inside one try. An exception skips the rest of the setup silently, and
        // GameState.progress then stops short of its usual count.
        try {
            Font.current = null;
            hitCount = 0;
            driftDistance = 0;
            finishTimer = 0;
            Assets.trim();
            // GameState.progress is bumped after each loading stage.
            GameState.progress++;

            messageQueue = new Vector();
            GameState.reset();
            GameState.progress++;

            // The id locked here is unlocked in clearRace.
            Assets.lock(720944, 2);
            Assets.trim();
            GameState.progress++;

            Car.loadSprites();
            GameState.progress++;

            // The track resource path comes from the string asset named in tracks[track][0].
            // tracks[track][2] selects the minimap background.
            loadTrack(Assets.getString(GameState.tracks[track][0]),
                      GameState.tracks[track][2]);
            GameState.progress++;

            TrackObject.init();
            GameState.progress++;

            Track.init();
            GameState.progress++;

            SpriteRenderer.init();
            GameState.progress++;

            rivalCars = new RivalCar[6];

            // Rival speed range by gen: below 2 gives 9..17, exactly 2 gives 3..8, and any higher
            // value gives 0..2.
            int minSpeed = 0;
            int maxSpeed = 2;
            if (gen < 2) {
                minSpeed = 9;
                maxSpeed = 17;
            } else if (gen < 3) {
                minSpeed = 3;
                maxSpeed = 8;
            }

            int palette = MathUtil.random() % palettes.length;
            // Each pass creates rival i and its mirror 5 - i (0 with 5, 1 with 4, 2 with 3), so
            // all six slots are filled by the end of the loop.
            for (int i = 0; i < 3; i++) {
                // The index advances 22 / 6 = 3 slots for lanes 0..2 and 11 / 6 = 1 for their
                // mirrors, plus the paletteSkips entry. Every sum stays below 11, so the index stays
                // inside palettes.
                palette = (palette + (palettes.length << 1) / 6) % palettes.length;
                palette += paletteSkips[palette];
                // A value in minSpeed..maxSpeed when random() is non-negative. For gen 0 that is 9
                // plus 0..8.
                int speed = MathUtil.random() % (maxSpeed - minSpeed + 1) + minSpeed;
                rivalCars[i] = new RivalCar(speed, laneOffsets[i] + startPos, palette);
                GameState.progress++;

                // The mirror rival takes a fresh speed and a palette one step (11 / 6) further on.
                int opposite = 5 - i;
                if (opposite != i) {
                    speed = MathUtil.random() % (maxSpeed - minSpeed + 1) + minSpeed;
                    palette = (palette + palettes.length / 6) % palettes.length;
                    palette += paletteSkips[palette];
                    rivalCars[opposite] = new RivalCar(speed, laneOffsets[opposite] + startPos, palette);
                }
                GameState.progress++;
            }

            // The player car is built from the chosen car index and its stored palette.
            playerCar = new Car(car, carPalettes[car]);
            GameState.progress++;

            // allCars gets the player in its last slot. The tick loop re-sorts it right away.
            allCars = new Racer[rivalCars.length + 1];
            int i = rivalCars.length;
            while (i-- > 0) {
                allCars[i] = rivalCars[i];
            }
            allCars[rivalCars.length] = playerCar;

            // Each of the four font assets is loaded in its own try, and a failure only leaves
            // that font unset.
            try {
                Assets.load(0, 1);
                Assets.load(1, 1);
                Assets.load(2, 1);
                Assets.load(3, 1);
                Assets.trim();
            } catch (Exception e) {
            }

            try {
                DataInputStream ttf = new DataInputStream(
                        new ByteArrayInputStream(Assets.getBytes(0)));
                Font.numberFont = Font.load(6, ttf, -3,
                        true, -2, 0xffffff);
                ttf.close();
            } catch (Exception e) {
            }
            // The font asset is released as soon as the Font is built from its bytes.
            Assets.release(0, 3);

            try {
                DataInputStream ttf = new DataInputStream(
                        new ByteArrayInputStream(Assets.getBytes(1)));
                Font.digitFont = Font.load(8, ttf, -2,
                        true, -2, 0xff0040);
                ttf.close();
            } catch (Exception e) {
            }
            Assets.release(1, 3);

            try {
                DataInputStream ttf = new DataInputStream(
                        new ByteArrayInputStream(Assets.getBytes(2)));
                Font.labelFont = Font.load(6, ttf, -1,
                        true, -1, 0xffffff);
                // reset rewinds the byte stream to its start, so the same label font data is read
                // a second time with a second colour.
                ttf.reset();
                Font.load(6, ttf, -1,
                        true, -1, 0xff0040);
                ttf.close();
            } catch (Exception e) {
            }
            Assets.release(2, 3);

            try {
                DataInputStream ttf = new DataInputStream(
                        new ByteArrayInputStream(Assets.getBytes(3)));
                Font.speedFont = Font.load(10, ttf, 0,
                        false, 0, 0xff2020);
                ttf.close();
            } catch (Exception e) {
            }
            Assets.release(3, 3);

            // Panel width is the gauge image width plus 5. Its height stacks the five HUD rows
            // with their gaps and borders.
            panelWidth = Car.gaugeImage.getWidth() + 4 + 1;
            int panelHeight = Font.digitFont.lineHeight + 2 + 1 +
                             Font.titleFont.lineHeight + 4 +
                             Font.labelFont.lineHeight + 2 +
                             Font.labelFont.lineHeight + 2 +
                             Car.gaugeImage.getHeight() + 2 + 1;

            // The panel is painted once with its static parts: labels, "/N racers", "/3" laps and
            // an icon. Only the numbers change per frame.
            panelImage = Image.createImage(panelWidth, panelHeight);
            Graphics g = panelImage.getGraphics();
            g.setColor(0xd066666a);
            g.fillRect(0, 0, panelWidth, panelHeight);
            g.setColor(0xffffff);
            g.drawRect(0, 0, panelWidth - 1, panelHeight - 1);

            labelY = 3;
            // Shifting by the digit height minus the label height puts the label's bottom level
            // with the bottom of the larger digit drawn beside it.
            int y = labelY + Font.digitFont.lineHeight - Font.labelFont.lineHeight;
            Font.labelFont.drawText(Assets.getString(563), 3, y, g);
            String racerCount = "/" + allCars.length;
            // The number of racers is baked into the panel, since allCars already holds the six
            // rivals and the player.
            Font.numberFont.drawText(racerCount, (panelWidth << 1) / 3 + 2, y + 2, g);

            lapRowY = y + Font.labelFont.lineHeight + 2;
            y = lapRowY + Font.digitFont.lineHeight - Font.labelFont.lineHeight;
            Font.labelFont.drawText(Assets.getString(415), 3, y, g);
            Font.numberFont.drawText("/3", (panelWidth << 1) / 3 + 2, y + 2, g);

            timeRowY = y + Font.labelFont.lineHeight + 2;
            rankRowY = timeRowY + Font.labelFont.lineHeight + 2;
            Font.labelFont.drawText(Assets.getString(562), 3, rankRowY, g);

            Image srcImage = Assets.getImage(57);
            // Anchor 20 is Graphics.TOP | LEFT, as in every drawImage call here. The icon is
            // aligned to the bottom right of the rank row.
            g.drawImage(srcImage, panelWidth - 2 - srcImage.getWidth() + 1,
                    rankRowY + Font.labelFont.lineHeight - srcImage.getHeight() + 1, 20);

            bottomRowY = rankRowY + Font.labelFont.lineHeight + 2;

            // resetRace needs playerCar, rivalCars and messageQueue, so it has to come after they
            // are created.
            resetRace();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the binary track file as big-endian ints: a segment count, then for each segment eight
     * header ints and three counted lists (path points, sprites, track objects), and finally the
     * road texture id and three background tile ids. Later stages load the textures, the
     * background tiles and the minimap. Each stage has its own try, so a failure in one does not
     * stop the next.
     */
    private static void loadTrack(String path, int background) {
        int tex = -1;
        try {
            DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(path));
            int segmentCount = dis.readInt();
            while (segmentCount-- > 0) {
                int index = dis.readInt();
                int length = dis.readInt();
                int curvature = dis.readInt();
                int special = dis.readInt();
                int elevation = dis.readInt();
                int slope = dis.readInt();
                int light = dis.readInt();
                int edge = dis.readInt();

                // Each segment is created and made active before its attributes are set.
                Track newTrack = new Track(index, length, curvature);
                Track.setActive(newTrack);

                // A special value of -1 means none, in which case the elevation value is read but
                // not applied.
                if (special != -1) {
                    newTrack.setSpecial(special, elevation);
                }

                newTrack.setStyle(slope, light);
                newTrack.setEdge(edge);

                int pointCount = dis.readInt();
                while (pointCount-- > 0) {
                    newTrack.addPoint(dis.readInt(), dis.readInt());
                }

                int spriteCount = dis.readInt();
                while (spriteCount-- > 0) {
                    int spriteIndex = dis.readInt();
                    int yOffset = dis.readInt();
                    int xOffset = dis.readInt();
                    SpriteRenderer sprite = new SpriteRenderer();
                    // Each sprite reads its own data straight from the stream, so it must consume
                    // exactly its record for the following ints to line up.
                    sprite.load(dis);
                    newTrack.addSprite(spriteIndex, sprite, yOffset, xOffset);
                }

                int trackObjectCount = dis.readInt();
                while (trackObjectCount-- > 0) {
                    int objectType = dis.readInt();
                    int spriteId = dis.readInt();
                    int posY = dis.readInt();
                    int posX = dis.readInt();
                    int midY = dis.readInt();
                    int midX = dis.readInt();
                    int height = dis.readInt();
                    // Records with spriteId -1 carry one extra width int. Reading it only in that
                    // case keeps the stream aligned for the next record.
                    if (spriteId == -1) {
                        int width = dis.readInt();
                        newTrack.addObject(new TrackObject(objectType, spriteId, posY, posX, midY, midX, height, width));
                    } else {
                        newTrack.addObject(new TrackObject(objectType, spriteId, posY, posX, midY, midX, height));
                    }
                }
            }

            // The trailer is read only after every segment has been consumed. If reading fails
            // earlier, tex keeps -1 and the background ids keep their previous values.
            tex = dis.readInt();
            bgTileA = dis.readInt();
            bgTileB = dis.readInt();
            bgTileC = dis.readInt();
            dis.close();
        } catch (Exception e) {
        }

        try {
            // The texture and its variant are consecutive image ids. textureAlt is sized from the
            // first image, so the second is read with the same width and height.
            Assets.load(tex, 2);
            Assets.load(tex + 1, 2);
            Assets.trim();
            GameState.progress++;

            textureWidth = Assets.getImage(tex).getWidth();
            textureHeight = Assets.getImage(tex).getHeight();
            texture = new int[textureWidth * textureHeight];
            textureAlt = new int[textureWidth * textureHeight];

            // getRGB copies the pixels, so each image can be released right after it is copied.
            Assets.getImage(tex).getRGB(texture, 0, textureWidth, 0, 0, textureWidth, textureHeight);
            Assets.release(tex, 3);

            Assets.getImage(tex + 1).getRGB(textureAlt, 0, textureWidth, 0, 0, textureWidth, textureHeight);
            Assets.release(tex + 1, 3);
            GameState.progress++;

            // The blurred copy is built from texture only, not from textureAlt.
            blurredTexture = blurTexture(texture, textureWidth);
            GameState.progress++;
        } catch (Exception e) {
        }

        try {
            Assets.load(bgTileA, 2);
            Assets.load(bgTileB, 2);
            Assets.load(bgTileC, 2);
            Assets.trim();
            GameState.progress++;
        } catch (Exception e) {
        }

        try {
            // The minimap image comes from the track's background index.
            miniMap = Track.loadBackground(background);
            GameState.progress++;
        } catch (Exception e) {
        }
    }

    /**
     * Releases the three background tiles that loadTrack loaded.
     */
    public static void releaseBackgrounds() {
        Assets.release(bgTileA, 3);
        Assets.release(bgTileB, 3);
        Assets.release(bgTileC, 3);
    }

    /**
     * Cleans up all race scene resources.
     */
    public static void clearRace() {
        // Drops every reference startRace created: scene buffers, track objects, fonts, cars and
        // car images. It then unlocks two asset ids and trims the asset cache.
        messageQueue = null;
        miniMap = null;
        releaseBackgrounds();
        texture = null;
        blurredTexture = null;
        TrackObject.release();
        SpriteRenderer.release();
        Track.release();
        Font.numberFont = null;
        Font.digitFont = null;
        Font.labelFont = null;
        Font.speedFont = null;
        playerCar = null;
        allCars = null;
        rivalCars = null;
        Car.sprites = null;
        Car.gaugeImage = null;
        Car.wheelImage = null;
        Car.frontImage = null;
        Car.rearImage = null;
        Car.dashImage = null;
        Car.tireImage = null;
        Car.lightImage = null;
        Car.brakeImage = null;
        Car.smokeImage = null;
        Car.crashImage = null;
        Car.skidImage = null;
        try {
            Assets.unlock(327861, 3);
            Assets.unlock(720944, 3);
            Assets.trim();
            Assets.trim();
        } catch (Exception e) {
        }
    }

    /**
     * Passes the input state straight to the player car. It requires startRace to have created
     * playerCar.
     */
    public static void applyInput(int state) {
        playerCar.setInput(state);
    }

    public static void render(Graphics g) {
        // The frame delta is measured from wall-clock time. resetClock or resetRace must set
        // lastFrameTime first, or the first delta covers the whole gap.
        long now = System.currentTimeMillis();
        int delta = (int)(now - lastFrameTime);
        lastFrameTime = now;

        // When flags[0] is set, the player is moved to three full laps and each lap gets a made-up
        // time: triggerTime plus random % (triggerTime / 16) minus triggerTime / 32, rounded down
        // to a multiple of 10. For triggerTime 64000 and a non-negative random value this gives
        // 62000..65990.
        if (GameState.flags[0]) {
            ((Racer)playerCar).position = Track.getLength() * 3;
            int triggerTime = (Track.getLength() * 1000 / 60300) * 1000 / ((playerCar.roadWidth << 1) * 9 / 10240 * 1000 / 60 / 60);
            lapTimes[0] = triggerTime + (MathUtil.random() % (triggerTime / 16) - triggerTime / 32);
            lapTimes[0] -= lapTimes[0] % 10;
            lapTimes[1] = triggerTime + (MathUtil.random() % (triggerTime / 16) - triggerTime / 32);
            lapTimes[1] -= lapTimes[1] % 10;
            lapTimes[2] = triggerTime + (MathUtil.random() % (triggerTime / 16) - triggerTime / 32);
            lapTimes[2] -= lapTimes[2] % 10;
            GameState.flags[0] = false;
        }

        // Capping the delta at 1000 ms limits a stalled frame to at most 33 ticks of 31 ms.
        if (delta > 1000) {
            delta = 1000;
        }

        elapsedTime += delta;
        // Fixed-step loop: each pass simulates 31 ms, so the physics does not depend on frame
        // rate. raceProgress can end up to 30 ms ahead of elapsedTime.
        while (raceProgress < elapsedTime) {
            int i;
            // Order racers by track position, leader first
            for (i = allCars.length; i-- > 0;) {
                for (int j = i; j-- > 0;) {
                    if (allCars[i].position > allCars[j].position) {
                        Racer temp = allCars[j];
                        allCars[j] = allCars[i];
                        allCars[i] = temp;
                    }
                }
            }

            // The player updates first. Each rival then updates with the racer directly ahead of
            // it in the sorted order (null for the leader) and with the player.
            playerCar.update();

            for (int j = 0; j < allCars.length; j++) {
                if (allCars[j] != playerCar) {
                    ((RivalCar)allCars[j]).update(j > 0 ? allCars[j - 1] : null, playerCar);
                }
            }

            // The player is checked against all six rivals. Only the true results (push-aheads and
            // side hits) vibrate and count as hits. The separating case at the end of
            // resolveCollision returns false and is not counted.
            i = 6;
            while (i-- > 0) {
                if (resolveCollision(playerCar, rivalCars[i])) {
                    Sound.vibrate(200);
                    hitCount++;
                }
            }

            // Every pair of rivals is checked once, 15 pairs in all.
            i = rivalCars.length;
            while (i-- > 1) {
                for (int j = i; j-- > 0;) {
                    resolveCollision(rivalCars[i], rivalCars[j]);
                }
            }

            // Target dip is bodyBounce >> 8, clamped to -128..64.
            int targetDip = playerCar.bodyBounce >> 8;
            if (targetDip > 64) {
                targetDip = 64;
            }
            if (targetDip < -128) {
                targetDip = -128;
            }
            // cameraDip moves a quarter of the way toward the target each tick: 0 toward 64
            // gives 16, 28, 37. While landingDip is positive it follows the target directly.
            cameraDip = (cameraDip * 3 + targetDip) >> 2;
            if (landingDip > 0) {
                cameraDip = targetDip;
            }
            // landingDip decays to 7/8 each tick: 64, 56, 49, 42.
            landingDip = (landingDip * 7) >> 3;

            // Laps 0..2 record times, and the first tick at lap 3 or beyond is the finish.
            int lap = ((Racer)playerCar).position / Track.getLength();
            if (lap >= 0) {
                if (lap < 3) {
                    // While the lap's time is still zero this is its first tick, so lap sound 1 or
                    // 2 plays once as laps two and three begin.
                    if (lapTimes[lap] == 0) {
                        if (lap == 1) {
                            Sound.play(1, false);
                        } else if (lap == 2) {
                            Sound.play(2, false);
                        }
                    }
                    // Stores this lap's split: rounded race time minus the earlier laps, updated
                    // every tick while in the lap. At raceProgress 47093 in lap 1 with lapTimes[0]
                    // = 23450 it gives 47090 - 23450 = 23640.
                    lapTimes[lap] = raceProgress - raceProgress % 10;
                    for (int k = lap; k-- > 0;) {
                        lapTimes[lap] -= lapTimes[k];
                    }
                } else if (playerCar.getState() != 3) {
                    queueMessage(new Image[]{
                        Assets.getImage(186),
                        Assets.getImage(185)
                    }, raceProgress, 3000);
                    playerCar.setState(3);
                    playerPlace = 0;
                    // Finishing place is the player's index in the freshly sorted allCars plus
                    // one.
                    i = allCars.length;
                    while (i-- > 0) {
                        if (allCars[i] == playerCar) {
                            playerPlace = i;
                            break;
                        }
                    }
                    if (++playerPlace == 1) {
                        MenuScreen.initParticlesLarge();
                    }
                    totalTime = 0;
                    for (int k = 0; k < lapTimes.length; k++) {
                        totalTime += lapTimes[k];
                    }
                    GameState.onRaceEnd();
                } else {
                    // After the finish, finishTimer grows 31 per tick. It passes 3000 after 97
                    // ticks, about 3 s.
                    finishTimer += 31;
                }
            }

            // Each countdown check fires on the single tick whose 31 ms step reaches its mark. The
            // 0 mark shows the start image for 2000 ms, starts the music and switches all cars to
            // state 2.
            if (raceProgress < 0 && raceProgress + 31 >= 0) {
                queueMessage(new Image[]{
                    Assets.getImage(186),
                    Assets.getImage(184)
                }, 0, 2000);
                Sound.play(6, false);
                Sound.playMusic(15, true);
                playerCar.setState(2);
                for (int k = 6; k-- > 0;) {
                    rivalCars[k].setState(2);
                }
            }

            // The earlier marks at -2000, -4000 and -6000 each queue one image for 1500 ms with
            // its own sound. Starting at -8000, each is crossed exactly once.
            if (raceProgress < -2000 && raceProgress + 31 >= -2000) {
                queueMessage(new Image[]{
                    Assets.getImage(186),
                    Assets.getImage(181)
                }, -2000, 1500);
                Sound.play(5, false);
            }

            if (raceProgress < -4000 && raceProgress + 31 >= -4000) {
                queueMessage(new Image[]{
                    Assets.getImage(186),
                    Assets.getImage(182)
                }, -4000, 1500);
                Sound.play(4, false);
            }

            if (raceProgress < -6000 && raceProgress + 31 >= -6000) {
                queueMessage(new Image[]{
                    Assets.getImage(186),
                    Assets.getImage(183)
                }, -6000, 1500);
                Sound.play(3, false);
            }

            raceProgress += 31;
        }

        // The race-over check runs before drawing, so the final frame returns without drawing
        // anything.
        if (finishTimer > 3000) {
            finishTimer = 0;
            GameState.onRaceOver();
            return;
        }

        // setHorizon always sets viewScale to 128, so the camera trails the player by 256 units.
        cameraX = ((Racer)playerCar).position - (viewScale << 1);
        cameraY = playerCar.depth;
        // setHorizon rebuilds rowGaps and resets viewScale on every frame.
        setHorizon(256 - cameraDip - landingDip);

        // Find the segment under the near plane and the background scroll offset
        int segmentIndex = 0;
        // Walks segments from 0 to the one holding the near plane, adding up the background
        // scroll. A segment with curvature 4096 and length 8192 subtracts (512 * 8192 >> 3) / 8192
        // = 64.
        Track currentTrack = Track.getSegment(0);
        int segmentStart = 0;
        int segmentEnd = 0 + currentTrack.length;
        int curveSlope = 0;
        int roadX = 0;
        int curveX = 0;
        int row = 64;
        int distance = viewScale;
        int prevDistance = distance;
        int scroll = 0;

        for (; distance + cameraX > segmentEnd; segmentEnd = segmentStart + currentTrack.length) {
            scroll -= ((currentTrack.curvature << 7 >> 10) * currentTrack.length >> 3) / 8192;
            segmentStart += currentTrack.length;
            currentTrack = Track.getSegment(segmentIndex = (segmentIndex + 1) % Track.count());
        }

        int bgOffset;
        int scrollTotal = scroll - ((currentTrack.curvature << 7 >> 10) * (distance + cameraX - segmentStart) >> 3) / 8192;
        // Wraps the scroll into 0..512, so the sky pattern repeats every 512 pixels.
        if (scrollTotal < 0) {
            bgOffset = scrollTotal % 512 + 512;
        } else {
            bgOffset = scrollTotal % 512;
        }

        g.setClip(0, 0, 128, 128);
        int tileX = bgOffset;
        boolean whichBg = false;
        Image bgTileImg = Assets.getImage(bgTileB);
        Image bgTileAltImg = Assets.getImage(bgTileC);
        Image bgTileMainImg = Assets.getImage(bgTileA);

        // Steps left from bgOffset by tile widths (the main tile's width when within half of it,
        // otherwise alternating the B and C widths) until the first tile starts at or left of x =
        // 0.
        while (tileX > 0) {
            if (tileX <= bgTileMainImg.getWidth() / 2) {
                tileX -= bgTileMainImg.getWidth();
                continue;
            }
            tileX -= whichBg ? bgTileImg.getWidth() : bgTileAltImg.getWidth();
            whichBg = !whichBg;
        }

        // Draws tiles left to right across the 128-pixel screen. The main tile appears only where
        // x equals bgOffset or bgOffset - 512, and the other two alternate between.
        while (tileX < 128) {
            if (tileX != bgOffset && tileX != bgOffset - 512) {
                g.drawImage(whichBg ? bgTileImg : bgTileAltImg, tileX, 0, 20);
                tileX += whichBg ? bgTileImg.getWidth() : bgTileAltImg.getWidth();
                whichBg = !whichBg;
            } else {
                g.drawImage(bgTileMainImg, tileX, 0, 20);
                tileX += bgTileMainImg.getWidth();
            }
        }

        // The segment's overlay is tiled across the width at its own y, shifted by bgOffset so it
        // scrolls with the sky.
        if (currentTrack.getOverlay() != null) {
            g.setClip(0, 0, 128, 128);
            Image overlayImage = currentTrack.getOverlay();
            int overlayX = bgOffset % overlayImage.getWidth();
            if (overlayX > 0) {
                overlayX -= overlayImage.getWidth();
            }
            while (overlayX < 128) {
                g.drawImage(overlayImage, overlayX, currentTrack.overlayY, 20);
                overlayX += overlayImage.getWidth();
            }
        }

        // Project the road row by row into segmentBuffer
        int baseHeight = currentTrack.slope * (8192 - MathUtil.sin(4096 * (distance + cameraX - segmentStart) / currentTrack.length) >> 3) >> 11;
        int heightSum = 0;
        int bufferIndex = 0;
        // The buffer is zeroed each frame because a zero distance marks an unused row that the
        // raster pass skips.
        int clearIndex = segmentBuffer.length;
        while (clearIndex-- > 0) {
            segmentBuffer[clearIndex] = 0;
        }

        // First step is viewScale / 42, which is 3 at 128, and never below 1.
        int step = viewScale / 42;
        if (step < 1) {
            step = 1;
        }

        // maxLeft and minRight narrow to the tightest road span met so far. Each row's flags test
        // its edges and centre against that span with one pixel of slack.
        int maxLeft = Integer.MIN_VALUE;
        int minRight = Integer.MAX_VALUE;
        int flagIndex = 128;

        // Marches outward from the near plane to distance 8192, one screen row at a time from row
        // 64 toward the horizon.
        while (distance < 8192) {
            // Row 64 only seeds the march. Rows above it each write one five-int entry.
            if (segmentBuffer[bufferIndex] == 0 && row < 64) {
                segmentBuffer[bufferIndex++] = distance;
                // 43008 is 42 * 1024, so scale is the 42 / distance projection factor in 10-bit
                // fixed point. At distance 4096 it is 10, giving a road half-width of 10 * 1280 >>
                // 10 = 12 pixels.
                int scale = segmentBuffer[bufferIndex++] = 43008 / distance;
                int centerX = segmentBuffer[bufferIndex++] = (-cameraY + roadX) * 42 / distance;
                segmentBuffer[bufferIndex++] = row;
                segmentBuffer[bufferIndex++] = segmentIndex;
                currentDepth = distance;
                currentShade = row + 64;

                centerX += 64;
                int halfWidth = scale * 1280 >> 10;
                int left = centerX - halfWidth;
                int right = centerX + halfWidth;
                if (maxLeft < left) maxLeft = left;
                if (minRight > right) minRight = right;
                // (row + 64) << 2 is this row's flag base. flagIndex keeps the last base written,
                // for the clearing loop after the march.
                int flag = flagIndex = row + 64 << 2;
                edgeFlags[flag++] = left >= maxLeft - 1 && left <= minRight + 1;
                edgeFlags[flag++] = right >= maxLeft - 1 && right <= minRight + 1;
                edgeFlags[flag] = centerX >= maxLeft - 1 && centerX <= minRight + 1;
            }

            row--;
            // Step size comes from the rowGaps distance gap for the row. On a segment with
            // positive slope it is divided by the ratio of the next row's gap to the previous
            // step.
            int divisor = rowGaps[row - 1 + 64] / step;
            if (divisor < 1) {
                divisor = 1;
            }

            step = rowGaps[row + 64];
            if (currentTrack.slope > 0) {
                step /= divisor;
            }

            if (step < 1) {
                step = 1;
            }

            int lower;
            int projected;
            // Advances distance by step, crossing segment ends as needed, until the projected row
            // reaches this row or the march passes 8192.
            do {
                lower = distance;
                distance += step;
                // Crossing a segment end adds its curve to curveX using curveSlope, bends
                // curveSlope by the segment's curvature, and adds the segment's full rise to
                // heightSum. The same block appears after the bisection and in the scenery
                // sampling.
                for (; distance + cameraX > segmentEnd && distance < 8192; segmentEnd = segmentStart + currentTrack.length) {
                    int span = segmentEnd - prevDistance - cameraX;
                    curveX += (currentTrack.curvature * (8192 - MathUtil.sin(span << 11 >> 13)) >> 13) + (span * curveSlope >> 10);
                    curveSlope += (MathUtil.cos(span << 11 >> 13) >> 3) * currentTrack.curvature << 1 >> 13;
                    prevDistance = segmentEnd - cameraX;
                    heightSum += currentTrack.slope;
                    segmentStart += currentTrack.length;
                    currentTrack = Track.getSegment(segmentIndex = (segmentIndex + 1) % Track.count());
                }
            } while ((projected = (horizon - ((currentTrack.slope * (8192 - MathUtil.sin(4096 * (distance + cameraX - segmentStart) / currentTrack.length)) >> 14) - baseHeight + heightSum)) * 42 / distance) > row && distance < 8192);

            if (distance >= 8192) {
                break;
            }

            // Binary search for the distance that lands exactly on this row
            int upper = distance;
            // Bisects between lower (projects below the row) and upper until the projection equals
            // the row or the two are 1 apart.
            for (; projected != row && upper - lower > 1 && distance < 8192; distance = (lower + upper) / 2,
                    projected = (horizon - ((currentTrack.slope * (8192 - MathUtil.sin(4096 * (distance + cameraX - segmentStart) / currentTrack.length)) >> 14) - baseHeight + heightSum)) * 42 / distance) {
                if (projected > row) {
                    lower = distance;
                } else {
                    upper = distance;
                }
            }

            // The bisection can leave distance beyond the current segment, so segments are
            // advanced again before the curve is sampled.
            for (; distance + cameraX > segmentEnd && distance < 8192; segmentEnd = segmentStart + currentTrack.length) {
                int span = segmentEnd - prevDistance - cameraX;
                curveX += (currentTrack.curvature * (8192 - MathUtil.sin(span << 11 >> 13)) >> 13) + (span * curveSlope >> 10);
                curveSlope += (MathUtil.cos(span << 11 >> 13) >> 3) * currentTrack.curvature << 1 >> 13;
                prevDistance = segmentEnd - cameraX;
                heightSum += currentTrack.slope;
                segmentStart += currentTrack.length;
                currentTrack = Track.getSegment(segmentIndex = (segmentIndex + 1) % Track.count());
            }

            // roadX is the curve's side offset at this row's distance. The next row's entry uses
            // it for its centre.
            int tail = distance - prevDistance;
            roadX = curveX + (currentTrack.curvature * (8192 - MathUtil.sin(tail << 11 >> 13)) >> 13) + (tail * curveSlope >> 10);
        }

        // Clears every flag below the last written row's base, so rows beyond the road's end keep
        // no stale flags.
        while (flagIndex-- > 0) {
            edgeFlags[flagIndex] = false;
        }

        // Rasterize the projected road rows
        int[] roadBuffer = GameState.rowBuffer;
        int topRow = 127;
        // Reads entries from the end, so fields come back in reverse of their write order. Zeroed
        // entries have depth 0 and are skipped.
        int roadIndex = segmentBuffer.length - 1;

        while (roadIndex > 0) {
            int segId = segmentBuffer[roadIndex--];
            int screenY = 64 + segmentBuffer[roadIndex--];
            int centerX = 64 + segmentBuffer[roadIndex--];
            int scale = segmentBuffer[roadIndex--];
            int depth = segmentBuffer[roadIndex--];

            Track drawTrack = Track.getSegment(segId);
            if (depth != 0) {
                // topRow tracks the highest road row, so drawRGB copies only rows topRow..127 and
                // the sky drawn earlier stays above it.
                if (screenY < topRow) {
                    topRow = screenY;
                }

                int pixel = screenY << 7;
                int worldPos = cameraX + depth;
                int halfWidth = scale * 1280 >> 10;
                // The texture repeats every 2048 units along the track. A position of 1024 into
                // that span with textureHeight 64 selects row (1024 * 64) >> 11 = 32.
                int texRow = (worldPos % Track.getLength() % 2048 * textureHeight >> 11) * textureWidth;
                int left = centerX - halfWidth;
                int right = centerX + halfWidth;

                // A row whose road lies wholly off screen is filled with one flat colour instead.
                if (left <= 128 && right >= 0) {
                    int clipStart = (left < 0 ? 0 : left) - left;
                    int clipEnd = (right > 128 ? 128 : right) - left;
                    // Texels per pixel in 12-bit fixed point. The texture spans half the road and
                    // is mirrored for the other half. With textureWidth 64 and halfWidth 32 the
                    // step is 8192, which is 2 texels per pixel.
                    int texStep = 4096 * textureWidth / halfWidth;
                    int rowStart = pixel;
                    int roadStart = pixel + clipStart + left;
                    int rowEnd = pixel + 128;
                    // Each shoulder is one eighth of the half-width, clamped to the row start.
                    int shoulderStart = roadStart - halfWidth / 8;
                    if (shoulderStart < rowStart) {
                        shoulderStart = rowStart;
                    }

                    // The blurred texture is used once the player's lateral value reaches half of
                    // roadWidth. The first 1024 units of each lap use textureAlt instead.
                    int[] source = ((Racer)playerCar).lateral < playerCar.roadWidth >> 1 ? texture : blurredTexture;
                    if (worldPos % Track.getLength() < 1024) {
                        source = textureAlt;
                    }

                    // With this edge value, only the pixels within halfWidth of the shoulder are
                    // painted. The rest keep whatever the buffer already holds.
                    if (drawTrack.edgeLeft == -205450) {
                        for (; pixel < shoulderStart; pixel++) {
                            if (pixel > shoulderStart - halfWidth) {
                                roadBuffer[pixel] = drawTrack.edgeLeft;
                            }
                        }
                    } else {
                        while (pixel < shoulderStart) {
                            roadBuffer[pixel++] = drawTrack.edgeLeft;
                        }
                    }

                    while (pixel < roadStart) {
                        roadBuffer[pixel++] = -10461088;
                    }

                    // Striped rows halve every channel: masking with 0xfefefe before the shift
                    // keeps a bit from spilling into the next channel, and the alpha byte is
                    // forced to opaque. 0xff8040 becomes 0x7f4020.
                    if (drawTrack.striped) {
                        int accumulator = clipStart * texStep;
                        int remaining = clipEnd - clipStart;
                        int texLimit = textureWidth << 12;
                        for (; remaining-- > 0 && accumulator < texLimit; accumulator += texStep) {
                            roadBuffer[pixel++] = (source[texRow + (accumulator >> 12)] & 0xfefefe) >> 1 | 0xff000000;
                        }
                        // An overshoot past the texture's end is reflected back, so the second
                        // half of the road reads the texture in reverse.
                        if (accumulator > texLimit) {
                            accumulator = (texLimit << 1) - accumulator;
                        }
                        while (true) {
                            accumulator -= texStep;
                            if (remaining-- <= 0 || accumulator < 0) {
                                break;
                            }
                            roadBuffer[pixel++] = (source[texRow + (accumulator >> 12)] & 0xfefefe) >> 1 | 0xff000000;
                        }
                    } else {
                        int accumulator = clipStart * texStep;
                        int remaining = clipEnd - clipStart;
                        int texLimit = textureWidth << 12;
                        for (; remaining > 0 && accumulator < texLimit; accumulator += texStep, remaining--) {
                            roadBuffer[pixel++] = source[texRow + (accumulator >> 12)];
                        }
                        if (accumulator > texLimit) {
                            accumulator = (texLimit << 1) - accumulator;
                        }
                        for (int mirrored = accumulator - texStep; remaining > 0 && mirrored >= 0; mirrored -= texStep, remaining--) {
                            roadBuffer[pixel++] = source[texRow + (mirrored >> 12)];
                        }
                    }

                    // The right shoulder starts where the texture ends and is clamped to the row
                    // end.
                    int shoulderEnd = pixel + halfWidth / 8;
                    if (shoulderEnd > rowEnd) {
                        shoulderEnd = rowEnd;
                    }

                    while (pixel < shoulderEnd) {
                        roadBuffer[pixel++] = -10461088;
                    }

                    if (drawTrack.edgeRight == -205450) {
                        for (; pixel < rowEnd; pixel++) {
                            if (pixel < shoulderEnd + halfWidth) {
                                roadBuffer[pixel] = drawTrack.edgeRight;
                            }
                        }
                    } else {
                        while (pixel < rowEnd) {
                            roadBuffer[pixel++] = drawTrack.edgeRight;
                        }
                    }
                } else {
                    int rowEnd = pixel + 128;
                    while (pixel < rowEnd) {
                        roadBuffer[pixel++] = -12421888;
                    }
                }
            }
        }

        // Copies the road rows from topRow down, with alpha processing on.
        g.drawRGB(roadBuffer, topRow << 7, 128, 0, topRow, 128, 128 - topRow, true);

        // Sample the track every 512 units for scenery placement
        int[] spriteBuffer = GameState.rowBuffer;
        int trackIndex = 0;
        Track track = Track.getSegment(0);
        int trackStart = 0;
        int trackEnd = 0 + track.length;
        int slopeAcc = 0;
        int near = viewScale;
        // First multiple of 512 world units beyond the near plane, relative to the camera. With
        // cameraX 1000 and near 128 this is ((1128 / 512) + 1 << 9) - 1000 = 536.
        int sampleDist = ((near + cameraX) / 512 + 1 << 9) - cameraX;

        for (; near + cameraX > trackEnd; trackEnd = trackStart + track.length) {
            trackStart += track.length;
            track = Track.getSegment(trackIndex = (trackIndex + 1) % Track.count());
        }

        int nearBase = track.slope * (8192 - MathUtil.sin(4096 * (near + cameraX - trackStart) / track.length) >> 3) >> 11;
        int heightAcc = 0;
        int shiftAcc = 0;
        int writeIndex = 0;
        int curveAcc = 0;

        // The first entry describes the near plane itself, with no shift and a clip row of 64 + 64
        // = 128.
        horizonBuffer[writeIndex++] = near;
        horizonBuffer[writeIndex++] = 43008 / near;
        horizonBuffer[writeIndex++] = -cameraY;
        horizonBuffer[writeIndex++] = horizon - ((track.slope * (8192 - MathUtil.sin(4096 * (near + cameraX - trackStart) / track.length)) >> 14) - nearBase);
        horizonBuffer[writeIndex++] = trackIndex;
        horizonBuffer[writeIndex++] = trackStart;
        horizonBuffer[writeIndex++] = 0;
        horizonBuffer[writeIndex++] = 128;

        int clipRow = 64;
        // Samples every 512 units out to 8192. Segment crossings also accumulate shiftAcc, twice
        // the curvature scaled by the span, which is passed to sprites.
        for (; sampleDist < 8192; sampleDist += 512) {
            for (; sampleDist + cameraX > trackEnd && sampleDist < 8192; trackEnd = trackStart + track.length) {
                int span = trackEnd - near - cameraX;
                curveAcc += (track.curvature * (8192 - MathUtil.sin(span << 11 >> 13)) >> 13) + (span * slopeAcc >> 10);
                slopeAcc += (MathUtil.cos(span << 11 >> 13) >> 3) * track.curvature << 1 >> 13;
                near = trackEnd - cameraX;
                heightAcc += track.slope;
                shiftAcc -= ((track.curvature << 11 >> 10) * span >> 3) / 8192;
                trackStart += track.length;
                track = Track.getSegment(trackIndex = (trackIndex + 1) % Track.count());
            }

            int tail = sampleDist - near;
            int sampleX = curveAcc + (track.curvature * (8192 - MathUtil.sin(tail << 11 >> 13)) >> 13) + (tail * slopeAcc >> 10);
            int sampleY = horizon - ((track.slope * (8192 - MathUtil.sin(4096 * (sampleDist + cameraX - trackStart) / track.length)) >> 14) - nearBase + heightAcc);
            int sampleShift = shiftAcc - ((track.curvature << 11 >> 10) * tail >> 3) / 8192;
            int sampleRow = sampleY * 42 / sampleDist;
            // A negative distance marks a sample that projects lower on screen than the highest
            // nearer sample, which means a crest stands in front of it.
            horizonBuffer[writeIndex++] = clipRow >= sampleRow ? sampleDist : -sampleDist;
            horizonBuffer[writeIndex++] = 43008 / sampleDist;
            horizonBuffer[writeIndex++] = -cameraY + sampleX;
            horizonBuffer[writeIndex++] = sampleY;
            horizonBuffer[writeIndex++] = trackIndex;
            horizonBuffer[writeIndex++] = trackStart;
            horizonBuffer[writeIndex++] = sampleShift;
            // Each sample stores the highest row reached before it, in screen y. Its scenery is
            // clipped to that height so the crest cuts it off.
            horizonBuffer[writeIndex++] = clipRow + 64;

            if (clipRow > sampleRow) {
                clipRow = sampleRow;
            }
        }

        // Zeroed so the strip and scenery pass starts from a transparent buffer.
        int fillIndex = spriteBuffer.length;
        while (fillIndex-- > 0) {
            spriteBuffer[fillIndex] = 0;
        }

        // Draw scenery and track strips from far to near
        int entryEnd = writeIndex;
        writeIndex -= 5;
        int farY = 64 + horizonBuffer[writeIndex--];
        int farX = 64 + horizonBuffer[writeIndex--];
        int farScale = horizonBuffer[writeIndex--];
        int farDist = horizonBuffer[writeIndex--];
        // The line colour is drawn at most once per frame, at the farthest strip whose segment has
        // a non-zero lineColor, and only if the farthest sampled segment has one.
        boolean linePending = track.lineColor != 0;

        // Walks the samples from far to near. Each pass pairs one sample with the farther one
        // before it and draws the strip between them.
        while (writeIndex > 0) {
            int clip = horizonBuffer[writeIndex--];
            if (clip > 127) {
                clip = 127;
            }

            int shift = horizonBuffer[writeIndex--];
            int segStart = horizonBuffer[writeIndex--];
            Track seg = Track.getSegment(horizonBuffer[writeIndex--]);
            int nearY = horizonBuffer[writeIndex--];
            int nearX = horizonBuffer[writeIndex--];
            int nearScale = horizonBuffer[writeIndex--];
            int nearSigned = horizonBuffer[writeIndex--];
            // The sign only flags occlusion, so it is stripped before projecting.
            int nearDist = nearSigned < 0 ? -nearSigned : nearSigned;
            int nearScreenY = 64 + nearY * 42 / nearDist;
            int nearScreenX = 64 + nearX * 42 / nearDist;
            int farDistAbs = farDist < 0 ? -farDist : farDist;
            int farScreenY = 64 + farY * 42 / farDistAbs;
            int farScreenX = 64 + farX * 42 / farDistAbs;
            Vector objects = seg.getObjects();

            if (objects != null) {
                int size = objects.size();
                while (size-- > 0) {
                    Object object = objects.elementAt(size);
                    if (object instanceof TrackObject) {
                        TrackObject trackObject = (TrackObject)object;
                        int objectPos = trackObject.position + segStart - cameraX;
                        // Only objects whose world position falls between this strip's near and
                        // far samples are drawn. Kind 0 is drawn at the near point, and kind 1 is
                        // stretched from the near to the far point.
                        if (objectPos >= nearDist && objectPos < farDistAbs) {
                            if (trackObject.kind == 0) {
                                trackObject.draw(nearScale, nearScreenX, nearScreenY, clip);
                            } else if (trackObject.kind == 1) {
                                trackObject.drawLinked(nearScale, nearScreenX, nearScreenY, farScale, farScreenX, farScreenY, clip);
                            }
                        }
                    } else if (object instanceof int[][]) {
                        int[][] sprite = (int[][])object;
                        int spritePos = sprite[0][1] + segStart - cameraX;
                        // Sprites whose third header value is 0 are drawn here, beneath
                        // spriteBuffer. Those with a positive value wait for the second pass.
                        if (spritePos >= nearDist && spritePos < farDistAbs && sprite[0][2] == 0) {
                            g.setClip(0, 0, 128, clip);
                            SpriteRenderer.draw(g, sprite, nearX, nearY, nearDist, shift);
                            g.setClip(0, 0, 128, 128);
                        }
                    }
                }
            }

            if (linePending && seg.lineColor != 0) {
                g.setClip(0, 0, 128, clip + 1);
                g.setColor(seg.lineColor);
                // A bar centred on the near point, 2.5 times the far scale wide. It spans from
                // nearScreenY - farScale down to nearScreenY.
                g.fillRect(
                    nearScreenX - farScale * 1280 / 1024,
                    nearScreenY - farScale,
                    farScale * 2560 / 1024,
                    farScale + 1
                );
                g.setClip(0, 0, 128, 128);
                linePending = false;
            }

            // alternate flips every 512 world units along the track.
            boolean alternate = ((nearDist + cameraX) / 512 & 1) != 0;
            if (writeIndex > 0) {
                Track.getSegment(horizonBuffer[writeIndex - 3]);
            }

            // The last argument is true only for the near-plane entry, whose distance was stored
            // unsigned as viewScale.
            seg.draw(g, nearScreenX, nearScreenY, farScreenX, farScreenY, nearScale, farScale, writeIndex * -4 / 6, alternate, clip + 1, nearSigned == viewScale);
            // This sample becomes the far end of the next, nearer strip.
            farScale = nearScale;
            farDist = nearSigned;
            farY = nearY;
            farX = nearX;
        }

        g.drawRGB(spriteBuffer, 0, 128, 0, 0, 128, 128, true);

        // Second pass for sprites that are drawn above the road layer
        int cursor = entryEnd - 8;
        int prevFar = horizonBuffer[cursor--];
        while (cursor > 0) {
            int clip = horizonBuffer[cursor--];
            int shift = horizonBuffer[cursor--];
            int segStart = horizonBuffer[cursor--];
            Track seg = Track.getSegment(horizonBuffer[cursor--]);
            int y = horizonBuffer[cursor--];
            int x = horizonBuffer[cursor--];
            cursor--;
            int signedDist = horizonBuffer[cursor--];
            int nearDist = signedDist < 0 ? -signedDist : signedDist;
            int farDistAbs = prevFar < 0 ? -prevFar : prevFar;
            Vector objects = seg.getObjects();

            if (objects != null) {
                int size = objects.size();
                while (size-- > 0) {
                    Object object = objects.elementAt(size);
                    if (object instanceof int[][]) {
                        int[][] sprite = (int[][])object;
                        int spritePos = sprite[0][1] + segStart - cameraX;
                        // Sprites with a positive third header value are drawn after spriteBuffer,
                        // so they land on top of it.
                        if (spritePos >= nearDist && spritePos < farDistAbs && sprite[0][2] > 0) {
                            g.setClip(0, 0, 128, clip);
                            SpriteRenderer.draw(g, sprite, x, y, nearDist, shift);
                            g.setClip(0, 0, 128, 128);
                        }
                    }
                }
            }
            prevFar = signedDist;
        }

        // Rivals are drawn in sorted order, leader first. The player is drawn last so it stays on
        // top of them.
        for (int k = 0; k < allCars.length; k++) {
            if (allCars[k] != playerCar) {
                allCars[k].draw(g, cameraX, -cameraY);
            }
        }

        playerCar.draw(g, cameraX, -cameraY);
        if (playerPlace == 1 && playerCar.getState() == 3) {
            MenuScreen.drawLargeParticles(g);
        }

        g.drawImage(panelImage, 128 - panelWidth, 0, 20);

        // The live rank is the player's sorted index plus one. After the finish it is replaced by
        // the stored playerPlace.
        int playerRank = 0;
        int racerCount = allCars.length;
        while (racerCount-- > 0) {
            if (allCars[racerCount] == playerCar) {
                playerRank = racerCount;
                break;
            }
        }
        playerRank++;

        if (playerCar.getState() == 3) {
            playerRank = playerPlace;
        }

        String positionText = Integer.toString(playerRank);
        Font.digitFont.drawText(positionText, 128 - panelWidth / 2, labelY + 3, g);

        // The lap shown comes from cameraX, which trails the player by 256 units. It is clamped to
        // laps 0..2.
        int currentLap = cameraX / Track.getLength();
        if (currentLap < 0) {
            currentLap = 0;
        }
        if (currentLap > 2) {
            currentLap = 2;
        }

        String lapText = Integer.toString(currentLap + 1);
        Font.digitFont.drawText(lapText, 128 - panelWidth / 2, lapRowY + 3, g);

        if (timeBuffer.capacity() > 0) {
            timeBuffer.delete(0, timeBuffer.capacity());
        }
        // A negative split shows as 0, and a zero split shows GameState.noTimeText instead of
        // digits.
        int lapTimeMs = lapTimes[currentLap] < 0 ? 0 : lapTimes[currentLap];
        if (lapTimeMs != 0) {
            // formatTime writes into timeBuffer itself, which is then drawn directly.
            formatTime(lapTimeMs);
        } else {
            timeBuffer.append(GameState.noTimeText);
        }
        Font.labelFont.drawText(timeBuffer.toString(), 128 - panelWidth + 2 + 1, timeRowY, g);

        playerCar.drawDash(g, bottomRowY);
        Font speedFont = Font.speedFont;
        // Rising speed eases in by a quarter of the gap, while drops and small gaps snap. Toward
        // 4096 from 0 the shown value goes 1024, 1792, 2368. The value is drawn shifted right by
        // 10.
        int speedDelta = (((Racer)playerCar).lateral << 1) - displaySpeed;
        if (speedDelta > 4) {
            displaySpeed += speedDelta >> 2;
        } else {
            displaySpeed = ((Racer)playerCar).lateral << 1;
        }
        String speedText = Integer.toString(displaySpeed >> 10);
        int speedWidth = speedFont.textWidth(speedText);

        speedFont.drawText(speedText, 128 - panelWidth / 2 + 6 - speedWidth, rankRowY + 1, g);

        Image gaugeImage = Assets.getImage(58);
        Image gaugeFill = Assets.getImage(59);
        g.drawImage(gaugeImage, 128 - gaugeImage.getWidth(), 128 - gaugeImage.getHeight(), 20);

        // Boost is capped at 1024 and blended as (2 * old + boost) / 3. From 0 at full boost this
        // gives 341, 568, 720, and the result is held within 102..1024.
        int boostLevel = playerCar.boost > 1024 ? 1024 : playerCar.boost;
        gaugeLevel = (gaugeLevel << 1) + boostLevel;
        gaugeLevel /= 3;
        if (gaugeLevel < 102) {
            gaugeLevel = 102;
        }
        if (gaugeLevel > 1024) {
            gaugeLevel = 1024;
        }
        // The clip reveals only the bottom gaugeLevel/1024 of the fill image. The 102 floor always
        // shows about a tenth of it.
        int gaugeFillHeight = gaugeFill.getHeight() * gaugeLevel >> 10;
        g.setClip(0, 128 - gaugeFillHeight, 128, gaugeFillHeight);
        g.drawImage(gaugeFill, 128 - gaugeFill.getWidth(), 128 - gaugeFill.getHeight(), 20);
        g.setClip(0, 0, 128, 128);

        g.drawImage(miniMap, 2, 2, 20);

        // The minimap tracks the leader, or the second car when the player leads.
        Racer targetCar = allCars[0];
        if (allCars[0] == playerCar && allCars.length > 1) {
            targetCar = allCars[1];
        }

        Image minimapTarget = Assets.getImage(50);
        Image minimapPlayer = Assets.getImage(51);
        int[] targetPos;
        int[] playerPos;

        // The car further ahead is drawn second and blinks. Bit 256 of raceProgress toggles it
        // every 256 ms of race time.
        if (((Racer)playerCar).position > targetCar.position) {
            targetPos = Track.projectPoint(targetCar.position);
            g.drawImage(minimapTarget, 2 + targetPos[0] - minimapTarget.getWidth() / 2, 2 + targetPos[1] - minimapTarget.getHeight() / 2, 20);
            if ((raceProgress & 256) > 0) {
                playerPos = Track.projectPoint(((Racer)playerCar).position);
                g.drawImage(minimapPlayer, 2 + playerPos[0] - minimapPlayer.getWidth() / 2, 2 + playerPos[1] - minimapPlayer.getHeight() / 2, 20);
            }
        } else {
            playerPos = Track.projectPoint(((Racer)playerCar).position);
            g.drawImage(minimapPlayer, 2 + playerPos[0] - minimapPlayer.getWidth() / 2, 2 + playerPos[1] - minimapPlayer.getHeight() / 2, 20);
            if ((raceProgress & 256) > 0) {
                targetPos = Track.projectPoint(targetCar.position);
                g.drawImage(minimapTarget, 2 + targetPos[0] - minimapTarget.getWidth() / 2, 2 + targetPos[1] - minimapTarget.getHeight() / 2, 20);
            }
        }

        g.drawImage(Assets.getImage(56), 2, 126 - Assets.getImage(56).getHeight(), 20);

        // Expired pairs at the head are removed until a live one is found. Only that message is
        // drawn, centred on screen, and any later ones wait their turn.
        while (messageQueue.size() > 0) {
            Object message = messageQueue.elementAt(0);
            int[] timing = (int[])messageQueue.elementAt(1);
            if (timing[0] + timing[1] < raceProgress) {
                messageQueue.removeElementAt(0);
                messageQueue.removeElementAt(0);
            } else if (message instanceof String) {
                String text = (String)message;
                Font currentFont = Font.messageFont;
                int textX = (128 - currentFont.textWidth(text)) >> 1;
                currentFont.drawText(text, textX, 128 - currentFont.lineHeight >> 1, g);
                break;
            } else if (message instanceof Image) {
                Image messageImage = (Image)message;
                g.drawImage(messageImage, (128 - messageImage.getWidth()) / 2, (128 - messageImage.getHeight()) / 2, 20);
                break;
            } else if (message instanceof Image[]) {
                Image[] imageArray = (Image[])message;
                for (int k = 0; k < imageArray.length; k++) {
                    g.drawImage(imageArray[k], (128 - imageArray[k].getWidth()) / 2, (128 - imageArray[k].getHeight()) / 2, 20);
                }
                break;
            } else {
                break;
            }
        }
    }

    /**
     * Returns true only for a push-ahead or a side hit. The final separating case moves the racers
     * but returns false, so the player's hit counter ignores it.
     */
    private static boolean resolveCollision(Racer racer1, Racer racer2) {
        int distance = Track.wrapDiff(racer1.position, racer2.position);
        // Racers more than 256 apart along the track, or whose edge spans do not overlap, do not
        // touch.
        if (distance > 256 || distance < -256 || racer1.leftEdge > racer2.rightEdge || racer1.rightEdge < racer2.leftEdge) {
            return false;
        }
        // Racer1 loses two thirds of the lateral difference and racer2 gains half, and racer2 is
        // pushed to 256 ahead. From 3000 and 1200, racer1 drops to 1800 and racer2 rises to 2100.
        if (distance > 0 && Track.wrapDiff(racer1.sideA, racer2.sideB) >= 0) {
            int diff = racer1.lateral - racer2.lateral;
            racer1.lateral -= (diff << 1) / 3;
            racer2.lateral += diff / 2;
            racer2.position += 256 - distance;
            return true;
        }
        if (distance < 0 && Track.wrapDiff(racer2.sideA, racer1.sideB) >= 0) {
            int diff = racer2.lateral - racer1.lateral;
            racer2.lateral -= (diff << 1) / 3;
            racer1.lateral += diff / 2;
            racer1.position += distance + 256;
            return true;
        }
        // Side contact: both take the mean speed, their yaws are set from each other's edges, and
        // their depths move apart by the overlap of racer1's right edge with racer2's left edge.
        if (racer1.rightEdge > racer2.leftEdge && racer1.backEdge <= racer2.frontEdge) {
            int meanSpeed = (racer1.speed + racer2.speed) / 2;
            racer1.speed = meanSpeed;
            racer2.speed = meanSpeed;
            racer1.yaw = racer2.yaw - (racer2.leftEdge - racer2.frontEdge) / 2;
            racer2.yaw = racer1.yaw + (racer1.rightEdge - racer1.backEdge) / 2;
            racer1.depth -= racer1.rightEdge - racer2.leftEdge;
            racer2.depth += racer1.rightEdge - racer2.leftEdge;
            racer1.onCollide(true, racer1.position < racer2.position);
            racer2.onCollide(false, racer2.position < racer1.position);
            return true;
        }
        if (racer2.rightEdge > racer1.leftEdge && racer2.backEdge <= racer1.frontEdge) {
            int meanSpeed = (racer1.speed + racer2.speed) / 2;
            racer1.speed = meanSpeed;
            racer2.speed = meanSpeed;
            racer2.yaw = racer1.yaw - (racer1.leftEdge - racer1.frontEdge) / 2;
            racer1.yaw = racer2.yaw + (racer2.rightEdge - racer2.backEdge) / 2;
            racer1.depth += racer2.rightEdge - racer1.leftEdge;
            racer2.depth -= racer2.rightEdge - racer1.leftEdge;
            racer1.onCollide(false, racer1.position < racer2.position);
            racer2.onCollide(true, racer2.position < racer1.position);
            return true;
        }
        // Otherwise the racers are separated along the smaller overlap. Along the track the gap is
        // opened to 256. Sideways, depths are set 149 either side of their mean, so 100 and 300
        // become 51 and 349.
        int absDist = distance > 0 ? distance : -distance;
        int sideDist = racer1.depth > racer2.depth ? racer1.depth - racer2.depth : racer2.depth - racer1.depth;
        if (absDist > sideDist) {
            if (distance > 0) {
                racer2.position += 256 - distance;
            } else {
                racer1.position += distance + 256;
            }
        } else {
            int aveDepth = (racer1.depth + racer2.depth) / 2;
            if (racer1.depth > racer2.depth) {
                racer2.depth = aveDepth - 149;
                racer1.depth = aveDepth + 149;
                racer1.bump(false, racer1.position < racer2.position);
                racer2.bump(true, racer2.position < racer1.position);
            } else {
                racer1.depth = aveDepth - 149;
                racer2.depth = aveDepth + 149;
                racer1.bump(true, racer1.position < racer2.position);
                racer2.bump(false, racer2.position < racer1.position);
            }
        }

        return false;
    }

    /**
     * Sets horizon, resets viewScale to 128, and refills rowGaps for rows 64 down to -63. Entry
     * 0 is never written.
     */
    private static void setHorizon(int value) {
        // For rows above 3, each gap is the difference in distance at which a flat road reaches
        // neighbouring rows. At horizon 256 row 64 gets 10752 / 64 - 10752 / 65 = 168 - 165 = 3.
        horizon = value;
        viewScale = 128;
        int i = 64;
        while (i > -64) {
            if (i > 3) {
                rowGaps[i + 64] = ((horizon * 42 / i) - (horizon * 42 / (i + 1)));
            } else {
                // Rows 3 and below get (5 - i) << 10: 2048 at row 3, rising to 69632 at row -63.
                rowGaps[i + 64] = 5 - i << 10;
            }
            i--;
        }
    }

    /**
     * Formats ms as two minute digits, two second digits and two centisecond digits into the
     * shared timeBuffer. 83450 gives 01'23"45.
     */
    public static StringBuffer formatTime(int value) {
        if (timeBuffer.capacity() > 0) {
            timeBuffer.delete(0, timeBuffer.capacity());
        }
        int mins = value / 60000;
        int m1 = mins / 10;
        int m2 = mins % 10;
        int secs = value % 60000 / 1000;
        int s1 = secs / 10;
        int s2 = secs % 10;
        int mSecs = value % 1000 / 10;
        int ms1 = mSecs / 10;
        int ms2 = mSecs % 10;
        timeBuffer.append(m1);
        timeBuffer.append(m2);
        timeBuffer.append('\'');
        timeBuffer.append(s1);
        timeBuffer.append(s2);
        timeBuffer.append('"');
        timeBuffer.append(ms1);
        timeBuffer.append(ms2);
        return timeBuffer;
    }

    /**
     * Resets the game clock to the current system time.
     */
    public static void resetClock() {
        // render measures its next delta from this point.
        lastFrameTime = System.currentTimeMillis();
    }

    public static void resetRace() {
        hitCount = 0;
        driftDistance = 0;
        finishTimer = 0;
        // raceProgress and elapsedTime both start at -8000, giving eight seconds of countdown
        // before the 0 start signal in render.
        raceProgress = -8000;
        lastFrameTime = System.currentTimeMillis();
        elapsedTime = -8000;
        // Cars go to state 1 until the start signal switches them to 2.
        playerCar.resetClock();
        displaySpeed = 0;
        gaugeLevel = 0;
        playerCar.setState(1);

        for (int i = 0; i < 6; i++) {
            // Rivals line up 512 apart from 1024, alternating sides at -640 and +640.
            rivalCars[i].place((i + 2) * 512, (i & 1) > 0 ? 640 : -640);
            rivalCars[i].setState(1);
        }

        messageQueue.removeAllElements();
        lapTimes[0] = lapTimes[1] = lapTimes[2] = 0;
        cameraDip = 0;
    }

    /**
     * Appends two elements, the images and their timing, which render reads and removes as one
     * pair.
     */
    private static void queueMessage(Image[] img, int timer, int duration) {
        messageQueue.addElement(img);
        messageQueue.addElement(new int[]{timer, duration, 0});
    }

    /**
     * Vertical five-tap box blur. Each pixel averages itself with the two pixels above and the two
     * below in its column, and rows wrap from top to bottom. Channel values 10, 20, 30, 40 and 50
     * give 150 / 5 = 30, and the result is opaque.
     */
    private static int[] blurTexture(int[] srcBuffer, int w) {
        int length = srcBuffer.length;
        int[] blurred = new int[length];
        int i = w;
        while (i-- > 0) {
            int j = length + i;
            while ((j -= w) >= 0) {
                int pixel = srcBuffer[j];
                int red = (pixel >> 16) & 255;
                int green = (pixel >> 8) & 255;
                int blue = pixel & 255;
                int k = (j - (w << 1) + length) % length;
                red += (srcBuffer[k] >> 16) & 255;
                green += (srcBuffer[k] >> 8) & 255;
                blue += srcBuffer[k] & 255;
                k = (j - w + length) % length;
                red += (srcBuffer[k] >> 16) & 255;
                green += (srcBuffer[k] >> 8) & 255;
                blue += srcBuffer[k] & 255;
                k = (j + w) % length;
                red += (srcBuffer[k] >> 16) & 255;
                green += (srcBuffer[k] >> 8) & 255;
                blue += srcBuffer[k] & 255;
                k = (j + (w << 1)) % length;
                red += (srcBuffer[k] >> 16) & 255;
                green += (srcBuffer[k] >> 8) & 255;
                blue += srcBuffer[k] & 255;
                blurred[j] = -16777216 | red / 5 << 16 | green / 5 << 8 | blue / 5;
            }
        }
        return blurred;
    }

    /**
     * Adds factor to red and green and three quarters of it to blue, each clamped to 0..255. The
     * result has no alpha byte. 0x804020 with factor 40 gives 0xa8683e.
     */
    public static int adjustBrightness(int rgbColor, int factor) {
        int r = ((rgbColor >> 16) & 255) + factor;
        if (r < 0) {
            r = 0;
        }
        if (r > 255) {
            r = 255;
        }
        int g = ((rgbColor >> 8) & 255) + factor;
        if (g < 0) {
            g = 0;
        }
        if (g > 255) {
            g = 255;
        }
        int b = (rgbColor & 255) + (factor * 3 / 4);
        if (b < 0) {
            b = 0;
        }
        if (b > 255) {
            b = 255;
        }
        return (r << 16) | (g << 8) | b;
    }
}
