/*
 * Builds outgoing byte packets and parses incoming ones for a messaging connection. The packets
 * built here start with an 8-byte header: a type at offset 0 and, at offset 4, the length of the
 * body that follows. Most methods are static and keep no state. The instance methods share fields:
 * parseResponse fills contacts, currentContact and nextStart, which flushContacts and getNextStart
 * then read, and parseEvent fills the fields behind getEventText and getExecuteUrl.
 */
package unnamed;

import renralia.StartupThread;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

/*
 * Gadu-Gadu protocol packet building and parsing.
 */

public final class ProtocolPacket {
    private int nextStart = 0;

    /**
     * Replaced by each list reply or single-record reply in parseResponse.
     */
    private Vector contacts;
    /**
     * Record still being filled by the result-list branch; it joins contacts only at the next
     * FmNumber key or in flushContacts.
     */
    private Record currentContact = null;
    private static int sequence = 0;

    /**
     * Type 8 with a zero length field, so a ping carries no body.
     */
    private static final byte[] pingPacket =
            new byte[]{
                    8,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0
            };
    //[Events Layer]
    private String eventText;
    private String executeUrl;


    public static Vector parseContactList(byte[] buffer) {
        // The count is at offset 8 and entries start at 12, 12 bytes each: 4 skipped, then the
        // uin, then altNumber. The first entry reads uin at 16 and altNumber at 20, the next at 28
        // and 32; every contact gets status 3.
        int count = TextUtil.readInt(buffer, 8);
        Vector result = new Vector(count);

        Contact contact = null;

        for (int i = 0, pos = 8 + 4; i < count; i++) {
            pos += 4;
            contact = new Contact();
            contact.uin = TextUtil.readInt(buffer, pos);
            pos += 4;
            contact.altNumber = TextUtil.readInt(buffer, pos);
            pos += 4;
            contact.status = 3;
            result.addElement(contact);
        }

        return result;
    }


    public static byte[] buildUserList(Vector list) {
        // length of all contact packets (for variable-length array)
        int len = 0;

        if (list != null) {
            //计算ContactPackets的大小 (每UIN：4字节，状态：1字节)
            for (int i = 0; i < list.size(); i++) {
                Contact contact = (Contact) list.elementAt(i);
                if ((contact != null) && (contact.uin > 0)) len++;
            }
            // Only non-null contacts with uin > 0 count, at 5 bytes each (uin and userType), so
            // three of them give len 15 and a 23-byte packet.
            len *= 5;
        }

        byte[] packet = new byte[8 + len];

        // A null list, or one with no valid uin, gives an 8-byte packet of type 0x12 with a zero
        // length field.
        if (len == 0) {
            // 空列表
            packet[0] = 0x12;
        } else {
            // 添加ContactPackets
            packet[0] = 0x10;
            TextUtil.writeInt(packet, 8 - 4, len);

            // 列表不为空
            if (len > 0) {
                int index = 0;
                for (int i = 0; i < list.size(); i++) {
                    Contact contact = (Contact) list.elementAt(i);
                    if ((contact != null) && (contact.uin > 0)) {
                        // index counts only written contacts, so skipped ones leave no gap: the
                        // second valid contact takes offsets 13 to 17.
                        TextUtil.writeInt(packet, 8 + index * 5, contact.uin);

                        packet[8 + index * 5 + 4] = contact.userType;
                        index++;
                    }
                }
            }
        }

        return packet;
    }


    public static byte[] buildSearchPacket(int start, String query) {
        // The tabs become zero bytes after encoding, so start 0 appends "fmstart", NUL, "0", NUL
        // to the query bytes.
        String startPlusString = query + "fmstart" + '\t' + start + '\t';
        // The body is 5 bytes (subtype 0x03, three zeros, a random byte) plus the text; these
        // sizes assume encodeCp1250 gives one byte per char.
        byte[] packet = new byte[13 + startPlusString.length()];
        byte[] text = TextUtil.encodeCp1250(startPlusString.toCharArray(), false);

        for (int i = 0; i < startPlusString.length(); i++) {
            if (text[i] == '\t') {
                text[i] = 0;
            }
        }

        packet[0] = 0x14;
        TextUtil.writeInt(packet, 8 - 4, 5 + startPlusString.length()); // packet length without the header
        packet[8] = 0x03;                                                // packet type
        packet[9] = 0;                                                    // sequence number
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = (byte) new Random().nextInt();

        for (int i = 0; i < startPlusString.length(); i++) {
            packet[i + 13] = text[i];
        }

        return packet;
    }


