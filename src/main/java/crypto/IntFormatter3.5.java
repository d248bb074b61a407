package crypto;

public class IntFormatter3 {

    // Delegates to ChallengeUtil.xorDecode with an empty first argument.
    public static String concatInts(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }
}
