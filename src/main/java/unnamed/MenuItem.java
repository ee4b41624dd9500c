package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuItem
{
    private String title;
    private String iconPath;
    private boolean enabled;

    private int[] firstValues;
    private int[] secondValues;

    public MenuItem(boolean flag)
    {
        enabled = flag;
        title = null;
        iconPath = null;
        firstValues = new int[0];
        secondValues = new int[0];
    }

    public final void setTitle(String s)
    {
        title = s;
    }

    public final void setIconPath(String s)
    {
        iconPath = s;
    }

    public final void addEntry(int i, int j)
    {
        int oldFirst[] = firstValues;
        int oldSecond[] = secondValues;
        firstValues = new int[firstValues.length + 1];
        secondValues = new int[secondValues.length + 1];
        int k = 0;
        int l;
        for (l = 0; l < oldFirst.length; l++)
        {
            firstValues[l] = oldFirst[l];
            secondValues[l] = oldSecond[l];
        }
        firstValues[l] = i;
        secondValues[l] = j;
    }

    public final void setFirstEntry(int i, int j)
    {
        if (!enabled)
        {
            return;
        }
        if (secondValues.length < 1)
        {
            secondValues = new int[1];
        }
        if (firstValues.length < 1)
        {
            firstValues = new int[1];
        }
        firstValues[0] = i;
        secondValues[0] = j;
    }

    public final void removeEntry(int i, int j)
    {
        if (firstValues.length < 1 || secondValues.length < 1)
        {
            return;
        }
        // a pair that is not there leaves the lists as they are
        int at = 0;
        while (at < firstValues.length && (firstValues[at] != i || secondValues[at] != j))
        {
            at++;
        }
        if (at == firstValues.length)
        {
            return;
        }
        int oldFirst[] = firstValues;
        int oldSecond[] = secondValues;
        firstValues = new int[firstValues.length - 1];
        secondValues = new int[secondValues.length - 1];
        if (firstValues.length < 1 || secondValues.length < 1)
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
            if (k >= firstValues.length || src >= oldFirst.length)
            {
                break;
            }
            firstValues[k] = oldFirst[src];
            secondValues[k] = oldSecond[src];
            k++;
        }

    }

    public final int lookupEntry(int i, int j)
    {
        int k = 0;
        try
        {
            if (secondValues[i] == j)
            {
                k = firstValues[i];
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

    public static int linearIndex(int i, int j, int k)
    {
        int l = 0;
        l = j - 1;
        l = l * k;
        l += i;
        return l;
    }

    public final String getTitle()
    {
        return title;
    }

    public final Image loadIcon()
    {
        return PageManager.getImage(iconPath);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }
}
