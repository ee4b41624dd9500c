package unnamed;

import java.util.Vector;

public final class Cell
{
  public int index = -1;
  public boolean visible = true;
  public Vector items = new Vector();
  public boolean selected = false;
  public boolean active = false;
  public int count = 0;
  public String label;
  

  public final void clear()
  {
    items.removeAllElements();
    items = null;
    label = null;
  }
}
