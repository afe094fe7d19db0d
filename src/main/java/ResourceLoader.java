import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Ids below resourceCount name resources and resolve to one variant entry through slotIndex.
 * Higher ids name entries directly. Only the low 16 bits are the id.
 */
public abstract class ResourceLoader implements A {

    private static final int resourceCount;

    private static final int entryCount;

    private static boolean initialized;

    /**
     * Bit 0 keeps bytes and bit 1 keeps the decoded object. Bits 2 and 3 mark the same pair to be
     * dropped on the next load unless requested again.
     */
    private static byte[] flags;

    private static String[] names;

    private static int[] offsets;

    private static byte[] types;

    private static byte[][] cachedBytes;

    private static Object[] cachedObjects;

    private static int[] slotIndex;

    /**
     * Index of the next entry at the position of the open stream.
     */
    private static int loadedSegment;

    private static DataInputStream stream;

    private static byte[] radices;

    private static byte[] values;

    private static byte[][] tables;

    private static byte[][] dimIndices;

    /**
     * Entry ids, offset by resourceCount, where each resource's entries begin. The extra last slot
     * marks the end.
     */
    private static int[] segmentStarts;

    private static int[] segmentOf;

    /**
     * Continues reading the stream that the static block opened past the header values.
     */
    public static synchronized void initialize() {
        if (ResourceLoader.initialized) {
            throw new RuntimeException("RM already initialized");
        }
        try {
            Class.forName("A");
            ResourceLoader.types = new byte[ResourceLoader.resourceCount];
            ResourceLoader.segmentStarts = new int[ResourceLoader.resourceCount + 1];
            ResourceLoader.segmentOf = new int[ResourceLoader.entryCount];
            ResourceLoader.flags = new byte[ResourceLoader.entryCount];
            ResourceLoader.cachedBytes = new byte[ResourceLoader.entryCount][];
            ResourceLoader.cachedObjects = new Object[ResourceLoader.entryCount];
            ResourceLoader.slotIndex = new int[ResourceLoader.resourceCount + ResourceLoader.entryCount];
            ResourceLoader.tables = new byte[ResourceLoader.resourceCount][];
            ResourceLoader.dimIndices = new byte[ResourceLoader.resourceCount][];
            int position;
            ResourceLoader.segmentStarts[0] = position = ResourceLoader.resourceCount;
            for (int slot = 0; slot < ResourceLoader.resourceCount; ++slot) {
                int n = 1;
                int n2 = 0;
                final int unsignedByte = ResourceLoader.stream.readUnsignedByte();
                // Bit 0 carries a type byte, bit 1 a list of dimensions, and bit 2 marks a
                // one-to-one mapping.
                if ((unsignedByte & 0x1) != 0x0) {
                    ResourceLoader.types[slot] = (byte) ResourceLoader.stream.readUnsignedByte();
                }
                if ((unsignedByte & 0x2) != 0x0) {
                    ResourceLoader.stream.readFully(ResourceLoader.dimIndices[slot] = new byte[ResourceLoader.stream.readUnsignedByte()]);
                    for (int n3 = -1; ++n3 < ResourceLoader.dimIndices[slot].length;) {
                        // The variant count is the product of the radices, so radices 2 and 3 give
                        // 6.
                        n *= ResourceLoader.radices[ResourceLoader.dimIndices[slot][n3]];
                    }
                    // The one-to-one mapping gives n entries. Otherwise a lookup table is read,
                    // and the entry count is its maximum plus one.
                    if ((unsignedByte & 0x4) != 0x0) {
                        n2 = n - 1;
                    }
                    else if (n > 1) {
                        ResourceLoader.stream.readFully(ResourceLoader.tables[slot] = new byte[n]);
                        for (int length = ResourceLoader.tables[slot].length; --length >= 0;) {
                            if (ResourceLoader.tables[slot][length] > n2) {
                                n2 = ResourceLoader.tables[slot][length];
                            }
                        }
                    }
                }
                // Runs n2 + 1 times, so a resource without dimensions gets exactly one entry.
                while (n2-- >= 0) {
                    ResourceLoader.segmentOf[position++ - ResourceLoader.resourceCount] = slot;
                }
                ResourceLoader.segmentStarts[slot + 1] = position;
            }
            for (int length2 = ResourceLoader.entryCount; --length2 >= 0;) {
                // Entry ids map to themselves minus resourceCount.
                ResourceLoader.slotIndex[length2 + ResourceLoader.resourceCount] = length2;
            }
            ResourceLoader.offsets = new int[(ResourceLoader.names = new String[ResourceLoader.stream.readUnsignedShort()]).length + 1];
            for (int n4 = -1; ++n4 < ResourceLoader.names.length;) {
                ResourceLoader.names[n4] = ResourceLoader.stream.readUTF();
                // Offsets are cumulative. Files of 10 and 5 entries give 0, 10, 15.
                ResourceLoader.offsets[n4 + 1] = ResourceLoader.stream.readInt() + ResourceLoader.offsets[n4];
            }
            ResourceLoader.stream.close();
        }
        catch (Exception ex) {}
        // Runs even when reading failed partway.
        computeSlots();
        ResourceLoader.initialized = true;
        ResourceLoader.stream = null;
    }

