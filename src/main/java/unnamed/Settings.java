/*
 * Holds a body string, empty by default, and a status code starting at 0.
 */
package unnamed;

final public class Settings {
  public String body="";
  public int status=0;

  public Settings(GaduConnection object){
  }
}
