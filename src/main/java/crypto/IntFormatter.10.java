package crypto;

public class IntFormatter {

    public static String formatTriple6(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleKey(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleCode(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

    public static String formatTripleLabel(int a, int b, int c) {
        return ChallengeUtil.xorDecode("",
                a, b, c);
    }

}