    public static byte[] buildProfileReadPacket() {
        byte[] packet = new byte[13];

        packet[0] = 0x14;
        TextUtil.writeInt(packet, 8 - 4, 5);
        packet[8] = 0x02;
        packet[9] = (byte) new Random().nextInt();

        return packet;
    }


    /**
     * Same layout as buildSearchPacket, but with subtype 0x01, no random byte and no start field.
     */
    public static byte[] buildProfileWritePacket(String query) {
        byte[] text = TextUtil.encodeCp1250(query.toCharArray(), false);
        for (int i = 0; i < query.length(); i++) {
            if (text[i] == '\t') {
                text[i] = 0;
            }
        }
        byte[] packet = new byte[13 + query.length()];
        packet[0] = 0x14;
        TextUtil.writeInt(packet, 8 - 4, 5 + query.length()); // packet length without the header
        packet[8] = 0x01;                 // packet type
        packet[9] = 0;                 // sequence number
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = 0;

        for (int i = 0; i < query.length(); i++) {
            packet[i + 13] = text[i];
        }

        return packet;
    }


    public static byte[] buildNotifyPacket(Contact contact, boolean add) {
        // Type 13 adds the contact and 14 removes it; the 5-byte body is the uin at 8 and userType
        // at 12.
        byte[] packet = new byte[13];
        // build status setting packet
        packet[0] = add ? (byte) 13 : (byte) 14;
        TextUtil.writeInt(packet, 8 - 4, 5);
        TextUtil.writeInt(packet, 8, contact.uin);
        packet[8 + 4] = contact.userType;

        return packet;
    }

    public final int getNextStart() {
        return nextStart;
    }


    /**
     * Adds the record the result-list branch left pending and returns the list. Before any list
     * reply contacts is null, so the add fails quietly and null is returned.
     */
    public final Vector flushContacts() {
        if (currentContact != null) {
            try {
                contacts.addElement(currentContact);
            } catch (Exception e) {
            }
        }

        return contacts;
    }


