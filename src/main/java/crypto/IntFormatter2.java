package crypto;

// Each helper passes an empty string and its three int arguments to ChallengeUtil.xorDecode.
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

    /**
     * Passes three int values to {@link ChallengeUtil#xorDecode} with an empty
     * string as the prefix and returns its result.
     *
     * @param x first integer
     * @param y second integer
     * @param z third integer
     * @return the string returned by {@code ChallengeUtil.xorDecode}
     */
    public static String formatTriple(int x, int y, int z) {
        return ChallengeUtil.xorDecode("",
                x, y, z);
    }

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

  public static String formatIntsA(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }

  public static String formatIntsB(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }

  public static String formatIntsC(int a, int b, int c) {
    return ChallengeUtil.xorDecode("", a, b, c);
  }

    public static String decodeString(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }

    public static String joinInts2(int a, int b, int c) {
        return ChallengeUtil.xorDecode("", a, b, c);
    }
}
