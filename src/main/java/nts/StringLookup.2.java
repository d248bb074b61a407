package nts;

// Static helpers that build strings from three integer arguments via ChallengeUtil.xorDecode.
public class StringLookup {

    public static String formatInts2(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
            a, b, c);
    }

    public static String formatIntsAlt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
            a, b, c);
    }
}
