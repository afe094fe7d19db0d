import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage mode as a player runs it from the title menu: a locked stage cannot be entered, winning
 * stage 1's only track (finished with the race cheat) shows the unlock, achievement and result
 * screens, advances the stage progress and opens the next stage, whose second track is still
 * locked.
 */
public class StageTest {

    @Test
    public void winningAStageTrackOpensTheNextStage() throws Exception {
        Emu.toTitle("Cheats-Enabled: true");
        MenuNav.open(1);
        Emu.waitFor("stage select", 5000, Emu.inState(22));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.shot("stage-locked");
        assertEquals("stage 2 is locked", 22, Emu.state());
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitFor("race menu", 5000, Emu.inState(11));
        Emu.shot("stage-race-menu");
        MenuNav.open(0);
        winWithCheat();
        Emu.waitFor("unlock panel", 30000, Emu.inState(23));
        assertEquals("stage 1 progress", 1, ((int[]) MenuNav.buffers("stageProgress"))[0]);
        assertEquals("stages cleared", 1, MenuNav.buffers("unlockedCount"));
        assertFalse("track 7 opened for free races", ((boolean[]) MenuNav.buffers("lockedTracks"))[6]);
        assertFalse("car 4 opened", ((boolean[]) MenuNav.buffers("lockedCars"))[3]);
        Thread.sleep(1000);
        Emu.shot("stage-unlock");
        acceptUntil(19);
        Thread.sleep(500);
        Emu.shot("stage-reward");
        acceptUntil(14);
        Thread.sleep(5000);
        Emu.shot("stage-result");
        acceptUntil(24);
        Emu.shot("stage-post-race");
        MenuNav.open(4);
        Emu.waitFor("stage select on the next stage", 5000, Emu.inState(22));
        assertEquals(1, MenuNav.buffers("focusedLevel"));
        Emu.shot("stage-next");
        Emu.key(Emu.FIRE);
        Emu.waitFor("race menu of stage 2", 5000, Emu.inState(11));
        MenuNav.open(2);
        Emu.waitFor("track screen", 5000, Emu.inState(15));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.shot("stage-track-locked");
        assertEquals("stage 2's second track is locked", 15, Emu.state());
        assertEquals(2, MenuNav.buffers("raceTrack"));

        // A free-play car above stage 2's ceiling does not replace the stage car on accept.
        MenuNav.set(Buffers.class, "freePlayCar", Integer.valueOf(9));
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitFor("race menu of stage 2", 5000, Emu.inState(11));
        assertEquals(((int[]) MenuNav.buffers("stageCars"))[1], MenuNav.buffers("raceCar"));
        assertEquals(9, MenuNav.buffers("freePlayCar"));
    }

    /** Waits for the race to load, starts it, and finishes it first with the race cheat (1197). */
    static void winWithCheat() throws Exception {
        Emu.waitFor("race loading", 5000, Emu.inState(6));
        Emu.waitFor("race loaded", 30000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return MenuNav.buffers("shownProgress").equals(MenuNav.buffers("loadTarget"));
            }
        });
        Emu.key(Emu.FIRE);
        Emu.waitFor("race", 5000, Emu.inState(2));
        Thread.sleep(500);
        Emu.key('1');
        Emu.key('1');
        Emu.key('9');
        Emu.key('7');
        Emu.waitFor("race end", 20000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return Emu.state() != 2;
            }
        });
    }

    /** Presses FIRE until the given screen shows. */
    static void acceptUntil(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (Emu.state() != wanted) {
            assertTrue("timed out waiting for state " + wanted + ", in " + Emu.state(),
                    System.currentTimeMillis() < end);
            Emu.key(Emu.FIRE);
            Thread.sleep(300);
        }
    }
}
