/*
 * Coordinates a mobile instant-messaging session. It owns the contact list, the chat manager and
 * the network connection, and passes results to a UI callback as integer command codes through
 * notifyUi. The usual flow is connect, which picks a stored profile and calls switchAccount, then
 * retryLogin, which starts a NetworkThread. That thread leads to sendLogin and then onLoggedIn,
 * which sets state to 2. Incoming messages are queued by receiveMessage and drained in small
 * batches by processQueues under a shared lock. Other traffic goes as semicolon-separated commands
 * to number 777 for games, and as relayed text through systemContactId for a second status
 * service.
 */
package unnamed;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import renralia.ContactsScreen;
import renralia.StartupThread;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The constructor stores each new object in the static instance, and the static helpers that read
 * instance state depend on that object.
 */
public final class Client {
    public String configVersion;
    public boolean soundEnabled = true;
    public boolean pauseOnReceive = false;
    public static boolean showDescriptions = true;
    public static int timeZoneOffset = 0;
    /**
     * Starts at -1; nothing shown here writes it.
     */
    public static long lastTimestamp = -1L;
    public boolean keepUnknown = true;
    public int lastAccountId = -1;
    public String lastAccountName = null;
    public String savedVersion;
    public String serviceLogin;
    String exportNote;
    private static final byte[] tableLong = new byte[] { 15, 11, 65, (byte) 84, 26, 11, 22, (byte) 8, 85, 26, 31, 14, (byte) 86, 28, 26, 31, 14, (byte) 85, 11, 23, (byte) 84, 26, 11, 11, (byte) 8, 13, 24, (byte) 84, 26, 11, 11, (byte) 22, (byte) 85, 26, 0 };
    private static final byte[] tableShort = new byte[] { 28, 26, 31, 14, (byte) 86, 28, 26, 31, 14, (byte) 85, 11, 23 };
    public static int cacheLimit = 256 * 1024;
    public static Contact pendingContact = null;
    /**
     * Number whose messages are read as relay lines from the second service; sendServiceStatus
     * sends nothing while this is zero or below.
     */
    public static int systemContactId = 202;
    /**
     * Session phase: 0 is set on every reset or disconnect, 1 only by retryLogin just before it
     * starts the login worker, and 2 only by onLoggedIn; most senders do nothing unless it is 2.
     */
    public int state;
    /**
     * Monitor that processQueues holds while it drains the pending queues.
     */
    public Object lock;
    /**
     * Reentrancy guard for processQueues; it is set inside the lock and cleared after the drain,
     * and a call that sees it true returns at once.
     */
    public boolean syncing = false;
    /**
     * Status mode last shown to the UI; it is static so getIconState can read it without an
     * instance.
     */
    private static int currentIcon;
    public static boolean cancelled = false;
    /**
     * Login progress in steps: sendLogin adds two, onLoggedIn adds one and then sets 20, which
     * getProgress reports as 100 percent.
     */
    public static int progress = 0;
    public static boolean logging = true;
    private static String statusText = "";
    /**
     * Group currently shown; setGroupFilter changes it only to a known group or the all-groups
     * label.
     */
    public String groupFilter = "";
    /**
     * Status mode last requested; resetSession, resetAndReconnect and applyStatus retry the login
     * when it shares any bit with 23.
     */
    private int lastStatus;
    public GaduConnection network = null;
    /**
     * Names of all groups seen on contacts, kept without duplicates by addGroup; it is null until
     * connect creates it, so the group helpers need connect to have run.
     */
    public static Vector groupNames;
    /**
     * Set by connect; processQueues does nothing until it is true.
     */
    private boolean pendingSync = false;
    /**
     * One cache shared by fetchBannerLink and fetchAdvertLink, so each returns the last non-empty
     * link either of them received.
     */
    private String cachedLink;
    public byte[] advertImage = null;
    public byte[] bannerImage = null;
    public String bannerAlignment;
    private int retryCount = 0;
    private int playingId = -1;
    private String playingName = null;
    /**
     * Cumulative day counts for a non-leap year: entry k holds the days before month k+1, so entry
     * 2 is 31+28=59 and entry 12 is 365.
     */
    private static int[] daysBeforeMonth;
    /**
     * Relay lines that arrive while the network reports not ready; flushPendingMessages moves them
     * into pendingEvents.
     */
    private Vector pendingQueue = null;
    /**
     * Source of unique negative numbers for contacts made by createContact: -2, then -3, and so
     * on, so they never collide with real positive numbers.
     */
    private static int tempIdCounter = -2;
    /**
     * Contacts waiting for renumberContact; created on first use by queueRemovals and drained five
     * at a time by processQueues.
     */
    private Vector pendingRemovals = null;
    /**
     * Contact whose archive getArchiveEntries lists; setArchiveContact ignores ids of zero or
     * below.
     */
    private int archiveContact = -1;
    public byte[] servicePassword;
    public static boolean avatarsEnabled = false;
    public boolean echoEnabled;
    /**
     * Group names gathered by parseGroups from the embedded configuration; kept apart from
     * groupNames.
     */
    private static Vector groups = new Vector(1);
    public String currentStatus = null;
    private ContactList contactList = null;
    private ChatManager chats;
    /**
     * Received messages waiting for processQueues to hand them to the chat manager.
     */
    private Vector pendingEvents;
    /**
     * Contact status updates waiting for processQueues; cleared whenever the session resets.
     */
    private Vector pendingContacts;
    /**
     * Contact list fetched from the server; processQueues merges it once and then sets it back to
     * null.
     */
    private Vector importedList;
    private Vector searchResults;
    /**
     * Set after a contact import with avatars enabled; connectService uses it to decide whether to
     * start the service worker again.
     */
    private boolean ready;
    private static Client instance;
    /**
     * Traffic totals from earlier connections; the format methods add the current connection's
     * counters from GaduConnection.
     */
    private int inBytes;
    private int outBytes;
    private Player player;
    private InputStream playerStream;
    /**
     * Current worker thread; a new one is started only when this is null or NetworkThread.running
     * is false.
     */
    private NetworkThread worker;
    /**
     * Set by finishRegistration so the next onLoggedIn skips the import-contacts prompt;
     * onLoggedIn clears it.
     */
    private boolean suppressNotice = false;
    /**
     * UI receiver for notifyUi; null until connect, so earlier notifications are dropped.
     */
    private ContactsScreen uiCallback = null;

    static {
        (daysBeforeMonth = new int[13])[1] = 31;
        daysBeforeMonth[2] = 59;
        daysBeforeMonth[3] = 60 + 30;
        daysBeforeMonth[4] = 90 + 30;
        daysBeforeMonth[5] = 90 + 30 + 31;
        daysBeforeMonth[6] = 90 + 30 + 31 + 30;
        daysBeforeMonth[7] = 90 + 30 + 31 + 31 + 30;
        daysBeforeMonth[8] = 90 + 30 + 31 + 30 + 31 + 31;
        daysBeforeMonth[9] = 90 + 30 + 31 + 31 + 30 + 31 + 30;
        daysBeforeMonth[10] = 90 + 30 + 31 + 30 + 31 + 31 + 30 + 31;
        daysBeforeMonth[11] = 90 + 30 + 31 + 30 + 31 + 31 + 30 + 31 + 30;
        daysBeforeMonth[12] = 90 + 30 + 31 + 31 + 30 + 31 + 31 + 31 + 30 + 30;
    }

    /**
     * Returns tableShort, whose literal holds 12 entries; tableLong is returned only if that
     * length changes.
     */
    private static byte[] selectKeyTable() {
        if (tableShort.length == 12) {
            return tableShort;
        }
        return tableLong;
    }

    /**
     * XORs each byte of the selected table with 123 into an array sized from tableShort, then
     * builds a string from the result with the platform default charset.
     */
    public static String bytesToKeyString() {
        byte[] out = new byte[tableShort.length];
        for (int i = 0; i < selectKeyTable().length; i++) {
            out[i] = (byte)(selectKeyTable()[i] ^ 123);
        }
        return new String(out);
    }

