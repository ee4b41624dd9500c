/*
 * Runs application startup on its own thread. It reads cached skin, localisation and emoticon text
 * from record stores, then asks the server for account and platform settings. It downloads
 * whatever changed and turns the results into fonts, skin images, icons and many static label
 * strings that other classes read directly. run calls loadResources, which calls loadServerConfig
 * before building any skin, localisation or emoticon URL, because those requests use the ids,
 * hostPrefix and device flags that loadServerConfig sets. Each fresh download is written back to a
 * named record so a later start can reuse it while the server reports the same id. All state is
 * static, and a false result from loadResources ends startup through notifyDestroyed.
 */
package renralia;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Display;
import unnamed.Client;
import unnamed.RmsStore;
import unnamed.Settings;
import unnamed.TextUtil;
import unnamed.UiItem;

/**
 * Thread that performs the startup sequence once for a MainMidlet; its static fields double as the
 * global configuration and text table filled during that run.
 */
public final class StartupThread extends Thread {
    /**
     * Socket address that loadServerConfig may replace with one of the rows of operators; its
     * starting value is also the URL of row 0 of that table.
     */
    public static String serverUrl = "socket://mobileproxy.messenger.example:1080";
    /**
     * Put before Client.bytesToKeyString() to form the host of every HTTP request built in this
     * class; some build descriptions change it in loadServerConfig before their request is sent.
     */
    public static String hostPrefix = "mobile.";
    /**
     * Each row holds a display name, a socket URL and a kind tag; row 0 is kind "a" and is the row
     * tried first, and rows 1 to 4 are kind "c". Those rows are offered only when the JAR carries
     * the RSA-SHA1 attribute, because an unsigned build searches for kind "nc", which no row has.
     */
    private static String[][] operators = {new String[]{"Internet", serverUrl, "a"}, new String[]{"WAP Plus", "socket://203.0.113.16:8080", "c"}, new String[]{"WAP Era", "socket://203.0.113.229:8080", "c"}, new String[]{"WAP Orange", "socket://192.168.006.102:8080", "c"}, new String[]{"WAP Play", "socket://10.10.25.5:8080", "c"}};
    /**
     * Index into operators; it is stored only after a request through that row returned 200 and is
     * reset to 0 when every attempt failed. It is read as the first row to try, and a value above
     * 0 turns customProxy on.
     */
    public static int selectedOperator = 0;
    /**
     * True whenever serverUrl comes from a row other than 0, or from a build description that
     * always uses its own row.
     */
    public static boolean customProxy = false;
    /**
     * Set for dev builds or the "k1" platform; it withholds gamesEnabled, clears fullGraphics and
     * makes skin requests ask for a 128-pixel width.
     */
    private static boolean lowEndDevice = false;
    private static boolean legacyMode = false;
    public static boolean altProxy = false;
    public static boolean unusedFlagF = false;
    public static boolean unusedFlagG = false;
    /**
     * Switched on by each known build description unless lowEndDevice is set; copied into
     * extrasEnabled at the end of a successful loadServerConfig.
     */
    public static boolean gamesEnabled = false;
    public static boolean archiveSupported = false;
    public static boolean extrasEnabled = false;
    /**
     * Owner whose session, display and contactsScreen run reads and fills.
     */
    private MainMidlet mainMidlet;
    /**
     * Position of the startup progress bar out of 25, shared by both loading methods;
     * loadResources resets and advances it, while loadServerConfig draws at progressStep - 1 so
     * its operator messages replace the current step instead of moving the bar.
     */
    private static int progressStep = 0;
    /**
     * When false, no list background image is built and listBackground is set to null.
     */
    private static boolean fullGraphics = true;
    /**
     * Text of the ERROR application property, shown when the settings, skin or localisation
     * request fails; loadResources fills it before the first network call.
     */
    private static String errorText = "";

    static {
        Display.getMidlet().getAppProperty("MIDlet-Name");
    }

    /**
     * Sent as the type parameter and compared with known values in loadServerConfig to choose
     * proxy row, host prefix and feature flags.
     */
    public static final String appDescription = Display.getMidlet().getAppProperty("MIDlet-Description");
    public static final String appVersion = Display.getVersion(false);
    public static final String infoUrl = Display.getMidlet().getAppProperty("MIDlet-Info-URL");
    public static final String vendorName = Display.getMidlet().getAppProperty("MIDlet-Vendor");
    /**
     * Compared with the session's saved version; any difference makes loadResources ignore the
     * cached skin, localisation, font, skin image and menu icon records.
     */
    public static final String midletVersion = Display.getMidlet().getAppProperty("MIDlet-Version");
    public static String paymentUrl = null;
    public static String embeddedUrl = null;
    /**
     * Taken from the User-Agent application property, with null replaced by an empty string in
     * loadServerConfig.
     */
    public static String userAgent = null;
    /**
     * This label and the string fields after it are assigned in loadResources from the downloaded
     * or cached localisation text, mostly under a key close to the field name; until then they are
     * null.
     */
    static String chatLabel;
    static String dialLabel;
    static String addLabel;
    static String removeLabel;
    static String banOnLabel;
    static String banOffLabel;
    static String userInfoLabel;
    static String editContactLabel;
    static String importExportLabel;
    static String archiveLabel;
    static String infoLabel;
    static String configLabel;
    static String helpLabel;
    static String findLabel;
    static String closeLabel;
    static String extrasLabel;
    public static String blipLabel;
    static String gamesLabel;
    static String playLabel;
    static String optionUnavailable;
    static String deleteConfirm;
    static String deleteArchive;
    static String blockConfirm;
    static String operatorName;
    static String memoryLabel;
    static String reloginLabel;
    static String withLabel;
    public static String deleteAll;
    static String importNotification;
    static String exportPrompt;
    static String exportStatusText;
    static String exportToServerLabel;
    static String archiveEnablePrompt;
    static String versionLabel;
    static String autoConnectLabel;
    static String birthYearLabel;
    static String statsLabel;
    static String contactsSavedToFile;
    static String gameDoYouWantPlayAgain;
    static String gameKeep;
    static String modelLabel;
    static String mgLabel;
    static String blockLabel;
    public static String countryCode;
    public static String activeProfile;
    public static String newProfile;
    public static String selectProfile;
    public static String editProfile;
    public static String defaultName;
    public static String timeZone;
    public static String refresh;
    public static String phoneGroup;
    public static String groups;
    public static String yes;
    public static String no;
    public static String ggGameParse;
    public static String connecting;
    public static String connectionFailed;
    public static String checkingConnection;
    public static String searchingServer;
    public static String serverFound;
    public static String checking;
    public static String importOnGoing;
    public static String importEnd;
    public static String saveContacts;
    public static String connected;
    public static String awaitingServer;
    public static String wrongPassword;
    public static String passwordPrompt;
    public static String wrongBlipPassword;
    public static String gettingBlipContacts;
    public static String gettingContacts;
    public static String analyzing;
    public static String authorizing;
    public static String defaultDescription;
    public static String menuBack;
    public static String menuBlip;
    public static String menuMain;
    public static String minMenu;
    public static String userName;
    public static String number;
    public static String profileExists;
    public static String removeProfile;
    public static String removeProfileQuestion;
    public static String menuClose;
    public static String menuWrite;
    public static String menuSend;
    public static String menuOk;
    public static String menuOptions;
    public static String menuEdit;
    public static String menuRemove;
    public static String menuRemoveAllArch;
    public static String menuSelect;
    public static String menuCancel;
    public static String menuAdvertisement;
    public static String menuStatus;
    public static String menuDescription;
    public static String menuServerImport;
    public static String menuFileImport;
    public static String menuFileExport;
    public static String menuDeleteList;
    public static String menuList;
    public static String menuAvailable;
    public static String menuBusy;
    public static String menuInvisible;
    public static String menuNotAvailable;
    public static String menuSave;
    public static String menuMoreResults;
    public static String savePassword;
    public static String archiveFull1;
    public static String archiveFull2;
    public static String archiveEmpty;
    public static String message;
    public static String httpError400;
    public static String paymentLabel;
    public static String httpError404;
    public static String httpError406;
    public static String httpError409;
    public static String httpErrorOther;
    public static String connectionError;
    public static String smsError;
    public static String smsError2;
    public static String blocked;
    public static String allGroup;
    public static String copyrights;
    public static String dataAmount;
    public static String kiloBytes;
    public static String sent;
    public static String received;
    public static String approximatedData;
    public static String importContacts;
    public static String contactExists;
    public static String firstname;
    public static String surname;
    public static String nick;
    public static String sexMale;
    public static String sexFemale;
    public static String ageFrom;
    public static String to;
    public static String city;
    public static String ggNumber;
    public static String unblock;
    public static String exitRequest;
    public static String availableOnly;
    public static String badImage;
    public static String lastDesc;
    public static String gameInvitation;
    public static String gameInvitesYou;
    public static String gameDoYouWantPlay;
    public static String gameLoading;
    public static String downloading;
    public static String gameWaiting;
    public static String waitingFor;
    public static String players;
    public static String gameRefused;
    public static String newUserQuestion2;
    public static String registerOnGoing;
    public static String registrationFailed;
    public static String wrongRegistrationData;
    public static String registrated;
    public static String password;
    public static String keepUnknown;
    public static String showUnknown;
    public static String autolock;
    public static String locktime;
    public static String voiceGateway;
    public static String email;
    public static String tokenFromPicture;
    public static String loadingToken;
    public static String friendsOnly;
    public static String sounds;
    public static String vibrate;
    public static String captions;
    public static String archives;
    public static String onMsg;
    public static String blipName;
    public static String blipDefaultAvatarUrl;
    public static String blipConfig;
    public static String tokenUrl;
    public static String registerUrl;
    public static String helpWindow;
    public static String loadingConfig;
    public static String sameDescription;
    public static String blipHelp;
    public static String getAvatars;
    public static String blipUrl;
    public static String blipUsersUrl;
    public static String blipGetUserUrl1;
    public static String blipGetUserUrl2;
    public static String outOfMemory;
    public static String gameError;
    public static String noResults;
    public static String cannotCall;
    public static String noCalls;
    public static String saveOk;
    public static String clean;
    public static String mvnoUser;
    public static String cantMin;
    public static String onlineOnly;
    public static String noGender;
    public static String noData;
    public static String publicCat;
    public static String publicCatComp;
    /**
     * Size of menuIcons; it must match the 22 fixed slots filled at the end of loadResources.
     */
    private static int menuIconCount = 22;
    /**
     * serverIp and the four fields after it come from the userinfo block of the server reply, each
     * unescaped; they stay empty until a successful loadServerConfig.
     */
    public static String serverIp = "";
    public static String serverPort = "";
    public static String phoneNumber = "";
    public static String operatorInfo = "";
    /**
     * Lower-cased device name derived in loadServerConfig; it is sent as the vendor parameter and
     * tested for model substrings that adjust rendering.
     */
    public static String platformName = "";
    public static String loadBalancerUrl = "";
    static Image[] menuIcons;
    /**
     * Starts with three link-prefix labels, followed by one image item per parsed emoticon tag;
     * stays null when no emoticon text is available.
     */
    static Vector emoticons;
    /**
     * Ad bar background; it is built only while advEnabled, and its height is then subtracted from
     * the list area.
     */
    static Image advBackground = null;
    static Image topMenuImage;
    static Image listBackground = null;
    static Image portraitListBackground;
    static Image landscapeListBackground;
    public static String advUrl = null;
    public static String bannerUrl = null;
    /**
     * Turned off by an "adv" value of 0 or a non-numeric one in userinfo; while on, the ad bar is
     * cut from the skin and shrinks the list background.
     */
    public static boolean advEnabled = true;
    /**
     * When true, skin, localisation and emoticon text are downloaded even if the server ids match
     * the cached ones.
     */
    private static boolean forceReload = false;
    /**
     * These three ids arrive in userinfo; -2 marks a missing or unparsable value and differs from
     * the -1 used when nothing is cached, so a failed parse leads loadResources to download.
     */
    private static int serverSkinId = -2;
    private static int serverLocalId = -2;
    private static int serverEmotsId = -2;
    /**
     * Thirteen status and action icons cut from the skin image; getStatusIcon reads slots 0 to 7.
     */
    public static Image[] iconImages;
    public static Image semiTransparentImage = null;
    static int lineHeight = 0;
    /**
     * Set for certain model substrings; it routes every crop through the RGB path of cropImage.
     */
    private static boolean useRgbCrop = false;
    /**
     * 64-entry output table for encodeCredentials, indexed by one 6-bit group of the input.
     */
    private static byte[] base64Chars = new byte[]{(byte) 65, (byte) 66, (byte) 67, (byte) 68, (byte) 69, (byte) 70, (byte) 71, (byte) 72, (byte) 73, (byte) 74, (byte) 75, (byte) 76, (byte) 77, (byte) 78, (byte) 79, (byte) 80, (byte) 81, (byte) 82, (byte) 83, (byte) 84, (byte) 85, (byte) 86, (byte) 87, (byte) 88, (byte) 89, (byte) 90, (byte) 97, (byte) 98, (byte) 99, (byte) 100, (byte) 101, (byte) 102, (byte) 103, (byte) 104, (byte) 105, (byte) 106, (byte) 107, (byte) 108, (byte) 109, (byte) 110, (byte) 111, (byte) 112, (byte) 113, (byte) 114, (byte) 115, (byte) 116, (byte) 117, (byte) 118, (byte) 119, (byte) 120, (byte) 121, (byte) 122, (byte) 48, (byte) 49, (byte) 50, (byte) 51, (byte) 52, (byte) 53, (byte) 54, (byte) 55, (byte) 56, (byte) 57, (byte) 43, (byte) 47};
    /**
     * Scratch pixels for cropImage, grown on demand and dropped at the end of a successful
     * loadResources.
     */
    private static int[] pixelBuffer;

