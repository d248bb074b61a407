package crypto;

import java.security.MessageDigest;

/** The MD2 digest; the JDK's MessageDigest does the work. */
public class DigestEngine extends StreamDigest {
    public MessageDigest md;

    public DigestEngine() {
        count = 128;
        try {
            md = MessageDigest.getInstance("MD2");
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
}
