/*
 * Builds public directory reply packets and checks what ProtocolPacket.parseResponse returns for
 * each subtype. It also checks the records that flushContacts hands over and the next-page start.
 * A last test checks that buildSearchPacket encodes a tab-separated query in windows-1250 with the
 * start offset appended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Public directory replies (PUBDIR50_REPLY) as ProtocolPacket reads them.
public class DirectoryTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * The body is one subtype byte and four zero bytes, followed by name and value strings in
     * windows-1250, each ending in a NUL. ProtocolTest.packet wraps it as packet type 0x0e.
     */
    static byte[] reply(int subtype, String... pairs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(subtype);
        out.write(new byte[4]);
        for (String p : pairs) {
            out.write(p.getBytes("windows-1250"));
            out.write(0);
        }
        return ProtocolTest.packet(0x0e, out.toByteArray());
    }

    @Test
    public void searchResultsWithTwoRecordsAndTheNextPage() throws Exception {
        ProtocolPacket p = new ProtocolPacket();
        // Subtype 5 returns 1. Each FmNumber starts a new record, so two numbers give two records.
        assertEquals(1, p.parseResponse(reply(5, "FmNumber", "100002", "FmStatus", "2", "firstname", "Ala", "nickname", "ala",
                "birthyear", "1990", "city", "Krak\u00f3w", "FmNumber", "100003", "FmStatus", "1", "firstname", "\u0141ukasz",
                "nickname", "luk", "birthyear", "1985", "city", "Gda\u0144sk", "nextstart", "100010")));
        Vector found = p.flushContacts();
        assertEquals(2, found.size());
        Record first = (Record) found.elementAt(0), second = (Record) found.elementAt(1);
        assertEquals(100002, first.id);
        assertEquals(2, first.status);
        assertEquals("Ala", first.firstName);
        assertEquals("ala", first.nickname);
        assertEquals("Krak\u00f3w", first.city);
        // For search results the birth year is turned into an age: the current year minus 1990.
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1990), first.birthYear);
        assertEquals(100003, second.id);
        assertEquals("\u0141ukasz", second.firstName);
        assertEquals("Gda\u0144sk", second.city);
        // The nextstart value 100010 is kept, so the next page can be asked for from there.
        assertEquals(100010, p.getNextStart());

        // The second page yields only its own record, so the first flushContacts left no records
        // behind.
        p.parseResponse(reply(5, "FmNumber", "100011", "FmStatus", "1", "nickname", "ola"));
        found = p.flushContacts();
        assertEquals(1, found.size());
        assertEquals(100011, ((Record) found.elementAt(0)).id);
    }

    @Test
    public void aQueryGoesOutInCp1250() throws Exception {
        // The query's tabs become NULs. The packet length at offset 4 excludes the 8-byte header,
        // and the text from offset 13 ends with "fmstart" and "0".
        byte[] p = ProtocolPacket.buildSearchPacket(0, "city\t\u0141\u00f3d\u017a\t");
        assertEquals(p.length - 8, TextUtil.readInt(p, 4));
        assertEquals("city\0\u0141\u00f3d\u017a\0fmstart\0" + "0\0", new String(p, 13, p.length - 13, "windows-1250"));
    }

    @Test
    public void theOwnEntry() throws Exception {
        ProtocolPacket p = new ProtocolPacket();
        // Subtype 3 returns 2. Unlike search results, birthYear stays "1990" here rather than
        // becoming an age.
        assertEquals(2, p.parseResponse(reply(3, "firstname", "Ala", "lastname", "Nowak", "nickname", "ala", "gender", "1",
                "birthyear", "1990", "city", "\u0141\u00f3d\u017a")));
        Record own = (Record) p.flushContacts().elementAt(0);
        assertEquals("Ala Nowak ala 1990 \u0141\u00f3d\u017a 1", own.firstName + " " + own.lastName + " " + own.nickname + " " + own.birthYear + " " + own.city + " " + own.gender);
        // Subtype 1 with no fields returns 3.
        assertEquals(3, new ProtocolPacket().parseResponse(reply(1)));
    }
}