    public StartupThread(MainMidlet mainMidlet) {
        this.mainMidlet = mainMidlet;
    }

    /**
     * Runs once on this thread; either the main screen is shown and the session connects, or the
     * MIDlet is destroyed.
     */
    public final void run() {
        // loadResources returns true only when fonts, skin images and menu icons are in place;
        // every other outcome falls through to notifyDestroyed below.
        if (loadResources(this.mainMidlet.session)) {
            // Display.init runs only after loadResources has registered fonts and skin images; the
            // contacts screen becomes both the main and the shown screen before the loading
            // display is finished.
            Display.init();
            this.mainMidlet.contactsScreen = new ContactsScreen();
            Display.setMainScreen(this.mainMidlet.contactsScreen);
            Display.show(this.mainMidlet.contactsScreen);
            this.mainMidlet.display.finishLoading();
            // Half-second pause between finishing the loading screen and connecting; an interrupt
            // only cuts it short, since the exception is swallowed.
            try {
                Thread.sleep(500);
            } catch (Exception exception) {
            }
            // The session connects with the contacts screen as its target; returning here skips
            // notifyDestroyed.
            this.mainMidlet.session.connect(this.mainMidlet.contactsScreen);
            return;
        }
        this.mainMidlet.notifyDestroyed();
    }

