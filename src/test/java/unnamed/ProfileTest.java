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
        saved.title = "saved" + System.nanoTime();
        saved.id = 100001;
        saved.setTitle("p\u0105ssword");
        saved.description = "at work";
        saved.count = 4;
        saved.visible = false;
        saved.enabled = true;
        saved.selectable = false;
        saved.expanded = false;
        saved.checked = false;
        saved.active = false;
        saved.key = "Ala";
        saved.label = "Nowak";
        saved.hint = "ala";
        saved.path = "1990";
        saved.url = "Krak\u00f3w";
        saved.flags = 1;
        saved.options[0] = "earlier";
        assertEquals(0, ContactList.saveProfile(saved));
        assertTrue(ContactList.listProfiles().contains(saved.title));

        Entry loaded = new ContactList(new Client()).loadProfile(saved.title);
        assertNotNull(loaded);
        assertEquals(100001, loaded.id);
        assertEquals("p\u0105ssword", loaded.getTitle());
        assertEquals("at work", loaded.description);
        assertEquals(4, loaded.count);
        assertEquals("visible enabled selectable expanded checked active", "false true false false false false",
                loaded.visible + " " + loaded.enabled + " " + loaded.selectable + " " + loaded.expanded + " " + loaded.checked + " " + loaded.active);
        assertEquals("Ala Nowak ala 1990 Krak\u00f3w 1", loaded.key + " " + loaded.label + " " + loaded.hint + " " + loaded.path + " " + loaded.url + " " + loaded.flags);
        assertEquals("earlier", loaded.options[0]);
    }

    @Test
    public void aNewProfileGetsANameNoOtherHas() {
        Vector names = new Vector();
        names.addElement("Profile1");
        names.addElement("Profile");
        assertEquals("Profile2", new Entry(names).title);
        assertEquals("Profile", new Entry(new Vector()).title);
    }

    @Test
    public void thePasswordIsScrambledWithTheNumber() {
        byte[] scrambled = Client.encode("tajne has\u0142o", 100001);
        assertEquals("tajne has\u0142o", Client.decode(scrambled, 100001));
        assertTrue(!"tajne has\u0142o".equals(Client.decode(scrambled, 100002)));
    }
}
