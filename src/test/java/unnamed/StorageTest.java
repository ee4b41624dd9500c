/*
 * Wires a Client, ContactList and ChatManager as the program does. It then checks that chats kept
 * per contact are archived in HistoryStore and can be listed, loaded, deleted and cleared. Other
 * checks cover dates across month ends and a leap day, Client taking the zone's current offset,
 * and saveConfig settings coming back in a new Client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// What the program keeps in record stores: the message archive and the settings.
public class StorageTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.allGroup = "All";
    }

    static Message message(String text, int uin, boolean incoming, long time) {
        // Built as not incoming, then the direction and time are set for the test.
        Message m = new Message(text, uin, false);
        m.incoming = incoming;
        m.time = time;
        return m;
    }

    @Test
    public void chatsAreKeptPerContactAndArchived() {
        Client client = new Client();
        client.attachStores();
        client.addContact(new Contact(100002, "Ala", false));
        client.addContact(new Contact(100003, "Olek", false));
        ContactList list = new ContactList(client);
        ChatManager chats = new ChatManager(client);
        // Each side is given the other, initialize first, before any message is added.
        list.initialize(chats);
        chats.setContactList(list);
        // Empties the archive so the counts below start from zero, whatever earlier tests stored.
        HistoryStore.clearAll();
        chats.setArchiveEnabled(true);
        chats.addSent(100002, message("hi Ala", 100002, false, 1000));
        chats.addReceived(100003, message("hi from Olek", 100003, true, 2000));
        chats.addReceived(100002, message("hi yourself", 100002, true, 3000));
        assertEquals(2, chats.getOrCreateEntry(100002).messages.size());
        assertEquals("hi from Olek", ((Message) chats.getOrCreateEntry(100003).messages.elementAt(0)).text);
        assertTrue(chats.getOrCreateEntry(100003).unread);

        // One archive per contact: the two messages with 100002 share one, and 100003 has the
        // other.
        assertEquals(2, HistoryStore.getArchives().size());
        Vector ala = HistoryStore.getArchivesFor(100002);
        assertEquals(1, ala.size());
        Cell conversation = HistoryStore.loadMessagesById(((StatusRecord) ala.elementAt(0)).id);
        assertEquals(2, conversation.messages.size());
        Message first = (Message) conversation.messages.elementAt(0), second = (Message) conversation.messages.elementAt(1);
        assertEquals("hi Ala", first.text);
        assertTrue(!first.incoming);
        assertEquals("hi yourself", second.text);
        assertTrue(second.incoming);
        assertEquals(3000, second.time);

        HistoryStore.deleteArchive(((StatusRecord) ala.elementAt(0)).id);
        // Once the last archive of a contact, or all of them, are gone, these lookups give null,
        // not an empty Vector.
        assertNull(HistoryStore.getArchivesFor(100002));
        assertEquals(1, HistoryStore.getArchives().size());
        HistoryStore.clearAll();
        assertNull(HistoryStore.getArchives());

        // delete all, then archive again
        chats.addReceived(100003, message("after clearing", 100003, true, 4000));
        chats.addSent(100003, message("and again", 100003, false, 5000));
        Vector olek = HistoryStore.getArchivesFor(100003);
        assertEquals(1, olek.size());
        conversation = HistoryStore.loadMessagesById(((StatusRecord) olek.elementAt(0)).id);
        assertEquals(2, conversation.messages.size());
        assertEquals("after clearing", ((Message) conversation.messages.elementAt(0)).text);

        // a conversation whose contact came in with an imported list is closed too
        chats.addSent(100009, message("hi Ewa", 100009, false, 6000));
        list.mergeContact(new Contact(100009, "Ewa", false));
        // The chat with 100009 was opened before the contact was merged in; removing it leaves the
        // two chats with 100002 and 100003.
        assertTrue(chats.removeEntry(100009));
        assertEquals(2, chats.getChats().size());
    }

    @Test
    public void archiveDatesAtMonthEndsAndAfterALeapDay() {
        long day = 86400000L;
        // Day 0 is 1970.01.01, so 30 days on is January 31 and 31 days is February 1 at midnight.
        // 365 + 365 + 31 + 29 + 14 = 804 days passes 1970, 1971, January and the 29 days of
        // February 1972, landing on March 15.
        assertEquals("1970.01.31", TextUtil.formatDate(30 * day));
        assertEquals("1970.02.01 00:00:00", TextUtil.formatDateTime(31 * day));
        assertEquals("1972.03.15", TextUtil.formatDate((365 + 365 + 31 + 29 + 14) * day));
    }

    @Test
    public void theClockFollowsDaylightSavingTime() {
        java.util.TimeZone saved = java.util.TimeZone.getDefault();
        int offset = Client.timeZoneOffset;
        try {
            // one of the two is always on standard time
            for (String zone : new String[]{"Europe/Warsaw", "Australia/Sydney"}) {
                java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone));
                // Constructing a Client reads the default zone's offset at this moment into the
                // static timeZoneOffset, which is restored in finally along with the zone.
                new Client();
                assertEquals(zone, java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()), Client.timeZoneOffset);
            }
        } finally {
            java.util.TimeZone.setDefault(saved);
            Client.timeZoneOffset = offset;
        }
    }

    @Test
    public void settingsAreSavedAndLoadedBack() {
        Client client = new Client();
        ContactList list = new ContactList(client);
        list.initialize(new ChatManager(client));
        client.soundEnabled = false;
        client.pauseOnReceive = true;
        client.keepUnknown = false;
        client.serviceLogin = "blipper";
        client.echoEnabled = true;
        Client.showDescriptions = false;
        Client.timeZoneOffset = 7200000;
        assertEquals(0, list.saveConfig());

        // The statics are changed after saving, so the asserts below pass only if loading restores
        // them.
        Client.showDescriptions = true;
        Client.timeZoneOffset = 0;
        Client again = new Client();
        new ContactList(again).initialize(new ChatManager(again));
        assertEquals("false true false blipper true", again.soundEnabled + " " + again.pauseOnReceive + " " + again.keepUnknown + " "
                + again.serviceLogin + " " + again.echoEnabled);
        assertTrue(!Client.showDescriptions);
        assertEquals(7200000, Client.timeZoneOffset);
        // Saving also records the program version, read back as savedVersion.
        assertEquals(StartupThread.midletVersion, again.savedVersion);
    }
}
