/*
 * Wire format of the online hi-score exchange, shared by AuthWorker and the stand-in server.
 * A frame is the marker 2, a type byte, a 4-byte big-endian body length, then the body: values
 * back to back. A value is a tag byte and its data: 0 null; 1 Integer (4 bytes); 2 String
 * (length in bytes, then the bytes in the given encoding); 3 Object[] (count, then the values).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

final class Codec {

    private Codec() {
    }

    /** Writes one tagged value; a value of any other class raises IOException. */
    static void writeValue(OutputStream out, String enc, Object value) throws IOException {
        if (value == null) {
            out.write(0);
        } else if (value instanceof Integer) {
            out.write(1);
            writeInt(out, ((Integer) value).intValue());
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(enc);
            out.write(2);
            writeInt(out, bytes.length);
            out.write(bytes);
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            out.write(3);
            writeInt(out, values.length);
            for (int i = 0; i < values.length; i++) {
                writeValue(out, enc, values[i]);
            }
        } else {
            throw new IOException("unsupported value " + value.getClass().getName());
        }
    }

    /** Writes value as a 4-byte big-endian int. */
    static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /** Reads count frames; a wrong marker or tag, or a short stream, raises IOException. */
    static Screen[] readFrames(InputStream in, int count, String enc) throws IOException {
        DataInputStream data = new DataInputStream(in);
        Screen[] frames = new Screen[count];
        for (int i = 0; i < count; i++) {
            if (data.readUnsignedByte() != 2) {
                throw new IOException("bad frame marker");
            }
            byte type = data.readByte();
            byte[] body = new byte[data.readInt()];
            data.readFully(body);
            DataInputStream values = new DataInputStream(new ByteArrayInputStream(body));
            Vector args = new Vector();
            while (values.available() > 0) {
                args.addElement(readValue(values, enc));
            }
            Object[] array = new Object[args.size()];
            args.copyInto(array);
            frames[i] = new Screen(type, array);
        }
        return frames;
    }

    private static Object readValue(DataInputStream in, String enc) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return new Integer(in.readInt());
            case 2: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, enc);
            }
            case 3: {
                Object[] values = new Object[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = readValue(in, enc);
                }
                return values;
            }
            default:
                throw new IOException("bad value tag " + tag);
        }
    }
}
