/*
 * Checks registration against a Peer. loadCaptcha fetches the token and its picture, and register
 * posts the password, e-mail, token and typed code, then reads the new number or -1.
 * Client.validateRegistration is checked to reject short passwords and some addresses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// Registering a number: the token, the request the client builds, and the server's answer.
public class RegistrationTest {
    static final String TOKEN = "0123456789abcdef0123456789abcdef";

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.tokenUrl = "http://mobile.gadu-gadu.pl/register/token";
        StartupThread.registerUrl = "http://mobile.gadu-gadu.pl/register/register";
    }

    @Test
    public void theRequestCarriesTheTokenAndTheNewNumberIsRead() throws Exception {
        GaduConnection connection = new GaduConnection(new Client());
        // Three answers in request order: the token reply (a first line, the 32-char token, the
        // picture URL), one byte as the picture, then the registration result.
        Peer peer = new Peer(("60 24 6\r\n" + TOKEN + "\r\nhttp://mobile.gadu-gadu.pl/register/tokenpic\r\n").getBytes(), new byte[]{1},
                "reg_success:100777\r\n".getBytes());
        connection.loadCaptcha();
        int uin = connection.register("secret1", "ala@example.com", "915708");
        assertEquals(100777, uin);
        // The picture URL from the token reply is fetched with the token appended.
        assertTrue(peer.request(1).startsWith("GET http://mobile.gadu-gadu.pl/register/tokenpic?type=png&tokenid=" + TOKEN + " "));
        String post = peer.request(2);
        assertTrue(post.startsWith("POST http://mobile.gadu-gadu.pl/register/register HTTP/1.0"));
        String body = post.substring(post.indexOf("\r\n\r\n") + 4).trim();
        // The body carries the password, address, token and typed value, then a code the test only
        // requires to be a positive number.
        assertTrue(body, body.startsWith("pwd=secret1&email=ala@example.com&tokenid=" + TOKEN + "&tokenval=915708&code="));
        assertTrue(Integer.parseInt(body.substring(body.indexOf("&code=") + 6)) > 0);
    }

    static byte[] png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // An all-black RGB image of the given size, encoded as PNG bytes.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void aRefusalGivesNoNumber() throws Exception {
        GaduConnection connection = new GaduConnection(new Client());
        new Peer("reg_failed".getBytes());
        assertEquals(-1, connection.register("secret1", "ala@example.com", "000000"));
    }

    @Test
    public void shortPasswordsAndMalformedAddressesAreRefused() {
        assertTrue(Client.validateRegistration("secret1", "ala@example.com"));
        assertTrue(!Client.validateRegistration("short", "ala@example.com"));
        assertTrue(!Client.validateRegistration(null, "ala@example.com"));
        assertTrue(!Client.validateRegistration("secret1", "a@example.com"));
        assertTrue(!Client.validateRegistration("secret1", "ala@example"));
    }
}
