/*
 * Describes one menu entry: a name, an image fetched through PageManager, and a list of (cell,
 * board) pairs kept as two parallel arrays of equal length. addPosition, setPosition and
 * removePosition rebuild or overwrite both arrays together. getCell reads a pair back by index.
 * The static helpers turn a position counted from 1 into 0-based row and column indices.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
    private String name;
    private String imageName;
    /**
     * When false, setPosition returns without changing anything.
     */
    private boolean single;

    private int[] cells;
    private int[] boards;

    public MenuItem(boolean onePosition)
    {
        single = onePosition;
        name = null;
        imageName = null;
        cells = new int[0];
        boards = new int[0];
    }

    public final void setName(String s)
    {
        name = s;
    }

    public final void setImageName(String s)
    {
        imageName = s;
    }

    /**
     * Copies both arrays into ones one longer and appends the pair, so index n of cells and boards
     * always belongs to the same pair.
     */
    public final void addPosition(int i, int j)
    {
        int oldFirst[] = cells;
        int oldSecond[] = boards;
        cells = new int[cells.length + 1];
        boards = new int[boards.length + 1];
        int k = 0;
        int l;
        for (l = 0; l < oldFirst.length; l++)
        {
            cells[l] = oldFirst[l];
            boards[l] = oldSecond[l];
        }
        cells[l] = i;
        boards[l] = j;
    }

    /**
     * Writes the pair at index 0, creating arrays of length 1 if they are empty, and leaves any
     * later pairs untouched.
     */
    public final void setPosition(int i, int j)
    {
        if (!single)
        {
            return;
        }
        if (boards.length < 1)
        {
            boards = new int[1];
        }
        if (cells.length < 1)
        {
            cells = new int[1];
        }
        cells[0] = i;
        boards[0] = j;
    }

    /**
     * Both arrays shrink by one only if some index holds both i and j; removing the only pair
     * leaves them empty.
     */
    public final void removePosition(int i, int j)
    {
        if (cells.length < 1 || boards.length < 1)
        {
            return;
        }
        // a pair that is not there leaves the lists as they are
        int at = 0;
        while (at < cells.length && (cells[at] != i || boards[at] != j))
        {
            at++;
        }
        if (at == cells.length)
        {
            return;
        }
        int oldFirst[] = cells;
        int oldSecond[] = boards;
        cells = new int[cells.length - 1];
        boards = new int[boards.length - 1];
        if (cells.length < 1 || boards.length < 1)
        {
            return;
        }
        int k = 0;
        int l = 0;
        for (int src = 0; src < oldFirst.length; src++)
        {
            // skip the matching entry
            if (oldFirst[src] == i && oldSecond[src] == j)
            {
                src++;
            }
            // Stops once the shorter arrays are full, so skipping a match at the last index cannot
            // overrun them.
            if (k >= cells.length || src >= oldFirst.length)
            {
                break;
            }
            cells[k] = oldFirst[src];
            boards[k] = oldSecond[src];
            k++;
        }

    }

    /**
     * Returns cells[i] when pair i belongs to board j, 0 when it belongs to another board, and -1
     * when i is outside the arrays.
     */
    public final int getCell(int i, int j)
    {
        int k = 0;
        try
        {
            if (boards[i] == j)
            {
                k = cells[i];
            }
            else
            {
                return 0;
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return -1;
        }
        return k;
    }

    /**
     * For rows of width j: i=7, j=3 gives 0, and i=6 gives 2.
     */
    public static int cellIndexInRow(int i, int j)
    {
        int k = 0;
        k = i % j;
        if (k == 0)
        {
            k = j;
        }
        k--;
        return k;
    }

    /**
     * For rows of width j: i=7, j=3 gives 2, and i=6 gives 1, because a multiple of j ends the
     * previous row.
     */
    public static int rowIndexOf(int i, int j)
    {
        int k = 0;
        k = i / j;
        if (i % j == 0)
        {
            k--;
        }
        return k;
    }

    /**
     * For i=2, j=3, k=4 the result is (3-1)*4+2 = 10.
     */
    public static int linearIndex(int i, int j, int k)
    {
        int l = 0;
        l = j - 1;
        l = l * k;
        l += i;
        return l;
    }

    public final String getName()
    {
        return name;
    }

    public final Image getImage()
    {
        return PageManager.getImage(imageName);
    }

    public final boolean isSingle()
    {
        return single;
    }
}
