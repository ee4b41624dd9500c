/*
 * The Gadu-Gadu protocol side of the replacement server (stubs/), a small working stand-in for
 * the real GG servers: accounts, login with the GG32 hash, statuses (with invisible, blocked and
 * friends-only), messages kept for users who are offline, the public directory, the stored
 * contact lists (USERLIST get and put), pings and server notices. The game bot 777 and the Blip
 * store belong to other services: here they are plain stand-ins that let the MIDlet's code run.
 * Accounts and lists are kept in files under the data folder; everything is little-endian.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class Gadu implements Runnable {
    static final Charset CP1250 = Charset.forName("windows-1250");
    static final int GAME_BOT = 777, INFO_BOT = 1000;
    static final int NOT_AVAIL = 1, NOT_AVAIL_DESCR = 21, INVISIBLE = 20, INVISIBLE_DESCR = 22;

    final File data;
    final int port;
    final Random random = new Random();
    final TreeMap<Integer, String[]> accounts = new TreeMap<>(); // uin -> password, email, firstname, lastname, nickname, gender, birthyear, city
    final Map<Integer, Session> online = new HashMap<>();
    final Map<Integer, List<byte[]>> queued = new HashMap<>();
    final Set<Integer> charged = new HashSet<>();
    final Set<Integer> paid = new HashSet<>();
    boolean adverts = false;

    Gadu(File data, int port) throws Exception {
        this.data = data;
        this.port = port;
        File file = new File(data, "accounts.txt");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f.length == 9) {
                    accounts.put(Integer.parseInt(f[0]), java.util.Arrays.copyOfRange(f, 1, 9));
                }
            }
        }
    }

    synchronized void save() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<Integer, String[]> e : accounts.entrySet()) {
            b.append(e.getKey()).append('\t').append(String.join("\t", e.getValue())).append('\n');
        }
        try {
            Files.write(new File(data, "accounts.txt").toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new account; returns its number. */
    synchronized int register(String password, String email) {
        int uin = accounts.isEmpty() ? 100001 : accounts.lastKey() + 1;
        accounts.put(uin, new String[]{password, email, "", "", "", "", "", ""});
        save();
        return uin;
    }

    synchronized void charge(int uin) {
        charged.add(uin);
    }

    /** The billing stand-in: a charged user has paid only when a test itself said so (setPaid). */
    synchronized boolean needsPayment(int uin) {
        return charged.contains(uin) && !paid.contains(uin);
    }

    synchronized void setPaid(int uin) {
        paid.add(uin);
    }

    public void run() {
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            while (true) {
                Socket s = server.accept();
                new Thread(new Session(s)).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    static void putInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static byte[] packet(int type, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, type);
        putInt(out, payload.length);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** libgadu's gg_login_hash (GG32) over the UTF-16 chars of the password. */
    static int gg32(String password, int seed) {
        int x = 0, y = seed;
        for (char c : password.toCharArray()) {
            x = (x & 0xffffff00) | c;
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

    static boolean hasDescription(int status) {
        status &= 0xff;
        return status == 4 || status == 5 || status == 21 || status == 22;
    }

    /** What the viewer sees of a user's status: invisible, blocked and friends-only hide it. */
    synchronized int seenStatus(int viewer, int uin) {
        Session s = online.get(uin);
        if (uin == INFO_BOT || uin == GAME_BOT) {
            return 2;
        }
        if (s == null) {
            return lastOffline.containsKey(uin) ? NOT_AVAIL_DESCR : NOT_AVAIL;
        }
        int status = s.status & 0xff;
        Integer type = s.notify.get(viewer);
        if (status == INVISIBLE || status == INVISIBLE_DESCR || (type != null && type == 4)
                || ((s.status & 0x8000) != 0 && type == null)) {
            return NOT_AVAIL;
        }
        return status;
    }

    final Map<Integer, String> lastOffline = new HashMap<>();

    /** One status entry of NOTIFY_REPLY80 and STATUS80. */
    byte[] entry(int viewer, int uin) {
        int status = seenStatus(viewer, uin);
        String description;
        synchronized (this) {
            Session s = online.get(uin);
            description = s != null ? s.description : lastOffline.get(uin);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, uin);
        putInt(out, status);
        // In NOTIFY_REPLY80 and STATUS80 these fields carry the contact's features, IP address and
        // port for direct connections, but this stub always writes zeros, so a client never gets
        // an address to connect to a contact directly.
        putInt(out, 0);
        putInt(out, 0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // every account can be called through the (stand-in) voice gateway
        putInt(out, accounts.containsKey(uin) ? 0x20000 : 0);
        byte[] text = hasDescription(status) && description != null ? description.getBytes(StandardCharsets.UTF_8) : new byte[0];
        putInt(out, text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** Tells everyone who lists the user about the user's status. */
    void statusChanged(int uin) {
        List<Session> watchers = new ArrayList<>();
        synchronized (this) {
            for (Session w : online.values()) {
                if (w.uin != uin && w.notify.containsKey(uin)) {
                    watchers.add(w);
                }
            }
        }
        for (Session w : watchers) {
            w.send(0x36, entry(w.uin, uin));
        }
    }

    /** RECV_MSG to the recipient, or kept until the recipient's next login. */
    void deliver(int from, int to, int seq, String text) {
        Session r;
        synchronized (this) {
            r = online.get(to);
            if (r != null && Integer.valueOf(4).equals(r.notify.get(from))) {
                return;
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putInt(out, from);
        putInt(out, seq);
        putInt(out, (int) (System.currentTimeMillis() / 1000));
        putInt(out, r != null ? 0x08 : 0x09);
        byte[] bytes = text.getBytes(CP1250);
        out.write(bytes, 0, bytes.length);
        out.write(0);
        if (r != null) {
            r.send(0x0a, out.toByteArray());
        } else {
            synchronized (this) {
                queued.computeIfAbsent(to, k -> new ArrayList<>()).add(out.toByteArray());
            }
        }
    }

    /** A server notice (XML event) to a user who is online. */
    boolean notice(int uin, String text, String url) {
        Session s;
        synchronized (this) {
            s = online.get(uin);
        }
        if (s == null) {
            return false;
        }
        String xml = "<?xml version=\"1.0\"?><ev:event><ev:showMessage><ev:text>" + text + "</ev:text></ev:showMessage>"
                + (url != null ? "<ev:executeHtml url=\"" + url + "\" />" : "") + "</ev:event>";
        s.send(0x27, xml.getBytes(CP1250));
        return true;
    }

    /** A game of noughts and crosses between two players (b is GAME_BOT when played against the bot). */
    static class Game {
        int a, b;
        String id, name;
        boolean accepted;
        final int[] cells = new int[10];
    }

    final Map<Integer, Game> games = new HashMap<>();

    /** The game bot: the game menu, invitations, the board, moves, chat and the end of a game. */
    void gameBot(int from, String text) {
        String[] f = text.split(";", -1);
        Game g;
        synchronized (this) {
            g = games.get(from);
        }
        if (f[0].equals("!list")) {
            deliver(GAME_BOT, from, 0, "!list;1;Noughts and crosses;2;Noughts and crosses 2");
        } else if (f[0].equals("!start") && f.length > 2) {
            int other = f[2].equals("bot") ? GAME_BOT : Server.number(f[2]);
            if (g != null && g.accepted && (g.b == other || g.a == other)) {
                startGame(g);
                return;
            }
            g = new Game();
            g.a = from;
            g.b = other;
            g.id = f[1];
            g.name = f[1].equals("2") ? "Noughts and crosses 2" : "Noughts and crosses";
            g.accepted = other == GAME_BOT;
            synchronized (this) {
                games.put(from, g);
                games.put(other, g);
            }
            if (g.accepted) {
                startGame(g);
            } else {
                deliver(GAME_BOT, from, 0, "!Wys\u0142a\u0142em " + other + " zaproszenie do gry.");
                deliver(from, other, 0, "Invitation to the game " + g.name + "? <p=\"" + g.id + "\">");
            }
        } else if (g != null && f[0].equals("!playing") && from == g.b) {
            g.accepted = true;
            deliver(GAME_BOT, g.a, 0, "! " + from + " przyj\u0105\u0142 zaproszenie do gry " + g.name + ". [1/1]");
        } else if (g != null && f[0].equals("!noplaying") && from == g.b) {
            endGame(g);
            deliver(GAME_BOT, g.a, 0, "! " + from + " odrzuci\u0142 zaproszenie do gry " + g.name + ".");
        } else if (g != null && f[0].equals("!move") && f.length > 4) {
            move(g, from, Server.number(f[3]), Server.number(f[4]));
        } else if (g != null && f[0].equals("!message") && f.length > 5) {
            deliver(GAME_BOT, from == g.a ? g.b : g.a, 0, "!message;;;;;" + f[5] + ";");
        } else if (g != null && f[0].equals("!stop")) {
            endGame(g);
            deliver(GAME_BOT, from == g.a ? g.b : g.a, 0, "!stop;;;;;The other player left the game");
        }
    }

    void startGame(Game g) {
        String board = "!<p=\"" + g.id + "\" c=\"1\" n=\"" + g.name + "\" r=\"www.gadu-gadu.pl/games/" + g.id + "/\" m=\"1\" s=\"3,3\">"
                + "<e><d=\"\"><x=\"x\"><o=\"o\"><cx=\"cx\"/><co=\"co\"/></e></p>";
        deliver(GAME_BOT, g.a, 0, board + "!player;;cx;2;2;Your move");
        if (g.b != GAME_BOT) {
            deliver(GAME_BOT, g.b, 0, board);
        }
    }

    synchronized void endGame(Game g) {
        games.remove(g.a);
        games.remove(g.b);
    }

    /** A mark at (x, y); then the other player's turn, or the end of the game. */
    void move(Game g, int player, int x, int y) {
        int cell = (y - 1) * 3 + x;
        if (x < 1 || x > 3 || y < 1 || y > 3 || g.cells[cell] != 0) {
            return;
        }
        g.cells[cell] = player == g.a ? 1 : 2;
        String add = "!add;;" + (player == g.a ? "x" : "o") + ";" + x + ";" + y + ";;";
        int next = player == g.a ? g.b : g.a;
        for (int who : new int[]{player, next}) {
            if (who != GAME_BOT) {
                deliver(GAME_BOT, who, 0, who == player ? add + "!change;;;;;" : add);
            }
        }
        int[][] lines = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {1, 4, 7}, {2, 5, 8}, {3, 6, 9}, {1, 5, 9}, {3, 5, 7}};
        boolean full = true;
        for (int i = 1; i <= 9; i++) {
            full &= g.cells[i] != 0;
        }
        for (int[] l : lines) {
            if (g.cells[l[0]] != 0 && g.cells[l[0]] == g.cells[l[1]] && g.cells[l[1]] == g.cells[l[2]]) {
                full = true;
            }
        }
        if (full) {
            endGame(g);
            for (int who : new int[]{g.a, g.b}) {
                if (who != GAME_BOT) {
                    deliver(GAME_BOT, who, 0, "!end;;;;;Game over");
                }
            }
        } else if (next == GAME_BOT) {
            for (int i = 1; i <= 9; i++) {
                if (g.cells[i] == 0) {
                    move(g, GAME_BOT, (i - 1) % 3 + 1, (i - 1) / 3 + 1);
                    return;
                }
            }
        } else {
            int free = 1;
            while (g.cells[free] != 0) {
                free++;
            }
            deliver(GAME_BOT, next, 0, (next == g.a ? "!player;;cx;" : "!player;;co;") + ((free - 1) % 3 + 1) + ";" + ((free - 1) / 3 + 1) + ";Your move");
        }
    }

    /** The Blip stand-in's store: login -> password, status, tracked logins (blip.txt in the data folder). */
    synchronized Map<String, String[]> blip() {
        Map<String, String[]> users = new TreeMap<>();
        File file = new File(data, "blip.txt");
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), "ala\tsecret\tHello from Blip\tola\nola\tsecret\tOn my way\tala\n".getBytes(StandardCharsets.UTF_8));
            }
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f.length == 4) {
                    users.put(f[0], new String[]{f[1], f[2], f[3]});
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return users;
    }

    /** The login of a Basic authorization that the Blip store accepts, or null. */
    String blipLogin(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String[] user = colon < 0 ? null : blip().get(pair.substring(0, colon));
        return user != null && user[0].equals(pair.substring(colon + 1)) ? pair.substring(0, colon) : null;
    }

    String blipStatus(String login) {
        String[] user = blip().get(login);
        return user == null ? "" : user[1];
    }

    /** The users that a Blip user tracks, as the JSON array the MIDlet reads. */
    String blipTracked(String login, String base) {
        StringBuilder b = new StringBuilder("[");
        for (String other : blip().get(login)[2].split(",")) {
            if (other.isEmpty()) {
                continue;
            }
            b.append(b.length() > 1 ? "," : "").append("{\"tracked_user\":{\"login\":\"").append(other)
                    .append("\",\"avatar\":{\"url_15\":\"\\/avatar\\/").append(other).append(".png\"},\"current_status\":{\"body\":\"")
                    .append(blipStatus(other)).append("\",\"created_at\":\"2009-05-01 12:00:00\"}}}");
        }
        return b.append("]").toString();
    }

    /** Public directory records that match a search; every given field must match. */
    synchronized List<Integer> search(Map<String, String> keys) {
        List<Integer> found = new ArrayList<>();
        int start = Server.number(keys.getOrDefault("fmstart", "0"));
        for (Map.Entry<Integer, String[]> e : accounts.tailMap(Math.max(start, 0)).entrySet()) {
            String[] a = e.getValue();
            boolean match = !keys.containsKey("FmNumber") || keys.get("FmNumber").equals(String.valueOf(e.getKey()));
            match &= like(a[2], keys.get("firstname")) && like(a[3], keys.get("lastname")) && like(a[4], keys.get("nickname")) && like(a[7], keys.get("city"));
            String gender = keys.get("gender");
            match &= gender == null || !(gender.equals("1") || gender.equals("2")) || gender.equals(a[5]);
            if (keys.containsKey("birthyear")) {
                String[] years = keys.get("birthyear").trim().split(" ");
                int year = Server.number(a[6]);
                match &= year >= Server.number(years[0]) && year <= Server.number(years[years.length - 1]);
            }
            match &= !"1".equals(keys.get("ActiveOnly")) || online.containsKey(e.getKey());
            if (match) {
                found.add(e.getKey());
            }
        }
        return found;
    }

    static boolean like(String value, String wanted) {
        return wanted == null || wanted.isEmpty() || value.toLowerCase().startsWith(wanted.toLowerCase());
    }

    static void pair(ByteArrayOutputStream out, String key, String value) {
        byte[] k = key.getBytes(CP1250), v = (value == null ? "" : value).getBytes(CP1250);
        out.write(k, 0, k.length);
        out.write(0);
        out.write(v, 0, v.length);
        out.write(0);
    }

    File listFile(int uin) {
        return new File(data, "list-" + uin + ".txt");
    }

    /** One client connection. */
    class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        int uin = -1;
        int status = NOT_AVAIL;
        String description;
        final Map<Integer, Integer> notify = new HashMap<>();
        final ByteArrayOutputStream upload = new ByteArrayOutputStream();

        Session(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(int type, byte[] payload) {
            try {
                out.write(packet(type, payload));
                out.flush();
            } catch (Exception e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }

        public void run() {
            int seed = random.nextInt();
            try {
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                ByteArrayOutputStream welcome = new ByteArrayOutputStream();
                putInt(welcome, seed);
                send(0x01, welcome.toByteArray());
                while (true) {
                    byte[] head = new byte[8];
                    in.readFully(head);
                    byte[] p = new byte[readInt(head, 4)];
                    in.readFully(p);
                    handle(readInt(head, 0), p, seed);
                }
            } catch (Exception e) {
            } finally {
                boolean wasOnline;
                synchronized (Gadu.this) {
                    wasOnline = online.get(uin) == this;
                    if (wasOnline) {
                        online.remove(uin);
                        if (!hasDescription(status)) {
                            lastOffline.remove(uin);
                        }
                    }
                }
                if (wasOnline) {
                    statusChanged(uin);
                }
                close();
            }
        }

        void handle(int type, byte[] p, int seed) throws Exception {
            System.out.println("GG " + uin + " sent 0x" + Integer.toHexString(type) + " (" + p.length + " bytes)");
            if (uin < 0 && type != 0x31) {
                return;
            }
            switch (type) {
                case 0x31: { // LOGIN80
                    int who = readInt(p, 0);
                    String[] account;
                    synchronized (Gadu.this) {
                        account = accounts.get(who);
                    }
                    // The hash-type byte at offset 6 is ignored, so the 64-byte hash field is
                    // always read as a GG32 value. A client that logs in with the SHA-1 hash type,
                    // which the protocol also defines, is refused here unless its first four hash
                    // bytes happen to equal the GG32 result.
                    if (account == null || readInt(p, 7) != gg32(account[0], seed)) {
                        send(0x09, new byte[0]);
                        return;
                    }
                    uin = who;
                    status = readInt(p, 71);
                    int versionLength = readInt(p, 97);
                    int at = 101 + versionLength;
                    if (at + 4 <= p.length) {
                        description = new String(p, at + 4, readInt(p, at), StandardCharsets.UTF_8);
                    }
                    Session old;
                    List<byte[]> waiting;
                    synchronized (Gadu.this) {
                        old = online.put(uin, this);
                        waiting = queued.remove(uin);
                        lastOffline.remove(uin);
                    }
                    if (old != null) {
                        old.send(0x0b, new byte[0]);
                        old.close();
                    }
                    send(0x35, new byte[0]);
                    statusChanged(uin);
                    if (waiting != null) {
                        for (byte[] message : waiting) {
                            send(0x0a, message);
                        }
                    }
                    break;
                }
                case 0x0f:
                case 0x10:
                case 0x12: { // NOTIFY_FIRST, NOTIFY_LAST, LIST_EMPTY
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    for (int i = 0; i + 5 <= p.length; i += 5) {
                        int contact = readInt(p, i);
                        synchronized (Gadu.this) {
                            notify.put(contact, p[i + 4] & 0xff);
                        }
                        byte[] e = entry(uin, contact);
                        reply.write(e, 0, e.length);
                    }
                    if (reply.size() > 0) {
                        send(0x37, reply.toByteArray());
                    }
                    statusChanged(uin);
                    break;
                }
                case 0x0d: // ADD_NOTIFY
                    synchronized (Gadu.this) {
                        notify.put(readInt(p, 0), p[4] & 0xff);
                    }
                    send(0x36, entry(uin, readInt(p, 0)));
                    statusChanged(uin);
                    break;
                case 0x0e: // REMOVE_NOTIFY
                    synchronized (Gadu.this) {
                        notify.remove(readInt(p, 0));
                    }
                    statusChanged(uin);
                    break;
                case 0x38: { // NEW_STATUS80
                    status = readInt(p, 0);
                    int length = p.length >= 12 ? readInt(p, 8) : 0;
                    description = length > 0 ? new String(p, 12, length, StandardCharsets.UTF_8) : null;
                    synchronized (Gadu.this) {
                        if ((status & 0xff) == NOT_AVAIL_DESCR) {
                            lastOffline.put(uin, description);
                        }
                    }
                    statusChanged(uin);
                    break;
                }
                case 0x0b: { // SEND_MSG
                    int to = readInt(p, 0);
                    int end = 12;
                    while (end < p.length && p[end] != 0) {
                        end++;
                    }
                    String text = new String(p, 12, end - 12, CP1250);
                    if (to == GAME_BOT) {
                        gameBot(uin, text);
                    } else if (to == INFO_BOT) {
                        deliver(INFO_BOT, uin, 0, "Info: you wrote " + text.length() + " characters.");
                    } else {
                        deliver(uin, to, readInt(p, 4), text);
                    }
                    break;
                }
                case 0x14: // PUBDIR50_REQUEST
                    directory(p);
                    break;
                case 0x16: // USERLIST_REQUEST
                    userList(p);
                    break;
                case 0x08: // PING
                    send(0x07, new byte[0]);
                    break;
            }
        }

        void directory(byte[] p) throws Exception {
            Map<String, String> keys = new HashMap<>();
            String[] f = new String(p, 5, p.length - 5, CP1250).split("\0", -1);
            for (int i = 0; i + 1 < f.length; i += 2) {
                keys.put(f[i], f[i + 1]);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int subtype = p[0];
            if (subtype == 3) {
                reply.write(5);
                putInt(reply, readInt(p, 1));
                List<Integer> found = search(keys);
                for (int i = 0; i < found.size() && i < 5; i++) {
                    int who = found.get(i);
                    String[] a;
                    synchronized (Gadu.this) {
                        a = accounts.get(who);
                    }
                    pair(reply, "FmNumber", String.valueOf(who));
                    pair(reply, "FmStatus", String.valueOf(seenStatus(uin, who)));
                    pair(reply, "firstname", a[2]);
                    pair(reply, "nickname", a[4]);
                    pair(reply, "birthyear", a[6]);
                    pair(reply, "city", a[7]);
                }
                if (found.size() > 5) {
                    pair(reply, "nextstart", String.valueOf(found.get(5)));
                }
            } else if (subtype == 2) {
                String[] a;
                synchronized (Gadu.this) {
                    a = accounts.get(uin);
                }
                reply.write(3);
                putInt(reply, readInt(p, 1));
                pair(reply, "firstname", a[2]);
                pair(reply, "lastname", a[3]);
                pair(reply, "nickname", a[4]);
                pair(reply, "gender", a[5].isEmpty() ? "2" : a[5]);
                pair(reply, "birthyear", a[6]);
                pair(reply, "city", a[7]);
            } else if (subtype == 1) {
                synchronized (Gadu.this) {
                    String[] a = accounts.get(uin);
                    String[] names = {"firstname", "lastname", "nickname", "gender", "birthyear", "city"};
                    for (int i = 0; i < names.length; i++) {
                        if (keys.containsKey(names[i])) {
                            a[2 + i] = keys.get(names[i]);
                        }
                    }
                    save();
                }
                reply.write(1);
                putInt(reply, readInt(p, 1));
            }
            send(0x0e, reply.toByteArray());
        }

        void userList(byte[] p) throws Exception {
            int kind = p[0];
            if (kind == 0x02) {
                File file = listFile(uin);
                byte[] list = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
                int pos = 0;
                do {
                    int size = Math.min(2048, list.length - pos);
                    byte[] chunk = new byte[size + 1];
                    chunk[0] = (byte) (pos + size < list.length ? 0x04 : 0x06);
                    System.arraycopy(list, pos, chunk, 1, size);
                    send(0x10, chunk);
                    pos += size;
                } while (pos < list.length);
            } else if (kind == 0x00 || kind == 0x01) {
                if (kind == 0x00) {
                    upload.reset();
                }
                upload.write(p, 1, p.length - 1);
                Files.write(listFile(uin).toPath(), upload.toByteArray());
                send(0x10, new byte[]{(byte) (kind == 0x00 ? 0x00 : 0x02)});
            }
        }
    }
}
