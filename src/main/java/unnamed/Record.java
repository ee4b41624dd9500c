package unnamed;

public class Record {
  public String key;

  public String label;

  public String hint;

  public int id;
  public String url;

  public String path;
  public int count;
  public byte flags;
  public int size;

}
