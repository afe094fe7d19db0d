import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause during a free race: the in-race menu (left soft key) with resume, restart and quit,
 * and the pause when the MIDlet is hidden and shown again. The tests run in name order on one
 * race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void raceRunning() throws Exception {
        Emu.toRace();
        Emu.waitFor("countdown over", 15000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return Emu.state() == 2 && Config.player.getState() == 2;
            }
        });
    }

    /** Hidden (pauseApp) and shown again (startApp): the race waits in the in-race menu. */
    @Test
    public void a_hiddenMidletPausesTheRace() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().startApp();
        Emu.waitFor("in-race menu", 3000, Emu.inState(4));
        assertHeld();
        Emu.shot("pause-menu");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("race again", 3000, Emu.inState(2));
        assertRunning();
    }

    /** Left soft key opens the menu; the right one resumes. */
    @Test
    public void b_resume() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("in-race menu", 3000, Emu.inState(4));
        assertHeld();
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("race again", 3000, Emu.inState(2));
        assertRunning();
    }

    /** Restart (command 1), confirmed with yes: the same race from its countdown. */
    @Test
    public void c_restart() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("in-race menu", 3000, Emu.inState(4));
        choose(1);
        Emu.waitFor("restart question", 3000, Emu.inState(26));
        choose(0);
        Emu.waitFor("race again", 3000, Emu.inState(2));
        assertTrue("countdown again", Config.raceTime < 0);
        assertEquals(1, Config.player.getState());
        assertRunning();
    }

    /** Quit (command 3), confirmed with yes: back to the title menu. */
    @Test
    public void d_quit() throws Exception {
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("in-race menu", 3000, Emu.inState(4));
        choose(3);
        Emu.waitFor("quit question", 3000, Emu.inState(13));
        choose(0);
        Emu.waitFor("title menu", 15000, Emu.inState(5));
        assertEquals(null, Config.player);
    }

    private static void assertHeld() throws Exception {
        int before = Config.raceTime;
        Thread.sleep(500);
        assertEquals("race clock held", before, Config.raceTime);
    }

    private static void assertRunning() throws Exception {
        int before = Config.raceTime;
        Thread.sleep(500);
        assertTrue("race clock runs", Config.raceTime > before);
    }

    /** Taps the row of the given command, then fires. */
    private static void choose(int command) throws Exception {
        MenuNav.tapRegion(command);
        Emu.key(Emu.FIRE);
    }
}
