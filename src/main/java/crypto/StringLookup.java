package crypto;

// Static helpers that build strings from three integer arguments via ChallengeUtil.xorDecode.
public class StringLookup {

    public static String formatIntTriple(
            int seed, int magic, int encoded) {
        return ChallengeUtil.xorDecode(
                "", seed, magic, encoded);
    }

    public static String formatIntTripleCopy(
            int seed, int magic, int encoded) {
        return ChallengeUtil.xorDecode(
                "", seed, magic, encoded);
    }

    public static String decodeIntTriple(
            int y, int z, int w) {
        return ChallengeUtil.xorDecode(
                "", y, z, w);
    }

    public static String formatInts2(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
            a, b, c);
    }

    public static String formatIntsAlt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
            a, b, c);
    }

    // Passes an empty string and the three values on to ChallengeUtil.xorDecode.
    public static String formatTriple(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }

    public static String joinThreeIntsAlt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String encodeSlice(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatOffset(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String encodeLabel(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatRange(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatPoint(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String buildLabel(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String encodeSpan(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String encodeBlock(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatTriplet(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String getString(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String buildToken(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String encodeText(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String formatSpan(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
