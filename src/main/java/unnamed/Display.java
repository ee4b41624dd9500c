/*
 * Runs a full-screen MIDP canvas as one shared engine: the first instance built owns the LCD, an
 * off-screen buffer and a frame thread, and the rest of the program reaches it through static
 * methods. Key and pointer callbacks only queue events. Each frame, under lock, advances the
 * throttles and drains that queue into the top modal or the current form. It then drops modals
 * flagged for refresh, calls the main screen's tick and the current form's onOpen, and paints the
 * current form, modals and overlay into the buffer before repainting. showForm blocks its caller
 * until its modal leaves the stack, and waitCommand does the same for native screens through
 * commandAction. The other methods are helpers for skin and bitmap-font drawing, a stored display
 * config, a lenient reader for JSON-like text, number parsing and GIF frame splitting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

// The UI engine: a full-screen canvas behind a static facade. It keeps the screen stack,
// runs the frame loop on its own thread, paints the skin and the bitmap fonts, and turns
// keys and taps into the actions that Form.handleKey and Form.handlePointer read.
public class Display extends Canvas implements Runnable, CommandListener {
    /**
     * The first Display constructed; the event callbacks, repaint and native-screen switching in
     * the static methods all go through it.
     */
    private static Display instance = null;
    private static MIDlet midlet;
    private static javax.microedition.lcdui.Display lcd;
    /**
     * Guards the screen state, the frame and the buffer; showForm also waits on it so that a
     * closing modal can wake its caller.
     */
    private static final Object lock = new Object();
    /**
     * Monitor for waitCommand, kept apart from lock so that the frame loop can go on while a
     * native screen is open.
     */
    private static final Object prompt = new Object();
    private static Command answer;
    /**
     * The frame thread, created once by finishLoading; showForm compares against it to decide
     * whether it must run frames itself.
     */
    private static Thread loop = null;

    /**
     * Every frame and showProgress draw into this image, and paint only copies it to the screen;
     * sizeChanged replaces it with one of the new size.
     */
    private static Image buffer;
    private static int width;
    private static int height;
    /**
     * Orientation at start-up; rotated is measured against it, not against portrait.
     */
    private static boolean startedLandscape;

    private static Form current = null;
    private static Form mainScreen = null;
    private static Form overlay = null;
    private static Form activeForm = null;
    private static Form editorForm = null;
    /**
     * Open dialogs, bottom first; the last element is the one that receives input and is painted
     * above the others.
     */
    private static Vector modals = new Vector(2);
    /**
     * Queued input as int[3] {type, a, b}: type 0 is a key with its code and the raw code, and 15,
     * 16 and 17 are pointer press, release and drag with x and y.
     */
    private static Vector events = new Vector(8);
    /**
     * The raw key code only while dispatch runs handleKey, and -1 at all other times; pollKey
     * exposes it.
     */
    private static int currentKey = -1;
    /**
     * Set when playSound queues a key for a tap, so that one press queues only one key until the
     * next pointer press clears it.
     */
    private static boolean injected = false;
    private static boolean inTick = false;
    private static boolean inOpen = false;

    private static boolean paused = false;
    private static boolean suspended = false;
    private static boolean inputBlocked = false;
    private static boolean refreshLocked = false;
    private static boolean uiLocked = false;
    private static boolean screenSaver = false;
    private static boolean autoLock = false;
    /**
     * Idle time in milliseconds before frame turns the screen saver on; saved with autoLock by
     * saveConfig.
     */
    private static int lockDelay = 60000;
    /**
     * Time of the last dispatched event or setUiLocked call; the idle timer counts from here.
     */
    private static long lastInput = 0;
    private static UiItem rootItem = null;

    /**
     * Sprite entries added by addFont; a font index is a position in this vector.
     */
    private static Vector fonts = new Vector(2);
    private static int padding = 4;

    public static Image[] images;
    public static int backgroundColor = 0x808080;
    public static Vector throttles;
    public static Vector animations;
    public static Throttle textAnimation;
    public static long currentTime = 0;
    public static int animTick = 0;

    /**
     * Default key codes; applyConfig can replace the soft, clear and fire codes with the device's
     * values. dispatch maps other keys through game actions onto the first five.
     */
    public static int keyUp = -1;
    public static int keyDown = -2;
    public static int keyLeft = -3;
    public static int keyRight = -4;
    public static int keyFire = -5;
    public static int keySoftLeft = -6;
    public static int keySoftRight = -7;
    public static int keyClear = -8;
    public static String[] keyStrings = {" 0", ".,?!'\"-()@/:_1", "abc\u0105\u01072", "def\u01193", "ghi4", "jkl\u01425", "mno\u0144\u00f36", "pqrs\u015b7", "tuv8", "wxyz\u017a\u017c9"};
    public static boolean upperCase = false;
    public static boolean numericOnly = false;
    public static boolean popupMode = false;
    public static UiItem focusedItem = null;
    public static UiItem editorBar = null;
    public static int lastPointerX = 0;
    public static int lastPointerY = 0;
    public static int soundFirst = 1;
    public static int soundSecond = 3;
    public static int soundDefault = 2;
    public static int errorSignal = 100;

    public static boolean forceRgbCrop = false;
    public static boolean availableSupport = true;
    public static boolean rotationSupported = false;
    public static boolean rotated = false;

    public static String okLabel;
    public static String cancelLabel;
    public static String editLabel;
    public static String screenSaverLabel;
    public static String touchScreenSaverLabel;

    public Display(MIDlet m) {
        midlet = m;
        // Only the first instance takes over the display; a later one just updates midlet and
        // leaves all other state alone.
        if (instance != null) {
            return;
        }
        instance = this;
        lcd = javax.microedition.lcdui.Display.getDisplay(m);
        setFullScreenMode(true);
        lcd.setCurrent(this);
        width = getWidth();
        height = getHeight();
        // The buffer and the landscape flag are sized from the canvas after full-screen mode is
        // set, so the soft-key area is counted in.
        startedLandscape = width > height;
        buffer = Image.createImage(width, height);
        throttles = new Vector(4);
        animations = new Vector(4);
        textAnimation = new Throttle(400);
        currentTime = System.currentTimeMillis();
        lastInput = currentTime;
        RmsStore store = new RmsStore("displayConfig");
        // The config record holds five bytes: the auto-lock flag, then lockDelay as a big-endian
        // int. Records of any other length or a failed open leave the defaults of off and 60000
        // ms.
        if (store.open(4, false) == 0) {
            byte[] data = store.readBytes(1);
            store.close();
            if (data != null && data.length == 5) {
                autoLock = data[0] != 0;
                // Each byte is masked with 0xff before shifting so that sign extension cannot
                // spread into the higher bytes; bytes 0,0,0xEA,0x60 give 60000.
                lockDelay = ((data[1] & 0xff) << 24) | ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
            }
        }
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void init() {
        // Needs okLabel and cancelLabel set first, since the soft-key labels are built from them
        // at this point.
        editorBar = UiItem.createSoftKeys(UiItem.createLabel(okLabel, -1, 524288L, 1), null, UiItem.createLabel(cancelLabel, -1, 524288L, 1));
    }

    public void finishLoading() {
        synchronized (lock) {
            // Checked under lock so that repeated calls start only one frame thread.
            if (loop == null) {
                loop = new Thread(instance);
                loop.start();
            }
        }
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (RuntimeException e) {
                // A failing frame is printed and the loop goes on, so one bad handler does not
                // stop the UI.
                e.printStackTrace();
            }
            // Aims at one frame every 50 ms but always sleeps at least 10 ms: a 35 ms frame sleeps
            // 15, and a 45 ms frame sleeps 10, not 5.
            long rest = 50 - (System.currentTimeMillis() - start);
            pause(rest > 10 ? (int) rest : 10);
        }
    }

    // one frame: clock, throttles, input, the screens' ticks, then the picture
    private static void frame() {
        synchronized (lock) {
            // While paused or suspended nothing advances, not even currentTime, so the first frame
            // after resuming sees the whole gap as elapsed.
            if (paused || suspended) {
                return;
            }
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - currentTime);
            currentTime = now;
            animTick++;
            for (int i = 0; i < throttles.size(); i++) {
                ((Throttle) throttles.elementAt(i)).update(now);
            }
            for (int i = 0; i < animations.size(); i++) {
                ((Throttle) animations.elementAt(i)).update(now);
            }
            textAnimation.update(now);
            // Events are handled in arrival order, all of them within this one frame, before any
            // screen ticks or paints.
            while (events.size() > 0) {
                int[] event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
                dispatch(event);
            }
            // Walks backwards so that removing an element does not shift the ones still to visit;
            // notifyAll wakes the showForm call waiting for that modal.
            for (int i = modals.size() - 1; i >= 0; i--) {
                Form modal = (Form) modals.elementAt(i);
                if (modal.needsRefresh) {
                    modals.removeElementAt(i);
                    lock.notifyAll();
                }
            }
            // a modal opened by one of these hooks runs frames of its own, which go on calling the other but not that one again
            if (mainScreen != null && !inTick) {
                inTick = true;
                try {
                    mainScreen.onTick(elapsed);
                } finally {
                    inTick = false;
                }
            }
            if (current != null && !inOpen) {
                inOpen = true;
                try {
                    current.onOpen();
                } finally {
                    inOpen = false;
                }
            }
            // With autoLock on and a lockDelay of 60000, the saver starts on the first frame more
            // than 60 s after the last input, unless the UI is already locked.
            if (autoLock && !uiLocked && !screenSaver && now - lastInput > lockDelay) {
                screenSaver = true;
            }
            paintAll();
        }
        // Runs after the lock is released, so the frame thread does not hold it while waiting for
        // the paint on the event thread, where sizeChanged may be waiting for the lock.
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void dispatch(int[] event) {
        lastInput = currentTime;
        // While the saver is shown, a key or a pointer press only clears it and is otherwise
        // dropped; drags and releases are ignored, though each still counts as input for the idle
        // timer.
        if (screenSaver) {
            if (event[0] == 0 || event[0] == 15) {
                screenSaver = false;
            }
            return;
        }
        if (inputBlocked || refreshLocked) {
            return;
        }
        // Input goes to the topmost modal, or to the current form when no modal is open.
        Form target = modals.size() > 0 ? (Form) modals.lastElement() : current;
        if (target == null) {
            return;
        }
        activeForm = target;
        // Remembers whether an item already had focus, so that a focus newly gained in this event
        // can mark its form as the editor's form.
        UiItem editing = focusedItem;
        if (event[0] == 0) {
            int code = event[1];
            // Key code 35 is the pound key of MIDP; with an item focused it only switches letter
            // case and the form never sees it.
            if (code == 35 && focusedItem != null) {
                upperCase = !upperCase;
                return;
            }
            currentKey = event[2];
            // Digit keys (codes 48 to 57) and the soft, clear and fire codes pass through
            // unchanged; any other code is turned into the engine's direction or fire codes
            // through its game action.
            if (code != keyFire && code != keySoftLeft && code != keySoftRight && code != keyClear && (code < 48 || code > 57)) {
                try {
                    switch (instance.getGameAction(code)) {
                        case UP: code = keyUp; break;
                        case DOWN: code = keyDown; break;
                        case LEFT: code = keyLeft; break;
                        case RIGHT: code = keyRight; break;
                        case FIRE: code = keyFire; break;
                    }
                } catch (Exception e) {
                }
            }
            target.handleKey(code);
            currentKey = -1;
        } else {
            // A press records where the pointer went down and re-arms playSound; releases and
            // drags get this start point as the last two arguments.
            if (event[0] == 15) {
                lastPointerX = event[1];
                lastPointerY = event[2];
                injected = false;
            }
            target.handlePointer(event[0], event[1], event[2], lastPointerX, lastPointerY);
        }
        if (editing == null && focusedItem != null) {
            editorForm = target;
        }
    }

    private static void paintAll() {
        Graphics g = buffer.getGraphics();
        g.setClip(0, 0, width, height);
        // The saver screen replaces all forms: it draws the background, a centred label in font 0
        // and, when set, rootItem stretched along the bottom edge.
        if (screenSaver) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
            // Touch devices get their own label.
            String label = instance.hasPointerEvents() ? touchScreenSaverLabel : screenSaverLabel;
            drawString(g, label, 0, (width - stringWidth(label, 0)) >> 1, height >> 1);
            if (rootItem != null) {
                int y = height - rootItem.getHeight();
                rootItem.setWidth(width);
                rootItem.invalidate();
                rootItem.draw(g, null, 0, y, 0, y, null, false);
            }
            return;
        }
        // Painted bottom to top: the current form, each modal in stack order, then the overlay, so
        // each later one covers the earlier.
        if (current != null) {
            paintForm(g, current);
        }
        for (int i = 0; i < modals.size(); i++) {
            paintForm(g, (Form) modals.elementAt(i));
        }
        if (overlay != null) {
            paintForm(g, overlay);
        }
    }

    private static void paintForm(Graphics g, Form form) {
        g.setClip(0, 0, width, height);
        // activeForm is set before drawing so that editorBarHidden answers for the form being
        // painted.
        activeForm = form;
        // Every form is invalidated and fully redrawn on every frame.
        form.invalidate();
        form.drawForm(g);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Callbacks only queue events; frame handles them later on the frame thread under lock.
        // The raw code is also stored as the event's third value.
        post(0, keyCode, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        post(0, keyCode, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        post(15, x, y);
    }

    protected void pointerReleased(int x, int y) {
        post(16, x, y);
    }

    protected void pointerDragged(int x, int y) {
        post(17, x, y);
    }

    protected void sizeChanged(int w, int h) {
        synchronized (lock) {
            // Ignores non-positive sizes and unchanged sizes. Otherwise it rebuilds the buffer and
            // tells the main screen, the current form and every modal of the new size.
            if (instance == null || w <= 0 || h <= 0 || (w == width && h == height)) {
                return;
            }
            width = w;
            height = h;
            // True when orientation differs from the start: a canvas that began at 240x320 and is
            // now 320x240 gives (true != false), so rotated is true.
            rotated = (w > h) != startedLandscape;
            buffer = Image.createImage(w, h);
            if (mainScreen != null) {
                mainScreen.onWidthChange(w);
            }
            if (current != null) {
                current.setSize(w, h);
            }
            for (int i = 0; i < modals.size(); i++) {
                ((Form) modals.elementAt(i)).setSize(w, h);
            }
        }
    }

    private static void post(int type, int a, int b) {
        // Synchronized on the queue itself, not on lock, so that the event thread is never blocked
        // by a long frame.
        synchronized (events) {
            events.addElement(new int[]{type, a, b});
        }
    }

    public static Object getLock() {
        return lock;
    }

    public static void setMainScreen(Form form) {
        mainScreen = form;
    }

    public static void show(Form form) {
        synchronized (lock) {
            // onHide is not called when the same form is shown again, but onShow always is; focus
            // is cleared on every switch.
            if (current != null && current != form) {
                current.onHide();
            }
            focusedItem = null;
            current = form;
            form.setSize(width, height);
            form.invalidate();
            form.onShow();
        }
    }

    public static Form getCurrent() {
        return current;
    }

    public static void setCurrentForm(Form form) {
        synchronized (lock) {
            overlay = form;
            form.invalidate();
        }
    }

    public static Form getCurrentPopup() {
        return overlay;
    }

    public static void hideForm(Form form) {
        synchronized (lock) {
            if (overlay == form) {
                overlay = null;
            }
            // Closing any form also lifts the input block, whether or not the form was open.
            inputBlocked = false;
            // notifyAll only when the form was a modal, waking the showForm that waits for it.
            if (modals.removeElement(form)) {
                lock.notifyAll();
            }
        }
    }

    public static void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    public static void setUiLocked(boolean locked) {
        uiLocked = locked;
        // Also restarts the idle timer, so the saver does not start right after an unlock.
        lastInput = currentTime;
    }

    public static void lockRefresh(boolean locked) {
        refreshLocked = locked;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }

    public static void setSuspended(boolean value) {
        suspended = value;
    }

    public static void resume() {
        // Puts the canvas back on the LCD and invalidates the current form.
        lcd.setCurrent(instance);
        if (current != null) {
            current.invalidate();
        }
    }

    public static void setRootItem(UiItem item) {
        rootItem = item;
    }

    public static void setEditorBar(UiItem bar) {
        editorBar = bar;
    }

    public static boolean isKeyLocked() {
        return screenSaver;
    }

    public static boolean editorBarHidden() {
        // True while the form being painted or given input is not the one where an item last
        // gained focus.
        return activeForm != editorForm;
    }

    public static void setKeyLock(boolean on) {
        screenSaver = on;
    }

    public static void sendToBackground() {
        lcd.setCurrent(null);
    }

    public static boolean isInBackground() {
        return !instance.isShown();
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Runs a dialog or popup until one of its keys closes it; returns the action that did
    public static int showForm(Form form) {
        // Resets the form's result and selection before it opens; both are read back after it
        // closes.
        form.pendingAction = -100;
        form.needsRefresh = false;
        form.popup = null;
        form.setClosable(true);
        synchronized (lock) {
            form.setSize(width, height);
            form.invalidate();
            modals.addElement(form);
            // Loops until hideForm or a frame that sees needsRefresh removes the form. Called from
            // another thread, it only waits while the frame thread drives the dialog.
            while (modals.contains(form)) {
                // When the caller is the frame thread itself, the normal loop is blocked here, so
                // frames must be run from inside this wait; lock is reentrant, so frame can take
                // it again.
                if (Thread.currentThread() == loop) {
                    frame();
                }
                // waiting frees the lock, so that sizeChanged on the event thread is not held up
                try {
                    lock.wait(50);
                } catch (InterruptedException e) {
                }
            }
            // The form below may have been covered, so it is invalidated before returning.
            if (current != null) {
                current.invalidate();
            }
        }
        return form.pendingAction;
    }

    public static UiItem selectItem(Form popup, UiItem anchor, int align) {
        popup.anchor = anchor;
        // Replaces the flag bits under the mask 0x70000 with align before the popup places itself
        // against the anchor.
        popup.flags = (popup.flags & ~0x70000L) | align;
        popup.alignToAnchor();
        showForm(popup);
        // showForm cleared popup.popup, so this is null unless the popup set a selection while
        // open.
        return popup.popup;
    }

    public static UiItem waitForSelection(Form popup) {
        showForm(popup);
        return popup.popup;
    }

    // Native text entry; null when cancelled
    public static String promptText(String title, String text, int maxSize, int constraints) {
        if (text == null) {
            text = "";
        }
        // The box's limit is raised to fit the starting text, and to at least 1, since TextBox
        // rejects a zero maximum.
        if (maxSize < text.length()) {
            maxSize = text.length();
        }
        TextBox box = new TextBox(title, null, maxSize > 0 ? maxSize : 1, constraints);
        try {
            // setString throws when the text breaks the constraints; the box then opens empty
            // rather than failing.
            box.setString(text);
        } catch (Exception e) {
        }
        Command ok = new Command(okLabel != null ? okLabel : "OK", Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(cancelLabel != null ? cancelLabel : "Cancel", Command.CANCEL, 2));
        // Only the OK command returns the edited text; the cancel command gives null.
        return waitCommand(box) == ok ? box.getString() : null;
    }

    public static String transformText(String title, String text, int maxSize, int constraints) {
        String result = promptText(title, text, maxSize, constraints);
        // A cancelled prompt gives back the starting text, so callers always get a string when
        // text is not null.
        return result == null ? text : result;
    }

    public static void copyToClipboard(String text) {
        // Shows the text in a native box with no constraints, where the user can copy it; the
        // result is ignored.
        promptText(null, text, text.length(), 0);
    }

    // Shows a native screen until one of its commands is chosen
    private static Command waitCommand(Displayable screen) {
        synchronized (prompt) {
            answer = null;
            screen.setCommandListener(instance);
            lcd.setCurrent(screen);
            // Loops until commandAction records a command, since a wait can also end without a
            // notify.
            while (answer == null) {
                try {
                    prompt.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // The canvas comes back and the current form is invalidated after any answer, so the next
        // frame redraws over the native screen.
        lcd.setCurrent(instance);
        if (current != null) {
            current.invalidate();
        }
        return answer;
    }

    public void commandAction(Command c, Displayable d) {
        synchronized (prompt) {
            // Set and notified under the same monitor that waitCommand waits on, so the answer
            // cannot be missed between its check and its wait.
            answer = c;
            prompt.notifyAll();
        }
    }

    public static boolean showDialog(String title, String text, String leftLabel, String rightLabel) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Command left = new Command(leftLabel != null ? leftLabel : "OK", Command.OK, 1);
        alert.addCommand(left);
        if (rightLabel != null) {
            alert.addCommand(new Command(rightLabel, Command.CANCEL, 2));
        }
        // True only when the left command is chosen; the right command gives false.
        return waitCommand(alert) == left;
    }

    public static String showChoice(String title, String closeLabel, String[] options) {
        List list = new List(title, List.IMPLICIT);
        for (int i = 0; i < options.length; i++) {
            list.append(options[i], null);
        }
        list.addCommand(new Command(closeLabel != null ? closeLabel : "Close", Command.EXIT, 1));
        Command c = waitCommand(list);
        // An implicit list reports a pick as SELECT_COMMAND, which returns that option; the close
        // command gives null.
        return c == List.SELECT_COMMAND && list.getSelectedIndex() >= 0 ? options[list.getSelectedIndex()] : null;
    }

    // The start-up screen, drawn before the skin is there
    public static void showProgress(int step, int total, String title, String detail, Image extra) {
        // Uses the platform font because the bitmap fonts may not be loaded yet. It draws into the
        // same buffer as the frames and repaints at once.
        synchronized (lock) {
            Graphics g = buffer.getGraphics();
            Font font = Font.getDefaultFont();
            int line = font.getHeight();
            int barWidth = width - (width >> 2);
            int y = (height >> 1) - line * 2;
            g.setFont(font);
            g.setClip(0, 0, width, height);
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            if (title != null) {
                g.drawString(title, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += line + 4;
            g.drawRect((width - barWidth) >> 1, y, barWidth, line >> 1);
            // The bar is three quarters of the screen width; on a 240 px screen it is 180 px, and
            // step 3 of 4 fills 180*3/4 = 135 px. step is capped at total, and a total of 0 leaves
            // it empty.
            g.fillRect((width - barWidth) >> 1, y, total > 0 ? barWidth * Math.min(step, total) / total : 0, line >> 1);
            if (detail != null) {
                g.drawString(detail, width >> 1, y + line, Graphics.TOP | Graphics.HCENTER);
            }
            if (extra != null) {
                g.drawImage(extra, width >> 1, y + line * 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        instance.repaint();
        instance.serviceRepaints();
    }

    public static int getScreenWidth() {
        return width;
    }

    public static int getScreenHeight() {
        return height;
    }

    public static void setBorder(int border) {
        padding = border;
    }

    public static int getPadding() {
        return padding;
    }

    public static int verticalPadding(int font) {
        // Half the font's height, or 0 when no font is loaded.
        return getFontHeight(font) >> 1;
    }

    public static void setSkinImages(Image[] skin) {
        images = skin;
    }

    public static void setListColor(int color) {
        // Keeps only the 24 RGB bits of the colour.
        backgroundColor = color & 0xffffff;
    }

    // A w x h image tiled with src, alpha kept
    public static Image tileImage(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        int[] pixels = new int[sw * sh];
        src.getRGB(pixels, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Wraps source coordinates with modulo: a 4x2 source tiled to width 10 takes x = 9
                // from source column 9 % 4 = 1.
                out[y * w + x] = pixels[(y % sh) * sw + (x % sw)];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    // The colour of a 1x1 image (the skin's plain colours); -1 for any other image
    public static int tileColor(Image img) {
        if (img == null || img.getWidth() != 1 || img.getHeight() != 1) {
            return -1;
        }
        int[] pixel = new int[1];
        img.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // The alpha byte is dropped, so the result is always 0..0xffffff and cannot clash with -1.
        return pixel[0] & 0xffffff;
    }

    public static void drawImageTiled(Graphics g, Image img, int x, int y, int w, int h) {
        if (g == null || img == null) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // The clip is narrowed to the target box so that tiles at the right and bottom edges are
        // cut off; the caller's clip is restored afterwards.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += img.getHeight()) {
            for (int tx = x; tx < x + w; tx += img.getWidth()) {
                g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // A border of eight skin pieces from images[base]: corners at +0,+2,+4,+6, edges between
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int base) {
        if (g == null) {
            return;
        }
        // Needs images[base] to images[base + 7]: +1 top, +3 right, +5 bottom and +7 left edges
        // are tiled between the corners. The corners are drawn last, on top of the edges.
        Image tl = images[base], tr = images[base + 2], br = images[base + 4], bl = images[base + 6];
        drawImageTiled(g, images[base + 1], x + tl.getWidth(), y, w - tl.getWidth() - tr.getWidth(), images[base + 1].getHeight());
        drawImageTiled(g, images[base + 5], x + bl.getWidth(), y + h - images[base + 5].getHeight(), w - bl.getWidth() - br.getWidth(), images[base + 5].getHeight());
        drawImageTiled(g, images[base + 7], x, y + tl.getHeight(), images[base + 7].getWidth(), h - tl.getHeight() - bl.getHeight());
        drawImageTiled(g, images[base + 3], x + w - images[base + 3].getWidth(), y + tr.getHeight(), images[base + 3].getWidth(), h - tr.getHeight() - br.getHeight());
        g.drawImage(tl, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tr, x + w - tr.getWidth(), y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(br, x + w - br.getWidth(), y + h - br.getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawImage(bl, x, y + h - bl.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    // A bitmap font: one row of glyphs, ranges are [start,end) pairs in glyph order
    public static void addFont(Image strip, int[] ranges, byte[] widths, int fontHeight) {
        Sprite font = new Sprite();
        font.image = strip;
        font.ranges = ranges;
        font.widths = widths;
        font.height = fontHeight;
        // Each glyph's x in the strip is the sum of the widths before it: widths {3,5,4} give
        // offsets {0,3,8}.
        font.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; i++) {
            font.offsets[i] = font.offsets[i - 1] + widths[i - 1];
        }
        fonts.addElement(font);
    }

    private static Sprite font(int index) {
        if (fonts.size() == 0) {
            return null;
        }
        // An index out of range falls back to font 0; with no fonts at all, callers get null and
        // treat every glyph as missing.
        return (Sprite) fonts.elementAt(index >= 0 && index < fonts.size() ? index : 0);
    }

    /**
     * Maps a character to its glyph by counting through the ranges in order. With ranges
     * {32,127,260,262}, 'A' is glyph 65 - 32 = 33 and char 261 is glyph 95 + 1 = 96. A character
     * outside every range, or past the widths table, gives -1.
     */
    private static int glyph(Sprite font, char c) {
        int base = 0;
        for (int i = 0; i + 1 < font.ranges.length; i += 2) {
            if (c >= font.ranges[i] && c < font.ranges[i + 1]) {
                int index = base + c - font.ranges[i];
                return index < font.widths.length ? index : -1;
            }
            base += font.ranges[i + 1] - font.ranges[i];
        }
        return -1;
    }

    public static int charWidth(char c, int fontIndex) {
        Sprite font = font(fontIndex);
        int index = font == null ? -1 : glyph(font, c);
        // Missing glyphs and missing fonts measure 0 and are skipped when drawing.
        return index < 0 ? 0 : font.widths[index];
    }

    public static int getFontHeight(int fontIndex) {
        Sprite font = font(fontIndex);
        return font == null ? 0 : font.height;
    }

    public static int stringWidth(String s, int fontIndex) {
        int w = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            w += charWidth(s.charAt(i), fontIndex);
        }
        return w;
    }

    public static int drawChar(Graphics g, char c, int fontIndex, int x, int y) {
        Sprite font = font(fontIndex);
        int index = font == null ? -1 : glyph(font, c);
        if (index < 0) {
            return 0;
        }
        int w = font.widths[index];
        // With a null Graphics the glyph is only measured, so the drawing methods can also serve
        // to size text.
        if (g != null && w > 0) {
            g.drawRegion(font.image, font.offsets[index], 0, w, font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return w;
    }

    public static int drawString(Graphics g, String s, int fontIndex, int x, int y) {
        return drawClippedString(g, s, fontIndex, x, y, Integer.MAX_VALUE);
    }

    public static int drawClippedString(Graphics g, String s, int fontIndex, int x, int y, int maxWidth) {
        int w = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            // Stops at the first character that would pass maxWidth, even if narrower ones follow;
            // the return value is the width actually drawn.
            if (w + charWidth(c, fontIndex) > maxWidth) {
                break;
            }
            w += drawChar(g, c, fontIndex, x + w, y);
        }
        return w;
    }

    public static int pollKey() {
        return currentKey;
    }

    // A tap on a soft-key bar or an item acts as the key of that action
    public static void playSound(int action) {
        // Ignores further calls until the next pointer press in dispatch clears injected.
        if (injected) {
            return;
        }
        injected = true;
        // Action 1 queues the left soft key, action 2 the right one, and any other value the fire
        // key, with -1 as the raw code.
        post(0, action == 1 ? keySoftLeft : action == 2 ? keySoftRight : keyFire, -1);
    }

    public static void signal(int ms) {
        lcd.vibrate(ms);
    }

    public static void setBacklight(boolean on) {
        // Sets autoLock, the flag that lets frame start the screen saver after lockDelay idle ms;
        // saveConfig stores it.
        autoLock = on;
    }

    public static boolean isBacklightOn() {
        return autoLock;
    }

    public static void setRefreshInterval(int ms) {
        // Sets lockDelay, the idle time in milliseconds before the screen saver starts.
        lockDelay = ms;
    }

    public static int getRefreshInterval() {
        return lockDelay;
    }

    public static void saveConfig() {
        RmsStore store = new RmsStore("displayConfig");
        if (store.open(5, false) == 0) {
            // Same five-byte layout as the constructor reads: the flag, then lockDelay high byte
            // first; the narrowing casts keep just the low 8 bits of each shift.
            store.writeBytes(new byte[]{(byte) (autoLock ? 1 : 0), (byte) (lockDelay >> 24), (byte) (lockDelay >> 16), (byte) (lockDelay >> 8), (byte) lockDelay});
            store.close();
        }
    }

    // The device settings from getinfo's "config"
    public static void applyConfig(String config) {
        keySoftLeft = configInt(config, "keySoftLeft", keySoftLeft);
        keySoftRight = configInt(config, "keySoftRight", keySoftRight);
        keyClear = configInt(config, "keyClear", keyClear);
        keyFire = configInt(config, "keyFire", keyFire);
        // The flags are read as numbers, and only exactly 1 turns one on.
        rotationSupported = configInt(config, "rotationSupported", rotationSupported ? 1 : 0) == 1;
        forceRgbCrop = configInt(config, "forceRgbCrop", forceRgbCrop ? 1 : 0) == 1;
        availableSupport = configInt(config, "availableSupport", availableSupport ? 1 : 0) == 1;
        popupMode = configInt(config, "popupMode", popupMode ? 1 : 0) == 1;
        numericOnly = configInt(config, "numericOnly", numericOnly ? 1 : 0) == 1;
    }

    private static int configInt(String config, String key, int value) {
        try {
            // A missing key or a non-numeric value throws inside this try, and the current value
            // is kept.
            return Integer.parseInt(getField(config, key).trim());
        } catch (Exception e) {
            return value;
        }
    }

    public static boolean openUrl(String url) {
        try {
            // platformRequest throws for a URL the device cannot handle, which gives false.
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean dial(String number) {
        return openUrl("tel:" + number);
    }

    public static boolean sendSms(String number, String text) {
        return openUrl("sms:" + number + "?body=" + text);
    }

    public static String getVersion(boolean full) {
        String version = midlet.getAppProperty("MIDlet-Version");
        // The full form puts the MIDlet name before the version.
        return full ? midlet.getAppProperty("MIDlet-Name") + " " + version : version;
    }

    public static String getPlatform() {
        return System.getProperty("microedition.platform");
    }

    public static int getMemorySize() {
        return (int) Runtime.getRuntime().totalMemory();
    }

    // The value of "key": in the server's JSON-like documents, at any depth; objects and
    // arrays come with their brackets, strings without their quotes and not unescaped
    public static String getField(String doc, String key) {
        if (doc == null || key == null) {
            return null;
        }
        String quoted = "\"" + key + "\"";
        int pos = 0;
        // Keeps searching after a match not followed by a colon, so a key text found as a value is
        // skipped: in {"a":"key","key":5} the second "key" gives "5". Returns the first match in
        // text order at any depth.
        while ((pos = doc.indexOf(quoted, pos)) != -1) {
            int p = skipSpace(doc, pos + quoted.length());
            if (p < doc.length() && doc.charAt(p) == ':') {
                return valueAt(doc, skipSpace(doc, p + 1));
            }
            pos++;
        }
        return null;
    }

    // The name of the first top-level member of an object whose value ends after pos
    public static String findTokenAt(String doc, int pos) {
        if (doc == null) {
            return null;
        }
        int p = skipSpace(doc, 0);
        if (p >= doc.length() || doc.charAt(p) != '{') {
            return null;
        }
        p = skipSpace(doc, p + 1);
        // Walks the members of the outermost object only, skipping each value whole; any malformed
        // member or separator ends the walk with null.
        while (p < doc.length() && doc.charAt(p) == '"') {
            int keyEnd = valueEnd(doc, p);
            int colon = keyEnd < 0 ? doc.length() : skipSpace(doc, keyEnd);
            if (colon >= doc.length() || doc.charAt(colon) != ':') {
                return null;
            }
            int end = valueEnd(doc, skipSpace(doc, colon + 1));
            if (end < 0) {
                return null;
            }
            // With {"a":1,"b":[2,3]} and pos 8, the value of a ends at 6 and that of b at 16, so
            // the answer is "b".
            if (end > pos) {
                return doc.substring(p + 1, keyEnd - 1);
            }
            p = skipSpace(doc, end);
            if (p >= doc.length() || doc.charAt(p) != ',') {
                return null;
            }
            p = skipSpace(doc, p + 1);
        }
        return null;
    }

    public static String findTokenEnd(String doc, String key, int pos) {
        if (doc == null || key == null) {
            return null;
        }
        // Reads the value of the last occurrence of the key at or before pos; with none, the
        // search starts from pos instead.
        int start = doc.lastIndexOf("\"" + key + "\"", pos);
        return getField(doc.substring(start < 0 ? Math.min(pos, doc.length()) : start), key);
    }

    private static int skipSpace(String doc, int p) {
        while (p < doc.length() && doc.charAt(p) <= ' ') {
            p++;
        }
        return p;
    }

    private static String valueAt(String doc, int p) {
        int end = valueEnd(doc, p);
        if (end < 0) {
            return null;
        }
        if (doc.charAt(p) == '"') {
            return doc.substring(p + 1, end - 1);
        }
        String value = doc.substring(p, end);
        // A bare null literal becomes Java null; other scalars such as numbers and true are
        // returned as text.
        return value.equals("null") ? null : value;
    }

    // The index just past the value that starts at p; -1 when there is none
    private static int valueEnd(String doc, int p) {
        if (p >= doc.length()) {
            return -1;
        }
        char c = doc.charAt(p);
        if (c == '"') {
            for (int i = p + 1; i < doc.length(); i++) {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (doc.charAt(i) == '\\') {
                    i++;
                } else if (doc.charAt(i) == '"') {
                    return i + 1;
                }
            }
            return -1;
        }
        if (c == '{' || c == '[') {
            int depth = 0;
            for (int i = p; i < doc.length(); i++) {
                c = doc.charAt(i);
                // Strings inside an object or array are skipped whole, so brackets within them do
                // not change the depth; the decrement undoes the loop's increment after the jump.
                if (c == '"') {
                    i = valueEnd(doc, i);
                    if (i < 0) {
                        return -1;
                    }
                    i--;
                } else if (c == '{' || c == '[') {
                    depth++;
                } else if ((c == '}' || c == ']') && --depth == 0) {
                    return i + 1;
                }
            }
            return -1;
        }
        int i = p;
        // A scalar runs up to a comma, closing bracket or whitespace; an empty run means no value,
        // hence -1.
        while (i < doc.length() && ",}]".indexOf(doc.charAt(i)) < 0 && doc.charAt(i) > ' ') {
            i++;
        }
        return i > p ? i : -1;
    }

    public static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'n') {
                out.append('\n');
            } else if (c == 'r') {
                out.append('\r');
            } else if (c == 't') {
                out.append('\t');
            } else if (c == 'u' && i + 4 < s.length()) {
                try {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                } catch (NumberFormatException e) {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    // Every signed decimal integer in the text, in order; null when there is none
    public static int[] parseIntArray(String s) {
        if (s == null) {
            return null;
        }
        Vector numbers = new Vector();
        int i = 0;
        while (i < s.length()) {
            int start = i;
            // A minus counts only when digits follow it: "a-12,3--4" yields -12, 3 and -4, since
            // the first minus of "--" has no digit and the scan moves on by one character.
            if (s.charAt(i) == '-') {
                i++;
            }
            int digits = i;
            while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                i++;
            }
            if (i > digits) {
                // A run of digits too long for an int makes Integer.valueOf throw, and it is not
                // caught here.
                numbers.addElement(Integer.valueOf(s.substring(start, i)));
            } else {
                i = start + 1;
            }
        }
        if (numbers.size() == 0) {
            return null;
        }
        int[] result = new int[numbers.size()];
        for (int j = 0; j < result.length; j++) {
            result[j] = ((Integer) numbers.elementAt(j)).intValue();
        }
        return result;
    }

    public static byte[] parseByteArray(String s) {
        int[] numbers = parseIntArray(s);
        if (numbers == null) {
            return null;
        }
        byte[] result = new byte[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            // Each number keeps only its low 8 bits: 200 becomes -56 and 256 becomes 0.
            result[i] = (byte) numbers[i];
        }
        return result;
    }

    // The frames of an animated GIF, each cut out as a GIF of its own; the first delay sets the throttle
    public static Vector parseGif(byte[] gif, Throttle anim) {
        Vector frames = new Vector();
        try {
            // Starts after the 13-byte GIF header and screen descriptor, then skips a global
            // colour table of 3 << (n + 1) bytes when its flag is set; n = 7 gives 768 bytes.
            int p = 13;
            if ((gif[10] & 0x80) != 0) {
                p += 3 << ((gif[10] & 7) + 1);
            }
            int headerEnd = p;
            int control = -1;
            boolean delaySet = false;
            while (p < gif.length && gif[p] != 0x3b) {
                int start = p;
                if (gif[p] == 0x21) {
                    // A graphic control extension is remembered for the next image. Only the first
                    // one sets the throttle: its delay is in hundredths of a second, so 5 gives 50
                    // ms, and 0 gives 100 ms.
                    if ((gif[p + 1] & 0xff) == 0xf9) {
                        control = p;
                        if (!delaySet) {
                            int delay = (gif[p + 4] & 0xff) | ((gif[p + 5] & 0xff) << 8);
                            anim.setInterval(delay > 0 ? delay * 10 : 100);
                            delaySet = true;
                        }
                    }
                    p = skipBlocks(gif, p + 2);
                } else if (gif[p] == 0x2c) {
                    // Skips the 10-byte image descriptor, any local colour table and the code-size
                    // byte, then the image data blocks.
                    p += 10;
                    if ((gif[start + 9] & 0x80) != 0) {
                        p += 3 << ((gif[start + 9] & 7) + 1);
                    }
                    p = skipBlocks(gif, p + 1);
                    int controlLength = control >= 0 ? 8 : 0;
                    // Each frame is a GIF of its own: the shared header with the global colour
                    // table, the 8-byte control extension if there was one, the image block and a
                    // trailer byte.
                    byte[] frame = new byte[headerEnd + controlLength + (p - start) + 1];
                    System.arraycopy(gif, 0, frame, 0, headerEnd);
                    if (control >= 0) {
                        System.arraycopy(gif, control, frame, headerEnd, 8);
                    }
                    System.arraycopy(gif, start, frame, headerEnd + controlLength, p - start);
                    frame[frame.length - 1] = 0x3b;
                    frames.addElement(Image.createImage(frame, 0, frame.length));
                    control = -1;
                } else {
                    // Any unknown block ends the scan; truncated data throws and also ends it,
                    // keeping the frames cut so far.
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (frames.size() == 0) {
            // When no frame could be cut, the whole file is decoded as one image.
            frames.addElement(Image.createImage(gif, 0, gif.length));
        }
        return frames;
    }

    private static int skipBlocks(byte[] data, int p) {
        // Steps over length-prefixed sub-blocks until the zero-length one: from bytes 3,a,b,c,0 it
        // returns the index just past the 0.
        while ((data[p] & 0xff) != 0) {
            p += (data[p] & 0xff) + 1;
        }
        return p + 1;
    }
}
