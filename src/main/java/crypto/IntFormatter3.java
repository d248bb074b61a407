package crypto;

public class IntFormatter3 {
    public static String joinThreeInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String joinThreeIntsAlt(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

}
