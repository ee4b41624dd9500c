/*
 * Mutable holder of a message list, unread flags and a draft; clear() empties the list, then
 * leaves it and the draft null.
 */
package unnamed;

import java.util.Vector;

public final class Cell
{
  public int uin = -1;
  public boolean detached = true;
  public Vector messages = new Vector();
  public boolean unread = false;
  public boolean newlyUnread = false;
  public int archiveRecord = 0;
  public String draft;
  

  public final void clear()
  {
    messages.removeAllElements();
    messages = null;
    draft = null;
  }
}
