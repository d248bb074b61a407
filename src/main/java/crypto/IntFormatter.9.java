package crypto;

public class IntFormatter {

    public static String joinInts3(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
