package crypto;

public class IntFormatter3 {

    // Each helper decodes its embedded string with the given parameters.
    public static String decodeEntry(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }

    public static String decodeSlice(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }

    public static String decodeSegment(int key, int offset, int length) {
        return ChallengeUtil.xorDecode("",
                key, offset, length);
    }
}
