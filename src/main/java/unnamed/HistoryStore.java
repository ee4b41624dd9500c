/*
 * Keeps a message archive in two MIDP record stores. archList holds one 20-byte index record per
 * archive: uin, start timestamp, id of the newest message record and total bytes. archMsg holds
 * the message records, each pointing back to the one written before it, with 0 ending the chain.
 * The index is cached in the static Vector index, loaded lazily by loadIndex, and each
 * StatusRecord's id is its archList record id. While enabled, both stores stay open and
 * saveMessage appends to them; while disabled, each public operation opens the stores it needs and
 * closes them again. saveMessage needs setEnabled(true) to have opened both stores and loaded the
 * index first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class HistoryStore {
    private static boolean enabled = false;
    private static RecordStore indexStore = null;
    private static RecordStore messageStore = null;
    private static Vector index = null;

    /**
     * Returns one record per uin, the first met in index order, or null when there are none.
     */
    public static final Vector getArchives() {
        if (index == null) loadIndex();
        if (index == null) return null;
        Vector res = new Vector();
        StatusRecord i;
        for (int j = 0; j < index.size(); j++) {
            i = (StatusRecord) index.elementAt(j);
            int k = 0;
            for (k = 0; k < res.size(); k++) {
                if (((StatusRecord) res.elementAt(k)).uin == i.uin) break;
            }
            if (k == res.size()) res.addElement(i);
        }
        if (res.size() == 0) return null;
        return res;
    }

    /**
     * Builds the list by insertion: each match goes to the front and is swapped forward while its
     * timestamp is greater, so the result is in ascending timestamp order. With 10 and 30 present,
     * a new 20 gives 20,10,30, then 10,20,30, and stops before 30. An equal timestamp stops the
     * swapping at once.
     */
    public static final Vector getArchivesFor(int uin) {
        if (index == null) loadIndex();
        if (index == null) return null;
        Vector res = new Vector();
        StatusRecord i;
        for (int j = 0; j < index.size(); j++) {
            i = (StatusRecord) index.elementAt(j);
            if (i.uin == uin) {
                res.insertElementAt(i, 0);
                for (int k = 1; k < res.size(); k++) {
                    StatusRecord arch = (StatusRecord) res.elementAt(k);
                    if (i.timestamp <= arch.timestamp) break;
                    res.setElementAt(arch, k - 1);
                    res.setElementAt(i, k);
                }
            }
        }
        if (res.size() == 0) return null;
        return res;
    }

    /**
     * archMsg is opened without creating it, so a missing store ends in the catch and returns
     * null.
     */
    private static Cell loadMessages(StatusRecord st) {
        long bt;
        byte[] b = null;
        Message m = null;
        if (st == null) return null;
        try {
            if (messageStore == null) messageStore = RecordStore.openRecordStore("archMsg", false);
            int r = st.lastMessage;
            Cell c = new Cell();
            c.uin = st.uin;
            c.messages = new Vector();
            // messages are chained backwards through the record id stored at offset 9
            while (r != 0) {
                b = messageStore.getRecord(r);
                m = new Message();
                // Record layout, matching saveMessage: time at offset 0, incoming flag at 8,
                // previous id at 9, and UTF-8 text from 13 to the end.
                bt = TextUtil.readLong(b, 0);
                m.time = bt;
                if (b[8] == 1) {
                    m.incoming = true;
                } else {
                    m.incoming = false;
                }
                r = TextUtil.readInt(b, 9);
                m.text = TextUtil.decodeUtf8(b, 13, b.length - 13);
                // The chain runs from newest to oldest, so inserting at the front leaves the
                // Cell's messages oldest first.
                c.messages.insertElementAt(m, 0);
            }
            // The store is left open while archiving is on, since saveMessage writes to it.
            if (!enabled) {
                messageStore.closeRecordStore();
                messageStore = null;
            }
            return c;
        } catch (Exception e) {
        }
        return null;
    }


    public static final Cell loadMessagesById(int id) {
        if (index == null) loadIndex();
        if (index == null) return null;
        StatusRecord sc;
        for (int i = 0; i < index.size(); i++) {
            sc = (StatusRecord) index.elementAt(i);
            if (sc.id == id) {
                return loadMessages(sc);
            }
        }
        return null;
    }


    /**
     * Each store is closed before deletion because MIDP will not delete an open record store.
     * setEnabled(enabled) then recreates empty stores when archiving is on. Any failure, such as a
     * store that does not exist, ends the method and skips the later steps.
     */
    public static final synchronized void clearAll() {
        try {
            if (index != null) index.removeAllElements();
            index = null;
            if (indexStore != null) indexStore.closeRecordStore();
            indexStore = null;
            RecordStore.deleteRecordStore("archList");
            if (messageStore != null) messageStore.closeRecordStore();
            messageStore = null;
            RecordStore.deleteRecordStore("archMsg");
            setEnabled(enabled);
        } catch (Exception e) {
        }
    }

    public static final void deleteArchive(int id) {
        if (index == null) loadIndex();
        if (index == null) return;
        StatusRecord st;
        for (int i = 0; i < index.size(); i++) {
            st = (StatusRecord) index.elementAt(i);
            if (st.id == id) {
                try {
                    if (indexStore == null) indexStore = RecordStore.openRecordStore("archList", true);
                    if (messageStore == null) messageStore = RecordStore.openRecordStore("archMsg", false);
                    deleteEntry(st);
                    // With archiving on, both stores stay open for later writes.
                    if (enabled) return;
                    messageStore.closeRecordStore();
                    messageStore = null;
                    indexStore.closeRecordStore();
                    indexStore = null;
                } catch (Exception e) {
                }
                break;
            }
        }
    }

    /**
     * Callers must have opened both stores. Each record is read before it is deleted, so its back
     * link can still be followed. The index record is removed last.
     */
    private static synchronized void deleteEntry(StatusRecord st) {
        try {
            int r = st.lastMessage;
            byte b[] = null;
            Message m = new Message();
            int a = 0;
            while (r != 0) {
                b = messageStore.getRecord(r);
                messageStore.deleteRecord(r);
                a = TextUtil.readInt(b, 9);
                r = a;
            }
            index.removeElement(st);
            indexStore.deleteRecord(st.id);
        } catch (Exception e) {
        }
    }


    public static final void deleteByContact(int uin) {
        if (index == null) loadIndex();
        if (index == null) return;
        // Matches are gathered first because deleteEntry removes records from index, which would
        // shift the positions of a loop over index done in place.
        Vector records = new Vector();
        StatusRecord i = null;
        for (int j = 0; j < index.size(); j++) {
            i = (StatusRecord) index.elementAt(j);
            if (i.uin == uin) {
                records.addElement(i);
            }
        }
        try {
            if (messageStore == null) messageStore = RecordStore.openRecordStore("archMsg", false);
            if (indexStore == null) indexStore = RecordStore.openRecordStore("archList", true);
            for (int n = 0; n < records.size(); n++) {
                deleteEntry((StatusRecord) records.elementAt(n));
            }
            if (enabled) return;
            messageStore.closeRecordStore();
            messageStore = null;
            indexStore.closeRecordStore();
            indexStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * recNo 0 starts a new archive: its uin is taken from msg.id and its index record is appended.
     * Otherwise the archive with that id is searched from the end of index, and an unknown id
     * falls back to a new archive. Returns the archive id, or 0 when archiving is off, or when
     * recNo is non-zero and no index is loaded.
     */
    static final synchronized int saveMessage(int recNo, Message msg) throws RecordStoreException {
        if (!enabled) return 0;
        boolean append = false;
        StatusRecord sc = null;
        if (recNo == 0) {
            sc = new StatusRecord();
            sc.uin = msg.id;
            sc.timestamp = msg.time;
            sc.lastMessage = 0;
            index.addElement(sc);
            append = true;
        } else {
            sc = null;
            if (index == null) return 0;
            for (int j = index.size() - 1; j >= 0; j--) {
                sc = (StatusRecord) index.elementAt(j);
                if (sc.id == recNo) {
                    break;
                }
                sc = null;
            }
        }
        if (sc == null) return saveMessage(0, msg);
        int r = sc.lastMessage;
        byte[] b = null;
        byte[] ms = TextUtil.encodeUtf8(msg.text);

        // A two-byte text such as hi makes a 15-byte record. It links to the previous newest
        // message, or to 0 for the first one, and its length is added to the archive size.
        b = new byte[13 + ms.length];
        TextUtil.writeLong(b, 0, msg.time);
        b[8] = (byte) (msg.incoming ? 1 : 0);
        TextUtil.writeInt(b, 9, r);
        Client.copyBytes(b, 13, ms, 0, ms.length);
        int msNo = messageStore.addRecord(b, 0, b.length);
        sc.lastMessage = msNo;
        sc.size += b.length;
        // Index record layout read back by loadIndex: uin at 0, timestamp at 4, newest message id
        // at 12, size at 16.
        byte[] nr = new byte[20];
        TextUtil.writeInt(nr, 0, sc.uin);
        TextUtil.writeLong(nr, 4, sc.timestamp);
        TextUtil.writeInt(nr, 12, sc.lastMessage);
        TextUtil.writeInt(nr, 16, sc.size);
        if (append) {
            sc.id = indexStore.addRecord(nr, 0, nr.length);
        } else {
            indexStore.setRecord(recNo, nr, 0, nr.length);
        }
        return sc.id;
    }


    /**
     * Returns the archive with the strictly largest size, the first one on ties, or null when
     * every size is 0.
     */
    public static final StatusRecord getLargest() {
        if (index == null) loadIndex();
        if (index == null) return null;
        StatusRecord sc = null;
        int big = 0;
        for (int j = 0; j < index.size(); j++) {
            StatusRecord n = (StatusRecord) index.elementAt(j);
            if (n.size > big) {
                big = n.size;
                sc = n;
            }
        }
        return sc;
    }

    private static final void loadIndex() {
        try {
            indexStore = RecordStore.openRecordStore("archList", true);
            // No comparator is given, so index order is whatever the record store enumerates.
            RecordEnumeration r = indexStore.enumerateRecords(null, null, false);
            byte b[] = null;
            index = new Vector();
            while (r.hasNextElement()) {
                int recNo = r.nextRecordId();
                b = indexStore.getRecord(recNo);
                StatusRecord sr = new StatusRecord();
                sr.uin = TextUtil.readInt(b, 0);
                sr.timestamp = TextUtil.readLong(b, 4);
                sr.lastMessage = TextUtil.readInt(b, 12);
                sr.size = TextUtil.readInt(b, 16);
                sr.id = recNo;
                index.addElement(sr);
            }
            r.destroy();
            // The store is closed again when archiving is off, so a lazy load from a read method
            // does not leave it open.
            if (!enabled) {
                indexStore.closeRecordStore();
                indexStore = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * enabled is set before loadIndex so that the index store stays open, and stores are opened
     * only when indexStore is null. Disabling expects both stores to be open; if either is null,
     * the exception is swallowed and the later steps are skipped.
     */
    public static final void setEnabled(boolean on) {
        enabled = on;
        try {
            if (enabled) {
                if (indexStore == null) {
                    loadIndex();
                    messageStore = RecordStore.openRecordStore("archMsg", true);
                }
            } else {
                indexStore.closeRecordStore();
                indexStore = null;
                messageStore.closeRecordStore();
                messageStore = null;
            }
        } catch (Exception e) {
        }
    }
}
