package crypto;

public class IntFormatter {

    // Resolves a string through the shared helper, keyed by the three values.
    public static String formatTriple8(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first,
                second,
                third);
    }
}
