import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Best times as a player makes them: three free races on track 1 finished with the race cheat,
 * whose time follows the car's top speed (car 1 is slower than car 3). The first race sets the
 * record, a faster one replaces it, a slower one leaves it. The record store then holds the best
 * time: the test clears it in memory and has the game's own start-up load (loadSavedState) read
 * it back, since the emulator cannot be started twice in one JVM.
 */
public class RecordsTest {

    @Test
    public void fasterRaceReplacesTheBestTimeWhichIsSavedAndReadBack() throws Exception {
        Emu.toTitle("Cheats-Enabled: true");
        int first = race(0, 0);
        assertArrayEquals("first race sets the record", new int[] { first, 0 }, record());
        int faster = race(2, 2);
        assertTrue("car 3 is faster: " + faster + " < " + first, faster < first);
        assertArrayEquals("a faster race replaces it", new int[] { faster, 2 }, record());
        int slower = race(-2, 0);
        assertTrue(slower > faster);
        assertArrayEquals("a slower race leaves it", new int[] { faster, 2 }, record());
        Emu.waitFor("title", 5000, Emu.inState(5));
        MenuNav.open(2);
        Emu.waitFor("records menu", 5000, Emu.inState(16));
        MenuNav.open(0);
        Emu.waitFor("best times", 5000, Emu.inState(17));
        Thread.sleep(500);
        Emu.shot("records-list");

        // Three races on the 16384-long first track count, and are far from the first distance
        // tier (500 units of 60300).
        assertEquals(3 * 16384, ((int[]) MenuNav.buffers("playerStats"))[2]);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("records menu", 5000, Emu.inState(16));
        MenuNav.open(1);
        Emu.waitFor("achievements", 5000, Emu.inState(18));
        java.util.Vector rows = (java.util.Vector) MenuNav.field(MenuNav.buffers("rewardMenu"), "elements");
        java.util.Vector images = new java.util.Vector();
        for (int i = 0; i < rows.size(); i++) {
            Object item = ((Object[]) rows.elementAt(i))[0];
            if (item instanceof javax.microedition.lcdui.Image) {
                images.addElement(item);
            }
        }
        for (int tier = 6; tier < 9; tier++) {
            assertTrue("distance tier " + tier + " not earned", images.elementAt(tier) == ResourceLoader.getImage(292));
        }

        int[][] scores = (int[][]) MenuNav.buffers("trackScores");
        scores[0][0] = -1;
        scores[0][1] = 0;
        MenuNav.call("loadSavedState");
        assertArrayEquals("read back from the record store", new int[] { faster, 2 }, record());
    }

    /**
     * Free race on the first track: from the title into the race menu, steps through the car
     * screen (RIGHT steps per car, negative for LEFT), races, and quits to the title from the
     * post-race menu. Returns the race time.
     */
    private static int race(int carSteps, int car) throws Exception {
        MenuNav.open(0);
        Emu.waitFor("race menu", 5000, Emu.inState(11));
        if (carSteps != 0) {
            MenuNav.open(1);
            Emu.waitFor("car screen", 5000, Emu.inState(12));
            for (int i = 0; i < Math.abs(carSteps); i++) {
                Emu.key(carSteps > 0 ? Emu.RIGHT : Emu.LEFT);
            }
            Emu.key(Emu.FIRE);
            Emu.waitFor("race menu", 5000, Emu.inState(11));
        }
        assertEquals(car, MenuNav.buffers("raceCar"));
        MenuNav.open(0);
        StageTest.winWithCheat();
        StageTest.acceptUntil(14);
        Thread.sleep(5000);
        Emu.shot("records-result-car" + (car + 1));
        StageTest.acceptUntil(24);
        MenuNav.open(3);
        Emu.waitFor("title", 5000, Emu.inState(5));
        return Config.totalTime;
    }

    private static int[] record() throws Exception {
        return ((int[][]) MenuNav.buffers("trackScores"))[0].clone();
    }
}
