import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * ResourceLoader reading a small pack written here and the pack the build makes. Each test loads
 * ResourceLoader afresh (its static block reads '/header') in MicroEmulator's MIDletClassLoader,
 * which, as when the game runs in the emulator, routes String.class.getResourceAsStream to that
 * loader; on JDK 9+ the plain call finds nothing on the class path.
 */
public class ResourceLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Class<?> loader;

    /** A device display, so that Image.createImage can decode PNGs outside the emulator. */
    @BeforeClass
    public static void device() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        DeviceFactory.setDevice(new J2SEDevice() {
            public org.microemu.device.DeviceDisplay getDeviceDisplay() {
                return display;
            }
        });
    }

    /** Loads ResourceLoader in a new MIDletClassLoader that looks in packDir (if any) first. */
    private void load(File packDir) throws Exception {
        MIDletClassLoader midlet = new MIDletClassLoader(getClass().getClassLoader());
        // the emulator's helper that the rewritten calls go to comes from the test's loader
        midlet.disableClassPreporcessing(Injected.class);
        if (packDir != null) {
            midlet.addURL(packDir.toURI().toURL());
        }
        midlet.addURL(ResourceLoader.class.getProtectionDomain().getCodeSource().getLocation());
        MIDletResourceLoader.classLoader = midlet;
        loader = midlet.loadClass("ResourceLoader");
        assertTrue(loader.getClassLoader() == midlet);
    }

    /**
     * Calls a static method of the loaded ResourceLoader. A method handle, because after a few
     * calls plain reflection makes accessor classes that the MIDletClassLoader cannot link.
     */
    private Object call(String name, Object... args) throws Throwable {
        for (Method m : loader.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return MethodHandles.publicLookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void write(File dir, String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(bytes);
        out.close();
    }

    /** A data file of one entry: int length, then the bytes. */
    private byte[] entry(byte[] bytes) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(bytes.length);
        d.write(bytes);
        return b.toByteArray();
    }

    @Test
    public void readsSmallPack() throws Throwable {
        File dir = temp.newFolder();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
        write(dir, "s0", entry("hello".getBytes("UTF-8")));
        write(dir, "s1", entry("salut".getBytes("UTF-8")));
        write(dir, "i", entry(png.toByteArray()));
        write(dir, "b", entry(new byte[] {1, 2, 3}));
        // 3 resources, 4 entries, one dimension of radix 2. Resource 0: string, one entry per
        // value of dimension 0; 1: image; 2: raw bytes (no type byte). Then the files.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(b);
        h.writeInt(3);
        h.writeInt(4);
        h.write(new byte[] {1, 2, 7, 5, 1, 0, 1, 1, 0});
        h.writeShort(4);
        for (String name : new String[] {"/s0", "/s1", "/i", "/b"}) {
            h.writeUTF(name);
            h.writeInt(1);
        }
        write(dir, "header", b.toByteArray());
        load(dir);

        call("initialize");
        call("setValue", 0);
        call("setFlag", 0, 2);
        call("setFlag", 1, 2);
        call("setFlag", 2, 1);
        call("release");
        assertEquals("hello", call("getString", 0));
        // only the decoded string was requested, so its bytes are not kept
        assertNull(call("getBytes", 0));
        Image image = (Image) call("getImage", 1);
        assertEquals(2, image.getWidth());
        assertEquals(3, image.getHeight());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) call("getBytes", 2));

        call("setValue", 1);
        assertNull(call("getString", 0));
        call("setFlag", 0, 2);
        call("release");
        assertEquals("salut", call("getString", 0));
    }

    @Test
    public void readsBuiltPack() throws Throwable {
        load(null);
        call("initialize");
        call("setValue", 0);
        call("setFlag", 44, 2);
        call("setFlag", 333, 2);
        call("setFlag", 315, 2);
        call("setFlag", 4, 1);
        call("release");
        assertEquals(16, ((Image) call("getImage", 44)).getWidth());
        assertEquals("EN S333", call("getString", 333));

        // font 4: N chars ascending, the digits in a row, records, then w*h alpha bytes each
        DataInputStream font = new DataInputStream(new ByteArrayInputStream((byte[]) call("getBytes", 4)));
        int n = font.readShort();
        StringBuilder chars = new StringBuilder();
        for (int i = 0; i < n; i++) {
            chars.append(font.readChar());
            assertTrue(i == 0 || chars.charAt(i) > chars.charAt(i - 1));
        }
        assertTrue(chars.indexOf("0123456789") >= 0 && chars.indexOf("?") >= 0 && chars.indexOf("Z") >= 0);
        int pixels = 0;
        for (int i = 0; i < n; i++) {
            pixels += font.readUnsignedByte() * font.readUnsignedByte();
            font.skipBytes(3);
        }
        assertEquals(pixels, font.available());

        DataInputStream table = new DataInputStream(new ByteArrayInputStream((byte[]) call("takeBytes", 6, 0)));
        assertEquals(2 * (8192 + 1025), table.available());
        table.skipBytes(2 * 1024);
        assertEquals(5793, table.readShort()); // cos(pi/4) at index 1024
        table.skipBytes(2 * (8192 - 1025));
        assertEquals(2048, table.readShort()); // acos(0) = pi/2

        // the track named by string 315, in the order Config.loadTrack reads it
        String path = (String) call("getString", 315);
        DataInputStream track = new DataInputStream(MIDletResourceLoader.getResourceAsStream(String.class, path));
        int total = 0;
        for (int segments = track.readInt(); segments > 0; segments--) {
            total += track.readInt();
            track.skipBytes(7 * 4);
            assertEquals(0, track.readInt()); // events
            assertEquals(0, track.readInt()); // models
            assertEquals(0, track.readInt()); // items
        }
        assertEquals(0, total % 512);
        track.skipBytes(3 * 4); // sky, road tiles
        assertEquals(-1, track.read());

        call("setValue", 1);
        call("setFlag", 333, 2);
        call("release");
        assertEquals("FR S333", call("getString", 333));
    }
}