    /**
     * Changes only digit 0, then reselects every resource's variant.
     */
    public static synchronized void setValue(final int n) {
        ResourceLoader.values[0] = (byte) n;
        computeSlots();
    }

    private static void computeSlots() {
        for (int n = ResourceLoader.resourceCount; --n >= 0;) {
            int n3 = 0;
            final byte[] digits = ResourceLoader.values;
            final int n4 = n;
            final byte[] array = ResourceLoader.dimIndices[n4];
            if (array != null) {
                int n5 = 1;
                // Mixed radix: radices {2,3} with digits {1,2} give 1 + 2*2 = 5.
                for (int n6 = -1; ++n6 < array.length; n3 += n5 * digits[array[n6]], n5 *= ResourceLoader.radices[array[n6]]) {
                }
                if (ResourceLoader.tables[n4] != null) {
                    n3 = ResourceLoader.tables[n4][n3];
                }
            }
            // Converts the entry id to a 0-based entry index.
            ResourceLoader.slotIndex[n] = ResourceLoader.segmentStarts[n4] + n3 - ResourceLoader.resourceCount;
        }
    }

    /**
     * Overwrites the byte, which also clears any drop marks on that entry.
     */
    public static synchronized void setFlag(final int n, final int n2) {
        final int n3 = n & 0xFFFF;
        ResourceLoader.flags[ResourceLoader.slotIndex[n3]] = (byte) n2;
    }

    /**
     * n >>> 16 is the count minus one, so 0x20005 covers ids 5, 6 and 7.
     */
    public static synchronized void setFlagRange(final int n, final int n2) {
        int i = n & 0xFFFF;
        int n3 = n >>> 16;
        while (n3-- >= 0) {
            ResourceLoader.flags[ResourceLoader.slotIndex[i]] = (byte) n2;
            ++i;
        }
    }

    /**
     * Bit 0 of n2 clears bytes and bit 1 clears objects. A resource id clears every variant.
     */
    public static synchronized void clearCache(final int n, final int n2) {
        int n3;
        int i;
        int n4;
        if ((n3 = (n & 0xFFFF)) < ResourceLoader.resourceCount) {
            n4 = ResourceLoader.segmentStarts[n3];
            i = ResourceLoader.segmentStarts[n3 + 1] - n4;
            n3 = n4 - ResourceLoader.resourceCount;
        }
        else {
            n3 = ResourceLoader.slotIndex[n3];
            i = 1;
        }
        while (--i >= 0) {
            if ((n2 & 0x2) != 0x0) {
                ResourceLoader.cachedObjects[n3] = null;
            }
            if ((n2 & 0x1) != 0x0) {
                ResourceLoader.cachedBytes[n3] = null;
            }
            ++n3;
        }
    }

    /**
     * ORs n2 into bits 2 and 3, so the entry is dropped on the next load unless setFlag requests
     * it again.
     */
    public static synchronized void markFlags(final int n, final int n2) {
        final int shifted = n2 << 2;
        final int n3 = n & 0xFFFF;
        if (n3 < ResourceLoader.resourceCount) {
            int i = ResourceLoader.segmentStarts[n3];
            while (i < ResourceLoader.segmentStarts[n3 + 1]) {
                ResourceLoader.flags[i++ - ResourceLoader.resourceCount] |= shifted;
            }
            return;
        }
        ResourceLoader.flags[ResourceLoader.slotIndex[n3]] |= shifted;
    }

    public static synchronized void markRange(final int n, final int n2) {
        int i = n & 0xFFFF;
        int n3 = n >>> 16;
        while (n3-- >= 0) {
            markFlags(i, n2);
            ++i;
        }
    }

    public static synchronized byte[] getBytes(final int n) {
        return ResourceLoader.cachedBytes[ResourceLoader.slotIndex[n & 0xFFFF]];
    }

