/*
 * Models widgets of several kinds in one class. The kind is chosen by one type bit in flags, read
 * with the mask 0x7ff6: label 2, text field 4, image 16, checkbox 32, spacer 64, row 128, list
 * 256, soft-key bar 512, box 1024, progress bar 2048 and grid 4096. Static factories build each
 * kind and size it through measureWidth and measureHeight. draw lays children out recursively and
 * records left, top, posX, posY and the clipped baseWidth and baseHeight, which the scroll and
 * pointer code read later. handleAction and handlePointerEvent give input to the active or hit
 * child first, then apply the item's own rule and move selectedIndex and scrollIndex together.
 * Text editing keeps its cursor and multi-tap preview in static fields tied to
 * Display.focusedItem; setters request a repaint by setting bits 0x1800000, which draw clears at
 * its end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UiItem extends UiComponent {
    // maximum text length above bit 17, input constraints in the low 17 bits
    private int styleFlags;
    /**
     * Font index handed to every Display text call for this item; changing it does not remeasure
     * the item.
     */
    protected byte font;
    /**
     * May be null; null text is drawn as nothing for labels, while a text field shows
     * Display.editLabel.
     */
    private String text = null;
    /**
     * Reused per kind: checked flag for checkboxes, percent for progress bars, the tag from
     * setTag, and 1 or 0 on highlight items to show whether layoutText found them.
     */
    private int state = 0;
    /**
     * Index of the first child shown; drawing, countVisible and hit testing all start at this
     * child.
     */
    private int scrollIndex = 0;
    /**
     * Image frame to draw for image items, scroll step for moving text (multiplied into a pixel
     * shift), and 0 or 1 on a checkbox icon.
     */
    protected byte frameIndex = 0;
    /**
     * Stops the frame from advancing more than once per Display.animTick when the item is drawn
     * several times within a tick.
     */
    private int lastAnimTick = 0;
    /**
     * When ready, lets draw advance the frame and lets the text-field caret blink; it may be
     * shared by a whole subtree through setAnimation.
     */
    private Throttle animation;

    /*
     hackish text editing
    */
    private static UiItem overlay;  // popup copy drawn at the right screen edge
    /**
     * Taken modulo the length of the key's string, so repeated presses of one key cycle through
     * its characters.
     */
    private static int multiTapIndex = 0;   // index of char in a string associated with a key
    private static int lastKey = 0; // last pressed key
    /**
     * '\0' means no preview; flushPendingChar inserts the preview at cursorPos and clears it.
     */
    private static char pendingChar = '\0';    // previewed character
    /**
     * Set from Display.currentTime on every digit key; draw commits the preview once more than 500
     * ms have passed.
     */
    private static long lastKeyTime = 0L;    // for timeout
    /**
     * Set to the text length when editing starts while no item is focused, and kept between 0 and
     * the text length by the edit actions.
     */
    private static int cursorPos = -1;  // cursor position
    private static boolean cursorBlink = false; // caret blink state
    /**
     * Holds at most 20 match positions in ascending order; slots beyond the last match are -1.
     */
    private static final int[] matchPositions = new int[20];    // highlighting keywords

    public final void setFont(int fontIndex) {
        // Call measure afterwards if the item's size should follow the new font.
        this.font = (byte) fontIndex;
    }

    /*
     standard widget constructor
    */
    protected UiItem(int width, int height, long flags) {
        super(width, height, flags);
    }

    /*
     format configuration copy for subdivided text
    */
    private UiItem(UiItem copy) {
        // Passes the source's flags, which the caller can then change on the copy without touching
        // the source.
        super(copy.width, copy.height, copy.flags);

        // Plain reference assignment, so the copy shares the children Vector and the Throttle with
        // the source; layoutText uses this to place a highlight under another alignment.
        this.children = copy.children;
        this.animation = copy.animation;
        this.text = copy.text;
        this.state = copy.state;
        this.scrollIndex = copy.scrollIndex;
        this.frameIndex = copy.frameIndex;
        this.lastAnimTick = copy.lastAnimTick;
        this.font = copy.font;
        this.styleFlags = copy.styleFlags;
    }

    /*
     horizontal row
    */
    public static final UiItem createRow(int height, long flags) {
        // Type bit 128 plus only those caller bits that survive the mask. A width of -1 makes draw
        // stretch the row to the parent's right edge.
        return new UiItem(-1, height, 0x80L | 0x168080001L & flags);
    }

    /*
     vertical list
    */
    public static final UiItem createList(int height, long flags) {
        // Type bit 256; the children are stacked vertically in draw and their heights summed in
        // measureHeight.
        return new UiItem(-1, height, 0x100L | 0x6122080000L & flags);
    }

    /*
     three-slot bar with a left, a centred and a right item
    */
    public static final UiItem createSoftKeys(UiItem left, UiItem center, UiItem right) {
        // Height comes from image 27, which is also the background. The constant sets type 512,
        // padding bit 0x20000000 and bit 0x80000; the 0x80000 bit makes moveSelection ignore the
        // bar.
        UiItem triple = new UiItem(-1, Display.images[27].getHeight(), 537395712L);
        if (left != null) {
            // Clearing 0x70000 and setting 0x10000 forces left alignment; the centre and right
            // slots get 0x20000 and 0x40000, the three positions the row layout in draw knows.
            left.flags = left.flags & 0x7ffffffffff8ffffL | 0x10000L;
        }
        if (center != null) {
            center.flags = center.flags & 0x7ffffffffff8ffffL | 0x20000L;
        }
        if (right != null) {
            right.flags = right.flags & 0x7ffffffffff8ffffL | 0x40000L;
        }
        // Any slot may be null; measure, layout and draw skip null children.
        if (triple.children.size() == 0) {
            triple.children.addElement(left);
            triple.children.addElement(center);
            triple.children.addElement(right);
        } else {
            triple.children.setElementAt(left, 0);
            triple.children.setElementAt(center, 1);
            triple.children.setElementAt(right, 2);
        }
        triple.setBackground(Display.images[27]);
        // The overlay is built only once, by the first bar created in popup mode; later bars reuse
        // it, and draw puts whichever left item it is drawing into slot 0.
        if (Display.popupMode && overlay == null) {
            // holder for the left item when it is drawn at the right screen edge
            overlay = UiItem.createBox(Display.getScreenWidth() >> 3, triple.getHeight(), 0L);
            overlay.setBackground(Display.images[27]);
            overlay.children.addElement(left);
        }
        return triple;
    }

    /*
     horizontal container
    */
    public static final UiItem createBox(int width, int height, long flags) {
        // Every factory applies this rule: with no alignment bit given, the item is left aligned.
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Type bit 1024. measureWidth sums its children plus one image 7 width, and countVisible
        // and the row layout treat it as horizontal.
        return new UiItem(width, height, 0x400L | 537853953L & flags);
    }

    /*
     progress bar
    */
    public static final UiItem createProgressBar(int width, long flags, int fontIndex) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Height 0 is replaced by measureHeight with image 36's height; the percent lives in state
        // and is set later with setProgress.
        UiItem empty = new UiItem(width, 0, 0x800L | 0x70000L & flags);
        empty.state = 0;
        empty.font = (byte) fontIndex;
        empty.measureHeight();
        return empty;
    }

    /*
     static text
    */
    public static final UiItem createLabel(String text, int width, long flags, int fontIndex) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Type bit 2; the mask keeps the clipboard bit 0x400000000, padding 0x20000000, animation
        // bits 0x100000 and 0x200000, indent bit 0x80000, alignment and bit 1 from the caller.
        UiItem item = new UiItem(width, 0, 2L | 17720868865L & flags);
        // Mask 3145728 covers the running bit 0x100000 and the scroll-when-highlighted bit
        // 0x200000; draw only advances frames when a Throttle is set.
        if (item.hasFlag(3145728L)) {
            item.setAnimation(Display.textAnimation);
        }
        item.font = (byte) fontIndex;
        item.setText(text);
        // With width -1 the label is as wide as its text plus any padding and indent.
        if (width == -1) {
            item.measureWidth();
        }
        // Height is the font height, so labels are one line tall.
        item.measureHeight();
        return item;
    }

    /*
     static text with a given size
    */
    public static final UiItem createText(String text, int width, int height, long flags, int fontIndex) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // The mask is createLabel's plus 0x1000000000, the stretch bit that makes rows and lists
        // widen the item to the space left over.
        UiItem item = new UiItem(width, height, 2L | 86440345601L & flags);
        // Unlike createLabel, only the highlighted-scroll bit gets the throttle here.
        if (item.hasFlag(2097152L)) {
            item.setAnimation(Display.textAnimation);
        }
        item.font = (byte) fontIndex;
        item.setText(text);
        // Only a -1 size is measured; any other width or height given is kept.
        if (width == -1) {
            item.measureWidth();
        }
        if (height == -1) {
            item.measureHeight();
        }
        return item;
    }

    /*
     arranges words within a fixed pixel length
    */
    public final int layoutText(String source, int maxWidth, long flags, int fontIndex, Vector highlights, boolean embedAsset) {
        // -1 is returned only for these two inputs; otherwise the result is the summed height of
        // the rows this call added, zero or more.
        if (source == null || maxWidth == 0) {
            return -1;
        }
        int matchCount = 0;
        int highlightCount = 0;

        // First pass: find every occurrence of every highlight's text and keep their start
        // positions sorted.
        if (highlights != null) {
            for (int i = 0; i < matchPositions.length; ++i) {
                matchPositions[i] = -1;
            }
            highlightCount = highlights.size();
            // The 20 slots are shared by all highlights, so once they are full the remaining
            // matches are ignored.
            for (int k = 0; k < highlightCount && matchCount < matchPositions.length; ++k) {
                UiItem highlight = (UiItem) highlights.elementAt(k);
                // Reset first so that a highlight not found in this text cannot be placed by the
                // second pass.
                highlight.state = 0;
                int search = source.indexOf(highlight.getText(), 0);
                // Each new search starts at the end of the previous match, so occurrences of one
                // highlight never overlap, while different highlights may start at the same index.
                while (search != -1 && matchCount < matchPositions.length) {
                    // keep 'matchPositions' sorted in ascending order
                    int i = matchCount;
                    // Insertion step: for example, with [5, 12] stored and a match at 8, 12 moves
                    // to slot 2, 8 goes into slot 1, and the loop stops at 5, giving [5, 8, 12].
                    while (i >= 1 && matchPositions[i - 1] > search) {
                        int temp = matchPositions[i - 1];
                        matchPositions[i - 1] = search;
                        matchPositions[i] = temp;
                        --i;
                    }
                    // append if biggest
                    if (i == matchCount) {
                        matchPositions[matchCount] = search;
                    }
                    ++matchCount;

                    highlight.state = 1;
                    int end = search + highlight.getText().length();
                    // A match ending exactly at the text end leaves nothing further to search.
                    if (end < source.length()) {
                        search = source.indexOf(highlight.getText(), end);
                    } else {
                        search = -1;
                    }
                }
            }
        }
        // leave room for the side margins and the scroll bar
        if (hasFlag(536870912L)) {
            // The side padding is taken from both edges.
            maxWidth -= Display.getPadding() << 1;
        }
        if (hasFlag(33554432L)) {
            // Room for the vertical scroll bar, whose width is image 22's.
            maxWidth -= Display.images[22].getWidth();
        }
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Rows are appended to this item's own children after any rows already there; firstNewLine
        // makes the final sum count only rows added by this call.
        Vector lines = this.children;
        // Every row starts at font 0's height; a taller inline highlight raises only its own row.
        int height = Display.getFontHeight(0);
        int totalHeight = 0;
        int startIndex = 0;
        // Index of the last space on the current line, used as the break point when a line
        // overflows; -1 when there is none.
        int markerIndex = -1;
        int currentWidth = 0;
        int firstNewLine = this.children.size();
        // A row is added to lines only when it is finished, and a new one is created for what
        // follows.
        UiItem currentLine = UiItem.createRow(height, 0L);
        int partIndex = 0;
        int textLength = source.length();
        for (int i = 0; i < textLength; ++i) {
            char currentChar = source.charAt(i);
            UiItem matchedItem = null;
            // positions already passed (overlapping, repeated or inside a skipped link) are dropped
            while (highlights != null && partIndex < matchPositions.length && matchPositions[partIndex] < i) {
                ++partIndex;
            }
            // Each position is consumed by at most one match, so a highlight that starts where
            // another already matched is placed only once.
            if (highlights != null && partIndex < matchPositions.length && i == matchPositions[partIndex]) {
                ++partIndex;
                for (int j = 0; j < highlightCount; ++j) {
                    UiItem candidate = (UiItem) highlights.elementAt(j);
                    // The highlight must have been found in the first pass and must start exactly
                    // here; when several qualify, the first in vector order wins.
                    if (candidate == null || candidate.state != 1 || !source.startsWith(candidate.getText(), i)) {
                        continue;
                    }
                    // links get a line of their own, other matches are placed inline
                    boolean skipLink = false;
                    // A link consumes one more sorted position in addition to its own.
                    if (source.startsWith("http://", i) || source.startsWith("https://", i)) {
                        ++partIndex;
                        skipLink = true;
                    }
                    if (!skipLink && !source.startsWith("www.", i)) {
                        // When the caller asks for centre or right alignment, a copy carries it,
                        // so the shared highlight keeps its own flags.
                        if ((flags & 0x60000L) != 0L) {
                            matchedItem = new UiItem(candidate);
                            matchedItem.removeFlags(458752L);
                            matchedItem.addFlags(0x70000L & flags);
                            break;
                        }
                        matchedItem = candidate;
                        break;
                    }
                    int spaceIndex = source.indexOf(32, i);
                    int newlineIndex = source.indexOf(10, i);
                    int blockEnd = textLength;
                    if (spaceIndex != -1 && newlineIndex != -1) {
                        blockEnd = Math.min(spaceIndex, newlineIndex);
                    } else if (spaceIndex == -1 && newlineIndex != -1) {
                        blockEnd = newlineIndex;
                    } else if (spaceIndex != -1 && newlineIndex == -1) {
                        blockEnd = spaceIndex;
                    }
                    // The text before the link is closed as a label and its row is finished.
                    if (startIndex != i) {
                        String textCopy = source.substring(startIndex, i);
                        currentLine.children.addElement(UiItem.createLabel(textCopy, -1, flags, 0));
                        lines.addElement(currentLine);
                    }
                    // The link goes on a row of its own in font 1. Its flags keep the clipboard
                    // bit, so case 2 of handleAction can copy it, and the 0x200000 bit, so it
                    // scrolls when highlighted. Without embedAsset the link text is left out of
                    // the output.
                    if (embedAsset) {
                        if (currentLine.children.size() != 0) {
                            currentLine = UiItem.createRow(height, 0L);
                        }
                        currentLine.children.addElement(UiItem.createLabel(source.substring(i, blockEnd), -1, 0x400280000L | flags & 0x70000L, 1));
                        lines.addElement(currentLine);
                    }
                    matchedItem = null;
                    currentWidth = 0;
                    // Layout resumes after the character that ended the block, on a fresh row with
                    // no width used.
                    startIndex = i = blockEnd + 1;
                    markerIndex = -1;
                    currentLine = UiItem.createRow(height, 0L);
                    break;
                }
            }
            // Inline highlight: the text before it becomes a label on the current row, then the
            // highlight item itself is placed.
            if (matchedItem != null) {
                if (startIndex != i) {
                    String part = source.substring(startIndex, i);
                    currentLine.children.addElement(UiItem.createLabel(part, -1, flags, 0));
                }
                // A highlight that would reach the width limit starts a new row instead of being
                // split.
                if (currentWidth + matchedItem.getWidth() >= maxWidth) {
                    lines.addElement(currentLine);
                    currentLine = UiItem.createRow(height, 0L);
                    currentWidth = 0;
                }
                // The row grows to the item's height plus the height of divider image 39.
                if (matchedItem.getHeight() >= height) {
                    currentLine.setHeight(matchedItem.getHeight() + Display.images[39].getHeight());
                }
                currentLine.children.addElement(matchedItem);
                currentWidth += matchedItem.getWidth();
                // Skips the highlight's own text; when that reaches the end of the source the row
                // is closed and layout ends.
                if ((i += matchedItem.getText().length()) >= source.length()) {
                    lines.addElement(currentLine);
                    break;
                }
                startIndex = i;
                markerIndex = -1;
                // Offsets the loop's increment so the character just after the highlight is the
                // next one examined.
                --i;
            } else {
                currentWidth += Display.charWidth(currentChar, 0);
            }
            // Wrap example with 6-pixel characters and a limit of 50: in "hello world", the space
            // at 5 is remembered and the width reaches 54 at index 8, so "hello" is emitted,
            // startIndex becomes 6 and the loop resumes at "w".
            if (currentWidth >= maxWidth) {
                String text;
                if (markerIndex != -1) {
                    text = source.substring(startIndex, markerIndex);
                    startIndex = markerIndex + 1;
                    i = markerIndex;
                } else {
                    // With no space on the line the break falls before the current character, and
                    // decrementing i re-examines it on the new row.
                    text = source.substring(startIndex, i);
                    startIndex = i;
                    --i;
                }
                currentLine.children.addElement(UiItem.createLabel(text, -1, flags, 0));
                lines.addElement(currentLine);
                currentLine = UiItem.createRow(height, 0L);
                markerIndex = -1;
                currentWidth = 0;
            } else if (currentChar == '\n') {
                // The newline itself is left out; i is net unchanged here, so the loop's increment
                // moves past it.
                String text = source.substring(startIndex, i);
                currentLine.children.addElement(UiItem.createLabel(text, -1, flags, 0));
                lines.addElement(currentLine);
                currentLine = UiItem.createRow(height, 0L);
                startIndex = ++i;
                markerIndex = -1;
                currentWidth = 0;
                --i;
            } else if (i == textLength - 1) {
                // The last character closes the final row, so text without a trailing newline is
                // not lost.
                String text = source.substring(startIndex, textLength);
                currentLine.children.addElement(UiItem.createLabel(text, -1, flags, 0));
                lines.addElement(currentLine);
            }
            if (currentChar != ' ') continue;
            // Only a space is remembered as a break point, so long runs without spaces are cut at
            // the character that overflows.
            markerIndex = i;
        }
        // Null rows are skipped; the result is the pixel height added by this call.
        for (int i = firstNewLine; i < this.children.size(); ++i) {
            UiItem item = (UiItem) this.children.elementAt(i);
            if (item == null) continue;
            totalHeight += item.getHeight();
        }
        return totalHeight;
    }

    /*
     editable text field with maximum length and input constraints
    */
    public static final UiItem createTextField(String initial, int length, int type, int preferredWidth, long flags, int fontIndex) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Width and height start at 0 and are set below. The constant sets type 4 with the
        // editable bit 0x20000000000, the highlighted-scroll bit 0x200000 and bit 0x80000.
        UiItem item = new UiItem(0, 0, 0x20000280004L | 2267744239617L & flags);
        item.font = (byte) fontIndex;
        item.setText(initial);
        // Maximum length goes above bit 17 and the constraints into the low 17 bits; for example,
        // length 10 and type 2 give (10 << 17) | 2 = 1310722.
        item.styleFlags = item.styleFlags & 0x8001ffff | length << 17;
        item.styleFlags = item.styleFlags & 0x7ffe0000 | type;
        // A negative column count makes the field as wide as its maximum length.
        if (preferredWidth < 0) {
            preferredWidth = length;
        }
        // room for the field's end caps
        item.width = Display.charWidth('X', fontIndex) * preferredWidth;
        // Example: 10 columns of a 7-pixel 'X', with caps of 4 and 3 pixels, give 70 + 8 + 6 = 84
        // pixels.
        item.width += (Display.images[26].getWidth() << 1) + (Display.images[25].getWidth() << 1);
        item.measureHeight();
        // The shared text throttle drives the caret blink and text scrolling in draw.
        item.setAnimation(Display.textAnimation);
        return item;
    }

    /*
     finalizes current character input
    */
    final void flushPendingChar() {
        // Only an editable text field that currently owns Display.focusedItem can commit; in every
        // other case it returns before clearing the preview.
        if (!hasFlag(4L) || !hasFlag(2199023255552L) || Display.focusedItem != this) {
            return;
        }
        // The character is inserted only while the text is below its maximum length; for example,
        // at 10 of 10 it is dropped and only the reset below runs.
        if (pendingChar != '\0' && this.text.length() < (this.styleFlags & ~0x1ffff) >> 17) {
            // Insert at the cursor when it is inside the text, otherwise append.
            if (this.text != null && this.text.length() != cursorPos) {
                String tail = this.text.substring(cursorPos, this.text.length());
                this.text = this.text.substring(0, cursorPos) + pendingChar + tail;
            } else {
                this.text += pendingChar;
            }
            // The cursor moves past the inserted character.
            ++cursorPos;
            invalidate();
        }
        // Both are cleared, so the next press of the same key starts at the first character of its
        // key string.
        pendingChar = '\0';
        multiTapIndex = 0;
    }

    /*
     label followed by an editable field
    */
    public static final UiItem createLabeledField(String label, String value, int maxLength, int constraints, int columns, int spacing, int height, long flags, int fontIndex) {
        if (height < 0) {
            // The default height is that of image 24, the text-field background.
            height = Display.images[24].getHeight();
        }
        // A row of type 128; apart from the forced left bit, only alignment bits are taken from
        // flags.
        UiItem row = new UiItem(-1, height, 0x80L | (flags | 0x10000L) & 0x70000L);
        UiItem labelItem = UiItem.createLabel(label, -1, 0L, 0);
        // The field gets the stretch bit, so the row layout gives it the width the label leaves
        // over.
        UiItem field = UiItem.createTextField(value, maxLength, constraints, columns, 68719476736L, fontIndex);
        row.children.addElement(labelItem);
        row.children.addElement(field);
        // Makes the field the row's selected child, so input routed to the row's active child can
        // reach it.
        row.selectedIndex = 1;
        row.measureWidth();
        return row;
    }

    public final UiItem getInputField() {
        // Valid only on rows built by createLabeledField, where slot 1 holds the field.
        return (UiItem) this.children.elementAt(1);
    }

    public final boolean isFocused() {
        if (this == Display.focusedItem) {
            return true;
        }
        return false;
    }

    /*
     image-based widget
    */
    public static final UiItem createImageItem(Image image, int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Type bit 16; the mask keeps the caller's 0x200000000 bit, which makes draw stack every
        // frame, and the 0x100000 running bit.
        UiItem item = new UiItem(width, height, 0x10L | 8804684988417L & flags);
        if (image != null) {
            // Children of image items are Image objects, not UiItems, and the measure code casts
            // them as such.
            item.children.addElement(image);
            // With -1 sizes the item takes the size of the largest frame.
            if (width == -1) {
                item.measureWidth();
            }
            if (height == -1) {
                item.measureHeight();
            }
        }
        return item;
    }

    /*
     gif or ordinary image decoder
    */
    public static final UiItem decodeImage(byte[] data, int flags) {
        // Returns null only for null data; any other input gives an image item, which may have no
        // frames.
        if (data == null) {
            return null;
        }
        UiItem item = UiItem.createImageItem(null, -1, -1, flags);
        // 71, 73 and 70 are the ASCII bytes "GIF".
        if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
            // Each GIF item gets its own throttle, registered in Display.animations; parseGif's
            // frame Vector replaces the children.
            Throttle animation = new Throttle(1000);
            item.children = Display.parseGif(data, animation);
            item.setAnimation(animation);
            Display.animations.addElement(animation);
        } else {
            // Other formats go through MIDP's Image.createImage.
            Image image = Image.createImage(data, 0, data.length);
            if (image != null) {
                item.children.addElement(image);
            }
        }
        // Sizes the item from its widest and tallest frame.
        item.measure();
        return item;
    }

    public static final UiItem createSpacer(int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        UiItem item;
        // Only the type bit and alignment survive; spacers keep the size given and are never
        // measured.
        item = new UiItem(width, height, 0x40L | 458752L & flags);
        return item;
    }

    public static final UiItem createCheckbox(boolean initialState, String text, int height, long flags, int spacing) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        // Type 32 with the 0x80000 bit; the width is filled in by measureWidth below.
        UiItem checkbox = new UiItem(0, height, 0x80020L | flags & 0x70000L);
        // Two frames: image 33 at index 0 and image 34 at index 1, which setChecked selects by
        // state.
        UiItem icon = UiItem.createImageItem(Display.images[33], -1, -1, flags & 0x70000L);
        icon.children.addElement(Display.images[34]);
        checkbox.children.addElement(icon);
        if (text != null) {
            // Mask 3604480 passes the alignment and the two animation bits on to the label.
            checkbox.children.addElement(UiItem.createLabel(text, -1, flags & 3604480L, 0));
        }
        // Width becomes icon plus label plus one image 7 width.
        checkbox.measureWidth();
        if (height == -1) {
            checkbox.measureHeight();
        }
        // Must come after the icon is added, because setChecked reads the first child.
        checkbox.setChecked(initialState);
        return checkbox;
    }

    /*
     columns that scroll and select together
    */
    public static final UiItem createGrid(int width, int height, long flags) {
        if ((flags & 0x70000L) == 0L) {
            flags |= 0x10000L;
        }
        UiItem item;
        // Type 4096; its children are columns, each a container of rows, which propagateState
        // keeps on the same row and scroll offset.
        item = new UiItem(width, height, 0x1000L | 137540075520L & flags);
        return item;
    }

    public final void setCaption(String text, int itemWidth) {
        this.setText(text);
        // A negative width measures the text instead of using a fixed width.
        if (itemWidth < 0) {
            this.measureWidth();
        } else {
            this.width = itemWidth;
        }
        this.flags |= 0x1800000L;
    }

    public final void setText(String text) {
        // Restarts scrolling from frame 0 in the forward direction when the text changes or either
        // side is null.
        if (text != null && this.text != null && !text.equals(this.text) || text == null || this.text == null) {
            this.addFlags(4194304L);
            this.frameIndex = 0;
        }
        this.text = text;
        // A repaint is requested even when the text is unchanged.
        this.flags |= 0x1800000L;
    }

    public final String getText() {
        // For a checkbox with a label, the label's text is returned and the item's own text is
        // ignored.
        if (hasFlag(32L) && this.children.size() > 1) {
            return ((UiItem) this.children.elementAt(1)).text;
        }
        return this.text;
    }

    public final void setTag(int index) {
        // Stored in state, which checkboxes, progress bars and highlight matching also write, so
        // tags are only kept on other kinds.
        this.state = index;
    }

    public final int getTag() {
        return this.state;
    }

    public final void measureWidth() {
        // Only one type bit is expected; spacers, lists, soft-key bars and grids fall to default
        // and keep their width.
        int type = (int) (this.flags & 0x7ff6L);
        switch (type) {
            case 2: {
                // Example: text 50 wide with padding 2 and image 7 of 3 pixels gives 50 + 4 + 6 =
                // 60.
                this.width = Display.stringWidth(this.text, this.font);
                if (hasFlag(536870912L)) {
                    this.width += Display.getPadding() << 1;
                }
                if (hasFlag(524288L)) {
                    this.width += Display.images[7].getWidth() << 1;
                }
                break;
            }
            case 4: {
                // Text fields keep the width createTextField computed from columns and caps.
                break;
            }
            case 16: {
                // The widest frame wins; null frames are skipped, and without children the width
                // stays 0.
                this.width = 0;
                if (this.children == null) break;
                for (int i = 0; i < this.children.size(); ++i) {
                    Image frame = (Image) this.children.elementAt(i);
                    if (frame == null || frame.getWidth() <= this.width) continue;
                    this.width = frame.getWidth();
                }
                break;
            }
            case 32:
            case 128:
            case 1024: {
                int size = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    UiItem child = (UiItem) this.children.elementAt(i);
                    if (child == null) continue;
                    // Uses each child's declared width, not the clipped baseWidth from the last
                    // draw.
                    size += child.width;
                }
                this.width = size;
                // Checkboxes and boxes add one image 7 width; rows do not.
                if (type != 32 && type != 1024) break;
                this.width += Display.images[7].getWidth();
                break;
            }
            case 2048: {
                // " 000%" reserves room for a percent of up to three digits next to the text.
                this.width = Display.stringWidth(this.text, this.font) + Display.stringWidth(" 000%", this.font);
                break;
            }
            default:
                break;
        }
    }

    private void measureHeight() {
        // Private: callers reach it through the factories or measure. Spacers, soft-key bars,
        // grids and unknown types keep their height.
        switch ((int) (this.flags & 0x7ff6L)) {
            case 2: {
                this.height = Display.getFontHeight(this.font);
                break;
            }
            case 4: {
                this.height = Display.images[24].getHeight();
                break;
            }
            case 16: {
                this.height = 0;
                if (this.children == null) break;
                for (int i = 0; i < this.children.size(); ++i) {
                    Image frame = (Image) this.children.elementAt(i);
                    if (frame == null || frame.getHeight() <= this.height) continue;
                    this.height = frame.getHeight();
                }
                break;
            }
            case 32:
            case 128:
            case 1024: {
                // Rows, boxes and checkboxes are as tall as their tallest child.
                this.height = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    UiItem item = (UiItem) this.children.elementAt(i);
                    if (item == null || item.height <= this.height) continue;
                    this.height = item.height;
                }
                break;
            }
            case 256: {
                // Lists stack their children, so the height is the sum; zero or negative heights
                // add nothing.
                this.height = 0;
                for (int i = 0; i < this.children.size(); ++i) {
                    UiItem component = (UiItem) this.children.elementAt(i);
                    if (component == null || component.height <= 0) continue;
                    this.height += component.height;
                }
                break;
            }
            case 2048: {
                this.height = Display.images[36].getHeight();
                break;
            }
            default:
                break;
        }
    }

    public final void measure() {
        // Width first, then height.
        this.measureWidth();
        this.measureHeight();
    }

    public final void setAnimation(Throttle animation) {
        this.animation = animation;
        // Leaf types (mask 2134) stop here; containers pass the throttle to every non-null child,
        // so one throttle drives a whole subtree.
        if (this.hasFlag(2134L)) {
            return;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            UiItem element = (UiItem) this.children.elementAt(i);
            if (element == null) continue;
            element.setAnimation(animation);
        }
    }

    public final void startAnimation() {
        // Frame and direction are reset only when not already running, so a running marquee keeps
        // its position.
        if (!this.hasFlag(1048576L)) {
            this.addFlags(4194304L);
            this.frameIndex = 0;
        }
        this.flags |= 0x100000L;
    }

    public final void stopAnimation() {
        if (this.hasFlag(1048576L)) {
            // A repaint is requested only when something was running.
            this.flags |= 0x1800000L;
        }
        this.frameIndex = 0;
        this.flags |= 0x400000L;
        // The frame is reset and the direction set forward, then the running bit 0x100000 is
        // cleared.
        this.flags &= 0x7fffffffffefffffL;
    }

    public final boolean isChecked() {
        // Any positive state counts as checked.
        if (this.state > 0) {
            return true;
        }
        return false;
    }

    public final void setChecked(boolean state) {
        this.state = state ? 1 : 0;
        UiItem icon = (UiItem) this.children.firstElement();
        // The icon's frame follows the state: 0 shows image 33, 1 shows image 34.
        icon.frameIndex = (byte) this.state;
        this.flags |= 0x1800000L;
    }

    public final void setProgress(String text, int flags) {
        this.setText(text);
        // The int argument is the percent; draw clamps it to 0..100.
        this.state = flags;
        this.flags |= 0x1800000L;
    }

    private void adjustScroll(int originalSize, int newSize) {
        if (this.children == null) {
            return;
        }
        // On shrinking, the current selection is re-applied so setFocusIndex scrolls just enough
        // to keep it in view.
        if (originalSize > newSize) {
            this.setFocusIndex(null, this.getSelectedIndex());
            return;
        }
        // On growing while the visible range already reaches the last child: reset the scroll,
        // scroll forward until the last child shows, then re-apply the old selection. This gives
        // the smallest scroll that shows the end and still shows the selection.
        if (originalSize < newSize && this.scrollIndex + this.countVisible(this.scrollIndex, 1) >= this.children.size() - 1) {
            int offset = this.getSelectedIndex();
            this.scrollIndex = 0;
            this.setFocusIndex(null, this.children.size() - 1);
            this.setFocusIndex(null, offset);
        }
    }

    /**
     * Sets the height, then adjusts the scroll for the new size.
     */
    public final void setHeight(int height) {
        int originalSize = this.height;
        super.setHeight(height);
        this.adjustScroll(originalSize, height);
    }

    /**
     * Compares widths, so horizontal containers adjust the same way vertical ones do for heights.
     */
    public final void setWidth(int width) {
        int originalSize = this.width;
        super.setWidth(width);
        this.adjustScroll(originalSize, width);
    }

    public final int getScrollOffset() {
        return this.scrollIndex;
    }

    public final void resetScroll(int value) {
        // The argument is ignored; the scroll always goes back to the first child.
        this.scrollIndex = 0;
    }

    private int countVisible(int index, int direction) {
        // Leaf types have no children to show; soft-key bars always count their three slots as
        // visible.
        if (this.hasFlag(2134L)) {
            return 0;
        }
        if (this.hasFlag(512L)) {
            return 3;
        }
        int visibleSize = 0;
        int totalSize = 0;
        int limit;
        // Mask 1664 covers type bits 128, 512 and 1024, which are measured along widths;
        // everything else along heights. The clipped base size from the last draw is preferred
        // when it is set.
        if (this.hasFlag(1664L)) {
            if (this.baseWidth != -1) {
                limit = this.baseWidth;
            } else {
                limit = this.width;
            }
        } else if (this.baseHeight != -1) {
            limit = this.baseHeight;
        } else {
            limit = this.height;
        }
        // Counts from index in the given direction while the sizes fit; direction -1 tells how
        // many fit when ending at the last child. Example: heights 20, 20 and 30 against a limit
        // of 60 give 2. Null children are skipped and not counted.
        for (int i = index; i < this.children.size() && i >= 0; i += direction) {
            UiComponent item = (UiItem) this.children.elementAt(i);
            if (item == null) continue;
            if (this.hasFlag(1664L)) {
                totalSize += item.width;
            } else {
                totalSize += item.height;
            }
            if (totalSize > limit) {
                return visibleSize;
            }
            ++visibleSize;
        }
        return visibleSize;
    }

    /*
     moves the selection to the next selectable child, scrolling when it leaves the visible range
    */
    public final void moveSelection(Form form, int index) {
        // Leaf types and items with bit 0x80000 do not move a selection.
        if (this.hasFlag(527446L)) {
            return;
        }
        int direction = index >= 0 ? 1 : -1;
        int defaultPos = this.scrollIndex;
        int scrollItems = this.countVisible(this.scrollIndex, 1);
        int maxVisiblePos = this.scrollIndex + scrollItems;
        // Selection starts next to the current one; out-of-range values leave everything
        // unchanged.
        int next = this.selectedIndex + direction;
        if (next >= 0 && next < this.children.size()) {
            // The first active, non-hidden child inside the visible window is selected without
            // scrolling.
            for (; next >= defaultPos && next < maxVisiblePos; next += direction) {
                UiItem item = (UiItem) this.children.elementAt(next);
                if (item != null && item.isActive() && !item.hasFlag(2147483648L)) {
                    this.selectIndex(form, next);
                    return;
                }
            }
            // When nothing selectable is visible, the window moves, but only if not all children
            // fit.
            if (scrollItems < this.children.size()) {
                // When the window ends at the selection, the target goes one further so the scroll
                // actually moves.
                if (maxVisiblePos == this.selectedIndex) {
                    ++maxVisiblePos;
                }
                if (direction > 0) {
                    this.setFocusIndex(form, maxVisiblePos);
                    return;
                }
                // Backward: focus the child just before the window, which setFocusIndex scrolls to
                // show.
                this.setFocusIndex(form, defaultPos - 1);
            }
        }
    }

    public final void enterFirst(Form form) {
        if (this.hasFlag(2134L)) {
            return;
        }
        for (int i = 0; i < this.children.size(); ++i) {
            // Scrolling restarts from the top so the chosen child is shown at the smallest scroll
            // offset.
            this.scrollIndex = 0;
            UiItem child = (UiItem) this.children.elementAt(i);
            if (child == null) continue;
            if (!child.isActive()) continue;
            this.setFocusIndex(form, i);
            // Recurses so focus lands on the first active leaf of a nested container.
            child.enterFirst(form);
            return;
        }
    }

    public final void enterLast(Form form) {
        if (this.hasFlag(2134L)) {
            return;
        }
        for (int i = this.children.size() - 1; i >= 0; --i) {
            // setFocusIndex then scrolls forward from 0 until the chosen child is visible.
            this.scrollIndex = 0;
            UiItem child = (UiItem) this.children.elementAt(i);
            if (child == null) continue;
            if (!child.isActive()) continue;
            this.setFocusIndex(form, i);
            child.enterLast(form);
            return;
        }
    }

    public final void setFocusIndex(Form form, int index) {
        // Leaf types, boxes (mask 3158) and out-of-range indices are ignored.
        if (this.hasFlag(3158L) || index < 0 || index >= this.children.size()) {
            return;
        }
        // scroll just far enough to make the index visible
        if (index > this.scrollIndex) {
            // Forward: scroll one step at a time until the index falls inside the visible count.
            // Backward: the index becomes the first visible child.
            while (index >= this.scrollIndex + this.countVisible(this.scrollIndex, 1)) {
                ++this.scrollIndex;
            }
        } else {
            this.scrollIndex = index;
        }
        // Without a form, only the selection changes, with no call to selectIndex.
        if (form == null) {
            this.selectedIndex = index;
            return;
        }
        this.selectIndex(form, index);
    }

    public final void selectItem(Form form, UiItem item) {
        if (this.hasFlag(3158L) || this.children.size() == 0) {
            return;
        }
        // A null item focuses the first child.
        if (item == null) {
            this.setFocusIndex(form, 0);
        }
        for (int i = 0; i < this.children.size(); ++i) {
            if (this.children.elementAt(i) != item) continue;
            this.setFocusIndex(form, i);
            return;
        }
    }

    private void scrollBy(Form form, int d) {
        int direction = d > 0 ? 1 : -1;
        // Moves the scroll by exactly one child in the sign's direction.
        int areaSize = this.scrollIndex + direction;
        int visibleSize = areaSize + this.countVisible(areaSize, 1);
        // The largest allowed scroll is the number of children minus how many fit when ending at
        // the last; for example, 10 children with 4 fitting allow scroll 0..6.
        int maxScroll = this.countVisible(this.children.size() - 1, -1);
        if (this.hasFlag(527446L) || areaSize < 0 || areaSize > this.children.size() - maxScroll || visibleSize > this.children.size()) {
            return;
        }
        this.scrollIndex = areaSize;
        // The selection is pulled inside the new window, to its first or last child.
        if (this.selectedIndex < this.scrollIndex) {
            this.selectIndex(form, this.scrollIndex);
        } else if (this.selectedIndex >= visibleSize) {
            this.selectIndex(form, visibleSize - 1);
        }
        this.flags |= 0x1800000L;
    }

    private void propagateState(Form form, int rowIndex, int scrollOffset) {
        // keeps all columns on the same row and scroll offset
        if (!this.hasFlag(4096L)) {
            return;
        }
        // Each column gets the same scroll offset and row; a column whose row at that index is
        // missing or lacks bit 0x80000 falls back to its last row with that bit.
        for (int i = 0; i < this.children.size(); ++i) {
            UiItem component = (UiItem) this.children.elementAt(i);
            if (component == null) continue;
            component.scrollIndex = scrollOffset;
            component.selectedIndex = rowIndex;
            if (rowIndex >= component.children.size() || !((UiItem) component.children.elementAt(rowIndex)).hasFlag(524288L)) {
                for (int j = component.children.size() - 1; j >= 0; --j) {
                    if (!((UiItem) component.children.elementAt(j)).hasFlag(524288L)) continue;
                    component.selectedIndex = j;
                    break;
                }
                continue;
            }
            component.selectedIndex = rowIndex;
        }
        // Event 21 tells the form the grid's selection changed.
        form.dispatchEvent(this, 21);
        this.flags |= 0x1800000L;
    }

    public final void selectNested(Form form, UiItem item) {
        if (item == null || !this.hasFlag(4096L)) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < this.children.size(); ++i) {
            UiItem group = (UiItem) this.children.elementAt(i);
            // The item must be a direct child of one of the columns; other columns follow through
            // propagateState.
            for (int j = 0; j < group.children.size(); ++j) {
                if (group.children.elementAt(j) != item) continue;
                group.setFocusIndex(form, j);
                this.propagateState(form, j, group.scrollIndex);
                found = true;
                break;
            }
            if (!found) continue;
            this.setFocusIndex(form, i);
            return;
        }
    }

    public final void resetFocus(Form form, int scrollX, int scrollY) {
        // Only grids with columns are reset; the two int arguments are not read.
        if (!this.hasFlag(4096L) || 0 >= this.children.size()) {
            return;
        }
        this.scrollIndex = 0;
        this.setFocusIndex(form, 0);
        // The first column and its first row are selected, and the other columns follow.
        UiItem group = this.getSelectedChild();
        if (group != null) {
            group.scrollIndex = 0;
            group.setFocusIndex(form, 0);
            this.propagateState(form, 0, group.scrollIndex);
        }
    }

    private int scrollOffsetPixels(int size) {
        int count;
        if ((count = this.children.size()) != 0) {
            // 16.16 fixed point: for example, scroll 3 of 12 children over 120 pixels gives
            // (196608 / 12) * 120 >> 16 = 30. The product stays within int while size is under
            // 32768.
            return (this.scrollIndex << 16) / count * size >> 16;
        }
        return 0;
    }

    private int scrollSizePixels(int size) {
        int visibleCount;
        int count = this.children.size();
        // 0 when every child fits or there are none; otherwise the share that fits, for example 4
        // of 12 over 120 pixels gives 39.
        if ((visibleCount = this.countVisible(count - 1, -1)) != count && count != 0) {
            return (visibleCount << 16) / count * size >> 16;
        }
        return 0;
    }

    protected final boolean handleAction(Form form, int action) {
        boolean result = false;
        // The active child sees the action first; when it reports a change the form is marked
        // changed, grid columns are synced, and the item's own handling is skipped.
        UiItem active = this.getActiveChild();
        if (active != null) {
            boolean changed = active.handleAction(form, action);
            if (changed) {
                form.changed = true;
            }
            if (this.hasFlag(4096L) && changed) {
                this.propagateState(form, active.selectedIndex, active.scrollIndex);
            }
            // The child's event is dispatched whether or not it changed anything.
            form.dispatchEvent(active, action);
            if (changed) {
                return true;
            }
        }
        int direction = 0;
        int old = this.selectedIndex;
        switch ((int) (this.flags & 0x7ff6L)) {
            case 2: {
                // Labels only act on action 3, which copies the text to the clipboard when bit
                // 0x400000000 is set.
                if (this.hasFlag(17179869184L) && this.text != null && action == 3) {
                    Display.copyToClipboard(this.text);
                    result = true;
                }
                return result;
            }
            case 4: {
                if (action == 3) {
                    // Action 3 replaces the text with Display.transformText's result, given the
                    // maximum length and the constraints.
                    this.text = Display.transformText(null, this.text, (this.styleFlags & ~0x1ffff) >> 17, this.styleFlags & 0x1ffff);
                    this.flags |= 0x1800000L;
                    return true;
                }
                // Action 20 reads a key only for editable fields; a negative key means nothing is
                // waiting.
                if (action == 20 && this.hasFlag(2199023255552L)) {
                    int data = Display.pollKey();
                    if (data < 0) {
                        return false;
                    }
                    // Digits, and codes outside 32..126, take the multi-tap path unless
                    // Display.numericOnly is set; other printable characters, and every code in
                    // numeric-only mode, go to direct input below. Non-digit codes on this path
                    // are ignored.
                    if (!Display.numericOnly && (data < 32 || data > 47) && (data < 58 || data > 126)) {
                        // multi-tap input on the digit keys
                        if (data >= 48 && data <= 57) {
                            // Starting an edit with no focused item clears the preview, makes null
                            // text empty and puts the cursor at the end.
                            if (Display.focusedItem == null) {
                                multiTapIndex = 0;
                                pendingChar = '\0';
                                lastKey = 0;
                                if (this.text == null) {
                                    this.text = "";
                                }
                                cursorPos = this.text.length();
                            }
                            // A different key commits the previous preview, so each key starts its
                            // own cycle.
                            if (lastKey != data) {
                                this.flushPendingChar();
                            }
                            lastKeyTime = Display.currentTime;
                            lastKey = data;
                            data -= 48;
                            if (data >= 0 && data <= 9 && Display.keyStrings != null && Display.keyStrings[data] != null) {
                                Display.focusedItem = this;
                                int length = Display.keyStrings[data].length();
                                // Numeric fields take the last character of the key's string and
                                // commit it at once, without cycling.
                                if ((this.styleFlags & 0x1ffff) == 2) {
                                    pendingChar = Display.keyStrings[data].charAt(length - 1);
                                    this.flushPendingChar();
                                } else {
                                    pendingChar = Display.keyStrings[data].charAt(multiTapIndex);
                                    if (Display.upperCase) {
                                        pendingChar = Character.toUpperCase(pendingChar);
                                    }
                                    // With a 4-character key string, presses preview characters 0,
                                    // 1, 2 and 3, then wrap back to 0.
                                    multiTapIndex = (multiTapIndex + 1) % length;
                                }
                                return true;
                            }
                        }
                        return result;
                    }
                    // direct character input
                    if (Display.focusedItem == null) {
                        pendingChar = '\0';
                        if (this.text == null) {
                            this.text = "";
                        }
                        cursorPos = this.text.length();
                        lastKey = 0;
                    }
                    if ((this.styleFlags & 0x1ffff) == 2) {
                        // Numeric fields accept only the digit codes 48..57 here.
                        if (data >= 48 && data <= 57) {
                            pendingChar = (char) data;
                            this.flushPendingChar();
                        }
                    } else {
                        pendingChar = (char) data;
                        if (Display.upperCase) {
                            pendingChar = Character.toUpperCase(pendingChar);
                        }
                        this.flushPendingChar();
                    }
                    Display.focusedItem = this;
                    return true;
                }
                if (action == 6 && Display.focusedItem == this) {
                    // Action 6 moves the cursor right over existing text when nothing is pending;
                    // with a preview it commits it, which leaves the cursor after it.
                    if (pendingChar == '\0' && cursorPos < this.text.length()) {
                        ++cursorPos;
                    } else {
                        this.flushPendingChar();
                    }
                    return true;
                }
                if (action == 7 && Display.focusedItem == this) {
                    // Action 7 commits any preview, and the cursor ends one position left of where
                    // the preview was placed.
                    if (pendingChar != '\0') {
                        this.flushPendingChar();
                        --cursorPos;
                    }
                    if (cursorPos > 0) {
                        --cursorPos;
                    }
                    pendingChar = '\0';
                    return true;
                }
                if (action != 2 && action != 22 || Display.focusedItem != this) {
                    // Action 1 on the editing field commits the preview, sends events 19 and 18
                    // and repaints; actions 2 and 22 on the editing field delete, and everything
                    // else is not handled.
                    if (action == 1 && Display.focusedItem == this) {
                        this.flushPendingChar();
                        form.dispatchEvent(this, 19);
                        form.dispatchEvent(this, 18);
                        invalidate();
                        result = true;
                    }
                    return result;
                }
                // delete the character before the cursor, or leave editing at the start
                if (cursorPos - 1 >= 0) {
                    // Example: "abc" with the cursor at 2 becomes "ac" with the cursor at 1.
                    this.setText(this.text.substring(0, cursorPos - 1) + this.text.substring(cursorPos, this.text.length()));
                    --cursorPos;
                    pendingChar = '\0';
                    multiTapIndex = 0;
                } else {
                    // At position 0, editing ends: focus is dropped and the bottom bar and the
                    // field are repainted.
                    Display.focusedItem = null;
                    if (form.getBottomBar() != null) {
                        form.getBottomBar().invalidate();
                    }
                    invalidate();
                }
                return true;
            }
            case 32: {
                if (action == 3) {
                    // Action 3 flips between 0 and 1, and the icon frame follows.
                    this.state = (this.state + 1) % 2;
                    this.setChecked(this.state != 0);
                    result = true;
                }
                return result;
            }
            case 128: {
                // Rows move left and right with actions 7 and 6 and report handled only when the
                // selection moved.
                if (action == 7) {
                    direction = -1;
                } else if (action == 6) {
                    direction = 1;
                }
                if (direction != 0) {
                    this.moveSelection(form, direction);
                    if (old != this.selectedIndex) {
                        return true;
                    }
                }
                return result;
            }
            case 256: {
                if (this.hasFlag(274877906944L)) {
                    int key = Display.pollKey();
                    // Key codes 50 and 56 are the characters '2' and '8' and are turned into page
                    // actions.
                    if (key == 50) {
                        action = 8;
                    } else if (key == 56) {
                        action = 9;
                    }
                    if (action == 8) {
                        // Page back by the number visible from the current scroll, clamped at 0;
                        // for example, scroll 7 with 4 visible gives 3, and the selection goes to
                        // the top.
                        int pageSize = this.countVisible(this.scrollIndex, 1);
                        if (this.scrollIndex - pageSize < 0) {
                            this.scrollIndex = 0;
                        } else {
                            this.scrollIndex -= pageSize;
                        }
                        this.selectedIndex = this.scrollIndex;
                        result = true;
                        this.flags |= 0x1800000L;
                        break;
                    }
                    if (action == 9) {
                        int pageSize = this.countVisible(this.scrollIndex, 1);
                        // The largest scroll that still fills the page; scrolling past it is
                        // clamped there.
                        int size = this.children.size() - this.countVisible(this.children.size() - 1, -1);
                        if (this.scrollIndex + pageSize >= size) {
                            this.scrollIndex = size;
                        } else {
                            this.scrollIndex += pageSize;
                        }
                        // The selection goes to the last child visible after paging.
                        this.selectedIndex = this.scrollIndex + this.countVisible(this.scrollIndex, 1) - 1;
                        result = true;
                        this.flags |= 0x1800000L;
                    }
                }
                break;
            }
            case 4096: {
                break;
            }
            default:
                return result;
        }
        // Lists and grids move vertically with actions 4 and 5; grids also report event 21 when
        // the selection moved.
        if (action == 4) {
            direction = -1;
        } else if (action == 5) {
            direction = 1;
        }
        if (direction != 0) {
            this.moveSelection(form, direction);
            if (old != this.selectedIndex) {
                if (this.hasFlag(4096L)) {
                    form.dispatchEvent(this, 21);
                }
                result = true;
            }
        }
        return result;
    }

    protected final boolean handlePointerEvent(Form form, int type, int x, int y, int pressX, int pressY) {
        // The vertical scroll bar only reacts when not every child fits.
        if (this.hasFlag(33554432L) && this.countVisible(this.scrollIndex, 1) < this.children.size()) {
            int scrollAmount = Display.images[21].getWidth();
            int rightBoundary = this.posX + this.baseWidth;
            if (this.hasFlag(536870912L)) {
                rightBoundary += Display.getPadding();
            }
            int direction = 0;
            int diff = y - pressY;
            // Type 17 inside the content: a drag of more than half the first visible child's
            // height scrolls one child, with the content following the finger.
            if (x >= this.posX && x < rightBoundary && type == 17) {
                // dragging the content
                if (this.children != null) {
                    int halfItem = ((UiItem) this.children.elementAt(this.scrollIndex)).getHeight() >> 1;
                    if (diff > 0) {
                        if (diff > halfItem) {
                            direction = -1;
                            // Records the pointer position once a step is taken.
                            Display.lastPointerY = y;
                        }
                    } else if (diff < 0 && -diff > halfItem) {
                        direction = 1;
                        Display.lastPointerY = y;
                    }
                }
            } else if (x >= rightBoundary && x < rightBoundary + scrollAmount) {
                // on the scroll bar
                int scrollPosition = this.top + this.scrollOffsetPixels(this.baseHeight);
                int scrollSize = this.scrollSizePixels(this.baseHeight);
                if (type != 15 && type != 16) {
                    if (this.children != null) {
                        // Dragging the bar moves the scroll in the drag direction, once per
                        // height/count pixels.
                        int step = this.height / this.children.size();
                        if (diff > 0) {
                            if (diff > step) {
                                direction = 1;
                                Display.lastPointerY = y;
                            }
                        } else if (diff < 0 && this.scrollIndex >= 1 && -diff > step) {
                            direction = -1;
                            Display.lastPointerY = y;
                        }
                    }
                } else if (y < scrollPosition) {
                    direction = -1;
                } else if (y > scrollPosition + scrollSize && y < this.top + this.baseHeight) {
                    direction = 1;
                }
            }
            if (direction != 0) {
                this.scrollBy(form, direction);
                return true;
            }
        }
        if (this.hasFlag(67108864L)) {
            int direction = 0;
            UiItem paginatedItem = (UiItem) this.children.firstElement();
            // Grids with the horizontal bar scroll their first column sideways, with the same drag
            // and tap rules along x.
            if (paginatedItem != null && paginatedItem.countVisible(paginatedItem.scrollIndex, 1) < paginatedItem.children.size()) {
                int scrollAmount = Display.images[18].getHeight();
                int bottomBoundary = this.top + this.baseHeight;
                int diff = x - pressX;
                if (y >= this.posY && y < bottomBoundary && type == 17) {
                    int halfItem = ((UiItem) paginatedItem.children.elementAt(this.scrollIndex)).getWidth() >> 1;
                    if (diff > 0) {
                        if (diff > halfItem) {
                            direction = -1;
                            Display.lastPointerX = x;
                        }
                    } else if (diff < 0 && -diff > halfItem) {
                        direction = 1;
                        Display.lastPointerX = x;
                    }
                } else if (y >= bottomBoundary && y < bottomBoundary + scrollAmount) {
                    int scrollPosition = this.left + paginatedItem.scrollOffsetPixels(this.baseWidth);
                    int scrollSize = paginatedItem.scrollSizePixels(this.baseWidth);
                    if (type != 15 && type != 16) {
                        if (paginatedItem.children != null) {
                            // The step is the grid width divided by the width of the column child
                            // at the grid's scrollIndex; for example, 240 / 60 gives 4 pixels.
                            int step = this.width / ((UiItem) paginatedItem.children.elementAt(this.scrollIndex)).getWidth();
                            if (diff > 0) {
                                if (diff > step) {
                                    direction = 1;
                                    Display.lastPointerX = x;
                                }
                            } else if (diff < 0 && this.scrollIndex >= 1 && -diff > step) {
                                direction = -1;
                                Display.lastPointerX = x;
                            }
                        }
                    } else if (x < scrollPosition) {
                        direction = -1;
                    } else if (x > scrollPosition + scrollSize) {
                        direction = 1;
                    }
                }
            }
            if (direction != 0) {
                paginatedItem.scrollBy(form, direction);
                // The other columns follow the scrolled first column.
                this.propagateState(form, paginatedItem.selectedIndex, paginatedItem.scrollIndex);
                return true;
            }
        }
        if (this.hasFlag(134217728L) && (type == 15 || type == 16)) {
            int arrowWidth = Display.images[31].getWidth();
            // draw shifted posX right by the arrow width, so the area between left and posX is the
            // left arrow and the area just after the content is the right arrow.
            if (x >= this.left && x < this.posX) {
                this.moveSelection(form, -1);
                return true;
            }
            if (x >= this.posX + this.baseWidth && x < this.posX + this.baseWidth + arrowWidth) {
                this.moveSelection(form, 1);
                return true;
            }
        }
        if (type == 15 || type == 16) {
            int itemType = (int) (this.flags & 0x7ff6L);
            // One extra child is included so a partly shown child can still be hit.
            int end = this.scrollIndex + this.countVisible(this.scrollIndex, 1) + 1;
            for (int i = this.scrollIndex; i < end && i < this.children.size(); ++i) {
                UiItem child = (UiItem) this.children.elementAt(i);
                if (child != null && child.containsPoint(x, y)) {
                    // Soft-key bars only play a sound for the tapped slot and return false,
                    // leaving the tap to the caller.
                    if (itemType == 512) {
                        if (i == 0) {
                            Display.playSound(Display.soundFirst);
                            return false;
                        }
                        if (i == 1) {
                            Display.playSound(Display.soundSecond);
                            return false;
                        }
                        Display.playSound(Display.soundDefault);
                        return false;
                    }
                    // Checkboxes, children with bit 1, and type 16 taps play a sound.
                    if (child.hasFlag(32L) || child.hasFlag(1L) || type == 16) {
                        Display.playSound(Display.soundSecond);
                    }
                    // Containers get the event first; leaf types and items with bit 0x80000 are
                    // just focused.
                    if (!child.hasFlag(527446L)) {
                        boolean changed = child.handlePointerEvent(form, type, x, y, pressX, pressY);
                        if (this.hasFlag(4096L) && changed) {
                            this.propagateState(form, child.selectedIndex, child.scrollIndex);
                        }
                        // The event is dispatched for this container whether or not the child
                        // changed anything.
                        form.dispatchEvent(this, type);
                        if (changed) {
                            this.setFocusIndex(form, i);
                            return true;
                        }
                    } else {
                        this.setFocusIndex(form, i);
                    }
                    // A hit on any child counts as handled, even when nothing changed.
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    protected boolean paintExtra(Graphics g, int scrollX, int scrollY) {
        // Subclasses return true to replace the built-in painting of the content; the background,
        // highlight and focus frame are still drawn.
        return false;
    }

    protected final boolean draw(Graphics g, UiComponent parent, int x, int y, int tileX, int tileY, UiItem focusItem, boolean highlighted) {
        // Positions are stored before any early return, so hit tests use the layout of the last
        // draw.
        this.left = x;
        this.top = y;
        this.posX = x;
        this.posY = y;
        // Items starting beyond the screen are neither laid out further nor painted.
        if (x > Display.getScreenWidth() || y > Display.getScreenHeight()) {
            return false;
        }
        boolean changed = false;
        // Being the focus item highlights this item and, through the flag passed down, its
        // children.
        if (focusItem == this) {
            highlighted = true;
        }
        if (parent != null) {
            // The content-paint bit 0x1000000 is inherited from the parent.
            this.flags |= parent.flags & 0x1000000L;
            // When the parent fills its background, this item fills too unless it shares the
            // parent's background, which the parent has already painted.
            if (parent.hasFlag(8388608L)) {
                if (this.hasFlag(268435456L)) {
                    this.flags &= 0x7fffffffff7fffffL;
                } else {
                    this.flags |= 0x800000L;
                }
            }
            // a shared background keeps the parent's image and tiling origin
            if (this.hasFlag(268435456L)) {
                this.background = parent.background;
            } else {
                // With its own background, tiles start at this item's corner.
                tileX = x;
                tileY = y;
            }
            // The visible rectangle is clipped to the parent's; a width of -1 or one that
            // overflows extends only to the parent's right edge.
            if (this.posX < parent.posX) {
                this.posX = parent.posX;
            }
            int widthTransformed = this.posX + this.width;
            int drawWidth = parent.posX + parent.baseWidth;
            if (this.width != -1 && widthTransformed <= drawWidth) {
                this.baseWidth = this.width;
            } else {
                this.baseWidth = drawWidth - this.posX;
            }
            int heightTransformed = y + this.height;
            int drawHeight = parent.posY + parent.baseHeight;
            // An item starting below the parent's visible bottom is not drawn; one that overlaps
            // is cut to fit.
            if (y > drawHeight) {
                return false;
            }
            if (heightTransformed > drawHeight) {
                this.baseHeight = drawHeight - y;
            } else {
                this.baseHeight = this.height;
            }
        } else {
            // A root item has no parent to clip against and uses its own size.
            this.baseWidth = this.width;
            this.baseHeight = this.height;
        }
        // Hidden items (bit 0x80000000) still get positions but are not painted.
        if (this.hasFlag(2147483648L)) {
            return false;
        }
        // A null Graphics runs only the layout part; several branches below return early in that
        // case.
        if (g != null) {
            g.setClip(this.posX, this.posY, this.baseWidth, this.baseHeight);
        }
        // only animate while scrolling or highlighted
        if ((this.hasFlag(1048576L) || this.hasFlag(2097152L) && highlighted) && this.animation != null && this.animation.isReady()) {
            // Steps at most once per Display.animTick: forward when bit 0x400000 is set, backward
            // otherwise, and requests a repaint while ready.
            if (this.lastAnimTick != Display.animTick) {
                int step = -1;
                if (this.hasFlag(4194304L)) {
                    step = 1;
                }
                this.frameIndex += step;
                this.lastAnimTick = Display.animTick;
            }
            this.flags |= 0x1800000L;
        }
        // Highlight-only scrolling resets to the start as soon as the item loses the highlight.
        if (this.hasFlag(2097152L) && !highlighted) {
            this.flags |= 0x400000L;
            this.frameIndex = 0;
        }
        if (g != null && this.hasFlag(8388608L)) {
            int fillX = tileX;
            int fillY = tileY;
            int right = this.posX + this.baseWidth;
            int bottom = this.posY + this.baseHeight;
            Image fill = this.background;
            if (highlighted) {
                // A highlighted item fills with image 8 instead of its background.
                fill = Display.images[8];
            } else if (this.hasFlag(268435456L) && parent != null && fill != null) {
                // align tiles with the shared origin
                fillX = tileX + (x - tileX) / fill.getWidth() * fill.getWidth();
                fillY = tileY + (y - tileY) / fill.getHeight() * fill.getHeight();
            }
            if (fill != null) {
                int color = Display.tileColor(fill);
                // tileColor returns -1 when the image must be tiled; any other value is a plain
                // colour to fill with.
                if (color == -1) {
                    for (; fillX < right; fillX += fill.getWidth()) {
                        for (int tileRow = fillY; tileRow < bottom; tileRow += fill.getHeight()) {
                            g.drawImage(fill, fillX, tileRow, 0);
                        }
                    }
                } else {
                    g.setColor(color);
                    g.fillRect(fillX, fillY, right, bottom);
                }
            } else {
                // Without a background image the plain background colour is used.
                g.setColor(Display.backgroundColor);
                g.fillRect(x, y, right, this.baseHeight);
            }
        }
        if (g != null && this.hasFlag(1073741824L) && this.hasFlag(16777216L)) {
            // A divider made of image 39 runs along the bottom edge, across the parent's width.
            for (int ii = 0; ii < parent.baseWidth; ii += Display.images[39].getWidth()) {
                g.drawImage(Display.images[39], x + ii, y + this.height - Display.images[39].getHeight(), 0);
            }
        }
        if (g != null && highlighted && this.hasFlag(16777216L)) {
            // The highlight fill is inset by image 7's width and image 1's height on each side.
            int borderWidth = Display.images[7].getWidth();
            int borderHeight = Display.images[1].getHeight();
            Image image = Display.images[8];
            int clr = Display.tileColor(image);
            if (clr == -1) {
                Display.drawImageTiled(g, image, this.posX + borderWidth, this.posY + borderHeight, this.baseWidth - (borderWidth << 1), this.baseHeight - (borderHeight << 1));
            } else {
                g.setColor(clr);
                g.fillRect(this.posX + borderWidth, this.posY + borderHeight, this.baseWidth - (borderWidth << 1), this.baseHeight - (borderHeight << 1));
            }
        }
        int margin = 0;
        // Padding narrows the content on both sides; frameX and frameWidth keep the unpadded frame
        // for the focus frame and the scroll bar.
        if (this.hasFlag(536870912L)) {
            margin = Display.getPadding();
        }
        int frameX = this.posX;
        int frameWidth = this.baseWidth;
        this.posX += margin;
        this.baseWidth -= margin << 1;
        int lineY = y;
        int limitX = this.posX;
        int maxX = this.posX + this.baseWidth;
        int centerX = this.posX + (this.baseWidth >> 1);
        int bottomY = this.height + lineY;
        String textToDraw = this.text;
        int type = (int) (this.flags & 0x7ff6L);
        int capWidth = 0;
        if (!this.paintExtra(g, this.posX, y)) {
            switch (type) {
                case 4: {
                    // Text fields paint only with the content bit set and a Graphics; they draw
                    // the left cap image 26, the right cap image 25 and tile image 24 between
                    // them.
                    if (!this.hasFlag(16777216L)) return false;
                    if (g == null) return false;
                    capWidth = Display.images[25].getWidth();
                    g.drawImage(Display.images[26], limitX, lineY, 0);
                    g.drawImage(Display.images[25], limitX + this.baseWidth - capWidth, lineY, 0);
                    Display.drawImageTiled(g, Display.images[24], limitX + capWidth, y, this.baseWidth - (capWidth << 1), this.baseHeight);
                    limitX += capWidth << 1;
                    if (g != null) {
                        // The text is clipped to the area between the caps.
                        int clipWidth = this.baseWidth - (capWidth << 2);
                        Display.images[3].getWidth();
                        g.setClip(limitX, lineY, clipWidth - 0, this.baseHeight);
                    }
                    // An empty field that is not being edited shows the Display.editLabel
                    // placeholder.
                    if (!(textToDraw != null && textToDraw.length() != 0 || this.hasFlag(2199023255552L) && Display.focusedItem == this)) {
                        textToDraw = Display.editLabel;
                    }
                }
                // fall through to the text drawing
                case 2: {
                    if (!this.hasFlag(16777216L)) return false;
                    changed = true;
                    int availWidth = this.baseWidth;
                    // For a field, four cap widths are taken from the space available to the text.
                    if (type == 4) {
                        availWidth -= capWidth << 2;
                    }
                    // Indent bit 0x80000 shifts label text right by one image 7 width.
                    if (this.hasFlag(524288L) && type != 4) {
                        limitX += Display.images[7].getWidth();
                    }
                    if (textToDraw != null) {
                        // The text is centred vertically in the item.
                        int textY = lineY + (this.height >> 1) - (Display.getFontHeight(this.font) >> 1);
                        if (this.hasFlag(2199023255552L) && Display.focusedItem == this) {
                            String hidden = "";
                            // Masked fields show one '*' for each character while editing.
                            if ((this.styleFlags & 0x10000) != 0) {
                                for (int i = 0; i < textToDraw.length(); ++i) {
                                    hidden = hidden + "*";
                                }
                                textToDraw = hidden;
                            }
                            // When the caret would pass the right edge (one 'X' of font 1 short of
                            // it), the text shifts left. Example: caret 120 with 100 available and
                            // an 8-pixel 'X' gives a 28-pixel shift.
                            int cursorX = Display.stringWidth(textToDraw.substring(0, cursorPos), this.font);
                            int maxWidth = availWidth - Display.charWidth('X', 1);
                            if (cursorX > maxWidth) {
                                limitX -= cursorX - maxWidth;
                            }
                            int caretX = cursorX + limitX;
                            // The preview is drawn at the caret in font 1, with the text around
                            // it.
                            if (pendingChar != '\0') {
                                Display.drawChar(g, pendingChar, 1, caretX, textY);
                                if (cursorPos == textToDraw.length()) {
                                    Display.drawString(g, textToDraw, this.font, limitX, textY);
                                } else {
                                    String part = textToDraw.substring(0, cursorPos);
                                    String part2 = textToDraw.substring(cursorPos, textToDraw.length());
                                    int partWidth = Display.drawString(g, part, this.font, limitX, textY);
                                    int charWidth = Display.drawChar(g, pendingChar, 1, limitX + partWidth, textY);
                                    Display.drawString(g, part2, this.font, limitX + partWidth + charWidth, textY);
                                }
                                // A preview older than 500 ms is committed during drawing, which
                                // ends a multi-tap cycle without a key press.
                                if (Display.currentTime - lastKeyTime > 500L) {
                                    Display.charWidth(pendingChar, 0);
                                    this.flushPendingChar();
                                    cursorBlink = false;
                                }
                            } else {
                                Display.drawString(g, textToDraw, this.font, limitX, textY);
                                // Without a preview, the caret blinks at the throttle's rate and
                                // is drawn as an 'l' glyph one pixel left of the caret.
                                if (this.animation.isReady()) {
                                    cursorBlink = !cursorBlink;
                                }
                                if (cursorBlink) {
                                    Display.drawChar(g, 'l', 1, caretX - 1, textY);
                                }
                            }
                        } else if ((this.styleFlags & 0x10000) != 0 && this.text != null && this.text.length() > 0) {
                            // Masked fields that are not being edited draw '*' per character until
                            // the right edge.
                            int maskedX = this.posX;
                            int starWidth = Display.charWidth('*', this.font);
                            for (int i = 0; i < textToDraw.length() && maskedX < this.posX + this.baseWidth; maskedX += starWidth, ++i) {
                                Display.drawChar(g, '*', this.font, maskedX, textY);
                            }
                        } else if (!this.hasFlag(1048576L) && (!this.hasFlag(2097152L) || !highlighted)) {
                            // Text that is not animating is drawn clipped to the item width.
                            Display.drawClippedString(g, textToDraw, this.font, limitX, textY, this.baseWidth);
                        } else {
                            // scrolling text that does not fit
                            int textWidth = Display.stringWidth(textToDraw, this.font);
                            if (textWidth > availWidth) {
                                // Text that overflows by more than half the width scrolls as a
                                // marquee, 4 pixels per frame.
                                if (textWidth - availWidth > this.baseWidth >> 1) {
                                    int shift = this.frameIndex << 2;
                                    if (shift > textWidth) {
                                        // Once the shift passes the text width the text has gone;
                                        // the frame restarts at -(availWidth / 4), so text 100
                                        // wide re-enters from the right edge.
                                        this.frameIndex = (byte) -(availWidth >> 2);
                                    }
                                    limitX -= shift;
                                } else {
                                    // Smaller overflows bounce 2 pixels per frame. Example: text
                                    // 130 wide in 100 pixels turns back at frame 16, when 130 - 32
                                    // < 100.
                                    int shift = this.frameIndex << 1;
                                    boolean reverse = this.hasFlag(4194304L);
                                    if (reverse && textWidth - shift < availWidth) {
                                        this.removeFlags(4194304L);
                                    } else if (!reverse && -shift > -Math.min(0, limitX)) {
                                        this.flags |= 0x400000L;
                                    }
                                    limitX -= shift;
                                }
                            }
                            Display.drawString(g, textToDraw, this.font, limitX, textY);
                        }
                    }
                    break;
                }
                case 16: {
                    if (this.hasFlag(16777216L) && this.children.size() != 0) {
                        changed = true;
                        // Inside a checkbox the icon is indented by one image 7 width.
                        if (parent != null && parent.hasFlag(32L)) {
                            limitX += Display.images[7].getWidth();
                        }
                        if (g == null) {
                            return false;
                        }
                        // An out-of-range frame goes back to 0, which makes stepped animations
                        // loop.
                        if (this.frameIndex >= this.children.size() || this.frameIndex < 0) {
                            this.frameIndex = 0;
                        }
                        // With bit 0x200000000 every frame is drawn at the same top-left corner
                        // (anchor 20 is MIDP's TOP | LEFT).
                        if (this.hasFlag(8589934592L)) {
                            for (int i = 0; i < this.children.size(); ++i) {
                                try {
                                    Image frame = (Image) this.children.elementAt(i);
                                    if (frame != null) {
                                        g.drawImage(frame, limitX, lineY, 20);
                                    }
                                } catch (Exception e) {}
                            }
                            break;
                        }
                        try {
                            Image frame = (Image) this.children.elementAt(this.frameIndex);
                            if (frame != null) {
                                // Otherwise only the current frame is drawn, centred in the item's
                                // width and height.
                                int frameY = lineY + ((this.height >> 1) - (frame.getHeight() >> 1));
                                g.drawImage(frame, limitX + ((this.width >> 1) - (frame.getWidth() >> 1)), frameY, 20);
                            }
                        } catch (Exception e) {}
                        break;
                    }
                    // Image items without the content bit or without frames report nothing drawn.
                    return false;
                }
                case 128: {
                    // Arrows take one image 31 width from each side; moving posX here also marks
                    // the arrow areas for handlePointerEvent.
                    if (g != null && this.hasFlag(134217728L)) {
                        int arrowY = this.top + (this.height >> 1) - (Display.images[31].getHeight() >> 1);
                        int arrowWidth = Display.images[31].getWidth();
                        this.baseWidth -= arrowWidth << 1;
                        this.posX += arrowWidth;
                        maxX -= arrowWidth;
                        if (this.hasFlag(16777216L)) {
                            g.drawImage(Display.images[31], limitX, arrowY, 0);
                            g.drawImage(Display.images[32], maxX, arrowY, 0);
                        }
                        limitX += arrowWidth;
                        centerX -= arrowWidth >> 1;
                    }
                }
                // fall through to the row layout
                case 32:
                case 512:
                case 1024: {
                    int fixedWidth = 0;
                    int stretchCount = 0;
                    // Only children whose type is in mask 3190 (label, field, image, checkbox,
                    // spacer, box, progress bar) are laid out. Fixed widths are summed, and
                    // centred or right-aligned children move their anchors back, so that
                    // consecutive children end up side by side.
                    for (int i = 0; i < this.children.size(); ++i) {
                        UiItem item = (UiItem) this.children.elementAt(i);
                        if (item != null && item.hasFlag(3190L)) {
                            if (item.hasFlag(68719476736L)) {
                                ++stretchCount;
                            } else {
                                fixedWidth += item.width;
                            }
                            if (item.hasFlag(131072L)) {
                                centerX -= item.width >> 1;
                            } else if (item.hasFlag(262144L)) {
                                maxX -= item.width;
                            }
                        }
                    }
                    for (int i = 0; i < this.children.size(); ++i) {
                        UiItem item = (UiItem) this.children.elementAt(i);
                        if (item != null && item.hasFlag(3190L) && item.hasFlag(68719476736L)) {
                            // Stretch children share what remains; for example, width 200 with 80
                            // fixed and two stretch children gives 60 each.
                            item.width = (this.baseWidth - fixedWidth) / stretchCount;
                        }
                    }
                    // Children start at the scroll offset and are centred vertically; a child
                    // whose alignment is not exactly one of the three values is skipped.
                    for (int i = this.scrollIndex; i < this.children.size(); ++i) {
                        UiItem item = (UiItem) this.children.elementAt(i);
                        if (item != null && item.hasFlag(3190L)) {
                            int itemY = y + (this.height >> 1) - (item.height >> 1);
                            switch ((int) (item.flags & 0x70000L)) {
                                case 65536: {
                                    if (Display.popupMode && type == 512) {
                                        // drawn at the right screen edge, outside this item
                                        overlay.children.setElementAt(item, 0);
                                        overlay.invalidate();
                                        // The item is switched to right alignment for drawing in
                                        // the overlay, then set back to left.
                                        item.removeFlags(458752L);
                                        item.addFlags(262144L);
                                        changed |= overlay.draw(g, null, Display.getScreenWidth() - overlay.width, 0, 0, 0, focusItem, highlighted);
                                        item.removeFlags(458752L);
                                        item.addFlags(65536L);
                                    } else {
                                        changed |= item.draw(g, this, limitX, itemY, tileX, tileY, focusItem, highlighted);
                                    }
                                    limitX += item.width;
                                    break;
                                }
                                case 131072: {
                                    changed |= item.draw(g, this, centerX, itemY, tileX, tileY, focusItem, highlighted);
                                    centerX += item.width;
                                    break;
                                }
                                case 262144: {
                                    // Right-aligned children advance from the anchor computed
                                    // above; for example, widths 30 and 40 with a 200 edge are
                                    // placed at 130 and 160.
                                    changed |= item.draw(g, this, maxX, itemY, tileX, tileY, focusItem, highlighted);
                                    maxX += item.width;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                }
                case 2048: {
                    if (!this.hasFlag(16777216L)) return false;
                    changed = true;
                    if (g == null) return false;
                    int endWidth = Display.images[35].getWidth();
                    g.drawImage(Display.images[35], limitX, lineY, 0);
                    g.drawImage(Display.images[38], limitX + this.baseWidth - endWidth, lineY, 0);
                    // The percent is clamped to 0..100 before drawing.
                    int percent = this.state;
                    if (percent > 100) {
                        percent = 100;
                    } else if (percent < 0) {
                        percent = 0;
                    }
                    // Example: width 120 with 5-pixel ends at 40% fills 40 * 110 / 100 = 44 pixels
                    // with image 36, and image 37 covers the rest.
                    int filled = percent * (this.baseWidth - (endWidth << 1)) / 100;
                    if (filled > this.baseWidth) {
                        filled = this.baseWidth;
                    }
                    Display.drawImageTiled(g, Display.images[36], limitX + endWidth, y, filled, this.baseHeight);
                    Display.drawImageTiled(g, Display.images[37], limitX + endWidth + filled, y, this.baseWidth - ((endWidth << 1) + filled), this.baseHeight);
                    // Image 38 also marks the edge of the filled part.
                    g.drawImage(Display.images[38], limitX + endWidth + filled, lineY, 0);
                    String drawn = String.valueOf(percent) + "%";
                    String str;
                    if (textToDraw == null) {
                        str = drawn;
                    } else {
                        str = textToDraw + " " + drawn;
                    }
                    int strWidth = Display.stringWidth(str, this.font);
                    // When text plus percent do not fit, only the percent is shown, centred.
                    if (strWidth > this.baseWidth) {
                        str = drawn;
                        strWidth = Display.stringWidth(drawn, this.font);
                    }
                    int labelX = limitX + ((this.baseWidth >> 1) - (strWidth >> 1));
                    int labelY = lineY + (this.height >> 1) - (Display.getFontHeight(0) >> 1);
                    if (g != null) {
                        g.setClip(labelX, labelY, this.baseWidth - (endWidth << 1), this.baseHeight);
                    }
                    Display.drawString(g, str, this.font, labelX, labelY);
                    break;
                }
                case 4096: {
                    UiItem columns;
                    // Grids whose first column does not fit show a horizontal bar under the
                    // content and lose its height from the area.
                    if (g != null && this.hasFlag(67108864L) && (columns = (UiItem) this.children.firstElement()) != null
                            && columns.countVisible(columns.scrollIndex, 1) < columns.children.size()) {
                        int barHeight = Display.images[18].getHeight();
                        this.baseHeight -= barHeight;
                        if (this.hasFlag(16777216L)) {
                            // The thumb comes from the first column's scroll, drawn with image 20
                            // ends around an image 18 body on an image 19 track.
                            int thumbX = x + columns.scrollOffsetPixels(this.baseWidth);
                            int thumbWidth = columns.scrollSizePixels(this.baseWidth);
                            int barY = y + this.baseHeight;
                            Display.drawImageTiled(g, Display.images[19], x, barY, this.baseWidth, barHeight);
                            int w = Display.images[20].getWidth();
                            g.drawImage(Display.images[20], thumbX, barY, 0);
                            Display.drawImageTiled(g, Display.images[18], thumbX + w, barY, thumbWidth - (w << 1), barHeight);
                            g.drawImage(Display.images[20], thumbX + thumbWidth - w, barY, 0);
                        }
                    }
                }
                // fall through to the list layout
                case 256: {
                    // Lists that do not fit show a vertical bar at the right edge of the unpadded
                    // frame; the content and the centre and right anchors move left by its width.
                    if (g != null && this.hasFlag(33554432L) && this.countVisible(this.scrollIndex, 1) < this.children.size()) {
                        int barWidth = Display.images[22].getWidth();
                        this.baseWidth -= barWidth;
                        centerX -= barWidth;
                        maxX -= barWidth;
                        if (this.hasFlag(16777216L)) {
                            // The thumb has image 23 ends around an image 21 body on an image 22
                            // track.
                            int thumbY = y + this.scrollOffsetPixels(this.baseHeight);
                            int thumbHeight = this.scrollSizePixels(this.baseHeight);
                            int t = x + frameWidth - barWidth;
                            Display.drawImageTiled(g, Display.images[22], t, y, barWidth, this.baseHeight);
                            int endHeight = Display.images[23].getHeight();
                            g.drawImage(Display.images[23], t, thumbY, 0);
                            Display.drawImageTiled(g, Display.images[21], t, thumbY + endHeight, barWidth, thumbHeight - (endHeight << 1));
                            g.drawImage(Display.images[23], t, thumbY + thumbHeight - endHeight, 0);
                        }
                    }
                    // Children are stacked from the scroll offset until the item's bottom or the
                    // screen's is reached.
                    for (int i = this.scrollIndex; i < this.children.size() && lineY < bottomY && lineY < Display.getScreenHeight(); ++i) {
                        UiItem item = (UiItem) this.children.elementAt(i);
                        if (item == null) continue;
                        int targetX = limitX;
                        if (item.hasFlag(3190L)) {
                            switch ((int) (item.flags & 0x70000L)) {
                                case 65536: {
                                    targetX = limitX;
                                    break;
                                }
                                case 131072: {
                                    targetX = centerX - (item.width >> 1);
                                    break;
                                }
                                case 262144: {
                                    targetX = maxX - item.width;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        // Stretch children take the full content width of the list.
                        if (item.hasFlag(68719476736L)) {
                            item.width = this.baseWidth;
                        }
                        changed |= item.draw(g, this, targetX, lineY, tileX, tileY, focusItem, highlighted);
                        lineY += item.height;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (focusItem == this) {
            // The focus frame is drawn around the unpadded frame.
            Display.drawFrame(g, frameX, this.posY, frameWidth, this.baseHeight, 0);
        }
        // Clears both repaint bits, so the next draw repaints only if something sets them again.
        this.flags &= 0x7ffffffffe7fffffL;
        return changed;
    }
}
