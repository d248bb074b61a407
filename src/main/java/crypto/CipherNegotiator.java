package crypto;

import javax.net.ssl.SSLContext;

/**
 * A cipher suite of the built-in TLS layer, numbered by its place in the JDK's list. The JDK's
 * SSLContext knows the suites and TlsHandshake's SSLEngine negotiates them and protects the
 * records, so a suite here holds only its number, its direction and the key material
 * CipherSession2 sets on it.
 */
public class CipherNegotiator {
    public int suite;
    public boolean inbound;
    public CipherBase keyParam;
    public byte[] keyBytes;
    public byte[] output;

    public static CipherNegotiator create(int suite, boolean inbound) {
        CipherNegotiator negotiator = new CipherNegotiator();
        negotiator.suite = suite;
        negotiator.inbound = inbound;
        return negotiator;
    }

    /**
     * The suite's number, from 1, among the JDK's supported suites (with policy, among those its
     * security policy enables by default), in any case; 0 when the JDK has no such suite.
     */
    public static int compareVersion(String name, boolean policy) {
        try {
            SSLContext context = SSLContext.getDefault();
            String[] suites = (policy ? context.getDefaultSSLParameters() : context.getSupportedSSLParameters())
                    .getCipherSuites();
            for (int i = 0; i < suites.length; i++) {
                if (suites[i].equalsIgnoreCase(name))
                    return i + 1;
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