    /**
     * Also prepares the ASCII fold table and works out timeZoneOffset, which formatTime and
     * formatTimeShort add to the current time in milliseconds.
     */
    public Client() {
        instance = this;
        this.ready = false;
        this.state = 0;
        currentIcon = 1;
        // Mode 2 is the default request, so a session reset before any status change can still
        // trigger a login retry.
        this.lastStatus = 2;
        TextUtil.initAsciiFoldTable();
        this.contactList = new ContactList(this);
        this.chats = new ChatManager(this);
        this.pendingEvents = new Vector();
        this.pendingContacts = new Vector();
        this.network = new GaduConnection(this);
        this.lock = new Object();
        this.importedList = null;
        TimeZone tz = TimeZone.getDefault();
        Calendar now = Calendar.getInstance(tz);
        // the offset in effect today: daylight saving time only while it is on
        timeZoneOffset = tz.getOffset(1, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.DAY_OF_WEEK), now.get(Calendar.HOUR_OF_DAY) * 3600000 + now.get(Calendar.MINUTE) * 60000);
    }

    public static final Client getInstance() {
        return instance;
    }

    public static final boolean isDevBuild() {
        return Display.getMemorySize() == 563200;
    }

    /**
     * Must run before any profile is loaded, because it links the contact list to the chat
     * manager.
     */
    public final void attachStores() {
        this.contactList.initialize(this.chats);
    }

    /**
     * Always returns 0. Outcome depends on stored profiles: none sends UI code 22, more than one
     * sends 18 so the user can choose, and exactly one is loaded, shown to the UI for
     * verifySession, and then switched to and logged in. Codes 28 and 25 around the work mark its
     * start and end for the UI.
     */
    public final int connect(ContactsScreen ui) {
        this.uiCallback = ui;
        statusText = StartupThread.loadingConfig;
        this.chats.setContactList(this.contactList);
        notifyUi(28, null);
        this.cachedLink = "";
        this.pendingSync = true;
        this.groupFilter = StartupThread.allGroup;
        groupNames = new Vector();
        // Creates or releases the notification player to match soundEnabled before any message can
        // arrive.
        updatePlayer();
        Vector profiles = ContactList.listProfiles();
        if (profiles == null) {
            profiles = new Vector();
        }
        if (profiles.size() == 0) {
            notifyUi(22, null);
        } else if (profiles.size() > 1) {
            notifyUi(18, null);
        } else {
            Entry profile = this.contactList.loadProfile((String)profiles.elementAt(0));
            if (ui.verifySession(profile)) {
                switchAccount(profile);
                retryLogin();
            }
        }
        notifyUi(25, null);
        statusText = "";
        return 0;
    }

    public static final void releaseMemory() {
        TextUtil.resetDecodeBuffer();
        System.gc();
    }

    public static void setStatusText(String s) {
        statusText = s;
    }

    public static String getStatusText() {
        return statusText;
    }

    public static void clearStatusText() {
        statusText = "";
    }

    /**
     * Maps progress steps 0..20 to a percentage; for example 3 steps give 3*100/20 = 15.
     */
    public static final int getProgress() {
        return progress * 100 / 20;
    }

    public static final int getIconState() {
        return currentIcon;
    }

    public final String getCurrentDescription() {
        Entry acc = this.contactList.getProfile();
        if (acc != null) {
            return acc.description;
        }
        return null;
    }

    /**
     * Turns a plain mode into its variant with a text when message is non-empty: 1 becomes 21, 2
     * becomes 4, 3 becomes 5 and 20 becomes 22; any other mode, or an empty or null message,
     * passes through unchanged.
     */
    public static final int mapStatusCode(int mode, String message) {
        switch (mode) {
            case 1: {
                if (message != null && message.length() > 0) {
                    return 21;
                }
                return mode;
            }
            case 2: {
                if (message != null && message.length() > 0) {
                    return 4;
                }
                return mode;
            }
            case 3: {
                if (message != null && message.length() > 0) {
                    return 5;
                }
                return mode;
            }
            case 20: {
                if (message != null && message.length() > 0) {
                    return 22;
                }
                return mode;
            }
        }
        return mode;
    }

    /**
     * Writes each char as two bytes, low byte first, then XORs every byte with one nonzero key
     * byte taken from key, with 123 as the last fallback. decode uses the same key steps, so
     * decode(encode(s, k), k) gives back s. An exception leaves the array partly filled rather
     * than failing.
     */
    public static byte[] encode(String body, int key) {
        char[] chars = body.toCharArray();
        byte[] out = new byte[chars.length << 1];
        try {
            byte keyByte = (byte)key;
            if (keyByte == 0) {
                keyByte = (byte)(key & 65280);
            }
            if (keyByte == 0) {
                keyByte = (byte)(key & 16711680);
            }
            if (keyByte == 0) {
                keyByte = 123;
            }
            charsToBytes(out, 0, chars, 0, chars.length);
            int i = 0;
            while (i < out.length) {
                out[i] = (byte)(out[i] ^ (keyByte & 255));
                ++i;
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        return out;
    }

    /**
     * Reverses encode: it XORs with the same key byte and then joins byte pairs into chars, low
     * byte first. An odd trailing byte is dropped, because the char count is data.length / 2. Null
     * input gives null.
     */
    public static String decode(byte[] data, int key) {
        if (data == null) {
            return null;
        }
        byte[] source = data;
        char[] chars = new char[data.length / 2];
        try {
            byte[] bytes = new byte[source.length];
            byte keyByte = (byte)key;
            if (keyByte == 0) {
                keyByte = (byte)(key & 65280);
            }
            if (keyByte == 0) {
                keyByte = (byte)(key & 16711680);
            }
            if (keyByte == 0) {
                keyByte = 123;
            }
            int i = 0;
            while (i < source.length) {
                bytes[i] = (byte)(source[i] ^ (keyByte & 255));
                ++i;
            }
            bytesToChars(chars, bytes, 0, chars.length);
        }
        catch (Exception e) {
            // empty catch block
        }
        return String.valueOf(chars);
    }

    /**
     * Builds the gateway, then "pp", then the number, then "#"; with number 42 the tail is
     * "pp42#".
     */
    public static String getPhoneNumber(int id) {
        String tok = new StringBuffer().append(StartupThread.voiceGateway).append("pp").append(String.valueOf(id)).append("#").toString();
        return tok;
    }

    public final String fetchBannerLink() {
        String n;
        // Empty or null links from the network leave the cache unchanged.
        if (this.network != null && (n = this.network.getBannerLink()) != null && n.compareTo("") != 0) {
            this.cachedLink = n;
        }
        return this.cachedLink;
    }

    public final String fetchAdvertLink() {
        String n;
        if (this.network != null && (n = this.network.getAdvertLink()) != null && n.compareTo("") != 0) {
            this.cachedLink = n;
        }
        return this.cachedLink;
    }

    /**
     * Rebuilds groupNames from scratch out of every contact's groups; contacts of user type 4 are
     * first given the blocked group, so it appears in the list.
     */
    public final void reloadContacts() {
        Vector contacts = this.contactList.getSortedContacts();
        groupNames.removeAllElements();
        for (int i = 0; i < contacts.size(); ++i) {
            Contact c = (Contact)contacts.elementAt(i);
            if (c.userType == 4) {
                c.addGroup(StartupThread.blocked);
            }
            addAllGroups(c.groups);
        }
    }

    public static boolean hasGroup(String name) {
        if (name == null) {
            return false;
        }
        return groupNames.contains(name);
    }

    /**
     * Returns true only when the name was new, which keeps groupNames free of duplicates.
     */
    private static boolean addGroup(String name) {
        if (!groupNames.contains(name)) {
            groupNames.addElement(name);
            return true;
        }
        return false;
    }

    /**
     * Reads group names from a tokenized string. Text that is null, empty or starts with ';' adds
     * nothing. When the tokenizer yields no token, the whole text is taken as one name. In both
     * paths a name holding ';' is cut with substring(0, indexOf(";") - 1), so "ab;c" becomes "a".
     * An empty token ends the whole call, and the tokens after it are not read.
     */
    public static void addGroups(String text) {
        if (text == null || text.length() < 1 || text.charAt(0) == ';') {
            return;
        }
        Tokenizer st = new Tokenizer(text);
        String value;
        if ((value = st.nextToken()) == null && text != null) {
            if (text.length() < 1) {
                return;
            }
            if (text.indexOf(";") != -1) {
                text = text.substring(0, text.indexOf(";") - 1);
            }
            if (hasGroup(text)) {
                return;
            }
            addGroup(text);
            return;
        }
        for (; value != null; value = st.nextToken()) {
            try {
                if (value.length() < 1) {
                    return;
                }
                if (!hasGroup(value)) {
                    if (value.indexOf(";") != -1) {
                        value = value.substring(0, value.indexOf(";") - 1);
                    }
                    addGroup(value);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
        }
    }

    public static void addAllGroups(Vector data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.size(); ++i) {
            Client.addGroup((String)data.elementAt(i));
        }
    }

    /**
     * Loads the default avatar once and caches it on the UI object, so later calls reuse the same
     * image.
     */
    private Image getDefaultAvatar() {
        if (this.uiCallback.defaultAvatar == null) {
            this.uiCallback.defaultAvatar = this.network.loadImage(StartupThread.blipDefaultAvatarUrl);
        }
        return this.uiCallback.defaultAvatar;
    }

    /**
     * Prefixes the unescaped path with the avatar base URL. Only images smaller than 16 pixels in
     * both width and height are kept; a missing URL, a failed load or a larger image gives the
     * default avatar. An exception, such as one from a missing UI callback, leaves the result
     * null.
     */
    private Image loadAvatar(String url) {
        Image image = null;
        try {
            if (url != null) {
                String fullUrl = new StringBuffer().append(StartupThread.blipUrl).append(Display.unescape(url)).toString();
                image = this.network.loadImage(fullUrl);
                if (image == null) {
                    image = this.getDefaultAvatar();
                } else if (image.getWidth() >= 16 || image.getHeight() >= 16) {
                    image = this.getDefaultAvatar();
                }
            } else {
                image = this.getDefaultAvatar();
            }
        }
        catch (Exception e) {
            // empty catch block
        }
        return image;
    }

    /**
     * Does nothing unless a service login is set; the profile's "body" field becomes currentStatus
     * and its "url_15" avatar goes to the UI. A failed fetch or parse is swallowed and leaves
     * earlier values in place.
     */
    public final void refreshServiceStatus() {
        try {
            if (this.serviceLogin != null && this.serviceLogin.length() > 0) {
                String response = this.network.fetchJson(this.serviceLogin);
                this.currentStatus = Display.unescape(Display.getField(response, "body"));
                String avatarUrl = Display.getField(response, "url_15");
                this.uiCallback.customAvatar = this.loadAvatar(avatarUrl);
                return;
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public final boolean isGroupShown(String group) {
        return this.groupFilter.equals(group);
    }

    /**
     * Builds a contact for the second service: it gets flag 4, status 4, the service group and the
     * next negative number. It is then merged into the list with its post time as sortOrder.
     */
    private Contact createContact(String id, String status, String time, Image avatar) {
        Contact contact = new Contact(-1, id, false);
        contact.addGroup(StartupThread.blipLabel);
        contact.setFlag(4);
        contact.description = Display.unescape(status);
        contact.status = 4;
        contact.avatar = avatar;
        contact.uin = tempIdCounter--;
        long timestamp;
        // time is "YYYY-MM-DD hh:mm:ss"; converted to seconds since 1970
        if (time != null) {
            int next = time.indexOf(45);
            try {
                long year = Integer.parseInt(time.substring(0, next));
                int prev = next + 1;
                next = time.indexOf(45, prev);
                int month = Integer.parseInt(time.substring(prev, next));
                prev = next + 1;
                next = time.indexOf(32, prev);
                // One is subtracted so the first day of a month adds no whole day.
                long day = Integer.parseInt(time.substring(prev, next)) - 1;
                // Gregorian rule: a year divisible by 4 is a leap year unless it is divisible by
                // 100 and not by 400.
                boolean leap = year % 4L == 0L && (year % 100L != 0L || year % 400L <= 0L);
                long days = day + (long)Client.daysBeforeMonth[month - 1];
                // The leap day is counted only from March on; for example a leap-year March 1
                // gives 0 + 59 + 1 = 60 days.
                if (leap && month > 2) {
                    days += 1L;
                }
                long yearsSince1900 = year - 1900L;
                // Whole years from 1970 at 365 days, plus one day for each leap year before this
                // one. For a year of 1973 this gives 3*31536000 + (73-69)/4*86400 = 94608000 +
                // 86400 seconds before the day offset is added.
                timestamp = (yearsSince1900 - 70L) * 31536000L + (yearsSince1900 - 69L) / 4L * 86400L + days * 86400L;
                prev = next + 1;
                next = time.indexOf(58, prev);
                timestamp += 3600L * Integer.parseInt(time.substring(prev, next));
                prev = next + 1;
                next = time.indexOf(58, prev);
                // Adds minutes and seconds; the seconds are everything after the second colon.
                timestamp = timestamp + 60L * Integer.parseInt(time.substring(prev, next)) + Integer.parseInt(time.substring(next + 1));
            }
            catch (Exception e) {
                timestamp = 0L;
            }
        } else {
            timestamp = 0L;
        }
        contact.sortOrder = timestamp;
        this.contactList.mergeContact(contact);
        return contact;
    }

    /**
     * Scans a response for each "tracked_user" object and makes a service contact for every login
     * not yet in the list, loading avatars only when avatarsEnabled. It reports a percentage and
     * the current login to the UI through codes 11 and 13. Each pass cuts the text to start at the
     * match and searches again from the length of the extracted field. Any exception ends the
     * scan, and when that happens the list is not re-sorted and code 25 is not sent.
     */
    public final void parseContactList(String xml) {
        this.notifyUi(11, new Integer(0));
        int tokenPos = 0;
        int prevTokenPos = 0;
        int i = 0;
        int total = 20;
        try {
            String value;
            for (; tokenPos < xml.length() && tokenPos != -1 && (tokenPos = xml.indexOf("\"tracked_user", prevTokenPos)) != -1; prevTokenPos = value.length()) {
                xml = xml.substring(tokenPos, xml.length());
                value = Display.getField(xml, "tracked_user");
                String idStr = Display.getField(value, "login");
                // Unknown or already present logins are skipped, so a second import adds no
                // duplicates.
                if (idStr == null || this.contactList.getContactByName(idStr) != null) continue;
                // i cycles 1..9 and then 0, so the reported percentage stays small and rises
                // again; for example i = 5 with total 20 reports 25.
                if ((i = (i + 1) % 10) >= total - 3) {
                    total += 6;
                }
                this.notifyUi(13, new StringBuffer().append("Pobiera ").append(idStr).toString());
                this.notifyUi(11, new Integer(i * 100 / total));
                String aliasStr = Display.getField(value, "current_status");
                String datetimeStr = null;
                if (aliasStr != null) {
                    datetimeStr = Display.getField(aliasStr, "created_at");
                    aliasStr = Display.getField(aliasStr, "body");
                }
                String url = Display.getField(value, "avatar");
                if (url != null) {
                    url = Display.getField(url, "url_15");
                }
                Image avatar = null;
                if (Client.avatarsEnabled) {
                    avatar = this.loadAvatar(url);
                }
                this.createContact(idStr, aliasStr, datetimeStr, avatar);
            }
            // The ready flag stops connectService from running the service worker again after an
            // import that included avatars.
            if (Client.avatarsEnabled) {
                this.ready = true;
            }
            this.contactList.invalidateSort();
            this.notifyUi(25, null);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Moves queued relay lines into pendingEvents in arrival order, so processQueues handles them
     * later.
     */
    public final void flushPendingMessages() {
        if (this.pendingQueue != null) {
            while (this.pendingQueue.size() > 0) {
                Message msg = (Message)this.pendingQueue.elementAt(0);
                this.pendingQueue.removeElementAt(0);
                this.pendingEvents.addElement(msg);
            }
            return;
        }
    }

    /**
     * Ignores unknown group names. Once the filter changes, the UI is told to redraw the list
     * (25), the status (30) and the new group (32).
     */
    public final void setGroupFilter(String group) {
        if (!Client.hasGroup(group) && !group.equals(StartupThread.allGroup)) {
            return;
        }
        this.groupFilter = group;
        notifyUi(25, null);
        notifyUi(30, null);
        notifyUi(32, group);
    }

    public final Vector getContacts() {
        return this.contactList.getSortedContacts();
    }

    public final Contact getContactById(int id) {
        return this.contactList.getContactById(id);
    }

    public final Contact getContactByName(String name) {
        return this.contactList.getContactByName(name);
    }

    /**
     * Saves locally first and returns what storeContact gives. The server gets a fresh copy with
     * only the number and nickname, and only while connected.
     */
    public final int addContact(Contact c) {
        int nextContact = this.contactList.storeContact(c);
        if (this.network != null && this.network.isConnected()) {
            Contact copy = new Contact(c.uin, c.nickname, false);
            Client.addAllGroups(c.groups);
            this.network.sendContactAdd(copy);
            notifyUi(25, null);
        }
        return nextContact;
    }

    /**
     * The old chat entry is dropped first. While connected, a changed number sends a removal for
     * the old one before the new entry is added.
     */
    public final void updateContact(int id, Contact c) {
        this.chats.removeEntry(id);
        if (this.network != null && this.network.isConnected()) {
            if (id != c.uin) {
                this.network.sendContactRemove(new Contact(id, null, false));
            }
            this.network.sendContactAdd(c);
            this.contactList.invalidateSort();
        }
    }

    /**
     * The server removal is sent before the local one, while the contact still carries its number
     * and nickname.
     */
    public final int removeContact(Contact c) {
        if (this.network != null && this.network.isConnected()) {
            Contact copy = new Contact(c.uin, c.nickname, false);
            this.network.sendContactRemove(copy);
        }
        int nextContact = this.contactList.removeContact(c);
        notifyUi(25, null);
        return nextContact;
    }

    public final int exportContactsToFile(String name) {
        return this.contactList.exportToFile(name);
    }

    public final int importContactsFromFile(String name) {
        return this.contactList.importFromFile(name);
    }

    public final void importContacts() {
        System.gc();
        // Asks for the server list only when logged in; the reply arrives later through
        // setImportedList.
        if (this.state == 2) {
            this.network.requestUserList();
        }
    }

    /**
     * Syncs the player with soundEnabled: it creates an AMR player from the bundled resource when
     * sound is on and none exists, and closes and drops it when sound is off. Errors leave the
     * player as it was.
     */
    private void updatePlayer() {
        try {
            if (this.soundEnabled) {
                if (this.player == null) {
                    this.playerStream = this.getClass().getResourceAsStream("/wiadomosc.amr");
                    this.player = Manager.createPlayer(this.playerStream, "audio/amr");
                }
            } else if (this.player != null) {
                this.player.close();
                this.player = null;
                this.playerStream = null;
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Refreshes the player first, so a sound setting changed just before saving takes effect at
     * once.
     */
    public final int saveSettings() {
        this.updatePlayer();
        return this.contactList.saveConfig();
    }

    /**
     * Reads entries from the embedded configuration. Each one with a positive "id" becomes a
     * contact flagged 256 and is merged into the list, and its "group" is recorded in groups once.
     * The loop ends when no further token or end is found, or on an exception.
     */
    private void parseGroups(String xml) {
        if (xml == null || xml.length() == 0) {
            return;
        }
        int prevTokenPos = 0;
        try {
            String idStr;
            do {
                idStr = Display.findTokenAt(xml, prevTokenPos);
                String aliasStr = Display.findTokenEnd(xml, idStr, prevTokenPos);
                if (idStr == null || aliasStr == null) break;
                // Moves the read position past the key, its value and the delimiters around them.
                prevTokenPos += idStr.length() + aliasStr.length() + 5;
                int idval = TextUtil.parseInt(Display.getField(aliasStr, "id"));
                if (idval <= 0) continue;
                Contact contact = new Contact(idval, idStr, false);
                contact.setFlag(256);
                String groupName = Display.getField(aliasStr, "group");
                if (groupName != null) {
                    contact.addGroup(groupName);
                    if (!Client.groups.contains(groupName)) {
                        Client.groups.addElement(groupName);
                    }
                }
                this.contactList.mergeContact(contact);
            } while (idStr != null);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Saves the previous profile and its contacts when a different one was active. It then clears
     * chats, rebuilds groups and the filter, and applies the archive setting when archives are
     * supported. Finally it sets the new profile, adds the embedded contacts again and tells the
     * UI (19).
     */
    public final void switchAccount(Entry account) {
        Entry oldAccount;
        if ((oldAccount = this.contactList.getProfile()) != null || this.lastAccountId == account.id) {
            if (oldAccount != null && account != oldAccount) {
                this.saveAccount(oldAccount);
                this.contactList.save(false);
            }
        }
        this.chats.clear();
        this.reloadAll(false);
        if (account != null && StartupThread.archiveSupported) {
            this.chats.setArchiveEnabled(account.archiveEnabled);
        }
        this.contactList.setProfile(account);
        this.parseGroups(StartupThread.embeddedUrl);
        this.contactList.loadEmbeddedContacts();
        this.notifyUi(19, account);
    }

    /**
     * Applies the archive setting to the chat manager before the profile is written, so the live
     * session matches what is saved.
     */
    public final int saveAccount(Entry account) {
        if (account != null && StartupThread.archiveSupported) {
            this.chats.setArchiveEnabled(account.archiveEnabled);
        }
        return ContactList.saveProfile(account);
    }

    public final void deleteAccount(String name) {
        this.contactList.deleteProfile(name);
    }

    /**
     * Returns the live profile object when the name matches it, so callers edit the object in use
     * rather than a fresh copy loaded from storage.
     */
    public final Entry findAccount(String name) {
        if (this.contactList.getProfile() != null && this.contactList.getProfile().name.equals(name)) {
            return this.contactList.getProfile();
        }
        return this.contactList.loadProfile(name);
    }

    public final Vector getAccountList() {
        return ContactList.listProfiles();
    }

    public final Entry getCurrentAccount() {
        return this.contactList.getProfile();
    }

    public final Vector getConversations() {
        return this.chats.getChats();
    }

    public final Cell openConversation(int id) {
        return this.chats.getOrCreateEntry(id);
    }

    /**
     * Delegates to chats.removeEntry for this number and returns its result.
     */
    public final boolean hasConversation(int id) {
        return this.chats.removeEntry(id);
    }

    /**
     * Reads the state of the object last built; it needs the constructor to have run.
     */
    public static final int getStateValue() {
        return instance.state;
    }

    /**
     * Returns 1 when not logged in and 0 once the message is handed on. A number of zero or more
     * is sent directly; for a contact flagged 256 the embedded config's prefix and suffix wrap the
     * text, so prefix "x", text "hi" and suffix "y" send "xhiy". A negative number whose contact
     * carries flag 4 is relayed to systemContactId as ">" + nickname + ":" + text, for example
     * ">user1:hi".
     */
    public final int sendMessage(int id, Message message) {
        if (this.state != 2) {
            return 1;
        }
        // The contact is found by message.id, not by the target number, so the flag and config
        // checks follow the message.
        Contact c = this.contactList.getContactById(message.id);
        if (id > -1) {
            String text = null;
            String config = null;
            if (c != null && c.hasFlag(256) && (config = Display.getField(StartupThread.embeddedUrl, c.nickname)) != null) {
                String pre = Display.getField(config, "prefix");
                String suffix = Display.getField(config, "suffix");
                if (pre != null) {
                    text = new StringBuffer().append(pre).append(message.text).toString();
                }
                if (suffix != null) {
                    text = new StringBuffer().append(text != null ? text : message.text).append(suffix).toString();
                }
            }
            if (text == null) {
                text = message.text;
            }
            this.network.sendChatMessage(id, text.toCharArray());
        } else if (c.hasFlag(4)) {
            String m = new StringBuffer().append(">").append(c.nickname).append(":").append(message.text).toString();
            this.network.sendChatMessage(systemContactId, m.toCharArray());
        }
        // Recorded in the chat even when neither branch sent anything.
        this.chats.addSent(id, message);
        this.notifyUi(24, null);
        return 0;
    }

    /**
     * Runs at most once per embedded contact: flag 512 marks the greeting as done and the list is
     * marked modified. The "welcome" text goes out through sendMessage, which sends nothing unless
     * logged in.
     */
    public final void onContactAvailable(Contact contact) {
        if (contact != null && contact.hasFlag(256) && !contact.hasFlag(512)) {
            contact.setFlag(512);
            this.contactList.markModified();
            String config = null;
            String greeting = null;
            if ((config = Display.getField(StartupThread.embeddedUrl, contact.nickname)) != null && (greeting = Display.getField(config, "welcome")) != null) {
                Message m = new Message(greeting, contact.uin, false);
                this.sendMessage(contact.uin, m);
            }
        }
    }

    /**
     * Logged-in only. The pending contact is added to the list if missing, and the queues are
     * processed before its first message is sent.
     */
    public final void sendPending(String text) {
        if (this.state != 2) {
            return;
        }
        if (pendingContact != null) {
            if (this.contactList.findById(pendingContact.uin) == null) {
                this.addContact(pendingContact);
            }
            this.processQueues();
            this.network.sendChatMessage(pendingContact.uin, text.toCharArray());
        }
    }

    /**
     * With echoEnabled the text also becomes the local status, using the current mode.
     */
    public final void setServiceStatus(String text) {
        if (this.state != 2) {
            return;
        }
        if (this.echoEnabled) {
            this.applyStatus(currentIcon, text);
        }
        this.sendServiceStatus(text);
    }

    /**
     * Sends the text to systemContactId and remembers it as currentStatus. It returns 1 without
     * sending when not logged in, when no system number is set, or when the text equals the
     * current one, so repeats cost no traffic.
     */
    private int sendServiceStatus(String text) {
        if (this.state != 2) {
            return 1;
        }
        if (Client.systemContactId <= 0 || this.currentStatus != null && this.currentStatus.equals(text)) {
            return 1;
        }
        Message message = new Message(text, Client.systemContactId, false);
        this.currentStatus = message.text;
        this.network.sendChatMessage(Client.systemContactId, message.text.toCharArray());
        this.notifyUi(30, null);
        return 0;
    }

    /**
     * Without force, an echo-enabled session also copies the text to the service; disconnect
     * passes force, so going offline is not copied.
     */
    public final void setStatus(int mode, String message, boolean force) {
        if (this.echoEnabled && !force) {
            this.sendServiceStatus(message);
        }
        this.applyStatus(mode, message);
    }

    /**
     * Without a profile it asks the UI to pick one (18). Offline modes 1 and 21 are never stored
     * as the profile status, so the next login does not restore them, but lastStatus always takes
     * the new mode. When logged in, it records the description, saves the profile and sends the
     * status. An offline result then closes the session and adds this connection's traffic to the
     * totals. When disconnected, a qualifying lastStatus starts a login.
     */
    private void applyStatus(int mode, String message) {
        int newMode;
        Entry account = this.contactList.getProfile();
        if (account == null) {
            this.notifyUi(18, null);
            return;
        }
        if ((newMode = Client.mapStatusCode(mode, message)) != 1 && newMode != 21) {
            account.status = newMode;
        }
        this.lastStatus = newMode;
        if (this.state == 2 && this.network != null) {
            currentIcon = newMode;
            // keep the earlier descriptions, newest first
            if (message != account.description) {
                for (int i = account.lastDescriptions.length - 1; i > 0; --i) {
                    account.lastDescriptions[i] = account.lastDescriptions[i - 1];
                }
                account.lastDescriptions[0] = account.description;
                account.description = message;
            }
            ContactList.saveProfile(this.contactList.getProfile());
            // An empty description is sent as null.
            if (message == null || message.length() == 0) {
                this.network.sendStatus(newMode, account.privateStatus, null);
            } else {
                this.network.sendStatus(newMode, account.privateStatus, message);
            }
            // The offline modes end the session here, after the server was told.
            if (currentIcon == 1 || currentIcon == 21) {
                this.state = 0;
                this.inBytes = this.inBytes + GaduConnection.getBytesRead();
                this.outBytes = this.outBytes + GaduConnection.getBytesWritten();
                this.pendingContacts.removeAllElements();
                if (this.network != null) {
                    this.network.disconnect(true);
                }
                this.contactList.resetStatus();
                this.notifyUi(28, null);
            }
        } else if (this.state == 0 && (this.lastStatus & 23) != 0) {
            this.retryLogin();
        }
        this.notifyUi(30, null);
    }

    public final void setExportNote(String note) {
        this.exportNote = note;
    }

    // puts the contact list on the server, or an empty one
    public final void exportContacts(boolean withContacts) {
        if (this.state == 2) {
            this.network.sendUserListPut(withContacts ? this.contactList.serializeContacts() : new byte[0]);
        }
    }

    /**
     * Pending updates are dropped even when already disconnected. Otherwise the current
     * description is kept while going offline, and the forced status keeps that change from being
     * echoed to the service.
     */
    public final void disconnect() {
        this.pendingContacts.removeAllElements();
        if (this.state != 0) {
            this.setStatus(1, this.getCurrentDescription(), true);
            if (this.network != null) {
                this.network.disconnect(true);
            }
        }
    }

    /**
     * Starts a login attempt and returns 0 when one was begun, or when the retry limit was
     * reported. It returns 1 when there is no usable profile or a session is already active. The
     * sixth call in a row without a successful login shows the 404 message and resets the count;
     * onLoggedIn also resets it. From the second attempt on, it waits up to two seconds and drops
     * the old worker so a fresh one starts.
     */
    public final int retryLogin() {
        String password;
        progress = 0;
        Entry account = this.contactList.getProfile();
        if (account == null) {
            return 1;
        }
        if (account.id == -1) {
            return 1;
        }
        this.notifyUi(27, null);
        ++this.retryCount;
        if (this.retryCount > 5) {
            this.retryCount = 0;
            this.handleErrorCode(404);
            this.state = 0;
            this.notifyUi(28, null);
            return 0;
        }
        if (this.state != 0) {
            this.notifyUi(28, null);
            return 1;
        }
        // The wait uses a local monitor that nothing notifies, so it always runs for the full
        // timeout.
        Object m = new Object();
        if (this.retryCount > 1) {
            try {
                synchronized (m) {
                    m.wait(2000L);
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            NetworkThread.running = false;
            this.worker = null;
        }
        int id = account.id;
        password = account.getPassword();
        // Only one login worker is started; a running one is reused and only the UI notice is
        // sent.
        if (this.worker == null || !NetworkThread.running) {
            this.state = 1;
            this.network.setUin(id);
            this.network.setSecretKey(password);
            this.network.setTimeout(60);
            this.worker = new NetworkThread(this, (byte)0);
            this.worker.start();
        }
        this.notifyUi(10, null);
        return 0;
    }

    public final void markContactsModified() {
        this.contactList.modified = true;
    }

    public final void saveContacts() {
        this.contactList.save(true);
    }

    /**
     * Sends a search only when at least one text or numeric criterion is set; the two boolean
     * filters alone do not count, and the method returns false without sending.
     */
    public final boolean searchDirectory(String searchKey, int searchMode, String searchText, String searchCity, String searchFlags, int filterA, int filterB, int filterC, boolean f_images, boolean f_active) {
        if (!TextUtil.isEmpty(searchKey) || searchMode > 0 || !TextUtil.isEmpty(searchText) || !TextUtil.isEmpty(searchCity) || !TextUtil.isEmpty(searchFlags) || filterA != 0 || filterB != 0 || filterC != 0) {
            this.network.sendSearch(searchKey, searchMode, searchText, searchCity, searchFlags, filterA, filterB, filterC, f_images, f_active);
            return true;
        }
        return false;
    }

    public final void requestProfile() {
        if (this.state != 2) {
            return;
        }
        this.network.requestPublicProfile();
    }

    /**
     * Sends now only when logged in and the account is the active profile; otherwise it marks the
     * profile so onLoggedIn sends it later. Null text fields become empty strings, others are
     * trimmed, and the birth year goes through TextUtil.parseInt.
     */
    public final void sendProfile(Entry account) {
        if (this.state == 2 && this.contactList.getProfile() == account) {
            account.profilePending = false;
            String firstname = account.firstName;
            String lastname = account.lastName;
            String nickname = account.nickname;
            String birthYear = account.birthYear;
            String city = account.city;
            byte gender = account.gender;
            if (firstname == null) {
                firstname = "";
            } else {
                firstname = firstname.trim();
            }
            if (lastname == null) {
                lastname = "";
            } else {
                lastname = lastname.trim();
            }
            if (nickname == null) {
                nickname = "";
            } else {
                nickname = nickname.trim();
            }
            if (city == null) {
                city = "";
            } else {
                city = city.trim();
            }
            this.network.sendProfileUpdate(firstname, lastname, nickname, TextUtil.parseInt(birthYear), city, gender);
        } else {
            account.profilePending = true;
        }
    }

    /**
     * Order matters: the list is compacted before the groups are rebuilt, and the filter is reset
     * so it cannot point at a group that no longer exists.
     */
    public final void reloadAll(boolean compact) {
        this.contactList.compact(compact);
        this.reloadContacts();
        this.setGroupFilter(StartupThread.allGroup);
    }

    private void playSound() {
        if (this.player != null) {
            try {
                this.player.start();
            }
            catch (MediaException e) {
                // empty catch block
            }
        }
        // The optional pause runs after the sound has started.
        if (this.pauseOnReceive) {
            Display.pause(1000);
        }
    }

    /**
     * Drains the incoming queues, but only after connect has set pendingSync. An imported list is
     * merged in full, and the embedded contacts and groups are rebuilt. Received messages are
     * handled at most five per call; removals are capped at five and share their counter with
     * contact updates. The first exception ends this call's drain without error, and syncing is
     * cleared in either case.
     */
    public final void processQueues() {
        // A call that overlaps a running drain returns at once instead of waiting on the lock.
        if (this.syncing == true) {
            return;
        }
        synchronized (this.lock) {
            this.syncing = true;
            try {
                int id;
                int count = 0;
                if (this.pendingSync) {
                    Contact contact;
                    if (this.importedList != null) {
                        try {
                            for (id = 0; id < this.importedList.size(); ++id) {
                                contact = (Contact)this.importedList.elementAt(id);
                                this.contactList.mergeContact(contact);
                            }
                        }
                        catch (Exception e) {
                            // empty catch block
                        }
                        // The imported list is used once; setting it to null stops a second merge.
                        this.importedList.removeAllElements();
                        this.importedList = null;
                        this.parseGroups(StartupThread.embeddedUrl);
                        this.contactList.loadEmbeddedContacts();
                        this.contactList.invalidateSort();
                        this.notifyUi(25, null);
                        // Sends the merged list to the server so it knows every contact.
                        this.refreshGroups();
                        this.contactList.markModified();
                    }
                    if (this.pendingEvents.size() > 0) {
                        // The count check comes after the size check, so an empty queue does not
                        // use up the budget; five messages pass before the check fails.
                        while (this.pendingEvents.size() > 0 && count++ != 5) {
                            Message msg = (Message)this.pendingEvents.elementAt(0);
                            this.pendingEvents.removeElementAt(0);
                            Contact c = null;
                            if (msg.id == Client.systemContactId) {
                                String text = msg.text;
                                int index = text.indexOf(58);
                                int spaceIdx = text.indexOf(32);
                                // A colon before any space marks a status line, "name: text". For
                                // "user1: hello" the contact user1 gets the description "hello",
                                // two characters past the colon. It is stamped with the current
                                // time and no chat message is made.
                                if (spaceIdx > index || spaceIdx == -1) {
                                    String name = text.substring(0, index);
                                    if ((c = this.contactList.getContactByName(name)) != null) {
                                        c.description = text.substring(index + 2);
                                        c.sortOrder = new Date().getTime();
                                        this.contactList.updateFields(c);
                                        this.notifyUi(25, null);
                                    }
                                    continue;
                                }
                                // Other relay lines are kept only when the word after the first
                                // space starts with "> " or ">> ". The name is the text before
                                // that space and the body is what follows ": ".
                                if ((text.charAt(spaceIdx + 1) != '>' || text.charAt(spaceIdx + 2) != ' ') && (text.charAt(spaceIdx + 1) != '>' || text.charAt(spaceIdx + 2) != '>' || text.charAt(spaceIdx + 3) != ' ')) {
                                    continue;
                                }
                                String name = text.substring(0, spaceIdx);
                                String body = text.substring(index + 2);
                                // An unknown sender is fetched from the service and created with
                                // its status and avatar.
                                if ((c = this.contactList.getContactByName(name)) == null) {
                                    String json = this.network.fetchJson(name);
                                    if (json != null) {
                                        String alias = Display.getField(json, "body");
                                        String url = Display.getField(json, "url_15");
                                        Image image = null;
                                        if (url != null) {
                                            image = this.loadAvatar(url);
                                        }
                                        c = this.createContact(name, alias, null, image);
                                    } else {
                                        // no profile to be had: the contact gets the name alone
                                        c = this.createContact(name, null, null, null);
                                    }
                                    this.notifyUi(25, null);
                                }
                                msg.text = body;
                                // The message is moved to the service contact's negative number,
                                // so it lands in that contact's chat and not in the relay's.
                                msg.id = c.uin;
                            }
                            this.chats.addReceived(msg.id, msg);
                            this.playSound();
                            this.notifyUi(44, null);
                        }
                    }
                    id = 0;
                    if (this.pendingRemovals != null && this.pendingRemovals.size() > 0) {
                        // Removals are capped at five per call; contact updates continue with the
                        // same counter.
                        while (this.pendingRemovals.size() > 0 && id++ != 5) {
                            contact = (Contact)this.pendingRemovals.elementAt(0);
                            this.pendingRemovals.removeElementAt(0);
                            this.contactList.renumberContact(contact);
                        }
                    }
                    if (this.pendingContacts.size() > 0) {
                        while (this.pendingContacts.size() > 0 && id++ != 5) {
                            contact = (Contact)this.pendingContacts.elementAt(0);
                            this.pendingContacts.removeElementAt(0);
                            this.contactList.updateFields(contact);
                        }
                        this.notifyUi(25, null);
                    }
                }
            }
            catch (Exception e) {
                // empty catch block
            }
            this.syncing = false;
        }
    }

    public static FileBrowser getFileBrowser() {
        return new FileBrowser();
    }

    public static Vector getArchiveContacts() {
        return HistoryStore.getArchives();
    }

    public final Vector getArchiveEntries() {
        return HistoryStore.getArchivesFor(this.archiveContact);
    }

    public final void setArchiveContact(int id) {
        if (id > 0) {
            this.archiveContact = id;
        }
    }

    public final int getArchiveContact() {
        return this.archiveContact;
    }

    public static void deleteAllArchives() {
        HistoryStore.clearAll();
    }

    public static Cell loadArchiveEntry(int id) {
        return HistoryStore.loadMessagesById(id);
    }

    public final void shutdown(boolean flush) {
        if (StartupThread.archiveSupported) {
            this.chats.setArchiveEnabled(false);
        }
        if (flush) {
            this.contactList.save(false);
        }
        this.contactList.saveConfig();
        if (this.network != null) {
            this.network.disconnect(true);
        }
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.playerStream = null;
        }
    }

    /**
     * Closes the player and drops the stream; startSound creates them again from the resource.
     */
    public final void stopSound() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
            this.playerStream = null;
        }
    }

    public final void startSound() {
        this.updatePlayer();
    }

    /**
     * Shows kilobytes with three decimals: the remainder is scaled from 1024 to 1000 and
     * zero-padded, so 1536 bytes show as "1.500" and 1034 bytes as "1.009".
     */
    public final String formatTotalTraffic() {
        int traffic = 0;
        traffic += this.inBytes + GaduConnection.getBytesRead();
        traffic += this.outBytes + GaduConnection.getBytesWritten();
        String aval = "";
        String rval = "";
        try {
            aval = String.valueOf(traffic / 1024);
            rval = String.valueOf(traffic % 1024 * 1000 / 1024);
        }
        catch (Exception e) {
            // empty catch block
        }
        while (rval.length() < 3) {
            rval = new StringBuffer().append("0").append(rval).toString();
        }
        String result = new StringBuffer().append(aval).append(".").append(rval).toString();
        return result;
    }

    /**
     * Same format as formatTotalTraffic, counting received bytes only.
     */
    public final String formatInTraffic() {
        int traffic = 0;
        traffic += this.inBytes + GaduConnection.getBytesRead();
        String aval = "";
        String rval = "";
        try {
            aval = String.valueOf(traffic / 1024);
            rval = String.valueOf(traffic % 1024 * 1000 / 1024);
        }
        catch (Exception e) {
            // empty catch block
        }
        while (rval.length() < 3) {
            rval = new StringBuffer().append("0").append(rval).toString();
        }
        String result = new StringBuffer().append(aval).append(".").append(rval).toString();
        return result;
    }

    /**
     * Same format as formatTotalTraffic, counting sent bytes only.
     */
    public final String formatOutTraffic() {
        int traffic = 0;
        traffic += this.outBytes + GaduConnection.getBytesWritten();
        String aval = "";
        String rval = "";
        try {
            aval = String.valueOf(traffic / 1024);
            rval = String.valueOf(traffic % 1024 * 1000 / 1024);
        }
        catch (Exception e) {
            // empty catch block
        }
        while (rval.length() < 3) {
            rval = new StringBuffer().append("0").append(rval).toString();
        }
        String result = new StringBuffer().append(aval).append(".").append(rval).toString();
        return result;
    }

    public static void deleteArchiveEntry(int id) {
        HistoryStore.deleteArchive(id);
    }

    public static void deleteArchive(int uin) {
        HistoryStore.deleteByContact(uin);
    }

    /**
     * Called by the worker once connected. Offline modes 1 and 21 are replaced by mode 2, so a
     * login never starts offline. The two progress steps bracket the login packet.
     */
    public final void sendLogin() {
        if (this.worker != null) {
            this.worker = null;
        }
        Entry acc = this.contactList.getProfile();
        statusText = StartupThread.authorizing;
        ++progress;
        this.lastStatus = acc.status;
        if (this.lastStatus == 1 || this.lastStatus == 21) {
            this.lastStatus = 2;
        }
        this.network.sendLogin(this.lastStatus, acc.description, acc.privateStatus);
        ++progress;
    }

    /**
     * Ignored while disconnected, so updates from a closed session are not applied later. A bad
     * element ends the copy without error.
     */
    public final void queueContacts(Vector data) {
        if (this.state == 0) {
            return;
        }
        try {
            for (int i = 0; i < data.size(); ++i) {
                this.pendingContacts.addElement((Contact)data.elementAt(i));
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Creates the queue on first use; the caller's vector is copied, not kept.
     */
    public final void queueRemovals(Vector c) {
        if (this.pendingRemovals == null) {
            this.pendingRemovals = new Vector();
        }
        for (int i = 0; i < c.size(); ++i) {
            this.pendingRemovals.addElement(c.elementAt(i));
        }
    }

    /**
     * Drops the worker and pending updates, and resets all contacts to their disconnected status.
     * The icon shows the with-text offline mode when the profile has a description. Unless force
     * is set, a qualifying lastStatus starts a new login at once.
     */
    public final void resetSession(boolean force) {
        String name;
        if (this.worker != null && NetworkThread.running) {
            this.worker = null;
        }
        this.pendingContacts.removeAllElements();
        this.state = 0;
        currentIcon = 1;
        if ((name = this.getCurrentDescription()) != null && name.length() > 0) {
            currentIcon = 21;
        } else {
            currentIcon = 1;
        }
        this.contactList.resetStatus();
        this.notifyUi(28, null);
        if (!force && (this.lastStatus & 23) != 0) {
            this.retryLogin();
        }
        progress = 0;
    }

    /**
     * Like resetSession without force, but it also calls disconnect before retrying, and progress
     * is left as it was.
     */
    public final void resetAndReconnect() {
        String name;
        if (this.worker != null && NetworkThread.running) {
            this.worker = null;
        }
        this.pendingContacts.removeAllElements();
        this.state = 0;
        if ((name = this.getCurrentDescription()) != null && name.length() > 0) {
            currentIcon = 21;
        } else {
            currentIcon = 1;
        }
        this.contactList.resetStatus();
        this.notifyUi(28, null);
        this.disconnect();
        if ((this.lastStatus & 23) != 0) {
            this.retryLogin();
        }
    }

    /**
     * Sends the full sorted contact list to the server; refreshContactList and processQueues use
     * it too.
     */
    private void refreshGroups() {
        Vector contacts;
        if ((contacts = this.contactList.getSortedContacts()) != null) {
            this.network.sendPacketList(contacts);
        }
    }

    /**
     * Completes a login: it sets state 2, shows the profile status, and offers an import when the
     * list is empty or holds only embedded contacts. Any profile change made while offline is then
     * sent, and the contact list goes up to the server. It reports completion to the UI (29, 16),
     * asks number 777 for its "!list" with this application's name in the second field, and then
     * tries to start the service worker.
     */
    public final void onLoggedIn() {
        ++progress;
        this.state = 2;
        Entry acc = this.contactList.getProfile();
        currentIcon = acc.status;
        this.notifyUi(30, null);
        Vector contacts = this.contactList.getSortedContacts();
        statusText = "";
        int embeddedCount = 0;
        if (contacts.size() != 0 && StartupThread.embeddedUrl != null) {
            for (int i = 0; i < contacts.size(); ++i) {
                Contact c = (Contact)contacts.elementAt(i);
                if (c == null || !c.hasFlag(256)) continue;
                ++embeddedCount;
            }
        }
        if (contacts.size() == 0 || embeddedCount == contacts.size()) {
            if (!this.suppressNotice) {
                this.notifyUi(21, StartupThread.importContacts);
            }
        }
        if (acc.profilePending) {
            this.sendProfile(acc);
        }
        this.refreshGroups();
        this.suppressNotice = false;
        progress = 20;
        this.retryCount = 0;
        this.notifyUi(29, null);
        this.notifyUi(16, null);
        if (this.state == 2) {
            String msg2send = "!list";
            if (StartupThread.appDescription.equals("mgg")) {
                msg2send = new StringBuffer().append(msg2send).append(";;;;;;").toString();
            } else {
                msg2send = new StringBuffer().append(msg2send).append(";").append(StartupThread.appDescription).append(";;;;;").toString();
            }
            this.network.sendChatMessage(777, msg2send.toCharArray());
        }
        this.connectService();
    }

    /**
     * A profile with an empty password makes the UI prompt for one (20) and retries; otherwise the
     * UI shows the error and the profile chooser.
     */
    public final void onNoAccountError() {
        statusText = StartupThread.wrongPassword;
        this.state = 0;
        this.notifyUi(28, null);
        if (this.contactList.getProfile().getPassword().length() == 0) {
            this.notifyUi(20, StartupThread.passwordPrompt);
            this.retryLogin();
        } else {
            this.notifyUi(33, StartupThread.wrongPassword);
            this.notifyUi(18, null);
        }
    }

    /**
     * Routes each incoming message. Game traffic from 777, meaning "!" commands or the parts of a
     * multi-part page, goes to PageManager when games are on. Relay lines from systemContactId are
     * queued for processQueues. Other messages are kept when the sender is known or the profile
     * accepts strangers, but senders of user type 4 are dropped.
     */
    public final void receiveMessage(Message message) {
        if (message.id == 777 && (message.text.startsWith("!") || PageManager.partCount > 1) && message.text.length() > 0) {
            if (!StartupThread.gamesEnabled) {
                return;
            }
            PageManager.init(this);
            try {
                PageManager.receiveChunk(message.text);
                return;
            }
            catch (OutOfMemoryError e) {
                // Out of memory while building a page is reported with the free heap in kilobytes,
                // and the message is discarded.
                String strMem = new StringBuffer().append(StartupThread.outOfMemory).append(Runtime.getRuntime().freeMemory() / 1024L).append(StartupThread.kiloBytes).toString();
                this.notifyUi(33, strMem);
                System.gc();
                return;
            }
        }
        // The marker must come after the first character; a message that starts with it is handled
        // as an ordinary message.
        if (message.text.indexOf(StartupThread.ggGameParse) > 0) {
            if (!StartupThread.gamesEnabled) {
                return;
            }
            PageManager.init(this);
            PageManager.handleInvitation(message.id, message.text);
            return;
        }
        if (message.id == systemContactId) {
            // When the network reports ready, every relay line goes into pendingEvents; otherwise
            // only lines in the "name > ...: body" shape are kept, in pendingQueue.
            if (this.network.isReady()) {
                this.pendingEvents.addElement(message);
                return;
            }
            String text = message.text;
            int index = text.indexOf(58);
            int spaceIdx = text.indexOf(32);
            if (index > spaceIdx && (text.charAt(spaceIdx + 1) == '>' && text.charAt(spaceIdx + 2) == ' ' || text.charAt(spaceIdx + 1) == '>' && text.charAt(spaceIdx + 2) == '>' && text.charAt(spaceIdx + 3) == ' ')) {
                if (this.pendingQueue == null) {
                    this.pendingQueue = new Vector();
                }
                // The oldest line is dropped first, so the queue holds at most 101 lines.
                if (this.pendingQueue.size() > 100) {
                    this.pendingQueue.removeElementAt(0);
                }
                this.pendingQueue.addElement(message);
            }
            return;
        }
        Contact c = this.contactList.findById(message.id);
        if (c != null || this.contactList.getProfile().acceptStrangers) {
            if (c != null && c.userType == 4) {
                return;
            }
            this.pendingEvents.addElement(message);
            return;
        }
    }

    /**
     * Shows nothing for an empty message; with details the UI gets both strings as a pair (34).
     */
    public final void notifyUser(String msg, String details) {
        if (msg != null && msg.length() > 0) {
            if (details == null) {
                this.notifyUi(33, msg);
            } else {
                String[] infoArray = new String[]{msg, details};
                this.notifyUi(34, infoArray);
            }
        }
    }

    public final void setSearchResults(Vector results) {
        if (results != null) {
            this.searchResults = results;
            this.notifyUi(26, results);
        }
    }

    public final void setOwnProfile(Vector records) {
        if (records != null) {
            this.notifyUi(41, records);
        }
    }

    /**
     * Linear search of the last results by record id; it returns null before any search has
     * answered.
     */
    public final Record getSearchResult(int uid) {
        if (this.searchResults == null) {
            return null;
        }
        for (int i = 0; i < this.searchResults.size(); ++i) {
            Record record = (Record)this.searchResults.elementAt(i);
            if (record.id != uid) continue;
            return record;
        }
        return null;
    }

    /**
     * Only stores the list; processQueues merges it on its next pass.
     */
    public final void setImportedList(Vector list) {
        this.importedList = list;
        this.notifyUi(33, StartupThread.importEnd);
    }

    /**
     * Ignored until the profile has a number. An update about the user's own number also refreshes
     * the description and icon at once.
     */
    public final void queueContactUpdate(Contact item) {
        Entry acc = this.contactList.getProfile();
        if (acc.id == -1) {
            return;
        }
        this.pendingContacts.addElement(item);
        if (item.uin == acc.id) {
            acc.description = item.description;
            currentIcon = item.status;
            this.notifyUi(30, null);
        }
    }

    public final void refreshContactList() {
        this.refreshGroups();
        this.notifyUi(25, null);
    }

    public final int getCurrentAccountId() {
        if (this.contactList.getProfile() != null) {
            return this.contactList.getProfile().id;
        }
        return -1;
    }

    /**
     * Starts the service worker (type 1) only when the connection is up and a service login is
     * set. It also needs one of two cases: no worker running and the network not ready, or the
     * network ready with avatars on and no avatar import done yet. Old service contacts and their
     * group are cleared first, so the new import does not duplicate them.
     */
    public final void connectService() {
        if ((!NetworkThread.running && !this.network.isReady() || this.network.isReady() && Client.avatarsEnabled && !this.ready) && this.network.isConnected() && this.serviceLogin != null && this.serviceLogin.length() > 0) {
            try {
                this.chats.compact();
                this.contactList.clearPending();
                groupNames.removeElement(StartupThread.blipLabel);
            }
            catch (Exception e) {
                // empty catch block
            }
            this.network.setLogin(this.serviceLogin);
            // servicePassword is stored encoded; decode with this fixed key restores the text for
            // the login.
            this.network.setPassword(Client.decode(this.servicePassword, 2345345));
            NetworkThread nt = new NetworkThread(this, (byte)1);
            nt.start();
        }
    }

    /**
     * Downloads the advert image only once; a stored image, a cancel or a missing connection skips
     * the download, and a failure leaves the field null so a later call tries again.
     */
    public final void loadAdvertImage() {
        try {
            if (Client.cancelled || this.network == null) {
                return;
            }
            if (this.advertImage != null) {
                return;
            }
            byte[] content = this.network.loadImageBytes(this.network.getAdvertImageUrl());
            this.advertImage = content;
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Downloads the banner only once, but copies the alignment from the connection on every call.
     */
    public final void loadBannerImage() {
        if (this.network != null && this.bannerImage == null) {
            this.bannerImage = this.network.loadImageBytes(this.network.getBannerImageUrl());
        }
        this.bannerAlignment = this.network.alignment;
    }

    public static void copyBytes(byte[] dst, int dstOffset, byte[] src, int srcOffset, int len) {
        for (int i = 0; i < len; ++i) {
            dst[i + dstOffset] = src[i + srcOffset];
        }
    }

    /**
     * Pairs bytes into chars, low byte first; for example 0x41 then 0x00 gives 'A'. Negative byte
     * values are lifted by 256, so 0xFF counts as 255 and not -1.
     */
    public static void bytesToChars(char[] dst, byte[] src, int srcOffset, int len) {
        for (int i = 0; i < len; ++i) {
            int b2 = src[(i << 1) + 1];
            if (b2 < 0) {
                b2 += 256;
            }
            int b1 = src[i << 1];
            if (b1 < 0) {
                b1 += 256;
            }
            dst[i] = (char)(b2 << 8 | b1);
        }
    }

    /**
     * Splits each char into a low byte then a high byte, so 'A' (0x0041) becomes 0x41, 0x00. A
     * too-short target stops the copy quietly and leaves it partly written.
     */
    public static void charsToBytes(byte[] dst, int dstOffset, char[] src, int srcOffset, int len) {
        try {
            int i = 0;
            while (i < len) {
                char v = src[i];
                dst[i * 2] = (byte)(v & 255);
                dst[i * 2 + 1] = (byte)(v >> 8 & 255);
                ++i;
            }
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Blocks locally first, then sends the server an entry built with the flag true.
     */
    public final void blockContact(int id) {
        Contact c = this.contactList.findById(id);
        this.contactList.blockContact(c);
        if (this.network != null) {
            Contact copy = new Contact(c.uin, null, true);
            this.network.sendContactAdd(copy);
        }
        this.notifyUi(25, null);
    }

    /**
     * Removes the entry built with true and adds a plain one built with false, so the server ends
     * with a plain entry and not a blocked one.
     */
    public final void unblockContact(int id) {
        Contact c = this.contactList.findById(id);
        this.contactList.unblockContact(c);
        if (this.network != null) {
            Contact copy = new Contact(c.uin, null, true);
            this.network.sendContactRemove(copy);
            copy = new Contact(c.uin, null, false);
            this.network.sendContactAdd(copy);
        }
        this.notifyUi(25, null);
    }

    /**
     * Turns a result code into a UI message. -1 also closes the session, and 200 shows nothing.
     * 401 and 402 open a dialog (35), and every other code shows a plain message (33). An unknown
     * code is appended to the generic text, so 503 shows that text followed by "503".
     */
    public final void handleErrorCode(int errorCode) {
        String msg = null;
        boolean dialogs = false;
        switch (errorCode) {
            case -1: {
                msg = StartupThread.connectionError;
                this.disconnect();
                this.notifyUi(28, null);
                break;
            }
            case 200: {
                return;
            }
            case 400: {
                msg = StartupThread.httpError400;
                break;
            }
            case 409: {
                msg = StartupThread.httpError409;
                break;
            }
            case 404: {
                msg = StartupThread.httpError404;
                break;
            }
            case 401: 
            case 402: {
                msg = StartupThread.paymentLabel;
                dialogs = true;
                break;
            }
            case 406: {
                msg = StartupThread.httpError406;
                break;
            }
            default: {
                msg = new StringBuffer().append(StartupThread.httpErrorOther).append(errorCode).toString();
            }
        }
        if (!dialogs) {
            this.notifyUi(33, msg);
        } else {
            this.notifyUi(35, msg);
        }
    }

    /**
     * Does nothing before connect sets the callback. Exceptions thrown by the UI are swallowed, so
     * network and worker callers keep running.
     */
    public final void notifyUi(int type, Object payload) {
        try {
            if (this.uiCallback == null) {
                return;
            }
            this.uiCallback.handleCommand(type, payload);
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    public final void showMessage(String msg) {
        this.notifyUi(33, msg);
    }

    /**
     * Sends "!stop;<game>;;;;;" to 777 only while a game is active; the page state is reset in
     * either case.
     */
    public final void stopPlaying() {
        if (PageManager.getActiveGame() != null) {
            String msg2send = "!stop";
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(PageManager.getActiveGame()).toString();
            msg2send = new StringBuffer().append(msg2send).append(";;;;;").toString();
            this.network.sendChatMessage(777, msg2send.toCharArray());
            PageManager.endGame();
        }
        PageManager.reset();
    }

    /**
     * Sends "!start;<game>;<opponent>;;;;" to 777, for example "!start;G;12345;;;;", and begins
     * waiting for players. With no name and continueMode it reuses the remembered game; an unknown
     * name sends nothing. Number 777 or -1 plays against "bot" and forces continue mode, so no
     * running game is stopped. Nothing is sent unless logged in.
     */
    public final void sendInvitation(int id, String name, boolean continueMode) {
        String serverName;
        String serverId;
        if (name == null && continueMode) {
            serverId = this.playingName;
        } else if ((serverId = PageManager.getGameId(name)) == null) {
            return;
        }
        String msg2send = "!start";
        if (this.state == 2) {
            if (id == 777 || id == -1) {
                serverName = "bot";
                continueMode = true;
            } else {
                serverName = String.valueOf(id);
            }
            if (!continueMode) {
                this.stopPlaying();
            }
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(serverId).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").append(serverName).append(";").append(";").append(";").append(";").toString();
            this.network.sendChatMessage(777, msg2send.toCharArray());
            PageManager.startGame(serverId, id);
            PageManager.showText(new StringBuffer().append(StartupThread.waitingFor).append(" ").append(StartupThread.players).toString());
        }
    }

    /**
     * Invites the last opponent to the last game again; it returns false when either is missing.
     */
    public final boolean playNext() {
        int id = PageManager.getOpponent();
        String page = PageManager.getLastGame();
        if (id > 0 && page != null) {
            String name = PageManager.getGameNameById(page);
            this.sendInvitation(id, name, true);
            return true;
        }
        return false;
    }

    /**
     * Sends "!move;<game>;<x>;<z>;<sz>;;" to 777, only while logged in with an active game.
     */
    public final void sendMove(String x, int z, int sz) {
        String page = PageManager.getActiveGame();
        if (this.state == 2 && PageManager.getActiveGame() != null) {
            String msg2send = "!move";
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(page).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(x).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(z).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(sz).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            this.network.sendChatMessage(777, msg2send.toCharArray());
        }
    }

    /**
     * Sends "!message;;;;;<text>;" to 777 and shows the text locally with a ">" prefix.
     */
    public final void sendMessageTo(Message message) {
        if (this.state == 2 && PageManager.getActiveGame() != null) {
            String msg2send = "!message";
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            msg2send = new StringBuffer().append(msg2send).append(message.text).toString();
            msg2send = new StringBuffer().append(msg2send).append(";").toString();
            this.network.sendChatMessage(777, msg2send.toCharArray());
            PageManager.showText(new StringBuffer().append(">").append(message.text).toString());
        }
    }

    public final void setPlaying(int uid, String name) {
        this.playingId = uid;
        this.playingName = name;
    }

    /**
     * Needs a remembered game and player, a login and no active game. It then shows the waiting
     * notice, sends "!playing;;;;;;" and starts the page for the remembered game.
     */
    public final void resumePlaying() {
        if (this.playingName == null || this.playingId == -1) {
            return;
        }
        if (this.state != 2) {
            return;
        }
        if (PageManager.getActiveGame() != null) {
            return;
        }
        String msg2send = "!playing";
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        this.notifyUi(7, StartupThread.gameWaiting);
        this.network.sendChatMessage(777, msg2send.toCharArray());
        PageManager.startGame(this.playingName, this.playingId);
    }

    /**
     * Forgets the remembered game even when offline; "!noplaying;;;;;;" is sent only when logged
     * in and no game is active.
     */
    public final void sendNoPlaying() {
        this.playingId = -1;
        this.playingName = null;
        if (this.state != 2) {
            return;
        }
        if (PageManager.getActiveGame() != null) {
            return;
        }
        String msg2send = "!noplaying";
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        msg2send = new StringBuffer().append(msg2send).append(";").toString();
        this.network.sendChatMessage(777, msg2send.toCharArray());
    }

    public static boolean validateRegistration(String password, String email) {
        if (password == null) {
            return false;
        }
        if (password.length() < 6) {
            return false;
        }
        if (email == null) {
            return false;
        }
        if (email.length() < 5) {
            return false;
        }
        if (email.indexOf("@") < 2) {
            return false;
        }
        if (email.indexOf(".") == -1) {
            return false;
        }
        return true;
    }

    /**
     * Refuses while another worker is running; otherwise it starts a registration worker (type 3)
     * and returns true.
     */
    public final boolean register(String password, String email, String token) {
        if (this.worker != null && NetworkThread.running) {
            return false;
        }
        this.worker = new NetworkThread(this, (byte)3);
        this.worker.setRegistration(password, email, token);
        this.worker.start();
        return true;
    }

    /**
     * -1 marks a failed registration: the UI shows the failure and a new token is requested. On
     * success the old session is closed, and a new profile with the number and password is saved
     * and made active. The UI shows the number and password, and a login starts with the import
     * prompt suppressed.
     */
    public final int finishRegistration(String password, int uin) {
        this.notifyUi(38, null);
        if (uin == -1) {
            String str = StartupThread.registrationFailed;
            this.notifyUi(33, str);
            this.requestToken();
            statusText = "";
            return uin;
        }
        this.disconnect();
        this.suppressNotice = true;
        Entry acc = new Entry(ContactList.listProfiles());
        acc.id = uin;
        acc.privateStatus = false;
        acc.archiveEnabled = false;
        acc.status = 2;
        acc.setPassword(password);
        ContactList.saveProfile(acc);
        this.switchAccount(acc);
        String reportText = new StringBuffer().append(StartupThread.registrated).append(" ").append(StartupThread.ggNumber).append(": ").append(uin).append(" ").append(StartupThread.password).append(": ").append(password).toString();
        this.notifyUi(33, reportText);
        this.notifyUi(37, null);
        this.retryLogin();
        return uin;
    }

    /**
     * Starts a token worker (type 4) unless another worker is running.
     */
    public final void requestToken() {
        if (this.worker != null && NetworkThread.running) {
            return;
        }
        this.worker = new NetworkThread(this, (byte)4);
        this.worker.start();
    }

    public final Image getImage(String url) {
        return this.network.loadImage(url);
    }

    /**
     * Keeps the first five characters of the formatted local time.
     */
    public static String formatTimeShort() {
        long date = new Date().getTime();
        String str = TextUtil.formatTime(date + timeZoneOffset);
        return str.substring(0, 5);
    }

    public static String formatTime() {
        long date = new Date().getTime();
        return TextUtil.formatDate(date + timeZoneOffset);
    }
}
