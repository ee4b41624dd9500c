/*
 * Checks that a profile Entry survives ContactList.saveProfile and loadProfile field by field,
 * including non-ASCII text. It also checks that a new Entry takes a name not in the given list,
 * and that Client.encode output decodes only with the same number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// Profiles (Entry) as ContactList stores them in the record stores prof-<name>.
public class ProfileTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.defaultName = "Profile";
    }

    @Test
    public void aProfileIsSavedAndLoadedBackWithAllItsFields() {
        Entry saved = new Entry(null);
        // nanoTime makes the store name unique across runs and tests.
        saved.name = "saved" + System.nanoTime();
        saved.id = 100001;
        saved.setPassword("p\u0105ssword");
        saved.description = "at work";
        saved.status = 4;
        saved.archiveEnabled = false;
        saved.privateStatus = true;
        saved.profilePending = false;
        saved.acceptStrangers = false;
        saved.savePassword = false;
        saved.autoConnect = false;
        saved.firstName = "Ala";
        saved.lastName = "Nowak";
        saved.nickname = "ala";
        saved.birthYear = "1990";
        saved.city = "Krak\u00f3w";
        saved.gender = 1;
        saved.lastDescriptions[0] = "earlier";
        // 0 is the success result of saveProfile that the test requires.
        assertEquals(0, ContactList.saveProfile(saved));
        assertTrue(ContactList.listProfiles().contains(saved.name));

        Entry loaded = new ContactList(new Client()).loadProfile(saved.name);
        assertNotNull(loaded);
        assertEquals(100001, loaded.id);
        assertEquals("p\u0105ssword", loaded.getPassword());
        assertEquals("at work", loaded.description);
        assertEquals(4, loaded.status);
        // The first string is only the failure message; the six flags are compared as one
        // space-joined string.
        assertEquals("visible enabled selectable expanded checked active", "false true false false false false",
                loaded.archiveEnabled + " " + loaded.privateStatus + " " + loaded.profilePending + " " + loaded.acceptStrangers + " " + loaded.savePassword + " " + loaded.autoConnect);
        assertEquals("Ala Nowak ala 1990 Krak\u00f3w 1", loaded.firstName + " " + loaded.lastName + " " + loaded.nickname + " " + loaded.birthYear + " " + loaded.city + " " + loaded.gender);
        assertEquals("earlier", loaded.lastDescriptions[0]);
    }

    @Test
    public void aNewProfileGetsANameNoOtherHas() {
        Vector names = new Vector();
        names.addElement("Profile1");
        names.addElement("Profile");
        // With Profile and Profile1 taken, the next free name is Profile2. With none taken it is
        // the plain default set in host().
        assertEquals("Profile2", new Entry(names).name);
        assertEquals("Profile", new Entry(new Vector()).name);
    }

    @Test
    public void thePasswordIsScrambledWithTheNumber() {
        byte[] scrambled = Client.encode("tajne has\u0142o", 100001);
        assertEquals("tajne has\u0142o", Client.decode(scrambled, 100001));
        // Decoding with another number must not give the text back.
        assertTrue(!"tajne has\u0142o".equals(Client.decode(scrambled, 100002)));
    }
}
