/*
 * Layers a JSSE SSLSocket over an already connected Socket and routes trust and key decisions
 * through this connection's callbacks. openSocket either reuses sslContext, when a usable
 * SSLSession is passed in, or builds a new context, first filling keyManagers through closeSocket
 * and trustManagers through doConnect if either is null. configureCiphers narrows the socket's
 * enabled protocols to those selected by maxFragment. ProxyTrustManager runs the platform check
 * and then lets fingerprint checks and a listener callback change the outcome, while
 * ProxyKeyManager serves the certificate and key held in certStore. setLock2, getLock and
 * resetState expose and clear the shared sslContext.
 */
package crypto;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SslConnection extends SslConnection2 {
    public SSLContext sslContext;
    public X509TrustManager[] trustManagers;
    public KeyManager[] keyManagers;

    public SslConnection(LogWriter listener, Object lock) throws Exception {
        super(listener, lock);
        try {
            // Both protocol fields take the platform's default TrustManagerFactory algorithm,
            // which doConnect later uses. If the lookup throws, the error is ignored and both
            // fields keep their inherited values.
            this.currentProtocol = TrustManagerFactory.getDefaultAlgorithm();
            this.requestedProtocol = this.currentProtocol;
        }
        catch (Exception e) {}
        try {
            SSLContext.getInstance(this.cipherFilter).init(null, null, null);
        }
        catch (Exception e) {}
    }

    @Override
    public void doConnect() throws ValidationException {
        try {
            // trustManagers is cleared first, so a failure leaves it null and the next openSocket
            // calls doConnect again.
            this.trustManagers = null;
            // An empty serverName selects the default provider; otherwise serverName is used as
            // the provider name.
            TrustManagerFactory factory = this.serverName.length() == 0 ? TrustManagerFactory.getInstance(this.requestedProtocol) : TrustManagerFactory.getInstance(this.requestedProtocol, this.serverName);
            // A null KeyStore makes the factory fall back to the platform's default trust
            // material.
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            this.trustManagers = new X509TrustManager[trustManagers.length];
            int idx = 0;
            while (idx < trustManagers.length) {
                // Each platform manager is cast and wrapped so that every check goes through
                // ProxyTrustManager. A manager that is not an X509TrustManager throws here and
                // surfaces as a ValidationException.
                this.trustManagers[idx] = new ProxyTrustManager((X509TrustManager) trustManagers[idx]);
                ++idx;
            }
        }
        catch (Exception e) {
            throw new ValidationException(e);
        }
    }

    @Override
    public void configureCiphers(boolean method_default) {
        super.configureCiphers(method_default);
        // enabledProtocols holds the protocols the socket supports, not the ones currently
        // enabled.
        String[] enabledProtocols = this.sslSocket.getSupportedProtocols();
        Vector protocols = new Vector();
        StringBuilder builder = new StringBuilder();
        int i = 0;
        // Entry i of EMPTY_INTS is a bit in the maxFragment mask that selects
        // SUPPORTED_PROTOCOLS[i], so SUPPORTED_PROTOCOLS must have at least as many entries.
        while (i < SslConnection2.EMPTY_INTS.length) {
            if ((this.maxFragment & SslConnection2.EMPTY_INTS[i]) != 0) {
                int length = builder.length();
                int j = 0;
                while (j < enabledProtocols.length) {
                    if (SslConnection2.SUPPORTED_PROTOCOLS[i].equals(enabledProtocols[j])) {
                        protocols.addElement(SslConnection2.SUPPORTED_PROTOCOLS[i]);
                        builder.append(builder.length() > 0 ? TextUtil.newBuilder("; ").append(SslConnection2.SUPPORTED_PROTOCOLS[i]).toString() : SslConnection2.SUPPORTED_PROTOCOLS[i]);
                        break;
                    }
                    ++j;
                }
                // An unchanged builder length means the selected protocol is not supported by the
                // socket. This is reported through fireSSLStatus but not treated as an error.
                if (length == builder.length()) {
                    this.fireSSLStatus(SslConnection2.SUPPORTED_PROTOCOLS[i] + StringLookup.formatPoint(328, 37, 56));
                }
            }
            ++i;
        }
        // When none of the selected protocols is supported, the error is recorded and the socket's
        // protocol list is left unchanged.
        if (builder.length() == 0) {
            Exception e = new Exception(StringLookup.formatPoint(365, 73, 18));
            this.setException(e);
            this.fireSSLStatus(e.getMessage());
            return;
        }

        this.fireSSLStatus(StringLookup.formatPoint(438, 30, 34)
                + builder.toString() + "]");

        // Only protocols that are both selected and supported are enabled, in SUPPORTED_PROTOCOLS
        // order. With two such entries, the status text lists them joined by "; ".
        this.sslSocket.setEnabledProtocols((String[]) protocols.toArray(new String[protocols.size()]));
    }

    @Override
    public void openSocket(final Socket baseSocket, final String host, final boolean host_supported, Object certs, final boolean autoClose) throws ValidationException {
        try {
            // certs may carry an SSLSession from an earlier connection. It is dropped, forcing a
            // new context, when it is no longer valid, or, unless host_supported is set, when its
            // peer host differs from this socket's remote host.
            if (certs != null) {
                if (certs instanceof SSLSession) {
                    SSLSession session = (SSLSession) certs;
                    if (!session.isValid()) {
                        fireSSLStatus(StringLookup.formatPoint(0, 69, 46));
                        certs = null;
                    } else if (!host_supported) {
                        SocketAddress address = baseSocket.getRemoteSocketAddress();
                        if (address instanceof InetSocketAddress) {
                            String hostname = ((InetSocketAddress) address).getHostName();

                            // The remote host name falls back to the numeric address, and then to
                            // an empty string.
                            if ((hostname == null) || (hostname.length() == 0)) {
                                hostname = ((InetSocketAddress) address).getAddress()
                                        .getHostAddress();
                            }
                            if (hostname == null) {
                                hostname = "";
                            }
                            if (!hostname.equals(session.getPeerHost())) {
                                fireSSLStatus(StringLookup
                                        .formatPoint(69, 67, 18)
                                        + (session.getPeerHost()
                                        + StringLookup
                                        .formatPoint(136, 31, 118))
                                        + hostname + "\"");
                                certs = null;
                            }
                        }
                    }
                }
            }
            // A new context is built when there is no session to reuse or no context yet. A
            // non-null certs together with an existing context reuses that context.
            if ((certs == null) || (this.sslContext == null)) {
                // sessionId is used as a provider name unless it is empty or "*", in which case
                // the default provider supplies cipherFilter's protocol.
                if ((sessionId.length() == 0) || (this.sessionId.equals("*"))) {
                    sslContext = SSLContext.getInstance(cipherFilter);
                } else {
                    sslContext = SSLContext.getInstance(cipherFilter, sessionId);
                }
                // Managers left from a previous context are reused; only null ones are rebuilt
                // before init.
                if (keyManagers == null) {
                    closeSocket();
                }
                if (trustManagers == null) {
                    doConnect();
                }
                sslContext.init(keyManagers, trustManagers, null);
            }

            String hosted_server;
            hosted_server = host;
            // A null or blank host falls back to the socket's numeric address as the peer host
            // given to the SSL socket.
            if ((hosted_server != null) && (hosted_server.trim().length() != 0)) {
            } else {
                hosted_server = baseSocket.getInetAddress().getHostAddress();
            }

            int port_number = baseSocket.getPort();
            String sslStatus = StringLookup.formatPoint(167, 20, 54);
            this.fireSSLStatus(sslStatus);

            SSLSocketFactory sslSocketFactory = this.sslContext.getSocketFactory();
            // The SSL socket wraps baseSocket at its port. autoClose decides whether closing the
            // SSL socket also closes baseSocket.
            this.sslSocket = ((SSLSocket) sslSocketFactory
                    .createSocket(baseSocket, hosted_server, port_number,
                            autoClose));
            if ((certs != null) && (certs instanceof SSLSession)) {
                try {
                    SSLSession hosted_server_certs = (SSLSession) certs;
                    final SSLSessionContext sessionContext = hosted_server_certs.getSessionContext();

                    // The cache size is set to 100 on the session's context before the session is
                    // inserted.
                    sessionContext.setSessionCacheSize(100);

                    // register the cached session under both address and host name keys
                    final Field cacheField = sessionContext.getClass().getDeclaredField(StringLookup.formatPoint(187, 20, 113));
                    // Reflection reaches a non-public cache field and its two-argument put method,
                    // both named by looked-up strings. The runtime class of the cache decides
                    // whether they exist.
                    cacheField.setAccessible(true);
                    final Object cache = cacheField.get(sessionContext);

                    final Method put = cache.getClass().getDeclaredMethod(StringLookup.formatPoint(207, 3, 56)
                            , Object.class, Object.class);
                    put.setAccessible(true);

                    // Two keys are built from looked-up format strings: one from the numeric
                    // address and port, and one from the host name and port, lower-cased.
                    String ipAddress = String.format(StringLookup.formatPoint(210, 5, 107)
                            , baseSocket.getInetAddress().getHostAddress(),
                            String
                                    .valueOf(baseSocket.getPort()));
                    final String hostName =
                            String.format(StringLookup.formatPoint(215, 5, 58), baseSocket
                                            .getInetAddress().getHostName(),
                                    String.valueOf(baseSocket.getPort()))
                                    .toLowerCase();

                    put.invoke(cache, ipAddress, hosted_server_certs);
                    put.invoke(cache, hostName, hosted_server_certs);
                } catch (NoSuchFieldException e) {
                    this.fireSSLStatus(StringLookup
                                    .formatPoint(220, 79, 108));
                } catch (Exception e) {
                    this.fireSSLStatus(StringLookup
                            .formatPoint(299, 29, 27) + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Failures are recorded as a ValidationException rather than thrown, and
            // checkPendingError runs in either case.
            this.setException((Exception) new ValidationException(e));
        }

        this.checkPendingError();
    }

    @Override
    public void setLock2(Object lock) {
        // Only an SSLContext is accepted; any other object fails the cast. The context set here is
        // reused by openSocket when a session is passed in.
        this.sslContext = ((SSLContext)lock);
    }

    @Override
    public Object getLock() {
        return this.sslContext;
    }

    @Override
    public void closeSocket() {
        // Rebuilds keyManagers from certStore: a single ProxyKeyManager when a store is set, and
        // null otherwise. openSocket calls this when keyManagers is null.
        if (this.certStore != null) {
            this.keyManagers = new X509KeyManager[] { new ProxyKeyManager() };
        } else {
            this.keyManagers = null;
        }
    }

    @Override
    public void resetState() {
        // Clearing the context makes the next openSocket build a new one, even when a session is
        // passed in.
        this.sslContext = null;
    }

    /**
     * Wraps one platform X509TrustManager. Both check methods route to checkTrusted with a flag
     * that tells server checks from client checks, and accepted issuers come straight from the
     * delegate.
     */
    public class ProxyTrustManager implements X509TrustManager {
        public X509TrustManager delegate;

        public ProxyTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkTrusted(chain, authType, false);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkTrusted(chain, authType, true);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.delegate.getAcceptedIssuers();
        }

        public final void checkTrusted(X509Certificate[] chain, String authType, boolean isServer) throws CertificateException {
            String fingerprint = "";
            String subject = "";
            String issuer = "";
            String detailedMessage = null;
            CertificateException ex = null;
            // The delegate's verdict comes first. A failure is held in ex with a message instead
            // of being thrown, so the later steps can overturn it.
            try {
                if (isServer) {
                    this.delegate.checkServerTrusted(chain, authType);
                } else {
                    this.delegate.checkClientTrusted(chain, authType);
                }
                detailedMessage = StringLookup.formatPoint(508, 36, 89);
            } catch (CertificateException e) {
                ex = e;
                detailedMessage = StringLookup.formatPoint(544, 50, 88) +
                        ex.getMessage() + "\"";
            }
            // With a null or empty chain, fingerprint, subject and issuer stay empty strings and
            // none of the extra checks run.
            if (chain != null && chain.length > 0) {
                X509Certificate current = chain[0];
                fingerprint = fingerprint(current);
                subject = current.getSubjectDN().toString();
                issuer = current.getIssuerDN().toString();
                // A failed server check is cleared when the leaf certificate equals the
                // trustManager field.
                if (isServer && ex != null && current.equals(trustManager)) {
                    ex = null;
                    detailedMessage = StringLookup.formatPoint(594,
                            34, 99);
                }
                // When clientAuth is set, the fingerprints of the whole chain, leaf first, go to
                // CryptoUtil.verifySignature. Its result replaces any earlier outcome: 0 clears
                // ex, and anything else sets a new exception.
                if (clientAuth) {
                    Vector<String> trustedChain = new Vector<String>();
                    int k = 0;
                    while (k < chain.length) {
                        trustedChain.add(fingerprint(chain[k]));
                        k++;
                    }

                    String[] errorMessage = new String[1];
                    String[] extendedErrorMessage = new String[1];
                    int result = CryptoUtil.verifySignature(
                            new KeyEntry(7, fingerprint, "",
                                    "*"), trustedChain,
                            "", "",
                            0, "",
                            "", errorMessage, extendedErrorMessage, true);
                    if (result != 0) {
                        ex = new CertificateException(
                                StringLookup.formatPoint(641, 17, 102));
                        detailedMessage = ex.getMessage();
                    } else {
                        ex = null;
                        detailedMessage = StringLookup.formatPoint(628, 13, 65);
                    }
                }
                // For a server check that is still failing with a non-empty alias, the chain
                // without the leaf is checked against alias. A result of 0 clears ex; otherwise ex
                // is kept and only the message changes.
                if (isServer && ex != null && !Base64Utils.isEmpty(alias)) {
                    Vector<String> trustedChain = new Vector<String>();
                    int k = 1;
                    while (k < chain.length) {
                        trustedChain.add(fingerprint(chain[k]));
                        k++;
                    }

                    String[] errorMessage = new String[1];
                    String[] extendedErrorMessage = new String[1];
                    int result = CryptoUtil.verifySignature(
                            new KeyEntry(7, fingerprint, "",
                                    "*"), trustedChain, alias,
                            "", 0, "",
                            "", errorMessage, extendedErrorMessage, false);
                    if (result != 0) {
                        detailedMessage = StringLookup.formatPoint(720, 75, 89);
                    } else {
                        ex = null;
                        detailedMessage = StringLookup.formatPoint(658, 62, 104
                                );
                    }
                }
                // When the listener is a SecureProxyClient whose logEnabledAuth flag (if isSecure)
                // or logEnabled flag is set, the fingerprint of each further chain certificate is
                // appended, separated by CRLF, before fingerprint reaches the callbacks.
                if (listener instanceof SecureProxyClient) {
                    SecureProxyClient client = (SecureProxyClient) listener;
                    if (client.isSecure() ? client.logEnabledAuth : client.logEnabled) {
                        int j = 1;
                        while (j < chain.length) {
                            fingerprint = TextUtil.concatBuilder(fingerprint, "\r\n").append(fingerprint(chain[j])).toString();
                            j++;
                        }
                    }
                }
            }
            // accepted is a one-element array so the callback can change the verdict. Setting it
            // true passes the check even when ex is set; setting it false rejects a chain that
            // passed.
            boolean[] accepted = {ex == null};
            if (isServer) {
                byte[] buffer = Base64Utils.getBytesUtf8(fingerprint);
                // Server checks also store the fingerprint bytes in keyManager as a KeyEntry.
                keyManager = new KeyEntry(buffer);
                fireSSLServerAuthentication(buffer, subject, issuer, detailedMessage, accepted);
            } else {
                byte[] buffer = Base64Utils.getBytesUtf8(fingerprint);
                handleServerAuth(buffer, subject, issuer, detailedMessage, accepted);
            }
            if (!accepted[0]) {
                // A rejection by the callback with no prior error gets a new exception, so the
                // method always throws when accepted[0] is false.
                if (ex == null) {
                    ex = new CertificateException(
                            StringLookup.formatPoint(795, 30, 12));
                }
                throw ex;
            }
        }
    }

    /**
     * Exposes the certificate chain and private key in certStore, whatever alias is asked for.
     * Both alias-listing methods return null.
     */
    public class ProxyKeyManager implements X509KeyManager {

        public ProxyKeyManager() {
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            // Returns the store name only when the store's label ends with one of the requested
            // key types. The choice is made while holding the connection's lock.
            synchronized (lock) {
                if (certStore != null) {
                    String issuer = certStore.getLabel();
                    int k = 0;
                    while (k < keyType.length) {
                        if (issuer.endsWith(keyType[k])) {
                            return certStore.getStoreName();
                        }
                        k++;
                    }
                }
                return null;
            }
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            synchronized (lock) {
                // Works like the client choice, but matches the store's issuer against a single
                // key type.
                return certStore == null || !certStore.getIssuer().endsWith(keyType) ? null : certStore.getStoreName();
            }
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            try {
                // With no store or no chain, the result is an empty array. A non-X509 entry or any
                // other failure is recorded through setException, and null is returned.
                Certificate[] chain = certStore != null ? certStore.getCertChain() : null;
                X509Certificate[] result = new X509Certificate[(chain != null ? chain.length : 0)];
                for (int k = 0; k < result.length; k++) {
                    result[k] = (X509Certificate) chain[k];
                }
                return result;
            } catch (Exception ex) {
                setException((Exception) new ValidationException(ex));
                return null;
            }
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            try {
                // The alias argument is ignored. Failures are recorded through setException, and
                // null is returned.
                return certStore != null ? certStore.getPrivateKey() : null;
            } catch (Exception ex) {
                setException((Exception) new ValidationException(ex));
                return null;
            }
        }
    }
}