    /**
     * Dispatches on the subtype at offset 8: 0x05 gives 1 with a record list, 0x03 gives 2 with
     * one record, 0x01 gives 3, 0x02 gives 4, and anything else gives -1.
     */
    public final int parseResponse(byte[] packet) {
        // check the packet contents...

        // [result list]
        if (packet[8] == 0x05) {
            contacts = new Vector();
            currentContact = null;
            String line;
            char[] lineChar;

            // convert NULL characters to TAB
            for (int i = 0; i < packet.length; i++) {
                // This rewrites the caller's array itself, so its zero bytes come back as tabs.
                if (packet[i] == 0) {
                    packet[i] = '\t';
                }
            }

            // skip packet header
            lineChar = TextUtil.decodeCp1250(packet, 0, packet.length);
            line = new String(lineChar, 0, packet.length);
            // Drops the 8 header bytes and the 5 subtype bytes; the String length assumes
            // decodeCp1250 gives one char per byte.
            line = line.substring(8 + 5);
            Tokenizer tok = new Tokenizer(line);

            // contacts
            String key;
            // expect names the field the next token fills. Each token is first stored by the
            // switch for the previous key, then tested as a key itself. The tokens FmNumber, 123,
            // FmStatus, 2 start a record, set id 123 and reset expect to 0, then set status 2.
            int expect = 0;
            while ((key = tok.nextUntil("\t")) != null) {
                switch (expect) {
                    case 1:
                        currentContact.id = Integer.valueOf(key).intValue();
                        break;
                    case 2:
                        currentContact.status = (byte) Integer.valueOf(key).intValue();
                        break;
                    case 3:
                        currentContact.firstName = key;
                        break;
                    case 4:
                        currentContact.nickname = key;
                        break;
                    case 5:
                        Date timeNow = new Date();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(timeNow);
                        int year = calendar.get(Calendar.YEAR);

                        try {
                            // Stores the current calendar year minus the sent value, which is an
                            // age, as text; a value that does not parse leaves birthYear as it
                            // was.
                            currentContact.birthYear = Integer.toString(year - Integer.parseInt(key));
                        } catch (Exception e) {
                        }
                        break;
                    case 6:
                        currentContact.city = key;
                        break;

                    case 7:
                        nextStart = Integer.valueOf(key).intValue();
                        break;
                    default:
                        break;
                }

                if (key.compareTo("FmNumber") == 0) {
                    if (currentContact != null) {
                        contacts.addElement(currentContact);
                    }
                    currentContact = new Record();
                    expect = 1;
                } else if (key.compareTo("FmStatus") == 0) {
                    expect = 2;
                } else if (key.compareTo("firstname") == 0) {
                    expect = 3;
                } else if (key.compareTo("nickname") == 0) {
                    expect = 4;
                } else if (key.compareTo("birthyear") == 0) {
                    expect = 5;
                } else if (key.compareTo("city") == 0) {
                    expect = 6;
                } else if (key.compareTo("nextstart") == 0) {
                    expect = 7;
                } else {
                    expect = 0;
                }
            }

            return 1;
        }
        // [single record details]
        else if (packet[8] == 0x03) {
            String key;
            String value;
            // Each known key takes the next token as its value and other tokens are skipped one at
            // a time. This one Record is all that contacts receives, and currentContact is not
            // touched.
            Record contact = new Record();
            contacts = new Vector();
            String line;
            char[] lineChar;

            // convert NULL characters to TAB
            for (int i = 0; i < packet.length; i++) {
                if (packet[i] == 0) {
                    packet[i] = '\t';
                }
            }

            // skip packet header
            lineChar = TextUtil.decodeCp1250(packet, 0, packet.length);
            line = new String(lineChar, 0, packet.length);
            line = line.substring(8 + 5);
            Tokenizer tok = new Tokenizer(line);

            // contacts
            while ((key = tok.nextUntil("\t")) != null) {
                if (key.equals("birthyear")) {
                    value = tok.nextUntil("\t");
                    contact.birthYear = value;
                } else if (key.equals("city")) {
                    value = tok.nextUntil("\t");
                    contact.city = value;
                } else if (key.equals("firstname")) {
                    value = tok.nextUntil("\t");
                    contact.firstName = value;
                } else if (key.equals("gender")) {
                    value = tok.nextUntil("\t");
                    int x = Integer.parseInt(value);
                    // Gender 1 stays 1 and any other number becomes 2; a non-numeric value throws
                    // out of parseResponse.
                    if (x == 1)
                        contact.gender = 1;
                    else
                        contact.gender = 2;
                } else if (key.equals("lastname")) {
                    value = tok.nextUntil("\t");
                    contact.lastName = value;
                } else if (key.equals("nickname")) {
                    value = tok.nextUntil("\t");
                    contact.nickname = value;
                }
            }

            contacts.addElement(contact);

            return 2;
        }
        // [text confirmation]
        else if (packet[8] == 0x01) {
            return 3;
        }
        // [ping confirmation]
        else if (packet[8] == 0x02) {
            return 4;
        }

        return -1;
    }


