/*
 * Base for UI items arranged as a tree: each has a position, a size, a 64-bit flags word and, for
 * some flag sets, a Vector of child UiItems with one selected index. Masks in the flags decide
 * activity and selection, and several setters set the 0x1800000 bits to ask for a redraw.
 * getActiveChild and getDeepestChild follow active selected children downward.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class UiComponent {
    protected int left;
    protected int top;

    protected int posX;
    protected int posY;
    protected int width;
    protected int height;

    /**
     * Size used for hit testing; it stays -1 until setWidth or setHeight is called, since the
     * constructor sets only width and height.
     */
    protected int baseWidth = -1;
    protected int baseHeight = -1;
    
    public final int getWidth() {
        return width;
    }
    

    public final int getHeight() {
        return height;
    }
    
    public final int getTop() {
        return top;
    }

    public void setWidth(int value) {
        width = value;
        baseWidth = value;
    }

    public void setHeight(int value) {
        height = value;
        baseHeight = value;
    }

    protected long flags = 0;
    protected Image background = null;
    protected int selectedIndex = 0;
    public Vector children = null;

    public final void addFlags(long value) {
        flags |= value;
    }



    public final void removeFlags(long value) {
        flags &= 0x7fffffffffffffffL ^ value;
    }

    // checks whether any of the given flags is set
    public final boolean hasFlag(long value) {
        // True when any given bit is set, except that a match on bit 63 alone gives a negative AND
        // and returns false.
        if ((flags & value) > 0) return true;
        return false;
    }

    protected abstract boolean handleAction(Form owner, int step);

    UiComponent(int w, int h, long initialFlags) {
        width = w;
        height = h;
        flags = initialFlags;

        flags |= 0x10000000L;
        flags |= 0x1000000L;


        // A child Vector exists only when the initial flags share a bit with this mask; other
        // items keep children null.
        if (hasFlag(549755877296L)) children = new Vector(1);
    }

    // Hides or shows this UI item and requests a redraw
    public final void setHidden(boolean hidden) {
        if (hidden) flags |= 0x80000000L;
        else flags &= 0x7fffffff7fffffffL;
        flags |= 0x1800000L;
    }

    // Sets the background image of this UI item
    public final void setBackground(Image img) {
        // Acts on a different image, or on any call while no background is set; it clears the
        // 0x10000000 bit the constructor set.
        if ((img != background) || (background == null)) {
            background = img;
            flags &= 0x7fffffffefffffffL;
            flags |= 0x1800000L;
        }
    }


    public final void invalidate() {
        flags |= 0x1800000L;
    }


    public final boolean isActive() {
        // Bits in this mask make the item active outright. Otherwise flag 16 or having no children
        // makes it inactive; else it is active when any non-null child is, checked recursively.
        if (hasFlag(4295491584L)) return true;
        else if (hasFlag(16L) || (children == null)) return false;

        UiItem ui;

        for (int i = 0; i < children.size(); i++) {
            ui = (UiItem) children.elementAt(i);
            if ((ui == null) || (!ui.isActive())) continue;

            return true;
        }

        return false;
    }

    public final UiItem getDeepestChild() {
        UiItem selected;
        UiItem parent = null;

        selected = getActiveChild();

        if (selected != null) {
            while (selected != null) {
                parent = selected;
                selected = selected.getActiveChild();
            }
            // Returns the last active item on the selected chain only when it carries flag 524288;
            // returns null when this item has no active child.
            if (!parent.hasFlag(524288L)) parent = null;
        }
        return parent;
    }

    // returns the selected sub-item index
    public final int getSelectedIndex() {
        return selectedIndex;
    }


    public final void selectIndex(Form owner, int i) {
        if ((i != selectedIndex) && (i >= 0) && (i < children.size())) {
            int x = -1;
            UiItem old = getSelectedChild();
            if (old != null) x = old.selectedIndex;

            selectedIndex = i;

            // invalidate the parent, redraw
            UiItem it = getSelectedChild();
            // A new child with flag 128 keeps the old child's sub-selection: if the old one had
            // picked its sub-item 2 and the new child's sub-item 2 is active, focus goes there;
            // otherwise it goes to the new child's first item.
            if (it != null && (it.hasFlag(128L))) {
                if ((x != -1) && (it.children.size() > x) && ((UiItem) it.children.elementAt(x)).isActive())
                    it.setFocusIndex(owner, x);
                else it.enterFirst(owner);
            }
            flags |= 0x1800000L;
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // selectChild - selects the given child

    public final void selectChild(Form owner, UiItem child) {
        // Any bit of mask 528 locks the selection; the child is found by identity, and an absent
        // child changes nothing.
        if (hasFlag(528L) || (child == null)) return;

        UiItem it;
        for (int i = 0; i < children.size(); i++) {
            it = (UiItem) children.elementAt(i);
            if (it == child) {
                selectIndex(owner, i);
                return;
            }
        }
    }

    // returns the selected sub-item
    public final UiItem getSelectedChild() {
        if (children == null) return null;

        if ((selectedIndex < 0) || (selectedIndex >= children.size()))
            return null;

        return (UiItem) children.elementAt(selectedIndex);
    }

    // returns the selected sub-item if it is active
    public final UiItem getActiveChild() {
        if (children != null) {
            if ((selectedIndex >= 0) && (selectedIndex < children.size()) && (!hasFlag(526422L))) {
                UiItem it = (UiItem) children.elementAt(selectedIndex);
                if ((it != null) && (it.isActive())) {
                    return it;
                }
                return null;

            } else {
                return null;
            }
        }

        return null;
    }


    protected final boolean containsPoint(int x, int y) {
        int left = posX;
        int top = posY;
        // Bounds come from posX, posY and the base size, with edges included: posX 10 and
        // baseWidth 20 accept x from 10 to 30. While a base size is still -1 the far edge is one
        // before the near one, so no point matches; inactive items and items with bit 0x80000000
        // (set by setHidden) match none either.
        int right = posX + baseWidth;
        int bottom = posY + baseHeight;
        // checks if x, y coordinates are in inside the given range
        if (!isActive() || hasFlag(2147483648L)) return false;
        else return (x >= left) && (x <= right)
                && (y >= top) && (y <= bottom);
    }
}