    private static Object loadObject(final int n) {
        final int n2;
        Object o;
        // Decodes from the cached bytes on first use.
        if ((o = ResourceLoader.cachedObjects[ResourceLoader.slotIndex[n2 = (n & 0xFFFF)]]) == null) {
            decode(ResourceLoader.slotIndex[n2], ResourceLoader.cachedBytes[ResourceLoader.slotIndex[n2]]);
            o = ResourceLoader.cachedObjects[ResourceLoader.slotIndex[n2]];
        }
        return o;
    }

    public static synchronized boolean isReady() {
        if (ResourceLoader.cachedObjects[ResourceLoader.slotIndex[44]] != null) {
            return true;
        }
        return false;
    }

    public static synchronized Image getImage(final int n) {
        return (Image) loadObject(n);
    }

    public static synchronized String getString(final int n) {
        return (String) loadObject(n);
    }

    /**
     * If the bytes were not cached before, they are dropped again after being returned, so a
     * one-off read does not stay in the cache.
     */
    public static synchronized byte[] takeBytes(final int n, final int n2) {
        final int n3;
        final int n4;
        final boolean b = (ResourceLoader.cachedBytes[n3 = ResourceLoader.slotIndex[n4 = (n & 0xFFFF)]] == null);
        setFlag(n4, 1);
        loadUpTo(n3);
        final byte[] array = ResourceLoader.cachedBytes[n3];
        if (b) {
            ResourceLoader.cachedBytes[n3] = null;
        }
        return array;
    }

    public static synchronized Object takeObject(final int n, final int n2) {
        final int n3;
        final int n4;
        final boolean b = (ResourceLoader.cachedObjects[n3 = ResourceLoader.slotIndex[n4 = (n & 0xFFFF)]] == null);
        setFlag(n4, 2);
        loadUpTo(n3);
        final Object o = ResourceLoader.cachedObjects[n3];
        if (b) {
            ResourceLoader.cachedObjects[n3] = null;
        }
        return o;
    }

    /**
     * Loads all pending requests, closes the stream and rewinds the position to 0, so the next
     * load reopens the first file.
     */
    public static synchronized void release() {
        loadUpTo(ResourceLoader.entryCount - 1);
        if (ResourceLoader.stream != null) {
            try {
                ResourceLoader.stream.close();
            }
            catch (IOException ex) {}
            ResourceLoader.stream = null;
        }
        ResourceLoader.loadedSegment = 0;
    }

