/*
 * Tests the text helpers in Display that read the service's JSON-like replies: field lookup,
 * walking an object's members, and number arrays. On the Host emulator it also tests how forms
 * behave. showForm blocks its caller until a soft key closes the form and returns that key's slot.
 * waitForSelection returns the list item the fire key chose. A dialog opened from an event on the
 * frame thread still lets a size change through. The blocking tests run the blocking call on a
 * separate thread while the test thread presses keys through Host.display.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DisplayTest {
    /**
     * The sample holds a nested object, a bare number, escaped slashes, a null, escaped quotes,
     * and members nested inside "embedded".
     */
    static final String GETINFO = "{\"userinfo\":{\"ip\":\"127.0.0.1\",\"port\":8074,\"lbUrl\":\"http:\\/\\/lb.example\\/\","
            + "\"operator\":null,\"quote\":\"say \\\"hi\\\"\"},"
            + "\"embedded\":{\"Bot\":{\"id\":\"1000\",\"group\":\"Boty\"},\"Info\":{\"id\":\"1001\"}},\"ver\":\"1.0.0\"}";

    @Test
    public void getFieldReadsNestedQuotedAndBareValues() {
        // An object value comes back with its braces, ready for a second getField call.
        String userinfo = Display.getField(GETINFO, "userinfo");
        assertEquals('{', userinfo.charAt(0));
        assertEquals('}', userinfo.charAt(userinfo.length() - 1));
        assertEquals("127.0.0.1", Display.getField(userinfo, "ip"));
        assertEquals("8074", Display.getField(GETINFO, "port"));
        // getField leaves escapes in place, and unescape turns "\/" into "/".
        assertEquals("http://lb.example/", Display.unescape(Display.getField(GETINFO, "lbUrl")));
        assertEquals("say \\\"hi\\\"", Display.getField(GETINFO, "quote"));
        // A JSON null, a missing key and a null source all give null.
        assertNull(Display.getField(GETINFO, "operator"));
        assertNull(Display.getField(GETINFO, "missing"));
        assertNull(Display.getField(null, "ip"));
        // "Info" sits inside "embedded" yet is found from the top, so the search does not stop at
        // nesting depth.
        assertEquals("{\"id\":\"1001\"}", Display.getField(GETINFO, "Info"));
    }

    @Test
    public void embeddedMembersAreWalkedInOrder() {
        String embedded = Display.getField(GETINFO, "embedded");
        int pos = 0;
        StringBuffer names = new StringBuffer();
        String name;
        // findTokenAt gives the name of the member at pos and findTokenEnd gives its value. pos
        // then moves past that member, and the walk ends when no name is found.
        while ((name = Display.findTokenAt(embedded, pos)) != null) {
            String value = Display.findTokenEnd(embedded, name, pos);
            names.append(name).append('=').append(Display.getField(value, "id")).append(' ');
            pos += name.length() + value.length() + 5;
        }
        assertEquals("Bot=1000 Info=1001 ", names.toString());
    }

    @Test
    public void numbersArePulledOutOfRects() {
        // Brackets, and quoted lists with a comma and a space, are both parsed. An empty bracket
        // pair gives null.
        assertArrayEquals(new int[]{0, 60, -1, 1}, Display.parseIntArray("[0,60,-1,1]"));
        assertArrayEquals(new byte[]{3, 5}, Display.parseByteArray("\"3, 5\""));
        assertNull(Display.parseIntArray("[]"));
    }

    // showForm marks a form closable when it opens it
    static void waitUntilShown(Form form) throws InterruptedException {
        // Polls up to 50 times at 100 ms until the form is closable. The extra 100 ms lets the
        // open finish before keys are sent.
        for (int i = 0; i < 50 && !form.getClosable(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
    }

    @Test
    public void aModalFormReturnsTheSoftKeyThatClosedIt() throws Exception {
        Host.start();
        Form dialog = Form.createDialog(0, 0, 0, 0, 0, UiItem.createSoftKeys(UiItem.createLabel("Yes", -1, 524288L, 1), null,
                UiItem.createLabel("No", -1, 524288L, 1)));
        dialog.showDialog(null, "Really?");
        final int[] result = {0};
        // showForm blocks, so it runs on its own thread while the test thread presses the key.
        Thread caller = new Thread() {
            public void run() {
                result[0] = Display.showForm(dialog);
            }
        };
        caller.start();
        waitUntilShown(dialog);
        Host.display.keyPressed(Display.keySoftRight);
        caller.join(5000);
        // The right soft key is the third slot given to createSoftKeys, with the middle slot null,
        // and showForm returns 2 for it.
        assertEquals(2, result[0]);
    }

    @Test
    public void aPopupReturnsTheItemThatFireChose() throws Exception {
        Host.start();
        UiItem list = UiItem.createList(-1, 0x2122000000L);
        UiItem first = UiItem.createLabel("first", -1, 524289L, 0);
        UiItem second = UiItem.createLabel("second", -1, 524289L, 0);
        list.children.addElement(first);
        list.children.addElement(second);
        Form popup = Form.createPopup(0, 0, -1, -1, list, null);
        final UiItem[] chosen = {null};
        Thread caller = new Thread() {
            public void run() {
                chosen[0] = Display.waitForSelection(popup);
            }
        };
        caller.start();
        waitUntilShown(popup);
        // Down moves focus from "first" to "second", and fire chooses that item.
        Host.display.keyPressed(Display.keyDown);
        Host.display.keyPressed(Display.keyFire);
        caller.join(5000);
        assertSame(second, chosen[0]);
    }

    @Test(timeout = 20000)
    public void aDialogOpenedOnTheFrameThreadLetsTheScreenTurn() throws Exception {
        Host.start();
        final Form dialog = Form.createDialog(0, 0, 0, 0, 0, UiItem.createSoftKeys(UiItem.createLabel("Yes", -1, 524288L, 1), null,
                UiItem.createLabel("No", -1, 524288L, 1)));
        dialog.showDialog(null, "Turn?");
        final int[] result = {0};
        Display.show(new Form(0, 0, -1, -1, 0L) {
            protected void onEvent(UiComponent item, int type) {
                // The fire press below arrives here as type 3. result is set to -1 first, so a
                // second event does not open the dialog again while showForm blocks.
                if (type == 3 && result[0] == 0) {
                    result[0] = -1;
                    result[0] = Display.showForm(dialog);
                }
            }
        });
        Host.display.keyPressed(Display.keyFire);
        waitUntilShown(dialog);
        final int width = Display.getScreenWidth(), height = Display.getScreenHeight();
        Thread turn = new Thread() {
            public void run() {
                // Swapping width and height turns the screen. The call runs on its own thread and
                // must end within 3 s while the dialog is open on the frame thread.
                Host.display.sizeChanged(height, width);
            }
        };
        turn.start();
        turn.join(3000);
        boolean turned = !turn.isAlive();
        Host.display.keyPressed(Display.keySoftRight);
        while (result[0] != 2) {
            Thread.sleep(50);
        }
        turn.join();
        // The original size is restored for later tests.
        Host.display.sizeChanged(width, height);
        assertTrue(turned);
    }

    @Test
    public void enteringAListFromTheEndReachesItsFirstItem() throws Exception {
        Host.start();
        UiItem list = UiItem.createList(-1, 0x2122000000L);
        list.children.addElement(UiItem.createLabel("only", -1, 524289L, 0));
        list.children.addElement(UiItem.createLabel("title", -1, 0L, 0));
        // Focus starts on the last child, the title, and enterLast must still land on index 0.
        list.setFocusIndex(null, 1);
        list.enterLast(null);
        assertEquals(0, list.getSelectedIndex());
    }
}
