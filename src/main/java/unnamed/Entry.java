package unnamed;

import java.util.Vector;

import renralia.StartupThread;

final public class Entry extends Record {
  public String title;
  private byte[] payload;
  public String description;
  public String[] options;
  public boolean visible;
  public boolean enabled;
  public boolean selectable;
  public boolean expanded=true;
  public boolean checked;
  public boolean active=true;
  public int kind=0;

  public Entry(Vector ev){
    id=-1;
    title=StartupThread.defaultName;  // domyslna nazwa
    setTitle("");
    description=StartupThread.defaultDescription;

    visible=true;
    enabled=false;
    count=Client.mapStatusCode(2, description);
    checked=true;
    title=StartupThread.defaultName;
    int num=1;
      if (ev!=null){
       // nazwa musi byc unikalna - przy powtorzeniu dopisz numer i sprawdzaj od poczatku
       for (int i=0;i<ev.size();i++){
        if (title.equals((String)ev.elementAt(i))){
          title=StartupThread.defaultName+(num++);
          i=-1;
          continue;
        }
       }
      }
   options=new String[4];
   selectable=true;

  }
  /**
   * @param title String
   */
  public final void setTitle(String title) {
    payload=Client.encode(title,id);
  }
  public final void setPayload(byte[] payload){
    this.payload=payload;
  }
  /**
   * @return String
   */
  public final String getTitle() {
    return Client.decode(payload,id);
  }
  public final byte[] getPayload(){
    return   payload;
  }
}
