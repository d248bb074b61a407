package crypto;

import java.security.MessageDigest;

/** The MD5 digest; the JDK's MessageDigest does the work. */
public class BasicDigest extends StreamDigest {
    public MessageDigest md;

    public BasicDigest() {
        count = 128;
        try {
            md = MessageDigest.getInstance("MD5");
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
