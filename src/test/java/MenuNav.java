/*
 * Test helper for the menu tests: reads Buffers' menus and fields by reflection, moves a list's
 * cursor with the touch arrows (the rotated picture leaves the up and down keys unused) and fires
 * the chosen row with FIRE, as a player would.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Vector;

final class MenuNav {
    /** A field of Buffers, static or of the running canvas. */
    static Object buffers(String name) throws Exception {
        return get(Buffers.class, name);
    }

    /** A static field of the class, or a field of Buffers' running canvas. */
    static Object get(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : instance());
    }

    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : instance(), value);
    }

    static Buffers instance() throws Exception {
        Field f = Buffers.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (Buffers) f.get(null);
    }

    static Menu menu(String name) throws Exception {
        return (Menu) buffers(name);
    }

    /** A field of the object, such as a Menu's "labels", "commandIds", "lines" or "leftLabel". */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static Vector texts(Menu menu, String which) throws Exception {
        return (Vector) field(menu, which);
    }

    /** Taps the list arrows until the command's row is selected, then presses FIRE. */
    static void pick(String menuName, int command) throws Exception {
        Thread.sleep(300);
        for (int tries = 0; tries < 20; tries++) {
            Menu m = menu(menuName);
            if (m.getSelectedCommand() == command) {
                Emu.key(Emu.FIRE);
                return;
            }
            int index = texts(m, "commandIds").indexOf(new Integer(command));
            // A row on screen is tapped (which only selects it); otherwise the arrows scroll:
            // region 131 (upper half of the arrow strip) moves down the list, 130 moves up.
            if (region(command) != null) {
                tapRegion(command);
            } else if (index > m.getSelectedIndex()) {
                Emu.tap(28, 100);
            } else {
                Emu.tap(28, 300);
            }
        }
        throw new AssertionError("could not reach command " + command + " in " + menuName);
    }

    /** The touch region {x1, y1, x2, y2, id} added last with the id, or null. */
    static int[] region(int id) throws Exception {
        Vector regions = (Vector) buffers("touchRegions");
        synchronized (regions) {
            for (int i = regions.size(); --i >= 0;) {
                int[] r = (int[]) regions.elementAt(i);
                if (r[4] == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Taps the middle of the touch region with the id, once the screen has added it. */
    static void tapRegion(final int id) throws Exception {
        Emu.waitFor("touch region " + id, 5000, new Emu.Cond() {
            public boolean ok() throws Exception {
                return region(id) != null;
            }
        });
        int[] r = region(id);
        Emu.tap((r[0] + r[2]) / 2, (r[1] + r[3]) / 2);
    }

    /** Taps the menu row of a command; a tap on a row not yet selected only selects it. */
    static void open(int command) throws Exception {
        int before = Emu.state();
        tapRegion(command);
        for (int i = 0; i < 10 && Emu.state() == before; i++) {
            Thread.sleep(100);
        }
        if (Emu.state() == before) {
            tapRegion(command);
        }
    }

    /** Calls a static method of Buffers that takes no arguments. */
    static void call(String name) throws Exception {
        java.lang.reflect.Method m = Buffers.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    /** Copies System.out and System.err into a buffer until stopOnceSeen. */
    static final class Capture {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final PrintStream out = System.out, err = System.err;

        Capture() {
            System.setOut(new PrintStream(tee(out), true));
            System.setErr(new PrintStream(tee(err), true));
        }

        private OutputStream tee(final PrintStream to) {
            return new OutputStream() {
                public void write(int b) {
                    to.write(b);
                    synchronized (bytes) {
                        bytes.write(b);
                    }
                }
            };
        }

        String text() {
            synchronized (bytes) {
                return bytes.toString();
            }
        }

        /** Waits up to 3 s for the text to appear, then stops copying. */
        boolean stopOnceSeen(String wanted) throws InterruptedException {
            long end = System.currentTimeMillis() + 3000;
            while (!text().contains(wanted) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            System.setOut(out);
            System.setErr(err);
            return text().contains(wanted);
        }
    }
}
