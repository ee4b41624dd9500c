/*
 * The replacement server for mGG (stubs/), for running and testing the MIDlet on this machine:
 * a small working stand-in for the Gadu-Gadu web services and the proxy the MIDlet talks through.
 *
 * It listens on 127.0.0.1:1080, where StartupThread's proxy name is pointed by the start command,
 * and answers the absolute-URI GET and POST requests (and CONNECT tunnels) that the MIDlet sends:
 * getinfo, the skin, localisation and emoticon documents with their pictures, the load balancer,
 * registration with a token picture, and plain stand-ins for Blip, the ads, the payment options and
 * the game art. The Gadu-Gadu protocol itself is served by Gadu (see Gadu.java).
 * Every answer is made from the request and the server's own state in the data folder.
 *
 * Run: java -Djava.awt.headless=true -cp <classes> Server <data folder> [gg port]
 * Its console takes: notice <uin> <text> [url]   (a server notice to a user)
 *                    charge <uin>                 (the user's access now needs a payment, which the
 *                                                  billing stand-in always reports as unpaid)
 *                    adverts on | adverts off     (getinfo's adv, for the next start of the MIDlet)
 *                    version <ver> | version off  (getinfo offers version <ver> and its .jar on this
 *                                                  server, for the next start of the MIDlet)
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Starts the Gadu thread and a console thread, then accepts loopback connections and serves each
 * one on its own thread. serve reads the request line and headers and hands CONNECT to tunnel. For
 * other requests it merges query-string and POST form fields into one map for answer, which picks
 * a reply by path and returns a status and a body. A String body is sent as UTF-8 text and a byte
 * array as a PNG. Registration tokens live in a map shared by the request threads and locked on
 * each use, and the console changes version and the Gadu object's settings between requests.
 */
