package crypto;

public class IntFormatter2 {
    public static String formatTripleFirst(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first, second, third);
    }

    public static String formatTripleSecond(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first, second, third);
    }

    public static String formatTripleThird(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first, second, third);
    }

    public static String formatTripleFourth(int first, int second, int third) {
        return ChallengeUtil.xorDecode("",
                first, second, third);
    }
}
