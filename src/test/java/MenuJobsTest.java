/*
 * Runs the title menu's jobs in name order on one game session, and each test ends back on the
 * title menu so the next one can start there. Settings changes are checked against the menu labels
 * and then against what loadSavedState reads from the record store. Sound is checked through the
 * first player and sound slot that InputHandler holds. The add-on and exit rows are checked
 * through captured output, and the exit test is named to run last because it destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Title-menu jobs on one App start, each back on the title menu at its end: settings saved to
 * the record store, help and about pages, the add-on row, sound handed to the media API, and the
 * exit confirmation (last, since it destroys the MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.toTitle();
    }

    private static Player player() throws Exception {
        // Slot 0 of InputHandler's players; the tests treat null as nothing playing there.
        return ((Player[]) MenuNav.get(InputHandler.class, "players"))[0];
    }

    private static int currentSound() throws Exception {
        return ((int[]) MenuNav.get(InputHandler.class, "currentSounds"))[0];
    }

    private static String label(int row) throws Exception {
        return (String) MenuNav.texts(MenuNav.menu("settingsMenu"), "labels").elementAt(row);
    }

    @Test
    public void a_settingsToggleSoundAndVibrationAndSaveThem() throws Exception {
        // Title row 4 opens settings (state 20), where rows 1 and 2 hold the sound and vibration
        // labels.
        MenuNav.pick("titleMenu", 4);
        Emu.waitFor("settings", 3000, Emu.inState(20));
        assertEquals("EN S388: EN S394", label(1));
        assertEquals("EN S389 EN S391", label(2));
        MenuNav.pick("settingsMenu", 1);
        MenuNav.pick("settingsMenu", 2);
        assertEquals("EN S388: EN S392", label(1));
        assertEquals("EN S389 EN S392", label(2));
        // Turning sound off stops the title music, and the player may clear after the pick
        // returns, so this polls.
        Emu.waitFor("music stopped", 3000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return player() == null;
            }
        });
        // A restart loads the record into vibrationEnabled and savedState: spoil both, then load.
        MenuNav.set(InputHandler.class, "vibrationEnabled", Boolean.TRUE);
        MenuNav.set(InputHandler.class, "savedState", Integer.valueOf(1));
        // Reading the record back restores both fields, which shows the toggles were written to
        // the store.
        MenuNav.call("loadSavedState");
        assertEquals(Boolean.FALSE, MenuNav.get(InputHandler.class, "vibrationEnabled"));
        assertEquals(Integer.valueOf(0), MenuNav.get(InputHandler.class, "savedState"));
        // Sound goes back on here because the sound test below needs the title music playing.
        MenuNav.pick("settingsMenu", 1);
        assertEquals("EN S388: EN S394", label(1));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("title", 3000, Emu.inState(5));
    }

    @Test
    public void b_helpInformationAndAboutPages() throws Exception {
        MenuNav.pick("titleMenu", 5);
        Emu.waitFor("help list", 3000, Emu.inState(7));
        // Seven help pages; each opens state 8 and holds the text numbered 424 plus its row.
        for (int page = 0; page < 7; page++) {
            MenuNav.pick("helpMenu", page);
            Emu.waitFor("help page " + page, 3000, Emu.inState(8));
            java.util.Vector lines = MenuNav.texts(MenuNav.menu("helpPageMenu"), "lines");
            assertTrue(lines.toString(), lines.contains("EN S" + (424 + page)));
            if (page == 6) {
                // The last page starts with the version taken from the MIDlet-Version line that
                // Emu writes.
                assertEquals("v1.0.0", lines.elementAt(0));
            }
            Emu.key(Emu.SOFT_RIGHT);
            Emu.waitFor("help list again", 3000, Emu.inState(7));
        }
        // Page text may start with a space or end in a carriage return.
        java.util.Vector wrapped = new java.util.Vector();
        // Width 200 keeps the word on one line, so only the trimming of the leading space and the
        // trailing carriage return is tested.
        Menu.wrapText(" Ready\r", wrapped, 200, FontRenderer.font);
        assertEquals("Ready", wrapped.elementAt(0));
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("title", 3000, Emu.inState(5));
    }

    @Test
    public void c_addOnRowLaunchesTheAddOn() throws Exception {
        // Capture starts before the pick so the add-on's output line is not missed.
        MenuNav.Capture out = new MenuNav.Capture();
        MenuNav.pick("titleMenu", 6);
        assertTrue(out.stopOnceSeen("[ADDON-STUB] add-on launched"));
        assertEquals(5, Emu.state());
    }

    @Test
    public void d_soundIsHandedToTheMediaApiAndTheGameGoesOn() throws Exception {
        // The title music (MIDI) gets a started player.
        Emu.waitFor("title music", 3000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return player() != null && player().getState() == Player.STARTED && currentSound() == 13;
            }
        });
        // A WAV effect gets null from MicroEmulator's Manager; the channel drops it and goes on.
        InputHandler.play(0, false);
        Emu.waitFor("effect dropped", 3000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return player() == null && currentSound() == -1;
            }
        });
        InputHandler.play(13, true);
        Emu.waitFor("music again", 3000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return player() != null && currentSound() == 13;
            }
        });
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("exit question", 3000, Emu.inState(9));
        // The second right soft key answers the exit question and returns to the title.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("title", 3000, Emu.inState(5));
    }

    @Test
    public void z_exitAsksThenDestroysTheMidlet() throws Exception {
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("exit question", 3000, Emu.inState(9));
        // Command 1, the no answer, is selected at first, so FIRE returns to the title and
        // App.instance stays set.
        assertEquals(1, MenuNav.menu("exitMenu").getSelectedCommand());
        Emu.key(Emu.FIRE);
        Emu.waitFor("title after no", 3000, Emu.inState(5));
        assertNotNull(App.instance);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor("exit question", 3000, Emu.inState(9));
        // Capture starts before yes is picked so the emulator's destroy log line is caught.
        MenuNav.Capture out = new MenuNav.Capture();
        MenuNav.pick("exitMenu", 0);
        // MicroEmulator logs the context it destroys once the MIDlet calls notifyDestroyed.
        assertTrue(out.stopOnceSeen("destroyMIDletContext"));
        // The destroy clears both the MIDlet's static instance and InputHandler's.
        assertNull(App.instance);
        assertNull(MenuNav.get(InputHandler.class, "instance"));
    }
}
