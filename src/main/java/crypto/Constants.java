/*
 * Holds five string constants, each built during class initialization from
 * ChallengeUtil.joinIntsAsString calls that take a start position, a length and a third argument.
 * The fields are initialized in the order written, and nothing here changes them afterwards.
 */
package crypto;

public final class Constants {
    public static final String HEADER_TEXT = ChallengeUtil.joinIntsAsString(92, 10, 29);
    /**
     * The pieces cover one unbroken run in which every start equals the previous start plus its
     * length, e.g. 92 + 10 = 102, 102 + 28 = 130 and 130 + 65 = 195, ending at 2223 + 26 = 2249,
     * where the next constant begins. Changing any length means shifting all later starts too.
     */
    public static final String BODY_TEXT = ChallengeUtil.joinIntsAsString(102, 28, 78)
            + ChallengeUtil.joinIntsAsString(130, 65, 20)
            + ChallengeUtil.joinIntsAsString(195, 65, 20)
            + ChallengeUtil.joinIntsAsString(260, 65, 22)
            + ChallengeUtil.joinIntsAsString(325, 65, 30)
            + ChallengeUtil.joinIntsAsString(390, 65, 77)
            + ChallengeUtil.joinIntsAsString(455, 65, 23)
            + ChallengeUtil.joinIntsAsString(520, 65, 52)
            + ChallengeUtil.joinIntsAsString(585, 65, 5)
            + ChallengeUtil.joinIntsAsString(650, 65, 67)
            + ChallengeUtil.joinIntsAsString(715, 65, 48)
            + ChallengeUtil.joinIntsAsString(780, 65, 31)
            + ChallengeUtil.joinIntsAsString(845, 65, 127)
            + ChallengeUtil.joinIntsAsString(910, 65, 55)
            + ChallengeUtil.joinIntsAsString(975, 65, 57)
            + ChallengeUtil.joinIntsAsString(1040, 65, 44)
            + ChallengeUtil.joinIntsAsString(1105, 65, 96)
            + ChallengeUtil.joinIntsAsString(1170, 65, 37)
            + ChallengeUtil.joinIntsAsString(1235, 65, 120)
            + ChallengeUtil.joinIntsAsString(1300, 65, 80)
            + ChallengeUtil.joinIntsAsString(1365, 65, 43)
            + ChallengeUtil.joinIntsAsString(1430, 65, 83)
            + ChallengeUtil.joinIntsAsString(1495, 65, 32)
            + ChallengeUtil.joinIntsAsString(1560, 65, 99)
            + ChallengeUtil.joinIntsAsString(1625, 65, 44)
            + ChallengeUtil.joinIntsAsString(1690, 65, 17)
            + ChallengeUtil.joinIntsAsString(1755, 65, 35)
            + ChallengeUtil.joinIntsAsString(1820, 65, 88)
            + ChallengeUtil.joinIntsAsString(1885, 65, 99)
            + ChallengeUtil.joinIntsAsString(1950, 65, 14)
            + ChallengeUtil.joinIntsAsString(2015, 65, 12)
            + ChallengeUtil.joinIntsAsString(2080, 65, 75)
            + ChallengeUtil.joinIntsAsString(2145, 65, 41)
            + ChallengeUtil.joinIntsAsString(2210, 13, 5)
            + ChallengeUtil.joinIntsAsString(2223, 26, 0);
    public static final String FOOTER_TEXT = ChallengeUtil.joinIntsAsString(2249, 1994, 16);
    /**
     * The same chaining continues across constants: 2249 + 1994 = 4243 starts this one, and 4243 +
     * 1302 = 5545 starts the last.
     */
    public static final String TRAILER_TEXT = ChallengeUtil.joinIntsAsString(4243, 1302, 98);
    public static final String PADDING_TEXT = ChallengeUtil.joinIntsAsString(5545, 1498, 94);
}
