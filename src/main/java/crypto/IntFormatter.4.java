package crypto;

public class IntFormatter {

    // Resolves a string through the shared helper, keyed by three integers.
    public static String joinInts2(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }
}
