
/*
 * Loads game resources from packed files on the classpath, using a header that lists each logical
 * resource, its variants and the files that hold them. Ids below resourceCount name a logical
 * resource whose variant is picked from the current dimension values, with dimension 0 set by
 * selectLanguage. Ids from resourceCount up name one entry directly, and indexMap turns either
 * kind into an entry index. Callers set request bits with setFlags or markFlags; takeBytes,
 * getObject or close then run loadUpTo, which streams forward through the files, caches raw bytes
 * or decoded objects as the bits ask, and drops marked entries that were not requested again.
 * initialize must run once before other calls, since it allocates the tables they index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public abstract class ResourceManager
implements A {

/**
 * Number of logical resources; ids 0 to resourceCount-1 name them, and entry ids start at
 * resourceCount.
 */
private static final int resourceCount;
/**
 * Number of stored entries (variants) over all files, read from the header; zero if the header
 * could not be read.
 */
private static final int entryCount;
private static boolean initialized;
/**
 * Per-entry bits: bit 0 asks for the raw bytes to be kept and bit 1 for a decoded object; bits 2
 * and 3 hold the same two kinds as marks, set by orFlags, that drop the cache on the next load
 * unless requested again.
 */
private static byte[] flags;
private static String[] resourceNames;
/**
 * Cumulative entry counts per file: file f holds entries fileStarts[f] up to fileStarts[f+1]-1.
 */
private static int[] fileStarts;
private static byte[] entryTypes;
private static byte[][] cachedBytes;
private static Object[] cachedObjects;
/**
 * Maps any id, resource or entry, to an entry index; the resource slots are refreshed by
 * recompute.
 */
private static int[] indexMap;
/**
 * Index of the next entry the open reader will deliver; the stream only moves forward, so lower
 * entries wait until close resets it.
 */
private static int readPosition;
/**
 * Reads the header during setup and later the current data file; null while no file is open.
 */
private static DataInputStream reader;

/**
 * Number of values each dimension can take.
 */
private static byte[] radices;
/**
 * Current value of each dimension; selectLanguage writes dimension 0.
 */
private static byte[] currentValues;
/**
 * Per resource, an optional table turning a combined dimension value into a variant number.
 */
private static byte[][] remapTables;
/**
 * Per resource, the dimensions its variant depends on; null means a single variant.
 */
private static byte[][] dimIndices;
/**
 * rowStart[i] is the entry id, offset by resourceCount, of resource i's first variant;
 * rowStart[i+1] ends its run.
 */
private static int[] rowStart;
/**
 * Resource that owns each entry, used by decode to find the entry's type.
 */
private static int[] entryToRow;

static {
    int resources = 0;
    int entries = 0;
        try {
            // Header layout read here: resource count, entry count, number of dimensions and one
            // radix byte per dimension; initialize reads the rest from the same stream.
            reader = new DataInputStream("/header".getClass().getResourceAsStream("/header"));
            resources = reader.readInt();
            entries = reader.readInt();
            int dims = reader.readUnsignedByte();
            radices = new byte[dims];
            currentValues = new byte[dims];
                int i = -1;
                while (++i < dims)
                radices[i] = (byte)reader.readUnsignedByte();
        } catch (Exception _ex) {
            // A missing or short header leaves both counts zero, so every table sized by them is
            // empty.
            entries = 0;
            resources = 0;
        }
    resourceCount = resources;
    entryCount = entries;
}
 
