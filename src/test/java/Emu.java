/*
 * Test helper: runs App in MicroEmulator's headless host inside the test JVM (one JVM per test
 * class, see the pom), with the MIDlet classes on the system class loader so that a test reads
 * the same statics the game writes, and drives it with keys and taps as a player would.
 */
import java.io.File;
import java.io.FileWriter;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

final class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts App with the given app properties ("Key: value" lines added to the defaults). */
    static void start(String... extraProperties) throws Exception {
        File home = new File("target/emu-test/" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        StringBuilder jad = new StringBuilder();
        jad.append("MIDlet-Name: Racer\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Test\n");
        jad.append("NAMCO-HISCORE-HTML: http://127.0.0.1:1/none\nHigh-Scores-Table: test\n");
        jad.append("NAMCO-HISCORE-VIEW: scores, friends\n");
        for (String p : extraProperties) {
            jad.append(p).append('\n');
        }
        File jadFile = new File(home, "app.jad");
        FileWriter w = new FileWriter(jadFile);
        w.write(jad.toString());
        w.close();
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "400", "--rms", "file",
                "--logCallLocation", "false", "--appclassloader", "system",
                "--propertiesjad", jadFile.getAbsolutePath(), "App"});
    }

    /** Starts App and answers the start questions (first language, sound on) up to the title menu. */
    static void toTitle(String... extraProperties) throws Exception {
        start(extraProperties);
        waitFor("language list", 30000, inState(40));
        key(FIRE);
        waitFor("sound question", 20000, inState(41));
        key(SOFT_LEFT);
        waitFor("splash", 5000, inState(42));
        Thread.sleep(1500);
        key(FIRE);
        waitFor("title menu", 10000, inState(5));
    }

    /**
     * From the start to the first free race: FIRE on the title and race menus, then FIRE until the
     * loading screen (6) gives way, which it does only once its bar is full, or 30 s pass.
     */
    static void toRace() throws Exception {
        toTitle();
        key(FIRE);
        waitFor("race menu", 5000, inState(11));
        key(FIRE);
        waitFor("race loading", 5000, inState(6));
        long end = System.currentTimeMillis() + 30000;
        while (state() == 6 && System.currentTimeMillis() < end) {
            key(FIRE);
        }
    }

    /** From the start into the first free race, then its in-race menu, which holds the race. */
    static void toRaceHeldInItsMenu() throws Exception {
        toRace();
        waitFor("race", 1000, inState(2));
        key(SOFT_LEFT);
        waitFor("in-race menu", 3000, inState(4));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int code) throws InterruptedException {
        display().keyPressed(code);
        Thread.sleep(120);
        display().keyReleased(code);
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(100);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    static void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
        display().pointerPressed(x1, y1);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(40);
            display().pointerDragged(x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        display().pointerReleased(x2, y2);
        Thread.sleep(200);
    }

    /** Waits until cond holds, polling; fails the test after timeoutMs. */
    static void waitFor(String what, long timeoutMs, Cond cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Buffers' current screen number. */
    static int state() throws Exception {
        return ((Integer) MenuNav.buffers("state")).intValue();
    }

    static Cond inState(final int wanted) {
        return new Cond() {
            public boolean ok() throws Exception {
                return state() == wanted;
            }
        };
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    /** Writes the current screen to a PNG under target/shots. */
    static void shot(String name) throws Exception {
        MutableImage img = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        if (img == null) {
            return;
        }
        int w = img.getWidth(), h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, argb, 0, w);
        new File("target/shots").mkdirs();
        javax.imageio.ImageIO.write(out, "png", new File("target/shots/" + name + ".png"));
    }
}
