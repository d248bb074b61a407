package crypto;

import java.security.MessageDigest;

/**
 * A digest the JDK's MessageDigest computes, looked up by name in the named provider, or in the
 * default providers when the provider is null.
 */
public class KeyExchangeImpl extends StreamDigest {
    public MessageDigest md;

    public KeyExchangeImpl(String algorithm, String provider) throws TlsException {
        try {
            md = provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
        } catch (Exception e) {
            throw new TlsException(e.getMessage());
        }
        count = md.getDigestLength() * 8;
    }

    /** The digest named, from the default providers; one they lack is a ValidationException. */
    public KeyExchangeImpl(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            throw new ValidationException(e.getMessage());
        }
        count = md.getDigestLength() * 8;
    }

    @Override
    public void reset() {
        md.reset();
    }

    @Override
    public void update2(byte[] input, int offset, int length) {
        md.update(input, offset, length);
    }

    @Override
    public byte[] finalDigest() {
        return md.digest();
    }
}
