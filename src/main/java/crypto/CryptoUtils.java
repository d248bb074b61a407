package crypto;

/**
 * SslUtil's helpers under the name most of their callers use (digest and cipher look-up, DER
 * signature halves, random bytes, padding, key derivation); getDigest, a name the
 * callers use that SslUtil has not, hands on to lookupDigest.
 */
public class CryptoUtils extends SslUtil {

    public static StreamDigest getDigest(String spec) throws TlsException {
        return lookupDigest(spec);
    }
}
