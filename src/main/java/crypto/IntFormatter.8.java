package crypto;

public class IntFormatter {

    public static String formatTriple5(int i, int i1, int i2) {
        return ChallengeUtil.xorDecode("",
                i, i1, i2);
    }
}