public static synchronized void initialize() {
    if (initialized)
        throw new RuntimeException("RM already initialized");
        try {
            Class.forName("A");
            entryTypes = new byte[resourceCount];
            rowStart = new int[resourceCount + 1];
            entryToRow = new int[entryCount];
            flags = new byte[entryCount];
            cachedBytes = new byte[entryCount][];
            cachedObjects = new Object[entryCount];
            indexMap = new int[resourceCount + entryCount];
            remapTables = new byte[resourceCount][];
            dimIndices = new byte[resourceCount][];
            // Entry ids are numbered after the resource ids, so the first entry gets id
            // resourceCount.
            int nextId = rowStart[0] = resourceCount;
            for (int i = 0; i < resourceCount; i++) {
            int multiplier = 1;
            int max = 0;
            int flagByte = 0;
            // Flag bit 1: a type byte follows; without it the type stays 0 and decode keeps the
            // raw bytes.
            if (((flagByte = reader.readUnsignedByte()) & 1) != 0)
            entryTypes[i] = (byte)reader.readUnsignedByte();
            // Bit 2: the resource varies by a list of dimensions, and multiplier becomes the
            // product of their radices, e.g. radices 3 and 2 give 6 combinations.
            if ((flagByte & 2) != 0) {
            reader.readFully(dimIndices[i] = new byte[reader.readUnsignedByte()]);
            for (int k = -1; ++k < dimIndices[i].length;)
            multiplier *= radices[dimIndices[i][k]];
            // Bit 4: one variant per combination, so 6 combinations give max 5; otherwise a remap
            // table of multiplier bytes is read and its highest variant number sets max.
            if ((flagByte & 4) != 0) {
            max = multiplier - 1;
            } else if (multiplier > 1) {
            byte[] table = new byte[multiplier];
            remapTables[i] = table;
            reader.readFully(table);
                int pos = table.length;
                    while (--pos >= 0) {
                    if (table[pos] > max) max = table[pos];
                    }
                }
            }
                // Allocates max+1 entries for this resource; a resource without dimensions keeps
                // max 0 and gets one entry.
                while (max-- >= 0)
                entryToRow[nextId++ - resourceCount] = i;
            rowStart[i + 1] = nextId;
            }
            // Entry ids map to themselves, so indexMap can be used the same way for both kinds of
            // id.
            int entry = entryCount;
                while (--entry >= 0) indexMap[entry + resourceCount] = entry;
            // File list: a count, then each name with its entry count, summed into fileStarts;
            // counts 5 and 4 give fileStarts 0, 5, 9.
            resourceNames = new String[reader.readUnsignedShort()];
            fileStarts = new int[resourceNames.length + 1];
                int i = -1;
                    while (++i < resourceNames.length) {
                    resourceNames[i] = reader.readUTF();
                    fileStarts[i + 1] = reader.readInt() + fileStarts[i];
                    }
           reader.close();
        } catch (Exception _ex) {
        }
    // Resolves the resource slots of indexMap for the starting dimension values, which are all
    // zero unless selectLanguage ran earlier.
    recompute();
    initialized = true;
    // The header stream is finished; loadUpTo later opens data files into the same field.
    reader = null;
}
 
public static synchronized void selectLanguage(int language) {
    // The value must be below dimension 0's radix to stay inside each resource's run of entries.
    currentValues[0] = (byte)language;
    recompute();
}
 
// maps each resource to its entry for the current dimension values
private static void recompute() {
    int i = resourceCount;
    while (--i >= 0) {
    int value = 0;
    byte[] dimension = dimIndices[i];
    if (dimension != null) {
    int pos = -1;
    int stride = 1;
        // Mixed-radix sum with the first listed dimension lowest: radices 3 and 2 with values 2
        // and 1 give 2 + 3*1 = 5.
        while (++pos < dimension.length) {
            value += stride * currentValues[dimension[pos]];
            stride *= radices[dimension[pos]];
        } if (remapTables[i] != null)
        value = remapTables[i][value];
    }
        // Turns the variant number into an entry index; with resourceCount 10, rowStart 15 and
        // variant 2 the result is 7.
        indexMap[i] = value + rowStart[i] - resourceCount;
    }
}
 
public static synchronized void setFlags(int id, int value) {
    writeFlags(id, value);
}
 
private static void writeFlags(int index, int value) {
    // Overwrites every bit of the entry, so pending marks on it are cleared as well.
    flags[indexMap[index & 0xffff]] = (byte)value;
}
 
public static synchronized void setFlagRange(int range, int value) {
    // Range format: low 16 bits are the first id, high bits the count minus one; 2<<16 | 227
    // covers ids 227, 228 and 229.
    int i = range & 0xffff;
    int j = range >>> 16;
        while (j-- >= 0)writeFlags(i++, value);
}
 