    public static Vector parseExport(byte[] packet) {
        Vector buddies = new Vector(50);

        int presume = 9;
        int pos = presume;
        String line;
        char[] lineChar;

        String header = new String("GG70ExportString");
        Contact currentContact = null;
        char chTmp;

        // parse (find NEWLINE)
        for (int i = pos; i < packet.length; i++) {
            chTmp = (char) packet[i];

            if (chTmp == '\n') {
                try {
                    // Each line starts at presume (9 at first) and leaves out the byte just before
                    // the newline: a newline at 20 gives bytes 9 to 18.
                    lineChar = TextUtil.decodeCp1250(packet, presume, i - 1 - presume);
                    line = new String(lineChar, 0, i - 1 - presume);

                    // Header lines are skipped, and a contact is kept only with a positive uin or
                    // flag 8; text after the last newline is never read.
                    if (!line.startsWith(header)) {
                        currentContact = new Contact(line);
                        if ((currentContact.uin > 0) || (currentContact.hasFlag(8)))
                            buddies.addElement(currentContact);
                    }
                } catch (Exception e) {
                    // a line that can't be read is passed over
                }
                presume = i + 1;
            }
        }

        Client.releaseMemory();

        return buddies;
    }

    public static byte[] buildUserListGetPacket(byte protocol) {
        byte[] packet = new byte[9];
        packet[0] = 0x16;                // Packet type
        packet[4] = 0x01;
        packet[8] = 0x02;
        return packet;
    }


    // USERLIST_REQUEST put: the list in chunks of 2048 bytes, the first one a put (0x00), the rest put-more (0x01)
    public static Vector buildUserListPut(byte[] list) {
        Vector packets = new Vector(1);
        int pos = 0;
        do {
            // 5000 bytes give three packets carrying 2048, 2048 and 904 bytes, whose length fields
            // 2049, 2049 and 905 include the kind byte. An empty list still yields one packet
            // holding only 0x00.
            int size = Math.min(2048, list.length - pos);
            byte[] packet = new byte[9 + size];
            packet[0] = 0x16;
            TextUtil.writeInt(packet, 4, size + 1);
            packet[8] = (byte) (pos == 0 ? 0x00 : 0x01);
            System.arraycopy(list, pos, packet, 9, size);
            packets.addElement(packet);
            pos += size;
        } while (pos < list.length);
        return packets;
    }

    public static byte[] buildLoginPacket(int uin, int seed, String language, int status, String desc, boolean isFriendOnly) {
        // Allocates 113 bytes plus two per char of the version and the description; the length
        // field is set later from what was actually written.
        int length = 109 - 4;                                // calculate packet length
        length += (StartupThread.appVersion.length() << 1) + 4;
        length += 4;

        if (desc != null) length += desc.length() << 1;

        byte[] packet = new byte[length];

        for (int i = 0; i < length; i++) {
            packet[i] = 0;   // clear the memory buffer
        }

        packet[0] = 0x31;      // packet type
        // Offsets: uin at 8, the language chars at 12 and 13, 0x01 at 14, seed at 15, status at
        // 79, Client.cacheLimit at 83, the value 4 at 87, address and port at 91 and 95 and again
        // at 97 and 101, 0x00 and 0xBF at 103 and 104, and the strings from 105.
        TextUtil.writeInt(packet, 4 + 4, uin);

        packet[8 + 4] = (byte) language.charAt(0);
        packet[8 + 4 + 1] = (byte) language.charAt(1);

        packet[8 + 6] = 0x01;

        TextUtil.writeInt(packet, 8 + 7, seed);
        if (isFriendOnly) status |= 0x8000;
        TextUtil.writeInt(packet, 8 + 33 + 38, status);
        TextUtil.writeInt(packet, 8 + 37 + 38, Client.cacheLimit);
        TextUtil.writeInt(packet, 8 + 41 + 38, 4);
        int addr = 0;
        int port = 0;

        if ((StartupThread.serverIp.length() > 1) && (StartupThread.serverPort.length() > 1)) {
            Tokenizer tk = new Tokenizer(StartupThread.serverIp + ".");
            String part = null;
            int step = 3;
            while ((part = tk.nextUntil(".")) != null) {
                if (step < 0) break;
                addr += (Integer.valueOf(part)).intValue() << (step * 8);
                step--;
            }
            port = (Integer.valueOf(StartupThread.serverPort)).intValue();
        }
        // address and port
        TextUtil.writeInt(packet, 8 + 45 + 38, addr);
        TextUtil.writeShort(packet, 8 + 49 + 38, port);
        // the same address and port again
        TextUtil.writeInt(packet, 8 + 51 + 38, addr);
        TextUtil.writeShort(packet, 8 + 55 + 38, port);
        packet[8 + 57 + 38] = 0x00;
        packet[8 + 58 + 38] = (byte) 0xBF;


        int processedSize = 0;
        int currentSize = 8 + 59 + 38 + processedSize;
        int writeIndex = currentSize;
        writeIndex += TextUtil.writeString(packet, writeIndex, StartupThread.appVersion);        // version string
        if (desc != null) {
            writeIndex += TextUtil.writeString(packet, writeIndex, desc);    // Description
        }

        // write packet length
        length = writeIndex;
        // The length field counts only the bytes up to writeIndex, minus the header; any spare
        // bytes after that stay zero in the returned array.
        TextUtil.writeInt(packet, 8 - 4, length - 8);

        return packet;
    }

