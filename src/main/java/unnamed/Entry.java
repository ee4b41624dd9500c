/*
 * Account profile whose password is held only in encoded form through Client.encode and
 * Client.decode, both keyed by id. The constructor fills defaults and picks a name unique among
 * the given profile names.
 */
package unnamed;

import java.util.Vector;

import renralia.StartupThread;

final public class Entry extends Record {
  public String name;
  private byte[] encodedPassword;
  public String description;
  public String[] lastDescriptions;
  public boolean archiveEnabled;
  public boolean privateStatus;
  public boolean profilePending;
  public boolean acceptStrangers=true;
  public boolean savePassword;
  public boolean autoConnect=true;
  public int kind=0;

  public Entry(Vector profileNames){
    id=-1;
    name=StartupThread.defaultName;  // domyslna nazwa
    // Encoded with id -1 here, and both encoding and decoding pass the current id.
    setPassword("");
    description=StartupThread.defaultDescription;

    archiveEnabled=true;
    privateStatus=false;
    status=Client.mapStatusCode(2, description);
    savePassword=true;
    name=StartupThread.defaultName;
    // On a clash the next number is appended and the scan restarts. E.g. names default and
    // default+"1" turn default into default1, then default2.
    int num=1;
      if (profileNames!=null){
       // nazwa musi byc unikalna - przy powtorzeniu dopisz numer i sprawdzaj od poczatku
       for (int i=0;i<profileNames.size();i++){
        if (name.equals((String)profileNames.elementAt(i))){
          name=StartupThread.defaultName+(num++);
          i=-1;
          continue;
        }
       }
      }
   lastDescriptions=new String[4];
   profilePending=true;

  }
  /**
   * @param password String
   */
  public final void setPassword(String password) {
    encodedPassword=Client.encode(password,id);
  }
  public final void setEncodedPassword(byte[] encodedPassword){
    this.encodedPassword=encodedPassword;
  }
  /**
   * @return String
   */
  public final String getPassword() {
    return Client.decode(encodedPassword,id);
  }
  public final byte[] getEncodedPassword(){
    return   encodedPassword;
  }
}
