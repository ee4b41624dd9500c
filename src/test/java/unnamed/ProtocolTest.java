/*
 * Builds Gadu-Gadu packets with ProtocolPacket and checks the type byte, fields at fixed offsets
 * and length fields through TextUtil. It also feeds hand-made server packets, written with packet,
 * putInt and statusEntry, to the parsers. LoginTest uses packet here to write its WELCOME and
 * answer packets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// The Gadu-Gadu packets the client builds and the server packets it parses.
public class ProtocolTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /**
     * Every packet is an 8-byte header, type at offset 0 and payload length at offset 4, followed
     * by the payload.
     */
    static byte[] packet(int type, byte[] payload) {
        byte[] p = new byte[8 + payload.length];
        TextUtil.writeInt(p, 0, type);
        TextUtil.writeInt(p, 4, payload.length);
        System.arraycopy(payload, 0, p, 8, payload.length);
        return p;
    }

    /**
     * Little-endian, low byte first. ByteArrayOutputStream.write keeps only the low 8 bits, so no
     * masking is needed: 100001 = 0x000186A1 is written A1 86 01 00.
     */
    static void putInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    /**
     * One entry: number, status, two zero ints, four zero bytes, flags, then the description's
     * UTF-8 length and bytes. A null description writes length 0, which the parser is expected to
     * give back as null.
     */
    static void statusEntry(ByteArrayOutputStream out, int uin, int status, int flags, String description) {
        putInt(out, uin);
        putInt(out, status);
        putInt(out, 0);
        putInt(out, 0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        putInt(out, flags);
        byte[] text = description == null ? new byte[0] : TextUtil.encodeUtf8(description);
        putInt(out, text.length);
        out.write(text, 0, text.length);
    }

    @Test
    public void loginPacketCarriesHashStatusAndDescription() {
        byte[] p = ProtocolPacket.buildLoginPacket(100001, 0x12345678, "pl", 4, "at work", true);
        assertEquals(0x31, p[0]);
        assertEquals(100001, TextUtil.readInt(p, 8));
        assertEquals('p', p[12]);
        assertEquals(0x12345678, TextUtil.readInt(p, 15));
        assertEquals(4 | 0x8000, TextUtil.readInt(p, 79));
        // The version string's length field sits 97 bytes into the payload; the description
        // follows the version text with its own length prefix.
        int versionAt = 8 + 97;
        int descriptionAt = versionAt + 4 + TextUtil.readInt(p, versionAt);
        assertEquals("at work", TextUtil.readString(p, descriptionAt));
        // The packet ends right after the 7 bytes of "at work", so the header length equals that
        // end minus the 8-byte header.
        assertEquals(descriptionAt + 4 + 7, 8 + TextUtil.readInt(p, 4));
        byte[] plain = ProtocolPacket.buildLoginPacket(100001, 1, "pl", 2, null, false);
        assertEquals(2, TextUtil.readInt(plain, 79));
        // Without a description the packet ends after the version string, and with false the
        // status has no 0x8000 bit.
        assertEquals(97 + 4 + TextUtil.readInt(plain, 8 + 97), TextUtil.readInt(plain, 4));
    }

    @Test
    public void statusPacketWithAndWithoutDescription() {
        byte[] p = ProtocolPacket.buildStatusPacket(4, "busy now", false);
        assertEquals(0x38, p[0]);
        assertEquals(4, TextUtil.readInt(p, 8));
        assertEquals("busy now", TextUtil.readString(p, 16));
        assertEquals("\u017c\u00f3\u0142\u0107", TextUtil.readString(ProtocolPacket.buildStatusPacket(4, "\u017c\u00f3\u0142\u0107", false), 16));
        byte[] friends = ProtocolPacket.buildStatusPacket(2, null, true);
        assertEquals(2 | 0x8000, TextUtil.readInt(friends, 8));
        assertEquals(0, TextUtil.readInt(friends, 16));
        // The payload is 12 bytes: the status at 8, an unchecked int at 12 and the zero
        // description length at 16.
        assertEquals(12, TextUtil.readInt(friends, 4));
    }

    @Test
    public void notifyReplyEntriesWithAndWithoutDescription() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        statusEntry(out, 100002, 2, 0, null);
        statusEntry(out, 100003, 5, 0x100000, "away");
        statusEntry(out, 100004, 1, 0, null);
        // 256 chars, one more than a byte can count, checks that a long description keeps its full
        // length.
        char[] long256 = new char[256];
        java.util.Arrays.fill(long256, 'x');
        statusEntry(out, 100005, 4, 0, new String(long256));
        Vector list = ProtocolPacket.parseStatusList(packet(0x37, out.toByteArray()));
        assertEquals(4, list.size());
        assertEquals(new String(long256), ((Contact) list.elementAt(3)).description);
        Contact first = (Contact) list.elementAt(0), second = (Contact) list.elementAt(1), third = (Contact) list.elementAt(2);
        assertEquals(100002, first.uin);
        assertEquals(2, first.status);
        assertNull(first.description);
        assertEquals(100003, second.uin);
        assertEquals(5, second.status);
        assertEquals("away", second.description);
        assertTrue(second.hasFlag(32));
        assertEquals(100004, third.uin);
        assertEquals(1, third.status);
    }

    @Test
    public void chatPacketAndReceivedMessageInCp1250() {
        String text = "za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144";
        byte[] p = ProtocolPacket.buildChatPacket(text.toCharArray(), 100002);
        assertEquals(0x0b, p[0]);
        assertEquals(100002, TextUtil.readInt(p, 8));
        // The text is CP1250 from offset 20, and the packet ends in a zero byte.
        assertEquals(0x28, TextUtil.readInt(p, 16));
        assertEquals(0, p[p.length - 1]);
        assertEquals(text, new String(TextUtil.decodeCp1250(p, 20, text.length())));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The incoming message payload is sender 100001, three ints the parser is not checked on,
        // then the CP1250 text.
        putInt(out, 100001);
        putInt(out, 7);
        putInt(out, 1000000);
        putInt(out, 0x08);
        byte[] encoded = TextUtil.encodeCp1250(text.toCharArray(), true);
        out.write(encoded, 0, encoded.length);
        Message m = ProtocolPacket.parseMessage(packet(0x0a, out.toByteArray()));
        assertEquals(100001, m.id);
        assertEquals(text, m.text);
    }
}
