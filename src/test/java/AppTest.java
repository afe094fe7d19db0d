import org.junit.Test;

/** The start: App shows Buffers, the loading screen, then the title menu. */
public class AppTest {
    @Test
    public void startReachesTitleMenu() throws Exception {
        Emu.start("NAMCO-LANG-PACK: en,fr");
        Emu.waitFor("loading screen", 10000, Emu.inState(1));
        Emu.waitFor("language list", 20000, Emu.inState(40));
        Emu.key(Emu.FIRE);
        Emu.waitFor("sound question", 20000, Emu.inState(41));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("splash", 5000, Emu.inState(42));
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        Emu.waitFor("title menu", 10000, Emu.inState(5));
        Emu.shot("title");
    }
}