    private static void loadUpTo(final int n) {
        try {
            for (int i = ResourceLoader.flags.length; --i >= 0;) {
                int n2;
                // Drops each kind that is marked for dropping but not requested.
                if (((n2 = (ResourceLoader.flags[i] >> 2 & ~ResourceLoader.flags[i])) & 0x1) != 0x0 && i < ResourceLoader.entryCount) {
                    ResourceLoader.cachedBytes[i] = null;
                }
                if ((n2 & 0x2) != 0x0) {
                    ResourceLoader.cachedObjects[i] = null;
                }
                final byte[] flags = ResourceLoader.flags;
                final int n3 = i;
                // Keeps only the request bits.
                flags[n3] &= 0x3;
            }
            int n4 = -1;
            // Finds the file that holds the entry at loadedSegment.
            do {
                ++n4;
            } while (ResourceLoader.offsets[n4 + 1] < ResourceLoader.loadedSegment);
            int n5 = ResourceLoader.loadedSegment - 1;
            // Only entries from loadedSegment up to n are visited. Earlier requests wait until
            // release rewinds.
            while (++n5 <= n) {
                // When the walk crosses into the next file, the stream is closed. It is reopened
                // only when an entry must be read.
                if (n5 == ResourceLoader.offsets[n4 + 1]) {
                    ResourceLoader.loadedSegment = n5;
                    ++n4;
                    if (ResourceLoader.stream != null) {
                        ResourceLoader.stream.close();
                        ResourceLoader.stream = null;
                    }
                }
                final int n6 = (ResourceLoader.cachedObjects[n5] == null && (ResourceLoader.flags[n5] & 0x2) != 0x0) ? 1 : 0;
                // A decoded object needs the bytes even when the bytes themselves are not kept.
                final int n7 = (ResourceLoader.cachedBytes[n5] == null && ((ResourceLoader.flags[n5] & 0x1) != 0x0 || n6 != 0)) ? 1 : 0;
                byte[] array = null;
                if (n7 != 0) {
                    if (ResourceLoader.stream == null) {
                        ResourceLoader.stream = new DataInputStream(ResourceLoader.names.getClass().getResourceAsStream(ResourceLoader.names[n4]));
                    }
                    // Each entry is stored as an int length followed by data. This skips the
                    // entries between the stream position and this one.
                    int n8 = n5 - ResourceLoader.loadedSegment;
                    while (--n8 >= 0) {
                        ResourceLoader.stream.readFully(new byte[ResourceLoader.stream.readInt()]);
                    }
                    ResourceLoader.stream.readFully(array = new byte[ResourceLoader.stream.readInt()]);
                    ResourceLoader.loadedSegment = n5 + 1;
                }
                else {
                    array = ResourceLoader.cachedBytes[n5];
                }
                if ((ResourceLoader.flags[n5] & 0x1) != 0x0) {
                    ResourceLoader.cachedBytes[n5] = array;
                }
                if (n6 != 0) {
                    decode(n5, array);
                }
                // Requests are cleared for every entry visited.
                ResourceLoader.flags[n5] = 0;
            }
            computeSlots();
        }
        catch (Throwable thrown) {
            // Checked exceptions reach callers undeclared. Callers of release catch Exception for
            // that reason.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The top 16 bits hold the count minus one, so 0x20005 gives 3.
     */
    public static final int rangeLength(final int n) {
        return (n >>> 16) + 1;
    }

    private static void decode(final int n, final byte[] array) {
        Object cachedObjects = null;
        // The type comes from the resource that owns the entry.
        switch (ResourceLoader.types[ResourceLoader.segmentOf[n]]) {
            case 1: {
                cachedObjects = Image.createImage(array, 0, array.length);
                break;
            }
            case 5: {
                // UTF-8 decoding
                try {
                    // Handles 1, 2, 3 and 4 byte lead forms. Stray continuation bytes are skipped.
                    int n2 = 0;
                    final char[] array2 = new char[array.length];
                    for (int i = 0; i < array.length; ++i) {
                        final int n3;
                        if ((n3 = (array[i] & 0xFF)) <= 127) {
                            array2[n2++] = (char) n3;
                        }
                        else if (n3 >> 3 == 30) {
                            // Code points above 0xFFFF become a surrogate pair.
                            final int c = ((n3 & 0x7) << 18 | (array[i + 1] & 0x3F) << 12 | (array[i + 2] & 0x3F) << 6 | (array[i + 3] & 0x3F)) - 0x10000;
                            array2[n2++] = (char) (0xD800 | c >> 10);
                            array2[n2++] = (char) (0xDC00 | c & 0x3FF);
                            i += 3;
                        }
                        else if (n3 >> 4 == 14) {
                            array2[n2++] = (char) ((char) ((char) (n3 & 0xF) << 6 | (array[i + 1] & 0xFF & 0x3F)) << 6 | (array[i + 2] & 0xFF & 0x3F));
                            i += 2;
                        }
                        else if (n3 >> 5 == 6) {
                            array2[n2++] = (char) ((char) (n3 & 0x1F) << 6 | (array[i + 1] & 0xFF & 0x3F));
                            ++i;
                        }
                    }
                    cachedObjects = new String(array2, 0, n2);
                    break;
                }
                catch (Exception ex) {
                    // A sequence cut short at the end throws, and the object is left null.
                    break;
                }
            }
            case 2:
            case 3:
            case 4: {
                // Big-endian ints
                final int[] words = new int[array.length >> 2];
                int n4 = array.length;
                while (n4 > 0) {
                    n4--;
                    // Walks backward four bytes at a time. Bytes 00 00 01 02 give 258.
                    words[n4 >> 2] = (array[n4--] & 0xFF) | (array[n4--] & 0xFF) << 8 | (array[n4--] & 0xFF) << 16 | (array[n4] & 0xFF) << 24;
                }
                cachedObjects = words;
                break;
            }
            default: {
                cachedObjects = array;
                break;
            }
        }
        ResourceLoader.cachedObjects[n] = cachedObjects;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        int count;
        int entries;
        try {
            // The stream is left open so that initialize can read the descriptors that follow.
            ResourceLoader.stream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            count = ResourceLoader.stream.readInt();
            entries = ResourceLoader.stream.readInt();
            ResourceLoader.radices = new byte[ResourceLoader.stream.readUnsignedByte()];
            ResourceLoader.values = new byte[ResourceLoader.radices.length];
            for (int n = -1; ++n < ResourceLoader.radices.length;) {
                ResourceLoader.radices[n] = (byte) ResourceLoader.stream.readUnsignedByte();
            }
        }
        catch (Exception ex) {
            // A missing or short header leaves both counts at zero.
            entries = 0;
            count = 0;
        }
        resourceCount = count;
        entryCount = entries;
    }
}
