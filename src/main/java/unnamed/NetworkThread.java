/*
 * Runs one network job on a background thread, chosen by mode. Mode 0 finds the server and
 * connects, mode 1 requests and loads the contact list, mode 3 registers and mode 4 loads a
 * captcha; the default 2 does nothing. The static running flag makes run return at once while
 * another job has it set, and it is cleared when the job ends or throws. Progress reaches the
 * client as status text, the static progress counter and notifyUi calls, with notifyUi(10, null)
 * at the end of jobs 0 and 1 and after any exception. setRegistration must be called before start
 * to turn the thread into a registration job.
 */
package unnamed;

import renralia.StartupThread;

public final class NetworkThread extends Thread {
    private GaduConnection connection;
    private Client client;
    private Object lock;
    /**
     * Job selector read in run; setRegistration overrides it with 3.
     */
    private byte mode = 2;
    /**
     * Shared by all instances; a thread that finds it set returns without doing anything.
     */
    public static boolean running = false;
    private String regPassword = null;
    private String regEmail = null;
    private String regToken = null;

    NetworkThread(Client client, byte mode) {
        this.connection = client.network;
        this.client = client;
        this.lock = new Object();
        this.mode = mode;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        String str;
        if (!running) {
            running = true;
            try {
                if (this.mode == 1) {
                    if (this.connection.isConnected()) {
                        this.client.notifyUi(9, StartupThread.gettingBlipContacts);
                        // ready stays false while the list loads and is set again only after
                        // parsing, just before pending messages are flushed.
                        this.connection.ready = false;
                        // Up to five attempts at the request. A null answer or any handled answer
                        // ends the loop by setting tries to 5. "unauthorized" shows the
                        // wrong-password message; an answer ending in "]" is parsed as the contact
                        // list with progress 25, 50, 75 and 100. Any other answer shows a failure,
                        // waits a second and tries again.
                        int tries = 0;
                        while (tries < 5) {
                            if (null != (str = this.connection.requestAuthToken())) {
                                this.client.notifyUi(11, new Integer(25));
                                if (str.compareTo("unauthorized") == 0) {
                                    this.client.showMessage(StartupThread.wrongBlipPassword);
                                    tries = 5;
                                } else if (str.endsWith("]")) {
                                    this.client.refreshServiceStatus();
                                    this.client.notifyUi(11, new Integer(50));
                                    this.client.parseContactList(str);
                                    this.client.notifyUi(11, new Integer(75));
                                    this.connection.ready = true;
                                    this.client.flushPendingMessages();
                                    this.client.notifyUi(11, new Integer(100));
                                    Client.clearStatusText();
                                } else {
                                    Client.setStatusText(StartupThread.connectionFailed);
                                    tries++;
                                    try {
                                        synchronized (this.lock) {
                                            this.lock.wait(1000L);
                                        }
                                    } catch (Exception e) {
                                    }
                                    // incomplete answer: wait and ask again
                                    continue;
                                }
                            }
                            tries = 5;
                        }
                        this.client.notifyUi(10, null);
                        Client.clearStatusText();
                    }
                } else if (this.mode == 0) {
                    fetchData();
                } else if (this.mode == 4) {
                    this.connection.loadCaptcha();
                } else if (this.mode == 3) {
                    int registrationCode = this.connection.register(this.regPassword, this.regEmail, this.regToken);
                    // running is cleared before finishRegistration, so a job started from there is
                    // not turned away.
                    running = false;
                    this.client.finishRegistration(this.regPassword, registrationCode);
                }
            } catch (Exception e2) {
                this.client.notifyUi(10, null);
            }
            running = false;
        }
    }

    private void fetchData() {
        int i = 0;
        // Finds a server address, retrying while the host is invalid. On code 200 or 409 it loads
        // the optional advert and banner and connects; otherwise it resets the client state and,
        // unless the code is -1, the session.
        this.connection.handshakeDone = false;
        Client.progress = 0;
        new StringBuffer(String.valueOf(Display.getScreenWidth())).append("x").append(Display.getScreenHeight()).toString();
        Client.setStatusText(StartupThread.checkingConnection);
        int code = this.connection.fetchServerAddress();
        int retries = 0;
        Object dots = null;
        Client.setStatusText(StartupThread.searchingServer);
        Client.progress++;
        boolean abort = false;
        if (!this.connection.hasValidHost()) {
            // Up to three more tries, five seconds apart. A code of 200 or more other than 400 and
            // 404 ends the loop early; each failure adds one dot to the status text, so after two
            // failures it shows the searching text plus two dots.
            while (!this.connection.hasValidHost() && retries < 3) {
                try {
                    synchronized (this.lock) {
                        this.lock.wait(5000L);
                    }
                } catch (Exception e) {
                }
                code = this.connection.fetchServerAddress();
                if (code >= 200 && code != 404 && code != 400) {
                    retries = 5;
                } else {
                    this.client.state = 0;
                    retries++;
                    String dots2 = StartupThread.searchingServer;
                    for (int i2 = 0; i2 < retries; i2++) {
                        dots2 = new StringBuffer(String.valueOf(dots2)).append(".").toString();
                    }
                    Client.setStatusText(dots2);
                    Client.progress++;
                }
            }
            // abort is decided only after retrying, so a code from a first call that already
            // yielded a valid host never sets it.
            if (code == 404 || code == 400 || code == 401 || code == 402 || code == 406) {
                abort = true;
            }
            this.lock = null;
        }
        if (this.client != null) {
            this.client.handleErrorCode(code);
        }
        // Codes 200 and 409 both continue to connecting. Progress is bumped after each step, and
        // the advert and banner steps run only when StartupThread.advEnabled is set, each image
        // load followed by a garbage collection.
        if (200 == code || 409 == code) {
            Client.setStatusText(StartupThread.serverFound);
            Client.progress++;
            Client.setStatusText(new StringBuffer(String.valueOf(StartupThread.checking)).append(".").toString());
            Client.progress++;
            if (StartupThread.advEnabled) {
                this.connection.loadAdvert(StartupThread.advUrl);
            }
            Client.setStatusText(new StringBuffer(String.valueOf(StartupThread.checking)).append("..").toString());
            Client.progress++;
            if (StartupThread.advEnabled) {
                this.connection.loadBanner(StartupThread.bannerUrl);
            }
            Client.progress++;
            System.gc();
            Client.setStatusText(StartupThread.analyzing);
            if (StartupThread.advEnabled) {
                this.client.loadAdvertImage();
                System.gc();
            }
            Client.progress++;
            if (StartupThread.advEnabled) {
                this.client.loadBannerImage();
                System.gc();
            }
            Client.setStatusText(new StringBuffer(String.valueOf(StartupThread.checking)).append("...").toString());
            Client.progress++;
            Client.setStatusText(new StringBuffer(String.valueOf(StartupThread.connecting)).append("...").toString());
            Client.progress++;
            this.connection.connect();
            this.connection.startThread();
            Client.progress++;
        } else {
            this.client.state = 0;
            if (code != -1) {
                this.client.resetSession(abort);
            }
        }
        Client.clearStatusText();
        this.client.notifyUi(10, null);
    }

    /**
     * The values are read in run, so this must be called before the thread starts.
     */
    public final void setRegistration(String password, String email, String token) {
        this.mode = (byte) 3;
        this.regPassword = password;
        this.regEmail = email;
        this.regToken = token;
    }
}
