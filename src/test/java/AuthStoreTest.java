import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpServer;

/*
 * AuthStore against the stand-in HiScoreServer, through AuthWorker and Codec: the handshake
 * gives the stored player an id and a name, and a submitted score comes back in the list query.
 * No emulator window runs: MIDletBridge gets a MicroEmulator stand-in that serves the app
 * properties and an in-memory record store, and DeviceFactory a device whose UI factory hands
 * Canvas a do-nothing UI, so App and Buffers can be built as they are.
 */
public class AuthStoreTest {

    private HttpServer server;
    private MicroEmulator oldEmulator;

    /** An interface stand-in: app properties, the record store manager, UI pieces; else null. */
    private static Object stub(Class type, final Properties properties, final Object recordStores) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method == null) {
                    // Called while the proxy class itself initialises (Alert's static Command).
                    return null;
                }
                String name = method.getName();
                if (name.equals("getAppProperty")) {
                    return properties.getProperty((String) args[0]);
                } else if (name.equals("getRecordStoreManager")) {
                    return recordStores;
                } else if (name.equals("getUIFactory") || name.equals("createCanvasUI")) {
                    return stub(method.getReturnType(), properties, recordStores);
                } else if (name.equals("hashCode")) {
                    return new Integer(System.identityHashCode(proxy));
                } else if (name.equals("equals")) {
                    return Boolean.valueOf(proxy == args[0]);
                }
                return null;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        server = HiScoreServer.start(0);
        Properties properties = new Properties();
        properties.setProperty("NAMCO-HISCORE-HTML", "http://127.0.0.1:" + server.getAddress().getPort() + "/hiscore");
        properties.setProperty("High-Scores-Table", "test");
        oldEmulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) stub(MicroEmulator.class, properties, new MemoryRecordStoreManager()));
        DeviceFactory.setDevice((Device) stub(Device.class, properties, null));
        App.instance = new App();
    }

    @After
    public void tearDown() {
        App.instance = null;
        MIDletBridge.setMicroEmulator(oldEmulator);
        server.stop(0);
    }

    @Test
    public void handshakeThenSubmittedScoreIsListed() throws Exception {
        Buffers owner = new Buffers();
        // The language list is filled by the startup load, which does not run here.
        Vector languages = new Vector();
        languages.addElement("English");
        MenuNav.set(Buffers.class, "languageCodes", languages);
        MenuNav.set(Buffers.class, "selectedSlot", Integer.valueOf(0));

        AuthStore store = new AuthStore(owner);
        assertTrue(AuthStore.isAvailable());
        // An empty record store means no id yet, so submitting only starts the handshake.
        assertEquals(-1, store.submitScore(61234, "Track1/Car1", "param"));
        store.waitForIdle();
        assertEquals("Player1", store.getName());

        store.setNickname("ANN       ");
        assertEquals(0, store.submitScore(61234, "Track1/Car1", "param"));
        store.waitForIdle();
        assertEquals(0, store.queryScores(1, "Track1/%", "%", 1, 10));
        store.waitForIdle();

        Descriptor[] scores = store.getScores();
        assertEquals(1, scores.length);
        assertEquals(1, scores[0].rank);
        assertEquals("ANN       ", scores[0].name);
        assertEquals(61234, scores[0].time);
    }
}