    // Base64 of "user:password"
    public static String encodeCredentials(String user, String secret) {
        // String.valueOf and append turn a null user or secret into the text "null", and getBytes
        // uses the platform default encoding.
        byte[] bytes = new StringBuffer(String.valueOf(user)).append(":").append(secret).toString().getBytes();
        // Sized (length / 3 + 1) * 4 because + binds tighter than <<; for "ab:cd" (5 bytes) that
        // is 8, exactly the two groups written, while 6 bytes give 12 of which only 8 are used,
        // and outPos trims the rest.
        byte[] out = new byte[bytes.length / 3 + 1 << 2];
        int outPos = 0;
        int pos = 0;
        // Each pass takes up to three input bytes and writes four output bytes, including the
        // final short group.
        while (pos < bytes.length) {
            int remaining;
            if ((remaining = bytes.length - pos) > 2) {
                // Packs three bytes into 24 bits; & 0xff stops a negative byte from sign-extending
                // into the higher bits.
                int chunk = ((bytes[pos] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8) | (bytes[pos + 2] & 0xff);
                // The masks 0xFC0000, 0x3F000, 0xFC0 and 0x3F pick bits 23-18, 17-12, 11-6 and
                // 5-0, each shifted down into an index from 0 to 63.
                out[outPos++] = base64Chars[(16515072 & chunk) >> 18];
                out[outPos++] = base64Chars[(258048 & chunk) >> 12];
                out[outPos++] = base64Chars[(chunk & 4032) >> 6];
                out[outPos++] = base64Chars[chunk & 63];
            } else if (remaining == 2) {
                // With two bytes left, 16 bits fill three indexes, the third getting two zero low
                // bits, and byte 61 takes the fourth position.
                int chunk = ((bytes[pos] & 0xff) << 16) | ((bytes[pos + 1] & 0xff) << 8);
                out[outPos++] = base64Chars[(16515072 & chunk) >> 18];
                out[outPos++] = base64Chars[(258048 & chunk) >> 12];
                out[outPos++] = base64Chars[(chunk & 4032) >> 6];
                out[outPos++] = 61;
            } else {
                // With one byte left, its 8 bits give two indexes and byte 61 fills both remaining
                // positions.
                int chunk = (bytes[pos] & 0xff) << 16;
                out[outPos++] = base64Chars[(16515072 & chunk) >> 18];
                out[outPos++] = base64Chars[(chunk & 258048) >> 12];
                out[outPos++] = 61;
                out[outPos++] = 61;
            }
            pos += 3;
        }
        // Only the first outPos bytes hold output; the rest of the buffer is ignored.
        return new String(out, 0, outPos);
    }

    /**
     * Maps a status code to an icon from iconImages, which loadResources must have filled first: 2
     * gives "avail", 3 "busy", 4 "avail_info", 5 "busy_info", 20 "invis", 21 the slot cut as
     * "notavail_info", 22 "invis_info", and any other code "notavail".
     */
    public static final Image getStatusIcon(int status) {
        Image image;
        switch (status) {
            case 2:
                image = iconImages[0];
                break;
            case 3:
                image = iconImages[2];
                break;
            case 4:
                image = iconImages[1];
                break;
            case 5:
                image = iconImages[3];
                break;
            case 20:
                image = iconImages[4];
                break;
            case 21:
                image = iconImages[7];
                break;
            case 22:
                image = iconImages[5];
                break;
            default:
                image = iconImages[6];
                break;
        }
        return image;
    }

    /**
     * Returns record 1 of the named store, or null when open reports non-zero or anything throws,
     * so callers treat a missing cache and an unreadable one alike.
     */
    private static byte[] readRecord(String name) {
        try {
            RmsStore rmsStore;
            if ((rmsStore = new RmsStore(name)).open(4, false) != 0) {
                return null;
            }
            byte[] data = rmsStore.readBytes(1);
            rmsStore.close();
            return data;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Writes data to the named store opened with mode 5 and reports success; null data is refused
     * before any store is opened.
     */
    private static boolean writeRecord(String name, byte[] data) {
        if (data == null) {
            return false;
        }
        try {
            RmsStore rmsStore;
            if ((rmsStore = new RmsStore(name)).open(5, false) != 0) {
                return false;
            }
            rmsStore.writeBytes(data);
            rmsStore.close();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    // On some devices the region is copied through an RGB buffer, dropping semi-transparent pixels
    private static Image cropImage(Image image, int x, int y, int width, int height) {
        Image cropped;
        // Display.forceRgbCrop can ask for the RGB path on devices that loadServerConfig did not
        // flag.
        if (useRgbCrop || Display.forceRgbCrop) {
            int size = width * height;
            // One buffer serves every crop and is replaced only when too small, so cropping many
            // emoticon frames and skin parts does not allocate each time; each getRGB overwrites
            // what the previous crop left.
            if (pixelBuffer == null || pixelBuffer.length <= size) {
                pixelBuffer = new int[size];
            }
            // Scan length equals width, so the region lands packed from index 0 with no gaps
            // between rows.
            image.getRGB(pixelBuffer, 0, width, x, y, width, height);
            int index = 0;
            while (index < size) {
                // Shifting ARGB right by 24 keeps the sign, so an opaque pixel gives -1 and a
                // fully transparent one 0; any other alpha, for example 0x80 giving -128, turns
                // the pixel into 0.
                if ((pixelBuffer[index] >> 24) != -1 && (pixelBuffer[index] >> 24) != 0) {
                    pixelBuffer[index] = 0;
                }
                index++;
            }
            // processAlpha is true so the zeroed pixels come out transparent.
            cropped = Image.createRGBImage(pixelBuffer, width, height, true);
        } else {
            // Other devices take the region directly with no transform, keeping partial alpha
            // unchanged.
            cropped = Image.createImage(image, x, y, width, height, 0);
        }
        return cropped;
    }

    /**
     * Looks up name inside the section text, parses its value with Display.parseIntArray and crops
     * the rectangle given by elements 0 to 3 as x, y, width and height; a missing field returns
     * null, and any exception on the way also becomes null.
     */
    private static Image getSkinPart(Image image, String section, String name) {
        try {
            if ((section = Display.getField(section, name)) == null) {
                return null;
            }
            int[] rect = Display.parseIntArray(section);
            if (rect == null) {
                new Exception(new StringBuffer("błąd przy pobieraniu elementu ").append(name).toString());
            }
            return cropImage(image, rect[0], rect[1], rect[2], rect[3]);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Detects the device, picks a proxy for the build type, requests the info page and copies its
     * fields into static state. It returns false after a failed request, a closed operator menu or
     * an accepted update offer, and true otherwise. The cached ids go into the query, and the ids
     * read back from userinfo are what loadResources compares against them.
     */
    private static final boolean loadServerConfig(Client gaduSession, int accountId, int cachedSkinId, int cachedLocalId, int cachedEmotsId) {
        MIDlet midlet = Display.getMidlet();
        userAgent = Display.getMidlet().getAppProperty("User-Agent");
        if (userAgent == null) {
            userAgent = "";
        }
        // The platform property is lower-cased and cut at the first "/" or, if there is none, the
        // first space; "ab123/2.0 x" and "ab123 rev" both give "ab123", and a value with neither
        // is kept whole.
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platformName = "";
        } else {
            platform = platform.toLowerCase();
            int indexOf;
            indexOf = platform.indexOf("/");
            if (indexOf == -1) {
                indexOf = platform.indexOf(" ");
            }
            if (indexOf != -1) {
                platformName = platform.substring(0, indexOf);
            } else {
                platformName = platform;
            }
        }
        String model = System.getProperty("device.model");
        // A generic "j2me" platform value is replaced by the device.model property when one
        // exists.
        if (platformName.equals("j2me") && model != null) {
            platformName = model.toLowerCase();
        }
        // Model substring checks tune rendering: this set turns off fullGraphics, and the next set
        // switches cropping to the RGB path.
        if (platformName.indexOf("6670") != -1 || platformName.indexOf("6680") != -1 || platformName.indexOf("7610") != -1) {
            fullGraphics = false;
        }
        if (platformName.indexOf("nokia 73") != -1 || platformName.equals("nokia6230i") || platformName.indexOf("okiae") != -1 || platformName.indexOf("okian") != -1 || platformName.indexOf("e60") != -1 || platformName.indexOf("sgh-u900") != -1 || platformName.indexOf("okia6220c") != -1) {
            useRgbCrop = true;
        }
        // Dev builds and the "k1" platform enter low-end mode, except for one model that the check
        // above also put on the RGB crop list.
        if ((Client.isDevBuild() || platformName.equals("k1")) && platformName.indexOf("okia6220c") == -1) {
            lowEndDevice = true;
            fullGraphics = false;
        }
        // cert is 1 when the JAR declares the RSA-SHA1 attribute; it is sent to the server and
        // decides which operator rows may be offered.
        int cert = 0;
        if (midlet.getAppProperty("MIDlet-Jar-RSA-SHA1") != null) {
            cert = 1;
        }
        // Built with the hostPrefix current at this point; only the operator-selection branch
        // sends it.
        String requestUrl = new StringBuffer("http://").append(hostPrefix).append(Client.bytesToKeyString()).append("/web/getinfo.php?ggid=").append(accountId).append("&skinid=").append(cachedSkinId).append("&localid=").append(cachedLocalId).append("&emotsid=").append(cachedEmotsId).append("&type=").append(appDescription).append("&vendor=").append(platformName).append("&platform=").append(Display.getPlatform()).append("&ver=").append(appVersion).append("&cert=").append(cert).append("&sizex=").append(Display.getScreenWidth()).append("&sizey=").append(Display.getScreenHeight()).toString();
        String connectText = midlet.getAppProperty("CONNECT");
        Settings settings;
        // Three outcomes: "mgg" and "mggGG" go to the operator-selection branch, each other known
        // description fixes its own proxy row and host prefix, and an unknown description keeps
        // the defaults and sends one request.
        if (!appDescription.equals("mgg") && !appDescription.equals("mggGG")) {
            if (!appDescription.equals("mggPlus") && !appDescription.equals("mggTrzy")) {
                if (appDescription.equals("mggPlay")) {
                    customProxy = true;
                    serverUrl = operators[4][1];
                    hostPrefix = "playgg.";
                    archiveSupported = true;
                    if (!lowEndDevice) {
                        gamesEnabled = true;
                    }
                } else if (appDescription.equals("mggOrange")) {
                    customProxy = true;
                    hostPrefix = "orangegg.";
                    serverUrl = operators[0][1];
                    altProxy = true;
                    if (!lowEndDevice) {
                        gamesEnabled = true;
                    }
                } else if (appDescription.equals("mggEra")) {
                    serverUrl = operators[2][1];
                    hostPrefix = "eragg.";
                    archiveSupported = true;
                    if (!lowEndDevice) {
                        gamesEnabled = true;
                    }
                }
            } else {
                customProxy = true;
                serverUrl = operators[1][1];
                hostPrefix = "plkgg.";
                altProxy = true;
                if (!lowEndDevice) {
                    gamesEnabled = true;
                }
            }
            // The URL is rebuilt rather than reusing requestUrl because hostPrefix may have just
            // changed; the final argument is 3 here, against 4 for the first operator attempt and
            // 1 for each automatic retry.
            settings = gaduSession.network.requestWithRetry(new StringBuffer("http://").append(hostPrefix).append(Client.bytesToKeyString()).append("/web/getinfo.php?ggid=").append(accountId).append("&skinid=").append(cachedSkinId).append("&localid=").append(cachedLocalId).append("&emotsid=").append(cachedEmotsId).append("&type=").append(appDescription).append("&vendor=").append(platformName).append("&platform=").append(Display.getPlatform()).append("&ver=").append(appVersion).append("&cert=").append(cert).append("&sizex=").append(Display.getScreenWidth()).append("&sizey=").append(Display.getScreenHeight()).toString(), null, "1.1", 3);
        } else {
            // Tracks the row last tried, so it can be stored as selectedOperator when that attempt
            // succeeds.
            int chosen = 0;
            if (!lowEndDevice) {
                gamesEnabled = true;
            }
            archiveSupported = true;
            altProxy = true;
            // The stored selectedOperator is tried first, so a row that worked earlier is used
            // without showing the menu.
            serverUrl = operators[selectedOperator][1];
            if (selectedOperator > 0) {
                customProxy = true;
            }
            // progressStep - 1 redraws the current step with the connect text and the operator
            // name instead of advancing the bar.
            Display.showProgress(progressStep - 1, 25, connectText, operators[selectedOperator][0], null);
            // A null reply or any status other than 200 leads to the operator menu, built only
            // from rows whose kind matches the signature state.
            if ((settings = gaduSession.network.requestWithRetry(requestUrl, null, "1.1", 4)) == null || settings.status != 200) {
                String kind = "nc";
                if (cert == 1) {
                    kind = "c";
                }
                int count = 0;
                // Row 0 is left out of the count because the AUTO entry takes its place at the
                // head of the menu.
                for (int op = 1; op < operators.length; op++) {
                    if (operators[op][2].equals(kind)) {
                        count++;
                    }
                }
                // With no matching rows the menu is skipped and settings stays failed, so the
                // check after this branch shows the error.
                if (count != 0) {
                    String[] strArr = new String[count + 1];
                    strArr[0] = midlet.getAppProperty("AUTO");
                    int slot = 1;
                    for (int op = 1; op < operators.length; op++) {
                        if (operators[op][2].equals(kind)) {
                            strArr[slot++] = operators[op][0];
                        }
                    }
                    String choice;
                    // A null choice means the menu was closed; startup stops without the error
                    // dialog.
                    if ((choice = Display.showChoice(midlet.getAppProperty("SELECT_OPERATOR"), midlet.getAppProperty("CLOSE"), strArr)) == null) {
                        return false;
                    }
                    // AUTO tries row 0 again and then each matching row in order, one attempt
                    // each, stopping at the first 200; with a signed JAR and every request
                    // failing, rows 0 to 4 are tried and chosen ends at 4, but nothing is stored.
                    if (choice == midlet.getAppProperty("AUTO")) {
                        Display.showDialog(null, midlet.getAppProperty("WAIT_MSG"), midlet.getAppProperty("YES"), null);
                        int op = 0;
                        // customProxy is cleared first because row 0 is attempted before any other
                        // row.
                        customProxy = false;
                        for (; (settings == null || settings.status != 200) && op < operators.length; op++) {
                            if (operators[op][2].equals(kind) || op == 0) {
                                chosen = op;
                                if (op > 0) {
                                    customProxy = true;
                                }
                                serverUrl = operators[chosen][1];
                                Display.showProgress(progressStep - 1, 25, connectText, operators[op][0], null);
                                settings = gaduSession.network.requestWithRetry(requestUrl, null, "1.1", 1);
                            }
                        }
                    } else {
                        // A named choice is matched by name and kind, and only the first match is
                        // tried once, with the larger final argument of 3.
                        for (int op = 1; op < operators.length; op++) {
                            if (operators[op][0].equals(choice) && operators[op][2].equals(kind)) {
                                chosen = op;
                                customProxy = true;
                                serverUrl = operators[chosen][1];
                                Display.showProgress(progressStep - 1, 25, connectText, operators[op][0], null);
                                settings = gaduSession.network.requestWithRetry(requestUrl, null, "1.1", 3);
                                break;
                            }
                        }
                    }
                    // Only a successful attempt stores the row in selectedOperator.
                    if (settings != null && settings.status == 200) {
                        selectedOperator = chosen;
                    }
                }
            }
        }
        // Every path without a 200 reply ends here: the stored choice falls back to row 0,
        // errorText is shown and false is returned.
        if (settings == null || settings.status != 200) {
            selectedOperator = 0;
            Display.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
            return false;
        }
        // userinfo is a nested block of the reply; each of its fields is unescaped before use.
        String userInfo = Display.unescape(Display.getField(settings.body, "userinfo"));
        String config;
        // The config block is saved on the first successful run; from then on the stored copy is
        // applied and the server's config is not read again unless the "platformConfig" record is
        // missing.
        byte[] storedConfig = readRecord("platformConfig");
        if (storedConfig == null) {
            config = Display.getField(settings.body, "config");
            writeRecord("platformConfig", TextUtil.encodeUtf8(config));
        } else {
            config = TextUtil.decodeUtf8(storedConfig);
        }
        Display.applyConfig(config);
        serverIp = Display.unescape(Display.getField(userInfo, "ip"));
        serverPort = Display.unescape(Display.getField(userInfo, "port"));
        Display.getField(userInfo, "host");
        phoneNumber = Display.unescape(Display.getField(userInfo, "msisdn"));
        operatorInfo = Display.unescape(Display.getField(userInfo, "operator"));
        loadBalancerUrl = Display.unescape(Display.getField(userInfo, "lbUrl"));
        Display.getField(userInfo, "recommendApp");
        // The three ids are parsed together; if any is missing or not a number, all three become
        // -2.
        try {
            serverSkinId = Integer.valueOf(Display.unescape(Display.getField(userInfo, "skinid"))).intValue();
            serverLocalId = Integer.valueOf(Display.unescape(Display.getField(userInfo, "localid"))).intValue();
            serverEmotsId = Integer.valueOf(Display.unescape(Display.getField(userInfo, "emotsid"))).intValue();
        } catch (Exception e) {
            serverSkinId = -2;
            serverLocalId = -2;
            serverEmotsId = -2;
        }
        // An "adv" value of 0 turns ads off; a missing value keeps them on and reads the banner
        // and ad URLs, and a non-numeric value turns them off through the catch.
        try {
            String adv = Display.getField(userInfo, "adv");
            if (adv != null && Integer.valueOf(adv).intValue() == 0) {
                advEnabled = false;
            } else {
                bannerUrl = Display.getField(userInfo, "bannerUrl");
                advUrl = Display.getField(userInfo, "advUrl");
                advEnabled = true;
            }
        } catch (Exception e2) {
            advEnabled = false;
        }
        // Any non-zero "reload" value forces fresh downloads in loadResources; a missing or
        // non-numeric value leaves caching on.
        try {
            String reload = Display.getField(userInfo, "reload");
            if (reload != null && Integer.valueOf(reload).intValue() != 0) {
                forceReload = true;
            } else {
                forceReload = false;
            }
        } catch (Exception e3) {
            forceReload = false;
        }
        // These two come from the top level of the reply, not from userinfo, and are stored
        // without unescaping.
        embeddedUrl = Display.getField(settings.body, "embedded");
        paymentUrl = Display.getField(settings.body, "payment");
        // Both versions go through TextUtil.parseInt; an update is offered only when the server
        // value is larger, the answer is yes and userinfo carries newVersionUrl.
        String serverVersion = Display.getField(settings.body, "ver");
        String localVersion = midlet.getAppProperty("MIDlet-Version");
        String newVersionUrl;
        if (serverVersion != null && localVersion != null && TextUtil.parseInt(serverVersion) > TextUtil.parseInt(localVersion) && Display.showDialog(null, midlet.getAppProperty("NEW_VERSION"), midlet.getAppProperty("YES"), midlet.getAppProperty("NO")) && (newVersionUrl = Display.unescape(Display.getField(userInfo, "newVersionUrl"))) != null) {
            // the last character of the URL is replaced with "d"
            Display.openUrl(new StringBuffer(String.valueOf(newVersionUrl.substring(0, newVersionUrl.length() - 1))).append("d").toString());
            // Returning false after opening the update link makes run destroy the MIDlet.
            return false;
        }
        // The sign of Client.systemContactId flips on each successful call; loadResources makes
        // one call per load.
        Client.systemContactId = -Client.systemContactId;
        extrasEnabled = gamesEnabled;
        return true;
    }

    // Places the image in a canvas of the given size and fills the rest by stretching its edge pixels
    private static final Image createBorderedImage(Image image, int width, int height, String hAlign, String vAlign) {
        // The image's centre goes to the middle of the canvas unless hAlign is "left" or "right"
        // or vAlign is "top" or "bottom", which push it against that edge; a 100-wide image on a
        // 240-wide canvas with "right" gets centerX 190 and left 140, so no column is stretched to
        // its right. The canvas is split into four quadrants at the centre, each filled with the
        // colour of the nearest image corner pixel. Then the top and bottom rows are repeated
        // upward and downward across the image's width, the outer columns sideways across its
        // height, and the image itself is drawn last.
        Image resizedImg = Image.createImage(width, height);
        Graphics graphics = resizedImg.getGraphics();
        // >> 1 halves rounding down, so an odd size such as 175 gives 87.
        int centerX = (width >> 1);
        int centerY = (height >> 1);
        if (hAlign != null) {
            if (hAlign.equals("right")) {
                centerX = width - (image.getWidth() >> 1);
            } else {
                if (hAlign.equals("left")) {
                    centerX = (image.getWidth() >> 1);
                }
            }
        }
        if (vAlign != null) {
            if (vAlign.equals("bottom")) {
                centerY = height - (image.getHeight() >> 1);
            } else {
                if (vAlign.equals("top")) {
                    centerY = (image.getHeight() >> 1);
                }
            }
        }
        int left = centerX - (image.getWidth() >> 1);
        int top = centerY - (image.getHeight() >> 1);
        int right = left + image.getWidth();
        int bottom = top + image.getHeight();
        // One-pixel buffer for reading single corner colours; setColor uses only the RGB part of
        // each value.
        int[] iArr = new int[1];
        image.getRGB(iArr, 0, 1, 0, 0, 1, 1);
        graphics.setColor(iArr[0]);
        // The top quadrants cover rows 0 to centerY - 1 and the bottom quadrants start at centerY
        // + 1.
        graphics.fillRect(0, 0, centerX, centerY);
        image.getRGB(iArr, 0, 1, image.getWidth() - 1, 0, 1, 1);
        graphics.setColor(iArr[0]);
        graphics.fillRect(centerX, 0, width - centerX, centerY);
        image.getRGB(iArr, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
        graphics.setColor(iArr[0]);
        graphics.fillRect(centerX, centerY + 1, width - centerX, height - centerY);
        image.getRGB(iArr, 0, 1, 0, image.getHeight() - 1, 1, 1);
        graphics.setColor(iArr[0]);
        graphics.fillRect(0, centerY + 1, centerX, height - centerY);
        // One-pixel-high copy of the image's top row, drawn once for each canvas row above the
        // image; the bottom row is handled the same way below it.
        Image img = Image.createImage(image, 0, 0, image.getWidth(), 1, 0);
        for (int n = 0; n < top; n++) {
            graphics.drawImage(img, left, n, 0);
        }
        img = Image.createImage(image, 0, image.getHeight() - 1, image.getWidth(), 1, 0);
        for (int n = bottom; n < height; n++) {
            graphics.drawImage(img, left, n, 0);
        }
        // One-pixel-wide copy of the image's right column, repeated across every canvas column to
        // its right; the left column follows the same pattern.
        img = Image.createImage(image, image.getWidth() - 1, 0, 1, image.getHeight(), 0);
        for (int n = right; n < width; n++) {
            graphics.drawImage(img, n, top, 0);
        }
        img = Image.createImage(image, 0, 0, 1, image.getHeight(), 0);
        for (int n = 0; n < left; n++) {
            graphics.drawImage(img, n, top, 0);
        }
        // Drawing the image last covers the quadrant fills and strips inside its own bounds.
        graphics.drawImage(image, left, top, 0);
        return resizedImg;
    }

    /**
     * Runs the whole loading sequence and returns true only when server settings, skin text,
     * localisation text, fonts, skin image and menu icons are all available; any exception along
     * the way becomes false. Skin, localisation and emoticon text are first read from records with
     * their ids, then loadServerConfig learns the server's ids, and a download happens only when
     * an id differs or forceReload is set. Images cut from the skin go into a 40-slot array that
     * reaches Display.setSkinImages only after every slot was checked.
     */
    private static boolean loadResources(Client gaduSession) {
        // Progress restarts at 0 on each call.
        progressStep = 0;
        try {
            MIDlet midlet = Display.getMidlet();
            String waitText = midlet.getAppProperty("WAIT");
            errorText = midlet.getAppProperty("ERROR");
            // cached graphics are not used after a version change or a new skin
            boolean skipCache = false;
            // A null saved version also counts as a change, so a first start reads none of the
            // skin, localisation, font, skin image or menu icon records.
            if (gaduSession.savedVersion == null || !gaduSession.savedVersion.equals(midletVersion)) {
                skipCache = true;
            }
            int screenWidth = Display.getScreenWidth();
            int screenHeight = Display.getScreenHeight();
            String skinData = null;
            String localData = null;
            String emotsData = null;
            // -1 stands for "no usable cache" and is sent to the server when a record is missing
            // or lacks its id field.
            int cachedSkinId = -1;
            int cachedLocalId = -1;
            int cachedEmotsId = -1;
            String storedSkin = null;
            String storedLocal = null;
            String storedEmots = null;
            byte[] skinRecord = null;
            if (!skipCache) {
                skinRecord = readRecord("skin");
            }
            if (skinRecord != null) {
                storedSkin = TextUtil.decodeUtf8(skinRecord);
                try {
                    cachedSkinId = Integer.parseInt(Display.getField(storedSkin, "skin_id"));
                } catch (Exception e) {
                    cachedSkinId = -1;
                }
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            byte[] localRecord = null;
            if (!skipCache) {
                localRecord = readRecord("local");
            }
            if (localRecord != null) {
                storedLocal = TextUtil.decodeUtf8(localRecord);
                try {
                    cachedLocalId = Integer.parseInt(Display.getField(storedLocal, "local_id"));
                } catch (Exception e2) {
                    cachedLocalId = -1;
                }
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // The emoticon record is read even when skipCache is set; its image cache is bypassed
            // only after a fresh emoticon download.
            byte[] emotsRecord = readRecord("emots");
            if (emotsRecord != null) {
                storedEmots = TextUtil.decodeUtf8(emotsRecord);
                try {
                    cachedEmotsId = Integer.parseInt(Display.getField(storedEmots, "emots_id"));
                } catch (Exception e3) {
                    cachedEmotsId = -1;
                }
            }
            System.gc();
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // Server ids, hostPrefix, lowEndDevice and advEnabled used by every later request and
            // layout step come from this call, so it must run before any URL below is built.
            if (!loadServerConfig(gaduSession, gaduSession.lastAccountId, cachedSkinId, cachedLocalId, cachedEmotsId)) {
                return false;
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // All skin-related text and image files are fetched relative to this base, under the
            // hostPrefix chosen by loadServerConfig.
            String baseUrl = new StringBuffer("http://").append(hostPrefix).append(Client.bytesToKeyString()).append("/skin/").toString();
            int skinWidth = Display.getScreenWidth();
            int skinHeight = Display.getScreenHeight();
            // Low-end devices ask for a 128-pixel-wide skin whatever their real screen width.
            if (lowEndDevice) {
                skinWidth = 128;
            }
            String skinUrl = new StringBuffer(String.valueOf(baseUrl)).append("getskin.php?sizex=").append(skinWidth).append("&sizey=").append(skinHeight).append("&vendor=").append(platformName).append("&skinid=").append(serverSkinId).append("&ggid=").append(gaduSession.lastAccountId).append("&type=").append(appDescription).toString();
            // Matching ids reuse the stored text; if no stored text exists, skinData stays null
            // and the method returns false without trying a download.
            if (serverSkinId == cachedSkinId && !forceReload) {
                if (storedSkin != null) {
                    skinData = storedSkin;
                }
            } else {
                Settings settings;
                // Status 304 falls back to the stored text; any other status besides 200 shows the
                // error dialog and stops.
                if ((settings = gaduSession.network.requestWithRetry(skinUrl, null, "1.1", 3)).status != 200 && settings.status != 304) {
                    Display.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
                    return false;
                }
                if (settings.status == 200) {
                    skinData = settings.body;
                    writeRecord("skin", TextUtil.encodeUtf8(skinData));
                    // A new skin text sets skipCache, so the fonts, skin image and menu icons it
                    // names are downloaded again instead of taken from records made for the old
                    // skin.
                    skipCache = true;
                } else if (storedSkin != null) {
                    skinData = storedSkin;
                }
            }
            if (skinData == null) {
                return false;
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            String localUrl = new StringBuffer(String.valueOf(baseUrl)).append("getlocal.php?local=").append(serverLocalId).append("&ggid=").append(gaduSession.lastAccountId).append("&type=").append(appDescription).toString();
            // Same rules as the skin: matching ids reuse the record, 304 falls back to it, another
            // failure shows the error, and a null result stops startup.
            if (serverLocalId == cachedLocalId && !forceReload) {
                if (storedLocal != null) {
                    localData = storedLocal;
                }
            } else {
                Settings settings;
                if ((settings = gaduSession.network.requestWithRetry(localUrl, null, "1.1", 3)).status != 200 && settings.status != 304) {
                    Display.showDialog(null, errorText, midlet.getAppProperty("CLOSE"), null);
                    return false;
                }
                if (settings.status == 200) {
                    localData = settings.body;
                    writeRecord("local", TextUtil.encodeUtf8(localData));
                } else if (storedLocal != null) {
                    localData = storedLocal;
                }
            }
            if (localData == null) {
                return false;
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // The lookups from here on copy localisation strings into Display and the static
            // fields of this class; the text is not checked, and some calls read keys without
            // keeping the value.
            Display.okLabel = Display.getField(localData, "ok");
            Display.cancelLabel = Display.getField(localData, "cancel");
            Display.screenSaverLabel = Display.getField(localData, "screen_saver");
            Display.touchScreenSaverLabel = Display.getField(localData, "screen_saver_touch_screen");
            Display.editLabel = Display.getField(localData, "edit");
            menuRemove = Display.getField(localData, "menuRemove");
            chatLabel = Display.getField(localData, "chat");
            dialLabel = Display.getField(localData, "dial");
            addLabel = Display.getField(localData, "add");
            removeLabel = Display.getField(localData, "remove");
            banOnLabel = Display.getField(localData, "banOn");
            banOffLabel = Display.getField(localData, "banOff");
            userInfoLabel = Display.getField(localData, "userInfo");
            editContactLabel = Display.getField(localData, "editContact");
            importExportLabel = Display.getField(localData, "importExport");
            archiveLabel = Display.getField(localData, "archive");
            infoLabel = Display.getField(localData, "info");
            configLabel = Display.getField(localData, "config");
            helpLabel = Display.getField(localData, "help");
            statsLabel = Display.getField(localData, "stats");
            findLabel = Display.getField(localData, "find");
            closeLabel = Display.getField(localData, "close");
            extrasLabel = Display.getField(localData, "extras");
            blipLabel = Display.getField(localData, "blip");
            gamesLabel = Display.getField(localData, "games");
            playLabel = Display.getField(localData, "play");
            optionUnavailable = Display.getField(localData, "optionUnavailable");
            deleteConfirm = Display.getField(localData, "deleteConfirm");
            blockConfirm = Display.getField(localData, "blockConfirm");
            deleteArchive = Display.getField(localData, "deleteArchive");
            operatorName = Display.getField(localData, "operator");
            memoryLabel = Display.getField(localData, "memory");
            modelLabel = Display.getField(localData, "model");
            reloginLabel = Display.getField(localData, "relogin");
            withLabel = Display.getField(localData, "with");
            deleteAll = Display.getField(localData, "deleteAll");
            importNotification = Display.getField(localData, "importNotification");
            contactsSavedToFile = Display.getField(localData, "contactsSavedToFile");
            gameDoYouWantPlayAgain = Display.getField(localData, "gameDoYouWantPlayAgain");
            gameKeep = Display.getField(localData, "gameKeep");
            mgLabel = Display.getField(localData, "mg");
            blockLabel = Display.getField(localData, "block");
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // The country code defaults to "pl" when the localisation text has none.
            countryCode = Display.getField(localData, "country");
            if (countryCode == null) {
                countryCode = "pl";
            }
            timeZone = Display.getField(localData, "timeZone");
            defaultName = Display.getField(localData, "defaultName");
            activeProfile = Display.getField(localData, "activeProfile");
            newProfile = Display.getField(localData, "newProfile");
            selectProfile = Display.getField(localData, "selectProfile");
            editProfile = Display.getField(localData, "editProfile");
            refresh = Display.getField(localData, "refresh");
            phoneGroup = Display.getField(localData, "phoneGroup");
            Display.getField(localData, "groupName");
            groups = Display.getField(localData, "groups");
            Display.getField(localData, "editGroups");
            Display.getField(localData, "groupExists");
            yes = Display.getField(localData, "yes");
            no = Display.getField(localData, "no");
            ggGameParse = Display.getField(localData, "GG_GAME_PARSE");
            connecting = Display.getField(localData, "connecting");
            connectionFailed = Display.getField(localData, "connectionFailed");
            checkingConnection = Display.getField(localData, "checkingConnection");
            searchingServer = Display.getField(localData, "searchingServer");
            serverFound = Display.getField(localData, "serverFound");
            checking = Display.getField(localData, "checking");
            importOnGoing = Display.getField(localData, "importOnGoing");
            importEnd = Display.getField(localData, "importEnd");
            saveContacts = Display.getField(localData, "saveContacts");
            connected = Display.getField(localData, "connected");
            awaitingServer = Display.getField(localData, "awaitingServer");
            wrongPassword = Display.getField(localData, "wrongPassword");
            passwordPrompt = Display.getField(localData, "passwordPrompt");
            wrongBlipPassword = Display.getField(localData, "wrongBlipPassword");
            gettingBlipContacts = Display.getField(localData, "gettingBlipContacts");
            gettingContacts = Display.getField(localData, "gettingContacts");
            Display.getField(localData, "gettingAvatar");
            defaultDescription = Display.getField(localData, "defaultDescription");
            Display.getField(localData, "noDescLabel");
            analyzing = Display.getField(localData, "analyzing");
            authorizing = Display.getField(localData, "authorizing");
            Display.getField(localData, "unauthorized");
            menuBack = Display.getField(localData, "menuBack");
            menuBlip = Display.getField(localData, "menuBlip");
            menuMain = Display.getField(localData, "menuMain");
            minMenu = Display.getField(localData, "minMenu");
            Display.getField(localData, "recommend");
            userName = Display.getField(localData, "userName");
            number = Display.getField(localData, "number");
            Display.getField(localData, "profileName");
            profileExists = Display.getField(localData, "profileExists");
            removeProfile = Display.getField(localData, "removeProfile");
            removeProfileQuestion = Display.getField(localData, "removeProfileQuestion");
            menuClose = Display.getField(localData, "menuClose");
            Display.getField(localData, "menuShow");
            menuWrite = Display.getField(localData, "menuWrite");
            menuSend = Display.getField(localData, "menuSend");
            menuOk = Display.getField(localData, "menuOK");
            menuOptions = Display.getField(localData, "menuOptions");
            menuEdit = Display.getField(localData, "menuEdit");
            menuRemove = Display.getField(localData, "menuRemove");
            menuRemoveAllArch = Display.getField(localData, "menuRemoveAllArch");
            menuSelect = Display.getField(localData, "menuSelect");
            menuCancel = Display.getField(localData, "menuCancel");
            menuAdvertisement = Display.getField(localData, "menuAdvertisement");
            menuStatus = Display.getField(localData, "menuStatus");
            voiceGateway = Display.getField(localData, "voiceGateway");
            menuDescription = Display.getField(localData, "menuDescription");
            Display.showProgress(progressStep++, 25, waitText, null, null);
            Display.getField(localData, "menuPhoneImport");
            menuServerImport = Display.getField(localData, "menuServerImport");
            menuFileImport = Display.getField(localData, "menuFileImport");
            menuFileExport = Display.getField(localData, "menuFileExport");
            exportStatusText = Display.getField(localData, "exported");
            exportToServerLabel = Display.getField(localData, "menuServerExport");
            exportPrompt = Display.getField(localData, "exportNotification");
            archiveEnablePrompt = Display.getField(localData, "archiveQuestion");
            Display.getField(localData, "menuServerDeleteList");
            menuDeleteList = Display.getField(localData, "menuDeleteList");
            menuList = Display.getField(localData, "menuList");
            menuAvailable = Display.getField(localData, "menuAvailable");
            menuBusy = Display.getField(localData, "menuBusy");
            menuInvisible = Display.getField(localData, "menuInvisible");
            menuNotAvailable = Display.getField(localData, "menuNotAvailable");
            menuSave = Display.getField(localData, "menuSave");
            menuMoreResults = Display.getField(localData, "menuMoreResults");
            Display.getField(localData, "unknownUser");
            savePassword = Display.getField(localData, "savePassword");
            archiveFull1 = Display.getField(localData, "archiveFull1");
            archiveFull2 = Display.getField(localData, "archiveFull2");
            archiveEmpty = Display.getField(localData, "archiveEmpty");
            message = Display.getField(localData, "message");
            paymentLabel = Display.getField(localData, "payment");
            Display.getField(localData, "paymentMvno");
            httpError400 = Display.getField(localData, "httpError400");
            Display.getField(localData, "httpError401");
            Display.getField(localData, "httpError402");
            httpError404 = Display.getField(localData, "httpError404");
            httpError406 = Display.getField(localData, "httpError406");
            httpError409 = Display.getField(localData, "httpError409");
            httpErrorOther = Display.getField(localData, "httpErrorOther");
            connectionError = Display.getField(localData, "connectionError");
            smsError = Display.getField(localData, "smsError");
            smsError2 = Display.getField(localData, "smsError2");
            blocked = Display.getField(localData, "blocked");
            allGroup = Display.getField(localData, "allGroup");
            copyrights = Display.getField(localData, "copyrights");
            Display.getField(localData, "appType");
            versionLabel = Display.getField(localData, "versionString");
            Display.getField(localData, "file");
            dataAmount = Display.getField(localData, "dataAmount");
            kiloBytes = Display.getField(localData, "kiloBytes");
            sent = Display.getField(localData, "sent");
            // These two keys are matched as spelled here, "reveived" and "aproximatedData",
            // against the localisation text.
            received = Display.getField(localData, "reveived");
            approximatedData = Display.getField(localData, "aproximatedData");
            importContacts = Display.getField(localData, "importContacts");
            Display.getField(localData, "importPhoneContacts");
            contactExists = Display.getField(localData, "contactExists");
            firstname = Display.getField(localData, "firstname");
            surname = Display.getField(localData, "surname");
            nick = Display.getField(localData, "nick");
            sexMale = Display.getField(localData, "sexMale");
            sexFemale = Display.getField(localData, "sexFemale");
            ageFrom = Display.getField(localData, "ageFrom");
            to = Display.getField(localData, "to");
            city = Display.getField(localData, "city");
            ggNumber = Display.getField(localData, "ggNumber");
            Display.getField(localData, "gg");
            Display.getField(localData, "sms");
            exitRequest = Display.getField(localData, "exitRequest");
            unblock = Display.getField(localData, "unblock");
            availableOnly = Display.getField(localData, "availableOnly");
            Display.showProgress(progressStep++, 25, waitText, null, null);
            Display.getField(localData, "menuMG");
            Display.getField(localData, "menuMGAdd");
            Display.getField(localData, "menuMGAddPhoto");
            Display.getField(localData, "menuSendFile");
            Display.getField(localData, "upload");
            Display.getField(localData, "toBig");
            badImage = Display.getField(localData, "badImage");
            lastDesc = Display.getField(localData, "lastDesc");
            Display.getField(localData, "uploadSuccessful");
            Display.getField(localData, "uploadUnSuccessful");
            Display.getField(localData, "MGloginFailed");
            Display.getField(localData, "MGlogging");
            Display.getField(localData, "gameInvitationTile");
            gameInvitation = Display.getField(localData, "gameInvitation");
            gameInvitesYou = Display.getField(localData, "gameInvitesYou");
            gameDoYouWantPlay = Display.getField(localData, "gameDoYouWantPlay");
            gameLoading = Display.getField(localData, "gameLoading");
            downloading = Display.getField(localData, "downloading");
            gameWaiting = Display.getField(localData, "gameWaiting");
            waitingFor = Display.getField(localData, "waitingFor");
            players = Display.getField(localData, "players");
            gameRefused = Display.getField(localData, "gameRefused");
            newUserQuestion2 = Display.getField(localData, "newUserQuestion2");
            Display.getField(localData, "register");
            registerOnGoing = Display.getField(localData, "registerOnGoing");
            registrationFailed = Display.getField(localData, "registrationFailed");
            wrongRegistrationData = Display.getField(localData, "wrongRegistrationData");
            registrated = Display.getField(localData, "registrated");
            password = Display.getField(localData, "password");
            keepUnknown = Display.getField(localData, "keepUnknown");
            showUnknown = Display.getField(localData, "showUnknown");
            autolock = Display.getField(localData, "autolock");
            locktime = Display.getField(localData, "locktime");
            email = Display.getField(localData, "email");
            Display.getField(localData, "mobilePhone");
            Display.getField(localData, "fixedPhone");
            tokenFromPicture = Display.getField(localData, "tokenFromPicture");
            Display.getField(localData, "newNumber");
            loadingToken = Display.getField(localData, "loadingToken");
            friendsOnly = Display.getField(localData, "friendsOnly");
            sounds = Display.getField(localData, "sounds");
            vibrate = Display.getField(localData, "vibrate");
            autoConnectLabel = Display.getField(localData, "autoconnect");
            captions = Display.getField(localData, "captions");
            archives = Display.getField(localData, "archives");
            onMsg = Display.getField(localData, "onMsg");
            Display.getField(localData, "initStatus");
            Display.getField(localData, "AD_SERVER");
            blipName = Display.getField(localData, "blipName");
            blipDefaultAvatarUrl = Display.getField(localData, "BLIP_DEFAULT_AVATAR_URL");
            blipConfig = Display.getField(localData, "blipConfig");
            Display.showProgress(progressStep++, 25, waitText, null, null);
            Display.getField(localData, "MG_PHOTO_UPLOAD_URL");
            Display.getField(localData, "MG_LOGIN_URL");
            Display.getField(localData, "BLIP_LOGIN_URL");
            tokenUrl = Display.getField(localData, "TOKEN_URL");
            registerUrl = Display.getField(localData, "REGISTER_URL");
            Display.getField(localData, "notEnoughMemory");
            helpWindow = Display.getField(localData, "helpWindow");
            Display.getField(localData, "noGames");
            Display.getField(localData, "mgTopic");
            Display.getField(localData, "mgText");
            noResults = Display.getField(localData, "noResults");
            cannotCall = Display.getField(localData, "cannotCall");
            noCalls = Display.getField(localData, "noCalls");
            saveOk = Display.getField(localData, "saveOk");
            Display.getField(localData, "saveFail");
            Display.getField(localData, "sendPhoto");
            clean = Display.getField(localData, "clean");
            Display.getField(localData, "mvnoUserInfo");
            mvnoUser = Display.getField(localData, "mvnoUser");
            Display.getField(localData, "enter");
            loadingConfig = Display.getField(localData, "loadingConfig");
            sameDescription = Display.getField(localData, "sameDescription");
            blipHelp = Display.getField(localData, "blipHelp");
            getAvatars = Display.getField(localData, "getAvatars");
            blipUrl = Display.getField(localData, "BLIP_URL");
            blipUsersUrl = Display.getField(localData, "BLIP_USERS_URL");
            Display.getField(localData, "BLIP_UPDATES_URL");
            blipGetUserUrl1 = Display.getField(localData, "BLIP_GET_USER_URL1");
            blipGetUserUrl2 = Display.getField(localData, "BLIP_GET_USER_URL2");
            Display.getField(localData, "OUT_OF_MEMORY_TITLE");
            outOfMemory = Display.getField(localData, "OUT_OF_MEMORY");
            gameError = Display.getField(localData, "GAME_ERROR");
            Display.getField(localData, "makeFoto");
            Display.getField(localData, "sendToBlip");
            Display.getField(localData, "sendToMG");
            Display.getField(localData, "saveToFile");
            Display.getField(localData, "photoBlipDescr");
            Display.getField(localData, "photoSize");
            Display.getField(localData, "photoError");
            cantMin = Display.getField(localData, "cantMin");
            onlineOnly = Display.getField(localData, "onlineOnly");
            Display.getField(localData, "contactsSync");
            noGender = Display.getField(localData, "noGender");
            noData = Display.getField(localData, "noData");
            publicCat = Display.getField(localData, "publicCat");
            birthYearLabel = Display.getField(localData, "birthYear");
            publicCatComp = Display.getField(localData, "publicCatComp");
            System.gc();
            Display.showProgress(progressStep++, 25, waitText, null, null);
            boolean emotsDownloaded = false;
            // Unlike skin and localisation, a failed emoticon download is not fatal: any non-200
            // status, 304 included, falls back to the stored text, and with none the emoticon
            // block is skipped.
            String emotsUrl = new StringBuffer(String.valueOf(baseUrl)).append("emots.php?emots=").append(serverEmotsId).append("&ggid=").append(gaduSession.lastAccountId).append("&type=").append(appDescription).toString();
            if (serverEmotsId == cachedEmotsId && !forceReload) {
                if (storedEmots != null) {
                    emotsData = storedEmots;
                }
            } else {
                Settings settings;
                if ((settings = gaduSession.network.requestWithRetry(emotsUrl, null, "1.1", 3)).status == 200) {
                    emotsDownloaded = true;
                    emotsData = settings.body;
                    writeRecord("emots", TextUtil.encodeUtf8(emotsData));
                } else if (storedEmots != null) {
                    emotsData = storedEmots;
                }
            }
            Display.showProgress(progressStep++, 25, waitText, null, null);
            // An empty emoticon text is treated the same as none, leaving emoticons unchanged.
            if (emotsData != null && emotsData.length() > 0) {
                String emotsFile = Display.getField(emotsData, "file");
                Image image = null;
                byte[] imageBytes;
                // The cached sprite sheet is used only when the emoticon text was not just
                // downloaded, since a new text may point at a different image.
                if (!emotsDownloaded && (imageBytes = readRecord("emotsImg")) != null) {
                    try {
                        image = Image.createImage(imageBytes, 0, imageBytes.length);
                    } catch (Exception e4) {
                    }
                }
                if (image == null) {
                    // The downloaded bytes are written to "emotsImg" before decoding, so the
                    // record holds what the server sent.
                    byte[] downloaded = gaduSession.network.loadImageBytes(new StringBuffer(String.valueOf(baseUrl)).append(emotsFile).toString());
                    writeRecord("emotsImg", downloaded);
                    image = Image.createImage(downloaded, 0, downloaded.length);
                }
                emoticons = new Vector();
                // Link prefixes sit at the head of the list, ahead of every emoticon tag.
                emoticons.addElement(UiItem.createLabel("www.", 1, 0L, 0));
                emoticons.addElement(UiItem.createLabel("http://", 1, 0L, 0));
                emoticons.addElement(UiItem.createLabel("https://", 1, 0L, 0));
                String tags = Display.getField(emotsData, "tags");
                // Tags are found by walking double quotes: each name lies between one pair, and
                // the loop below assumes exactly four quote characters from the start of one name
                // to the start of the next, that is a quoted name followed by a quoted value.
                int indexOf = tags.indexOf("\"");
                while (indexOf != -1) {
                    indexOf++;
                    // indexOf was moved past the opening quote, so the substring is the name up to
                    // its closing quote (character 34).
                    String tag = tags.substring(indexOf, tags.indexOf(34, indexOf));
                    // skip to the opening quote of the next tag
                    for (int quote = 0; quote < 4; quote++) {
                        indexOf = tags.indexOf(34, indexOf + 1);
                    }
                    // Each value gives x, y, frame width, frame height and frame count;
                    // 0,16,12,12,3 cuts three 12x12 frames at x 0, 12 and 24 on row 16.
                    int[] rect = Display.parseIntArray(Display.getField(tags, tag));
                    if (rect != null) {
                        int flags = 65536;
                        if (rect[4] > 1) {
                            flags |= 1048576;
                        }
                        UiItem item = UiItem.createImageItem(null, rect[2], rect[3], flags);
                        item.setText(tag);
                        for (int frame = 0; frame < rect[4]; frame++) {
                            // Frames go through cropImage, so on RGB-crop devices emoticons also
                            // lose partial alpha.
                            Image frameImage = cropImage(image, rect[0] + frame * rect[2], rect[1], rect[2], rect[3]);
                            item.children.addElement(frameImage);
                        }
                        // Width is measured only after every frame is attached to the item.
                        item.measureWidth();
                        emoticons.addElement(item);
                    }
                }
                System.gc();
            }
            int fontIndex = 0;
            // Font blocks are read from the first "font" key onward; without that key indexOf
            // gives -1, substring throws and the outer catch returns false.
            String fonts = skinData.substring(skinData.indexOf("\"font\""), skinData.length());
            while (fonts.indexOf("font") != -1) {
                String font = Display.getField(fonts, "font");
                // The remaining text is shortened by the length of the block just read before the
                // next lookup; the loop ends once no "font" text remains.
                fonts = fonts.substring(font.length(), fonts.length());
                String fontFile = Display.getField(font, "file");
                int fontHeight = Integer.parseInt(Display.getField(font, "height"));
                String widths = Display.getField(font, "widths");
                String ranges = Display.getField(font, "ranges");
                byte[] charWidths = Display.parseByteArray(widths);
                int[] charRanges = Display.parseIntArray(ranges);
                String extraChars = Display.getField(font, "regional_chars");
                if (extraChars == null) {
                    extraChars = Display.getField(font, "single");
                }
                // Without explicit ranges a font covers -1 to 127.
                if (charRanges == null) {
                    charRanges = new int[2];
                    charRanges[0] = -1;
                    charRanges[1] = 127;
                }
                if (extraChars != null) {
                    // each extra character becomes a one-character range
                    int[] merged = new int[charRanges.length + (extraChars.length() << 1)];
                    int pos;
                    for (pos = 0; pos < charRanges.length; pos++) {
                        merged[pos] = charRanges[pos];
                    }
                    // For extra characters "xy" the merged array becomes -1, 127, 'x', 'x' + 1,
                    // 'y', 'y' + 1, after whatever ranges came first.
                    for (int c = 0; c < extraChars.length(); c++) {
                        char charAt = extraChars.charAt(c);
                        merged[pos] = charAt;
                        merged[pos + 1] = charAt + 1;
                        pos += 2;
                    }
                    charRanges = merged;
                }
                // A missing image file name or width table, or a zero screen height, stops
                // startup.
                if (fontFile == null || charRanges == null || screenHeight == 0 || charWidths == null) {
                    return false;
                }
                // Fonts are cached as "font0", "font1" and so on in skin order, which is why a new
                // skin text invalidates them through skipCache.
                String recordName = new StringBuffer("font").append(fontIndex).toString();
                Image fontImage = null;
                Display.showProgress(progressStep++, 25, waitText, null, null);
                byte[] fontBytes;
                // skipCache, set by a version change or a fresh skin download, bypasses this
                // record.
                if (!skipCache && (fontBytes = readRecord(recordName)) != null) {
                    try {
                        fontImage = Image.createImage(fontBytes, 0, fontBytes.length);
                    } catch (Exception e7) {
                    }
                }
                if (fontImage == null) {
                    byte[] downloaded = gaduSession.network.loadImageBytes(new StringBuffer(String.valueOf(baseUrl)).append(fontFile).toString());
                    writeRecord(recordName, downloaded);
                    fontImage = Image.createImage(downloaded, 0, downloaded.length);
                }
                if (fontImage == null) {
                    return false;
                }
                // Fonts are registered in the order they appear in the skin text.
                Display.addFont(fontImage, charRanges, charWidths, fontHeight);
                Display.showProgress(progressStep++, 25, waitText, null, null);
                fontIndex++;
            }
            System.gc();
            String skin = Display.getField(skinData, "skin");
            String skinFile = Display.getField(skin, "file");
            if (skin != null && skinFile != null) {
                // line_height is required; a missing value throws and the whole load fails.
                lineHeight = Integer.parseInt(Display.getField(skin, "line_height"));
                // Border defaults to a fortieth of the screen width, 6 pixels on a 240-wide
                // screen, when the skin gives no parsable value.
                int border = Display.getScreenWidth() / 40;
                try {
                    border = Integer.parseInt(Display.getField(skin, "border"));
                } catch (Exception e8) {
                }
                Display.setBorder(border);
                // Each index is a fixed slot that Display.setSkinImages receives as one array;
                // iconImages is separate and not null-checked.
                Image[] images = new Image[40];
                iconImages = new Image[13];
                Image skinImage = null;
                byte[] skinBytes;
                if (!skipCache && (skinBytes = readRecord("skinImg")) != null) {
                    try {
                        skinImage = Image.createImage(skinBytes, 0, skinBytes.length);
                    } catch (Exception e9) {
                    }
                }
                if (skinImage == null) {
                    byte[] downloaded = gaduSession.network.loadImageBytes(new StringBuffer(String.valueOf(baseUrl)).append(skinFile).toString());
                    writeRecord("skinImg", downloaded);
                    skinImage = Image.createImage(downloaded, 0, downloaded.length);
                }
                if (skinImage == null) {
                    return false;
                }
                Display.showProgress(progressStep++, 25, waitText, null, null);
                // The ad bar background is tiled only when larger than 1x1; a single pixel is kept
                // as is.
                if (advEnabled) {
                    String adv = Display.getField(skin, "adv");
                    Image advImage = getSkinPart(skinImage, adv, "bg");
                    if (advImage.getWidth() > 1 && advImage.getHeight() > 1) {
                        int advHeight = Integer.parseInt(Display.getField(adv, "height"));
                        advBackground = Display.tileImage(advImage, advImage.getWidth() < screenWidth >> 2 ? (screenWidth >> 2) / advImage.getWidth() * advImage.getWidth() : screenWidth, advHeight);
                    } else {
                        advBackground = advImage;
                    }
                }
                String topMenu = Display.getField(skin, "top_menu");
                Image topMenuBg = getSkinPart(skinImage, topMenu, "bg");
                // Because < binds looser than >>, a background narrower than a quarter of the
                // screen is tiled to the largest multiple of its width within that quarter, and a
                // wider one to the full screen width; on a 240-wide screen a 7-pixel tile gives 56
                // and a 100-pixel one 240.
                int width = topMenuBg.getWidth() < screenWidth >> 2 ? (screenWidth >> 2) / topMenuBg.getWidth() * topMenuBg.getWidth() : screenWidth;
                topMenuImage = Display.tileImage(topMenuBg, width, Integer.parseInt(Display.getField(topMenu, "height")));
                String bottomMenu = Display.getField(skin, "bottom_menu");
                Image bottomMenuBg = getSkinPart(skinImage, bottomMenu, "bg");
                width = bottomMenuBg.getWidth() < screenWidth >> 2 ? (screenWidth >> 2) / bottomMenuBg.getWidth() * bottomMenuBg.getWidth() : screenWidth;
                // Slot 27 holds the bottom menu bar; its height and the top menu's are subtracted
                // from the list area below.
                images[27] = Display.tileImage(bottomMenuBg, width, Integer.parseInt(Display.getField(bottomMenu, "height")));
                String tab = Display.getField(skin, "tab");
                int tabHeight = Integer.parseInt(Display.getField(tab, "height"));
                int tabWidth = Integer.parseInt(Display.getField(tab, "width"));
                Display.showProgress(progressStep++, 25, waitText, null, null);
                // Slots 28 to 32 hold the tab parts: normal and focus tiles at the tab size, a
                // background strip at tab height, and the two arrows.
                images[28] = Display.tileImage(getSkinPart(skinImage, tab, "normal"), tabWidth, tabHeight);
                images[29] = Display.tileImage(getSkinPart(skinImage, tab, "focus"), tabWidth, tabHeight);
                Image tabBg = getSkinPart(skinImage, tab, "bg");
                width = tabBg.getWidth() < screenWidth >> 2 ? (screenWidth >> 2) / tabBg.getWidth() * tabBg.getWidth() : screenWidth;
                images[30] = Display.tileImage(tabBg, width, tabHeight);
                images[31] = getSkinPart(skinImage, tab, "left_arrow");
                images[32] = getSkinPart(skinImage, tab, "right_arrow");
                String list = Display.getField(skin, "list");
                System.gc();
                // Free memory is measured right after a collection to decide whether a
                // screen-sized list background fits.
                long freeMemory = Runtime.getRuntime().freeMemory();
                Display.showProgress(progressStep++, 25, waitText, null, null);
                // Requires four bytes per screen pixel plus 51200 free, so a 240x320 screen needs
                // more than 358400 bytes; fullGraphics must also be on and the reported memory
                // size must differ from the listed value.
                if (fullGraphics && freeMemory > (Display.getScreenWidth() * Display.getScreenHeight() << 2) + 51200 && Display.getMemorySize() != 563200) {
                    Image listImage = getSkinPart(skinImage, list, "bg");
                    if (listImage != null) {
                        Integer.parseInt(Display.getField(list, "height"));
                        String type = Display.getField(list, "type");
                        // Centred and "one" types get a full-width image from createBorderedImage;
                        // any other type is tiled.
                        if (type != null && (type.equals("centred") || type.equals("centered") || type.equals("one"))) {
                            String vAlign = Display.getField(list, "v_align");
                            String hAlign = Display.getField(list, "h_align");
                            // The list area is the screen height minus the top menu bar, the
                            // bottom menu bar and, while ads are on, the ad bar.
                            int listHeight = screenHeight - topMenuImage.getHeight() - images[27].getHeight();
                            images[30].getHeight();
                            if (advEnabled) {
                                listHeight -= advBackground.getHeight();
                            }
                            Display.showProgress(progressStep++, 25, waitText, null, null);
                            // listBackground and portraitListBackground end up referring to the
                            // same image.
                            portraitListBackground = listBackground = createBorderedImage(listImage, screenWidth, listHeight, hAlign, vAlign);
                            if (Display.rotationSupported) {
                                // same background for the rotated screen
                                int rotatedHeight = screenWidth - topMenuImage.getHeight() - images[27].getHeight();
                                images[30].getHeight();
                                if (advEnabled) {
                                    rotatedHeight -= advBackground.getHeight();
                                }
                                // Width and height swap for the rotated layout: the canvas is
                                // screenHeight wide and its list area is screenWidth minus the
                                // same bars.
                                landscapeListBackground = createBorderedImage(listImage, screenHeight, rotatedHeight, hAlign, vAlign);
                            }
                        } else {
                            // Tiles to the largest multiple of the image size within half the
                            // screen in each direction; on 240x320 a 50x50 tile gives 100x150.
                            listBackground = Display.tileImage(listImage, (screenWidth >> 1) / listImage.getWidth() * listImage.getWidth(), (screenHeight >> 1) / listImage.getHeight() * listImage.getHeight());
                        }
                    }
                } else {
                    listBackground = null;
                }
                // The default is opaque 0xFF808080; a bg_color hex such as "336699" becomes
                // 0xFF336699 because full alpha is forced on, and a missing or bad value keeps the
                // default.
                int listColor = -8355712;
                try {
                    listColor = -16777216 | Integer.parseInt(Display.getField(list, "bg_color"), 16);
                } catch (Exception e10) {
                }
                Display.setListColor(listColor);
                images[39] = getSkinPart(skinImage, list, "bar");
                try {
                    int shade = -16777216 | Integer.parseInt(Display.getField(list, "semi_transparent"), 16);
                    // checkerboard of the shade colour and transparent pixels
                    int[] pixels = new int[400];
                    for (int p = 0; p < pixels.length; p++) {
                        // With 20 columns, p % 2 equals the column's parity, so a pixel gets shade
                        // when row plus column is odd and 0 otherwise: p = 1 and p = 20 get shade,
                        // p = 0 and p = 21 stay transparent. A missing or bad semi_transparent
                        // value leaves semiTransparentImage unchanged.
                        pixels[p] = (p + p / 20 % 2) % 2 * shade;
                    }
                    semiTransparentImage = Image.createRGBImage(pixels, 20, 20, true);
                } catch (Exception e11) {
                }
                Display.showProgress(progressStep++, 25, waitText, null, null);
                String hScroll = Display.getField(skin, "horisontal_scroll");
                // Horizontal scroll parts fill slots 18 to 20 and vertical ones 21 to 23; the
                // scroll and background pieces are tiled to a quarter of the screen along the
                // scroll direction.
                Image part = getSkinPart(skinImage, hScroll, "scroll");
                images[18] = Display.tileImage(part, screenWidth >> 2, part.getHeight());
                part = getSkinPart(skinImage, hScroll, "bg");
                images[19] = Display.tileImage(part, screenWidth >> 2, part.getHeight());
                images[20] = getSkinPart(skinImage, hScroll, "border");
                String vScroll = Display.getField(skin, "vertical_scroll");
                part = getSkinPart(skinImage, vScroll, "scroll");
                images[21] = Display.tileImage(part, part.getWidth(), screenHeight >> 2);
                part = getSkinPart(skinImage, vScroll, "bg");
                images[22] = Display.tileImage(part, part.getWidth(), screenHeight >> 2);
                images[23] = getSkinPart(skinImage, vScroll, "border");
                String select = Display.getField(skin, "select");
                // Selection frame slots run clockwise from the top-left corner at 0 through the
                // top edge, top-right corner, right edge and so on to the left edge at 7, with the
                // fill at 8; the window frame below repeats this layout in 9 to 17.
                images[0] = getSkinPart(skinImage, select, "top_left");
                images[2] = getSkinPart(skinImage, select, "top_right");
                images[4] = getSkinPart(skinImage, select, "bottom_right");
                images[6] = getSkinPart(skinImage, select, "bottom_left");
                int edgeWidth = screenWidth >> 2;
                part = getSkinPart(skinImage, select, "top");
                images[1] = Display.tileImage(part, edgeWidth, part.getHeight());
                part = getSkinPart(skinImage, select, "bottom");
                images[5] = Display.tileImage(part, edgeWidth, part.getHeight());
                // Side edges are tiled to a sixteenth of the screen height, 20 pixels on a
                // 320-high screen, while top and bottom edges use a quarter of its width.
                int edgeHeight = screenHeight >> 4;
                part = getSkinPart(skinImage, select, "right");
                images[3] = Display.tileImage(part, part.getWidth(), edgeHeight);
                part = getSkinPart(skinImage, select, "left");
                images[7] = Display.tileImage(part, part.getWidth(), edgeHeight);
                part = getSkinPart(skinImage, select, "bg");
                // A fill larger than 1x1 is tiled to a quarter of the screen in each direction; a
                // single pixel is kept unscaled.
                if (part.getWidth() > 1 && part.getHeight() > 1) {
                    images[8] = Display.tileImage(part, screenWidth >> 2, screenHeight >> 2);
                } else {
                    images[8] = part;
                }
                Display.showProgress(progressStep++, 25, waitText, null, null);
                String window = Display.getField(skin, "window");
                images[9] = getSkinPart(skinImage, window, "top_left");
                images[11] = getSkinPart(skinImage, window, "top_right");
                images[13] = getSkinPart(skinImage, window, "bottom_right");
                images[15] = getSkinPart(skinImage, window, "bottom_left");
                edgeWidth = screenWidth >> 2;
                part = getSkinPart(skinImage, window, "top");
                images[10] = Display.tileImage(part, edgeWidth, part.getHeight());
                part = getSkinPart(skinImage, window, "bottom");
                images[14] = Display.tileImage(part, edgeWidth, part.getHeight());
                edgeHeight = screenHeight >> 4;
                part = getSkinPart(skinImage, window, "right");
                images[12] = Display.tileImage(part, part.getWidth(), edgeHeight);
                part = getSkinPart(skinImage, window, "left");
                images[16] = Display.tileImage(part, part.getWidth(), edgeHeight);
                part = getSkinPart(skinImage, window, "bg");
                if (part.getWidth() > 1 && part.getHeight() > 1) {
                    images[17] = Display.tileImage(part, screenWidth >> 2, screenHeight >> 2);
                } else {
                    images[17] = part;
                }
                // Edit field parts go in 24 to 26, check boxes in 33 and 34, and the progress bar
                // in 35 to 38, its background tiled to half the screen width.
                String edit = Display.getField(skin, "edit");
                part = getSkinPart(skinImage, edit, "edit");
                images[24] = Display.tileImage(part, screenWidth >> 2, part.getHeight());
                images[25] = getSkinPart(skinImage, edit, "right");
                images[26] = getSkinPart(skinImage, edit, "left");
                String checkBox = Display.getField(skin, "check_box");
                images[33] = getSkinPart(skinImage, checkBox, "unchecked");
                images[34] = getSkinPart(skinImage, checkBox, "checked");
                String progressBar = Display.getField(skin, "progress_bar");
                images[35] = getSkinPart(skinImage, progressBar, "left");
                images[38] = getSkinPart(skinImage, progressBar, "right");
                part = getSkinPart(skinImage, progressBar, "progress");
                images[36] = Display.tileImage(part, screenWidth >> 2, part.getHeight());
                part = getSkinPart(skinImage, progressBar, "bg");
                images[37] = Display.tileImage(part, Display.getScreenWidth() >> 1, part.getHeight());
                // All 40 slots are assigned above, so a null here means getSkinPart or
                // Display.tileImage returned null for some part, and startup fails before
                // setSkinImages.
                for (int i11 = 0; i11 < images.length; i11++) {
                    if (images[i11] == null) {
                        return false;
                    }
                }
                Display.showProgress(progressStep++, 25, waitText, null, null);
                // Icon slots are filled by name and, unlike the skin slots, are not checked for
                // null.
                String icons = Display.getField(skin, "icons");
                iconImages[0] = getSkinPart(skinImage, icons, "avail");
                iconImages[1] = getSkinPart(skinImage, icons, "avail_info");
                iconImages[2] = getSkinPart(skinImage, icons, "busy");
                iconImages[3] = getSkinPart(skinImage, icons, "busy_info");
                iconImages[4] = getSkinPart(skinImage, icons, "invis");
                iconImages[5] = getSkinPart(skinImage, icons, "invis_info");
                iconImages[6] = getSkinPart(skinImage, icons, "notavail");
                iconImages[7] = getSkinPart(skinImage, icons, "notavail_info");
                iconImages[8] = getSkinPart(skinImage, icons, "msg");
                iconImages[9] = getSkinPart(skinImage, icons, "blip");
                iconImages[10] = getSkinPart(skinImage, icons, "dial");
                iconImages[11] = getSkinPart(skinImage, icons, "phone");
                iconImages[12] = getSkinPart(skinImage, icons, "tel");
                Display.showProgress(progressStep++, 25, waitText, null, null);
                // menu_icons is read from the top level of the skin text, not from inside the skin
                // block.
                String menuIconsData = Display.getField(skinData, "menu_icons");
                System.gc();
                String menuIconsFile = Display.getField(menuIconsData, "file");
                // Without a menu_icons block or its file, startup fails even though the rest of
                // the skin loaded.
                if (menuIconsData != null && menuIconsFile != null) {
                    menuIcons = new Image[menuIconCount];
                    Image menuImage = null;
                    System.gc();
                    byte[] menuBytes;
                    if (!skipCache && (menuBytes = readRecord("menuIconsImg")) != null) {
                        try {
                            menuImage = Image.createImage(menuBytes, 0, menuBytes.length);
                        } catch (Exception e12) {
                        }
                    }
                    Display.showProgress(progressStep++, 25, waitText, null, null);
                    if (menuImage == null) {
                        byte[] downloaded = gaduSession.network.loadImageBytes(new StringBuffer(String.valueOf(baseUrl)).append(menuIconsFile).toString());
                        writeRecord("menuIconsImg", downloaded);
                        menuImage = Image.createImage(downloaded, 0, downloaded.length);
                    }
                    if (menuImage == null) {
                        return false;
                    }
                    Display.showProgress(progressStep++, 25, waitText, null, null);
                    // Slots 0 to 21 are fixed positions for the names below; entries missing from
                    // the block stay null because these slots are not checked.
                    menuIcons[0] = getSkinPart(menuImage, menuIconsData, "chat");
                    menuIcons[1] = getSkinPart(menuImage, menuIconsData, "dial");
                    menuIcons[2] = getSkinPart(menuImage, menuIconsData, "add");
                    menuIcons[3] = getSkinPart(menuImage, menuIconsData, "remove");
                    menuIcons[4] = getSkinPart(menuImage, menuIconsData, "ban");
                    menuIcons[5] = getSkinPart(menuImage, menuIconsData, "user_info");
                    menuIcons[6] = getSkinPart(menuImage, menuIconsData, "edit");
                    menuIcons[7] = getSkinPart(menuImage, menuIconsData, "import_export");
                    menuIcons[8] = getSkinPart(menuImage, menuIconsData, "archive");
                    menuIcons[9] = getSkinPart(menuImage, menuIconsData, "info");
                    menuIcons[10] = getSkinPart(menuImage, menuIconsData, "config");
                    menuIcons[11] = getSkinPart(menuImage, menuIconsData, "help");
                    menuIcons[12] = getSkinPart(menuImage, menuIconsData, "stats");
                    menuIcons[13] = getSkinPart(menuImage, menuIconsData, "find");
                    menuIcons[14] = getSkinPart(menuImage, menuIconsData, "close");
                    menuIcons[15] = getSkinPart(menuImage, menuIconsData, "extras");
                    menuIcons[16] = getSkinPart(menuImage, menuIconsData, "blip");
                    menuIcons[17] = getSkinPart(menuImage, menuIconsData, "games");
                    menuIcons[18] = getSkinPart(menuImage, menuIconsData, "mg");
                    menuIcons[19] = getSkinPart(menuImage, menuIconsData, "block");
                    menuIcons[20] = getSkinPart(menuImage, menuIconsData, "min");
                    menuIcons[21] = getSkinPart(menuImage, menuIconsData, "recommend");
                    Display.showProgress(progressStep++, 25, waitText, null, null);
                    // Skin images reach Display only here, after every check has passed.
                    Display.setSkinImages(images);
                    // The crop buffer is released now that cropping is done; a later cropImage
                    // call would allocate a fresh one.
                    pixelBuffer = null;
                    return true;
                }
                // Reached when the skin text lacks a menu_icons block or its file.
                return false;
            }
            // Reached when the skin text has no skin block or no file inside it.
            return false;
        } catch (Exception e22) {
            // Any exception, such as a failed parse of a required number or a null image part
            // being used, ends the load as false, and run then destroys the MIDlet.
            return false;
        }
    }
}
