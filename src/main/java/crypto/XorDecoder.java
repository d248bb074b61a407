package crypto;

// A string-table front-end: hands its source and three values on to ChallengeUtil.xorDecode.
public class XorDecoder {
    public static String decode(String src, int a, int b, int c) {
        return ChallengeUtil.xorDecode(src, a, b, c);
    }
}
