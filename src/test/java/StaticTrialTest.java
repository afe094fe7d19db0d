import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Static trial (NAMCO-TRIAL-IMPL: static): the trial item shows text only, accept does nothing,
 * and back returns to the title on the trial item.
 */
public class StaticTrialTest {
    @Test
    public void trialItemShowsTextOnly() throws Exception {
        Emu.toTitle("NAMCO-TRIAL-HTML: http://127.0.0.1:1/full-version", "NAMCO-TRIAL-IMPL: static");
        MenuNav.pick("titleMenu", 7);
        Emu.waitFor("trial page", 3000, Emu.inState(50));
        assertEquals("[EN S517]", MenuNav.texts(MenuNav.menu("quitMenu"), "lines").toString());
        assertNull(MenuNav.field(MenuNav.menu("quitMenu"), "leftLabel"));
        Emu.key(Emu.SOFT_LEFT);
        Emu.key(Emu.FIRE);
        assertEquals(50, Emu.state());
        assertNotNull(App.instance);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("title", 3000, Emu.inState(5));
        assertEquals(7, MenuNav.menu("titleMenu").getSelectedCommand());
    }
}
