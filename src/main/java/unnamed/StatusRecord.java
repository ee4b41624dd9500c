/*
 * Plain data holder: a uin with timestamp, last message, size and id.
 */
package unnamed;

public final class StatusRecord {
    public int uin;
    public long timestamp;
    public int lastMessage;
	public int size;
	public int id;    
}
