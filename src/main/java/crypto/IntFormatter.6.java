package crypto;

public class IntFormatter {

    // Delegates to ChallengeUtil.xorDecode with an empty string and the three ints
    public static String formatTriple4(int first, int second, int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }

    // Delegates to ChallengeUtil.xorDecode with an empty string and the three ints
    public static String formatTripleCompact(int first, int second, int third) {
        return ChallengeUtil.xorDecode("", first, second, third);
    }
}
