/*
 * Checks that parsing a JSON array of tracked users creates contacts in the group named by
 * StartupThread.blipLabel. Each contact gets its description and a sort order from its current
 * status. An avatar is fetched only when the entry carries one. Synthesized uins are negative and
 * distinct, since the data holds no numbers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// Blip's tracked users become contacts in the Blip group.
public class BlipTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        // These static settings give the client the group names to use and the base URL that
        // avatar paths are appended to.
        StartupThread.allGroup = "All";
        StartupThread.blipLabel = "Blip";
        StartupThread.blipUrl = "http://mobile.gadu-gadu.pl/blip";
    }

    @Test
    public void trackedUsersWithAndWithoutAnAvatar() throws Exception {
        Client client = new Client();
        Client.groupNames = new Vector();
        client.attachStores();
        Entry profile = new Entry(null);
        // The nanoTime suffix gives each run a fresh profile, so contacts stored by earlier runs
        // do not appear.
        profile.name = "blip" + System.nanoTime();
        client.switchAccount(profile);
        Client.avatarsEnabled = true;
        // There is one PNG reply, because only "ala" has an avatar.
        Peer peer = new Peer(RegistrationTest.png(15, 15));
        client.parseContactList("[{\"tracked_user\":{\"login\":\"ala\",\"avatar\":{\"url_15\":\"\\/av\\/1.png\"},"
                + "\"current_status\":{\"body\":\"Zaj\\u0119ta\",\"created_at\":\"2009-05-01 12:00:00\"}}},"
                + "{\"tracked_user\":{\"login\":\"ola\",\"current_status\":{\"body\":\"hi\",\"created_at\":\"2009-05-01 12:00:01\"}}}]");
        // The escaped path "\/av\/1.png" is unescaped and appended to blipUrl.
        assertTrue(peer.request(0).startsWith("GET http://mobile.gadu-gadu.pl/blip/av/1.png "));
        Contact ala = client.getContactByName("ala"), ola = client.getContactByName("ola");
        assertEquals("Zaj\u0119ta", ala.description);
        assertTrue(ala.groups.contains("Blip"));
        // The created_at value 2009-05-01 12:00:00 is read as UTC seconds: 1241136000 for midnight
        // plus 43200 gives 1241179200.
        assertEquals(1241179200L, ala.sortOrder);
        assertEquals(15, ala.avatar.getWidth());
        assertEquals("hi", ola.description);
        assertNull(ola.avatar);
        assertTrue(ala.uin < 0 && ola.uin < 0 && ala.uin != ola.uin);
    }
}
