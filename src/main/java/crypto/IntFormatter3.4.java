package crypto;

public class IntFormatter3 {

    // Each method decodes an empty string with the three given keys.

    public static String encodeText(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("", k1, k2, k3);
    }

    public static String encodeLabel(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }

    public static String encodeTag(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }

    public static String encodeCode(int k1, int k2, int k3) {
        return ChallengeUtil.xorDecode("",
                k1, k2, k3);
    }
}
