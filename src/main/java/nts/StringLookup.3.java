package nts;

public class StringLookup {

    // Passes an empty string and the three values on to ChallengeUtil.xorDecode.
    public static String formatTriple(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }
}
