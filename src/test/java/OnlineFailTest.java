import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Online high scores with the server down: the title's online item ends on the failure message,
 * which leads back to a working title menu.
 */
public class OnlineFailTest {
    @Test
    public void serverDownShowsFailureAndGameGoesOn() throws Exception {
        HttpServer server = HiScoreServer.start(0);
        int port = server.getAddress().getPort();
        server.stop(0);
        Emu.toTitle("NAMCO-HISCORE-HTML: http://127.0.0.1:" + port + "/hiscore");
        MenuNav.open(3);
        Emu.waitFor("online intro", 5000, Emu.inState(30));
        Emu.tap(10, 100);
        Emu.waitFor("failure message", 15000, Emu.inState(32));
        Thread.sleep(300);
        Emu.shot("online-fail");
        Emu.tap(10, 100);
        Emu.waitFor("title", 5000, Emu.inState(5));
        Thread.sleep(300);
        assertEquals(3, MenuNav.menu("titleMenu").getSelectedCommand());
        MenuNav.open(0);
        Emu.waitFor("race menu", 5000, Emu.inState(11));
    }
}
