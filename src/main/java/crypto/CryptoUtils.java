package crypto;

/**
 * SslUtil's helpers under the name most of their callers use (digest and cipher look-up, DER
 * signature halves, random bytes, padding, key derivation); the two names the callers use that
 * SslUtil has not hand on to SslUtil's members for the same work.
 */
public class CryptoUtils extends SslUtil {

    public static StreamDigest getDigest(String spec) throws TlsException {
        return lookupDigest(spec);
    }

    public static byte[] randomBytes(int length) {
        return fillRandom(length);
    }
}
