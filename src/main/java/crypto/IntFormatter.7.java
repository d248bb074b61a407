package crypto;

public class IntFormatter {

    public static String concatInts(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