public static synchronized void release(int id, int mask) {
    int index;
    int entry;
    int count;
    // A resource id clears every variant it owns, an entry id just that entry; mask bit 1 drops
    // the raw bytes and bit 2 the decoded object.
    if ((index = id & 0xffff) < resourceCount) {
            int start = rowStart[index];
            count = rowStart[index + 1] - start;
            entry = start - resourceCount;
    } else {
        entry = indexMap[index];
        count = 1;
    }
        while (--count >= 0) {
            if ((mask & 2) != 0)
            cachedObjects[entry] = null;
            if ((mask & 1) != 0)
            cachedBytes[entry] = null;
            entry++;
        }
}
 
public static synchronized void markFlags(int id, int value) {
    orFlags(id, value);
}
 
private static void orFlags(int id, int value) {
    // Shifts the request kinds into the mark bits, so value 3 marks both bytes and object for
    // dropping.
    int mark = value << 2;
    int index;
    if ((index = id & 0xffff) < resourceCount)
            for (int entryId = rowStart[index]; entryId < rowStart[index + 1];)flags[entryId++ - resourceCount] |= mark;
    else
        flags[indexMap[index]] |= mark;
}
public static synchronized void markRange(int range, int value) {
    int i = range & 0xffff;
    int j = range >>> 16;
        while (j-- >= 0) orFlags(i++, value);
}
 
/**
 * Returns only what is already cached; nothing is read here, so the result is null unless an
 * earlier load kept the bytes.
 */
public static synchronized byte[] getBytes(int index) {
    return cachedBytes[indexMap[index & 0xffff]];
}
 
private static Object loadObject(int index) {
    int i;
    Object obj;
    // Builds a missing object from the cached bytes; no file is read here, so the bytes must
    // already be cached.
    if ((obj = cachedObjects[indexMap[(i = index & 0xffff)]]) == null) {
            decode(indexMap[i], cachedBytes[indexMap[i]]);
            return cachedObjects[indexMap[i]];
    }
    return obj;
}
 
public static synchronized boolean isReady() {
    // True once the object for id 41 has been decoded.
    return cachedObjects[indexMap[41]] != null;
}
 
public static synchronized Image getImage(int index) {
    return (Image)loadObject(index);
}
 
public static synchronized String getString(int index) {
    return (String)loadObject(index);
}
 
/**
 * Requests the bytes, loads every pending entry up to this one, then forgets the bytes again if
 * they were not cached before, so this call leaves the cache as it found it.
 */
public static synchronized byte[] takeBytes(int index, int unused) throws IOException {
    int i = indexMap[index = index & 0xffff];
    boolean notCached = cachedBytes[i] == null;
    writeFlags(index, 1);
    loadUpTo(i);
    byte[] data = cachedBytes[i];
    if (notCached)
        cachedBytes[i] = null;
    return data;
}
 
public static synchronized Object getObject(int index, int unused) throws IOException {
    int i = indexMap[index = index & 0xffff];
    boolean notCached = cachedObjects[i] == null;
    // Same pattern as takeBytes using the object bit, so an object fetched only here is not kept.
    writeFlags(index, 2);
    loadUpTo(i);
    Object object = cachedObjects[i];
    if (notCached)
        cachedObjects[i] = null;
    return object;
}
 
public static synchronized void close() throws IOException {
    // Loads every entry still requested before the stream is closed; resetting readPosition lets
    // the next load start again from the first file.
    loadUpTo(entryCount - 1);
        if (reader != null) {
            try {reader.close();} catch (IOException ioexception) {}
            reader = null;
        }
    readPosition = 0;
}
 
