package crypto;

// A string-table front-end: its members hand on to ChallengeUtil.xorDecode, the three-value ones
// with the empty source, as their siblings do.
public class StringDecoder {
    public static String decodeTitle(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String decodeWithEmptyPrefix(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String xorDecode(String src, int a, int b, int c) {
        return ChallengeUtil.xorDecode(src, a, b, c);
    }
}