    public static byte[] buildStatusPacket(int status, String description, boolean isFriendOnly) {
        // The packet is 20 bytes plus two per description char: the header, status at 8,
        // cacheLimit at 12 and the description from 16. "abc" gives 26 bytes with 18 in the length
        // field.
        int pos = 8 + 12;
        if ((description != null) && (description.length() > 0)) {
            pos += description.length() << 1;
        }

        int length = pos;
        byte[] packet = new byte[length];

        // build the standard header
        TextUtil.writeInt(packet, 0, 78 - 22);

        TextUtil.writeInt(packet, 8 - 4, length - 4 - 4);

        if (isFriendOnly) status |= 0x8000;

        TextUtil.writeInt(packet, 8, status);
        TextUtil.writeInt(packet, 8 + 4, Client.cacheLimit);
        TextUtil.writeString(packet, 8 + 8, description);

        return packet;
    }

    // Parses the contact status entries of a packet
    public static Vector parseStatusList(byte[] buffer) {
        Vector buddiesList = new Vector();

        // A buffer with nothing past the header yields null, not an empty list.
        int off = 8;

        if (off >= buffer.length) return null;

        do {
            // Each entry has the uin at +0, a status byte at +4, a flag word at +20 and a length
            // at +24. For statuses 4, 5, 21 and 22 a description follows; without one an entry
            // takes 28 bytes.
            Contact friend = new Contact(TextUtil.readInt(buffer, off), null, false);

            off += 4;

            friend.avatar = null;
            friend.status = buffer[off];

            off += 16;

            int status = TextUtil.readInt(buffer, off);

            // Bit 0x1 or 0x20000 sets flag 2 only while StartupThread.altProxy is on; 0x40000 maps
            // to flag 16 and 0x100000 to flag 32, each cleared when its bit is off.
            if ((((status & 0x00000001) > 0) || ((status & 0x00020000) > 0)) && (StartupThread.altProxy)) {
                friend.setFlag(2);
            } else {
                friend.clearFlag(2);
            }

            if ((status & 0x00040000) > 0) {
                friend.setFlag(16);
            } else {
                friend.clearFlag(16);
            }
            if ((status & 0x00100000) > 0) {
                friend.setFlag(32);
            } else {
                friend.clearFlag(32);
            }

            buddiesList.addElement(friend);

            off += 4;

            if (friend.status == 4
                    || friend.status == 21
                    || friend.status == 22
                    || friend.status == 5) {
                friend.description = TextUtil.readString(buffer, off);
                // Skips the description by the length stored at off; the off += 4 below then steps
                // over that length field itself.
                off += TextUtil.readInt(buffer, off);
            }
            off += 4;
        } while (off < buffer.length);

        return buddiesList;
    }


