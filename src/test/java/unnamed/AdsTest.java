/*
 * Tests how a connection fetches a banner and a full advert, how a screen keeps ticking under an
 * advert, and how a phone number is built. Each test runs on the shared Host emulator. Peer
 * answers outgoing requests with its reply bodies in order and records each request, which a test
 * reads back with request(i). Client.pendingContact and StartupThread.voiceGateway are static, so
 * their values carry over from test to test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// The advert's HTML, and the number dialled through the voice gateway.
public class AdsTest {
    /**
     * Host.start only boots the emulator on its first call and returns the same MIDlet after that,
     * so every test class can call it.
     */
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    @Test
    public void anAdvertGivesItsLinkImageAndName() throws Exception {
        GaduConnection connection = new GaduConnection(new Client());
        connection.setUin(100001);
        // The first body answers loadBanner and the second answers loadAdvert. One uses single
        // quotes and an extra align attribute, the other double quotes, so both quoting styles are
        // parsed.
        Peer peer = new Peer(" <a href='gg:12345@hello'><img src='http://mobile.gadu-gadu.pl/ads/a.png' alt='Shop' align='Left' /></a>".getBytes(),
                " <a href=\"http://mobile.gadu-gadu.pl/promo\"><img src=\"http://mobile.gadu-gadu.pl/ads/b.png\" alt=\"Promo\" /></a>".getBytes());
        connection.loadBanner("http://mobile.gadu-gadu.pl/ads/banner/");
        // The banner URL is the given base with the uin 100001, set above, appended.
        assertTrue(peer.request(0).startsWith("GET http://mobile.gadu-gadu.pl/ads/banner/100001 "));
        assertEquals("http://mobile.gadu-gadu.pl/ads/a.png", connection.getBannerImageUrl());
        assertEquals("gg:12345@hello", connection.getBannerLink());
        // The gg: link 12345@hello becomes a pending contact with uin 12345, named from the
        // image's alt text.
        assertEquals(12345, Client.pendingContact.uin);
        assertEquals("Shop", Client.pendingContact.nickname);
        connection.loadAdvert("http://mobile.gadu-gadu.pl/ads/full/");
        assertEquals("http://mobile.gadu-gadu.pl/ads/b.png", connection.getAdvertImageUrl());
        assertEquals("http://mobile.gadu-gadu.pl/promo", connection.getAdvertLink());
    }

    // the advert is opened from the screen's onOpen; its countdown runs in the main screen's onTick
    @Test(timeout = 20000)
    public void theTickGoesOnUnderAnAdvertOpenedFromTheScreen() throws Exception {
        Host.start();
        final Form advert = Form.createDialog(0, 0, 0, 0, 0, UiItem.createSoftKeys(UiItem.createLabel("Open", -1, 524288L, 1), null,
                UiItem.createLabel("Close", -1, 524288L, 1)));
        // The slots are: main-screen ticks, onOpen calls, and the value showForm returned. They
        // are arrays so the anonymous forms can write to them.
        final int[] calls = {0, 0, 0};
        Display.setMainScreen(new Form(0, 0, -1, -1, 0L) {
            protected void onTick(int elapsed) {
                calls[0]++;
            }
        });
        Display.show(new Form(0, 0, -1, -1, 0L) {
            protected void onOpen() {
                // Only the first onOpen opens the advert. The count taken while the advert is up
                // must stay 1.
                if (calls[1]++ == 0) {
                    // showForm blocks until the advert closes, so slot 2 stays 0 until the soft
                    // key below is handled.
                    calls[2] = Display.showForm(advert);
                }
            }
        });
        DisplayTest.waitUntilShown(advert);
        int ticks = calls[0];
        Thread.sleep(500);
        int ticksUnderAdvert = calls[0] - ticks, opens = calls[1];
        // The right soft key closes the advert. The loop then waits for showForm to hand back a
        // nonzero result.
        Host.display.keyPressed(Display.keySoftRight);
        while (calls[2] == 0) {
            Thread.sleep(50);
        }
        // The main screen is cleared so this form's onTick does not run during later tests.
        Display.setMainScreen(null);
        assertTrue(ticksUnderAdvert > 0);
        assertEquals(1, opens);
    }

    @Test
    public void aPhoneContactIsDialledThroughTheGateway() {
        StartupThread.voiceGateway = "+48500";
        // The number is the gateway prefix, then "pp", the uin and "#": "+48500" + "pp" + "100002"
        // + "#".
        assertEquals("+48500pp100002#", Client.getPhoneNumber(100002));
    }
}
