import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The title's online flow against a server that fails its second request (the follow-up query),
 * with no ranking views set: a second try sends the follow-up again, and the track ranking of the
 * online menu shows its list.
 */
public class OnlineFlowTest {
    private int requests;

    @Test
    public void failedFollowUpIsSentAgainAndTrackRankingNeedsNoViews() throws Exception {
        final HiScoreServer scores = new HiScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (++requests == 2) {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                } else {
                    scores.handle(exchange);
                }
            }
        });
        server.start();
        try {
            Emu.toTitle("NAMCO-HISCORE-HTML: http://127.0.0.1:" + server.getAddress().getPort() + "/hiscore",
                    "NAMCO-HISCORE-VIEW: ");
            // A record on the first track enables the online menu's track ranking.
            ((int[][]) MenuNav.buffers("trackScores"))[0][0] = 61000;
            online();
            Emu.waitFor("failure message", 15000, Emu.inState(32));
            Thread.sleep(300);
            Emu.tap(10, 100);
            Emu.waitFor("title", 5000, Emu.inState(5));
            Thread.sleep(300);
            online();
            Emu.waitFor("online menu", 15000, Emu.inState(10));
            assertEquals("the list request and the follow-up query were sent again", 4, requests);

            Thread.sleep(300);
            MenuNav.open(0);
            Emu.waitFor("track ranking list", 15000, Emu.inState(33));
            assertEquals(0, ((Descriptor[]) MenuNav.buffers("activeEntries")).length);
        } finally {
            server.stop(0);
        }
    }

    /** From the title: the online item, then accept on its intro. */
    private static void online() throws Exception {
        MenuNav.open(3);
        Emu.waitFor("online intro", 5000, Emu.inState(30));
        Emu.tap(10, 100);
    }
}
