import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Trial with NAMCO-TRIAL-HTML set: stage mode, records and online are shown but cannot be chosen,
 * and the trial item's accept opens the URL through the platform and leaves the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    static final String URL = "http://127.0.0.1:1/full-version";

    @BeforeClass
    public static void start() throws Exception {
        Emu.toTitle("NAMCO-TRIAL-HTML: " + URL);
    }

    @Test
    public void a_lockedItemsCannotBeChosen() throws Exception {
        Menu title = MenuNav.menu("titleMenu");
        assertEquals("[0, 1, 2, 6, 3, 4, 5, 7]", MenuNav.texts(title, "commandIds").toString());
        Thread.sleep(300);
        for (int command = 1; command <= 3; command++) {
            // A second tap on a selected row would open it; a disabled row is never selected.
            MenuNav.tapRegion(command);
            MenuNav.tapRegion(command);
            assertEquals(5, Emu.state());
            assertEquals(0, title.getSelectedCommand());
        }
    }

    @Test
    public void b_trialItemOpensTheUrlAndLeaves() throws Exception {
        MenuNav.pick("titleMenu", 7);
        Emu.waitFor("trial page", 3000, Emu.inState(50));
        Vector lines = MenuNav.texts(MenuNav.menu("quitMenu"), "lines");
        assertTrue(lines.toString(), lines.contains("EN S500") && lines.contains("EN S501"));
        MenuNav.Capture out = new MenuNav.Capture();
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("destroyed", 3000, new Emu.Cond() {
            public boolean ok() {
                return App.instance == null;
            }
        });
        boolean seen = out.stopOnceSeen("the following URL: " + URL);
        assertTrue(out.text(), seen);
    }

    /** The rule the locked items rest on: the cursor skips a disabled row and it never fires. */
    @Test
    public void c_disabledRowIsSkippedAndNeverFires() {
        Menu menu = new Menu(null, 8);
        menu.addItem("a", 0);
        menu.addItem("b", 1);
        menu.addItem("c", 2);
        menu.setCommandEnabled(1, false);
        menu.handleKey(387);
        assertEquals(2, menu.getSelectedCommand());
        menu.handleKey(16384 | 1);
        assertEquals(2, menu.getSelectedCommand());
        assertFalse(menu.hasEnabledCommand(16384 | 1));
    }
}
