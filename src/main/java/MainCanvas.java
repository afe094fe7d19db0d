/*
 * Runs the racing game's whole front end on one full-screen canvas. A numeric state selects what
 * paint draws, and each draw method both renders its screen and drains the shared key queue to
 * choose the next state. The key callbacks turn device codes into queued events for paint to
 * consume. Slow work (start-up, race loading, post-race bookkeeping, language switching, quitting
 * to the menu) runs in run() on a new thread while drawProgress or drawLoadingScreen moves the bar
 * toward targetSteps. Progress, unlocks, award counters and best times live in static fields that
 * saveState and loadState keep in one record, and online requests go through ScoreAuthStore, with
 * the outcome handed back through onRequestFinished.
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import platform.ext.online.addon.AddonLauncher;
import platform.ext.online.score.ScoreEntry;

/**
 * Implements Runnable so that each long task can be started with new Thread(this); the task it
 * performs is chosen by the value of state at the moment run() begins.
 */
public final class MainCanvas extends Canvas implements MidletHooks, Runnable {

    /**
     * Set by the constructor so that static code such as raceFinished and drawQuitConfirm can
     * start worker threads on the canvas without holding a reference of its own.
     */
    private static MainCanvas instance;
    /**
     * Read from the Cheats-Enabled descriptor property; while it stays false, keyPressed never
     * walks CHEAT_CODES and the cheats array keeps its initial values.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Serves two roles: it is the placeholder shown for a track with no best time, and its
     * rendered width sizes the score column and divider on the ranking page.
     */
    public static String blankText = "--'--\"--";
    /**
     * Remembered by startProgress so that every drawProgress frame passes the same backdrop choice
     * to Menu.drawBackground; progressAnimated is passed to Menu.drawProgressBar in the same way.
     */
    private static boolean progressBackdrop;
    private static boolean progressAnimated;
    public static String progressTitle;
    private static String continuePrompt;
    /**
     * Current screen number. paint dispatches on it and run() chooses its work by it. It is
     * normally changed through setState, which also drops queued keys; raceFinished assigns it
     * directly and leaves the queue as it is.
     */
    private static int state = 0;
    /**
     * -1 means no language has been chosen yet. In that case the end of start-up opens the
     * language menu before the sound prompt. The value is saved as the last field of the record.
     */
    private static int languageIndex = -1;
    // 0 = quick race, 1 = career
    private static int gameMode;
    /**
     * Integer events queued by the key callbacks and consumed in first-in, first-out order by the
     * draw method of the current state. Each event is a mapped key code ORed with one flag bit.
     */
    private static Vector keyQueue = new Vector();
    /**
     * Allocated once, with 9680 entries, during the first paint; this class never reads it.
     */
    public static int[] pixelBuffer;
    private static Menu pauseMenu;
    private static Menu restartConfirmMenu;
    private Menu mainMenu;
    /**
     * True while the launched add-on runs. drawMainMenu clears it and restarts sound once
     * AddonLauncher reports that the add-on is no longer running.
     */
    private static boolean addonActive = false;
    /**
     * Progress reached by the worker thread. currentSteps is what the bar shows; it rises by one
     * per frame until it reaches stepCount. targetSteps is the full value. Each worker task ends
     * by setting stepCount to targetSteps, so the bar completes even when the increments along the
     * way add up to less.
     */
    public static int stepCount;
    private static int currentSteps;
    private static int targetSteps;
    /**
     * Wrapped lines of the hint shown on the race loading screen. prepareLoading fills it and
     * drawLoadingScreen empties it when the race starts.
     */
    private static Vector hintLines;
    private Menu helpMenu;
    private Menu helpTextMenu;
    private Menu exitConfirmMenu;
    private Menu onlineMenu;
    private Menu raceSetupMenu;
    /**
     * Car chosen for each career level, indexed like levelTracks. It is sized during start-up, and
     * unlockCareerRewards copies the current car into the next level's slot when a level is
     * finished.
     */
    private static int[] careerCars;
    /**
     * careerTrack is the track the career setup screen opens on; quickCar and quickTrack hold the
     * last quick-race choices. createRaceSetupMenu copies the pair that matches gameMode into
     * carIndex and trackIndex.
     */
    private static int careerTrack = 0;
    private static int quickCar = 0;
    private static int quickTrack = 0;
    /**
     * Car and track of the race being set up or run. They index BaseSprite.playerCars and
     * trackTable respectively, and run() passes them to ConfigTable.startRace.
     */
    private static int carIndex;
    private static int trackIndex;
    private Menu levelMenu;
    private String[] levelLines;
    /**
     * Per-track x and y offsets read from resource 226. They shift each track image so that a
     * 21-pixel-high strip of it shows as a level thumbnail. Only trackTable.length - 1 entries are
     * read, because levelTracks never uses the last track.
     */
    private int[][] trackThumbOffsets;
    /**
     * levelCursor is the level highlighted on the level screen and may point at a locked level;
     * levelIndex is the level actually being played, fixed when a level is picked.
     */
    private static int levelCursor;
    private static int levelIndex;
    private Menu carMenu;
    /**
     * Stats of the car being shown, from BaseSprite.loadConfig. Index 0 gives the speed, 6 the
     * handling kind and 7 the class digit.
     */
    private static int[] carConfig;
    private String carClassText;
    private String carHandlingText;
    private String carSpeedText;
    /**
     * Pixel nudge for the left or right arrow after a left or right press. It is set to -2 or 2
     * and moves one step toward 0 each frame, so the arrow bounces for two frames.
     */
    private int arrowOffset;
    /**
     * Car shown when the car screen opened; restored if the player backs out.
     */
    private int savedCarIndex;
    private Image carImage;
    /**
     * Working colour index for each car while the car screen is open. It is copied from
     * ConfigTable.savedTuning on entry and back into it only on confirm, so backing out discards
     * colour changes.
     */
    private static int[] carColors;
    /**
     * Set after each change on the car screen. While it is set, keyPressed, keyReleased and
     * keyRepeated queue nothing, and the next car-screen frame clears it and empties the queue, so
     * at most one change happens per frame.
     */
    private static boolean inputLocked = false;
    private Menu trackMenu;
    private int savedTrackIndex;
    private static Menu quitConfirmMenu;
    private static Menu resultsMenu;
    private static String resultsCarText;
    /**
     * Four rows of three columns: label, formatted time and speed. Rows 0 to 2 are laps and row 3
     * is the total, so ConfigTable.scoreSteps may hold at most three entries.
     */
    private static String[][] resultsRows;
    /**
     * Set by updateBestTime when the finished race beat the stored time. It enables score
     * submission, an extra row on the results panel, and the blinking record text.
     */
    private static boolean newRecord;
    /**
     * Taken from Track.nextTick as the race ends; it is the numerator of every speed on the
     * results panel.
     */
    private static int raceTime;
    /**
     * Time at which the current results animation step began; resultsStep is that step, and -1 is
     * the initial one-second pause.
     */
    private static long resultsTimer;
    private static int resultsStep;
    private static boolean blinkOn;
    /**
     * Milliseconds to stay on each resultsStep before advancing. Entry 6 is also the duration of
     * the growing divider line, and once step 11 is reached, entry 11 sets the blink period of the
     * record text.
     */
    private static final int[] RESULT_DELAYS = {50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500};
    private Menu postRaceMenu;
    private Menu recordsMenu;
    private Menu bestTimesMenu;
    private Menu registerMenu;
    private Menu connectingMenu;
    /**
     * Chooses the caption of the connecting screen: the sending text when true, the connecting
     * text otherwise.
     */
    private boolean sendingScore = false;
    private Menu connectionErrorMenu;
    private Menu rankingMenu;
    private Menu noFriendsMenu;
    private Menu rankingFilterMenu;
    // filter id in bits 0-7, track in bits 8-15, ranking type in bits 16-23
    private int rankingFilter = 0;
    /**
     * Track whose name heads the ranking page. For the online menu's top list it is the last
     * track.
     */
    private int rankingTrack = 0;
    /**
     * Ranking kinds enabled by the descriptor: 0 for scores, 2 for friends. The vector runs
     * parallel to rankingTypeNames, which holds their string ids, and the type byte of
     * rankingFilter indexes both.
     */
    private Vector rankingTypes;
    private Vector rankingTypeNames;
    /**
     * True when the descriptor lists friends. It adds the account item to the online menu and
     * widens the range of loading hints.
     */
    private static boolean friendsEnabled = false;
    /**
     * Pixel scroll of the ranking page. It moves in steps of one row height and is clamped between
     * 0 and maxScroll.
     */
    private int rankingScroll = 0;
    /**
     * String ids of the name-filter choices. Choice 0 queries with a bare "%", and any other
     * choice queries with its text followed by "%".
     */
    private static final int[] FILTER_TEXT_IDS = {423, 263, 264, 262};
    private Menu nameEntryMenu;
    /**
     * Ten-character buffer edited by handleTextKey. Unused cells hold spaces, and only the trimmed
     * text counts toward the four-character minimum.
     */
    private char[] nameChars = null;
    /**
     * Cell being edited, from 0 to 9; it never moves past the last cell.
     */
    private int nameCursor = 0;
    /**
     * True once the current cell is final, either after the two-second timeout or after a delete.
     * The next digit key then starts a new letter cycle without moving the cursor again.
     */
    private boolean nameCommitted = false;
    /**
     * Last digit event handled. Pressing the same digit again cycles the letter in place instead
     * of moving on.
     */
    private int lastTextKey = -1;
    /**
     * Position within the keyLetters entry of lastTextKey; -1 means no cycle is in progress.
     */
    private int charCycle = -1;
    private boolean cursorVisible = false;
    private long lastTextKeyTime = 0L;
    /**
     * Characters cycled by the digit keys 0 to 9, indexed by the event code minus 266. Each entry
     * ends with its own digit; for example "ABC2" gives A, B, C, 2 and then A again.
     */
    private String[] keyLetters = {"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    // the screen that started the pending online request; high word is the state to return to
    private int requestType;
    /**
     * Marks the second phase of registration, in which the top list is fetched after the player
     * sync has succeeded.
     */
    private boolean fetchingTop = false;
    /**
     * Latest top list. The online menu shows its first name and the top page lists it; it is set
     * to null before a new fetch.
     */
    private ScoreEntry[] topScores = null;
    /**
     * Entries shown on the ranking page. They come from the latest query, or from topScores for
     * the top page.
     */
    private ScoreEntry[] rankingEntries = null;
    private Menu accountInfoMenu;
    private Menu accountMenu;
    private Menu scoreSentMenu;
    private Menu languageMenu;
    /**
     * Screen to show after a language change: 41 is the sound prompt on first start and 20 is the
     * options menu.
     */
    private int languageReturnState;
    /**
     * Language codes the descriptor permits. null means every code in languageCodes may be chosen.
     */
    private Vector allowedLanguages;
    /**
     * The seven language codes read from strings 233 to 239; a code's position is its language
     * index.
     */
    private Vector languageCodes;
    private Menu soundPromptMenu;
    /**
     * Shared timer for two things: the cursor blink on name screens and the elapsed time on the
     * splash screen.
     */
    private long blinkTimer = -1L;
    /**
     * Image the splash shows. When the splash ends, case 43 of paint branches on this id.
     */
    private int splashImageId = -1;
    private boolean splashWaitKey = false;
    /**
     * -1 until the splash has drawn once; the first draw starts the timer and empties the key
     * queue.
     */
    private byte splashPhase = -1;
    private Image splashImage = null;
    /**
     * Set when the descriptor supplies a non-empty trial page address. It disables career, records
     * and online items and adds the trial item.
     */
    private boolean trialMode = false;
    private String trialUrl;
    private Menu trialMenu;
    private static Menu awardsMenu;
    /**
     * Scratch list of wrapped lines shared by the unlock screen, the award screen and addAward;
     * each user clears it before filling it.
     */
    private static Vector textLines = new Vector();
    private static Menu unlockMenu;
    private static Image unlockImage;
    private static Image unlockBadge;
    private static Menu optionsMenu;
    /**
     * 5 when the options menu was opened from the main menu and 4 when it belongs to the pause
     * menu. Back returns to this state. The value stays 4 from race loading until options are
     * rebuilt from the main menu.
     */
    private static int optionsReturnState;
    /**
     * Option labels and texts cached while a race loads and dropped by releaseOptionTexts after
     * it. The pause-time options menu uses them to refresh its items.
     */
    private static String musicLabel;
    private static String musicOnText;
    private static String offText;
    private static String vibrateOnText;
    private static String vibrateLabel;
    private Menu resetConfirmMenu;
    /**
     * One row per track. Column 1 is the track image id, column 4 the name string id and column 5
     * the map image id. The track whose name id is 288 limits the usable cars and shows an extra
     * overlay. The other columns are not read in this class.
     */
    public static int[][] trackTable = {{230, 220, -2048, 171520, 282, 223}, {231, 221, -2048, 265216, 285, 224},
            {232, 222, -2048, 170496, 286, 225}, {230, 220, -2048, 171520, 288, 223}};
    /**
     * Lock flag per car, indexed like BaseSprite.playerCars. It is cleared by career unlocks and
     * by the unlock-all cheat, and saved with the progress.
     */
    private static boolean[] carLocked;
    /**
     * Cars unlocked by the first completion of a level slot, indexed [level][slot]. Level 0 slot 0
     * gives cars 3, 4 and 5 and level 2 slot 1 gives cars 6, 7 and 8, so six unlocks in all.
     */
    private static int[][][] careerCarUnlocks = {{{3, 4, 5}}, {new int[0], new int[0]}, {new int[0], {6, 7, 8}},
            {new int[0], new int[0]}, {new int[0], new int[0]}};
    /**
     * Lock flag per track. It only matters for quick races; career lock state comes from
     * levelProgress.
     */
    private static boolean[] trackLocked;
    /**
     * Tracks unlocked by the first completion of a level slot, indexed [level][slot]: track 3,
     * then track 1, then track 2.
     */
    private static int[][][] careerTrackUnlocks = {{{3}}, {new int[0], new int[0]}, {new int[0], {1}},
            {new int[0], new int[0]}, {new int[0], {2}}};
    /**
     * Tracks of each career level in play order. A level has one or two slots, and the last track
     * in trackTable never appears here.
     */
    private static int[][] levelTracks = {{0}, {1, 0}, {2, 1}, {0, 2}, {1, 2}};
    /**
     * Per-slot time offsets, converted by levelTimeOffset before being passed to
     * ConfigTable.startRace.
     */
    private static int[][] levelTimeOffsets = {{-25}, {-30, -30}, {-30, -30}, {-30, -30}, {-30, -30}};
    /**
     * Car class for each career level, passed to ConfigTable.startRace. isCarBarred uses it to
     * exclude cars whose first playerCars value exceeds the class limit.
     */
    private static int[] levelClass = {3, 2, 2, 1, 1};
    /**
     * Number of career levels finished, from 0 to levelTracks.length. It is also the index of the
     * highest unlocked level, so level cursors clamp it to the last index.
     */
    private static int levelsCompleted;
    /**
     * Slots finished in each level. A slot below this count shows as done, the slot equal to it is
     * the next to play, and higher slots stay locked.
     */
    private static int[] levelProgress;
    /**
     * Per track, the best total time and the car that set it. A time of -1 means no record, and a
     * lower time is better.
     */
    private static int[][] bestTimes = new int[trackTable.length][2];
    /**
     * Award counters. Index 0 counts races with no wins, 1 races finished with a single retry, 2
     * accumulated race time, 3 accumulated bonus score, 4 races finished, 5 unlocked cars and 6
     * unlocked tracks.
     */
    private static int[] stats = new int[7];
    /**
     * Awards earned by the last race as {image id, text id}; unlocks use {kind, index} with kind 0
     * for a car, 1 for a track and 2 for a level. Both are shown in order and removed once seen.
     */
    private static Vector pendingAwards = new Vector();
    private static Vector pendingUnlocks = new Vector();
    /**
     * Online score client. It is created lazily, and many exits call waitAndSave on it and then
     * drop it, so each later use checks for null first.
     */
    private static ScoreAuthStore scoreService = null;
    /**
     * Outcome of the pending online request. -1 means none; 1 is success and 2 or 3 is failure. It
     * is only set while the connecting state is shown.
     */
    private static int requestResult = -1;
    /**
     * Toggled by completing the matching CHEAT_CODES entry. cheats[2] fixes the loading hint to
     * text 343.
     */
    public static boolean[] cheats = new boolean[3];
    /**
     * Shared position within all three sequences, so progress on one sequence also counts toward
     * any other sequence with the same prefix.
     */
    private static int cheatStep = 0;
    /**
     * Raw key code sequences compared with keyPressed input, one sequence per cheats slot.
     */
    private static final int[][] CHEAT_CODES = {{49, 49, 57, 55}, {55, 51, 49, 57}, {57, 57, 55, 49}};
    private boolean paused = false;
    /**
     * Re-entrancy guard: a paint that starts while another is running returns immediately.
     */
    private static boolean painting = false;
    /**
     * Time the race loading finished its work. The blink of the continue prompt is timed from it.
     */
    private static long loadingStart;
    /**
     * hintTimer is the start of the current hint cycle and hintPage is the page of hintLines being
     * shown.
     */
    private static long hintTimer;
    private static int hintPage;
    /**
     * Screen drawProgress opens when the post-race work ends: 23 for unlocks, 19 for awards or 14
     * for results.
     */
    private static int nextStateAfterRace;
    /**
     * Frame timing for the optional frame-rate readout: frameTime is a smoothed frame time in
     * milliseconds.
     */
    private static long lastFrameTime;
    private static int frameTime;
    private static boolean fpsEnabled = false;
    /**
     * Pairs of raw key code and internal code. The codes 48 to 57, 42 and 35 become 10 to 21, so
     * the digits 0 to 9 arrive as 10 to 19 and, once pressed, as events 266 to 275.
     */
    private static final int[] KEY_MAP = {-5, 5, -6, 6, -7, 7, -8, 8, 48, 10, 49, 11, 50, 12, 51, 13, 52, 14, 53, 15, 54,
            16, 55, 17, 56, 18, 57, 19, 42, 20, 35, 21};
    /**
     * Pairs of Canvas game action and internal code: LEFT to 1, RIGHT to 2, UP to 3, DOWN to 4 and
     * FIRE to 5. mapKey uses it only for keys that KEY_MAP does not list.
     */
    private static final int[] ACTION_MAP = {2, 1, 5, 2, 1, 3, 6, 4, 8, 5};
    /**
     * Pairs of Canvas game action and directional code: LEFT, RIGHT, UP, DOWN and FIRE become 128
     * to 132. Presses of them therefore arrive as the events 384 to 388 that the menus test for.
     */
    private static final int[] ACTION_CODES = {2, 128, 5, 129, 1, 130, 6, 131, 8, 132};
    /**
     * Raw code and time of the previous press, used to detect a repeated press within 500 ms.
     */
    private int lastKey;
    private long lastKeyTime;

    /**
     * Registers the instance and switches to full screen. The two descriptor flags are compared
     * case-insensitively with TRUE and keep their default of false when the property is absent.
     */
    public MainCanvas() {
        instance = this;
        setFullScreenMode(true);
        String cheatsProperty;
        if ((cheatsProperty = App.instance.getAppProperty("Cheats-Enabled")) != null && cheatsProperty != "") {
            cheatsEnabled = "TRUE".equals(cheatsProperty.toUpperCase());
        }
        String fpsProperty;
        if ((fpsProperty = App.instance.getAppProperty("FPS-Enabled")) != null && fpsProperty != "") {
            fpsEnabled = "TRUE".equals(fpsProperty.toUpperCase());
        }
    }

    /**
     * Does the slow work for the state that started the thread and raises stepCount as it goes so
     * the progress screen can follow. It always ends by setting stepCount to targetSteps, which is
     * what drawProgress waits for before moving on.
     */
    public final void run() {
        switch (state) {
            // Start-up, run once after the first splash, with targetSteps 12 set in paint state 0.
            case 1: {
                Menu.init();
                SoundPlayer.startThread();
                String views = App.instance.getAppProperty("NAMCO-HISCORE-VIEW");
                int start = 0;
                int end = 0;
                rankingTypes = new Vector();
                rankingTypeNames = new Vector();
                // Splits the comma-separated view list from the descriptor. "scores" is inserted
                // at the front and "friends" is appended, so "friends, scores" gives the types 0
                // then 2 whatever the order. An empty value leaves end equal to the length and
                // skips the loop.
                if (views != null) {
                    while (end != views.length()) {
                        if ((end = views.indexOf(",", start)) == -1) {
                            end = views.length();
                        }
                        String view = views.substring(start, end).trim();
                        if (view.equals("scores")) {
                            rankingTypes.insertElementAt(new Integer(0), 0);
                            rankingTypeNames.insertElementAt(new Integer(418), 0);
                        }
                        if (view.equals("friends")) {
                            rankingTypes.addElement(new Integer(2));
                            rankingTypeNames.addElement(new Integer(417));
                            friendsEnabled = true;
                        }
                        start = end + 1;
                    }
                }
                // parseLanguagePack looks codes up in languageCodes, which paint state 0 fills
                // before this thread is started.
                parseLanguagePack(App.instance.getAppProperty("NAMCO-LANG-PACK"));
                trialUrl = App.instance.getAppProperty("NAMCO-TRIAL-HTML");
                trialMode = trialUrl != null && !trialUrl.equals("");
                stepCount++;
                // These arrays are sized here because loadState, called below, reads into every
                // one of them.
                careerCars = new int[levelTracks.length];
                levelProgress = new int[levelTracks.length];
                trackLocked = new boolean[trackTable.length];
                carLocked = new boolean[BaseSprite.playerCars.length];
                stepCount++;
                ConfigTable.init();
                carColors = new int[BaseSprite.playerCars.length];
                loadState();
                stepCount++;
                try {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceManager.takeBytes(4, 0)));
                    // Builds the normal fonts from the resource stream. reset() rewinds the
                    // in-memory stream to its start, so the second load reads the same bytes and
                    // differs only in the colour argument, producing the highlight variants.
                    TextRenderer.body = TextRenderer.title = TextRenderer.load(8, stream, -1, false, -2, 16777215);
                    stream.reset();
                    TextRenderer.bodyHighlight = TextRenderer.titleHighlight = TextRenderer.load(8, stream, -1, false, -2, 5701632);
                    stream.close();
                } catch (Exception e) {
                }
                stepCount++;
                AddonLauncher.instance.init(this);
                stepCount++;
                hintLines = new Vector();
                BaseSprite.loadAll();
                stepCount += 2;
                TextRenderer.clearCache();
                stepCount += 2;
                try {
                    MathUtil.loadTable(ResourceManager.takeBytes(5, 0));
                    ResourceManager.close();
                } catch (Exception e) {
                }
                stepCount++;
                try {
                    ResourceManager.setFlagRange(983046, 2);
                    ResourceManager.close();
                    ResourceManager.getImage(16);
                    ResourceManager.release(16, 3);
                    ResourceManager.getImage(17);
                    ResourceManager.release(17, 3);
                    ResourceManager.getImage(18);
                    ResourceManager.release(18, 3);
                    // Menu metrics come from image heights. margin centres the title font in 13
                    // pixels; a font 9 pixels high gives (13 - 9) / 2 = 2.
                    Menu.rowHeight = ResourceManager.getImage(14).getHeight();
                    Menu.lineSpacing = ResourceManager.getImage(6).getHeight() + 1;
                    Menu.margin = (13 - TextRenderer.title.height) / 2;
                } catch (Exception e) {
                }
                AddonLauncher.instance.isAvailable(0);
                // Completes the bar whatever the exceptions above skipped.
                stepCount = targetSteps;
                return;
            }
            // Race loading. The option strings and the restart and quit confirm menus are built
            // here, and the options menu is built for return state 4, so the pause screens need no
            // string loading during the race.
            case 6:
                musicLabel = ResourceManager.getString(300);
                musicOnText = ResourceManager.getString(306);
                offText = ResourceManager.getString(304);
                vibrateLabel = ResourceManager.getString(301);
                vibrateOnText = ResourceManager.getString(303);
                restartConfirmMenu = new Menu(ResourceManager.getString(388), 3);
                restartConfirmMenu.addItem(ResourceManager.getString(320), 0);
                restartConfirmMenu.addItem(ResourceManager.getString(321), 1);
                restartConfirmMenu.leftLabel = ResourceManager.getString(399);
                restartConfirmMenu.rightLabel = ResourceManager.getString(396);
                restartConfirmMenu.setCursor(1);
                createOptionsMenu(4);
                quitConfirmMenu = new Menu(ResourceManager.getString(335), 3);
                quitConfirmMenu.addItem(ResourceManager.getString(320), 0);
                quitConfirmMenu.addItem(ResourceManager.getString(321), 1);
                quitConfirmMenu.leftLabel = ResourceManager.getString(399);
                quitConfirmMenu.rightLabel = ResourceManager.getString(396);
                quitConfirmMenu.setCursor(1);
                // Quick races use the fixed offset from levelTimeOffset and the class
                // BaseSprite.carClass gives the car; career races use the level's own class.
                ConfigTable.startRace(trackIndex, carIndex, levelTimeOffset(levelIndex, trackIndex),
                        gameMode == 0 ? BaseSprite.carClass(carIndex) : levelClass[levelIndex]);
                // Start time for the blinking continue prompt on the loading screen.
                loadingStart = System.currentTimeMillis();
                stepCount = targetSteps;
                return;
            // Post-race work, started by raceFinished with targetSteps 12. It updates award
            // counters and unlocks, saves, and picks the first screen to show.
            case 25: {
                // Read before ConfigTable.cleanup, because createResults later divides by this
                // value.
                raceTime = Track.nextTick();
                releaseOptionTexts();
                ConfigTable.cleanup();
                stepCount += 2;
                pendingAwards.removeAllElements();
                pendingUnlocks.removeAllElements();
                SoundPlayer.releaseCached();
                stepCount++;
                SoundPlayer.preloadEffects();
                stepCount++;
                TextRenderer.clearCache();
                stepCount++;
                Menu.init();
                stepCount++;
                // Each award fires when its counter reaches an exact value. Counters only grow, so
                // each award is queued once; the thresholds here match those addAward uses on the
                // records screen.
                if (ConfigTable.wins == 0) {
                    stats[0]++;
                    if (stats[0] == 1) {
                        pendingAwards.addElement(new int[]{216, 356});
                    }
                    if (stats[0] == 3) {
                        pendingAwards.addElement(new int[]{217, 357});
                    }
                    if (stats[0] == 6) {
                        pendingAwards.addElement(new int[]{215, 358});
                    }
                }
                if (ConfigTable.retries == 1) {
                    stats[1]++;
                    if (stats[1] == 1) {
                        pendingAwards.addElement(new int[]{216, 359});
                    }
                    if (stats[1] == 5) {
                        pendingAwards.addElement(new int[]{217, 360});
                    }
                    if (stats[1] == 10) {
                        pendingAwards.addElement(new int[]{215, 361});
                    }
                }
                // Compares the accumulated time in units of 60300 before and after adding this
                // race, so an award fires only on crossing. With a previous total of 30,100,000
                // (499 units), adding 100,000 gives 30,200,000 (500 units) and queues the first
                // award.
                int previousTime = stats[2];
                stats[2] += raceTime;
                if (previousTime / 60300 < 500 && stats[2] / 60300 >= 500) {
                    pendingAwards.addElement(new int[]{216, 362});
                }
                if (previousTime / 60300 < 1000 && stats[2] / 60300 >= 1000) {
                    pendingAwards.addElement(new int[]{217, 363});
                }
                if (previousTime / 60300 < 3000 && stats[2] / 60300 >= 3000) {
                    pendingAwards.addElement(new int[]{215, 364});
                }
                // Bonus stops accumulating once the top threshold is reached. The thresholds are
                // 5, 25 and 50 times 60300, and each fires only when the previous value was below
                // it.
                if (ConfigTable.bonusScore > 0 && stats[3] < 3015000) {
                    int previousBonus = stats[3];
                    stats[3] += ConfigTable.bonusScore;
                    if (stats[3] >= 301500 && previousBonus < 301500) {
                        pendingAwards.addElement(new int[]{216, 365});
                    }
                    if (stats[3] >= 1507500 && previousBonus < 1507500) {
                        pendingAwards.addElement(new int[]{217, 366});
                    }
                    if (stats[3] >= 3015000 && previousBonus < 3015000) {
                        pendingAwards.addElement(new int[]{215, 367});
                    }
                }
                // Counts every finished race, whatever the mode or outcome.
                stats[4]++;
                if (stats[4] == 50) {
                    pendingAwards.addElement(new int[]{216, 368});
                }
                if (stats[4] == 100) {
                    pendingAwards.addElement(new int[]{217, 369});
                }
                if (stats[4] == 300) {
                    pendingAwards.addElement(new int[]{215, 370});
                }
                // Saves as soon as a record or an award is new; it saves again after unlocks are
                // applied.
                if (newRecord || pendingAwards.size() > 0) {
                    saveState();
                }
                stepCount += 2;
                // Career unlocks apply only when ConfigTable.retries is 1.
                if (gameMode == 1 && ConfigTable.retries == 1) {
                    unlockCareerRewards();
                }
                stepCount++;
                saveState();
                stepCount++;
                // Unlock screens come first, then awards, then results. Each later stage is opened
                // by the screen before it, and nextStateAfterRace tells drawProgress where to
                // start.
                if (pendingUnlocks.size() > 0) {
                    unlockMenu = new Menu(ResourceManager.getString(244), 0);
                    unlockMenu.leftLabel = ResourceManager.getString(395);
                    showNextUnlock();
                    nextStateAfterRace = 23;
                    stepCount = targetSteps;
                    return;
                }
                stepCount++;
                if (pendingAwards.size() > 0) {
                    try {
                        ResourceManager.close();
                        // Prepares the award images. drawAward marks the same range
                        // when the last award is dismissed.
                        ResourceManager.setFlagRange(196823, 3);
                        ResourceManager.close();
                    } catch (Exception e) {
                    }
                    awardsMenu = new Menu(ResourceManager.getString(407), 0);
                    awardsMenu.leftLabel = ResourceManager.getString(395);
                    showNextAward();
                    nextStateAfterRace = 19;
                    stepCount = targetSteps;
                    return;
                }
                stepCount++;
                createResults();
                nextStateAfterRace = 14;
                stepCount = targetSteps;
                return;
            }
            // Language switch, started by drawLanguageMenu with targetSteps 10. stepCount jumps to
            // 9 before the resources are switched, and languageMenu is dropped because its labels
            // belong to the old language.
            case 27:
                try {
                    ResourceManager.markRange(13697254, 3);
                    ResourceManager.close();
                    stepCount = 9;
                    ResourceManager.selectLanguage(languageIndex);
                    ResourceManager.setFlagRange(13697254, 3);
                    ResourceManager.close();
                } catch (Exception e) {
                }
                saveState();
                languageMenu = null;
                stepCount = targetSteps;
                return;
            // Return to the menu after quitting a race, with targetSteps 30. The increments total
            // 23 and the last line fills the bar.
            case 28:
                stepCount++;
                releaseOptionTexts();
                ConfigTable.cleanup();
                stepCount++;
                TextRenderer.clearCache();
                stepCount += 10;
                Menu.init();
                stepCount += 10;
                createMainMenu();
                stepCount++;
                stepCount = targetSteps;
                break;
            default:
                break;
        }
    }

    /**
     * Quick races always get -19660. Career races look up the slot of the track in the level and
     * scale its offset by 2^14 / 25: -30 gives -491520 / 25 = -19660 after truncation, and -25
     * gives -16384.
     */
    private static int levelTimeOffset(int level, int track) {
        if (gameMode == 0) {
            return -19660;
        }
        int slot = 0;
        int i = levelTracks[levelIndex].length;
        while (i-- > 0) {
            if (levelTracks[levelIndex][i] == track) {
                slot = i;
            }
        }
        return (levelTimeOffsets[level][slot] << 14) / 25;
    }

    /**
     * Every screen change drops pending keys, so input meant for the old screen cannot act on the
     * new one.
     */
    private static void setState(int newState) {
        keyQueue.removeAllElements();
        state = newState;
    }

    /**
     * Requests the progress-screen resources, adding the backdrop when asked, and zeroes both
     * counters. Callers set targetSteps afterwards, because the value depends on the task.
     */
    private static void startProgress(boolean backdrop, boolean animated) {
        progressBackdrop = backdrop;
        progressAnimated = animated;
        try {
            ResourceManager.setFlags(6, 2);
            if (backdrop) {
                ResourceManager.setFlags(41, 2);
            }
            ResourceManager.setFlagRange(327704, 2);
            ResourceManager.close();
        } catch (Exception e) {
        }
        currentSteps = 0;
        stepCount = 0;
    }

    /**
     * Builds the main menu with commands 0 to 5, plus 6 for the add-on (appended straight to the
     * menu's vectors with payload {0, 1}) and 7 for the trial page. Trial mode disables career,
     * records and online. Building it also starts the looping menu sound 13.
     */
    private void createMainMenu() {
        mainMenu = new Menu(ResourceManager.getString(247), 3);
        mainMenu.addItem(ResourceManager.getString(248), 0);
        mainMenu.addItem(ResourceManager.getString(249), 1);
        mainMenu.addItem(ResourceManager.getString(250), 2);
        if (AddonLauncher.instance.isAvailable(0)) {
            mainMenu.labels.addElement(ResourceManager.getString(251));
            mainMenu.commands.addElement(new Integer(6));
            mainMenu.payloads.addElement(new int[]{0, 1});
        }
        if (trialMode) {
            mainMenu.setEnabled(1, false);
            mainMenu.setEnabled(2, false);
        }
        // The score client is created here so that ScoreAuthStore.isAvailable can decide whether
        // the online item appears.
        if (scoreService == null) {
            scoreService = new ScoreAuthStore(this);
        }
        if (ScoreAuthStore.isAvailable()) {
            mainMenu.addItem(ResourceManager.getString(252), 3);
            if (trialMode) {
                mainMenu.setEnabled(3, false);
            }
        }
        mainMenu.addItem(ResourceManager.getString(253), 4);
        mainMenu.addItem(ResourceManager.getString(254), 5);
        if (trialMode) {
            mainMenu.addItem(ResourceManager.getString(255), 7);
        }
        mainMenu.leftLabel = ResourceManager.getString(399);
        mainMenu.rightLabel = ResourceManager.getString(400);
        SoundPlayer.playSound(13, true);
    }

    /**
     * Copies the car and track for the current mode into carIndex and trackIndex. Career setups
     * use the level's own title, string 272 plus the level. The track item is disabled for a
     * one-track level, since there is nothing to choose.
     */
    private void createRaceSetupMenu() {
        int titleId = 256;
        if (gameMode == 0) {
            carIndex = quickCar;
            trackIndex = quickTrack;
        } else {
            titleId = 272 + levelIndex;
            carIndex = careerCars[levelIndex];
            trackIndex = careerTrack;
        }
        raceSetupMenu = new Menu(ResourceManager.getString(titleId), 0);
        raceSetupMenu.addItem(ResourceManager.getString(257), 0);
        raceSetupMenu.addItem(ResourceManager.getString(258), 1);
        raceSetupMenu.addItem(ResourceManager.getString(259), 2);
        if (gameMode == 1 && levelTracks[levelIndex].length < 2) {
            raceSetupMenu.setEnabled(2, false);
        }
        raceSetupMenu.leftLabel = ResourceManager.getString(399);
        raceSetupMenu.rightLabel = ResourceManager.getString(396);
        // Menu.reset runs before updateCarInfo loads the car image for the setup panel.
        Menu.reset();
        updateCarInfo();
        try {
            ResourceManager.close();
            ResourceManager.setFlags(trackTable[trackIndex][1], 2);
            ResourceManager.setFlags(219, 2);
            ResourceManager.close();
        } catch (Exception e) {
        }
    }

    /**
     * Public so that race code outside this class can rebuild the pause menu. drawGame and
     * resumeGame set its cursor before showing state 4.
     */
    public static void createPauseMenu() {
        pauseMenu = new Menu(ResourceManager.getString(296), 3);
        pauseMenu.addItem(ResourceManager.getString(297), 0);
        pauseMenu.addItem(ResourceManager.getString(388), 1);
        pauseMenu.addItem(ResourceManager.getString(253), 2);
        pauseMenu.addItem(ResourceManager.getString(298), 3);
        pauseMenu.leftLabel = ResourceManager.getString(399);
        pauseMenu.rightLabel = ResourceManager.getString(396);
    }

    /**
     * Loads the thumbnail offsets, then builds the level menu. The cursor is clamped because level
     * may equal levelTracks.length after the last level is finished; with 5 levels, a value of 5
     * becomes 4.
     */
    private void createLevelMenu(int level) {
        try {
            ResourceManager.setFlagRange(458971, 2);
            ResourceManager.setFlags(226, 1);
            ResourceManager.close();
        } catch (Exception e) {
        }
        trackThumbOffsets = new int[trackTable.length - 1][2];
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceManager.getBytes(226)));
        try {
            for (int i = 0; i < trackTable.length - 1; i++) {
                trackThumbOffsets[i][0] = stream.readInt();
                trackThumbOffsets[i][1] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
        }
        levelMenu = new Menu(ResourceManager.getString(271), 0);
        levelMenu.leftLabel = ResourceManager.getString(399);
        levelMenu.rightLabel = ResourceManager.getString(396);
        levelCursor = level;
        if (level >= levelTracks.length) {
            levelCursor = levelTracks.length - 1;
        }
        updateLevelLines();
    }

    /**
     * The first row shows the current top name, or "-/-" before any list is fetched. The item for
     * the player's own ranking is disabled, and the cursor moved to item 1, while track 0 has no
     * best time.
     */
    private void createOnlineMenu() {
        onlineMenu = new Menu(ResourceManager.getString(373), 6);
        String topName;
        if (topScores != null && topScores.length > 0) {
            topName = topScores[0].name;
        } else {
            topName = "-/-";
        }
        onlineMenu.addRow(new StringBuffer().append(ResourceManager.getString(380)).append("|").append(topName).toString());
        onlineMenu.addItem(ResourceManager.getString(383), 0);
        if (rankingTypes != null && rankingTypes.size() > 0) {
            onlineMenu.addItem(ResourceManager.getString(242), 1);
        }
        onlineMenu.addItem(ResourceManager.getString(384), 2);
        if (friendsEnabled) {
            onlineMenu.addItem(ResourceManager.getString(382), 3);
        }
        onlineMenu.leftLabel = ResourceManager.getString(399);
        onlineMenu.rightLabel = ResourceManager.getString(396);
        if (bestTimes[0][0] < 0) {
            onlineMenu.setEnabled(0, false);
            onlineMenu.setCursor(1);
        }
    }

    /**
     * Appends one award to awardsMenu as an icon beside wrapped text. When the icon is taller, the
     * text is centred against it. Otherwise the icon is placed inside the line band that contains
     * the centring offset: with 4 lines of 11 pixels and a 21-pixel icon, the offset is (40 - 21)
     * / 2 = 9, so it goes 9 pixels into the first line.
     */
    private static void addAward(Image image, String text) {
        TextRenderer font = TextRenderer.body;
        int textWidth = 155 - ResourceManager.getImage(218).getWidth() - 2;
        int imageHeight = ResourceManager.getImage(218).getHeight() + 1;
        textLines.removeAllElements();
        Menu.wrapText(text, textLines, textWidth, font);
        int textHeight = textLines.size() * (font.height + 1);
        awardsMenu.clear();
        awardsMenu.skip(2);
        if (imageHeight > textHeight) {
            awardsMenu.addImage(image);
            awardsMenu.skip((imageHeight - textHeight) / 2);
            for (int i = 0; i < textLines.size(); i++) {
                awardsMenu.addText((String) textLines.elementAt(i), 155 - textWidth, TextRenderer.body);
                awardsMenu.skip(TextRenderer.body.height + 2);
            }
            awardsMenu.skip((imageHeight - textHeight) / 2);
        } else {
            int imageOffset = (textHeight - imageHeight) / 2;
            for (int i = 0; i < textLines.size(); i++) {
                awardsMenu.addText((String) textLines.elementAt(i), 155 - textWidth, TextRenderer.body);
                if (imageOffset >= 0 && imageOffset < TextRenderer.body.height + 2) {
                    awardsMenu.skip(imageOffset);
                    awardsMenu.addImage(image);
                    awardsMenu.skip(TextRenderer.body.height + 2 - imageOffset);
                } else {
                    awardsMenu.skip(TextRenderer.body.height + 2);
                }
                // The offset drops by one line band per line, so the icon is drawn on the first
                // line whose band holds it and never again.
                imageOffset -= TextRenderer.body.height + 2;
            }
        }
        awardsMenu.skip(4);
    }

    /**
     * The language and reset items exist only when the menu is opened from the main menu (5). From
     * the pause menu (4) only music and vibration appear, and drawOptionsMenu refreshes their
     * labels from the cached texts.
     */
    private static void createOptionsMenu(int returnState) {
        optionsReturnState = returnState;
        optionsMenu = new Menu(ResourceManager.getString(299), 3);
        if (returnState == 5) {
            optionsMenu.addItem(ResourceManager.getString(309), 0);
        }
        optionsMenu.addItem(new StringBuffer().append(ResourceManager.getString(300)).append(": ")
                .append(ResourceManager.getString(SoundPlayer.getMusicStatus())).toString(), 1);
        optionsMenu.addItem(new StringBuffer().append(ResourceManager.getString(301)).append(" ")
                .append(ResourceManager.getString(SoundPlayer.getVibrateStatus())).toString(), 2);
        if (returnState == 5) {
            optionsMenu.addItem(ResourceManager.getString(317), 3);
        }
        optionsMenu.leftLabel = ResourceManager.getString(399);
        optionsMenu.rightLabel = ResourceManager.getString(396);
    }

    /**
     * The empty menu only receives keys; drawConnecting draws the caption and back label itself.
     */
    private void showConnecting(boolean sending) {
        sendingScore = sending;
        connectingMenu = new Menu("", -1);
    }

    /**
     * Resets scrolling and records the track whose name heads the ranking frame; the list itself
     * comes from rankingEntries.
     */
    private void openTrackPage(int titleId, int track) {
        rankingScroll = 0;
        rankingTrack = track;
        rankingMenu = new Menu(ResourceManager.getString(titleId), -1);
        rankingMenu.rightLabel = ResourceManager.getString(396);
        rankingMenu.setCursor(1);
        Menu.reset();
    }

    /**
     * Each of the three choices is preselected from its byte of rankingFilter, so the menu reopens
     * with the last filter, track and ranking type.
     */
    private void createRankingFilterMenu() {
        rankingFilterMenu = new Menu(ResourceManager.getString(243), 5);
        String[] filters = new String[FILTER_TEXT_IDS.length];
        for (int i = filters.length; --i >= 0;) {
            filters[i] = ResourceManager.getString(FILTER_TEXT_IDS[i]);
        }
        rankingFilterMenu.addChoice(ResourceManager.getString(421), filters, rankingFilter & 0xff);
        String[] tracks = new String[trackTable.length];
        for (int i = tracks.length; --i >= 0;) {
            tracks[i] = ResourceManager.getString(trackTable[i][4]);
        }
        rankingFilterMenu.addChoice(ResourceManager.getString(422), tracks, rankingFilter >> 8 & 0xff);
        String[] types = new String[rankingTypeNames.size()];
        for (int i = types.length; --i >= 0;) {
            types[i] = ResourceManager.getString(((Integer) rankingTypeNames.elementAt(i)).intValue());
        }
        rankingFilterMenu.addChoice(ResourceManager.getString(420), types, rankingFilter >> 16 & 0xff);
        rankingFilterMenu.leftLabel = ResourceManager.getString(397);
        rankingFilterMenu.rightLabel = ResourceManager.getString(396);
    }

    /**
     * Keeps only the listed codes that appear in languageCodes, compared exactly including any
     * spaces around commas. A missing or blank list, or one with no known code, leaves
     * allowedLanguages null, which permits every language.
     */
    private void parseLanguagePack(String pack) {
        if (pack != null && pack.trim().length() != 0) {
            allowedLanguages = new Vector();
            int start = 0;
            int end = 0;
            while (end != -1) {
                end = pack.indexOf(",", start);
                String code = pack.substring(start, end == -1 ? pack.length() : end);
                if (languageCodes.indexOf(code) != -1) {
                    allowedLanguages.addElement(code);
                }
                start = end + 1;
            }
            if (allowedLanguages.size() == 0) {
                allowedLanguages = null;
            }
        }
    }

    /**
     * Resets the multi-tap state and fills the buffer from the stored auth code, padded with
     * spaces. The cursor goes just after the trimmed text, so "ABC" puts it on cell 3, while a
     * full ten-character code keeps it on cell 9.
     */
    private void createAccountMenu() {
        lastTextKey = -1;
        charCycle = -1;
        nameCommitted = false;
        cursorVisible = false;
        lastTextKeyTime = 0L;
        blinkTimer = System.currentTimeMillis();
        if (nameChars != null) {
            nameChars = null;
        }
        nameChars = new char[10];
        if (scoreService == null) {
            scoreService = new ScoreAuthStore(this);
        }
        String code = scoreService != null ? scoreService.getAuthCode() : new String("          ");
        nameCursor = code.trim().length() == 10 ? code.trim().length() - 1 : code.trim().length();
        for (int i = 0; i < 10; i++) {
            nameChars[i] = i > code.length() - 1 ? ' ' : code.charAt(i);
        }
        accountMenu = new Menu(ResourceManager.getString(382), -1);
        accountMenu.leftLabel = ResourceManager.getString(395);
        accountMenu.rightLabel = ResourceManager.getString(396);
    }

    /**
     * Offers each of the seven languages that allowedLanguages permits, using the language index
     * as the command. A back label is added only for the options route (20), because the
     * first-start choice cannot be skipped.
     */
    private void createLanguageMenu(int returnState) {
        languageMenu = new Menu(ResourceManager.getString(309), 0);
        int i = -1;
        while (++i < 7) {
            if (allowedLanguages != null && allowedLanguages.indexOf(languageCodes.elementAt(i)) == -1) {
                continue;
            }
            languageMenu.addItem(ResourceManager.getString(i + 310), i);
        }
        languageMenu.setCursor(languageIndex);
        languageMenu.leftLabel = ResourceManager.getString(399);
        if (returnState == 20) {
            languageMenu.rightLabel = ResourceManager.getString(396);
        }
        languageReturnState = returnState;
    }

    private void createSoundPrompt() {
        soundPromptMenu = new Menu(ResourceManager.getString(300), 4);
        soundPromptMenu.addRow(ResourceManager.getString(245));
        soundPromptMenu.leftLabel = ResourceManager.getString(320);
        soundPromptMenu.rightLabel = ResourceManager.getString(321);
    }

    private void createTrialMenu() {
        trialMenu = new Menu(ResourceManager.getString(255), 1);
        trialMenu.addRow(new StringBuffer().append(ResourceManager.getString(412)).append("||")
                .append(ResourceManager.getString(413)).toString());
        trialMenu.leftLabel = ResourceManager.getString(320);
        trialMenu.rightLabel = ResourceManager.getString(321);
    }

    /**
     * Builds the results text from the finished race. The expression raceTime * 30 << 1 equals
     * raceTime * 60, so a lap of 3000 with raceTime 1000 shows 20. The total row uses three times
     * that numerator, making it the average over three laps.
     */
    private static void createResults() {
        resultsMenu = new Menu(ResourceManager.getString(gameMode == 0 ? 256 : 249), 3);
        resultsRows = new String[4][3];
        carConfig = BaseSprite.loadConfig(BaseSprite.playerCars[carIndex][0]);
        resultsCarText = ResourceManager.getString(292);
        switch (carConfig[7]) {
            case 1:
            case 2:
            case 3:
                resultsCarText = new StringBuffer().append(resultsCarText).append(carConfig[7]).toString();
                break;
            default:
                break;
        }
        resultsCarText = new StringBuffer().append(resultsCarText).append(" / ").toString();
        resultsCarText = new StringBuffer().append(resultsCarText)
                .append(ResourceManager.getString(BaseSprite.playerCars[carIndex][5])).toString();
        // Lap rows 0 to 2 take their labels from string 289 followed by the lap number; row 3 is
        // filled separately below.
        for (int lap = 0; lap < ConfigTable.scoreSteps.length; lap++) {
            int lapTime = ConfigTable.scoreSteps[lap];
            int speed = (raceTime * 30 << 1) / lapTime;
            resultsRows[lap][0] = new StringBuffer().append(ResourceManager.getString(289)).append(" ").append(lap + 1).toString();
            resultsRows[lap][1] = ConfigTable.formatScore(lapTime).toString();
            resultsRows[lap][2] = new StringBuffer().append(speed).append(ResourceManager.getString(291)).toString();
        }
        int averageSpeed = (raceTime * 3 * 30 << 1) / ConfigTable.totalScore;
        resultsRows[3][0] = ResourceManager.getString(290);
        resultsRows[3][1] = ConfigTable.formatScore(ConfigTable.totalScore).toString();
        resultsRows[3][2] = new StringBuffer().append(averageSpeed).append(ResourceManager.getString(291)).toString();
        Menu.reset();
        // Starts the reveal animation at step -1, which drawResults holds for one second.
        resultsTimer = System.currentTimeMillis();
        resultsStep = -1;
        blinkOn = true;
    }

    /**
     * Career menus offer the next track (2) when this track is not the level's last slot; on the
     * last slot of levels 0 to 3 they offer the next level (4) instead. Both are disabled after
     * more than one retry. Submission (0) is disabled, and the cursor moved to retry, unless the
     * race set a record.
     */
    private void createPostRaceMenu() {
        if (scoreService == null) {
            scoreService = new ScoreAuthStore(this);
        }
        if (gameMode != 0) {
            postRaceMenu = new Menu(ResourceManager.getString(271), 3);
            if (ScoreAuthStore.isAvailable()) {
                postRaceMenu.addItem(ResourceManager.getString(387), 0);
            }
            postRaceMenu.addItem(ResourceManager.getString(388), 1);
            for (int i = 0; i < levelTracks[levelIndex].length; i++) {
                if (levelTracks[levelIndex][i] == trackIndex) {
                    if (i < levelTracks[levelIndex].length - 1) {
                        postRaceMenu.addItem(ResourceManager.getString(393), 2);
                        break;
                    }
                    if (levelIndex < 4) {
                        postRaceMenu.addItem(ResourceManager.getString(425), 4);
                    }
                }
            }
            if (ConfigTable.retries > 1) {
                postRaceMenu.setEnabled(2, false);
                postRaceMenu.setEnabled(4, false);
            }
            if (!newRecord) {
                if (ScoreAuthStore.isAvailable()) {
                    postRaceMenu.setEnabled(0, false);
                }
                postRaceMenu.setCursor(1);
            }
        } else {
            postRaceMenu = new Menu(ResourceManager.getString(256), 3);
            if (ScoreAuthStore.isAvailable()) {
                postRaceMenu.addItem(ResourceManager.getString(387), 0);
            }
            postRaceMenu.addItem(ResourceManager.getString(388), 1);
            if (!newRecord) {
                if (ScoreAuthStore.isAvailable()) {
                    postRaceMenu.setEnabled(0, false);
                }
                postRaceMenu.setCursor(1);
            }
        }
        postRaceMenu.addItem(ResourceManager.getString(298), 3);
        postRaceMenu.leftLabel = ResourceManager.getString(399);
    }

    /**
     * Draws the screen for the current state and lets that screen consume queued keys. The
     * painting flag drops any paint that starts while another is in progress.
     */
    protected final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        // Keeps the looping menu sound 13 playing on every screen except the race, the loading
        // screen, the splash, the connecting screen and options. It is also not restarted while
        // optionsReturnState is 4.
        if (state != 2 && state != 6 && state != 42 && state != 31 && state != 20 && optionsReturnState != 4) {
            SoundPlayer.playSound(13, true);
        }
        switch (state) {
            // The first paint initialises resources, loads language 0 so the progress title can be
            // shown, reads the seven language codes and shows the first splash without waiting for
            // a key.
            case 0: {
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                stepCount = 0;
                currentSteps = 0;
                targetSteps = 12;
                ResourceManager.initialize();
                ResourceManager.selectLanguage(0);
                try {
                    ResourceManager.setFlags(22, 2);
                    ResourceManager.setFlags(23, 2);
                    ResourceManager.setFlagRange(13697254, 3);
                    ResourceManager.close();
                } catch (Exception e) {
                }
                pixelBuffer = new int[9680];
                try {
                    ResourceManager.setFlagRange(13697254, 3);
                    ResourceManager.close();
                    languageCodes = new Vector();
                    int i = -1;
                    while (++i < 7) {
                        languageCodes.addElement(ResourceManager.getString(i + 233));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                progressTitle = ResourceManager.getString(414);
                startProgress(true, false);
                showSplash(22, false);
                setState(42);
                break;
            }
            case 1:
                drawProgress(g);
                break;
            case 2:
                drawGame(g);
                break;
            case 3:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 220);
                g.setFont(Font.getDefaultFont());
                g.setColor(0);
                g.drawString(null, 0, 0, 20);
                break;
            case 4:
                drawPauseMenu(g);
                break;
            case 5:
                drawMainMenu(g);
                break;
            case 6:
                drawLoadingScreen(g);
                break;
            case 7:
                drawHelpMenu(g);
                break;
            case 8:
                drawHelpText(g);
                break;
            case 9:
                drawExitConfirm(g);
                break;
            case 10:
                drawOnlineMenu(g);
                break;
            case 11:
                drawRaceSetup(g);
                break;
            case 12:
                drawCarMenu(g);
                break;
            case 13:
                drawQuitConfirm(g);
                break;
            case 14:
                drawResults(g);
                break;
            case 15:
                drawTrackMenu(g);
                break;
            case 16:
                drawRecordsMenu(g);
                break;
            case 17:
                drawBestTimes(g);
                break;
            case 18:
                drawAwards(g);
                break;
            case 19:
                drawAward(g);
                break;
            case 20:
                drawOptionsMenu(g);
                break;
            case 21:
                drawResetConfirm(g);
                break;
            case 22:
                drawLevelSelect(g);
                break;
            case 23:
                drawUnlock(g);
                break;
            case 24:
                drawPostRaceMenu(g);
                break;
            case 25:
                drawProgress(g);
                break;
            case 26:
                drawRestartConfirm(g);
                break;
            case 27:
                drawProgress(g);
                break;
            case 28:
                drawProgress(g);
                break;
            case 30:
                drawRegisterMenu(g);
                break;
            case 31:
                drawConnecting(g);
                break;
            case 32:
                drawConnectionError(g);
                break;
            case 33:
                drawRanking(g);
                break;
            case 34:
                drawRankingFilter(g);
                break;
            case 35:
                drawNameInput(g);
                break;
            case 36:
                drawAccountMenu(g);
                break;
            case 37:
                drawAccountInfo(g);
                break;
            case 38:
                drawScoreSent(g);
                break;
            case 39:
                drawNoFriends(g);
                break;
            case 40:
                drawLanguageMenu(g);
                break;
            case 41:
                drawSoundPrompt(g);
                break;
            case 42:
                drawSplashScreen(g);
                break;
            case 43:
                // Reached when a splash ends. The first splash starts the start-up thread; the
                // second, shown after the sound prompt, releases both splash images and opens the
                // main menu.
                switch (splashImageId) {
                    case 22:
                        setState(1);
                        new Thread(this).start();
                        break;
                    case 23:
                        try {
                            ResourceManager.markFlags(22, 2);
                            ResourceManager.markFlags(23, 2);
                            ResourceManager.close();
                        } catch (Exception e) {
                        }
                        splashImage = null;
                        createMainMenu();
                        keyQueue.removeAllElements();
                        setState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                drawTrialMenu(g);
                break;
            default:
                break;
        }
        // frameTime is a smoothed value, (3 * old + new) / 4. With frameTime 49, 1000 / 50 = 20
        // and 10000 / 50 % 10 = 0, so the readout is "20.0".
        if (fpsEnabled) {
            long now = System.currentTimeMillis();
            frameTime = frameTime * 3 + (int) (now - lastFrameTime) >> 2;
            lastFrameTime = now;
            String fps = new StringBuffer().append(Integer.toString(1000 / (frameTime + 1))).append(".")
                    .append(Integer.toString(10000 / (frameTime + 1) % 10)).toString();
            if (TextRenderer.title != null) {
                TextRenderer.title.drawText(fps, 4, 0, g);
            }
        }
        painting = false;
    }

    /**
     * Advances the visible bar one step per frame toward stepCount. Only when the bar has caught
     * up and the worker has reached targetSteps does it release the progress images and open the
     * screen that follows the task in state.
     */
    private void drawProgress(Graphics g) {
        Menu.drawBackground(g, progressBackdrop);
        int barY = 203 - ResourceManager.getImage(25).getHeight();
        if (currentSteps < stepCount) {
            currentSteps++;
        }
        Menu.drawProgressBar(g, 20, barY, currentSteps, targetSteps, progressAnimated);
        if (currentSteps == stepCount && stepCount == targetSteps) {
            ResourceManager.release(25, 2);
            ResourceManager.release(24, 2);
            ResourceManager.release(26, 2);
            ResourceManager.release(28, 2);
            ResourceManager.release(27, 2);
            ResourceManager.release(29, 2);
            progressTitle = null;
            switch (state) {
                case 1:
                    // With no saved language, start-up continues at the language menu, which comes
                    // back to the sound prompt (41) through state 27.
                    if (languageIndex == -1) {
                        createLanguageMenu(41);
                        setState(40);
                        return;
                    }
                    try {
                        ResourceManager.selectLanguage(languageIndex);
                        ResourceManager.setFlagRange(13697254, 3);
                        ResourceManager.close();
                    } catch (Exception e) {
                    }
                    createSoundPrompt();
                    setState(41);
                    return;
                case 25:
                    setState(nextStateAfterRace);
                    return;
                case 27:
                    keyQueue.removeAllElements();
                    // Returns to the sound prompt on first start; otherwise rebuilds the options
                    // menu so its labels use the new language.
                    setState(languageReturnState);
                    if (languageReturnState == 41) {
                        createSoundPrompt();
                        return;
                    }
                    createOptionsMenu(5);
                    return;
                case 28:
                    setState(5);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Drops the texts and menus that run() builds for a race; runs 25 and 28 call it after the
     * race ends.
     */
    private static void releaseOptionTexts() {
        musicLabel = null;
        musicOnText = null;
        offText = null;
        vibrateOnText = null;
        vibrateLabel = null;
        restartConfirmMenu = null;
        optionsMenu = null;
        quitConfirmMenu = null;
    }

    /**
     * Picks a hint id from 343 upward: cheats[2] fixes 343, otherwise a random offset over 10 ids
     * (343 to 352), or 13 ids (to 355) with friends. It then wraps the hint and resets the bar to
     * 0 of 100 for race loading.
     */
    private static void prepareLoading() {
        try {
            ResourceManager.close();
            int hintId = cheats[2] ? 343 : 343 + MathUtil.nextRandom() % ((friendsEnabled ? 355 : 352) - 343 + 1);
            ResourceManager.setFlagRange(327704, 2);
            ResourceManager.close();
            Menu.wrapText(ResourceManager.getString(hintId), hintLines, 148, TextRenderer.body);
            progressTitle = ResourceManager.getString(414);
            continuePrompt = ResourceManager.getString(424);
            currentSteps = 0;
            stepCount = 0;
            targetSteps = 100;
            SoundPlayer.releaseCached();
            SoundPlayer.preloadMusic();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the main menu. It first notices when the add-on has finished, then dispatches the
     * selected item.
     */
    private void drawMainMenu(Graphics g) {
        if (addonActive && AddonLauncher.instance != null && !AddonLauncher.instance.isRunning()) {
            addonActive = false;
            SoundPlayer.resumeAll();
            SoundPlayer.playSound(13, true);
        }
        mainMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            mainMenu.handleKey(key);
            // 388 is a press of the FIRE code 132 and 262 a press of internal code 6; both confirm
            // the highlighted item.
            if (key == 388 || key == 262) {
                switch (mainMenu.selectedIndex()) {
                    case 0:
                        mainMenu = null;
                        gameMode = 0;
                        createRaceSetupMenu();
                        SoundPlayer.playSound(8, false);
                        setState(11);
                        return;
                    case 1:
                        mainMenu = null;
                        gameMode = 1;
                        createLevelMenu(levelsCompleted);
                        SoundPlayer.playSound(8, false);
                        setState(22);
                        return;
                    case 2:
                        mainMenu = null;
                        recordsMenu = new Menu(ResourceManager.getString(250), 3);
                        recordsMenu.addItem(ResourceManager.getString(242), 0);
                        recordsMenu.addItem(ResourceManager.getString(404), 1);
                        recordsMenu.leftLabel = ResourceManager.getString(399);
                        recordsMenu.rightLabel = ResourceManager.getString(396);
                        SoundPlayer.playSound(8, false);
                        setState(16);
                        return;
                    case 3:
                        mainMenu = null;
                        registerMenu = new Menu(ResourceManager.getString(374), 4);
                        registerMenu.addRow(ResourceManager.getString(375));
                        registerMenu.leftLabel = ResourceManager.getString(395);
                        registerMenu.rightLabel = ResourceManager.getString(396);
                        registerMenu.setCursor(1);
                        setState(30);
                        return;
                    case 4:
                        mainMenu = null;
                        createOptionsMenu(5);
                        SoundPlayer.playSound(8, false);
                        setState(20);
                        return;
                    case 5:
                        mainMenu = null;
                        helpMenu = new Menu(ResourceManager.getString(327), 3);
                        helpMenu.addItem(ResourceManager.getString(328), 0);
                        helpMenu.addItem(ResourceManager.getString(329), 1);
                        helpMenu.addItem(ResourceManager.getString(330), 2);
                        helpMenu.addItem(ResourceManager.getString(331), 3);
                        helpMenu.addItem(ResourceManager.getString(332), 4);
                        helpMenu.addItem(ResourceManager.getString(252), 5);
                        helpMenu.addItem(ResourceManager.getString(333), 6);
                        helpMenu.leftLabel = ResourceManager.getString(399);
                        helpMenu.rightLabel = ResourceManager.getString(396);
                        SoundPlayer.playSound(8, false);
                        setState(7);
                        return;
                    case 6:
                        if (AddonLauncher.instance.isAvailable(0)) {
                            SoundPlayer.pauseAll();
                            AddonLauncher.instance.launch();
                            addonActive = true;
                        }
                        return;
                    case 7:
                        mainMenu = null;
                        SoundPlayer.stopAll();
                        createTrialMenu();
                        setState(50);
                        return;
                    default:
                        break;
                }
            }
            // 263, a press of internal code 7, is the back key everywhere; here it opens the exit
            // confirmation.
            if (key == 263) {
                exitConfirmMenu = new Menu(ResourceManager.getString(334), 3);
                exitConfirmMenu.addItem(ResourceManager.getString(320), 0);
                exitConfirmMenu.addItem(ResourceManager.getString(321), 1);
                exitConfirmMenu.leftLabel = ResourceManager.getString(399);
                exitConfirmMenu.rightLabel = ResourceManager.getString(396);
                exitConfirmMenu.setCursor(1);
                SoundPlayer.playSound(9, false);
                setState(9);
                return;
            }
        }
    }

    private void updateLevelLines() {
        if (levelLines == null) {
            levelLines = new String[6];
        }
        levelLines[0] = new StringBuffer().append(ResourceManager.getString(431)).append(" ").append(levelClass[levelCursor]).toString();
        levelLines[1] = ResourceManager.getString(432);
        levelLines[2] = new StringBuffer().append(ResourceManager.getString(433)).append(" 1: ")
                .append(ResourceManager.getString(trackTable[levelTracks[levelCursor][0]][4])).toString();
        Vector vector = new Vector();
        Menu.wrapText(levelLines[2], vector, 150, TextRenderer.body);
        levelLines[2] = (String) vector.elementAt(0);
        if (vector.size() > 1) {
            levelLines[3] = (String) vector.elementAt(1);
        } else {
            levelLines[3] = "";
        }
        vector.removeAllElements();
        if (levelTracks[levelCursor].length > 1) {
            levelLines[4] = new StringBuffer().append(ResourceManager.getString(433)).append(" 2: ")
                    .append(ResourceManager.getString(trackTable[levelTracks[levelCursor][1]][4])).toString();
            Menu.wrapText(levelLines[4], vector, 150, TextRenderer.body);
            levelLines[4] = (String) vector.elementAt(0);
            if (vector.size() > 1) {
                levelLines[5] = (String) vector.elementAt(1);
            } else {
                levelLines[5] = "";
            }
        } else {
            levelLines[4] = levelLines[5] = "";
        }
        if (levelCursor > levelsCompleted) {
            levelMenu.leftLabel = null;
            return;
        }
        levelMenu.leftLabel = ResourceManager.getString(399);
    }

    /**
     * Draws the level panel and processes keys. Left and right wrap around all levels, select only
     * works on unlocked levels, and back returns to the main menu.
     */
    private void drawLevelSelect(Graphics g) {
        levelMenu.paint(g);
        int top = Menu.getMargin(0);
        int panelHeight = (TextRenderer.body.height + 2) * 6 + 14 + 21 + Menu.getLineStep();
        int panelTop = top + (207 - top - panelHeight) / 2;
        int panelBottom = panelTop + panelHeight;
        Menu.drawFrame(g, ResourceManager.getString(272 + levelCursor), null, 7, panelTop, 162, panelHeight,
                levelCursor <= levelsCompleted);
        g.setClip(0, 0, 176, 220);
        int indent = TextRenderer.body.stringWidth(new StringBuffer().append(ResourceManager.getString(433)).append(" 2: ").toString());
        int y = panelTop + Menu.getLineStep() + 4;
        for (int i = 0; i < levelLines.length; i++) {
            if (i != 3 && i != 5) {
                TextRenderer.body.drawText(levelLines[i], 11, y, g);
            } else {
                TextRenderer.body.drawText(levelLines[i], indent + 11, y, g);
            }
            y += TextRenderer.body.height + 2;
        }
        int firstTrack = levelTracks[levelCursor][0];
        Image firstImage = ResourceManager.getImage(firstTrack + 223);
        int secondTrack = levelTracks[levelCursor].length > 1 ? levelTracks[levelCursor][1] : -1;
        Image secondImage = secondTrack != -1 ? ResourceManager.getImage(secondTrack + 223) : null;
        // Both thumbnails share a 92-pixel strip split by a 1-pixel gap. With two tracks the width
        // is 93, x is (176 - 93) >> 1 = 41 and each half is 46 wide, so the second starts at 41 +
        // 47 = 88.
        int thumbsWidth = 92 + (secondTrack != -1 ? 1 : 0);
        int thumbX = 176 - thumbsWidth >> 1;
        int thumbY = panelBottom - 21 - 10;
        g.setClip(thumbX, thumbY, secondTrack == -1 ? thumbsWidth : thumbsWidth - 1 >> 1, 21);
        g.drawImage(firstImage, thumbX - trackThumbOffsets[firstTrack][0], thumbY - trackThumbOffsets[firstTrack][1], 0);
        int halfWidth = thumbsWidth - 1 >> 1;
        if (secondImage != null) {
            int secondX = thumbX + (halfWidth + 1);
            g.setClip(secondX, thumbY, halfWidth, 21);
            g.drawImage(secondImage, secondX - trackThumbOffsets[secondTrack][0], thumbY - trackThumbOffsets[secondTrack][1], 0);
        }
        g.setClip(0, 0, 176, 220);
        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (levelCursor > levelsCompleted) {
            Image lock = ResourceManager.getImage(38);
            g.drawImage(lock, 166 - lock.getWidth(), panelTop + Menu.getLineStep() + 1, 20);
        } else {
            // Finished slots get a done badge and slots past the next one get a lock; the next
            // slot to play is left unmarked.
            int i = levelTracks[levelCursor].length;
            while (--i >= 0) {
                if (levelProgress[levelCursor] > i) {
                    Image done = ResourceManager.getImage(44);
                    g.drawImage(done, 43 + i * 92 / 2, panelBottom - 6 - done.getHeight(), 20);
                    continue;
                }
                if (levelProgress[levelCursor] < i) {
                    Image lock = ResourceManager.getImage(38);
                    g.drawImage(lock, 43 + i * 92 / 2, panelBottom - 6 - lock.getHeight(), 20);
                }
            }
        }
        g.drawImage(ResourceManager.getImage(33), leftShift + 18, panelBottom - 10 - 12, 3);
        g.drawImage(ResourceManager.getImage(34), rightShift + 157, panelBottom - 10 - 12, 3);
        if (arrowOffset < 0) {
            arrowOffset++;
        } else if (arrowOffset > 0) {
            arrowOffset--;
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            // Select on a locked level falls through to the navigation branch, where it does
            // nothing.
            if (key != 388 && key != 262 || levelCursor > levelsCompleted) {
                if (key == 263) {
                    try {
                        ResourceManager.markRange(458971, 3);
                        ResourceManager.markFlags(226, 1);
                        ResourceManager.close();
                    } catch (Exception e) {
                    }
                    levelMenu = null;
                    levelLines = null;
                    trackThumbOffsets = null;
                    createMainMenu();
                    mainMenu.setCursor(1);
                    keyQueue.removeAllElements();
                    SoundPlayer.playSound(9, false);
                    setState(5);
                    return;
                }
                if (key == 384) {
                    // Adding levelTracks.length before the modulo keeps the result non-negative
                    // when moving left from 0.
                    levelCursor = (levelTracks.length + levelCursor - 1) % levelTracks.length;
                    updateLevelLines();
                    arrowOffset = -2;
                }
                if (key == 385) {
                    levelCursor = (levelCursor + 1) % levelTracks.length;
                    updateLevelLines();
                    arrowOffset = 2;
                }
                continue;
            }
            // Starts the level at its first unfinished track, or at its first track once every
            // slot is done.
            levelIndex = levelCursor;
            if (levelProgress[levelIndex] < levelTracks[levelIndex].length) {
                careerTrack = levelTracks[levelIndex][levelProgress[levelIndex]];
            } else {
                careerTrack = levelTracks[levelIndex][0];
            }
            levelMenu = null;
            levelLines = null;
            trackThumbOffsets = null;
            try {
                ResourceManager.markRange(458971, 3);
                ResourceManager.markFlags(226, 1);
                ResourceManager.close();
            } catch (Exception e) {
            }
            SoundPlayer.playSound(8, false);
            createRaceSetupMenu();
            setState(11);
            return;
        }
    }

    /**
     * Draws the race setup screen: car on the left, track on the right, and each set's name above
     * it. Keys can start the race (0), open the car chooser (1) or open the track chooser (2).
     */
    private void drawRaceSetup(Graphics g) {
        raceSetupMenu.paint(g);
        int top = Menu.getMargin(3) + 2;
        int height = 207 - top;
        int titleHeight = Menu.getLineStep();
        Menu.drawPanel(g, 0, top + titleHeight, 176, height - titleHeight, true, true);
        g.setClip(0, 0, 176, 220);
        Menu.drawBox(g, 0, top, 87);
        Menu.drawBox(g, 89, top, 87);
        g.setClip(0, 0, 176, 220);
        Menu.drawCaption(g, ResourceManager.getString(BaseSprite.playerCars[carIndex][5]), 2, top, 84);
        Menu.drawCaption(g, ResourceManager.getString(trackTable[trackIndex][4]), 90, top, 84);
        g.setClip(0, 0, 176, 220);
        g.setColor(5570560);
        g.fillRect(87, top, 2, height);
        g.drawImage(carImage, 44 - carImage.getWidth() / 2,
                top + titleHeight + (height - titleHeight) / 2 - carImage.getHeight() / 2, 20);
        Image trackImage = ResourceManager.getImage(trackTable[trackIndex][1]);
        g.drawImage(trackImage, 132 - trackImage.getWidth() / 2,
                top + titleHeight + (height - titleHeight) / 2 - trackImage.getHeight() / 2, 20);
        if (trackTable[trackIndex][4] == 288) {
            g.drawImage(ResourceManager.getImage(219), 90, top + 10 + 3 + 4, 20);
        }
        // In career mode a done badge is drawn when the chosen track is a finished slot of this
        // level.
        if (gameMode == 1) {
            int i = levelTracks[levelIndex].length;
            while (--i >= 0) {
                if (trackIndex == levelTracks[levelIndex][i] && levelProgress[levelIndex] > i) {
                    g.drawImage(ResourceManager.getImage(44), 90, top + 10 + 3 + 4, 20);
                }
            }
        }
        Menu.update();
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            raceSetupMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (raceSetupMenu.selectedIndex()) {
                    case 0:
                        // Drops the car preview and the setup resources before the loading thread
                        // starts, then shows loading state 6.
                        releaseCarInfo();
                        ResourceManager.release(trackTable[trackIndex][1], 3);
                        ResourceManager.release(219, 3);
                        Menu.release();
                        SoundPlayer.stopAll();
                        prepareLoading();
                        raceSetupMenu = null;
                        hintTimer = System.currentTimeMillis();
                        hintPage = 0;
                        setState(6);
                        new Thread(this).start();
                        return;
                    case 1:
                        carMenu = new Menu(ResourceManager.getString(261), 0);
                        carMenu.leftLabel = ResourceManager.getString(399);
                        carMenu.rightLabel = ResourceManager.getString(396);
                        savedCarIndex = carIndex;
                        // The car chooser edits carColors, starting from the saved colours, so
                        // backing out can restore them.
                        System.arraycopy(ConfigTable.savedTuning, 0, carColors, 0, ConfigTable.savedTuning.length);
                        updateCarInfo();
                        SoundPlayer.playSound(8, false);
                        setState(12);
                        return;
                    case 2:
                        trackMenu = new Menu(ResourceManager.getString(260), 0);
                        trackMenu.leftLabel = ResourceManager.getString(399);
                        trackMenu.rightLabel = ResourceManager.getString(396);
                        try {
                            ResourceManager.setFlagRange(458971, 2);
                            ResourceManager.close();
                        } catch (Exception e) {
                        }
                        savedTrackIndex = trackIndex;
                        Menu.reset();
                        // A locked track hides the select label.
                        if (isTrackLocked(trackIndex)) {
                            trackMenu.leftLabel = null;
                        } else {
                            trackMenu.leftLabel = ResourceManager.getString(399);
                        }
                        SoundPlayer.playSound(8, false);
                        setState(15);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                SoundPlayer.playSound(9, false);
                releaseCarInfo();
                raceSetupMenu = null;
                ResourceManager.release(458971 + trackIndex, 3);
                // Quick races return to the main menu with its first item highlighted; career
                // races return to the level menu on the same level.
                if (gameMode == 0) {
                    createMainMenu();
                    mainMenu.setCursor(0);
                    setState(5);
                    return;
                }
                createLevelMenu(levelIndex);
                levelMenu.setCursor(levelIndex);
                setState(22);
                return;
            }
        }
    }

    /**
     * Draws the car chooser with its stats, image, colour palette and lock icon. Left and right
     * cycle through the cars, up and down cycle the colour, select confirms and back restores the
     * earlier car and colours.
     */
    private void drawCarMenu(Graphics g) {
        carMenu.paint(g);
        int top = Menu.getMargin(0) + 2;
        Menu.drawFrame(g, ResourceManager.getString(BaseSprite.playerCars[carIndex][5]), null, 2, top, 172, 201 - top,
                !carLocked[carIndex]);
        int infoTop = top + 4 + TextRenderer.body.height + 4;
        int y = infoTop + (201 - infoTop) / 4 - TextRenderer.body.height * 3 / 2 - 2;
        TextRenderer.body.drawTextAnchored(carClassText, 88, y, g, 17);
        y += TextRenderer.body.height + 2;
        TextRenderer.body.drawTextAnchored(carHandlingText, 88, y, g, 17);
        y += TextRenderer.body.height + 2;
        TextRenderer.body.drawTextAnchored(carSpeedText, 88, y, g, 17);
        int imageY = infoTop + (201 - infoTop) * 3 / 4 - 2;
        g.drawImage(carImage, 88, imageY, 3);
        int imageWidth = carImage.getWidth();
        int arrowWidth = ResourceManager.getImage(33).getWidth();
        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (arrowOffset < 0) {
            arrowOffset++;
        } else if (arrowOffset > 0) {
            arrowOffset--;
        }
        Image paletteTop = ResourceManager.getImage(35);
        Image paletteBottom = ResourceManager.getImage(36);
        int swatchWidth = paletteTop.getWidth();
        int swatchHeight = (swatchWidth << 1) / 3;
        int paletteX = 170 - swatchWidth;
        int paletteY = top + 4 + TextRenderer.body.height + 4;
        paletteY -= 2;
        paletteY += 2;
        int paletteEnd = 197 - paletteBottom.getHeight();
        g.drawImage(paletteTop, paletteX, paletteY, 20);
        int swatchTop = paletteY + (paletteTop.getHeight() + 2);
        // The palette shows as many swatch rows as fit, with the current colour in the middle. For
        // a 100-pixel gap and 20-pixel rows there are 5 rows and selectedRow starts at 2, so the
        // rows show colours c+2 down to c-2. The outline is drawn when the counter reaches 0, on
        // the third row.
        int selectedRow = (paletteEnd - swatchTop) / (swatchHeight + 2) / 2;
        g.setClip(paletteX, swatchTop, swatchWidth, paletteEnd - swatchTop);
        int rowY = swatchTop + (paletteEnd - swatchTop) % (swatchHeight + 2) / 2;
        int color = (carColors[carIndex] + selectedRow) % ConfigTable.colors.length;
        while (rowY + swatchHeight < paletteEnd) {
            g.setColor(MathUtil.blend(16711680, ConfigTable.colors[color][0], ConfigTable.colors[color][1],
                    ConfigTable.colors[color][2]));
            g.fillRect(paletteX + 1, rowY + 1, swatchWidth - 2, swatchHeight - 2);
            if (selectedRow == 0) {
                g.setColor(0);
                g.drawRect(paletteX + 1, rowY + 1, swatchWidth - 2, swatchHeight - 2);
                g.setColor(16777215);
                g.drawRect(paletteX, rowY, swatchWidth - 2, swatchHeight - 2);
            }
            color = (color + ConfigTable.colors.length - 1) % ConfigTable.colors.length;
            rowY += swatchHeight + 2;
            selectedRow--;
        }
        g.setClip(0, 0, 176, 220);
        g.drawImage(paletteBottom, paletteX, paletteEnd - 2, 20);
        if (carLocked[carIndex]) {
            Image lock = ResourceManager.getImage(38);
            g.drawImage(lock, 7, 200 - lock.getHeight() - 3, 20);
        }
        g.drawImage(ResourceManager.getImage(33), (176 - imageWidth - arrowWidth) / 2 - 4 + leftShift, imageY, 3);
        g.drawImage(ResourceManager.getImage(34), (imageWidth + 176 + arrowWidth) / 2 + 4 + rightShift, imageY, 3);
        Menu.update();
        // Drops keys that arrived after the change made on the previous frame.
        if (inputLocked) {
            inputLocked = false;
            keyQueue.removeAllElements();
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            // Select on a locked car falls through to the navigation branch, so only an unlocked
            // car can be confirmed.
            if (key != 388 && key != 262 || carLocked[carIndex]) {
                if (key == 384) {
                    inputLocked = true;
                    // Skips every car that isCarBarred rejects for the current level or track;
                    // the loop ends only when it reaches a car it accepts.
                    while (isCarBarred(carIndex = (carIndex + BaseSprite.playerCars.length - 1) % BaseSprite.playerCars.length)) {
                    }
                    if (carLocked[carIndex]) {
                        carMenu.leftLabel = null;
                    } else {
                        carMenu.leftLabel = ResourceManager.getString(399);
                    }
                    updateCarInfo();
                    arrowOffset = -2;
                    SoundPlayer.playSound(8, false);
                }
                if (key == 385) {
                    inputLocked = true;
                    while (isCarBarred(carIndex = (carIndex + 1) % BaseSprite.playerCars.length)) {
                    }
                    if (carLocked[carIndex]) {
                        carMenu.leftLabel = null;
                    } else {
                        carMenu.leftLabel = ResourceManager.getString(399);
                    }
                    updateCarInfo();
                    arrowOffset = 2;
                    SoundPlayer.playSound(9, false);
                }
                // Up and down move through ConfigTable.colors with wrap-around, and only for
                // unlocked cars.
                if (key == 386 && !carLocked[carIndex]) {
                    inputLocked = true;
                    carColors[carIndex] = (carColors[carIndex] + 1) % ConfigTable.colors.length;
                    updateCarInfo();
                    SoundPlayer.playSound(8, false);
                }
                if (key == 387 && !carLocked[carIndex]) {
                    inputLocked = true;
                    carColors[carIndex] = (carColors[carIndex] - 1 + ConfigTable.colors.length) % ConfigTable.colors.length;
                    updateCarInfo();
                    SoundPlayer.playSound(9, false);
                }
                if (key == 263) {
                    System.arraycopy(ConfigTable.savedTuning, 0, carColors, 0, ConfigTable.savedTuning.length);
                    carIndex = savedCarIndex;
                    updateCarInfo();
                    carConfig = null;
                    carMenu = null;
                    keyQueue.removeAllElements();
                    SoundPlayer.playSound(9, false);
                    setState(11);
                    return;
                }
                continue;
            }
            // Confirming stores the car for the current mode and saves the edited colours into
            // ConfigTable.savedTuning.
            carConfig = null;
            carMenu = null;
            keyQueue.removeAllElements();
            SoundPlayer.playSound(8, false);
            if (gameMode == 0) {
                quickCar = carIndex;
            } else {
                careerCars[levelIndex] = carIndex;
            }
            System.arraycopy(carColors, 0, ConfigTable.savedTuning, 0, ConfigTable.savedTuning.length);
            setState(11);
            return;
        }
    }

    // true when the car may not be used in the current level or on the current track
    private static boolean isCarBarred(int car) {
        // Career levels cap the car's first playerCars value by level class: 167 for class 1, 161
        // for class 2 and 155 for class 3. Outside career, the track with name id 288 accepts only
        // cars 0 to 8.
        if (gameMode == 1) {
            int carClass = BaseSprite.playerCars[car][0];
            switch (levelClass[levelIndex]) {
                case 1:
                    return carClass > 167;
                case 2:
                    return carClass > 161;
                case 3:
                    return carClass > 155;
                default:
                    break;
            }
        }
        if (trackTable[trackIndex][4] == 288) {
            switch (car) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Draws the track chooser: map, track image, overlay, lock or done badge. Keys cycle the
     * tracks and confirm or cancel, and either exit returns to the setup screen with the setup
     * resources reloaded.
     */
    private void drawTrackMenu(Graphics g) {
        trackMenu.paint(g);
        int top = Menu.getMargin(0) + 2;
        Image trackImage = ResourceManager.getImage(trackTable[trackIndex][1]);
        Image mapImage = ResourceManager.getImage(trackTable[trackIndex][5]);
        int mapWidth = mapImage.getWidth();
        int bottom = top + mapImage.getHeight() + Menu.getLineStep();
        int mapX = (176 - mapWidth) / 2;
        Menu.drawFrame(g, ResourceManager.getString(trackTable[trackIndex][4]), null, mapX - 2, top, mapWidth + 4,
                bottom - top + 2, !isTrackLocked(trackIndex));
        g.setClip(0, 0, 176, 220);
        int mapY = top + Menu.getLineStep();
        g.drawImage(mapImage, mapX, mapY, 20);
        g.drawImage(trackImage, (176 - trackImage.getWidth()) / 2, bottom - 4 - trackImage.getHeight(), 20);
        if (trackTable[trackIndex][4] == 288) {
            g.drawImage(ResourceManager.getImage(219), mapX + 1,
                    mapY + mapImage.getHeight() - 1 - ResourceManager.getImage(219).getHeight(), 20);
        }
        int leftShift = arrowOffset < 0 ? arrowOffset : 0;
        int rightShift = arrowOffset > 0 ? arrowOffset : 0;
        if (isTrackLocked(trackIndex)) {
            Image lock = ResourceManager.getImage(38);
            g.drawImage(lock, mapX + mapWidth - 1 - lock.getWidth(), mapY + mapImage.getHeight() - 1 - lock.getHeight(), 20);
        }
        // The arrows appear only when another track can be chosen: always in quick races, and only
        // for two-slot levels in career.
        if (gameMode == 0 || levelTracks[levelIndex].length > 1) {
            g.drawImage(ResourceManager.getImage(33), mapX + mapWidth / 8 + leftShift, bottom - mapImage.getHeight() / 3, 3);
            g.drawImage(ResourceManager.getImage(34), mapX + mapWidth * 7 / 8 + rightShift, bottom - mapImage.getHeight() / 3, 3);
        }
        if (arrowOffset < 0) {
            arrowOffset++;
        } else if (arrowOffset > 0) {
            arrowOffset--;
        }
        if (gameMode == 1) {
            int i = levelTracks[levelIndex].length;
            while (--i >= 0) {
                if (trackIndex == levelTracks[levelIndex][i] && levelProgress[levelIndex] > i) {
                    Image done = ResourceManager.getImage(44);
                    g.drawImage(done, mapX + 1, mapY + mapImage.getHeight() - 1 - done.getHeight(), 20);
                }
            }
        }
        Menu.update();
        boolean finished = false;
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            // Confirming a track that quickCar may not use there switches the quick car to car 6,
            // or to car 3 while car 6 is locked.
            if ((key == 388 || key == 262) && !isTrackLocked(trackIndex)) {
                keyQueue.removeAllElements();
                if (isCarBarred(quickCar)) {
                    if (carLocked[6]) {
                        quickCar = 3;
                        carIndex = 3;
                    } else {
                        quickCar = 6;
                        carIndex = 6;
                    }
                }
                updateCarInfo();
                finished = true;
            }
            // In career mode the cycle skips tracks that do not belong to the level, so it
            // alternates between the level's tracks.
            if (key == 384) {
                do {
                    trackIndex = (trackIndex + trackTable.length - 1) % trackTable.length;
                } while (gameMode == 1 && isTrackOutsideLevel(levelIndex, trackIndex));
                if (isTrackLocked(trackIndex)) {
                    trackMenu.leftLabel = null;
                } else {
                    trackMenu.leftLabel = ResourceManager.getString(399);
                }
                Menu.reset();
                arrowOffset = -2;
                SoundPlayer.playSound(8, false);
            }
            if (key == 385) {
                do {
                    trackIndex = (trackIndex + 1) % trackTable.length;
                } while (gameMode == 1 && isTrackOutsideLevel(levelIndex, trackIndex));
                if (isTrackLocked(trackIndex)) {
                    trackMenu.leftLabel = null;
                } else {
                    trackMenu.leftLabel = ResourceManager.getString(399);
                }
                Menu.reset();
                arrowOffset = 2;
                SoundPlayer.playSound(9, false);
            }
            if (key == 263) {
                trackIndex = savedTrackIndex;
                keyQueue.removeAllElements();
                finished = true;
            }
        }
        if (finished) {
            try {
                ResourceManager.markRange(458971, 3);
                ResourceManager.setFlags(trackTable[trackIndex][1], 2);
                ResourceManager.setFlags(219, 2);
                ResourceManager.close();
            } catch (Exception e) {
            }
            if (gameMode == 0) {
                quickTrack = trackIndex;
            } else {
                careerTrack = trackIndex;
            }
            trackMenu = null;
            SoundPlayer.playSound(9, false);
            setState(11);
        }
    }

    // true when the track is not part of the given level
    private static boolean isTrackOutsideLevel(int level, int track) {
        // Linear scan of the level's slots; a track found in any slot is part of the level.
        for (int i = levelTracks[level].length; --i >= 0;) {
            if (levelTracks[level][i] == track) {
                return false;
            }
        }
        return true;
    }

    // true when the track is still locked
    private static boolean isTrackLocked(int track) {
        // Quick races use trackLocked. In career mode, a track is open when it sits in a slot no
        // later than the level's progress, so the next slot to play counts as open.
        if (gameMode == 0) {
            return trackLocked[track];
        }
        for (int i = levelTracks[levelIndex].length; --i >= 0;) {
            if (track == levelTracks[levelIndex][i] && levelProgress[levelIndex] >= i) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the car preview strings and image; they are rebuilt by updateCarInfo.
     */
    private void releaseCarInfo() {
        carConfig = null;
        carClassText = null;
        carHandlingText = null;
        carSpeedText = null;
        carImage = null;
    }

    /**
     * Builds the three stat lines from the car's config: class digit, handling kind and speed.
     * Speed is config[0] >> 10, so 184320 shows as 180. The image is loaded in the current colour
     * and its source resource released at once.
     */
    private void updateCarInfo() {
        carConfig = BaseSprite.loadConfig(BaseSprite.playerCars[carIndex][0]);
        carClassText = ResourceManager.getString(292);
        switch (carConfig[7]) {
            case 1:
            case 2:
            case 3:
                carClassText = new StringBuffer().append(carClassText).append(carConfig[7]).toString();
                break;
            default:
                break;
        }
        carHandlingText = ResourceManager.getString(293);
        switch (carConfig[6]) {
            case 0:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceManager.getString(401)).toString();
                break;
            case 1:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceManager.getString(402)).toString();
                break;
            case 2:
                carHandlingText = new StringBuffer().append(carHandlingText).append(ResourceManager.getString(403)).toString();
                break;
            default:
                break;
        }
        carSpeedText = ResourceManager.getString(294);
        carSpeedText = new StringBuffer().append(carSpeedText).append(carConfig[0] >> 10).toString();
        carSpeedText = new StringBuffer().append(carSpeedText).append(ResourceManager.getString(291)).toString();
        try {
            ResourceManager.close();
            ResourceManager.setFlags(BaseSprite.playerCars[carIndex][6], 1);
            ResourceManager.close();
            carImage = BaseSprite.loadImage(BaseSprite.playerCars[carIndex][6], carColors[carIndex]);
            ResourceManager.release(BaseSprite.playerCars[carIndex][6], 3);
        } catch (Exception e) {
        }
    }

    /**
     * Exit confirmation: yes quits the application; no or back returns to the main menu.
     */
    private void drawExitConfirm(Graphics g) {
        exitConfirmMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            exitConfirmMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (exitConfirmMenu.selectedIndex()) {
                    case 0:
                        App.quit(null);
                        return;
                    case 1:
                        exitConfirmMenu = null;
                        SoundPlayer.playSound(8, false);
                        setState(5);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                exitConfirmMenu = null;
                SoundPlayer.playSound(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Scrollable help text; back returns to the help list.
     */
    private void drawHelpText(Graphics g) {
        helpTextMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            helpTextMenu.handleKey(key);
            if (key == 263) {
                helpTextMenu = null;
                SoundPlayer.playSound(9, false);
                setState(7);
                return;
            }
        }
    }

    /**
     * Online menu. Item 0 queries the ranking for the current track with requestType 10 << 16.
     * Item 2 shows the cached top list with no request, and its requestType carries cursor 2 for
     * the way back. Back returns to the main menu.
     */
    private void drawOnlineMenu(Graphics g) {
        SoundPlayer.playSound(13, true);
        onlineMenu.paint(g);
        Menu.update();
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            onlineMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (onlineMenu.selectedIndex()) {
                    case 0:
                        if (scoreService == null) {
                            scoreService = new ScoreAuthStore(this);
                        }
                        // The query names a track by its position plus one, except the last track,
                        // which is called 7; with four tracks, indexes 0 to 2 give Track1 to
                        // Track3 and index 3 gives Track7.
                        scoreService.queryScores(1, new StringBuffer().append("Track")
                                .append(trackIndex + 1 == trackTable.length ? 7 : trackIndex + 1).append("/%").toString(),
                                "%", 1, 50);
                        showConnecting(false);
                        requestType = 655360;
                        setState(31);
                        return;
                    case 1:
                        createRankingFilterMenu();
                        setState(34);
                        return;
                    case 2:
                        connectingMenu = null;
                        if (rankingEntries != null) {
                            rankingEntries = null;
                        }
                        rankingEntries = topScores != null ? topScores : new ScoreEntry[0];
                        openTrackPage(384, trackTable.length - 1);
                        System.gc();
                        keyQueue.removeAllElements();
                        requestType = 655362;
                        setState(33);
                        return;
                    case 3:
                        createAccountMenu();
                        setState(36);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                helpMenu = null;
                createMainMenu();
                mainMenu.setCursor(3);
                keyQueue.removeAllElements();
                SoundPlayer.playSound(9, false);
                setState(5);
            }
        }
    }

    /**
     * Registration prompt. Confirming starts a player sync with requestType 5 << 16 | 3, so the
     * connecting screen can go back to the main menu on cursor 3.
     */
    private void drawRegisterMenu(Graphics g) {
        registerMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            registerMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    registerMenu = null;
                    createMainMenu();
                    mainMenu.setCursor(3);
                    keyQueue.removeAllElements();
                    if (scoreService != null) {
                        scoreService.waitAndSave();
                        scoreService = null;
                    }
                    setState(5);
                    return;
                }
                continue;
            }
            SoundPlayer.stopSound(13);
            if (scoreService == null) {
                scoreService = new ScoreAuthStore(this);
            }
            fetchingTop = false;
            scoreService.requestHighScores();
            registerMenu = null;
            showConnecting(false);
            requestType = 327683;
            setState(31);
            return;
        }
    }

    /**
     * Connecting screen. Back cancels according to requestType, whose high half is the screen to
     * go back to. Each frame also polls requestResult, which onRequestFinished sets from the
     * request thread, and routes success or failure.
     */
    private void drawConnecting(Graphics g) {
        Menu.drawBackground(g, true);
        String caption = ResourceManager.getString(sendingScore ? 415 : 378).toUpperCase();
        TextRenderer.titleHighlight.drawText(caption, 2 + (172 - TextRenderer.title.stringWidth(caption) >> 1), 165, g);
        int backWidth = TextRenderer.title.stringWidth(ResourceManager.getString(396));
        TextRenderer.title.drawText(ResourceManager.getString(396), 176 - Menu.margin - backWidth,
                220 - Menu.margin - TextRenderer.title.height, g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            connectingMenu.handleKey(key);
            if (key == 263) {
                switch (requestType) {
                    case 327683:
                        connectingMenu = null;
                        createMainMenu();
                        mainMenu.setCursor(3);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(5);
                        break;
                    case 655360:
                        connectingMenu = null;
                        createOnlineMenu();
                        onlineMenu.setCursor(0);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        connectingMenu = null;
                        createPostRaceMenu();
                        postRaceMenu.setCursor(0);
                        keyQueue.removeAllElements();
                        setState(24);
                        break;
                    case 2228224:
                        connectingMenu = null;
                        createRankingFilterMenu();
                        keyQueue.removeAllElements();
                        setState(34);
                        break;
                    default:
                        break;
                }
                // Cleared after any back key, so a result that arrives later matches no case.
                requestType = -1;
            }
        }
        if (requestResult != -1) {
            switch (requestResult) {
                case 1:
                    switch (requestType) {
                        case 327683:
                            // Registration takes two round trips. The first success starts a
                            // top-ten fetch and sets fetchingTop; the second stores the list and
                            // opens the online menu.
                            if (fetchingTop) {
                                if (topScores == null) {
                                    topScores = scoreService.getScoreTable();
                                }
                                connectingMenu = null;
                                fetchingTop = false;
                                keyQueue.removeAllElements();
                                createOnlineMenu();
                                setState(10);
                                break;
                            }
                            if (!scoreService.isBusy()) {
                                scoreService.queryScores(1, "Track7/%", "%", 1, 10);
                                fetchingTop = true;
                                if (topScores != null) {
                                    topScores = null;
                                }
                            }
                            break;
                        case 655360:
                        case 2228224:
                            if (rankingEntries != null) {
                                rankingEntries = null;
                                System.gc();
                            }
                            if (scoreService != null) {
                                rankingEntries = scoreService.getScoreTable();
                            }
                            connectingMenu = null;
                            keyQueue.removeAllElements();
                            // An empty friends list gets its own notice screen instead of an empty
                            // ranking page.
                            if (requestType == 2228224 && 2 == ((Integer) rankingTypes.elementAt(rankingFilter >> 16)).intValue() && rankingEntries.length == 0) {
                                noFriendsMenu = new Menu(ResourceManager.getString(374), 1);
                                noFriendsMenu.addRow(ResourceManager.getString(430));
                                noFriendsMenu.leftLabel = ResourceManager.getString(395);
                                setState(39);
                                break;
                            }
                            // Requests from the online menu (high half 10) head the page with the
                            // current track; filter requests use the filter's track.
                            openTrackPage((requestType >> 16 & 0xffff) == 10 ? 383 : 243,
                                    (requestType >> 16 & 0xffff) == 10 ? trackIndex : rankingFilter >> 8 & 0xff);
                            setState(33);
                            break;
                        case 1572864:
                            connectingMenu = null;
                            scoreSentMenu = new Menu(ResourceManager.getString(426), 4);
                            scoreSentMenu.addRow(ResourceManager.getString(427));
                            scoreSentMenu.leftLabel = ResourceManager.getString(424);
                            keyQueue.removeAllElements();
                            setState(38);
                            break;
                        case 2031616:
                            // After this success the score is saved again and the request changes
                            // to the plain submit type, so the next success shows the sent dialog.
                            scoreService.submitScore(ConfigTable.totalScore, new StringBuffer().append("Track")
                                    .append(trackIndex + 1 == trackTable.length ? 7 : trackIndex + 1).append("/")
                                    .append(ResourceManager.getString(BaseSprite.playerCars[carIndex][5]))
                                    .append(BaseSprite.carClass(carIndex)).toString(), "param");
                            requestType = 1572864;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    // Results 2 and 3 lead to the connection error screen, and the score client is
                    // saved and dropped.
                    switch (requestType) {
                        case 327683:
                        case 655360:
                        case 1572864:
                        case 2031616:
                        case 2228224:
                            connectingMenu = null;
                            keyQueue.removeAllElements();
                            connectionErrorMenu = new Menu(ResourceManager.getString(377), 4);
                            connectionErrorMenu.addRow(ResourceManager.getString(376));
                            connectionErrorMenu.leftLabel = ResourceManager.getString(395);
                            connectionErrorMenu.setCursor(1);
                            if (scoreService != null) {
                                scoreService.waitAndSave();
                                scoreService = null;
                            }
                            setState(32);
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
     * Connection error screen. Select returns to the screen given by requestType, and for
     * online-menu requests the low half restores the cursor.
     */
    private void drawConnectionError(Graphics g) {
        connectionErrorMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            connectionErrorMenu.handleKey(key);
            if (key == 262) {
                switch (requestType) {
                    case 327683:
                        connectionErrorMenu = null;
                        createMainMenu();
                        mainMenu.setCursor(3);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(5);
                        break;
                    case 655360:
                    case 655361:
                        connectionErrorMenu = null;
                        createOnlineMenu();
                        onlineMenu.setCursor(requestType & 0xffff);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        connectionErrorMenu = null;
                        createPostRaceMenu();
                        postRaceMenu.setCursor(0);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(24);
                        break;
                    case 2228224:
                        connectionErrorMenu = null;
                        createOnlineMenu();
                        onlineMenu.setCursor(1);
                        keyQueue.removeAllElements();
                        if (scoreService != null) {
                            scoreService.waitAndSave();
                            scoreService = null;
                        }
                        setState(10);
                        break;
                    default:
                        break;
                }
                requestType = -1;
            }
        }
    }

    /**
     * Draws ten ranking rows from rankingScroll with rank, name and score, plus a scroll bar when
     * there are more than ten entries. Up and down, pressed or repeated, scroll by one row.
     */
    private void drawRanking(Graphics g) {
        rankingMenu.paint(g);
        rankingMenu.drawOverlay(g);
        Menu.update();
        int top = Menu.getMargin(0) + 2;
        // Row height is 1.5 font heights rounded down to an even number: a height of 9 gives 13,
        // then 12.
        int rowHeight = TextRenderer.body.height * 3 / 2 & 0xfffe;
        int titleHeight = Menu.getLineStep();
        int frameHeight = titleHeight + 1 + rowHeight * 10;
        Menu.drawFrame(g, ResourceManager.getString(trackTable[rankingTrack][4]), null, 4, top, 168, frameHeight, true);
        g.setClip(0, 0, 176, 220);
        int listTop = top + titleHeight;
        int listHeight = frameHeight - (titleHeight + 1);
        boolean scrollable = false;
        // Scrolling stops when the last entry reaches the bottom row; for 15 entries and 12-pixel
        // rows that is 60 pixels, at which point firstRow is 5.
        int maxScroll = rankingEntries.length > 10 ? rowHeight * (rankingEntries.length - 10) : 0;
        if (rankingEntries.length > 10) {
            scrollable = true;
            g.setColor(5570560);
            g.drawRect(166, listTop, 6, listHeight);
            g.setColor(16777215);
            g.fillRect(167, listTop + 1, 4, listHeight - 1);
            g.setColor(5570560);
            // The 32-pixel thumb travels over listHeight - 35 pixels in proportion to
            // rankingScroll / maxScroll.
            g.fillRect(168, listTop + 2 + (listHeight - 32 - 3) * rankingScroll / maxScroll, 2, 32);
        }
        g.drawLine(TextRenderer.body.charWidth * 3 + 2 + 2, listTop, TextRenderer.body.charWidth * 3 + 2 + 2,
                listTop + rowHeight * 10 - 1);
        g.drawLine(164 - TextRenderer.body.stringWidth(blankText) - (scrollable ? 6 : 0), listTop,
                164 - TextRenderer.body.stringWidth(blankText) - (scrollable ? 6 : 0), listTop + rowHeight * 10 - 1);
        int nameWidth = 176 - (12 + TextRenderer.body.charWidth * 3 + TextRenderer.body.stringWidth(blankText) + (scrollable ? 6 : 0));
        int ellipsisWidth = TextRenderer.body.stringWidth("...");
        int firstRow = rankingScroll / rowHeight;
        int y = listTop + (1 + (rowHeight - TextRenderer.body.height >> 1));
        for (int row = firstRow; row < firstRow + 10; row++) {
            if (rankingEntries != null && row < rankingEntries.length) {
                TextRenderer.body.drawText(new StringBuffer().append("").append(rankingEntries[row].rank).append(".").toString(), 7, y, g);
                String name = rankingEntries[row].name.trim();
                // Long names are cut one character at a time until they fit with room for "...",
                // which is then appended.
                if (TextRenderer.body.stringWidth(name) > nameWidth) {
                    int end;
                    for (end = name.length() - 1; TextRenderer.body.stringWidth(name.substring(0, end)) >= nameWidth - (ellipsisWidth + 2); end--) {
                    }
                    name = new StringBuffer().append(name.substring(0, end)).append("...").toString();
                }
                TextRenderer.body.drawText(new StringBuffer().append("").append(name).toString(),
                        TextRenderer.body.charWidth * 3 + 4 + 2, y - 2, g);
                String score = ConfigTable.formatScore(rankingEntries[row].score).toString();
                TextRenderer.body.drawText(score, 170 - TextRenderer.body.stringWidth(score) - (scrollable ? 6 : 0), y - 2, g);
            }
            if (row != firstRow + 10 - 1) {
                g.drawLine(4, y + TextRenderer.body.height, 172 - (scrollable ? 6 : 1), y + TextRenderer.body.height);
            }
            y += rowHeight;
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            rankingMenu.handleKey(key);
            if (key == 263) {
                switch (requestType) {
                    case 655360:
                    case 655362:
                        rankingMenu = null;
                        createOnlineMenu();
                        onlineMenu.setCursor(requestType & 0xff);
                        keyQueue.removeAllElements();
                        setState(10);
                        return;
                    case 2228224:
                        rankingMenu = null;
                        createRankingFilterMenu();
                        keyQueue.removeAllElements();
                        setState(34);
                        return;
                    default:
                        requestType = -1;
                        break;
                }
            }
            if (key == 386 || key == 1154) {
                if (rankingScroll > 0) {
                    rankingScroll -= rowHeight;
                }
                if (rankingScroll < 0) {
                    rankingScroll = 0;
                }
            }
            if (key != 387 && key != 1155) {
                continue;
            }
            if (rankingScroll < maxScroll) {
                rankingScroll += rowHeight;
            }
            if (rankingScroll > maxScroll) {
                rankingScroll = maxScroll;
            }
        }
    }

    /**
     * Ranking filter screen. Select packs the three choices into rankingFilter, sends a score
     * query for type 0 or a friends query for type 2, and waits on the connecting screen with
     * requestType 34 << 16.
     */
    private void drawRankingFilter(Graphics g) {
        rankingFilterMenu.paint(g);
        Menu.update();
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            rankingFilterMenu.handleKey(key);
            if (key == 262) {
                rankingFilter = rankingFilter & ~0xff | rankingFilterMenu.getChoice(0);
                rankingFilter = rankingFilter & ~0xff00 | rankingFilterMenu.getChoice(1) << 8;
                rankingFilter = rankingFilter & ~0xff0000 | rankingFilterMenu.getChoice(2) << 16;
                if (scoreService == null) {
                    scoreService = new ScoreAuthStore(this);
                }
                int type = ((Integer) rankingTypes.elementAt(rankingFilter >> 16)).intValue();
                String filter = (rankingFilter & 0xff) == 0 ? "%"
                        : new StringBuffer().append(ResourceManager.getString(FILTER_TEXT_IDS[rankingFilter & 0xff])).append("%").toString();
                switch (type) {
                    case 0:
                        scoreService.queryScores(1, new StringBuffer().append("Track")
                                .append((rankingFilter >> 8 & 0xff) + 1 == trackTable.length ? 7 : (rankingFilter >> 8 & 0xff) + 1)
                                .append("/").append(filter).toString(), "%", 0, 50);
                        break;
                    case 2:
                        scoreService.queryFriends(new StringBuffer().append("Track")
                                .append((rankingFilter >> 8 & 0xff) + 1 == trackTable.length ? 7 : (rankingFilter >> 8 & 0xff) + 1)
                                .append("/").append(filter).toString(), "");
                        break;
                    default:
                        break;
                }
                rankingFilterMenu = null;
                showConnecting(false);
                keyQueue.removeAllElements();
                requestType = 2228224;
                setState(31);
                return;
            }
            if (key == 263) {
                rankingFilterMenu = null;
                createOnlineMenu();
                onlineMenu.setCursor(1);
                keyQueue.removeAllElements();
                setState(10);
                return;
            }
        }
    }

    /**
     * Name entry before submitting a score. Digits type letters by multi-tap; select with more
     * than three characters stores the name and submits the score. A zero result from submitScore
     * waits for the sent confirmation, while any other result waits through the two-step path in
     * drawConnecting.
     */
    private void drawNameInput(Graphics g) {
        nameEntryMenu.paint(g);
        updateCursorBlink();
        int y = Menu.getMargin(0) + 2;
        Vector vector = new Vector();
        Menu.wrapText(ResourceManager.getString(389).toUpperCase(), vector, 168, TextRenderer.title);
        for (int i = 0; i < vector.size(); i++) {
            TextRenderer.titleHighlight.drawText((String) vector.elementAt(i),
                    176 - TextRenderer.titleHighlight.stringWidth((String) vector.elementAt(i)) >> 1, y, g);
            y += 9;
        }
        // The box fits the title, the character row and the hint: two font heights plus 28 plus
        // one more font height.
        int boxHeight = (TextRenderer.body.height << 1) + 28 + TextRenderer.body.height;
        Menu.drawPanel(g, 4, y, 168, boxHeight, true, true);
        g.setColor(5570560);
        g.setClip(0, 0, 176, 220);
        g.drawRect(4, y, 168, boxHeight);
        g.drawRect(5, y + 1, 166, boxHeight - 2);
        int cellWidth = TextRenderer.body.height + 2;
        // Centres ten cells separated by 4-pixel gaps (9 gaps, 36 pixels); a font height of 9
        // gives 11-pixel cells and a starting x of (2 + 172 - 146) >> 1 = 14.
        int fieldX = 2 + (172 - (cellWidth * 10 + 36)) >> 1;
        y += 4;
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            handleTextKey(key);
            if (key != 262 && key != 261 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    nameEntryMenu = null;
                    createPostRaceMenu();
                    postRaceMenu.setCursor(0);
                    keyQueue.removeAllElements();
                    setState(24);
                    return;
                }
                continue;
            }
            scoreService.setAuthCode(new String(nameChars));
            int result = scoreService.submitScore(ConfigTable.totalScore, new StringBuffer().append("Track")
                    .append(trackIndex + 1 == trackTable.length ? 7 : trackIndex + 1).append("/")
                    .append(ResourceManager.getString(BaseSprite.playerCars[carIndex][5]))
                    .append(BaseSprite.carClass(carIndex)).toString(), "param");
            nameEntryMenu = null;
            showConnecting(true);
            keyQueue.removeAllElements();
            setState(31);
            if (result == 0) {
                requestType = 1572864;
                return;
            }
            requestType = 2031616;
            return;
        }
        // The confirm label appears only once the name is long enough to be accepted.
        if (new String(nameChars).trim().length() > 3) {
            nameEntryMenu.leftLabel = ResourceManager.getString(398);
        } else {
            nameEntryMenu.leftLabel = "";
        }
        String prompt = ResourceManager.getString(391).toUpperCase();
        TextRenderer.title.drawText(prompt, 176 - TextRenderer.title.stringWidth(prompt) >> 1, y, g);
        drawKeyboard(g, y + (TextRenderer.title.height + 4), fieldX, cellWidth, 4);
    }

    /**
     * Shows the stored auth code and player name; confirming returns to the online menu on the
     * account item and saves the score client.
     */
    private void drawAccountInfo(Graphics g) {
        accountInfoMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            accountInfoMenu.handleKey(key);
            if (key != 261 && key != 262) {
                continue;
            }
            accountInfoMenu = null;
            createOnlineMenu();
            onlineMenu.setCursor(3);
            keyQueue.removeAllElements();
            if (scoreService != null) {
                scoreService.waitAndSave();
                scoreService = null;
            }
            setState(10);
            return;
        }
    }

    /**
     * Account name editing: the same multi-tap field as name entry, inside a framed box. Accepting
     * stores the name and opens the account info screen; back returns to the online menu.
     */
    private void drawAccountMenu(Graphics g) {
        accountMenu.paint(g);
        accountMenu.drawOverlay(g);
        if (scoreService == null) {
            scoreService = new ScoreAuthStore(this);
        }
        updateCursorBlink();
        int cellWidth = TextRenderer.body.height + 2;
        int fieldX = 2 + (172 - (cellWidth * 10 + 36)) >> 1;
        int top = Menu.getMargin(0) + 2;
        int boxHeight = ResourceManager.getImage(20).getHeight() + (TextRenderer.body.height << 2) + 8;
        int boxY = top + (205 - top - boxHeight) / 2;
        Menu.drawFrame(g, ResourceManager.getString(390), null, 4, boxY, 168, boxHeight, true);
        g.setClip(0, 0, 176, 220);
        int fieldY = boxY + ResourceManager.getImage(20).getHeight();
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            handleTextKey(key);
            accountMenu.handleKey(key);
            if (key != 261 && key != 262 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    accountMenu = null;
                    createOnlineMenu();
                    onlineMenu.setCursor(3);
                    if (scoreService != null) {
                        scoreService.waitAndSave();
                        scoreService = null;
                    }
                    setState(10);
                    return;
                }
                continue;
            }
            scoreService.setAuthCode(new String(nameChars));
            accountMenu = null;
            accountInfoMenu = new Menu(ResourceManager.getString(382), 1);
            accountInfoMenu.addRow(ResourceManager.getString(385));
            accountInfoMenu.addRow("");
            accountInfoMenu.addRow(new StringBuffer().append(ResourceManager.getString(390)).append(":").toString());
            accountInfoMenu.addRow(scoreService.getAuthCode());
            accountInfoMenu.addRow("");
            accountInfoMenu.addRow(ResourceManager.getString(386));
            accountInfoMenu.addRow(scoreService.getPlayerName().toUpperCase());
            accountInfoMenu.leftLabel = ResourceManager.getString(395);
            setState(37);
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            accountMenu.leftLabel = ResourceManager.getString(395);
        } else {
            accountMenu.leftLabel = "";
        }
        drawKeyboard(g, fieldY, fieldX, cellWidth, 4);
    }

    /**
     * Draws the ten characters centred in their cells, each with an underline. The cursor cell
     * gets a blinking bar instead, and the first four underlines use a different colour, matching
     * the four-character minimum.
     */
    private void drawKeyboard(Graphics g, int y, int x, int cellWidth, int spacing) {
        y += 4;
        int lineY = y + TextRenderer.body.height + 4;
        for (int i = 0; i < nameChars.length; i++) {
            int cellX = x + i * (cellWidth + 4);
            TextRenderer.body.drawText(new StringBuffer().append("").append(nameChars[i]).toString(),
                    cellX + (cellWidth - TextRenderer.body.stringWidth(new StringBuffer().append("").append(nameChars[i]).toString()) >> 1),
                    y, g);
            if (i == nameCursor) {
                if (cursorVisible) {
                    g.setColor(5570560);
                    g.fillRect(cellX, lineY - 1, cellWidth, 3);
                }
                continue;
            }
            g.setColor(i > 3 ? 5570560 : 16711680);
            g.drawLine(cellX, lineY, cellX + cellWidth, lineY);
        }
        String hint = ResourceManager.getString(428);
        TextRenderer.body.drawText(hint, 176 - TextRenderer.body.stringWidth(hint) >> 1, lineY + 4, g);
    }

    /**
     * Toggles the cursor every 500 ms. A letter left unchanged for two seconds is committed and
     * the cursor moves on, unless it is already on the last cell.
     */
    private void updateCursorBlink() {
        long now = System.currentTimeMillis();
        if (now - blinkTimer > 500L) {
            cursorVisible = !cursorVisible;
            blinkTimer = System.currentTimeMillis();
        }
        if (charCycle != -1 && now - lastTextKeyTime > 2000L && !nameCommitted) {
            charCycle = -1;
            if (nameCursor < nameChars.length - 1) {
                nameCursor++;
            }
            nameCommitted = true;
        }
    }

    /**
     * Multi-tap editing. The same digit again cycles the current cell; a different digit, or any
     * digit after a commit, moves to the next cell (unless a commit already moved it) and starts
     * that digit's letters. For example, 2, 2, 3 types "B" then "D". Events 264 and 257 delete.
     */
    private void handleTextKey(int key) {
        int digit = key - 256 - 10;
        if (key >= 266 && key <= 275) {
            lastTextKeyTime = System.currentTimeMillis();
            if ((lastTextKey != -1 || nameCommitted) && (key != lastTextKey || nameCommitted)) {
                if (!nameCommitted && ++nameCursor > nameChars.length - 1) {
                    nameCursor = nameChars.length - 1;
                } else {
                    nameCommitted = false;
                }
                charCycle = -1;
            }
            // Cycling wraps within the key's letters, so a fifth press of 2 returns to "A".
            charCycle = (charCycle + 1) % keyLetters[digit].length();
            nameChars[nameCursor] = keyLetters[digit].charAt(charCycle);
            lastTextKey = key;
        }
        // Delete clears the current cell, stepping back first when that cell is already blank, and
        // marks the cell committed so the next digit types in place.
        if (key == 264 || key == 257) {
            if (nameCursor <= nameChars.length - 1 && nameChars[nameCursor] == ' ') {
                if (nameCursor > 0) {
                    nameCursor--;
                }
                nameChars[nameCursor] = ' ';
                charCycle = -1;
            } else if (nameCursor < nameChars.length - 1 && nameChars[nameCursor + 1] == ' ') {
                nameChars[nameCursor] = ' ';
                charCycle = -1;
            } else if (nameCursor == nameChars.length - 1) {
                nameChars[nameCursor] = ' ';
                charCycle = -1;
            }
            nameCommitted = true;
        }
    }

    /**
     * Score-sent confirmation. It returns to the post-race menu with submission disabled and the
     * cursor on retry.
     */
    private void drawScoreSent(Graphics g) {
        scoreSentMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            scoreSentMenu.handleKey(key);
            if (key == 262) {
                scoreSentMenu = null;
                keyQueue.removeAllElements();
                createPostRaceMenu();
                postRaceMenu.setEnabled(0, false);
                postRaceMenu.setCursor(1);
                setState(24);
                return;
            }
        }
    }

    /**
     * Empty friends notice; it returns to the online menu on the ranking item.
     */
    private void drawNoFriends(Graphics g) {
        noFriendsMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            noFriendsMenu.handleKey(key);
            if (key == 262) {
                noFriendsMenu = null;
                keyQueue.removeAllElements();
                createOnlineMenu();
                onlineMenu.setCursor(1);
                setState(10);
            }
        }
    }

    /**
     * Language list. Selecting a language starts the state-27 worker with a 10-step bar; back is
     * honoured only when the list was opened from options.
     */
    private void drawLanguageMenu(Graphics g) {
        languageMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            languageMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (languageReturnState == 20 && key == 263) {
                    languageMenu = null;
                    keyQueue.removeAllElements();
                    createOptionsMenu(5);
                    setState(languageReturnState);
                }
                continue;
            }
            languageIndex = languageMenu.selectedIndex();
            progressTitle = ResourceManager.getString(414);
            startProgress(true, true);
            targetSteps = 10;
            setState(27);
            new Thread(this).start();
        }
    }

    /**
     * Sound prompt. Back (263) turns sound off and select (262) turns it on; the choice is saved
     * and the second splash follows, waiting for a key.
     */
    private void drawSoundPrompt(Graphics g) {
        soundPromptMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            soundPromptMenu.handleKey(key);
            if (key != 263 && key != 262) {
                continue;
            }
            if (key == 263) {
                SoundPlayer.disableSound();
            } else {
                SoundPlayer.enableSound();
            }
            saveState();
            soundPromptMenu = null;
            showSplash(23, true);
            setState(42);
        }
    }

    /**
     * Shows the splash image. In key-wait mode the prompt is shown during the second half of every
     * 1.5 seconds and any press event (bit 0x100) ends the splash; otherwise it ends after 3
     * seconds. Both paths go to state 43.
     */
    private void drawSplashScreen(Graphics g) {
        if (splashPhase == -1) {
            splashPhase = 1;
            blinkTimer = System.currentTimeMillis();
            keyQueue.removeAllElements();
        }
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(splashImage, 176 - splashImage.getWidth() >> 1, 220 - splashImage.getHeight() >> 1, 0);
        if (splashWaitKey) {
            if ((System.currentTimeMillis() - blinkTimer) % 1500L > 750L) {
                Vector vector = new Vector();
                Menu.wrapText(ResourceManager.getString(416), vector, 172, TextRenderer.title);
                int y = 201 - (vector.size() - 1) * TextRenderer.title.height;
                for (int i = 0; i < vector.size(); i++) {
                    TextRenderer.title.drawText((String) vector.elementAt(i),
                            176 - TextRenderer.title.stringWidth((String) vector.elementAt(i)) >> 1, y, g);
                    y += TextRenderer.title.height + 2;
                }
            }
            while (keyQueue.size() > 0) {
                int key = ((Integer) keyQueue.firstElement()).intValue();
                keyQueue.removeElementAt(0);
                if ((key & 0x100) > 0) {
                    splashPhase = 3;
                    setState(43);
                }
            }
        } else if (System.currentTimeMillis() - blinkTimer > 3000L) {
            splashPhase = 3;
            setState(43);
        }
    }

    /**
     * Loads the image and rearms the splash; the timer restarts on the first draw.
     */
    private void showSplash(int imageId, boolean waitKey) {
        splashImageId = imageId;
        splashWaitKey = waitKey;
        blinkTimer = -1L;
        splashPhase = -1;
        splashImage = ResourceManager.getImage(imageId);
    }

    /**
     * Trial offer. Confirm keys start a PlatformRequestTask for the trial address on its own
     * thread with sound suspended; back returns to the main menu on the trial item.
     */
    private void drawTrialMenu(Graphics g) {
        trialMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            trialMenu.handleKey(key);
            if (key == 261 || key == 262 || key == 271) {
                SoundPlayer.suspendAll();
                keyQueue.removeAllElements();
                try {
                    String url = trialUrl;
                    System.gc();
                    PlatformRequestTask task = new PlatformRequestTask(this, url);
                    new Thread(task).start();
                } catch (Throwable e) {
                }
            }
            if (key == 263) {
                trialMenu = null;
                createMainMenu();
                mainMenu.setCursor(7);
                keyQueue.removeAllElements();
                setState(5);
                return;
            }
        }
    }

    /**
     * Records menu. Item 0 lays out every track's best time and car class. Item 1 lists all
     * awards, using image 218 for those not yet earned and thresholds that match run() case 25.
     */
    private void drawRecordsMenu(Graphics g) {
        recordsMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            recordsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (recordsMenu.selectedIndex()) {
                    case 0:
                        bestTimesMenu = new Menu(ResourceManager.getString(243), 2);
                        bestTimesMenu.rightLabel = ResourceManager.getString(396);
                        for (int track = 0; track < bestTimes.length; track++) {
                            int[] record = bestTimes[track];
                            bestTimesMenu.clear();
                            bestTimesMenu.skip(4);
                            bestTimesMenu.addText(ResourceManager.getString(trackTable[track][4]), 0, TextRenderer.body);
                            bestTimesMenu.skip(TextRenderer.body.height + 2 + 2);
                            if (record[0] < 0) {
                                bestTimesMenu.addText(ResourceManager.getString(241), 0, TextRenderer.body);
                                bestTimesMenu.skip(TextRenderer.body.height + 2 + 2);
                                bestTimesMenu.addText(blankText, 95, TextRenderer.body);
                            } else {
                                int[] config = BaseSprite.loadConfig(BaseSprite.playerCars[record[1]][0]);
                                String carClass = ResourceManager.getString(292);
                                switch (config[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        carClass = new StringBuffer().append(carClass).append(config[7]).toString();
                                        break;
                                    default:
                                        break;
                                }
                                bestTimesMenu.addText(new StringBuffer()
                                        .append(ResourceManager.getString(BaseSprite.playerCars[record[1]][5])).append(" ")
                                        .append(carClass).toString(), 0, TextRenderer.body);
                                bestTimesMenu.skip(TextRenderer.body.height + 2);
                                bestTimesMenu.addText(ConfigTable.formatScore(record[0]).toString(), 95, TextRenderer.body);
                            }
                            bestTimesMenu.skip(TextRenderer.body.height + 4 + 2);
                        }
                        SoundPlayer.playSound(8, false);
                        setState(17);
                        return;
                    case 1:
                        awardsMenu = new Menu(ResourceManager.getString(405), 2);
                        awardsMenu.rightLabel = ResourceManager.getString(396);
                        try {
                            ResourceManager.close();
                            ResourceManager.setFlagRange(196823, 2);
                            ResourceManager.close();
                        } catch (Exception e) {
                        }
                        addAward(stats[0] >= 1 ? ResourceManager.getImage(216) : ResourceManager.getImage(218), ResourceManager.getString(356));
                        addAward(stats[0] >= 3 ? ResourceManager.getImage(217) : ResourceManager.getImage(218), ResourceManager.getString(357));
                        addAward(stats[0] >= 6 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(358));
                        addAward(stats[1] >= 1 ? ResourceManager.getImage(216) : ResourceManager.getImage(218), ResourceManager.getString(359));
                        addAward(stats[1] >= 5 ? ResourceManager.getImage(217) : ResourceManager.getImage(218), ResourceManager.getString(360));
                        addAward(stats[1] >= 10 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(361));
                        addAward(stats[2] / 60300 >= 500 ? ResourceManager.getImage(216) : ResourceManager.getImage(218), ResourceManager.getString(362));
                        addAward(stats[2] / 60300 >= 1000 ? ResourceManager.getImage(217) : ResourceManager.getImage(218), ResourceManager.getString(363));
                        addAward(stats[2] / 60300 >= 3000 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(364));
                        addAward(stats[3] >= 301500 ? ResourceManager.getImage(216) : ResourceManager.getImage(218), ResourceManager.getString(365));
                        addAward(stats[3] >= 1507500 ? ResourceManager.getImage(217) : ResourceManager.getImage(218), ResourceManager.getString(366));
                        addAward(stats[3] >= 3015000 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(367));
                        addAward(stats[4] >= 50 ? ResourceManager.getImage(216) : ResourceManager.getImage(218), ResourceManager.getString(368));
                        addAward(stats[4] >= 100 ? ResourceManager.getImage(217) : ResourceManager.getImage(218), ResourceManager.getString(369));
                        addAward(stats[4] >= 300 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(370));
                        addAward(stats[5] >= 9 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(371));
                        addAward(stats[6] >= 4 ? ResourceManager.getImage(215) : ResourceManager.getImage(218), ResourceManager.getString(372));
                        textLines.removeAllElements();
                        SoundPlayer.playSound(8, false);
                        setState(18);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                helpMenu = null;
                createMainMenu();
                mainMenu.setCursor(2);
                keyQueue.removeAllElements();
                SoundPlayer.playSound(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Best-times list; back returns to the records menu on its first item.
     */
    private void drawBestTimes(Graphics g) {
        bestTimesMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            bestTimesMenu.handleKey(key);
            if (key == 263) {
                bestTimesMenu = null;
                recordsMenu.setCursor(0);
                keyQueue.removeAllElements();
                SoundPlayer.playSound(9, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Award list; back releases the award images and returns to the records menu on its second
     * item.
     */
    private void drawAwards(Graphics g) {
        awardsMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            awardsMenu.handleKey(key);
            if (key == 263) {
                try {
                    ResourceManager.markRange(196823, 3);
                    ResourceManager.close();
                } catch (Exception e) {
                }
                awardsMenu = null;
                recordsMenu.setCursor(1);
                keyQueue.removeAllElements();
                SoundPlayer.playSound(8, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Help list. Each item opens its text page, and item 6 is prefixed with "V", the
     * MIDlet-Version value and a line break when the descriptor has that version.
     */
    private void drawHelpMenu(Graphics g) {
        helpMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            helpMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    helpMenu = null;
                    createMainMenu();
                    mainMenu.setCursor(5);
                    keyQueue.removeAllElements();
                    SoundPlayer.playSound(9, false);
                    setState(5);
                    return;
                }
                continue;
            }
            int titleId = -1;
            int textId = -1;
            switch (helpMenu.selectedIndex()) {
                case 0:
                    titleId = 328;
                    textId = 336;
                    break;
                case 1:
                    titleId = 329;
                    textId = 337;
                    break;
                case 2:
                    titleId = 330;
                    textId = 338;
                    break;
                case 3:
                    titleId = 331;
                    textId = 339;
                    break;
                case 4:
                    titleId = 332;
                    textId = 439;
                    break;
                case 5:
                    titleId = 252;
                    textId = 341;
                    break;
                case 6:
                    titleId = 333;
                    textId = 438;
                    break;
                default:
                    break;
            }
            try {
                helpTextMenu = new Menu(ResourceManager.getString(titleId), 1);
                helpTextMenu.rightLabel = ResourceManager.getString(396);
                ResourceManager.close();
                if (helpMenu.selectedIndex() == 6) {
                    String version = App.instance.getAppProperty("MIDlet-Version");
                    String prefix;
                    if (version == null) {
                        prefix = "";
                    } else {
                        prefix = new StringBuffer().append("V").append(version).append("||").toString();
                    }
                    helpTextMenu.addRow(new StringBuffer().append(prefix).append(ResourceManager.getString(textId)).toString());
                } else {
                    helpTextMenu.addRow(ResourceManager.getString(textId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SoundPlayer.playSound(8, false);
            setState(8);
            return;
        }
    }

    /**
     * Options menu. Music and vibration toggle and save at once. From the main menu the labels are
     * looked up again; from the pause menu the cached texts are used. Back returns to
     * optionsReturnState and stops the menu sound when it returns to the pause menu.
     */
    private void drawOptionsMenu(Graphics g) {
        optionsMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            optionsMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (optionsMenu.selectedIndex()) {
                    case 0:
                        if (optionsReturnState == 5) {
                            optionsMenu = null;
                        }
                        createLanguageMenu(20);
                        setState(40);
                        return;
                    case 1:
                        SoundPlayer.toggleMusic();
                        if (optionsReturnState == 5) {
                            optionsMenu.setItemText(1, new StringBuffer().append(ResourceManager.getString(300)).append(": ")
                                    .append(ResourceManager.getString(SoundPlayer.getMusicStatus())).toString());
                        } else if (SoundPlayer.getMusicStatus() == 306) {
                            optionsMenu.setItemText(1, new StringBuffer().append(musicLabel).append(": ").append(musicOnText).toString());
                        } else {
                            optionsMenu.setItemText(1, new StringBuffer().append(musicLabel).append(": ").append(offText).toString());
                        }
                        SoundPlayer.playSound(13, true);
                        SoundPlayer.playSound(8, false);
                        saveState();
                        break;
                    case 2:
                        SoundPlayer.toggleVibrate();
                        if (optionsReturnState == 5) {
                            optionsMenu.setItemText(2, new StringBuffer().append(ResourceManager.getString(301)).append(" ")
                                    .append(ResourceManager.getString(SoundPlayer.getVibrateStatus())).toString());
                        } else if (SoundPlayer.getVibrateStatus() == 303) {
                            optionsMenu.setItemText(2, new StringBuffer().append(vibrateLabel).append(": ").append(vibrateOnText).toString());
                        } else {
                            optionsMenu.setItemText(2, new StringBuffer().append(vibrateLabel).append(": ").append(offText).toString());
                        }
                        saveState();
                        break;
                    case 3:
                        resetConfirmMenu = new Menu(ResourceManager.getString(318), 4);
                        resetConfirmMenu.addRow(ResourceManager.getString(319));
                        resetConfirmMenu.leftLabel = ResourceManager.getString(395);
                        resetConfirmMenu.rightLabel = ResourceManager.getString(396);
                        resetConfirmMenu.setCursor(1);
                        setState(21);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                if (optionsReturnState == 5) {
                    optionsMenu = null;
                    createMainMenu();
                    mainMenu.setCursor(4);
                } else if (optionsReturnState == 4) {
                    SoundPlayer.stopSound(13);
                }
                SoundPlayer.playSound(9, false);
                setState(optionsReturnState);
                return;
            }
        }
    }

    /**
     * Reset confirmation. Select wipes progress, resets the score client and saves; both keys
     * return to options.
     */
    private void drawResetConfirm(Graphics g) {
        resetConfirmMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            resetConfirmMenu.handleKey(key);
            if (key == 262) {
                resetProgress();
                if (scoreService == null) {
                    scoreService = new ScoreAuthStore(this);
                }
                scoreService.reset(true);
                saveState();
                resetConfirmMenu = null;
                setState(20);
                return;
            }
            if (key == 263) {
                resetConfirmMenu = null;
                setState(20);
                return;
            }
        }
    }

    /**
     * Results panel. It waits one second, then reveals lap rows on even steps, highlighting the
     * newest, grows a divider at step 6, shows the total at step 8 and blinks the record text from
     * step 10. Any press before step 10 skips ahead, and confirm afterwards leaves.
     */
    private void drawResults(Graphics g) {
        resultsMenu.paint(g);
        int top = Menu.getMargin(0) + 2;
        int panelHeight = Menu.getLineStep() + 4 + (TextRenderer.body.height + 4) * 7;
        if (newRecord) {
            panelHeight += TextRenderer.body.height + 4;
        }
        int panelTop = top + (205 - top - panelHeight) / 2;
        int panelBottom = panelTop + panelHeight;
        Menu.drawFrame(g, ResourceManager.getString(trackTable[trackIndex][4]), null, 2, panelTop, 172, panelBottom - panelTop, true);
        int y = panelTop + (Menu.getLineStep() + 4);
        TextRenderer.body.drawTextAnchored(resultsCarText, 88, y, g, 17);
        y += TextRenderer.body.height + 2 << 1;
        long elapsed = System.currentTimeMillis() - resultsTimer;
        if (resultsStep == -1) {
            if (elapsed > 1000L) {
                resultsTimer = System.currentTimeMillis();
                resultsStep++;
            }
        } else {
            if ((int) elapsed > RESULT_DELAYS[resultsStep]) {
                resultsTimer = System.currentTimeMillis();
                elapsed = 0L;
                if (resultsStep < 10) {
                    resultsStep++;
                } else {
                    blinkOn = !blinkOn;
                }
            }
            int step = 0;
            int row = 0;
            // Row r appears at step 2r, and the row whose step equals resultsStep is highlighted,
            // so odd steps show every row revealed so far in normal text.
            while (step <= (resultsStep < 5 ? resultsStep : 5)) {
                if (resultsStep - step == 0) {
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[row][0], 9, y, g, 20);
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[row][1], 56, y, g, 20);
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[row][2], 115, y, g, 20);
                } else {
                    TextRenderer.body.drawTextAnchored(resultsRows[row][0], 9, y, g, 20);
                    TextRenderer.body.drawTextAnchored(resultsRows[row][1], 56, y, g, 20);
                    TextRenderer.body.drawTextAnchored(resultsRows[row][2], 115, y, g, 20);
                }
                y += TextRenderer.body.height + 4;
                step += 2;
                row++;
            }
            if (resultsStep >= 6) {
                // The divider's clip grows with elapsed time over RESULT_DELAYS[6] (250 ms) and
                // stays full afterwards.
                g.setClip(6, y, 164 * (resultsStep > 6 ? RESULT_DELAYS[6] : (int) elapsed) / RESULT_DELAYS[6], 2);
                g.setColor(5570560);
                g.fillRect(6, y, 164, 2);
            }
            g.setClip(0, 0, 176, 220);
            if (resultsStep >= 8) {
                y += TextRenderer.body.height + 2;
                if (8 == resultsStep) {
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[3][0], 9, y, g, 20);
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[3][1], 56, y, g, 20);
                    TextRenderer.bodyHighlight.drawTextAnchored(resultsRows[3][2], 115, y, g, 20);
                } else {
                    TextRenderer.body.drawTextAnchored(resultsRows[3][0], 9, y, g, 20);
                    TextRenderer.body.drawTextAnchored(resultsRows[3][1], 56, y, g, 20);
                    TextRenderer.body.drawTextAnchored(resultsRows[3][2], 115, y, g, 20);
                }
            }
            if (resultsStep > 9 && newRecord && blinkOn) {
                int recordY = y + (TextRenderer.body.height + 8);
                int width = TextRenderer.titleHighlight.stringWidth(ResourceManager.getString(406));
                TextRenderer.titleHighlight.drawTextAnchored(ResourceManager.getString(406), 176 - width >> 1, recordY, g, 20);
            }
            // Reached once. It shows the continue label, drops keys pressed during the animation
            // and moves to step 11, after which the timer only toggles the blink.
            if (resultsStep == 10) {
                resultsMenu.leftLabel = ResourceManager.getString(395);
                keyQueue.removeAllElements();
                resultsStep++;
            }
        }
        Menu.update();
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            // Only press events (bit 0x100) skip the animation; releases and repeats are ignored
            // here.
            if ((key & 0x100) == 256 && resultsStep < 10) {
                resultsStep = 10;
                return;
            }
            if (key != 262 && key != 388) {
                continue;
            }
            resultsMenu = null;
            carConfig = null;
            resultsCarText = null;
            resultsRows = null;
            Menu.init();
            if (trialMode) {
                createTrialMenu();
                keyQueue.removeAllElements();
                SoundPlayer.playSound(8, false);
                setState(50);
                return;
            }
            createPostRaceMenu();
            keyQueue.removeAllElements();
            SoundPlayer.playSound(8, false);
            setState(24);
            return;
        }
    }

    /**
     * Post-race menu. Item 0 opens name entry, 1 retries, 2 moves to the level's next track, 3
     * goes to the main menu and 4 to the level menu. Items 1 and 2 fall through to reloading the
     * race for the current trackIndex.
     */
    private void drawPostRaceMenu(Graphics g) {
        postRaceMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            postRaceMenu.handleKey(key);
            if (key != 262 && key != 388) {
                continue;
            }
            switch (postRaceMenu.selectedIndex()) {
                case 0: {
                    postRaceMenu = null;
                    lastTextKey = -1;
                    charCycle = -1;
                    nameCommitted = false;
                    cursorVisible = false;
                    lastTextKeyTime = 0L;
                    blinkTimer = System.currentTimeMillis();
                    if (nameChars != null) {
                        nameChars = null;
                    }
                    nameChars = new char[10];
                    if (scoreService == null) {
                        scoreService = new ScoreAuthStore(this);
                    }
                    String code = scoreService != null ? scoreService.getAuthCode() : new String("          ");
                    nameCursor = code.trim().length() == 10 ? code.trim().length() - 1 : code.trim().length();
                    for (int i = 0; i < 10; i++) {
                        nameChars[i] = i > code.length() - 1 ? ' ' : code.charAt(i);
                    }
                    nameEntryMenu = new Menu(ResourceManager.getString(390), 0);
                    nameEntryMenu.rightLabel = ResourceManager.getString(396);
                    nameEntryMenu.setCursor(1);
                    keyQueue.removeAllElements();
                    setState(35);
                    return;
                }
                case 1:
                    break;
                case 2: {
                    for (int i = 0; i < levelTracks[levelIndex].length; i++) {
                        if (levelTracks[levelIndex][i] == trackIndex && i < levelTracks[levelIndex].length - 1) {
                            trackIndex = levelTracks[levelIndex][i + 1];
                            break;
                        }
                    }
                    break;
                }
                case 3:
                    postRaceMenu = null;
                    createMainMenu();
                    mainMenu.setCursor(gameMode == 0 ? 0 : 1);
                    keyQueue.removeAllElements();
                    SoundPlayer.playSound(8, false);
                    setState(5);
                    return;
                case 4:
                    postRaceMenu = null;
                    keyQueue.removeAllElements();
                    createLevelMenu(levelsCompleted);
                    setState(22);
                    return;
                default:
                    keyQueue.removeAllElements();
                    continue;
            }
            Menu.release();
            SoundPlayer.stopAll();
            prepareLoading();
            setState(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * Pause menu. Keys are handled before painting. Back and resume both restart the engine sound
     * when the engine is in state 2; other items restart (26), open options (20) or quit (13).
     */
    private static void drawPauseMenu(Graphics g) {
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            pauseMenu.handleKey(key);
            if (key == 263) {
                SoundPlayer.releaseCached();
                SoundPlayer.preloadMusic();
                if (ConfigTable.engine.getState() == 2) {
                    SoundPlayer.playSound(14, true);
                }
                ConfigTable.resume();
                setState(2);
                return;
            }
            if (key != 388 && key != 262) {
                continue;
            }
            switch (pauseMenu.selectedIndex()) {
                case 0:
                    SoundPlayer.stopAll();
                    SoundPlayer.releaseCached();
                    SoundPlayer.preloadMusic();
                    if (ConfigTable.engine.getState() == 2) {
                        SoundPlayer.playSound(14, true);
                    }
                    ConfigTable.resume();
                    setState(2);
                    return;
                case 1:
                    restartConfirmMenu.setCursor(1);
                    setState(26);
                    return;
                case 2:
                    setState(20);
                    return;
                case 3:
                    SoundPlayer.playSound(8, false);
                    setState(13);
                    return;
                default:
                    continue;
            }
        }
        pauseMenu.paint(g);
    }

    /**
     * Restart confirmation. Yes restarts the race through ConfigTable.restart and returns to play;
     * no or back returns to the pause menu.
     */
    private static void drawRestartConfirm(Graphics g) {
        restartConfirmMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            restartConfirmMenu.handleKey(key);
            if (key == 388 || key == 262 || key == 271) {
                switch (restartConfirmMenu.selectedIndex()) {
                    case 0:
                        SoundPlayer.stopAll();
                        SoundPlayer.releaseCached();
                        SoundPlayer.preloadMusic();
                        ConfigTable.restart();
                        setState(2);
                        break;
                    case 1:
                        setState(4);
                        break;
                    default:
                        break;
                }
            }
            if (key == 263) {
                setState(4);
            }
        }
    }

    /**
     * Quit confirmation. Yes starts the state-28 worker with a 30-step bar, which rebuilds the
     * main menu; no or back returns to the pause menu.
     */
    private static void drawQuitConfirm(Graphics g) {
        quitConfirmMenu.paint(g);
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            quitConfirmMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (quitConfirmMenu.selectedIndex()) {
                    case 0:
                        startProgress(false, true);
                        targetSteps = 30;
                        SoundPlayer.playSound(8, false);
                        setState(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        SoundPlayer.playSound(8, false);
                        setState(4);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                SoundPlayer.playSound(9, false);
                setState(4);
                return;
            }
        }
    }

    /**
     * Loading screen with paged hints and the race-loading bar. Pages change every two seconds and
     * wrap by restarting the timer. Once the bar is full the continue prompt blinks, hidden for
     * the first 256 ms of every 1024 ms, and only then do keys 261, 263 or 271 start the race.
     */
    private static void drawLoadingScreen(Graphics g) {
        Menu.drawBackground(g, true);
        g.setColor(7763578);
        g.fillRect(9, 48, 158, 120);
        g.setColor(5570560);
        g.drawRect(9, 48, 158, 120);
        g.drawRect(8, 47, 160, 122);
        // With 10-pixel lines, 114 / 10 gives 11 lines per page, and a hint of 11 lines or fewer
        // stays on page 0.
        int linesPerPage = 114 / (TextRenderer.body.height + 2);
        int page = (int) (System.currentTimeMillis() - hintTimer) / 2000;
        if (linesPerPage * page < hintLines.size()) {
            hintPage = page;
        } else {
            hintTimer = System.currentTimeMillis();
        }
        if (linesPerPage >= hintLines.size()) {
            hintPage = 0;
        }
        for (int i = 0; linesPerPage * hintPage + i < hintLines.size(); i++) {
            String line = (String) hintLines.elementAt(linesPerPage * hintPage + i);
            TextRenderer.body.drawText(line, 15, 54 + i * (TextRenderer.body.height + 2), g);
            if (i + 1 == linesPerPage) {
                break;
            }
        }
        int barY = 203 - ResourceManager.getImage(25).getHeight();
        if (currentSteps < stepCount) {
            currentSteps++;
        }
        Menu.drawProgressBar(g, 20, barY, currentSteps, targetSteps, true);
        if (currentSteps == targetSteps && (System.currentTimeMillis() - loadingStart & 0x300L) > 0L) {
            int width = TextRenderer.title.stringWidth(continuePrompt);
            TextRenderer.title.drawText(continuePrompt, 176 - Menu.margin - width, 220 - Menu.margin - TextRenderer.title.height, g);
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            // Any other key, or any key before loading ends, flushes the whole queue.
            if (key != 261 && key != 263 && key != 271 || currentSteps != targetSteps) {
                keyQueue.removeAllElements();
                continue;
            }
            try {
                hintLines.removeAllElements();
                ResourceManager.markRange(327704, 3);
                ResourceManager.setFlagRange(327827, 2);
                ResourceManager.close();
            } catch (Exception e) {
            }
            System.gc();
            setState(2);
            return;
        }
    }

    /**
     * Passes every key to the race. Event 262 pauses, unless the engine is in state 3, where it
     * sets ConfigTable.resumeDelay and still reaches handleKey.
     */
    private static void drawGame(Graphics g) {
        RaceEngine engine = ConfigTable.engine;
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            if (key == 262) {
                if (engine.getState() != 3) {
                    engine.pause();
                    SoundPlayer.releaseCached();
                    SoundPlayer.preloadEffects();
                    SoundPlayer.stopAll();
                    SoundPlayer.playSound(9, false);
                    pauseMenu.setCursor(0);
                    setState(4);
                    return;
                }
                ConfigTable.resumeDelay = 3000;
            }
            ConfigTable.handleKey(key);
        }
        ConfigTable.paint(g);
    }

    /**
     * A lower totalScore is better, so an equal time is not a record. A record stores the time and
     * car in bestTimes and plays the extra record sound; both paths queue the menu sound 13.
     */
    public static void updateBestTime() {
        int[] record;
        if ((record = bestTimes[trackIndex])[0] >= 0 && record[0] <= ConfigTable.totalScore) {
            SoundPlayer.stopSound(14);
            SoundPlayer.playSound(15, false);
            SoundPlayer.queueSound(13, true);
            newRecord = false;
            return;
        }
        newRecord = true;
        record[0] = ConfigTable.totalScore;
        record[1] = carIndex;
        SoundPlayer.stopSound(14);
        SoundPlayer.playSound(0, false);
        SoundPlayer.playSound(15, false);
        SoundPlayer.queueSound(13, true);
    }

    /**
     * Called when a race ends. It loads the progress resources and starts the state-25 worker with
     * a 12-step bar.
     */
    public static void raceFinished() {
        ConfigTable.endRace();
        try {
            ResourceManager.setFlagRange(327704, 2);
            ResourceManager.close();
        } catch (Exception e) {
        }
        startProgress(false, true);
        targetSteps = 12;
        state = 25;
        new Thread(instance).start();
    }

    /**
     * Prepares the screen for the first pending unlock. A car shows its image, name and class plus
     * a badge for classes 1 and 2; a track shows its image and name. A level shows the next
     * level's name, or the final message and title when every level is done.
     */
    private static void showNextUnlock() {
        int[] unlock = (int[]) pendingUnlocks.firstElement();
        int imageId = -1;
        unlockImage = null;
        unlockBadge = null;
        textLines.removeAllElements();
        switch (unlock[0]) {
            case 0:
                imageId = BaseSprite.playerCars[unlock[1]][6];
                Menu.wrapText(ResourceManager.getString(408), textLines, 151, TextRenderer.body);
                textLines.addElement(new StringBuffer().append(ResourceManager.getString(BaseSprite.playerCars[unlock[1]][5]))
                        .append(" / ").append(ResourceManager.getString(292)).append(BaseSprite.carClass(unlock[1])).toString());
                switch (BaseSprite.carClass(unlock[1])) {
                    case 1:
                        unlockBadge = ResourceManager.getImage(46);
                        break;
                    case 2:
                        unlockBadge = ResourceManager.getImage(45);
                        break;
                    default:
                        break;
                }
                unlockMenu.leftLabel = ResourceManager.getString(395);
                break;
            case 1:
                imageId = trackTable[unlock[1]][1];
                Menu.wrapText(ResourceManager.getString(409), textLines, 147, TextRenderer.body);
                textLines.addElement(ResourceManager.getString(trackTable[unlock[1]][4]));
                break;
            case 2:
                if (levelsCompleted == levelTracks.length) {
                    imageId = 40;
                    Menu.wrapText(ResourceManager.getString(411), textLines, 151, TextRenderer.body);
                    unlockMenu.title = ResourceManager.getString(249);
                    break;
                }
                imageId = 39;
                Menu.wrapText(ResourceManager.getString(410), textLines, 151, TextRenderer.body);
                textLines.addElement(ResourceManager.getString(272 + levelsCompleted));
                break;
            default:
                break;
        }
        if (imageId >= 0) {
            try {
                ResourceManager.close();
                unlockImage = (Image) ResourceManager.getObject(imageId, 0);
                ResourceManager.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlock screen. Confirm removes the shown unlock; after the last one it moves to the award
     * screens if any are pending, otherwise to the results.
     */
    private static void drawUnlock(Graphics g) {
        unlockMenu.paint(g);
        int top = Menu.getMargin(0) + 2;
        int height = 201 - top;
        Menu.drawPanel(g, 1, top, 173, height, true, true);
        g.setColor(5570560);
        g.drawRect(1, top, 173, height);
        g.drawRect(2, top + 1, 171, height - 2);
        int contentHeight = unlockImage.getHeight() + textLines.size() * (TextRenderer.body.height + 2);
        if (unlockBadge == null) {
            g.drawImage(unlockImage, (176 - unlockImage.getWidth()) / 2,
                    top + (201 - top) * 9 / 24 - unlockImage.getHeight() / 2 + 4, 20);
        } else {
            if (unlockBadge != null) {
                g.drawImage(unlockBadge, 174 - unlockBadge.getWidth() - 2, top + 2, 20);
            }
            g.drawImage(unlockImage, (176 - unlockImage.getWidth()) / 2, top + (201 - top - contentHeight) / 2, 20);
        }
        int y = top + unlockImage.getHeight() + (201 - top - contentHeight) / 2 + TextRenderer.body.height;
        for (int i = 0; i < textLines.size(); i++) {
            String line = (String) textLines.elementAt(i);
            TextRenderer.body.drawTextAnchored(line, 88, y, g, 17);
            y += TextRenderer.body.height + 2;
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            if (key != 262 && key != 388) {
                continue;
            }
            pendingUnlocks.removeElementAt(0);
            if (pendingUnlocks.size() == 0) {
                unlockImage = null;
                textLines.removeAllElements();
                unlockMenu = null;
                if (pendingAwards.size() > 0) {
                    try {
                        ResourceManager.close();
                        ResourceManager.setFlagRange(196823, 3);
                        ResourceManager.close();
                    } catch (Exception e) {
                    }
                    awardsMenu = new Menu(ResourceManager.getString(407), 0);
                    awardsMenu.leftLabel = ResourceManager.getString(395);
                    showNextAward();
                    setState(19);
                    return;
                }
                createResults();
                setState(14);
                return;
            }
            showNextUnlock();
            SoundPlayer.playSound(8, false);
            keyQueue.removeAllElements();
        }
    }

    /**
     * Wraps the text of the first pending award into textLines for drawAward.
     */
    private static void showNextAward() {
        int[] award = (int[]) pendingAwards.firstElement();
        String text = ResourceManager.getString(award[1]);
        textLines.removeAllElements();
        Menu.wrapText(text, textLines, 151, TextRenderer.body);
    }

    /**
     * Award screen. Confirm removes the shown award; after the last one it releases the award
     * images and opens the results.
     */
    private static void drawAward(Graphics g) {
        awardsMenu.paint(g);
        int top = Menu.getMargin(0) + 2;
        int height = 201 - top;
        Menu.drawPanel(g, 1, top, 173, height, true, true);
        g.setColor(5570560);
        g.drawRect(1, top, 173, height);
        g.drawRect(2, top + 1, 171, height - 2);
        int[] award = (int[]) pendingAwards.firstElement();
        Image image = ResourceManager.getImage(award[0]);
        int offset = (201 - top - (image.getHeight() + 2 + textLines.size() * TextRenderer.body.height + 1)) / 2;
        g.drawImage(image, (176 - image.getWidth()) / 2, top + offset, 20);
        int y = top + offset + 2 + image.getHeight();
        for (int i = 0; i < textLines.size(); i++) {
            String line = (String) textLines.elementAt(i);
            TextRenderer.body.drawTextAnchored(line, 88, y, g, 17);
            y += TextRenderer.body.height + 1;
        }
        while (keyQueue.size() > 0) {
            int key = ((Integer) keyQueue.firstElement()).intValue();
            keyQueue.removeElementAt(0);
            if (key != 262 && key != 388) {
                continue;
            }
            pendingAwards.removeElementAt(0);
            if (pendingAwards.size() == 0) {
                try {
                    ResourceManager.markRange(196823, 3);
                    ResourceManager.close();
                } catch (Exception e) {
                }
                textLines.removeAllElements();
                awardsMenu = null;
                createResults();
                setState(14);
            } else {
                showNextAward();
            }
            SoundPlayer.playSound(8, false);
            keyQueue.removeAllElements();
        }
    }

    /**
     * Applies rewards for the finished track's slot only the first time it is completed, that is,
     * while progress has not yet passed the slot. Completing a level's last slot raises
     * levelsCompleted, gives the next level the current car and queues a level unlock. The
     * counters start at 3 cars and 1 track, so all six cars make 9 and all three tracks make 4,
     * the values that queue the last awards.
     */
    private static void unlockCareerRewards() {
        for (int slot = 0; slot < levelTracks[levelIndex].length; slot++) {
            if (levelTracks[levelIndex][slot] == trackIndex && levelProgress[levelIndex] <= slot) {
                for (int i = 0; i < careerTrackUnlocks[levelIndex][slot].length; i++) {
                    int track = careerTrackUnlocks[levelIndex][slot][i];
                    pendingUnlocks.addElement(new int[]{1, track});
                    trackLocked[track] = false;
                    stats[6]++;
                    if (stats[6] == 4) {
                        pendingAwards.addElement(new int[]{215, 372});
                    }
                }
                for (int i = 0; i < careerCarUnlocks[levelIndex][slot].length; i++) {
                    int car = careerCarUnlocks[levelIndex][slot][i];
                    pendingUnlocks.addElement(new int[]{0, car});
                    carLocked[car] = false;
                    stats[5]++;
                    if (stats[5] == 9) {
                        pendingAwards.addElement(new int[]{215, 371});
                    }
                }
                levelProgress[levelIndex]++;
                if (levelProgress[levelIndex] >= levelTracks[levelIndex].length && levelsCompleted < levelTracks.length) {
                    // After the final level, levelsCompleted becomes 5 and the car is stored in
                    // the last slot, index 4, instead.
                    int nextLevel = ++levelsCompleted < levelTracks.length ? levelsCompleted : levelTracks.length - 1;
                    careerCars[nextLevel] = carIndex;
                    pendingUnlocks.addElement(new int[]{2, levelsCompleted});
                }
            }
        }
    }

    /**
     * Explicit raw codes from KEY_MAP win. Other keys fall back to their game action through
     * ACTION_MAP, and 0 means no mapping. Both tables are searched as pairs from the end.
     */
    private int mapKey(int keyCode) {
        for (int i = KEY_MAP.length - 2; i >= 0; i -= 2) {
            if (KEY_MAP[i] == keyCode) {
                return KEY_MAP[i + 1];
            }
        }
        int action = 0;
        try {
            // getGameAction rejects some codes with an exception; the action is then treated as 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = ACTION_MAP.length - 2; i >= 0; i -= 2) {
            if (ACTION_MAP[i] == action) {
                return ACTION_MAP[i + 1];
            }
        }
        return 0;
    }

    /**
     * Returns 128 to 132 for the five directional and fire actions, or 0 for anything else.
     */
    private int mapGameAction(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int i = ACTION_CODES.length - 2; i >= 0; i -= 2) {
            if (ACTION_CODES[i] == action) {
                return ACTION_CODES[i + 1];
            }
        }
        return 0;
    }

    // queued key events carry 0x100 for press, 0x200 for release, 0x400 for repeat, 0x800 for double press
    protected final void keyPressed(int keyCode) {
        // Codes -32 and -33, and everything while inputLocked is set, are ignored. Each sequence
        // is checked at the shared cheatStep; a match advances it, a miss on all three resets it.
        // A finished sequence toggles its flag only in the allowed state (code 0 during a race,
        // the others on the main menu), and turning on cheats[1] outside trial mode clears every
        // car and track lock.
        if (keyCode != -32 && keyCode != -33 && !inputLocked) {
            if (cheatsEnabled) {
                boolean matched = false;
                int code = 0;
                while (code < 3) {
                    if (CHEAT_CODES[code][cheatStep] != keyCode) {
                        code++;
                        continue;
                    }
                    if (++cheatStep == CHEAT_CODES[code].length) {
                        cheatStep = 0;
                        if (code == 0 && state == 2 || code != 0 && state == 5) {
                            cheats[code] = !cheats[code];
                            if (cheats[1] && !trialMode) {
                                int i = trackLocked.length;
                                while (--i >= 0) {
                                    trackLocked[i] = false;
                                }
                                trackLocked[0] = false;
                                int j = carLocked.length;
                                while (--j >= 0) {
                                    carLocked[j] = false;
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
            // Every press queues its mapped code and, when the key has a game action, a second
            // event with the action code.
            keyQueue.addElement(new Integer(mapKey(keyCode) | 0x100));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                keyQueue.addElement(new Integer(action | 0x100));
            }
            long now = System.currentTimeMillis();
            // A second press of the same raw code within 500 ms also queues a double-press event
            // carrying the action code, which is 0 for keys without an action.
            if (lastKey == keyCode && now - lastKeyTime < 500L) {
                keyQueue.addElement(new Integer(action | 0x800));
            }
            lastKeyTime = now;
            lastKey = keyCode;
        }
    }

    /**
     * Queues release events with bit 0x200, using the same two mappings as keyPressed.
     */
    protected final void keyReleased(int keyCode) {
        if (keyCode != -32 && keyCode != -33 && !inputLocked) {
            keyQueue.addElement(new Integer(mapKey(keyCode) | 0x200));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                keyQueue.addElement(new Integer(action | 0x200));
            }
        }
    }

    /**
     * Queues repeat events with bit 0x400; the ranking page uses them to keep scrolling.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -32 && keyCode != -33 && !inputLocked) {
            keyQueue.addElement(new Integer(mapKey(keyCode) | 0x400));
            int action;
            if ((action = mapGameAction(keyCode)) != 0) {
                keyQueue.addElement(new Integer(action | 0x400));
            }
        }
    }

    public static void quitWithUrl(String url) {
        App.quit(url);
    }

    public static Display getDisplay() {
        return Display.getDisplay(App.instance);
    }

    public static String getProperty(String key) {
        return App.instance.getAppProperty(key);
    }

    public final String getLanguageCode() {
        return (String) languageCodes.elementAt(languageIndex);
    }

    /**
     * Results only count while the connecting screen is shown; a result arriving after the player
     * has left is dropped.
     */
    public static void onRequestFinished(int result) {
        switch (state) {
            case 31:
                requestResult = result;
                break;
            default:
                break;
        }
    }

    public static void quit() {
        App.quit(null);
    }

    /**
     * Restores a fresh game: no best times, zero counters except 3 unlocked cars and 1 unlocked
     * track, only track 0 and cars 0 to 2 open, all choices at index 0, and each car's default
     * colour from playerCars column 7.
     */
    private static void resetProgress() {
        int i = bestTimes.length;
        while (--i >= 0) {
            bestTimes[i][0] = -1;
        }
        int s = 7;
        while (--s >= 0) {
            stats[s] = 0;
        }
        stats[5] = 3;
        stats[6] = 1;
        levelsCompleted = 0;
        int p = levelProgress.length;
        while (--p >= 0) {
            levelProgress[p] = 0;
        }
        int t = trackLocked.length;
        while (--t >= 0) {
            trackLocked[t] = true;
        }
        trackLocked[0] = false;
        int c = carLocked.length;
        while (--c >= 0) {
            carLocked[c] = true;
        }
        carLocked[1] = false;
        carLocked[2] = false;
        carLocked[0] = false;
        int l = careerCars.length;
        while (--l >= 0) {
            careerCars[l] = 0;
        }
        careerTrack = 0;
        quickCar = 0;
        quickTrack = 0;
        carIndex = 0;
        trackIndex = 0;
        levelIndex = 0;
        int k = ConfigTable.savedTuning.length;
        while (--k >= 0) {
            carColors[k] = ConfigTable.savedTuning[k] = BaseSprite.playerCars[k][7];
        }
    }

    /**
     * Reads the single record in the same order saveState writes it. Any failure, including a
     * first run with no record, resets progress and sound settings and leaves the language unset
     * so that it is asked for.
     */
    private static void loadState() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int i = bestTimes.length;
            while (--i >= 0) {
                int j = bestTimes[i].length;
                while (--j >= 0) {
                    bestTimes[i][j] = stream.readInt();
                }
            }
            for (int s = 0; s < 7; s++) {
                stats[s] = stream.readInt();
            }
            SoundPlayer.readSettings(stream);
            levelsCompleted = stream.readInt();
            int p = levelProgress.length;
            while (--p >= 0) {
                levelProgress[p] = stream.readInt();
            }
            int t = trackLocked.length;
            while (--t >= 0) {
                trackLocked[t] = stream.readBoolean();
            }
            int c = carLocked.length;
            while (--c >= 0) {
                carLocked[c] = stream.readBoolean();
            }
            int k = ConfigTable.savedTuning.length;
            while (--k >= 0) {
                carColors[k] = ConfigTable.savedTuning[k] = stream.readInt();
            }
            languageIndex = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            resetProgress();
            SoundPlayer.resetSettings();
            languageIndex = -1;
        }
    }

    /**
     * Writes the best times, counters, sound settings, career progress, locks, colours and
     * language, in that order; the reversed loops match loadState exactly. The first save adds the
     * record and later saves overwrite record 1.
     */
    private static void saveState() {
        try {
            RecordStore store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            int i = bestTimes.length;
            while (--i >= 0) {
                int j = bestTimes[i].length;
                while (--j >= 0) {
                    stream.writeInt(bestTimes[i][j]);
                }
            }
            for (int s = 0; s < 7; s++) {
                stream.writeInt(stats[s]);
            }
            SoundPlayer.writeSettings(stream);
            stream.writeInt(levelsCompleted);
            int p = levelProgress.length;
            while (--p >= 0) {
                stream.writeInt(levelProgress[p]);
            }
            int t = trackLocked.length;
            while (--t >= 0) {
                stream.writeBoolean(trackLocked[t]);
            }
            int c = carLocked.length;
            while (--c >= 0) {
                stream.writeBoolean(carLocked[c]);
            }
            int k = ConfigTable.savedTuning.length;
            while (--k >= 0) {
                stream.writeInt(ConfigTable.savedTuning[k]);
            }
            stream.writeInt(languageIndex);
            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            stream.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Empties the queue after resuming, then queues event 4096, which carries no press, release,
     * repeat or double-press bit.
     */
    protected final void showNotify() {
        resumeGame();
        keyQueue.removeAllElements();
        super.showNotify();
        keyQueue.addElement(new Integer(4096));
    }

    protected final void hideNotify() {
        pauseGame();
        super.hideNotify();
    }

    /**
     * Only the first call after a resume acts. During a race it posts releases in keyReleased's
     * encoding, 0x200 | 128 and 0x200 | 130, to the engine, then suspends all sound.
     */
    public final void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        if (state == 2) {
            ConfigTable.engine.postKey(640);
            ConfigTable.engine.postKey(642);
        }
        SoundPlayer.suspendAll();
    }

    /**
     * Acts only when this canvas is the current display and a pause is pending. A race whose
     * engine is in state 1 or 2 resumes into the pause menu; most other screens restart the menu
     * sound, except while options belong to the pause menu.
     */
    public final void resumeGame() {
        if (Display.getDisplay(App.instance).getCurrent() != this) {
            return;
        }
        if (!paused) {
            return;
        }
        paused = false;
        SoundPlayer.resumeAll();
        if (state == 2) {
            if (ConfigTable.engine.getState() == 1 || ConfigTable.engine.getState() == 2) {
                SoundPlayer.stopAll();
                SoundPlayer.releaseCached();
                SoundPlayer.preloadEffects();
                pauseMenu.setCursor(0);
                setState(4);
            }
        } else if (state != 6 && state != 42 && state != 31 && state != 4 && state != 26 && state != 13) {
            if (state == 20 && optionsReturnState == 4) {
                return;
            }
            SoundPlayer.playSound(13, true);
            SoundPlayer.queueSound(13, true);
        }
    }
}
