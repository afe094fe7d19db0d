/*
 * Checks that SmsSender, given {id, number, text} through configure, reports its result through
 * the callback registered for that id. It also checks that a sent text is written as a file into
 * the folder named by the sms.outbox system property. Before each test, that property is pointed
 * at a fresh temporary folder, so the outbox holds only that test's files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SmsSender, driven as the add-on SDK drives it: configure {id, number, text}, then the result
 * arrives through the callback registered for the id. Sent texts land in the stand-in outbox.
 */
public class SmsSenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File outbox;

    @Before
    public void useOwnOutbox() throws Exception {
        outbox = folder.newFolder("outbox");
        System.setProperty("sms.outbox", outbox.getPath());
    }

    private static int send(int id, String number, String text) throws Exception {
        final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(4);
        // The callback is registered before configure is called, so a result reported during
        // configure is still queued.
        Preferences.callbacks.register(id, new Preferences.Callback() {
            public void onResult(int code) {
                results.add(code);
            }
        });
        new SmsSender().configure(new Object[] {id, number, text});
        Integer code = results.poll(10, TimeUnit.SECONDS);
        // After 10 seconds with no result, this returns 0, a code neither test expects, so a
        // missing result fails the assertion instead of hanging.
        return code == null ? 0 : code;
    }

    @Test
    public void textLandsInOutboxAndReportsSent() throws Exception {
        assertEquals(1, send(41, "+15550100", "see you at the finish"));
        File[] files = outbox.listFiles();
        assertEquals(1, files.length);
        String content = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(content, content.startsWith("To: +15550100\n"));
        assertTrue(content, content.endsWith("\n\nsee you at the finish"));
    }

    @Test
    public void emptyTextReportsFailedAndSendsNothing() throws Exception {
        assertEquals(2, send(42, "+15550100", ""));
        assertEquals(0, outbox.listFiles().length);
    }
}
