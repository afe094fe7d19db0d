/*
 * Checks Codec's framing by building frames the way the writer does (a marker byte, a type byte,
 * the body length, then the encoded values) and reading them back. One test joins two frames in
 * one stream and compares every value. The other changes the first byte and expects the read to
 * throw.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/*
 * Codec frames: what AuthWorker writes must come back as the same values, and a frame that does
 * not start with the marker must fail with IOException (AuthWorker turns that into result 3).
 */
public class CodecTest {

    /** Frames args as AuthWorker does: marker 2, type, body length, body. */
    private static byte[] frame(int type, Object[] args) throws IOException {
        // The body is built separately first, so its byte count is known before the length is
        // written.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < args.length; i++) {
            Codec.writeValue(body, "UTF-8", args[i]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(type);
        Codec.writeInt(out, body.size());
        body.writeTo(out);
        return out.toByteArray();
    }

    @Test
    public void frameRoundTrip() throws IOException {
        Object[] list = new Object[] {new Integer(0), new Integer(1), new Integer(1), "Zoë", new Integer(61234)};
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        // The first frame holds null, a negative number, text with punctuation, and a nested array
        // with non-ASCII text and 61234, which is above the 16-bit signed range.
        two.write(frame(1, new Object[] {null, new Integer(-7), "Track3/%", list}));
        two.write(frame(0, new Object[] {new Integer(42), "ANN"}));

        Screen[] frames = Codec.readFrames(new ByteArrayInputStream(two.toByteArray()), 2, "UTF-8");

        assertEquals(2, frames.length);
        assertEquals(1, frames[0].type);
        assertEquals(4, frames[0].args.length);
        assertNull(frames[0].args[0]);
        assertEquals(new Integer(-7), frames[0].args[1]);
        assertEquals("Track3/%", frames[0].args[2]);
        assertArrayEquals(list, (Object[]) frames[0].args[3]);
        assertEquals(0, frames[1].type);
        assertArrayEquals(new Object[] {new Integer(42), "ANN"}, frames[1].args);
    }

    @Test(expected = IOException.class)
    public void wrongMarkerFails() throws IOException {
        byte[] bytes = frame(0, new Object[] {new Integer(42), "ANN"});
        // 3 replaces the marker 2, leaving the type, length and body intact.
        bytes[0] = 3;
        Codec.readFrames(new ByteArrayInputStream(bytes), 1, "UTF-8");
    }
}
