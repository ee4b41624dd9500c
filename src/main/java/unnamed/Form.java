/*
 * A rectangular screen area holding a vertical stack of child items, with layout for dialogs and
 * popups, drawing, and key and pointer routing. drawForm paints an optional frame and background,
 * then the children from top to bottom, then the bottom bar or the editor bar along the screen
 * bottom, and finally clears the bits 0x1800000 (25165824) that setBottomBar and image panning set
 * on the form. handleKey turns key codes into action numbers and offers them first to the active
 * child. If the child does not consume them, they go to focus movement, popup choice, image
 * panning or the bar, and the method finishes by reporting through dispatchEvent to the
 * overridable onEvent. Results for whoever owns the form are left in needsRefresh, pendingAction
 * and popup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form extends UiComponent {
    /**
     * Drawn along the screen bottom unless an item is being edited. setBottomBar only accepts
     * items with flag 512. handleKey reads its three children as slots: slot 0 for the left soft
     * key, slot 1 for fire, slot 2 for the right soft key.
     */
    private UiItem bottomBar;
    boolean closable;
    /**
     * Screen size seen at the last setSize call. setSize compares the new size with it to decide
     * whether to lay out again, and uses it as the old size when scaling the position.
     */
    private int lastScreenWidth;
    private int lastScreenHeight;
    /**
     * Handed to layoutText when showDialog wraps the message.
     */
    private Vector highlights;
    /**
     * handleKey takes the soft-key path only when Display.currentTime minus this value exceeds
     * keyDelay.
     */
    private long lastKeyTime;
    private int keyDelay;
    /**
     * Soft-key action (1, 2 or 3) stored by handleKey when an unconsumed key matches an active
     * bottom-bar slot; -100 means no action.
     */
    int pendingAction;
    /**
     * Item the form is placed against by alignToAnchor; when set, setSize realigns to it instead
     * of scaling the position.
     */
    UiItem anchor;
    /**
     * Set by handleKey to the deepest selected child when fire picks an entry in a popup form;
     * cleared by either soft key.
     */
    UiItem popup;
    boolean changed;
    /**
     * Raised by handleKey and handlePointer after a choice, a cancel or a tap outside the form;
     * nothing in this class clears it.
     */
    boolean needsRefresh;

    public final boolean getChanged() {
        return this.changed;
    }

    public final void setHighlights(Vector vector) {
        this.highlights = vector;
    }

    /**
     * Bit 8192 is always added to the caller's flags. x and y become left and top, and the current
     * screen size is stored, so a first setSize call with the same size does no relayout.
     */
    public Form(int x, int y, int width, int height, long flags) {
        super(width, height, 8192 | flags);
        this.bottomBar = null;
        this.closable = false;
        this.lastKeyTime = -1L;
        this.keyDelay = -1;
        this.pendingAction = -100;
        this.popup = null;
        this.anchor = null;
        this.needsRefresh = false;
        this.lastScreenWidth = -1;
        this.lastScreenHeight = -1;
        this.highlights = null;
        this.changed = false;
        this.left = x;
        this.top = y;
        this.lastScreenWidth = Display.getScreenWidth();
        this.lastScreenHeight = Display.getScreenHeight();
    }

    /**
     * Full-screen form: the flags are 8192 plus the bit that makes drawForm and setSize stretch
     * the form over the whole screen.
     */
    public Form() {
        super(Display.getScreenWidth(), Display.getScreenHeight(), 34359746560L);
        this.bottomBar = null;
        this.closable = false;
        this.lastKeyTime = -1L;
        this.keyDelay = -1;
        this.pendingAction = -100;
        this.popup = null;
        this.anchor = null;
        this.needsRefresh = false;
        this.lastScreenWidth = -1;
        this.lastScreenHeight = -1;
        this.highlights = null;
        this.changed = false;
        this.left = 0;
        this.top = 0;
        this.lastScreenWidth = Display.getScreenWidth();
        this.lastScreenHeight = Display.getScreenHeight();
    }

    /**
     * The form starts zero-sized at the origin, and showDialog later sets its width, height and
     * centred position. Flags 24576 are 16384 plus 8192; the 16384 bit sends unconsumed soft keys
     * through the pendingAction path of handleKey.
     */
    public static final Form createDialog(int x, int y, int width, int height, int flags, UiItem bottomBarItem) {
        Form f = new Form(0, 0, 0, 0, 24576L);
        f.setBackground(Display.images[17]);
        f.setBottomBar(bottomBarItem);
        f.keyDelay = 0;
        return f;
    }

    /**
     * Window with the shared background image; unlike createDialog and createPopup it is given no
     * bottom bar.
     */
    public static final Form createWindow(int x, int y, int width, int height) {
        Form f = new Form(x, y, width, height, 549755822080L);
        f.setBackground(Display.images[17]);
        return f;
    }

    /**
     * Rebuilds the dialog as three children: the header (which may be null), a spacer that centres
     * the text vertically, and the wrapped text. The width is three quarters of the screen, and
     * the text wraps to that width less an eighth of it. On a 240-pixel screen, for example, the
     * width is 180, the margin 22 and the wrap width 158. The first call appends the three
     * children and later calls replace slots 0 to 2; setSize relies on this layout when it calls
     * this again with slot 0 and the text of slot 2.
     */
    public final void showDialog(UiItem header, String str) {
        setWidth((Display.getScreenWidth() * 3) >> 2);
        byte margin = (byte) (this.width >> 3);
        UiItem text = UiItem.createList(0, 4328652800L);
        text.setHeight(text.layoutText(str, this.width - margin, 131072L, 0, this.highlights, hasFlag(1099511627776L)));
        text.setText(str);
        if (!hasFlag(528L)) {
            for (int i = 0; i < this.children.size(); i++) {
                UiComponent item = (UiItem) this.children.elementAt(i);
                if (item != null && item == text && item.isActive()) {
                    selectIndex(this, i);
                    break;
                }
            }
        }
        text.enterFirst(this);
        // The height is the text plus vertical padding above and below, plus the header. It is
        // then clamped to at least a quarter of the screen and at most the screen less twice the
        // height of images[28]. The upper clamp is applied last, so it wins when the two limits
        // cross.
        int totalHeight = text.height + (Display.verticalPadding(0) << 1);
        if (header != null) {
            totalHeight += header.getHeight();
        }
        if (totalHeight < (Display.getScreenHeight() >> 2)) {
            totalHeight = Display.getScreenHeight() >> 2;
        }
        if (totalHeight > Display.getScreenHeight() - (Display.images[28].getHeight() << 1)) {
            totalHeight = Display.getScreenHeight() - (Display.images[28].getHeight() << 1);
        }
        this.left = (Display.getScreenWidth() >> 1) - (this.width >> 1);
        this.top = (Display.getScreenHeight() >> 1) - (totalHeight >> 1);
        int textAreaHeight = totalHeight;
        if (header != null) {
            textAreaHeight -= header.getHeight();
        }
        // The spacer takes half of the room the text leaves below the header, so the text sits in
        // the middle. For example, 100 pixels of area and 40 of text give a 30-pixel spacer; text
        // taller than the area gives a spacer of zero.
        int spaceAbove = (textAreaHeight >> 1) - (text.getHeight() >> 1);
        if (spaceAbove < 0) {
            spaceAbove = 0;
        }
        UiItem spacer = UiItem.createSpacer(1, spaceAbove, 0L);
        setHeight(totalHeight);
        if (this.children.size() < 3) {
            this.children.addElement(header);
            this.children.addElement(spacer);
            this.children.addElement(text);
            return;
        }
        this.children.setElementAt(header, 0);
        this.children.setElementAt(spacer, 1);
        this.children.setElementAt(text, 2);
    }

    /**
     * Popup at the given y, with width and height -1 so that arrange sizes it from the list; its
     * bottom bar is built from OK and Cancel labels. Flags 40960 are 32768 plus 8192, and the
     * 32768 bit selects popup handling in setSize and handleKey.
     */
    public static final Form createPopup(int x, int y, int width, int height, UiItem list, UiItem bottomBarItem) {
        Form f = new Form(0, y, -1, -1, 40960L);
        f.setBackground(Display.images[17]);
        f.setBottomBar(UiItem.createSoftKeys(null, UiItem.createLabel(Display.okLabel, -1, 524288L, 1), UiItem.createLabel(Display.cancelLabel, -1, 524288L, 1)));
        if (list != null) {
            f.arrange(list, -1, -1);
        }
        return f;
    }

    /**
     * Sizes the form to a list whose children are rows, then makes the list child 0 of the form.
     * The width comes from the widest row; a row's width is the sum of its cells' widths, unless
     * it has flag 2134, in which case its own width is used. A preferred size of -1 on either axis
     * means fit the content. The height limit maxHeight is the screen height less the height of
     * images[27] and four times the height of images[10].
     */
    public final void arrange(UiItem list, int preferredWidth, int preferredHeight) {
        if (list == null) {
            return;
        }
        int totalHeight = 0;
        int totalWidth = 0;
        int maxHeight = Display.getScreenHeight() - Display.images[27].getHeight() - (Display.images[10].getHeight() << 2);
        int fittingHeight = 0;
        this.width = preferredWidth;
        for (int i = 0; i < list.children.size(); i++) {
            UiComponent row = (UiItem) list.children.elementAt(i);
            if (row != null) {
                // remember the height at which the rows stop fitting
                if (fittingHeight == 0 && totalHeight + row.height >= maxHeight) {
                    // With maxHeight 200 and four 60-pixel rows, the third row ends at 180 and the
                    // fourth would reach 240, so fittingHeight is 180. If the first row alone
                    // reaches maxHeight, fittingHeight stays 0.
                    fittingHeight = totalHeight;
                }
                totalHeight += row.height;
                int contentWidth = 0;
                if (!row.hasFlag(2134L)) {
                    for (int j = 0; j < row.children.size(); j++) {
                        UiComponent cell = (UiItem) row.children.elementAt(j);
                        if (cell != null) {
                            contentWidth += cell.width;
                        }
                    }
                } else {
                    contentWidth = row.width;
                }
                if (contentWidth > totalWidth) {
                    totalWidth = contentWidth;
                }
            }
        }
        // In fit mode every row is stretched to the widest row's width, so all rows share one
        // width.
        if (preferredWidth == -1) {
            for (int i = 0; i < list.children.size(); i++) {
                UiItem row = (UiItem) list.children.elementAt(i);
                if (row != null) {
                    row.setWidth(totalWidth);
                }
            }
        }
        if (list.hasFlag(536870912L)) {
            totalWidth += Display.getPadding();
        }
        if (preferredWidth == -1) {
            // A list too wide for the screen is shrunk to the screen width less a thirty-second of
            // it; on a 240-pixel screen that is 240 - 7 = 233.
            if (totalWidth > Display.getScreenWidth()) {
                totalWidth = Display.getScreenWidth() - (Display.getScreenWidth() >> 5);
            }
            this.width = totalWidth;
        } else {
            this.width = preferredWidth;
        }
        // If the rows exceed the requested height or maxHeight, the form is widened by the width
        // of images[22].
        if (totalHeight > preferredHeight && preferredHeight != -1 || totalHeight > maxHeight) {
            list.flags |= 33554432;
            this.width += Display.images[22].getWidth();
        }
        list.flags |= 33554432;
        // In fit mode an overflowing list is cut to fittingHeight, so in the example above 240
        // becomes 180. A preferred height above maxHeight is replaced by fittingHeight, or by the
        // full total when no row crossed the limit.
        if (preferredHeight == -1) {
            if (totalHeight > maxHeight) {
                totalHeight = fittingHeight;
            }
            this.height = totalHeight;
        } else {
            if (preferredHeight > maxHeight) {
                preferredHeight = fittingHeight != 0 ? fittingHeight : totalHeight;
            }
            this.height = preferredHeight;
        }
        // The list keeps its full content height, while the form itself may be shorter.
        list.setHeight(totalHeight);
        if (this.children.size() == 0) {
            this.children.addElement(list);
        } else {
            this.children.setElementAt(list, 0);
        }
    }

    public final boolean getClosable() {
        return this.closable;
    }

    public final void setClosable(boolean closable) {
        this.closable = closable;
    }

    /**
     * Moves the form to x, y and then keeps it on screen with a margin. The right edge stays two
     * images[16] widths inside the screen and the left edge at least one; the top stays at least
     * one images[10] height down; the bottom stays clear of the bottom bar plus one images[14]
     * height. Example: screen 240, form width 100, images[16] 5 wide, x 150; 150 + 100 + 10
     * reaches 240, so left becomes 240 - 100 - 10 = 130. The left and top clamps test the
     * requested x and y, not the shifted values.
     */
    public final void setPosition(int x, int y) {
        this.left = x;
        this.top = y;
        int bottomBarHeight = 0;
        if (this.left + this.width + (Display.images[16].getWidth() << 1) >= Display.getScreenWidth()) {
            this.left -= (this.left + this.width) + (Display.images[16].getWidth() << 1);
            this.left += Display.getScreenWidth();
        }
        if (x <= Display.images[16].getWidth()) {
            this.left = Display.images[16].getWidth();
        }
        if (y <= Display.images[10].getHeight()) {
            this.top = Display.images[10].getHeight();
        }
        int bottom = y + this.height + (Display.images[10].getHeight() << 1);
        if (this.bottomBar != null) {
            bottomBarHeight = this.bottomBar.getHeight();
        }
        // The bottom test uses the requested y plus twice the images[10] height. When it reaches
        // the limit, top is set so that the form's bottom lies exactly on the limit.
        if (bottom >= (Display.getScreenHeight() - bottomBarHeight) - Display.images[14].getHeight()) {
            this.top = ((Display.getScreenHeight() - bottomBarHeight) - Display.images[14].getHeight()) - this.height;
        }
    }

    /**
     * Sets y to the anchor's top plus a quarter of its height. x follows bits 0x70000 of the
     * flags: 65536 aligns the left edges, 131072 centres the form, 262144 aligns the right edges,
     * and any other value indents by an eighth of the anchor's width. Example: anchor width 80,
     * form width 60, centred, so x moves by 40 - 30 = 10. setPosition then keeps the result on
     * screen.
     */
    public final void alignToAnchor() {
        if (this.anchor != null) {
            int x = this.anchor.left;
            int y = this.anchor.top + (this.anchor.height >> 2);
            int anchorWidth = this.anchor.width;
            // A width of -1 makes the anchor's baseWidth be used instead.
            if (anchorWidth == -1) {
                anchorWidth = this.anchor.baseWidth;
            }
            switch ((int) (this.flags & 458752)) {
                case 65536:
                    break;
                case 131072:
                    x += (anchorWidth >> 1) - (this.width >> 1);
                    break;
                case 262144:
                    x += anchorWidth - this.width;
                    break;
                default:
                    x += anchorWidth >> 3;
                    break;
            }
            setPosition(x, y);
        }
    }

    public final void setPopup(UiItem item) {
        this.popup = item;
    }

    /**
     * Steps from the selected index in the given direction, skipping null and inactive children,
     * and selects the first active one. At either end it stops without wrapping, and the selection
     * stays unchanged.
     */
    private void moveFocus(int step) {
        int i = this.selectedIndex + step;
        while (i >= 0 && i < this.children.size()) {
            UiComponent item = (UiItem) this.children.elementAt(i);
            if (item == null || !item.isActive()) {
                i += step;
            } else {
                selectIndex(this, i);
                return;
            }
        }
    }

    protected void onOpen() {
    }

    protected void onWidthChange(int width) {
    }

    protected void onTick(int elapsed) {
    }

    /**
     * Called by setSize after the form has been laid out for the new screen size, and before it is
     * invalidated and laid out again through drawForm.
     */
    protected void onResize(int width, int height) {
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected void onClose() {
    }

    /**
     * Null and items without flag 512 are ignored, so any existing bar stays in place. Accepting a
     * bar sets the bits that drawForm clears.
     */
    public final void setBottomBar(UiItem item) {
        if (item == null || !item.hasFlag(512L)) {
            return;
        }
        this.flags |= 25165824;
        this.bottomBar = item;
    }

    public final UiItem getBottomBar() {
        return this.bottomBar;
    }

    /**
     * While an item holds focus and the editor bar is not hidden, the shared editor bar replaces
     * the form's own bar for both drawing and input.
     */
    private final UiItem getShownBar() {
        return (Display.focusedItem == null || Display.editorBarHidden()) ? this.bottomBar : Display.editorBar;
    }

    /**
     * Paints the form and refreshes its layout positions. setSize also calls this with null
     * graphics; then background and picture painting are skipped, but the children's draw calls
     * still run with their positions.
     */
    public final void drawForm(Graphics graphics) {
        if (hasFlag(34359738368L)) {
            this.left = 0;
            this.top = 0;
            this.width = Display.getScreenWidth();
            this.height = Display.getScreenHeight();
        }
        // posX, posY, baseWidth and baseHeight hold the area used in this pass; the image branch
        // shrinks baseHeight by the height of the bottom bar.
        this.posX = this.left;
        this.posY = this.top;
        this.baseWidth = this.width;
        this.baseHeight = this.height;
        if (hasFlag(549755863040L) && hasFlag(16777216L)) {
            // The frame sits outside the content area, one images[16] width to the left and one
            // images[10] height above it.
            Display.drawFrame(graphics, this.left - Display.images[16].getWidth(), this.top - Display.images[10].getHeight(),
                    this.width + (Display.images[12].getWidth() << 1), this.height + (Display.images[14].getHeight() << 1), 9);
        }
        if (graphics != null && hasFlag(8388608L) && this.background != null) {
            int color = Display.tileColor(this.background);
            // -1 means the background is not a plain color
            if (color == -1) {
                Display.drawImageTiled(graphics, this.background, this.posX, this.posY, this.baseWidth, this.baseHeight);
            } else {
                graphics.setClip(this.posX, this.posY, this.baseWidth, this.baseHeight);
                graphics.setColor(color);
                graphics.fillRect(this.posX, this.posY, this.baseWidth, this.baseHeight);
            }
        }
        if (hasFlag(4398046511104L)) {
            // image viewer: the first child holds the picture
            if (graphics != null && hasFlag(16777216L)) {
                if (this.bottomBar != null) {
                    this.baseHeight -= this.bottomBar.getHeight();
                }
                // Clips to the area above the bottom bar, then centres the picture on each axis
                // where it is smaller than the screen; a larger picture keeps the offset that
                // panning gave it. The picture item's first child must be an Image.
                graphics.setClip(0, 0, this.lastScreenWidth, this.baseHeight);
                UiComponent picture = (UiItem) this.children.elementAt(0);
                if (picture.getWidth() < Display.getScreenWidth()) {
                    picture.left = (Display.getScreenWidth() >> 1) - (picture.getWidth() >> 1);
                }
                if (picture.getHeight() < Display.getScreenHeight()) {
                    picture.top = (Display.getScreenHeight() >> 1) - (picture.getHeight() >> 1);
                }
                graphics.drawImage((Image) picture.children.elementAt(0), picture.left, picture.top, 0);
            }
        } else {
            int x = this.posX;
            int y = this.posY;
            UiItem deepestChild = getDeepestChild();
            // Children are stacked from the top, each placed below the previous one by its height.
            // The loop stops once the next child would start below the form, so later children are
            // not drawn.
            for (int i = 0; i < this.children.size() && y < this.top + this.baseHeight; i++) {
                UiItem item = (UiItem) this.children.elementAt(i);
                if (item != null) {
                    if (hasFlag(16777216L)) {
                        item.flags |= 25165824;
                    }
                    item.draw(graphics, this, x, y, this.posX, this.posY, deepestChild, false);
                    y += item.height;
                }
            }
        }
        UiItem widget = getShownBar();
        if (widget != null) {
            if (hasFlag(16777216L)) {
                widget.flags |= 25165824;
            }
            // The bar is stretched to the full screen width and placed flush with the screen
            // bottom.
            widget.setWidth(Display.getScreenWidth());
            widget.draw(graphics, null, 0, Display.getScreenHeight() - widget.getHeight(), 0, Display.getScreenHeight() - widget.getHeight(), null, false);
        }
        // Clears bits 0x1800000 (25165824), the bits that setBottomBar and image panning set on
        // the form.
        this.flags &= 0x7ffffffffe7fffffL;
    }

    /**
     * A full-screen form takes the new size outright. When the size differs from the last one
     * recorded, dialogs and popups are laid out again, then onResize runs, a layout pass goes
     * through drawForm(null), and both bars are invalidated. The new size is recorded even when
     * nothing changed.
     */
    final void setSize(int width, int height) {
        if (hasFlag(34359738368L)) {
            this.left = 0;
            this.top = 0;
            this.width = width;
            this.height = height;
        }
        if (this.lastScreenWidth != width || this.lastScreenHeight != height) {
            if (hasFlag(549755830272L)) {
                // A dialog built by showDialog has exactly three children; its header and message
                // text are fed back in to rebuild it at the new width.
                if (this.children.size() == 3) {
                    showDialog((UiItem) this.children.elementAt(0), ((UiItem) this.children.elementAt(2)).getText());
                }
            } else if (hasFlag(32768L)) {
                if (this.children != null && this.children.size() > 0) {
                    arrange((UiItem) this.children.elementAt(0), -1, -1);
                }
                if (this.anchor == null) {
                    // Without an anchor, the right and bottom edges are scaled by the ratio of new
                    // to old screen size in 10-bit fixed point, and the form hangs left and up
                    // from those edges. Example: right edge 200, screen width going from 240 to
                    // 320: 200 * 320 * 1024 / 240 = 273066, and >> 10 gives 266, so left becomes
                    // 266 - width.
                    setPosition((((((this.left + this.width) * width) << 10) / this.lastScreenWidth) >> 10) - this.width, (((((this.top + this.height) * height) << 10) / this.lastScreenHeight) >> 10) - this.height);
                } else {
                    alignToAnchor();
                }
            }
            onResize(width, height);
            invalidate();
            drawForm(null);
            invalidate();
            if (this.bottomBar != null) {
                this.bottomBar.setWidth(Display.getScreenWidth());
                this.bottomBar.invalidate();
            }
            Display.editorBar.setWidth(Display.getScreenWidth());
            Display.editorBar.invalidate();
        }
        this.lastScreenWidth = width;
        this.lastScreenHeight = height;
    }

    /**
     * Before reporting to onEvent, handles two editing events for targets with flag 4. Event 19
     * flushes the pending character, drops the focus and invalidates the form's bottom bar; event
     * 18 invalidates the editor bar.
     */
    public final void dispatchEvent(UiComponent target, int param) {
        if (target != null) {
            if (target.hasFlag(4L)) {
                if (param == 19) {
                    ((UiItem) target).flushPendingChar();
                    Display.focusedItem = null;
                    this.bottomBar.invalidate();
                } else if (param == 18) {
                    Display.editorBar.invalidate();
                }
            }
            // Exceptions from onEvent are swallowed here, so they do not propagate into the key or
            // pointer handling that called this.
            try {
                onEvent(target, param);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hook for subclasses. item is the target and type is the action, key or pointer code;
     * dispatchEvent calls it and swallows anything it throws.
     */
    protected void onEvent(UiComponent item, int type) {
    }

    /**
     * The active child sees the action first and is notified through dispatchEvent whether or not
     * it consumed it. Only an unconsumed Up (4) or Down (5) moves focus, and that counts as
     * consumed even when nothing could be selected.
     */
    protected final boolean handleAction(Form form, int code) {
        boolean result = false;
        UiComponent activeChild = getActiveChild();
        if (activeChild != null) {
            boolean consumed = activeChild.handleAction(this, code);
            dispatchEvent(activeChild, code);
            if (consumed) {
                return true;
            }
        }
        if (code == 4) {
            moveFocus(-1);
            result = true;
        } else if (code == 5) {
            moveFocus(1);
            result = true;
        }
        return result;
    }

    /**
     * Maps the key code to an action number: fire 3, left soft key 1, right soft key 2, Up 4, Down
     * 5, Right 6, Left 7, clear 22, and 20 for any other key. Every key ends by dispatching event
     * 20 to the form, followed by the action itself when it is not 20.
     */
    final void handleKey(int keyCode) {
        int action = 20;
        if (keyCode == Display.keyFire) {
            action = 3;
        } else if (keyCode == Display.keySoftLeft) {
            action = 1;
        } else if (keyCode == Display.keySoftRight) {
            action = 2;
        } else if (keyCode == Display.keyUp) {
            action = 4;
        } else if (keyCode == Display.keyDown) {
            action = 5;
        } else if (keyCode == Display.keyRight) {
            action = 6;
        } else if (keyCode == Display.keyLeft) {
            action = 7;
        } else if (keyCode == Display.keyClear) {
            action = 22;
        }
        // On a form with bit 16384, unconsumed keys are handled here. Without a three-slot bottom
        // bar, any such key sets pendingAction to -100 and raises needsRefresh. With one, a key is
        // recorded only if its slot holds an active item: left soft key slot 0, fire slot 1, right
        // soft key slot 2.
        if (hasFlag(16384L) && Display.currentTime - this.lastKeyTime > this.keyDelay) {
            boolean consumed = handleAction(this, action);
            if (!consumed) {
                if (this.bottomBar == null || this.bottomBar.children.size() != 3) {
                    this.pendingAction = -100;
                    this.needsRefresh = true;
                } else if ((action == 3 && this.bottomBar.children.elementAt(1) != null && ((UiItem) this.bottomBar.children.elementAt(1)).isActive()) || ((action == 1 && this.bottomBar.children.elementAt(0) != null && ((UiItem) this.bottomBar.children.elementAt(0)).isActive()) || (action == 2 && this.bottomBar.children.elementAt(2) != null && ((UiItem) this.bottomBar.children.elementAt(2)).isActive()))) {
                    this.pendingAction = action;
                    this.needsRefresh = true;
                }
            }
        } else {
            boolean consumed = handleAction(this, action);
            // On a popup, fire returns the deepest selected child through popup and either soft
            // key clears it; both cases raise needsRefresh.
            if (hasFlag(32768L) && !consumed) {
                if (action == 3) {
                    UiItem deepestChild = getDeepestChild();
                    if (deepestChild != null) {
                        this.popup = deepestChild;
                        this.needsRefresh = true;
                    }
                } else if (action == 1 || action == 2) {
                    this.popup = null;
                    this.needsRefresh = true;
                }
            } else if (hasFlag(4398046511104L)) {
                // image viewer: arrow keys pan the picture
                UiComponent firstChild = (UiItem) this.children.elementAt(0);
                // Panning moves the picture a tenth of the screen per key and clamps it at the
                // form's edges; Right shifts it left. Example: form width 240, picture 400 wide at
                // left -160; Right gives -184, and since -184 + 400 = 216 is below 240, left is
                // clamped to 240 - 400 = -160.
                int moveX = Display.getScreenWidth() / 10;
                int moveY = Display.getScreenHeight() / 10;
                if (action == 6) {
                    firstChild.left -= moveX;
                    if (firstChild.width + firstChild.left < this.width) {
                        firstChild.left = this.width - firstChild.width;
                    }
                    this.flags |= 25165824;
                } else if (action == 7) {
                    firstChild.left += moveX;
                    if (firstChild.left > 0) {
                        firstChild.left = 0;
                    }
                    this.flags |= 25165824;
                } else if (action == 5) {
                    firstChild.top -= moveY;
                    if (firstChild.height + firstChild.top < this.height) {
                        firstChild.top = this.height - firstChild.height;
                    }
                    this.flags |= 25165824;
                } else if (action == 4) {
                    firstChild.top += moveY;
                    if (firstChild.top > 0) {
                        firstChild.top = 0;
                    }
                    this.flags |= 25165824;
                } else if (this.bottomBar != null && action == 3 && this.bottomBar.children.elementAt(1) != null) {
                    this.needsRefresh = true;
                }
            }
            // The bar sees the action only when the form's children left it unconsumed.
            UiItem active = getShownBar();
            if (active != null && !consumed) {
                dispatchEvent(active, action);
            }
        }
        dispatchEvent(this, 20);
        if (action != 20) {
            dispatchEvent(this, action);
        }
    }

    /**
     * Routes a pointer event; x and y are the current point, and ix and iy are subtracted from
     * them to measure drags. The return value is true on every path.
     */
    public final boolean handlePointer(int type, int x, int y, int ix, int iy) {
        boolean result = true;
        if (hasFlag(4398046511104L) && type == 17 && this.bottomBar != null && y < this.lastScreenHeight - this.bottomBar.getHeight()) {
            // dragging in the image viewer is turned into arrow keys
            int dx = Display.getScreenWidth() / 10;
            int dy = Display.getScreenHeight() / 10;
            int moveY = 0;
            int moveX = 0;
            // A drag longer than a tenth of the screen on an axis becomes one arrow key opposite
            // to it, so the picture follows the finger. With a 320-pixel screen dy is 32; dragging
            // from 100 down to 140 gives 40, so Up is sent, the picture moves down by 32, and the
            // pointer position is stored in Display.lastPointerY.
            int dragY = y - iy;
            if (dragY > 0) {
                if (dragY > dy) {
                    moveY = -1;
                    Display.lastPointerY = y;
                }
            } else if (dragY < 0 && (-dragY) > dy) {
                moveY = 1;
                Display.lastPointerY = y;
            }
            if (moveY > 0) {
                handleKey(Display.keyDown);
            } else if (moveY < 0) {
                handleKey(Display.keyUp);
            }
            int dragX = x - ix;
            if (dragX > 0) {
                if (dragX > dx) {
                    moveX = -1;
                    Display.lastPointerX = x;
                }
            } else if (dragX < 0 && (-dragX) > dx) {
                moveX = 1;
                Display.lastPointerX = x;
            }
            if (moveX > 0) {
                handleKey(Display.keyRight);
            } else if (moveX < 0) {
                handleKey(Display.keyLeft);
            }
        } else if (!hasFlag(16384L) || this.bottomBar == null) {
            // On forms without bit 16384 or without a bar, a type-15 event outside the form with
            // no focused item raises needsRefresh. The first active child without flag 2147483648
            // whose vertical span contains y is selected on types 15 and 16 and receives the
            // event; a false answer to type 16 plays the error signal.
            boolean keepFormOpen = true;
            if (type == 15 && (x <= this.left || x > this.left + this.width || y <= this.top || y > this.top + this.height) && Display.focusedItem == null) {
                this.needsRefresh = true;
            }
            for (int i = 0; i < this.children.size(); i++) {
                UiItem item = (UiItem) this.children.elementAt(i);
                if (item != null && item.isActive() && !item.hasFlag(2147483648L) && y >= item.top && y <= item.top + item.height) {
                    if (type == 15 || type == 16) {
                        selectIndex(this, i);
                    }
                    keepFormOpen = item.handlePointerEvent(this, type, x, y, ix, iy);
                    if (!keepFormOpen && type == 16) {
                        Display.signal(Display.errorSignal);
                    }
                    break;
                }
            }
        }
        UiItem widget = getShownBar();
        // The bar receives every event at or below its top, in addition to any child that already
        // took the event.
        if (widget != null && y >= widget.top) {
            widget.handlePointerEvent(this, type, x, y, ix, iy);
        }
        dispatchEvent(this, type);
        return result;
    }
}
