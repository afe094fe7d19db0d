import org.junit.Test;

/** The start: App shows Buffers, the loading screen, then the title menu. */
public class AppTest {
    @Test
    public void startReachesTitleMenu() throws Exception {
        Emu.toTitle("NAMCO-LANG-PACK: en,fr");
    }
}
