/*
 * Runs a client connection from connect to close. setConnection chooses either a direct route or a
 * proxy kind stored in config2. The SocketConnection reports the opened socket to
 * onSocketConnected, which sends the first proxy request. Each proxy reply handler then advances
 * handshakeStep until the proxy accepts the tunnel and startHandshake runs. startHandshake may
 * secure the stream, either by swapping in an SSLSocket held by session or by installing a
 * TlsHandshake filter, and onConnectResult then sets state to 2. Callbacks that arrive on a thread
 * other than owner are parked in the single shared eventQueue task, and waitForEvent blocks until
 * the owner thread has replayed them.
 */
package crypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * As a KeyExchanger it receives certificate and status events from the SSL session and the
 * handshake filter and relays them to an outer listener. Inherited members such as lock, owner,
 * pendingError, limit and lastWriteTime carry the shared locking, error and timing state that
 * nearly every method here reads.
 */
public class SecureProxyClient extends LogWriter implements Tagged3, KeyExchanger
// Client socket connection that can pass through an HTTP or SOCKS proxy and can secure
// the stream with SSL/TLS.
{
    /**
     * Appended after host:port in every proxy request line built in this class, so it is the last
     * token of each request line.
     */
    public static final String agentName = StringLookup.joinThreeIntsAlt(0, 8, 10);
    /**
     * Indexed directly by the reply byte in the connect-reply step of handleSocks5Reply. Index 0
     * is empty because 0 means success there and returns earlier. A code past the end, or a
     * negative signed byte, raises ArrayIndexOutOfBoundsException, which is caught and replaced by
     * a generic text.
     */
    public static final String[] socks4Errors = { "", StringLookup.joinThreeIntsAlt(8, 29, 50),
            StringLookup.joinThreeIntsAlt(37, 34, 78),
            StringLookup.joinThreeIntsAlt(71, 20, 5),
            StringLookup.joinThreeIntsAlt(91, 17, 88),
            StringLookup.joinThreeIntsAlt(108, 19, 111),
            StringLookup.joinThreeIntsAlt(127, 12, 24),
            StringLookup.joinThreeIntsAlt(139, 22, 125),
            StringLookup.joinThreeIntsAlt(161, 27, 104) };
    /**
     * Indexed by the reply byte minus 0x5A in handleSocks4Reply, so codes 0x5B, 0x5C and 0x5D map
     * to entries 1, 2 and 3. Entry 0 is never reached there, because 0x5A returns before the
     * lookup.
     */
    public static final String[] socks5Errors = { "",
            StringLookup.joinThreeIntsAlt(188, 27, 1),
            StringLookup.joinThreeIntsAlt(215, 77, 77),
            StringLookup.joinThreeIntsAlt(292, 81, 116) };
    /**
     * Line mode requested through setPipelined. It reaches the socket at once only while
     * connected; otherwise startHandshake applies it when the connection comes up.
     */
    public boolean ready;
    // state: 0 closed, 1 connecting, 2 connected, 3 closing.
    public int state = 0, handshakeStep = 0, retryMode = 0;
    /**
     * The input state the user wants. startHandshake turns input off while securing and restores
     * this value afterwards, so it must not be pushed to the socket before the connection is up.
     */
    public boolean readEnabled = true;
    /**
     * The record terminator chosen by setSendBuffer. startHandshake installs it after the proxy
     * negotiation has used its own terminators (LF, CRLF or none).
     */
    public byte[] sendBuffer = CipherSettings.EMPTY_BYTES;
    /**
     * Chunk size restored by startHandshake. The proxy negotiation temporarily sets exact read
     * sizes such as 2, 5, 8 or a bind length, so that each read holds exactly one reply piece.
     */
    public int bufferSize = 2048;
    /**
     * host and port name the final target. For a SOCKS5 bind they are overwritten by the address
     * that the proxy reports for the incoming peer.
     */
    public int port = 0;
    public String host = "";
    /**
     * The address and port that the SOCKS5 proxy reports as bound. They are filled on the first
     * bind reply, and getResolvedHost and getSoTimeout prefer them while connected.
     */
    public int resolvedPort = 0;
    /**
     * addressBuffer holds the start of the bound address text between steps 3 and 4 of
     * handleSocks5Reply. When it is null, step 4 skips address parsing and starts the handshake
     * directly.
     */
    public String resolvedHost = "", addressBuffer = "";
    /**
     * Created once in the constructor. The anonymous subclass routes every socket event back into
     * this object.
     */
    public SocketConnection connection = null;
    public String userName = "";
    /**
     * Created lazily by computeAuth. getCertInfo relies on it already existing, which
     * sendConnectRequest ensures by calling computeAuth first.
     */
    public NtlmAuthenticator authenticator = null;
    /**
     * Copied into authenticator.useSimpleKey on every computeAuth call, so a change takes effect
     * with the next authentication message.
     */
    public boolean authEnabled = true;
    /**
     * Both flags go to the NtlmAuthenticator constructor, so they only matter if they are set
     * before computeAuth first creates it.
     */
    public boolean secured = false, needClientAuth = false;
    public int errorCount = 0;
    public String banner = "";
    /**
     * Proxy settings. protocol 0 means no proxy. Values 1, 2, 3, 4 or 5, 8 and 10 select the HTTP
     * status-line handler, SOCKS4, SOCKS5, the challenge-response handler, the digest handler and
     * SOCKS4A. verifyHost is recomputed by setConnection, and locked is true only while connected.
     */
    public ConnectionSettings config2 = new ConnectionSettings();
    /**
     * Extra bytes written to the proxy right after each initial request header. setPreamble
     * accepts them only while closed.
     */
    public byte[] preamble = CipherSettings.EMPTY_BYTES;
    /**
     * Line mode and terminator saved by onSocketConnected before the proxy negotiation changes
     * them. They are put back just before startHandshake once the proxy has accepted.
     */
    public boolean savedFlag = false;
    public byte[] savedData = CipherSettings.EMPTY_BYTES;
    /**
     * Parses the digest challenge and builds the authorization value for protocol 8.
     * onSocketConnected resets it before each attempt.
     */
    public DigestAuthHeader requestBuilder = new DigestAuthHeader();
    public String agent = "";
    /**
     * During negotiation it collects one reply line at a time. Once connected, it collects the
     * response that exchangeLine waits for, with its charset set to encodingName each time.
     */
    public ByteArrayBuilder lineBuffer = new ByteArrayBuilder();
    /**
     * For protocol 1 it collects the proxy status line. For protocols 4 and 5 it holds the
     * challenge bytes that computeAuth answers.
     */
    public ByteArrayBuilder responseBuffer = new ByteArrayBuilder();
    /**
     * Body bytes to skip after a proxy challenge: expectedLength comes from a header or a chunk
     * size line, and receivedLength counts what has arrived so far.
     */
    public int expectedLength = 0, receivedLength = 0;
    public boolean chunked = false;
    /**
     * Null while receiveBytes is still collecting the first status line. Once set, it holds that
     * line without its trailing CR, and the status digit is read from index 9.
     */
    public byte[] headerBytes = CipherSettings.EMPTY_BYTES;
    /**
     * When set, sendSocksConnect sends a SOCKS5 bind instead of a connect. Both bound addresses
     * reported by the proxy are then parsed.
     */
    public boolean anonymousMode = false;
    /**
     * One task shared by every marshalled event type. Its eventType goes back to 0 once the owner
     * thread has handled it, and waitForEvent waits for exactly that.
     */
    public SslEventTask eventQueue = null;
    /**
     * Only notifyMessage checks this before handing its call to the owner thread. Every other
     * callback is marshalled whenever an owner is set.
     */
    public boolean asyncNotify = false;
    /**
     * Receives connected data in onDataReceived once no exchangeLine response is pending. Write
     * failures become the pending error.
     */
    public OutputStream file = null;
    public boolean verbose2 = true, autoRead = true, closing = false;
    public boolean finished2 = false;
    /**
     * When positive, it replaces the wait time in startHandshake and the inherited limit inside
     * setConnection for the duration of a waiting connect.
     */
    public int sizeLimit = 0;
    /**
     * Created by ensureSession and used only when isSecure() is false, that is, on the SSLSocket
     * path.
     */
    public SslConnection2 session = null;
    /**
     * Captured by onSocketFailed from the finished session, so that startSecurity can resume it
     * when sessionResume is set.
     */
    public Object sslSession = null, savedCerts = null;
    public boolean useSsl = false;
    /**
     * Semicolon separated list, where "*" means no restriction. On the filter path startSecurity
     * validates it and passes it upper-cased to the filter.
     */
    public String allowedList = "*";
    /**
     * maxRecord becomes the filter flags and minRecord its block size. setFlags writes maxRecord
     * on the filter path and session.maxFragment on the SSL path.
     */
    public int maxRecord = 4032, minRecord = 1024;
    /**
     * The last certificate the server presented, stored even when it was rejected. computeAuth
     * gives it to the authenticator as target info on the filter path.
     */
    public KeyEntry serverCert = null;
    /**
     * Carries a KeyRecord from one filter handshake to the next: onError stores the finished
     * filter's cipher here, and startSecurity gives it to the new filter.
     */
    public Object pendingPeer = null;
    /**
     * The following string fields are copied into TlsHandshake options by startSecurity and set
     * through applyArgument, which normalizes several of them first.
     */
    public String protocol = TlsHandshake.defaultHeader, keyStore = TlsHandshake.SHORT_OPTIONS;
    public String keyPass = "", remoteInfo = "", domain = "", clientCert = "";
    public boolean useLogin = false, useHandshake = false, strictMode = false;
    public byte[] hashedKey = CipherSettings.EMPTY_BYTES;
    public String encoding = TlsHandshake.keyExchangeList;
    public String pass = TlsHandshake.CIPHER_SUITES, principal = TlsHandshake.macList;
    public String serverAddress = "*";
    /**
     * localCert and caCert are compared against the server certificate in
     * fireSSLServerAuthentication. trustedCert becomes the session certificate store or the
     * filter's activeChannel.
     */
    public KeyEntry localCert = null, caCert = null, trustedCert = null;
    /**
     * connectPhase reaches 3 once the secure layer has finished, and 0 resets it. authMode is
     * copied into retryLimit by resetRetryLimit. retryLimit 1 secures immediately, 2 secures after
     * one clear text line, and any other value connects without securing. setFlags sets or clears
     * bit 2 of flags.
     */
    public int connectPhase = 0, authMode = 3, retryLimit = 3, flags = 0;
    public boolean verifyPeer = true, trusted = false, sessionResume = false;
    public boolean logEnabled = false, logEnabledAuth = true, acceptAll = false, deflate = true;
    /**
     * Outer receiver of SSL events, set when the constructor's parent is a KeyExchanger. Its
     * answer to server authentication overrides the local decision.
     */
    public KeyExchanger listener = null;
    public boolean allowRetry = true;
    /**
     * localHost, when not empty, replaces host as the filter server name. responseText is null
     * while exchangeLine waits and holds the collected text afterwards.
     */
    public String localHost = "", responseText = "";
    /**
     * Charset for decoding the exchangeLine response. Null means the buffer's own toString is
     * used.
     */
    public String responseCharset = null;
    /**
     * Every notification casts this to TlsSession, so a callback of another ClientCallback type
     * causes a ClassCastException on the first event.
     */
    public ClientCallback clientCallback = null;
    /**
     * allowLocal is passed to session.openSocket. follow decides which system setting
     * parseProxyConfig reads.
     */
    public boolean allowLocal = true, follow = true;
    /**
     * suspended is copied into the authenticator's useTimestamp when it is created. With
     * limitBytes set, onDataReceived uses byteLimit instead of the array length as the number of
     * valid bytes.
     */
    public boolean suspended = false, pausedInput = false, limitBytes = false;
    public int byteLimit = 0;
    /**
     * Copied into the authenticator on every computeAuth call, so they may be changed between
     * attempts.
     */
    public String proxyHost = "", proxyUser = "";
    public boolean proxyAuth = false;
    public String proxyRealm = "";
    /**
     * waitTimeout is the byte count at which an exchangeLine response counts as complete, and 0
     * waits for a record end. When chunkSize is positive, onDataReceived regroups data into pieces
     * of that size.
     */
    public int waitTimeout = 0, chunkSize = 0;
    /**
     * Holds connected data that has not yet filled a whole chunkSize piece.
     */
    public ByteArrayBuilder pendingBuffer = new ByteArrayBuilder();
    /**
     * Charset used for lineBuffer and for the status line text in error messages.
     */
    public String encodingName = Base64Utils.CHARSET;
    public String sessionId = Defaults.SESSION_ID;
    public boolean initialized2 = false;

    /**
     * When a socket is passed in, host and port start as its remote address and port. Otherwise
     * they stay empty until setHost and setPort are called.
     */
    public SecureProxyClient(Object parent, Socket socket, Object lockObject)
    // The parent receives connection events when it is a ClientCallback and SSL events
    // when it is a KeyExchanger.
    {
        // The lock object given here is also handed to the SocketConnection, so this client and
        // its connection synchronize on the same monitor.
        super(lockObject);

        if (parent instanceof ClientCallback)
            clientCallback = (ClientCallback) parent;
        if (parent instanceof KeyExchanger)
            listener = (KeyExchanger) parent;
        authMode = 3;
        eventQueue = new SslEventTask(this);
        // Each override below turns a socket level event into a call on this client. None of them
        // holds state of its own.
        connection = new SocketConnection(this, socket, lockObject) {
            @Override
            public void onBytes(byte[] bytes, boolean chunked) {
                // The connection's flag is what onDataReceived treats as the end of a line or
                // record.
                SecureProxyClient.this.onDataReceived(bytes, chunked);
            }

            @Override
            public void onConnectResult(ValidationException exception) {
                // On success the onClose hook runs before onSocketConnected. Both outcomes then go
                // to onSocketConnected, which either reports the failure or starts the proxy
                // negotiation.
                if (exception == null) {
                    SecureProxyClient client = SecureProxyClient.this;
                    Socket current = client.connection.socket;
                    client.onClose();
                }
                SecureProxyClient.this.onSocketConnected(exception);
            }

            @Override
            public void onError(ValidationException exception) {
                // Closes the log stream and clears connectPhase, so hasSocket reports false from
                // then on.
                SecureProxyClient client = SecureProxyClient.this;
                if (exception != null)
                    client.setException((Exception) exception);
                client.closeStream();
                client.connectPhase = 0;
                // A failure while still connecting is a failed connect, reported with the pending
                // error or a generic code 32000. A failure while connected or closing is reported
                // as a disconnection.
                if (client.state == 1) {
                    ValidationException err = client.pendingError;
                    if (err == null) {
                        err = new ValidationException(32000,
                                StringLookup.joinThreeIntsAlt(4093, 31, 19));
                    }
                    client.onConnectResult(err);
                } else if (client.state != 0)
                    client.onDisconnected(client.pendingError);
                // Unlocks the proxy settings so that they can be changed before the next attempt.
                if (client.config2 != null)
                    client.config2.locked = false;
            }

            @Override
            public void onIdle() {
                SecureProxyClient client = SecureProxyClient.this;
                boolean isin;

                // In authMode 1 the idle event is only passed on after the secure layer has
                // finished (connectPhase 3). In other modes it is passed on whenever the client is
                // connected.
                if (client.authMode == 1)
                    isin = client.connectPhase == 3;
                else
                    isin = client.state == 2;
                if (isin)
                    client.notifyConnected();
            }

            @Override
            public void onBufferFull() {
                // A full buffer is reported only through the onReset hook, which does nothing in
                // this class.
                SecureProxyClient.this.onReset();
            }

            @Override
            public void onException(ValidationException exception) {
                SecureProxyClient client = SecureProxyClient.this;
                // Exceptions become pending errors only while connected. During connecting,
                // onError and onConnectResult report failures instead.
                if (client.state == 2)
                    client.setException(exception);
            }

            @Override
            public void onData(int phase, byte[] bytes) {
                SecureProxyClient.this.onBytes(phase, bytes);
            }
        };
        // An already accepted socket fixes host and port from its peer, so the setters, which
        // refuse to run while connected, are not needed.
        if (socket != null) {
            host = socket.getInetAddress().getHostAddress();
            port = socket.getPort();
        }
    }

    /**
     * result is an in and out flag: a true value already set by the caller is kept, and this
     * method can only turn false into true before the listener decides.
     */
    @Override
    public void fireSSLServerAuthentication(byte[] encoded, String type, String host, String message,
            boolean[] result)
    // Trust the server certificate when all certificates are accepted or when it matches the
    // local or CA certificate, then pass the decision on to the listener.
    {
        // On a foreign thread the arguments are parked in eventQueue and the call blocks in
        // waitForEvent until the owner thread replays it. The replay fills result[0], which the
        // caller sees after this returns.
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 3;
            task.serverCert = encoded;
            task.authType = type;
            task.serverName = host;
            task.statusMessage = message;
            task.trustFlags = result;
            waitForEvent();
            return;
        }
        // localCert is consulted only while result[0] is still false and the certificate has raw
        // bytes. The wildcard bytes accept any server certificate; otherwise the received
        // certificate must have the same content.
        KeyEntry cert2 = localCert;
        KeyEntry received = new KeyEntry(encoded);
        if (acceptAll)
            result[0] = true;
        else if (cert2 != null) {
            byte[] bytes = cert2.getRawData();

            if (!result[0] && bytes.length > 0) {
                if (Base64Utils.arraysEqual(bytes, TlsConstants.wildcardBytes))
                    result[0] = true;
                else
                    result[0] = Base64Utils.isSameContent(bytes, received.getRawData());
            }
        }
        // The CA certificate is the fallback and follows the same rule: wildcard bytes accept
        // anything, and other bytes must match the received certificate.
        if (!result[0]) {
            KeyEntry cert3 = caCert;
            if (cert3 != null) {
                byte[] bytes = cert3.getRawData();

                if (bytes.length > 0) {
                    if (Base64Utils.arraysEqual(bytes, TlsConstants.wildcardBytes))
                        result[0] = true;
                    else
                        result[0] = Base64Utils.isSameContent(bytes, received.getRawData());
                }
            }
        }
        // Stored even when rejected. The listener then sees the same array and can overwrite the
        // local decision either way.
        serverCert = received;
        KeyExchanger listener2 = listener;
        if (listener2 != null)
            listener2.fireSSLServerAuthentication(encoded, type, host, message, result);
    }

    @Override
    public void fireSSLStatus(String msg)
    // Pass the message on to the listener, from the owner thread when one is set.
    {
        // Same owner thread handoff as server authentication, with event type 2 carrying only the
        // message.
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 2;
            task.statusMessage = msg;
            waitForEvent();
            return;
        }
        KeyExchanger listener2 = listener;
        if (listener2 != null)
            listener2.fireSSLStatus(msg);
    }

    /**
     * On the SSL path the suites are joined with "; ", so suites A and B give "A; B". Before a
     * session exists the result is "*". On the filter path the configured allowedList is returned
     * unchanged.
     */
    public String getAllowedList()
    // Return the cipher suites of the session, or the allowed list when the built-in handshake is used.
    {
        if (!isSecure())
            if (session != null) {
                StringBuffer result = new StringBuffer();

                for (int i = 0; i < session.cipherSuites.length; i++) {
                    result.append(session.cipherSuites[i]);
                    if (i < session.cipherSuites.length - 1)
                        result.append("; ");
                }
                return result.toString();
            } else
                return "*";
        else
            return allowedList;
    }

    public void setPipelined(boolean multiplexed)
    // When enabled and autoRead is set, reading is switched off until it is requested again.
    {
        synchronized (lock) {
            ready = multiplexed;
            if (multiplexed && autoRead == true)
                setReadEnabled(false);
            // Line mode reaches the socket only while connected. startHandshake applies ready
            // later when the connection comes up.
            if (state == 2)
                connection.setLineMode(multiplexed);
        }
    }

    public boolean isFinished() {
        return finished2;
    }

    public int getCipherStrength()
    // Return the minimum cipher strength of the session, or 0 when there is no session.
    {
        int result = 0;

        if (session != null)
            result = session.minStrength;
        return result;
    }

    public void setAuthMode(int newAuthMode) throws ValidationException
    // Only allowed while not connecting or connected.
    {
        synchronized (lock) {
            if (state == 1 || state == 2)
                throw new ValidationException(212,
                        StringLookup.joinThreeIntsAlt(1809, 34, 52));
            if (newAuthMode != authMode)
                authMode = newAuthMode;
        }
    }

    /**
     * On the filter path the fixed TlsConstants.ed448Name is returned. On the SSL path the session
     * id is returned once a session exists. serverAddress is returned only before a session
     * exists. setFlagOption treats the same fixed name as the switch that turns address checking
     * off.
     */
    public String getServerAddress() {
        String result = serverAddress;

        if (isSecure())
            result = TlsConstants.ed448Name;
        else if (session != null)
            result = session.sessionId;
        return result;
    }

    public String exchangeLine(int responseLength, String charset) throws ValidationException
    // Enable reading and wait until a response has been collected, either at the end of a
    // record or once responseLength bytes have arrived, and return it as a string.
    {
        if (state != 2)
            throw new ValidationException(1117, StringLookup.joinThreeIntsAlt(2151, 38, 56));
        // waitTimeout doubles as the byte threshold for onDataReceived. With responseLength 16 the
        // call returns once at least 16 bytes are buffered, and with 0 only a record end completes
        // it.
        waitTimeout = responseLength;
        responseCharset = charset;
        responseText = null;
        lineBuffer.clear();
        // Reading is enabled only after the buffer and targets are reset, so no byte arrives
        // before responseText is null.
        lineBuffer.charset = encodingName;
        setReadEnabled(true);
        String result;
        // onDataReceived sets responseText, turns input off and notifies lock. waitForDrain waits
        // between checks. A dropped connection throws the pending error, or a generic 32000 error
        // when there is none.
        while (true) {
            result = responseText;
            if (result != null)
                break;
            if (!isConnected()) {
                if (pendingError != null)
                    throw pendingError;
                throw new ValidationException(32000, StringLookup.joinThreeIntsAlt(2189, 18, 70));
            }
            waitForDrain();
        }
        // responseText stays set after the return. This is what makes onDataReceived stop
        // collecting and send later data to the output file.
        waitTimeout = 0;
        responseCharset = null;
        return result;
    }

    public void setAcceptAll(boolean newAcceptAll)
    // Set whether all server certificates are accepted.
    {
        acceptAll = newAcceptAll;
    }

    public int getBufferSize() {
        return connection.lingerTime;
    }

    /**
     * The reply to this request is read 5 bytes at a time. That size is exactly enough for
     * version, reply code, reserved byte, address type and the first address byte, which step 3 of
     * handleSocks5Reply uses to size the rest.
     */
    public final void sendSocksConnect() throws ValidationException
    // Send the SOCKS5 request: a bind request in anonymous mode, otherwise a connect request
    // for the host and port.
    {
        // A null addressBuffer tells step 4 to skip address parsing. Step 3 sets it again only in
        // anonymous mode.
        addressBuffer = null;
        connection.setMaxChunkSize(5);
        // Command 2 is the SOCKS5 bind request. The target fields are cleared so that the
        // addresses reported by the proxy fill resolvedHost and then host.
        if (anonymousMode) {
            resolvedHost = "";
            resolvedPort = 0;
            host = "";
            port = 0;
            byte[] addr = toAddressBytes("");
            byte[] cmd = new byte[5 + addr.length];

            cmd[0] = 5;
            cmd[1] = 2;
            cmd[2] = 0;
            System.arraycopy(addr, 0, cmd, 3, addr.length);
            cmd[3 + addr.length] = 0;
            cmd[4 + addr.length] = 0;
            writeBytes(cmd);
        } else {
            byte[] addr = toAddressBytes(host);
            byte[] cmd = new byte[5 + addr.length];

            cmd[0] = 5;
            cmd[1] = 1;
            cmd[2] = 0;
            System.arraycopy(addr, 0, cmd, 3, addr.length);
            cmd[3 + addr.length] = (byte) (port >> 8);
            cmd[4 + addr.length] = (byte) (port & 0xFF);
            writeBytes(cmd);
        }
    }

    public void setSuspended(boolean newSuspended) {
        suspended = newSuspended;
    }

    public boolean isConnected()
    // Return whether the connection is established.
    {
        boolean result = false;

        result = state == 2;
        return result;
    }

    public boolean isSecure()
    // Return whether the built-in handshake is used instead of an SSLSocket.
    {
        return connection.preferIPv6;
    }

    /**
     * Requires a nonzero protocol and verifyHost. setConnection clears verifyHost when the direct
     * pattern matches, so a configured proxy can still be bypassed.
     */
    public boolean usesProxy()
    // Return whether the connection goes through a proxy.
    {
        boolean result = false;

        if (config2 != null && config2.protocol != 0 && config2.verifyHost)
            result = true;
        return result;
    }

    public void setReadEnabled(boolean receiveEnabled)
    // Enable or disable reading; applied to the socket while connected.
    {
        synchronized (lock) {
            readEnabled = receiveEnabled;
            if (state == 2)
                connection.setInputEnabled(receiveEnabled);
        }
    }

    public void shutdown() throws ValidationException
    // Close the secure layer and continue on the plain socket.
    {
        Socket socket;

        // SSL path: the reader thread is paused so that nothing reads while the plain socket
        // replaces the SSL socket. closeSocketPair is called with connected set, so only the SSL
        // layer is closed and the plain socket stays open.
        if (!isSecure()) {
            if (!hasSocket())
                return;
            socket = connection.socket;
            connection.setThreadPaused(true);
            connection.attachSocket(session.secured);
            if (session.isSslSocket(socket))
                try {
                    closeSocketPair(true, socket, session.secured);
                    connection.attachSocket(session.secured);
                } catch (IOException ex) {
                }
            // After the swap the plain socket gets a 100 ms read timeout. Failures to set it are
            // ignored, because the socket may already be closed.
            connection.setThreadPaused(false);
            try {
                if (session.secured != null)
                    session.secured.setSoTimeout(100);
            } catch (Exception ignore1) {
            }
        } else {
            // Filter path: the connection is reset while its reader is paused and then reattached
            // to its own socket.
            connection.setThreadPaused(true);
            connection.reset(false);
            connection.attachSocket(connection.socket);
            connection.setThreadPaused(false);
        }
        // Clearing the phase makes hasSocket false, so a later closeSocketPair no longer closes a
        // secure socket.
        connectPhase = 0;
    }

    public boolean isProxied()
    // Return whether the connection goes through a proxy.
    {
        return usesProxy();
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getAgent() {
        return agent;
    }

    public int getTimeout() {
        return connection.idleTimeout;
    }

    @Override
    public void setLock(Object syncObject)
    // The lock is shared with the socket connection.
    {
        super.setLock(syncObject);
        if (connection != null)
            connection.setLock(syncObject);
    }

    /**
     * The session is captured before finishSocket runs, because finishing may close the SSL socket
     * whose session is needed for a later resume.
     */
    public void onSocketFailed(ValidationException exception, Object source, Object socket)
    // Keep the SSL session for a later resume before the socket is finished.
    {
        if (!isSecure())
            if (session != null) {
                savedCerts = session.getLock();
                sslSession = session.sslSocket == null ? null : session.sslSocket.getSession();
            }
        synchronized (lock) {
            finishSocket(exception, source, socket);
        }
    }

    public final void sendSocks4Connect() throws ValidationException
    // Send a SOCKS4 connect request, resolving the host to an IPv4 address first when needed.
    {
        byte[] addr = toAddressBytes(host);

        // addr[0] is 1 only for a dotted numeric host. SOCKS4 carries only four IPv4 bytes, so a
        // name is resolved locally first, and a resolution failure becomes error 118.
        if (addr[0] != 1) {
            try {
                host = ChallengeUtil.resolveAddress(host, isSecure()).getHostAddress();
                addr = toAddressBytes(host);
            } catch (Exception ex) {
                throw new ValidationException(118,
                        StringLookup.joinThreeIntsAlt(3767, 56, 77));
            }
        }
        byte[] proxyUser = Base64Utils.toDefaultBytes(config2.username);
        // The layout is version, command, two port bytes, four address bytes, the user bytes and a
        // closing zero. A user of three bytes therefore gives a 12 byte request.
        byte[] cmd = new byte[9 + proxyUser.length];

        cmd[0] = 4;
        cmd[1] = 1;
        cmd[2] = (byte) (port >> 8);
        cmd[3] = (byte) (port & 0xFF);
        // Index 0 of addr is the SOCKS address type, so the copy starts at index 1 to take only
        // the four octets.
        System.arraycopy(addr, 1, cmd, 4, 4);
        System.arraycopy(proxyUser, 0, cmd, 8, proxyUser.length);
        cmd[cmd.length - 1] = 0;
        writeBytes(cmd);
    }

    public boolean isSecureSession() {
        boolean result = false;

        if (session != null)
            result = session.javaVersionAtLeast5;
        return result;
    }

    /**
     * Fires onReady on the callback, which must be a TlsSession because of the cast.
     */
    public final void notifyConnected() {
        ClientCallback local = clientCallback;

        if (local != null)
            ((TlsSession) local).onReady();
    }

    public boolean hasSocket()
    // Return whether the secure layer is in place.
    {
        boolean result = false;

        if (isSecure())
            result = connectPhase == 3;
        else if (connectPhase == 3 && session != null && session.sslSocket != null)
            result = true;
        return result;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public int getSoTimeout()
    // Return the port bound by the proxy while connected, otherwise the local port.
    {
        synchronized (lock) {
            int result;

            if (state == 2) {
                result = resolvedPort;
                if (result != 0)
                    return result;
            }
            result = connection.getLocalPort();
            return result;
        }
    }

    public void setPausedInput(boolean newState) {
        pausedInput = newState;
    }

    @Override
    public void pause(int delay) throws ValidationException
    // Disconnect when the read timeout has run out while connected.
    {
        try {
            super.pause(delay);
            // Disconnects when readCount times idleLimit ms have passed since lastReadTime. With
            // readCount 3 and idleLimit 1000, that happens once 3000 ms pass without a read.
            if (readCount > 0)
                if (lastReadTime > 0L && isConnected() == true
                        && lastReadTime + readCount * idleLimit - System.currentTimeMillis() <= 0L) {
                    setConnection(false, false);
                }
        } finally {
            // The finally block makes the owner thread replay queued events and hand ownership
            // back through popThread, even when pause or the disconnect throws.
            if (Thread.currentThread() == owner) {
                eventQueue.dispatch();
                popThread();
            }
        }
    }

    public boolean isPeerVerified() {
        return connection.keepAlive2;
    }

    /**
     * Used for protocol 8. The request names host:port twice, once in the request line and once in
     * a header, and ends with the blank line before the preamble is sent.
     */
    public final void sendHttpConnect() throws ValidationException
    // Send the first request to an HTTP proxy and wait for its status line.
    {
        StringBuffer auth = new StringBuffer();

        auth.append(StringLookup.joinThreeIntsAlt(3038, 8, 63))
                .append(host).append(":").append(port)
                .append(" ").append(agentName).append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(3046, 6, 45)).append(host).append(":")
                .append(port).append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(3052, 17, 68)).append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(3069, 28, 69))
                .append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(3097, 16, 27))
                .append("\r\n")
                .append(buildExtraHeader())
                .append("\r\n");
        writeBytes(auth.toString().getBytes());
        if (preamble.length > 0)
            writeBytes(preamble);
        // Step 1 makes handleHttpReply read the next line as the proxy's status line.
        handshakeStep = 1;
    }

    public boolean needsAuth() {
        return authMode != 3;
    }

    /**
     * The line it returns already ends in CRLF, so every request builder adds one more CRLF to
     * close the header block.
     */
    public final String buildExtraHeader()
    // Return the extra header line from the proxy settings, or an empty string.
    {
        StringBuffer result = new StringBuffer();
        String extra = config2.comment;

        if (!Base64Utils.isEmpty(extra))
            result.append(StringLookup.joinThreeIntsAlt(2885, 12, 0))
                    .append(extra).append("\r\n");
        return result.toString();
    }

    /**
     * Any Throwable from the adapter constructor is swallowed and leaves session null, which is
     * then reported as error 13001. When disabled is set, callers skip their session changes
     * because false is returned.
     */
    public boolean ensureSession() throws ValidationException
    // Create the SSL session holder on first use. Returns false when sessions are disabled.
    {
        if (disabled)
            return false;
        if (session == null) {
            SslListenerAdapter adapter = null;
            try {
                adapter = new SslListenerAdapter(this, lock, this);
            } catch (Throwable ignore) {
            }
            session = adapter;
            if (session == null)
                throw new ValidationException(13001,
                        StringLookup.joinThreeIntsAlt(1903, 34, 121));
        }
        return true;
    }

    /**
     * Must be called while holding lock, because notifyAll on a monitor the thread does not own
     * throws IllegalMonitorStateException. The loop polls every 20 ms until the owner resets
     * eventType to 0 or an error is pending.
     */
    public void waitForEvent()
    // Wake the owner thread and wait until it has handled the queued event or an error is set.
    {
        lock.notifyAll();
        while (pendingError == null && eventQueue.eventType != 0) {
            ChallengeUtil.waitMillis(lock, 20);
        }
    }

    /**
     * The empty block returns as soon as whichever thread holds the lock releases it.
     */
    public void awaitLock()
    // Wait until the lock is free.
    {
        synchronized (lock) {
        }
    }

    public void setAgent(String newAgent) {
        agent = newAgent;
    }

    /**
     * The SSL path reports the session's maximum fragment, or 4032 before a session exists. The
     * filter path reports maxRecord.
     */
    public int getMaxRecord() {
        if (!isSecure())
            return session == null ? 4032 : session.maxFragment;
        return maxRecord;
    }

    /**
     * Used for protocol 1. The token header is added only when non-empty. The preamble follows the
     * header lines, and the final CRLF closes the header block after it.
     */
    public final void sendHttpGet() throws ValidationException
    // Send the request to an HTTP proxy, followed by the preamble.
    {
        StringBuffer get = new StringBuffer();

        get.append(StringLookup.joinThreeIntsAlt(2897, 8, 21))
                .append(host).append(":").append(port)
                .append(" ").append(agentName).append("\r\n");

        String auth = config2.token;
        if (auth.length() > 0)
            get.append(StringLookup.joinThreeIntsAlt(2905, 27, 39))
                    .append(auth).append("\r\n");
        get.append(buildExtraHeader());
        writeBytes(get.toString().getBytes());
        if (preamble.length > 0)
            writeBytes(preamble);
        // This CRLF ends the header block. receiveBytes then expects the status line in reply.
        writeBytes(CipherSettings.CRLF);
    }

    public boolean isPausedInput() {
        return pausedInput;
    }

    /**
     * Picks one of two scheme names, one for protocol 4 and one for every other protocol. The name
     * is used both as the service given to computeAuth and as the scheme in the authorization
     * header.
     */
    public final String getHttpVersion() {
        String result;

        if (config2.protocol == 4)
            result = StringLookup.joinThreeIntsAlt(2964, 4, 16);
        else
            result = StringLookup.joinThreeIntsAlt(2968, 9, 100);
        return result;
    }

    public int getSocketState() {
        return connection.flushThreshold;
    }

    public String getLocalHost()
    // Return the local address, or an empty string when it cannot be read.
    {
        try {
            if (connection != null)
                return connection.getLocalAddress();
        } catch (Exception ignore2) {
        }
        return "";
    }

    /**
     * Waits at most limit times idleLimit ms. For example, limit 5 and idleLimit 1000 allow 5000
     * ms, which is 250 steps of 20 ms. The owner thread replays queued events on every step so
     * that marshalled callbacks do not stall.
     */
    public void awaitData()
    // Wait in 20 ms steps for up to limit * idleLimit ms while connected or the proxy settings are locked.
    {
        int count = limit * idleLimit;
        ConnectionSettings local = null;

        while (count > 0 && (isConnected() || ((local = config2) != null && local.locked))) {
            synchronized (lock) {
                ChallengeUtil.waitMillis(lock, 20);
            }
            count -= 20;
            if (Thread.currentThread() == owner) {
                eventQueue.dispatch();
            }
        }
    }

    /**
     * Used for protocols 4 and 5. The first message answers an empty challenge. The proxy is
     * expected to reply with a challenge that addressSubmit reads from handshakeStep 1 on.
     */
    public final void sendConnectRequest() throws ValidationException
    // Send the first request to an HTTP proxy together with the initial authentication message.
    {
        String httpVersion = getHttpVersion();
        String user = config2.username;
        String password = config2.password;
        String result = computeAuth(httpVersion, user, password, host, "");

        // getCertInfo reads the authenticator log, which is valid here because computeAuth has
        // just created the authenticator if it did not exist.
        onInfo(2, getCertInfo(), StringLookup.joinThreeIntsAlt(2977, 4, 93));

        StringBuffer auth = new StringBuffer();
        auth.append(StringLookup.joinThreeIntsAlt(2981, 8, 111))
                .append(host).append(":").append(port)
                .append(" ").append(agentName).append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(2989, 21, 68))
                .append(getHttpVersion()).append(" ").append(result)
                .append("\r\n")
                .append(StringLookup.joinThreeIntsAlt(3010, 28, 38))
                .append("\r\n").append(buildExtraHeader()).append("\r\n");
        writeBytes(auth.toString().getBytes());
        if (preamble.length > 0)
            writeBytes(preamble);
        handshakeStep = 1;
    }

    public String getResolvedHost()
    // Return the address bound by the proxy while connected, otherwise the remote address.
    {
        synchronized (lock) {
            if (state == 2 && resolvedHost.length() > 0)
                return resolvedHost;
            return connection.getRemoteAddress();
        }
    }

    /**
     * The value is passed to connection.setLocalPort, and getSoTimeout reads it back through
     * connection.getLocalPort when no proxy-bound port is known.
     */
    public void setSoTimeout(int milliseconds) throws ValidationException
    // Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(106,
                        StringLookup.joinThreeIntsAlt(2367, 70, 111));
            connection.setLocalPort(milliseconds);
        }
    }

    /**
     * waitingThreads works as a stack: the most recently pushed thread becomes owner again. When
     * no owner is left, queued events are replayed at once on the current thread.
     */
    public void popThread()
    // Make the last waiting thread the owner again, or clear the owner.
    {
        if (waitingThreads.size() > 0) {
            owner = (Thread) waitingThreads.elementAt(waitingThreads.size() - 1);
            waitingThreads.removeElementAt(waitingThreads.size() - 1);
        } else
            owner = null;
        if (owner == null)
            eventQueue.dispatch();
    }

    public boolean isReadable() {
        return connection.lingerEnabled;
    }

    /**
     * SOCKS4A layout. With a three byte user and host host1 the request is 18 bytes: 8 header
     * bytes, the user at 8 to 10, a zero at 11, the name at 12 to 16 and a final zero at 17.
     */
    public final void sendSocks4Request() throws ValidationException
    // Send a SOCKS4A connect request that carries the host name.
    {
        byte[] proxyUser = Base64Utils.toDefaultBytes(config2.username);
        byte[] addr = host.getBytes();
        byte[] cmd = new byte[8 + proxyUser.length + 1 + addr.length + 1];

        cmd[0] = 4;
        cmd[1] = 1;
        cmd[2] = (byte) (port >> 8);
        cmd[3] = (byte) (port & 0xFF);
        // Address 0.0.0.1 tells the proxy to resolve the host name.
        cmd[6] = 0;
        cmd[5] = 0;
        cmd[4] = 0;
        cmd[7] = 1;
        System.arraycopy(proxyUser, 0, cmd, 8, proxyUser.length);
        cmd[8 + proxyUser.length] = 0;
        System.arraycopy(addr, 0, cmd, 9 + proxyUser.length, addr.length);
        cmd[cmd.length - 1] = 0;
        writeBytes(cmd);
    }

    /**
     * With initial set it refuses to run while connecting or connected. When limit or sizeLimit
     * applies and no write is in progress (lastWriteTime 0), the thread is released for the
     * connect and ownership is popped back afterwards.
     */
    public void startConnection(boolean initial) throws ValidationException {
        synchronized (lock) {
            boolean reset = limit > 0 || initial && sizeLimit > 0;
            boolean newThread = reset && lastWriteTime == 0L;
            if (initial) {
                if (state == 1)
                    throw new ValidationException(1105,
                            StringLookup.joinThreeIntsAlt(2579, 81, 67));
                if (state == 2)
                    throw new ValidationException(104,
                            StringLookup.joinThreeIntsAlt(2660, 80, 65));
                if (newThread)
                    releaseThread();
                else
                    connectPhase = 0;
            }
            try {
                setConnection(initial, reset);
            } finally {
                if (newThread) {
                    lastWriteTime = 0L;
                    if (open)
                        popThread();
                }
            }
        }
    }

    /**
     * A null address is stored as "", and an empty address leaves the session untouched. When the
     * id really changes, the session is closed, reconnected and reset in that order, so the old
     * SSL state is not reused under the new id.
     */
    public void setServerAddress(String serverAddress2) throws ValidationException
    // A changed address resets the SSL session.
    {
        synchronized (lock) {
            this.serverAddress = (serverAddress2 == null) ? "" : serverAddress2;
            if (this.serverAddress.length() > 0 && ensureSession() == true) {
                String oldSessionId = session.sessionId;

                session.sessionId = Base64Utils.nullToEmptyStr(serverAddress2);
                if (!session.sessionId.equals(oldSessionId)) {
                    session.closeSocket();
                    session.doConnect();
                    session.resetState();
                }
            }
        }
    }

    public void setReuseAddress(boolean anonymous) throws ValidationException
    // Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(211,
                        StringLookup.joinThreeIntsAlt(1764, 45, 54));
            anonymousMode = anonymous;
        }
    }

    public String getCertInfo() {
        return authenticator.log.toString();
    }

    public void setFinished(boolean hasFinished) {
        finished2 = hasFinished;
    }

    public final void parseProxyConfig() throws ValidationException
    // Read the proxy list from the system settings as name=host:port entries separated by
    // semicolons and use the first matching one.
    {
        if (!ConnectionSettings2.readFlag(follow))
            return;
        // A later matching entry of the same kind overwrites an earlier one. A non-numeric port
        // throws NumberFormatException out of this method.
        StringTokenizer parser = new StringTokenizer(ConnectionSettings2.fetchSetting(follow), ";");
        int httpPort = -1, socksPort = -1;
        String httpHost = "", socksHost = "";

        while (parser.hasMoreTokens()) {
            String info = parser.nextToken();
            int start = info.indexOf("="), end = info.indexOf(":");

            if (start > -1 && end > -1 && info.startsWith(
                    StringLookup.joinThreeIntsAlt(2751, 6, 108))) {
                socksHost = Base64Utils.substringRange(info, start + 1, end);
                socksPort = Integer.parseInt(info.substring(end + 1).trim());
            } else if (start > -1 && end > -1 && info.startsWith(
                    StringLookup.joinThreeIntsAlt(2757, 6, 53))) {
                httpHost = Base64Utils.substringRange(info, start + 1, end);
                httpPort = Integer.parseInt(info.substring(end + 1).trim());
            }
        }
        // An HTTP entry takes priority over a SOCKS entry and sets protocol 1; otherwise a SOCKS
        // entry sets protocol 3. With neither, config2 is left unchanged.
        if (httpHost.length() > 0 && httpPort > -1) {
            config2.setServer(httpHost);
            config2.setPort(httpPort);
            config2.setProtocol(1);
        } else if (socksHost.length() > 0 && socksPort > -1) {
            config2.setServer(socksHost);
            config2.setPort(socksPort);
            config2.setProtocol(3);
        }
    }

    public final boolean startSecurity(int timeout) throws ValidationException
    // Secure the connection, either with an SSLSocket or with the built-in handshake filter.
    // With a positive timeout in seconds, wait for the negotiation to finish.
    {
        boolean filterSocket;

        synchronized (lock) {
            filterSocket = isSecure();
            if (!filterSocket) {
                // Passing the current address makes setServerAddress create the session through
                // ensureSession.
                if (session == null)
                    setServerAddress(serverAddress);

                // A changed trust store closes, reconnects and resets the session, so certificates
                // trusted under the old store are not reused.
                KeyEntry newCerts = trustedCert, oldCerts = session.certStore;

                session.certStore = newCerts;
                if ((newCerts == null && oldCerts != null)
                        || (newCerts != null && newCerts != oldCerts)) {
                    session.closeSocket();
                    session.doConnect();
                    session.resetState();
                }
                session.localCert = localCert;
                session.alias = clientCert;
                session.clientAuth = strictMode;
                Socket newSocket = connection.socket;
                // Already wrapped in SSL: nothing more to do. true is returned without waiting.
                if (session.isSslSocket(newSocket))
                    return true;
                // A session is resumed only when sessionResume is set and onSocketFailed captured
                // a session earlier.
                Object otherSession = sessionResume ? sslSession : null;
                connection.configureSocket(newSocket, true);
                // The reader thread stays paused until releaseSocket attaches the SSL socket and
                // resumes it.
                connection.setThreadPaused(true);
                if (otherSession != null)
                    session.setLock2(savedCerts);

                String host2 = host;
                boolean needsAuth = verifyPeer, useSsl2 = useSsl, allowLocal2 = allowLocal;
                SSLSocket newSslSocket;

                // The plain socket is kept in session.secured, so closeSockets can still close it
                // below the SSL layer.
                session.secured = newSocket;
                session.openSocket(newSocket, host2, useSsl2, otherSession, allowLocal2);
                session.configureCiphers(needsAuth);
                // If opening or configuring failed, the handshake is not begun, and the pending
                // error is thrown right after.
                if (session.pendingError != null)
                    newSslSocket = session.sslSocket;
                else {
                    if (!needsAuth)
                        session.sslSocket.setNeedClientAuth(false);
                    session.beginHandshake(false);
                    newSslSocket = session.sslSocket;
                }
                if (session.pendingError != null)
                    throw session.pendingError;
                fireSSLStatus(StringLookup.joinThreeIntsAlt(4124, 28, 6));
                // timeout is in seconds, so 20 gives a 20000 ms deadline. The loop ends when
                // onError or releaseSocket sets connectPhase to 3, or when the state changes.
                // State 0 means failure and throws the session error or a generic 32000.
                if (timeout > 0) {
                    long end = System.currentTimeMillis() + timeout * 1000;
                    int oldState = state;
                    while (connectPhase != 3 && state == oldState) {
                        pause((int) (end - System.currentTimeMillis()));
                    }
                    if (state == 0) {
                        if (session.pendingError != null)
                            throw session.pendingError;
                        throw new ValidationException(32000,
                                StringLookup.joinThreeIntsAlt(4152, 48, 74));
                    }
                }
                // true only when the SSL socket is already attached to the connection, that is,
                // when the secure layer was in place before this returns.
                return newSslSocket == connection.socket;
            }
            // Filter path: every entry of allowedList must pass the negotiator check before the
            // filter is built.
            validateHostList(true, allowedList);

            TlsHandshake newFilter = new TlsHandshake(verifyPeer, 0);

            newFilter.strictKex = allowRetry;
            newFilter.headerPrefix = protocol;
            newFilter.allowedKeyExchanges = keyStore;
            newFilter.extensionKey = encoding;
            newFilter.allowedSignatures = pass;
            newFilter.enabledCipherNames = principal;
            newFilter.alpnProtocols = keyPass;
            newFilter.emptyBytes = hashedKey;
            newFilter.allowWeakDh = useLogin;
            newFilter.blockSize = minRecord;
            newFilter.logHandshake = useHandshake;
            newFilter.authListener = this;
            if (this instanceof ResultCallback)
                newFilter.authCallback = (ResultCallback) this;
            newFilter.channelName = domain;
            newFilter.remoteAddress = clientCert;
            newFilter.exitOnError = strictMode;
            newFilter.activeChannel = trustedCert;
            newFilter.closed = false;
            if (pendingPeer instanceof KeyRecord)
                newFilter.cipher = (KeyRecord) pendingPeer;
            newFilter.flags = maxRecord;
            // With verifyPeer the certificate is matched against localHost, or host when localHost
            // is empty. Without it the address actually reached is used.
            newFilter.serverName = verifyPeer
                    ? (Base64Utils.isEmpty(localHost) ? host
                            : localHost)
                    : getResolvedHost();
            newFilter.checksumEnabled = sessionResume;
            // isSecure() is re-read here. It was true on entry to this branch, which selects
            // logEnabledAuth.
            newFilter.encrypted = isSecure() ? logEnabledAuth : logEnabled;
            String selected = allowedList;
            // An empty or null list means no restriction, the same as "*".
            if (selected == null || selected.length() == 0)
                selected = "*";
            newFilter.serverName2 = selected.toUpperCase();
            newFilter.active = deflate;
            fireSSLStatus(StringLookup.joinThreeIntsAlt(4200, 28, 83));
            if (CipherSettings.policyEnabled)
                fireSSLStatus(StringLookup.joinThreeIntsAlt(4228, 43, 79));
            // Installing the filter starts the negotiation on the connection's thread. Completion
            // arrives through onError, which sets connectPhase to 3.
            connection.setFilter(newFilter);
            if (timeout > 0) {
                long end = System.currentTimeMillis() + timeout * 1000;
                int oldState = state;
                while (connectPhase != 3 && state == oldState) {
                    pause((int) (end - System.currentTimeMillis()));
                }
                if (state == 0) {
                    if (newFilter.fatalError != null)
                        throw newFilter.fatalError;
                    throw new ValidationException(32000,
                            StringLookup.joinThreeIntsAlt(4271, 48, 125));
                }
            }
            // Read after any wait, so with a positive timeout it reflects the finished
            // negotiation.
            remoteInfo = newFilter.allowedNames;
        }
        return true;
    }

    @Override
    public void setCapacity(int newTimeout) {
        super.setCapacity(newTimeout);
    }

    /**
     * With the default authMode 3, retryLimit is 3, which is neither 1 nor 2, so startHandshake
     * connects without securing.
     */
    public void resetRetryLimit()
    // Copy the authentication mode into the retry limit used by startHandshake, 0 counting as 1.
    {
        retryLimit = authMode == 0 ? 1 : authMode;
    }

    /**
     * On the SSL path the value is passed to the session as its server name, creating the session
     * if needed. On the filter path it becomes the allowed list read by startSecurity.
     */
    public void setProxyAddress(String proxyAddress) throws ValidationException
    // Passed to the SSL session, or kept as the allowed list for the built-in handshake.
    {
        if (!isSecure()) {
            if (ensureSession()) {
                session.setServerName(proxyAddress);
            }
        } else
            allowedList = proxyAddress;
    }

    /**
     * The current linger flag is passed to setLingerEnabled again, so the new time goes through
     * the same setter.
     */
    public void setBufferSize(int newSize) throws ValidationException {
        synchronized (lock) {
            connection.lingerTime = newSize;
            connection.setLingerEnabled(connection.lingerEnabled);
        }
    }

    /**
     * While connected the new terminator is applied at once. Otherwise startHandshake installs it
     * when the connection comes up.
     */
    public void setSendBuffer(byte[] newValue)
    // Set the terminator that divides incoming records.
    {
        synchronized (lock) {
            sendBuffer = Base64Utils.copyBytes(newValue);
            if (state == 2)
                connection.setTerminator(sendBuffer);
        }
    }

    /**
     * Protocol 1 reads with LF as terminator, so split marks the end of a line. The status line is
     * stored once without its CR, and each following header line is checked for the blank line
     * that ends the header block.
     */
    public final void receiveBytes(byte[] dataBytes, boolean split) throws ValidationException
    // Collect the status line of the HTTP proxy; at the end of the header a status starting
    // with 2 starts the handshake and any other is reported as an error.
    {
        int length = dataBytes.length;

        // Until a complete line arrives, pieces are only accumulated. A trailing CR is dropped
        // both from the stored line and from the bytes passed on to onWrite.
        if (headerBytes == null)
            if (split == true) {
                responseBuffer.appendRange(dataBytes, 0, dataBytes.length);
                int end = responseBuffer.count;

                if (responseBuffer.byteAt(end - 1) == 0x0D) {
                    end--;
                    length--;
                }
                headerBytes = responseBuffer.copyOfRange(0, end);
            } else if (responseBuffer.count == 0)
                responseBuffer.replaceAll(dataBytes);
            else
                responseBuffer.append(dataBytes);
        else if (split == true && (dataBytes.length == 0 || dataBytes[0] == 0x0D)) {
            // Index 9 is the first digit of the status code in a line such as HTTP/1.1 200 ..., so
            // only 2xx starts the handshake. A line shorter than 10 bytes raises
            // IndexOutOfBoundsException, which becomes error 118.
            try {
                if (headerBytes[9] == '2')
                    startHandshake();
                else
                    throw new ValidationException(118,
                            StringLookup.joinThreeIntsAlt(2932, 16, 111)
                                    + Base64Utils.newStringCharset(headerBytes, encodingName) + ".");
            } catch (IndexOutOfBoundsException ex) {
                throw new ValidationException(118,
                        StringLookup.joinThreeIntsAlt(2948, 16, 100)
                                + Base64Utils.newStringCharset(headerBytes, encodingName) + ".");
            }
        }
        // length is smaller than the array only when a trailing CR was removed. In that case a
        // trimmed copy goes to onWrite.
        if (length == dataBytes.length)
            onWrite(dataBytes);
        else
            onWrite(Base64Utils.copyRange(dataBytes, 0, length));
    }

    /**
     * Holding lock lets a caller outside the owner thread reach waitForEvent, which needs the
     * monitor.
     */
    public void setFlagOptionSync(String flagOption)
    // Pass the message on to the listener while holding the lock.
    {
        synchronized (lock) {
            fireSSLStatus(flagOption);
        }
    }

    @Override
    public void onStateChanged(boolean ignoreConfig)
    // Try to disconnect first when closing for good.
    {
        // Only a final close that has not finished yet tries to disconnect. eventQueue is cleared
        // after that, so no further events are parked.
        if (ignoreConfig && !finished) {
            try {
                setConnection(false, false);
            } catch (Exception ignore1) {
            }
            eventQueue = null;
        }
        if (connection != null)
            connection.finish();
        super.onStateChanged(ignoreConfig);
    }

    /**
     * Bit 2 is set only when both 0x1000 and 0x2000 are present: 0x3000 sets it and 0x1000 clears
     * it. The whole value is also stored as the maximum record or fragment size.
     */
    public void setFlags(int otherFlags) throws ValidationException {
        if ((otherFlags & 0x3000) == 0x3000)
            flags |= 2;
        else
            flags &= ~2;
        if (!isSecure()) {
            if (ensureSession()) {
                session.maxFragment = otherFlags;
            }
        } else
            maxRecord = otherFlags;
    }

    public void setCipherStrength(int minCipherStrength) throws ValidationException {
        if (ensureSession()) {
            session.minStrength = minCipherStrength;
        }
    }

    public void setNoDelay(boolean sendPending) throws ValidationException {
        synchronized (lock) {
            connection.setKeepAlive(sendPending);
        }
    }

    public void writeBytes(byte[] buffer) {
        connection.write(buffer);
    }

    /**
     * Applied to the connection immediately and kept in bufferSize, so startHandshake can restore
     * it after the negotiation.
     */
    public void setReadBuffer(int newSize) {
        synchronized (lock) {
            bufferSize = newSize;
            connection.setMaxChunkSize(newSize);
        }
    }

    public void setTimeoutMillis(int sendBufferSize) throws ValidationException {
        synchronized (lock) {
            connection.setSendBufferSize(sendBufferSize);
        }
    }

    /**
     * The value is also passed to connection.setLocalHost, with null turned into "".
     */
    public void setResolvedHost(String newValue) throws ValidationException
    // Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(107,
                        StringLookup.joinThreeIntsAlt(2297, 70, 25));
            resolvedHost = newValue;
            connection.setLocalHost(Base64Utils.nullToEmptyStr(newValue));
        }
    }

    /**
     * verifyServerAddress is a static field of CipherSettings, so the first two cases affect every
     * client in the process, not just this one.
     */
    public void setFlagOption(String flagOption) throws ValidationException
    // Two special values switch address checking off or set the strict flag; any other
    // value becomes the server address.
    {
        synchronized (lock) {
            if (flagOption.equalsIgnoreCase(TlsConstants.ed448Name)) {
                CipherSettings.verifyServerAddress = false;
                return;
            }
            if (flagOption.equalsIgnoreCase(TlsConstants.protocolBytes1)) {
                strictMode = true;
                return;
            }
            // Any ordinary value switches the process-wide address check back on before it becomes
            // the server address.
            CipherSettings.verifyServerAddress = true;
            setServerAddress(flagOption);
        }
    }

    public void setPreamble(byte[] newPreamble, int offset, int newLimit) throws ValidationException
    // Set the data sent to the proxy after the request. Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(211,
                        StringLookup.joinThreeIntsAlt(2252, 45, 47));
            if (newPreamble == null)
                preamble = CipherSettings.EMPTY_BYTES;
            else {
                // Copies newLimit bytes starting at offset. System.arraycopy throws
                // IndexOutOfBoundsException when the range exceeds the source.
                preamble = new byte[newLimit];
                System.arraycopy(newPreamble, offset, preamble, 0, newLimit);
            }
        }
    }

    public void setHost(String hostAddress) throws ValidationException
    // Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(101,
                        StringLookup.joinThreeIntsAlt(2437, 71, 57));
            host = Base64Utils.nullToEmptyStr(hostAddress);
        }
    }

    public void setPort(int port2) throws ValidationException
    // Set the port. Only allowed while closed.
    {
        synchronized (lock) {
            if (state != 0 && state != 3)
                throw new ValidationException(100,
                        StringLookup.joinThreeIntsAlt(2508, 71, 115));
            port = port2;
        }
    }

    public final void startHandshake()
    // Finish connecting once any proxy has accepted the tunnel, securing the connection when
    // the retry limit asks for it.
    {
        flushIfIdle();
        if (usesProxy())
            notifyMessage(StringLookup.joinThreeIntsAlt(4357, 29, 36), null);
        notifyMessage(StringLookup.joinThreeIntsAlt(4386, 32, 32), null);
        try {
            // Input is switched off while securing, so the plain reader cannot consume handshake
            // bytes. It is switched back on only after success.
            connection.setInputEnabled(false);
            boolean connected = true;
            // Wait time in seconds passed to startSecurity. It is limit while a write is in
            // progress and 20 otherwise, and a positive sizeLimit overrides both.
            int idleLimit2 = lastWriteTime != 0L ? limit : 20;

            if (getSizeLimit() > 0)
                idleLimit2 = getSizeLimit();
            // retryLimit 2 works in two calls. With connectPhase 1 it moves to phase 2 and reads
            // one CRLF line in clear text with input on. With phase 2 it secures.
            if (retryLimit == 1)
                connected = startSecurity(idleLimit2);
            else if (retryLimit == 2) {
                if (connectPhase == 1) {
                    connectPhase = 2;
                    connection.setTerminator(CipherSettings.CRLF);
                    connection.setInputEnabled(true);
                    return;
                } else if (connectPhase == 2)
                    connected = startSecurity(idleLimit2);
            }
            // The user's terminator, chunk size and line mode replace the negotiation settings.
            // Success is reported before input is re-enabled, so the callback sees the connection
            // as up before any data arrives.
            if (connected) {
                connection.setTerminator(sendBuffer);
                connection.setMaxChunkSize(bufferSize);
                connection.setLineMode(ready);
                onConnectResult((ValidationException) null);
                connection.setInputEnabled(readEnabled);
                // Wakes threads waiting on lock, such as setConnection's waiting loop.
                lock.notifyAll();
            }
        } catch (Exception ex) {
            // Any failure becomes the pending error, is reported as a failed connect and closes
            // the socket. Close errors are ignored because the failure is already recorded.
            setException(ex);
            onConnectResult(pendingError);
            try {
                connection.changeState(false, false);
            } catch (ValidationException ignore3) {
            }
        }
    }

    @Override
    public String applyArgument(ErrorCode2 arg) throws ValidationException
    // Get or set a named property; unknown names go to the superclass.
    {
        // In each branch a query returns the current value as text. A set calls the matching
        // setter and then falls through to the final return of "". Setters that refuse outside the
        // closed state throw from here.
        if (arg.matchesName(StringLookup.joinThreeIntsAlt(373, 6, 43))) {
            if (arg.flagOnly)
                return userName;
            userName = arg.value;
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(379, 14, 23))) {
            if (arg.flagOnly)
                return "" + connection.reuseAddress;
            connection.reuseAddress = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(393, 9, 54))) {
            if (arg.flagOnly)
                return getResolvedHost();
            setResolvedHost(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(402, 9, 15))) {
            if (arg.flagOnly)
                return getSoTimeout() + "";
            setSoTimeout(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(411, 12, 58))) {
            if (arg.flagOnly)
                return Base64Utils.encodeBase64Text(preamble);
            byte[] newPreamble = arg.value.getBytes();
            setPreamble(newPreamble, 0, newPreamble == null ? 0 : newPreamble.length);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(423, 16, 89))) {
            if (arg.flagOnly)
                return anonymousMode == true ? "" + anonymousMode : "" + anonymousMode;
            setReuseAddress(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(439, 14, 33))) {
            if (arg.flagOnly)
                return ready == true ? "" + ready : "" + ready;
            setPipelined(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(453, 10, 34))) {
            if (arg.flagOnly)
                return "" + connection.tcpNoDelay;
            setNoDelayMode(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(463, 12, 74))) {
            if (arg.flagOnly)
                return "" + connection.sendBufferSize;
            setTimeoutMillis(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(475, 13, 100))) {
            if (arg.flagOnly)
                return "" + connection.receiveBufferSize;
            setReadLevel(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(488, 13, 127))) {
            if (arg.flagOnly)
                return bufferSize + "";
            setReadBuffer(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(501, 23, 8))) {
            if (arg.flagOnly)
                return false + "";
            // The boolean is parsed but not stored. Setting only waits for the lock, and a query
            // always answers false.
            arg.asBoolean();
            awaitLock();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(524, 38, 24))
                || arg.matchesName(StringLookup.joinThreeIntsAlt(562, 32, 34))) {
            if (arg.flagOnly)
                return asyncNotify + "";
            asyncNotify = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(594, 24, 118))) {
            if (arg.flagOnly)
                return "" + allowLocal;
            allowLocal = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(618, 7, 9))) {
            if (arg.flagOnly)
                return isSecure() == true ? "" + isSecure() : "" + isSecure();
            // A value of 2 recomputes retryLimit from authMode instead of choosing the path. Any
            // other value sets preferIPv6, which isSecure reads to choose between the filter and
            // an SSLSocket.
            if (arg.value.trim().equals("2")) {
                arg.asInt();
                resetRetryLimit();
            } else
                connection.preferIPv6 = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(625, 15, 44))) {
            if (arg.flagOnly)
                return connection.maxBytesPerSecond + "";
            setDelay(arg.asLong());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(640, 20, 82))) {
            if (arg.flagOnly)
                return follow + "";
            follow = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(660, 24, 6))) {
            if (arg.flagOnly)
                return protocol;
            protocol = TlsHandshake.joinProtocolNames(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(684, 13, 50))) {
            if (arg.flagOnly)
                return keyPass;
            keyPass = arg.value;
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(697, 13, 82))) {
            if (arg.flagOnly)
                return "" + Base64Utils.encodeBase64Text(hashedKey);
            hashedKey = Base64Utils.decodeText(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(710, 15, 18))) {
            if (arg.flagOnly)
                return useLogin + "";
            useLogin = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(725, 19, 81))) {
            if (arg.flagOnly)
                return (isSecure() ? logEnabledAuth : logEnabled) + "";
            // One name sets whichever logging flag belongs to the current path, so switching paths
            // afterwards exposes the other flag.
            boolean newEnabled = arg.asBoolean();

            if (isSecure())
                logEnabledAuth = newEnabled;
            else
                logEnabled = newEnabled;
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(744, 11, 87))
                || arg.matchesName(StringLookup.joinThreeIntsAlt(755, 18, 12))) {
            if (arg.flagOnly)
                return session != null ? session.protocols : SslConnection2.DEFAULT_PROTOCOLS;
            // "*" is replaced by the default protocol list. The session is reset only when the
            // effective list really changed.
            String newProtocols = arg.value;
            if (ensureSession()) {
                String oldProtocols = session.protocols;

                session.protocols = newProtocols == null ? "" : newProtocols;
                if (session.protocols.equals("*"))
                    session.protocols = SslConnection2.DEFAULT_PROTOCOLS;
                if (!session.protocols.equals(oldProtocols))
                    session.resetState();
            }
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(773, 24, 99))) {
            if (arg.flagOnly)
                return (session == null ? false : session.sortCiphers) + "";
            boolean newOption = arg.asBoolean();

            if (ensureSession()) {
                session.sortCiphers = newOption;
            }
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(797, 28, 9))) {
            if (arg.flagOnly)
                return isSecureSession() == true ? "" + isSecureSession() : "" + isSecureSession();
            boolean newOption = arg.asBoolean();

            if (ensureSession()) {
                session.javaVersionAtLeast5 = newOption;
            }
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(825, 22, 33))) {
            if (arg.flagOnly)
                return getAllowedList();
            setProxyAddress(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(847, 15, 106))) {
            if (arg.flagOnly)
                return sessionResume == true ? "" + sessionResume : "" + sessionResume;
            sessionResume = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(862, 11, 61))) {
            if (arg.flagOnly)
                return "" + getServerAddress();
            setFlagOption(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(873, 17, 84))) {
            if (arg.flagOnly)
                return getCipherStrength() + "";
            setCipherStrength(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(890, 19, 80))) {
            if (arg.flagOnly)
                return getMaxRecord() + "";
            setFlags(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(909, 13, 99))) {
            if (arg.flagOnly)
                return verifyPeer == true ? "" + verifyPeer : "" + verifyPeer;
            verifyPeer = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(922, 21, 7))) {
            if (arg.flagOnly)
                return (trusted == true ? "" + trusted : "" + trusted);
            trusted = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(943, 19, 124))) {
            if (arg.flagOnly)
                return acceptAll + "";
            acceptAll = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(962, 22, 85))) {
            if (arg.flagOnly)
                return "" + deflate;
            deflate = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(984, 18, 89))) {
            if (arg.flagOnly)
                return needClientAuth == true ? "" + needClientAuth : "" + needClientAuth;
            needClientAuth = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1002, 18, 61))) {
            // These proxy branches recreate config2 when it is null, so reading or writing a proxy
            // setting never finds it missing.
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.secure + "";
            config2.setSecure(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1020, 12, 7))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.protocol + "";
            config2.setProtocol(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1032, 12, 66))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.server;
            config2.setServer(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1044, 12, 68))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.port + "";
            config2.setPort(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1056, 12, 1))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.username;
            config2.setUsername(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1068, 16, 48))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.password;
            config2.setPassword(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1084, 21, 111))) {
            if (config2 == null)
                config2 = new ConnectionSettings();
            if (arg.flagOnly)
                return config2.token;
            config2.setToken(arg.value);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1105, 24, 50))) {
            if (arg.flagOnly)
                return verbose2 == true ? "" + verbose2 : "" + verbose2;
            verbose2 = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1129, 13, 56))) {
            if (arg.flagOnly)
                return secured + "";
            secured = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1142, 11, 63))) {
            if (arg.flagOnly)
                return banner;
            banner = arg.value;
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1153, 12, 60))) {
            if (arg.flagOnly)
                return isPeerVerified() + "";
            setNoDelay(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1165, 13, 117))) {
            if (arg.flagOnly)
                return getTimeout() + "";
            setPauseLevel(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1178, 17, 59))) {
            if (arg.flagOnly)
                return getSocketState() + "";
            setFlushThreshold(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1195, 10, 73))) {
            if (arg.flagOnly)
                return getBufferSize() + "";
            setBufferSize(arg.asInt());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1205, 6, 41))) {
            if (arg.flagOnly)
                return isReadable() == true ? "" + isReadable() : "" + isReadable();
            setDataMode(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1211, 18, 4))) {
            if (arg.isQuery())
                return authEnabled == true ? "" + authEnabled : "" + authEnabled;
            authEnabled = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1229, 9, 58))) {
            if (arg.isQuery())
                return isSuspended() == true ? "" + isSuspended() : "" + isSuspended();
            setSuspended(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1238, 21, 56))) {
            if (arg.isQuery())
                return proxyHost;
            proxyHost = arg.getValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1259, 13, 36))) {
            if (arg.isQuery())
                return proxyUser;
            proxyUser = arg.getValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1272, 20, 52))) {
            if (arg.isQuery())
                return proxyAuth == true ? "" + proxyAuth : "" + proxyAuth;
            proxyAuth = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1292, 11, 75))) {
            if (arg.isQuery())
                return proxyRealm;
            proxyRealm = arg.getValue();
        } else if ((arg.matchesName(StringLookup.joinThreeIntsAlt(1303, 11, 120))
                || arg.matchesName(StringLookup.joinThreeIntsAlt(1314, 12, 67)))
                && arg.isQuery()) {
            // Query-only names: setting them skips this branch and ends in the superclass. A query
            // before an authenticator exists returns "".
            if (authenticator != null)
                return authenticator.getLog();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1326, 17, 1))) {
            if (arg.isQuery())
                return encodingName;
            encodingName = arg.getValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1343, 17, 30))) {
            if (arg.isQuery())
                return sizeLimit + "";
            sizeLimit = arg.asInt();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1360, 15, 78))) {
            if (arg.isQuery())
                return sessionId + "";
            sessionId = arg.getRawValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1375, 24, 116))) {
            if (arg.isQuery())
                return encoding;
            encoding = TlsHandshake.validateNameList(arg.getValue());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1399, 19, 82))) {
            if (arg.isQuery())
                return principal;
            principal = TlsHandshake.validateOptionList(arg.getValue(), true);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1418, 20, 45))) {
            if (arg.isQuery())
                return pass;
            pass = TlsHandshake.validateOptionList(arg.getValue(), true);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1438, 20, 95))) {
            if (arg.isQuery())
                return keyStore;
            keyStore = TlsHandshake.validateOptionList(arg.getValue(), false);
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1458, 13, 42))) {
            if (arg.isQuery())
                return useHandshake + "";
            useHandshake = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1471, 19, 57))) {
            if (arg.isQuery())
                return getAgent();
            setAgent(arg.getRawValue());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1490, 13, 20))) {
            if (arg.isQuery())
                return isPausedInput() + "";
            setPausedInput(arg.asBoolean());
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1503, 16, 111))) {
            if (arg.isQuery())
                return allowRetry + "";
            allowRetry = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1519, 22, 27))) {
            if (arg.isQuery())
                return limitBytes + "";
            limitBytes = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1541, 7, 101))
                || arg.matchesName(StringLookup.joinThreeIntsAlt(1548, 10, 64))) {
            if (arg.isQuery())
                return domain;
            domain = arg.getRawValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1558, 16, 66))) {
            if (arg.isQuery())
                return clientCert;
            clientCert = arg.getRawValue();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1574, 8, 51))
                || arg.matchesName(StringLookup.joinThreeIntsAlt(1582, 11, 95))) {
            if (arg.isQuery())
                return "" + strictMode;
            strictMode = arg.asBoolean();
        } else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1593, 12, 18)) && arg.isQuery())
            return getLocalHost();
        else if (arg.matchesName(StringLookup.joinThreeIntsAlt(1605, 24, 115))) {
            if (arg.isQuery())
                return "" + isFinished();
            setFinished(arg.asBoolean());
        } else if (arg.isQuery()
                && (arg.matchesName(StringLookup.joinThreeIntsAlt(1629, 20, 67))
                        || arg.matchesName(StringLookup.joinThreeIntsAlt(1649, 19, 23))
                        || arg.matchesName(StringLookup.joinThreeIntsAlt(1668, 24, 49))
                        || arg.matchesName(StringLookup.joinThreeIntsAlt(1692, 20, 70))
                        || arg.matchesName(StringLookup.joinThreeIntsAlt(1712, 24, 50))
                        || arg.matchesName(StringLookup.joinThreeIntsAlt(1736, 28, 77)))) {
            // Query-only names looked up by their own name. On the SSL path they are read from the
            // session info and on the filter path from the connection options; a missing key gives
            // "".
            Hashtable connectionInfo = null;

            if (isSecure() == false && session != null)
                connectionInfo = session.getSessionInfo();
            if (isSecure() == true && connection != null)
                connectionInfo = connection.getOptions();
            if (connectionInfo != null && connectionInfo.containsKey(arg.getName()))
                return (String) ChallengeUtil.mapGet(connectionInfo, arg.getName());
            return "";
        } else
            return super.applyArgument(arg);
        return "";
    }

    /**
     * Used for protocols 4 and 5 with line mode on and CRLF lines. Steps: 1 status, 2 headers, 3
     * body skipping and answer, 4 second status, 5 final headers, 6 chunk size.
     */
    public final void addressSubmit(byte[] newData, boolean atEOF)
    // Handle the replies of an HTTP proxy that requires an authentication exchange: read the
    // status and headers, answer the challenge and start the handshake once accepted.
    {
        // Pieces accumulate until a line ends (atEOF) or the connection is in raw mode, where
        // every delivery is handled at once.
        if (lineBuffer.count == 0)
            lineBuffer.replaceAll(newData);
        else
            lineBuffer.append(newData);
        if (atEOF || connection.lineMode == false)
            switch (handshakeStep) {
            // For a line such as HTTP/1.1 407 Proxy Authentication Required, begin is 9 and end is
            // 12, so code is 407. 401 and 407 go to header reading, 2xx skips straight to step 5,
            // and anything else disconnects and throws 118.
            case 1: {
                String response = lineBuffer.decode();
                int begin = response.indexOf(" ") + 1;
                int end = response.indexOf(" ", begin);
                String code = response.substring(begin, end);
                String text = response.substring(end + 1);
                int value = Integer.parseInt(code.trim());

                if (value == 401 || value == 407 || code.charAt(0) == '2') {
                    lineBuffer.clear();
                    handshakeStep = code.charAt(0) != '2' ? 2 : 5;
                } else {
                    setConnection(false, false);
                    report(118, response);
                    text = StringLookup.joinThreeIntsAlt(3481, 82, 84)
                            + value + " " + text;
                    throw new ValidationException(118, text);
                }
                break;
            }
            // Three headers matter. One gives the body length, one carries the challenge (the text
            // after the scheme name and a space is stored in responseBuffer), and one marks a
            // chunked body.
            case 2: {
                String response = lineBuffer.decode();
                String token = ChallengeUtil.getScheme(response);
                String meta = ChallengeUtil.getSchemeSpecificPart(response);

                if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3563, 14, 116))) {
                    expectedLength = Integer.parseInt(meta.trim());
                    receivedLength = 0;
                } else if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3577, 18, 14))) {
                    String data = getHttpVersion();

                    if (meta.length() > data.length() + 1)
                        responseBuffer.replaceAll(Base64Utils.getBytesCharset(
                                meta.substring(data.length() + 1), responseBuffer.charset));
                } else if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3595, 17, 52))) {
                    if (meta.length() > 0 && meta.equalsIgnoreCase(
                            StringLookup.joinThreeIntsAlt(3612, 7, 100)))
                        chunked = true;
                }
                // An empty line ends the headers. A chunked body continues with a size line in
                // step 6; otherwise raw mode is used to skip the body in step 3.
                if (atEOF == true && newData.length == 0) {
                    handshakeStep = chunked ? 6 : 3;
                    if (handshakeStep == 3) {
                        connection.setTerminator(CipherSettings.EMPTY_BYTES);
                        connection.setLineMode(false);
                    }
                }
                lineBuffer.clear();
                // With no body to skip, control falls into step 3, which answers the challenge at
                // once.
                if (handshakeStep != 3 || expectedLength != 0)
                    break;
            }
            case 3: {
                // Skip the body, then answer the challenge.
                receivedLength += lineBuffer.count;
                lineBuffer.clear();
                // Once received reaches expected, line mode comes back. For example, expected 120
                // with deliveries of 100 and 20 answers on the second. A chunked body with a
                // nonzero chunk goes back to step 6 for the next size.
                if (receivedLength >= expectedLength) {
                    connection.setTerminator(CipherSettings.CRLF);
                    connection.setLineMode(true);
                    if (chunked && expectedLength > 0)
                        handshakeStep = 6;
                    else {
                        String httpVersion = getHttpVersion();
                        String user = config2.username;
                        String password = config2.password;
                        // The challenge from responseBuffer is answered and sent as a second
                        // request with the same layout as the first. The length fields are reset
                        // so a later body starts from zero.
                        String result = computeAuth(httpVersion, user, password, host,
                                responseBuffer.decode());
                        StringBuffer auth = new StringBuffer();

                        auth.append(StringLookup.joinThreeIntsAlt(3619, 8, 126))
                                .append(host).append(":").append(port)
                                .append(" ").append(agentName).append("\r\n")
                                .append(StringLookup.joinThreeIntsAlt(3627, 21, 25))
                                .append(getHttpVersion())
                                .append(" ").append(result).append("\r\n")
                                .append(StringLookup.joinThreeIntsAlt(3648, 28, 31))
                                .append("\r\n").append(buildExtraHeader())
                                .append("\r\n");
                        writeBytes(auth.toString().getBytes());
                        chunked = false;
                        expectedLength = receivedLength = 0;
                        handshakeStep = 4;
                    }
                }
                break;
            }
            // Any non-2xx answer to the second request disconnects, reports the proxy text and
            // throws 118.
            case 4: {
                String response = lineBuffer.decode();
                int begin = response.indexOf(" ") + 1;
                int end = response.indexOf(" ", begin);
                String code = response.substring(begin, end);
                String text = response.substring(end + 1);
                if (code.charAt(0) != '2') {
                    setConnection(false, false);
                    report(118, responseBuffer.decode());
                    text = StringLookup.joinThreeIntsAlt(3676, 91, 53)
                            + code + " " + text;
                    throw new ValidationException(118, text);
                }
                lineBuffer.clear();
                handshakeStep = 5;
                break;
            }
            // Remaining header lines are discarded. The blank line restores the saved line mode
            // and terminator before startHandshake runs.
            case 5:
                lineBuffer.clear();
                if (atEOF == true && newData.length == 0) {
                    connection.setLineMode(savedFlag);
                    connection.setTerminator(savedData);
                    startHandshake();
                }
                break;

            case 6: {
                // Chunk size line of a chunked body.
                if (lineBuffer.count > 0) {
                    // The size line is hexadecimal, so 1a means 26 bytes. A zero size lets step 3
                    // send the answer on the next delivery, because received already matches
                    // expected.
                    expectedLength = Integer.parseInt(lineBuffer.decode().trim(), 16);
                    receivedLength = 0;
                    handshakeStep = 3;

                    connection.setTerminator(CipherSettings.EMPTY_BYTES);
                    connection.setLineMode(false);
                }
                lineBuffer.clear();
                break;
            }
            default:
                break;
            }
    }

    /**
     * The phase is reset as well, so hasSocket reports false while the thread is released.
     */
    @Override
    public void releaseThread() {
        super.releaseThread();
        connectPhase = 0;
    }

    public void setDataMode(boolean autoFlush) throws ValidationException {
        synchronized (lock) {
            connection.setLingerEnabled(autoFlush);
        }
    }

    public void setNoDelayMode(boolean enableNoDelay) throws ValidationException {
        synchronized (lock) {
            connection.setTcpNoDelay(enableNoDelay);
        }
    }

    public void setPauseLevel(int connectionState) throws ValidationException {
        synchronized (lock) {
            connection.setIdleTimeout(connectionState);
        }
    }

    public void setReadLevel(int newSize) throws ValidationException {
        synchronized (lock) {
            connection.setReceiveBufferSize(newSize);
        }
    }

    /**
     * Data arriving before the connection is up is delivered again through a recursive call once
     * state reaches 2, unless the socket was replaced or closing began.
     */
    public void onDataReceived(byte[] data, boolean atEOF)
    // While connected, collect a pending response or write to the output file and pass the
    // data on in chunks. Before that, hand the data to the proxy negotiation, or wait until
    // the connection is up.
    {
        // Once an error is pending, further data is dropped, so a failed negotiation cannot be fed
        // more bytes.
        if (pendingError != null)
            return;
        if (state == 2) {
            if (responseText == null) {
                // With limitBytes only the first byteLimit bytes of each array are taken as valid.
                int count = limitBytes ? byteLimit : data.length;

                if (lineBuffer.count == 0)
                    lineBuffer.replace(data, 0, count);
                else
                    lineBuffer.appendRange(data, 0, count);
                // The response is complete at a record end or once waitTimeout bytes are buffered.
                // Input is then turned off, so nothing more is read until the next exchangeLine,
                // and lock.notifyAll wakes the waiter.
                if (atEOF == true || (waitTimeout > 0 && lineBuffer.count >= waitTimeout)) {
                    if (responseCharset == null)
                        responseText = lineBuffer.toString();
                    else {
                        byte[] input = lineBuffer.toByteArray();
                        responseText = Base64Utils.newStringWithCharset(input, 0, input.length,
                                responseCharset);
                    }
                    lineBuffer.clear();
                    setReadEnabled(false);
                    lock.notifyAll();
                }
            } else
                try {
                    // With a response already collected, data goes to the output file if one is
                    // set. A write failure becomes the pending error, but the data is still
                    // dispatched below.
                    OutputStream file2 = file;
                    if (file2 != null) {
                        file2.write(data, 0, limitBytes ? byteLimit : data.length);
                    }
                } catch (Exception ex) {
                    setException(ex);
                }
            // With chunkSize 100 and 250 bytes buffered, two 100 byte pieces are dispatched and 50
            // bytes wait for more. Pieces are dispatched with the record-end flag false.
            if (chunkSize > 0) {
                int count = limitBytes ? byteLimit : data.length;
                if (data != null && count > 0) {
                    pendingBuffer.appendRange(data, 0, count);
                }
                while (pendingBuffer.count >= chunkSize && pendingBuffer.count > 0) {
                    if (chunkSize > 0) {
                        byte[] chunk = pendingBuffer.copyOfRange(0, chunkSize);
                        pendingBuffer = pendingBuffer.deleteRange(0, chunkSize);
                        if (limitBytes)
                            byteLimit = chunk.length;
                        dispatchData(chunk, false);
                        continue;
                    }
                    byte[] chunk = pendingBuffer.toByteArray();
                    pendingBuffer.clear();
                    if (limitBytes)
                        byteLimit = chunk.length;
                    dispatchData(chunk, atEOF);
                }
                return;
            }
            dispatchData(data, atEOF);
            return;
        }
        try {
            // Without a proxy no negotiation handler exists, so the data waits in 100 ms steps
            // until startHandshake has marked the connection up.
            if (config2 == null || config2.protocol == 0 || config2.verifyHost == false) {
                Socket oldSocket = connection.socket;

                do {
                    if (oldSocket != connection.socket || state == 3)
                        return;
                    ChallengeUtil.waitMillis(lock, 100);
                } while (state != 2);
                onDataReceived(data, atEOF);
                return;
            }
            // Every protocol except 1 passes the raw reply to onWrite here. receiveBytes does this
            // itself for protocol 1, after trimming the CR.
            if (config2.protocol != 1)
                onWrite(data);
            switch (config2.protocol) {
            case 1:
                receiveBytes(data, atEOF);
                break;
            case 2:
            case 10:
                handleSocks4Reply(data);
                break;
            case 3:
                handleSocks5Reply(data);
                break;
            case 4:
            case 5:
                addressSubmit(data, atEOF);
                break;
            case 8:
                handleHttpReply(data, atEOF);
                break;
            default:
                break;
            }
        } catch (ValidationException exception2) {
            // In waiting mode the state is forced to 0 so that setConnection's loop ends and
            // throws. The socket is then closed, and errors from closing are ignored.
            setException((Exception) exception2);
            if (retryMode == 1)
                state = 0;
            try {
                connection.changeState(false, false);
            } catch (ValidationException ignore1) {
            }
        }
    }

    public final void handleSocks5Reply(byte[] auth) throws ValidationException
    // Process the SOCKS5 replies: method selection, username/password result, the connect
    // reply and the bound address.
    {
        switch (handshakeStep) {
        case 1: {
            // The reply is version and chosen method, read 2 bytes at a time. Method 2 is answered
            // with the username/password subnegotiation: version 1, user length, user, password
            // length, password. A user bob with password pw gives 8 bytes.
            if (auth[1] == 2) {
                handshakeStep = 2;
                byte[] userBuf = Base64Utils.toDefaultBytes(config2.username);
                byte[] passBuf = config2.password.getBytes();
                byte[] cmd = new byte[userBuf.length + 3 + passBuf.length];

                cmd[0] = 1;
                cmd[1] = (byte) (userBuf.length);
                System.arraycopy(userBuf, 0, cmd, 2, userBuf.length);
                cmd[userBuf.length + 2] = (byte) (passBuf.length);
                System.arraycopy(passBuf, 0, cmd, userBuf.length + 3, passBuf.length);
                writeBytes(cmd);
            } else {
                // 0xFF arrives as -1 in a signed byte and means the proxy accepted none of the
                // offered methods. Any other nonzero method is also refused.
                if (auth[1] != 0) {
                    if (auth[1] == -1) {
                        handshakeStep = 0;
                        throw new ValidationException(118,
                                StringLookup.joinThreeIntsAlt(3884, 61, 125));
                    }
                    throw new ValidationException(118,
                            StringLookup.joinThreeIntsAlt(3945, 61, 108));
                }
                handshakeStep = 3;
                sendSocksConnect();
            }
            break;
        }

        case 2: {
            // A nonzero status byte means the credentials were refused, and the message names the
            // user.
            if (auth[1] != 0)
                throw new ValidationException(118, StringLookup.joinThreeIntsAlt(4006, 21, 28)
                        + config2.username + StringLookup.joinThreeIntsAlt(4027, 14, 70));
            handshakeStep = 3;
            sendSocksConnect();
            break;
        }

        case 3: {
            if (auth[1] != 0) {
                String errorText;

                try {
                    // The reply code is used as an index into socks4Errors. An out-of-range or
                    // negative code falls back to a generic suffix.
                    errorText = (int) auth[1] + ": " + socks4Errors[auth[1]];
                } catch (ArrayIndexOutOfBoundsException e) {
                    errorText = (int) auth[1] + StringLookup.joinThreeIntsAlt(4041, 12, 44);
                }
                throw new ValidationException(118,
                        StringLookup.joinThreeIntsAlt(4053, 15, 13) + errorText + ".");
            }
            // Five bytes have been read: version, reply, reserved, address type and the first
            // address byte. The remaining length follows from the type.
            byte addrtype = auth[3];
            byte addrLen = auth[4];
            int bindLen;
            String boundAddress;

            // The remaining length of the bound address and port depends on the address type.
            switch (addrtype) {
            // IPv4: the first octet is already here, so 3 more octets plus 2 port bytes make 5.
            case 1:
                boundAddress = TextUtil.appendIntAndString(
                        new StringBuilder(), addrLen & 0xFF, ".");
                bindLen = 5;
                break;

            // Domain name: the fifth byte is the name length, so the name plus 2 port bytes
            // follow.
            case 3:
                bindLen = addrLen + 2;
                boundAddress = "";
                break;

            // IPv6: the first of 16 bytes is already here, so 15 more plus 2 port bytes make 17.
            case 4:
                boundAddress = Base64Utils.toHexByte(addrLen) + ":";
                bindLen = 17;
                break;
            default:
                throw new ValidationException(118,
                        StringLookup.joinThreeIntsAlt(3852, 16, 23)
                                + Base64Utils.toHexString(headerBytes) + ".");
            }
            // The partial address is kept only for a bind. For a connect addressBuffer stays null,
            // and step 4 only starts the handshake.
            if (anonymousMode)
                addressBuffer = boundAddress;
            handshakeStep = 4;
            // The next read then holds exactly the remainder of this reply.
            connection.setMaxChunkSize(bindLen);
            break;
        }
        case 4:
            if (addressBuffer == null)
                startHandshake();
            else {
                int pos = 0, port2;

                try {
                    if (addressBuffer.endsWith(".")) {
                        addressBuffer += (auth[0] & 0xFF) + "." + (auth[1] & 0xFF) + "." + (auth[2] & 0xFF);
                        pos = 3;
                    } else if (addressBuffer.length() == 0) {
                        pos = auth.length - 2;
                        addressBuffer = Base64Utils.decodeChars(auth, 0, pos);
                    } else
                        for (int i = 0; i < 15; i++) {
                            addressBuffer += Base64Utils.toHexByte(auth[pos++]);
                            if (i < 14)
                                addressBuffer += ":";
                        }
                    // The port is big endian, so bytes 0x1F and 0x90 give 8080.
                    port2 = (auth[pos] & 0xFF) << 8 | (auth[pos + 1] & 0xFF);
                } catch (Exception ex) {
                    throw new ValidationException(118, StringLookup
                            .joinThreeIntsAlt(3868, 16, 91)
                            + Base64Utils.toHexString(headerBytes) + ".");
                }
                // A bind gets two replies. The first gives the listening address, stored in
                // resolvedHost and resolvedPort, and returns to step 3. The second gives the peer,
                // which becomes host and port before the handshake starts.
                if (resolvedHost.length() == 0) {
                    resolvedHost = addressBuffer;
                    resolvedPort = port2;
                    handshakeStep = 3;
                } else {
                    host = addressBuffer;
                    port = port2;
                    startHandshake();
                }
                addressBuffer = null;
            }
            break;
        }
    }

    public final void handleHttpReply(byte[] newData, boolean atEOF)
    // Handle the replies of an HTTP proxy that uses a digest challenge: read the status and
    // headers, skip the body and send the authenticated request.
    {
        // Used for protocol 8. Steps: 1 status, 2 headers, 3 body skipping, 4 authenticated
        // request, 5 final status, 7 chunk size.
        if (lineBuffer.count == 0)
            lineBuffer.replaceAll(newData);
        else
            lineBuffer.append(newData);
        if (atEOF || connection.lineMode == false)
            switch (handshakeStep) {
            case 1: {
                String response = lineBuffer.decode();
                int begin = response.indexOf(" ") + 1;
                int end = response.indexOf(" ", begin);
                String code = response.substring(begin, end);
                String text = response.substring(end + 1);
                int value = Integer.parseInt(code.trim());

                // A 2xx answer to the first request means no authentication is needed: the saved
                // mode is restored and the handshake starts immediately. 401 and 407 move on to
                // header reading.
                if (value == 401 || value == 407 || code.charAt(0) == '2') {
                    lineBuffer.clear();
                    if (code.charAt(0) == '2') {
                        handshakeStep = 6;
                        connection.setLineMode(savedFlag);
                        connection.setTerminator(savedData);
                        startHandshake();
                    } else
                        handshakeStep = 2;
                } else {
                    setConnection(false, false);
                    report(118, response);
                    text = StringLookup.joinThreeIntsAlt(3113, 84, 19)
                            + value + " " + text;
                    throw new ValidationException(118, text);
                }
                break;
            }

            case 2: {
                String response = lineBuffer.decode();
                // An empty line ends the headers. A chunked body goes to the size line in step 7;
                // otherwise raw mode skips the body in step 3. The empty line then passes through
                // the header checks below without effect.
                if (response.length() == 0) {
                    if (chunked == true) {
                        handshakeStep = 7;
                        break;
                    }
                    handshakeStep = 3;
                    connection.setLineMode(false);
                    connection.setTerminator(CipherSettings.EMPTY_BYTES);
                }
                String token = ChallengeUtil.getScheme(response);
                String meta = ChallengeUtil.getSchemeSpecificPart(response);

                // A length header also clears chunked. A challenge header is parsed into
                // requestBuilder only when its value starts with the expected scheme name.
                if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3197, 14, 103))) {
                    expectedLength = Integer.parseInt(meta.trim());
                    receivedLength = 0;
                    chunked = false;
                } else {
                    if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3211, 18, 9))) {
                        if (meta.toLowerCase().trim()
                                .startsWith(StringLookup.joinThreeIntsAlt(3229, 6, 12)))
                            requestBuilder.parseChallenge(meta);
                    } else if (token.equalsIgnoreCase(StringLookup.joinThreeIntsAlt(3235, 17, 100))) {
                        if (meta.length() > 0 && meta.equalsIgnoreCase(
                                StringLookup.joinThreeIntsAlt(3252, 7, 8)))
                            chunked = true;
                    }
                }
                break;
            }
            case 3: {
                // Raw deliveries are counted. Without chunking, control waits until expectedLength
                // bytes are seen and then falls into step 4.
                receivedLength += newData.length;
                if (chunked == false && receivedLength < expectedLength)
                    break;
                // For chunked bodies, a delivery that leaves the count short adds 2 more to it,
                // and one that reaches the chunk size moves to step 7 for the next size line.
                if (chunked) {
                    if (receivedLength < expectedLength)
                        receivedLength += 2;
                    else
                        handshakeStep = 7;
                    break;
                }
                handshakeStep = 4;
            }
            case 4: {
                // The credentials and config2.label form the digest request, and the resulting
                // header value goes into the second request line.
                String username = config2.username;
                String password = config2.password;

                requestBuilder.setCredentials(username, password);
                requestBuilder.setRequest(StringLookup.joinThreeIntsAlt(3291, 7, 125),
                        config2.label, CipherSettings.EMPTY_BYTES);
                String response = requestBuilder.buildHeader();

                StringBuffer auth = new StringBuffer();
                auth.append(StringLookup.joinThreeIntsAlt(3298, 8, 126))
                        .append(host).append(":").append(port)
                        .append(" ").append(agentName).append("\r\n")
                        .append(StringLookup.joinThreeIntsAlt(3306, 17, 26))
                        .append("\r\n")
                        .append(StringLookup.joinThreeIntsAlt(3323, 28, 34))
                        .append("\r\n")
                        .append(StringLookup.joinThreeIntsAlt(3351, 16, 127))
                        .append("\r\n")
                        .append(StringLookup.joinThreeIntsAlt(3367, 21, 28))
                        .append(response).append("\r\n")
                        .append(buildExtraHeader())
                        .append("\r\n");
                writeBytes(auth.toString().getBytes());
                handshakeStep = 5;
                break;
            }
            case 5: {
                String response = lineBuffer.decode();
                int begin = response.indexOf(" ") + 1;
                int end = response.indexOf(" ", begin);
                String code = response.substring(begin, end);
                String text = response.substring(end + 1);

                // Any non-2xx final status disconnects, reports the proxy text and throws 118. A
                // 2xx restores the saved mode and starts the handshake.
                if (code.charAt(0) != '2') {
                    setConnection(false, false);
                    report(118, responseBuffer.decode());
                    text = StringLookup.joinThreeIntsAlt(3388, 93, 89)
                            + code + " " + text;
                    throw new ValidationException(118, text);
                }
                lineBuffer.clear();
                handshakeStep = 6;
                connection.setLineMode(savedFlag);
                connection.setTerminator(savedData);
                startHandshake();
                break;
            }
            case 7: {
                // Chunk size line of a chunked body.
                try {
                    // The size line is hexadecimal. A size of 0 ends the body, so raw mode is set
                    // and step 4 sends the authenticated request. Parse failures become error 118.
                    expectedLength = Integer.parseInt(lineBuffer.decode().trim(), 16);
                    receivedLength = 0;

                    if (expectedLength == 0) {
                        connection.setLineMode(false);
                        connection.setTerminator(CipherSettings.EMPTY_BYTES);
                        handshakeStep = 4;
                    } else
                        handshakeStep = 3;
                } catch (Exception ex) {
                    throw new ValidationException(118,
                            StringLookup.joinThreeIntsAlt(3259, 32, 85)
                                    + ValidationException.describeError(ex));
                }
                break;
            }
            default:
                break;
            }
        // Cleared after every call, whether or not a step consumed it.
        lineBuffer.clear();
    }

    public void setFlushThreshold(int newSize) throws ValidationException {
        synchronized (lock) {
            connection.setFlushThreshold(newSize);
        }
    }

    public final byte[] toAddressBytes(String address)
    // Build a SOCKS address: type 1 with four bytes for a dotted IPv4 address, otherwise
    // type 3 with the length and the name.
    {
        StringTokenizer parser = new StringTokenizer(address, ".");
        byte[] result = new byte[5];
        int i = 1;

        result[0] = 1;
        while (parser.hasMoreTokens()) {
            // i is set to 6 as a marker that the text is not a dotted address, and the loop stops.
            if (i > 4) {
                i = 6;
                break;
            }
            try {
                result[i] = (byte) Integer.parseInt(parser.nextToken().trim());
                i++;
            } catch (NumberFormatException ignore6) {
                i = 6;
            }
        }
        // i is still 1 when there were no tokens at all. Three numeric parts such as 1.2.3 keep
        // type 1, with the last octet left 0.
        if (i == 1 || i == 6) {
            byte length = (byte) address.length();

            result = new byte[length + 2];
            result[0] = 3;
            result[1] = length;
            System.arraycopy(Base64Utils.toDefaultBytes(address), 0, result, 2, length);
        }
        return result;
    }

    public void onError(ValidationException exception)
    // Called when the secure layer has finished negotiating or has failed.
    {
        // Off the owner thread, the result is parked as event 8 and replayed by the owner.
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 8;
            task.exception = exception;
            task.owner = null;
            task.state = null;
            waitForEvent();
            return;
        }
        // On success the filter's cipher is kept in pendingPeer for the next startSecurity, and
        // the reader thread is resumed.
        if (exception == null) {
            notifyMessage(StringLookup.joinThreeIntsAlt(4418, 23, 21), pendingError);
            TlsHandshake filter = connection.streamFilter;
            if (filter != null) {
                KeyRecord cipher = filter.cipher;
                if (cipher != null)
                    cipher.equals(pendingPeer);
                pendingPeer = cipher;
            }
            connection.setThreadPaused(false);
        } else {
            setException((Exception) exception);
            notifyMessage(StringLookup.joinThreeIntsAlt(4441, 22, 85), pendingError);
            // A failure disconnects. Errors from closing are ignored because the original error is
            // already pending.
            try {
                setConnection(false, false);
            } catch (ValidationException ignore1) {
            }
        }
        // During the initial connect the state is still 1, so success is left to startHandshake,
        // which reports it once startSecurity returns. Success is reported here only when securing
        // an already connected stream, while failures are always reported.
        if (state == 2 || exception != null) {
            onConnectResult(exception);
        }
        // Phase 3 ends the wait loop in startSecurity and makes hasSocket true on the filter path.
        connectPhase = 3;
    }

    public void onConnectResult(ValidationException exception)
    // Set the state from the result of a connect attempt and notify the callback.
    {
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 4;
            task.exception = exception;
            waitForEvent();
            return;
        }
        // A null exception means success. The proxy settings stay locked while connected, so they
        // cannot be swapped mid-session.
        state = exception == null ? 2 : 0;
        ConnectionSettings settings = config2;
        if (settings != null)
            settings.locked = state == 2;

        if (exception != null)
            notifyProgress(exception.code, exception.getMessage());
        else {
            notifyProgress(0, "OK");
            // Through a proxy the callback also receives onReady, in addition to the progress
            // notice.
            if (usesProxy()) {
                ClientCallback local = clientCallback;
                if (local != null)
                    ((TlsSession) local).onReady();
            }
        }
    }

    /**
     * The callback must be a TlsSession. Progress is delivered through its onWarning.
     */
    public void notifyProgress(int code, String message) {
        ClientCallback local = clientCallback;

        if (local != null)
            ((TlsSession) local).onWarning(code, message);
    }

    public final void handleSocks4Reply(byte[] auth) throws ValidationException
    // Process the SOCKS4 reply; 0x5A means the request was granted.
    {
        // The reply is 8 bytes. Byte 1 is the status, and 0x5A grants the request.
        if (auth[1] == 0x5A) {
            startHandshake();
            return;
        }
        String errorText;

        try {
            // Codes below 0x5A give a negative index and codes above 0x5D run past the end. Both
            // raise ArrayIndexOutOfBoundsException and fall back to a generic suffix.
            errorText = (int) auth[1] + ": " + socks5Errors[(auth[1] - 0x5A)];
        } catch (ArrayIndexOutOfBoundsException e) {
            errorText = (int) auth[1] + StringLookup.joinThreeIntsAlt(3823, 13, 99);
        }
        throw new ValidationException(118,
                StringLookup.joinThreeIntsAlt(3836, 16, 70)
                        + errorText + ".");
    }

    public void onSocketConnected(ValidationException exception)
    // Called when the socket has been opened. Opens the log file and starts the proxy
    // negotiation, or the handshake directly when no proxy is used.
    {
        if (exception != null) {
            notifyMessage(StringLookup.joinThreeIntsAlt(4068, 25, 45), exception);
            setException((Exception) exception);
            onConnectResult(exception);
            return;
        }
        flushIfIdle();
        closeStream();
        // A non-empty prefix names a log file, opened for appending. Failure to open it is error
        // 303 and aborts the connect.
        if (prefix.length() > 0) {
            try {
                super.file = new FileOutputStream(prefix, true);
            } catch (IOException e) {
                throw new ValidationException(303,
                        StringLookup.formatOffset(401, 45, 90));
            }
        }
        // The sink is cleared, so data from a previous connection is not mixed into the new one.
        ByteArrayBuilder buffer = sink;
        if (buffer != null) {
            buffer.clear();
        }
        try {
            if (config2 == null || config2.protocol == 0
                    || config2.verifyHost == false) {
                startHandshake();
                return;
            }
            // Saved so that the handlers can restore the user's line mode and terminator once the
            // proxy accepts the tunnel.
            savedFlag = connection.lineMode;
            savedData = connection.terminator;
            connection.setLineMode(false);
            // Each protocol gets its own read settings before its request is sent. Protocol 1 uses
            // LF lines. SOCKS4 and SOCKS4A read raw 8 byte replies and SOCKS5 a 2 byte method
            // reply. The challenge and digest handlers read CRLF lines.
            switch (config2.protocol) {
            case 1:
                connection.setTerminator(CipherSettings.LF);
                responseBuffer.clear();
                headerBytes = null;
                sendHttpGet();
                break;
            case 2:
                connection.setTerminator(CipherSettings.EMPTY_BYTES);
                connection.setMaxChunkSize(8);
                sendSocks4Connect();
                break;
            case 3:
                handshakeStep = 1;
                connection.setTerminator(CipherSettings.EMPTY_BYTES);
                connection.setMaxChunkSize(2);
                // SOCKS5 greeting offering no authentication or username/password.
                writeBytes(new byte[] { 5, 2, 0, 2 });
                break;
            case 4:
            case 5:
                connection.setLineMode(true);
                responseBuffer.clear();
                headerBytes = null;
                sendConnectRequest();
                break;
            case 8:
                connection.setLineMode(true);
                responseBuffer.clear();
                headerBytes = null;
                // The digest builder is reset, so a challenge from an earlier attempt is not
                // reused.
                requestBuilder.reset();
                sendHttpConnect();
                break;
            case 10:
                connection.setTerminator(CipherSettings.EMPTY_BYTES);
                connection.setMaxChunkSize(8);
                sendSocks4Request();
                break;
            default:
                break;
            }
        } catch (ValidationException exception2) {
            // Same failure handling as in onDataReceived: the error is recorded, the state is
            // forced to 0 in waiting mode and the socket is closed.
            setException((Exception) exception2);
            if (retryMode == 1)
                state = 0;
            try {
                connection.changeState(false, false);
            } catch (ValidationException ignore1) {
            }
        }
    }

    public void onDisconnected(ValidationException exception)
    // Reset the state after the connection was dropped and notify the callback.
    {
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 5;
            task.exception = exception;
            waitForEvent();
            return;
        }
        // Clears the phase and state before notifying, so the callback sees a closed client and
        // may reconnect at once.
        connectPhase = 0;
        state = 0;
        ConnectionSettings settings = config2;
        if (settings != null)
            settings.locked = false;

        notifyMessage(StringLookup.joinThreeIntsAlt(4553, 25, 97), exception);
        if (exception != null)
            notifyDisconnect(exception.code, exception.getMessage());
        else
            notifyDisconnect(0, "OK");
    }

    /**
     * The callback must be a TlsSession. Disconnects are delivered through its onAlert.
     */
    public void notifyDisconnect(int code, String message) {
        ClientCallback local = clientCallback;

        if (local != null)
            ((TlsSession) local).onAlert(code, message);
    }

    public void closeSockets(boolean connected, Socket secured) throws IOException
    // Close the SSL socket and, unless connected is set, the plain socket below it.
    {
        SSLSocket sslSocket = session != null ? session.sslSocket : null;
        Socket plain = session != null ? session.secured : null;
        // The plain socket kept in the session takes priority over the one passed in.
        closeSocketPair(connected, sslSocket, plain != null ? plain : secured);
    }

    public void closeSocketPair(boolean connected, Socket socket, Socket normal) throws IOException
    // Close the secure socket when the secure layer is in place, and the plain socket
    // unless connected is set.
    {
        // The SSL socket is closed only while the secure layer is in place. Clearing
        // session.secured afterwards means the session no longer refers to a closed plain socket.
        if (socket != null && hasSocket())
            socket.close();
        if (normal != null && connected == false) {
            normal.close();
            if (session != null && normal == session.secured)
                session.secured = null;
        }
    }

    /**
     * Certificate checks that arrive while closed or closing are ignored, so result keeps the
     * caller's value.
     */
    public void handleServerAuth(byte[] serverCert, String authType, String host, String serverName,
            boolean[] trust)
    // Only checked while connecting or connected.
    {
        synchronized (lock) {
            if (state == 1 || state == 2) {
                fireSSLServerAuthentication(serverCert, authType, host, serverName, trust);
            }
        }
    }

    public void setConnection(boolean atNetLayer, boolean usePooling) throws ValidationException
    // Connect or disconnect. When connecting, the proxy settings are taken from the system
    // when requested. With usePooling set, wait until the state changes.
    {
        // limit and lastWriteTime are restored in the finally block only when sizeLimit
        // temporarily replaced limit for a waiting connect.
        int savedLimit = limit;
        long savedWriteTime = lastWriteTime;
        boolean restore;

        // A waiting connect releases the thread when limit is positive. A waiting disconnect
        // records a write time instead.
        if (atNetLayer && usePooling) {
            if (sizeLimit > 0) {
                limit = sizeLimit;
                restore = true;
            } else
                restore = false;
            if (limit > 0)
                releaseThread();
        } else {
            if (!atNetLayer && usePooling && limit > 0)
                markWritten();
            restore = false;
        }

        try {
            if (atNetLayer) {
                // retryLimit is recomputed from authMode on every connect, so changing authMode
                // takes effect with the next attempt.
                resetRetryLimit();
                if (!isConnected()) {
                    ConnectionSettings settings = config2;
                    // With secure set, the system proxy selector is asked for two URI schemes. An
                    // HTTP proxy from the first sets protocol 1 and a SOCKS proxy from the second
                    // sets protocol 3. Otherwise the system list is read unless the host matches a
                    // bypass rule, which sets protocol 0. Selector errors leave NO_PROXY.
                    if (settings != null && settings.secure) {
                        Proxy prox = Proxy.NO_PROXY;
                        Proxy proy = Proxy.NO_PROXY;

                        try {
                            prox = (Proxy) ProxySelector.getDefault().select(new URI(
                                    StringLookup.joinThreeIntsAlt(2740, 5, 85),
                                    null, host, port, null, null, null)).get(0);
                            proy = (Proxy) ProxySelector.getDefault().select(new URI(
                                    StringLookup.joinThreeIntsAlt(2745, 6, 44),
                                    null, host, port, null, null, null)).get(0);
                        } catch (Exception ex) {
                        }

                        if (prox.type() == Proxy.Type.HTTP) {
                            config2.setServer(((InetSocketAddress) prox.address()).getHostName());
                            config2.setPort(((InetSocketAddress) prox.address()).getPort());
                            config2.setProtocol(1);
                        } else if (proy.type() == Proxy.Type.SOCKS) {
                            config2.setServer(((InetSocketAddress) proy.address())
                                    .getHostName());
                            config2.setPort(((InetSocketAddress) proy.address()).getPort());
                            config2.setProtocol(3);
                        } else if (!ConnectionSettings2.matchesRule(host, port, null))
                            parseProxyConfig();
                        else
                            config2.setProtocol(0);
                    }
                }
                // A match on the direct pattern turns verifyHost off, so usesProxy reports false
                // even with a protocol configured.
                boolean useDirect = ConnectionSettings2.matchesPattern(agent, host, port, null);
                if (config2 != null)
                    config2.verifyHost = !useDirect;

                // With a proxy the socket connects to the proxy, and host and port are only sent
                // inside the proxy request.
                if (usesProxy()) {
                    connection.setRemoteHost(config2.server);
                    connection.setRemotePort(config2.port);
                } else {
                    connection.setRemoteHost(host);
                    connection.setRemotePort(port);
                }
                // A fresh attempt starts with no remote info, step 0, an empty line buffer and no
                // pending error, and with input on so the proxy replies can be read.
                remoteInfo = "";
                state = 1;
                handshakeStep = 0;
                lineBuffer.clear();
                setException((Exception) null);
                connection.setInputEnabled(true);
            } else {
                // Disconnecting an already closed client only makes sure the socket is closed.
                if (state == 0) {
                    connection.changeState(false, false);
                    return;
                }
                state = 3;
            }
            // Records whether this call waits. Failure paths in the negotiation use it to decide
            // whether to force the state to 0.
            retryMode = usePooling ? 1 : 2;
            int socketState = state;
            try {
                connection.changeState(atNetLayer, usePooling);
            } catch (ValidationException ex2) {
                state = 0;
                throw ex2;
            }
            // The loop waits until the state leaves the value it had after the request: 1 becomes
            // 2 or 0, and 3 becomes 0. A wait error closes the socket, reports a disconnection if
            // the client was connected, and is rethrown.
            if (retryMode == 1)
                while (socketState == state) {
                    try {
                        waitForDrain();
                    } catch (ValidationException error) {
                        boolean wasConnected = state == 2;
                        state = 0;
                        connection.changeState(false, false);
                        if (wasConnected)
                            onDisconnected(error);
                        throw error;
                    }
                }
        } finally {
            if (restore) {
                limit = savedLimit;
                if (paused)
                    lastWriteTime = savedWriteTime;
            }
        }
    }

    public void write(byte[] data, int offset, int length) throws ValidationException {
        // Null data or a zero length is ignored even when not connected.
        if (data == null || length == 0)
            return;
        synchronized (lock) {
            if (state != 2) {
                throw new ValidationException(1117, StringLookup.joinThreeIntsAlt(2809, 38, 112));
            }
            // When a limit applies and no write is already in progress, the thread is released for
            // the write and ownership is restored in the finally block.
            boolean newThread = limit > 0 && lastWriteTime == 0L;
            if (newThread) {
                releaseThread();
            }
            try {
                connection.writeRange(data, offset, length);
            } finally {
                if (newThread == true) {
                    lastWriteTime = 0L;
                    if (open)
                        popThread();
                }
            }
        }
    }

    /**
     * maxChunk must be positive for the loop to advance. State is checked before every piece, so a
     * disconnect mid-write throws 1117 after the earlier pieces have been sent.
     */
    public void writeRange(byte[] data, int offset, int length, int sequence, int maxChunk)
            throws ValidationException
    // Write the data in pieces of at most maxChunk bytes.
    {
        synchronized (lock) {
            while (length > 0) {
                if (state != 2) {
                    throw new ValidationException(1117,
                            StringLookup.joinThreeIntsAlt(2847, 38, 26));
                }
                // With length 10000 and maxChunk 4096 the pieces are 4096, 4096 and 1808. Each
                // piece goes through the filter when one is installed, otherwise straight to the
                // socket.
                int count = length > maxChunk ? maxChunk : length;
                TlsHandshake filter = connection.streamFilter;
                if (filter != null)
                    filter.writeChunks(data, offset, count, sequence);
                else
                    connection.writeSegment(data, offset, count, sequence);
                offset += count;
                length -= count;
            }
        }
    }

    public void setDelay(long timeout) throws ValidationException {
        synchronized (lock) {
            connection.maxBytesPerSecond = timeout;
        }
    }

    public String computeAuth(String service, String principal, String password, String hostname,
            String messageBase64)
    // Build the base64 proxy authentication message for the given challenge.
    {
        // Created once, using secured, needClientAuth and suspended as they are at that time. Its
        // target info is the server certificate on the filter path or the session trust manager on
        // the SSL path.
        if (authenticator == null) {
            authenticator = new NtlmAuthenticator(false, secured, needClientAuth);
            authenticator.useTimestamp = suspended;
            authenticator.targetInfo = isSecure() ? serverCert : (session == null ? null : session.trustManager);
        }
        authenticator.serverPrincipal = proxyHost;
        authenticator.clientPrincipal = proxyUser;
        authenticator.realm = proxyRealm;
        authenticator.debugEnabled = proxyAuth;
        try {
            authenticator.useSimpleKey = authEnabled;
            // The challenge arrives as base64 text and is decoded before it is handed to the
            // authenticator.
            byte[] initToken = Base64Utils.decodeBytes(Base64Utils.getBytesUtf8(messageBase64));
            byte[] result = authenticator.generateAuthMessage(service, principal, userName, password, hostname,
                    initToken);

            if (result == null)
                return "";
            // A null message gives "". Otherwise the base64 output has its line breaks removed, so
            // it fits on a single header line.
            return Base64Utils.bytesToString(Base64Utils.encodeSegment(result, 0, result.length, true))
                    .replaceAll("\r\n", "");
        } catch (Exception ex) {
            // Any failure is wrapped as code 0 with the description of the cause.
            throw new ValidationException(0, ValidationException.describeError(ex));
        }
    }

    public static void validateHostList(boolean wildcards, String cipherSuiteCodes)
    // Throw when an entry of the list is rejected by the negotiator.
    {
        // "*" in any case, with surrounding spaces, skips the check.
        if (Base64Utils.equalsIgnoreCaseStr(cipherSuiteCodes.trim(), "*"))
            return;
        String[] names = Base64Utils.splitTokensTrimmed(cipherSuiteCodes, ";", true);

        for (int i = 0; i < names.length; i++) {
            // With wildcards false nothing is checked. Otherwise the first entry that the
            // negotiator rates at or below 0 throws 202, naming that entry.
            if (wildcards && CipherNegotiator.compareVersion(names[i], CipherSettings.policyEnabled) <= 0)
                throw new ValidationException(202,
                        TextUtil.appendStrings(
                                new StringBuilder().append(StringLookup.joinThreeIntsAlt(4319, 38, 34)),
                                names[i], "."));
        }
    }

    public void finishSocket(ValidationException exception, Object socket, Object secureSocket)
    // Report the end of the secure socket setup, from the owner thread when one is set.
    {
        // Off the owner thread, the result is parked as event 6 and waitForEvent blocks.
        // releaseSocket is then called from this thread too.
        if (owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 6;
            task.exception = exception;
            task.owner = socket;
            task.state = secureSocket;
            waitForEvent();
            releaseSocket(exception, socket, secureSocket, false);
            return;
        }
        // A result for a socket that is no longer the connection's socket is stale and ignored.
        if (connection.socket != socket)
            return;
        if (exception != null) {
            setException((Exception) exception);
            notifyMessage(StringLookup.joinThreeIntsAlt(4463, 22, 8), pendingError);
        } else
            notifyMessage(StringLookup.joinThreeIntsAlt(4485, 23, 80), pendingError);
        releaseSocket(exception, socket, secureSocket, false);
    }

    public void releaseSocket(ValidationException exception, Object socket, Object secureSocket,
            boolean skip)
    // Attach the new socket, or disconnect when an error is pending, and report the result.
    {
        Socket secure;

        // Stale sockets are ignored here as well, and skip suppresses all handling.
        if (connection.socket != socket)
            return;
        if (!skip) {
            if (pendingError != null)
                try {
                    setConnection(false, false);
                } catch (ValidationException exception2) {
                }
            // With an error pending the client is disconnected first. A secure socket that was
            // produced is still attached.
            if ((secure = (Socket) secureSocket) != null)
                connection.attachSocket(secure);
            // Without an error the secure socket is configured, the paused reader resumes, and a
            // 2000 ms read timeout is set. Failures of the last two steps are ignored.
            if (pendingError == null) {
                if (secure != null) {
                    connection.configureSocket(secure, false);
                    try {
                        connection.setThreadPaused(false);
                        secure.setSoTimeout(2000);
                    } catch (Exception ignore1) {
                    }
                }
            } else
                try {
                    setConnection(false, false);
                } catch (ValidationException ignore2) {
                }
            // As in onError, success is reported only when already connected, and phase 3 ends the
            // wait in startSecurity.
            if (state == 2 || exception != null) {
                onConnectResult(exception);
            }
            connectPhase = 3;
        }
    }

    public void notifyMessage(String message, ValidationException exception)
    // Pass a status message with the result code on to the callback.
    {
        // Messages go to the owner thread only when asyncNotify is set. Otherwise they are
        // delivered on the calling thread.
        if (asyncNotify && owner != null && Thread.currentThread() != owner) {
            SslEventTask task = eventQueue;
            task.eventType = 7;
            task.host = message;
            task.exception = exception;
            waitForEvent();
            return;
        }
        if (exception == null)
            notifyEvent(message, 0, "OK", "");
        else
            notifyEvent(message, exception.code, exception.getMessage(), "");
    }

    /**
     * description is not forwarded. The callback's onError receives the message, the code and the
     * code text.
     */
    public void notifyEvent(String message, int code, String codeText, String description) {
        ClientCallback local = clientCallback;
        if (local != null)
            ((TlsSession) local).onError(message, code, codeText);
    }

    /**
     * Buffers are kept per host:port of the session's client in tlsSession.cache, so partial
     * records survive between calls.
     */
    public void dispatchData(byte[] data, boolean atEOF)
    // Collect length-prefixed records per host and port and emit each complete record.
    {
        ClientCallback local = clientCallback;
        if (local != null) {
            TlsSession tlsSession = (TlsSession) local;
            SecureProxyClient client = tlsSession.client;
            String address = client.host;
            int remotePort = client.port;
            String key = address + ":" + remotePort;
            ByteArrayBuilder builder;

            if (!tlsSession.cache.containsKey(key)) {
                builder = new ByteArrayBuilder();
                tlsSession.cache.put(key, builder);
            } else
                builder = (ByteArrayBuilder) tlsSession.cache.get(key);

            builder.append(data);

            // While at least 4 bytes are buffered, the first 4 give the record size. If fewer than
            // size plus 4 bytes are present, the loop stops and waits for more data.
            while (builder.count >= 4) {
                int dataSize = Base64Utils.readInt(builder.toByteArray(), 0, 4);

                if (builder.count < dataSize + 4)
                    break;
                tlsSession.params.emitRecord(builder.takeHead(4), address, remotePort);
                builder = builder.deleteRange(0, dataSize);
            }
            // deleteRange returns the remaining builder, so it is stored back under the same key.
            tlsSession.cache.put(key, builder);
        }
    }

    /**
     * Warnings reach the session's LogListener when one is set. The offset argument is passed on
     * as the warning code.
     */
    @Override
    public void report(int offset, String message) {
        ClientCallback local = clientCallback;
        if (local != null) {
            LogListener listener2 = ((TlsSession) local).listener;

            if (listener2 != null)
                listener2.logWarning(offset, message);
        }
    }

    /**
     * The hooks below do nothing in this class. onInfo receives the authenticator log in
     * sendConnectRequest.
     */
    public void onInfo(int code, String message, String details) {
    }

    /**
     * Receives the data events of the SocketConnection.
     */
    public void onBytes(int code, byte[] data) {
    }

    /**
     * Receives the raw proxy reply bytes during the negotiation.
     */
    public void onWrite(byte[] data) {
    }

    /**
     * Runs when the socket opens successfully, before onSocketConnected.
     */
    public void onClose() {
    }

    /**
     * Runs when the connection reports a full buffer.
     */
    public void onReset() {
    }
}
