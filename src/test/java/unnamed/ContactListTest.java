/*
 * Tests the contact list through Client and ContactList. It covers adding, looking up by uin,
 * second number and name, blocking, sort order, and merging lines of the semicolon-separated list
 * text. Exported text is parsed back with ProtocolPacket.parseExport, and the upload is split into
 * packets. Export to a file is read back by import, and an embedded service entry with a null
 * value is skipped. Before each test the client signs into a new profile whose name carries
 * nanoTime, so no test sees another's contacts. File export and import finish on other threads, so
 * those tests poll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// The contact list as the program keeps it: through Client, ContactList and the GG 7.0 text.
public class ContactListTest {
    /**
     * The client is rebuilt before every test by signIn.
     */
    Client client;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.blocked = "Blocked";
        StartupThread.allGroup = "All";
    }

    @Before
    public void signIn() {
        client = new Client();
        // groupNames is static, so it is reset to keep groups from earlier tests out.
        Client.groupNames = new Vector();
        client.attachStores();
        Entry profile = new Entry(ContactList.listProfiles());
        profile.name = "list" + System.nanoTime();
        client.switchAccount(profile);
    }

    ContactList newList() {
        ContactList list = new ContactList(client);
        // The list is given a ChatManager before anything is stored or merged in it.
        list.initialize(new ChatManager(client));
        return list;
    }

    static Contact contact(int uin, String name, int status) {
        Contact c = new Contact(uin, name, false);
        c.status = (byte) status;
        return c;
    }

    /**
     * Joins nicknames with single spaces and trims the trailing one, giving a string the ordering
     * can be checked against.
     */
    static String names(Vector contacts) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < contacts.size(); i++) {
            b.append(((Contact) contacts.elementAt(i)).nickname).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void addFindAndRemoveByNumberAndSecondNumber() {
        Contact ala = contact(100002, "Ala", 1);
        client.addContact(ala);
        // The second number is set after the contact was added and is still found below, so
        // lookups read altNumber when they search.
        ala.altNumber = 555;
        assertSame(ala, client.getContactById(100002));
        assertSame(ala, client.getContactById(555));
        assertSame(ala, client.getContactByName("Ala"));
        assertNull(client.getContactById(100003));
        client.removeContact(ala);
        assertNull(client.getContactById(100002));
    }

    @Test
    public void blockAndUnblock() {
        client.addContact(contact(100002, "Ala", 1));
        client.blockContact(100002);
        Contact blocked = client.getContactById(100002);
        // Blocking sets userType 4 and adds the Blocked group. Unblocking sets userType 3 and
        // leaves groups null.
        assertEquals(4, blocked.userType);
        assertTrue(blocked.groups.contains("Blocked"));
        client.unblockContact(100002);
        Contact unblocked = client.getContactById(100002);
        assertEquals(3, unblocked.userType);
        assertNull(unblocked.groups);
    }

    @Test
    public void onlineContactsComeFirstThenByName() {
        client.addContact(contact(1, "zenon", 1));
        client.addContact(contact(2, "Basia", 2));
        client.addContact(contact(3, "adam", 1));
        client.addContact(contact(4, "\u0141ucja", 3));
        client.addContact(contact(5, "Cezary", 4));
        assertEquals("Basia Cezary \u0141ucja adam zenon", names(client.getContacts()));
    }

    @Test
    public void mergeKeepsTheContactAndAddsGroups() {
        ContactList list = newList();
        Contact ala = contact(100002, "Ala", 1);
        ala.addGroup("Work");
        list.storeContact(ala);
        // Fields are separated by semicolons: the nickname "Alicja" is fourth, the group "Friends"
        // sixth and the uin seventh. The result is 2 when the uin matched a stored contact and 0
        // for the new 100003. The new line starts with "i" and ends up in the Blocked group.
        assertEquals(2, list.mergeContact(new Contact(";;;Alicja;;Friends;100002;;0;;0;;0;")));
        assertEquals(0, list.mergeContact(new Contact("i;;;;;;100003")));
        Contact merged = list.findById(100002);
        // The stored object itself is updated: its nickname is replaced and the incoming group is
        // added to "Work".
        assertSame(ala, merged);
        assertEquals("Alicja", merged.nickname);
        assertTrue(merged.groups.contains("Work") && merged.groups.contains("Friends"));
        assertTrue(list.findById(100003).groups.contains("Blocked"));
    }

    @Test
    public void exportedListImportsBackWithGroupsAndBlocked() {
        ContactList list = newList();
        Contact ala = contact(100002, "Ala \u017b", 1);
        ala.addGroup("Friends");
        list.storeContact(ala);
        list.blockContact(contact(100005, "Spam", 1));
        byte[] text = list.serializeContacts();
        // The reply is laid out as an 8-byte header, the type byte 6 at offset 8, and the list
        // text from offset 9. This is the layout parseExport reads.
        byte[] reply = new byte[9 + text.length];
        reply[8] = 6;
        System.arraycopy(text, 0, reply, 9, text.length);
        Vector imported = ProtocolPacket.parseExport(reply);
        // Both the stored and the blocked contact are exported, and their order is kept.
        assertEquals(2, imported.size());
        Contact first = (Contact) imported.elementAt(0), second = (Contact) imported.elementAt(1);
        assertEquals(100002, first.uin);
        assertEquals("Ala \u017b", first.nickname);
        assertTrue(first.groups.contains("Friends"));
        assertEquals(100005, second.uin);
        assertEquals(4, second.userType);
    }

    @Test
    public void theListGoesToTheServerInChunks() {
        // 5000 bytes are split into 3 packets. Each packet has type 0x16 at byte 0 and, at offset
        // 4, its length minus the 8-byte header. Byte 8 is 0x00 in the first packet and 0x01 in
        // the ones that follow. Payloads start at 9 and add up to 5000.
        byte[] text = new byte[5000];
        java.util.Arrays.fill(text, (byte) 'x');
        Vector packets = ProtocolPacket.buildUserListPut(text);
        assertEquals(3, packets.size());
        int total = 0;
        for (int i = 0; i < packets.size(); i++) {
            byte[] p = (byte[]) packets.elementAt(i);
            assertEquals(0x16, p[0]);
            assertEquals(p.length - 8, TextUtil.readInt(p, 4));
            assertEquals(i == 0 ? 0x00 : 0x01, p[8]);
            total += p.length - 9;
        }
        assertEquals(5000, total);
        // Empty text still gives one packet.
        assertEquals(1, ProtocolPacket.buildUserListPut(new byte[0]).size());
    }

    /**
     * Polls every 100 ms, up to 50 times (about 5 s), because import runs on another thread. It
     * returns null if the contact never shows up.
     */
    static Contact waitFor(Client client, int uin) throws InterruptedException {
        for (int i = 0; i < 50 && client.getContactById(uin) == null; i++) {
            Thread.sleep(100);
        }
        return client.getContactById(uin);
    }

    /**
     * Returns 0 for a file that does not exist, so the polling caller can keep waiting before the
     * export creates it.
     */
    static long fileSize(String url) throws Exception {
        javax.microedition.io.file.FileConnection c = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(url);
        try {
            return c.exists() ? c.fileSize() : 0;
        } finally {
            c.close();
        }
    }

    @Test
    public void aContactFileImportsBackAndAnEmptyFileChangesNothing() throws Exception {
        client.addContact(contact(100002, "Ala", 1));
        client.addContact(contact(100003, "Olek", 1));
        String file = "file://localhost/c/contacts" + System.nanoTime() + ".txt";
        client.exportContactsToFile(file);
        // Export finishes on another thread, so this waits until the file holds at least 40 bytes
        // or 5 s pass.
        for (int i = 0; i < 50 && fileSize(file) < 40; i++) {
            Thread.sleep(100);
        }
        // Olek is removed so that the import is what brings him back.
        client.removeContact(client.getContactById(100003));
        client.importContactsFromFile(file);
        assertEquals("Olek", waitFor(client, 100003).nickname);

        // A client without contacts writes an empty file. Importing that file must leave both
        // existing contacts as they were. No contact appears that could be polled for, so fixed
        // sleeps are used.
        Client empty = new Client();
        empty.attachStores();
        String emptyFile = "file://localhost/c/empty" + System.nanoTime() + ".txt";
        empty.exportContactsToFile(emptyFile);
        Thread.sleep(1000);
        client.importContactsFromFile(emptyFile);
        Thread.sleep(1000);
        assertEquals("Ala", client.getContactById(100002).nickname);
        assertEquals("Olek", client.getContactById(100003).nickname);
    }

    @Test
    public void theLastLineOfAContactFileNeedsNoLineEnd() throws Exception {
        String file = "file://localhost/c/lines" + System.nanoTime() + ".txt";
        javax.microedition.io.file.FileConnection c = (javax.microedition.io.file.FileConnection) javax.microedition.io.Connector.open(file);
        c.create();
        java.io.OutputStream out = c.openOutputStream();
        // The first line ends in CRLF and the last has no line end. The text is encoded in
        // windows-1250, the charset the import reads.
        out.write(";;;Ala;;;100002;;0;;0;;0;\r\n;;;Olek;;;100003;;0;;0;;0;".getBytes("windows-1250"));
        out.close();
        c.close();
        client.importContactsFromFile(file);
        // Waiting for Olek, on the unterminated last line, shows that the final line was read too.
        assertEquals("Olek", waitFor(client, 100003).nickname);
        assertEquals("Ala", client.getContactById(100002).nickname);
    }

    @Test(timeout = 10000)
    public void anEmptyServiceEntryIsPassedOver() {
        // The embedded JSON is saved and put back in finally, so other tests see the original.
        String embedded = StartupThread.embeddedUrl;
        // "Old" has a null value and must be passed over, while "Info" with id 1000 becomes a
        // contact on switchAccount.
        StartupThread.embeddedUrl = "{\"Info\":{\"id\":\"1000\",\"group\":\"Services\"},\"Old\":null}";
        try {
            Entry profile = new Entry(null);
            profile.name = "services" + System.nanoTime();
            client.switchAccount(profile);
            assertEquals("Info", client.getContactById(1000).nickname);
        } finally {
            StartupThread.embeddedUrl = embedded;
        }
    }
}
