/*
 * Keeps one Cell per conversation partner in a Vector, keyed by uin, and links each Cell to its
 * Contact through Contact.messages when the contact list knows that uin. Sent and received
 * messages both go through getOrCreateEntry, are appended to the Cell, and are then passed to
 * HistoryStore when archiving is on. The Cell's archiveRecord carries the index record id between
 * saves, so one conversation keeps growing one archive. setContactList must run before entries are
 * created, because every lookup goes through contactList.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

import renralia.StartupThread;

/**
 * Message manager
 */
public final class ChatManager {
    ChatManager(Client parent) {
        this.session = parent;
        this.chats = new Vector(5);
    }

    /**
     * Replacing the list also turns archiving off for this manager only. HistoryStore keeps its
     * own flag until setArchiveEnabled is called again.
     */
    public final void setContactList(ContactList cl) {
        contactList = cl;
        archiveEnabled = false;
    }

    public final void setArchiveEnabled(boolean s) {
        archiveEnabled = s;
        HistoryStore.setEnabled(s);
    }

    public final Vector getChats() {
        return this.chats;
    }

    /**
     * Returns false when no entry exists for uin or when any step throws. Otherwise the contact's
     * Cell is cleared and unlinked before the entry leaves the Vector.
     */
    public final boolean removeEntry(int uin) {
        try {
            Cell msgs = findEntry(uin);
            if (msgs == null) return false;

            Contact contact = contactList.getContactById(uin);
            if (contact != null && contact.messages != null) {
                contact.messages.clear();
                contact.messages = null;
            }
            chats.removeElement(msgs);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private void releaseContact(int uin) {
        Contact contact = contactList.getContactById(uin);
        if (contact == null) return;
        if (contact.messages != null) {
            contact.messages.clear();
            contact.messages = null;
        }
    }

    /**
     * Keeps only entries with a uin of 0 or more and releases the contacts of the rest. The old
     * Vector is emptied rather than reused, so a Vector obtained earlier from getChats ends up
     * empty while chats points to the new one.
     */
    public final void compact() {
        Vector compacted = new Vector(chats.size());
        for (int i = 0; i < chats.size(); i++) {
            Cell msgs = (Cell) chats.elementAt(i);
            if (msgs.uin > -1) {
                compacted.addElement(msgs);
                continue;
            }
            releaseContact(msgs.uin);
        }
        chats.removeAllElements();
        chats = compacted;
        chats.trimToSize();
    }

    /**
     * Unlike compact, this empties the same Vector in place, so earlier getChats results see it
     * empty too.
     */
    public final void clear() {
        for (int i = 0; i < chats.size(); i++) {
            Cell msgs = (Cell) chats.elementAt(i);
            releaseContact(msgs.uin);
        }
        chats.removeAllElements();
    }

    /**
     * A new entry is marked detached when no contact has this uin. If contactList is unset, the
     * lookup throws and the exception is swallowed, so null comes back for a uin that has no entry
     * yet; the callers here rely on their own catch blocks.
     */
    public final Cell getOrCreateEntry(int uin) {
        Cell msgs = findEntry(uin);
        try {
            Contact contact = contactList.getContactById(uin);
            if (msgs == null) {
                msgs = new Cell();
                msgs.uin = uin;
                if (contact != null) {
                    msgs.detached = false;
                    contact.messages = msgs;
                } else {
                    msgs.detached = true;
                }
                chats.addElement(msgs);
            }
        } catch (Exception e) {
        }
        return msgs;
    }

    private void archiveMessage(Cell m, Message msg) {
        int uin = m.uin;
        // Nothing is archived when archiving is off, for negative uins, for the system contact, or
        // for a contact with any of the bits 64, 128 or 256 (mask 448) set.
        if (!archiveEnabled || uin <= -1 || uin == Client.systemContactId) return;
        Contact contact = session.getContactById(uin);
        if (contact != null) {
            if (contact.hasFlag(448)) return;
        }
        try {
            if (msg.text == null || msg.text.length() == 0) return;
            // saveMessage returns the index record id. Storing it back means the next message for
            // this entry is chained onto the same archive; 0 starts a new one.
            m.archiveRecord = HistoryStore.saveMessage(m.archiveRecord, msg);
        } catch (RecordStoreFullException h) {
            // When the store is full, the message is not saved. The user is told which contact
            // owns the largest archive, by nickname, or by uin digits when no contact exists.
            StatusRecord r = HistoryStore.getLargest();
            if (r != null) {
                String nick = null;
                contact = session.getContactById(r.uin);
                if (contact != null) {
                    nick = contact.nickname;
                } else {
                    nick = Integer.toString(r.uin);
                }
                session.showMessage(StartupThread.archiveFull1 + nick + StartupThread.archiveFull2);
            }
        } catch (Exception h) {
        }
    }

    public final void addSent(int uin, Message msg) {
        try {
            Cell msgs = getOrCreateEntry(uin);
            // Sending clears any draft kept on the entry.
            msgs.draft = null;
            msgs.messages.addElement(msg);
            archiveMessage(msgs, msg);
        } catch (Exception e) {
        }
    }

    public final void addReceived(int uin, Message msg) {
        try {
            Cell msgs = getOrCreateEntry(uin);
            Contact contact = session.getContactById(uin);
            // An unknown non-zero sender gets a placeholder contact named by its uin digits and
            // marked with flag 1.
            if (contact == null && uin != 0) {
                contact = new Contact(uin, String.valueOf(uin), false);
                contact.setFlag(1);
                session.addContact(contact);
            }
            msgs.messages.addElement(msg);
            // newlyUnread is raised only on the change from read to unread, so a second message to
            // an already unread entry leaves it as it was.
            if (!msgs.unread) {
                msgs.newlyUnread = true;
            }
            msgs.unread = true;
            archiveMessage(msgs, msg);
        } catch (Exception e) {
        }
    }

    /**
     * Needs both a known contact and an existing entry; otherwise nothing changes.
     */
    public final void attachEntry(int id) {
        try {
            if (contactList == null) return;
            Contact contact = contactList.getContactById(id);
            if (contact == null) return;
            Cell entry = findEntry(id);
            if (entry == null) return;
            entry.detached = false;
            contact.messages = entry;
        } catch (Exception h) {
        }
    }

    public final void detachEntry(int id) {
        try {
            Cell entry = findEntry(id);
            if (entry == null) return;
            // Only the flag changes; the contact keeps its reference to the Cell.
            entry.detached = true;
        } catch (Exception h) {
        }
    }

    /**
     * Linear scan by uin. A null element ends the search with null, so entries after it are never
     * reached.
     */
    private Cell findEntry(int id) {
        Cell indexMsg = null;
        try {
            Enumeration messages = chats.elements();
            for (; ; ) {
                if (!messages.hasMoreElements()) return null;
                indexMsg = (Cell) messages.nextElement();
                if (indexMsg == null) return null;
                if (indexMsg.uin == id) return indexMsg;
            }
        } catch (Exception r) {
        }
        return null;
    }

    private Vector chats;
    private ContactList contactList;
    private Client session;
    private boolean archiveEnabled;
}
