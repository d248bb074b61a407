package crypto;

public class IntFormatter {

    // Delegates to ChallengeUtil.xorDecode with an empty input string and the three values.
    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }
}