public class Server {
    static Gadu gadu;
    static final Map<String, String> tokens = new HashMap<>();
    static final Random random = new Random();
    static final int SKIN = 4, LOCAL = 7, EMOTS = 2;
    static String version;

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : "target/stub-data");
        data.mkdirs();
        gadu = new Gadu(data, args.length > 1 ? Integer.parseInt(args[1]) : 8074);
        new Thread(gadu).start();
        new Thread(Server::console).start();
        ServerSocket server = new ServerSocket(1080, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("mGG replacement server on 127.0.0.1:1080, Gadu-Gadu on port " + gadu.port + ", data in " + data);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s)).start();
        }
    }

    static void console() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] w = line.trim().split(" ", 3);
                if (w[0].equals("notice") && w.length == 3) {
                    String text = w[2], url = null;
                    int space = text.lastIndexOf(' ');
                    if (space > 0 && text.substring(space + 1).startsWith("http")) {
                        url = text.substring(space + 1);
                        text = text.substring(0, space);
                    }
                    System.out.println(gadu.notice(Integer.parseInt(w[1]), text, url) ? "sent" : "not online");
                } else if (w[0].equals("adverts") && w.length == 2) {
                    gadu.adverts = w[1].equals("on");
                    System.out.println("adverts " + w[1]);
                } else if (w[0].equals("version") && w.length == 2) {
                    version = w[1].equals("off") ? null : w[1];
                    System.out.println("version " + w[1]);
                } else if (w[0].equals("charge") && w.length == 2) {
                    gadu.charge(Integer.parseInt(w[1]));
                    System.out.println("access of " + w[1] + " now needs a payment");
                }
            }
        } catch (Exception e) {
        }
    }

    static String readLine(InputStream in) throws Exception {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return c == -1 && b.length() == 0 ? null : b.toString();
    }

    static void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request = readLine(in);
            if (request == null) {
                s.close();
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
            }
            String[] parts = request.split(" ");
            if (parts[0].equals("CONNECT")) {
                tunnel(s, in, out);
                return;
            }
            byte[] body = new byte[0];
            if (headers.containsKey("content-length")) {
                body = in.readNBytes(Integer.parseInt(headers.get("content-length")));
            }
            String url = parts[1];
            String host = "localhost";
            String path = url;
            if (url.startsWith("http://")) {
                int slash = url.indexOf('/', 7);
                host = url.substring(7, slash < 0 ? url.length() : slash);
                path = slash < 0 ? "/" : url.substring(slash);
            }
            Map<String, String> query = new HashMap<>();
            int q = path.indexOf('?');
            if (q >= 0) {
                parse(path.substring(q + 1), query);
                path = path.substring(0, q);
            }
            if (parts[0].equals("POST")) {
                parse(new String(body, StandardCharsets.ISO_8859_1), query);
            }
            Object[] answer = answer(host, path, query, headers);
            byte[] bytes = answer[1] instanceof byte[] ? (byte[]) answer[1] : ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            int status = (Integer) answer[0];
            String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + (answer[1] instanceof byte[] ? "image/png" : "text/plain; charset=utf-8") + "\r\nContent-Length: " + bytes.length + "\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            System.out.println(parts[0] + " " + url + " -> " + status);
            // Each connection carries one request and is then closed, whereas an HTTP/1.1 proxy
            // keeps connections open by default for further requests.
            s.close();
        } catch (Exception e) {
            try {
                s.close();
            } catch (Exception ignored) {
            }
        }
    }

    static void parse(String text, Map<String, String> into) {
        for (String pair : text.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    /** The CONNECT tunnel: whatever host:port is asked, it leads to this server's Gadu-Gadu port. */
    static void tunnel(Socket client, InputStream in, OutputStream out) throws Exception {
        Socket gg = new Socket("127.0.0.1", gadu.port);
        out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        new Thread(() -> pipe(gg, client)).start();
        pipe(client, gg);
    }

    static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception e) {
        }
        try {
            from.close();
            to.close();
        } catch (Exception e) {
        }
    }

    static String local(String host) throws Exception {
        StringBuilder b = new StringBuilder("{");
        for (String line : Files.readAllLines(new File("stubs/local.txt").toPath())) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1).replace("{host}", host).replace("\\", "\\\\").replace("\"", "\\\"");
            b.append(b.length() > 1 ? "," : "").append('"').append(line, 0, eq).append("\":\"").append(value).append('"');
        }
        return b.append('}').toString();
    }

    static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    static Object[] answer(String host, String path, Map<String, String> query, Map<String, String> headers) throws Exception {
        String base = "http://" + host;
        int uin = number(query.get("ggid"));
        switch (path) {
            case "/web/getinfo.php":
                return ok("{\"userinfo\":{\"ip\":\"127.0.0.1\",\"port\":\"" + gadu.port + "\",\"host\":\"" + host + "\",\"msisdn\":\"\",\"operator\":\"\","
                        + "\"lbUrl\":\"" + base.replace("/", "\\/") + "\\/lb\\/\",\"recommendApp\":\"0\",\"skinid\":\"" + SKIN + "\",\"localid\":\"" + LOCAL
                        + "\",\"emotsid\":\"" + EMOTS + "\",\"adv\":\"" + (gadu.adverts ? 1 : 0) + "\",\"bannerUrl\":\"" + base.replace("/", "\\/") + "\\/ads\\/banner\\/\","
                        + "\"advUrl\":\"" + base.replace("/", "\\/") + "\\/ads\\/full\\/\",\"reload\":\"0\""
                        + (version == null ? "" : ",\"newVersionUrl\":\"" + base.replace("/", "\\/") + "\\/download\\/mgg.jar\"") + "},"
                        + "\"config\":{},\"embedded\":{\"Info\":{\"id\":\"" + Gadu.INFO_BOT + "\",\"group\":\"Services\",\"prefix\":\"\",\"suffix\":\"\",\"welcome\":\"hello\"}},"
                        + "\"payment\":{\"text\":\"Pay by SMS\",\"num1\":\"7100\",\"desc1\":\"One month\",\"num2\":\"7300\",\"desc2\":\"Three months\",\"sms\":\"MGG \"}"
                        + (version == null ? "" : ",\"ver\":\"" + version + "\"") + "}");
            case "/skin/getskin.php":
                return ok(Art.skin(SKIN));
            case "/skin/getlocal.php":
                return ok(local(host));
            case "/skin/emots.php":
                return ok(Art.emots(EMOTS));
            case "/register/token": {
                String id = Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
                String code = Integer.toString(100000 + random.nextInt(900000));
                synchronized (tokens) {
                    tokens.put(id, code);
                }
                return ok("60 24 6\r\n" + id + "\r\n" + base + "/register/tokenpic\r\n");
            }
            case "/register/tokenpic": {
                String code;
                synchronized (tokens) {
                    code = tokens.get(query.get("tokenid"));
                }
                return code == null ? new Object[]{404, ""} : ok(Art.token(code));
            }
            case "/register/register": {
                String code;
                synchronized (tokens) {
                    code = tokens.remove(query.get("tokenid"));
                }
                if (code == null || !code.equals(query.get("tokenval")) || query.get("pwd") == null || query.get("email") == null) {
                    return ok("reg_failed");
                }
                return ok("reg_success:" + gadu.register(query.get("pwd"), query.get("email")));
            }
            case "/blip/users": {
                String login = gadu.blipLogin(headers.get("authorization"));
                if (login == null) {
                    return new Object[]{401, "unauthorized"};
                }
                return ok(gadu.blipTracked(login, base));
            }
        }
        if (path.startsWith("/skin/")) {
            byte[] file;
            synchronized (Art.class) {
                file = Art.files.get(path.substring(6));
            }
            return file == null ? new Object[]{404, ""} : ok(file);
        }
        if (path.startsWith("/lb/")) {
            int who = number(path.substring(4));
            if (gadu.needsPayment(who)) {
                return new Object[]{402, "payment required"};
            }
            return ok("0 0 127.0.0.1:" + gadu.port + " 127.0.0.1 ");
        }
        if (path.startsWith("/blip/user/") && path.endsWith("/status")) {
            String login = path.substring(11, path.length() - 7);
            return ok("{\"body\":\"" + gadu.blipStatus(login) + "\",\"user\":{\"login\":\"" + login + "\",\"avatar\":{\"url_15\":\"\\/avatar\\/" + login + ".png\"}}}");
        }
        if (path.startsWith("/blip/avatar/")) {
            String name = path.substring(13).replace(".png", "");
            return ok(Art.label(name.substring(0, 1).toUpperCase(), 15, 15, 0x30a0e0));
        }
        if (path.startsWith("/ads/banner/") || path.startsWith("/ads/full/")) {
            boolean full = path.startsWith("/ads/full/");
            return ok(" <a href='http://" + host + "/ads/page'><img src='" + base + "/ads/" + (full ? "full" : "banner") + ".png' alt='mGG ad for " + uin(path) + "' align='left' /></a>");
        }
        if (path.equals("/ads/full.png") || path.equals("/ads/banner.png")) {
            boolean full = path.equals("/ads/full.png");
            return ok(Art.label("Ad", full ? 200 : 120, full ? 200 : 20, 0x8040a0));
        }
        if (path.startsWith("/games/")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            String piece = name.substring(0, name.indexOf('-') > 0 ? name.indexOf('-') : name.length());
            return ok(Art.label(piece.substring(piece.length() - 1).toUpperCase(), 24, 24, piece.length() > 1 ? 0x8a8a8a : piece.hashCode() & 0x7f7f7f));
        }
        return new Object[]{404, ""};
    }

    static int uin(String path) {
        return number(path.substring(path.lastIndexOf('/') + 1));
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
