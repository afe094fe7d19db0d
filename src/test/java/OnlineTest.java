import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Online high scores with the stand-in server running: a race finished through the cheat, the
 * score sent from the post-race menu under a name typed on the on-screen keypad, then the title's
 * online item, the ranking menu (track, scores) and the list from the server showing that name.
 */
public class OnlineTest {
    @Test
    public void scoreSentAfterRaceComesBackInRankingList() throws Exception {
        HttpServer server = HiScoreServer.start(0);
        try {
            // A later jad line wins over Emu's default (Manifest keeps the last duplicate).
            Emu.toTitle("NAMCO-HISCORE-HTML: http://127.0.0.1:" + server.getAddress().getPort() + "/hiscore",
                    "Cheats-Enabled: true");
            raceAndFinish();

            // Post-race menu: send score (command 0) opens the name input with the keypad.
            tapRegion(0);
            Emu.waitFor("name input", 5000, Emu.inState(35));
            Thread.sleep(300);
            // Keypad ids: 131 down (the first press shows A, each next one the next letter), 129 right
            // (keeps the letter, moves on).
            for (int cell = 0; cell < 4; cell++) {
                for (int i = 0; i <= cell; i++) {
                    tapRegion(131);
                }
                tapRegion(129);
            }
            Emu.shot("online-name");
            assertEquals("ABCD", new String((char[]) get("nameChars")).trim());
            Emu.tap(10, 100);
            Emu.waitFor("sent", 15000, Emu.inState(38));
            Thread.sleep(300);
            Emu.shot("online-sent");
            Emu.tap(10, 100);
            Emu.waitFor("post-race menu", 5000, Emu.inState(24));

            // Quit to the title, then online: confirm, handshake and the title query, the online menu.
            openRow(3);
            Emu.waitFor("title", 5000, Emu.inState(5));
            Thread.sleep(300);
            openRow(3);
            Emu.waitFor("online intro", 5000, Emu.inState(30));
            Emu.tap(10, 100);
            Emu.waitFor("online menu", 15000, Emu.inState(10));
            Thread.sleep(300);
            // Ranking options (command 1): filter all, track 1, kind scores; accept sends the query.
            openRow(1);
            Emu.waitFor("ranking menu", 5000, Emu.inState(34));
            Thread.sleep(300);
            Emu.shot("online-ranking-menu");
            Emu.tap(10, 100);
            Emu.waitFor("ranking list", 15000, Emu.inState(33));
            Thread.sleep(300);
            Emu.shot("online-list");
            Descriptor[] list = (Descriptor[]) get("activeEntries");
            assertEquals(1, list.length);
            assertEquals("ABCD", list[0].label.trim());
            assertEquals(Config.totalSectorTime, list[0].flags);
        } finally {
            server.stop(0);
        }
    }

    /** From the title: free race, start, then the cheat keys 1,1,9,7 finish it; on to the post-race menu. */
    static void raceAndFinish() throws Exception {
        openRow(0);
        Emu.waitFor("race menu", 5000, Emu.inState(11));
        Thread.sleep(300);
        tapRegion(0);
        Emu.waitFor("road load", 5000, Emu.inState(6));
        for (int i = 0; i < 60 && Emu.state() != 2; i++) {
            Thread.sleep(500);
            Emu.tap(120, 200);
        }
        Emu.waitFor("race", 1000, Emu.inState(2));
        Thread.sleep(1000);
        Emu.key('1');
        Emu.key('1');
        Emu.key('9');
        Emu.key('7');
        // Achievements (19) and results (14) go on with the left soft key.
        for (int i = 0; i < 100 && Emu.state() != 24; i++) {
            Thread.sleep(500);
            if (Emu.state() == 19 || Emu.state() == 14 || Emu.state() == 23) {
                Emu.tap(10, 100);
            }
        }
        Emu.waitFor("post-race menu", 1000, Emu.inState(24));
        Thread.sleep(300);
    }

    /** Opens a menu row: the first tap on a row that is not selected only selects it. */
    static void openRow(int id) throws Exception {
        int before = Emu.state();
        tapRegion(id);
        if (Emu.state() == before) {
            tapRegion(id);
        }
    }

    /** Taps the middle of the touch region the current screen registered under id. */
    static void tapRegion(int id) throws Exception {
        Vector regions = (Vector) get("touchRegions");
        for (int i = regions.size(); --i >= 0;) {
            int[] r = (int[]) regions.elementAt(i);
            if (r[4] == id) {
                Emu.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
                return;
            }
        }
        throw new AssertionError("no touch region " + id + " in state " + Emu.state());
    }

    static Object get(String name) throws Exception {
        Field f = Buffers.class.getDeclaredField(name);
        f.setAccessible(true);
        Field instance = Buffers.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return f.get(instance.get(null));
    }
}
