package crypto;

public class IntFormatter2 {

    /** Each of these passes an empty input and the three given keys to ChallengeUtil.xorDecode. */
    public static String formatIntTriple(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple2(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple3(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple4(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple5(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple6(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple7(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }

    public static String formatIntTriple8(final int x, final int y, final int z) {
        return ChallengeUtil.xorDecode("", x, y, z);
    }
}
