import static org.junit.Assert.assertEquals;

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
            MenuNav.tapRegion(0);
            Emu.waitFor("name input", 5000, Emu.inState(35));
            Thread.sleep(300);
            // Keypad ids: 131 down (the first press shows A, each next one the next letter), 129 right
            // (keeps the letter, moves on).
            for (int cell = 0; cell < 4; cell++) {
                for (int i = 0; i <= cell; i++) {
                    MenuNav.tapRegion(131);
                }
                MenuNav.tapRegion(129);
            }
            Emu.shot("online-name");
            assertEquals("ABCD", new String((char[]) MenuNav.buffers("nameChars")).trim());
            Emu.tap(10, 100);
            Emu.waitFor("sent", 15000, Emu.inState(38));
            Thread.sleep(300);
            Emu.shot("online-sent");
            Emu.tap(10, 100);
            Emu.waitFor("post-race menu", 5000, Emu.inState(24));

            // Quit to the title, then online: confirm, handshake and the title query, the online menu.
            MenuNav.open(3);
            Emu.waitFor("title", 5000, Emu.inState(5));
            Thread.sleep(300);
            MenuNav.open(3);
            Emu.waitFor("online intro", 5000, Emu.inState(30));
            Emu.tap(10, 100);
            Emu.waitFor("online menu", 15000, Emu.inState(10));
            Thread.sleep(300);
            // Ranking options (command 1): filter all, track 1, kind scores; accept sends the query.
            MenuNav.open(1);
            Emu.waitFor("ranking menu", 5000, Emu.inState(34));
            Thread.sleep(300);
            Emu.shot("online-ranking-menu");
            Emu.tap(10, 100);
            Emu.waitFor("ranking list", 15000, Emu.inState(33));
            Thread.sleep(300);
            Emu.shot("online-list");
            Descriptor[] list = (Descriptor[]) MenuNav.buffers("activeEntries");
            assertEquals(1, list.length);
            assertEquals("ABCD", list[0].name.trim());
            assertEquals(Config.totalTime, list[0].time);
        } finally {
            server.stop(0);
        }
    }

    /** From the title: free race, start, then the cheat keys 1,1,9,7 finish it; on to the post-race menu. */
    static void raceAndFinish() throws Exception {
        MenuNav.open(0);
        Emu.waitFor("race menu", 5000, Emu.inState(11));
        Thread.sleep(300);
        MenuNav.tapRegion(0);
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
}
