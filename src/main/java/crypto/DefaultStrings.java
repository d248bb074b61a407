/*
 * Holds three constant strings produced at class load by ChallengeUtil.joinIntsAsString; FULL_NAME
 * joins twenty of these pieces in order.
 */
package crypto;

public final class DefaultStrings {

    /**
     * Each call's first argument equals the previous call's first argument plus its second, so the
     * calls cover consecutive ranges. For example, 16331 + 10 = 16341 and 16341 + 28 = 16369,
     * continuing up to 17747 + 26 = 17773.
     */
    public static final String BASE_NAME = ChallengeUtil.joinIntsAsString(16331, 10, 60);
    public static final String FULL_NAME = ChallengeUtil.joinIntsAsString(16341, 28, 116) +
            ChallengeUtil.joinIntsAsString(16369, 77, 117) +
            ChallengeUtil.joinIntsAsString(16446, 77, 125) +
            ChallengeUtil.joinIntsAsString(16523, 77, 30) +
            ChallengeUtil.joinIntsAsString(16600, 77, 40) +
            ChallengeUtil.joinIntsAsString(16677, 77, 97) +
            ChallengeUtil.joinIntsAsString(16754, 77, 76) +
            ChallengeUtil.joinIntsAsString(16831, 77, 121) +
            ChallengeUtil.joinIntsAsString(16908, 77, 12) +
            ChallengeUtil.joinIntsAsString(16985, 77, 70) +
            ChallengeUtil.joinIntsAsString(17062, 77, 53) +
            ChallengeUtil.joinIntsAsString(17139, 77, 6) +
            ChallengeUtil.joinIntsAsString(17216, 77, 17) +
            ChallengeUtil.joinIntsAsString(17293, 77, 6) +
            ChallengeUtil.joinIntsAsString(17370, 77, 123) +
            ChallengeUtil.joinIntsAsString(17447, 77, 0) +
            ChallengeUtil.joinIntsAsString(17524, 77, 78) +
            ChallengeUtil.joinIntsAsString(17601, 77, 97) +
            ChallengeUtil.joinIntsAsString(17678, 69, 0) +
            ChallengeUtil.joinIntsAsString(17747, 26, 74);
    /**
     * SUFFIX starts at 17773, exactly where the last piece of FULL_NAME ends.
     */
    public static final String SUFFIX = ChallengeUtil.joinIntsAsString(17773, 1626, 116);
}
