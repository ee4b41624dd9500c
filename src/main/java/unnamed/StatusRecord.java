package unnamed;

public final class StatusRecord {
    public int status;
    public long timestamp;
    public int flags;
	public int count;
	public int index;    
}
