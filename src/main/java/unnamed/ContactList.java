/*
 * Keeps a contact list in memory and stores it, along with the application configuration and
 * per-profile settings, in RMS record stores and in files. Edits such as storeContact,
 * blockContact or removeContact change the shared contacts Vector, attach or detach chat entries
 * and set the modified and sorted flags. save later writes the list either on the calling thread
 * or on a worker thread. run picks its task from the mode field, so save, importFromFile and
 * exportToFile set mode and storeName before starting a thread that reports progress to the
 * client. initialize must be called first, because it supplies the chat manager and loads the
 * configuration.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import renralia.StartupThread;

public final class ContactList implements Runnable {
    /**
     * Set by edits that should reach storage and cleared by save just before writing; it is
     * package-private, so other classes in the package can set it too.
     */
    boolean modified = false;
    /**
     * True while saveProfileContacts runs; save skips its work while this is set.
     */
    private boolean syncing = false;
    /**
     * Values of mode that run dispatches on; any other value, such as the 0 set by the
     * constructor, makes run set result to 1.
     */
    private static int loadMode = 1;
    private static int exportMode = 2;
    private static int syncMode = 4;
    /**
     * Static, so it counts run calls in progress across all instances: incremented on entry and
     * decremented on exit.
     */
    private static int activeThreads = 0;
    private FileStore exportFile;
    private RmsStore configStore;
    /**
     * Set by save, exportToFile or importFromFile just before a thread starts, and read by run on
     * that thread.
     */
    private int mode;
    /**
     * 1 while a background task is pending or has failed, 0 after it succeeds; set to 1 by the
     * starters and overwritten by run.
     */
    private int result;
    private Client client;
    private String storeName;
    /**
     * getSortedContacts returns this very Vector, and compact and clearPending empty it before
     * swapping in a new one, so a reference a caller kept then sees an empty list.
     */
    private Vector contacts;
    /**
     * Cleared by any change that may break the order; getSortedContacts sorts again only when it
     * is false.
     */
    private boolean sorted = false;
    /**
     * Its name selects the "contacts" record store; without a profile, saving and loading contacts
     * return 1.
     */
    private Entry profile;
    /**
     * Null until initialize runs, so each method that attaches or detaches chat entries needs
     * initialize to have been called.
     */
    private ChatManager chats;

    /**
     * Shallow copy: it holds the same Contact objects, so writers can iterate it while the live
     * list is being edited.
     */
    private Vector copyContacts() {
        if (this.contacts == null) {
            return null;
        }
        Vector vector = new Vector(this.contacts.size());

        for (int idx = 0; idx < this.contacts.size(); ++idx) {
            vector.addElement(this.contacts.elementAt(idx));
        }

        return vector;
    }

    /**
     * Sorts the live list in place the first time after it was marked stale, then returns the list
     * itself, not a copy.
     */
    public final Vector getSortedContacts() {
        if (!this.sorted) {
            Object first = null;
            Object second = null;

            try {
                // in-place exchange sort over every pair of positions
                for (int outer = 0; outer < this.contacts.size(); ++outer) {
                    for (int inner = 0; inner < this.contacts.size(); ++inner) {
                        // Both elements are read again on every pass because earlier swaps move
                        // them.
                        Contact left = (Contact) this.contacts.elementAt(outer);
                        Contact right = (Contact) this.contacts.elementAt(inner);
                        // Whenever compare reports the element at outer as greater than the one at
                        // inner, the two trade places.
                        if (Contact.compare(left, right) > 0) {
                            this.contacts.setElementAt(right, outer);
                            this.contacts.setElementAt(left, inner);
                        }
                    }
                }
            } catch (Exception e) {
                ;
            }

            // Set even when sorting stopped on an exception, so a partial order stays in place
            // until the next change clears the flag.
            this.sorted = true;
        }

        return this.contacts;
    }

    /**
     * Matches on either uin or altNumber, as findById does.
     */
    public final Contact getContactById(int uin) {
        return this.findById(uin);
    }

    public final Contact getContactByName(String name) {
        return this.findByName(name);
    }

    /**
     * Adds the contact again as blocked. Any entry with the same number is removed first, the
     * nickname becomes the number as text, and the groups are reduced to the blocked group alone.
     * Example: uin 1234 gives nickname "1234". Always returns 0.
     */
    public final int blockContact(Contact contact) {
        Contact existing;
        if ((existing = this.findById(contact.uin)) != null) {
            this.contacts.removeElement(existing);
        }

        contact.nickname = String.valueOf(contact.uin);
        contact.userType = 4;
        if (contact.groups != null) {
            contact.groups.removeAllElements();
            contact.groups = null;
        }

        contact.addGroup(StartupThread.blocked);
        // Appended at the end; clearing sorted below makes the next getSortedContacts put it in
        // order.
        this.contacts.addElement(contact);
        Client.addGroups(StartupThread.blocked);
        this.chats.attachEntry(contact.uin);
        this.sorted = false;
        this.modified = true;
        return 0;
    }

    /**
     * Returns 3 when no entry matches the number. Otherwise it replaces the stored entry with the
     * given object, sets user type 3, drops all groups (the blocked group is not added back) and
     * returns 0.
     */
    public final int unblockContact(Contact contact) {
        Contact existing;
        if ((existing = this.findById(contact.uin)) == null) {
            return 3;
        } else {
            this.contacts.removeElement(existing);
            contact.userType = 3;
            if (contact.groups != null) {
                contact.groups.removeAllElements();
                contact.groups = null;
            }

            this.contacts.addElement(contact);
            this.chats.attachEntry(contact.uin);
            this.sorted = false;
            this.modified = true;
            return 0;
        }
    }

    /**
     * Replaces any entry with a matching number, attaches the chat entry and registers the
     * contact's groups; always returns 0.
     */
    public final int storeContact(Contact contact) {
        Contact existing;
        if ((existing = this.findById(contact.uin)) != null) {
            this.contacts.removeElement(existing);
        }

        this.contacts.addElement(contact);
        this.chats.attachEntry(contact.uin);
        Client.addAllGroups(contact.groups);
        this.sorted = false;
        this.modified = true;
        return 0;
    }

    /**
     * Returns 0 when the contact was new and was added, and 2 when an existing entry was updated.
     * An existing entry stays the same object: it takes the new nickname and gains the new groups.
     * Neither branch changes modified or sorted.
     */
    public final int mergeContact(Contact contact) {
        Object found = null;
        Contact existing;
        if ((existing = this.findById(contact.uin)) == null) {
            this.contacts.addElement(contact);
            // A new contact with user type 4 receives the blocked group before its groups are
            // registered.
            if (contact.userType == 4) {
                contact.addGroup(StartupThread.blocked);
            }

            Client.addAllGroups(contact.groups);
            return 0;
        } else {
            existing.nickname = contact.nickname;
            if (contact.groups != null) {
                for (int idx = 0; idx < contact.groups.size(); ++idx) {
                    existing.addGroup((String) contact.groups.elementAt(idx));
                }

                Client.addAllGroups(contact.groups);
                return 2;
            } else {
                return 2;
            }
        }
    }

    /**
     * Keeps only contacts that have messages, have a uin below -1 or carry flag 256, and always
     * returns 0. Example: uin 1234 with no messages and no flag 256 is dropped, while uin -5
     * stays. setContacts passes false because it replaces the list anyway.
     */
    public final int compact(boolean markChanged) {
        Vector kept = new Vector(this.contacts.size());

        for (int idx = 0; idx < this.contacts.size(); ++idx) {
            Contact contact;
            if ((contact = (Contact) this.contacts.elementAt(idx)).messages != null || contact.uin < -1 || contact.hasFlag(256)) {
                kept.addElement(contact);
            }
        }

        kept.trimToSize();
        // Empties the old Vector, so any reference obtained earlier from getSortedContacts becomes
        // empty.
        this.contacts.removeAllElements();
        this.contacts = kept;
        if (markChanged) {
            this.modified = true;
        }

        return 0;
    }

    /**
     * Returns 1 when nothing matches. Otherwise it removes the entry, detaches the chat entry and
     * returns 0; the order flag stays as it is, because removing an element keeps the rest in
     * order.
     */
    public final int removeContact(Contact contact) {
        Contact existing;
        if ((existing = this.findById(contact.uin)) != null) {
            this.contacts.removeElement(existing);
            // Detaches under the given contact's uin, which differs from the stored entry's uin
            // when the match was made on altNumber.
            this.chats.detachEntry(contact.uin);
            this.modified = true;
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Drops contacts whose uin is below -1 and which carry flag 4, clearing their avatar first;
     * all others keep their order. modified is not set.
     */
    public final void clearPending() {
        Vector kept = new Vector(this.contacts.size());

        for (int idx = 0; idx < this.contacts.size(); ++idx) {
            Contact contact;
            if ((contact = (Contact) this.contacts.elementAt(idx)).uin < -1 && contact.hasFlag(4)) {
                contact.avatar = null;
            } else {
                kept.addElement(contact);
            }
        }

        this.contacts.removeAllElements();
        this.contacts = kept;
        this.contacts.trimToSize();
    }

    /**
     * Copies presence fields onto the stored entry with a matching number and moves it to its
     * ordered position; nothing happens when no entry matches.
     */
    public final void updateFields(Contact contact) {
        int uin = contact.uin;
        Contact existing;
        if ((existing = this.findById(uin)) != null) {
            existing.status = contact.status;
            existing.description = contact.description;
            // Flags accumulate, and bits already set stay set. Example: 0x100 | 0x004 gives 0x104.
            existing.flags |= contact.flags;
            existing.sortOrder = contact.sortOrder;
            this.reinsertSorted(existing);
        }

    }

    /**
     * findById matches uin or altNumber, and the check excludes a match on altNumber, so target is
     * the entry whose uin equals the incoming altNumber. Example: incoming uin 500 with altNumber
     * 42, and a stored entry with uin 42. That entry becomes uin 500 with altNumber 42, and true
     * is returned. Otherwise nothing changes and false is returned.
     */
    public final boolean renumberContact(Contact contact) {
        int reserved = contact.altNumber;
        Contact target;
        if ((target = this.findById(reserved)) != null && target.uin != contact.uin && target.altNumber != contact.altNumber) {
            int uin = contact.uin;
            Contact duplicate;
            // An entry that already holds the new number is removed first, so two entries don't
            // share it; removeContact also detaches its chat entry and sets modified.
            if ((duplicate = this.findById(uin)) != null && target != duplicate) {
                this.removeContact(duplicate);
            }

            target.uin = contact.uin;
            target.altNumber = contact.altNumber;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Puts each contact with a positive uin back to status 1 with no description; entries with uin
     * 0 or below keep theirs. Exceptions end the loop silently, and the order is then marked
     * stale.
     */
    public final void resetStatus() {
        try {
            for (int idx = 0; idx < this.contacts.size(); ++idx) {
                Contact contact;
                if ((contact = (Contact) this.contacts.elementAt(idx)).uin > 0) {
                    contact.status = 1;
                    contact.description = null;
                }
            }
        } catch (Exception e) {
            ;
        }

        this.sorted = false;
    }

    /**
     * Linear scan that returns the first contact whose uin or altNumber equals the argument.
     * Example: 42 finds a contact with uin 7 and altNumber 42. Returns null when nothing matches
     * or when the scan throws.
     */
    public final Contact findById(int uin) {
        Object found = null;

        try {
            Enumeration elements = this.contacts.elements();

            Contact contact;
            do {
                if (!elements.hasMoreElements()) {
                    return null;
                }
            } while ((contact = (Contact) elements.nextElement()).uin != uin && contact.altNumber != uin);

            return contact;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first contact whose nickname is exactly equal by String.compareTo, which is
     * case-sensitive. Returns null when none matches, and also when an exception is thrown during
     * the scan.
     */
    private Contact findByName(String name) {
        Object found = null;

        try {
            Enumeration elements = this.contacts.elements();

            Contact contact;
            do {
                if (!elements.hasMoreElements()) {
                    return null;
                }
            } while ((contact = (Contact) elements.nextElement()).nickname.compareTo(name) != 0);

            return contact;
        } catch (Exception e) {
            return null;
        }
    }

    public final void invalidateSort() {
        this.sorted = false;
    }

    /**
     * Removes the contact, then counts the leading entries for which compare(contact, entry) is at
     * most 0 and inserts it at that count. Example: results 0, -1, 1 give position 2. This keeps
     * the list ordered only when it was already in order, and the sorted flag is left unchanged.
     */
    public final void reinsertSorted(Contact contact) {
        int position = 0;
        this.contacts.removeElement(contact);

        try {
            for (int idx = 0; idx < this.contacts.size() && Contact.compare(contact, (Contact) this.contacts.elementAt(idx)) <= 0; ++idx) {
                ++position;
            }

            this.contacts.insertElementAt(contact, position);
        } catch (Exception e) {
            ;
        }

    }

    public final Entry getProfile() {
        return this.profile;
    }

    /**
     * mode 0 means a run started before any starter sets a mode ends with result 1.
     */
    public ContactList(Client client) {
        this.client = client;
        this.mode = 0;
        this.contacts = new Vector();
    }

    /**
     * If the configuration cannot be loaded (missing, a version other than "3.2", or unreadable),
     * its store is deleted. Always returns 0.
     */
    public final int initialize(ChatManager chatManager) {
        this.chats = chatManager;
        this.configStore = new RmsStore("configuration");
        if (this.loadConfig() == 1) {
            this.configStore.delete();
        }

        return 0;
    }

    /**
     * Writes, as one string each, the uin of every contact that carries both flag 256 and flag
     * 512. Returns quietly if open returns 1, and any exception is swallowed.
     */
    private void saveEmbeddedContacts() {
        try {
            RmsStore store = new RmsStore("embeddedContacts");
            if (store.open(5, false) == 1) {
                return;
            }

            Object entry = null;
            Enumeration elements = this.contacts.elements();

            while (elements.hasMoreElements()) {
                Contact contact;
                if ((contact = (Contact) elements.nextElement()) != null && contact.hasFlag(256) && contact.hasFlag(512)) {
                    store.writeString(String.valueOf(contact.uin));
                }
            }

            store.close();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Sets flag 512 on each stored number found in the current list, so the contacts must be
     * loaded first; numbers not in the list and values that don't parse as positive are skipped.
     */
    public final void loadEmbeddedContacts() {
        try {
            RmsStore store = new RmsStore("embeddedContacts");
            if (store.open(4, false) == 1) {
                return;
            }

            Object line = null;
            Object entry = null;

            while (!store.endReached) {
                String text;
                int uin;
                if ((uin = TextUtil.parseInt(text = store.readNext())) > 0) {
                    Contact contact;
                    if ((contact = this.findById(uin)) != null) {
                        contact.setFlag(512);
                    }
                }
            }

            store.close();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Always returns 0.
     */
    public final int markModified() {
        this.modified = true;
        return 0;
    }

    /**
     * Does nothing unless there are unsaved changes and no save is running. It always returns 0,
     * so the outcome of a background save shows only in result. modified is cleared before
     * writing, so edits made during the write mark the list as modified again.
     */
    public final int save(boolean background) {
        if (this.modified && !this.syncing) {
            this.modified = false;
            if (background) {
                this.mode = syncMode;
                this.result = 1;
                (new Thread(this)).start();
            } else {
                // The inline path sends UI event 39 first, then writes on the calling thread.
                this.client.notifyUi(39, StartupThread.saveContacts);
                this.saveProfileContacts();
            }

            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Writes the active profile's contacts, one serialized string each, into "contacts" plus the
     * profile name, then writes the embedded list. Returns 1 when there is no profile, the open
     * fails or an exception is thrown; otherwise it returns 0.
     */
    private int saveProfileContacts() {
        if (this.profile == null) {
            return 1;
        } else {
            // Iterating a snapshot lets edits on other threads change the live list during the
            // write.
            Vector snapshot = this.copyContacts();
            RmsStore store = new RmsStore("contacts" + this.profile.name);
            int status = 0;

            try {
                // Set before opening the store; both exits below reset it.
                this.syncing = true;
                this.client.notifyUi(9, StartupThread.saveContacts);
                if (store.open(5, false) != 0) {
                    this.client.notifyUi(10, null);
                    this.syncing = false;
                    return 1;
                }

                Object entry = null;
                int saved = 0;
                int total = snapshot.size();
                Enumeration elements = snapshot.elements();

                while (elements.hasMoreElements()) {
                    Contact contact;
                    // Skips contacts with flag 1 when the client doesn't keep unknown contacts,
                    // and any contact with flag 448. Since && binds before ||, flag 448 causes a
                    // skip regardless of keepUnknown.
                    if ((contact = (Contact) elements.nextElement()).hasFlag(1) && !this.client.keepUnknown || contact.hasFlag(448)) {
                        continue;
                    }

                    String line;
                    if ((line = contact.serialize()) != null) {
                        store.writeString(line);
                    }

                    // Counted even when serialize returned null. total includes skipped contacts,
                    // so with 4 contacts and 1 skipped the last report is 75.
                    ++saved;
                    Thread.sleep(1L);
                    this.client.notifyUi(11, new Integer(saved * 100 / total));
                }

                snapshot.removeAllElements();
            } catch (Exception e) {
                // Even after a failure, the store is still closed, the embedded list is written
                // and the closing UI events are sent below.
                status = 1;
            }

            store.close();
            this.saveEmbeddedContacts();
            this.client.notifyUi(10, null);
            this.client.notifyUi(38, null);
            this.syncing = false;
            return status;
        }
    }

    /**
     * Builds one Contact from each record of the profile's store and swaps the list in through
     * setContacts. Returns 1 when there is no profile, the open fails or an exception is thrown.
     */
    private int loadProfileContacts() {
        if (this.profile == null) {
            return 1;
        } else {
            RmsStore store = new RmsStore("contacts" + this.profile.name);

            try {
                Vector loaded = new Vector();
                if (store.open(4, false) != 0) {
                    return 1;
                } else {
                    // Client logging stays off during the import and is turned back on in both the
                    // success and the error path.
                    Client.logging = false;
                    this.client.notifyUi(9, StartupThread.importOnGoing);
                    int[] progress = new int[1];
                    int done = 0;
                    int total = store.count();

                    while (!store.endReached) {
                        String line = store.readNext();
                        loaded.addElement(new Contact(line));
                        // Example: at record 30 of 120 the value is 25. It is reported only every
                        // 15 records (0, 15, 30, and so on).
                        progress[0] = done * 100 / total;
                        if (done % 15 == 0) {
                            Thread.sleep(1L);
                            this.client.notifyUi(12, progress);
                        }

                        ++done;
                    }

                    store.close();
                    this.setContacts(loaded);
                    this.sorted = false;
                    this.client.notifyUi(10, null);
                    store = null;
                    Client.logging = true;
                    return 0;
                }
            } catch (Exception e) {
                store.close();
                this.client.notifyUi(10, null);
                Client.logging = true;
                return 1;
            }
        }
    }

    /**
     * Returns 0 as soon as the thread starts; result stays 1 until run finishes and stores the
     * outcome.
     */
    public final int exportToFile(String fileName) {
        this.mode = exportMode;
        this.result = 1;
        this.storeName = fileName;
        (new Thread(this)).start();
        return 0;
    }

    /**
     * Returns 0 as soon as the thread starts; run later stores the outcome of reading the file in
     * result.
     */
    public final int importFromFile(String fileName) {
        this.mode = loadMode;
        this.result = 1;
        this.storeName = fileName;
        (new Thread(this)).start();
        return 0;
    }

    /**
     * Reads one contact per line and keeps those with a positive uin or with flag 8. Example: a
     * line that parses to uin 0 without flag 8 is skipped. Returns 1 on open failure or on an
     * exception.
     */
    private int readContactFile() {
        Object entry = null;
        Vector loaded = new Vector();
        FileStore file = new FileStore(this.storeName);

        try {
            if (file.open(4, false) == 1) {
                return 1;
            }

            while (!file.eof) {
                String line = file.readLine();
                Contact contact;
                if ((contact = new Contact(line)).uin <= 0 && !contact.hasFlag(8)) {
                    continue;
                }

                loaded.addElement(contact);
            }

            file.close();
            // a file with no contacts in it leaves the list as it was
            if (loaded.size() == 0) {
                return 1;
            }
            this.setContacts(loaded);
            // Marked as modified so the next save writes the imported list into the profile's
            // store.
            this.modified = true;
            return 0;
        } catch (Exception e) {
            file.close();
            return 1;
        }
    }

    /**
     * Writes the whole serialized list to storeName in a single call; returns 1 when open returns
     * 1 or an exception is thrown, otherwise 0.
     */
    private int writeContactFile() {
        try {
            this.exportFile = new FileStore(this.storeName);
            if (this.exportFile.open(5, false) == 1) {
                return 1;
            } else {
                this.exportFile.write(serializeContacts());
                this.exportFile.close();
                return 0;
            }
        } catch (Exception e) {
            this.exportFile.close();
            return 1;
        }
    }

    // the list in the GG 7.0 export format: CP1250, CRLF lines
    final byte[] serializeContacts() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Iterates a copy, so edits made during an export don't disturb the loop.
        Enumeration elements = this.copyContacts().elements();

        while (elements.hasMoreElements()) {
            String text;
            // Contacts whose serialize returns null are left out of the output.
            if ((text = ((Contact) elements.nextElement()).serialize()) != null) {
                byte[] encoded = TextUtil.encodeCp1250(text.toCharArray(), false);
                out.write(encoded, 0, encoded.length);
                out.write(13);
                out.write(10);
            }
        }
        return out.toByteArray();
    }

    /**
     * compact first empties the old Vector, which is then dropped in favour of the loaded one.
     * Each new contact gets a chat entry. A null element ends the loop early, and reloadContacts
     * is then not called.
     */
    private void setContacts(Vector loaded) {
        Object entry = null;
        this.compact(false);
        this.contacts = loaded;
        Enumeration elements = this.contacts.elements();

        while (elements.hasMoreElements()) {
            Contact contact;
            if ((contact = (Contact) elements.nextElement()) == null) {
                return;
            }

            this.chats.attachEntry(contact.uin);
        }

        this.client.reloadContacts();
    }

    public final void run() {
        // The counter is decremented after the try, so a task that throws an Exception still
        // decrements it.
        ++activeThreads;

        try {
            if (this.mode == loadMode) {
                this.result = this.readContactFile();
                this.sorted = false;
                // The client refreshes even when the import failed and the list is unchanged.
                this.client.refreshContactList();
            } else if (this.mode == exportMode) {
                this.result = this.writeContactFile();
            } else if (this.mode == syncMode) {
                this.result = this.saveProfileContacts();
            } else {
                this.result = 1;
            }
        } catch (Exception e) {
            ;
        }

        --activeThreads;
    }

    /**
     * Writes 14 records in a fixed order that loadConfig reads back by position 1 to 14, starting
     * with the version string. A change on either side must be mirrored on the other. Returns 1 on
     * open failure or an exception.
     */
    protected final int saveConfig() {
        try {
            if (this.configStore.open(5, false) != 0) {
                return 1;
            } else {
                this.configStore.writeString("3.2");
                this.configStore.writeString(String.valueOf(this.client.soundEnabled));
                this.configStore.writeString(String.valueOf(this.client.pauseOnReceive));
                this.configStore.writeString(String.valueOf(Client.showDescriptions));
                this.configStore.writeString(String.valueOf(Client.timeZoneOffset));
                this.configStore.writeString(String.valueOf(this.client.keepUnknown));
                this.configStore.writeString(String.valueOf(Client.avatarsEnabled));
                // A null login is stored as an empty string, so a string is always written at
                // position 8.
                if (this.client.serviceLogin == null) {
                    this.client.serviceLogin = "";
                }

                this.configStore.writeString(this.client.serviceLogin);
                this.configStore.writeBytes(this.client.servicePassword);
                this.configStore.writeString(String.valueOf(this.client.echoEnabled));
                // With no active profile, position 11 gets -1 and position 12 gets null.
                int accountIndex = -1;
                String profileName = null;
                if (this.profile != null) {
                    accountIndex = this.profile.id;
                    profileName = this.profile.name;
                }

                this.configStore.writeString(String.valueOf(accountIndex));
                this.configStore.writeString(profileName);
                this.configStore.writeString(StartupThread.midletVersion);
                this.configStore.writeString(String.valueOf(StartupThread.selectedOperator));
                this.configStore.close();
                return 0;
            }
        } catch (Exception e) {
            this.configStore.close();
            return 1;
        }
    }

    /**
     * Returns 1 when the open fails, the version differs from "3.2", or any read or number parse
     * throws. Fields assigned before the failure keep their new values.
     */
    private int loadConfig() {
        try {
            Object version = null;
            if (this.configStore.open(4, false) != 0) {
                return 1;
            } else {
                this.client.configVersion = this.configStore.readString(1);
                if (!this.client.configVersion.equals("3.2")) {
                    this.configStore.close();
                    return 1;
                } else {
                    this.client.soundEnabled = this.configStore.readFlag(2);
                    this.client.pauseOnReceive = this.configStore.readFlag(3);
                    Client.showDescriptions = this.configStore.readFlag(4);
                    Client.timeZoneOffset = Integer.parseInt(this.configStore.readString(5));
                    this.client.keepUnknown = this.configStore.readFlag(6);
                    Client.avatarsEnabled = this.configStore.readFlag(7);
                    this.client.serviceLogin = this.configStore.readString(8);
                    if (this.client.serviceLogin == null) {
                        this.client.serviceLogin = "";
                    }

                    byte[] key;
                    if ((key = this.configStore.readBytes(9)) == null) {
                        // Missing password bytes become a single zero byte rather than null.
                        key = new byte[]{0};
                    }

                    this.client.servicePassword = key;
                    this.client.echoEnabled = this.configStore.readFlag(10);
                    String accountText = this.configStore.readString(11);
                    this.client.lastAccountId = Integer.parseInt(accountText);
                    this.client.lastAccountName = this.configStore.readString(12);
                    this.client.savedVersion = this.configStore.readString(13);
                    String operatorText = this.configStore.readString(14);

                    // An unparsable operator number keeps the current selection instead of failing
                    // the whole load.
                    try {
                        StartupThread.selectedOperator = Integer.parseInt(operatorText);
                    } catch (Exception e) {
                        ;
                    }

                    this.configStore.close();
                    return 0;
                }
            }
        } catch (Exception e) {
            this.configStore.close();
            return 1;
        }
    }

    /**
     * Turns record store names that start with "prof-" into profile names, for example "prof-home"
     * into "home". Returns null when the platform returns no names.
     */
    public static Vector listProfiles() {
        String[] storeNames;
        if ((storeNames = RecordStore.listRecordStores()) == null) {
            return null;
        } else {
            Vector profiles = new Vector(5);

            for (int idx = 0; idx < storeNames.length; ++idx) {
                if (storeNames[idx].startsWith("prof-")) {
                    profiles.addElement(storeNames[idx].substring("prof-".length()));
                }
            }

            return profiles;
        }
    }

    /**
     * Writes the profile to positions 1 to 19 in a fixed order, followed by each entry of
     * lastDescriptions from position 20 on; loadProfile reads the same positions. Returns 1 for a
     * null profile, a failed open or an exception.
     */
    protected static int saveProfile(Entry config) {
        if (config == null) {
            return 1;
        } else {
            RmsStore store = new RmsStore("prof-" + config.name);

            try {
                if (store.open(5, false) != 0) {
                    return 1;
                } else {
                    store.writeString(String.valueOf(config.id));
                    store.writeString(config.name);
                    store.writeBytes(config.getEncodedPassword());
                    // The status is normalised with its description and also written back into the
                    // config object.
                    config.status = Client.mapStatusCode(config.status, config.description);
                    store.writeString(String.valueOf(config.status));
                    store.writeString(config.description);
                    store.writeString(String.valueOf(config.archiveEnabled));
                    store.writeString(String.valueOf(config.privateStatus));
                    store.writeString(String.valueOf(config.profilePending));
                    store.writeString(String.valueOf(config.acceptStrangers));
                    store.writeString(String.valueOf(config.size));
                    store.writeString(String.valueOf(config.savePassword));
                    store.writeString(String.valueOf(config.autoConnect));
                    store.writeString(config.firstName);
                    store.writeString(config.lastName);
                    store.writeString(config.nickname);
                    store.writeString(config.birthYear);
                    store.writeString(config.city);
                    store.writeByte(config.gender);
                    store.writeString(String.valueOf(config.kind));

                    for (int idx = 0; idx < config.lastDescriptions.length; ++idx) {
                        store.writeString(config.lastDescriptions[idx]);
                    }

                    store.close();
                    return 0;
                }
            } catch (Exception e) {
                store.close();
                return 1;
            }
        }
    }

    /**
     * Reads the positions written by saveProfile. The name at position 2 is not read; the
     * parameter is used instead. Returns null on open failure or an exception.
     */
    protected final Entry loadProfile(String name) {
        RmsStore store = new RmsStore("prof-" + name);

        try {
            Entry config = new Entry(listProfiles());
            Object entry = null;
            if (store.open(4, false) != 0) {
                return null;
            } else {
                config.id = Integer.parseInt(store.readString(1));
                config.name = name;
                byte[] key;
                if ((key = store.readBytes(3)) == null) {
                    key = new byte[]{0};
                }

                config.setEncodedPassword(key);
                config.status = Integer.parseInt(store.readString(4));
                config.description = store.readString(5);
                // Normalised again after reading, as saveProfile does before writing.
                config.status = Client.mapStatusCode(config.status, config.description);
                config.archiveEnabled = store.readFlag(6);
                config.privateStatus = store.readFlag(7);
                config.profilePending = store.readFlag(8);
                config.acceptStrangers = store.readFlag(9);
                config.size = TextUtil.parseInt(store.readString(10));
                config.savePassword = store.readFlag(11);
                config.autoConnect = store.readFlag(12);
                config.firstName = store.readString(13);
                config.lastName = store.readString(14);
                config.nickname = store.readString(15);
                config.birthYear = store.readString(16);
                config.city = store.readString(17);
                config.gender = store.readFirstByte(18);
                config.kind = TextUtil.parseInt(store.readString(19));

                // Position idx + 20 matches the order saveProfile uses, so both loops depend on
                // the same array length.
                for (int idx = 0; idx < config.lastDescriptions.length; ++idx) {
                    config.lastDescriptions[idx] = store.readString(idx + 20);
                }

                store.close();
                return config;
            }
        } catch (Exception e) {
            store.close();
            return null;
        }
    }

    /**
     * Deletes both the settings store and the contact store of the named profile.
     */
    public final void deleteProfile(String name) {
        RmsStore profileStore;
        (profileStore = new RmsStore("prof-" + name)).delete();
        RmsStore contactsStore;
        (contactsStore = new RmsStore("contacts" + name)).delete();
    }

    /**
     * Switches the profile and loads its contacts. The result is discarded, so a failed load
     * leaves the current list as it was.
     */
    public final void setProfile(Entry profile) {
        this.profile = profile;
        this.loadProfileContacts();
    }
}
