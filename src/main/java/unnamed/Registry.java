/*
 * Keeps a static entries vector, and clearAll has an empty body.
 */
package unnamed;

import java.util.Vector;

final public class Registry {
  private static Vector entries=null;   // wczytane kategorie

  public final static void clearAll(){
  }
}
