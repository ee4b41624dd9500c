package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renralia.StartupThread;

// Logging in: load balancer, WELCOME with a seed, LOGIN80 with the GG32 hash, and the answer.
public class LoginTest {
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        StartupThread.allGroup = "All";
        StartupThread.countryCode = "pl";
        StartupThread.wrongPassword = "Wrong password";
        StartupThread.loadBalancerUrl = "http://mobile.gadu-gadu.pl/lb/";
    }

    // libgadu's gg_login_hash, written from its description
    static int gg32(String password, int seed) {
        int x = 0, y = seed;
        for (int i = 0; i < password.length(); i++) {
            x = (x & 0xffffff00) | password.charAt(i);
            y ^= x;
            y += x;
            x <<= 8;
            y ^= x;
            x <<= 8;
            y -= x;
            x <<= 8;
            y ^= x;
            int z = y & 31;
            y = (y << z) | (y >>> (32 - z));
        }
        return y;
    }

    @Test
    public void aWrongPasswordIsRefusedAndShown() throws Exception {
        final ServerSocket gg = new ServerSocket(0);
        final byte[][] login = new byte[1][];
        final int seed = 0x5eed1234;
        Thread server = new Thread() {
            public void run() {
                try {
                    Socket s = gg.accept();
                    OutputStream out = s.getOutputStream();
                    byte[] welcome = ProtocolTest.packet(0x01, new byte[4]);
                    TextUtil.writeInt(welcome, 8, seed);
                    out.write(welcome);
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] head = new byte[8];
                    in.readFully(head);
                    login[0] = new byte[8 + TextUtil.readInt(head, 4)];
                    System.arraycopy(head, 0, login[0], 0, 8);
                    in.readFully(login[0], 8, login[0].length - 8);
                    out.write(ProtocolTest.packet(0x09, new byte[0]));
                    Thread.sleep(500);
                    s.close();
                } catch (Exception e) {
                }
            }
        };
        server.start();
        Peer balancer = new Peer(("0 0 127.0.0.1:" + gg.getLocalPort() + " 127.0.0.1 ").getBytes());

        Client client = new Client();
        Client.ignoreList = new Vector();
        client.attachStores();
        Entry profile = new Entry(null);
        profile.title = "login" + System.nanoTime();
        profile.id = 100001;
        profile.setTitle("wrong one");
        client.switchAccount(profile);
        client.retryLogin();
        server.join(15000);
        assertEquals(0, balancer.request(0).indexOf("GET http://mobile.gadu-gadu.pl/lb/100001 "));
        assertEquals(0x31, login[0][0]);
        assertEquals(100001, TextUtil.readInt(login[0], 8));
        assertEquals(gg32("wrong one", seed), TextUtil.readInt(login[0], 15));
        for (int i = 0; i < 50 && Client.getStatusText() != StartupThread.wrongPassword; i++) {
            Thread.sleep(100);
        }
        assertEquals(StartupThread.wrongPassword, Client.getStatusText());
        gg.close();
    }
}
