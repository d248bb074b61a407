/*
 * Holds three text constants, each assembled once at class initialization from
 * ChallengeUtil.joinIntsAsString calls.
 */
package crypto;

public final class Messages2 {
    public static final String shortMessage = ChallengeUtil.joinIntsAsString(7043, 10, 10);

    /**
     * Concatenates 29 calls in order; each call's first argument equals the previous call's first
     * plus its second, as 7053 + 28 = 7081 and 7081 + 65 = 7146.
     */
    public static final String longMessage = 
        ChallengeUtil.joinIntsAsString(7053, 28, 16) +
        ChallengeUtil.joinIntsAsString(7081, 65, 121) +
        ChallengeUtil.joinIntsAsString(7146, 65, 34) +
        ChallengeUtil.joinIntsAsString(7211, 65, 36) +
        ChallengeUtil.joinIntsAsString(7276, 65, 42) +
        ChallengeUtil.joinIntsAsString(7341, 65, 87) +
        ChallengeUtil.joinIntsAsString(7406, 65, 111) +
        ChallengeUtil.joinIntsAsString(7471, 65, 18) +
        ChallengeUtil.joinIntsAsString(7536, 65, 62) +
        ChallengeUtil.joinIntsAsString(7601, 65, 42) +
        ChallengeUtil.joinIntsAsString(7666, 65, 107) +
        ChallengeUtil.joinIntsAsString(7731, 65, 91) +
        ChallengeUtil.joinIntsAsString(7796, 65, 95) +
        ChallengeUtil.joinIntsAsString(7861, 65, 45) +
        ChallengeUtil.joinIntsAsString(7926, 65, 38) +
        ChallengeUtil.joinIntsAsString(7991, 65, 32) +
        ChallengeUtil.joinIntsAsString(8056, 65, 83) +
        ChallengeUtil.joinIntsAsString(8121, 65, 3) +
        ChallengeUtil.joinIntsAsString(8186, 65, 104) +
        ChallengeUtil.joinIntsAsString(8251, 65, 88) +
        ChallengeUtil.joinIntsAsString(8316, 65, 96) +
        ChallengeUtil.joinIntsAsString(8381, 65, 119) +
        ChallengeUtil.joinIntsAsString(8446, 65, 99) +
        ChallengeUtil.joinIntsAsString(8511, 65, 0) +
        ChallengeUtil.joinIntsAsString(8576, 65, 49) +
        ChallengeUtil.joinIntsAsString(8641, 65, 98) +
        ChallengeUtil.joinIntsAsString(8706, 65, 3) +
        ChallengeUtil.joinIntsAsString(8771, 49, 16) +
        ChallengeUtil.joinIntsAsString(8820, 26, 56);

    /**
     * The same pattern links the constants: shortMessage gives 7043 + 10 = 7053, where longMessage
     * starts, and longMessage's last call gives 8820 + 26 = 8846, where this one starts.
     */
    public static final String suffixMessage = ChallengeUtil.joinIntsAsString(8846, 2034, 41);
}
