/*
 * Starts the game once, with cheats and the frame-rate display on, and runs the tests in name
 * order on that one session, so each test sees what the one before it changed. One test compares
 * white pixels in the screen's top right corner with the display on and off. The others type codes
 * on the title menu and read the game's buffers by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheats-Enabled and FPS-Enabled: the frame rate is drawn in the corner, title cheat 1 (7319)
 * opens every track and car, and title cheat 2 (9971) pins the first loading hint.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.toTitle("Cheats-Enabled: true", "FPS-Enabled: true");
    }

    /** White pixels where the frame rate is drawn (top right corner of the portrait screen). */
    private static int whiteInCorner(String shot) throws Exception {
        // Saves the current screen first, then reads that PNG back. The box is 18 by 30 pixels, so
        // the count runs from 0 to 540, and the mask drops the alpha byte so only pure white
        // counts.
        Emu.shot(shot);
        BufferedImage img = ImageIO.read(new File("target/shots/" + shot + ".png"));
        int n = 0;
        for (int x = 222; x < 240; x++) {
            for (int y = 0; y < 30; y++) {
                if ((img.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // Each char widens to its character code, so '7' is sent as 55, the MIDP key code for
            // the 7 key.
            Emu.key(keys.charAt(i));
        }
    }

    @Test
    public void a_frameRateIsDrawn() throws Exception {
        // Gives the game time to draw frames before the shot; the same pause follows the switch
        // below.
        Thread.sleep(300);
        int with = whiteInCorner("cheats-fps");
        MenuNav.set(Buffers.class, "fpsEnabled", Boolean.FALSE);
        Thread.sleep(300);
        int without = whiteInCorner("cheats-nofps");
        // Restored before the assert, so the next tests keep the display on even if this one
        // fails.
        MenuNav.set(Buffers.class, "fpsEnabled", Boolean.TRUE);
        assertTrue(with + " vs " + without, with > without);
    }

    @Test
    public void b_cheatOneOpensTracksAndCars() throws Exception {
        assertTrue(((boolean[]) MenuNav.buffers("lockedTracks"))[1]);
        type("7319");
        assertTrue(Buffers.cheatTriggered[1]);
        for (boolean locked : (boolean[]) MenuNav.buffers("lockedTracks")) {
            assertFalse(locked);
        }
        for (boolean locked : (boolean[]) MenuNav.buffers("lockedCars")) {
            assertFalse(locked);
        }
        // State 5 is the title menu, so typing a cheat does not change screens.
        assertEquals(5, Emu.state());
    }

    @Test
    public void c_cheatTwoPinsTheFirstHint() throws Exception {
        type("9971");
        assertTrue(Buffers.cheatTriggered[2]);
        MenuNav.pick("titleMenu", 0);
        Emu.waitFor("race menu", 3000, Emu.inState(11));
        MenuNav.pick("raceMenu", 0);
        Emu.waitFor("race loading", 3000, Emu.inState(6));
        assertEquals("[EN S431]", MenuNav.buffers("hintLines").toString());
    }
}
