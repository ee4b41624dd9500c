/*
 * Runs one client session of a binary instant-messaging protocol, plus the side HTTP requests it
 * needs, over J2ME StreamConnections. connect opens the main socket, either directly or through an
 * HTTP CONNECT tunnel. run, started by startThread, reads packets with 8-byte headers through
 * readPacket and dispatches them by type byte to the Client listener; the send methods build
 * packets with ProtocolPacket and push them through writeBytes on the same output stream. The HTTP
 * work (server lookup, token, registration, captcha, adverts, images, JSON) goes through
 * doHttpGet, sendPost or fetchImageBytes, which hold lock and use a fresh secondary connection and
 * stream pair per exchange. The state field links all paths: failures on the main socket end in
 * disconnect or, inside connect, a direct listener reset, and both go through listener.lock with
 * syncing raised.
 */
package unnamed;

import renralia.StartupThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class GaduConnection implements Runnable{
    /**
     * Number of user-list chunks received so far in the current import; run divides it by
     * chunkTotal to get the progress percentage.
     */
    private int				            chunkIndex=0;
    /**
     * Estimated chunk count for import progress; run adds one whenever chunkIndex catches up with
     * it, so the percentage shown stays below 100.
     */
    private int				            chunkTotal=4;
    /**
     * Monitor held by sendPost, doHttpGet and fetchImageBytes, so only one HTTP exchange at a time
     * uses the shared secondary streams and the scratch buffer.
     */
    private Object			            lock=new Object();
    /**
     * Traffic counters shared by every instance; each write adds its payload plus a fixed 54, and
     * packet reads also add 54.
     */
    private static int			        bytesRead=0;
    private static int			        bytesWritten=0;
    /**
     * 0 means no main socket; 1 is set once the socket is open and again on login. run keeps
     * reading only while it is at least 1.
     */
    private int				            state=0;
    /**
     * host and hostPort are filled by fetchServerAddress and checked by hasValidHost before
     * connect; the advert and banner fields are filled by loadAdvert and loadBanner.
     */
    private String                      host = null, hostPort = null,  advertImageUrl="", advertLink="", bannerImageUrl="", bannerLink="";
    public String                       alignment=null;
    private int                         port = 0;
    /**
     * tcpConnection carries the binary protocol; primaryConnection is the latest HTTP connection;
     * firstConnection is the first one reconnectSecondary opened, and that method never closes it.
     */
    private StreamConnection            tcpConnection = null, primaryConnection = null, firstConnection=null;
    /**
     * run and readPacket compare their captured stream with inputStream to tell whether their
     * connection is still the current one.
     */
    private InputStream                 inputStream = null, secondaryInput = null;
    private OutputStream                outputStream = null, secondaryOutput = null;
    /**
     * Login hash that hashKey derives from secretKey and the server's seed; sendLogin puts it in
     * the login packet.
     */
    private int                         sessionSeed = 0;
    private Client                      listener;
    /**
     * userId stays -1 until setUin; nextSearchStart is taken from the last search reply and used
     * by sendSearch when only the next page is asked for.
     */
    private int                         hashSeed = 0, userId = -1, timeout=60, nextSearchStart = 0;
    private String                      secretKey = null, cookie=null;
    /**
     * Collects the chunks of a multi-packet user-list reply until the final chunk arrives, then is
     * parsed and dropped.
     */
    private BufferStream                pendingChunks = null;
    private String                      multipartBoundary="---------------------------195992500324979";
    /**
     * Bytes of the current POST request; reset whenever a new secondary connection is opened.
     */
    private long                        bytesSent=0;
    private String                      tokenId=null;
    private Thread                      thread=null;
    /**
     * 128-byte scratch array for body reads in readResponse; every caller of readResponse holds
     * lock.
     */
    private byte[]                      buffer=new byte[128];
    private String                      authLogin=null, authPassword=null;
    /**
     * handshakeDone becomes true after readPacket has checked that the first packet has type 1.
     */
    public boolean                      ready=false, handshakeDone=false;
    /**
     * Cache for checkAvailable, so the probe of InputStream.available() runs only once per
     * instance.
     */
    private boolean                     availableChecked=false, availableSupported=true;


	/**
	 * Decides once whether available() can size reads; readPacket uses the answer to read exactly
	 * what is buffered instead of one byte at a time.
	 */
	private boolean checkAvailable(InputStream input) {
		if(!availableChecked) {
			// available() is used only when Display.availableSupport is set and the platform name
			// does not contain the listed model string.
			if(Display.availableSupport&&StartupThread.platformName.indexOf("sgh-l700") == -1) {
				try {
					// A probe call: an IOException marks available() as unsupported for this
					// instance.
					if(input!=null) input.available();
					availableSupported=true;
				}
				catch(IOException ex) {
					availableSupported=false;
				}
			}
			else availableSupported=false;
			availableChecked=true;
		}
		return availableSupported;
	}

    /**
     * Opens the main protocol socket and returns 0 on success, -1 otherwise; login happens later,
     * when run receives the server seed.
     */
    public final int connect() {
        int res = -1;
        Client.setStatusText(StartupThread.connecting+"...");

        // Only a closed connection with a plausible host:port, as checked by hasValidHost, is
        // opened; anything else returns -1 at once.
        if(!(state == 0 && this.hasValidHost()))return res;

        try {
            // With a custom proxy, the socket is tunnelled through serverUrl to the same host on
            // port 443, replacing the port that fetchServerAddress found.
            if(StartupThread.customProxy) {
                port = 443;
                if(!openProxyTunnel(true, host, port)) throw new IOException();
            } else {
                // The third Connector.open argument asks for timeout exceptions, so a dead server
                // ends in the catch below instead of hanging.
                this.tcpConnection = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
                this.inputStream = this.tcpConnection.openInputStream();
                this.outputStream = this.tcpConnection.openOutputStream();
            }
            state = 1;
            Client.setStatusText(StartupThread.connected);
            res = 0;
        }
        catch(Exception ex) {
            state = 0;
            Client.setStatusText(StartupThread.connectionFailed);
            synchronized(listener.lock) {
                listener.syncing = true;
                try {
                    listener.resetAndReconnect();
                }
                catch(Exception e) {}
                listener.syncing = false;
            }
        }
        return res;
    }

    /**
     * Fetches a token with HTTP Basic credentials from setLogin and setPassword; returns null when
     * either is empty, on error, or for any status other than 200 or 401.
     */
    public final String requestAuthToken() {
		String token = null;

        if ((authLogin == null) || (authLogin.length() == 0) || (authPassword == null) || (authPassword.length() == 0)) return token;


		try {
			// With 3 retries this can make four requests; a 401 counts as at least 400, so it is
			// retried each time before the check below sees it.
			Settings s = requestWithRetry(StartupThread.blipUsersUrl, "Authorization: Basic "+StartupThread.encodeCredentials(this.authLogin, this.authPassword)+"\r\nAccept: application/json\r\nX-blip-api: 0.02", "1.0", 3);

			if(s.status == 401) return "unauthorized";
			if((s.status == 200) && (s.body != null)) {
				token = s.body;
			}
		}
		catch(Exception ex) {
		}

		return token;
	}

    /**
     * GETs a user record whose URL is built from two fixed parts around auth; the body is returned
     * for any status, and null only when an exception is thrown.
     */
    public final String fetchJson(String auth) {
        try {
            Settings s = requestWithRetry(new StringBuffer(StartupThread.blipGetUserUrl1).append(auth).append(StartupThread.blipGetUserUrl2).toString(), "Authorization: Basic "+StartupThread.encodeCredentials(this.authLogin, this.authPassword)+"\r\nAccept: application/json\r\nX-blip-api: 0.02", "1.0", 3);

            if(s.status == 200) return s.body;
            else return s.body;
        }
        catch(Exception ex) {
        }
        return null;
    }

    public final boolean isReady() {
        return ready;
    }

    /**
     * Reads one HTTP response and returns headers and body together in a BufferStream; returns
     * null on a null stream, end of stream before the blank line, or an unexpected error.
     */
    private BufferStream readResponse(InputStream isIn) {
        if(isIn==null) return null;

        BufferStream stream = null;

        try {
            stream = new BufferStream(this, 128);
            int c = 0;
            int i=0, len=0;
            boolean ready = false;

            // Headers are read one byte at a time so nothing past the blank line is consumed
            // before the body length is known.
            while(!ready) {
                try {
                    c = isIn.read();
                    bytesRead++;
                    if(c != -1) {
                        stream.write(c);

                        // Headers end when bytes i-3..i are CR LF CR LF; the i>4 guard keeps the
                        // look-back inside the buffer.
                        if((i>4)&&(stream.getBuffer()[i]==0x0a)&&(stream.getBuffer()[(i-1)]==0x0d)&&(stream.getBuffer()[(i-2)]==0x0a)&&(stream.getBuffer()[(i-3)]==0x0d)) ready=true;
                        i++;
                    }
                    else {
                        return null;
                    }
                }
                catch(Exception ex) {
                    return null;
                }
            }

            // The status code is the text between the first two spaces, so "HTTP/1.1 404 Not
            // Found" yields "404" and only the headers are returned.
            String header = new String(stream.toString()), len_str=null;
            int index=0;

            try {
                index = header.indexOf(" ")+1;
                len_str = header.substring(index, header.indexOf(" ", index));

                if(len_str.compareTo("404")==0) return stream;

                // The header name is searched in four capitalisations; any other spelling counts
                // as absent.
                index = header.indexOf("Content-Length: ");

				if(index==-1) index = header.indexOf("Content-length: ");
                if(index==-1) index = header.indexOf("content-length: ");
				if(index==-1) index = header.indexOf("content-Length: ");
            }
            catch(Exception ex) {
                return stream;
            }

            if(index==-1) {
                // Without a length, c still holds the last header byte (LF), not -1, so this loop
                // reads until end of stream; a read error also counts as the end.
                while(c!=-1) {
                    try {
                        c = isIn.read();
                        bytesRead++;
                        if(c!=-1) stream.write(c);
                    }
                    catch(Exception ex) {
                        c = -1;
                    }
                }
            } else {
                len_str=null;
                // 16 is the length of "Content-Length: "; the value runs to the next CRLF. An
                // unparsable value leaves len at 0, so no body is read.
                index = index+16;
                try {len = Integer.parseInt(header.substring(index, header.indexOf("\r\n", index)));} catch(Exception ex) {}
                i=0;

                boolean progress=false;
                int asl[]=new int[1];
                asl[0]=0;

                if(len>0) {
                    // The UI gets progress only for bodies over 1000 bytes.
                    if(len>1000) progress=true;
                }

				int j=0, b_left=0, e=0;
                // Reads in blocks of at most 128 bytes. For len 300 the reads are 128, 128 and 44,
                // giving progress values of 42, 85 and 100.
                while(i<len) {
					b_left = len-i;
					if(b_left>128) b_left=128;
                    if((j=isIn.read(buffer, 0, b_left))>0) {
                        bytesRead+=j;
                        i+=j;
                        stream.write(buffer,0,j);
                    }
                    else if(j<0) break;
                    // The one-element array is the payload of UI event 12 and holds the percentage
                    // read so far.
                    asl[0]=(i*100)/len;
                    if(progress) listener.notifyUi(12, asl);

					// A 1 ms sleep every 15 blocks gives other threads a chance to run during long
					// downloads.
					if(e%15==0) {
						try {
							Thread.sleep(1);
						}
						catch(Exception ex) {}
					}
					e++;
                }
                // Event 10 closes the progress display once the body is in.
                if(progress) listener.notifyUi(10, null);
                return stream;
            }
            return stream;
        }
        catch(Exception ex) {
            return null;
        }
    }

    /**
     * Retrying POST: tries up to attempts+1 times while the result has no status, a status of 0 or
     * less, or a status of 400 or more.
     */
    private Settings sendPost(String action, String host, byte[] data, int len, long length, boolean close, boolean fulltxt, String cookie, int attempts, String headers) {
        Object waitNotify = new Object();

        Settings main = null;
        int retry=0;

        while(
            ((retry<=attempts) &&
            (
                (main==null||
                (main!=null &&
                    (main.status>=400||main.status<=0))))
            ))
        {
            // Each attempt forwards action, the content type in host, data and the version in
            // cookie, with len 0, length 0, close and fulltxt false and no extra headers.
            main = sendPost(action, host, data, 0, 0L, false, false, cookie, null);

            retry++;
            // The pause grows with each failure: 1 s, then 2 s, then 3 s. With attempts 3 the
            // waits add up to at most 6 s, and there is no wait after the last try.
            if((retry<=attempts) && (main.status>=400||main.status<=0))
            try {
                synchronized (waitNotify) {
                    waitNotify.wait(retry*1000);
                }
            } catch (Exception ex) {}
        }
        return main;
    }

    /**
     * Sends one POST over a fresh secondary connection and returns the status code and response
     * text in a Settings; on error the status is -1 and the body null.
     */
    private Settings sendPost(String action, String host, byte[] data, int len, long length, boolean close, boolean fulltxt, String cookie, String headers) {
        String response = null;
        int responseCode = -1;

		String action_url = action;

        Settings ret = new Settings(this);
        try {

            synchronized (lock) {
                ByteArrayOutputStream out=null;

                String host_str = action_url.substring(action_url.indexOf("/")+2, action_url.length());
                String hostname = host_str.substring(0, host_str.indexOf("/"));
                String file = host_str.substring(host_str.indexOf("/"),host_str.length());

                String req;

                byte[] req_b;
                int i=0;

                // A null content type means raw mode: the first len bytes of data go out
                // unchanged, with no HTTP headers added.
                if(host==null) {
                    req_b = data;
                    bytesSent+=len;
                } else {
                    long length_n=0;
                    if(data!=null) length_n+=data.length;
                    // Content-Length is length when it is positive, otherwise the size of data, or
                    // 0 when there is neither.
                    if(length>0) length_n=length;

                    // cookie is written after "HTTP/" as the protocol version; every shown caller
                    // passes "1.0".
                    req = new StringBuffer().append("POST http://").append(hostname).append(file).append(" HTTP/").append(cookie).append("\r\n").toString();

                    if(headers!=null) req = new StringBuffer().append(req).append(headers).toString();

                    req = new StringBuffer().append(req).append("Host: ").append(hostname).append("\r\n")
                                    .append("User-Agent: Mobilne Gadu-Gadu ").append(StartupThread.appVersion).append(" (")
                                    .append(StartupThread.userAgent).append(")\r\n")
                                    .append("Accept: text/xml,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/jpeg,*/*;q=0.5\r\n")
                                    .append("Accept-Language: pl,en-us;q=0.7,en;q=0.3\r\n")
                                    .append("Accept-Charset: ISO-8859-2,utf-8;q=0.7,*;q=0.7\r\n")
                                    .append("Keep-Alive: 300\r\n")
                                    .append("Connection: keep-alive\r\n")
                                    .append("Cookie: lang=pl").toString();
                                    // The host argument is used here as the Content-Type value.
                                    req = new StringBuffer().append(req).append("\r\nContent-Type: ")
                                    .append(host).append("\r\n")
                                    .append("Referer: http://").append(hostname).append("/\r\n")
                                    .append("Content-Length: ").append(length_n).append("\r\n\r\n").toString();

                    // The buffer holds the header text, the data and four more bytes (CR LF CR LF)
                    // after the body; those four bytes are not part of Content-Length.
                    final String endctrl="\r\n\r\n";
                    i=req.length();

                    if(data!=null) i+=data.length;
                    i+=endctrl.length();
                    req_b = new byte[i];
                    i=0;

                    if(host!=null) {
                        // Each char is cast to a byte, keeping only its low 8 bits, so header text
                        // must be single-byte characters.
                        for(int j=0; j<req.length(); j++) req_b[i+j]=(byte)req.charAt(j);
                        i=req.length(); bytesSent+=req.length();
                    }
                    if(data!=null) {
                        for(int j=0; j<data.length; j++) {
                            req_b[i+j]=data[j];
                        }
                        i+=data.length;
                        bytesSent+=data.length;
                    }

                    if(host!=null) {
                        for(int j=0;j<endctrl.length();j++)req_b[i+j]=(byte)endctrl.charAt(j);
                        bytesSent+=endctrl.length();
                    }
                }

                // After each completed exchange the streams are set to null, so in practice every
                // request opens a new connection here.
                if((primaryConnection==null)||(secondaryInput==null)||(secondaryOutput==null)) {
                    reconnectSecondary();
                    secondaryInput = primaryConnection.openInputStream();
                    secondaryOutput = primaryConnection.openOutputStream();
                    bytesSent=0;
                }

                if(host==null) {
                    secondaryOutput.write(req_b,0,len);
                    secondaryOutput.flush();
                    bytesWritten+=len; bytesWritten+=54;
                } else {
                    secondaryOutput.write(req_b, 0, req_b.length);
                    secondaryOutput.flush();
                    bytesWritten+=req_b.length; bytesWritten+=54;
                }

                String response_full = "";

                // With close set, no response is read and the streams stay open; the response
                // stays empty and the status stays -1.
                if(!close) {
                    out = readResponse(secondaryInput);
                    response_full = out.toString();
                    out.close();
                    bytesRead+=54;
                    try {secondaryOutput.close();} catch(Exception ex) {}

                    secondaryOutput=null;
                    secondaryInput.close();
                    secondaryInput=null;
                }

                if((response_full!=null)&&(response_full.length()>0)) {
                    i=response_full.indexOf(" ")+1;
                    // The status code is the text between the first and second spaces: "HTTP/1.0
                    // 200 OK" gives 200.
                    responseCode = Integer.parseInt(response_full.substring(i, response_full.length()).substring(0, response_full.substring(i, response_full.length()).indexOf(" ")));
                    req = response_full.substring(i,response_full.length());
                    req = req.substring(req.indexOf(" ")+1,req.length());
                    // The body is everything after the first blank line; fulltxt keeps the whole
                    // response text instead.
                    req = req.substring(req.indexOf("\r\n\r\n")+4,req.length());
                    if(!fulltxt) response_full=req;
                }
                response = response_full;
            }
        }
        catch(Exception ex) {
            // Closing and clearing the streams on error makes the next request open a new
            // connection.
            try {
                secondaryOutput.close();
                secondaryOutput=null;
                secondaryInput.close();
                secondaryInput=null;
            }
            catch(Exception e) {

            }
        }

        ret.body=response;
        ret.status=responseCode;
        return ret;
    }

    /**
     * Asks the server for a registration token, stores its id in tokenId, and passes the token
     * image to the UI as event 23.
     */
    public final void loadCaptcha() {
        Image image=null;
        // A bodiless form POST that is tried up to four times.
        Settings res = sendPost(StartupThread.tokenUrl, "application/x-www-form-urlencoded", null, 0, 0, false, false, "1.0", 3, null);

        if ((res.body != null) && (res.status == 200)) {
            Tokenizer tok = null;
            tokenId=null;
            tok = new Tokenizer(res.body);
            // Two space-separated fields and the rest of that line are skipped before the id
            // lines.
            tok.nextUntil(" ");
            tok.nextUntil(" ");
            String token_id=tok.nextUntil("\n");
            if(token_id==null) return;
            tokenId = token_id.substring(0, token_id.length()-1);
            // The id is the first later line of at least 32 characters; reaching the end of the
            // text aborts without an image.
            tokenId = tok.nextUntil("\n");
            if(tokenId==null) return;
            while(tokenId.length()<32) if((tokenId=tok.nextUntil("\n"))==null) return;
            // The last character, the CR in front of the line's LF, is removed.
            tokenId = tokenId.substring(0, tokenId.length()-1);

            if(res.body.indexOf("http://") == -1) return;
            String imageUrl = res.body.substring(res.body.indexOf("http://"), res.body.length());

            if(imageUrl!=null) {
                if(imageUrl.indexOf(" ")!=-1) imageUrl = imageUrl.substring(0, imageUrl.indexOf(" "));
                if(imageUrl.indexOf('\r')!=-1) imageUrl = imageUrl.substring(0, imageUrl.indexOf('\r'));

                if(!imageUrl.startsWith(new StringBuffer("http://").append(StartupThread.hostPrefix).toString())) {
                    int pos=imageUrl.indexOf('/', 8);
                    int i=imageUrl.indexOf('.');

                    imageUrl = new StringBuffer("http://").append(StartupThread.hostPrefix).append(imageUrl.substring(i+1, pos)).append("/register").append(imageUrl.substring(pos, imageUrl.length())).toString();
                }

                image=loadImage(new StringBuffer(imageUrl).append("?type=png&tokenid=").append(tokenId).toString());
            }
            if(image!=null) listener.notifyUi(23, image);
        }
        return;
    }

    /**
     * Posts the registration form and returns the new account number, or -1 when the marker is
     * missing or anything fails.
     */
    private int submitRegistration(String password, String email, String code, int secret) {
        int uin = -1;

        try {
            String req = new StringBuffer("pwd=")
                            .append(password).append("&email=")
                            .append(email).append("&tokenid=")
                            .append(tokenId).append("&tokenval=")
                            .append(code).append("&code=")
                            .append(secret).toString();

            String value=null;

            // attempts is 0, so the registration is sent exactly once.
            Settings res = sendPost(StartupThread.registerUrl, "application/x-www-form-urlencoded", req.getBytes(),0,0 ,false, false, "1.0", 0, null);
            value=res.body;

            if(value.indexOf("reg_success:")==-1) return -1;
            String reg_success="reg_success:";
            // Everything after "reg_success:" up to a space or CR is the number:
            // "reg_success:12345\r\n" gives 12345.
            value = value.substring(value.indexOf(reg_success)+(new String(reg_success).length()),value.length());
            if(value.indexOf(" ")!=-1) value =value.substring(0,value.indexOf(" "));
            if(value.indexOf('\r')!=-1) value =value.substring(0,value.indexOf('\r'));
            uin = Integer.valueOf(value).intValue();
            return uin;
        }
        catch(Exception ex) {}
        return -1;
    }

    /**
     * Builds the numeric code sent with a registration from the email and password, starting from
     * -1 and rotating the hash 8 bits per character.
     */
    public final int register(String password, String email, String code) {
        int hash = -1;

        char email_c[] = email.toCharArray();
        char password_c[] = password.toCharArray();

        int x, y, z;
        for(int i=0; i<email.length(); i++){
            z = (byte)email_c[i];
            y = hash;
            y ^= z;
            y += z << 8;
            x = y;
            y <<= 8;
            // One step with email "a" (97) from hash -1: -1^97 = -98, plus 97<<8 gives 24734, then
            // 24734<<8 = 6331904, and 24734>>24 = 0, so the hash becomes 6331904.
            hash = ((y|(x >> (32-8))));
        }

        // the password loop advances two characters per step
        for(int i=0; i<password.length(); i++){
            z = (byte)password_c[i];
            y = hash;
            y ^= z;
            y += z << 8;
            i++;
            x = y;
            y <<= 8;
            // x >> 24 is an arithmetic shift, so when x is negative the bits ORed in at the bottom
            // are ones, not the rotated-out bits.
            hash = (y|(x >> (32-8)));
        }

        // The code must be non-negative; negating Integer.MIN_VALUE overflows back to itself, so
        // that one value stays negative.
        if(hash<0) hash=-hash;
        return submitRegistration(password, email, code, hash);
    }

    /**
     * Opens serverUrl as the main connection and asks it, with an HTTP CONNECT, to tunnel to
     * hostname:port; returns true only on a 200 reply.
     */
    private boolean openProxyTunnel(boolean tls, String hostname, int port) {
        try {
            String connect = "CONNECT "+hostname;
            int i=0; byte[] req_b;
            // Port 0 leaves ":port" out; the User-agent line carries the version, platform, user
            // agent and uid.
            if(port!=0) connect = new StringBuffer(connect).append(":").append(port).toString(); connect = new StringBuffer(connect).append(" HTTP/1.0\r\nUser-agent: ").append(StartupThread.appVersion).append("_").append(StartupThread.platformName).append(" (").append(StartupThread.userAgent).append(")").append(" uid=").append(userId).append("\r\n\r\n").toString();

            // The tunnel becomes tcpConnection and its streams, so after a true result the
            // protocol packets travel through it.
            tcpConnection = (StreamConnection) Connector.open(StartupThread.serverUrl, Connector.READ_WRITE, true);
            inputStream = tcpConnection.openInputStream();
            outputStream = tcpConnection.openOutputStream();

            req_b=connect.getBytes();

            // connect.length() bytes are written, which equals the encoded size only while every
            // character is a single byte.
            outputStream.write(req_b, 0, connect.length());
            outputStream.flush();
            bytesWritten+=connect.length();

            BufferStream stream;
            InputStream inputStream = this.inputStream;
            try {
                stream = new BufferStream(this, 128);
                int c;
                i = 0;
                boolean ready = false;

                // The proxy reply is read byte by byte up to the blank line, so no protocol bytes
                // after it are taken from the stream.
                while(!ready) {
                    try {
                        c = inputStream.read();

                        bytesRead++;
                        if(c != -1) {
                            stream.write(c);
                            if((i>4)&&(stream.getBuffer()[i]==0x0a)&&(stream.getBuffer()[(i-1)]==0x0d)&&(stream.getBuffer()[(i-2)]==0x0a)&&(stream.getBuffer()[(i-3)]==0x0d)) ready=true;
                            i++;
                        }
                        else return false;
                    }
                    catch(Exception ex) {
                        return false;
                    }
                }
                String header = new String(stream.toString());
                stream.close();

                // Both HTTP/1.0 and HTTP/1.1 success lines are accepted; any other reply returns
                // false.
                i=header.indexOf("HTTP/1.0 200");
                if(i==-1) i=header.indexOf("HTTP/1.1 200");
                if(i!=-1) return true;
            }
            catch(Exception ex) {}

        }
        catch(Exception ex) {

        }
        return false;
    }

    /**
     * Opens a new HTTP connection to serverUrl in primaryConnection, first closing the previous
     * one unless it is the first connection ever opened here.
     */
    private void reconnectSecondary() throws IOException {
        if((this.primaryConnection!=null)&&(this.primaryConnection!=this.firstConnection)) {
            this.primaryConnection.close(); this.primaryConnection=null;
        }
        this.primaryConnection = (StreamConnection) Connector.open(StartupThread.serverUrl, Connector.READ_WRITE, true);
        if(this.firstConnection==null) this.firstConnection=this.primaryConnection;
    }

    /**
     * Writes a GET request with an absolute URL on a newly opened secondary connection; the
     * response is left for the caller to read, and any exception returns false.
     */
    private boolean sendGetRequest(String hostname, String action, String file, String cookie) {
        try {
            String req = "GET http://";
            byte[] req_b;
            req = new StringBuffer(req).append(hostname).append(file).toString();
            req = new StringBuffer(req).append(" HTTP/").append(cookie).append("\r\n").append("User-agent: ").append(StartupThread.appVersion).append("_").append(StartupThread.platformName).append(" (").append(StartupThread.userAgent).append(") uid=").append(userId).append("\r\n").toString();
            if(action!=null) req = new StringBuffer(req).append(action).append("\r\n").toString();
            req = new StringBuffer(req).append("Host: ").append(hostname).append("\r\n\r\n").toString();

            reconnectSecondary();

            secondaryInput = this.primaryConnection.openInputStream();
            secondaryOutput = this.primaryConnection.openOutputStream();

            req_b=req.getBytes();

            secondaryOutput.write(req_b, 0, req.length());
            secondaryOutput.flush();
            bytesWritten+=req.length();
        }
        catch(Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * Retrying GET: up to attempts+1 tries with a fixed 1 s pause after each failure except the
     * last; attempts 0 means a single request.
     */
    public final Settings requestWithRetry(String host, String action, String cookie, int attempts) {
        Object waitNotify = new Object();

        Settings main = null;
        int retry=0;

        while(
            ((retry<=attempts) &&
            (
                (main==null||
                (main!=null &&
                    (main.status>=400||main.status<=0))))
            ))
        {
            // The first argument is the full URL, the second extra header lines and the third the
            // HTTP version, in the same order as doHttpGet's parameters.
            main = doHttpGet(host, action, cookie);

            retry++;
            if((retry<=attempts) && (main.status>=400||main.status<=0))
            try {
                synchronized (waitNotify) {
                    waitNotify.wait(1000);
                }
            } catch (Exception ex) {}
        }
        return main;
    }

    /**
     * Performs one GET under lock and returns the status code and the decoded body after the
     * headers; any error leaves the status at -1 and the body null.
     */
    private Settings doHttpGet(String action, String host, String cookie) {
        String response = null;
        int responseCode = -1;

		String action_url = action;

        Settings ret = new Settings(this);
        try {
            synchronized (lock) {
				String host_str = action_url.substring(action_url.indexOf("/")+2, action_url.length());
				String hostname = host_str.substring(0, host_str.indexOf("/"));
				String file = host_str.substring(host_str.indexOf("/"),host_str.length());

				// If the request cannot be sent, ret comes back without a body or status set here.
				if(!sendGetRequest(hostname, host, file, cookie)) return ret;

                BufferStream out;
                byte buf[];
				int i, len=0, j, b1,b2;
				char t_array[];


                // A null from readResponse makes the next line throw, so the catch leaves status
                // -1 and a null body.
                out = readResponse(secondaryInput);
                buf=out.getBuffer();
                len=out.size();
                t_array=new char[len];
                i=j=0;

                // decode two-byte UTF-8 sequences, other bytes are taken as they are
                while(i < len) {
                    b1 = buf[i];
                    if((buf[i] & 0xC0) == 0xC0 && i+1<len)
                        if((buf[i+1] & 0x80) == 0x80) {
                            // Example: bytes C4 85 give 0x04 and 0x05, and (4<<6)|5 = 0x105, one
                            // char for two bytes.
                            b1 = buf[i] & 0x1F;
                            b2 = buf[i+1] & 0x3F;
                            b1 = ((b1 << 6) | b2);
                            i++;
                        }
                    t_array[j++] = (char)b1;
                    i++;
                }

                String text=new String(t_array,0,j);

                out.close();
                bytesRead+=54;
                secondaryOutput.close();

                secondaryOutput=null;
                secondaryInput.close();
                secondaryInput=null;

                i=text.indexOf(" ")+1;
                // The status is the text between the first two spaces and the body everything
                // after the first blank line, as in sendPost.
                responseCode = Integer.parseInt(text.substring(i, text.length()).substring(0, text.substring(i, text.length()).indexOf(" ")));
                text = text.substring(i,text.length());
                i=text.indexOf("\r\n\r\n")+4;
                response = text.substring(i,text.length());
            }
        }
        catch(Exception ex) {
        }

        ret.body=response;
        ret.status=responseCode;
        return ret;
    }

    /**
     * Asks the load balancer which server this uin should use, stores its host and port, and
     * returns the HTTP status, or 404 for an unusable address.
     */
    public final int fetchServerAddress() {
        int response=-1;
        try {
            hostPort="";

            String url = new StringBuffer(StartupThread.loadBalancerUrl).append(userId).toString();
            new Settings(this);
            // A single try; the uin is appended to loadBalancerUrl.
            Settings value = requestWithRetry(url, null, "1.0", 0);
            String url_resp = value.body;

            // The status is kept before parsing, so a malformed body still returns the HTTP
            // status, with the failure shown as status text.
            response=value.status;

            String host="";
            url_resp = url_resp.substring(url_resp.indexOf(" ")+1, url_resp.length());
            url_resp = url_resp.substring(url_resp.indexOf(" ")+1, url_resp.length());
            host=url_resp.substring(0, url_resp.indexOf(" ")+1).trim();

            this.host = host.substring(0, host.indexOf(":"));
            this.port = Integer.parseInt(host.substring(host.indexOf(":")+1, host.length()));

            this.hostPort = new StringBuffer(this.host).append(":").append(port).toString();

            // A rejected address clears all three fields, so connect will refuse to run.
            if(this.hasValidHost()) {
                Client.setStatusText(StartupThread.serverFound);
            } else {
                this.host = null;
                this.port = 0;
                this.hostPort = null;
                response=404;
            }
        }
        catch(Exception ex) {
            Client.setStatusText(StartupThread.connectionFailed);
        }
        return response;
    }



    // hash of the secret key mixed with the seed sent by the server
    private static int hashKey(char key[], int seed) {
        // Mixes each key character into the seed and rotates the hash by its own low 5 bits. Key
        // "A" with seed 0 gives 0xFAFD060A after a rotation by 2.
        int hash = seed, temp = 0, shift;

        try {
            for(int i=0; i<key.length; i++) {
                // temp keeps its upper bytes from the previous character; only the low byte is
                // cleared before the new char is ORed in.
                temp&=0xFFFFFF00;
                temp|=key[i];
                hash^=temp;
                hash+=temp;
                temp<<=8;
                hash^=temp;
                temp<<=8;
                hash-=temp;
                temp<<=8;
                hash^=temp;
                shift=hash&0x1F;
                // A shift of 0 gives hash>>>32, which Java treats as a shift by 0, so the OR
                // leaves the hash unchanged.
                hash=((hash<<shift)|(hash>>>(32-shift)));
            }
        }
        catch(Exception ex) {}

        return hash;
    }

    /**
     * Sends the login packet only while the socket is open (state 1); 0 means the packet was
     * passed to sendRaw, and a failed write instead triggers disconnect.
     */
    public final int sendLogin(int status, String description, boolean friendsOnly) {
        int result = -1;
        try {
            if(state==1) {
                // sessionSeed is valid only after run has handled the seed packet (type 1).
                byte data[] = (new ProtocolPacket()).buildLoginPacket(userId, sessionSeed, StartupThread.countryCode, status, description, friendsOnly);
                sendRaw(data);
                result=0;
            }
        } catch(Exception ex) {}
        return result;
    }

    /**
     * Asks for the stored contact list; the reply comes back as type-16 packets and is assembled
     * in run.
     */
    public final void requestUserList() {
        Client.setStatusText(StartupThread.importOnGoing);

        ProtocolPacket gg = new ProtocolPacket();
        byte[] data = gg.buildUserListGetPacket((byte)2);

        writeBytes(data, data.length);
    }

    public final void sendUserListPut(byte[] list) {
        // The list may be split over several packets, which are written in order.
        Vector packets = ProtocolPacket.buildUserListPut(list);
        for (int i = 0; i < packets.size(); i++) {
            byte[] data = (byte[]) packets.elementAt(i);
            writeBytes(data, data.length);
        }
    }

    public final void sendStatus(int status, boolean friendsOnly, String description) {
        sendRaw((new ProtocolPacket()).buildStatusPacket(status, description, friendsOnly));
    }

    public final void sendPacketList(Vector sendQueue) {
        byte data[] = ProtocolPacket.buildUserList(sendQueue);
        writeBytes(data, data.length);
    }

    public final void sendContactAdd(Contact contact) {
        byte[] bytes = ProtocolPacket.buildNotifyPacket(contact, true);
        writeBytes(bytes, bytes.length);
    }

    public final void sendContactRemove(Contact contact) {
        byte[] bytes = ProtocolPacket.buildNotifyPacket(contact, false);
        writeBytes(bytes, bytes.length);
    }

    /**
     * Always returns 0; a failed write is handled by writeBytes through disconnect.
     */
    public final int sendChatMessage(int uin, char text[]) {
        byte[] bytes = (new ProtocolPacket()).buildChatPacket(text, uin);
        writeBytes(bytes, bytes.length);
        return 0;
    }

    /**
     * Builds a public-directory query of tab-separated name and value fields, adding only the
     * criteria that are given.
     */
    public final void sendSearch(String firstName, int seq, String lastName, String nick, String city, int gender, int ageFrom, int ageTo, boolean activeOnly, boolean nextPageOnly) {
        String newLine="\t";
        String s_packet="";

        if(firstName!=null) s_packet = new StringBuffer(s_packet).append("firstname").append(newLine).append(firstName).append(newLine).toString();

        if(seq!=0) s_packet = new StringBuffer(s_packet).append("FmNumber").append(newLine).append(seq).append(newLine).toString();

        if(lastName!=null) s_packet = new StringBuffer(s_packet).append("lastname").append(newLine).append(lastName).append(newLine).toString();

        if(nick!=null) s_packet = new StringBuffer(s_packet).append("nickname").append(newLine).append(nick).append(newLine).toString();

        if(city!=null) s_packet = new StringBuffer(s_packet).append("city").append(newLine).append(city).append(newLine).toString();

        if((gender==2)||(gender==1)) s_packet = new StringBuffer(s_packet).append("gender").append(newLine).append(gender).append(newLine).toString();

        if((ageFrom>0) || (ageTo>0)) {
            Calendar cal;
            int age1=0, age2=0, temp=0, x=0;
            Date date;

            date = new Date();
            cal = Calendar.getInstance();
            cal.setTime(date);
            x = cal.get(Calendar.YEAR);

            // Ages become birth years: in year Y, ageFrom 20 and ageTo 30 give Y-20 and Y-30,
            // swapped so the field reads "birthyear\t<Y-30> <Y-20>\t".
            if(ageFrom>0) age1=x-ageFrom;
            if(ageTo>0) age2=x-ageTo;

            s_packet = new StringBuffer(s_packet).append("birthyear").append(newLine).toString();

            // With only ageFrom given, age2 is 0, so the swap leaves age1 at 0 and only one year
            // is written.
            if(age1>age2) {
                temp=age1;
                age1=age2;
                age2=temp;
            }
            if(age1>0) s_packet = new StringBuffer(s_packet).append(age1).toString();
            if(age2>0) {
                if(age1>0) s_packet = new StringBuffer(s_packet).append(" ").toString();
                s_packet = new StringBuffer(s_packet).append(age2).toString();
                s_packet = new StringBuffer(s_packet).append(newLine).toString();
            } else {
                s_packet = new StringBuffer(s_packet).append(newLine).toString();
            }
        }
        if(activeOnly) s_packet = new StringBuffer(s_packet).append("ActiveOnly").append(newLine).append("1").append(newLine).toString();

        // A fresh search starts at 0; a next-page request continues from the offset in the last
        // reply.
        byte[] bytes = (new ProtocolPacket()).buildSearchPacket(!nextPageOnly?0:nextSearchStart, s_packet);
        writeBytes(bytes, bytes.length);
    }


    public final void requestPublicProfile() {
        byte[] bytes = (new ProtocolPacket()).buildProfileReadPacket();
        writeBytes(bytes, bytes.length);
    }

    /**
     * Writes the public profile with the same tab-separated layout; age is sent unchanged as the
     * birthyear value.
     */
    public final void sendProfileUpdate(String firstName, String lastName, String nick, int age, String city, int sex) {
        String newLine="\t";
        String s_packet="";

        if(firstName!=null) s_packet = new StringBuffer(s_packet).append("firstname").append(newLine).append(firstName).append(newLine).toString();
        if(lastName!=null) s_packet = new StringBuffer(s_packet).append("lastname").append(newLine).append(lastName).append(newLine).toString();
        if(nick!=null) s_packet = new StringBuffer(s_packet).append("nickname").append(newLine).append(nick).append(newLine).toString();
        if(sex>0) s_packet = new StringBuffer(s_packet).append("gender").append(newLine).append(sex).append(newLine).toString();
        if(age>0) s_packet = new StringBuffer(s_packet).append("birthyear").append(newLine).append(age).append(newLine).toString();
        if(city!=null) s_packet = new StringBuffer(s_packet).append("city").append(newLine).append(city).append(newLine).toString();

        byte[] bytes = (new ProtocolPacket()).buildProfileWritePacket(s_packet);
        writeBytes(bytes, bytes.length);
    }

    public final void setTimeout(int timeout) {
        this.timeout = 60;
    }

    /**
     * Closes the main socket and resets the listener: resetSession for a timeout, otherwise
     * resetAndReconnect; close errors are ignored.
     */
    public final void disconnect(boolean timeout) {
        try {
            if(thread != null) {
                thread=null;
            }
            // Setting state to 0 ends the reader loop in run after its current read.
            state = 0;
            if(inputStream != null) inputStream.close();
            inputStream = null;
            if(outputStream != null) outputStream.close();
            outputStream = null;
            if(tcpConnection != null) tcpConnection.close();
            tcpConnection = null;
        }
        catch(Exception ex) {

        }
        if(listener != null) {
            // syncing is raised under listener.lock for the length of the reset, as in connect.
            synchronized(listener.lock) {
                listener.syncing = true;
                try {
                    if(timeout) {
                        listener.resetSession(timeout);
                    }
                    else {
                        listener.resetAndReconnect();
                    }
                }
                catch(Exception ex) {

                }
                listener.syncing = false;
            }
        }
    }

    /**
     * Fetches an HTML snippet for url+uin and returns the image URL, the link target and the
     * alignment, or null when the status is not 200 or no link or image tag is found.
     */
    private String[] parseLinkImage(String url) {
        String[] res=null;
        if((url==null)||(url.length()==0)) return res;

        try {
            int code=0;
            new Settings(this);

            String body = null;

            Settings value = requestWithRetry((new StringBuffer(url).append(userId).toString()), null, "1.0", 0);
            body = value.body;

            code=value.status;

            String str=null, img="", align=null;
            int i=0;

            if(code!=200) return null;
            res = new String[3];

            // indexOf must be above 0, so a tag at the very start of the body counts as missing;
            // three quote styles are tried.
            if(body.indexOf("<a href='")>0) {
                str = body.substring(body.indexOf("<a href='")+9,body.length());
                str = str.substring(0,str.indexOf("'>"));
            }
            else {
                if(body.indexOf("<a href=\"")>0) {
                    str = body.substring(body.indexOf("<a href=\"")+9,body.length());
                    str = str.substring(0,str.indexOf("\">"));
                }
                else {
                    if(body.indexOf("<a href=")>0) {
                        str = body.substring(body.indexOf("<a href=")+8,body.length());
                        str = str.substring(0,str.indexOf(">"));
                    }
                    else {
                        return null;
                    }
                }
            }

            // A "gg:<number>@..." link turns the number into a pending contact flagged 0x40; a
            // link without "@" throws and the method returns null.
            if(str.startsWith("gg:")) {
                String _s = str.substring(3, str.indexOf("@"));
                i = TextUtil.parseInt(_s);
                if(i>0) {
                    Client.pendingContact = new Contact(i, null, false);
                    Client.pendingContact.setFlag((byte) 0x40);
                }
            }

            if(body.indexOf("<img src=")>0) {
                String img_s="";
                if(body.indexOf("<img src='")>0) {
                    img_s = body.substring(body.indexOf("<img src='")+10,body.length());
                    img_s = img_s.substring(0,img_s.indexOf("' "));
                }
                else {
                    if(body.indexOf("<img src=\"")>0) {
                        img_s = body.substring(body.indexOf("<img src=\"")+10,body.length());
                        img_s = img_s.substring(0,img_s.indexOf("\" "));
                    }
                    else {
                        if(body.indexOf("<img src=")>0) {
                            img_s = body.substring(body.indexOf("<img src=")+9,body.length());
                            img_s = img_s.substring(0,img_s.indexOf(" "));
                        }
                    }
                }
                img=img_s;

                // alt=+5 skips `alt="`; the value ends at the next double quote, or the next
                // single quote when there is none. With an empty link, alt becomes the link;
                // otherwise it names the pending contact.
                if(body.indexOf("alt=")>0) {
                    try {
                        i = body.indexOf("alt=");
                        if((i=body.indexOf("\"", i+5)) == -1) i=body.indexOf("'", body.indexOf("alt=")+5);
                        String altText = body.substring(body.indexOf("alt=")+5,i);
                        if(str.length()==0) str=altText;
                        else {
                            if(Client.pendingContact!=null) Client.pendingContact.nickname=altText;
                        }
                    } catch(Exception ex) {}
                }
                // align=+7 skips `align="` in the same way; the value is lowercased.
                if(body.indexOf("align=")>0) {
                    try {
                        i = body.indexOf("align=");
                        if((i=body.indexOf("\"", i+7)) == -1) i=body.indexOf("'", body.indexOf("align=")+7);
                        align = body.substring(body.indexOf("align=")+7,i);
                        align = align.toLowerCase();
                    } catch(Exception ex) {}
                }
            }
            else {
                return null;
            }

            res[0] = img;
            res[1] = str;
            res[2]=align;
        }
        catch(Exception ex) {
            res = null;
        }

        return res;
    }

    /**
     * On null the previous advert values are kept.
     */
    public final void loadAdvert(String parseUrl) {
        String[] parse = parseLinkImage(parseUrl);

        if(parse==null) return;

        advertImageUrl = parse[0];
        advertLink = parse[1];
    }

    /**
     * Like loadAdvert, but also takes the alignment as the public alignment field.
     */
    public final void loadBanner(String parseUrl) {
        String[] parse = parseLinkImage(parseUrl);
        if(parse==null) return;

        bannerImageUrl = parse[0];
        bannerLink = parse[1];

        alignment=parse[2];
    }


    public GaduConnection(Client listener) {
        new StringBuffer("\r\n--").append(multipartBoundary).append("--\r\n").toString();
        new StringBuffer("\r\n\r\n--").append(multipartBoundary).append("\r\nContent-Disposition: form-data; name=\"update[body]\"\r\n").toString();
        // The fields are still null here, so host, hostPort, secretKey and authPassword become
        // empty strings and hasValidHost is false until fetchServerAddress runs.
        this.host = host==null?"":host;
        this.hostPort = hostPort==null?"":hostPort;
        this.secretKey = secretKey==null?"":secretKey;
        this.authPassword = authPassword==null?"":authPassword;
        cookie=null;
        this.listener = listener;
    }

    public static int getBytesRead() {
        return bytesRead;
    }

    public static int getBytesWritten() {
        return bytesWritten;
    }

    public final boolean isConnected() {
        if(state >= 1) return true;
        return false;
    }

    // reads from the stream its reader was started on; one that is no longer this.inputStream was closed here
    private byte[] readPacket(InputStream inputStream) {
        // Returns one whole packet (8-byte header plus body), or null after end of stream, a
        // failed read or a bad first packet.
        byte[] packet = new byte[1], header = new byte[8];
        int headerReceived = 0, offset = 0, r, b, len, read = 1;
        boolean ready = false;

        // When available() is usable, the header reads below take what is already buffered instead
        // of one byte at a time.
        ready = checkAvailable(inputStream);
        while(read != 0) {
            headerReceived = 0;
            try {
                try {
                    // The first header byte is read blocking; an IOException on the current stream
                    // is retried after the 100 ms sleep.
                    r = inputStream.read(header, 0, 1);
                    // the end of the stream: the server closed the connection (unless it was closed here)
                    if(r < 0) {
                        if(state >= 1 && inputStream == this.inputStream) disconnect(false);
                        return null;
                    }
                    headerReceived = 1;
                }
                catch(IOException ex) {
                    if(state < 1 || inputStream != this.inputStream) return null;
                    r = -1;
                }
                if(inputStream != null && r>0) {
                    while(headerReceived < 8) {
						// r is capped to the header bytes still missing, so a read never eats into
						// the body.
						if(ready) r=inputStream.available();

                        if(r > 8-headerReceived) r = 8-headerReceived;
                        // nothing buffered yet: wait for the next byte
                        if(r<=0) r = 1;
                        if((r = inputStream.read(header, headerReceived, r)) < 0) break;
                        headerReceived += r;
                    }

                    // End of stream in mid-header returns null without calling disconnect here.
                    if(headerReceived < 8) return null;
                    // The body length comes from header bytes 4 to 7.
                    len = TextUtil.readInt(header, 4);

                    try {
                        packet = new byte[len+8];
                        System.arraycopy(header, 0, packet, 0, 8);

                        // The very first packet must have type 1; otherwise the listener gets
                        // error -1 and the packet is dropped.
                        if(handshakeDone==false) {
                            b=header[0];
                            if(b!=1) {
                                listener.handleErrorCode(-1);
                                return null;
                            }
                            handshakeDone=true;
                        }
                        // read may return fewer bytes than asked, so it is repeated until the body
                        // is complete; end of stream throws and disconnects.
                        for(offset=0; offset<len;) {
                            if((r = inputStream.read(packet, 8+offset, len-offset)) < 0) throw new IOException();
                            offset += r;
                        }
                    }
                    catch(Exception ex) {
                        if(state >= 1 && inputStream == this.inputStream) disconnect(false);
                        return null;
                    }

                    bytesRead+=len+8+54;
                    // Clearing read ends the loop, but the 100 ms sleep below still runs, so each
                    // packet costs at least that long.
                    read = 0;
                }

                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException ex) {
                    // An interrupted sleep disconnects whichever stream is current.
                    disconnect(false);
                    return null;
                }
            }
            catch(IOException ex) {
                if(state >= 1 && inputStream == this.inputStream) disconnect(false);
                return null;
            }
        }
        return packet;
    }

    /**
     * Sends exactly 8 plus the header's length field, so any bytes beyond that in the array are
     * not sent.
     */
    private void sendRaw(byte[] packet) {
        if(packet == null) return;
        writeBytes(packet, 8+TextUtil.readInt(packet, 4));
    }

    /**
     * A missing output stream or a failed write ends in disconnect(false), which asks the listener
     * to reset and reconnect.
     */
    private void writeBytes(byte[] packet, int length) {
        if(outputStream != null) {
            try {
                outputStream.write(packet, 0, length);
                outputStream.flush();
                bytesWritten+=packet.length;
                bytesWritten+=54;
                return;
            }
            catch(IOException ex) {
                state = 0;
            }
        }
        disconnect(false);
    }

    public final void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public final void setPassword(String password) {
        this.authPassword = password;
    }

    public final void setUin(int userId) {
        this.userId = userId;
    }

    public final void setLogin(String authLogin) {
        this.authLogin = authLogin;
    }

    public final String getAdvertImageUrl() {
        return advertImageUrl;
    }

    public final String getAdvertLink() {
        return advertLink;
    }

    public final String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public final String getBannerLink() {
        return bannerLink;
    }

    /**
     * Returns null when nothing could be downloaded or the bytes are not a decodable image.
     */
    public final Image loadImage(String action) {
        byte[] rawdata = loadImageBytes(action);
        Image result = null;
        if(rawdata == null) return result;
        try {
            result = Image.createImage(rawdata, 0, rawdata.length);
        } catch(Exception ex) {}
        return result;
    }

    /**
     * Up to 5 tries, with a 1 s pause after each failure, the fifth included.
     */
    public final byte[] loadImageBytes(String action) {
        if((action==null)||(action.length()==0)) return null;

        byte[] bytes=null;
        int retry=0;
        Object waitNotify = new Object();

        while(retry<5) {
            if(bytes==null) {
                bytes = fetchImageBytes(action, "1.0");

                retry++;
                if(bytes==null)
                try {
                    synchronized (waitNotify) {
                        waitNotify.wait(1000);
                    }
                } catch (Exception ex) {}
            } else break;
        }
        return bytes;
    }

    private byte[] fetchImageBytes(String url, String cookie) {
        if(url==null) return null;

        String file, hostname;
        byte[] img = null;
        BufferStream out;

        try {
            hostname = url;

            // The URL is split after "//" into hostname and path, as in sendPost.
            hostname = hostname.substring(hostname.indexOf("/")+2, hostname.length());
            file = hostname.substring(hostname.indexOf("/"), hostname.length());
            hostname = hostname.substring(0, hostname.indexOf("/"));

            synchronized (lock) {
                if(!sendGetRequest(hostname, "Accept: image/*", file, cookie)) return null;
                out = readResponse(secondaryInput);
                byte buf[];
                if((buf=out.getBuffer())!=null) {
                    int len=out.size(), i=0;
                    // Without a blank line, i stops at len-4 and becomes len, giving an empty
                    // array; under 4 bytes the size turns negative, and the exception gives null.
                    for(i=0; i<len-4; i++) if((buf[i]==0x0d)&&(buf[i+1]==0x0a)&&(buf[i+2]==0x0d)&&(buf[i+3]==0x0a)) break;

                    i+=4;

                    img=new byte[len-i];
                    System.arraycopy(buf, i, img, 0, img.length);
                    out.close();
                }
                bytesRead+=54;
                secondaryOutput.close();

                secondaryOutput=null;
                secondaryInput.close();
                secondaryInput=null;
            }
        }
        catch(Exception ex) {
            img = null;
        }
        return img;
    }

    public final boolean hasValidHost() {
        try {
            if(this.hostPort.indexOf(".")==-1) return false;
            if(this.hostPort.length()<=(new String("1.1.1.1:1").length())) return false;
            return true;
        }
        catch(Exception ex) {}
        return false;
    }

    /**
     * Reader loop: reads packets from the stream captured at start and dispatches on the type byte
     * until state drops or inputStream is replaced.
     */
    public final void run() {
        byte[] bytes = null;
        int version;
        byte b;

        InputStream input = inputStream;
        Client.setStatusText(StartupThread.awaitingServer);

        // a reader ends with its connection
        while(this.state >= 1 && input == this.inputStream) {
            try {
                bytes = readPacket(input);
                // A null packet just re-checks the loop condition, so a closed or replaced stream
                // ends the loop there.
                if(bytes == null) {
                    continue;
                }

                switch(b=bytes[0]) {
                    case 1:
                        // server seed: derive the login hash
                        hashSeed = ProtocolPacket.readLittleEndianInt(bytes);
                        // sessionSeed is set before listener.sendLogin, so the login packet
                        // carries the hash for this seed.
                        sessionSeed = hashKey(secretKey.toCharArray(), hashSeed);
						

                        if(listener != null) {
                            listener.sendLogin();
                        }
                        break;

                    case 9:
                    case 20:
                    case 22:
                        // Types 9, 20 and 22 report a login failure; state 0 ends this loop after
                        // the listener is told.
                        this.state = 0;
                        if(listener != null) {
                            listener.onNoAccountError();
                        }
                        break;

                    case 3:
                    case 53:
                        Client.clearStatusText();
                        this.state = 1;
                        if(this.listener != null) {
                            this.listener.onLoggedIn();
                        }

                        try {
                            // A RefreshLoop is created for this connection after each login
                            // packet.
                            new RefreshLoop(this);
                        }
                        catch(Exception ex) {

                        }
                        break;

                    case 10:
                        try {
                            if(listener != null) {
                                Message msg = null;
                                ProtocolPacket packet = new ProtocolPacket();
                                msg = packet.parseMessage(bytes);
                                if(msg != null) {
                                    // Messages that parse with null or empty text are dropped.
                                    if(!((msg.text == null) || (msg.text.length() <= 0))) this.listener.receiveMessage(msg);
                                }
                            }

                        }
                        catch(Exception ex) {

                        }
                        break;

                    case 39:
                        try {
                            ProtocolPacket packet = new ProtocolPacket();
                            packet.parseEvent(bytes);

                            if(listener != null && packet.getEventText() != null) {
                                listener.notifyUser(packet.getEventText(), packet.getExecuteUrl());
                            }
                        }
                        catch(Exception ex) {}
                        break;

                    case 50:
                        try {
                            Vector temp = ProtocolPacket.parseContactList(bytes);
                            if(listener != null) {
                                listener.queueRemovals(temp);
                            }
                        }
                        catch(Exception ex) {}
                        break;

                    case 54:
                    case 55:
                        try {
                            ProtocolPacket packet = new ProtocolPacket();
                            Vector temp = packet.parseStatusList(bytes);

                            if(listener != null && temp != null) {
                                // Type 55 carries a list of contacts; type 54 updates a single
                                // contact, the first element.
                                if(b == 55) {
                                    listener.queueContacts(temp);
                                }
                                else {
                                    if(b == 54) {
                                        listener.queueContactUpdate((Contact) temp.elementAt(0));
                                    }
                                }
                            }
                        }
                        catch(Exception ex) {}
                        break;

                    case 11:
                        state = 0;
                        // Type 11 disconnects with the timeout path (resetSession) and ends this
                        // reader at once.
                        disconnect(true);
                        return;

                    case 14:
                        // The parsed reply type chooses the target: 1 is search results with the
                        // next offset, 2 the own profile, 3 a save confirmation.
                        ProtocolPacket p = new ProtocolPacket(); version=p.parseResponse(bytes);
                        if(listener!=null) {
                            if(version==1) {
                                listener.setSearchResults(p.flushContacts());
                                nextSearchStart=p.getNextStart();
                            }
                            else {
                                if(version==2) listener.setOwnProfile(p.flushContacts());
                                else {
                                    if(version==3) listener.showMessage(StartupThread.saveOk);
                                }
                            }
                        }
                        break;
                    case 16:
                        try {
                            // Byte 8, just after the header, is the subtype of a user-list reply:
                            // 0 export done, 4 more chunks follow, 6 last chunk.
                            int c = bytes[8];
                            switch(c) {
                                case 0: {
                                    Client.clearStatusText();
                                    listener.notifyUi(33, listener.exportNote);
                                    break;
                                }
                                case 4: {
                                    Client.setStatusText(StartupThread.importOnGoing);

                                    if(pendingChunks==null) {
                                        pendingChunks = new BufferStream(this, bytes.length);
                                        pendingChunks.write(bytes);

                                        listener.notifyUi(9, StartupThread.gettingContacts);
                                    }
                                    else {
                                        // Later chunks skip their 8-byte header and subtype byte,
                                        // so the buffer holds one header followed by all the
                                        // payloads.
                                        pendingChunks.write(bytes, 9, bytes.length-9);
                                    }

                                    if(listener.state == 2) {
                                        // Progress runs 0, 25, 50, 75; then chunkTotal grows to 5
                                        // and 6, giving 80, then 83.
                                        listener.notifyUi(11, new Integer((chunkIndex*100)/chunkTotal));
                                    }

                                    chunkIndex++;

                                    if(chunkIndex>(chunkTotal-1)) chunkTotal+=1;
                                    break;
                                }
                                case 6: {
                                    Client.setStatusText(StartupThread.importOnGoing);

                                    if(pendingChunks==null) {
                                        pendingChunks = new BufferStream(this, bytes.length);
                                        pendingChunks.write(bytes);

                                        listener.notifyUi(9, StartupThread.gettingContacts);
                                    }
                                    else {
                                        pendingChunks.write(bytes, 9, bytes.length-9);
                                    }
                                    System.gc();

                                    ProtocolPacket gg_packet = new ProtocolPacket();
                                    // The whole buffer, including the first chunk's header, is
                                    // parsed at once.
                                    Vector temp = gg_packet.parseExport(pendingChunks.getBuffer());

                                    pendingChunks.close();
                                    pendingChunks=null;

                                    System.gc();
                                    Client.clearStatusText();

                                    // chunkIndex is reset for the next import.
                                    chunkIndex=0;

                                    listener.notifyUi(10, null);
                                    listener.setImportedList(temp);
                                    break;
                                }
                            }
                        }
                        catch(Exception ex) {}

                        break;

                }
                // A garbage collection is requested after every packet.
                System.gc();
            }
            catch(Exception ex) {
            }
        }
    }

    /**
     * Starts run on a new thread; that thread is not stored in the thread field, which only
     * setThread fills.
     */
    public final void startThread() {
        try {
            Thread thread = new Thread(this);
            thread.start();
        } catch(Exception ex) {}
    }

    /**
     * Package-level static accessors let other classes read or set this connection's thread,
     * state, timeout and output stream.
     */
    static Thread getThread(GaduConnection connection) {
        return connection.thread;
    }

    static void setThread(GaduConnection connection, Thread thread) {
        connection.thread = thread;
    }

    static int getState(GaduConnection connection) {
        return connection.state;
    }

    static int getTimeout(GaduConnection connection) {
        return connection.timeout;
    }

    static OutputStream getOutputStream(GaduConnection connection) {
        return connection.outputStream;
    }

    /**
     * Writes the whole array, whatever its header says, unlike sendRaw.
     */
    static void sendPacket(GaduConnection connection, byte[] packet) {
        connection.writeBytes(packet, packet.length);
    }
}
