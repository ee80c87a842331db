/*
 * Holds a packed archive of named entries in memory, read from a bundled resource or a record
 * store, and hands them out as images or decoded strings. load reads a 12-byte header of total
 * size, index size and entry count, passes the index to parseIndex, then reads the entry bytes
 * into data. parseIndex gives each entry a name, size and offset, with the offsets summing the
 * sizes in index order. indexOf finds an entry by name, and loadImage and getString slice data
 * using its offset and size.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ResourceArchive
{
    private byte[][] names;
    private int[] sizes;
    /**
     * Start of each entry within data; its length also serves as the entry count for indexOf.
     */
    public int[] offsets;
    public byte[] data;
    private int indexSize;
    private int entryCount;
    private int totalSize;
    public boolean loaded;
    public static byte key;
    
    public ResourceArchive(final String s) {
        this.load(open(s));
    }
    
    public ResourceArchive() {
    }
    
    /**
     * Removes every slash and dot to form a record store name; for example, /data/map1.bin becomes
     * datamap1bin.
     */
    public static String normalizeName(final String str) {
        String s = "";
        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) != '/' && str.charAt(i) != '.') {
                s = new StringBuffer().append(s).append(str.charAt(i)).toString();
            }
        }
        return s;
    }
    
    public void load(final InputStream inputStream) {
        if (inputStream != null) {
            try {
                final DataInputStream in = new DataInputStream(inputStream);
                final byte[] word = new byte[4];
                in.readFully(word);
                this.totalSize = GameCanvas.readInt(word);
                in.readFully(word);
                this.indexSize = GameCanvas.readInt(word);
                in.readFully(word);
                this.entryCount = GameCanvas.readInt(word);
                final byte[] index = new byte[this.indexSize];
                in.readFully(index);
                this.parseIndex(index);
                // The entry bytes are what remains after the 12-byte header and the index.
                this.data = new byte[this.totalSize - this.indexSize - 12];
                in.readFully(this.data);
                inputStream.close();
                System.gc();
                this.loaded = true;
            }
            catch (IOException ex) {
                // A short or failed read leaves loaded false; a null stream leaves loaded
                // unchanged.
                this.loaded = false;
            }
        }
        System.gc();
    }
    
    /**
     * Drops all arrays so their memory can be reclaimed; the archive must be loaded again before
     * any further lookups.
     */
    public void unload() {
        this.names = null;
        this.sizes = null;
        this.offsets = null;
        this.data = null;
        System.gc();
    }
    
    // Looks for a bundled resource first, then for a record store named after the path.
    public static InputStream open(final String s) {
        boolean found = false;
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = "o".getClass().getResourceAsStream(s);
            if (resourceAsStream == null) {
                found = false;
            }
            else {
                found = true;
            }
        }
        catch (Exception ex) {
            found = false;
        }
        if (!found) {
            try {
                // Opening with create set makes an empty store if none exists, in which case no
                // records are found and null is returned; only record 1 is read.
                final RecordStore store = RecordStore.openRecordStore(normalizeName(s), true);
                if (store.getNumRecords() > 0) {
                    resourceAsStream = new ByteArrayInputStream(store.getRecord(1));
                    found = true;
                }
                store.closeRecordStore();
            }
            catch (RecordStoreException ex2) {}
        }
        if (found) {
            return resourceAsStream;
        }
        return null;
    }
    
    public Image loadImage(final String str) {
        // Returns null when the name is missing or the bytes are not a decodable image.
        final int index = this.indexOf(str);
        if (index == -1) {
            return null;
        }
        try {
            return Image.createImage(this.data, this.offsets[index], this.sizes[index]);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public String getString(final String str) {
        return this.getString(this.indexOf(str));
    }
    
    public String getString(final int n) {
        // An index of -1, as indexOf returns for an unknown name, gives null.
        if (n == -1) {
            return null;
        }
        return GameCanvas.decodeBytes(this.data, this.offsets[n], this.sizes[n]);
    }
    
    /**
     * Linear scan in which the first entry whose name matches wins; a null name gives -1.
     */
    public int indexOf(final String str) {
        if (str == null) {
            return -1;
        }
        final byte[] bytes = str.getBytes();
        for (int i = 0; i < this.offsets.length; ++i) {
            if (this.matches(i, bytes)) {
                return i;
            }
        }
        return -1;
    }
    
    // Compares the stored name with the given bytes, skipping the first byte of the latter.
    private boolean matches(final int n, final byte[] array) {
        // Example: a stored name of 3 bytes only matches a 4-byte query whose last 3 bytes equal
        // it.
        if (this.names[n].length != array.length - 1) {
            return false;
        }
        for (int i = 1; i < array.length; ++i) {
            if (this.names[n][i - 1] != array[i]) {
                return false;
            }
        }
        return true;
    }
    
    // Each index line holds a 4-byte size followed by the entry name.
    private void parseIndex(final byte[] array) {
        this.names = new byte[this.entryCount][];
        this.offsets = new int[this.entryCount];
        this.sizes = new int[this.entryCount];
        final String s = new String(array);
        int start = 0;
        int i = 0;
        int offset = 0;
        int nameLength = 0;
        int entry = 0;
        while (i < array.length) {
            // A line ends at a carriage return or the last index byte and must hold more than the
            // 4 size bytes. Its size is read big-endian, so sizes 100 and 40 give offsets 0 and
            // 100.
            if ((array[i] == '\r' || i == s.length() - 1) && i - start - 4 > 0) {
                this.sizes[entry] = (array[start] & 0xFF) << 24 | (array[start + 1] & 0xFF) << 16 | (array[start + 2] & 0xFF) << 8 | (array[start + 3] & 0xFF);
                this.offsets[entry] = offset;
                offset += this.sizes[entry];
                nameLength = i - start - 4;
                this.names[entry] = new byte[nameLength];
                for (int j = 0; j < nameLength; ++j) {
                    this.names[entry][j] = array[start + 4 + j];
                }
                // The next line starts after the carriage return.
                start = i + 1;
                ++entry;
            }
            ++i;
        }
        System.gc();
    }
    
    static {
        ResourceArchive.key = 109;
    }
}
