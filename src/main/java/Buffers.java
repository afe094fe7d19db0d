/*
 * Runs the whole game front end on one full-screen canvas. A numbered state picks what paint draws
 * each frame, and each screen's draw method also drains the shared pendingKeys queue, so input is
 * handled inside paint rather than in the key callbacks. The key, repeat, release and pointer
 * callbacks only turn raw events into integer codes with flag bits and queue them. Slow work
 * (loading, starting a race, post-race bookkeeping) runs on a short thread through run, which
 * raises loadProgress while the loading screen steps shownProgress toward it and switches state
 * once both reach loadTarget. Progress lives in static arrays that loadSavedState and saveState
 * move to and from one record, and online screens hand requests to AuthStore and wait in state 31
 * until setRequestResult reports an outcome.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the same object can be passed to new Thread for the loading jobs in run.
 * The static instance lets static code such as finishRace and drawQuitRaceConfirm start that thread
 * too.
 */
public final class Buffers extends Canvas implements Drawable2, Runnable {
    private static Buffers instance;
    /**
     * Set from the Cheats-Enabled property in the constructor; while it is false, keyPressed never
     * compares keys against cheatSequences.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Shown in the records list in place of a time when a track has no record. Its pixel width
     * also fixes where drawScoreList puts the time column and its divider line.
     */
    public static String placeholderText = "--'--\"--";
    /**
     * Visual flags for the loading screen, passed to Menu.drawSidebar and Menu.drawPanel;
     * prepareLoading sets both together before each loading job.
     */
    private static boolean loadingTiles;
    private static boolean loadingLabel;
    /**
     * Current screen number. paint dispatches on it, and run reads it once at thread start to pick
     * a job, so every caller sets it before starting the thread. It normally changes through
     * changeState, which also clears touch regions and queued events; finishRace assigns it
     * directly.
     */
    private static int state = 0;
    /**
     * Stays -1 until a slot is picked in the list built by buildLanguageMenu. It is stored as the
     * last int of the saved record, and drawLoadingScreen opens the slot list on startup while it
     * is still -1.
     */
    private static int selectedSlot = -1;
    /**
     * 0 for free play, chosen by title command 0, and 1 for stage mode, chosen by command 1. It
     * decides whether the car and track come from freePlayCar/freePlayTrack or from
     * stageCars/stageModeTrack, and how isTrackLocked judges locks.
     */
    private static int playMode;
    /**
     * Queue of Integer event codes, filled by the key and pointer callbacks and drained by the
     * current screen during paint. The low byte is an id from keyMap, a game-action map or a touch
     * region. The flag bits are 0x100 press, 0x200 release, 0x400 repeat, 0x800 quick second
     * press, 0x1000 pause, 0x2000 pointer press, 0x4000 pointer release and 0x8000 pointer drag.
     */
    private static Vector pendingKeys = new Vector();
    /**
     * 24000 ints, allocated in state 0, used as a 120-pixel-wide scratch area by
     * prepareUnlock and drawUnlockPanel. The first rows hold the unlocked image; the rows
     * after them hold the shifted copy that gets drawn.
     */
    public static int[] pixelBuffer;
    /**
     * True while the latest pointer press or drag lies inside soft-key strip 38 (left) or 39
     * (right); drawSoftKeys then draws that label highlighted. Both are cleared on release and
     * whenever the regions are rebuilt.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    /**
     * In-race menu shown in state 4 and handled by drawPauseMenu. Every path into state 4 from a
     * race selects its command 0 first, so the cursor starts on resume.
     */
    private static Menu pauseMenu;
    private static Menu retryConfirmMenu;
    private Menu titleMenu;
    /**
     * Loading progress reached so far. The loader thread raises it as steps finish and sets it to
     * loadTarget at the end; the loading screens move shownProgress toward it by one per frame so
     * the bar never jumps.
     */
    public static int loadProgress;
    private static int shownProgress;
    /**
     * Value at which a loading job counts as done. It is set per job: 12 at startup and after a
     * race, 10 for a slot reload, 30 for quitting to the title and 100 before a race.
     */
    private static int loadTarget;
    /**
     * Wrapped lines of the hint text shown on the pre-race loading screen, filled by
     * prepareLoadingHints and replaced when cheat 2 cycles hints.
     */
    private static Vector hintLines;
    private boolean startLabelHeld = false;
    private Menu helpMenu;
    private Menu helpPageMenu;
    private Menu exitMenu;
    private Menu onlineMenu;
    private Menu raceMenu;
    /**
     * Car index remembered per stage in stage mode, indexed like stageTracks. unlockNextStages
     * presets the next stage's entry to the car that just won.
     */
    private static int[] stageCars;
    /**
     * Track index (a trackDefs row) raced next in stage mode; set when a stage is entered and
     * changed by the track screen.
     */
    private static int stageModeTrack = 0;
    /**
     * Car index (a Racer.cars row) for free play, committed by the car screen.
     */
    private static int freePlayCar = 0;
    /**
     * Track index (a trackDefs row) for free play, committed by the track screen.
     */
    private static int freePlayTrack = 0;
    /**
     * Row of Racer.cars for the car of the next race; every reader passes it to Racer.cars or
     * lockedCars.
     */
    private static int raceCar;
    /**
     * Row of trackDefs for the track of the next race; stored in trackScores under this index and
     * sent online as Track<n>, where n is this value plus 1.
     */
    private static int raceTrack;
    private Menu levelMenu;
    /**
     * Set once a screen has registered its arrow touch regions. Each screen builder resets it to
     * false, because changeState removes every region except the two soft-key strips.
     */
    private boolean regionsAdded;
    private String[] levelLabels;
    /**
     * One pair of ints per track, read from resource 306 in buildStageSelect; drawLevelSelect
     * subtracts them from the preview position to choose which part of a track image shows through
     * the 32-pixel clip.
     */
    private int[][] levelBounds;
    /**
     * 32 by 109 translucent red gradient drawn behind the two track previews on the stage-select
     * screen.
     */
    private int[] previewBuffer;
    private Image shadeImage;
    /**
     * Stage shown on the stage-select screen while browsing; it becomes levelIndex only when the
     * stage is entered.
     */
    private static int focusedLevel;
    /**
     * Stage being played in stage mode. It indexes stageTracks, stageProgress, startOffsets and
     * stageDifficulty.
     */
    private static int levelIndex;
    private Menu carMenu;
    private static int[] carStats;
    private String carClassText;
    private String carHandlingText;
    private String carSpeedText;
    /**
     * Set to -3 or 3 after a left or right step and moved one step back to 0 each frame. While it
     * is nonzero, the arrow on that side is drawn shifted by it, giving a short nudge.
     */
    private int slideOffset;
    /**
     * Car index held on entry to the car screen, so cancel can restore it.
     */
    private int originalCar;
    private Image carImage;
    /**
     * Working copy of Config.carColors, one colorTable index per car. The car screen edits it and
     * copies it back only on confirm.
     */
    private static int[] workingColors;
    private Menu trackMenu;
    /**
     * Track index held on entry to the track screen, restored on cancel.
     */
    private int originalTrack;
    private Menu quitConfirmMenu;
    private static Menu resultMenu;
    private static String resultHeader;
    private static String[][] resultTable;
    private static boolean newRecord;
    /**
     * Total road length of the finished race, stored by finishRace and used by buildScoreMenu to
     * work out each sector's figure.
     */
    private static int raceLength;
    private static long resultStartTime;
    /**
     * Reveal step of the result screen: -1 is the opening one-second pause, 0 to 10 reveal rows,
     * and 11 is the final state in which the record label blinks.
     */
    private static int resultPhase;
    private static boolean blinkOn;
    /**
     * Milliseconds each result phase lasts, indexed by resultPhase. Entry 6 (250) is also how long
     * the divider line takes to grow, and entry 11 (500) is the blink period once every row is
     * shown.
     */
    private static final int[] resultDelays = { 50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500 };
    private Menu postMenu;
    private Menu recordsMenu;
    private Menu bestTimesMenu;
    private Menu onlineIntroMenu;
    private Menu placeholderMenu;
    private boolean sendingScore = false;
    private Menu errorMenu;
    private Menu scoreListMenu;
    private Menu noticeMenu;
    private Menu sortMenu;
    /**
     * Packed ranking choices: bits 0-7 are the filter index into sortLabelIds, bits 8-15 the
     * track, and bits 16-23 the index into rankingKeys. Example: 0x010203 means ranking kind 1,
     * Track3 and filter 3.
     */
    private int sortKeys = 0;
    /**
     * trackDefs row whose name titles the ranking list, taken from raceTrack or from sortKeys.
     */
    private int listTrack = 0;
    /**
     * Ranking kinds listed by NAMCO-HISCORE-VIEW, 0 for scores and 2 for friends; rankingLabels
     * holds their string ids in the same order.
     */
    private Vector rankingKeys;
    private Vector rankingLabels;
    private static boolean hasFriends = false;
    /**
     * Pixels the ranking list is scrolled, kept between 0 and the list's maxScroll.
     */
    private int scrollOffset = 0;
    /**
     * String ids of the filter choices on the ranking options screen. Index 0 means no filter and
     * sends just %.
     */
    private static final int[] sortLabelIds = { 511, 351, 352, 350, 353, 355, 354 };
    private Menu nameInputMenu;
    /**
     * Ten-character buffer for the code being typed; blank cells are spaces, and a code counts
     * only when it has more than three non-blank characters.
     */
    private char[] nameChars = null;
    /**
     * Cell being edited, from 0 to 9.
     */
    private int nameCursor = 0;
    /**
     * True once the cursor has already advanced past a finished letter, so the next key writes
     * into the new cell without moving again.
     */
    private boolean cursorMoved = false;
    private int lastKey = -1;
    /**
     * Position inside the multi-tap letters of lastKey's digit, or -1 when no letter is in
     * progress.
     */
    private int letterIndex = -1;
    /**
     * Position in nameAlphabet while scrolling letters with the up and down buttons, or -1.
     */
    private int alphabetIndex = -1;
    private boolean cursorBlink = false;
    private long nameInputTime = 0;
    /**
     * Multi-tap letters for each digit key, indexed by digit; each press of the same digit steps
     * to the next character and wraps.
     */
    private String[] keypadLetters = { "0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
    /**
     * 37 characters that the up and down touch buttons scroll through.
     */
    private String nameAlphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-";
    /**
     * Which of the four touch buttons is drawn pressed: 0 left, 1 up, 2 down, 3 right, -1 none.
     */
    private static int nameDirection = -1;
    /**
     * True once drawKeypadButtons has added its four touch regions for the current name screen.
     */
    private static boolean keypadRegionsAdded = false;
    /**
     * Where the online flow returns to. The high 16 bits are a state and the low bits a command to
     * select there: 655360 is 10<<16 (info menu, command 0), 327683 is 5<<16|3 (title, command 3),
     * 1572864 is 24<<16 (post-race menu), 2228224 is 34<<16 (ranking options). 2031616 is 31<<16
     * and marks a score submit still to be sent.
     */
    private int nextAction;
    /**
     * Set after the first success of the title online flow, when the follow-up query has been
     * sent; the next success then finishes the flow.
     */
    private boolean confirmPending = false;
    /**
     * Entries from the follow-up query in the title online flow. The first one supplies the name
     * shown atop the info menu, and the list is shown by info command 2.
     */
    private Descriptor[] savedEntries = null;
    /**
     * Entries the ranking list is currently drawing.
     */
    private Descriptor[] activeEntries = null;
    private Menu codeInfoMenu;
    private Menu nameEntryMenu;
    private Menu scoreSentMenu;
    private Menu selectMenu;
    /**
     * State to open once a slot reload finishes: 41 for the startup sound question, 20 for the
     * settings menu.
     */
    private int menuTarget;
    /**
     * Slot names allowed by the NAMCO-LANG-PACK property; null means every slot is listed.
     */
    private Vector allowedLanguages;
    /**
     * Seven strings, ids 321 to 327, loaded in state 0, one per slot in buildLanguageMenu's list;
     * parseLanguagePack matches against them.
     */
    private Vector languageCodes;
    private Menu yesNoMenu;
    /**
     * Shared timer: drawTransition times its steps with it, and the name screens use it for the
     * cursor blink.
     */
    private long inputTimestamp = -1;
    /**
     * Splash image id of the running transition; state 43 reads it to decide what follows.
     */
    private int transitionImageId = -1;
    private boolean skippable = false;
    private int transitionColor = 0;
    /**
     * Step of drawTransition: -1 start, 0 and 2 one-second fills, 1 the held image, 3 done.
     */
    private byte transitionStep = -1;
    private Image transitionImage = null;
    private boolean hasTrialUrl = false;
    private boolean staticTrial = false;
    private String trialUrl;
    private Menu quitMenu;
    private static Menu rewardMenu;
    private static Vector textLines = new Vector();
    private static Menu unlockPanel;
    private static Image unlockImage;
    private static Image classImage;
    private static Image frameImage;
    /**
     * Nonzero while a car-unlock panel is still animating; closing is refused until it is 0. It is
     * only ever set to 20 or 0, so it acts as a gate, not a timer.
     */
    private static int rewardCountdown;
    /**
     * One entry per row of the unlocked car image: -1 not yet started, otherwise the pixels that
     * row is still shifted to the right.
     */
    private static int[] rowShifts;
    private static Menu settingsMenu;
    /**
     * Screen the settings menu returns to: 5 for the title menu, 4 for the in-race menu.
     */
    private int menuReturn;
    private Menu resetConfirmMenu;
    /**
     * One row per track, indexed by raceTrack: [1] is the image id drawn on the race menu, [4]
     * the name string id, and [5] the map image id on the track screen. The last row reuses the
     * first row's images under name 376, which isCarRestricted and the draw code single out.
     */
    public static int[][] trackDefs = { { 315, 294, -2048, 171520, 370, 300 },
            { 316, 295, 1024, 203776, 371, 301 }, { 317, 296, -1024, 325120, 372, 302 },
            { 318, 297, -2048, 265216, 373, 303 }, { 319, 298, -2048, 170496, 374, 304 },
            { 320, 299, -2048, 180224, 375, 305 }, { 315, 294, -2048, 171520, 376, 300 } };
    /**
     * Per car: true means locked. resetProgress opens cars 0 to 2, and unlockNextStages opens the
     * rest.
     */
    private static boolean[] lockedCars;
    /**
     * Cars opened by clearing each track position of each stage: stageUnlocks[stage][position]
     * lists Racer.cars rows. Together they open 12 cars, which with the first three gives the 15
     * that playerStats[5] counts toward.
     */
    private static int[][][] stageUnlocks = { { { 3, 4, 5 } }, { { 6 }, { 7 } }, { { 8 }, { 9, 10, 11 } },
            { { 12 }, { 13 } }, { { 14 }, new int[0] } };
    /**
     * Per track: true means locked in free play. isTrackLocked returns it directly, and
     * unlockNextStages clears it.
     */
    private static boolean[] lockedTracks;
    /**
     * Tracks opened by clearing each track position of each stage; the six listed plus track 0
     * make the seven counted by playerStats[6].
     */
    private static int[][][] stageRewards = { { { 6 } }, { { 1 }, { 2 } }, { { 3 }, new int[0] },
            { new int[0], { 4 } }, { new int[0], { 5 } } };
    /**
     * Tracks of each stage in play order; its length, 5, is the number of stages.
     */
    private static int[][] stageTracks = { { 0 }, { 1, 2 }, { 3, 1 }, { 3, 4 }, { 2, 5 } };
    /**
     * Per stage and track position, turned by startOffsetFor into the third argument of
     * Config.startRace.
     */
    private static int[][] startOffsets = { { -20 }, { -25, -25 }, { -25, -25 }, { -25, -25 }, { -30, -30 } };
    /**
     * Difficulty of each stage: shown on the stage screen, passed to Config.startRace in stage
     * mode, and used by isCarRestricted to exclude cars.
     */
    private static int[] stageDifficulty = { 3, 2, 2, 1, 1 };
    /**
     * Number of stages cleared, and so the highest stage index that can be entered; it reaches
     * stageTracks.length once all are done.
     */
    private static int unlockedCount;
    /**
     * Per stage, how many of its tracks have been cleared in order; a track at position i can be
     * raced once this is at least i.
     */
    private static int[] stageProgress;
    /**
     * Per track {best total time, car index}; a time below 0 means no record yet.
     */
    private static int[][] trackScores = new int[trackDefs.length][2];
    /**
     * Achievement counters: [0] races with Config.collisionCount 0, [1] wins, [2] summed road
     * length, [3] summed Config.driftDistance, [4] races, [5] cars unlocked (starts at 3), [6] tracks
     * unlocked (starts at 1).
     */
    private static int[] playerStats = new int[7];
    /**
     * Queued {image id, text id} pairs for achievements earned by the last race, shown one by one
     * by drawEarnedReward.
     */
    private static Vector pendingRewards = new Vector();
    /**
     * Queued {kind, index} unlocks from the last race: kind 0 car, 1 track, 2 stage; shown one by
     * one by drawUnlockPanel.
     */
    private static Vector pendingUnlocks = new Vector();
    /**
     * Created on first need and, when an online flow ends, dropped after waitForIdle, so each flow
     * starts with a fresh instance.
     */
    private static AuthStore authStore = null;
    /**
     * Outcome reported through setRequestResult while waiting in state 31: drawWaitScreen treats 1
     * as success and 2 or 3 as failure, then resets it to -1.
     */
    private static int requestResult = -1;
    private static int hintIndex = 0;
    public static boolean[] cheatTriggered = new boolean[3];
    private static int cheatStep = 0;
    /**
     * Three four-key sequences of raw key codes checked in keyPressed; completing one toggles the
     * matching cheatTriggered entry.
     */
    private static final int[][] cheatSequences = { { 49, 49, 57, 55 }, { 55, 51, 49, 57 }, { 57, 57, 55, 49 } };
    private boolean paused = false;
    /**
     * Re-entry guard, so a paint call that arrives while one is running returns at once.
     */
    private static boolean painting = false;
    /**
     * Start time for the blinking label on the pre-race loading screen, set when the race start
     * job finishes.
     */
    private static long blinkStart;
    /**
     * Start time of the current hint page; reset when the pages run out so paging starts over.
     */
    private static long pageStart;
    private static int pageIndex;
    /**
     * Touch areas as int[5] {x1, y1, x2, y2, id}; the pointer callbacks turn hits into events
     * carrying the id.
     */
    private static Vector touchRegions = new Vector();
    /**
     * Last pointer x and y; pointerDragged measures the drag delta from them.
     */
    private static int lastPointerX = 0;
    private static int lastPointerY = 0;
    /**
     * Summed horizontal drag since the last press; drawScoreList scrolls by it and then zeroes it.
     */
    public static int dragDeltaX = 0;
    private static int dragDeltaY = 0;
    /**
     * Lines of the landscape message, wrapped once and kept until the canvas is upright again.
     */
    private static String[] wrappedLines = null;
    /**
     * State drawLoadingScreen switches to when the post-race job ends: 23 unlock panels, 19
     * achievements or 14 results.
     */
    private static int postRaceState;
    /**
     * Time of the previous paint; a gap longer than 1.5 s during a race opens the pause menu.
     */
    private static long lastPaintTime = 0;
    private static long lastFrameTime;
    private static boolean fpsEnabled = false;
    /**
     * Pairs of raw key code and event id, searched first by mapKey. The digit characters '0' to
     * '9' become 16 to 25, so a digit press arrives as 272 to 281, and '*' and '#' become 26 and
     * 27.
     */
    private static final int[] keyMap = { -5, 37, -6, 38, -7, 39, -8, 40, '0', 16, '1', 17, '2', 18, '3', 19, '4', 20,
            '5', 21, '6', 22, '7', 23, '8', 24, '9', 25, '*', 26, '#', 27 };
    /**
     * Canvas game actions LEFT 2, RIGHT 5, UP 1, DOWN 6, FIRE 8 paired with ids 33 to 37, used by
     * mapKey for codes keyMap does not list. UP pressed arrives as 291.
     */
    private static final int[] gameActionMap = { 2, 33, 5, 34, 1, 35, 6, 36, 8, 37 };
    /**
     * The same game actions paired with ids 128 to 132, the ids the screens also give their touch
     * arrows. A LEFT press arrives as 384 (128|0x100), and a touch release on region 128 as 16512
     * (128|0x4000), so handlers test both.
     */
    private static final int[] gameActionKeyMap = { 2, 128, 5, 129, 1, 130, 6, 131, 8, 132 };
    private int lastKeyCode;
    /**
     * Time and raw code of the last key press, used to spot a second press of the same key within
     * 500 ms.
     */
    private long lastKeyTime;
    /**
     * Region id and time of the last pointer press, used for the touch double tap.
     */
    private static int lastPointerKey;
    private static long lastPointerTime;

    /**
     * Switches to full screen and reads two boolean app properties; each is enabled only by a
     * value equal to TRUE ignoring case, and a missing property leaves the false default.
     */
    public Buffers() {
        instance = this;
        setFullScreenMode(true);
        String s;
        s = App.instance.getAppProperty("Cheats-Enabled");
        if (s != null && s != "")
            cheatsEnabled = "TRUE".equals(s.toUpperCase());
        s = App.instance.getAppProperty("FPS-Enabled");
        if (s != null && s != "")
            fpsEnabled = "TRUE".equals(s.toUpperCase());
    }

    /**
     * Job chosen by state when the thread starts: 1 startup loading, 6 race start, 25 post-race
     * bookkeeping, 27 slot reload, 28 return to title. Each job ends by setting loadProgress to
     * loadTarget, which drawLoadingScreen or drawRaceLoading takes as the signal to move on; the
     * jobs never change state themselves.
     */
    public final void run() {
        switch (state) {
            case 1: {
                InputHandler.initialize();
                clearTouchRegions();
                // Splits the comma list and trims each item. scores is always put first and
                // friends appended, so 'friends, scores' still gives rankingKeys {0, 2}; an empty
                // property gives no kinds.
                String hiscoreView = App.instance.getAppProperty("NAMCO-HISCORE-VIEW");
                int start = 0;
                int end = 0;
                rankingKeys = new Vector();
                rankingLabels = new Vector();
                if (hiscoreView != null) {
                    while (end != hiscoreView.length()) {
                        if ((end = hiscoreView.indexOf(",", start)) == -1) {
                            end = hiscoreView.length();
                        }
                        String item;
                        if ((item = hiscoreView.substring(start, end).trim()).equals("scores")) {
                            rankingKeys.insertElementAt(new Integer(0), 0);
                            rankingLabels.insertElementAt(new Integer(506), 0);
                        }
                        if (item.equals("friends")) {
                            rankingKeys.addElement(new Integer(2));
                            rankingLabels.addElement(new Integer(505));
                            hasFriends = true;
                        }
                        start = end + 1;
                    }
                }
                // parseLanguagePack matches against languageCodes, which state 0 loaded before this
                // thread started.
                parseLanguagePack(App.instance.getAppProperty("NAMCO-LANG-PACK"));
                trialUrl = App.instance.getAppProperty("NAMCO-TRIAL-HTML");
                hasTrialUrl = trialUrl != null && !trialUrl.equals("");
                String trialImpl = App.instance.getAppProperty("NAMCO-TRIAL-IMPL");
                staticTrial = trialImpl != null && trialImpl.equals("static");
                loadProgress = loadProgress + 1;
                // The arrays are sized before loadSavedState reads into them, and
                // Config.initArrays comes first because loading also writes into Config.carColors.
                stageCars = new int[stageTracks.length];
                stageProgress = new int[stageTracks.length];
                lockedTracks = new boolean[trackDefs.length];
                lockedCars = new boolean[Racer.cars.length];
                loadProgress = loadProgress + 1;
                Config.initArrays();
                workingColors = new int[Racer.cars.length];
                loadSavedState();
                loadProgress = loadProgress + 1 + 1;
                Preferences.instance.bind(this);
                loadProgress = loadProgress + 1;
                hintLines = new Vector();
                Racer.loadAll();
                loadProgress = loadProgress + 1 + 1;
                FontRenderer.loadFonts();
                loadProgress = loadProgress + 1;
                try {
                    // Reads the same font data twice: reset rewinds the byte stream to its start,
                    // giving a header and a body font that differ only in color.
                    DataInputStream stream = new DataInputStream(
                            new ByteArrayInputStream(ResourceLoader.takeBytes(5, 0)));
                    FontRenderer.headerFont = FontRenderer.readFont(7, stream, -1, false, -3, 16777215);
                    stream.reset();
                    FontRenderer.bodyFont = FontRenderer.readFont(7, stream, -1, false, -3, 5701632);
                    stream.close();
                } catch (Exception ignored) {
                }
                loadProgress = loadProgress + 1;
                try {
                    // After loading the fixed-point tables the loader releases; a failure here or
                    // in the font step is ignored and loading still completes.
                    FixedMath.loadTables(ResourceLoader.takeBytes(6, 0));
                    ResourceLoader.release();
                } catch (Exception ignored) {
                }
                loadProgress = loadProgress + 1;
                Menu.loadBarImages();
                loadProgress = loadProgress + 1;
                Menu.createGradientImages();
                Preferences.instance.isEnabled(0);
                // Jumping to loadTarget marks the job done even if earlier counts fell short.
                loadProgress = loadTarget;
                return;
            }
            // Passes the track, the car, startOffsetFor's value and a difficulty: the car's class
            // from Racer.classifyDifficulty in free play, or the stage's stageDifficulty entry in
            // stage mode.
            case 6:
                startLabelHeld = false;
                Config.startRace(raceTrack, raceCar, startOffsetFor(levelIndex, raceTrack),
                        playMode == 0 ? Racer.classifyDifficulty(raceCar) : stageDifficulty[levelIndex]);
                // Anchors the blink of the ready label drawn by drawRaceLoading once loading ends.
                blinkStart = System.currentTimeMillis();
                loadProgress = loadTarget;
                return;
            // Runs after finishRace: frees race assets, reloads menu resources, updates the
            // achievement counters and queues rewards, applies stage progress, saves, and picks
            // the next screen.
            case 25: {
                Config.releaseAssets();
                loadProgress = loadProgress + 1;
                Menu.clearParticles();
                loadProgress = loadProgress + 1;
                InputHandler.dropCachedSounds();
                loadProgress = loadProgress + 1;
                InputHandler.loadMenuSounds();
                loadProgress = loadProgress + 1;
                FontRenderer.loadFonts();
                loadProgress = loadProgress + 1;
                Menu.createGradientImages();
                loadProgress = loadProgress + 1;
                pendingRewards.removeAllElements();
                pendingUnlocks.removeAllElements();
                // Counts races with no collisions; achievements are queued only on the race that
                // reaches exactly 1, 3 or 6.
                if (Config.collisionCount == 0) {
                    playerStats[0]++;
                    if (playerStats[0] == 1) {
                        pendingRewards.addElement(new int[] { 290, 444 });
                    }
                    if (playerStats[0] == 3) {
                        pendingRewards.addElement(new int[] { 291, 445 });
                    }
                    if (playerStats[0] == 6) {
                        pendingRewards.addElement(new int[] { 289, 446 });
                    }
                }
                // Counts wins (position 1), with achievements on the 1st, 5th and 10th.
                if (Config.finishPlace == 1) {
                    playerStats[1]++;
                    if (playerStats[1] == 1) {
                        pendingRewards.addElement(new int[] { 290, 447 });
                    }
                    if (playerStats[1] == 5) {
                        pendingRewards.addElement(new int[] { 291, 448 });
                    }
                    if (playerStats[1] == 10) {
                        pendingRewards.addElement(new int[] { 289, 449 });
                    }
                }
                // Distance tiers are judged in whole units of 60300, and a reward fires only on
                // the race that moves the quotient across 500, 1000 or 3000. Example: a previous
                // total of 30,140,000 gives 499; adding 100,000 gives 501, so the first tier is
                // queued once.
                int previousDistance = playerStats[2];
                playerStats[2] += raceLength;
                if (previousDistance / 60300 < 500 && playerStats[2] / 60300 >= 500) {
                    pendingRewards.addElement(new int[] { 290, 450 });
                }
                if (previousDistance / 60300 < 1000 && playerStats[2] / 60300 >= 1000) {
                    pendingRewards.addElement(new int[] { 291, 451 });
                }
                if (previousDistance / 60300 < 3000 && playerStats[2] / 60300 >= 3000) {
                    pendingRewards.addElement(new int[] { 289, 452 });
                }
                // The retry sum stops growing once it reaches 3015000. Each tier is queued on the
                // race that first crosses 301500, 1507500 or 3015000, so crossing two tiers in one
                // race queues both.
                if (Config.driftDistance > 0 && playerStats[3] < 3015000) {
                    int previousRetries = playerStats[3];
                    playerStats[3] += Config.driftDistance;
                    if (playerStats[3] >= 301500 && previousRetries < 301500) {
                        pendingRewards.addElement(new int[] { 290, 453 });
                    }
                    if (playerStats[3] >= 1507500 && previousRetries < 1507500) {
                        pendingRewards.addElement(new int[] { 291, 454 });
                    }
                    if (playerStats[3] >= 3015000 && previousRetries < 3015000) {
                        pendingRewards.addElement(new int[] { 289, 455 });
                    }
                }
                // Counts every finished race, with achievements on the 50th, 100th and 300th.
                playerStats[4]++;
                if (playerStats[4] == 50) {
                    pendingRewards.addElement(new int[] { 290, 456 });
                }
                if (playerStats[4] == 100) {
                    pendingRewards.addElement(new int[] { 291, 457 });
                }
                if (playerStats[4] == 300) {
                    pendingRewards.addElement(new int[] { 289, 458 });
                }
                loadProgress = loadProgress + 1;
                Menu.updateAnimation();
                loadProgress = loadProgress + 1;
                // Stage progress moves only on a stage-mode win; it runs before saveState so the
                // unlocks are stored.
                if (playMode == 1 && Config.finishPlace == 1) {
                    unlockNextStages();
                }
                loadProgress = loadProgress + 1;
                saveState();
                loadProgress = loadProgress + 1;
                // Unlock panels are shown first, then achievements, then results; postRaceState
                // holds the screen, and drawLoadingScreen switches to it once the bar is full. The
                // unlock and achievement screens chain on to the next ones themselves.
                if (pendingUnlocks.size() > 0) {
                    unlockPanel = new Menu(ResourceLoader.getString(332), 7);
                    unlockPanel.setLeftLabel(ResourceLoader.getString(483));
                    prepareUnlock();
                    postRaceState = 23;
                    loadProgress = loadTarget;
                    return;
                }
                loadProgress = loadProgress + 1;
                if (pendingRewards.size() > 0) {
                    try {
                        // The achievement images are flagged with ResourceLoader before the list
                        // is built; drawEarnedReward releases them when the list is done.
                        ResourceLoader.release();
                        ResourceLoader.setFlagRange(196897, 3);
                        ResourceLoader.release();
                    } catch (Exception ignored) {
                    }
                    rewardMenu = new Menu(ResourceLoader.getString(495), 7);
                    rewardMenu.setLeftLabel(ResourceLoader.getString(483));
                    prepareRewardText();
                    postRaceState = 19;
                    loadProgress = loadTarget;
                    return;
                }
                loadProgress = loadProgress + 1;
                buildScoreMenu();
                postRaceState = 14;
                loadProgress = loadTarget;
                return;
            }
            // Applies the chosen slot through ResourceLoader.setValue between the two resource
            // calls, then saves so selectedSlot survives a restart.
            case 27:
                try {
                    ResourceLoader.markRange(13697339, 3);
                    ResourceLoader.release();
                    loadProgress = 9;
                    ResourceLoader.setValue(selectedSlot);
                    ResourceLoader.setFlagRange(13697339, 3);
                    ResourceLoader.release();
                } catch (Exception ignored) {
                }
                saveState();
                selectMenu = null;
                loadProgress = loadTarget;
                return;
            // Quit-to-title job started by drawQuitRaceConfirm: drops the in-race menu, frees race
            // assets and builds the title menu before the loading screen hands over to state 5.
            case 28:
                pauseMenu = null;
                loadProgress = loadProgress + 1;
                Config.releaseAssets();
                loadProgress = loadProgress + 1;
                FontRenderer.loadFonts();
                loadProgress = loadProgress + 10;
                Menu.createGradientImages();
                loadProgress = loadProgress + 10;
                buildTitleMenu();
                loadProgress = loadProgress + 1;
                loadProgress = loadTarget;
                break;
            default:
                break;
        }
    }

    /**
     * Gives -16384 in free play. In stage mode it finds the position of track in the current stage
     * (0 when absent) and scales that stage's startOffsets entry by 16384/25, using integer
     * division.
     */
    private static int startOffsetFor(int index, int track) {
        if (playMode == 0) {
            return -16384;
        }
        int slot = 0;
        int i = stageTracks[levelIndex].length;
        while (i-- > 0) {
            if (stageTracks[levelIndex][i] == track) {
                slot = i;
            }
        }
        // Example: stage 0 gives -20*16384/25 = -327680/25 = -13107, and stage 4 gives -491520/25
        // = -19660, since division truncates toward zero.
        return startOffsets[index][slot] * 16384 / 25;
    }

    /**
     * Does the same steps as changeState. Both cut the touch regions back to the soft-key strips,
     * ask Menu to repaint and drop queued events, so the key that closed one screen cannot also
     * act on the next.
     */
    private static void changeStateAndReset(int newState) {
        clearTouchRegions();
        Menu.markRepaint();
        pendingKeys.removeAllElements();
        state = newState;
    }

    private static void changeState(int newState) {
        clearTouchRegions();
        Menu.markRepaint();
        pendingKeys.removeAllElements();
        state = newState;
    }

    /**
     * Prepares a loading job: stores the two visual flags, flags the loading-screen images with
     * ResourceLoader, and zeroes shownProgress and loadProgress so the bar starts empty. Callers
     * set loadTarget afterwards.
     */
    private static void prepareLoading(boolean tiles, boolean label) {
        loadingTiles = tiles;
        loadingLabel = label;
        try {
            ResourceLoader.setFlag(7, 2);
            if (tiles) {
                ResourceLoader.setFlag(44, 2);
            }
            ResourceLoader.setFlagRange(393238, 2);
            ResourceLoader.markRange(22, 3);
            ResourceLoader.release();
        } catch (Exception ignored) {
        }
        ResourceLoader.getString(502);
        shownProgress = 0;
        loadProgress = 0;
    }

    /**
     * Title commands: 0 free play, 1 stage mode, 2 records, 3 online, 4 settings, 5 help, 7 trial
     * link. With a trial URL, stage mode, records and online are shown but disabled, and the trial
     * item is added.
     */
    private void buildTitleMenu() {
        titleMenu = new Menu(ResourceLoader.getString(335), 8);
        titleMenu.addItem(ResourceLoader.getString(336), 0);
        titleMenu.addItem(ResourceLoader.getString(337), 1);
        titleMenu.addItem(ResourceLoader.getString(338), 2);
        if (Preferences.instance.isEnabled(0)) {
            titleMenu.addLabel(ResourceLoader.getString(339));
        }
        if (hasTrialUrl) {
            titleMenu.setCommandEnabled(1, false);
            titleMenu.setCommandEnabled(2, false);
        }
        // AuthStore.isAvailable decides whether the online item exists at all; the instance is
        // created first, so it is ready when that item is chosen.
        if (authStore == null) {
            authStore = new AuthStore(this);
        }
        if (AuthStore.isAvailable()) {
            titleMenu.addItem(ResourceLoader.getString(340), 3);
            if (hasTrialUrl) {
                titleMenu.setCommandEnabled(3, false);
            }
        }
        titleMenu.addItem(ResourceLoader.getString(341), 4);
        titleMenu.addItem(ResourceLoader.getString(342), 5);
        if (hasTrialUrl) {
            titleMenu.addItem(ResourceLoader.getString(343), 7);
        }
        titleMenu.setLeftLabel(ResourceLoader.getString(487));
        titleMenu.setRightLabel(ResourceLoader.getString(488));
        Menu.markRepaint();
        InputHandler.play(13, true);
        Menu.updateAnimation();
    }

    /**
     * Builds the race menu (raceMenu) with start, car choice and track choice.
     * It first loads the car and track for the current mode into raceCar and raceTrack
     * so the screen shows them.
     */
    private void buildRaceMenu() {
        int titleId = 344;
        if (playMode == 0) {
            raceCar = freePlayCar;
            raceTrack = freePlayTrack;
        } else {
            titleId = 360 + levelIndex;
            raceCar = stageCars[levelIndex];
            raceTrack = stageModeTrack;
        }
        raceMenu = new Menu(ResourceLoader.getString(titleId), 7);
        raceMenu.addItem(ResourceLoader.getString(345), 0);
        raceMenu.addItem(ResourceLoader.getString(346), 1);
        raceMenu.addItem(ResourceLoader.getString(347), 2);
        // A single-track stage leaves nothing to choose, so track choice is disabled there.
        if (playMode == 1 && stageTracks[levelIndex].length < 2) {
            raceMenu.setCommandEnabled(2, false);
        }
        raceMenu.setLeftLabel(ResourceLoader.getString(487));
        raceMenu.setRightLabel(ResourceLoader.getString(484));
        Menu.resetAnimation();
        updateCarDetail();
        try {
            ResourceLoader.release();
            // Flags the track's image and image 293 before drawRaceMenu fetches them; starting
            // the race releases both with clearCache.
            ResourceLoader.setFlag(trackDefs[raceTrack][1], 2);
            ResourceLoader.setFlag(293, 2);
            ResourceLoader.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * In-race menu handled by drawPauseMenu: 0 resume, 1 retry confirmation, 2 settings, 3 quit
     * confirmation.
     */
    public static void buildPauseMenu() {
        pauseMenu = new Menu(ResourceLoader.getString(384), 8);
        pauseMenu.addItem(ResourceLoader.getString(385), 0);
        pauseMenu.addItem(ResourceLoader.getString(476), 1);
        pauseMenu.addItem(ResourceLoader.getString(341), 2);
        pauseMenu.addItem(ResourceLoader.getString(386), 3);
        pauseMenu.setLeftLabel(ResourceLoader.getString(487));
        pauseMenu.setRightLabel(ResourceLoader.getString(484));
    }

    // Fills two rows of the given width with a translucent version of the color.
    private static void fillTranslucent(int[] colors, int stride, int rows, int color, byte alpha) {
        int i = -1;
        while (++i < 2) {
            int e = -1;
            while (++e < stride) {
                // Writes every cell as alpha 92 over the low 24 bits of color, whatever alpha is
                // passed, for 2 rows of stride pixels. Example: stride 220 fills all 440 ints.
                colors[e + stride * i] = 92 << 24 | 0xFFFFFF & color;
            }
        }
    }

    /**
     * Builds the stage-select screen (state 22) focused on the given stage, clamped to the last
     * one. It reads the preview offsets and prepares the gradient and shading images that
     * drawLevelSelect uses.
     */
    private void buildStageSelect(int level) {
        try {
            ResourceLoader.setFlagRange(852261, 2);
            ResourceLoader.setFlag(306, 1);
            ResourceLoader.release();
        } catch (Exception ignored) {
        }
        // One pair per trackDefs row except the last, so 7 rows give 6 pairs, enough for the track
        // indexes 0 to 5 found in stageTracks.
        levelBounds = new int[trackDefs.length - 1][2];
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getBytes(306)));
        try {
            int x = -1;
            while (++x < trackDefs.length - 1) {
                levelBounds[x][0] = inputStream.readInt();
                levelBounds[x][1] = inputStream.readInt();
            }
            inputStream.close();
        } catch (IOException ignored) {
        }
        levelMenu = new Menu(ResourceLoader.getString(359), 7);
        levelMenu.setLeftLabel(ResourceLoader.getString(487));
        levelMenu.setRightLabel(ResourceLoader.getString(484));
        regionsAdded = false;
        focusedLevel = level;
        // When every stage is cleared, unlockedCount equals stageTracks.length, so the focus falls
        // back to the last stage.
        if (level >= stageTracks.length) {
            focusedLevel = stageTracks.length - 1;
        }
        updateDescriptionLines();
        // Alpha is rows*(109-column)*256/3488 in a red field. Example: row 31, column 0 gives
        // 3379*256/3488 = 248, and row 0 gives 0, so the gradient fades along both axes. Rows are
        // stored reversed, 32 ints per column.
        previewBuffer = new int[3488];
        int rows = -1;
        while (++rows < 32) {
            int column = -1;
            while (++column < 109) {
                previewBuffer[31 - rows + (column << 5)] = (rows * (109 - column) << 8) / 3488 << 24 | 0xA00000;
            }
        }
        int[] gradientColors = new int[440];
        // A 220 by 2 translucent strip that drawLevelSelect repeats every other pixel row to shade
        // a locked stage.
        fillTranslucent(gradientColors, 220, 2, -1602945024, (byte) 92);
        shadeImage = Image.createRGBImage(gradientColors, 220, 2, true);
    }

    /**
     * Builds the online menu (onlineMenu): the top line names the first entry of
     * savedEntries, or -/- when there is none; then come track ranking (0), ranking options (1,
     * only with ranking kinds), list (2) and code entry (3, only with friends).
     */
    private void buildOnlineMenu() {
        onlineMenu = new Menu(ResourceLoader.getString(461), 6);
        String bestName;
        if (savedEntries != null && savedEntries.length > 0) {
            bestName = savedEntries[0].name;
        } else {
            bestName = "-/-";
        }
        onlineMenu.addLine(new StringBuffer().append(ResourceLoader.getString(468)).append("|").append(bestName).toString());
        onlineMenu.addItem(ResourceLoader.getString(471), 0);
        if (rankingKeys != null && rankingKeys.size() > 0) {
            onlineMenu.addItem(ResourceLoader.getString(330), 1);
        }
        onlineMenu.addItem(ResourceLoader.getString(472), 2);
        if (hasFriends) {
            onlineMenu.addItem(ResourceLoader.getString(470), 3);
        }
        onlineMenu.setLeftLabel(ResourceLoader.getString(487));
        onlineMenu.setRightLabel(ResourceLoader.getString(484));
        // With no record on track 0, the track ranking command is disabled and the cursor starts
        // on command 1.
        if (trackScores[0][0] < 0) {
            onlineMenu.setCommandEnabled(0, false);
            onlineMenu.selectCommand(1);
        }
    }

    /**
     * Appends one achievement row to rewardMenu: the image beside text wrapped to 370 minus image
     * 292's width minus 4. The shorter of image and text is centered against the taller.
     */
    private static void addRewardRow(Image img, String text) {
        FontRenderer font = FontRenderer.font;
        int textWidth = 370 - ResourceLoader.getImage(292).getWidth() - 4;
        int imageHeight = ResourceLoader.getImage(292).getHeight() + 2;
        textLines.removeAllElements();
        Menu.wrapText(text, textLines, textWidth, font);
        int textHeight = textLines.size() * (font.ascent + 2);
        rewardMenu.addDivider();
        rewardMenu.addSpacer(4);
        // Image taller than the text: the text lines are padded above and below by half the
        // difference.
        if (imageHeight > textHeight) {
            rewardMenu.addImage(img);
            rewardMenu.addSpacer((imageHeight - textHeight) / 2);
            for (int i = 0; i < textLines.size(); ++i) {
                rewardMenu.addTextElement((String) textLines.elementAt(i), 370 - textWidth, FontRenderer.font);
                rewardMenu.addSpacer(FontRenderer.font.ascent + 3);
            }
            rewardMenu.addSpacer((imageHeight - textHeight) / 2);
        } else {
            // Text taller: offset starts at half the surplus and drops by one line step per line,
            // and the image goes in after the line where offset first falls in [0, ascent+3).
            // Example: step 15, offset 11 puts it after line one, split 11 and 4.
            int offset = (textHeight - imageHeight) / 2;
            for (int i = 0; i < textLines.size(); ++i) {
                rewardMenu.addTextElement((String) textLines.elementAt(i), 370 - textWidth, FontRenderer.font);
                if (offset >= 0 && offset < FontRenderer.font.ascent + 3) {
                    rewardMenu.addSpacer(offset);
                    rewardMenu.addImage(img);
                    rewardMenu.addSpacer(FontRenderer.font.ascent + 3 - offset);
                } else {
                    rewardMenu.addSpacer(FontRenderer.font.ascent + 3);
                }
                offset -= FontRenderer.font.ascent + 3;
            }
        }
        rewardMenu.addSpacer(4);
    }

    /**
     * Builds the settings menu. From the title (returnState 5) it also offers slot change (0) and
     * progress reset (3); from the in-race menu (4) only sound (1) and vibration (2).
     */
    private void buildSettingsMenu(int returnState) {
        menuReturn = returnState;
        settingsMenu = new Menu(ResourceLoader.getString(387), 8);
        if (returnState == 5) {
            settingsMenu.addItem(ResourceLoader.getString(397), 0);
        }
        settingsMenu.addItem(new StringBuffer().append(ResourceLoader.getString(388)).append(": ")
                .append(ResourceLoader.getString(InputHandler.getSoundIcon())).toString(), 1);
        settingsMenu.addItem(new StringBuffer().append(ResourceLoader.getString(389)).append(" ")
                .append(ResourceLoader.getString(InputHandler.getVibrateIconId())).toString(), 2);
        if (returnState == 5) {
            settingsMenu.addItem(ResourceLoader.getString(405), 3);
        }
        settingsMenu.setLeftLabel(ResourceLoader.getString(487));
        settingsMenu.setRightLabel(ResourceLoader.getString(484));
    }

    /**
     * sendingScore picks the text drawWaitScreen shows while waiting; the blank menu only gives
     * that screen something to pass keys to.
     */
    private void prepareWaitScreen(boolean sending) {
        sendingScore = sending;
        placeholderMenu = new Menu("", -1);
    }

    /**
     * Opens a ranking list titled by textId. type is the trackDefs row named in the list header,
     * and the list starts scrolled to the top.
     */
    private void openScoreList(int textId, int type) {
        scrollOffset = 0;
        listTrack = type;
        scoreListMenu = new Menu(ResourceLoader.getString(textId), -1);
        scoreListMenu.setRightLabel(ResourceLoader.getString(484));
        scoreListMenu.selectCommand(1);
        Menu.resetAnimation();
    }

    /**
     * Builds three option rows: filter, track and ranking kind, each preselected from its byte of
     * sortKeys, so the screen reopens with the last choices.
     */
    private void buildRankingMenu() {
        sortMenu = new Menu(ResourceLoader.getString(331), 5);
        String[] options;
        int i = (options = new String[sortLabelIds.length]).length;
        while (--i >= 0)
            options[i] = ResourceLoader.getString(sortLabelIds[i]);
        sortMenu.addOption(ResourceLoader.getString(509), options, sortKeys & 0xFF);

        String[] trackNameList;
        i = (trackNameList = new String[trackDefs.length]).length;
        while (--i >= 0) {
            trackNameList[i] = ResourceLoader.getString(trackDefs[i][4]);
        }
        sortMenu.addOption(ResourceLoader.getString(510), trackNameList, sortKeys >> 8 & 0xFF);

        String[] rankNames;
        i = (rankNames = new String[rankingLabels.size()]).length;
        while (--i >= 0) {
            rankNames[i] = ResourceLoader.getString(((Integer) rankingLabels.elementAt(i)).intValue());
        }
        sortMenu.addOption(ResourceLoader.getString(508), rankNames, sortKeys >> 16 & 0xFF);

        sortMenu.setLeftLabel(ResourceLoader.getString(485));
        sortMenu.setRightLabel(ResourceLoader.getString(484));
    }

    /**
     * Keeps only the comma-separated entries that exactly match a languageCodes string; entries
     * are not trimmed, so a space after a comma stops that entry matching. If none match, the
     * result is null and every slot stays listed.
     */
    private void parseLanguagePack(String list) {
        if (list != null && list.trim().length() != 0) {
            allowedLanguages = new Vector();
            int last = 0;
            int end = 0;
            while (end != -1) {
                end = list.indexOf(",", last);
                String name = list.substring(last, end == -1 ? list.length() : end);
                if (languageCodes.indexOf(name) != -1) {
                    allowedLanguages.addElement(name);
                }
                last = end + 1;
            }
            if (allowedLanguages.size() == 0) {
                allowedLanguages = null;
            }
        }
    }

    /**
     * Resets the multi-tap state and fills nameChars from authStore.getNickname, padding with
     * spaces past its end.
     */
    private void resetNameInput() {
        lastKey = -1;
        letterIndex = -1;
        alphabetIndex = -1;
        cursorMoved = false;
        cursorBlink = false;
        nameInputTime = 0;
        inputTimestamp = System.currentTimeMillis();
        if (nameChars != null) {
            nameChars = null;
        }
        nameChars = new char[10];
        if (authStore == null) {
            authStore = new AuthStore(this);
        }
        String code = authStore != null ? authStore.getNickname() : new String("          ");
        // The cursor goes just after the last non-blank character, or on cell 9 when all ten are
        // filled. Example: ABC puts it on 3.
        nameCursor = code.trim().length() == 10 ? code.trim().length() - 1 : code.trim().length();
        for (int x = 0; x < 10; ++x) {
            nameChars[x] = x > code.length() - 1 ? ' ' : code.charAt(x);
        }
        nameEntryMenu = new Menu(ResourceLoader.getString(470), -1);
        nameEntryMenu.setLeftLabel(ResourceLoader.getString(483));
        nameEntryMenu.setRightLabel(ResourceLoader.getString(484));
        keypadRegionsAdded = false;
        nameDirection = -1;
    }

    /**
     * Lists the slots allowed by allowedLanguages, with the current selectedSlot preselected.
     * target is kept in menuTarget for after the reload; only target 20 (from settings) gets a
     * back label.
     */
    private void buildLanguageMenu(int target) {
        selectMenu = new Menu(ResourceLoader.getString(397), 7);
        int x = -1;
        while (++x < 7) {
            if (allowedLanguages != null && allowedLanguages.indexOf(languageCodes.elementAt(x)) == -1) {
                continue;
            }
            selectMenu.addItem(ResourceLoader.getString(398 + x), x);
        }
        selectMenu.selectCommand(selectedSlot);
        selectMenu.setLeftLabel(ResourceLoader.getString(487));
        if (target == 20) {
            selectMenu.setRightLabel(ResourceLoader.getString(484));
        }
        menuTarget = target;
    }

    /**
     * Startup question with 408 on the left soft key and 409 on the right; drawSoundPrompt turns
     * sound on for the left key and off for the right.
     */
    private void buildSoundPrompt() {
        yesNoMenu = new Menu(ResourceLoader.getString(388), 4);
        yesNoMenu.addLine(ResourceLoader.getString(333));
        yesNoMenu.setLeftLabel(ResourceLoader.getString(408));
        yesNoMenu.setRightLabel(ResourceLoader.getString(409));
    }

    /**
     * With a static trial, only string 517 and a back label are shown; otherwise two strings and
     * two labels, and drawQuitConfirm opens trialUrl on accept.
     */
    private void buildAboutMenu() {
        quitMenu = new Menu(ResourceLoader.getString(343), 1);
        quitMenu.addLine(
                staticTrial ? ResourceLoader.getString(517)
                        : new StringBuffer().append(ResourceLoader.getString(500)).append("||")
                                .append(ResourceLoader.getString(501)).toString());
        if (staticTrial) {
            quitMenu.setRightLabel(ResourceLoader.getString(484));
            return;
        }
        quitMenu.setLeftLabel(ResourceLoader.getString(408));
        quitMenu.setRightLabel(ResourceLoader.getString(409));
    }

    /**
     * Builds the result table: a header with the car class and name, one row per sector, and a
     * total row. Row 3 is always the total, so at most three sector times fit.
     */
    private static void buildScoreMenu() {
        resultMenu = new Menu(ResourceLoader.getString(playMode == 0 ? 344 : 337), 8);
        resultTable = new String[4][3];
        carStats = Racer.loadTable(Racer.cars[raceCar][0]);
        resultHeader = ResourceLoader.getString(380);
        switch (carStats[7]) {
            case 1:
            case 2:
            case 3:
                resultHeader = new StringBuffer().append(resultHeader).append(carStats[7]).toString();
                break;
            default:
                break;
        }
        resultHeader = new StringBuffer().append(resultHeader).append(" / ").toString();
        resultHeader = new StringBuffer().append(resultHeader)
                .append(ResourceLoader.getString(Racer.cars[raceCar][5])).toString();
        for (int i = 0; i < Config.lapTimes.length; ++i) {
            int lapTime = Config.lapTimes[i];
            // Computed as raceLength*60/time, since * binds tighter than <<. Example: raceLength
            // 60300 and lapTime 30000 give 3618000/30000 = 120.
            int lapScore = (raceLength * 30 << 1) / lapTime;
            resultTable[i][0] = new StringBuffer().append(ResourceLoader.getString(377)).append(" ").append(i + 1)
                    .toString();
            resultTable[i][1] = Config.formatTime(lapTime).toString();
            resultTable[i][2] = new StringBuffer().append(lapScore).append(ResourceLoader.getString(379)).toString();
        }
        // raceLength*180 over the summed sector time, the per-sector formula applied to all three
        // sectors together.
        int totalScore = (raceLength * 3 * 30 << 1) / Config.totalTime;
        resultTable[3][0] = ResourceLoader.getString(378);
        resultTable[3][1] = Config.formatTime(Config.totalTime).toString();
        resultTable[3][2] = new StringBuffer().append(totalScore).append(ResourceLoader.getString(379)).toString();
        Menu.resetAnimation();
        // resultPhase -1 gives a one-second pause before drawResult reveals the first row.
        resultStartTime = System.currentTimeMillis();
        resultPhase = -1;
        blinkOn = true;
    }

    /**
     * Builds the post-race menu (postMenu): 0 send score (only with AuthStore),
     * 1 retry, 2 next track of the stage, 4 next stage, 3 quit to title.
     */
    private void buildPostRaceMenu() {
        if (authStore == null) {
            authStore = new AuthStore(this);
        }
        if (playMode != 0) {
            postMenu = new Menu(ResourceLoader.getString(359), 8);
            if (AuthStore.isAvailable()) {
                postMenu.addItem(ResourceLoader.getString(475), 0);
            }
            postMenu.addItem(ResourceLoader.getString(476), 1);
            // For the track just raced, offers the next track when one follows in the stage. On
            // the last track it offers the next stage instead, when levelIndex is below 4, the
            // last stage index.
            for (int i = 0; i < stageTracks[levelIndex].length; ++i) {
                if (stageTracks[levelIndex][i] == raceTrack) {
                    if (i < stageTracks[levelIndex].length - 1) {
                        postMenu.addItem(ResourceLoader.getString(481), 2);
                        break;
                    }
                    if (levelIndex < 4) {
                        postMenu.addItem(ResourceLoader.getString(513), 4);
                    }
                }
            }
            // Losing (position above 1) keeps the entries but disables moving on.
            if (Config.finishPlace > 1) {
                postMenu.setCommandEnabled(2, false);
                postMenu.setCommandEnabled(4, false);
            }
            // Without a new record (newRecord false), sending is disabled and the cursor
            // starts on retry.
            if (!newRecord) {
                if (AuthStore.isAvailable()) {
                    postMenu.setCommandEnabled(0, false);
                }
                postMenu.selectCommand(1);
            }
        } else {
            postMenu = new Menu(ResourceLoader.getString(344), 8);
            if (AuthStore.isAvailable()) {
                postMenu.addItem(ResourceLoader.getString(475), 0);
            }
            postMenu.addItem(ResourceLoader.getString(476), 1);
            if (!newRecord) {
                if (AuthStore.isAvailable()) {
                    postMenu.setCommandEnabled(0, false);
                }
                postMenu.selectCommand(1);
            }
        }
        postMenu.addItem(ResourceLoader.getString(386), 3);
        postMenu.setLeftLabel(ResourceLoader.getString(487));
    }

    /**
     * Draws the current state's screen each frame; each screen's draw method also consumes
     * pendingKeys, so this is where input takes effect.
     */
    protected final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        // A canvas wider than tall is taken as the wrong orientation: normal drawing is skipped
        // and a centered message from string 482 is shown instead.
        boolean landscape = getWidth() > getHeight();
        if (lastPaintTime == 0) {
            lastPaintTime = System.currentTimeMillis();
        }
        // A long gap between frames during a race means the game was interrupted: open the pause menu.
        if (System.currentTimeMillis() - lastPaintTime > 1500L && state == 2) {
            InputHandler.stopAll();
            InputHandler.dropCachedSounds();
            InputHandler.loadMenuSounds();
            pauseMenu.selectCommand(0);
            changeState(4);
            pendingKeys.removeAllElements();
            if (Config.player != null) {
                Config.player.resetControls();
            }
        }
        lastPaintTime = System.currentTimeMillis();
        // Until headerFont is loaded the message cannot be drawn, so states are still painted even
        // in landscape.
        if (!landscape || FontRenderer.headerFont == null) {
            switch (state) {
                // First paint: sets up ResourceLoader, loads the seven slot names, allocates
                // pixelBuffer (120 by 200) and starts the white non-skippable splash; state 43
                // later starts the loader thread.
                case 0: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 400);
                    loadProgress = 0;
                    shownProgress = 0;
                    loadTarget = 12;
                    ResourceLoader.initialize();
                    ResourceLoader.setValue(0);
                    try {
                        ResourceLoader.setFlag(20, 2);
                        ResourceLoader.setFlag(21, 2);
                        ResourceLoader.setFlagRange(13697339, 3);
                        ResourceLoader.release();
                    } catch (Exception ignored) {
                    }
                    pixelBuffer = new int[24000];
                    try {
                        ResourceLoader.setFlagRange(13697339, 3);
                        ResourceLoader.release();
                        languageCodes = new Vector();
                        int i = -1;
                        while (++i < 7) {
                            languageCodes.addElement(ResourceLoader.getString(i + 321));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sets the loading flags and zeroes the counters before the splash, so state 1
                    // starts with an empty bar.
                    prepareLoading(true, false);
                    setTransition(20, 16777215, false);
                    changeState(42);
                    break;
                }
                case 1:
                    drawLoadingScreen(graphics);
                    break;
                case 2:
                    drawPlayfield(graphics);
                    break;
                case 3:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 240, 400);
                    graphics.setFont(Font.getDefaultFont());
                    graphics.setColor(0);
                    graphics.drawString(null, 0, 0, 20);
                    break;
                case 4:
                    drawPauseMenu(graphics);
                    break;
                case 5:
                    drawTitleMenu(graphics);
                    break;
                case 6:
                    drawRaceLoading(graphics);
                    break;
                case 7:
                    drawHelpList(graphics);
                    break;
                case 8:
                    drawHelpPage(graphics);
                    break;
                case 9:
                    drawExitMenu(graphics);
                    break;
                case 10:
                    drawOnlineMenu(graphics);
                    break;
                case 11:
                    drawRaceMenu(graphics);
                    break;
                case 12:
                    drawCarMenu(graphics);
                    break;
                case 13:
                    drawQuitRaceConfirm(graphics);
                    break;
                case 14:
                    drawResult(graphics);
                    break;
                case 15:
                    drawTrackMenu(graphics);
                    break;
                case 16:
                    drawRecordsMenu(graphics);
                    break;
                case 17:
                    drawBestTimes(graphics);
                    break;
                case 18:
                    drawRewardMenu(graphics);
                    break;
                case 19:
                    drawEarnedReward(graphics);
                    break;
                case 20:
                    drawSettingsMenu(graphics);
                    break;
                case 21:
                    drawResetConfirm(graphics);
                    break;
                case 22:
                    drawLevelSelect(graphics);
                    break;
                case 23:
                    drawUnlockPanel(graphics);
                    break;
                case 24:
                    drawPostRaceMenu(graphics);
                    break;
                case 25:
                    drawLoadingScreen(graphics);
                    break;
                case 26:
                    drawRetryConfirm(graphics);
                    break;
                case 27:
                    drawLoadingScreen(graphics);
                    break;
                case 28:
                    drawLoadingScreen(graphics);
                    break;
                case 30:
                    drawOnlineIntro(graphics);
                    break;
                case 31:
                    drawWaitScreen(graphics);
                    break;
                case 32:
                    drawErrorMenu(graphics);
                    break;
                case 33:
                    drawScoreList(graphics);
                    break;
                case 34:
                    drawSortMenu(graphics);
                    break;
                case 35:
                    drawNameInput(graphics);
                    break;
                case 36:
                    drawNameEntry(graphics);
                    break;
                case 37:
                    drawCodeInfo(graphics);
                    break;
                case 38:
                    drawScoreSent(graphics);
                    break;
                case 39:
                    drawNoticeMenu(graphics);
                    break;
                case 40:
                    drawLanguageMenu(graphics);
                    break;
                case 41:
                    drawSoundPrompt(graphics);
                    break;
                case 42:
                    drawTransition(graphics);
                    break;
                case 43:
                    // Reached when drawTransition finishes. Image 20 (the first splash) starts the
                    // startup loader; image 21 (after the sound question) frees the two splash
                    // images and opens the title menu.
                    switch (transitionImageId) {
                        case 20:
                            // The state is set before the thread starts, because run reads it once
                            // at entry.
                            changeState(1);
                            new Thread(this).start();
                            break;
                        case 21:
                            try {
                                ResourceLoader.markFlags(20, 2);
                                ResourceLoader.markFlags(21, 2);
                                ResourceLoader.release();
                            } catch (Exception ignored) {
                            }
                            transitionImage = null;
                            buildTitleMenu();
                            pendingKeys.removeAllElements();
                            changeState(5);
                            break;
                        default:
                            break;
                    }
                    break;
                case 50:
                    drawQuitConfirm(graphics);
                    break;
                default:
                    break;
            }
        }
        // The screen is cleared to black and the wrapped message is centered vertically by half
        // its total height. Example: 3 lines with ascent 12 start 22 pixels above the middle.
        if (landscape) {
            graphics.setColor(0);
            graphics.clipRect(0, 0, getWidth(), getHeight());
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (FontRenderer.headerFont != null) {
                if (wrappedLines == null) {
                    Vector lines = new Vector();
                    Menu.wrapText(ResourceLoader.getString(482), lines, getWidth(), FontRenderer.headerFont);
                    wrappedLines = new String[lines.size()];
                    int i = lines.size();
                    while (--i >= 0) {
                        wrappedLines[i] = (String) lines.elementAt(i);
                    }
                }
                int y = getHeight() / 2 - (FontRenderer.headerFont.ascent + 3) * wrappedLines.length / 2;
                for (int i = 0; i < wrappedLines.length; i++) {
                    FontRenderer.headerFont.drawStringUprightAnchored(wrappedLines[i], getWidth() / 2, y, graphics, 1);
                    y += FontRenderer.headerFont.ascent + 3;
                }
            }
            painting = false;
        } else {
            // Upright again, so the cache is dropped and the message is wrapped anew next time, in
            // case the width changed.
            wrappedLines = null;
        }
        if (fpsEnabled) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastFrameTime);
            lastFrameTime = now;
            // The +1 avoids dividing by zero when two paints land in the same millisecond.
            // Example: 49 ms gives 1000/50 = 20.
            String fps = Integer.toString(1000 / (elapsed + 1));
            if (FontRenderer.headerFont != null) {
                FontRenderer.headerFont.drawString(fps, 236, 4, graphics);
            }
        }
        painting = false;
    }

    /**
     * Shared loading screen for states 1, 25, 27 and 28. shownProgress moves one step per frame
     * toward the thread's loadProgress, and the screen moves on only when it catches up and equals
     * loadTarget.
     */
    private void drawLoadingScreen(Graphics g) {
        Menu.drawSidebar(g, loadingTiles, true);
        int y = 212 - ResourceLoader.getImage(24).getHeight();
        if (shownProgress < loadProgress) {
            ++shownProgress;
        }
        Menu.drawPanel(g, 25, y, shownProgress, loadTarget, loadingLabel, true);
        // Both conditions are needed: the thread may have finished while the bar is still catching
        // up.
        if (shownProgress == loadProgress && loadProgress == loadTarget) {
            ResourceLoader.clearCache(24, 2);
            ResourceLoader.clearCache(23, 2);
            ResourceLoader.clearCache(25, 2);
            ResourceLoader.clearCache(27, 2);
            ResourceLoader.clearCache(26, 2);
            ResourceLoader.clearCache(28, 2);
            switch (state) {
                case 1:
                    // On first start with no saved slot, the slot list comes first, and the sound
                    // question follows after the reload.
                    if (selectedSlot == -1) {
                        buildLanguageMenu(41);
                        changeState(40);
                        return;
                    }
                    // A saved slot is applied directly and the sound question follows.
                    try {
                        ResourceLoader.setValue(selectedSlot);
                        ResourceLoader.setFlagRange(13697339, 3);
                        ResourceLoader.release();
                    } catch (Exception ignored) {
                    }
                    buildSoundPrompt();
                    changeState(41);
                    return;
                case 25:
                    changeState(postRaceState);
                    return;
                case 27:
                    pendingKeys.removeAllElements();
                    // Goes to menuTarget: the sound question (41) at startup, or the settings menu
                    // (20), which is rebuilt here because drawLanguageMenu dropped it.
                    changeState(menuTarget);
                    if (menuTarget == 41) {
                        buildSoundPrompt();
                        return;
                    }
                    buildSettingsMenu(5);
                    return;
                case 28:
                    changeState(5);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares the pre-race loading screen: picks a hint string, wraps it into hintLines, and
     * zeroes the counters with a target of 100.
     */
    private static void prepareLoadingHints() {
        try {
            ResourceLoader.release();
            hintIndex = 0;
            // Picks from 431 to 443 with friends (13 hints) or 431 to 440 without (10); cheat 2
            // pins the first hint so it can be cycled by hand.
            int hintId = cheatTriggered[2] ? 431 : 431 + FixedMath.random() % ((hasFriends ? 443 : 440) - 431 + 1);
            ResourceLoader.setFlagRange(393238, 2);
            ResourceLoader.setFlag(hintId, 2);
            ResourceLoader.release();
            Menu.wrapText(Menu.flattenPipes(ResourceLoader.getString(hintId)), hintLines, 220, FontRenderer.font);
            ResourceLoader.clearCache(hintId, 3);
            ResourceLoader.getString(502);
            shownProgress = 0;
            loadProgress = 0;
            loadTarget = 100;
            InputHandler.dropCachedSounds();
            InputHandler.loadRaceSounds();
        } catch (Exception ignored) {
        }
    }

    /**
     * Title menu. An item fires on 388 (FIRE pressed) or 294 (left soft key pressed) at once. A
     * touch release (16422) or a key the menu reports as an enabled command fires only if the
     * selection did not move, so a tap that only moved the cursor does not also activate.
     */
    private void drawTitleMenu(Graphics g) {
        titleMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = titleMenu.getSelectedIndex();
            titleMenu.handleKey(key);
            int after = titleMenu.getSelectedIndex();
            // The same activation test is used by the other list menus below.
            if (key == 388 || key == 294 || before == after && (key == 16422 || titleMenu.hasEnabledCommand(key))) {
                switch (titleMenu.getSelectedCommand()) {
                    case 0:
                        titleMenu = null;
                        playMode = 0;
                        buildRaceMenu();
                        InputHandler.play(8, false);
                        changeState(11);
                        return;
                    case 1:
                        titleMenu = null;
                        playMode = 1;
                        buildStageSelect(unlockedCount);
                        InputHandler.play(8, false);
                        changeState(22);
                        return;
                    case 2:
                        titleMenu = null;
                        recordsMenu = new Menu(ResourceLoader.getString(338), 8);
                        recordsMenu.addItem(ResourceLoader.getString(330), 0);
                        recordsMenu.addItem(ResourceLoader.getString(492), 1);
                        recordsMenu.setLeftLabel(ResourceLoader.getString(487));
                        recordsMenu.setRightLabel(ResourceLoader.getString(484));
                        InputHandler.play(8, false);
                        changeState(16);
                        return;
                    case 3:
                        titleMenu = null;
                        onlineIntroMenu = new Menu(ResourceLoader.getString(462), 4);
                        onlineIntroMenu.addLine(ResourceLoader.getString(463));
                        onlineIntroMenu.setLeftLabel(ResourceLoader.getString(483));
                        onlineIntroMenu.setRightLabel(ResourceLoader.getString(484));
                        onlineIntroMenu.selectCommand(1);
                        changeState(30);
                        return;
                    case 4:
                        titleMenu = null;
                        buildSettingsMenu(5);
                        InputHandler.play(8, false);
                        changeState(20);
                        return;
                    case 5:
                        titleMenu = null;
                        helpMenu = new Menu(ResourceLoader.getString(415), 8);
                        helpMenu.addItem(ResourceLoader.getString(416), 0);
                        helpMenu.addItem(ResourceLoader.getString(417), 1);
                        helpMenu.addItem(ResourceLoader.getString(418), 2);
                        helpMenu.addItem(ResourceLoader.getString(419), 3);
                        helpMenu.addItem(ResourceLoader.getString(420), 4);
                        helpMenu.addItem(ResourceLoader.getString(340), 5);
                        helpMenu.addItem(ResourceLoader.getString(421), 6);
                        helpMenu.setLeftLabel(ResourceLoader.getString(487));
                        helpMenu.setRightLabel(ResourceLoader.getString(484));
                        InputHandler.play(8, false);
                        changeState(7);
                        return;
                    // Command 6 resets Preferences when it is enabled and stays on the title
                    // screen.
                    case 6:
                        if (Preferences.instance.isEnabled(0)) {
                            Preferences.instance.reset();
                        }
                        return;
                    case 7:
                        titleMenu = null;
                        InputHandler.stopAll();
                        buildAboutMenu();
                        changeState(50);
                        return;
                    default:
                        break;
                }
            }
            // The right soft key (295 pressed, 16423 touch release) opens the exit confirmation
            // with No preselected.
            if (key != 295 && key != 16423) {
                continue;
            }
            exitMenu = new Menu(ResourceLoader.getString(422), 8);
            exitMenu.addItem(ResourceLoader.getString(408), 0);
            exitMenu.addItem(ResourceLoader.getString(409), 1);
            exitMenu.setLeftLabel(ResourceLoader.getString(487));
            exitMenu.setRightLabel(ResourceLoader.getString(484));
            exitMenu.selectCommand(1);
            InputHandler.play(9, false);
            changeState(9);
            return;
        }
    }

    /**
     * Fills six text lines for the focused stage: difficulty, string 520, then each track's name
     * wrapped to 208 pixels, keeping at most two lines per track and leaving blanks for a missing
     * second track.
     */
    private void updateDescriptionLines() {
        if (levelLabels == null) {
            levelLabels = new String[6];
        }
        levelLabels[0] = new StringBuffer().append(ResourceLoader.getString(519)).append(" ")
                .append(stageDifficulty[focusedLevel]).toString();
        levelLabels[1] = ResourceLoader.getString(520);
        levelLabels[2] = new StringBuffer().append(ResourceLoader.getString(521)).append(" 1: ")
                .append(ResourceLoader.getString(trackDefs[stageTracks[focusedLevel][0]][4])).toString();
        Vector lines = new Vector();
        Menu.wrapText(levelLabels[2], lines, 208, FontRenderer.font);
        // Wrapping always yields at least one line; only the first two are kept, so longer names
        // are cut.
        levelLabels[2] = (String) lines.elementAt(0);
        if (lines.size() > 1) {
            levelLabels[3] = (String) lines.elementAt(1);
        } else {
            levelLabels[3] = "";
        }
        lines.removeAllElements();
        if (stageTracks[focusedLevel].length > 1) {
            levelLabels[4] = new StringBuffer().append(ResourceLoader.getString(521)).append(" 2: ")
                    .append(ResourceLoader.getString(trackDefs[stageTracks[focusedLevel][1]][4])).toString();
            Menu.wrapText(levelLabels[4], lines, 208, FontRenderer.font);
            levelLabels[4] = (String) lines.elementAt(0);
            if (lines.size() > 1) {
                levelLabels[5] = (String) lines.elementAt(1);
            } else {
                levelLabels[5] = "";
            }
        } else {
            levelLabels[5] = "";
            levelLabels[4] = "";
        }
        // A stage beyond unlockedCount is locked, so the accept label is removed.
        if (focusedLevel > unlockedCount) {
            levelMenu.setLeftLabel(null);
            return;
        }
        levelMenu.setLeftLabel(ResourceLoader.getString(487));
    }

    /**
     * Stage-select screen. It draws the stage info box, the two track previews, lock and done
     * markers and the arrows, then handles left and right browsing, entering and going back.
     */
    private void drawLevelSelect(Graphics g) {
        levelMenu.paint(g);
        int top = Menu.getItemY(0);
        int boxHeight = (FontRenderer.font.ascent + 3) * 6 + 32 + Menu.getTabHeight();
        int boxTop;
        // Centers the box between top and 218. Example: top 40 and boxHeight 120 give boxTop 69.
        int boxBottom = (boxTop = top + (218 - top - boxHeight) / 2) + boxHeight;
        Menu.drawTitleBar(g, ResourceLoader.getString(360 + focusedLevel), null, 88, boxTop, 224, boxHeight);
        g.setClip(0, 0, 240, 400);
        int indent = FontRenderer.font
                .stringWidth(new StringBuffer().append(ResourceLoader.getString(521)).append(" 2: ").toString());
        int lineY = boxTop + Menu.getTabHeight() + 6;
        for (int i = 0; i < levelLabels.length; i++) {
            if (i != 3 && i != 5) {
                FontRenderer.font.drawString(levelLabels[i], 240 - lineY, 93, g);
            } else {
                FontRenderer.font.drawString(levelLabels[i], 240 - lineY, indent + 93, g);
            }
            lineY += FontRenderer.font.ascent + 1;
        }
        int firstTrack;
        Image firstImage = ResourceLoader.getImage((firstTrack = stageTracks[focusedLevel][0]) + 300);
        int secondTrack;
        Image secondImage = (secondTrack = stageTracks[focusedLevel].length > 1 ? stageTracks[focusedLevel][1] : -1) != -1
                ? ResourceLoader.getImage(secondTrack + 300)
                : null;
        // Two previews share 109 pixels, 54 each with a 1-pixel gap; one preview gets 108.
        int previewHeight = 108 + (secondTrack != -1 ? 1 : 0);
        int previewY = 400 - previewHeight >> 1;
        int previewX = 240 - (boxBottom - 6);
        g.drawRGB(previewBuffer, 0, 32, previewX - 2, previewY - 2, 32, previewHeight, true);
        g.setClip(previewX, previewY, 32, secondTrack == -1 ? previewHeight : previewHeight - 1 >> 1);
        // levelBounds shifts the image so the chosen part falls inside the 32-pixel-wide clip.
        g.drawRegion(firstImage, 0, 0, firstImage.getWidth(), firstImage.getHeight(), 5,
                previewX - (firstImage.getHeight() - levelBounds[firstTrack][1] - 32),
                previewY - levelBounds[firstTrack][0], 0);
        int halfHeight = previewHeight - 1 >> 1;
        if (secondImage != null) {
            int secondY = previewY + (halfHeight + 1);
            g.setClip(previewX, secondY, 32, halfHeight);
            g.drawRegion(secondImage, 0, 0, secondImage.getWidth(), secondImage.getHeight(), 5,
                    previewX - (secondImage.getHeight() - levelBounds[secondTrack][1] - 32),
                    secondY - levelBounds[secondTrack][0], 0);
        }
        g.setClip(0, 0, 240, 400);
        int leftShift = slideOffset < 0 ? slideOffset : 0;
        int rightShift = slideOffset > 0 ? slideOffset : 0;
        // A locked stage gets the shading strip every other row and a lock icon.
        if (focusedLevel > unlockedCount) {
            int shadeHeight = (FontRenderer.font.ascent + 3) * 6 + 32;
            for (int i = 0; i < shadeHeight; i += 2) {
                g.drawRegion(shadeImage, 0, 0, shadeImage.getWidth(), shadeImage.getHeight(), 5,
                        240 - (boxTop + Menu.getTabHeight() + i), 90, 0);
            }
            Image lockImage = ResourceLoader.getImage(41);
            g.drawRegion(lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 5,
                    240 - (boxTop + Menu.getTabHeight() + 2) - lockImage.getHeight(), 308 - lockImage.getWidth(), 0);
        } else {
            // Per track position: positions already cleared show image 47, positions not yet
            // reachable show the lock image 41, and the next position to race shows neither.
            int i = stageTracks[focusedLevel].length;
            while (--i >= 0) {
                if (stageProgress[focusedLevel] > i) {
                    Image doneImage = ResourceLoader.getImage(47);
                    g.drawRegion(doneImage, 0, 0, doneImage.getWidth(), doneImage.getHeight(), 5, 240 - boxBottom + 4,
                            148 + i * 108 / 2, 0);
                    continue;
                }
                if (stageProgress[focusedLevel] < i) {
                    Image lockImage = ResourceLoader.getImage(41);
                    g.drawRegion(lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 5, 240 - boxBottom + 4,
                            148 + i * 108 / 2, 0);
                }
            }
        }
        Image leftArrow = ResourceLoader.getImage(36);
        Image rightArrow = ResourceLoader.getImage(37);
        int arrowX = 240 - (boxBottom - 16 - 12) - leftArrow.getHeight();
        g.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 5, arrowX, leftShift + 103, 0);
        g.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 5, arrowX, rightShift + 282, 0);
        if (slideOffset < 0) {
            ++slideOffset;
        } else if (slideOffset > 0) {
            --slideOffset;
        }
        // The arrows get touch regions 128 and 129 once; a tap arrives as 16512 or 16513, the same
        // codes the arrow keys' handlers accept.
        if (!regionsAdded) {
            addTouchRegion(arrowX - 27, 76, 55, 55, 128);
            addTouchRegion(arrowX - 27, 255, 55, 55, 129);
            regionsAdded = true;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            levelMenu.handleKey(key);
            // A select key (388, 294 or 16422) on a locked stage is treated like any other key, so
            // it can only browse or go back.
            if (key != 388 && key != 294 && key != 16422 || focusedLevel > unlockedCount) {
                if (key != 295 && key != 16423) {
                    if (key == 384 || key == 16512) {
                        // Steps back with wrap-around: from 0 with 5 stages, (5+0-1)%5 gives 4.
                        focusedLevel = (stageTracks.length + focusedLevel - 1) % stageTracks.length;
                        updateDescriptionLines();
                        slideOffset = -3;
                    }
                    if (key != 385 && key != 16513) {
                        continue;
                    }
                    focusedLevel = ++focusedLevel % stageTracks.length;
                    updateDescriptionLines();
                    slideOffset = 3;
                    continue;
                }
                // Back to the title with stage mode selected, freeing this screen's buffers and
                // resources.
                try {
                    ResourceLoader.markRange(852261, 3);
                    ResourceLoader.markFlags(306, 1);
                    ResourceLoader.release();
                } catch (Exception ignored) {
                }
                shadeImage = null;
                levelMenu = null;
                previewBuffer = null;
                levelLabels = null;
                levelBounds = null;
                buildTitleMenu();
                titleMenu.selectCommand(1);
                pendingKeys.removeAllElements();
                InputHandler.play(9, false);
                changeState(5);
                return;
            }
            levelIndex = focusedLevel;
            // Enters the stage on its next uncleared track, or on its first once all are cleared.
            // Example: stage {1, 2} with progress 1 starts on track 2.
            if (stageProgress[levelIndex] < stageTracks[levelIndex].length) {
                stageModeTrack = stageTracks[levelIndex][stageProgress[levelIndex]];
            } else {
                stageModeTrack = stageTracks[levelIndex][0];
            }
            levelMenu = null;
            shadeImage = null;
            previewBuffer = null;
            levelLabels = null;
            levelBounds = null;
            try {
                ResourceLoader.markRange(852261, 3);
                ResourceLoader.markFlags(306, 1);
                ResourceLoader.release();
            } catch (Exception ignored) {
            }
            InputHandler.play(8, false);
            buildRaceMenu();
            changeState(11);
            return;
        }
    }

    /**
     * Race menu before starting: car column on the left, track column on the right, plus the
     * mode's done marker, then start, car choice, track choice or back.
     */
    private void drawRaceMenu(Graphics g) {
        raceMenu.paint(g);
        int top = Menu.getItemY(3);
        int width = 218 - top;
        int tab = Menu.getTabHeight();
        Menu.fillTiled(g, 240 - top - width, 0, width - tab, 400, true);
        g.setClip(0, 0, 240, 400);
        Menu.drawBottomBar(g, 0, top, 199);
        Menu.drawBottomBar(g, 201, top, 199);
        g.setClip(0, 0, 240, 400);
        Menu.drawCenteredText(g, ResourceLoader.getString(Racer.cars[raceCar][5]), 3, top, 194);
        Menu.drawCenteredText(g, ResourceLoader.getString(trackDefs[raceTrack][4]), 203, top, 194);
        g.setClip(0, 0, 240, 400);
        g.setColor(5570560);
        g.fillRect(240 - top - width, 199, width, 2);
        g.drawRegion(carImage, 0, 0, carImage.getWidth(), carImage.getHeight(), 5,
                240 - (top + tab + (width - tab) / 2 - carImage.getHeight() / 2) - carImage.getHeight(),
                100 - carImage.getWidth() / 2, 0);
        Image trackImage = ResourceLoader.getImage(trackDefs[raceTrack][1]);
        g.drawRegion(trackImage, 0, 0, trackImage.getWidth(), trackImage.getHeight(), 5,
                240 - (top + tab + (width - tab) / 2 - trackImage.getHeight() / 2) - trackImage.getHeight(),
                300 - trackImage.getWidth() / 2, 0);
        // The track named 376 reuses another track's images, so image 293 is drawn over it to tell
        // them apart.
        if (trackDefs[raceTrack][4] == 376) {
            Image mirrorImage = ResourceLoader.getImage(293);
            g.drawRegion(mirrorImage, 0, 0, mirrorImage.getWidth(), mirrorImage.getHeight(), 5,
                    240 - (top + 9 + 6 + 4) - mirrorImage.getHeight(), 124, 0);
        }
        if (playMode == 1) {
            int i = stageTracks[levelIndex].length;
            while (--i >= 0) {
                if (raceTrack == stageTracks[levelIndex][i] && stageProgress[levelIndex] > i) {
                    Image doneImage = ResourceLoader.getImage(47);
                    g.drawRegion(doneImage, 0, 0, doneImage.getWidth(), doneImage.getHeight(), 5,
                            240 - (top + 9 + 6 + 4) - doneImage.getHeight(), 124, 0);
                }
            }
        }
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = raceMenu.getSelectedIndex();
            raceMenu.handleKey(key);
            int after = raceMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || raceMenu.hasEnabledCommand(key))) {
                switch (raceMenu.getSelectedCommand()) {
                    // Starts the race: frees this screen's images, prepares the hint screen and
                    // starts the thread in state 6, set first so run picks the race job.
                    case 0:
                        clearCarDetail();
                        ResourceLoader.clearCache(trackDefs[raceTrack][1], 3);
                        ResourceLoader.clearCache(293, 3);
                        Menu.releaseImages();
                        InputHandler.stopAll();
                        prepareLoadingHints();
                        raceMenu = null;
                        changeState(6);
                        new Thread(this).start();
                        return;
                    case 1: {
                        carMenu = new Menu(ResourceLoader.getString(349), 7);
                        carMenu.setLeftLabel(ResourceLoader.getString(487));
                        carMenu.setRightLabel(ResourceLoader.getString(484));
                        regionsAdded = false;
                        originalCar = raceCar;
                        // The car screen edits workingColors as a copy of the saved colors, so
                        // cancel can discard changes.
                        System.arraycopy(Config.carColors, 0, workingColors, 0, Config.carColors.length);
                        updateCarDetail();
                        // The shading strip for locked cars is built only while fewer than 15 cars
                        // are open, 15 being the count at which every car is unlocked.
                        if (playerStats[5] < 15) {
                            Menu.getItemY(0);
                            int[] pixels = new int[780];
                            fillTranslucent(pixels, 390, 2, -1602945024, (byte) 92);
                            shadeImage = Image.createRGBImage(pixels, 390, 2, true);
                        }
                        InputHandler.play(8, false);
                        changeState(12);
                        return;
                    }
                    case 2: {
                        trackMenu = new Menu(ResourceLoader.getString(348), 7);
                        trackMenu.setLeftLabel(ResourceLoader.getString(487));
                        trackMenu.setRightLabel(ResourceLoader.getString(484));
                        regionsAdded = false;
                        try {
                            ResourceLoader.setFlagRange(852261, 2);
                            ResourceLoader.release();
                        } catch (Exception ignored) {
                        }
                        // originalTrack lets cancel restore the track, and the accept label is
                        // hidden for a locked track.
                        originalTrack = raceTrack;
                        Menu.resetAnimation();
                        if (isTrackLocked(raceTrack)) {
                            trackMenu.setLeftLabel(null);
                        } else {
                            trackMenu.setLeftLabel(ResourceLoader.getString(487));
                        }
                        // Likewise, the map shading is built only while fewer than 7 tracks are
                        // open.
                        if (playerStats[6] < 7) {
                            int mapWidth = ResourceLoader.getImage(trackDefs[raceTrack][5]).getWidth();
                            int[] pixels = new int[mapWidth << 1];
                            fillTranslucent(pixels, mapWidth, 2, -1602945024, (byte) 92);
                            shadeImage = Image.createRGBImage(pixels, mapWidth, 2, true);
                        }
                        InputHandler.play(8, false);
                        changeState(15);
                        return;
                    }
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            InputHandler.play(9, false);
            clearCarDetail();
            raceMenu = null;
            ResourceLoader.clearCache(852261 + raceTrack, 3);
            // Back goes to the title in free play, or to the stage-select screen focused on the
            // current stage in stage mode.
            if (playMode == 0) {
                buildTitleMenu();
                titleMenu.selectCommand(0);
                changeState(5);
                return;
            }
            buildStageSelect(levelIndex);
            levelMenu.selectCommand(levelIndex);
            changeState(22);
            return;
        }
    }

    /**
     * Car screen: car name and stats, the car icon in its color, a column of color swatches with
     * up and down buttons, and shading for locked cars. Left and right change car, and up and down
     * change color.
     */
    private void drawCarMenu(Graphics g) {
        carMenu.paint(g);
        int top = Menu.getItemY(0) + 3;
        Menu.drawTitleBar(g, ResourceLoader.getString(Racer.cars[raceCar][5]), null, 3, top, 394, 209 - top);
        int textTop;
        int lineY = (textTop = top + 6 + FontRenderer.font.ascent + 4) + (209 - textTop) / 4
                - FontRenderer.font.ascent * 3 / 2 - 3;
        FontRenderer.font.drawStringAligned(carClassText, 240 - lineY, 200, g, 17);
        lineY += FontRenderer.font.ascent + 3;
        FontRenderer.font.drawStringAligned(carHandlingText, 240 - lineY, 200, g, 17);
        lineY += FontRenderer.font.ascent + 3;
        FontRenderer.font.drawStringAligned(carSpeedText, 240 - lineY, 200, g, 17);
        int iconY = textTop + (209 - textTop) * 3 / 4 - 3;
        g.drawRegion(carImage, 0, 0, carImage.getWidth(), carImage.getHeight(), 5,
                240 - iconY - carImage.getHeight() / 2, (400 - carImage.getWidth()) / 2, 0);
        int iconWidth = carImage.getWidth();
        int arrowWidth = ResourceLoader.getImage(36).getWidth();
        int leftShift = slideOffset < 0 ? slideOffset : 0;
        int rightShift = slideOffset > 0 ? slideOffset : 0;
        if (slideOffset < 0) {
            slideOffset++;
        } else if (slideOffset > 0) {
            slideOffset--;
        }
        Image upImage = ResourceLoader.getImage(38);
        Image downImage = ResourceLoader.getImage(39);
        int swatchWidth;
        int swatchHeight = ((swatchWidth = upImage.getWidth()) << 1) / 3;
        int swatchX = 392 - swatchWidth;
        int swatchTop = top + 6 + FontRenderer.font.ascent + 4;
        swatchTop += 3;
        g.drawRegion(upImage, 0, 0, upImage.getWidth(), upImage.getHeight(), 5, 240 - swatchTop - upImage.getHeight(),
                swatchX, 0);
        if (!regionsAdded) {
            addTouchRegion(240 - swatchTop - 12, swatchX - 12, 24, 24, 130);
        }
        // Swatches are stacked from the top, with the current color in the middle slot. Example:
        // 100 free pixels and 20 per swatch give 5 slots and offset 2, showing colors +2, +1,
        // current (outlined), -1, -2.
        int firstSwatch = swatchTop + (upImage.getHeight() + 3);
        int offset = (203 - firstSwatch) / (swatchHeight + 2) / 2;
        int pos = firstSwatch + (203 - firstSwatch) % (swatchHeight + 2) / 2;
        int color = (workingColors[raceCar] + offset) % Config.colorTable.length;
        while (pos + swatchHeight < 203) {
            g.setColor(FixedMath.shiftHsv(16711680, Config.colorTable[color][0], Config.colorTable[color][1],
                    Config.colorTable[color][2]));
            g.fillRect(240 - pos + 1, swatchX + 1, swatchHeight - 2, swatchWidth - 2);
            if (offset == 0) {
                g.setColor(0);
                g.drawRect(240 - pos + 1, swatchX + 1, swatchHeight - 2, swatchWidth - 2);
                g.setColor(16777215);
                g.drawRect(240 - pos, swatchX, swatchHeight - 2, swatchWidth - 2);
            }
            color = (color + Config.colorTable.length - 1) % Config.colorTable.length;
            pos += swatchHeight + 2;
            offset--;
        }
        g.setClip(0, 0, 240, 400);
        g.drawRegion(downImage, 0, 0, downImage.getWidth(), downImage.getHeight(), 5, 37, swatchX, 0);
        if (!regionsAdded) {
            addTouchRegion(25, swatchX - 12, 24, 24, 131);
        }
        // A locked car is shaded and gets a lock icon; the left label was removed so it cannot be
        // confirmed.
        if (lockedCars[raceCar]) {
            int shadeTop = top + 6 + FontRenderer.font.ascent;
            int shadeHeight = 209 - top - (6 + FontRenderer.font.ascent) - 2;
            for (int i = 0; i < shadeHeight; i += 2) {
                g.drawRegion(shadeImage, 0, 0, shadeImage.getWidth(), shadeImage.getHeight(), 5,
                        240 - shadeTop - i - 1, 5, 0);
            }
            Image lockImage = ResourceLoader.getImage(41);
            g.drawRegion(lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 5,
                    240 - (207 - lockImage.getHeight()) - lockImage.getHeight(), 6, 0);
        }
        Image leftArrow = ResourceLoader.getImage(36);
        Image rightArrow = ResourceLoader.getImage(37);
        g.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 5,
                240 - iconY - leftArrow.getHeight(), (400 - iconWidth - arrowWidth) / 2 - 6 + leftShift - arrowWidth, 0);
        g.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 5,
                240 - iconY - rightArrow.getHeight(), (iconWidth + 400 + arrowWidth) / 2 + 6 + rightShift, 0);
        if (!regionsAdded) {
            addTouchRegion(240 - iconY - 27, (400 - iconWidth - arrowWidth) / 2 - 6 - arrowWidth - 27, 55, 55, 128);
            addTouchRegion(240 - iconY - 27, (iconWidth + 400 + arrowWidth) / 2 + 6 - 27, 55, 55, 129);
            regionsAdded = true;
        }
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            carMenu.handleKey(key);
            if (key != 388 && key != 294 && key != 16422 || lockedCars[raceCar]) {
                if (key == 384 || key == 16512) {
                    // Skips cars that isCarRestricted rules out for the current stage or track,
                    // wrapping around.
                    while (isCarRestricted(raceCar = (raceCar + Racer.cars.length - 1) % Racer.cars.length)) {
                    }
                    if (lockedCars[raceCar]) {
                        carMenu.setLeftLabel(null);
                    } else {
                        carMenu.setLeftLabel(ResourceLoader.getString(487));
                    }
                    updateCarDetail();
                    slideOffset = -3;
                    InputHandler.play(8, false);
                }
                if (key == 385 || key == 16513) {
                    while (isCarRestricted(raceCar = (raceCar + 1) % Racer.cars.length)) {
                    }
                    if (lockedCars[raceCar]) {
                        carMenu.setLeftLabel(null);
                    } else {
                        carMenu.setLeftLabel(ResourceLoader.getString(487));
                    }
                    updateCarDetail();
                    slideOffset = 3;
                    InputHandler.play(9, false);
                }
                // Color changes only for unlocked cars, wrapping within Config.colorTable.
                if ((key == 386 || key == 16514) && !lockedCars[raceCar]) {
                    workingColors[raceCar] = (workingColors[raceCar] + 1) % Config.colorTable.length;
                    updateCarDetail();
                    InputHandler.play(8, false);
                }
                if ((key == 387 || key == 16515) && !lockedCars[raceCar]) {
                    workingColors[raceCar] = (workingColors[raceCar] - 1 + Config.colorTable.length)
                            % Config.colorTable.length;
                    updateCarDetail();
                    InputHandler.play(9, false);
                }
                if (key != 295 && key != 16423) {
                    continue;
                }
                // Cancel puts back the saved colors and the previous car, and rebuilds the detail
                // so the race menu shows them.
                System.arraycopy(Config.carColors, 0, workingColors, 0, Config.carColors.length);
                raceCar = originalCar;
                updateCarDetail();
                carStats = null;
                shadeImage = null;
                carMenu = null;
                pendingKeys.removeAllElements();
                InputHandler.play(9, false);
                changeState(11);
                return;
            }
            shadeImage = null;
            carStats = null;
            carMenu = null;
            pendingKeys.removeAllElements();
            InputHandler.play(8, false);
            // Confirm stores the car for the current mode and commits the edited colors.
            if (playMode == 0) {
                freePlayCar = raceCar;
            } else {
                stageCars[levelIndex] = raceCar;
            }
            System.arraycopy(workingColors, 0, Config.carColors, 0, Config.carColors.length);
            changeState(11);
            return;
        }
    }

    // Whether the car cannot be chosen with the current stage difficulty or track.
    private static boolean isCarRestricted(int car) {
        // In stage mode, stageDifficulty sets a ceiling on Racer.cars[car][0]: 199 for 1, 193 for
        // 2, 187 for 3. Example: a value of 195 is excluded at difficulty 2 but allowed at 1.
        if (playMode == 1) {
            int carRating = Racer.cars[car][0];
            switch (stageDifficulty[levelIndex]) {
                case 1:
                    return carRating > 199;
                case 2:
                    return carRating > 193;
                case 3:
                    return carRating > 187;
                default:
                    break;
            }
        }
        // On the track named 376, only cars 0 to 5 and 9 to 11 are allowed, in any mode.
        if (trackDefs[raceTrack][4] == 376) {
            switch (car) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 11:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Track screen: the map image with the track picture, lock shading and done marker; left and
     * right step through tracks, skipping those outside the stage in stage mode.
     */
    private void drawTrackMenu(Graphics g) {
        trackMenu.paint(g);
        int top = Menu.getItemY(0) + 3;
        Image trackImage = ResourceLoader.getImage(trackDefs[raceTrack][1]);
        Image mapImage;
        int width = (mapImage = ResourceLoader.getImage(trackDefs[raceTrack][5])).getWidth();
        int bottom = top + mapImage.getHeight() + Menu.getTabHeight();
        int left = (400 - width) / 2;
        Menu.drawTitleBar(g, ResourceLoader.getString(trackDefs[raceTrack][4]), null, left - 2, top, width + 4,
                bottom - top + 2);
        g.setClip(0, 0, 240, 400);
        int mapTop = top + Menu.getTabHeight();
        g.drawRegion(mapImage, 0, 0, mapImage.getWidth(), mapImage.getHeight(), 5, 240 - mapTop - mapImage.getHeight(),
                left, 0);
        g.drawRegion(trackImage, 0, 0, trackImage.getWidth(), trackImage.getHeight(), 5, 240 - bottom + 6,
                (400 - trackImage.getWidth()) / 2, 0);
        if (trackDefs[raceTrack][4] == 376) {
            Image mirrorImage = ResourceLoader.getImage(293);
            g.drawRegion(mirrorImage, 0, 0, mirrorImage.getWidth(), mirrorImage.getHeight(), 5, 240 - bottom, left + 2,
                    0);
        }
        int leftShift = slideOffset < 0 ? slideOffset : 0;
        int rightShift = slideOffset > 0 ? slideOffset : 0;
        if (isTrackLocked(raceTrack)) {
            int height = mapImage.getHeight();
            for (int i = 0; i < height; i += 2) {
                g.drawRegion(shadeImage, 0, 0, shadeImage.getWidth(), shadeImage.getHeight(), 5,
                        240 - mapTop - i, left, 0);
            }
            Image lockImage = ResourceLoader.getImage(41);
            g.drawRegion(lockImage, 0, 0, lockImage.getWidth(), lockImage.getHeight(), 5, 240 - bottom,
                    left + width - 2 - lockImage.getWidth(), 0);
        }
        Image leftArrow = ResourceLoader.getImage(36);
        Image rightArrow = ResourceLoader.getImage(37);
        // Arrows appear only when there is something to choose: always in free play, and for
        // stages with two tracks.
        if (playMode == 0 || stageTracks[levelIndex].length > 1) {
            g.drawRegion(leftArrow, 0, 0, leftArrow.getWidth(), leftArrow.getHeight(), 5,
                    240 - (bottom - mapImage.getHeight() / 3), left + width / 8 - (leftArrow.getWidth() << 2) + leftShift,
                    0);
            g.drawRegion(rightArrow, 0, 0, rightArrow.getWidth(), rightArrow.getHeight(), 5,
                    240 - (bottom - mapImage.getHeight() / 3),
                    left + width * 6 / 8 + rightShift + (leftArrow.getWidth() << 2), 0);
        }
        if (slideOffset < 0) {
            slideOffset++;
        } else if (slideOffset > 0) {
            slideOffset--;
        }
        if (!regionsAdded) {
            addTouchRegion(240 - (bottom - mapImage.getHeight() / 3),
                    left + width / 8 - (leftArrow.getWidth() << 2) + leftShift, 27, 27, 128);
            addTouchRegion(240 - (bottom - mapImage.getHeight() / 3),
                    left + width * 6 / 8 + rightShift + (leftArrow.getWidth() << 2), 27, 27, 129);
            regionsAdded = true;
        }
        if (playMode == 1) {
            int i = stageTracks[levelIndex].length;
            while (--i >= 0) {
                if (raceTrack == stageTracks[levelIndex][i] && stageProgress[levelIndex] > i) {
                    Image doneImage = ResourceLoader.getImage(47);
                    g.drawImage(doneImage,
                            240 - (mapTop + mapImage.getHeight() - 2 - doneImage.getHeight()) - doneImage.getHeight(),
                            left + 2, 20);
                }
            }
        }
        Menu.updateAnimation();
        boolean done = false;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            trackMenu.handleKey(key);
            // Accept works only on an unlocked track. If the chosen car is not allowed there, it
            // falls back to car 9, or to car 3 when 9 is locked.
            if ((key == 388 || key == 294 || key == 16422) && !isTrackLocked(raceTrack)) {
                pendingKeys.removeAllElements();
                if (isCarRestricted(raceCar)) {
                    if (lockedCars[9]) {
                        freePlayCar = 3;
                        raceCar = 3;
                    } else {
                        freePlayCar = 9;
                        raceCar = 9;
                    }
                }
                updateCarDetail();
                done = true;
            }
            if (key == 384 || key == 16512) {
                do {
                    // Stage mode skips tracks outside the stage; the stage always contains the
                    // starting track, so the loop ends.
                    raceTrack = (raceTrack + trackDefs.length - 1) % trackDefs.length;
                } while (playMode == 1 && isTrackOutsideStage(levelIndex, raceTrack));
                if (isTrackLocked(raceTrack)) {
                    trackMenu.setLeftLabel(null);
                } else {
                    trackMenu.setLeftLabel(ResourceLoader.getString(487));
                }
                Menu.resetAnimation();
                slideOffset = -3;
                InputHandler.play(8, false);
            }
            if (key == 385 || key == 16513) {
                do {
                    raceTrack = (raceTrack + 1) % trackDefs.length;
                } while (playMode == 1 && isTrackOutsideStage(levelIndex, raceTrack));
                if (isTrackLocked(raceTrack)) {
                    trackMenu.setLeftLabel(null);
                } else {
                    trackMenu.setLeftLabel(ResourceLoader.getString(487));
                }
                Menu.resetAnimation();
                slideOffset = 3;
                InputHandler.play(9, false);
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            // Cancel restores the track the screen opened with.
            raceTrack = originalTrack;
            pendingKeys.removeAllElements();
            done = true;
        }
        // Re-flags the chosen track's images for the race menu and stores the track for the
        // current mode.
        if (done) {
            try {
                ResourceLoader.markRange(852261, 3);
                ResourceLoader.setFlag(trackDefs[raceTrack][1], 2);
                ResourceLoader.setFlag(293, 2);
                ResourceLoader.release();
            } catch (Exception ignored) {
            }
            if (playMode == 0) {
                freePlayTrack = raceTrack;
            } else {
                stageModeTrack = raceTrack;
            }
            trackMenu = null;
            shadeImage = null;
            InputHandler.play(9, false);
            changeState(11);
        }
    }

    /**
     * True when track is not in stageTracks[stage].
     */
    private static boolean isTrackOutsideStage(int stage, int track) {
        int i = stageTracks[stage].length;
        while (--i >= 0) {
            if (stageTracks[stage][i] == track) {
                return false;
            }
        }
        return true;
    }

    /**
     * In free play it returns the track's lockedTracks entry. In stage mode a track is open when
     * it is at position i of the current stage and stageProgress is at least i. Example: stage {1,
     * 2} with progress 0 opens track 1 only.
     */
    private static boolean isTrackLocked(int track) {
        if (playMode == 0) {
            return lockedTracks[track];
        }
        int i = stageTracks[levelIndex].length;
        while (--i >= 0) {
            if (track == stageTracks[levelIndex][i] && stageProgress[levelIndex] >= i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the car detail strings and icon before the race or when leaving the race menu.
     */
    private void clearCarDetail() {
        carStats = null;
        carClassText = null;
        carHandlingText = null;
        carSpeedText = null;
        carImage = null;
    }

    /**
     * Builds the three car lines and the colored icon for raceCar. Entry [7] adds a class
     * number only for 1 to 3, and [6] picks one of strings 489 to 491.
     */
    private void updateCarDetail() {
        carStats = Racer.loadTable(Racer.cars[raceCar][0]);
        carClassText = ResourceLoader.getString(380);
        switch (carStats[7]) {
            case 1:
            case 2:
            case 3:
                carClassText = new StringBuffer().append(carClassText).append(carStats[7]).toString();
                break;
            default:
                break;
        }
        carHandlingText = ResourceLoader.getString(381);
        switch (carStats[6]) {
            case 0:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceLoader.getString(489)).toString();
                break;
            case 1:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceLoader.getString(490)).toString();
                break;
            case 2:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceLoader.getString(491)).toString();
                break;
            default:
                break;
        }
        carSpeedText = ResourceLoader.getString(382);
        // Shows entry [0] divided by 1024. Example: 102400 shows 100.
        carSpeedText = new StringBuffer().append(carSpeedText).append(carStats[0] >> 10).toString();
        carSpeedText = new StringBuffer().append(carSpeedText).append(ResourceLoader.getString(379)).toString();
        try {
            ResourceLoader.release();
            ResourceLoader.setFlag(Racer.cars[raceCar][6], 1);
            ResourceLoader.release();
            // The icon is built in the car's current working color, then its source is released.
            carImage = Racer.loadImage(Racer.cars[raceCar][6], workingColors[raceCar]);
            ResourceLoader.clearCache(Racer.cars[raceCar][6], 3);
        } catch (Exception ignored) {
        }
    }

    /**
     * Exit confirmation: yes ends the app, while no or back returns to the title.
     */
    private void drawExitMenu(Graphics g) {
        exitMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = exitMenu.getSelectedIndex();
            exitMenu.handleKey(key);
            int after = exitMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || exitMenu.hasEnabledCommand(key))) {
                switch (exitMenu.getSelectedCommand()) {
                    case 0:
                        App.exit();
                        return;
                    case 1:
                        exitMenu = null;
                        InputHandler.play(8, false);
                        changeState(5);
                        return;
                    default:
                        break;
                }
            }
            if (key == 295 || key == 16423) {
                exitMenu = null;
                InputHandler.play(9, false);
                changeState(5);
                return;
            }
        }
    }

    /**
     * Help text page; only back is handled, returning to the help list.
     */
    private void drawHelpPage(Graphics g) {
        helpPageMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            helpPageMenu.handleKey(key);
            if (key == 295 || key == 16423) {
                helpPageMenu = null;
                InputHandler.play(9, false);
                changeState(7);
                return;
            }
        }
    }

    /**
     * Online menu. Track ranking sends a query and waits in state 31, options opens the ranking
     * options, list shows savedEntries, and code entry opens the name screen.
     */
    private void drawOnlineMenu(Graphics g) {
        InputHandler.play(13, true);
        onlineMenu.paint(g);
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = onlineMenu.getSelectedIndex();
            onlineMenu.handleKey(key);
            int after = onlineMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || onlineMenu.hasEnabledCommand(key))) {
                switch (onlineMenu.getSelectedCommand()) {
                    case 0:
                        if (authStore == null) {
                            authStore = new AuthStore(this);
                        }
                        // Queries the current track with any suffix. Example: raceTrack 2
                        // sends Track3/%.
                        authStore.queryScores(1, new StringBuffer().append("Track").append(raceTrack + 1)
                                .append("/%").toString(), "%", 1, 50);
                        prepareWaitScreen(false);
                        nextAction = 655360;
                        changeState(31);
                        return;
                    case 1:
                        buildRankingMenu();
                        changeState(34);
                        return;
                    case 2:
                        // Shows the entries kept from the title online flow, with no new query.
                        placeholderMenu = null;
                        if (activeEntries != null) {
                            activeEntries = null;
                        }
                        activeEntries = savedEntries;
                        openScoreList(472, 6);
                        System.gc();
                        pendingKeys.removeAllElements();
                        nextAction = 655362;
                        changeState(33);
                        return;
                    case 3:
                        resetNameInput();
                        changeState(36);
                        return;
                    default:
                        break;
                }
            }
            // Back returns to the title with online selected.
            if (key != 295 && key != 16423) {
                continue;
            }
            helpMenu = null;
            buildTitleMenu();
            titleMenu.selectCommand(3);
            pendingKeys.removeAllElements();
            InputHandler.play(9, false);
            changeState(5);
        }
    }

    /**
     * Online intro screen: accept stops sound, requests high scores and waits with nextAction
     * 327683; back returns to the title and drops authStore once it is idle.
     */
    private void drawOnlineIntro(Graphics g) {
        onlineIntroMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            onlineIntroMenu.handleKey(key);
            if (key != 388 && key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                onlineIntroMenu = null;
                buildTitleMenu();
                titleMenu.selectCommand(3);
                pendingKeys.removeAllElements();
                if (authStore != null) {
                    authStore.waitForIdle();
                    authStore = null;
                }
                changeState(5);
                return;
            }
            InputHandler.stopAll();
            if (authStore == null) {
                authStore = new AuthStore(this);
            }
            authStore.requestHighScores();
            onlineIntroMenu = null;
            prepareWaitScreen(false);
            confirmPending = false;
            nextAction = 327683;
            changeState(31);
            return;
        }
    }

    /**
     * Waiting screen for online requests. The right soft key cancels back to the screen encoded in
     * nextAction; an outcome from setRequestResult decides where to go on success or failure.
     */
    private void drawWaitScreen(Graphics g) {
        Menu.drawSidebar(g, true, true);
        // The label is centered using headerFont's width but drawn with bodyFont; both fonts come
        // from the same data, so the widths match.
        FontRenderer.bodyFont.drawString(ResourceLoader.getString(sendingScore ? 503 : 466).toUpperCase(), 60,
                3 + (394 - FontRenderer.headerFont
                        .stringWidth(ResourceLoader.getString(sendingScore ? 503 : 466).toUpperCase()) >> 1),
                g);
        drawSoftKeys(g, null, ResourceLoader.getString(484));
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            placeholderMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            switch (nextAction) {
                case 327683:
                    placeholderMenu = null;
                    buildTitleMenu();
                    titleMenu.selectCommand(3);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(5);
                    break;
                case 655360:
                    placeholderMenu = null;
                    buildOnlineMenu();
                    onlineMenu.selectCommand(0);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(10);
                    break;
                case 1572864:
                case 2031616:
                    placeholderMenu = null;
                    buildPostRaceMenu();
                    postMenu.selectCommand(0);
                    pendingKeys.removeAllElements();
                    changeState(24);
                    break;
                case 2228224:
                    placeholderMenu = null;
                    buildRankingMenu();
                    pendingKeys.removeAllElements();
                    changeState(34);
                    break;
                default:
                    break;
            }
            nextAction = -1;
        }
        if (requestResult != -1) {
            switch (requestResult) {
                case 1:
                    switch (nextAction) {
                        case 327683:
                            // The title flow needs two round trips: the first success sends a
                            // Track7/% query for 10 entries, and the second stores the entries and
                            // opens the info menu.
                            if (confirmPending) {
                                if (savedEntries == null) {
                                    savedEntries = authStore.getScores();
                                }
                                placeholderMenu = null;
                                confirmPending = false;
                                pendingKeys.removeAllElements();
                                buildOnlineMenu();
                                changeState(10);
                                break;
                            }
                            if (!authStore.isBusy()) {
                                authStore.queryScores(1, "Track7/%", "%", 1, 10);
                                confirmPending = true;
                                if (savedEntries != null) {
                                    savedEntries = null;
                                }
                            }
                            break;
                        case 655360:
                        case 2228224:
                            // Replaces any earlier list with the new entries before showing them.
                            if (activeEntries != null) {
                                activeEntries = null;
                                System.gc();
                            }
                            if (authStore != null) {
                                activeEntries = authStore.getScores();
                            }
                            placeholderMenu = null;
                            pendingKeys.removeAllElements();
                            // An empty result on the friends kind (2) shows a notice instead of an
                            // empty list.
                            if (nextAction == 2228224 && 2 == ((Integer) rankingKeys.elementAt(sortKeys >> 16)).intValue()
                                    && activeEntries.length == 0) {
                                noticeMenu = new Menu(ResourceLoader.getString(462), 4);
                                noticeMenu.addLine(ResourceLoader.getString(518));
                                noticeMenu.setLeftLabel(ResourceLoader.getString(483));
                                changeState(39);
                                break;
                            }
                            // From the info menu (high half 10) the list is titled 471 for the
                            // raced track; from the options it is titled 331 for the chosen track.
                            openScoreList((nextAction >> 16 & 0xFFFF) == 10 ? 471 : 331,
                                    (nextAction >> 16 & 0xFFFF) == 10 ? raceTrack : sortKeys >> 8 & 0xFF);
                            changeState(33);
                            break;
                        case 1572864:
                            placeholderMenu = null;
                            scoreSentMenu = new Menu(ResourceLoader.getString(514), 4);
                            scoreSentMenu.addLine(ResourceLoader.getString(515));
                            scoreSentMenu.setLeftLabel(ResourceLoader.getString(512));
                            pendingKeys.removeAllElements();
                            changeState(38);
                            break;
                        // The delayed submit: sends the total time under Track<n>/<car
                        // name><class>, then waits again with nextAction 1572864 for its outcome.
                        case 2031616:
                            authStore.submitScore(Config.totalTime,
                                    new StringBuffer().append("Track").append(raceTrack + 1).append("/")
                                            .append(ResourceLoader.getString(Racer.cars[raceCar][5]))
                                            .append(Racer.classifyDifficulty(raceCar)).toString(),
                                    "param");
                            nextAction = 1572864;
                            break;
                        default:
                            break;
                    }
                    break;
                // Any failure shows the same error message, after which drawErrorMenu returns to
                // the screen encoded in nextAction.
                case 2:
                case 3:
                    switch (nextAction) {
                        case 327683:
                        case 655360:
                        case 1572864:
                        case 2031616:
                        case 2228224:
                            placeholderMenu = null;
                            pendingKeys.removeAllElements();
                            errorMenu = new Menu(ResourceLoader.getString(465), 4);
                            errorMenu.addLine(ResourceLoader.getString(464));
                            errorMenu.setLeftLabel(ResourceLoader.getString(483));
                            errorMenu.selectCommand(1);
                            if (authStore != null) {
                                authStore.waitForIdle();
                                authStore = null;
                            }
                            changeState(32);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            requestResult = -1;
        }
    }

    /**
     * Error message screen: the left soft key returns to where nextAction points and drops
     * authStore once it is idle.
     */
    private void drawErrorMenu(Graphics g) {
        errorMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            errorMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            switch (nextAction) {
                case 327683:
                    errorMenu = null;
                    buildTitleMenu();
                    titleMenu.selectCommand(3);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(5);
                    break;
                case 655360:
                case 655361:
                    errorMenu = null;
                    buildOnlineMenu();
                    // The low half of nextAction is the command to select; 655361 would reselect
                    // command 1.
                    onlineMenu.selectCommand(nextAction & 0xFFFF);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(10);
                    break;
                case 1572864:
                case 2031616:
                    errorMenu = null;
                    buildPostRaceMenu();
                    postMenu.selectCommand(0);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(24);
                    break;
                case 2228224:
                    errorMenu = null;
                    buildOnlineMenu();
                    onlineMenu.selectCommand(1);
                    pendingKeys.removeAllElements();
                    if (authStore != null) {
                        authStore.waitForIdle();
                        authStore = null;
                    }
                    changeState(10);
                    break;
                default:
                    break;
            }
            nextAction = -1;
        }
    }

    /**
     * Ranking list with 9 visible rows: rank, name cut with ... to fit, and time. Up and down move
     * one row, and a drag outside the regions scrolls by its horizontal delta.
     */
    private void drawScoreList(Graphics g) {
        scoreListMenu.paint(g);
        scoreListMenu.drawTitleHeader(g);
        Menu.updateAnimation();
        int top = Menu.getItemY(0) + 3;
        // 1.5 lines rounded down to even. Example: ascent 13 gives 19, then 18.
        int rowHeight = FontRenderer.font.ascent * 3 / 2 & 0xFFFE;
        int tab;
        int boxHeight = (tab = Menu.getTabHeight()) + 1 + rowHeight * 9;
        Menu.drawTitleBar(g, ResourceLoader.getString(trackDefs[listTrack][4]), null, 6, top, 388, boxHeight);
        g.setClip(0, 0, 240, 400);
        int listTop = top + tab;
        int listHeight = boxHeight - (tab + 1);
        boolean hasScrollbar = false;
        // Example: 20 entries at 18 pixels allow 18*11 = 198 pixels of scroll.
        int maxScroll = activeEntries.length > 9 ? rowHeight * (activeEntries.length - 9) : 0;
        if (activeEntries.length > 9) {
            hasScrollbar = true;
            g.setColor(5570560);
            g.drawRect(240 - listTop - listHeight, 388, listHeight, 6);
            g.setColor(16777215);
            g.fillRect(240 - listTop + 1 - listHeight, 389, listHeight - 1, 4);
            g.setColor(5570560);
            // The thumb moves across listHeight-35 pixels in proportion to scrollOffset over
            // maxScroll.
            g.fillRect(240 - listTop - 1 - (listHeight - 32 - 3) * scrollOffset / maxScroll - 32, 390, 32, 2);
        }
        g.drawLine(240 - listTop, (FontRenderer.font.zeroWidth << 2) + 3 + 2, 240 - listTop - rowHeight * 9 - 1,
                (FontRenderer.font.zeroWidth << 2) + 3 + 2);
        g.drawLine(240 - listTop, 382 - FontRenderer.font.stringWidth(placeholderText),
                240 - listTop - rowHeight * 9 - 1, 382 - FontRenderer.font.stringWidth(placeholderText));
        int maxNameWidth = 400
                - (24 + FontRenderer.font.zeroWidth * 3 + FontRenderer.font.stringWidth(placeholderText));
        int ellipsisWidth = FontRenderer.font.stringWidth("...");
        // The first visible entry is the scroll divided by the row height; partial rows are not
        // drawn.
        int firstRow = scrollOffset / rowHeight;
        int rowX = listTop + (1 + (rowHeight - FontRenderer.font.ascent));
        for (int row = firstRow; row < firstRow + 9; row++) {
            if (activeEntries != null && row < activeEntries.length) {
                Descriptor entry = activeEntries[row];
                FontRenderer.font.drawString(new StringBuffer().append("").append(entry.rank).append(".").toString(),
                        240 - rowX - 2, 9, g);
                String name = activeEntries[row].name.trim();
                // Shortens one character at a time until the name plus ... fits maxNameWidth.
                if (FontRenderer.font.stringWidth(name) > maxNameWidth) {
                    int cut;
                    for (cut = name.length() - 1; FontRenderer.font.stringWidth(name.substring(0, cut)) > maxNameWidth
                            - ellipsisWidth; cut--) {
                    }
                    name = new StringBuffer().append(name.substring(0, cut)).append("...").toString();
                }
                FontRenderer.font.drawString(new StringBuffer().append("").append(name).toString(), 240 - rowX - 2,
                        (FontRenderer.font.zeroWidth << 2) + 6 + 2, g);
                String time = Config.formatTime(activeEntries[row].time).toString();
                FontRenderer.font.drawString(time, 240 - rowX - 2,
                        391 - FontRenderer.font.stringWidth(time) - (hasScrollbar ? 6 : 0), g);
            }
            if (row != firstRow + 9 - 1) {
                g.drawLine(240 - rowX - FontRenderer.font.ascent, 6, 240 - rowX - FontRenderer.font.ascent,
                        394 - (hasScrollbar ? 6 : 1));
            }
            rowX += rowHeight;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            scoreListMenu.handleKey(key);
            if (key == 295 || key == 16423) {
                switch (nextAction) {
                    case 655360:
                    case 655362:
                        scoreListMenu = null;
                        buildOnlineMenu();
                        // Back returns to the info menu, selecting command 0 for track ranking or
                        // 2 for the list.
                        onlineMenu.selectCommand(nextAction & 0xFF);
                        pendingKeys.removeAllElements();
                        changeState(10);
                        return;
                    case 2228224:
                        scoreListMenu = null;
                        buildRankingMenu();
                        pendingKeys.removeAllElements();
                        changeState(34);
                        return;
                    default:
                        nextAction = -1;
                        break;
                }
            }
            // Up scrolls one row (386 press or 1154 repeat), clamped at 0.
            if (key == 386 || key == 1154) {
                if (scrollOffset > 0) {
                    scrollOffset -= rowHeight;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            if (key == 387 || key == 1155) {
                if (scrollOffset < maxScroll) {
                    scrollOffset += rowHeight;
                }
                if (scrollOffset > maxScroll) {
                    scrollOffset = maxScroll;
                }
            }
            // 33023 is a drag outside every region (0xFF|0x8000). Horizontal drag scrolls the
            // list, and the delta is used up each time.
            if (key == 33023) {
                if (dragDeltaX < 0 && scrollOffset < maxScroll) {
                    scrollOffset -= dragDeltaX;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                } else if (dragDeltaX > 0 && scrollOffset > 0) {
                    scrollOffset -= dragDeltaX;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }
                dragDeltaX = 0;
            }
        }
    }

    /**
     * Ranking options: the left soft key packs the three choices into sortKeys and sends the
     * matching query; back returns to the info menu.
     */
    private void drawSortMenu(Graphics g) {
        sortMenu.paint(g);
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            sortMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                sortMenu = null;
                buildOnlineMenu();
                onlineMenu.selectCommand(1);
                pendingKeys.removeAllElements();
                changeState(10);
                return;
            }
            // Each choice replaces only its own byte. Example: filter 2, track 4, kind 1 give
            // 0x010402.
            sortKeys = sortKeys & ~0xFF | sortMenu.getOptionIndex(0);
            sortKeys = sortKeys & ~0xFF00 | sortMenu.getOptionIndex(1) << 8;
            sortKeys = sortKeys & ~0xFF0000 | sortMenu.getOptionIndex(2) << 16;
            if (authStore == null) {
                authStore = new AuthStore(this);
            }
            int rankingKey = ((Integer) rankingKeys.elementAt(sortKeys >> 16)).intValue();
            // Filter 0 matches everything; otherwise the label text plus %. Kind 0 asks for 50
            // scores, and kind 2 asks for friends' entries.
            String filter = (sortKeys & 0xFF) == 0 ? "%"
                    : new StringBuffer().append(ResourceLoader.getString(sortLabelIds[sortKeys & 0xFF])).append("%")
                            .toString();
            switch (rankingKey) {
                case 0:
                    authStore.queryScores(1, new StringBuffer().append("Track").append((sortKeys >> 8 & 0xFF) + 1)
                            .append("/").append(filter).toString(), "%", 0, 50);
                    break;
                case 2:
                    authStore.queryFriends(new StringBuffer().append("Track").append((sortKeys >> 8 & 0xFF) + 1)
                            .append("/").append(filter).toString(), "");
                    break;
                default:
                    break;
            }
            sortMenu = null;
            prepareWaitScreen(false);
            pendingKeys.removeAllElements();
            nextAction = 2228224;
            changeState(31);
            return;
        }
    }

    /**
     * Post-race name entry before sending a score: the typed name becomes the code and the score
     * is submitted; back returns to the post-race menu.
     */
    private void drawNameInput(Graphics g) {
        nameInputMenu.paint(g);
        updateNameCursor();
        int y = Menu.getItemY(0) + 3;
        Vector lines = new Vector();
        Menu.wrapText(ResourceLoader.getString(477).toUpperCase(), lines, 388, FontRenderer.headerFont);
        int i = -1;
        while (++i < lines.size()) {
            FontRenderer.bodyFont.drawString((String) lines.elementAt(i), 240 - y,
                    400 - FontRenderer.bodyFont.stringWidth((String) lines.elementAt(i)) >> 1, g);
            y += FontRenderer.bodyFont.ascent + 6;
        }
        int boxHeight = (FontRenderer.font.ascent << 1) + 30 + FontRenderer.font.ascent
                + ResourceLoader.getImage(534).getHeight();
        Menu.fillTiled(g, 240 - y - boxHeight, 6, boxHeight, 388, true);
        g.setColor(5570560);
        g.setClip(0, 0, 240, 400);
        g.drawRect(240 - y - boxHeight, 6, boxHeight, 388);
        g.drawRect(240 - y + 1 - boxHeight, 7, boxHeight - 2, 386);
        drawKeypadButtons(g, 6, y + boxHeight - ResourceLoader.getImage(534).getHeight() - 6);
        int cellHeight = FontRenderer.font.ascent + 3;
        // Centers ten cells of cellHeight+3 in 394 pixels; + binds tighter than >>. Example:
        // cellHeight 15 gives (397-177)>>1 = 110.
        int cellStart = 3 + (394 - (cellHeight * 10 + 27)) >> 1;
        y += 6;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            // Accepts only when the name has more than three non-blank characters; 293 (FIRE via
            // keyMap) also accepts here.
            if (key != 294 && key != 16422 && key != 293 || new String(nameChars).trim().length() <= 3) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                nameInputMenu = null;
                buildPostRaceMenu();
                postMenu.selectCommand(0);
                pendingKeys.removeAllElements();
                changeState(24);
                return;
            }
            authStore.setNickname(new String(nameChars));
            int result = authStore.submitScore(Config.totalTime,
                    new StringBuffer().append("Track").append(raceTrack + 1).append("/")
                            .append(ResourceLoader.getString(Racer.cars[raceCar][5]))
                            .append(Racer.classifyDifficulty(raceCar)).toString(),
                    "param");
            nameInputMenu = null;
            prepareWaitScreen(true);
            pendingKeys.removeAllElements();
            changeState(31);
            // A zero result from submitScore waits for its outcome (1572864); anything else waits
            // with 2031616, and drawWaitScreen resends on the next success.
            if (result == 0) {
                nextAction = 1572864;
                return;
            }
            nextAction = 2031616;
            return;
        }
        // The accept label appears only once the name is long enough.
        if (new String(nameChars).trim().length() > 3) {
            nameInputMenu.setLeftLabel(ResourceLoader.getString(486));
        } else {
            nameInputMenu.setLeftLabel("");
        }
        String prompt = ResourceLoader.getString(479).toUpperCase();
        FontRenderer.headerFont.drawString(prompt, 240 - y, 400 - FontRenderer.headerFont.stringWidth(prompt) >> 1, g);
        drawNameChars(g, y + (FontRenderer.headerFont.ascent + 6), cellStart, cellHeight, 3);
    }

    /**
     * Shows the registered code and PIN; any accept returns to the info menu on code entry and
     * drops authStore once it is idle.
     */
    private void drawCodeInfo(Graphics g) {
        codeInfoMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            codeInfoMenu.handleKey(key);
            if (key != 293 && key != 294 && key != 16422) {
                continue;
            }
            codeInfoMenu = null;
            buildOnlineMenu();
            onlineMenu.selectCommand(3);
            pendingKeys.removeAllElements();
            if (authStore != null) {
                authStore.waitForIdle();
                authStore = null;
            }
            changeState(10);
            return;
        }
    }

    /**
     * Draws four touch buttons, each 97 pixels wide, at layout x 6, 103, 200 and 297, with ids 128
     * (left), 130 (up), 131 (down) and 129 (right). The pressed one uses its highlighted image.
     */
    private static void drawKeypadButtons(Graphics g, int x, int y) {
        Image keyImage = ResourceLoader.getImage(534);
        // The regions are added once per screen; the name screens reset keypadRegionsAdded when
        // they open.
        if (!keypadRegionsAdded) {
            addTouchRegion(240 - y - 3 - keyImage.getHeight() / 2, 6, keyImage.getHeight() + 6, 97, 128);
            addTouchRegion(240 - y - 3 - keyImage.getHeight() / 2, 103, keyImage.getHeight() + 6, 97, 130);
            addTouchRegion(240 - y - 3 - keyImage.getHeight() / 2, 200, keyImage.getHeight() + 6, 97, 131);
            addTouchRegion(240 - y - 3 - keyImage.getHeight() / 2, 297, keyImage.getHeight() + 6, 97, 129);
            keypadRegionsAdded = true;
        }
        int centerY = y + keyImage.getHeight() / 2;
        Image first = nameDirection == 0 ? ResourceLoader.getImage(535) : keyImage;
        g.drawRegion(first, 0, 0, first.getWidth(), first.getHeight(), 5, 240 - centerY - first.getHeight() / 2, 54, 0);
        Image second = nameDirection == 1 ? ResourceLoader.getImage(537) : ResourceLoader.getImage(536);
        g.drawRegion(second, 0, 0, second.getWidth(), second.getHeight(), 5, 240 - centerY - second.getHeight() / 2,
                151, 0);
        Image third = nameDirection == 2 ? ResourceLoader.getImage(539) : ResourceLoader.getImage(538);
        g.drawRegion(third, 0, 0, third.getWidth(), third.getHeight(), 5, 240 - centerY - third.getHeight() / 2, 248, 0);
        Image fourth = nameDirection == 3 ? ResourceLoader.getImage(541) : ResourceLoader.getImage(540);
        g.drawRegion(fourth, 0, 0, fourth.getWidth(), fourth.getHeight(), 5, 240 - centerY - fourth.getHeight() / 2,
                345, 0);
    }

    /**
     * Code registration from the online menu: accept stores the code and shows it with the PIN;
     * back returns to the info menu.
     */
    private void drawNameEntry(Graphics g) {
        nameEntryMenu.paint(g);
        nameEntryMenu.drawTitleHeader(g);
        if (authStore == null) {
            authStore = new AuthStore(this);
        }
        updateNameCursor();
        int cellHeight = FontRenderer.font.ascent + 3;
        int cellStart = 3 + (394 - (cellHeight * 10 + 27)) >> 1;
        int top = Menu.getItemY(0) + 3;
        int boxHeight = ResourceLoader.getImage(33).getHeight() + (FontRenderer.font.ascent << 2) + 12
                + ResourceLoader.getImage(534).getHeight();
        int boxTop = top + (215 - top - boxHeight) / 2;
        Menu.drawTitleBar(g, ResourceLoader.getString(478), null, 6, boxTop, 388, boxHeight);
        g.setClip(0, 0, 240, 400);
        drawKeypadButtons(g, 6, boxTop + boxHeight - ResourceLoader.getImage(534).getHeight() - 6);
        int charsX = boxTop + (ResourceLoader.getImage(33).getHeight() + 6) - 3;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            nameEntryMenu.handleKey(key);
            // Same four-character minimum as drawNameInput.
            if (key != 293 && key != 294 && key != 16422 || new String(nameChars).trim().length() <= 3) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                nameEntryMenu = null;
                buildOnlineMenu();
                onlineMenu.selectCommand(3);
                if (authStore != null) {
                    authStore.waitForIdle();
                    authStore = null;
                }
                changeState(10);
                return;
            }
            authStore.setNickname(new String(nameChars));
            nameEntryMenu = null;
            codeInfoMenu = new Menu(ResourceLoader.getString(470), 1);
            codeInfoMenu.addLine(ResourceLoader.getString(473));
            codeInfoMenu.addLine("");
            codeInfoMenu.addLine(new StringBuffer().append(ResourceLoader.getString(478)).append(":").toString());
            codeInfoMenu.addLine(authStore.getNickname());
            codeInfoMenu.addLine("");
            codeInfoMenu.addLine(ResourceLoader.getString(474));
            codeInfoMenu.addLine(authStore.getName());
            codeInfoMenu.setLeftLabel(ResourceLoader.getString(483));
            changeState(37);
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            nameEntryMenu.setLeftLabel(ResourceLoader.getString(483));
        } else {
            nameEntryMenu.setLeftLabel("");
        }
        drawNameChars(g, charsX, cellStart, cellHeight, 3);
    }

    /**
     * Draws each character centered in its cell. The cursor cell gets a blinking bar; the others
     * get a line, colored 16711680 for the first four cells (the minimum length) and 5570560 for
     * the rest.
     */
    private void drawNameChars(Graphics g, int x, int top, int cellHeight, int unused) {
        int lineX = x + (FontRenderer.font.ascent << 1) + 3;
        int i = -1;
        while (++i < nameChars.length) {
            int cellY = top + i * (cellHeight + 3);
            String letter = new StringBuffer().append("").append(nameChars[i]).toString();
            FontRenderer.font.drawString(letter, 240 - x - (FontRenderer.font.ascent << 1) + 3,
                    cellY + (cellHeight - FontRenderer.font.stringWidth(letter) >> 1), g);
            if (i == nameCursor) {
                if (cursorBlink) {
                    g.setColor(5570560);
                    g.fillRect(240 - lineX - 1, cellY, 3, cellHeight);
                }
                continue;
            }
            g.setColor(i > 3 ? 5570560 : 16711680);
            g.drawLine(240 - lineX, cellY, 240 - lineX, cellY + cellHeight);
        }
        String hint = ResourceLoader.getString(516);
        FontRenderer.font.drawString(hint, 240 - lineX - 6, 400 - FontRenderer.font.stringWidth(hint) >> 1, g);
    }

    /**
     * Toggles the cursor every 500 ms.
     */
    private void updateNameCursor() {
        long now = System.currentTimeMillis();
        if (now - inputTimestamp > 500) {
            cursorBlink = !cursorBlink;
            inputTimestamp = System.currentTimeMillis();
        }
        // A multi-tap letter is committed after two seconds without a key press.
        if (letterIndex != -1 && now - nameInputTime > 2000 && !cursorMoved) {
            letterIndex = -1;
            if (nameCursor < nameChars.length - 1) {
                ++nameCursor;
            }
            cursorMoved = true;
        }
    }

    /**
     * Applies one event to nameChars: digit multi-tap, delete, letter scrolling with up and down,
     * right to confirm a scrolled letter, and pointer press or release to light or clear a button.
     */
    private void handleNameKey(int key) {
        // Digit events are 272 to 281, the '0' to '9' ids 16 to 25 with the press bit, so
        // subtracting 272 gives the digit.
        int digit = key - 256 - 16;
        if (key >= 272 && key <= 281) {
            nameInputTime = System.currentTimeMillis();
            // A different digit first moves the cursor on, clamped at cell 9, and restarts the
            // letter; the same digit pressed again cycles in place.
            if (lastKey != -1 || cursorMoved) {
                if (key == lastKey && !cursorMoved) {
                } else {
                    if (!cursorMoved) {
                        ++nameCursor;
                        if (nameCursor > nameChars.length - 1) {
                            nameCursor = nameChars.length - 1;
                        } else {
                            cursorMoved = false;
                        }
                    } else {
                        cursorMoved = false;
                    }
                    letterIndex = -1;
                    alphabetIndex = -1;
                }
            }
            // Example: 2, 2, 3 types A, then B in the same cell, then D in the next cell.
            letterIndex = ++letterIndex % keypadLetters[digit].length();
            nameChars[nameCursor] = keypadLetters[digit].charAt(letterIndex);
            lastKey = key;
        }
        // Delete: on a blank cell, move back and blank it. On the last filled cell, blank it in
        // place. In the middle of text, nothing changes.
        if (key == 296 || key == 289 || key == 16512) {
            if (nameCursor <= nameChars.length - 1 && nameChars[nameCursor] == ' ') {
                if (nameCursor > 0) {
                    --nameCursor;
                }
                nameChars[nameCursor] = ' ';
                letterIndex = -1;
                alphabetIndex = -1;
            } else if (nameCursor < nameChars.length - 1 && nameChars[nameCursor + 1] == ' ') {
                nameChars[nameCursor] = ' ';
                letterIndex = -1;
                alphabetIndex = -1;
            } else if (nameCursor == nameChars.length - 1) {
                nameChars[nameCursor] = ' ';
                letterIndex = -1;
                alphabetIndex = -1;
            }
            cursorMoved = true;
        }
        // Right after scrolling to a letter keeps it and moves to the next cell.
        if (key == 16513 && alphabetIndex >= 0 && !cursorMoved) {
            letterIndex = -1;
            alphabetIndex = -1;
            if (nameCursor < nameChars.length - 1) {
                ++nameCursor;
            }
            cursorMoved = true;
        }
        // The first up or down press starts at A; after that, up goes back and down goes forward,
        // wrapping. Example: up from A gives -.
        if (key == 16514 || key == 16515) {
            letterIndex = -1;
            if (alphabetIndex < 0) {
                alphabetIndex = 0;
            } else if (key == 16514) {
                alphabetIndex = (--alphabetIndex + nameAlphabet.length()) % nameAlphabet.length();
            } else {
                alphabetIndex = ++alphabetIndex % nameAlphabet.length();
            }
            nameChars[nameCursor] = nameAlphabet.charAt(alphabetIndex);
            lastKey = key;
            cursorMoved = false;
        }
        // Pointer press or drag on a button lights it; any release clears the light.
        if ((key & 0x2000) > 0 || (key & 0x8000) > 0) {
            switch (key & 0xFF) {
                case 128:
                    nameDirection = 0;
                    break;
                case 129:
                    nameDirection = 3;
                    break;
                case 130:
                    nameDirection = 1;
                    break;
                case 131:
                    nameDirection = 2;
                    break;
                default:
                    nameDirection = -1;
                    break;
            }
        }
        if ((key & 0x4000) > 0) {
            nameDirection = -1;
        }
    }

    /**
     * Shown after a successful submit; accept returns to the post-race menu with sending disabled
     * and retry selected.
     */
    private void drawScoreSent(Graphics g) {
        scoreSentMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            scoreSentMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            scoreSentMenu = null;
            pendingKeys.removeAllElements();
            buildPostRaceMenu();
            postMenu.setCommandEnabled(0, false);
            postMenu.selectCommand(1);
            changeState(24);
            return;
        }
    }

    /**
     * Notice for an empty friends list; accept returns to the info menu on ranking options.
     */
    private void drawNoticeMenu(Graphics g) {
        noticeMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            noticeMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                continue;
            }
            noticeMenu = null;
            pendingKeys.removeAllElements();
            buildOnlineMenu();
            onlineMenu.selectCommand(1);
            changeState(10);
        }
    }

    /**
     * Slot list: picking one saves it, resets the loading screen and starts the slot-reload job in
     * state 27; back exists only when opened from settings.
     */
    private void drawLanguageMenu(Graphics g) {
        selectMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = selectMenu.getSelectedIndex();
            selectMenu.handleKey(key);
            int after = selectMenu.getSelectedIndex();
            // Same activation test as the title menu, written negated.
            if (key != 388 && key != 294 && (before != after || key != 16422 && !selectMenu.hasEnabledCommand(key))) {
                if (menuTarget == 20 && (key == 295 || key == 16423)) {
                    selectMenu = null;
                    pendingKeys.removeAllElements();
                    buildSettingsMenu(5);
                    changeState(menuTarget);
                }
                continue;
            }
            selectedSlot = selectMenu.getSelectedCommand();
            prepareLoading(true, true);
            loadTarget = 10;
            changeState(27);
            new Thread(this).start();
        }
    }

    /**
     * Startup sound question: the right soft key turns sound off, the left turns it on. The choice
     * is saved, then the skippable black splash (image 21) leads to the title menu.
     */
    private void drawSoundPrompt(Graphics g) {
        yesNoMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            yesNoMenu.handleKey(key);
            if (key != 295 && key != 294 && key != 16422 && key != 16423) {
                continue;
            }
            if (key != 295 && key != 16423) {
                InputHandler.enableSound();
            } else {
                InputHandler.disableSound();
            }
            saveState();
            yesNoMenu = null;
            setTransition(21, 0, true);
            changeState(42);
        }
    }

    /**
     * Splash sequence. Steps 0 and 2 fill transitionColor behind the image for a second each; step
     * 1 holds the image for 2 s, or until a press when skippable; step 3 hands over to state 43.
     */
    private void drawTransition(Graphics g) {
        switch (transitionStep) {
            case -1:
                inputTimestamp = System.currentTimeMillis();
                ++transitionStep;
                return;
            case 0:
            case 2:
                if (System.currentTimeMillis() - inputTimestamp < 1000) {
                    g.setClip(0, 0, 240, 400);
                    g.setColor(transitionColor);
                    g.fillRect(0, 0, 240, 400);
                    if (transitionImage != null) {
                        g.drawRegion(transitionImage, 0, 0, transitionImage.getWidth(), transitionImage.getHeight(), 5,
                                240 - transitionImage.getHeight() >> 1, 400 - transitionImage.getWidth() >> 1, 0);
                    }
                    return;
                }
                // Queued keys are dropped between steps, so presses from before cannot skip the
                // next one.
                pendingKeys.removeAllElements();
                ++transitionStep;
                inputTimestamp = System.currentTimeMillis();
                return;
            case 1:
                if (!skippable && System.currentTimeMillis() - inputTimestamp >= 2000) {
                    ++transitionStep;
                    inputTimestamp = System.currentTimeMillis();
                    return;
                }
                if (transitionImage != null) {
                    g.drawRegion(transitionImage, 0, 0, transitionImage.getWidth(), transitionImage.getHeight(), 5,
                            240 - transitionImage.getHeight() >> 1, 400 - transitionImage.getWidth() >> 1, 0);
                    // The skip prompt shows for the first 500 ms of each 1000 ms cycle; only a key
                    // press (0x100) or pointer press (0x2000) skips.
                    if (skippable) {
                        if (System.currentTimeMillis() - inputTimestamp < 500) {
                            FontRenderer.headerFont.drawString(ResourceLoader.getString(504), 20,
                                    400 - FontRenderer.headerFont.stringWidth(ResourceLoader.getString(504)) >> 1, g);
                        } else if (System.currentTimeMillis() - inputTimestamp > 1000) {
                            inputTimestamp = System.currentTimeMillis();
                        }
                        while (pendingKeys.size() > 0) {
                            int key = ((Integer) pendingKeys.firstElement()).intValue();
                            pendingKeys.removeElementAt(0);
                            if ((key & 0x100) <= 0 && (key & 0x2000) <= 0) {
                                continue;
                            }
                            ++transitionStep;
                            inputTimestamp = System.currentTimeMillis();
                        }
                    }
                }
                break;
            case 3:
                changeState(43);
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a splash; the image is fetched now and the timer starts at the first drawTransition
     * call.
     */
    private void setTransition(int imageId, int color, boolean canSkip) {
        transitionImageId = imageId;
        transitionColor = color;
        skippable = canSkip;
        inputTimestamp = -1;
        transitionStep = -1;
        transitionImage = ResourceLoader.getImage(imageId);
    }

    /**
     * Trial link screen: accept (293, 294, 16422 or the digit 5 press 277) opens trialUrl unless
     * the trial is static; back returns to the title on the trial item.
     */
    private void drawQuitConfirm(Graphics g) {
        quitMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            quitMenu.handleKey(key);
            if ((key == 293 || key == 294 || key == 16422 || key == 277) && !staticTrial) {
                pendingKeys.removeAllElements();
                openUrl(trialUrl);
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            quitMenu = null;
            buildTitleMenu();
            titleMenu.selectCommand(7);
            pendingKeys.removeAllElements();
            changeState(5);
            return;
        }
    }

    /**
     * Records menu: command 0 lists best times per track, and command 1 lists every achievement
     * with its earned image or image 292.
     */
    private void drawRecordsMenu(Graphics g) {
        recordsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = recordsMenu.getSelectedIndex();
            recordsMenu.handleKey(key);
            int after = recordsMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || recordsMenu.hasEnabledCommand(key))) {
                switch (recordsMenu.getSelectedCommand()) {
                    case 0: {
                        bestTimesMenu = new Menu(ResourceLoader.getString(331), 2);
                        bestTimesMenu.setRightLabel(ResourceLoader.getString(484));
                        for (int i = 0; i < trackScores.length; i++) {
                            int[] record = trackScores[i];
                            bestTimesMenu.addDivider();
                            bestTimesMenu.addSpacer(6);
                            bestTimesMenu.addTextElement(ResourceLoader.getString(trackDefs[i][4]), 0, FontRenderer.font);
                            bestTimesMenu.addSpacer(FontRenderer.font.ascent + 3);
                            // A negative time means no record: string 329 and placeholderText
                            // instead of a car and time.
                            if (record[0] < 0) {
                                bestTimesMenu.addTextElement(ResourceLoader.getString(329), 0, FontRenderer.font);
                                bestTimesMenu.addSpacer(FontRenderer.font.ascent + 3);
                                bestTimesMenu.addTextElement(placeholderText, 246, FontRenderer.font);
                            } else {
                                // For a record, the car's name and class are shown, with the class
                                // worked out as in updateCarDetail.
                                int[] carInfo = Racer.loadTable(Racer.cars[record[1]][0]);
                                String className = ResourceLoader.getString(380);
                                switch (carInfo[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        className = new StringBuffer().append(className).append(carInfo[7]).toString();
                                        break;
                                    default:
                                        break;
                                }
                                bestTimesMenu.addTextElement(new StringBuffer()
                                        .append(ResourceLoader.getString(Racer.cars[record[1]][5])).append(" ")
                                        .append(className).toString(), 0, FontRenderer.font);
                                bestTimesMenu.addSpacer(FontRenderer.font.ascent + 3);
                                bestTimesMenu.addTextElement(Config.formatTime(record[0]).toString(), 246,
                                        FontRenderer.font);
                            }
                            bestTimesMenu.addSpacer(FontRenderer.font.ascent + 6);
                        }
                        InputHandler.play(8, false);
                        changeState(17);
                        return;
                    }
                    case 1: {
                        rewardMenu = new Menu(ResourceLoader.getString(493), 2);
                        rewardMenu.setRightLabel(ResourceLoader.getString(484));
                        try {
                            ResourceLoader.release();
                            ResourceLoader.setFlagRange(196897, 2);
                            ResourceLoader.release();
                        } catch (Exception ignored) {
                        }
                        // Tiers are judged against playerStats with the same thresholds as the
                        // rewards queued after a race.
                        addRewardRow(playerStats[0] >= 1 ? ResourceLoader.getImage(290) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(444));
                        addRewardRow(playerStats[0] >= 3 ? ResourceLoader.getImage(291) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(445));
                        addRewardRow(playerStats[0] >= 6 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(446));
                        addRewardRow(playerStats[1] >= 1 ? ResourceLoader.getImage(290) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(447));
                        addRewardRow(playerStats[1] >= 5 ? ResourceLoader.getImage(291) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(448));
                        addRewardRow(playerStats[1] >= 10 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(449));
                        addRewardRow(playerStats[2] / 60300 >= 500 ? ResourceLoader.getImage(290) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(450));
                        addRewardRow(playerStats[2] / 60300 >= 1000 ? ResourceLoader.getImage(291) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(451));
                        addRewardRow(playerStats[2] / 60300 >= 3000 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(452));
                        addRewardRow(playerStats[3] >= 301500 ? ResourceLoader.getImage(290) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(453));
                        addRewardRow(playerStats[3] >= 1507500 ? ResourceLoader.getImage(291) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(454));
                        addRewardRow(playerStats[3] >= 3015000 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(455));
                        addRewardRow(playerStats[4] >= 50 ? ResourceLoader.getImage(290) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(456));
                        addRewardRow(playerStats[4] >= 100 ? ResourceLoader.getImage(291) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(457));
                        addRewardRow(playerStats[4] >= 300 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(458));
                        addRewardRow(playerStats[5] >= 15 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(459));
                        addRewardRow(playerStats[6] >= 7 ? ResourceLoader.getImage(289) : ResourceLoader.getImage(292),
                                ResourceLoader.getString(460));
                        textLines.removeAllElements();
                        InputHandler.play(8, false);
                        changeState(18);
                        return;
                    }
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            helpMenu = null;
            buildTitleMenu();
            titleMenu.selectCommand(2);
            pendingKeys.removeAllElements();
            InputHandler.play(9, false);
            changeState(5);
            return;
        }
    }

    /**
     * Best times list; back returns to the records menu on command 0.
     */
    private void drawBestTimes(Graphics g) {
        bestTimesMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            bestTimesMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            bestTimesMenu = null;
            recordsMenu.selectCommand(0);
            pendingKeys.removeAllElements();
            InputHandler.play(9, false);
            changeState(16);
            return;
        }
    }

    /**
     * Achievement list; back releases its images and returns to the records menu on command 1.
     */
    private void drawRewardMenu(Graphics g) {
        rewardMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            rewardMenu.handleKey(key);
            if (key != 295 && key != 16423) {
                continue;
            }
            try {
                ResourceLoader.markRange(196897, 3);
                ResourceLoader.release();
            } catch (Exception ignored) {
            }
            rewardMenu = null;
            recordsMenu.selectCommand(1);
            pendingKeys.removeAllElements();
            InputHandler.play(8, false);
            changeState(16);
            return;
        }
    }

    /**
     * Help list: each command maps to a title and text pair shown in state 8; back returns to the
     * title on help.
     */
    private void drawHelpList(Graphics g) {
        helpMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = helpMenu.getSelectedIndex();
            helpMenu.handleKey(key);
            int after = helpMenu.getSelectedIndex();
            if (key != 388 && key != 294 && (before != after || key != 16422 && !helpMenu.hasEnabledCommand(key))) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                helpMenu = null;
                buildTitleMenu();
                titleMenu.selectCommand(5);
                pendingKeys.removeAllElements();
                InputHandler.play(9, false);
                changeState(5);
                return;
            }
            int titleId = -1;
            int textId = -1;
            switch (helpMenu.getSelectedCommand()) {
                case 0:
                    titleId = 416;
                    textId = 424;
                    break;
                case 1:
                    titleId = 417;
                    textId = 425;
                    break;
                case 2:
                    titleId = 418;
                    textId = 426;
                    break;
                case 3:
                    titleId = 419;
                    textId = 427;
                    break;
                case 4:
                    titleId = 420;
                    textId = 428;
                    break;
                case 5:
                    titleId = 340;
                    textId = 429;
                    break;
                case 6:
                    titleId = 421;
                    textId = 430;
                    break;
                default:
                    break;
            }
            try {
                helpPageMenu = new Menu(ResourceLoader.getString(titleId), 1);
                helpPageMenu.setRightLabel(ResourceLoader.getString(484));
                ResourceLoader.release();
                // The last help page is prefixed with v and the MIDlet-Version property when that
                // property is present.
                if (helpMenu.getSelectedCommand() == 6) {
                    String version = App.instance.getAppProperty("MIDlet-Version");
                    String prefix;
                    if (version == null) {
                        prefix = "";
                    } else {
                        prefix = new StringBuffer().append("v").append(version).append("||").toString();
                    }
                    helpPageMenu.addLine(new StringBuffer().append(prefix).append(ResourceLoader.getString(textId)).toString());
                } else {
                    helpPageMenu.addLine(ResourceLoader.getString(textId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            InputHandler.play(8, false);
            changeState(8);
            return;
        }
    }

    /**
     * Settings: 0 slot list, 1 sound toggle, 2 vibration toggle, 3 reset confirmation. Both
     * toggles update their label and save at once.
     */
    private void drawSettingsMenu(Graphics g) {
        settingsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = settingsMenu.getSelectedIndex();
            settingsMenu.handleKey(key);
            int after = settingsMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || settingsMenu.hasEnabledCommand(key))) {
                switch (settingsMenu.getSelectedCommand()) {
                    case 0:
                        settingsMenu = null;
                        buildLanguageMenu(20);
                        changeState(40);
                        return;
                    case 1:
                        InputHandler.toggleSound();
                        settingsMenu.setCommandLabel(1, new StringBuffer().append(ResourceLoader.getString(388)).append(": ")
                                .append(ResourceLoader.getString(InputHandler.getSoundIcon())).toString());
                        InputHandler.play(13, true);
                        InputHandler.play(8, false);
                        saveState();
                        break;
                    case 2:
                        InputHandler.toggleVibration();
                        settingsMenu.setCommandLabel(2, new StringBuffer().append(ResourceLoader.getString(389)).append(" ")
                                .append(ResourceLoader.getString(InputHandler.getVibrateIconId())).toString());
                        saveState();
                        break;
                    case 3:
                        resetConfirmMenu = new Menu(ResourceLoader.getString(406), 4);
                        resetConfirmMenu.addLine(ResourceLoader.getString(407));
                        resetConfirmMenu.setLeftLabel(ResourceLoader.getString(483));
                        resetConfirmMenu.setRightLabel(ResourceLoader.getString(484));
                        resetConfirmMenu.selectCommand(1);
                        changeState(21);
                        return;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            // Back from the title's settings rebuilds the title menu on settings. Back into the
            // race menu stops sound 13 and uses changeStateAndReset.
            settingsMenu = null;
            if (menuReturn == 5) {
                buildTitleMenu();
                titleMenu.selectCommand(4);
            } else if (menuReturn == 4) {
                InputHandler.stopSound(13);
            }
            InputHandler.play(9, false);
            if (menuReturn == 4) {
                changeStateAndReset(menuReturn);
                return;
            }
            changeState(menuReturn);
            return;
        }
    }

    /**
     * Reset confirmation: accept clears progress and online data and saves; both answers return to
     * settings.
     */
    private void drawResetConfirm(Graphics g) {
        resetConfirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            resetConfirmMenu.handleKey(key);
            if (key != 294 && key != 16422) {
                if (key != 295 && key != 16423) {
                    continue;
                }
                resetConfirmMenu = null;
                changeState(20);
                return;
            }
            resetProgress();
            if (authStore == null) {
                authStore = new AuthStore(this);
            }
            authStore.saveRecord(true);
            saveState();
            resetConfirmMenu = null;
            changeState(20);
            return;
        }
    }

    /**
     * Result screen revealed on a timer: header, sector rows, a growing divider, the total row
     * and, for a new record, a blinking label.
     */
    private void drawResult(Graphics g) {
        resultMenu.paint(g);
        int top = Menu.getItemY(0) + 3;
        int boxHeight = Menu.getTabHeight() + 6 + (FontRenderer.font.ascent + 3) * 7;
        if (newRecord) {
            boxHeight += FontRenderer.font.ascent + 6;
        }
        int boxTop;
        int boxBottom = (boxTop = top + (215 - top - boxHeight) / 2) + boxHeight;
        Menu.drawTitleBar(g, ResourceLoader.getString(trackDefs[raceTrack][4]), null, 3, boxTop, 394,
                boxBottom - boxTop);
        int lineY = boxTop + (Menu.getTabHeight() + 6);
        FontRenderer.font.drawStringAligned(resultHeader, 240 - lineY, 200, g, 17);
        lineY += FontRenderer.font.ascent + 3 << 1;
        long elapsed = System.currentTimeMillis() - resultStartTime;
        // Phase -1 waits one second, then each phase waits its resultDelays entry. The whole
        // reveal takes about 4.4 s before accept is allowed.
        if (resultPhase == -1) {
            if (elapsed > 1000L) {
                resultStartTime = System.currentTimeMillis();
                resultPhase++;
            }
        } else {
            if ((int) elapsed > resultDelays[resultPhase]) {
                resultStartTime = System.currentTimeMillis();
                elapsed = 0L;
                // After phase 10 the phase stops moving and each period just flips the blink.
                if (resultPhase < 10) {
                    resultPhase++;
                } else {
                    blinkOn = !blinkOn;
                }
            }
            int step = 0;
            int row = 0;
            // Rows appear every second phase: phase 0 or 1 shows row 0, 2 or 3 rows 0 and 1, and 4
            // onwards all three.
            while (step <= (resultPhase < 5 ? resultPhase : 5)) {
                FontRenderer.font.drawStringAligned(resultTable[row][0], 240 - lineY, 25, g, 20);
                FontRenderer.font.drawStringAligned(resultTable[row][1], 240 - lineY, 133, g, 20);
                FontRenderer.font.drawStringAligned(resultTable[row][2], 240 - lineY, 266, g, 20);
                lineY += FontRenderer.font.ascent + 3;
                step += 2;
                row++;
            }
            if (resultPhase >= 6) {
                // During phase 6 the clip widens with elapsed over 250 ms, so the divider grows
                // across; later phases show it whole.
                g.setClip(240 - lineY, 9, 2, 382 * (resultPhase > 6 ? resultDelays[6] : (int) elapsed) / resultDelays[6]);
                g.setColor(5570560);
                g.fillRect(240 - lineY, 9, 2, 382);
            }
            g.setClip(0, 0, 240, 400);
            if (resultPhase >= 8) {
                lineY += FontRenderer.font.ascent + 2;
                FontRenderer.font.drawStringAligned(resultTable[3][0], 240 - lineY, 25, g, 20);
                FontRenderer.font.drawStringAligned(resultTable[3][1], 240 - lineY, 133, g, 20);
                FontRenderer.font.drawStringAligned(resultTable[3][2], 240 - lineY, 266, g, 20);
            }
            if (resultPhase > 9 && newRecord && blinkOn) {
                int recordY = lineY + (FontRenderer.font.ascent + 6);
                int recordWidth = FontRenderer.bodyFont.stringWidth(ResourceLoader.getString(494));
                FontRenderer.bodyFont.drawStringAligned(ResourceLoader.getString(494), 240 - recordY,
                        400 - recordWidth >> 1, g, 20);
            }
            // Phase 10 lasts one frame: it shows the accept label, drops queued keys so the skip
            // press cannot also accept, and moves to 11.
            if (resultPhase == 10) {
                resultMenu.setLeftLabel(ResourceLoader.getString(483));
                pendingKeys.removeAllElements();
                resultPhase++;
            }
        }
        Menu.updateAnimation();
        if (Config.finishPlace == 1) {
            Menu.drawParticles(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // A press before the reveal ends only jumps to phase 10; after that, accept leaves, to
            // the trial screen when there is a trial URL, otherwise to the post-race menu.
            if ((key & 0x100) != 256 && (key & 0x2000) != 8192 || resultPhase >= 10) {
                if (key != 294 && key != 16422 && key != 388) {
                    continue;
                }
                Menu.clearParticles();
                resultMenu = null;
                carStats = null;
                resultHeader = null;
                resultTable = null;
                Menu.createGradientImages();
                if (hasTrialUrl) {
                    buildAboutMenu();
                    pendingKeys.removeAllElements();
                    InputHandler.play(8, false);
                    changeState(50);
                    return;
                }
                buildPostRaceMenu();
                pendingKeys.removeAllElements();
                InputHandler.play(8, false);
                changeState(24);
                return;
            }
            resultPhase = 10;
            return;
        }
    }

    /**
     * Post-race menu: send score opens name entry, retry and next track restart loading, next
     * stage opens stage select, and quit returns to the title.
     */
    private void drawPostRaceMenu(Graphics g) {
        postMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = postMenu.getSelectedIndex();
            postMenu.handleKey(key);
            int after = postMenu.getSelectedIndex();
            if (key != 294 && key != 388 && (before != after || key != 16422 && !postMenu.hasEnabledCommand(key))) {
                continue;
            }
            switch (postMenu.getSelectedCommand()) {
                // Prepares name entry like resetNameInput, but for the score-sending screen (state
                // 35).
                case 0: {
                    postMenu = null;
                    lastKey = -1;
                    letterIndex = -1;
                    alphabetIndex = -1;
                    cursorMoved = false;
                    cursorBlink = false;
                    nameInputTime = 0L;
                    inputTimestamp = System.currentTimeMillis();
                    if (nameChars != null) {
                        nameChars = null;
                    }
                    nameChars = new char[10];
                    if (authStore == null) {
                        authStore = new AuthStore(this);
                    }
                    String code = authStore != null ? authStore.getNickname() : new String("          ");
                    nameCursor = code.trim().length() == 10 ? code.trim().length() - 1 : code.trim().length();
                    for (int i = 0; i < 10; i++) {
                        nameChars[i] = i > code.length() - 1 ? ' ' : code.charAt(i);
                    }
                    nameInputMenu = new Menu(ResourceLoader.getString(478), 7);
                    nameInputMenu.setRightLabel(ResourceLoader.getString(484));
                    nameInputMenu.selectCommand(1);
                    keypadRegionsAdded = false;
                    nameDirection = -1;
                    pendingKeys.removeAllElements();
                    changeState(35);
                    return;
                }
                // Retry falls through to the race loading below with the same car and track.
                case 1:
                    break;
                // Moves to the track after the current one in the stage, then races it.
                case 2: {
                    int i = 0;
                    while (i < stageTracks[levelIndex].length) {
                        if (stageTracks[levelIndex][i] == raceTrack && i < stageTracks[levelIndex].length - 1) {
                            raceTrack = stageTracks[levelIndex][i + 1];
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 3:
                    postMenu = null;
                    buildTitleMenu();
                    titleMenu.selectCommand(playMode == 0 ? 0 : 1);
                    pendingKeys.removeAllElements();
                    InputHandler.play(8, false);
                    changeState(5);
                    return;
                case 4:
                    postMenu = null;
                    pendingKeys.removeAllElements();
                    buildStageSelect(unlockedCount);
                    changeState(22);
                    return;
                default:
                    pendingKeys.removeAllElements();
                    continue;
            }
            // Same race start as drawRaceMenu: hints, state 6 set first, then the thread.
            Menu.releaseImages();
            InputHandler.stopAll();
            prepareLoadingHints();
            changeState(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * In-race menu. Keys are handled before the menu is drawn. The right soft key resumes the
     * race; the other commands open retry, settings or quit confirmations.
     */
    private void drawPauseMenu(Graphics g) {
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = pauseMenu.getSelectedIndex();
            pauseMenu.handleKey(key);
            int after = pauseMenu.getSelectedIndex();
            // Resume on 295, or on a right-strip release (16423) that did not move the selection.
            if (key != 295 && (before != after || key != 16423)) {
                if (key != 388 && key != 294 && (before != after || key != 16422 && !pauseMenu.hasEnabledCommand(key))) {
                    continue;
                }
                switch (pauseMenu.getSelectedCommand()) {
                    case 0:
                        InputHandler.stopAll();
                        InputHandler.dropCachedSounds();
                        InputHandler.loadRaceSounds();
                        changeState(2);
                        // Player state 2 also restarts looping sound 14 before play resumes.
                        if (Config.player.getState() == 2) {
                            InputHandler.play(14, true);
                        }
                        Config.startPlay();
                        return;
                    case 1:
                        retryConfirmMenu = new Menu(ResourceLoader.getString(476), 8);
                        retryConfirmMenu.addItem(ResourceLoader.getString(408), 0);
                        retryConfirmMenu.addItem(ResourceLoader.getString(409), 1);
                        retryConfirmMenu.setLeftLabel(ResourceLoader.getString(487));
                        retryConfirmMenu.setRightLabel(ResourceLoader.getString(484));
                        retryConfirmMenu.selectCommand(1);
                        changeStateAndReset(26);
                        return;
                    case 2:
                        buildSettingsMenu(4);
                        changeStateAndReset(20);
                        return;
                    case 3:
                        quitConfirmMenu = new Menu(ResourceLoader.getString(423), 8);
                        quitConfirmMenu.addItem(ResourceLoader.getString(408), 0);
                        quitConfirmMenu.addItem(ResourceLoader.getString(409), 1);
                        quitConfirmMenu.setLeftLabel(ResourceLoader.getString(487));
                        quitConfirmMenu.setRightLabel(ResourceLoader.getString(484));
                        quitConfirmMenu.selectCommand(1);
                        InputHandler.play(8, false);
                        changeStateAndReset(13);
                        return;
                    default:
                        continue;
                }
            }
            InputHandler.dropCachedSounds();
            InputHandler.loadRaceSounds();
            changeState(2);
            if (Config.player.getState() == 2) {
                InputHandler.play(14, true);
            }
            Config.startPlay();
            return;
        }
        pauseMenu.paint(g);
    }

    /**
     * Retry confirmation: yes restarts the race in place through Config.resetRace; no or back
     * returns to the in-race menu.
     */
    private static void drawRetryConfirm(Graphics g) {
        retryConfirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = retryConfirmMenu.getSelectedCommand();
            retryConfirmMenu.handleKey(key);
            int after = retryConfirmMenu.getSelectedCommand();
            if (key == 388 || key == 294 || key == 277
                    || before == after && (key == 16422 || retryConfirmMenu.hasEnabledCommand(key))) {
                switch (retryConfirmMenu.getSelectedCommand()) {
                    case 0:
                        retryConfirmMenu = null;
                        InputHandler.stopAll();
                        InputHandler.dropCachedSounds();
                        InputHandler.loadRaceSounds();
                        Config.resetRace();
                        changeState(2);
                        break;
                    case 1:
                        retryConfirmMenu = null;
                        changeStateAndReset(4);
                        break;
                    default:
                        break;
                }
            }
            if (key != 295 && key != 16423) {
                continue;
            }
            retryConfirmMenu = null;
            changeStateAndReset(4);
        }
    }

    /**
     * Quit confirmation: yes frees the race and starts the quit-to-title job
     * with a target of 30; no or back returns to the in-race menu.
     */
    private void drawQuitRaceConfirm(Graphics g) {
        quitConfirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            int before = quitConfirmMenu.getSelectedIndex();
            quitConfirmMenu.handleKey(key);
            int after = quitConfirmMenu.getSelectedIndex();
            if (key == 388 || key == 294 || before == after && (key == 16422 || quitConfirmMenu.hasEnabledCommand(key))) {
                switch (quitConfirmMenu.getSelectedCommand()) {
                    case 0:
                        Config.releaseAssets();
                        prepareLoading(false, true);
                        loadTarget = 30;
                        InputHandler.play(8, false);
                        changeState(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        quitConfirmMenu = null;
                        InputHandler.play(8, false);
                        changeStateAndReset(4);
                        return;
                    default:
                        break;
                }
            }
            if (key == 295 || key == 16423) {
                quitConfirmMenu = null;
                InputHandler.play(9, false);
                changeStateAndReset(4);
                return;
            }
        }
    }

    /**
     * Pre-race loading screen: the hint text paged every 2 s, the logo and the progress bar. Once
     * loading is done, a blinking label shows and a start key enters the race.
     */
    private void drawRaceLoading(Graphics g) {
        Menu.drawBackground(g);
        Image logo = ResourceLoader.getImage(22);
        g.setColor(7763578);
        g.fillRect(57, 35, 120, 330);
        g.setColor(5570560);
        g.drawRect(57, 35, 120, 330);
        g.drawRect(56, 34, 122, 332);
        // Example: ascent 12 fits 114/14 = 8 lines per page.
        int linesPerPage = 114 / (FontRenderer.font.ascent + 2);
        int page = (int) ((System.currentTimeMillis() - pageStart) / 2000);
        // When the page count runs past the text, pageStart is reset so the pages start over; a
        // short text stays on page 0.
        if (linesPerPage * page < hintLines.size()) {
            pageIndex = page;
        } else {
            pageStart = System.currentTimeMillis();
        }
        if (linesPerPage >= hintLines.size()) {
            pageIndex = 0;
        }
        for (int i = 0; linesPerPage * pageIndex + i < hintLines.size(); i++) {
            String line = (String) hintLines.elementAt(linesPerPage * pageIndex + i);
            FontRenderer.font.drawString(line, 183 - (i + 1) * (FontRenderer.font.ascent + 2), 41, g);
            if (i + 1 == linesPerPage) {
                break;
            }
        }
        g.drawRegion(logo, 0, 0, logo.getWidth(), logo.getHeight(), 5, 57, 400 - logo.getWidth() - 35, 0);
        if (shownProgress < loadProgress) {
            shownProgress++;
        }
        Menu.drawPanel(g, 25, 204, shownProgress, loadTarget, true, true);
        if (shownProgress == loadTarget) {
            if (startLabelHeld) {
                g.setColor(13028305);
                g.fillRect(-141, 120, 19, 120);
            }
            // The label is hidden while bits 8 and 9 of the elapsed time are zero, the first 256
            // ms of every 1024.
            if ((System.currentTimeMillis() - blinkStart & 0x300L) > 0L) {
                String label = ResourceLoader.getString(512);
                int labelWidth = FontRenderer.headerFont.stringWidth(label);
                if (startLabelHeld) {
                    FontRenderer.bodyFont.drawString(label, 22 - Menu.margin, 400 - Menu.margin - labelWidth, g);
                } else {
                    FontRenderer.headerFont.drawString(label, 22 - Menu.margin, 400 - Menu.margin - labelWidth, g);
                }
            }
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // Start keys (293, 295, any pointer release, 277) work only once the bar is full;
            // earlier, a press or drag on region 39 only highlights the label.
            if (key != 293 && key != 295 && (key & 0x4000) <= 0 && key != 277 || shownProgress != loadTarget) {
                if ((key & 0x2000) > 0 || (key & 0x8000) > 0) {
                    startLabelHeld = false;
                    if ((key & 0xFF) == 39) {
                        startLabelHeld = true;
                    }
                }
                // With cheat 2 on, key 291 (UP) steps through every hint in turn.
                if (cheatTriggered[2] && key == 291) {
                    try {
                        hintLines = null;
                        hintLines = new Vector();
                        pageIndex = 0;
                        hintIndex = ++hintIndex % ((hasFriends ? 443 : 440) - 431 + 1);
                        ResourceLoader.setFlag(431 + hintIndex, 2);
                        ResourceLoader.release();
                        Menu.wrapText(Menu.flattenPipes(ResourceLoader.getString(431 + hintIndex)), hintLines, 220,
                                FontRenderer.font);
                        ResourceLoader.clearCache(431 + hintIndex, 3);
                        ResourceLoader.release();
                    } catch (Exception ignored) {
                    }
                }
                continue;
            }
            // Frees the hint text and loading resources, flags the race's resource ranges and
            // enters the race.
            try {
                hintLines.removeAllElements();
                FontRenderer.font = null;
                ResourceLoader.markRange(393238, 3);
                ResourceLoader.setFlagRange(327859, 2);
                ResourceLoader.setFlagRange(524813, 2);
                ResourceLoader.release();
            } catch (Exception ignored) {
            }
            changeState(2);
            return;
        }
    }

    /**
     * Race screen: the left soft key opens the in-race menu unless the player is in state 3, where
     * it sets Config.finishTimer instead. Every event is then also passed to Config.handleKey.
     */
    private static void drawPlayfield(Graphics g) {
        RoadScene player = Config.player;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 294 || key == 16422) {
                if (player.getState() != 3) {
                    player.releaseKeys();
                    InputHandler.stopAll();
                    InputHandler.dropCachedSounds();
                    InputHandler.loadMenuSounds();
                    pauseMenu.selectCommand(0);
                    changeStateAndReset(4);
                    return;
                }
                Config.finishTimer = 3000;
            }
            Config.handleKey(key);
        }
        Config.paint(g);
    }

    /**
     * Called with the race finished: a new record is stored when the track has none or the total
     * time is strictly lower. Example: record 61000 and total 60500 replace it, while an equal
     * time does not.
     */
    public static void updateRecord() {
        int[] record;
        if ((record = trackScores[raceTrack])[0] >= 0 && record[0] <= Config.totalTime) {
            InputHandler.stopSound(14);
            InputHandler.play(15, false);
            newRecord = false;
            return;
        }
        newRecord = true;
        record[0] = Config.totalTime;
        record[1] = raceCar;
        InputHandler.stopSound(14);
        InputHandler.play(0, false);
        InputHandler.play(15, false);
    }

    /**
     * Ends a race: keeps the road length for the result table, frees race assets and starts the
     * post-race job with a target of 12. state is assigned directly, so queued keys and touch
     * regions stay until the next changeState.
     */
    public static void finishRace() {
        raceLength = RoadSegment.getTotalLength();
        Config.releaseAssets();
        try {
            ResourceLoader.setFlagRange(393238, 2);
            ResourceLoader.markFlags(22, 2);
            ResourceLoader.release();
        } catch (Exception ignored) {
        }
        prepareLoading(false, true);
        loadTarget = 12;
        state = 25;
        new Thread(instance).start();
    }

    /**
     * Prepares the first pending unlock: picks its image and text by kind (car, track or stage)
     * and loads the image. For cars of class 1 or 2 it also copies the pixels into pixelBuffer for
     * the slide-in animation.
     */
    private static void prepareUnlock() {
        int[] unlock = (int[]) pendingUnlocks.firstElement();
        int imageId = -1;
        unlockImage = null;
        classImage = null;
        frameImage = null;
        textLines.removeAllElements();
        frameImage = ResourceLoader.getImage(50 + selectedSlot);
        switch (unlock[0]) {
            case 0:
                imageId = Racer.cars[unlock[1]][6];
                Menu.wrapText(ResourceLoader.getString(496), textLines, 364, FontRenderer.font);
                textLines.addElement(new StringBuffer().append(ResourceLoader.getString(Racer.cars[unlock[1]][5]))
                        .append(" / ").append(ResourceLoader.getString(380))
                        .append(Racer.classifyDifficulty(unlock[1])).toString());
                switch (Racer.classifyDifficulty(unlock[1])) {
                    case 1:
                        classImage = ResourceLoader.getImage(49);
                        break;
                    case 2:
                        classImage = ResourceLoader.getImage(48);
                        break;
                    default:
                        break;
                }
                // A car unlock cannot be closed until its animation has started every row.
                unlockPanel.setLeftLabel(null);
                rewardCountdown = 20;
                break;
            case 1:
                imageId = trackDefs[unlock[1]][1];
                Menu.wrapText(ResourceLoader.getString(497), textLines, 370, FontRenderer.font);
                textLines.addElement(ResourceLoader.getString(trackDefs[unlock[1]][4]));
                break;
            case 2:
                // The last stage unlock shows image 43 and string 499 instead of naming a next
                // stage.
                if (unlockedCount == stageTracks.length) {
                    imageId = 43;
                    Menu.wrapText(ResourceLoader.getString(499), textLines, 370, FontRenderer.font);
                    unlockPanel.setTitle(ResourceLoader.getString(337));
                    break;
                }
                imageId = 42;
                Menu.wrapText(ResourceLoader.getString(498), textLines, 370, FontRenderer.font);
                textLines.addElement(ResourceLoader.getString(360 + unlockedCount));
                break;
            default:
                break;
        }
        if (imageId >= 0) {
            try {
                ResourceLoader.release();
                (unlockImage = (Image) ResourceLoader.takeObject(imageId, 0)).getWidth();
                // Clears all 24000 ints so unused rows of the drawn copy stay transparent.
                int column = 120;
                while (column-- > 0) {
                    for (int row = 0; row < 200; row++) {
                        pixelBuffer[column + row * 120] = 0;
                    }
                }
                if (classImage != null) {
                    unlockImage.getRGB(pixelBuffer, 0, 120, 0, 0, unlockImage.getWidth(), unlockImage.getHeight());
                }
                // Every image row starts with no animation (-1).
                int i = (rowShifts = new int[unlockImage.getHeight()]).length;
                while (i-- > 0) {
                    rowShifts[i] = -1;
                }
                ResourceLoader.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlock panel. A car with a class image slides in row by row through pixelBuffer; other
     * unlocks are drawn still. Accept moves to the next unlock, then to achievements or results.
     */
    private static void drawUnlockPanel(Graphics g) {
        unlockPanel.paint(g);
        int top;
        int left = top = Menu.getItemY(0) + 3;
        int width = 209 - top;
        Menu.fillTiled(g, 240 - left - width, 15, width, 370, true);
        g.setColor(5570560);
        g.drawRect(240 - left - width, 15, width, 370);
        g.drawRect(240 - left + 1 - width, 16, width - 2, 368);
        if (frameImage != null && classImage == null) {
            g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 5,
                    240 - (top + 6) - frameImage.getHeight(), (400 - frameImage.getWidth()) / 2, 0);
            g.drawRegion(unlockImage, 0, 0, unlockImage.getWidth(), unlockImage.getHeight(), 5,
                    240 - (top + (209 - top) * 9 / 24 - unlockImage.getHeight() / 2 + 6) - unlockImage.getHeight(),
                    (400 - unlockImage.getWidth()) / 2, 0);
        } else if (classImage != null) {
            g.drawRegion(classImage, 0, 0, classImage.getWidth(), classImage.getHeight(), 5,
                    240 - (left + 2) - classImage.getHeight(), 385 - classImage.getWidth() - 2, 0);
            g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 5,
                    240 - (top + 6) - frameImage.getHeight(), (400 - frameImage.getWidth()) / 2, 0);
            // Start two more rows sliding in per frame; once every row has started the reward can be closed.
            int count = 2;
            while (count-- > 0) {
                int start;
                int slot;
                // Probes from a random row plus one for a row not yet started; coming back round
                // to the start row means every row has started.
                for (slot = ((start = FixedMath.random() % rowShifts.length) + 1) % rowShifts.length;
                        rowShifts[slot] >= 0 && start != slot; slot = (slot + 1) % rowShifts.length) {
                }
                if (start != slot) {
                    rowShifts[slot] = 240;
                    continue;
                }
                rewardCountdown = 0;
                unlockPanel.setLeftLabel(ResourceLoader.getString(483));
            }
            // The drawn copy begins right after the source rows in pixelBuffer.
            int base = 120 * unlockImage.getHeight();
            int row = rowShifts.length;
            while (row-- > 0) {
                if (rowShifts[row] > 0) {
                    // Each started row's shift halves every frame, 240, 120, 60 and so on down to
                    // 0, about nine frames; a row already at 0 is not copied again.
                    rowShifts[row] /= 2;
                    int shift = (120 - unlockImage.getWidth()) / 2 + rowShifts[row];
                    int source = row * 120;
                    // Copies the row shifted right, into a column of the copy with rows reversed,
                    // so drawRGB (which cannot rotate) draws it in the same turned layout as
                    // drawRegion with transform 5.
                    for (int column = shift; column < 120; column++) {
                        pixelBuffer[base + rowShifts.length - 1 - row + column * 120] = pixelBuffer[source
                                + (column - shift)];
                    }
                }
            }
            g.drawRGB(pixelBuffer, base, 120,
                    240 - (top + (209 - top) / 3 - unlockImage.getHeight() / 2 + 24) - unlockImage.getHeight() / 2, 140,
                    unlockImage.getHeight(), 120, true);
        } else {
            g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 5,
                    240 - (top + 6) - frameImage.getHeight(), (400 - frameImage.getWidth()) / 2, 0);
            g.drawRegion(unlockImage, 0, 0, unlockImage.getWidth(), unlockImage.getHeight(), 5,
                    240 - (top + (209 - top) / 3 - unlockImage.getHeight() / 2) - unlockImage.getHeight(),
                    (400 - unlockImage.getWidth()) / 2, 0);
        }
        int lineY = top + (209 - top) * 3 / 4 - textLines.size() * (FontRenderer.font.ascent + 4) / 2 + 12;
        for (int i = 0; i < textLines.size(); i++) {
            String line = (String) textLines.elementAt(i);
            FontRenderer.font.drawStringAligned(line, 240 - lineY, 200, g, 17);
            lineY += FontRenderer.font.ascent + 4;
        }
        if (Config.finishPlace == 1) {
            Menu.drawParticles(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // While the animation runs, a key press skips to the closable state without closing.
            if (rewardCountdown > 0 && (key & 0x100) > 0) {
                rewardCountdown = 0;
                unlockPanel.setLeftLabel(ResourceLoader.getString(483));
                continue;
            }
            if (key != 294 && key != 16422 && key != 388 || rewardCountdown != 0) {
                continue;
            }
            // Removes the shown unlock; the next one is prepared here, or the screen moves on.
            pendingUnlocks.removeElementAt(0);
            if (pendingUnlocks.size() == 0) {
                unlockImage = null;
                rowShifts = null;
                textLines.removeAllElements();
                unlockPanel = null;
                if (pendingRewards.size() > 0) {
                    try {
                        ResourceLoader.release();
                        ResourceLoader.setFlagRange(196897, 3);
                        ResourceLoader.release();
                    } catch (Exception ignored) {
                    }
                    rewardMenu = new Menu(ResourceLoader.getString(495), 7);
                    rewardMenu.setLeftLabel(ResourceLoader.getString(483));
                    prepareRewardText();
                    changeState(19);
                    return;
                }
                buildScoreMenu();
                changeState(14);
                return;
            }
            prepareUnlock();
            InputHandler.play(8, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * Wraps the text of the first pending achievement into textLines, 200 pixels wide.
     */
    private static void prepareRewardText() {
        int[] reward = (int[]) pendingRewards.firstElement();
        String text = ResourceLoader.getString(reward[1]);
        textLines.removeAllElements();
        Menu.wrapText(text, textLines, 200, FontRenderer.font);
    }

    /**
     * Achievement screen: shows the first pending achievement; accept removes it and shows the
     * next, or releases the images and opens the results.
     */
    private static void drawEarnedReward(Graphics g) {
        rewardMenu.paint(g);
        int top;
        int left = top = Menu.getItemY(0) + 3;
        int width = 209 - top;
        Menu.fillTiled(g, 240 - left - width, 15, width, 370, true);
        g.setColor(5570560);
        g.drawRect(240 - left - width, 15, width, 370);
        g.drawRect(240 - left + 1 - width, 16, width - 2, 368);
        int[] reward = (int[]) pendingRewards.firstElement();
        Image image = ResourceLoader.getImage(reward[0]);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 5,
                240 - (top + (209 - top) / 4) - image.getHeight(), (400 - image.getWidth()) / 2, 0);
        int lineY = top + (209 - top) * 7 / 12;
        for (int i = 0; i < textLines.size(); i++) {
            String line = (String) textLines.elementAt(i);
            FontRenderer.font.drawStringAligned(line, 240 - lineY, 200, g, 17);
            lineY += FontRenderer.font.ascent + 2;
        }
        if (Config.finishPlace == 1) {
            Menu.drawParticles(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key != 294 && key != 16422 && key != 388) {
                continue;
            }
            pendingRewards.removeElementAt(0);
            if (pendingRewards.size() == 0) {
                try {
                    ResourceLoader.markRange(196897, 3);
                    ResourceLoader.release();
                } catch (Exception ignored) {
                }
                textLines.removeAllElements();
                rewardMenu = null;
                buildScoreMenu();
                changeState(14);
            } else {
                prepareRewardText();
            }
            InputHandler.play(8, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * Applies a stage-mode win on the raced track. Only a track at or past the stage's progress
     * counts, so replaying a cleared track unlocks nothing.
     */
    private static void unlockNextStages() {
        for (int i = 0; i < stageTracks[levelIndex].length; i++) {
            // Queues and opens the tracks and cars tied to this position, counting them toward the
            // 7-track and 15-car achievements.
            if (stageTracks[levelIndex][i] == raceTrack && stageProgress[levelIndex] <= i) {
                for (int j = 0; j < stageRewards[levelIndex][i].length; j++) {
                    int track = stageRewards[levelIndex][i][j];
                    pendingUnlocks.addElement(new int[] { 1, track });
                    lockedTracks[track] = false;
                    playerStats[6]++;
                    if (playerStats[6] == 7) {
                        pendingRewards.addElement(new int[] { 289, 460 });
                    }
                }
                for (int j = 0; j < stageUnlocks[levelIndex][i].length; j++) {
                    int car = stageUnlocks[levelIndex][i][j];
                    pendingUnlocks.addElement(new int[] { 0, car });
                    lockedCars[car] = false;
                    playerStats[5]++;
                    if (playerStats[5] == 15) {
                        pendingRewards.addElement(new int[] { 289, 459 });
                    }
                }
                stageProgress[levelIndex]++;
                // Clearing a stage's last track opens the next stage and presets its car to the
                // winning one. Example: winning stage 0's only track moves unlockedCount from 0 to
                // 1 and queues a stage unlock.
                if (stageProgress[levelIndex] >= stageTracks[levelIndex].length && unlockedCount < stageTracks.length) {
                    // After the last stage, unlockedCount reaches stageTracks.length, and the
                    // preset goes to the last stage's entry instead.
                    int next = ++unlockedCount < stageTracks.length ? unlockedCount : stageTracks.length - 1;
                    stageCars[next] = raceCar;
                    pendingUnlocks.addElement(new int[] { 2, unlockedCount });
                }
            }
        }
    }

    /**
     * Turns a raw key code into an event id: keyMap first, then the game action through
     * gameActionMap, else 0.
     */
    private int mapKey(int keyCode) {
        for (int i = keyMap.length - 2; i >= 0; i -= 2) {
            if (keyMap[i] == keyCode) {
                return keyMap[i + 1];
            }
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        for (int i = gameActionMap.length - 2; i >= 0; i -= 2) {
            if (gameActionMap[i] == action) {
                return gameActionMap[i + 1];
            }
        }
        return 0;
    }

    /**
     * Second translation of the same key through gameActionKeyMap; 0 means no extra event.
     */
    private int mapGameAction(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        for (int i = gameActionKeyMap.length - 2; i >= 0; i -= 2) {
            if (gameActionKeyMap[i] == action) {
                return gameActionKeyMap[i + 1];
            }
        }
        return 0;
    }

    /**
     * Queues the press as its keyMap id and, when it has one, its game-action id as well. A key
     * listed in both tables gives two events, which is why handlers test pairs such as 293 and
     * 388.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            if (cheatsEnabled) {
                boolean matched = false;
                int i = 0;
                // cheatStep is shared by all sequences: a key advances it when it matches that
                // step of any sequence, and any other key resets it.
                while (i < 3) {
                    if (cheatSequences[i][cheatStep] != keyCode) {
                        i++;
                        continue;
                    }
                    if (++cheatStep == cheatSequences[i].length) {
                        cheatStep = 0;
                        // Sequence 0 toggles only during a race and the others only on the title
                        // menu. Cheat 1 also opens every track and car unless there is a trial
                        // URL.
                        if (i == 0 && state == 2 || i != 0 && state == 5) {
                            cheatTriggered[i] = !cheatTriggered[i];
                            if (cheatTriggered[1] && !hasTrialUrl) {
                                int j = lockedTracks.length;
                                while (--j >= 0) {
                                    lockedTracks[j] = false;
                                }
                                lockedTracks[0] = false;
                                int k = lockedCars.length;
                                while (--k >= 0) {
                                    lockedCars[k] = false;
                                }
                            }
                        }
                    }
                    matched = true;
                    break;
                }
                if (!matched) {
                    cheatStep = 0;
                }
            }
            pendingKeys.addElement(new Integer(mapKey(keyCode) | 0x100));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                pendingKeys.addElement(new Integer(action | 0x100));
            }
            long now = System.currentTimeMillis();
            // A repeat within 500 ms adds a 0x800 event carrying the game-action id, which is 0
            // for keys without one.
            if (lastKeyCode == keyCode && now - lastKeyTime < 500L) {
                pendingKeys.addElement(new Integer(action | 0x800));
            }
            lastKeyTime = now;
            lastKeyCode = keyCode;
        }
    }

    /**
     * Queues the release in the same two forms as the press.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            pendingKeys.addElement(new Integer(mapKey(keyCode) | 0x200));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                pendingKeys.addElement(new Integer(action | 0x200));
            }
        }
    }

    /**
     * Queues the repeat in the same two forms as the press.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -1 && keyCode != -2) {
            pendingKeys.addElement(new Integer(mapKey(keyCode) | 0x400));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                pendingKeys.addElement(new Integer(action | 0x400));
            }
        }
    }

    /**
     * Leaves only the two soft-key strips, 38 on the upper half and 39 on the lower half of a
     * 22-pixel edge, and clears drag and hold state.
     */
    public static void clearTouchRegions() {
        dragDeltaY = 0;
        dragDeltaX = 0;
        touchRegions.removeAllElements();
        leftHeld = false;
        rightHeld = false;
        addTouchRect(0, 0, 22, 200, 38);
        addTouchRect(0, 200, 22, 400, 39);
    }

    /**
     * Removes every region with the id.
     */
    public static void removeTouchRegion(int id) {
        int i = touchRegions.size();
        while (--i >= 0) {
            if (id == ((int[]) touchRegions.elementAt(i))[4]) {
                touchRegions.removeElementAt(i);
            }
        }
    }

    /**
     * Takes a position and a size; addTouchRect takes two corners.
     */
    public static void addTouchRegion(int x, int y, int width, int height, int id) {
        touchRegions.addElement(new int[] { x, y, x + width, y + height, id });
    }

    public static void addTouchRect(int x1, int y1, int x2, int y2, int id) {
        touchRegions.addElement(new int[] { x1, y1, x2, y2, id });
    }

    /**
     * Always queues a generic press (8447, 0xFF|0x2000) and a press for each region hit. A second
     * hit on the same region within 500 ms also gets 0x800.
     */
    protected final void pointerPressed(int x, int y) {
        dragDeltaY = 0;
        dragDeltaX = 0;
        lastPointerX = x;
        lastPointerY = y;
        pendingKeys.addElement(new Integer(8447));
        leftHeld = false;
        rightHeld = false;
        int i = touchRegions.size();
        while (--i >= 0) {
            int[] region = (int[]) touchRegions.elementAt(i);
            // Edges are excluded, and overlapping regions each produce an event.
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                pendingKeys.addElement(new Integer(region[4] | 0x2000));
                if (region[4] == 38) {
                    leftHeld = true;
                }
                if (region[4] == 39) {
                    rightHeld = true;
                }
                long now = System.currentTimeMillis();
                if (region[4] == lastPointerKey && now - lastPointerTime < 500L) {
                    pendingKeys.addElement(new Integer(region[4] | 0x800 | 0x2000));
                }
                lastPointerTime = now;
                lastPointerKey = region[4];
            }
        }
    }

    /**
     * Queues a release for each region hit, or 16639 (0xFF|0x4000) when none is hit; most screens
     * act on releases such as 16422.
     */
    protected final void pointerReleased(int x, int y) {
        leftHeld = false;
        rightHeld = false;
        boolean hit = false;
        int i = touchRegions.size();
        while (--i >= 0) {
            int[] region = (int[]) touchRegions.elementAt(i);
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                hit = true;
                pendingKeys.addElement(new Integer(region[4] | 0x4000));
            }
        }
        if (!hit) {
            pendingKeys.addElement(new Integer(16639));
        }
    }

    /**
     * Adds the move since the last point to the drag totals and queues a drag event per region
     * hit, or 33023 when none is hit.
     */
    protected final void pointerDragged(int x, int y) {
        dragDeltaX += x - lastPointerX;
        dragDeltaY += y - lastPointerY;
        lastPointerX = x;
        lastPointerY = y;
        leftHeld = false;
        rightHeld = false;
        boolean hit = false;
        int i = touchRegions.size();
        while (--i >= 0) {
            int[] region = (int[]) touchRegions.elementAt(i);
            if (x > region[0] && x < region[2] && y > region[1] && y < region[3]) {
                hit = true;
                pendingKeys.addElement(new Integer(region[4] | 0x8000));
                if (region[4] == 38) {
                    leftHeld = true;
                }
                if (region[4] == 39) {
                    rightHeld = true;
                }
            }
        }
        if (!hit) {
            pendingKeys.addElement(new Integer(33023));
        }
    }

    /**
     * Draws the left label on the upper half and the right one on the lower half of the edge,
     * highlighted with a filled box and bodyFont while held.
     */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        g.setClip(0, 0, 240, 400);
        if (left != null) {
            if (leftHeld) {
                g.setColor(13028305);
                g.fillRect(0, 0, 19, 200);
                FontRenderer.bodyFont.drawString(left, Menu.margin + FontRenderer.headerFont.ascent, Menu.margin, g);
            } else {
                FontRenderer.headerFont.drawString(left, Menu.margin + FontRenderer.headerFont.ascent, Menu.margin, g);
            }
        }
        if (right != null) {
            if (rightHeld) {
                g.setColor(13028305);
                int rightWidth = FontRenderer.headerFont.stringWidth(right);
                g.fillRect(0, 200, 25, 200);
                FontRenderer.bodyFont.drawString(right, Menu.margin + FontRenderer.headerFont.ascent,
                        400 - Menu.margin - rightWidth, g);
                return;
            }
            int rightWidth = FontRenderer.headerFont.stringWidth(right);
            FontRenderer.headerFont.drawString(right, Menu.margin + FontRenderer.headerFont.ascent,
                    400 - Menu.margin - rightWidth, g);
        }
    }

    /**
     * Asks the platform to open the link, then exits the app whether the request succeeds or
     * raises either handled exception.
     */
    public static void openUrl(String url) {
        try {
            App.instance.platformRequest(url);
            App.exit();
        } catch (ConnectionNotFoundException e) {
            App.exit();
        } catch (SecurityException e) {
            App.exit();
        }
    }

    public static Display getDisplay() {
        return Display.getDisplay(App.instance);
    }

    public static String getAppProperty(String key) {
        return App.instance.getAppProperty(key);
    }

    /**
     * Returns the languageCodes entry for selectedSlot, the slot picked in buildLanguageMenu's
     * list.
     */
    public final String getSelectedLanguage() {
        return (String) languageCodes.elementAt(selectedSlot);
    }

    /**
     * Records the outcome only while the waiting screen (31) is showing; otherwise it is dropped.
     */
    public static void setRequestResult(int result) {
        switch (state) {
            case 31:
                requestResult = result;
                break;
            default:
                break;
        }
    }

    public static void exit() {
        App.exit();
    }

    /**
     * Restores the new-game state: no records, zero counters except 3 cars and 1 track already
     * counted, every track locked but 0, every car locked but 0 to 2, and default colors from
     * Racer.cars[i][7].
     */
    private static void resetProgress() {
        int i = trackScores.length;
        while (--i >= 0) {
            trackScores[i][0] = -1;
        }
        i = 7;
        while (--i >= 0) {
            playerStats[i] = 0;
        }
        playerStats[5] = 3;
        playerStats[6] = 1;
        unlockedCount = 0;
        i = stageProgress.length;
        while (--i >= 0) {
            stageProgress[i] = 0;
        }
        i = lockedTracks.length;
        while (--i >= 0) {
            lockedTracks[i] = true;
        }
        lockedTracks[0] = false;
        i = lockedCars.length;
        while (--i >= 0) {
            lockedCars[i] = true;
        }
        lockedCars[1] = false;
        lockedCars[2] = false;
        lockedCars[0] = false;
        i = stageCars.length;
        while (--i >= 0) {
            stageCars[i] = 0;
        }
        stageModeTrack = 0;
        freePlayCar = 0;
        freePlayTrack = 0;
        raceCar = 0;
        raceTrack = 0;
        levelIndex = 0;
        i = Config.carColors.length;
        while (--i >= 0) {
            workingColors[i] = Config.carColors[i] = Racer.cars[i][7];
        }
    }

    /**
     * Reads record 1 of the parameters store in the exact order saveState writes it, reverse loops
     * included. Any failure, such as no record on first start, falls back to resetProgress and
     * sound defaults, and selectedSlot -1 asks for a slot.
     */
    private static void loadSavedState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int i = trackScores.length;
            while (--i >= 0) {
                int j = trackScores[i].length;
                while (--j >= 0) {
                    trackScores[i][j] = stream.readInt();
                }
            }
            for (int k = 0; k < 7; k++) {
                playerStats[k] = stream.readInt();
            }
            InputHandler.load(stream);
            unlockedCount = stream.readInt();
            i = stageProgress.length;
            while (--i >= 0) {
                stageProgress[i] = stream.readInt();
            }
            i = lockedTracks.length;
            while (--i >= 0) {
                lockedTracks[i] = stream.readBoolean();
            }
            i = lockedCars.length;
            while (--i >= 0) {
                lockedCars[i] = stream.readBoolean();
            }
            i = Config.carColors.length;
            while (--i >= 0) {
                workingColors[i] = Config.carColors[i] = stream.readInt();
            }
            selectedSlot = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
            resetProgress();
            InputHandler.resetSettings();
            selectedSlot = -1;
        }
    }

    /**
     * Writes all progress as one record: it is added when the store is empty and otherwise
     * replaces record 1. Failures are ignored, so progress may simply not be stored.
     */
    private static void saveState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            int i = trackScores.length;
            while (--i >= 0) {
                int j = trackScores[i].length;
                while (--j >= 0) {
                    stream.writeInt(trackScores[i][j]);
                }
            }
            for (int k = 0; k < 7; k++) {
                stream.writeInt(playerStats[k]);
            }
            InputHandler.save(stream);
            stream.writeInt(unlockedCount);
            i = stageProgress.length;
            while (--i >= 0) {
                stream.writeInt(stageProgress[i]);
            }
            i = lockedTracks.length;
            while (--i >= 0) {
                stream.writeBoolean(lockedTracks[i]);
            }
            i = lockedCars.length;
            while (--i >= 0) {
                stream.writeBoolean(lockedCars[i]);
            }
            i = Config.carColors.length;
            while (--i >= 0) {
                stream.writeInt(Config.carColors[i]);
            }
            stream.writeInt(selectedSlot);
            byte[] data = bytes.toByteArray();
            // The first save creates record 1, which loadSavedState later reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            stream.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception ignored) {
            try {
                store.closeRecordStore();
            } catch (Exception alsoIgnored) {
            }
        }
    }

    protected final void showNotify() {
        resumeGame();
        super.showNotify();
    }

    protected final void hideNotify() {
        pauseGame();
        super.hideNotify();
    }

    /**
     * Pauses once per hide: pauses sound and queues a 0x1000 event.
     */
    public final void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        InputHandler.pauseAll();
        pendingKeys.addElement(new Integer(4096));
    }

    /**
     * Resumes only when this canvas is current and was paused. In a race with the player in state
     * 1 or 2 it opens the in-race menu.
     */
    public final void resumeGame() {
        if (Display.getDisplay(App.instance).getCurrent() != this) {
            return;
        }
        if (!paused) {
            return;
        }
        paused = false;
        InputHandler.resumeAll();
        if (state == 2) {
            if (Config.player.getState() == 1 || Config.player.getState() == 2) {
                InputHandler.stopAll();
                InputHandler.dropCachedSounds();
                InputHandler.loadMenuSounds();
                pauseMenu.selectCommand(0);
                changeStateAndReset(4);
            }
        } else if (state != 6 && state != 42 && state != 4 && state != 26 && state != 13) {
            if (state == 20 && menuReturn == 4) {
                return;
            }
            InputHandler.play(13, true);
        }
    }
}
