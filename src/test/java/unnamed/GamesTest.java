/*
 * Tests how PageManager reads game text from the bot. A "!list" chunk fills the game menu, and a
 * tagged board document gives the board size, pieces and cells. Each piece in a board requests one
 * image, answered in order by Peer. "!move" and "!player" chunks place a piece. The board screen
 * moves the current piece with the keys. PageManager is static, so each test calls init and, where
 * needed, reset first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.ContactListScreen;
import renralia.StartupThread;

// Games with the bot 777: the game menu, a board document and a move.
public class GamesTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.allGroup = "All";
    }

    /**
     * A linear search of the pieces by name. It returns null when no piece has that name.
     */
    static MenuItem piece(String name) {
        Vector pieces = PageManager.getPieces();
        for (int i = 0; i < pieces.size(); i++) {
            if (((MenuItem) pieces.elementAt(i)).getName().equals(name)) {
                return (MenuItem) pieces.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void theGameMenuComesFromTheBot() {
        PageManager.init(new Client());
        // After "!list" come id and name pairs. Index 1 is "Draughts", and that name maps back to
        // id "2".
        PageManager.receiveChunk("!list;1;Noughts;2;Draughts");
        assertEquals(2, PageManager.getGameNames().size());
        assertEquals("Draughts", PageManager.getGameName(1));
        assertEquals("2", PageManager.getGameId("Draughts"));
    }

    @Test
    public void aBoardIsReadAndAMovePlacesAPiece() throws Exception {
        PageManager.init(new Client());
        PageManager.reset();
        // One PNG reply for each piece image, x then o.
        Peer peer = new Peer(RegistrationTest.png(24, 24), RegistrationTest.png(24, 24));
        PageManager.receiveChunk("<p=\"kik\" c=\"1\" n=\"Noughts\" r=\"www.gadu-gadu.pl/games/kik/\" m=\"1\" s=\"3,3\">"
                + "<e><d=\"5\"><x=\"x\">1,9<o=\"o\"/></e></p>");
        // s="3,3" gives both the width and the height.
        assertEquals(3, PageManager.getWidth());
        assertEquals(3, PageManager.getHeight());
        assertTrue(peer.request(0).startsWith("GET http://mobile.gadu-gadu.pl/games/kik/x-"));
        assertTrue(peer.request(1).startsWith("GET http://mobile.gadu-gadu.pl/games/kik/o-"));
        MenuItem x = piece("x");
        // The cells after the x tag, "1,9", are kept in order as the piece's positions.
        assertEquals(1, x.getCell(0, 0));
        assertEquals(9, x.getCell(1, 0));
        // The move puts o on cell 8.
        PageManager.receiveChunk("!move;;o;2;3;Your move");
        assertEquals(8, piece("o").getCell(0, 0));
    }

    @Test
    public void thePieceFollowsTheFrameDown() throws Exception {
        PageManager.startGame("kik", 777);
        PageManager.init(new Client());
        new Peer(RegistrationTest.png(24, 24), RegistrationTest.png(24, 24));
        PageManager.receiveChunk("<p=\"kik\" c=\"1\" n=\"Noughts\" r=\"www.gadu-gadu.pl/games/kik/\" m=\"1\" s=\"3,3\">"
                + "<e><d=\"\"><co=\"co\"><cx=\"cx\"/></e></p>");
        PageManager.receiveChunk("!player;;cx;2;2;Your move");
        ContactListScreen board = ContactListScreen.getInstance();
        // onOpen, rebuild and a second onOpen come before the key, so the screen has the board
        // built before down is pressed.
        board.onOpen();
        board.rebuild();
        board.onOpen();
        ((Form) board).handleKey(Display.keyDown);
        // After down, the current piece cx sits on cell 4.
        assertEquals(4, piece("cx").getCell(0, 0));
    }

    @Test
    public void aPieceOnTheSecondBoardLeavesTheFirstBoardCurrent() throws Exception {
        PageManager.init(new Client());
        PageManager.reset();
        new Peer(RegistrationTest.png(24, 24), RegistrationTest.png(24, 24));
        // m="2" declares two boards. The o piece has m="1", so its cell 9 goes to board index 1,
        // while board 0 stays current.
        PageManager.receiveChunk("<p=\"kik\" c=\"1\" n=\"Noughts\" r=\"www.gadu-gadu.pl/games/kik/\" m=\"2\" s=\"3,3\">"
                + "<e><d=\"\"><x=\"x\">1<o=\"o\" m=\"1\">9</e></p>");
        assertEquals(9, piece("o").getCell(0, 1));
        assertEquals(0, PageManager.getCurrentBoard());
    }

    @Test
    public void unquotedAndMissingAttributes() {
        // Unquoted values end at the space. A missing attribute gives null.
        assertEquals("55", TextUtil.extractAttribute("C=50 D=55", "D"));
        assertEquals("50", TextUtil.extractAttribute("C=50 D=55", "C"));
        assertNull(TextUtil.extractAttribute("C=50 D=55", "E"));
    }
}
