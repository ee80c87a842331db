/*
 * Wraps a single MIDP record store opened by name, adding and reading records either as raw bytes
 * or as one string per record. Every call catches its own errors: a failure prints a message and
 * returns 0 or null instead of throwing. open must succeed before the other calls do anything
 * useful.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class RmsStore
{
    private RecordStore store;
    private String storeName;
    
    /**
     * Deletes a store by name; RMS refuses while the store is open, and that error is only
     * printed.
     */
    public static void deleteStore(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append(s).append(" - ").append(ex.getMessage()).toString());
        }
    }
    
    /**
     * Creates the store if it does not exist.
     */
    public void open(final String storeName) {
        this.storeName = storeName;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("open ").append(this.storeName).append(" error:").append(ex.getMessage()).toString());
        }
    }
    
    public void close() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("close ").append(this.storeName).append(" error:").append(ex.getMessage()).toString());
        }
    }
    
    /**
     * Reports 0 when the store is not open or cannot be read.
     */
    public int size() {
        int numRecords = 0;
        try {
            numRecords = this.store.getNumRecords();
        }
        catch (Exception ex) {
            numRecords = 0;
        }
        return numRecords;
    }
    
    /**
     * Stores the string in writeUTF form, a two-byte length followed by modified UTF-8, so
     * readString can restore it. Returns the new record ID, or 0 on failure, since RMS IDs start
     * at 1.
     */
    public int addString(final String s) {
        int addRecord = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeUTF(s);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            addRecord = this.store.addRecord(byteArray, 0, byteArray.length);
        }
        catch (Exception ex) {
            System.out.println("Engine Error:addRecord");
        }
        return addRecord;
    }
    
    public int addRecord(final byte[] array) {
        int addRecord = 0;
        try {
            addRecord = this.store.addRecord(array, 0, array.length);
        }
        catch (Exception ex) {
            System.out.println("Engine Error:addRecord");
        }
        return addRecord;
    }
    
    /**
     * Reads a record written by addString; a missing ID or data in another form gives null.
     */
    public String readString(final int n) {
        String utf = null;
        try {
            final byte[] record = this.store.getRecord(n);
            utf = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        }
        catch (Exception ex) {
            utf = null;
        }
        return utf;
    }
    
    /**
     * Returns null for an unknown ID or on error.
     */
    public byte[] readRecord(final int n) {
        byte[] record = null;
        try {
            record = this.store.getRecord(n);
        }
        catch (Exception ex) {
            record = null;
        }
        return record;
    }
}
