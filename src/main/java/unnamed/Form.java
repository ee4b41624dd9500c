package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Form extends UiComponent {
    private UiItem bottomBar;
    boolean closable;
    private int lastScreenWidth;
    private int lastScreenHeight;
    private Vector highlights;
    private long lastKeyTime;
    private int keyDelay;
    int pendingAction;
    UiItem anchor;
    UiItem popup;
    boolean changed;
    boolean needsRefresh;

    public final boolean getChanged() {
        return this.changed;
    }

    public final void setHighlights(Vector vector) {
        this.highlights = vector;
    }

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

    public static final Form createDialog(int x, int y, int width, int height, int flags, UiItem bottomBarItem) {
        Form f = new Form(0, 0, 0, 0, 24576L);
        f.setBackground(Display.images[17]);
        f.setBottomBar(bottomBarItem);
        f.keyDelay = 0;
        return f;
    }

    public static final Form createWindow(int x, int y, int width, int height) {
        Form f = new Form(x, y, width, height, 549755822080L);
        f.setBackground(Display.images[17]);
        return f;
    }

    public final void showDialog(UiItem dim, String str) {
        Object first = null;
        Object second = null;
        Object third = null;
        if (this.children.size() == 3) {
            this.children.elementAt(0);
            this.children.elementAt(1);
            this.children.elementAt(2);
        }
        UiItem disabledItems = dim;
        setWidth((Display.getScreenWidth() * 3) >> 2);
        byte b = (byte) (this.width >> 3);
        UiItem text = UiItem.createList(0, 4328652800L);
        text.setHeight(text.layoutText(str, this.width - b, 131072L, 0, this.highlights, hasFlag(1099511627776L)));
        text.setText(str);
        UiItem highlightedItems = text;
        Form form = this;
        UiComponent target = this;
        if (!hasFlag(528L)) {
            for (int i = 0; i < target.children.size(); i++) {
                UiComponent item = (UiItem) target.children.elementAt(i);
                if (item != null && item == highlightedItems && item.isActive()) {
                    target.selectIndex(form, i);
                    break;
                }
            }
        }
        text.enterFirst(this);
        int totalHeight = text.height + (Display.verticalPadding(0) << 1);
        if (disabledItems != null) {
            totalHeight += dim.getHeight();
        }
        if (totalHeight < (Display.getScreenHeight() >> 2)) {
            totalHeight = Display.getScreenHeight() >> 2;
        }
        if (totalHeight > Display.getScreenHeight() - (Display.images[28].getHeight() << 1)) {
            totalHeight = Display.getScreenHeight() - (Display.images[28].getHeight() << 1);
        }
        this.left = (Display.getScreenWidth() >> 1) - (this.width >> 1);
        this.top = (Display.getScreenHeight() >> 1) - (totalHeight >> 1);
        int buttonY = totalHeight;
        if (disabledItems != null) {
            buttonY -= dim.getHeight();
        }
        int buttonY2 = (buttonY >> 1) - (text.getHeight() >> 1);
        if (buttonY2 < 0) {
            buttonY2 = 0;
        }
        UiItem button = UiItem.createSpacer(1, buttonY2, 0L);
        setHeight(totalHeight);
        if (this.children.size() < 3) {
            this.children.addElement(disabledItems);
            this.children.addElement(button);
            this.children.addElement(text);
            return;
        }
        this.children.setElementAt(disabledItems, 0);
        this.children.setElementAt(button, 1);
        this.children.setElementAt(text, 2);
    }

    public static final Form createPopup(int x, int y, int width, int height, UiItem itemParam, UiItem bottomBarItem) {
        Form f = new Form(0, y, -1, -1, 40960L);
        f.setBackground(Display.images[17]);
        f.setBottomBar(UiItem.createSoftKeys(null, UiItem.createLabel(Display.okLabel, -1, 524288L, 1), UiItem.createLabel(Display.cancelLabel, -1, 524288L, 1)));
        if (itemParam != null) {
            f.arrange(itemParam, -1, -1);
        }
        return f;
    }

    public final void arrange(UiItem itemParam, int preferredWidth, int preferredHeight) {
        if (itemParam == null) {
            return;
        }
        int totalHeight = 0;
        int totalWidth = 0;
        int i = Display.getScreenHeight() - Display.images[27].getHeight();
        int maxHeight = i - (Display.images[10].getHeight() << 2);
        i = 0;
        this.width = preferredWidth;
        for (int i2 = 0; i2 < itemParam.children.size(); i2++) {
            UiComponent columnItem2 = (UiItem) itemParam.children.elementAt(i2);
            if (columnItem2 != null) {
                // remember the height at which the rows stop fitting
                if (i == 0 && totalHeight + columnItem2.height >= maxHeight) {
                    i = totalHeight;
                }
                totalHeight += columnItem2.height;
                int contentWidth = 0;
                if (!columnItem2.hasFlag(2134L)) {
                    for (int j = 0; j < columnItem2.children.size(); j++) {
                        UiComponent actionItem = (UiItem) columnItem2.children.elementAt(j);
                        if (actionItem != null) {
                            contentWidth += actionItem.width;
                        }
                    }
                } else {
                    contentWidth = columnItem2.width;
                }
                if (contentWidth > totalWidth) {
                    totalWidth = contentWidth;
                }
            }
        }
        if (preferredWidth == -1) {
            for (int i3 = 0; i3 < itemParam.children.size(); i3++) {
                UiItem columnItem3 = (UiItem) itemParam.children.elementAt(i3);
                if (columnItem3 != null) {
                    columnItem3.setWidth(totalWidth);
                }
            }
        }
        if (itemParam.hasFlag(536870912L)) {
            totalWidth += Display.getPadding();
        }
        if (preferredWidth == -1) {
            if (totalWidth > Display.getScreenWidth()) {
                int columnItem4 = Display.getScreenWidth();
                int h = Display.getScreenWidth();
                int i4 = h >> 5;
                totalWidth = columnItem4 - i4;
            }
            this.width = totalWidth;
        } else {
            this.width = preferredWidth;
        }
        if (totalHeight > preferredHeight && preferredHeight != -1 || totalHeight > maxHeight) {
            itemParam.flags |= 33554432;
            this.width += Display.images[22].getWidth();
        }
        itemParam.flags |= 33554432;
        if (preferredHeight == -1) {
            if (totalHeight > maxHeight) {
                totalHeight = i;
            }
            this.height = totalHeight;
        } else {
            if (preferredHeight > maxHeight) {
                preferredHeight = i != 0 ? i : totalHeight;
            }
            this.height = preferredHeight;
        }
        itemParam.setHeight(totalHeight);
        if (this.children.size() == 0) {
            this.children.addElement(itemParam);
        } else {
            this.children.setElementAt(itemParam, 0);
        }
    }

    public final boolean getClosable() {
        return this.closable;
    }

    public final void setClosable(boolean z) {
        this.closable = z;
    }

    public final void setPosition(int x, int y) {
        this.left = x;
        this.top = y;
        int i = 0;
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
        int i2 = y + this.height + (Display.images[10].getHeight() << 1);
        if (this.bottomBar != null) {
            i = this.bottomBar.getHeight();
        }
        int i3 = i;
        if (i2 >= (Display.getScreenHeight() - i3) - Display.images[14].getHeight()) {
            this.top = ((Display.getScreenHeight() - i3) - Display.images[14].getHeight()) - this.height;
        }
    }

    public final void alignToAnchor() {
        if (this.anchor != null) {
            int i = this.anchor.left;
            int columnItem2 = this.anchor.top + (this.anchor.height >> 2);
            int aBoardItem = this.anchor.width;
            if (aBoardItem == -1) {
                aBoardItem = this.anchor.baseWidth;
            }
            switch ((int) (this.flags & 458752)) {
                case 65536:
                    break;
                case 131072:
                    i += (aBoardItem >> 1) - (this.width >> 1);
                    break;
                case 262144:
                    i += aBoardItem - this.width;
                    break;
                default:
                    i += aBoardItem >> 3;
                    break;
            }
            setPosition(i, columnItem2);
        }
    }

    public final void setPopup(UiItem item) {
        this.popup = item;
    }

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

    protected void onKey(int keyCode) {
    }

    protected void onKeyRelease(int keyCode) {
    }

    protected void onPointer(int x, int y) {
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    protected void onClose() {
    }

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

    private final UiItem getShownBar() {
        return (Display.focusedItem == null || Display.editorBarHidden()) ? this.bottomBar : Display.editorBar;
    }

    public final void drawForm(Graphics graphics) {
        if (hasFlag(34359738368L)) {
            this.left = 0;
            this.top = 0;
            this.width = Display.getScreenWidth();
            this.height = Display.getScreenHeight();
        }
        this.posX = this.left;
        this.posY = this.top;
        this.baseWidth = this.width;
        this.baseHeight = this.height;
        if (hasFlag(549755863040L) && hasFlag(16777216L)) {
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
            widget.setWidth(Display.getScreenWidth());
            widget.draw(graphics, null, 0, Display.getScreenHeight() - widget.getHeight(), 0, Display.getScreenHeight() - widget.getHeight(), null, false);
        }
        this.flags &= 0x7ffffffffe7fffffL;
    }

    final void setSize(int width, int height) {
        if (hasFlag(34359738368L)) {
            this.left = 0;
            this.top = 0;
            this.width = width;
            this.height = height;
        }
        if (this.lastScreenWidth != width || this.lastScreenHeight != height) {
            if (hasFlag(549755830272L)) {
                if (this.children.size() == 3) {
                    showDialog((UiItem) this.children.elementAt(0), ((UiItem) this.children.elementAt(2)).getText());
                }
            } else if (hasFlag(32768L)) {
                if (this.children != null && this.children.size() > 0) {
                    arrange((UiItem) this.children.elementAt(0), -1, -1);
                }
                if (this.anchor == null) {
                    setPosition((int) ((((((this.left + this.width) * width) << 10) / this.lastScreenWidth) >> 10) - this.width), (int) ((((((this.top + this.height) * height) << 10) / this.lastScreenHeight) >> 10) - this.height));
                } else {
                    alignToAnchor();
                }
            }
            onPointer(width, height);
            invalidate();
            drawForm((Graphics) null);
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
            try {
                onEvent(target, param);
            } catch (Exception e) {
            }
        }
    }

    protected void onEvent(UiComponent item, int type) {
    }

    protected final boolean handleAction(Form form, int code) {
        boolean result = false;
        UiComponent activeChild = getActiveChild();
        if (activeChild != null) {
            boolean flag = activeChild.handleAction(this, code);
            dispatchEvent(activeChild, code);
            if (flag) {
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
        if (hasFlag(16384L) && Display.currentTime - this.lastKeyTime > this.keyDelay) {
            boolean flag2 = handleAction(this, action);
            if (!flag2) {
                if (this.bottomBar == null || this.bottomBar.children.size() != 3) {
                    this.pendingAction = -100;
                    this.needsRefresh = true;
                } else if ((action == 3 && this.bottomBar.children.elementAt(1) != null && ((UiItem) this.bottomBar.children.elementAt(1)).isActive()) || ((action == 1 && this.bottomBar.children.elementAt(0) != null && ((UiItem) this.bottomBar.children.elementAt(0)).isActive()) || (action == 2 && this.bottomBar.children.elementAt(2) != null && ((UiItem) this.bottomBar.children.elementAt(2)).isActive()))) {
                    this.pendingAction = action;
                    this.needsRefresh = true;
                }
            }
        } else {
            boolean flag3 = handleAction(this, action);
            if (hasFlag(32768L) && !flag3) {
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
            UiItem active = getShownBar();
            if (active != null && !flag3) {
                dispatchEvent(active, action);
            }
        }
        dispatchEvent(this, 20);
        if (action != 20) {
            dispatchEvent(this, action);
        }
    }

    public final boolean handlePointer(int type, int x, int y, int ix, int iy) {
        boolean result = true;
        if (hasFlag(4398046511104L) && type == 17 && this.bottomBar != null && y < this.lastScreenHeight - this.bottomBar.getHeight()) {
            // dragging in the image viewer is turned into arrow keys
            int dx = Display.getScreenWidth() / 10;
            int dy = Display.getScreenHeight() / 10;
            int moveY = 0;
            int moveX = 0;
            int topIndex = y - iy;
            if (topIndex > 0) {
                if (topIndex > dy) {
                    moveY = -1;
                    Display.lastPointerY = y;
                }
            } else if (topIndex < 0 && (-topIndex) > dy) {
                moveY = 1;
                Display.lastPointerY = y;
            }
            if (moveY > 0) {
                handleKey(Display.keyDown);
            } else if (moveY < 0) {
                handleKey(Display.keyUp);
            }
            int bottomIndex = x - ix;
            if (bottomIndex > 0) {
                if (bottomIndex > dx) {
                    moveX = -1;
                    Display.lastPointerX = x;
                }
            } else if (bottomIndex < 0 && (-bottomIndex) > dx) {
                moveX = 1;
                Display.lastPointerX = x;
            }
            if (moveX > 0) {
                handleKey(Display.keyRight);
            } else if (moveX < 0) {
                handleKey(Display.keyLeft);
            }
        } else if (!hasFlag(16384L) || this.bottomBar == null) {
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
        if (widget != null && y >= widget.top) {
            widget.handlePointerEvent(this, type, x, y, ix, iy);
        }
        dispatchEvent(this, type);
        return result;
    }
}
