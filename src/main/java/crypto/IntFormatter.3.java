package crypto;

public class IntFormatter {

    /** Returns the string that ChallengeUtil.xor builds from the three values. */
    public static String joinInts(int hi, int mid, int lo) {
        return ChallengeUtil.xor("",
                hi, mid, lo
        );
    }

}
