/*
 * Serves one canned HTTP/1.0 200 reply per connection, taking the bodies in the order given, and
 * records every request, head and body, for request(i) to return. The constructor points
 * StartupThread.serverUrl at its port and starts the thread, so it must run before the client
 * makes the request it should answer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import renralia.StartupThread;

// A one-off HTTP peer for the tests: the proxy the client talks through, answering each
// request with the next body given, and keeping what was asked.
public class Peer extends Thread {
    final ServerSocket server;
    final List<String> requests = new ArrayList<String>();
    final List<byte[]> answers = new ArrayList<byte[]>();

    Peer(byte[]... bodies) throws Exception {
        server = new ServerSocket(0);
        for (byte[] body : bodies) {
            answers.add(body);
        }
        // A later Peer or proxy overwrites this, so only the newest one receives the client's
        // requests.
        StartupThread.serverUrl = "socket://127.0.0.1:" + server.getLocalPort();
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            while (!answers.isEmpty()) {
                Socket s = server.accept();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                // Reads one byte at a time until the blank line that ends the head.
                while (!request.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                    request.write(in.read());
                }
                String head = request.toString("ISO-8859-1");
                int length = head.indexOf("Content-Length: ");
                if (length >= 0) {
                    // "Content-Length: " is 16 chars, so a line "Content-Length: 42" gives n = 42
                    // body bytes to read.
                    int n = Integer.parseInt(head.substring(length + 16, head.indexOf("\r\n", length)).trim());
                    for (int i = 0; i < n; i++) {
                        request.write(in.read());
                    }
                }
                synchronized (requests) {
                    requests.add(request.toString("ISO-8859-1"));
                }
                byte[] body = answers.remove(0);
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.write(body);
                out.flush();
                s.close();
            }
            // Once every body is used the server closes, and later connections are refused.
            server.close();
        } catch (Exception e) {
        }
    }

    String request(int i) throws Exception {
        // Waits up to 100 times 100 ms for the i-th request; if it still has not come, get throws
        // IndexOutOfBoundsException.
        for (int wait = 0; wait < 100 && requests.size() <= i; wait++) {
            Thread.sleep(100);
        }
        return requests.get(i);
    }
}
