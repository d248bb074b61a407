package crypto;

import java.security.MessageDigest;

/** The SHA-1 digest; the JDK's MessageDigest does the work. */
public class RandomSource extends StreamDigest {
    public MessageDigest md;

    public RandomSource() {
        count = 160;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new ValidationException(e.getMessage());
        }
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

    /** The digest of data, under the name SslUtil's signers use. */
    public byte[] nextBytes(byte[] data) throws TlsException {
        return digest(data);
    }
}
