/*
 * Tests the client's login against servers run inside the test. A Peer answers the load balancer
 * request with the address of a socket server from gg. That server sends WELCOME with a seed,
 * keeps the login packet and replies with a chosen packet type. The checks cover the balancer URL,
 * the number and gg32 hash in the kept packet, a new login after the server closes a session, a
 * single new GaduConnection reader after logging in again, and how refused or cut-short proxy
 * replies end. All of it runs on static StartupThread and Client settings, which host() and each
 * Peer or proxy overwrite.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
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
        // x holds the current char in its low byte and y starts as the seed. With seed 0 and
        // password "a", one pass gives y = 0x9E9F61C2 before the rotation, so z = 2 and the result
        // is 0x7A7D870A.
        int x = 0, y = seed;
        for (int i = 0; i < password.length(); i++) {
            // The previous pass shifted x left by 24, so its low bits are already zero and the OR
            // drops in the next char. charAt gives UTF-16 units, so a char above 0xFF also sets
            // bits above the low byte.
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
            // Left rotation by z; for z = 0 Java masks the shift distance 32 to 0, so y is left as
            // it was.
            y = (y << z) | (y >>> (32 - z));
        }
        return y;
    }

    // A Gadu-Gadu server: each session gets WELCOME, its first byte alone as a slow network may give it,
    // then the answer given for that session to the login, which is kept
    static ServerSocket gg(final int seed, final byte[][] logins, final int... answers) throws Exception {
        final ServerSocket gg = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    // One accepted session per answer, kept in logins[i], so logins needs
                    // answers.length slots. Any exception, as from accept after the test closes
                    // gg, just ends the thread.
                    for (int i = 0; i < answers.length; i++) {
                        Socket s = gg.accept();
                        OutputStream out = s.getOutputStream();
                        byte[] welcome = ProtocolTest.packet(0x01, new byte[4]);
                        // writeInt at offset 8 puts the seed in the four-byte payload, just after
                        // the header that packet writes.
                        TextUtil.writeInt(welcome, 8, seed);
                        // Sending one byte, pausing 300 ms, then sending the rest makes the client
                        // read the WELCOME header across separate reads.
                        out.write(welcome, 0, 1);
                        out.flush();
                        Thread.sleep(300);
                        out.write(welcome, 1, welcome.length - 1);
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        byte[] head = new byte[8];
                        in.readFully(head);
                        // The header's length field at offset 4 sizes the rest, so the kept login
                        // includes its header, as the offsets in the tests expect.
                        byte[] login = new byte[8 + TextUtil.readInt(head, 4)];
                        System.arraycopy(head, 0, login, 0, 8);
                        in.readFully(login, 8, login.length - 8);
                        logins[i] = login;
                        out.write(ProtocolTest.packet(answers[i], new byte[0]));
                        // The pause gives the client time to read the answer before the socket
                        // closes.
                        Thread.sleep(500);
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        return gg;
    }

    static Client signIn(String password) {
        Client client = new Client();
        // A fresh group list and a nanoTime profile name keep other tests' state out. Number
        // 100001 is what the tests then find in the balancer URL and the login packet.
        Client.groupNames = new Vector();
        client.attachStores();
        Entry profile = new Entry(null);
        profile.name = "login" + System.nanoTime();
        profile.id = 100001;
        profile.setPassword(password);
        client.switchAccount(profile);
        client.serviceLogin = null;
        return client;
    }

    static void waitForStatus(String text) throws InterruptedException {
        // != compares references, so the loop ends early only when getStatusText returns the very
        // String passed in. Otherwise it polls 150 times 100 ms, 15 s, and assertEquals then
        // compares contents.
        for (int i = 0; i < 150 && Client.getStatusText() != text; i++) {
            Thread.sleep(100);
        }
        assertEquals(text, Client.getStatusText());
    }

    @Test
    public void aWrongPasswordIsRefusedAndShown() throws Exception {
        final int seed = 0x5eed1234;
        byte[][] login = new byte[1][];
        ServerSocket gg = gg(seed, login, 0x09);
        // Peer points StartupThread.serverUrl at itself, so the balancer request goes through it,
        // and its reply sends the login to the local gg server.
        Peer balancer = new Peer(("0 0 127.0.0.1:" + gg.getLocalPort() + " 127.0.0.1 ").getBytes());
        signIn("wrong one").retryLogin();
        waitForStatus(StartupThread.wrongPassword);
        assertEquals(0, balancer.request(0).indexOf("GET http://mobile.gadu-gadu.pl/lb/100001 "));
        // The login packet has its type 0x31 at byte 0, the number at offset 8 and the hash of the
        // password with the WELCOME seed at offset 15.
        assertEquals(0x31, login[0][0]);
        assertEquals(100001, TextUtil.readInt(login[0], 8));
        assertEquals(gg32("wrong one", seed), TextUtil.readInt(login[0], 15));
        gg.close();
    }

    @Test
    public void aConnectionTheServerClosesIsMadeAgain() throws Exception {
        byte[][] logins = new byte[2][];
        // 0x35 answers the first session, which the server then closes. The client's new login
        // asks the balancer again, hence two Peer bodies, and the second session's 0x09 gives the
        // wrong password status.
        ServerSocket gg = gg(7, logins, 0x35, 0x09);
        String address = "0 0 127.0.0.1:" + gg.getLocalPort() + " 127.0.0.1 ";
        new Peer(address.getBytes(), address.getBytes());
        signIn("secret").retryLogin();
        waitForStatus(StartupThread.wrongPassword);
        assertEquals(0x31, logins[1][0]);
        gg.close();
    }

    // the threads now running a connection's reader
    static Vector readers() {
        Vector readers = new Vector();
        // Threads are matched by a GaduConnection.run frame anywhere in their current stack.
        // Thread keeps identity equality, so removeAll in the test matches the same threads.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(GaduConnection.class.getName()) && frame.getMethodName().equals("run")) {
                    readers.addElement(thread.getKey());
                }
            }
        }
        return readers;
    }

    // switching profile while connected: the connection is closed here and a second login made on it
    @Test(timeout = 20000)
    public void aSwitchWhileConnectedLeavesOnlyTheNewReader() throws Exception {
        byte[][] logins = new byte[2][];
        ServerSocket gg = gg(7, logins, 0x35, 0x35);
        String address = "0 0 127.0.0.1:" + gg.getLocalPort() + " 127.0.0.1 ";
        new Peer(address.getBytes(), address.getBytes());
        Vector before = readers();
        Client client = signIn("secret");
        client.retryLogin();
        // This wait has no bound of its own; the 20 s test timeout ends it if state 2 never comes.
        while (client.state != 2) {
            Thread.sleep(20);
        }
        client.disconnect();
        client.retryLogin();
        while (logins[1] == null || client.state != 2) {
            Thread.sleep(20);
        }
        Vector after = readers();
        client.disconnect();
        gg.close();
        // Readers that ran before the test are dropped, so a count of 1 means the first
        // connection's reader had ended once the second login was up.
        after.removeAll(before);
        assertEquals(1, after.size());
    }

    // A proxy that answers each connection with the next reply as it is, and closes it two seconds later
    static void proxy(final String... replies) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        StartupThread.serverUrl = "socket://127.0.0.1:" + server.getLocalPort();
        new Thread() {
            public void run() {
                try {
                    for (String reply : replies) {
                        Socket s = server.accept();
                        InputStream in = s.getInputStream();
                        String head = "";
                        // Only the head up to the blank line is read. Below, ISO-8859-1 sends each
                        // reply char as one byte and nothing is added, so a reply can lack headers
                        // or stop early.
                        while (!head.endsWith("\r\n\r\n")) {
                            head += (char) in.read();
                        }
                        s.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                        // The 2 s hold keeps a short reply from being followed at once by end of
                        // stream.
                        Thread.sleep(2000);
                        s.close();
                    }
                    server.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Test(timeout = 20000)
    public void aTunnelTheProxyRefusesOrDropsIsNoConnection() throws Exception {
        String balancer = "HTTP/1.0 200 OK\r\nContent-Length: 24\r\n\r\n0 0 127.0.0.1:8074 x.pl ";
        StartupThread.customProxy = true;
        try {
            for (String tunnel : new String[]{"HTTP/1.0 403 Forbidden\r\n\r\n", "HTTP/1.0 200"}) {
                // Each pass gives a new proxy two replies: the balancer answer for
                // fetchServerAddress, then the tunnel reply for connect. The tunnel reply is once
                // a 403 and once a bare status line with no blank line after it.
                proxy(balancer, tunnel);
                // no profile: the failed connect's reconnect ends at once, leaving nothing to outlive the test
                GaduConnection network = new Client().network;
                assertEquals(200, network.fetchServerAddress());
                // Both tunnel replies make connect return -1 with nothing connected.
                assertEquals(-1, network.connect());
                assertEquals(false, network.isConnected());
            }
        } finally {
            // Reset in finally so a failed assertion does not leave the proxy on for later tests.
            StartupThread.customProxy = false;
        }
    }

    @Test(timeout = 10000)
    public void aReplyCutShortEnds() throws Exception {
        proxy("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\ncut short");
        // The header promises 100 bytes but only the 9 of "cut short" arrive before the proxy
        // closes 2 s later. The body returned is those 9, and the 10 s timeout fails the test if
        // the read never ends.
        assertEquals("cut short", new Client().network.requestWithRetry("http://mobile.gadu-gadu.pl/x", null, "1.0", 0).body);
    }
}