    public static byte[] buildChatPacket(char[] text, int targetUIN) {
        // The layout is header 8, target 4, sequence 4, the value 40, then the text and one zero
        // byte left at the end: 5 chars make 26 bytes with 18 in the length field.
        int length = 20 + text.length + 1;
        byte[] packet = new byte[length];

        packet[0] = 11;
        TextUtil.writeInt(packet, 8 - 4, length - 8);
        TextUtil.writeInt(packet, 8, targetUIN);


        // The shared counter rises before use, so the first chat carries 1; past 10,000,000 it
        // restarts at 1.
        sequence++;
        if (sequence > 10000000) sequence = 1;

        TextUtil.writeInt(packet, 12, sequence);
        TextUtil.writeInt(packet, 16, 40);

        byte[] buffer = TextUtil.encodeCp1250(text, true);

        for (int i = 0; i < text.length; i++) {
            packet[20 + i] = buffer[i];

        }

        return packet;
    }

    /**
     * Incoming messages
     */
    public static Message parseMessage(byte[] packet) {
        // text without a terminating zero runs to the end of the packet
        int length = packet.length - 24;

        // The text ends at the first zero byte from offset 24: a zero at 30 gives 6 chars.
        for (int i = 0; i < packet.length - 24; i++) {
            if (packet[24 + i] == 0x00) {
                length = i;
                break;
            }
        }

        if (length > packet.length) length = packet.length - 21 - 21;

        int type = TextUtil.readInt(packet, 20);

        if (type == 0x0010) return null;

        Message message = new Message();
        message.id = TextUtil.readInt(packet, 8);

        message.time = TextUtil.readInt(packet, 16);
        message.time *= 1000;

        // The first message whose type word has bit 0x0001 clear fixes Client.lastTimestamp as
        // local time plus offset minus sender time, and every message then adds it. Sent at 1,000
        // s with a local 1,005,000 ms, that gives 5,000, so this message shows 1,005,000 and one
        // sent at 1,010 s shows 1,015,000.
        if (Client.lastTimestamp == -1) {
            if ((TextUtil.readInt(packet, 20) & 0x0001) == 0) {
                Date dateFormat = new Date();
                long timeNow = dateFormat.getTime();
                Client.lastTimestamp = timeNow + Client.timeZoneOffset - message.time;
            }
        }

        message.time += Client.lastTimestamp;
        message.incoming = true;

        char[] buffer = TextUtil.decodeCp1250(packet, 24, length);

        message.text = new String(buffer, 0, length);

        return message;
    }

    //----------------------------------------events---------------------------------

    public static int readLittleEndianInt(byte[] buf) {
        // Byte 8 is the lowest: bytes 01 02 00 00 at offsets 8 to 11 give 0x201 = 513.
        int result = 0;
        //读取Little-Endian
        for (int i = 8 + 3; i >= 8; i--) {
            result = (result << 8) | (buf[i] & 0xFF);
        }
        return result;
    }

    public final void parseEvent(byte[] packet) {
        int startPos = 8;
        // Both results are reset first, so a failed parse leaves "" and null, or whatever was set
        // before the failure.
        eventText = "";
        executeUrl = null;

        try {
            String text = "";
            char[] buffer = null;
            buffer = TextUtil.bytesToChars(packet);
            for (int i = 0; i < packet.length - 8; i++) {
                text += buffer[i + startPos];
            }

            // eventText is what lies between <ev:text> and </ev:text>; executeUrl is what lies
            // between url=" and the first "\" />" of the body.
            if (text.indexOf("<ev:showMessage>") > 0) {
                eventText = text.substring(text.indexOf("<ev:text>") + "<ev:text>".length(), text.indexOf("</ev:text>"));
                if (text.indexOf("<ev:executeHtml url=\"") > 0) {
                    executeUrl = text.substring(text.indexOf("<ev:executeHtml url=\"") + "<ev:executeHtml url=\"".length(), text.indexOf("\" />"));
                }
            }
        } catch (Exception e) {
        }

    }

    public final String getEventText() {
        return eventText;
    }

    public final String getExecuteUrl() {
        return executeUrl;
    }

    /**
     * Returns the one shared array, not a copy, so callers must not write into it.
     */
    public static byte[] getPingPacket() {
        return pingPacket;
    }
}
