import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A free race started from the race menu as a player starts it: the default car on the short
 * straight track, three laps against the computer cars, then the result table and the post-race
 * menu. The throttle is left on (it stays on once the race starts); no cheat is used.
 */
public class RaceTest {
    @Test
    public void raceFromTheRaceMenuRunsToItsResult() throws Exception {
        Emu.toRace();
        assertEquals("in the race", 2, Emu.state());
        Emu.waitFor("countdown over", 15000, new Emu.Cond() {
            public boolean ok() {
                return Config.player != null && Config.player.getState() == 2;
            }
        });
        int startPosition = Config.player.position;
        Thread.sleep(2000);
        assertTrue("the player's car moves", Config.player.position > startPosition + 2000);
        Emu.shot("race-running");

        // Unlocks (23) and achievements (19) come first when a race earns them; fire takes each.
        long end = System.currentTimeMillis() + 90000;
        while (Emu.state() != 14 && System.currentTimeMillis() < end) {
            Thread.sleep(300);
            if (Emu.state() == 19 || Emu.state() == 23) {
                Emu.key(Emu.FIRE);
            }
        }
        assertEquals("result table", 14, Emu.state());
        int total = 0;
        for (int i = 0; i < 3; i++) {
            assertTrue("lap " + i + " timed", Config.lapTimes[i] > 0);
            total += Config.lapTimes[i];
        }
        assertEquals(total, Config.totalTime);
        assertTrue("a place among five", Config.finishPlace >= 1 && Config.finishPlace <= 5);
        String[][] table = (String[][]) MenuNav.buffers("resultTable");
        assertEquals(Config.formatTime(total).toString(), table[3][1]);
        Thread.sleep(5000);
        Emu.shot("race-result");

        Emu.key(Emu.FIRE);
        Emu.waitFor("post-race menu", 5000, Emu.inState(24));
        Emu.shot("race-post-menu");

        // Retry (command 1): tap its row, then fire; the same race loads again.
        MenuNav.tapRegion(1);
        Emu.key(Emu.FIRE);
        Emu.waitFor("race loading again", 5000, Emu.inState(6));

        // A hint longer than a page while the page clock has run past the int range, as
        // pageStart 0 gives: the pages still turn, and fire starts the race.
        java.util.Vector hint = (java.util.Vector) MenuNav.buffers("hintLines");
        for (int i = 0; i < 40; i++) {
            hint.addElement("hint " + i);
        }
        MenuNav.set(Buffers.class, "pageStart", Long.valueOf(System.currentTimeMillis() - 0x80000000L - 60000));
        end = System.currentTimeMillis() + 30000;
        while (Emu.state() == 6 && System.currentTimeMillis() < end) {
            Emu.key(Emu.FIRE);
        }
        assertEquals("in the race again", 2, Emu.state());
    }
}
