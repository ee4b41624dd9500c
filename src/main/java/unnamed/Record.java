/*
 * Plain person and status fields; Entry extends this class.
 */
package unnamed;

public class Record {
  public String firstName;

  public String lastName;

  public String nickname;

  public int id;
  public String city;

  public String birthYear;
  public int status;
  public byte gender;
  public int size;

}
