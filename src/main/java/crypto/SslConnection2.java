package crypto;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;

/**
 * The secure session SecureProxyClient runs over an SSLSocket: the settings it takes (protocols,
 * cipher suites, certificates), the handshake, and the events it hands on to its listener.
 * SslConnection builds the socket through javax.net.ssl. Its protocol names are in the hidden
 * string table.
 */
public abstract class SslConnection2 extends CipherSettings {
    public static String DEFAULT_PROTOCOLS;
    public static String[] SUPPORTED_PROTOCOLS;
    public static int[] EMPTY_INTS = new int[0];

    public LogWriter listener;
    public String protocols = "";
    public String[] cipherSuites = new String[0];
    public Socket secured;
    public SSLSocket sslSocket;
    public int minStrength;
    public int maxFragment;
    public boolean javaVersionAtLeast5;
    public boolean sortCiphers;
    public boolean clientAuth;
    public KeyEntry certStore;
    public KeyEntry localCert;
    public KeyEntry trustManager;
    public KeyEntry keyManager;
    public String alias = "";
    // The JSSE provider names ("" or "*": any) and the SSLContext protocol.
    public String sessionId = "";
    public String serverName = "";
    public String cipherFilter = "TLS";
    public String currentProtocol = "";
    public String requestedProtocol = "";

    public SslConnection2(LogWriter listener, Object lock) {
        super(lock);
        this.listener = listener;
    }

    public abstract void doConnect() throws ValidationException;

    public abstract void openSocket(Socket baseSocket, String host, boolean hostSupported, Object certs, boolean autoClose) throws ValidationException;

    public abstract void setLock2(Object lock);

    public abstract Object getLock();

    public abstract void closeSocket();

    public abstract void resetState();

    public void configureCiphers(boolean needsAuth) {
        if (sslSocket != null && cipherSuites.length > 0 && !cipherSuites[0].equals("*"))
            sslSocket.setEnabledCipherSuites(cipherSuites);
    }

    // The allowed cipher suites, separated by semicolons or commas.
    public void setServerName(String list) {
        String[] names = list == null ? new String[0] : list.split("[;,]");
        int n = 0;
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
            if (names[i].length() > 0)
                names[n++] = names[i];
        }
        cipherSuites = new String[n];
        System.arraycopy(names, 0, cipherSuites, 0, n);
    }

    public boolean isSslSocket(Socket socket) {
        return socket instanceof SSLSocket;
    }

    public Hashtable getSessionInfo() {
        return new Hashtable();
    }

    // Runs the handshake on this thread when wait is set, else on its own thread; the result goes
    // to onFailure (a null error when it succeeded).
    public void beginHandshake(boolean wait) {
        final SSLSocket socket = sslSocket;
        final Socket base = secured;
        Runnable handshake = new Runnable() {
            @Override
            public void run() {
                ValidationException error = null;
                try {
                    socket.startHandshake();
                } catch (Exception e) {
                    error = new ValidationException(e);
                }
                onFailure(error, base, socket);
            }
        };
        if (wait)
            handshake.run();
        else
            new Thread(handshake).start();
    }

    public void onFailure(ValidationException error, Object socket, Object secureSocket) {
        if (error != null)
            setException(error);
    }

    public void fireSSLStatus(String message) {
        if (listener instanceof KeyExchanger)
            ((KeyExchanger) listener).fireSSLStatus(message);
    }

    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        if (listener instanceof KeyExchanger)
            ((KeyExchanger) listener).fireSSLServerAuthentication(cert, subject, issuer, status, accept);
    }

    public void handleServerAuth(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
        fireSSLServerAuthentication(cert, subject, issuer, status, accept);
    }

    public void checkPendingError() throws ValidationException {
        throwPending();
    }

    // The certificate's DER encoding in Base64.
    public String fingerprint(X509Certificate cert) {
        try {
            return Base64.getEncoder().encodeToString(cert.getEncoded());
        } catch (Exception e) {
            return "";
        }
    }
}
