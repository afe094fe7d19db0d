/*
 * Manages packed resources read from class-path files. The static initializer reads counts and
 * dimension radices from /header, and initialize, called once before other use, reads each
 * resource's variant layout and the data file list. An id's low 16 bits name either a resource
 * below resourceCount, which slotIndex resolves to the entry of its current variant, or an entry
 * directly. Callers request entries with setFlag or mark them for dropping with markFlags.
 * release, takeBytes and takeObject then run loadUpTo, which walks the data files in entry order,
 * caches raw bytes and decodes objects by resource type.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceLoader implements A {

    /**
     * Number of resources, read from the header, and 0 if /header could not be read. Ids below it
     * name resources.
     */
    private static final int resourceCount;

    /**
     * Number of entries, one per stored variant across all resources. Ids from resourceCount
     * upward address entries directly.
     */
    private static final int entryCount;

    private static boolean initialized;

    /**
     * Request bits per entry: bit 0 keeps the raw bytes and bit 1 builds the decoded object. Bits
     * 2 and 3 mark the same two kinds for dropping.
     */
    private static byte[] flags;

    /**
     * Data file names, in order. offsets[i] is the first entry stored in file i, and the last
     * element of offsets is the total entry count.
     */
    private static String[] names;

    private static int[] offsets;

    /**
     * Decode kind per resource: 1 is an image, 5 a UTF-8 string, 2 to 4 an int array, and anything
     * else raw bytes.
     */
    private static byte[] types;

    private static byte[][] cachedBytes;

    private static Object[] cachedObjects;

    /**
     * Maps an id's low 16 bits to an entry. A resource maps to its current variant, which
     * computeSlots refreshes, and id resourceCount + i maps to entry i.
     */
    private static int[] slotIndex;

    /**
     * Entry at which the open data stream is positioned, or the first entry of the file to open
     * next. release resets it to 0.
     */
    private static int nextEntry;

    /**
     * Holds the /header stream from the static initializer until initialize ends, and afterwards
     * the data file being read.
     */
    private static DataInputStream stream;

    /**
     * Number of values in each dimension. digits holds each dimension's current value, and
     * setValue changes digits[0].
     */
    private static byte[] radices;

    private static byte[] digits;

    /**
     * Optional per-resource table from variant number to entry offset within the resource. It is
     * null when variants map one to one or when there is a single variant.
     */
    private static byte[][] tables;

    /**
     * Dimensions each resource depends on, or null for a resource with one entry.
     */
    private static byte[][] dimIndices;

    /**
     * segmentStarts[r] is the id of resource r's first entry, so the array starts at
     * resourceCount. The difference between neighbouring elements is r's entry count.
     */
    private static int[] segmentStarts;

    /**
     * Owning resource of each entry, which decode uses to find the type.
     */
    private static int[] segmentOf;

    /**
     * Throws if called twice. Continues reading the stream that the static initializer left open,
     * and any read error is swallowed.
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
                int variants = 1;
                int lastEntry = 0;
                // Header bits per resource: bit 0 means a type byte follows, bit 1 a dimension
                // list follows, and bit 2 maps variants one to one to entries.
                final int bits = ResourceLoader.stream.readUnsignedByte();
                if ((bits & 0x1) != 0x0) {
                    ResourceLoader.types[slot] = (byte) ResourceLoader.stream.readUnsignedByte();
                }
                if ((bits & 0x2) != 0x0) {
                    ResourceLoader.stream.readFully(ResourceLoader.dimIndices[slot] = new byte[ResourceLoader.stream.readUnsignedByte()]);
                    for (int d = -1; ++d < ResourceLoader.dimIndices[slot].length;) {
                        // The variant count is the product of the radices, so dimensions with
                        // radices 2 and 3 give 6 variants.
                        variants *= ResourceLoader.radices[ResourceLoader.dimIndices[slot][d]];
                    }
                    // The one-to-one mapping gives one entry per variant. Otherwise a lookup table
                    // is read, and the entry count is its maximum plus one.
                    if ((bits & 0x4) != 0x0) {
                        lastEntry = variants - 1;
                    }
                    else if (variants > 1) {
                        // For example, a 6-byte table whose largest value is 2 gives 3 entries
                        // shared by 6 variants.
                        ResourceLoader.stream.readFully(ResourceLoader.tables[slot] = new byte[variants]);
                        for (int i = ResourceLoader.tables[slot].length; --i >= 0;) {
                            if (ResourceLoader.tables[slot][i] > lastEntry) {
                                lastEntry = ResourceLoader.tables[slot][i];
                            }
                        }
                    }
                }
                // Runs lastEntry + 1 times, so a resource without dimensions gets exactly one entry.
                while (lastEntry-- >= 0) {
                    // position counts in id space from resourceCount, so subtracting resourceCount
                    // gives the entry index.
                    ResourceLoader.segmentOf[position++ - ResourceLoader.resourceCount] = slot;
                }
                ResourceLoader.segmentStarts[slot + 1] = position;
            }
            for (int i = ResourceLoader.entryCount; --i >= 0;) {
                ResourceLoader.slotIndex[i + ResourceLoader.resourceCount] = i;
            }
            ResourceLoader.offsets = new int[(ResourceLoader.names = new String[ResourceLoader.stream.readUnsignedShort()]).length + 1];
            for (int i = -1; ++i < ResourceLoader.names.length;) {
                ResourceLoader.names[i] = ResourceLoader.stream.readUTF();
                // Each file contributes a count that is added to the previous offset, so files of
                // 3 and 5 entries give offsets 0, 3 and 8.
                ResourceLoader.offsets[i + 1] = ResourceLoader.stream.readInt() + ResourceLoader.offsets[i];
            }
            ResourceLoader.stream.close();
        }
        catch (Exception ex) {}
        // Runs even after a read failure, so every resource resolves to its initial variant before
        // first use.
        computeSlots();
        ResourceLoader.initialized = true;
        ResourceLoader.stream = null;
    }

    /**
     * Selects the value of dimension 0 and re-resolves every resource to the matching variant.
     * Entries cached for other variants stay cached.
     */
    public static synchronized void setValue(final int value) {
        ResourceLoader.digits[0] = (byte) value;
        computeSlots();
    }

    /**
     * Reads the digits as a mixed-radix number with the first dimension least significant. For
     * dimensions 0 and 1 with radices 2 and 3 and digits 1 and 2, the variant is 1 + 2 * 2 = 5. A
     * table, if present, maps that to an entry offset, which is added to the resource's first
     * entry.
     */
    private static void computeSlots() {
        for (int resource = ResourceLoader.resourceCount; --resource >= 0;) {
            int variant = 0;
            final byte[] dims = ResourceLoader.dimIndices[resource];
            if (dims != null) {
                int weight = 1;
                for (int d = -1; ++d < dims.length; variant += weight * ResourceLoader.digits[dims[d]], weight *= ResourceLoader.radices[dims[d]]) {
                }
                if (ResourceLoader.tables[resource] != null) {
                    variant = ResourceLoader.tables[resource][variant];
                }
            }
            ResourceLoader.slotIndex[resource] = ResourceLoader.segmentStarts[resource] + variant - ResourceLoader.resourceCount;
        }
    }

    /**
     * Replaces all of the entry's bits, which also clears drop marks. For a resource id only the
     * current variant is requested, and nothing is read until loadUpTo runs.
     */
    public static synchronized void setFlag(final int id, final int bits) {
        final int index = id & 0xFFFF;
        ResourceLoader.flags[ResourceLoader.slotIndex[index]] = (byte) bits;
    }

    /**
     * id >>> 16 is the count minus one, so 0x20005 covers ids 5, 6 and 7.
     */
    public static synchronized void setFlagRange(final int id, final int bits) {
        int index = id & 0xFFFF;
        int remaining = id >>> 16;
        while (remaining-- >= 0) {
            ResourceLoader.flags[ResourceLoader.slotIndex[index]] = (byte) bits;
            ++index;
        }
    }

    /**
     * Bit 0 of kinds clears bytes and bit 1 clears objects. A resource id clears every variant.
     */
    public static synchronized void clearCache(final int id, final int kinds) {
        int entry;
        int count;
        int first;
        if ((entry = (id & 0xFFFF)) < ResourceLoader.resourceCount) {
            // A resource id covers its whole segment, and subtracting resourceCount turns its
            // first id into an entry index.
            first = ResourceLoader.segmentStarts[entry];
            count = ResourceLoader.segmentStarts[entry + 1] - first;
            entry = first - ResourceLoader.resourceCount;
        }
        else {
            entry = ResourceLoader.slotIndex[entry];
            count = 1;
        }
        while (--count >= 0) {
            if ((kinds & 0x2) != 0x0) {
                ResourceLoader.cachedObjects[entry] = null;
            }
            if ((kinds & 0x1) != 0x0) {
                ResourceLoader.cachedBytes[entry] = null;
            }
            ++entry;
        }
    }

    /**
     * ORs kinds into bits 2 and 3, so the entry is dropped on the next load unless setFlag
     * requests it again.
     */
    public static synchronized void markFlags(final int id, final int kinds) {
        final int shifted = kinds << 2;
        final int index = id & 0xFFFF;
        // A resource id marks every one of its variants, not only the current one.
        if (index < ResourceLoader.resourceCount) {
            int i = ResourceLoader.segmentStarts[index];
            while (i < ResourceLoader.segmentStarts[index + 1]) {
                ResourceLoader.flags[i++ - ResourceLoader.resourceCount] |= shifted;
            }
            return;
        }
        ResourceLoader.flags[ResourceLoader.slotIndex[index]] |= shifted;
    }

    /**
     * Uses the same range encoding as setFlagRange, so 0x70133 marks ids 307 through 314.
     */
    public static synchronized void markRange(final int id, final int kinds) {
        int index = id & 0xFFFF;
        int remaining = id >>> 16;
        while (remaining-- >= 0) {
            markFlags(index, kinds);
            ++index;
        }
    }

    /**
     * Returns only what is already cached, or null, and never reads a file.
     */
    public static synchronized byte[] getBytes(final int id) {
        return ResourceLoader.cachedBytes[ResourceLoader.slotIndex[id & 0xFFFF]];
    }

    /**
     * Decodes from the cached bytes when the object is missing. It does not read files, so the
     * bytes must already be cached.
     */
    private static Object loadObject(final int id) {
        final int index;
        Object object;
        if ((object = ResourceLoader.cachedObjects[ResourceLoader.slotIndex[index = (id & 0xFFFF)]]) == null) {
            decode(ResourceLoader.slotIndex[index], ResourceLoader.cachedBytes[ResourceLoader.slotIndex[index]]);
            object = ResourceLoader.cachedObjects[ResourceLoader.slotIndex[index]];
        }
        return object;
    }

    /**
     * True once the current entry of id 44 has a decoded object.
     */
    public static synchronized boolean isReady() {
        if (ResourceLoader.cachedObjects[ResourceLoader.slotIndex[44]] != null) {
            return true;
        }
        return false;
    }

    public static synchronized Image getImage(final int id) {
        return (Image) loadObject(id);
    }

    public static synchronized String getString(final int id) {
        return (String) loadObject(id);
    }

    /**
     * Reads one entry and keeps its bytes cached only if they already were. The request replaces
     * the entry's other bits. Because loadUpTo starts at nextEntry, an entry before nextEntry is
     * read only after release rewinds.
     */
    public static synchronized byte[] takeBytes(final int id, final int unused) {
        final int entry;
        final int index;
        final boolean wasMissing = (ResourceLoader.cachedBytes[entry = ResourceLoader.slotIndex[index = (id & 0xFFFF)]] == null);
        setFlag(index, 1);
        loadUpTo(entry);
        final byte[] bytes = ResourceLoader.cachedBytes[entry];
        if (wasMissing) {
            ResourceLoader.cachedBytes[entry] = null;
        }
        return bytes;
    }

    /**
     * Works like takeBytes for the decoded object. Its raw bytes are read but not cached, because
     * only bit 1 is set.
     */
    public static synchronized Object takeObject(final int id, final int unused) {
        final int entry;
        final int index;
        final boolean wasMissing = (ResourceLoader.cachedObjects[entry = ResourceLoader.slotIndex[index = (id & 0xFFFF)]] == null);
        setFlag(index, 2);
        loadUpTo(entry);
        final Object object = ResourceLoader.cachedObjects[entry];
        if (wasMissing) {
            ResourceLoader.cachedObjects[entry] = null;
        }
        return object;
    }

    /**
     * Loads every flagged entry to the end of the data, then closes the stream and rewinds so that
     * the next load starts from the first file.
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
        ResourceLoader.nextEntry = 0;
    }

    /**
     * Applies drop marks first. It then visits entries from nextEntry up to last in file order,
     * reading the needed records and skipping the rest, and finally re-resolves variants.
     */
    private static void loadUpTo(final int last) {
        try {
            for (int i = ResourceLoader.flags.length; --i >= 0;) {
                int drop;
                // A marked kind is dropped unless its request bit is also set. For flags 13 (mark
                // 3, request 1), drop is 3 & ~13 = 2, so only the object is cleared.
                if (((drop = (ResourceLoader.flags[i] >> 2 & ~ResourceLoader.flags[i])) & 0x1) != 0x0 && i < ResourceLoader.entryCount) {
                    ResourceLoader.cachedBytes[i] = null;
                }
                if ((drop & 0x2) != 0x0) {
                    ResourceLoader.cachedObjects[i] = null;
                }
                ResourceLoader.flags[i] &= 0x3;
            }
            int file = -1;
            // Finds the file that holds the entry at nextEntry.
            do {
                ++file;
            } while (ResourceLoader.offsets[file + 1] < ResourceLoader.nextEntry);
            int entry = ResourceLoader.nextEntry - 1;
            // Only entries from nextEntry up to last are visited. Earlier requests wait until
            // release rewinds.
            while (++entry <= last) {
                // Crossing a file boundary closes the stream and moves nextEntry to the new file's
                // first entry, which matches a freshly opened stream.
                if (entry == ResourceLoader.offsets[file + 1]) {
                    ResourceLoader.nextEntry = entry;
                    ++file;
                    if (ResourceLoader.stream != null) {
                        ResourceLoader.stream.close();
                        ResourceLoader.stream = null;
                    }
                }
                final int wantObject = (ResourceLoader.cachedObjects[entry] == null && (ResourceLoader.flags[entry] & 0x2) != 0x0) ? 1 : 0;
                // Bytes are read when they are requested, or when an object is wanted and no
                // cached bytes exist to decode from.
                final int mustRead = (ResourceLoader.cachedBytes[entry] == null && ((ResourceLoader.flags[entry] & 0x1) != 0x0 || wantObject != 0)) ? 1 : 0;
                byte[] bytes = null;
                if (mustRead != 0) {
                    if (ResourceLoader.stream == null) {
                        ResourceLoader.stream = new DataInputStream(ResourceLoader.names.getClass().getResourceAsStream(ResourceLoader.names[file]));
                    }
                    // Each record is an int length followed by that many bytes. Records between
                    // the stream position and this entry are read and discarded, so nextEntry 3
                    // and entry 5 skip two records.
                    int skip = entry - ResourceLoader.nextEntry;
                    while (--skip >= 0) {
                        ResourceLoader.stream.readFully(new byte[ResourceLoader.stream.readInt()]);
                    }
                    ResourceLoader.stream.readFully(bytes = new byte[ResourceLoader.stream.readInt()]);
                    ResourceLoader.nextEntry = entry + 1;
                }
                else {
                    bytes = ResourceLoader.cachedBytes[entry];
                }
                // Bytes read only to build an object are kept only if bit 0 was set.
                if ((ResourceLoader.flags[entry] & 0x1) != 0x0) {
                    ResourceLoader.cachedBytes[entry] = bytes;
                }
                if (wantObject != 0) {
                    decode(entry, bytes);
                }
                // With its flags cleared, the entry is not reloaded until it is flagged again.
                ResourceLoader.flags[entry] = 0;
            }
            computeSlots();
        }
        catch (Throwable thrown) {
            // Rethrows any failure unchanged and unchecked, so an IOException escapes without a
            // throws clause.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * For example, 0x20005 gives 3.
     */
    public static final int rangeLength(final int id) {
        return (id >>> 16) + 1;
    }

    /**
     * Converts an entry's bytes according to its resource's type and stores the result in
     * cachedObjects.
     */
    private static void decode(final int entry, final byte[] bytes) {
        Object object = null;
        switch (ResourceLoader.types[ResourceLoader.segmentOf[entry]]) {
            case 1: {
                object = Image.createImage(bytes, 0, bytes.length);
                break;
            }
            case 5: {
                // UTF-8 decoding
                try {
                    int length = 0;
                    final char[] chars = new char[bytes.length];
                    for (int i = 0; i < bytes.length; ++i) {
                        final int lead;
                        // Lead bytes that match no pattern, such as stray continuation bytes, are
                        // skipped. A sequence cut short by the end of the array throws, and the
                        // object is then null.
                        if ((lead = (bytes[i] & 0xFF)) <= 127) {
                            chars[length++] = (char) lead;
                        }
                        else if (lead >> 3 == 30) {
                            // Code points above 0xFFFF become a surrogate pair.
                            final int c = ((lead & 0x7) << 18 | (bytes[i + 1] & 0x3F) << 12 | (bytes[i + 2] & 0x3F) << 6 | (bytes[i + 3] & 0x3F)) - 0x10000;
                            // For example, F0 9F 98 80 gives 0x1F600; subtracting 0x10000 leaves
                            // 0xF600, which splits into 0xD83D and 0xDE00.
                            chars[length++] = (char) (0xD800 | c >> 10);
                            chars[length++] = (char) (0xDC00 | c & 0x3FF);
                            i += 3;
                        }
                        else if (lead >> 4 == 14) {
                            chars[length++] = (char) (((lead & 0xF) << 6 | (bytes[i + 1] & 0xFF & 0x3F)) << 6 | (bytes[i + 2] & 0xFF & 0x3F));
                            i += 2;
                        }
                        else if (lead >> 5 == 6) {
                            chars[length++] = (char) ((lead & 0x1F) << 6 | (bytes[i + 1] & 0xFF & 0x3F));
                            ++i;
                        }
                    }
                    object = new String(chars, 0, length);
                    break;
                }
                catch (Exception ex) {
                    break;
                }
            }
            case 2:
            case 3:
            case 4: {
                // Big-endian ints
                final int[] words = new int[bytes.length >> 2];
                int pos = bytes.length;
                while (pos > 0) {
                    pos--;
                    words[pos >> 2] = (bytes[pos--] & 0xFF) | (bytes[pos--] & 0xFF) << 8 | (bytes[pos--] & 0xFF) << 16 | (bytes[pos] & 0xFF) << 24;
                }
                object = words;
                break;
            }
            default: {
                // The raw bytes become the object, sharing the array with cachedBytes when both
                // are kept.
                object = bytes;
                break;
            }
        }
        ResourceLoader.cachedObjects[entry] = object;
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
            // Reads two ints for the resource and entry counts, then a dimension count byte and
            // one radix byte per dimension. The stream stays open so that initialize can read on.
            ResourceLoader.stream = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            count = ResourceLoader.stream.readInt();
            entries = ResourceLoader.stream.readInt();
            ResourceLoader.radices = new byte[ResourceLoader.stream.readUnsignedByte()];
            ResourceLoader.digits = new byte[ResourceLoader.radices.length];
            for (int i = -1; ++i < ResourceLoader.radices.length;) {
                ResourceLoader.radices[i] = (byte) ResourceLoader.stream.readUnsignedByte();
            }
        }
        catch (Exception ex) {
            // A missing or short header leaves both counts at 0.
            entries = 0;
            count = 0;
        }
        resourceCount = count;
        entryCount = entries;
    }
}
