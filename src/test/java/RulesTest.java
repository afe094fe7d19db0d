import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules stage mode and records rest on, called in Buffers directly with the game started (to
 * the title menu, so the tables are built and the record store is there): the order in which
 * stage wins open tracks, cars and stages; when a race time becomes the track's record; and that
 * saveState and loadSavedState carry progress through the record store.
 */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Emu.toTitle();
    }

    /**
     * Stage 1 is won on its only track; stage 2's second track opens only once its first is won,
     * a replay of a cleared track opens nothing, and the last track opens stage 3.
     */
    @Test
    public void stageWinsOpenTracksCarsAndStagesInOrder() throws Exception {
        MenuNav.call("resetProgress");
        set("playMode", 1);
        win(0, 0, 1);
        int[][] unlocks = pendingUnlocks();
        assertArrayEquals(new int[][] { { 1, 6 }, { 0, 3 }, { 0, 4 }, { 0, 5 }, { 2, 1 } }, unlocks);
        assertEquals(1, get("unlockedCount"));

        set("levelIndex", 1);
        assertFalse(trackLocked(1));
        assertTrue("second track waits for the first", trackLocked(2));
        win(1, 1, 6);
        assertArrayEquals(new int[][] { { 1, 1 }, { 0, 6 } }, pendingUnlocks());
        assertFalse(trackLocked(2));
        assertEquals(1, ((int[]) get("stageProgress"))[1]);
        win(1, 1, 6);
        assertEquals("a replay opens nothing", 0, pendingUnlocks().length);
        assertEquals(1, ((int[]) get("stageProgress"))[1]);
        win(1, 2, 6);
        assertArrayEquals(new int[][] { { 1, 2 }, { 0, 7 }, { 2, 2 } }, pendingUnlocks());
        assertEquals(2, get("unlockedCount"));
        assertEquals("next stage starts with the winning car", 6, ((int[]) get("stageCars"))[2]);
    }

    /** No record, then a lower time, replace it; an equal or higher time does not. */
    @Test
    public void onlyAStrictlyLowerTimeReplacesTheRecord() throws Exception {
        MenuNav.call("resetProgress");
        set("raceTrack", 3);
        assertTrue(finish(61000, 4));
        assertArrayEquals(new int[] { 61000, 4 }, ((int[][]) get("trackScores"))[3]);
        assertTrue(finish(60500, 5));
        assertFalse(finish(60500, 6));
        assertFalse(finish(70000, 7));
        assertArrayEquals(new int[] { 60500, 5 }, ((int[][]) get("trackScores"))[3]);
    }

    /**
     * Progress saved twice (the first save adds record 1, the second replaces it), then cleared in
     * memory and loaded back.
     */
    @Test
    public void savedProgressLoadsBack() throws Exception {
        MenuNav.call("resetProgress");
        set("playMode", 1);
        win(0, 0, 1);
        int[][] scores = (int[][]) get("trackScores");
        scores[2][0] = 12340;
        scores[2][1] = 1;
        scores[5][0] = 99990;
        scores[5][1] = 2;
        MenuNav.call("saveState");
        ((int[]) get("playerStats"))[4] = 42;
        ((int[]) get("stageProgress"))[3] = 1;
        Config.carColors[1] = 5;
        MenuNav.call("saveState");
        RecordStore store = RecordStore.openRecordStore("parameters", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        int[][] savedScores = deepCopy(scores);
        int[] savedStats = ((int[]) get("playerStats")).clone();
        int[] savedProgress = ((int[]) get("stageProgress")).clone();
        boolean[] savedTracks = ((boolean[]) get("lockedTracks")).clone();
        boolean[] savedCars = ((boolean[]) get("lockedCars")).clone();
        int[] savedColors = Config.carColors.clone();
        MenuNav.call("resetProgress");
        Config.carColors[1] = 0;
        assertEquals(0, get("unlockedCount"));

        MenuNav.call("loadSavedState");
        assertArrayEquals(savedScores, (int[][]) get("trackScores"));
        assertArrayEquals(savedStats, (int[]) get("playerStats"));
        assertEquals(1, get("unlockedCount"));
        assertArrayEquals(savedProgress, (int[]) get("stageProgress"));
        assertArrayEquals(savedTracks, (boolean[]) get("lockedTracks"));
        assertArrayEquals(savedCars, (boolean[]) get("lockedCars"));
        assertArrayEquals(savedColors, Config.carColors);
    }

    /** A stage-mode win of the given stage, track and car, as the post-race job applies it. */
    private static void win(int stage, int track, int car) throws Exception {
        set("levelIndex", stage);
        set("raceTrack", track);
        set("raceCar", car);
        ((Vector) get("pendingUnlocks")).removeAllElements();
        MenuNav.call("unlockNextStages");
    }

    /** A race on the selected track ending with the given time and car; true if it is a record. */
    private static boolean finish(int time, int car) throws Exception {
        Config.totalTime = time;
        set("raceCar", car);
        Buffers.updateRecord();
        return ((Boolean) get("newRecord")).booleanValue();
    }

    private static boolean trackLocked(int track) throws Exception {
        Method m = Buffers.class.getDeclaredMethod("isTrackLocked", int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, track)).booleanValue();
    }

    private static int[][] pendingUnlocks() throws Exception {
        Vector v = (Vector) get("pendingUnlocks");
        int[][] out = new int[v.size()][];
        v.copyInto(out);
        return out;
    }

    private static int[][] deepCopy(int[][] a) {
        int[][] out = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            out[i] = a[i].clone();
        }
        return out;
    }

    private static Object get(String name) throws Exception {
        return MenuNav.buffers(name);
    }

    private static void set(String name, int value) throws Exception {
        MenuNav.set(Buffers.class, name, Integer.valueOf(value));
    }
}
