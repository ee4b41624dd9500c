/*
 * Wraps one named MIDP record store. open picks a mode, the write methods append records and
 * return their ids, and readNext walks the records through an enumeration while endReached tells
 * callers when the last one has been read. Strings are stored as two bytes per char through
 * Client.charsToBytes and read back with Client.bytesToChars. open must succeed before any read or
 * write, since it is the only place store and enumeration are set.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore {
    /**
     * True until open in mode 4 or 6 finds at least one record, and set to true again by readNext
     * after the last record.
     */
    public boolean endReached = true;

    public RmsStore(String name) {
        storeName = name;
    }

    /**
     * Counts records through the enumeration, so the result is 0 after mode 5 or before any open.
     */
    public final int count() {
        if (this.enumeration != null) {
            return this.enumeration.numRecords();
        }
        return 0;
    }

    /**
     * Returns 0 on success and 1 on failure or an unknown mode. Mode 5 deletes the store and
     * creates it empty. Modes 4 and 6 open an existing store without creating it and start an
     * unordered enumeration.
     */
    public final int open(int mode, boolean dup) {
        try {
            if (mode == 5) {
                delete();
                this.enumeration = null;
                endReached = true;
                store = RecordStore.openRecordStore(this.storeName, true);
                return 0;
            }
            if (mode == 4) {
                store = RecordStore.openRecordStore(this.storeName, false);
                this.enumeration = this.store.enumerateRecords(null, null, false);
                if (this.enumeration.hasNextElement()) {
                    endReached = false;
                }
                return 0;
            }
            if (mode == 6) {
                store = RecordStore.openRecordStore(this.storeName, false);
                this.enumeration = this.store.enumerateRecords(null, null, false);
                if (this.enumeration.hasNextElement()) {
                    endReached = false;
                }
                return 0;
            }
        } catch (Exception e) {
            return 1;
        }
        return 1;
    }

    /**
     * A null string is stored as an empty record, and a 3-char string becomes a 6-byte record.
     * Returns the new record id, or 0 on failure, since MIDP record ids start at 1.
     */
    public final int writeString(String s) {
        byte[] out = null;
        int ret = 0;
        if (s == null) s = "";
        try {
            char[] c = s.toCharArray();
            out = new byte[c.length << 1];
            Client.charsToBytes(out, 0, c, 0, c.length);
            ret = this.store.addRecord(out, 0, out.length);
        }
        catch (Exception e) {
        }
        return ret;
    }

    public final int writeBytes(byte[] b) {
        int i = 0;
        try {
            // A null array adds a zero-length record.
            i = this.store.addRecord(b, 0, (b != null) ? b.length : 0);
        }
        catch (Exception e) {
        }
        return i;
    }

    public final int writeByte(byte b) {
        byte[] d = {b};
        int i = 0;
        try {
            i = this.store.addRecord(d, 0, 1);
        }
        catch (Exception e) {
        }
        return i;
    }

    public final String readNext() {
        byte[] rec = null;
        String text = null;
        try {
            if (this.enumeration.hasNextElement()) {
                int i = this.enumeration.nextRecordId();
                rec = this.store.getRecord(i);
                // MIDP returns null for a zero-length record, which is read here as an empty
                // string. An odd trailing byte is dropped by the halving.
                if (rec == null) {
                    text = new String("");
                } else {
                    char[] c = new char[rec.length / 2];
                    Client.bytesToChars(c, rec, 0, c.length);
                    text = new String(c);
                }
                if (!this.enumeration.hasNextElement()) endReached = true;
                return text;
            }
            endReached = true;
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    public final String readString(int id) {
        byte[] rec = null;
        String s = null;
        try {
            rec = this.store.getRecord(id);
            if (rec == null) {
                s = new String("");
            } else {
                char[] d = new char[rec.length / 2];
                Client.bytesToChars(d, rec, 0, d.length);
                s = new String(d);
            }
            return s;
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * True only when the stored string begins with t.
     */
    public final boolean readFlag(int id) {
        String f = readString(id);
        if ((f != null) && (f.length() > 0) && (f.charAt(0) == 't')) return true;
        return false;
    }

    public final byte[] readBytes(int id) {
        byte[] rec = null;
        try {
            rec = this.store.getRecord(id);
            return rec;
        }
        catch (InvalidRecordIDException e) {
        }
        catch (Exception e) {
        }
        return null;
    }


    /**
     * Returns -1 for a missing or empty record, the same value as a stored byte of -1.
     */
    public final byte readFirstByte(int id) {
        byte[] rec = null;
        byte b = -1;
        try {
            rec = this.store.getRecord(id);
            b = rec[0];
            return b;
        }
        catch (InvalidRecordIDException e) {
        }
        catch (Exception e) {
        }
        return -1;
    }


    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * The enumeration is destroyed first, and a store that does not exist is ignored.
     */
    public final void delete() {
        try {
            if (this.enumeration != null) {
                this.enumeration.destroy();
                this.enumeration = null;
            }
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    private RecordStore store;
    private String storeName;
    private RecordEnumeration enumeration;
}