private static void loadUpTo(int last) throws IOException {
    int dropped;
    // release entries whose marks were not renewed
    for (int j = flags.length; --j >= 0;) {
        // dropped holds the kinds that were marked but not requested: flags 0b0100 drops the
        // bytes, while 0b0101 keeps them because bit 0 renews the request.
        if (((dropped = ((flags[j] >> 2) & ~flags[j])) & 1) != 0 && j < entryCount)
                cachedBytes[j] = null;
        if ((dropped & 2) != 0)
                cachedObjects[j] = null;
            // Clears the marks so they act on this load only.
            flags[j] &= 3;
    }
    int file = -1;
        while (fileStarts[++file + 1] < readPosition);
    int j = readPosition - 1;
    byte[] data;
        while (++j <= last) {
            // Crossing into the next file closes the old stream; it is reopened only if an entry
            // there has to be read.
            if (j == fileStarts[file + 1]) {
                readPosition = j;
                ++file;
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }
                }
        // A decoded object needs the bytes even when the bytes themselves are not to be kept.
        boolean needObject = cachedObjects[j] == null && (flags[j] & 2) != 0;
        boolean needBytes = cachedBytes[j] == null && (((flags[j] & 1) != 0) || needObject);
        if (needBytes) {
            if (reader == null)
                    reader = new DataInputStream(resourceNames.getClass().getResourceAsStream(resourceNames[file]));
            // Each stored entry is an int length followed by that many bytes; entries between
            // readPosition and j are read and thrown away.
            int skip = j - readPosition;
                while (--skip >= 0)reader.readFully(new byte[reader.readInt()]);
            reader.readFully(data = new byte[reader.readInt()]);
            readPosition = j + 1;
        } else
            data = cachedBytes[j];
        // Bytes are kept only when bit 0 asked for them; otherwise they live just long enough to
        // decode.
        if ((flags[j] & 1) != 0)
            cachedBytes[j] = data;
        if (needObject)
            decode(j, data);
            // Requests are consumed here, so an entry must be flagged again to load on a later
            // call.
            flags[j] = 0;
        }
    recompute();
}
 
public static final int rangeLength(int range) {
    // Entry count of a range value: 2<<16 | 227 gives 3.
    return (range >>> 16) + 1;
}
 
private static void decode(int entry, byte[] data) {
    Object result = null;
        // The type belongs to the resource, found through entryToRow: 1 is an image, 5 UTF-8 text,
        // 2 to 4 big-endian ints, and any other type keeps the raw bytes.
        switch (entryTypes[entryToRow[entry]]) {
        default:
            result = data;
            break;
        case 1:
            result = Image.createImage(data, 0, data.length);
            break;
        case 5:
            // UTF-8 decoding
            try {
                // Each char takes at least one byte, so data.length chars is always enough.
                char chars[] = new char[data.length];
                int count = 0;
                char c = '\0';
                for (int pos = 0; pos < data.length; pos++) {
                    // Bytes 0x80 to 0xBF and 0xF8 and above match no branch and are skipped; C3 A9
                    // takes the two-byte branch and gives 0x03<<6 | 0x29 = 0xE9.
                    int lead = data[pos] & 0xff;
                    if (lead <= 127) {
                        c = (char)lead;
                        chars[count++] = c;
                    } else if (lead >> 3 == 30) {
                        c = (char)lead;
                        c = (char)((c & 7) << 6 | (data[pos + 1] & 0xff & 0x3f));
                        c = (char)(c << 6 | (data[pos + 2] & 0xff & 0x3f));
                        c = (char)(c << 6 | (data[pos + 3] & 0xff & 0x3f));
                        chars[count++] = c;
                        pos += 3;
                    } else
                    if (lead >> 4 == 14) {
                        c = (char)lead;
                        c = (char)((c & 0xf) << 6 | (data[pos + 1] & 0xff & 0x3f));
                        c = (char)(c << 6 | (data[pos + 2] & 0xff & 0x3f));
                        chars[count++] = c;
                        pos += 2;
                    } else
                    if (lead >> 5 == 6) {
                        c = (char)lead;
                        c = (char)((c & 0x1f) << 6 | (data[pos + 1] & 0xff & 0x3f));
                        chars[count++] = c;
                        pos++;
                    }
                }
                // If a sequence is cut off at the end, the array read throws before this line and
                // result stays null.
                result = new String(chars, 0, count);
            } catch (Exception _ex) {
            }
            break;
        case 2:
        case 3:
        case 4:
            // big-endian int array
            int ints[] = new int[data.length >> 2];
            // Walks backward four bytes per int, the last byte lowest; with 8 bytes the first pass
            // builds ints[1] from bytes 4 to 7 and the next ints[0] from bytes 0 to 3.
            int pos = data.length;
            do {
                if (pos <= 0)
                    break;
                pos--;
                ints[pos >> 2] = data[pos--] & 0xff | (data[pos--] & 0xff) << 8 | (data[pos--] & 0xff) << 16 | (data[pos] & 0xff) << 24;
            } while (true);
            result = ints;
            break;
        }
    // Every type is stored here, including null when text decoding failed.
    cachedObjects[entry] = result;
}
 
}
