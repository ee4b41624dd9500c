/*
 * Holds one chat message: its text, contact id, direction and a millisecond time; the empty
 * constructor leaves id -1, time 0 and the text empty.
 */
package unnamed;

import java.util.Date;

public final class Message {
    public String text;
    public int id;
    public boolean incoming;
    public long time;

    public Message() {
        text = "";
        time = 0;
        id = -1;
    }

    public Message(String body, int recipient, boolean isIncoming) {
        // current time plus the time zone offset
        Date datetime = new Date();
        time = datetime.getTime();
        time += Client.timeZoneOffset;

        text = body;
        id = recipient;
        incoming = isIncoming;
    }
}
