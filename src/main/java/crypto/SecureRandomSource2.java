package crypto;

import java.security.SecureRandom;

public class SecureRandomSource2 extends BlockProcessor {

    public SecureRandomSource2(String algorithm) {
        this.algorithm = algorithm.toUpperCase();
    }

    @Override
    public void process(byte[] data) {
        SecureRandom sr = null;
        if (algorithm.equals(IntTextJoiner.decodeSegment(17, 10, 125)))
        {
            if (strongRandom == null)
                strongRandom = createRandom(IntTextJoiner.decodeSegment(27, 10, 88));
            sr = strongRandom;
        }
        else {
            if (defaultRandom == null)
                defaultRandom = createRandom(IntTextJoiner.decodeSegment(37, 7, 98));
            sr = defaultRandom;
        }
        sr.nextBytes(data);
    }

    public static byte[] randomBytes(int len) {
        if (strongRandom == null)
            strongRandom = createRandom(IntTextJoiner.decodeSegment(0, 10, 52));
        byte[] rb = new byte[len];
        strongRandom.nextBytes(rb);
        return rb;
    }

    public static SecureRandom createRandom(String algorithm) {
        SecureRandom result = null;
        try {
            result = SecureRandom.getInstance(algorithm, IntTextJoiner.decodeSegment(44, 6, 65));
        }
        catch (Exception e) {
            throw new ValidationException(e.getMessage());
        }

        return result;
    }

    public String algorithm;
    public static SecureRandom strongRandom;
    public static SecureRandom defaultRandom;
}
