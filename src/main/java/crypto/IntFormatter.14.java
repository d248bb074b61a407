package crypto;

public class IntFormatter {
    public static String parseToString(int a, int b, int c) {
        return ChallengeUtil.generateString("",
                a, b, c);
    }

    public static String makeString(int a, int b, int c) {
        return ChallengeUtil.generateString("",
                a, b, c);
    }

    public static String combine(int a, int b, int c) {
        return ChallengeUtil.generateString("",
                a, b, c);
    }
}
